/*
 * Pooled object holding one 16.16 position; obtain takes a copy from the static prototype's pool,
 * and set stores the position.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;

/**
 * Pooled marker the hero leaves at a safe spot (16.16 position) once no enemy has been seen for a
 * while.
 */
public final class Marker extends GameObject {
    /**
     * The prototype whose acquire gives out pooled Markers.
     */
    private static final Marker POOL = new Marker();
    private int posX;
    private int posY;

    public static Marker obtain() {
        return (Marker) POOL.acquire();
    }

    public final void set(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    @Override
    public BaseEntry newInstance() {
        return new Marker();
    }
}
