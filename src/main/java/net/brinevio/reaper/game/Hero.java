/*
 * Runs the player character: onFrame turns buffered key and touch input into moves of a numbered
 * state machine, integrates velocity against the terrain and lands attack hits, while collide
 * applies incoming damage through block, armor and health. update rebuilds the combat stats by
 * applying base values, skill-level modifiers and equipment modifiers, in that order, into
 * statDeltas, then resets counters and the HUD and calls respawn. keyPressed, keyReleased and
 * handleTouches fill the heldKeys, pressedKeys, doubleTapKeys and touchState bitmasks, which
 * onFrame reads and clears. Most quantities are 16.16 fixed point, where 65536 is 1.0.
 * initPosition must run before update, which reads the config it loads and respawns at the spawn
 * point it stores.
 */
package net.brinevio.reaper.game;

/**
 * Player-controlled character class.
 */
public final class Hero extends Actor2 {

	/** Reused transform for the hurt flash animation. */
	private static final Affine flashTransform = new Affine();
	/**
	 * Item whose figure parts are currently shown, shared by every Hero because it is static;
	 * update compares the equipped armor against it to decide whether the palette must be
	 * remapped.
	 */
	private static int lastArmorItem = 200;
	/**
	 * Same as lastArmorItem but for the weapon slot; update writes the new item back here after
	 * comparing, so a remap happens only once per change.
	 */
	private static int lastWeaponItem = 800;
	/** Equipment slot indices. */
	private static int[] EQUIPMENT_SLOTS = { 6, 3, 4, 1, 5, 2, 7, 0 };
	/**
	 * Prototype passed to fromPool() by copy().
	 */
	private static mojo.BaseEntry FACTORY = new Hero();

	/**
	 * Key bits for which a quick second press is not turned into a double tap; onFrame sets it
	 * from a platform flag every frame.
	 */
	private int noDoubleTapKeys;
	/**
	 * Frame of the last key release; keyPressed counts a press fewer than 6 frames later on the
	 * same key as a double tap.
	 */
	private int lastReleaseTime;
	private int lastReleasedKey;
	private int armor;
	private int armorSkull;
	private int health;
	private int maxHealth;
	private int strength;
	private int power;
	private int adrenaline;
	private int adrenalineHit;
	private int adrenalineKill;
	private int lowHealthAdrenaline;
	private int runSpeed;
	private int jumpLimit;
	private int jumpSpeed;
	private int jumpSpeedDouble;
	private int uppercutJump;
	private int blockChance;
	int hitWidth;
	private int uppercutDamage;
	private int uppercutStunChance;
	private int uppercutStunDuration;
	private int slamDamage;
	private int slamStunChance;
	private int slamStunDuration;
	private int slamCriticalChance;
	private int whirlwindDamage;
	private int whirlwindBlockChance;
	private int stompRange;
	private int stompDamage;
	private int stompStunChance;
	private int stompStunDuration;
	private int lootGreed;
	private int lootBonus;
	private int lootChance;
	private int awarenessDamage;
	private int resurrectionChance;
	private int resurrectionHealth;
	private int damageFactor;
	private int scoreFactor;
	private int attackPower;
	/**
	 * Index into comboAnim, kept in the range 0 to 2 by the modulo in the combo state.
	 */
	private int comboStep;
	/**
	 * Frame on which the current attack's hit lands; the states compare frameCounter with it for
	 * equality, so the strike happens on exactly one frame.
	 */
	private int actionTime;
	private int chargeStartX;
	/**
	 * Frame stamp of the current charge or stomp; it tags enemies through queuedTick so each is
	 * hit once per move, and after a charge it is moved forward by the cooldown so canDash waits
	 * for it.
	 */
	private int attackId;
	private int criticalChance;
	private int criticalDamage;
	private int criticalStunnedChance;
	private int criticalFocusedChance;
	private int criticalBackstabChance;
	private int chargeDamage;
	private int chargeDistance;
	private int chargeStunChance;
	private int chargeStunDuration;
	protected int killCount;
	private int rightTouchTime;
	private int touchDownTime;
	private int touchPoint;
	private int swipeStart;
	private int lastGesture;
	private int lastGestureTime;
	/**
	 * Frame at which the fall-out, death and resurrection states advance.
	 */
	private int timer;
	private int jumpStartY;
	/**
	 * Spin loops left in a whirlwind, taken from the attack's height and decremented each time the
	 * spin animation ends.
	 */
	private short whirlwindSpins;
	private Spawn currentAttack;
	/**
	 * Frame until which the hurt flash scales the sprite; respawn sets it to -1 to stop any flash.
	 */
	private int flashEndTime;
	private int flashStartTime;
	private mojo.FigurePart flashFigure;
	/**
	 * Handles into IdPool acquired in update and released in release; the ratio getters and
	 * dealDamage read and add to these counters.
	 */
	private int soulCounter;
	private int coinCounter;
	private int scoreCounter;
	/**
	 * Sum of loot amounts dropped; together with pickupCount it gives the pickup fraction used in
	 * getHealthRatio.
	 */
	private int lootTotal;
	private int pickupCount;
	private PlayerStats stats;
	private int centerX;
	private int triggerTime;
	/**
	 * Screen x up to which touches act as left and right buttons instead of gestures.
	 */
	private int buttonAreaRight;
	/**
	 * Screen x dividing the left button from the right button.
	 */
	private int buttonSplitX;
	/**
	 * Minimum pixel movement on either axis for a touch to count as a swipe instead of a tap.
	 */
	private int swipeThreshold;
	/**
	 * Direction bits resolved from touch, holding at most one of 0x20 (left) and 0x40 (right);
	 * onFrame derives it from touchState.
	 */
	private int touchKeys;
	/**
	 * Raw touch bits of the last handleTouches call: 0x20 and 0x40 for the two button halves and 1
	 * for a finger down in the gesture area.
	 */
	private int touchState;
	private int leftTouchTime;
	protected boolean resurrected;
	protected boolean foundRareLoot;
	private int runAnim;
	private int chargeAnim;
	private short[] idleAnim;
	private short[] comboAnim;
	private int jumpAnim;
	private int fallAnim;
	private int uppercutAnim;
	private int whirlwindAnim;
	/**
	 * posY beyond which the hero counts as having fallen out of the level.
	 */
	private int groundY;
	/**
	 * Multiplier applied to incoming knockback in collide, the fixed-point reciprocal of 196608
	 * (3.0).
	 */
	private int knockbackScale;
	private int landingFriction;
	private GameConfig data;
	private int spawnX;
	private int spawnY;
	private int velX;
	private int velY;
	/**
	 * Current move; the code uses 0 idle, 1 run, 2 airborne, 3 combo, 4 charge, 5 after charge, 6
	 * uppercut, 7 whirlwind, 8 slam, 9 stomp descent, 10 stomp landing, 11 knocked back, 12 fallen
	 * out, 13 dying, 14 dead, 15 resurrecting and 16 set by finish.
	 */
	private int state;
	/**
	 * Movement flags: 2 is set while on the ground and recomputed each frame, 4 marks a jump from
	 * the ground, 8 a used double jump, 0x10 a used whirlwind and 0x20 a placed spot marker;
	 * enterIdle and respawn keep only 2 and 0x20.
	 */
	private int moveFlags;
	/**
	 * Key bits currently held, set in keyPressed and cleared in keyReleased; keys in blockedKeys
	 * are left out.
	 */
	private int heldKeys;
	/**
	 * One-shot action bits; keyPressed replaces the mask with the latest key and swipes OR into
	 * it, and each state clears the bits it acts on.
	 */
	private int pressedKeys;
	/**
	 * One-shot double-tap and swipe bits, read and cleared by the states the same way as
	 * pressedKeys.
	 */
	private int doubleTapKeys;
	private int blockedKeys;
	/**
	 * Up to two triples of old group, new group and new group index handed to remapPalette.
	 */
	private final int[] itemChanges = new int[6];
	/**
	 * Scratch stats with 44 slots, filled in turn by applyBaseStats, applyLevelBonuses and
	 * applyEquipmentBonuses.
	 */
	private final int[] statDeltas = new int[44];
	/**
	 * Scratch list shared by strike, queryEnemies, findNearest and findSafeSpot; each call clears
	 * it, so a result taken from it must be used before the next query.
	 */
	private ObjectList queryList = new ObjectList(16);
	private ObjectList resultList = new ObjectList(16);

	public final boolean isStanding() {
		// OR-ing the three values is zero only when all of them are zero, so this needs idle state
		// and no velocity or push on either axis.
		return this.state == 0 && (this.velX | this.velY | this.pushX) == 0;
	}

	public final boolean isCharging() {
		return this.state == 4;
	}

	public final Spawn getCurrentAttack() {
		return this.currentAttack;
	}

	public final int getHealthRatio() {
		// Returns souls × (1 + health fraction) × (3 + pickup fraction), with the product cut to
		// 8.8 before the count multiply; e.g. full health, no loot and 10 souls: 2.0 × 3.0 = 6.0 →
		// 6.0 × 256 >> 16 = 1536 → 1536 × 10 / 256 = 60.
		return (mojo.FixedMath.multiply(mojo.FixedMath.div(this.health, this.maxHealth) + 65536, (this.lootTotal > 0 ? mojo.FixedMath.div(this.pickupCount, this.lootTotal) : 0) + 196608) * 256 >> 16) * IdPool.get(this.soulCounter) / 256;
	}

	public final int getArmorRatio() {
		return IdPool.get(this.coinCounter);
	}

	public final int getAdrenalineRatio() {
		// Takes the whole-number part of the score counter and scales it by scoreFactor, which
		// update stores as 8.8, hence the division by 256.
		return (IdPool.get(this.scoreCounter) >> 16) * this.scoreFactor / 256;
	}

	/**
	 * Loads the config, lays out the touch controls for the screen size and stores the spawn
	 * point; update and respawn depend on both, so this must come first.
	 */
	public final void initPosition(int x, int y) {
		this.data = (GameConfig) mojo.BaseEntry.get(762);
		// Screen scale relative to 200 as 16.16, never below 1.0; e.g. a screen scale of 400 gives
		// 2.0, so buttonSplitX becomes 220 pixels.
		int scale = Math.max((mojo.Platform.getScreenScale() << 16) / 200, 65536);
		int screenWidth = mojo.Platform.getScreenWidth();
		this.buttonSplitX = scale * 110 >> 16;
		this.triggerTime = 0;
		// The button area spans the split plus 200 scaled pixels, but always reaches at least half
		// the screen width.
		this.buttonAreaRight = Math.max((scale * 200 >> 16) + this.buttonSplitX, screenWidth / 2);
		// Scale is mapped to 600 to 1000 thousandths, so the swipe threshold ends up between 30
		// and 50 pixels; e.g. screen scale 100 gives 500, clamped to 600, so 30.
		this.swipeThreshold = MathUtil.clampToRange(mojo.Platform.getScreenScale() * 1000 / 200, 600, 1000) * 50 / 1000;
		this.centerX = mojo.GameScreen.scaleX * this.buttonSplitX >> 16;
		this.runAnim = 440;
		this.idleAnim = new short[] { 435, 435, 435, 447 };
		this.comboAnim = new short[] { 428, 429, 430 };
		this.jumpAnim = 438;
		this.fallAnim = 436;
		this.chargeAnim = 431;
		this.uppercutAnim = 444;
		this.whirlwindAnim = 446;
		this.hitWidth = 32;
		this.bodyHeight = 2621440;
		this.knockbackScale = mojo.FixedMath.reciprocal(196608);
		this.landingFriction = this.data.landingFriction;
		IntRect frame = mojo.FigurePart.getSection(435).getFrameBounds(0);
		// groundY is the target height in 16.16 minus the bottom of the first idle frame.
		this.groundY = (GameScreen2.targetHeight << 16) - frame.bottom;
		this.spawnX = x;
		this.spawnY = y;
		this.posX = x;
		this.posY = y;
		this.state = 0;
	}

