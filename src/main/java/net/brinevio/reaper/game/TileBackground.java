/*
 * Draws the full-screen background: a cover-scaled image, a horizontally scrolling repeated
 * texture strip and the animated layers on top. ensureLoaded loads the figures once and has to run
 * before layout, scroll or draw, which use the image and scrollLimit. layout recomputes the scale
 * and rebuilds the strip's vertex buffer, scroll advances the strip and updates the layers, and
 * draw renders them in that order.
 */
package net.brinevio.reaper.game;

import android.opengl.GLES20;

import mojo.AssetLoader;
import mojo.BaseEntry;
import mojo.DataReader;
import mojo.Drawing;
import mojo.GameScreen;
import mojo.GeometryData;
import mojo.Gfx;
import mojo.Image;
import mojo.Texture;
import mojo.VertexBuffer;

public final class TileBackground extends BaseEntry {
  private static int scrollLimit;
  /**
   * Shared by all instances; each layout overwrites them.
   */
  private static VertexBuffer quadBuffer;

  private Image image;
  private Texture texture;
  private int scroll, scrollStep;
  private BackgroundLayer[] layers;
  private final Affine transform = new Affine();

  @Override public final void readFields(DataReader data) {
    // A scroll step per call, then a count of layers followed by each layer's fields.
    scrollStep = data.readInt();
    layers = new BackgroundLayer[data.readShort()];
    for (int i = 0; i < layers.length; i++) {
      BackgroundLayer bl = new BackgroundLayer();
      bl.readFields(data);
      layers[i] = bl;
    }
  }

  public final void ensureLoaded() {
    if (image == null) {
      image = AssetLoader.getFigure(238);
      texture = AssetLoader.getFigure(239).getTexture();
      texture.setWrapS(GLES20.GL_REPEAT);
      texture.setWrapT(GLES20.GL_REPEAT);
      layout();
      scroll();
    }
  }

  public final void layout() {
    int screenW = GameScreen.screenWidth;
    int screenH = GameScreen.screenHeight;
    int width = image.getWidth();
    int height = image.getHeight();
    // The larger of the two 16.16 ratios makes the image cover the screen, cropping the other
    // axis; a 480x400 image on a 960x600 screen takes scale 2.0, and sy = (600 - 800) / 2 = -100
    // centres it.
    int scale = Math.max((screenW << 16) / width, (screenH << 16) / height);
    int sx = (screenW - (width * scale >> 16)) / 2;
    int sy = (screenH - (height * scale >> 16)) / 2;
    transform.setScale(scale, scale);
    transform.setTranslation(sx << 16, sy << 16);

    for (int i = 0; i < layers.length; i++) {
      layers[i].layout(scale);
    }

    // repeating quad covering the screen height, wide enough to scroll across the screen
    GeometryData data = new GeometryData();
    data.init(4, 514);
    int txw = 256;
    // With a 256-wide texture the quad width equals the screen height; a 960x600 screen gets qw
    // 600, qc 2 and scrollLimit 1200 pixels in 16.16.
    int qw = screenH * txw / 256;
    int qc = (screenW + qw - 1) / qw; // ceil
    scrollLimit = qc * qw << 16;
    float tiles = (float) qc * 2f;
    // The quad is twice the scroll distance wide and repeats the texture once per quad width, so
    // shifting it left by up to scrollLimit still covers the screen.
    data.quadPT(0, 0f, 0f, qw * ((int) tiles), screenH, 0f, 0f, (int) tiles, 1f);
    // The vertex buffer is created once and refilled on every layout.
    if (quadBuffer == null) quadBuffer = Gfx.createVertexBuffer(4, 514, false);
    quadBuffer.upload(data, 0, 0, 4);
    data.release();
  }

  public final void scroll() {
    // The offset wraps within 0 to scrollLimit, which layout must already have set.
    scroll = (scroll + scrollStep) % scrollLimit;
    for (int i = 0; i < layers.length; i++) {
      layers[i].update();
    }
  }

  public final void draw(boolean dimmed) {
    Gfx.setBlendMode(0);
    image.draw(transform);
    // The scrolling strip is drawn only when dimmed is false. dimmed instead dims everything
    // after the layers.
    if (!dimmed) {
      Gfx.setColor(-1);
      Gfx.bindTexture(texture);
      Gfx.bindVertices(quadBuffer, 0);
      // The strip sits between -scrollLimit and 0, moving right as scroll grows and jumping back
      // when it wraps.
      Gfx.setOrigin(scroll - scrollLimit, 0);
      Gfx.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    for (int i = 0; i < layers.length; i++) {
      layers[i].draw();
    }

    if (dimmed) {
      Drawing.drawBox(0xA0000000, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
  }
}
