package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.ByteUtils;
import mojo.DataReader;
import mojo.FixedMath;

// Attack animation: an optional lead-in, a firing segment that may repeat, and an optional outro.
// During the firing segment, attachments are spawned at the keyframe ticks.
//
// Each keyframe is 8 ints: tick, local x, local y, unit direction x, unit direction y,
// angle, speed, attachment id.
public final class Animation2 {

    // Reused result of evaluate()
    private static final MotionState scratchBox = new MotionState();
    // 1: steer towards target within angleStep, 2: limit speed towards target, 3: fire only with a target on the first repeat
    private short mode;
    // Frame set id of the animation
    private short flags;
    // Maximum steering correction (Q16 radians)
    private int angleStep;
    // Number of firing segments per attack
    private short loopCount;
    // Ticks between repeats
    private short delayTicks;
    // Lead-in frame count
    private short length;
    // Outro frame count
    private short extra;
    // Firing segment frame count
    private short offsetFrames;
    // Triggered on each firing segment, -1 for none
    private short soundId;

    /**
     * This is a flat array with 8 ints per keyframe, so its length is keyCount * 8. trigger()
     * stops at the first larger tick, so entries must be in ascending tick order.
     */
    private int[] keyframes;

    // Actor performing this animation
    Actor2 owner;

    // Animation state being driven
    private Animation renderState;

    // 0 = idle, 1 = lead-in, 2 = firing
    private int phase;

    // Firing segments started
    private int repeatCount;

    // Frame when the current firing segment started
    private int lastTick;

    // Target of the current firing segment
    private Actor2 target;

    int startFrame;

    // Reads the definition from the stream
    public final void readFrom(DataReader in) {
        // Each mask bit from 1 to 128 gates one optional field. flags, offsetFrames and the key
        // count are always present. The reads must stay in stream order.
        int mask = in.readBits(8);              // Which optional fields are present

        if ((mask & 1) != 0) mode = (short) in.readByte();
        flags = (short) in.readShort();

        if ((mask & 2) != 0) startFrame = in.readShort();
        // 10 degrees is 10 * pi / 180 * 65536, which is about 11438.
        angleStep = 11438;  // 10 degrees in Q16 radians (default if not specified)
        // 205888 is pi in Q16, so 45 degrees gives 45 * 205888 / 180 = 51472. The product fits in
        // an int only for magnitudes up to about 10430 degrees.
        if ((mask & 4) != 0) angleStep = in.readShort() * 205888 / 180;
        // If the count is absent, an attack has a single firing segment.
        loopCount = 1;
        if ((mask & 8) != 0) loopCount = (short) in.readShort();
        if ((mask & 16) != 0) delayTicks = (short) in.readShort();
        if ((mask & 32) != 0) length = (short) in.readByte();
        if ((mask & 64) != 0) extra = (short) in.readByte();
        offsetFrames = (short) in.readShort();
        // -1 means no sound when bit 128 is clear.
        soundId = -1;
        if ((mask & 128) != 0) soundId = (short) in.readShort();

        int keyCount = in.readShort();
        // A key count of 0 gives an empty array, and then trigger() spawns nothing.
        keyframes = new int[keyCount * 8];

        int keyIndex = 0;
        for (int i = 0; i < keyCount; i++) {
            int tick = in.readByte();        // Tick within the firing segment
            int posX = in.readInt();      // Local X (Q16)
            int posY = in.readInt();      // Local Y (Q16)
            int velX = in.readInt();
            int velY = in.readInt();
            int id = in.readShort(); // Attachment entry id


            // Precompute length, angle and unit direction
            int speed = FixedMath.hypot(velX, velY);
            // Y is negated before atan2, so the angle is measured with Y pointing up.
            int angle = FixedMath.angle(-velY, velX);

            int unitX = FixedMath.div(velX, speed);
            int unitY = FixedMath.div(velY, speed);

            keyframes[keyIndex + 0] = tick;
            keyframes[keyIndex + 1] = posX;
            keyframes[keyIndex + 2] = posY;
            keyframes[keyIndex + 3] = unitX;
            keyframes[keyIndex + 4] = unitY;
            keyframes[keyIndex + 5] = angle;
            // Speed is kept apart from the direction so that mode 2 can limit it without touching
            // the direction.
            keyframes[keyIndex + 6] = speed;
            keyframes[keyIndex + 7] = id;
            keyIndex += 8;
        }
    }


