/*
 * Game configuration decoded from a data stream in one fixed order: movement and combat values,
 * six attack-rule lists, modifiers, unit profiles, a palette and two paired lookup tables.
 * readRules reads each rule list, filling unset fields from the previous rule. findRule picks a
 * rule by level. sampleLow and sampleHigh map a signed difficulty onto the lookup tables, and the
 * last object read is published as instance.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

// Configuration bundle read from data: dimensions, spawn rules, modifiers,
// unit profiles, palette and lookup tables.
public final class GameConfig extends BaseEntry {

  public int baseHealth, baseStrength;
  public int runSpeed, jumpLimit;
  public int jumpSpeed, doubleJumpSpeed;
  public int landingFriction, fallDamage;
  public int maxKnockSpeed;
  public int pushSpeed, reach;
  public int uppercutJump, slamMinHeight;

  public Spawn[] comboAttacks;
  public Spawn[] chargeAttacks;
  public Spawn[] uppercutAttacks;
  public Spawn[] slamAttacks;
  public Spawn[] stompAttacks;
  public Spawn[] whirlwindAttacks;
  public Modifier[] modifiers;

  public ModelData[] unitTypes;

  public byte[] palette;

  public byte[] lowTable;
  public byte[] highTable;

  public static GameConfig instance;

  @Override
  public final void readFields(DataReader r) {
    // instance is published before any field is read, so it is set even if reading fails partway.
    instance = this;
    baseHealth = r.readShort();
    baseStrength = r.readShort();
    runSpeed = r.readInt();
    jumpLimit = r.readInt();
    jumpSpeed = r.readInt();
    doubleJumpSpeed = r.readInt();
    landingFriction = r.readInt();
    fallDamage = r.readInt();
    maxKnockSpeed = r.readInt();
    pushSpeed = r.readShort();
    reach = r.readShort();
    uppercutJump = r.readInt();
    slamMinHeight = r.readInt();
    // These calls must follow the stream order. Each list starts again from readRules' default
    // seeds.
    comboAttacks = readRules(r);
    chargeAttacks = readRules(r);
    uppercutAttacks = readRules(r);
    slamAttacks = readRules(r);
    stompAttacks = readRules(r);
    whirlwindAttacks = readRules(r);
    //
    int a = r.readShort();
    Modifier[] buf = new Modifier[a];
    for (int i=0; i < a; i++) {
      Modifier modifier = new Modifier();
      modifier.readFields(r);
      buf[i] = modifier;
    }
    modifiers = buf;
    //
    a = r.readShort();
    // Thirty slots indexed by each profile's minorVersion, not by read order. Slots that no
    // profile names stay null, a later profile with the same minorVersion replaces the earlier
    // one, and a minorVersion outside 0..29 throws.
    ModelData[] profiles = new ModelData[30];
    for (int i=0; i < a; i++) {
      ModelData p = new ModelData();
      p.readFields(r);
      profiles[p.minorVersion] = p;
    }
    unitTypes = profiles;
    //
    byte[] reds = r.readByteArray(),
        greens = r.readByteArray(),
        blues = r.readByteArray();
    // Interleaves the channels into RGB triples, with the length taken from reds; e.g. reds {1,2},
    // greens {3,4} and blues {5,6} give {1,3,5,2,4,6}.
    byte[] bytes = new byte[3 * reds.length];
    a = 0;
    for (int i=0; i < reds.length; i++) {
      bytes[a++] = reds[i];
      bytes[a++] = greens[i];
      bytes[a++] = blues[i];
    }
    palette = bytes;
    // The count read is a number of byte pairs, so it is doubled. sample picks byte 0 or 1 of a
    // pair.
    bytes = new byte[2 * r.readShort()];
    r.readBytes(bytes, 0, bytes.length);
    lowTable = bytes;
    bytes = new byte[2 * r.readShort()];
    r.readBytes(bytes, 0, bytes.length);
    highTable = bytes;
  }

  private static Spawn[] readRules(DataReader r) {
    // Defaults for the first rule's fields that its presence flags leave unread.
    int count, prevCooldown = 5, prevWidth = 100, prevHeight = 100, prevCost = 0, prevEffect = -1, prevHitEffect = -1;
    Spawn[] list = new Spawn[count = r.readShort()];
    for (int i=0; i < count; i++) {
      Spawn rule = new Spawn();
      rule.cooldown = prevCooldown;
      rule.width = prevWidth;
      rule.height = prevHeight;
      rule.cost = prevCost;
      rule.effect = prevEffect;
      rule.hitEffect = prevHitEffect;
      rule.readFields(r);
      list[i] = rule;
      // Each rule's final values seed the next rule, so the stream only needs to carry changes.
      prevCooldown = rule.cooldown;
      prevWidth = rule.width;
      prevHeight = rule.height;
      prevCost = rule.cost;
      prevEffect = rule.effect;
      prevHitEffect = rule.hitEffect;
    }
    return list;
  }

  /**
   * Scans from the end for the last rule whose cost is at or below level. rules[0] is returned
   * without a cost check, and an empty array throws. E.g. costs {0,5,9} and level 7 give rules[1].
   */
  public static Spawn findRule(Spawn[] rules, int level) {
    for (int i = rules.length - 1; i > 0; i--) {
      Spawn r = rules[i];
      if (level >= r.cost) return r;
    }
    return rules[0];
  }

  public final int sampleLow(int threshold) {
    return sample(threshold, 0);
  }

  public final int sampleHigh(int threshold) {
    return sample(threshold, 1);
  }

  /**
   * Zero gives 0. A negative threshold indexes lowTable by its magnitude and a positive one
   * indexes highTable, clamped to the last pair. E.g. 5 on a three-pair table reads pair 2, and -1
   * reads pair 0 of lowTable.
   */
  private int sample(int threshold, int position) {
    if (threshold == 0) return 0;
    byte[] table;
    if (threshold < 0) {
      threshold = Math.abs(threshold);
      table = lowTable;
    } else {
      table = highTable;
    }
    threshold = MathUtil.clampToRange(threshold - 1, 0, table.length/2 - 1);
    return table[threshold*2 + position];
  }

}
