package net.brinevio.reaper.game;

// Result struct for spawn data
public final class MotionState {
    /**
     * Filled by Animation2.evaluate() in one shared instance; the next call overwrites every
     * field.
     */
    public int posX; // Spawn X position (world coordinates, fixed-point)
    public int posY; // Spawn Y position (world coordinates, fixed-point)
    public int velX; // Direction X (fixed-point)
    public int velY; // Direction Y (fixed-point)
    public int extent; // Speed (fixed-point)
    public int size; // Size of the owner's sprite (its unsigned height scale, fixed-point)
    public int speedScale; // From owner.fixedOne()
}
