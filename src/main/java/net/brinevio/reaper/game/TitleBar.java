package net.brinevio.reaper.game;

/**
 * Holds the title of the menu screen shown last; each menu screen sets it when entered.
 */
public final class TitleBar {
    public static final TitleBar instance = new TitleBar();

    private String title;

    public final void setTitle(String title) {
        this.title = title;
    }
}
