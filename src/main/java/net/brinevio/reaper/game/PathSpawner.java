/*
 * Reads the base scene, then kind, speed and flip. Next comes a ShotPath whose x is always read
 * while y and z each follow a presence bit, and last a delay behind its own bit.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class PathSpawner extends SceneNode {

    byte kind;
    boolean flip;
    int speed;
    ShotPath path;
    int delay;

    @Override
    public final void readFields(DataReader in) {
        super.readFields(in);
        this.kind = (byte)in.readByte();
        this.speed = in.readInt();
        this.flip = in.readBoolean();
        ShotPath pattern = new ShotPath();
        pattern.x = in.readInt();
        if(in.readBit()) {
            pattern.y = in.readInt();
        }

        if(in.readBit()) {
            pattern.z = in.readInt();
        }

        this.path = pattern;
        if(in.readBit()) {
            this.delay = in.readShort();
        }

    }
}
