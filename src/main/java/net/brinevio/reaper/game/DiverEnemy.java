/*
 * Drives a ground enemy through four phases: patrol, a slow approach to a chosen spot (state 6), a
 * fast charge to a point beside the player (state 7), and a wind-up whose hitbox is checked on a
 * single frame (state 8). Patrol and approach call canStrikeNow. On a frame when the player was
 * seen, it prefers the wind-up over a charge, and each begin method switches state and sets
 * velocity. cooldownUntil is both the frame on which a pending attack lands and the start of the
 * cooldown that isReadyToAttack measures.
 */
package net.brinevio.reaper.game;

/**
 * A ground enemy that closes in beside the player, winds up and then applies
 * its attack pattern over an area.
 */
public final class DiverEnemy extends Actor {

    private static DiverEnemy instance = new DiverEnemy();

    /** Ticks from the start of the wind-up until the attack lands. */
    private short attackRange;
    /** Dimensions of the attack area. */
    private short width, height;
    /** Attack pattern applied when the attack lands. */
    private AttackPattern pattern;
    /** Approach and wind-up animations. */
    private short attackAnim, windUpAnim;
    /** Tick at which the pending attack lands; also the cooldown reference. */
    private int cooldownUntil;
    /** Fixed-point X the enemy is moving toward. */
    private int targetX;

    @Override
    public final void readFields(mojo.DataReader r) {
        super.readFields(r);
        attackRange = (short) r.readShort();
        width = (short) r.readShort();
        height = (short) r.readShort();

        pattern = new AttackPattern();
        pattern.readFields(r);

        attackAnim = (short) r.readShort();
        windUpAnim = (short) r.readShort();
        strikeEffect = (short) r.readShort();
        animIndex = (short) r.readShort();
    }

    @Override
    public final void update() {
        // Starts far in the past so the first wind-up is not held back by the cooldown, as long as
        // cooldown is at most 1000 frames.
        cooldownUntil = -1000;
        super.update();
    }

