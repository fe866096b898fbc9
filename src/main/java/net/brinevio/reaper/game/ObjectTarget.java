/*
 * A task that is done when the screen's current node is the very object read for it, compared by
 * reference; getObject exposes that object for markers and reveals.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class ObjectTarget extends Target {
  public EntityDef object;

  public ObjectTarget() {
    super();
  }

  @Override
  public void readFields(DataReader data) {
    object = (EntityDef) data.readObject();
  }

  @Override
  public EntityDef getObject() {
    return object;
  }

  @Override
  public boolean isDone() {
    return GameScreen.current.getCurrentNode() == object;
  }
}
