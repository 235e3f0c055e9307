/*
 * Runs a pseudo-3D rally race on a canvas whose menu handling comes from MenuCanvas. loadLevel
 * builds a race in two passes keyed by state: pass 1 reads a track file and renders the minimap,
 * and pass 2 loads race sprites and sets up the camera, physics and opponents. run drives a worker
 * loop that alternates updateAndDraw(null), which simulates, with repaint, whose paint calls
 * updateAndDraw with a Graphics to draw. The state field picks both the update branch and the
 * drawing branch, moving through countdown, racing, finish roll-out and the result and standings
 * tables as timers and keys advance it. The visible road is a ten-row window in sampledRoad that
 * shifts one row each time segmentFraction crosses segmentLength, fed by cursors into the turn,
 * slope and scenery tables. Most quantities are 10-bit fixed point, where 1024 stands for 1.0, and
 * loadData and applyData write and read one fixed sequence of fields to save and restore a race.
 */
package unnamed;

import com.jalderia.bsmenu2.sony.MenuCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Race screen that loads a track, runs the race loop on its own thread and draws the road, HUD and
 * result tables. It only takes over painting, input and the loop while super.mode is 2;
 * otherwise it hands everything to MenuCanvas.
 */
public final class RallyCanvas extends MenuCanvas implements Runnable, PublicKeys {
    public Image mountainImage;       // Background mountain silhouette
    public Image trackBanner;          // Track minimap image
    public Image playerDot;            // Player position marker on minimap
    public Image opponentDot;          // Opponent position marker on minimap
    public Image gaugeLeft;            // Left (throttle) dial
    public Image gaugeRight;           // Right (speed) dial
    public Image miniImage;            // Mini car preview image
    public Image barIconLow;           // Car stat bar: acceleration icon
    public Image barIconHigh;          // Car stat bar: top speed icon
    public Image titleImage;           // Track title image
    public Image finishImage;          // Finish sprite
    public Image optionsImage;         // Options button image

    /**
     * Level 0 holds the unscaled sprite, and levels 1 to 5 are copies scaled from 5/6 down to 1/6
     * of that size, so a higher level means a smaller, farther sprite. carImages uses the same
     * levels.
     */
    private Image[][] treeImages;      // Tree sprites [type][size level]
    private Image[][] carImages;       // Opponent car sprites [car type][size level]
    private Image[] carFrames;         // Player car steering frames
    private Image[] levelImages;       // Car preview images
    private Image[] countdownImages;   // Countdown sprites (GO, 1, 2, 3)
    private Image[] digitImages;       // Digit and letter sprites for the HUD

  /**
   * These gate two parts of the race view: the tiled mountain strip and the roadside trees.
   */
  private boolean showMountains = true;
  private boolean showScenery = true;

  /**
   * Set by updateGauge from the canvas size. The centers are halves rounded down, so a width of
   * 176 gives centerX 88, and the projection adds its screen offsets to these centers.
   */
  private int screenWidth;
  private int screenHeight;
  private int centerX;
  private int centerY;

  /**
   * Top-left corner of the minimap bitmap. loadLevel centers its width horizontally and places it
   * mm.lineHeight + 4 pixels from the top.
   */
  private int trackOriginX;
  private int trackOriginY;

  /**
   * Geometry of the right dial (gauge*) and the left dial (dial*). Each height adds optionsHeight
   * so the dial sits above the options strip. The center is half the 25-pixel crop, and the
   * offset, half the width minus 3, is the needle length.
   */
  private int gaugeWidth;
  private int gaugeHeight;
  private int gaugeOffsetX;
  private int gaugeCenterX;
  private int gaugeCenterY;
  private int dialWidth;
  private int dialTotalHeight;
  private int dialOffsetX;
  private int dialCenterX;
  private int dialCenterY;

  /**
   * Chosen by the track's first byte. A value of 1 turns on hasSparks and the particlesA layer; 2
   * turns on hasRivalSparks, particlesB and the "s" tree variant; any other value leaves both off.
   */
  private boolean hasSparks;
  private boolean hasRivalSparks;

  /**
   * Particle buffers laid out as 3 layers of 10 particles, each three ints (x, y, x drift), so
   * particle j of layer i starts at i * 30 + j * 3. A buffer exists only when its flag is set, and
   * every loop that touches it checks that flag first.
   */
  private int[] particlesB;
  private int[] particlesA;
  /**
   * Minimap pixel positions, one (x, y) pair per track unit, so unit u sits at indices 2u and 2u +
   * 1. The race view places a dot at unit segment / 10.
   */
  private int[] trackPoints;
  /**
   * Allocated with opponentCount entries only when null, so totals carry over from level to level
   * until onProgress clears them for a new championship.
   */
  private int[] opponentTimes;       // Accumulated opponent times over all tracks

  /**
   * Read only by the scores view (state 11). Column 0 is a place and column 1 a time in hundredths
   * of a second, with one row for each entry of mm.scoreLabels.
   */
  public int[][] results;
  /**
   * Ten rows of look-ahead, row 0 nearest the camera, each [turn value, slope value, left tree
   * type, right tree type]. A tree type of 0 means no tree on that row.
   */
  private int[][] sampledRoad;
  /**
   * Flat, straight road template: row i has left x -trackHalfWidth, right x +trackHalfWidth,
   * height 0 and depth i * segmentLength. Curves and slopes are added during projection, so only
   * loadLevel writes this array.
   */
  private int[][] roadSides;
  /**
   * Camera-space result per row, [left x, right x, y, z]. z is clamped to at least cameraHeight
   * before the perspective divide.
   */
  private int[][] projectedPoints;
  /**
   * Screen result per row, [left x, left y, right x, right y]. Both edges share one y because the
   * road template has no bank.
   */
  private int[][] screenPoints;
  /**
   * Lengths are read in track units and multiplied by 10 in the second loading pass, so afterwards
   * each length counts segments. The same holds for the three tables below.
   */
  private int[][] turnSegments;      // Horizontal curvature [angle, length] pairs
  private int[][] slopeSegments;     // Vertical slope [angle, length] pairs
  private int[][] bumpSegments;      // Left-side scenery [tree type, length]
  private int[][] dipSegments;       // Right-side scenery [tree type, length]
  /**
   * Column 6 is the distance gained per second, added to column 1 as (column 6 * frameDelta) >>
   * 10. Column 5 starts as a planned finish time and is replaced by elapsedTime when the car
   * reaches the last segment. At a finish the player is appended as the last row.
   */
  private int[][] opponents;         // Car state [lane, segFrac, segment, screenX, screenY, finishTime, speed, targetLane, latSpeed, laneChangeInterval, changeTimer, carType]
  /**
   * Normally 7. It rises by one when the player is appended at the finish, and onStart lowers it
   * again before the next level is built (onProgress sets it back to 7 for a new championship).
   */
  private int opponentCount = 7;

  /**
   * A 4x4 row-vector transform in 10-bit fixed point: a point (x, y, z) maps to x * row 0 + y *
   * row 1 + z * row 2 + row 3. Rows 0 to 2 rotate about the x axis by cameraAngle, and row 3 is
   * the translation, rewritten on every racing update.
   */
  private int[][] cameraMatrix;
  /**
   * A copy of cameraMatrix made while loading; the racing update keeps only its [3][0] in step
   * with playerX.
   */
  private int[][] prevMatrix;
  /**
   * Scratch corners for fillSpan, reused for every row in the order far-left, far-right,
   * near-right, near-left.
   */
  private int[] quadX = new int[4];
  private int[] quadY = new int[4];

  // Player car physics: [topSpeed, acceleration, steerWidth] per car type
  private int[][] carSpecs = {
    {parseFixed("0.85"), 76800, parseFixed("2.975")},
    {parseFixed("0.7"),  102400, parseFixed("2.45")},
    {parseFixed("1.0"),  51200, parseFixed("3.5")}
  };

  /**
   * loadLevel, updateAndDraw and the key handlers move this value. run reads it once its loop ends
   * to decide what happens next: 1 leads to the second pass, 8 and 10 to commands, and 11 to a
   * menu reset.
   */
  public int state;   // 1=preview, 2=loading, 3=countdown, 4=racing, 5=finish, 6=race results, 7=standings, 9=load error, 11=scores, 8/10=exit
  /**
   * Standing after the last finish. The standings table slots the player in at row place - 1.
   */
  public int place;                  // Overall standing after the last race

  /**
   * Perspective scale: screen size times the camDistK factor from the camera setup. A camera-space
   * x maps to centerX + x * viewWidth / z, divided by a further 1024.
   */
  private int viewWidth;
  private int viewHeight;

  private int playerX;               // Player lateral position (0=center, negative=left)
  private int segmentFraction;       // Progress within current segment [0..segmentLength]
  private int prevPlayerX;           // Previous frame lateral position
  private int prevFraction;          // Previous frame segment fraction
  private int carHalfWidth;          // Player car half-width in world units
  private int collisionHalf;         // Collision detection half-width
  private int nearestRival;          // Current race position (1-based)
  private int obstacleWidth;         // Obstacle width in world units
  private int obstacleHalf;          // Obstacle half-width
  private int segmentIndex;          // Current segment index
  private int prevSegmentIndex;      // Previous frame segment index
  private int turnIndex;             // Current turn segment index in track data
  private int turnRemaining;         // Segments remaining for current turn
  private int slopeIndex;            // Current slope segment index in track data
  private int slopeRemaining;        // Segments remaining for current slope
  private int bumpIndex;             // Current left scenery index in track data
  private int bumpRemaining;         // Segments remaining for current left scenery entry
  private int dipIndex;              // Current right scenery index in track data
  private int dipRemaining;          // Segments remaining for current right scenery entry
  private int sampleCounter;         // Sub-segment sample counter for scenery
  /**
   * Trees are placed only on every fourth new row, when sampleCounter wraps to 0; the rows in
   * between get type 0.
   */
  private int sampleInterval = 4;    // Sub-segments between scenery samples
  /**
   * Sum of the turn lengths in track units, taken before they are multiplied by 10, so the finish
   * is segment trackLength * 10. Example: turns (0, 20) and (3, 10) give 30 and a finish at
   * segment 300.
   */
  private int trackLength;

  /**
   * Camera distance behind and height above the road. Both are derived once in loadLevel from the
   * projection constants and reused in every matrix update.
   */
  private int cameraRadius;
  private int cameraHeight;
  /**
   * Band height in pixels for fillSpan. Each color step covers this many rows, and a value of 1
   * switches to one drawLine per row.
   */
  private int hatchStep = 10;
  private int speed;                 // Throttle level [-maxSpeed..maxSpeed] in fixed-point
  /**
   * Throttle limit: speed runs from -(maxSpeed << 10) to maxSpeed << 10, that is -102400 to
   * 102400. speed / maxSpeed is then a 10-bit fraction of full throttle.
   */
  private int maxSpeed = 100;
  private int worldSpeed;            // World-space speed
  private int topSpeed;              // Per-car max speed
  private int steerAngle;            // Current steering angle [-steerMax..+steerMax]
  private int steerMax;              // Max steering angle (per-car)
  private int gear;                  // Current gear [1..gearCount]
  /**
   * worldSpeed is topSpeed / gearCount * gear times the throttle fraction, so each gear adds one
   * fifth of the top speed.
   */
  private int gearCount = 5;
  private int accel;                 // Per-car acceleration rate
  private int brakeRate;             // Braking deceleration
  private int steerStep;             // Steering change rate
  private int coastRate;             // Coasting deceleration

  private int cameraAngle;
  private int cameraSin;             // sin(-cameraAngle)
  private int cameraCos;             // cos(-cameraAngle)
  private int trackHalfWidth;        // Road half-width in world units
  /**
   * loadLevel sets this to parseFixed("1") / 9, which is 1024 / 9 = 113.
   */
  private int segmentLength;         // Fixed-point segment length
  /**
   * Growth applied to the accumulated curve offset on each row farther away. parseFixed("1.3") is
   * 1331, so a row value of 5 (51 after scaling) gives an offset of 66 after one row and 152 after
   * two.
   */
  private int curveFactor = parseFixed("1.3");
  private int scrollX;               // Horizontal parallax scroll
  /**
   * Signed byte from the track file, read as a percentage. Positive values brighten the far colors
   * and sprites, and negative ones darken them.
   */
  private int hillScale;             // Brightness adjustment in percent

  private int skyColor;              // Sky color above the horizon (packed RGB)
  private int skyR;                  // Ground gradient end red (10-bit fixed-point)
  private int skyG;                  // Ground gradient end green (10-bit fixed-point)
  private int skyB;                  // Ground gradient end blue (10-bit fixed-point)
  private int skyFarR;               // Ground gradient start red, brightness-adjusted
  private int skyFarG;               // Ground gradient start green, brightness-adjusted
  private int skyFarB;               // Ground gradient start blue, brightness-adjusted
  private int roadR;                 // Road panel red
  private int roadG;                 // Road panel green
  private int roadB;                 // Road panel blue

  /**
   * Size of the options image. It is also used to raise the dials and the gear digit above that
   * image.
   */
  private int optionsWidth;
  private int optionsHeight;
  /**
   * Gates for the centre dashes and the road surface quads in the race view.
   */
  private boolean showDashes = true;
  private boolean showTrackLines = true;

  private int countdown;             // Countdown counter (3, 2, 1, 0, -1)
  private int slideX;                // Countdown/finish sprite slide offset
  private int fpsLast;               // Last recorded FPS value
  private int fpsCounter;            // Frames since last FPS reading
  private int carIndex;              // Selected car type index
  private int levelNumber;           // Current level number
  private int digitWidth = 5;        // Digit sprite width for HUD
  private int digitHeight = 7;       // Digit sprite height for HUD
  private int digitPad = 2;          // Horizontal offset to a digit's center

  private long startMillis;          // FPS timer start
  private long raceStartMillis;      // Race timer start (epoch millis)
  private long pauseMillis;          // Pause timestamp for race timer adjustment
  public int totalTime;              // Cumulative race time in timer units (1/100s)
  private int elapsedTime;           // Current race elapsed time in timer units (1/100s)

  public boolean accelerate;         // Accelerate key held
  public boolean brake;              // Brake key held
  public boolean steerLeft;          // Steer-left key held
  public boolean steerRight;         // Steer-right key held
  public boolean leftPressed;        // Left key held while racing (also accelerates)
  public boolean rightPressed;       // Right key held while racing (also accelerates)
  public boolean startDelayed;       // Startup delay pending after showNotify

  /**
   * Worker running run(). showNotify creates a new one when none exists or the old one has ended.
   */
  private Thread gameThread;
  /**
   * Loop flag for run. Clearing it ends the loop at its next check, after which run acts on state.
   */
  private boolean running2;
  /**
   * When true, the race view draws frame counters and run refreshes fpsLast about once a second.
   */
  private boolean showFps = false;

  // Sound array indices: 0=beep_mid (countdown), 1=beep_high (GO), 2=melody (finish)
  public Object[] sounds;
  /**
   * Handshake with paint: run sets this after each update and sleeps in 30 ms steps until
   * drawOverlay clears it. The next update therefore starts only after the last frame was drawn,
   * or after running2 drops.
   */
  private boolean frameReady;
  private int frameDelta;            // Delta-time multiplier (1024 = 1 second equivalent)
  private int updateMs;              // Last update duration in ms
  private int frameMs;               // Last frame duration in ms
  private int pendingKey = -1;       // Result of matchKeyCode, -1 if none
  public int offsetX2;               // Table scroll offset X
  public int offsetY2;               // Table scroll offset Y
    static { CalraRel.classLoaded("bh"); }

  /**
   * Loads only the preview car image. An IOException is swallowed and leaves miniImage null, and
   * the preview drawing then ends early through its NullPointerException catch.
   */
  public RallyCanvas() {

      try {
          miniImage = CalraRel.createImage("/mini.png", "bh");
      } catch (IOException e) {

      }
  }

  /**
   * Caches the canvas size and centers, registers four key-code names through addKeyCodes, then
   * creates one MIDI player per sound in the order countdown beep, GO beep, finish melody. A
   * player whose creation throws leaves its slot null, and one whose realize throws stays in its
   * slot unrealized. Either way the loop goes on to the next sound.
   */
  public final void updateGauge(Gauge gauge) {
    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = (screenWidth >> 1);
    centerY = (screenHeight >> 1);
    addKeyCodes("tracker");
    addKeyCodes("3tracker");
    addKeyCodes("4tracker");
    addKeyCodes("5tracker");
    sounds = new Object[3];
    String[] sounds_path = {"/BeepMed.mid", "/BeepHigh.mid", "/WonMelody.mid"};
    for (int i = 0; i < sounds.length; i++) {
      try {
        sounds[i] = Manager.createPlayer(CalraRel.getResourceAsStream(getClass(), sounds_path[i], "bh"), "audio/midi");
        ((Player)sounds[i]).realize();
      } catch (Exception e) {}
    }
  }

