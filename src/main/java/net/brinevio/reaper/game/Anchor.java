/*
 * Holds the anchor bit for the bottom edge; 8 is the same bit Image.anchorY tests for bottom
 * alignment.
 */
package net.brinevio.reaper.game;

/**
 * Anchor bits of a widget.
 */
public final class Anchor {
    public static final int BOTTOM = 8;
}
