/*
 * Keeps chars with a separate length, so the slots past length are spare. Callers keep indices
 * within 0..length, as no method here checks them.
 */
package net.brinevio.reaper.game;

/**
 * Editable text for a text field: a char array that grows by a fixed step when full.
 */
public final class TextBuffer {
    private char[] chars;
    private int length;
    private final int growBy;

    public TextBuffer(int capacity, int growBy) {
        chars = new char[capacity];
        this.growBy = growBy;
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > chars.length) {
            // Grows by at least growBy. With capacity 8, growBy 8 and length 8, an insert needs 9
            // and gets max(9, 16) = 16. Only the first length chars are carried over.
            char[] tmp = new char[Math.max(minCapacity, chars.length + growBy)];
            System.arraycopy(chars, 0, tmp, 0, length);
            chars = tmp;
        }
    }

    public final void setText(String text) {
        // Length is reset first so a grow copies nothing of the old text it is about to replace.
        length = 0;
        ensureCapacity(text.length());
        text.getChars(0, text.length(), chars, 0);
        length = text.length();
    }

    public final int length() {
        return length;
    }

    public final char charAt(int index) {
        return chars[index];
    }

    public final String substring(int start, int end) {
        return new String(chars, start, end - start);
    }

    /**
     * Appends the chars from start up to end to the given buffer.
     */
    public final void copyTo(mojo.TextBuffer target, int start, int end) {
        target.append(chars, start, end - start);
    }

    public final void deleteCharAt(int index) {
        // Moves the length - index - 1 chars after index left by one; the old last char stays in
        // the spare area.
        System.arraycopy(chars, index + 1, chars, index, length - index - 1);
        length--;
    }

    public final void insert(int index, char ch) {
        ensureCapacity(length + 1);
        // Room is ensured first, then the tail moves right by one to free the slot at index.
        System.arraycopy(chars, index, chars, index + 1, length - index);
        chars[index] = ch;
        length++;
    }
}
