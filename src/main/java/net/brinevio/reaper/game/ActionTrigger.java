/*
 * An action trigger's data in two encodings. readFields reads the data-file layout, where entity,
 * flagsA and linkedQuest are each present only after a set flag bit. write and read carry a fixed
 * BitStream layout, and the two must keep the same field order.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public class ActionTrigger extends Trigger {
  public EntityDef entity;
  public MapView spriteSet;
  public short x;
  public short[] path;
  public short flagsA;
  public short flagsB;
  public String label;
  public Quest linkedQuest;
  public short speed = 60;

  public ActionTrigger() {
  }

  /**
   * x and speed are not part of this layout, so speed keeps its default of 60 and x stays 0.
   */
  @Override
  public void readFields(DataReader data) {
    if (data.readBit()) {
      this.entity = (EntityDef) data.readObject();
    }
    this.spriteSet = (MapView) data.readObject();
    this.path = data.readShortArray();

    if (data.readBit()) {
      this.flagsA = (short) data.readUnsignedByte();
    }
    this.flagsB = (short) data.readByte();
    this.label = localize(data.readAscii());

    if (data.readBit()) {
      this.linkedQuest = (Quest) data.readObject();
    }
  }

  public final void write(BitStream output) {
    // spriteSet must be set before write, since its sourceId is read directly; read turns this id
    // back into an object through NameTable.lookup.
    output.writeLong(this.spriteSet.sourceId);
    output.writeShort(this.x);
    output.writeShort(this.speed);
    output.writeShortArray(this.path);
    output.writeShort(this.flagsA);
    output.writeShort(this.flagsB);
    output.writeString(this.label);
    // A missing quest is written as 0.
    output.writeLong(this.linkedQuest == null ? 0L : this.linkedQuest.id);
  }

  public final void read(BitStream input) {
    this.spriteSet = (MapView) NameTable.lookup(input.readLong());
    this.x = (short) input.readShort();
    this.speed = (short) input.readShort();
    this.path = input.readShortArray();
    this.flagsA = (short) input.readShort();
    this.flagsB = (short) input.readShort();
    this.label = localize(input.readString());
    linkedQuest = (Quest) NameTable.lookup(input.readLong());
  }
}
