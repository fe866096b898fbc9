/*
 * Places one animated background element relative to the screen centre and, each time its
 * animation ends, starts a random entry of its sequence, playing a sound for some resulting
 * animation ids.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;
import mojo.GameScreen;

public final class BackgroundLayer {
  private short x, y;
  private short[] sequence;
  private final Animation anim = new Animation();

  public final void readFields(DataReader data) {
    x = (short) data.readShort();
    y = (short) data.readShort();
    sequence = data.readShortArray();
  }

  public final void layout(int scale) {
    // Offsets are multiplied by the 16.16 scale and added to the screen centre in 16.16, so x 10
    // at scale 2.0 on a 960-wide screen lands at pixel 500.
    int x0 = x * scale + (GameScreen.screenWidth << 16) / 2;
    int y0 = y * scale + (GameScreen.screenHeight << 16) / 2;
    anim.setSize(scale, scale);
    anim.setPosition(x0, y0);
  }

  public final void update() {
    if (!anim.advance()) {
      anim.playRandom(sequence);
      int frame = anim.applyState().getId();
      if (frame >= 895 && frame <= 898) {
        AnimationSet.play(1196);
      } else if (frame == 902) {
        AnimationSet.play(1195);
      }
    }
  }

  public final void draw() {
    anim.update();
  }
}
