/*
 * A labelled group of child triggers: the label passes through localize, then a short count
 * precedes the children. ChoiceScreen shows each group's label as an option.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class GroupedTrigger extends Trigger {
  public String label;
  public Trigger[] children;

  public GroupedTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    this.label = localize(data.readAscii());

    int entryCount = data.readShort();
    children = new Trigger[entryCount];
    for (int i = 0; i < entryCount; i++) {
      this.children[i] = (Trigger) data.readObject();
    }
  }
}
