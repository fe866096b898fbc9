/*
 * Tests MenuScreen2 against a stubbed MenuRoot, without Android. The static MenuRoot.current is
 * set before the screen is built, so the screen calls into that instance.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** MenuScreen2's hooks into the current MenuRoot, without Android. */
public class MenuScreen2Test {
    private int pauses;

    @Test
    public void theRootPausesWhenTheScreenPausesNotOnEveryPaint() {
        // The anonymous subclass counts onPause calls into the test's own field.
        MenuRoot.current = new MenuRoot() {
            @Override
            protected void onPause() {
                pauses++;
            }
        };
        MenuScreen2 screen = new MenuScreen2();
        screen.scene = new FocusContainer();
        screen.draw();
        screen.draw();
        assertEquals(0, pauses);
        // Only deactivation pauses the root. The two draws leave the count at 0, and
        // setActive(false) raises it to 1.
        screen.setActive(false);
        assertEquals(1, pauses);
    }

    @Test
    public void anIconButtonCarriesTheIdItWasGiven() {
        MenuRoot.current = new MenuRoot() {
        };
        // A bare Container is enough as the parent, and the returned button keeps the id 5 passed
        // in.
        Button back = new MenuScreen2().addIconButton(new Container(), 5);
        assertEquals(5, back.getId());
    }
}
