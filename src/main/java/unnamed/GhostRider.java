package unnamed;

import calrarel.CalraRel;

/**
 * The time trial's ghost: it records the player's lap as key frames (race frame, place on the map,
 * angle), keeps the best lap's, and plays them back, in between two keys on the straight line
 * from one to the other.
 */
public final class GhostRider {
  static {
    CalraRel.classLoaded("cc");
  }

  /** Ints a key: frame, x, y, angle. */
  private static final int KEY = 4;

  public CurvePath track;
  /** The ghost's car type. */
  public int startTime;
  public int[] keys = new int[KEY * 64];
  public int keyCount;
  public int[] bestKeys;
  public int bestKeyCount;
  /** Where the ghost is, set by replayFrame; visible is false before its first key and after its last. */
  public boolean visible;
  public int x;
  public int y;
  public int angle;

  public GhostRider(CurvePath track) {
    this.track = track;
  }

  public void resetRecording() {
    keyCount = 0;
  }

  /** Adds a key; a frame that does not come after the last key's is no new key. */
  public void recordFrame(int frame, int x, int y, int angle, int progress, int speed, int accel) {
    if (keyCount > 0 && frame <= keys[(keyCount - 1) * KEY]) {
      return;
    }
    if ((keyCount + 1) * KEY > keys.length) {
      int[] grown = new int[keys.length * 2];
      System.arraycopy(keys, 0, grown, 0, keys.length);
      keys = grown;
    }
    int k = keyCount++ * KEY;
    keys[k] = frame;
    keys[k + 1] = x;
    keys[k + 2] = y;
    keys[k + 3] = angle;
  }

  /** The lap just recorded becomes the one played back, and a new recording starts. */
  public void keepBestLap() {
    bestKeys = keys;
    bestKeyCount = keyCount;
    keys = new int[KEY * 64];
    keyCount = 0;
  }

  public void replayFrame(long frame) {
    visible = false;
    for (int i = 0; i + 1 < bestKeyCount; i++) {
      int a = i * KEY;
      int b = a + KEY;
      if (frame >= bestKeys[a] && frame < bestKeys[b]) {
        int t = (int) (frame - bestKeys[a]);
        int span = bestKeys[b] - bestKeys[a];
        x = bestKeys[a + 1] + (bestKeys[b + 1] - bestKeys[a + 1]) * t / span;
        y = bestKeys[a + 2] + (bestKeys[b + 2] - bestKeys[a + 2]) * t / span;
        angle = bestKeys[a + 3] + FixedMath2.wrap(bestKeys[b + 3] - bestKeys[a + 3]) * t / span;
        visible = true;
        return;
      }
    }
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("cc");
  }

  public static void staticSuperCleaningRoutine() {}
}
