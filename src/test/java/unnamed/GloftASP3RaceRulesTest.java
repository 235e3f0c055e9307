/*
 * Tests GloftASP3's race rules on a hand-built road: before each test straightRoad fills
 * GameCanvas2's static tables for 20 segments, builds the player, a rival copied from it and the
 * other scene objects, and rebuilds the layout. The tests then move cars with shift, moveTo and
 * advance and read lap, segment, rank, life and GameCanvas2's effect and state fields. Positions
 * run 1024 units per segment, so a 20-segment lap is 20480, and total() adds lap * 20480 to the
 * position within the lap.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the GloftASP3 race rests on, on a straight road of 20 segments with three lanes. */
public class GloftASP3RaceRulesTest {

    /**
     * The player's car, also set as GameCanvas2.activeState; rival is set as GameCanvas2.flagItem.
     */
    GameState player;

    GameState rival;

    @Before
    public void straightRoad() throws Exception {
        int n = 20;
        // Every per-segment array gets n entries, so segment indexes 0 to 19 are valid; hudWidth2
        // of 400 is where the wall check expects the car's side to stop.
        GameCanvas2.entityCount = n;
        GameCanvas2.dataIndexesA = new int[n];
        GameCanvas2.dataIndexesB = new int[n];
        GameCanvas2.dataBytes = new byte[n];
        GameCanvas2.bufferB = new byte[n];
        GameCanvas2.hudWidth2 = 400;
        GameCanvas2.hudState = 3;
        GameCanvas2.hudCountA = 266;
        GameCanvas2.hudCountB = -266;
        GameCanvas2.hudCountD = 7;
        GameCanvas2.hudCountC = 3;
        GameCanvas2.enemyHealth = new int[22];
        GameCanvas2.inputKeys = new byte[15];
        GameCanvas2.saveData2 = new byte[6];
        GameState.pObjData = new int[8][2];
        for (int i = 0; i < 7; i++) {
            GameState.stageLimits[i][0] = i < 3 ? 30 : 20;
        }
        player = new GameState(0);
        // The header is loaded through GloftASP3RulesTest's reflective call helper; the rival then
        // copies the player and halves params[9], which the ram test's message reads as the player
        // being twice as heavy.
        GloftASP3RulesTest.call("loadHeader", new Class[] { int.class, GameState.class }, 1, player);
        rival = new GameState(1);
        rival.copyFrom(player);
        rival.params[9] /= 2;
        GameCanvas2.activeState = player;
        GameCanvas2.flagItem = rival;
        GameCanvas2.menuScene = new GameState(2);
        GameCanvas2.menuScene.params = new short[12];
        GameCanvas2.bonusItem = new GameState(3);
        GameCanvas2.checkpoint = new GameState(5);
        GameCanvas2.aboutScene = new GameState(6);
        GameCanvas2.aboutScene.params = new short[12];
        GameCanvas2.allScenes = new GameState[] { new GameState(4), new GameState(4) };
        GameCanvas2.difficulty = 0;
        GameCanvas2.fuel = 0;
        GameCanvas2.coins = 0;
        GameCanvas2.demoMode = false;
        GameCanvas2.boosting = false;
        GameCanvas2.ammoA = 0;
        GameCanvas2.isVictory = false;
        GameCanvas2.bgTarget = 1024;
        GameCanvas2.cameraZoom2 = 0;
        // Starts the player on lap 0 in segment 19 at 1023, one unit before the line.
        player.reset(0, n - 1, 1023, 0);
        player.active = true;
        GameState.focusIndex = -1;
        // focusIndex is set to -1 first; after rebuildLayout and resetLayout it is 6, as the place
        // test checks.
        GameState.rebuildLayout();
        GameState.resetLayout();
    }

