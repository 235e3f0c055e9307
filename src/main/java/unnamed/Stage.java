/*
 * Base for stages that hand obstacles to a SpriteList over time, with subclasses supplying update
 * and spawn. spawnRandom picks a random whole-unit x, converts it to fixed point and delegates to
 * spawn. Each stage holds two colors and a blend counter; once a parent stage is set, the color
 * getters fade linearly from the parent's colors to this stage's as blend goes from 0 to 32. A
 * static palette of six colors is shared by all stages and is filled at class load.
 */
package unnamed;

import calrarel.CalraRel;

public abstract class Stage {

    public int startTick;
    /**
     * Null means no fade: the color getters then return this stage's own colors.
     */
    private Stage parent;

    public byte speed;
    public byte mode;

    public static int[] palette;

    public int colorOne;
    public int colorTwo;

    /**
     * Raised by subclasses on each update; drives the color fade here and the spawn choice in
     * subclasses.
     */
    public int blend;

    public void setSpeed(byte nspeed) {
        speed = nspeed;
    }

    public void setMode(byte nmode) {
        mode = nmode;
    }

    {
        // These defaults apply before any constructor body runs, so a stage without setMode spawns
        // in mode 0.
        speed = 1;
        mode = 0;
    }// fields

    public Stage() {}

    public abstract Obstacle spawn(RandomBuffer rb,int xPos);

    private static final int HALF_SPAN = 16;
    public final Obstacle spawnRandom(RandomBuffer rb) {
        // rawX is nextBounded(32) minus 16, so a draw of 20 gives 4 and a draw of 0 gives -16.
        int rawX = rb.nextBounded(HALF_SPAN * 2) - HALF_SPAN;
        int xPos = FixedMath.toFixed(rawX);
        return spawn(rb, xPos);
    }

    public abstract void update(SpriteList target, RandomBuffer rb);

    public boolean isReady(int currentTick) {
        // Inclusive: a stage starting at tick 100 is ready at tick 100.
        return currentTick >= startTick;
    }

    public void setParent(Stage parent) {
        this.parent = parent;
    }

    public int getStartTick() {
        return startTick;
    }

    static {
        CalraRel.classLoaded("bi");
        palette = new int[] {
                0x404010,
                0x107813,
                0x606070,
                0x205070,
                0x707000,
                0x706024
        };
    }

    /**
     * Empty by default; no shown subclass overrides it.
     */
    public void tick(int tickCounter) {
    }

    public void reset() {
        // Default no-op; subclasses override to clear per-run counters.
    }

    public int getColorOne() {
        // Fade from the parent's color while blend is within 32 steps.
        if (parent != null && blend <= 32) {
            // Weights always sum to 32; at blend 8 an old red of 64 and new red of 16 give (64*24
            // + 16*8) / 32 = 52.
            int alpha = blend;
            int beta = 32 - alpha;

            int oldColor = parent.colorOne;
            int newColor = colorOne;

            int oldRed = ColorUtil.red(oldColor);
            int oldGreen = ColorUtil.green(oldColor);
            int oldBlue = ColorUtil.blue(oldColor);

            int newRed = ColorUtil.red(newColor);
            int newGreen = ColorUtil.green(newColor);
            int newBlue = ColorUtil.blue(newColor);

            int blendRed = oldRed * beta + newRed * alpha;
            int blendGreen = oldGreen * beta + newGreen * alpha;
            int blendBlue = oldBlue * beta + newBlue * alpha;

            // Integer division truncates, and at blend 32 the result equals the new color's
            // channels.
            blendRed /= 32;
            blendGreen /= 32;
            blendBlue /= 32;

            // The top byte comes from the parent's color, and only the three channels are blended.
            int result = oldColor & 0xFF000000;
            result |= ColorUtil.rgb(blendRed, blendGreen, blendBlue);
            return result;
        }

        return colorOne;
    }

    public int getColorTwo() {
        // Same fade as getColorOne, applied to colorTwo; past blend 32 the stage's own colorTwo is
        // returned unchanged.
        if (parent != null && blend <= 32) {
            int alpha = blend;
            int beta = 32 - alpha;

            int oldColor = parent.colorTwo;
            int newColor = colorTwo;

            int oldRed = ColorUtil.red(oldColor);
            int oldGreen = ColorUtil.green(oldColor);
            int oldBlue = ColorUtil.blue(oldColor);

            int newRed = ColorUtil.red(newColor);
            int newGreen = ColorUtil.green(newColor);
            int newBlue = ColorUtil.blue(newColor);

            int blendRed = oldRed * beta + newRed * alpha;
            int blendGreen = oldGreen * beta + newGreen * alpha;
            int blendBlue = oldBlue * beta + newBlue * alpha;


            blendRed /= 32;
            blendGreen /= 32;
            blendBlue /= 32;

            int result = oldColor & 0xFF000000;
            result |= ColorUtil.rgb(blendRed, blendGreen, blendBlue);
            return result;
        }

        return colorTwo;
    }

    /**
     * Replaces palette with a new array holding the same six values as the static block.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bi");
        palette = new int[] {
                0x404010,
                0x107813,
                0x606070,
                0x205070,
                0x707000,
                0x706024
        };
    }

    public static void staticSuperCleaningRoutine() {}

}
