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
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import calrarel.CalraRel;
import calrarel.FakeDisplay;

public class Game2 extends com.hellomoto.fullscreen.c {
	/**
	 * Opaque identifiers passed to createPlayer and GameUtils.decodeFrames; the code only passes
	 * them along and never inspects their values.
	 */
	static final int RES_MUSIC = 172586168;
	static final int RES_FAILURE_MUSIC = 467757930;
	static final int RES_VICTORY_MUSIC = 156529251;
	static final int RES_KERNING = 216469781;
	static final int RES_TITLE_IMAGE = 83824597;
	static final int RES_TITLE_ALT = 393286735;
	static final int RES_REGULAR_TURRET = 575478316;
	static final int RES_MULTI_TURRET = 272900800;
    /**
     * buildPage only reads this flag; before and after each resource step it spins on Thread.yield
     * until the flag is false.
     * Set while the screen is hidden; updatePlayback spins on it, so no frame runs until
     * showNotify clears it.
     */
    public static boolean busy;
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
    /**
     * Countdown for the sound scheduler: updatePlayback decrements it every frame and runs the
     * scheduler only once it has gone below zero, so setting it to 1 makes the scheduler run on
     * the third following frame (1, 0, -1).
     */
    public int playPos;
    /**
     * Frames left before vibration is stopped; -1 or 0 means no countdown is running.
     */
    public int sampleCount;
    public static byte[] wavHeader;
    public static int[] indexAdjustTable;
    public static int[] stepSizeTable;
    /**
     * True when no sound is counted as playing, so updatePlayback may start the pending request;
     * it turns false only after a successful start.
     */
    public boolean loopEnabled;
    /**
     * Per-slot type marker set by createPlayer: 100 for MIDI, 5 for WAV, -1 once the slot is
     * released.
     */
    public static int[] pcmBuffer;
    /**
     * Next free player slot; createPlayer hands slots out in order and only releaseAllPlayers
     * rewinds it to 0.
     */
    public static int decodeIndex;
    /**
     * Slot of the sound now playing, or -1 when none.
     */
    public static int decodeStep;
    /**
     * Precedence value of the playing sound, compared against pending requests; 256 when idle.
     */
    public static int decodePos;
    /**
     * Sixteen slots once initPlayers has run; an entry stays null if its resource failed to load.
     */
    public static Player[] players;
    public static Player currentPlayer;
    /**
     * Slot of the pending request, or -1 when nothing waits to start.
     */
    public static int prevIndex;
    /**
     * Slot of a sound requested with duration 100 and freq 0; the scheduler falls back to it when
     * nothing else is pending, and stopping that slot forgets it.
     */
    public static int prevVolume;
    /**
     * Precedence value of the pending request, 255 when none; lower values win.
     */
    public static int maxVolume;
    /**
     * Loop count handed to setLoopCount when the pending request starts.
     */
    public static int channelCount;
    /**
     * Scheduler passes left before a pending request that has not started is dropped.
     */
    public static int decayTimer;
    /**
     * The player methods act only when this is 1, which initPlayers sets; any other value makes
     * them do nothing.
     */
    public static int audioMode;
    /**
     * Set once per race from a four-entry colour table indexed by state[2], so state[2] must be 0
     * to 3 when runRace starts.
     */
    public static int blockAlign;
    public static boolean ditherEnabled;
    public static boolean extraSlots;
    /**
     * Set to true after a race run with state[5] equal to 1 or 2; runRace never clears it.
     */
    public static boolean fadeEnabled;
    public long frameStart;
    /**
     * Milliseconds the current frame's work took, measured before throttle(50L) is called at the
     * end of the frame.
     */
    public long frameElapsed;
    /**
     * Read in groups of four per needle position; the first two entries of a group are copied into
     * entries 8 and 9 of the needle record.
     */
    public static int[] colorTable2;
    /**
     * Track segments of nine bytes. Byte 0's low nibble is the surface type and byte 1 the length
     * in steps. Bytes 3 and 4 hold a signed 16-bit bend with the low byte first. Bytes 5 and 6 are
     * one-based left and right prop numbers, 0 meaning none. Byte 8 is the index of the next
     * segment, and 0 there closes the lap.
     */
    public static byte[] sampleData;
    /**
     * Slope records of three bytes: length in steps, signed slope per step, and the index of the
     * next record.
     */
    public static byte[] curveData;
    /**
     * Acceleration per speed band, indexed by speed >> 7 after clamping to 0..63.
     */
    public static int[] envelopeTable;
    public static int[] colorIndex;
    /**
     * Colour per rating level, indexed by rating >> 3, so ratings from 0 to 24 use entries 0 to 3.
     */
    public static int[] colorPalette;
    public static int[] auxStringOffsets;
    public static int[] frequencyTableB;
    public static int[] frequencyTableC;
    /**
     * Track header read from the resource; in the series mode each entry pair holds a layout
     * number followed by a variant.
     */
    public static int[] scratchIntsA;
    /**
     * One 27-int record per layout: resource offsets for the track data and for the layer images,
     * per-variant frame and colour choices, rival base splits and spread, and three prop
     * image/code pairs.
     */
    public static int[] layoutData;
    public static int[] markerData;
    /**
     * Checkpoint objects, four ints per entry: distance, prop slot, lateral offset in pixels and
     * hit code; curveIndex walks it in steps of 4.
     */
    public static int[] curvePoints;
    /**
     * Distances of the start and of the four quarter marks in track steps; entry 4 is the last
     * step before the lap closes.
     */
    public static int[] columnOffsets;
    public static int[] sectionTimes;
    /**
     * Lean frame offset for each 4096-wide band of lateral force, 16 entries after the clamp to
     * 65535.
     */
    public static int[] gainTable2;
    /**
     * Rear-grip factor out of 256, indexed by slide from 0 to 15.
     */
    public static int[] alphaTable;
    /**
     * Shared progress slots at fixed indices. Examples from this method: state[5] picks page
     * variants, state[17] is the value behind the health header, and the bits of state[58] unlock
     * chapters (bits 0-3), pick page 509 over 375 (0x10) and show an extra item on page 803
     * (0x80).
     * Shared progress array. runRace reads the race kind from entry 5 and the track choice from
     * entries 0 to 9. It writes the race time to entry 6, the target and its source to 63 and 64,
     * and the record rank to 65.
     * Shared game values indexed by fixed positions. For example, 5 and 61 choose which name and
     * record entries pushRecord and formatValue use, and 58 collects flag bits.
     * state is written as "Prefs" by savePersistentData, and a nonzero state[44] silences
     * playIfEnabled; cellTable is written as "Records".
     */
    public static int[] state;
    /**
     * Records of 24 ints per layout; entry 7 is the default finish target when no ghost exists.
     * Record storage in blocks of 24 ints per slot: three records of 8 ints each. Entries 0-5 are
     * name chars, 6 is a level index and 7 is the sort value, kept ascending within a slot.
     */
    public static int[] cellTable;
    /**
     * Selects the online ghost string in GameUtils.stringBuffer and its text in GameUtils.stringCache.
     */
    public static int activeIndex;
    /**
     * Ghost sample arrays indexed by layout number; a non-null entry becomes the opponent ghost.
     */
    public static short[][] ghostCache;
    /**
     * Recording buffer for this race: entry 0 sample count, entries 1 to 4 split times, then pairs
     * of lateral offset and packed distance.
     */
    public static short[] ghostTrace;
    /**
     * Number of ghost samples written so far; capped at 120 by every writer.
     */
    public int cursorValue;
    public static Font font;
    public static int fontHeight;
    /**
     * Value returned by runRace, chosen by the race kind and its outcome.
     */
    public int lineHeight;
    public static boolean collided;
    public static boolean paused;
    /**
     * When true, sideways speed is no longer added to the lateral position.
     */
    public static boolean autoSteer;
    /**
     * True while the rider is being pulled back to the centre after a heavy crash or after leaving
     * the track too far; controls are zeroed meanwhile.
     */
    public static boolean active2;
    /**
     * Race clock in ticks. The displayed clock divides it by 20 per second, and it is capped at
     * 9600, which is eight minutes.
     */
    public int pendingCount;
    /**
     * restartTimer changes phase and paused only while loaded is 0.
     */
    public static int loaded;
    /**
     * Height of the rider above the ground in pixels, raised by crests and pulled down by
     * bounceSpeed; clamped at 0 on landing.
     */
    public static int baseOffset;
    /**
     * Record index of the road frames; renderScanline is called after it is set.
     */
    public int bufferEnd;
    public int scrollY;
    public int gaugeSprite;
    public int baseY;
    public int rootIndex;
    /**
     * Position in curvePoints, always a multiple of 4; it wraps to 0 after the last entry.
     */
    public int curveIndex;
    /**
     * Lateral position in 8.8 fixed point, 0 being the road centre; props are hit-tested against
     * frame >> 8 and ghost samples store frame >> 4.
     */
    public int frame;
    /**
     * Four ints per prop kind: width, height and frame count copied from its record, then the hit
     * code; a hit code of -1 means the kind has no image.
     */
    public int[] bonusTable;
    /**
     * Loop state: 0 countdown, 1 racing, 2 coasting after the finish, 3 results, 10 and 11 intro
     * pages, 250 pause; 255 or more ends the loop.
     * restartTimer copies phase into minLevel only while minLevel is -1, so the value from
     * before the first call is kept.
     */
    public static int phase;
    /**
     * Phase to return to when a pause or intro page ends; -1 once nothing is pending.
     */
    public static int minLevel;
    /**
     * Input bits: 1 and 2 steer, 4 drives the throttle or single-steps, 8 brakes, 0x20 pauses,
     * 0x40 starts a brake pulse, 0x80 quits.
     * Bit set of held inputs. Bits 1, 2, 4 and 8 follow the 4, 6, 2 and 8 keys (LEFT, RIGHT, UP,
     * DOWN); 64 and 32 come from fire-type keys, and 128 from a key sequence.
     */
    public static int idleCounter;
    /**
     * Interpolated ghost lateral offset for this frame, from the same frame >> 4 scale as the
     * samples.
     */
    public int bitsLeft;
    /**
     * Interpolated ghost distance, packed as distance << 6 plus substep; -1 until the first sample
     * is read.
     */
    public int bitPos;
    /**
     * Holds the layout number while a race is set up, then that number times 27, the start of its
     * layoutData record.
     */
    public static int sourceLength;
    /**
     * Layout number times 24, the start of its cellTable record.
     */
    public static int sourcePos;
    public int[] drawBuffer;
    public int[] activeBuffer;
    public int[] bufferB;
    /**
     * hintIdx, bitCount, bitMask, barHeight, leftIdx and rightIdx, together with counter, hold
     * offsets returned by decodeFrames into bufferB. Words +10 and +11 of those records are read
     * as width and height. For counter, leftIdx and rightIdx a negative value means the frame is
     * absent.
     */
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
    /**
     * Easing curve read at indices 0..255 during the panel slide; each entry is a fraction scaled
     * by 256, because the product with the distance is shifted right by 8.
     * Indexed from 0 to 255 by an angle that runRace keeps within ±65535 and shifts right by 8;
     * products with these entries are scaled back with >> 8.
     */
    public static int[] scaleTable;
    public static int[] accumTable;
    /**
     * Built at race start as 38 entries: ampTable falls from 255, colorTable rises with a floor of
     * 256, gainTable is 2^24 divided by the running sum of colorTable, flags grows by 40/256
     * per entry.
     */
    public static int[] ampTable;
    public static int[] gainTable;
    public static int[] colorTable;
    public static int[] flags;
    /**
     * Per-particle respawn delay in frames, decremented every frame while particles run.
     */
    public static int[] rateTable;
    public static String[] codeNames;
    public static int[] flagTable;
    public static int[] countTable;
    /**
     * Holds length-prefixed strings: the char at an offset gives the length and the text follows
     * it, as the title loop and the new String(chars, off + 1, chars[off]) calls read it.
     */
    public static char[] charBuffer;
    /**
     * Option tables: detailTable[t] is the number of choices, and detailTable[t + 1 + v] is the
     * char offset of the length-prefixed label for choice v.
     */
    public static int[] detailTable;
    public static int[] freqTableD;
    /**
     * Points for finishing positions 0 to 5 of a round in the series mode.
     */
    public static int[] bonusValues;
    /**
     * Page records, addressed by page offset pc: [0] item count, [1] title index (negative means
     * use countTable), [2] header text, [3] scroll offset, [4] background kind. Four-int entries
     * start at pc + 5: text, kind in the high 16 bits with an option table or target page in the
     * low 16, a state slot, and an action code. This method rewrites some entries while it runs.
     */
    public static int[] actionTable;
    /**
     * Ghost being raced against, in the same layout as ghostTrace; null when racing only against
     * the target times.
     */
    public static short[] ghostData;
    /**
     * Steering input from -256 to 256, moved by 32 per frame while a steer bit is held and eased
     * back by 16 per frame otherwise.
     */
    public int lastRecord;
    /**
     * Extra steering and grip that builds up by 8 per frame below speed 2048 up to 104, decays
     * above it, and is zeroed at standstill.
     */
    public int lastIndex;
    /**
     * Layout choice read from state[59]: 0 builds the rider, shadow, wheel, brake and dust
     * sprites, 1 builds the cockpit and swinging handle instead.
     */
    public static int mode;
    /**
     * Text shown with the target: the online ghost's entry in GameUtils.stringCache, or formatValue(257)
     * otherwise.
     */
    public static String fallbackText;
    public int currentTrack;
    public int[] keyBuffer;
    public static int[] mapArray;
    public static Random random;
    /**
     * When true, savePersistentData also writes the ghost data (ghostsPending) or the Records
     * table (active); both are cleared after each save.
     */
    public static boolean ghostsPending;
    public static boolean active;

    static {
        // Runs once per class load, before any constructor, so every instance sees these initial
        // values.
        CalraRel.classLoaded("bx");
        busy = false;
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
        active = false;
    }

    public Game2() {
    }

    public final void pausePlayback() {
        this.hideNotify();
    }

    public final void onResize(int width, int height) {
    }

    public final void prepare() {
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
        midlet.images[midlet.loadCount++] = image;
        return midlet.loadCount - 1;
    }

    public final int cloneImage(int sourceId, int offset, int length) {
        // The new id refers to the same Image object as sourceId, so both ids draw identical
        // pixels.
        midlet.images[midlet.loadCount++] = midlet.images[sourceId];
        return midlet.loadCount - 1;
    }

    public final int getImageWidth(int id) {
        return midlet.images[id].getWidth();
    }

