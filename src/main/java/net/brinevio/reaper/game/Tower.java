/*
 * Widget that draws one frame of a sprite animation into its bounds. readFields loads the
 * animation by id and an optional frame level. update applies color and tint, selects that frame
 * and draws it; copies come from a static prototype pool.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.SpriteFrames;

public final class Tower extends Widget2
{
    private static BaseEntry prototype;
    private SpriteFrames animation;
    private int level;
    
    static
    {
        prototype = new Tower();
    }
    
    @Override
    public void readFields(DataReader dataReader)
    {
        super.readFields(dataReader);
        animation = SpriteFrames.getSprite(dataReader.readShort());
        
        boolean hasLevel = dataReader.readBit();
        if (hasLevel)
        {
            level = dataReader.readShort();
        }
    }
    
    public SpriteFrames applyState()
    {
        return animation;
    }
    
    @Override
    public void update()
    {
        animation.setColor(
                color,
                tint);
        // The frame index is the stored level, 0 unless the data supplies one, and this widget is
        // drawn on every update call.
        animation.setFrame(level);
        animation.draw(this.bounds);
    }
    
    public int getLevel()
    {
        return level;
    }
    
    @Override
    public BaseEntry copy()
    {
        return fromPool(prototype, this);
    }
    
    @Override
    protected void copyFrom(BaseEntry other)
    {
        Tower tower = (Tower) other;
        animation = tower.animation;
        // Copies share the source's animation and take its level.
        level = tower.level;
        super.copyFrom(tower);
    }
    
    @Override
    public BaseEntry newInstance()
    {
        return new Tower();
    }
}
