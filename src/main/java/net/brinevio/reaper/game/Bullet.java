package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.Buffers;
import mojo.DataReader;

/**
 * A projectile fired from an animation slot. Handles trajectory with
 * optional gravity, collision with actors, ground bounce, and the effects
 * spawned when it explodes.
 */
public class Bullet extends Attachment
{
    /** Shared prototype for pool creation. */
    private static Bullet POOL = new Bullet();

    /** Ticks the bullet lives before it expires. */
    protected int lifeTime;

    /** Effect spawned when the bullet expires, or -1 to explode instead. */
    protected int soundId;

    /** Current x position in fixed-point. */
    protected int x;

    protected int y;

    /** Current x velocity in fixed-point. */
    protected int vx;

    protected int vy;

    /** The bullet's render sprite. */
    protected final Animation sprite = new Animation();

    /** If true the sprite rotates to face the travel direction. */
    private boolean facesTravel;

    /** Factor applied to the vertical speed on ground contact; zero or less explodes instead. */
    private int bounces;

    /** Gravity acceleration in fixed-point units per tick. */
    private int gravity;

    /** Blast id used on explosion, or -1 for none. */
    private int hitEffect;

    /** Zero applies the blast to the hit actor directly; otherwise passed to a spawned blast. */
    private int hitDelay;

    /** Value passed to the spawned blast. */
    private int blastRadius;

    /** Rotation of the spawned blast: 0 random, 1 taken from the sprite. */
    private int hitMode;

    /** Knockback pattern applied on contact. */
    private AttackPattern pathShape;

    /** Frame part id of the sprite. */
    private int startFrame;

    /** Optional effects: trail and fire on spawn, hit and explode on explosion. */
    private int trailSound,
                fireSound,
                hitSound,
                explodeSound;

    /** Power multiplier taken from the slot's motion state. */
    private int powerScale;

    private final Buffers tmpTransform = new Buffers();

    @Override
    public void readFields(DataReader reader)
    {
        // Sprite rotation is on unless the first flag bit supplies a value.
        facesTravel = true;
        int flags = reader.readBits(3);
        if ((flags & 1) != 0)
        {
            facesTravel = reader.readBoolean();
        }
        if ((flags & 2) != 0)
        {
            // Percent into 16.16: 50 gives 32768, which halves the vertical speed on each bounce.
            bounces = (reader.readShort() << 16) / 100;
        }
        if ((flags & 4) != 0)
        {
            // Also percent of 65536: 25 gives 16384, added to vy every tick.
            gravity = 65536 * reader.readShort() / 100;
        }
        lifeTime = reader.readShort();
        hitEffect = -1;
        if (reader.readBit())
        {
            hitEffect = reader.readShort();
            hitDelay = reader.readShort();
            // Without the optional value the start radius equals the end radius, so the spawned
            // blast keeps a constant radius.
            blastRadius = hitDelay;
            if (reader.readBit())
            {
                blastRadius = reader.readShort();
            }
            if (reader.readBit())
            {
                hitMode = reader.readByte();
            }
        }
        pathShape = new AttackPattern();
        pathShape.readFields(reader);
        int soundFlags = reader.readBits(5);
        startFrame = reader.readShort();
        trailSound = (soundFlags & 1) != 0 ? reader.readShort() : -1;
        fireSound = (soundFlags & 2) != 0 ? reader.readShort() : -1;
        hitSound = (soundFlags & 4) != 0 ? reader.readShort() : -1;
        explodeSound = (soundFlags & 8) != 0 ? reader.readShort() : -1;
        soundId = (soundFlags & 16) != 0 ? reader.readShort() : -1;
        // A life time of zero means the bullet never expires by age.
        if (lifeTime == 0)
        {
            lifeTime = Integer.MAX_VALUE;
        }
    }

    @Override
    public void update()
    {
        super.update();
        active = true;
        // Targets the layer opposite to the host actor's, plus bit 32. onSpawn tests the same bits
        // through 0x23.
        setPosition(4, 32 | ((getHostActor().packedPos & 0xFFFF) == 1 ? 2 : 1));
        sprite.setFrameId(startFrame);
        sprite.setTint(1);
        sprite.restartFrom(0);
        MotionState motion = getSpec();
        x = motion.posX;
        y = motion.posY;
        int velX = motion.velX;
        int velY = motion.velY;
        // Velocity is the slot's direction scaled by extent.
        int extent = motion.extent;
        vx = mojo.FixedMath.multiply(velX, extent);
        vy = mojo.FixedMath.multiply(velY, extent);
        powerScale = motion.speedScale;
        sprite.setSize(motion.size, motion.size);
        sprite.setPosition(x, y);
        // Rotating bullets pivot along their launch direction; others use a fixed horizontal
        // pivot.
        if (facesTravel)
        {
            sprite.setPivot(velX, velY);
        }
        else
        {
            sprite.setPivot(65536, 0);
        }
        if (trailSound != -1)
        {
            GameScreen2.playEffect(sprite, trailSound);
        }
        if (fireSound != -1)
        {
            Shot.createBullet(fireSound, x, y, 4, MathUtil.randomUpTo(411776), 65536);
        }
    }

