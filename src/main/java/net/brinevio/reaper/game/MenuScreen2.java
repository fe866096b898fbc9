/*
 * Runs a menu screen: it builds or reuses a widget tree held in scene, forwards pointer, key and
 * draw calls to it, and turns widget events into onItemChosen calls. Lifecycle calls go to the
 * static MenuRoot.current, which must be set before onEnter, since onEnter wires its screen field
 * and runs its onCreate. In key mode, keys are tried against lower side buttons, then the buttons
 * of the container set by setItems, then focusList, and only unhandled keys reach the scene.
 * showPanel swaps a MessagePanel in as the scene and remembers the previous one for goBack. The
 * static helpers build buttons, labels and tile layout params that MenuRoot also uses.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.GameScreen;
import mojo.Image;
import mojo.Platform;
import mojo.Rect;
import mojo.Screen;
import mojo.TextMeasurer;

public class MenuScreen2 extends Screen {
    /**
     * Root widget that receives input and drawing; it may be the message panel or the shared
     * fallback, and most handlers assume it is non-null after onEnter.
     */
    protected FocusContainer scene;
    /**
     * Container used for up and down keyboard selection; only setItems assigns it, so the list
     * built in initScene does not enable that navigation.
     */
    private Container items;
    /**
     * Widgets visited by directional keys in push order when items is null.
     */
    private ObjectList focusList;
    public boolean active;

    // Temporary message panel.
    protected MessagePanel panel;
    /**
     * Frame number from which back is allowed while the panel is shown; 0 allows it at once.
     */
    private int panelTimer;

    /**
     * Static, so it is shared by all menu screens and refreshed on each onEnter.
     */
    public static boolean keyMode;

    private String title;
    /**
     * Layout params cached by getTile, indexed by x * 6 + y.
     */
    private static LayoutParams[] tileCache = new LayoutParams[36];
    /**
     * Empty scene created once and used by any screen that builds none.
     */
    private static FocusContainer sharedScene;

    public final void setTitle(String title) {
        this.title = title;
    }

    private void setScene(FocusContainer c) {
        // The fallback can still be null if no onEnter has created the shared scene yet.
        scene = (c != null) ? c : sharedScene;
    }


    @Override
    public void onEnter() {
        // Make sure MenuRoot.current.screen is *this*.
        MenuRoot.current.screen = this;
        MenuRoot.current.init();

        // The scene is built only on the first entry and reused later, so addItems runs once per
        // screen instance.
        if (scene == null) {
            initScene();
            // If still null, use the shared scene.
            if (scene == null) {
                if (sharedScene ==  null) {
                    sharedScene = new FocusContainer();
                }
                scene = sharedScene;
            }
        }
        // Reports the title given to setTitle, which is null if it was never called.
        Tracker.instance.trackEvent(title);
        // Either platform flag turns key mode on; it gates all keyboard navigation in onKeyDown
        // and the focus box in draw.
        keyMode = Platform.hasFlag(3) || Platform.hasFlag(2);

        // A non-null focusList always holds at least one widget, since addFocusList creates and
        // pushes together, so index 0 exists.
        if (focusList != null) {
            Widget focusWidget = (Widget) focusList.get(0);
            scene.setFocusedChild(focusWidget);
        }
    }

    @Override
    public void onExit() {
        MenuRoot root = MenuRoot.current;
    }

    /**
     * Builds a full-screen focus root with a list container filled by addItems, lets subclasses
     * add more to the root, lays everything out once and installs it.
     */
    protected void initScene() {
        FocusContainer root = new FocusContainer();
        root.setLayout(new PaddedLayout());
        root.setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        Container items = new Container();
        items.setLayout(Layouts.LIST);
        items.setLayoutParams(LayoutParams.LIST);
        addItems(items);
        root.add(items);

        addExtraItems(root);

        // Layout runs once here, after both hooks have added their children.
        root.layout();

        setScene(root);
    }

    protected void addItems(Container items) {
    }

    protected void addExtraItems(Container root) {
    }

    @Override
    public void onEvent(int what, Object sender, Object data) {
        // Only widget events are handled by default.
        if (sender instanceof Widget) {
            Widget w = (Widget) sender;
            onItemChosen(w.getId());
        }
    }

    protected void onItemChosen(int id) {
    }

    @Override
    public void onResize(int sw, int sh) {
        // The engine refreshes GameScreen.screenWidth and GameScreen.screenHeight before the scene bounds
        // read them.
        GameScreen.instance.setupResolution();

        if (scene != null) {
            scene.setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        MenuRoot root = MenuRoot.current;
        // Lets the menu root react after the scene has its new bounds.
        root.onShow();
    }

    @Override
    public final void keyTyped(char c) {
        scene.charTyped(c);
    }

    @Override
    public void onKeyDown(int key) {
        // Outside key mode every key goes straight to the scene.
        boolean processed = false;

        if (keyMode) {
            // Keys 14 and 15 trigger the buttons in the lower half of the screen.
            if (key < 32 && (1 << key & 0xc000) != 0) {
                Button found;
                // With the flag true findSideButton looks left of center, so key 14 picks a left
                // button and key 15 a right one.
                if (key == 14) {
                    found = findSideButton(true);
                } else {
                    found = findSideButton(false);
                }
                if (found != null) {
                    // Posts the button's own id, which reaches onEvent the same way a tap does.
                    found.postEvent(found.getId(), null);
                    processed = true;
                }
            }
            if (processed) {
                // Already handled by a side button.
            } else if (items != null) {
                // While items is set, focusList is not consulted at all.
                switch (key) {
                    case 4: {
                        // Key 4 moves down; with nothing selected findSelectedIndex gives -1, so
                        // the search starts at index 0.
                        int target = findSelectable(findSelectedIndex(), 1);
                        if (target != -1) {
                            GameScreen.instance.notifyFocusMoved();
                            selectItem(target);
                        }
                        // Marked processed even when nothing moves, so the key never reaches the
                        // scene.
                        processed = true;
                        break;
                    }
                    case 3: {
                        // Key 3 moves up; with nothing selected the start is -2, which is out of
                        // range, so nothing moves.
                        int target = findSelectable(findSelectedIndex(), -1);
                        if (target != -1) {
                            GameScreen.instance.notifyFocusMoved();
                            selectItem(target);
                        }
                        processed = true;
                        break;
                    }
                    case 7: {
                        // Key 7 activates the selected item through onEvent, the same path a tap
                        // takes.
                        int selectedIndex = findSelectedIndex();
                        if (selectedIndex != -1) {
                            Widget w = items.getChild(selectedIndex);
                            onEvent(w.getId(), w, null);
                        }
                        processed = true;
                        break;
                    }
                }
            } else if (focusList != null) {
                Widget w = scene.getFocusedChild();
                // The focused widget gets the key first; only keys it does not handle move focus.
                if (!w.handlesKey(key)) {
                    int delta = 0;
                    // Keys 3 and 5 step back, keys 4 and 6 step forward; any other key leaves
                    // delta 0 and falls through to the scene.
                    if (key == 3 || key == 5) {
                        delta = -1;
                    } else if (key == 4 || key == 6) {
                        // Select the next item.
                        delta = 1;
                    }
                    if (delta != 0) {
                        int pos = focusList.indexOf(w);
                        // A widget missing from the list restarts at 0 without applying delta.
                        pos = (pos != -1) ? pos + delta : 0;
                        // Wraps both ways: with 3 entries, -1 becomes (-1 + 3) % 3 = 2 and 3
                        // becomes 0.
                        pos = (pos + focusList.size()) % focusList.size();
                        Widget next2 = (Widget) focusList.get(pos);
                        scene.setFocusedChild(next2);
                        GameScreen.instance.notifyFocusMoved();
                        processed = true;
                    }

                }
            }
        }
        if (!processed) {
            scene.keyPressed(key);
        }
    }

    @Override
    public final void onKeyUp(int key) {
        // Releases are never filtered, so the scene also sees key-ups for keys consumed in
        // onKeyDown.
        scene.keyReleased(key);
        super.onKeyUp(key);
    }

    @Override
    public void onPointerDown(int x, int y) {
        scene.touchDown(x, y);
    }

    @Override
    public void onPointerMove(int x, int y) {
        scene.touchMove(x, y);
    }

    @Override
    public void onPointerUp(int x, int y) {
        scene.touchUp(x, y);
    }

    @Override
    public void onResume() {
        // Pause and resume go to whichever root is current, not to one tied to this screen.
        MenuRoot root = MenuRoot.current;

        root.onResume();
    }

    @Override
    public void onPause() {
        MenuRoot root = MenuRoot.current;
        root.onPause();
    }

    @Override
    public void draw() {
        drawBackground();

        scene.draw();
        // The focus box is drawn over the scene, only in key mode, and only for a listed widget
        // other than the scene itself.
        if (keyMode && focusList != null) {
            Widget focus = scene.getFocusedChild();
            if (focus != null && focus != scene && focusList.contains(focus)) {
                Rect b = focus.getBounds();
                Drawing.drawBox(0x303030, b.left, b.top, b.right, b.bottom);
            }
        }
    }

    /// Override this to draw behind the scene.
    protected void drawBackground() {
    }

    @Override
    protected void onBack() {
        // While a waiting panel is shown, back is ignored until panelTimer. A timer of 0 allows it
        // at once.
        if (scene != panel || GameScreen.frameCount >= panelTimer) {
            super.onBack();
        }
    }

    protected final void showPanel(String message, boolean wait) {
        if (panel == null) {
            // The panel takes MenuRoot.panelFont only when it is first created.
            panel = new MessagePanel(MenuRoot.panelFont);
        }
        // The previous scene is recorded only when leaving a scene that is not the panel, so
        // repeated calls keep the original scene for goBack.
        if (scene != panel) {
            panel.setPrevious(scene);
        }
        panel.setMessage(message);
        // Waiting blocks back for 500 frames. Shown at frame 1000, back works from frame
        // 1500.
        panelTimer = GameScreen.frameCount + 500;
        panel.setOwner(this);
        // Without waiting, back works at once and the panel reports its events to this screen.
        if (!wait) {
            panelTimer = 0;
            panel.setListener(this);
        }
        setScene(panel);
    }

    /**
     * Does nothing unless the panel is showing; then restores the scene from before showPanel.
     */
    protected final void goBack() {
        if (scene == panel) {
            setScene(panel.getPrevious());
        }
    }


    protected final void drawBase() {
        // Calls the base onBack directly, skipping this class's panel timer check.
        super.onBack();
    }

    public static int percentWidth(int percentage) {
        // Multiplies before dividing to keep precision: width 1280 at 25 gives 320, and width 1279
        // gives 319 after truncation.
        return GameScreen.screenWidth * percentage / 100;
    }

    public static void addTile(Container parent, int x, int y) {
        // Sets the layout params of parent itself, not of a new child, to a single cell.
        addTileRect(parent, x, y, x, y);
    }

    public static void addTileSized(Container parent, int x, int y, int right) {
        // Spans columns x through right within row y.
        addTileRect(parent, x, y, right, y);
    }

    private static void addTileRect(Container parent, int x, int y, int x2, int y2) {
        // Each call allocates fresh params with both alignments set to 5 and the cell span x to x2
        // by y to y2.
        LayoutParams lp = new LayoutParams();
        lp.hAlign = 5;
        lp.vAlign = 5;
        lp.setCells(x, y, x2, y2);
        parent.setLayoutParams(lp);
    }

    public static LayoutParams getTile(int x, int y) {
        // Returns one shared instance per cell, so changing the result changes it for every
        // caller; keys stay within the 36 slots and are unique for x and y from 0 to 5, and (1, 4)
        // uses slot 10.
        int key = (x * 6) + y;
        LayoutParams res = tileCache[key];
        if (res == null) {
            res = LayoutParams.of(x, y);
            tileCache[key] = res;
        }
        return res;
    }

    /// Shortcut for default MenuRoot method.
    public final Button addButton(Container items, int id, String label, Image icon, int alignment) {
        // This screen becomes the listener, so clicks come back through onEvent.
        return MenuRoot.current.addButton(items, this, id, label, icon, alignment);
    }

    public final Button addAltButton(Container items, int id, String label, Image icon, int alignment) {
        return MenuRoot.current.addAltButton(items, this, id, label, icon, alignment);
    }

    /**
     * Adds the localized back button, with id as its id.
     */
    public final Button addIconButton(Container items, int id) {
        return MenuRoot.current.addBackButton(items, this, id);
    }


    /**
     * The params come from LayoutParams.of(flags, checksum) and are colored with
     * MenuRoot.accentColor; alignment is passed on as the label color and the icon tint, and both
     * children share the cached tile (1, 4).
     */
    public static Button createButton(String label, Image icon, int alignment, int flags, int checksum) {
        Button b = new Button();
        BoxLayout layout = new BoxLayout(8, 1);
        b.setLayout(layout);

        LayoutParams lp = LayoutParams.of(flags, checksum);
        lp.setColor(MenuRoot.accentColor);
        b.setLayoutParams(lp);

        // Flags 2, used by addAltButton, puts the label before the icon; any other value puts the
        // icon first.
        if (flags != 2) {
            if (icon != null) {
                addImage(b, icon, alignment, getTile(1, 4));
            }
            if (label != null) {
                addText(b, label, MenuRoot.buttonFont, alignment, getTile(1, 4));
            }
        } else {
            if (label != null) {
                addText(b, label, MenuRoot.buttonFont, alignment, getTile(1, 4));
            }
            if (icon != null) {
                addImage(b, icon, alignment, getTile(1, 4));
            }
        }
        return b;
    }

    /// Shortcut for default MenuRoot method.
    public static Button createTextButton(Container items, mojo.ComparableBase victim, int alignment, String label) {
        return MenuRoot.current.addTextButton(items, victim, alignment, label);
    }

    /**
     * Lets the current root fill c, then makes c the keyboard list and selects index 0; if child 0
     * is not a button, nothing is selected.
     */
    public final void setItems(Container c) {
        MenuRoot.current.addItems(c);

        items = c;
        selectItem(0);
    }

    public static Label addText(Container parent, String txt, TextMeasurer font, int color, LayoutParams lp) {
        Label label = new Label();
        label.setLayoutParams(lp);
        label.setTextAndFont(txt, font);
        label.setColor(color);

        parent.add(label);
        return label;
    }

    /**
     * Same as addText but with wrapping turned on.
     */
    public static Label addTextOpaque(Container parent, String txt, TextMeasurer font, int color, LayoutParams lp) {
        Label label = new Label();
        label.setLayoutParams(lp);
        label.setTextAndFont(txt, font);
        label.setColor(color);
        label.setWrap(true);
        parent.add(label);
        return label;
    }

    /**
     * pivot is used as the image tint.
     */
    private static ImageBox addImage(Container parent, Image img, int pivot, LayoutParams lp) {
        ImageBox item = new ImageBox();
        item.setLayoutParams(lp);

        item.setImage(img);
        item.setTint(pivot);
        parent.add(item);
        return item;
    }

    protected static Container addGroup(Container parent, Layout l, LayoutParams lp) {
        Container box = new Container();
        box.setLayout(l);
        box.setLayoutParams(lp);
        parent.add(box);
        return box;
    }

    protected static Label addCaption(Container parent, LayoutParams lp, String txt, TextMeasurer font, int color) {
        Label label = new Label();
        label.setTextAndFont(txt, font);
        label.setColor(-1);
        label.setLayoutParams(lp);
        parent.add(label);
        return label;
    }

    /**
     * The checksum becomes the check box id and this screen listens, so a toggle reaches
     * onItemChosen with that id.
     */
    protected final CheckBox addFrame(Container parent, LayoutParams lp, int checksum, boolean checked, Image front, Image back) {
        CheckBox cb = new CheckBox();
        cb.setId(checksum);
        cb.setChecked(checked);
        cb.setImages(front, back);
        cb.setListener(this);
        cb.setLayoutParams(lp);
        parent.add(cb);
        return cb;
    }

    protected static void removeHiddenItems(Container items) {
        int count = items.getChildCount();
        // Walks backwards so that removing a child does not shift the indices still to be visited.
        for (int i = count - 1; i >= 0; i--) {
            Widget w = items.getChild(i);
            if (w.isHidden()) {
                items.remove(w);
            }
        }
    }

    /**
     * Push order is the navigation order, and the first widget pushed is focused on enter.
     */
    protected final void addFocusList(Widget w) {
        if (focusList == null) {
            focusList = new ObjectList(8);
        }
        focusList.push(w);
    }

    /**
     * Returns the first visible direct child button of the scene whose top lies below the vertical
     * center; with the flag true its left edge must be left of the horizontal center, otherwise at
     * or right of it.
     */
    private Button findSideButton(boolean right) {
        // Find a button in the lower half of the screen on the side selected by the flag.
        int CENTER_X = GameScreen.screenWidth / 2;
        int CENTER_Y = GameScreen.screenHeight / 2;

        for (int i = 0; i < scene.getChildCount(); i++) {
            Widget w = scene.getChild(i);
            if (w instanceof Button) {
                Button b = (Button) w;
                if (!b.isHidden()) {
                    Rect r = b.getBounds();
                    if (right == (r.left < CENTER_X) && r.top > CENTER_Y) {
                        return b;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Marks only the button at index as selected and clears the rest; an index past the end or on
     * a non-button leaves none selected.
     */
    private void selectItem(int index) {
        if (items == null) {
            return;
        }

        int count = items.getChildCount();
        for (int i = 0; i < count; i++) {
            Widget w = items.getChild(i);
            if (w instanceof Button) {
                ((Button)w).setSelected(i == index);
            }
        }
    }

    /**
     * Steps from fromIndex without wrapping, skipping non-buttons and disabled buttons: with
     * Button, Label, Button and a start of 0 going forward it returns 2, and past either end it
     * gives -1.
     */
    private int findSelectable(int fromIndex, int direction) {
        int index = fromIndex + direction;

        int MAX = items.getChildCount();

        while (index >= 0 && index < MAX) {
            Widget w = items.getChild(index);
            if (w instanceof Button && w.isEnabled()) {
                return index;
            }
            index += direction;
        }
        return -1;
    }

    /**
     * Gives the index of the first selected button, or -1 if there is none.
     */
    private int findSelectedIndex() {
        int MAX = items.getChildCount();
        for (int i = 0; i < MAX; i++) {
            Widget w = items.getChild(i);
            if (w instanceof Button) {
                if (((Button)w).isSelected()) {
                    return i;
                }
            }
        }
        return -1;
    }
}
