/*
 * Fonts that render text into TextMesh nodes. readFields picks one metrics entry from the font
 * data, and createNode hands out TextMesh nodes bound to this font. Subclasses implement fillMesh.
 * They can call layoutLines, which splits characters at newlines, records each line's start, end
 * and width in vertexData, and leaves lineCount, maxLineWidth and totalHeight set for them to
 * read.
 */
package mojo;

public abstract class MeshFont extends TextMeasurer {
    protected int ascent;
    protected int family;

    protected int typefaceStyle;
    protected int padding;
    protected int spacing;
    protected int offset;

    protected int[] vertexData = new int[48];
    protected int lineCount;
    protected int maxLineWidth;
    protected int totalHeight;

    @Override
    public final void readFields(DataReader fd) {
        String language = Loader.language;

        int count = fd.readShort();
        for (int i = 0; i < count; ++i) {
            // The four flag bits say which optional fields follow: 1 a name, 2 padding, 4 offset,
            // 8 spacing; missing ones default to 100, 0 and 100.
            int flags = fd.readBits(4);

            String name = null;
            if ((flags & 1) != 0) {
                name = fd.readAscii();
            }
            int ascent = fd.readByte();
            int typefaceStyle = fd.readByte();
            int family = fd.readByte();
            int padding = 100;
            if ((flags & 2) != 0) {
                padding = fd.readByte();
            }
            int offset = 0;
            if ((flags & 4) != 0) {
                offset = fd.readByte();
            }
            int spacing = 100;
            if ((flags & 8) != 0) {
                spacing = fd.readUnsignedByte();
            }

            // The entry named after the current language wins; the last entry is the fallback.
            if (this.ascent <= 0 && (i + 1 == count || Platform.equalsSafe(language, name))) {
                // Once a chosen entry sets a positive ascent, later entries are skipped, so the
                // first match is kept; a chosen entry whose ascent is 0 or less lets a later one
                // replace it.
                this.ascent = ascent;
                this.typefaceStyle = typefaceStyle;
                this.family = family;
                this.padding = padding;
                this.offset = offset;
                this.spacing = spacing;
            }
        }

        if ("ko".equals(language) || "ru".equals(language)) {
            this.breakCodePoint = Integer.MAX_VALUE;
        }
    }

    @Override
    public final Text createNode() {
        TextMesh m = new TextMesh();
        m.setParent(this);
        return m;
    }

    @Override
    public final boolean accepts(Text text) {
        return text instanceof TextMesh;
    }

    protected abstract void fillMesh(TextMesh mesh, char[] chars, int offset, int length, int alignment);

    /**
     * A non-empty line adds lineHeight and its measured width; an empty line adds lineSpacing and
     * stores width 0, and a trailing newline adds no line. Example: "ab\n\ncd" stores three lines,
     * with widths w(ab), 0 and w(cd), and a height of 2*lineHeight + lineSpacing - baseline.
     */
    protected final void layoutLines(char[] chars, int start, int length) {

        int lineHeight = lineHeight();
        int baseline = baseline();
        int lineSpacing = lineSpacing();

        int lineCount = 0;
        int lineStart = start;
        int yOffset = 0;
        int maxWidth = 0;

        int end = start + length;
        for (int j = start; j < end; ++j) {
            if (chars[j] == '\n') {
                int w = 0;
                if (j > lineStart) {
                    w = measure(chars, lineStart, j - lineStart);
                    maxWidth = Math.max(maxWidth, w);
                    yOffset += lineHeight;
                } else {
                    yOffset += lineSpacing;
                }
                storeLine(lineCount++, lineStart, j, w);
                lineStart = j + 1;
            }
        }

        if (end > lineStart) {
            int lineWidth = measure(chars, lineStart, end - lineStart);
            maxWidth = Math.max(maxWidth, lineWidth);
            yOffset += lineHeight;
            storeLine(lineCount++, lineStart, end, lineWidth);
        }

        yOffset -= baseline;

        this.lineCount = lineCount;
        this.maxLineWidth = maxWidth;
        this.totalHeight = yOffset;
    }

    // Each line takes three slots: start, end and width.
    private void storeLine(int lineIndex, int lineStart, int lineEnd, int lineWidth) {
        // Indices rise by three per call, and capacity starts at 48 and doubles, so it is always a
        // multiple of three; a single doubling always makes room, and a triple never runs past the
        // end.
        int i = lineIndex * 3;
        if (i >= vertexData.length) {
            int[] tmp = new int[vertexData.length
                                * 2];
            Platform.copyInts(vertexData, 0, tmp, 0, vertexData.length);
            vertexData = tmp;
        }
        vertexData[i++] = lineStart;
        vertexData[i++] = lineEnd;
        vertexData[i++] = lineWidth;
    }
}
