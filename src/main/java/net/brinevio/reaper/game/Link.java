/*
 * Link ties an encounter marker at x, y to a target entity's encounter shape, with mode choosing
 * the shape. Mode 2 or 3 shares the target's arrival or approach slot, mode 1 keeps a private
 * copy, and mode 0 means cleared. init picks the mode, onCleared drops it, and write/read save and
 * restore it, keeping the target only as its hash key.
 */
package net.brinevio.reaper.game;

import mojo.FigurePart;
import mojo.Platform;

public final class Link extends EntityDef {

	EntityDef target;

	int spawnDistance;
	int retries;
	EntityDef destination, origin;

	public long seed;

	private int mode;
	private int counter;
	private final ActionTrigger rect = new ActionTrigger();
	public final BitStream modifiers = new BitStream(8192);

	public final boolean isDefeated() {
		return getEncounter() == null;
	}

	public final boolean isRandom() {
		return mode == 1;
	}

	/**
	 * Passable only once the target exists and has been revealed.
	 */
	public final boolean isPassable() {
		return target != null && target.revealed;
	}

	/**
	 * A mode 2 or 3 link reports no encounter, and so counts as defeated, as soon as the target's
	 * shared slot is nulled, even if this link's mode is unchanged.
	 */
	public final ActionTrigger getEncounter() {
		// Mode 0 has no shape, 1 uses a private copy, and 2 and 3 share the parent's shape slot,
		// so they need target set.
		switch (mode) {
			case 1: return rect;
			case 2: return target.arrivalEncounter;
			case 3: return target.approachEncounter;
		}
		return null;
	}

	public final void setRoute(EntityDef destination, EntityDef origin) {
		this.destination = destination; this.origin = origin;
	}

	public final void init(EntityDef self, EntityDef source, ActionTrigger rect) {
		this.origin = self;
		this.target = this.destination = source;
		this.subtitle = rect.label;

		// The mode is chosen by reference identity, not by equal contents, so a copy of the
		// target's trigger ends up in mode 1.
		if (source.arrivalEncounter == rect) {
			this.mode = 2;
		} else if (source.approachEncounter == rect) {
			this.mode = 3;
		} else {
			// Field by field into the link's own trigger, so later changes to the passed trigger
			// do not reach this link.
			this.mode = 1;
			this.rect.type = rect.type;
			this.rect.spriteSet = rect.spriteSet;
			this.rect.x = rect.x;
			this.rect.speed = rect.speed;
			this.rect.path = rect.path;
			this.rect.flagsA = rect.flagsA;
			this.rect.flagsB = rect.flagsB;
			this.rect.label = rect.label;
			this.rect.linkedQuest = rect.linkedQuest;
		}

		counter = 0;
	}

	public final void onCleared() {
		switch (mode) {
			// Nulling the target's slot clears the encounter for every mode 2 or 3 link sharing
			// it.
			case 2: target.arrivalEncounter = null; break;
			case 3: target.approachEncounter = null; break;
		}
		mode = 0;
		retries = 0;
	}

	public final void refresh() {
		seed = Platform.currentTimeMillis();
		modifiers.reset();
		modifiers.rewind();
	}

	@Override
	public final boolean hasEffect() {
		return revealed;
	}

	@Override
	public final void write(BitStream b) {
		b.writeShort(x);
		b.writeShort(y);
		// Layout is x, y and mode, then the target key when mode is not 0, then spawnDistance and
		// the private trigger only for mode 1; read must consume the same order.
		b.writeByte(mode);
		if (mode != 0)
			b.writeLong(target.hashKey);
		if (mode == 1) {
			b.writeShort(spawnDistance);
			rect.write(b);
		}
	}

	@Override
	public final void read(BitStream b) {
		revealed = true;
		x = (short)b.readShort();
		y = (short)b.readShort();
		mode = b.readByte();
		if (mode != 0)
			target = (EntityDef)NameTable.lookup(b.readLong());
		if (mode == 1) {
			spawnDistance = (short)b.readShort();
			rect.read(b);
		}
		// A shared slot that is already empty after loading falls back to mode 0, so getEncounter
		// never needs a null check afterwards.
		if (mode != 0) {
			ActionTrigger rect = getEncounter();
			if (rect != null) subtitle = rect.label;
			else mode = 0;
		}
		// A random starting counter keeps loaded links from animating in step.
		counter = MathUtil.randomUpTo(30);
	}

	public final void draw() {
		FigurePart fp = FigurePart.getSection(1010);
		// The counter wraps by modulo, so the frame stays in range as the counter grows.
		fp.setPosition(counter++ % fp.getFrameCount(), x, y);
	}
}
