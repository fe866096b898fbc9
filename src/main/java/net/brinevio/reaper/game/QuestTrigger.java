/*
 * Refers to one quest, read only when a flag bit is set; otherwise quest stays null.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class QuestTrigger extends Trigger {
  public Quest quest;

  public QuestTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    if (data.readBit()) {
      quest = (Quest) data.readObject();
    }
  }
}
