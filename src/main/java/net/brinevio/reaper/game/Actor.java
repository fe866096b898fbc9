/*
 * Defines a data-driven enemy: readFields decodes its tuning from a bit-packed stream, and spawnAt
 * interpolates per-level keyframes and places the sprite. Each frame a subclass such as Chaser
 * moves the actor, checks sight and steps a state machine held in state: 0 default, 1 wait, 2
 * stun, 3 knocked, 4 recover, 5 dead. It then calls onFrame here to sync the sprite and drop the
 * actor once it falls past deathY. collide applies knockback, armor-scaled damage and death
 * effects, and onDestroy draws the sprite, stun animation and health marker. Timers hold absolute
 * GameScreen2.frameCounter values, with -1 meaning unset.
 */
package net.brinevio.reaper.game;

public class Actor extends Actor2
{
	/**
	 * Copied from GameScreen2.frameCounter at the start of each onFrame and shared by all actors.
	 */
	static int globalTick;
	/**
	 * Scratch transform reused by every actor's onFrame to receive the running section's frame
	 * transform, so its contents are only meaningful inside that call.
	 */
	protected static final Affine sharedState = new Affine();
	/**
	 * Reusable result buffer for overlapsOthers; it is cleared before each query, so its contents
	 * only hold within one call.
	 */
	private static final ObjectList queryResults = new ObjectList(16);

	protected short[] frames;
	protected short[] idleFrames;
	protected short strikeEffect;
	protected short animIndex;
	protected short cueSoundId;
	protected int state;
	protected int flagBits;
	protected int phaseStart;
	protected int lastSeenTick;
	protected int health;
	/**
	 * Horizontal sign applied to the sprite width: it equals facing unless flag 128 is set, which
	 * pins it to 1 in spawnAt and makes applyDirection leave it alone.
	 */
	protected int facingScale;
	protected int lastHitTick;
	/**
	 * Number of consecutive frames the player has stayed in sight, maintained by updateSight and
	 * read by Chaser's canStrike.
	 */
	protected int streak;
	/**
	 * Frame until which the section chosen by selectSection drives the sprite size in onFrame; -1
	 * when none is running.
	 */
	protected int introEnd;
	protected int introStart;
	protected mojo.FigurePart currentSequence;
	int pendingTick;
	int queuedTick;

	private short hitDebrisId;
	private short deathDebrisId;
	private short idleSoundId;
	private byte idleChance;
	private byte idleInterval;
	private short stateSoundId;
	/**
	 * 16.16 y past which onFrame removes the actor, set in spawnAt from the screen height and the
	 * sprite's top.
	 */
	private int deathY;
	/**
	 * Frame after which the stun set by onHit expires; enterStunState and updateStun compare
	 * against it.
	 */
	private int stunEndTick;
	private int nextSoundTick;
	private long seed;
	private String name;
	private int fixedScale;
	private int maxEnergy;
	private int animLength;
	/**
	 * Level keyframes built by readFields with index 0 holding the base stats; null when the
	 * stream held none, and then spawnAt keeps the read values.
	 */
	private EnemyStateData[] keyframes;
	/**
	 * How far behind the actor updateSight looks: baseLength when flag 128 is set, else 0.
	 */
	private short startValue;
	private short headOffset;
	private short tailOffset;

	protected short flags;
	protected short variant;
	protected short cost;
	protected byte levelOffset;
	protected byte groupId;
	protected int scale;
	protected int rate;
	protected int accel;
	protected int speed;
	protected int velocityX;
	protected int velocityY;
	protected int tintScale;
	protected int rotation;
	protected AttackPattern attack;
	protected short span;
	protected short baseLength;
	protected short sightHeight;
	protected short minHits;
	protected short cooldown;
	protected short idleDuration;
	protected short patience;
	protected short weight;
	protected short range;
	protected short priorityWeight;
	protected short stepCount;
	protected short spawnRange;
	protected BurstSpec extra;
	private Animation animator = new Animation();
	private DelayedMessage healthMarker = new DelayedMessage();

	public final long getSeed()
	{
		return this.seed;
	}

