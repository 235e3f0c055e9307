package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Draws the race as the player's camera sees it, from behind and above the player's car: the sky
 * and the horizon turning with the camera, the track's samples ahead in perspective (grass bands,
 * kerbs, the road and the finish line), the cars and the ghost from the farthest to the nearest,
 * and the race's figures over them. Each car drawn gets its box on the screen, which Game tests
 * for collisions.
 */
public final class SpriteRenderer {
  static {
    CalraRel.classLoaded("by");
  }

  /** Samples drawn ahead of the player. */
  private static final int VIEW = 40;
  /** Height and distance of the camera over and behind the player's car, and the nearest depth drawn, in position units. */
  private static final int CAMERA_HEIGHT = 26;
  private static final int CAMERA_BACK = 32;
  private static final int NEAR = 4;
  /** Half the road's width, the kerb's width and a car's width, in position units. */
  private static final int ROAD = 40;
  private static final int KERB = 6;
  private static final int CAR = 16;
  /** A car's frames from the smallest: one part each, 6 bytes (dx, dy, w, h, srcX - 128, srcY - 128). */
  private static final byte[] CAR_FRAMES = {
    -4, -4, 8, 4, -128, -128,
    -7, -7, 14, 7, -128, -128,
    -10, -10, 20, 10, -128, -128,
    -13, -13, 26, 13, -128, -128,
    -16, -16, 32, 16, -128, -128,
    -20, -20, 40, 20, -128, -128,
    -24, -24, 48, 24, -128, -128,
    -28, -28, 56, 28, -128, -128,
  };

  public GameCanvas screen;
  public Image horizon;
  public Image sky;
  public Image[] cars = new Image[4];

  /** Camera of the frame being drawn: place, direction (16.16) and the screen's measures. */
  private int camX, camY, dirX, dirY, focal, horizonY, centreX;
  /** The last point projected: its screen place and depth. */
  private int sx, sy, depth;

  /**
   * Projects a point given in position units; false when it is nearer than the nearest depth,
   * where it is put.
   */
  private boolean project(int x, int y) {
    long dx = x - camX;
    long dy = y - camY;
    depth = (int) ((dx * dirX + dy * dirY) >> 16);
    int side = (int) ((dy * dirX - dx * dirY) >> 16);
    int d = Math.max(depth, NEAR);
    sx = centreX + side * focal / d;
    sy = horizonY + CAMERA_HEIGHT * focal / d;
    return depth >= NEAR;
  }

  public void render(int mode, Graphics g, int width, int height, Rider player) {
    Game game = screen.game;
    CurvePath track = player.track;
    int n = Rider.lapLength(track);
    focal = width >> 1;
    centreX = width >> 1;
    horizonY = height * 3 / 8;
    dirX = FixedMath2.cos(player.headingSmoothed);
    dirY = FixedMath2.sin(player.headingSmoothed);
    camX = player.getX() - (dirX * CAMERA_BACK >> 16);
    camY = player.getY() - (dirY * CAMERA_BACK >> 16);

    g.setColor(0x6080ff);
    g.fillRect(0, 0, width, horizonY);
    int turn = player.headingSmoothed >> 10;
    if (sky != null) {
      tile(g, sky, -turn / 2, horizonY - sky.getHeight(), width);
    }
    if (horizon != null) {
      tile(g, horizon, -turn, horizonY - horizon.getHeight(), width);
    }
    g.setColor(0x208020);
    g.fillRect(0, horizonY, width, height - horizonY);

    // The edges (outer kerb, road, road, outer kerb) across the track just ahead of the camera,
    // then at each sample on from there to the farthest.
    int near = player.position - CAMERA_BACK + 2 * NEAR;
    int view = Math.min(VIEW, n - 1);
    int finish = (game.startPosition >> 7) + game.finishSegmentOffset[game.currentLevel];
    int[] ex = new int[(view + 1) * 4];
    int[] ey = new int[(view + 1) * 4];
    boolean[] shown = new boolean[view + 1];
    for (int k = 0; k <= view; k++) {
      int at = k == 0 ? near : (near >> 7) + k << 7;
      int heading = Rider.headingAt(track, at);
      int rightX = -FixedMath2.sin(heading);
      int rightY = FixedMath2.cos(heading);
      int x = Rider.trackX(track, at);
      int y = Rider.trackY(track, at);
      shown[k] = true;
      for (int e = 0; e < 4; e++) {
        int across = e == 0 ? -ROAD - KERB : e == 1 ? -ROAD : e == 2 ? ROAD : ROAD + KERB;
        // the edges across the camera are drawn however near they are
        shown[k] &= project(x + (rightX * across >> 16), y + (rightY * across >> 16)) || k == 0;
        ex[k * 4 + e] = sx;
        ey[k * 4 + e] = sy;
      }
    }
    // the lighter grass bands first, then the kerbs and the road over them, from the farthest
    for (int pass = 0; pass < 2; pass++) {
      for (int k = view - 1; k >= 0; k--) {
        if (!shown[k] || !shown[k + 1]) {
          continue;
        }
        int sample = ((near >> 7) + k) % n;
        boolean light = (sample >> 1 & 1) == 0;
        int f = (k + 1) * 4;
        int c = k * 4;
        if (pass == 0) {
          int top = Math.min(ey[f + 1], ey[f + 2]);
          int bottom = Math.max(ey[c + 1], ey[c + 2]);
          if (light && bottom > top) {
            g.setColor(0x30a030);
            g.fillRect(0, top, width, bottom - top);
          }
        } else {
          quad(g, light ? 0xffffff : 0xc00000, ex, ey, f, c, 0);
          quad(g, light ? 0xffffff : 0xc00000, ex, ey, f, c, 2);
          quad(g, sample == finish ? 0xffffff : light ? 0x707070 : 0x646464, ex, ey, f, c, 1);
        }
      }
    }

    // the cars and the ghost, farthest first
    Rider[] riders = game.mCars;
    GhostRider ghost = game.recorder;
    int count = riders.length + (ghost != null && ghost.visible ? 1 : 0);
    int[] order = new int[count];
    int[] depths = new int[count];
    int[] places = new int[count * 2];
    for (int i = 0; i < count; i++) {
      boolean seen = i < riders.length ? project(riders[i].getX(), riders[i].getY()) : project(ghost.x, ghost.y);
      depths[i] = seen && depth < VIEW << 7 ? depth : -1;
      places[i * 2] = sx;
      places[i * 2 + 1] = sy;
      int j = i;
      for (; j > 0 && depths[order[j - 1]] < depths[i]; j--) {
        order[j] = order[j - 1];
      }
      order[j] = i;
    }
    for (int o = 0; o < count; o++) {
      int i = order[o];
      Rider rider = i < riders.length ? riders[i] : null;
      if (rider != null) {
        rider.leftEdge = rider.offset = rider.rightEdge = rider.size = 0;
      }
      int type = rider != null ? rider.cursor : ghost.startTime;
      if (depths[i] < 0) {
        continue;
      }
      if (cars[type & 3] == null) {
        try {
          cars[type & 3] = CalraRel.createImage("/rider" + ((type & 3) + 1) + ".png", "by");
        } catch (Exception e) {
          continue;
        }
      }
      int frame = 0;
      int w = CAR * focal / depths[i];
      while (frame < 7 && CAR_FRAMES[(frame + 1) * 6 + 2] <= w) {
        frame++;
      }
      int x = places[i * 2];
      int y = places[i * 2 + 1];
      screen.drawSprites(cars[type & 3], x, y, frame, CAR_FRAMES, 1);
      if (rider != null) {
        rider.leftEdge = x + CAR_FRAMES[frame * 6];
        rider.offset = y + CAR_FRAMES[frame * 6 + 1];
        rider.rightEdge = rider.leftEdge + CAR_FRAMES[frame * 6 + 2];
        rider.size = y;
      }
    }
    g.setClip(0, 0, width, height);
    drawHud(g, game, player, width);
  }

