package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.FigurePart;

/**
 * A beam stretched from the attachment slot to the animation's target,
 * applying its knockback pattern and an optional blast to the target every
 * tick.
 */
public final class Explosion extends Attachment
{
    /** Shared prototype for pool checkout. */
    private static Explosion POOL = new Explosion();

    /** Sprite scale in 16.16 fixed point. */
    private int scale;

    /** Blast id applied at the target each tick, -1 for none. */
    private int targetId;

    /** Radius passed to that blast. */
    private int damage;

    /** Second radius value read along with {@link #damage}. */
    private int radius;

    /** Knockback pattern applied to the target each tick. */
    private AttackPattern sprite;

    /** Optional value read from data, -1 when absent. */
    private int gunFlag;

    /** Frame part id of the beam sprite. */
    private int frameType;

    /** Optional frame part ids for the sprites at the slot and at the target. */
    private int trailFrame,
                endFrame;

    /** Power multiplier taken from the slot's motion state. */
    private int angle;

    /** Beam sprite stretched from the slot to the target. */
    private Animation mainSprite;

    private Animation trailSprite;

    private Animation tailSprite;

    public Explosion()
    {
        mainSprite = new Animation();
        trailSprite = new Animation();
        tailSprite = new Animation();
    }

    @Override
    public void readFields(DataReader reader)
    {
        // The default is 65536, which is 1.0 in 16.16.
        scale = reader.readBit() ? reader.readInt() : 0x10000;
        targetId = -1;
        if (reader.readBit())
        {
            targetId = reader.readShort();
            damage = reader.readShort();
            // Without the optional second value, radius equals damage.
            radius = damage;
            if (reader.readBit())
            {
                radius = reader.readShort();
            }
        }
        sprite = new AttackPattern();
        sprite.readFields(reader);
        gunFlag = reader.readBit() ? reader.readShort() : -1;
        frameType = reader.readShort();
        trailFrame = reader.readBit() ? reader.readShort() : -1;
        endFrame = reader.readBit() ? reader.readShort() : -1;
    }

    @Override
    public void update()
    {
        super.update();
        mainSprite.setFrameId(frameType);
        mainSprite.setTint(1);
        mainSprite.restartFrom(0);
        if (trailFrame != -1)
        {
            configureAnim(trailSprite, trailFrame);
        }
        if (endFrame != -1)
        {
            configureAnim(tailSprite, endFrame);
        }
        // Aiming comes last so the freshly reset sprites get their size, rotation and position.
        updateAim();
    }

    private void configureAnim(Animation animation, int frame)
    {
        animation.setFrame(FigurePart.getSection(frame));
        animation.setLayer(4);
        animation.setUniformSize(scale);
        animation.setTint(1);
        animation.restartFrom(0);
    }

    private void updateAim()
    {
        MotionState motion = getSpec();
        int posX = motion.posX;
        int posY = motion.posY;
        angle = motion.speedScale;
        Actor2 next = getTarget();
        int targetX = next.posX;
        int targetY = next.posY;
        int dx = targetX - posX;
        int dy = targetY - posY;
        // The distance is 16.16; dividing by 256 leaves 8 fractional bits, so 100 pixels (6553600)
        // becomes 25600.
        int dist = mojo.FixedMath.hypot(dx, dy) / 256;
        // The y difference is passed first.
        int dir = mojo.FixedMath.angle(dy, dx);
        mainSprite.setSize(dist, scale);
        mainSprite.setFrame(dir);
        mainSprite.setPosition(posX, posY);
        trailSprite.setPosition(posX, posY);
        tailSprite.setPosition(targetX, targetY);
    }

    @Override
    public void onFrame()
    {
        int now;
        if(getHostActor().deadline <= GameScreen2.frameCounter)
        {
            now = 1;
        }else{
            now = 0;
        }
        if (now == 0)
        {
            GameScreen2.instance.removeSprite(this);
            return;
        }
        mainSprite.advance();
        trailSprite.advance();
        tailSprite.advance();
        Actor2 hit = getTarget();
        // With no target the sprites keep animating, but they are not re-aimed and nothing is
        // applied.
        if (hit == null)
        {
            return;
        }
        updateAim();
        if (hit != null && sprite.power > 0)
        {
            // Knockback direction runs from the slot side (trail sprite) to the target side (tail
            // sprite), both just moved by updateAim.
            int flag = Actor2.directionBetween(trailSprite.posX, tailSprite.posX);
            // Pattern power is scaled by the slot's speed scale.
            int dmg = mojo.FixedMath.multiply(sprite.power, angle);
            hit.collide(
                flag,
                sprite.scale * flag,
                -sprite.offset,
                sprite.frames,
                dmg);
        }
        // The blast is applied on every tick the beam lasts, with damage as its radius in pixels.
        if(targetId != -1)
        {
            Blast blast = (Blast)mojo.BaseEntry.get(targetId);
            blast.damageArea(hit.posX, hit.posY, damage);
        }
    }

    @Override
    public void onDestroy()
    {
        // Drawing happens here. The trail and tail sprites are drawn only when their ids were
        // given.
        GameScreen2.drawSprite((Widget2) mainSprite, 4);
        if (trailFrame != -1)
        {
            GameScreen2.drawSprite((Widget2) trailSprite, 4);
        }
        if (endFrame != -1)
        {
            GameScreen2.drawSprite((Widget2) tailSprite, 4);
        }
    }

    @Override
    public BaseEntry newInstance()
    {
        return new Explosion();
    }

    @Override
    public BaseEntry copy()
    {
        return fromPool(POOL, this);
    }

    @Override
    protected void copyFrom(BaseEntry entry)
    {
        Explosion other = (Explosion)entry;
        // Only loaded configuration is copied; angle and the sprites are set again by update.
        scale = other.scale;
        targetId = other.targetId;
        damage = other.damage;
        radius = other.radius;
        sprite = other.sprite;
        gunFlag = other.gunFlag;
        frameType = other.frameType;
        trailFrame = other.trailFrame;
        endFrame = other.endFrame;
        super.resetFrom(other);
    }
}
