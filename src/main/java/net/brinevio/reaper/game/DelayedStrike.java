/*
 * A Backdrop that plays its animation in place and, at one tick during playback, copies an entry
 * by id and adds it to GameScreen2 as an actor. start must run first, since it both initialises
 * the animation and sets the id, height offset and tick count that onFrame checks. New instances
 * come from a static pool.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;

/**
 * A prop placed by a Spawner2 node when its chance roll succeeds. It plays its animation in place
 * like a Backdrop; once its frames have played, the strike entity (an actor) comes in strikeY px
 * above it, as the level's own actors enter.
 */
public final class DelayedStrike extends Backdrop {

  private int strikeId;
  private int strikeY;
  private int delay;

  public final void start(Animation sprite, int frames, int strikeId, int strikeY) {
    init(sprite, frames, 0x10000, false);
    this.strikeId = strikeId;
    this.strikeY = strikeY;
    // The delay equals the animation's frame count.
    this.delay = frames;
  }

  @Override
  public final void onFrame() {
    super.onFrame();
    // Fires only on the tick when the difference exactly equals delay; the equality test means it
    // fires once, not every tick after.
    if (GameScreen2.frameCounter - deadline == delay) {
      Actor strike = (Actor) BaseEntry.get(strikeId).copy();
      // strikeY is in pixels and is shifted into 16.16 before it is subtracted, so the actor
      // appears strikeY px above the prop.
      strike.spawnAt(0, posX, posY - (strikeY << 16), facing);
      GameScreen2.instance.addSprite(strike);
      strike.setHitState(true);
    }
  }

  @Override
  public BaseEntry newInstance() {
    return new DelayedStrike();
  }

  /**
   * Instances come from a shared pool through instance.acquire().
   */
  public static DelayedStrike obtain() {
    return (DelayedStrike)instance.acquire();
  }

  /**
   * The prototype the pool copies from; obtain always goes through this one object.
   */
  private static DelayedStrike instance = new DelayedStrike();

}
