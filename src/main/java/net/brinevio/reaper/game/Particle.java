/*
 * A pooled sprite that is launched with a horizontal speed and a fixed upward speed, then pulled
 * down by a constant per-frame gravity. setup picks a random section from the slot's range and
 * configures the animation. onFrame moves the sprite and asks the screen to remove it when the
 * animation ends. onDestroy draws it on its own layer. Instances come from obtain or copy through
 * the shared POOL.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.FigurePart;

public final class Particle extends GameObject {
    private int       posX;
    private int       posY;
    private int       velX;
    private int       velY;
    private Animation anim;

    public Particle() {
        anim = new Animation();
    }

    public void setup(int slot, int spawnX, int spawnY, int speedX, int reservedX, int reservedY, int angle, int scale) {
        int start = FigurePart.getSectionStart(slot);
        int length = FigurePart.getSectionLength(slot);
        int rand = MathUtil.randomUpTo(length - 1);
        // The section is getSectionStart(slot) plus randomUpTo(getSectionLength(slot)
        // - 1).
        int sectionIdx = rand + start;
        posX = spawnX;
        posY = spawnY;
        velX = speedX;
        // -917504 is -14 × 65536. onFrame adds 65536 each frame, so the vertical speed reaches
        // zero after 14 frames and then turns downward.
        velY = -917504;
        FigurePart spawnSection = FigurePart.getSection(sectionIdx);
        anim.setFrame(spawnSection);
        anim.setLayer(4);
        anim.setSize(scale, scale);
        anim.setFrame(angle);
        anim.setPosition(spawnX, spawnY);
        anim.setTint(1);
        anim.restartFrom(1);
    }

    @Override
    public void update() {
        super.update();
    }

    @Override
    public void onFrame() {
        boolean alive = anim.advance();
        // On the frame the animation ends, removal is requested but the move below still runs.
        if (!alive) {
            GameScreen2.instance.removeSprite(this);
        }
        posX += velX;
        posY += velY;
        // Gravity is added after the move, so each frame uses the speed from the frame before.
        velY += 65536;
        anim.setPosition(posX, posY);
    }

    @Override
    public void onDestroy() {
        GameScreen2.drawSprite(anim, anim.getLayer());
    }

    @Override
    public BaseEntry newInstance() {
        return new Particle();
    }

    @Override
    public BaseEntry copy() {
        return fromPool(POOL, this);
    }

    @Override
    protected void copyFrom(BaseEntry entry) {
        super.resetFrom((Particle) entry);
    }

    private static Particle POOL = new Particle();

    public static Particle obtain() {
        return (Particle) POOL.acquire();
    }
}