	/**
	 * Recomputes every stat from scratch, so it can run again after equipment or skill changes; it
	 * also restarts the counters and the HUD and respawns the hero without effect.
	 */
	@Override
	public final void update() {
		// Starts at 3 on the assumption that a weapon triple fills itemChanges slots 0 to 2; the
		// weapon checks below reset it to 0 so an armor triple starts at slot 0.
		int changeCount = 3;
		super.update();
		this.stats = GameScreen2.currentScene.getStats();
		PlayerStats stats = this.stats;
		int[] statValues = this.statDeltas;
		applyBaseStats(statValues);
		applyLevelBonuses(stats, statValues);
		applyEquipmentBonuses(stats, statValues);

		this.armor = statValues[0];
		this.armorSkull = statValues[1];
		this.health = statValues[2];
		this.strength = statValues[4];
		this.power = statValues[3];
		this.adrenaline = statValues[5];
		this.adrenalineHit = statValues[6];
		this.adrenalineKill = statValues[7];
		this.lowHealthAdrenaline = statValues[8];
		this.runSpeed = statValues[9];
		this.jumpLimit = statValues[10];
		this.jumpSpeed = statValues[11];
		this.jumpSpeedDouble = statValues[12];
		// Chance stats go through ceilDiv100 and so are capped at 1.0, which roll treats as
		// certain.
		this.blockChance = ceilDiv100(statValues[13]);
		this.criticalChance = ceilDiv100(statValues[14]);
		this.criticalDamage = statValues[15];
		this.criticalStunnedChance = statValues[16];
		this.criticalFocusedChance = statValues[17];
		this.criticalBackstabChance = statValues[18];
		this.chargeDamage = statValues[19];
		this.chargeDistance = statValues[20];
		this.chargeStunChance = ceilDiv100(statValues[21]);
		// Stun durations are stored as whole frames by dropping the fraction.
		this.chargeStunDuration = statValues[22] >> 16;
		this.uppercutDamage = statValues[23];
		this.uppercutStunChance = ceilDiv100(statValues[24]);
		this.uppercutStunDuration = statValues[25] >> 16;
		this.slamDamage = statValues[26];
		this.slamStunChance = ceilDiv100(statValues[27]);
		this.slamStunDuration = statValues[28] >> 16;
		this.slamCriticalChance = statValues[29];
		this.whirlwindDamage = statValues[30];
		this.whirlwindBlockChance = statValues[31];
		this.stompRange = statValues[34];
		this.stompDamage = statValues[35];
		this.stompStunChance = ceilDiv100(statValues[32]);
		this.stompStunDuration = statValues[33] >> 16;
		this.lootGreed = statValues[36];
		this.lootBonus = statValues[37] >> 16;
		this.lootChance = statValues[38];
		this.awarenessDamage = statValues[39];
		this.resurrectionChance = ceilDiv100(statValues[40]);
		this.resurrectionHealth = ceilDiv100(statValues[41]);
		this.damageFactor = statValues[42];
		// Converts the 16.16 factor to 8.8 for getAdrenalineRatio.
		this.scoreFactor = statValues[43] * 256 >> 16;
		// Max health is taken from the rebuilt health, so calling update restores full health.
		this.maxHealth = this.health;
		this.uppercutJump = this.data.uppercutJump;
		// Base damage used by dealDamage: (power + strength) × damageFactor.
		this.attackPower = mojo.FixedMath.multiply(this.power + this.strength, this.damageFactor);

		mojo.TextBuffer text = new mojo.TextBuffer();
		text.append("\n\t armor => ").appendFixed(this.armor);
		text.append("\n\t armorSkull => ").appendFixed(this.armorSkull);
		text.append("\n\t health => ").appendFixed(this.health);
		text.append("\n\t power=> ").appendFixed(this.power);
		text.append("\n\t strength => ").appendFixed(this.strength);
		text.append("\n\t adrenaline => ").appendFixed(this.adrenaline);
		text.append("\n\t adrenalineHit => ").appendFixed(this.adrenalineHit);
		text.append("\n\t adrenalineKill => ").appendFixed(this.adrenalineKill);
		text.append("\n\t runSpeed => ").appendFixed(this.runSpeed);
		text.append("\n\t jumpLimit => ").appendFixed(this.jumpLimit);
		text.append("\n\t jumpSpeed => ").appendFixed(this.jumpSpeed);
		text.append("\n\t jumpSpeedDouble => ").appendFixed(this.jumpSpeedDouble);
		text.append("\n\t blockChance => ").appendFixed(this.blockChance);
		text.append("\n\t criticalChance => ").appendFixed(this.criticalChance);
		text.append("\n\t criticalDamage => ").appendFixed(this.criticalDamage);
		text.append("\n\t criticalStunnedChance => ").appendFixed(this.criticalStunnedChance);
		text.append("\n\t criticalFocusedChance => ").appendFixed(this.criticalFocusedChance);
		text.append("\n\t criticalBackstabChance => ").appendFixed(this.criticalBackstabChance);
		text.append("\n\t chargeDamage => ").appendFixed(this.chargeDamage);
		text.append("\n\t chargeDistance => ").appendFixed(this.chargeDistance);
		text.append("\n\t chargeStunChance => ").appendFixed(this.chargeStunChance);
		mojo.NumberUtil.appendInt(text.append("\n\t chargeStunDuration => "), this.chargeStunDuration);
		text.append("\n\t uppercutDamage => ").appendFixed(this.uppercutDamage);
		text.append("\n\t uppercutStunChance => ").appendFixed(this.uppercutStunChance);
		mojo.NumberUtil.appendInt(text.append("\n\t uppercutStunDuration => "), this.uppercutStunDuration);
		text.append("\n\t slamDamage => ").appendFixed(this.slamDamage);
		text.append("\n\t slamStunChance => ").appendFixed(this.slamStunChance);
		mojo.NumberUtil.appendInt(text.append("\n\t slamStunDuration => "), this.slamStunDuration);
		text.append("\n\t slamCriticalChance => ").appendFixed(this.slamCriticalChance);
		text.append("\n\t whirlwindDamage => ").appendFixed(this.whirlwindDamage);
		text.append("\n\t whirlwindBlockChance => ").appendFixed(this.whirlwindBlockChance);
		text.append("\n\t stompRange => ").appendFixed(this.stompRange);
		text.append("\n\t stompDamage => ").appendFixed(this.stompDamage);
		text.append("\n\t stompStunChance => ").appendFixed(this.stompStunChance);
		mojo.NumberUtil.appendInt(text.append("\n\t stompStunDuration => "), this.stompStunDuration);
		text.append("\n\t lootGreed => ").appendFixed(this.lootGreed);
		mojo.NumberUtil.appendInt(text.append("\n\t lootBonus => "), this.lootBonus);
		text.append("\n\t lootChance => ").appendFixed(this.lootChance);
		text.append("\n\t awarenessDamage => ").appendFixed(this.awarenessDamage);
		text.append("\n\t resurrectionChance => ").appendFixed(this.resurrectionChance);
		text.append("\n\t resurrectionHealth => ").appendFixed(this.resurrectionHealth);
		text.append("\n\t damageFactor => ").appendFixed(this.damageFactor);

		// swap the figure parts of changed equipment
		PlayerStats current = this.stats;
		int weapon = current.getLevelSlot(7);
		int armorItem = current.getLevelSlot(1);
		if (lastWeaponItem != weapon) {
			ActorDef previous = ActorDef.forId(lastWeaponItem);
			ActorDef next = ActorDef.forId(weapon);
			// Items in the same group and group index look the same, so there is nothing to remap.
			if (previous.groupId == next.groupId && previous.groupIndex == next.groupIndex) {
				changeCount = 0;
			} else {
				this.itemChanges[0] = previous.groupId;
				this.itemChanges[1] = next.groupId;
				this.itemChanges[2] = next.groupIndex;
			}
			lastWeaponItem = weapon;
		} else {
			changeCount = 0;
		}
		if (lastArmorItem != armorItem) {
			ActorDef previous = ActorDef.forId(lastArmorItem);
			ActorDef next = ActorDef.forId(armorItem);
			if (previous.groupId != next.groupId || previous.groupIndex != next.groupIndex) {
				// changeCount is 0 or 3 here, so the armor triple lands right after any weapon
				// triple.
				this.itemChanges[changeCount++] = previous.groupId;
				this.itemChanges[changeCount++] = next.groupId;
				this.itemChanges[changeCount++] = next.groupIndex;
			}
			lastArmorItem = armorItem;
		}
		if (changeCount > 0) {
			// changeCount / 3 is the number of triples, 1 or 2.
			mojo.FigurePart.remapPalette(25, this.itemChanges, changeCount / 3);
		}
		// New zeroed counters for this run; release hands the current ones back.
		this.soulCounter = IdPool.acquire(0);
		this.coinCounter = IdPool.acquire(0);
		this.scoreCounter = IdPool.acquire(0);
		this.lootTotal = 0;
		this.pickupCount = 0;
		this.killCount = 0;
		this.resurrected = false;
		this.foundRareLoot = false;
		GameScreen2.hud.reset();
		GameScreen2.hud.initHealth(this.health >> 16, this.health >> 16);
		GameScreen2.hud.resetAdrenaline();
		GameScreen2.hud.setAdrenaline(this.adrenaline);
		GameScreen2.hud.refresh();
		this.moveFlags = 0;
		this.respawn(false);
	}

	@Override
	public final void release() {
		IdPool.release(this.soulCounter);
		IdPool.release(this.coinCounter);
		IdPool.release(this.scoreCounter);
		super.release();
	}

