/*
 * A lazily created singleton widget that tints three vertical screen zones and labels each one.
 * The left zone runs from the edge to the player's centre x, the right zone from there to
 * mid-screen, and the gesture zone covers the right half. get builds the four text nodes once.
 * draw works out the zone widths again on every frame from the player's current position.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.GameScreen;
import mojo.TextMeasurer;
import mojo.Text;

public final class TouchZones extends Widget {
    private Text tapLabel   = MainGame.headerFont.createNode();
    private Text leftLabel;
    private Text rightLabel;
    private Text gestureLabel;

    private TouchZones() {
        TextMeasurer genericFont = MainGame.measurer;
        leftLabel = genericFont.createNode();
        rightLabel = genericFont.createNode();
        gestureLabel = genericFont.createNode();
        tapLabel.setColor(0xff000000);
        leftLabel.setColor(0xffffff00);
        rightLabel.setColor(0xff00ffff);
        gestureLabel.setColor(0xffff00ff);
        String s = localize("TAP ZONES");
        tapLabel.setText(s, 0);
        leftLabel.setText(localize("LEFT"), 0);
        rightLabel.setText(localize("RIGHT"), 0);
        gestureLabel.setText(localize("GESTURES"), 0);
    }

    @Override
    public void update() {}

    @Override
    public void draw() {
        int dividerX = GameScreen2.player.getCenterX();
        int centerX = GameScreen.screenWidth / 2;

        int leftZoneWidth = dividerX;
        // This width is positive only while the player's centre lies left of mid-screen.
        int rightZoneWidth = centerX - dividerX;
        int zoneHeight = GameScreen.screenHeight;

        Drawing.drawBox(Drawing.applyAlphaColor(0xffff00, 0x40, 1), 0, 0, leftZoneWidth, zoneHeight); // left zone
        Drawing.drawBox(Drawing.applyAlphaColor(0x00ffff, 0x40, 1), leftZoneWidth, 0, rightZoneWidth, zoneHeight); // right zone
        Drawing.drawBox(Drawing.applyAlphaColor(0xff00ff, 0x40, 1), centerX, 0, centerX, zoneHeight); // gesture zone

        int tapX = centerX;
        int tapY = 20;
        int tapFlags = 16;

        // The colour is set back to opaque each frame, because the second pass below leaves it
        // translucent.
        tapLabel.setColor(0xff000000);
        tapLabel.draw(tapX, tapY, tapFlags);
        tapLabel.setColor(0x30000000);
        // The second pass draws a translucent copy 4 px down and to the right.
        tapLabel.draw(tapX + 4, tapY + 4, tapFlags);

        int zoneY = GameScreen.screenHeight / 2;
        zoneY -= 50;

        leftLabel.draw(leftZoneWidth / 2, zoneY, 0x10);
        // Each label is centred in its zone. With width 1280 and the divider at 300, the labels
        // sit at x 150, 470 and 960.
        rightLabel.draw((leftZoneWidth + centerX) / 2, zoneY, 0x10);
        gestureLabel.draw(centerX + centerX / 2, zoneY, 0x10);
    }

    private static TouchZones INSTANCE;
    public static TouchZones get() {
        if (INSTANCE == null) INSTANCE = new TouchZones();
        return INSTANCE;
    }
}
