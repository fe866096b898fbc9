/*
 * Holds only when every condition read into it holds, checking them in order and stopping at the
 * first that fails; an empty list counts as satisfied.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class AllCondition extends Condition {
  private Condition[] conditions;

  public AllCondition() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    conditions = Trigger.readConditions(data);
  }

  @Override
  public boolean isSatisfied() {
    for (int i = 0; i < conditions.length; i++) {
      if (!conditions[i].isSatisfied()) {
        return false;
      }
    }
    return true;
  }
}