	/**
	 * Sets all 44 slots, in a mixed order, to their defaults (config values, 0 or 1.0), then
	 * applies each config modifier in array order.
	 */
	public static void applyBaseStats(int[] statValues) {
		GameConfig config = GameConfig.instance;
		statValues[0] = 0;
		statValues[1] = 0;
		statValues[2] = config.baseHealth << 16;
		statValues[3] = 0;
		statValues[4] = config.baseStrength << 16;
		statValues[5] = 0;
		statValues[6] = 0;
		statValues[7] = 0;
		statValues[8] = 65536;
		statValues[9] = config.runSpeed;
		statValues[10] = config.jumpLimit;
		statValues[11] = config.jumpSpeed;
		statValues[12] = config.doubleJumpSpeed;
		statValues[13] = 0;
		statValues[14] = 0;
		statValues[15] = 65536;
		statValues[16] = 65536;
		statValues[17] = 65536;
		statValues[18] = 65536;
		statValues[19] = 65536;
		statValues[20] = 65536;
		statValues[21] = 0;
		statValues[22] = 0;
		statValues[23] = 65536;
		statValues[24] = 0;
		statValues[25] = 0;
		statValues[26] = 65536;
		statValues[27] = 0;
		statValues[28] = 0;
		statValues[29] = 65536;
		statValues[30] = 65536;
		statValues[31] = 65536;
		statValues[34] = 65536;
		statValues[35] = 65536;
		statValues[32] = 0;
		statValues[33] = 0;
		statValues[36] = 0;
		statValues[37] = 0;
		statValues[38] = 65536;
		statValues[39] = 65536;
		statValues[40] = 0;
		statValues[41] = 0;
		statValues[42] = 65536;
		statValues[43] = 65536;
		Modifier[] modifiers = config.modifiers;
		for (int i = 0; i < modifiers.length; i++) {
			Modifier modifier = modifiers[i];
			statValues[modifier.stat] = applyModifier(modifier, statValues[modifier.stat]);
		}
	}

