/*
 * Saves the campaign by stopping the Host, then resets the state a new process would start with
 * and runs only NameTable load stage 7. It checks that the map node and the quest progress come
 * back. Reflection reaches the private GameScreen and NameTable fields that the reset needs.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving the game saves the campaign (NameTable.persist); loading stage 7 brings it back. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void progressOnTheMapIsSavedOnStopAndLoadedBack() throws Exception {
        host.start();
        // This touch leads to the map, the same way ShopTest reaches it.
        host.play("wait 30", "touch 480 67", "wait 60");
        GameScreen map = GameScreen.current;
        // the crossroads at virtual (420, 520), camera at (0, 160): pixels (378, 324); ENTER travels;
        // the fortune teller's second choice walks on, and the idle map encodes its state
        walkPastTheFortuneTeller(host);
        // The player stands at the crossroads (x 420) before the save.
        assertEquals(420, map.currentNode.x);
        // Stopping the Host is what triggers NameTable.persist.
        host.stop();

        // A second start in this JVM would skip loading (process-wide statics), so
        // the map is put back as a new process has it (village, no markers) and loading stage 7 runs.
        map.currentNode = (EntityDef) mojo.BaseEntry.get(616);
        ((SpriteBatch) field(GameScreen.class, "markerLayer").get(map)).reserve(((EntityDef[]) field(GameScreen.class, "nodes").get(map)).length);
        // Clearing loaded and setting loadStep to 7 makes loadNext run only the campaign load
        // stage.
        field(NameTable.class, "loaded").set(null, false);
        field(NameTable.class, "loadStep").set(NameTable.instance, 7);
        NameTable.instance.loadNext();
        // x 420, y 520 shows the crossroads node replaced the village node set before loading.
        assertEquals(420, map.currentNode.x);
        assertEquals(520, map.currentNode.y);
        // the quest to the ruins, taken up at the start, is still in progress
        assertTrue(((Quest) mojo.BaseEntry.get(1061)).isInProgress());
    }

    /** The crossroads at pixels (378, 324); ENTER travels; the teller's second choice walks on. */
    static void walkPastTheFortuneTeller(Host host) {
        // DPAD_DOWN moves to the teller's second choice before ENTER picks it.
        host.play("touch 378 324", "wait 5", "key ENTER", "wait 120", "key DPAD_DOWN", "key ENTER", "wait 60", "key ENTER", "wait 60");
    }

    /**
     * The field is made accessible so private and static fields can be read and set.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
