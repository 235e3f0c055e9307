/*
 * Drives evol's menus through the Phone helper the way a player would: from the launcher, through
 * the splash and title, to the main menu, the car and track carousels, the help, controls and
 * credits pages, the sound entry, and exit. Each step reads the screen's state number after the
 * key press. In these tests, state 0 is the splash, 1 the title, 2 the main menu, 3 help, 4
 * controls, 5 credits, 12 the track carousel and 13 the car carousel. Every test starts from the
 * launcher list, and the @After hook makes sure the next one does too.
 */
package evol;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Phone;

public class EvolMenuTest {

    /**
     * Runs after every test, whether it passed or failed. endGame destroys a game that is still
     * running and waits until CalraRel.current is null, so the next launch finds the list.
     */
    @After
    public void backToTheLauncher() {
        Phone.endGame();
    }

    @Test
    public void startGoesThroughLoadingSplashAndTitleToTheMenu() {
        Phone.launch("evol.PMIDlet");
        final PMIDlet m = (PMIDlet) CalraRel.current;
        // The splash is up once gameScreen is the current Displayable. By then the loading must
        // have gone through all seven of its steps.
        Phone.waitFor("the splash", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == PMIDlet.gameScreen;
            }
        });
        assertEquals("every loading step ran", 7, m.step);
        assertEquals(0, m.level.state);
        // The char '5' is sent as a raw key code. Phone.press waits for the event thread after
        // both the press and the release, so the state can be read straight away.
        Phone.press('5');
        assertEquals("title", 1, m.level.state);
        Phone.press(Phone.SELECT);
        assertEquals("only 5 leaves the title", 1, m.level.state);
        Phone.press('5');
        assertEquals("main menu", 2, m.level.state);
        // From entry 0, a single RIGHT press lands on index 2, so entry 1 was passed over.
        Phone.press(Phone.RIGHT);
        assertEquals("the disabled entry 1 is skipped", 2, m.level.menuIndex);
        EvolPlay.exitFromMenu(m);
    }

    @Test
    public void lockedCarsAndTracksCannotBeChosen() {
        PMIDlet m = EvolPlay.startToMenu();
        EvolPlay.choose(m, 0);
        assertEquals("car carousel", 13, m.level.state);
        // Two RIGHT presses move from the first car to the third. SELECT on that car leaves the
        // carousel at state 13.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals("the third car is locked", 13, m.level.state);
        // One step back reaches the second car, which can be chosen, and that opens the track
        // carousel.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals("track carousel", 12, m.level.state);
        for (int n = 0; n < 3; n++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(3, m.level.slotIndex);
        Phone.press(Phone.SELECT);
        assertEquals("the fourth track is locked", 12, m.level.state);
        // A gameScreen state of 0 means that choosing the locked track started no race.
        assertEquals("no race", 0, PMIDlet.gameScreen.state);
        Phone.press(Phone.SOFT1);
        Phone.press(Phone.SOFT1);
        assertEquals(2, m.level.state);
        EvolPlay.exitFromMenu(m);
    }

    @Test
    public void helpPagesControlsAndCreditsReturnToTheMenu() {
        PMIDlet m = EvolPlay.startToMenu();
        EvolPlay.choose(m, 2);
        assertEquals("help", 3, m.level.state);
        int pages = 0;
        // Each RIGHT press counts as one page. The last press leaves help for the menu, so a count
        // above 1 means the text had at least one page turn.
        while (m.level.state == 3) {
            Phone.press(Phone.RIGHT);
            pages++;
        }
        assertTrue("the help text spans pages", pages > 1);
        assertEquals(2, m.level.state);
        EvolPlay.choose(m, 3);
        assertEquals("controls", 4, m.level.state);
        Phone.press(Phone.SOFT1);
        assertEquals(2, m.level.state);
        EvolPlay.choose(m, 6);
        assertEquals("credits", 5, m.level.state);
        // No key is pressed here, so the offset changes only if the credits scroll on their own
        // within 300 ms.
        int offset = m.level.scrollOffset;
        Phone.sleep(300);
        assertTrue("the credits scroll", m.level.scrollOffset != offset);
        Phone.press(Phone.SOFT1);
        assertEquals(2, m.level.state);
        EvolPlay.exitFromMenu(m);
    }

    @Test
    public void soundSettingIsKeptAcrossStarts() {
        PMIDlet m = EvolPlay.startToMenu();
        boolean sound = PMIDlet.enabled[0];
        EvolPlay.choose(m, 4);
        // The entry flips the sound flag. The second start must still show the flipped value, so
        // the setting outlives ending the game.
        assertEquals(!sound, PMIDlet.enabled[0]);
        EvolPlay.exitFromMenu(m);
        EvolPlay.startToMenu();
        assertEquals(!sound, PMIDlet.enabled[0]);
        // The second start makes a new PMIDlet, so the running instance is taken from
        // CalraRel.current and not from m.
        EvolPlay.exitFromMenu((PMIDlet) CalraRel.current);
    }

    @Test
    public void exitEndsTheGameAndItStartsAgain() throws Exception {
        PMIDlet m = EvolPlay.startToMenu();
        // The timer reference is kept before exit, because gameScreen is set back to null once the
        // game's classes are cleaned.
        FrameThread timer = PMIDlet.gameScreen.ticker;
        EvolPlay.exitFromMenu(m);
        List list = (List) Phone.current();
        assertEquals("the launcher lists the games", CalraRel.games.length, list.size());
        assertEquals("evol.PMIDlet", list.getString(0));
        // The join is bounded at 2 s. A timer that is still alive after that fails the test
        // instead of hanging it.
        timer.join(2000);
        assertFalse("the game's timer thread ended", timer.isAlive());
        Phone.waitFor("the game's classes cleaned", new Phone.Condition() {
            public boolean holds() {
                return PMIDlet.gameScreen == null;
            }
        });
        // The new start must be a different PMIDlet that still reaches the main menu and opens
        // help as the first one did.
        PMIDlet again = EvolPlay.startToMenu();
        assertNotSame(m, again);
        assertEquals(2, again.level.state);
        EvolPlay.choose(again, 2);
        assertEquals("the menu works as before", 3, again.level.state);
        Phone.press(Phone.SOFT1);
        EvolPlay.exitFromMenu(again);
    }
}