	@Override
	public void readFields(mojo.DataReader g)
	{
		// 1.0 in 16.16, the default for tintScale when the stream omits it.
		int defaultScale = 65536;
		String lookupName = g.readAscii();
		// NameTable.register returns the value kept in seed; the lookup name itself is not stored.
		this.seed = NameTable.register(lookupName, this);
		this.name = g.readAscii();

		this.flags = (short) g.readFlags();
		// Each optional value is guarded by one bit, so the read order here must match the stream
		// exactly.
		if (g.readBit())
		{
			this.scale = g.readInt();
		}
		else
		{
			this.scale = 65536;
		}
		// Converted with toFixed and then used as the multiplier for knockback in setVelocity and
		// collide.
		this.fixedScale = mojo.FixedMath.toFixed(g.readInt());
		this.rate = g.readInt();
		this.accel = g.readInt();
		this.speed = g.readInt();
		this.maxEnergy = g.readInt();
		this.animLength = g.readInt();
		if (g.readBit())
		{
			this.tintScale = g.readInt();
		}
		else
		{
			this.tintScale = defaultScale;
		}
		this.rotation = g.readInt();
		int count = g.readShort();
		if (count > 0)
		{
			// entry 0 holds the base values, later entries only override the flagged ones
			this.keyframes = new EnemyStateData[count + 1];
			EnemyStateData previous = new EnemyStateData();
			previous.speedScale = this.speed;
			previous.maxEnergy = this.maxEnergy;
			previous.animLength = this.animLength;
			previous.tintScale = this.tintScale;
			previous.rotation = this.rotation;
			this.keyframes[0] = previous;
			int index = 0;
			while (index < count)
			{
				EnemyStateData current = new EnemyStateData();
				// Bits 0 to 4 select speedScale, maxEnergy, animLength, tintScale and rotation;
				// each unset field carries over from the previous keyframe, so a mask of 2 reads
				// only a new maxEnergy and copies the rest. The level byte is always read.
				int mask = g.readBits(5);

				current.level = g.readByte();
				current.speedScale = (mask & 1) != 0 ? g.readInt() : previous.speedScale;
				current.maxEnergy = (mask & 2) != 0 ? g.readInt() : previous.maxEnergy;
				current.animLength = (mask & 4) != 0 ? g.readInt() : previous.animLength;
				current.tintScale = (mask & 8) != 0 ? g.readInt() : previous.tintScale;
				current.rotation = (mask & 16) != 0 ? g.readInt() : previous.rotation;
				this.keyframes[index + 1] = current;

				previous = current;
				++index;
			}
		}
		this.armorFlags = (short) g.readFlags();
		this.backArmorFlags = (short) g.readFlags();
		// A zero back armor falls back to the front armor, so collide always has a usable value
		// for either side.
		if (this.backArmorFlags == 0)
		{
			this.backArmorFlags = this.armorFlags;
		}
		if (g.readBit())
		{
			this.attack = new AttackPattern();

			this.attack.readFields(g);
		}
		// Eleven bits, one for each optional field below, in read order.
		int fieldMask = g.readBits(11);

		this.baseLength = (short) g.readShort();
		if ((this.flags & 128) != 0)
		{
			this.startValue = this.baseLength;
		}
		else
		{
			this.startValue = 0;
		}

		// Defaults for the optional fields: a sightHeight of 32767 imposes no practical vertical
		// limit on sight, weight and stepCount start at 1, and spawnRange starts equal to
		// baseLength.
		this.sightHeight = 32767;
		this.weight = 1;
		this.stepCount = 1;
		this.spawnRange = this.baseLength;
		if ((fieldMask & 1) != 0)
		{
			this.sightHeight = (short) g.readShort();
		}
		if ((fieldMask & 2) != 0)
		{
			this.patience = (short) g.readByte();
		}
		if ((fieldMask & 4) != 0)
		{
			this.weight = (short) g.readByte();
		}
		if ((fieldMask & 8) != 0)
		{
			this.minHits = (short) g.readShort();
		}
		if ((fieldMask & 16) != 0)
		{
			this.cooldown = (short) g.readShort();
		}
		if ((fieldMask & 32) != 0)
		{
			this.idleDuration = (short) g.readShort();
		}
		if ((fieldMask & 64) != 0)
		{
			this.range = (short) g.readByte();
		}
		if ((fieldMask & 128) != 0)
		{
			this.priorityWeight = (short) g.readShort();
		}
		if ((fieldMask & 256) != 0)
		{
			this.stepCount = (short) g.readByte();
		}
		if ((fieldMask & 512) != 0)
		{
			this.spawnRange = (short) g.readShort();
		}
		if ((fieldMask & 1024) != 0)
		{
			this.extra = new BurstSpec();
			this.extra.readFields(g);
		}
		// The sign of scale only mirrors the sprite, so offsets scale by its magnitude.
		int absScale = Math.abs(this.scale);

		// Scaled by absScale and shifted back to whole pixels, e.g. 20 at scale 98304 (1.5) gives
		// 30.
		this.headOffset = (short) (g.readShort() * absScale >> 16);

		// Not shifted, so bodyHeight stays 16.16 and can be subtracted from posY directly.
		this.bodyHeight = g.readShort() * absScale;
		this.tailOffset = (short) (absScale * g.readShort() >> 16);
		int markerSize;
		// Without an explicit size the health marker takes the actor's absolute scale.
		if (g.readBit())
		{
			markerSize = g.readInt();
		}
		else
		{
			markerSize = Math.abs(this.scale);
		}
		this.healthMarker.setUniformSize(markerSize);

		this.hitDebrisId = (short) g.readShort();

		this.deathDebrisId = (short) g.readShort();

		this.frames = g.readShortArray();

		this.idleFrames = g.readShortArray();

		// An empty idle list falls back to the normal frames so stun playback always has frames.
		if (this.idleFrames.length == 0)
		{
			this.idleFrames = this.frames;
		}
		// Sound defaults: -1 means no sound and is skipped by playSfx; idleChance 10 and
		// idleInterval 30 apply when their bits are clear.
		int soundMask = g.readBits(5);
		this.idleSoundId = (-1);
		this.idleChance = 10;
		this.idleInterval = 30;
		this.stateSoundId = (-1);
		this.cueSoundId = (-1);
		if ((soundMask & 1) != 0)
		{
			this.idleSoundId = (short) g.readShort();
		}
		if ((soundMask & 1 << 1) != 0)
		{
			this.idleChance = (byte) g.readByte();
		}
		if ((soundMask & 1 << 2) != 0)
		{
			this.idleInterval = (byte) g.readByte();
		}
		if ((soundMask & 1 << 3) != 0)
		{
			this.stateSoundId = (short) g.readShort();
		}
		if ((soundMask & 1 << 4) != 0)
		{
			this.cueSoundId = (short) g.readShort();
		}
	}

