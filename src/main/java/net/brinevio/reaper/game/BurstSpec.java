package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

/**
 * Three byte-sized parameters plus the BurstTable the burst draws its entries from.
 */
public final class BurstSpec extends BaseEntry {
  public int count, angle, spread;
  public BurstTable group;

  @Override public final void read(DataReader data) {
    count = data.readByte();
    angle = data.readByte();
    spread = data.readByte();
    group = (BurstTable) data.readObject();
  }
}
