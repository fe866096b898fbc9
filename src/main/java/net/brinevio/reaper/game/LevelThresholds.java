/*
 * A shared constant table of 60 values, built once when the interface is initialised.
 */
package net.brinevio.reaper.game;

public interface LevelThresholds {
    int[] THRESHOLDS = buildThresholds();

    /**
     * The values never decrease from one entry to the next, and some values repeat in runs, such
     * as eight entries of 2600.
     */
    static int[] buildThresholds() {
        short[] deltaTable = { 891, 891, 891, 891, 891, 891, 892, 895 };
        return new int[]{300, 700, 1200, 1800, 2400, 2600, 2600, 2600, 2600, 2600, 2600, 2600, 2600, 2700, 2700, 2700,
                2700, 2700, 2700, 2700, 3900, 3900, 3900, 3900, 3900, 4400, 4400, 4400, 4500, 4500, 5400, 5400, 5400,
                5500, 5500, 6600, 6600, 6600, 6700, 6700, 7600, 7800, 8000, 8200, 8400, 8600, 8800, 9200, 9800, 10400,
                11000, 12000, 13000, 14000, 15000, 18000, 21000, 24000, 27000, 30000};
    }
}
