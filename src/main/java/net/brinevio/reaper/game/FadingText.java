/*
 * Pooled floating text sprite. start and copy give an object its font, alignment and shared text
 * node. setText makes its own node, and setPosition fixes its start point, life and end tick. Each
 * tick onFrame moves it up and removes it at the end tick. onDestroy draws it with an alpha worked
 * out from the ticks left. Every time value compares against GameScreen2.frameCounter.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.Text;
import mojo.TextBuffer;
import mojo.TextMeasurer;

/**
 * Floating battle text (damage numbers, BLOCKED, WEAK, CRITICAL). GameScreen2 keeps one prototype
 * per font and adds pooled copies as sprites; a copy rises 1 px per tick from its 16.16 position,
 * fades out over its last quarter and removes itself when its life runs out.
 */
public final class FadingText extends GameObject {
    private TextMeasurer font;
    private int alignment;
    private int color;
    // The prototype's node until setText gives this copy text of its own.
    private Text node;
    /**
     * Created once on first setText and reused by later calls on this object.
     */
    private Text ownNode;
    private int posX;
    private int posY;
    private int life;
    private int endTime;

    public final void start(TextMeasurer font, int alignment) {
        this.font = font;
        this.alignment = alignment;
    }

    public final void setText(String text, int color) {
        this.color = color;
        ownText().setText(text, this.alignment);
    }

    public final void setText(TextBuffer text, int color) {
        this.color = color;
        ownText().setText(text, this.alignment);
    }

    /**
     * Points node at the object's own node, so drawing stops using the shared prototype node from
     * then on.
     */
    private Text ownText() {
        if (this.ownNode == null) {
            this.ownNode = this.font.createNode();
        }
        this.node = this.ownNode;
        return this.ownNode;
    }

    public final void setPosition(int x, int y, int life) {
        this.posX = x;
        this.posY = y;
        this.life = life;
        // life is in ticks; with frameCounter 100 and life 60 the text goes away at tick 160.
        this.endTime = GameScreen2.frameCounter + life;
    }

    @Override
    public final void onFrame() {
        // 65536 is 1 px in 16.16, so the text rises one pixel per tick.
        this.posY -= 65536;
        // Uses >= rather than == so the sprite is still removed if a tick is missed.
        if (GameScreen2.frameCounter >= this.endTime) {
            GameScreen2.instance.removeSprite(this);
        }
    }

    @Override
    public final void onDestroy() {
        // Ticks left before removal; it can be 0 or negative on the last tick, and the clamp below
        // then gives alpha 0.
        int left = this.endTime - GameScreen2.frameCounter;
        // Full alpha for the first three quarters of the life, then a linear fade to 0.
        int alpha = Math.min(255, Math.max(0, left * 255 * 4 / Math.max(this.life, 1)));
        // node must be set by copy or setText before the first draw.
        this.node.setColor(this.color, alpha);
        // Centred on x with its bottom on y (anchor 24).
        this.node.draw(0, 0, 24, Transforms.getScratchTransform(this.posX, this.posY));
    }

    @Override
    public final BaseEntry newInstance() {
        return new FadingText();
    }

    @Override
    public final FadingText copy() {
        // Takes an object from the pool and fills it through copyFrom from this prototype.
        return (FadingText) fromPool(this, this);
    }

    @Override
    protected final void copyFrom(BaseEntry entry) {
        FadingText other = (FadingText) entry;
        this.font = other.font;
        this.alignment = other.alignment;
        this.color = other.color;
        // The node reference is shared, not copied, so text set through this reference reaches
        // every copy that still uses it.
        this.node = other.node;
        super.resetFrom(other);
    }
}