  private void tile(Graphics g, Image image, int x, int y, int width) {
    int w = image.getWidth();
    for (x = (x % w + w) % w - w; x < width; x += w) {
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Fills between edges e and e + 1 of the samples whose edges start at f (farther) and c (nearer). */
  private void quad(Graphics g, int color, int[] x, int[] y, int f, int c, int e) {
    g.setColor(color);
    g.fillTriangle(x[f + e], y[f + e], x[f + e + 1], y[f + e + 1], x[c + e + 1], y[c + e + 1]);
    g.fillTriangle(x[f + e], y[f + e], x[c + e + 1], y[c + e + 1], x[c + e], y[c + e]);
  }

  /** Laps, place, lap times, speed, the starting lights and a new record. */
  private void drawHud(Graphics g, Game game, Rider player, int width) {
    String[][] text = game.stringArrayText;
    int style = 0x1010;
    int line = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
    screen.drawStyledText(text[3][0] + " " + game.lapCount + "/" + game.finalLapCount, 2, 2, 0xffffff, style);
    if (game.mCars.length > 1) {
      screen.drawStyledText(text[35][0] + " " + game.racePlace + "/" + game.mCars.length, -2, 2, 0xffffff, style | 1);
    }
    screen.drawStyledText(game.formatTime(game.lapTime), 2, 2 + line, 0xffff00, style);
    screen.drawStyledText(text[4][0] + " " + game.formatTime(game.m_nBestLapTime), -2, 2 + line, 0xffff00, style | 1);
    if (game.timeTrialCount > 1) {
      screen.drawStyledText(text[36][0] + " " + (game.timeTrialSlot + 1) + "/" + game.timeTrialCount + " "
          + game.formatTime(game.m_nTimeAttackTimes[game.timeTrialSlot]), 2, 2 + line * 2, 0xffffff, style);
    }
    screen.drawStyledText(player.xSpeed * 3 / 7 + " " + text[47][0], 2, -2, 0xffffff, style | 4);
    if (game.newRecordTimer > 0) {
      game.newRecordTimer--;
      screen.drawStyledText(text[14][0], 0, 0, 0xffff00, style | 2 | 8);
    }
    // three lights: one more red each second of the countdown, all green for a second at the start
    int lit = (game.countdownTimer + 4000) / 1000;
    if (game.countdownTimer < 1000) {
      for (int i = 0; i < 3; i++) {
        g.setColor(game.lightColors[lit > 3 ? 1 : i < lit ? 0 : 3]);
        g.fillArc((width >> 1) - 25 + i * 18, 3 * line, 14, 14, 0, 360);
      }
    }
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("by");
  }

  public static void staticSuperCleaningRoutine() {}
}
