/*
 * Reads its Widget2 fields, then two shorts and one byte, in that stream order.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

/**
 * Scene of a level's kind-25 node: the repeating background strip, an image (figure) id with a
 * frame, tinted by the colour with the given alpha.
 */
public final class TiledSprite extends Widget2 {
    public int imageId;
    public int frame;
    public int alpha;

    @Override
    public final void readFields(DataReader reader) {
        super.readFields(reader);
        imageId = reader.readShort();
        frame = reader.readShort();
        // Masking reads the alpha byte unsigned, 0 to 255.
        alpha = reader.readByte() & 0xFF;
    }
}
