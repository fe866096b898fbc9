/*
 * Tests wrap with a stub measurer in which each character is one pixel wide, so a line's width
 * equals its character count.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextMeasurerTest {
    /** One pixel per character, no other metrics. */
    private static final TextMeasurer FONT = new TextMeasurer() {
        @Override public Text createNode() { return null; }
        @Override public int baseline() { return 0; }
        @Override public int lineSpacing() { return 0; }
        @Override public int lineHeight() { return 0; }
        @Override public int measure(char[] data, int start, int length) { return length; }
    };

    @Test
    public void wrapBreaksAfterAWordTooWideForALineOfItsOwn() {
        // At width 5, "abcdefg" fits no line, so it takes a line of its own and the break falls
        // right after it; "hi jk" is exactly 5 wide and stays together.
        assertEquals("abcdefg\nhi jk", FONT.wrap(5, "abcdefg hi jk"));
        // A second over-wide word also gets its own line instead of being split.
        assertEquals("abcdefg\nhijklmn", FONT.wrap(5, "abcdefg hijklmn"));
    }
}
