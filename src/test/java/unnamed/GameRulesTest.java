/*
 * Checks Game's race and profile rules by calling its methods directly on one instance launched
 * for the whole class. start waits for the saved settings, then sets m_bPauseGame, and the tests
 * set fields and call updateRace, sortCarsByProgress, updateCollisions, the profile save and load,
 * and the ghost recorder themselves. championship sets up a race with three opponents on level 0
 * for the race tests.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Phone;

/** The rules of the Game game's races and profiles, on the game started from the launcher. */
public class GameRulesTest {

    /**
     * Shared by every test, so state one test leaves, such as saved profiles, carries into the
     * next.
     */
    private static Game g;

    /** Starts the game, and holds its thread once it has read its texts and settings. */
    @BeforeClass
    public static void start() {
        Phone.launch("unnamed.Game");
        g = (Game) CalraRel.current;
        Phone.waitFor("the game's settings", () -> g.savegameRecord != null);
        // The pause flag is set, with 100 ms allowed, before any test writes the game's fields.
        g.m_bPauseGame = true;
        Phone.sleep(100);
    }

    /** A championship race on the first track, with the car chosen. */
    private static void championship(int car) {
        g.currentLevel = 0;
        g.opponentCount = 3;
        g.gameModeSelect = 1;
        g.recordingEnabled = 0;
        g.timeTrialCount = 0;
        g.selectedCarIndex = car;
        g.startSelectedTrack();
    }

    @Test
    public void lapsCountAtTheFinishLineAndTheFourthCrossingEndsTheRace() {
        championship(2);
        assertEquals("the car chosen", 2, g.mCar.cursor);
        int lap = g.track.totalLength();
        // The first crossing is expected at startPosition shifted right by 7 plus the first finish
        // offset; each later crossing adds one track length, so the third falls at finish + 2 *
        // lap.
        int finish = (g.startPosition >> 7) + g.finishSegmentOffset[0];
        g.currentVertical = -1;
        int crossings = 0;
        // Steps the race frame by frame; a change in lapCount or the finish flag marks a crossing,
        // checked against the progress read before that step. The 20000-frame cap fails the test
        // if the race never ends.
        for (int frames = 0; g.raceFinished == 0; frames++) {
            int progress = g.mCar.progress;
            int laps = g.lapCount;
            g.updateRace();
            if (g.lapCount != laps || g.raceFinished == 1) {
                assertEquals("crossed at the finish line", finish + crossings * lap, progress);
                crossings++;
            }
            assertTrue("the race ends", frames < 20000);
        }
        assertEquals("the start and three laps", 4, crossings);
        assertEquals(3, g.lapCount);
        // After the last step the recorded finish time equals countdownTimer less 40.
        assertEquals("the time since the start", g.countdownTimer - 40, g.m_nRaceFinishMillis);
        assertEquals(g.racePlace, g.playerPosition);
        assertSame("the place is the car's in the order", g.mCar, g.mCars[g.playerPosition - 1]);
    }

    @Test
    public void thePlaceFollowsTheDistanceDriven() {
        championship(0);
        // With positions 1500, 1200, 1000 and 900 the player's 1000 is third, and mCars is ordered
        // by position, highest first; 1600 then makes the player first.
        g.mCar.position = 1000;
        g.mCarOther[0].position = 1500;
        g.mCarOther[1].position = 900;
        g.mCarOther[2].position = 1200;
        g.sortCarsByProgress();
        assertEquals(3, g.racePlace);
        assertArrayEquals(new Rider[] { g.mCarOther[0], g.mCarOther[2], g.mCar, g.mCarOther[1] }, g.mCars);
        g.mCar.position = 1600;
        g.sortCarsByProgress();
        assertEquals(1, g.racePlace);
    }

