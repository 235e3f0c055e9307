/*
 * Simulates and draws a two-wheeled rig of six bodies with a rider figure, in 16.16 fixed point
 * where 65536 means 1.0. Each step() copies input flags and applies lean and drive in
 * updateSteering. simulate() then advances the bodies in sub-steps: integrate() gathers gravity,
 * spring and drive forces through resetForces and applyPairForce, collide() asks the LevelMap host
 * about contacts, and reflect() bounces a touching body. Each body keeps Task slots: cur and next
 * swap as the working pair, slots 2 to 4 are integrator scratch and slot 5 is a snapshot.
 * saveState fills slot 5 and restoreState copies it into bodies under the same lock, and draw()
 * reads only bodies. Tuning values are static and shared by every instance; setMode and setQuality
 * overwrite them and rebuild the rig.
 */
package unnamed;

import calrarel.CalraRel;

public class MathUtil {
    // --- Static tuning constants ---
    public static int solveIterations;
    /**
     * Gravity constant: resetForces subtracts mass/level from forceY and copyState multiplies
     * force by level, so every body gains the same downward velocity, mass times the step,
     * whatever its level; setMode sets 25.0.
     */
    public static int mass;
    /**
     * Fraction of a body's spin (delay) that reflect keeps on each contact; the braking branch
     * there takes turnGain off it.
     */
    public static int damping;
    /**
     * reflect's contact gains: gainA turns tangential speed into spin, gainB turns spin into
     * tangential speed, gainC keeps tangential speed and gainD keeps the rebound along the normal.
     */
    public static int gainA;
    public static int gainB;
    public static int gainC;
    public static int gainD;
    /**
     * Scales every body's level in initWheels and updateSteering, that is how strongly force
     * becomes velocity; setQuality sets 20.0.
     */
    public static int stiffness;
    /**
     * Spring stiffness copied into each spring's x; initWheels then gives springs 5 and 6 a tenth
     * of it and springs 7 to 9 1.1 times it.
     */
    public static int springK;
    /**
     * Copied into each spring's width, which applyPairForce uses as the damping factor on relative
     * velocity; spring 5 keeps 0.7 of it.
     */
    public static int springRest;
    /**
     * Radii 1.75, 1.0 and 0.5, indexed by each body's lives; bounds[0] also pads the collision
     * range and the path focus.
     */
    public static int[] bounds;
    /**
     * Limit on the rear wheel's spin, applied in resetForces: 17.0 in set 1 and the default set,
     * 20.0 in set 2, 22.0 in set 3.
     */
    public static int clampLimit;
    /**
     * Per-call loss factor for slip in resetForces and for wheel spin while braking; 0.1 in every
     * set.
     */
    public static int decay;
    /**
     * Drive limit for slip, which holds the rear wheel's torque and only goes negative: throttle
     * lowers it by slipStep per step until it passes -maxSlip.
     */
    public static int maxSlip;
    public static int slipStep;
    public static int minVelocity;
    /**
     * Amount reflect's braking branch takes off spin retention and both keep factors; the default
     * set uses 0.
     */
    public static int turnGain;
    /**
     * Strength of the sideways and forward push that lean gives bodies 3, 4 and 5 in
     * updateSteering.
     */
    public static int driftGain;
    /**
     * Width of slipAngle over which updateSteering fades the lean push to nothing: 5.0 in most
     * sets, 20.0 in set 3.
     */
    public static int span;

    // --- Frame/sub-step tracking ---
    private int cur = 0;       // current sub-step index (two-buffer for integration)
    private int next = 1;      // next sub-step index
    private int hitIndex = -1; // index of the last hit body

    public StateBank[] wheels; // physics state for all 6 simulated bodies
    private Task[] springs;    // spring connections between bodies
    private int slip = 0;      // drive torque applied to the rear wheel
    private LevelMap host;     // link to level map for collisions
    private int hitX = 0, hitY = 0; // last hit response force/normal
    /**
     * Set by simulate when the wheels end up closer than about 3.87 or farther than about 8.37
     * units apart; afterwards wheel springs are skipped, updateSteering does nothing and step
     * returns RESULT_THREE.
     */
    private boolean finished = false;
    /**
     * Set by collide when body 5 touches or penetrates; step then returns RESULT_FIVE until reset.
     */
    private boolean collided = false;
    private int steer = 32768; // rider lean blend (16.16, 0.5 = neutral)
    private final int rate = 3276;
    /**
     * Signed deviation of body 5's velocity from the six-body mean, written by resetForces;
     * updateSteering compares it with plus or minus span.
     */
    private int slipAngle = 0;
    private boolean paused = false;
    public boolean ready = false;
    private boolean dirty = false;

    Task[] bodies = new Task[6]; // snapshot of body states for rendering

    private int phase = 0;
    public int mode = 0;
    /**
     * Drawing switches: forward picks the plain pose tables over the skid ones, and reverse adds
     * drawBody, tints the front part red and hides drawSkid.
     */
    public boolean forward = false;
    public boolean reverse = false;

    /**
     * setFlags reads these bits and getDirection answers with matching values (MODE_REVERSE equals
     * FLAG_REVERSE, MODE_BOTH has both bits), so setFlags(getDirection()) leaves both flags
     * unchanged.
     */
    public static final int FLAG_REVERSE = 1;
    public static int kind;
    public static final int MODE_REVERSE = 1;
    public static final int FLAG_FORWARD = 2;
    public static final int MODE_BOTH = 3;
    public static int quality; // selected parameter set

    // Input state flags
    private boolean throttle = false;
    private boolean braking = false;
    private boolean leftTurn = false;
    private boolean rightTurn = false;
    /**
     * Raw input written by setSteerInput and clearSteer; at the start of every call step copies
     * throttleUp, throttleDown, steerLeft and steerRight into throttle, braking, leftTurn and
     * rightTurn.
     */
    private boolean throttleUp = false;
    private boolean throttleDown = false;
    private boolean steerLeft = false;
    private boolean steerRight = false;

    public static final int kindNone = 0;
    /**
     * Codes step returns: ONE and TWO come from simulate on the first pass after an overrun, THREE
     * when finished, FOUR while the front wheel is left of host.getEndX(), FIVE for an unresolved
     * penetration or a body 5 contact.
     */
    public static final int RESULT_ONE = 1;
    public static final int RESULT_TWO = 2;
    public static final int RESULT_THREE = 3;
    public static final int RESULT_FOUR = 4;
    public static final int RESULT_FIVE = 5;
    /**
     * Set once a pass ran without a collision check and kept until reset; while set, simulate
     * checks collisions on every pass.
     */
    private boolean overrun = false;
    /**
     * Set when the front wheel (body 1) touches; cleared by reset and by step whenever it returns
     * RESULT_FOUR.
     */
    public boolean hitFirst = false;
    private boolean assist = true; // camera look-ahead enabled
    private int xSmooth = 0; // smoothed look-ahead X
    private int ySmooth = 0; // smoothed look-ahead Y
    /**
     * Written by setLimit; 655360 is 10.0, the value setLimit(128) also gives.
     */
    private int limit = 655360; // max look-ahead offset

    // Rider pose tables, blended by the lean value
    private final int tableMid[][] = new int[][]{
        {183500, -52428}, {262144, -163840}, {406323, -65536}, {445644, -39321}, {235929, 39321},
        {16384, -144179}, {13107, -78643}, {288358, 81920}};

    /**
     * Each table holds eight rows of {along, side} offsets in 16.16, measured from body 0 along
     * the rig's tangent and normal; drawSurface blends two tables row by row, and the row index
     * fixes which pose point a row feeds.
     */
    private final int tableLeft[][] = new int[][]{
        {190054, -111411}, {308019, -235929}, {334233, -114688}, {393216, -58982}, {262144, 98304},
        {65536, -124518}, {13107, -78643}, {288358, 81920}};

    private final int tableRight[][] = new int[][]{
        {157286, 13107}, {294912, -13107}, {367001, 91750}, {406323, 190054}, {347340, 72089},
        {39321, -98304}, {13107, -52428}, {294912, 81920}};

