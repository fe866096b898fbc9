/*
 * Draws an icon beside another widget, placing it on every draw from the anchor's current bounds
 * and tinting it 0x80808080 while the anchor is disabled. attach must run before draw, because
 * draw reads the anchor and the icon. measure sets only a zero origin, so the icon adds nothing to
 * layout. Nothing is drawn while the shared static overlaysEnabled flag is false, or while the
 * anchor is hidden or not laid out.
 */
package net.brinevio.reaper.game;

import mojo.Image;
import mojo.Rect;

public final class AnchoredIcon extends Widget {
    private Widget anchor;
    private int    offset;
    private int    side;
    private Image  icon;

    public static boolean overlaysEnabled;

    public void attach(Widget anchor, int offset, int side, Image icon) {
        this.anchor = anchor;
        this.offset = offset;
        this.side = side;
        this.icon = icon;
        icon.setColor(0xffffffff);
    }

    @Override
    public void measure(Rect r, int maxWidth, int maxHeight) {
        r.left = 0;
        r.top = 0;
    }

    @Override
    public void draw() {
        if (!overlaysEnabled) return;
        if (!anchor.isVisible()) return;
        if (!anchor.isLaidOut()) return;
        Rect bounds = anchor.getBounds();
        int iconW = icon.getWidth();
        int iconH = icon.getHeight();
        int tx;
        int ty;
        // side 0 or 1 places the icon above the anchor, and side 2 or 3 places it beside it. For
        // example, side 0 with bounds.left 100 and offset 10 gives tx 110, and ty lies 8 px below
        // top minus the icon height.
        if ((side & 2) == 0) { // above the anchor, left- or right-aligned
            tx = (side == 0) ? (bounds.left + offset)
                             : (bounds.left + bounds.right - offset - iconW);
            ty = bounds.top - iconH + 8;
        } else { // beside the anchor, on its left or right
            tx = (side == 2) ? (bounds.left - offset - iconW)
                             : (bounds.left + bounds.right + offset);
            ty = bounds.top + bounds.bottom - iconH - 16;
        }
        int tint = anchor.isEnabled() ? 0xffffffff : 0x80808080;
        icon.setColor(tint);
        icon.draw(tx, ty, 0);
    }
}