    public final void truncateImages(int count) {
        // This does nothing unless the registry holds more than count images. For example, with 14
        // images, truncateImages(10) clears slots 10 onward, sets loadCount to 10 and the offset
        // index midlet.count to 20.
        if (midlet.loadCount > count) {
            for (int i = count; i < midlet.images.length; ++i) {
                // Every slot to the end of the array is cleared, not just those below the old
                // count, so no stale references stay behind.
                midlet.images[i] = null;
            }

            midlet.loadCount = count;
            midlet.count = count << 1;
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

    /*
     * Runs the game's menu system as one long method on the canvas. buildPage waits for the shared
     * busy flag and loads sprite frames into bufferB, then starts music chosen by the entry page.
     * After that it loops once per page. Each pass reads the page record at offset pc in actionTable,
     * rebuilds the node tree in nodeBuf, slides the content panel into place and then reads idleCounter
     * bits each frame until a selection changes pc. The method keeps a local return stack of page
     * offsets for back navigation and reads and writes game progress through the static state array.
     * It returns only when pc goes negative, or when page 62 finishes sliding in.
     */

	// Builds the menu page for the given action table entry, then runs its input loop
	// until the player leaves the menu system.
	public final int buildPage(int[] nodeBuf, int pc, int rowY) {
		// Returns -1 when an exit entry sets pc to -2, and 0 when pc becomes -1 or after page 62
		// has slid in. rowY is the panel's starting y and is updated to the final slide position,
		// so the next page slides on from there.
		int colX = 0;
		int selected = 0;
		// Points at the top used slot of returnStack, and each page pushes its pc by
		// pre-incrementing it. Pages that must not be returned to reset it to -1, or pop it by 2
		// or 3.
		int returnStackPtr = -1; // -1 = empty stack
		int hoverPlayer = -1;
		int pressPlayer = -1;
		int idlePlayer = -1;
		int editMode = 0;
		// First score row shown on page 690; -1 forces the page to recompute it.
		int visibleCount = -1;
		// Char position at which the next screen of long text on pages 625/638/651 continues; 0
		// restarts from the beginning.
		int nameIdx = 0;
		int scoreSlot = 0;
		int headerNode = -1;
		// Parallel arrays for selectable items: nodes[i] is the node of item i, and keys[i] is the
		// offset of its entry relative to pc + 5, so entry i sits at key 4*i.
		int[] nodes = new int[20];
		int[] keys = new int[20];
		int[] detailCtrl = new int[6];

		// Snapshot of state[12..16] divided by 8. Action 1 uses it to restore an upgrade level it
		// had toggled off.
		for (int w = 0; w < 5; w++) {
			detailCtrl[w] = state[12 + w] >> 3;
		}

		detailCtrl[5] = state[17];
		int firstNode = 0;
		// All text offsets below index midlet.chars, so it must point at charBuffer before any
		// text node is built.
		midlet.chars = charBuffer;
		// Stays 1 while the menu runs; every return path first sets it back to 0.
		loaded = 1;
		int[] returnStack = new int[16];

		// The glyph sheet is decoded only when the first word of bufferB is at most 1; otherwise
		// the existing hintIdx is reused.
		if (bufferB[0] <= 1) {
			while (busy) {
				Thread.yield();
			}

			GameUtils.openResource(2087808, 0);
			GameUtils.resetBuffer(bufferB, 0, false);
			hintIdx = GameUtils.decodeFrames(bufferB, RES_KERNING, -1, 917761);
		}

		while (busy) {
			Thread.yield();
		}

		// Entering at one of these five pages skips releasing players and reloading frames, so the
		// sprites and music already in place carry on.
		if (pc != 162 && pc != 179 && pc != 340 && pc != 552 && pc != 607) {
			releaseAllPlayers();
			while (busy) {
				Thread.yield();
			}
			GameUtils.openResource(2087808, 0);
			counter = GameUtils.decodeFrames(bufferB, RES_TITLE_IMAGE, -1, 917761);
			bitCount = GameUtils.decodeFrames(bufferB, RES_TITLE_ALT, -1, 917761);
			bitMask = GameUtils.decodeFrames(bufferB, RES_REGULAR_TURRET, -1, 917761);
			barHeight = GameUtils.decodeFrames(bufferB, RES_MULTI_TURRET, -1, 917761);
			leftIdx = GameUtils.decodeFrames(bufferB, -1, -1, 917761);
			rightIdx = GameUtils.decodeFrames(bufferB, -1, -1, 917761);

			while (busy) {
				Thread.yield();
			}

			while (busy) {
				Thread.yield();
			}

			// Music depends on the entry page. On page 366, if the failure player cannot be
			// created (negative handle), the idle player is created and played instead. idlePlayer
			// is kept so that action 2 on slot 44 can restart it.
			switch (pc) {
			case 276:
			case 496:
				playIfEnabled(createPlayer(RES_MUSIC), 1, 1);
				break;

			case 289:
			case 483:
				playIfEnabled(createPlayer(RES_VICTORY_MUSIC), 1, 1);
				break;

			case 366: {
				int failurePlayer = createPlayer(RES_FAILURE_MUSIC);
				playIfEnabled(failurePlayer, 1, 1);
				if (failurePlayer >= 0) {
					break;
				}
				idlePlayer = createPlayer(-1);
				playIfEnabled(idlePlayer, 1, 2);
				break;
			}

			default:
				idlePlayer = createPlayer(-1);
				playIfEnabled(idlePlayer, 1, 2);
				break;
			}
		}

		while (busy) {
			Thread.yield();
		}

		// -------- Core loop: 1 pass = 1 page

		int nodeBufBottom = nodeBuf[0];

		while (true) {

			midlet.index = 0;
			int scrollOffset = actionTable[pc + 3];
			GameUtils.resetBuffer(nodeBuf, nodeBufBottom, false);

			// A pc of -2 or lower, set by exit entries, returns -1; a pc of -1 returns 0.
			if (pc < -1) {
				loaded = 0;
				return -1;
			}

			if (pc < 0) {
				loaded = 0;
				return 0;
			}

			// Pages 0 and 188 act as roots, so the return stack is emptied before they push
			// themselves.
			if (pc == 0 || pc == 188) {
				returnStackPtr = -1;
			}

			// Setup visual base nodes: background and content panel

			int background = actionTable[pc + 4];
			int node0;
			// Kind 0 draws a full-screen rectangle in the colour flagTable[state[5]]. Kinds 1 to 3
			// try the counter, leftIdx and rightIdx frames in that order and fall through to the
			// next when a frame is missing, replacing background with that same colour. For
			// example, kind 2 with leftIdx -1 and rightIdx 5 uses the rightIdx frame. Any other
			// kind draws a rectangle whose colour is the kind value itself.
			switch (background) {
			case 0:
				node0 = GameUtils.allocRecord(nodeBuf, 655618);
				nodeBuf[node0 + 8] = width;
				nodeBuf[node0 + 9] = height;
				if (background != 0) {
					nodeBuf[node0 + 7] = background;
				} else {
					nodeBuf[node0 + 7] = flagTable[state[5]];
				}
				nodeBuf[node0 + 2] = -height;
				break;

			case 1:
				if (counter >= 0) {
					node0 = GameUtils.appendArray(nodeBuf, bufferB, counter);
					nodeBuf[node0 + 2] = -nodeBuf[node0 + 11];
					break;
				}
				background = flagTable[state[5]];
			case 2:
				if (leftIdx >= 0) {
					node0 = GameUtils.appendArray(nodeBuf, bufferB, leftIdx);
					nodeBuf[node0 + 2] = -nodeBuf[node0 + 11];
					break;
				}
				background = flagTable[state[5]];
			case 3:
				if (rightIdx >= 0) {
					node0 = GameUtils.appendArray(nodeBuf, bufferB, rightIdx);
					nodeBuf[node0 + 2] = -nodeBuf[node0 + 11];
					break;
				}
				background = flagTable[state[5]];
			default:
				node0 = GameUtils.allocRecord(nodeBuf, 655618);
				nodeBuf[node0 + 8] = width;
				nodeBuf[node0 + 9] = height;
				nodeBuf[node0 + 2] = -height;
				nodeBuf[node0 + 7] = background;
				break;
			}

			// Word 4 marks a node visible, so a negative colour from the default case leaves the
			// background hidden.
			if (background >= 0) {
				nodeBuf[node0 + 4] = 1;
			}

			// Node words as this method uses them: +1 x, +2 y, +4 visible, +5 link to node1, +7
			// colour or frame, +8/+9 size or text offset/length, +10 flags (64 focus, 24 or 17
			// alignment) or width, +11 height. The panel starts at rowY and is scrollOffset
			// shorter than the screen.
			int node1 = GameUtils.allocRecord(nodeBuf, 655618);
			nodeBuf[node0 + 5] = node1;
			nodeBuf[node1 + 2] = rowY;
			nodeBuf[node1 + 8] = width;
			nodeBuf[node1 + 9] = height - scrollOffset;
			nodeBuf[node1 + 7] = 16777215;
			nodeBuf[node1 + 4] = 1;

			int lastNode = 0;
			int glyphX = 8;

			// Title drawn with bitmap glyphs
			if (pc != 366) {
				int titleIdx = actionTable[pc + 1];

				if (titleIdx < 0) {
					titleIdx = countTable[state[5]];
				}

				// Each title character maps to a glyph frame by its position in the lowercased
				// alphabet string. Characters outside the string advance x by half the width of
				// the first glyph. For "ab", 'a' is placed at x 8 and 'b' at 8 plus the width of
				// frame 'a'.
				for (int c = 0; c < charBuffer[titleIdx]; c++) {
					int glyph = "abcdefghijklmnopqrstuvwxyz\u00fc\u00e9\u00e1\u00ed\u00ec\u00f3\u00e8\u00e7\u00f1\u00fa."
							.indexOf(Character.toLowerCase(charBuffer[titleIdx + c + 1]));
					if (glyph < 0) {
						glyphX += nodeBuf[firstNode + 10] >> 1;
					} else {
						lastNode = GameUtils.appendArray(nodeBuf, bufferB, hintIdx);

						if (c == 0) {
							firstNode = lastNode;
						}

						nodeBuf[lastNode + 5] = node1;
						nodeBuf[lastNode + 2] = -nodeBuf[lastNode + 11];
						nodeBuf[lastNode + 1] = glyphX;
						nodeBuf[lastNode + 7] = glyph;
						nodeBuf[lastNode + 4] = 1;
						glyphX += getImageWidth(nodeBuf[firstNode + 13] + glyph);
					}
				}
			}

			// Before page 62 is built, state[1] and state[2] are filled in: copied from state[9]
			// and state[7] when state[5] is 0, or drawn at random when it is 2. The chapter draw
			// repeats until it hits a set bit among the low three bits of state[58], so at least
			// one of them must be set.
			if (pc == 62) {
				if (state[5] == 0) {
					state[1] = state[9];
					state[2] = state[7];
				} else if (state[5] == 2) {
					state[0] = randomBelow(3);
					state[1] = randomBelow(2);

					int chapter;
					do {
						chapter = randomBelow(3);
					} while ((state[58] & 1 << chapter) == 0); // only unlocked chapters

					state[2] = chapter;
				}
			}

			// Choose the header text index

			int textIdx = actionTable[pc + 2];

			if (pc == 263) {
				textIdx = frequencyTableC[state[7]];
			}

			if (pc == 690 && scoreSlot >= 12) {
				textIdx = 789;
			}

			if (pc == 62) {
				if (state[5] == 0) {
					textIdx = 647;
				} else {
					textIdx = 664;
				}
			}

			int contentY = 2;

			if (textIdx >= 0) {
				headerNode = GameUtils.allocNode(nodeBuf, 8, 2, node1, textIdx, 6908003, 0, 1);
				// Content begins one text line plus 2 pixels below the header; without a header it
				// starts at 2.
				contentY = nodeBuf[headerNode + 2] + fontHeight + 2;
			}

			// On page 311, word 8 of the header node indexes midlet.names, and that string is
			// replaced with one of two texts, chosen by whether state[17] is above 60.
			if (pc == 311) {
				lastNode = nodeBuf[headerNode + 8];
				int healthText;
				if (state[17] > 60) {
					healthText = 1266;
				} else {
					healthText = 1250;
				}
				midlet.names[lastNode] = expandPercentCodes(new String(midlet.chars, healthText + 1,
						midlet.chars[healthText]));
			}

			int cursorNode = 0;
			int itemCount = 0;
			// The page is pushed before it is built. Back pops twice, so the target page pushes
			// itself into the same slot again: with stack [0,104,420] and pointer 2, back sets the
			// pointer to 1, loads pc 104 and leaves the pointer at 0.
			returnStackPtr++;
			returnStack[returnStackPtr] = pc;

			switch (pc) {
			case 62: {
				// Twelve 20-pixel boxes form two rows of six, centred on a 120-pixel span: with
				// width 176, cellX starts at 28. Even cells go on the upper row, odd cells on the
				// lower row, and x moves right after each odd cell.
				int cellX = width - 120 >> 1;
				rootIndex = nodeBuf[0];
				for (int cell = 0; cell < 12; cell++) {
					int box = GameUtils.allocRecord(nodeBuf, 655618);
					nodeBuf[box + 1] = cellX;
					if ((cell & 1) == 0) {
						nodeBuf[box + 2] = (height >> 1) - 20;
					} else {
						nodeBuf[box + 2] = height >> 1;
					}
					nodeBuf[box + 8] = 20;
					nodeBuf[box + 9] = 20;
					nodeBuf[box + 7] = 14540253;
					if ((cell & 1) == 1) {
						cellX += 20;
					}
				}
				break;
			}

			case 67:
			case 226: {
				// grid of seven level icons, three per row
				int top = contentY;
				// The gap splits the leftover width into four equal spaces around three icons:
				// width 176 with 40-pixel icons gives 14. y centres the three rows within the
				// scroll area.
				int gap = width - bufferB[bitCount + 10] * 3 >> 2;
				int rowStep = 4 + bufferB[bitCount + 11];
				int y = -scrollOffset + (scrollOffset - bufferB[hintIdx + 11] - rowStep * 3 - 4 >> 1);
				int icon = 0;
				int index = 0;
				do {
					int column = 0;
					int x = gap;
					while (column < 3 && x < width && index < 7) {
						icon = GameUtils.appendArray(nodeBuf, bufferB, bitCount);
						nodeBuf[icon + 1] = x;
						nodeBuf[icon + 2] = y;
						nodeBuf[icon + 5] = node1;
						// Icon frames are odd when unfocused; the focused item drops to the even
						// frame below it, as the decrement after this loop and the focus code
						// later do.
						nodeBuf[icon + 7] = 1 + (index << 1);
						nodeBuf[icon + 4] = 1;
						keys[itemCount] = index << 2;
						nodes[itemCount++] = icon;
						index++;
						column++;
						x += gap + bufferB[bitCount + 10];
					}
					y += rowStep;
				} while (index < 7);
				// The seventh icon is moved into the middle column. The back item gets key 28,
				// which is entry 7.
				nodeBuf[icon + 1] = gap + gap + bufferB[bitCount + 10];
				contentY = top + 3;
				keys[itemCount] = 28;
				nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, contentY, node1, 129, 6908003, 0, 1);
				this.activeBuffer = nodeBuf;
				nodeBuf[nodes[selected] + 7]--;
				break;
			}

			// One row per chapter. An entry whose bit in state[58] is clear gets action code 5,
			// which focus movement and selection skip; unlocked ones get 11. The back item uses
			// key 16, which is entry 4.
			case 104: {
				int iconWidth = bufferB[bitMask + 10];
				int slot = 0;
				int entry = 0;
				while (slot < 4) {
					int icon = GameUtils.appendArray(nodeBuf, bufferB, bitMask);
					nodeBuf[icon + 1] = 8;
					nodeBuf[icon + 2] = contentY;
					nodeBuf[icon + 5] = node1;
					nodeBuf[icon + 7] = (slot << 1) + 1;
					nodeBuf[icon + 4] = 1;
					keys[itemCount] = entry;
					nodes[itemCount++] = icon;
					// locked chapters cannot be selected
					if ((state[58] & 1 << slot) == 0) {
						actionTable[pc + entry + 8] = 5;
					} else {
						actionTable[pc + entry + 8] = 11;
					}
					GameUtils.allocNode(nodeBuf, 8 + iconWidth + 2, contentY + 2, node1, actionTable[pc + 5 + entry],
							2763294, 0, 1);
					contentY += bufferB[bitMask + 11];
					slot++;
					entry += 4;
				}
				contentY += 3;
				keys[itemCount] = 16;
				nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, contentY, node1, 129, 6908003, 0, 1);
				this.activeBuffer = nodeBuf;
				nodeBuf[nodes[selected] + 7]--;
				break;
			}

			// Page 474 also clears the return stack. Each ranking page reads six values from state
			// starting at base 18, 24 or 30.
			case 474:
				returnStackPtr = -1;
			case 217:
			case 302:
			case 465: {
				int[] order = { 0, 1, 2, 3, 4, 5 };
				int base = 0;
				switch (pc) {
				case 217:
					base = 18;
					break;
				case 302:
					base = 24;
					break;
				case 465:
				case 474:
					base = 30;
					break;
				default:
					break;
				}
				int pos = 0;
				while (true) {
					// sort the six entries by their value
					if (state[base + order[pos]] > state[base + order[pos + 1]]) {
						int swap = order[pos];
						order[pos] = order[pos + 1];
						order[pos + 1] = swap;
						pos = 0;
					} else {
						pos++;
					}
					if (pos >= 5) {
						int y = contentY + 3;
						for (int rank = 0; rank < 6; rank++) {
							int entry;
							// Base 30 lists the entries from largest to smallest, and the other
							// bases from smallest to largest. Entry 0 takes its name from
							// formatValue(300) and a highlight colour; the others take auxStringOffsets.
							if (base == 30) {
								entry = order[5 - rank];
							} else {
								entry = order[rank];
							}
							int align;
							int color;
							if (entry == 0) {
								align = 0;
								color = 3677460;
							} else {
								align = 0;
								color = 9202534;
							}
							GameUtils.allocNode(nodeBuf, 8, y, node1, 1138 + rank * 3, color, align, 1);
							if (entry == 0) {
								GameUtils.allocTextNode(nodeBuf, 30, y, node1, formatValue(300), color, 0, 1);
							} else {
								GameUtils.allocNode(nodeBuf, 30, y, node1, auxStringOffsets[entry], color, 0, 1);
							}
							GameUtils.allocTextNode(nodeBuf, width - 8, y, node1, formatValue(base + entry), color, 24, 1);
							y += fontHeight + 1;
						}
						// The only selectable item is the one at entry 0. Focus is shown by flag
						// 64 in word 10 and the colour 2763294.
						keys[0] = 0;
						nodes[0] = GameUtils.allocNode(nodeBuf, 8, y, node1, 430, 6908003, 0, 1);
						itemCount = 1;
						this.activeBuffer = nodeBuf;
						int focus = nodes[selected];
						nodeBuf[focus + 10] = 64;
						nodeBuf[focus + 7] = 2763294;
						break;
					}
				}
				break;
			}

			// Page 375 clears state[61] and falls into 420, which starts focus at item 7. Both
			// then build the generic list.
			case 375:
				state[61] = 0;
			case 420:
				selected = 7;
			default: {
				int y = contentY + 3;

				if (pc == 129) {
					// On page 129 an image cursor shows frame 3*state[2], and focus moves later
					// shift it by the selected row.
					cursorNode = GameUtils.appendArray(nodeBuf, bufferB, barHeight);
					nodeBuf[cursorNode + 1] = 85;
					nodeBuf[cursorNode + 2] = y;
					nodeBuf[cursorNode + 5] = node1;
					nodeBuf[cursorNode + 7] = 3 * state[2];
					nodeBuf[cursorNode + 4] = 1;
				}

				int item = 0;
				int entry = 0;

				// Each action entry is 4 ints: [text, style|table, slot, status]
				while (item < actionTable[pc + 0]) {
					// The entry kind is the high half of word 1. 0x20000 is a label plus a value
					// text taken from its option table by the state slot (page 311 uses the slot
					// divided by 8). 0x60000 adds a value on the previous line. 0x80000 adds a
					// blank line. 0x90000 centres a label. 0xA0000 only reserves a line.
					switch (actionTable[pc + 5 + entry + 1] & ~0xffff) {
					case 131072: {
						// Entry 446 is enabled (code 2) only when state[5] is 1 and ditherEnabled
						// is set; otherwise it is disabled and gets no value node.
						if (actionTable[pc + 5 + entry] == 446) {
							if (state[5] != 1 || !ditherEnabled) {
								actionTable[pc + 5 + entry + 3] = 5;
								break;
							}
							actionTable[pc + 5 + entry + 3] = 2;
						}
						colX = 8;
						GameUtils.allocNode(nodeBuf, colX, y, node1, actionTable[pc + 5 + entry], 6908003, 0, 1);
						lastNode = GameUtils.allocRecord(nodeBuf, 721156);
						nodeBuf[lastNode + 1] = 85;
						nodeBuf[lastNode + 2] = y;
						nodeBuf[lastNode + 5] = node1;
						if (pc == 311) {
							nodeBuf[lastNode + 8] = detailTable[(actionTable[pc + 5 + entry + 1] & 0xffff) + 1
									+ (state[actionTable[pc + 5 + entry + 2] & 0xff] >> 3)];
						} else {
							nodeBuf[lastNode + 8] = detailTable[(actionTable[pc + 5 + entry + 1] & 0xffff) + 1
									+ state[actionTable[pc + 5 + entry + 2] & 0xff]];
						}
						// Word 9 takes the string length from its prefix char, and word 8 then
						// steps past the prefix to the first character.
						nodeBuf[lastNode + 9] = midlet.chars[nodeBuf[lastNode + 8]];
						nodeBuf[lastNode + 8]++;
						nodeBuf[lastNode + 7] = 6908003;
						nodeBuf[lastNode + 4] = 1;
						// On screens 128 pixels wide or narrower, page 129 right-aligns values at
						// the right edge (flag 24) instead of placing them at x 85.
						if (pc == 129 && width <= 128) {
							nodeBuf[lastNode + 1] = width - 1;
							nodeBuf[lastNode + 10] = 24;
						}
						break;
					}

					case 393216:
						// The first extra value goes to the middle of the screen, and later ones
						// move right by one 'w' width plus 1. y backs up a line so the value
						// shares its label's row.
						if (colX < (width >> 1) - 4) {
							colX = (width >> 1) - 4;
						} else {
							colX += font.charWidth('w') + 1;
						}
						y -= fontHeight + 1;
						lastNode = GameUtils.allocNode(nodeBuf, colX, y, node1, actionTable[pc + 5 + entry], 6908003, 17, 1);
						nodeBuf[lastNode + 8] = detailTable[(actionTable[pc + 5 + entry + 1] & 0xffff) + 1
								+ state[actionTable[pc + 5 + entry + 2] & 0xff]] + 1;
						nodeBuf[lastNode + 9] = midlet.chars[detailTable[(actionTable[pc + 5 + entry + 1] & 0xffff) + 1
								+ state[actionTable[pc + 5 + entry + 2] & 0xff]]];
						break;

					case 524288:
						y += fontHeight + 1;
						break;

					case 589824:
						lastNode = GameUtils.allocNode(nodeBuf, width >> 1, y, node1, actionTable[pc + 5 + entry], 6908003,
								17, 1);
						y--;
						break;

					case 655360:
						break;

					default:
						colX = 8;
						lastNode = GameUtils.allocNode(nodeBuf, 8, y, node1, actionTable[pc + 5 + entry], 6908003, 0, 1);

						if (pc == 188 && item == 1) {
							// Page 188 adds a rank label from state[10] beside item 1, and beside
							// item 3 the text for the largest of state[12..16] divided by 8.
							GameUtils.allocNode(nodeBuf, 85, y, node1, 1138 + state[10] * 3, 6908003, 0, 1);
						}

						if (pc == 188 && item == 3) {
							int max = state[12];
							if (state[13] > max) {
								max = state[13];
							}
							if (state[14] > max) {
								max = state[14];
							}
							if (state[16] > max) {
								max = state[16];
							}
							if (state[15] > max) {
								max = state[15];
							}
							GameUtils.allocNode(nodeBuf, 85, y, node1, freqTableD[max >> 3], 6908003, 0, 1);
						}
						break;
					}

					y += fontHeight + 1;

					// only entries below this style can be selected
					if (actionTable[pc + 5 + entry + 1] < 458752) {
						keys[itemCount] = entry;
						nodes[itemCount++] = lastNode;
					}
					item++;
					entry += 4;
				}

				this.activeBuffer = nodeBuf;
				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;
				break;
			}

			case 573:
			case 803: {
				if (pc == 573) {
					// Levels are numbered state[1] + 3*state[2], 24 ints each: state[1] 2 and
					// state[2] 1 give level 5 at offset 120. Page 803 always uses level 12.
					sourceLength = state[1] + state[2] * 3;
					sourcePos = sourceLength * 24;
				} else {
					sourceLength = 12;
					sourcePos = sourceLength * 24;
					if (state[5] != 4) {
						returnStackPtr = -1;
					}
				}

				int y = contentY + 3;

				// The banner is drawn only when at least 11 lines fit and fadeEnabled is set. With
				// height 208 and fontHeight 16, (208-7)/17 is 11, so it fits. fadeEnabled is then
				// cleared, so the banner appears only once.
				if ((height - 7) / (fontHeight + 1) >= 11 && state[5] != 4 && fadeEnabled) {
					if (state[65] >= 0 && state[65] <= 3) {
						GameUtils.allocNode(nodeBuf, width >> 1, y, node1, 681, 3677460, 17, 1);
					} else {
						GameUtils.allocNode(nodeBuf, width >> 1, y, node1, 699, 3677460, 17, 1);
					}
					y += fontHeight + 4;
				}

				fadeEnabled = false;

				// Three two-line rank rows; the rank equal to state[65] is highlighted, and
				// state[65] is then reset to -1 so the highlight is not repeated.
				for (int rank = 0; rank < 3; rank++) {
					int align;
					int color;
					if (rank == state[65]) {
						align = 0;
						color = 3677460;
					} else {
						align = 0;
						color = 9202534;
					}
					GameUtils.allocNode(nodeBuf, 11, y, node1, 1138 + rank * 3, color, align, 1);
					GameUtils.allocTextNode(nodeBuf, 29, y, node1, formatValue(257 + rank), color, align, 1);
					int nextY = y + (fontHeight + 1);
					GameUtils.allocTextNode(nodeBuf, 29, nextY, node1, formatValue(264 + rank), color, align, 1);
					GameUtils.allocTextNode(nodeBuf, width - 8 - 3, nextY, node1, formatValue(260 + rank), color,
							align | 0x10 | 8, 1);
					y = nextY + (fontHeight + 1);
				}

				state[65] = -1;
				itemCount = 0;

				// An extra entry-0 item appears when a ghost exists for this level on page 573, or
				// when bit 0x80 of state[58] is set on page 803.
				if (true & ditherEnabled) {
					if (pc == 573) {
						int level = state[2] * 3 + state[1];
						if (ghostCache[level] != null) {
							keys[itemCount] = 0;
							nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 488, 6908003, 0, 1);
							y += fontHeight + 1;
						}
					} else if (pc == 803 && (state[58] & 0x80) != 0) {
						keys[itemCount] = 0;
						nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 488, 6908003, 0, 1);
						y += fontHeight + 1;
					}
				}

				keys[itemCount] = 4;

				// The last item is entry 1. When state[5] is 1 it becomes "go to page 104"
				// (0x10000 | 104) and the stack drops two pages; otherwise it is a back entry.
				switch (state[5]) {
				case 1:
					nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 430, 6908003, 0, 1);
					actionTable[pc + 5 + 4 + 1] = 65640;
					returnStackPtr -= 2;
					if (returnStackPtr < -1) {
						returnStackPtr = -1;
					}
					break;
				default:
					nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 129, 6908003, 0, 1);
					actionTable[pc + 5 + 4 + 1] = 196608;
					break;
				}

