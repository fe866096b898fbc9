/*
 * Holds one actor definition per id in a static table that the loader fills; forId maps ids 100 to
 * 899 onto slots 0 to 799 and returns null outside that range.
 */
package net.brinevio.reaper.game;

import mojo.ComparableBase;

public final class ActorDef extends ComparableBase {

    static ActorDef[] definitions;

    public short id;
    public short tier;
    public short flagMask;
    public short minLevel;
    public short groupId;
    public short groupIndex;
    public int bonusValue;
    public int bonusFlags;
    public String name;
    public String[] properties; // pairs: [key, value]

    public static ActorDef forId(int id) {
        int i  = id - 100;
        if (i < 0 || i >= 800) {
            return null;
        }
        return definitions[i];
    }

    public Modifier[] effects;
}
