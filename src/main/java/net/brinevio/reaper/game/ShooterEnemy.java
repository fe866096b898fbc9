/*
 * Drives a ground enemy that leaps in an arc at the player (state 7), lands (state 8) and may then
 * run a follow-up path (state 9); while patrolling it also makes random ledge hops (state 6).
 * Launch speed comes from the leap angle and the horizontal distance. During the leap and the
 * landing, tryFire applies the attack pattern once on contact, guarded by flag bit 2. lastShotTime
 * is the cooldown reference: it is set on each leap, on landing and on stun end, and pushed back
 * when the enemy turns. update must run first.
 */
package net.brinevio.reaper.game;

/**
 * An enemy that leaps at the player along an arc and attacks on contact,
 * with a cooldown between leaps.
 */
public final class ShooterEnemy extends Actor {

    private static ShooterEnemy instance = new ShooterEnemy();

    /** Tick of the last leap, for cooldown tracking. */
    private int lastShotTime;
    /** Leap angle in degrees. */
    private short launchAngle;
    /** Near-distance threshold and the landing offset used beyond it. */
    private short nearRange, farRange;
    /** Landing offset used when the player is within the near distance. */
    private short nearSpeed;
    /** Attack pattern applied on contact with the player. */
    private AttackPattern projectile;
    /** Leap and landing animations. */
    private short fireAnim, recoverAnim;
    /** Lead time derived from the landing animation's frame range. */
    private short gravFactor;
    /** Optional path played after landing while the player is in reach. */
    private final Animation2 homing = new Animation2();

    @Override
    public final void readFields(mojo.DataReader r) {
        super.readFields(r);
        if (r.readBit()) {
            homing.readFrom(r);
        }
        nearRange = (short) r.readShort();
        launchAngle = (short) r.readShort();
        farRange = (short) r.readShort();
        nearSpeed = (short) r.readShort();

        projectile = new AttackPattern();
        projectile.readFields(r);

        fireAnim = (short) r.readShort();
        recoverAnim = (short) r.readShort();
        strikeEffect = (short) r.readShort();
        animIndex = (short) r.readShort();
    }

    @Override
    public final boolean canCollide() {
        // Collisions are off while the enemy leaps at the player.
        return state != 7;
    }

    @Override
    public final void update() {
        homing.attach(this, sprite, 0x10000);
        // Zero lets the first leap happen once frameCounter reaches cooldown.
        lastShotTime = 0;
        mojo.FigurePart s1 = mojo.FigurePart.getSection(recoverAnim);
        // gravFactor is the landing animation's frame span less 13; state 7 uses it as how many
        // frames ahead to predict touchdown.
        gravFactor = (short) (s1.getOffsetY() - s1.getOffsetX() + 1 - 0xd);
        super.update();
    }

