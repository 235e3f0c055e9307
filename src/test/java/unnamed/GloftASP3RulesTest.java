/*
 * Calls private static methods of GameCanvas2 by reflection to check the game's data loading, save
 * record, rank table and upgrade arithmetic without running the game loop. call finds a method by
 * name and exact parameter types and invokes it with no receiver, so every target must be static.
 * An exception thrown inside the target arrives wrapped in InvocationTargetException and fails the
 * test. Checks that load data first open a pack through DataReader, and the save test boots the
 * phone because persistState works on a record store.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import calrarel.Phone;

/** The rules the GloftASP3 game's screens rest on: its packs, save record, ranks and upgrades. */
public class GloftASP3RulesTest {

    /**
     * getDeclaredMethod also finds private methods, but not inherited ones. setAccessible lifts
     * the access check, and the null receiver only works for static methods.
     */
    static Object call(String name, Class[] types, Object... args) throws Exception {
        Method m = GameCanvas2.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Shared parameter list for the methods that take a single int.
     */
    static final Class[] INT = { int.class };

    @Test
    public void carRecordsUpgradeTablesTextsAndNumbers() throws Exception {
        GameState car = new GameState(0);
        // Values come back in fixed point with 12 fraction bits. The speed check converts km/h to
        // metres per second: 210 * 4096 * 10 / 36 is 238933 after integer division.
        assertEquals("car 3's sprite slot", 13, call("loadHeader", new Class[] { int.class, GameState.class }, 3, car));
        assertTrue(car.noOverlay);
        assertEquals("braking metres", 39 << 12, car.baseDistance);
        assertEquals("210 km/h", (210 << 12) * 10 / 36, car.vel_scaled[0]);
        assertEquals(6, car.speedSteps.length);
        assertEquals("mass", 200, car.params[9]);
        assertEquals(3, car.variantCount);
        // The array reference is kept, then a record is loaded into a GameState built with 3. The
        // same array must still be in place afterwards.
        byte[][] lists = GameState.v_Sective;
        call("loadHeader", new Class[] { int.class, GameState.class }, 12, new GameState(3));
        assertSame("only the player's record sets the lists", lists, GameState.v_Sective);

        DataReader.openPack("/1");
        call("loadData", INT, 4);
        assertEquals(1, GameCanvas2.levelMax[1]);
        // The expected value is written as a sum, 191 + 18 + 2, which is 211.
        assertEquals(191 + 3 * 6 + 2, GameCanvas2.optionLabels[6][2]);
        assertEquals(3, GameCanvas2.frameData[6][2]);
        assertEquals(4, GameCanvas2.animData[6][2][2]);
        // The byte is read as signed, so a set top bit comes back as -1.
        assertEquals("a sign bit", -1, GameCanvas2.animData[6][2][3]);

        // Bank 2 holds the language names. loadTexts then loads the main menu texts, and closePack
        // ends reading from the pack.
        DataReader.openPack("/3");
        DataReader.loadBank(2);
        assertEquals("DEUTSCH", new String(DataReader.getText(19)));
        DataReader.loadTexts(0, 5);
        assertEquals("EXIT", new String(DataReader.getText(9)));
        DataReader.closePack();

        // If 3 were ever returned, the three-slot array would throw, so the 200 draws also show
        // that the upper bound does not come up. Seeing 0 and 2 shows both ends of the range are
        // reached.
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 200; i++) {
            seen[DataReader.random(0, 3)] = true;
        }
        assertTrue(seen[0] && seen[2]);
        // The table uses 4096 for 1, and index 1024 holds -4096.
        assertEquals(4096, DataReader.sineTable[0]);
        assertEquals(-4096, DataReader.sineTable[1024]);
    }

