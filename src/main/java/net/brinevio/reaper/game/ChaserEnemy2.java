/*
 * An enemy actor that reads its attack ranges and animation ids from a data stream, then runs a
 * per-frame state machine: state 0 patrols and picks an action, 6 walks to a chosen point, 7
 * lunges to a spot at a set distance from the player, 8 plays an attack sequence through the
 * Animation2 helper, and 9 handles being pushed out of a block. Planning methods (canStrike,
 * acquireTarget) write targetX4, and the movement states steer posX toward it. Range checks work
 * in whole units taken from posX >> 16 and compare against minRange and maxRange. Copies come from
 * a pool seeded by a prototype.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

final public class ChaserEnemy2 extends Actor
{
    /**
     * Prototype instance handed to fromPool in copy().
     */
    private static BaseEntry PROTOTYPE = new ChaserEnemy2();

    private short minRange, maxRange;
    private short attackAnim;
    /**
     * Set by canStrike to the raw findLedge result and by acquireTarget to a whole-unit x shifted
     * left by 16; states 6 and 7 compare it directly with posX.
     */
    private int targetX4;
    /**
     * Attack helper: attached on every update, advanced when entering state 8, and rewound when a
     * stun ends.
     */
    private final Animation2 ai = new Animation2();

    @Override
    public void readFields(DataReader src)
    {
        super.readFields(src);

        // Fields must be read in this exact order: an optional ai block flagged by a bit, then
        // maxRange, then an optional minRange, then three shorts.
        if (src.readBit())
            ai.readFrom(src);
        maxRange = (short) src.readShort();
        // Without its own value minRange defaults to half of maxRange, so maxRange 100 gives
        // minRange 50.
        minRange = src.readBit() ? (short) src.readShort() : (short) (maxRange / 2);

        attackAnim = (short) src.readShort();
        strikeEffect = (short) src.readShort();
        animIndex = (short) src.readShort();
    }

    @Override
    public void update()
    {
        // The helper is attached before the base update runs, so it sees the current sprite and
        // tint.
        ai.attach(this, sprite, tintScale);
        super.update();
    }

    @Override
    public void onFrame()
    {
        globalTick = GameScreen2.frameCounter;
        updateMovement();
        updateSight();
        sprite.advance();

        switch (state)
        {
            case 0:
            {
                if (!sprite.isActive())
                    sprite.playRandom(frames);

                // phaseStart is set by resetState, so the 32-frame check fires on the first frame
                // of a phase and then every 32 frames after it.
                int time = GameScreen2.frameCounter - phaseStart;
                int delta = GameScreen2.frameCounter - lastHitTick;

                boolean didAction = false;
                // delta is zero only when lastHitTick equals the current frame, so this branch
                // fires on that exact frame.
                if (delta == 0 && streak >= minHits)
                {
                    if (canHit(true))
                    {
                        enterAttackState();
                        didAction = true;
                    }
                    else if(acquireTarget())
                    {
                        enterLungeState();
                        didAction = true;
                    }
                }

                if (!didAction)
                {
                    // decisions are only taken every 32 frames
                    if ((time & 31) == 0)
                    {
                        // The first passing test wins: attack once the cooldown has passed, turn
                        // around when range and stepCount say so, turn when distanceAfterMove
                        // ahead returns under 128, or attack when crowded by others.
                        if (delta > cooldown && isTimeToFire(time, patience, weight) && canStrike())
                            startAttack();
                        else if (delta > 0 && isTimeToFire(time, range, stepCount))
                            applyDirection(-facing);
                        else if (GameScreen2.levelDelegate.distanceAfterMove(posX >> 16, facing * 128) < 128)
                            applyDirection(-facing);
                        else if (overlapsOthers() && canStrike())
                        {
                            startAttack();
                            updateMovement();
                        }
                    }
                }

                applyPhysics();
                break;
            }

            case 1:
                updateWait();
                break;

            case 2:
                updateStun();
                break;

            case 3:
                updateIdle();
                break;

            case 4:
                updateRecover();
                break;

            case 6:
            {
                int x = posX;
                int tx = targetX4;
                int speed = this.speed;

                // The step toward the target is clamped to ±speed, so with tx - x = 3 and speed 5
                // velocityX is 3; once posX equals targetX4 it is 0 and the actor drops back to
                // state 0.
                velocityX = MathUtil.clampToRange(tx - x, -speed, speed);
                if (velocityX == 0)
                    resetState();

                applyPhysics();
                break;
            }

            case 7:
            {
                // The lunge moves at double speed.
                int speed = this.speed * 2;
                velocityX = MathUtil.clampToRange(targetX4 - posX, -speed, speed);

                // Arrival means being within two double steps: with speed 4 the step is 8, so the
                // test passes within 16.
                if (Math.abs(targetX4 - posX) <= speed * 2)
                {
                    if (inRangeOf(baseLength, baseLength, sightHeight))
                    {
                        Hero player = GameScreen2.player;
                        if (canHit(false))
                        {
                            if (!tryBackOff())
                                enterAttackState();
                        }
                        else if (acquireTarget())
                        {
                            setFacing(player.posX - posX);
                            enterLungeState();
                        }
                        else if (!tryBackOff())
                            resetState();
                    }
                    else
                        resetState();
                }

                applyPhysics();
                break;
            }

            case 8:
            {
                // While the sprite is playing, the helper is triggered against the player every
                // frame; the choices below run only after the sprite ends.
                if (sprite.isActive())
                    ai.trigger(GameScreen2.player);
                else
                {
                    if (!inRange(true))
                    {
                        ai.deactivate();
                        resetState();
                    }
                    else
                    {
                        // With the player still in range, an unfinished sequence advances;
                        // otherwise the actor idles unless MathUtil.chance(50) passes and a lunge
                        // spot is found.
                        if (ai.isFinished())
                            ai.advance();
                        else if (!MathUtil.chance(50) || !acquireTarget())
                            sprite.playRandom(frames);
                        else
                            enterLungeState();
                    }
                }
                applyPhysics();
                break;
            }

            case 9:
            {
                // For the first two frames after lastSeenTick, any pending move is undone and velocityX
                // is applied instead, clamped to the level bounds.
                if (GameScreen2.frameCounter - lastSeenTick >= 2)
                {
                    // After the two frames it attacks, lunges or goes back to state 0.
                    if (canHit(true))
                        enterAttackState();
                    else if (acquireTarget())
                        enterLungeState();
                    else
                        resetState();
                }
                else
                {
                    // The position stays clamped between 0 and levelLength.
                    posX = MathUtil.clampToRange((posX - deltaX) + velocityX, 0, GameScreen2.levelLength);
                    deltaX = 0;
                }

                // State 9 returns before applyPhysics, unlike states 0, 6, 7 and 8.
                break;
            }

            default:
                break;
        }

        super.onFrame();
    }

    @Override
    protected void onStunEnd()
    {
        // Rewinding makes the attack sequence start again from its beginning after a stun.
        ai.rewind();
        super.onStunEnd();
    }

    @Override
    protected void updateStateChange()
    {
        // On a state change a walk (state 6) is always dropped; a lunge (state 7) is kept only
        // when posX already equals targetX4.
        if (state == 6)
            resetState();
        else if (state == 7 && posX != targetX4)
            resetState();

        super.updateStateChange();
    }

    @Override
    protected void onOverlap(Backdrop block)
    {
        // Overlaps are ignored while already in state 9, so velocityX is chosen just once on
        // entry.
        if (state == 9)
            return;

        state = 9;

        // When the centres match, dx falls back to facing, so the push follows the current facing.
        int dx = posX - block.posX;
        if (dx == 0)
            dx = facing;

        // sign of dx as -1 or +1
        int mask = dx >> 31;
        // The velocity points away from the block: dx = -5 gives mask -1 and velocityX -speed, while
        // dx = 5 gives mask 0 and +speed.
        velocityX = ((mask * 2) + 1) * speed;
        pushX = 0;
    }

    @Override
    protected void resetState()
    {
        state = 0;
        velocityX = 0;
        velocityY = 0;

        // Restarting phaseStart restarts the 32-frame decision rhythm of state 0.
        phaseStart = GameScreen2.frameCounter;
        sprite.playRandom(frames);
    }

    private boolean canStrike()
    {
        // The margin is half of range unless flag 0x40 is set, then the full range: range 20 gives
        // 10 or 20.
        int margin = (range / 2);
        if ((flags & 0x40) != 0)
            margin = range;

        int ix = findLedge(priorityWeight, range * 2, margin);
        if (ix == -1)
            return false;

        // findLedge returns -1 when it finds nothing, which leaves targetX4 unchanged.
        targetX4 = ix;
        return true;
    }

    private void startAttack()
    {
        state = 6;
        velocityX = MathUtil.clampToRange(targetX4 - posX, -speed, speed);
        sprite.playFrame(attackAnim, 0);
    }

    private boolean acquireTarget()
    {
        Hero player = GameScreen2.player;
        // dir is -1 when the actor is left of the player and +1 otherwise, so the spot on the
        // actor's own side is tried first and the far side is the fallback.
        int dir = (((posX - player.posX) >> 31) * 2) + 1;

        int ix = findFreePoint(dir);
        if (ix == -1)
        {
            ix = findFreePoint(-dir);
            if (ix == -1)
                return false;
        }

        // A spot less than one whole unit (0x10000) away is not worth a lunge.
        if (Math.abs((ix << 16) - posX) < 0x10000)
            return false;

        targetX4 = ix << 16;
        return true;
    }

    private int findFreePoint(int dir)
    {
        Hero player = GameScreen2.player;
        int x = posX >> 16;
        int px = player.posX >> 16;
        // The goal sits midway between the ranges, on the dir side of the player: minRange 40 and
        // maxRange 100 put it 70 units away.
        int target = px + (minRange + maxRange) / 2 * dir;

        if (x != target)
        {
            int margin;
            if ((flags & 0x40) != 0)
                margin = range;
            else
                margin = range / 2;

            // The probe aims margin past the goal in the direction of travel; subtracting offset
            // from the stepTowards result gives the stop point.
            int offset = (((target - x) >> 31) * 2 + 1) * margin;
            int snapped = GameScreen2.levelDelegate.stepTowards(x, target + offset);
            if (Math.abs(snapped - x) <= margin)
            {
                // cannot move further, stay here if already within range
                int dist = Math.abs(x - px);
                if (dist >= minRange && dist <= maxRange)
                    target = x;
                else
                    target = -1;
            }
            else
            {
                target = snapped - offset;
                // A stop point closer to the player than minRange is rejected.
                if (Math.abs(target - px) < minRange)
                    target = -1;
            }
        }
        // Returns a whole-unit x, or -1 when no spot works; if the actor already stands on the
        // goal, it returns its own x.
        return target;
    }

    private void enterLungeState()
    {
        state = 7;

        int dx = targetX4 - posX;
        int speed = this.speed * 2;
        velocityX = MathUtil.clampToRange(dx, -speed, speed);

        // With range 0 the actor keeps its facing and only flips the sprite when the target lies
        // behind it; otherwise it turns toward the target.
        if(range == 0)
        {
            boolean flip = facing != (((dx >> 31) * 2) + 1);
            sprite.setFrameId(attackAnim);
            sprite.restartWithFlag(0, flip);
        }
        else
        {
            setFacing(dx);
            setFrameChecked(attackAnim, 0);
        }
    }

    private boolean tryBackOff()
    {
        Hero player = GameScreen2.player;
        int dx = player.posX - posX;
        // Comparing sign bits is true when the player is on the side opposite to facing.
        if ((dx >> 31) != (facing >> 31))
        {
            // With idleDuration left the actor waits; otherwise it turns toward the player and
            // returns false so the caller continues.
            if (idleDuration > 0)
            {
                enterWaitState();
                return true;
            }
            else
                setFacing(dx);
        }
        return false;
    }

    private boolean canHit(boolean allowToggle)
    {
        return inRange(allowToggle) && ai.isFinished();
    }

    private boolean inRange(boolean allowToggle)
    {
        Hero player = GameScreen2.player;
        int px = player.posX >> 16;
        int py = player.posY >> 16;
        int x = posX >> 16;
        int y = posY >> 16;
        int dx = px - x;
        int dy = py - y;

        // With allowToggle the player must also be on the side the actor faces.
        if (allowToggle && (dx >> 31) != (facing >> 31))
            return false;

        // Squared distances avoid a square root: dx 30 and dy 40 give 2500, inside 1600..10000 for
        // ranges 40 and 100.
        int dist2 = dx * dx + dy * dy;
        return dist2 >= (minRange * minRange)
                && dist2 <= (maxRange * maxRange);
    }

    private void enterAttackState()
    {
        state = 8;
        velocityX = 0;
        ai.advance();
    }

    @Override
    public BaseEntry newInstance()
    {
        return new ChaserEnemy2();
    }

    @Override
    public BaseEntry copy()
    {
        return fromPool(PROTOTYPE, this);
    }

    @Override
    protected void copyFrom(BaseEntry src)
    {
        ChaserEnemy2 other = (ChaserEnemy2) src;
        // Only ai, the ranges and attackAnim are copied here; targetX4 is set again when the copy
        // plans a move.
        ai.copyFrom(other.ai);
        minRange = other.minRange;
        maxRange = other.maxRange;
        attackAnim = other.attackAnim;
        super.copyFrom(other);
    }
}
