/*
 * Paints a level backdrop each frame: a clear colour, a wide textured strip that scrolls with the
 * camera, two sorted batches and a tile layer on top. setup() reads the strip's image and tint and
 * the tile layer out of an entity table, then calls layout(), which places the strip and builds
 * the shared quad. draw() relies on the texture, tiles and quad, so setup() must run before it.
 * The quad, strip height and wrap width are static and shared by every instance.
 */
package net.brinevio.reaper.game;

import android.opengl.GLES20;
import mojo.GeometryData;

public final class Background extends mojo.BaseEntry {
  /**
   * One 4-vertex quad shared by all instances, built on the first layout() and kept afterwards.
   */
  private static mojo.VertexBuffer quad;
  private static int stripY, wrapWidth;

  private int clearColor, tint, scrollFactor, layerFactor, loadedImage = -1;
  private mojo.Texture texture;
  private TileMapLayer tiles;
  private final SortedBatch backLayer;
  private final SortedBatch frontLayer;

  Background() {
    this.backLayer = new SortedBatch();
    this.frontLayer = new SortedBatch();
  }

  /**
   * Pixel width of the tile layer, columns times tile width: 40 columns of 64-pixel tiles give
   * 2560.
   */
  public final int width() {
    return this.tiles.columns() * this.tiles.getTileset().width;
  }

  public final void setup(final EntityTable table, final int clearColor, final int scrollFactor, final int layerFactor) {
    this.clearColor = clearColor;
    this.scrollFactor = scrollFactor;
    this.layerFactor = layerFactor;
    final SceneNode[] nodes = table.entries;
    for (int i = 0; i < nodes.length; ++i) {
      final SceneNode node;
      // The first node with flags 25 supplies the strip's image and tint; the break ignores any
      // later match.
      if ((node = nodes[i]).flags == 25) {
        final TiledSprite sprite = (TiledSprite)node.getScene();
        final int imageId = sprite.imageId;
        this.tint = mojo.Drawing.applyAlphaColor(sprite.color, sprite.alpha, 0);
        // The old texture is released before the new one is fetched, so only one strip texture is
        // held at a time.
        if (this.loadedImage != imageId) {
          if (this.texture != null) {
            this.texture.release();
            this.texture = null;
          }
          mojo.Texture loaded = mojo.AssetLoader.getFigure(imageId).getTexture();
          // GL_REPEAT is the OpenGL wrap mode which lets the strip's UVs run past 1.
          loaded.setWrapS(GLES20.GL_REPEAT);
          this.texture = loaded;
        }
        break;
      }
    }
    for (int i = 0; i < nodes.length; ++i) {
      final SceneNode node = nodes[i];
      if (node.flags == 24) {
        this.tiles = (TileMapLayer)node.getScene();
        break;
      }
    }
    // Layers are reset before loading so entries from an earlier table do not remain; batch 0 is
    // drawn behind batch 1.
    this.tiles.reset();
    this.backLayer.reset();
    this.frontLayer.reset();
    this.backLayer.load(table, 0);
    this.frontLayer.load(table, 1);
    this.layout();
  }

  public final void layout() {
    final int screenWidth = mojo.GameScreen.screenWidth;
    // The 512-pixel strip ends 100 pixels above the bottom of the screen: on a 720-high screen
    // stripY is 108.
    Background.stripY = mojo.GameScreen.screenHeight - 512 - 100;
    // This is 2048 in 16.16 fixed point, one texture repeat across the 4096-wide quad whose U runs
    // to 2, so wrapping the scroll here leaves no visible jump.
    Background.wrapWidth = 134217728;
    this.backLayer.layout();
    this.frontLayer.layout();
    if (Background.quad == null) {
      final GeometryData geometryData;
      (geometryData = new GeometryData()).init(4, 514);
      geometryData.quadPT(0, 0.0f, 0.0f, 4096.0f, 512.0f, 0.0f, 0.0f, 2.0f, 1.0f);
      (Background.quad = mojo.Gfx.createVertexBuffer(4, 514, false)).upload(geometryData, 0, 0, 4);
      geometryData.release();
    }
  }

  public final void draw() {
    // cameraY never exceeds maxCameraY, so lift is zero or positive and pushes the strip down as
    // the camera moves up.
    final int lift = GameScreen2.maxCameraY - GameScreen2.cameraY;
    final int scrollX = mojo.FixedMath.multiply(GameScreen2.cameraX, this.scrollFactor) % Background.wrapWidth;
    final int y = lift + (Background.stripY << 16);
    final int layerX = mojo.FixedMath.multiply(GameScreen2.cameraX, this.layerFactor);
    final int cameraY = GameScreen2.cameraY;
    mojo.Gfx.clear(this.clearColor);
    mojo.Gfx.setColor(this.tint);
    mojo.Gfx.bindTexture(this.texture);
    mojo.Gfx.translate(-scrollX, y);
    mojo.Gfx.bindVertices(Background.quad, 0);
    // GL_TRIANGLE_STRIP draws the 4-vertex quad.
    mojo.Gfx.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    this.backLayer.draw(layerX, cameraY);
    this.frontLayer.draw(layerX, cameraY);
    this.tiles.draw();
  }
}
