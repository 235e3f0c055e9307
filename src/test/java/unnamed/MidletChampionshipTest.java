/*
 * Plays a whole championship of the midlet game through MidletPlay's start, press, choose, race
 * and waitText helpers. It reads the menu texts and the shared int array Game2.state. The test
 * finishes the first race, quits and relaunches to see the championship continue, and repairs a
 * worn engine. It then writes the state of the last race of the last event directly and checks the
 * final points, place and unlock. end runs after the test to return to the launcher.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MidletPlay.*;

import org.junit.After;
import org.junit.Test;

import calrarel.Phone;

public class MidletChampionshipTest {

    @After
    public void backToTheLauncher() {
        end();
    }

    @Test
    public void championshipRunsRaceByRaceContinuesAfterARestartAndEndsWithPointsAndTheRecord() {
        start();
        press(Phone.SELECT);
        choose("Championship");
        choose("New championship");
        // The presses enter a rider name. formatValue(300) must then give back the name that was
        // entered.
        press(Phone.SELECT);
        press(Phone.UP);
        press(Phone.SELECT);
        press(Phone.SELECT);
        press(Phone.SELECT);
        waitText("Britain|[Continue]|");
        press(Phone.SELECT);
        assertEquals("the chosen name", "OLYERA", Game2.formatValue(300));
        assertEquals("Britain round 1 race 1|[Start race]|Standings|1.|Points|Repairs|Good|Main menu|", texts());
        choose("Start race");
        race();
        // The race time is read before the results screen.
        int time = Game2.state[6];
        press(Phone.SELECT);
        waitText("Race times");
        // texts joins the screen's lines with |. Times sit every third entry from index 3, so k
        // from 3 to 15 compares six riders in pairs.
        String[] row = texts().split("\\|");
        for (int k = 3; k < 18; k += 3) {
            assertTrue("the six riders sorted by their race time", row[k].compareTo(row[k + 3]) <= 0);
        }
        assertTrue(texts().indexOf("OLYERA|" + Game2.formatTime(time)) > 0);
        press(Phone.SELECT);
        waitText("Britain round 1 race 2");
        choose("Main menu");
        choose("Exit");
        Phone.launch("unnamed.midlet");
        waitText("This build carries");
        // Set after the relaunch's first text and before the menu, so the continued championship
        // finds the engine worn.
        Game2.state[12] = 16; // the engine worn by earlier hits
        waitText("Start");
        press(Phone.SELECT);
        choose("Championship");
        choose("Continue");
        assertEquals("Britain round 1 race 2|[Continue]|Back|", texts());
        choose("Continue");
        assertTrue(texts(), texts().indexOf("Repairs|Worn|") > 0);
        choose("Repairs");
        // The engine repair costs 25 of the budget of 60, which leaves 35.
        assertTrue(texts(), texts().startsWith("Budget: 60|Engine|[Worn]|"));
        press(Phone.SELECT);
        waitText("Budget: 35|Engine|[Good]|");
        choose("Done");
        // The last race of the last event, where the riders' totals are in their order and
        // rivals 3 to 5 lead on points.
        int[] s = Game2.state;
        s[7] = 3;
        s[8] = 1;
        s[9] = 2;
        int[] points = { 0, 0, 0, 6, 7, 10 };
        for (int r = 0; r < 6; r++) {
            // Rider totals rise by 1000 each, so rider 0 has the best total. Rivals 3 to 5 start
            // with 6, 7 and 10 points.
            s[18 + r] = 1000 * (r + 1);
            s[30 + r] = points[r];
        }
        choose("Start race");
        race();
        press(Phone.SELECT);
        waitText("Final place 4");
        assertEquals("repairs within the budget cost no time", s[6], s[24]);
        assertEquals("the round's winner gets 10 points, the last 3", 10, s[30]);
        // Rider 5 had 10 points and gets 3 for last place, which makes 13.
        assertEquals(13, s[35]);
        assertEquals("rivals 3, 4 and 5 have more points", 3, s[11]);
        // Bit 8 of s[58] is the unlocked country.
        assertEquals("a top three place unlocks the country", 8, s[58] & 8);
        press(Phone.SELECT);
        waitText("10|");
        press(Phone.SELECT);
        waitText("Championship|1.|OLYERA|Red|");
        // The final standings show, and s[7] has moved on from 3 to 4.
        assertEquals(4, s[7]);
    }
}
