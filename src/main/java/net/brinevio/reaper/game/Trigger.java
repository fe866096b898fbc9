/*
 * Base trigger type plus two shared readers. Each reads a short count and then that many objects,
 * casting every one to Trigger or Condition.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public class Trigger extends BaseEntry {
  short type;

  public Trigger() {
    super();
  }

  public static Trigger[] readTriggers(DataReader data) {
    // A count of 0 gives an empty array, and a negative count makes the allocation throw.
    int count = data.readShort();
    Trigger[] result = new Trigger[count];
    for (int i = 0; i < result.length; i++) {
      result[i] = (Trigger)data.readObject();
    }
    return result;
  }

  public static Condition[] readConditions(DataReader data) {
    int count = data.readShort();
    Condition[] result = new Condition[count];
    for (int i = 0; i < result.length; i++) {
      result[i] = (Condition)data.readObject();
    }
    return result;
  }
}
