/*
 * Abstract font base that measures and lays out text through the subclass's measure method and
 * line metrics, wraps strings to a width, and keeps a static registry of fonts loaded from an
 * asset. measureWidth(String) and layout copy their input into one shared static buffer, and
 * layoutSize returns one shared static Rect. Results must therefore be read before the next call,
 * and calls must not overlap. loadAll creates every registry entry before reading any fields.
 */
package mojo;

public abstract class TextMeasurer extends BaseEntry {
    protected int breakCodePoint = 512;

    public int measureWidth(String str) {
        // Copies str into the shared buffer, then measures its full length.
        return measureWidth(toCharBuffer(str));
    }

    private int measureWidth(TextBuffer buffer) {
        return measure(buffer.data, 0, buffer.length);
    }

    public final int measureWidth(TextBuffer buffer, int start, int end) {
        // end is exclusive here and is turned into a length before measuring.
        return measure(buffer.data, start, end - start);
    }

    public final Rect layout(String str) {
        TextBuffer buffer = toCharBuffer(str);
        return layoutSize(buffer.data, 0, buffer.length);
    }

    /**
     * The third argument is used as a length: the scan covers start up to start plus end.
     */
    public final Rect layoutSize(char[] data, int start, int end) {
        int height = 0;
        final int lineHeight = lineHeight();
        final int baseline = baseline();
        final int lineSpacing = lineSpacing();
        int lineEnd = start + end;
        int last = start;
        int maxWidth = 0;
        for (int i = start; i < lineEnd; i++) {
            // A newline closes a line. A non-empty line adds lineHeight and its width competes for
            // the maximum, while an empty line adds only lineSpacing.
            if (data[i] == '\n') {
                if (i > last) {
                    height += lineHeight;
                    int w = measure(data, last, i - last);
                    maxWidth = Math.max(maxWidth, w);
                } else {
                    height += lineSpacing;
                }
                last = i + 1;
            }
        }
        // A last line with no trailing newline adds lineHeight minus baseline. With lineHeight 20
        // and baseline 4, "ab\ncd" gives 20 + 16 = 36, while "ab\n" gives 20.
        if (lineEnd > last) {
            height += lineHeight - baseline;
            int w = measure(data, last, lineEnd - last);
            maxWidth = Math.max(maxWidth, w);
        }
        // Only right and bottom are written; the other fields keep whatever they held.
        final Rect rect = sMeasure;
        rect.right = maxWidth;
        rect.bottom = height;
        return rect;
    }

    public boolean accepts(Text node) {
        return false;
    }

    public final Text process(Text node) {
        // A node this font accepts is reparented to it. Otherwise a non-null node is recycled and
        // replaced by a new one from createNode. The base accepts returns false, so without an
        // override every call makes a new node.
        if (node == null || !accepts(node)) {
            if (node != null) {
                node.recycle();
            }
            node = createNode();
        } else {
            node.setParent(this);
        }
        return node;
    }