    @Test
    public void lapsAreCountedAtTheLine() {
        assertEquals(0, player.lap);
        GameCanvas2.dirtyFlags = 0;
        // From segment 19 at 1023, adding 100 gives 20579; past 20480 that is lap 1, segment 0 at
        // 99, and crossing the line sets dirty flag 8.
        player.shift(100);
        assertEquals(1, player.lap);
        assertEquals(0, player.segment);
        assertEquals(99, player.segmentPos);
        assertTrue("the lap icon is redrawn", (GameCanvas2.dirtyFlags & 8) != 0);
        assertEquals((20 << 10) + 99, player.total());
        // Going back 200 gives 20379: lap 0, segment 19 at 923.
        player.shift(-200);
        assertEquals("backwards over the line", 0, player.lap);
        assertEquals(19, player.segment);
        player.speed = GameState.kmh(100);
        // advance(4096) at kmh(100) adds 2777 units, within 2, which the message reads as 27.77 m
        // in one second.
        player.advance(4096);
        assertEquals("100 km/h for a second: 27.77 m", (19 << 10) + 923 + 2777, player.total(), 2);
        GameState car = new GameState(4);
        // -5 wraps the other way: 20480 - 5 = 20475 is segment 19 at 1019 on lap -1.
        car.moveTo(-5);
        assertEquals(-1, car.lap);
        assertEquals(19, car.segment);
        assertEquals(1019, car.segmentPos);
    }

    @Test
    public void thePlaceCountsTheRacersAhead() {
        assertEquals("the last of the grid is on the road", 6, GameState.focusIndex);
        // rival.rank after rival.updateFlag(0) counts racers ahead, 0 being first: 7 at the start,
        // 5 once the player moves 1100 forward past the rival and one other, 7 when 200 behind the
        // rival, 6 while the rival is colliding, 0 once past the first pObjData entry.
        rival.updateFlag(0);
        assertEquals("seven racers ahead at the start", 7, rival.rank);
        player.moveTo(player.total() + 1100);
        rival.updateFlag(0);
        assertEquals("the rival and racer 5 passed", 5, rival.rank);
        assertEquals("passing the rival pays an overtake", 21, GameCanvas2.effectEnd);
        player.moveTo(rival.total() - 200);
        rival.updateFlag(0);
        assertEquals(7, rival.rank);
        rival.colliding = true;
        rival.updateFlag(0);
        assertEquals("side by side, GameCanvas2 counts the rival itself", 6, rival.rank);
        rival.colliding = false;
        player.moveTo(GameState.pObjData[0][0] + 10);
        rival.updateFlag(0);
        assertEquals("first", 0, rival.rank);
    }

    @Test
    public void rammingWearsARacerDownAndTrafficWrecksThePlayer() {
        // At difficulty 2 the player, 390 behind on the same lateral and 20 km/h faster, collides;
        // resolving takes 40 of the rival's 100 life, sets effectEnd 30, leaves the cars 400 apart
        // and the rival above 110 km/h.
        GameCanvas2.difficulty = 2;
        player.moveTo(rival.total() - 390);
        player.lateral = rival.lateral;
        rival.speed = GameState.kmh(100);
        player.speed = GameState.kmh(120);
        player.checkCollisions();
        assertTrue(rival.colliding);
        rival.resolveCollision();
        assertEquals("20 km/h by a car twice as heavy", 100 - 40, rival.life[0]);
        assertEquals("a ram", 30, GameCanvas2.effectEnd);
        assertEquals("pushed apart", 400, rival.distanceTo(player));
        assertTrue("and on", rival.speed > GameState.kmh(110));
        // A second resolve without a new check leaves life at 60; lockedTarget is set to -1 before
        // each further hit the test wants counted.
        rival.resolveCollision();
        assertEquals("one hit a touch", 60, rival.life[0]);
        GameState.lockedTarget = -1;
        // 30 km/h more wrecks the rival, state 1, counts one takedown in ammoA and turns boosting
        // on.
        player.speed = rival.speed + GameState.kmh(30);
        rival.resolveCollision();
        assertEquals("wrecked", 1, rival.state);
        assertEquals("a takedown counts in race type 2", 1, GameCanvas2.ammoA);
        assertTrue("slow motion", GameCanvas2.boosting);

        // Traffic 390 ahead at 50 km/h: 50 km/h faster only bumps it, effectEnd 27; 60 km/h faster
        // wrecks the player, setting demoMode, lives 41 and state 1.
        GameState traffic = GameCanvas2.allScenes[0];
        traffic.type = 2;
        traffic.active = true;
        traffic.moveTo(player.total() + 390);
        traffic.lateral = player.lateral;
        traffic.speed = GameState.kmh(50);
        player.speed = GameState.kmh(100);
        player.checkCollisions();
        GameCanvas2.coins = 0;
        traffic.resolveCollision();
        assertEquals("bumped traffic", 27, GameCanvas2.effectEnd);
        assertFalse(GameCanvas2.demoMode);
        GameState.lockedTarget = -1;
        player.speed = traffic.speed + GameState.kmh(60);
        traffic.resolveCollision();
        assertTrue("wrecked at 60 km/h more", GameCanvas2.demoMode);
        assertEquals(41, GameCanvas2.lives);
        assertEquals(1, player.state);
    }

