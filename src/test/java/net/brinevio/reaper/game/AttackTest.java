/*
 * Starts the game, enters the forest battle and checks that three kinds of shot each hit the hero:
 * the head of the bullet pool's free list, the oldest HomingMissile's sprite, and the first
 * ShotEmitter's shot while it is visible. A task added to the game's thread runs before each frame
 * and re-adds itself. Each time it compares every shot with the one seen on the previous run, and
 * when a shot has left play it scores a hit if it left near the hero while his health fell but
 * stayed above zero. The test plays up to 100 rounds of 30 frames, stopping once all three have
 * hit.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the enemies and the level send in the forest encounter reaches a hero who stands still. */
@RunWith(RobolectricTestRunner.class)
public class AttackTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * A Shooter's bullet, a Climber's missile and the cannon's shot each leave play at the hero
     * in a frame he loses health, and he lives on. The check runs on the game's thread before
     * every frame.
     */
    @Test
    public void bulletsMissilesAndTheCannonsShotsHitTheStandingHero() throws Exception {
        host.start();
        BattleTest.enterForestBattle(host);
        // A bullet fired point-blank leaves play in the frame it is fired, so bullets are seen
        // leaving play where the game frees them: the head of their pool's free list.
        Field pool = Bullet.class.getDeclaredField("POOL"), free = mojo.BaseEntry.class.getDeclaredField("nextFree");
        pool.setAccessible(true);
        free.setAccessible(true);
        Object bullets = pool.get(null);
        List<Supplier<Object>> kinds = List.of(
                () -> {
                    try {
                        return free.get(bullets);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                },
                () -> sprite(first(4, HomingMissile.class)),
                () -> {
                    ShotEmitter cannon = (ShotEmitter) first(16, ShotEmitter.class);
                    return cannon.shot.visible ? cannon.shot : null;
                });
        Field health = Hero.class.getDeclaredField("health");
        health.setAccessible(true);
        Object[] flying = new Object[3];
        int[] x = new int[3];
        // The task changes these one-element and three-element arrays between its runs, because
        // the anonymous class can only capture final locals.
        int[] before = new int[1];
        boolean[] hit = new boolean[3];
        mojo.Platform.addTask(new mojo.ComparableBase() {
            @Override
            public void run() {
                Hero hero = GameScreen2.player;
                int now;
                try {
                    now = health.getInt(hero);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                for (int k = 0; k < 3; k++) {
                    Object shot = kinds.get(k).get();
                    // For the bullet, a non-null free-list head that differs from the last one
                    // means a bullet was just freed. For the missile and the cannon shot,
                    // something seen on the last run that is now gone or replaced means it left
                    // play.
                    if (k == 0 ? shot != null && shot != flying[0] : flying[k] != null && shot != flying[k]) {
                        // A freed bullet can still be read at its own x. A missile or cannon shot
                        // may already be gone, so its x is the one recorded on the previous run.
                        int at = k == 0 ? ((Bullet) shot).x : x[k];
                        // 80 << 16 is 80 px in 16.16 fixed point (5242880). Health must also be
                        // below the previous run's value and still above zero.
                        hit[k] |= Math.abs(at - hero.posX) < 80 << 16 && now < before[0] && now > 0;
                    }
                    flying[k] = shot;
                    // Anything that is not an Animation records 0, so only the missile and cannon
                    // positions are kept for use on the next run.
                    x[k] = shot instanceof Animation ? ((Animation) shot).posX : 0;
                }
                before[0] = now;
                if (!(hit[0] && hit[1] && hit[2])) {
                    // Re-adding the task makes the check run again before the next frame, and this
                    // stops only once all three kinds have hit.
                    mojo.Platform.addTask(this);
                }
            }
        });
        // At most 100 × 30 = 3000 frames are played before the assertion gives its verdict.
        for (int i = 0; i < 100 && !(hit[0] && hit[1] && hit[2]); i++) {
            host.frames(30);
        }
        assertTrue("bullet, missile, cannon: " + Arrays.toString(hit), hit[0] && hit[1] && hit[2]);
    }

    private static Animation sprite(Object bullet) {
        // Returns null when no HomingMissile is in play, so a missile that disappears shows up as
        // a change to null.
        return bullet == null ? null : ((Bullet) bullet).sprite;
    }

    /** The first (oldest) sprite of the class among those of the category, or null. */
    static Object first(int category, Class<?> kind) {
        ObjectList list = new ObjectList();
        GameScreen2.instance.collectSprites(list, category);
        for (int i = 0; i < list.size(); i++) {
            // Only the exact class matches, so subclasses of the kind are skipped.
            if (list.get(i).getClass() == kind) {
                return list.get(i);
            }
        }
        return null;
    }
}
