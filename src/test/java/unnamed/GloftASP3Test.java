/*
 * Plays the GloftASP3 menus outside the race with simulated keys and checks static state on
 * GameCanvas2. It also provides the navigation helpers the race test imports statically. screen
 * waits until GameCanvas2.lives equals a screen id, press sends keys with a pause after each, and
 * choose moves a menu cursor with down presses. toMenu launches the game and walks through the
 * first prompts to the main menu, and exitFromMenu leaves from there to the launcher. If a test
 * leaves the game running, backToTheLauncher ends it after the test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import calrarel.CalraRel;
import calrarel.Phone;

/** The GloftASP3 game's screens outside the race, played from the launcher. */
public class GloftASP3Test {

    /** Waits for screen id (GameCanvas2.lives). */
    static void screen(final int id) {
        // The extra 300 ms after the id matches lets the new screen settle before keys reach it.
        Phone.waitFor("screen " + id, new Phone.Condition() {
            public boolean holds() {
                return GameCanvas2.lives == id;
            }
        });
        Phone.sleep(300);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            // The 150 ms pause after each key lets the game handle each press as its own key.
            Phone.press(key);
            Phone.sleep(150);
        }
    }

    /** Moves the cursor of menu line 0 or 1 to row and selects it. */
    static void choose(int line, int row) {
        // Only down is pressed, so a row above the cursor is reached only if the cursor wraps. A
        // row the menu lacks keeps the loop going.
        while (GameCanvas2.cursorRows[line] != row) {
            press(Phone.DOWN, 1);
        }
        press(Phone.SELECT, 1);
    }

    /** From the launcher through the first screens to the main menu. */
    static void toMenu() {
        Phone.launch("unnamed.GloftASP3");
        // Screen 9, the language chooser, shows only when no language is saved, so either it or
        // screen 12 comes first. The logo and loading can take up to 30 s.
        Phone.waitFor("the language chooser or the sound prompt", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas2.lives == 9 || GameCanvas2.lives == 12;
            }
        }, 30000);
        Phone.sleep(300);
        if (GameCanvas2.lives == 9) {
            // Select keeps the language under the cursor.
            press(Phone.SELECT, 1);
            screen(12);
        }
        press(Phone.SELECT, 1);
        screen(13);
        // 5 on screen 13 goes on to the main menu, screen 14. Waiting for gameState 1 keeps later
        // keys from arriving while the menu is still moving in.
        press('5', 1);
        screen(14);
        Phone.waitFor("the menu to settle", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas2.gameState == 1;
            }
        });
    }

    static void exitFromMenu() {
        // Row 6 asks for confirmation on screen 15. The second option there leaves the game.
        choose(0, 6);
        screen(15);
        press(Phone.DOWN, 1);
        press(Phone.SELECT, 1);
        Phone.waitFor("the launcher", new Phone.Condition() {
            public boolean holds() {
                return CalraRel.current == null;
            }
        });
    }

    @After
    public void backToTheLauncher() {
        if (CalraRel.current != null) {
            // Exits from wherever the game stands, then waits until no MIDlet is current.
            GameCanvas2.exitGame();
            Phone.waitFor("the game's end", new Phone.Condition() {
                public boolean holds() {
                    return CalraRel.current == null;
                }
            });
        }
    }

    @Test
    public void bootsChoosesTheLanguageAndKeepsTheOptionsAcrossStarts() throws Exception {
        Phone.boot();
        try {
            CalraRel.deleteRecordStore("Asphalt3", "bg");
        } catch (RecordStoreNotFoundException e) {
            // a first start
        }
        Phone.launch("unnamed.GloftASP3");
        // The canvas must report a height of 208 as soon as it is shown.
        assertEquals("full screen when shown", 208, Phone.current().getHeight());
        Phone.waitFor("the logo and the loading", new Phone.Condition() {
            public boolean holds() {
                // gameState 6 on screen 2 is the loading phase, during which the logo image is
                // set.
                return GameCanvas2.lives == 2 && GameCanvas2.gameState == 6;
            }
        });
        assertNotNull("the logo", GameCanvas2.backgroundImage);
        // The test JVM names no locale, so the player chooses the language.
        Phone.waitFor("the language chooser", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas2.lives == 9;
            }
        }, 30000);
        // The second language is index 1, which the loading text "LADEN" confirms.
        press(Phone.DOWN, 1);
        press(Phone.SELECT, 1);
        screen(12);
        assertEquals(1, GameCanvas2.selectedIndex);
        assertEquals("LADEN", new String(GameCanvas2.saveData));
        // On screen 12 the second row is chosen, and the sound flag is then checked as on.
        press(Phone.DOWN, 1);
        press(Phone.SELECT, 1);
        screen(13);
        assertTrue("sound on", GameCanvas2.dirty2);
        press('5', 1);
        screen(14);
        // pauseApp must stop the frame counter, and startApp must make it advance again.
        GloftASP3.instance.pauseApp();
        int frames = GameCanvas2.frameCounter2;
        Phone.sleep(300);
        assertEquals(frames, GameCanvas2.frameCounter2);
        GloftASP3.instance.startApp();
        Phone.sleep(300);
        assertTrue(GameCanvas2.frameCounter2 > frames);
        // Options is main menu row 3, screen 16. curLevel is set first so a reset shows as it
        // returning to 0.
        choose(0, 3);
        screen(16);
        GameCanvas2.curLevel = 50000;
        choose(1, 3);
        screen(27);
        // On confirmation screen 27 the first row leaves curLevel alone and the second row resets
        // it.
        press(Phone.SELECT, 1);
        screen(16);
        assertEquals("no: nothing reset", 50000, GameCanvas2.curLevel);
        choose(1, 3);
        screen(27);
        press(Phone.DOWN, 1);
        press(Phone.SELECT, 1);
        screen(16);
        assertEquals(0, GameCanvas2.curLevel);
        // Row 0 steps the volume. Past the loudest step the sound turns off, and two more steps
        // turn it on at volume 1.
        choose(1, 0);
        assertFalse("sound off after the loudest volume", GameCanvas2.dirty2);
        press(Phone.SELECT, 2);
        assertTrue(GameCanvas2.dirty2);
        assertEquals(1, GameCanvas2.bonusRow);
        boolean metric = GameCanvas2.busy;
        choose(1, 1);
        assertEquals(!metric, GameCanvas2.busy);
        // Row 2 opens the language chooser, screen 9. Up then SOFT2 picks index 0 and returns to
        // the options.
        choose(1, 2);
        screen(9);
        press(Phone.UP, 1);
        press(Phone.SOFT2, 1);
        screen(16);
        assertEquals("the language chosen from the options", 0, GameCanvas2.selectedIndex);
        press(Phone.SOFT1, 1);
        screen(14);
        exitFromMenu();
        // The relaunch goes through the options' save. toMenu finds no chooser, and every changed
        // option comes back.
        toMenu();
        assertEquals("no chooser: the language is kept", 0, GameCanvas2.selectedIndex);
        assertEquals(!metric, GameCanvas2.busy);
        assertEquals(1, GameCanvas2.bonusRow);
        assertEquals(0, GameCanvas2.curLevel);
        exitFromMenu();
    }

    @Test
    public void helpPagesCreditsAndLinks() {
        // A one-element array lets the anonymous listener hand the platform request's text back to
        // the test.
        final String[] requested = new String[1];
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requested[0] = title + text;
            }
        });
        toMenu();
        choose(0, 4);
        screen(17);
        // Help is screen 17, and its page index in cursorRows[0] stops at 0 when going left.
        press(Phone.LEFT, 1);
        assertEquals("no page before the first", 0, GameCanvas2.cursorRows[0]);
        press(Phone.RIGHT, 2);
        assertEquals(2, GameCanvas2.cursorRows[0]);
        press(Phone.SOFT1, 1);
        screen(14);
        choose(0, 5);
        screen(18);
        // The about screen carries the MIDlet-Version value, here "1.0".
        assertEquals("MIDlet-Version", "1.0", new String(GameCanvas2.appVersionBytes));
        press(Phone.SOFT1, 1);
        screen(14);
        // Row 2 opens link menu screen 6, which can take up to 30 s to appear.
        choose(0, 2);
        Phone.waitFor("the link menu", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas2.lives == 6;
            }
        }, 30000);
        // URL-SCDA, URL-BBRK (missing, so kept without a link), the URL-WH list, the URL-BS list
        // and URL-OPERATOR.
        assertEquals(5, GameCanvas2.lengthB);
        assertEquals(2, GameCanvas2.lengthC);
        // The third entry leads to screen 7, and select there issues a platform request. The
        // request shows up through the emulator's Message listener.
        press(Phone.RIGHT, 2);
        press(Phone.SELECT, 1);
        screen(7);
        press(Phone.SELECT, 1);
        Phone.waitFor("the platform request", new Phone.Condition() {
            public boolean holds() {
                return requested[0] != null;
            }
        });
        // The listener stores title and text joined, so only the end of the string is checked,
        // against the expected address.
        assertTrue(requested[0], requested[0].endsWith("http://localhost/wh/opss"));
        screen(6);
        press(Phone.SOFT1, 1);
        screen(14);
        exitFromMenu();
    }

    /** Turns the car carousel and waits for it to stop. */
    static void slide(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key, 1);
            // pendingA stays set while the carousel turns, so the next press only comes once it
            // has stopped.
            Phone.waitFor("the carousel to stop", new Phone.Condition() {
                public boolean holds() {
                    return !GameCanvas2.pendingA;
                }
            });
        }
    }

    @Test
    public void careerRaceChoiceCarsUpgradesAndPartnersFollowTheRank() {
        toMenu();
        choose(0, 1);
        screen(19);
        // At rank 0 city 1 refuses select, and the screen stays on 19.
        press(Phone.RIGHT, 1);
        press(Phone.SELECT, 1);
        Phone.sleep(300);
        assertEquals("city 1 is locked at rank 0", 19, GameCanvas2.lives);
        press(Phone.LEFT, 1);
        press(Phone.SELECT, 1);
        screen(20);
        press(Phone.RIGHT, 1);
        press(Phone.SELECT, 1);
        screen(26);
        // The down press picks the wager's second row, stored as 1 in saveData2[3].
        press(Phone.DOWN, 1);
        press(Phone.SELECT, 1);
        screen(21);
        assertEquals("the wager", 1, GameCanvas2.saveData2[3]);
        // Two turns right reach car 3, which stays locked at rank 0. Two turns left return to the
        // first car shown, car 1.
        slide(Phone.RIGHT, 2);
        press(Phone.SELECT, 1);
        Phone.sleep(300);
        assertEquals("car 3 is locked at rank 0", 21, GameCanvas2.lives);
        slide(Phone.LEFT, 2);
        assertEquals("the third colour needs rank 3", 2, GameCanvas2.mode);
        // Down picks the car's second colour, stored in attrTable[1][0]. After select,
        // saveData2[0] holds car 1.
        press(Phone.DOWN, 1);
        assertEquals("the second colour of car 1", 1, GameCanvas2.attrTable[1][0]);
        press(Phone.SELECT, 1);
        screen(25);
        assertEquals(1, GameCanvas2.saveData2[0]);
        // Row 1 opens the upgrades, screen 22. Right three times selects part 3, and screen 23
        // lists its options.
        choose(0, 1);
        screen(22);
        press(Phone.RIGHT, 3);
        press(Phone.SELECT, 1);
        screen(23);
        press(Phone.DOWN, 1);
        assertEquals("one more point of stat 3", 16, GameCanvas2.payoutTableB[3] - GameCanvas2.counters[3]);
        press(Phone.SELECT, 1);
        screen(22);
        // The bought option is recorded for car 1, part 3 in attrTable.
        assertEquals(1, GameCanvas2.attrTable[1][3]);
        press(Phone.SOFT1, 1);
        screen(25);
        choose(0, 2);
        screen(24);
        press(Phone.SELECT, 1);
        Phone.sleep(300);
        assertEquals("partners are locked at rank 0", 24, GameCanvas2.lives);
        backToMenu();
        // The code's cheat (up, 1, right, down, then 3) gives the top rank.
        press(Phone.UP, 1);
        press('1', 1);
        press(Phone.RIGHT, 1);
        press(Phone.DOWN, 1);
        press('3', 1);
        Phone.sleep(300);
        assertEquals(30, GameCanvas2.curSlot);
        choose(0, 1);
        screen(19);
        press(Phone.RIGHT, 1);
        press(Phone.SELECT, 1);
        screen(20);
        // saveData2[1] holds the chosen city, and mode 3 now offers the third colour.
        assertEquals(1, GameCanvas2.saveData2[1]);
        press(Phone.SELECT, 1);
        screen(26);
        press(Phone.SELECT, 1);
        screen(21);
        assertEquals(3, GameCanvas2.mode);
        press(Phone.SELECT, 1);
        screen(25);
        choose(0, 2);
        screen(24);
        press(Phone.SELECT, 1);
        screen(25);
        assertEquals("partner 0 chosen", 0, GameCanvas2.saveData2[4]);
        backToMenu();
        exitFromMenu();
    }

    static void backToMenu() {
        // SOFT1 is pressed every 300 ms until the main menu, screen 14, shows, however deep the
        // menus are. The menu then has to settle.
        while (GameCanvas2.lives != 14) {
            press(Phone.SOFT1, 1);
            Phone.sleep(300);
        }
        Phone.waitFor("the menu to settle", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas2.gameState == 1;
            }
        });
    }
}
