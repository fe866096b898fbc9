/*
 * Base for quest tasks: Quest reveals, marks and checks each task through these two methods.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;

public abstract class Target extends BaseEntry {
  public abstract EntityDef getObject();

  public abstract boolean isDone();
}
