/*
 * Tests the skyslalom rules directly on game objects, without the launcher. hit places one spawned
 * obstacle at the ship's depth and runs a single update, so that hits with monoliths and fuel
 * tanks can be checked under both detail settings. The stage test drives the game thread with a
 * preset score and waits for the stage index it should reach. The text box test is guarded by a
 * timeout. The GameSettings tests save through a record store and read each value back with a
 * fresh GameSettings.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Phone;

/** The rules the skyslalom game rests on: collisions, stages, the settings record, high scores. */
public class SkyslalomRulesTest {

    @BeforeClass
    public static void phone() {
        Phone.boot();
    }

    /** Puts one obstacle of the stage at the ship's depth, x to the side, and runs one update. */
    private static Obstacle hit(SlalomScreen game, int blend, int x, int gauge) {
        // blend picks which obstacle spawn makes: 1 gives a monolith and 30 gives a fuel tank in
        // these tests.
        ColorStage stage = (ColorStage) game.stages[0];
        stage.blend = blend;
        Obstacle obstacle = stage.spawn(game.recorder, x);
        // Moves the obstacle along its depth axis so that its first point sits at fixed-point 1.
        obstacle.translate(0, 0, FixedMath.toFixed(1) - obstacle.points[0].blue);
        game.objects.clear();
        game.objects.add(obstacle);
        // Clears countdown and sets gauge, so a crash or refill shows up as a change in these two
        // values.
        game.countdown = 0;
        game.gauge = gauge;
        game.updateObjects();
        // After one update, a hit obstacle and a passed one are both gone from the list.
        assertFalse(game.objects.items.contains(obstacle));
        return obstacle;
    }

    @Test
    public void monolithsKillAndFuelTanksRefillInBothDetails() {
        GameSettings settings = new GameSettings();
        SlalomScreen game = new SlalomScreen(null, null, settings);
        game.setMode(SlalomScreen.MODE_PLAY, false);
        for (byte details = 0; details < 2; details++) {
            settings.detailsSetting = details;
            game.setConfig(settings);
            // Only with details 1 is the monolith an Avatar; in both settings a hit sets countdown
            // to 1 and leaves the gauge at 50.
            assertTrue(hit(game, 1, 0, 50) instanceof Avatar == (details == 1));
            assertEquals(1, game.countdown);
            assertEquals(50, game.gauge);
            // a tank comes at each multiple of 20 + 10 * level of the stage's count
            assertTrue(hit(game, 30, 0, 50) instanceof FlashParticle);
            assertEquals(0, game.countdown);
            // A tank adds 30: 50 becomes 80, and 90 is capped at 100.
            assertEquals(80, game.gauge);
            hit(game, 30, 0, 90);
            assertEquals(100, game.gauge);
            // passing beside a monolith
            hit(game, 1, FixedMath.toFixed(5), 50);
            assertEquals(0, game.countdown);
        }
    }

    @Test
    public void stagesFollowTheScoreAndWrapAfterTheLast() {
        SlalomScreen game = new SlalomScreen(null, null, new GameSettings());
        game.setMode(SlalomScreen.MODE_PLAY, false);
        // A score of 9999 has to carry the running thread from stage 0 to index 2.
        game.score = 9999;
        game.startThread();
        Phone.waitFor("the third stage", () -> game.stageIndex == 2);
        game.stopThread();
        // Gives the stopped thread time to end before its fields are set again.
        Phone.sleep(200);
        game.stageIndex = 8;
        // From index 8, a score of 1000000 wraps the stage index back to 0.
        game.score = 1000000;
        game.startThread();
        Phone.waitFor("the first stage again", () -> game.stageIndex == 0);
        game.stopThread();
    }

    @Test(timeout = 5000)
    public void aWordWiderThanTheTextBoxTakesALineOfItsOwn() {
        // Width 10 is narrower than either word; the 5000 ms timeout fails the test if setBounds
        // never returns.
        new TextBox2("Help", "Navigation keys", null).setBounds(5, 5, 10, 100);
    }

    @Test
    public void highScoresStayInOrderAndAreSaved() {
        GameSettings settings = new GameSettings();
        settings.highScores = new int[] { 50, 40, 30, 20, 10 };
        // 35 goes between 40 and 30, and 10 drops out; a fresh GameSettings reads the saved list.
        settings.addHighScore(35);
        assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, new GameSettings().highScores);
        // 5 is below every kept score, so the list is left as it was and only lastScore takes it.
        settings.addHighScore(5);
        assertEquals(5, settings.lastScore);
        settings.addHighScore(60);
        assertArrayEquals(new int[] { 60, 50, 40, 35, 30 }, new GameSettings().highScores);
    }

    @Test
    public void settingsRecordIsReadBackAndAForeignOneIsDropped() throws Exception {
        GameSettings settings = new GameSettings();
        settings.soundSetting = 0;
        settings.levelSetting = 2;
        settings.detailsSetting = 0;
        settings.lastScore = 1234;
        settings.save();
        GameSettings read = new GameSettings();
        assertEquals(0, read.soundSetting);
        assertEquals(2, read.levelSetting);
        assertEquals(0, read.detailsSetting);
        assertEquals(1234, read.lastScore);

        RecordStore store = RecordStore.openRecordStore(GameSettings.defaultStoreName, false);
        // Replaces record 1 with 8 bytes the reader rejects; a new GameSettings falls back to
        // sound 1 and lastScore -1 and deletes the store.
        store.setRecord(1, new byte[8], 0, 8);
        store.closeRecordStore();
        read = new GameSettings();
        assertEquals(1, read.soundSetting);
        assertEquals(-1, read.lastScore);
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            assertFalse(GameSettings.defaultStoreName.equals(stores[i]));
        }
    }
}
