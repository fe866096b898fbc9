/*
 * Holds one player's progress for saving and loading. Timer, credit, level, experience and skill
 * points live in IdPool slots whose handles are kept here. Unit counts, the known list and level
 * slots are stored xored with seed, so every array read and write goes through seed. init must run
 * first: it builds the shared threshold table once, allocates slots and arrays, and calls reset
 * for the starting values. save and load share one field order, and load expects the state that
 * reset leaves.
 */
package net.brinevio.reaper.game;

import mojo.Platform;

// Player progress: timer, credit, experience and level, unit counts, known list and
// level slots. Values are kept masked, through IdPool handles or xor with a
// per-session seed.
public final class PlayerStats {

  /**
   * Experience bounds of the current level and the next, refreshed by tryLevelUp.
   */
  public int threshold, nextThreshold;

  // xor mask for values kept in arrays
  private int seed;

  /**
   * Sizes: 30 unit counts, matching GameConfig's 30 profile slots, 48 known entries and 8 level
   * slots.
   */
  private int[] unitCounts, knownList, levelSlots;
  private int skillPoints, knownCount;
  /**
   * These hold IdPool handles, not values, and are read through IdPool.get.
   */
  private int timer, credit, level, experience;
  private int victories, enemiesDefeated;

  private int losses, creditEarned;
  private int difficulty;
  private GameConfig config;

  /**
   * Cumulative experience needed per level, shared by all instances and built on the first init.
   */
  private static int[] levelThresholds;

  public final void init(GameConfig conf) {
    seed = IdPool.nextRandom();
    if (levelThresholds == null) {
      // Index 0 stays 0 and each later index adds one increment from THRESHOLDS, the last
      // increment repeating past its end; e.g. increments {10,20} give {0,10,30,50,70,...}.
      int[] thresholds = new int[61];
      int[] l = LevelThresholds.THRESHOLDS;
      int i, t, s = l.length - 1;
      t = l[0];
      for (i=1; i < thresholds.length; i++) {
        thresholds[i] = t;
        t += l[Math.min(i, s)];
      }
      levelThresholds = thresholds;
    }
    this.config = conf;
    skillPoints = IdPool.acquire(0);
    unitCounts = new int[30];
    knownList = new int[48];
    levelSlots = new int[8];
    timer = IdPool.acquire(0);
    credit = IdPool.acquire(0);
    level = IdPool.acquire(0);
    experience = IdPool.acquire(0);
    reset();
  }

  public final void reset() {
    IdPool.set(timer, 0);
    IdPool.set(credit, 1000);
    IdPool.set(level, 0);
    IdPool.set(experience, 0);
    // Level 0 bounds are the first two table entries.
    threshold = levelThresholds[0];
    nextThreshold = levelThresholds[1];
    difficulty = 0;
    IdPool.set(skillPoints, 0);
    for (int i=0; i < unitCounts.length; i++) {
      // seed ^ 0 stores a masked zero; a plain 0 would read back as seed.
      unitCounts[i] = seed ^ 0;
    }
    knownCount = 0;
    // Starting state: known values 801 and 201, also placed in slots 7 and 1.
    addKnown(801);
    addKnown(201);
    for (int i=0; i < levelSlots.length; i++) {
      levelSlots[i] = seed ^ 0;
    }
    setLevelSlot(7, 801);
    setLevelSlot(1, 201);
    creditEarned = 0;
    enemiesDefeated = 0;
    victories = 0;
    losses = 0;
  }

  public final void save(BitStream s) {
    // Widths and order must match load. Array values are unmasked before writing, so a save can
    // load under a different seed.
    s.writeShort(IdPool.get(timer));
    s.writeInt(IdPool.get(credit));
    s.writeInt(IdPool.get(experience));
    s.writeByte(difficulty);
    s.writeByte(IdPool.get(skillPoints));
    s.writeByte(unitCounts.length);
    for (int i=0; i < unitCounts.length; i++) {
      s.writeByte(unitCounts[i] ^ seed);
    }
    s.writeByte(knownCount);
    for (int i=0; i < knownCount; i++) {
      s.writeInt(knownList[i] ^ seed);
    }
    s.writeByte(levelSlots.length);
    for (int i=0; i < levelSlots.length; i++) {
      s.writeInt(levelSlots[i] ^ seed);
    }
    s.writeInt(creditEarned);
    s.writeShort(enemiesDefeated);
    s.writeInt(victories);
    s.writeInt(losses);
  }

