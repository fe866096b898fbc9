/*
 * Drives a flying enemy that hovers a randomised height above the player's ground line and steers
 * toward a target point (chaseX, chaseY). Each state rewrites that target. Every frame,
 * updateMovement moves the body toward the target within speed and climb limits, and updateSight
 * keeps the sighting streak. The state switch then runs: state 0 patrols and decides every 32
 * frames, state 6 flies to a hop target, state 7 closes on a spot beside the player, and state 8
 * plays the attack path. update must run first so the target starts at the spawn point.
 */
package net.brinevio.reaper.game;

/**
 * An enemy that hovers at a height above the player, repositions beside the
 * player and plays an attack path when the player is within range.
 */
public final class ChaserEnemy extends Actor {

    /**
     * Template instance handed to fromPool by copy.
     */
    private static ChaserEnemy proto = new ChaserEnemy();

    /** Current hover height above the player, randomised from the base height. */
    private int hoverHeight;
    /** Base hover height above the player, in whole units. */
    private int climbHeight;
    /** Maximum upward step while moving toward the target height. */
    private int climbStep;
    /** Maximum downward step while moving toward the target height. */
    private int descendStep;
    /** Attack path played while the player is in range. */
    private Animation2 pathPlayback;
    /** Minimum/maximum horizontal engagement distance. */
    private short minRange, maxRange;
    /** Target position the chaser is closing on (fixed-point). */
    private int chaseX, chaseY;
    /** Distance used for the current reposition beside the player. */
    private int attackReach;

    @Override
    public final void readFields(mojo.DataReader r) {
        super.readFields(r);
        climbHeight = r.readShort();
        climbStep = r.readInt();
        // Descent defaults to three times the climb step unless the data carries its own value;
        // climbStep 4 gives a default of 12.
        descendStep = climbStep * 3;

        if (r.readBit()) {
            descendStep = r.readInt();
        }

        pathPlayback = new Animation2();
        pathPlayback.readFrom(r);

        maxRange = (short) r.readShort();
        // Without an explicit minimum, the minimum range is half the maximum, so maxRange 40 gives
        // minRange 20.
        minRange = r.readBit() ? (short) r.readShort() : (short) (maxRange / 2);
        strikeEffect = (short) r.readShort();
        animIndex = (short) r.readShort();
    }

    @Override
    public final void update() {
        pathPlayback.attach(this, sprite, tintScale);
        hoverHeight = MathUtil.randomVariance(climbHeight, 0x1e);
        // A player below zero (larger Y is lower) counts as being at zero. With the player at
        // 5<<16 and hoverHeight 40, posY becomes -40<<16.
        int ground = Math.min(GameScreen2.player.posY, 0);
        posY = ground - (hoverHeight << 16);
        // Starting the target at the spawn point keeps updateMovement from pulling the enemy
        // anywhere before a state sets a target.
        chaseX = posX;
        chaseY = posY;
        super.update();
    }