	/**
	 * Flag bit 8 clear means the actor collides; overlapsOthers tests the same bit on other
	 * actors.
	 */
	public boolean canCollide()
	{
		return (this.flags & 8) == 0;
	}

	public final boolean isFlipped()
	{
		return (this.flags & 256) != 0;
	}

	public final boolean hasRareLoot()
	{
		return (this.flags & 512) != 0;
	}

	public boolean isActive()
	{
		return true;
	}

	protected final void setFacing(int facing)
	{
		// facing >> 30 | 1 turns any negative value into -1 and any non-negative value into 1,
		// e.g. -5 gives -1 | 1 = -1 and 7 gives 0 | 1 = 1.
		this.applyDirection(facing >> 30 | 1);
	}

	/**
	 * Stores the new direction; with flag 128 set the sprite keeps its unmirrored width and
	 * facingScale is not changed.
	 */
	protected final void applyDirection(int direction)
	{
		this.facing = direction;
		if ((this.flags & 128) == 0)
		{
			this.facingScale = direction;

			this.sprite.setSize(this.scale * direction, this.sprite.height);
		}
	}

	@Override
	public final int fixedOne()
	{
		return this.animLength;
	}

	/**
	 * Needs fields from readFields or copyFrom; the effective level is levelOffset plus
	 * levelBonus, clamped to 0..60.
	 */
	public final void spawnAt(int levelBonus, int x, int y, int direction)
	{
		int level = MathUtil.clampToRange(this.levelOffset + levelBonus, 0, 60);
		if (this.keyframes != null)
		{
			int index;
			// Stops at the first keyframe whose level exceeds the target; index 0 is never tested,
			// so the base entry is always available as the lower bound.
			for (index = 1; index < this.keyframes.length && this.keyframes[index].level <= level; index++)
			{
			}
			// Keyframes at levels 10 and 20 with level 15 give lower 10, upper 20, progress 5 of
			// span 10: halfway. A level past the last keyframe clamps to the last pair, and
			// Math.min stops progress at upper.
			int upperIndex = Math.min(index, this.keyframes.length - 1);
			EnemyStateData lower = this.keyframes[upperIndex - 1];
			EnemyStateData upper = this.keyframes[upperIndex];

			int progress = Math.min(level, upper.level) - lower.level;
			int levelSpan = upper.level - lower.level;
			this.speed = MathUtil.interpolate(lower.speedScale, upper.speedScale, progress, levelSpan);
			this.maxEnergy = (int) MathUtil.interpolate((long) lower.maxEnergy, (long) upper.maxEnergy, (long) progress, (long) levelSpan);
			this.animLength = MathUtil.interpolate(lower.animLength, upper.animLength, progress, levelSpan);
			this.tintScale = MathUtil.interpolate(lower.tintScale, upper.tintScale, progress, levelSpan);
			this.rotation = (int) MathUtil.interpolate((long) lower.rotation, (long) upper.rotation, (long) progress, (long) levelSpan);
			// cooldown is scaled by the interpolated tintScale, e.g. 60 frames with tintScale
			// 32768 (0.5) gives 30.
			this.cooldown = (short) (this.cooldown * this.tintScale >> 16);
		}
		this.health = this.maxEnergy;

		this.sprite.visible = true;
		this.sprite.finish();
		// The marker restarts at id 0 and stays hidden until collide shows it.
		this.healthMarker.setMessageId(0);
		this.healthMarker.visible = false;
		int absScale = Math.abs(this.scale);

		this.animator.setUniformSize(absScale);

		this.active = true;
		this.setPosition(0, 0);
		this.posX = x;
		this.posY = y;

		this.facing = direction;
		// facingScale is forced to 1 when flag 128 is set, so such actors are never drawn
		// mirrored.
		this.facingScale = (this.flags & 128) != 0 ? 1 : direction;

		this.sprite.setPosition(this.posX, this.posY);

		this.sprite.setSize(this.facingScale * this.scale, Math.abs(this.scale));
		this.sprite.playRandom(this.frames);

		IntRect spriteBounds = this.sprite.getBounds();
		// onFrame removes the actor once posY passes this line.
		this.deathY = (GameScreen2.targetHeight << 16) - spriteBounds.top;
		// span, a horizontal extent in pixels used by overlapsOthers and findPathTarget, comes
		// from the shape bounds relative to the actor's x; it is 32 when box.right is 0.
		int px = this.posX >> 16;
		mojo.Rect box = this.getShape().getBounds();
		if (box.right == 0)
		{
			this.span = 32;
		}
		else
		{
			int leftDistance = Math.abs(box.left - px);
			this.span = (short) (Math.max(leftDistance, Math.abs(box.right + box.left - px)) * 2 + 2);
		}
	}

