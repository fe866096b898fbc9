/*
 * Scene node that draws spawn entries from a SpawnTable and places the resulting actors across a
 * span around the camera. Call setTable first, then pickEntry and takeEntry in that order, to
 * select an entry and queue a copy of its actor. render gives every queued actor a position,
 * pushes it to the caller's list and empties the queue.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class Spawner extends SceneNode
{
    private byte kind;
    private boolean mirrored;
    private int span;
    private int offset;
    private ObjectList drawList;
    private SpawnTable table;
    private SpawnEntry current;
    /**
     * Class bits passed to SpawnTable.pick; takeEntry adds the kind of each entry it queues.
     */
    private int usedMask;
    
    {
        drawList = new ObjectList();
    }
    
    @Override
    public void readFields(DataReader dataReader)
    {
        super.readFields(dataReader);
        kind = (byte) dataReader.readByte();
        mirrored = dataReader.readBoolean();
        span = dataReader.readShort();
        
        boolean hasOffset = dataReader.readBit();
        if (hasOffset)
        {
            offset = dataReader.readShort();
        }
    }
    
    public int getKind()
    {
        return kind;
    }
    
    public boolean isMirrored()
    {
        return mirrored;
    }
    
    public void setTable(SpawnTable spawnTable, int classMask)
    {
        table = spawnTable;
        usedMask = classMask;
    }
    
    public boolean pickEntry(int worldX, int maxCost)
    {
        // A position outside the table's combined range fails without picking.
        if (table == null || table.minX > worldX || table.maxX < worldX)
        {
            return false;
        }
        
        current = table.pick(mirrored, usedMask, worldX, maxCost);
        return current != null;
    }
    
    /**
     * Must follow a successful pickEntry, because it takes and clears current. An entry with zero
     * alternate cost is returned without queueing anything.
     */
    public SpawnEntry takeEntry(int worldX)
    {
        SpawnEntry entry = current;
        current = null;
        
        int altCost = entry.altWeightAt(worldX);
        if (altCost > 0)
        {
            enqueue(entry.graphic, altCost, 0, 0);
            usedMask |= 1 << entry.kind;
        }
        
        return entry;
    }
    
    public void render(ObjectList localDrawList, int seed)
    {
        if (drawList.isEmpty())
        {
            return;
        }
        
        int length;
        int count;
        int randomPos;
        
        // Mirrored spawners take y from the level's coarse value at x; others use the camera y
        // plus a random amount up to offset.
        if (mirrored)
        {
            count = drawList.size();
            int baseX = (GameScreen2.cameraX >> 16) - span / 2;
            
            length = span;
            // Items are spread evenly around the span from a random start: a span of 300 with 3
            // items gives step 100, and a start of 250 yields 50, 150 and 250. The modulo needs a
            // span above zero, and with more items than the span the step is 0, so all items share
            // one position.
            int step = length / count;
            randomPos = MathUtil.randomUpTo(length);
            
            for (int i = 0; i < count; i++)
            {
                randomPos = (randomPos + step) % length;
                // Pixel positions become 16.16 world coordinates.
                int worldX = (baseX + randomPos) << 16;
                int worldY = GameScreen2.levelDelegate.coarseValueAt(worldX);
                renderItem(localDrawList, i, worldX, worldY, seed);
            }
        }
        else
        {
            count = drawList.size();
            int mid = (GameScreen2.cameraX >> 16) - span / 2;
            int top = GameScreen2.cameraY >> 16;
            length = span;
            int step = length / count;
            randomPos = MathUtil.randomUpTo(length);
            
            for (int i = 0; i < count; i++)
            {
                randomPos = (randomPos + step) % length;
                int worldX = (mid + randomPos) << 16;
                int worldY = (top + MathUtil.randomUpTo(offset)) << 16;
                renderItem(localDrawList, i, worldX, worldY, seed);
            }
        }
        
        drawList.clear();
    }
    
    private void renderItem(ObjectList localDrawList, int index, int x,
            int y, int seed)
    {
        Actor item = (Actor) drawList.get(index);
        // Direction is -1 for even indexes and +1 for odd ones.
        int direction = ((index & 1) << 1) - 1;
        item.spawnAt(seed, x, y, direction);
        localDrawList.push(item);
    }
    
    public void enqueue(Actor shape, int flags, int x, int y)
    {
        // The queued actor is a copy; x and y are stored cut down to bytes and flags to a short.
        Actor item = (Actor) shape.copy();
        item.cost = (short) flags;
        item.variant = (byte) x;
        item.levelOffset = (byte) y;
        drawList.push(item);
    }
    
    static
    {
        String[] lanes = {"RED", "GREEN", "BLUE", "YELLOW"};
    }
}
