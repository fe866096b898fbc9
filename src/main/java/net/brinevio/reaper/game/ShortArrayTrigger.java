/*
 * A trigger whose only data is one short array read from the data.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class ShortArrayTrigger extends Trigger {
  public short[] values;

  public ShortArrayTrigger() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    this.values = data.readShortArray();
  }
}
