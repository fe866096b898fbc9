/*
 * Reads its Widget2 fields, then the tileset inline, then one byte per column. reset must run
 * before draw, because tiles stays null until it does. draw walks only the columns the camera can
 * see.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;
import mojo.FigurePart;

/**
 * The tile row of a level (scene of its kind-24 node): one tile index per column, 0 for none and
 * otherwise 1 + the tile's index in the tileset. MapView builds the ground from it and Background
 * draws it.
 */
public final class TileMapLayer extends Widget2 {
    private final TileMapData tileset = new TileMapData();
    private byte[] indices;
    private FigurePart tiles;

    @Override
    public final void readFields(DataReader reader) {
        super.readFields(reader);
        tileset.readFrom(reader);
        indices = reader.readByteArray();
    }

    public final int columns() {
        return indices.length;
    }

    public final TileMapData getTileset() {
        return tileset;
    }

    public final byte[] getTileIndices() {
        return indices;
    }

    /** Resolves the tile figure; Background calls it each time a level is set up. */
    public final void reset() {
        tiles = FigurePart.getSection(tileset.section);
    }

    /** Draws the columns in view, each tile with its bottom on posY. */
    public final void draw() {
        int width = tileset.width;
        // cameraX is 16.16, so >> 16 gives pixels. With width 32, a camera at 100 px and a screen
        // 240 wide, first is 3 and last is min(340 / 32 + 1, columns) = 11, so columns 3 to 10 are
        // drawn.
        int first = Math.max((GameScreen2.cameraX >> 16) / width, 0);
        int last = Math.min(((GameScreen2.cameraX >> 16) + GameScreen2.screenWidth) / width + 1, indices.length);
        mojo.Gfx.translate(-GameScreen2.cameraX, -GameScreen2.cameraY);
        for (int i = first; i < last; i++) {
            // & 0xFF reads the byte unsigned, so 255 tile ids fit. 0 is skipped, and id - 1
            // indexes the section.
            int id = indices[i] & 0xFF;
            if (id != 0) {
                // i * width is shifted to 16.16 before the shift, as + and * bind tighter than <<.
                tiles.applySectionTransform(id - 1, Transforms.getScratchTransform(i * width << 16, posY));
            }
        }
    }
}
