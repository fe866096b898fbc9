/*
 * Compares a live game figure with a stored value. source picks the figure: 0 is
 * getStats().totalUnits(), 1 is getTier(), and anything else counts as 0.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class CounterCondition extends Condition {
  private int type;
  private int source;
  private int value;

  public CounterCondition() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    type = data.readByte();
    source = data.readByte();
    value = data.readInt();
  }

  @Override
  public boolean isSatisfied() {
    int current;
    switch (source) {
      case 0:
        current = GameScreen.current.getStats().totalUnits();
        break;
      case 1:
        current = GameScreen.current.getTier();
        break;
      default:
        current = 0;
        break;
    }

    // Types 0–5 are ==, !=, >, >=, <, <= with current on the left; for example, type 2 with value
    // 5 holds when current is 6. Unknown types never hold.
    switch (type) {
      case 0:
        return current == value;
      case 1:
        return current != value;
      case 2:
        return current > value;
      case 3:
        return current >= value;
      case 4:
        return current < value;
      case 5:
        return current <= value;
      default:
        return false;
    }
  }
}