  public final void load(BitStream s) {
    // The timer is rounded up to a multiple of 4, e.g. 5 becomes 8, the same rounding setTimer
    // applies.
    IdPool.set(timer, (s.readShort() + 3) & ~3);
    IdPool.set(credit, s.readInt());
    // XP is added rather than set, so this expects XP at 0 (as after reset). Level and
    // thresholds are recomputed from it.
    tryLevelUp(s.readInt());
    difficulty = s.readByte();
    IdPool.set(skillPoints, s.readByte());
    ModelData[] up = config.unitTypes;
    for (int i=0, l=s.readByte(); i < l; i++) {
      // Each count is capped at its profile's majorVersion. The stored length drives the loop, so
      // a length above 30 would index past the array.
      unitCounts[i] = Math.min(s.readByte(), up[i].majorVersion) ^ seed;
    }
    knownCount = s.readByte();
    for (int i=0; i < knownCount; i++) {
      knownList[i] = s.readInt() ^ seed;
    }
    for (int i=0, l=s.readByte(); i < l; i++) {
      levelSlots[i] = s.readInt() ^ seed;
    }
    creditEarned = s.readInt();
    enemiesDefeated = s.readShort();
    victories = s.readInt();
    losses = s.readInt();
  }

// TIMER --------------------------------------------------------------------

  public final int getTimer() { return IdPool.get(timer); }
  /**
   * Adds rather than sets, after rounding t up to a multiple of 4; e.g. 6 adds 8.
   */
  public final void setTimer(int t) { IdPool.add(timer, (t + 3) & ~3); }

// CREDIT --------------------------------------------------------------------

  public final int getCredit() { return IdPool.get(credit); }
  /**
   * Positive amounts are also earned. Negative ones clamp the credit at 0, e.g. 30 plus -50 gives
   * 0.
   */
  public final void addCredit(int amount) {
    if (amount > 0) {
      this.creditEarned += amount;
      IdPool.add(this.credit, amount);
    } else {
      amount = Math.max(IdPool.get(this.credit) + amount, 0);
      IdPool.set(this.credit, amount);
    }
  }
  public final void spendCredit(int amount) {
    IdPool.add(this.credit, -amount);
  }

// UNITS --------------------------------------------------------------------

  public final void incUnit(int index) {
    // Unmask, increment, remask. Each increment also takes one skill point.
    unitCounts[index] ^= seed;
    unitCounts[index]++;
    unitCounts[index] ^= seed;
    IdPool.add(skillPoints, -1);
  }

  public final int getUnit(int index) {
    return unitCounts[index] ^ seed;
  }

// STATS --------------------------------------------------------------------

  public final void addSkillPoint(int bonus) {
    IdPool.add(skillPoints, 1);
  }

  public final int getSkillPoints() {
    return IdPool.get(skillPoints);
  }

  /**
   * Sums every unmasked unit count.
   */
  public final int totalUnits() {
    int max = 0;
    for (int i=0; i < unitCounts.length; i++) {
      max += unitCounts[i] ^ seed;
    }
    return max;
  }

  /**
   * True when some unit count is below its profile's majorVersion, the same cap load applies. It
   * reads all 30 profile slots.
   */
  public final boolean hasUnmetGoal() {
    boolean a = false;
    ModelData[] units = config.unitTypes;
    for (int i=0; i < 30; i++) {
      ModelData u = units[i];
      if (getUnit(i) < u.majorVersion) {
        a = true;
        break;
      }
    }
    return a;
  }

// LEVEL --------------------------------------------------------------------

  public final void changeLevel(int delta) {
    // While difficulty is above zero, any decrease drops it by a fixed 4 and stops at 0, whatever
    // the size of delta. Otherwise delta is added and clamped to the table pair counts; e.g. 3 low
    // pairs and 5 high pairs allow -3..5.
    if (difficulty > 0 && delta < 0) {
      difficulty = Math.max(difficulty - 4, 0);
    } else {
      GameConfig c = this.config;
      difficulty = MathUtil.clampToRange(difficulty + delta, -c.lowTable.length / 2, c.highTable.length / 2);
    }
  }

