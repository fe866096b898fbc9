/*
 * One weighted reward option valid for a level range; weightFor interpolates its weight table
 * between minLevel and maxLevel for a given level.
 */
package net.brinevio.reaper.game;

public final class LootEntry {

  public MapView rewardType;
  public short minLevel;
  public short maxLevel;
  public short[] weights;
  public short[] amounts;
  public short bonusPercent;
  public short bonusFlat;

  public final int weightFor(int level) {
    return MathUtil.interpolateTable(weights, minLevel, maxLevel, level);
  }
}
