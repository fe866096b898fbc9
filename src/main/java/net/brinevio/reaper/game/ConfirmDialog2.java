/*
 * Confirmation dialog that draws its listener's frame, dims the screen with a translucent black
 * box and draws its own scene on top. Confirming reports false to the listener, and update does
 * nothing.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.GameScreen;
import mojo.Listener;

// Confirmation dialog drawn over its listener's frame behind a dimmed overlay.
public final class ConfirmDialog2 extends  ConfirmDialog {

  private Listener listener;

  public ConfirmDialog2(String[] text, Listener onCompletion) {
    super(0, text);
    this.listener = onCompletion;
  }

  public void onConfirm() {
    listener.onResult(false);
  }

  @Override
  public void update() {}

  @Override
  public void draw() {
    // The listener's frame goes first so the overlay and the dialog land above it.
    listener.onFrame();
    Drawing.drawBox(0xaa000000, 0f, 0f, GameScreen.screenWidth, GameScreen.screenHeight);
    this.scene.draw();
  }

}
