/*
 * Drives whole GloftASP3 races with simulated keys, and reads static fields of GameCanvas2 and
 * GameState to know which screen is up and how the race stands. Every test starts from a rebooted
 * phone with no save record, reaches the main menu with toMenu and turns on the key sequence with
 * cheats. It then moves through the game with the press, screen and choose helpers imported from
 * GloftASP3Test. careerRace and results wrap the walk into a career race and out through its
 * results. After each test the game is ended if it still runs, so the next test can launch it
 * again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GloftASP3Test.*;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Phone;

/**
 * The GloftASP3 game's races, played from the launcher. The code's own cheat keys (up, 1, right,
 * down in the main menu) let 3 win a race and 1 lose it, and 3 in the menu gives the top rank.
 */
public class GloftASP3RaceTest {

    /**
     * Runs before each test. Rebooting and deleting the "Asphalt3" store means no medals, rank or
     * options saved by an earlier test carry into this one.
     */
    @Before
    public void aFirstStart() throws Exception {
        Phone.boot();
        try {
            // A missing store is expected on a first run, so only RecordStoreNotFoundException is
            // caught. Any other exception propagates and fails the setup.
            CalraRel.deleteRecordStore("Asphalt3", "bg");
        } catch (RecordStoreNotFoundException e) {
            // none saved yet
        }
    }

    @After
    public void backToTheLauncher() {
        // Reuses GloftASP3Test's cleanup through a throwaway instance, because it is an instance
        // method. It exits the game only when one is still current.
        new GloftASP3Test().backToTheLauncher();
    }

    /**
     * Must run while the main menu is shown, that is after toMenu. The assert on flagFs confirms
     * the four keys registered, and the later presses of 3 and 1 rely on that.
     */
    static void cheats() {
        press(Phone.UP, 1);
        press('1', 1);
        press(Phone.RIGHT, 1);
        press(Phone.DOWN, 1);
        assertTrue(GameCanvas2.flagFs);
    }

    static void waitUntil(String what, Phone.Condition c) {
        // 60000 ms is the limit here, long enough for events that need a stretch of driving, such
        // as a lap or a takedown.
        Phone.waitFor(what, c, 60000);
    }

    /** From the main menu to the start of race of city, with the wager's row for a duel. */
    static void careerRace(int city, int race, int wager) {
        // Main menu row 0 leads to screen 19, where cursorRows[0] is the city. The loop only
        // presses right, so city must be a value the cursor reaches by stepping right, or the loop
        // does not end.
        choose(0, 1);
        screen(19);
        while (GameCanvas2.cursorRows[0] != city) {
            press(Phone.RIGHT, 1);
        }
        press(Phone.SELECT, 1);
        screen(20);
        // On screen 20 the same cursor field picks the race.
        while (GameCanvas2.cursorRows[0] != race) {
            press(Phone.RIGHT, 1);
        }
        press(Phone.SELECT, 1);
        // A negative wager skips screen 26, for races that ask none. Otherwise wager is a count of
        // down presses from the first row, so 2 selects the third row.
        if (wager >= 0) {
            screen(26);
            press(Phone.DOWN, wager);
            press(Phone.SELECT, 1);
        }
        // Screen 21 is the car chooser, where select keeps the shown car. Row 0 of screen 25 then
        // starts the race, which runs on screen 40.
        screen(21);
        press(Phone.SELECT, 1);
        screen(25);
        choose(0, 0);
        screen(40);
    }

