/*
 * Drives CrossFader through Platform's task queue, one runTasks call per tick, and watches the
 * volume of channel 0. A 50-tick fade takes 80 down to 0 and stops the old track, and the new
 * track starts within the next 15 ticks. A second fade started during the climb begins from the
 * level already reached, and the volume ends at the 80 set before the first fade.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.brinevio.reaper.game.CrossFader;

import org.junit.Test;

public class CrossFaderTest {
    /**
     * Counts play and stop calls in place of real audio, so the test can see when each track is
     * switched.
     */
    static final class Track extends Sound {
        int plays, stops;
        @Override public void play() { plays++; }
        @Override public void stop() { stops++; }
    }

    @Test
    public void musicFadesOutSwapsTracksAndReturnsToTheSetVolume() {
        Platform.setVolume(0, 80);
        Track a = new Track();
        Track b = new Track();
        CrossFader.instance().fade(50, 30, a, b);   // as NameTable switches music
        int last = 80;
        // While fading out, the volume may never rise, and the old track is stopped on tick 50
        // exactly, not before.
        for (int t = 1; t <= 50; t++) {
            Platform.runTasks();
            assertTrue(Platform.getVolume(0) <= last);
            last = Platform.getVolume(0);
            assertEquals(t == 50 ? 1 : 0, a.stops);
        }
        assertEquals(0, last);
        assertEquals(0, b.plays);
        for (int t = 0; t < 15; t++) Platform.runTasks();
        assertEquals(1, b.plays);
        int mid = Platform.getVolume(0);
        assertTrue(mid > 20 && mid < 60);

        // A new switch during the fade-up continues down from the volume reached.
        CrossFader.instance().fade(50, 30, b, a);
        Platform.runTasks();
        assertEquals(mid, Platform.getVolume(0), 2);
        // 200 ticks cover the whole second swap: b is stopped once, a is played once and the
        // volume is back at 80.
        for (int t = 0; t < 200; t++) Platform.runTasks();
        assertEquals(1, b.stops);
        assertEquals(1, a.plays);
        assertEquals(80, Platform.getVolume(0));
    }
}
