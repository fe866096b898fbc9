/*
 * Reuses ActionTrigger's fields with a different read layout, and adds a weight table that
 * scaleValue passes, with x and speed, to MathUtil.interpolateTable.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class ScaledActionTrigger extends ActionTrigger {
  private short[] weights;

  public ScaledActionTrigger() {
    super();
  }

  /**
   * x and speed come from one byte each; entity, flagsB, label and linkedQuest are left untouched.
   */
  @Override
  public void readFields(DataReader data) {
    super.x = (short) data.readByte();
    super.speed = (short) data.readByte();
    this.weights = data.readShortArray();
    super.path = data.readShortArray();
    if (data.readBit()) {
      super.flagsA = (short) data.readUnsignedByte();
    }
    super.spriteSet = (MapView) data.readObject();
    // Weights are scaled by 32 in place, so a stored 5 becomes 160; stored values from -1024 to
    // 1023 still fit a short.
    for (int i = 0; i < weights.length; i++) {
      weights[i] *= 32;
    }
  }

  public int scaleValue(int value) {
    return MathUtil.interpolateTable(weights, super.x, super.speed, value);
  }
}
