/*
 * Travels to the ruins with QuestTest's route, then checks that quest 1061 is completed and that
 * the quest titled "Cross the Mountain Pass" has become available. BACK closes the news and ENTER
 * takes the offer, after which the pass quest is in progress and its first task's object is
 * revealed.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finishing the ruins quest starts the next (trigger 75), the pass quest, which crossing takes up. */
@RunWith(RobolectricTestRunner.class)
public class QuestChainTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void finishingTheRuinsQuestStartsThePassQuest() throws Exception {
        host.start();
        host.play("wait 30", "press WILDERNESS", "wait 60");
        QuestTest.travelToTheRuins(host);
        Quest pass = null;
        // There is no break, so the last quest with this title wins.
        for (Quest quest : Quest.getAll()) {
            if (quest.getTitle().equals("Cross the Mountain Pass")) {
                pass = quest;
            }
        }
        assertTrue(((Quest) mojo.BaseEntry.get(1061)).isCompleted());
        assertTrue(pass.isAvailable());
        // the pass quest's start: the news (back closes them), then its offer; "Cross it" takes it up
        host.play("key BACK", "wait 60", "key ENTER", "wait 60");
        assertTrue(pass.isInProgress());
        // Taking the quest up reveals its first task's object.
        assertTrue(pass.getTasks()[0].getObject().revealed);
    }
}
