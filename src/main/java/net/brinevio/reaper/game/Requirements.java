/*
 * A list of triggers read by Trigger.readTriggers; Quest holds two of these.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class Requirements extends BaseEntry {
  Trigger[] entries;

  public Requirements() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    entries = Trigger.readTriggers(data);
  }
}
