/*
 * A modal message band at the bottom of the screen. setMessage wraps the text, sizes the panel and
 * starts a 10-frame fade-in (state 3), after which update holds it open in state 2. A tap inside
 * starts a 10-frame fade-out (state 4) that ends in hide and postEvent(2, null), while draw fades
 * the overlay and text to match.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.GameScreen;
import mojo.Text;

public final class MessageScreen extends Widget {
  private int state;
  private int startTime;
  private int panelHeight;
  private Text textNode;
  private Animation closeButtonLabel;

  public MessageScreen() {
    super();

    setModal(true);
    setLayoutParams(LayoutParams.DEFAULT);

    textNode = MainGame.resources.createNode();
    textNode.setColor(0xffc0c0c0);

    closeButtonLabel = new Animation();
    closeButtonLabel.setFrameId(1010);
    closeButtonLabel.restartFrom(0);
  }

  public void setMessage(String text) {
    int width = GameScreen.screenWidth - 32 - 158 - 16;

    text = textNode.getParent().wrap(width, text);
    textNode.setText(text, 16);
    // At least 100 px of text area plus 16 above and below; for example, 40 px of text gives 132.
    panelHeight = Math.max(textNode.getHeight(), 100) + 16 + 16;

    state = 3;
    startTime = GameScreen.frameCount;
  }

  public void close() {
    hide();
  }

  /**
   * Any tap inside starts the fade-out, even during the fade-in or an earlier fade-out, and
   * restarts its 10 frames.
   */
  @Override
  public void touchUp(int x, int y) {
    if (contains(x, y)) {
      state = 4;
      startTime = GameScreen.frameCount;
    }
  }

  @Override
  public void update() {
    int elapsed = GameScreen.frameCount - startTime;

    switch (state) {
      case 3:
        if (elapsed >= 10) {
          startTime = GameScreen.frameCount;
          state = 2;
        }
        break;
      case 4:
        if (elapsed >= 10) {
          hide();
          postEvent(2, null);
        }
        break;
    }
  }

  @Override
  public void draw() {
    int alpha;
    int elapsed = GameScreen.frameCount - startTime;

    switch (state) {
      case 3:
        alpha = MathUtil.interpolate(0, 191, elapsed, 10);
        break;
      case 4:
        alpha = MathUtil.interpolate(191, 0, elapsed, 10);
        break;
      default:
        alpha = 255;
        break;
    }

    // Overlay alpha peaks at 176 (0xB0) while open and is 131 at the end of the fade-in.
    int overlayColor = (176 * alpha / 255) << 24;
    int textColor = Drawing.applyAlphaColor(0xffd19156, alpha, 0);

    int y = GameScreen.screenHeight - panelHeight;
    Drawing.drawBox(overlayColor, 0.0F, y, GameScreen.screenWidth, panelHeight);

    textNode.setColor(textColor);
    textNode.draw(16 + (GameScreen.screenWidth - 16) / 2, GameScreen.screenHeight - panelHeight / 2, 48);

    // The close label sits 66 px below the panel top at x 95, in 16.16 fixed point.
    closeButtonLabel.setPosition(95 << 16, y + 16 + 50 << 16);
    closeButtonLabel.update();
    closeButtonLabel.advance();
  }
}
