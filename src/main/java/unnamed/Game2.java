/*
 * Holds the state of a MIDP game and its audio, mostly in static fields, and fills lookup tables
 * once when the class loads. An instance then supplies a frame-rate throttle and a small image
 * registry. Images are appended to midlet.images, identified by their index, and can be rolled
 * back to an earlier count. The constructor builds the draw record buffer, fills two 256-entry
 * tables from sine and cosine, and loads ghost data read through midlet.readShortArray. The static
 * fields are shared by every instance, so constructing a second Game2 replaces the font, the
 * tables and the ghost cache.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import calrarel.CalraRel;

public class Game2 extends com.hellomoto.fullscreen.c {
    public static boolean dataDecoded;
    public int width;
    public int height;
    /**
     * A value of -1 in targetTime or lastTime means no frame has been timed yet, so throttle
     * starts timing on its next call.
     */
    public long targetTime = -1L;
    public long lastTime = -1L;
    /**
     * Lateness carried from one throttle call to the next, capped at the frame length. A nonzero
     * value shortens the next sleep.
     */
    public long elapsedTime2 = 0L;
    public boolean finished = false;
    public int playPos;
    public int sampleCount;
    public static byte[] wavHeader;
    public static int[] indexAdjustTable;
    public static int[] stepSizeTable;
    public boolean loopEnabled;
    public static int[] pcmBuffer;
    public static int decodeIndex;
    public static int decodeStep;
    public static int decodePos;
    public static Player[] players;
    public static Player currentPlayer;
    public static int prevIndex;
    public static int prevVolume;
    public static int maxVolume;
    public static int channelCount;
    public static int decayTimer;
    public static int audioMode;
    public static int blockAlign;
    public static boolean ditherEnabled;
    public static boolean extraSlots;
    public static boolean fadeEnabled;
    public long frameStart;
    public long frameElapsed;
    public static int[] colorTable2;
    public static byte[] sampleData;
    public static byte[] curveData;
    public static int[] envelopeTable;
    public static int[] colorIndex;
    public static int[] colorPalette;
    public static int[] auxStringOffsets;
    public static int[] frequencyTableB;
    public static int[] frequencyTableC;
    public static int[] scratchIntsA;
    public static int[] layoutData;
    public static int[] markerData;
    public static int[] curvePoints;
    public static int[] columnOffsets;
    public static int[] sectionTimes;
    public static int[] gainTable2;
    public static int[] alphaTable;
    public static int[] state;
    public static int[] cellTable;
    public static int activeIndex;
    public static short[][] ghostCache;
    public static short[] ghostTrace;
    public int cursorValue;
    public static Font font;
    public static int fontHeight;
    public int lineHeight;
    public static boolean collided;
    public static boolean paused;
    public static boolean autoSteer;
    public static boolean active2;
    public int pendingCount;
    public static int loaded;
    public static int baseOffset;
    public int bufferEnd;
    public int scrollY;
    public int gaugeSprite;
    public int baseY;
    public int rootIndex;
    public int curveIndex;
    public int frame;
    public int[] bonusTable;
    public static int phase;
    public static int minLevel;
    public static int idleCounter;
    public int bitsLeft;
    public int bitPos;
    public static int sourceLength;
    public static int sourcePos;
    public int[] drawBuffer;
    public int[] activeBuffer;
    public int[] bufferB;
    public int hintIdx;
    public int bitCount;
    public int bitMask;
    public int barHeight;
    public int leftIdx;
    public int rightIdx;
    public int counter;
    public int drawOrder;
    public boolean loaded2;
    public boolean debugOverlay;
    public long elapsedTime;
    public static int[] scaleTable;
    public static int[] accumTable;
    public static int[] ampTable;
    public static int[] gainTable;
    public static int[] colorTable;
    public static int[] flags;
    public static int[] rateTable;
    public static String[] codeNames;
    public static int[] flagTable;
    public static int[] countTable;
    public static char[] charBuffer;
    public static int[] detailTable;
    public static int[] freqTableD;
    public static int[] bonusValues;
    public static int[] actionTable;
    public static short[] ghostData;
    public int lastRecord;
    public int lastIndex;
    public static int mode;
    public static String fallbackText;
    public int currentTrack;
    public int[] keyBuffer;
    public static int[] mapArray;
    public static Random random;
    public static boolean ghostsPending;
    public static boolean dataLoaded;

    static {
        // Runs once per class load, before any constructor, so every instance sees these initial
        // values.
        CalraRel.classLoaded("bx");
        dataDecoded = false;
        // 8-bit mono 8000 Hz RIFF/WAVE header
        wavHeader = new byte[]{82, 73, 70, 70, 110, 31, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, 64,
                31, 0, 0, 64, 31, 0, 0, 1, 0, 8, 0, 100, 97, 116, 97, 0, 0, 0, 0};
        indexAdjustTable = new int[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        // 89 ascending entries from 7 to 32767, paired with the 16-entry indexAdjustTable above.
        stepSizeTable = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        currentPlayer = null;
        prevIndex = -1;
        prevVolume = -1;
        maxVolume = 255;
        channelCount = 1;
        decayTimer = 0;
        audioMode = 0;
        blockAlign = 0;
        extraSlots = false;
        fadeEnabled = false;
        colorTable2 = new int[]{16, 1, 16, 4, 15, 6, 14, 8, 13, 10, 11, 12, 9, 13, 7, 14, 5, 15, 3, 16, 1, 16, -2, 16, -4, 15,
                -6, 15, -8, 14, -10, 12, -12, 11, -13, 9, -14, 7, -15, 3, -16, 0, -16, -2, -15, -4, -15, -6, -14, -8,
                -12, -10, -11, -12, -9, -13, -7, -15, -5, -15, 0, -16, 0, -16, -16, 0, -16, -1, -16, -3, -16, -4, -15,
                -5, -15, -6, -14, -8, -13, -9, -13, -10, -12, -11, -11, -12, -10, -13, -9, -13, -8, -14, -7, -15, -5,
                -15, -4, -15, -3, -16, -2, -16, 0, -16, 1, -16, -2, -16, 4, -16, 5, -15, 6, -15, 7, -14, 8, -14, 10,
                -13, 11, -12, 11, -11, 12, -10, 13, -9};
        int[] directionMasks = {4, 8, 1, 2, 5, 6, 9, 10};
        int[] mirroredMasks = {8, 4, 2, 1, 10, 9, 6, 5};
        envelopeTable = new int[]{144, 137, 128, 121, 112, 96, 80, 80, 80, 64, 64, 64, 48, 48, 32, 32, 112, 112, 96, 80, 80, 64,
                64, 84, 64, 64, 48, 48, 32, 32, 21, 21, 80, 80, 64, 64, 48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 16, 16,
                48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 5, 5, 5, 0, 0, 0};
        colorIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 5, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12, 12,
                13, 14, 15, 7, 8, 9, 10, 11, 11, 12, 12, 13, 13, 13, 13, 14, 14, 14, 15, 9, 10, 10, 10, 11, 11, 12, 12,
                13, 13, 13, 14, 14, 14, 14, 15};
        colorPalette = new int[]{16777215, 16776960, 16744448, 16711680};
        auxStringOffsets = new int[]{1168, 1177, 1185, 1193, 1201, 1209};
        frequencyTableB = new int[]{1502, 1506, 1510, 1514, 1518, 1522, 1526};
        frequencyTableC = new int[]{916, 933, 950, 965};
        columnOffsets = new int[]{0, 29, 59, 88, 117};
        sectionTimes = new int[]{164, 255, 324, 406};
        gainTable2 = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8};
        alphaTable = new int[]{255, 250, 245, 240, 235, 230, 225, 220, 215, 210, 205, 200, 195, 190, 185, 180, 175};
        state = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 15, 11, 0, 24, 4, 17, 0, 0, 0, 0, 15, 11, 24, 4, 17, 0, 15, 11, 24, 4, 17, 1, 1, 0, 0, 0, 0,
                0, 0, 0, 1};
        activeIndex = 0;
        collided = false;
        paused = false;
        autoSteer = false;
        active2 = false;
        loaded = 0;
        // The last entry is null, so a loop over the whole array meets null at index 12.
        codeNames = new String[]{"GBRS1", "GBRS2", "GBRS3", "AUSS1", "AUSS2", "AUSS3", "ESPS1", "ESPS2", "ESPS3", "SWES1",
                "SWES2", "SWES3", null};
        flagTable = new int[]{8004892, 2763294, 2763294, 2763294, 2763294};
        countTable = new int[]{53, 60, 67, 116, 673};
        freqTableD = new int[]{1218, 1223, 1229, 1236};
        bonusValues = new int[]{10, 8, 6, 5, 4, 3};
        mode = 0;
        fallbackText = "";
        random = new Random();
        ghostsPending = false;
        dataLoaded = false;
    }

    public Game2() {
    }

    public final void pausePlayback() {
        this.hideNotify();
    }

    public final void onResize(int width, int height) {
    }

    // Keeps a steady frame rate: sleeps off the remaining time of each frame of the given length.
    public final void throttle(long millis) {
        // A zero frame length turns throttling off: playback is updated at once and the timing
        // state is reset, so the next nonzero call starts afresh.
        if (millis == 0L) {
            this.updatePlayback();
            this.elapsedTime2 = 0L;
            this.lastTime = -1L;
            return;
        }
        // The sleep target is moved forward by the carried lateness, so a late previous frame
        // gives a shorter wait now.
        this.targetTime = System.currentTimeMillis() + this.elapsedTime2;
        if (this.lastTime < 0L) {
            this.lastTime = System.currentTimeMillis();
        }

        try {
            // lastTime holds the deadline set on the previous call. For example, with a 50 ms
            // frame and a deadline of T+50, a call at T+20 sleeps 30 ms.
            if (this.targetTime < this.lastTime) {
                Thread.sleep(this.lastTime - this.targetTime);
            }

            this.targetTime = System.currentTimeMillis();
            // After a sleep this adds about 0, but a late call adds how late it was. A call at
            // T+70 against a deadline of T+50 adds 20.
            this.elapsedTime2 += this.targetTime - this.lastTime;
            if (this.elapsedTime2 > millis) {
                this.elapsedTime2 = millis;
            }
        } catch (Exception e) {
        }

        // This sets the deadline for the next call one frame length from now.
        this.lastTime = System.currentTimeMillis() + millis;
        // Playback is skipped only when lateness reached a full frame. For example, a call at
        // T+120 against a deadline of T+50 clamps to 50, so no update happens, and the stored 50
        // then cuts the next sleep.
        if (this.elapsedTime2 < millis) {
            this.updatePlayback();
            this.elapsedTime2 = 0L;
        }
    }

    public final void onPaint(Graphics g) {
    }

    public final int addImage(int width, int height, int depth, byte[] pixels, int transparent, byte[] palette, int offset, int flags) {
        Image image = GameUtils.createPngImage(width, height, depth, pixels, transparent, palette, offset);
        // Each image takes the next free slot, and its slot index is returned as the image id that
        // drawImage and getImageWidth take.
        midlet.images[midlet.count++] = image;
        return midlet.count - 1;
    }

    public final int cloneImage(int sourceId, int offset, int length) {
        // The new id refers to the same Image object as sourceId, so both ids draw identical
        // pixels.
        midlet.images[midlet.count++] = midlet.images[sourceId];
        return midlet.count - 1;
    }

    public final int getImageWidth(int id) {
        return midlet.images[id].getWidth();
    }

    public final void truncateImages(int count) {
        // This does nothing unless the registry holds more than count images. For example, with 14
        // images, truncateImages(10) clears slots 10 onward, sets count to 10 and imageCapacity to
        // 20.
        if (midlet.count > count) {
            for (int i = count; i < midlet.images.length; ++i) {
                // Every slot to the end of the array is cleared, not just those below the old
                // count, so no stale references stay behind.
                midlet.images[i] = null;
            }

            midlet.count = count;
            midlet.imageCapacity = count << 1;
        }
    }

    public final void drawImage(Graphics g, int imageId, int x, int y, int anchor) {
        g.drawImage(midlet.images[imageId], x, y, anchor);
    }

    public static final int toUnsigned(byte b) {
        // Masking gives the byte's unsigned value: -1 becomes 255 and -128 becomes 128.
        return 255 & b;
    }

    public Game2(int mode) {
        this(0, 0);
        this.frameStart = 0L;
        this.frameElapsed = 0L;
        this.loaded2 = false;
        this.debugOverlay = false;
        this.elapsedTime = 0L;
        this.lastRecord = 0;
        this.lastIndex = 0;
        this.currentTrack = -1;
        this.keyBuffer = new int[]{0, 0, 0};
        // In MIDP these constants mean a proportional face, plain style and small size. fontHeight
        // is then set to a fixed 17 rather than measured from the font.
        font = Font.getFont(64, 0, 8);
        fontHeight = 17;
        GameUtils.initCrcTable();
        this.drawBuffer = new int[500];
        this.drawBuffer[0] = 1;
        // Slot 0 is set before allocRecord is called, and slots 9 and 10 are written after it.
        GameUtils.allocRecord(this.drawBuffer, 655618);
        this.drawBuffer[9] = this.width;
        this.drawBuffer[10] = this.height;
        // activeBuffer is the same array as drawBuffer, so writes through either field are seen
        // through both.
        this.activeBuffer = this.drawBuffer;
        this.bufferB = new int[128];
        this.bufferB[0] = 1;
        scaleTable = new int[256];
        accumTable = new int[256];
        int index = 0;
        int angle = 0;

        // The angle advances by 5 for each of the 256 entries, so it runs from 0 to 1275. Each
        // result is shifted right by 2, which divides by 4 and rounds toward negative infinity.
        for (; index < 256; angle += 5) {
            scaleTable[index] = this.sine(angle) >> 2;
            accumTable[index] = this.cosine(angle) >> 2;
            ++index;
        }

        // Ghost data: for each of 12 slots a length followed by that many values
        ghostCache = new short[12][];
        short[] ghosts = midlet.readShortArray("Ghosts", null, 0, 1);
        // If no data is returned, every ghostCache slot stays null.
        if (ghosts != null) {
            int offset = 0;

            // The data is a sequence of length-prefixed runs, one per slot. For example, {2, a, b,
            // 0, 1, c} gives slot 0 = {a, b}, leaves slot 1 null and gives slot 2 = {c}.
            for (int slot = 0; slot < 12; ++slot) {
                short length = ghosts[offset++];
                // A zero or negative length leaves the slot null and uses no values, so the next
                // slot's length is read straight after it.
                if (length > 0) {
                    ghostCache[slot] = new short[length];
                    System.arraycopy(ghosts, offset, ghostCache[slot], 0, length);
                    offset += length;
                }
            }
        }
    }
}
