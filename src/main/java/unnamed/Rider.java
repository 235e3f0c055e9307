package unnamed;

import calrarel.CalraRel;

/**
 * A car on the track. Its place is position, the distance driven along the track's samples (128
 * a sample, about 15 m; counted on over the laps, so the leader has the greatest), and roll, its
 * offset to the right of the centre line (4096 is the road's edge, 40 position units out). Speeds
 * are in position units a second. The player drives it with throttle (set by Game) and the
 * steering given to update.
 */
public class Rider {
  static {
    CalraRel.classLoaded("ca");
  }

  /** Top speed, 180 km/h (a sample in 0.3 s), and the changes of speed a second. */
  public static final int TOP_SPEED = 420;
  public static final int ACCEL = 75;
  public static final int BRAKE = 150;
  public static final int DRAG = 25;
  /** Roll at the road's edge, and the furthest off the road a car goes. */
  public static final int ROAD = 4096;
  public static final int VERGE = 6144;

  public CurvePath track;
  public int position;
  /** Distance below a position unit, in thousandths. */
  public int fraction;
  /** Samples driven: position / 128. */
  public int progress;
  public int xSpeed;
  /** The change of speed in the last step. */
  public int accel;
  /** The car type, 0 to 3. */
  public int cursor;
  public int roll;
  /** The direction of the track at the car, the car's own, and the camera's that follows it. */
  public int targetHeading;
  public int heading;
  public int headingSmoothed;
  /** Knocks taken. */
  public int health;
  public boolean done;
  /** Set by Game from the gaps to the other cars, for one step. */
  public boolean overtakeBoost;
  public boolean nearOverTake;
  public boolean slowDown;
  /** Set by Game when the car's box overlaps another's. */
  public boolean canCollide;
  public Rider opponent;
  public int state;
  /** The car's box on the screen, as last drawn (all 0 when not drawn). */
  public int leftEdge;
  public int offset;
  public int rightEdge;
  public int size;
  /** 1 accelerates, -1 brakes. */
  public int throttle;

  public Rider(CurvePath track) {
    this.track = track;
  }

  /** The point of the centre line at a position, in position units (16 a map unit). */
  public static int trackX(CurvePath track, int position) {
    return trackPoint(track, position, 0);
  }

  public static int trackY(CurvePath track, int position) {
    return trackPoint(track, position, 1);
  }

  private static int trackPoint(CurvePath track, int position, int axis) {
    int n = lapLength(track);
    int s = (position >> 7) % n * 3 + axis;
    int f = position & 127;
    return (track.lengthTable[s] * (128 - f) + track.lengthTable[(s + 3) % (n * 3)] * f) >> 3;
  }

  /** The samples of a lap. */
  public static int lapLength(CurvePath track) {
    return track.lengthTable.length / 3;
  }

  /** The direction of the track at a sample, from the sample before it to the one after it. */
  public static int trackHeading(CurvePath track, int sample) {
    int[] table = track.lengthTable;
    int n = table.length / 3;
    int a = ((sample - 1) % n + n) % n * 3;
    int b = (sample + 1) % n * 3;
    return FixedMath2.atan2(table[b + 1] - table[a + 1], table[b] - table[a]);
  }

  /** The direction of the track at a position, between those of the samples around it. */
  public static int headingAt(CurvePath track, int position) {
    int h = trackHeading(track, position >> 7);
    return h + FixedMath2.wrap(trackHeading(track, (position >> 7) + 1) - h) * (position & 127) / 128;
  }

  /** How much the track turns a sample, this many samples ahead of the car (right is positive). */
  public final int curvature(int ahead) {
    int sample = (position >> 7) + ahead;
    return FixedMath2.wrap(trackHeading(track, sample + 1) - trackHeading(track, sample - 1)) / 2;
  }

  public final void updateHeading() {
    targetHeading = headingAt(track, position);
  }

  /** The car's place on the map, in position units. */
  public final int getX() {
    return trackX(track, position) - FixedMath2.mul(FixedMath2.sin(targetHeading), roll * 5 >> 9);
  }

  public final int getY() {
    return trackY(track, position) + FixedMath2.mul(FixedMath2.cos(targetHeading), roll * 5 >> 9);
  }

  public final int getAngle() {
    return heading;
  }

  public final int getSpeed() {
    return xSpeed;
  }

  /**
   * One step of dtMillis. Steer is -1 (left), 0 or 1 (right). A car not controlled rolls to a
   * stop. Off the road the top speed is halved, and in a bend the car is carried outwards the
   * more the faster it goes.
   */
  public void update(int dtMillis, int steer, boolean controlled) {
    collide();
    int top = TOP_SPEED;
    if (roll > ROAD || roll < -ROAD) {
      top >>= 1;
    }
    int speed = xSpeed;
    if (controlled && throttle > 0 && xSpeed < top) {
      xSpeed = Math.min(top, xSpeed + ACCEL * dtMillis / 1000);
    } else if (controlled && throttle < 0 || xSpeed > top) {
      xSpeed -= BRAKE * dtMillis / 1000;
    } else {
      xSpeed -= DRAG * dtMillis / 1000;
    }
    if (xSpeed < 0) {
      xSpeed = 0;
    }
    accel = xSpeed - speed;
    roll -= (int) ((long) xSpeed * xSpeed * curvature(0) * dtMillis / 330000000L);
    move(dtMillis, steer);
  }

  /** Bumps off the car whose box overlaps this one's: sideways apart, and slowed behind it. */
  public final void collide() {
    if (canCollide && opponent != null) {
      if (opponent.position > position && xSpeed > opponent.xSpeed) {
        xSpeed = opponent.xSpeed * 3 / 4;
        health++;
      }
      roll += roll < opponent.roll ? -512 : 512;
    }
  }

  /** Moves the car on by its speed and steers it; clears the flags of this step. */
  public final void move(int dtMillis, int steer) {
    fraction += xSpeed * dtMillis;
    position += fraction / 1000;
    fraction %= 1000;
    progress = position >> 7;
    roll += steer * xSpeed * 12 * dtMillis / 1000;
    roll = Math.max(-VERGE, Math.min(VERGE, roll));
    updateHeading();
    headingSmoothed += FixedMath2.wrap(targetHeading - headingSmoothed) / 4;
    heading = headingSmoothed + steer * (FixedMath2.ONE >> 3);
    overtakeBoost = false;
    nearOverTake = false;
    slowDown = false;
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("ca");
  }

  public static void staticSuperCleaningRoutine() {}
}
