/*
 * Holds the sizing shared by open-addressing hash maps: a logical capacity, an odd slot count of
 * about capacity*100/load, and a probe step of half the slots. ensureCapacity grows all three
 * before asking the subclass to rehash its arrays.
 */
package net.brinevio.reaper.game;

public abstract class HashBase {
   private int loadPercent;
   private int capacity;
   protected int slotCount;
   protected int probeStep;
   protected int size;

   public HashBase(int initialCapacity, int maxLoad) {
      this.loadPercent = Math.min(maxLoad, 80);
      this.capacity = Math.max(initialCapacity, 16);
      // With the defaults 16 and 30 this gives 1600/30 = 53 slots, already odd, and a step of 26;
      // a maxLoad of 0 throws ArithmeticException.
      this.slotCount = (this.capacity * 100 / maxLoad | 1);
      this.probeStep = this.slotCount / 2;
   }

   public final void ensureCapacity(int minSize) {
      if (minSize > this.capacity) {
         int newCapacity = Math.max(minSize, this.capacity * 2);
         int newSlotCount = newCapacity * 100 / this.loadPercent | 1;
         int oldSlotCount = this.slotCount;
         // The new sizes are stored before rehash because the subclasses' hashing reads slotCount
         // and probeStep; the old count is saved first so the old arrays can still be walked.
         this.capacity = newCapacity;
         this.slotCount = newSlotCount;
         this.probeStep = newSlotCount / 2;
         this.rehash(oldSlotCount, newSlotCount);
      }
   }

   protected abstract void rehash(int oldSlotCount, int newSlotCount);
}
