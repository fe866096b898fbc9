/*
 * A full-screen panel that dims the screen and shows a figure, a title and a wrapped body. When a
 * ShadeTable is given, it also shows a labelled animation on the right, chosen by platform flags.
 * show stores the content and works out positions from the current screen size. layout re-runs
 * show only when the screen width differs from the width last used. draw uses the stored
 * positions, so show must run before the first draw.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.FigurePart;
import mojo.GameScreen;
import mojo.Platform;
import mojo.TextMeasurer;
import mojo.Text;

public final class ResultPanel extends Widget {
    private FigurePart figure;
    private int        topY;
    private int        centerX;
    private Animation  anim;
    private ShadeTable table;
    private String     body;
    private String     title;
    private int        shownFrame;
    private Text   titleNode;
    private Text   bodyNode;
    private Text   labelNode;

    public ResultPanel() {
        anim = new Animation();
    }

    @Override
    public void layout() {
        // shownFrame holds the screen width from the last show, so a change in height alone does
        // not trigger a new layout.
        if (shownFrame == GameScreen.screenWidth) {
            return;
        }
        show(figure, title, body, table);
    }

    public void show(FigurePart figure, String title, String body, ShadeTable table) {
        // The three text nodes are created on the first show and reused after that.
        if (titleNode == null) {
            TextMeasurer measure = MainGame.measurer;
            titleNode = measure.createNode();
            bodyNode = measure.createNode();
            labelNode = measure.createNode();
            titleNode.setColor(0xffffde84);
            bodyNode.setColor(0xfff2802a);
            labelNode.setColor(0xffffe954);
        }
        this.figure = figure;
        this.title = title;
        this.body = body;
        this.table = table;
        this.shownFrame = GameScreen.screenWidth;
        int wrapW;
        // With a table, the text uses 90% of half the screen because the right half holds the
        // animation. On a 1280-wide screen that is 576 px, against 768 px without a table.
        if (table == null) {
            wrapW = GameScreen.screenWidth * 60 / 100;
        } else {
            wrapW = (GameScreen.screenWidth / 2 * 90) / 100;
        }
        Text node = bodyNode;
        String wrapped = node.getParent().wrap(wrapW, body);
        titleNode.setText(title, 0);
        bodyNode.setText(wrapped, 16);
        // The 130 and the 10 match draw: the title sits at topY + 130, and the body starts 10 px
        // below the title. For example, height 720, title 40 and body 100 give a total of 280 and
        // topY 160. Without a table, topY drops another 60, to 100.
        int totalHeight = titleNode.getHeight() + 10 + 130 + bodyNode.getHeight();
        // topY is the vertical start and centerX the horizontal center, as draw() uses them.
        topY = (GameScreen.screenHeight - totalHeight) / 2 - 60;
        centerX = GameScreen.screenWidth / 2;
        if (table != null) {
            int slot = pickSlot();
            String label = table.getLabel(slot);
            Text lnode = labelNode;
            String info = lnode.getParent().wrap(wrapW, label);
            labelNode.setText(info, 16);
            anim.setFrame(table.getVariant(slot));
            anim.setFrame(table.getFigure(slot));
            anim.setFrame(0);
            // With a table, the text centres on the left quarter of the screen; draw centres the
            // animation on the right quarter.
            centerX = GameScreen.screenWidth / 4;
        } else {
            topY -= 60;
        }
    }

    /**
     * Flag 2 gives slot 2. Otherwise, slot 1 is chosen only when flag 3 is set and flag 4 is not;
     * every other case gives slot 0.
     */
    public static int pickSlot() {
        if (Platform.hasFlag(2)) {
            return 2;
        }
        if (!Platform.hasFlag(3)) {
            return 0;
        }
        if (Platform.hasFlag(4)) {
            return 0;
        }
        return 1;
    }

    @Override
    public void update() {}

    @Override
    public void draw() {
        Drawing.drawBox(0x99000000, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int cx = centerX;
        // The figure and the title share the anchor point (centerX, topY + 130).
        int cy = topY + 130;
        figure.setPosition(0, cx, cy);
        titleNode.draw(cx, cy, 20);
        cy += titleNode.getHeight() + 10;
        bodyNode.draw(cx, cy, 20);
        if (table != null) {
            int ax = GameScreen.screenWidth - GameScreen.screenWidth / 4;
            int ay = GameScreen.screenHeight / 2;
            ay -= 30;
            anim.drawAt(ax, ay);
            // The animation advances once per draw call, after being drawn.
            anim.advance();
            labelNode.draw(ax, ay + 50, 20);
        }
    }
}
