package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.FigurePart;

/**
 * A splash-damage event, e.g. from a {@link Bullet}'s explosion. On its hit
 * tick it collects actors of the other layer and applies damage and
 * knockback.
 */
public final class Blast extends Attachment
{
    /** Reusable holder for collected targets. */
    private static ObjectList HITS = new ObjectList(0x10);

    /** Shared prototype. */
    private static Blast POOL = new Blast();

    /** Ticks the blast stays active; zero uses the sprite's frame count. */
    private int range;

    /** Value passed to each target's onHit; zero for none. */
    private int knockback;

    /** The blast hits on the tick after this one. */
    private int startTick;

    /** Knockback pattern applied to each target. */
    private AttackPattern shape;

    /** Frame part id of the sprite. */
    private int soundId;

    /** The sprite is shown only when positive; also scales it. */
    private int duration;

    /** Effect played on the sprite, or -1 for none. */
    private int effectId;

    /** Centre of the blast (fixed-point). */
    private int originX, originY;

    /** End radius; zero or less hits every target of the layer instead. */
    private int sourceSlot;

    /** Start radius. */
    private int tickOffset;

    /** Power multiplier for the knockback. */
    private int rotation;

    /** The visual sprite of the blast. */
    private Animation animation;

    public Blast()
    {
        animation = new Animation();
    }

    @Override
    public void readFields(DataReader reader)
    {
        // Each flag bit marks one optional value, read in this order.
        int flags = reader.readBits(4);
        if ((flags & 1) != 0)
        {
            range = reader.readShort();
        }
        if ((flags & 2) != 0)
        {
            knockback = reader.readShort();
        }
        if ((flags & 4) != 0)
        {
            startTick = reader.readShort();
        }
        if ((flags & 8) != 0)
        {
            shape = new AttackPattern();
            shape.readFields(reader);
        }
        duration = reader.readShort();
        soundId = reader.readShort();
        effectId = reader.readBit() ? reader.readShort() : -1;
    }

    @Override
    public final void attach(Animation2 host, int index)
    {
        super.attach(host, index);
        MotionState motion = getSpec();
        // The origin is fixed at attach time and does not follow the slot afterwards.
        originX = motion.posX;
        originY = motion.posY;
        rotation = motion.speedScale;
        // The end radius is taken from the host animation, and the start radius is 0.
        sourceSlot = host.startFrame;
        tickOffset = 0;
        animation.setFrame(0);
    }

    /**
     * Binds this blast and places it explicitly.
     *
     * @param host animation to attach to
     * @param index slot index on that animation
     * @param originX world x of the blast centre
     * @param originY world y of the blast centre
     * @param frame rotation of the sprite
     * @param tickOffset start radius
     * @param sourceSlot end radius
     * @param rotation power multiplier for the knockback
     */
    public final void configure(Animation2 host, int index, int originX, int originY, int frame,
                   int tickOffset, int sourceSlot, int rotation)
    {
        super.attach(host, index);
        this.originX = originX;
        this.originY = originY;
        this.tickOffset = tickOffset;
        this.sourceSlot = sourceSlot;
        this.rotation = rotation;
        animation.setFrame(frame);
    }

    @Override
    public void update()
    {
        super.update();
        // Finished first so that a blast with no visible sprite is not kept alive by it in
        // onFrame.
        animation.finish();
        if (duration > 0)
        {
            // Example: end radius 64 and duration 32 give a size of 131072, twice the normal
            // scale.
            int len = sourceSlot > 0 ? (sourceSlot << 16) / duration : 65536;
            animation.setFrameId(soundId);
            animation.setTint(1);
            animation.setUniformSize(len);
            animation.setPosition(originX, originY);
            animation.restartFrom(1);
        }
        if (range == 0)
        {
            FigurePart section = FigurePart.getSection(soundId);
            // Defaults to the part's frame count: ids 10 to 19 give 10.
            range = section.getOffsetY() - section.getOffsetX() + 1;
        }
        if (effectId != -1)
        {
            GameScreen2.playEffect(animation, effectId);
        }
    }

