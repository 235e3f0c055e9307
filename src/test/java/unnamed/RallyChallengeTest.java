/*
 * Plays the rally game from the launcher with the phone's keys and checks the canvas state:
 * championship races, codes, saving and continuing, and settings. Each test starts from a booted
 * phone with the record stores s and o deleted. Reflection reads private RallyCanvas fields. The
 * helpers read the shown MenuCanvas's dat array, whose slot 1 holds the entry labels and slot 2
 * the selected index. Waits go through until, which fails after 40 seconds; state waits for both a
 * state number and the canvas being on screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import com.jalderia.bsmenu2.sony.MenuCanvas;

import calrarel.Phone;

/** The rally game's jobs, played from the launcher with the phone's keys. */
public class RallyChallengeTest {

    @Before
    public void freshStores() {
        Phone.boot();
        for (String name : new String[] { "s", "o" }) {
            // A store that does not exist makes the delete throw. The exception is ignored so both
            // names are tried.
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
    }

    private static RallyCanvas game() {
        return MenuCanvas.mm.canvas;
    }

    private static MenuCanvas screen() {
        return Phone.current() instanceof MenuCanvas ? (MenuCanvas) Phone.current() : null;
    }

    /** A private field of the game canvas. */
    private static Object get(String name) {
        try {
            Field f = RallyCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // Any reflection failure, or a canvas not yet made, surfaces as a RuntimeException.
            return f.get(game());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int field(String name) {
        // Only works for int fields; any other type fails the cast.
        return (Integer) get(name);
    }

    private static void until(String what, Phone.Condition c) {
        Phone.waitFor(what, c, 40000);
    }

    private static void state(int s) {
        // Besides the state number, the game canvas itself must be the screen shown, not a menu
        // over it.
        until("game state " + s, () -> game().state == s && Phone.current() == game());
    }

    private static String[] items() {
        return (String[]) ((Object[]) screen().dat)[1];
    }

    /** Whether the menu on screen offers the entry. */
    private static boolean offers(String label) {
        // Only a screen in mode 9 with pause set counts as a menu that offers entries.
        return screen() != null && screen().mode == 9 && screen().pause && Arrays.asList(items()).contains(label);
    }

    /** Chooses an entry of the menu on screen with the arrows and select. */
    private static void choose(String label) {
        until("menu entry " + label, () -> offers(label));
        int target = Arrays.asList(items()).indexOf(label);
        int[] selected = (int[]) ((Object[]) screen().dat)[2];
        // Each press moves the selection one step, read back from dat[2][0], until it equals the
        // entry's index.
        while (selected[0] != target) {
            Phone.press(selected[0] < target ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.SELECT);
    }

    /** From the main menu: a new championship, past the track preview and the countdown. */
    private static void startRace(String entry) {
        choose(entry);
        state(1);
        // State 1 is the track preview. SELECT leads past the countdown to state 4.
        Phone.press(Phone.SELECT);
        state(4);
    }

    /** The race menu's code entry, then the code typed on the keypad. */
    private static void code(String keys) {
        Phone.press(Phone.SOFT1);
        choose("Enter code");
        until("code entry", () -> Phone.current() == game() && game().code);
        for (char k : keys.toCharArray()) {
            // Each char is pressed as its own key code, so digits press the keypad keys.
            Phone.press(k);
        }
    }

    /** Leaves the game from the main menu. */
    private static void quit() {
        choose("Exit");
        until("the launcher", () -> Phone.current() instanceof List);
    }

    /** Holds the throttle and keeps on the road, away from a car close ahead, to the finish line. */
    private static void driveToFinish() {
        Phone.hold(Phone.UP);
        int steer = 0;
        long end = System.currentTimeMillis() + 60000;
        while (game().state == 4 && System.currentTimeMillis() < end) {
            int x = field("playerX");
            int segment = field("segmentIndex");
            int half = field("carHalfWidth");
            // The car keeps two half widths inside the track edge. A track half width of 100 and a
            // car half width of 10 give an edge of 80, beyond which the car steers back.
            int edge = field("trackHalfWidth") - 2 * half;
            int want = x > edge ? Phone.LEFT : x < -edge ? Phone.RIGHT : 0;
            // A car up to 6 segments ahead that is closer sideways than 2.5 car half widths (25
            // for a half width of 10) overrides the edge steering. The car then steers away from
            // that car's side.
            for (int[] car : (int[][]) get("opponents")) {
                if (car[2] >= segment && car[2] <= segment + 6 && Math.abs(car[0] - x) < 5 * half / 2) {
                    want = car[0] > x ? Phone.LEFT : Phone.RIGHT;
                }
            }
            // Keys change only when the wanted direction does, and the old key is released first.
            if (want != steer) {
                if (steer != 0) {
                    Phone.release(steer);
                }
                if (want != 0) {
                    Phone.hold(want);
                }
                steer = want;
            }
            Phone.sleep(20);
        }
        if (steer != 0) {
            Phone.release(steer);
        }
        Phone.release(Phone.UP);
    }

    @Test
    public void championshipRaceAndNextTrack() throws Exception {
        Phone.launch("unnamed.RallyChallenge");
        until("the loading screen", () -> screen() != null && screen().mode == 12);
        until("the splash slides", () -> screen() != null && screen().mode == 1);
        startRace("New championship");
        int x = field("playerX");
        Phone.hold(Phone.LEFT);
        // Holding LEFT must bring playerX below an eighth of its start value while segmentIndex
        // moves past 0.
        until("steering and throttle", () -> field("playerX") < x / 8 && field("segmentIndex") > 0);
        Phone.release(Phone.LEFT);
        Phone.hold(Phone.DOWN);
        // Holding the brake long enough drives speed below zero.
        until("brake and reverse", () -> field("speed") < 0);
        Phone.release(Phone.DOWN);
        driveToFinish();
        // The race ends in state 5. Each SELECT then steps through states 6 and 7 to the next
        // track's preview, at levelNumber 1.
        assertEquals(5, game().state);
        state(6);
        Phone.press(Phone.SELECT);
        state(7);
        Phone.press(Phone.SELECT);
        state(1);
        assertEquals(1, field("levelNumber"));
        Phone.press(Phone.SELECT);
        state(4);
        Phone.press(Phone.SOFT1);
        choose("Quit race");
        quit();
    }

    @Test
    public void codesLeadToTheLastTrackAndTheBestResults() {
        Phone.launch("unnamed.RallyChallenge");
        startRace("New championship");
        RallyCanvas racing = game();
        Phone.pauseAndResume();
        // After the pause and resume, the same canvas object is still racing in state 4.
        assertTrue(game() == racing && racing.state == 4);
        code("58722537"); // "5tracker" on the keypad
        until("the race ended by the code", () -> game().state >= 5);
        assertEquals(3, field("levelNumber"));
        assertEquals(1, game().place);
        state(6);
        Phone.press(Phone.SELECT);
        state(7);
        Phone.press(Phone.SELECT);
        state(1);
        assertEquals(4, field("levelNumber"));
        Phone.press(Phone.SELECT);
        state(4);
        code("12345678722537"); // a wrong code, then "tracker"
        state(6);
        Phone.press(Phone.SELECT);
        state(7);
        Phone.press(Phone.SELECT);
        state(9);
        Phone.press(Phone.SELECT);
        state(11);
        // results is indexed by the difficulty set in the menu and holds the final place and total
        // time.
        assertArrayEquals(new int[] { game().place, game().totalTime }, game().results[MenuCanvas.mm.difficulty]);
        Phone.press(Phone.SELECT);
        quit();
    }

    @Test
    public void savedRaceContinuesAfterARestartAndADamagedSaveIsDropped() throws Exception {
        Phone.launch("unnamed.RallyChallenge");
        startRace("New championship");
        Phone.press(Phone.SOFT1);
        choose("Save and quit");
        until("the saved race on offer", () -> offers("Continue"));
        // Read before quitting, so it can be compared with the race that Continue loads after the
        // relaunch.
        byte[] saved = MenuCanvas.mm.readRecord("s");
        quit();
        Phone.launch("unnamed.RallyChallenge");
        choose("Continue");
        state(4);
        // level, car, the rivals' totals and the road ahead, as saved
        byte[] now = game().loadData(new Gauge(null, false, 100, 0));
        assertArrayEquals(Arrays.copyOf(saved, 196), Arrays.copyOf(now, 196));
        Phone.press(Phone.SOFT1);
        choose("Quit race");
        quit();
        RecordStore store = RecordStore.openRecordStore("s", false);
        // A three-byte record replaces the save. Continue must then drop it and stay on the main
        // menu.
        store.setRecord(1, new byte[3], 0, 3);
        store.closeRecordStore();
        Phone.launch("unnamed.RallyChallenge");
        choose("Continue");
        until("the main menu without the damaged save", () -> offers("Exit") && !offers("Continue"));
        assertNull(MenuCanvas.mm.readRecord("s"));
        quit();
    }

    @Test
    public void settingsAreKeptAcrossStartsAndTextPagesShow() {
        Phone.launch("unnamed.RallyChallenge");
        choose("Difficulty");
        choose("Hard");
        choose("Sound");
        choose("Off");
        choose("Help");
        until("the help page", () -> screen() != null && screen().mode == 10 && screen().pause);
        Phone.press(Phone.DOWN);
        // One DOWN on the help page leaves dat[4][0] below zero.
        assertTrue(((int[]) ((Object[]) screen().dat)[4])[0] < 0);
        Phone.press(Phone.SELECT);
        choose("About");
        until("the about screen", () -> screen() != null && screen().mode == 3 && screen().pause);
        Phone.press(Phone.SOFT2);
        quit();
        Phone.launch("unnamed.RallyChallenge");
        choose("Difficulty");
        // The Difficulty list opens at index 2, the entry chosen before the relaunch.
        assertEquals(2, ((int[]) ((Object[]) screen().dat)[2])[0]);
        assertFalse(game().mediaSecurity);
        Phone.press(Phone.SOFT2);
        quit();
    }
}
