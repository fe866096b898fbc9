package net.brinevio.reaper.game;

import mojo.BaseEntry;

/**
 * Data entry of the game package (type in NameTable.createEntry). Nothing reads its values.
 */
public final class FontStyle extends BaseEntry {
}
