/*
 * Enters the forest battle and, mostly on the game's thread, checks pooled props and enemies built
 * from the level's loaded data. A Backdrop, a ScheduledTask and a Particle on section 8 must only
 * use that section's consecutive part ids. ChaserEnemy2's findLedge must mirror with facing, and a
 * re-placed ChaserEnemy must target the hero's head height. Finally it samples the rock's
 * animation over six frames to see that it advances. Each object obtained from a pool is released
 * after its check.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mojo.FigurePart;

/** The forest battle's props and enemies on the level's own data: what they play, where they look and head. */
@RunWith(RobolectricTestRunner.class)
public class BattleActorsTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void propsPlayTheirSectionsAndEnemiesProbeAndHeadAright() throws Exception {
        host.start();
        BattleTest.enterForestBattle(host);
        assertTrue(Host.screen() instanceof GameScreen2);
        int section = 8;
        int start = FigurePart.getSectionStart(section), length = FigurePart.getSectionLength(section);
        assertTrue(start != length);
        // The expected frames are the part ids start through start + length - 1, in order.
        short[] parts = new short[length];
        for (int k = 0; k < length; k++) {
            parts[k] = (short) (start + k);
        }
        // A Backdrop in sprite category 32 supplies a live sprite, and the props below are built
        // on it.
        Backdrop rock = (Backdrop) AttackTest.first(32, Backdrop.class);
        assertNotNull(rock);

        onGameThread(() -> {
            // a prop built on a section takes that section's parts as its frames
            Backdrop prop = Backdrop.obtain();
            // 0x10000 is 1.0 in 16.16 fixed point.
            prop.init(rock.sprite, section, 0x10000, false);
            assertArrayEquals(parts, prop.frames);
            prop.release();
            // an ambient task plays parts of its section only
            ScheduledTask task = ScheduledTask.obtain();
            task.setup(rock.sprite, section);
            // Eight updates sample several frames, and every one of them must fall inside the
            // section's id range.
            for (int k = 0; k < 8; k++) {
                task.update();
                int id = ((Animation) get(task, ScheduledTask.class, "queue")).applyState().getId();
                assertTrue("part " + id, id >= start && id < start + length);
            }
            task.release();
            // debris starts on a part of its section
            Particle debris = Particle.obtain();
            debris.setup(section, 0, 0, 0, 0, 4, 0, 0x10000);
            int id = ((Animation) get(debris, Particle.class, "anim")).applyState().id;
            assertTrue("debris part " + id, id >= start && id < start + length);
            debris.release();

            // facing either way, an actor probing 200 px ahead with a 50 px margin finds the same free run
            Actor brute = (Actor) prototype(ChaserEnemy2.class).copy();
            // 1000 << 16 places the actor at 1000 px in 16.16.
            brute.posX = 1000 << 16;
            brute.facing = 1;
            int right = brute.findLedge(200, 0, 50);
            brute.facing = -1;
            int left = brute.findLedge(200, 0, 50);
            // Probing 200 px ahead gives 1000 + 200 = 1200 px facing right and 1000 − 200 = 800 px
            // facing left, both in 16.16.
            assertEquals(1200 << 16, right);
            assertEquals(800 << 16, left);
            brute.release();

            // a Climber put back into play heads for the hero's head height, in 16.16
            ChaserEnemy climber = (ChaserEnemy) prototype(ChaserEnemy.class).copy();
            climber.setPosition(2, 32);
            Hero hero = GameScreen2.player;
            // The expected chaseY is the hero's posY capped at 0, minus his bodyHeight. For
            // example, posY 3 << 16 gives 0 − bodyHeight.
            assertEquals(Math.min(hero.posY, 0) - hero.bodyHeight, (int) (Integer) get(climber, ChaserEnemy.class, "chaseY"));
            climber.release();
        });

        // the rock's animation plays: its steps move on from frame to frame
        Set<Integer> steps = new HashSet<>();
        for (int k = 0; k < 6; k++) {
            // One sample is taken per frame, so a set with more than one value means remaining()
            // changed between frames.
            onGameThread(() -> steps.add(rock.sprite.remaining()));
            host.frames(1);
        }
        assertTrue("steps left: " + steps, steps.size() > 1);
    }

    /** Runs the check on the game's thread before a frame and waits for it. */
    private void onGameThread(Runnable check) {
        // Atomics carry the flag and any failure from the game thread to the waiting test thread.
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Throwable> error = new AtomicReference<>();
        mojo.Platform.addTask(new mojo.ComparableBase() {
            @Override
            public void run() {
                try {
                    check.run();
                } catch (Throwable t) {
                    error.set(t);
                }
                done.set(true);
            }
        });
        // If done never becomes true within 10000, waitFor ends the wait without a result.
        host.waitFor(done::get, 10000);
        // Rethrowing on the test thread lets JUnit report failures raised on the game thread.
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
    }

    private static Object get(Object target, Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            // A null target reads a static field. Any reflection failure fails the test as an
            // AssertionError.
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The loaded game data's first entry of the class. */
    private static mojo.BaseEntry prototype(Class<?> kind) {
        // Only the exact class matches. If no entry has that class, the test fails instead of
        // returning null.
        for (mojo.BaseEntry e : (mojo.BaseEntry[]) get(null, mojo.BaseEntry.class, "entries")) {
            if (e.getClass() == kind) {
                return e;
            }
        }
        throw new AssertionError("no " + kind);
    }
}
