/*
 * Particle worth size coins, launched by bursts: copies come from a pool keyed by a shared
 * prototype, spawn places one with a velocity and scales its value, and onFrame moves it under
 * gravity and bounces it off the ground a limited number of times. fire cashes it in for coins and
 * a bonus display. Collecting it or using up its bounces spawns an effect bullet before removal;
 * falling below the target height only removes it.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.Buffers;
import mojo.DataReader;
import mojo.FixedMath;

public final class Spark extends GameObject {
  private static Spark prototype = new Spark();

  private int kind, size, bounce, gravity, bounces;
  private int frame, fireFrame, deathFrame;
  private final Animation anim = new Animation();
  private final Buffers buffer = new Buffers();
  private int x, y, vx, vy;

  @Override public final void readFields(DataReader data) {
    kind = data.readByte();
    size = data.readShort();
    // Bounce and gravity are stored in data as percentages and converted to 16.16; bounce 50
    // becomes 32768, that is 0.5.
    bounce = (data.readShort() << 16) / 100;
    gravity = 65536 * data.readShort() / 100;
    bounces = data.readByte();
    frame = data.readShort();
    fireFrame = data.readShort();
    deathFrame = data.readShort();
  }

  public final void spawn(int x, int y, int vx, int vy, int scale) {
    this.x = x;
    this.y = y;
    this.vx = vx;
    this.vy = vy;
    // scale is a percent, so size 20 at scale 150 becomes 30.
    size = size * scale / 100;
    active = true;
    setPosition(128, 0);
    anim.setFrameId(frame);
    anim.restartFrom(0);
    anim.setPosition(x, y);
  }

  public final void fire() {
    Shot.createBullet(fireFrame, x, y, 4, 0, 1 << 16);
    GameScreen2.instance.removeSprite(this);
    GameScreen2.player.addCoins(size);
    GameScreen2.instance.showBonus(x, y, size);
  }

  @Override public final void onFrame() {
    anim.advance();
    x += vx;
    y += vy;
    anim.setPosition(x, y);
    vy += gravity;
    // Positions are 16.16, so y is shifted to whole pixels before comparing with targetHeight.
    if ((y >> 16) > GameScreen2.targetHeight) {
      GameScreen2.instance.removeSprite(this);
    } else {
      int ground = GameScreen2.levelDelegate.coarseValueAt(x);
      // A bounce counts only while falling, and each one uses up a bounce; when none remain the
      // death effect replaces the spark.
      if (y > ground && vy > 0) {
        bounces--;
        if (bounces <= 0) {
          Shot.createBullet(deathFrame, x, y, 4, 0, 1 << 16);
          GameScreen2.instance.removeSprite(this);
          return;
        }
        // Velocity is reversed and damped: vy 4.0 with bounce 0.5 becomes -2.0.
        vy = -FixedMath.multiply(vy, bounce);
      }
      readBounds(anim);
    }
  }

  @Override public final void onDestroy() {
    if (GameScreen2.isOnScreen(anim)) GameScreen2.drawSprite(anim, 3);
  }

  @Override public final void onPause() {
    readBounds(anim);
  }

  @Override protected final Buffers createShape() {
    anim.fillFrame(buffer);
    return buffer;
  }

  @Override public final BaseEntry newInstance() {
    return new Spark();
  }

  /**
   * copyFrom carries over the fields read from data; position and velocity are set later by spawn.
   */
  @Override public final BaseEntry copy() {
    return fromPool(prototype, this);
  }

  @Override protected final void copyFrom(BaseEntry entry) {
    Spark spark = (Spark) entry;
    kind = spark.kind;
    size = spark.size;
    bounce = spark.bounce;
    gravity = spark.gravity;
    bounces = spark.bounces;
    frame = spark.frame;
    fireFrame = spark.fireFrame;
    deathFrame = spark.deathFrame;
    super.resetFrom(spark);
  }
}
