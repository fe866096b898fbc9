/*
 * Reads an optional min and max, each 0 when its flag bit is clear. The stored fields give the
 * real values only through getMin and getMax, which XOR the mask back.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class MaskedRangeTrigger extends Trigger {
  // both values are kept XOR-masked with a random mask
  private int minValue;
  private int maxValue;
  private int mask;

  public MaskedRangeTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    if (data.readBit()) {
      minValue = data.readInt();
    }
    if (data.readBit()) {
      maxValue = data.readInt();
    }
    // A new mask is drawn on every read, so the stored fields differ between loads of the same
    // data.
    mask = MathUtil.nextBits(31);
    minValue ^= mask;
    maxValue ^= mask;
  }

  public int getMin() {
    return minValue ^ mask;
  }

  public int getMax() {
    return maxValue ^ mask;
  }
}
