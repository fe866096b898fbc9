/*
 * Links an item to a quest; the quest is read only when a flag bit is set and otherwise stays
 * null.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class QuestItemTrigger extends Trigger {
  public EntityDef item;
  public Quest quest;

  public QuestItemTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    item = (EntityDef) data.readObject();
    if (data.readBit()) {
      quest = (Quest) data.readObject();
    }
  }
}
