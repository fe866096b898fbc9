/*
 * Holds the game's menu settings, set in the constructor, and its static fonts, filled by
 * loadResources from the font table. Many fields point at the same font kind. The instance also
 * listens to SocialClient: news replies are stored, then passed on when focus changes.
 * loadResources must run before any screen reads a font field, or those fields are null.
 */
package net.brinevio.reaper.game;

import mojo.ConfigTable;
import mojo.TextMeasurer;

/**
 * The game's menu styling: the sizes, colours and image ids the menu screens read, and the fonts,
 * which are looked up by kind in the loaded font table once the game package is read. It also
 * keeps the news items the account server sent, for the news screen.
 */
public final class MainGame extends MenuRoot {
    // Fonts used outside the menu screens.
    public static TextMeasurer resources;
    /**
     * Set only by loadResources; null until it runs.
     */
    public static TextMeasurer measurer;
    public static TextMeasurer nameFont;
    public static TextMeasurer menuFont;
    public static TextMeasurer textFont;
    public static TextMeasurer blockedFont;
    public static TextMeasurer criticalFont;
    public static TextMeasurer font;
    public static TextMeasurer fonts;

    /**
     * Filled by the account server's news reply.
     */
    private ItemEntry[] news = new ItemEntry[0];

    public MainGame() {
        // Paddings and gaps in pixels, percentages of the screen width, colours, and image ids:
        // 243 and 244 are asset paths, 22 and 23 atlas entries; pressedColor is the entry the trial's
        // purchase screen shows once bought (2, the map).
        padding = 22;
        lineSpacing = 23;
        fadeSpeed = 10;
        screenMargin = 244;
        itemHeight = 243;
        gapSmall = 16;
        gapLarge = 16;
        dialogWidth = 16;
        maxRows = 40;
        columnCount = 10;
        textColor = 40;
        highlightColor = 5;
        shadowColor = 40;
        iconSize = 0;
        offsetX = 10;
        rowIndex = 16;
        pressedColor = 2;
        accentColor = 0x40ffffff;
        textTint = 0xffffffff;
        borderColor = 0xffd19156;
        disabledColor = 0xffa0a0a0;
        frameWidth = 0xffffde84;
        frameHeight = 0xffd19156;
        offsetY = 0xffd19156;
        listRowHeight = 0xffffde84;
        listTextColor = 0xffd19156;
        badgeTint = 0xffffffff;

        // Registers in the constructor, so every MainGame made receives SocialClient events from
        // the start.
        SocialClient.instance.addListener(this);
    }

    /**
     * Font kinds follow the font table: 0 24 bold, 1 20, 2 28 bold, 3 36 bold, 4 16, 5 24, 6 32
     * bold, 7 20 bold, 8 18, 9 18 bold, 10 40 bold, 11 14.
     */
    public static void loadResources() {
        buttonFont = ConfigTable.lookup(0);
        // nameFont and buttonFont share kind 0; changing one lookup does not change the other.
        nameFont = ConfigTable.lookup(0);
        bodyFont = ConfigTable.lookup(1);
        resources = ConfigTable.lookup(1);
        textFont = ConfigTable.lookup(1);
        fonts = ConfigTable.lookup(1);
        headerFont = ConfigTable.lookup(2);
        titleFont = ConfigTable.lookup(3);
        smallFont = ConfigTable.lookup(4);
        hintFont = ConfigTable.lookup(4);
        panelFont = ConfigTable.lookup(5);
        menuFont = ConfigTable.lookup(5);
        labelFont = ConfigTable.lookup(6);
        blockedFont = ConfigTable.lookup(6);
        font = ConfigTable.lookup(7);
        footerFont = ConfigTable.lookup(8);
        listFont = ConfigTable.lookup(8);
        measurer = ConfigTable.lookup(8);
        iconFont = ConfigTable.lookup(9);
        criticalFont = ConfigTable.lookup(10);
        captionFont = ConfigTable.lookup(11);
    }

    /**
     * Hands the news items over to the news screen.
     */
    @Override
    protected void onFocusChanged(ObjectList focusItems) {
        // Appends to the given list and does not clear it.
        for (int i = 0; i < news.length; i++) {
            focusItems.push(news[i]);
        }
    }

    /**
     * Reply 8 of the account server carries the news items.
     */
    @Override
    public void onEvent(int what, Object source, Object data) {
        // Other sources or event codes are ignored.
        if (source == SocialClient.instance && what == 8) {
            // data must be an ItemEntry array or the cast throws; each reply replaces the whole
            // list.
            news = (ItemEntry[]) data;
        }
    }
}
