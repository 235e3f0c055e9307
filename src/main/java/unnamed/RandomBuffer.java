/*
 * A 2048-byte buffer with one cursor shared by writes and reads, paired with a Random seeded once
 * from the clock. reset rewinds the cursor and reseeds, so the same bytes and random numbers can
 * be replayed.
 */
package unnamed;

import java.util.Random;

import calrarel.CalraRel;

public class RandomBuffer {
    public static final byte FLAG_ONE = 1;
    public static final byte FLAG_TWO = 2;
    public static final byte FLAG_FOUR = 4;
    public static final byte FLAG_EIGHT = 8;
    public static final byte FLAG_SIXTEEN = 16;
    private Random random;
    private int seed = (int)System.currentTimeMillis();

    private byte[] buffer = new byte[2048];

    private int readPos;

    private int size = 0;
    public int counter;
    public int total;

    static {
        CalraRel.classLoaded("bs");
    }

    public void write(byte b) {
        // Writes past capacity are dropped. size records the highest position written.
        if (this.readPos >= this.buffer.length)
            return;
        this.buffer[this.readPos++] = b;
        if (this.readPos > this.size)
            this.size = this.readPos;
    }

    public byte read() {
        // Reads beyond the written data return 0 without advancing.
        if (this.readPos >= this.size)
            return 0;
        return this.buffer[this.readPos++];
    }

    public RandomBuffer() {
        this.random = new Random(this.seed);
    }

    public int nextInt() {
        return this.random.nextInt() & Integer.MAX_VALUE;
    }

    public int nextBounded(int bound) {
        // The shift pair clears the sign bit, and a bound of 0 returns 0.
        return (bound == 0) ? 0 : (this.random.nextInt() << 1 >>> 1) % bound;
    }

    // Rewinds the buffer and restarts the same random sequence.
    public void reset() {
        this.readPos = 0;
        this.random.setSeed(this.seed);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bs");
    }

    public static void staticSuperCleaningRoutine() {}
}
