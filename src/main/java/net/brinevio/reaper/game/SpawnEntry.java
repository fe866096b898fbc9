/*
 * One weighted spawn option. It reads a class kind, a level range, two weight tables and the actor
 * to spawn, and interpolates either table over that range for a given position.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class SpawnEntry extends BaseEntry
{
    public short kind;
    public short minLevel;
    public short maxLevel;
    public Actor graphic;
    private short[] weights;
    private short[] altWeights;
    
    @Override
    public void readFields(DataReader dataReader)
    {
        boolean hasKind = dataReader.readBit();
        if (hasKind)
        {
            kind = (short) dataReader.readByte();
        }
        
        minLevel = (short) dataReader.readByte();
        maxLevel = (short) dataReader.readByte();
        weights = dataReader.readShortArray();
        altWeights = dataReader.readShortArray();
        graphic = (Actor) dataReader.readObject();
        
        // Main weights are multiplied by 32 at load time, so 10 is stored as 320; alternate
        // weights are kept as read.
        for (int i = 0; i < weights.length; i++)
        {
            int v = weights[i] * 32;
            weights[i] = (short) v;
        }
    }
    
    public int weightAt(int worldX)
    {
        return MathUtil.interpolateTable(
                weights,
                minLevel,
                maxLevel,
                worldX);
    }
    
    public int altWeightAt(int worldX)
    {
        // An empty alternate table gives 0, which SpawnTable counts as free and Spawner treats as
        // nothing to queue.
        if (altWeights.length == 0)
        {
            return 0;
        }
        
        return MathUtil.interpolateTable(
                altWeights,
                minLevel,
                maxLevel,
                worldX);
    }
}