	/**
	 * Operation 0 sets the value, 1 adds, 2 multiplies in fixed point, and any other code leaves
	 * it unchanged; e.g. value 2.0 with multiply by 1.5 gives 3.0, while add 1.5 gives 3.5.
	 */
	private static int applyModifier(Modifier modifier, int value) {
		switch (modifier.operation) {
		case 0:
			value = modifier.amount;
			break;
		case 1:
			value += modifier.amount;
			break;
		case 2:
			value = mojo.FixedMath.multiply(value, modifier.amount);
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * For each of the 30 skills with level above zero, runs passes l = 0 to level - 1 and applies
	 * the modifiers whose levelMask has bit l + 1; a level-3 skill tests masks 2, 4 and 8, so an
	 * entry with mask 14 is applied three times and one with mask 2 once.
	 */
	public static void applyLevelBonuses(PlayerStats stats, int[] statValues) {
		ModelData[] skills = GameConfig.instance.unitTypes;
		for (int i = 0; i < 30; i++) {
			int level = stats.getUnit(i);
			if (level > 0) {
				Modifier[] modifiers = skills[i].entries;
				for (int l = 0; l < level; l++) {
					// bit 0 is skipped, level n uses bit n + 1
					int levelBit = 2 << l;
					for (int m = 0; m < modifiers.length; m++) {
						Modifier modifier = modifiers[m];
						if ((modifier.levelMask & levelBit) != 0) {
							statValues[modifier.stat] = applyModifier(modifier, statValues[modifier.stat]);
						}
					}
				}
			}
		}
	}

	/**
	 * Slots holding item id 0 are empty and skipped; each other item's effects are applied in turn
	 * over the values left by the level bonuses.
	 */
	public static void applyEquipmentBonuses(PlayerStats stats, int[] statValues) {
		for (int i = 0; i < EQUIPMENT_SLOTS.length; i++) {
			int itemId = stats.getLevelSlot(EQUIPMENT_SLOTS[i]);
			if (itemId != 0) {
				Modifier[] modifiers = ActorDef.forId(itemId).effects;
				for (int m = 0; m < modifiers.length; m++) {
					Modifier modifier = modifiers[m];
					statValues[modifier.stat] = applyModifier(modifier, statValues[modifier.stat]);
				}
			}
		}
	}

	/**
	 * Rounds up on division by 100 and caps at 65536; e.g. 5000 → 50, 101 → 2, 6600000 → 65536.
	 */
	private static int ceilDiv100(int value) {
		return Math.min((value + 99) / 100, 65536);
	}

	/** Returns true with the given fixed-point probability. */
	private static boolean roll(int chance) {
		// Compares 16 random bits (0 to 65535) with the chance, so 65536 or more always succeeds
		// and 0 or less never does.
		return (MathUtil.nextBits(32) & 0xffff) < chance;
	}

	/**
	 * Puts the hero back at the spawn point facing right with no motion, clears all buffered input
	 * and touch tracking, and enters idle; with withEffect it also plays a sound and spawns an
	 * effect at the spawn point.
	 */
	private void respawn(boolean withEffect) {
		this.active = true;
		this.setPosition(1, 242);
		this.posX = this.spawnX;
		this.posY = this.spawnY;
		this.moveFlags &= 0x22;
		this.velX = 0;
		this.velY = 0;
		this.deltaX = 0;
		this.deltaY = 0;
		this.pushX = 0;
		this.facing = 1;
		this.sprite.setPosition(this.posX, this.posY);
		this.sprite.setSize(this.facing << 16, 65536);
		this.flashEndTime = -1;
		// -1 lets canDash succeed at once and matches no enemy's queuedTick tag.
		this.attackId = -1;
		this.heldKeys = 0;
		this.pressedKeys = 0;
		this.doubleTapKeys = 0;
		this.lastReleaseTime = 0;
		this.lastReleasedKey = 0;
		this.touchKeys = 0;
		this.touchState = 0;
		this.leftTouchTime = 0;
		this.rightTouchTime = 0;
		this.lastGestureTime = 0;
		this.touchDownTime = -1;
		this.touchPoint = 0;
		this.swipeStart = 0;
		this.lastGesture = 0;
		this.enterIdle();
		if (withEffect) {
			AnimationSet.play(1205);
			Shot.createBullet(364, this.spawnX, this.spawnY, 4, 0, 65536);
		}
	}

	public final int getCenterX() {
		return this.centerX;
	}

	/**
	 * Draws the two touch buttons 25 pixels either side of centerX, 42 pixels above the screen
	 * bottom, drawn untinted (-1) while pressed and with a dim tint otherwise.
	 */
	final void drawTouchButtons() {
		mojo.FigurePart buttons = mojo.FigurePart.getSection(1429);
		Affine transform = Transforms.scratch;
		int centerX = this.centerX;
		int y = GameScreen2.screenHeight - 42 << 16;
		transform.setTranslation(centerX - 25 << 16, y);
		buttons.setTint((this.touchKeys & 0x20) == 0 ? 1077952576 : -1);
		buttons.applyBaseTransform(0, 0, transform);
		transform.setTranslation(centerX + 25 << 16, y);
		buttons.setTint((this.touchKeys & 0x40) != 0 ? -1 : 1077952576);
		buttons.applyBaseTransform(0, 1, transform);
	}

	/**
	 * Sorts every active or newly down pointer into button presses or the gesture point and
	 * records the frame each bit newly turns on, for onFrame's gesture and direction logic.
	 */
	public final void handleTouches(int activeMask, int downMask, int[] xs, int[] ys) {
		int pointers = downMask | activeMask;
		int touches = 0;
		while (pointers != 0) {
			// Isolates the lowest set pointer bit, so pointers are handled from lowest index up.
			int bit = -pointers & pointers;
			int index = Integer.numberOfTrailingZeros(bit);
			pointers &= ~bit;
			int px = Math.max(xs[index], 0);
			int py = ys[index];
			if (px >= 0 && px <= this.buttonAreaRight) {
				// left part of the screen acts as left/right buttons
				if ((bit & downMask) != 0) {
					// Sign-bit trick: side is -1 left of buttonSplitX and 0 otherwise; e.g. with
					// split 110, x 50 gives -60 >> 31 = -1 and bit 0x20, while x 150 gives 0 and
					// bit 0x40.
					int side = px - this.buttonSplitX >> 31;
					touches |= side & 0x20 | ~side & 0x40;
				}
				// Only pointers in downMask press a button, but every pointer in the button area
				// is kept out of gesture tracking.
				continue;
			}
			// Any active pointer outside the button area moves the gesture point, packed as y <<
			// 16 | x, even when it is not newly down.
			this.touchPoint = py << 16 | px;
			if ((bit & downMask) != 0) {
				touches |= 1;
			}
		}
		int frame = mojo.GameScreen.frameCount;
		// Bits that changed since the last call; a bit that changed and is now set is a fresh
		// press, whose frame is stored.
		int changed = this.touchState ^ touches;
		if ((changed & 0x20) != 0 && (touches & 0x20) != 0) {
			this.leftTouchTime = frame;
		}
		if ((changed & 0x40) != 0 && (touches & 0x40) != 0) {
			this.rightTouchTime = frame;
		}
		if ((changed & 1) != 0 && (touches & 1) != 0) {
			this.touchDownTime = frame;
			// A new finger down restarts swipe measurement from this point.
			this.swipeStart = this.touchPoint;
		}
		this.touchState = touches;
	}

	/** Difference of two points packed as y << 16 | x. */
	private static int pointDelta(int from, int to) {
		// Subtracts x in the low 16 bits with wrap-around and y in the high bits; e.g. x from 100
		// to 90 gives 0xfff6, which callers cast to short to read as -10.
		return (to & 0xffff) - (from & 0xffff) & 0xffff | (to >> 16) - (from >> 16) << 16;
	}

	/**
	 * Sets the held bit and makes this key the only pressed one; a repeat of the key released less
	 * than 6 frames ago becomes a double tap unless noDoubleTapKeys lists it.
	 */
	public final void keyPressed(int key) {
		int index = mapKey(key);
		// Indices of 32 or more do not fit the masks and are ignored, which includes unmapped
		// codes from mapKey.
		if (index < 32 && (1 << index & this.blockedKeys) == 0) {
			this.heldKeys |= 1 << index;
			this.pressedKeys = 1 << index;
			this.doubleTapKeys = 0;
			int sinceRelease = GameScreen2.frameCounter - this.lastReleaseTime;
			if (this.lastReleasedKey == index && sinceRelease < 6 && (1 << index & this.noDoubleTapKeys) == 0) {
				this.doubleTapKeys = 1 << index;
			}
			switch (index) {
			case 9:
				// Index 9 counts as a double tap toward the facing direction, 14 as left and 15 as
				// right, which the states treat as a dash request.
				this.doubleTapKeys |= this.facing >= 0 ? 64 : 32;
				break;
			case 14:
				this.doubleTapKeys |= 0x20;
				break;
			case 15:
				this.doubleTapKeys |= 0x40;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Clears the held bit and records index and frame for double-tap detection; a blocked key
	 * returns before the release is recorded.
	 */
	public final void keyReleased(int key) {
		int index = mapKey(key);
		if (index < 32) {
			if ((1 << index & this.blockedKeys) != 0) {
				return;
			}
			this.heldKeys &= ~(1 << index);
		}
		this.lastReleasedKey = index;
		this.lastReleaseTime = GameScreen2.frameCounter;
	}

	private static int mapKey(int key) {
		// Only codes with a bit in 0x70000 are translated, two exact codes first and then the low
		// 16 bits by table; any other code comes back unchanged and so stays 32 or more.
		if ((0x70000 & key) != 0) {
			if (key == 262144) {
				key = 7;
			} else if (key == 131072) {
				key = 9;
			} else {
				switch (0xffff & key) {
				case 32:
					key = 7;
					break;
				case 65:
					key = 5;
					break;
				case 68:
					key = 6;
					break;
				case 83:
					key = 4;
					break;
				case 87:
					key = 3;
					break;
				default:
					break;
				}
			}
		}
		return key;
	}

	private void setFacing(int facing) {
		this.facing = facing;
		// A negative width mirrors the sprite, so facing -1 flips it horizontally.
		this.sprite.setSize(facing << 16, this.sprite.height);
	}

	@Override
	public final void onFrame() {
		if (mojo.Platform.hasFlag(2)) {
			// With platform flag 2, key bits 3 and 4 are blocked and bits 5 and 6 never double
			// tap.
			this.blockedKeys = 24;
			this.noDoubleTapKeys = 96;
		} else {
			this.blockedKeys = 0;
			this.noDoubleTapKeys = 0;
		}
		if ((this.touchState & 0x60) == 96) {
			// With both button halves down, the one pressed more recently wins; on equal frames
			// the right one does.
			this.touchKeys = this.leftTouchTime > this.rightTouchTime ? 32 : 64;
		} else {
			this.touchKeys = this.touchState & 0x60;
		}
		int frame = mojo.GameScreen.frameCount;
		// A gesture was already read during this touch, so the finger is rechecked every 3 frames
		// and each move past the threshold from the last check emits a gesture unless it repeats
		// the previous one.
		if (this.touchDownTime < this.lastGestureTime) {
			if ((this.touchState & 1) != 0 && frame - this.lastGestureTime >= 3) {
				this.lastGestureTime = frame;
				int delta = pointDelta(this.swipeStart, this.touchPoint);
				short dx = (short) (0xffff & delta);
				int dy = delta >> 16;
				int absX = Math.abs(dx);
				int absY = Math.abs(dy);
				// Measuring restarts from the current point, so a long drag is read in short
				// segments.
				this.swipeStart = this.touchPoint;
				if (absX >= this.swipeThreshold || absY >= this.swipeThreshold) {
					if (absX > absY) {
						int gesture;
						if (dx < 0) {
							gesture = 32;
						} else {
							gesture = 64;
						}
						if (gesture != this.lastGesture) {
							this.doubleTapKeys |= gesture;
							this.lastGesture = gesture;
						}
					} else {
						int gesture;
						if (dy < 0) {
							// Upward swipes set the bits the states read as uppercut (0x408),
							// downward ones the slam and stomp bits (0x810).
							gesture = 1032;
						} else {
							gesture = 2064;
						}
						if (gesture != this.lastGesture) {
							this.pressedKeys |= gesture;
							this.lastGesture = gesture;
						}
					}
				}
			}
		} else if ((this.touchState & 1) == 0 || frame - this.touchDownTime >= 3) {
			int delta = pointDelta(this.swipeStart, this.touchPoint);
			short dx = (short) (0xffff & delta);
			int dy = delta >> 16;
			int absX = Math.abs(dx);
			int absY = Math.abs(dy);
			// Shorter than swipeThreshold on both axes counts as a tap.
			if (absX < this.swipeThreshold && absY < this.swipeThreshold) {
				// a tap means jump, two quick taps a double jump
				this.pressedKeys |= 0x180;
				if (this.lastGesture == 384 && frame - this.lastGestureTime < 8) {
					this.doubleTapKeys |= 0x180;
				}
				this.lastGestureTime = frame;
				this.lastGesture = 384;
			} else {
				this.lastGestureTime = frame;
				if (absX > absY) {
					int gesture;
					if (dx < 0) {
						gesture = 32;
					} else {
						gesture = 64;
					}
					this.doubleTapKeys |= gesture;
					this.lastGesture = gesture;
				} else {
					int gesture;
					if (dy < 0) {
						gesture = 1032;
					} else {
						gesture = 2064;
					}
					this.pressedKeys |= gesture;
					this.lastGesture = gesture;
				}
			}
		}
		// Push moves back toward zero by at most |velX| per frame; e.g. push 5 with velX 2 gives
		// clamp(-5, -2, 2) + 5 = 3, and with velX 0 the push is kept.
		int maxPush = Math.abs(this.velX);
		int push = this.pushX;
		this.pushX = MathUtil.clampToRange(-this.pushX, -maxPush, maxPush) + push;
		// x is clamped to the level length, while y is not clamped.
		int newX = MathUtil.clampToRange(this.posX + this.velX + this.pushX, 0, GameScreen2.levelLength);
		int oldY = this.posY;
		int newY = this.velY + oldY;
		// Gravity of 1 pixel per frame is added after newY used the old velocity.
		this.velY += 65536;
		MapView terrain = GameScreen2.levelDelegate;
		// Height is -posY in pixels; if the ground at the new column is more than 22 pixels above
		// the current height, the step is undone as a wall; e.g. height 40 against ground 70 is
		// blocked.
		int currentTop = -this.posY >> 16;
		int ground = terrain.fineValueAt(newX >> 16);
		if (ground - currentTop > 22) {
			newX = this.posX;
			ground = terrain.fineValueAt(this.posX >> 16);
		}
		// Landing needs downward velocity after gravity, so a standing hero re-lands every frame
		// and flag 2 stays set, while a rising hero is never grounded.
		if (this.velY > 0 && newY >= -(ground << 16)) {
			newY = -(ground << 16);
			this.velY = 0;
			// Landing takes up to landingFriction off the push per frame, the only decay of push
			// while velX is zero.
			this.pushX += MathUtil.clampToRange(-this.pushX, -this.landingFriction, this.landingFriction);
			this.moveFlags |= 2;
		} else {
			this.moveFlags &= ~2;
		}
		// The actual motion this frame, used by onSpawn to undo a move into an enemy.
		this.deltaX = newX - this.posX;
		this.deltaY = newY - this.posY;
		this.posX = newX;
		this.posY = newY;
		this.sprite.advance();
		switch (this.state) {
		// Idle: a tap jumps, a swipe up uppercuts, a swipe down slams, a dash request charges, a
		// held direction runs, and otherwise a combo starts by itself when a target is in reach;
		// each earlier input wins over the later ones.
		case 0: {
			if (!this.sprite.isActive()) {
				this.sprite.playRandom(this.idleAnim);
			}
			if ((this.pressedKeys & 0x180) != 0) {
				this.pressedKeys &= ~0x180;
				this.jump();
				break;
			}
			if ((this.pressedKeys & 0x408) != 0) {
				// The bits are cleared before the path check, so a blocked uppercut is dropped
				// rather than retried.
				this.pressedKeys &= ~0x408;
				Spawn attack = GameConfig.findRule(this.data.uppercutAttacks, this.adrenaline);
				if (this.isPathClear(attack)) {
					this.startUppercut(attack);
					break;
				}
			}
			if ((this.pressedKeys & 0x810) != 0) {
				this.pressedKeys &= ~0x810;
				Spawn attack = GameConfig.findRule(this.data.slamAttacks, this.adrenaline);
				if (this.isPathClear(attack)) {
					this.startSlam(attack);
					break;
				}
			}
			if ((this.doubleTapKeys & 0x60) != 0) {
				int dir = (this.doubleTapKeys & 0x20) != 0 ? -1 : 1;
				this.doubleTapKeys = 0;
				if (this.canDash()) {
					this.startCharge(GameConfig.findRule(this.data.chargeAttacks, this.adrenaline), dir);
					break;
				}
			}
			if (((this.heldKeys | this.touchKeys) & 0x60) != 0) {
				this.enterRun();
				break;
			}
			Spawn attack = GameConfig.findRule(this.data.comboAttacks, this.adrenaline);
			if (this.hasTargetInReach(attack)) {
				this.startCombo(attack);
			}
			break;
		}
		case 1:
			this.updateRun();
			break;
		// Airborne: landing hands over to run (and thus idle with no direction), and the air-use
		// flags 4, 8 and 0x10 are cleared.
		case 2: {
			if ((this.moveFlags & 2) != 0) {
				this.moveFlags &= ~0x1c;
				this.enterRun();
				break;
			}
			int speed = 0;
			int keys = this.heldKeys | this.touchKeys;
			if ((keys & 0x20) != 0) {
				speed = 0 - this.runSpeed;
				this.setFacing(-1);
			}
			if ((keys & 0x40) != 0) {
				speed += this.runSpeed;
				this.setFacing(1);
			}
			this.velX = speed;
			// A double-tap jump after the double jump becomes a whirlwind, at most once per air
			// time because of flag 0x10.
			if ((this.doubleTapKeys & 0x180) != 0 && (this.moveFlags & 8) != 0) {
				this.doubleTapKeys = 0;
				if ((this.moveFlags & 0x10) == 0) {
					this.moveFlags |= 0x10;
					this.startWhirlwind(GameConfig.findRule(this.data.whirlwindAttacks, this.adrenaline));
				}
				break;
			}
			if ((this.pressedKeys & 0x180) != 0) {
				this.pressedKeys &= ~0x180;
				this.doubleTapKeys &= ~0x180;
				// A single jump press in the air gives the double jump once, guarded by flag 8.
				if ((this.moveFlags & 8) == 0) {
					this.moveFlags |= 8;
					this.applyJump(this.jumpSpeedDouble, this.jumpLimit);
				}
			}
			if ((this.pressedKeys & 0x408) != 0) {
				this.pressedKeys &= ~0x408;
				this.startUppercut(GameConfig.findRule(this.data.uppercutAttacks, this.adrenaline));
				break;
			}
			if ((this.pressedKeys & 0x810) != 0) {
				this.pressedKeys &= ~0x810;
				this.startStomp(GameConfig.findRule(this.data.stompAttacks, this.adrenaline));
				break;
			}
			if ((this.doubleTapKeys & 0x60) != 0) {
				int dir = (this.doubleTapKeys & 0x20) != 0 ? -1 : 1;
				this.doubleTapKeys = 0;
				if (this.canDash()) {
					this.startCharge(GameConfig.findRule(this.data.chargeAttacks, this.adrenaline), dir);
					break;
				}
			}
			Spawn attack = GameConfig.findRule(this.data.comboAttacks, this.adrenaline);
			if (this.hasTargetInReach(attack)) {
				this.startCombo(attack);
				break;
			}
			this.playLoop(this.velY < 0 ? this.jumpAnim : this.fallAnim);
			break;
		}
		// Combo: when a swing ends, the step advances by one plus a random offset modulo 3 and the
		// next swing plays only if a target is still in reach; otherwise the hero goes idle or
		// airborne.
		case 3: {
			if (!this.sprite.isActive()) {
				this.comboStep = (this.comboStep + 1 + MathUtil.randomUpTo(1)) % 3;
				if (!this.hasTargetInReach(this.currentAttack)) {
					if ((this.moveFlags & 2) != 0) {
						this.enterIdle();
						break;
					}
					this.state = 2;
					break;
				}
				this.playComboAnim();
			}
			int speed = 0;
			int keys = this.heldKeys | this.touchKeys;
			if ((keys & 0x20) != 0) {
				speed = 0 - this.runSpeed;
			}
			if ((keys & 0x40) != 0) {
				speed += this.runSpeed;
			}
			// Input against the facing direction cancels the combo; comparing sign bits detects
			// the opposite direction.
			if (speed != 0 && speed >> 31 != this.facing >> 31) {
				if ((this.moveFlags & 2) != 0) {
					this.moveFlags &= ~0x1c;
					this.enterRun();
					break;
				}
				this.state = 2;
				break;
			}
			this.velX = 0;
			// The hero can walk only until the hit frame, then stands still until the swing ends.
			if (GameScreen2.frameCounter < this.actionTime) {
				this.velX = speed;
			}
			if (GameScreen2.frameCounter == this.actionTime) {
				this.strike(false, false, this.currentAttack.width, 0, this.currentAttack.height, 0, this.currentAttack.damage, 65536, 0, 0);
				// Each hit gives 1.0 adrenaline, or lowHealthAdrenaline below a fifth of max
				// health, capped at 1769472 (27.0); e.g. adrenaline 26.5 plus 1.0 stops at 27.0.
				this.adrenaline = Math.min((this.health < this.maxHealth / 5 ? this.lowHealthAdrenaline : 65536) + this.adrenaline, 1769472);
				GameScreen2.hud.setAdrenaline(this.adrenaline);
				// The attack is re-picked because the new adrenaline can select a different combo
				// rule.
				this.currentAttack = GameConfig.findRule(this.data.comboAttacks, this.adrenaline);
				if ((this.moveFlags & 2) == 0) {
					this.velY = Math.min(this.velY, 0);
					// An air hit clears any fall and gives a quarter jump impulse, so air combos
					// hang in the air.
					this.applyJump(this.jumpSpeed / 4, this.jumpLimit);
				}
			}
			if ((this.doubleTapKeys & 0x60) != 0) {
				int dir = (this.doubleTapKeys & 0x20) != 0 ? -1 : 1;
				this.doubleTapKeys = 0;
				if (this.canDash()) {
					this.startCharge(GameConfig.findRule(this.data.chargeAttacks, this.adrenaline), dir);
					break;
				}
			}
			if ((this.doubleTapKeys & 0x180) != 0 && (this.moveFlags & 2) == 0) {
				this.doubleTapKeys = 0;
				if ((this.moveFlags & 0x10) == 0) {
					if ((this.moveFlags & 8) == 0) {
						this.applyJump(this.jumpSpeed, this.jumpLimit);
					}
					this.moveFlags |= 0x10;
					this.startWhirlwind(GameConfig.findRule(this.data.whirlwindAttacks, this.adrenaline));
				}
				break;
			}
			if ((this.pressedKeys & 0x180) != 0) {
				this.pressedKeys &= ~0x180;
				// Flag 4 blocks jumping again out of a combo started after a ground jump.
				if ((this.moveFlags & 4) == 0) {
					this.jump();
					break;
				}
			}
			if ((this.pressedKeys & 0x408) != 0) {
				this.pressedKeys &= ~0x408;
				this.startUppercut(GameConfig.findRule(this.data.uppercutAttacks, this.adrenaline));
				break;
			}
			if ((this.pressedKeys & 0x810) != 0) {
				this.pressedKeys &= ~0x810;
				if ((this.moveFlags & 2) != 0) {
					this.startSlam(GameConfig.findRule(this.data.slamAttacks, this.adrenaline));
					break;
				}
				this.startStomp(GameConfig.findRule(this.data.stompAttacks, this.adrenaline));
			}
			break;
		}
		// Charge: hits every enemy with kind bit 2 inside the strip swept from the start x to
		// here, each once per charge through the attackId tag; when velX is zero or the animation
		// ends, it moves to the slower after-charge state.
		case 4: {
			if (this.velX == 0 || !this.sprite.isActive()) {
				this.state = 5;
				this.velX = this.runSpeed * this.facing / 2;
				this.sprite.playFrame(432, 1);
			}
			int x = this.posX >> 16;
			int y = this.posY >> 16;
			int left = Math.min(x, this.chargeStartX);
			int right = Math.max(x, this.chargeStartX);
			int top = y - this.currentAttack.height;
			AttackPattern damage = this.currentAttack.damage;
			// Only attacks with a cost use the stun and damage bonuses; free ones use no stun and
			// a scale of 1.0.
			int stunChance = this.currentAttack.cost > 0 ? this.chargeStunChance : 0;
			int damageScale = this.currentAttack.cost > 0 ? this.chargeDamage : 65536;
			ObjectList hits = this.queryEnemies(left, top, right, y);
			int count = hits.size();
			for (int i = 0; i < count; i++) {
				Actor enemy = (Actor) hits.get(i);
				if ((enemy.packedPos & 0xffff & 2) != 0 && enemy.queuedTick != this.attackId) {
					enemy.queuedTick = this.attackId;
					this.dealDamage(enemy, damage, damageScale, 0, 0);
					tryStun(enemy, stunChance, this.chargeStunDuration);
				}
			}
			break;
		}
		// After the charge animation, the next dash is held off for the attack's cooldown and
		// double-tap input is discarded.
		case 5:
			if (!this.sprite.isActive()) {
				this.attackId = GameScreen2.frameCounter + this.currentAttack.cooldown;
				this.doubleTapKeys = 0;
				this.lastReleaseTime = 0;
				if ((this.moveFlags & 2) != 0) {
					this.enterIdle();
					break;
				}
				this.state = 2;
			}
			break;
		// Uppercut: until the hit frame the hero cannot start falling; the hit also collects
		// pickups and reaches 20 pixels below the feet; horizontal control stays free.
		case 6: {
			if (!this.sprite.isActive()) {
				this.state = 2;
				this.pressedKeys &= ~0x408;
			}
			if (GameScreen2.frameCounter < this.actionTime) {
				this.velY = Math.min(this.velY, 0);
			} else if (GameScreen2.frameCounter == this.actionTime) {
				int stunChance = this.currentAttack.cost > 0 ? this.uppercutStunChance : 0;
				int damageScale = this.currentAttack.cost > 0 ? this.uppercutDamage : 65536;
				this.strike(false, true, this.currentAttack.width, 0, this.currentAttack.height, 20, this.currentAttack.damage, damageScale, stunChance, this.uppercutStunDuration);
			}
			int speed = 0;
			int keys = this.heldKeys | this.touchKeys;
			if ((keys & 0x20) != 0) {
				speed = 0 - this.runSpeed;
				this.setFacing(-1);
			}
			if ((keys & 0x40) != 0) {
				speed += this.runSpeed;
				this.setFacing(1);
			}
			this.velX = speed;
			break;
		}
		// Whirlwind: strikes every enemy in a square of the attack width around the hero each
		// cooldown frames, relaunches on touching ground and ends after whirlwindSpins loops;
		// swipe down switches to stomp and a dash request to charge.
		case 7: {
			if (GameScreen2.frameCounter == this.actionTime) {
				int damageScale = this.currentAttack.cost > 0 ? this.whirlwindDamage : 65536;
				this.strike(true, true, this.currentAttack.width, this.currentAttack.width, this.currentAttack.width, this.currentAttack.width, this.currentAttack.damage, damageScale, 0, 0);
				this.actionTime = GameScreen2.frameCounter + this.currentAttack.cooldown;
				AnimationSet.play(this.currentAttack.sound);
			}
			if ((this.pressedKeys & 0x810) != 0) {
				this.pressedKeys &= ~0x810;
				this.moveFlags &= ~0x1c;
				this.startStomp(GameConfig.findRule(this.data.stompAttacks, this.adrenaline));
				break;
			}
			if ((this.doubleTapKeys & 0x60) != 0) {
				int dir = (this.doubleTapKeys & 0x20) != 0 ? -1 : 1;
				this.doubleTapKeys = 0;
				if (this.canDash()) {
					this.startCharge(GameConfig.findRule(this.data.chargeAttacks, this.adrenaline), dir);
					break;
				}
			}
			if ((this.moveFlags & 2) != 0) {
				this.applyJump(this.jumpSpeedDouble, this.jumpLimit);
			}
			if (!this.sprite.isActive()) {
				this.whirlwindSpins--;
				if (this.whirlwindSpins <= 0) {
					this.state = 2;
					this.pressedKeys &= ~0x408;
					this.sprite.playFrame(this.fallAnim, 0);
					this.actionTime = 0;
				} else {
					this.sprite.playFrame(this.whirlwindAnim, 1);
					if (this.velX != 0) {
						this.setFacing(this.velX > 0 ? 1 : -1);
					}
				}
			}
			int speed = 0;
			int keys = this.heldKeys | this.touchKeys;
			if ((keys & 0x20) != 0) {
				speed = 0 - this.runSpeed;
			}
			this.velX = (keys & 0x40) != 0 ? speed + this.runSpeed : speed;
			break;
		}
		// Slam: one hit on the action frame against the nearest target, or against all of them
		// when it costs adrenaline; it ends in idle when the animation finishes.
		case 8:
			if (GameScreen2.frameCounter == this.actionTime) {
				boolean empowered = this.currentAttack.cost > 0;
				int stunChance = empowered ? this.slamStunChance : 0;
				int damageScale = empowered ? this.slamDamage : 65536;
				this.strike(empowered, true, this.currentAttack.width, 0, this.currentAttack.height, 0, this.currentAttack.damage, damageScale, stunChance, this.slamStunDuration);
				AnimationSet.play(this.currentAttack.sound);
				if (empowered) {
					GameScreen2.instance.loadTrack(5);
				}
			}
			if (!this.sprite.isActive()) {
				this.enterIdle();
			}
			break;
		case 9:
			// The descent goes on while posY + 5 × velY + 819200 (12.5 pixels) is below zero;
			// during it, enemies in the column from the start height down to the feet that are not
			// airborne get the hero's downward velocity, once each.
			if (this.velY * 5 + 819200 + this.posY < 0) {
				int x = this.posX >> 16;
				int attackHeight = this.currentAttack.height;
				int halfWidth = this.currentAttack.width / 2;
				ObjectList hits = this.queryEnemies(x - halfWidth, (this.jumpStartY >> 16) - attackHeight, x + halfWidth, this.posY >> 16);
				int count = hits.size();
				for (int i = 0; i < count; i++) {
					Actor enemy = (Actor) hits.get(i);
					if (!enemy.isAirborne() && enemy.queuedTick != this.attackId) {
						enemy.queuedTick = this.attackId;
						enemy.setVelocity(0, this.velY);
					}
				}
				break;
			}
			this.pressedKeys &= ~0x810;
			// If the stomp began lower than slamMinHeight pixels, it turns into a slam when the
			// path is clear; otherwise the landing state follows.
			if (-this.jumpStartY >> 16 < this.data.slamMinHeight) {
				Spawn attack = GameConfig.findRule(this.data.slamAttacks, this.adrenaline);
				if (this.isPathClear(attack)) {
					this.startSlam(attack);
					break;
				}
			}
			this.state = 10;
			this.velX /= 2;
			this.actionTime = GameScreen2.frameCounter + this.currentAttack.cooldown;
			this.sprite.playFrame(443, 1);
			AnimationSet.play(this.currentAttack.sound);
			if (this.currentAttack.cost > 0) {
				GameScreen2.instance.loadTrack(6);
			}
			break;
		// Stomp landing: on the action frame spawns the effect and hits everything within width ×
		// stompRange on both sides.
		case 10:
			if (GameScreen2.frameCounter == this.actionTime) {
				this.spawnEffect(this.currentAttack.effect);
				int range = this.currentAttack.width * this.stompRange >> 16;
				int stunChance = this.currentAttack.cost > 0 ? this.stompStunChance : 0;
				int damageScale = this.currentAttack.cost > 0 ? this.stompDamage : 65536;
				this.strike(true, false, range, range, this.currentAttack.height, 0, this.currentAttack.damage, damageScale, stunChance, this.stompStunDuration);
			}
			if (!this.sprite.isActive()) {
				this.enterIdle();
			}
			break;
		// Knocked back: waits until grounded, discards buffered input and goes idle.
		case 11:
			if ((this.moveFlags & 2) != 0) {
				this.pressedKeys = 0;
				this.doubleTapKeys = 0;
				this.lastReleaseTime = 0;
				this.enterIdle();
			}
			break;
		// Fallen out: after the timer it respawns if health is left, else goes to state 14 with a
		// timer 20 frames in the past, so it is checked on the next frame.
		case 12:
			if (GameScreen2.frameCounter >= this.timer) {
				if (this.health > 0) {
					this.respawn(true);
					return;
				}
				this.state = 14;
				this.timer = GameScreen2.frameCounter + 10 - 30;
			}
			return;
		// Dying: once grounded, plays the death animation and waits for its length plus 10 frames.
		case 13:
			if ((this.moveFlags & 2) != 0) {
				this.state = 14;
				this.sprite.playFrame(433, 1);
				this.timer = GameScreen2.frameCounter + this.sprite.remaining() + 10;
			}
			break;
		// Dead: one resurrection roll; success plays the rise animation on screen (or waits 30
		// frames off screen), failure calls retry and sets the timer to the maximum so the state
		// never fires again.
		case 14:
			if (GameScreen2.frameCounter >= this.timer) {
				if (roll(this.resurrectionChance)) {
					this.state = 15;
					this.resurrected = true;
					if (!GameScreen2.isOnScreen(this.sprite)) {
						this.timer = GameScreen2.frameCounter + 30;
					} else {
						this.sprite.playFrame(439, 1);
						this.timer = GameScreen2.frameCounter + this.sprite.remaining() + 10;
					}
					AnimationSet.play(1206);
					return;
				}
				this.timer = Integer.MAX_VALUE;
				GameScreen2.instance.retry();
			}
			return;
		case 15:
			if (GameScreen2.frameCounter >= this.timer) {
				this.respawn(true);
				// Health is restored to a fraction of max; e.g. 0.5 of 100 gives 50.
				this.health = mojo.FixedMath.multiply(this.resurrectionHealth, this.maxHealth);
				GameScreen2.hud.setHealth(this.health);
			}
			return;
		default:
			break;
		}
		int now = GameScreen2.frameCounter;
		// While the hurt flash runs, the flash figure's frame transform scales the sprite, keeping
		// the facing sign on x.
		if (now < this.flashEndTime) {
			Affine transform = flashTransform;
			int elapsed = now - this.flashStartTime;
			this.flashFigure.fillFrameTransform(elapsed, 0, transform);
			int scaleX = this.facing * transform.a;
			int scaleY = transform.e;
			this.sprite.setSize(scaleX, scaleY);
		}
		this.sprite.setPosition(this.posX, this.posY);
		this.readBounds(this.sprite);
		// Falling below groundY costs awarenessDamage × fallDamage, none in mode 1, and waits 30
		// frames; at zero health the timer is not delayed, so the dead state is reached almost at
		// once.
		if (this.posY > this.groundY) {
			// fell out of the level
			this.state = 12;
			AnimationSet.play(1200);
			int fallDamage = mojo.FixedMath.multiply(this.awarenessDamage, this.data.fallDamage);
			int damage = GameScreen2.mode == 1 ? 0 : fallDamage;
			this.health = Math.max(this.health - damage, 0);
			GameScreen2.hud.setHealth(this.health);
			this.timer = now + 30;
			if (this.health == 0) {
				this.timer -= 30;
			}
		} else if (GameScreen2.frameCounter - Actor.globalTick > 50 && (this.moveFlags & 0x20) == 0) {
			// no enemy for a while: mark the nearest free spot
			this.moveFlags |= 0x20;
			MapView scanTerrain = GameScreen2.levelDelegate;
			int range = scanTerrain.getExtent();
			int x = this.posX >> 16;
			int leftSpace = GameScreen2.levelDelegate.distanceAfterStep(x, -range);
			int rightSpace = GameScreen2.levelDelegate.distanceAfterStep(x, range);
			int leftSpot = -1;
			int target = -1;
			if (leftSpace > 192) {
				// Candidates are 128 pixels apart from 192 on; tries is the space beyond 192
				// divided by 128, rounded up; e.g. 500 gives 3 tries at 192, 320 and 448.
				leftSpot = this.findSafeSpot(x - 192, -128, (leftSpace - 192 + 128 - 1) / 128);
			}
			if (rightSpace > 192) {
				target = this.findSafeSpot(x + 192, 128, (rightSpace - 192 + 128 - 1) / 128);
			}
			int home = this.spawnX >> 16;
			if (leftSpot == -1 && target == -1) {
				target = home;
			} else if ((leftSpot != -1 ? x - leftSpot : Integer.MAX_VALUE) < (target != -1 ? target - x : Integer.MAX_VALUE)) {
				target = leftSpot;
			}
			int targetGround = scanTerrain.fineValueAt(target);
			Marker marker = Marker.obtain();
			marker.set(target << 16, -(targetGround << 16));
			GameScreen2.instance.addSprite(marker);
		}
	}

	public final void addCoins(int amount) {
		// Adds to the coin counter and shows the new total.
		GameScreen2.hud.setCoins(IdPool.add(this.coinCounter, amount));
	}

	private void spendAdrenaline(int amount) {
		// Subtracts without a lower bound and reports the new value to the HUD.
		this.adrenaline -= amount;
		GameScreen2.hud.useAdrenaline(this.adrenaline);
	}

	private void enterIdle() {
		this.state = 0;
		// Keeping only flags 2 and 0x20 restores the jump, double-jump and whirlwind allowances.
		this.moveFlags &= 0x22;
		this.velX = 0;
		this.sprite.playRandom(this.idleAnim);
	}

	private void enterRun() {
		this.state = 1;
		this.playLoop(this.runAnim);
		this.doubleTapKeys = 0;
		// Runs the run logic in the same frame, so a run with no direction held falls straight
		// back to idle.
		this.updateRun();
	}

	/**
	 * Both directions held cancel to speed 0 and idle; the last direction applied sets the facing,
	 * so right wins when both are held.
	 */
	private void updateRun() {
		int dir = -1;
		int keys = this.touchKeys | this.heldKeys;
		int speed;
		if ((keys & 0x20) != 0) {
			speed = 0 - this.runSpeed;
			this.setFacing(-1);
		} else {
			speed = 0;
		}
		if ((keys & 0x40) != 0) {
			speed += this.runSpeed;
			this.setFacing(1);
		}
		this.velX = speed;
		if ((this.pressedKeys & 0x180) != 0) {
			this.pressedKeys &= ~0x180;
			this.jump();
		} else {
			if ((this.pressedKeys & 0x408) != 0) {
				this.pressedKeys &= ~0x408;
				Spawn attack = GameConfig.findRule(this.data.uppercutAttacks, this.adrenaline);
				if (this.isPathClear(attack)) {
					this.startUppercut(attack);
					return;
				}
			}
			// Unlike the uppercut, a slam from running has no path check.
			if ((this.pressedKeys & 0x810) != 0) {
				this.pressedKeys &= ~0x810;
				this.startSlam(GameConfig.findRule(this.data.slamAttacks, this.adrenaline));
			} else {
				if ((this.doubleTapKeys & 0x60) != 0) {
					if ((this.doubleTapKeys & 0x20) == 0) {
						dir = 1;
					}
					this.doubleTapKeys = 0;
					if (this.canDash()) {
						this.startCharge(GameConfig.findRule(this.data.chargeAttacks, this.adrenaline), dir);
						return;
					}
				}
				if (speed == 0) {
					this.enterIdle();
				} else {
					Spawn attack = GameConfig.findRule(this.data.comboAttacks, this.adrenaline);
					if (this.hasTargetInReach(attack)) {
						this.startCombo(attack);
					}
				}
			}
		}
	}

	/**
	 * Spends the cost and sets a speed that covers chargeDistance × width over the animation's
	 * frames; e.g. 1.0 × 120 / 10 frames = 12 pixels per frame in the given direction.
	 */
	private void startCharge(Spawn attack, int dir) {
		this.state = 4;
		this.currentAttack = attack;
		this.spendAdrenaline(attack.cost);
		this.sprite.playFrame(this.chargeAnim, 1);
		this.chargeStartX = this.posX >> 16;
		// Fresh tag for this charge, so enemies hit by an earlier charge can be hit again.
		this.attackId = GameScreen2.frameCounter;
		int frames = this.sprite.getFrameCount();
		this.velX = this.chargeDistance * attack.width / frames * dir;
		this.setFacing(dir);
		this.spawnEffect(attack.effect);
		AnimationSet.play(attack.sound);
	}

	private void jump() {
		this.state = 2;
		// Flag 4 marks a ground jump, which the combo state checks before jumping again.
		this.moveFlags |= 4;
		this.applyJump(this.jumpSpeed, this.jumpLimit);
		this.playLoop(this.jumpAnim);
	}

	private void applyJump(int impulse, int limit) {
		// Lowers velY by the impulse but not below -limit, and never raises it; e.g. velY 0,
		// impulse 10, limit 8 gives -8, while velY -9 stays -9.
		this.velY = Math.min(this.velY, Math.max(this.velY - impulse, -limit));
	}

	private void startCombo(Spawn attack) {
		this.state = 3;
		this.currentAttack = attack;
		// The first swing picks a random step, and playComboAnim schedules its hit.
		this.comboStep = MathUtil.randomUpTo(2);
		this.playComboAnim();
		AnimationSet.play(attack.sound);
	}

	/**
	 * Hit area runs front pixels ahead of the facing and back behind it, above over and below
	 * under the feet; it can first collect pickups, then hits either the single nearest target or
	 * every enemy found.
	 */
	private void strike(boolean hitAll, boolean collectPickups, int front, int back, int above, int below, AttackPattern damage, int damageScale, int stunChance, int stunDuration) {
		int x = this.posX >> 16;
		int y = this.posY >> 16;
		int left = x - back;
		int right = x + front;
		if (this.facing < 0) {
			left = x - front;
			right = x + back;
		}
		int top = y - above;
		int bottom = y + below;
		if (collectPickups) {
			ObjectList list = this.queryList;
			list.clear();
			GameScreen2.instance.queryRect(list, 128, left, top, right, bottom);
			int count = list.size();
			for (int i = 0; i < count; i++) {
				this.collect((Spark) list.get(i));
			}
		}
		if (!hitAll) {
			// Kind mask 66 with 64 deprioritized, so a target with bit 64 is chosen only when
			// nothing else is in the area.
			Actor target = this.findNearest(left, top, right, bottom, 66, 64);
			if (target != null) {
				// The random value up to 411776 is passed on as the rotation of the hit effect.
				this.dealDamage(target, damage, damageScale, this.criticalChanceFor(target), MathUtil.randomUpTo(411776));
				tryStun(target, stunChance, stunDuration);
			}
		} else {
			ObjectList hits = this.queryEnemies(left, top, right, bottom);
			int count = hits.size();
			for (int i = 0; i < count; i++) {
				Actor enemy = (Actor) hits.get(i);
				// In hit-all mode only enemies with kind bit 2 or 0x40 take damage.
				if ((enemy.packedPos & 0xffff & 0x42) != 0) {
					this.dealDamage(enemy, damage, damageScale, this.criticalChanceFor(enemy), MathUtil.randomUpTo(411776));
					tryStun(enemy, stunChance, stunDuration);
				}
			}
		}
	}

	/**
	 * Multiplies the base critical chance by each factor that applies (stunned target, paid
	 * attack, hitting from behind, paid slam); factors equal to 1.0 are skipped; e.g. 0.1 against
	 * a stunned enemy with factor 2.0 gives 0.2.
	 */
	private int criticalChanceFor(Actor enemy) {
		int chance = this.criticalChance;
		if (enemy.isStunned() && this.criticalStunnedChance != 65536) {
			chance = mojo.FixedMath.multiply(chance, this.criticalStunnedChance);
		}
		if (this.currentAttack.cost > 0 && this.criticalFocusedChance != 65536) {
			chance = mojo.FixedMath.multiply(chance, this.criticalFocusedChance);
		}
		if (this.facing == enemy.facing && this.criticalBackstabChance != 65536) {
			chance = mojo.FixedMath.multiply(chance, this.criticalBackstabChance);
		}
		return this.state == 8 && this.slamCriticalChance != 65536 && this.currentAttack.cost > 0 ? mojo.FixedMath.multiply(chance, this.slamCriticalChance) : chance;
	}

	private void dealDamage(Actor enemy, AttackPattern damage, int damageScale, int critChance, int rotation) {
		int knockX = damage.scale;
		int knockY = damage.offset;
		int type = damage.frames;
		// Damage = damageScale × attackPower × the pattern's power, all in fixed point.
		int amount = mojo.FixedMath.multiply(damageScale, mojo.FixedMath.multiply(this.attackPower, damage.power));
		int color;
		// A critical hit multiplies damage by criticalDamage and uses the critical color, which
		// also picks the critical popup below.
		if (roll(critChance)) {
			amount = mojo.FixedMath.multiply(amount, this.criticalDamage);
			color = -11776;
		} else {
			color = -334126;
		}
		int dir = directionBetween(this.posX, enemy.posX);
		// The enemy decides the final damage; its magnitude is shown in whole points and its sign
		// reports a kill.
		int dealt = enemy.collide(dir, knockX * dir, -knockY, type, amount);
		int shown = Math.abs(dealt) >> 16;
		if (shown > 0) {
			int hitX = enemy.posX;
			int hitY = enemy.posY - enemy.bodyHeight;
			if (color == -11776) {
				GameScreen2.instance.showCritical(enemy.posX, enemy.posY - enemy.bodyHeight, shown);
			} else if (this.currentAttack.free) {
				GameScreen2.instance.showBonus(enemy.posX, enemy.posY - enemy.bodyHeight, shown);
			} else {
				GameScreen2.instance.showLoss(hitX, hitY, shown, -334126);
			}
			if (this.currentAttack.hitEffect != -1) {
				Shot.createBullet(this.currentAttack.hitEffect, hitX, hitY, 4, rotation, Math.abs(enemy.scale));
			}
		}
		// a negative result means the enemy was killed
		if (dealt < 0) {
			this.adrenaline = Math.min(this.adrenaline + this.adrenalineKill, 1769472);
			GameScreen2.hud.setAdrenaline(this.adrenaline);
			// Souls come from variant when positive, else from the whole part of rotation; the
			// score counter adds the full rotation value.
			if (enemy.variant > 0) {
				IdPool.add(this.soulCounter, enemy.variant);
			} else {
				IdPool.add(this.soulCounter, enemy.rotation >> 16);
			}
			IdPool.add(this.scoreCounter, enemy.rotation);
			this.killCount++;
		}
		AnimationSet.play(this.currentAttack.hitSound);
	}

	private static void tryStun(Actor enemy, int chance, int duration) {
		// No stun when chance and duration are both zero, when the enemy has armor bit 1 on the
		// front or back, or when it is already stunned; otherwise it is rolled.
		if ((chance | duration) != 0 && ((enemy.armorFlags | enemy.backArmorFlags) & 1) == 0 && !enemy.isStunned() && roll(chance)) {
			enemy.onHit(duration);
		}
	}

	private void startUppercut(Spawn attack) {
		this.state = 6;
		this.currentAttack = attack;
		// Marks a zero-cost attack as free, which makes dealDamage show bonus popups.
		attack.free = attack.cost == 0;
		if (attack.cost == 0) {
			GameScreen2.hud.flashFree();
		}
		this.spendAdrenaline(attack.cost);
		this.applyJump(this.uppercutJump, this.jumpLimit);
		this.velY = Math.min(this.velY, 0);
		this.actionTime = GameScreen2.frameCounter + this.currentAttack.cooldown;
		this.sprite.playFrame(this.uppercutAnim, 1);
		this.spawnEffect(attack.effect);
		// A ground uppercut uses up the whirlwind allowance for this air time.
		if ((this.moveFlags & 2) != 0) {
			this.moveFlags |= 0x10;
		}
		AnimationSet.play(attack.sound);
	}

	private void startWhirlwind(Spawn attack) {
		this.state = 7;
		this.currentAttack = attack;
		if (attack.cost == 0) {
			GameScreen2.hud.flashFree();
		}
		this.spendAdrenaline(attack.cost);
		this.actionTime = GameScreen2.frameCounter + attack.cooldown;
		// The whirlwind reads its spin count from the attack's height field.
		this.whirlwindSpins = (short) attack.height;
		this.sprite.playFrame(this.whirlwindAnim, 1);
		this.spawnEffect(attack.effect);
		AnimationSet.play(1214);
	}

	private void startStomp(Spawn attack) {
		this.state = 9;
		this.currentAttack = attack;
		attack.free = attack.cost == 0;
		if (attack.cost == 0) {
			GameScreen2.hud.flashFree();
		}
		this.spendAdrenaline(attack.cost);
		this.velX = 0;
		// Drives downward by 1.8 × jumpSpeed on top of the current velocity; e.g. jumpSpeed 10
		// pixels adds 18.
		this.velY += this.jumpSpeed * 180 / 100;
		// Start height picks slam or landing in the descent state and sets the top of the push
		// column.
		this.jumpStartY = this.posY;
		this.sprite.playFrame(442, 0);
		this.attackId = GameScreen2.frameCounter;
		this.spawnEffect(341);
	}

	private void startSlam(Spawn attack) {
		this.state = 8;
		this.currentAttack = attack;
		attack.free = attack.cost == 0;
		if (attack.cost == 0) {
			GameScreen2.hud.flashFree();
		}
		this.spendAdrenaline(attack.cost);
		this.velX = 0;
		this.velY = 0;
		this.actionTime = GameScreen2.frameCounter + attack.cooldown;
		this.sprite.playFrame(441, 1);
		// The effect spawns only when the slam starts on the ground.
		if ((this.moveFlags & 2) != 0) {
			this.spawnEffect(attack.effect);
		}
	}

	/**
	 * Damage path: nothing when already dead, then knockback, a block roll, armor scaling,
	 * adrenaline gain and health loss, ending in death, knockback state or a hurt flash; returns
	 * the damage taken.
	 */
	@Override
	public final int collide(int direction, int knockX, int knockY, int type, int amount) {
		int taken;
		if (this.health <= 0) {
			taken = 0;
		} else {
			if (type == 23) {
				amount = mojo.FixedMath.multiply(this.awarenessDamage, amount);
			}
			// Knockback is scaled by knockbackScale and both axes clamped to maxKnockSpeed; push
			// is replaced but vertical knock adds to velY.
			int pushX = mojo.FixedMath.multiply(knockX, this.knockbackScale);
			int pushY = mojo.FixedMath.multiply(knockY, this.knockbackScale);
			boolean knocked = (pushX | pushY) != 0;
			if (knocked) {
				this.pushX = pushX;
				this.velY += pushY;
				this.pushX = MathUtil.clampToRange(this.pushX, -this.data.maxKnockSpeed, this.data.maxKnockSpeed);
				this.velY = MathUtil.clampToRange(this.velY, -this.data.maxKnockSpeed, this.data.maxKnockSpeed);
			}
			int block = this.blockChance;
			// In states 4 to 10 (mask 0x7f0), the block chance is scaled by whirlwindBlockChance
			// when in whirlwind or during a paid attack.
			if (roll((1 << this.state & 0x7f0) != 0 && (this.state == 7 || this.currentAttack.cost > 0) ? mojo.FixedMath.multiply(block, this.whirlwindBlockChance) : block)) {
				GameScreen2.instance.showBlocked(this.posX, this.posY - this.bodyHeight);
				taken = 0;
			} else {
				taken = Modifiers.scale(type, amount, this.armorFlags);
				if (taken != 0) {
					// Armor grows with armorSkull times whole adrenaline divided by 3.
					int armorValue = this.armor + this.armorSkull * (this.adrenaline >> 16) / 3;
					if (armorValue > 0) {
						int capped = Math.min(armorValue, this.maxHealth);
						// Armor up to max health counts fully and the excess at half, then damage
						// is scaled by max / (effective + max); e.g. max 100, armor 150 gives 125
						// and a factor of 100/225, about 0.44.
						int effective = Math.max(armorValue - this.maxHealth, 0) / 2 + capped;
						taken = mojo.FixedMath.multiply(taken, mojo.FixedMath.div(this.maxHealth, effective + this.maxHealth));
						if (taken == 0) {
							// Returning here skips adrenaline gain and all feedback when armor
							// absorbs the whole hit.
							return 0;
						}
					}
					if (this.adrenalineHit > 0) {
						this.adrenaline = Math.min(mojo.FixedMath.multiply(this.adrenalineHit, taken) + this.adrenaline, 1769472);
						GameScreen2.hud.setAdrenaline(this.adrenaline);
					}
					int remaining = Math.max(this.health - taken, 0);
					// Loss is counted in whole points, so fractional damage that crosses no
					// integer shows no popup or sound.
					int lost = (this.health >> 16) - (remaining >> 16);
					if (lost > 0) {
						GameScreen2.hud.setHealth(remaining);
						GameScreen2.instance.showLoss(this.posX, this.posY - this.bodyHeight, lost, -65536);
						if (Modifiers.isEnabled(type)) {
							Particle blood = Particle.obtain();
							blood.setup(180, this.posX, this.posY - this.bodyHeight, 524288 * direction, -917504, 4, MathUtil.randomUpTo(205888), 65536);
							GameScreen2.instance.addSprite(blood);
						}
						if (type == 15) {
							AnimationSet.play(1149);
						} else if (type == 23) {
							AnimationSet.play(1239);
						} else if (type == 14) {
							AnimationSet.play(1202);
						}
					}
					this.health = remaining;
					if (this.health == 0) {
						this.setPosition(0, 0);
						this.state = 13;
						this.moveFlags &= 0x22;
						this.velX = 0;
						this.sprite.playFrame(434, 0);
						AnimationSet.play(1199);
						// Death returns 0 taken, after moving to the dying state.
						taken = 0;
					} else if (knocked && Modifiers.isPaused(type)) {
						this.velX = 0;
						this.velY = pushY;
						this.state = 11;
						if (this.pushX != 0) {
							this.setFacing(this.pushX > 0 ? -1 : 1);
						}
						this.sprite.playFrame(434, 0);
						AnimationSet.play(1203);
					} else {
						mojo.FigurePart flash = mojo.FigurePart.getSection(215);
						this.flashFigure = flash;
						// A flash still running is not restarted; otherwise the figure's offsets
						// give the flash length and starting frame.
						if (this.flashFigure != flash || GameScreen2.frameCounter >= this.flashEndTime) {
							this.flashFigure = flash;
							int duration = this.flashFigure.getOffsetY();
							int startFrame = this.flashFigure.getOffsetX();
							this.flashEndTime = duration + GameScreen2.frameCounter + 1;
							this.flashStartTime = GameScreen2.frameCounter - startFrame;
						}
					}
				}
			}
		}
		return taken;
	}

	public final int takeAwarenessDamage(int direction, int knockX, int knockY, int type, int amount) {
		// Scales the amount by awarenessDamage before the normal damage path.
		return this.collide(direction, knockX, knockY, type, mojo.FixedMath.multiply(this.awarenessDamage, amount));
	}

	private void playComboAnim() {
		// Restarts the swing animation from frame 1 and schedules its hit after the attack's
		// cooldown.
		short anim = this.comboAnim[this.comboStep];
		this.sprite.setFrameId(anim);
		this.sprite.restartFrom(1);
		this.actionTime = GameScreen2.frameCounter + this.currentAttack.cooldown;
	}

	private void playLoop(int anim) {
		// Only a change of animation restarts it, so calling this every frame keeps a loop
		// running.
		if (!this.sprite.isFrame(anim)) {
			this.sprite.setFrameId(anim);
			this.sprite.restart();
		}
	}

	private void spawnEffect(int effect) {
		// -1 means the attack has no effect.
		if (effect != -1) {
			Shot.spawnAt(effect, this.posX, this.posY, 4, 0, this.facing * 65536, 65536);
		}
	}

	@Override
	public final void onDestroy() {
		// Draws the sprite on layer 3.
		GameScreen2.drawSprite(this.sprite, 3);
	}

	/**
	 * Contact with other objects: landing on a bouncy enemy bounces the hero and can trigger the
	 * enemy's contact attack, other contact with enemies pushes the two apart, and pickups are
	 * collected.
	 */
	@Override
	public final void onSpawn(GameObject other) {
		boolean bounced = true;
		int kind = other.packedPos & 0xffff;
		if ((kind & 0x72) != 0) {
			Actor enemy = (Actor) other;
			int bounce = enemy.rate;
			if (bounce != 0) {
				// Touches less than 2 frames apart on the same enemy do not bounce, so one landing
				// counts once.
				int sinceTouch = GameScreen2.frameCounter - enemy.pendingTick;
				enemy.pendingTick = GameScreen2.frameCounter;
				if (sinceTouch >= 2) {
					boolean above = this.posY <= enemy.posY - enemy.bodyHeight;
					// Bounces only when airborne in state 2 or 7, falling, and either above the
					// enemy's top or falling faster than moving sideways.
					if ((this.moveFlags & 2) == 0 && (this.state == 2 || this.state == 7) && this.velY > 0 && (above || this.velY > Math.abs(this.velX))) {
						// landed on the enemy: bounce off it
						this.velY = -MathUtil.clampToRange(mojo.FixedMath.multiply(this.velY, bounce), this.uppercutJump, this.data.maxKnockSpeed);
						this.pushX = this.facing * this.data.pushSpeed;
						int enemyKind = enemy.packedPos & 0xffff;
						if (this.state == 2 && (enemyKind & 0x10) != 0) {
							// Bouncing on an enemy with kind bit 0x10 while airborne gives back
							// the double jump and whirlwind.
							this.moveFlags &= ~0x18;
						}
						if (enemy.attack != null) {
							int dir = directionBetween(enemy.posX, this.posX);
							AttackPattern contact = enemy.attack;
							this.collide(dir, contact.scale * dir, -contact.offset, contact.frames, contact.power);
						}
						enemy.playHitSound();
					} else {
						bounced = false;
					}
				} else {
					bounced = false;
				}
			} else {
				bounced = false;
			}
			// Separation is skipped during a stomp, for enemies that do not collide, and during a
			// charge unless the enemy has kind bit 0x20.
			if (!bounced && this.state != 9 && !!enemy.canCollide() && (this.state != 4 || (enemy.packedPos & 0xffff & 0x20) != 0)) {
				int enemyX = enemy.posX;
				int offset = enemyX - this.posX;
				// Pushes apart when not moving, moving toward the enemy or airborne; the hero's
				// motion relative to the enemy this frame is undone.
				if (this.deltaX == 0 || offset >> 31 == this.deltaX >> 31 || (this.moveFlags & 2) == 0) {
					this.pushX = directionBetween(enemyX, this.posX) * this.data.pushSpeed;
					this.posX -= this.deltaX - enemy.deltaX;
					this.deltaX = 0;
					this.sprite.setPosition(this.posX, this.posY);
				}
			}
		} else if ((kind & 0x80) != 0) {
			this.collect((Spark) other);
		}
	}

	private void collect(Spark pickup) {
		// A pickup is taken only 10 or more frames after its deadline.
		if (GameScreen2.frameCounter - pickup.deadline >= 10) {
			pickup.fire();
			this.pickupCount++;
			AnimationSet.play(1204);
			if (this.lootGreed != 0) {
				// lootGreed heals per pickup, capped at max health.
				this.health = Math.min(this.health + this.lootGreed, this.maxHealth);
				GameScreen2.hud.setHealth(this.health);
			}
		}
	}

	private boolean canDash() {
		// attackId holds the frame at which the next dash is allowed.
		return GameScreen2.frameCounter >= this.attackId;
	}

	/**
	 * Looks for a target from 16 pixels ahead to reach pixels ahead, between attack height and 20
	 * pixels above the feet; kind 0x20, flipped targets and airborne ones while the hero is
	 * airborne do not count.
	 */
	private boolean hasTargetInReach(Spawn attack) {
		int reach = this.data.reach;
		int x = this.posX >> 16;
		int y = this.posY >> 16;
		int near = this.facing * 16 + x;
		int far = reach * this.facing + x;
		int left = Math.min(near, far);
		int right = Math.max(near, far);
		Actor target = this.findNearest(left, y - attack.height, right, y - 20, 98, 0);
		return target != null && (target.packedPos & 0xffff & 0x20) == 0 && (!target.isAirborne() || (this.moveFlags & 2) != 0) && !target.isFlipped();
	}

	private boolean isPathClear(Spawn attack) {
		int width = attack.width;
		int attackHeight = attack.height;
		int x = this.posX >> 16;
		int y = this.posY >> 16;
		int left = x;
		int right = x + width;
		if (this.facing < 0) {
			left = x - width;
			right = x;
		}
		Actor blocker = this.findNearest(left, y - attackHeight, right, y, 98, 0);
		// The path counts as blocked only when the nearest enemy in the attack box has kind bit
		// 0x20.
		return blocker == null || (blocker.packedPos & 0xffff & 0x20) == 0;
	}

	/**
	 * Returns enemies of kind mask 98 that are not solid and whose shape bounds meet the
	 * rectangle; the result is the shared resultList, so it must be used before the next call.
	 */
	private ObjectList queryEnemies(int left, int top, int right, int bottom) {
		ObjectList candidates = this.queryList;
		candidates.clear();
		GameScreen2.instance.queryRect(candidates, 98, left, top, right, bottom);
		ObjectList result = this.resultList;
		result.clear();
		int count = candidates.size();
		for (int i = 0; i < count; i++) {
			Actor enemy = (Actor) candidates.get(i);
			if (!enemy.isSolid()) {
				mojo.Rect bounds = enemy.getShape().getBounds();
				if (bounds != null && mojo.Rect.intersects(bounds, left, top, right, bottom)) {
					result.push(enemy);
				}
			}
		}
		return result;
	}

	/** Nearest enemy in the area; enemies with a deprioritized flag are only picked as a last resort. */
	private Actor findNearest(int left, int top, int right, int bottom, int kindMask, int deprioritizedMask) {
		ObjectList candidates = this.queryList;
		candidates.clear();
		GameScreen2.instance.queryRect(candidates, kindMask, left, top, right, bottom);
		Actor best = null;
		int bestDistance = Integer.MAX_VALUE;
		int count = candidates.size();
		for (int i = 0; i < count; i++) {
			Actor enemy = (Actor) candidates.get(i);
			if (!enemy.isSolid()) {
				mojo.Rect bounds = enemy.getShape().getBounds();
				if (bounds != null && mojo.Rect.intersects(bounds, left, top, right, bottom)) {
					int dx = this.posX - enemy.posX >> 16;
					int dy = this.posY - enemy.posY >> 16;
					// Squared distance in whole pixels; deprioritized enemies get 2147483646,
					// which still beats the start value but loses to any real distance.
					int distance = dx * dx + dy * dy;
					if ((enemy.packedPos & 0xffff & deprioritizedMask) != 0) {
						distance = 2147483646;
					}
					// Strict less-than keeps the first enemy found among equal distances.
					if (distance < bestDistance) {
						bestDistance = distance;
						best = enemy;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Steps from x by step for tries positions and returns the first whose ground at x and 64
	 * pixels on both sides is 0 or more and whose 128-pixel box above the ground holds no object
	 * of kind 40, or -1 when none qualifies.
	 */
	private int findSafeSpot(int x, int step, int tries) {
		MapView terrain = GameScreen2.levelDelegate;
		ObjectList list = this.queryList;
		for (int i = 0; i < tries; i++) {
			int ground = terrain.fineValueAt(x);
			if (ground >= 0) {
				int left = x - 64;
				int right = x + 64;
				int top = -ground - 128;
				int bottom = -ground;
				if (terrain.fineValueAt(left) >= 0 && terrain.fineValueAt(right) >= 0) {
					list.clear();
					GameScreen2.instance.queryRect(list, 40, left, top, right, bottom);
					if (list.isEmpty()) {
						return x;
					}
				}
			}
			x += step;
		}
		x = -1;
		return x;
	}

	protected final void finish() {
		// State 16 has no case in onFrame, so only movement, flash and position updates continue
		// after this.
		this.state = 16;
		GameScreen2.instance.pauseGame();
	}

	protected final void dropLoot(Actor enemy) {
		BurstSpec loot = enemy.extra;
		// The drop chance is the enemy's chance times lootChance; the amount adds lootBonus to a
		// random value between the enemy's min and max and counts toward lootTotal.
		if (loot != null && MathUtil.chance(loot.chance * this.lootChance >> 16)) {
			int amount = this.lootBonus + MathUtil.randomBetween(loot.min, loot.max);
			loot.dropper.drop(amount, enemy.posX, enemy.posY - enemy.bodyHeight);
			this.lootTotal += amount;
			this.foundRareLoot |= enemy.hasRareLoot();
		}
	}

	@Override
	public final mojo.BaseEntry newInstance() {
		// Blank instance used by the FACTORY prototype.
		return new Hero();
	}

	@Override
	public final mojo.BaseEntry copy() {
		return fromPool(FACTORY, this);
	}

	@Override
	protected final void copyFrom(mojo.BaseEntry entry) {
		// Copies state through the base class reset from the given hero.
		super.resetFrom((Hero) entry);
	}
}
