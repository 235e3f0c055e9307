/*
 * A stage that releases one obstacle into the target list every period updates and chooses the
 * obstacle's kind from its blend count and mode. update counts up, and when the count is due it
 * calls the inherited spawnRandom, which picks an x position and calls back into spawn here. spawn
 * builds a FlashParticle, Avatar or PlainParticle, gives it its transform from the fixed-point
 * constants below, colors it and shades it. reset zeroes both counters so the spawn rhythm and the
 * blend-driven choices start over.
 */
package unnamed;

import calrarel.CalraRel;

public class ColorStage extends Stage {
    private int tickCounter;
    private int period;

    static {
        CalraRel.classLoaded("bj");
    }

    /**
     * Fixed-point values made by FixedMath; DRIFT is also FALL and fills all three last transform
     * arguments of a flash particle.
     */
    public static int DRIFT = FixedMath.parse("0.7");
    public static int RISE = FixedMath.toFixed(5);
    public static int FALL = DRIFT;
    public static int LIFE_TICKS = FixedMath.toFixed(25);
    public static int MAX_HEIGHT = FixedMath.parse("25.5");
    public static int MIN_HEIGHT = FixedMath.parse("24.5");
    public static int START_Y = FixedMath.toFixed(2);
    public static int NEG_OFFSET = FixedMath.toFixed(-2);
    public static int STEP = FixedMath.toFixed(1);
    public static int BURST_COUNT = FixedMath.toFixed(4);

    public ColorStage(int startTick, int colorTwo, int colorOne, int period) {
        this.startTick = startTick;
        this.colorTwo = colorTwo;
        this.colorOne = colorOne;
        this.period = period;
    }

    @Override
    public void update(SpriteList target, RandomBuffer rb) {
        // blend is raised before the spawn check, so the first update sees blend 1 and never
        // spawns on 0.
        blend++;
        tickCounter++;

        // With period 3, updates 1 and 2 return early and update 3 spawns, giving one obstacle per
        // period updates; a period of 1 or less spawns on every update.
        if (tickCounter < period) {
            return;
        }

        tickCounter = 0;
        Obstacle entity = spawnRandom(rb);
        target.add(entity);
    }

    @Override
    public void reset() {
        tickCounter = 0;
        blend = 0;
    }

    @Override
    public Obstacle spawn(RandomBuffer rb, int xPos) {
        Obstacle entity;
        // With the default speed 1 the divisor is 30, so spawns made while blend is 30, 60, 90 and
        // so on are flash particles.
        if (blend % (20 + speed * 10) == 0) {
            entity = new FlashParticle();
            entity.setTransform(xPos, START_Y, MIN_HEIGHT, DRIFT, DRIFT, DRIFT);
            entity.color = 12582912;

            entity.selected = false;
            entity.visible = true;
        } else {
            if (mode > 0) {
                entity = new Avatar();
            } else {
                entity = new PlainParticle();
            }
            entity.setTransform(xPos, START_Y, MIN_HEIGHT, DRIFT, RISE, FALL);
            // The palette index is the random draw modulo 4, so only the first four palette
            // entries are reachable.
            int pick = rb.nextInt();
            int choice = pick % 4;
            int tint = Stage.palette[choice];
            entity.color = tint;
            entity.color = 0x8e592f;
        }

        entity.applyShade();
        return entity;
    }

    /**
     * Sets every static field back to the values the static initializer gives.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bj");
        DRIFT = FixedMath.parse("0.7");
        RISE = FixedMath.toFixed(5);
        FALL = DRIFT;
        LIFE_TICKS = FixedMath.toFixed(25);
        MAX_HEIGHT = FixedMath.parse("25.5");
        MIN_HEIGHT = FixedMath.parse("24.5");
        START_Y = FixedMath.toFixed(2);
        NEG_OFFSET = FixedMath.toFixed(-2);
        STEP = FixedMath.toFixed(1);
        BURST_COUNT = FixedMath.toFixed(4);
    }

    public static void staticSuperCleaningRoutine() {}
}
