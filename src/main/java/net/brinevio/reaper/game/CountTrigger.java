/*
 * A trigger carrying a single count, read as one short from the data.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class CountTrigger extends Trigger {
  public int count;

  public CountTrigger() {
  }

  @Override
  public void readFields(DataReader data) {
    count = data.readShort();
  }
}