	@Override
	public void update()
	{
		// Clears motion, flags and every timer, then resetState returns to state 0; Chaser also
		// zeroes lastStrikeTick before calling this.
		this.flagBits = 0;
		this.deltaX = 0;
		this.deltaY = 0;
		this.velocityX = 0;
		this.velocityY = 0;
		this.pushX = 0;
		this.phaseStart = (-1);
		this.lastSeenTick = (-1);
		this.stunEndTick = (-1);
		this.introEnd = (-1);
		this.queuedTick = (-1);
		this.pendingTick = (-1);
		this.nextSoundTick = (-1);
		this.lastHitTick = (-1);
		this.streak = 0;
		this.resetState();
	}

	@Override
	public void onFrame()
	{
		Actor.globalTick = GameScreen2.frameCounter;
		this.sprite.setPosition(this.posX, this.posY);
		// While a selected section runs, its transform scales the sprite; elapsed counts from
		// introStart, which already includes the section's start offset.
		if (GameScreen2.frameCounter < this.introEnd)
		{
			final Affine transform = Actor.sharedState;
			final int elapsed = GameScreen2.frameCounter - this.introStart;

			this.currentSequence.fillFrameTransform(elapsed, 0, transform);

			// Width keeps the facing sign so mirroring survives the scaling; height is always
			// positive.
			final int width = this.facingScale * mojo.FixedMath.multiply(this.scale, transform.a);
			final int height = Math.abs(mojo.FixedMath.multiply(this.scale, transform.e));

			this.sprite.setSize(width, height);
		}
		this.readBounds(this.sprite);
		// Falling below deathY reports the actor to the level and removes it, the same pair of
		// calls collide makes on death.
		if (this.posY > this.deathY)
		{
			GameScreen2.levelDelegate.onObjectRemoved(this);
			GameScreen2.instance.removeSprite(this);
		}
	}

	protected void updateSight()
	{
		final int now;

		now = GameScreen2.frameCounter;
		// Seen on consecutive frames the streak grows (seen at 100, 101, 102 gives 0, 1, 2); a gap
		// of more than one frame resets it to 0.
		if (this.inRangeOf(this.baseLength, this.startValue, this.sightHeight))
		{
			if (now - this.lastHitTick > 1)
			{
				this.streak = 0;
			}
			else
			{
				++this.streak;
			}
			this.lastHitTick = GameScreen2.frameCounter;
		}
	}

	protected void updateMovement()
	{
		final int limit = Math.abs(this.velocityX);
		final int previousPush = this.pushX;
		// pushX decays toward zero by at most |velocityX| per frame: pushX 5 with velocityX 2
		// becomes 3; with velocityX 0 it is unchanged until landing.
		this.pushX = MathUtil.clampToRange(-this.pushX, -limit, limit) + previousPush;
		int nextX = MathUtil.clampToRange(this.posX + this.velocityX + this.pushX, 0, GameScreen2.levelLength);
		final int currentY = this.posY;
		// nextY uses the old velocityY; gravity of 65536 is added afterwards, so it affects the
		// next frame.
		int nextY = this.velocityY + currentY;
		this.velocityY += 65536;
		MapView map = GameScreen2.levelDelegate;
		// Ground height h corresponds to posY = -(h << 16), so negating posY gives the actor's
		// current height in the same units as fineValueAt.
		final int height = -this.posY >> 16;
		int ground = map.fineValueAt(nextX >> 16);

		// A step of more than 20 above the current height blocks horizontal movement: x stays put
		// and that column's ground is used.
		if (ground - height > 20)
		{
			nextX = this.posX;
			ground = map.fineValueAt(this.posX >> 16);
		}
		// Lands only while falling and at or below the ground: it snaps to the ground, stops
		// vertical motion, decays pushX by up to accel, and sets flag bit 1.
		if (this.velocityY > 0 && nextY >= -(ground << 16))
		{
			nextY = -(ground << 16);
			this.velocityY = 0;
			this.pushX += MathUtil.clampToRange(-this.pushX, -this.accel, this.accel);

			this.flagBits |= 0x1;
		}
		else
		{
			this.flagBits &= ~0x1;
		}
		// The deltas record this frame's step; onSpawn undoes it and overlapsOthers ignores moving
		// actors.
		this.deltaX = nextX - this.posX;
		this.deltaY = nextY - this.posY;
		this.posX = nextX;
		this.posY = nextY;
	}

	private void selectSection(int id)
	{
		this.currentSequence = mojo.FigurePart.getSection(id);
		final int length = this.currentSequence.getOffsetY();
		final int start = this.currentSequence.getOffsetX();

		// With offsets X=3 and Y=12 at frame 100, introStart is 97 and introEnd 112, so onFrame's
		// elapsed starts at 3 and the section runs through frame 111.
		this.introEnd = length + GameScreen2.frameCounter;
		this.introStart = GameScreen2.frameCounter - start;
	}

