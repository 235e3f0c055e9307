/*
 * Tests the rally game's jobs through one shared menu manager and game canvas. The one-time setup
 * boots the phone, deletes the save store "s" and launches the game. It then waits until the
 * manager is in state 1 and the current menu canvas is in mode 9. Each test runs menu task objects
 * with a fresh gauge and checks the progress reached and the game state left behind. Since the
 * game and store are shared, each test first sets the state it needs, mostly with newRace. Private
 * fields and updateAndDraw are reached by reflection so that a collision can be set up exactly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalderia.bsmenu2.sony.MenuCanvas;
import com.jalderia.bsmenu2.sony.MenuManager;

import calrarel.Phone;

/** The rules the rally game's jobs rest on: the menu tasks, the save record, the tracks, the tables. */
public class RallyRulesTest {

    private static MenuManager mm;

    private static RallyCanvas game;

    /** The game at its main menu; the tasks below run as the progress screens run them. */
    @BeforeClass
    public static void mainMenu() {
        Phone.boot();
        try {
            // Starts the run with no saved game; deleteRecordStore throws when "s" doesn't exist
            // yet, and that case is ignored.
            RecordStore.deleteRecordStore("s");
        } catch (Exception e) {
        }
        Phone.launch("unnamed.RallyChallenge");
        Phone.waitFor("the main menu", () -> MenuCanvas.mm.state == 1 && Phone.current() instanceof MenuCanvas
                && ((MenuCanvas) Phone.current()).mode == 9);
        mm = MenuCanvas.mm;
        game = mm.canvas;
    }

    /** Runs a task object (modes 4..8) to its end and gives the progress it reached. */
    private static int task(int mode) {
        // The gauge runs 0..100, so a returned 100 means the task ran to its end.
        Gauge gauge = new Gauge(null, false, 100, 0);
        new MenuCanvas(mode, gauge).run();
        return gauge.getValue();
    }

    private static void newRace() {
        // Mode 4 is run from state 0, which leaves state 1, and again from state 2, which leaves
        // state 3; every caller therefore starts from state 3.
        game.state = 0;
        assertEquals(100, task(4));
        assertEquals(1, game.state);
        game.state = 2;
        assertEquals(100, task(4));
        assertEquals(3, game.state);
    }

    /** A private field of the game canvas. */
    private static Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared on RallyCanvas itself, not inherited ones.
        Field f = RallyCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void tasksReach100AndTheSaveRoundTrips() {
        assertEquals(100, task(8));
        newRace();
        assertEquals(100, task(7));
        // The raw bytes written by task 7 are kept so task 6's load can be compared with them byte
        // for byte.
        byte[] saved = mm.readRecord("s");
        assertTrue(Arrays.asList(mm.entries).contains("Continue"));
        assertEquals(100, task(6));
        assertArrayEquals(saved, game.loadData(new Gauge(null, false, 100, 0)));
        // A 3-byte record replaces the save; task 6 then drops it, so the record reads back null
        // and "Continue" leaves the menu.
        mm.writeRecord("s", new byte[3]);
        assertEquals(100, task(6));
        assertNull(mm.readRecord("s"));
        assertFalse(Arrays.asList(mm.entries).contains("Continue"));
    }

    @Test
    public void everyTrackLoadsAndTheFirstMissingOneEndsTheChampionship() {
        newRace();
        // Tracks 1..4 each load with task 5, which leaves state 1; the state is then stepped to 2
        // and task 4 is run to reach 3.
        for (int track = 1; track < 5; track++) {
            assertEquals(100, task(5));
            assertEquals(1, game.state);
            game.state = 2;
            assertEquals(100, task(4));
            assertEquals(3, game.state);
        }
        // The fifth load leaves state 9, which ends the championship.
        assertEquals(100, task(5));
        assertEquals(9, game.state);
    }

    @Test
    public void thePlayerHitsARivalInTheBackOfItsSegment() throws Exception {
        newRace();
        game.state = 4;
        int[] rival = ((int[][]) field("opponents").get(game))[0];
        // Puts the rival 5 units before the end of its segment, so the player can sit one unit
        // behind it in the same segment.
        rival[1] = field("segmentLength").getInt(game) - 5;
        field("frameDelta").setInt(game, 0); // a step of no time: no car moves by itself
        field("playerX").setInt(game, rival[0]);
        field("segmentIndex").setInt(game, rival[2]);
        field("segmentFraction").setInt(game, rival[1] - 1);
        Method update = RallyCanvas.class.getDeclaredMethod("updateAndDraw", Graphics.class);
        update.setAccessible(true);
        update.invoke(game, (Graphics) null);
        // just behind the rival: the player takes its speed and the dial drops by a fifth
        assertEquals(rival[6] << 10, field("worldSpeed").getInt(game));
        // The speed becomes a negative fifth of the shifted maxSpeed; for example, a maxSpeed of
        // 100 gives -(102400)/5 = -20480.
        assertEquals(-(field("maxSpeed").getInt(game) << 10) / 5, field("speed").getInt(game));
    }

    @Test
    public void tablesTakeFewerRowsThanColumnsAndAMissingSoundMutesNothing() {
        // One row under three columns; the test passes as long as drawing doesn't throw.
        game.drawTable(Image.createImage(176, 208).getGraphics(), "Best results",
                new String[] { "Difficulty", "Pos", "Time" }, new String[][] { { "Easy", "1st", "00:01:00" } });
        game.mediaSecurity = true;
        game.playSound(null);
        assertFalse(game.playerStarted);
    }
}
