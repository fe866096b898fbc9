/*
 * Options menu laid out as a vertical box of rows: music and sound sliders, each beside two image
 * buttons, then two reset rows, profile, a flag 2 toggle and restore purchases, plus an extra icon
 * button added with id 1. Every widget reports to onEvent, which sorts events by sender: the sound
 * system notifier, the shared reset dialog, or any other widget whose id selects the action. A
 * reset request records its choice, pushes the dialog and acts on the answer when it comes back.
 * Backing out applies volumes through NameTable before the base class leaves.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.BaseEntry;
import mojo.GameScreen;
import mojo.Image;
import mojo.Platform;
import mojo.TextMeasurer;

// game-wide settings, such as music and sounds volume

public final class OptionsScreen extends MenuScreen2 {

  static OptionsScreen instance = new OptionsScreen();

  private Slider musicSlider, soundsSlider;
  private ConfirmDialog dialog;
  private int resetMode;

  @Override
  protected void initScene() {
    active = true;
    // The dialog text comes from string array entry 1254. The dialog is built once and reused by
    // both reset rows.
    StringArrayHolder t = (StringArrayHolder) BaseEntry.get(1254);
    dialog = new ConfirmDialog(2, t.values);
    dialog.addListener(this);
    super.initScene();
  }

  @Override
  public void onEnter() {
    super.onEnter();
    goBack();
  }

  @Override
  protected void addItems(Container root) {
    addTileSized(root, 16, 0, 0);
    root.setLayout(new BoxLayout(0, 2));
    // Volumes are read on each rebuild and passed to the sliders divided by 10; e.g. 73 becomes
    // position 7. Slider events write position times 10 back.
    int musicVolume = Platform.getVolume(0);
    int soundVolume = Platform.getVolume(1);
    TextMeasurer t = MainGame.menuFont;
    Image d = AssetLoader.getAtlasEntry(21);
    Image e = AssetLoader.getAtlasEntry(20);
    Image f = AssetLoader.getAtlasEntry(19);
    Image g = AssetLoader.getAtlasEntry(18);
    Image h = AssetLoader.getAtlasEntry(16);
    Image i = AssetLoader.getAtlasEntry(17);
    LayoutParams p0 = new LayoutParams();
    {
      BoxLayout box = new BoxLayout(0, 2);
      LayoutParams pb = new LayoutParams();
      pb.marginX = pb.marginY = 8;
      pb.heightValue = 5;
      p0.marginX = p0.marginY = 0;
      BoxLayout pg = new BoxLayout(16, 1);
      LayoutParams po = new LayoutParams();
      po.setWidth(90, 1);
      po.marginX = po.marginY = 8;
      LayoutParams ph = new LayoutParams();
      ph.widthValue = 2;
      LayoutParams pi = new LayoutParams();
      pi.widthValue = 1;
      Container c = addGroup(root, box, pb);
      addCaption(c, p0, localize("MUSIC"), t, -1);
      // The notches argument becomes the slider id: id 4 writes channel 0 in onEvent and id 3
      // writes channel 1.
      musicSlider = addSlider(c, 4, 16, musicVolume / 10, e, d, 7, 8);
      addFocusList(musicSlider);
      c = addGroup(root, box, pb);
      addCaption(c, p0, localize("SOUNDS"), t, -1);
      soundsSlider = addSlider(c, 3, 16, soundVolume / 10, e, d, 5, 6);
      addFocusList(soundsSlider);
      c = addGroup(root, pg, po);
      addCaption(c, ph, localize("RESET WILDERNESS"), t, -1);
      // 12 here and 13 below are the values handled by the reset cases in onEvent.
      addFrame(c, pi, 12, true, h, h);
      addFocusList(c);
      removeHiddenItems(c);
      c = addGroup(root, pg, po);
      addCaption(c, ph, localize("RESET DARK HARVEST"), t, -1);
      addFrame(c, pi, 13, true, h, h);
      addFocusList(c);
      removeHiddenItems(c);
      // 2, 10 and 11 are the profile, flag 2 and restore purchases cases in onEvent.
      c = addGroup(root, pg, po);
      addCaption(c, ph, localize("PROFILE"), t, -1);
      addFrame(c, pi, 2, true, i, i);
      addFocusList(c);
      c = addGroup(root, pg, po);
      // Its initial state comes from flag 2, and its event writes flag 2 back as msg != 0.
      addFrame(c, pi, 10, GameScreen.instance.isFlagSet(2), f, g);
      addFocusList(c);
      c = addGroup(root, pg, po);
      addCaption(c, ph, localize("RESTORE PURCHASES"), t, -1);
      addFrame(c, pi, 11, true, i, i);
      addFocusList(c);
    }
  }

  private Slider addSlider(Container root, int notches, int size,
      int value, Image bar, Image mark, int prevAction, int nextAction) {
    Image left = AssetLoader.getAtlasEntry(23);
    Image right = AssetLoader.getAtlasEntry(22);
    Slider s = new Slider();
    // The widget id carries notches, so onEvent can tell which volume channel this slider drives.
    s.setId(notches);
    s.setRowHeight(16, 0);
    s.setSpan(10);
    s.setPosition(value);
    s.setImages(bar, mark);
    s.setListener(this);
    Container c = new Container();
    c.setLayout(new BoxLayout(16, 1));
    // add controller buttons for slider
    ImageButton a = new ImageButton();
    // These values reach onEvent: 5 and 7 move the sounds and music sliders to 10, 6 and 8 move
    // them to 0.
    a.setId(prevAction);
    a.setImage(left);
    a.setEnabled(true);
    a.setListener(this);
    ImageButton b = new ImageButton();
    b.setId(nextAction);
    b.setImage(right);
    b.setEnabled(true);
    b.setListener(this);
    // The row's order is b (image 22, nextAction), then the slider, then a (image 23, prevAction).
    c.add(b);
    c.add(s);
    c.add(a);
    root.add(c);
    return s;
  }

  @Override
  protected void addExtraItems(Container root) {
    addIconButton(root, 1);
  }

  @Override
  public void onBack() {
    // Volumes are applied before the base class leaves the screen.
    NameTable.instance.applyVolumes();
    super.onBack();
  }

  @Override
  public void onEvent(int msg, Object sender, Object info) {
    // Senders are the sound system notifier, the reset dialog or a widget. For a widget its id
    // selects the case, and for sliders msg carries the position.
    if (sender instanceof Notifier) {
      Notifier sys = Platform.getSoundSystem();
      switch (msg) {
      // Cases 3 and 4 both detach from the notifier and redraw; case 4 also clears flag 16.
      case 3:
        sys.removeListener(this);
        drawBase();
        break;

      case 4:
        GameScreen.instance.setFlag(16, false);
        sys.removeListener(this);
        drawBase();
        break;
      }
    } else if (sender == dialog) {
      switch (msg) {
      case 1:
        // Answer 1 runs the reset recorded in resetMode: 12 reloads the current game screen and
        // any other value starts a new battle game. Flag 4 is then set and the main menu shown.
        // Answer 0 returns to this screen.
        if (resetMode == 12) {
          net.brinevio.reaper.game.GameScreen.current.reload();
        } else {
          BattleScreen.instance.startNewGame();
        }
        GameScreen.instance.setFlag(4, true);
        GameScreen.instance.setState(MainMenuScreen.instance);
        break;
      case 0:
        GameScreen.instance.setState(this);
        break;
      }
    } else {
      int kind = ((Widget) sender).getId();
      switch (kind) {
      case 1:
        onBack();
        return;
      case 2:
        GameScreen.instance.resetInput();
        ProfileScreen profile = ProfileScreen.INSTANCE;
        GameScreen.instance.pushState(profile);
        break;
      case 3:
        // msg is the slider position, scaled back up; e.g. position 6 sets volume 60.
        Platform.setVolume(1, msg * 10);
        break;
      case 4:
        Platform.setVolume(0, msg * 10);
        break;
      case 5:
        soundsSlider.setPosition(10);
        break;
      case 6:
        soundsSlider.setPosition(0);
        break;
      case 7:
        musicSlider.setPosition(10);
        break;
      case 8:
        musicSlider.setPosition(0);
        break;
      case 10:
        GameScreen.instance.resetInput();
        GameScreen.instance.setFlag(2, msg != 0);
        break;
      case 11:
        GameScreen.instance.resetInput();
        Notifier s = Platform.getSoundSystem();
        // Without an enabled sound system the screen simply closes. Otherwise a panel is shown,
        // and the notifier's later event 3 or 4 ends the flow.
        if (s == null || !s.isEnabled()) {
          onBack();
          return;
        }
        showPanel(localize("Restoring Purchases..."), true);
        s.addListener(this);
        s.onClose();
        break;
      case 12:
        GameScreen.instance.resetInput();
        // Kept because the dialog's answer arrives later in onEvent, which decides from it which
        // reset to run.
        resetMode = 12;
        dialog.setTitle2(localize("Reset Wilderness"));
        GameScreen.instance.pushState(dialog);
        break;
      case 13:
        GameScreen.instance.resetInput();
        resetMode = 13;
        dialog.setTitle2(localize("Reset Dark Harvest"));
        GameScreen.instance.pushState(dialog);
        break;
      }
    }
  }

}
