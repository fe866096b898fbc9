/*
 * Carries the per-level inputs that MapView.enter reads: the layout seed and stream, plus the
 * counters that scaleReward rescales.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.ComparableBase;
import mojo.RenderState;

public final class MapContext extends ComparableBase {

    public long seed;
    public int baseValue;
    public int remaining;
    public int percent;
    public int cooldown;
    public BitStream stream;

    public final void setup(long seed, BitStream stream) {
        this.seed = seed;
        this.stream = stream;
    }

    /**
     * Rescales only the percent share of remaining by the curve's 16.16 integer multiplier:
     * remaining 500, percent 200 and multiplier 150 give 600 and 300.
     */
    public final void scaleReward() {
        RenderState curve = (RenderState) BaseEntry.get(8);
        int[] values = curve.sample(baseValue);
        int multiplier = values[0] >> 16;
        int base = remaining - percent;
        int scaled = multiplier * percent / 100;
        remaining = base + scaled;
        percent = scaled;
        cooldown = Math.max(cooldown - 3, 0);
    }
}
