package unnamed;


import calrarel.CalraRel;

/**
 * A car or race object: the player (kind 0), the partner (1), the escort (2), the bonus vehicle
 * (3), traffic (4), the bonus target (5) and the rival (6). GameCanvas2.loadHeader fills the data
 * of a car record (pack "/7") into it and applyStats scales it by the fitted upgrades; the race
 * moves, collides and draws it.
 */
public final class GameState {

    static {
        CalraRel.classLoaded("GameState");
    }

    final int kind;

    /** Car record: the driver overlay (sprite 8) is left out. */
    boolean noOverlay;

    int baseDistance;

    short[][] vel_values;

    /** The four speeds of the record, 12-bit units. */
    int[] vel_scaled = new int[4];

    /** Gear speeds, from 0. */
    int[] speedSteps;

    /** Car parameters; 10 and 11 are the overlay's animations. */
    short[] params;

    int BASE_SPEED;

    /** Number of colours of the car. */
    int variantCount;

    /** The player car's six lists of the record. */
    static byte[][] v_Sective;

    static Sprite markerSprite;

    static Sprite actorSprite;

    static Sprite bonusSprite;

    static Sprite effectSprite;

    static Sprite trailSprite;

    static Sprite tintedSprite;

    static Sprite checkpointSprite;

    static Sprite overlaySprite;

    // The race state below is part 3's (issue 12): declared for GameCanvas2, not yet moved.
    boolean active; // part 3
    int state; // part 3
    int previousState; // part 3
    int type; // part 3
    int variant; // part 3
    int speed; // part 3
    int progress; // part 3
    int rank; // part 3
    int lap; // part 3
    int levelNumber; // part 3
    int score; // part 3
    int currentGear; // part 3
    int segment; // part 3
    int segmentPos; // part 3
    int trackStart; // part 3
    int trackEnd; // part 3
    int trackY; // part 3
    int lateral; // part 3
    int laneOffset; // part 3
    int depth; // part 3 (scaled by upgrade stat 2 in applyStats)
    int height; // part 3 (scaled by upgrade stat 1 in applyStats)
    boolean visible; // part 3
    int stage; // part 3
    int screenX; // part 3
    int screenY; // part 3
    int tilt; // part 3
    boolean colliding; // part 3
    boolean collisionsDisabled; // part 3
    int offsetX; // part 3
    int offsetY; // part 3
    int mode; // part 3
    boolean braking; // part 3
    boolean drifting; // part 3
    int driftTime; // part 3
    int steering; // part 3
    int trackPosition; // part 3
    int cameraMode; // part 3
    int model; // part 3
    static int[][] cursorRows; // part 3
    static byte[][] fontBytes; // part 3
    static byte[] mapBytes; // part 3
    static byte[] levelData; // part 3
    static int segmentIndex; // part 3
    static int level; // part 3
    static int stepCount; // part 3
    static int focusIndex; // part 3
    static int minX; // part 3
    static int maxX; // part 3
    static int pendingCount; // part 3
    static int pendingFlag; // part 3
    static int[][] stageLimits; // part 3
    static int boostDecay; // part 3
    static int lockedTarget; // part 3
    static int[][] damage; // part 3
    static int[][] pObjData; // part 3

    GameState(int kind) {
        this.kind = kind;
    }

    /** Takes the car data of another object (the partner drives the player's car). */
    void copyFrom(GameState car) {
        noOverlay = car.noOverlay;
        baseDistance = car.baseDistance;
        vel_values = car.vel_values;
        vel_scaled = new int[4];
        System.arraycopy(car.vel_scaled, 0, vel_scaled, 0, 4);
        speedSteps = car.speedSteps;
        params = new short[12];
        System.arraycopy(car.params, 0, params, 0, 12);
        BASE_SPEED = car.BASE_SPEED;
        variantCount = car.variantCount;
    }

    void release() {
        vel_values = null;
        vel_scaled = null;
        speedSteps = null;
        params = null;
    }

    /** Draws step time / duration of animation anim. */
    static void drawLayer(Sprite sprite, int anim, int x, int y, int time, int duration) {
        int steps = sprite.animLength(anim);
        int step = Math.min(Math.max(time * steps / duration, 0), steps - 1);
        sprite.paintFrameClip(GameCanvas2.graphics, anim, step, x, y, 0);
    }

    void reset(int a, int b, int c, int d) { // part 3
    }

    void copyFrom(GameState car, int offset) { // part 3
    }

    void setBounds(int firstSegment, int lastSegment, int end, int y) { // part 3
    }

    void placeAt(int lap, int segment, int laneOffset, int offset) { // part 3
    }

    void snapToTrack() { // part 3
    }

    void accelerate(int amount) { // part 3
    }

    void advance(int distance) { // part 3
    }

    void updateActive(int time) { // part 3
    }

    void updateMenu(int time) { // part 3
    }

    void updateFlag(int time) { // part 3
    }

    void updateBonus(int time) { // part 3
    }

    void updateCheckpoint(int time) { // part 3
    }

    void updateScene(int time) { // part 3
    }

    void updateAbout(int time) { // part 3
    }

    void checkCollisions() { // part 3
    }

    void resolveCollision() { // part 3
    }

    int distanceTo(GameState other) { // part 3
        return 0;
    }

    int lead() { // part 3
        return 0;
    }

    boolean prepare(int slice) { // part 3
        return false;
    }

    void draw() { // part 3
    }

    void drawShadow() { // part 3
    }

    void drawMarker() { // part 3
    }

    static void resetState() { // part 3
    }

    static void spawnBonusItem() { // part 3
    }

    static void spawnCheckpoint() { // part 3
    }

    static void spawnPickup() { // part 3
    }

    static void spawnEffect(int id, int x, boolean flag, int time) { // part 3
    }

    static void clearTraffic() { // part 3
    }

    static void clearParticles() { // part 3
    }

    static void resetCamera() { // part 3
    }

    static void updateIntro(int time) { // part 3
    }

    static void rebuildLayout() { // part 3
    }

    static void resetLayout() { // part 3
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("GameState");
    }

    public static void staticSuperCleaningRoutine() {
        v_Sective = null;
        markerSprite = null;
        actorSprite = null;
        bonusSprite = null;
        effectSprite = null;
        trailSprite = null;
        tintedSprite = null;
        checkpointSprite = null;
        overlaySprite = null;
        cursorRows = null;
        fontBytes = null;
        mapBytes = null;
        levelData = null;
        segmentIndex = 0;
        level = 0;
        stepCount = 0;
        focusIndex = 0;
        minX = 0;
        maxX = 0;
        pendingCount = 0;
        pendingFlag = 0;
        stageLimits = null;
        boostDecay = 0;
        lockedTarget = 0;
        damage = null;
        pObjData = null;
    }
}