    @Override
    public void onFrame()
    {
        animation.advance();
        int age = GameScreen2.frameCounter - deadline;
        // After range ticks the blast only waits for its sprite to finish before it is removed.
        if (age > range)
        {
            if (!animation.isActive())
            {
                GameScreen2.instance.removeSprite(this);
            }
        }
        else
        {
            // A blast loaded without the pattern flag has no shape and only its knockback.
            int hasEffect = (knockback | (shape != null ? shape.power : 0)) != 0 ? 1 : 0;
            // Hits exactly once, on the tick after startTick. A startTick of range or more never
            // hits.
            if (age == startTick + 1 && hasEffect != 0)
            {
                if (sourceSlot > 0)
                {
                    int radius = MathUtil.interpolate(
                        tickOffset,
                        sourceSlot,
                        age,
                        range);
                    damageArea(originX, originY, radius);
                }
                else
                {
                    // With no end radius, every actor of the opposite layer is hit regardless of
                    // distance.
                    int layer = (getHostActor().packedPos & 0xFFFF) == 1 ? 2 : 1;
                    // HITS is shared by every blast; it is cleared before each collection.
                    HITS.clear();
                    GameScreen2.instance.collectSprites(HITS, layer);
                    int count = HITS.size();
                    for (int i = 0; i < count; i++)
                    {
                        damageTarget((Actor2)HITS.get(i));
                    }
                }
            }
        }
    }

    /**
     * Damages every target of the other layer within {@code radius} pixels
     * of the given fixed-point position.
     */
    protected final void damageArea(int x, int y, int radius)
    {
        int cx = x >> 16;
        int cy = y >> 16;
        int x1 = cx - radius;
        int y1 = cy - radius;
        int x2 = cx + radius;
        int y2 = cy + radius;
        int layer = (getHostActor().packedPos & 0xFFFF) == 1 ? 2 : 1;
        HITS.clear();
        // A rectangle query comes first, then a strict circle test in pixels.
        GameScreen2.instance.queryRect(HITS, layer, x1, y1, x2, y2);
        int radiusSq = radius * radius;
        int count = HITS.size();
        for (int i = 0; i < count; i++)
        {
            Actor2 target = (Actor2)HITS.get(i);
            if (!target.isSolid())
            {
                int dx = (target.posX >> 16) - cx;
                int dy = (target.posY - target.originY >> 16) - cy;
                // Radius 10 gives 100. A target at dx 6, dy 8 sums to exactly 100 and is missed.
                if (dx * dx + dy * dy < radiusSq)
                {
                    damageTarget(target);
                }
            }
        }
    }

    /**
     * Applies knockback and damage to a single target actor.
     */
    protected final void damageTarget(Actor2 target)
    {
        int dir;
        // Solid targets receive neither knockback nor onHit.
        if (!target.isSolid())
        {
            if (shape != null && shape.power > 0)
            {
                // Targets are pushed away from the blast centre.
                dir = Actor2.directionBetween(originX, target.posX);
                target.collide(dir,
                    dir * shape.scale,
                    -shape.offset,
                    shape.frames,
                    mojo.FixedMath.multiply(shape.power, rotation));
            }
            if (knockback > 0)
            {
                target.onHit(knockback);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (duration > 0 && GameScreen2.isOnScreen(animation))
        {
            GameScreen2.drawSprite(animation, 4);
        }
    }

    @Override
    public BaseEntry newInstance()
    {
        return new Blast();
    }

    @Override
    public BaseEntry copy()
    {
        return fromPool(POOL, this);
    }

    @Override
    protected void copyFrom(BaseEntry entry)
    {
        Blast other = (Blast)entry;
        // Only loaded configuration is copied; origin, radii and rotation come from attach or
        // configure.
        range = other.range;
        knockback = other.knockback;
        startTick = other.startTick;
        shape = other.shape;
        soundId = other.soundId;
        duration = other.duration;
        effectId = other.effectId;
        super.resetFrom(other);
    }
}