    /**
     * The skid tables replace the plain ones whenever forward is false.
     */
    private final int tableSkidMid[][] = new int[][]{
        {183500, -39321}, {262144, -131072}, {393216, -65536}, {458752, -39321}, {294912, 6553},
        {16384, -144179}, {13107, -78643}, {288358, 85196}};

    private final int tableSkidLeft[][] = new int[][]{
        {190054, -91750}, {255590, -235929}, {334233, -114688}, {393216, -42598}, {301465, 6553},
        {65536, -78643}, {13107, -78643}, {288358, 85196}};

    private final int tableSkidRight[][] = new int[][]{
        {157286, 13107}, {294912, -13107}, {367001, 104857}, {406323, 176947}, {347340, 72089},
        {39321, -98304}, {13107, -52428}, {288358, 85196}};

    // Shade values blended along with the pose tables
    private int gripTable[][] = new int[][]{
            {45875},
            {32768},
            {52428}
    };

    static {
        CalraRel.classLoaded("b");
        // staticClinitSuperClone repeats these assignments.
        bounds = new int[]{114688, 65536, 32768};
        quality = 0;
    }

    /**
     * host must be set before reset, which reads it to place the bodies; saveState then copies cur
     * into slot 5 so a first restoreState has positions to copy.
     */
    public MathUtil(LevelMap lvl) {
        for (int i = 0; i < 6; i++) {
            bodies[i] = new Task();
        }
        host = lvl;
        reset(true);
        paused = false;
        saveState();
        finished = false;
    }

    public int getDirection() {
        if (forward && reverse) {
            return MODE_BOTH;
        } else if (reverse) {
            return MODE_REVERSE;
        } else if (forward) {
            return FLAG_FORWARD;
        } else {
            return 0;
        }
    }

    /**
     * Bit FLAG_FORWARD sets forward and bit FLAG_REVERSE sets reverse; both are cleared first, so
     * 0 turns both off.
     */
    public void setFlags(int i) {
        forward = false;
        reverse = false;
        if ((i & FLAG_FORWARD) != 0) {
            forward = true;
        }
        if ((i & FLAG_REVERSE) != 0) {
            reverse = true;
        }
    }

    /**
     * Every value takes the default branch: it fixes the time per step at 1310 (about 0.02) and
     * gravity at 25.0, then switches to set 1; setQuality already resets, so the rig is rebuilt
     * twice.
     */
    public void setMode(int val) {
        mode = val;
        switch (val) {
            default:
                solveIterations = 1310;
                mass = 1638400;
                setQuality(1);
                reset(true);
                return;
        }
    }

    /**
     * The first block is the same for every set; the switch picks grip and drive values, and any
     * other number, 0 included, takes the default set. The closing reset is needed because
     * initWheels bakes stiffness, springK and springRest into the bodies and springs.
     */
    public void setQuality(int i) {
        quality = i;
        damping = 45875;
        gainA = 13107;
        gainB = 39321;
        stiffness = 1310720;
        springRest = 262144;
        decay = 6553;
        switch (i) {
            case 1:
                gainC = 32768;
                gainD = 32768;
                clampLimit = 1114112;
                maxSlip = 65536000;
                slipStep = 3276800;
                minVelocity = 6553;
                turnGain = 26214;
                driftGain = 26214;
                span = 327680;
                springK = 19660800;
                break;
            case 2:
                gainC = 32768;
                gainD = 32768;
                clampLimit = 1310720;
                maxSlip = 75366400;
                slipStep = 3473408;
                minVelocity = 6553;
                turnGain = 26214;
                driftGain = 39321;
                span = 327680;
                springK = 21626880;
                break;
            case 3:
                gainC = 32768;
                gainD = 32768;
                clampLimit = 1441792;
                maxSlip = 78643200;
                slipStep = 3538944;
                minVelocity = 6553;
                turnGain = 26214;
                driftGain = 65536;
                span = 1310720;
                springK = 21626880;
                break;
            default:
                gainC = 19660;
                gainD = 19660;
                clampLimit = 1114112;
                maxSlip = 52428800;
                slipStep = 3276800;
                minVelocity = 327;
                turnGain = 0;
                driftGain = 32768;
                span = 327680;
                springK = 19660800;
                break;
        }
        reset(true);
    }

    /**
     * Rebuilds the rig at the host's start values and clears all run state. The focus range runs
     * from the rear wheel's x plus 1.5 minus 1.75 to the front wheel's x minus 1.5 plus 1.75, read
     * from slot 5, which initWheels has just filled.
     */
    public void reset(boolean i) {
        phase = 0;
        initWheels(host.getStartY(), host.getMaxY());
        slip = 0;
        slipAngle = 0;
        finished = false;
        paused = false;
        overrun = false;
        hitFirst = false;
        collided = false;
        ready = false;
        dirty = false;
        host.currentPath.setFocus((wheels[2].slots[5].x + 98304) - bounds[0], (wheels[1].slots[5].x - 98304) + bounds[0]);
    }

