package net.brinevio.reaper.game;

import mojo.FixedMath;
import mojo.Platform;

/**
 * Math utility class — interpolation, random, hashing.
 * Static state: seed (used by random generator).
 */
public final class MathUtil {
   private static long seed = Platform.currentTimeMillis();

   /** Returns -1 or 1. */
   public static int signOf(int value) {
      // The arithmetic shift gives 0 or -1, and OR 1 turns that into 1 or -1. Zero maps to 1.
      return value >> 31 | 1;
   }

   /** Interpolates between start and end by a fixed-point fraction. */
   public static int randomInRange(int start, int end, int fraction) {
      // Draws no random number. The result depends only on fraction, scaled by FixedMath.mul.
      return FixedMath.multiply(fraction, end - start) + start;
   }

   /** Linear interpolation between a and b using numerator/denominator. */
   public static int interpolate(int a, int b, int num, int denom) {
      // The int product (b - a) * num can overflow before the division.
      return (b - a) * num / denom + a;
   }

   /** Long version of interpolate for fixed-point precision. */
   public static long interpolate(long a, long b, long num, long denom) {
      return (b - a) * num / denom + a;
   }

   /** Interpolates within a lookup table: finds t = (x-x0)/(x1-x0), maps to table index. */
   public static int interpolateTable(short[] table, int x0, int x1, int x) {
      int range = x1 - x0;
      int t = clampToRange(x - x0, 0, range);
      int tableLen = table.length - 1;
      // Example: 5 entries (tableLen 4), x0 0, x1 100, x 30 gives scaledT 120, lo 1, hi 2, and
      // weight 20/100 between them. A zero range divides by zero.
      int scaledT = t * tableLen;
      int lo = scaledT / range;
      int hi = Math.min(lo + 1, tableLen);
      return interpolate(table[lo], table[hi], scaledT % range, range);
   }

   /** Normalizes angle difference to [-205888, 205888]. */
   public static int wrapAngle(int a, int b) {
      // Java % keeps the sign of the dividend, so both folds below are needed.
      int diff = (b - a) % 411776;
      if (diff > 205888) diff -= 411776;
      if (diff < -205888) diff += 411776;
      return diff;
   }

   /** Returns next power of two >= value. Sets all lower bits, then adds 1. */
   public static int nextPowerOfTwo(int value) {
      // The decrement keeps exact powers: 16 stays 16, 17 becomes 32. An input of 0 returns 0, and
      // inputs above 2^30 overflow.
      value--;
      value |= value >> 16;
      value |= value >> 8;
      value |= value >> 4;
      value |= value >> 2;
      value |= value >> 1;
      return value + 1;
   }

   /** LCG random: generates nbits of pseudo-random output (nbits <= 31). */
   public static int nextBits(int nbits) {
      // Same multiplier, increment and 48-bit mask as java.util.Random. The top nbits of the state
      // are returned.
      seed = seed * 25214903917L + 11L & 281474976710655L;
      return (int)(seed >> (48 - nbits));
   }

   /** Random integer in [0, max]. Calls nextBits(31). */
   public static int randomUpTo(int max) {
      // max + 1 must be positive. Taking the modulo slightly favours low results.
      return nextBits(31) % (max + 1);
   }

   /** Random integer in [min, max]. */
   public static int randomBetween(int min, int max) {
      return nextBits(31) % (max - min + 1) + min;
   }

   /** Random variance around base by a percentage. */
   public static int randomVariance(int base, int percentage) {
      int variance = Math.abs(base * percentage / 100);
      return randomBetween(base - variance, variance + base);
   }

   /** Returns true with probability percent/100 (0..99). */
   public static boolean chance(int percent) {
      // chance(0) is never true, and chance(100) is always true.
      return randomUpTo(99) < percent;
   }

   /** Weighted random selection from a lookup table. Returns the selected index. */
   public static int pickWeighted(int[] weights, int count, int total, int defaultIndex) {
      if (total > 0) {
         int rand = randomUpTo(total - 1);
         int accum = 0;
         // The last entry's weight is never read. Index count - 1 takes whatever rand falls beyond
         // the earlier weights, so total should equal the sum of the weights.
         for(int i = 0; i < count - 1; i++) {
            int w = weights[i];
            if (w != 0) {
               accum += w;
               if (rand < accum) {
                  return i;
               }
            }
         }
         return count - 1;
      }
      return defaultIndex;
   }

   /** Clamps value to [min, max] using branchless sign tricks. */
   public static int clampToRange(int value, int min, int max) {
      int d1 = min - value;
      int d2 = max - value;
      // d1 & ~(d1 >> 31) is max(d1, 0), and d2 & (d2 >> 31) is min(d2, 0). Example: value 5, min
      // 0, max 3 gives 5 + 0 - 2 = 3. Needs min <= max and no overflow.
      return value + (d1 & ~(d1 >> 31)) + (d2 & d2 >> 31);
   }

   /** XOR-based string hash on characters. */
   public static long hashString(String s) {
      int len = s.length();
      // Even and odd character positions are mixed differently, so swapping two characters changes
      // the hash.
      long h = -1431655766L;
      for(int i = 0; i < len; i++) {
         int ch = s.charAt(i);
         if ((i & 1) == 0) {
            h ^= h << 7 ^ (long)ch * (h >> 3);
         } else {
            h ^= ~((h << 11) + (long)ch ^ h >> 5);
         }
      }
      return h;
   }
}