    public final String wrap(int maxWidth, String str) {
        final char SPACE = 0x20;
        final char LINE_BREAK = 0xa;

        int n = str.length();
        int limit = 0 + n;
        // The buffer is twice the input length to leave room for the spaces and line breaks the
        // loop inserts.
        char[] buf = new char[n * 2];

        // i reads str, k is the committed end of buf, and j is where the current output line
        // starts.
        int i = 0, j = 0, k = 0;
        while (i < limit) {
            boolean prevSpaceConsumed = false;
            // Leading whitespace is skipped. A newline is copied and starts a new line, while
            // other whitespace collapses into one pending space.
            while (i < limit) {
                char c = str.charAt(i);
                if (c > SPACE) break;
                if (c == LINE_BREAK) {
                    buf[k++] = LINE_BREAK;
                    j = k;
                    prevSpaceConsumed = false;
                } else {
                    prevSpaceConsumed = true;
                }
                i++;
            }
            if (i >= limit) break;

            // The first character is always taken, so a character at or above breakCodePoint that
            // is not listed forms a one-character word. Listed characters join the word before
            // them.
            int start = i++;
            while (i < limit) {
                char c = str.charAt(i);
                // characters from breakCodePoint up end a word unless they are in this list
                boolean brk = c <= SPACE
                        || c >= breakCodePoint && !(c == 0x3001 || c == 0x30fd || c == 0x30fe || c == 0x30fc || c == 0x30a1
                        || c == 0x30a3 || c == 0x30a5 || c == 0x30a7 || c == 0x30a9 || c == 0x30c3 || c == 0x30e3
                        || c == 0x30e5 || c == 0x30e7 || c == 0x30ee || c == 0x30f5 || c == 0x30f6 || c == 0x3041
                        || c == 0x3043 || c == 0x3045 || c == 0x3047 || c == 0x3049 || c == 0x3063 || c == 0x3083
                        || c == 0x3085 || c == 0x3087 || c == 0x308e || c == 0x3095 || c == 0x3096 || c == 0x31f0
                        || c == 0x31f1 || c == 0x31f2 || c == 0x31f3 || c == 0x31f4 || c == 0x31f5 || c == 0x31f6
                        || c == 0x31f7 || c == 0x31f8 || c == 0x31f9 || c == 0x31fa || c == 0x31fb || c == 0x31fc
                        || c == 0x31fd || c == 0x31fe || c == 0x31ff || c == 0x3005 || c == 0x303b || c == 0x3002
                        || c == 0x301c || c == 0x2014 || c == 0x2026 || c == 0x2025 || c == 0x3033 || c == 0x3034
                        || c == 0x3035);
                if (brk) break;
                i++;
            }

            // The pending space and the word are written tentatively after k, then the line from j
            // to the new end is measured.
            int o = k;
            if (prevSpaceConsumed) buf[o++] = SPACE;
            str.getChars(start, i, buf, o);
            o += i - start;
            int lineLen = measure(buf, j, o - j);
            // If the word is too wide, a break replaces the space and the word starts the next
            // line. If the line was empty (j == k), the word stays whole and is not split; the
            // line still starts at the word, so the next word is measured with it and breaks.
            if (lineLen > maxWidth) {
                if (j != k) {
                    buf[k++] = LINE_BREAK;
                    j = k;
                } else {
                    j = k;
                }
                str.getChars(start, i, buf, k);
                k += i - start;
            } else {
                // The word fits, so the tentative write becomes part of the line.
                k = o;
            }
        }

        // Only the k committed characters are returned.
        return new String(buf, 0, k);
    }

    public abstract Text createNode();

    /**
     * Called after a set of nodes has been created from this font. Fonts drawn by the platform
     * have nothing to finish.
     */
    public void endBatch() {
    }

    public abstract int baseline();

    public abstract int lineSpacing();

    public abstract int lineHeight();

    public abstract int measure(char[] data, int start, int length);

    /**
     * Returns the index of the first newline in start..end-1, or end if there is none.
     */
    static int findLineEnd(char[] data, int start, int end) {
        for (int i = start; i < end; i++) {
            if (data[i] == '\n') return i;
        }
        return end;
    }

    private static Rect sMeasure = new Rect();

    private static final TextBuffer sCharBuffer = new TextBuffer(1024 / 8);

    static TextBuffer toCharBuffer(String str) {
        sCharBuffer.length = 0;
        sCharBuffer.append(str);
        return sCharBuffer;
    }

    private static TextMeasurer[] registry;

    public static TextMeasurer get(int key) {
        return registry[key];
    }

    /**
     * The asset holds a count, then one short per entry that createEntry turns into a font object.
     * After resetBits, each font reads its own fields in the same order. If the asset can't be
     * loaded, the registry keeps its previous value.
     */
    public static void loadAll(String url) {
        DataReader stream = Platform.loadAsset(url);
        if (stream != null) {
            int count = stream.readShort();
            registry = new TextMeasurer[count];
            GameScreen game = GameScreen.instance;
            for (int i = 0; i < count; i++) {
                int index = stream.readShort();
                registry[i] = (TextMeasurer) game.createEntry(index);
            }
            stream.resetBits();
            for (int i = 0; i < count; i++) {
                registry[i].readFields(stream);
            }
            stream.close();
        }
    }
}
