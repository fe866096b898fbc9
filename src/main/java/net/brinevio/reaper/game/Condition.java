/*
 * Base condition; unless a subclass overrides isSatisfied, it never holds.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;

public class Condition extends BaseEntry {
  public Condition() {
    super();
  }

  public boolean isSatisfied() {
    return false;
  }
}