    // Binds to an actor and its animation state; scales the repeat delay (Q16)
    public final void attach(Actor2 owner, Animation renderState, int delayMultiplier) {
        this.owner = owner;

        this.renderState = renderState;

        this.phase = 0;
        this.repeatCount = 0;
        this.target = null;

        // The multiplier is Q16: 65536 keeps the delay and 32768 halves it, so 40 becomes 20. The
        // stored value is rescaled, so each attach() call compounds the scaling.
        this.delayTicks = (short) (delayTicks * delayMultiplier >> 16);
        if (this.delayTicks > 0) {
            // lastTick marks the start of a segment. Adding the segment length makes the delay
            // count from its end. For example, delay 20 with 12 firing frames gives 32 frames
            // between starts.
            this.delayTicks = (short) (this.delayTicks + offsetFrames);
        }
    }

    // Goes idle with all repeats used up
    public final void rewind() {
        phase = 0;
        // Setting repeatCount to loopCount means no repeats are left. lastTick is backdated by
        // offsetFrames so the repeat delay counts from now.
        repeatCount = loopCount;
        lastTick = GameScreen2.frameCounter - offsetFrames;
    }

    // True if another firing segment may start
    public final boolean isFinished() {
        // A loopCount of 0 or below never allows a segment to start.
        if (loopCount <= 0) return false;

        // Repeats left?
        if (loopCount > repeatCount) return true;

        // Delay since the last segment elapsed: start a new attack
        if (GameScreen2.frameCounter - lastTick >= delayTicks) {
            // Resetting the count grants a fresh attack of loopCount segments.
            repeatCount = 0;
            return true;
        }

        return false;
    }

    // Stops the animation; if it was active, plays the outro
    public final void deactivate() {
        renderState.finish();

        if (phase != 0) {
            phase = 0;

            if (extra > 0) {
                // The outro frames follow the lead-in and firing frames. With length 4,
                // offsetFrames 10 and extra 3, it plays frames 14 to 16.
                renderState.setRange(length + offsetFrames, length + offsetFrames + extra - 1, 1, false);
            }
        }
    }

    // Starts the lead-in or the next firing segment
    public final void advance() {
        renderState.setFrameId(flags);

        // The lead-in plays once per attack. The next advance() call starts firing.
        if (phase == 0 && length > 0) {
            phase = 1;
            renderState.setRange(0, length - 1, 1, false);
        }
        else {
            // Entering firing from idle or the lead-in restarts the segment count for a new
            // attack.
            if (phase != 2) {
                repeatCount = 0;
                lastTick = GameScreen2.frameCounter;
            }

            ++repeatCount;
            lastTick = GameScreen2.frameCounter;
            phase = 2;

            if (soundId != -1) {
                AnimationSet.play(soundId);
            }

            // With length 4 and offsetFrames 10, the firing frames are 4 to 13.
            renderState.setRange(length, length + offsetFrames - 1, 1, false);
        }
    }

    // Spawns the attachments whose tick is the current one
    public final void trigger(Actor2 newTarget) {
        if (phase != 2) return;

        // Mode 3 fires only with a target and only on the first repeat
        if (mode == 3 && (repeatCount > 1 || newTarget == null)) {
            return;
        }

        target = newTarget;

        // Ticks are matched exactly, so trigger() must run every frame or keyframes are skipped.
        int elapsed = GameScreen2.frameCounter - lastTick;

        int keyframeCount = keyframes.length / 8;
        int index;
        for (index = 0; index < keyframeCount; index++) {
            int ti = index * 8;
            int keyframeTime = keyframes[ti + 0];

            // Keyframes are sorted by tick
            if (elapsed < keyframeTime) {
                break;
            }

            if (elapsed == keyframeTime) {
                int weaponId = keyframes[ti + 7];
                // The looked-up entry must be an Attachment or the cast throws. Each spawn gets
                // its own copy of the entry.
                Attachment attachment = (Attachment)BaseEntry.get(weaponId);
                attachment = (Attachment) attachment.copy();
                attachment.attach(this, index);
                GameScreen2.instance.addSprite(attachment);
            }
        }

        // Go idle once all keyframes and repeats are done
        if (index == keyframeCount && repeatCount >= loopCount) {
            // Only the last segment goes idle here. Earlier segments stay in phase 2 until the
            // next advance() call.
            phase = 0;
        }
    }

