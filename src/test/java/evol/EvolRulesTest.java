/*
 * One game is started to the main menu for the whole class and shared by every test, and it is
 * ended once after the last one. Most rule tests do not race. They set the static clock and theme
 * on GameScreen, mark the round as finished, and call the private saveResults through reflection,
 * then read the records back. The tests that read records call fresh first, so they do not depend
 * on the order in which they run. The test that races returns to the main menu for the tests that
 * follow.
 */
package evol;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Phone;

/**
 * The rules a finished race rests on: the best time kept, and what the completed tracks unlock;
 * what a blocking roadside costs in a race; and the numbers and data blocks that the screens read.
 */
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

    /**
     * Resets the stored progress. Record 2 keeps 5 car locks with two cars open, and record 3
     * keeps 9 track locks with three tracks open. Record 4's completion flags are cleared, and
     * record 5's best times are set to 0.
     */
    private static void fresh() {
        RecordStorage.saveFlags((byte) 2, new boolean[] { false, false, true, true, true });
        RecordStorage.saveFlags((byte) 3, new boolean[] { false, false, false, true, true, true, true, true, true });
        RecordStorage.saveFlags((byte) 4, new boolean[9]);
        RecordStorage.saveRgbValues((byte) 5, new int[9]);
    }

    /** The result screen of a race on the theme finished in the given time. */
    private static void finish(int theme, int millis) throws Exception {
        GameScreen.difficulty = theme;
        // The time is split for the clocks. For example, 100000 ms gives 1 min, 40 s and 0 ms, and
        // 85500 ms gives 1 min, 25 s and 500 ms.
        GameScreen.timerMinutes = millis / 60000;
        GameScreen.timerSeconds = millis / 1000 % 60;
        GameScreen.timerMillis = millis % 1000;
        // roundEnded marks the race as finished. saveResults stores a time only when this is set,
        // as the best-time test shows.
        m.game.roundEnded = true;
        Method save = GameScreen.class.getDeclaredMethod("saveResults");
        save.setAccessible(true);
        save.invoke(m.game);
    }

    private static String locks(int record, int count) {
        boolean[] flags = RecordStorage.loadFlags(record, count);
        StringBuffer s = new StringBuffer();
        for (int n = 0; n < count; n++) {
            // Each locked entry is shown as 'L' and each open one as '-'.
            s.append(flags[n] ? 'L' : '-');
        }
        return s.toString();
    }

    @Test
    public void completedTracksUnlockCarsAndTracksAtTheirCounts() throws Exception {
        fresh();
        // Row n shows the locks after n + 1 themes are completed. For example, the third car opens
        // at 2, the fourth and fifth tracks at 3, tracks six to eight at 5, the fourth car at 6,
        // and the rest at 8.
        String[][] after = {
            { "--LLL", "---LLLLLL" }, { "---LL", "---LLLLLL" }, { "---LL", "-----LLLL" },
            { "---LL", "-----LLLL" }, { "---LL", "--------L" }, { "----L", "--------L" },
            { "----L", "--------L" }, { "-----", "---------" } };
        for (int theme = 0; theme < 8; theme++) {
            finish(theme, 100000);
            assertEquals("cars after " + (theme + 1), after[theme][0], locks(2, 5));
            assertEquals("tracks after " + (theme + 1), after[theme][1], locks(3, 9));
        }
        // Only the car locks are reset. All 8 themes are already completed, and finishing theme 7
        // once more must leave the cars locked.
        RecordStorage.saveFlags((byte) 2, new boolean[] { false, false, true, true, true });
        finish(7, 100000);
        assertEquals("a track finished again unlocks nothing", "--LLL", locks(2, 5));
    }

    @Test
    public void theBestTimeIsKeptUntilBeaten() throws Exception {
        fresh();
        finish(4, 90000);
        assertTrue("the first time is a record", m.game.newRecord);
        // 95000 ms is slower than the stored 90000 ms, so it is not a record and the stored time
        // is kept. 85500 ms beats it and replaces it.
        finish(4, 95000);
        assertFalse(m.game.newRecord);
        assertEquals(90000, RecordStorage.loadRgbValues(5, 9)[4]);
        finish(4, 85500);
        assertTrue(m.game.newRecord);
        assertEquals(85500, RecordStorage.loadRgbValues(5, 9)[4]);
        // The round is not marked as finished and timerMinutes is 0, which is the fastest time
        // yet, but saveResults must still store nothing.
        m.game.roundEnded = false;
        Method save = GameScreen.class.getDeclaredMethod("saveResults");
        save.setAccessible(true);
        GameScreen.timerMinutes = 0;
        save.invoke(m.game);
        assertEquals("time over stores nothing", 85500, RecordStorage.loadRgbValues(5, 9)[4]);
    }

    @Test
    public void aBlockingSideLeavesOneThirdOfTheSpeed() throws Exception {
        EvolPlay.startRace(m, 0);
        Phone.waitFor("the car to take off", new Phone.Condition() {
            public boolean holds() {
                return m.menu.speed > 100;
            }
        });
        // In the pause menu the frames go on, rebuilding the speed from gear and progress, but
        // neither speed the car up nor brake it.
        Phone.press(Phone.SOFT1);
        assertEquals("paused", 1, m.game.state);
        // No frame runs while the speed is set and cut; the next one shows what the car drives at.
        PMIDlet.gameScreen.ticker.paused = true;
        // The sleep lets a frame that is already running finish, and sync waits until queued key
        // events are handled, before frameTime is read.
        Phone.sleep(100);
        Phone.sync();
        final long frame = ((Long) EvolPlay.field(m.menu, "frameTime")).longValue();
        Method drop = GameScreen2.class.getDeclaredMethod("applyLevelDrop", int.class);
        drop.setAccessible(true);
        m.menu.speed = 120;
        // A blocking side costs 80 here. 120 less 80 leaves 40, which is one third of the speed.
        drop.invoke(m.menu, 80);
        PMIDlet.gameScreen.ticker.paused = false;
        Phone.waitFor("the next frame", new Phone.Condition() {
            public boolean holds() {
                return ((Long) EvolPlay.field(m.menu, "frameTime")).longValue() != frame;
            }
        });
        assertEquals("120 less the 80 a blocking side costs", 40, m.menu.speed);
        // Pause entry 1 asks whether to quit, and RIGHT answers it. This leaves the shared game in
        // the main menu for the other tests.
        while (m.game.menuIndex != 1) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        assertEquals("back in the main menu", 2, m.level.state);
    }

    @Test
    public void aNegativeNumberKeepsEveryDigitAfterItsSign() {
        // -5 at two digits gives three bytes. The sign comes first, followed by both digits, 0 and
        // 5, with the leading zero kept.
        assertArrayEquals(new byte[] { 51, 0, 5 }, EvolScreen.formatNumber(-5, 2));
    }

    @Test
    public void aRawBlockIsReadToItsEndOrToAFullBuffer() {
        assertEquals("a file shorter than the buffer", 1, new DataBlock("n00", true).pages[0].length);
        // The longer file fills the buffer, and reading stops there at exactly 3000 bytes.
        assertEquals("a file longer than the buffer", 3000, new DataBlock("0", true).pages[0].length);
    }
}
