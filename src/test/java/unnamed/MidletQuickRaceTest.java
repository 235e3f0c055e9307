/*
 * Plays one quick race from the title page to the records. It checks that the countdown holds the
 * clock, the gears shift up to fourth, and the race goes on after a pause and resume. It also
 * checks that the new record keeps its time, splits and ghost samples.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MidletPlay.*;

import org.junit.After;
import org.junit.Test;

import calrarel.Phone;

public class MidletQuickRaceTest {

    @After
    public void backToTheLauncher() {
        end();
    }

    @Test
    public void quickRaceCountsDownShiftsGoesOnAfterAResumeAndKeepsTheRecordWithItsSplitsAndGhost() {
        start();
        press(Phone.SELECT);
        Phone.pauseAndResume();
        choose("Quick race");
        press(Phone.SELECT);
        waitText("Beat 00:18.00 (ANDERS)");
        press(Phone.SELECT);
        Phone.waitFor("the countdown", new Phone.Condition() {
            public boolean holds() {
                return Game2.phase == 0;
            }
        });
        // pendingCount stays at 0 while phase is 0.
        assertEquals("the clock waits for the countdown", 0, midlet.game.pendingCount);
        drive(0, new Phone.Condition() {
            public boolean holds() {
                return gear() == 4;
            }
        });
        assertEquals("racing in top gear", 1, Game2.phase);
        Phone.pauseAndResume();
        waitText("Quit race");
        choose("Resume");
        final int clock = midlet.game.pendingCount;
        Phone.waitFor("the race going on after a resume", new Phone.Condition() {
            public boolean holds() {
                return midlet.game.pendingCount > clock;
            }
        }, 5000);
        race();
        // state[6] holds the finish time, shown after Time on the results page.
        int time = Game2.state[6];
        assertEquals("Time " + Game2.formatTime(time) + "|[Continue]|", texts());
        press(Phone.SELECT);
        waitText("stage");
        assertTrue(texts(), texts().indexOf("1.|PLYERA|Red|" + Game2.formatTime(time) + "|2.|ANDERS|") > 0);
        // The cache slot is state[2] * 3 + state[1]. ghost[0] counts samples, and ghost[1] to
        // ghost[4] are the splits, the last being the finish time.
        short[] ghost = Game2.ghostCache[Game2.state[2] * 3 + Game2.state[1]];
        assertEquals("the finish split", time, ghost[4]);
        assertTrue("splits in order", 0 < ghost[1] && ghost[1] < ghost[2] && ghost[2] < ghost[3] && ghost[3] < ghost[4]);
        // With one sample per 16 ticks, a 1000-tick race needs more than 62 samples.
        assertTrue("a sample each 16 ticks", ghost[0] > time / 16);
    }
}