    public final Actor2 getTarget() {
        return target;
    }

    // Spawn position, direction and speed for a keyframe in world space
    // Returns the shared MotionState
    public final MotionState evaluate(int keyframeIndex) {
        // Requires attach() first, because renderState and owner are both used here.
        Affine swatch = renderState.bounds;

        int base = keyframeIndex * 8;
        int localX = keyframes[base + 1];
        int localY = keyframes[base + 2];
        int localVelX = keyframes[base + 3];
        int localVelY = keyframes[base + 4];
        int baseAngle = keyframes[base + 5];
        int speed = keyframes[base + 6];

        // Local position to world position
        int x = FixedMath.multiply(swatch.a, localX) + FixedMath.multiply(swatch.b, localY) + swatch.c;
        int y = FixedMath.multiply(swatch.d, localX) + FixedMath.multiply(swatch.e, localY) + swatch.f;

        // Rotate the direction by the sprite's rotation
        int scaleX = renderState.pivotX;
        int scaleY = renderState.pivotY;

        // scaleX and scaleY act as cosine and sine here: (x, y) becomes (x*scaleX - y*scaleY,
        // y*scaleX + x*scaleY).
        int rotatedDirX = FixedMath.multiply(scaleX, localVelX) + FixedMath.multiply(-scaleY, localVelY);
        int rotatedDirY = FixedMath.multiply(scaleX, localVelY) + FixedMath.multiply(scaleY, localVelX);

        // Negate X when facing is negative (branchless)
        int facingDirection = renderState.width;
        int flipMask = facingDirection >> 31;
        // flipMask is 0 or -1. (v ^ -1) + 1 is -v, so 5 becomes -6 + 1 = -5, and a flipMask of 0
        // leaves v unchanged.
        int finalDirX = (rotatedDirX ^ flipMask) - flipMask;

        int finalDirY = rotatedDirY;
        int finalSpeed = speed;

        // Mode 2: limit the speed by the value computed towards the target
        if (mode == 2 && target != null) {
            // The aim point is the target's targetY minus originY. A limit of 0 or below leaves
            // the speed unchanged.
            int limit = ByteUtils.launchSpeed(x, y, target.posX, target.posY - target.originY,
                    baseAngle, 65536);

            if (limit > 0) {
                finalSpeed = Math.min(speed, limit);
            }
        }
        // Mode 1: aim straight at the target if it is within angleStep of the current direction
        else if (mode == 1 && target != null) {
            int startX = target.posX;
            int startY = target.posY - target.originY;

            int diffY = startY - y;
            int diffX = startX - x;
            int targetAngle = FixedMath.angle(diffY, diffX);

            int currentAngle = FixedMath.angle(finalDirY, finalDirX);

            int angleDiff = MathUtil.wrapAngle(currentAngle, targetAngle);

            // The comparison is strict, so a difference of exactly angleStep is not corrected. The
            // new direction comes from cos and sin, so it has unit length.
            if (Math.abs(angleDiff) < angleStep) {
                finalDirX = FixedMath.cos(targetAngle);
                finalDirY = FixedMath.sin(targetAngle);
            }
        }

        // A single static instance is shared by every Animation2, so the fields must be copied out
        // before evaluate() runs again.
        MotionState shardBox = scratchBox;
        shardBox.posX = x;
        shardBox.posY = y;
        shardBox.velX = finalDirX;
        shardBox.velY = finalDirY;
        shardBox.extent = finalSpeed;
        shardBox.size = renderState.height;

        shardBox.speedScale = owner.fixedOne();
        return shardBox;
    }

    // Copies the definition (not the runtime state) from another instance
    protected final void copyFrom(Animation2 other) {
        this.mode = other.mode;
        this.flags = other.flags;
        this.angleStep = other.angleStep;
        this.loopCount = other.loopCount;
        this.delayTicks = other.delayTicks;
        this.length = other.length;
        this.extra = other.extra;
        this.offsetFrames = other.offsetFrames;
        this.soundId = other.soundId;
        // The keyframe array is shared, not copied, so changing it affects every instance built
        // from the same source.
        this.keyframes = other.keyframes;
    }
}
