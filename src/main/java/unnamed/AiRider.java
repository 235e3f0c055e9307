package unnamed;

import calrarel.CalraRel;

/**
 * A computer car. It keeps to the road, runs up to its top speed and brakes for a bend ahead that
 * its grip would not hold at its speed. The flags Game sets from the gaps move its aim: a car
 * close behind it (overtakeBoost) or the leader pressed (nearOverTake) makes it push, and being
 * far ahead of the player (slowDown) makes it ease off.
 */
public class AiRider extends Rider {
  static {
    CalraRel.classLoaded("cb");
  }

  /** How sharp a bend the car takes at speed. */
  public int grip;
  public int topSpeed;

  /** Top speed in km/h. */
  public AiRider(CurvePath track, int grip, int topSpeed) {
    super(track);
    this.grip = grip;
    this.topSpeed = topSpeed * 7 / 3;
  }

  /** A stopped car rolls to a stop. */
  public void update(int dtMillis, boolean stopped) {
    if (stopped) {
      update(dtMillis, 0, false);
      return;
    }
    collide();
    int aim = topSpeed;
    if (overtakeBoost) {
      aim += topSpeed >> 4;
    }
    if (nearOverTake) {
      aim += topSpeed >> 5;
    }
    if (slowDown) {
      aim -= topSpeed >> 2;
    }
    int bend = Math.max(Math.abs(curvature(0)), Math.abs(curvature(3)));
    int speed = xSpeed;
    if ((long) xSpeed * xSpeed * bend > grip * 2000000L) {
      xSpeed = Math.max(0, xSpeed - BRAKE * dtMillis / 1000);
    } else if (xSpeed > aim) {
      xSpeed -= DRAG * dtMillis / 1000;
    } else {
      xSpeed = Math.min(aim, xSpeed + ACCEL * dtMillis / 1000);
    }
    accel = xSpeed - speed;
    move(dtMillis, roll > 3072 ? -1 : roll < -3072 ? 1 : 0);
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("cb");
  }

  public static void staticSuperCleaningRoutine() {}
}
