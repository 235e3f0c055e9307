/*
 * Plays a two-player round. The first driver's name is edited, the car is braked and then steered
 * left onto a roadside post. The second driver then races the first run's recorded trace as a
 * ghost, and the results list both names.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MidletPlay.*;

import org.junit.After;
import org.junit.Test;

import calrarel.Phone;

public class MidletTwoPlayerTest {

    @After
    public void backToTheLauncher() {
        end();
    }

    @Test
    public void twoPlayersRaceTheFirstRunAsAGhost() {
        start();
        press(Phone.SELECT);
        choose("Settings");
        choose("Options");
        // Selecting Alerts flips its value, and the test expects Vibrate to be focused afterwards.
        press(Phone.SELECT);
        assertEquals("Vibrate", focused());
        choose("Back");
        choose("Back");
        choose("Two players");
        press(Phone.SELECT);
        // RIGHT then DOWN change a letter of the first driver's name, which later reads PMYERA.
        press(Phone.RIGHT);
        press(Phone.DOWN);
        press(Phone.SELECT);
        assertEquals("Enter your name|[Done]|P|M|Y|E|R|A|Edit name|Back|", texts());
        press(Phone.SELECT);
        press(Phone.SELECT);
        press(Phone.UP);
        press(Phone.SELECT);
        press(Phone.SELECT);
        press(Phone.SELECT);
        choose("Stage 1");
        waitText("Driver: PMYERA");
        press(Phone.SELECT);
        drive(0, new Phone.Condition() {
            public boolean holds() {
                return gear() == 4;
            }
        });
        Phone.hold(Phone.DOWN);
        Phone.sleep(800);
        assertTrue("braking shifts down", gear() < 3);
        Phone.release(Phone.DOWN);
        final Game2 game = midlet.game;
        final boolean[] shaken = { false };
        // Steers toward 74, left of centre. The condition also stores whether sampleCount has
        // risen above 0, which the assertion then checks.
        drive(74, new Phone.Condition() {
            public boolean holds() {
                return shaken[0] = game.sampleCount > 0;
            }
        });
        assertTrue("steered left onto a quarter-mark post, which shakes the phone", shaken[0] && game.frame >> 8 > 40);
        race();
        short[] trace = Game2.ghostTrace;
        press(Phone.SELECT);
        waitText("Driver: PLYERB");
        press(Phone.SELECT);
        drive(0, MidletPlay.FINISH);
        // The trace recorded in the first run must be the very array replayed as the second run's
        // ghost.
        assertSame("the second run races the first", trace, Game2.ghostData);
        waitText("Time ");
        press(Phone.SELECT);
        waitText("PMYERA");
        assertTrue(texts(), texts().indexOf("PLYERB") > 0);
    }
}
