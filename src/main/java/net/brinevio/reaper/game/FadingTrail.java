/*
 * Recent text or image lines are held in a ring buffer, each with its color and the tick at which
 * it was added. draw advances the tick and drops expired entries from the oldest end. It then
 * draws the rest from the bottom upward, anchored at the widget's right edge and fading with age.
 * reset empties the ring.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.TextBuffer;
import mojo.TextMeasurer;
import mojo.Text;

// Small stack of text lines that fade out after a while. It holds at most MAX
// entries; adding past that drops the oldest one.
public final class FadingTrail extends Widget {

  private static final int MAX = 8;
  private static final int AGE_OUT = 130;
  private static final int AGE_DROP = 100;
  private static final int AGE_FADE = 30;

  private Text[] sprites = new Text[MAX];
  private int[] values = new int[MAX];
  private int[] times = new int[MAX];
  /**
   * Ring indices: oldest == next means empty. When advance makes next catch up with oldest, oldest
   * moves on and the oldest entry is overwritten.
   */
  private int oldest, next;
  private int spacing;
  private int tick;

  public FadingTrail() {
    setLayoutParams(LayoutParams.DEFAULT);
    TextMeasurer t = MainGame.resources;
    sprites = new Text[MAX];
    for (int i=0; i < MAX; i++) {
      sprites[i] = t.createNode();
    }
    spacing = t.lineHeight();
  }

  public final void reset() {
    oldest = next = 0;
  }

  public final void addText(String text, int color) {
    values[next] = color;
    sprites[next].setText(text, 0);
    advance();
  }

  public final void addImage(TextBuffer text, int color) {
    values[next] = color;
    sprites[next].setText(text, 0);
    advance();
  }

  private void advance() {
    times[next] = tick;
    next = (next + 1) % MAX;
    if (oldest == next) {
      oldest = (oldest + 1) % MAX;
    }
  }

  @Override
  public final void draw() {
    if (!visible || oldest == next) return;
    // The tick only moves while the trail is visible and non-empty, so entries do not age while it
    // is hidden.
    tick++;
    // purge dead things
    int i = oldest;
    while (i != next && tick - times[i] >= AGE_OUT) {
      if (++i >= MAX) {
        i = 0;
      }
    }
    if ((oldest = i) == next) return;
    // position them going up
    int count = (next - oldest + MAX) % MAX;
    // The oldest entry is drawn count lines below y and each newer one a line higher, so the
    // newest ends nearest y.
    int ox = x + width, oy = y + spacing * count;
    for (i = oldest; i != next; i = (i + 1) % MAX) {
      // Alpha stays at 255 for the first AGE_DROP ticks and then moves toward 0 over AGE_FADE
      // ticks; e.g. age 115 passes step 15 of 30.
      int alpha = MathUtil.interpolate(255, 0, Math.max(tick - times[i] - AGE_DROP, 0), AGE_FADE);
      Text n = sprites[i];
      n.setColor(Drawing.applyAlphaColor(values[i], alpha, 0));
      n.draw(ox, oy, 2);
      oy -= spacing;
    }
  }
}
