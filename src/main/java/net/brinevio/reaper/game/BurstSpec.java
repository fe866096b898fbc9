/*
 * Reads a chance, a minimum and a maximum as single bytes, followed by a burst table reference.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class BurstSpec extends BaseEntry {
  public int chance, min, max;
  public BurstTable dropper;

  @Override public final void readFields(DataReader data) {
    chance = data.readByte();
    min = data.readByte();
    max = data.readByte();
    dropper = (BurstTable) data.readObject();
  }
}
