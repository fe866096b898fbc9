/*
 * Decodes the actor definition list into a fresh 800-slot table and publishes it as
 * ActorDef.definitions only after every record is read. Each record starts with a 3-bit presence
 * mask that gates the optional level, flag and bonus fields.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class ActorDefLoader extends BaseEntry {

    @Override
    public final void readFields(DataReader reader) {
        ActorDef[] definitions = new ActorDef[800];
        int count = reader.readShort();
        for (int i = 0; i < count; i++) {
            ActorDef def = new ActorDef();
            int flags = reader.readBits(3);
            def.id = (short)reader.readShort();
            if ((flags & 1) != 0) {
                def.minLevel = (short)reader.readByte();
            }
            // Without flag 2 the mask stays -1, so every upgradeBit test in WeightedPicker passes;
            // with it, only the single bit 1 << byte is set.
            def.flagMask = -1;
            if ((flags & 2) != 0) {
                def.flagMask = (short)(1 << reader.readByte());
            }
            // Tier follows from the hundreds digit: id 250 gives tier 1.
            def.tier = (short)(def.id / 100 - 1);
            def.groupId = (short)reader.readShort();
            def.groupIndex = (short)reader.readShort();
            if ((flags & 4) != 0) {
                def.bonusValue = reader.readShort();
                def.bonusFlags = reader.readInt();
            }
            def.name = localize(reader.readAscii());
            int propCount = reader.readShort();
            def.properties = new String[propCount * 2];
            for (int p = 0; p < propCount; p++) {
                def.properties[p * 2 + 0] = localize(reader.readAscii());
                // Only keys go through localize; values are stored as read.
                def.properties[p * 2 + 1] = reader.readAscii();
            }
            int effectCount = reader.readShort();
            def.effects = new Modifier[effectCount];
            for (int e = 0; e < effectCount; e++) {
                Modifier effect = new Modifier();
                effect.readFields(reader);
                def.effects[e] = effect;
            }
            // Ids must lie in 100..899 or this store throws; a repeated id overwrites the earlier
            // record.
            definitions[def.id - 100] = def;
        }
        ActorDef.definitions = definitions;
    }
}
