/*
 * Holds a fixed-point placement (size, a rotation that setFrame and readFields store as cosine and
 * sine in pivotX and pivotY, and position), plus color, tint and layer. It keeps the Affine bounds
 * in step with that placement. readFields and copyFrom rebuild bounds in full, while each setter
 * refreshes only the part it changes.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.FixedMath;

public class Widget2 extends BaseEntry {

	@Override
	public void readFields(DataReader reader) {
		// Mask bits are 1 width, 2 height, 4 angle, 8 color and 16 tint. Position is always read,
		// between the angle and the color.
		int mask = reader.readBits(5);
		if ((mask & 0x01) != 0) {
			width = reader.readInt();
		}
		if ((mask & 0x02) != 0) {
			height = reader.readInt();
		}
		if ((mask & 0x04) != 0) {
			// The angle is converted to fixed radians and kept only as its cosine and sine.
			int frame = FixedMath.toRadiansFixed(reader.readInt());
			pivotX = FixedMath.cos(frame);
			pivotY = FixedMath.sin(frame);
		}
		posX = reader.readInt();
		posY = reader.readInt();
		if ((mask & 0x08) != 0) {
			color = reader.readInt();
		}
		if ((mask & 0x10) != 0) {
			tint = (byte) reader.readByte();
		}
		applyState();
	}
	
	public void onCreate() {
	}
	
	public void update() {
	}
	
	public final int getLayer() {
		return layer;
	}
	
	public final void setLayer(int layer) {
		this.layer = (byte) layer;
	}

	public final void setColor(int color) {
		this.color = color;
	}
	
	public final void setColorAlpha(int alpha) {
		// Replaces the top byte; for example, alpha 0x80 on 0xFFFFFFFF gives 0x80FFFFFF.
		this.color = (alpha << 24) | (this.color & 0x00ffffff);		
	}
	
	public final int getWidth() {
		return width;
	}

	public final void setUniformSize(int size) {
		setSize(size, size);
	}
	
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		bounds.setTransform(pivotX, pivotY, width, height);		
	}
	
	public final int getFrameIndex() {
		// Recovers the angle from the stored sine and cosine, undoing setFrame.
		return FixedMath.angle(pivotY, pivotX);
	}

	public final void setFrame(int frameIndex) {
		pivotX = FixedMath.cos(frameIndex);
		pivotY = FixedMath.sin(frameIndex);
		bounds.setTransform(pivotX, pivotY, width, height);		
	}
	
	public final void setPivot(int x, int y) {
		pivotX = x;
		pivotY = y;
		bounds.setTransform(pivotX, pivotY, width, height);
	}
	
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		bounds.setTranslation(posX, posY);		
	}
	
	public final int getTint() {
		return tint;
	}
	
	public final void setTint(int tint) {
		// Stored as a byte, so 200 reads back as -56 from getTint.
		this.tint = (byte) tint;
	}
	
	protected final void copyFrom(Widget2 other) {
		width = other.width;
		height = other.height;
		pivotX = other.pivotX;
		pivotY = other.pivotY;
		posX = other.posX;
		posY = other.posY;
		color = other.color;
		layer = other.layer;
		tint = other.tint;
		visible = other.visible;
		// Every field except parent and bounds is copied, and bounds is then rebuilt from them.
		applyState();
	}
	
	private void applyState() {
		bounds.setTranslation(posX, posY);
		bounds.setTransform(pivotX, pivotY, width, height);
	}
	
	Widget2 parent;
	protected final Affine bounds = new Affine();
	protected int posX;
	protected int posY;
	/**
	 * 65536 becomes 1.0 once SortedBatch divides by 65536. At that scale, the default pivot
	 * (65536, 0) matches cosine 1 and sine 0.
	 */
	protected int width = 65536;
	protected int height = 65536;
	protected int pivotX = 65536;
	protected int pivotY = 0;
	protected int color = 0xFFFFFFFF;
	protected byte tint;
	protected boolean visible = true;
	private byte layer;
}
