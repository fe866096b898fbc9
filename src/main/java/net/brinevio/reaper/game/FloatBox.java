package net.brinevio.reaper.game;

// Float bounding box with 4 components (left, top, right, bottom)
public final class FloatBox {
    public float left;
    public float top;
    public float right;
    public float bottom;

    @Override
    public final String toString() {
        // Same format as IntRect.toString(), so the two kinds of box print alike.
        return "<Box " + this.left + "," + this.top + "," + this.right + "," + this.bottom + ">";
    }
}