    @Test
    public void drivingSteeringDriftAndBoost() {
        byte[] keys = GameCanvas2.inputKeys;
        player.moveTo(0);
        // 60 updates of 205 with no keys raise speed past 50 km/h; segmentIndex acts as the gear
        // and rises once speed is set to 150.
        for (int i = 0; i < 60; i++) {
            player.updateActive(205);
        }
        assertTrue("it accelerates by itself", player.speed > GameState.kmh(50));
        int gear = GameState.segmentIndex;
        player.speed = GameState.kmh(150);
        player.updateActive(205);
        assertTrue("a higher gear", GameState.segmentIndex > gear);
        // inputKeys index 4 steers right, 2 brakes and 1 boosts, as the messages read them.
        keys[4] = 1;
        for (int i = 0; i < 5; i++) {
            player.updateActive(205);
        }
        assertTrue("right", player.lateral > 0);
        keys[4] = 0;
        keys[2] = 1;
        player.updateActive(205);
        assertTrue("a tap on the brake in a turn drifts", player.drifting);
        keys[2] = 0;
        keys[4] = 1;
        // Right is held 21 frames, with lateral reset each frame to keep the car on the road; once
        // released the drift ends within 10 frames and pays effectEnd 24.
        for (int i = 0; i < 21; i++) {
            player.lateral = 0;
            player.updateActive(205);
        }
        keys[4] = 0;
        for (int i = 0; i < 10 && player.drifting; i++) {
            player.updateActive(205);
        }
        assertFalse(player.drifting);
        assertEquals("a drift of a second pays", 24, GameCanvas2.effectEnd);
        int speed = player.speed;
        int gauge = GameCanvas2.bgTarget;
        keys[1] = 1;
        player.updateActive(205);
        keys[1] = 0;
        // A boost takes 1024 from bgTarget and starts boostDecay; 30 frames later speed exceeds
        // vel_scaled[0].
        assertEquals("a boost takes a quarter of the gauge", gauge - 1024, GameCanvas2.bgTarget);
        assertTrue(GameState.boostDecay > 0);
        for (int i = 0; i < 30; i++) {
            player.updateActive(205);
        }
        assertTrue("above the top speed", player.speed > player.vel_scaled[0]);
        assertTrue(player.speed > speed);
        // At lateral 900, off the road, speed drops below the top speed.
        player.lateral = 900;
        player.speed = player.vel_scaled[0];
        player.updateActive(205);
        assertTrue("off the road it slows", player.speed < player.vel_scaled[0]);
        // With the segment's bufferB entry set to 0x82 the car is held at the right wall, 400 less
        // half its WIDTH.
        GameCanvas2.bufferB[player.segment] = (byte) 0x82;
        player.updateActive(205);
        assertEquals("the right wall", 400 - GameState.WIDTH / 2, player.lateral);
    }
}
