/*
 * Holds the three values a ShotEmitter passes to Hero.collide.
 */
package net.brinevio.reaper.game;

/**
 * The path of a ShotEmitter as a PathSpawner node reads it: x always, y and z when present.
 */
public final class ShotPath {
    public int x;
    public int y;
    public int z;
}
