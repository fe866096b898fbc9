/*
 * Measures a Label with a fake font whose measure returns end × size, so "ab cd", ending at index
 * 5, measures 5 × 10 = 50 or 5 × 20 = 100. Each measure call fills a fresh Rect; the assertions
 * read left as the width and top as the height.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import mojo.Rect;
import mojo.Text;
import mojo.TextMeasurer;

public class LabelTest {
    /** A font whose every character is as wide as its size, and a line as high. */
    private static TextMeasurer font(final int size) {
        return new TextMeasurer() {
            @Override public Text createNode() { return null; }
            @Override public int baseline() { return 0; }
            @Override public int lineSpacing() { return size; }
            @Override public int lineHeight() { return size; }
            @Override public int measure(char[] data, int start, int end) { return end * size; }
        };
    }

    private static Rect measure(Label label, int width) {
        Rect size = new Rect();
        label.measure(size, width, 1000);
        return size;
    }

    @Test
    public void measureFollowsTheFontAndTheWrapSetting() {
        Label label = new Label();
        label.setTextAndFont("ab cd", font(10));
        assertEquals(50, measure(label, 1000).left);
        label.setTextAndFont("ab cd", font(20));
        assertEquals(100, measure(label, 1000).left);

        // With wrap on and 60 available, the widest line is 40, two characters of 20. With wrap
        // off, the single line keeps its width of 100 beyond the 60 and is 20 high.
        label.setWrap(true);
        assertEquals(40, measure(label, 60).left);
        label.setWrap(false);
        Rect size = measure(label, 60);
        assertEquals(100, size.left);
        assertEquals(20, size.top);
    }
}
