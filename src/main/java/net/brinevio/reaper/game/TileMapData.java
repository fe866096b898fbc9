/*
 * Reads, in stream order, a short width, a byte array of tile flags and a short section id.
 * TileMapLayer reads its indices from the same stream right after.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

/**
 * Tileset of a level's tile layer, read inline by TileMapLayer: the column width in px, one flag
 * byte per tile (bit 0 = solid) and the figure section whose frames draw the tiles.
 */
public final class TileMapData {
    public int width;
    public byte[] pixels;
    public int section;

    public final void readFrom(DataReader in) {
        width = in.readShort();
        pixels = in.readByteArray();
        section = in.readShort();
    }
}
