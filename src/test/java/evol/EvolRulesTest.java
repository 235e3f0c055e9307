package evol;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Phone;

/** The rules a finished race rests on: the best time kept, and what the completed tracks unlock. */
public class EvolRulesTest {

    private static PMIDlet m;

    @BeforeClass
    public static void start() {
        m = EvolPlay.startToMenu();
    }

    @AfterClass
    public static void end() {
        Phone.endGame();
    }

    private static void fresh() {
        j.saveFlags((byte) 2, new boolean[] { false, false, true, true, true });
        j.saveFlags((byte) 3, new boolean[] { false, false, false, true, true, true, true, true, true });
        j.saveFlags((byte) 4, new boolean[9]);
        j.saveRgbValues((byte) 5, new int[9]);
    }

    /** The result screen of a race on the theme finished in the given time. */
    private static void finish(int theme, int millis) throws Exception {
        GameScreen.difficulty = theme;
        GameScreen.timerMinutes = millis / 60000;
        GameScreen.timerSeconds = millis / 1000 % 60;
        GameScreen.timerMillis = millis % 1000;
        m.game.roundEnded = true;
        Method save = GameScreen.class.getDeclaredMethod("saveResults");
        save.setAccessible(true);
        save.invoke(m.game);
    }

    private static String locks(int record, int count) {
        boolean[] flags = j.loadFlags(record, count);
        StringBuffer s = new StringBuffer();
        for (int n = 0; n < count; n++) {
            s.append(flags[n] ? 'L' : '-');
        }
        return s.toString();
    }

    @Test
    public void completedTracksUnlockCarsAndTracksAtTheirCounts() throws Exception {
        fresh();
        String[][] after = {
            { "--LLL", "---LLLLLL" }, { "---LL", "---LLLLLL" }, { "---LL", "-----LLLL" },
            { "---LL", "-----LLLL" }, { "---LL", "--------L" }, { "----L", "--------L" },
            { "----L", "--------L" }, { "-----", "---------" } };
        for (int theme = 0; theme < 8; theme++) {
            finish(theme, 100000);
            assertEquals("cars after " + (theme + 1), after[theme][0], locks(2, 5));
            assertEquals("tracks after " + (theme + 1), after[theme][1], locks(3, 9));
        }
        j.saveFlags((byte) 2, new boolean[] { false, false, true, true, true });
        finish(7, 100000);
        assertEquals("a track finished again unlocks nothing", "--LLL", locks(2, 5));
    }

    @Test
    public void theBestTimeIsKeptUntilBeaten() throws Exception {
        fresh();
        finish(4, 90000);
        assertTrue("the first time is a record", m.game.newRecord);
        finish(4, 95000);
        assertFalse(m.game.newRecord);
        assertEquals(90000, j.loadRgbValues(5, 9)[4]);
        finish(4, 85500);
        assertTrue(m.game.newRecord);
        assertEquals(85500, j.loadRgbValues(5, 9)[4]);
        m.game.roundEnded = false;
        Method save = GameScreen.class.getDeclaredMethod("saveResults");
        save.setAccessible(true);
        GameScreen.timerMinutes = 0;
        save.invoke(m.game);
        assertEquals("time over stores nothing", 85500, j.loadRgbValues(5, 9)[4]);
    }
}
