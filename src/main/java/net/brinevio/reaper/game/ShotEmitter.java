/*
 * Each frame runs Backdrop's animation, then may fire, move and hit-test the one shot Animation
 * the emitter owns. Firing again reuses that same object, so at most one shot per emitter is ever
 * in flight.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.Buffers;

/**
 * A prop placed by a PathSpawner node. It plays its animation in place like a Backdrop, and every
 * delay ticks a shot of its look leaves it the way it faces, at speed. The path is the shot's
 * pattern, read in an AttackPattern's order: power x, knockback y, lift z; a hero it meets takes
 * them with damage kind kind, as a Bullet hits with its pattern. Unless flipped, MapView marks the
 * ground under it.
 */
public final class ShotEmitter extends Backdrop {

  private int kind;
  private int speed;
  private ShotPath path;
  private int delay;
  final Animation shot = new Animation();
  private final Buffers shotShape = new Buffers();

  public final void start(Animation sprite, int frames, int kind, int speed, boolean flip, ShotPath path, int delay) {
    init(sprite, frames, 0x10000, flip);
    this.kind = kind;
    this.speed = speed;
    this.path = path;
    this.delay = delay;
    shot.visible = false;
  }

  @Override
  public final void onFrame() {
    super.onFrame();
    // A shot fires when the frames since deadline are a multiple of delay. delay must not be 0,
    // since % by 0 throws.
    if ((GameScreen2.frameCounter - deadline) % delay == 0) {
      shot.copyFrom((BaseEntry) sprite);
      shot.visible = true;
    }
    if (shot.visible) {
      // width >> 31 | 1 is -1 for a negative width and 1 otherwise, so the shot moves speed units
      // a frame along its facing while y stays fixed.
      shot.setPosition(shot.posX + (shot.width >> 31 | 1) * speed, shot.posY);
      shot.fillFrame(shotShape);
      Hero hero = GameScreen2.player;
      if (Buffers.intersects(shotShape, hero.getShape())) {
        int dir = directionBetween(shot.posX, hero.posX);
        // Knockback takes the sign of the direction from shot to hero, and lift is negated. The
        // shot vanishes on its first hit.
        hero.collide(dir, path.y * dir, -path.z, kind, path.x);
        shot.visible = false;
      }
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    if (shot.visible) {
      // Draws the flying shot, after the emitter's own onDestroy work, only while it is visible.
      GameScreen2.drawSprite(shot, 3);
    }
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
