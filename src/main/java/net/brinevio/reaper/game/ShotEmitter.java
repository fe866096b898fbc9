package net.brinevio.reaper.game;

import mojo.BaseEntry;

/**
 * A prop placed by a PathSpawner node. It plays its animation in place like a Backdrop and keeps
 * the node's kind, speed, path and delay. Unless flipped, MapView marks the ground under it.
 */
public final class ShotEmitter extends Backdrop {

  private int kind;
  private int speed;
  private ShotPath path;
  private int delay;

  public final void start(Animation sprite, int frames, int kind, int speed, boolean flip, ShotPath path, int delay) {
    init(sprite, frames, 0x10000, flip);
    this.kind = kind;
    this.speed = speed;
    this.path = path;
    this.delay = delay;
  }

  @Override
  public BaseEntry newInstance() {
    return new ShotEmitter();
  }

  public static ShotEmitter obtain() {
    return (ShotEmitter)instance.acquire();
  }

  private static ShotEmitter instance = new ShotEmitter();

}
