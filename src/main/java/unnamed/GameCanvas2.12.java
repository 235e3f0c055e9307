/*
 * Holds a racing game's shared state in static fields and offers small helpers that read and
 * change it. staticClinitSuperClone fills the constant tables and starting values, and
 * staticSuperCleaningRoutine later clears the fields back to null, zero or false. The key
 * callbacks turn raw key codes into action indexes and record in keyStates whether each action is
 * held (positive) or released (negative). toGrayscale and tintImage rewrite a mutable image strip
 * by strip through the shared pixelBuffer, using readPixels to fetch each strip. The remaining
 * helpers set the sound volume, convert fixed-point speeds for display, map a score to a level,
 * reset particles and attach the trail object to the lead object.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Nearly all state is static, so every instance and all the static helpers share one set of
 * tables, buffers and flags; only the key callbacks are instance methods, and they write into the
 * static keyStates.
 */
public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {
    static int[] menuEntries;
    static int[] menuEntriesExtended;
    static int[] settingsEntries;
    static int[] extraEntries;
    static int[] entryOrder;
    static int[] textIdRange;
    static int[][] screenLayouts;
    static int[] scoreThresholds;
    static int[] timeLimits;
    static int[] scoreRewards;
    static int[][] partTable;
    static int[][] trackTable;
    static int[][] raceTable;
    static int[][] cupTable;
    static int[][] upgradeTable;
    static int[] colorOrder;
    static Graphics screenGraphics;
    static long frameStartTime;
    static byte[] saveData;
    /**
     * Indexed by the action byte from keyToAction: the key handlers store 1 while an action is
     * held and negate that to -1 once it is released or overridden by another press; the press
     * handler scans indexes 0 to 14, so the array needs at least 15 entries.
     */
    static byte[] keyStates;
    static boolean running;
    static long lastFrameTime;
    static boolean paused;
    static int frameCount;
    static int frameDelay;
    private static long elapsedTime;
    static long startTime;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static byte gameState;
    static boolean initialized;
    static boolean loading;
    static boolean repaintNeeded;
    static boolean hideNotifyPending;
    static boolean showNotifyPending;
    static int loadStep;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics overlayGraphics;
    static int overlayWidth;
    static int overlayHeight;
    static Image overlayImage;
    static int menuIndex;
    static int menuCount;
    static int[] menuItems;
    static int[] menuPositions;
    static int[] menuOffsets;
    static int menuScroll;
    static int[] textWidths;
    static int[] textHeights;
    static int[] textOffsets;
    static Image fontImage;
    static Image smallFontImage;
    static Image iconImage;
    static Image arrowImage;
    static Image logoImage;
    static byte[] fontWidths;
    static boolean soundLoaded;
    static int currentTrack;
    static int currentRace;
    static int[] raceResults;
    static int playerPosition;
    static boolean raceFinished;
    static boolean raceStarted;
    static boolean[] unlockedTracks;
    static int[] bestTimes;
    static int lapCount;
    static int currentLap;
    static byte[] trackData;
    static int trackLength;
    static int trackWidth;
    static int cameraX;
    static int cameraY;
    static boolean cameraLocked;
    static boolean replayMode;
    static int[] segmentCurves;
    static byte[] segmentHeights;
    static byte[] segmentTypes;
    static int segmentCount;
    static int currentSegment;
    static int segmentOffset;
    static boolean tunnelActive;
    static int horizonY;
    static int[] roadLeftEdges;
    static int[] roadRightEdges;
    static byte[] sceneryTypes;
    static int[][] sceneryPositions;
    static byte[][] sceneryFrames;
    static byte[][][] spriteFrameData;
    static byte[] spriteFlags;
    static int[] spriteWidths;
    static int[] spriteHeights;
    static byte[][] animationData;
    static byte[] animationLengths;
    static int[][] collisionBoxes;
    static int[][] hitBoxes;
    static byte[] paletteIndices;
    static short[][] paletteColors;
    static byte[] tileData;
    static byte[] tileFlags;
    static int[] tileOffsets;
    static byte weatherType;
    static int weatherTimer;
    static int skyColor;
    static int groundColor;
    static byte[][][] mapLayers;
    static int[][][] mapCoordinates;
    static boolean mapLoaded;
    static int mapIndex;
    static boolean demoMode;
    static boolean tutorialMode;
    static int tutorialStep;
    static int hintTimer;
    static int[] hintIds;
    static boolean vibrationEnabled;
    static boolean musicEnabled;
    static int[] soundIds;
    static int currentSound;
    static int soundTimer;
    static int musicTrack;
    static int musicVolume;
    static boolean metricUnits;
    static boolean soundEnabled;
    static int volumeLevel;
    static int difficulty;
    static int language;
    static int controlScheme;
    static int[] settingsValues;
    static byte[] settingsData;
    static int money;
    static int totalScore;
    static byte[] upgradeLevels;
    static short[] upgradeCosts;
    static int selectedCar;
    static int selectedColor;
    static int carSpeed;
    static int carAcceleration;
    static int carHandling;
    static int carNitro;
    static long raceTime;
    static int lapTime;
    static int bestLapTime;
    static int countdown;
    static int countdownTimer;
    static int finishTimer;
    static int resultTimer;
    static int bonusPoints;
    static int comboCount;
    static int comboTimer;
    static int driftScore;
    static int driftTimer;
    static int airTime;
    static boolean boosting;
    static int boostTimer;
    static Image hudImage;
    static boolean hudVisible;
    static Sprite[] carSprites;
    /**
     * Scratch buffer shared by toGrayscale and tintImage; its length divided by an image's width
     * sets how many rows each pass handles, so it must hold at least one full row of the widest
     * image filtered.
     */
    static int[] pixelBuffer;
    static byte[][] imageData;
    static Image[][] imageSets;
    static int[][] imageOffsets;
    static int imageCount;
    static int loadedImageCount;
    static Image minimapImage;
    static Graphics minimapGraphics;
    static int minimapWidth;
    static int minimapHeight;
    static int[] minimapX;
    static int[] minimapY;
    static boolean[] minimapVisible;
    static int mapScale;
    static int mapOffsetX;
    static int mapOffsetY;
    static int mapZoom;
    static Sprite[] effectSprites;
    static Sprite playerSprite;
    static Sprite shadowSprite;
    static Sprite smokeSprite;
    static int smokeTimer;
    static int sparkTimer;
    static int flashTimer;
    static boolean flashActive;
    static byte[][] dialogTexts;
    static short[][] dialogIds;
    static byte[] dialogFlags;
    static byte[] dialogOrder;
    static byte[] dialogSpeakers;
    static byte[] dialogPortraits;
    static byte[] dialogLengths;
    static Sprite portraitSprite;
    static int dialogIndex;
    static int dialogLine;
    static int dialogTimer;
    static int dialogScroll;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int scrollLimit;
    static int cursorX;
    static int cursorY;
    static int cursorTimer;
    static int cursorFrame;
    static int[] cursorPositions;
    static int[] cursorLimits;
    static Image[] backgroundImages;
    static Image titleImage;
    static Image splashImage;
    static int splashTimer;
    static int titleTimer;
    static int blinkTimer;
    static int fadeLevel;
    static int fadeSpeed;
    static int fadeTarget;
    static int transitionTimer;
    static int transitionType;
    static int nextState;
    static int previousState;
    /**
     * attachTrail copies this object's data into trailObject, and both must be non-null when it
     * runs.
     */
    static GameObject leadObject;
    static boolean trailPending;
    static GameObject trailObject;
    static int trailOffset;
    /**
     * Five rows of two ints, allocated by staticClinitSuperClone and filled by resetParticles.
     */
    static int[][] particles;
    static int particleTimer;
    static String[] codeTags;
    static String[] codeSuffixes;
    static String[] extraSuffixes;
    static String playerName;
    static String noLabel;
    static String deleteLabel;
    static byte[] nameChars;
    static int nameCursor;
    static int nameScroll;
    static boolean nameEditing;
    static int[] prizeAmounts;
    static boolean[] achievementFlags;
    static int bonusIndex;
    static int bonusTimer;
    static int[] iconOffsets;
    static int[][] neighborTable;
    static int neighborIndex;
    static int neighborTimer;

    /**
     * Declared to throw Exception, so every caller must catch or pass it on.
     */
    private static void applySoundVolume() throws Exception {
        if (soundEnabled) {
            int channel;
            int volume;
            // Only levels 0, 1 and 2 are recognised, and they map to 33, 66 and 100 on channel 0.
            switch (volumeLevel) {
                case 0:
                    channel = 0;
                    volume = 33;
                    break;
                case 1:
                    channel = 0;
                    volume = 66;
                    break;
                case 2:
                    channel = 0;
                    volume = 100;
                    break;
                default:
                    // Any other level returns before setVolume is called, so the previously set
                    // volume stays in effect.
                    return;
            }
            GameUtil.setVolume(channel, volume);
            return;
        }
        // With sound off, the volume is forced to 0 on channel 0, whatever volumeLevel holds.
        GameUtil.setVolume(0, 0);
    }

    private static void attachTrail() {
        trailObject.active = true;
        // The offset is shifted left by 10 (times 1024) before copying; for example, trailOffset 3
        // is passed as 3072.
        trailObject.copyFrom(leadObject, trailOffset << 10);
        // state and model are set after the copy, so they hold these values whatever copyFrom
        // wrote into the object.
        trailObject.state = 2;
        trailObject.model = leadObject.model;
        // Clearing the flag marks the pending attach request as served.
        trailPending = false;
    }

    private static int levelForScore(int score) {
        int level;
        // Climbs while the score is strictly above the next threshold, so a score equal to a
        // threshold stays on the lower level. With the table from staticClinitSuperClone, 8000
        // gives 0, 20000 gives 1 and 20001 gives 2. The loop stops at index length-1 (30 here) for
        // any score above the last entry, and negative scores give 0. The table must be in
        // ascending order.
        for (level = 0; level < scoreThresholds.length - 1 && score > scoreThresholds[level + 1]; level++) {}
        return level;
    }

    // Reads a block of pixels, then moves each row so the block lands at the given offset and scan length.
    private static void readPixels(Image image, int[] buffer, int offset, int scanLength, int x, int y, int width, int height) {
        // getRGB packs the rows tightly from index 0 with stride width, so the buffer must hold
        // width*height values before the rows are moved, and it must reach offset +
        // (height-1)*scanLength + width afterwards.
        image.getRGB(buffer, 0, width, x, y, width, height);
        int rowShift = scanLength - width;
        // Row r has to move from r*width to offset + r*scanLength, a distance of offset +
        // r*rowShift. The start value is one rowShift past the last row because the loop subtracts
        // before using it. Example: width 4, scanLength 6, height 3, offset 0 gives rowShift 2 and
        // a start of 6, so row 2 moves by 4, from index 8 to index 12 (2*6).
        int shift = rowShift * height + offset;
        // No move is needed when the tight layout already matches, as with offset 0 and scanLength
        // equal to width. Both callers in this class pass exactly that, so for them only getRGB
        // runs.
        if (shift == 0) {
            return;
        }
        // Rows are moved from the last to the first, because rows move toward higher indexes;
        // handling the later rows first keeps an earlier row from landing on a row that has not
        // yet moved.
        for (int row = height - 1; row >= 0; row--) {
            shift -= rowShift;
            int rowStart = row * width;
            for (int col = 0; col < width; col++) {
                buffer[rowStart + shift + col] = buffer[rowStart + col];
                // Each slot is cleared once it is copied, so the gap a row leaves behind reads as
                // 0.
                buffer[rowStart + col] = 0;
            }
        }
    }

    private static void resetParticles() {
        // The count of 5 matches the rows that staticClinitSuperClone allocates; after
        // staticSuperCleaningRoutine, particles is null and this loop cannot run until the array
        // exists again.
        for (int index = 0; index < 5; index++) {
            // The first slot gets a random value from 0 to 2048 and the second from 0 to 50, with
            // whatever bound rules GameUtil.randomRange applies.
            particles[index][0] = GameUtil.randomRange(0, 2048);
            particles[index][1] = GameUtil.randomRange(0, 50);
        }
    }

    // Turns the image to gray, scaling the brightness by factor / 4096.
    private static void toGrayscale(Image image, int factor) {
        // getGraphics only works on mutable images, so this method, like tintImage, needs a
        // mutable image.
        Graphics graphics = image.getGraphics();
        // The number of whole rows that fit in pixelBuffer; for example, a buffer of 4096 values
        // and a width of 176 gives 23 rows per pass.
        int rowsPerPass = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int endRow = 0;
        int nextRow = 0;
        while (true) {
            int startRow = nextRow;
            if (nextRow >= height) {
                return;
            }
            // The last strip is clipped to the image height; with height 50 and 23 rows per pass,
            // the strips cover rows 0-23, 23-46 and 46-50.
            if ((endRow += rowsPerPass) > height) {
                endRow = height;
            }
            readPixels(image, pixelBuffer, 0, width, 0, startRow, width, endRow - startRow);
            for (int index = 0; index < (endRow - startRow) * width; index++) {
                // Plain mean of the blue, green and red bytes, with alpha dropped; for example, R
                // 90, G 120, B 150 gives 120.
                int average = ((pixelBuffer[index] & 0xff) + (pixelBuffer[index] >> 8 & 0xff) + (pixelBuffer[index] >> 16 & 0xff)) / 3;
                // A factor of 4096 keeps the brightness and 2048 halves it, so an average of 120
                // becomes 60.
                int gray = average * factor >> 12;
                // The same gray value goes into all three channels. Alpha is left at 0, and
                // drawRGB below is called with processAlpha false, so the pixels are drawn fully
                // opaque.
                pixelBuffer[index] = gray + (gray << 8) + (gray << 16);
            }
            // The strip is drawn back onto the image it was read from, at the same rows, before
            // the next strip is read into the same buffer.
            graphics.drawRGB(pixelBuffer, 0, width, 0, startRow, width, endRow - startRow, false);
            nextRow = endRow;
        }
    }

    // Scales each colour channel by its factor / 4096.
    private static void tintImage(Image image, int redFactor, int greenFactor, int blueFactor) {
        Graphics graphics = image.getGraphics();
        // Strips work as in toGrayscale: the rows per pass come from pixelBuffer's length, and the
        // buffer must hold at least one row.
        int rowsPerPass = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int endRow = 0;
        int nextRow = 0;
        while (true) {
            int startRow = nextRow;
            if (nextRow >= height) {
                return;
            }
            if ((endRow += rowsPerPass) > height) {
                endRow = height;
            }
            readPixels(image, pixelBuffer, 0, width, 0, startRow, width, endRow - startRow);
            for (int index = 0; index < (endRow - startRow) * width; index++) {
                // Red, green and blue are unpacked from the RGB value and scaled separately; alpha
                // is dropped and the result is drawn opaque.
                int red = pixelBuffer[index] >> 16 & 0xff;
                int green = pixelBuffer[index] >> 8 & 0xff;
                int blue = pixelBuffer[index] >> 0 & 0xff;
                // Each channel is multiplied by its factor and shifted right by 12; for example,
                // red 200 with redFactor 2048 becomes 100, and a factor of 4096 leaves the channel
                // unchanged.
                pixelBuffer[index] = red * redFactor >> 12 << 16 | green * greenFactor >> 12 << 8 | blue * blueFactor >> 12 << 0;
            }
            graphics.drawRGB(pixelBuffer, 0, width, 0, startRow, width, endRow - startRow, false);
            nextRow = endRow;
        }
    }

    // Converts a fixed-point value with factor 3.6 (metric) or 2.237 (imperial).
    private static int toDisplaySpeed(int value) {
        // Zero would also come out as 0 from the formula below; this check only skips the
        // arithmetic.
        if (value == 0) {
            return 0;
        }
        int scaled;
        int divisor;
        // metricUnits picks the multiplier and divisor pair, 36/10 for metric or 2237/1000 for
        // imperial, so the integer math keeps the fractional factor.
        if (metricUnits) {
            scaled = value * 36;
            divisor = 10;
        } else {
            // 2237 times the value must still fit in an int, which holds for values up to about
            // 959,000.
            scaled = value * 2237;
            divisor = 1000;
        }
        // Divides first and then drops the 12 fraction bits. Example: 40960 (10.0) gives 147456 >>
        // 12 = 36 in metric, and 91627 >> 12 = 22 in imperial.
        return scaled / divisor >> 12;
    }

    /**
     * Builds every constant table and the starting values. It must run before any helper reads
     * scoreThresholds, particles or the other tables, and it must run again after
     * staticSuperCleaningRoutine, which nulls particles, iconOffsets and neighborTable.
     */
    public static void staticClinitSuperClone() {
        // Reports to CalraRel, under a fixed tag, that the class has been set up.
        CalraRel.classLoaded("bg");
        menuEntries = new int[]{1, 2, 5, 6, 7, 9};
        menuEntriesExtended = new int[]{1, 2, 8, 5, 6, 7, 9};
        settingsEntries = new int[]{10, 12, 11};
        extraEntries = new int[]{13, 14, 15, 16};
        entryOrder = new int[]{1, 5, 3, 4, 2, 6, 7};
        textIdRange = new int[]{60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
        // The rows have different lengths and some contain -1, so code reading a row has to check
        // that row's length.
        screenLayouts = new int[][]{new int[]{14, 10, 105, 7, 3, 9, 10, 11, 13}, new int[]{22, 107, 105}, new int[]{24, 107, 105, -1}, new int[]{19, 107, 105, 4}, new int[]{20, 107, 105, 12}, new int[]{25, 107, 105, 6, 1, 2}, new int[]{32}, new int[]{31}, new int[]{0}, new int[]{16, 107, 105}, new int[]{17, 107, 10}, new int[]{18, 107, 10}, new int[]{21, 107, 105, 5}, new int[]{15, 10, 105, -1, 8}, new int[]{14, 10, 105, 7, 3, 15, 9, 10, 11, 13}, new int[]{3}};
        // Must stay in ascending order because levelForScore walks it upward. The steps are 20000
        // wide from 20000 up to 300000 and 50000 wide after that.
        scoreThresholds = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
        timeLimits = new int[]{8000, 4000, 2000};
        scoreRewards = new int[]{5000, 10000, 25000};
        partTable = new int[][]{new int[]{32, 51, 46, 69}, new int[]{33, 52, 50, 72}, new int[]{34, 53, 47, 70}, new int[]{35, 54, 48, 71}, new int[]{36, 55, 49, 73}};
        trackTable = new int[][]{new int[]{0, 161, 23, 169, -80, 41}, new int[]{1, 165, 24, 169, -58, 40}, new int[]{2, 162, 23, 169, -52, 46}, new int[]{3, 163, 24, 170, 8, 38}, new int[]{4, 164, 24, 171, 11, 27}, new int[]{5, 167, 25, 173, 34, 51}, new int[]{6, 168, 25, 174, 67, 39}};
        raceTable = new int[][]{new int[]{0, 0, 112, 122, 0, 40}, new int[]{1, 0, 113, 123, 2, 43}, new int[]{2, 0, 121, 132, 6, -1}, new int[]{3, 1, 117, 127, 8, 39}, new int[]{4, 3, 118, 129, 7, 37}, new int[]{5, 4, 116, 126, 3, 44}, new int[]{6, 6, 121, 133, 6, -1}, new int[]{7, 8, 115, 128, 4, 42}, new int[]{8, 10, 114, 124, 1, 36}, new int[]{9, 13, 119, 130, 9, 38}, new int[]{10, 16, 115, 125, 4, 41}, new int[]{11, 19, 120, 131, 5, -1}};
        cupTable = new int[][]{new int[]{37, 54, 57, 1}, new int[]{38, 55, 58, 10}, new int[]{39, 56, 59, 17}};
        upgradeTable = new int[][]{new int[]{82, -1, 0}, new int[]{83, 2, 1}, new int[]{84, 4, 3}, new int[]{85, 6, 5}, new int[]{86, 8, 7}, new int[]{87, 10, 9}, new int[]{88, 12, 11}, new int[]{89, 15, 14}, new int[]{90, -1, 13}};
        colorOrder = new int[]{1, 7, 4, 2};
        screenGraphics = null;
        running = false;
        paused = false;
        frameCount = 0;
        frameDelay = 0;
        elapsedTime = 0L;
        startTime = 0L;
        overlayGraphics = null;
        // Exactly five rows of two, which is the size resetParticles expects.
        particles = new int[5][2];
        particleTimer = 0;
        codeTags = new String[]{"SCDA", "BBRK"};
        codeSuffixes = new String[]{"-OPSS", "-MMN", "-PSDK"};
        extraSuffixes = new String[]{"-RF06", "-BBRK", "-NYN"};
        playerName = null;
        // Gives "NO"; deleteLabel below gives "DEL".
        noLabel = new String("no").toUpperCase();
        deleteLabel = new String("del").toUpperCase();
        // A fixed buffer of 30 bytes, allocated once here.
        nameChars = new byte[30];
        nameCursor = 0;
        nameScroll = 0;
        nameEditing = false;
        prizeAmounts = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        achievementFlags = null;
        bonusIndex = 0;
        bonusTimer = 0;
        iconOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
        // Eight rows of different lengths; each entry is a row index from 0 to 8.
        neighborTable = new int[][]{new int[]{2, 5, 7, 8}, new int[]{3, 4}, new int[]{0, 6}, new int[]{5, 8}, new int[]{1, 2}, new int[]{0, 8}, new int[]{4, 5, 7, 8}, new int[]{0, 1, 2, 3, 6}};
        neighborIndex = 0;
        neighborTimer = 0;
    }

    // A newly pressed key marks every other held key as released.
    public void __keyPressed(int keyCode) {
        // keyToAction gives the keyStates index for this key code.
        byte action = keyToAction(keyCode);
        // A press on an action that is already held is ignored, so a second press event does not
        // change any state.
        if (keyStates[action] > 0) {
            return;
        }
        // Only indexes 0 to 14 are scanned, so this handler never touches actions from index 15
        // on.
        for (int index = 0; index < 15; index++) {
            if (keyStates[index] > 0 && action != index) {
                // Turns every other held action (positive) into a release (negative); actions
                // already at 0 or below stay as they are. Example: if LEFT holds 1 and FIRE is
                // pressed, LEFT becomes -1 and FIRE becomes 1.
                keyStates[index] *= -1;
            }
        }
        // Set to exactly 1, which overwrites an earlier negative release mark for this action.
        keyStates[action] = 1;
    }

    /**
     * Repeat events change nothing, so a held action keeps the value set by its first press.
     */
    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
        byte action = keyToAction(keyCode);
        // Only a positive (held) value is flipped, so a second release, or a release of an action
        // already negated by another press, leaves it unchanged.
        if (keyStates[action] > 0) {
            keyStates[action] *= -1;
        }
    }

    /**
     * Resets the static fields to null, zero or false and drops the references to images, buffers
     * and objects. The constant tables such as menuEntries and scoreThresholds keep their values,
     * but particles, iconOffsets and neighborTable are nulled, so staticClinitSuperClone has to
     * run again before they are used.
     */
    public static void staticSuperCleaningRoutine() {
        screenGraphics = null;
        frameStartTime = 0L;
        saveData = null;
        // With keyStates null, the key handlers cannot run until the array is allocated again.
        keyStates = null;
        running = false;
        lastFrameTime = 0L;
        paused = false;
        frameCount = 0;
        frameDelay = 0;
        elapsedTime = 0L;
        startTime = 0L;
        screenWidth = 0;
        screenHeight = 0;
        centerX = 0;
        centerY = 0;
        gameState = 0;
        initialized = false;
        loading = false;
        repaintNeeded = false;
        hideNotifyPending = false;
        showNotifyPending = false;
        loadStep = 0;
        bufferGraphics = null;
        bufferImage = null;
        overlayGraphics = null;
        overlayWidth = 0;
        overlayHeight = 0;
        overlayImage = null;
        menuIndex = 0;
        menuCount = 0;
        menuItems = null;
        menuPositions = null;
        menuOffsets = null;
        menuScroll = 0;
        textWidths = null;
        textHeights = null;
        textOffsets = null;
        fontImage = null;
        smallFontImage = null;
        iconImage = null;
        arrowImage = null;
        logoImage = null;
        fontWidths = null;
        soundLoaded = false;
        currentTrack = 0;
        currentRace = 0;
        raceResults = null;
        playerPosition = 0;
        raceFinished = false;
        raceStarted = false;
        unlockedTracks = null;
        bestTimes = null;
        lapCount = 0;
        currentLap = 0;
        trackData = null;
        trackLength = 0;
        trackWidth = 0;
        cameraX = 0;
        cameraY = 0;
        cameraLocked = false;
        replayMode = false;
        segmentCurves = null;
        segmentHeights = null;
        segmentTypes = null;
        segmentCount = 0;
        currentSegment = 0;
        segmentOffset = 0;
        tunnelActive = false;
        horizonY = 0;
        roadLeftEdges = null;
        roadRightEdges = null;
        sceneryTypes = null;
        sceneryPositions = null;
        sceneryFrames = null;
        spriteFrameData = null;
        spriteFlags = null;
        spriteWidths = null;
        spriteHeights = null;
        animationData = null;
        animationLengths = null;
        collisionBoxes = null;
        hitBoxes = null;
        paletteIndices = null;
        paletteColors = null;
        tileData = null;
        tileFlags = null;
        tileOffsets = null;
        weatherType = 0;
        weatherTimer = 0;
        skyColor = 0;
        groundColor = 0;
        mapLayers = null;
        mapCoordinates = null;
        mapLoaded = false;
        mapIndex = 0;
        demoMode = false;
        tutorialMode = false;
        tutorialStep = 0;
        hintTimer = 0;
        hintIds = null;
        vibrationEnabled = false;
        musicEnabled = false;
        soundIds = null;
        currentSound = 0;
        soundTimer = 0;
        musicTrack = 0;
        musicVolume = 0;
        metricUnits = false;
        soundEnabled = false;
        volumeLevel = 0;
        difficulty = 0;
        language = 0;
        controlScheme = 0;
        settingsValues = null;
        settingsData = null;
        money = 0;
        totalScore = 0;
        upgradeLevels = null;
        upgradeCosts = null;
        selectedCar = 0;
        selectedColor = 0;
        carSpeed = 0;
        carAcceleration = 0;
        carHandling = 0;
        carNitro = 0;
        raceTime = 0L;
        lapTime = 0;
        bestLapTime = 0;
        countdown = 0;
        countdownTimer = 0;
        finishTimer = 0;
        resultTimer = 0;
        bonusPoints = 0;
        comboCount = 0;
        comboTimer = 0;
        driftScore = 0;
        driftTimer = 0;
        airTime = 0;
        boosting = false;
        boostTimer = 0;
        hudImage = null;
        hudVisible = false;
        carSprites = null;
        // toGrayscale and tintImage both need pixelBuffer, so it must be allocated again before
        // either is called.
        pixelBuffer = null;
        imageData = null;
        imageSets = null;
        imageOffsets = null;
        imageCount = 0;
        loadedImageCount = 0;
        minimapImage = null;
        minimapGraphics = null;
        minimapWidth = 0;
        minimapHeight = 0;
        minimapX = null;
        minimapY = null;
        minimapVisible = null;
        mapScale = 0;
        mapOffsetX = 0;
        mapOffsetY = 0;
        mapZoom = 0;
        effectSprites = null;
        playerSprite = null;
        shadowSprite = null;
        smokeSprite = null;
        smokeTimer = 0;
        sparkTimer = 0;
        flashTimer = 0;
        flashActive = false;
        dialogTexts = null;
        dialogIds = null;
        dialogFlags = null;
        dialogOrder = null;
        dialogSpeakers = null;
        dialogPortraits = null;
        dialogLengths = null;
        portraitSprite = null;
        dialogIndex = 0;
        dialogLine = 0;
        dialogTimer = 0;
        dialogScroll = 0;
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        scrollX = 0;
        scrollY = 0;
        scrollSpeed = 0;
        scrollLimit = 0;
        cursorX = 0;
        cursorY = 0;
        cursorTimer = 0;
        cursorFrame = 0;
        cursorPositions = null;
        cursorLimits = null;
        backgroundImages = null;
        titleImage = null;
        splashImage = null;
        splashTimer = 0;
        titleTimer = 0;
        blinkTimer = 0;
        fadeLevel = 0;
        fadeSpeed = 0;
        fadeTarget = 0;
        transitionTimer = 0;
        transitionType = 0;
        nextState = 0;
        previousState = 0;
        returnState = 0;
        stateTimer = 0;
        menuTimer = 0;
        menuAnimation = 0;
        menuSelection = 0;
        carImages = null;
        carFrame = 0;
        carAngle = 0;
        carX = 0;
        carY = 0;
        carZ = 0;
        steering = 0;
        throttle = 0;
        brake = 0;
        gear = 0;
        gearRatios = null;
        rpm = 0;
        speed = 0;
        maxSpeed = 0;
        nitroAmount = 0;
        nitroTimer = 0;
        opponentSpeeds = null;
        opponentPositions = null;
        opponentCars = null;
        opponentCount = 0;
        leaderIndex = 0;
        collisionActive = false;
        collisionTimer = 0;
        damage = 0;
        repairCost = 0;
        aiLevels = null;
        aiPaths = null;
        aiWaypoints = null;
        waypointCount = 0;
        waypointX = null;
        waypointData = null;
        waypointFlags = null;
        checkpointData = null;
        startPositions = null;
        checkpointX = null;
        checkpointY = null;
        checkpointCount = 0;
        checkpointFlags = null;
        objectX = null;
        objectY = null;
        objectTypes = null;
        objectSpeeds = null;
        objectAngles = null;
        objectStates = null;
        objectTimers = null;
        objectFrames = null;
        objectScales = null;
        objectScreenX = null;
        objectScreenY = null;
        objectDepths = null;
        objectOrder = null;
        objectFlags = null;
        trafficX = null;
        trafficLanes = null;
        trafficY = null;
        pedestrianGroups = null;
        trafficCount = 0;
        trafficSpeeds = null;
        trafficTypes = null;
        trafficTimers = null;
        spawnTimer = 0;
        spawnDistance = 0;
        spawnInterval = 0;
        policeTimer = 0;
        policeLevel = 0;
        policeStates = null;
        policeX = null;
        policeY = null;
        wantedLevel = 0;
        wantedTimer = 0;
        chaseTimer = 0;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        shakePower = 0;
        zoomLevel = 0;
        zoomTarget = 0;
        zoomSpeed = 0;
        skidX = null;
        skidY = null;
        skidAlpha = null;
        skidCount = 0;
        // attachTrail needs both leadObject and trailObject, so it must not run until they are
        // assigned again.
        leadObject = null;
        ghostObject = null;
        trailPending = false;
        ghostTimer = 0;
        rivalObject = null;
        rivalTimer = 0;
        bossObject = null;
        trailObject = null;
        pickupObject = null;
        pickupObjects = null;
        pickupCount = 0;
        pickupTimer = 0;
        pickupType = 0;
        magnetActive = false;
        magnetTimer = 0;
        trailOffset = 0;
        shieldTimer = 0;
        shieldActive = false;
        // resetParticles writes into this array, so it needs staticClinitSuperClone to allocate it
        // again.
        particles = null;
        particleTimer = 0;
        particleCount = 0;
        particlesEnabled = false;
        particleSpeed = 0;
        messageSprite = null;
        messageImages = null;
        messageTexts = null;
        nameBuffer = null;
        nameLength = 0;
        highscoreNames = null;
        highscoreCount = 0;
        highscoreData = null;
        highscoreRank = 0;
        inputCursor = 0;
        inputTimer = 0;
        inputActive = false;
        inputConfirmed = false;
        playerName = null;
        nameCursor = 0;
        nameScroll = 0;
        nameEditing = false;
        prizeIndex = 0;
        prizeTimer = 0;
        prizeAmount = 0;
        achievementFlags = null;
        achievementIndex = 0;
        achievementTimer = 0;
        achievementCount = 0;
        statsRaces = 0;
        statsWins = 0;
        statsDistance = 0;
        bonusIndex = 0;
        bonusTimer = 0;
        iconOffsets = null;
        // neighborTable and iconOffsets are nulled along with the state, unlike most constant
        // tables, so they return only when staticClinitSuperClone runs again.
        neighborTable = null;
        neighborIndex = 0;
        neighborTimer = 0;
        creditsScroll = 0;
        creditsX = null;
        creditsY = null;
        creditsSpeed = null;
        starX = null;
        starY = null;
        starSpeed = null;
        starCount = 0;
        loaderProgress = 0;
        loaderTarget = 0;
        loaderStep = 0;
        loaderTimer = 0;
        loaderTotal = 0;
        loaderQueue = null;
    }
}
