package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

// Spawn rule; GameConfig seeds the fields a rule leaves unset from the
// previous rule in its list.
public final class Spawn extends BaseEntry {

  public int cooldown;
  public int width;
  public int height;
  /** Level from which the rule applies, see GameConfig.findRule. */
  public int cost;
  public int effect;
  public int hitEffect;

  public final AttackPattern damage = new AttackPattern();

  public short sound, hitSound, z;

  public boolean free;

  @Override
  public final void readFields(DataReader r) {
    damage.readFields(r);
    // Six presence bits. Only flagged fields are read; the others keep the values readRules
    // seeded. sound, hitSound and z are always read.
    int flags = r.readBits(6);
    if ((flags & 1) != 0) cooldown = r.readShort();
    if ((flags & 2) != 0) width = r.readShort();
    if ((flags & 4) != 0) {
      height = r.readShort();
    }
    // Stored as a byte and shifted into 16.16 fixed point, e.g. 3 becomes 0x30000.
    if ((flags & 8) != 0) cost = r.readByte() << 16;
    if ((flags & 16) != 0) effect = r.readShort();
    if ((flags & 32) != 0) hitEffect = r.readShort();
    sound = (short) r.readShort();
    hitSound = (short) r.readShort();
    z = (short) r.readShort();
  }

}
