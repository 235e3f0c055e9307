/*
 * Plays real races from the main menu through EvolPlay.startRace, reading the game's static clocks
 * and the car's speed while it runs. In these tests, game state 5 is the loaded race, 6 racing, 1
 * the pause menu, 7 the quit question, 4 the exit question and 10 the result. The tests cover the
 * countdown, steering, the time a checkpoint adds, braking, the pause menu's entries, a race lost
 * on time, and a finished race whose best time must survive a restart of the game.
 */
package evol;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Phone;

public class EvolRaceTest {

    /**
     * Runs after every test, passed or failed, so a race left running is destroyed and the next
     * test starts from the launcher list.
     */
    @After
    public void backToTheLauncher() {
        Phone.endGame();
    }

    @Test
    public void raceCountsDownSteersBrakesAndAddsTimeAtTheCheckpoint() {
        final PMIDlet m = EvolPlay.startToMenu();
        EvolPlay.startRace(m, 0);
        // startRace ends with a SELECT on the loaded race. That press starts the countdown at 3,
        // and the race is then in state 6.
        assertEquals("racing", 6, m.game.state);
        assertEquals(3, GameScreen.countdown);
        Phone.waitFor("1 in the countdown", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.countdown == 1;
            }
        });
        // While the countdown still shows 1, the speed must still be exactly 0.
        assertEquals("no start before GO", 0, m.menu.speed);
        Phone.waitFor("the car to take off", new Phone.Condition() {
            public boolean holds() {
                return m.menu.speed > 100;
            }
        });
        // Traffic beside the car may block a step, so the player tries again.
        int x = EvolPlay.carX(m);
        // The road is drawn at x + carX beside the car: a higher carX puts the car further left.
        for (int n = 0; n < 5 && EvolPlay.carX(m) <= x; n++) {
            Phone.press(Phone.LEFT);
        }
        // The loop above stops after five presses even if the car never moved. This assertion then
        // reports the failure.
        assertTrue("steers left", EvolPlay.carX(m) > x);
        x = EvolPlay.carX(m);
        // The same bounded retry is used in the other direction, because a lower carX means the
        // car has moved right.
        for (int n = 0; n < 5 && EvolPlay.carX(m) >= x; n++) {
            Phone.press(Phone.RIGHT);
        }
        assertTrue("steers right", EvolPlay.carX(m) < x);
        // Scenery.phase stays 0 until the first checkpoint. It then holds the laps left, which
        // must equal the theme's entry in layerSpeeds.
        Phone.waitFor("the first checkpoint", new Phone.Condition() {
            public boolean holds() {
                return Scenery.phase > 0;
            }
        });
        assertEquals("laps to go", Scenery.layerSpeeds[GameScreen.difficulty], Scenery.phase);
        assertTrue("the checkpoint adds time", GameScreen.countdown > 30);
        Phone.waitFor("the race clock", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.timerSeconds > 0;
            }
        });
        // The cap uses integer division. For example, a baseWidth of 380 gives 380 * 10 / 38 =
        // 100. The check waits for the race clock, so it runs after the time was added.
        assertTrue("no more than the time the checkpoint adds", GameScreen.countdown <= Scenery.baseWidth * 10 / 38);
        int speed = m.menu.speed;
        // Holding '5' for 500 ms must leave the speed below the value read before the press.
        Phone.hold('5');
        Phone.sleep(500);
        assertTrue("brakes", m.menu.speed < speed);
        Phone.release('5');
        // After the brake is released, muted is false again, so the brake sound can play on the
        // next press.
        assertFalse("the brake sound plays again at the next press", m.menu.muted);
    }

    @Test
    public void pauseMenuResumesTogglesSoundQuitsAndExits() {
        final PMIDlet m = EvolPlay.startToMenu();
        EvolPlay.startRace(m, 0);
        // SOFT1 opens the pause menu, and SELECT on its first entry resumes the race. SOFT2 is
        // then checked to pause it as well.
        Phone.press(Phone.SOFT1);
        assertEquals("paused", 1, m.game.state);
        Phone.press(Phone.SELECT);
        assertEquals("resumed", 6, m.game.state);
        Phone.press(Phone.SOFT2);
        assertEquals(1, m.game.state);
        boolean sound = PMIDlet.enabled[0];
        // Two RIGHT presses reach the third pause entry. The toggle must change both the live flag
        // and the first flag of record 1.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals("sound toggled", !sound, PMIDlet.enabled[0]);
        assertEquals("and stored", !sound, RecordStorage.loadFlags(1, 2)[0]);
        // One LEFT press goes back to the second entry, which asks whether to quit. RIGHT answers
        // it, and the test checks that this returns to the main menu with no race running.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals("quit?", 7, m.game.state);
        Phone.press(Phone.RIGHT);
        assertEquals("back in the main menu", 2, m.level.state);
        assertEquals(0, PMIDlet.gameScreen.state);
        EvolPlay.startRace(m, 0);
        Phone.press(Phone.SOFT1);
        // A second race checks the exit entry: pause entry 4 asks first (state 4), and RIGHT
        // leaves the game for the launcher list.
        while (m.game.menuIndex != 4) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
        assertEquals("exit?", 4, m.game.state);
        Phone.press(Phone.RIGHT);
        assertTrue("back in the launcher", Phone.current() instanceof List);
    }

    @Test
    public void timeOverShowsTheResultWithoutARecord() {
        final PMIDlet m = EvolPlay.startToMenu();
        EvolPlay.startRace(m, 1);
        Phone.waitFor("the first checkpoint", new Phone.Condition() {
            public boolean holds() {
                return Scenery.phase > 0;
            }
        });
        // '8' is held from the first checkpoint until the result screen appears.
        Phone.hold('8');
        Phone.waitFor("the result", new Phone.Condition() {
            public boolean holds() {
                return m.game.state == 10;
            }
        });
        Phone.release('8');
        // Neither flag may be set, because the race ended on time and not at the finish.
        assertFalse(m.game.roundEnded);
        assertFalse(m.game.newRecord);
        Phone.press(Phone.SELECT);
        assertEquals("back in the menu", 2, m.level.state);
    }

    @Test
    public void finishedRaceStoresTheBestTimeShownAfterTheNextStart() {
        final PMIDlet m = EvolPlay.startToMenu();
        EvolPlay.startRace(m, 0);
        // The loop is bounded at 400 s. If the race never reaches state 10, the state assertion
        // below fails.
        EvolPlay.driveToTheEnd(m);
        assertEquals("result", 10, m.game.state);
        assertTrue("the race was finished", m.game.roundEnded);
        assertTrue(m.game.newRecord);
        int theme = GameScreen.difficulty;
        // The time is converted to milliseconds. For example, 1 min 23 s 456 ms gives 60000 +
        // 23000 + 456 = 83456.
        int time = GameScreen.timerMinutes * 60000 + GameScreen.timerSeconds * 1000 + GameScreen.timerMillis;
        // Record 5 keeps one best time for each of the 9 themes, and record 4 keeps one completion
        // flag for each theme.
        assertEquals("stored", time, RecordStorage.loadRgbValues(5, 9)[theme]);
        assertTrue("completed", RecordStorage.loadFlags(4, 9)[theme]);
        Phone.press(Phone.SELECT);
        assertEquals("a new record opens the best times", 6, m.level.state);
        Phone.press(Phone.SOFT1);
        EvolPlay.exitFromMenu(m);
        // After a fresh start of the game, the best-times screen (state 6) must show the stored
        // time in the theme's slot.
        PMIDlet again = EvolPlay.startToMenu();
        EvolPlay.choose(again, 7);
        assertEquals("best times", 6, again.level.state);
        assertEquals(time, again.level.slotValues[theme]);
        Phone.press(Phone.SOFT1);
        EvolPlay.exitFromMenu((PMIDlet) CalraRel.current);
    }
}