	protected final void setFrameChecked(int frame, final int unused)
	{
		// Only switches and restarts when the frame differs, so calling this every frame does not
		// keep restarting the animation.
		if (!this.sprite.isFrame(frame))
		{
			this.sprite.setFrameId(frame);

			this.sprite.restartFrom(0);
		}
	}

	@Override
	public void onSpawn(GameObject other)
	{
		final Backdrop backdrop = (Backdrop) other;

		if (!backdrop.isEffect())
		{
			final int dx = backdrop.posX - this.posX;

			// dx >> 31 and deltaX >> 31 are -1 or 0, so this tests whether the actor was still or
			// stepping toward the backdrop.
			if ((this.deltaX == 0) || (dx >> 31 == this.deltaX >> 31))
			{
				if (this.deltaX != 0)
				{
					// A moving actor loses its last step from pushX; a still one is pushed 262144
					// along directionBetween(backdrop, actor).
					this.pushX -= this.deltaX;
				}
				else
				{
					this.pushX = directionBetween(backdrop.posX, this.posX) * 262144;
				}
				this.posX -= this.deltaX;
				this.deltaX = 0;

				this.sprite.setPosition(this.posX, this.posY);

				// lastSeenTick records the contact frame before subclasses react through
				// onOverlap.
				this.lastSeenTick = GameScreen2.frameCounter;
				this.onOverlap(backdrop);
			}
		}
	}

	protected void onOverlap(Backdrop backdrop)
	{
	}

	protected void resetState()
	{
		// Entering state 0 stamps phaseStart, which Chaser's turn timer and updateStateChange
		// count from.
		this.state = 0;
		this.velocityX = 0;
		this.velocityY = 0;

		this.phaseStart = GameScreen2.frameCounter;
		this.sprite.playRandom(this.frames);
	}

	protected final void enterWaitState()
	{
		this.state = 1;
		// phaseStart doubles as the frame at which the wait ends.
		this.phaseStart = GameScreen2.frameCounter + this.idleDuration;
	}

	protected final void updateWait()
	{
		if (!this.sprite.isActive())
		{
			this.sprite.playRandom(this.frames);
		}
		// When the wait ends the actor turns around and goes back to state 0.
		if (GameScreen2.frameCounter >= this.phaseStart)
		{
			this.applyDirection(-this.facing);
			this.resetState();
		}
	}

	public boolean isAirborne()
	{
		return false;
	}

	@Override
	public final boolean isSolid()
	{
		return this.health <= 0;
	}

	public void setVelocity(int vx, int vy)
	{
		// Inputs are scaled by fixedScale; a zero result leaves motion untouched, otherwise x
		// replaces pushX and y adds to velocityY.
		int dx = mojo.FixedMath.multiply(vx, this.fixedScale);
		int dy = mojo.FixedMath.multiply(vy, this.fixedScale);
		if ((dx | dy) != 0)
		{
			this.pushX = dx;
			this.velocityY += dy;
		}
	}

	@Override
	public int collide(int direction, int forceX, int forceY, int damageType, int amount)
	{
		int result;
		// A dead actor takes no damage and returns 0.
		if (this.health <= 0)
		{
			result = 0;
		}
		else
		{
			final int knockX = mojo.FixedMath.multiply(forceX, this.fixedScale);
			final int knockY = mojo.FixedMath.multiply(forceY, this.fixedScale);

			if ((knockX | knockY) != 0)
			{
				this.pushX = knockX;
				this.velocityY += knockY;
			}
			int armor;
			// armorFlags applies when the hit direction differs from facing, backArmorFlags when
			// it matches.
			if (direction != this.facing)
			{
				armor = this.armorFlags;
			}
			else
			{
				armor = this.backArmorFlags;
			}
			// While stunned (flag bit 4), 0x40 is ORed into the armor passed to Modifiers.scale.
			final int damage = Modifiers.scale(damageType, amount, (this.flagBits & 4) != 0 ? armor | 0x40 : armor);
			this.health = Math.max(this.health - damage, 0);
			// Killing hit: state 5, a FloatingEnemy corpse inheriting the current motion and size,
			// a debris particle at posY - bodyHeight, the death sound, loot and removal. The
			// negated damage is returned so callers can tell a kill by its sign.
			if (this.health == 0)
			{
				this.setPosition(0, 0);
				this.healthMarker.visible = false;
				this.state = 5;
				this.velocityY -= 917504;
				final FloatingEnemy corpse = FloatingEnemy.obtain();
				corpse.setup(this.strikeEffect, this.posX, this.posY, this.velocityX + this.pushX, this.velocityY, 2, this.sprite.width, this.sprite.height);
				GameScreen2.instance.addSprite(corpse);
				final Particle debris = Particle.obtain();
				debris.setup(this.deathDebrisId, this.posX, this.posY - this.bodyHeight, 524288 * direction, -917504, 4, MathUtil.randomUpTo(205888), Math.abs(this.scale));
				GameScreen2.instance.addSprite(debris);
				Actor.playSfx(this.stateSoundId);
				GameScreen2.player.dropLoot(this);

				GameScreen2.levelDelegate.onObjectRemoved(this);
				GameScreen2.instance.removeSprite(this);
				result = -damage;
			}
			else
			{
				// Only damage of at least 65536 spawns hit debris, updates the marker and selects
				// section 215.
				if (damage >> 16 > 0)
				{
					if (Modifiers.isEnabled(damageType))
					{
						final Particle debris = Particle.obtain();
						debris.setup(this.hitDebrisId, this.posX, this.posY - this.bodyHeight, 524288 * direction, -917504, 4, MathUtil.randomUpTo(205888), Math.abs(this.scale));
						GameScreen2.instance.addSprite(debris);
					}
					// Health 30 of max 100 (integer parts) gives segment 3 and marker id 6; full
					// health gives 10, capped to 9, and id 0.
					final int segment = Math.min((this.health >> 16) * 10 / (this.maxEnergy >> 16), 9);
					this.healthMarker.setMessageId(9 - segment);
					this.healthMarker.visible = true;

					if ((this.flags & 64) == 0)
					{
						this.selectSection(215);
					}
				}
				// A strong upward knock with a damage type Modifiers.isPaused accepts launches the
				// actor into state 3, facing against the push, or toward the player without one;
				// updateIdle ends it once all motion stops.
				if (knockY < -51472 && Modifiers.isPaused(damageType))
				{
					this.velocityX = 0;
					this.velocityY = knockY;
					this.state = 3;
					this.velocityX = 0;
					if (this.pushX != 0)
					{
						this.applyDirection(this.pushX > 0 ? -1 : 1);
					}
					else
					{
						this.faceTowardPlayer(0);
					}
					this.sprite.playFrame(this.animIndex, 0);
				}
				this.updateStateChange();
				result = damage;
			}
		}
		return result;
	}

