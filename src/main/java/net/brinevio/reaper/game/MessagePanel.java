/*
 * Shows a single wrapping label in a full-screen panel. setMessage swaps the text, resizes the
 * panel to the screen and lays it out again, and a tap anywhere posts event 0. The panel also
 * keeps the container that was shown before it, for whoever closes it to go back to.
 */
package net.brinevio.reaper.game;

import mojo.GameScreen;
import mojo.Screen;
import mojo.TextMeasurer;

/**
 * Scene that shows one message in the middle of the screen in place of a menu scene, and keeps the
 * scene to return to.
 */
public final class MessagePanel extends FocusContainer {
    private final Label message;
    private FocusContainer previous;
    private Screen owner;

    public MessagePanel(TextMeasurer font) {
        setLayout(new PaddedLayout());
        message = new Label();
        message.setTextAndFont("", font);
        message.setAlignment(0x30);
        message.setWrap(true);
        add(message);
    }

    /**
     * Fills the screen and centres the text in it.
     */
    public final void setMessage(String text) {
        message.setText(text);
        // Bounds come from GameScreen's screen size on every call and are set before layout, so
        // the label is placed in the area just set.
        setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        layout();
    }

    public final void setPrevious(FocusContainer previous) {
        this.previous = previous;
    }

    public final FocusContainer getPrevious() {
        return previous;
    }

    public final void setOwner(Screen owner) {
        this.owner = owner;
    }

    /**
     * A tap anywhere tells the listener (the owner, for a panel that does not wait) to close it.
     */
    @Override
    public final void touchUp(int x, int y) {
        // Posts id 0 on any release, with none of the pressed or contains checks that
        // Widget.touchUp makes.
        postEvent(0, null);
    }
}