    @Override
    public final void onFrame() {
        globalTick = GameScreen2.frameCounter;

        updateMovement();
        updateSight();

        sprite.advance();

        switch (state) {
            case 0: { // pursue player horizontally
                if (!sprite.isActive()) {
                    sprite.playRandom(frames);
                }

                boolean engaged = false;
                // The player must be seen this very frame and on at least minHits
                // consecutive frames before the chaser engages.
                if (GameScreen2.frameCounter - lastSeenTick == 0 && streak >= minHits) {
                    // When the player is in range, the attack path starts at once. Otherwise
                    // canStrike tries to find a spot beside the player, and on success it has
                    // already written chaseX and chaseY for state 7.
                    if (isTargetInReach(true)) {
                        setFacing(GameScreen2.player.posX - posX);
                        beginBite();
                        engaged = true;
                    } else if (canStrike()) {
                        state = 7;
                        engaged = true;
                    }
                }

                if (!engaged) {
                    int elapsed = GameScreen2.frameCounter - phaseStart;
                    // Patrol decisions are taken only every 32 frames counted from phaseStart, for
                    // example at elapsed 0, 32 and 64.
                    if ((elapsed & 0x1f) == 0) {
                        // The first isTimeToFire check (patience, weight) picks a random hop; the
                        // second (range, stepCount) only turns the enemy around.
                        if (isTimeToFire(elapsed, patience, weight)) {
                            state = 6;
                            int hopDist = MathUtil.randomVariance(priorityWeight, 15);
                            int baseDist = GameScreen2.levelDelegate.distanceAfterMove(posX >> 16, hopDist * facing);
                            // If the hop would leave less than twice spawnRange of room, the
                            // chaser turns around instead.
                            if (baseDist < spawnRange * 2) {
                                applyDirection(-facing);
                            } else {
                                hopDist = baseDist;
                            }
                            // The hop target is clamped to the level, so a hop past either end
                            // stops at 0 or levelLength; after a turn the new facing sets its
                            // direction.
                            chaseX = MathUtil.clampToRange(
                                    posX + (hopDist << 16) * facing,
                                    0,
                                    GameScreen2.levelLength);
                            chaseY = posY;
                        } else if (isTimeToFire(elapsed, range, stepCount)) {
                            applyDirection(-facing);
                        } else {
                            int lookahead = (posX >> 16);
                            // With no hop or turn, the enemy checks 0x80 units ahead and reverses
                            // when less than that is free.
                            int wallDist = GameScreen2.levelDelegate.distanceAfterMove(lookahead, facing * 0x80);
                            if (wallDist < 0x80) {
                                applyDirection(-facing);
                            }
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

            case 6: // moving toward a pursuit target
                if (!sprite.isActive()) {
                    sprite.playRandom(frames);
                }
                // The OR of the two gaps is zero only when both are zero, so the hop ends exactly
                // on the target; a new hover height is drawn for the next approach.
                if ((chaseX - posX | chaseY - posY) == 0) {
                    hoverHeight = MathUtil.randomVariance(climbHeight, 0x1e);
                    resetState();
                }
                applyPhysics();
                break;

            case 7: // stalking before an attack
                if (!sprite.isActive()) {
                    sprite.playRandom(frames);
                }

                // The vertical target is re-derived every frame from its current value and the
                // hover point over the player, so it follows the player's height while stalking.
                chaseY = MathUtil.randomInRange(
                        chaseY,
                        Math.min(GameScreen2.player.posY, 0) - (hoverHeight << 16),
                        2048);
                setFacing(GameScreen2.player.posX - posX);

                // Decisions wait until the enemy is within one frame's speed of chaseX. Then it
                // gives up if the player left sight, or starts the attack path if in range, or
                // resets when canStrike finds no new spot (on success canStrike refreshes the
                // target).
                if (Math.abs(chaseX - posX) <= speed) {
                    if (!inRangeOf(baseLength, baseLength, sightHeight)) {
                        resetState();
                    } else if (isTargetInReach(false)) {
                        beginBite();
                    } else if (!canStrike()) {
                        setFacing(GameScreen2.player.posX - posX);
                        resetState();
                    }
                }
                applyPhysics();
                break;

            case 8: // committed attack pattern
                chaseY = MathUtil.randomInRange(
                        chaseY,
                        Math.min(GameScreen2.player.posY, 0) - (hoverHeight << 16),
                        2048);
                // While the sprite animation runs, the path keeps acting on the player. Once the
                // animation ends, the enemy quits if the player left range, or advances the path
                // if it is ready, or otherwise may return to stalking on a random chance.
                if (sprite.isActive()) {
                    pathPlayback.trigger(GameScreen2.player);
                } else if (!isPlayerInRange()) {
                    pathPlayback.deactivate();
                    resetState();
                } else if (pathPlayback.isFinished()) {
                    pathPlayback.advance();
                } else {
                    if (MathUtil.chance(0x32) && canStrike()) {
                        state = 7;
                    }
                    sprite.playRandom(frames);
                }
                applyPhysics();
                break;
        }
        super.onFrame();
    }

    @Override
    protected final void updateStun() {
        // During stun the vertical target is the base climb height above zero, regardless of where
        // the player is.
        chaseY = -climbHeight << 16;
        super.updateStun();
    }

    @Override
    protected final void onStunEnd() {
        // Rewinding makes the next attack start its path from the beginning.
        pathPlayback.rewind();
        super.onStunEnd();
    }

    @Override
    protected final void endRecover() {
        // After recovering, the enemy goes straight back to stalking when a strike spot exists.
        if (canStrike()) {
            state = 7;
        } else {
            super.endRecover();
        }
    }

    @Override
    protected final void updateSight() {
        int frame = GameScreen2.frameCounter;
        if (inRangeOf(baseLength, baseLength, sightHeight)) {
            // A gap of more than one frame restarts the streak, so streak counts consecutive
            // sighted frames.
            if (frame - lastSeenTick > 1) {
                streak = 0;
            } else {
                streak++;
            }
            // Only sighted frames update lastSeenTick, which onFrame compares with the current
            // frame to demand a sighting on that very frame.
            lastSeenTick = GameScreen2.frameCounter;
        }
    }

    @Override
    protected final void updateMovement() {
        // Knockback and vertical speed decay toward zero by at most accel per frame. For
        // example, knockback 5 with accel 2 becomes 3.
        pushX += MathUtil.clampToRange(-pushX, -accel, accel);
        velocityY += MathUtil.clampToRange(-velocityY, -accel, accel);
        int maxFine = speed;
        // Horizontal speed is capped at speed. Vertical travel is capped separately, upward by
        // climbStep and downward by descendStep: climbStep 3 and descendStep 9 turn a gap of -20
        // into -3 and a gap of +20 into +9.
        velocityX = MathUtil.clampToRange(chaseX - posX, -maxFine, maxFine);

        int requestedY = MathUtil.clampToRange(chaseY - posY, -climbStep, descendStep);
        MapView map = GameScreen2.levelDelegate;

        // The new X is clamped to the level. The new Y may not rise above -600 units or sink below
        // the ground height at the new column.
        int newX = MathUtil.clampToRange(posX + velocityX + pushX, 0, GameScreen2.levelLength);
        int groundFine = map.fineValueAt(newX >> 16);
        int newY = MathUtil.clampToRange(requestedY + (posY + velocityY), -600 << 16, groundFine);

        // deltaX and deltaY record the move actually made after clamping.
        deltaX = newX - posX;
        deltaY = newY - posY;
        posX = newX;
        posY = newY;
    }

    @Override
    public final void setPosition(int x, int y) {
        Hero h = GameScreen2.player;
        int ground = Math.min(h.posY, 0);
        // Placing the enemy also aims its vertical target bodyHeight above the player's ground
        // line.
        chaseY = ground - h.bodyHeight;
        super.setPosition(x, y);
    }

    @Override
    protected final void updateIdle() {
        // Idle lasts until knockback has fully decayed; then flag bit 4 chooses between stun and
        // patrol.
        if (pushX == 0) {
            if ((flags & 4) != 0) {
                enterStunState();
            } else {
                resetState();
            }
        }
    }

    @Override
    protected final void resetState() {
        state = 0;
        velocityX = 0;
        velocityY = 0;
        // Setting the target to the current position makes the enemy hold still until a new target
        // is chosen. phaseStart restarts the 32-frame decision cadence.
        chaseX = posX;
        chaseY = posY;
        phaseStart = GameScreen2.frameCounter;
    }

    private boolean canStrike() {
        Hero p = GameScreen2.player;
        int targetX = p.posX;
        // The player must be within baseLength whole units horizontally.
        if (Math.abs(targetX - posX >> 16) > baseLength) {
            return false;
        }
        // dir is +1 when the enemy is at or right of the player and -1 when left, so the first
        // landing tried is on the enemy's own side and the opposite side is the fallback.
        int dir = ((posX - targetX) >> 31) * 2 + 1;
        int range = MathUtil.randomBetween(minRange, maxRange);
        // While stalking, the range picked earlier is reused, so the target spot stays steady
        // instead of jumping every frame.
        if (state == 7) {
            range = attackReach;
        }
        int reachX = findLandingX(dir, targetX, range);
        if (reachX == -1) {
            reachX = findLandingX(-dir, targetX, range);
            if (reachX == -1) {
                return false;
            }
        }
        // Outside state 7, a spot equal to the current position counts as no move.
        if (reachX == posX && state != 7) {
            return false;
        }
        chaseX = reachX;
        int ground = Math.min(p.posY, 0);
        chaseY = ground - (hoverHeight << 16);
        attackReach = range;
        return true;
    }

    /** Returns the closest fixed-point landing X in the given direction, or -1 if none. */
    private int findLandingX(int dir, int origin, int tileDist) {
        // The spot is clamped to the level's extent and rejected if clamping leaves it closer than
        // minRange. For origin 10<<16, tileDist 30, dir -1 and minRange 20, the spot clamps to 0
        // at distance 10, so -1 is returned. The clamp keeps results at 0 or above, so -1 cannot
        // be a real position.
        int coarseDist = tileDist << 16;
        int result = MathUtil.clampToRange(
                coarseDist * dir + origin,
                0,
                (GameScreen2.levelDelegate.getExtent() - 1 << 16));
        int distance = Math.abs(result - origin) >> 16;
        return distance < minRange ? -1 : result;
    }

    private boolean isTargetInReach(boolean requireReady) {
        return isPlayerInRange() && pathPlayback.isFinished();
    }

    private boolean isPlayerInRange() {
        Hero h = GameScreen2.player;
        int tx = h.posX >> 16;
        int ty = h.posY >> 16;
        int mx = posX >> 16;
        int my = posY >> 16;
        int distX = Math.abs(tx - mx);
        int distY = Math.abs(ty - my);
        // Distances are in whole units: the horizontal gap must lie in [minRange, maxRange] and
        // the vertical gap within sightHeight.
        return distX >= minRange && distX <= maxRange && distY <= sightHeight;
    }

    private void beginBite() {
        // Entering state 8 and advancing the path starts the attack that case 8 drives.
        state = 8;
        pathPlayback.advance();
    }

    @Override
    public final mojo.BaseEntry newInstance() {
        return new ChaserEnemy();
    }

    @Override
    public final mojo.BaseEntry copy() {
        return fromPool(proto, this);
    }

    @Override
    protected final void copyFrom(mojo.BaseEntry j) {
        ChaserEnemy c = (ChaserEnemy) j;
        climbHeight = c.climbHeight;
        climbStep = c.climbStep;
        descendStep = c.descendStep;
        // Each copy gets its own Animation2, so playback progress is not shared. Hover height and
        // chase target are set later by update.
        pathPlayback = new Animation2();
        pathPlayback.copyFrom(c.pathPlayback);
        minRange = c.minRange;
        maxRange = c.maxRange;
        super.copyFrom(c);
    }

}
