/*
 * Group of SpawnEntry options that picks one by weight for a position, class mask and budget.
 * readFields reads the entries and records the union of their ranges as minX..maxX, which Spawner
 * checks before calling pick.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class SpawnTable extends BaseEntry
{
    /**
     * Scratch buffers shared by all tables, grown to at least 16 slots and never shrunk.
     */
    private static int[] scratchWeights;
    private static SpawnEntry[] scratchEntries;
    private SpawnEntry[] entries;
    public int group;
    public int minX;
    public int maxX;
    
    @Override
    public void readFields(DataReader dataReader)
    {
        dataReader.readAscii();
        group = dataReader.readShort();
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        int count = dataReader.readShort();
        entries = new SpawnEntry[count];
        
        for (int i = 0; i < count; i++)
        {
            SpawnEntry e = new SpawnEntry();
            e.readFields(dataReader);
            entries[i] = e;
            minX = Math.min(minX, e.minLevel);
            maxX = Math.max(maxX, e.maxLevel);
        }
        
        // With no entries the range becomes 0..Integer.MAX_VALUE instead of the inverted starting
        // values.
        if (count == 0)
        {
            minX = 0;
            maxX = Integer.MAX_VALUE;
        }
    }
    
    public SpawnEntry pick(boolean flag, int classMask, int worldX,
            int remainingBudget)
    {
        int totalWeight = 0;
        int length = entries.length;
        if (scratchEntries == null || scratchEntries.length < length)
        {
            int size = Math.max(length, 16);
            scratchWeights = new int[size];
            scratchEntries = new SpawnEntry[size];
        }
        
        int q = 0;
        int zeroCount = 0;
        int[] weights = scratchWeights;
        SpawnEntry[] candidates = scratchEntries;
        
        for (int i = 0; i < entries.length; i++)
        {
            SpawnEntry e = entries[i];
            
            // Only entries whose actor's canCollide() equals flag are considered; Spawner passes
            // its mirrored setting.
            if (flag != e.graphic.canCollide())
            {
                continue;
            }
            
            // A zero mask or a kind of 0 accepts the entry; otherwise the mask must have the bit
            // for kind set.
            if (classMask == 0
                    || e.kind == 0
                    || (classMask & (1 << e.kind)) != 0)
            {
                int altWeight = e.altWeightAt(worldX);
                
                // The entry must cover worldX, and its alternate weight must fit in the remaining
                // budget.
                if (e.minLevel <= worldX && worldX <= e.maxLevel
                        && remainingBudget >= altWeight)
                {
                    int weight = e.weightAt(worldX);
                    candidates[q] = e;
                    weights[q] = weight;
                    totalWeight += weight;
                    q++;
                    
                    if (altWeight == 0)
                    {
                        zeroCount++;
                    }
                }
            }
        }
        
        // Returns null when no candidate has a nonzero alternate weight, including when none
        // qualified; otherwise the weighted draw can still return a candidate with zero alternate
        // weight.
        if (q == zeroCount)
        {
            return null;
        }
        
        return candidates[MathUtil.pickWeighted(
                weights,
                q,
                totalWeight,
                0)];
    }
}
