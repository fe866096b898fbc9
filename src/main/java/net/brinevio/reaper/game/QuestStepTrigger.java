/*
 * Optionally names a quest and a grouped step, each preceded by its own flag bit; a clear bit
 * leaves that field null.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class QuestStepTrigger extends Trigger {
  public Quest quest;
  public GroupedTrigger step;

  public QuestStepTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    if (data.readBit()) {
      quest = (Quest) data.readObject();
    }
    if (data.readBit()) {
      step = (GroupedTrigger) data.readObject();
    }
  }
}
