package mojo;

public abstract class Text extends Drawable {
    private TextMeasurer parent;

    public final TextMeasurer getParent() {
        return parent;
    }

    protected void setParent(TextMeasurer context) {
        this.parent = context;
    }

    public abstract Text layoutChars(char[] buf, int offset, int len, int alignment);

    /**
     * Drops the laid-out text when the node is given up for one of another font.
     */
    public abstract void recycle();

    /**
     * Lays out the whole converted buffer.
     */
    public final Text setText(String text, int alignment) {
        return setText(TextMeasurer.toCharBuffer(text), alignment);
    }

    public final Text setText(TextBuffer buf, int alignment) {
        // Only index 0 up to the buffer's length is used.
        return layoutChars(buf.data, 0, buf.length, alignment);
    }
}
