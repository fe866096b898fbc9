/*
 * Base for menu roots whose most recently constructed instance is published in the static current
 * field, which MenuScreen2 uses to relay lifecycle calls and to build buttons. MenuScreen2.onEnter
 * sets screen and then calls init, which runs onCreate; onResume, onPause and onShow are empty
 * hooks that the screen calls. The add methods build buttons through MenuScreen2 helpers, give
 * each an id and a listener, and append it to a parent container. The static attributes and fonts
 * hold shared style values read by both classes.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.ComparableBase;
import mojo.Image;
import mojo.TextMeasurer;

public abstract class MenuRoot extends BaseEntry {
    public MenuRoot() {
        // Each new instance replaces current, so the latest constructed root receives all screen
        // callbacks.
        MenuRoot.current = this;
    }

    /**
     * Set by MenuScreen2.onEnter to the screen being entered.
     */
    protected MenuScreen2 screen;
    public static MenuRoot current;

    public final void init() {
        onCreate();
    }

    protected void onCreate() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    /**
     * alignment becomes the button id, and checksum goes to createButton's third argument, which
     * colors the label and tints the icon; the button uses flags 1 and tile row 4.
     */
    public Button addButton(Container parent, ComparableBase victim, int alignment, String label, Image icon, int checksum) {
        Button b = MenuScreen2.createButton(label, icon, checksum, 1, 4);
        b.setId(alignment);
        b.setListener(victim);
        parent.add(b);
        return b;
    }

    /**
     * Same as addButton but with flags 2, which places the label before the icon.
     */
    public Button addAltButton(Container parent, ComparableBase victim, int alignment, String label, Image icon, int checksum) {
        Button b = MenuScreen2.createButton(label, icon, checksum, 2, 4);
        b.setId(alignment);
        b.setListener(victim);
        parent.add(b);
        return b;
    }

    public Button addBackButton(Container parent, ComparableBase victim, int alignment) {
        // Uses the localized BACK label, no icon and -1 as the color.
        return addButton(parent, victim, alignment, localize("BACK"), null, -1);
    }

    /**
     * Builds a plain button on the cached tile (0, 5) holding a single label in labelFont and
     * textTint, with the label on LayoutParams.TEXT.
     */
    public Button addTextButton(Container items, ComparableBase host, int id, String label) {
        Button b = new Button();
        b.setId(id);
        b.setListener(host);
        LayoutParams lp = MenuScreen2.getTile(0, 5);
        b.setLayoutParams(lp);

        Label caption = MenuScreen2.addText(b, label, labelFont, textTint, LayoutParams.TEXT);
        caption.setAlignment(0);
        items.add(b);
        return b;
    }

    // Override to set up items.
    public void addItems(Container c) {
    }

    protected void onFocusChanged(ObjectList focusItems) {
    }

    public void onShow() {
    }

    // Attributes.
    public static int padding;
    public static int gapSmall;
    public static int gapLarge;
    public static int screenMargin;
    public static int itemHeight;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int titleHeight;
    public static int listRowHeight;
    public static int columnCount;
    public static int textColor;
    public static int disabledColor;
    public static int highlightColor;
    public static int pressedColor;
    public static int selectedColor;
    public static int shadowColor;
    public static int accentColor;
    public static int borderColor;
    public static int textTint;
    public static int listTextColor;
    public static int badgeTint;
    public static int fadeSpeed;
    public static int rowIndex;

    public static int maxRows;
    public static int lineSpacing;

    public static int iconSize;

    public static int cornerSize;
    public static int frameWidth;
    public static int frameHeight;
    public static int offsetX;
    public static int offsetY;

    // Fonts.
    public static TextMeasurer bodyFont;
    public static TextMeasurer titleFont;
    public static TextMeasurer buttonFont;
    public static TextMeasurer labelFont;
    public static TextMeasurer smallFont;
    public static TextMeasurer headerFont;
    public static TextMeasurer footerFont;
    public static TextMeasurer panelFont;
    public static TextMeasurer hintFont;

    public static TextMeasurer iconFont;
    public static TextMeasurer captionFont;
    public static TextMeasurer listFont;

    public static String menuTitle;
}
