/*
 * Adds periodic steering towards the animation's target to the bullet. Update lets the bullet set
 * position and velocity, then keeps the slot's extent as speed and schedules the first turn delay
 * ticks away. Each frame the missile either expires as a bullet does, or turns its velocity
 * towards the target by at most turnRate when the turn tick arrives. It then moves and explodes
 * once below the ground line.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

/**
 * A bullet that periodically steers towards the animation's target, turning
 * by at most {@link #turnRate} per adjustment.
 */
public final class HomingMissile extends Bullet
{
    /**
     * A separate prototype, so copy hands out HomingMissile instances rather than drawing on the
     * Bullet pool.
     */
    private static HomingMissile POOL2 = new HomingMissile();

    /** Ticks to wait before the first tracking adjustment. */
    private int delay;

    /** Ticks between subsequent tracking adjustments. */
    private int interval;

    /** Maximum turn per adjustment, in fixed-point radians. */
    private int turnRate;

    /** Current speed of travel in fixed-point units. */
    private int speed;

    /** The tick on which the missile next re-evaluates its target. */
    private int nextTurn;

    @Override
    public void readFields(DataReader reader)
    {
        // Bullet data comes first in the stream, so it is read before the three steering shorts.
        super.readFields(reader);
        delay = reader.readShort();
        interval = reader.readShort();
        // Scaled by 205888/180, so a read value of 90 gives 102944.
        turnRate = reader.readShort() * 205888 / 180;
    }

    @Override
    public void update()
    {
        super.update();
        MotionState motion = getSpec();
        nextTurn = GameScreen2.frameCounter + delay;
        speed = motion.extent;
    }

    @Override
    public void onFrame()
    {
        int age = GameScreen2.frameCounter - deadline;
        if (age > lifeTime)
        {
            if (soundId == -1)
            {
                explode(null);
            }
            else
            {
                if (GameScreen2.isOnScreen(sprite))
                {
                    Shot.createBullet(soundId, x, y, 4, MathUtil.randomUpTo(205888), 65536);
                }
                GameScreen2.instance.removeSprite(this);
            }
        }
        else if (age > lifeTime)
        {
            explode(null);
        }
        else
        {
            if (GameScreen2.frameCounter >= nextTurn)
            {
                // Rescheduled before the target check, so a missing target still waits a full
                // interval; an interval of zero steers every tick.
                nextTurn = GameScreen2.frameCounter + interval;
                Actor2 target = getTarget();
                if (target != null)
                {
                    int targetX = target.posX;
                    // Aims at the target's position less its originY, the same point
                    // Blast.damageArea measures distance to.
                    int targetY = target.posY - target.originY;
                    int dx = targetX - x;
                    int targetAngle = mojo.FixedMath.angle(targetY - y, dx);
                    int currentAngle = mojo.FixedMath.angle(vy, vx);
                    int delta = MathUtil.wrapAngle(currentAngle, targetAngle);
                    // The turn is limited per adjustment: with turnRate 102944, a delta of 150000
                    // steers by only 102944.
                    int steer = MathUtil.clampToRange(delta, -turnRate, turnRate);
                    int newAngle = steer + currentAngle;
                    vx = mojo.FixedMath.multiply(speed, mojo.FixedMath.cos(newAngle));
                    vy = mojo.FixedMath.multiply(speed, mojo.FixedMath.sin(newAngle));
                    sprite.setFrame(newAngle);
                }
            }
            sprite.advance();
            x += vx;
            y += vy;
            sprite.setPosition(x, y);
            int floor = GameScreen2.levelDelegate.coarseValueAt(x);
            // Unlike the plain bullet there is no bounce or gravity; any position past the floor
            // explodes, whatever the vertical speed.
            if (y > floor)
            {
                explode(null);
            }
            else
            {
                readBounds(sprite);
            }
        }
    }

    @Override
    public BaseEntry newInstance()
    {
        return new HomingMissile();
    }

    @Override
    public BaseEntry copy()
    {
        return fromPool(POOL2, this);
    }

    @Override
    protected void copyFrom(BaseEntry entry)
    {
        HomingMissile other = (HomingMissile)entry;
        delay = other.delay;
        interval = other.interval;
        turnRate = other.turnRate;
        super.copyFrom(entry);
    }
}
