/*
 * Drives the cMIDlet racing game through the phone emulator's launcher and keys, checking stage
 * setup, driving, hills and jumps, stage endings, pause and resume, and the pak, square root and
 * colour helpers. Each race test calls race to launch the game and wait for state 1, then reads
 * and writes ResourceLoader's static fields. Its writes are made while holding the lock on the
 * game object. The @After hook leaves to the launcher only while a game is current, so a test that
 * has already exited ends idle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Phone;

public class CMidletTest {

    /**
     * The running game's loader object, taken from cMIDlet.gameThread after each launch; place
     * locks on it and pixel paints through it.
     */
    static ResourceLoader game;

    /** Starts the game from the launcher, chooses the difficulty and starts the first stage. */
    static void race(boolean secondDifficulty) {
        // A stage count above zero marks the sheets as read and the menu ready for keys; RIGHT
        // then picks difficulty 1, '5' starts, and state 1 is the race.
        Phone.launch("unnamed.cMIDlet");
        game = cMIDlet.gameThread;
        Phone.waitFor("the sheets", new Phone.Condition() {
            public boolean holds() {
                return ResourceLoader.stages > 0;
            }
        });
        if (secondDifficulty) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press('5');
        waitState("the race", 1);
    }

    /**
     * Waits through Phone.waitFor until ResourceLoader.state equals the given value; the tests use
     * 0 for the title, 1 for racing and 2 for a stage's end.
     */
    static void waitState(String what, final int state) {
        Phone.waitFor(what, new Phone.Condition() {
            public boolean holds() {
                return ResourceLoader.state == state;
            }
        });
    }

    @After
    public void exit() {
        if (CalraRel.current == null) {
            return;
        }
        Phone.press(Phone.SOFT2);
        Phone.waitFor("the launcher", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof List && CalraRel.current == null;
            }
        });
    }

    /** Puts the player at a distance along the road, at top speed. */
    static void place(int distance) {
        // Both writes are made under the game's lock. Distances are stored shifted left by 8, so
        // place(8320) writes 2129920, and the throttle gets the first tuning value in the same
        // scale.
        synchronized (game) {
            ResourceLoader.player.distance = distance << 8;
            ResourceLoader.player.throttle = RoadRenderer.tuningValues[0] << 8;
        }
    }

    /**
     * Paints one frame into a fresh 176 by 208 image and reads a single pixel; masking with
     * 0xFFFFFF drops the alpha byte, so results compare with plain RGB colours such as 0xE02020.
     */
    static int pixel(int x, int y) {
        Image img = Image.createImage(176, 208);
        game.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void drivesAStageWithTheChosenDifficulty() {
        race(true);
        assertEquals(1, ResourceLoader.difficulty);
        // The second difficulty halves stage 1's speed of 20, so the expected throttle is 10 << 8,
        // that is 2560.
        assertEquals("stage 1's opponent speed 20, halved", 10 << 8, ResourceLoader.opponents[0].throttle);
        assertTrue("the road", pixel(88, 150) != RoadRenderer.skyColor);
        Phone.hold(Phone.UP);
        Phone.hold(Phone.RIGHT);
        Phone.sleep(1500);
        Phone.release(Phone.RIGHT);
        Car player = ResourceLoader.player;
        // After 1.5 s with UP and RIGHT held the car has moved and has throttle; steering right
        // shows as a negative x.
        assertTrue(player.distance > 0 && player.throttle > 0);
        assertTrue("steered right", player.x < 0);
        assertTrue(ResourceLoader.timeLeft < RoadRenderer.timeLimit);
        assertTrue("opponents ahead", ResourceLoader.carCount > 0);
        assertEquals("the player's car", 0xE02020, pixel(88, 174));
        // The first right curve scrolls the skyline.
        place(13 * 640);
        // The scroll is read before the curve is reached; any later change satisfies the wait.
        final int scroll = RoadRenderer.scrollX;
        Phone.waitFor("the skyline to scroll", new Phone.Condition() {
            public boolean holds() {
                return RoadRenderer.scrollX != scroll;
            }
        });
        Phone.release(Phone.UP);
    }

    @Test
    public void followsHillsJumpsAndLands() {
        race(false);
        final Car player = ResourceLoader.player;
        // 4 * 640 + 320 is half a 640 step past the fourth; the climb holds once Car.worldY is
        // positive, roadPos is at or above it and flag bit 131072 is clear.
        place(4 * 640 + 320);
        Phone.waitFor("the car to climb the hill", new Phone.Condition() {
            public boolean holds() {
                return Car.worldY > 0 && player.roadPos >= Car.worldY && (player.flags & 131072) == 0;
            }
        });
        // The ramp of the first jump, then its drop.
        place(20 * 640);
        Phone.waitFor("the car to take off", new Phone.Condition() {
            public boolean holds() {
                return (player.flags & 131072) != 0;
            }
        });
        // Airborne means roadPos more than 1920 above the road height worldY; on landing, flag 256
        // is set with effects[2] positive, roadPos equals worldY exactly, and flag 256 clears when
        // the shake ends.
        assertTrue(player.roadPos > Car.worldY + 1920);
        Phone.waitFor("the landing to shake the view", new Phone.Condition() {
            public boolean holds() {
                return (player.flags & 256) != 0 && player.effects[2] > 0;
            }
        });
        assertEquals(Car.worldY, player.roadPos);
        Phone.waitFor("the shake to end", new Phone.Condition() {
            public boolean holds() {
                return (player.flags & 256) == 0;
            }
        });
    }

    @Test
    public void stagesEndByTimeAndByDistance() {
        race(false);
        synchronized (game) {
            // With only 10 left the stage runs out almost at once, passing through state 2 to
            // stage 1, whose values come from the second stage of STAGE.pak.
            ResourceLoader.timeLeft = 10;
        }
        waitState("time up", 2);
        assertEquals(0, ResourceLoader.timeLeft);
        waitState("the next stage", 1);
        assertEquals(1, ResourceLoader.stage);
        assertEquals("stage 2 of STAGE.pak", 0x806070, RoadRenderer.skyColor);
        assertEquals(6000, RoadRenderer.timeLimit);
        assertEquals("stage 2's opponent speed", 24 << 8, ResourceLoader.opponents[0].throttle);
        // Ten short of the last segmentDistances entry the stage ends by distance, with time still
        // left; after the last stage the game returns to state 0.
        place(RoadRenderer.segmentDistances[RoadRenderer.segmentDistances.length - 1] - 10);
        waitState("the end of the road", 2);
        assertTrue(ResourceLoader.timeLeft > 0);
        waitState("the title after the last stage", 0);
    }

    @Test
    public void pausesResumesExitsAndStartsAgain() {
        race(false);
        // After pause and resume the time left stays fixed over 300 ms until '5' is pressed, and
        // then runs down again.
        Phone.pauseAndResume();
        Phone.sleep(100);
        int left = ResourceLoader.timeLeft;
        Phone.sleep(300);
        assertEquals(left, ResourceLoader.timeLeft);
        Phone.press('5');
        Phone.sleep(300);
        assertTrue(ResourceLoader.timeLeft < left);
        // Exits explicitly, then races again to show that a second launch plays; the @After call
        // then finds that game current and leaves it.
        exit();
        race(false);
        Phone.hold(Phone.UP);
        Phone.sleep(500);
        Phone.release(Phone.UP);
        assertTrue(ResourceLoader.player.distance > 0);
    }

    @Test
    public void paksRootsAndBlends() throws Exception {
        // loadPak returns 2 for both paks and leaves ResourceLoader.stream reading inside the
        // loaded pak; the first four bytes, assembled little-endian, give 0x00040000.
        assertEquals(2, ResourceLoader.loadPak("/SKYLINE.pak", 1));
        InputStream road = ResourceLoader.stream;
        assertEquals(0x00040000, road.read() | road.read() << 8 | road.read() << 16 | road.read() << 24);
        assertEquals(2, ResourceLoader.loadPak("/STAGE.pak", 1));
        assertEquals(0, ResourceLoader.stream.read());
        // 46340 squared is 2147395600, so one less gives 46339: sqrt rounds down, and a negative
        // input gives 0.
        assertEquals(46340, ResourceLoader.sqrt(2147395600));
        assertEquals(46339, ResourceLoader.sqrt(2147395599));
        assertEquals(0, ResourceLoader.sqrt(-5));
        // A blend weight of 0 keeps the first colour unchanged; black blended with white at 50
        // gives 0x7F in every byte, which adding 0x01010101 lifts to 0x80808080.
        assertEquals(0x11223344, ResourceLoader.blendColor(0x11223344, 0xFFFFFFFF, 0));
        assertEquals(0x80808080, ResourceLoader.blendColor(0, 0xFFFFFFFF, 50) + 0x01010101);
    }
}
