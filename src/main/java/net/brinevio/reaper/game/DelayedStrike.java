package net.brinevio.reaper.game;

import mojo.BaseEntry;

/**
 * A prop placed by a Spawner2 node when its chance roll succeeds. It plays its animation in place
 * like a Backdrop and keeps the node's strike id and height.
 */
public final class DelayedStrike extends Backdrop {

  private int strikeId;
  private int strikeY;

  public final void start(Animation sprite, int frames, int strikeId, int strikeY) {
    init(sprite, frames, 0x10000, false);
    this.strikeId = strikeId;
    this.strikeY = strikeY;
  }

  @Override
  public BaseEntry newInstance() {
    return new DelayedStrike();
  }

  /**
   * Instances come from a shared pool through instance.acquire().
   */
  public static DelayedStrike canStrike() {
    return (DelayedStrike)instance.acquire();
  }

  private static DelayedStrike instance = new DelayedStrike();

}
