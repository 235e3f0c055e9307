/*
 * Simulates and draws one stage of a pseudo-3D road race. paintScene is the per-frame entry point.
 * It pushes eased curve and hill values into ring buffers and calls updateCarPosition. It then
 * projects fifteen segment ends with computePoint and scans the road from the horizon down,
 * drawing striped lines, roadside objects taken from a slot ring, and traffic. It ends by drawing
 * the player and moving traffic. updateCarPosition and applySteering turn keys, side contacts and
 * car hits into carX, gearLevel and levelProgress changes, and speed is rebuilt from the last two
 * each frame. runStage must build the sprites and run initLevel (stage 9) before the first frame.
 */
package evol;

import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Holds the whole road, car and traffic state of a stage. paintScene, updateCarPosition,
 * applySteering and drawPopupAt all read and write these fields directly, so the order of calls
 * inside paintScene decides what each step sees.
 */
public final class GameScreen2 {
    /**
     * Owning MIDlet. It is the target of the midlet.game callbacks for laps, effects and key
     * handling, the midlet.menu reads during auto-centering, and the landscape builder created in
     * the constructor.
     */
    private final PMIDlet midlet;
    /**
     * Lateral world offset added to every non-absolute point in computePoint. Steering and drift
     * accept a new value only when it lies strictly between 143 - w/2 and 279 + w/2, where w is
     * roadSprite.widths[1]. Contact pushes in applySteering change it without that check.
     */
    private int carX = 216;
    /**
     * Added to every non-absolute y in computePoint; climbing raises it and descending lowers it
     * by moveStep each frame.
     */
    private int carY = 36;
    /**
     * Forward travel inside the current movement cycle, added to z in computePoint. paintScene
     * resets it to 0 whenever frameCounter wraps, so the projected road only slides by up to one
     * cycle before jumping back.
     */
    private int offsetY = 0;
    /**
     * When true, updateCarPosition takes its left-steering branch unless slidingRight is set.
     */
    boolean turning;
    private boolean climbing;
    private boolean descending;
    private boolean forward;
    /**
     * Recomputed from gearLevel != 0 at the start of paintScene and again before the movement
     * step. Either it or forward gates every advance of the rings and counters.
     */
    private boolean isMoving = false;
    /**
     * Together with slidingRight, this allows the right-steering branch to move carX.
     */
    boolean steerHeld;
    /**
     * Nineteen values rising from 0 to 1000. sineValue indexes it by angle / 5, so entry k stands
     * for 5k degrees, up to 90 at index 18. The hill easing reads the same table by speedStep to
     * ramp its rate from 0 up to full.
     */
    private final int[] speedTable;
    private int[] reverseSpeedTable;
    private boolean rotationEnabled;
    /**
     * Per-segment state of the optional rotation in computePoint. Alongside it are the angle in
     * degrees and, in prevX and prevY, the absolute sine and cosine offsets of the previous call.
     * Each call therefore moves a point only by the change since then.
     */
    private int[] spinRadius;
    private int[] spinAngle;
    private int[] prevX;
    private int[] prevY;
    /**
     * World positions of the segment ends. initLevel puts segment n at z = 140 - 12n, so segment 0
     * projects onto the horizon row and higher indices lie nearer the viewer.
     */
    private Point3D[] segmentPoints;
    /**
     * Screen positions of the segment ends, replaced whenever computePoint gets an index of 0 or
     * more. Entry 11 is the player's row and feeds the road edges, the intro pan, drift detection
     * and getCarSpeedValue.
     */
    private Point[] roadPoints;
    /**
     * Starts at 88. Before each segment projection, paintScene rewrites it as the screen x that a
     * point at horizonBottom converges to: 88 plus a curve term that is largest at the horizon and
     * zero at segment 14.
     */
    private int horizonTop;
    /**
     * Screen row of the horizon. The edge tables, bumpRows and the roadSprite frame index are all
     * measured from it.
     */
    private int horizonBottom;
    private boolean roadReady;
    /**
     * Amount added each frame to offsetY, carY and elapsedTicks. It is 24 / cycleLength, so a
     * cycle of 8 frames gives 3, and gearLevel 8 forces 8.
     */
    private int moveStep;
    /**
     * Position in the current movement cycle, from 0 to cycleLength - 1. Slots are pushed into
     * eventRing at 0 and at half the cycle, and the stripe boundary sweeps down the segments as it
     * grows.
     */
    private byte frameCounter;
    /**
     * Number of segment ends. Ring sizes follow from it: 45 entries for the curve and hill
     * histories and 35 for eventRing.
     */
    private int segmentCount;
    /**
     * Eased curve strength that chases lowerValue * (speedDivisor + 1). Each movement frame it is
     * pushed into ringValuesB, from where it bends the road.
     */
    private int smoothedSpeed;
    /**
     * Track position, starting at 1. It steps once whenever elapsedTicks passes nextEventTick and
     * wraps back to 1 at Scenery.baseWidth. All three event tables are keyed by it.
     */
    int roadTick;
    /**
     * Curve events from roadBuilder as {roadTick, value} pairs. They are consumed in order through
     * lowerIndex, so the ticks must ascend.
     */
    private int[][] lowerEvents;
    private int lowerIndex;
    /**
     * Value of the last curve event reached; it stays in force until the next event.
     */
    private int lowerValue;
    /**
     * Current roadside code. A value above 1000 holds two codes packed as (first << 10) + second,
     * which getLaneIndex and getLaneOffset split apart.
     */
    private int eventValue;
    private int lowerCount;
    private int[] laneHistory;
    /**
     * Hill height that eases toward upperTarget; pushed into ringValuesA every movement frame.
     */
    private int currentLevel;
    /**
     * Hill events as {roadTick, target}. A target of -4000 switches hills off and is consumed at
     * once; any other event switches them back on.
     */
    private int[][] upperEvents;
    /**
     * Roadside object events as {row, code}. They are matched against roadTick + roadRowIndex, so
     * they are read that many ticks ahead of the car.
     */
    private int[][] midEvents;
    private int upperIndex;
    private int midIndex;
    private int upperTarget;
    private int upperCount;
    private int midCount;
    private int[] delayHistory;
    /**
     * Ring of roadside slots, 35 entries when segmentCount is 15. ringHead moves back one entry
     * per push, and readRoadTile reads at offset + ringHead + 4. An older slot therefore sits at a
     * larger offset, which the scan places on a nearer row.
     */
    private int[] eventRing;
    /**
     * While scanning, the lifted y of the last road line drawn. After the scan it takes
     * visibleRowY, and the next frame uses it to position the whole scene vertically.
     */
    private int horizonRow;
    /**
     * Lifted top y of segment 2. It bounds the flare, tunnel and horizon checks from above.
     */
    private int roadLimit;
    /**
     * True while the current line still has a roadSprite frame (spriteIndex >= 0). Lines past the
     * last frame are not drawn.
     */
    private boolean drawNormal;
    /**
     * Row just below the previous road line. When a hill lift opens a gap down to the next line,
     * the gap is filled from here.
     */
    private int prevRowY;
    private int prevRowX;
    /**
     * Vertical pitch offset subtracted from the sky, ground, landscape and horizon positions. The
     * hill logic clamps it to ±150.
     */
    private int steerMomentum;
    private int screenOffsetY;
    private boolean groundVisible;
    /**
     * +1 or -1 while the far hill level holds steady above or below zero, 0 otherwise; added to
     * steerMomentum each frame.
     */
    private byte steerInput;
    /**
     * Counts those steady frames with the opposite sign. When the slope ends, the count moves into
     * tiltBacklog so the same amount is unwound.
     */
    private byte steerAccel;
    /**
     * Pitch frames still to unwind. It drains by one per frame, and steerDirection adds the
     * matching ±1 to steerMomentum.
     */
    private int tiltBacklog;
    private byte steerDirection;
    /**
     * Horizontal landscape scroll handed to roadBuilder.cameraX each frame.
     */
    private int roadScroll;
    /**
     * Running sum of curve strength scaled by gear. It keeps the landscape moving sideways while
     * the road bends.
     */
    private int distanceAcc;
    private boolean driftEnabled;
    private byte speedStep;
    /**
     * Distance from currentLevel to the new hill target, fixed when the event is read. The climb
     * rate therefore depends on the whole climb, not on what is left of it.
     */
    private int upperDelta;
    private boolean hillsActive;
    private int tiltDelta;
    /**
     * Set while moving to 6 - (speed - 1) / 50: speed 100 gives 5, speed 250 gives 2. Curve
     * targets are multiplied by speedDivisor + 1, and hill steps are divided by 1000 *
     * (speedDivisor + 1).
     */
    private int speedDivisor;
    /**
     * Frames since lapCount last advanced. 0 marks a new 9-unit distance step, and that gates hill
     * easing steps and auto-centering.
     */
    private byte distanceTick;
    /**
     * Vertical lift of the current road line, from the hill ring. It is interpolated between the
     * two segment ends and scaled by depth as (140 - z) / 140.
     */
    private int laneOffset;
    private int baseRow;
    private int[] ringValuesA;
    private int[] ringValuesB;
    /**
     * Player sprite frame from 0 to 8, with 4 in the middle. Traffic hits snap it to 0, 4 or 8,
     * and auto-centering moves it one frame at a time toward 4.
     */
    public int gear;
    public boolean autoCenter;
    private boolean drawMirrored;
    private int mirrorOffset;
    private int verticalShift;
    /**
     * While set, auto-centering of gear is suspended.
     */
    public boolean locked;
    /**
     * Current lateral steering speed. A held steer key raises it by 3 per frame up to
     * brakeDistance, and it falls by 1 per frame while sliding. Side contacts and traffic hits set
     * it directly.
     */
    private int brakeFrames;
    public boolean steerRightKey;
    public boolean steerLeftKey;
    public boolean slidingRight;
    public boolean slidingLeft;
    /**
     * Speed band from 0 to 5. onHitPenalty moves it up and applyStartCount moves it down; 8 is a
     * special mode that applyStartCount folds back to 5.
     */
    public int gearLevel;
    /**
     * Rebuilt every updateCarPosition as (gearLevel - 1) * 50 + 50 - levelProgress, or 0 when
     * gearLevel is 0. It is capped at 250 unless gearLevel is 8, which paintScene sets to 300.
     */
    public int speed;
    /**
     * Set once the car accelerates. Low speed while boosting triggers edge effects and, at
     * standstill, a sound.
     */
    public boolean boosting;
    public boolean slowing;
    /**
     * Position within the current gearLevel band, from 0 to 50. 0 is the top of the band and 50
     * the bottom, so speed falls as it rises.
     */
    private int levelProgress;
    /**
     * Frames per movement cycle. It is 24 at low speed and shrinks toward 4 as speed nears 250; it
     * is recomputed only when a cycle ends.
     */
    private int cycleLength;
    private int visibleRowY;
    private boolean flashPending;
    private boolean insideTunnel;
    /**
     * Index of the newest entry in ringValuesB. It moves back one entry each movement frame, so
     * segment r reads the value written 3r frames earlier.
     */
    private int ringIndexA;
    private int ringIndexB;
    /**
     * Head of eventRing, moved back by one entry (wrapping 0 to 34) before each slot is written.
     */
    private int ringHead;
    public int horizonY;
    public int horizonHeight;
    /**
     * -2 after readRoadTile(0), 0 after any other read; it shrinks objects drawn on segments 0 and
     * 1.
     */
    private int nearRowShift;
    private boolean firstRun;
    /**
     * Travelled distance in 10-bit fixed point. Each further 9 whole units raise lapCount and
     * reset distanceTick.
     */
    private int distanceFixed;
    /**
     * Depth of each of the five traffic cars along the road; larger means further ahead. It is fed
     * to computePoint as z, and a car between -12 and 12 is drawn over the player.
     */
    private int[] obstacleX;
    /**
     * Lateral direction of each car: true moves obstacleFrame down toward 15, false moves it up
     * toward the lane limit.
     */
    private boolean[] obstacleSteer;
    /**
     * Lateral position of each car as a percentage of the road width at its row.
     */
    private int[] obstacleFrame;
    /**
     * Adds up the speed gap each frame. A car moves only once its timer reaches its obstacleX, so
     * cars far ahead move less often, while cars behind (negative obstacleX) move every frame.
     */
    private int[] obstacleTimer;
    private Point[] obstaclePoints;
    /**
     * Speed of each car, compared with the player's speed. After a hard hit it is negated, which
     * makes it smaller than any speed.
     */
    private int[] obstacleDist;
    /**
     * Hits left for each car; the slot frees when this reaches 0.
     */
    private int[] obstacleHits;
    private boolean[] obstacleActive;
    /**
     * Rebuilt each frame: indices of cars close enough to draw after the player, together with the
     * road sprite index and left road x of their line.
     */
    private int[] hitIndices;
    private int[] hitDepth;
    private int[] hitX;
    /**
     * Set when an armed car first drops behind depth -5; that car also loses 30 speed.
     */
    private boolean[] obstacleHit;
    /**
     * True for cars spawned ahead of the player, false for cars spawned behind.
     */
    private boolean[] obstacleArmed;
    private Random random;
    /**
     * While false, initLevel rebuilds yThresholds from yDeltas.
     */
    private boolean precomputed;
    /**
     * Screen rows of segment ends 0 to 11, used instead of the perspective formula. After
     * initLevel they run 105, 106, 107, 109, 111, 113, 115, 117, 121, 127, 135, 151.
     */
    private int[] yThresholds;
    private final int[] yDeltas;
    private int[] bumpPositions;
    private boolean[] bumpFlags;
    /**
     * Offsets that initLevel turns into screen rows by adding horizonBottom + 1. The 25 slots
     * drawn on segments 0 to 8 sit on rows 107 to 128, several of them on each row near the
     * horizon.
     */
    private int[] bumpRows;
    /**
     * Left road x per screen row, counted down from horizonBottom. setRoadPoint fills it during
     * the scan, and it positions near roadside objects and gives leftBound.
     */
    private int[] roadLeftEdge;
    /**
     * Right road x per screen row, filled and read like roadLeftEdge.
     */
    private short[] roadRightEdge;
    private boolean wobbleEnabled;
    private int leftCount;
    private int rightCount;
    /**
     * Number of filler slots between repeats of leftType. The type is written whenever leftCount
     * has counted up to it.
     */
    private int leftGain;
    private int rightGain;
    private int leftType;
    private int rightType;
    /**
     * Row of the nearest tunnel entrance drawn this frame. Together with markerLastY it decides
     * whether the view is inside a tunnel.
     */
    private int markerY;
    private int markerLastY;
    private boolean markerActive;
    private int skyCurrent;
    private int groundCurrent;
    /**
     * True only for Scenery.theme 8; enables the sky flash.
     */
    private boolean specialStage;
    /**
     * Frames counted over the last full second. It starts at 20, and paintScene restores 20 if it
     * reads 0, since several steps divide by it.
     */
    public int fps;
    private static int fpsCounter;
    private static long fpsTimestamp;
    private static int[] frameSpeedTable;
    /**
     * Road line sprites. Each frame is one screen row, with the last frame at the horizon row, and
     * widths[] gives the road width there. It is public and must be assigned before paintScene.
     */
    public SpriteSheet roadSprite;
    /**
     * Second stripe set, drawn alternately with roadSprite so the stripes appear to move.
     */
    public SpriteSheet roadAltSprite;
    /**
     * Loaded in stage 6 and drawn only deep inside tunnels, on both walls and the roof.
     */
    private SpriteSheet leftSkidSprite;
    private SpriteSheet rightSkidSprite;
    private SpriteSheet playerSprite;
    private SpriteSheet shadowSprite;
    /**
     * Three roadside sprite sheets chosen through actionTypes. The array is created in the
     * constructor, but its entries must be assigned before paintScene.
     */
    public SpriteSheet[] obstacleSprites;
    /**
     * Traffic car sheet, loaded in stage 8; its frame is picked by a size percentage.
     */
    private SpriteSheet enemySprite;
    public Scenery roadBuilder;
    private long frameTime;
    /**
     * Sum of moveStep over moving frames, compared with nextEventTick to advance roadTick.
     */
    private long elapsedTicks;
    /**
     * Ticks per roadTick step. With useFastBase it is 3200 / (800 / fps) * 40 / 100: 32 at 20 fps
     * and 16 at 10 fps.
     */
    private int eventInterval;
    private int lapCount;
    /**
     * smoothedSpeed in tenths; speedDelta is added each movement frame.
     */
    private int speedAccum;
    /**
     * Rate of change of speedAccum. After an update it is never 0, and while pulling away from the
     * target it stays within ±maxDelta.
     */
    private int speedDelta;
    /**
     * Becomes true 31 frames after the last gearLevel change and stays true until the next change.
     */
    private boolean blinkOn;
    private int blinkTimer;
    private boolean useFastBase;
    private int lastSlot;
    /**
     * Per segment, the y and shade height where the lower stripe part starts. When cornersOn, the
     * next frame fills shaded ground bands between successive entries.
     */
    private int[][] cornerMarks;
    private boolean cornersOn;
    /**
     * The previous roadside code while a new event is paired with it.
     */
    private int pendingValue;
    private boolean pairOk;
    /**
     * True when a curve event with |value| < 2 lies within the next 15 road ticks; the curve
     * easing then starts slowing early.
     */
    private boolean nearEvent;
    /**
     * True when the curve easing is braking its rate this frame.
     */
    private boolean closeEvent;
    /**
     * Frames between traffic spawn attempts, drawn from minRandom up to maxRandom - 1.
     */
    private int randomDelay;
    private int randomCooldown;
    /**
     * Screen x of the car's left side: 88 minus half the player frame width, plus 5.
     */
    private int leftTarget;
    private int rightTarget;
    /**
     * Road left edge at the player row, roadPoints[11].y. rightBound adds the road width at that
     * row.
     */
    private int leftBound;
    private int rightBound;
    private int carSpan;
    /**
     * Roadside code beside the player row, captured by drawPopupAt on segment 11. 0 and 4 on the
     * left, and 0 and 8 on the right, mean there is nothing to hit.
     */
    private int leftAction;
    private int rightAction;
    /**
     * Steering turns brakeFrames into a carX step as steerScale * brakeFrames / steerDivisor.
     */
    private int steerScale;
    private int steerDivisor;
    /**
     * Slack between the road edge and the car side before a side contact counts. It is set to 0
     * for codes 3, 7, 9 and 11.
     */
    private int leftMargin;
    private int rightMargin;
    /**
     * True while the car touches a roadside object. Its rising edge triggers updateRecords, and it
     * stops most contact effects from repeating.
     */
    private boolean steerActive;
    /**
     * Set when the touched object is passable (isFreeSlot). The contact then counts as on-road and
     * neither pushes the car nor blocks drift.
     */
    private boolean blockedSteer;
    /**
     * True while touching a traffic car, so the hit effect, sound and applyHit fire once per
     * contact.
     */
    private boolean hitLatched;
    /**
     * Traffic spawn delays are drawn from minRandom up to maxRandom - 1, so maxRandom must stay
     * above minRandom.
     */
    public static int minRandom;
    public static int maxRandom;
    private int penalty;
    /**
     * True while the car's span is not inside the road at the player row.
     */
    private boolean offRoad;
    /**
     * Speed at the moment the car left the road. Above 60, the off-road drag stops once speed has
     * fallen 45 below it.
     */
    private int offRoadSpeed;
    private int nextEventTick;
    /**
     * Upper limit for brakeFrames while a steer key is held: 3 * gearLevel above gear 2, otherwise
     * 7 + gearLevel.
     */
    private int brakeDistance;
    /**
     * Curve divisor (250 - speed) / 6 + 20. The slower the car, the smaller the divisor, so the
     * road bends more per curve unit.
     */
    private int scale;
    /**
     * Set when a tunnel entrance sits on segment 11. A contact with a tunnel wall off that row
     * sets brakeFrames to 1 instead of the gear-based push.
     */
    private boolean isGoalLane;
    /**
     * Intro pan. It starts at 70 and drops by 2 per frame, shifting every segment sideways until
     * playerX reaches 88.
     */
    private int scrollOffset;
    private boolean introRunning;
    /**
     * Maps a roadside code to an obstacleSprites slot, or -1 when the code has no sprite. Codes 1
     * to 3 and 5 to 7 map to slots 0 to 2.
     */
    private int[] actionTypes;
    /**
     * Side flag folded into the draw kind: 0 for codes 1 to 4, 1 for codes 5 to 8, -1 elsewhere.
     */
    private int[] actionFlags;
    /**
     * True when the current event drives both sides at once, so each push writes a packed pair of
     * types or fillers.
     */
    private boolean hasPendingEvent;
    /**
     * Screen x of the player sprite; changed only during the intro, so it stays at the value the
     * intro left.
     */
    private int playerX;
    /**
     * Per-theme amount subtracted from the depth-based width when a post or tunnel has no road
     * sprite frame to measure.
     */
    private final int[] sideOffsets;
    /**
     * The last traffic car drawn during the scan. It is kept so that a roadside object drawn later
     * in front of it can be followed by a redraw of the car.
     */
    private boolean hasTarget;
    private boolean hitEnabled;
    private int targetFrame;
    private int targetX;
    private int targetY;
    /**
     * How many road ticks ahead roadside events are read. initLevel leaves it at 12 with 15
     * segments.
     */
    private int roadRowIndex;
    /**
     * Inputs to drawPopupAt: popupX is the left x, popupY the right x, popupRowY the ground y and
     * popupHeight the size in percent.
     */
    private int popupX;
    private int popupY;
    private int popupRowY;
    private int popupHeight;
    private int spriteIndex;
    /**
     * Segment being scanned; drawPopupAt reads it to choose sizes, rows and what to capture on
     * segment 11.
     */
    private int row;
    private int actionCode;
    /**
     * Frames into the current half cycle. It slides stripes and near objects toward the next row.
     */
    private int segmentT;
    /**
     * Next eventRing offset read during the scan. It advances once per bumpRows entry on segments
     * 0 to 8, then once per segment from 9 on.
     */
    private int slotCursor;
    /**
     * Acceleration amount by car (GameScreen.speedIndex, rows 0 to 4) and gearLevel (columns 0 to
     * 5).
     */
    private final int[][] gearTable;
    public boolean muted;
    /**
     * Lets lapCompleted fire once per pass of code 10 beside the player; it is re-armed after
     * roadTick passes 5.
     */
    public boolean restartReady;
    /**
     * Lets the win sound play once.
     */
    public boolean armed;
    public boolean cheerActive;
    /**
     * Row-11 screen x from the previous frame's projection, used to measure road drift.
     */
    private int lastCenterX;
    /**
     * steerActive from the previous frame, for edge detection.
     */
    private boolean lastSteerUp;

