/*
 * Reads the base scene reference, then an int spawn time and a looping flag.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class SpawnPoint extends SceneNode {

    int spawnTime;

    boolean looping;


    @Override
    public final void readFields(DataReader in) {
        super.readFields(in);
        this.spawnTime = in.readInt();
        this.looping = in.readBoolean();
    }
}
