/*
 * Map entry definition. readFields registers the entry's name with NameTable and keeps the
 * returned key, then reads the base scene and a localized title and subtitle, in that stream
 * order. Runtime state is saved by write and restored by read on a BitStream, and both follow the
 * same presence mask.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public class EntityDef extends SceneNode {

    boolean pinned;

    // Key returned by NameTable for this entry's name
    long hashKey;

    public String title;

    public String subtitle;

    public short x;

    public short y;

    public short spriteId;

    public short markerId;

    public boolean revealed;

    public byte encounterBonus;

    public ActionTrigger arrivalEncounter;

    public ActionTrigger approachEncounter;

    public int score;


    @Override
    public final void readFields(DataReader stream) {
        String name = stream.readAscii();
        this.hashKey = NameTable.register(name, this);
        super.readFields(stream);
        this.title = localize(stream.readAscii());
        this.subtitle = localize(stream.readAscii());
    }

    // True if active or level is above zero
    public boolean hasEffect() {
        return encounterBonus > 0 || revealed;
    }

    // Writes the state: a bit mask, then the present parts
    public void write(BitStream out) {
        // Bit 1 is revealed and bit 2 a positive encounterBonus. Bits 4 and 8 mark the arrival and
        // approach triggers, which are saved only while revealed. For example, revealed with bonus
        // 3, an arrival trigger and no approach trigger gives mask 7, followed by the bonus and
        // then the arrival trigger.
        int bits = 0;
        int activeBits = bits | (this.revealed ? 1 : 0);
        int levelBits = activeBits | (this.encounterBonus > 0 ? 2 : 0);
        int primaryBits = levelBits | (this.revealed && this.arrivalEncounter != null ? 4 : 0);
        byte mask = (byte)(primaryBits | (this.revealed && this.approachEncounter != null ? 8 : 0));
        out.writeInt(mask);
        if((mask & 2) != 0) {
            out.writeInt(this.encounterBonus);
        }

        if((mask & 4) != 0) {
            this.arrivalEncounter.write(out);
        }

        if((mask & 8) != 0) {
            this.approachEncounter.write(out);
        }
    }

    // Reads the state written by write()
    public void read(BitStream in) {
        // Parts whose bit is clear are not assigned, so encounterBonus and the triggers keep their
        // current values. Triggers that are present are rebuilt as new ActionTrigger objects.
        byte mask = (byte)in.readInt();
        this.revealed = (mask & 1) != 0;
        if((mask & 2) != 0) {
            this.encounterBonus = (byte)in.readInt();
        }

        if((mask & 4) != 0) {
            this.arrivalEncounter = new ActionTrigger();
            this.arrivalEncounter.read(in);
        }

        if((mask & 8) != 0) {
            this.approachEncounter = new ActionTrigger();
            this.approachEncounter.read(in);
        }
    }
}
