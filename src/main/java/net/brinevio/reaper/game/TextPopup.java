/*
 * A full-screen screen that shows a backdrop and pages through localized lines in a box along the
 * bottom edge. create fetches the stored entry by id, records the parent screen and makes the
 * popup the current state. onEnter loads and fits the backdrop and shows the first line. A tap or
 * key 7 moves to the next line and leaves after the last one; key 2 and back leave at once. The
 * text node and the transform are static, so all popups share them.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.BaseEntry;
import mojo.DataReader;
import mojo.Drawing;
import mojo.GameScreen;
import mojo.Screen;
import mojo.Image;
import mojo.Text;

public final class TextPopup extends Screen {
    private static Text textNode;
    private static final Affine transform = new Affine();

    private int       lineCount;
    private Image     backdrop;
    private String[]  lines;
    private int       openedAt;
    private int       lineIndex;

    @Override
    public void readFields(DataReader reader) {
        // The first short read is later passed to AssetLoader.getFigure as the backdrop id.
        this.lineCount = reader.readShort();
        this.lines = localizeAll(reader.readAsciiArray());
    }

    @Override
    public void onBack() {
        postEvent(0, (Object) null);
        super.onBack();
    }

    @Override
    public void onKeyDown(int keyCode) {
        // Input is ignored for 30 frames after opening: a popup opened at frame 100 ignores keys
        // before frame 130.
        if (GameScreen.frameCount - openedAt < 30) return;
        if (keyCode == 7) {
            // If the key press steps past the last line, the popup closes.
            if (!showNextLine()) onBack();
        }
        if (keyCode == 2) {
            onBack();
        }
    }

    @Override
    public void onPointerUp(int buttonIndex, int touchId) {
        if (GameScreen.frameCount - openedAt < 30) return;
        if (!showNextLine()) onBack();
    }

    @Override
    public void onEnter() {
        openedAt = GameScreen.frameCount;
        backdrop = AssetLoader.getFigure(lineCount);
        // layoutPanel reads the backdrop's size, so it must come after getFigure.
        layoutPanel();
        if (textNode == null) {
            textNode = MainGame.measurer.createNode();
        }
        // Starting at -1 makes showNextLine land on index 0. If there are no lines it returns
        // false and sets no text.
        lineIndex = -1;
        showNextLine();
    }

    @Override
    public void onExit() {
        // onExit releases the backdrop and clears it, so draw and layoutPanel need onEnter to have
        // run again before they are used.
        backdrop.release();
        backdrop = null;
    }

    @Override
    public void onResize(int screenW, int screenH) {
        GameScreen.instance.setupResolution();
        layoutPanel();
    }

    @Override
    public void update() {}

    @Override
    public void draw() {
        backdrop.draw(transform);
        // The box is the text height plus 20 px above and below, and it sits flush with the bottom
        // of the screen.
        int boxH = textNode.getHeight() + 40;
        int boxY = GameScreen.screenHeight - boxH;
        Drawing.drawBox(0xaa000000, 0, boxY, GameScreen.screenWidth, boxH);
        textNode.draw(GameScreen.screenWidth / 2, boxY + 20, 16);
    }

    // scales the backdrop to cover the screen and centers it
    private void layoutPanel() {
        int panelW = GameScreen.screenWidth;
        int panelH = GameScreen.screenHeight;
        int assetW = backdrop.getWidth();
        int assetH = backdrop.getHeight();
        int scaleX = (panelW << 16) / assetW;
        int scaleY = (panelH << 16) / assetH;
        // Taking the larger ratio fills both dimensions; the overflow is cropped evenly. A
        // 1024×1024 asset on a 1280×720 screen gets scale 1.25, becomes 1280×1280 and gets offsetY
        // -280.
        int scale = Math.max(scaleX, scaleY);
        int scaledW = (assetW * scale) >> 16;
        int scaledH = (assetH * scale) >> 16;
        int offsetX = (panelW - scaledW) / 2;
        int offsetY = (panelH - scaledH) / 2;
        transform.setScale(scale, scale);
        transform.setTranslation(offsetX << 16, offsetY << 16);
    }

    private boolean showNextLine() {
        lineIndex++;
        if (lineIndex >= lines.length) return false;
        // The wrap width is 90% of the screen but never below 960, so an 800-wide screen wraps at
        // 960.
        int maxW = Math.max(GameScreen.screenWidth * 90 / 100, 960);
        String wrapped = textNode.getParent().wrap(maxW, lines[lineIndex]);
        textNode.setText(wrapped, 16);
        return true;
    }

    public static TextPopup create(int figureRipId, Screen parent) {
        TextPopup popup = (TextPopup) BaseEntry.get(figureRipId);
        popup.previous = parent;
        GameScreen.instance.setState(popup);
        return popup;
    }
}
