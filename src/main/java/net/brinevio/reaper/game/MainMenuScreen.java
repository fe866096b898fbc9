/*
 * Main menu with four text buttons and an icon button. onItemChosen maps ids to actions: 1 goes
 * back, 2 pushes the current game screen, 3 opens BattleScreen at tier 3 or above and otherwise
 * asks through a ConfirmDialog, 4 opens a report and pushes GameScreen2, and 5 replaces the state
 * with a wrapped notice screen. The dialog's answer returns through onEvent: msg 1 switches to the
 * store, which records this menu as its previous screen, and any other answer comes back to the
 * menu.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.Listener;
import mojo.Screen;

public final class MainMenuScreen extends MenuScreen2 {

  /**
   * Built when the class loads and reassigned by every constructor, so it refers to the most
   * recently created menu.
   */
  static MainMenuScreen instance = new MainMenuScreen();

  public MainMenuScreen() {
    instance = this;
    setTitle("/menu");
  }

  @Override
  protected final void addItems(Container panel) {
    createTextButton(panel, this, 2, localize("WILDERNESS"));
    createTextButton(panel, this, 3, localize("DARK HARVEST"));
    createTextButton(panel, this, 4, localize("REPLAY TUTORIAL"));
    createTextButton(panel, this, 5, localize("GAMEPAD CONTROLS"));
    setItems(panel);
  }

  @Override
  protected final void addExtraItems(Container panel) {
    addIconButton(panel, 1);
  }

  @Override
  public final void onEvent(int msg, Object sender, Object data) {
    if (sender instanceof ConfirmDialog) {
      boolean upgrade = msg == 1;
      if (upgrade) {
        StoreScreen store = (StoreScreen) BaseEntry.get(1241);
        store.previous = this;
        NameTable.instance.setState(store);
      } else {
        NameTable.instance.setState(this);
      }
    } else {
      super.onEvent(msg, sender, data);
    }
  }

  @Override
  protected final void onItemChosen(int item) {
    NameTable.instance.playClick();
    switch (item) {
    case 1:
      onBack();
      break;

    case 2:
      // GameScreen.current is pushed as is, with no tier check.
      NameTable.instance.pushState(GameScreen.current);
      break;

    case 3:
      if (GameScreen.current.getTier() < 3) {
        ConfirmDialog confirm = new ConfirmDialog(
            2, StringArrayHolder.getValues(1250));
        confirm.setTitle2(localize("PREMIUM ACCESS"));
        confirm.addListener(this);
        NameTable.instance.pushState(confirm);
      } else {
        NameTable.instance.pushState(BattleScreen.instance);
      }
      break;

    case 4:
      GameScreen.current.openReport();
      NameTable.instance.pushState(GameScreen2.instance);
      break;

    case 5:
      Screen screen = ShieldNotice.wrap(ShieldNotice.wrapAlt(this, false), false);
      NameTable.instance.setState(screen);
      break;
    }
  }
}
