/*
 * A pooled world object that plays an animation and shows a ResultPanel as the screen overlay
 * while the player is close to it. init copies the source animation and fills in the panel.
 * onFrame advances the animation and switches the overlay only when closeness changes. onDestroy
 * draws the sprite on layer 2 if it is on screen. Instances come from obtain or copy through the
 * shared POOL.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.FigurePart;

public final class Overlay extends GameObject {
    private Animation anim;
    private ResultPanel panel;
    private boolean active;

    @Override
    protected void copyFrom(BaseEntry entry) {
        super.resetFrom((Overlay) entry);
    }

    public Overlay() {
        anim = new Animation();
        panel = new ResultPanel();
    }

    @Override
    public void onFrame() {
        anim.advance();

        Hero player = GameScreen2.player;
        // Shifting by 16 compares whole units of the 16.16 positions. Near means |dx| < 64 and
        // |dy| < 128, so dx 63 with dy -127 counts as near, and dx 64 does not.
        int dx = (anim.posX >> 16) - (player.posX >> 16);
        int dy = (anim.posY >> 16) - (player.posY >> 16);
        boolean near = (Math.abs(dx) < 64) && (Math.abs(dy) < 128);
        // Comparing against active means setOverlay runs once per entry or exit, not on every
        // frame. layout() first rebuilds the panel if the screen width has changed.
        if (near != active) {
            active = near;
            panel.layout();
            GameScreen2.instance.setOverlay(near ? panel : null);
        }
    }

    @Override
    public void onDestroy() {
        if (GameScreen2.isOnScreen(anim)) {
            GameScreen2.drawSprite(anim, 2);
        }
    }

    public void init(Animation source, FigurePart figure, String name, String message, ShadeTable table) {
        anim.copyFrom((BaseEntry) source);
        anim.setFrame(0);
        panel.show(figure, name, message, table);
        // Clearing active makes the first onFrame show the panel at once if the player is already
        // close.
        active = false;
    }

    public static Overlay obtain() {
        return (Overlay) POOL.acquire();
    }

    @Override
    public BaseEntry newInstance() {
        return new Overlay();
    }

    @Override
    public BaseEntry copy() {
        return fromPool(POOL, this);
    }

    private static Overlay POOL = new Overlay();
}
