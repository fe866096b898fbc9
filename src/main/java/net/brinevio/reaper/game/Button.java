/*
 * A Container that draws a highlight behind its children while pressed or selected. It is
 * focusable so it can be selected, and it lays its children out with one shared PaddedLayout.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;

/**
 * Container that takes presses: a press posts its id to its listener. While pressed or selected
 * its area is filled with the colour of its layout params.
 */
public class Button extends Container {
    /**
     * Each child gets the whole padded area. The layout keeps no state, so it is shared.
     */
    private static final Layout defaultLayout = new PaddedLayout();

    public Button() {
        // Focusable so it can be selected, which also triggers the highlight in draw.
        setFocusable(true);
        setLayout(defaultLayout);
    }

    @Override
    public void draw() {
        if (pressed || isSelected()) {
            // Drawn before super.draw so the children paint over the fill; drawOffsetY moves the
            // fill along with the content.
            Drawing.drawBox(layoutParams.color, x, y + drawOffsetY, width, height);
        }
        super.draw();
    }
}
