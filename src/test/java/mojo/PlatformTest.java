/*
 * Calls Platform's static helpers under Robolectric on a GameActivity that is built but never
 * started, so the fields Platform reads are wired by hand before each test. The tests check that
 * offset and length are honoured for strings, saved files and decoded images, that a sound that
 * cannot be opened does not hold up the sound loader's queue, and that a sprite sheet loads its
 * images again after loadFrames.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine's platform calls on an activity that is attached but not started (no game runs). */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Before
    public void attach() throws Exception {
        // buildActivity(...).get() runs no lifecycle, so the activity, asset manager and APK path
        // are put into Platform's statics here.
        Platform.activity = Robolectric.buildActivity(GameActivity.class).get();
        Platform.assets = Platform.activity.getAssets();
        Platform.apkPath = Platform.activity.getApplicationInfo().sourceDir;
        // imageLoader is private, so reflection puts a fresh ImageLoader in it before each test.
        Field loader = Platform.class.getDeclaredField("imageLoader");
        loader.setAccessible(true);
        loader.set(null, new ImageLoader());
    }

    @Test
    public void byteRangesStartAtTheirOffset() throws Exception {
        assertEquals("cde", Platform.newString("abcdef".toCharArray(), 2, 3));

        // Only bytes 2 to 4 are saved under slot 40, and reading the slot back gives just those
        // three.
        Platform.saveFile(40, new byte[] {9, 9, 1, 2, 3, 9}, 2, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, Platform.loadFile(40));

        byte[] png;
        try (InputStream in = Platform.assets.open("font0.png")) {
            png = in.readAllBytes();
        }
        // The PNG starts 3 bytes into a larger array, so decoding succeeds only if the offset is
        // applied.
        byte[] data = new byte[png.length + 3];
        System.arraycopy(png, 0, data, 3, png.length);
        assertNotNull(Platform.decodeImage(data, 3, png.length));
    }

    @Test
    public void aSoundThatCannotBeOpenedLetsTheNextOneLoad() throws Exception {
        // The first sound names a missing asset; if its failure kept it at the head of the queue,
        // sound5 would wait behind it.
        PoolSound.initPool();
        new PoolSound("nosuch.wav");
        new PoolSound("sound5.wav");
        Field loader = PoolSound.class.getDeclaredField("loader");
        loader.setAccessible(true);
        Field queue = SoundLoader.class.getDeclaredField("queue");
        queue.setAccessible(true);
        // sound5 is loading, not waiting behind the one that never started
        assertEquals(0, ((List<?>) queue.get(loader.get(null))).size());
    }

    @Test
    public void loadAllReloadsTheImagesThatLoadFramesUnloaded() {
        // Reads the "atlases" table that AssetWriter writes, in which the font sheet has a single
        // 16x16 frame.
        SpriteSheet.loadSheets("atlases");
        SpriteSheet font = SpriteSheet.findSheet("font");
        font.loadAll();
        assertNotNull(font.getFrame(0));
        font.loadFrames(0);
        font.loadAll();
        assertNotNull(font.getFrame(0));
    }
}
