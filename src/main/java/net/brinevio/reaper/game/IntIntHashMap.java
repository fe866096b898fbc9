/*
 * Stores int-to-int pairs in parallel arrays, with key 0 marking an empty slot, so a zero key
 * lives in separate fields. put hashes the key, probes by HashBase's fixed step and inserts only
 * when the key is absent. HashBase calls rehash when size + 1 would exceed capacity.
 */
package net.brinevio.reaper.game;

/**
 * Open-addressing hash map with int keys and int values.
 * Uses primitive int[] storage — no boxing.
 */
public final class IntIntHashMap extends HashBase {
   private int[] keys;
   private int[] values;
   /**
    * Key 0 cannot sit in keys because 0 means empty there; it is tracked here and is not counted
    * in size.
    */
   private boolean hasZeroKey;
   private int zeroValue;

   public IntIntHashMap() {
      this(16, 30);
   }

   public IntIntHashMap(int initialCapacity, int maxLoad) {
      super(initialCapacity, maxLoad);
      this.keys = new int[this.slotCount];
      this.values = new int[this.slotCount];
   }

   public final void clear() {
      for(int i = 0; i < this.slotCount; i++) {
         // Only keys are zeroed: stale values cannot be reached because put and rehash test keys
         // before reading values.
         this.keys[i] = 0;
      }

      this.size = 0;
      this.hasZeroKey = false;
   }

   @Override
   protected final void rehash(int oldSlotCount, int newSlotCount) {
      int[] oldKeys = this.keys;
      int[] oldValues = this.values;
      this.keys = new int[newSlotCount];
      this.values = new int[newSlotCount];

      for(int i = 0; i < oldSlotCount; i++) {
         if (oldKeys[i] != 0) {
            int key = oldKeys[i];
            int value = oldValues[i];
            int slot = this.hashSlot(key);

            // The fresh arrays hold no duplicates, so the first empty slot on the probe path is
            // the destination.
            while(this.keys[slot] != 0) {
               slot = this.nextSlot(slot);
            }

            this.keys[slot] = key;
            this.values[slot] = value;
         }
      }
   }

   /**
    * Puts key → value. Returns the existing value if key was already present,
    * otherwise returns newValue.
    */
   public final int put(int key, int newValue) {
      // A zero key keeps its first value; later puts return it without overwriting, the same as
      // the nonzero path.
      if (key == 0) {
         if (!this.hasZeroKey) {
            this.hasZeroKey = true;
            this.zeroValue = newValue;
         }
         return this.zeroValue;
      }

      this.ensureCapacity(this.size + 1);

      int slot = this.hashSlot(key);
      while(true) {
         if (this.keys[slot] == 0) {
            // Not found is encoded as -slot-1 so that slot 0 stays distinct from a hit; e.g. empty
            // slot 5 becomes -6 and is decoded below.
            slot = -slot - 1;
            break;
         }
         if (this.keys[slot] == key) {
            break;
         }
         slot = this.nextSlot(slot);
      }

      if (slot >= 0) {
         return this.values[slot];
      }

      this.size++;
      slot = -slot - 1;
      this.keys[slot] = key;
      this.values[slot] = newValue;
      return newValue;
   }

   private int hashSlot(int key) {
      // Clearing the sign bit keeps the remainder non-negative; e.g. key 100 with 53 slots gives
      // 47, and the next probe is (47+26)%53 = 20.
      return (key & 0x7FFFFFFF) % this.slotCount;
   }

   private int nextSlot(int slot) {
      return (slot + this.probeStep) % this.slotCount;
   }
}
