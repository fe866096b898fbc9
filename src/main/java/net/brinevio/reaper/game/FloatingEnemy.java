/*
 * Animates a short-lived sprite that obtain takes from the pool and setup places. setup fixes the
 * figure section, layer, size, start position and per-frame steps. Each onFrame moves the sprite
 * and adds 0x10000 to the vertical step, which makes a falling arc. A start step of -3<<16 moves
 * it up 3, 2 and 1 units, holds one frame, then falls. Once the animation reports finished, the
 * object removes itself from the scene.
 */
package net.brinevio.reaper.game;

/**
 * A self-contained animation sprite that follows a simple ballistic trajectory
 * and then removes itself from the scene.
 */
public final class FloatingEnemy extends GameObject {

    private static FloatingEnemy instance = new FloatingEnemy();

    /** Horizontal position in fixed-point. */
    private int x;
    /** Vertical position in fixed-point. */
    private int y;
    /** Per-frame horizontal step. */
    private int velocityX;
    /** Per-frame vertical step (accelerates downward). */
    private int velocityY;

    private Animation sprite = new Animation();

    public final void setup(int section, int startX, int startY, int stepX, int stepY,
            int layer, int width, int height) {
        this.x = startX;
        this.y = startY;
        this.velocityX = stepX;
        this.velocityY = stepY;

        mojo.FigurePart frame = mojo.FigurePart.getSection(section);
        sprite.setFrame(frame);
        sprite.setLayer(layer);
        sprite.setSize(width, height);
        sprite.setPosition(startX, startY);
        sprite.setTint(1);
        sprite.restartFrom(1);
    }

    @Override
    public final void update() {
        super.update();
    }

    @Override
    public final void onFrame() {
        sprite.advance();
        x += velocityX;
        y += velocityY;
        sprite.setPosition(x, y);
        velocityY += 0x10000;
        if (GameScreen2.isAnimationFinished(sprite)) {
            GameScreen2.instance.removeSprite(this);
        }
    }

    @Override
    public final void onDestroy() {
        GameScreen2.drawSprite(sprite, sprite.getLayer());
    }

    @Override
    public final mojo.BaseEntry newInstance() {
        return new FloatingEnemy();
    }

    @Override
    public final mojo.BaseEntry copy() {
        return fromPool(instance, this);
    }

    @Override
    protected final void copyFrom(mojo.BaseEntry j) {
        // Only GameObject state goes through resetFrom; motion and sprite settings come from setup
        // after obtain.
        super.resetFrom((FloatingEnemy) j);
    }

    public static FloatingEnemy obtain() {
        return (FloatingEnemy) instance.acquire();
    }

}
