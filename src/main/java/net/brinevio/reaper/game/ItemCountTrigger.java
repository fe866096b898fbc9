/*
 * Pairs an item with an amount; the amount is read from a single byte.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class ItemCountTrigger extends Trigger {
  public EntityDef item;
  public short amount;

  public ItemCountTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    item = (EntityDef) data.readObject();
    amount = (short)data.readByte();
  }
}
