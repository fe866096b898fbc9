/*
 * Sprite sheets read from a packed asset. loadSheets reads every sheet into a static array, which
 * findSheet searches by name. Each sheet holds a table of rectangle shorts and a list of entries,
 * each naming an image number and four UV shorts. The images are named sheetName + number + ".png"
 * and are loaded all at once, by bitmask, or on demand. cacheFrame cuts and keeps each entry's
 * subimage from its already loaded image.
 */
package mojo;

import net.brinevio.reaper.game.MathUtil;

public final class SpriteSheet
  extends BaseEntry
{
  private static SpriteSheet[] sheets;
  private String sheetName;
  private short[] frameRects;
  private short[] frameIndices;
  private short[] frameUvs;
  private Image[] frames;
  private Image[] cachedFrames;
  private boolean[] loaded;
  
  public SpriteSheet() {}
  
  @Override
  public final void readFields(DataReader fd)
  {
    this.sheetName = fd.readAscii();
    // The count read is doubled, so frameRects holds two shorts per counted item.
    this.frameRects = new short[fd.readShort() * 2];
    fd.readShorts(this.frameRects, 0, this.frameRects.length);
    
    if (!Gfx.hasFeature(1)) {
      for (int i = 0; i < this.frameRects.length; i++) {
        // The rounding happens in place, so getFrameRects returns the rounded values.
        this.frameRects[i] = ((short)MathUtil.nextPowerOfTwo(this.frameRects[i]));
      }
    }
    
    int count = fd.readShort();
    
    this.frameIndices = new short[count];
    this.frameUvs = new short[count * 4];
    
    int maxFrame = 0;
    for (int i = 0; i < count; i++)
    {
      int frame = fd.readShort();
      fd.readShorts(this.frameUvs, i * 4, 4);
      
      this.frameIndices[i] = ((short)frame);
      maxFrame = Math.max(maxFrame, frame);
    }
    
    // There is one image slot for each number from 0 to the highest one referenced, so references
    // to images 0 and 2 give three slots.
    maxFrame++;
    this.frames = new Image[maxFrame];
    this.loaded = new boolean[this.frames.length];
  }
  
  public final void loadAll()
  {
    for (int i = 0; i < this.frames.length; i++) {
      if (!this.loaded[i])
      {
        this.frames[i] = loadFrame(i);
        this.loaded[i] = true;
      }
    }
  }
  
  /**
   * There are two passes: images whose bit is clear are released and nulled, then images whose bit
   * is set and that are still null are loaded. Example: mask 0b101 keeps or loads images 0 and 2
   * and frees image 1.
   */
  public final void loadFrames(int mask)
  {
    int len = this.frames.length;
    for (int i = 0; i < len; i++)
    {
      if ((mask & 0x1 << i) == 0)
      {
        Image im = this.frames[i];
        if (im != null)
        {
          im.release();
          this.frames[i] = null;
          this.loaded[i] = false;
        }
      }
    }
    
    for (int i = 0; i < len; i++)
    {
      if (((mask & 0x1 << i) != 0) && (this.frames[i] == null))
      {
        this.frames[i] = loadFrame(i);
        this.loaded[i] = true;
      }
    }
  }
  
  private Image loadFrame(int frameIndex)
  {
    return Platform.loadImage(this.sheetName + frameIndex + ".png");
  }
  
  public final short[] getFrameRects()
  {
    return this.frameRects;
  }
  
  public final Image getFrame(int frameId)
  {
    return this.frames[frameId];
  }
  
  /**
   * Image i, loaded now if no request has loaded it yet.
   */
  public final Image getPage(int i)
  {
    if (this.frames[i] == null) {
      this.frames[i] = loadFrame(i);
    }
    return this.frames[i];
  }
  
  public final Image getFrameByIndex(int frameIndex)
  {
    short frameId = this.frameIndices[frameIndex];
    return this.frames[frameId];
  }
  
  public final int frameCount()
  {
    return this.frameIndices.length;
  }
  
  public final short[] getFrameIndices()
  {
    return this.frameIndices;
  }
  
  public final int getFrameIndex(int index)
  {
    return this.frameIndices[index];
  }
  
  public final void preloadCache()
  {
    int len = this.frameIndices.length;
    for (int i = 0; i < len; i++) {
      cacheFrame(i);
    }
  }
  
  /**
   * The cache array is created on first use, sized to the entry count. The entry's image must
   * already be loaded, since getFrameByIndex returns the slot as it is; the UVs come from slots
   * i*4 to i*4+3.
   */
  public final Image cacheFrame(int i)
  {
    if (this.cachedFrames == null) {
      this.cachedFrames = new Image[this.frameIndices.length];
    }
    Image im = this.cachedFrames[i];
    if (im == null)
    {
      Image f = getFrameByIndex(i);
      int ig = i * 4;
      im = f.subImage(this.frameUvs[(ig + 0)], this.frameUvs[(ig + 1)], this.frameUvs[(ig + 2)], this.frameUvs[(ig + 3)]);
      this.cachedFrames[i] = im;
    }
    return im;
  }
  
  public final short[] getFrameUvs()
  {
    return this.frameUvs;
  }
  
  public static SpriteSheet findSheet(String name)
  {
    // Linear search by exact name that returns null when nothing matches; loadSheets must run
    // first.
    for (int i = 0; i < sheets.length; i++) {
      if (name.equals(sheets[i].sheetName)) {
        return sheets[i];
      }
    }
    return null;
  }
  
  public static void loadSheets(String assetPath)
  {
    DataReader fd = Platform.loadAsset(assetPath);
    
    int count = fd.readShort();
    sheets = new SpriteSheet[count];
    
    // Sheet records begin after a block of count*2+2 bytes that this loader does not read.
    fd.skip(count * 2 + 2);
    
    for (int i = 0; i < count; i++)
    {
      SpriteSheet ss = new SpriteSheet();
      ss.readFields(fd);
      sheets[i] = ss;
    }
    
    fd.close();
  }
}
