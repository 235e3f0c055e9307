/*
 * Plays the skyslalom game end to end from the launcher by pressing keys. start launches the
 * midlet and presses RIGHT to show the menu items. choose presses DOWN until the wanted item is
 * selected and then SELECT. back and exit wait until the menu, or the launcher list, is current
 * again. The menu items used are 0 new game, 1 resume, 2 options, 3 high scores, 4 and 5 text
 * screens, and 6 exit. The first test checks that options set in the menu are saved, used by a
 * game and shown again after a restart. The second plays, resumes, changes stage, crashes, records
 * a high score, watches the demo and finds the score in the list.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import calrarel.Phone;

/** The skyslalom game played from the launcher. */
public class SkyslalomTest {

    /** Starts the game from the launcher and passes the title screen. */
    private static MenuScreen start() {
        Phone.launch("com.daxx.skyslalom.GameMIDlet");
        MenuScreen menu = (MenuScreen) Phone.current();
        assertFalse(menu.isItemsVisible());
        Phone.press(Phone.RIGHT);
        assertTrue(menu.isItemsVisible());
        return menu;
    }

    private static void choose(MenuScreen menu, int item) {
        // Loops for as long as DOWN hasn't reached the item, so an item that can't be selected
        // never ends the loop.
        while (menu.getSelected() != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    /** New game (0) or resume (1): the game canvas is shown. */
    private static SlalomScreen game(MenuScreen menu, int item) {
        choose(menu, item);
        Phone.waitFor("the game", () -> Phone.current() instanceof SlalomScreen);
        return (SlalomScreen) Phone.current();
    }

    private static void back(MenuScreen menu) {
        Phone.press(Phone.SOFT1);
        Phone.waitFor("the menu", () -> Phone.current() == menu && menu.activeScreen == menu);
    }

    private static void exit(MenuScreen menu) {
        choose(menu, 6);
        Phone.waitFor("the launcher list", () -> Phone.current() instanceof List);
    }

    private static int[] shot(MenuScreen menu) {
        // Paints the menu into a 176x208 offscreen image and returns its pixels, so two screens
        // can be compared exactly.
        Image image = Image.createImage(176, 208);
        menu.paint(image.getGraphics());
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    @Test
    public void menusOptionsKeptAcrossStartsAndExit() {
        MenuScreen menu = start();
        choose(menu, 4);
        assertTrue(menu.activeScreen instanceof TextBox2);
        int[] top = shot(menu);
        // DOWN scrolls the text and changes the picture; UP restores exactly the first picture.
        Phone.press(Phone.DOWN);
        assertFalse(Arrays.equals(top, shot(menu)));
        Phone.press(Phone.UP);
        assertArrayEquals(top, shot(menu));
        back(menu);
        choose(menu, 5);
        assertTrue(menu.activeScreen instanceof TextBox2);
        back(menu);
        choose(menu, 3);
        assertTrue(menu.activeScreen instanceof HighScoresMenu);
        back(menu);

        // sound off, level hard, details low
        choose(menu, 2);
        // SELECT cycles one option; DOWN moves to the next one. This turns sound, level and
        // details to 0, 2 and 0.
        int[] keys = { Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT };
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        back(menu);
        // A new GameSettings reads the store, which shows that the options were saved by the time
        // back returns.
        GameSettings settings = new GameSettings();
        assertEquals(0, settings.soundSetting);
        assertEquals(2, settings.levelSetting);
        assertEquals(0, settings.detailsSetting);

        // the game takes them: a higher least speed and the plain monoliths
        SlalomScreen game = game(menu, 0);
        Phone.press(Phone.SELECT);
        // The least throttle takes the hard level into account: the toFixed(3) share is counted
        // twice, and the toFixed(8) base once.
        assertEquals(FixedMath.toFixed(8) / 10 + FixedMath.toFixed(3) * 2 / 10, game.minThrottle);
        Phone.waitFor("a low detail monolith", () -> game.objects.items.size() > 0
                && game.objects.items.elementAt(0) instanceof PlainParticle);
        back(menu);
        exit(menu);

        MenuScreen again = start();
        choose(again, 2);
        OptionsScreen options = (OptionsScreen) again.activeScreen;
        for (int i = 0; i < 3; i++) {
            // After a restart, the three cycling items show the saved indexes 0, 2 and 0.
            assertEquals(new int[] { 0, 2, 0 }[i], ((CyclingText) options.getItems().elementAt(i)).getIndex());
        }
        back(again);
        exit(again);
    }

    @Test
    public void playStageFuelCrashHighScoreDemoAndResume() {
        MenuScreen menu = start();
        SlalomScreen game = game(menu, 0);
        // A new game opens in MODE_MENU, and SELECT starts play.
        assertEquals(SlalomScreen.MODE_MENU, game.mode);
        Phone.press(Phone.SELECT);
        Phone.waitFor("play", () -> game.mode == SlalomScreen.MODE_PLAY);

        Phone.hold(Phone.LEFT);
        // LEFT makes steering positive and UP raises the throttle; holding DOWN brings the
        // throttle back to its least value and steering back to 0.
        Phone.waitFor("steering left", () -> game.steering > 0);
        Phone.release(Phone.LEFT);
        Phone.hold(Phone.UP);
        Phone.waitFor("speeding up", () -> game.throttle > game.minThrottle);
        Phone.release(Phone.UP);
        Phone.hold(Phone.DOWN);
        Phone.waitFor("slowing down, steering back",
                () -> game.throttle == game.minThrottle && game.steering == 0);
        Phone.release(Phone.DOWN);
        Phone.waitFor("an obstacle", () -> game.objects.items.size() > 0);
        Obstacle obstacle = (Obstacle) game.objects.items.elementAt(0);
        // A falling depth value shows that the obstacle is getting nearer.
        int depth = obstacle.points[0].blue;
        Phone.waitFor("the obstacle coming nearer", () -> obstacle.points[0].blue < depth);

        // back to the menu, then resume the run near the first stage's limit, out of fuel
        back(menu);
        // Waits before the game's fields are changed while the menu is shown.
        Phone.sleep(200);
        game.objects.clear();
        // 4990 is just under the second stage's score, and a gauge of 1 runs out almost at once.
        game.score = 4990;
        game.gauge = 1;
        assertSame(game, game(menu, 1));
        Phone.waitFor("the second stage", () -> game.stageIndex == 1);
        Phone.waitFor("the crash", () -> game.countdown > 0);
        assertEquals(0, game.gauge);
        Phone.waitFor("the round's end", () -> game.mode == SlalomScreen.MODE_MENU);
        int score = game.savedScore;
        // The round ends at 5000 or more, and a new GameSettings finds that score at the top of
        // the table.
        assertTrue(score >= 5000);
        assertEquals(score, new GameSettings().highScores[0]);

        // UP in menu mode starts the demo, which steers left as the played run did.
        Phone.press(Phone.UP);
        Phone.waitFor("the demo", () -> game.mode == SlalomScreen.MODE_DEMO);
        Phone.waitFor("the demo steering left as the run did", () -> game.steering > 0);
        back(menu);
        exit(menu);

        MenuScreen again = start();
        choose(again, 3);
        HighScoresMenu scores = (HighScoresMenu) again.activeScreen;
        // Pads the score to six digits; for example, 5012 gives 1005012 and then "005012".
        String digits = String.valueOf(1000000 + score).substring(1);
        assertEquals("Result 1........" + digits, ((ButtonItem) scores.getItems().elementAt(1)).text);
        // The row holding the new score is the selected one.
        assertEquals(1, scores.getSelected());
        back(again);
        exit(again);
    }
}
