/*
 * Pooled game object that plays one animation from a figure section and removes itself when the
 * animation ends. Both factory methods take an instance from the pool, configure its Animation and
 * register it with GameScreen2. After that, onFrame advances the animation every frame and
 * onDestroy draws it at its layer.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.FigurePart;

public final class Shot extends GameObject
{
    private static Shot pool;
    private Animation shape;
    
    static
    {
        pool = new Shot();
    }
    
    {
        shape = new Animation();
    }
    
    private static Shot obtain()
    {
        return (Shot) pool.acquire();
    }
    
    /**
     * Ignores its fourth argument, uses layer 4 and passes len as both size values.
     */
    public static Shot createBullet(
            int sectionId,
            int x,
            int y,
            int unused,
            int delay,
            int len)
    {
        Shot shape = obtain();
        shape.configure(sectionId, x, y, 4, delay, len, len);
        GameScreen2.instance.addSprite(shape);
        return shape;
    }
    
    /**
     * Ignores three arguments, starts at frame 0 and passes 65536 as the second size value.
     */
    public static Shot spawnAt(
            int sectionId,
            int x,
            int y,
            int unused,
            int unused2,
            int length,
            int unused3)
    {
        Shot shape = obtain();
        shape.configure(sectionId, x, y, 4, 0, length, 65536);
        GameScreen2.instance.addSprite(shape);
        return shape;
    }
    
    private void configure(
            int sectionId,
            int x,
            int y,
            int repeat,
            int delay,
            int speedY,
            int speedX)
    {
        FigurePart section = FigurePart.getSection(sectionId);
        this.shape.setFrame(section);
        this.shape.setLayer(repeat);
        this.shape.setSize(speedY, speedX);
        this.shape.setFrame(delay);
        this.shape.setPosition(x, y);
        this.shape.setTint(1);
        // A zero offset-Z from the section is replaced by 1 before the animation restarts from it.
        int animationIndex = section.getOffsetZ();
        if (animationIndex == 0)
        {
            animationIndex = 1;
        }
        this.shape.restartFrom(animationIndex);
    }
    
    @Override
    public void readFields(DataReader dataReader)
    {
        int shapeId = dataReader.readShort();
        FigurePart shapeData = FigurePart.getSection(shapeId);
        this.shape.setFrame(shapeData);
        this.shape.setTint(1);
    }
    
    @Override
    public void onFrame()
    {
        // When advance returns false the shot is finished and is taken off the screen.
        if (!this.shape.advance())
        {
            GameScreen2.instance.removeSprite(this);
        }
    }
    
    @Override
    public void onDestroy()
    {
        GameScreen2.drawSprite(this.shape, this.shape.getLayer());
    }
    
    @Override
    public void update()
    {
        super.update();
    }
    
    @Override
    public BaseEntry newInstance()
    {
        return new Shot();
    }
    
    @Override
    public BaseEntry copy()
    {
        // Copies come from the shared pool instance created in the static block.
        return fromPool(pool, this);
    }
    
    @Override
    protected void copyFrom(BaseEntry other)
    {
        Shot shape = (Shot) other;
        super.resetFrom(shape);
    }
}
