/*
 * Maps object keys to object values in parallel arrays, with a null key marking an empty slot. get
 * and put go through findSlot. findSlot probes from Platform.hashOf by HashBase's fixed step and
 * compares keys with Platform.equalsSafe. It returns the matching slot, or -slot-1 for the empty
 * slot where the key would go. put grows the table through ensureCapacity before searching.
 */
package net.brinevio.reaper.game;

import mojo.Platform;

/**
 * Open-addressing hash map with Object keys and Object values.
 * Uses null as the empty-slot marker.
 */
public final class ObjectHashMap extends HashBase {
   private Object[] keys;
   private Object[] values;

   public ObjectHashMap() {
      this(16, 30);
   }

   private ObjectHashMap(int initialCapacity, int maxLoad) {
      super(16, 30);
      this.keys = new Object[this.slotCount];
      this.values = new Object[this.slotCount];
   }

   public final void clear() {
      for(int i = 0; i < this.slotCount; i++) {
         this.keys[i] = null;
         // Values are nulled as well, so the cleared map no longer holds references to them.
         this.values[i] = null;
      }
      this.size = 0;
   }

   public final boolean isEmpty() {
      return this.size == 0;
   }

   @Override
   protected final void rehash(int oldSlotCount, int newSlotCount) {
      Object[] oldKeys = this.keys;
      Object[] oldValues = this.values;
      this.keys = new Object[newSlotCount];
      this.values = new Object[newSlotCount];

      for(int i = 0; i < oldSlotCount; i++) {
         if (oldKeys[i] != null) {
            Object key = oldKeys[i];
            Object value = oldValues[i];
            int slot = this.hashSlot(key);

            while(this.keys[slot] != null) {
               slot = this.nextSlot(slot);
            }

            this.keys[slot] = key;
            this.values[slot] = value;
         }
      }
   }

   public final Object get(Object key) {
      int slot = this.findSlot(key);
      // Returns null both for a missing key and for a key mapped to null.
      return slot >= 0 ? this.values[slot] : null;
   }

   public final Object put(Object key, Object newValue) {
      // Growing before the search matters: a rehash after findSlot would leave the returned index
      // pointing into the old layout.
      this.ensureCapacity(this.size + 1);

      int slot = this.findSlot(key);
      Object oldValue;
      if (slot >= 0) {
         oldValue = this.values[slot];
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

   private int nextSlot(int slot) {
      return (slot + this.probeStep) % this.slotCount;
   }

   private int hashSlot(Object obj) {
      return (Platform.hashOf(obj) & 0x7FFFFFFF) % this.slotCount;
   }

   private int findSlot(Object key) {
      int slot = this.hashSlot(key);

      while(this.keys[slot] != null) {
         if (Platform.equalsSafe(this.keys[slot], key)) {
            return slot;
         }
         slot = this.nextSlot(slot);
      }

      // The empty slot is encoded as -slot-1, so any negative result means the key is absent, and
      // put decodes it back to the insert position.
      return -slot - 1;
   }

   public final Object[] keyArray() {
      Object[] result = new Object[this.size];
      int idx = 0;

      // keys.length equals slotCount here. The non-null keys are collected in slot order, not
      // insertion order, filling exactly size entries.
      for(int i = 0; i < this.keys.length; i++) {
         if (this.keys[i] != null) {
            result[idx] = this.keys[i];
            idx++;
         }
      }

      return result;
   }
}
