package net.brinevio.reaper.game;

/**
 * Pause menu with Continue, Options and a third button whose label comes from setTitle().
 */
public final class MenuScreen extends MenuScreen2 {
  private Button buttons;
  private String title4;
  private ConfirmDialog optionsScreen, sprite;
  private Container menu;

  public final void setTitle(final String title4, final ConfirmDialog optionsScreen) {
    this.title4 = title4;
    // With no dialog (null), button 6 calls rebuild(true) directly.
    this.optionsScreen = optionsScreen;
  }

  @Override
  public final void onEnter() {
    super.onEnter();
    // Falls back to the localized QUIT label.
    if (this.title4 == null)
      this.title4 = this.localize("QUIT");
    if (this.sprite == null) {
      final StringArrayHolder holder = (StringArrayHolder)mojo.BaseEntry.get(1254);
      (this.sprite = new ConfirmDialog(3, holder.values)).addListener(this);
    }
    ((Label)this.buttons.getChild(0)).setText(this.title4);
    this.menu.layout();
  }

  @Override
  protected final void addItems(final Container menu) {
    this.menu = menu;
    createTextButton(menu, this, 1, this.localize("CONTINUE"));
    createTextButton(menu, this, 5, this.localize("OPTIONS"));
    this.buttons = createTextButton(menu, this, 6, this.title4);
    this.setItems(menu);
  }

  @Override
  public final void onEvent(final int i, final Object o, final Object o2) {
    final GameScreen2 instance = GameScreen2.instance;
    if (o == this.optionsScreen) {
      // The listener is removed first, so one showing of the dialog produces only one answer.
      // Answer 0 returns to this menu and 1 rebuilds.
      this.optionsScreen.removeListener(this);
      switch (i) {
        case 0: {
          NameTable.instance.setState(this);
          break;
        }
        case 1: {
          instance.rebuild(true);
          break;
        }
      }
    } else {
      // Input is reset before any button acts.
      mojo.GameScreen.instance.resetInput();
      switch (((Widget)o).getId()) {
        case 1: {
          NameTable.instance.setState(instance);
          break;
        }
        case 5: {
          NameTable.instance.pushState(OptionsScreen.instance);
          break;
        }
        case 6: {
          if (this.optionsScreen != null) {
            this.optionsScreen.addListener(this);
            NameTable.instance.pushState(this.optionsScreen);
            break;
          }
          instance.rebuild(true);
          break;
        }
      }
    }
  }
}
