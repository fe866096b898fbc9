/*
 * Base class for scene objects, with empty lifecycle hooks for subclasses, a packed position,
 * integer bounds taken from an animation and a shape cached for one frame. Subclasses override
 * createShape, and getShape calls it at most once per mojo.GameScreen.frameCount value. resetFrom
 * copies activity and position from another object, clears bounds and deadline, then calls reinit.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.Buffers;

public class GameObject extends BaseEntry {
    boolean active;
    int packedPos;
    short boundLeft;
    short boundTop;
    short boundRight;
    short boundBottom;
    int layer;
    private int cacheStamp;
    private Buffers cachedShape;
    int deadline;
    int index;
    GameObject neighborA;
    GameObject neighborB;
    GameObject neighborC;

    public GameObject() {
        // deadline starts at Integer.MAX_VALUE and is set back to it in resetFrom.
        this.deadline = Integer.MAX_VALUE;
    }

    public void update() {
    }

    public void lateUpdate() {
    }

    public void onFrame() {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public final void readBounds(Animation animation) {
        IntRect bounds = animation.getOffsetBounds();
        // Shifting by 16 keeps the upper half of each fixed-point bound.
        this.boundLeft = (short) (bounds.left >> 16);
        this.boundTop = (short) (bounds.top >> 16);
        this.boundRight = (short) (bounds.right >> 16);
        this.boundBottom = (short) (bounds.bottom >> 16);
    }

    public void setPosition(int x, int y) {
        // y goes in the upper 16 bits and x in the lower: x 3 and y 2 give 0x00020003; a negative
        // x sets all upper bits and hides y.
        this.packedPos = (y << 16) | x;
    }

    public final Buffers getShape() {
        // The shape is rebuilt once per frame (mojo.GameScreen.frameCount); a null result is cached too.
        if (cacheStamp == mojo.GameScreen.frameCount) {
            return cachedShape;
        } else {
            cacheStamp = mojo.GameScreen.frameCount;
            cachedShape = createShape();
            return cachedShape;
        }
    }

    protected Buffers createShape() {
        return null;
    }

    public void onSpawn(GameObject source) {
    }

    protected void reinit() {
    }

    protected final void resetFrom(GameObject other) {
        this.active = other.active;
        this.packedPos = other.packedPos;
        this.boundRight = 0;
        this.boundBottom = 0;
        this.boundLeft = 0;
        this.boundTop = 0;
        this.deadline = Integer.MAX_VALUE;
        // reinit runs last, after the shared fields are reset.
        reinit();
    }

}
