/*
 * Drives the game from the map into a battle and on to the pause menu's OPTIONS, then checks
 * through Robolectric's ShadowMediaPlayer three things: that the battle track plays at left volume
 * 1, that one option tap drops it to 0 and another raises it back to 1, and that leaving the
 * options keeps the same player started. The track is found by reflection, in mojo.MusicTrack's
 * static current field and that track's player field, so player() needs a track to be current
 * whenever it is called.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Music plays in a map battle and follows the music volume set in the options. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * JUnit builds a new SoundTest for each test method, so each test gets its own Host, and
     * stop() ends it afterwards.
     */
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void battleMusicFollowsTheMusicVolume() throws Exception {
        host.start();
        // map -> forest -> travel -> the wolves' panel -> battle -> pause menu -> OPTIONS
        host.play("wait 30", "press WILDERNESS", "wait 60", "touch 684 234", "wait 5", "key ENTER", "wait 100",
                "touch 480 450", "wait 60", "touch 40 40", "wait 30", "press OPTIONS", "wait 20");
        // The shadow is taken once, and the later volume and state checks read this same object,
        // which is what lets the assertSame after BACK show the player was never replaced.
        ShadowMediaPlayer battle = shadowOf(player());
        assertEquals(ShadowMediaPlayer.State.STARTED, battle.getState());
        // Only the left channel is checked, with a tolerance of 0.001.
        assertEquals(1f, battle.getLeftVolume(), 0.001f);

        host.play(OptionsTest.tap(8), "wait 2");
        // A tolerance of 0 makes any nonzero level fail, so the tap must silence the track, not
        // just lower it.
        assertEquals(0f, battle.getLeftVolume(), 0f);
        host.play(OptionsTest.tap(7), "wait 2");
        assertEquals(1f, battle.getLeftVolume(), 0.001f);

        host.play("press BACK", "wait 10");
        // Read again after BACK: the current track must still hold the same MediaPlayer, so
        // closing the options neither restarted nor swapped the music.
        assertSame(battle, shadowOf(player()));
        assertEquals(ShadowMediaPlayer.State.STARTED, battle.getState());
    }

    /** The media player of the track playing now (mojo.MusicTrack.current). */
    private static MediaPlayer player() throws ReflectiveOperationException {
        // Both fields are private to mojo.MusicTrack, hence getDeclaredField and setAccessible;
        // current is static and is read with get(null), while player is read from the track that
        // current holds.
        Class<?> track = Class.forName("mojo.MusicTrack");
        Field current = track.getDeclaredField("current");
        current.setAccessible(true);
        Object playing = current.get(null);
        // Fails with a message rather than a NullPointerException on the player read when no track
        // is current.
        assertNotNull("no music playing", playing);
        Field player = track.getDeclaredField("player");
        player.setAccessible(true);
        return (MediaPlayer) player.get(playing);
    }
}
