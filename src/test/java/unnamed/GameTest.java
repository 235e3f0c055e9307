/*
 * Plays Game end to end through the launcher, pressing the emulated phone's keys and waiting on
 * the game's state and screen numbers. Before each test the phone is booted and the tocadata and
 * prefs record stores are deleted, so profiles and the music setting start empty; after each the
 * game is ended. The helpers chain: startToTitle reaches state 22 screen 0, screen and choose move
 * through the menus, startRace leaves the track preview, and fastForward runs frames on the test
 * thread until a condition holds.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Phone;

/** The Game game played from the launcher with the phone's keys. */
public class GameTest {

    /**
     * The game under test, taken from CalraRel.current on each launch and replaced when a test
     * starts the game again.
     */
    private Game g;

    @Before
    public void freshStores() {
        Phone.boot();
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores may return null when no store exists, which the loop guard allows; only
        // the two stores this game uses are deleted.
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals("tocadata") || stores[i].equals("prefs")) {
                try {
                    RecordStore.deleteRecordStore(stores[i]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @After
    public void backToTheLauncher() {
        Phone.endGame();
    }

    /** Starts the game and waits through the logos and the disclaimer for the title menu. */
    private void startToTitle() {
        Phone.launch("unnamed.Game");
        g = (Game) CalraRel.current;
        // The title counts as shown only once state 22, screen 0 and the logo image are all in
        // place.
        Phone.waitFor("the title menu", () -> g.nCurrentGameState == 22 && g.currentScreen == 0 && g.imgLogo != null);
    }

    private void screen(final int screen) {
        // State 22 is the menu state throughout and the screen number names the page; in these
        // tests 5 is the profile list, 9 the results and 16 the exit confirmation.
        Phone.waitFor("screen " + screen, () -> g.nCurrentGameState == 22 && g.currentScreen == screen);
    }

    private String menuText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < g.stringArray2_MenuItems.length; i++) {
            // Each menu item has several texts, and column 2 of its arraySmallArea_Info row picks
            // the one shown, which is how the Music item reads on or off.
            text.append(g.stringArray2_MenuItems[i][g.arraySmallArea_Info[i][2]]).append('\n');
        }
        return text.toString();
    }

    /** Moves the selection to a menu item and chooses it. */
    private void choose(int item) {
        // Each press moves the selection one item towards the target, after which SELECT chooses
        // it.
        while (g.iMenuItem_Selected != item) {
            Phone.press(item > g.iMenuItem_Selected ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.SELECT);
    }

    /** From the track preview to the race, once the countdown runs. */
    private void startRace() {
        screen(13);
        // The preview must hold the track outline before SELECT leaves it; the race counts as
        // started at state 0 with intro substate 22 and racing set.
        assertNotNull("the track's outline", g.trackData);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the race", () -> g.nCurrentGameState == 0 && g.nSubStateForIntro == 22 && g.racing);
    }

    /**
     * Runs the game's own frames as its thread does, without waiting between them, with a driver
     * who keeps to the middle of the road, until the condition holds.
     */
    private void fastForward(Phone.Condition until) {
        // The pause flag is set, and 100 ms allowed, before this thread starts stepping frames; it
        // is cleared only once the condition holds and the last key is released.
        g.m_bPauseGame = true;
        Phone.sleep(100);
        int held = 0;
        while (!until.holds()) {
            // A roll above 800 steers left, below -800 right, otherwise no key; keys change only
            // when the choice does, the old one released first, and since held starts at 0 the
            // first change releases key 0.
            int key = g.mCar.roll > 800 ? Phone.LEFT : g.mCar.roll < -800 ? Phone.RIGHT : 0;
            if (key != held) {
                g.canvas.KEYRELEASED(held);
                g.canvas.KEYPRESSED(key);
                held = key;
            }
            // One frame in the game's order: read input, update the current state, then request a
            // repaint and wait for it while one is pending.
            g.syncInput();
            g.nCurrentGameState_Update();
            g.canvas.requestRepaint();
            if (g.canvas.needsPaint) {
                g.canvas.waitForRedraw();
            }
        }
        g.canvas.KEYRELEASED(held);
        g.m_bPauseGame = false;
    }

    private void exitFromTitle() {
        // Item 5 is Exit and screen 16 confirms it; the game counts as gone once the launcher list
        // shows and no game is current.
        choose(5);
        screen(16);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the launcher list", () -> Phone.current() instanceof List && CalraRel.current == null);
    }

    @Test
    public void championshipRaceResultsAndTheProfileKeptAfterARestart() {
        startToTitle();
        assertEquals("Championship\nTime trial\nMusic: on\nHelp\nAbout\nExit\n", menuText());
        Phone.press(Phone.SELECT);
        screen(5);
        // Four empty profile slots; choosing the first opens a text box holding the default name
        // Player.
        assertEquals(" - ----- -\n - ----- -\n - ----- -\n - ----- -\n", menuText());
        Phone.press(Phone.SELECT);
        Phone.waitFor("the name box", () -> Phone.current() instanceof TextBox);
        assertEquals("Player", ((TextBox) Phone.current()).getString());
        ((TextBox) Phone.current()).setString("Ann");
        Phone.command();
        screen(6);
        // Item 1 on screen 6 is the car later seen as cursor 1, and the level intro on screen 8
        // names the new player.
        choose(1);
        screen(8);
        assertTrue("the level intro names the player", menuText().indexOf("Ann") > 0);
        Phone.press(Phone.SELECT);
        startRace();
        assertEquals("three computer cars", 4, g.mCars.length);
        assertEquals("the car chosen", 1, g.mCar.cursor);

        g.m_bPauseGame = true;
        Phone.sleep(100);
        // While paused the clock stands still, so countdownTimer lies exactly 4000 ms behind
        // lapTime before the start.
        assertEquals("a countdown of 4 s before the start", -4000, g.countdownTimer - g.lapTime);
        g.m_bPauseGame = false;
        Phone.hold(Phone.UP);
        // The car is checked to stand only while the countdown is still negative.
        if (g.countdownTimer < 0) {
            assertEquals("no start before the green light", 0, g.mCar.xSpeed);
        }
        Phone.waitFor("the car to take off", () -> g.mCar.xSpeed > 100);
        Phone.release(Phone.UP);
        int roll = g.mCar.roll;
        Phone.hold(Phone.RIGHT);
        Phone.sleep(300);
        Phone.release(Phone.RIGHT);
        assertTrue("steers right", g.mCar.roll > roll + 300);
        int speed = g.mCar.xSpeed;
        Phone.hold(Phone.DOWN);
        Phone.sleep(300);
        Phone.release(Phone.DOWN);
        assertTrue("brakes", g.mCar.xSpeed < speed);
        Phone.press(Phone.UP);
        // The first crossing of the line sets lapCount to 1.
        Phone.waitFor("the line crossed, the first lap timed", () -> g.lapCount == 1);

        // The rest of the race runs on the test thread, steered by fastForward, until the finish
        // flag is set.
        fastForward(() -> g.raceFinished == 1);
        assertEquals(3, g.lapCount);
        assertEquals("the place at the finish", g.mCar, g.mCars[g.playerPosition - 1]);
        screen(9);
        String results = menuText();
        // The results list the player's place, name and finish time as the game formats it, plus a
        // line for each of the four places.
        assertTrue(results, results.indexOf(g.playerPosition + " - Ann\n" + g.formatTime(g.m_nRaceFinishMillis)) >= 0);
        for (int place = 1; place <= 4; place++) {
            assertTrue(results, results.indexOf(place + " - ") >= 0);
        }
        assertEquals("won", 1, g.playerPosition);
        Phone.press(Phone.SELECT);
        screen(10);
        assertEquals("You won the race!\n", menuText());
        Phone.press(Phone.SELECT);
        screen(11);
        assertEquals("Next race\nMain menu\n", menuText());
        // Winning opens level 1, which the profile keeps across the restart below.
        assertEquals("the next track opened", 1, g.currentLevel);
        choose(1);
        screen(0);
        exitFromTitle();

        // Second launch: the profile Ann, its level and its car come back from tocadata.
        startToTitle();
        Phone.press(Phone.SELECT);
        screen(5);
        assertEquals(" - Ann -\n - ----- -\n - ----- -\n - ----- -\n", menuText());
        Phone.press(Phone.SELECT);
        screen(12);
        assertEquals("the level kept", 1, g.currentLevel);
        assertEquals("the car kept", 1, g.selectedCarIndex);
        choose(0);
        screen(8);
        assertTrue(menuText(), menuText().indexOf("Well driven, Ann.") >= 0);
        // SOFT1 moves from the intro to the preview, from the preview into the race, and in the
        // race opens the pause menu on screen 1; Quit race and its confirmation return to the
        // title.
        Phone.press(Phone.SOFT1);
        screen(13);
        Phone.press(Phone.SOFT1);
        Phone.waitFor("the race", () -> g.nSubStateForIntro == 22);
        Phone.press(Phone.SOFT1);
        screen(1);
        choose(3);
        screen(15);
        Phone.press(Phone.SELECT);
        screen(0);
        Phone.press(Phone.SELECT);
        screen(5);
        Phone.press(Phone.SELECT);
        screen(12);
        // On screen 12 item 1 deletes the profile, leaving four empty slots again.
        choose(1);
        screen(5);
        assertEquals("the profile deleted", " - ----- -\n - ----- -\n - ----- -\n - ----- -\n", menuText());
    }

    @Test
    public void timeTrialWithTheGhostThePauseMenuAndThePages() {
        startToTitle();
        // Item 1 on the title is Time trial; the choices that follow lead through screens 4, 6 and
        // 7 to the preview.
        choose(1);
        screen(4);
        choose(1);
        screen(6);
        Phone.press(Phone.SELECT);
        screen(7);
        choose(1);
        startRace();
        // A time trial has only the player's car.
        assertEquals("no computer cars", 1, g.mCars.length);

        Phone.press(Phone.SOFT1);
        screen(1);
        assertEquals("Continue\nMusic: on\nHelp\nQuit race\n", menuText());
        // lapTime stays put for 200 ms while the pause menu is open.
        long paused = g.lapTime;
        Phone.sleep(200);
        assertEquals("the race waits in the pause menu", paused, g.lapTime);
        // Item 1 toggles the music, item 2 opens help on screen 14, which SOFT1 leaves, and item 0
        // resumes the race.
        choose(1);
        Phone.waitFor("the music off", () -> !g.m_bMusic);
        choose(2);
        screen(14);
        Phone.press(Phone.SOFT1);
        screen(1);
        choose(0);
        Phone.waitFor("the race again", () -> g.nCurrentGameState == 0 && g.racing);


        // two runs of one timed lap each; the second has the first's lap as its ghost
        int held = 0;
        // Drives in real time until the second run, slot 1, has timed a lap with the ghost
        // visible; UP is held while the car has no throttle and the countdown is positive, roll
        // steers as in fastForward, and the 80000 bound fails the test rather than loop forever.
        while (!(g.timeTrialSlot == 1 && g.lapCount == 1 && g.recorder.visible)) {
            int key = g.mCar.throttle == 0 && g.countdownTimer > 0 ? Phone.UP
                    : g.mCar.roll > 800 ? Phone.LEFT : g.mCar.roll < -800 ? Phone.RIGHT : 0;
            if (key != held) {
                if (held != 0) {
                    Phone.release(held);
                }
                if (key != 0) {
                    Phone.hold(key);
                }
                held = key;
            }
            Phone.sleep(20);
            assertTrue("the ghost in the second run", g.countdownTimer < 80000);
        }
        Phone.release(held);
        // The first run's lap time is stored and, being the only one, is also the best lap.
        assertTrue("the first run's time", g.m_nTimeAttackTimes[0] > 0);
        assertEquals("the best lap", g.m_nTimeAttackTimes[0], g.m_nBestLapTime);

        Phone.press(Phone.SOFT1);
        screen(1);
        choose(3);
        screen(15);
        Phone.press(Phone.SELECT);
        screen(0);
        choose(3);
        screen(2);
        assertTrue(menuText(), menuText().startsWith("Up or 2: accelerate\n"));
        Phone.press(Phone.DOWN);
        // DOWN on help scrolls to a later page, shown by a first visible item above 0.
        assertTrue("the second page", g.currentScreen == 2 && g.firstVisibleItem > 0);
        Phone.press(Phone.SELECT);
        screen(0);
        choose(4);
        screen(3);
        assertTrue(menuText(), menuText().startsWith("A car racing game.\n"));
        Phone.press(Phone.SELECT);
        screen(0);
        choose(5);
        screen(16);
        // On the exit screen exitOnBack is set, and SOFT1 returns to the title instead of leaving.
        assertTrue("the soft keys' labels", g.exitOnBack);
        Phone.press(Phone.SOFT1);
        screen(0);
        exitFromTitle();

        startToTitle();
        // The music setting survives the restart, stored again after the stores were deleted for
        // this test.
        assertFalse("the music stays off", g.m_bMusic);
        assertTrue(menuText(), menuText().indexOf("Music: off") > 0);
    }
}
