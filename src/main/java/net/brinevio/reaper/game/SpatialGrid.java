/*
 * Finds colliding game objects with a hashed grid that has several levels, first listing candidate
 * pairs and then testing them exactly. Each pass, clearCounts empties the size bins, insert files
 * each active object into a bin by its size, and collidePairs adds every binned object to the
 * cells it covers at its own level. collidePairs gathers candidate pairs whose bit masks match,
 * then tests their boxes and shapes and calls onSpawn. queryRect reads the cells built by the last
 * collidePairs pass, so it must run after it. CellNodes are reused through a static spare list
 * that all grids share.
 */
package net.brinevio.reaper.game;

import mojo.Buffers;
import mojo.Platform;

final class SpatialGrid
{
    /**
     * Free list of CellNodes taken back from stale buckets; shared by every grid instance.
     */
    private static CellBucket spareBucket = new CellBucket();
    /**
     * 256 hashed slots; different cells can land in one slot, so nodes record their cell and
     * level.
     */
    private final CellBucket[] buckets;
    private int[] levelCounts;
    private GameObject[][] levelBins;
    /**
     * Flat list of candidate pairs, two entries per pair; its length starts at 32 and only
     * doubles, so it stays even.
     */
    private GameObject[] pairs;
    /**
     * Pass counter; a bucket carrying any other stamp is treated as empty.
     */
    private int stamp;
    private int pairCount;
    private int minLevel;
    private int maxLevel;
    /**
     * Marker for queryRect, starting at 1 << 28. The largest packed index is 8 << 24 with a 24-bit
     * slot, 150994943, so a query mark can never equal an index that collidePairs stores in layer.
     */
    private int nextStamp;
    
    {
        buckets = new CellBucket[256];
        pairs = new GameObject[32];
        nextStamp = 268435456;
        levelCounts = new int[9];
        levelBins = new GameObject[9][];
    }
    
    SpatialGrid()
    {
        for (int i = 0; i < levelBins.length; i++)
        {
            levelBins[i] = new GameObject[16];
        }
    }
    
    /**
     * Only the counts are reset; old references stay in the bins until later inserts overwrite
     * them.
     */
    public void clearCounts()
    {
        int i = 0;
        
        while (i < levelCounts.length)
        {
            levelCounts[i] = 0;
            i++;
        }
    }
    
    /**
     * The level is the trailing-zero count of MathUtil.nextPowerOfTwo of the larger extent,
     * clamped to 5..8, so a cell at that level is 1 << level units wide. A result of 64 gives
     * level 6, and anything below 32 still uses level 5. Inactive or zero-size objects get index
     * -1 and take no part in collisions.
     */
    public void insert(GameObject shape)
    {
        int level;
        if (!shape.active)
        {
            shape.index = -1;
            return;
        }
        
        int worldW = Math.max(
                shape.boundRight - shape.boundLeft,
                shape.boundBottom - shape.boundTop);
        if (worldW <= 0)
        {
            level = -1;
        }
        else
        {
            level = Integer.numberOfTrailingZeros(MathUtil
                    .nextPowerOfTwo(worldW));
            level = MathUtil.clampToRange(level, 5, 8);
        }
        
        if (level != -1)
        {
            minLevel = Math.min(minLevel, level);
            maxLevel = Math.max(maxLevel, level);
            int localIndex = levelCounts[level];
            GameObject[] arr = levelBins[level];
            
            // Bins start at 16 slots and double when full.
            if (localIndex == arr.length)
            {
                GameObject[] newArr = new GameObject[localIndex * 2];
                Platform.copyObjects(arr, 0, newArr, 0, localIndex);
                arr = newArr;
                levelBins[level] = newArr;
            }
            
            arr[localIndex] = shape;
            levelCounts[level] = localIndex + 1;
            // Level in the top byte, slot within the level below it
            shape.index = (level << 24) | localIndex;
        }
        else
        {
            shape.index = -1;
        }
    }
    
    public void remove(GameObject shape)
    {
        if (shape.index == -1)
        {
            return;
        }
        
        int packedIndex = shape.index;
        int level = packedIndex >> 24;
        int index = packedIndex & 0xFFFFFF;
        int levelCount = levelCounts[level];
        GameObject[] levelArray = levelBins[level];
        
        // Swap-remove: the last entry fills the gap and its packed index is rewritten. Removing
        // the last entry itself also works, because shape.index is cleared afterwards.
        GameObject last = levelArray[levelCount - 1];
        levelArray[index] = last;
        levelArray[levelCount - 1] = null;
        levelCounts[level] = levelCount - 1;
        last.index = (level << 24) | index;
        
        shape.index = -1;
    }
    
