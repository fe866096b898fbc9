/*
 * Pairs a target entity with a list of reward triggers, read in that order through
 * Trigger.readTriggers.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class Stage extends BaseEntry {
  public EntityDef target;
  public Trigger[] rewards;

  public Stage() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    target = (EntityDef) data.readObject();
    rewards = Trigger.readTriggers(data);
  }
}