    @Override
    public final void onFrame() {
        globalTick = GameScreen2.frameCounter;

        updateMovement();
        updateSight();
        sprite.advance();

        switch (state) {
            case 0: { // patrol / try to leap at the player
                boolean trackedShot = false;

                // Leap only when off cooldown and the player has been seen long enough.
                if (GameScreen2.frameCounter - lastShotTime >= cooldown) {
                    if (GameScreen2.frameCounter - lastHitTick > 0) {
                        // not visible
                    } else if (streak < minHits) {
                        // not stable
                    } else {
                        // The landing offset past the player is nearSpeed when the player is
                        // within nearRange whole units, and farRange otherwise.
                        short shotSpeed = Math.abs(GameScreen2.player.posX - posX) >> 16 < nearRange ? nearSpeed : farRange;
                        int origin = posX >> 16;
                        int target = GameScreen2.player.posX >> 16;
                        int reachTile = findPathTarget(Math.abs(shotSpeed * facing + target - origin));

                        if (reachTile >= 0) {
                            // Converts degrees to a 16.16 angle in radians: 45 becomes
                            // 45*205888/180 = 51472.
                            int angle = launchAngle * 205888 / 180;
                            // Speed solves distance = speed² · sin(2·angle) with unit gravity. If
                            // sin(2·angle) is negative the root is NaN, the int cast gives 0, and
                            // the next check treats that as no leap.
                            int speed = (int) ((float) Math.sqrt(
                                    Math.abs(reachTile - posX) / 65536.0F * 1.0F
                                    / (float) Math.sin(angle / 65536.0F * 2.0F))
                                    * 65536.0F);
                            if (speed != 0) {
                                lastShotTime = GameScreen2.frameCounter;
                                // The speed is split by the cosine and sine of the angle; the
                                // vertical part is negated so the leap goes upward.
                                velocityX = mojo.FixedMath.multiply(facing * speed, mojo.FixedMath.cos(angle));
                                velocityY = mojo.FixedMath.multiply(-speed, mojo.FixedMath.sin(angle));
                                state = 7;
                                // Clearing flag bit 2 lets tryFire hit once during this leap.
                                flags &= ~2;
                                sprite.playFrame(fireAnim, 0);
                                playSfx(this.cueSoundId);
                                trackedShot = true;
                            }
                        }
                    }
                }

                if (!trackedShot) {
                    if (!sprite.isActive()) {
                        sprite.playRandom(frames);
                    }
                    int elapsed = GameScreen2.frameCounter - phaseStart;
                    if ((elapsed & 0x1f) == 0) {
                        int sinceSeen = GameScreen2.frameCounter - lastHitTick;
                        if (sinceSeen > idleDuration
                                && isTimeToFire(elapsed, patience, weight)
                                && canStrike()) {
                            // jump started
                        } else if (sinceSeen > 0 && isTimeToFire(elapsed, range, stepCount)) {
                            applyDirection(-facing);
                            // Turning around sets lastShotTime so that the remaining cooldown
                            // becomes max(15, what was left). With cooldown 60 and 50 frames
                            // elapsed, 10 frames were left and 15 now remain.
                            lastShotTime = Math.max(0xf, cooldown - (GameScreen2.frameCounter - lastShotTime))
                                    + (GameScreen2.frameCounter - cooldown);
                        } else {
                            // The enemy looks spawnRange + 0x80 units ahead and, when less is
                            // free, reverses with the same cooldown push.
                            int peekDist = spawnRange + 0x80;
                            int wallDist = GameScreen2.levelDelegate.distanceAfterStep(posX >> 16, facing * peekDist);
                            if (wallDist < peekDist) {
                                applyDirection(-facing);
                                lastShotTime = Math.max(0xf, cooldown - (GameScreen2.frameCounter - lastShotTime))
                                        + (GameScreen2.frameCounter - cooldown);
                            } else if (overlapsOthers() && canStrike()) {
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

            case 6: // jumping to a new spot
                // A ledge hop ends when the enemy is back at height zero.
                if (posY == 0) {
                    resetState();
                }
                applyPhysics();
                break;

            case 7: { // leaping at the player
                tryFire();
                // Predicts the height gravFactor frames ahead under gravity of 0x10000 per frame,
                // and switches to landing once that height reaches zero or below. For velocityY
                // -2<<16 and gravFactor 4 the two terms cancel, so the switch happens when posY
                // reaches 0.
                if (velocityY * gravFactor + 0x10000 * gravFactor * gravFactor / 2 + posY >= 0) {
                    // When the path is ready it runs as state 9; otherwise the landing animation
                    // plays.
                    if (homing.isFinished()) {
                        state = 9;
                        homing.advance();
                    } else {
                        state = 8;
                        sprite.playFrame(recoverAnim, 1);
                    }
                }
                applyPhysics();
                break;
            }

            case 8: // landing
                // With flag bit 1 set, horizontal motion stops; otherwise contact can still hit.
                // When the landing animation ends, the cooldown restarts.
                if ((flags & 1) != 0) {
                    velocityX = 0;
                } else {
                    tryFire();
                }
                if (!sprite.isActive()) {
                    resetState();
                    lastShotTime = GameScreen2.frameCounter;
                }
                break;

            case 9: // playing the path after landing
                // While the sprite animation runs, the path acts on the player. After it ends, an
                // unready path is shut off and the enemy patrols; otherwise the path advances.
                if (sprite.isActive()) {
                    homing.trigger(GameScreen2.player);
                } else if (!homing.isFinished()) {
                    homing.deactivate();
                    resetState();
                } else {
                    homing.advance();
                }
                applyPhysics();
                break;
        }
        super.onFrame();
    }

    @Override
    protected final void onStunEnd() {
        lastShotTime = GameScreen2.frameCounter;
        super.onStunEnd();
    }

    @Override
    protected final void resetState() {
        state = 0;
        velocityX = 0;
        velocityY = 0;
        phaseStart = GameScreen2.frameCounter;
        sprite.playRandom(frames);
    }

    private boolean canStrike() {
        // Picks a ledge spot, computes the launch speed that reaches it at the same height, and
        // starts a hop in state 6. It returns false without changing anything when no spot or
        // speed exists.
        int targetX = findLedge(priorityWeight, spawnRange * 2, spawnRange / 2);
        if (targetX == -1) {
            return false;
        }

        int angle = launchAngle * 205888 / 180;
        int speed = mojo.ByteUtils.launchSpeed(posX, posY, targetX, posY, angle, 0x10000);
        if (speed == 0) {
            return false;
        }

        velocityX = mojo.FixedMath.multiply(facing * speed, mojo.FixedMath.cos(angle));
        velocityY = mojo.FixedMath.multiply(-speed, mojo.FixedMath.sin(angle));
        state = 6;
        sprite.playFrame(fireAnim, 0);
        return true;
    }

    private void tryFire() {
        // Flag bit 2 limits the attack to one hit per leap.
        if ((flags & 2) == 0) {
            if (overlapsPlayer()) {
                flags |= 2;
                applyAttack(projectile);
            }
        }
    }

    @Override
    public final mojo.BaseEntry newInstance() {
        return new ShooterEnemy();
    }

    @Override
    public final mojo.BaseEntry copy() {
        return fromPool(instance, this);
    }

    @Override
    protected final void copyFrom(mojo.BaseEntry j) {
        ShooterEnemy st = (ShooterEnemy) j;
        homing.copyFrom(st.homing);
        launchAngle = st.launchAngle;
        nearRange = st.nearRange;
        farRange = st.farRange;
        nearSpeed = st.nearSpeed;
        // The attack pattern is shared by reference, while the path is copied into this instance's
        // own Animation2.
        projectile = st.projectile;
        fireAnim = st.fireAnim;
        recoverAnim = st.recoverAnim;
        super.copyFrom(st);
    }

}