    @Override
    public void onFrame()
    {
        // Ticks since deadline. With lifeTime at Integer.MAX_VALUE this never passes.
        if (GameScreen2.frameCounter - deadline > lifeTime)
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
        else
        {
            sprite.advance();
            x += vx;
            y += vy;
            sprite.setPosition(x, y);
            // Gravity is added after the move, so the first step uses the launch velocity
            // unchanged.
            if (gravity > 0)
            {
                vy += gravity;
                if (facesTravel)
                {
                    int dir = mojo.FixedMath.angle(vy, vx);
                    sprite.setFrame(dir);
                }
            }
            // Falling below the screen removes the bullet without any explosion effects.
            if ((y >> 16) > GameScreen2.targetHeight)
            {
                GameScreen2.instance.removeSprite(this);
            }
            else
            {
                int groundY = GameScreen2.levelDelegate.coarseValueAt(x);
                // Only a descending bullet bounces, so a bullet still under the floor after
                // bouncing is not reflected again.
                if (y >= groundY && vy > 0)
                {
                    if (bounces <= 0)
                    {
                        explode(null);
                        return;
                    }
                    // Reflects and damps: vy 65536 with bounces 32768 becomes -32768.
                    vy = -mojo.FixedMath.multiply(vy, bounces);
                    if (facesTravel)
                    {
                        int dir = mojo.FixedMath.angle(vy, vx);
                        sprite.setFrame(dir);
                    }
                }
                // Collision bounds follow the sprite after every move.
                readBounds(sprite);
            }
        }
    }

    @Override
    public final void onDestroy()
    {
        if (GameScreen2.isOnScreen(sprite))
        {
            GameScreen2.drawSprite(sprite, 3);
        }
    }

    @Override
    public final void onPause()
    {
        // Keeps the collision bounds in step with the sprite while paused.
        readBounds(sprite);
    }

    @Override
    protected final Buffers createShape()
    {
        sprite.fillFrame(tmpTransform);
        return tmpTransform;
    }

    @Override
    public final void onSpawn(GameObject other)
    {
        // Only objects with bit 1, 2 or 32 in their low word are hit, and they are cast to actors.
        if (((other.packedPos & 0xFFFF) & 0x23) != 0)
        {
            Actor2 target = (Actor2)other;
            int dir = Actor2.directionBetween(x, target.posX);
            target.collide(dir,
                pathShape.scale * dir,
                -pathShape.offset,
                pathShape.frames,
                mojo.FixedMath.multiply(pathShape.power, powerScale));
            // Knockback comes before explode and uses the bullet's current x.
            explode(target);
        }
    }

    /**
     * Spawns the configured hit effects and blast, then removes the bullet.
     *
     * @param hit the actor hit on contact, or {@code null} when the bullet
     *            explodes on its own
     */
    protected final void explode(Actor2 hit)
    {
        if (hitSound != -1)
        {
            GameScreen2.playEffect(sprite, hitSound);
        }
        if (explodeSound != -1)
        {
            Shot.createBullet(explodeSound, x, y, 4, MathUtil.randomUpTo(205888), 65536);
        }
        if (hitEffect != -1)
        {
            Blast blast = (Blast)BaseEntry.get(hitEffect);
            int frame;
            // A zero end radius means the blast acts on the hit actor alone. A bullet that
            // explodes on its own then applies nothing.
            if (hitDelay == 0)
            {
                if (hit != null)
                {
                    blast.damageTarget(hit);
                }
            }
            else
            {
                frame = 0;
                // Any other hitMode leaves the rotation at 0.
                switch (hitMode)
                {
                    case 0:
                        frame = MathUtil.randomUpTo(411776);
                        break;
                    case 1:
                        frame = 102944 + sprite.getFrameIndex();
                        break;
                }
                // Each explosion gets its own copy of the shared blast definition.
                Blast blast2 = (Blast)blast.copy();
                // blastRadius becomes the start radius and hitDelay the end radius.
                blast2.configure(owner, slot, x, y, frame, blastRadius, hitDelay, powerScale);
                GameScreen2.instance.addSprite(blast2);
            }
        }
        // Removal comes last because the effects above read x, y and the sprite.
        GameScreen2.instance.removeSprite(this);
    }

    @Override
    public BaseEntry newInstance()
    {
        return new Bullet();
    }

    @Override
    public BaseEntry copy()
    {
        return fromPool(POOL, this);
    }

    @Override
    protected void copyFrom(BaseEntry entry)
    {
        Bullet other = (Bullet)entry;
        // Only loaded configuration is copied; position, velocity and powerScale come from update.
        facesTravel = other.facesTravel;
        bounces = other.bounces;
        gravity = other.gravity;
        lifeTime = other.lifeTime;
        hitEffect = other.hitEffect;
        hitDelay = other.hitDelay;
        blastRadius = other.blastRadius;
        hitMode = other.hitMode;
        pathShape = other.pathShape;
        startFrame = other.startFrame;
        trailSound = other.trailSound;
        fireSound = other.fireSound;
        hitSound = other.hitSound;
        explodeSound = other.explodeSound;
        soundId = other.soundId;
        super.resetFrom(other);
    }
}
