/*
 * Notice screen showing one image over a solid fill, closed by key 7 or any pointer release
 * through onBack(). wrap() and wrapAlt() place a notice in front of a target screen, which becomes
 * its previous screen. The image is loaded in onEnter() and released in onExit(), so draw() works
 * only between them.
 */
package net.brinevio.reaper.game;

public final class ShieldNotice extends mojo.Screen {
  private int imageId, textureId;
  private mojo.Image sprite;

  @Override
  public final void readFields(final mojo.DataReader r) {
    // imageId is passed to Gfx.clear as the background fill.
    this.imageId = r.readInt();
    this.textureId = r.readShort();
  }

  @Override
  public final void onEnter() {
    this.sprite = mojo.AssetLoader.getFigure(this.textureId);
  }

  @Override
  public final void onExit() {
    this.sprite.release();
    this.sprite = null;
  }

  @Override
  public final void onKeyDown(final int n) {
    if (n == 7) {
      onBack();
    }
  }

  @Override
  public final void onPointerUp(final int n, final int n2) {
    onBack();
  }

  @Override
  public final void draw() {
    mojo.Gfx.clear(this.imageId);
    // Image centred horizontally, 20 pixels above the vertical middle.
    this.sprite.draw(mojo.GameScreen.screenWidth / 2, mojo.GameScreen.screenHeight / 2 - 20, 48);
  }

  public static mojo.Screen wrap(final mojo.Screen target, final boolean conditional) {
    // An unconditional call always wraps; a conditional one only when platform flag 2 is set, else
    // the target is returned.
    if (!conditional || mojo.Platform.hasFlag(2)) {
      // Which notice entry is used depends on whether the device model string equals SHIELD.
      final ShieldNotice notice = (ShieldNotice)mojo.BaseEntry.get("SHIELD".equals(mojo.Platform.getDeviceModel()) ? 593 : 592);
      notice.previous = target;
      return notice;
    }
    return target;
  }

  public static mojo.Screen wrapAlt(final mojo.Screen target, final boolean conditional) {
    if (!conditional || mojo.Platform.hasFlag(2)) {
      final ShieldNotice notice = (ShieldNotice)mojo.BaseEntry.get("SHIELD".equals(mojo.Platform.getDeviceModel()) ? 591 : 590);
      notice.previous = target;
      return notice;
    }
    return target;
  }
}