    public void shiftPosition(boolean shift) {
        // Moves all six slots of every body by 2.0 on y (65536 << 1), in the direction the flag
        // picks; velocities are untouched.
        int offset = (shift ? 65536 : -65536) << 1;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                wheels[i].slots[j].y += offset;
            }
        }
    }

    /**
     * Arrays are allocated only on the first call, so later calls reuse the same StateBank and
     * Task objects. Each body gets an offset from (x, y), a radius from bounds, lives as the
     * bounds index and a level equal to stiffness divided by len.
     */
    private void initWheels(int x, int y) {
        if (wheels == null) {
            wheels = new StateBank[6];
        }
        if (springs == null) {
            springs = new Task[10];
        }
        int boundIdx = 0, len = 0, ox = 0, oy = 0;
        for (int i = 0; i < 6; i++) {
            int tv = 0; // drive coupling, only set for the rear wheel
            switch (i) {
                case 0:
                    boundIdx = 1;
                    len = 360448;
                    ox = 0;
                    oy = 0;
                    break;
                case 1:
                    boundIdx = 0;
                    len = 98304;
                    ox = 229376;
                    oy = 0;
                    break;
                case 2:
                    boundIdx = 0;
                    len = 360448;
                    ox = -229376;
                    oy = 0;
                    tv = 21626;
                    break;
                case 3:
                    boundIdx = 1;
                    len = 229376;
                    ox = 131072;
                    oy = 196608;
                    break;
                case 4:
                    boundIdx = 1;
                    len = 229376;
                    ox = -131072;
                    oy = 196608;
                    break;
                case 5:
                    boundIdx = 2;
                    len = 294912;
                    ox = 0;
                    oy = 327680;
                    break;
                default:
                    break;
            }
            if (wheels[i] == null) {
                wheels[i] = new StateBank();
            }
            wheels[i].reset();
            wheels[i].score = bounds[boundIdx];
            wheels[i].lives = boundIdx;
            // 281474976710656 is 2^48, so 2^48 / len >> 16 is 1/len in 16.16: for len 360448 (5.5)
            // that is 11915, and with stiffness 20.0 the level is about 3.64.
            wheels[i].level = (int) ((long) (int) (281474976710656L / len >> 16) * stiffness >> 16);
            wheels[i].slots[cur].x = x + ox;
            wheels[i].slots[cur].y = y + oy;
            wheels[i].slots[5].x = x + ox;
            wheels[i].slots[5].y = y + oy;
            wheels[i].time = tv;
        }
        for (int i = 0; i < 10; i++) {
            if (springs[i] == null) {
                springs[i] = new Task();
            }
            // Every spring starts with springK as stiffness (x) and springRest as damping (width);
            // y is the rest length, set per spring below.
            springs[i].reset();
            springs[i].x = springK;
            springs[i].width = springRest;
        }
        // Rest lengths for the pairs resetForces links: spring 0 joins bodies 0 and 1, 1 joins 0
        // and 2, 2 joins 0 and 3, 3 joins 0 and 4, 4 joins 3 and 4, 5 joins 1 and 3, 6 joins 2 and
        // 4, 7 joins 5 and 4, 8 joins 5 and 3, 9 joins 5 and 0.
        springs[0].y = 229376;
        springs[1].y = 229376;
        springs[2].y = 236293;
        springs[3].y = 236293;
        springs[4].y = 262144;
        springs[5].y = 219814;
        springs[6].y = 219814;
        springs[7].y = 185363;
        springs[8].y = 185363;
        springs[9].y = 327680;
        // 45875 is 0.7, 6553 is 0.1 and 72089 is 1.1 in 16.16.
        springs[5].width = (int) (springRest * 45875L >> 16);
        springs[6].x = (int) (6553L * springK >> 16);
        springs[5].x = (int) (6553L * springK >> 16);
        springs[9].x = (int) (72089L * springK >> 16);
        springs[8].x = (int) (72089L * springK >> 16);
        springs[7].x = (int) (72089L * springK >> 16);
    }

    public void notifyHost(int x, int y) {
        host.moveTo(x, y);
    }

    public void clearSteer() {
        steerLeft = false;
        steerRight = false;
        throttleDown = false;
        throttleUp = false;
    }

    /**
     * Only signs matter: positive h sets throttleUp, negative h throttleDown, positive v
     * steerRight and negative v steerLeft. While paused the call is ignored and the previous flags
     * stay.
     */
    public void setSteerInput(int h, int v) {
        if (!paused) {
            steerLeft = false;
            steerRight = false;
            throttleDown = false;
            throttleUp = false;
            if (h > 0) {
                throttleUp = true;
            } else if (h < 0) {
                throttleDown = true;
            }
            if (v > 0) {
                steerRight = true;
            } else if (v < 0) {
                steerLeft = true;
            }
        }
    }

    /**
     * Resets before setting paused; while paused, step takes its flags from updateSkid instead of
     * input.
     */
    public synchronized void pause() {
        reset(true);
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Fills the per-step flags from geometry. Lean follows the sign of the rear-to-front axis's y,
     * and zero keeps the previous lean. Braking goes off, and throttle goes on when v is 1 with
     * rightTurn or v is 0 with leftTurn.
     */
    private void updateSkid() {
        int dx = wheels[1].slots[cur].x - wheels[2].slots[cur].x;
        int dy = wheels[1].slots[cur].y - wheels[2].slots[cur].y;
        int len = approxLength(dx, dy);
        int nx = (int) (((long) dx << 32) / len >> 16);
        int ny = (int) (((long) dy << 32) / len >> 16);
        braking = false;
        if (ny < 0) {
            leftTurn = true;
            rightTurn = false;
        } else if (ny > 0) {
            rightTurn = true;
            leftTurn = false;
        }
        // sy compares the y positions of the rear wheel and body 0, and sht compares their x
        // velocities (height); v is 1 when both signs agree.
        int sy = (wheels[2].slots[cur].y - wheels[0].slots[cur].y > 0 ? 1 : -1);
        int sht = (wheels[2].slots[cur].height - wheels[0].slots[cur].height > 0 ? 1 : -1);
        int v = sy * sht > 0 ? 1 : 0;
        if ((v == 0 || !rightTurn) && (v != 0 || !leftTurn)) {
            throttle = false;
        } else {
            throttle = true;
        }
    }

    /**
     * Applies driver input to slot cur before the sub-steps run and does nothing once finished;
     * (nx, ny) is the unit rear-to-front axis.
     */
    private void updateSteering() {
        if (!finished) {
            int steerX = wheels[1].slots[cur].x - wheels[2].slots[cur].x;
            int steerY = wheels[1].slots[cur].y - wheels[2].slots[cur].y;
            int len = approxLength(steerX, steerY);
            int nx = (int) (((long) steerX << 32) / len >> 16);
            int ny = (int) (((long) steerY << 32) / len >> 16);
            // The check comes before the subtraction, so slip can pass -maxSlip by one step: with
            // set 1 (1000.0 and 50.0) it stops at -1050.0.
            if (throttle && slip >= -maxSlip) {
                slip -= slipStep;
            }
            // Braking drops all drive and scales both wheels' spin by 1 - decay each call; spin
            // below 6553 (0.1) is set to 0.
            if (braking) {
                slip = 0;
                wheels[1].slots[cur].delay = (int) ((long) wheels[1].slots[cur].delay * (65536 - decay) >> 16);
                wheels[2].slots[cur].delay = (int) ((long) wheels[2].slots[cur].delay * (65536 - decay) >> 16);
                if (wheels[1].slots[cur].delay < 6553) {
                    wheels[1].slots[cur].delay = 0;
                }
                if (wheels[2].slots[cur].delay < 6553) {
                    wheels[2].slots[cur].delay = 0;
                }
            }
            // The base levels repeat initWheels's reciprocals (11915 = 1/5.5, 18724 = 1/3.5, 43690
            // = 1/1.5, 14563 = 1/4.5), so without lean each body is back at its start level. Lean
            // swaps in other values, including 10082 = 1/6.5 and 26214 = 1/2.5.
            wheels[0].level = (int) (11915L * stiffness >> 16);
            wheels[0].level = (int) (11915L * stiffness >> 16);
            wheels[4].level = (int) (18724L * stiffness >> 16);
            wheels[3].level = (int) (18724L * stiffness >> 16);
            wheels[1].level = (int) (43690L * stiffness >> 16);
            wheels[2].level = (int) (11915L * stiffness >> 16);
            wheels[5].level = (int) (14563L * stiffness >> 16);
            if (leftTurn) {
                wheels[0].level = (int) (18724L * stiffness >> 16);
                wheels[4].level = (int) (14563L * stiffness >> 16);
                wheels[3].level = (int) (18724L * stiffness >> 16);
                wheels[1].level = (int) (43690L * stiffness >> 16);
                wheels[2].level = (int) (10082L * stiffness >> 16);
            } else if (rightTurn) {
                wheels[0].level = (int) (18724L * stiffness >> 16);
                wheels[4].level = (int) (18724L * stiffness >> 16);
                wheels[3].level = (int) (14563L * stiffness >> 16);
                wheels[1].level = (int) (26214L * stiffness >> 16);
                wheels[2].level = (int) (11915L * stiffness >> 16);
            }
            // Lean pushes bodies 3 and 4 opposite ways across the axis and body 5 along it, scaled
            // by driftGain, and the push fades as slipAngle nears span in the lean direction.
            // Example: span 5.0 and slipAngle -2.5 under left lean give factor 0.5, so gain is
            // half of driftGain.
            if (leftTurn || rightTurn) {
                int px = -ny;
                int py = nx;
                if (leftTurn && slipAngle > -span) {
                    int factor = 65536;
                    if (slipAngle < 0) {
                        factor = (int) (((long) (span - (slipAngle < 0 ? -slipAngle : slipAngle)) << 32) / span >> 16);
                    }
                    int gain = (int) ((long) driftGain * factor >> 16);
                    int sideX = (int) ((long) px * gain >> 16);
                    int sideY = (int) ((long) py * gain >> 16);
                    int alongX = (int) ((long) nx * gain >> 16);
                    int alongY = (int) ((long) ny * gain >> 16);
                    // Left lean lowers steer by 1638 while it is above 0.5 and by 3276 at or below
                    // it, never under 0; right lean mirrors this and stops at 65536.
                    if (steer > 32768) {
                        steer = steer - 1638 < 0 ? 0 : steer - 1638;
                    } else {
                        steer = steer - 3276 < 0 ? 0 : steer - 3276;
                    }
                    wheels[4].slots[cur].height -= sideX;
                    wheels[4].slots[cur].speed -= sideY;
                    wheels[3].slots[cur].height += sideX;
                    wheels[3].slots[cur].speed += sideY;
                    wheels[5].slots[cur].height -= alongX;
                    wheels[5].slots[cur].speed -= alongY;
                }
                if (rightTurn && slipAngle < span) {
                    int factor = 65536;
                    if (slipAngle > 0) {
                        factor = (int) (((long) (span - slipAngle) << 32) / span >> 16);
                    }
                    int gain = (int) ((long) driftGain * factor >> 16);
                    int sideX = (int) ((long) px * gain >> 16);
                    int sideY = (int) ((long) py * gain >> 16);
                    int alongX = (int) ((long) nx * gain >> 16);
                    int alongY = (int) ((long) ny * gain >> 16);
                    if (steer > 32768) {
                        steer = steer + 1638 < 65536 ? steer + 1638 : 65536;
                    } else {
                        steer = steer + 3276 < 65536 ? steer + 3276 : 65536;
                    }
                    wheels[4].slots[cur].height += sideX;
                    wheels[4].slots[cur].speed += sideY;
                    wheels[3].slots[cur].height -= sideX;
                    wheels[3].slots[cur].speed -= sideY;
                    wheels[5].slots[cur].height += alongX;
                    wheels[5].slots[cur].speed += alongY;
                }
                return;
            }
            // Without lean, steer moves back by 3276 per step while it is outside 0.4 to 0.6 and
            // snaps to 0.5 inside that band; for example 0.2 climbs by 0.05 each call until it
            // passes 0.4.
            if (steer < 26214) {
                steer += 3276;
                return;
            }
            if (steer > 39321) {
                steer -= 3276;
                return;
            }
            steer = 32768;
        }
    }

    /**
     * Order matters: input flags are copied first, so updateSkid (only while paused) can overwrite
     * them before updateSteering reads them. After the sub-stepped simulation the result is ranked
     * FIVE over THREE over FOUR over simulate's own code.
     */
    public synchronized int step() {
        throttle = throttleUp;
        braking = throttleDown;
        leftTurn = steerLeft;
        rightTurn = steerRight;
        if (paused) {
            updateSkid();
        }
        Pen.tick();
        updateSteering();
        int foo = simulate(solveIterations);
        boolean goner = foo == 5 || collided;
        if (goner) {
            return RESULT_FIVE;
        }
        if (finished) {
            return RESULT_THREE;
        }
        if (isAhead()) {
            hitFirst = false;
            return RESULT_FOUR;
        }
        return foo;
    }

    public boolean isAhead() {
        return wheels[1].slots[cur].x < host.getEndX();
    }

    /**
     * Returns false only when both wheels' next x are at or left of host.getStartX(); simulate
     * runs collide only in that case or after an overrun.
     */
    public boolean isOutside() {
        if (wheels[1].slots[next].x <= host.getStartX() && wheels[2].slots[next].x <= host.getStartX()) {
            return false;
        }
        return true;
    }

    /**
     * Advances by iters time units in adaptive sub-steps: dx is the time done and dy the target,
     * and each pass integrates dy - dx from cur into next. Example: with iters 1310 and a
     * penetration on every pass, it tries 1310, 655, 327, 163 and 81; the next half, 40, is under
     * 65, so it returns RESULT_FIVE.
     */
    private int simulate(int iters) {
        boolean wasOverrun = overrun;
        int dx = 0;
        int dy = iters;
        while (dx < iters) {
            integrate(dy - dx);
            int v = 3;
            if (wasOverrun || !isOutside()) {
                v = collide(next);
            }
            // On the first pass after overrun was set here, the pass is not accepted: it returns
            // TWO if collide ran and ONE if it did not.
            if (!wasOverrun && overrun) {
                if (v != 3) {
                    return RESULT_TWO;
                }
                return RESULT_ONE;
            }
            if (v == 0) {
                int next2 = (dx + dy) >> 1;
                dy = next2;
                int i = next2 - dx;
                int abs = i < 0 ? -i : i;
                if (abs < 65) {
                    return RESULT_FIVE;
                }
            } else {
                // A pass with no collision check marks overrun and halves the span; the following
                // pass leaves through the return above.
                if (v == 3) {
                    overrun = true;
                    dy = (dx + dy) >> 1;
                } else {
                    // Contact: reflect the touching body and test again until the result is clear
                    // (2) or penetrating (0); a penetration left after reflecting ends the step
                    // with RESULT_FIVE.
                    if (v == 1) {
                        do {
                            reflect(next);
                            v = collide(next);
                        } while (v != 2 && v != 0);
                        if (v == 0) {
                            return RESULT_FIVE;
                        }
                    }
                    // Accepting the pass: the done time moves to dy, the target goes back to
                    // iters, and the swap makes next the new cur for the following pass.
                    dx = dy;
                    dy = iters;
                    cur = cur == 1 ? 0 : 1;
                    next = next == 1 ? 0 : 1;
                }
            }
        }
        // The squared-distance limits below are 15.0 and 70.0, about 3.87 and 8.37 units apart;
        // initWheels places the wheels 7.0 apart.
        int dx2 = wheels[1].slots[cur].x - wheels[2].slots[cur].x;
        int dy2 = wheels[1].slots[cur].y - wheels[2].slots[cur].y;
        int distSq = (int) ((long) dx2 * dx2 >> 16) + (int) ((long) dy2 * dy2 >> 16);
        // wheels pressed together or torn apart
        if (distSq < 983040) {
            finished = true;
        }
        if (distSq > 4587520) {
            finished = true;
        }
        return 0;
    }

    /**
     * Computes forces for slot i and also changes state: it decays slip, sets the rear torque,
     * clamps rear spin and limits velocities. integrate calls it twice per sub-step, so slip
     * decays twice per sub-step.
     */
    private void resetForces(int i) {
        for (int w = 0; w < 6; w++) {
            StateBank wheel = wheels[w];
            Task state = wheel.slots[i];
            state.forceX = 0;
            state.forceY = 0;
            state.torque = 0;
            state.forceY -= (int) (((long) mass << 32) / wheel.level >> 16);
        }
        // Springs 0, 1, 5 and 6 are the only links to wheels 1 and 2, so once finished the wheels
        // move free; springs 5 and 6 act at double strength (131072).
        if (!finished) {
            applyPairForce(wheels[0], springs[1], wheels[2], i, 65536);
            applyPairForce(wheels[0], springs[0], wheels[1], i, 65536);
            applyPairForce(wheels[2], springs[6], wheels[4], i, 131072);
            applyPairForce(wheels[1], springs[5], wheels[3], i, 131072);
        }
        applyPairForce(wheels[0], springs[2], wheels[3], i, 65536);
        applyPairForce(wheels[0], springs[3], wheels[4], i, 65536);
        applyPairForce(wheels[3], springs[4], wheels[4], i, 65536);
        applyPairForce(wheels[5], springs[8], wheels[3], i, 65536);
        applyPairForce(wheels[5], springs[7], wheels[4], i, 65536);
        applyPairForce(wheels[5], springs[9], wheels[0], i, 65536);
        Task rear = wheels[2].slots[i];
        // With decay 0.1, slip keeps 0.9 of its value on each call.
        slip = (int) ((long) slip * (65536 - decay) >> 16);
        rear.torque = slip;
        if (rear.delay > clampLimit) {
            rear.delay = clampLimit;
        }
        if (rear.delay < -clampLimit) {
            rear.delay = -clampLimit;
        }
        int sumX = 0, sumY = 0;
        for (int j = 0; j < 6; j++) {
            sumX += wheels[j].slots[i].height;
            sumY += wheels[j].slots[i].speed;
        }
        // Dividing by 393216 (6.0) gives the mean velocity of the six bodies; a body whose
        // velocity differs from the mean by more than 30.0 (1966080) loses 1.0 of speed toward the
        // mean on each call.
        int avgX = (int) (((long) sumX << 32) / 393216L >> 16);
        int avgY = (int) (((long) sumY << 32) / 393216L >> 16);
        int mag = 0;
        for (int j = 0; j < 6; j++) {
            int dx = wheels[j].slots[i].height - avgX;
            int dy = wheels[j].slots[i].speed - avgY;
            mag = approxLength(dx, dy);
            if (mag > 1966080) {
                int nx = (int) (((long) dx << 32) / mag >> 16);
                int ny = (int) (((long) dy << 32) / mag >> 16);
                wheels[j].slots[i].height -= nx;
                wheels[j].slots[i].speed -= ny;
            }
        }
        // After the loop, mag holds body 5's deviation; its sign comes from comparing the rear
        // wheel with body 0 in y position and x velocity.
        int sy = (wheels[2].slots[i].y - wheels[0].slots[i].y >= 0 ? 1 : -1);
        int sht = (wheels[2].slots[i].height - wheels[0].slots[i].height >= 0 ? 1 : -1);
        if (sy * sht > 0) {
            slipAngle = mag;
        } else {
            slipAngle = -mag;
        }
    }

    /**
     * Estimates sqrt(fx² + fy²) without a square root, as about 0.9834 of the larger magnitude
     * plus 0.4307 of the smaller. Example: 3.0 and 4.0 give about 5.23. The result is 0 only for a
     * zero vector; draw and applyPairForce test for that before dividing.
     */
    public static int approxLength(int fx, int fy) {
        int af = fx < 0 ? -fx : fx;
        int ay = fy < 0 ? -fy : fy;
        int mx = ay >= af ? ay : af;
        int mn = ay >= af ? af : ay;
        int ax = (int) (64448L * mx >> 16) + (int) (28224L * mn >> 16);
        return ax;
    }

    /**
     * Damped spring between two bodies in slot `slot`. Stretch (length minus rest length spring.y)
     * times stiffness spring.x acts along the unit axis, plus relative velocity along that axis
     * times damping spring.width. The scaled sum goes to A and B with opposite signs, so a
     * stretched spring pulls A toward B.
     */
    private void applyPairForce(StateBank first, Task spring, StateBank second, int slot, int scale) {
        Task stateA = first.slots[slot];
        Task stateB = second.slots[slot];
        int fx = stateA.x - stateB.x;
        int fy = stateA.y - stateB.y;
        int force = approxLength(fx, fy);
        int abs = force < 0 ? -force : force;
        // Pairs closer than 3 raw units apply nothing, which also keeps the divisions below off a
        // zero length.
        if (abs >= 3) {
            int nx = (int) (((long) fx << 32) / force >> 16);
            int ny = (int) (((long) fy << 32) / force >> 16);
            int stretch = force - spring.y;
            int springX = (int) ((long) nx * (int) ((long) stretch * spring.x >> 16) >> 16);
            int springY = (int) ((long) ny * (int) ((long) stretch * spring.x >> 16) >> 16);
            int damp = (int) ((long) ((int) ((long) nx * (stateA.height - stateB.height) >> 16)
                    + (int) ((long) ny * (stateA.speed - stateB.speed) >> 16)) * spring.width >> 16);
            int ix = springX + (int) ((long) nx * damp >> 16);
            int iy = springY + (int) ((long) ny * damp >> 16);
            int ix2 = (int) ((long) ix * scale >> 16);
            int iy2 = (int) ((long) iy * scale >> 16);
            stateA.forceX -= ix2;
            stateA.forceY -= iy2;
            stateB.forceX += ix2;
            stateB.forceY += iy2;
        }
    }

    /**
     * Writes slot dst as the change of slot srb over dx: velocity (height, speed) times dx for
     * position, and force times level times dx for velocity.
     */
    private void copyState(int srb, int dst, int dx) {
        int i = 0;
        while (i < 6) {
            Task src = wheels[i].slots[srb];
            Task out = wheels[i].slots[dst];
            out.x = (int) ((long) src.height * dx >> 16);
            out.y = (int) ((long) src.speed * dx >> 16);
            int level = (int) ((long) dx * wheels[i].level >> 16);
            out.height = (int) ((long) src.forceX * level >> 16);
            out.speed = (int) ((long) src.forceY * level >> 16);
            i++;
        }
    }

    /**
     * result = first + half of second, for position and velocity only; spin fields are left out,
     * and integrate steps wheel spin on its own.
     */
    private void blend(int drb, int srb1, int srb2) {
        int i = 0;
        while (i < 6) {
            Task first = wheels[i].slots[srb1];
            Task second = wheels[i].slots[srb2];
            Task result = wheels[i].slots[drb];
            result.x = first.x + (second.x >> 1);
            result.y = first.y + (second.y >> 1);
            result.height = first.height + (second.height >> 1);
            result.speed = first.speed + (second.speed >> 1);
            i++;
        }
    }

    /**
     * Evaluates forces twice per sub-step. Forces at cur give change k1 in slot 2, and slot 4
     * becomes cur plus k1/2. Forces there over half the span give k2 in slot 3, and next ends as
     * cur + k1/2 + k2/2.
     */
    private void integrate(int dx) {
        resetForces(cur);
        copyState(cur, 2, dx);
        blend(4, cur, 2);
        resetForces(4);
        copyState(4, 3, dx >> 1);
        blend(4, cur, 3);
        blend(next, cur, 2);
        blend(next, next, 3);
        // Spin of wheels 1 and 2 takes one explicit step from cur: the angle (width) gains dx
        // times spin (delay), and spin gains dx times time times torque. time is non-zero only for
        // the rear wheel and torque is set only on it, so only the rear is driven.
        for (int i = 1; i <= 2; i++) {
            Task src = wheels[i].slots[cur];
            Task out = wheels[i].slots[next];
            int turn = (int) ((long) dx * src.delay >> 16);
            out.width = src.width + turn;
            out.delay = src.delay + (int) ((long) dx * (int) ((long) wheels[i].time * src.torque >> 16) >> 16);
        }
    }

    /**
     * Tests bodies 0, 1, 2 and 5 in slot i after asking the host to prepare segments for the x
     * range of bodies 1, 2 and 5, padded by bounds[0]. Returns 0 at the first penetration, 1 if
     * any body touched and 2 if none did; hitIndex names the last touching or penetrating body.
     */
    private int collide(int i) {
        int maxX = wheels[1].slots[i].x < wheels[2].slots[i].x ? wheels[2].slots[i].x : wheels[1].slots[i].x;
        maxX = maxX < wheels[5].slots[i].x ? wheels[5].slots[i].x : maxX;
        int minX = wheels[1].slots[i].x < wheels[2].slots[i].x ? wheels[1].slots[i].x : wheels[2].slots[i].x;
        minX = minX < wheels[5].slots[i].x ? minX : wheels[5].slots[i].x;
        host.updateSegmentsAt(minX - bounds[0], maxX + bounds[0], wheels[5].slots[i].y);
        int dx = wheels[1].slots[i].x - wheels[2].slots[i].x;
        int dy = wheels[1].slots[i].y - wheels[2].slots[i].y;
        int v = 2;
        int force = approxLength(dx, dy);
        int nx = (int) (((long) dx << 32) / force >> 16);
        // (nx, ny) is the unit rear-to-front axis with y negated; body 0 is tested 1.0 unit off
        // along (ny, nx) and put back after the host call.
        int ny = -(int) (((long) dy << 32) / force >> 16);
        for (int j = 0; j < 6; j++) {
            if ((j != 4) && (j != 3)) {
                Task w = wheels[j].slots[i];
                if (j == 0) {
                    w.x += (int) (ny * 65536L >> 16);
                    w.y += (int) (nx * 65536L >> 16);
                }
                int hit = host.computeCollision(w, wheels[j].lives);
                if (j == 0) {
                    w.x -= (int) (ny * 65536L >> 16);
                    w.y -= (int) (nx * 65536L >> 16);
                }
                hitX = host.resultX;
                hitY = host.resultY;
                if (j == 5 && hit != RESULT_TWO) {
                    collided = true;
                }
                if (j == 1 && hit != RESULT_TWO) {
                    hitFirst = true;
                }
                if (hit == RESULT_ONE) {
                    hitIndex = j;
                    v = RESULT_ONE;
                } else if (hit == 0) {
                    hitIndex = j;
                    return 0;
                }
            }
        }
        return v;
    }

    /**
     * Resolves a contact of body hitIndex in slot i. It nudges the body out by 0.05 of the hit
     * vector, normalises that vector as the contact normal and splits velocity into normal (dotA)
     * and tangent (dotB) parts. Spin and tangent speed trade through the radius (score). Example:
     * with gainD 0.5, a body hitting head-on at 3.0 leaves along the normal at 1.5.
     */
    private void reflect(int i) {
        StateBank wheel = wheels[hitIndex];
        Task state = wheel.slots[i];
        state.x += (int) (hitX * 3276L >> 16);
        state.y += (int) (hitY * 3276L >> 16);
        int spinDamp;
        int spinGain;
        int slideGain;
        int slideKeep;
        int bounceKeep;
        // A braking wheel spinning below 0.1 takes fixed grip values, less turnGain, instead of
        // the tuned gains.
        if (braking && (hitIndex == 2 || hitIndex == 1) && state.delay < 6553) {
            spinDamp = damping - turnGain;
            spinGain = 13107;
            slideGain = 39321;
            slideKeep = 26214 - turnGain;
            bounceKeep = 26214 - turnGain;
        } else {
            spinDamp = damping;
            spinGain = gainA;
            slideGain = gainB;
            slideKeep = gainC;
            bounceKeep = gainD;
        }
        int force = approxLength(hitX, hitY);
        hitX = (int) (((long) hitX << 32) / force >> 16);
        hitY = (int) (((long) hitY << 32) / force >> 16);
        int vx = state.height;
        int vy = state.speed;
        // dotA: component along normal; dotB: component along tangent
        int dotA = -((int) ((long) vx * hitX >> 16) + (int) ((long) vy * hitY >> 16));
        int dotB = -((int) ((long) vx * -hitY >> 16) + (int) ((long) vy * hitX >> 16));
        int newDelta = (int) ((long) spinDamp * state.delay >> 16)
                - (int) ((long) spinGain * (int) (((long) dotB << 32) / wheel.score >> 16) >> 16);
        int newVelX = (int) ((long) slideKeep * dotB >> 16)
                - (int) ((long) slideGain * (int) ((long) state.delay * wheel.score >> 16) >> 16);
        int newVelY = -(int) ((long) bounceKeep * dotA >> 16);

        int addX = (int) ((long) -newVelX * -hitY >> 16);
        int addY = (int) ((long) -newVelX * hitX >> 16);
        int bounceX = (int) ((long) -newVelY * hitX >> 16);
        int bounceY = (int) ((long) -newVelY * hitY >> 16);

        state.delay = newDelta;
        state.height = addX + bounceX;
        state.speed = addY + bounceY;
    }

    public void setSteer(boolean c) {
        assist = c;
    }

    /**
     * limit = 10.0 × v / 128 in 16.16: v = 128 gives the default 10.0 and v = 64 gives 5.0.
     */
    public void setLimit(int v) {
        limit = (int) (((long) (int) (655360L * (v << 16) >> 16) << 32) / 8388608L >> 16);
    }

    /**
     * The look-ahead is an exponential average: each call adds body 0's x velocity divided by 24
     * and keeps 0.875 of the old value, clamped to plus or minus limit, and turning assist off
     * clears it. The result is (x + look-ahead) × 4 in whole units, so x 10.0 returns 40.
     */
    public int getSteerX() {
        if (assist) {
            xSmooth = (int) (((long) bodies[0].height << 32) / 1572864L >> 16) + (int) (xSmooth * 57344L >> 16);
        } else {
            xSmooth = 0;
        }
        xSmooth = xSmooth < limit ? xSmooth : limit;
        xSmooth = xSmooth < -limit ? -limit : xSmooth;
        return (bodies[0].x + xSmooth << 2) >> 16;
    }

    /**
     * Same filter and scale as getSteerX, on body 0's y velocity and y position.
     */
    public int getSteerY() {
        if (assist) {
            ySmooth = (int) (((long) bodies[0].speed << 32) / 1572864L >> 16) + (int) (ySmooth * 57344L >> 16);
        } else {
            ySmooth = 0;
        }
        ySmooth = ySmooth < limit ? ySmooth : limit;
        ySmooth = ySmooth < -limit ? -limit : ySmooth;
        return (bodies[0].y + ySmooth << 2) >> 16;
    }

    /**
     * Frames the leading wheel, the larger x of the two, until finished and body 0 after that;
     * host.getPointOffset converts the x.
     */
    public int getCameraX() {
        int d = bodies[1].x < bodies[2].x ? bodies[2].x : bodies[1].x;
        if (finished) {
            return host.getPointOffset(bodies[0].x);
        }
        return host.getPointOffset(d);
    }

    /**
     * Copies positions and angles of all six bodies, body 0's velocity and the rear wheel's spin
     * into slot 5, holding the wheels lock that restoreState also takes, so a copy never
     * interleaves with a half-written snapshot.
     */
    public void saveState() {
        synchronized (wheels) {
            for (int i = 0; i < 6; i++) {
                wheels[i].slots[5].x = wheels[i].slots[cur].x;
                wheels[i].slots[5].y = wheels[i].slots[cur].y;
                wheels[i].slots[5].width = wheels[i].slots[cur].width;
            }
            wheels[0].slots[5].height = wheels[0].slots[cur].height;
            wheels[0].slots[5].speed = wheels[0].slots[cur].speed;
            wheels[2].slots[5].delay = wheels[2].slots[cur].delay;
        }
    }

    /**
     * Copies the slot 5 snapshot into bodies, which every drawing method reads; without a call
     * here draw shows the previous snapshot.
     */
    public void restoreState() {
        synchronized (wheels) {
            for (int i = 0; i < 6; i++) {
                bodies[i].x = wheels[i].slots[5].x;
                bodies[i].y = wheels[i].slots[5].y;
                bodies[i].width = wheels[i].slots[5].width;
            }
            bodies[0].height = wheels[0].slots[5].height;
            bodies[0].speed = wheels[0].slots[5].speed;
            bodies[2].delay = wheels[2].slots[5].delay;
        }
    }

    /**
     * Draws two parts between body 0 and bodies 3 and 4. Each sits at the midpoint of body 0 and
     * the other body, shifted one unit across the axis and back along (nx, ny), and is turned by
     * the atan2 angle toward body 0. Screen positions use << 2 >> 16, four pixels per unit.
     */
    private void drawBody(Pen painter, int nx, int ny) {
        int a1 = Trig.atan2(bodies[0].x - bodies[3].x, bodies[0].y - bodies[3].y);
        int a2 = Trig.atan2(bodies[0].x - bodies[4].x, bodies[0].y - bodies[4].y);
        int rearX = (bodies[0].x >> 1) + (bodies[3].x >> 1);
        int rearY = (bodies[0].y >> 1) + (bodies[3].y >> 1);
        int frontX = (bodies[0].x >> 1) + (bodies[4].x >> 1);
        int frontY = (bodies[0].y >> 1) + (bodies[4].y >> 1);
        int px = -ny;
        int py = nx;
        int x1 = rearX + ((int) (px * 65536L >> 16) - (int) (nx * 32768L >> 16));
        int y1 = rearY + ((int) (py * 65536L >> 16) - (int) (ny * 32768L >> 16));
        int x2 = frontX + ((int) (px * 65536L >> 16) - (int) (nx * 117964L >> 16));
        int y2 = frontY + ((int) (py * 65536L >> 16) - (int) (ny * 117964L >> 16));
        x2 = (x2 << 2) >> 16;
        y2 = (y2 << 2) >> 16;
        x1 = (x1 << 2) >> 16;
        y1 = (y1 << 2) >> 16;
        painter.drawCorner(x2, y2, a2);
        painter.drawBar(x1, y1, a1);
    }

    /**
     * Grey segment from body 3 to the front wheel; draw calls it only until finished.
     */
    private void drawHub(Pen painter) {
        painter.setColor(128, 128, 128);
        painter.drawSegment(bodies[3].x, bodies[3].y, bodies[1].x, bodies[1].y);
    }

    /**
     * a and b pick the labels for the rear and front wheels: both 1 in set 0, rear 0 in set 1,
     * both 0 in sets 2 and 3.
     */
    private void drawTrack(Pen painter) {
        int a = 1;
        int b = 1;
        switch (quality) {
            case 1:
                a = 0;
                break;
            case 2:
            case 3:
                b = 0;
                a = 0;
                break;
            default:
                break;
        }
        int x2 = (bodies[2].x << 2) >> 16;
        int y2 = (bodies[2].y << 2) >> 16;
        int x1 = (bodies[1].x << 2) >> 16;
        int y1 = (bodies[1].y << 2) >> 16;
        painter.drawLabel(x2, y2, a);
        painter.drawLabel(x1, y1, b);
    }

    /**
     * Draws each wheel as five spokes, 0.9 of the radius long, starting at the wheel's angle
     * (width). Wireframe mode adds outline circles. Sets above 0 mark each hub in red, or in blue
     * for set 3.
     */
    private void drawIndicator(Pen painter) {
        int radius = wheels[1].score;
        int spokeLen = (int) (radius * 58982L >> 16);
        int innerRadius = (int) (radius * 45875L >> 16);
        painter.setColor(0, 0, 0);
        if (Micro.wireframe) {
            // radius + radius << 2 >> 16 groups as ((2 × radius) << 2) >> 16, so the size passed
            // is twice the radius in screen units.
            painter.drawCircle(bodies[1].x << 2 >> 16, bodies[1].y << 2 >> 16, radius + radius << 2 >> 16);
            painter.drawCircle(bodies[1].x << 2 >> 16, bodies[1].y << 2 >> 16, spokeLen + spokeLen << 2 >> 16);
            painter.drawCircle(bodies[2].x << 2 >> 16, bodies[2].y << 2 >> 16, radius + radius << 2 >> 16);
            painter.drawCircle(bodies[2].x << 2 >> 16, bodies[2].y << 2 >> 16, innerRadius + innerRadius << 2 >> 16);
        }
        // five spokes per wheel, rotated in steps of a fifth of a turn
        int startX = spokeLen;
        int startY = 0;
        int cx = bodies[1].width;
        int a1 = Trig.cos(cx);
        int b2 = Trig.sin(cx);
        int nx = (int) ((long) a1 * startX >> 16) + (int) ((long) -b2 * startY >> 16);
        int ny = (int) ((long) b2 * startX >> 16) + (int) ((long) a1 * startY >> 16);
        int step = 82354;
        int stepCos = Trig.cos(82354);
        int stepSin = Trig.sin(step);
        for (int i = 0; i < 5; i++) {
            // drawSegment is given raw 16.16 values here, while drawCircle gets values already
            // converted with << 2 >> 16.
            painter.drawSegment(bodies[1].x, bodies[1].y, bodies[1].x + nx, bodies[1].y + ny);
            int a = nx;
            // 2D rotation by the step angle; a keeps the old nx because the ny line needs it after
            // nx is overwritten.
            nx = (int) ((long) stepCos * nx >> 16) + (int) ((long) -stepSin * ny >> 16);
            ny = (int) ((long) stepSin * a >> 16) + (int) ((long) stepCos * ny >> 16);
        }

        startX = spokeLen;
        startY = 0;
        cx = bodies[2].width;
        a1 = Trig.cos(cx);
        b2 = Trig.sin(cx);
        nx = (int) ((long) a1 * startX >> 16) + (int) ((long) -b2 * startY >> 16);
        ny = (int) ((long) b2 * startX >> 16) + (int) ((long) a1 * startY >> 16);
        step = 82354;
        stepCos = Trig.cos(82354);
        stepSin = Trig.sin(step);
        for (int i = 0; i < 5; i++) {
            painter.drawSegment(bodies[2].x, bodies[2].y, bodies[2].x + nx, bodies[2].y + ny);
            int a = nx;
            nx = (int) ((long) stepCos * nx >> 16) + (int) ((long) -stepSin * ny >> 16);
            ny = (int) ((long) stepSin * a >> 16) + (int) ((long) stepCos * ny >> 16);
        }
        if (quality > 0) {
            painter.setColor(255, 0, 0);
            if (quality > 2) {
                painter.setColor(100, 100, 255);
            }
            painter.drawCircle(bodies[2].x << 2 >> 16, bodies[2].y << 2 >> 16, 4);
            painter.drawCircle(bodies[1].x << 2 >> 16, bodies[1].y << 2 >> 16, 4);
        }
    }

    /**
     * Picks the pose pair by steer: below 0.5 it blends Left toward Mid with f = 2 × steer, above
     * 0.5 Mid toward Right with f = 2 × (steer − 0.5), and at exactly 0.5 it uses Mid alone.
     * Example: steer 16384 (0.25) gives f 32768, halfway between Left and Mid.
     */
    private void drawSurface(Pen painter, int nx, int ny, int tx, int ty) {
        int tIdx = 0;
        int f = 65536;
        int wx = bodies[0].x;
        int wy = bodies[0].y;
        // Pose points in world coordinates, by table row
        int p7x = 0, p7y = 0;
        int p5x = 0, p5y = 0;
        int p6x = 0, p6y = 0;
        int p0x = 0, p0y = 0;
        int p1x = 0, p1y = 0;
        int p2x = 0, p2y = 0;
        int p3x = 0, p3y = 0;
        int p4x = 0, p4y = 0;
        int[][] mid = null;
        int[][] table0 = null;
        int[][] table1 = null;
        if (forward) {
            if (steer < 32768) {
                table0 = tableLeft;
                table1 = tableMid;
                f = (int) (steer * 131072L >> 16);
            } else if (steer > 32768) {
                tIdx = 1;
                table0 = tableMid;
                table1 = tableRight;
                f = (int) ((steer - 32768) * 131072L >> 16);
            } else {
                mid = tableMid;
            }
        } else {
            if (steer < 32768) {
                table0 = tableSkidLeft;
                table1 = tableSkidMid;
                f = (int) (steer * 131072L >> 16);
            } else if (steer > 32768) {
                tIdx = 1;
                table0 = tableSkidMid;
                table1 = tableSkidRight;
                f = (int) ((steer - 32768) * 131072L >> 16);
            } else {
                mid = tableSkidMid;
            }
        }
        // Blend the pose tables and transform each point to world coordinates
        for (int k = 0; k < tableMid.length; k++) {
            int along;
            int side;
            if (table0 != null) {
                along = (int) ((long) table0[k][0] * (65536 - f) >> 16) + (int) ((long) table1[k][0] * f >> 16);
                side = (int) ((long) table0[k][1] * (65536 - f) >> 16) + (int) ((long) table1[k][1] * f >> 16);
            } else {
                along = mid[k][0];
                side = mid[k][1];
            }
            // Each row becomes a world point: body 0, plus along times the tangent (tx, ty), plus
            // side times the normal (nx, ny).
            int px = wx + (int) ((long) tx * along >> 16) + (int) ((long) nx * side >> 16);
            int py = wy + (int) ((long) ty * along >> 16) + (int) ((long) ny * side >> 16);
            switch (k) {
                case 0:
                    p0x = px;
                    p0y = py;
                    break;
                case 1:
                    p1x = px;
                    p1y = py;
                    break;
                case 2:
                    p2x = px;
                    p2y = py;
                    break;
                case 3:
                    p3x = px;
                    p3y = py;
                    break;
                case 4:
                    p4x = px;
                    p4y = py;
                    break;
                case 5:
                    p5x = px;
                    p5y = py;
                    break;
                case 6:
                    p6x = px;
                    p6y = py;
                    break;
                case 7:
                    p7x = px;
                    p7y = py;
                    break;
                default:
                    break;
            }
        }
        // shade blends two gripTable entries with the same f; at steer exactly 0.5, f stays 65536
        // and tIdx 0, so shade is gripTable[1].
        int shade = (int) ((long) gripTable[tIdx][0] * (65536 - f) >> 16) + (int) ((long) gripTable[tIdx + 1][0] * f >> 16);
        // The forward figure is filled quads plus an ellipse at point 3 whose angle follows the
        // axis, with an added offset when steer is right of centre; otherwise the figure is
        // coloured segments and a circle. Points 6 and 7 are drawn in both cases.
        if (forward) {
            painter.drawQuad(p5x << 2, p5y << 2, p0x << 2, p0y << 2, 1);
            painter.drawQuad(p0x << 2, p0y << 2, p1x << 2, p1y << 2, 1);
            painter.drawShadedQuad(p1x << 2, p1y << 2, p2x << 2, p2y << 2, 2, shade);
            painter.drawQuad(p2x << 2, p2y << 2, p4x << 2, p4y << 2, 0);
            int angle = Trig.atan2(nx, ny);
            if (steer > 32768) {
                angle += 20588;
            }
            painter.drawEllipse(p3x << 2 >> 16, p3y << 2 >> 16, angle);
        } else {
            painter.setColor(0, 0, 0);
            painter.drawSegment(p5x, p5y, p0x, p0y);
            painter.drawSegment(p0x, p0y, p1x, p1y);
            painter.setColor(0, 0, 128);
            painter.drawSegment(p1x, p1y, p2x, p2y);
            painter.drawSegment(p2x, p2y, p4x, p4y);
            painter.drawSegment(p4x, p4y, p7x, p7y);
            int z1 = 65536;
            painter.setColor(156, 0, 0);
            painter.drawCircle((p3x << 2) >> 16, (p3y << 2) >> 16, z1 + z1 << 2 >> 16);
        }
        painter.setColor(0, 0, 0);
        painter.drawPoint(p7x << 2 >> 16, p7y << 2 >> 16);
        painter.drawPoint(p6x << 2 >> 16, p6y << 2 >> 16);
    }

    /**
     * Builds a stick figure from body 0, bodies 3 and 4 and both wheels, offsetting joints along
     * the normal (nx, ny) and the tangent (tx, ty); once finished, the segments that join it to
     * the rear and front wheels are left out.
     */
    private void drawSkid(Pen painter, int nx, int ny, int tx, int ty) {
        int rearX = bodies[2].x;
        int rearY = bodies[2].y;
        int rearAX = rearX + (int) ((long) tx * 32768 >> 16);
        int rearAY = rearY + (int) ((long) ty * 32768 >> 16);
        int rearBX = rearX - (int) ((long) tx * 32768 >> 16);
        int rearBY = rearY - (int) ((long) ty * 32768 >> 16);
        int hipX = bodies[0].x + (int) (nx * 32768L >> 16);
        int hipY = bodies[0].y + (int) (ny * 32768L >> 16);
        int neckX = hipX - (int) (nx * 131072L >> 16);
        int neckY = hipY - (int) (ny * 131072L >> 16);
        int neckAX = neckX + (int) (tx * 65536L >> 16);
        int neckAY = neckY + (int) (ty * 65536L >> 16);
        int elbowX = neckX + (int) (nx * 49152L >> 16) + (int) (tx * 49152L >> 16);
        int elbowY = neckY + (int) (ny * 49152L >> 16) + (int) (ty * 49152L >> 16);
        int headX = neckX + (int) (tx * 32768L >> 16);
        int headY = neckY + (int) (ty * 32768L >> 16);
        int frontX = bodies[1].x;
        int frontY = bodies[1].y;
        int kneeX = bodies[4].x - (int) (nx * 49152L >> 16);
        int kneeY = bodies[4].y - (int) (ny * 49152L >> 16);
        int kneeAX = kneeX - (int) (tx * 32768L >> 16);
        int kneeAY = kneeY - (int) (ty * 32768L >> 16);
        int footX = kneeX - (int) (nx * 131072L >> 16) + (int) (tx * 16384L >> 16);
        int footY = kneeY - (int) (ny * 131072L >> 16) + (int) (ty * 16384L >> 16);
        int pedalX = bodies[3].x;
        int pedalY = bodies[3].y;
        int legAX = pedalX + (int) (tx * 32768L >> 16);
        int legAY = pedalY + (int) (ty * 32768L >> 16);
        int legBX = pedalX + (int) (tx * 114688L >> 16) - (int) (nx * 32768L >> 16);
        int legBY = pedalY + (int) (ty * 114688L >> 16) - (int) (ny * 32768L >> 16);
        painter.setColor(50, 50, 50);
        painter.drawCircle(headX << 2 >> 16, headY << 2 >> 16, 32768 + 32768 << 2 >> 16);
        if (!finished) {
            painter.drawSegment(rearAX, rearAY, neckAX, neckAY);
            painter.drawSegment(rearBX, rearBY, neckX, neckY);
        }
        painter.drawSegment(hipX, hipY, neckX, neckY);
        painter.drawSegment(hipX, hipY, pedalX, pedalY);
        painter.drawSegment(elbowX, elbowY, legAX, legAY);
        painter.drawSegment(legAX, legAY, legBX, legBY);
        if (!finished) {
            painter.drawSegment(pedalX, pedalY, frontX, frontY);
            painter.drawSegment(legBX, legBY, frontX, frontY);
        }
        painter.drawSegment(neckAX, neckAY, kneeAX, kneeAY);
        painter.drawSegment(elbowX, elbowY, kneeX, kneeY);
        painter.drawSegment(kneeX, kneeY, footX, footY);
        painter.drawSegment(kneeAX, kneeAY, footX, footY);
    }

    /**
     * Draws one frame from the bodies snapshot. The axis from body 4 to body 3 becomes the unit
     * normal (nx, ny), with tangent (−ny, nx), for every helper; a zero length leaves the raw
     * difference. Layers run from level and wheels through front part and hub to the pose figures,
     * then the host's overlays.
     */
    public void draw(Pen painter) {
        painter.beginFrame();
        int nx = bodies[3].x - bodies[4].x;
        int ny = bodies[3].y - bodies[4].y;
        int force = approxLength(nx, ny);
        if (force != 0) {
            nx = (int) (((long) nx << 32) / force >> 16);
            ny = (int) (((long) ny << 32) / force >> 16);
        }
        int tx = -ny;
        int ty = nx;
        // Once finished, the path focus follows bodies 3 and 4, passed in ascending x order.
        if (finished) {
            int right = bodies[4].x;
            int left = bodies[3].x;
            if (left >= right) {
                int tmp = left;
                left = right;
                right = tmp;
            }
            host.currentPath.setFocus(left, right);
        }
        if (LevelMap.useFixedPoint) {
            host.drawLevel(painter, bodies[0].x, bodies[0].y);
        }
        if (reverse) {
            drawBody(painter, nx, ny);
        }
        if (!Micro.wireframe) {
            drawTrack(painter);
        }
        drawIndicator(painter);
        if (reverse) {
            painter.setColor(170, 0, 0);
        } else {
            painter.setColor(50, 50, 50);
        }
        painter.drawRotated(bodies[1].x << 2 >> 16, bodies[1].y << 2 >> 16, bounds[0] << 2 >> 16, Trig.atan2(nx, ny));
        if (!finished) {
            drawHub(painter);
        }
        drawSurface(painter, nx, ny, tx, ty);
        if (!reverse) {
            drawSkid(painter, nx, ny, tx, ty);
        }
        host.drawAll(painter);
    }

    /**
     * Repeats the static initializer; after staticSuperCleaningRoutine it must run before reset,
     * collide or drawing, which all read bounds.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("b");
        bounds = new int[]{114688, 65536, 32768};
        quality = 0;
    }

    /**
     * Zeroes every tuning static and drops bounds. setQuality refills the gains but not
     * solveIterations or mass, which only setMode sets, and not bounds.
     */
    public static void staticSuperCleaningRoutine() {
        solveIterations = 0;
        mass = 0;
        damping = 0;
        gainA = 0;
        gainB = 0;
        gainC = 0;
        gainD = 0;
        stiffness = 0;
        springK = 0;
        springRest = 0;
        bounds = null;
        clampLimit = 0;
        decay = 0;
        maxSlip = 0;
        slipStep = 0;
        minVelocity = 0;
        turnGain = 0;
        driftGain = 0;
        span = 0;
        quality = 0;
    }
}
