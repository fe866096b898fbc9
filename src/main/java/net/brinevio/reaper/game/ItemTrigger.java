/*
 * A trigger that names one item, read as a single object.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class ItemTrigger extends Trigger {
  public EntityDef item;

  public ItemTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    this.item = (EntityDef) data.readObject();
  }
}