    static {
        // Sets the FPS counters, allocates frameSpeedTable and sets the traffic delay range to 50
        // to 149 frames.
        CalraRel.classLoaded("evol.e");
        fpsCounter = 0;
        fpsTimestamp = 0L;
        frameSpeedTable = new int[62];
        int[] curveWidths = {71, 60, 51, 46, 51, 60, 71};
        int[] laneWidths = {48, 46, 44, 42, 41, 42, 44, 46, 48};
        int[] fadeSteps = {35, 29, 22, 13, 7};
        int[] depthSteps = {44, 37, 30, 25, 18, 14, 11, 8, 6};
        int[] sizeSteps = {92, 79, 64, 52, 38, 32, 22, 17, 12};
        int[] shadeColors = {4727808, 4727808, 6438686, 6438686, 9466192, 9466192, 11635568, 11635568, 12955537};
        minRandom = 50;
        maxRandom = 150;
    }

    /**
     * Performs one loading step for stageId. 0 runs one roadBuilder.generateStep once
     * Scenery.ready is set, 1, 2, 6 and 8 build sprite sheets, and 9 runs initLevel. Other ids do
     * nothing, and any exception is swallowed, which leaves the field being built unset.
     */
    public final void runStage(int stageId) {
        (new int[1])[0] = 51;
        (new int[1])[0] = 13;
        int[] presetPositions = {55, 90, 0, 80, 0};
        int[] presetWeights = {0, 100, 0, 50, 0};
        int[] altPlayerOffsets = {48, 46, 44, 43, 43, 43, 46, 47, 49};
        int[] playerOffsets = {48, 46, 44, 42, 42, 42, 44, 46, 48};
        try {
            switch (stageId) {
                case 0:
                    if (Scenery.ready) {
                        roadBuilder.generateStep();
                        return;
                    }
                    break;
                case 1:
                    // Player car sheet named after the car index, with nine frames; gear picks the
                    // frame.
                    playerSprite = new SpriteSheet("cr" + GameScreen.speedIndex, 9, 9, 47, 25, playerOffsets, null, false);
                    return;
                case 2:
                    shadowSprite = new SpriteSheet("smb", 1, 1, 51, 13, null, null, false);
                    return;
                case 3:
                case 4:
                case 5:
                case 7:
                    return;
                case 6:
                    leftSkidSprite = new SpriteSheet("o1_", 1, 7, 1, 20, true, null);
                    rightSkidSprite = new SpriteSheet("o2_", 1, 1, 12, 20, false, null);
                    return;
                case 8: {
                    int[] palette = null;
                    // Traffic cars take the landscape's palette except in theme 7.
                    if (Scenery.theme != 7) {
                        palette = roadBuilder.spriteParams;
                    }
                    enemySprite = new SpriteSheet("carEne", 1, 1, 3, 25, true, palette);
                    return;
                }
                case 9:
                    // Needs roadBuilder's layers, which initLevel copies.
                    initLevel();
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Allocates the per-level tables, links the three event layers from roadBuilder, resets
     * traffic and pre-fills eventRing. The first paintScene dereferences segmentPoints,
     * roadPoints, the rings and the traffic points, so this must run first.
     */
    private final void initLevel() {
        try {
            reverseSpeedTable = new int[speedTable.length];
            int target = 0;
            for (int n = speedTable.length - 1; n >= 0; n--) {
                reverseSpeedTable[target] = speedTable[n];
                target++;
            }
            // frameSpeedTable ends up as 5, 10, ... 310.
            for (int n = 0; n < 62; n++) {
                frameSpeedTable[n] = 5 + n * 5;
            }
            scrollOffset = 70;
            // Segment n starts at x -2000 and z 140 - 12n, so z runs from 140 down to -28.
            segmentPoints = new Point3D[segmentCount];
            for (int n = 0; n < segmentCount; n++) {
                segmentPoints[n] = new Point3D(-2000, 0, 140 - n * 12);
            }
            // Turns the per-step deltas into absolute rows, keeping index 0 at 105; index 11 ends
            // at 151.
            if (!precomputed) {
                for (int n = 1; n < segmentCount; n++) {
                    yThresholds[n] = yThresholds[n - 1] + yDeltas[n];
                }
            }
            roadPoints = new Point[segmentCount];
            spinRadius = new int[segmentCount];
            spinAngle = new int[segmentCount];
            prevX = new int[segmentCount];
            prevY = new int[segmentCount];
            lowerEvents = new int[lowerCount][2];
            // lowerEvents, upperEvents and midEvents are references to roadBuilder's arrays, and
            // their counts come from those arrays.
            lowerCount = roadBuilder.lowerLayer.length;
            lowerEvents = roadBuilder.lowerLayer;
            laneHistory = new int[segmentCount];
            for (int n = 0; n < segmentCount; n++) {
                laneHistory[n] = 0;
            }
            upperEvents = new int[upperCount][2];
            upperCount = roadBuilder.upperLayer.length;
            upperEvents = roadBuilder.upperLayer;
            delayHistory = new int[segmentCount];
            for (int n = 0; n < segmentCount; n++) {
                delayHistory[n] = 0;
            }
            ringValuesA = new int[segmentCount * 3];
            for (int n = 0; n < segmentCount * 3; n++) {
                ringValuesA[n] = 0;
            }
            ringValuesB = new int[segmentCount * 3];
            for (int n = 0; n < segmentCount * 3; n++) {
                ringValuesB[n] = 0;
            }
            midEvents = new int[midCount][2];
            eventRing = new int[segmentCount + 4 + 10 + 6];
            for (int n = 0; n < segmentCount + 4 + 10 + 6; n++) {
                eventRing[n] = 0;
            }
            midCount = roadBuilder.midLayer.length;
            midEvents = roadBuilder.midLayer;
            // Every traffic slot starts inactive, at depth 140 with speed 165, one hit, and -1 in
            // hitDepth and hitX.
            for (int n = 0; n < 5; n++) {
                obstacleX[n] = 140;
            }
            for (int n = 0; n < 5; n++) {
                obstacleSteer[n] = false;
            }
            for (int n = 0; n < 5; n++) {
                obstacleFrame[n] = 0;
            }
            for (int n = 0; n < 5; n++) {
                obstacleTimer[n] = 0;
            }
            for (int n = 0; n < 5; n++) {
                obstacleDist[n] = 165;
            }
            for (int n = 0; n < 5; n++) {
                obstaclePoints[n] = new Point(0, 0);
            }
            for (int n = 0; n < 5; n++) {
                obstacleHits[n] = 1;
            }
            for (int n = 0; n < 5; n++) {
                obstacleActive[n] = false;
                hitDepth[n] = -1;
                hitX[n] = -1;
                obstacleHit[n] = false;
                obstacleArmed[n] = false;
            }
            bumpPositions = new int[15];
            for (int n = 0; n < 15; n++) {
                bumpPositions[n] = n * 100;
            }
            // Turns bumpRows from offsets into absolute screen rows below the horizon.
            for (int n = 0; n < bumpRows.length; n++) {
                bumpRows[n] += horizonBottom + 1;
            }
            bumpFlags = new boolean[bumpRows.length];
            bumpFlags[0] = true;
            for (int n = 1; n < bumpRows.length; n++) {
                bumpFlags[n] = !bumpFlags[n - 1];
                roadLeftEdge[n] = (short) horizonTop;
                roadRightEdge[n] = (short) horizonTop;
            }
            skyCurrent = Scenery.skyColor;
            groundCurrent = Scenery.groundColor;
            // tick advances 4 per pass. roadRowIndex steps every 32 ticks and a slot is pushed
            // every 12, so about 8 slots go in per 3 rows. With 35 slots the loop ends after the
            // push at tick 408, leaving roadRowIndex at 12.
            int tick = 0;
            roadRowIndex = -1;
            int filled = 0;
            // pre-fill the event ring as if the road had already been driven
            while (filled < eventRing.length) {
                if (tick % 32 == 0) {
                    roadRowIndex++;
                }
                int secondary = 0;
                // When the lookahead row reaches the next roadside event, the event is paired with
                // the previous code. A left code (1 to 4) and a right code (5 to 8) become a
                // packed pair. Two codes on the same side pair the new one with the low half of a
                // packed previous value. Anything else is written alone.
                if (midIndex < midCount && roadRowIndex == midEvents[midIndex][0]) {
                    pendingValue = eventValue;
                    leftGain = 0;
                    rightGain = 0;
                    // A packed previous value splits into its halves: for example 3078 gives 3 as
                    // pendingValue and 6 as secondary.
                    if (eventValue > 1000) {
                        pendingValue = getLaneIndex(eventValue);
                        secondary = getLaneOffset(eventValue);
                    } else {
                        // A single previous value is replaced. The new code's side gets the item
                        // span as its gain, and codes without a sprite get 0.
                        eventValue = midEvents[midIndex][1];
                        if (isLeftLane(eventValue)) {
                            leftGain = getPriceOfItem(eventValue);
                        } else if (isCenterLane(eventValue)) {
                            rightGain = getPriceOfItem(eventValue);
                        }
                    }
                    eventValue = midEvents[midIndex][1];
                    midIndex++;
                    // True only when one code is in 1 to 4 and the other in 5 to 8.
                    pairOk = isMixedLanes(eventValue, pendingValue);
                    if (pairOk) {
                        if (isLeftLane(eventValue)) {
                            leftType = eventValue;
                            // The other side keeps its running type while its count is non-zero,
                            // and takes pendingValue only when idle.
                            if (rightCount == 0) {
                                rightType = pendingValue;
                            }
                            leftGain = getPriceOfItem(eventValue);
                            rightGain = getPriceOfItem(rightType);
                        } else {
                            if (leftCount == 0) {
                                leftType = pendingValue;
                            }
                            rightType = eventValue;
                            leftGain = getPriceOfItem(leftType);
                            rightGain = getPriceOfItem(eventValue);
                        }
                        // both sides packed as (first << 10) + second
                        eventValue = (eventValue << 10) + pendingValue;
                        hasPendingEvent = true;
                    } else if (isLeftLane(eventValue) && isLeftLane(pendingValue)
                            || isCenterLane(eventValue) && isCenterLane(pendingValue)) {
                        if (isLeftLane(eventValue)) {
                            leftType = eventValue;
                            if (rightCount == 0) {
                                rightType = secondary;
                            }
                            leftGain = getPriceOfItem(eventValue);
                            rightGain = getPriceOfItem(rightType);
                        } else {
                            if (leftCount == 0) {
                                leftType = secondary;
                            }
                            rightType = eventValue;
                            leftGain = getPriceOfItem(leftType);
                            rightGain = getPriceOfItem(eventValue);
                        }
                        eventValue = (eventValue << 10) + secondary;
                        hasPendingEvent = true;
                    } else {
                        hasPendingEvent = false;
                    }
                    // Counts start equal to the gains, so the first push after an event writes the
                    // real types.
                    leftCount = leftGain;
                    rightCount = rightGain;
                }
                // Pushes one slot. For a pair, each side writes its type when its count equals its
                // gain and filler (4 left, 8 right) otherwise. With gain 2 that gives type, 4, 4,
                // type.
                if (tick % 12 == 0) {
                    filled++;
                    // Moves the head back one entry, wrapping from 0 to the last index 34.
                    ringHead = ringHead > 0 ? ringHead - 1 : segmentCount - 1 + 4 + 10 + 6;
                    boolean direct = false;
                    int slotValue = 0;
                    if (hasPendingEvent) {
                        int left = leftType;
                        int right = rightType;
                        if (leftCount == leftGain) {
                            leftCount = 0;
                        } else {
                            left = 4;
                            leftCount++;
                        }
                        if (rightCount == rightGain) {
                            rightCount = 0;
                        } else {
                            right = 8;
                            rightCount++;
                        }
                        eventValue = (left << 10) + right;
                    } else {
                        direct = true;
                        if (isLeftLane(eventValue)) {
                            leftType = eventValue;
                            if (leftCount != leftGain) {
                                leftCount++;
                                slotValue = 4;
                            } else {
                                leftCount = 0;
                                slotValue = eventValue;
                            }
                        } else if (isCenterLane(eventValue)) {
                            rightType = eventValue;
                            if (rightCount != rightGain) {
                                rightCount++;
                                slotValue = 8;
                            } else {
                                rightCount = 0;
                                slotValue = eventValue;
                            }
                        } else {
                            slotValue = eventValue;
                        }
                    }
                    // Replacement written after a 10. During pre-fill it is the next event's code;
                    // theme 6 always uses 2053.
                    int afterBarrier = Scenery.theme == 6 ? 2053 : midEvents[midIndex][1];
                    int slot = direct ? slotValue : eventValue;
                    // Theme 6 writes 2053 for every slot except code 10.
                    if (Scenery.theme == 6 && eventValue != 10) {
                        slot = 2053;
                    }
                    // A slot after a computed 9 is written as 9, so each run of 9s lasts one slot
                    // longer. A run of 10s is written as one 10 followed by afterBarrier.
                    if (lastSlot == 9) {
                        eventRing[ringHead] = 9;
                    } else if (lastSlot == 10) {
                        eventRing[ringHead] = afterBarrier;
                    } else {
                        eventRing[ringHead] = slot;
                    }
                    lastSlot = slot;
                }
                tick += 4;
            }
            specialStage = Scenery.theme == 8;
            // Themes 2, 3, 4 and 6 never draw the shaded corner bands.
            if (Scenery.theme == 2 || Scenery.theme == 3 || Scenery.theme == 6 || Scenery.theme == 4) {
                cornersOn = false;
            }
            return;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Sets defaults only. Sprites come from runStage and the level tables from initLevel; the
     * landscape builder is created here for midlet.
     */
    GameScreen2(PMIDlet midlet) {
        short[] depthTable = {0, 87, 176, 268, 364, 466, 577, 700, 839, 1000, 1192, 1428, 1732, 2145, 2747, 3732, 5671,
                11430, 30000, 32000};
        speedTable = new int[]{0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985, 996, 1000};
        rotationEnabled = false;
        horizonTop = 88;
        horizonBottom = 105;
        roadReady = false;
        moveStep = 1;
        frameCounter = 0;
        segmentCount = 15;
        smoothedSpeed = 0;
        roadTick = 1;
        lowerIndex = 0;
        lowerValue = 0;
        eventValue = 0;
        lowerCount = 20;
        currentLevel = 0;
        upperIndex = 0;
        midIndex = 0;
        upperTarget = 0;
        upperCount = 20;
        midCount = 20;
        horizonRow = 0;
        roadLimit = 0;
        drawNormal = true;
        prevRowY = 110;
        prevRowX = 80;
        steerMomentum = 0;
        screenOffsetY = 0;
        groundVisible = true;
        steerInput = 0;
        steerAccel = 0;
        tiltBacklog = 0;
        steerDirection = 0;
        roadScroll = 0;
        distanceAcc = 0;
        driftEnabled = true;
        speedStep = 0;
        upperDelta = 0;
        hillsActive = true;
        tiltDelta = 0;
        speedDivisor = 2;
        distanceTick = 0;
        laneOffset = 0;
        baseRow = 167;
        gear = 4;
        autoCenter = true;
        drawMirrored = false;
        mirrorOffset = 0;
        verticalShift = 0;
        locked = false;
        brakeFrames = 0;
        steerRightKey = false;
        steerLeftKey = false;
        slidingRight = false;
        slidingLeft = false;
        gearLevel = 0;
        speed = 0;
        boosting = false;
        slowing = false;
        levelProgress = 0;
        cycleLength = 24;
        visibleRowY = 0;
        flashPending = false;
        insideTunnel = false;
        // Both history rings start at index 44 and the slot head at 18. Each index is moved back
        // before its first write.
        ringIndexA = segmentCount * 3 - 1;
        ringIndexB = segmentCount * 3 - 1;
        ringHead = segmentCount + 4 - 1;
        nearRowShift = 0;
        firstRun = true;
        distanceFixed = 0;
        obstacleX = new int[5];
        obstacleSteer = new boolean[5];
        obstacleFrame = new int[5];
        obstacleTimer = new int[5];
        obstaclePoints = new Point[5];
        obstacleDist = new int[5];
        obstacleHits = new int[5];
        obstacleActive = new boolean[5];
        hitIndices = new int[5];
        hitDepth = new int[5];
        hitX = new int[5];
        obstacleHit = new boolean[5];
        obstacleArmed = new boolean[5];
        random = new Random();
        precomputed = false;
        // Entries after index 0 are replaced in initLevel unless precomputed is set.
        yThresholds = new int[]{105, 106, 108, 111, 115, 119, 125, 131, 139, 147, 157, 169, 182, 196, 212, 230};
        yDeltas = new int[]{1, 1, 1, 2, 2, 2, 2, 2, 4, 6, 8, 16, 120, 290, 380, 500, 800, 1200};
        bumpRows = new int[]{1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 6, 7, 8, 9, 10, 12, 14, 17, 22};
        // One entry per screen row below horizonBottom.
        roadLeftEdge = new int[125];
        roadRightEdge = new short[125];
        wobbleEnabled = false;
        leftCount = 0;
        rightCount = 0;
        leftGain = 0;
        rightGain = 0;
        leftType = 0;
        rightType = 0;
        markerY = horizonBottom + 3;
        markerLastY = horizonBottom + 3;
        markerActive = false;
        specialStage = false;
        fps = 20;
        obstacleSprites = new SpriteSheet[3];
        frameTime = 0L;
        elapsedTicks = 0L;
        eventInterval = 32;
        lapCount = 1;
        speedAccum = 0;
        speedDelta = 0;
        blinkOn = false;
        blinkTimer = 0;
        useFastBase = true;
        lastSlot = 0;
        cornerMarks = new int[20][2];
        cornersOn = false;
        pendingValue = 0;
        pairOk = false;
        nearEvent = false;
        closeEvent = false;
        // The first traffic spawn attempt comes 100 frames in.
        randomDelay = 100;
        randomCooldown = randomDelay;
        leftAction = 0;
        rightAction = 0;
        steerScale = 1;
        steerDivisor = 1;
        leftMargin = 2;
        rightMargin = 2;
        steerActive = false;
        blockedSteer = false;
        hitLatched = false;
        penalty = -1;
        offRoad = false;
        offRoadSpeed = 0;
        nextEventTick = eventInterval;
        brakeDistance = 12;
        scale = 1;
        isGoalLane = false;
        scrollOffset = 70;
        introRunning = true;
        actionTypes = new int[]{-1, 0, 1, 2, -1, 0, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1};
        actionFlags = new int[]{-1, 0, 0, 0, 0, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1};
        hasPendingEvent = false;
        playerX = 0;
        sideOffsets = new int[]{33, -64, 28, 0, -10, 50, 0, -6, -8};
        hasTarget = false;
        hitEnabled = true;
        targetFrame = 0;
        targetX = 0;
        targetY = 0;
        roadRowIndex = -1;
        popupX = 0;
        popupY = 0;
        popupRowY = 0;
        popupHeight = 0;
        spriteIndex = 0;
        row = 0;
        actionCode = 0;
        segmentT = 0;
        slotCursor = 0;
        gearTable = new int[][]{{0, 5, 4, 3, 2, 1}, {0, 5, 5, 3, 2, 1}, {0, 4, 4, 3, 2, 1}, {0, 5, 5, 4, 3, 1},
                {0, 5, 5, 4, 3, 2}};
        muted = false;
        restartReady = true;
        armed = true;
        cheerActive = false;
        lastCenterX = 0;
        lastSteerUp = false;
        this.midlet = midlet;
        roadBuilder = new Scenery(midlet);
    }

    /**
     * Advances and draws one frame, and the order of steps matters. Drift and hill pitch come
     * first, then updateCarPosition runs before the sky and landscape. The curve and hill rings
     * advance before the scan reads them. The scan draws road, roadside objects and far traffic
     * from the horizon down, after which near traffic is drawn over the player and traffic is
     * moved. Any exception ends the frame with midlet.game.handleKey(-6).
     */
    public final void paintScene(Graphics graphics) {
        try {
            if (fps == 0) {
                fps = 20;
            }
            // Intro pan: slides every segment sideways by 2 per frame until playerX reaches 88.
            if (introRunning && playerX < 88) {
                scrollOffset -= 2;
                for (int n = 0; n < segmentCount; n++) {
                    segmentPoints[n].x = -2000 - scrollOffset;
                }
            }
            isMoving = gearLevel != 0;
            if (wobbleEnabled) {
                for (int n = 0; n < 15; n++) {
                    if (bumpPositions[n] >= (n + 1) * 100) {
                        bumpPositions[n] -= 100;
                        bumpFlags[n] = !bumpFlags[n];
                    } else {
                        bumpPositions[n] = bumpPositions[n] + speed / 4;
                    }
                    bumpRows[n] = horizonBottom - 2 + 0;
                }
            }
            int trackLength = Scenery.baseWidth;
            // Code 10 beside the player counts one lap, and restartReady blocks a second count
            // until roadTick passes 5.
            if (leftAction == 10) {
                if (restartReady) {
                    midlet.game.lapCompleted();
                    SoundPlayer.play((byte) 7);
                }
                restartReady = false;
            } else if (roadTick > 5) {
                restartReady = true;
            }
            // End of the track: position counters and the curve and hill indices restart. midIndex
            // restarts roadRowIndex ticks earlier, because roadside events are read that far
            // ahead.
            if (roadTick == trackLength) {
                roadTick = 1;
                lapCount = 1;
                distanceFixed = 0;
                elapsedTicks = 0L;
                nextEventTick = eventInterval;
                lowerIndex = 0;
                upperIndex = 0;
                tiltDelta = 0;
            } else if (roadTick == trackLength - roadRowIndex) {
                midIndex = 0;
            }
            drawNormal = true;
            int ringSize = segmentCount * 3;
            // Curves push the car outward. The damping is 44 below gear 3, 14 at gear 3, 6 at gear
            // 4, and (6 - gearLevel) * 2 above that, raised by 5/2 while slowing. Example: curve
            // 40 at gear 4 gives 12 * (40 / 8) / 4 = 15 per frame.
            if (driftEnabled && (forward || isMoving) && ringValuesB[ringIndexA] != 0) {
                int damping = (6 - gearLevel) * 2;
                if (slowing) {
                    damping = 5 * damping >> 1;
                }
                if (gearLevel < 3) {
                    damping = 44;
                } else if (gearLevel == 3) {
                    damping = 14;
                } else if (gearLevel == 4) {
                    damping = 6;
                }
                int drift = 12 * (ringValuesB[ringIndexA] / (damping + 2)) / 4;
                int newX = carX + drift;
                // The move is refused while applySteering reports a solid contact, unless the
                // contact is passable; the check runs applySteering with all its side effects.
                if (newX > 143 - (roadSprite.widths[1] >> 1) && newX < 279 + (roadSprite.widths[1] >> 1)
                        && (!applySteering((byte) 1) || blockedSteer)) {
                    carX = newX;
                }
            }
            tiltDelta = 0;
            // Hill heights at segments 14 and 13, which hold the oldest entries in the hill ring.
            int farIndex = (segmentCount - 1) * 3 + ringIndexB;
            if (farIndex > ringSize - 1) {
                farIndex -= ringSize;
            }
            int farHill = ringValuesA[farIndex];
            int nearIndex = (segmentCount - 2) * 3 + ringIndexB;
            if (nearIndex > ringSize - 1) {
                nearIndex -= ringSize;
            }
            int nearHill = ringValuesA[nearIndex];
            if (hillsActive) {
                // While inside ±150, the pitch follows the change in hill height between the two
                // nearest segments.
                if (steerMomentum > 150) {
                    steerMomentum = 150;
                } else if (steerMomentum < -150) {
                    steerMomentum = -150;
                } else {
                    tiltDelta = nearHill - farHill;
                }
                if (forward || isMoving) {
                    // While the far hill level stays constant and positive, the pitch climbs by 1
                    // per frame and steerAccel counts down. Example: 10 steady frames add 10, and
                    // once the slope ends, tiltBacklog gets -10 and removes it over the next 10
                    // frames.
                    if (farHill > 0 && farHill - nearHill == 0 && hillsActive) {
                        if (steerMomentum > 150) {
                            steerInput = 0;
                        } else {
                            steerInput = 1;
                            steerAccel = (byte) (steerAccel - 1);
                        }
                    } else if (farHill < 0 && farHill - nearHill == 0 && hillsActive) {
                        if (steerMomentum < -150) {
                            steerInput = 0;
                        } else {
                            steerInput = -1;
                            steerAccel = (byte) (steerAccel + 1);
                        }
                    } else {
                        steerInput = 0;
                        // The slope ended, so the counted frames move into the backlog to be
                        // unwound.
                        tiltBacklog += steerAccel;
                        steerAccel = 0;
                    }
                }
                if (tiltBacklog > 0) {
                    tiltBacklog--;
                    steerDirection = 1;
                } else if (tiltBacklog < 0) {
                    tiltBacklog++;
                    steerDirection = -1;
                } else {
                    steerDirection = 0;
                }
            }
            if ((isMoving || forward) && hillsActive) {
                steerMomentum = steerMomentum + tiltDelta + steerInput + steerDirection;
                steerMomentum /= 1;
            }
            verticalShift = 0;
            // baseRow is the last road row drawn in the previous frame. The translation maps it to
            // y 211, 3 pixels below the 208-pixel screen, so the road reaches the bottom edge.
            baseRow = horizonRow;
            screenOffsetY = 208 - baseRow + 3 + verticalShift;
            int shakeX = 0;
            int shakeY = 0;
            // Screen shake of 0 to 4 pixels on each axis, only above gearLevel 5.
            if (gearLevel > 5) {
                shakeX = (random.nextInt() >>> 1) % 5;
                shakeY = (random.nextInt() >>> 1) % 5;
            }
            graphics.translate(0 + shakeX, screenOffsetY + shakeY);
            updateCarPosition();
            // roadPoints entries are filled later in the scan, so the previous row-11 x is read
            // only once the track has moved past tick 1.
            if (roadTick != 1) {
                lastCenterX = roadPoints[11].x;
            }
            // Special stage flash: the sky is raised by a fixed amount and then lowered by a tenth
            // of it per frame, once no marker or flare is active.
            if (specialStage && (markerActive || roadBuilder.flareVisible) && markerY > 150) {
                skyCurrent = Scenery.skyColor + 2624000;
            }
            if (specialStage && skyCurrent > Scenery.skyColor) {
                if (!markerActive && !roadBuilder.flareVisible) {
                    skyCurrent = skyCurrent - 262400;
                }
            } else {
                skyCurrent = Scenery.skyColor;
            }
            // The view counts as inside a tunnel when the entrance marker is below row 150 and its
            // top reaches roadLimit; sky, ground and landscape are then skipped.
            insideTunnel = markerY > 150 && markerLastY <= roadLimit;
            graphics.setColor(skyCurrent);
            int skyTop = -200 - screenOffsetY - steerMomentum;
            if (!insideTunnel) {
                graphics.fillRect(0 - shakeX, skyTop, 176, 340);
            }
            // Curve scroll: ((curve / 3) << 1) >> (5 - gearLevel), halved. Example: curve 30 at
            // gear 3 gives 20 >> 2 = 5, halved to 2 per frame.
            if ((forward || isMoving) && !GameScreen.paused) {
                distanceAcc += (ringValuesB[ringIndexA] / 3 << 1 >> 5 - gearLevel) / 2;
            }
            // Scroll is the horizon row's x minus the vanishing x, plus the accumulated curve
            // travel.
            if (roadTick != 1 && !GameScreen.paused) {
                roadScroll = -(-(roadPoints[0].x - horizonTop) - distanceAcc);
            }
            groundCurrent = Scenery.groundColor;
            graphics.setColor(groundCurrent);
            if (!insideTunnel && Scenery.theme != 6) {
                graphics.fillRect(0 - shakeX, 134 - screenOffsetY - steerMomentum - 22, 176, 80);
            }
            // Parallax: the landscape follows pitch and offset at 11/16 of their rate. Example:
            // screenOffsetY 50 and no pitch give top 39 and baseY (39 * 11 >> 4) + 22 = 48.
            int landscapeTop = 77 - screenOffsetY - steerMomentum + 12;
            int landscapeY = (landscapeTop * 11 >> 4) + 10 + 12;
            roadBuilder.cameraX = roadScroll;
            roadBuilder.baseY = landscapeY + shakeY;
            if (!insideTunnel) {
                roadBuilder.paint(graphics);
            }
            horizonY = (((Displayable) PMIDlet.gameScreen).getHeight() >> 1) + 50 - screenOffsetY - steerMomentum;
            // The flare is hidden once its screen y falls below roadLimit.
            if (roadLimit < roadBuilder.flareY + roadBuilder.flareOffsetY - graphics.getTranslateY()) {
                roadBuilder.flareVisible = false;
            }
            // With negative pitch, the ground fill starts at roadLimit and the flat ground
            // triangles are switched off.
            if (steerMomentum < 0) {
                horizonY = roadLimit;
                groundVisible = false;
            } else {
                groundVisible = true;
            }
            graphics.setColor(groundCurrent);
            if (!insideTunnel && Scenery.theme != 6) {
                graphics.fillRect(0 - shakeX, horizonY, 176, 258);
            }
            isMoving = gearLevel != 0;
            if (forward || isMoving) {
                // At the end of a cycle, the cycle length is recomputed from speed as ((250 -
                // speed) / 10)^3 / 781 + 4. Example: speed 100 gives 15^3 / 781 + 4 = 8 frames and
                // moveStep 3. Below speed 40 the cycle is 24 frames.
                if (frameCounter == cycleLength - 1) {
                    frameCounter = 0;
                    offsetY = 0;
                    if (gearLevel == 0) {
                        isMoving = false;
                    } else {
                        int slowness = (250 - speed) / 10;
                        if (speed > 39) {
                            cycleLength = slowness * slowness * slowness / 781 + 4;
                        } else {
                            cycleLength = 24;
                        }
                        moveStep = 24 / cycleLength;
                        if (gearLevel == 8) {
                            moveStep = 8;
                            cycleLength = 3;
                        }
                    }
                } else {
                    frameCounter++;
                }
                try {
                    // Takes the next curve event when roadTick reaches it; its value is held until
                    // the following event.
                    if (lowerIndex < lowerCount && roadTick == lowerEvents[lowerIndex][0]) {
                        lowerValue = 1 * lowerEvents[lowerIndex][1] / 1;
                        lowerIndex++;
                    }
                    // Limit on the easing rate in tenths per frame: twice the gear, and 9 at gear
                    // 5.
                    int maxDelta = gearLevel == 5 ? (gearLevel << 1) - 1 : gearLevel << 1;
                    int targetCurve = lowerValue * (speedDivisor + 1);
                    int lookahead = lowerIndex;
                    nearEvent = false;
                    // Looks ahead 15 ticks for a nearly straight section.
                    for (; lookahead < lowerEvents.length && lowerEvents[lookahead][0] < roadTick + 15; lookahead++) {
                        if (Math.abs(lowerEvents[lookahead][1]) < 2) {
                            nearEvent = true;
                            break;
                        }
                    }
                    closeEvent = false;
                    // Accelerates the easing while the gap is at least 20, the target curve has
                    // strength 2 or more and no straight lies ahead, or while the rate still
                    // points the wrong way. Otherwise the rate is braked. The rate grows only on
                    // blinkPhase frames, never skips 0, and the result never overshoots the
                    // target.
                    if (smoothedSpeed < targetCurve) {
                        if (targetCurve - smoothedSpeed >= 20 && Math.abs(targetCurve) >= 2 && !nearEvent || speedDelta <= 0) {
                            if (speedDelta < maxDelta && EvolScreen.blinkPhase) {
                                speedDelta = speedDelta + 1;
                            }
                        } else {
                            speedDelta--;
                            closeEvent = true;
                        }
                        if (speedDelta == 0) {
                            speedDelta = 1;
                        }
                        speedAccum += speedDelta;
                        smoothedSpeed = speedAccum / 10;
                        if (smoothedSpeed > targetCurve) {
                            smoothedSpeed = targetCurve;
                        }
                    } else if (smoothedSpeed > targetCurve) {
                        if (smoothedSpeed - targetCurve >= 20 && Math.abs(targetCurve) >= 2 && !nearEvent || speedDelta >= 0) {
                            if (speedDelta > -maxDelta && EvolScreen.blinkPhase) {
                                speedDelta = speedDelta - 1;
                            }
                        } else {
                            speedDelta++;
                            closeEvent = true;
                        }
                        if (speedDelta == 0) {
                            speedDelta = -1;
                        }
                        speedAccum += speedDelta;
                        smoothedSpeed = speedAccum / 10;
                        if (smoothedSpeed < targetCurve) {
                            smoothedSpeed = targetCurve;
                        }
                    }
                    // Pushes the eased curve into the ring.
                    ringIndexA = (ringIndexA > 0 ? ringIndexA : ringSize) - 1;
                    ringValuesB[ringIndexA] = smoothedSpeed;
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                // -4000 switches hills off and is consumed here. Any other event turns hills on
                // and is read just below.
                if (upperIndex < upperCount && roadTick == upperEvents[upperIndex][0]) {
                    if (upperEvents[upperIndex][1] == -4000) {
                        hillsActive = false;
                        upperIndex++;
                    } else {
                        hillsActive = true;
                    }
                }
                if (hillsActive) {
                    // A new hill target restarts the easing ramp from speedStep 0, with upperDelta
                    // fixed for the whole climb.
                    if (upperIndex < upperCount && roadTick == upperEvents[upperIndex][0]) {
                        upperTarget = upperEvents[upperIndex][1] * 1 / 1;
                        upperDelta = Math.abs(upperEvents[upperIndex][1] - currentLevel);
                        upperIndex++;
                        speedStep = 0;
                    }
                    // Hill step upperDelta * speedTable[speedStep] / (6 - gearLevel) / (1000 *
                    // (speedDivisor + 1)). Example: delta 100, step 9 (707), gear 4, speed 150
                    // (speedDivisor 4) gives 100 * 353 / 5000 = 7 per frame, clamped at the
                    // target.
                    if (currentLevel < upperTarget) {
                        currentLevel += upperDelta * (speedTable[speedStep] / (6 - gearLevel)) / (1000 * (speedDivisor + 1));
                        if (currentLevel > upperTarget) {
                            currentLevel = upperTarget;
                        }
                    } else if (currentLevel > upperTarget) {
                        currentLevel -= upperDelta * speedTable[speedStep] / (6 - gearLevel) / (1000 * (speedDivisor + 1));
                        if (currentLevel < upperTarget) {
                            currentLevel = upperTarget;
                        }
                    }
                    // The ramp advances one step per 9-unit distance mark, up to entry 18.
                    if (distanceTick == 0 && speedStep < 18) {
                        speedStep++;
                    }
                }
                // Pushes the current hill height into the hill ring.
                ringIndexB = (ringIndexB > 0 ? ringIndexB : ringSize) - 1;
                ringValuesA[ringIndexB] = currentLevel;
            }
            try {
                if (forward || isMoving) {
                    int secondary = 0;
                    // Roadside events are read roadRowIndex ticks ahead, wrapping past the track
                    // end.
                    int lookRow = roadTick + roadRowIndex;
                    if (lookRow >= trackLength) {
                        lookRow -= trackLength;
                    }
                    // Same pairing as the pre-fill in initLevel, now keyed by the lookahead row.
                    if (midIndex < midCount && lookRow == midEvents[midIndex][0]) {
                        pendingValue = eventValue;
                        leftGain = 0;
                        rightGain = 0;
                        if (eventValue > 1000) {
                            pendingValue = getLaneIndex(eventValue);
                            secondary = getLaneOffset(eventValue);
                        } else {
                            eventValue = midEvents[midIndex][1];
                            if (isLeftLane(eventValue)) {
                                leftGain = getPriceOfItem(eventValue);
                            } else if (isCenterLane(eventValue)) {
                                rightGain = getPriceOfItem(eventValue);
                            }
                        }
                        eventValue = midEvents[midIndex][1];
                        midIndex++;
                        pairOk = isMixedLanes(eventValue, pendingValue);
                        if (pairOk) {
                            if (isLeftLane(eventValue)) {
                                leftType = eventValue;
                                if (rightCount == 0) {
                                    rightType = pendingValue;
                                }
                                leftGain = getPriceOfItem(eventValue);
                                rightGain = getPriceOfItem(rightType);
                            } else {
                                if (leftCount == 0) {
                                    leftType = pendingValue;
                                }
                                rightType = eventValue;
                                leftGain = getPriceOfItem(leftType);
                                rightGain = getPriceOfItem(eventValue);
                            }
                            eventValue = (eventValue << 10) + pendingValue;
                            hasPendingEvent = true;
                        } else if (isLeftLane(eventValue) && isLeftLane(pendingValue)
                                || isCenterLane(eventValue) && isCenterLane(pendingValue)) {
                            if (isLeftLane(eventValue)) {
                                leftType = eventValue;
                                if (rightCount == 0) {
                                    rightType = secondary;
                                }
                                leftGain = getPriceOfItem(eventValue);
                                rightGain = getPriceOfItem(rightType);
                            } else {
                                if (leftCount == 0) {
                                    leftType = secondary;
                                }
                                rightType = eventValue;
                                leftGain = getPriceOfItem(leftType);
                                rightGain = getPriceOfItem(eventValue);
                            }
                            eventValue = (eventValue << 10) + secondary;
                            hasPendingEvent = true;
                        } else {
                            hasPendingEvent = false;
                        }
                        leftCount = leftGain;
                        rightCount = rightGain;
                    }
                    // Two slots are pushed per movement cycle, at its start and at its midpoint.
                    if (frameCounter == 0 || frameCounter == cycleLength >> 1) {
                        ringHead = ringHead > 0 ? ringHead - 1 : segmentCount - 1 + 4 + 10 + 6;
                        boolean direct = false;
                        int slotValue = 0;
                        if (hasPendingEvent) {
                            int left = leftType;
                            int right = rightType;
                            if (leftCount == leftGain) {
                                leftCount = 0;
                            } else {
                                left = 4;
                                leftCount++;
                            }
                            if (rightCount == rightGain) {
                                rightCount = 0;
                            } else {
                                right = 8;
                                rightCount++;
                            }
                            eventValue = (left << 10) + right;
                        } else {
                            direct = true;
                            if (isLeftLane(eventValue)) {
                                leftType = eventValue;
                                if (leftCount != leftGain) {
                                    leftCount++;
                                    slotValue = 4;
                                } else {
                                    leftCount = 0;
                                    slotValue = eventValue;
                                }
                            } else if (isCenterLane(eventValue)) {
                                rightType = eventValue;
                                if (rightCount != rightGain) {
                                    rightCount++;
                                    slotValue = 8;
                                } else {
                                    rightCount = 0;
                                    slotValue = eventValue;
                                }
                            } else {
                                slotValue = eventValue;
                            }
                        }
                        // While driving, the slot after a 10 becomes 0, or 2053 in theme 6.
                        int afterBarrier = Scenery.theme == 6 ? 2053 : 0;
                        int slot = direct ? slotValue : eventValue;
                        if (Scenery.theme == 6 && eventValue != 10) {
                            slot = 2053;
                        }
                        if (lastSlot == 9) {
                            eventRing[ringHead] = 9;
                        } else if (lastSlot == 10) {
                            eventRing[ringHead] = afterBarrier;
                        } else {
                            eventRing[ringHead] = slot;
                        }
                        lastSlot = slot;
                    }
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            // Projects each traffic car at its depth with index -1, so roadPoints is untouched.
            // The scan compares these y values with each line.
            for (int n = 0; n < 5; n++) {
                obstaclePoints[n] = computePoint(-278, 0, obstacleX[n], -1, false, false, false);
                hitIndices[n] = -1;
            }
            boolean hitFound = false;
            byte hitCount = 0;
            // Shaded ground bands from the previous frame's cornerMarks. In the first half of a
            // cycle (frame 0 excluded) they start at band 0, otherwise at band 1.
            if (cornersOn && !insideTunnel) {
                int start = frameCounter <= cycleLength >> 1 && frameCounter != 0 ? 0 : 1;
                for (int n = start; n < cornerMarks.length >> 1; n++) {
                    int bandHeight = cornerMarks[n + 1][0] - cornerMarks[n][0];
                    int shade = 4 * (cornerMarks[n][1] - 8 < 0 ? cornerMarks[n][1] : cornerMarks[n][1] - 8) / 5;
                    int color = Scenery.groundColor + shade * 65793;
                    if (bandHeight > 0) {
                        graphics.setColor(color);
                        graphics.fillRect(0, cornerMarks[n][0], 176, bandHeight);
                    }
                }
            }
            int bumpIndex = 0;
            slotCursor = 0;
            // Scans segment pairs from the horizon down. Each segment is projected with its own
            // vanishing x, then walked in 2-pixel lines that draw road, roadside objects and
            // traffic.
            for (int segment = 0; segment < segmentCount - 1; segment++) {
                row = segment;
                int evenColor = 2236962;
                int oddColor = 2236962;
                // While paused, the perspective uses the saved level instead of live speed.
                int referenceSpeed = GameScreen.paused ? midlet.game.savedLevel : speed;
                // The horizon end of segment 0 is projected once, using the newest curve value.
                if (row == 0) {
                    scale = (250 - referenceSpeed) / 6 + 20;
                    horizonTop = 88 + (segmentCount - 1) * 10 * ringValuesB[ringIndexA] / scale * (segmentCount - 1 - row) / (segmentCount - 1);
                    computePoint(segmentPoints[row].x + 2000 - 416 + 88, segmentPoints[row].y, segmentPoints[row].z, row, false, true, true);
                }
                scale = (250 - referenceSpeed) / 6 + 20;
                int curveIndex = row * 3 + ringIndexA;
                if (curveIndex > ringSize - 1) {
                    curveIndex -= ringSize;
                }
                // Vanishing x for the next segment end. Example: curve 30, speed 100 (scale 45),
                // row + 1 = 1: 88 + 4200 / 45 * 13 / 14 = 88 + 86 = 174.
                horizonTop = 88 + (segmentCount - 1) * 10 * ringValuesB[curveIndex] / scale * (segmentCount - 1 - (row + 1)) / (segmentCount - 1);
                computePoint(segmentPoints[row + 1].x + 2000 - 416 + 88, segmentPoints[row + 1].y, segmentPoints[row + 1].z, row + 1, false, true, true);
                if (row % 2 == 1) {
                    graphics.setColor(evenColor);
                }
                graphics.setColor(oddColor);
                int topY = roadPoints[row].y;
                int topX = roadPoints[row].x;
                int bottomY = roadPoints[row + 1].y;
                int bottomX = roadPoints[row + 1].x;
                // Hill heights at both ends of this segment, read 3 entries apart per segment.
                int hillIndex = row * 3 + ringIndexB;
                if (hillIndex > ringSize - 1) {
                    hillIndex -= ringSize;
                }
                int topHill = ringValuesA[hillIndex];
                int nextHillIndex = (row + 1) * 3 + ringIndexB;
                if (nextHillIndex > ringSize - 1) {
                    nextHillIndex -= ringSize;
                }
                int bottomHill = ringValuesA[nextHillIndex];
                boolean markCorner = true;
                // Segments 0 and 1 draw nothing.
                if (row > 1) {
                    int step = 0;
                    // Hill lift scales with depth as (140 - z) / 140, so it is zero at the horizon
                    // end and full at z 0.
                    int liftedTop = topY - topHill * (140 - segmentPoints[row].z) / 140;
                    int halfSpan = bottomY - topY >> 1;
                    int liftDelta = bottomHill * (140 - segmentPoints[row + 1].z) / 140 - topHill * (140 - segmentPoints[row].z) / 140;
                    int widthDelta = bottomX - topX;
                    int rowOffset = topY - horizonBottom - 1;
                    // Road frame for this line, counted down from the last frame at the horizon
                    // row.
                    spriteIndex = roadSprite.frameCount - 1 - rowOffset;
                    // Segment 2 fixes roadLimit and seeds the first two edge rows.
                    if (row == 2) {
                        roadLimit = liftedTop;
                        roadLeftEdge[0] = (short) topX;
                        roadLeftEdge[1] = (short) topX;
                        roadRightEdge[0] = (short) topX;
                        roadRightEdge[1] = (short) topX;
                    }
                    boolean firstObject = true;
                    int farSlot = 0;
                    // From segment 9 on, one slot per segment is drawn, read at the current
                    // slotCursor.
                    if (row >= 9) {
                        farSlot = readRoadTile(slotCursor);
                    }
                    segmentT = 0;
                    // Walks the segment in 2-pixel lines. step counts lines and reaches halfSpan
                    // at the bottom end.
                    for (int rowY = topY; rowY < bottomY; rowY += 2) {
                        drawNormal = spriteIndex >= 0;
                        laneOffset = topHill * (140 - segmentPoints[row].z) / 140 + liftDelta * (step >> 1) / halfSpan;
                        // At the top line of segment 3, paints a ground band over the horizon.
                        // When a tunnel was seen, the dark band between markerLastY and markerY is
                        // painted too.
                        if (row == 3 && firstObject && Scenery.theme != 6) {
                            graphics.setColor(groundCurrent);
                            if (!insideTunnel) {
                                graphics.fillRect(0 - shakeX, rowY - laneOffset, 176, 8);
                            }
                            if (markerActive) {
                                // A marker rising above row 140 resets its top to roadLimit.
                                if (markerY < 140 && markerLastY > markerY) {
                                    markerLastY = roadLimit;
                                }
                                if (markerY > roadLimit + 4 && markerLastY < markerY) {
                                    graphics.setColor(3342336);
                                    graphics.fillRect(0, markerLastY, 176, markerY - markerLastY - 1);
                                }
                                markerActive = false;
                            }
                        }
                        if (Scenery.theme == 6 && row == 8 && firstObject) {
                            graphics.setColor(groundCurrent);
                            graphics.fillRect(0, rowY - laneOffset, 78, 104);
                        }
                        // Left edge x interpolated in 10-bit fixed point. Example: widthDelta 20,
                        // halfSpan 10, step 4 gives (20480 / 10 * 4) >> 10 = 8.
                        int shiftX = (widthDelta << 10) / halfSpan * step >> 10;
                        segmentT = frameCounter;
                        graphics.setColor(255);
                        // Records this line's left and right road edges for objects and the player
                        // row.
                        setRoadPoint(topX + shiftX, rowY, spriteIndex);
                        // stripes alternate between the two road sprites as the half-cycle advances
                        if (row % 2 == 1 && frameCounter < cycleLength >> 1 || row % 2 == 0 && frameCounter >= cycleLength >> 1) {
                            // Inside the second half of the cycle, segmentT counts from that
                            // half's start.
                            if (frameCounter >= cycleLength >> 1) {
                                segmentT = frameCounter - (cycleLength >> 1);
                            }
                            // Lines above the boundary use one sprite and the rest the other, and
                            // the boundary sweeps down as segmentT grows. Example: halfSpan 10,
                            // half cycle 4, segmentT 2 give 5 lines.
                            if (step < (halfSpan << 10) / (cycleLength >> 1) * segmentT >> 10) {
                                if (drawNormal) {
                                    roadSprite.drawAligned(graphics, spriteIndex, topX + shiftX, rowY - laneOffset, 0, (byte) 0);
                                }
                                // Mirrored copy at 176 + mirrorOffset - x.
                                if (drawMirrored) {
                                    roadSprite.drawAligned(graphics, spriteIndex, 176 + mirrorOffset - (topX + shiftX), rowY - laneOffset, 0, (byte) 32);
                                }
                                // When the hill lift leaves a gap above this line, it is filled
                                // with the next frame at the midpoint of the two lines' x.
                                if (rowY - laneOffset - prevRowY > 0) {
                                    for (int fillY = prevRowY; fillY < rowY - laneOffset; fillY += 2) {
                                        int midX = topX + shiftX + prevRowX >> 1;
                                        if (drawNormal) {
                                            roadSprite.drawAligned(graphics, spriteIndex + 1, midX, fillY, 0, (byte) 0);
                                        }
                                        if (drawMirrored) {
                                            roadSprite.drawAligned(graphics, spriteIndex + 1, 176 + mirrorOffset - (topX + shiftX + prevRowX >> 1), fillY, 0, (byte) 32);
                                        }
                                    }
                                }
                            } else {
                                if (drawNormal) {
                                    roadAltSprite.drawAligned(graphics, spriteIndex, topX + shiftX, rowY - laneOffset, 0, (byte) 0);
                                }
                                if (drawMirrored) {
                                    roadAltSprite.drawAligned(graphics, spriteIndex, 176 + mirrorOffset - (topX + shiftX), rowY - laneOffset, 0, (byte) 32);
                                }
                                if (rowY - laneOffset - prevRowY > 0) {
                                    for (int fillY = prevRowY; fillY < rowY - laneOffset; fillY += 2) {
                                        int midX = topX + shiftX + prevRowX >> 1;
                                        if (drawNormal) {
                                            roadAltSprite.drawAligned(graphics, spriteIndex + 1, midX, fillY, 0, (byte) 0);
                                        }
                                        if (drawMirrored) {
                                            roadAltSprite.drawAligned(graphics, spriteIndex + 1, 176 + mirrorOffset - (topX + shiftX + prevRowX >> 1), fillY, 0, (byte) 32);
                                        }
                                    }
                                }
                                // Size percent grows with the row: row 167 gives 100.
                                popupHeight = (rowY - 108) * 100 / 59;
                                // Remembers where the lower part of this segment starts, for next
                                // frame's shaded band.
                                if (cornersOn && markCorner && row > 2) {
                                    cornerMarks[row - 2 - 1][0] = rowY - laneOffset;
                                    cornerMarks[row - 2 - 1][1] = popupHeight;
                                    markCorner = false;
                                }
                                // From segment 9 on, the object sits on the first line below the
                                // sweeping boundary, so it moves down with the stripes. A packed
                                // slot draws both of its codes.
                                if (firstObject && row >= 9) {
                                    popupX = topX + shiftX;
                                    popupY = -1000;
                                    popupRowY = rowY - laneOffset;
                                    popupHeight += 30;
                                    if (farSlot > 1000) {
                                        actionCode = getLaneIndex(farSlot);
                                        drawPopupAt(graphics);
                                        actionCode = getLaneOffset(farSlot);
                                    } else {
                                        actionCode = farSlot;
                                    }
                                    drawPopupAt(graphics);
                                    firstObject = false;
                                }
                            }
                        } else if (row % 2 == 0 && frameCounter < cycleLength >> 1 || row % 2 == 1 && frameCounter >= cycleLength >> 1) {
                            if (frameCounter >= cycleLength >> 1) {
                                segmentT = frameCounter - (cycleLength >> 1);
                            }
                            if (step < (halfSpan << 10) / (cycleLength >> 1) * segmentT >> 10) {
                                if (drawNormal) {
                                    roadAltSprite.drawAligned(graphics, spriteIndex, topX + shiftX, rowY - laneOffset, 0, (byte) 0);
                                }
                                if (drawMirrored) {
                                    roadAltSprite.drawAligned(graphics, spriteIndex, 176 + mirrorOffset - (topX + shiftX), rowY - laneOffset, 0, (byte) 0);
                                }
                                if (rowY - laneOffset - prevRowY > 0) {
                                    for (int fillY = prevRowY; fillY < rowY - laneOffset; fillY += 2) {
                                        int midX = topX + shiftX + prevRowX >> 1;
                                        if (drawNormal) {
                                            roadAltSprite.drawAligned(graphics, spriteIndex + 1, midX, fillY, 0, (byte) 0);
                                        }
                                        if (drawMirrored) {
                                            roadAltSprite.drawAligned(graphics, spriteIndex + 1, 176 + mirrorOffset - (topX + shiftX + prevRowX >> 1), fillY, 0, (byte) 32);
                                        }
                                    }
                                }
                            } else {
                                if (drawNormal) {
                                    roadSprite.drawAligned(graphics, spriteIndex, topX + shiftX, rowY - laneOffset, 0, (byte) 0);
                                }
                                if (drawMirrored) {
                                    roadSprite.drawAligned(graphics, spriteIndex, 176 + mirrorOffset - (topX + shiftX), rowY - laneOffset, 0, (byte) 0);
                                }
                                if (rowY - laneOffset - prevRowY > 0) {
                                    for (int fillY = prevRowY; fillY < rowY - laneOffset; fillY += 2) {
                                        int midX = topX + shiftX + prevRowX >> 1;
                                        if (drawNormal) {
                                            roadSprite.drawAligned(graphics, spriteIndex + 1, midX, fillY, 0, (byte) 0);
                                        }
                                        if (drawMirrored) {
                                            roadSprite.drawAligned(graphics, spriteIndex + 1, 176 + mirrorOffset - (topX + shiftX + prevRowX >> 1), fillY, 0, (byte) 32);
                                        }
                                    }
                                }
                                popupHeight = (rowY - 108) * 100 / 59;
                                if (cornersOn && markCorner && row > 2) {
                                    cornerMarks[row - 2 - 1][0] = rowY - laneOffset;
                                    cornerMarks[row - 2 - 1][1] = popupHeight;
                                    markCorner = false;
                                }
                                if (firstObject && row >= 9) {
                                    popupX = topX + shiftX;
                                    popupY = -1000;
                                    popupRowY = rowY - laneOffset;
                                    popupHeight += 30;
                                    if (farSlot > 1000) {
                                        actionCode = getLaneIndex(farSlot);
                                        drawPopupAt(graphics);
                                        actionCode = getLaneOffset(farSlot);
                                    } else {
                                        actionCode = farSlot;
                                    }
                                    drawPopupAt(graphics);
                                    firstObject = false;
                                }
                            }
                        }
                        // Bookkeeping for the line just drawn. spriteIndex drops by 2 because
                        // lines are 2 pixels apart.
                        horizonRow = rowY - laneOffset;
                        if (drawNormal) {
                            visibleRowY = horizonRow;
                        }
                        step++;
                        spriteIndex -= 2;
                        prevRowY = horizonRow + 2;
                        prevRowX = topX + shiftX;
                        try {
                            for (int n = 0; n < 5; n++) {
                                // Cars whose projected y falls on the previous line are handled
                                // here. Cars ahead (depth 12 or more) are drawn now, so nearer
                                // lines and objects cover them. Cars between -12 and 12 are queued
                                // for drawing after the player.
                                if (obstaclePoints[n].y != rowY - 2 && obstaclePoints[n].y != rowY - 2 + 1 || obstacleX[n] >= 12 || obstacleX[n] <= -12) {
                                    if ((obstaclePoints[n].y == rowY - 2 || obstaclePoints[n].y == rowY - 2 + 1) && obstacleX[n] >= 12) {
                                        // Lateral wander between 15 and the lane limit, 80 or 70
                                        // in theme 6; it steps only on blinkPhase frames.
                                        int laneLimit = Scenery.theme == 6 ? 70 : 80;
                                        if (!GameScreen.paused) {
                                            if (obstacleSteer[n]) {
                                                if (EvolScreen.blinkPhase) {
                                                    obstacleFrame[n] = obstacleFrame[n] - 1;
                                                }
                                                if (obstacleFrame[n] < 15) {
                                                    obstacleSteer[n] = false;
                                                }
                                            } else {
                                                if (EvolScreen.blinkPhase) {
                                                    obstacleFrame[n] = obstacleFrame[n] + 1;
                                                }
                                                if (obstacleFrame[n] > laneLimit) {
                                                    obstacleSteer[n] = true;
                                                }
                                            }
                                        }
                                        // spriteIndex + 2 is this line's road frame again, since
                                        // spriteIndex was already lowered.
                                        int laneShift = obstacleFrame[n] * roadSprite.widths[spriteIndex + 2 < 0 ? 0 : spriteIndex + 2] / 100;
                                        // Car size percent from its row: y 143 gives 120.
                                        int percent = (obstaclePoints[n].y - 108) * 100 / 35 + 20;
                                        int enemyX = topX + shiftX + laneShift;
                                        int enemyWidth = enemySprite.widths[enemySprite.indexForPercent(percent)];
                                        int roadRight = topX + shiftX + roadSprite.widths[spriteIndex + 2 < 0 ? 0 : spriteIndex + 2];
                                        // Keeps the car 7 pixels inside both road edges.
                                        if (enemyX + (enemyWidth >> 1) > roadRight - 7) {
                                            enemyX = roadRight - (enemyWidth >> 1) - 7;
                                        } else if (enemyX - (enemyWidth >> 1) < topX + shiftX + 7) {
                                            enemyX = topX + shiftX + (enemyWidth >> 1) + 7;
                                        }
                                        // A car is drawn only when nearer than depth 113 and above
                                        // row 190. It is also kept as hasTarget so nearer roadside
                                        // objects can redraw it on top.
                                        if (obstacleX[n] < 113 && obstaclePoints[n].y < 190) {
                                            enemySprite.drawAtPosition(graphics, percent, enemyX, obstaclePoints[n].y - laneOffset, 0, 18);
                                            obstaclePoints[n].x = enemyX;
                                            hasTarget = true;
                                            targetFrame = percent;
                                            targetX = enemyX;
                                            targetY = obstaclePoints[n].y - laneOffset;
                                        } else {
                                            hasTarget = false;
                                        }
                                    }
                                } else {
                                    // Queues a near car with its line's road frame and left edge.
                                    hitFound = true;
                                    hitIndices[hitCount] = n;
                                    hitDepth[hitCount] = spriteIndex + 2;
                                    hitX[hitCount] = topX + shiftX;
                                    hitCount++;
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                    try {
                        // Segments 0 to 8 draw their slots on the bumpRows rows, interpolated
                        // between the edge rows recorded so far.
                        if (row < 9) {
                            for (int rowY = topY; rowY < bottomY; rowY++) {
                                if (bumpIndex > bumpRows.length - 1) {
                                    bumpIndex = bumpRows.length - 1;
                                }
                                byte rowsAhead = 0;
                                // rowsAhead counts how many slot rows lie above the current y; it
                                // divides the edge interpolation.
                                for (int n = bumpIndex; rowY > bumpRows[n]; n++) {
                                    rowsAhead++;
                                    if (n >= bumpRows.length - 1) {
                                        break;
                                    }
                                }
                                byte rowsDone = 0;
                                if ((row == 5 || row == 6) && (spriteIndex == 52 || spriteIndex == 49)) {
                                    spriteIndex--;
                                }
                                laneOffset = topHill * (140 - segmentPoints[row].z) / 140 + liftDelta * (step >> 1) / halfSpan;
                                // Draws each slot whose row is above the current y, advancing
                                // bumpIndex and slotCursor together.
                                while (rowY > bumpRows[bumpIndex]) {
                                    if (bumpIndex >= bumpRows.length - 1) {
                                        bumpIndex = bumpRows.length - 1;
                                        break;
                                    }
                                    int tile = readRoadTile(slotCursor);
                                    popupX = 0;
                                    popupY = 0;
                                    // The left x is set for left codes (1 to 4), codes of 9 and
                                    // above, and packed pairs.
                                    if ((tile < 5 || tile >= 9) && tile != 0 || tile > 1000) {
                                        // Steps between this row's edge and the one above. While
                                        // slotCursor is past 0, the object also slides toward the
                                        // next slot row's edge as the half cycle advances.
                                        int edgeStep = ((getLeftEdge(rowY) - getLeftEdge(rowY - 1)) << 10) / rowsAhead * rowsDone >> 10;
                                        int edgeShift = 0;
                                        if (slotCursor > 0) {
                                            edgeShift = (getLeftEdge(bumpRows[bumpIndex + 1]) - getLeftEdge(bumpRows[bumpIndex])) * segmentT / (cycleLength >> 1);
                                        }
                                        popupX = edgeStep + getLeftEdge(rowY - 1) + edgeShift;
                                    }
                                    // The right x is set for codes of 5 and above and packed
                                    // pairs.
                                    if (tile >= 5 || tile > 1000) {
                                        int edgeStep = ((getRightEdge(rowY) - getRightEdge(rowY - 1)) << 10) / rowsAhead * rowsDone >> 10;
                                        int edgeShift = 0;
                                        if (slotCursor > 0) {
                                            edgeShift = (getRightEdge(bumpRows[bumpIndex + 1]) - getRightEdge(bumpRows[bumpIndex])) * segmentT / (cycleLength >> 1);
                                        }
                                        popupY = edgeStep + getRightEdge(rowY - 1) + edgeShift;
                                    }
                                    int rowShift = 0;
                                    if (slotCursor > 0) {
                                        rowShift = (bumpRows[bumpIndex + 1] - bumpRows[bumpIndex]) * segmentT / (cycleLength >> 1);
                                    }
                                    popupRowY = bumpRows[bumpIndex] - laneOffset + rowShift;
                                    // Road frame and size percent for the object's own row,
                                    // shifted with it.
                                    int widthIndex = roadSprite.frameCount - 1 - (bumpRows[bumpIndex] + rowShift - horizonBottom - 1);
                                    if (row == 5 || row == 6) {
                                        widthIndex--;
                                    }
                                    popupHeight = (bumpRows[bumpIndex] + rowShift - (horizonBottom + 3)) * 100 / 59 + 30;
                                    spriteIndex = widthIndex;
                                    if (tile > 1000) {
                                        actionCode = getLaneIndex(tile);
                                        drawPopupAt(graphics);
                                        // When an object lands in front of the last drawn car on
                                        // segments below 8, the car is drawn again over it.
                                        if (hitEnabled && hasTarget && popupRowY < targetY + 3 && row < 8) {
                                            enemySprite.drawAtPosition(graphics, targetFrame, targetX, targetY, 0, 18);
                                            hasTarget = false;
                                        }
                                        actionCode = getLaneOffset(tile);
                                        drawPopupAt(graphics);
                                        if (hitEnabled && hasTarget && popupRowY < targetY + 3 && row < 8) {
                                            enemySprite.drawAtPosition(graphics, targetFrame, targetX, targetY, 0, 18);
                                            hasTarget = false;
                                        }
                                    } else {
                                        actionCode = tile;
                                        drawPopupAt(graphics);
                                        if (hitEnabled && hasTarget && popupRowY < targetY + 3 && row < 8) {
                                            enemySprite.drawAtPosition(graphics, targetFrame, targetX, targetY, 0, 18);
                                            hasTarget = false;
                                        }
                                    }
                                    bumpIndex++;
                                    slotCursor++;
                                    rowsDone++;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else if (groundVisible && topY > roadBuilder.baseY + (horizonHeight >> 1) && row < 0) {
                    graphics.setColor(topX < bottomX ? evenColor : oddColor);
                    graphics.fillTriangle(topX, topY, bottomX, bottomY, topX, bottomY);
                }
                // Segments 9 and beyond use one slot each.
                if (row >= 9) {
                    slotCursor++;
                }
            }
            // The lowest visible road line; the player and its shadow stand on it.
            horizonRow = visibleRowY;
            if (horizonRow - 6 - (208 - screenOffsetY) < 0) {
                graphics.setColor(0);
            }
            int playerY = horizonRow - 8 - (verticalShift * 5 >> 2);
            // During the intro the player follows the row-11 road centre.
            if (introRunning && playerX < 88) {
                playerX = roadPoints[11].x + (roadSprite.widths[18] >> 1);
            }
            shadowSprite.drawAligned(graphics, 0, playerX, horizonRow - 5, 0, (byte) 18);
            playerSprite.drawAligned(graphics, gear, playerX, playerY, 0, (byte) 18);
            try {
                midlet.game.drawEffects(graphics, horizonRow - 6);
            } catch (RuntimeException ex) {
            }
            // Queued near cars are drawn over the player. Their wander steps on even frames with a
            // fixed limit of 80.
            if (hitFound) {
                for (int n = 0; n < hitCount; n++) {
                    if (!GameScreen.paused) {
                        if (obstacleSteer[hitIndices[n]]) {
                            if (frameCounter % 2 == 0) {
                                obstacleFrame[hitIndices[n]] = obstacleFrame[hitIndices[n]] - 1;
                            }
                            if (obstacleFrame[hitIndices[n]] < 15) {
                                obstacleSteer[hitIndices[n]] = false;
                            }
                        } else {
                            if (frameCounter % 2 == 0) {
                                obstacleFrame[hitIndices[n]] = obstacleFrame[hitIndices[n]] + 1;
                            }
                            if (obstacleFrame[hitIndices[n]] > 80) {
                                obstacleSteer[hitIndices[n]] = true;
                            }
                        }
                    }
                    int laneShift = obstacleFrame[hitIndices[n]] * roadSprite.widths[hitDepth[n] < 0 ? 0 : hitDepth[n]] / 100;
                    // An armed car passing behind depth -5 for the first time loses 30 speed.
                    if (obstacleArmed[hitIndices[n]] && !obstacleHit[hitIndices[n]] && obstacleX[hitIndices[n]] < -5) {
                        obstacleDist[hitIndices[n]] -= 30;
                        obstacleHit[hitIndices[n]] = true;
                    }
                    if (obstacleX[hitIndices[n]] < 113 && obstaclePoints[hitIndices[n]].y < 190) {
                        enemySprite.drawAtPosition(graphics, (obstaclePoints[hitIndices[n]].y - 108) * 100 / 35 + 20, hitX[n] + laneShift,
                                obstaclePoints[hitIndices[n]].y - laneOffset, 0, 18);
                        obstaclePoints[hitIndices[n]].x = hitX[n] + laneShift;
                    }
                }
            }
            // Car sides and road edges at the player row, read by applySteering on the next frame.
            leftTarget = 88 - (playerSprite.frameWidth >> 1) + 5;
            rightTarget = 88 + (playerSprite.frameWidth >> 1) - 5;
            leftBound = getLeftEdge(roadPoints[11].y);
            carSpan = roadSprite.widths[roadSprite.frameCount - 1 - (roadPoints[11].y - horizonBottom - 1)];
            rightBound = leftBound + carSpan;
            graphics.translate(-shakeX, -screenOffsetY - shakeY);
            // FPS window: frames are counted until a second has passed. The timestamp then moves
            // by exactly 1000 ms, so windows stay aligned.
            if (fpsTimestamp == 0L) {
                fpsTimestamp = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - fpsTimestamp < 1000L) {
                fpsCounter++;
            } else {
                fps = fpsCounter;
                fpsCounter = 0;
                fpsTimestamp += 1000L;
            }
            graphics.setColor(16711680);
            // Mode 8 fixes speed at 300.
            if (gearLevel == 8) {
                speed = 300;
                graphics.setColor(255);
            } else if (blinkOn) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16711680);
            }
            graphics.setColor(16711935);
            graphics.setColor(8934826);
            frameTime = System.currentTimeMillis();
            graphics.setColor(255);
            // Road ticks advance by moveStep per moving frame.
            if (gearLevel != 0) {
                elapsedTicks += (long) moveStep;
            }
            graphics.setColor(15793935);
            if (gearLevel == 8 && flashPending) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                flashPending = false;
            }
            if (nearEvent) {
                graphics.setColor(65280);
            }
            if (closeEvent) {
                graphics.setColor(65535);
            }
            // Moves traffic, frees finished slots and spawns new cars; all of it is skipped while
            // paused.
            if (!GameScreen.paused) {
                for (int n = 0; n < 5; n++) {
                    if (obstacleActive[n]) {
                        // Step size by speed gap: under 100 gives 1, up to 150 gives 2, up to 200
                        // gives 4, up to 250 gives 6, and beyond that 0. Cars nearer than depth 40
                        // move 2 to 4 times as far. Below speed 80, steps above 2 are cut to a
                        // third.
                        int moveSize = 0;
                        int relative = obstacleDist[n] - speed;
                        int distance = Math.abs(relative);
                        if (distance < 50) {
                            moveSize = 1;
                        } else if (distance < 100) {
                            moveSize = 1;
                        } else if (distance <= 150) {
                            moveSize = 2;
                        } else if (distance <= 200) {
                            moveSize = 4;
                        } else if (distance <= 250) {
                            moveSize = 6;
                        }
                        if (obstacleX[n] < 8) {
                            moveSize = moveSize << 2;
                        } else if (obstacleX[n] < 35) {
                            moveSize = moveSize * 3;
                        } else if (obstacleX[n] < 40) {
                            moveSize = moveSize << 1;
                        }
                        if (speed < 80 && moveSize > 2) {
                            moveSize /= 3;
                        }
                        // A faster car moves away (depth rises), a slower one comes toward and
                        // past the player. Example: gap 65 at depth 20 gives a step of 3 away.
                        int move = -moveSize;
                        if (relative < 0) {
                            move = moveSize;
                        }
                        obstacleTimer[n] = obstacleTimer[n] + distance;
                        // A near car with no gap still creeps toward the player by 1.
                        if (obstacleX[n] < 30 && move == 0) {
                            move = 1;
                        }
                        if (obstacleTimer[n] >= obstacleX[n]) {
                            obstacleX[n] = obstacleX[n] - move;
                            obstacleTimer[n] = 0;
                        }
                        // A car leaves when it is further than 113, further behind than -150, or
                        // out of hits.
                        if (obstacleX[n] > 113 || obstacleX[n] <= -150) {
                            obstacleActive[n] = false;
                        }
                        if (obstacleHits[n] <= 0) {
                            obstacleActive[n] = false;
                        }
                    } else if (randomCooldown <= 0) {
                        if (obstacleDist[n] < speed) {
                            obstacleArmed[n] = true;
                            obstacleHit[n] = false;
                            obstacleX[n] = 110;
                            obstacleActive[n] = true;
                            obstacleHits[n] = 1;
                            obstacleDist[n] = 165;
                            obstacleFrame[n] = (random.nextInt() >>> 1) % 65 + 15;
                            obstacleSteer[n] = obstacleFrame[n] % 2 == 0;
                        } else if (roadTick >= 15) {
                            obstacleArmed[n] = false;
                            obstacleHit[n] = false;
                            obstacleX[n] = -140;
                            obstacleActive[n] = true;
                            obstacleHits[n] = 1;
                            obstacleDist[n] = 165;
                            obstacleFrame[n] = (random.nextInt() >>> 1) % 65 + 15;
                            obstacleSteer[n] = obstacleFrame[n] % 2 == 0;
                        }
                        // The delay is reset after every attempt, so at most one slot spawns per
                        // attempt.
                        randomDelay = (random.nextInt() >>> 1) % (maxRandom - minRandom) + minRandom;
                        randomCooldown = randomDelay;
                    }
                }
                if (randomCooldown > 0) {
                    randomCooldown--;
                }
            }
            return;
        } catch (Exception ex) {
            // Any failure in the frame is passed to the game as key code -6.
            midlet.game.handleKey(-6);
            return;
        }
    }

    /** Projects a road point into screen space; with index >= 0 it is also stored in roadPoints. */
    private Point computePoint(int x, int y, int z, int index, boolean absolute, boolean rotate, boolean fixedRow) {
        // Optional rotation: each call advances this segment's angle by 5 degrees, wrapping at
        // 360. The point is then moved only by the change in its sine and cosine offsets since the
        // previous call, with the sign of each move set by the quadrant.
        if (rotate && rotationEnabled) {
            int quadrant = 0;
            int angle;
            if ((angle = spinAngle[index] + 5) >= 360) {
                angle -= 360;
                spinAngle[index] = angle;
                quadrant = 1;
            }
            spinAngle[index] = angle;
            if (angle >= 0 && angle < 90) {
                quadrant = 1;
            }
            if (angle >= 90 && angle < 180) {
                quadrant = 2;
            }
            if (angle >= 180 && angle < 270) {
                quadrant = 3;
            }
            if (angle >= 270 && angle < 360) {
                quadrant = 4;
            }
            int radius = spinRadius[index];
            int lastSin = prevX[index];
            int lastCos = prevY[index];
            int sin = radius * sineValue(angle, (byte) quadrant) / 1000;
            int cos = Math.abs(radius * cosineValue(angle, (byte) quadrant) / 1000);
            int absSin = Math.abs(sin);
            prevX[index] = absSin;
            prevY[index] = cos;
            if (quadrant == 1) {
                x -= lastCos - cos;
                z = angle > 5 ? z - (lastSin - absSin) : z + (lastSin + absSin);
            }
            if (quadrant == 2) {
                x = angle > 95 ? x + (lastCos - cos) : x - (lastCos + cos);
                z -= lastSin - absSin;
            }
            if (quadrant == 3) {
                x += lastCos - cos;
                z = angle > 185 ? z + (lastSin - absSin) : z - (lastSin + absSin);
            }
            if (quadrant == 4) {
                x = angle > 275 ? x - (lastCos - cos) : x + (lastCos + cos);
                z += lastSin - absSin;
            }
            segmentPoints[index].x = x;
            segmentPoints[index].y = y;
            segmentPoints[index].z = z;
        }
        // Non-absolute points move with the camera offsets.
        if (!absolute) {
            x += carX;
            y += carY;
            z += offsetY;
        }
        int depth;
        // Segment ends 0 to 11 take their screen row from yThresholds; the rest use a fourth-power
        // depth curve.
        if (fixedRow && index <= 11) {
            depth = 210 - yThresholds[index];
        } else {
            // Example for segment 14 (z -28, y 36): distance 168, cube 144, curve 189, depth 36 +
            // (105 - 189) * 69 / 105 = -19, screen row 229.
            int distance = 140 - z;
            int cube = distance * distance * distance >> 15;
            int curve = cube * distance >> 7;
            depth = y + (210 - horizonBottom - curve) * (210 - horizonBottom - y) / (210 - horizonBottom);
        }
        // screenX is linear in depth. It equals x when depth equals y and horizonTop when depth
        // equals horizonBottom, so points converge on the vanishing x at the horizon.
        int screenX = ((x - horizonTop) * depth + horizonTop * y - x * horizonBottom) / (y - horizonBottom);
        int screenY = 210 - depth;
        if (index >= 0) {
            roadPoints[index] = new Point(screenX, screenY);
        }
        return new Point(screenX, screenY);
    }

    /**
     * Returns 1000 times the sine of angle by folding the angle into 0 to 90 for its quadrant (1
     * to 4). Example: 150 degrees in quadrant 2 reads entry 6, which is 500. A failed lookup
     * returns -1, and an unknown quadrant returns 0.
     */
    private final int sineValue(int angle, byte quadrant) {
        try {
            int value = 0;
            if (quadrant == 1) {
                value = speedTable[angle / 5];
            }
            if (quadrant == 2) {
                value = speedTable[(180 - angle) / 5];
            }
            if (quadrant == 3) {
                value = speedTable[(angle - 180) / 5];
            }
            if (quadrant == 4) {
                value = speedTable[(360 - angle) / 5];
            }
            return value;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Returns the absolute cosine through the complementary angle. Example: 60 degrees in quadrant
     * 1 reads the sine of 30, which is 500.
     */
    private final int cosineValue(int angle, byte quadrant) {
        try {
            int value = 0;
            if (quadrant == 1) {
                value = sineValue(90 - angle, (byte) 1);
            }
            if (quadrant == 2) {
                value = sineValue(angle - 90, (byte) 1);
            }
            if (quadrant == 3) {
                value = sineValue(90 - (angle - 180), (byte) 1);
            }
            if (quadrant == 4) {
                value = sineValue(angle - 270, (byte) 1);
            }
            return value;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Per-frame car update called early in paintScene. It handles lateral steering, vertical and
     * forward motion, the roadTick and distance counters, auto-centering of the frame,
     * acceleration or deceleration, speed loss on new side contacts and sounds. It ends by
     * rebuilding speed from gearLevel and levelProgress.
     */
    private void updateCarPosition() {
        // A slide ends once the steering speed has run down to 0.
        if (brakeFrames == 0) {
            slidingRight = false;
            slidingLeft = false;
        }
        // Example: gear 4 gives a limit of 12, gear 1 gives 8.
        brakeDistance = gearLevel > 2 ? (gearLevel << 1) + 0 + gearLevel : 6 + (gearLevel + 1);
        // Right steering runs unless turning or a left slide is active, and a right slide always
        // takes this branch.
        if (!turning && !slidingLeft || slidingRight) {
            if ((steerHeld || slidingRight) && !slidingLeft) {
                // A held key raises the steering speed by 3 per frame up to the limit, while a
                // slide lets it decay by 1.
                if (brakeFrames < brakeDistance && steerRightKey) {
                    brakeFrames += 3;
                } else if (brakeFrames > 0 && slidingRight) {
                    if (brakeFrames == 1) {
                        brakeFrames--;
                    } else {
                        brakeFrames--;
                    }
                } else if (brakeFrames == 0) {
                    slidingRight = false;
                }
                // The move is accepted only inside the carX bounds, with the car moving and no
                // solid side contact.
                int newX = carX + steerScale * brakeFrames / steerDivisor;
                if (newX > 143 - (roadSprite.widths[1] >> 1) && newX < 279 + (roadSprite.widths[1] >> 1) && gearLevel != 0
                        && !applySteering((byte) 1)) {
                    carX = newX;
                }
            }
        } else {
            if (brakeFrames < brakeDistance && steerLeftKey) {
                brakeFrames += 3;
            } else if (brakeFrames > 0 && slidingLeft) {
                if (brakeFrames == 1) {
                    brakeFrames--;
                } else {
                    brakeFrames--;
                }
            } else if (brakeFrames == 0) {
                slidingLeft = false;
            }
            int newX = carX - steerScale * brakeFrames / steerDivisor;
            if (newX > 143 - (roadSprite.widths[1] >> 1) && newX < 279 + (roadSprite.widths[1] >> 1) && gearLevel != 0
                    && !applySteering((byte) 1)) {
                carX = newX;
            }
        }
        if (climbing) {
            carY += moveStep;
        }
        if (descending) {
            carY -= moveStep;
        }
        if (forward) {
            offsetY += moveStep;
        }
        if (isMoving) {
            // speedDivisor and eventInterval are refreshed only while moving.
            speedDivisor = 6 - (speed - 1) / 50;
            if (useFastBase) {
                eventInterval = 3200 / (800 / fps) * 40 / 100;
            } else {
                eventInterval = 32;
            }
            // At most one road tick per frame.
            if (elapsedTicks >= nextEventTick) {
                roadTick++;
                nextEventTick += eventInterval;
            }
            // Adds speed * 10 / 36 per second, spread over fps frames. Example: speed 180 at 20
            // fps adds 2560, that is 2.5 units per frame.
            distanceFixed += (speed * 10 / 36 << 10) / fps;
            if (distanceFixed >> 10 >= lapCount * 9) {
                lapCount++;
                distanceTick = 0;
            } else {
                distanceTick = (byte) (distanceTick + 1);
            }
        }
        // Auto-centering runs only while moving, with no steer key held and not locked. It reads
        // gear, distanceTick and autoCenter from midlet.menu.
        if (gearLevel != 0 && !steerRightKey && !steerLeftKey && !locked) {
            // ease the steering frame back towards the centre frame
            if (midlet.menu.gear < 4 && midlet.menu.distanceTick == 0 && midlet.menu.autoCenter) {
                gear = gear + 1;
            } else if (midlet.menu.gear > 4 && midlet.menu.distanceTick == 0 && midlet.menu.autoCenter) {
                gear = gear - 1;
            }
        }
        // Checks side contacts and traffic hits with the current bounds. applySteering can run
        // several times per frame, and steerActive and hitLatched keep most of its one-shot
        // effects from repeating.
        applySteering((byte) 0);
        if (speed == 0 && !midlet.game.canAdvance && !GameScreen.paused && boosting && roadTick > 1) {
            SoundPlayer.play((byte) 6);
        }
        int drift = 0;
        // How far the row-11 road centre moved between the last two projections.
        if (roadTick != 1) {
            drift = lastCenterX - roadPoints[11].x;
        }
        // Plays sound 3 once when fast, steering hard and on a steady road, and stops it when
        // these no longer hold.
        if (speed > 180 && !midlet.game.canAdvance && !GameScreen.paused && brakeFrames > 11 && Math.abs(drift) < 3) {
            if (!cheerActive) {
                SoundPlayer.play((byte) 3);
            }
            cheerActive = true;
        } else if (cheerActive) {
            SoundPlayer.stop2();
            cheerActive = false;
        }
        // After a win the car brakes by twice its gear each frame, the frame snaps to 0 and the
        // sound plays once.
        if (midlet.game.wonRound) {
            if (armed) {
                SoundPlayer.play((byte) 6);
            }
            armed = false;
            applyStartCount(gearLevel << 1);
            gear = 0;
        } else if (!slowing && !midlet.game.canAdvance) {
            if (!midlet.game.canAdvance && !GameScreen.paused && !EvolScreen.blinkPhase) {
                // Accelerates by the amount set for the car and gear, but only on frames
                // where blinkPhase is off.
                onHitPenalty(gearTable[GameScreen.speedIndex][gearLevel]);
                boosting = true;
            }
        } else if (gearLevel < 4) {
            applyStartCount(2);
        } else {
            applyStartCount(2);
        }
        // A new solid side contact costs speed once.
        if (steerActive && !blockedSteer && !hitLatched && !lastSteerUp) {
            updateRecords();
        }
        lastSteerUp = steerActive;
        // Example: gearLevel 3 with levelProgress 20 gives 100 + 30 = 130.
        speed = 0;
        if (gearLevel > 0) {
            speed = (gearLevel - 1) * 50 + (50 - levelProgress);
        }
        if (speed > 250 && gearLevel != 8) {
            speed = 250;
        } else if (speed < 0) {
            speed = 0;
        }
        if (blinkTimer < 40) {
            blinkTimer++;
        }
        blinkOn = blinkTimer > 30;
    }

    /**
     * Draws the roadside object for actionCode at the popup fields, scaled by popupHeight, and on
     * segment 11 records what lies beside the player. Codes with a sprite get kind 3 + 2 *
     * (spriteSpecs column 7) + side flag; 4 and 8 are filler, and 9 to 12 are handled as their own
     * kinds.
     */
    private void drawPopupAt(Graphics graphics) {
        try {
            int size = popupHeight;
            boolean nearRow = row < 9;
            boolean twoSided = actionCode >= 5;
            // Segment 11, first quarter of a half cycle: captures the codes for applySteering.
            // Codes of 9 and above count on both sides. A non-9 arrival clears a 9 on the other
            // side to filler.
            if (row == 11 && segmentT <= cycleLength >> 2) {
                if (isLeftLane(actionCode) || isRightLane(actionCode)) {
                    leftAction = actionCode;
                    if (actionCode != 9 && rightAction == 9) {
                        rightAction = 8;
                    }
                }
                if (isCenterLane(actionCode) || isRightLane(actionCode)) {
                    rightAction = actionCode;
                    if (actionCode != 9 && leftAction == 9) {
                        leftAction = 4;
                    }
                }
            } else if (row == 11) {
                leftAction = 0;
                rightAction = 0;
            }
            // Rows 0 and 1 shrink by nearRowShift.
            if (row == 0 || row == 1) {
                size += nearRowShift;
            }
            int item = 0;
            int spriteSlot;
            int kind;
            // Example: code 6 with column 7 equal to 1 gives kind 3 + 2 + 1 = 6.
            if ((spriteSlot = actionTypes[actionCode]) != -1) {
                kind = frameKey(getFrameDelay(item = getFrameIndex(spriteSlot)), actionFlags[actionCode]);
            } else if (actionCode == 4) {
                kind = 1;
            } else if (actionCode == 8) {
                kind = 2;
            } else if (actionCode == 11) {
                kind = actionCode;
                spriteSlot = actionTypes[3];
            } else if (actionCode == 12) {
                kind = actionCode;
                spriteSlot = actionTypes[2];
            } else {
                kind = actionCode;
            }
            switch (kind) {
                // Filler and empty codes draw nothing.
                case 0:
                case 1:
                    if (row == 11) {
                        leftAction = 0;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    // Single left sprite, scaled 5 * (size - 20) / 4: size 60 gives 50.
                    size = 5 * (size - 20) >> 2;
                    obstacleSprites[spriteSlot].drawAtPosition(graphics, size, popupX, popupRowY, 0, 34);
                    occludeFlare(graphics, obstacleSprites[spriteSlot], obstacleSprites[spriteSlot].indexForPercent(size), popupX, popupRowY, false, false);
                    if (actionCode < 9) {
                        return;
                    }
                // Single right sprite. Far rows take the right x from the road width; near rows
                // use popupY.
                case 4: {
                    if (kind == 4) {
                        size = 5 * (size - 20) >> 2;
                    }
                    int rightX = popupY;
                    if (!nearRow) {
                        int width = spriteIndex >= 0 ? roadSprite.widths[spriteIndex] : 100 + (row - 11) + segmentT + roadSprite.widths[0];
                        rightX = popupX + width;
                    }
                    if (Scenery.theme == 6) {
                        rightX -= size >> 2;
                    }
                    if (spriteIndex >= 0) {
                        obstacleSprites[spriteSlot].drawAtPosition(graphics, size, rightX, popupRowY, 1, 2);
                    }
                    occludeFlare(graphics, obstacleSprites[spriteSlot], obstacleSprites[spriteSlot].indexForPercent(size), rightX, popupRowY, true,
                            obstacleSprites[spriteSlot].hasFlippedImages);
                    return;
                }
                // Kind 5 and code 12 draw the left sprite, kind 6 only the right one, and code 12
                // also the right.
                case 5:
                case 12:
                    twoSided = false;
                case 6: {
                    // Example: size 60 gives 5 * 35 >> 2 = 43.
                    int scaled = 5 * (size - 25) >> 2;
                    int ringPos;
                    // An object whose next slot holds 3 gets its background offset by 7.
                    if ((ringPos = row + 1 + ringHead) > segmentCount - 1 + 4 + 10 + 6) {
                        ringPos -= segmentCount + 4 + 10 + 6;
                    }
                    if (eventRing[ringPos] != 3) {
                        obstacleSprites[spriteSlot].backgroundOffsetX = 0;
                    } else {
                        obstacleSprites[spriteSlot].backgroundOffsetX = 7;
                    }
                    graphics.setColor(obstacleSprites[spriteSlot].backgroundColors[obstacleSprites[spriteSlot].indexForPercent(scaled)]);
                    int rightX = popupY;
                    if (!nearRow && (twoSided || actionCode == 12)) {
                        int width = spriteIndex >= 0 ? roadSprite.widths[spriteIndex] : 150 + (row - 11) * (row - 11) * segmentT + roadSprite.widths[0];
                        rightX = popupX + width;
                    }
                    int spread = 0;
                    int drop = 0;
                    // On segment 11 pairs spread apart and drop as the half cycle advances.
                    // Example: segmentT 2 at gear 4 spreads by 4 and drops by 2.
                    if (row == 11 && Scenery.theme != 6) {
                        spread = ((row - 10) * segmentT * segmentT << 3) / (6 - gearLevel) >> 2;
                        drop = spread * 6 / ((6 - gearLevel) * 6);
                    }
                    int leftAnchor = 18;
                    int rightAnchor = 18;
                    int halfWidth = obstacleSprites[spriteSlot].widths[obstacleSprites[spriteSlot].indexForPercent(scaled)] >> 1;
                    // Items 16, 18 and 5 anchor at their outer edges with no half-width
                    // correction.
                    if (item == 16 || item == 18 || item == 5) {
                        leftAnchor = 34;
                        rightAnchor = 2;
                        halfWidth = 0;
                    }
                    if (row < 12) {
                        if (!twoSided || actionCode == 12) {
                            int leftX = Scenery.theme == 6 ? popupX + (scaled >> 3) : popupX;
                            obstacleSprites[spriteSlot].drawAtPosition(graphics, scaled, leftX - spread, popupRowY + drop - 0, 0, leftAnchor);
                            occludeFlare(graphics, obstacleSprites[spriteSlot], obstacleSprites[spriteSlot].indexForPercent(scaled), leftX + halfWidth - spread,
                                    popupRowY + drop, twoSided, false);
                        }
                        if (!twoSided && actionCode != 12) {
                            return;
                        }
                        if (Scenery.theme == 6) {
                            rightX -= scaled >> 2;
                        }
                        obstacleSprites[spriteSlot].drawAtPosition(graphics, scaled, rightX + spread, popupRowY + drop - 0, 1, rightAnchor);
                        occludeFlare(graphics, obstacleSprites[spriteSlot], obstacleSprites[spriteSlot].indexForPercent(scaled), rightX - halfWidth + spread,
                                popupRowY + drop, twoSided, true);
                    }
                    return;
                }
                case 7:
                case 11: {
                    // Larger sprites, scaled 3 * (size - 20) / 2: size 60 gives 60. Kind 7 for
                    // code 3 stops after the left sprite; other cases continue into the right
                    // sprite below.
                    size = 3 * (size - 20) >> 1;
                    obstacleSprites[spriteSlot].drawAtPosition(graphics, size, popupX, popupRowY, 0, 34);
                    if (actionCode == 3) {
                        return;
                    }
                }
                case 8: {
                    int depth = size - 27;
                    if (kind == 8) {
                        size = 3 * (size - 20) >> 1;
                    }
                    // Right sprite. When the road sprite has no frame here, the width falls back
                    // to a per-theme factor times depth minus sideOffsets. Theme 6 also lifts it
                    // near segment 12.
                    int lift = 0;
                    int widthFactor = 14;
                    int sideOffset = sideOffsets[Scenery.theme];
                    if (Scenery.theme == 4) {
                        widthFactor = 8;
                    } else if (Scenery.theme != 0 && Scenery.theme != 5) {
                        if (Scenery.theme == 2) {
                            widthFactor = 12;
                        } else if (Scenery.theme == 1) {
                            widthFactor = 11;
                        } else if (Scenery.theme == 6) {
                            widthFactor = 15;
                            if (row > 11 && row < 13) {
                                lift = -(size / 6) + 25;
                            }
                        }
                    } else {
                        widthFactor = 13;
                    }
                    int width;
                    if (spriteIndex >= 0) {
                        width = popupY - popupX;
                        if (row >= 9) {
                            width = roadSprite.widths[spriteIndex];
                        }
                    } else {
                        width = (widthFactor * depth >> 2) - sideOffset;
                    }
                    int rightX = popupY;
                    if (!nearRow) {
                        rightX = popupX + width;
                    }
                    if (Scenery.theme == 6) {
                        rightX -= size / 3;
                    }
                    obstacleSprites[spriteSlot].drawAtPosition(graphics, size, rightX, popupRowY + lift, 1, 2);
                    occludeFlare(graphics, obstacleSprites[spriteSlot], obstacleSprites[spriteSlot].indexForPercent(size), rightX, popupRowY + lift, true, false);
                    return;
                }
                case 9:
                    // tunnel entrance
                    markerActive = true;
                    if (firstRun && frameCounter > 0) {
                        firstRun = false;
                    }
                    if (row > 1 && (gearLevel <= 4 || row >= 0)) {
                        int depth = size - 27;
                        int leftX = popupX;
                        // Wall height is twice the depth, but only slotCursor pixels for the first
                        // three slots. Example: size 80 gives depth 53 and height 106.
                        int height = slotCursor < 3 ? slotCursor : depth << 1;
                        int nextPos;
                        // Slots after and before this one in the ring tell whether this is the
                        // entrance, the exit or the inside.
                        if ((nextPos = slotCursor + 1 + 4 + ringHead) > segmentCount - 1 + 4 + 16) {
                            nextPos -= segmentCount + 4 + 16;
                        }
                        int nextSlot = eventRing[nextPos];
                        int prevPos;
                        if ((prevPos = slotCursor - 1 + 4 + ringHead) > segmentCount - 1 + 4 + 16) {
                            prevPos -= segmentCount + 4 + 16;
                        }
                        if (prevPos < 0) {
                            prevPos += segmentCount + 4 + 16;
                        }
                        int prevSlot = eventRing[prevPos];
                        int widthFactor = 14;
                        int sideOffset = sideOffsets[Scenery.theme];
                        if (Scenery.theme == 4) {
                            widthFactor = 8;
                        } else if (Scenery.theme != 0 && Scenery.theme != 5) {
                            if (Scenery.theme == 2) {
                                widthFactor = 12;
                            } else if (Scenery.theme == 1) {
                                widthFactor = 11;
                            }
                        } else {
                            widthFactor = 13;
                        }
                        int width;
                        if (spriteIndex >= 0) {
                            width = popupY - popupX;
                            if (row >= 9) {
                                width = roadSprite.widths[spriteIndex];
                            }
                        } else {
                            width = (widthFactor * depth >> 2) - sideOffset;
                        }
                        int rightX = popupY;
                        if (!nearRow) {
                            rightX = popupX + width;
                        }
                        int roofHeight = height >> 1;
                        isGoalLane = false;
                        int extra;
                        // A lit front face on segments below 12 with no tunnel slot next records
                        // markerY; on segment 11 it marks the goal lane. Otherwise a dark face is
                        // drawn, extended 20 pixels on far segments.
                        if (row < 12 && nextSlot != 9) {
                            graphics.setColor(11180441 - 328965 * row);
                            extra = 0;
                            markerY = popupRowY;
                            if (row == 11) {
                                isGoalLane = true;
                            }
                        } else {
                            graphics.setColor(3342336);
                            extra = row >= 9 ? 20 : 0;
                        }
                        if (prevSlot != 9) {
                            markerLastY = popupRowY;
                        }
                        // Segments past 10 after the entrance are not filled; elsewhere two walls
                        // and a half-height roof are drawn, each also hiding the flare.
                        if (row > 10 && prevSlot != 9) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.fillRect(popupX - leftX, popupRowY - height, leftX, height + extra);
                            occludeFlare(graphics, popupX - leftX, popupRowY - height, leftX, height + extra);
                            graphics.fillRect(rightX, popupRowY - height, 250, height + extra);
                            occludeFlare(graphics, rightX, popupRowY - height, 150, height + extra);
                            graphics.fillRect(popupX, popupRowY - height, width + 5, roofHeight + 0);
                            occludeFlare(graphics, popupX, popupRowY - height, width + 5, roofHeight);
                            // Decorations only where both neighbours are tunnel slots too.
                            if (prevSlot != 9 || nextSlot != 9) {
                                return;
                            }
                            leftSkidSprite.drawAtPosition(graphics, depth - 0, popupX, popupRowY - (height >> 2), 0, 33);
                            leftSkidSprite.drawAtPosition(graphics, depth - 0, rightX, popupRowY - (height >> 2), 0, 1);
                            rightSkidSprite.drawAtPosition(graphics, depth - 12, popupX + (width >> 1), popupRowY - height + roofHeight, 0, 16);
                            graphics.setColor(16773120);
                        }
                        return;
                    }
                    return;
                case 10:
                    // covered bridge
                    if (row < 13) {
                        int depth = size - 27;
                        int rightX = popupY;
                        int width;
                        if (!nearRow) {
                            width = spriteIndex >= 0 ? roadSprite.widths[spriteIndex] : 100 + (row - 11) + segmentT + roadSprite.widths[0];
                            rightX = popupX + width;
                        } else {
                            width = popupY - popupX;
                        }
                        int roofColor;
                        int wallColor;
                        // Shading rises with depth up to 46, then falls again.
                        if (depth < 46) {
                            roofColor = 6710886 + 394758 * (depth >> 1);
                            wallColor = 3355443 + 197379 * (depth >> 1);
                        } else {
                            roofColor = 6710886 + 394758 * 23 - 197379 * (depth - 46 >> 2);
                            wallColor = 3355443 + 197379 * 23 - 65793 * (depth - 46);
                        }
                        int height = slotCursor < 3 ? slotCursor : depth << 1;
                        int thickness = depth >> 3;
                        graphics.setColor(wallColor);
                        graphics.fillRect(popupX - thickness, popupRowY - height, thickness, height);
                        occludeFlare(graphics, popupX - thickness, popupRowY - height, thickness, height);
                        graphics.fillRect(rightX, popupRowY - height, thickness, height);
                        occludeFlare(graphics, rightX, popupRowY - height, thickness, height);
                        graphics.setColor(roofColor);
                        graphics.fillRect(popupX, popupRowY - height - thickness, width, height / 3);
                        occludeFlare(graphics, popupX, popupRowY - height - thickness, width, height / 3);
                        return;
                    }
                    return;
                default:
                    return;
            }
            // Kinds 0 to 2 fall through here, and on segment 11 the right-hand capture is cleared.
            if (row != 11) {
                return;
            }
            rightAction = 0;
        } catch (Exception ex) {
            graphics.setColor(65280);
            graphics.fillRect(0, 0, 250, 250);
        }
    }

    /**
     * Accelerates. levelProgress falls by amount * 25 / fps, clamped at 0. Once it is 0, the next
     * call moves up a gearLevel (below 5) with levelProgress 50, which leaves speed unchanged at
     * the switch. Example: amount 4 at 20 fps lowers it by 5.
     */
    private void onHitPenalty(int amount) {
        if (levelProgress > 0) {
            levelProgress -= amount * 25 / fps;
            if (levelProgress < 0) {
                levelProgress = 0;
                return;
            }
        } else if (gearLevel < 5) {
            levelProgress = 50;
            blinkTimer = 0;
            gearLevel++;
        }
    }

    /**
     * Decelerates. Mode 8 drops to gear 5 first. levelProgress rises by amount * 25 / fps up to
     * 50, and once at 50 the next call moves down a gearLevel with levelProgress 0, so speed stays
     * continuous. Gear 0 stays at 0.
     */
    private void applyStartCount(int amount) {
        if (gearLevel == 8) {
            gearLevel = 5;
        }
        if (levelProgress < 50 && gearLevel != 0) {
            levelProgress += amount * 25 / fps;
            if (levelProgress > 50) {
                levelProgress = 50;
                return;
            }
        } else if (gearLevel > 0) {
            levelProgress = 0;
            blinkTimer = 0;
            gearLevel--;
        }
    }

    /** Hides the sun flare when an opaque sprite pixel covers it. */
    private void occludeFlare(Graphics graphics, SpriteSheet sprite, int frame, int x, int y, boolean rightAnchored, boolean flipped) {
        try {
            if (!roadBuilder.flareVisible) {
                return;
            }
            int width = sprite.widths[frame];
            int height = sprite.heights[frame];
            int flareX = roadBuilder.flareX + roadBuilder.flareOffsetX;
            // Flare position in this frame's translated coordinates.
            int flareY = roadBuilder.flareY + roadBuilder.flareOffsetY - graphics.getTranslateY();
            // For left-anchored sprites the flare must lie within the sprite box to the left of
            // and above (x, y); right-anchored sprites extend right from x. Only when inside is
            // the 2x2 pixel block under the flare read, and a non-zero alpha in its first pixel
            // hides the flare.
            if (rightAnchored || x - flareX >= width || y - flareY >= height || x - flareX <= 0 || y - flareY <= 0) {
                if (rightAnchored && flareX - x < width && y - flareY < height && flareX - x > 0 && y - flareY > 0) {
                    Image image = (flipped ? sprite.flippedImages : sprite.images)[frame];
                    int[] pixels = new int[8];
                    image.getRGB(pixels, 0, 2, flareX - x, height - (y - flareY), 2, 2);
                    if ((pixels[0] & ~0xffffff) != 0) {
                        roadBuilder.flareVisible = false;
                        return;
                    }
                }
                return;
            }
            Image image = (flipped ? sprite.flippedImages : sprite.images)[frame];
            int[] pixels = new int[8];
            image.getRGB(pixels, 0, 2, width - (x - flareX), height - (y - flareY), 2, 2);
            if ((pixels[0] & ~0xffffff) != 0) {
                roadBuilder.flareVisible = false;
            }
        } catch (RuntimeException ex) {
        }
    }

    /**
     * Hides the flare when it lies strictly inside the rectangle.
     */
    private void occludeFlare(Graphics graphics, int x, int y, int width, int height) {
        try {
            if (roadBuilder.flareVisible) {
                int flareX = roadBuilder.flareX + roadBuilder.flareOffsetX;
                int flareY = roadBuilder.flareY + roadBuilder.flareOffsetY - graphics.getTranslateY();
                if (flareX - x < width && flareY - y < height && flareX - x > 0 && flareY - y > 0) {
                    roadBuilder.flareVisible = false;
                }
            }
            return;
        } catch (RuntimeException ex) {
            return;
        }
    }

    /**
     * Returns the slot offset entries past the head (plus 4), wrapping once. It also sets
     * nearRowShift to -2 for offset 0 and 0 otherwise.
     */
    private int readRoadTile(int offset) {
        int position = 0;
        try {
            if ((position = offset + ringHead + 4) > segmentCount - 1 + 4 + 10 + 6) {
                position -= segmentCount + 4 + 10 + 6;
            }
            nearRowShift = 0;
            if (offset == 0) {
                nearRowShift -= 2;
            }
        } catch (RuntimeException ex) {
        }
        return eventRing[position];
    }

    /**
     * Returns the screen x of segment 11's projected end, the player row; it reads no speed.
     */
    public final int getCarSpeedValue() {
        return roadPoints[11].x;
    }

    /**
     * Records the edges at screen row y: the exact values go into the next table entry and the
     * average with the entry above into this one, filling the row the 2-pixel step skips. Without
     * a road frame the width is 30.
     */
    private void setRoadPoint(int x, int y, int widthIndex) {
        try {
            int index;
            if ((index = y - horizonBottom) > -1 && index < roadLeftEdge.length - 2) {
                roadLeftEdge[index] = (short) (x + roadLeftEdge[index - 1] >> 1);
                roadLeftEdge[index + 1] = (short) x;
                int width = 30;
                if (widthIndex >= 0) {
                    width = roadSprite.widths[widthIndex];
                }
                roadRightEdge[index] = (short) (x + width + roadRightEdge[index - 1] >> 1);
                roadRightEdge[index + 1] = (short) (x + width);
            }
            return;
        } catch (RuntimeException ex) {
            return;
        }
    }

    /**
     * Left edge at screen row y, or 0 outside the table.
     */
    private int getLeftEdge(int y) {
        int edge = 0;
        try {
            int index;
            if ((index = y - horizonBottom) > -1 && index < roadLeftEdge.length - 1) {
                edge = roadLeftEdge[index];
            }
        } catch (RuntimeException ex) {
        }
        return edge;
    }

    /**
     * Right edge at screen row y, or 0 outside the table.
     */
    private int getRightEdge(int y) {
        short edge = 0;
        try {
            int index;
            if ((index = y - horizonBottom) > -1 && index < roadRightEdge.length - 1) {
                edge = roadRightEdge[index];
            }
        } catch (RuntimeException ex) {
        }
        return edge;
    }

    /**
     * True when one code is on the left (1 to 4) and the other in 5 to 8.
     */
    private boolean isMixedLanes(int first, int second) {
        if (isLeftLane(first) && isCenterLane(second) || isCenterLane(first) && isLeftLane(second)) {
            return true;
        }
        return false;
    }

    /**
     * Codes 1 to 4; 4 is the left filler.
     */
    private static boolean isLeftLane(int value) {
        if (1 <= value && value < 5) {
            return true;
        }
        return false;
    }

    /**
     * Codes of 9 and above, which drawPopupAt captures on both sides.
     */
    private static boolean isRightLane(int value) {
        if (9 <= value) {
            return true;
        }
        return false;
    }

    /**
     * Codes 5 to 8; 8 is the right filler.
     */
    private static boolean isCenterLane(int value) {
        if (5 <= value && value < 9) {
            return true;
        }
        return false;
    }

    /**
     * High part of a packed pair: 3078 gives 3.
     */
    private static int getLaneIndex(int packed) {
        return packed >> 10;
    }

    /**
     * Low 10 bits of a packed pair: 3078 gives 6.
     */
    private int getLaneOffset(int packed) {
        return packed - (getLaneIndex(packed) << 10);
    }

    /**
     * Checks side contacts with the codes beside the player and collisions with traffic, then
     * updates off-road drag and edge effects. It returns true when a contact pushes the car. Modes
     * 0 and 1 run the same checks. Example of a solid left contact at gear 4: brakeFrames 6 moves
     * carX by 5 * 6 / 4 = 7 and starts a left slide.
     */
    private boolean applySteering(byte mode) {
        boolean blocked = false;
        blockedSteer = false;
        switch (mode) {
            case 0:
                if (isSpecialAction(leftAction)) {
                    leftMargin = 0;
                }
                if (Scenery.theme == 6) {
                    rightMargin = -40;
                }
                // The left side counts once the road edge, less the margin, reaches the car's left
                // side and a non-filler code is there.
                if (leftBound - leftMargin >= leftTarget && leftAction != 0 && leftAction != 4) {
                    blocked = true;
                    if (!isFreeSlot(leftAction)) {
                        if (leftAction == 9 && !isGoalLane) {
                            brakeFrames = 1;
                        } else {
                            brakeFrames = 12 / (6 - gearLevel);
                        }
                        carX -= steerScale * 5 * brakeFrames / (steerDivisor * 4);
                        slidingRight = false;
                        slidingLeft = true;
                        if (!steerActive || leftAction == 9) {
                            midlet.game.spawnEffect(true, 2);
                            if (leftAction != 9) {
                                SoundPlayer.play((byte) 4);
                            }
                        }
                    } else if (leftAction != 0 && leftAction != 4) {
                        blockedSteer = true;
                        blocked = false;
                    }
                    if (needsWarning(leftAction) && !steerActive) {
                        midlet.game.spawnEffect(true, 1);
                    }
                    steerActive = true;
                    break;
                }
                // The same check for the right side, which runs only when the left side had no
                // contact.
                if (rightBound + rightMargin <= rightTarget && rightAction != 0 && rightAction != 8) {
                    blocked = true;
                    if (!isFreeSlot(rightAction)) {
                        if (leftAction == 9 && !isGoalLane) {
                            brakeFrames = 1;
                        } else {
                            brakeFrames = 12 / (6 - gearLevel);
                        }
                        carX += steerScale * 5 * brakeFrames / (steerDivisor * 4);
                        slidingRight = true;
                        slidingLeft = false;
                        if (!steerActive || leftAction == 9) {
                            midlet.game.spawnEffect(false, 2);
                            if (leftAction != 9) {
                                SoundPlayer.play((byte) 4);
                            }
                        }
                    } else if (rightAction != 0 && rightAction != 8) {
                        blockedSteer = true;
                        blocked = false;
                    }
                    if (needsWarning(rightAction) && !steerActive) {
                        midlet.game.spawnEffect(false, 1);
                    }
                    steerActive = true;
                    break;
                }
                steerActive = false;
                break;
            case 1:
                if (isSpecialAction(leftAction)) {
                    leftMargin = 0;
                }
                if (Scenery.theme == 6) {
                    rightMargin = -40;
                }
                if (leftBound - leftMargin >= leftTarget && leftAction != 0 && leftAction != 4) {
                    blocked = true;
                    if (!isFreeSlot(leftAction)) {
                        if (leftAction == 9 && !isGoalLane) {
                            brakeFrames = 1;
                        } else {
                            brakeFrames = 12 / (6 - gearLevel);
                        }
                        carX -= steerScale * 5 * brakeFrames / (steerDivisor * 4);
                        slidingRight = false;
                        slidingLeft = true;
                        if (!steerActive || leftAction == 9) {
                            midlet.game.spawnEffect(true, 2);
                            if (leftAction != 9) {
                                SoundPlayer.play((byte) 4);
                            }
                        }
                    } else if (leftAction != 0 && leftAction != 4) {
                        blockedSteer = true;
                        blocked = false;
                    }
                    if (needsWarning(leftAction) && !steerActive) {
                        midlet.game.spawnEffect(true, 1);
                    }
                    steerActive = true;
                    break;
                }
                if (rightBound + rightMargin <= rightTarget && rightAction != 0 && rightAction != 8) {
                    blocked = true;
                    if (!isFreeSlot(rightAction)) {
                        if (leftAction == 9 && !isGoalLane) {
                            brakeFrames = 1;
                        } else {
                            brakeFrames = 12 / (6 - gearLevel);
                        }
                        carX += steerScale * 5 * brakeFrames / (steerDivisor * 4);
                        slidingRight = true;
                        slidingLeft = false;
                        if (!steerActive || leftAction == 9) {
                            midlet.game.spawnEffect(false, 2);
                            if (leftAction != 9) {
                                SoundPlayer.play((byte) 4);
                            }
                        }
                    } else if (rightAction != 0 && rightAction != 8) {
                        blockedSteer = true;
                        blocked = false;
                    }
                    if (needsWarning(rightAction) && !steerActive) {
                        midlet.game.spawnEffect(false, 1);
                    }
                    steerActive = true;
                    break;
                }
                steerActive = false;
                break;
            default:
                break;
        }
        boolean hitThisFrame = false;
        // For each traffic car, decides where faster cars behind take their lane, then tests
        // collisions.
        for (int n = 0; n < 5; n++) {
            checkLane: {
                if (obstacleDist[n] > speed && obstacleX[n] < -6) {
                    boolean steer;
                    decided: {
                        // While the car is moving, a faster car behind moves to the side away from
                        // the player: 80 percent when the player is left of centre, 15 otherwise.
                        // At standstill it picks a random spot on whichever side has more than
                        // twice the car's width free.
                        if (playerX - leftBound < rightBound - leftBound >> 1) {
                            if (speed != 0) {
                                obstacleFrame[n] = 80;
                                steer = EvolScreen.blinkPhase;
                                break decided;
                            }
                            if (EvolScreen.blinkPhase && rightBound - rightTarget > rightTarget - leftTarget << 1) {
                                obstacleFrame[n] = 80 - (random.nextInt() >>> 1) % ((rightBound - rightTarget) / 6);
                                steer = false;
                                break decided;
                            }
                            if (EvolScreen.blinkPhase || leftTarget - leftBound <= rightTarget - leftTarget << 1) {
                                break checkLane;
                            }
                        } else {
                            if (speed != 0) {
                                obstacleFrame[n] = 15;
                                steer = EvolScreen.blinkPhase;
                                break decided;
                            }
                            if (EvolScreen.blinkPhase && rightBound - rightTarget > rightTarget - leftTarget << 1) {
                                obstacleFrame[n] = 80 - (random.nextInt() >>> 1) % ((rightBound - rightTarget) / 6);
                                steer = false;
                                break decided;
                            }
                            if (EvolScreen.blinkPhase || leftTarget - leftBound <= rightTarget - leftTarget << 1) {
                                break checkLane;
                            }
                        }
                        obstacleFrame[n] = 15 + (random.nextInt() >>> 1) % ((leftTarget - leftBound) / 6);
                        steer = true;
                    }
                    obstacleSteer[n] = steer;
                }
            }
            // Collision window: depth between -3 and 13. The car's half-width grows with its row:
            // y 140 gives 34 / 3 + 3 = 14.
            if (obstacleX[n] < 13 && obstacleX[n] > -3) {
                int rowOffset;
                if ((rowOffset = obstaclePoints[n].y - horizonBottom - 1) < 0) {
                    rowOffset = 0;
                }
                int left = obstaclePoints[n].x - rowOffset / 3 - 3;
                int right = obstaclePoints[n].x + rowOffset / 3 + 3;
                // A car overlapping the player's right side pushes the player right. On first
                // contact it costs speed through applyHit. A car just ahead and more than 50
                // faster instead lifts a low gear and reverses its own speed.
                if (left >= leftTarget && left <= rightTarget) {
                    blocked = true;
                    brakeFrames = 5 / (6 - gearLevel);
                    carX += steerScale * brakeFrames / steerDivisor;
                    slidingRight = true;
                    slidingLeft = false;
                    hitThisFrame = true;
                    if (!hitLatched) {
                        midlet.game.spawnEffect(false, 2);
                        SoundPlayer.play((byte) 4);
                        applyHit(speed, obstacleDist[n]);
                        obstacleSteer[n] = false;
                        if (obstacleX[n] < 6 && obstacleDist[n] > speed + 50) {
                            if (gearLevel == 0 || gearLevel < 3) {
                                gearLevel++;
                            }
                            obstacleDist[n] = -obstacleDist[n];
                            obstacleSteer[n] = true;
                        } else if (obstacleX[n] < 6 && obstacleDist[n] > 50) {
                            obstacleDist[n] -= 20;
                        }
                    }
                    gear = gear < 4 ? 4 : 8;
                    hitLatched = true;
                } else if (right >= leftTarget && right <= rightTarget || left <= leftTarget && right >= rightTarget) {
                    blocked = true;
                    brakeFrames = 5 / (6 - gearLevel);
                    carX -= steerScale * brakeFrames / steerDivisor;
                    slidingRight = false;
                    slidingLeft = true;
                    hitThisFrame = true;
                    if (!hitLatched) {
                        midlet.game.spawnEffect(true, 2);
                        SoundPlayer.play((byte) 4);
                        applyHit(speed, obstacleDist[n]);
                        obstacleSteer[n] = true;
                        if (obstacleX[n] < 6 && obstacleDist[n] > speed + 50) {
                            if (gearLevel == 0 || gearLevel < 3) {
                                gearLevel++;
                            }
                            obstacleDist[n] = -obstacleDist[n];
                            obstacleSteer[n] = false;
                        } else if (obstacleX[n] < 6 && obstacleDist[n] > 50) {
                            obstacleDist[n] -= 20;
                        }
                    }
                    gear = gear > 4 ? 4 : 0;
                    hitLatched = true;
                } else {
                    hitLatched = false;
                }
            }
        }
        if (!hitThisFrame) {
            hitLatched = false;
        }
        // On the road, or in a solid contact: clear the off-road state. Otherwise drag the car,
        // starting sound 5 on entry.
        if (leftBound <= leftTarget && rightBound >= rightTarget || blocked && !blockedSteer) {
            if (offRoad) {
                SoundPlayer.stop2();
            }
            offRoad = false;
        } else {
            if (!offRoad) {
                offRoadSpeed = speed;
                if (!midlet.game.canAdvance && !GameScreen.paused) {
                    SoundPlayer.play((byte) 5);
                }
            }
            // Above 60, the drag stops once speed is 45 below the entry speed; example: entry at
            // 150 drags until 105. At 60 or below it drags to 0.
            if (speed > 60 ? speed > offRoadSpeed - 45 : speed > 0) {
                applyStartCount(1);
            }
            offRoad = true;
        }
        int popupKind = 0;
        // Themes 2 and 5 widen the edge warning margin and use effect kind 1; theme 4 widens it
        // only.
        int margin = 15;
        if (Scenery.theme == 2) {
            popupKind = 1;
            margin = 50;
        }
        if (Scenery.theme == 5) {
            popupKind = 1;
            margin = 40;
        }
        if (Scenery.theme == 4) {
            margin = 25;
        }
        if (leftBound + margin > leftTarget - 5 || rightBound - margin < leftTarget - 5 || boosting && speed < 90
                || slowing && speed > 50 || midlet.game.wonRound) {
            if (!blockedSteer) {
                midlet.game.spawnEffect(true, popupKind);
            } else {
                midlet.game.spawnEffect(true, 1);
            }
        }
        if (rightBound - margin < rightTarget + 5 || leftBound + margin > rightTarget + 5 || boosting && speed < 95
                || slowing && speed > 50 || midlet.game.wonRound) {
            if (!blockedSteer) {
                midlet.game.spawnEffect(false, popupKind);
            } else {
                midlet.game.spawnEffect(false, 1);
            }
        }
        return blocked;
    }

    /**
     * A code is free when its item's spriteSpecs column 9 is 0, or when it is 0, 4, 8 or 11.
     */
    private boolean isFreeSlot(int action) {
        boolean free = false;
        int slot;
        if ((slot = actionTypes[action]) != -1) {
            int item = getFrameIndex(slot);
            if (Scenery.spriteSpecs[item][9] == 0) {
                free = true;
            }
        }
        if (!free && action != 11 && action != 4 && action != 8 && action != 0) {
            return false;
        }
        return true;
    }

    /**
     * Reads column 11 of the item's spriteSpecs row; codes without a sprite (actionTypes -1) never
     * warn.
     */
    private boolean needsWarning(int action) {
        boolean warn = false;
        int slot;
        if ((slot = actionTypes[action]) != -1) {
            int item = getFrameIndex(slot);
            if (Scenery.spriteSpecs[item][11] == 1 || action == 11) {
                warn = true;
            }
        }
        return warn;
    }

    /**
     * Codes 3, 7, 9 and 11 remove the left contact margin.
     */
    private static boolean isSpecialAction(int action) {
        if (action != 9 && action != 11 && action != 3 && action != 7) {
            return false;
        }
        return true;
    }

    /**
     * Speed loss from a traffic hit: levelProgress rises by the speed difference plus a quarter of
     * it. Crossing 50 costs a gear, or zeroes speed in gear 1. Example: 200 (gear 4, levelProgress
     * 0) against 150 adds 62, leaving gear 3 with 12, that is speed 138.
     */
    private void applyHit(int ownSpeed, int otherSpeed) {
        penalty = -gearLevel * 13;
        penalty = -(ownSpeed - otherSpeed + Math.abs(ownSpeed - otherSpeed >> 2));
        levelProgress -= penalty;
        if (levelProgress > 50) {
            levelProgress -= 50;
            if (gearLevel > 1) {
                gearLevel = gearLevel - 1;
            } else {
                levelProgress = 0;
                gearLevel = 0;
            }
        }
    }

    /**
     * A tunnel wall off the goal lane costs 2; any other solid side contact costs two-thirds of
     * speed.
     */
    private void updateRecords() {
        if (leftAction == 9 && !isGoalLane) {
            penalty = 2;
        } else {
            penalty = speed * 10 / 15;
        }
        applyLevelDrop(penalty);
    }

    /**
     * Removes amount from speed (keeping at least 10), then rebuilds gearLevel and levelProgress
     * to match. Example: 130 minus 86 gives 44, gearLevel 1 and levelProgress 6.
     */
    private final void applyLevelDrop(int amount) {
        if (speed > amount) {
            speed = speed - amount;
        } else {
            speed = 10;
        }
        gearLevel = (speed + 49) / 50;
        levelProgress = gearLevel * 50 - speed;
    }

    /**
     * Item index for a sprite slot under the current theme.
     */
    private static int getFrameIndex(int slot) {
        return Scenery.layerImageIndices[Scenery.theme][slot];
    }

    /**
     * Column 7 of the item's spriteSpecs row; it selects the draw kind.
     */
    private static int getFrameDelay(int item) {
        return Scenery.spriteSpecs[item][7];
    }

    /**
     * Column 8 of the item's spriteSpecs row; it becomes a side's gain in the slot rhythm.
     */
    private static int getItemSpan(int item) {
        return Scenery.spriteSpecs[item][8];
    }

    /**
     * Draw kind 3 + 2 * base + flag: base 1 with flag 1 gives 6.
     */
    private static int frameKey(int base, int flag) {
        return 3 + (base << 1) + flag;
    }

    /**
     * Gain for a code: its item's span, or 0 when the code has no sprite.
     */
    private int getPriceOfItem(int action) {
        int span = 0;
        int slot;
        if ((slot = actionTypes[action]) != -1) {
            span = getItemSpan(getFrameIndex(slot));
        }
        return span;
    }

    /**
     * Repeats the static initializer's assignments: resets the FPS counters, allocates a new
     * frameSpeedTable and restores the spawn delay range of 50 to 149.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("evol.e");
        fpsCounter = 0;
        fpsTimestamp = 0L;
        frameSpeedTable = new int[62];
        int[] curveWidths = {71, 60, 51, 46, 51, 60, 71};
        int[] laneWidths = {48, 46, 44, 42, 41, 42, 44, 46, 48};
        int[] fadeSteps = {35, 29, 22, 13, 7};
        int[] depthSteps = {44, 37, 30, 25, 18, 14, 11, 8, 6};
        int[] sizeSteps = {92, 79, 64, 52, 38, 32, 22, 17, 12};
        int[] shadeColors = {4727808, 4727808, 6438686, 6438686, 9466192, 9466192, 11635568, 11635568, 12955537};
        minRandom = 50;
        maxRandom = 150;
    }

    /**
     * Clears the FPS counters and sets both spawn delay bounds to 0.
     */
    public static void staticSuperCleaningRoutine() {
        fpsCounter = 0;
        fpsTimestamp = 0L;
        minRandom = 0;
        maxRandom = 0;
    }
}