    /** Through the results to the screen after them. */
    static void results() {
        // While screen 28 is shown and gameState is below 2, select is pressed every 300 ms to
        // page through the results.
        screen(28);
        while (GameCanvas2.lives == 28 && GameCanvas2.gameState < 2) {
            press(Phone.SELECT, 1);
            Phone.sleep(300);
        }
        // The key loop can stop while screen 28 is still up once gameState reaches 2. This wait
        // lets it leave by itself before the caller checks the next screen.
        waitUntil("the results' end", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas2.lives != 28;
            }
        });
    }

    @Test
    public void quickRaceWithThePauseMenuAndAMedalKeptAcrossStarts() {
        toMenu();
        cheats();
        // The test gives every race but the quick race's (city 0 at rank 0) a silver medal.
        for (int slot = 1; slot < 28; slot++) {
            GameCanvas2.checksumBytes[slot] = 2;
        }
        // Main menu row 0 is the quick race. It passes through screen 43 before the race screen
        // 40.
        choose(0, 0);
        screen(43);
        // Select held through the countdown revs the engine and fires the boost at the start.
        Phone.hold(Phone.SELECT);
        // The boost shows as the race screen being back with GameState.boostDecay above zero.
        // bgTarget at 0 is then checked as the part of the gauge that was used.
        waitUntil("the boost at the start", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas2.lives == 40 && GameState.boostDecay > 0;
            }
        });
        assertEquals("the gauge's quarter used", 0, GameCanvas2.bgTarget);
        Phone.release(Phone.SELECT);
        // Kept in a final local so the anonymous Conditions can read the same car.
        final GameState car = GameCanvas2.activeState;
        waitUntil("the first lap and the third gear", new Phone.Condition() {
            public boolean holds() {
                return car.lap == 1 && GameState.segmentIndex >= 3;
            }
        });
        Phone.hold(Phone.LEFT);
        Phone.sleep(300);
        Phone.release(Phone.LEFT);
        // A negative lateral is left of centre, so 300 ms of holding left must move the car that
        // way.
        assertTrue("steered left", car.lateral < 0);
        assertTrue(car.visible);

        // SOFT2 pauses into screen 36. The three option values are read first so each toggle below
        // can be compared with them.
        press(Phone.SOFT2, 1);
        screen(36);
        boolean metric = GameCanvas2.busy;
        boolean sound = GameCanvas2.dirty2;
        int volume = GameCanvas2.bonusRow;
        // Row 3 flips busy. Row 2 steps the sound, which may change the sound flag, the volume or
        // both, hence the either-or check.
        choose(0, 3);
        assertEquals(!metric, GameCanvas2.busy);
        choose(0, 2);
        assertTrue(sound != GameCanvas2.dirty2 || volume != GameCanvas2.bonusRow);
        choose(0, 4);
        // Row 4 leads to screen 39, where select shows the race's description. Two SOFT1 presses
        // return to the pause menu.
        screen(39);
        press(Phone.SELECT, 1);
        assertEquals("the race's description", 1, GameCanvas2.cursorRows[1]);
        press(Phone.SOFT1, 2);
        screen(36);
        // Sampled while paused. After resuming through row 0, assertEquals' delta of 1 lets the
        // car be at most one segment away, so a race that ran on during the pause would fail.
        int segment = car.segment;
        choose(0, 0);
        screen(40);
        assertEquals("the race stood still", segment, car.segment, 1);

        press('3', 1);
        results();
        screen(29);
        assertEquals("all the medals won: the reward screen once", 1, GameCanvas2.playerSlot & 1);
        press(Phone.SELECT, 1);
        screen(14);
        // Medals and best scores are indexed by cursorIndex2 times 4, so city 0's first race is
        // slot 0. Medals 1 to 3 need at least 8000, 4000 and 2000 points, so a medal of 2 needs a
        // best of 4000 or more.
        int slot = GameCanvas2.cursorIndex2 * 4;
        int medal = GameCanvas2.checksumBytes[slot];
        assertTrue("a medal for a place in the top three", medal >= 1 && medal <= 3);
        int best = GameCanvas2.bestScores[slot];
        assertTrue(best >= new int[] { 8000, 4000, 2000 }[medal - 1]);
        assertEquals(best, GameCanvas2.curLevel);
        // Leaving and relaunching makes the game read its save record, so the medal, best score,
        // level and reward bit are checked again after a restart.
        exitFromMenu();
        toMenu();
        assertEquals(medal, GameCanvas2.checksumBytes[slot]);
        assertEquals(best, GameCanvas2.bestScores[slot]);
        assertEquals(best, GameCanvas2.curLevel);
        assertEquals(1, GameCanvas2.playerSlot & 1);
        exitFromMenu();
    }

    @Test
    public void theDuelsRivalJoinsOnTheSecondLapAndAWinPaysTheWager() {
        toMenu();
        cheats();
        // 3 in the menu gives the top rank, which the duel at city 0, race 1 needs. The wager of 2
        // is its third row.
        press('3', 1);
        careerRace(0, 1, 2);
        assertEquals("a duel", 1, GameCanvas2.difficulty);
        assertEquals("second", 1, GameCanvas2.bonusCount);
        assertFalse(GameCanvas2.flagItem.active);
        final GameState car = GameCanvas2.activeState;
        // The test takes the car to the end of the first lap.
        car.moveTo((GameCanvas2.entityCount * 2 - 2) << 10);
        waitUntil("the rival", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas2.flagItem.active;
            }
        });
        assertEquals(2, car.lap);
        // 15 << 10 is 15360, that is more than 15 units of lead.
        assertTrue("bonusCredits segments ahead", GameCanvas2.flagItem.lead() > 15 << 10);

        press('1', 1);
        screen(38);
        choose(1, 1);
        screen(43);
        assertFalse("the race starts again", GameCanvas2.flagItem.active);
        screen(40);
        press('3', 1);
        results();
        // enemyHealth[0] holds the amount won, and checksumBytes[1] is this race's slot. Medal
        // value 1 is gold, matching the 8000 threshold in the first test.
        assertEquals("the wager won", 25000, GameCanvas2.enemyHealth[0]);
        assertEquals("the largest wager wins gold", 1, GameCanvas2.checksumBytes[1]);
        // After a career race's results the city chooser returns. backToMenu presses SOFT1 until
        // the main menu shows.
        screen(19);
        backToMenu();
        exitFromMenu();
    }

    @Test
    public void aCrashCostsHalfTheScoreAndATakedownEndsTheTargetRace() {
        toMenu();
        cheats();
        press('3', 1);
        // Race 3 of city 0 takes no wager, hence -1.
        careerRace(0, 3, -1);
        assertEquals("destroy the target", 3, GameCanvas2.difficulty);
        final GameState car = GameCanvas2.activeState;
        // The crash is only set up once the car is past 100 km/h and can collide.
        waitUntil("speed", new Phone.Condition() {
            public boolean holds() {
                return car.speed > GameState.kmh(100) && !car.collisionsDisabled;
            }
        });
        // The first scene is used as a traffic car. It is placed 500 units ahead on the car's
        // lateral position and lane at 20 km/h, so the fast car runs into it.
        GameState traffic = GameCanvas2.allScenes[0];
        traffic.moveTo(car.total() + 500);
        traffic.lane = GameState.laneAt(traffic.segment, car.lateral);
        traffic.lateral = car.lateral;
        traffic.speed = GameState.kmh(20);
        screen(41);
        // Read on crash screen 41 and checked on 44. score - score / 2 keeps the larger half of an
        // odd score, so 1001 leaves 501.
        int score = GameCanvas2.fuel;
        screen(44);
        assertEquals("half the score lost", score - score / 2, GameCanvas2.fuel);
        assertEquals(1, GameCanvas2.enemyHealth[15]);
        screen(40);
        // Back on screen 40 the car is in state 0, but collisions stay off for a time after the
        // crash.
        assertEquals(0, car.state);
        assertTrue("through the cars for a while", car.collisionsDisabled);

        final GameState target = GameCanvas2.aboutScene;
        GameState.damage[0][0] = 1;
        // Traffic may wreck the car again before it reaches the target; then the target is put
        // ahead of it once more.
        while (!GameCanvas2.exitRequested) {
            // Each pass waits until the car is racing again at over 60 km/h with collisions on. It
            // then places the target 700 units ahead in the car's line and 40 km/h slower, so the
            // car closes in.
            waitUntil("the target ahead again", new Phone.Condition() {
                public boolean holds() {
                    return target.active && !car.collisionsDisabled && GameCanvas2.lives == 40
                            && car.speed > GameState.kmh(60);
                }
            });
            target.moveTo(car.total() + 700);
            target.lane = GameState.laneAt(target.segment, car.lateral);
            target.lateral = car.lateral;
            target.speed = car.speed - GameState.kmh(40);
            // Leaving the race screen without exitRequested means another crash. The loop then
            // repeats and puts the target ahead again.
            waitUntil("the takedown", new Phone.Condition() {
                public boolean holds() {
                    return GameCanvas2.exitRequested || GameCanvas2.lives != 40;
                }
            });
        }
        // Target state 1 and the boosting flag are checked as the takedown and its slow motion.
        assertEquals(1, target.state);
        assertTrue("slow motion", GameCanvas2.boosting);

        press(Phone.SOFT2, 1);
        screen(36);
        choose(0, 1);
        screen(37);
        choose(1, 1);
        screen(43);
        assertFalse("restarted", GameCanvas2.exitRequested);
        screen(40);
        press(Phone.SOFT2, 1);
        screen(36);
        // Pause row 5 with the same confirmation quits to the main menu, leaving slot 3, this
        // race's slot, without a medal.
        choose(0, 5);
        screen(37);
        choose(1, 1);
        screen(14);
        assertEquals("nothing won", 0, GameCanvas2.checksumBytes[3]);
        exitFromMenu();
        // After exitFromMenu no MIDlet is current, so the launcher is shown.
        assertNull(CalraRel.current);
    }
}
