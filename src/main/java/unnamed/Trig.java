package unnamed;

import calrarel.CalraRel;

/**
 * Trigonometry of the bike game in 16.16 fixed point: angles are radians (2π = 411775), results
 * are 16.16. atan2 takes (x, y), so (1.0, 0) gives 0 and (0, 1.0) gives π/2.
 */
public class Trig {

    static {
        CalraRel.classLoaded("m");
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 65536.0) * 65536.0);
    }

    /**
     * atan(z) for 0 <= z <= 1 is taken as z * (π/4 + 0.273 * (1 - z)), within 0.004 rad; the
     * other octants follow by symmetry. (0, 0) gives 0.
     */
    public static int atan2(int x, int y) {
        int ax = x < 0 ? -x : x;
        int ay = y < 0 ? -y : y;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int z = (int) (((long) (ay < ax ? ay : ax) << 16) / (ay < ax ? ax : ay));
        int a = (int) ((long) z * (51472 + (int) (17891L * (65536 - z) >> 16)) >> 16);
        if (ay > ax) {
            a = 102944 - a;
        }
        if (x < 0) {
            a = 205887 - a;
        }
        return y < 0 ? -a : a;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("m");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
