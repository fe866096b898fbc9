/*
 * Trigger subclass that adds no data; its constructor only runs Trigger's.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class StateTrigger extends Trigger {
  public StateTrigger() {
    super();
  }

  /**
   * Has no fields and reads nothing, so it is known by its type alone.
   */
  @Override
  public void readFields(DataReader data) {
  }
}
