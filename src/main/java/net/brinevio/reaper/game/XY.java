package net.brinevio.reaper.game;

/**
 * A point. Only FigurePart makes one.
 */
public final class XY {
}
