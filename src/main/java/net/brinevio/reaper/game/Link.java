package net.brinevio.reaper.game;

import mojo.FigurePart;
import mojo.Platform;

public final class Link extends EntityDef {

	EntityDef parent;

	int index;
	int frame;
	EntityDef start, end;

	public long timestamp;

	private int mode;
	private int counter;
	private final ActionTrigger rect = new ActionTrigger();
	public final BitStream buffer = new BitStream(8192);

	public final boolean isDone() {
		return getRect() == null;
	}

	public final boolean isLocal() {
		return mode == 1;
	}

	public final boolean hasActiveParent() {
		return parent != null && parent.solid;
	}

	public final ActionTrigger getRect() {
		// Mode 0 has no shape, 1 uses a private copy, and 2 and 3 share the parent's shape slot,
		// so they need parent set.
		switch (mode) {
			case 1: return rect;
			case 2: return parent.primaryShape;
			case 3: return parent.secondaryShape;
		}
		return null;
	}

	public final void setLinks(EntityDef start, EntityDef end) {
		this.start = start; this.end = end;
	}

	public final void bind(EntityDef self, EntityDef source, ActionTrigger rect) {
		this.end = self;
		this.parent = this.start = source;
		this.subtitle = rect.label;

		// Compared by identity. A shape the source does not hold in either slot is copied field by
		// field, so later changes to it do not reach this link.
		if (source.primaryShape == rect) {
			this.mode = 2;
		} else if (source.secondaryShape == rect) {
			this.mode = 3;
		} else {
			this.mode = 1;
			this.rect.kind = rect.kind;
			this.rect.spriteSet = rect.spriteSet;
			this.rect.x = rect.x;
			this.rect.y = rect.y;
			this.rect.path = rect.path;
			this.rect.flagsA = rect.flagsA;
			this.rect.flagsB = rect.flagsB;
			this.rect.label = rect.label;
			this.rect.linkedQuest = rect.linkedQuest;
		}

		// The emit frame count restarts for each new binding.
		counter = 0;
	}

	public final void unbind() {
		switch (mode) {
			// Clearing the parent's slot also makes any other link sharing that slot report done.
			case 2: parent.primaryShape = null; break;
			case 3: parent.secondaryShape = null; break;
		}
		mode = 0;
		frame = 0;
	}

	public final void reset() {
		timestamp = Platform.currentTimeMillis();
		buffer.clear();
		buffer.rewind();
	}

	@Override
	public final boolean hasEffect() {
		return active;
	}

	@Override
	public final void write(BitStream b) {
		// Field order here must match read.
		b.writeShort(width);
		b.writeShort(height);
		b.writeByte(mode);
		if (mode != 0)
			b.writeKey(parent.hashKey);
		if (mode == 1) {
			b.writeIndex(index);
			rect.write(b);
		}
	}

	@Override
	public final void read(BitStream b) {
		active = true;
		width = (short)b.readShort();
		height = (short)b.readShort();
		mode = b.readByte();
		if (mode != 0)
			parent = (EntityDef)NameTable.find(b.readKey());
		if (mode == 1) {
			index = (short)b.readIndex();
			rect.read(b);
		}
		if (mode != 0) {
			ActionTrigger rect = getRect();
			if (rect != null) subtitle = rect.label;
			else mode = 0;
		}
		// A random start spreads links across different emit frames.
		counter = MathUtil.randomUpTo(30);
	}

	public final void emit() {
		FigurePart fp = FigurePart.getSection(1010);
		// The counter wraps by frame count. With 7 frames, a count of 9 shows frame 2.
		fp.setPosition(counter++ % fp.getFrameCount(), width, height);
	}
}
