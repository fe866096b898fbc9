package net.brinevio.reaper.game;

/**
 * Open-addressing hash map with long keys and Object values.
 * Long keys cannot be 0 (used as empty sentinel).
 */
public final class LongObjectHashMap extends HashBase {
   private long[] keys;
   private Object[] values;

   public LongObjectHashMap() {
      this(16, 30);
   }

   public LongObjectHashMap(int initialCapacity, int maxLoad) {
      super(initialCapacity, maxLoad);
      this.keys = new long[this.slotCount];
      this.values = new Object[this.slotCount];
   }

   @Override
   protected final void rehash(int oldSlotCount, int newSlotCount) {
      long[] oldKeys = this.keys;
      Object[] oldValues = this.values;
      this.keys = new long[newSlotCount];
      this.values = new Object[newSlotCount];

      for(int i = 0; i < oldSlotCount; i++) {
         if (oldKeys[i] != 0L) {
            long key = oldKeys[i];
            Object value = oldValues[i];
            int slot = this.hashSlot(key);

            while(this.keys[slot] != 0L) {
               // Must use the same stride as findSlot, or entries moved here would not be found
               // later.
               slot = (slot + this.probeStep) % this.slotCount;
            }

            this.keys[slot] = key;
            this.values[slot] = value;
         }
      }
   }

   /**
    * Puts key → value. Returns the old value if key existed, null otherwise.
    */
   public final Object put(long key, Object newValue) {
      // Grows before findSlot, because a rehash would invalidate the slot it returns.
      this.ensureCapacity(this.size + 1);

      int slot = this.findSlot(key);
      Object oldValue;
      if (slot >= 0) {
         oldValue = this.values[slot];
         // Unlike IntIntHashMap.put, the value of an existing key is replaced.
         this.values[slot] = newValue;
      } else {
         this.size++;
         slot = -slot - 1;
         this.keys[slot] = key;
         this.values[slot] = newValue;
         oldValue = null;
      }

      return oldValue;
   }

   /**
    * Returns null both for a missing key and for a key stored with a null value.
    */
   public final Object get(long key) {
      int slot = this.findSlot(key);
      return slot >= 0 ? this.values[slot] : null;
   }

   private int findSlot(long key) {
      int slot = this.hashSlot(key);

      // Probe until we find the key or an empty slot
      while(this.keys[slot] != 0L) {
         if (this.keys[slot] == key) {
            return slot;
         }
         slot = (slot + this.probeStep) % this.slotCount;
      }

      // Not found — return bitwise-negated slot index
      return -slot - 1;
   }

   private int hashSlot(long key) {
      // Folds the high 32 bits into the low ones, so keys that differ only in the upper half
      // spread out. The mask clears the sign so % stays non-negative.
      return ((int)(key >> 32 ^ key) & 0x7FFFFFFF) % this.slotCount;
   }
}
