/*
 * Holds weighted burst outcomes read from data and launches sparks from them: for each spark, drop
 * picks an entry by weight, turns its angle and spread into a velocity, and adds a copy of the
 * entry's spark to the game screen.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.FixedMath;

public final class BurstTable extends BaseEntry {
  private int[] weights;
  private BurstEntry[] entries;
  private int total;

  /**
   * Each entry is a short weight followed by its own fields; total is the weight sum that
   * pickWeighted draws against.
   */
  @Override public final void readFields(DataReader data) {
    int n = data.readShort();
    weights = new int[n];
    entries = new BurstEntry[n];
    int total = 0;
    for (int i = 0; i < n; i++) {
      weights[i] = data.readShort();
      BurstEntry e = new BurstEntry();
      e.readFields(data);
      entries[i] = e;
      total += weights[i];
    }
    this.total = total;
  }

  public final void drop(int count, int x, int y) {
    for (int i = 0; i < count; i++) {
      final int v = 205888; // pi in 16.16 fixed point
      int index = MathUtil.pickWeighted(weights, weights.length, total, -1);
      BurstEntry e = entries[index];
      int half = e.spread;
      // Angles are offset by 90 degrees, so an entry angle of 0 with no spread becomes -90
      // degrees, giving vx 0 and vy equal to minus radius.
      int a = e.angle - 90;
      // Degrees times pi in 16.16, divided by 180, give the 16.16 radians passed to FixedMath.
      int angle = MathUtil.randomBetween(a - half, a + half) * v / 180;
      int radius = e.radius;
      int vx = FixedMath.multiply(radius, FixedMath.cos(angle));
      int vy = FixedMath.multiply(radius, FixedMath.sin(angle));
      Spark spark = (Spark) (e.spark.copy());
      spark.spawn(x, y, vx, vy, e.scale);
      GameScreen2.instance.addSprite(spark);
    }
  }
}