	protected void updateStateChange()
	{
		// Only state 0 reacts: phaseStart restarts and the actor turns toward the player, through
		// the wait state unless idleDuration is 0.
		if (this.state == 0)
		{
			this.phaseStart = GameScreen2.frameCounter;
			this.faceTowardPlayer(this.idleDuration);
		}
	}

	private boolean faceTowardPlayer(final int delay)
	{
		final Hero hero = GameScreen2.player;
		int newDir = hero.facing;

		// The target is the hero's own facing while charging; otherwise (dx >> 31) * 2 + 1 gives
		// -1 when the hero is to the left and 1 when right or level.
		if (!hero.isCharging())
		{
			newDir = (GameScreen2.player.posX - this.posX >> 31) * 2 + 1;
		}
		if (newDir == this.facing)
		{
			return false;
		}
		// Returns false if already facing that way. A zero delay turns at once; otherwise the wait
		// state turns after idleDuration, because updateWait flips the -1/1 facing.
		if (delay == 0)
		{
			this.applyDirection(newDir);
		}
		else
		{
			this.enterWaitState();
		}
		return true;
	}

	protected void updateIdle()
	{
		// State 3 ends only when all motion is zero, going to stun if the stun flag is still set,
		// else to state 0.
		if ((this.velocityX | this.pushX | this.velocityY) == 0)
		{
			if ((this.flagBits & 4) != 0)
			{
				this.enterStunState();
			}
			else
			{
				this.resetState();
			}
		}
	}

	public final boolean isStunned()
	{
		return (this.flagBits & 4) != 0;
	}

	@Override
	public void onHit(int duration)
	{
		this.flagBits |= 4;
		this.stunEndTick = GameScreen2.frameCounter + duration;
		// In state 3 the stun is only recorded; updateIdle enters it after landing.
		if (this.state != 3)
		{
			this.enterStunState();
		}
	}

	protected final void enterStunState()
	{
		// If the stun has already expired it is cleared instead; otherwise the actor enters state
		// 2, stops horizontal motion, and starts section 324 only when the animator is not already
		// on it.
		if (GameScreen2.frameCounter > this.stunEndTick)
		{
			this.flagBits &= ~4;
			this.resetState();
		}
		else
		{
			this.state = 2;
			this.velocityX = 0;

			final mojo.FigurePart stunSection = mojo.FigurePart.getSection(324);
			if (this.animator.applyState() != stunSection)
			{
				this.animator.setFrame(stunSection);

				this.animator.restartFrom(0);
			}
			this.sprite.playRandom(this.idleFrames);
		}
	}

	protected void updateStun()
	{
		if (!this.sprite.isActive())
		{
			this.sprite.playRandom(this.idleFrames);
		}
		// On expiry the streak is also cleared, so sight must build up again before a strike.
		if (GameScreen2.frameCounter > this.stunEndTick)
		{
			this.flagBits &= ~4;
			this.streak = 0;

			this.onStunEnd();
		}
	}

	protected void onStunEnd()
	{
		this.resetState();
	}

	protected final void setHitState(final boolean hit)
	{
		// true enters state 4: zero size hides the sprite and a shot spawns at posY, or at posY -
		// bodyHeight for non-colliding actors. false skips the recovery and ends it at once.
		if (hit)
		{
			this.state = 4;

			this.sprite.setSize(0, 0);

			final int y = (this.canCollide() ? this.posY : (this.posY - this.bodyHeight));

			Shot.createBullet(367, this.posX, y, 4, 0, Math.abs(this.scale));
			GameScreen2.playEffect(this.sprite, 1169);
		}
		else
		{
			this.setPosition(2, (this.canCollide() ? 32 : 0));

			this.endRecover();
		}
	}