    @Test
    public void aCarRunIntoFromBehindSlowsItAndBothAreBumpedApart() {
        championship(0);
        AiRider ahead = g.mCarOther[0];
        g.mCar.position = 1000;
        g.mCar.xSpeed = 400;
        g.mCar.roll = 0;
        ahead.position = 1100;
        ahead.xSpeed = 300;
        ahead.roll = 500;
        g.sortCarsByProgress();
        // Top goes into offset and bottom into size; the two boxes overlap between x 70 and 110
        // and y 120 and 130, so updateCollisions pairs the faster car behind with the car ahead.
        setBox(g.mCar, 60, 120, 110, 150);
        setBox(ahead, 70, 100, 120, 130);
        g.updateCollisions();
        assertTrue(g.mCar.canCollide && ahead.canCollide);
        assertSame(ahead, g.mCar.opponent);
        assertEquals("hit in front", 0, g.mCar.state);
        // Updating the rear car drops its speed below the front car's 300, sets health to 1 and
        // pushes roll negative; the front car's roll grows past 500 while its speed is kept.
        g.mCar.update(40, 0, true);
        assertTrue("slowed behind it", g.mCar.xSpeed < 300);
        assertEquals(1, g.mCar.health);
        assertTrue("bumped left", g.mCar.roll < 0);
        ahead.update(40, false);
        assertTrue("bumped right", ahead.roll > 500);
        assertTrue("not slowed", ahead.xSpeed >= 300);
    }

    private static void setBox(Rider r, int left, int top, int right, int bottom) {
        r.leftEdge = left;
        r.offset = top;
        r.rightEdge = right;
        r.size = bottom;
    }

    @Test
    public void profilesAreThirtyBytesEachWhateverTheirNamesEvenEmpty() throws Exception {
        g.stringArrayProfileName = new String[] { "Zo\u00eb", "", "Bo", "-----" };
        g.arrayProfileLevel = new byte[] { 3, 0, 5, 0 };
        g.arrayProfileCarChoice = new byte[] { 2, 0, 1, 0 };
        // Four profiles save to record 1 of tocadata as 120 bytes, 30 each, whether the name is
        // accented, empty or the placeholder; the accented name comes back as its bytes decoded
        // with the default charset.
        g.savePlayerData();
        RecordStore store = RecordStore.openRecordStore("tocadata", false);
        assertEquals(120, store.getRecord(1).length);
        store.closeRecordStore();
        g.loadProfiles();
        assertArrayEquals(new String[] { new String("Zo\u00eb".getBytes()), "", "Bo", "-----" },
                g.stringArrayProfileName);
        assertArrayEquals(new byte[] { 3, 0, 5, 0 }, g.arrayProfileLevel);
        assertArrayEquals(new byte[] { 2, 0, 1, 0 }, g.arrayProfileCarChoice);
    }

    @Test
    public void theGhostDrivesTheBestLapBetweenItsKeys() {
        GhostRider ghost = new GhostRider(null);
        // Keys hold a time then x and y. The expected values show that the time-0 key recorded
        // after time 25 takes no part: the replay at 30 interpolates between 25 and 50, giving 250
        // + 5/25 of 250 = 300 for x and 100 - 5/25 of 100 = 80 for y.
        ghost.recordFrame(0, 0, 0, 0, 0, 0, 0);
        ghost.recordFrame(25, 250, 100, 0, 0, 0, 0);
        ghost.recordFrame(0, 999, 999, 0, 0, 0, 0);
        ghost.recordFrame(50, 500, 0, 0, 0, 0, 0);
        // Nothing replays until keepBestLap stores a lap.
        ghost.replayFrame(10);
        assertFalse("no lap kept yet", ghost.visible);
        ghost.keepBestLap();
        ghost.replayFrame(30);
        assertTrue(ghost.visible);
        assertEquals(300, ghost.x);
        assertEquals(80, ghost.y);
        // Keys recorded after resetRecording leave the kept lap unchanged: time 10 still gives
        // 10/25 of 250 = 100, and at 50, the last key's time, the ghost is hidden.
        ghost.resetRecording();
        ghost.recordFrame(0, 7, 7, 0, 0, 0, 0);
        ghost.replayFrame(10);
        assertEquals("the best lap stays", 100, ghost.x);
        ghost.replayFrame(50);
        assertFalse("after its last key", ghost.visible);
    }
}
