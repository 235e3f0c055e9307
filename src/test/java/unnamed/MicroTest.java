/*
 * Launches the Micro game through the calrarel launcher and drives its menu, rides and options
 * with simulated keys. It checks the running MIDlet's canvas, menu handler, bike and level objects
 * after the keys. game casts CalraRel.current, so it is only usable while Micro runs. waitState
 * polls the canvas state with a time limit, and exit walks the main menu to its Exit row and waits
 * for the launcher. Each test ends through exit so the next launch starts from the launcher.
 */
package unnamed;

import static calrarel.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import calrarel.CalraRel;

/** The Micro game played from the launcher with the phone's keys. */
public class MicroTest {

    private static Micro game() {
        // Throws ClassCastException if another MIDlet is current, and returns null once the game
        // has ended.
        return (Micro) CalraRel.current;
    }

    private static void waitState(final int state, long millis) {
        waitFor("canvas state " + state, new Condition() {
            public boolean holds() {
                return game().canvas.state == state;
            }
        }, millis);
    }

    /** Leaves from the main menu's Exit row, which is just above Start. */
    private static void exit() {
        // Moves up to row 0, Start; the single extra up after it lands on Exit.
        while (game().handler.getCurrent().selected != 0) {
            press(UP);
        }
        press(UP);
        press(SELECT);
        // Both conditions are needed: the launcher's list on screen and no current MIDlet, so the
        // next test launches from a closed game.
        waitFor("the launcher list", new Condition() {
            public boolean holds() {
                return current() instanceof List && CalraRel.current == null;
            }
        });
    }

    @Test
    public void menuRidesTheDemoBehindIt() {
        launch("unnamed.Micro");
        final MathUtil bike = game().bike;
        // The menu is drawn on the canvas itself, and the bike reports paused from the menu's
        // view.
        assertSame(game().canvas, current());
        assertTrue(bike.isPaused());
        // The x of the first body is captured, and the wait passes once the demo ride moves it.
        final int x = bike.bodies[0].x;
        waitFor("the demo bike moving", new Condition() {
            public boolean holds() {
                return bike.bodies[0].x != x;
            }
        });
        exit();
    }

    @Test
    public void levelsChosenByGroupWithTheLockedOnesLocked() {
        launch("unnamed.Micro");
        MicroMenu menu = game().handler;
        // The second row is the group choice. Selecting it shows the group list as the handler's
        // current screen.
        press(DOWN);
        press(SELECT); // the group row opens its list
        assertSame(menu.group.getCurrent(), menu.getCurrent());
        press(DOWN);
        press(SELECT); // the second group
        assertEquals(1, game().level.currentGroup);
        // Choosing group 1 loads that group's level names into the level row.
        assertArrayEquals(game().level.levelNames[1], menu.level.getOptions());
        press(DOWN);
        press(RIGHT); // its second level, locked
        assertEquals(1, game().level.currentLevel);
        // A selected index past getLastIndex is a locked level.
        assertTrue(menu.level.getSelectedIndex() > menu.level.getLastIndex());
        press(UP);
        press(UP);
        // Two ups return to Start, which must leave the canvas in the menu for a locked level.
        press(SELECT); // Start refuses a locked level
        assertEquals(MicroCanvas.MENU, game().canvas.state);
        exit();
    }

    @Test
    public void rideFromStartLineToFinishOpensTheNextLevel() {
        launch("unnamed.Micro");
        press(SELECT);
        assertEquals(MicroCanvas.RIDE, game().canvas.state);
        sleep(300);
        // The ride clock, Pen.ticks, stays at 0 until the bike crosses the start line.
        assertEquals("the time waits for the start line", 0, Pen.ticks);
        hold(UP);
        // Holding up is full throttle on a level that ends in a finish within 15 s. Results 1 and
        // 2 are both finishes.
        waitState(MicroCanvas.OVER, 15000);
        release(UP);
        assertTrue(game().canvas.result == 1 || game().canvas.result == 2);
        assertTrue(Pen.ticks > 0);
        // Finishing level 0 opens a second level in the first group, so the level row's last open
        // index becomes 1.
        assertArrayEquals(new int[] { 2, 1, 1 }, game().handler.unlocked);
        assertEquals(1, game().handler.level.getLastIndex());
        // Select on the result starts the next level, and SOFT1 returns to the menu.
        press(SELECT); // the next level
        assertEquals(MicroCanvas.RIDE, game().canvas.state);
        assertEquals(1, game().level.currentLevel);
        press(SOFT1);
        assertEquals(MicroCanvas.MENU, game().canvas.state);
        exit();
    }

    @Test
    public void crashEndsTheRideAndFireRestartsIt() {
        launch("unnamed.Micro");
        press(SELECT);
        hold(UP);
        // Up and left together lift the front until the bike goes over, which gives result 5.
        hold(LEFT); // a wheelie that goes over
        waitState(MicroCanvas.OVER, 15000);
        release(LEFT);
        release(UP);
        assertEquals(5, game().canvas.result);
        // A crash opens no level. Select restarts the same ride with the clock back at 0.
        assertEquals(0, game().handler.level.getLastIndex());
        press(SELECT);
        assertEquals(MicroCanvas.RIDE, game().canvas.state);
        assertEquals(0, Pen.ticks);
        press(SOFT1);
        exit();
    }

    @Test
    public void bikeAndGraphicsOptionsChangeTheRide() throws Exception {
        launch("unnamed.Micro");
        Micro game = game();
        // The fourth row picks the bike, and right selects the second one, which sets quality to
        // 2.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(RIGHT); // the second bike
        assertEquals(2, MathUtil.quality);
        press(DOWN);
        press(SELECT); // Options
        // Each of the six option rows is toggled once, then the flags below are checked.
        for (int i = 0; i < 6; i++) {
            press(SELECT);
            press(DOWN);
        }
        assertTrue(game.bike.reverse);
        assertTrue(game.bike.forward);
        assertTrue(Micro.wireframe);
        assertFalse(LevelMap.useFixedPoint);
        assertFalse(LevelMap.clipEnabled);
        // Locking on the bike keeps the ride from moving the body between the two reads. getSteerX
        // is x << 2 >> 16, so x of 65536 gives 4.
        synchronized (game.bike) {
            assertEquals(game.bike.bodies[0].x << 2 >> 16, game.bike.getSteerX());
        }
        // Painting into an offscreen 176 by 208 image runs the draw path with the changed options
        // without showing it.
        game.canvas.paint(Image.createImage(176, 208).getGraphics());
        press(SOFT2);
        exit();
    }
}
