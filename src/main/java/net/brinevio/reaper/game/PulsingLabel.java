/*
 * Button whose child Label, found at layout, is drawn opaque white normally and pulses in alpha
 * over a fixed RGB when focused in key mode.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.Drawing;
import mojo.RenderState;

public final class PulsingLabel extends Button {
  int pulse;
  private Label label;

  @Override public final void layout() {
    super.layout();
    if (getChild(0) instanceof Label) {
      label = (Label) getChild(0);
    }
  }

  @Override public final void draw() {
    if (label != null) {
      int c = 0xFFFFFFFF;
      if (MenuScreen2.keyMode && isFocused()) {
        RenderState r = (RenderState) (BaseEntry.get(7));
        // A 16.16 sample times 255, shifted down 16, becomes the alpha byte; sample 0.5 (32768)
        // gives alpha 127 over RGB 0xFFCC47.
        c = r.sample(mojo.GameScreen.frameCount % r.length())[0] * 255 >> 16 << 24 | 0xFFCC47;
      }
      label.setColor(Drawing.applyAlpha(c, 0));
    }
    super.draw();
  }
}
