/*
 * Reads one weighted burst outcome: launch speed as radius, direction and spread in degrees, an
 * optional percent scale that stays 100 when its bit is clear, and the spark prototype.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class BurstEntry extends BaseEntry {
  public int radius, angle, spread, scale = 100;
  public Spark spark;

  @Override public final void readFields(DataReader data) {
    radius = data.readInt();
    angle = data.readShort();
    spread = data.readShort();
    if (data.readBit()) scale = data.readShort();
    spark = (Spark) data.readObject();
  }
}
