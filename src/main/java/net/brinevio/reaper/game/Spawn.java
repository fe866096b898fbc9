package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

// Spawn rule; GameConfig seeds the fields a rule leaves unset from the
// previous rule in its list.
public final class Spawn extends BaseEntry {

  public int count;
  public int gap;
  public int pressure;
  /** Level from which the rule applies, see GameConfig.findRule. */
  public int threshold;
  public int variant;
  public int kind;

  public final AttackPattern effects = new AttackPattern();

  public short x, y, z;

  public boolean flag;

  @Override
  public final void read(DataReader r) {
    effects.read(r);
    // Six presence bits. Only flagged fields are read; the others keep the values readRules
    // seeded. x, y and z are always read.
    int flags = r.readBits(6);
    if ((flags & 1) != 0) count = r.readShort();
    if ((flags & 2) != 0) gap = r.readShort();
    if ((flags & 4) != 0) {
      pressure = r.readShort();
    }
    // Stored as a byte and shifted into 16.16 fixed point, e.g. 3 becomes 0x30000.
    if ((flags & 8) != 0) threshold = r.readByte() << 16;
    if ((flags & 16) != 0) variant = r.readShort();
    if ((flags & 32) != 0) kind = r.readShort();
    x = (short) r.readShort();
    y = (short) r.readShort();
    z = (short) r.readShort();
  }

}