    public void collidePairs()
    {
        // A new stamp makes every bucket from the previous pass stale; bucketAt empties them only
        // when they are next touched.
        stamp++;
        pairCount = 0;
        
        // Coarse levels go first, so when an object looks at coarser levels every larger object is
        // already registered there. Same-level objects earlier in the bin are registered too, so
        // each candidate pair is gathered by the later or smaller object.
        for (int level = 8; level >= 5; level--)
        {
            int localIndex = levelCounts[level];
            GameObject[] arr = levelBins[level];
            
            for (int i = 0; i < localIndex; i++)
            {
                GameObject shape1 = arr[i];
                // Clears any mark left by an earlier pass or query, so a stale value that equals a
                // later query's index cannot block a pair.
                shape1.layer = -1;
                int lvl1 = shape1.index >> 24;
                int cellLeft = shape1.boundLeft >> lvl1;
                int cellTop = shape1.boundTop >> lvl1;
                int cellRight = shape1.boundRight >> lvl1;
                int cellBottom = shape1.boundBottom >> lvl1;
                CellBucket[] localBuckets = buckets;
                
                for (int cy1 = cellTop; cy1 <= cellBottom; cy1++)
                {
                    for (int cx1 = cellLeft; cx1 <= cellRight; cx1++)
                    {
                        // Pairs are gathered from this cell before the object is added to it, so
                        // it never pairs with itself.
                        CellBucket bucket = bucketAt(localBuckets, cx1, cy1,
                                lvl1);
                        addPairs(shape1, bucket, cx1, cy1, lvl1);
                        
                        CellNode node;
                        
                        // A node is taken from the head of the spare list when one exists.
                        if (spareBucket.head == null)
                        {
                            node = new CellNode();
                        }
                        else
                        {
                            node = spareBucket.head;
                            
                            if (spareBucket.head == spareBucket.tail)
                            {
                                spareBucket.tail = null;
                                spareBucket.head = null;
                            }
                            else
                            {
                                spareBucket.head = spareBucket.head.next;
                            }
                            
                            node.next = null;
                        }
                        
                        node.cellX = cx1;
                        node.cellY = cy1;
                        node.level = lvl1;
                        node.cell = shape1;
                        
                        if (bucket.head == null)
                        {
                            bucket.head = node;
                            bucket.tail = node;
                        }
                        else
                        {
                            bucket.tail.next = node;
                            bucket.tail = node;
                        }
                    }
                }
                
                // Coarser levels are only searched, not joined. Halving the cell range moves one
                // level up, so cells 6..9 at level 5 become 3..4 at level 6.
                for (int lvl2 = lvl1 + 1; lvl2 <= 8; lvl2++)
                {
                    cellLeft >>= 1;
                    cellTop >>= 1;
                    cellRight >>= 1;
                    cellBottom >>= 1;
                    
                    for (int cy2 = cellTop; cy2 <= cellBottom; cy2++)
                    {
                        for (int cx2 = cellLeft; cx2 <= cellRight; cx2++)
                        {
                            CellBucket bucket2 = bucketAt(localBuckets, cx2,
                                    cy2, lvl2);
                            addPairs(shape1, bucket2, cx2, cy2, lvl2);
                        }
                    }
                }
            }
        }
        
        int totalPairs = pairCount / 2;
        int op = 0;
        
        for (int p = 0; p < totalPairs; p++)
        {
            GameObject shape1 = pairs[op++];
            GameObject shape2 = pairs[op++];
            
            // A pair is skipped until GameScreen2.frameCounter has reached the deadlines of both
            // objects.
            if (Math.max(shape1.deadline, shape2.deadline)
                    <= GameScreen2.frameCounter)
            {
                Buffers b1;
                Buffers b2;
                boolean intersects = true;
                // Boxes that only touch at an edge do not intersect; when either object has no
                // shape, overlapping boxes are enough.
                if (shape2.boundLeft >= shape1.boundRight)
                {
                    intersects = false;
                }
                else if (shape2.boundRight <= shape1.boundLeft)
                {
                    intersects = false;
                }
                else if (shape2.boundTop >= shape1.boundBottom)
                {
                    intersects = false;
                }
                else if (shape2.boundBottom <= shape1.boundTop)
                {
                    intersects = false;
                }
                else
                {
                    b1 = shape1.getShape();
                    b2 = shape2.getShape();
                    
                    if (b1 != null && b2 != null)
                    {
                        intersects = Buffers.intersects(b1, b2);
                    }
                }
                
                if (intersects)
                {
                    // The low half of packedPos holds bits and the high half holds a mask. Each
                    // side is notified only if its mask accepts the other's bits, so a pair can
                    // fire zero, one or two callbacks.
                    int spawnBit1 = shape1.packedPos & 0xFFFF;
                    int spawnBit2 = shape2.packedPos & 0xFFFF;
                    int spawnMask1 = (shape1.packedPos >> 16) & 0xFFFF;
                    int spawnMask2 = (shape2.packedPos >> 16) & 0xFFFF;
                    
                    if ((spawnBit2 & spawnMask1) != 0)
                    {
                        shape1.onSpawn(shape2);
                    }
                    
                    if ((spawnBit1 & spawnMask2) != 0)
                    {
                        shape2.onSpawn(shape1);
                    }
                }
            }
        }
    }
    
