/*
 * Reads a condition list and a primary requirement set, then a secondary one only when a flag bit
 * is set; otherwise secondary stays null.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class GroupTrigger extends Trigger {
  public Condition[] conditions;
  public Requirements primary;
  public Requirements secondary;

  public GroupTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    this.conditions = Trigger.readConditions(data);
    this.primary = (Requirements) data.readObject();
    if (data.readBit()) {
      this.secondary = (Requirements) data.readObject();
    }
  }
}