	protected final void updateRecover()
	{
		// Waits 20 frames after phaseStart, then grows by 6553/65536 per frame, reaching full size
		// after 10 frames. The position is set at 10 and the recovery ends at 25.
		final int elapsed = GameScreen2.frameCounter - (this.phaseStart + 20);
		// Until the 20-frame delay passes, nothing changes and the sprite keeps the zero size set
		// by setHitState.
		if (elapsed > 0)
		{
			final int growth = Math.min(elapsed * 6553, 65536);
			final int size = mojo.FixedMath.multiply(this.scale, growth);

			this.sprite.setSize(this.facingScale * size, Math.abs(size));
			if (!this.sprite.isActive())
			{
				this.sprite.playRandom(this.frames);
			}
			if (elapsed == 10)
			{
				this.setPosition(2, (this.canCollide() ? 32 : 0));
			}
			if (elapsed >= 25)
			{
				this.endRecover();
			}
		}
	}

	protected void endRecover()
	{
		this.state = 0;
	}

	public final void playHitSound()
	{
		if ((this.flags & 64) == 0)
		{
			// rate at or below 65536 selects sound 1168, a higher rate 1240; flag 64 suppresses
			// both sound and section.
			if (this.rate <= 65536)
			{
				AnimationSet.play(1168);
			}
			else
			{
				AnimationSet.play(1240);
			}
			this.selectSection(217);
		}
	}

	protected final void checkHitbox(int attackY, int length, int gap, AttackPattern pattern)
	{
		int boxRight;

		final int cx = this.posX >> 16;
		final int cy = this.posY >> 16;
		// The box reaches length pixels ahead of the actor's x, mirrored when facing left, and
		// attackY pixels above its feet.
		int boxLeft = cx + 0;
		boxRight = (cx + length);
		if (this.facing < 0)
		{
			boxLeft = (cx - length);
			boxRight = (cx + 0);
		}
		if (mojo.Buffers.intersects(GameScreen2.player.getShape(), boxLeft, cy - attackY, boxRight, cy))
		{
			this.applyAttack(pattern);
		}
	}

	protected final void applyAttack(final AttackPattern pattern)
	{
		final int knockbackX = pattern.scale;
		final int knockbackY = pattern.offset;
		final int damageType = pattern.frames;
		// Damage is pattern.power scaled by animLength; pattern.scale becomes the signed
		// horizontal knock and pattern.offset the upward knock.
		final int damage = mojo.FixedMath.multiply(pattern.power, this.animLength);
		final Hero hero = GameScreen2.player;
		final int direction = directionBetween(this.posX, hero.posX);

		// A hit the hero reports above 65536 also spawns shot 350 at the hero's body height.
		if (hero.collide(direction, knockbackX * direction, -knockbackY, damageType, damage) > 65536)
		{
			Shot.createBullet(350, hero.posX, hero.posY - hero.bodyHeight, 4, MathUtil.randomUpTo(411776), 65536);
		}
	}

	protected final boolean checkBlocked(final int width, final int height)
	{
		int right = this.posX >> 16;
		final int cy = this.posY >> 16;
		final int forward = right + width;
		int left;

		// Same box as checkHitbox: width pixels ahead of the actor, height pixels tall.
		if (this.facing < 0)
		{
			left = (right - width);
		}
		else
		{
			left = right;
			right = forward;
		}
		final int top = cy - height;

		return mojo.Buffers.intersects(GameScreen2.player.getShape(), left, top, right, cy);
	}

	protected final boolean overlapsPlayer()
	{
		final Hero hero = GameScreen2.player;

		return mojo.Buffers.intersects(this.getShape(), hero.getShape());
	}

	protected final boolean overlapsOthers()
	{
		final int cx = this.posX >> 16;
		final int cy = this.posY >> 16;
		final int left = cx - this.span;
		final int right = cx + this.span;
		final ObjectList results = Actor.queryResults;
		results.clear();
		// Queries group 2 within span pixels on either side and 64 pixels above the feet.
		GameScreen2.instance.queryRect(results, 2, left, cy - 64, right, cy);
		final mojo.Buffers ownShape = this.getShape();
		final int count = results.size();

		for (int i = 0; i < count; ++i)
		{
			final Actor other = (Actor) results.get(i);

			// only resting actors that can collide are considered
			if (other != this && (other.flags & 8) == 0 && other.deltaX == 0 && other.deltaY == 0)
			{
				final mojo.Buffers otherShape = other.getShape();

				if (otherShape != null && mojo.Buffers.intersects(ownShape, otherShape))
				{
					return true;
				}
			}
		}
		return false;
	}

	protected final int findLedge(final int distance, final int minDistance, final int margin)
	{
		// facing 1, distance 30, margin 10: if distanceAfterStep returns 50, free is 40; below
		// minDistance it returns -1, otherwise the 16.16 x 40 pixels ahead, clamped to the level.
		final int probe = this.facing * (distance + margin);

		final int free = GameScreen2.levelDelegate.distanceAfterStep(this.posX >> 16, probe) - margin;

		if (free < minDistance)
		{
			return -1;
		}
		return MathUtil.clampToRange((free << 16) * this.facing + this.posX, 0, GameScreen2.levelLength);
	}