  /**
   * Drops the race sprites by clearing each slot and then the array, so the images can be garbage
   * collected. The loop bounds (3 by 6 trees, 2 by 6 cars, 7 steering frames) match the sizes
   * allocated in the second loading pass. optionsImage, miniImage and the preview images are not
   * touched here.
   */
  public final void onFinish() {
    if (treeImages != null) {
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 6; j++) treeImages[i][j] = null;
        treeImages[i] = null;
      }
      treeImages = null;
    }
    if (carImages != null) {
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 6; j++) carImages[i][j] = null;
        carImages[i] = null;
      }
      carImages = null;
    }
    if (carFrames != null) {
      for (int i = 0; i < 7; i++) carFrames[i] = null;
      carFrames = null;
    }
    if (countdownImages != null) {
      for (int i = 0; i < countdownImages.length; i++) countdownImages[i] = null;
      countdownImages = null;
    }
    if (digitImages != null) {
      for (int i = 0; i < digitImages.length; i++) digitImages[i] = null;
      digitImages = null;
    }
    mountainImage = null;
    trackBanner = null;
    playerDot = null;
    opponentDot = null;
    gaugeLeft = null;
    gaugeRight = null;
    finishImage = null;
  }

  /**
   * Drops the track tables, road window, camera matrices, particle buffers and minimap points. It
   * also forgets the worker thread, so showNotify will start a fresh one. After this the first
   * loading pass must run before the second, because the second reads the segment tables.
   */
  public final void onCleanup() {
    if (roadSides != null) {
      for (int i = 0; i < roadSides.length; i++) roadSides[i] = null;
      roadSides = null;
    }
    if (projectedPoints != null) {
      for (int i = 0; i < projectedPoints.length; i++) projectedPoints[i] = null;
      projectedPoints = null;
    }
    if (screenPoints != null) {
      for (int i = 0; i < screenPoints.length; i++) screenPoints[i] = null;
      screenPoints = null;
    }
    if (turnSegments != null) {
      for (int i = 0; i < turnSegments.length; i++) turnSegments[i] = null;
      turnSegments = null;
    }
    if (slopeSegments != null) {
      for (int i = 0; i < slopeSegments.length; i++) slopeSegments[i] = null;
      slopeSegments = null;
    }
    if (bumpSegments != null) {
      for (int i = 0; i < bumpSegments.length; i++) bumpSegments[i] = null;
      bumpSegments = null;
    }
    if (dipSegments != null) {
      for (int i = 0; i < dipSegments.length; i++) dipSegments[i] = null;
      dipSegments = null;
    }
    if (sampledRoad != null) {
      for (int i = 0; i < sampledRoad.length; i++) sampledRoad[i] = null;
      sampledRoad = null;
    }
    if (cameraMatrix != null) {
      for (int i = 0; i < cameraMatrix.length; i++) cameraMatrix[i] = null;
      cameraMatrix = null;
    }
    if (prevMatrix != null) {
      for (int i = 0; i < prevMatrix.length; i++) prevMatrix[i] = null;
      prevMatrix = null;
    }
    particlesA = null;
    particlesB = null;
    trackPoints = null;
    gameThread = null;
  }

  /**
   * Any entry other than state 2 starts a new championship: level 0, seven opponents with no
   * accumulated times and a zero total time.
   */
  public final void onProgress(int progress, Gauge gauge) {
        if (state != 2) {
            levelNumber = 0;
            opponentCount = 7;
            state = 1;
            opponentTimes = null;
            totalTime = 0;
        }
        // After a reset this runs the first pass. When state was already 2 it runs the sprite and
        // race setup pass for the current level instead.
        loadLevel(gauge);
  }

  /**
   * Two-pass loader selected by state. In state 1 it reads /track<levelNumber>.trk, the preview
   * images and the minimap, and any exception in the outer block turns state into 9. In state 2 it
   * frees the preview images, loads race sprites, derives camera and car constants, fills the
   * first ten road rows and the opponents, primes one racing update and leaves state 3 for the
   * countdown. Each pass reports progress to the gauge from 0 to 100.
   */
  public final void loadLevel(Gauge gauge) {
        if (state == 1) {
            System.gc();
            try {
                // Level numbers map straight to file names, so level 0 reads /track0.trk. A stream
                // that cannot be read throws and lands in the catch below.
                DataInputStream dataInputStream = new DataInputStream(CalraRel.getResourceAsStream(getClass(), new StringBuffer().append("/track").append(levelNumber).append(".trk").toString(), "bh"));
                gauge.setValue(10);
                // First field, the particle style. The reads that follow must stay in exactly this
                // order because the file has no field tags: four color ints, hillScale, two UTF
                // names and four segment tables.
                byte skyType = dataInputStream.readByte();
                hasSparks = false;
                hasRivalSparks = false;
                if (skyType == 1) {
                    hasSparks = true;
                } else if (skyType == 2) {
                    hasRivalSparks = true;
                }
                skyColor = dataInputStream.readInt();
                int skyFarColor = dataInputStream.readInt();
                int roadColor = dataInputStream.readInt();
                // The fourth int is read only to move past it; nothing uses its value.
                dataInputStream.readInt();
                hillScale = dataInputStream.readByte();
                int sr = (skyColor >> 16) & 0xFF;
                int sg = (skyColor >> 8) & 0xFF;
                int sb = skyColor & 0xFF;
                // Each sky channel grows by hillScale percent, computed in 10-bit steps. Example:
                // channel 200 with hillScale 10 gives (10 << 10) / 100 = 102 and 200 * 102 >> 10 =
                // 19, so 219; with hillScale -20 it drops to 160. Results below 0 are clamped to
                // 0.
                sr += (sr * ((hillScale << 10) / 100) >> 10);
                sg += (sg * ((hillScale << 10) / 100) >> 10);
                sb += (sb * ((hillScale << 10) / 100) >> 10);
                if (sr < 0) sr = 0;
                if (sg < 0) sg = 0;
                if (sb < 0) sb = 0;
                skyColor = sr << 16 | sg << 8 | sb;
                // The far ground color becomes the gradient end in 10-bit fixed point, so the
                // per-band steps can carry fractions.
                skyR = ((skyFarColor >> 16) & 0xFF) << 10;
                skyG = ((skyFarColor >> 8) & 0xFF) << 10;
                skyB = (skyFarColor & 0xFF) << 10;
                // The gradient start is the same color brightened by hillScale percent. Example:
                // channel 100 with hillScale 10 gives 102400 + 100 * 102 = 112600, which draws as
                // 109.
                skyFarR = skyR + (skyR >> 10) * ((hillScale << 10) / 100);
                skyFarG = skyG + (skyG >> 10) * ((hillScale << 10) / 100);
                skyFarB = skyB + (skyB >> 10) * ((hillScale << 10) / 100);
                // The road color stays in plain 8-bit channels; fillSpan applies hillScale per row
                // instead.
                roadR = (roadColor >> 16) & 0xFF;
                roadG = (roadColor >> 8) & 0xFF;
                roadB = (roadColor & 0xFF);
                gauge.setValue(20);
                // Image failures here are swallowed, so a missing preview or mountain picture
                // leaves its field null and parsing goes on to the segment tables.
                try {
                    levelImages = new Image[]{miniImage};
                    gauge.setValue(30);
                    // Two 9x9 icons sit side by side in one sprite sheet and are cut at x 0 and x
                    // 9.
                    byte[] attrib_data = readBytes(CalraRel.getResourceAsStream(getClass(), "/attrib.bsi", "bh"));
                    barIconLow = createPngImage(cropSprite(attrib_data, 0, 0, 9, 9));
                    barIconHigh = createPngImage(cropSprite(attrib_data, 9, 0, 9, 9));
                    System.gc();
                    titleImage = CalraRel.createImage(new StringBuffer().append("/").append(dataInputStream.readUTF()).append(".png").toString(), "bh");
                    gauge.setValue(40);
                    // The second UTF string names the mountain sprite. If readBytes yields null,
                    // the shared /mountains.bsi is used instead.
                    byte[] bsi_data = readBytes(CalraRel.getResourceAsStream(getClass(), new StringBuffer().append("/").append(dataInputStream.readUTF()).append(".bsi").toString(), "bh"));
                    if (bsi_data == null) {
                        bsi_data = readBytes(CalraRel.getResourceAsStream(getClass(), "/mountains.bsi", "bh"));
                    }
                    mountainImage = createPngImage(adjustBrightness(bsi_data, hillScale));
                    System.gc();
                }
                catch (Exception e) {}
                gauge.setValue(60);
                // Four tables follow, each an int count and then that many pairs of signed bytes
                // (value, length), in the order turns, slopes, left scenery, right scenery.
                turnSegments = new int[dataInputStream.readInt()][2];
                for (int i = 0; i < turnSegments.length; i++) {
                    turnSegments[i][0] = dataInputStream.readByte();
                    turnSegments[i][1] = dataInputStream.readByte();
                }
                slopeSegments = new int[dataInputStream.readInt()][2];
                for (int i = 0; i < slopeSegments.length; i++) {
                    slopeSegments[i][0] = dataInputStream.readByte();
                    slopeSegments[i][1] = dataInputStream.readByte();
                }
                bumpSegments = new int[dataInputStream.readInt()][2];
                for (int i = 0; i < bumpSegments.length; i++) {
                    bumpSegments[i][0] = dataInputStream.readByte();
                    bumpSegments[i][1] = dataInputStream.readByte();
                }
                dipSegments = new int[dataInputStream.readInt()][2];
                for (int i = 0; i < dipSegments.length; i++) {
                    dipSegments[i][0] = dataInputStream.readByte();
                    dipSegments[i][1] = dataInputStream.readByte();
                }
                dataInputStream.close();
            }
            catch (Exception e) {
                // Any failure while reading the track, including a stream that cannot be opened,
                // marks the level as failed. The minimap is then skipped, and the standings view
                // draws with the caption for state 9.
                state = 9;
            }
            gauge.setValue(70);
            if (state != 9) {
                // Track length in units, taken before pass 2 multiplies the lengths by 10. It must
                // be positive, because the minimap scale divides by it.
                trackLength = 0;
                for (int i = 0; i < turnSegments.length; i++) {
                    trackLength += turnSegments[i][1];
                }
                System.gc();
                // The minimap spans 819/1024 of the screen width: 176 pixels give 176 * 819 >> 10
                // = 140.
                int width = (screenWidth * 819) >> 10;
                int height = 1;
                int minHeight = 0;
                trackOriginX = (screenWidth - width) / 2;
                trackOriginY = mm.lineHeight + 4;
                int lengthUnits = trackLength;
                // Step length per track unit in 10-bit fixed point, chosen so a track without
                // bends would span width - 2 pixels. Example: width 140 and length 30 give (138 <<
                // 10) / 30 = 4710, about 4.6 pixels per unit.
                int scale = ((width - 2) << 10) / lengthUnits;
                int angleInt = 0;
                int squiggleMaxX = 0;
                int squiggleMaxY = 0;
                // First walk: turns the heading by each unit's turn value (multiplied by 17 before
                // sin and cos) and sums the steps, giving the end point's offset from the start.
                // Only that offset is kept, to find the rotation that follows.
                for (int i = 0; i < turnSegments.length; i++) {
                    for (int j = 0; j < turnSegments[i][1]; j++) {
                        angleInt += turnSegments[i][0];
                        squiggleMaxX += scale *  cos(angleInt * 17) >> 10;
                        squiggleMaxY += scale *  sin(angleInt * 17) >> 10;
                    }
                }
                trackPoints = new int[lengthUnits * 2];
                int pIdx = 0;
                // Rotate the track so that its start and end lie on one horizontal line
                angleInt = - atan((squiggleMaxY << 10) / squiggleMaxX) / 17;
                // The walk starts at x 1024, one pixel in fixed point. Each stored point is the
                // position after that unit's step, kept as whole pixels.
                int pointX = 1024;
                int pointY = 0;
                for (int i = 0; i < turnSegments.length; i++) {
                    for (int j = 0; j < turnSegments[i][1]; j++) {
                        angleInt += turnSegments[i][0];
                        pointX += scale *  cos(angleInt * 17) >> 10;
                        pointY += scale *  sin(angleInt * 17) >> 10;
                        trackPoints[pIdx * 2] = pointX >> 10;
                        trackPoints[pIdx * 2 + 1] = pointY >> 10;
                        // The vertical extent is tracked during the walk. height starts at 1 and
                        // minHeight at 0, so y 0 is always inside the range.
                        minHeight = Math.min(minHeight, trackPoints[pIdx * 2 + 1]);
                        height = Math.max(height, trackPoints[pIdx * 2 + 1]);
                        pIdx++;
                    }
                }
                gauge.setValue(80);
                // Margins of 3 pixels above and 4 below keep the end bars (from −3 to +4 around a
                // point, the end excluded) inside the bitmap. After the shift every y is at least 3.
                minHeight -= 3;
                // Example: points with y from -5 to 12 give minHeight -8 after the margin, height
                // 12 + 8 + 4 = 24 and shifted y values from 3 to 20. A bar reaching y + 4 = 24,
                // which is excluded, therefore still fits.
                height += -minHeight;
                height += 4;
                for (int i = 0; i < lengthUnits; i++) {
                    trackPoints[i * 2 + 1] -= minHeight;
                }
                // One byte per pixel follows a 17-byte header. plotLine finds the pixel start from
                // bytes 0 and 1 as 15 + 2 = 17, and the row width from bytes 2 and 3.
                byte[] image = new byte[17 + (width * height)];
                image[0] = 0;
                image[1] = (byte)15;
                image[2] = (byte)((width >> 8) & 0xFF);
                image[3] = (byte)(width & 0xFF);
                image[4] = (byte)((height >> 8) & 0xFF);
                image[5] = (byte)(height & 0xFF);
                image[6] = (byte)195;
                image[7] = (byte)3;
                image[11] = (byte)255;
                image[12] = (byte)255;
                image[13] = (byte)255;
                // Drawing order matters. The value-2 outline goes first: three start bars, lines
                // one pixel above and below the path, and three end bars. The value-1 centre line
                // and shorter end marks go last, so they overwrite the outline's middle.
                plotLine(trackPoints[0] - 1, trackPoints[1] - 3, trackPoints[0] - 1, trackPoints[1] + 4, image, 2);
                plotLine(trackPoints[0], trackPoints[1] - 3, trackPoints[0], trackPoints[1] + 4, image, 2);
                plotLine(trackPoints[0] + 1, trackPoints[1] - 3, trackPoints[0] + 1, trackPoints[1] + 4, image, 2);
                for (int i = 0; i < lengthUnits - 1; i++) {
                    plotLine(trackPoints[i * 2], trackPoints[i * 2 + 1] - 1, trackPoints[(i + 1) * 2], trackPoints[(i + 1) * 2 + 1] - 1, image, 2);
                    plotLine(trackPoints[i * 2], trackPoints[i * 2 + 1] + 1, trackPoints[(i + 1) * 2], trackPoints[(i + 1) * 2 + 1] + 1, image, 2);
                }
                plotLine(trackPoints[(lengthUnits - 1) * 2] - 1, trackPoints[(lengthUnits - 1) * 2 + 1] - 3, trackPoints[(lengthUnits - 1) * 2] - 1, trackPoints[(lengthUnits - 1) * 2 + 1] + 4, image, 2);
                plotLine(trackPoints[(lengthUnits - 1) * 2], trackPoints[(lengthUnits - 1) * 2 + 1] - 3, trackPoints[(lengthUnits - 1) * 2], trackPoints[(lengthUnits - 1) * 2 + 1] + 4, image, 2);
                plotLine(trackPoints[(lengthUnits - 1) * 2] + 1, trackPoints[(lengthUnits - 1) * 2 + 1] - 3, trackPoints[(lengthUnits - 1) * 2] + 1, trackPoints[(lengthUnits - 1) * 2 + 1] + 4, image, 2);
                plotLine(trackPoints[0], trackPoints[1] - 2, trackPoints[0], trackPoints[1] + 3, image, 1);
                for (int i = 0; i < lengthUnits - 1; i++) {
                    plotLine(trackPoints[i * 2], trackPoints[i * 2 + 1], trackPoints[(i + 1) * 2], trackPoints[(i + 1) * 2 + 1], image, 1);
                }
                plotLine(trackPoints[(lengthUnits - 1) * 2], trackPoints[(lengthUnits - 1) * 2 + 1] - 2, trackPoints[(lengthUnits - 1) * 2], trackPoints[(lengthUnits - 1) * 2 + 1] + 3, image, 1);
                gauge.setValue(90);
                // The finished byte buffer becomes the minimap image drawn in both the preview and
                // the race view.
                trackBanner = createPngImage(image);
                System.gc();
            }
            gauge.setValue(100);
        }
        else if (state == 2) {
            // Preview-only images are released first. After this pass the preview screen cannot be
            // drawn again without rerunning the first pass.
            for (int i = 0; i < levelImages.length; i++) levelImages[i] = null;
            levelImages = null;
            barIconLow = null;
            barIconHigh = null;
            titleImage = null;
            System.gc();
            try {
                treeImages = new Image[3][6];
                for (int j = 0; j < 3; j++) {
                    // Tree sheets are /tree1.bsi to /tree3.bsi. The "s" variant is chosen for
                    // particle style 2, or when the far ground color is 255 in every channel.
                    byte[] temp = readBytes(CalraRel.getResourceAsStream(getClass(), new StringBuffer().append("/tree").append(j + 1).append(((hasRivalSparks) || (((skyR >> 10) == 255) && ((skyG >> 10) == 255) && ((skyB >> 10) == 255)) ? "s" : "")).append(".bsi").toString(), "bh"));
                    // A missing sheet reuses the previous type's six sprites. /tree1 therefore has
                    // to load, so that the copy from index j - 1 has a source.
                    if (temp != null) {
                        treeImages[j][0] = createPngImage(temp);
                        gauge.setValue(10);
                        int w = treeImages[j][0].getWidth();
                        int h = treeImages[j][0].getHeight();
                        int hs = hillScale;
                        // Brightness fades from the full hillScale on the smallest sprite toward
                        // zero on larger ones. With hillScale 30, levels 5 to 1 get 30, 25, 20, 15
                        // and 10, and level 0 keeps the unadjusted sheet.
                        int mult = -hs / 6;
                        for (int i = 0; i < 5; i++) {
                            // Scale factor (i + 1) / 6 in 10-bit fixed point, from 170 to 853. A
                            // 60-pixel-wide tree becomes 9 pixels at level 5 and 49 at level 1.
                            int iw = ((i + 1) << 10) / 6;
                            treeImages[j][5-i] = createPngImage(adjustBrightness(scaleSprite(temp, (w * iw) >> 10, (h * iw) >> 10), hs));
                            hs += mult;
                            System.gc();
                            gauge.setValue(10 + ((35 * iw) >> 10));
                        }
                        System.gc();
                    }
                    else {
                        for (int i = 0; i < 6; i++) {
                            treeImages[j][i] = treeImages[j - 1][i];
                        }
                    }
                }
                // Opponent cars get the same six size and brightness levels, from /car0.bsi and
                // /car1.bsi. The gauge runs from 45 to about 79 over this loop.
                carImages = new Image[2][6];
                for (int j = 0; j < 2; j++) {
                    byte[] data = readBytes(CalraRel.getResourceAsStream(getClass(), new StringBuffer().append("/car").append(j).append(".bsi").toString(), "bh"));
                    carImages[j][0] = createPngImage(data);
                    int w = carImages[j][0].getWidth();
                    int h = carImages[j][0].getHeight();
                    int brightness = hillScale;
                    int step = -brightness / 6;
                    for (int k = 0; k < 5; k++) {
                        int tex = ((k + 1) << 10) / 6;
                        carImages[j][5-k] = createPngImage(adjustBrightness(scaleSprite(data, (w * tex) >> 10, (h * tex) >> 10), brightness));
                        brightness += step;
                        System.gc();
                        gauge.setValue(45 + ((35 * tex) >> 10));
                    }
                    System.gc();
                }
                // Seven steering frames. Index 3 is the straight sprite, 2 to 0 are this car's
                // left-turn sheets with a growing turn, and 4 to 6 are their mirrored copies.
                // Drawing picks 3 + steerAngle / ((steerMax << 10) / 3).
                carFrames = new Image[7];
                carFrames[3] = carImages[carIndex][0];
                for (int j = 1; j < 4; j++) {
                    byte[] data = readBytes(CalraRel.getResourceAsStream(getClass(), new StringBuffer().append("/carLeft").append(carIndex).append("").append(j).append(".bsi").toString(), "bh"));
                    carFrames[3 - j] = createPngImage(data);
                    // mirrorFrames flips the buffer in place and returns it, so the left frame
                    // must be created before this call.
                    carFrames[3 + j] = createPngImage(mirrorFrames(data, new int[]{1}));
                    System.gc();
                }
                optionsImage = CalraRel.createImage("/Options.png", "bh");
                optionsWidth = optionsImage.getWidth();
                optionsHeight = optionsImage.getHeight();
                // Two 25x25 dials sit side by side in one sheet. Each dial's layout values are
                // derived right after its crop.
                byte[] dials = readBytes(CalraRel.getResourceAsStream(getClass(), "/dials.bsi", "bh"));
                gaugeLeft = createPngImage(cropSprite(dials, 0, 0, 25, 25));
                dialWidth = gaugeLeft.getWidth();
                dialTotalHeight = gaugeLeft.getHeight() + optionsHeight;
                dialOffsetX = dialWidth / 2 - 3;
                dialCenterX = dialWidth / 2;
                dialCenterY = (dialTotalHeight - optionsHeight) / 2;
                // The left dial is the first crop and the right dial the second.
                gaugeRight = createPngImage(cropSprite(dials, 25, 0, 25, 25));
                gaugeWidth = gaugeRight.getWidth();
                gaugeHeight = gaugeRight.getHeight() + optionsHeight;
                gaugeOffsetX = gaugeWidth / 2 - 3;
                gaugeCenterX = gaugeWidth / 2;
                gaugeCenterY = (gaugeHeight - optionsHeight) / 2;
                System.gc();
                gauge.setValue(90);
                // Countdown digits 1 to 3 are cut at x 18, 36 and 54 from 18x20 cells, and slot 0
                // holds the separate GO image. countdownImages[countdown] therefore shows 3, 2, 1
                // and GO.
                byte[] startData = readBytes(CalraRel.getResourceAsStream(getClass(), "/start.bsi", "bh"));
                countdownImages = new Image[4];
                for (int p = 1; p < countdownImages.length; p++) {
                    countdownImages[p] = createPngImage(cropSprite(startData, p * 18, 0, 18, 20));
                }
                countdownImages[0] = CalraRel.createImage("/go.png", "bh");
                finishImage = CalraRel.createImage("/finish.png", "bh");
                System.gc();
                byte[] dots = readBytes(CalraRel.getResourceAsStream(getClass(), "/dots.bsi", "bh"));
                playerDot = createPngImage(cropSprite(dots, 0, 0, 7, 7));
                opponentDot = createPngImage(cropSprite(dots, 7, 0, 7, 7));
                System.gc();
                // Seventeen glyphs in the order 0 to 9, ':', then R, S, T, N, D and H at 11 to 16;
                // the race HUD indexes them by these positions. The sheet path cuts glyph i at x 4
                // * i with digitWidth columns. The font path takes the glyphs from mm.fontImages
                // and resizes the HUD cells to the font.
                if (mm.useDigitSprites) {
                    byte[] data = readBytes(CalraRel.getResourceAsStream(getClass(), "/digits.bsi", "bh"));
                    digitImages = new Image[17];
                    for (int i = 0; i < digitImages.length; i++) digitImages[i] = createPngImage(cropSprite(data, 4 * i, 0, digitWidth, 7));
                } else {
                    digitImages = new Image[17];
                    String[] glyphs = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ":", "R", "S", "T", "N", "D", "H"};
                    for (int i = 0; i < digitImages.length; i++) digitImages[i] = mm.fontImages[encodeText(glyphs[i], mm.charMap).charAt(0)];
                    digitWidth = mm.fontImages[encodeText("H", mm.charMap).charAt(0)].getWidth();
                    digitHeight = mm.lineHeight;
                    digitPad = digitWidth / 2;
                }
                System.gc();
            } catch (IOException e) {}
            // An IOException above leaves the later sprites null. The setup below still runs and
            // needs carFrames[3] and treeImages[0][0].
            System.gc();
            // Camera constants in 10-bit fixed point. With the constants shown, the first two
            // lines give 3584 and then 1048576 / 3584 = 292. camDistK is then 512 * 292 >> 10 =
            // 146, and viewWidth is screenWidth * 146, which is 25696 for a 176-pixel screen.
            int curveSegs = (0x100000 / parseFixed("0.125") - 1024 << 10) / 2048;
            curveSegs = 0x100000 / curveSegs;
            int fullAngle = 1530 - atan(curveSegs) << 1;
            int camDistK = ((512 * curveSegs) >> 10);
            viewWidth = screenWidth * camDistK;
            viewHeight = screenHeight * camDistK;
            // Camera distance and height both come from camDistK through sin and cos. cameraAngle
            // aims the view using the atan of the height over the distance, and cameraSin and
            // cameraCos cache that angle for the matrix.
            int camDist = ((camDistK + cos(510)) * sin(510)) >> 10;
            cameraRadius = camDist;
            int camH = -(((camDistK + cos(510)) * cos(510)) >> 10);
            cameraHeight = camH + 1024;
            cameraAngle = (fullAngle >> 1) - (atan((-cameraHeight << 10) / cameraRadius) + fullAngle - 1530);
            cameraSin = sin(-cameraAngle);
            cameraCos = cos(-cameraAngle);
             // Rows 1 and 2 rotate y and z by cameraAngle. Row 3 moves the camera back by
             // cameraRadius and up by cameraHeight, expressed in the rotated frame; the racing
             // update rewrites it every frame.
             cameraMatrix = new int[][]{{1024, 0, 0, 0}, {0, cameraCos, cameraSin, 0}, {0, -cameraSin, cameraCos, 0}, {0, ((-cameraRadius * cameraCos) >> 10) + ((-cameraHeight * -cameraSin) >> 10), ((-cameraRadius * cameraSin) >> 10) + ((-cameraHeight * cameraCos) >> 10), 1024}};
             prevMatrix = new int[][]{{cameraMatrix[0][0], cameraMatrix[0][1], cameraMatrix[0][2], cameraMatrix[0][3]}, {cameraMatrix[1][0], cameraMatrix[1][1], cameraMatrix[1][2], cameraMatrix[1][3]}, {cameraMatrix[2][0], cameraMatrix[2][1], cameraMatrix[2][2], cameraMatrix[2][3]}, {cameraMatrix[3][0], cameraMatrix[3][1], cameraMatrix[3][2], cameraMatrix[3][3]}};
             // Car constants. brakeRate is 51200 and coastRate 12800 per second in speed units, so
             // full throttle (102400) brakes to zero in 2 seconds and coasts to zero in 8.
             topSpeed = carSpecs[carIndex][0];
             accel = carSpecs[carIndex][1];
             steerMax = carSpecs[carIndex][2];
             brakeRate = (maxSpeed << 10) / 2;
             steerStep = steerMax;
             coastRate = (maxSpeed << 10) / 8;
             // Car half width in world units: the sprite width over the projection scale, times
             // parseFixed("0.1") = 102. Example: a 30-pixel sprite with viewWidth 25696 gives (30
             // << 20) / 25696 = 1224, then 1224 * 102 >> 10 = 121.
             carHalfWidth = ((carFrames[3].getWidth() << 20) / viewWidth) * parseFixed("0.1") >> 10;
             collisionHalf = carHalfWidth / 2;
             // Tree width in the same way, with parseFixed("0.15") = 153 as an extra factor. A
             // 40-pixel tree with viewWidth 25696 gives 243 before the final factor and 24 after
             // it.
             obstacleWidth = ((treeImages[0][0].getWidth() << 10) * parseFixed("0.15")) / viewWidth * parseFixed("0.1") >> 10;
             obstacleHalf = obstacleWidth / 2;
             roadSides = new int[10][4];
             projectedPoints = new int[10][4];
             screenPoints = new int[10][4];
             // Road half width in car half widths: 6 on difficulty 0, 5 on 1 and 4 on 2.
             trackHalfWidth = carHalfWidth * (6 - mm.difficulty);
             // 1024 / 9 = 113 world units per segment, so the ten rows start at depths 0 to 1017.
             segmentLength = parseFixed("1") / 9;
             for (int i = 0; i < 10; i++) {
                 roadSides[i][0] = -trackHalfWidth;
                 roadSides[i][1] = trackHalfWidth;
                 roadSides[i][2] = 0;
                 roadSides[i][3] = i * segmentLength;
             }
             // Each track unit becomes ten segments. This must happen exactly once per table read;
             // rerunning this pass without the first pass would stretch the track again.
             for (int i = 0; i < turnSegments.length; i++) turnSegments[i][1] *= 10;
             for (int i = 0; i < slopeSegments.length; i++) slopeSegments[i][1] *= 10;
             for (int i = 0; i < bumpSegments.length; i++) bumpSegments[i][1] *= 10;
             for (int i = 0; i < dipSegments.length; i++) dipSegments[i][1] *= 10;
             // Cursors start at each table's first entry. The remaining counters count segments
             // and already include the factor of 10.
             turnIndex = 0;
             turnRemaining = turnSegments[turnIndex][1];
             slopeIndex = 0;
             slopeRemaining = slopeSegments[slopeIndex][1];
             bumpIndex = 0;
             bumpRemaining = bumpSegments[bumpIndex][1];
             dipIndex = 0;
             dipRemaining = dipSegments[dipIndex][1];
             sampleCounter = 0;
             // Initial window: each row takes the current turn and slope values and consumes one
             // segment from every table. Trees go only where sampleCounter wraps to 0, which with
             // interval 4 means rows 3 and 7; the other rows keep 0 from the new array.
             sampledRoad = new int[10][4];
             for (int i = 0; i < 10; i++) {
                 sampledRoad[i][0] = turnSegments[turnIndex][0];
                 turnRemaining--;
                 if (turnRemaining == 0) {
                     turnIndex++;
                     turnRemaining = turnSegments[turnIndex][1];
                 }
                 sampledRoad[i][1] = slopeSegments[slopeIndex][0];
                 slopeRemaining--;
                 if (slopeRemaining == 0) {
                     slopeIndex++;
                     slopeRemaining = slopeSegments[slopeIndex][1];
                 }
                 sampleCounter++;
                 if (sampleCounter == sampleInterval) sampleCounter = 0;
                 if (sampleCounter == 0) sampledRoad[i][2] = bumpSegments[bumpIndex][0];
                 bumpRemaining--;
                 if (bumpRemaining == 0) {
                     bumpIndex++;
                     bumpRemaining = bumpSegments[bumpIndex][1];
                 }
                 if (sampleCounter == 0) sampledRoad[i][3] = dipSegments[dipIndex][0];
                 dipRemaining--;
                 if (dipRemaining == 0) {
                     dipIndex++;
                     dipRemaining = dipSegments[dipIndex][1];
                 }
             }
             // Every opponent uses car type 1, that is, carImages[1].
             int[] carTypes = {1, 1, 1, 1, 1, 1, 1};
             opponents = new int[opponentCount][12];
             if (opponentTimes == null) {
                 opponentTimes = new int[opponentCount];
             }
             for (int i = 0; i < opponentCount; i++) {
                 // Odd opponents start in the right lane and even ones in the left, each half of
                 // trackHalfWidth from the middle.
                 if ((i & 1) > 0) opponents[i][0] = trackHalfWidth / 2;
                 else opponents[i][0] = -trackHalfWidth / 2;
                 // Staggered start: opponent 0 begins at segment opponentCount, the last one at
                 // segment 1, and the player at 0.
                 opponents[i][2] = opponentCount - i;
                 // Planned finish time by difficulty. mm.difficulty must be 0, 1 or 2 here; any
                 // other value leaves column 5 at 0, and the division that follows throws.
                 // Example: trackLength 30 on difficulty 0 gives (30 << 10) / 512 = 60, so
                 // opponent 2 plans 80 minus randomInt(5), and later indexes plan slower runs.
                 switch (mm.difficulty) {
                     case 0:
                         opponents[i][5] = ((trackLength << 10) / parseFixed("0.5")) + (i * 10) - randomInt(5);
                         break;
                     case 1:
                         opponents[i][5] = ((trackLength << 10) / parseFixed("0.6")) + (i * 10) - randomInt(5);
                         break;
                     case 2:
                         opponents[i][5] = ((trackLength << 10) / parseFixed("0.7")) + (i * 10) - randomInt(5);
                         break;
                     default:
                         break;
                 }
                 // Per-second progress from the plan: a planned 80 gives (30 << 10) / 80 = 384
                 // units of column 1 per second.
                 opponents[i][6] = ((trackLength << 10) / opponents[i][5]);
                 opponents[i][7] = opponents[i][0];
                 // An opponent picks a new lane every 5 + randomInt(5) segments.
                 opponents[i][9] = 5 + randomInt(5);
                 opponents[i][11] = carTypes[i];
             }
             if (hasSparks) {
                 particlesA = new int[10 * 3 * 3];
                 // Every particle in this set gets the drift toRight * (layer + 1), so all drift
                 // the same way and layer 2 moves three times as fast as layer 0.
                 int toRight = randomInt(2) - 1;
                 for (int i = 0; i < 3; i++) {
                     for (int j = 0; j < 10; j++) {
                         particlesA[i * 10 * 3 + j * 3] = randomInt(screenWidth);
                         particlesA[i * 10 * 3 + j * 3 + 1] = randomInt(screenHeight);
                         particlesA[i * 10 * 3 + j * 3 + 2] = toRight * (i + 1);
                     }
                 }
             }
             if (hasRivalSparks) {
                 particlesB = new int[10 * 3 * 3];
                 for (int i = 0; i < 3; i++) {
                     for (int j = 0; j < 10; j++) {
                         particlesB[i * 10 * 3 + j * 3] = randomInt(screenWidth);
                         particlesB[i * 10 * 3 + j * 3 + 1] = randomInt(screenHeight);
                         // Each particle gets its own drift, randomInt(2 * (layer + 1)) - (layer +
                         // 1), whose span widens with the layer.
                         particlesB[i * 10 * 3 + j * 3 + 2] = randomInt((i + 1) << 1) - (i + 1);
                     }
                 }
             }
             // The player starts at segment 0 in the right lane and counts as last of eight until
             // the first position update.
             playerX = trackHalfWidth / 2;
             segmentFraction = 0;
             segmentIndex = 0;
             worldSpeed = 0;
             steerAngle = 0;
             gear = 1;
             speed = 0;
             nearestRival = 8;
             // Priming: one racing update projects the road and cars so the countdown has a
             // picture. It also starts the race clock, so raceStartMillis is reset to 0 afterwards
             // and the clock restarts on the first real racing update.
             state = 4;
             updateAndDraw(null);
             countdown = 3;
             slideX = 0;
             scrollX = 0;
             state = 3;
             gauge.setValue(100);
             startMillis = System.currentTimeMillis();
             raceStartMillis = 0;
             pauseMillis = 0;
             elapsedTime = 0;
        }
        System.gc();
        // Logs the free heap after loading, through CalraRel.out.
        CalraRel.out.println(Runtime.getRuntime().freeMemory());
  }

  /**
   * Moves to the next level of the same championship. It frees the last level's sprites and
   * tables, removes the player row that the finish appended (for example 8 rows back to 7
   * opponents) and runs the first pass. opponentTimes and totalTime carry over.
   */
  public final void onStart(Gauge gauge) {
      onFinish();
      onCleanup();
      levelNumber++;
      opponentCount--;
      state = 1;
      loadLevel(gauge);
  }

  /**
   * Writes the race in a fixed order that applyData reads back: level, car, opponentTimes, the
   * 10x4 road window, every opponent row, 22 int fields, two longs and two ints. With 7 opponents
   * that is 157 ints and 2 longs, 644 bytes. It needs a loaded race, since the arrays are read
   * without null checks, and returns null if writing throws.
   */
  public final byte[] loadData(Gauge gauge) {
        byte[] data = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            gauge.setValue(10);
            dataOutputStream.writeInt(levelNumber);
            dataOutputStream.writeInt(carIndex);
            for (int i = 0; i < opponentTimes.length; i++) {
                dataOutputStream.writeInt(opponentTimes[i]);
            }
            gauge.setValue(30);
            for (int i = 0; i < sampledRoad.length; i++) {
                for (int j = 0; j < sampledRoad[i].length; j++) {
                    dataOutputStream.writeInt(sampledRoad[i][j]);
                }
            }
            gauge.setValue(50);
            for (int i = 0; i < opponents.length; i++) {
                for (int j = 0; j < opponents[i].length; j++) {
                    dataOutputStream.writeInt(opponents[i][j]);
                }
            }
            gauge.setValue(70);
            dataOutputStream.writeInt(state);
            dataOutputStream.writeInt(place);
            dataOutputStream.writeInt(playerX);
            dataOutputStream.writeInt(segmentFraction);
            dataOutputStream.writeInt(prevPlayerX);
            dataOutputStream.writeInt(prevFraction);
            dataOutputStream.writeInt(nearestRival);
            dataOutputStream.writeInt(segmentIndex);
            dataOutputStream.writeInt(prevSegmentIndex);
            dataOutputStream.writeInt(turnIndex);
            dataOutputStream.writeInt(turnRemaining);
            dataOutputStream.writeInt(slopeIndex);
            dataOutputStream.writeInt(slopeRemaining);
            dataOutputStream.writeInt(bumpIndex);
            dataOutputStream.writeInt(bumpRemaining);
            dataOutputStream.writeInt(dipIndex);
            dataOutputStream.writeInt(dipRemaining);
            dataOutputStream.writeInt(sampleCounter);
            dataOutputStream.writeInt(speed);
            dataOutputStream.writeInt(gear);
            dataOutputStream.writeInt(steerAngle);
            dataOutputStream.writeInt(scrollX);
            dataOutputStream.writeLong(raceStartMillis);
            dataOutputStream.writeLong(pauseMillis);
            dataOutputStream.writeInt(totalTime);
            dataOutputStream.writeInt(elapsedTime);
            data = byteArrayOutputStream.toByteArray();
            gauge.setValue(90);
            return data;
        }
        catch (IOException ioException) {
            return data;
        }
  }

  /**
   * Restores a race from loadData's output. It reads the level and car, rebuilds the level with
   * both loading passes (which reset the opponents, the road window and state), then overwrites
   * those with the saved values in the same order. The closing update runs the branch of the
   * restored state, so the projection matches the restored positions.
   */
  public final void applyData(byte[] data, Gauge gauge) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        levelNumber = dataInputStream.readInt();
        carIndex = dataInputStream.readInt();
        state = 1;
        loadLevel(gauge);
        state = 2;
        loadLevel(gauge);
        for (int i = 0; i < opponentTimes.length; i++) {
            opponentTimes[i] = dataInputStream.readInt();
        }
        for (int i = 0; i < sampledRoad.length; i++) {
            for (int j = 0; j < sampledRoad[i].length; j++) {
                sampledRoad[i][j] = dataInputStream.readInt();
            }
        }
        for (int i = 0; i < opponents.length; i++) {
            for (int j = 0; j < opponents[i].length; j++) {
                opponents[i][j] = dataInputStream.readInt();
            }
        }
        state = dataInputStream.readInt();
        place = dataInputStream.readInt();
        playerX = dataInputStream.readInt();
        segmentFraction = dataInputStream.readInt();
        prevPlayerX = dataInputStream.readInt();
        prevFraction = dataInputStream.readInt();
        nearestRival = dataInputStream.readInt();
        segmentIndex = dataInputStream.readInt();
        prevSegmentIndex = dataInputStream.readInt();
        turnIndex = dataInputStream.readInt();
        turnRemaining = dataInputStream.readInt();
        slopeIndex = dataInputStream.readInt();
        slopeRemaining = dataInputStream.readInt();
        bumpIndex = dataInputStream.readInt();
        bumpRemaining = dataInputStream.readInt();
        dipIndex = dataInputStream.readInt();
        dipRemaining = dataInputStream.readInt();
        sampleCounter = dataInputStream.readInt();
        speed = dataInputStream.readInt();
        gear = dataInputStream.readInt();
        steerAngle = dataInputStream.readInt();
        scrollX = dataInputStream.readInt();
        raceStartMillis = dataInputStream.readLong();
        pauseMillis = dataInputStream.readLong();
        totalTime = dataInputStream.readInt();
        elapsedTime = dataInputStream.readInt();
        updateAndDraw(null);
  }

  /**
   * In race mode, a return during the countdown replays the countdown beep; in any other state
   * startDelayed makes run wait a second before its first update. A new worker starts when none
   * exists, or when the last one has ended and super.code is false. A live worker only gets
   * running2 set again, so its loop carries on.
   */
  public final void showNotify() {
      if (super.mode != 2) {
        super.showNotify();
        return;
      }
      if (state != 3) {
        startDelayed = true;
      } else {
        playSound(sounds[0]);
      }
      if ((gameThread == null) || ((!running2) && (!super.code) && (!gameThread.isAlive()))) {
        gameThread = new Thread(this);
        running2 = true;
        gameThread.start();
        return;
      }
      if (gameThread.isAlive()) {
        running2 = true;
      }
  }

  /**
   * Freezes the race clock. pauseMillis records the moment only if the clock has started and is
   * not already paused, and the next racing update adds the paused span to raceStartMillis.
   * Example: a start at 10000 ms, hide at 15000 and resume at 18000 give raceStartMillis 13000 and
   * 5000 ms elapsed, shown as 500.
   */
  public final void hideNotify() {
        if (raceStartMillis != 0L && pauseMillis == 0L) {
            pauseMillis = System.currentTimeMillis();
        }
        running2 = false;
  }

  /**
   * Clearing frameReady after drawing releases run's wait for the next update.
   */
  public final void drawOverlay(Graphics graphics) {
      updateAndDraw(graphics);
      frameReady = false;
  }

  /**
   * Outside race mode MenuCanvas paints; in race mode the race draws through drawOverlay.
   */
  public final void paint(Graphics graphics) {
      if (super.mode != 2) {
        super.paint(graphics);
        return;
      }
      drawOverlay(graphics);
  }

  /**
   * One entry point for both halves of a frame: with graphics null it advances the current state's
   * simulation by frameDelta, otherwise it draws that state. It is synchronized, so the worker's
   * update and the paint-time drawing never run over the shared arrays at once. Updates: 3
   * countdown, 4 racing, 5 finish roll-out, 6, 7, 9 and 11 table scrolling. Drawing: 1 preview, 6
   * race results, 7 and 9 standings, 11 scores, 2, 8 and 10 nothing, any other state the race
   * view.
   */
  private final synchronized void updateAndDraw(Graphics graphics) {
        if (graphics == null) {
            // The preview has nothing to simulate.
            if (state == 1) {
                return;
            }
            if (state == 3) {
                // The sprite slides one screen width per second of frameDelta; for example, 176
                // pixels and a 50 ms frame (frameDelta 51) add 176 * 51 >> 10 = 8 pixels. Each
                // full slide counts down once: 3, 2 and 1 with the normal beep, 0 (GO) with the
                // high beep, then -1 starts racing.
                slideX += ((screenWidth * frameDelta) >> 10);
                if (slideX >= screenWidth) {
                    slideX = 0;
                    countdown--;
                    if (countdown == -1) {
                        state = 4;
                    } else {
                        if (countdown == 0) {
                            playSound(sounds[1]);
                        } else {
                            playSound(sounds[0]);
                        }
                    }
                }
                // Particles fall a fixed 4 * (layer + 1) pixels per update, not scaled by
                // frameDelta, and wrap around both screen edges.
                if (hasSparks) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 10; j++) {
                            particlesA[i * 10 * 3 + j * 3 + 1] += 4 * (i + 1);
                            if (particlesA[i * 10 * 3 + j * 3 + 1] > screenHeight) {
                                particlesA[i * 10 * 3 + j * 3 + 1] -= screenHeight;
                            }
                            particlesA[i * 10 * 3 + j * 3] += particlesA[i * 10 * 3 + j * 3 + 2];
                            if (particlesA[i * 10 * 3 + j * 3] > screenWidth) {
                                particlesA[i * 10 * 3 + j * 3] -= screenWidth;
                            } else if (particlesA[i * 10 * 3 + j * 3] < 0) {
                                particlesA[i * 10 * 3 + j * 3] += screenWidth;
                            }
                        }
                    }
                }
                if (hasRivalSparks) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 10; j++) {
                            particlesB[i * 10 * 3 + j * 3 + 1] += (i + 1);
                            if (particlesB[i * 10 * 3 + j * 3 + 1] > screenHeight) {
                                particlesB[i * 10 * 3 + j * 3 + 1] -= screenHeight;
                            }
                            particlesB[i * 10 * 3 + j * 3] += particlesB[i * 10 * 3 + j * 3 + 2];
                            if (particlesB[i * 10 * 3 + j * 3] > screenWidth) {
                                particlesB[i * 10 * 3 + j * 3] -= screenWidth;
                            } else if (particlesB[i * 10 * 3 + j * 3] < 0) {
                                particlesB[i * 10 * 3 + j * 3] += screenWidth;
                            }
                        }
                    }
                }
                return;
            } else if (state == 4) {
                // Any matched key code other than -1 ends the race at once, with the same
                // bookkeeping as reaching the finish line. A positive code also replaces
                // levelNumber.
                if (pendingKey != -1) {
                    if (pendingKey > 0) {
                        levelNumber = pendingKey;
                    }
                    pendingKey = -1;
                    state = 5;
                    // Add the player as the last entry so it moves on with the opponents
                    int[][] opps = new int[opponentCount+1][12];
                    for (int i = 0; i < opponentCount; i++) {
                        for (int j = 0; j < opponents[i].length; j++) {
                            opps[i][j] = opponents[i][j];
                        }
                    }
                    opps[opponentCount][0] = playerX;
                    opps[opponentCount][1] = prevFraction;
                    opps[opponentCount][2] = prevSegmentIndex;
                    opps[opponentCount][6] = topSpeed;
                    opps[opponentCount][7] = opps[opponentCount][0];
                    opps[opponentCount][9] = 5 + randomInt(5);
                    opps[opponentCount][11] = carIndex;
                    opponents = opps;
                    opponentCount++;
                    slideX = 0;
                    // The race time joins the championship total. Then each opponent that raced,
                    // the appended player row excluded, adds its race time to its own total and is
                    // compared with the player.
                    totalTime += elapsedTime;
                    place = 1;
                    // Opponents still on the track get an extrapolated time: elapsed times (1 +
                    // remaining distance / full distance). Example: full distance 300 * 113 =
                    // 33900 and an opponent at segment 150 give (16950 << 10) / 33900 = 512, so
                    // 6000 becomes 9000. place ends as i + 2 for the last index i whose total is
                    // below totalTime, or stays 1.
                    for (int i = 0; i < opponentTimes.length; i++) {
                        if (opponents[i][2] < trackLength * 10) {
                            opponents[i][5] = elapsedTime + (elapsedTime * ((trackLength * 10 * segmentLength - (opponents[i][1] + opponents[i][2] * segmentLength) << 10) / (trackLength * 10 * segmentLength)) >> 10);
                        }
                        opponentTimes[i] += opponents[i][5];
                        if (totalTime > opponentTimes[i]) {
                            place = i+2;
                        }
                    }
                    offsetX2 = 0;
                    offsetY2 = 0;
                    playSound(sounds[2]);
                }
                // The clock starts lazily on the first racing update, which loadLevel relies on
                // when it resets raceStartMillis after priming.
                if (raceStartMillis == 0L) {
                    raceStartMillis = System.currentTimeMillis();
                }
                // Shifting the start by the paused span keeps the time spent hidden out of
                // elapsedTime.
                if (pauseMillis > 0L) {
                    raceStartMillis += (System.currentTimeMillis() - pauseMillis);
                    pauseMillis = 0L;
                }
                // Milliseconds divided by 10, so elapsedTime counts hundredths of a second.
                elapsedTime = (int)((System.currentTimeMillis() - raceStartMillis) / 10L);
                // Last frame's position, kept for the tree collision side test and for the
                // player's row at the finish.
                prevPlayerX = playerX;
                prevFraction = segmentFraction;
                // Steering keys also accelerate. Throttle grows by accel / gear per second, for
                // example 76800 in first gear and 38400 in second. Past 819/1024 of full throttle
                // (81907) the gear goes up, and speed is recomputed from worldSpeed so the road
                // speed does not jump. Example: topSpeed 870, gear 1 and speed 81920 give
                // worldSpeed 174 * 819 = 142506; in gear 2 speed becomes 142506 / 348 * 100 =
                // 40900.
                if (accelerate || leftPressed || rightPressed) {
                    speed += (accel / gear * frameDelta) >> 10;
                    if (speed > maxSpeed << 10) {
                        speed = maxSpeed << 10;
                    }
                    if (speed > ((maxSpeed << 10) * 819 >> 10)) {
                        if (gear < gearCount) {
                            gear++;
                            speed = (worldSpeed /  (topSpeed / gearCount * gear)) * maxSpeed;
                        }
                    }
                } else if (brake) {
                    // Braking goes through zero into reverse, down to -102400.
                    speed -= (brakeRate * frameDelta) >> 10;
                    if (speed < -maxSpeed << 10) {
                        speed = -maxSpeed << 10;
                    }
                } else {
                    // Coasting pulls the throttle toward zero by coastRate per second and snaps it
                    // to 0 once it is within one step, so it cannot swing back and forth around
                    // zero.
                    if (Math.abs(speed) < (coastRate * frameDelta) >> 10) {
                        speed = 0;
                    } else if (speed > 0) {
                        speed -= (coastRate * frameDelta) >> 10;
                    } else {
                        speed += (coastRate * frameDelta) >> 10;
                    }
                }
                // steerAngle is 10-bit scaled and moves by steerStep * frameDelta per update.
                // Since steerStep equals steerMax, full lock (steerMax << 10) is reached after one
                // second, and with no key held the wheel returns to centre at the same rate.
                if (steerLeft) {
                    steerAngle -= steerStep * frameDelta;
                    if (steerAngle < -(steerMax << 10)) {
                        steerAngle = -steerMax << 10;
                    }
                } else if (steerRight) {
                    steerAngle += steerStep * frameDelta;
                    if (steerAngle > steerMax << 10) {
                        steerAngle = steerMax << 10;
                    }
                } else if (Math.abs(steerAngle) < steerStep * frameDelta) {
                    steerAngle = 0;
                } else if (steerAngle < 0) {
                    steerAngle += steerStep * frameDelta;
                } else {
                    steerAngle -= steerStep * frameDelta;
                }
                // Curves push the car outwards
                int deltaX = (((-(sampledRoad[0][0] << 10) * (worldSpeed >> 10)) >> 10) * frameDelta) >> 10;
                // The outward push is split. The player moves by a third of it and the mountain
                // scroll by all of it. Particles move by 1/32 of it, divided further by 3, 2 and 1
                // for layers 0 to 2, so layer 2 moves most.
                playerX += deltaX / 3;
                scrollX += deltaX;
                deltaX >>= 5;
                if (hasSparks) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 10; j++) {
                            particlesA[i * 10 * 3 + j * 3] += deltaX / (3 - i);
                            if (particlesA[i * 10 * 3 + j * 3] > screenWidth) {
                                particlesA[i * 10 * 3 + j * 3] -= screenWidth;
                            } else if (particlesA[i * 10 * 3 + j * 3] < 0) {
                                particlesA[i * 10 * 3 + j * 3] += screenWidth;
                            }
                        }
                    }
                }
                if (hasRivalSparks) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 10; j++) {
                            particlesB[i * 10 * 3 + j * 3] += deltaX / (3 - i);
                            if (particlesB[i * 10 * 3 + j * 3] > screenWidth) {
                                particlesB[i * 10 * 3 + j * 3] -= screenWidth;
                            } else if (particlesB[i * 10 * 3 + j * 3] < 0) {
                                particlesB[i * 10 * 3 + j * 3] += screenWidth;
                            }
                        }
                    }
                }
                // The lateral move from steering scales with worldSpeed / topSpeed, a 10-bit
                // fraction of top speed. Example: full lock with steerMax 3046 at top speed moves
                // about 3046 units per second, and half speed moves half that.
                playerX += (((steerAngle >> 10) * (worldSpeed / topSpeed) >> 10) * frameDelta) >> 10;
                // Off road means any part of the car is outside the road half width. Forward
                // throttle then loses accel / 3 per second, but not below zero, and reversing is
                // not slowed.
                boolean offRoad = false;
                if (playerX - carHalfWidth < -trackHalfWidth || playerX + carHalfWidth > trackHalfWidth) {
                    if (speed > 0) {
                        speed -= ((accel / 3) * frameDelta) >> 10;
                        if (speed < 0) {
                            speed = 0;
                        }
                    }
                    offRoad = true;
                }
                // The car may run at most three car half widths beyond either road edge.
                if (playerX < -trackHalfWidth - carHalfWidth * 3) {
                    playerX = -trackHalfWidth - carHalfWidth * 3;
                }
                if (playerX > trackHalfWidth + carHalfWidth * 3) {
                    playerX = trackHalfWidth + carHalfWidth * 3;
                }
                // Road speed from gear and throttle: topSpeed / 5 * gear times speed / 100. Full
                // throttle in gear 5 with topSpeed 870 gives 870 * 1024 = 890880.
                worldSpeed = (topSpeed / gearCount * gear) * (speed / maxSpeed);
                // Downshifts happen while not accelerating or when off road, once road speed falls
                // below what the lower gear gives at 0x14000 / 100 = 819 of 1024. That is the same
                // 80% threshold as the upshift.
                if (!accelerate && !leftPressed && !rightPressed || offRoad) {
                    if (gear > 1) {
                        if (worldSpeed < ((topSpeed / gearCount * (gear - 1)) * (0x14000 / maxSpeed))) {
                            gear--;
                            speed = (worldSpeed /  (topSpeed / gearCount * gear)) * maxSpeed;
                        }
                    }
                }
                // Forward progress per second is worldSpeed >> 10: 890880 gives 870 units, about
                // 7.7 segments of 113.
                segmentFraction += (worldSpeed * frameDelta) >> 20;
                prevSegmentIndex = segmentIndex;
                // Each whole segment crossed shifts the window one row toward the camera and
                // appends a new far row from the table cursors.
                while (segmentFraction > segmentLength) {
                    segmentIndex++;
                    // Reaching segment trackLength * 10 finishes the race, with the same
                    // bookkeeping as the matched-key path above. The loop keeps consuming segments
                    // after this while the car rolls on.
                    if (segmentIndex == trackLength * 10) {
                        state = 5;
                        int[][] opps = new int[opponentCount+1][12];
                        for (int i = 0; i < opponentCount; i++) {
                            for (int j = 0; j < opponents[i].length; j++) {
                                opps[i][j] = opponents[i][j];
                            }
                        }
                        opps[opponentCount][0] = playerX;
                        opps[opponentCount][1] = prevFraction;
                        opps[opponentCount][2] = prevSegmentIndex;
                        opps[opponentCount][6] = topSpeed;
                        opps[opponentCount][7] = opps[opponentCount][0];
                        opps[opponentCount][9] = 5 + randomInt(5);
                        opps[opponentCount][11] = carIndex;
                        opponents = opps;
                        opponentCount++;
                        slideX = 0;
                        totalTime += elapsedTime;
                        place = 1;
                        for (int i = 0; i < opponentTimes.length; i++) {
                            if (opponents[i][2] < trackLength * 10) {
                                opponents[i][5] = elapsedTime + (elapsedTime * ((trackLength * 10 * segmentLength - (opponents[i][1] + opponents[i][2] * segmentLength) << 10) / (trackLength * 10 * segmentLength)) >> 10);
                            }
                            opponentTimes[i] += opponents[i][5];
                            if (totalTime > opponentTimes[i]) {
                                place = i+2;
                            }
                        }
                        offsetX2 = 0;
                        offsetY2 = 0;
                        playSound(sounds[2]);
                    }
                    for (int i = 0; i < 9; i++) {
                        sampledRoad[i][0] = sampledRoad[i + 1][0];
                        sampledRoad[i][1] = sampledRoad[i + 1][1];
                        sampledRoad[i][2] = sampledRoad[i + 1][2];
                        sampledRoad[i][3] = sampledRoad[i + 1][3];
                    }
                    // The new far row takes the current turn and slope values; trees appear only
                    // every sampleInterval rows.
                    sampledRoad[9][0] = turnSegments[turnIndex][0];
                    sampledRoad[9][1] = slopeSegments[slopeIndex][0];
                    sampleCounter++;
                    if (sampleCounter >= sampleInterval) {
                        sampleCounter = 0;
                    }
                    if (sampleCounter == 0) {
                        sampledRoad[9][2] = bumpSegments[bumpIndex][0];
                        sampledRoad[9][3] = dipSegments[dipIndex][0];
                    } else {
                        sampledRoad[9][2] = 0;
                        sampledRoad[9][3] = 0;
                    }
                    // Turn changes are ramped: when fewer segments remain in the current entry
                    // than the size of the change to the next one, the far row steps one unit from
                    // row 8 toward the next value. Example: current 0, next 5 and 4 segments left
                    // give row 8's value + 1.
                    if (turnIndex < turnSegments.length - 1) {
                        int sub = turnSegments[turnIndex + 1][0] - turnSegments[turnIndex][0];
                        if (turnRemaining < Math.abs(sub)) {
                            sampledRoad[9][0] = sampledRoad[8][0] + (sub /  Math.abs(sub));
                        }
                    }
                    // At the last entry the index stops advancing and that entry's length is
                    // reloaded, so the road keeps its final shape past the finish.
                    turnRemaining--;
                    if (turnRemaining <= 0) {
                        if (turnIndex < turnSegments.length - 1) {
                            turnIndex++;
                        }
                        turnRemaining = turnSegments[turnIndex][1];
                    }
                    if (slopeIndex < slopeSegments.length - 1) {
                        int sub = slopeSegments[slopeIndex + 1][0] - slopeSegments[slopeIndex][0];
                        if (slopeRemaining < Math.abs(sub)) {
                            sampledRoad[9][1] = sampledRoad[8][1] + (sub /  Math.abs(sub));
                        }
                    }
                    slopeRemaining--;
                    if (slopeRemaining <= 0) {
                        if (slopeIndex < slopeSegments.length - 1) {
                            slopeIndex++;
                        }
                        slopeRemaining = slopeSegments[slopeIndex][1];
                    }
                    bumpRemaining--;
                    if (bumpRemaining <= 0) {
                        if (bumpIndex < bumpSegments.length - 1) {
                            bumpIndex++;
                        }
                        bumpRemaining = bumpSegments[bumpIndex][1];
                    }
                    dipRemaining--;
                    if (dipRemaining <= 0) {
                        if (dipIndex < dipSegments.length - 1) {
                            dipIndex++;
                        }
                        dipRemaining = dipSegments[dipIndex][1];
                    }
                    segmentFraction -= segmentLength;
                }
                // Going backwards shifts the window the other way. At segment 0 the fraction is
                // pinned to 0, which makes the loop condition false, so the car cannot reverse
                // past the start.
                while (segmentFraction < 0) {
                    if (segmentIndex == 0) {
                        segmentFraction = 0;
                        continue;
                    }
                    segmentIndex--;
                    for (int i = 9; i > 0; i--) {
                        sampledRoad[i][0] = sampledRoad[i - 1][0];
                        sampledRoad[i][1] = sampledRoad[i - 1][1];
                        sampledRoad[i][2] = sampledRoad[i - 1][2];
                        sampledRoad[i][3] = sampledRoad[i - 1][3];
                    }
                    // The new near row belongs ten segments behind the cursors, which track the
                    // far end. When fewer than ten segments of the current entry have been
                    // consumed, the previous entry's value is used.
                    sampledRoad[0][0] = turnSegments[turnIndex - (turnSegments[turnIndex][1] - turnRemaining < 10 ? 1 : 0)][0];
                    sampledRoad[0][1] = slopeSegments[slopeIndex - (slopeSegments[slopeIndex][1] - slopeRemaining < 10 ? 1 : 0)][0];
                    sampleCounter--;
                    if (sampleCounter < 0) {
                        sampleCounter = sampleInterval - 1;
                    }
                    if (sampleCounter == 0) {
                        sampledRoad[0][2] = bumpSegments[bumpIndex - (bumpSegments[bumpIndex][1] - bumpRemaining < 10 ? 1 : 0)][0];
                        sampledRoad[0][3] = dipSegments[dipIndex - (dipSegments[dipIndex][1] - dipRemaining < 10 ? 1 : 0)][0];
                    } else {
                        sampledRoad[0][2] = 0;
                        sampledRoad[0][3] = 0;
                    }
                    // Mirror of the forward ramp, stepping one unit from row 1 back toward the
                    // previous entry's value.
                    if (turnIndex > 0) {
                        int sub = turnSegments[turnIndex][0] - turnSegments[turnIndex - 1][0];
                        if (turnSegments[turnIndex][1] - turnRemaining < Math.abs(sub)) {
                            sampledRoad[0][0] = sampledRoad[1][0] - (sub /  Math.abs(sub));
                        }
                    }
                    // Stepping back: once an entry is fully restored, the cursor moves to the
                    // previous entry with 0 remaining.
                    turnRemaining++;
                    if (turnRemaining >= turnSegments[turnIndex][1]) {
                        turnIndex--;
                        turnRemaining = 0;
                    }
                    if (slopeIndex > 0) {
                        int sub = slopeSegments[slopeIndex][0] - slopeSegments[slopeIndex - 1][0];
                        if (slopeSegments[slopeIndex][1] - slopeRemaining < Math.abs(sub)) {
                            sampledRoad[0][1] = sampledRoad[1][1] - (sub /  Math.abs(sub));
                        }
                    }
                    slopeRemaining++;
                    if (slopeRemaining >= slopeSegments[slopeIndex][1]) {
                        slopeIndex--;
                        slopeRemaining = 0;
                    }
                    bumpRemaining++;
                    if (bumpRemaining >= bumpSegments[bumpIndex][1]) {
                        bumpIndex--;
                        bumpRemaining = 0;
                    }
                    dipRemaining++;
                    if (dipRemaining >= dipSegments[dipIndex][1]) {
                        dipIndex--;
                        dipRemaining = 0;
                    }
                    segmentFraction += segmentLength;
                }
                // Opponent pass: each car advances by column 6 per second and moves toward its
                // target lane at the rate in column 8. Positions count from 1, the leader.
                nearestRival = 1;
                for (int i = 0; i < opponentCount; i++) {
                    opponents[i][1] += (opponents[i][6] * frameDelta) >> 10;
                    if (opponents[i][0] != opponents[i][7]) {
                        if (Math.abs(opponents[i][7] - opponents[i][0]) < Math.abs((opponents[i][8] * frameDelta) >> 10)) opponents[i][0] = opponents[i][7];
                        opponents[i][0] += (opponents[i][8] * frameDelta) >> 10;
                    }
                    // For each segment crossed: every column-9 segments the car draws a new target
                    // lane inside the road, different from its current x, and sets column 8 to
                    // ±100 toward it. Reaching the finish segment records elapsedTime as the car's
                    // time.
                    while (opponents[i][1] > segmentLength) {
                        opponents[i][2]++;
                        opponents[i][1] -= segmentLength;
                        opponents[i][10]++;
                        if (opponents[i][10] == opponents[i][9]) {
                            opponents[i][10] = 0;
                            while (opponents[i][0] == opponents[i][7]) {
                                opponents[i][7] = randomInt(trackHalfWidth - carHalfWidth << 1) - trackHalfWidth + carHalfWidth;
                            }
                            opponents[i][8] = 100 * ((opponents[i][7] - opponents[i][0]) / Math.abs(opponents[i][7] - opponents[i][0]));
                        }
                        if (opponents[i][2] == trackLength * 10) {
                            opponents[i][5] = elapsedTime;
                        }
                    }
                    // nearestRival becomes i + 2 for the last index i whose segment is ahead of
                    // the player's, capped at 8 below.
                    if (opponents[i][2] > segmentIndex) {
                        nearestRival = i + 2;
                    }
                }
                if (nearestRival > 8) {
                    nearestRival = 8;
                }
                // Car contact needs segments within one of each other, a lateral overlap of two
                // car half widths, and absolute positions (segment * segmentLength + fraction)
                // within collisionHalf. The player is then steered away, given the opponent's
                // pace, and loses or gains a fifth of full throttle depending on being behind or
                // ahead.
                for (int i = 0; i < opponentCount; i++) {
                    if (segmentIndex > opponents[i][2] - 2 && segmentIndex < opponents[i][2] + 2
                            && playerX + carHalfWidth > opponents[i][0] - carHalfWidth
                            && playerX - carHalfWidth < opponents[i][0] + carHalfWidth
                            && segmentIndex * segmentLength + segmentFraction + collisionHalf > opponents[i][2] * segmentLength + opponents[i][1]
                            && segmentIndex * segmentLength + segmentFraction < opponents[i][2] * segmentLength + opponents[i][1] + collisionHalf) {
                        if (playerX < opponents[i][0]) {
                            steerAngle = -steerMax * (worldSpeed / topSpeed);
                        } else if (playerX > opponents[i][0]) {
                            steerAngle = steerMax * (worldSpeed / topSpeed);
                        }
                        // This worldSpeed lasts until the next update recomputes it from speed, so
                        // it shows on the right dial for this frame.
                        worldSpeed = opponents[i][6] << 10;
                        if (segmentIndex * segmentLength + segmentFraction < opponents[i][2] * segmentLength + opponents[i][1]) {
                            speed -= (maxSpeed << 10) / 5;
                        } else if (segmentIndex * segmentLength + segmentFraction > opponents[i][2] * segmentLength + opponents[i][1]) {
                            speed += (maxSpeed << 10) / 5;
                        }
                    }
                }
                // Collisions with the trees at the start of the next row
                int rowIndex = 1;
                int segmentStart = rowIndex * segmentLength;
                // Left tree of row 1, centred on the left road edge; its hit box spans
                // ±obstacleWidth sideways and ±obstacleHalf along the road around the row start.
                // Entering from the road side pushes the car back onto the road, and entering from
                // outside pushes it out. A head-on hit reverses the throttle at a fifth (80000
                // becomes -16000) and puts the car just before or after the tree, depending on the
                // direction of travel.
                if (sampledRoad[1][2] != 0 && playerX + carHalfWidth > -trackHalfWidth - obstacleWidth && playerX - carHalfWidth < -trackHalfWidth + obstacleWidth && segmentFraction + collisionHalf > segmentStart - obstacleHalf && segmentFraction < segmentStart + obstacleHalf) {
                    if (playerX - carHalfWidth < -trackHalfWidth + obstacleWidth && prevPlayerX - carHalfWidth > -trackHalfWidth + obstacleWidth) {
                        playerX = -trackHalfWidth + obstacleHalf + carHalfWidth;
                        steerAngle = steerMax * (worldSpeed / topSpeed);
                    } else if (playerX + carHalfWidth > -trackHalfWidth - obstacleWidth && prevPlayerX + carHalfWidth < -trackHalfWidth - obstacleWidth) {
                        playerX = -trackHalfWidth - obstacleHalf - carHalfWidth;
                        steerAngle = -steerMax * (worldSpeed / topSpeed);
                    } else {
                        if (segmentIndex * segmentLength + segmentFraction > prevSegmentIndex * segmentLength + prevFraction) {
                            speed = -speed / 5;
                            segmentFraction = segmentStart - obstacleHalf - collisionHalf;
                        } else {
                            speed = -speed / 5;
                            segmentFraction = segmentStart + obstacleHalf;
                        }
                    }
                } else if (sampledRoad[1][3] != 0 && playerX + carHalfWidth > trackHalfWidth - obstacleWidth && playerX - carHalfWidth < trackHalfWidth + obstacleWidth && segmentFraction + collisionHalf > segmentStart - obstacleHalf && segmentFraction < segmentStart + obstacleHalf) {
                    // Right tree, with the same rules mirrored at +trackHalfWidth. Because of the
                    // else, only one side is checked per update.
                    if (playerX - carHalfWidth < trackHalfWidth + obstacleWidth && prevPlayerX - carHalfWidth > trackHalfWidth + obstacleWidth) {
                        playerX = trackHalfWidth + obstacleHalf + carHalfWidth;
                        steerAngle = steerMax * (worldSpeed / topSpeed);
                    } else if (playerX + carHalfWidth > trackHalfWidth - obstacleWidth && prevPlayerX + carHalfWidth < trackHalfWidth - obstacleWidth) {
                        playerX = trackHalfWidth - obstacleHalf - carHalfWidth;
                        steerAngle = -steerMax * (worldSpeed / topSpeed);
                    } else {
                        if (segmentIndex * segmentLength + segmentFraction > prevSegmentIndex * segmentLength + prevFraction) {
                            speed = -speed / 5;
                            segmentFraction = segmentStart - obstacleHalf - collisionHalf;
                        } else {
                            speed = -speed / 5;
                            segmentFraction = segmentStart + obstacleHalf;
                        }
                    }
                }
                // The camera follows the player sideways, and segmentFraction is folded into the
                // height term of the translation. The view therefore slides forward inside the
                // segment while the rows stay at fixed depths.
                prevMatrix[3][0] = -playerX;
                cameraMatrix[3][0] = -playerX;
                cameraMatrix[3][1] = ((-cameraRadius * cameraCos) >> 10) + ((-(cameraHeight + segmentFraction) * -cameraSin) >> 10);
                cameraMatrix[3][2] = ((-cameraRadius * cameraSin) >> 10) + ((-(cameraHeight + segmentFraction) * cameraCos) >> 10);
                // Curve and slope offsets of the first row, shifted by the progress within the segment
                int curveX = 0;
                // Row 0 is shifted back by the share of its own curve already travelled. Example:
                // turn value 5 gives (5 << 10) / 100 = 51, and a fraction of 56 of 113 gives 507,
                // so curveX is -51 * 507 >> 10 = -26.
                if (segmentFraction != 0) {
                    curveX = -((sampledRoad[0][0] << 10) / 100) * ((segmentFraction << 10) / segmentLength) >> 10;
                }
                int slopeY = 0;
                if (segmentFraction != 0) {
                    slopeY = -((sampledRoad[0][1] << 10) / 100) * ((segmentFraction << 10) / segmentLength) >> 10;
                }
                // Both edges share the same y and z terms, so z is computed from the left edge
                // only. z is clamped up to cameraHeight to keep the divide away from zero and
                // negative depths.
                for (int i = 0; i < 10; i++) {
                    projectedPoints[i][0] = (((roadSides[i][0] + curveX) * cameraMatrix[0][0]) >> 10) + (((roadSides[i][2] + slopeY) * cameraMatrix[1][0]) >> 10) + ((roadSides[i][3] * cameraMatrix[2][0]) >> 10) + cameraMatrix[3][0];
                    projectedPoints[i][1] = (((roadSides[i][1] + curveX) * cameraMatrix[0][0]) >> 10) + (((roadSides[i][2] + slopeY) * cameraMatrix[1][0]) >> 10) + ((roadSides[i][3] * cameraMatrix[2][0]) >> 10) + cameraMatrix[3][0];
                    projectedPoints[i][2] = (((roadSides[i][0] + curveX) * cameraMatrix[0][1]) >> 10) + (((roadSides[i][2] + slopeY) * cameraMatrix[1][1]) >> 10) + ((roadSides[i][3] * cameraMatrix[2][1]) >> 10) + cameraMatrix[3][1];
                    projectedPoints[i][3] = (((roadSides[i][0] + curveX) * cameraMatrix[0][2]) >> 10) + (((roadSides[i][2] + slopeY) * cameraMatrix[1][2]) >> 10) + ((roadSides[i][3] * cameraMatrix[2][2]) >> 10) + cameraMatrix[3][2];
                    if (projectedPoints[i][3] < cameraHeight) {
                        projectedPoints[i][3] = cameraHeight;
                    }
                    // An opponent on this row is placed between this row's offsets and the next
                    // row's by t = column 1 / segmentLength, then projected the same way. Cars
                    // outside the ten rows keep their last screen position.
                    for (int j = 0; j < opponentCount; j++) {
                        if (segmentIndex + i == opponents[j][2]) {
                            int t = (opponents[j][1] << 10) / segmentLength;
                            int carX = curveX + ((((curveX + (sampledRoad[i][0] << 10) / 100) * curveFactor >> 10) - curveX) * t >> 10);
                            int carY = slopeY + ((sampledRoad[i][1] << 10) / 100 * t >> 10);
                            int camX = (((opponents[j][0] + carX) * cameraMatrix[0][0]) >> 10) + (((roadSides[i][2] + carY) * cameraMatrix[1][0]) >> 10) + (((roadSides[i][3] + opponents[j][1]) * cameraMatrix[2][0]) >> 10) + cameraMatrix[3][0];
                            int camY = (((opponents[j][0] + carX) * cameraMatrix[0][1]) >> 10) + (((roadSides[i][2] + carY) * cameraMatrix[1][1]) >> 10) + (((roadSides[i][3] + opponents[j][1]) * cameraMatrix[2][1]) >> 10) + cameraMatrix[3][1];
                            int camZ = (((opponents[j][0] + carX) * cameraMatrix[0][2]) >> 10) + (((roadSides[i][2] + carY) * cameraMatrix[1][2]) >> 10) + (((roadSides[i][3] + opponents[j][1]) * cameraMatrix[2][2]) >> 10) + cameraMatrix[3][2];
                            if (camZ < cameraHeight) {
                                camZ = cameraHeight;
                            }
                            opponents[j][3] = centerX + (((camX << 10) / camZ * viewWidth >> 10) >> 10);
                            opponents[j][4] = centerY + (((-camY << 10) / camZ * viewHeight >> 10) >> 10);
                        }
                    }
                    screenPoints[i][0] = centerX + (((projectedPoints[i][0] << 10) / projectedPoints[i][3] * viewWidth >> 10) >> 10);
                    screenPoints[i][1] = centerY + (((-projectedPoints[i][2] << 10) / projectedPoints[i][3] * viewHeight >> 10) >> 10);
                    screenPoints[i][2] = centerX + (((projectedPoints[i][1] << 10) / projectedPoints[i][3] * viewWidth >> 10) >> 10);
                    screenPoints[i][3] = screenPoints[i][1];
                    // Offsets build up row by row. The curve adds the row's value and is then
                    // multiplied by curveFactor, so bends sharpen with distance (0, 66, then 152
                    // for rows of value 5 at fraction 0), while the slope only adds up.
                    curveX = (curveX + (sampledRoad[i][0] << 10) / 100) * curveFactor >> 10;
                    slopeY += (sampledRoad[i][1] << 10) / 100;
                }
                // Particles also keep falling while racing, on top of the sideways push above.
                if (hasSparks) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 10; j++) {
                            particlesA[i * 10 * 3 + j * 3 + 1] += 4 * (i + 1);
                            if (particlesA[i * 10 * 3 + j * 3 + 1] > screenHeight) {
                                particlesA[i * 10 * 3 + j * 3 + 1] -= screenHeight;
                            }
                            particlesA[i * 10 * 3 + j * 3] += particlesA[i * 10 * 3 + j * 3 + 2];
                            if (particlesA[i * 10 * 3 + j * 3] > screenWidth) {
                                particlesA[i * 10 * 3 + j * 3] -= screenWidth;
                            } else if (particlesA[i * 10 * 3 + j * 3] < 0) {
                                particlesA[i * 10 * 3 + j * 3] += screenWidth;
                            }
                        }
                    }
                }
                if (hasRivalSparks) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 10; j++) {
                            particlesB[i * 10 * 3 + j * 3 + 1] += (i + 1);
                            if (particlesB[i * 10 * 3 + j * 3 + 1] > screenHeight) {
                                particlesB[i * 10 * 3 + j * 3 + 1] -= screenHeight;
                            }
                            particlesB[i * 10 * 3 + j * 3] += particlesB[i * 10 * 3 + j * 3 + 2];
                            if (particlesB[i * 10 * 3 + j * 3] > screenWidth) {
                                particlesB[i * 10 * 3 + j * 3] -= screenWidth;
                            } else if (particlesB[i * 10 * 3 + j * 3] < 0) {
                                particlesB[i * 10 * 3 + j * 3] += screenWidth;
                            }
                        }
                    }
                }
                return;
            } else if (state == 5) {
                // Finish roll-out: the finish sprite slides across, and every car, including the
                // player's appended row, keeps its column-6 pace with no lane changes. The camera
                // stays at the player's last segment.
                slideX += ((screenWidth * frameDelta) >> 10);
                for (int i = 0; i < opponentCount; i++) {
                    opponents[i][1] += (opponents[i][6] * frameDelta) >> 10;
                    while (opponents[i][1] > segmentLength) {
                        opponents[i][2]++;
                        opponents[i][1] -= segmentLength;
                    }
                }
                int curveX = 0;
                if (segmentFraction != 0) {
                    curveX = -((sampledRoad[0][0] << 10) / 100) * ((segmentFraction << 10) / segmentLength) >> 10;
                }
                int slopeY = 0;
                if (segmentFraction != 0) {
                    slopeY = -((sampledRoad[0][1] << 10) / 100) * ((segmentFraction << 10) / segmentLength) >> 10;
                }
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < opponentCount; j++) {
                        if (segmentIndex + i == opponents[j][2]) {
                            int t = (opponents[j][1] << 10) / segmentLength;
                            int carX = curveX + ((((curveX + (sampledRoad[i][0] << 10) / 100) * curveFactor >> 10) - curveX) * t >> 10);
                            int carY = slopeY + ((sampledRoad[i][1] << 10) / 100 * t >> 10);
                            int camX = (((opponents[j][0] + carX) * cameraMatrix[0][0]) >> 10) + (((roadSides[i][2] + carY) * cameraMatrix[1][0]) >> 10) + (((roadSides[i][3] + opponents[j][1]) * cameraMatrix[2][0]) >> 10) + cameraMatrix[3][0];
                            int camY = (((opponents[j][0] + carX) * cameraMatrix[0][1]) >> 10) + (((roadSides[i][2] + carY) * cameraMatrix[1][1]) >> 10) + (((roadSides[i][3] + opponents[j][1]) * cameraMatrix[2][1]) >> 10) + cameraMatrix[3][1];
                            int camZ = (((opponents[j][0] + carX) * cameraMatrix[0][2]) >> 10) + (((roadSides[i][2] + carY) * cameraMatrix[1][2]) >> 10) + (((roadSides[i][3] + opponents[j][1]) * cameraMatrix[2][2]) >> 10) + cameraMatrix[3][2];
                            if (camZ < cameraHeight) {
                                camZ = cameraHeight;
                            }
                            opponents[j][3] = centerX + (((camX << 10) / camZ * viewWidth >> 10) >> 10);
                            opponents[j][4] = centerY + (((-camY << 10) / camZ * viewHeight >> 10) >> 10);
                        }
                    }
                    curveX = (curveX + (sampledRoad[i][0] << 10) / 100) * curveFactor >> 10;
                    slopeY += (sampledRoad[i][1] << 10) / 100;
                }
                if (hasSparks) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 10; j++) {
                            particlesA[i * 10 * 3 + j * 3 + 1] += 4 * (i + 1);
                            if (particlesA[i * 10 * 3 + j * 3 + 1] > screenHeight) {
                                particlesA[i * 10 * 3 + j * 3 + 1] -= screenHeight;
                            }
                            particlesA[i * 10 * 3 + j * 3] += particlesA[i * 10 * 3 + j * 3 + 2];
                            if (particlesA[i * 10 * 3 + j * 3] > screenWidth) {
                                particlesA[i * 10 * 3 + j * 3] -= screenWidth;
                            } else if (particlesA[i * 10 * 3 + j * 3] < 0) {
                                particlesA[i * 10 * 3 + j * 3] += screenWidth;
                            }
                        }
                    }
                }
                if (hasRivalSparks) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 10; j++) {
                            particlesB[i * 10 * 3 + j * 3 + 1] += (i + 1);
                            if (particlesB[i * 10 * 3 + j * 3 + 1] > screenHeight) {
                                particlesB[i * 10 * 3 + j * 3 + 1] -= screenHeight;
                            }
                            particlesB[i * 10 * 3 + j * 3] += particlesB[i * 10 * 3 + j * 3 + 2];
                            if (particlesB[i * 10 * 3 + j * 3] > screenWidth) {
                                particlesB[i * 10 * 3 + j * 3] -= screenWidth;
                            } else if (particlesB[i * 10 * 3 + j * 3] < 0) {
                                particlesB[i * 10 * 3 + j * 3] += screenWidth;
                            }
                        }
                    }
                }
                // Results open once the last row, the player's, is more than ten segments past the
                // camera and the finish sprite has left the screen.
                if (opponents[opponentCount - 1][2] > segmentIndex + 10 && slideX > screenWidth) {
                    state = 6;
                    return;
                }
                return;
            } else if (state == 6 || state == 7 || state == 9 || state == 11) {
                // Table states scroll 100 pixels per second in each direction, and drawTable
                // clamps the offsets.
                if (accelerate) {
                    offsetY2 += (100 * frameDelta) >> 10;
                }
                if (brake) {
                    offsetY2 -= (100 * frameDelta) >> 10;
                }
                if (steerLeft) {
                    offsetX2 += (100 * frameDelta) >> 10;
                }
                if (steerRight) {
                    offsetX2 -= (100 * frameDelta) >> 10;
                }
            }
            return;
        }
        // Preview screen: minimap panel across the top, car stats on the left and the track title
        // on the right. The NullPointerException catch returns early when an image failed to load.
        if (state == 1) {
            try {
                graphics.setColor(8498453);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int pnlX2 = screenWidth - 2;
                int pnlY2 = trackBanner.getHeight() + 4;
                graphics.setColor(7640080);
                // Each panel is three rounded rectangles: a shadow shifted down-right, a black
                // border shifted up-left and a white inner fill.
                graphics.fillRoundRect(2, 2, pnlX2, pnlY2, 6, 6);
                graphics.setColor(0);
                graphics.fillRoundRect(1, 1, pnlX2, pnlY2, 6, 6);
                graphics.setColor(16777215);
                graphics.fillRoundRect(2, 2, pnlX2 - 2, pnlY2 - 2, 6, 6);
                graphics.drawImage(trackBanner, centerX, 3, 17);
                // Car panel on the left
                int pnlY3 = 1 + pnlY2 + 2;
                int pnlX4 = centerX - 2;
                int pnlY4 = screenHeight - pnlY3 - 1;
                // Centres the car image and the two stat bars vertically in the left panel.
                int rowY = pnlY3 + (pnlY4 - levelImages[carIndex].getHeight() - 1 - barIconLow.getHeight() - 1 - barIconHigh.getHeight()) / 2;
                int accelBarX = 3 + barIconLow.getWidth() + 1;
                int accelBarY = rowY + levelImages[carIndex].getHeight() + 1;
                int barW = pnlX4 - accelBarX - 1;
                int maxParam = 0;
                // Bars are scaled to the best car in each column. Acceleration 76800 against
                // 102400 gives (76800 << 10) / 102400 = 768, three quarters of barW.
                for (int i = 0; i < carSpecs.length; i++) maxParam = Math.max(maxParam, carSpecs[i][1]);
                int accelLen = (carSpecs[carIndex][1] << 10) / maxParam * barW >> 10;
                int accelBarH = barIconLow.getHeight() - 3;
                int speedBarX = 3 + barIconHigh.getWidth() + 1;
                int speedBarY = accelBarY + barIconLow.getHeight() + 1;
                int maxParam2 = 0;
                for (int i = 0; i < carSpecs.length; i++) maxParam2 = Math.max(maxParam2, carSpecs[i][0]);
                int speedLen = (carSpecs[carIndex][0] << 10) / maxParam2 * barW >> 10;
                int speedBarH = barIconHigh.getHeight() - 3;
                graphics.setColor(7640080);
                graphics.fillRoundRect(2, pnlY3 + 1, pnlX4, pnlY4, 6, 6);
                graphics.setColor(0);
                graphics.fillRoundRect(1, pnlY3, pnlX4, pnlY4, 6, 6);
                graphics.setColor(16777215);
                graphics.fillRoundRect(2, pnlY3 + 1, pnlX4 - 2, pnlY4 - 2, 6, 6);
                graphics.drawImage(levelImages[carIndex], 1 + pnlX4 / 2, rowY, 17);
                graphics.drawImage(barIconLow, 3, accelBarY, 20);
                // Stat bars fade from green to red
                for (int i = 0; i < barW; i++) {
                    // Red rises over the first half of the bar and green falls over the second.
                    // Example with barW 60: at i 15 the color is (127, 255, 0), and at i 45 it is
                    // (255, 128, 0).
                    int r = (i << 10) / (barW / 2);
                    if (r > 1024) r = 1024;
                    int g = (i - barW / 2 << 10) / (barW / 2);
                    if (g < 0) g = 0;
                    graphics.setColor((255 * r) >> 10, 255 - ((255 * g) >> 10), 0);
                    if (i < accelLen) {
                        graphics.drawLine(accelBarX + i, accelBarY + 1, accelBarX + i, accelBarY + 1 + accelBarH);
                    }
                    if (i < speedLen) {
                        graphics.drawLine(speedBarX + i, speedBarY + 1, speedBarX + i, speedBarY + 1 + speedBarH);
                    }
                }
                graphics.drawImage(barIconHigh, 3, speedBarY, 20);
                // Track title panel on the right
                int n = centerX + 1;
                pnlY3 = 1 + pnlY2 + 2;
                pnlX4 = centerX - 2;
                pnlY4 = screenHeight - pnlY3 - 1;
                rowY = pnlY3 + (pnlY4 - titleImage.getHeight()) / 2;
                graphics.setColor(7640080);
                graphics.fillRoundRect(n + 1, pnlY3 + 1, pnlX4, pnlY4, 6, 6);
                graphics.setColor(0);
                graphics.fillRoundRect(n, pnlY3, pnlX4, pnlY4, 6, 6);
                graphics.setColor(16777215);
                graphics.fillRoundRect(n + 1, pnlY3 + 1, pnlX4 - 2, pnlY4 - 2, 6, 6);
                graphics.drawImage(titleImage, n + pnlX4 / 2, rowY, 17);
                return;
            } catch (NullPointerException ex) {
                return;
            }
        }
        // Race results in eight rows. The player is slotted in at nearestRival - 1 with the race
        // time, and rows after it show the opponent one index earlier, labelled with that index.
        // Times read minutes:seconds:hundredths, so 7523 prints 01:15:23.
        if (state == 6) {
            String[][] strings = new String[8][3];
            boolean flag = false;
            for (int i = 0; i < opponents.length; i++) {
                strings[i][0] = new StringBuffer().append(encodeText(new StringBuffer().append("").append(i + 1).toString(), mm.charMap)).append(i + 1 == 1 ? texts[0] : (i + 1 == 2 ? texts[1] : (i + 1 == 3 ? texts[2] : texts[3]))).toString();
                if (!flag && i == nearestRival - 1) {
                    int m = elapsedTime / 100 / 60;
                    int s = elapsedTime / 100 - m * 60;
                    strings[i][1] = texts[4];
                    strings[i][2] = encodeText(new StringBuffer().append((m < 10 ? "0" : "")).append(m).append(":").append(s < 10 ? "0" : "").append(s).append(":").append((elapsedTime / 10) % 10).append("").append(elapsedTime % 10).toString(), mm.charMap);
                    flag = true;
                } else {
                    // Rows after the player's show the opponent one entry earlier
                    int row = flag ? i - 1 : i;
                    int m = opponents[row][5] / 100 / 60;
                    int s = opponents[row][5] / 100 - m * 60;
                    strings[i][1] = new StringBuffer().append(texts[5]).append(mm.wordSeparator).append(encodeText(new StringBuffer().append("").append(flag ? i : i + 1).toString(), mm.charMap)).toString();
                    strings[i][2] = encodeText(new StringBuffer().append(m < 10 ? "0" : "").append(m).append(":").append(s < 10 ? "0" : "").append(s).append(":").append((opponents[row][5] / 10) % 10).append("").append(opponents[row][5] % 10).toString(), mm.charMap);
                }
            }
            drawTable(graphics, texts[6], new String[]{texts[7], texts[8], texts[9]}, strings);
            return;
        } else if (state == 7 || state == 9) {
            // Standings use the same layout with totalTime, opponentTimes and place. State 9
            // reuses it with its own caption.
            String[][] strings = new String[8][3];
            boolean flag = false;
            for (int i = 0; i < opponents.length; i++) {
                strings[i][0] = new StringBuffer().append(encodeText(new StringBuffer().append("").append(i + 1).toString(), mm.charMap)).append(i + 1 == 1 ? texts[0] : (i + 1 == 2 ? texts[1] : (i + 1 == 3 ? texts[2] : texts[3]))).toString();
                if (!flag && i == place - 1) {
                    int m = totalTime / 100 / 60;
                    int s = totalTime / 100 - m * 60;
                    strings[i][1] = texts[4];
                    strings[i][2] = encodeText(new StringBuffer().append((m < 10 ? "0" : "")).append(m).append(":").append(s < 10 ? "0" : "").append(s).append(":").append((totalTime / 10) % 10).append("").append(totalTime % 10).toString(), mm.charMap);
                    flag = true;
                } else {
                    int row = flag ? i - 1 : i;
                    int m = opponentTimes[row] / 100 / 60;
                    int s = opponentTimes[row] / 100 - m * 60;
                    strings[i][1] = new StringBuffer().append(texts[5]).append(mm.wordSeparator).append(encodeText(new StringBuffer().append("").append(flag ? i : i + 1).toString(), mm.charMap)).toString();
                    strings[i][2] = encodeText(new StringBuffer().append(m < 10 ? "0" : "").append(m).append(":").append(s < 10 ? "0" : "").append(s).append(":").append((opponentTimes[row] / 10) % 10).append("").append(opponentTimes[row] % 10).toString(), mm.charMap);
                }
            }
            if (state == 7) {
                drawTable(graphics, texts[10], new String[]{texts[7], texts[8], texts[9]}, strings);
                return;
            }
            if (state == 9) {
                drawTable(graphics, texts[11], new String[]{texts[7], texts[8], texts[9]}, strings);
                return;
            }
            return;
        } else if (state == 11) {
            // Scores table: one row per mm.scoreLabels entry, with the place from results[i][0]
            // plus an English ordinal suffix and the time from results[i][1].
            String[][] strings = new String[mm.scoreLabels.length][3];
            for (int i = 0; i < strings.length; i++) {
                strings[i][0] = mm.scoreLabels[i];
                strings[i][1] = encodeText(new StringBuffer().append("").append(results[i][0]).append(results[i][0] == 1 ? "st" : (results[i][0] == 2 ? "nd" : (results[i][0] == 3 ? "rd" : "th"))).toString(), mm.charMap);
                int m = results[i][1] / 100 / 60;
                int s = results[i][1] / 100 - m * 60;
                strings[i][2] = encodeText(new StringBuffer().append(m < 10 ? "0" : "").append(m).append(":").append(s < 10 ? "0" : "").append(s).append(":").append((results[i][1] / 10) % 10).append("").append(results[i][1] % 10).toString(), mm.charMap);
            }
            drawTable(graphics, texts[12], new String[]{mm.entryNames[4], texts[7], texts[9]}, strings);
            return;
        } else if (state == 2 || state == 8 || state == 10) {
            // Nothing is drawn in these states, so the last frame stays on screen.
            return;
        }
        // The horizon is the projected y of the farthest row. groundHeight is the ground below it,
        // which also scales tree and car sizes.
        int groundY = screenPoints[9][1];
        int groundHeight = screenHeight - groundY;
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, screenWidth, groundY);
        int r = skyFarR;
        int g = skyFarG;
        int b = skyFarB;
        // Ground gradient in 8-pixel bands, from the brightened far color at the horizon to the
        // plain far color at the bottom. The per-pixel step is multiplied by 8 to give the
        // per-band step.
        int stepR = (skyR - r) / groundHeight << 3;
        int stepG = (skyG - g) / groundHeight << 3;
        int stepB = (skyB - b) / groundHeight << 3;
        for (int i = 0; i <= groundHeight; i += 8) {
            graphics.setColor(r >> 10, g >> 10, b >> 10);
            r += stepR;
            g += stepG;
            b += stepB;
            graphics.fillRect(0, groundY + i, screenWidth, 8);
        }
        if (showMountains) {
            // Mountains tile horizontally with their bottom on the horizon (anchor 36 is BOTTOM |
            // LEFT). A second copy fills the left gap when the scroll is positive, and a third
            // fills the right gap when the first ends before the screen edge.
            if (scrollX >> 10 > 0) {
                graphics.drawImage(mountainImage, (scrollX >> 10) - mountainImage.getWidth(), groundY, 36);
            }
            graphics.drawImage(mountainImage, scrollX >> 10, groundY, 36);
            if ((scrollX >> 10) + mountainImage.getWidth() < screenWidth) {
                graphics.drawImage(mountainImage, (scrollX >> 10) + mountainImage.getWidth(), groundY, 36);
            }
        }

        // Rows are drawn far to near, so nearer road and trees cover farther ones. Each quad spans
        // row i + 1 to row i, and the quads at segment 2 and at the finish segment are painted
        // white.
        for (int i = 9; i >= 0; i--) {
            if (showTrackLines && i < 9) {
                quadX[0] = screenPoints[i+1][0];
                quadX[1] = screenPoints[i+1][2];
                quadX[2] = screenPoints[i][2];
                quadX[3] = screenPoints[i][0];
                quadY[0] = screenPoints[i+1][1];
                quadY[1] = screenPoints[i+1][3];
                quadY[2] = screenPoints[i][3];
                quadY[3] = screenPoints[i][1];
                if (segmentIndex + i != 2 && segmentIndex + i != trackLength * 10) {
                    fillSpan(quadX, quadY, graphics, roadR, roadG, roadB);
                } else {
                    fillSpan(quadX, quadY, graphics, 255, 255, 255);
                }
            }
            if ((segmentIndex + i & 1) > 0 && showDashes && i < 9) {
                // Centre dash on odd segments, from half the road width minus a sixteenth to that
                // point plus an eighth. A row 160 pixels wide gets a dash from 70 to 90.
                quadX[0] = screenPoints[i+1][0] + ((screenPoints[i+1][2] - screenPoints[i+1][0]) >> 1) - ((screenPoints[i+1][2] - screenPoints[i+1][0]) >> 4);
                quadX[1] = screenPoints[i+1][0] + ((screenPoints[i+1][2] - screenPoints[i+1][0]) >> 1) - ((screenPoints[i+1][2] - screenPoints[i+1][0]) >> 4) + ((screenPoints[i+1][2] - screenPoints[i+1][0]) >> 3);
                quadX[2] = screenPoints[i][0] + ((screenPoints[i][2] - screenPoints[i][0]) >> 1) - ((screenPoints[i][2] - screenPoints[i][0]) >> 4) + ((screenPoints[i][2] - screenPoints[i][0]) >> 3);
                quadX[3] = screenPoints[i][0] + ((screenPoints[i][2] - screenPoints[i][0]) >> 1) - ((screenPoints[i][2] - screenPoints[i][0]) >> 4);
                quadY[0] = screenPoints[i+1][1];
                quadY[1] = screenPoints[i+1][3];
                quadY[2] = screenPoints[i][3];
                quadY[3] = screenPoints[i][1];
                fillSpan(quadX, quadY, graphics, 255, 255, 255);
            }
            if (showScenery) {
                // Size level from height: 0 at the screen bottom (full size) up to 5 at the
                // horizon. The formula uses groundHeight.
                int u = (screenHeight - ((screenPoints[i][1] < screenHeight) ? screenPoints[i][1] : screenHeight) << 10) / groundHeight * 5 >> 10;
                int leftTree = sampledRoad[i][2];
                // Types above 3 use the third sheet; 0 means no tree.
                if (leftTree > 3) {
                    leftTree = 3;
                }
                int rightTree = sampledRoad[i][3];
                if (rightTree > 3) {
                    rightTree = 3;
                }
                if (sampledRoad[i][2] > 0) {
                    // Trees stand bottom-centred on the road edges (anchor 33 is BOTTOM |
                    // HCENTER). A left tree is skipped once it lies fully off the left edge.
                    if (screenPoints[i][0] + treeImages[leftTree-1][u].getWidth() > 0) {
                        graphics.drawImage(treeImages[leftTree-1][u], screenPoints[i][0], screenPoints[i][1], 33);
                    }
                }
                if (sampledRoad[i][3] > 0) {
                    if (screenPoints[i][0] - treeImages[rightTree-1][u].getWidth() < screenWidth) {
                        graphics.drawImage(treeImages[rightTree-1][u], screenPoints[i][2], screenPoints[i][3], 33);
                    }
                }
            }
        }

        // Cars in view are drawn after the road and trees, sized from their screen y in the same
        // way as the trees.
        for (int i = 0; i < opponentCount; i++) {
            if (opponents[i][2] >= segmentIndex && opponents[i][2] < segmentIndex + 10) {
                int u = (screenHeight - ((opponents[i][4] < screenHeight) ? opponents[i][4] : screenHeight) << 10) / groundHeight * 5 >> 10;
                graphics.drawImage(carImages[opponents[i][11]][u], opponents[i][3], opponents[i][4], 33);
            }
        }
        if (state != 5) {
            // Full lock gives 3 + 3 or 3 - 3, so frames 0 to 6 are used. Half lock truncates to 1
            // and shows frame 4 or 2.
            graphics.drawImage(carFrames[3 + (steerAngle / ((steerMax << 10) / 3))], centerX, screenHeight - 5, 33);
        }
        // Layer 0 particles are single pixels drawn as zero-length lines; layers 1 and 2 are 2-
        // and 3-pixel squares.
        if (hasSparks) {
            graphics.setColor(8623301);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 10; j++) {
                    if (i == 0) {
                        graphics.drawLine(particlesA[i * 10 * 3 + j * 3], particlesA[i * 10 * 3 + j * 3 + 1], particlesA[i * 10 * 3 + j * 3], particlesA[i * 10 * 3 + j * 3 + 1]);
                    } else {
                        graphics.fillRect(particlesA[i * 10 * 3 + j * 3], particlesA[i * 10 * 3 + j * 3 + 1], i + 1, i + 1);
                    }
                }
            }
        }
        if (hasRivalSparks) {
            graphics.setColor(16777215);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 10; j++) {
                    if (i == 0) {
                        graphics.drawLine(particlesB[i * 10 * 3 + j * 3], particlesB[i * 10 * 3 + j * 3 + 1], particlesB[i * 10 * 3 + j * 3], particlesB[i * 10 * 3 + j * 3 + 1]);
                    } else {
                        graphics.fillRect(particlesB[i * 10 * 3 + j * 3], particlesB[i * 10 * 3 + j * 3 + 1], i + 1, i + 1);
                    }
                }
            }
        }
        // Minimap dots: one per car at its track unit (segment / 10), held at the last point once
        // the car is past the finish.
        graphics.drawImage(trackBanner, trackOriginX, trackOriginY, 20);
        for (int i = 0; i < opponentCount; i++) {
            if (opponents[i][2] / 10 < trackLength) {
                graphics.drawImage(opponentDot, trackOriginX + trackPoints[opponents[i][2] / 10 * 2], trackOriginY + trackPoints[opponents[i][2] / 10 * 2 + 1], 3);
            } else {
                graphics.drawImage(opponentDot, trackOriginX + trackPoints[(trackLength - 1) * 2], trackOriginY + trackPoints[(trackLength - 1) * 2 + 1], 3);
            }
        }
        if (segmentIndex / 10 < trackLength) {
            graphics.drawImage(playerDot, trackOriginX + trackPoints[segmentIndex / 10 * 2], trackOriginY + trackPoints[segmentIndex / 10 * 2 + 1], 3);
        } else {
            graphics.drawImage(playerDot, trackOriginX + trackPoints[(trackLength - 1) * 2], trackOriginY + trackPoints[(trackLength - 1) * 2 + 1], 3);
        }
        // The right dial's needle follows worldSpeed / topSpeed and the left one follows speed /
        // maxSpeed. Both sweep up from 150 by as much as 270 at full scale, and reversing stays at
        // 150. Example: half throttle gives 270 * 512 >> 10 = 135, so 285.
        graphics.drawImage(gaugeLeft, 0, screenHeight - dialTotalHeight, 20);
        graphics.drawImage(gaugeRight, screenWidth - gaugeWidth, screenHeight - gaugeHeight, 20);
        int angle = 270 * (worldSpeed / topSpeed) >> 10;
        angle += 150;
        if (angle < 150) {
            angle = 150;
        }
        int powX = cos(angle * 17) * gaugeOffsetX >> 10;
        int powY = sin(angle * 17) * gaugeOffsetX >> 10;
        graphics.setColor(16711680);
        graphics.drawLine(screenWidth - gaugeWidth + gaugeCenterX, screenHeight - gaugeHeight + gaugeCenterY, screenWidth - gaugeWidth + gaugeCenterX + powX, screenHeight - gaugeHeight + gaugeCenterY + powY);
        angle = 270 * (speed / maxSpeed) >> 10;
        angle += 150;
        if (angle < 150) {
            angle = 150;
        }
        powX = cos(angle * 17) * dialOffsetX >> 10;
        powY = sin(angle * 17) * dialOffsetX >> 10;
        graphics.setColor(16711680);
        graphics.drawLine( dialCenterX, screenHeight - dialTotalHeight + dialCenterY, dialCenterX + powX, screenHeight - dialTotalHeight + dialCenterY + powY);
        drawPanel(graphics, screenWidth - gaugeWidth - digitWidth, screenHeight - optionsHeight - digitHeight, digitWidth, digitHeight);
        if (speed >= 0) {
            // Gear digit, or the R glyph (index 11) while reversing.
            graphics.drawImage(digitImages[gear % 10], screenWidth - gaugeWidth - digitWidth + digitPad, screenHeight - optionsHeight - digitHeight, 17);
        } else {
            graphics.drawImage(digitImages[11], screenWidth - gaugeWidth - digitWidth + digitPad, screenHeight - optionsHeight - digitHeight, 17);
        }
        // The options image goes on the right when com_3 is -7 and on the left when it is -6.
        if (com_3 == -7) {
            graphics.drawImage(optionsImage, screenWidth - optionsWidth, screenHeight - optionsHeight, 20);
        }
        if (com_3 == -6) {
            graphics.drawImage(optionsImage, 0, screenHeight - optionsHeight, 20);
        }
        // Race position with its suffix (ST, ND, RD, TH)
        drawPanel(graphics, 2, 2, digitWidth * 3, digitHeight);
        // Position digit from 1 to 8, followed by two suffix glyphs: S T, N D, R D or T H.
        graphics.drawImage(digitImages[nearestRival], 2 + digitPad, 2, 17);
        if (nearestRival == 1) {
            graphics.drawImage(digitImages[12], 2 + digitWidth + digitPad, 2, 17);
            graphics.drawImage(digitImages[13], 2 + (digitWidth << 1) + digitPad, 2, 17);
        } else if (nearestRival == 2) {
            graphics.drawImage(digitImages[14], 2 + digitWidth + digitPad, 2, 17);
            graphics.drawImage(digitImages[15], 2 + (digitWidth << 1) + digitPad, 2, 17);
        } else if (nearestRival == 3) {
            graphics.drawImage(digitImages[11], 2 + digitWidth + digitPad, 2, 17);
            graphics.drawImage(digitImages[15], 2 + (digitWidth << 1) + digitPad, 2, 17);
        } else {
            graphics.drawImage(digitImages[13], 2 + digitWidth + digitPad, 2, 17);
            graphics.drawImage(digitImages[16], 2 + (digitWidth << 1) + digitPad, 2, 17);
        }
        // Timer panel eight cells wide showing minutes:seconds:hundredths, each glyph centred in
        // its own cell.
        int m = elapsedTime / 100 / 60;
        int s = elapsedTime / 100 - m * 60;
        drawPanel(graphics, screenWidth - (digitWidth << 3) - 2, 2, digitWidth << 3, digitHeight);
        graphics.drawImage(digitImages[(m / 10) % 10], screenWidth - (digitWidth << 3) + digitPad - 2, 2, 17);
        graphics.drawImage(digitImages[m % 10], screenWidth - (digitWidth * 7) + digitPad - 2, 2, 17);
        graphics.drawImage(digitImages[10], screenWidth - (digitWidth * 6) + digitPad - 2, 2, 17);
        graphics.drawImage(digitImages[(s / 10) % 10], screenWidth - (digitWidth * 5) + digitPad - 2, 2, 17);
        graphics.drawImage(digitImages[s % 10], screenWidth - (digitWidth << 2) + digitPad - 2, 2, 17);
        graphics.drawImage(digitImages[10], screenWidth - (digitWidth * 3) + digitPad - 2, 2, 17);
        graphics.drawImage(digitImages[(elapsedTime / 10) % 10], screenWidth - (digitWidth << 1) + digitPad - 2, 2, 17);
        graphics.drawImage(digitImages[elapsedTime % 10], screenWidth - digitWidth + digitPad - 2, 2, 17);
        // While super.code is set, a wrapped texts[13] label is drawn over the centre.
        if (super.code) {
            drawCenteredLabel(graphics, wrapText(texts[13], screenWidth - 5), centerX, centerY - graphics.getFont().getHeight() / 2);
        }
        // The countdown sprite (3, 2, 1 or GO) slides in from the left edge at slideX, as does the
        // finish sprite in state 5.
        if (state == 3) {
            graphics.drawImage(countdownImages[countdown], slideX, centerY, 6);
        }
        if (state == 5) {
            graphics.drawImage(finishImage, slideX, centerY, 6);
        }
        // Debug readout: frames per second at top left, hatchStep at top centre, and update and
        // frame milliseconds at bottom centre. fpsCounter counts drawn frames for run.
        if (showFps) {
            graphics.setColor(16777215);
            graphics.drawImage(digitImages[(fpsLast / 10) % 10], 0, 0, 20);
            graphics.drawImage(digitImages[fpsLast % 10], digitWidth, 0, 20);

            graphics.drawImage(digitImages[(hatchStep / 10) % 10], centerX, 0, 24);
            graphics.drawImage(digitImages[hatchStep % 10], centerX, 0, 20);

            graphics.drawImage(digitImages[(updateMs / 100) % 10], centerX - (digitWidth << 1), screenHeight, 40);
            graphics.drawImage(digitImages[(updateMs / 10) % 10], centerX - digitWidth, screenHeight, 40);
            graphics.drawImage(digitImages[updateMs % 10], centerX, screenHeight, 40);

            graphics.drawImage(digitImages[(frameMs / 100) % 10], centerX, screenHeight, 36);
            graphics.drawImage(digitImages[(frameMs / 10) % 10], centerX + digitWidth, screenHeight, 36);
            graphics.drawImage(digitImages[frameMs % 10], centerX + (digitWidth << 1), screenHeight, 36);
            fpsCounter++;
        }
        return;
    }

  /**
   * Worker loop for race mode; outside it, MenuCanvas's run takes over. Each iteration updates,
   * asks for a repaint, polls every 30 ms until the frame is drawn or running2 drops, and derives
   * frameDelta from the whole iteration. When the loop stops, state decides what follows: 1
   * becomes 2 and several mm fields are set before mm.update(), 8 and 10 send com_2 and com_1 to
   * the listener, and 11 calls mm.resetMenu().
   */
  public final void run() {
        if (super.mode != 2) {
            super.run();
            return;
        }
        // After showNotify outside the countdown, the first update waits one second.
        if (startDelayed) {
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException interruptedException) {}
            startDelayed = false;
        }
        while (running2) {
            long timeBeforeUpdate = System.currentTimeMillis();
            updateAndDraw(null);
            updateMs = (int)(System.currentTimeMillis() - timeBeforeUpdate);
            frameReady = true;
            repaint();
            while (frameReady && running2) {
                try {
                    Thread.sleep(30L);
                }
                catch (InterruptedException interruptedException2) {}
            }
            frameMs = (int)(System.currentTimeMillis() - timeBeforeUpdate + updateMs);
            if (showFps && System.currentTimeMillis() - startMillis > 1000L) {
                fpsLast = fpsCounter;
                fpsCounter = 0;
                startMillis = System.currentTimeMillis();
            }
            // frameDelta is the iteration time in 10-bit seconds; for example, 50 ms gives (50 <<
            // 10) / 1000 = 51. The updates multiply their per-second rates by it and shift right
            // by 10.
            frameDelta = (int)(System.currentTimeMillis() - timeBeforeUpdate << 10) / 1000;
        }
        // Because state 1 becomes 2 here, the next loadLevel call builds the race itself.
        if (state == 1) {
            state = 2;
            mm.state = 7;
            mm.menuSelection = 4;
            mm.menuPage = 9;
            mm.update();
        }
        if (state == 8) {
            listener.commandAction(com_2, this);
        }
        if (state == 10) {
            listener.commandAction(com_1, this);
        }
        if (state == 11) {
            mm.resetMenu();
            mm.update();
        }
  }

  /**
   * Reports true only while racing.
   */
  public final boolean isDone() {
      if (state == 4) {
        return true;
      }
      return false;
  }

  /**
   * The superclass sees every key first. In race mode with super.code clear, a key on the preview
   * ends the worker loop; in the table states UP, LEFT, RIGHT and DOWN or keys 2, 4, 6 and 8
   * scroll, and any other key advances the screen; in other states the racing keys set the held
   * flags. Every key press in race mode then refreshes pendingKey.
   */
  public final void KEYPRESSED(int key) {
        super.KEYPRESSED(key);
        if (super.mode != 2) {
            return;
        }
        int gameAction = getGameAction(key);
        if (!super.code) {
            if (this.state == 1) {
                // Stopping the loop here lets run turn state 1 into 2 for the race setup pass.
                running2 = false;
            } else if (this.state == 6 || this.state == 7 || this.state == 9 || this.state == 11) {
                switch (gameAction) {
                    case 1: {
                        accelerate = true;
                        break;
                    }
                    case 2: {
                        steerLeft = true;
                        break;
                    }
                    case 5: {
                        steerRight = true;
                        break;
                    }
                    case 6: {
                        brake = true;
                        break;
                    }
                    default: {
                        switch (key) {
                            case 50: {
                                accelerate = true;
                                break;
                            }
                            case 52: {
                                steerLeft = true;
                                break;
                            }
                            case 54: {
                                steerRight = true;
                                break;
                            }
                            case 56: {
                                brake = true;
                                break;
                            }
                            default: {
                                // Any other key advances the tables: results go to standings with
                                // the scroll reset, standings to state 8 and the failure table to
                                // state 10, both of which also stop the loop; scores set mm.state
                                // to 1 and stop the loop.
                                if (this.state == 6) {
                                    this.state = 7;
                                    offsetX2 = 0;
                                    offsetY2 = 0;
                                    break;
                                }
                                if (this.state == 7) {
                                    this.state = 8;
                                    running2 = false;
                                    break;
                                }
                                if (this.state == 9) {
                                    this.state = 10;
                                    offsetX2 = 0;
                                    offsetY2 = 0;
                                    running2 = false;
                                    break;
                                }
                                if (this.state != 11) break;
                                mm.state = 1;
                                running2 = false;
                            }
                        }
                    }
                }
            } else {
                // Racing keys: UP, FIRE, 2 and 5 accelerate; LEFT, RIGHT, 4 and 6 steer and also
                // set leftPressed or rightPressed, which accelerate too; DOWN and 8 brake.
                switch (gameAction) {
                    case 1:
                    case 8: {
                        accelerate = true;
                        break;
                    }
                    case 2: {
                        leftPressed = true;
                        steerLeft = true;
                        break;
                    }
                    case 5: {
                        rightPressed = true;
                        steerRight = true;
                        break;
                    }
                    case 6: {
                        brake = true;
                        break;
                    }
                    default: {
                        switch (key) {
                            case 53:
                            case 50: {
                                accelerate = true;
                                break;
                            }
                            case 52: {
                                leftPressed = true;
                                steerLeft = true;
                                break;
                            }
                            case 54: {
                                rightPressed = true;
                                steerRight = true;
                                break;
                            }
                            case 56: {
                                brake = true;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // matchKeyCode's result is stored for the racing update, which treats any value other than
        // -1 as the end of the race.
        pendingKey = matchKeyCode(key);
  }

  /**
   * Clears the held flags on release. States 6 and 7 clear only the scroll flags, and the preview
   * ignores releases. Every other state, 9 and 11 included, goes through the racing switch, which
   * also clears leftPressed and rightPressed.
   */
  public final void KEYRELEASED(int key) {
      if (super.mode != 2) {
        return;
      }
      int gameAction = getGameAction(key);
      if (super.code) {
        return;
      }
      if ((this.state == 6) || (this.state == 7)) {
        switch (gameAction) {
          case 1:
            accelerate = false;
            break;
          case 6:
            brake = false;
            break;
          case 2:
            steerLeft = false;
            break;
          case 5:
            steerRight = false;
            break;
          default:
            switch (key) {
              case 50:
                accelerate = false;
                break;
              case 54:
                steerRight = false;
                break;
              case 52:
                steerLeft = false;
                break;
              case 56:
                brake = false;
                break;
            }
        }
        return;
      }
      if (this.state == 1) {
        return;
      }
      switch (gameAction) {
        case 5:
          steerRight = false;
          rightPressed = false;
          break;
        case 1:
        case 8:
          accelerate = false;
          break;
        case 2:
          leftPressed = false;
          steerLeft = false;
          break;
        case 6:
          brake = false;
          break;
        default:
          switch (key) {
            case 54:
              steerRight = false;
              rightPressed = false;
              break;
            case 50:
            case 53:
              accelerate = false;
              break;
            case 52:
              leftPressed = false;
              steerLeft = false;
              break;
            case 56:
              brake = false;
              break;
          }
      }
  }

  // Fills a road quad row by row, tracing both side edges with Bresenham and fading the color with depth
  public final void fillSpan(int[] xs, int[] ys, Graphics g, int r, int g2, int b) {
        // Corners 0 and 3 form the left edge and corners 1 and 2 the right. Both edges are taken
        // to start on ys[0] and end on ys[3], as the road rows do, and a quad of zero height draws
        // nothing.
        if (ys[0] == ys[3]) {
            return;
        }
        int deltaY;
        // Only the drawn height is clipped to the screen bottom; the edge tracers still use the
        // full height, so the slopes stay right.
        if (ys[3] > screenHeight) {
            deltaY = screenHeight - ys[0];
        } else {
            deltaY = ys[3] - ys[0];
        }
        int y1 = ys[0];
        int y2 = ys[3];
        int deltaY2 = y2 - y1;
        int x1 = xs[0];
        int deltaX1 = xs[3] - x1;
        int y1StepMinor = 1;
        int y1Pos = 0;
        int x1Sign;
        int x1StepMinor;
        if (deltaX1 < 0) {
            deltaX1 = -deltaX1;
            x1Sign = -1;
            x1StepMinor = -1;
        } else {
            x1Sign = 1;
            x1StepMinor = 1;
        }
        int error;
        int errorInc;
        int errorDec;
        // Bresenham setup for the left edge. In the x-major case y advances only on the diagonal
        // step, and in the y-major case x does; the right edge is set up the same way.
        if (deltaX1 > deltaY2) {
            error = (deltaY2 << 1) - deltaX1;
            errorInc = (deltaY2 << 1) - (deltaX1 << 1);
            errorDec = deltaY2 << 1;
            y1StepMinor = 0;
        } else {
            error = (deltaX1 << 1) - deltaY2;
            errorInc = (deltaX1 << 1) - (deltaY2 << 1);
            errorDec = deltaX1 << 1;
            x1StepMinor = 0;
        }
        int x2 = xs[1];
        int deltaX2 = xs[2] - x2;
        int y2StepMinor = 1;
        int y2Pos = 0;
        int x2Sign;
        int x2StepMinor;
        if (deltaX2 < 0) {
            deltaX2 = -deltaX2;
            x2Sign = -1;
            x2StepMinor = -1;
        } else {
            x2Sign = 1;
            x2StepMinor = 1;
        }
        int error2;
        int errorInc2;
        int errorDec2;
        if (deltaX2 > deltaY2) {
            error2 = (deltaY2 << 1) - deltaX2;
            errorInc2 = (deltaY2 << 1) - (deltaX2 << 1);
            errorDec2 = deltaY2 << 1;
            y2StepMinor = 0;
        } else {
            error2 = (deltaX2 << 1) - deltaY2;
            errorInc2 = (deltaX2 << 1) - (deltaY2 << 1);
            errorDec2 = deltaX2 << 1;
            x2StepMinor = 0;
        }
        // Brightness by height: jj is hillScale percent of how far the row sits above the screen
        // bottom, relative to the horizon. Rows at the bottom keep the base color and rows at the
        // horizon get the full hillScale change. Example: hillScale 20 at the horizon gives jj
        // 204, about 1.2 times the base channel.
        int tMax = screenHeight - screenPoints[9][1];
        int jj = hillScale * ((screenHeight - y1 << 10) / tMax) / 100;
        int r2 = (r << 10) + (r * jj);
        int g3 = (g2 << 10) + (g2 * jj);
        int b2 = (b << 10) + (b * jj);
        jj = hillScale * ((screenHeight - (y1 + deltaY) << 10) / tMax) / 100;
        // The per-band increments are the per-row change times hatchStep, carrying the color from
        // its top value to its bottom value across deltaY rows.
        int ri = ((r << 10) + (r * jj) - r2) / deltaY * hatchStep;
        int gi = ((g2 << 10) + (g2 * jj) - g3) / deltaY * hatchStep;
        int bi = ((b << 10) + (b * jj) - b2) / deltaY * hatchStep;
        for (int i = 0; i <= deltaY; i += hatchStep) {
            g.setColor(r2 >> 10, g3 >> 10, b2 >> 10);
            r2 += ri;
            g3 += gi;
            b2 += bi;
            // Each edge tracer steps until its row counter reaches the band's row i, which gives
            // that row's x.
            while (y1Pos < i) {
                if (error >= 0) {
                    x1 += x1Sign;
                    y1Pos++;
                    error += errorInc;
                } else {
                    x1 += x1StepMinor;
                    y1Pos += y1StepMinor;
                    error += errorDec;
                }
            }
            while (y2Pos < i) {
                if (error2 >= 0) {
                    x2 += x2Sign;
                    y2Pos++;
                    error2 += errorInc2;
                } else {
                    x2 += x2StepMinor;
                    y2Pos += y2StepMinor;
                    error2 += errorDec2;
                }
            }
            if (hatchStep == 1) {
                g.drawLine(x1, y1 + i, x1 + (x2 - x1), y1 + i);
            } else {
                // The last band is cut short so the fill stops at deltaY.
                g.fillRect(x1, y1 + i, x2 - x1, (i + hatchStep > deltaY) ? (deltaY - i) : hatchStep);
            }
        }
  }

  /**
   * Bresenham into a byte-per-pixel image buffer: it writes value at max(|dx|, |dy|) points, so
   * the end point is excluded. Example: (0, 0) to (3, 1) writes (0, 0), (1, 0) and (2, 1). There
   * is no clipping, so every point must lie inside the bitmap.
   */
  public final void plotLine(int x1, int y1, int x2, int y2, byte[] image, int value) {
        int start = (image[1] & 0xFF) + 2 | (image[0] & 0xFF) << 8;
        int width = (image[3] & 0xFF) | (image[2] & 0xFF) << 8;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int xSign;
        int xSignMinor;
        if (dx < 0) {
            dx = -dx;
            xSign = -1;
            xSignMinor = -1;
        } else {
            xSign = 1;
            xSignMinor = 1;
        }
        int ySign;
        int ySignMinor;
        if (dy < 0) {
            dy = -dy;
            ySign = -1;
            ySignMinor = -1;
        } else {
            ySign = 1;
            ySignMinor = 1;
        }
        int error;
        int errorInc;
        int errorDec;
        int deltaCount;
        if (dx > dy) {
            error = 2 * dy - dx;
            errorInc = 2 * dy - 2 * dx;
            errorDec = 2 * dy;
            ySignMinor = 0;
            deltaCount = dx;
        } else {
            error = 2 * dx - dy;
            errorInc = 2 * dx - 2 * dy;
            errorDec = 2 * dx;
            xSignMinor = 0;
            deltaCount = dy;
        }
        for (int i = 0; i < deltaCount; i++) {
            image[start + y1 * width + x1] = (byte)value;
            if (error >= 0) {
                x1 += xSign;
                y1 += ySign;
                error += errorInc;
            } else {
                x1 += xSignMinor;
                y1 += ySignMinor;
                error += errorDec;
            }
        }
  }

  /**
   * A rounded panel slightly larger than the given box: a shadow to the lower right, a black
   * border to the upper left, and a white fill over the box plus one pixel on each side.
   */
  public final void drawPanel (Graphics g, int x, int y, int w, int h) {
      g.setColor(7640080);
      g.fillRoundRect(x-1, y-1, w+4, h+4, 6, 6);
      g.setColor(0);
      g.fillRoundRect(x-2, y-2, w+4, h+4, 6, 6);
      g.setColor(16777215);
      g.fillRoundRect(x-1, y-1, w+2, h+2, 6, 6);
  }

  public final void drawCenteredLabel(Graphics g, String lbl, int x, int y) {
        // The width is mm.cellWidth per character and the panel is centred on x; the text is drawn
        // top-centred on x.
        int w = mm.cellWidth * lbl.length();
        int h = textHeight(lbl);
        drawPanel(g, x - w / 2, y, w, h);
        drawText(g, lbl, mm.fontImages, x, y, 17);
  }

  /**
   * Draws a full-screen table with a caption, column headers and rows. Column widths are measured
   * from each column's header and cells and then stretched so the columns fill panelW.
   */
  public final void drawTable(Graphics g, String caption, String[] colNames, String[][] table) {
        g.setColor(8498453);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int capW = measureText(caption);
        int capH = mm.lineHeight + 4;
        int tableW = 0;
        int[] colW = new int[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            colW[i] = measureText(colNames[i]);
            for (int j = 0; j < table.length; j++) {
                colW[i] = Math.max(colW[i], measureText(table[j][i]));
            }
            // Each column gets 5 pixels of padding, and one pixel is taken off the total
            // afterwards.
            tableW += colW[i] + 5;
        }
        tableW--;
        int tableH = mm.lineHeight + 4;
        int rowH = mm.lineHeight + 4;
        int panelW = Math.max(capW, tableW);
        int tableInnerH = capH + tableH + rowH * table.length;
        for (int i = 0; i < colNames.length; i++) {
            // Stretch: each width plus 4 is scaled by panelW / (tableW - columns + 1). Example:
            // widths 30, 40 and 50 give tableW 134 and divisor 132; with panelW 134 the columns
            // become 34, 44 and 54.
            colW[i] = (colW[i] + 4 << 10) /  (tableW - colNames.length * 1 + 1) * panelW >> 10;
        }
        // Scroll offsets are kept between 0 and the value that brings the far edge two pixels
        // inside the screen.
        if (offsetX2 > 0) {
            offsetX2 = 0;
        } else if (offsetX2 + panelW < screenWidth + 2) {
            offsetX2 = screenWidth - panelW - 2;
        }
        if (offsetY2 > 0) {
            offsetY2 = 0;
        } else if (offsetY2 + tableInnerH < screenHeight + 2) {
            offsetY2 = screenHeight - tableInnerH - 2;
        }
        // A table that fits along an axis is centred on that axis, overriding the scroll.
        if (panelW < screenWidth) {
            offsetX2 = (screenWidth - panelW) / 2;
        }
        if (tableInnerH < screenHeight) {
            offsetY2 = (screenHeight - tableInnerH) / 2;
        }
        g.translate(offsetX2, offsetY2);
        g.setColor(7640080);
        g.fillRoundRect(2, 2, panelW, tableInnerH, 6, 6);
        g.setColor(0);
        g.fillRoundRect(1,1, panelW, tableInnerH, 6, 6);
        g.setColor(16777215);
        g.fillRoundRect(2, 2, panelW - 2, tableInnerH - 2, 6, 6);
        drawText(g, caption, mm.fontImages, 1 + panelW / 2, 3, 17);
        g.setColor(0);
        g.drawLine(1, 1 + capH, panelW, 1 + capH);
        for (int i = 0, xx = 0; i < colNames.length; i++) {
            drawText(g, colNames[i], mm.fontImages, 1 + xx + colW[i] / 2 + 1, 1 + capH + 2, 17);
            if (i < colNames.length - 1) {
                g.setColor(0);
                g.drawLine(1 + xx + colW[i], 1 + capH, 1 + xx + colW[i], tableInnerH);
                xx += colW[i];
            }
        }
        for (int i = 0; i < table.length; i++) {
            for (int j = 0, xx = 0; j < table[i].length; j++) {
                drawText(g, table[i][j], mm.fontImages, 1 + xx + colW[j] / 2 + 1, 1 + capH + tableH + rowH * i + 2, 17);
                xx += colW[j];
            }
            g.setColor(0);
            g.drawLine(1, 1 + capH + tableH + rowH * i, panelW, 1 + capH + tableH + rowH * i);
        }
  }

  // Parses a decimal string into 10-bit fixed-point
  public static final int parseFixed(String string) {
        // Handles a leading minus, a whole part and up to four decimals, padded with zeros or cut.
        // The decimals become (digits + 1) << 10 / 10000, and without a point post stays "-1", so
        // the + 1 adds nothing. Examples: "1" gives 1024, "1.3" gives 1331, "0.85" gives 870 and
        // "-0.5" gives -512.
        int sign = 0;
        if (string.charAt(0) == '-') {
            sign = 1;
        }
        String post = "-1";
        int pos;
        if ((pos = string.indexOf('.')) >= 0) {
            post = string.substring(pos + 1, string.length());
            while (post.length() < 4) {
                post = new StringBuffer().append(post).append("0").toString();
            }
            if (post.length() > 4) {
                post = post.substring(0, 4);
            }
        } else {
            pos = string.length();
        }
        int integer = 0;
        // With no digits before the point, as in ".5" or "-.5", sign equals pos and the whole part
        // stays 0.
        if (sign != pos) {
            integer = Integer.parseInt(string.substring(sign, pos));
        }
        int fixed = (integer << 10) + ((Integer.parseInt(post) + 1 << 10) / 10000);
        if (sign == 1) {
            fixed = -fixed;
        }
        return fixed;
  }

  /**
   * Newton's method on a 10-bit fixed-point input, for up to ten rounds or until two guesses
   * agree. Example: 4096 (4.0) goes 2560, 2099, 2048, 2048 and returns 2048 (2.0). x << 10
   * overflows for inputs of 2097152 and up.
   */
  public final int sqrt(int x) {
        if (x == 0) {
            return 0;
        }
        int guess = 0;
        int lastGuess = x + 1024 >> 1;
        for (int i = 0; i < 10 && guess != lastGuess; i++) {
            guess = lastGuess;
            lastGuess = (guess + (x << 10) / guess) >> 1;
        }
        return lastGuess;
  }

  /**
   * Fixed-point sine: it scales x, wraps it into one period, folds it into the range where the
   * polynomial holds, then evaluates an odd polynomial in 10-bit steps. Example: sin(1608) works
   * out to 1022, just under 1024.
   */
  public final int sin(int x) {
        int angle = (x * 58688 >> 10) % 368640;
        if (angle < 0) {
            angle = 368640 + angle;
        }
        if (angle >= 92160 && angle < 276480) {
            angle = 184320 - angle;
        } else if (angle >= 276480 && angle < 368640) {
            angle = -(368640 - angle);
        }
        int t = angle / 90;
        int t2 = t * t >> 10;
        return ((((((-5 * t2 >> 10) + 81) * t2 >> 10) - 661) * t2 >> 10) + 1608) * t >> 10;
  }

  /**
   * Fixed-point arcsine for inputs from -1024 to 1024: 1608 minus sqrt(1 - x) times a polynomial,
   * with negative inputs mirrored. asin(0) is 0 and asin(1024) is 1608, the input at which sin
   * peaks.
   */
  public final int asin(int x) {
        boolean signBit = x < 0;
        if (signBit) {
            x = -x;
        }
        if (signBit) {
            return -(1608 - ((sqrt(1024 - x)) * ((((((((8 * x >> 10) - 36) * x >> 10) + 86) * x >> 10) - 219) * x >> 10) + 1608) >> 10));
        }
        return 1608 - ((sqrt(1024 - x) * ((((((((8 * x >> 10) - 36) * x >> 10) + 86) * x >> 10) - 219) * x >> 10) + 1608)) >> 10);
  }

  /**
   * Since cos(x) is sin(1608 - x), cos(0) equals sin(1608), which is 1022.
   */
  public final int cos(int x) {
      return sin(1608 - x);
  }

  /**
   * Computes atan as asin(x / sqrt(1 + x * x)) in 10-bit fixed point. x * x overflows once |x|
   * exceeds 46340.
   */
  public final int atan(int x) {
      return asin((x << 10) /  (sqrt(1024 + (x * x >> 10))));
  }

  /**
   * Rewrites the pixels of a header-plus-pixels buffer in place and returns the same array. Each
   * odd entry in frames flips the current pixels left to right, so two odd entries cancel; this
   * class passes {1}, a single flip. The header's width and height are written back unchanged.
   */
  public static final byte[] mirrorFrames(byte[] image, int[] frames) {
        int start = (image[1] & 0xFF) + 2 | (image[0] & 0xFF) << 8;
        int width = (image[3] & 0xFF) | (image[2] & 0xFF) << 8;
        int height = (image[5] & 0xFF) | (image[4] & 0xFF) << 8;
        if (frames != null) {
            byte[] data = new byte[width * height];
            for (int j = 0; j < frames.length; j++) {
                int pos = width - 1;
                if ((frames[j] & 1) == 1) {
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            data[y * width + x] = image[start + y * width + (pos - x)];
                        }
                    }
                }
                if (j < frames.length - 1) {
                    System.arraycopy(data, 0, image, start, data.length);
                }
            }
            System.arraycopy(data, 0, image, start, data.length);
        }
        image[2] = (byte)((width >> 8) & 0xFF);
        image[3] = (byte)(width & 0xFF);
        image[4] = (byte)((height >> 8) & 0xFF);
        image[5] = (byte)(height & 0xFF);
        return image;
  }

  /**
   * Nearest-neighbour resize in 16.16 fixed point. The header is copied and only the width and
   * height change. Example: 60 to 10 columns gives a step of 6 << 16, taking every sixth source
   * column. newWidth and newHeight must be positive, since both are divisors.
   */
  public final byte[] scaleSprite(byte[] image, int newWidth, int newHeight) {
        int pos = (image[1] & 0xFF) + 2 | (image[0] & 0xFF) << 8;
        int width = (image[3] & 0xFF) | (image[2] & 0xFF) << 8;
        int height = (image[5] & 0xFF) | (image[4] & 0xFF) << 8;
        byte[] scaled = new byte[pos + newWidth * newHeight];
        System.arraycopy(image, 0, scaled, 0, pos);
        scaled[2] = (byte)((newWidth >> 8) & 0xFF);
        scaled[3] = (byte)(newWidth & 0xFF);
        scaled[4] = (byte)((newHeight >> 8) & 0xFF);
        scaled[5] = (byte)(newHeight & 0xFF);
        int xx = 0;
        int yy = 0;
        int fx = (width << 16) / newWidth;
        int fy = (height << 16) / newHeight;
        int srcRow = pos;
        int dst = pos;
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                scaled[dst] = image[srcRow + (xx >> 16)];
                xx += fx;
                dst++;
            }
            xx = 0;
            yy += fy;
            srcRow = pos + (yy >> 16) * width;
        }
        return scaled;
  }

  /**
   * Copies a newWidth by newHeight block starting at (xBase, yBase) into a new buffer with the
   * same header and the new size. There is no clipping, so the block must lie inside the source.
   */
  public final byte[] cropSprite(byte[] image, int xBase, int yBase, int newWidth, int newHeight) {
        int pos = (image[1] & 0xFF) + 2 | (image[0] & 0xFF) << 8;
        byte[] cropped = new byte[pos + newWidth * newHeight];
        System.arraycopy(image, 0, cropped, 0, pos);
        cropped[2] = (byte)((newWidth >> 8) & 0xFF);
        cropped[3] = (byte)(newWidth & 0xFF);
        cropped[4] = (byte)((newHeight >> 8) & 0xFF);
        cropped[5] = (byte)(newHeight & 0xFF);
        int oldWidth = (image[3] & 0xFF) | (image[2] & 0xFF) << 8;
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                cropped[pos + y * newWidth + x] = image[pos + (yBase + y) * oldWidth + xBase + x];
            }
        }
        return cropped;
  }

    /**
     * Makes the same CalraRel.classLoaded call as the static initializer.
     */
    public static void staticClinitSuperClone() {CalraRel.classLoaded("bh");}

    /**
     * Raw key events go to CalraRel's global handlers together with this canvas; the __ variants
     * below pass straight to MenuCanvas.
     */
    public void keyPressed(int key) {
        CalraRel.globalKeyPressed(this, key);
    }
    public void __keyPressed(final int key) {
        super.__keyPressed(key);
    }
    public void keyRepeated(int key) {
        CalraRel.globalKeyRepeated(this, key);
    }
    public void __keyRepeated(final int key) {
        super.__keyRepeated(key);
    }
    public void keyReleased(int key) {
        CalraRel.globalKeyReleased(this, key);
    }
    public void __keyReleased(final int key) {
        super.__keyReleased(key);
    }
    public static void staticSuperCleaningRoutine() {}
}
