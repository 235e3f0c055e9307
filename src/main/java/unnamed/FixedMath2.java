package unnamed;

import calrarel.CalraRel;

/**
 * 16.16 fixed point: ONE (also called unit) is 1.0, and angles are in radians of that scale.
 */
public final class FixedMath2 {
  static {
    CalraRel.classLoaded("ce");
  }

  public static final int ONE = 65536;
  public static final int unit = ONE;
  /** Pi and a half pi in 16.16. */
  public static final int PI = 205887;
  public static final int HALF_PI = 102944;

  public static int shiftUp(int x) {
    return x << 16;
  }

  public static int shiftDown(int x) {
    return x >> 16;
  }

  public static int mul(int a, int b) {
    return (int) ((long) a * b >> 16);
  }

  public static int div(int a, int b) {
    return (int) (((long) a << 16) / b);
  }

  /** The square root of a 16.16 value, by whole-number root of the value times ONE. */
  public static int sqrt(int x) {
    long v = (long) x << 16;
    long root = 0;
    for (long bit = 1L << 46; bit != 0; bit >>= 2) {
      if (v >= root + bit) {
        v -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      }
    }
    return (int) root;
  }

  public static int sin(int angle) {
    return (int) (Math.sin(angle / 65536.0) * ONE);
  }

  public static int cos(int angle) {
    return (int) (Math.cos(angle / 65536.0) * ONE);
  }

  /** The angle of the vector (x, y), from -PI to PI, found by halving on sin. */
  public static int atan2(int y, int x) {
    long ax = Math.abs((long) x), ay = Math.abs((long) y);
    if (ax == 0 && ay == 0) {
      return 0;
    }
    int lo = 0;
    int hi = HALF_PI;
    while (hi - lo > 1) {
      int mid = (lo + hi) >> 1;
      // sin(mid) / cos(mid) against ay / ax
      if ((long) sin(mid) * ax < (long) cos(mid) * ay) {
        lo = mid;
      } else {
        hi = mid;
      }
    }
    int a = x < 0 ? PI - lo : lo;
    return y < 0 ? -a : a;
  }

  /** An angle difference brought into -PI..PI. */
  public static int wrap(int angle) {
    while (angle > PI) {
      angle -= 2 * PI;
    }
    while (angle < -PI) {
      angle += 2 * PI;
    }
    return angle;
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("ce");
  }

  public static void staticSuperCleaningRoutine() {}
}
