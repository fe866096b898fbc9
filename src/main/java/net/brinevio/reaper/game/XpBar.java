/*
 * A widget that shows the player's level, an XP counter and a 220-px progress bar, with an
 * animated sprite at the bar's right end. That sprite switches to a second one when skill points
 * are pending and a goal is unmet. bind must run first, because it creates the text nodes and
 * looks up the sprites. update rebuilds the fill width and the texts only when the clamped
 * experience value changes; draw renders those cached results every frame.
 */
package net.brinevio.reaper.game;

import mojo.TextBuffer;
import mojo.Drawing;
import mojo.FigurePart;
import mojo.GameScreen;
import mojo.GlyphFont;
import mojo.NumberUtil;
import mojo.Rect;
import mojo.TextMeasurer;
import mojo.Text;

public final class XpBar extends Widget {
    private PlayerStats stats;
    private Text    levelNode;
    private Text    xpLabel;
    private Text    valueNode;
    private FigurePart  normalSprite;
    private FigurePart  flashSprite;
    private int         lastLevel;
    private int         lastValue;
    private int         fillWidth;
    private int         offsetX;

    public void bind(PlayerStats stats) {
        this.stats = stats;
        TextMeasurer measurer = MainGame.measurer;
        levelNode = measurer.createNode();
        levelNode.setColor(0xffffffff);
        xpLabel = measurer.createNode();
        xpLabel.setColor(0xffffffff);
        xpLabel.setText(localize("XP"), 0);
        // The counter uses measurer 9 unless the main measurer is a GlyphFont.
        TextMeasurer xpMeasurer = !(measurer instanceof GlyphFont) ? TextMeasurer.get(9) : measurer;
        valueNode = xpMeasurer.createNode();
        valueNode.setColor(0xffffffff);
        // -1 marks that nothing has been shown yet, so the first update rebuilds the texts.
        lastLevel = -1;
        lastValue = -1;
        normalSprite = FigurePart.getSection(1424);
        flashSprite = FigurePart.getSection(1426);
        setVisible(true);
        offsetX = 252;
        measurer.endBatch();
    }

    @Override
    public void measure(Rect r, int maxWidth, int maxHeight) {
        r.left = 88;
        r.top = 100;
    }

    @Override
    public void update() {
        PlayerStats stats = this.stats;
        int level = stats.getLevelIndex();
        int minXp = stats.threshold;
        int maxXp = stats.nextThreshold;
        int currentXp = stats.getExperience();
        // Clamping keeps the fill between 0 and 220 px.
        int xp = MathUtil.clampToRange(currentXp, minXp, maxXp);
        if (lastValue != xp) {
            lastValue = xp;
            // For example, min 1200, max 1800 and xp 1500 give 300 × 220 / 600 = 110 px.
            fillWidth = (xp - minXp) * 220 / (maxXp - minXp);
            if (level == 60) fillWidth = 220;
            TextBuffer buf = Transforms.cache;
            buf.clear();
            // At level 60 the buffer stays empty, so the counter text is blank.
            if (level < 60) {
                int delta = xp - minXp;
                NumberUtil.appendInt(buf, delta);
                buf.appendChar('/');
                int range = maxXp - minXp;
                NumberUtil.appendInt(buf, range);
            }
            valueNode.setText(buf, 0);
            // The level text is rebuilt only when an experience change arrives together with a
            // level change. Level 0 leaves the text empty.
            if (lastLevel != level) {
                buf.clear();
                if (level > 0) {
                    buf.append(localize("LEVEL"));
                    buf.appendChar(' ');
                    NumberUtil.appendInt(buf, level);
                }
                levelNode.setText(buf, 0);
                lastLevel = level;
            }
        }
    }

    @Override
    public void draw() {
        if (!visible) return;
        // The bar starts 236 px left of the widget's right edge, which is offsetX minus the 16
        // added next.
        int cx = x + width - offsetX;
        cx += 16;
        int cy = y + 45;
        // draw checks lastLevel rather than the live level, so it matches the texts that update
        // last built.
        if (lastLevel < 60) {
            xpLabel.draw(cx, cy - 4, 9);
            int afterLabel = xpLabel.getWidth() + cx;
            afterLabel += 8;
            valueNode.draw(afterLabel, cy - 4, 9);
        }
        levelNode.draw(cx, cy + 4, 5);
        // The dark track is drawn first, and the fill goes over the same 3-px-high strip.
        Drawing.drawBox(0xff12412f, cx, cy - 3, 220.0f, 3.0f);
        Drawing.drawBox(0xffffffff, cx, cy - 3, fillWidth, 3.0f);
        FigurePart sprite = normalSprite;
        PlayerStats stats = this.stats;
        // The flash sprite is used only when skill points are pending and hasUnmetGoal is also
        // true.
        if (stats.getSkillPoints() > 0) {
            if (stats.hasUnmetGoal()) {
                sprite = flashSprite;
            }
        }
        int frameCount = GameScreen.frameCount;
        // The global frame counter cycles through the sprite's frames, one per frame.
        int spriteIndex = frameCount % sprite.getFrameCount();
        sprite.setPosition(spriteIndex, cx + 220, cy + 4);
    }
}
