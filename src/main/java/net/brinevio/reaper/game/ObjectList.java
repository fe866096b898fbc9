/*
 * Growable array of object references used both as a list and as a stack. push, pop and peek work
 * at the end, and remove and removeSwap delete by identity. addAll, shuffle and sort act on the
 * live range up to count. pop, clear and both removals null the slots they vacate, so removed
 * objects are not kept alive by the array.
 */
package net.brinevio.reaper.game;

import mojo.ByteUtils;
import mojo.ComparableBase;
import mojo.Platform;

/**
 * Growable array-based list for game objects.
 */
public final class ObjectList {
   private Object[] items;
   private int count;

   public ObjectList() {
      this(16);
   }

   public ObjectList(int initialCapacity) {
      this.items = new Object[initialCapacity];
   }

   public final void ensureCapacity(int minCapacity) {
      // Grows when minCapacity reaches the length, not only when it exceeds it; e.g. with length
      // 16 and count 15, a push asks for 16 and gets max(16, 34) = 34 slots.
      if (minCapacity >= this.items.length) {
         Object[] newItems = new Object[Math.max(minCapacity, this.count * 2 + 4)];
         Platform.copyObjects(this.items, 0, newItems, 0, this.count);
         this.items = newItems;
      }
   }

   public final int size() {
      return this.count;
   }

   public final void clear() {
      for(int i = 0; i < this.count; i++) {
         this.items[i] = null;
      }
      this.count = 0;
   }

   public final boolean isEmpty() {
      return this.count == 0;
   }

   public final boolean contains(Object obj) {
      boolean found = false;
      for(int i = 0; i < this.count; i++) {
         // Matches by reference identity, not equals; indexOf, remove and removeSwap do the same.
         if (this.items[i] == obj) {
            found = true;
            break;
         }
      }
      return found;
   }

   public final int indexOf(Object obj) {
      for(int i = 0; i < this.count; i++) {
         if (obj == this.items[i]) {
            return i;
         }
      }
      return -1;
   }

   public final Object get(int index) {
      // The index is not checked against count, so callers keep it below size().
      return this.items[index];
   }

   public final Object peek() {
      // On an empty list this reads index -1 and throws; peekOrNull returns null instead.
      return this.items[this.count - 1];
   }

   public final Object bottom() {
      return this.items[0];
   }

   public final Object first() {
      return this.items[0];
   }

   public final Object peekOrNull() {
      return this.count > 0 ? this.items[this.count - 1] : null;
   }

   public final Object pop() {
      Object result = null;
      if (this.count != 0) {
         this.count--;
         result = this.items[this.count];
         // Clearing the vacated slot drops the list's reference to the popped object.
         this.items[this.count] = null;
      }
      return result;
   }

   public final void push(Object obj) {
      this.ensureCapacity(this.count + 1);
      this.items[this.count++] = obj;
   }

   /** Remove obj by shifting all elements after it left. */
   public final void remove(Object obj) {
      for(int i = 0; i < this.count; i++) {
         if (obj == this.items[i]) {
            this.count--;
            if (i != this.count) {
               // Moves the count - i elements after the match, counted after the decrement. E.g.
               // with count 5 and a match at 1, count becomes 4 and items 2..4 move to 1..3,
               // keeping their order.
               Platform.copyObjects(this.items, i + 1, this.items, i, this.count - i);
            }
            this.items[this.count] = null;
            return;
         }
      }
   }

   /** Remove obj by swapping with the last element (O(1) but reorders). */
   public final void removeSwap(Object obj) {
      for(int i = 0; i < this.count; i++) {
         if (obj == this.items[i]) {
            // When the match is the last element, last is that element itself and the store below
            // clears it.
            Object last = this.items[this.count - 1];
            this.items[i] = last;
            this.items[this.count - 1] = null;
            this.count--;
            return;
         }
      }
   }

   /** Appends count elements of source; index is not used. */
   public final void addAll(Object[] source, int index, int count) {
      this.ensureCapacity(this.count + count);
      // Appends after the current entries, so existing items keep their positions.
      int writeIdx = this.count;

      // Copies source elements in reverse order
      for(int i = count - 1; i >= 0; i--) {
         this.items[writeIdx] = source[i + 0];
         writeIdx++;
      }

      this.count += count;
   }

   /** Fisher-Yates shuffle. Uses MathUtil.randomUpTo for random indices. */
   public final void shuffle() {
      for(int i = this.count; i > 1; i--) {
         int lastIdx = i - 1;
         // randomUpTo(i - 1) yields 0..i-1, so the element at lastIdx may stay where it is.
         int randIdx = MathUtil.randomUpTo(i - 1);
         Object temp = this.items[lastIdx];
         this.items[lastIdx] = this.items[randIdx];
         this.items[randIdx] = temp;
      }
   }

   public final void sort(ComparableBase comparator) {
      ByteUtils.quickSort(comparator, this.items, 0, this.count);
   }
}