    @Override
    public final void onFrame() {
        globalTick = GameScreen2.frameCounter;

        updateMovement();
        updateSight();
        sprite.advance();

        switch (state) {
            case 0: { // patrolling
                // canStrikeNow has already switched state when it returns true, so the patrol
                // logic runs only when no attack started.
                if (!canStrikeNow()) {
                    if (!sprite.isActive()) {
                        sprite.playRandom(frames);
                    }

                    // sinceSeen above idleDuration means the player has not been seen for a while,
                    // and only then may a random move to a ledge target start.
                    int sinceSeen = GameScreen2.frameCounter - lastHitTick;
                    int elapsed = GameScreen2.frameCounter - phaseStart;
                    if ((elapsed & 0x1f) == 0) {
                        if (sinceSeen > idleDuration
                                && isTimeToFire(elapsed, patience, weight)
                                && pickChargeTarget()) {
                            startAttackCharge();
                            // continue to approach in state 6
                        } else if (sinceSeen > 0 && isTimeToFire(elapsed, range, stepCount)) {
                            applyDirection(-facing);
                        } else {
                            // The enemy reverses when fewer than width units are free ahead.
                            // Otherwise, when it overlaps other actors, it heads for a picked
                            // target and applies that movement this same frame.
                            int c = GameScreen2.levelDelegate.distanceAfterStep(posX >> 16, facing * width);
                            if (c < width) {
                                applyDirection(-facing);
                            } else if (overlapsOthers() && pickChargeTarget()) {
                                startAttackCharge();
                                updateMovement();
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

            case 6: // moving toward the chosen target
                if (!canStrikeNow()) {
                    // Approach speed is capped at speed. Zero velocity means the target is
                    // reached, after which the enemy strikes if it can or else returns to patrol.
                    int maxFine = speed;
                    velocityX = MathUtil.clampToRange(targetX - posX, -maxFine, maxFine);
                    if (velocityX == 0) {
                        retreatIfIdle();
                    }
                }
                applyPhysics();
                break;

            case 7: // charging at the locked target
                if (isReadyToAttack()) {
                    beginWindup();
                } else {
                    // lockDir is +1 when the player is at or right of the enemy and -1 when left.
                    int lockDir = ((GameScreen2.player.posX - posX) >> 31) * 2 + 1;
                    // Reacquire if facing the wrong way.
                    if (facing != lockDir) {
                        if (tryLockCharge()) {
                            beginCharge();
                        }
                    }
                    // The charge moves at twice the speed. Once the gap is within two frames of
                    // travel (speed 4 gives a gap of 16 or less), the enemy re-locks beside the
                    // player or gives up.
                    int closeSpeed = speed * 2;
                    int gap = targetX - posX;
                    velocityX = MathUtil.clampToRange(gap, -closeSpeed, closeSpeed);
                    if (Math.abs(gap) <= closeSpeed * 2) {
                        if (tryLockCharge()) {
                            setFacing(GameScreen2.player.posX - posX);
                            beginCharge();
                        } else {
                            resetState();
                        }
                    }
                }
                applyPhysics();
                break;

            case 8: // wind-up, then the attack lands
                if (!sprite.isActive()) {
                    // When the wind-up animation ends, the cooldown starts from this frame, and
                    // the enemy either strikes again or patrols.
                    cooldownUntil = GameScreen2.frameCounter;
                    retreatIfIdle();
                } else if (GameScreen2.frameCounter == cooldownUntil) {
                    checkHitbox(height, width, 0, pattern);
                }
                applyPhysics();
                break;
        }
        super.onFrame();
    }

    @Override
    protected final void onStunEnd() {
        // Ending a stun restarts the cooldown.
        cooldownUntil = GameScreen2.frameCounter;
        super.onStunEnd();
    }

    @Override
    protected final void endRecover() {
        // An interrupted approach returns to patrol, and so does a charge that had not reached its
        // target.
        if (state == 6) {
            resetState();
        } else if (state == 7) {
            if (posX != targetX) {
                resetState();
            }
        }
        super.endRecover();
    }

    private boolean canStrikeNow() {
        // Only a frame on which the player was sighted can start an attack.
        if (lastHitTick != GameScreen2.frameCounter) {
            return false;
        }
        if (isReadyToAttack()) {
            beginWindup();
            return true;
        }
        if (tryLockCharge()) {
            beginCharge();
            return true;
        }
        return false;
    }

    private void retreatIfIdle() {
        if (!canStrikeNow()) {
            resetState();
        }
    }

    @Override
    protected final void resetState() {
        state = 0;
        velocityX = 0;
        velocityY = 0;
        phaseStart = GameScreen2.frameCounter;
        sprite.playRandom(frames);
    }

    private boolean pickChargeTarget() {
        // findLedge returns -1 when no spot fits; targetX changes only on success.
        int result = findLedge(priorityWeight, spawnRange * 2, spawnRange / 2);
        if (result == -1) {
            return false;
        }
        targetX = result;
        return true;
    }

    private void startAttackCharge() {
        state = 6;
        velocityX = facing * speed;
        sprite.playFrame(attackAnim, 0);
    }

    private boolean tryLockCharge() {
        if (GameScreen2.frameCounter - lastHitTick > 0) return false;
        if (streak < minHits) return false;

        // The lock point is half the attack width short of the player, on the side the enemy
        // faces. A player at tile 100 with facing 1 and width 20 gives tile 90.
        int lockTileX = (GameScreen2.player.posX >> 16) - facing * width / 2;
        int mineTileX = posX >> 16;
        int delta = lockTileX - mineTileX;

        // Unless flag 0x80 is set, a lock point behind the enemy is refused: the sign bits of
        // delta and facing must match.
        if ((flags & 0x80) == 0 && delta >> 31 != facing >> 31) {
            return false;
        }
        int pad = Math.abs(delta);
        // The level must leave at least |delta| units free along the way.
        if (GameScreen2.levelDelegate.distanceAfterStep(posX >> 16, delta) < pad) {
            return false;
        }

        // Addition binds before the shift, so this is the lock tile converted to fixed point.
        targetX = mineTileX + delta << 16;
        return true;
    }

    private void beginCharge() {
        state = 7;
        setFacing(GameScreen2.player.posX - posX);
        int maxSpeed = speed * 2;
        velocityX = MathUtil.clampToRange(targetX - posX, -maxSpeed, maxSpeed);
        setFrameChecked(attackAnim, 0);
    }

    private void beginWindup() {
        state = 8;
        velocityX = 0;
        sprite.playFrame(windUpAnim, 1);
        // The attack lands attackRange frames from now; case 8 compares the frame counter against
        // this value.
        cooldownUntil = GameScreen2.frameCounter + attackRange;
        playSfx(cueSoundId);
    }

    private boolean isReadyToAttack() {
        // An attack needs four things: the cooldown elapsed since cooldownUntil, the player seen
        // this frame, a long enough streak, and a passing blocking check over three quarters of
        // the width (15 for width 20).
        if (GameScreen2.frameCounter - cooldownUntil >= cooldown) {
            if (GameScreen2.frameCounter - lastHitTick <= 0) {
                if (streak >= minHits) {
                    return checkBlocked(width * 3 / 4, height);
                }
            }
        }
        return false;
    }

    @Override
    public final mojo.BaseEntry newInstance() {
        return new DiverEnemy();
    }

    @Override
    public final mojo.BaseEntry copy() {
        return fromPool(instance, this);
    }

    @Override
    protected final void copyFrom(mojo.BaseEntry j) {
        DiverEnemy dv = (DiverEnemy) j;
        attackRange = dv.attackRange;
        width = dv.width;
        height = dv.height;
        // The AttackPattern is shared by reference, whereas readFields creates a new one.
        pattern = dv.pattern;
        attackAnim = dv.attackAnim;
        windUpAnim = dv.windUpAnim;
        super.copyFrom(dv);
    }

}
