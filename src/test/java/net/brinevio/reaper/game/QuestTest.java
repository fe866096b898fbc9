/*
 * Takes up the starting quest 1061 through WILDERNESS, then uses travelToTheRuins to move the
 * player to node 725. It checks that the quest is completed and that exactly 100 credit was added.
 * travelToTheRuins is static so that the carousel and quest-chain tests reuse it.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quest taken up at the start ends at the Old Ruins, whose end script pays its reward. */
@RunWith(RobolectricTestRunner.class)
public class QuestTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void reachingTheRuinsFinishesTheQuestAndPays() throws Exception {
        host.start();
        host.play("wait 30", "press WILDERNESS", "wait 60");
        Quest quest = (Quest) mojo.BaseEntry.get(1061);
        assertTrue(quest.isInProgress());
        PlayerStats stats = GameScreen.current.getStats();
        // The credit is read before travelling, so the assertion catches exactly the reward.
        int credit = stats.getCredit();
        travelToTheRuins(host);
        // Node 725 is reached only after the drag, the tap and the ENTER travel below.
        assertEquals(mojo.BaseEntry.get(725), GameScreen.current.currentNode);
        assertTrue(quest.isCompleted());
        assertEquals(credit + 100, stats.getCredit());
    }

    /** A drag down scrolls the camera to the top; the ruins at virtual (560, 240) are then at pixels (504, 216). */
    static void travelToTheRuins(Host host) {
        // With the camera at the top, pixels are virtual × 0.9: 560 × 0.9 = 504 and 240 × 0.9 =
        // 216. The small second move and the wait before up let the drag settle before release.
        host.play("down 300 100", "move 340 300", "wait 1", "move 340 301", "wait 10", "up 340 301", "wait 30",
                "touch 504 216", "wait 5", "key ENTER", "wait 150");
    }
}
