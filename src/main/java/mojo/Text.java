package mojo;

public abstract class Text extends Drawable {
    private Font parent;

    public final Font getParent() {
        return parent;
    }

    protected void setParent(Font context) {
        this.parent = context;
    }

    public abstract Text layoutChars(char[] buf, int offset, int len, int alignment);

    /**
     * Lays out the whole converted buffer.
     */
    public final Text setText(String text, int alignment) {
        return setText(Font.toBuffer(text), alignment);
    }

    public final Text setText(TextBuffer buf, int alignment) {
        // Only index 0 up to the buffer's length is used.
        return layoutChars(buf.data, 0, buf.length, alignment);
    }
}