    @Test
    public void theSaveRecordRoundTrips() throws Exception {
        Phone.boot();
        call("initGame", new Class[0]);
        GameCanvas2.selectedIndex = 4;
        GameCanvas2.busy = true;
        GameCanvas2.bonusRow = 1;
        // The values are chosen to expose lost bits: 12 set bits, a short with its sign bit set, a
        // seven-digit level and a negative best score.
        GameCanvas2.cashAmount = 0x0FFF;
        GameCanvas2.boughtBits[15] = (short) 0x8001;
        GameCanvas2.curLevel = 1234567;
        GameCanvas2.attrTable[11][15] = 2;
        GameCanvas2.bestScores[27] = -5;
        GameCanvas2.checksumBytes[27] = 3;
        // true makes persistState save and false makes it load. Both report success as
        // Boolean.TRUE.
        assertEquals(Boolean.TRUE, call("persistState", new Class[] { boolean.class }, true));
        RecordStore rs = RecordStore.openRecordStore("Asphalt3", false);
        byte[] record = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        // The stored record is read back directly to pin its size at 391 bytes and its first byte.
        assertEquals(391, record.length);
        assertEquals(33, record[0]);
        // The fields are cleared before loading, so each assert below proves the value came from
        // the record.
        call("resetState", new Class[0]);
        GameCanvas2.selectedIndex = 0;
        GameCanvas2.bestScores[27] = 0;
        assertEquals(Boolean.TRUE, call("persistState", new Class[] { boolean.class }, false));
        assertEquals(4, GameCanvas2.selectedIndex);
        assertTrue(GameCanvas2.busy);
        assertEquals(1, GameCanvas2.bonusRow);
        assertEquals(0x0FFF, GameCanvas2.cashAmount);
        assertEquals((short) 0x8001, GameCanvas2.boughtBits[15]);
        assertEquals(1234567, GameCanvas2.curLevel);
        assertEquals(2, GameCanvas2.attrTable[11][15]);
        assertEquals(-5, GameCanvas2.bestScores[27]);
        assertEquals(3, GameCanvas2.checksumBytes[27]);
    }

    @Test
    public void ranksFollowTheScoreAndUpgradesScaleTheStats() throws Exception {
        // 8000 still gives rank 0 and 8001 gives rank 1, so a rank starts just above its
        // threshold. The top rank is 30, however large the score.
        assertEquals(0, call("levelForScore", INT, 8000));
        assertEquals(1, call("levelForScore", INT, 8001));
        assertEquals(29, call("levelForScore", INT, 1000000));
        assertEquals(30, call("levelForScore", INT, 99999999));

        DataReader.openPack("/1");
        call("loadData", INT, 4);
        byte[] fitted = new byte[16];
        fitted[3] = 2;
        fitted[5] = 1;
        int[] values = new int[4];
        call("computeStats", new Class[] { int[].class, byte[].class }, values, fitted);
        // Part 3's second option: 4 points of stat 3 and one off stat 0; part 5's first: 2 of stat 1.
        assertArrayEquals(new int[] { -8, 16, 0, 32 }, values);
        Class[] modifier = { int.class, int.class, int[].class };
        // With values[3] at 32, 1000 rises to 1007. Stat 1 at 16 moves 1000 the other way, to 996.
        assertEquals("more of stat 3", 1007, call("applyModifier", modifier, 1000, 3, values));
        assertEquals("stat 1 is a time: it shrinks", 996, call("applyModifier", modifier, 1000, 1, values));

        // saveData2[4] holds the chosen partner. Partner 0 raises values[0] from -8 to 12, and
        // applyStats adds that 12 to the car's vel_scaled[0], giving 4108.
        GameCanvas2.saveData2 = new byte[6];
        GameCanvas2.saveData2[4] = 0;
        GameState car = new GameState(0);
        car.vel_scaled[0] = 4096;
        call("applyStats", new Class[] { GameState.class, int[].class }, car, values);
        assertEquals("partner 0 adds 20 to every stat", 12, values[0]);
        assertEquals(4096 + 12, car.vel_scaled[0]);
    }
}
