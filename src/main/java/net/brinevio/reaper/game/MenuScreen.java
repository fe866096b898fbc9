/*
 * Pause menu with Continue, Options and a Quit button whose label and optional confirm dialog come
 * from setTitle() before the menu is shown. onEvent() tells dialog replies from button presses by
 * the event's source, and quitting ends in GameScreen2.rebuild(true).
 */
package net.brinevio.reaper.game;

public final class MenuScreen extends MenuScreen2 {
  private Button quitButton;
  private String quitLabel;
  private ConfirmDialog quitDialog, confirmDialog;
  private Container menu;

  public final void setTitle(final String quitLabel, final ConfirmDialog quitDialog) {
    this.quitLabel = quitLabel;
    // With no dialog (null), button 6 calls rebuild(true) directly.
    this.quitDialog = quitDialog;
  }

  @Override
  public final void onEnter() {
    super.onEnter();
    if (this.quitLabel == null)
      this.quitLabel = this.localize("QUIT");
    // The confirm dialog is built once and keeps this screen as listener.
    if (this.confirmDialog == null) {
      final StringArrayHolder holder = (StringArrayHolder)mojo.BaseEntry.get(1254);
      (this.confirmDialog = new ConfirmDialog(3, holder.values)).addListener(this);
    }
    ((Label)this.quitButton.getChild(0)).setText(this.quitLabel);
    // Layout runs again because the quit label may have changed.
    this.menu.layout();
  }

  @Override
  protected final void addItems(final Container menu) {
    this.menu = menu;
    createTextButton(menu, this, 1, this.localize("CONTINUE"));
    createTextButton(menu, this, 5, this.localize("OPTIONS"));
    this.quitButton = createTextButton(menu, this, 6, this.quitLabel);
    this.setItems(menu);
  }

  @Override
  public final void onEvent(final int code, final Object source, final Object data) {
    final GameScreen2 instance = GameScreen2.instance;
    if (source == this.quitDialog) {
      // The listener is dropped after each reply and added again each time button 6 opens the
      // dialog, so it is never registered twice.
      this.quitDialog.removeListener(this);
      switch (code) {
        case 0: {
          // Reply 0 returns to this menu; reply 1 leaves the level.
          NameTable.instance.setState(this);
          break;
        }
        case 1: {
          instance.rebuild(true);
          break;
        }
      }
    } else {
      mojo.GameScreen.instance.resetInput();
      switch (((Widget)source).getId()) {
        case 1: {
          NameTable.instance.setState(instance);
          break;
        }
        case 5: {
          NameTable.instance.pushState(OptionsScreen.instance);
          break;
        }
        case 6: {
          if (this.quitDialog != null) {
            this.quitDialog.addListener(this);
            NameTable.instance.pushState(this.quitDialog);
            break;
          }
          instance.rebuild(true);
          break;
        }
      }
    }
  }
}
