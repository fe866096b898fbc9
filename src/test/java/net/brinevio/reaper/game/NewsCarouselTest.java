/*
 * Enters the map, travels to the ruins with QuestTest's route to reach the CarouselScreen, drags
 * it one item on and taps the new centre item. Robolectric's shadow of the activity then yields
 * the ACTION_VIEW intent that the tap started.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news carousel (trigger 87 of the pass quest) turns on a drag; a tap on its centre item opens its link. */
@RunWith(RobolectricTestRunner.class)
public class NewsCarouselTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aDragTurnsItAndACentreTapViewsTheLink() throws Exception {
        host.start();
        host.play("wait 30", "press WILDERNESS", "wait 60");
        QuestTest.travelToTheRuins(host);
        // Pixels here are virtual units × 0.9. The 360-pixel drag from 480 to 120 is the 400
        // virtual px that turns one item. The tap at pixels (432, 266) maps to about virtual (480,
        // 296), which lies inside the centre item's box.
        assertTrue(Host.screen() instanceof CarouselScreen);
        // it starts on the middle of three items; 400 virtual px (360 pixels) to the left turn one on,
        // and the centre item then stands at virtual (416..544, 232..360)
        host.play("down 480 200", "move 470 200", "wait 1", "move 120 200", "wait 1", "up 120 200", "wait 30", "touch 432 266", "wait 10");
        // getNextStartedActivity returns the first intent the activity started that has not yet
        // been consumed, so this is the one the tap started.
        Intent view = shadowOf(host.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://game.example/news/3", view.getDataString());
    }
}
