package net.brinevio.reaper.game;

/**
 * Shared layouts.
 */
public final class Layouts {
    /**
     * Stacks children top to bottom with no gap.
     */
    public static final Layout LIST = new BoxLayout(0, 2);
}
