package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the Micro game's rides rest on: the step results and the level order. */
public class MicroRulesTest {

    private final LevelMap map = new LevelMap();

    private final MathUtil bike = new MathUtil(map);

    /** A made-up flat track, the start line at 60 px and the finish at 300 px, the bike top px above. */
    private void track(int top) {
        PathData path = new PathData();
        path.left = 20 << 13;
        path.top = top << 13;
        path.right = 300 << 13;
        for (int x = 0; x <= 400; x += 20) {
            path.addPoint(x, 0);
        }
        map.setPath(path);
        bike.setMode(0);
    }

    /** Steps with the keys held until a step ends the ride. */
    private int ride(int throttle, int lean) {
        for (int i = 0; i < 2000; i++) {
            bike.setSteerInput(throttle, lean);
            int r = bike.step();
            if (r != 0 && r != 4) {
                return r;
            }
        }
        return 0;
    }

    @Test
    public void stepResultsFinishCrashAndBrokenFrame() {
        track(40);
        assertEquals("before the start line", 4, bike.step());
        int r = ride(1, 0);
        assertTrue("the finish, got " + r, r == 1 || r == 2);
        track(40);
        assertEquals("a wheelie that goes over", 5, ride(1, -1));
        track(800);
        assertEquals("dropped from high", 3, ride(0, 0));
    }

    @Test
    public void levelSelectionWrapsPastTheLastLevel() {
        int n = map.levelNames[2].length;
        assertEquals(n - 1, map.selectLevel(2, n - 1));
        map.resetLevel();
        assertEquals(0, map.currentLevel);
        assertEquals(0, map.selectLevel(2, n));
        assertEquals(2, map.currentGroup);
    }
}
