package unnamed;

import calrarel.CalraRel;

/**
 * One piece of a track file: its records of 9 ints and its records of 6 ints, which
 * Game.loadTrack converts in place into game units.
 */
public final class TrackPiece {
  static {
    CalraRel.classLoaded("cd");
  }

  public int[] segments;
  public int[] lookup;

  public TrackPiece(int[] segments, int[] lookup) {
    this.segments = segments;
    this.lookup = lookup;
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("cd");
  }

  public static void staticSuperCleaningRoutine() {}
}