  public final int scale(int i) {
    // Percentage boost from highTable; e.g. a sample of 20 turns 50 into 120 * 50 / 100 = 60.
    return (config.sampleHigh(difficulty) + 100) * i / 100;
  }

  public final int getLevelValue() {
    // Low-table byte for the current difficulty, 0 at difficulty 0.
    return config.sampleLow(difficulty);
  }

// LEVELING UP --------------------------------------------------------------

  public final int getExperience() {
    return IdPool.get(experience);
  }

  public final int getLevelIndex() {
    return IdPool.get(level);
  }

  public final boolean tryLevelUp(int experience) {
    // Experience is added even when the method returns false.
    int align = IdPool.add(this.experience, experience);
    if (align < nextThreshold) return false;
    // Level 60 is the cap. Experience keeps growing but the level stays.
    if (IdPool.get(level) == 60) return false;
    int l = 1;
    // Moves l past every threshold at or below the experience total, stopping at the table length
    // of 61.
    while (l < levelThresholds.length && align >= levelThresholds[l]) {
      l++;
    }
    // The highest index whose threshold is at or below XP. With {0,10,30,50}, XP 35 gives
    // level 2, threshold 30 and next 50.
    l -= 1;
    IdPool.set(level, l);
    // There is no index 61, so at level 60 the bounds stay on the last step, entries 59 and 60.
    if (l == 60) {
      threshold = levelThresholds[l - 1];
      nextThreshold = levelThresholds[l];
    } else {
      threshold = levelThresholds[l];
      nextThreshold = levelThresholds[l + 1];
    }
    return true;
  }

// KNOWN LIST ---------------------------------------------------------------

  public final int getKnownCount() {
    return knownCount;
  }

  public final int getKnown(int index) {
    return knownList[index] ^ seed;
  }

  public final void addKnown(int hash) {
    // Appends a masked value without checking for duplicates, so the same value can appear twice.
    knownList[knownCount++] = hash ^ seed;
  }

  /**
   * Removes only the first match, shifting later entries down one place to keep their order and
   * storing a masked zero in the freed tail slot.
   */
  public final void removeKnown(int pid) {
    for (int i=0; i < knownCount; i++) {
      if ((knownList[i] ^ seed) == pid) {
        if (i != --knownCount) {
          Platform.copyInts(knownList, i + 1, knownList, i, knownCount - i);
        }
        knownList[knownCount] = 0 ^ seed;
        break;
      }
    }
  }

  public final boolean containsKnown(int hash) {
    boolean z = false;
    for (int i=0; i < knownCount; i++) {
      if ((knownList[i] ^ seed) == hash) {
        z = true;
        break;
      }
    }
    return z;
  }

  public final int countInGroup(int group) {
    int total = 0;
    for (int i=0; i < knownCount; i++) {
      // A value's group is value / 100 - 1; e.g. 801 is in group 7 and 201 in group 1.
      if ((knownList[i] ^ seed) / 100 - 1 == group) {
        total++;
      }
    }
    return total;
  }

  public final int firstInGroup(int group) {
    // Returns the first value in the group in list order, or 0 when there is none.
    int hash = 0;
    for (int i=0; i < knownCount; i++) {
      int k = knownList[i] ^ seed;
      if (k / 100 - 1 == group) {
        hash = k;
        break;
      }
    }
    return hash;
  }

  public final int getCreditEarned() {
    return creditEarned;
  }

  public final int getEnemiesDefeated() {
    return enemiesDefeated;
  }

// LEVEL SLOTS --------------------------------------------------------------

  public final void setLevelSlot(int slot, int value) {
    levelSlots[slot] = value ^ seed;
  }

  public final int getLevelSlot(int slot) {
    return levelSlots[slot] ^ seed;
  }

// LIFE AND DEATH -----------------------------------------------------------

  public final int getLosses() {
    return losses;
  }

  public final int getVictories() {
    return victories;
  }

  public final void addVictory() {
    victories += 1;
  }

  public final void addLoss() {
    losses += 1;
  }

  public final void addEnemiesDefeated(int value) { enemiesDefeated += value; }

}
