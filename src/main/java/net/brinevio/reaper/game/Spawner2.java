/*
 * Reads the base scene reference, then an int spawn id and two bytes stored as short spawn
 * coordinates.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class Spawner2 extends SceneNode {

    int spawnId;
    short spawnX;
    short spawnY;


    @Override
    public final void readFields(DataReader in) {
        super.readFields(in);
        this.spawnId = in.readInt();
        this.spawnX = (short)in.readByte();
        this.spawnY = (short)in.readByte();
    }
}
