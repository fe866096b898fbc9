/*
 * Plain holder of a battle's kill count and two clear flags, filled and read elsewhere.
 */
package net.brinevio.reaper.game;

/**
 * What the last battle left for the scene that launched it: the enemies the hero killed and two
 * flags the hero raised during the run.
 */
public final class ResultData {
    public int enemiesDefeated;
    public boolean introCleared;
    public boolean tutorialCleared;
}