	protected final int findPathTarget(final int distance)
	{
		short span = this.span;
		final Hero hero = GameScreen2.player;
		final int reach = GameScreen2.levelDelegate.distanceAfterStep(this.posX >> 16, this.facing * distance) - span / 2;

		// Returns -1 when the reachable distance, less half the span, falls short of the gap to
		// the hero less both half-widths; otherwise the 16.16 x reach pixels ahead.
		if (reach < Math.abs(hero.posX - this.posX >> 16) - span / 2 - hero.hitWidth / 2)
		{
			return -1;
		}
		return MathUtil.clampToRange(this.posX + this.facing * (reach << 16), 0, GameScreen2.levelLength);
	}

	protected final boolean inRangeOf(final int ahead, final int behind, final int maxHeight)
	{
		final Hero hero = GameScreen2.player;
		final int cx = this.posX >> 16;
		final int cy = this.posY >> 16;
		final int heroX = hero.posX >> 16;

		if (Math.abs((hero.posY >> 16) - cy) <= maxHeight)
		{
			// min and max order the interval for either facing, e.g. cx 100, facing -1, ahead 50,
			// behind 10 gives 50..110.
			final int front = this.facing * ahead + cx;
			final int back = cx - this.facing * behind;
			final int min = Math.min(front, back);
			final int max = Math.max(front, back);
			if (heroX >= min && heroX <= max)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy()
	{
		// Drawing happens only on screen: sprite on layer 2, then the stun animation above the
		// head offset in state 2, then the marker above the tail offset when visible and sized.
		if (GameScreen2.isOnScreen(this.sprite))
		{
			GameScreen2.drawSprite(this.sprite, 2);
			if (this.state == 2)
			{
				this.animator.advance();
				this.animator.setPosition(this.posX, this.posY - (this.headOffset << 16));

				GameScreen2.drawSprite(this.animator, 4);
			}
			if (this.healthMarker.visible && this.healthMarker.width > 0)
			{
				this.healthMarker.setPosition(this.posX, this.posY - (this.tailOffset << 16));

				GameScreen2.drawSprite(this.healthMarker, 4);
			}
		}
	}

	protected final void copyFrom(final Actor other)
	{
		// Arrays, keyframes and patterns are shared by reference; health, timers and position are
		// not copied here, and the marker only takes the other's width.
		this.name = other.name;
		this.flags = other.flags;
		this.scale = other.scale;
		this.fixedScale = other.fixedScale;
		this.rate = other.rate;
		this.accel = other.accel;
		this.speed = other.speed;
		this.maxEnergy = other.maxEnergy;
		this.animLength = other.animLength;
		this.tintScale = other.tintScale;
		this.rotation = other.rotation;
		this.bodyHeight = other.bodyHeight;
		this.headOffset = other.headOffset;
		this.tailOffset = other.tailOffset;
		this.healthMarker.setUniformSize(other.healthMarker.width);

		this.keyframes = other.keyframes;
		this.armorFlags = other.armorFlags;
		this.backArmorFlags = other.backArmorFlags;
		this.attack = other.attack;
		this.startValue = other.startValue;
		this.baseLength = other.baseLength;
		this.sightHeight = other.sightHeight;
		this.minHits = other.minHits;
		this.cooldown = other.cooldown;
		this.idleDuration = other.idleDuration;
		this.patience = other.patience;
		this.weight = other.weight;
		this.range = other.range;
		this.priorityWeight = other.priorityWeight;
		this.stepCount = other.stepCount;
		this.spawnRange = other.spawnRange;
		this.extra = other.extra;
		this.hitDebrisId = other.hitDebrisId;
		this.deathDebrisId = other.deathDebrisId;
		this.frames = other.frames;
		this.idleFrames = other.idleFrames;
		this.strikeEffect = other.strikeEffect;
		this.animIndex = other.animIndex;
		this.idleSoundId = other.idleSoundId;
		this.idleChance = other.idleChance;
		this.idleInterval = other.idleInterval;
		this.stateSoundId = other.stateSoundId;
		this.cueSoundId = other.cueSoundId;
		this.variant = other.variant;
		this.levelOffset = other.levelOffset;
		this.seed = other.seed;
		super.resetFrom(other);
	}

	public static void playSfx(int id)
	{
		// -1 is the "no sound" default written by readFields.
		if (id != (-1))
		{
			AnimationSet.play(id);
		}
	}

	public final void applyPhysics()
	{
		// nextSoundTick starts at -1, so the first call rolls at once; after that every
		// idleInterval frames (read unsigned) idleChance decides whether idleSoundId plays while
		// on screen.
		if (this.idleSoundId != (-1) && mojo.GameScreen.frameCount >= this.nextSoundTick)
		{
			this.nextSoundTick = mojo.GameScreen.frameCount + (this.idleInterval & 0xFF);
			if (MathUtil.chance(this.idleChance))
			{
				if (GameScreen2.isOnScreen(this.sprite))
				{
					AnimationSet.play(this.idleSoundId);
				}
			}
		}
	}
}
