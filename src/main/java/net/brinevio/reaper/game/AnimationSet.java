/*
 * Loads weighted lists of sound ids into static arrays that every set shares, and plays one entry
 * at random on demand. readFields writes each set's ids and running weight totals at the shared
 * write cursor and links the set into a pending list. flushPending turns pending ids into Sound
 * objects, keeping one per id, and must run before play is used on those sets. play picks a slot
 * by weight and does nothing if the set played fewer than speed frames ago.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.BaseEntry;
import mojo.DataReader;
import mojo.GameScreen;
import mojo.Sound;

public final class AnimationSet extends BaseEntry
{
    /**
     * Asset id per slot, written by readFields and turned into a Sound by flushPending.
     */
    private static final short[] tileIds;
    private static final Sound[] tiles;
    /**
     * Running weight total per slot within its set; weights 1 and 3 store keys 1 and 4, and play
     * compares its random pick against these.
     */
    private static final short[] tileKeys;
    /**
     * Loaded Sound per asset id minus 5, so slots with the same id reuse one object.
     */
    private static final Sound[] tileCache;
    /**
     * Head of the sets read since the last flushPending, linked through next.
     */
    private static AnimationSet pending;
    /**
     * Shared write cursor, so each set's slots follow the previous set's.
     */
    private static int nextIndex;
    
    private boolean looping;
    private short frameCount;
    // Entry count in the top byte, start index in the low bits
    private int packed;
    private int lastTick;
    private AnimationSet next;
    /**
     * Minimum frame gap between plays of this set; 4 unless the data overrides it.
     */
    private byte speed = 4;
    
    static
    {
        tiles = new Sound[234];
        tileIds = new short[234];
        tileKeys = new short[234];
        tileCache = new Sound[213];
    }
    
    @Override
    public void readFields(DataReader dataReader)
    {
        boolean hasLooping = dataReader.readBit();
        if (hasLooping)
        {
            looping = dataReader.readBoolean();
        }
        
        boolean hasSpeed = dataReader.readBit();
        if (hasSpeed)
        {
            speed = (byte) dataReader.readByte();
        }
        
        int count = dataReader.readShort();
        int writeIndex;
        // An empty set packs to 0, which play treats as nothing to play.
        if (count > 0)
        {
            writeIndex = nextIndex;
        }
        else
        {
            writeIndex = 0;
        }
        packed = (count << 24) | writeIndex;
        
        short[] localTiles = tileIds;
        short[] localKeys = tileKeys;
        int totalWeight = 0;
        
        for (int i = 0; i < count; i++)
        {
            int spriteId = dataReader.readShort();
            int weight = 1;
            boolean hasWeight = dataReader.readBit();
            if (hasWeight)
            {
                weight = dataReader.readByte() & 0xFF;
            }
            totalWeight += weight;
            
            localTiles[writeIndex] = (short) spriteId;
            localKeys[writeIndex] = (short) totalWeight;
            writeIndex++;
        }
        
        // The total weight becomes the range the random pick in play is drawn from.
        frameCount = (short) totalWeight;
        nextIndex = writeIndex;
        next = pending;
        pending = this;
    }
    
    public static void play(int entryId)
    {
        AnimationSet set = (AnimationSet) BaseEntry.get(entryId);
        int packed = set.packed;
        if (packed == 0)
        {
            return;
        }
        
        short[] keys = tileKeys;
        int offset = packed & 0xFFFF;
        int count = packed >> 24;
        // The slot chosen is the first whose running total exceeds the pick, capped at the last
        // slot; with keys 1 and 4, a pick of 0 gives slot 0 and a pick of 2 gives slot 1.
        int pick = MathUtil.randomUpTo(set.frameCount - 1);
        int slot = 0;
        
        while (true)
        {
            if (slot >= count - 1)
            {
                slot = count - 1;
                break;
            }
            if (pick < keys[offset + slot])
            {
                break;
            }
            slot++;
        }
        
        // The random pick happens before this check, and lastTick only moves when a sound actually
        // plays.
        int frameCount = GameScreen.frameCount;
        if (Math.abs(frameCount - set.lastTick) < set.speed)
        {
            return;
        }
        
        set.lastTick = frameCount;
        int base = set.packed & 0xFFFF;
        tiles[base + slot].play();
    }
    
    public static void flushPending()
    {
        for (AnimationSet set = pending; set != null; set = set.next)
        {
            int count = set.packed >> 24;
            for (int i = 0; i < count; i++)
            {
                int base = set.packed & 0xFFFF;
                if (tiles[base + i] == null)
                {
                    short spriteId = tileIds[base + i];
                    int cacheIndex = spriteId - 5;
                    Sound sound = tileCache[cacheIndex];
                    if (sound == null)
                    {
                        sound = AssetLoader.getSprite(spriteId);
                        tileCache[cacheIndex] = sound;
                    }
                    
                    sound.setLooping(set.looping);
                    tiles[base + i] = sound;
                }
            }
        }
        
        // Clearing the list means each set is loaded once, and sets read later start a new list.
        pending = null;
    }
}