				this.activeBuffer = nodeBuf;
				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;
				break;
			}

			case 616: {
				int y = contentY + 3;
				int second;
				// Each label stays paired with its value, and only the order of the pairs changes:
				// the 300/62 pair comes first when state[62] < state[6], otherwise the 301/6 pair
				// leads.
				if (state[62] < state[6]) {
					second = 0;
				} else {
					second = 1;
				}

				GameUtils.allocNode(nodeBuf, 8, y, node1, 1138, 9202534, 0, 1);
				GameUtils.allocTextNode(nodeBuf, 30, y, node1, formatValue(300 + second), 9202534, 0, 1);

				if (second == 0) {
					GameUtils.allocTextNode(nodeBuf, width - 8, y, node1, formatValue(62), 9202534, 24, 1);
				} else {
					GameUtils.allocTextNode(nodeBuf, width - 8, y, node1, formatValue(6), 9202534, 24, 1);
				}

				int nextY = y + (fontHeight + 1);

				GameUtils.allocNode(nodeBuf, 8, nextY, node1, 1141, 9202534, 0, 1);
				GameUtils.allocTextNode(nodeBuf, 30, nextY, node1, formatValue(301 - second), 9202534, 0, 1);

				if (second == 1) {
					GameUtils.allocTextNode(nodeBuf, width - 8, nextY, node1, formatValue(62), 9202534, 24, 1);
				} else {
					GameUtils.allocTextNode(nodeBuf, width - 8, nextY, node1, formatValue(6), 9202534, 24, 1);
				}

				int backY = nextY + (fontHeight + 1);

				keys[0] = 0;
				nodes[0] = GameUtils.allocNode(nodeBuf, 8, backY, node1, 430, 6908003, 0, 1);
				itemCount = 1;
				this.activeBuffer = nodeBuf;
				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;
				break;
			}

			case 625:
			case 638:
			case 651: {
				// long text, shown one page at a time
				int top = contentY;
				// layoutText fills the free height starting from nameIdx and returns a nonzero
				// continuation when text is left over.
				int remaining = GameUtils.layoutText(nodeBuf, 11, top, width - 8 - 8,
						height - top - scrollOffset - 4 - fontHeight, node1, actionTable[pc + 5], nameIdx, 9202534, 0, 1);

				int backY = height - fontHeight - 4;

				keys[0] = 4;
				// The back item is passed 0 where other items pass node1, and it sits at the
				// bottom of the screen.
				nodes[0] = GameUtils.allocNode(nodeBuf, 8, backY, 0, 430, 6908003, 0, 1);
				itemCount = 1;
				this.activeBuffer = nodeBuf;
				selected = 0;
				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;

				// When all the text fits, entry 1 becomes a go-to to page 33 or page 651. When
				// text remains, it points back at this same page, so selecting it rebuilds the
				// page from remaining - 1.
				if (remaining == 0) {
					if (pc == 638 && ditherEnabled) {
						actionTable[pc + 5 + 5] = 66187;
					} else {
						actionTable[pc + 5 + 5] = 65569;
					}
					nameIdx = 0;
					break;
				}
				actionTable[pc + 5 + 5] = 0x10000 | pc;
				nameIdx = remaining - 1;
				break;
			}

			case 690: {
				int count = GameUtils.intBuffer.length;

				// The second screen (rows 5 onward) opens automatically only if extraSlots is
				// clear, there are more than 5 scores, state[5] is 0 or 1 and the own rank
				// (lastResourceId, 1-based) is past 5. For example, with 8 scores and visibleCount
				// 5, rows 5-7 are shown.
				if (visibleCount < 0) {
					if (!extraSlots && count > 5 && (state[5] == 1 || state[5] == 0) && GameUtils.lastResourceId > 5) {
						visibleCount = 5;
					} else {
						visibleCount = 0;
					}
				}

				if (visibleCount == 0 && count > 5) {
					count = 5;
				}

				int y = contentY + 3;

				// An empty table shows one message, disables entries 0 and 11 and sets state[66]
				// to 1, which action 15 later checks.
				if (GameUtils.intBuffer.length == 0) {
					GameUtils.allocNode(nodeBuf, 11, y, node1, 459, 9202534, 0, 1);
					actionTable[pc + 6] = 458752;
					actionTable[pc + 8] = 5;
					y += fontHeight + 3;
					actionTable[pc + 48] = 5;
					state[66] = 1;
				} else {
					for (int entry = visibleCount; entry < count; entry++) {
						int align;
						int color;
						if (!extraSlots && entry == GameUtils.lastResourceId - 1) {
							align = 0;
							color = 3677460;
						} else {
							align = 0;
							color = 9202534;
						}

						int rankNode = GameUtils.allocNode(nodeBuf, 11, y, node1, 1138 + entry * 3, color, align, 1);

						// With state[5] 1 and extraSlots set, each row becomes selectable, with
						// action 130 and a go-to to page 62.
						if (state[5] == 1 && extraSlots) {
							keys[itemCount] = entry << 2;
							nodes[itemCount++] = rankNode;
							actionTable[pc + 6 + (entry << 2)] = 65598;
							actionTable[pc + 8 + (entry << 2)] = 130;
						}

						GameUtils.allocTextNode(nodeBuf, 29, y, node1, GameUtils.stringCache[entry], color, align, 1);
						GameUtils.allocTextNode(nodeBuf, width - 8 - 3, y, node1, formatTime(GameUtils.intBuffer[entry]),
								color, align | 0x10 | 8, 1);
						y += fontHeight + 1;
					}

					y += 3;

					// The toggle item (entry 10, action 132) exists only when there are more than
					// 5 scores, and its label depends on which half is showing.
					if (GameUtils.intBuffer.length > 5) {
						actionTable[pc + 48] = 132;
						keys[itemCount] = 40;
						if (visibleCount <= 0) {
							nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 160, 6908003, 0, 1);
						} else {
							nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 170, 6908003, 0, 1);
						}
						y += fontHeight + 1;
					} else {
						actionTable[pc + 48] = 5;
					}
				}

				keys[itemCount] = 44;
				nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 129, 6908003, 0, 1);

				// The final item is entry 11. When state[5] is 1 it goes to page 129 and the stack
				// drops three pages; otherwise it goes back with the stack two pages shorter.
				// Focus starts at the first item in the first case and at the last item otherwise.
				if (state[5] == 1) {
					actionTable[pc + 5 + 44 + 1] = 65665;
					returnStackPtr -= 3;
					if (returnStackPtr < -1) {
						returnStackPtr = -1;
					}
				} else {
					returnStackPtr -= 2;
					if (returnStackPtr < -1) {
						returnStackPtr = -1;
					}
					actionTable[pc + 5 + 44 + 1] = 196608;
				}

				this.activeBuffer = nodeBuf;

				if (state[5] == 1) {
					selected = 0;
				} else {
					selected = itemCount - 1;
				}

				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;
				break;
			}
			}

			// Slide the panel in, then handle input until the page changes

			int animating = 1;
			int step = 0;
			// The panel eases from its current y toward scrollOffset. step grows by 26 per frame,
			// so it takes 10 eased frames (steps 0-234) and then a snap at step 260. Input is
			// ignored until the slide ends.
			int distance = nodeBuf[node1 + 2] - scrollOffset;
			int optionTable = contentY;

			while (true) {
				frameStart = System.currentTimeMillis();

				if (nodeBuf[node1 + 2] - scrollOffset != 0 && animating != 0) {
					if (step >= 256) {
						nodeBuf[node1 + 2] = rowY - distance;
					} else {
						nodeBuf[node1 + 2] = rowY - (scaleTable[step] * distance >> 8);
					}
					step += 26;
					nodeBuf[node1 + 9] = height - nodeBuf[node1 + 2];
				} else {
					animating = 0;
					rowY = nodeBuf[node1 + 2];

					if (pc == 62) {
						loaded = 0;
						return 0;
					}

					// Pages 664 and 743 poll GameUtils.state each frame: a negative value moves to
					// 673 or 752, and 3 moves to 743 (after setting the user id) or 690. Any other
					// value keeps waiting.
					if (pc == 664) {
						if (GameUtils.state < 0) {
							idleCounter = 0;
							pc = 673;
							break;
						}
						if (GameUtils.state == -3) {
							idleCounter = 0;
							pc = 573;
							break;
						}
						if (GameUtils.state == 3) {
							idleCounter = 0;
							visibleCount = -1;
							GameUtils.setUserId(codeNames[scoreSlot]);
							pc = 743;
							break;
						}
					} else if (pc == 743) {
						if (GameUtils.state < 0) {
							idleCounter = 0;
							pc = 752;
							break;
						}
						if (GameUtils.state == -3) {
							idleCounter = 0;
							pc = 0;
							break;
						}
						if (GameUtils.state == 3) {
							idleCounter = 0;
							pc = 690;
							break;
						}
					}

					int target = -1;

					// Bits 1 and 2 step by one item and bits 4 and 8 by one line; each handled bit
					// is cleared so that one press moves once. In the grid, down from 4 reaches
					// the centred icon 6, and down from 3, 5 or 6 reaches the back item 7.
					switch (pc) {
					case 67:
						if ((idleCounter & 1) != 0) {
							if (selected > 0) {
								target = selected - 1;
							}
							idleCounter &= ~1;
						}
						if ((idleCounter & 2) != 0) {
							if (selected < itemCount - 1) {
								target = selected + 1;
							}
							idleCounter &= ~2;
						}
						if ((idleCounter & 4) != 0) {
							if (selected > 6) {
								target = selected - 1;
							} else if (selected == 6) {
								target = 4;
							} else if (selected >= 3) {
								target = selected - 3;
							}
							idleCounter &= ~4;
						}
						if ((idleCounter & 8) != 0) {
							if (selected < 3) {
								target = selected + 3;
							} else if (selected == 4) {
								target = 6;
							} else if (selected == 6 || selected == 3 || selected == 5) {
								target = 7;
							}
							idleCounter &= ~8;
						}
						break;

					case 375:
					case 420: {
						// In edit mode, bits 1/2 move across items 1-6, and bits 4/8 cycle the
						// focused option's value, wrapping at both ends of its table. Select
						// leaves edit mode to item 0 as soon as any of the six slots differs from
						// the last choice of the current table, and its bit is cleared so the
						// generic select below does not run.
						if (editMode != 0) {
							if ((idleCounter & 1) != 0) {
								if (selected > 1) {
									target = selected - 1;
								}
								idleCounter &= ~1;
							}
							if ((idleCounter & 2) != 0) {
								if (selected < 6) {
									target = selected + 1;
								}
								idleCounter &= ~2;
							}
							if (target < 0) {
								// cycle the value of the focused option
								int entryBase = pc + 5 + keys[selected];
								int slot = actionTable[entryBase + 2];
								optionTable = actionTable[entryBase + 1] & 0xffff;
								int value = state[slot];
								if ((idleCounter & 4) != 0) {
									if (value > 0) {
										value--;
									} else {
										value = detailTable[optionTable] - 1;
									}
									idleCounter &= ~4;
								}
								if ((idleCounter & 8) != 0) {
									if (value < detailTable[optionTable] - 1) {
										value++;
									} else {
										value = 0;
									}
									idleCounter &= ~8;
								}
								state[slot] = value;
								nodeBuf[nodes[selected] + 8] = detailTable[1 + optionTable + value] + 1;
								nodeBuf[nodes[selected] + 9] = midlet.chars[detailTable[1 + optionTable + value]];
							}
							if ((idleCounter & 0x40) != 0) {
								int slot;
								if (pc == 375) {
									slot = 46;
								} else {
									slot = 52;
								}
								int end = slot + 6;
								for (; slot < end; slot++) {
									if (state[slot] != detailTable[optionTable] - 1) {
										target = 0;
										editMode = 0;
										break;
									}
								}
								idleCounter &= ~0x40;
							}
						} else {
							// Outside edit mode, up from items 1-7 jumps to item 0 and down from
							// item 0 jumps to item 7.
							if ((idleCounter & 4) != 0) {
								if (selected <= 7 && selected != 0) {
									target = 0;
								} else if (selected > 0) {
									target = selected - 1;
								}
								idleCounter &= ~4;
							}
							if ((idleCounter & 8) != 0) {
								if (selected == 0) {
									target = 7;
								} else if (selected < itemCount - 1) {
									target = selected + 1;
								}
								idleCounter &= ~8;
							}
						}
						break;
					}

					default:
						if ((idleCounter & 4) != 0) {
							if (selected > 0) {
								target = selected - 1;
							}
							idleCounter &= ~4;
						}
						if ((idleCounter & 8) != 0) {
							if (selected < itemCount - 1) {
								target = selected + 1;
							}
							idleCounter &= ~8;
						}
						break;
					}

					// Select pressed: run the focused entry's action
					if ((idleCounter & 0x40) != 0) {
						// The entry's action code (word 3) runs first. Codes that set entry to -1
						// have already chosen the next page; the rest fall through to the kind in
						// word 1, which handles navigation.
						int entry = pc + 5 + keys[selected];
						playIfEnabled(pressPlayer, 1, 1);

						switch (actionTable[entry + 3]) {
						case 1: {
							int slot = actionTable[entry + 2];
							entry = actionTable[entry + 1] & 0xffff;
							int value = state[slot] >> 3;
							int health = state[17];
							int[] costs = { 25, 17, 14, 18, 9 };
							// Toggles an upgrade only when its snapshot level is nonzero. Turning
							// it on spends costs[selected] from state[17], and turning it off
							// refunds it. With detailCtrl 2, value goes 0 to 16 and health drops
							// by the item's cost, and the header text is then rebuilt.
							if (detailCtrl[slot - 12] != 0) {
								if (value == 0) {
									int upgrade = detailCtrl[slot - 12];
									health -= costs[selected];
									value = upgrade << 3;
								} else {
									health += costs[selected];
									value = 0;
								}
							}
							state[slot] = value;
							nodeBuf[nodes[selected] + 8] = detailTable[1 + entry + (value >> 3)] + 1;
							nodeBuf[nodes[selected] + 9] = midlet.chars[detailTable[1 + entry + (value >> 3)]];
							state[17] = health;
							int nameSlot = nodeBuf[headerNode + 8];
							int healthText;
							if (health > 60) {
								healthText = 1266;
							} else {
								healthText = 1250;
							}
							midlet.names[nameSlot] = expandPercentCodes(new String(midlet.chars, healthText + 1,
									midlet.chars[healthText]));
							break;
						}

						case 2: {
							int slot = actionTable[entry + 2];
							optionTable = actionTable[entry + 1] & 0xffff;
							int value = state[slot];
							value++;
							if (value >= detailTable[optionTable]) {
								value = 0;
							}
							state[slot] = value;
							// Changing slot 44 restarts the players, and the idle music resumes
							// only when the value wraps back to 0.
							if (slot == 44) {
								resetPlayers();
								if (value == 0 && idlePlayer >= 0) {
									playIfEnabled(idlePlayer, 10, 1);
								}
							}
							nodeBuf[nodes[selected] + 8] = detailTable[1 + optionTable + value] + 1;
							nodeBuf[nodes[selected] + 9] = midlet.chars[detailTable[1 + optionTable + value]];
							break;
						}

						case 3:
							// Clears state[7..43] and starts at page 509 or 375, depending on bit
							// 0x10.
							for (int k = 0; k < 37; k++) {
								state[7 + k] = 0;
							}
							if ((state[58] & 0x10) != 0) {
								pc = 509;
							} else {
								pc = 375;
							}
							returnStackPtr = -1;
							entry = -1;
							break;

						case 4:
							// Progress is wiped when state[8] is at least 2 or state[7] exceeds 3.
							// A fresh state (slots 7, 8 and 9 all 0) goes to the start page;
							// otherwise it goes to page 349.
							if (state[8] >= 2 || state[7] > 3) {
								for (int k = 8; k < 30; k++) {
									state[k] = 0;
								}
								if (state[7] > 3) {
									for (int k = 0; k < 37; k++) {
										state[7 + k] = 0;
									}
								}
							}
							state[5] = 0;
							if (state[8] == 0 && state[7] == 0 && state[9] == 0) {
								if ((state[58] & 0x10) != 0) {
									pc = 509;
								} else {
									pc = 375;
								}
							} else {
								pc = 349;
							}
							entry = -1;
							break;

						case 5:
							entry = -1;
							target = -1;
							break;

						case 6:
							state[9] = 2;
							state[8] = 1;
							state[24] = 999999;
							state[18] = 999999;
							state[6] = 999999;
							state[10] = 6;
							break;

						case 7:
							state[5] = 5;
							break;

						case 8:
							switch (state[5]) {
							case 0:
								pc = 67;
								for (int k = 0; k < 6; k++) {
									state[36 + k] = state[46 + k];
								}
								break;
							default:
								pc = 67;
								break;
							}
							entry = -1;
							break;

						case 9:
							// Stores the pick in state[3] and branches on state[5]. Value 3
							// collects two picks into state[3] and state[4] through state[61],
							// returning to page 420 after the first and going on to 104 after the
							// second.
							switch (state[5]) {
							case 0:
								state[3] = selected;
								pc = 263;
								break;
							case 1:
								state[3] = selected;
								pc = 104;
								break;
							case 2:
								state[3] = selected;
								pc = 62;
								break;
							case 3:
								state[3 + state[61]] = selected;
								if (++state[61] > 1) {
									state[61] = 0;
									pc = 104;
									break;
								}
								pc = 420;
								break;
							case 4:
								state[3] = selected;
								pc = 573;
								sourcePos = 129;
								break;
							default:
								pc = 104;
								break;
							}
							entry = -1;
							break;

						case 10:
							state[1] = selected;
							if (state[5] == 4) {
								pc = 573;
							} else {
								pc = 62;
							}
							entry = -1;
							break;

						case 11:
							state[2] = selected;
							if (selected == 4) {
								pc = 0;
							} else if (state[5] == 4) {
								pc = 586;
							} else {
								pc = 129;
							}
							entry = -1;
							break;

						case 12:
							if (state[8] > 1) {
								pc = 465;
							} else {
								pc = 188;
							}
							entry = -1;
							break;

						case 13:
							if (state[8] < 2) {
								pc = 188;
							} else {
								for (int k = 8; k < 30; k++) {
									state[k] = 0;
								}
								if (state[7] > 3) {
									fadeEnabled = true;
									pc = 803;
								} else {
									pc = 263;
								}
							}
							entry = -1;
							break;

						case 15:
							state[1] = selected;
							visibleCount = -1;
							if (state[5] == 1 && state[66] == 0) {
								int level = state[2] * 3 + state[1];
								visibleCount = -1;
								GameUtils.setUserId(codeNames[level]);
								pc = 743;
								extraSlots = true;
							} else {
								pc = 62;
							}
							entry = -1;
							break;

						case 16:
							returnStackPtr = -1;
							break;

						case 17:
							if (editMode == 1) {
								editMode = 0;
								target = 0;
								break;
							}
							target = 1;
							editMode = 1;
							break;

						case 128:
							if (pc == 573) {
								int level = state[2] * 3 + state[1];
								scoreSlot = level;
								String ghost = null;
								// The ghost string takes (first short * 2) + 5 chars of the cached
								// data, one char per short.
								if (ghostCache[level] != null) {
									StringBuffer buffer = new StringBuffer();
									int length = (ghostCache[level][0] << 1) + 5;
									for (int k = 0; k < length; k++) {
										buffer.append((char) ghostCache[level][k]);
									}
									ghost = buffer.toString();
								}
								GameUtils.setPendingScore(cellTable[level * 8 * 3 + 7], formatValue(257), codeNames[level], ghost);
							} else {
								int level = 12;
								scoreSlot = level;
								GameUtils.setPendingScore(cellTable[level * 8 * 3 + 7], formatValue(257), null, null);
								extraSlots = false;
							}
							pc = 664;
							entry = -1;
							break;

						case 130:
							extraSlots = false;
							activeIndex = selected + visibleCount;
							state[66] = 0;
							break;

						case 131: {
							visibleCount = -1;
							int level = state[2] * 3 + state[1];
							GameUtils.setUserId(codeNames[level]);
							pc = 743;
							entry = -1;
							break;
						}

						case 132:
							// Flips between the first and second screen of scores and rebuilds
							// page 690. Popping one slot keeps the stack from growing on each
							// flip.
							if (visibleCount == 0) {
								visibleCount = 5;
							} else {
								visibleCount = 0;
							}
							pc = 690;
							if (--returnStackPtr < -1) {
								returnStackPtr = -1;
							}
							entry = -1;
							break;

						default:
							break;
						}

						if (entry >= 0) {
							switch (actionTable[entry + 1] & ~0xffff) {
							case 65536: {
								// go to the page named by the entry
								pc = actionTable[entry + 1] & 0xffff;
								int slot = actionTable[entry + 2];
								entry = -1;
								target = -1;
								// A positive slot saves the selected index into state before the
								// jump.
								if (slot > 0) {
									state[slot] = selected;
								}
								selected = 0;
								break;
							}

							case 196608:
								// back to the previous page
								if (pc == 104 && state[5] == 3) {
									state[61] = 1;
								}
								if (pc == 420) {
									state[61] = 0;
								}
								// Drops the current page, reads the previous one, and drops it
								// too, since it pushes itself again when rebuilt; with nothing to
								// return to it goes to page 0.
								if (returnStackPtr > 0) {
									returnStackPtr--;
									pc = returnStack[returnStackPtr];
									returnStackPtr--;
								} else {
									pc = 0;
								}
								selected = 0;
								entry = -1;
								target = -1;
								break;

							case 262144:
								pc = -2;
								target = -1;
								entry = -1;
								break;

							case 327680: {
								pc = -1;
								target = -1;
								int slot = actionTable[entry + 2];
								entry = -1;
								if (slot >= 0) {
									state[slot] = selected;
								}
								break;
							}

							default:
								break;
							}
						} else {
							selected = 0;
						}

						idleCounter &= ~0x40;

						// A page change leaves the frame loop so the outer loop rebuilds from the
						// new pc.
						if (entry < 0) {
							break; // the page has changed
						}
					}

					// Move the focus, skipping disabled entries
					if (target >= 0) {
						int direction = 1;
						if (target < selected) {
							direction = -1;
						}

						// Skips disabled entries (code 5) in the direction of travel. Running off
						// either end resets the target to the current item, and the break below
						// then leaves the frame loop, so the page is rebuilt.
						while (actionTable[pc + 5 + keys[target] + 3] == 5) {
							target += direction;
							if (target < itemCount && target >= 0) {
								continue;
							}
							target = selected;
						}

						if (target == selected) {
							break;
						}

						playIfEnabled(hoverPlayer, 1, 1);

						int oldNode = nodes[selected];
						// Text value records (type 721156) show focus with flag 0x40 and a colour
						// change; image items return to their odd frame.
						if (nodeBuf[oldNode] == 721156) {
							nodeBuf[oldNode + 10] = nodeBuf[oldNode + 10] & ~0x40;
							nodeBuf[oldNode + 7] = 6908003;
						} else {
							nodeBuf[oldNode + 7] = nodeBuf[oldNode + 7] | 1;
						}

						selected = target;

						if (actionTable[pc + 5 + keys[selected] + 3] != 5) {
							// On page 129 the cursor frame follows the first three rows, offset by
							// 3*state[2].
							if (cursorNode != 0 && selected < 3) {
								nodeBuf[cursorNode + 7] = selected + 3 * state[2];
							}

							int newNode = nodes[selected];
							if (nodeBuf[newNode] == 721156) {
								nodeBuf[newNode + 10] = nodeBuf[newNode + 10] | 0x40;
								nodeBuf[newNode + 7] = 2763294;
							} else {
								nodeBuf[newNode + 7] = nodeBuf[newNode + 7] & ~1;
							}
						}
					}
				}

				// frameElapsed holds the time this frame's work took, and throttle is then called
				// with 50.
				frameElapsed = System.currentTimeMillis() - frameStart;
				throttle(50L);
			}
		}
	}

    /*
     * Runs the game's startup and main loop. main loads the shared tables and, unless midlet.loading
     * is set, shows three screens in turn, each built into drawBuffer and held for up to 30 throttled
     * ticks or until finished is set. It then loops: build a page for status, wait out busy, run a
     * race and save, until runRace or buildPage returns a negative value. buildGradient writes a
     * 12-row fade into drawBuffer records starting at rootIndex.
     */

    /**
     * Rows are records 10 ints apart. Slot 7 gets the full value while brightness exceeds 4, else
     * 4144959 times brightness, and slot 4 is set to 1. For example, level 256 gives 48, so rows 0
     * to 10 are full and row 11, at brightness 4, gets 4144959 times 4.
     */
    public final void buildGradient(int level) {
        int brightness = level * 48 >> 8;
        int base = this.rootIndex;
        for (int row = 0; row < 12; row++) {
            if (brightness > 4) {
                this.drawBuffer[base + 7] = 16777215;
            } else {
                this.drawBuffer[base + 7] = 4144959 * brightness;
            }
            brightness -= 4;
            this.drawBuffer[base + 4] = 1;
            base += 10;
        }
        // Called once, after all 12 rows are written.
        updatePlayback();
    }

    public final void main() {
        // Page id for the first buildPage call; later replaced by runRace's result.
        int status = 366;

        initPlayers();
        GameUtils.openResource(2087808, 0);
        charBuffer = GameUtils.readChars(605159424);
        mapArray = GameUtils.readIntArray(1181957);
        cellTable = GameUtils.readIntArray(81922314);
        detailTable = GameUtils.readIntArray(14813763);
        actionTable = GameUtils.readIntArray(214043309);
        if (midlet.loading) {
            actionTable[372] = 65598;
        }
        // midlet keeps a reference to the same char array.
        midlet.chars = charBuffer;
        GameUtils.resetBuffer(bufferB, 0, false);
        // Fills cellTable over its whole length from the stored "Records" data.
        midlet.readIntArray("Records", cellTable, 0, cellTable.length);
        if (!midlet.loading) {
            GameUtils.resetBuffer(drawBuffer, 0, false);
            GameUtils.allocRecord(drawBuffer, 655618);
            drawBuffer[8] = 16777215;
            drawBuffer[9] = width;
            drawBuffer[10] = height;
            drawBuffer[5] = 1;
            int sprite = GameUtils.decodeFrames(drawBuffer, 64490974, -1, 917761);
            // Subtraction binds before the shift, so this centers the sprite. A width of 240 and a
            // sprite width of 100 give 70.
            drawBuffer[sprite + 1] = width - drawBuffer[sprite + 10] >> 1;
            drawBuffer[sprite + 2] = height - drawBuffer[sprite + 11] >> 1;
            drawBuffer[sprite + 4] = 1;
            int frame1 = 0;
            // Reset so a flag left over from an earlier screen cannot skip this one.
            finished = false;
            // At most 30 waits of 50 ms each, ending early once finished is set elsewhere.
            do {
                throttle(50L);
            } while (++frame1 < 30 && !finished);
            GameUtils.resetBuffer(drawBuffer, 0, false);
            GameUtils.allocRecord(drawBuffer, 655618);
            drawBuffer[8] = 16777215;
            drawBuffer[9] = width;
            drawBuffer[10] = height;
            drawBuffer[5] = 1;
            sprite = GameUtils.decodeFrames(drawBuffer, 67309268, -1, 917761);
            drawBuffer[sprite + 1] = width - drawBuffer[sprite + 10] >> 1;
            drawBuffer[sprite + 2] = height - drawBuffer[sprite + 11] >> 1;
            drawBuffer[sprite + 4] = 1;
            int frame2 = 0;
            finished = false;
            do {
                throttle(50L);
            } while (++frame2 < 30 && !finished);
            GameUtils.resetBuffer(drawBuffer, 0, false);
            GameUtils.allocRecord(drawBuffer, 655618);
            drawBuffer[8] = 16777215;
            drawBuffer[9] = width;
            drawBuffer[10] = height;
            drawBuffer[5] = 1;
            // Index where layoutText starts appending its 11-int records.
            int start = drawBuffer[0];
            GameUtils.layoutText(drawBuffer, width >> 1, 0, width - 8 - 8, height, -1, 4216, 0, 0, 17, 1);
            int last = drawBuffer[0] - 11;
            // Start of the last record plus fontHeight gives the height of the text block. A
            // height of 320 and an offset of 200 give a yShift of 60.
            int offset = drawBuffer[last + 2] + fontHeight;
            int yShift = height - offset >> 1;
            // center the laid-out text records vertically
            for (int j = start; j < drawBuffer[0]; j += 11) {
                drawBuffer[j + 2] += yShift;
            }
            int frame3 = 0;
            finished = false;
            do {
                throttle(50L);
            } while (++frame3 < 30 && !finished);
        }
        GameUtils.resetBuffer(drawBuffer, 0, true);
        do {
            state[61] = 0;
            GameUtils.resetBuffer(drawBuffer, 0, false);
            // A negative result leaves main without running a race or saving.
            if (buildPage(drawBuffer, status, 0) < 0) {
                return;
            }
            // Spins, yielding the thread, until busy is cleared. The same wait follows each later
            // step.
            while (busy) {
                Thread.yield();
            }
            GameUtils.resetBuffer(bufferB, 15, false);
            truncateImages(38);
            while (busy) {
                Thread.yield();
            }
            if (midlet.loading) {
                state[5] = 2;
            }
            while (busy) {
                Thread.yield();
            }
            // The returned value picks the next page, and a negative value ends the loop after the
            // save below.
            status = runRace();
            savePersistentData();
            while (busy) {
                Thread.yield();
            }
        } while (status >= 0);
    }

    /*
     * Runs one complete race, from loading to scoring, and returns a number telling the caller what to
     * show next. runRace picks the track and the target split times from the shared state array: rival
     * times in the series mode, an online or cached ghost, or a target derived from cellTable. It
     * loads segment and slope data and builds every drawable as a record in one int buffer, which is
     * handed to midlet.intBuffer and activeBuffer. It then loops one frame at a time through a phase
     * machine of intro page, countdown, racing, coasting, results and pause. Each frame reads input
     * bits from idleCounter, steps the physics, records and replays ghost samples, and calls
     * renderScanline and throttle(50L). Afterwards it updates standings in state and releases the
     * loaded tables.
     */
    /**
     * Race data lives in fields, many of them static, so that tables loaded at the start of runRace
     * stay reachable while the race runs; runRace sets curveData, sampleData, scratchIntsA, layoutData
     * and the four 38-entry tables back to null before returning.
     */

    /**
     * Loops while phase is below 255; quit, the pause page's exit and the results page all leave
     * through phase 256. Every local below is race state that lives only for this call. The
     * restart in phase 3 resets the same set by hand, so any new local that carries race state
     * must be reset there too.
     */
    public final int runRace()
    {
        int wearCounter = 0;
        int segmentType = 0;
        int segmentPos = 0;
        int curvePos = 0;
        int curveStep = 0;
        int subStep = 0;
        int segmentStep = 0;
        int knockback = 0;
        int aheadPos = 0;
        int aheadStep = 10;
        int aheadDone = 0;
        int gaugeBase = 0;
        int wheelPhase = 0;
        int signTimer = 0;
        int dustCount = 0;
        int brakeTimer = 0;
        int signIndex = -1;
        int splashFrame = -1;
        int splashDx = 0;
        int countdown = 0;
        int particlesOn = 0;
        int splitTimer = 0;
        int displayTime = 0;
        int pedal = 0;
        int checkpoint = 1;
        int gear = 0;
        int gearWait = 0;
        int drift = 0;
        // Full grip is 256, and every grip product below is scaled back with >> 8.
        int grip = 256;
        int heading = 0;
        int slide = 0;
        int loadShift = 0;
        // Five ratings from 0 to 24, copied from state[12..16] in the series mode and raised by
        // prop hits and tyre wear; entry 0 lowers acceleration, 1 slows gear changes, 3 weakens
        // the brakes, 4 lowers grip.
        int[] stats = {0, 0, 0, 0, 0};
        int bounceSpeed = 0;
        int hitWidth = 0;
        midlet.index = 0;
        pendingCount = 0;
        bitsLeft = 0;
        bitPos = -1;
        phase = 0;
        idleCounter = 0;
        curveIndex = 0;
        lastRecord = 0;
        int bikeSprite = -1;
        int puffSprite = -1;
        int shadowSprite = -1;
        int wheelSprite = -1;
        int dustLeft = -1;
        int dustRight = -1;
        int bikeWidth = 0;
        int brakeSprite = -1;
        int cockpitSprite = -1;
        int handleSprite = -1;
        // -1 means no new record; phase 3 stores the rank here when a time ranks in the top three.
        state[65] = -1;
        lineHeight = 0;
        ghostData = null;
        int lapDone = 0;
        int finishDistance = 0;
        baseOffset = 0;
        minLevel = -1;
        mode = 0;
        // Other race kinds start on the intro page of phase 10; minLevel mirrors it so the check
        // before the loop keeps it.
        phase = 10;
        minLevel = 10;
        GameUtils.openResource(2087808, 0);
        layoutData = GameUtils.readIntArray(85092888);
        scratchIntsA = GameUtils.readIntArray(12716668);
        // The layout choice must be read before any sprite is decoded, because the two layouts
        // build different record sets.
        mode = state[59];
        int trackIndex;
        int variant;
        // Race kinds: 0 the series against five rivals, 1 an online ghost that then falls through
        // to 2, 3 a race that is replayed against its own first run.
        switch(state[5])
        {
        case 0:
            {
                trackIndex = state[7];
                // Example: track 2, state[8] 1 and state[9] 2 give 24 + 6 + 4 = 34, so entry 34
                // holds the layout number and entry 35 the variant.
                int headerPos = trackIndex * 12 + state[8] * 6 + state[9] * 2;
                sourceLength = scratchIntsA[headerPos++];
                // sourcePos uses the plain layout number, so it must be computed before
                // sourceLength is scaled to its 27-int record.
                sourcePos = sourceLength * 24;
                sourceLength *= 27;
                variant = scratchIntsA[headerPos];
                int opponentSplits[] = new int[24];
                // Rival 0 is the player, so rivals 1 to 5 fill groups of four splits; the array
                // has room for six groups.
                for(int opponent = 1; opponent < 6; opponent++)
                {
                    for(int split = 0; split < 4; split++)
                    {
                        // Each split adds up to a quarter of the spread per quarter passed. With
                        // spread 400, randomBelow gets 100, 200, 300 and 400 for splits 0 to 3;
                        // with state[42] equal to 1 the spread is halved and every split also
                        // loses (5 - track) * 20 ticks, for example 60 ticks, three seconds, on
                        // track 2.
                        int spread = layoutData[sourceLength + 20];
                        if(state[42] == 1)
                        {
                            spread >>= 1;
                        }
                        opponentSplits[split + (opponent << 2)] = layoutData[sourceLength + 16 + split] + randomBelow((spread >> 2) * (split + 1));
                        if(state[42] == 1)
                        {
                            opponentSplits[split + (opponent << 2)] -= (5 - trackIndex) * 20;
                        }
                    }

                    // state[25..29] keep each rival's finish time for the standings after the
                    // race.
                    state[24 + opponent] = opponentSplits[(opponent << 2) + 3];
                }

                // Strictly lower finish wins, so on a tie the lower-numbered rival sets the
                // targets.
                int best = 999999;
                for(int opponent = 1; opponent < 6; opponent++)
                {
                    int finish = opponentSplits[(opponent << 2) + 3];
                    if(finish < best)
                    {
                        best = finish;
                        sectionTimes[0] = opponentSplits[(opponent << 2) + 0];
                        sectionTimes[1] = opponentSplits[(opponent << 2) + 1];
                        sectionTimes[2] = opponentSplits[(opponent << 2) + 2];
                        sectionTimes[3] = opponentSplits[(opponent << 2) + 3];
                        state[63] = sectionTimes[3];
                        state[64] = opponent;
                    }
                }

                // Ratings are copied in from state so that gains made in earlier rounds carry
                // over; they are written back in the same order after the race.
                stats[0] = state[12];
                stats[1] = state[13];
                stats[4] = state[16];
                stats[2] = state[14];
                stats[3] = state[15];
                // The series mode skips the intro page and starts straight with the countdown.
                phase = 0;
                minLevel = 0;
                ghostData = null;
                break;
            }

        case 1:
            // Only when state[66] is 0 is the string turned into samples, one char per short,
            // keeping all 16 bits.
            if(state[66] == 0)
            {
                int length = GameUtils.stringBuffer[activeIndex].length();
                CalraRel.out.println((new StringBuilder()).append("Loading online ghost: ").append(activeIndex).append(", ").append(length).append(" entries").toString());
                ghostData = new short[length];
                for(int index = 0; index < length; index++)
                {
                    ghostData[index] = (short)GameUtils.stringBuffer[activeIndex].charAt(index);
                }

                // Entry 4 of a ghost is its finish time; -1 in state[64] marks a ghost or default
                // target rather than a rival.
                state[63] = ghostData[4];
                state[64] = -1;
                fallbackText = GameUtils.stringCache[activeIndex];
            }
            // fall through

        default:
            // Here the track comes from state[2] and the layout from state[1] + track * 3, so
            // there are three layouts per track.
            trackIndex = state[2];
            variant = state[0];
            sourceLength = state[1] + trackIndex * 3;
            sourcePos = sourceLength * 24;
            // An online ghost loaded above is kept; otherwise the cached ghost for this layout is
            // used if one exists.
            if(ghostData == null)
            {
                state[63] = cellTable[sourcePos + 7];
                state[64] = -1;
                fallbackText = formatValue(257);
                if(ghostCache[sourceLength] != null)
                {
                    ghostData = ghostCache[sourceLength];
                } else
                {
                    ghostData = null;
                }
            }
            if(ghostData != null)
            {
                sectionTimes[0] = ghostData[1];
                sectionTimes[1] = ghostData[2];
                sectionTimes[2] = ghostData[3];
                sectionTimes[3] = ghostData[4];
            } else
            {
                // Without a ghost the target T is split in equal quarters; T = 2000 gives splits
                // of 500, 1000, 1500 and 2000 ticks.
                int target = cellTable[sourcePos + 7];
                sectionTimes[3] = target;
                sectionTimes[2] = sectionTimes[3] - (target >> 2);
                sectionTimes[1] = sectionTimes[2] - (target >> 2);
                sectionTimes[0] = sectionTimes[1] - (target >> 2);
            }
            state[63] = sectionTimes[3];
            sourceLength *= 27;
            // Kind 3 opens on the page of phase 11 instead of phase 10.
            if(state[5] == 3)
            {
                phase = 11;
                minLevel = 11;
            }
            break;
        }
        // The track data holds a segment count byte, the nine-byte segments, a slope count byte,
        // then the three-byte slope records.
        GameUtils.seekTo(layoutData[sourceLength + 0]);
        sampleData = GameUtils.readBytesFully(GameUtils.readUnsignedByte() * 9);
        curveData = GameUtils.readBytesFully(GameUtils.readUnsignedByte() * 3);
        GameUtils.openResource(2087808, 0);
        blockAlign = (new int[] {
            0, 0xffff00, 0, 0xffffff
        })[state[2]];
        // 245 entries are 5 header shorts plus 120 samples of two shorts each.
        ghostTrace = new short[245];
        cursorValue = 0;
        releaseAllPlayers();
        // The draw buffer is an int array whose entry 0 is the next free index. allocRecord,
        // decodeFrames and appendArray append records and return their start, so the order of
        // creation below fixes both the draw order and the index arithmetic used later.
        int nodes[] = new int[2000];
        nodes[0] = 1;
        activeBuffer = drawBuffer;
        midlet.intBuffer = nodes;
        throttle(0L);
        ampTable = new int[38];
        gainTable = new int[38];
        colorTable = new int[38];
        flags = new int[38];
        int slope = 76;
        int sum = 0;
        int entry = 0;
        int amp = 0xffff;
        int shift = 0;
        // Worked values: entry 0 gives 65535 * 76, which exceeds 0x400000, so colorTable[0] is
        // floored to 256 and gainTable[0] is 2^24 / 256 = 65536. Entry 8 has amp 51743 and
        // colorTable 511. Entry 37 has amp 1747, colorTable 7932, ampTable 6 and flags 5.
        while(entry < 38)
        {
            ampTable[entry] = amp >> 8;
            colorTable[entry] = 0x400000 - slope * amp >> 9;
            if(colorTable[entry] < 256)
            {
                colorTable[entry] = 256;
            }
            sum += colorTable[entry];
            gainTable[entry] = 0x1000000 / sum;
            flags[entry] = shift >> 8;
            entry++;
            amp -= 1724;
            shift += 40;
        }

        rateTable = new int[30];
        for(int k = 0; k < 30; k++)
        {
            rateTable[k] = randomBelow(20);
        }

        // buildGradient is called between loading steps with arguments that rise from 70 to 256.
        buildGradient(70);
        int skyRect = GameUtils.allocRecord(nodes, 655618);
        nodes[skyRect + 8] = width;
        nodes[skyRect + 9] = height;
        buildGradient(77);
        // A negative result means no image; the far layer is used without a check, the near layer
        // and the props are checked.
        int farLayer = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 1], layoutData[sourceLength + 4 + variant], 917761);
        nodes[farLayer] = 917762;
        nodes[farLayer + 4] = 32;
        buildGradient(85);
        int nearLayer = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 2], -1, 917761);
        if(nearLayer >= 0)
        {
            nodes[nearLayer] = 917762;
            nodes[nearLayer + 4] = 32;
        }
        buildGradient(92);
        int groundRect = GameUtils.allocRecord(nodes, 655618);
        nodes[groundRect + 8] = width;
        nodes[groundRect + 9] = height;
        buildGradient(100);
        bonusTable = new int[16];
        // Each prop kind stores width, height and frame count from its record, plus its hit code
        // from layoutData; slot 3, 7, 11 or 15 set to -1 makes the hit test skip the kind.
        int leftProp = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 21], -1, 917761);
        if(leftProp >= 0)
        {
            bonusTable[0] = nodes[leftProp + 10];
            bonusTable[1] = nodes[leftProp + 11];
            bonusTable[2] = nodes[leftProp + 13];
            bonusTable[3] = layoutData[sourceLength + 22];
        } else
        {
            bonusTable[3] = -1;
        }
        buildGradient(105);
        int rightProp = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 23], -1, 917761);
        if(rightProp >= 0)
        {
            bonusTable[4] = nodes[rightProp + 10];
            bonusTable[5] = nodes[rightProp + 11];
            bonusTable[6] = nodes[rightProp + 13];
            bonusTable[7] = layoutData[sourceLength + 24];
        } else
        {
            bonusTable[7] = -1;
        }
        buildGradient(110);
        int centerProp = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 25], -1, 917761);
        if(centerProp >= 0)
        {
            bonusTable[8] = nodes[centerProp + 10];
            bonusTable[9] = nodes[centerProp + 11];
            bonusTable[10] = nodes[centerProp + 13];
            bonusTable[11] = layoutData[sourceLength + 26];
        } else
        {
            bonusTable[11] = -1;
        }
        buildGradient(115);
        // Slot 12 is the kind placed at the quarter marks by curvePoints; code 0 makes it a
        // crash object.
        int extraProp = GameUtils.decodeFrames(nodes, 29968505, -1, 917761);
        if(extraProp >= 0)
        {
            bonusTable[12] = nodes[extraProp + 10];
            bonusTable[13] = nodes[extraProp + 11];
            bonusTable[14] = nodes[extraProp + 13];
            bonusTable[15] = 0;
        } else
        {
            bonusTable[15] = -1;
        }
        buildGradient(120);
        // After the road record, 658 more entries are reserved, and scrollY is set to the last of
        // them.
        bufferEnd = GameUtils.decodeFrames(nodes, layoutData[sourceLength + 3], -1, 655648);
        markerData = GameUtils.readIntArray(9054813);
        drawOrder = nodes[bufferEnd + 9];
        nodes[0] += 658;
        scrollY = nodes[0] - 1;
        buildGradient(160);
        int splashSprite = GameUtils.decodeFrames(nodes, 35735788, -1, 917761);
        GameUtils.openResource(2087808, 0);
        // Pairs of x and y offsets per lean frame. In layout 0 each x entry is reduced by 70 times
        // its pair index, so pair 3 loses 210.
        int puffOffsets[] = GameUtils.readIntArray(9065610);
        if(mode == 0)
        {
            shadowSprite = GameUtils.decodeFrames(nodes, 91244917, -1, 917761);
            bikeSprite = GameUtils.decodeFrames(nodes, 645810897, -1, 917761);
            bikeWidth = nodes[bikeSprite + 10];
            wheelSprite = GameUtils.decodeFrames(nodes, 103634093, -1, 917761);
            brakeSprite = GameUtils.decodeFrames(nodes, 26367545, -1, 917761);
            puffSprite = GameUtils.decodeFrames(nodes, 6509681, -1, 917761);
            for(int k = 0; k < puffOffsets.length; k += 2)
            {
                puffOffsets[k] -= (k >> 1) * 70;
            }

            // Each dust source is a pair: the decoded record and a copy appended right after it at
            // +14, which the frame loop uses as the trailing puff.
            dustLeft = GameUtils.decodeFrames(nodes, 9066142, -1, 917761);
            GameUtils.appendArray(nodes, nodes, dustLeft);
            dustRight = GameUtils.decodeFrames(nodes, 9066142, -1, 917761);
            GameUtils.appendArray(nodes, nodes, dustRight);
            // Bit 0 of entry 4 is the visibility flag; OR-ing keeps the other bits of the word.
            nodes[bikeSprite + 4] = nodes[bikeSprite + 4] | 1;
            nodes[shadowSprite + 4] = nodes[shadowSprite + 4] | 1;
        }
        int dustX[] = GameUtils.readIntArray(9328321);
        int dustY[] = GameUtils.readIntArray(9328357);
        buildGradient(200);
        gaugeSprite = GameUtils.decodeFrames(nodes, 54220553, -1, 917761);
        // The ground line sits 38 pixels above the bottom, for example 170 on a 208-pixel screen,
        // and at row 79 in layout 1.
        int horizon = height - 38;
        if(mode != 0)
        {
            horizon = 79;
        }
        // Layer y values are kept in 8.8 fixed point: the far layer's bottom ends 2 pixels below
        // the horizon, and the shift binds after the subtraction.
        nodes[farLayer + 2] = horizon - nodes[farLayer + 11] + 2 << 8;
        nodes[farLayer + 9] = 8;
        nodes[skyRect + 11] -= nodes[farLayer + 11];
        if(nearLayer >= 0)
        {
            // The near layer is placed so that its bottom lines up with the far layer's bottom.
            nodes[nearLayer + 2] = nodes[farLayer + 2] + (nodes[farLayer + 11] - nodes[nearLayer + 11] << 8);
            nodes[nearLayer + 9] = 8;
        }
        nodes[groundRect + 2] = horizon;
        int shadowGap = 0;
        if(mode == 0)
        {
            // The rider is centred 4 pixels above the screen bottom and the shadow 3 pixels;
            // shadowGap keeps the rider above the shadow when baseOffset lifts it each frame.
            int centerX = width >> 1;
            nodes[bikeSprite + 1] = centerX - (bikeWidth >> 1);
            nodes[bikeSprite + 2] = height - nodes[bikeSprite + 11] - 4;
            nodes[bikeSprite + 7] = 8;
            nodes[shadowSprite + 1] = centerX - (bikeWidth >> 1);
            nodes[shadowSprite + 2] = height - nodes[shadowSprite + 11] - 3;
            nodes[shadowSprite + 7] = 8;
            shadowGap = nodes[bikeSprite + 2] - nodes[shadowSprite + 2];
        }
        frame = 0;
        int curveAccum = 0;
        int particleColors[] = {15200767, 11193336, 11193336, 10071495};
        int particleFloor[] = new int[30];
        int particleSpeed[] = new int[30];
        // The 30 particle records are contiguous with a stride of 10, which the particle loop
        // relies on by starting here.
        int firstParticle = nodes[0];
        int particleX = width / 10;
        // Particles are spaced a tenth of the width apart, wrapping back to the first tenth, and
        // start one row below the screen so none shows before its first respawn.
        for(int p = 0; p < 30; p++)
        {
            int particle = GameUtils.allocRecord(nodes, 655619);
            nodes[particle + 8] = 0;
            nodes[particle + 2] = height + 1;
            nodes[particle + 1] = particleX;
            nodes[particle + 4] = 1;
            particleX += width / 10;
            if(particleX > width)
            {
                particleX = width / 10;
            }
            particleFloor[p] = height;
        }

        // Particles never run on track 1; variant 3 always has them, and variant 2 has them when
        // randomBelow(10) returns 4 or more.
        if(variant >= 2 && trackIndex != 1)
        {
            if(variant == 3)
            {
                particlesOn = 1;
            } else
            if(randomBelow(10) >= 4)
            {
                particlesOn = 1;
            }
        }
        if(mode == 1)
        {
            GameUtils.openResource(2087808, 0);
            int cockpitTop = GameUtils.decodeFrames(nodes, 31021016, -1, 917761);
            cockpitSprite = GameUtils.decodeFrames(nodes, 358242383, -1, 917761);
            handleSprite = GameUtils.decodeFrames(nodes, 4545958, -1, 917761);
            nodes[cockpitSprite + 2] = height - nodes[cockpitSprite + 11];
            nodes[cockpitTop + 2] = nodes[cockpitSprite + 2] - nodes[cockpitTop + 11];
            nodes[cockpitTop + 4] = 1;
            nodes[cockpitSprite + 4] = 1;
            // The handle hangs from a pivot at x 88 and 76 pixels below the cockpit top, at radius
            // 72; the frame loop moves it around the same circle.
            nodes[handleSprite + 1] = 88 - (nodes[handleSprite + 10] >> 1);
            nodes[handleSprite + 2] = (nodes[cockpitSprite + 2] + 76) - 72;
            nodes[handleSprite + 4] = 1;
        }
        GameUtils.openResource(2087808, 0);
        if(mode == 1)
        {
            int cockpitRect = GameUtils.allocRecord(nodes, 655618);
            nodes[cockpitRect + 8] = width;
            nodes[cockpitRect + 9] = 31;
            nodes[cockpitRect + 7] = 4870746;
            nodes[cockpitRect + 4] = 1;
        }
        int margin = 4;
        int firstBar = nodes[0];
        // Four progress bars 42 pixels apart, each 10 ints long, start at width 0 and grey. Later
        // code finds bar n at firstBar + n * 10, so nothing may be allocated between them.
        for(int bar = 0; bar < 4; bar++)
        {
            int barRect = GameUtils.allocRecord(nodes, 655618);
            nodes[barRect + 1] = margin + 42 * bar;
            if(mode != 1)
            {
            }
            nodes[barRect + 2] = margin + 3;
            nodes[barRect + 8] = 0;
            nodes[barRect + 9] = 6;
            nodes[barRect + 7] = 7829367;
            nodes[barRect + 4] = nodes[barRect + 4] | 1;
        }

        int timerSprite = GameUtils.decodeFrames(nodes, 7036344, -1, 917761);
        int timerFrames = nodes[timerSprite + 13] << 1;
        nodes[timerSprite + 1] = margin;
        nodes[timerSprite + 2] = margin + 2;
        nodes[timerSprite + 5] = 0;
        nodes[timerSprite + 4] = nodes[timerSprite + 4] | 1;
        int tachSprite = -1;
        if(mode == 0)
        {
            tachSprite = GameUtils.decodeFrames(nodes, 61758931, -1, 917761);
            nodes[tachSprite + 1] = margin;
            nodes[tachSprite + 2] = margin + 18;
            nodes[tachSprite + 4] = nodes[tachSprite + 4] | 1;
        }
        buildGradient(220);
        // The needle is a plain record whose entries 8 and 9 are set each frame from
        // colorTable2.
        int needle = GameUtils.allocRecord(nodes, 655619);
        int gearDigit = GameUtils.decodeFrames(nodes, 21585790, -1, 917761);
        if(mode == 0)
        {
            nodes[needle + 1] = nodes[tachSprite + 1] + (nodes[tachSprite + 10] >> 1);
            nodes[needle + 2] = nodes[tachSprite + 2] + (nodes[tachSprite + 11] >> 1);
            nodes[needle + 4] = nodes[needle + 4] | 1;
            nodes[needle + 7] = 0xff0000;
            nodes[gearDigit + 1] = nodes[tachSprite + 1] + 37;
            nodes[gearDigit + 2] = nodes[tachSprite + 2] + 6;
            nodes[gearDigit + 4] = 1;
        } else
        {
            nodes[needle + 1] = 59;
            nodes[needle + 2] = 174;
            nodes[needle + 4] = nodes[needle + 4] | 1;
            nodes[needle + 7] = 0xff0000;
            nodes[gearDigit + 1] = 69;
            nodes[gearDigit + 2] = 158;
            nodes[gearDigit + 4] = 1;
        }
        // Centred on screen in layout 0, 10 pixels higher on screens under 120 rows; fixed near
        // the top in layout 1.
        int signSprite = GameUtils.decodeFrames(nodes, 206135311, -1, 917761);
        if(mode == 0)
        {
            nodes[signSprite + 1] = width - nodes[signSprite + 10] >> 1;
            nodes[signSprite + 2] = height - nodes[signSprite + 11] >> 1;
            if(height < 120)
            {
                nodes[signSprite + 2] -= 10;
            }
        } else
        {
            nodes[signSprite + 1] = width - nodes[signSprite + 10] >> 1;
            nodes[signSprite + 2] = 16;
        }
        // The race clock sits at the right edge, below the timer in layout 0 and at row 14 in
        // layout 1.
        int clockSprite = GameUtils.decodeFrames(nodes, 12279487, -1, 917761);
        nodes[clockSprite + 1] = width - margin - nodes[clockSprite + 10];
        nodes[clockSprite + 2] = nodes[timerSprite + 2] + nodes[timerSprite + 11];
        if(mode != 0)
        {
            nodes[clockSprite + 2] = 14;
        }
        nodes[clockSprite + 4] = 1;
        int clockX = nodes[clockSprite + 1];
        // Frame 10 of this record is the sign shown when the displayed time is negative.
        int clockSign = GameUtils.decodeFrames(nodes, 37641966, -1, 917761);
        nodes[clockSign + 1] = clockX + 3;
        if(mode == 0)
        {
            nodes[clockSign + 2] = nodes[clockSprite + 2] + 1;
        } else
        {
            nodes[clockSign + 2] = 15;
        }
        nodes[clockSign + 7] = 10;
        nodes[clockSign + 4] = 1;
        // Five digits are copied from the sign record at x offsets 10, 22, 29, 39 and 46. All
        // records are 14 ints long, so digit k is found at clockSign + 14 * k.
        int minutesDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[minutesDigit + 1] = clockX + 10;
        nodes[minutesDigit + 7] = 0;
        nodes[minutesDigit + 4] = 1;
        int tensDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[tensDigit + 1] = clockX + 22;
        nodes[tensDigit + 7] = 0;
        nodes[tensDigit + 4] = 1;
        int secondsDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[secondsDigit + 1] = clockX + 29;
        nodes[secondsDigit + 7] = 0;
        nodes[secondsDigit + 4] = 1;
        int tenthsDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[tenthsDigit + 1] = clockX + 39;
        nodes[tenthsDigit + 7] = 0;
        nodes[tenthsDigit + 4] = 1;
        int hundredthsDigit = GameUtils.appendArray(nodes, nodes, clockSign);
        nodes[hundredthsDigit + 1] = clockX + 46;
        nodes[hundredthsDigit + 7] = 0;
        nodes[hundredthsDigit + 4] = 1;
        // second clock below the race clock shows the split difference
        int splitClock = GameUtils.appendArray(nodes, nodes, clockSprite);
        // The copy is moved down one clock height and hidden until a quarter mark is passed.
        nodes[splitClock + 2] += nodes[splitClock + 11];
        nodes[splitClock + 4] = 0;
        // splitDigits is the copied sign; the loop copies the sign and the five digits in order,
        // so they keep the 14-int spacing.
        int splitDigits = nodes[0];
        for(int src = clockSign; src < splitClock; src += 14)
        {
            int copy = GameUtils.appendArray(nodes, nodes, src);
            nodes[copy + 2] += nodes[splitClock + 11];
            nodes[copy + 4] = 0;
        }

        int statsX;
        int statsY;
        if(mode == 0)
        {
            statsX = nodes[clockSprite + 1] + (nodes[clockSprite + 10] - 48 >> 1);
            statsY = nodes[clockSprite + 2] + nodes[clockSprite + 11] + 20;
        } else
        {
            statsX = 91;
            statsY = 164;
        }
        // Five rating boxes whose colours follow the ratings each frame. stat3Bar must be
        // allocated right after the split-clock digits, because the hide loop runs from splitClock
        // up to it.
        int stat3Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat3Bar + 1] = statsX + 6;
        nodes[stat3Bar + 2] = statsY + 0;
        nodes[stat3Bar + 8] = 35;
        nodes[stat3Bar + 9] = 22;
        nodes[stat3Bar + 7] = 0xffffff;
        nodes[stat3Bar + 4] = 1;
        int stat4Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat4Bar + 1] = statsX + 7;
        nodes[stat4Bar + 2] = statsY + 2;
        nodes[stat4Bar + 8] = 33;
        nodes[stat4Bar + 9] = 18;
        nodes[stat4Bar + 7] = 0xffffff;
        nodes[stat4Bar + 4] = 1;
        int stat2Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat2Bar + 1] = statsX + 9;
        nodes[stat2Bar + 2] = statsY + 6;
        nodes[stat2Bar + 8] = 29;
        nodes[stat2Bar + 9] = 10;
        nodes[stat2Bar + 7] = 0xffffff;
        nodes[stat2Bar + 4] = 1;
        int stat1Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat1Bar + 1] = statsX + 28;
        nodes[stat1Bar + 2] = statsY + 9;
        nodes[stat1Bar + 8] = 12;
        nodes[stat1Bar + 9] = 4;
        nodes[stat1Bar + 7] = 0xffffff;
        nodes[stat1Bar + 4] = 1;
        int stat0Bar = GameUtils.allocRecord(nodes, 655618);
        nodes[stat0Bar + 1] = statsX + 41;
        nodes[stat0Bar + 2] = statsY + 7;
        nodes[stat0Bar + 8] = 5;
        nodes[stat0Bar + 9] = 8;
        nodes[stat0Bar + 7] = 0xffffff;
        nodes[stat0Bar + 4] = 1;
        int statsFrame = GameUtils.decodeFrames(nodes, 16211921, -1, 917761);
        nodes[statsFrame + 1] = statsX;
        nodes[statsFrame + 2] = statsY;
        nodes[statsFrame + 4] = 1;
        int countdownSprite = GameUtils.decodeFrames(nodes, 129786658, -1, 917761);
        nodes[countdownSprite + 1] = width - nodes[countdownSprite + 10] >> 1;
        nodes[countdownSprite + 2] = height - nodes[countdownSprite + 11] >> 1;
        buildGradient(240);
        // Sound players are created once per race and released after the loop; the returned
        // indices are passed to playIfEnabled and stopPlayer.
        int startSound = createPlayer(-1);
        int bumpSound = createPlayer(-1);
        int goodSplitSound = createPlayer(160201524);
        int roughSound = createPlayer(-1);
        int offTrackSound = createPlayer(-1);
        int skidSound = createPlayer(-1);
        int goSound = createPlayer(-1);
        int gearSound = createPlayer(-1);
        int badSplitSound = createPlayer(123501975);
        int recordSound = createPlayer(-1);
        int crashSound = createPlayer(262436683);
        // Reading ends here; the collector is run once everything for the race has been decoded.
        GameUtils.clearResource();
        System.gc();
        // Segment lengths are summed in units of 256; the bytes are read in the list's stored
        // order, not by following next links.
        int segments = sampleData.length / 9;
        columnOffsets[0] = 0;
        int pos = 0;
        int totalLength = 0;
        for(; segments > 0; segments--)
        {
            totalLength += sampleData[pos + 1] << 8;
            pos += 9;
        }

        // Example: lengths summing to 400 steps give a total of 102400, so the marks fall at 100,
        // 200, 300 and 399.
        columnOffsets[1] = totalLength >> 10;
        columnOffsets[2] = totalLength >> 9;
        columnOffsets[3] = totalLength + totalLength + totalLength >> 10;
        columnOffsets[4] = (totalLength >> 8) - 1;
        // Two objects per quarter mark, one step before it, at lateral offsets -74 and +74 pixels,
        // using prop slot 3 and hit code 0.
        curvePoints = new int[32];
        int offset = 0;
        for(int quarter = 0; quarter < 4; quarter++)
        {
            curvePoints[offset++] = columnOffsets[quarter + 1] - 1;
            curvePoints[offset++] = 3;
            curvePoints[offset++] = -74;
            curvePoints[offset++] = 0;
            curvePoints[offset++] = columnOffsets[quarter + 1] - 1;
            curvePoints[offset++] = 3;
            curvePoints[offset++] = 74;
            curvePoints[offset++] = 0;
        }

        buildGradient(256);
        lineHeight = 0;
        int speed = 0;
        throttle(0L);
        int segmentsPassed = 0;
        int distance = 0;
        // Sky and ground colours are chosen by variant from entries 8 to 11 and 12 to 15 of the
        // layout record.
        nodes[skyRect + 7] = layoutData[sourceLength + 8 + variant];
        nodes[skyRect + 4] = nodes[skyRect + 4] | 1;
        nodes[farLayer + 4] = nodes[farLayer + 4] | 1;
        if(nearLayer >= 0)
        {
            nodes[nearLayer + 4] = nodes[nearLayer + 4] | 1;
        }
        nodes[groundRect + 7] = layoutData[sourceLength + 12 + variant];
        nodes[groundRect + 4] = nodes[groundRect + 4] | 1;
        // The road is drawn once before the loop so that the first shown frame already has it.
        renderScanline(0, curveData, curvePos, curveStep, sampleData, segmentPos, segmentStep, subStep, distance);
        nodes[bufferEnd + 4] = nodes[bufferEnd + 4] | 1;
        activeBuffer = nodes;
        throttle(0L);
        // minLevel remembers the starting phase unless the race begins paused.
        if(phase != 250)
        {
            minLevel = phase;
        }
        while(phase < 255)
        {
            frameStart = System.currentTimeMillis();
            switch(phase)
            {
            // Countdown: the sprite shows frames 0, 1 and 2 for 16 frames each. After 48 frames
            // racing begins at speed 2048, with sprite frame 3 left up for 12 more frames and 30
            // dust puffs queued.
            case 0:
                if(countdown == 0)
                {
                    playIfEnabled(startSound, 1, 4);
                }
                countdown++;
                if(countdown >> 4 >= 3)
                {
                    phase++;
                    minLevel = -1;
                    speed = 2048;
                    countdown = 12;
                    nodes[countdownSprite + 7] = 3;
                    dustCount = 30;
                    playIfEnabled(goSound, 4, 3);
                } else
                {
                    nodes[countdownSprite + 4] = 1;
                    nodes[countdownSprite + 7] = countdown >> 4;
                    if(nodes[puffSprite + 4] == 0)
                    {
                        nodes[puffSprite + 4] = 1;
                        nodes[puffSprite + 7] = 0;
                    }
                }
                break;

            case 1:
                // record a ghost sample every 16 frames
                if((pendingCount & 0xf) == 0 && cursorValue < 120)
                {
                    try
                    {
                        // Sample k goes to slot 5 + 2k and is taken at tick 16k, matching the
                        // replay index pendingCount >> 4 below.
                        int slot = 5 + (cursorValue << 1);
                        if(lapDone == 0)
                        {
                            // Lateral offset is stored as frame >> 4, and distance as distance <<
                            // 6 plus the substep, read back unsigned, so distances up to 1023
                            // survive the round trip.
                            ghostTrace[slot] = (short)(frame >> 4);
                            ghostTrace[slot + 1] = (short)(distance << 6 | subStep);
                        } else
                        {
                            // After the lap closes, the last offset is repeated and the distance
                            // is pinned to the finish with a full substep.
                            ghostTrace[slot] = ghostTrace[slot - 2];
                            ghostTrace[slot + 1] = (short)(finishDistance << 6 | 0x3f);
                        }
                        cursorValue++;
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
                pendingCount++;
                if(pendingCount > 9600)
                {
                    pendingCount = 9600;
                }
                displayTime = pendingCount;
                if(countdown > 0)
                {
                    countdown--;
                    if(countdown == 0)
                    {
                        nodes[countdownSprite + 4] = 0;
                        nodes[countdownSprite + 7] = 0;
                    }
                }
                // The quit bit ends the loop at once and writes 1 as the race time.
                if((idleCounter & 0x80) != 0)
                {
                    phase = 256;
                    idleCounter &= ~0x80;
                    state[6] = 1;
                }
                if(brakeTimer > 0)
                {
                    brakeTimer--;
                }
                if((idleCounter & 0x40) > 0)
                {
                    brakeTimer = 10;
                }
                // Braking lowers the pedal by 64 per frame down to -512; a brake pulse from bit
                // 0x40 lowers it by 32 for 10 frames and shifts load forward.
                if((idleCounter & 8) > 0)
                {
                    pedal -= 64;
                    if(pedal < -512)
                    {
                        pedal = -512;
                    }
                } else
                if(brakeTimer > 0)
                {
                    pedal -= 32;
                    if(pedal < -512)
                    {
                        pedal = -512;
                    }
                    loadShift -= 100;
                } else
                {
                    // With state[60] set, the pedal is released unless bit 4 is held; with
                    // state[60] at 0 it always rises by 32 per frame up to 256.
                    if(state[60] != 0 && (idleCounter & 4) == 0)
                    {
                        pedal -= 256;
                        if(pedal < 0)
                        {
                            pedal = 0;
                        }
                    } else
                    {
                        pedal += 32;
                        if(pedal > 256)
                        {
                            pedal = 256;
                        }
                    }
                    if(pedal < 0)
                    {
                        pedal = 0;
                    }
                }
                // Coasting slows by 200 per frame only when state[60] is 0.
                if(pedal == 0)
                {
                    if(state[60] == 0)
                    {
                        speed -= 200;
                        if(speed > 0)
                        {
                            loadShift -= 200;
                        }
                    }
                } else
                if(pedal > 0)
                {
                    if(speed >= 0x4000)
                    {
                        speed = 0x4000;
                    } else
                    {
                        // The speed band is clamped to the 64 entries of envelopeTable, and ratings
                        // of 16 or more halve the boost.
                        int rpm = speed >> 7;
                        if(rpm < 0)
                        {
                            rpm = 0;
                        }
                        if(rpm >= 64)
                        {
                            rpm = 63;
                        }
                        int boost = envelopeTable[rpm] >> (stats[0] >> 4);
                        speed += pedal * boost >> 8;
                        loadShift += pedal * boost >> 8;
                    }
                } else
                {
                    // A negative pedal is added to speed, halved once rating 3 reaches 16; at -512
                    // full braking costs 512 speed per frame.
                    int braking = pedal >> (stats[3] >> 4);
                    speed += braking;
                    if(speed >= 0)
                    {
                        loadShift += pedal >> 1;
                    }
                }
                // Reaching the cap drops speed to 0x3f00, which keeps the gear code at 8 or below.
                if(speed < 0)
                {
                    speed = 0;
                } else
                if(speed >= 0x4000)
                {
                    speed = 0x3f00;
                }
                // Load transfer fades to a quarter each frame, so a brake pulse affects grip only
                // briefly.
                loadShift >>= 2;
                break;

            // After the fourth quarter mark the rider coasts at -256 per frame, from 0x3f00 to 0
            // in 63 frames, while ghost samples are still written every 16 ticks.
            case 2:
                pendingCount++;
                if(pendingCount > 9600)
                {
                    pendingCount = 9600;
                }
                if((pendingCount & 0xf) == 0 && cursorValue < 120)
                {
                    int slot = 5 + (cursorValue << 1);
                    if(lapDone == 0)
                    {
                        ghostTrace[slot] = (short)(frame >> 4);
                        ghostTrace[slot + 1] = (short)(distance << 6 | subStep);
                    } else
                    {
                        ghostTrace[slot] = ghostTrace[slot - 2];
                        ghostTrace[slot + 1] = (short)(finishDistance << 6 | 0x3f);
                    }
                    cursorValue++;
                }
                speed -= 256;
                pedal = -1;
                if(speed < 0)
                {
                    speed = 0;
                    phase = 3;
                    minLevel = -1;
                }
                break;

            // Results: a final sample is written, then pushRecord receives the layout number,
            // recovered as sourceLength / 27, and the race time.
            case 3:
                {
                    if(cursorValue < 120)
                    {
                        int slot = 5 + (cursorValue << 1);
                        if(lapDone == 0)
                        {
                            ghostTrace[slot] = (short)(frame >> 4);
                            ghostTrace[slot + 1] = (short)(distance << 6 | subStep);
                        } else
                        {
                            ghostTrace[slot] = ghostTrace[slot - 2];
                            ghostTrace[slot + 1] = (short)(finishDistance << 6 | 0x3f);
                        }
                        cursorValue++;
                    }
                    int rank = pushRecord(sourceLength / 27, state[6]);
                    if(rank >= 0 && rank < 3)
                    {
                        playIfEnabled(recordSound, 1, 1);
                        if(state[5] == 1 || state[5] == 2)
                        {
                            state[65] = rank;
                        }
                    }
                    buildPage(nodes, 179, height);
                    phase = 256;
                    // first run of this mode: restart the race against the lap just driven
                    if(state[5] == 3 && state[61] == 0)
                    {
                        // state[62] keeps the first run's time; every race local is reset to its
                        // starting value below, matching the declarations at the top.
                        state[62] = state[6];
                        aheadDone = 0;
                        lapDone = 0;
                        state[61] = 1;
                        segmentType = 0;
                        segmentPos = 0;
                        curvePos = 0;
                        curveStep = 0;
                        speed = 0;
                        aheadPos = 0;
                        aheadStep = 10;
                        subStep = 0;
                        segmentStep = 0;
                        knockback = 0;
                        distance = 0;
                        wheelPhase = 0;
                        signTimer = 0;
                        dustCount = 0;
                        brakeTimer = 0;
                        signIndex = -1;
                        splashFrame = -1;
                        splashDx = 0;
                        countdown = 0;
                        lastRecord = 0;
                        pedal = 0;
                        curveAccum = 0;
                        gear = 0;
                        gearWait = 0;
                        drift = 0;
                        grip = 256;
                        heading = 0;
                        loadShift = 0;
                        frame = 0;
                        pendingCount = 0;
                        displayTime = 0;
                        stats[0] = 0;
                        stats[1] = 0;
                        stats[2] = 0;
                        stats[3] = 0;
                        stats[4] = 0;
                        phase = 11;
                        // On restart the ground line is always placed 38 pixels above the bottom.
                        int restartHorizon = height - 38;
                        nodes[farLayer + 2] = restartHorizon - nodes[farLayer + 11] + 2 << 8;
                        nodes[farLayer + 9] = 8;
                        nodes[skyRect + 11] -= nodes[farLayer + 11];
                        if(nearLayer >= 0)
                        {
                            nodes[nearLayer + 2] = restartHorizon - nodes[nearLayer + 11] + 2 << 8;
                            nodes[nearLayer + 9] = 8;
                        }
                        nodes[groundRect + 2] = restartHorizon;
                        for(int bar = 0; bar < 4; bar++)
                        {
                            int barRect = firstBar + bar * 10;
                            nodes[barRect + 8] = 0;
                            nodes[barRect + 7] = 7829367;
                        }

                        checkpoint = 1;
                        // The lap just driven becomes the ghost: entry 0 gets its sample count and
                        // entries 1 to 4 already hold its splits, written at each quarter mark.
                        ghostData = ghostTrace;
                        ghostData[0] = (short)cursorValue;
                        sectionTimes[0] = ghostData[1];
                        sectionTimes[1] = ghostData[2];
                        sectionTimes[2] = ghostData[3];
                        sectionTimes[3] = ghostData[4];
                        // A new recording buffer is allocated because the old one is now being
                        // replayed.
                        ghostTrace = new short[261];
                        cursorValue = 0;
                        bitsLeft = 0;
                        bitPos = -1;
                    }
                    break;
                }

            case 10:
                {
                    int frames = nodes[timerSprite + 13] << 1;
                    buildPage(nodes, 340, height);
                    phase = 0;
                    minLevel = -1;
                    break;
                }

            case 11:
                buildPage(nodes, 607, height);
                phase = 0;
                minLevel = -1;
                break;

            case 250:
                {
                    // Pause: if buildPage returns a negative value the race ends; otherwise play
                    // resumes in the phase saved in minLevel.
                    resetPlayers();
                    int page = 162;
                    if(state[5] == 0)
                    {
                        page = 552;
                    }
                    if(buildPage(nodes, page, height) < 0)
                    {
                        paused = false;
                        phase = 256;
                        break;
                    }
                    paused = false;
                    phase = minLevel;
                    minLevel = -1;
                    activeBuffer = nodes;
                    break;
                }

            default:
                break;
            }
            // The pause request is taken after the phase step, and the current phase is saved so
            // that phase 250 can return to it.
            if((idleCounter & 0x20) != 0)
            {
                paused = true;
                minLevel = phase;
                phase = 250;
                idleCounter &= ~0x20;
            }
            nodes[gaugeSprite + 4] = 0;
            // replay the ghost, interpolating between its samples
            if(ghostData != null)
            {
                // Example: at tick 40 the read position is 5 + 4 = 9, which is sample 2, and the
                // fraction 40 & 15 = 8 moves the ghost halfway toward sample 3. Replay needs a
                // following sample, so it stops one sample before the count in entry 0.
                int ghostPos = 5 + (pendingCount >> 3 & ~1);
                if(ghostPos < (ghostData[0] - 1 << 1) + 5)
                {
                    bitsLeft = ghostData[ghostPos++];
                    bitPos = ghostData[ghostPos++] & 0xffff;
                    if(ghostPos < ghostData.length)
                    {
                        int deltaOffset = ghostData[ghostPos++] - bitsLeft << 4;
                        bitsLeft += deltaOffset * (pendingCount & 0xf) >> 8;
                        int deltaDistance = (ghostData[ghostPos++] & 0xffff) - bitPos << 4;
                        bitPos += deltaDistance * (pendingCount & 0xf) >> 8;
                    }
                }
            }
            // Gear code is the speed band plus 1, for example 5000 >> 11 = 2 gives code 3;
            // standstill is code 0.
            int code = (speed >> 11) + 1;
            if(speed == 0)
            {
                code = 0;
            }
            // A lower code sets gearWait to 255 so that downshifts happen at once.
            if(code < gear)
            {
                gearWait = 255;
            }
            if(gear != code)
            {
                // Upshifts wait until gearWait reaches half of rating 1 rounded down to a multiple
                // of 4, for example 12 frames at rating 24. Shifts move one gear at a time.
                if(gearWait >= (stats[1] >> 1 & ~3))
                {
                    if(gear < code)
                    {
                        gear++;
                    } else
                    if(gear > code)
                    {
                        gear--;
                    }
                    playIfEnabled(gearSound, 1, 5);
                    nodes[gearDigit + 7] = gear;
                    gearWait = 0;
                    nodes[puffSprite + 4] = 1;
                    nodes[puffSprite + 7] = 0;
                } else
                {
                    // While an upshift waits, speed is held at the top of the current gear: gear 2
                    // gives 2048 + 1792 = 3840, whose code is again 2.
                    speed = (gear - 1 << 11) + 1792;
                    if(speed < 0)
                    {
                        speed = 0;
                    }
                    gearWait++;
                }
            }
            if(gear > 0)
            {
                // The needle position combines the gear and 16 steps within it: gear 3 at speed
                // 5000 gives 32 + 7 = 39, then 38 after the decrement.
                code = (gear - 1 << 4) + (speed >> 7 & 0xf);
            }
            if(code > 0)
            {
                code--;
            }
            nodes[needle + 8] = colorTable2[gaugeBase + (colorIndex[code] << 2)] >> 0;
            nodes[needle + 9] = colorTable2[gaugeBase + ((colorIndex[code] << 2) + 1)] >> 0;
            if(!paused)
            {
                int advance;
                // Forward progress is speed times the cosine of the heading angle, so sliding
                // sideways slows progress along the track.
                if(heading >= 0)
                {
                    advance = speed * accumTable[heading >> 8] >> 8;
                } else
                {
                    advance = speed * accumTable[-heading >> 8] >> 8;
                }
                if(advance < 0)
                {
                    advance = 0;
                }
                // In single-step mode each press of bit 4 advances by exactly 0x100, one quarter
                // step, and clears all input bits.
                if(loaded2)
                {
                    if((idleCounter & 4) > 0)
                    {
                        advance = 0x100;
                        idleCounter = 0;
                    } else
                    {
                        advance = 0;
                    }
                }
                // subStep counts in 64ths of a step; an advance of 8192 adds 32 per frame, which
                // is one step every second frame.
                int stepWeight = advance >> 8;
                subStep += stepWeight;
                int turnAccum = 0;
                while(subStep >= 64)
                {
                    segmentType = sampleData[segmentPos + 0] & 0xf;
                    if(advance == 0)
                    {
                        continue;
                    }
                    // check both roadside props and the track obstacles
                    for(int check = 0; check < 3; check++)
                    {
                        switch(check)
                        {
                        case 0:
                            // Prop number n maps to bonusTable slot (n - 1) * 4; left props sit
                            // 126 pixels left of the road centre, right props 126 pixels right.
                            code = sampleData[segmentPos + 5] - 1 << 2;
                            if(code < 0)
                            {
                                continue;
                            }
                            // Hit half-width is (40 + prop width) / 2, because the addition binds
                            // before the shift; a prop 30 wide gives 35.
                            hitWidth = 40 + bonusTable[code] >> 1;
                            code = bonusTable[code + 3];
                            offset = -126 + (frame >> 8);
                            break;

                        case 1:
                            code = sampleData[segmentPos + 6] - 1 << 2;
                            if(code < 0)
                            {
                                continue;
                            }
                            hitWidth = 40 + bonusTable[code] >> 1;
                            code = bonusTable[code + 3];
                            offset = 126 + (frame >> 8);
                            break;

                        case 2:
                            // A quarter-mark object is tested only when the current curvePoints
                            // entry lies at exactly this distance.
                            if(curvePoints[curveIndex] == distance)
                            {
                                int lane = curvePoints[curveIndex + 1];
                                hitWidth = 40 + bonusTable[lane << 2] >> 1;
                                offset = curvePoints[curveIndex + 2] + (frame >> 8);
                                code = curvePoints[curveIndex + 3];
                                break;
                            }
                            code = -1;
                            break;

                        default:
                            break;
                        }
                        // Example: a left prop with half-width 35 is hit when frame >> 8 lies
                        // between 91 and 161, since its offset is -126 plus that value.
                        if(code >= 0 && offset <= hitWidth && offset >= -hitWidth)
                        {
                            // Hit codes with bit 0 set start a splash and a short vibration
                            // without slowing the rider.
                            if((code & 1) != 0)
                            {
                                if(splashFrame < 0)
                                {
                                    splashFrame = 0;
                                    if(offset < 0)
                                    {
                                        splashDx = 4;
                                    } else
                                    {
                                        splashDx = -4;
                                    }
                                    if(offset < 4 && offset > -4)
                                    {
                                        splashDx = 0;
                                    }
                                    if(splashSprite >= 0)
                                    {
                                        // The splash starts at the prop's screen position and then
                                        // drifts away from the side the prop was on, or straight
                                        // up when hit within 4 pixels of its centre.
                                        midlet.intBuffer[splashSprite + 1] = (width - 69 >> 1) + offset;
                                        midlet.intBuffer[splashSprite + 2] = 92;
                                    }
                                }
                                if(state[45] == 0 && state[44] == 1)
                                {
                                    vibrate(50, 20);
                                }
                            } else
                            {
                                playIfEnabled(crashSound, 1, 2);
                                if(state[45] == 0 && state[44] == 1)
                                {
                                    vibrate(75, 20);
                                }
                                // Below speed 13000 a crash costs 5376 speed and pushes the rider
                                // sideways; at higher speed the rider stops and recovery begins,
                                // with subStep left at 63.
                                if(speed < 13000)
                                {
                                    knockback = offset << 5;
                                    speed -= 5376;
                                    if(speed < 0)
                                    {
                                        speed = 0;
                                    }
                                } else
                                {
                                    if(state[45] == 0 && state[44] == 1)
                                    {
                                        vibrate(75, 20);
                                    }
                                    speed = 0;
                                    advance = 0;
                                    subStep = 63;
                                    active2 = true;
                                }
                            }
                            // Each hit raises one rating by 4, or by 2 when bit 1 of the hit code
                            // is set. It starts at a random one of ratings 0 to 2 and moves on
                            // cyclically past ratings already at 24, capping at 24.
                            if(!midlet.recordsReady)
                            {
                                int gain = 4;
                                if((code & 2) != 0)
                                {
                                    gain = 2;
                                }
                                code = randomBelow(3);
                                for(offset = 0; offset <= 4; offset++)
                                {
                                    if(stats[code] < 24)
                                    {
                                        stats[code] += gain;
                                        if(stats[code] > 24)
                                        {
                                            stats[code] = 24;
                                        }
                                        break;
                                    }
                                    code = code + 1 & 3;
                                }

                            }
                        }
                    }

                    // A crash that stopped the rider ends stepping for this frame.
                    if(advance == 0)
                    {
                        break;
                    }
                    // All obstacle entries at this distance are passed before moving on, so two
                    // objects at one mark are both tested first.
                    while(curvePoints[curveIndex] == distance)
                    {
                        curveIndex += 4;
                        if(curveIndex >= curvePoints.length)
                        {
                            curveIndex = 0;
                            break;
                        }
                    }
                    curveStep++;
                    code = curveData[curvePos + 0];
                    if(curveStep >= code)
                    {
                        // When a slope record ends inside this frame, it is credited with the part
                        // of stepWeight before the boundary. Example: subStep going from 40 to 80
                        // with stepWeight 40 credits 40 - 16 = 24 to the old record and leaves 16
                        // for the next.
                        curveAccum += curveData[curvePos + 1] * (stepWeight - (subStep - 64));
                        stepWeight = subStep - 64;
                        curveStep -= code;
                        curvePos = curveData[curvePos + 2] * 3;
                    }
                    segmentStep++;
                    distance++;
                    // The look-ahead starts 10 steps ahead, so it reaches each segment 10 steps
                    // early; once it wraps back to segment 0 no more warnings are set.
                    aheadStep++;
                    if(aheadStep >= sampleData[aheadPos + 1])
                    {
                        aheadPos = sampleData[aheadPos + 8] * 9;
                        if(aheadPos == 0)
                        {
                            aheadDone = 1;
                        }
                        aheadStep = 0;
                    }
                    if(segmentStep >= sampleData[segmentPos + 1])
                    {
                        segmentsPassed++;
                        // The finished segment's bend is credited with its share of stepWeight in
                        // the same way as the slopes.
                        turnAccum += (toUnsigned(sampleData[segmentPos + 3]) | sampleData[segmentPos + 3 + 1] << 8) * (stepWeight - (subStep - 64));
                        stepWeight = subStep - 64;
                        offset = sampleData[segmentPos + 0] & 0xf;
                        segmentPos = sampleData[segmentPos + 8] * 9;
                        segmentType = sampleData[segmentPos + 0] & 0xf;
                        segmentStep = 0;
                        // Returning to segment 0 closes the lap: the finish distance is kept for
                        // the ghost and the distance restarts at 0.
                        if(segmentPos == 0)
                        {
                            finishDistance = distance - 2;
                            segmentsPassed = 0;
                            distance = 0;
                            lapDone = 1;
                        }
                    }
                    subStep -= 64;
                    if(aheadDone == 0)
                    {
                        // warning sign for the bend ahead
                        if(aheadStep == 0)
                        {
                            // The bend value picks a warning sign by direction and strength: -100
                            // gives sign 2 and +50 gives sign 1, while values from -10 to 10 leave
                            // the current sign.
                            int bend = toUnsigned(sampleData[aheadPos + 3]) | sampleData[aheadPos + 3 + 1] << 8;
                            if(bend < -140)
                            {
                                signIndex = 4;
                                signTimer = 35;
                            } else
                            if(bend < -90)
                            {
                                signIndex = 2;
                                signTimer = 35;
                            } else
                            if(bend < -10)
                            {
                                signIndex = 0;
                                signTimer = 35;
                            } else
                            if(bend > 140)
                            {
                                signIndex = 5;
                                signTimer = 35;
                            } else
                            if(bend > 90)
                            {
                                signIndex = 3;
                                signTimer = 35;
                            } else
                            if(bend > 10)
                            {
                                signIndex = 1;
                                signTimer = 35;
                            }
                        }
                        // Ten steps before a slope record ends, sign 6 is shown for 18 frames if
                        // the record stored right after it has a slope below -4.
                        if(curveData[curvePos + 0] - curveStep == 10)
                        {
                            offset = curvePos + 3;
                            if(offset < curveData.length && curveData[offset + 1] < -4)
                            {
                                signIndex = 6;
                                signTimer = 18;
                            }
                        }
                    } else
                    {
                        signIndex = -1;
                    }
                }

                int turnTotal = turnAccum + (toUnsigned(sampleData[segmentPos + 3]) | sampleData[segmentPos + 3 + 1] << 8) * stepWeight;
                int climb = curveAccum + curveData[curvePos + 1] * stepWeight;
                // The weighted bend pushes the lateral position toward the bend's side by
                // scaleTable[|turnTotal >> 8|] << 8.
                int temp = turnTotal >> 8;
                if(temp >= 0)
                {
                    frame += scaleTable[temp] << 8;
                } else
                {
                    frame -= scaleTable[-temp] << 8;
                }
                if(loaded2)
                {
                    speed = 0;
                }
                if(checkpoint < 5)
                {
                    // Example: between marks 100 and 200 at distance 150, the fraction is 50 << 8
                    // / 100 = 128, so the bar is 21 of 42 pixels wide.
                    int span = columnOffsets[checkpoint] - columnOffsets[checkpoint - 1];
                    temp = (distance - columnOffsets[checkpoint - 1] << 8) / span;
                    int barRect = firstBar + (checkpoint - 1) * 10;
                    nodes[barRect + 8] = 42 * temp >> 8;
                    if(distance >= columnOffsets[checkpoint])
                    {
                        // The tick count at each mark goes into ghost header entries 1 to 4, which
                        // later become the targets when this lap is replayed.
                        ghostTrace[checkpoint] = (short)pendingCount;
                        if(pendingCount <= sectionTimes[checkpoint - 1])
                        {
                            playIfEnabled(goodSplitSound, 1, 1);
                            nodes[barRect + 7] = 0xff00;
                        } else
                        {
                            playIfEnabled(badSplitSound, 1, 1);
                            nodes[barRect + 7] = 0xff0000;
                        }
                        splitTimer = 80;
                        nodes[splitClock + 4] = 1;
                        // A positive difference means ahead of the target and shows sign frame 11;
                        // behind uses frame 10, the same sign as the race clock.
                        int diff = sectionTimes[checkpoint - 1] - pendingCount;
                        temp = splitDigits;
                        if(diff < 0)
                        {
                            diff = 0 - diff;
                            nodes[temp + 4] = 1;
                            nodes[temp + 7] = 10;
                        } else
                        {
                            nodes[temp + 4] = 1;
                            nodes[temp + 7] = 11;
                        }
                        temp += 14;
                        // The difference is split like the race clock: 437 ticks show as 0:21.85.
                        int mins = diff / 1200;
                        nodes[temp + 7] = mins;
                        nodes[temp + 4] = 1;
                        temp += 14;
                        int rest = diff - mins * 1200;
                        int tens = rest / 200;
                        nodes[temp + 7] = tens;
                        nodes[temp + 4] = 1;
                        temp += 14;
                        int rest2 = rest - tens * 200;
                        int secs = rest2 / 20;
                        nodes[temp + 7] = secs;
                        nodes[temp + 4] = 1;
                        temp += 14;
                        int hundredths = (rest2 - secs * 20) * 5;
                        nodes[temp + 7] = hundredths / 10;
                        nodes[temp + 4] = 1;
                        temp += 14;
                        nodes[temp + 7] = hundredths - hundredths / 10 * 10;
                        nodes[temp + 4] = 1;
                        // After the fourth mark the race time is saved and the coasting phase
                        // begins.
                        if(++checkpoint >= 5)
                        {
                            phase = 2;
                            state[6] = pendingCount;
                        }
                    }
                }
                // A steep crest lifts the rider by the slope >> 14. Otherwise a fall speed of up
                // to 6 pixels per frame pulls it down, and on landing it rebounds at half speed
                // upward, playing a bump at landing speeds of 4 or more.
                if(climb < -256)
                {
                    baseOffset -= climb >> 14;
                    bounceSpeed = 0;
                } else
                {
                    if(bounceSpeed < 6)
                    {
                        bounceSpeed += 2;
                    }
                    baseOffset -= bounceSpeed;
                    if(baseOffset < 0)
                    {
                        if(bounceSpeed >= 4)
                        {
                            playIfEnabled(bumpSound, 1, 20);
                        }
                        baseOffset = 0;
                        bounceSpeed = -(bounceSpeed >> 1);
                    }
                }
                if(mode == 0)
                {
                    nodes[bikeSprite + 2] = nodes[shadowSprite + 2] - shadowGap - baseOffset;
                }
                // Both scenery layers move vertically with the slope in 8.8 fixed point, so the
                // horizon tilts with the climb.
                nodes[farLayer + 2] += climb << 2;
                if(nearLayer >= 0)
                {
                    nodes[nearLayer + 2] += climb << 2;
                }
                curveAccum = (climb - climb) + curveData[curvePos + 1] * stepWeight;
                // The road edge is 105 pixels from the centre in 8.8 fixed point.
                int edge = 0x6900;
                // Recovery moves the lateral position 8 pixels per frame back to the centre and
                // ends exactly at 0.
                if(active2)
                {
                    lastRecord = 0;
                    speed = 0;
                    pedal = 0;
                    knockback = 0;
                    drift = 0;
                    if(frame == 0)
                    {
                        active2 = false;
                    } else
                    if(frame < 0)
                    {
                        frame += 2048;
                        if(frame >= 0)
                        {
                            frame = 0;
                            active2 = false;
                        }
                    } else
                    if(frame > 0)
                    {
                        frame -= 2048;
                        if(frame <= 0)
                        {
                            frame = 0;
                            active2 = false;
                        }
                    }
                } else
                {
                    // Pressing against the current steer direction adds a second 32, so reversing
                    // from -64 reaches 0 in one frame.
                    if((idleCounter & 1) > 0)
                    {
                        lastRecord += 32;
                        if(lastRecord < 0)
                        {
                            lastRecord += 32;
                        }
                        if(lastRecord > 256)
                        {
                            lastRecord = 256;
                        }
                    } else
                    if((idleCounter & 2) > 0)
                    {
                        lastRecord -= 32;
                        if(lastRecord > 0)
                        {
                            lastRecord -= 32;
                        }
                        if(lastRecord < -256)
                        {
                            lastRecord = -256;
                        }
                    } else
                    if(lastRecord > 0)
                    {
                        lastRecord -= 16;
                        if(lastRecord < 0)
                        {
                            lastRecord = 0;
                        }
                    } else
                    if(lastRecord < 0)
                    {
                        lastRecord += 16;
                        if(lastRecord > 0)
                        {
                            lastRecord = 0;
                        }
                    }
                    if(speed == 0)
                    {
                        lastIndex = 0;
                    } else
                    if(speed < 2048 && lastIndex < 100)
                    {
                        lastIndex += 8;
                    } else
                    if(speed > 2048 && lastIndex > 0)
                    {
                        lastIndex -= 8;
                    }
                    temp = frame;
                    if(temp < 0)
                    {
                        temp = 0 - temp;
                    }
                    collided = false;
                    // Surface type 1 lowers base grip from 210 to 170 and plays the rough-road
                    // sound; each rating point of entry 4 takes off 2 more.
                    int baseGrip = 210;
                    if(sampleData[segmentPos + 0] == 1)
                    {
                        baseGrip = 170;
                        if(speed > 768)
                        {
                            playIfEnabled(roughSound, 1, 30);
                        }
                    }
                    grip = baseGrip - (stats[4] << 1);
                    // Beyond the edge, except on surface type 2, grip drops to 128 and speeds
                    // above 2000 lose 256 per frame.
                    if(segmentType != 2)
                    {
                        if(temp > edge)
                        {
                            stopPlayer(roughSound);
                            if(speed > 768)
                            {
                                playIfEnabled(offTrackSound, 1, 30);
                            }
                            collided = true;
                            grip = 128;
                            if(speed > 2000)
                            {
                                speed -= 256;
                            }
                        } else
                        {
                            collided = false;
                        }
                    }
                }
                if(mode == 1)
                {
                    // The handle moves on a circle of radius 72 about the pivot; the angle is
                    // |lastRecord| capped at 255, and it swings opposite to the sign of lastRecord.
                    nodes[handleSprite + 1] = 88 - (nodes[handleSprite + 10] >> 1);
                    if(lastRecord < 0)
                    {
                        temp = -lastRecord;
                        if(temp > 255)
                        {
                            temp = 255;
                        }
                        nodes[handleSprite + 1] += 72 * scaleTable[temp] >> 8;
                    } else
                    {
                        temp = lastRecord;
                        if(temp > 255)
                        {
                            temp = 255;
                        }
                        nodes[handleSprite + 1] -= 72 * scaleTable[temp] >> 8;
                    }
                    nodes[handleSprite + 2] = (nodes[cockpitSprite + 2] + 76) - (72 * accumTable[temp] >> 8);
                    nodes[handleSprite + 4] = 1;
                }
                nodes[stat3Bar + 7] = colorPalette[stats[3] >> 3];
                nodes[stat4Bar + 7] = colorPalette[stats[4] >> 3];
                nodes[stat2Bar + 7] = colorPalette[stats[2] >> 3];
                nodes[stat1Bar + 7] = colorPalette[stats[1] >> 3];
                nodes[stat0Bar + 7] = colorPalette[stats[0] >> 3];
                // Steering force grows with lastIndex, and is zero while baseOffset is below 0.
                int steerForce = lastRecord * (148 + lastIndex);
                if(baseOffset < 0)
                {
                    steerForce = 0;
                }
                grip += lastIndex;
                if(grip > 256)
                {
                    grip = 256;
                }
                // Forward load transfer shifts grip from the rear to the front; the rear is
                // further reduced by alphaTable for the current slide.
                int frontGrip = grip * (256 - loadShift) >> 8;
                int rearGrip = (grip * (256 + loadShift) >> 8) * alphaTable[slide] >> 8;
                int steerPart = steerForce * frontGrip >> 8;
                int driftPart = drift * (256 - rearGrip) >> 8;
                int lateral = steerPart + driftPart;
                // Normal riding adds 3 wear per frame, about 171 frames per rating point; a
                // lateral force beyond ±65535 adds 12, sheds speed and halves front grip.
                if(lateral < 65536 && lateral > -65536)
                {
                    wearCounter += 3;
                    if(wearCounter >= 512)
                    {
                        if(stats[4] < 24)
                        {
                            stats[4]++;
                        }
                        wearCounter = 0;
                    }
                } else
                {
                    speed -= 128;
                    frontGrip >>= 1;
                    if(slide > 0)
                    {
                        slide--;
                    }
                    wearCounter += 12;
                    if(wearCounter >= 512)
                    {
                        if(stats[4] < 24)
                        {
                            stats[4]++;
                        }
                        wearCounter = 0;
                    }
                }
                heading = steerPart + (driftPart * (256 - alphaTable[slide]) >> 8);
                // Slide is the gap between intended and actual direction, in 4096 units capped at
                // 15; a gap of 12288 gives 3, which raises dust and the skid sound.
                slide = lateral - heading >> 12;
                if(slide < 0)
                {
                    slide = 0 - slide;
                }
                if(slide > 15)
                {
                    slide = 15;
                }
                if(slide > 2)
                {
                    dustCount = 1;
                    playIfEnabled(skidSound, 1, 3);
                }
                if(lateral < -65535)
                {
                    lateral = -65535;
                } else
                if(lateral > 65535)
                {
                    lateral = 65535;
                }
                if(heading < -65535)
                {
                    heading = -65535;
                } else
                if(heading > 65535)
                {
                    heading = 65535;
                }
                // Sideways speed uses the sine of the heading and front grip, keeping the
                // heading's sign.
                int sideSpeed;
                if(heading >= 0)
                {
                    sideSpeed = speed * scaleTable[heading >> 8] * frontGrip >> 16;
                } else
                {
                    sideSpeed = -(speed * scaleTable[-heading >> 8] * frontGrip) >> 16;
                }
                drift = driftPart + (lateral * speed >> 13);
                if(mode == 0)
                {
                    // Lean frame 8 is upright and the offset grows with the lateral force; temp
                    // keeps this frame for the puff, wheel and brake sprites below.
                    if(lateral >= 0)
                    {
                        temp = 8 + gainTable2[lateral >> 12];
                        nodes[bikeSprite + 7] = temp;
                    } else
                    {
                        temp = 8 - gainTable2[-lateral >> 12];
                        nodes[bikeSprite + 7] = temp;
                    }
                }
                // Crash knockback fades by 256 per frame: a hit at offset -20 gives -640, which
                // lasts three frames.
                if(knockback != 0)
                {
                    if(knockback >= 0)
                    {
                        sideSpeed += knockback;
                        knockback -= 256;
                        if(knockback < 0)
                        {
                            knockback = 0;
                        }
                    } else
                    {
                        sideSpeed += knockback;
                        knockback += 256;
                        if(knockback > 0)
                        {
                            knockback = 0;
                        }
                    }
                }
                if(mode == 0)
                {
                    nodes[puffSprite + 1] = nodes[bikeSprite + 1] + puffOffsets[temp << 1];
                    nodes[puffSprite + 2] = nodes[bikeSprite + 2] + puffOffsets[(temp << 1) + 1];
                    if(++nodes[puffSprite + 7] == 4)
                    {
                        nodes[puffSprite + 4] = 0;
                    }
                    nodes[shadowSprite + 7] = nodes[bikeSprite + 7];
                    if(wheelSprite >= 0)
                    {
                        nodes[wheelSprite + 1] = nodes[bikeSprite + 1];
                        nodes[wheelSprite + 2] = nodes[bikeSprite + 2];
                        nodes[wheelSprite + 7] = temp;
                    }
                    if(brakeSprite >= 0)
                    {
                        if(pedal < 0)
                        {
                            nodes[brakeSprite + 1] = nodes[bikeSprite + 1];
                            nodes[brakeSprite + 2] = nodes[bikeSprite + 2];
                            nodes[brakeSprite + 7] = temp;
                            nodes[brakeSprite + 4] = 1;
                        } else
                        {
                            nodes[brakeSprite + 4] = 0;
                        }
                    }
                }
                // The far layer scrolls at a quarter and the near layer at half the sideways
                // speed. Both are wrapped into the range from minus their width << 8 up to 0.
                nodes[farLayer + 1] += sideSpeed >> 2;
                if(nodes[farLayer + 1] > 0)
                {
                    nodes[farLayer + 1] -= nodes[farLayer + 10] << 8;
                } else
                if(nodes[farLayer + 1] < -(nodes[farLayer + 10] << 8))
                {
                    nodes[farLayer + 1] += nodes[farLayer + 10] << 8;
                }
                if(nearLayer >= 0)
                {
                    nodes[nearLayer + 1] += sideSpeed >> 1;
                    if(nodes[nearLayer + 1] > 0)
                    {
                        nodes[nearLayer + 1] -= nodes[nearLayer + 10] << 8;
                    } else
                    if(nodes[nearLayer + 1] < -(nodes[nearLayer + 10] << 8))
                    {
                        nodes[nearLayer + 1] += nodes[nearLayer + 10] << 8;
                    }
                }
                if(mode == 0)
                {
                    // The trailing puff counts down and hides once its counter goes below 0. The
                    // leading puff rises 2 pixels per frame, and at a counter of 1 hands its
                    // position to the trailing one.
                    int dustNode = dustLeft + 14;
                    if(--nodes[dustNode + 7] < 0)
                    {
                        nodes[dustNode + 4] = 0;
                        nodes[dustNode + 1] += sideSpeed >> 10;
                        nodes[dustNode + 2] -= 2;
                    }
                    dustNode -= 14;
                    if(nodes[dustNode + 4] != 0)
                    {
                        nodes[dustNode + 1] += sideSpeed >> 9;
                        nodes[dustNode + 2] -= 2;
                        if(--nodes[dustNode + 7] <= 1)
                        {
                            int trail = dustNode + 14;
                            nodes[trail + 1] = nodes[dustNode + 1];
                            nodes[trail + 2] = nodes[dustNode + 2];
                            nodes[trail + 4] = nodes[dustNode + 4];
                            nodes[trail + 7] = 1;
                            nodes[dustNode + 4] = 0;
                        }
                    }
                    int dustNode2 = dustRight + 14;
                    if(--nodes[dustNode2 + 7] < 0)
                    {
                        nodes[dustNode2 + 4] = 0;
                        nodes[dustNode2 + 1] += sideSpeed >> 10;
                        nodes[dustNode2 + 2] -= 2;
                    }
                    dustNode2 -= 14;
                    if(nodes[dustNode2 + 4] != 0)
                    {
                        nodes[dustNode2 + 1] += sideSpeed >> 9;
                        nodes[dustNode2 + 2] -= 2;
                        if(--nodes[dustNode2 + 7] <= 1)
                        {
                            int trail2 = dustNode2 + 14;
                            nodes[trail2 + 1] = nodes[dustNode2 + 1];
                            nodes[trail2 + 2] = nodes[dustNode2 + 2];
                            nodes[trail2 + 4] = nodes[dustNode2 + 4];
                            nodes[trail2 + 7] = 1;
                            nodes[dustNode2 + 4] = 0;
                        }
                    }
                    // Wheel phase runs through 16384 speed units. In the upper half the wheel
                    // sprite is hidden, an off-track rider shakes up one pixel, and queued dust
                    // puffs spawn at the lean frame's offsets.
                    wheelPhase += speed;
                    if(wheelPhase > 16384 || speed == 0)
                    {
                        wheelPhase = 0;
                    }
                    if(wheelPhase >= 8192)
                    {
                        if(collided)
                        {
                            nodes[bikeSprite + 2]--;
                        }
                        if(dustCount > 0)
                        {
                            dustCount--;
                            int left = dustLeft;
                            if(nodes[left + 4] == 0)
                            {
                                // The left puff uses the odd entry of the lean frame's pair and
                                // the right puff the even one.
                                int frameIdx = nodes[bikeSprite + 7] << 1;
                                frameIdx++;
                                nodes[left + 1] = nodes[bikeSprite + 1] + dustX[frameIdx] - 5;
                                nodes[left + 2] = nodes[bikeSprite + 2] + dustY[frameIdx] - 5;
                                nodes[left + 4] = 1;
                                nodes[left + 7] = 3;
                            }
                            int right = dustRight;
                            if(nodes[right + 4] == 0)
                            {
                                int frameIdx = nodes[bikeSprite + 7] << 1;
                                nodes[right + 1] = nodes[bikeSprite + 1] + dustX[frameIdx] - 5;
                                nodes[right + 2] = nodes[bikeSprite + 2] + dustY[frameIdx] - 5;
                                nodes[right + 4] = 1;
                                nodes[right + 7] = 3;
                            }
                        }
                        if(wheelSprite >= 0)
                        {
                            nodes[wheelSprite + 4] = 0;
                        }
                    } else
                    if(wheelSprite >= 0)
                    {
                        nodes[wheelSprite + 4] = 1;
                    }
                }
                // Going past 210 pixels from the centre starts recovery.
                if(!autoSteer && !active2)
                {
                    frame += sideSpeed;
                    if(frame < -53760 || frame > 53760)
                    {
                        active2 = true;
                    }
                }
                if(--signTimer <= 0)
                {
                    signTimer = 0;
                    signIndex = -1;
                }
                if(splashFrame >= 0)
                {
                    // A splash plays for 7 frames, showing each image for two frames while moving
                    // 5 pixels up and splashDx sideways, then hides.
                    if(++splashFrame < 8 && splashSprite >= 0)
                    {
                        nodes[splashSprite + 4] = nodes[splashSprite + 4] | 1;
                        nodes[splashSprite + 1] -= splashDx;
                        nodes[splashSprite + 2] -= 5;
                        nodes[splashSprite + 7] = splashFrame >> 1;
                    } else
                    {
                        if(splashSprite >= 0)
                        {
                            nodes[splashSprite + 4] = nodes[splashSprite + 4] & ~1;
                        }
                        splashFrame = -1;
                    }
                }
                if(particlesOn == 1)
                {
                    int particleNode = firstParticle;
                    for(int p = 0; p < 30; p++)
                    {
                        // A particle respawns when it has passed its floor and its delay has run
                        // out. It then gets a random size from 0 to 2, a fall speed of 12 to 15
                        // pixels, a new floor and a new delay, and restarts 16 pixels above the
                        // screen.
                        int y = nodes[particleNode + 2] + particleSpeed[p];
                        rateTable[p]--;
                        if(y > particleFloor[p] && rateTable[p] <= 0)
                        {
                            int size = randomBelow(3);
                            rateTable[p] = randomBelow(height >> 3);
                            particleSpeed[p] = 12 + (3 - size);
                            particleFloor[p] = size << 3;
                            nodes[particleNode + 7] = particleColors[size];
                            nodes[particleNode + 9] = 12 + (3 - size << 1);
                            nodes[particleNode + 2] = -16;
                        } else
                        {
                            nodes[particleNode + 2] = y;
                        }
                        particleNode += 10;
                    }

                }
                renderScanline(0, curveData, curvePos, curveStep, sampleData, segmentPos, segmentStep, subStep, distance);
                // The ground starts at the far layer's bottom or at baseY, whichever is higher on
                // screen.
                int groundTop = (nodes[farLayer + 2] >> 8) + nodes[farLayer + 11];
                if(baseY < groundTop)
                {
                    groundTop = baseY;
                }
                nodes[groundRect + 2] = groundTop;
                nodes[groundRect + 9] = height - groundTop;
                // Work time is measured before throttle(50L), which paces the frame.
                frameElapsed = System.currentTimeMillis() - frameStart;
                throttle(50L);
                // Once the split display's 80 frames run out, the split clock and its six digit
                // records are hidden each frame.
                if(--splitTimer < 0)
                {
                    splitTimer = 0;
                    for(int digitNode = splitClock; digitNode < stat3Bar; digitNode += 14)
                    {
                        nodes[digitNode + 4] = 0;
                    }

                }
                // Example: 1567 ticks give 1 minute, 1 ten, 8 seconds and 7 ticks, which is 35
                // hundredths, shown as 1:18.35.
                int shown = displayTime;
                if(shown < 0)
                {
                    shown = 0 - shown;
                    nodes[clockSign + 4] = 1;
                } else
                {
                    nodes[clockSign + 4] = 0;
                }
                int minutes = shown / 1200;
                nodes[clockSign + 14 + 7] = minutes;
                int remainder = shown - minutes * 1200;
                int tensOfSeconds = remainder / 200;
                nodes[clockSign + 28 + 7] = tensOfSeconds;
                int remainder2 = remainder - tensOfSeconds * 200;
                int seconds = remainder2 / 20;
                nodes[clockSign + 42 + 7] = seconds;
                int hundredths = (remainder2 - seconds * 20) * 5;
                nodes[clockSign + 56 + 7] = hundredths / 10;
                offset = hundredths - hundredths / 10 * 10;
                nodes[clockSign + 70 + 7] = offset;
                if(signIndex >= 0)
                {
                    nodes[signSprite + 7] = signIndex;
                    nodes[signSprite + 4] = 1;
                } else
                {
                    nodes[signSprite + 4] = 0;
                }
            }
        }
        // After the loop the sounds and the race are released, and a white backdrop with a centred
        // popup is drawn while scoring runs.
        resetPlayers();
        stopVibrate();
        loaded = 1;
        GameUtils.resetBuffer(nodes, 0, false);
        GameUtils.resetBuffer(bufferB, 15, false);
        truncateImages(38);
        int backdrop = GameUtils.allocRecord(nodes, 655618);
        nodes[backdrop + 7] = 0xffffff;
        nodes[backdrop + 8] = width;
        nodes[backdrop + 9] = height;
        nodes[backdrop + 4] = 1;
        nodes[GameUtils.allocNode(nodes, 4, height - fontHeight >> 1, 0, 149, 0, 0, 0) + 4] = 1;
        throttle(0L);
        releaseAllPlayers();
        switch(state[5])
        {
        case 0:
            {
                state[12] = stats[0];
                state[13] = stats[1];
                state[16] = stats[4];
                state[14] = stats[2];
                state[15] = stats[3];
                // The player's time gets 20 ticks for every unit of state[17] above 60, for
                // example 3 seconds at 63, and is added to the running total in state[43].
                state[24] = state[6];
                int penalty = (state[17] - 60) * 20;
                if(penalty > 0)
                {
                    state[24] += penalty;
                }
                state[17] = 0;
                state[43] += state[24];
                int fastest = 9999999;
                for(int rider = 1; rider < 6; rider++)
                {
                    if(state[24 + rider] <= fastest)
                    {
                        fastest = state[24 + rider];
                    }
                }

                // state[18..23] are running totals of every rider's times.
                for(int rider = 0; rider < 6; rider++)
                {
                    state[18 + rider] += state[24 + rider];
                }

                // Place counts the rivals whose totals are no better than the player's: 0 when all
                // five are at or behind, so ties go to the player.
                int playerTotal = state[18];
                int place = 5;
                for(int rider = 1; rider < 6; rider++)
                {
                    if(state[18 + rider] >= playerTotal)
                    {
                        place--;
                    }
                }

                state[10] = place;
                // state[9] counts races within a round (three) and state[8] rounds within an event
                // (two); state[7] counts events up to four.
                if(++state[9] >= 3)
                {
                    if(++state[8] >= 2)
                    {
                        for(int k = 0; k < 5; k++)
                        {
                            state[12 + k] = 0;
                        }

                        int sortPos = 0;
                        int order[] = {
                            0, 1, 2, 3, 4, 5
                        };
                        // Bubble sort by running totals, restarting from the front after every
                        // swap, giving the riders in finishing order.
                        do
                        {
                            if(state[18 + order[sortPos]] > state[18 + order[sortPos + 1]])
                            {
                                int swap = order[sortPos];
                                order[sortPos] = order[sortPos + 1];
                                order[sortPos + 1] = swap;
                                sortPos = 0;
                            } else
                            {
                                sortPos++;
                            }
                        } while(sortPos < 5);
                        // Points go only to riders whose last time is below 999999.
                        for(int finishPlace = 0; finishPlace < 6; finishPlace++)
                        {
                            if(state[24 + order[finishPlace]] < 999999)
                            {
                                state[30 + order[finishPlace]] += bonusValues[finishPlace];
                            }
                        }

                        for(int finishPlace = 0; finishPlace < 6; finishPlace++)
                        {
                        }

                        // Finishing a round in the top three sets the bit for the current event in
                        // state[58].
                        if(state[10] < 3)
                        {
                            state[58] = state[58] | 1 << state[7];
                        }
                        if(++state[7] >= 4)
                        {
                            // After the fourth event, state[11] counts the rivals with more points
                            // than the player, and the total time is offered to pushRecord under
                            // entry 12.
                            int leaderPoints = state[30];
                            int ahead = 0;
                            for(int rider = 1; rider < 6; rider++)
                            {
                                if(state[30 + rider] > leaderPoints)
                                {
                                    ahead++;
                                }
                            }

                            state[11] = ahead;
                            state[65] = pushRecord(12, state[43]);
                            if(ahead < 3)
                            {
                                if((state[58] & 0x10) == 16)
                                {
                                    actionTable[489] = 655360;
                                } else
                                {
                                    state[58] = state[58] | 0x10;
                                }
                                lineHeight = 483;
                                break;
                            }
                            lineHeight = 496;
                            break;
                        }
                        if(state[10] < 3)
                        {
                            lineHeight = 289;
                            break;
                        }
                        lineHeight = 276;
                        break;
                    }
                    lineHeight = 302;
                    state[9] = 0;
                    break;
                }
                lineHeight = 302;
                break;
            }

        case 1:
        case 2:
            lineHeight = 573;
            fadeEnabled = true;
            break;

        case 3:
            lineHeight = 616;
            break;

        default:
            break;
        }
        // Race buffers and loaded tables are dropped so that the collector can reclaim them before
        // the next screen.
        ghostData = null;
        ghostTrace = null;
        activeBuffer = null;
        GameUtils.resetBuffer(nodes, 0, false);
        activeBuffer = null;
        curveData = null;
        sampleData = null;
        scratchIntsA = null;
        layoutData = null;
        ampTable = null;
        gainTable = null;
        colorTable = null;
        flags = null;
        System.gc();
        return lineHeight;
    }

    /*
     * Builds a perspective track view as a list of draw records, keeps three sorted records per slot,
     * tracks held keys as bits, and turns stored values into display text. renderScanline fills
     * midlet.intBuffer from scrollY downwards and writes a header at bufferEnd. paintOverlay hands
     * activeBuffer to GameUtils.drawList. pushRecord writes into the static cellTable and state
     * arrays, and formatValue reads them back. KEYPRESSED sets bits in idleCounter and KEYRELEASED
     * clears them. All text comes from midlet.chars as runs whose first char holds the length.
     */

    /**
     * Inserts value into the slot's three records, which are sorted smallest first, and returns
     * the position used (0-2) or -1 if it is not smaller than any of them. The test is strict, so
     * a tie lands after the existing record.
     */
    public final int pushRecord(int slot, int value) {
        int v = value;
        // The slot's block starts 24 ints in; target then steps 8 per record in the loop below.
        int target = slot * 8 * 3;
        // Name parts start at 46 + 6*state[61], or at 36 when state[5] is 0. When state[61] is 0
        // this matches the start formatValue case 300 uses.
        int base = 3 + state[61] * 6 + 43;
        if (state[5] == 0) base = 36;
        int difficulty = 3 + state[61];
        for (int bubble = 0; bubble < 3; bubble++) {
            if (v < cellTable[target + 7]) {
                active = true;
                int insertPos = bubble;
                if (slot == 12 && bubble == 0) {
                    state[58] = state[58] | 128;
                }
                // Shifts the records below the insert point down by one, dropping the last. i
                // starts at the slot's third record whatever bubble is. For example, with bubble 1
                // only record 1 is copied into record 2.
                for (int i = target + (3 - bubble) * 8 - 8; i > target; i -= 8) {
                    for (int j = 0; j < 8; j++) {
                        cellTable[i + j] = cellTable[i - (8 - j)];
                    }
                }
                // readString never returns an empty string, so charAt(0) always has a char to
                // take.
                cellTable[target + 0] = Game2.readString(detailTable[17 + state[base + 0]]).charAt(0);
                cellTable[target + 1] = Game2.readString(detailTable[17 + state[base + 1]]).charAt(0);
                cellTable[target + 2] = Game2.readString(detailTable[17 + state[base + 2]]).charAt(0);
                cellTable[target + 3] = Game2.readString(detailTable[17 + state[base + 3]]).charAt(0);
                cellTable[target + 4] = Game2.readString(detailTable[17 + state[base + 4]]).charAt(0);
                cellTable[target + 5] = Game2.readString(detailTable[17 + state[base + 5]]).charAt(0);
                cellTable[target + 6] = state[difficulty];
                cellTable[target + 7] = v;
                if (slot < 12) {
                    ghostTrace[0] = (short) cursorValue;
                    if (bubble == 0) {
                        ghostsPending = true;
                        // Stores the ghostTrace array reference itself, so later writes to
                        // ghostTrace show through ghostCache[slot].
                        ghostCache[slot] = ghostTrace;
                    }
                }
                return insertPos;
            }
            target += 8;
        }
        return -1;
    }

    /**
     * Walks the track ahead one step at a time, using 8.8 fixed-point position and curvature. For
     * each visible row it pushes a 10-int segment record, and every 64 steps it pushes 14-int
     * sprite records. The walk ends when the curvature index leaves ±255, after 38 rows, or once
     * amp drops to 16 or below.
     */
    public final void renderScanline(int startX, byte[] stepFactors, int pos1, int count1, byte[] terrain, int pos2, int count2, int tintCol, int tintRow) {
        int xCoordinate = 0;
        if (midlet.dirty) {
            elapsedTime = System.currentTimeMillis();
        }
        int writePos = scrollY;
        int curvePos = curveIndex;
        int[] drawBuffer = midlet.intBuffer;
        int[] sinetable = scaleTable;
        // xCount is the absolute step number, 64 steps per row of tintRow. xLimit holds the next
        // step, scaled by 256, at which a row is emitted, so the first step always emits one.
        int xCount = (tintRow << 6) + tintCol;
        int xLimit = xCount << 8;
        int depthAcc = 0;
        int curY = 0;
        int amp = 256;
        int gain = 65536;
        int perspectiveLevel = 0;
        if (mode == 0) {
            baseY = height - 1;
        } else {
            baseY = 117 + baseOffset;
        }
        int terrainIdx = pos2;
        int stepIdx = pos1;
        int terrainCount = count2;
        int stepCount = count1;
        int depthRemainder = 0;
        int offset2 = stepFactors[stepIdx + 1];
        int terrainLength = terrain[terrainIdx + 1];
        int stepLength = stepFactors[stepIdx + 0];
        // The per-step curvature increment is a 16-bit value: the low byte at offset 3 goes
        // through toUnsigned, and the byte at offset 4 is shifted up by 8.
        int posInc = Game2.toUnsigned(terrain[terrainIdx + 3]) | terrain[terrainIdx + 3 + 1] << 8;
        int posOld = 0;
        while (true) {
            int pos = posOld >> 8;

            // Out-of-range values would index past scaleTable, which is read here with the sign
            // handled by hand.
            if (pos < 256 && pos > -256) {
                if (pos < 0) {
                    curY -= sinetable[-pos];
                } else {
                    curY += sinetable[pos];
                }
                if (xCount >= xLimit >> 8) {
                    int yDepth;
                    if (perspectiveLevel > 0) {
                        // Depth builds up in 1/1024 units with the remainder carried over. For
                        // example, remainder 0 and depthAcc 1500 give yDepth 1 and carry 476, and
                        // the increment below makes it 2. The first row always gets 1.
                        int tmpAcc = depthRemainder + depthAcc;
                        yDepth = tmpAcc >> 10;
                        depthRemainder = tmpAcc - (yDepth << 10);
                    } else yDepth = 0;
                    if (yDepth < 0) {
                        yDepth = 0;
                    } else {
                        yDepth++;
                    }
                    baseY -= yDepth;
                    perspectiveLevel++;
                    if (perspectiveLevel >= 38) {
                        break;
                    }
                    // Despite the name, this is the horizontal centre scaled by 256: width<<7 is
                    // half the width times 256, plus a frame term and the curvature term scaled by
                    // the current amp and gain.
                    int yCoordinate = (width << 7) + ((frame * amp) >> 8) + ((gain * curY) >> 8);
                    // Records are pushed onto the draw list from its end downwards
                    drawBuffer[writePos--] = drawOrder;
                    drawBuffer[writePos--] = markerData[(terrain[terrainIdx + 0] << 4) + ((xCount >> 1) & 15)];
                    drawBuffer[writePos--] = yDepth;
                    drawBuffer[writePos--] = 0;
                    drawBuffer[writePos--] = 0;
                    drawBuffer[writePos--] = 1;
                    drawBuffer[writePos--] = perspectiveLevel;
                    drawBuffer[writePos--] = baseY;
                    drawBuffer[writePos--] = yCoordinate;
                    drawBuffer[writePos--] = 655648;
                    xCoordinate = yCoordinate >> 8;
                    // Each row moves the next emission point further on by colorTable, and takes
                    // the scale factors for the following rows from the tables at the new level.
                    xLimit += colorTable[perspectiveLevel];
                    amp = ampTable[perspectiveLevel];
                    gain = gainTable[perspectiveLevel];
                }
                // When the step matches bitPos, updates in place the record already at
                // gaugeSprite. Its position comes from the current row: x is centred using the
                // width in entry 10 and shifted by bitsLeft scaled by amp, and y sits the height
                // in entry 11 above baseY.
                if (ghostData != null && bitPos == xCount) {
                    drawBuffer[gaugeSprite + 7] = flags[perspectiveLevel];
                    drawBuffer[gaugeSprite + 4] = 1;
                    drawBuffer[gaugeSprite + 2] = baseY - drawBuffer[gaugeSprite + 11];
                    drawBuffer[gaugeSprite + 1] = xCoordinate - (drawBuffer[gaugeSprite + 10] >> 1) - (bitsLeft * amp >> 12);
                }
                posOld += posInc;
                depthAcc += offset2;
                xCount++;
                // Once per 64 steps, sprites are placed and the segment counters move on.
                if ((xCount & 63) == 0) {
                    // curvePoints is read in groups of four: the block number, a bonusTable row, a
                    // sideways offset and one entry that is skipped. It wraps to 0 and stops at
                    // the end of the array.
                    while (curvePoints[curvePos] == xCount >> 6) {
                        curvePos++;
                        int r = curvePoints[curvePos++] << 2;
                        drawBuffer[writePos--] = bonusTable[r + 2];
                        drawBuffer[writePos--] = 8;
                        drawBuffer[writePos--] = bonusTable[r + 1];
                        drawBuffer[writePos--] = bonusTable[r + 0];
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = flags[perspectiveLevel];
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = 1;
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = baseY - bonusTable[r + 1];
                        int k = curvePoints[curvePos++];
                        drawBuffer[writePos--] = xCoordinate - (bonusTable[r + 0] >> 1) - (k * amp >> 8);
                        drawBuffer[writePos--] = 917761;
                        curvePos++;
                        if (curvePos >= curvePoints.length) {
                            curvePos = 0;
                            break;
                        }
                    }
                    // Terrain entries 5 and 6 are 1-based bonusTable rows (0 means none) for
                    // sprites drawn 126 units left and right of centre, scaled by amp. Rows are 4
                    // ints wide, and entry 2 must be positive for the sprite to be drawn.
                    int i14 = terrain[terrainIdx + 5];
                    if (i14 > 0) {
                        i14--;
                        i14 <<= 2;
                        if (bonusTable[i14 + 2] > 0) {
                            drawBuffer[writePos--] = bonusTable[i14 + 2];
                            drawBuffer[writePos--] = 8;
                            drawBuffer[writePos--] = bonusTable[i14 + 1];
                            drawBuffer[writePos--] = bonusTable[i14 + 0];
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = flags[perspectiveLevel];
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 1;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = baseY - bonusTable[i14 + 1];
                            drawBuffer[writePos--] = xCoordinate - (bonusTable[i14 + 0] >> 1) - ((126 * amp) >> 8);
                            drawBuffer[writePos--] = 917761;
                        }
                    }
                    int k = terrain[terrainIdx + 6];
                    if (k > 0) {
                        k--;
                        k <<= 2;
                        if (bonusTable[k + 2] > 0) {
                            drawBuffer[writePos--] = bonusTable[k + 2];
                            drawBuffer[writePos--] = 8;
                            drawBuffer[writePos--] = bonusTable[k + 1];
                            drawBuffer[writePos--] = bonusTable[k + 0];
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = flags[perspectiveLevel];
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 1;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = baseY - bonusTable[k + 1];
                            drawBuffer[writePos--] = (xCoordinate - (bonusTable[k + 0] >> 1) + ((126 * amp) >> 8));
                            drawBuffer[writePos--] = 917761;
                        }
                    }
                    k = terrain[terrainIdx + 6];
                    stepCount++;
                    // stepFactors is made of 3-byte records and terrain of 9-byte records. When a
                    // record's length runs out, entry 2 or entry 8 gives the index of the next
                    // record, which allows chains and loops.
                    if (stepCount >= stepLength) {
                        stepIdx = 3 * stepFactors[stepIdx + 2];
                        stepCount = 0;
                        stepLength = stepFactors[stepIdx + 0];
                        offset2 = stepFactors[stepIdx + 1];
                    }
                    terrainCount++;
                    if (terrainCount >= terrainLength) {
                        terrainIdx = 9 * terrain[terrainIdx + 8];
                        terrainCount = 0;
                        terrainLength = terrain[terrainIdx + 1];
                        posInc = Game2.toUnsigned(terrain[terrainIdx + 3]) | terrain[terrainIdx + 3 + 1] << 8;
                    }
                }
                if (amp > 16) {
                    continue;
                }
                break;
            }
            break;
        }
        // The header at bufferEnd is only written if there is room. Its entry 7 is the number of
        // ints from bufferEnd up to the last one written.
        if (writePos > bufferEnd) {
            drawBuffer[bufferEnd] = 327936;
            drawBuffer[bufferEnd + 5] = 0;
            drawBuffer[bufferEnd + 7] = writePos - bufferEnd + 1;
        } else CalraRel.out.println(new StringBuffer().append("UH-OH! ").append(writePos).append(", ").append(bufferEnd).toString());

        // When midlet.dirty is set, elapsedTime ends up holding this call's duration, which the
        // debug overlay shows.
        if (midlet.dirty) {
            elapsedTime = System.currentTimeMillis() - elapsedTime;
            return;
        }
    }

    /**
     * The star key (42) restarts the three-key sequence. Any other key is stored in keyBuffer, and
     * after every third key the sequence is checked against 9-4-6, 3-9-7 and 2-5-5, each of which
     * sets its own flag bits.
     */
    public void KEYRELEASED(int keycode) {
        if (keycode == 42) {
            currentTrack = 0;
        } else if (currentTrack >= 0) {
            keyBuffer[currentTrack] = keycode;
            currentTrack++;
            if (currentTrack >= 3) {
                currentTrack = 0;
            }
            if (currentTrack == 0) {
                if (keyBuffer[0] == 57 && keyBuffer[1] == 52 && keyBuffer[2] == 54) {
                    idleCounter = idleCounter | 128;
                } else if (keyBuffer[0] == 51 && keyBuffer[1] == 57 && keyBuffer[2] == 55) {
                    state[58] = state[58] | 16;
                } else if (keyBuffer[0] == 50 && keyBuffer[1] == 53 && keyBuffer[2] == 53) {
                    state[58] = state[58] | 2 | 4 | 8;
                }
            }
        }
        // Releasing a key clears its bit: -2, -3, -5, -9 and -65 are the complements of 1, 2, 4, 8
        // and 64. Bit 32, which key 21 may set, is never cleared here.
        switch (keycode) {
            case 21:
                idleCounter = idleCounter & -65;
                break;
            case 50:
                idleCounter = idleCounter & -5;
                break;
            case 52:
                idleCounter = idleCounter & -2;
                break;
            case 54:
                idleCounter = idleCounter & -3;
                break;
            case 56:
                idleCounter = idleCounter & -9;
                break;
            case 53:
                idleCounter = idleCounter & -65;
                break;
            case 42:
                debugOverlay = false;
        }

        // Game actions are matched too (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A 9), so
        // devices without a numeric keypad clear the same bits.
        switch (getGameAction(keycode)) {
            case 8:
            case 9:
                idleCounter = idleCounter & -65;
                break;
            case 2:
                idleCounter = idleCounter & -2;
                break;
            case 5:
                idleCounter = idleCounter & -3;
                break;
            case 1:
                idleCounter = idleCounter & -5;
                break;
            case 6:
                idleCounter = idleCounter & -9;
        }

    }

    public void KEYPRESSED(int keycode) {
        // Each direction sets its own bit and clears the opposite one. For example, key 4 clears 2
        // and sets 1, so LEFT and RIGHT are never both held.
        switch (keycode) {
            case 21:
                if (loaded == 1) {
                    idleCounter = idleCounter | 64;
                } else {
                    idleCounter = idleCounter | 32;
                }
                break;
            case 50:
                idleCounter = idleCounter & -9 | 4;
                break;
            case 52:
                idleCounter = idleCounter & -3 | 1;
                break;
            case 54:
                idleCounter = idleCounter & -2 | 2;
                break;
            case 56:
                idleCounter = idleCounter & -5 | 8;
                break;
            case 53:
                idleCounter = idleCounter | 64;
                break;
            case 42:
                // The debug overlay can only be toggled when midlet.dirty is set.
                if (!midlet.dirty) break;
                debugOverlay = !debugOverlay;
                break;
            case 49:
                // Key 1 only resets these state entries once midlet.recordsReady is true.
                if (midlet.recordsReady) {
                    state[8] = 1;
                    state[7] = 3;
                    state[9] = 2;
                    state[30] = 0;
                }
                break;
        }
        switch (getGameAction(keycode)) {
            case 8:
                idleCounter = idleCounter | 64;
                return;
            case 9:
                idleCounter = idleCounter | 64;
                return;
            case 2:
                idleCounter = idleCounter & -3 | 1;
                return;
            case 5:
                idleCounter = idleCounter & -2 | 2;
                return;
            case 1:
                idleCounter = idleCounter & -9 | 4;
                return;
            case 6:
                idleCounter = idleCounter & -5 | 8;
                return;
        }

    }

    public void paint(Graphics g) {
        paintOverlay(g);
    }

    /**
     * Paints the frame and then the draw list. In dirty mode it also times the paint, and with
     * debugOverlay set draws the timings and memory use in white, centred horizontally (anchor 17
     * is HCENTER|TOP).
     */
    public final void paintOverlay(Graphics g) {
        long t = System.currentTimeMillis();
        onPaint(g);
        g.setFont(font);
        GameUtils.drawList(g, activeBuffer);
        if (midlet.dirty) {
            t = System.currentTimeMillis() - t;
            if (debugOverlay) {
                g.setColor(16777215);
                g.drawString(new StringBuffer().append("t:").append(frameElapsed).append(" f: ").append(t).append(", c: ").append(elapsedTime).toString(), width >> 1, 35, 17);
                g.drawString(new StringBuffer().append(Runtime.getRuntime().freeMemory()).append(" / ").append(Runtime.getRuntime().totalMemory()).toString(), width >> 1, 50, 17);
            }
        }
    }

    /**
     * Maps a display index to text. Low indexes read state directly, the 256-266 range reads the
     * record block at sourcePos, and 300-400 build names. Anything unlisted shows state[index] +
     * 1.
     */
    public static String formatValue(int index) {
        int slot = sourcePos;
        String s = null;
        // 302 becomes 300 or 301 depending on state[61].
        if (index == 302) {
            index = 300 + state[61];
        }
        switch (index) {
            case 2:
            case 7:
                // A length-prefixed name from midlet.chars: the char at the offset holds the
                // length and the text follows it.
                s = new String(midlet.chars, frequencyTableC[state[index]] + 1, midlet.chars[frequencyTableC[state[index]]]);
                break;
            case 17:
                // Shown counting down from 60.
                s = Integer.toString(60 - state[index]);
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                s = Integer.toString(state[index]);
                break;
            case 6:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 62:
            case 63:
                s = formatTime(state[index]);
                break;
            case 256:
                switch (state[5]) {
                    case 0:
                        // formatTime(0) gives "-", so this case always shows a dash when state[5]
                        // is 0.
                        s = formatTime(0);
                        break;
                    default:
                        s = formatTime(cellTable[sourcePos + 7]);
                        break;
                }
                break;
            // Each later record slot lies 8 entries further on
            case 259:
                // Each case falls through, adding 8 per step, so 257, 258 and 259 read records 0,
                // 1 and 2 of the slot at sourcePos. The same holds for 260-262 and 264-266.
                slot += 8;
            case 258:
                slot += 8;
            case 257:
                switch (state[5]) {
                    default:
                        s = new String();
                        s = s + (char) cellTable[slot];
                        s = s + (char) cellTable[1 + slot];
                        s = s + (char) cellTable[2 + slot];
                        s = s + (char) cellTable[3 + slot];
                        s = s + (char) cellTable[4 + slot];
                        s = s + (char) cellTable[5 + slot];
                        break;
                }
                break;
            case 262:
                slot += 8;
            case 261:
                slot += 8;
            case 260:
                s = formatTime(cellTable[slot + 7]);
                break;
            case 266:
                slot += 8;
            case 265:
                slot += 8;
            case 264:
                // Entry 6 of the record picks the level name.
                s = new String(midlet.chars, frequencyTableB[cellTable[slot + 6]] + 1, midlet.chars[frequencyTableB[cellTable[slot + 6]]]);
                break;
            case 300:
                s = new String();
                // Builds the six-part name from state[46..51], or from state[36..41] when state[5]
                // is 0.
                int o = 46;
                if (state[5] == 0) o = 36;
                s = s + Game2.readString(detailTable[17 + state[o + 0]]);
                s = s + Game2.readString(detailTable[17 + state[o + 1]]);
                s = s + Game2.readString(detailTable[17 + state[o + 2]]);
                s = s + Game2.readString(detailTable[17 + state[o + 3]]);
                s = s + Game2.readString(detailTable[17 + state[o + 4]]);
                s = s + Game2.readString(detailTable[17 + state[o + 5]]);
                break;
            case 301:
                s = new String();
                s = s + Game2.readString(detailTable[17 + state[52]]);
                s = s + Game2.readString(detailTable[17 + state[53]]);
                s = s + Game2.readString(detailTable[17 + state[54]]);
                s = s + Game2.readString(detailTable[17 + state[55]]);
                s = s + Game2.readString(detailTable[17 + state[56]]);
                s = s + Game2.readString(detailTable[17 + state[57]]);
                break;
            case 400:
                // A negative state[64] shows fallbackText, and 0 reuses case 300. Other values
                // pick a string through auxStringOffsets.
                if (state[64] < 0) {
                    s = fallbackText;
                    break;
                }
                if (state[64] == 0) {
                    s = formatValue(300);
                    break;
                }
                s = new String(midlet.chars, auxStringOffsets[state[64]] + 1, midlet.chars[auxStringOffsets[state[64]]]);
                break;
            default:
                s = Integer.toString(state[index] + 1);
        }
        return s;
    }

    /**
     * Reads a length-prefixed run starting at idx. An empty run becomes a single space, so callers
     * always get at least one char.
     */
    public static String readString(int idx) {
        String s = new String(midlet.chars, idx + 1, midlet.chars[idx]);
        if (s.length() < 1) {
            s = " ";
        }
        return s;
    }

    /**
     * Formats a count of 1/20-second ticks as mm:ss.hh; values that are zero, negative or 999999
     * and above become "-". For example, 1234 ticks gives 1 minute and 34 ticks left, which is 1
     * second and 14 ticks, and 14 * 5 = 70 hundredths, so "01:01.70".
     */
    public static String formatTime(int t) {
        String s = "";
        if (t < 999999 && t > 0) {
            int min = t / 1200;
            int sec = t - min * 1200;
            int ms = sec / 20;
            int sec2 = sec - ms * 20;
            // A tick is 1/20 second, so each tick is 5 hundredths and this field only takes
            // multiples of 5.
            int cs = sec2 * 5;
            s = "";
            if (min < 10) {
                s += "0";
            }
            s += min;
            s += ":";
            if (ms < 10) {
                s += "0";
            }
            s += ms;
            s += ".";
            if (cs < 10) {
                s += "0";
            }
            s += cs;
        } else {
            s = "-";
        }
        return s;
    }

    /*
     * A full-screen game screen that also runs the game's sound system. Sounds are loaded into sixteen
     * numbered player slots and requested by slot with a loop count and a precedence value. A
     * per-frame scheduler in updatePlayback then starts or preempts them one at a time. A resource is
     * MIDI or WAV, and one type is decoded from 4-bit ADPCM to 8-bit PCM and given a WAV header in
     * memory. Almost all state is static: it is set up by staticClinitSuperClone and cleared by
     * staticSuperCleaningRoutine, initPlayers must run before any player call, and updatePlayback runs
     * once per frame.
     */

    /**
     * Both arguments are ignored. Full-screen mode is switched on before getWidth is read, so the
     * width covers the whole screen; the height is fixed at 204, and midlet.images gets 630 empty
     * slots.
     */
    public Game2(int width, int rowCount) {
        super();
        this.playPos = 0;
        this.sampleCount = -1;
        this.loopEnabled = true;
        setFullScreenMode(true);
        this.width = getWidth();
        this.height = 204;

        midlet.images = new Image[630];
    }

    // Decodes 4-bit ADPCM data that follows a 2-byte header into unsigned 8-bit PCM.
    public static final byte[] decodeAdpcm(final byte[] data) {
        byte current = 0;
        int stepIndex = 0;
        int predicted = 0;
        // bufferIdx starts at 2 to skip the header; each payload byte is read on a high-nibble
        // pass and its low nibble is taken on the next pass.
        int bufferIdx = 2;
        int sampleIdx = 0;
        int step = stepSizeTable[stepIndex];
        boolean lowNibble = false;
        
        // Two output samples per payload byte, so a 100-byte input yields 196 samples.
        final byte[] pcm = new byte[(data.length - 2) << 1];
        for (int len = (data.length - 2) << 1; len > 0; len--) {

            int sample;
            if (lowNibble) {
                sample = current & 0x0F;
            } else {
                current = data[bufferIdx++];
                sample = (current >> 4) & 0x0F;
            }
            lowNibble = !lowNibble;

            // The index moves by the nibble's table entry and is clamped to the 89 entries of
            // stepSizeTable (0..88), while this nibble still uses the step from before the move.
            stepIndex += indexAdjustTable[sample];
            if (stepIndex < 0) {
                stepIndex = 0;
            }
            if (stepIndex > 88) {
                stepIndex = 88;
            }
            boolean sign = (sample & 8) != 0;
            sample &= 7;

            // diff is step * (magnitude + 0.5) / 4 built from the three magnitude bits; with step
            // 7 and nibble 5 it is 0 + 7 + 1 = 8, so predicted rises by 8 and the index moves by
            // 4.
            int diff = step >> 3;
            if ((sample & 4) != 0) {
                diff += step;
            }
            if ((sample & 2) != 0) {
                diff += step >> 1;
            }
            if ((sample & 1) != 0) {
                diff += step >> 2;
            }
            if (sign) {
                predicted -= diff;
            } else {
                predicted += diff;
            }
            // Clamped to the signed 16-bit range so a run of large steps cannot push the
            // prediction further.
            if (predicted > 0x7fff) {
                predicted = 0x7fff;
            } else if (predicted < -0x8000) {
                predicted = -0x8000;
            }

            step = stepSizeTable[stepIndex];
            // Adding 0x8000 and dividing by 256 maps -32768..32767 onto unsigned 0..255; predicted
            // 8 gives 128, and -32768 gives 0.
            pcm[sampleIdx++] = (byte) (((predicted + 0x8000) / 0x100));
        }

        return pcm;
    }

    // Prepends the WAV header and fills in the RIFF and data chunk sizes.
    public static final byte[] wrapAsWav(byte[] data) {

        // The header literal is 44 bytes, which is why the data size goes at 40..43 and the
        // payload is copied to offset 44.
        final int fileLength = data.length + wavHeader.length;
        final byte[] wav = new byte[fileLength];
        System.arraycopy(wavHeader, 0, wav, 0, wavHeader.length);

        // Sizes are stored little-endian; for 1000 payload bytes the file is 1044 bytes, the RIFF
        // size is 1036 (bytes 12, 4, 0, 0) and the data size is 1000 (232, 3, 0, 0).
        int wavLength = fileLength - 8;
        wav[4] = (byte) (wavLength & 0xFF);
        wav[5] = (byte) ((wavLength >> 8) & 0xFF);
        wav[6] = (byte) ((wavLength >> 16) & 0xFF);
        wav[7] = (byte) ((wavLength >> 24) & 0xFF);
        wav[40] = (byte) (data.length & 0xFF);
        wav[41] = (byte) ((data.length >> 8) & 0xFF);
        wav[42] = (byte) ((data.length >> 16) & 0xFF);
        wav[43] = (byte) ((data.length >> 24) & 0xFF);
        
        System.arraycopy(data, 0, wav, 44, data.length);
        
        return wav;
    }

    // Replaces each %n in the text with formatValue(n).
    public static String expandPercentCodes(String s) {
        int i = -1;
        // A negative start is treated as 0 by indexOf. The digits after each % form the number,
        // the rebuilt string replaces s, and the search resumes past the inserted text so a
        // replacement containing % is not expanded again; "Lap %3" becomes "Lap " plus
        // formatValue(3).
        while ((i = s.indexOf("%", i)) >= 0) {
            if (i >= 0) {
                int j = i + 1;
                while ((j < s.length()) && Character.isDigit(s.charAt(j))) {
                    if ((s.charAt(j) == '?') || (s.charAt(j) == ')')) {
                        break;
                    }
                    j++;
                }
                String p2 = s.substring(i + 1, j);
                String p3 = formatValue(Integer.parseInt(p2));
                s = new StringBuffer().append(s.substring(0, i)).append(p3).append(s.substring(j)).toString();
                i += p3.length();
            }
        }
        return s;
    }

    /**
     * Clearing busy lets updatePlayback resume; elapsedTime2 restarts from 0.
     */
    public void showNotify() {
        if (busy) {
            busy = false;
            elapsedTime2 = 0;
        }
        
    }

    /**
     * Setting busy pauses the frame loop, then every slot is stopped and restartTimer runs; the
     * guard makes repeated hide events do this once.
     */
    public void hideNotify() {
        if (!busy) {
            busy = true;
            resetPlayers();
            restartTimer();
        }
    }

    /**
     * times reaches requestPlayer as its loop count and priority as its precedence value.
     */
    public final void playIfEnabled(int soundId, int times, int priority) {
        if (state[44] == 0)
            requestPlayer(soundId, times, priority);
    }

    /**
     * Masking to 24 bits keeps the value non-negative before the modulo, giving 0..maxIndex
     * inclusive: randomBelow(5) returns 0 to 5.
     */
    public static int randomBelow(int maxIndex) {
        int index = (random.nextInt() & 0xFFFFFF) % (maxIndex + 1);
        if (index > maxIndex)
            index = maxIndex;
        return index;
    }

    /**
     * Resets idleCounter; while loaded is 0 it also saves phase into minLevel (only if
     * minLevel is -1), sets phase to 250 and sets paused.
     */
    public static synchronized void restartTimer() {
        idleCounter = 0;
        if (loaded == 0) {
            if (minLevel == -1)
                minLevel = phase;
            phase = 250;
            paused = true;
        }
    }

    // Fixed-point sine scaled by 1024; a full turn is 5760 units.
    public final int sine(int angle) {
        for (; angle > 2880; angle -= 5760);
        for (; angle < -2880; angle += 5760);
        if (angle > 2160)
            return sine(2880 - angle);
        if (angle > 720)
            return cosine(angle - 1440);
        if (angle < -2160)
            return -sine(angle + 2880);
        if (angle < -720) {
            return -cosine(angle + 1440);
        } else {
            // 143/128 is about 1024*pi/2880, turning units into radians at scale 1024; the terms
            // are x^3/6, x^5/120 and x^7/5040 at the same scale, so 720 gives x = 804 and 804 - 82
            // + 2 - 0 = 724, close to 1024*sin 45°.
            int x = angle * 143 >> 7;
            int term3 = (x * x >> 11) * x / 3 >> 10;
            int term5 = (term3 * x >> 12) * x / 5 >> 10;
            return x - term3 + term5 - ((term5 * x / 6 >> 10) * x / 7 >> 10);
        }
    }

    // Fixed-point cosine scaled by 1024; a full turn is 5760 units.
    public final int cosine(int angle) {
        for (; angle > 2880; angle -= 5760);
        for (; angle < -2880; angle += 5760);
        if (angle > 2160)
            return -cosine(2880 - angle);
        if (angle > 720)
            return sine(1440 - angle);
        if (angle < -2160)
            return -cosine(angle + 2880);
        if (angle < -720) {
            return sine(1440 + angle);
        } else {
            // Series 1 - x^2/2 + x^4/24 - x^6/720 at scale 1024; angle 0 returns exactly 1024.
            int x = angle * 143 >> 7;
            int term2 = x * x >> 11;
            int term4 = (term2 * x / 3 >> 10) * x >> 12;
            return 1024 - term2 + term4 - ((term4 * x / 5 >> 10) * x / 6 >> 10);
        }
    }

    /**
     * Settings are always written. Records and ghost data are written only when their flags are
     * set, and both flags are then cleared, so the next call writes only settings unless they are
     * set again.
     */
    public static void savePersistentData() {
        midlet.writeIntArray("Prefs", state, 0, state.length);
        if (active)
            midlet.writeIntArray("Records", cellTable, 0, cellTable.length);

        if (ghostsPending)
            midlet.saveCharData("Ghosts");
        
        active = false;
        ghostsPending = false;
    }

    public final void ignoreEvent(int keyCode) {
    }

    /**
     * Negative key codes get "undefined" instead of going to super.getKeyName.
     */
    public String getKeyName(int keyCode){
        if (keyCode >= 0)
            return super.getKeyName(keyCode);
        else 
            return "undefined";
    }

    /**
     * Stops every slot but keeps the players for reuse. decodeStep is cleared first, so stopPlayer
     * never takes its playing-slot branch here; players must already exist through initPlayers.
     */
    public final void resetPlayers() {
        decodePos = 256;
        decodeStep = -1;
        for (int i = 0; i < players.length; i++) {
            stopPlayer(i);
        }
        loopEnabled = true;
        currentPlayer = null;
    }

    /**
     * Unlike resetPlayers, this closes and drops every player, rewinds slot allocation to 0 and
     * clears both the pending request and the fallback slot, so every sound must be created again
     * with createPlayer.
     */
    public final void releaseAllPlayers() {
        decodeStep = -1;
        decodePos = 256;
        decodeIndex = 0;
        prevIndex = -1;
        currentPlayer = null;
        loopEnabled = true;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // Failures of stop and deallocate are ignored so close still runs.
                try { players[i].stop(); } catch (java.lang.Exception e) {}
                try { players[i].deallocate(); } catch (java.lang.Exception e) {}

                players[i].close();
                players[i] = null;
                pcmBuffer[i] = -1;
            }
        }
        prevVolume = -1;
    }

    /**
     * Negative slots are ignored, and stopping the playing slot frees the channel. In mode 1 the
     * player is stopped and deallocated, and playPos = 1 makes the scheduler run again three
     * frames later.
     */
    public final void stopPlayer(int counter) {

        if(counter < 0) return;
        
        if (counter == decodeStep) {
            decodePos = 256;
            decodeStep = -1;
            loopEnabled = true;
            currentPlayer = null;
        }
        switch(audioMode) {
            case 1:
            if (players[counter] != null) {
                if (counter == prevVolume) {
                    prevVolume = -1;
                }
                try { players[counter].stop(); } catch (java.lang.Exception e) {}
                try { players[counter].deallocate(); } catch (java.lang.Exception e) {}
                
                playPos = 1;
            }
            break;
        }
    }

    /**
     * Records a pending request that updatePlayback later starts. freq becomes the loop count and
     * duration the precedence value, lower winning: with 50 pending, a request of 30 replaces it
     * but 80 is ignored. Each accepted request gets 15 scheduler passes, and slots without a
     * player are ignored.
     */
    public final void requestPlayer(int counter, int freq, int duration) {

        if (counter < 0)
            return;
        switch (audioMode) {
            case 1:
                if (players[counter] != null) {
                    // A request with duration 100 and freq 0 also marks this slot as the fallback
                    // sound.
                    if(duration == 100 && freq == 0) {
                        prevVolume = counter;
                    }
                    if (prevIndex >= 0) {
                        if (duration < maxVolume) {
                            prevIndex = counter;
                            channelCount = freq;
                            maxVolume = duration;
                            decayTimer = 15;
                        }
                    } else {
                        prevIndex = counter;
                        maxVolume = duration;
                        channelCount = freq;
                        decayTimer = 15;
                    }
                }
                break;
        }

    }

    /**
     * Takes the next slot and builds a player from the bytes GameUtils.readBytes returns for
     * mediaType. Byte 1 picks the format and the payload starts at byte 2: 100 plays it as MIDI,
     * 101 decodes the whole resource from ADPCM and adds a WAV header, and other values play it as
     * WAV. decodeAdpcm skips the two header bytes itself. On failure the slot number is still
     * returned, and requestPlayer skips a slot whose player is null.
     */
    public final int createPlayer(int mediaType) {
        if (mediaType < 0) {
            return -1;
        }
        int id = decodeIndex++;
        byte[] data;
        int dataLength;
        ByteArrayInputStream inputStream = null;
        byte compressionType;
        switch (audioMode) {
            case 1:

            try {
                String mimeType = "";
                data = GameUtils.readBytes(mediaType);
                compressionType = data[1];
                dataLength = data.length - 2;
                inputStream = new ByteArrayInputStream(data, 2, dataLength);
                switch (compressionType) {
                    default:
                        pcmBuffer[id] = 5;
                        break;

                    case 100:
                        mimeType = "audio/midi";
                        pcmBuffer[id] = 100;
                        break;

                    case 101:
                        inputStream.close();
                        inputStream = null;
                        data = decodeAdpcm(data);
                        data = wrapAsWav(data);
                        inputStream = new ByteArrayInputStream(data);
                        pcmBuffer[id] = 5;
                        break;
                }
                if (mimeType.equals("")) {
                    mimeType = "audio/x-wav";
                }
                players[id] = Manager.createPlayer(inputStream, mimeType);
            } catch (java.lang.Exception e) {
                
                e.printStackTrace();
            }
            return id;
        }   
            return -1;
    }

    /**
     * Must run before any other player method: it switches audioMode to 1, creates the sixteen
     * slots and marks nothing as playing.
     */
    public final void initPlayers() {
        this.audioMode = 1;
        this.players = new Player[16];
        this.pcmBuffer = new int[16];
        this.decodeIndex = 0;
        this.decodeStep = -1;
        this.decodePos = 256;

    }

    public final void stopVibrate() {
        sampleCount = 0;
        midlet.display.vibrate(0);
    }

    /**
     * Starts a 400 ms vibration and lets updatePlayback stop it after y frames.
     */
    public final void vibrate(int x, int y) {
        sampleCount = y;
        midlet.display.vibrate(400);
    }

    /**
     * One frame of the main loop: it yields while the screen is hidden, requests a repaint, counts
     * down vibration, runs the sound scheduler once playPos has run out, then flushes the repaint.
     */
    public final void updatePlayback() {
        while (busy || !isShown()) {
            Thread.yield();
        }
        repaint();
        
        if (sampleCount > 0)
            if (--sampleCount == 0) 
                stopVibrate();
        if (playPos-- < 0) {
            // A pending request that has waited 15 passes is dropped.
            if (--decayTimer <= 0) {
                prevIndex = -1;
                maxVolume = 255;
            }
            // With nothing pending, the fallback slot is queued again.
            if (prevIndex <= 0 && prevVolume >= 0) {
                prevIndex = prevVolume;
                decodePos = 100;
            }
            // Channel free, so the pending sound starts. The previous player is deallocated when a
            // different one takes over; PREFETCHED is 300 in the media API, so prefetch runs only
            // for players not yet prefetched. loopEnabled turns false only if start succeeds, and
            // playPos = 1 schedules the next pass.
            if (loopEnabled) {
                if (prevIndex >= 0) {
                    if(currentPlayer != players[prevIndex]) 
                        try { currentPlayer.deallocate(); } catch (java.lang.Exception _ex) {}
                    currentPlayer = players[prevIndex];
                    decodePos = maxVolume;
                    decodeStep = prevIndex;
                    prevIndex = -1;
                    maxVolume = 255;
                    if(currentPlayer.getState() < 300)
                        try { currentPlayer.prefetch(); } catch (java.lang.Exception _ex) {}
                    try { currentPlayer.setLoopCount(channelCount); } catch (java.lang.Exception _ex) {}
                    
                    try { currentPlayer.setMediaTime(0L); } catch (java.lang.Exception _ex) {}
                    
                    try { currentPlayer.start(); loopEnabled = false; } catch (java.lang.Exception _ex) {}
                    
                    playPos = 1;
                }
            } else {
                // STARTED is 400, so a lower state means the sound has ended and the channel is
                // freed. Otherwise a pending request with a lower value preempts: with 100 playing
                // and 30 pending, the current sound stops and the next pass starts the new one.
                if( currentPlayer.getState() < 400 ) {
                    loopEnabled = true;
                    playPos = 1;
                } else if (prevIndex >= 0) {
                    if(decodePos > maxVolume) {
                        try { currentPlayer.stop(); } catch (java.lang.Exception _ex) {}
                        loopEnabled = true;
                        playPos = 1;
                    }
                }
            }
        }

        serviceRepaints();
        Thread.yield();
        
    }

    public final void onDisplayChanged(FakeDisplay display) {
        
    }

    /**
     * Gives every static its starting value; audioMode starts at 0, so sound stays off until
     * initPlayers. Must run before the instance methods, which rely on tables such as
     * stepSizeTable, state and random created here.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bx");
        busy = false;
        wavHeader = new byte[] { 82, 73, 70, 70, 110, 31, 0, 0, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, 1, 0, 64,
                31, 0, 0, 64, 31, 0, 0, 1, 0, 8, 0, 100, 97, 116, 97, 0, 0, 0, 0 };
        indexAdjustTable = new int[] { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
        stepSizeTable = new int[] { 
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
        currentPlayer = null;
        prevVolume = -1;
        prevIndex = -1;
        maxVolume = 255;
        channelCount = 1;
        decayTimer = 0;
        audioMode = 0;
        blockAlign = 0;
        extraSlots = false;
        fadeEnabled = false;
        colorTable2 = new int[] { 16, 1, 16, 4, 15, 6, 14, 8, 13, 10, 11, 12, 9, 13, 7, 14, 5, 15, 3, 16, 1, 16, -2, 16, -4, 15,
                -6, 15, -8, 14, -10, 12, -12, 11, -13, 9, -14, 7, -15, 3, -16, 0, -16, -2, -15, -4, -15, -6, -14, -8,
                -12, -10, -11, -12, -9, -13, -7, -15, -5, -15, 0, -16, 0, -16, -16, 0, -16, -1, -16, -3, -16, -4, -15,
                -5, -15, -6, -14, -8, -13, -9, -13, -10, -12, -11, -11, -12, -10, -13, -9, -13, -8, -14, -7, -15, -5,
                -15, -4, -15, -3, -16, -2, -16, 0, -16, 1, -16, -2, -16, 4, -16, 5, -15, 6, -15, 7, -14, 8, -14, 10,
                -13, 11, -12, 11, -11, 12, -10, 13, -9 };
        int[] keyMasks = { 4, 8, 1, 2, 5, 6, 9, 10 };
        int[] oppositeMasks = { 8, 4, 2, 1, 10, 9, 6, 5 };
        envelopeTable = new int[] { 144, 137, 128, 121, 112, 96, 80, 80, 80, 64, 64, 64, 48, 48, 32, 32, 112, 112, 96, 80, 80, 64,
                64, 84, 64, 64, 48, 48, 32, 32, 21, 21, 80, 80, 64, 64, 48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 16, 16,
                48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 5, 5, 5, 0, 0, 0 };
        colorIndex = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 5, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12, 12,
                13, 14, 15, 7, 8, 9, 10, 11, 11, 12, 12, 13, 13, 13, 13, 14, 14, 14, 15, 9, 10, 10, 10, 11, 11, 12, 12,
                13, 13, 13, 14, 14, 14, 14, 15 };
        colorPalette = new int[] { 16777215, 16776960, 16744448, 16711680 };
        auxStringOffsets = new int[] { 1168, 1177, 1185, 1193, 1201, 1209 };
        frequencyTableB = new int[] { 1502, 1506, 1510, 1514, 1518, 1522, 1526 };
        frequencyTableC = new int[] { 916, 933, 950, 965 };
        columnOffsets = new int[] { 0, 29, 59, 88, 117 };
        sectionTimes = new int[] { 164, 255, 324, 406 };
        gainTable2 = new int[] { 0, 1, 1, 2, 2, 2, 3, 3, 4, 5, 6, 7, 8, 8, 8, 8, 8 };
        alphaTable = new int[] { 255, 250, 245, 240, 235, 230, 225, 220, 215, 210, 205, 200, 195, 190, 185, 180, 175 };
        state = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 15, 11, 0, 24, 4, 17, 0, 0, 0, 0, 15, 11, 24, 4, 17, 0, 15, 11, 24, 4, 17, 1, 1, 0, 0, 0, 0,
                0, 0, 0, 1 };
        activeIndex = 0;
        collided = false;
        paused = false;
        autoSteer = false;
        active2 = false;
        loaded = 0;
        codeNames = new String[] { "GBRS1", "GBRS2", "GBRS3", "AUSS1", "AUSS2", "AUSS3", "ESPS1", "ESPS2", "ESPS3", "SWES1",
                "SWES2", "SWES3", null };
        flagTable = new int[] { 8004892, 2763294, 2763294, 2763294, 2763294 };
        countTable = new int[] { 53, 60, 67, 116, 673 };
        freqTableD = new int[] { 1218, 1223, 1229, 1236 };
        bonusValues = new int[] { 10, 8, 6, 5, 4, 3 };
        mode = 0;
        fallbackText = "";
        random = new Random();
        ghostsPending = false;
        active = false;
    }

    /**
     * Clears statics to zero, false or null. Several values then differ from their starting ones
     * (prevIndex, prevVolume and decodeStep become 0 instead of -1, maxVolume 0 instead of 255),
     * so staticClinitSuperClone must run again before the class is used.
     */
    public static void staticSuperCleaningRoutine() {
        busy = false;
        wavHeader = null;
        pcmBuffer = null;
        decodeIndex = 0;
        decodeStep = 0;
        decodePos = 0;
        players = null;
        currentPlayer = null;
        prevVolume = 0;
        prevIndex = 0;
        maxVolume = 0;
        channelCount = 0;
        decayTimer = 0;
        audioMode = 0;
        blockAlign = 0;
        ditherEnabled = false;
        extraSlots = false;
        fadeEnabled = false;
        sampleData = null;
        curveData = null;
        layoutData = null;
        markerData = null;
        curvePoints = null;
        scratchIntsA = null;
        columnOffsets = null;
        sectionTimes = null;
        state = null;
        cellTable = null;
        activeIndex = 0;
        ghostCache = null;
        ghostTrace = null;
        font = null;
        fontHeight = 0;
        collided = false;
        paused = false;
        autoSteer = false;
        active2 = false;
        loaded = 0;
        baseOffset = 0;
        phase = 0;
        minLevel = 0;
        idleCounter = 0;
        sourceLength = 0;
        sourcePos = 0;
        scaleTable = null;
        accumTable = null;
        ampTable = null;
        gainTable = null;
        colorTable = null;
        flags = null;
        rateTable = null;
        charBuffer = null;
        detailTable = null;
        actionTable = null;
        ghostData = null;
        mode = 0;
        fallbackText = null;
        mapArray = null;
        random = null;
        ghostsPending = false;
        active = false;
    }
}
