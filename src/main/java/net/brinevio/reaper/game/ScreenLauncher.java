package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.GameScreen;
import mojo.Screen;

/**
 * Shows the screen that is entry id of the game data, whatever its kind, with target as the
 * screen it returns to.
 */
public final class ScreenLauncher {
    public static void launch(int id, Screen target) {
        // Text popups are built through TextPopup.create; any other entry gets target as its
        // previous screen before GameScreen switches to it.
        Screen screen = (Screen) BaseEntry.get(id);
        if (screen instanceof TextPopup) {
            TextPopup.create(id, target);
        } else {
            screen.previous = target;
            GameScreen.instance.setState(screen);
        }
    }
}
