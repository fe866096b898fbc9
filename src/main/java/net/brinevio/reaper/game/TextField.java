/*
 * Single-line-style editable text field with a caret. buffer holds the characters, and textLength
 * and cursorPos track the length and the caret. Edits set dirty; refreshLayout then copies the
 * text into the static sharedBuffer, rebuilds the Text node, and measures the text before the
 * caret as textWidth, which is where draw puts a blinking caret. Caret moves skip the node rebuild
 * and only recompute textWidth. The character '\r' and key code 7 both post event 0 without
 * changing the text, and a font must be set before measure, draw or any key input.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.Rect;
import mojo.TextMeasurer;
import mojo.Text;

/**
 * Simple text field.
 */
public final class TextField extends Widget {
    /**
     * Incremented on every draw; bit 16 drives the caret blink.
     */
    private int blinkCounter;

    private int color;

    private int cursorPos;

    private Text textNode;

    private boolean dirty;

    private TextMeasurer font;

    private int maxLength;

    private TextBuffer buffer;

    // Scratch buffer shared by all text fields
    private static mojo.TextBuffer sharedBuffer = new mojo.TextBuffer();

    private int textLength;

    /**
     * Pixel width of the text before the caret, used as the caret's x offset.
     */
    private int textWidth;

    public TextField() {
        color = 0xffffffff;
        maxLength = Integer.MAX_VALUE;
        dirty = true;

        setFocusable(true);
        setLayoutParams(LayoutParams.FILL);

        buffer = new TextBuffer(50, 100);
    }

    public final void setColor(final int color) {
        this.color = color;
    }

    public final void setFont(final TextMeasurer font) {
        if (this.font != font) {
            this.font = font;
            textNode = null;
            dirty = true;
        }
    }

    public final void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }

    public final String getText() {
        return buffer.substring(0, textLength);
    }

    public final void setText(final String text) {
        buffer.setText(text);
        textLength = buffer.length();

        // Setting the text puts the caret at its end.
        cursorPos = textLength;
        dirty = true;
    }

    /**
     * Does work only when dirty: it creates the node from the font if needed, gives it the current
     * text and recomputes the caret offset.
     */
    private void refreshLayout() {
        if (dirty) {
            dirty = false;

            if (textNode == null) {
                textNode = font.createNode();
            }

            sharedBuffer.clear();
            // Only the first textLength characters are copied, so the node shows exactly the
            // tracked text.
            buffer.copyTo(sharedBuffer, 0, textLength);
            
            // Update text
            textNode.setText(sharedBuffer, 0);
            
            
            textWidth = font.measureWidth(sharedBuffer, 0, cursorPos);
        }
    }
    
    /**
     * Caret-only update: the text is unchanged, so the node is left as it is and only textWidth is
     * measured again.
     */
    private void recompute()
    {
        sharedBuffer.clear();
        buffer.copyTo(sharedBuffer, 0, textLength);
        
        textWidth = font.measureWidth(sharedBuffer, 0, cursorPos);

    }

    @Override
    public final void layout() {
        // Refresh size so that caret moves right
        refreshLayout();
    }

    @Override
    public final void measure(final Rect size, final int width, final int height) {
        refreshLayout();

        // Width comes from the node that refreshLayout has just built; height is one line of the
        // font.
        size.left = textNode.getWidth();
        size.top = font.lineHeight();
    }

    @Override
    public final boolean handlesKey(final int keyCode) {
        // The field claims every key code.
        return true;
    }

    @Override
    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
        case 5:
            if (cursorPos > 0) {
                --cursorPos;
            }

            recompute();
            break;

        case 3:
            // Key 3 steps back until a newline or the start, leaving the caret on the newline
            // character itself; in "ab\ncd" a caret at 5 lands at 2.
            while (cursorPos > 0 && !isNewline(buffer.charAt(--cursorPos))) {
            }
            
            recompute();
            break;

        case 6:
            if (cursorPos < textLength) {
                ++cursorPos;
            }

            recompute();
            break;

        case 4:
            // Key 4 steps forward and stops just before the next newline, or at the end.
            while (cursorPos < textLength && !isNewline(buffer.charAt(cursorPos))) {
                ++cursorPos;
            }
            
            recompute();

            break;

        case 65544:
            // Delete the character before the caret
            if (cursorPos > 0) {
                // The pre-decrement removes the character left of the caret and leaves the caret
                // at that index.
                buffer.deleteCharAt(--cursorPos);
                --textLength;
                dirty = true;
            }
            break;

        case 65663:
            // Delete the character at the caret
            if (cursorPos < textLength) {
                buffer.deleteCharAt(cursorPos);
                --textLength;
                dirty = true;
            }
            break;

        case 7:
            postEvent(0, null);
            break;
        }
        
        // After deletions this rebuilds the node; after caret moves nothing is dirty, so it does
        // nothing.
        refreshLayout();
    }

    @Override
    public final void charTyped(final char ch) {
        // '\r' posts event 0 and inserts nothing; other control characters are dropped.
        if (ch == '\r') {
            postEvent(0, null);
            return;
        } else if (ch < ' ') {
            return;
        }

        // Only letters, digits and a few punctuation characters are accepted
        if (textLength < maxLength) {
            // Accepts only ASCII letters, digits and the characters space . , * + -, and only
            // while below maxLength.
            if ((ch >= 0x61 && ch <= 0x7a) || (ch >= 0x41 && ch <= 0x5a)
                || (ch >= 0x30 && ch <= 0x39)
                || " .,*+-".indexOf(ch) != -1) {
                buffer.insert(cursorPos, ch);
                cursorPos += 1;
                textLength += 1;
                dirty = true;
            }
        }
        
        refreshLayout();
    }

    @Override
    public final void draw() {
        refreshLayout();

        final int xOffset = 0;
        final int x = this.x + xOffset;
        final int y = this.y + drawOffsetY;
        final short width = this.width;
        final short height = this.height;

        textNode.setColor(color);
        textNode.draw(x, y, 0);

        // The caret shows while bit 16 of the counter is set: counts 16–31 show it, counts 32–47
        // hide it.
        if (((++blinkCounter) & 16) != 0) {
            // The caret is 2 pixels wide and as tall as the widget, drawn at textWidth.
            Drawing.drawBox(color, x + textWidth, y, 2, height);
        }
    }

    private static boolean isNewline(final char ch) {
        return ch == '\n';
    }
}
