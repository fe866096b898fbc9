/*
 * Chooses a set of distinct tile ids for a player by weighted random draw. readFields loads per-id
 * WeightRange curves into one shared sample pool and notes which hundreds tiers appear. pickTiles
 * draws at most one id per available tier, preferring ids that ShopScreen counts as upgrades, tops
 * up the remaining slots, and shuffles the result. Both draw helpers build running weight totals
 * in static scratch arrays, from which binarySearch picks.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class WeightedPicker extends BaseEntry {


    /**
     * Static scratch shared by every picker, grown by ensureCapacity to at least ranges.length and
     * never below 16.
     */
    private static int[] cumulativeWeights;
    private static int[] candidateIds;

    private WeightRange[] ranges;
    private int availableMask;
    private short[] weights;

    @Override
    public final void readFields(DataReader reader) {
        int count = reader.readShort();
        ranges = new WeightRange[count];
        // The pool holds three samples per range on average, so the total samples across all
        // ranges must not exceed count * 3.
        short[] tmp = new short[count * 3];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            WeightRange r = new WeightRange();
            offset += r.readFrom(reader, tmp, offset);
            ranges[i] = r;
            // The tier bit comes from the hundreds digit, as in ActorDef: id 250 sets bit 1.
            availableMask |= 1 << (r.tileId / 100 - 1);
        }
        // Every sample is multiplied by 32 before use; since all scale alike, relative odds shift
        // only through interpolation rounding.
        for (int i = 0; i < offset; i++) {
            tmp[i] <<= 5;
        }
        weights = tmp;
    }

    private static void ensureCapacity(int size) {
        if (candidateIds == null || candidateIds.length < size) {
            int cap = Math.max(size, 16);
            cumulativeWeights = new int[cap];
            candidateIds = new int[cap];
        }
    }

    public final int pickTiles(PlayerStats stats, int upgradeFlag, short[] output) {
        ensureCapacity(ranges.length);
        // Slots left unfilled stay 0, and the return value tells how many are valid.
        for (int i = 0; i < output.length; i++) {
            output[i] = 0;
        }
        int count = 0;
        int upgradeBit = 1 << upgradeFlag;
        // At most one id per tier, in tier order, upgrades first, stopping early once output is
        // full.
        for (int tier = 0; tier < 8; tier++) {
            if ((availableMask & (1 << tier)) != 0) {
                int id = findCandidate(stats, upgradeBit, tier, true);
                if (id == 0) {
                    id = findCandidate(stats, upgradeBit, tier, false);
                }
                if (id != 0) {
                    output[count++] = (short) id;
                    if (count == output.length) {
                        break;
                    }
                }
            }
        }
        // Each top-up draw excludes the tiers of earlier top-ups (not those from the tier pass)
        // and ids already in output; it ends when nothing qualifies.
        int excludeMask = 0;
        while (count != output.length) {
            int id = findFallback(stats, upgradeBit, excludeMask, output, count, true);
            if (id == 0) {
                id = findFallback(stats, upgradeBit, excludeMask, output, count, false);
            }
            if (id == 0) {
                break;
            }
            excludeMask |= 1 << (id / 100 - 1);
            output[count++] = (short) id;
        }
        // Shuffles the filled prefix by swapping each slot, from the end, with the index that
        // randomUpTo(i - 1) returns.
        for (int i = count; i > 1; i--) {
            int j = MathUtil.randomUpTo(i - 1);
            short tmp = output[i - 1];
            output[i - 1] = output[j];
            output[j] = tmp;
        }
        return count;
    }

    /**
     * Relies on pickTiles having sized the scratch arrays. A range qualifies when the player's
     * level index is within its bounds, its id is in the tier, its definition exists with minLevel
     * at most the screen tier and a flagMask sharing upgradeBit, the id is not yet known and, when
     * asked, it is an upgrade; zero-weight samples are skipped.
     */
    private int findCandidate(PlayerStats stats, int upgradeBit, int tier, boolean requireUpgrade) {
        GameScreen screen = GameScreen.current;
        int playerLevel = stats.getLevelIndex();
        int maxLevel = screen.getTier();
        int total = 0;
        int count = 0;
        int[] cumulative = cumulativeWeights;
        int[] ids = candidateIds;
        for (int i = 0; i < ranges.length; i++) {
            WeightRange r = ranges[i];
            if (playerLevel < r.minIndex || playerLevel > r.maxIndex) {
                continue;
            }
            int id = r.tileId;
            if (tier != id / 100 - 1) {
                continue;
            }
            ActorDef def = ActorDef.forId(id);
            if (def != null && def.minLevel <= maxLevel
                    && (def.flagMask & upgradeBit) != 0
                    && !stats.containsKnown(id)
                    && (!requireUpgrade || ShopScreen.isUpgrade(stats, id))) {
                int w = r.sampleAt(weights, playerLevel);
                if (w == 0) {
                    continue;
                }
                total += w;
                ids[count] = id;
                cumulative[count] = total;
                count++;
            }
        }
        if (count == 0) {
            return 0;
        }
        return ids[binarySearch(cumulative, count, total)];
    }

    /**
     * Same filters as findCandidate but across all tiers, minus the excluded tiers and any ids
     * already in the output.
     */
    private int findFallback(PlayerStats stats, int upgradeBit, int excludeMask,
                              short[] existing, int existingCount, boolean requireUpgrade) {
        GameScreen screen = GameScreen.current;
        int playerLevel = stats.getLevelIndex();
        int maxLevel = screen.getTier();
        ensureCapacity(ranges.length);
        int total = 0;
        int count = 0;
        int[] cumulative = cumulativeWeights;
        int[] ids = candidateIds;
        for (int i = 0; i < ranges.length; i++) {
            WeightRange r = ranges[i];
            if (playerLevel < r.minIndex || playerLevel > r.maxIndex) {
                continue;
            }
            int id = r.tileId;
            if ((excludeMask & (1 << (id / 100 - 1))) != 0) {
                continue;
            }
            ActorDef def = ActorDef.forId(id);
            if (def == null || def.minLevel > maxLevel
                    || (def.flagMask & upgradeBit) == 0) {
                continue;
            }
            boolean duplicate = false;
            for (int j = 0; j < existingCount; j++) {
                if (existing[j] == id) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate || stats.containsKnown(id)
                    || (requireUpgrade && !ShopScreen.isUpgrade(stats, id))) {
                continue;
            }
            int w = r.sampleAt(weights, playerLevel);
            if (w == 0) {
                continue;
            }
            total += w;
            ids[count] = id;
            cumulative[count] = total;
            count++;
        }
        if (count == 0) {
            return 0;
        }
        return ids[binarySearch(cumulative, count, total)];
    }

    /**
     * Finds the first index whose running total exceeds a random target from randomUpTo(total -
     * 1): with totals 5, 12, 20 and target 7, mid 1 narrows high to 1, then mid 0 finds 7 below
     * cumulative[1] and returns 1; target 3 returns 0 at once.
     */
    private static int binarySearch(int[] cumulative, int count, int total) {
        int target = MathUtil.randomUpTo(total - 1);
        int low = 0;
        if (target >= cumulative[0]) {
            int high = count - 1;
            int mid = (low + high) / 2;
            while (true) {
                if (target < cumulative[mid]) {
                    high = mid;
                } else if (target < cumulative[mid + 1]) {
                    return mid + 1;
                } else {
                    low = mid;
                }
                mid = (low + high) / 2;
            }
        }
        return low;
    }
}
