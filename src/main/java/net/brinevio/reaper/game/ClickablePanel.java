/*
 * A Button that only stores two ints, flags and style, through its setters; this class never reads
 * them.
 */
package net.brinevio.reaper.game;

/**
 * Button used as a clickable panel around other widgets.
 */
public final class ClickablePanel extends Button {
    private int flags;
    private int style;

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void setStyle(int style) {
        this.style = style;
    }
}