    private CellBucket bucketAt(CellBucket[] localBuckets, int cellX,
            int cellY, int level)
    {
        // The level term sits at bit 24 and drops out of the modulo 256, so every level of one
        // cell shares a slot; that is why nodes are also compared on level.
        int i = hash(cellX, cellY, level);
        CellBucket bucket = localBuckets[i];
        
        if (bucket == null)
        {
            bucket = new CellBucket();
            bucket.stamp = stamp;
            localBuckets[i] = bucket;
        }
        else if (bucket.stamp != stamp)
        {
            // Stale bucket: hand its nodes back to the spare list
            CellBucket pool = spareBucket;
            
            if (bucket.head != null)
            {
                if (pool.head == null)
                {
                    pool.head = bucket.head;
                    pool.tail = bucket.tail;
                }
                else
                {
                    pool.tail.next = bucket.head;
                    pool.tail = bucket.tail;
                }
            }
            
            bucket.stamp = stamp;
            bucket.head = null;
            bucket.tail = null;
        }
        
        return bucket;
    }
    
    private static int hash(int x, int y, int level)
    {
        return ((x ^ y ^ level << 24) & Integer.MAX_VALUE) % 256;
    }
    
    private void addPairs(GameObject query, CellBucket bucket, int cellX,
            int cellY, int level)
    {
        int index = query.index;
        CellNode node;
        
        for (node = bucket.head; node != null; node = node.next)
        {
            if (node.cellX != cellX || node.cellY != cellY || node.level != level)
            {
                continue;
            }
            
            GameObject shape1 = node.cell;
            
            if (index != shape1.layer)
            {
                // Swaps the halves of query.packedPos, so the test passes when the query's bits
                // meet the other's mask or the query's mask meets the other's bits. With query
                // 0x00020001 and other 0x00000002, q1 is 0x00010002 and the AND is 2, so the pair
                // is kept.
                int q1 = (query.packedPos << 16) | ((query.packedPos >> 16) & 0xFFFF);
                boolean hasMask = (q1 & shape1.packedPos) != 0;
                
                if (hasMask)
                {
                    // Marks the found object with the query's index, so other cells the two share
                    // do not add the pair again.
                    shape1.layer = query.index;
                    
                    // pairCount and the array length are both even, so an array that is not full
                    // always has room for two entries.
                    if (pairCount == pairs.length)
                    {
                        GameObject[] newPairs = new GameObject[pairCount * 2];
                        Platform.copyObjects(pairs, 0, newPairs, 0, pairCount);
                        pairs = newPairs;
                    }
                    
                    int pairIndex = pairCount;
                    pairs[pairIndex + 0] = query;
                    pairs[pairIndex + 1] = shape1;
                    pairCount += 2;
                }
            }
        }
    }
    
    public void queryRect(ObjectList results, int mask, int minX, int minY,
            int maxX, int maxY)
    {
        // Cell ranges start at level 5 (32 units) and are halved for each coarser level, matching
        // how objects were registered.
        int queryStamp = nextStamp++;
        int minCellY = minY >> 5;
        int maxCellY = maxY >> 5;
        int maxCellX = maxX >> 5;
        int minCellX = minX >> 5;
        
        CellBucket[] localBuckets = buckets;
        
        for (int level = 5; level <= 8; level++)
        {
            for (int cy = minCellY; cy <= maxCellY; cy++)
            {
                for (int cx = minCellX; cx <= maxCellX; cx++)
                {
                    int i = hash(cx, cy, level);
                    CellBucket e = localBuckets[i];
                    
                    // Buckets not touched by the last collidePairs pass hold stale nodes and are
                    // skipped.
                    if (e == null || e.stamp != stamp)
                    {
                        continue;
                    }
                    
                    CellNode node = e.head;
                    
                    while (node != null)
                    {
                        if (node.cellX == cx && node.cellY == cy
                                && node.level == level)
                        {
                            GameObject actor = node.cell;
                            
                            // The layer mark makes one query report each object once; packedPos
                            // must share a bit with mask, and the box overlap must be strict.
                            if (actor.layer != queryStamp
                                    && (actor.packedPos & mask) != 0
                                    && actor.boundLeft < maxX
                                    && actor.boundRight > minX
                                    && actor.boundTop < maxY
                                    && actor.boundBottom > minY)
                            {
                                actor.layer = queryStamp;
                                results.push(actor);
                            }
                        }
                        
                        node = node.next;
                    }
                }
            }
            
            minCellY >>= 1;
            maxCellY >>= 1;
            maxCellX >>= 1;
            minCellX >>= 1;
        }
    }
}
