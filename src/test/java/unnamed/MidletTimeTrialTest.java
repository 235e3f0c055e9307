/*
 * Races a time trial on Britain stage 2. It then restarts the game and races the same stage
 * against the ghost kept from the first run. The test checks where the ghost is replayed and the
 * pause that the soft key opens.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MidletPlay.*;

import org.junit.After;
import org.junit.Test;

import calrarel.Phone;

public class MidletTimeTrialTest {

    @After
    public void backToTheLauncher() {
        end();
    }

    @Test
    public void timeTrialRacesTheOwnGhostWhichSurvivesARestartAndTheSoftKeyPauses() {
        start();
        press(Phone.SELECT);
        choose("Time trial");
        press(Phone.SELECT);
        press(Phone.SELECT);
        choose("Stage 2");
        waitText("Beat 00:18.00 (ANDERS)");
        press(Phone.SELECT);
        race();
        int time = Game2.state[6];
        press(Phone.SELECT);
        waitText("Britain stage 2|1.|PLYERA");
        press(Phone.SELECT);
        waitText("Australia");
        short[] ghost = Game2.ghostCache[1];
        choose("Back");
        choose("Exit");
        start();
        // The cached ghost must come back equal after the restart.
        assertArrayEquals("the ghost is kept", ghost, Game2.ghostCache[1]);
        press(Phone.SELECT);
        choose("Time trial");
        press(Phone.SELECT);
        press(Phone.SELECT);
        choose("Stage 2");
        waitText("Beat " + Game2.formatTime(time) + " (PLYERA)");
        press(Phone.SELECT);
        final Game2 game = midlet.game;
        drive(0, new Phone.Condition() {
            public boolean holds() {
                return game.pendingCount > 100;
            }
        });
        int t = game.pendingCount;
        int at = game.bitPos;
        short[] g = Game2.ghostData;
        assertSame(Game2.ghostCache[1], g);
        // The position of sample k sits at g[6 + 2k], and (t >> 3) & ~1 equals 2 * (t >> 4). So
        // these read the sample one before and the one two after the current tick: at t = 120,
        // g[18] and g[24]. The mask reads the shorts unsigned.
        int from = g[6 + (t - 16 >> 3 & ~1)] & 0xffff, to = g[6 + (t + 32 >> 3 & ~1)] & 0xffff;
        assertTrue("the ghost is replayed between its samples", from <= at && at <= to);
        Phone.press(Phone.SOFT1);
        waitText("Quit race");
        // While the pause menu shows, phase reads 250.
        assertEquals(250, Game2.phase);
        choose("Quit race");
        waitText("Britain stage 2|1.|PLYERA|Red|" + Game2.formatTime(time));
    }
}
