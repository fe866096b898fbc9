/*
 * Scenery actor that only plays an animation. init copies a sprite's position and animation into
 * this actor, builds a run of consecutive frame numbers and sets its flags. onFrame then starts a
 * random idle sequence whenever the current one ends. During an intro window it also scales the
 * stored source position by the current sequence's transform. The actor reports itself inactive,
 * ignores hits and collisions, draws its sprite when destroyed, and comes from a shared pool
 * through obtain.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.FigurePart;
import mojo.FixedMath;

// immovable object which is simply playing an animation
public class Backdrop extends Actor {

  /**
   * Sprite position taken at init, kept so onFrame can scale it afresh each intro frame instead of
   * building on the last result.
   */
  private int sourceX, sourceY;
  /**
   * A zoom below 0x10000 marks the backdrop as an effect (flag 0x40).
   */
  private int zoom, animSpeed;

  @Override
  public final boolean isActive() {
    return false;
  }

  public final void init(Animation sprite, int frames, int zoom, boolean topBase) {
    flags = 0;
    this.scale = 0x10000;
    this.zoom = zoom;
    this.facing = 1;
    this.animSpeed = 1;
    // Builds a frames array of length count counting up from start, e.g. count=3 and start=10 give {10,11,12}.
    int count = FigurePart.getSectionLength(frames);
    int start = FigurePart.getSectionStart(frames);
    short[] range = new short[count];
    for (int i=0; i < count; i++) {
      range[i] = (short)(start+i);
    }
    this.idleFrames = this.frames = range;
    // Flag 0x100 records a top base, which also makes init pass 16 rather than 32 as the first
    // argument to setPosition.
    if (topBase) {
      flags |= 0x100;
    }
    if (zoom < 0x10000) {
      flags |= 0x40;
    }
    posX = sprite.posX;
    posY = sprite.posY;
    this.sprite.copyFrom(sprite);
    sourceX = sprite.posX;
    sourceY = sprite.posY;

    // With introEnd at -1, onFrame's intro branch cannot run for any non-negative frame counter
    // until other code sets a window.
    introEnd = -1;
    active = true;
    setPosition(topBase ? 16 : 32, 0);
    this.depth = 0x10000;
    resetState();
    // Two thirds of the shape's bottom bound, negated and shifted into the high 16 bits; e.g.
    // bottom 30 gives (-60/3) << 16, that is -20 << 16.
    originY = -getShape().getBounds().bottom * 2/3 << 16;
  }

  @Override
  public void onFrame() {
    // advance returning false means the sequence has ended, and a random idle one takes over so
    // the animation keeps running.
    if (!this.sprite.advance()) {
      this.sprite.playRandom(idleFrames);
    }
    if (GameScreen2.frameCounter < introEnd) {
      Affine as = sharedState;
      // t counts frames since introStart. Only the transform's a and e terms are applied, one to
      // each axis of the source position.
      int t = GameScreen2.frameCounter - introStart;
      currentSequence.fillFrameTransform(t, 0, as);
      int x = FixedMath.multiply(sourceX, as.a);
      int y = FixedMath.multiply(sourceY, as.e);
      this.sprite.setPosition(x, y);
    }
  }

  /**
   * True when init received a zoom below 0x10000.
   */
  public final boolean isEffect() {
    return (flags & 0x40) != 0;
  }

  @Override
  public final void onHit(int a) {}

  @Override
  public final int collide(int a, int b, int c, int d, int e) {
    return 0;
  }

  @Override
  public void onDestroy() {
    GameScreen2.drawSprite(this.sprite, 1);
  }

  @Override
  public BaseEntry newInstance() {
    return new Backdrop();
  }

  /**
   * The pooled object still needs init before use, since init sets its frames, flags and sprite.
   */
  public static Backdrop obtain() {
    return (Backdrop)instance.acquire();
  }

  private static Backdrop instance = new Backdrop();

}
