/*
 * Modal chooser offering three unit upgrades over the dimmed current scene. open builds the
 * widgets once, then on every call fills the rows from the config palette, starting at an offset
 * derived from the player's total units. Touching a row or pressing key 5 or 6 selects one and
 * enables the select button. Confirming increments that unit in the scene's stats and pops this
 * screen back to the scene. update and draw run the scene first.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.GameScreen;

public final class SelectScreen extends mojo.Screen {
  private static SelectScreen instance;
  private mojo.Text titleLabel, subtitleLabel;
  private GameConfig config;
  private Scene scene;
  private FocusContainer root;
  private int selected, titleY;
  private ItemRow[] rows;
  private Button selectButton;

  public static SelectScreen getInstance() {
    if (instance == null) {
      instance = new SelectScreen();
    }
    return instance;
  }

  private SelectScreen() { }

  @Override protected final void onBack() { }

  public final void open(Scene scene, String title, String subtitle) {
    // Widgets are created only on the first open; later opens reuse them and change only scene,
    // texts and rows.
    if (root == null) {
      config = (GameConfig) mojo.BaseEntry.get(762);
      titleLabel = MainGame.headerFont.createNode();
      subtitleLabel = MainGame.textFont.createNode();
      subtitleLabel.setColor(0xFFD19156);

      root = new FocusContainer();
      root.setLayout(new PaddedLayout());
      root.setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

      Container list = new Container();
      list.setLayout(new BoxLayout(50, 1));
      LayoutParams layout = LayoutParams.of(0, 0);
      layout.setCells(40, 40, 40, 40);
      list.setLayoutParams(layout);
      rows = new ItemRow[3];
      for (int i = 0; i < 3; i++) {
        ItemRow row = new ItemRow();
        row.setIndex(i);
        row.setListener(this);
        rows[i] = row;
        list.add(row);
      }
      root.add(list);

      selectButton = MenuScreen2.createButton(localize("SELECT"), null, -1, 2, 4);
      selectButton.setListener(this);
      root.add(selectButton);

      root.layout();
      // The title sits 40 pixels above the list, 8 pixels lower on screens at most 600 high.
      titleY = list.getBounds().top - 40;
      if (GameScreen.screenHeight <= 600) titleY += 8;
    }

    this.scene = scene;
    titleLabel.setText(title, 0);
    subtitleLabel.setText(subtitle, 0);

    // Each open clears the previous choice, so select stays disabled until a row is chosen.
    selected = -1;
    selectButton.setEnabled(false);
    PlayerStats data = scene.getStats();
    byte[] units = config.palette;
    // Rows start at an offset from the total unit count: 4 units with a 5-entry palette give seed
    // 12 % 5 = 2.
    int seed = data.totalUnits() * 3 % units.length;
    int first = fillRow(rows[0], data, units, seed, seed);
    // Later rows search from just after the previous result and fall back to the first row's unit,
    // so rows can repeat when few units can still be upgraded.
    int second = fillRow(rows[1], data, units, first + 1, first);
    fillRow(rows[2], data, units, second + 1, first);
  }

  // shows the first unit type below its maximum level, searching the palette cyclically from start;
  // falls back to the unit at index fallback when none can be upgraded
  private int fillRow(ItemRow row, PlayerStats data, byte[] units, int start, int fallback) {
    int n = units.length;
    // start can be one past the last palette index, since callers pass a previous result plus 1;
    // it is wrapped here.
    int pos0 = start % n;
    ModelData[] types = config.unitTypes;
    int pos = pos0;
    do {
      byte type = units[pos];
      ModelData unit = types[type];
      if (data.getUnit(type) < unit.majorVersion) {
        fallback = pos;
        break;
      }
      pos++;
      pos %= n;
    } while (pos != pos0);
    byte type = units[fallback];
    // The row shows the level reached after an upgrade, one above the stored value.
    row.setItem(types[type], data.getUnit(type) + 1, -1);
    return fallback;
  }

  @Override public final void onResize(int width, int height) {
    scene.onResize(width, height);
    if (root != null) {
      root.setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
  }

  @Override public final void onPointerDown(int x, int y) {
    root.touchDown(x, y);
  }

  @Override public final void onPointerMove(int x, int y) {
    root.touchMove(x, y);
  }

  @Override public final void onPointerUp(int x, int y) {
    root.touchUp(x, y);
  }

  @Override public final void onKeyDown(int key) {
    switch (key) {
      case 5:
        // With nothing chosen, either key selects the middle row; otherwise the choice moves
        // within 0 to 2.
        if (selected == -1) selected = 1; else selected = Math.max(selected - 1, 0);
        updateSelection();
        break;
      case 6:
        if (selected == -1) selected = 1; else selected = Math.min(selected + 1, 2);
        updateSelection();
        break;
      case 7:
        // Key 7 confirms through the same path as the select button, which acts only once a row is
        // chosen.
        onEvent(0, this, null);
        break;
    }
  }

  private void updateSelection() {
    for (int i = 0; i < 3; i++) {
      rows[i].setSelected(i == selected);
    }
    GameScreen.instance.playClick();
    selectButton.setEnabled(true);
  }

  @Override public final void onEvent(int type, Object source, Object data) {
    if (source instanceof ItemRow) {
      selected = ((ItemRow) source).getIndex();
      updateSelection();
    } else if (selected != -1) {
      // Increments the chosen row's unit in the stats, tells the scene its inventory changed and
      // returns to the scene.
      scene.getStats().incUnit(rows[selected].item.id);
      scene.onInventoryChanged();
      GameScreen.instance.playClick();
      scene.onStatePopped(this);
    }
  }

  @Override public final void update() {
    scene.update();
  }

  @Override public final void draw() {
    scene.draw();
    // The scene is dimmed by a translucent black box, and the title is drawn above the subtitle
    // with a 4-pixel gap.
    Drawing.drawBox(0xA0000000, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    subtitleLabel.draw(GameScreen.screenWidth / 2, titleY, 24);
    titleLabel.draw(GameScreen.screenWidth / 2, titleY - 4 - subtitleLabel.getHeight(), 24);

    root.draw();
  }
}
