/*
 * Drives a fixed-pace game loop on a full-screen canvas: run repaints and then waits so each frame
 * lasts at least 50 ms, and paint hands every frame to drawFrame, which measures a clamped time
 * step, runs the scene update and then advances the per-key states. Screens are switched through
 * setState, which keeps the previous screen in cursorIndex so it can be returned to, while
 * setStateAndReturn also keeps an explicit return screen in deviceMode. The loop ends once lives
 * turns negative, and the MIDlet is then destroyed. pauseGame and resumeGame freeze frame
 * processing, clear input and pause or stop sound channel 0, and the frame clock is reset on
 * resume. Key events go to CalraRel, and readUrlProperties builds the link menu entries from the
 * application properties.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {

    static {
        // Runs once, when the class is initialized, and reports the load to CalraRel before any
        // instance exists.
        CalraRel.classLoaded("bg");
    }

    static int[] colorTable  = {1, 2, 5, 6, 7, 9};
    static int[] enemyYPositions    = {1, 2, 8, 5, 6, 7, 9};
    static int[] colorTable2    = {0xa, 0xc, 0xb};
    static int[] dataD2    = {0xd, 0xe, 0xf, 0x10};
    static int[] colorTable3     = {1, 5, 3, 4, 2, 6, 7};
    static int[] frameCounts  = {0x3c, 0x3d, 0x3e, 0x3f, 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49};

    /**
     * Rows have different lengths, from one entry up to ten, so code reading a row has to check
     * its length and cannot assume a fixed width.
     *
     * Per node: column 0 is the screen id passed to setState, columns 1 and 2 are text ids for the
     * left and right bottom cards (10 means no card), and column link+3 is the target node for that
     * link, where -1 means go back.
     */
    static int[][] actionTable = {
        {14, 10, 105, 7, 3, 9, 10, 11, 13},
        {22, 107, 105},
        {24, 107, 105, -1},
        {19, 107, 105, 4},
        {20, 107, 105, 12},
        {25, 107, 105, 6, 1, 2},
        {0x20},
        {0x1f},
        {0},
        {16, 107, 105},
        {17, 107, 10},
        {18, 107, 10},
        {21, 107, 105, 5},
        {15, 10, 105, -1, 8},
        {14, 10, 105, 7, 3, 15, 9, 10, 11, 13},
        {3}
    };

    /**
     * Holds 31 ascending thresholds starting at 0, so a value can be matched to the last entry it
     * reaches.
     *
     * Its last element is the point total that maps to the full 90 percent share in
     * drawProgressBar.
     */
    static int[] dataH = {
        0, 8000, 20000, 40000, 60000, 80000, 100000,
        120000, 140000, 160000, 180000, 200000,
        220000, 240000, 260000, 280000, 300000, 350000,
        400000, 450000, 500000, 550000, 600000, 650000,
        700000, 750000, 800000, 850000, 900000, 950000, 1000000
    };
    static int[] bonusAmounts = {8000, 4000, 2000};
    static int[] costTableB   = {5000, 10000, 25000};
    static int[][] animFramesA = {{0x20, 0x33, 0x2e, 0x45}, {0x21, 0x34, 0x32, 0x48}, {0x22, 0x35, 0x2f, 0x46}, {0x23, 0x36, 0x30, 0x47}, {0x24, 0x37, 0x31, 0x49}};

    static int[][] gridB2 = {
        {0, 0xa1, 0x17, 0xa9, -80, 41},
        {1, 0xa5, 0x18, 0xa9, -58, 40},
        {2, 0xa2, 0x17, 0xa9, -52, 46},
        {3, 0xa3, 0x18, 0xaa,   8, 38},
        {4, 0xa4, 0x18, 0xab,  11, 27},
        {5, 0xa7, 0x19, 0xad,  34, 51},
        {6, 0xa8, 0x19, 0xae,  67, 39}
    };
    static int[][] animRows = {
        {0,  0, 0x70, 0x7a, 0,  40},
        {1,  0, 0x71, 0x7b, 2,  43},
        {2,  0, 0x79, 0x84, 6,  -1},
        {3,  1, 0x75, 0x7f, 8,  39},
        {4,  3, 0x76, 0x81, 7,  37},
        {5,  4, 0x74, 0x7e, 3,  44},
        {6,  6, 0x79, 0x85, 6,  -1},
        {7,  8, 0x73, 0x80, 4,  42},
        {8,  10, 0x72, 0x7c, 1, 36},
        {9,  13, 0x77, 0x82, 9, 38},
        {10, 16, 0x73, 0x7d, 4, 41},
        {11, 19, 0x78, 0x83, 5, -1}
    };
    static int[][] animCols = {
        {0x25, 0x36, 0x39, 1},
        {0x26, 0x37, 0x3a, 10},
        {0x27, 0x38, 0x3b, 0x11}
    };
    static int[][] gridE = {
        {0x52, -1, 0},
        {0x53, 2, 1},
        {0x54, 4, 3},
        {0x55, 6, 5},
        {0x56, 8, 7},
        {0x57, 0xa, 9},
        {0x58, 0xc, 0xb},
        {0x59, 0xf, 0xe},
        {0x5a, -1, 0xd}
    };
    static int[] activeRows = {1, 7, 4, 2};

    static Graphics graphics = null;  // current Graphics context
    static long animTick; // start time of the current loop iteration
    /**
     * Both arrays have 15 slots, one for each key index that mapKeyCode can return (0 to 14).
     * keyStateBuf is the live state that updateKeyStates advances, and inputKeys is the copy taken
     * at the start of that pass, which the next frame reads.
     *
     * A negative entry means the key is down; index 5 and 14 act as confirm and index 13 as back.
     */
    static byte[] inputKeys;
    /**
     * Indexed by the action byte from mapKeyCode: the key handlers store 1 while an action is
     * held and negate that to -1 once it is released or overridden by another press; the press
     * handler scans indexes 0 to 14, so the array needs at least 15 entries.
     */
    static byte[] keyStateBuf;
    static volatile boolean paused = false;  // true while the app is paused (read by the spinning loop)
    static long currentTime;
    static boolean paused2 = false; // true once the game loop thread has started
    static int frameCounter2 = 0;  // frame counter
    static int difficultyLevel = 0; // delta time, clamped to 819ms
    private static long lastFrameTime = 0; // timestamp of previous frame
    /**
     * Used as a running tick count: its low bits drive the bubble blink and the cloud sway.
     */
    static long clockMillis = 0;   // total elapsed milliseconds

    /**
     * Any negative value ends the loop in run; exitGame sets it and so does a failed frame.
     *
     * State id that updateScene switches on; ids 40 and above count as in-race states, which open
     * the pause menu on key 14 or when firstFrame is set.
     */
    static int lives;  // current screen ID
    static int cursorIndex;  // previous screen ID (for back navigation)
    /**
     * Return target for loading screens and results: case 10 picks its music from it, and case 28
     * stores here the screen that follows the results.
     */
    static int deviceMode; // saved screen ID (for sub-screen return)
    /**
     * In-race state saved when the pause menu opens; case 35 switches back to it once the music is
     * running again.
     */
    static int pendingScreen;
    /**
     * Stage counter inside the current state; most cases advance it by one per frame, so heavy
     * work is split across frames with a screen drawn between.
     */
    static byte gameState;
    static boolean enterPending;
    /**
     * Set by resumeGame and copied into firstFrame by the next drawn frame, so firstFrame is true
     * for exactly one frame after a resume.
     */
    static boolean enteringScreen;
    static boolean firstFrame;
    /**
     * Takes the value of flagJ at the end of each frame, so it is true during the frame after one
     * in which setState ran.
     */
    static boolean dirty;
    static boolean flagJ;
    /**
     * frame time in fixed point, 4096 per second
     */
    static int frameDelta;
    static Graphics bufferGraphics;
    static Image bufferImage;

    static Graphics tempGraphics = null;

    static int selectedIndex;
    static int lastItem;
    static Image backgroundImage;
    static int spareValue;

    static int cursorColumn;
    static int[] gridX;
    static int[] gridY;
    static int[] gridSize;
    static int colorCount;

    static int[] cellCols;
    static int[] cellRows;
    static int[] cellFlags;
    static Image backImage;
    static Image frameImageB;
    static Image frameImageC;
    static Image frameImageD;
    static Image fillImage;
    static byte[] saveData;
    static boolean hasSave;
    static int coinCount;
    static int gemCount;

    /**
     * Cursor row of each of the 10 menu lines; enterNode zeroes them.
     *
     * Cursor row per menu level: index 0 for the outer list, 1 for a nested list or column, 2 for
     * the dialog handled by runMenu(2).
     */
    static int[] cursorRows;
    /**
     * Set by checkLineBoundary to -1, 0 or 1 for the direction the cursor last moved.
     */
    static int fadeCounter;
    static boolean needsRedraw;
    static boolean confirmAvailable;
    /**
     * Dirty flag per menu level: when set, the static part of that level is redrawn into the
     * offscreen buffer on the next frame.
     */
    static boolean[] lineLocked;
    /**
     * Node ids pushed by followLink and popped by returnToPreviousNode; playerLevel counts the filled
     * entries, at most 10.
     */
    static int[] highScores;
    static int playerLevel;

    static int currentNode;
    /**
     * Choices carried between screens: 0 car, 1 city, 2 race within the city, 3 wager index, 4
     * partner (negative when none), 5 a counter cycling 0 to 2 that picks race music 2 +
     * saveData2[5].
     */
    static byte[] saveData2;
    /**
     * Compared against 1 and 3 in loadLevel, where those values drop some flagged entities.
     */
    static int difficulty;
    static int battleTurn;
    static int damageTotal;
    static int healTotal;
    static boolean inputLocked;
    static boolean isVictory;
    static int[] enemyHealth;
    static byte[] enemyData;
    static byte[] appVersionBytes;
    static int mapWidth;
    static int mapHeight;
    static int mapOffset;
    static boolean fromMenu;
    static int cursorIndex2;
    static int[] gridA;
    /**
     * Frame ids for reel entries 0 to 15; entry 16 always draws frame 36 instead.
     */
    static int[] gridB;
    static byte[] levelMax;
    static int[][] optionLabels;
    static byte[][] frameData;
    static byte[][][] animData;
    static byte[] scaleFactors;
    static int[] counters;
    static int[] payoutTableB;
    static byte[][] attrTable;
    static byte[] chosenOption;
    /**
     * One row per animation; loadAnimation writes indexes 0 to 15 of each row, so rows must be
     * allocated with at least 16 entries beforehand.
     */
    static int[][] animMasks;
    static int[][] animPalettes;
    static byte[] animFlags;
    static short[][] animParams;
    /**
     * Scratch list whose meaning changes per screen: highlighted cities, locked race slots, option
     * indices, partner status codes or pending unlock enemyHealth.
     */
    static byte[] activeSlots;
    static byte[] buffersB;
    static int[] indexBuffer;
    static byte mode;
    /**
     * Horizontal offset of the reel from its rest position, eased back to zero by drawSpinColumn.
     */
    static int accumA;
    static int touchX;
    static int touchY;
    static byte[][][] routeTable;
    static int[][][] routeStats;
    static boolean pendingA;
    /**
     * Carousel displacement in 600 units per car; it decays toward zero at 900 units per second.
     */
    static int swipeOffset;
    static boolean running;
    static boolean hasLockedRight;
    static int questIndex;
    static int questCount;
    static int[] animDelays;
    static boolean bossActive;
    static boolean bossDefeated;
    /**
     * Per-slot lag in pixels behind bossIndex; -1 marks a slot not yet given a delay while
     * shuffling.
     */
    static int[] bossHealth;
    static int bossIndex;
    static int bossPhase;
    /**
     * Counts down from 6144 to 0 and drives bossIndex.
     */
    static int bossTimer;
    static int bossTurn;
    static boolean busy;
    static boolean dirty2;
    static int bonusRow;
    /**
     * Bit 1 marks reward state 29 as already shown and bit 2 marks state 30; reaching state 30
     * sets both bits.
     */
    static int playerSlot;
    static int curLevel;
    static int curSlot;
    /**
     * Best race score per slot, indexed city * 4 + race.
     */
    static int[] bestScores;
    /**
     * 28 entries, where 1 marks a collected item counted by drawProgressBar.
     *
     * Medal per slot, indexed like bestScores: 0 none, 1 gold, 2 silver, 3 bronze; a stored medal
     * is only replaced by a better one.
     */
    static byte[] checksumBytes;
    static int cashAmount;
    static int flagMaskExtra;
    /**
     * Per-city bit mask of races already shown as unlocked, with bit n for race n.
     */
    static byte[] doneBits;
    /**
     * Per-part bit mask of upgrade options already shown as new.
     */
    static short[] boughtBits;
    static int fxTimer;
    static int fuel;
    static int bgTarget;
    /**
     * Countdown for the current bonus notification; it is set to 16384 when triggerBonus accepts a
     * new one, and while it is positive effectEnd decides whether a new bonus may replace it.
     */
    static int coins;
    /**
     * Index of the text entry shown on the HUD message line via DataReader.getText; -1 shows
     * nothing, and 35 adds a speed readout.
     */
    static int effectEnd;
    static int boostLevel;
    /**
     * Time since the car stopped after the finish, in frameDelta units; 0 means the result sound
     * has not been started yet.
     */
    static long holdTimer;
    /**
     * Bit set of pending updates, ORed by the bonus code: 1 for a new notification, 4, 16, 64 when
     * fuel changes, 128 when an active notification is replaced, and 0x80000 on every
     * award.
     *
     * Bit set of HUD elements waiting to be repainted; paintHud clears each bit once its element
     * is drawn.
     *
     * One-shot HUD event bits set in this method: 0x40 for a paid bonus, 0x80 for an expired
     * coins, 0x20000 and 0x40000 during the intro depending on revs, and 0x80000 for a launch
     * boost.
     */
    static int dirtyFlags;
    /**
     * rightLimit, leftLimit and flashTimer split the trail bar into segments in 0..4096 units;
     * bottomLimit and alphaLevel keep the previous rightLimit and flashTimer so paintTrail draws only
     * the span that changed.
     *
     * Boost meter layers: target follows bgTarget, display eases toward it during slow motion,
     * and trail falls back to it over GameState.boostDecay.
     */
    static int leftLimit;
    static int rightLimit;
    static int flashTimer;
    static int bottomLimit;
    static int alphaLevel;
    /**
     * Last bonusCount seen by updateFrame; a change from it raises dirty bit 0x10 unless
     * difficulty is 2.
     */
    static int cameraY;
    /**
     * Gauge needle angle, used as an index into the 2048-entry DataReader.sineTable after masking
     * with 0x7ff.
     */
    static int angle;
    /**
     * baseY: Endpoint of the needle drawn last frame, kept so it can be erased; baseY holds the x
     * coordinate and baseX the y coordinate.
     */
    static int baseY, baseX;
    /**
     * Angle of the needle drawn last frame, the starting point updateAngle eases from.
     */
    static int baseScale;
    static int cameraZoom;
    static boolean bonusActive;
    static int bonusTier;
    static Image imgFont;
    static boolean hasPointer;

    static Sprite[] sprites;

    /**
     * Allocated with 10000 entries in initGame and shared with Sprite.buffer; the background step
     * and buildScaledSprite use it as ARGB scratch, so an image they process may have at most 10000
     * pixels.
     *
     * Scratch ARGB buffer that is overwritten by each image build; it must hold width*height
     * pixels for bakeFrame and 2*u0 for makeGradientStrip, which is up to 1036 for the distances
     * loadBackdrop uses.
     *
     * Scratch buffer shared by toGrayscale and tintImage; its length divided by an image's width
     * sets how many rows each pass handles, so it must hold at least one full row of the widest
     * image filtered.
     */
    static int[] buttonIds;
    /**
     * Per target, pairs of x,y draw offsets (one pair per scaled copy), indexed alongside
     * buttonImages.
     */
    static byte[][] buttonData;
    static Image[][] buttonImages;
    static int[][] buttonLayouts;
    /**
     * Remaining time for the skid mark; paintHud lowers it by frameDelta and draws the mark while
     * it stays positive.
     */
    static int buttonCount;
    static int buttonFocus;

    static Image backImage2;
    static Graphics backGraphics;

    /**
     * Countdown for updateSequence: setSequence sets it to 2, and each call runs one case and
     * decrements it until it goes negative.
     */
    static int activeRow;
    /**
     * Next slot index for queueEffect; with one slot it always wraps back to 0.
     */
    static int activeCol;

    static int[] effectIcons;
    static int[] bonusCounts;
    static boolean[] effectLoop;
    static int coinCount2;
    static int comboCount;
    static int ammo;
    static int introTimer;
    static Sprite[] uiSprites;
    static Sprite iconSprite;
    static Sprite cancelButton;
    static Sprite bgFont;
    static int ammoA;
    /**
     * While positive, paintHud shows the progress screen instead of the HUD; the value 16384 marks
     * its first frame, when the dialog is painted in full.
     */
    static int ammoTimer;
    static int bonusValue;
    static boolean boosting;
    /**
     * Per UI font, maps a character id to its glyph ordinal; filled by loadCharMaps and shared
     * with uiSprites by loadSprite.
     */
    static byte[][] charMaps;

    static short[][] charParams;
    static byte[] codeA, codeB;
    static byte[] dataB, dataC, dataD;

    static Sprite activeSprite;

    static int cursorIndex3;
    static int focusTimer;
    /**
     * Perspective factor: the 12-bit scale of a point is (cameraY2 << 12) divided by its depth.
     */
    static int cameraY2;
    static int cameraX;
    static int lineSpacing;
    static int charSpacing;
    /**
     * Eased toward the camera segment's dataIndexesB value; every segment's value has it
     * subtracted in projectTrack.
     */
    static int mapRow;
    /**
     * Segment holding the camera; it is the player's segment or the one before it.
     */
    static int mapTileX;
    /**
     * Camera depth inside segment mapTileX, 0..1023 after updateFrame.
     *
     * Slice 7 accepts an object only when its depth is below this value; slices 0 to 6 accept any
     * depth.
     */
    static int finishY;
    static int lastWear;

    static int bonusTimer;
    static int messageTimer;
    static int groundLevel;
    static int gravity;
    static int fxStrength;

    /**
     * Screen row origin for heights; updateFrame sets it to 116 plus half of heatLevel.
     *
     * Screen y where world height 0 projects; every projected y is this value minus the scaled
     * height.
     */
    static int batteryLevel;
    /**
     * Seven level parameters: indexes 0 to 3 come from bytes, and 4 to 6 come from shorts that
     * loadBackdrop passes as levelDis, voidDist and voidEnd.
     */
    static int[] hudParams;
    static int[] gradientPixels;
    static Image[] bannerImages;
    static Image backLayer;
    static Image frontLayer;
    /**
     * Column at which the back layer wraps; renderScene draws it as two regions split here, so it
     * must stay within 0 to 176.
     */
    static int backShift;
    static int hudX;
    static int backLayerY;
    static int frontShift;
    static int hudY;
    static int frontLayerY;
    static int hudWidth;
    static int hudHeight;
    static int heatLevel;
    static int colorHigh;
    static int colorSecondary;
    static int colorTop;
    static int colorBottom;
    static int colorAccent;
    /**
     * Distance where fog begins; the weight climbs from 0 here to 256 at distance 8192, so this
     * must stay below 8192.
     */
    static int fogStart;
    /**
     * Road strip images, indexed first by segment parity, then by (width - 22) >> 3.
     */
    static Image[][] frameImages;
    static int colorHighlight;
    static int colorShadow;

    static int hudWidth2;
    static int hudHeight2;

    static int colorGrid;
    static int colorWall;
    static int colorFloor;
    static int bgColor;

    /**
     * After decoding it holds only bits 4 to 6 of the raw byte, while hudCountD keeps the low
     * nibble.
     *
     * Lane count used to split the road width when lanes are cut.
     */
    static byte hudState;

    /**
     * Per-frame lane width in source pixels, used to trim cut lanes from a road strip.
     */
    static short[] frameWidths;
    static int hudCountA;
    static int hudCountB;

    static int hudCountC;
    static int hudCountD;

    static int entityCount;
    static int[] dataIndexesA;
    static int[] dataIndexesB;
    static byte[] dataBytes;
    static int dataCountA;
    static int currentTab;
    static boolean dataLoaded;
    static int dataOffset;
    /**
     * Scales the stage limits in resetGame by dataLength/128.
     */
    static int dataLength;
    static int dataPosition;
    /**
     * Number of command parts in each model, indexed by the model number from a shape word.
     */
    static byte[] dataStream;
    /**
     * Per-model command lists; element 0 of each command picks colour (0), rectangle (1), triangle
     * (2) or line (3).
     */
    static short[][][] animFrames;
    static short[][] headerTable;
    static int tileCount;
    static int[] offsetTable;
    static int[][] pointTable;

    static byte[] tileBytes;
    static short[][] dataA;
    static short[][] dataB2;
    /**
     * Parallel to dataA and dataB2: one position per link record read in loadLevel.
     *
     * Vertical world offset for each sprite number.
     */
    static int[] doorX;
    static int[] doorY;
    static int soundCount;
    /**
     * Sprite number for each item, read as an unsigned byte.
     */
    static byte[] bufferA;
    /**
     * Horizontal world offset for each item.
     */
    static short[] itemsA;
    /**
     * Shape word per slice type: the top nibble picks model, panel or sprite, bit 0x800 mirrors
     * it, and the low 11 bits are the index.
     */
    static short[] entityFlags;
    /**
     * Block flags per slice type: both 0xc0 bits mark a floor-and-wall block and 0x10 adds an
     * arch.
     */
    static byte[] bufferB;
    /**
     * Per-slice data
     */
    static int[] enemyX;
    /**
     * Per-slice arrays, with 0 the nearest and last painted: enemyX holds the slice type that
     * indexes bufferB and entityFlags, enemyY the world x offset, enemyFrames the distance,
     * enemyStates the world y and particleX the projection scale.
     */
    static int[] enemyY;
    static int[] enemyFrames;
    static int[] enemyStates;
    static int[] bulletX;
    static int[] bulletY;
    static int[] bulletFrames;
    static int[] particleX;
    /**
     * Bottom screen y of each slice's clip; the clip always starts at y = 36.
     */
    static int[] particleY;
    /**
     * Left x of each slice's clip rectangle.
     */
    static int[] particleFrames;

    /**
     * Width of each slice's clip; for slice 8 a value of 0 or less skips the sky and both layers.
     */
    static int[] particleStates;
    /**
     * Both counters are zeroed for every projected segment in projectTrack.
     *
     * Number of entries used in each frontStates row.
     */
    static short[] frontCount;
    /**
     * Per-slice objects kept sorted from greatest to least depth, so drawScene paints the farthest
     * first.
     */
    static GameState[][] frontStates;
    /**
     * Number of entries used in each backStates row.
     */
    static short[] backCount;
    /**
     * Per-slice shadow casters, meaning objects of kind 0 or 4, stored in insertion order and
     * drawn before the sorted objects.
     */
    static GameState[][] backStates;
    /**
     * Lowest screen y the parallax layers may reach; both layers are cut off here.
     */
    static int entityCount2;
    /**
     * Per entry: screen x of the road's left edge, even screen y, width (0 = not visible);
     * particleX holds the 12-bit perspective scale.
     *
     * Screen left x of each slice's road span; entityTypes holds its width and entityYs its base
     * screen y.
     */
    static int[] entityXs;
    static int[] entityYs;
    static int[] entityTypes;
    static int entityHealth;
    static int entityTimer;
    /**
     * entityTimer, entityState and entityFrame are the blend weights for a panel's front, near
     * side and far side.
     */
    static int entityState;
    static int entityFrame;
    static int entityDir;
    /**
     * Base colour of each panel.
     */
    static int[] entityTargets;
    /**
     * Width of each panel in world units; entityShortsB holds the matching heights.
     */
    static short[] entityShortsA;
    static short[] entityShortsB;
    static int bgColorA;
    static int bgColorB;
    static int bgColorC;
    static int bgColorD;
    static int bgColorE;
    /**
     * Width of each arch pillar, in 1/1024 of the slice width.
     */
    static int explosionTimer;
    /**
     * Arch rise above a block top, as a ratio of effectTimer applied to the block's on-screen
     * height.
     */
    static int effectCount;
    static int effectTimer;
    static int borderColor;
    static int effectFrame;
    static int[] curveX;
    static int[] curveY;
    static int[] curveZ;
    static int activeSlot;
    /**
     * The player's car; attachTrail puts the duel's rival (flagItem) ahead of it, and both must be
     * non-null when it runs.
     */
    static GameState activeState;
    static GameState menuScene;
    static boolean showHud;
    static int cameraZoom2;
    static GameState bonusItem;
    static int unitCount;
    static GameState checkpoint;
    static GameState flagItem;
    static GameState aboutScene;
    static GameState[] allScenes;
    static int bonusCount;
    static int stageTimer;
    static int stageStep;
    /**
     * When set, renderScene skips the allScenes objects and the ray and streak overlay.
     */
    static boolean demoMode;
    static int cameraOffset;
    static int bonusCredits;
    static int limitA;

    static boolean exitRequested;

    /**
     * Always allocated as 5 rows of 2 ints, whatever value pageCount holds.
     *
     * Five rows of two ints, allocated by staticClinitSuperClone and filled by resetParticles.
     */
    static int[][] pageSizes = new int[5][2];
    /**
     * Set by drawScene from the spread between slices 0 and 3 and read afterwards by renderScene as
     * the x shift of the ray ends.
     */
    static int pageCount = 0;
    /**
     * Number of activeRows keys matched so far; any other key resets it to 0.
     */
    static int menuIndexB;
    static boolean flagFs;
    static int frameCounter;
    /**
     * Both are left empty, so visibility changes cause no action in this class itself.
     */
    public final void hideNotify() {}
    public final void showNotify() {}

    static String[] urlKeys = {"SCDA", "BBRK"};
    static String[] operatorKeys = {"-OPSS", "-MMN", "-PSDK"};
    static String[] bsKeys = {"-RF06", "-BBRK", "-NYN"};
    static Sprite activeDialog;
    static Image[] dialogImages;
    /**
     * Twelve slots filled by readUrlProperties: 0 and 1 from URL-SCDA and URL-BBRK, 2 from
     * URL-ACTION, 3 from URL-OPERATOR, 4 to 7 from the URL-WH keys and 8 to 11 from the URL-BS
     * keys.
     *
     * A non-null entry at a menu's index decides whether that menu shows its backdrop corner frame
     * and blinking bubble.
     */
    static String[] menuLabels;
    /**
     * dataE lists the chosen menu entries and lengthB counts them. dataF and dataG list the suffix
     * indexes of the URL-WH and URL-BS keys that are kept, and lengthC and byteFlag count those.
     */
    static byte[] dataE;
    static int lengthB;
    static byte[] dataF;
    static int lengthC;
    static byte[] dataG;
    static byte byteFlag;
    static int cursorB;
    static int cursorC;
    static boolean flagFI;
    /**
     * Set to force the static part of the current menu to be repainted; drawMenuState clears it
     * after every call.
     */
    static boolean flagFJ;
    static String noKey = null;
    /**
     * Uppercase NO and DEL; property values are trimmed and uppercased before they are compared,
     * so the match ignores case and surrounding spaces.
     */
    static String noValue = new String("no").toUpperCase();
    static String delValue = new String("del").toUpperCase();
    /**
     * Scratch buffer filled from its end by writeNumber; only the range numStart to numEnd is
     * valid after a call.
     *
     * Filled by writeNumber, with numStart..numEnd giving the range of digits to draw.
     */
    static byte[] numberBuffer = new byte[30];

    static int numStart = 0;
    static int numEnd = 0;
    /**
     * True only while persistState is running; the finally block clears it on every exit path.
     */
    static boolean flagFQ = false;
    /**
     * Bonus payout tiers: a bonus pays the first entry that is not below coinCount2, or the
     * last entry if none is.
     */
    static int[] eventScores = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    /**
     * fxTimer as it stood on the previous updateTimers call, used to detect when a threshold is
     * crossed.
     */
    static int prevHealth;
    static int leftTimer;
    static int rewardCount;
    static boolean[] rewardFlags;
    /**
     * Shake state: shakeTimeLeft counts down from shakeDuration, and shakeSign flips every frame so
     * the screen jitters back and forth.
     */
    static int shakeDuration;
    static int shakeTimeLeft;
    static int comboCount2;
    static int comboTimer;
    static int shakeSign;
    static int shakeDecay;

    /**
     * Translation currently applied to graphics, so setCameraOffset can move by the difference and
     * the clip helpers can undo it.
     *
     * Horizontal offset subtracted from every full-width fill and layer position.
     */
    static int cameraX2 = 0;
    /**
     * Signed height of an extra band, filled above y = 36 when positive and below y = 180 when
     * negative.
     */
    static int gestureY = 0;

    /**
     * Flat triples of start x, start y and bottom inset, addressed as index * 3.
     */
    static int[] knightMoves = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
    /**
     * One list of knightMoves triple indices for each of the 8 animation frames.
     */
    static int[][] adjacencyTable = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    /**
     * Countdown until the next particle may spawn; it is reloaded with 819 after each spawn.
     */
    static int hintIndex = 0;
    /**
     * Ring index of the particle slot that the next spawn tries to use.
     */
    static int hintCount = 0;
    /**
     * Remaining time during which new particles may spawn; at zero, only existing particles keep
     * moving.
     */
    static int targetIndex;

    static int[] cellA;
    static int[] cellB;
    static int[] cellC;
    static int[] cellD;
    static int[] cellE;
    static int[] cellF;
    /**
     * Top of the particle band; spawnX and endX bound both the clip region and the fall.
     */
    static int spawnX;
    static int endX;
    static int scrollStep;
    static int reelIndex;
    static int exitX;
    static int exitY;
    static int[] cellG;

    /**
     * setState(1) first copies the default lives (0) into cursorIndex, so cursorIndex and
     * deviceMode are set to -1 afterwards to mark that there is no previous or return screen yet.
     */
    GameCanvas2() {
        inputKeys = new byte[15];
        keyStateBuf = new byte[15];
        setState(1);
        cursorIndex = -1;
        deviceMode = -1;
        pendingScreen = -1;
        gameState = 0;
        enterPending = true;
    }

    /**
     * paused is set first, so drawFrame skips the frame logic from now on. A channel-0 sound
     * numbered 7 or higher is stopped instead of paused, so resumeGame will not continue it.
     */
    static void pauseGame() {
        paused = true;
        clearKeys();
        try {
            if (!DataReader.isPlaying(0)) {
                return;
            }
            // A sound below 7 is only paused, which lets resumeGame pick it up where it was.
            if (DataReader.soundState[0] >= 7) {
                DataReader.stopSound(0);
                return;
            }
            DataReader.pause(0);
        } catch (Exception e) {}
    }

    /**
     * Resetting lastFrameTime means the first delta after a resume is near zero rather than the
     * whole pause length. paused is cleared last so that no frame runs before the clocks and keys
     * are reset.
     */
    static void resumeGame() {
        enterPending = true;
        enteringScreen = true;
        clearKeys();
        lastFrameTime = System.currentTimeMillis();
        animTick = lastFrameTime;
        try {
            // Sound is resumed for screens below 36 and stopped for screens 40 and above if it is
            // still playing; screens 36 to 39 leave it as it is.
            if (lives < 36) {
                DataReader.resume(0);
            } else if (lives >= 40 && DataReader.isPlaying(0)) {
                DataReader.stopSound(0);
            }
        } catch (Exception e) {}
        paused = false;
    }

    static void exitGame() {
        lives = -1;
    }

    /**
     * Runs on its own thread. setFullScreenMode is called here, and paused2 is set only
     * afterwards, so drawFrame does nothing until the loop has started.
     */
    public final void run() {
        try {
            setCommandListener(null);
            setFullScreenMode(true);
            paused2 = true;
            while (lives >= 0) {
                // While paused the loop keeps spinning without repainting, so the thread stays
                // alive and rendering starts again as soon as paused is cleared.
                if (!paused) {
                    animTick = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    // keep each frame at least 50 ms long
                    while (System.currentTimeMillis() - animTick < 50L) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            lives = -1;
        }
        // Reached both on a normal exit and after an exception, so the MIDlet is always destroyed
        // when the loop ends.
        GloftASP3.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        drawFrame(graphics);
    }

    /**
     * Frame order: take the one-frame entry flag, compute the time step, run updateScene, then
     * advance keys, so a press is seen as held for the frame it lands in.
     */
    private static void drawFrame(Graphics target) {
        if (!paused2) {
            return;
        }
        if (paused) {
            return;
        }
        firstFrame = enteringScreen;
        enteringScreen = false;
        currentTime = System.currentTimeMillis();
        // Example: 900 ms between frames gives 819, so a long stall such as the gap before the
        // first frame cannot push the game too far ahead; clockMillis adds the clamped value, not
        // the real one.
        difficultyLevel = (int) (currentTime - lastFrameTime);
        lastFrameTime = currentTime;
        if (difficultyLevel > 819) {
            difficultyLevel = 819;
        }
        clockMillis += (long) difficultyLevel;
        frameCounter2++;
        try {
            graphics = target;
            // Any exception from the scene update sets lives to -1, which ends the loop in run
            // after this frame.
            updateScene();
        } catch (Exception e) {
            lives = -1;
        }
        System.currentTimeMillis();
        // Triggers a collection when less than 20000 bytes of heap are free, checked once per
        // frame.
        if (Runtime.getRuntime().freeMemory() < 20000L) {
            System.gc();
        }
        updateKeyStates();
        dirty = flagJ;
        flagJ = false;
    }

    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    // Maps a device key code to the game's key index; game actions win over raw codes
    private static byte mapKeyCode(int keyCode) {
        try {
            int gameAction;
            // UP maps to 1, LEFT to 3, RIGHT to 4, DOWN to 2 and FIRE to 5.
            if ((gameAction = ((Canvas) GloftASP3.canvas).getGameAction(keyCode)) == 1) {
                return 1;
            }
            if (gameAction == 2) {
                return 3;
            }
            if (gameAction == 5) {
                return 4;
            }
            if (gameAction == 6) {
                return 2;
            }
            if (gameAction == 8) {
                return 5;
            }
        } catch (Exception e) {}
        // The phone's left and right soft keys (-6, -7) are back and confirm, like codes 21 and 22.
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        int abs;
        // Codes 1, 2, 5 and 6 and the digit keys 2, 4, 5, 6 and 8 give the same indexes as the
        // matching game actions, so navigation works from either source. Math.abs lets negative
        // device codes match too.
        if ((abs = Math.abs(keyCode)) == 1) {
            return 1;
        }
        if (abs == 2) {
            return 3;
        }
        if (abs == 5) {
            return 4;
        }
        if (abs == 6) {
            return 2;
        }
        // The pound key (35) maps to 12 and the star key (42) to 11; digits 0, 1, 3, 7 and 9 get
        // their own indexes 6 to 10.
        if (abs == 35) {
            return 12;
        }
        if (abs == 42) {
            return 11;
        }
        if (abs == 48) {
            return 6;
        }
        if (abs == 49) {
            return 7;
        }
        if (abs == 50) {
            return 1;
        }
        if (abs == 51) {
            return 8;
        }
        if (abs == 52) {
            return 3;
        }
        if (abs == 53) {
            return 5;
        }
        if (abs == 54) {
            return 4;
        }
        if (abs == 55) {
            return 9;
        }
        if (abs == 56) {
            return 2;
        }
        if (abs == 57) {
            return 10;
        }
        if (abs == 21) {
            return 13;
        }
        if (abs == 22) {
            return 14;
        }
        return 0;
    }

    // Positive key states count held frames, negative ones mark a release and are cleared
    // on the next frame; keys 13 and 14 are turned into a release right after a held frame
    private static void updateKeyStates() {
        for (int i = 0; i < 15; i++) {
            inputKeys[i] = keyStateBuf[i];
            if (keyStateBuf[i] != 0) {
                byte[] keys;
                int index;
                byte value;
                if (keyStateBuf[i] < 0) {
                    keys = keyStateBuf;
                    index = i;
                    value = 0;
                } else {
                    // The counter stops at 126 because one more step after 127 would wrap to -128
                    // and would look like a release.
                    if (keyStateBuf[i] >= 126) {
                        continue;
                    }
                    keyStateBuf[i]++;
                    if (i < 13) {
                        continue;
                    }
                    keys = keyStateBuf;
                    index = i;
                    value = (byte) (keys[index] * -1);
                }
                keys[index] = value;
            }
        }
    }

    private static void clearKeys() {
        for (int i = 0; i < 15; i++) {
            inputKeys[i] = 0;
            keyStateBuf[i] = 0;
        }
    }

    private static boolean isAnyKeyReleased() {
        // Starts at 1 because slot 0 collects key codes that map to nothing.
        for (int i = 1; i < 15; i++) {
            if (inputKeys[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with lives 5, setState(8) leaves cursorIndex 5 and lives 8, and gotoPreviousState
     * then swaps them back to 8 and 5. gameState is reset to 0 and enterPending is raised so the
     * new screen starts fresh.
     */
    private static void setState(int state) {
        cursorIndex = lives;
        lives = state;
        gameState = 0;
        enterPending = true;
        flagJ = true;
    }

    /**
     * deviceMode is written after setState, so setState cannot overwrite it, and it stays valid
     * until the next call here.
     */
    static void setStateAndReturn(int state, int returnState) {
        setState(state);
        deviceMode = returnState;
    }

    /**
     * Uses setState, so the screen that is being left becomes the new previous screen.
     */
    private static void gotoReturnState() {
        setState(deviceMode);
    }

    private static void gotoPreviousState() {
        setState(cursorIndex);
    }

    // Reads the link URLs from the application properties; with countOnly set,
    // only the counters are updated and the index arrays are left alone
    private static void readUrlProperties(boolean countOnly) {
        // The array is created only once and then refilled, so calling this again overwrites the
        // labels read before.
        if (menuLabels == null) {
            menuLabels = new String[12];
        }
        for (int i = 0; i < 2; i++) {
            menuLabels[i] = GloftASP3.instance.getAppProperty(new StringBuffer().append("URL-").append(urlKeys[i]).toString());
        }
        menuLabels[3] = GloftASP3.instance.getAppProperty("URL-OPERATOR");
        menuLabels[2] = GloftASP3.instance.getAppProperty("URL-ACTION");
        for (int i = 0; i <= 3; i++) {
            // For i from 0 to 2 the key is URL-WH plus a suffix from operatorKeys; i equal to 3
            // uses the bare URL-WH key. The URL-BS loop below does the same with bsKeys.
            String key = i == 3 ? "URL-WH" : new StringBuffer().append("URL-WH").append(operatorKeys[i]).toString();
            menuLabels[4 + i] = GloftASP3.instance.getAppProperty(key);
        }
        for (int i = 0; i <= 3; i++) {
            String key = i == 3 ? "URL-BS" : new StringBuffer().append("URL-BS").append(bsKeys[i]).toString();
            menuLabels[8 + i] = GloftASP3.instance.getAppProperty(key);
        }
        // The index arrays are sized for the largest case: six menu entries and four WH or BS
        // suffixes.
        if (!countOnly) {
            dataF = new byte[4];
            dataG = new byte[4];
        }
        lengthC = 0;
        byteFlag = 0;
        if (!countOnly) {
            dataE = new byte[6];
        }
        lengthB = 0;
        // Missing or blank properties become null here, so the later checks only need to test for
        // null.
        for (int i = 0; i < 12; i++) {
            if (menuLabels[i] == null || menuLabels[i].trim().length() == 0) {
                menuLabels[i] = null;
            }
        }
        for (int i = 0; i < 2; i++) {
            String value;
            // Slots 0 and 1 are counted even when the property is missing; only DEL removes the
            // entry, while NO keeps the entry but clears its label.
            if ((value = menuLabels[i] == null ? null : menuLabels[i].trim().toUpperCase()) == null || value.compareTo(delValue) != 0) {
                if (!countOnly) {
                    dataE[lengthB] = (byte) i;
                }
                lengthB++;
            }
            if (value != null && value.compareTo(noValue) == 0) {
                menuLabels[i] = null;
            }
        }
        for (int i = 0; i <= 3; i++) {
            if (menuLabels[4 + i] != null) {
                String value;
                // WH entries are kept only when they are present and are neither NO nor DEL; any
                // other entry is set to null, so lengthC counts only the usable links.
                if ((value = menuLabels[4 + i].trim().toUpperCase()).compareTo(noValue) != 0 && value.compareTo(delValue) != 0) {
                    if (!countOnly) {
                        dataF[lengthC] = (byte) i;
                    }
                    lengthC++;
                } else {
                    menuLabels[4 + i] = null;
                }
            }
        }
        // Any kept WH link adds a single entry 2 to the menu rather than one entry per link; the
        // BS links below add entry 3 in the same way.
        if (lengthC > 0) {
            if (!countOnly) {
                dataE[lengthB] = 2;
            }
            lengthB++;
        }
        for (int i = 0; i <= 3; i++) {
            if (menuLabels[8 + i] != null) {
                String value;
                if ((value = menuLabels[8 + i].trim().toUpperCase()).compareTo(noValue) != 0 && value.compareTo(delValue) != 0) {
                    if (!countOnly) {
                        dataG[byteFlag] = (byte) i;
                    }
                    byteFlag++;
                } else {
                    menuLabels[8 + i] = null;
                }
            }
        }
        if (byteFlag > 0) {
            if (!countOnly) {
                dataE[lengthB] = 3;
            }
            lengthB++;
        }
        String action;
        // The action entry 4 needs a real value: a missing property, NO or DEL leaves it out.
        if (menuLabels[2] != null && (action = menuLabels[2].trim().toUpperCase()).compareTo(delValue) != 0 && action.compareTo(noValue) != 0) {
            if (!countOnly) {
                dataE[lengthB] = 4;
            }
            lengthB++;
        }
        String operator;
        // Like slots 0 and 1, the operator entry 5 is added when the property is missing and left
        // out only for DEL, while NO or a missing value clears its label. Example: SCDA set to NO,
        // BBRK missing, ACTION set to other text and OPERATOR set to DEL give dataE 0, 1, 4 with
        // lengthB 3.
        if ((operator = menuLabels[3] != null ? menuLabels[3].trim().toUpperCase() : null) == null || operator.compareTo(delValue) != 0) {
            if (!countOnly) {
                dataE[lengthB] = 5;
            }
            lengthB++;
        }
        if (operator == null || operator.compareTo(noValue) == 0) {
            menuLabels[3] = null;
        }
        // flagFI is true only when every entry was removed, which needs at least both SCDA and
        // BBRK and the operator to be set to DEL.
        flagFI = lengthB == 0;
    }

    /*
     * Builds and draws a set of menu screens and holds the progress and stat tables behind them, all
     * in static fields shared by every method. runLoadStep is called with rising step numbers, each
     * step loading one slice of buffers, sprites and images from DataReader; unloadScreen drops them
     * again. drawMenuState picks a layout, repaints its static part only while flagFJ is set, then
     * draws the blinking bubble and cursor on every call. initGame and resetState allocate and clear
     * progress data, loadData reads the per-option tables that computeStats and applyStats turn into
     * 12-bit fixed-point modifiers. buildScaledSprite pre-renders shrinking copies of a frame that
     * drawScaledSprite picks by scale, using buttonIds as shared pixel scratch space.
     */

  /**
   * Drops the menu text arrays after readUrlProperties(true) and asks for collection.
   */
  private static void releaseBuffers()
  {
    readUrlProperties(true);
    menuLabels = null;
    dataE = null;
    dataF = null;
    dataG = null;
    System.gc();
  }

  /**
   * Each call performs one load step and returns true only for step 16; any other number, known or
   * not, returns false. Steps rely on earlier ones: 3 to 5 read from the resource opened in 2,
   * step 7 needs the image from 6 and the buttonIds array from initGame, and 10 to 13 fill the
   * array created in 9.
   */
  private static boolean runLoadStep(int step) throws Exception
  {
    switch (step)
    {
      case 1:
        bufferImage = Image.createImage(176, 204);
        bufferGraphics = bufferImage.getGraphics();
        hasSave = false;
        persistState(true);
      // Step 1 has no break, so it continues into this open and the resource is opened on step 1
      // as well.
      case 2:
        DataReader.openPack("/5");
        break;
      case 3:
        loadSprite(0, 1);
        uiSprites[1].buildFrames(0, 0, -1, -1);
        uiSprites[1].buildFrames(2, 0, -1, -1);
        uiSprites[1].finishBuild();
        uiSprites[1].palette = 0;
        break;
      case 4:
        loadSprite(1, 0);
        uiSprites[0].buildFrames(0, 0, -1, -1);
        uiSprites[0].buildFrames(1, 0, -1, -1);
        uiSprites[0].finishBuild();
        break;
      case 5:
        iconSprite = loadLayer(33, true, 1, 1);
        DataReader.closePack();
        break;
      case 6:
        DataReader.openPack("/4");
        backgroundImage = DataReader.loadImage(1);
        DataReader.closePack();
        break;
      case 7:
        // Make black pixels transparent (the phone's Graphics has no getDisplayColor; its display
        // keeps every colour as it is)
        int color = 0;
        int width = backgroundImage.getWidth();
        int height = backgroundImage.getHeight();
        int size = width * height;
        // The loop below reads buttonIds as the image's width*height pixels, so width*height must
        // not exceed 10000.
        readPixels(backgroundImage, buttonIds, 0, width, 0, 0, width, height);
        for (int counter = 0; counter < size; counter++)
        {
          // The alpha byte is masked off because color is a plain RGB value; a
          // zeroed pixel has alpha 0 and becomes transparent below.
          if ((buttonIds[counter] & 16777215) == color)
          {
            buttonIds[counter] = 0;
          }
        }
        // The old image is released before createRGBImage so it can be collected before the new
        // one is allocated.
        backgroundImage = null;
        System.gc();
        backgroundImage = Image.createRGBImage(buttonIds, width, height, true);
        break;
      case 8:
        DataReader.openPack("/0");
        activeDialog = loadLayer(3, true, 0, -1);
        break;
      case 9:
        // Eleven slots: step 9 fills 0 to 1, step 10 fills 2, step 11 fills 3 to 5 from resources
        // 4 to 6, step 12 fills 7 to 9, and step 13 fills 10 and points 6 at the same image.
        dialogImages = new Image[11];
        for (int idx = 0; idx < 2; idx++)
        {
          dialogImages[0 + idx] = DataReader.loadImage(0 + idx);
        }
        break;
      case 10:
        dialogImages[2] = DataReader.loadImage(2);
        break;
      case 11:
        for (int idx = 0; idx < 3; idx++)
        {
          dialogImages[3 + idx] = DataReader.loadImage(4 + idx);
        }
        break;
      case 12:
        for (int idx = 0; idx < 3; idx++)
        {
          dialogImages[7 + idx] = DataReader.loadImage(7 + idx);
        }
        break;
      case 13:
        dialogImages[10] = DataReader.loadImage(10);
        dialogImages[6] = dialogImages[10];
        break;
      case 14:
        DataReader.loadTexts(11, selectedIndex);
        DataReader.closePack();
        break;
      case 15:
        readUrlProperties(false);
        cursorC = 0;
        break;
      case 16:
        System.gc();
        return true;
    }
    return false;
  }

  /**
   * Drops everything runLoadStep built, so the load steps must run again from step 1 before any
   * menu is drawn.
   */
  private static void unloadScreen() throws Exception
  {
    bufferGraphics = null;
    bufferImage = null;
    activeDialog = null;
    dialogImages = null;
    menuLabels = null;
    releaseSprites();
    DataReader.unloadBank();
    backgroundImage = null;
    dataE = null;
    dataF = null;
    dataG = null;
    iconSprite = null;
    System.gc();
  }

  /**
   * Frame 1 is placed with its bottom-right corner at 176,204, and frame 0 always sits at the
   * bottom-left corner.
   */
  private static void drawBackdropLayers(boolean flag)
  {
    if (flag)
    {
      activeDialog.drawFrame(graphics, 1, 176 - activeDialog.frameWidths[1], 204 - activeDialog.frameHeights[1], 0);
    }
    activeDialog.drawFrame(graphics, 0, 0, 204 - activeDialog.frameHeights[0], 0);
  }

  /**
   * Paints 34 bands of 6 pixels, covering 204 rows. The blend factor is |row - 17| * 256 / 17: 256
   * at row 0, 0 at row 17, and 240 at row 33; for row 5, diff is 12 and the factor is 3072 / 17 =
   * 180.
   */
  private static void drawGradient(int from, int to)
  {
    for (int row = 0; row < 34; row++)
    {
      int hi, lo;
      if (row < 17)
      {
        hi = 17;
        lo = row;
      }
      else
      {
        hi = row;
        lo = 17;
      }
      int diff;
      int color = blendColor(from, to, ((diff = hi - lo) << 8) / 17);
      graphics.setColor(color);
      fillClipped(0, row * 6, 176, 6);
    }
  }

  private static void drawClouds()
  {
    // The table index steps through 0..2047 at twice the tick rate. Both parts move by the same
    // amount in opposite directions, so they stay mirrored about x = 88, since 5 + cloud + 171 -
    // cloud = 176.
    int cloud = DataReader.sineTable[512 - (int)(clockMillis << 1 & 2047L) & 2047] >> 10;
    activeDialog.drawFrame(graphics, 0, 5 + cloud, 89, 0);
    activeDialog.drawFrame(graphics, 1, 171 - cloud, 89, 0);
  }

  private static void drawBubble(int index, int x, int y, int flags)
  {
    byte[] bytes = DataReader.getText(index);
    // Blinks: hidden during the first half of each 512-tick period
    if ((clockMillis & 511L) < 255L) return;
    // Loading the bytes sets Sprite.textWidth and viewHeight, which size the box below with 10
    // pixels of padding.
    uiSprites[1].measureText(bytes, 0, bytes.length);
    int w = Sprite.textWidth + 10;
    int h = Sprite.viewHeight + 10;
    int tmp;
    int offset;
    // Flag 1 centres the box on x and flag 8 right-aligns it; flag 2 centres on y and flag 32
    // bottom-aligns it. For example, flags 33 centre the box horizontally with its bottom edge at
    // y.
    if ((flags & 1) != 0)
    {
      tmp = x;
      offset = w >> 1;
      x = tmp - offset;
    }
    else if ((flags & 8) != 0)
    {
      tmp = x;
      offset = w;
      x = tmp - offset;
    }
    int tmp2;
    int offset2;
    if ((flags & 2) != 0)
    {
      tmp2 = y;
      offset2 = h >> 1;
      y = tmp2 - offset2;
    }
    else if ((flags & 32) != 0)
    {
      tmp2 = y;
      offset2 = h;
      y = tmp2 - offset2;
    }
    graphics.setColor(16711680);
    fillClipped(x, y, w, h);
    drawTextAlt(bytes, 1, x + (w >> 1), y + (h >> 1), 3);
  }

  /**
   * The same index selects both the image and the text chunk, which is wrapped to 152 pixels and
   * centred at 88,189.
   */
  private static void drawMenuItem(int index)
  {
    drawGradient(0, 136);
    graphics.drawImage(dialogImages[index], 88, 5, 17);
    drawTextAlt(wrapText(DataReader.getText(0 + index), 1, 152), 1, 88, 189, 3);
  }

  private static void drawLevelMenu()
  {
    drawGradient(0, 136);
    graphics.drawImage(backgroundImage, 88, 5, 17);
    uiSprites[0].palette = 1;
    drawTextById(8, 0, 88, backgroundImage.getHeight() + 10, 17);
    int zero = 0;
    uiSprites[1].palette = 0;
    drawTextById(4, 1, 88, 89, 17);
    // Each row moves down by the sum of charInfo[1] and charInfo[2] of uiSprites[1], so the rows
    // stack without overlapping.
    int y2 = 89 + (uiSprites[1].charInfo[2] + uiSprites[1].charInfo[1]);
    uiSprites[1].palette = 2;
    drawTextById(5, 1, 88, y2, 17);
    int y3 = y2 + (uiSprites[1].charInfo[2] + uiSprites[1].charInfo[1]);
    uiSprites[1].palette = 0;
    drawTextAlt(wrapText(DataReader.getText(6), 1, 116), 1, 88, y3, 17);
  }

  private static void drawOptionsMenu()
  {
    drawGradient(0, 9044224);
    graphics.drawImage(dialogImages[2], 88, 5, 17);
    // The row spacing is read once here, so the palette changes below do not alter it.
    short offsetA = uiSprites[1].charInfo[2];
    short offsetB = uiSprites[1].charInfo[1];
    int zero = 0;
    drawTextById(4, 1, 88, 89, 17);
    int y2 = 89 + (offsetA + offsetB);
    uiSprites[1].palette = 2;
    drawTextById(9, 1, 88, y2, 17);
    int y3 = y2 + (offsetA + offsetB);
    uiSprites[1].palette = 0;
    drawTextById(10, 1, 88, y3, 17);
    int y4 = y3 + (offsetA + offsetB);
    drawTextById(11, 1, 88, y4, 17);
    drawTextById(12, 1, 88, y4 + (offsetA + offsetB), 17);
  }

  /**
   * When flag is true it shows title chunk 13 and lengthC rows from dataF with images from slot 3;
   * when false, chunk 14 and byteFlag rows from dataG with images from slot 7. Each selection
   * value indexes both the image and the text chunk, so spriteBase plus the value must stay below
   * 11.
   */
  private static void drawListMenu(boolean flag)
  {
    drawGradient(0, 136);
    graphics.drawImage(backgroundImage, 88, 5, 17);
    int y = 5 + backgroundImage.getHeight() + uiSprites[0].charInfo[1];
    uiSprites[0].palette = 1;
    drawTextById(flag ? 13 : 14, 0, 88, y, 17);
    int count = flag ? lengthC : (int)byteFlag;
    byte[] selection = flag ? dataF : dataG;
    int spriteBase = flag ? 3 : 7;
    int rowY = 68;
    uiSprites[0].palette = 0;
    uiSprites[1].palette = 0;
    dialogImages[spriteBase].getHeight();
    int width = dialogImages[spriteBase].getWidth();
    rowY += 10;
    int textBase = flag ? 15 : 19;
    int textX = 116 - width - 2 - 3;
    for (int row = 0; row < count; row++)
    {
      graphics.drawImage(dialogImages[spriteBase + selection[row]], 30, rowY, 6);
      drawTextAlt(wrapText(DataReader.getText(textBase + selection[row]), 1, textX), 1, 30 + width + 2, rowY, 6);
      // Rows are 24 pixels apart, with vertical centres at 78, 102, 126 and so on; drawCursor uses
      // the same pitch.
      rowY += 20;
      rowY += 4;
    }
  }

  /**
   * The rectangle spans 68 + 24 * cursorB to 20 pixels lower, so its centre matches the row centre
   * 78 + 24 * row; the second rectangle thickens the border to 2 pixels.
   */
  private static void drawCursor()
  {
    graphics.setColor(16711680);
    int y = 68 + (24 * cursorB);
    graphics.drawRect(27, y, 119, 20);
    graphics.drawRect(26, y - 1, 121, 22);
  }

  /**
   * The static layout is redrawn only when flagFJ is set. The title image, bubble and cursor
   * are drawn on every call, so the blink and cursor moves never force a full repaint. Any state
   * other than 2 to 5 uses drawMenuItem(state), so dialogImages and menuLabels must have an entry
   * at that index.
   */
  private static void drawMenuState(int state)
  {
    switch (state)
    {
      default:
        if (flagFJ)
        {
          swapToBuffer();
          drawMenuItem(state);
          drawBackdropLayers(menuLabels[0 + state] != null);
          restoreBuffer();
        }
        drawTitleImage();
        if (menuLabels[0 + state] != null)
        {
          drawBubble(3, 88, 89, 3);
        }
        break;
      case 4:
        if (flagFJ)
        {
          swapToBuffer();
          drawOptionsMenu();
          drawBackdropLayers(menuLabels[2] != null);
          restoreBuffer();
        }
        drawTitleImage();
        if (menuLabels[2] != null)
        {
          drawBubble(7, 88, 194, 33);
        }
        break;
      case 5:
        if (flagFJ)
        {
          swapToBuffer();
          drawLevelMenu();
          drawBackdropLayers(menuLabels[3] != null);
          restoreBuffer();
        }
        drawTitleImage();
        if (menuLabels[3] != null)
        {
          drawBubble(7, 88, 194, 33);
        }
        break;
      case 2:
      case 3:
        if (flagFJ)
        {
          swapToBuffer();
          drawListMenu(state == 2);
          drawBackdropLayers(true);
          restoreBuffer();
        }
        drawTitleImage();
        break;
    }
    if (state == 2 || state == 3)
    {
      drawCursor();
    }
    flagFJ = false;
  }

  private static void openUrl(String url)
  {
    try
    {
      // Any exception is swallowed and the boolean result of platformRequest is ignored, so the
      // caller gets no sign of failure.
      GloftASP3.instance.platformRequest(url);
      return;
    }
    catch (Exception ex) { return; }
  }

  /**
   * The order matters: resetState writes into saveData2, attrTable, checksumBytes, bestScores,
   * doneBits and boughtBits, which must be allocated first. hasSave ends true here; load step 1
   * sets it false before persistState(true).
   */
  private static void initGame() throws Exception
  {
    GameState.cursorRows = (int[][])null;
    bonusValue = 0;
    boosting = false;
    inputLocked = false;
    isVictory = true;
    sprites = new Sprite[45];
    uiSprites = new Sprite[3];
    buttonIds = new int[10000];
    Sprite.buffer = buttonIds;
    doneBits = new byte[7];
    boughtBits = new short[16];
    saveData2 = new byte[6];
    playerSlot = 0;
    attrTable = new byte[12][16];
    checksumBytes = new byte[28];
    bestScores = new int[28];
    enemyHealth = new int[22];
    initArrays();
    counters = new int[4];
    selectedIndex = -1;
    DataReader.configure(8, 100);
    confirmAvailable = false;
    dirty2 = false;
    resetState();
    hasSave = true;
  }

  private static void resetState()
  {
    cashAmount = 0;
    flagMaskExtra = 0;
    curLevel = 0;
    // saveData2[4] starts at -1; applyStats adds its bonus only when this byte is 0.
    saveData2[4] = -1;
    saveData2[1] = 0;
    saveData2[2] = 0;
    saveData2[0] = 1;
    saveData2[3] = 0;
    saveData2[5] = 0;
    playerSlot = 0;
    for (int row = 0; row < 12; row++)
    {
      for (int col = 0; col < 16; col++)
      {
        attrTable[row][col] = 0;
      }
    }
    for (int idx = 0; idx < checksumBytes.length; idx++)
    {
      checksumBytes[idx] = 0;
    }
    for (int idx = 0; idx < bestScores.length; idx++)
    {
      bestScores[idx] = 0;
    }
    for (int idx = 0; idx < 7; idx++)
    {
      doneBits[idx] = 0;
    }
    for (int idx = 0; idx < 16; idx++)
    {
      short[] array; int slot; short value;
      // Slot 0 of boughtBits gets -1, which sets all 16 bits, while every other slot gets 1.
      if (idx == 0)
      {
        array = boughtBits;
        slot = idx;
        value = -1;
      }
      else
      {
        array = boughtBits;
        slot = idx;
        value = 1;
      }
      array[slot] = value;
    }
    curSlot = 0;
    busy = false;
    bonusRow = 2;
    menuIndexB = 0;
    flagFs = false;
  }

  /**
   * With activeRow at 2, the next three updateSequence calls run cases 2, 1 and 0 in that order,
   * then do nothing.
   */
  static void setSequence(int seq)
  {
    buttonCount = 0; activeRow = 2; buttonFocus = seq;
  }

  private static void updateSequence()
  {
    if (activeRow < 0) return;
    switch (activeRow)
    {
      case 0:
        buttonCount = 16384;
        break;
      case 1:
        uiSprites[0].drawText(backGraphics, DataReader.getText(buttonFocus), 69, 8, 3);
        break;
      case 2:
        cancelButton.drawFrame(backGraphics, 0, 0, 0, 0);
        break;
    }
    activeRow--;
  }

  private static void drawInfoImage(int x, int y)
  {
    graphics.drawImage(backImage2, x, y, 0);
  }

  /**
   * The data at offset holds 4 scale bytes, then 16 records. Each record is a short, a byte, a
   * count byte, a short for entry 0, and count - 1 entries of a packed short, a frame byte and a
   * nibble short. Entry 0 of frameData and animData keeps its zeros, and a count of 0 makes the
   * optionLabels[i][0] write throw.
   */
  private static void loadData(int offset) throws Exception
  {
    DataReader.seek(offset);
    scaleFactors = new byte[4];
    for (int i = 0; i < 4; i++)
    {
      scaleFactors[i] = (byte)DataReader.readByte();
    }
    gridA = new int[16];
    gridB = new int[16];
    levelMax = new byte[16];
    optionLabels = new int[16][];
    frameData = new byte[16][];
    animData = new byte[16][][];
    for (int i = 0; i < 16; i++)
    {
      gridA[i] = DataReader.readShort();
      gridB[i] = DataReader.readByte();
      levelMax[i] = (byte)DataReader.readByte();
      optionLabels[i] = new int[levelMax[i]];
      animData[i] = new byte[levelMax[i]][4];
      frameData[i] = new byte[levelMax[i]];
      optionLabels[i][0] = DataReader.readShort();
      for (int j = 1; j < levelMax[i]; j++)
      {
        // Low 12 bits hold the value, high bits the sign flags of the four nibbles
        int packed = DataReader.readShort();
        optionLabels[i][j] = packed & 4095;
        frameData[i][j] = (byte)DataReader.readByte();
        int signs = packed >> 12;
        int nibbles = DataReader.readShort();
        for (int k = 0; k < 4; k++)
        {
          // Each 4-bit field is read as a magnitude 0..15 and negated when its sign bit is set;
          // for example, field 1 equal to 3 with signs bit 1 set gives -3.
          animData[i][j][k] = (byte)(nibbles >> k * 4 & 15);
          if ((signs >> k & 1) != 0)
          {
            animData[i][j][k] = (byte)(-animData[i][j][k]);
          }
        }
      }
    }
  }

  /**
   * Sums each column of the chosen level's deltas over all 16 options, then scales by scaleFactors
   * into 12-bit fixed point. Multiplication binds before the shift, so a sum of 5 with factor 20
   * gives (100 << 12) / 10000 = 40, or about 1% of 4096. Each keys[i] must be below levelMax[i],
   * and key 0 adds nothing.
   */
  private static void computeStats(int[] values, byte[] keys)
  {
    for (int i = 0; i < 4; i++)
    {
      values[i] = 0;
    }
    for (int i = 0; i < 16; i++)
    {
      for (int j = 0; j < 4; j++)
      {
        values[j] += animData[i][keys[i]][j];
      }
    }
    for (int i = 0; i < 4; i++)
    {
      values[i] = (values[i] * scaleFactors[i] << 12) / 10000;
    }
  }

  private static int applyModifier(int base, int idx, int[] values)
  {
    int delta = values[idx];
    if (idx == 1 || idx == 2)
    {
      delta = -delta;
    }
    // Returns base * (1 + delta / 4096). For base 1000 and delta 40, the result is 1000 + 9 =
    // 1009; for index 1 the delta is negated, so (1000 * -40) >> 12 = -10 and the result is 990,
    // because the shift rounds toward minus infinity.
    return base + (base * delta >> 12);
  }

  private static void setTurnDirection(int dir)
  {
    Sprite sprite;
    int mode;
    if (dir > 0)
    {
      sprite = uiSprites[1];
      mode = 1;
    }
    else if (dir < 0)
    {
      sprite = uiSprites[1];
      mode = 2;
    }
    else
    {
      sprite = uiSprites[1];
      mode = 0;
    }
    sprite.palette = mode;
  }

  /**
   * Copies the 16 option bytes into row slot of attrTable (0..11); loadSlot copies them back.
   */
  private static void saveSlot(int slot)
  {
    for (int j = 0; j < 16; j++)
    {
      attrTable[slot][j] = chosenOption[j];
    }
  }

  private static void loadSlot(int slot)
  {
    for (int j = 0; j < 16; j++)
    {
      chosenOption[j] = attrTable[slot][j];
    }
  }

  /**
   * When saveData2[4] is 0, 20 is added to the caller's values array itself, so repeated calls add
   * it again. All four speeds use index 0, the braking distance index 2 and the 0-100 time index 1.
   */
  private static void applyStats(GameState state, int[] values)
  {
    if (saveData2[4] == 0)
    {
      for (int i = 0; i < values.length; i++)
      {
        values[i] += 20;
      }
    }
    for (int i = 0; i < 4; i++)
    {
      state.vel_scaled[i] = applyModifier(state.vel_scaled[i], 0, values);
    }
    state.baseDistance = applyModifier(state.baseDistance, 2, values);
    state.accelTime = applyModifier(state.accelTime, 1, values);
  }

  // Pre-renders count progressively scaled copies of a sprite frame (optionally
  // combined with a second frame), using magenta as the transparent key colour
  private static void buildScaledSprite(int target, int spriteA, int frameA, int spriteB, int frameB, int count)
  {
    int offX = 0, offY = 0;
    int[] bounds = new int[4];
    // The bounds come back as min x, min y, max x, max y; width and height are max minus min.
    sprites[spriteA].measure(bounds, frameA, 0, 0, 0);
    int minX = bounds[0];
    int minY = bounds[1];
    int w = bounds[2] - minX;
    int h = bounds[3] - minY;
    if (spriteB >= 0)
    {
      // The second frame's bounds are shifted by the first frame's top-left corner, and the box
      // grows to the union of both.
      sprites[spriteB].measure(bounds, frameB, 0, 0, 0);
      offX = minX;
      offY = minY;
      bounds[0] += offX;
      bounds[2] += offX;
      bounds[1] += offY;
      bounds[3] += offY;
      if (bounds[0] < minX) { w += minX - bounds[0]; minX = bounds[0]; }
      if (bounds[1] < minY) { h += minY - bounds[1]; minY = bounds[1]; }
      if (bounds[2] > minX + w) { w = bounds[2] - minX; }
      if (bounds[3] > minY + h) { h = bounds[3] - minY; }
    }
    Image image = Image.createImage(w, h);
    Graphics g = image.getGraphics();
    // The key is magenta, which the phone's display keeps as it is (its Graphics has no
    // getDisplayColor).
    int key = 16711935;
    g.setColor(16711935);
    g.fillRect(0, 0, w, h);
    if (spriteB >= 0)
    {
      sprites[spriteB].drawFrame(g, frameB, -minX + offX, -minY + offY, 0);
    }
    sprites[spriteA].drawFrame(g, frameA, -minX, -minY, 0);
    // w*h pixels are read into buttonIds, so w*h must not exceed 10000.
    readPixels(image, buttonIds, 0, w, 0, 0, w, h);
    System.gc();
    int[] pixels = new int[w * h];
    byte[] offsets = new byte[count << 1];
    Image[] images = new Image[count];
    for (int k = 0; k < count; k++)
    {
      // Copy k is scaled by (k + 1) / count in 12-bit fixed point; with count 4 the factors are
      // 1024, 2048, 3072 and 4096.
      int scaleNum = (k + 1 << 12) / count;
      int sw = w * scaleNum >> 12;
      int sh = h * scaleNum >> 12;
      if (sw < 1) sw = 1;
      if (sh < 1) sh = 1;
      // The offsets are the scaled bounds[0] and bounds[1] values, cast to bytes, so they must fit
      // in -128..127.
      offsets[k << 1] = (byte)(bounds[0] * scaleNum >> 12);
      offsets[(k << 1) + 1] = (byte)(bounds[1] * scaleNum >> 12);
      for (int j = 0; j < sh; j++)
      {
        for (int m = 0; m < sw; m++)
        {
          // Nearest-neighbour sampling from the centre outward, with source coordinates clamped to
          // the image edges.
          int sx = (m - (sw >> 1) << 12) / scaleNum + (w >> 1);
          int sy = (j - (sh >> 1) << 12) / scaleNum + (h >> 1);
          if (sx < 0) sx = 0;
          if (sx >= w) sx = w - 1;
          if (sy < 0) sy = 0;
          if (sy >= h) sy = h - 1;
          int px;
          // Key pixels are replaced with 0x00FF00FF, whose alpha byte is 0, so createRGBImage
          // makes them transparent.
          if (((px = buttonIds[sx + sy * w]) & 16777215) == key) px = 16711935;
          pixels[m + j * sw] = px;
        }
      }
      images[k] = Image.createRGBImage(pixels, sw, sh, true);
    }
    buttonData[target] = offsets;
    buttonImages[target] = images;
    System.gc();
  }

  /**
   * Picks the copy for a 12-bit scale with (scale * length - 1) >> 12, after clamping scale to
   * 4096. With 4 copies, scale 4096 gives 3, 2048 gives 1 and 1024 gives 0. Scale must be at least
   * 1 for the index to be non-negative. It returns the frame that was drawn.
   */
  static int drawScaledSprite(int target, int scale, int x, int y, int transform)
  {
    int length = buttonImages[target].length;
    Image[] images = buttonImages[target];
    int frame;
    if (scale > 4096) scale = 4096;
    int offIndex = (frame = scale * length - 1 >> 12) << 1;
    byte[] offsets = buttonData[target];
    int drawX = x + offsets[offIndex];
    int drawY = y + offsets[offIndex + 1];
    Image image = images[frame];
    // Sprite.transforms turns the transform index into the drawRegion transform, and the stored
    // offsets move the copy to its scaled origin.
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.transforms[transform], drawX, drawY, 0);
    return frame;
  }

    /*
     * Holds the shared static state of a J2ME game canvas and the helpers that act on it: clipped
     * fills, number and text layout for sprite fonts, a single-record RMS save and load, and the rules
     * that turn collisions into rewards. A hit enters through activateBonus, which picks a bonus id;
     * triggerBonus maps the id to amounts and applies display priority; awardBonus updates balances
     * and counters and raises dirtyFlags bits. updateTimers, fed the elapsed time each tick, spawns
     * pickups from timers or from fxTimer crossing thresholds. Number drawing runs writeNumber
     * first, then hands its numStart and numEnd range to Sprite.textStart and Sprite.textEnd.
     */

	/**
	 * Trims the rectangle to the current clip before filling. For example, with the clip starting
	 * at x 0 and x = -10, w = 30, the fill becomes x = 0, w = 20; a rectangle wholly past the clip
	 * is dropped.
	 */
	private static void fillClipped(int x, int y, int w, int h) {
		int clipRight = graphics.getClipX() + graphics.getClipWidth();
		int clipBottom = graphics.getClipY() + graphics.getClipHeight();
		if (x >= clipRight || x + w < graphics.getClipX() || y >= clipBottom || y + h < graphics.getClipY()) {
			return;
		}
		if (x < graphics.getClipX()) {
			int delta = graphics.getClipX() - x;
			x += delta;
			w -= delta;
		}
		if (x + w >= clipRight) {
			w -= x + w - clipRight;
		}
		if (y < graphics.getClipY()) {
			int delta = graphics.getClipY() - y;
			y += delta;
			h -= delta;
		}
		if (y + h >= clipBottom) {
			h -= y + h - clipBottom;
		}
		graphics.fillRect(x, y, w, h);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// Writes the number right-aligned into numberBuffer, optionally followed by a text
	private static void writeNumber(int value, int msgIndex, int decimalPos) {
		int digits = 0;
		boolean sign = false;
		if (value < 0) {
			value = -value;
			sign = true;
		}
		int pos = numberBuffer.length - 1;
		byte[] b;
		if (msgIndex >= 0) {
			b = DataReader.getText(msgIndex);
			pos -= b.length;
			System.arraycopy(b, 0, numberBuffer, pos + 1, b.length);
			// A space (ASCII 32) separates the number from the appended text.
			numberBuffer[pos--] = 32;
		}
		do {
			digits++;
			b = numberBuffer;
			int _pos = pos--;
			// 48 is ASCII '0', so each remainder becomes its digit character.
			b[_pos] = (byte) (value % 10 + 48);
			value /= 10;
			if (digits == decimalPos) {
				int separator = 46;
				// comma as decimal separator for some languages
				if (selectedIndex == 3 || selectedIndex == 1) {
					separator = 44;
				}
				b = numberBuffer;
				_pos = pos--;
				b[_pos] = (byte) separator;
			}
			// thousands are grouped only for texts 47 and 83
			if (value <= 0 || msgIndex != 47 && msgIndex != 83 || digits % 3 != 0) {
				continue;
			}
			b = numberBuffer;
			_pos = pos--;
			b[_pos] = 32;
		}
		while (pos >= 0 && value > 0);
		if (sign && pos >= 0) {
			b = numberBuffer;
			int _pos = pos--;
			b[_pos] = 45;
		}
		numStart = pos + 1;
		numEnd = numberBuffer.length;
	}

	/**
	 * The draw is limited to the range just written, and the Sprite range is reset to -1
	 * afterwards so later text draws use whole arrays; the width left in Sprite.textWidth by the
	 * draw is returned.
	 */
	private static int drawNumber(int value, int msgIndex, int decimalPos, int sprite, int x, int y, int clip) {
		writeNumber(value, msgIndex, decimalPos);
		Sprite.textStart = numStart;
		Sprite.textEnd = numEnd;
		drawTextBytes(numberBuffer, sprite, x, y, clip);
		Sprite.textStart = -1;
		Sprite.textEnd = -1;
		return Sprite.textWidth;
	}

	/**
	 * Scans from 'from', adding each word's measured width and one space-glyph width (charInfo[3])
	 * per space, and returns the index of the last space at which the line still fit. Reaching a
	 * newline (10) or the end with the final word fitting returns that position instead. If even
	 * the first word is too wide, 'from' itself is returned.
	 */
	private static int findLineBreak(byte[] text, int font, int from, int maxWidth) {
		int pos = from;
		int end = text.length;
		boolean inWord = true;
		int width = 0;
		int result = pos;
		int wordStart = pos;
		while (width < maxWidth) {
			if (pos != end && text[pos] != 10) {
				if (inWord) {
					if (text[pos] == 32) {
						uiSprites[font].measureText(text, wordStart, pos);
						width += Sprite.textWidth;
						if (width >= maxWidth) {
							return result;
						}
						result = pos;
						inWord = false;
						continue;
					}
					pos++;
					continue;
				}
				if (text[pos] == 32) {
					width += uiSprites[font].charInfo[3];
					pos++;
					continue;
				}
				wordStart = pos;
				inWord = true;
				continue;
			}
			if (inWord) {
				uiSprites[font].measureText(text, wordStart, pos);
				width += Sprite.textWidth;
			}
			if (width < maxWidth) {
				return pos;
			}
			return result;
		}
		return result;
	}

	/**
	 * Works on a copy, replacing the chosen break characters with newlines, so the input array is
	 * left unchanged. A break equal to the line start means nothing fits, and the rest of the text
	 * is left as one line.
	 */
	private static byte[] wrapText(byte[] text, int font, int maxWidth) {
		int from = 0;
		int end = text.length;
		byte[] result = new byte[end];
		System.arraycopy(text, 0, result, 0, end);
		int nextLineStart;
		for (; from < end; from = nextLineStart + 1) {
			nextLineStart = findLineBreak(text, font, from, maxWidth);
			if (nextLineStart == from) {
				nextLineStart = end;
			}
			if (nextLineStart < end) {
				// The break index is a space or an existing newline, so overwriting it with 10
				// keeps the text length unchanged.
				result[nextLineStart] = 10;
			}
		}
		return result;
	}

	private static void drawTextById(int resId, int sprite, int x, int y, int clip) {
		drawTextBytes(DataReader.getText(resId), sprite, x, y, clip);
	}

	private static void drawTextBytes(byte[] text, int sprite, int x, int y, int clip) {
		uiSprites[sprite].drawText(graphics, text, x, y, clip);
	}

	private static void drawTextAlt(byte[] text, int sprite, int x, int y, int clip) {
		uiSprites[sprite].drawTextAlt(graphics, text, x, y, clip);
	}

	private static byte[] concatBytes(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Saves (save true) or loads all progress as one 391-byte record. GameState: marker byte 33, six
	 * single-byte values, saveData2 at 7, doneBits at 13, cashAmount as two big-endian bytes at
	 * 20, flagMaskExtra at 22, sixteen shorts from 23, curLevel as four big-endian bytes at 55,
	 * twelve 16-byte inventory rows from 59, 28 ints from 251 and checksumBytes from 363 to 390.
	 * Returns false on any RecordStoreException.
	 */
	private static boolean persistState(boolean save) {
		RecordStore rs = null;
		RecordEnumeration recordEnum = null;
		flagFQ = true;
		try {
			byte[] b = new byte[391];
			rs = CalraRel.openRecordStore("Asphalt3", true, "bg");
			recordEnum = rs.enumerateRecords(null, null, false);
			if (save) {
				b[0] = 33;
				// Single-byte slots keep only the low 8 bits, and loading reads them back as
				// signed bytes.
				b[1] = (byte) selectedIndex;
				b[2] = (byte) (busy ? 1 : 0);
				b[3] = (byte) (dirty2 ? 1 : 0);
				b[4] = (byte) bonusRow;
				b[5] = (byte) (hasSave ? 1 : 0);
				b[6] = (byte) playerSlot;
				System.arraycopy(saveData2, 0, b, 7, 6);
				System.arraycopy(doneBits, 0, b, 13, 7);
				System.arraycopy(doneBits, 0, b, 13, 7);
				b[20] = (byte) (cashAmount >>> 8);
				b[21] = (byte) (cashAmount & 0xFF);
				b[22] = (byte) flagMaskExtra;
				for (int i = 0; i < 16; i++) {
					b[23 + 2 * i] = (byte) (boughtBits[i] >>> 8);
					b[23 + 2 * i + 1] = (byte) (boughtBits[i] & 0xFF);
				}
				b[55] = (byte) (curLevel >>> 24);
				b[56] = (byte) (curLevel >>> 16);
				b[57] = (byte) (curLevel >>> 8);
				b[58] = (byte) (curLevel & 0xFF);
				for (int i = 0; i < 12; i++) {
					System.arraycopy(attrTable[i], 0, b, 59 + i * 16, 16);
				}
				for (int i = 0; i < 28; i++) {
					b[251 + (i << 2)] = (byte) (bestScores[i] >>> 24);
					b[251 + (i << 2) + 1] = (byte) (bestScores[i] >>> 16);
					b[251 + (i << 2) + 2] = (byte) (bestScores[i] >>> 8);
					b[251 + (i << 2) + 3] = (byte) (bestScores[i] & 0xFF);
				}
				System.arraycopy(checksumBytes, 0, b, 363, 28);
				// Only the first record is ever used: it is overwritten if present, otherwise
				// created.
				if (recordEnum.hasNextElement()) {
					rs.setRecord(recordEnum.nextRecordId(), b, 0, b.length);
				} else {
					rs.addRecord(b, 0, b.length);
				}

				return true;
			} else {
				try {
					b = rs.getRecord(recordEnum.nextRecordId());
					// A record without the marker is ignored and the load still reports true with
					// state unchanged.
					if (b[0] == 33) {
						selectedIndex = b[1];
						busy = b[2] != 0;
						dirty2 = b[3] != 0;
						bonusRow = b[4];
						hasSave = b[5] != 0;
						playerSlot = b[6];
						System.arraycopy(b, 7, saveData2, 0, 6);
						System.arraycopy(b, 13, doneBits, 0, 7);
						cashAmount = (short) (((b[20] & 0xFF) << 8) | (b[21] & 0xFF));
						flagMaskExtra = b[22];
						for (int i = 0; i < 16; i++) {
							boughtBits[i] = (short) (((b[23 + 2 * i] & 0xFF) << 8) | (b[23 + 2 * i + 1] & 0xFF));
						}
						curLevel = ((b[55] & 0xFF) << 24) | ((b[56] & 0xFF) << 16) | ((b[57] & 0xFF) << 8)
								| (b[58] & 0xFF);
						for (int i = 0; i < 12; i++) {
							for (int j = 0; j < 16; j++) {
								attrTable[i][j] = b[59 + i * 16 + j];
							}
						}
						for (int i = 0; i < 28; i++) {
							bestScores[i] = ((b[251 + (i << 2)] & 0xFF) << 24) | ((b[251 + (i << 2) + 1] & 0xFF) << 16)
									| ((b[251 + (i << 2) + 2] & 0xFF) << 8) | (b[251 + (i << 2) + 3] & 0xFF);
						}
						System.arraycopy(b, 363, checksumBytes, 0, 28);
					}

					return true;
				} catch (InvalidRecordIDException ex) {
					// An empty store makes nextRecordId throw; the method then falls through to
					// return false.
					recordEnum.reset();
				}
			}
		} catch (RecordStoreException ex) {
		} finally {
			if (recordEnum != null) {
				recordEnum.destroy();
			}

			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}

			// The store and enumeration are released on every path, including failures, before
			// flagFQ is cleared.
			System.gc();
			flagFQ = false;
		}
		return false;
	}

	/**
	 * Runs once per activation because of the demoMode guard; it turns the background back to the
	 * road's heading (groundLevel), starts a 14336 timer, resets object state and switches to
	 * screen 41.
	 */
	static void startTaunt() {
		if (demoMode) {
			return;
		}
		groundLevel = activeState.trackPosition;
		demoMode = true;
		cameraOffset = 14336;
		GameState.resetState();
		activeState.state = 1;
		setState(41);
	}

	/**
	 * Looks up the amount as eventScores[prob1] and adds prob2 to fxTimer and prob3 to
	 * bgTarget. In mode 3, events flagged random subtract the amount from fuel, capped at
	 * the balance, and subtract it from the counter. Otherwise combos build up coinCount2,
	 * while plain awards add to fuel, twice over while the checkpoint is active. Example:
	 * an amount of 100 with the checkpoint active adds 200 to fuel and 100 each to
	 * enemyHealth[13] and to the counter.
	 */
	private static void awardBonus(boolean randomEvent, int prob1, int prob2, int prob3, int counterIndex, int countIndex, boolean combo) {
		int sum1 = eventScores[prob1];
		fxTimer += prob2;
		bgTarget += prob3;
		dirtyFlags |= 0x80000;
		if (difficulty != 3 && difficulty != 1) {
			dirtyFlags |= 4;
		}
		if (difficulty == 3 && randomEvent) {
			if (sum1 > fuel) {
				sum1 = fuel;
			}
			fuel -= sum1;
			dirtyFlags |= 64;
			enemyHealth[counterIndex] -= sum1;
			// A negative countIndex means the award has no occurrence counter to bump.
			if (countIndex >= 0) {
				enemyHealth[countIndex]++;
			}
		} else {
			boolean flag = checkpoint.active;

			if (combo) {
				coinCount2 += sum1;
				ammo++;
				// Restarts the 8192 combo window on every combo award.
				comboCount = 8192;
			} else {
				fuel += sum1;
				if (flag) {
					fuel += sum1;
					enemyHealth[13] += sum1;
				}

				dirtyFlags |= 64;
			}

			enemyHealth[counterIndex] += sum1;
			if (countIndex >= 0) {
				enemyHealth[countIndex]++;
			}
		}

	}

	static void queueEffect(int iconIndex, boolean withIcon54) {
		// Frames are offset by 37 so iconIndex 0 maps to icon frame 37; the 4096 timer drives the
		// float-up in drawEffects.
		effectIcons[activeCol] = iconIndex + 37;
		bonusCounts[activeCol] = 4096;
		effectLoop[activeCol] = withIcon54;
		activeCol++;
		if (activeCol == 1) {
			activeCol = 0;
		}

	}

	static void drawEffects(int x, int y) {
		for (int i = 0; i < 1; i++) {
			if (bonusCounts[i] > 0) {
				// Rises 30 pixels over the life of the timer; at timer 2048, dy = 2048 * 30 / 4096
				// = 15.
				int dy = (4096 - bonusCounts[i]) * 30 / 4096;
				if (effectLoop[i]) {
					iconSprite.drawFrame(graphics, 54, x, y - dy, 0);
				}

				iconSprite.drawFrame(graphics, effectIcons[i], x, y - dy, 0);
				// The timer counts down by elapsed frames, so the effect vanishes once it reaches
				// zero or below.
				bonusCounts[i] -= frameDelta;
			}
		}
	}

	static void triggerBonus(int bonusId) {
		switch (bonusId) {
			case 0:
				awardBonus(false, 2, 2, 10, 5, 6, false);
				break;
			case 1:
				awardBonus(false, 3, 3, 20, 7, 8, false);
				break;
			case 2:
				awardBonus(true, 1, 2, 25, 13, -1, false);
				break;
			case 3:
				// Ids 3 and 5 pay only above a speed threshold and award nothing otherwise.
				if (activeState.speed > 227555) {
					awardBonus(false, 3, 3, 512, 11, 12, false);
				}
				break;
			case 4:
				awardBonus(false, 3, 2, 256, 9, 10, false);
				break;
			case 5:
				if (difficulty != 3 && activeState.speed > 170666) {
					// Maps speed linearly onto a 0..4096 fraction between 170666 and 341333.
					// Example: speed 256000 gives (85334 << 12) / 170667 = 2048, so bonusTier = 4
					// + 3 = 7, xp = 2 + 4 = 6 and cash = 512 + 256 = 768; at the cap the values
					// are 10, 10 and 1024.
					int arc_update_rate = activeState.speed >= 341333 ? 4096 : (activeState.speed - 170666 << 12) / 170667;
					bonusTier = 4 + (Math.min(Math.max(arc_update_rate, 0), 4096) * 6 >> 12);
					int xp = 2 + (Math.min(Math.max(arc_update_rate, 0), 4096) * 8 >> 12);
					int cash = 512 + (Math.min(Math.max(arc_update_rate, 0), 4096) * 512 >> 12);
					awardBonus(true, bonusTier, xp, cash, 13, -1, false);
					bonusActive = true;
					fxStrength = 0;
					cameraZoom = 16384;
					setState(42);
				}
				break;
			case 6:
				awardBonus(true, 4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				awardBonus(true, 3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 10:
			case 14:
				awardBonus(bonusId != 14, 5, 5, 256, 3, 4, true);
				break;
			case 11:
				awardBonus(true, 5, 5, 256, 3, 4, true);
				break;
			case 13:
				awardBonus(true, 5, 5, 256, 3, 4, true);
				break;
			case 15:
				// Returns before the clamps and priority step, so id 15 from lap 2 on leaves
				// everything untouched.
				if (activeState.lap >= 2) {
					return;
				}

				// The segments left to the line plus the rival's lead, in metres (a segment is
				// 10.24 m): a sum of 50 gives 51200 / 100 = 512.
				boostLevel = entityCount - activeState.segment + bonusCredits;
				boostLevel <<= 10;
				boostLevel /= 100;
				break;
			case 20:
				// Falls through into case 16 so the final hit pays like id 16 and also sets the
				// flag.
				exitRequested = true;
			case 16:
				awardBonus(false, 8, 15, 1536, 1, 2, true);
				break;
			case 17:
				awardBonus(true, 9, 20, 2048, 1, 2, true);
				break;
			case 18:
				awardBonus(false, 9, 20, 1536, 1, 2, true);
				break;
			case 19:
				awardBonus(true, 8, 15, 768, 1, 2, true);
				break;
			default:
				break;
		}

		if (fxTimer > 250) {
			fxTimer = 250;
		}

		if (bgTarget > 4096) {
			bgTarget = 4096;
		}

		// A new notification takes over when none is showing or its id+20 is at least the showing
		// one's priority; ids without a case, such as 9, award nothing but still pass through this
		// step.
		if (coins <= 0 || bonusId + 20 >= effectEnd) {
			if (coins > 0) {
				dirtyFlags |= 128;
			}

			dirtyFlags |= 1;
			effectEnd = bonusId + 20;
			coins = 16384;
		}

	}

	static void enableFlash() {
		bonusValue = 12288;
		boosting = true;
	}

	private static void countHit(GameState obj) {
		// Only object types 1 and 3 are counted, but the update bit is set for every hit.
		if (obj.type == 3 || obj.type == 1) {
			ammoA++;
		}

		dirtyFlags |= 16;
	}

	// activates a bonus depending on the type of the object hit
	static void activateBonus(GameState obj, int hitType) {
		// hitType 0 maps by object type and mode; other hit types map type 2 to 7 or 12, type 1 to
		// 8, 9, 10, 13 or 14, and type 3 to 11, and any other type returns with no bonus.
		int bonusId;
		if (hitType == 0) {
			if (difficulty == 3) {
				if (obj.type == 3) {
					bonusId = 17;
				} else {
					if (obj.variant == 0) {
						bonusId = 20;
					} else {
						bonusId = 19;
					}
				}
			} else {
				if (difficulty == 2) {
					// Mode 2 counts hits only for hitType 0 and counts them before the type check,
					// so types that earn no bonus are still counted.
					countHit(obj);
				}

				if (obj.type == 3) {
					bonusId = 17;
				} else {
					if (obj.type != 1) {
						return;
					}

					bonusId = 16;
				}
			}
		} else if (obj.type == 2) {
			if (difficulty == 3) {
				bonusId = 12;
			} else {
				bonusId = 7;
			}
		} else if (obj.type == 1) {
			if (difficulty == 3) {
				if (obj.variant == 0) {
					bonusId = 14;
				} else {
					bonusId = 13;
				}
			} else if (hitType == 3) {
				if (activeState.state > 1) {
					bonusId = 9;
				} else {
					bonusId = 8;
				}
			} else {
				bonusId = 10;
			}
		} else {
			if (obj.type != 3) {
				return;
			}

			bonusId = 11;
		}

		triggerBonus(bonusId);
	}

	/**
	 * Mode 1 spawns pickups on fixed timers picked by saveData2[3]. Modes 0, 2 and 4 instead react
	 * to fxTimer crossing thresholds. Other modes do nothing.
	 */
	private static void updateTimers(int time) throws Exception {
		if (difficulty == 1) {
			byte option = saveData2[3];
			if ((option == 0 || option == 2) && !bonusItem.active) {
				leftTimer += time;
				if (leftTimer >= 20480) {
					GameState.spawnBonusItem();
					leftTimer = 0;
				}
			}

			if ((option == 1 || option == 2) && !checkpoint.active) {
				rewardCount += time;
				if (rewardCount >= 40960) {
					GameState.spawnCheckpoint();
					rewardCount = 0;
				}
			}

			// From lap 2 on, with the rival not on the road, showHud is reset to its default.
			if (activeState.lap >= 2 && !flagItem.active) {
				showHud = dataLoaded;
				return;
			}
		} else if (difficulty == 0 || difficulty == 2
			|| difficulty == 4) {
			// Lowering prevHealth after the meter drops re-arms the crossings below, so a pickup
			// can spawn again when the meter climbs back.
			if (prevHealth > fxTimer) {
				prevHealth = fxTimer;
			}

			int checkpoint_limit;
			if (saveData2[4] == 2) {
				checkpoint_limit = 122;
			} else {
				checkpoint_limit = 172;
			}

			// Fires only on the call where the meter crosses 95: moving from 90 to 100 spawns
			// once, and the next call sees prevHealth 100 and skips.
			if (fxTimer >= 95 && prevHealth < 95) {
				GameState.spawnBonusItem();
			}

			if (fxTimer >= checkpoint_limit
				&& prevHealth < checkpoint_limit) {
				GameState.spawnPickup();
			}

			if (fxTimer >= 210) {
				// At 210 or more the checkpoint timer runs, and at 20480 a checkpoint spawns only
				// before the last lap or at least 20 segments before its end; otherwise the full
				// timer waits for that condition.
				if (rewardCount >= 20480) {
					if (activeState.lap < limitA || activeState.segment <= entityCount - 20) {
						GameState.spawnCheckpoint();
						rewardCount = 0;
					}
				} else {
					rewardCount += time;
				}
			}

			if (fxTimer >= 250) {
				// An active bonus item holds the timer at zero, so the 40960 wait starts only once
				// it is gone.
				if (bonusItem.active) {
					leftTimer = 0;
				} else if (leftTimer >= 40960) {
					GameState.spawnBonusItem();
					leftTimer = 0;
				} else {
					leftTimer += time;
				}
			}

			prevHealth = fxTimer;
		}

	}

    /*
     * Reads game data from packed resources and builds images from it, keeping almost everything in
     * static fields shared by the whole class. Loaders work through DataReader as a cursor: each one
     * opens or seeks an entry, then reads bytes and shorts strictly in file order, so every read or
     * skip must stay in step with the record layout. loadLevel fills the level tables that applyLinks
     * uses later, and loadCharMaps must run before loadSprite. buttonIds is a shared scratch pixel
     * buffer for bakeFrame and makeGradientStrip. Most loaders swallow exceptions, so a bad record
     * leaves fields partly filled.
     *
     * Holds the loaded level state in static fields, so only one level's data exists at a time and
     * each load overwrites the last.
     */

    /**
     * Reads one layout record from the resource opened here into layout and returns the record's
     * first byte, or -1 if any read fails. Speeds are scaled by 10/36 in 12-bit fixed point; a
     * stored 36 becomes (36<<12)*10/36 = 40960, which is 10<<12. The per-mille fields become
     * 12-bit fractions; a byte of 50 gives (500<<12)/1000 = 2048, which is 0.5. The six sector
     * lists go into the static GameState.v_Sective only for the player's car (kind 0); for other
     * objects the same bytes are skipped so the fields after them stay aligned.
     */
    private static int loadHeader(int index, GameState layout) {
        int result = -1;
        try {
            DataReader.openPack("/7");
            DataReader.seek(index);
            layout.reset(0, 0, 0, 0);
            result = DataReader.readByte();
            layout.noOverlay = DataReader.readByte() != 0;

            layout.baseDistance = (DataReader.readShort() << 12);

            int track_seq_count = DataReader.readShort();
            layout.vel_values = DataReader.readTable(track_seq_count, 8);
            for (int i = 0; i < 4; i++) {
                int speed = DataReader.readShort();
                layout.vel_scaled[i] = (speed << 12) * 10 / 36;
            }
            int im_num = DataReader.readByte();
            layout.speedSteps = new int[im_num + 1];
            layout.speedSteps[0] = 0;

            for (int i = 0; i < im_num; i++) {
                int c = DataReader.readShort();
                layout.speedSteps[i + 1] = (c << 12) * 10 / 36;
            }
            layout.params = new short[12];
            int mask = (DataReader.readByte() * 10) << 12;
            int shift = DataReader.readByte();
            int u0 = (shift * 10) << 12;
            mask = mask / 1000;
            layout.params[0] = (short) mask;

            u0 = u0 / 1000;
            layout.params[1] = (short) u0;

            int bpp = DataReader.readByte();

            layout.params[2] = (short) (bpp * 100);

            layout.accelTime = layout.params[2];

            int pal_num = DataReader.readByte();
            layout.params[4] = (short) pal_num;

            int im_w = DataReader.readByte();
            layout.params[5] = (short) im_w;

            int im_h = DataReader.readByte();
            layout.params[6] = (short) im_h;

            int sx0 = DataReader.readByte();
            layout.params[7] = (short) sx0;

            int sy0 = DataReader.readByte();
            layout.params[8] = (short) sy0;

            int line_step = DataReader.readByte();
            layout.params[9] = (short) (line_step * 10);

            int dir_detect = DataReader.readByte();
            layout.params[10] = (short) dir_detect;

            int dirs_num = DataReader.readByte();
            layout.params[11] = (short) dirs_num;

            if (layout.kind == 0) {
                GameState.v_Sective = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int num3 = DataReader.readByte();
                    GameState.v_Sective[i] = new byte[num3 * 3];
                    if (num3 > 0)
                        DataReader.readBytes(GameState.v_Sective[i], 0, num3 * 3);
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    int num3 = DataReader.readByte();
                    DataReader.skip(num3 * 3);
                }
            }

            int pParams0 = DataReader.readByte();
            layout.variantCount = (byte) pParams0;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Reads animation i from the offset stored in animRows[i][0]. It skips the leading fixed and
     * variable-length blocks, reads a palette of opaque RGB colours (three bytes each), reads a
     * flag byte and six parameters, and then reads the sparse mask list. At the end every mask
     * gets bit 0, and mask 0 covers all palette entries: with pal_num 4 it becomes (1<<4)-1 = 0xF.
     * animPalettes, animFlags, animParams and animMasks rows must already be allocated.
     */
    private static void loadAnimation(int i) throws Exception {
        int pal_num, off, num;
        int imgIdx;

        DataReader.seek(animRows[i][0]);

        animDelays[i] = DataReader.readByte();
        off = 1 + 12;
        DataReader.skip(off);

        imgIdx = 2 * DataReader.readByte();
        off = 1 + 10 + imgIdx;
        DataReader.skip(off);

        for (int j = 0; j < 6; ++j) {
            num = DataReader.readByte();
            off = 3 * num;
            DataReader.skip(off);
        }
        pal_num = DataReader.readByte();
        animPalettes[i] = new int[pal_num];

        for (int j = 0; j < pal_num; ++j) {
            int r = DataReader.readByte();
            int gr = 0xFF & DataReader.readByte();
            int b = DataReader.readByte() & 0xff;
            animPalettes[i][j] = 0xff000000 | (r << 16) | (gr << 8) | b;
        }

        int sp = DataReader.readByte();
        animFlags[i] = (byte) sp;

        sp = 0xFFFF & DataReader.readShort();
        animParams[i][0] = (short) sp;

        sp = DataReader.readByte();
        animParams[i][1] = (short) sp;

        sp = DataReader.readByte();
        animParams[i][2] = (short) sp;

        sp = DataReader.readByte();
        animParams[i][3] = (short) (sp * 10);

        sp = DataReader.readShort();
        animParams[i][4] = (short) sp;

        sp = DataReader.readShort();
        animParams[i][5] = (short) sp;

        sp = DataReader.readByte();
        for (int j = 0; j < sp; ++j) {
            int k = DataReader.readByte();
            int mask = DataReader.readShort();
            animMasks[i][k] = mask;
        }

        // set the lowest bit of every mask
        for (int j = 0; j < 16; j++)
            animMasks[i][j] |= 1;
        animMasks[i][0] = (1 << pal_num) - 1;
    }

    /**
     * Replaces frame [yFor][xFor] of pSprite with a copy that has outSprite's frame paramSprite
     * drawn on top, and turns the key colour transparent. The key is magenta, which the phone's
     * display keeps as it is (its Graphics has no getDisplayColor). Only the RGB bits are compared
     * because the alpha bits of the read-back pixels are masked off. buttonIds must hold
     * width*height entries.
     */
    private static void bakeFrame(Sprite pSprite, int yFor, int xFor, Sprite outSprite, int paramSprite) {
        Image image = pSprite.frames[yFor][xFor];
        int width = image.getWidth();
        int height = image.getHeight();
        Image transImg = Image.createImage(width, height);
        Graphics g = transImg.getGraphics();
        int col = 0xff00ff;
        g.setColor(col);
        g.fillRect(0, 0, width, height);
        g.drawImage(image, 0, 0, 0);
        outSprite.drawFrame(g, paramSprite, 0, 0, 0);
        readPixels(transImg, buttonIds, 0, width, 0, 0, width, height);
        // the key colour becomes transparent
        for (int i = 0; i < width * height; i++)
            if ((buttonIds[i] & 0x00ffffff) == col)
                buttonIds[i] = 0;
        pSprite.frames[yFor][xFor] = Image.createRGBImage(buttonIds, width, height, true);
    }

    /**
     * Builds three glyph maps from entries 1 to 3 of the currently open resource. Each entry has a
     * count, the highest id, four parameters and then the ids in glyph order; charMaps stores each
     * id's position, so ids 65 and 66 listed first give charMaps[65]=0 and charMaps[66]=1. Ids not
     * listed keep 0. A read failure leaves the remaining maps null.
     */
    private static void loadCharMaps() {
        charMaps = new byte[3][];
        charParams = new short[3][4];
        try {
            for (int i = 0; i < 3; i++) {
                DataReader.seek(1 + i);
                int total = DataReader.readShort();
                int lastIdx = DataReader.readShort();
                charMaps[i] = new byte[lastIdx + 1];
                for (int j = 0; j < 4; j++) {
                    int k = DataReader.readShort();
                    charParams[i][j] = (short) k;
                }
                for (int j = 0; j < charMaps[i].length; j++) {
                    charMaps[i][j] = (byte) 0;
                }
                for (int j = 0; j < total; j++) {
                    int id = DataReader.readShort();
                    charMaps[i][id] = (byte) j;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * spriteID must be 0 to 2, because it indexes the three char maps; loadCharMaps must have run
     * first.
     */
    private static void loadSprite(int id, int spriteID) throws Exception {
        uiSprites[spriteID] = new Sprite();
        uiSprites[spriteID].load(DataReader.loadEntry(id), 0, 0, -1);
        uiSprites[spriteID].charMap = charMaps[spriteID];
        uiSprites[spriteID].charInfo = charParams[spriteID];
    }

    /**
     * Drops the frame images of the first two UI sprites except row 0, calls release on both, and
     * clears the third slot.
     */
    private static void releaseSprites() {
        Sprite pSprite = uiSprites[0];
        if (pSprite.frames != null) {
            for (int i = 0; i < pSprite.paletteCount; i++) {
                if (i == 0)
                    continue;
                if (pSprite.frames[i] == null)
                    continue;
                for (int j = 0; j < pSprite.frames[i].length; j++)
                    pSprite.frames[i][j] = null;
                pSprite.frames[i] = null;
            }
        }
        pSprite.finishBuild();
        pSprite = uiSprites[1];
        if (pSprite.frames != null) {
            for (int i = 0; i < pSprite.paletteCount; i++) {
                if (i == 0)
                    continue;
                if (pSprite.frames[i] == null)
                    continue;
                for (int j = 0; j < pSprite.frames[i].length; j++)
                    pSprite.frames[i][j] = null;
            }
        }
        pSprite.finishBuild();
        uiSprites[2] = null;
    }

    /**
     * Loads one stage of a level from the level resource. The first byte is the stage count, and
     * each stage has a fixed 45-byte record. The code reads byte 7 of the chosen record, then
     * skips to the end of the record table. With 3 stages and stage 1 it skips 52, reads 1 and
     * skips 45+37 = 82, so 135 = 3*45 bytes are consumed. All reads after that run in one fixed
     * order, so adding or removing a read shifts every field that follows.
     */
    private static void loadLevel(int level, int stage) {
        try {
            DataReader.openPack("/2");
            DataReader.seek(level);
            int len1 = DataReader.readByte();

            int HEADER_SIZE = 45;
            int PARAM_PTR = 7;

            // The byte read here, len, is reused near the end as the number of entity blocks to
            // skip before this stage's block.
            DataReader.skip(HEADER_SIZE * stage + PARAM_PTR);
            int len = DataReader.readByte();
            // skip the records of the following stages
            DataReader.skip(HEADER_SIZE * (len1 - stage - 1) + 37);

            int dx = 0;
            int dy = 0;

            hudParams = new int[7];
            hudParams[0] = DataReader.readByte();
            hudParams[1] = DataReader.readByte();
            dx += DataReader.readByte();
            dy += DataReader.readByte();

            hudX = dx;
            hudY = dy;
            hudWidth = DataReader.readByte();
            hudHeight = DataReader.readByte();
            colorHigh = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            colorSecondary = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            colorTop = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            colorBottom = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            colorAccent = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            fogStart = DataReader.readShort();

            hudParams[2] = DataReader.readByte();
            hudParams[3] = DataReader.readByte();
            hudParams[4] = DataReader.readShort();
            hudParams[5] = DataReader.readShort();
            hudParams[6] = DataReader.readShort();

            colorHighlight = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            colorShadow = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            hudWidth2 = DataReader.readShort();
            hudHeight2 = DataReader.readShort();

            colorGrid = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            colorWall = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);

            hudState = (byte) DataReader.readByte();

            // bits 4-6: count, bits 0-3: bit mask
            byte tmp = hudState;
            hudState = (byte) ((tmp & 0x70) >> 4);
            hudCountD = (byte) (tmp & 0xf);

            // With hudWidth2 = 90 and hudState = 3, hudCountA = 60 and hudCountB = -90 + 30 = -60;
            // hudCountC counts the mask bits set among the low hudState bits, which is 2 for the
            // mask 5.
            hudCountA = (hudWidth2 * 2) / (hudState);
            hudCountB = (-hudCountA * (hudState)) / 2 + hudCountA / 2;
            hudCountC = 0;
            for (int i = 0; i < hudState; i++)
                if (((hudCountD >> i) & 1) == 1)
                    hudCountC++;
            colorFloor = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            bgColor = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            dataCountA = DataReader.readByte();
            // 255 is stored as -1, the same convention the link records below use.
            if (dataCountA == 255)
                dataCountA = -1;

            bgColorA = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            bgColorB = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            bgColorC = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            bgColorD = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            bgColorE = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            effectTimer = DataReader.readShort();
            effectCount = DataReader.readShort();
            explosionTimer = DataReader.readShort();
            borderColor = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
            effectFrame = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);

            entityHealth = DataReader.readShort();
            entityTimer = DataReader.readByte();
            entityState = DataReader.readByte();
            entityFrame = DataReader.readByte();
            entityDir = DataReader.readByte();
            // Three parallel arrays, each entityDir long, each entry being one colour and two
            // shorts; with a count of 0 the arrays are set to null, so readers must check for
            // null.
            if (entityDir != 0) {
                entityTargets = new int[entityDir];
                entityShortsA = new short[entityDir];
                entityShortsB = new short[entityDir];
                for (int i = 0; i < entityDir; i++) {
                    entityTargets[i] = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
                    entityShortsA[i] = (short) DataReader.readShort();
                    entityShortsB[i] = (short) DataReader.readShort();
                }
            } else {
                entityTargets = null;
                entityShortsA = null;
                entityShortsB = null;
            }

            // v link records, each with two optional id pairs and a position. dataA[i] or
            // dataB2[i] stays null when either id in its pair is missing.
            int v = DataReader.readShort();
            if (v > 0) {
                doorX = new int[v];
                doorY = new int[v];
                dataA = new short[v][];
                dataB2 = new short[v][];
                for (int i = 0; i < v; i++) {
                    // 255 stands for "none"
                    int keyId = DataReader.readByte();
                    if (keyId == 255)
                        keyId = -1;
                    int doorId = DataReader.readByte();
                    if (doorId == 255)
                        doorId = -1;

                    int keyId2 = DataReader.readByte();
                    if (keyId2 == 255)
                        keyId2 = -1;
                    int doorId2 = DataReader.readByte();
                    if (doorId2 == 255)
                        doorId2 = -1;

                    if (keyId >= 0 && doorId >= 0) {
                        dataA[i] = new short[2];
                        dataA[i][0] = (short) keyId;
                        dataA[i][1] = (short) doorId;
                    }
                    if (keyId2 >= 0 && doorId2 >= 0) {
                        dataB2[i] = new short[3];
                        dataB2[i][0] = (short) keyId2;
                        dataB2[i][1] = (short) doorId2;
                        dataB2[i][2] = (short) 0;
                    }
                    doorX[i] = DataReader.readShort();
                    doorY[i] = DataReader.readShort();
                }
            }

            // For each group: an optional list of short pairs, then a frame count and typed
            // frames. Type 0 stores three byte values, type 2 six shorts, and types 1 and 3 four
            // shorts, each after the type in slot 0.
            dataPosition = DataReader.readShort();
            if (dataPosition > 0) {
                dataStream = new byte[dataPosition];
                animFrames = new short[dataPosition][][];
                headerTable = new short[dataPosition][];
                for (int i = 0; i < dataPosition; i++) {
                    int subDataLen = DataReader.readByte();
                    if (subDataLen > 0) {
                        headerTable[i] = new short[subDataLen * 2];
                        for (int j = 0; j < headerTable[i].length; j++)
                            headerTable[i][j] = (short) DataReader.readShort();
                    }
                    dataStream[i] = (byte) DataReader.readByte();
                    animFrames[i] = new short[dataStream[i]][];
                    for (int j = 0; j < dataStream[i]; j++) {
                        byte spriteType = (byte) DataReader.readByte();
                        // unknown types leave the entry empty
                        if (spriteType == 0) {
                            animFrames[i][j] = new short[4];
                            animFrames[i][j][0] = (short) spriteType;
                            animFrames[i][j][1] = (short) DataReader.readByte();
                            animFrames[i][j][2] = (short) DataReader.readByte();
                            animFrames[i][j][3] = (short) DataReader.readByte();
                        } else if (spriteType == 2) {
                            animFrames[i][j] = new short[7];
                            animFrames[i][j][0] = (short) spriteType;
                            animFrames[i][j][1] = (short) DataReader.readShort();
                            animFrames[i][j][2] = (short) DataReader.readShort();
                            animFrames[i][j][3] = (short) DataReader.readShort();
                            animFrames[i][j][4] = (short) DataReader.readShort();
                            animFrames[i][j][5] = (short) DataReader.readShort();
                            animFrames[i][j][6] = (short) DataReader.readShort();
                        } else if (spriteType == 1 || spriteType == 3) {
                            animFrames[i][j] = new short[5];
                            animFrames[i][j][0] = (short) spriteType;
                            animFrames[i][j][1] = (short) DataReader.readShort();
                            animFrames[i][j][2] = (short) DataReader.readShort();
                            animFrames[i][j][3] = (short) DataReader.readShort();
                            animFrames[i][j][4] = (short) DataReader.readShort();
                        }
                    }
                }
            }

            // Each tile record holds a short offset, a byte and two opaque colours.
            tileCount = DataReader.readShort();
            if (tileCount > 0) {
                offsetTable = new int[tileCount];
                tileBytes = new byte[tileCount];
                pointTable = new int[tileCount][2];
                for (int i = 0; i < tileCount; i++) {
                    offsetTable[i] = DataReader.readShort();
                    tileBytes[i] = (byte) DataReader.readByte();
                    for (int j = 0; j < 2; ++j)
                        pointTable[i][j] = 0xff000000 | (DataReader.readByte() << 16) | (DataReader.readByte() & 0xff) << 8 | (DataReader.readByte() & 0xff);
                }
            }

            soundCount = DataReader.readShort();
            if (soundCount > 0) {
                bufferA = new byte[soundCount];
                itemsA = new short[soundCount];
                for (int i = 0; i < soundCount; i++) {
                    bufferA[i] = (byte) DataReader.readByte();
                    itemsA[i] = (short) DataReader.readShort();
                }
            }

            // Reset on every load to eight zeroed pairs.
            GameState.pObjData = new int[8][];
            for (int i = 0; i < 8; i++)
                GameState.pObjData[i] = new int[2];

            // A byte that is read and not used, needed only to keep the stream aligned.
            DataReader.readByte();
            // skip the entity blocks that precede the current one
            for (int i = 0; i < len; i++) {
                // Each earlier block is a count followed by count*5 bytes, which the skip passes
                // over.
                entityCount = DataReader.readShort();
                DataReader.skip(entityCount * 5);
            }

            entityCount = DataReader.readShort();
            dataIndexesA = new int[entityCount];
            dataIndexesB = new int[entityCount];
            dataBytes = new byte[entityCount];
            // Example: (3<<11)|(30<<6)|5 = 8069 decodes to 3, then -2 (30-32), then 5; the first
            // two become (3<<11)/360 = 17 and (-2<<11)/360 = -11, with the division truncating
            // toward zero.
            for (int i = 0; i < entityCount; i++) {
                // two signed 5-bit values and a 6-bit value
                int b12 = DataReader.readShort();
                int part = (b12 >> 11) & 0x1f;
                if (part > 15)
                    part -= 32;
                dataIndexesA[i] = (part << 11) / 360;
                part = (b12 >> 6) & 0x1f;
                if (part > 15)
                    part -= 32;
                dataIndexesB[i] = (part << 11) / 360;
                dataBytes[i] = (byte) (b12 & 0x3f);
            }

            entityFlags = new short[entityCount];
            for (int i = 0; i < entityCount; i++) {
                short flags = (short) DataReader.readShort();
                entityFlags[i] = flags;

                // A top nibble of 4 marks a linked entity. Its low 11 bits index bufferA, which
                // gives a link record whose dataA entry must exist. At difficulty 1 or 3 the
                // entity is cleared unless that record's second id is 1 or 2.
                if ((flags & 0xf000) == 0x4000) {
                    int keyIndex = bufferA[flags & 0x7ff] & 255;
                    short subClass = dataA[keyIndex][1];
                    if (((difficulty == 1 || difficulty == 3)) && (subClass != 1 && subClass != 2))
                        entityFlags[i] = 0;
                }
            }
            bufferB = new byte[entityCount];
            for (int i = 0; i < entityCount; i++)
                bufferB[i] = (byte) DataReader.readByte();
            // Slots 0 to 9 are separate from the per-link slots; applyLinks builds link i into
            // slot 10+i.
            buttonImages = new Image[10 + v][];
            buttonData = new byte[10 + v][];

            // This point is reached only when every read above succeeded; on an exception
            // dataLoaded is not set here and the resource is not closed.
            dataLoaded = true;
            dataOffset = 0;

            // Fixed four-point tables set on every load; they are not read from the resource.
            curveX = new int[4];
            curveX[0] = (320 - 40);
            curveX[1] = (320 - 40);
            curveX[2] = (320 - 60);
            curveX[3] = (320 - 70);
            curveY = new int[4];
            curveY[0] = 128;
            curveY[1] = 128;
            curveY[2] = 120;
            curveY[3] = 115;
            curveZ = new int[4];
            curveZ[0] = (0);
            curveZ[1] = (0);
            curveZ[2] = (+10);
            curveZ[3] = (+20);
            DataReader.closePack();
        } catch (Exception ex) {
        }
    }

    /**
     * With linkAction true, builds a scaled sprite for each first link pair into slot 10+i using
     * state 5, or 1 when the first id is 27. A second pass then calls clearSlot on those ids and
     * releases the sprite of each second pair that still has a source. With linkAction false it
     * only marks the first ids of both pairs as visited. dataA and dataB2 must be non-null, which
     * needs at least one link record in loadLevel.
     */
    private static void applyLinks(boolean linkAction) {
        for (int i = 0; i < dataA.length; i++) {
            if (dataA[i] != null) {
                short id1 = dataA[i][0];
                short id2 = dataA[i][1];
                int animState = 0;
                if (linkAction) {
                    animState = 5;
                    if (id1 == 27)
                        animState = 1;
                    buildScaledSprite(10 + i, id1, id2, -1, -1, animState);
                } else
                    setVisited(id1);
                if (dataB2[i] != null) {
                    short id3 = dataB2[i][0];
                    if (id3 >= 0 && !linkAction)
                        setVisited(id3);
                }
            }
        }
        if (linkAction) {
            for (int i = 0; i < dataA.length; i++) {
                if (dataA[i] != null) {
                    short id1 = dataA[i][0];
                    clearSlot(id1);
                }
                if (dataB2[i] != null) {
                    short id3 = dataB2[i][0];
                    Sprite block = sprites[id3];
                    if (block.source != null) {
                        block.buildFrames(0, 0, -1, -1);
                        block.finishBuild();
                    }
                }
            }
        }
        System.gc();
    }

    /**
     * Reads the 64x16 banner into gradientPixels, drops the banner image to free memory before
     * building, then builds the strip from distance 22 to 518 in steps of 8, which is 63 images.
     * frameImages[offIndex] therefore needs at least 63 slots.
     */
    private static void loadBackdrop(int offIndex) throws Exception {
        readPixels(bannerImages[offIndex], gradientPixels, 0, 64, 0, 0, 64, 16);
        bannerImages[offIndex] = null;
        System.gc();
        makeGradientStrip(gradientPixels, frameImages[offIndex], 22, 518, colorTop, colorBottom, hudParams[5], hudParams[6], hudParams[4]);
    }

    /**
     * Makes one image, u0 pixels wide and 2 high, per distance step, rendered from src through
     * buttonIds. Between voidDist and voidEnd the blend is 0. Beyond voidEnd it rises to 256
     * toward top at farDist; with voidEnd 300 and farDist 518, u0 = 409 gives (109<<8)/218 = 128.
     * Below voidDist it rises toward bottom, reaching 256 at lastDis.
     */
    private static void makeGradientStrip(int[] src, Image[] levelImages, int lastDis, int farDist, int top, int bottom, int voidDist, int voidEnd, int levelDis) {
        int indx = 0;
        for (int u0 = lastDis; u0 <= farDist; u0 += 8) {
            int falloff = 0;
            int tint = 0;
            // blend factor in 1/256 units towards the top or bottom colour
            if (u0 >= voidEnd) {
                falloff = ((u0 - voidEnd) << 8) / (farDist - voidEnd);
                tint = top;
            } else if (u0 <= voidDist) {
                falloff = ((u0 - voidDist) << 8) / (lastDis - voidDist);
                tint = bottom;
            }
            // The size index is 256000/u0 scaled by 15/levelDis, kept modulo 16. For u0 = 22 and
            // levelDis = 1000: 11636*15/1000 = 174, and 174 % 16 = 14.
            int farSize = (256 * 1000) / u0;
            int scaled = (farSize * 15) / levelDis;
            farSize = scaled % 16;
            fillMirroredRows(src, buttonIds, u0, farSize, 2, tint, falloff);
            levelImages[indx++] = Image.createRGBImage(buttonIds, u0, 2, false);
        }
    }

    /*
     * Loads and releases the game's shared static resources and sets up a level in small steps, and
     * provides pixel helpers that build mirrored, tinted rows. All state lives in static fields that
     * the steps fill and later read back, so the steps must run in order. loadNextResource and runInitStep
     * each do the step chosen by cursorIndex3 and then advance it by one; a looping step moves
     * cursorIndex3 back first and counts through items with focusTimer, so it runs again on the next
     * call. Packs opened in one step are closed in a later step. releaseResources nulls what
     * loadNextResource allocated.
     */

    // Fills each row symmetrically from a 64-pixel-wide, 16-row source strip, tinted towards a color.
    private static final void fillMirroredRows(int[] src, int[] dst, int width, int startRow, int rows, int tint, int tintAmount) {
        // Output columns are walked in 8.8 fixed point, and this step makes half the output width
        // cover 64 source pixels. For width 176 the step is 186, and 88 columns end near 88*186>>8
        // = 63.9.
        int step = 32768 / width;
        for (int row = 0; row < rows; row++) {
            int srcRow = startRow + row;
            // The source row wraps modulo 16, so startRow plus row can go past the strip's height
            // and the strip repeats.
            while (srcRow >= 16) {
                srcRow -= 16;
            }
            // 8.8 fixed-point position inside the source row
            int pos = 64 * srcRow << 8;
            int base = row * width;
            // Only the left half is computed, and each value is written to both mirrored
            // positions. When width is odd, the center column width>>1 is never written.
            for (int col = 0; col < width >> 1; col++) {
                int color = src[pos >> 8];
                // Interpolation with the next pixel is skipped on the last pixel of a source row,
                // so the blend never reads the first pixel of the following row.
                if (((pos >> 8) + 1) % 64 != 0) {
                    color = blendColor(src[(pos >> 8) + 1], color, pos & 0xff);
                }
                // After horizontal interpolation, the sample is pulled toward tint by tintAmount,
                // which uses the same 0..256 scale as blendColor.
                int blended = blendColor(tint, color, tintAmount);
                dst[base + col] = blended;
                dst[base + (width - col - 1)] = blended;
                pos += step;
            }
        }
    }

    // Blends two RGB colors; weight 0..256 is the share of colorA. The result is opaque.
    private static final int blendColor(int colorA, int colorB, int weight) {
        int mask = 0xff0000;
        int result = 0xff000000;
        // The early returns hand back the input unchanged, including its alpha. Only weights
        // strictly between 0 and 256 produce the forced opaque 0xff000000 result.
        if (weight <= 0) {
            return colorB;
        }
        if (weight >= 256) {
            return colorA;
        }
        // Each pass handles one channel, with mask 0xff0000, then 0xff00, then 0xff. For the red
        // channel the product can exceed the int range, but the masked bits after the shift still
        // come out right. For example, red 0xff blended with 0 at weight 128 gives 0x7f8000 after
        // the shift, which masks to 0x7f0000.
        for (; mask > 0; mask >>= 8) {
            result |= (colorA & mask) * weight + (colorB & mask) * (256 - weight) >> 8 & mask;
        }
        return result;
    }

    /**
     * Marks a sprite slot as needed. Step 14 of runInitStep loads every marked slot, and step 27
     * drops the flags.
     */
    private static final void setVisited(final int i) {
        rewardFlags[i] = true;
    }

    /**
     * With minusOne set, frames are built for every palette of the sprite and then finished.
     * Otherwise the sprite is returned unbuilt, and later steps build only the palettes they need.
     */
    private static final Sprite loadLayer(final int id, final boolean minusOne, final int a, final int b) throws Exception {
        Sprite s = new Sprite();
        s.load(DataReader.loadEntry(id), 0, a, b);
        if (minusOne) {
            for (int c = 0; c < s.paletteCount; c++) {
                s.buildFrames(c, a, b, -1);
            }
            s.finishBuild();
        }
        return s;

    }

    /**
     * Stores the loaded sprite in sprites at its own resource id, so the slot number is also the
     * resource number.
     */
    private static final void loadSpriteSet(final int id, final boolean minusOne) throws Exception {
        sprites[id] = loadLayer(id, minusOne, 0, -1);
    }

    private static final void clearSlot(final int id) {
        sprites[id] = null;
    }

    // Runs one loading step per call; returns true once all steps are done.
    private static final boolean loadNextResource() throws Exception {
        // A collection runs before every step so that each step starts with as much free heap as
        // possible.
        System.gc();

        // Step 0, step 2 and step 13's neighbours that have no case fall to default. Those calls
        // only advance cursorIndex3.
        switch (cursorIndex3) {
            case 1: {
                DataReader.openPack("/3");
                DataReader.loadTexts(0, selectedIndex);
                DataReader.closePack();
                break;
            }
            case 3: {
                persistState(true);
                // An existing back buffer is reused. When it is missing it is created at 176x204,
                // the size step 26 clears.
                if (bufferImage == null) {
                    bufferImage = Image.createImage(176, 204);
                    bufferGraphics = bufferImage.getGraphics();
                }
                animMasks = new int[12][16];
                animPalettes = new int[12][];
                animFlags = new byte[12];
                animParams = new short[12][6];
                chosenOption = new byte[16];
                payoutTableB = new int[4];
                animDelays = new int[12];
                // Pack "/7" stays open through all the iterations of step 4 and is closed on step
                // 4's final call.
                DataReader.openPack("/7");
                focusTimer = 0;

                break;
            }
            case 4: {
                if (focusTimer < 12) {
                    loadAnimation(focusTimer);
                    // Moving the cursor back cancels the increment at the end, so step 4 repeats
                    // for animations 0 to 11. A 13th call closes the pack and moves on.
                    cursorIndex3--;
                    focusTimer++;
                } else {
                    DataReader.closePack();
                }
                break;
            }
            case 5: {
                // Pack "/4" serves steps 6 to 8 and is closed in step 8.
                DataReader.openPack("/4");
                break;
            }
            case 6: {

                if (backImage == null) {
                    backImage = DataReader.loadImage(30);
                }
                Image b = backImage;
                int a2 = b.getWidth();
                int a3 = b.getHeight();
                // The loaded image is copied into a new blank image of the same size, so that
                // backImage becomes an image that can be drawn on. If backImage already exists, it
                // is copied again.
                backImage = Image.createImage(a2, a3);
                backImage.getGraphics().drawImage(b, 0, 0, 0);
                System.gc();
                break;
            }

            case 7: {
                frameImageB = DataReader.loadImage(31);
                frameImageC = DataReader.loadImage(32);
                break;
            }
            case 8: {
                frameImageD = DataReader.loadImage(33);

                fillImage = DataReader.loadImage(34);
                DataReader.closePack();
                break;
            }

            case 9: {
                // Pack "/5" stays open for the sprite steps 10 to 20 and is closed in step 20.
                DataReader.openPack("/5");
                break;
            }

            case 10: {
                // The old sprite is dropped and collected before the replacement loads, so the two
                // never occupy the heap together.
                uiSprites[1] = null;
                System.gc();
                loadSprite(0, 1);
                uiSprites[1].buildFrames(0, 0, -1, -1);
                uiSprites[1].buildFrames(3, 0, -1, -1);
                uiSprites[1].buildFrames(2, 0, 9, -1);
                uiSprites[1].buildFrames(2, 42, 43, -1);
                uiSprites[1].buildFrames(1, 0, 9, -1);
                uiSprites[1].buildFrames(1, 42, 43, -1);
                uiSprites[1].finishBuild();
                break;
            }
            case 11: {
                uiSprites[0] = null;
                System.gc();
                loadSprite(1, 0);
                uiSprites[0].buildFrames(0, 0, -1, -1);
                uiSprites[0].buildFrames(1, 0, -1, -1);
                uiSprites[0].finishBuild();
                break;
            }
            case 12: {
                loadSprite(2, 2);
                uiSprites[2].buildFrames(0, 0, -1, -1);
                uiSprites[2].finishBuild();
                break;
            }
            case 13: {
                // Resets focusTimer for step 15. Step 14 does not touch focusTimer.
                focusTimer = 0;
                break;
            }
            case 14: {
                sprites[8] = loadLayer(8, false, 16, 33);
                break;
            }
            case 15: {
                if (focusTimer < 12) {
                    // Loads the sprite slots listed in animDelays, one per call for all 12
                    // entries. The final call resets focusTimer for step 16.
                    sprites[animDelays[focusTimer]] = loadLayer(animDelays[focusTimer], false, 0, 0);
                    cursorIndex3--;
                    focusTimer++;
                } else {
                    focusTimer = 0;
                }
                break;
            }
            case 16: {
                if (focusTimer < 12) {
                    // An animFlags entry of -1 means there is no extra sprite for that animation,
                    // and the slot is skipped.
                    if (animFlags[focusTimer] != -1) {
                        loadSpriteSet(animFlags[focusTimer], false);
                    }
                    cursorIndex3--;
                    focusTimer++;
                } else {
                    focusTimer = 0;
                }
                break;
            }
            case 17: {
                // Loads the slots named in column 0 of animCols rows 0 to 2. The call with
                // focusTimer at 3 does nothing and moves on, and focusTimer is left at 3.
                if (focusTimer < 3) {
                    loadSpriteSet(animCols[focusTimer][0], true);
                    focusTimer++;
                    cursorIndex3--;
                }
                break;
            }
            case 18: {
                loadSpriteSet(40, true);
                break;
            }
            case 19: {
                loadSpriteSet(42, true);
                break;
            }
            case 20: {
                loadSpriteSet(43, true);
                loadSpriteSet(44, true);

                // Closes pack "/5", which was opened in step 9.
                DataReader.closePack();
                break;
            }

            case 21: {
                DataReader.openPack("/1");
                loadData(4);
                byte b = 0;
                // Finds the largest of the 16 levelMax entries. levelMax is read only after
                // loadData(4) has been called.
                for (int a = 0; a < 16; a++) {
                    if (b < levelMax[a]) {
                        b = levelMax[a];
                    }
                }
                // The length is the larger of that maximum and 16, because 12 and 7 never exceed
                // 16. A maximum of 20 gives 20, and a maximum of 5 gives 16. buffersB and
                // indexBuffer are sized to match.
                activeSlots = new byte[Math.max(Math.max(Math.max(b, 12), 7), 16)];
                mode = (byte) 0;
                buffersB = new byte[activeSlots.length];
                indexBuffer = new int[activeSlots.length];
                DataReader.closePack();
                break;
            }

            case 22: {
                routeTable = new byte[7][][];
                routeStats = new int[7][][];
                DataReader.openPack("/2");
                for (int i = 0; i < 7; i++) {
                    // Each of the 7 routes starts at the entry named in gridB2[i][0]. The route
                    // starts with a count byte, then that many records.
                    DataReader.seek(gridB2[i][0]);
                    int a3 = DataReader.readByte();
                    routeTable[i] = new byte[a3][32];
                    routeStats[i] = new int[a3][9];
                    for (int a5 = 0; a5 < a3; a5++) {
                        // The fields are read in file order but stored in indices 0, 8, 7, 6, 1,
                        // 2, 3, 4, 5. Each record then ends with 32 bytes read into routeTable.
                        // Changing the read order would shift every later field.
                        routeStats[i][a5][0] = DataReader.readByte();
                        routeStats[i][a5][8] = DataReader.readShort();
                        routeStats[i][a5][7] = DataReader.readShort();
                        routeStats[i][a5][6] = DataReader.readShort();
                        routeStats[i][a5][1] = DataReader.readByte();
                        routeStats[i][a5][2] = DataReader.readByte();
                        routeStats[i][a5][3] = DataReader.readShort();
                        routeStats[i][a5][4] = DataReader.readByte();
                        routeStats[i][a5][5] = DataReader.readByte();
                        DataReader.readBytes(routeTable[i][a5], 0, 32);
                    }
                }
                DataReader.closePack();
                break;
            }

            case 23: {
                DataReader.openPack("/6");
                // Sounds 0, 1 and 7 are loaded here and unloaded again in releaseResources.
                DataReader.loadSound(0);
                DataReader.loadSound(1);
                DataReader.loadSound(7);
                DataReader.closePack();
                break;
            }

            case 24: {
                // Plays sound 1 when deviceMode is 28, and sound 0 otherwise.
                DataReader.playSound(deviceMode == 28 ? 1 : 0, 0);
                applySoundVolume();
                break;
            }
            case 25: {
                curSlot = levelForScore(curLevel);
                break;
            }
            case 26: {
                bufferGraphics.setColor(0);
                // Clears the whole 176x204 buffer to black before the background is drawn, so
                // areas outside backImage stay black.
                bufferGraphics.fillRect(0, 0, 176, 204);
                bufferGraphics.drawImage(backImage, 0, 0, 0);
                break;
            }
            case 27: {
                tintImage(backImage, 1760, 1216, 624);
                break;
            }
            case 28: {
                cellA = new int[26];
                cellB = new int[26];
                cellC = new int[26];
                cellD = new int[26];
                cellE = new int[26];
                cellF = new int[26];
                initReel();
                bossHealth = new int[10];
                break;
            }
            case 29: {
                // Returns without advancing, so later calls keep returning true until cursorIndex3
                // is changed elsewhere.
                return true;
            }
            default: {
                break;
            }

        }

        cursorIndex3++;
        return false;
    }

    private static final void releaseResources() throws Exception {
        bufferImage = null;
        bufferGraphics = null;
        
        // Releases every sprite slot from 0 to 44 except slot 41, which is kept.
        for (int i = 0; i < 45; i++) {
            if (i == 41) {
                continue;
            }
            clearSlot(i);
        }

        DataReader.releaseData(0);
        DataReader.releaseTexts(0);
        // Unloads the same three sounds that step 23 of loadNextResource loaded.
        DataReader.unloadSound(0);
        DataReader.unloadSound(1);
        DataReader.unloadSound(7);
        scaleFactors = null;
        gridA = null;
        gridB = null;
        levelMax = null;
        optionLabels = null;
        frameData = null;
        animData = null;
        payoutTableB = null;
        animMasks = null;
        chosenOption = null;
        activeSlots = null;
        routeTable = null;
        routeStats = null;
        animDelays = null;

        // releaseSprites and stopSound run after the large tables are nulled and before the
        // remaining images are dropped.
        releaseSprites();

        DataReader.stopSound();

        fillImage = null;
        cellA = null;
        cellB = null;
        cellC = null;
        cellD = null;
        cellE = null;
        cellF = null;
        cellG = null;
        frameImageB = null;
        frameImageC = null;
        frameImageD = null;
        bossHealth = null;
        appVersionBytes = null;
    }

    // Runs one level setup step per call; returns true once all steps are done.
    private static final boolean runInitStep() throws Exception {
        System.gc();

        switch (cursorIndex3) {
            case 1: {
                // From the menu, entry cursorIndex2 gets bit 0. Otherwise entry saveData2[1] gets
                // bit saveData2[2]. For example, saveData2[1] = 3 and saveData2[2] = 5 set bit 32
                // in doneBits[3].
                doneBits[fromMenu ? cursorIndex2 : (int) saveData2[1]] |= fromMenu ? (1) : (1 << saveData2[2]);
                // cashAmount is used here as a bit set, and bit saveData2[0] is added to it.
                cashAmount |= (1 << saveData2[0]);

                // For the chosen saveData2[0], each of the 16 attrTable values names one bit to
                // set in the matching boughtBits entry.
                for (int i2 = 0; i2 < 16; i2++) {
                    boughtBits[i2] |= (1 << attrTable[saveData2[0]][i2]);
                }

                // A negative saveData2[4] means no extra flag is set.
                if (saveData2[4] >= 0) {
                    flagMaskExtra |= 1 << saveData2[4];
                }
                persistState(true);
                // Holds one flag per sprite slot, 45 in all, filled by setVisited in steps 11 to
                // 13 and read in step 14.
                rewardFlags = new boolean[45];
                DataReader.openPack("/3");

                DataReader.loadTexts(1, selectedIndex);
                // Builds codeB as text 57, then codeA, then text 58. The result is wrapped to 156
                // pixels, which is the 176-pixel screen minus a 10-pixel margin on each side.
                codeB = concatBytes(DataReader.getText(57), codeA);
                codeB = concatBytes(codeB, DataReader.getText(58));
                codeB = wrapText(codeB, 0, 176 - 10 - 10);
                break;
            }
            case 2: {
                DataReader.openPack("/6");
                // The level's music is sound 2 plus saveData2[5]. It is loaded with sounds 5, 6
                // and 7 and starts playing at once.
                DataReader.loadSound(2 + (saveData2[5]));
                DataReader.loadSound(5);
                DataReader.loadSound(6);

                DataReader.loadSound(7);

                DataReader.playSound(2 + saveData2[5], 0);

                enemyX = new int[8];
                enemyY = new int[9];
                enemyFrames = new int[9];
                enemyStates = new int[9];
                bulletX = new int[8];
                bulletY = new int[8];
                bulletFrames = new int[8];
                particleX = new int[9];
                particleY = new int[8];
                particleFrames = new int[9];
                particleStates = new int[9];
                frontCount = new short[8];
                frontStates = new GameState[8][10];
                backCount = new short[8];
                backStates = new GameState[8][10];

                entityXs = new int[9];
                entityYs = new int[9];
                entityTypes = new int[9];
                // Creates a 70x60 image, sized as 7 by 6 cells of 10 pixels.
                imgFont = Image.createImage(10 * 7, 10 * 6);
                break;
            }

            case 3: {

                // A level started from the menu begins with second argument 0. A resumed level
                // passes the saved saveData2[2].
                if (fromMenu) {
                    loadLevel(gridB2[cursorIndex2][0], 0);
                } else {
                    loadLevel(gridB2[saveData2[1]][0], saveData2[2]);
                }
                break;
            }
            case 5: {
                // Pack "/4" stays open for steps 5 to 8 and is closed in step 9. hudParams entries
                // 0 and 1 give the two layers, and entries 2 and 3 give the terrain images loaded
                // in step 6.
                DataReader.openPack("/4");
                backLayer = DataReader.loadImage(hudParams[0]);
                frontLayer = DataReader.loadImage(hudParams[1]);

                gradientPixels = new int[32 * 32];

                bannerImages = new Image[2];
                frameImages = new Image[2][63];

                focusTimer = 0;
                break;
            }
            case 6: {
                // Runs twice, for indices 0 and 1, then resets focusTimer for step 7.
                bannerImages[focusTimer] = DataReader.loadImage(hudParams[2 + (focusTimer)]);
                focusTimer++;
                if (focusTimer < 2) {
                    cursorIndex3--;
                } else {
                    focusTimer = 0;
                }
                break;
            }
            case 7: {
                // The post-increment calls loadBackdrop(0) and then loadBackdrop(1). After the
                // second call focusTimer is 2 and the step moves on. focusTimer is not reset here;
                // step 13 resets it.
                loadBackdrop(focusTimer++);
                if (focusTimer < 2) {
                    cursorIndex3--;
                }
                break;
            }
            case 8: {
                frameWidths = new short[63];
                // Each frame width is the image width divided by hudState. For example, 96
                // pixels with 4 columns gives 24. Missing images leave a width of 0.
                for (int a = 0; a < 63; a++) {
                    if (frameImages[0][a] != null) {
                        frameWidths[a] = (short) (frameImages[0][a].getWidth() / hudState);
                    }
                }

                // hudParams and gradientPixels are dropped here, so steps 5 to 7, which use them,
                // must already have run.
                hudParams = null;
                gradientPixels = null;
                System.gc();
                break;
            }
            case 9: {
                DataReader.closePack();
                break;
            }
            case 10: {
                applyLinks(false);
                break;
            }
            case 11: {
                setVisited(5);
                setVisited(7);
                setVisited(6);
                break;
            }
            case 12: {
                setVisited(33);
                setVisited(34);
                setVisited(35);
                setVisited(36);
                break;
            }
            case 13: {

                activeState = new GameState(0);
                activeSlot = loadHeader(animRows[saveData2[0]][0], activeState);
                setVisited(activeSlot);
                // Overlay slot 8 is only needed when the actor has an overlay.
                if (!activeState.noOverlay) {
                    setVisited(8);
                }
                // A nonzero attrTable[...][1] asks for the extra sprite named in animFlags.
                // animFlags has 12 entries and comes from loadNextResource, so loadNextResource must have
                // completed first.
                if (attrTable[saveData2[0]][1] != 0) {
                    setVisited(animFlags[saveData2[0]]);
                }
                allScenes = new GameState[2];
                for (int a = 0; a < 2; a++) {
                    allScenes[a] = new GameState(4);
                }

                setVisited(4);
                menuScene = new GameState(2);
                menuScene.params = new short[12];
                menuScene.params[6] = 120;
                menuScene.params[9] = 200;
                flagItem = new GameState(1);
                // flagItem starts as a copy of the actor and then has params[9] halved. bonusItem
                // likewise gets params[9] halved after its header loads.
                flagItem.copyFrom(activeState);
                flagItem.params[9] /= 2;
                bonusItem = new GameState(3);
                loadHeader(12, bonusItem);
                bonusItem.params[9] /= 2;
                setVisited(9);
                checkpoint = new GameState(5);
                setVisited(3);

                aboutScene = new GameState(6);
                aboutScene.params = new short[12];
                aboutScene.params[6] = 200;
                aboutScene.params[9] = 200;
                setVisited(28);

                System.gc();
                setVisited(28);
                setVisited(2);

                focusTimer = 0;
                // Pack "/5" is opened for step 14 and closed by step 14's last call.
                DataReader.openPack("/5");
                break;
            }
            case 14: {
                // Skips unmarked slots and loads one marked slot per call. With slots 2, 3 and 4
                // marked, three calls load them and a fourth call closes the pack. Slots load
                // unbuilt, and the following steps build only what they use.
                while (focusTimer < 45 && !rewardFlags[focusTimer]) {
                    focusTimer++;
                }
                if (focusTimer < 45) {
                    loadSpriteSet(focusTimer, false);
                    focusTimer++;
                    cursorIndex3--;
                } else {
                    focusTimer = 0;
                    DataReader.closePack();
                }
                break;
            }
            case 15: {
                int a = sprites[6].paletteColors[0].length;
                for (int a2 = 0; a2 < a; a2++) {
                    // Any palette entry of sprite 6 with bits outside 0xffffff is replaced by
                    // bgColor. This happens before sprite 6's frames are built, so the built
                    // frames use the replaced colors.
                    if ((sprites[6].paletteColors[0][a2] & ~0xffffff) != 0) {
                        sprites[6].paletteColors[0][a2] = bgColor;
                    }
                }
                sprites[9].buildFrames(0, 0, -1, -1);
                sprites[9].finishBuild();
                sprites[5].buildFrames(0, 0, -1, -1);
                sprites[5].finishBuild();

                sprites[7].buildFrames(0, 0, -1, -1);
                sprites[7].finishBuild();
                sprites[6].buildFrames(0, 0, -1, -1);
                sprites[6].finishBuild();
                sprites[34].buildFrames(0, 0, -1, -1);
                sprites[34].finishBuild();
                break;
            }
            case 16: {
                sprites[3].buildFrames(0, 0, -1, -1);
                sprites[3].finishBuild();
                sprites[33].buildFrames(0, 0, -1, -1);
                sprites[33].finishBuild();
                sprites[35].buildFrames(0, 0, -1, -1);
                sprites[35].finishBuild();

                sprites[36].buildFrames(0, 0, -1, -1);
                sprites[36].finishBuild();

                break;
            }


            case 17: {
                // uiSprites[2] is replaced by slot 2's sprite, given character table 2, and built.
                uiSprites[2] = sprites[2];
                uiSprites[2].charMap = charMaps[2];
                uiSprites[2].charInfo = charParams[2];
                uiSprites[2].buildFrames(0, 0, -1, -1);

                iconSprite = sprites[33];
                cancelButton = sprites[36];
                bgFont = sprites[35];
                // Publishes the built sprites through GameState statics. The sprites stay
                // reachable there even after their slots are cleared in later steps.
                GameState.markerSprite = sprites[34];

                GameState.actorSprite = sprites[activeSlot];
                GameState.bonusSprite = sprites[9];
                GameState.effectSprite = sprites[5];
                GameState.trailSprite = sprites[7];
                GameState.tintedSprite = sprites[6];

                GameState.checkpointSprite = sprites[3];


                break;
            }
            case 18: {

                // Picks a random palette for the actor. If it matches the saved palette in
                // attrTable[...][0], it moves to the next palette and wraps. With variantCount 4
                // and a saved palette of 3, a draw of 3 becomes 0.
                int a = DataReader.random(0, activeState.variantCount);
                if (a == attrTable[saveData2[0]][0]) {
                    a = ((a + 1) % activeState.variantCount);
                }
                sprites[activeSlot].palette = a;
                Sprite s = sprites[activeSlot];
                a = s.animStep(2, 0);
                buildScaledSprite(0, activeSlot, a, -1, -1, 5);
                s = sprites[activeSlot];
                a = s.animStep(1, 0);
                if (activeState.noOverlay) {
                    buildScaledSprite(1, activeSlot, a, -1, -1, 1);
                } else {
                    sprites[8].palette = 0;
                    buildScaledSprite(1, activeSlot, a, 8, sprites[8].animStep(activeState.params[10], 0), 1);
                }
                System.gc();
                // Without an overlay, the extra increment plus the one at the end skips step 19
                // and goes straight to step 20.
                if (activeState.noOverlay) {
                    cursorIndex3++;
                } else {
                    focusTimer = 0;
                }

                break;
            }
            case 19: {
                Sprite s = sprites[8];
                byte cc = attrTable[saveData2[0]][2];
                // The first pass uses the animation in params[10] and the second uses params[11].
                // Every frame of every sequence those animations step through is built in the
                // overlay palette cc.
                short e = focusTimer == 0 ? activeState.params[10] : activeState.params[11];
                for (int a = 0; a < s.animLength(e); a++) {
                    int f = s.animStep(e, a);
                    for (int i = 0; i < s.sequenceLength(f); i++) {
                        int f2 = s.sequenceFrame(f, i);
                        s.buildFrames(cc, f2, f2, -1);
                    }
                }
                focusTimer++;
                if (focusTimer < 2) {
                    cursorIndex3--;
                } else {
                    // After the second pass the overlay is finished and handed to GameState. Its
                    // slot is then cleared, and the sprite lives on only through
                    // GameState.overlaySprite.
                    s.finishBuild();
                    s.palette = cc;
                    GameState.overlaySprite = s;
                    clearSlot(8);

                }
            break;
        }
        case 20:
        {
            Sprite s = sprites[activeSlot];
            byte cc = attrTable[saveData2[0]][0];
            // Sets the actor back to its saved palette and builds frames from index 1 on, separate
            // from the random palette step 18 used.
            s.palette = (cc);
            s.buildFrames(cc, 1, -1, -1);
            s.finishBuild();
            break;
        }
        case 21:
        {
            if (attrTable[saveData2[0]][1] != 0) {
                Sprite s = sprites[activeSlot];
                byte cc = attrTable[saveData2[0]][0];
                Sprite s2 = sprites[animFlags[saveData2[0]]];
                // attrTable[...][1] stores the extra sprite's palette plus one, because 0 means
                // none. Frames 1 to 8 of the actor are paired with animations 0 to 7 of the extra
                // sprite, and the extra sprite's slot is freed after the eight bakeFrame calls.
                s2.palette = (attrTable[saveData2[0]][1] - 1);
                bakeFrame(s, cc, 1, s2, 0);
                bakeFrame(s, cc, 2, s2, 1);
                bakeFrame(s, cc, 3, s2, 2);
                bakeFrame(s, cc, 4, s2, 3);
                bakeFrame(s, cc, 5, s2, 4);
                bakeFrame(s, cc, 6, s2, 5);
                bakeFrame(s, cc, 7, s2, 6);
                bakeFrame(s, cc, 8, s2, 7);
                clearSlot(animFlags[saveData2[0]]);
            }
            break;
        }
        case 22:
        {
            // Slot 4 is used for two scaled sprites and is then freed.
            buildScaledSprite(3, 4, 2, -1, -1, 4);
            buildScaledSprite(2, 4, 1, -1, -1, 4);
            clearSlot(4);
            System.gc();
            break;
        }
        case 23:
        {
            buildScaledSprite(5, 6, 1, -1, -1, 1);
            applyLinks(true);
            break;
        }


        case 24:
        {
            Sprite s = sprites[28];
            s.buildFrames(0, 0, -1, -1);
            s.finishBuild();
            buildScaledSprite(4, 28, 0, -1, -1, 3);
            // only frames 3 and 4 are kept
            for (int i = 0; i < s.frameCount; i++) {
                if (i >= 3 && i <= 4) {
                    continue;
                }
                s.frames[s.palette][i] = null;
            }
            System.gc();
            break;
        }
        case 25:
        {

            applyStats(activeState, counters);
            System.gc();
            break;
        }
        case 26:
        {
            backImage2 = Image.createImage(138, 16);
            backGraphics = backImage2.getGraphics();


            // Single-entry arrays are allocated before resetGame runs.
            effectIcons = new int[1];
            bonusCounts = new int[1];
            effectLoop = new boolean[1];
            resetGame();
            break;
        }
        case 27:
        {
            // The slot flags are no longer needed once step 14 has loaded every marked slot.
            rewardFlags = null;

            break;
        }

        case 28: {


            // Returns without advancing, like the last step of loadNextResource, so repeated calls keep
            // reporting completion.
            return true;
    }
        default: {

            break;
        }

        
    }

cursorIndex3++;
return false;
}

    /*
     * Holds the game's shared static state together with the HUD painting, screen-shake and teardown
     * routines that work on it. paintHud runs once per frame. It first cancels any shake translation,
     * then paints one of four screens: the demo backdrop, the progress screen, the boost screen or the
     * normal HUD. On the normal HUD, dirtyFlags bits mark which elements need a repaint, and a
     * rotating mask spreads that work over six frames. startShake arms a shake and updateShake applies
     * it through setCameraOffset; the clip helpers subtract the current offset so clip rectangles stay
     * in screen coordinates. The trail bar and gauge needle are drawn incrementally, keeping what was
     * last drawn in static fields between frames.
     *
     * Every field and method below is static, so all callers share one copy of this state.
     */

	/**
	 * The GameState objects are released before their references are dropped, and slot 41 is the
	 * only one of 0..44 that clearSlot skips. The method ends with System.gc so the freed arrays
	 * and images can be reclaimed before anything new is loaded.
	 */
	private static void releaseResources2() throws Exception {
		hudParams = null;
		imgFont = null;
		DataReader.releaseData(0);
		DataReader.releaseTexts(0);
		// The slot opened here depends on saveData2[5], so saveData2 must be loaded before this
		// runs.
		DataReader.unloadSound(2 + saveData2[5]);
		DataReader.unloadSound(5);
		DataReader.unloadSound(6);
		DataReader.unloadSound(7);
		enemyX = null;
		enemyY = null;
		enemyFrames = null;
		enemyStates = null;
		bulletX = null;
		bulletY = null;
		bulletFrames = null;
		particleX = null;
		particleY = null;
		particleFrames = null;
		particleStates = null;
		frontCount = null;
		backCount = null;
		if (frontStates != null) {
			for (int i = 0; i < frontStates.length; i++) {
				frontStates[i] = null;
			}
			frontStates = (GameState[][]) null;
		}
		if (backStates != null) {
			for (int i = 0; i < backStates.length; i++) {
				backStates[i] = null;
			}
			backStates = (GameState[][]) null;
		}
		entityXs = null;
		entityYs = null;
		entityTypes = null;
		backLayer = null;
		frontLayer = null;
		dataIndexesA = null;
		dataIndexesB = null;
		dataBytes = null;
		entityTargets = null;
		entityShortsA = null;
		entityShortsB = null;
		doorX = null;
		doorY = null;
		frameWidths = null;
		if (dataA != null) {
			for (int i = 0; i < dataA.length; i++) {
				dataA[i] = null;
			}
			dataA = (short[][]) null;
		}
		if (dataB2 != null) {
			for (int i = 0; i < dataB2.length; i++) {
				dataB2[i] = null;
			}
			dataB2 = (short[][]) null;
		}
		bufferA = null;
		itemsA = null;
		entityFlags = null;
		bufferB = null;
		if (frameImages != null) {
			for (int i = 0; i < frameImages.length; i++) {
				if (frameImages[i] != null) {
					for (int j = 0; j < frameImages[i].length; j++) {
						frameImages[i][j] = null;
					}
				}
				frameImages[i] = null;
			}
			frameImages = (Image[][]) null;
		}
		dataStream = null;
		headerTable = (short[][]) null;
		if (animFrames != null) {
			for (int i = 0; i < animFrames.length; i++) {
				if (animFrames[i] != null) {
					for (int j = 0; j < animFrames[i].length; j++) {
						animFrames[i][j] = null;
					}
					animFrames[i] = (short[][]) null;
				}
			}
			animFrames = (short[][][]) null;
		}
		curveX = null;
		curveY = null;
		curveZ = null;
		GameState.markerSprite = null;
		GameState.actorSprite = null;
		GameState.bonusSprite = null;
		GameState.effectSprite = null;
		GameState.trailSprite = null;
		GameState.tintedSprite = null;
		GameState.checkpointSprite = null;
		GameState.overlaySprite = null;
		iconSprite = null;
		bgFont = null;
		if (activeState != null) {
			activeState.release();
			activeState = null;
		}
		if (aboutScene != null) {
			aboutScene.release();
			aboutScene = null;
		}
		if (checkpoint != null) {
			checkpoint.release();
			checkpoint = null;
		}
		if (bonusItem != null) {
			bonusItem.release();
			bonusItem = null;
		}
		if (menuScene != null) {
			menuScene.release();
			menuScene = null;
		}
		if (flagItem != null) {
			flagItem.release();
			flagItem = null;
		}
		if (allScenes != null) {
			for (int i = 0; i < allScenes.length; i++) {
				if (allScenes[i] != null) {
					allScenes[i].release();
					allScenes[i] = null;
				}
			}
			allScenes = null;
		}
		if (GameState.cursorRows != null) {
			for (int i = 0; i < GameState.cursorRows.length; i++) {
				GameState.cursorRows[i] = null;
			}
			GameState.cursorRows = (int[][]) null;
		}
		effectIcons = null;
		bonusCounts = null;
		effectLoop = null;
		if (buttonData != null) {
			for (int i = 0; i < buttonData.length; i++) {
				buttonData[i] = null;
			}
			buttonData = (byte[][]) null;
		}
		if (buttonImages != null) {
			for (int i = 0; i < buttonImages.length; i++) {
				buttonImages[i] = null;
			}
			buttonImages = (Image[][]) null;
		}
		if (buttonLayouts != null) {
			for (int i = 0; i < buttonLayouts.length; i++) {
				buttonLayouts[i] = null;
			}
			buttonLayouts = (int[][]) null;
		}
		cancelButton = null;
		backImage2 = null;
		backGraphics = null;
		GameState.mapBytes = null;
		GameState.levelData = null;
		DataReader.stopSound();
		for (int i = 0; i < 45; i++) {
			if (i != 41) {
				clearSlot(i);
			}
		}
		offsetTable = null;
		tileBytes = null;
		pointTable = (int[][]) null;
		codeB = null;
		GameState.fontBytes = (byte[][]) null;
		releaseSprites();
		System.gc();
	}

	/**
	 * A new shake replaces the running one only if none is active or the new decay is at least the
	 * current one, so a weaker shake cannot cut off a stronger one.
	 */
	static void startShake(int duration, int amountX, int amountY, int decay) {
		if (shakeTimeLeft <= 0 || shakeDecay <= decay) {
			shakeDuration = duration;
			comboCount2 = amountX;
			comboTimer = amountY;
			shakeDecay = decay;
			shakeSign = 1;
			shakeTimeLeft = duration;
		}
	}

	private static void resetShake() {
		shakeTimeLeft = 0;
		setCameraOffset(0, 0);
	}

	/**
	 * The amplitude falls linearly in 12-bit fixed point as shakeTimeLeft runs down. For example,
	 * with duration 200, timer 100, decay 1 and comboCount2 6, scale is (100*1<<12)/200 = 2048 and the
	 * x offset is 6*2048>>12 = 3, with its sign flipping each frame. No shake is applied while
	 * boosting or in demo mode.
	 */
	private static void updateShake(int elapsed) throws Exception {
		if (boosting) {
			return;
		}
		if (demoMode) {
			return;
		}
		if (shakeTimeLeft > 0) {
			int scale = (shakeTimeLeft * shakeDecay << 12) / shakeDuration;
			setCameraOffset((comboCount2 * scale >> 12) * shakeSign, (comboTimer * scale >> 12) * shakeSign);
			shakeSign = -shakeSign;
			shakeTimeLeft -= elapsed;
			// The offset is reset on the last step so the view never stays displaced once the
			// shake ends.
			if (shakeTimeLeft <= 0) {
				setCameraOffset(0, 0);
				return;
			}
		}
	}

	/**
	 * Graphics.translate is relative, so only the change from the stored offset is applied; this
	 * keeps the total translation equal to (newX, newY).
	 */
	private static void setCameraOffset(int newX, int newY) {
		graphics.translate(newX - cameraX2, newY - gestureY);
		cameraX2 = newX;
		gestureY = newY;
	}

	/**
	 * Restricts drawing to the play area between the 36-pixel top bar and the bottom bar, which
	 * starts at y 180.
	 */
	private static void setFullClip() {
		setClipRect(0, 36, 176, 144);
	}

	/**
	 * Subtracting the offset cancels the current translation, so the clip lands at the given
	 * screen position even during a shake.
	 */
	private static void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(x - cameraX2, y - gestureY, width, height);
	}

	private static void intersectClip(int x, int y, int width, int height) {
		graphics.clipRect(x - cameraX2, y - gestureY, width, height);
	}

	/**
	 * The translation is reset first so the HUD never shakes with the play area. The boost
	 * branches set alphaLevel to 4096 and bottomLimit to 0, which makes paintTrail redraw the
	 * whole bar.
	 */
	private static void paintHud() throws Exception {
		setCameraOffset(0, 0);
		if (demoMode) {
			paintBackdrop(cameraOffset, 14336, 56);
			return;
		}
		if (ammoTimer > 0) {
			paintProgress();
			return;
		}
		if (boosting) {
			if (checkpoint.active) {
				paintBackdrop(bonusValue, 12288, -1);
			} else {
				setClipRect(0, 0, 176, 204);
				paintDialog(DataReader.getText(effectEnd), 184, 17);
			}
			alphaLevel = 4096;
			bottomLimit = 0;
			paintTrail();
			return;
		}
		// only one group of HUD elements is refreshed per frame, unless a full redraw is pending
		int mask = 1 << frameCounter2 % 6;
		setClipRect(0, 0, 176, 204);
		if (enterPending) {
			alphaLevel = 4096;
			bottomLimit = 0;
			mask |= 0x40;
			graphics.setColor(colorHigh);
			fillClipped(0, 0, 176, 36);
			graphics.setColor(bgColor);
			fillClipped(0, 180, 176, 24);
			graphics.setColor(16777215);
			graphics.drawLine(0, 21, 176, 21);
			graphics.setColor(2128330);
			graphics.drawLine(0, 20, 176, 20);
			iconSprite.drawFrame(graphics, 9, 88, 0, 0);
			iconSprite.drawFrame(graphics, difficulty == 1 ? 3 : 4, 88, 0, 0);
			if (difficulty != 1 && difficulty != 3) {
				iconSprite.drawFrame(graphics, 5, 88, 0, 0);
			}
			iconSprite.drawFrame(graphics, 31, 88, 204, 0);
			iconSprite.drawFrame(graphics, busy ? 35 : 34, 88, 204, 0);
			paintFooter();
			// Flags all regular HUD elements for repaint after the full redraw. Bit 2 is left out
			// because frame 5 is drawn directly just above.
			dirtyFlags |= 0x100f8;
			if (difficulty != 3 && difficulty != 1) {
				dirtyFlags |= 4;
			}
			if (coins > 0) {
				dirtyFlags |= 1;
			}
		}
		if (dirtyFlags != 0) {
			graphics.setColor(colorHigh);
			if ((mask & 0x42) != 0) {
				if ((dirtyFlags & 2) != 0) {
					iconSprite.drawFrame(graphics, 5, 88, 0, 0);
					dirtyFlags &= ~2;
				}
				if ((dirtyFlags & 4) != 0) {
					int bw;
					// Width of the meter in pixels out of 68: fxTimer 250 gives the full 68 and
					// 125 gives 34. A zero width is skipped, which avoids setting an empty clip.
					if ((bw = fxTimer * 68 / 250) > 0) {
						setClipRect(107, 0, bw, 36);
						iconSprite.drawFrame(graphics, 6, 88, 0, 0);
						setClipRect(0, 0, 176, 204);
					}
					dirtyFlags &= ~4;
				}
			}
			if ((dirtyFlags & 0x8) != 0 && (mask & 0x44) != 0) {
				// The level number is clamped to 1..limitA before it becomes a zero-based frame
				// index.
				iconSprite.drawFrame(graphics, 0 + Math.min(Math.max(activeState.lap, 1), limitA) - 1, 88, 0, 0);
				dirtyFlags &= ~0x8;
			}
			if ((dirtyFlags & 0x10) != 0 && (mask & 0x48) != 0) {
				fillClipped(1, 0, 25, 19);
				int base, offset;
				if (difficulty == 2) {
					base = 55;
					offset = ammoA;
				} else {
					base = 18;
					offset = bonusCount;
				}
				iconSprite.drawFrame(graphics, base + offset, 88, 0, 0);
				dirtyFlags &= ~0x10;
			}
			if ((dirtyFlags & 0x20) != 0 && (mask & 0x48) != 0) {
				int frame = difficulty == 2 ? battleTurn - 1 : currentTab;
				fillClipped(43, 1, 12, 9);
				iconSprite.drawFrame(graphics, 10 + frame, 88, 0, 0);
				dirtyFlags &= ~0x20;
			}
			if ((dirtyFlags & 0x40) != 0 && (mask & 0x50) != 0) {
				fillClipped(122, 0, 52, 9);
				drawNumber(fuel, 83, 0, 2, 174, 0, 24);
				dirtyFlags &= ~0x40;
			}
			if ((dirtyFlags & 0x200) != 0) {
				iconSprite.drawFrame(graphics, 26, 88, 0, 0);
				dirtyFlags &= ~0x200;
			}
			if ((dirtyFlags & 0x400) != 0) {
				fillClipped(0, 22, 30, 14);
				dirtyFlags &= ~0x400;
			}
			if ((mask & 0x41) != 0) {
				if ((dirtyFlags & 0x80) != 0) {
					int x, y, w;
					// Difficulties 1 and 3 clear the full row; the others leave the left 30
					// pixels, which flag 0x400 clears on its own.
					if (difficulty == 3 || difficulty == 1) {
						x = 0;
						y = 22;
						w = 176;
					} else {
						x = 30;
						y = 22;
						w = 146;
					}
					fillClipped(x, y, w, 14);
					dirtyFlags &= ~0x80;
				}
				if ((dirtyFlags & 0x1) != 0) {
					if (effectEnd != -1) {
						byte[] text = DataReader.getText(effectEnd);
						uiSprites[0].measureText(text, 0, text.length);
						int width = Sprite.textWidth;
						// Centres the text on x 88, but never lets it start left of x 30 when the
						// left icon area is in use.
						int x = 88 - (width >> 1);
						if (difficulty != 3 && difficulty != 1 && x < 30) {
							x = 30;
						}
						if (effectEnd == 35) {
							int speed = boostLevel;
							if (!busy) {
								// When not busy, the speed is scaled by 1000/914, so 100 is shown
								// as 109.
								speed = speed * 1000 / 914;
							}
							writeNumber(speed, busy ? 81 : 82, 0);
							uiSprites[0].measureText(numberBuffer, numStart, numEnd);
							// Moves the label left by half the number's width so the label and
							// number together stay centred.
							x -= (Sprite.textWidth >> 1);
							Sprite.textStart = numStart;
							Sprite.textEnd = numEnd;
							drawTextBytes(numberBuffer, 0, x + width, 26, 20);
							// Resets the digit range to -1 so later text draws are not limited by
							// it.
							Sprite.textStart = -1;
							Sprite.textEnd = -1;
						}
						drawTextById(effectEnd, 0, x, 26, 20);
						if (effectEnd != 35) {
							int dotX = x + width;
							// At most three dots are drawn after the text, 6 pixels apart.
							int dotCount = Math.min(ammo, 3);
							for (int k = 0; k < dotCount; k++) {
								GameState.markerSprite.drawFrame(graphics, 16, dotX, 22, 0);
								dotX += 6;
							}
						}
					}
					dirtyFlags &= ~0x1;
				}
			}
			if ((dirtyFlags & 0x10000) != 0 && (mask & 0x60) != 0) {
				graphics.setColor(6316128);
				fillClipped(149, 187, 22, 9);
				drawNumber(toDisplaySpeed(activeState.speed), -1, 0, 0, 171, 187, 24);
				dirtyFlags &= ~0x10000;
			}
			if ((dirtyFlags & 0x20000) != 0) {
				iconSprite.drawFrame(graphics, 33, 88, 204, 0);
				dirtyFlags &= ~0x20000;
			}
			if ((dirtyFlags & 0x40000) != 0) {
				iconSprite.drawFrame(graphics, 32, 88, 204, 0);
				dirtyFlags &= ~0x40000;
			}
		}
		paintTrail();
		setClipRect(0, 0, 176, 204);
		// erase the previous gauge needle and draw it at the current angle
		int needleX = 132 + (DataReader.sineTable[(angle & 0x7ff)] * 11 >> 12);
		int needleY = 201 + (DataReader.sineTable[(512 - angle & 0x7ff)] * 11 >> 12);
		graphics.setColor(0);
		// Erases last frame's needle by drawing over it in black before drawing the new one.
		graphics.drawLine(132, 201, baseY, baseX);
		graphics.setColor(16777215);
		graphics.drawLine(132, 201, needleX, needleY);
		baseY = needleX;
		baseX = needleY;
		baseScale = angle;
		if (difficulty != 3 && difficulty != 1 && fxTimer == 250) {
			// While the meter is full, the flashing frame alternates between 7 and 8 every 8
			// frames.
			int frame = (frameCounter >> 3 & 1) == 0 ? 7 : 8;
			iconSprite.drawFrame(graphics, frame, 88, 0, 0);
		}
		if (buttonCount > 0) {
			buttonCount -= frameDelta;
			drawInfoImage(19, 74);
		}
	}

	/**
	 * The target angle is 1024 plus the progress through the current path segment scaled to 512
	 * and clamped to 0..768. For example, with a segment from 1000 to 2000 and progress 1500,
	 * ratio is 256 and the target is 1280. segmentIndex must be at least 1 and the segment ends
	 * must differ.
	 */
	private static void updateAngle(int speed) {
		angle = 1024;
		int segStart = activeState.speedSteps[GameState.segmentIndex - 1];
		int segEnd = activeState.speedSteps[GameState.segmentIndex];
		int ratio;
		int clamped;
		if ((ratio = (activeState.speed - segStart) * 512 / (segEnd - segStart)) > 768) {
			clamped = 768;
			ratio = clamped;
		} else if (ratio < 0) {
			clamped = 0;
			ratio = clamped;
		}
		angle += ratio;
		// Eases from the last drawn angle toward the target by speed*5/4096, capped at 1. A speed
		// of 0 leaves the needle still, and a speed of 820 or more jumps straight to the target.
		angle = baseScale + (Math.min(Math.max(speed * 5, 0), 4096) * ((angle & 0x7ff) - baseScale) >> 12);
		// Adds 0 or 16 in alternating 16-frame spans, giving the needle a slight wobble.
		angle += frameCounter & 0x10;
	}

	/**
	 * Picks the art by how far pos is from either end. For example, with limit 14336 and pos
	 * 13000, pos is above 12288, so layers 0 and 1 are drawn with 1336 out of 2048. Between the
	 * two ends, layer 4 scrolls in a repeating 10240-unit cycle.
	 */
	private static void paintBackdrop(int pos, int limit, int imageId) {
		setClipRect(0, 0, 176, 204);
		paintDialog(imageId == -1 ? null : DataReader.getText(imageId), 192, 3);
		if (pos > limit - 2048) {
			GameState.drawLayer(bgFont, 0, 88, 0, limit - pos, 2048);
			GameState.drawLayer(bgFont, 1, 88, 204, limit - pos, 2048);
			return;
		} else if (pos < 2048) {
			GameState.drawLayer(bgFont, 2, 88, 0, 2048 - pos, 2048);
			GameState.drawLayer(bgFont, 3, 88, 204, 2048 - pos, 2048);
			return;
		} else {
			bgFont.drawFrame(graphics, 8, 88, 0, 0);
			bgFont.drawFrame(graphics, 14, 88, 204, 0);
			GameState.drawLayer(bgFont, 4, 88, 0, (limit - pos - 2048) % 10240, 10240);
			return;
		}
	}

	/**
	 * The dialog and static frame are painted only on the first frame or when a full redraw is
	 * pending; after that only frame 9 and the scrolling layer are refreshed.
	 */
	private static void paintProgress() {
		setClipRect(0, 0, 176, 204);
		if (ammoTimer == 16384 || enterPending) {
			paintDialog(codeB, 192, 3);
			bgFont.drawFrame(graphics, 8, 88, 0, 0);
		}
		bgFont.drawFrame(graphics, 9, 88, 0, 0);
		GameState.drawLayer(bgFont, 4, 88, 0, (16384 - ammoTimer) % 10240, 10240);
	}

	/**
	 * Clears the top and bottom bars to black, then draws the text wrapped to 166 pixels and
	 * centred on x 88.
	 */
	private static void paintDialog(byte[] text, int x, int y) {
		graphics.setColor(0);
		fillClipped(0, 0, 176, 36);
		fillClipped(0, 180, 176, 24);
		if (text != null) {
			drawTextBytes(wrapText(text, 0, 166), 0, 88, x, y);
		}
		paintFooter();
	}

	/**
	 * Values 0..4096 map to 0..101 pixels starting at x 12. For example, from 1024 to 2048 gives
	 * startX 25 and end 50, so the clip is x 37 and width 25. Clipping the full bar frame shows
	 * only that slice, and nothing is drawn when to <= from.
	 */
	private static void paintBar(int from, int to, int frameId) {
		if (to > from) {
			int startX;
			setClipRect((startX = from * 101 >> 12) + 12, 195, (to * 101 >> 12) - startX, 7);
			iconSprite.drawFrame(graphics, frameId, 88, 204, 0);
		}
	}

	/**
	 * The two middle segments alternate between frames 29 and 30 every frame. The outer segments
	 * use frames 28 and 27 and cover only the span since the last call, after which the stored
	 * limits are updated.
	 */
	private static void paintTrail() {
		int frame = (frameCounter & 1) == 0 ? 29 : 30;
		paintBar(bottomLimit, rightLimit, 28);
		paintBar(rightLimit, leftLimit, frame);
		paintBar(leftLimit, flashTimer, frame);
		paintBar(flashTimer, alphaLevel, 27);
		alphaLevel = flashTimer;
		bottomLimit = rightLimit;
	}

	/**
	 * The box has one 17-pixel row per entry plus a footer row and is centred vertically in the
	 * 204-pixel screen; for example, 3 rows give a height of 68 and a top of 68. A negative
	 * leftValue or rightValue leaves out that footer label. The top y is returned so callers can
	 * place rows.
	 */
	private static int paintItemRow(int rows, int color, int leftValue, int rightValue) {
		int boxHeight = 17 * (rows + 1);
		int top = (204 - boxHeight) / 2;
		graphics.setColor(color);
		fillClipped(5, top, 166, boxHeight);
		graphics.setColor(16777215);
		graphics.drawRect(5, top, 165, boxHeight - 1);
		graphics.drawLine(5, top + boxHeight - 17, 170, top + boxHeight - 17);
		int iconWidth = iconSprite.frameWidth(36, 0);
		if (rightValue >= 0) {
			iconSprite.drawFrame(graphics, 36, 170, top + boxHeight - 1, 0);
			drawTextById(rightValue, 0, 171 - iconWidth - 2, top + boxHeight - 8, 10);
		}
		if (leftValue >= 0) {
			iconSprite.drawFrame(graphics, 36, 5 + iconWidth + 1, top + boxHeight - 1, 0);
			drawTextById(leftValue, 0, 7 + iconWidth, top + boxHeight - 8, 6);
		}
		return top;
	}

	/**
	 * Highlights one 17-pixel row of a box whose top is baseY, leaving a 1-pixel gap above and
	 * below the 15-pixel box.
	 */
	private static void paintSelectionBox(int baseY, int row, int color) {
		graphics.setColor(color);
		graphics.fillRect(10, baseY + 17 * row + 1, 156, 15);
		graphics.setColor(0);
		graphics.drawRect(10, baseY + 17 * row + 1, 155, 14);
	}

	private static void paintFooter() {
		iconSprite.drawFrame(graphics, 36, 176, 204, 0);
	}

    /*
     * Builds and draws a pseudo-3D road each frame from per-segment track tables. updateFrame advances
     * every scene, then derives the camera from the active state: its segment, its depth within a
     * 1024-unit segment, its heading, lateral offset and eased height and pitch, plus the parallax
     * layer offsets. projectTrack turns that camera into world and screen coordinates for the eight
     * segments ahead and writes them by index into shared static arrays. drawRoad reads those arrays
     * front to back, painting walls, ground and two-row road strips while narrowing a shared clip
     * window. Entry 8 of each array holds the far end, so the arrays need nine elements.
     */

    // Projects the next eight track segments from the camera into screen space.
    private static void projectTrack() throws Exception {
        int i = 0;
        int screenW = 0;
        int screenX = 0;
        int screenY = 0;

        // Walks forward from the camera's segment; angle accumulates the dataIndexesA values and
        // angleDelta is the segment's dataIndexesB value relative to mapRow.
        int mapDataIndex = mapTileX;
        int angle = charSpacing;
        int angleDelta = dataIndexesB[mapDataIndex] - mapRow;

        // The camera position is negated so that the camera becomes the origin of the projected
        // coordinates.
        int worldX = -lastWear;
        int worldY = -finishY;
        int worldZ = -cameraX;
        // Vertical offset from the start of the player's segment: segmentPos times the table entry
        // at 512 minus that segment's relative value, in 12-bit fixed point.
        int currDeltaY = activeState.segmentPos * DataReader.sineTable[(512 - (dataIndexesB[activeState.segment] - mapRow)) & 0x7FF] >> 12;

        // When the camera trails into the previous segment, a whole segment's worth (1024, via <<
        // 10) of that segment's offset is added.
        if (activeState.segment != mapTileX) {
            currDeltaY += DataReader.sineTable[(512 - (dataIndexesB[mapTileX] - mapRow)) & 0x7FF] << 10 >> 12;
        }

        worldZ -= currDeltaY + messageTimer;
        // Twice hudWidth2, the full road width, since left edges are taken as x minus hudWidth2.
        int roadHalfW = hudWidth2 << 1;

        int angleBonusFrequency = 0;

        // Entry i is the start of segment i; direction components are 12-bit fixed point, so
        // adding them >> 2 advances exactly one 1024-unit segment.
        for (i = 0; i < 8; ++i) {
            frontCount[i] = 0;
            backCount[i] = 0;
            int currXO = -DataReader.sineTable[(512 - angle) & 0x7FF];
            angleBonusFrequency = DataReader.sineTable[angle & 0x7FF] * DataReader.sineTable[angleDelta & 0x7FF] >> 12;
            short currYO = DataReader.sineTable[(512 - angleDelta) & 0x7FF];

            // Keeps the segment index, world start and direction of entry i for later per-segment
            // use.
            enemyX[i] = mapDataIndex;
            enemyY[i] = worldX;
            enemyFrames[i] = worldY;
            enemyStates[i] = worldZ;
            bulletX[i] = currXO;
            bulletY[i] = angleBonusFrequency;
            bulletFrames[i] = currYO;

            int prevXLeft = worldX - hudWidth2;
            int prevYLeft = worldY;
            int prevZLeft = worldZ;

            worldX += currXO >> 2;
            worldY += angleBonusFrequency >> 2;
            worldZ += currYO >> 2;

            screenX = worldX - hudWidth2;
            screenY = worldY;
            screenW = worldZ;

            // Zero width and zero scale mark the entry as not visible; drawRoad skips any pair
            // containing one.
            entityTypes[i] = 0;
            particleX[i] = 0;

            // Only segments whose end lies at depth 500 or more are projected; anything nearer is
            // behind the near plane.
            if (screenY >= 500) {
                // Clip the segment start against the near plane
                if (prevYLeft < 500) {
                    // The divisor is positive because the end is at or past 500 and the start is
                    // before it; e.g. start depth 300 and end 700 moves the start halfway along.
                    prevXLeft = prevXLeft + (screenX - prevXLeft) * (500 - prevYLeft) / (screenY - prevYLeft);
                    prevZLeft = prevZLeft + (screenW - prevZLeft) * (500 - prevYLeft) / (screenY - prevYLeft);
                    prevYLeft = 500;
                }

                // Example: cameraY2 160 at depth 640 gives (160 << 12) / 640 = 1024, a quarter of
                // unit scale.
                int v35 = (cameraY2 << 12) / prevYLeft;
                // Greater height gives a smaller row; x is centred on column 88, half of the
                // 176-pixel width.
                int v36 = batteryLevel - (prevZLeft * v35 >> 12);
                int v37 = 88 + (prevXLeft * v35 >> 12);
                int v38 = roadHalfW * v35 >> 12;
                // Rounds the row up to even (37 becomes 38, 38 stays 38) because drawRoad draws
                // strips two rows at a time.
                int v39 = v36 + 1 & -2;
                // The clamp keeps (width - 22) >> 3 within 0..62, the frame index drawRoad uses; a
                // narrow road is recentred, e.g. width 16 moves x left by 3.
                if (v38 < 22) {
                    v37 += v38 - 22 >> 1;
                    v38 = 22;
                } else if (v38 > 518) {
                    int v40 = v38 - 518;
                    v37 += (v40 >> 1) + v40 * lastWear / (hudWidth2 << 1);
                    v38 = 518;
                }

                entityXs[i] = v37;
                entityYs[i] = v39;
                entityTypes[i] = v38;
                particleX[i] = v35;
            }

            ++mapDataIndex;
            if (mapDataIndex >= entityCount) {
                mapDataIndex = 0;
            }

            // Heading accumulates per segment while the relative value is taken fresh for each
            // one.
            angle += dataIndexesA[mapDataIndex];
            angleDelta = dataIndexesB[mapDataIndex] - mapRow;
        }

        // Here i is 8: the far end of the last segment is projected only past the near plane and
        // while its depth component is positive, without near-plane clipping or the upper width
        // clamp.
        entityTypes[i] = 0;
        particleX[i] = 0;
        if (screenY >= 500 && angleBonusFrequency > 0) {
            int v16 = (cameraY2 << 12) / screenY;
            int v17 = batteryLevel - (screenW * v16 >> 12);
            int v18 = 88 + (screenX * v16 >> 12);
            int v19 = roadHalfW * v16 >> 12;
            int v20 = v17 + 1 & -2;
            enemyY[i] = worldX;
            enemyFrames[i] = worldY;
            enemyStates[i] = worldZ;
            if (v19 < 22) {
                v18 += v19 - 22 >> 1;
                v19 = 22;
            }

            entityXs[i] = v18;
            entityYs[i] = v20;
            entityTypes[i] = v19;
            particleX[i] = v16;
        }
    }

    // Draws the projected segments front to back, narrowing the clip area as walls cover the screen.
    private static void drawRoad() {
        int prevLeftCut = 0;
        int prevRightCut = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        boolean continuing = false;
        boolean wallLeft = false;
        boolean wallRight = false;
        int segment = mapTileX;
        // Lowest screen row still free; each drawn segment lowers it to its top road row, so
        // farther segments draw above it and walls stop at it.
        entityCount2 = 180;
        // Clip window in screen x, 176 pixels wide and shifted by cameraX2; walls shrink it from
        // either side.
        int clipTop = 180;
        int clipLeft = 0 - cameraX2;
        int clipWidth = 176;
        int clipRight = clipLeft + 176;
        graphics.setColor(0xFF0000);
        setFullClip();
        for (int i = 0; i < 8; ++i) {
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // Both ends must be visible; entityTypes[i + 1] reaches index 8.
            if (entityTypes[i] != 0 && entityTypes[i + 1] != 0) {
                // Saves the window this segment starts with; road strips clip against it and walls
                // may narrow it.
                particleY[i] = clipTop;
                particleFrames[i] = clipLeft;
                particleStates[i] = clipWidth;
                int nearX = entityXs[i];
                int nearY = entityYs[i];
                int nearW = entityTypes[i];
                int farX = entityXs[i + 1];
                int farY = entityYs[i + 1];
                int farW = entityTypes[i + 1];
                // Bits 2-3 and 4-5 give lanes cut from the left and right, each 0..3.
                int leftCut = dataBytes[segment] >> 2 & 3;
                int rightCut = dataBytes[segment] >> 4 & 3;
                int nearLeft;
                int farLeft;
                int nearWidth;
                int farWidth;
                if (leftCut <= 0 && rightCut <= 0) {
                    nearLeft = nearX;
                    farLeft = farX;
                    nearWidth = nearW;
                    farWidth = farW;
                } else if (leftCut + rightCut >= hudState) {
                    nearLeft = nearX + (nearW >> 1);
                    farLeft = farX + (farW >> 1);
                    nearWidth = 0;
                    farWidth = 0;
                } else {
                    // Example: width 120, 4 lanes, one cut each side: lane 30, left edge +30,
                    // width 60.
                    int nearLane = nearW / hudState;
                    int farLane = farW / hudState;
                    int nearShift = nearLane * leftCut;
                    int farShift = farLane * leftCut;
                    nearLeft = nearX + nearShift;
                    nearWidth = nearW - (nearShift + nearLane * rightCut);
                    farLeft = farX + farShift;
                    farWidth = farW - (farShift + farLane * rightCut);
                }
                // A change of cut ends the current run, so wall or slope sides are read afresh.
                if (leftCut != prevLeftCut || rightCut != prevRightCut) {
                    continuing = false;
                }
                prevLeftCut = leftCut;
                prevRightCut = rightCut;
                byte flags = bufferB[segment];
                // Drawn only when the segment overlaps rows 36..180.
                if (nearY >= 36 && farY <= 180) {
                    int depth = enemyFrames[i];
                    // Fog runs 0..256 from fogStart to depth 8192; e.g. fogStart 4096 and depth
                    // 6144 give 128.
                    int fog = depth > fogStart ? (depth - fogStart << 8) / (8192 - fogStart) : 0;
                    // Full-height walls beside the road
                    if ((flags & 0xC0) == 128) {
                        if (!continuing) {
                            wallLeft = (flags & 1) != 0;
                            wallRight = (flags & 2) != 0;
                        }
                        // Colours alternate by segment parity and are blended with colorAccent by
                        // fog.
                        int wallColor = (segment & 1) == 0 ? borderColor : effectFrame;
                        int color = blendColor(colorAccent, wallColor, fog);
                        graphics.setColor(color);
                        int wallBottom = entityCount2;
                        if (wallLeft) {
                            int left;
                            int right;
                            // If the far edge lies left of the near edge, the wall hides road left
                            // of the near edge, so the saved window starts there.
                            if (nearLeft < farLeft) {
                                left = nearLeft;
                                right = farLeft;
                            } else {
                                left = farLeft;
                                right = nearLeft;
                                if (nearLeft > clipLeft) {
                                    particleStates[i] += particleFrames[i] - right;
                                    particleFrames[i] = right;
                                }
                            }
                            if (right > clipRight) {
                                right = clipRight;
                            }
                            // At a run's start or on the first segment the wall reaches the
                            // screen's left edge, otherwise it continues from the window; the
                            // window then starts at the wall's right edge so farther segments stay
                            // in the gap.
                            if (right > clipLeft) {
                                if (!continuing || i == 0) {
                                    left = 0 - cameraX2;
                                }
                                if (left < clipLeft) {
                                    left = clipLeft;
                                }
                                graphics.fillRect(left, 36, right - left, wallBottom - 36);
                                clipWidth += clipLeft - right;
                                clipLeft = right;
                            }
                            leftDrawn = true;
                        }
                        // Mirror of the left wall using right edges; a far right edge right of the
                        // near one cuts the saved window at the near right edge.
                        if (wallRight) {
                            int right = nearLeft + nearWidth;
                            int left;
                            if ((left = farLeft + farWidth) > right) {
                                int swap = right;
                                right = left;
                                left = swap;
                                if (swap < clipRight) {
                                    particleStates[i] = left - particleFrames[i];
                                }
                            }
                            if (left < clipLeft) {
                                left = clipLeft;
                            }
                            if (left < clipRight) {
                                if (!continuing || i == 0) {
                                    right = 176 - cameraX2;
                                }
                                if (right > clipRight) {
                                    right = clipRight;
                                }
                                graphics.fillRect(left, 36, right - left, wallBottom - 36);
                                clipWidth = left - clipLeft;
                            }
                            rightDrawn = true;
                        }
                        continuing = true;
                    }
                    clipRight = clipLeft + clipWidth;
                    // A far end lower on screen than the near end faces away: no fill, only the
                    // top bound is updated.
                    if (nearY < farY) {
                        if (nearY < clipTop) {
                            clipTop = nearY + 1;
                        }
                        particleY[i] = clipTop;
                    } else if (nearY >= farY) {
                        // Starts at nearY but stays two rows above what is drawn (entityCount2)
                        // and at most at row 178, keeping the strip inside 180.
                        int rowY = nearY;
                        if (nearY >= entityCount2) {
                            rowY = entityCount2 - 2;
                        } else if (rowY >= 180) {
                            rowY = 178;
                        }
                        if (farY < 36) {
                            farY = 36;
                        }
                        if (rowY >= farY && particleStates[i] > 0) {
                            int groundColor = (segment & 1) == 0 ? colorHighlight : colorShadow;
                            int color = blendColor(colorBottom, groundColor, fog);
                            // Sloped edges beside the road
                            if ((flags & 0xC0) == 64) {
                                int kind = flags & 0xF;
                                int edgeBase = pointTable[kind][segment & 1];
                                int edgeColor = blendColor(colorAccent, edgeBase, fog);
                                int offset = offsetTable[kind];
                                int farScale = particleX[i + 1];
                                // At a run's start the sides are latched and the near outer edge
                                // is pushed out by offset times the near scale.
                                if (!continuing) {
                                    wallLeft = false;
                                    wallRight = false;
                                    byte sides = tileBytes[kind];
                                    int nearOffset = offset * particleX[i] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftEdge = nearLeft - nearOffset;
                                        wallLeft = true;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightEdge = nearLeft + nearWidth + nearOffset;
                                        wallRight = true;
                                    }
                                    continuing = true;
                                }
                                int farOffset = offset * farScale >> 12;
                                int innerLeft = 0;
                                if (wallLeft) {
                                    int from = leftEdge;
                                    int to;
                                    // The far outer edge carries over as the next segment's near
                                    // edge, keeping a run continuous; inner edges overlap the road
                                    // by 4 pixels.
                                    leftEdge = to = farLeft - farOffset;
                                    fillRightSlope(from, to, nearLeft + 4, farLeft + 4, nearY, farY, clipLeft, color, edgeColor);
                                    leftDrawn = true;
                                    innerLeft = Math.max(nearLeft, farLeft);
                                }
                                if (wallRight) {
                                    int from = rightEdge;
                                    int to;
                                    rightEdge = to = farLeft + farWidth + farOffset;
                                    fillLeftSlope(from, to, nearLeft + nearWidth - 4, farLeft + farWidth - 4, nearY, farY, innerLeft, clipRight, color, edgeColor);
                                    rightDrawn = true;
                                }
                            }
                            // A side with no wall or slope gets flat ground from the window edge
                            // to 4 pixels past the road edge, rows farY to nearY.
                            if (!leftDrawn) {
                                int min = Math.min(Math.max(nearLeft, farLeft) + 4, clipRight);
                                if (clipLeft < min) {
                                    graphics.setColor(color);
                                    graphics.fillRect(clipLeft, farY, min - clipLeft, nearY - farY);
                                }
                            }
                            if (!rightDrawn) {
                                int max = Math.max(Math.min(nearLeft + nearWidth, farLeft + farWidth) - 4, clipLeft);
                                if (clipRight > max) {
                                    graphics.setColor(color);
                                    graphics.fillRect(max, farY, clipRight - max, nearY - farY);
                                }
                            }
                            // Road surface, drawn two rows at a time in 16.16 fixed point
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            int rowX = (nearX << 16) + (rowY - nearY) * stepX;
                            int rowW = (nearW << 16) + (rowY - nearY) * stepW;
                            int stepX2 = stepX << 1;
                            int stepW2 = stepW << 1;
                            int top;
                            if (leftCut + rightCut < hudState) {
                                // frame (width - 22) >> 3 picks one image per 8-pixel width band
                                // (width 40 gives frame 2), centred on the strip.
                                Image[] images = frameImages[segment & 1];
                                while (rowY >= farY) {
                                    int width = rowW >> 16;
                                    int frame = (width - 22) >> 3;
                                    int imageWidth = images[frame].getWidth();
                                    int x = (rowX >> 16) - (imageWidth - width >> 1);
                                    int srcX = frameWidths[frame] * leftCut;
                                    int destX = x + srcX;
                                    int srcW = imageWidth - (srcX + frameWidths[frame] * rightCut);
                                    int overLeft;
                                    // Trims the source so the strip stays inside the saved window
                                    // on both sides.
                                    if ((overLeft = destX - particleFrames[i]) < 0) {
                                        srcW += overLeft;
                                        srcX -= overLeft;
                                        destX = particleFrames[i];
                                    }
                                    int overRight;
                                    if ((overRight = particleFrames[i] + particleStates[i] - (destX + srcW)) < 0) {
                                        srcW += overRight;
                                    }
                                    if (srcW > 0) {
                                        // Anchor 20 is TOP | LEFT; each call draws a two-row strip
                                        // with no transform.
                                        graphics.drawRegion(images[frame], srcX, 0, srcW, 2, 0, destX, rowY, 20);
                                    }
                                    rowY -= 2;
                                    rowX -= stepX2;
                                    rowW -= stepW2;
                                }
                                // The last drawn row becomes the new free bottom for farther
                                // segments.
                                top = rowY + 2;
                            } else {
                                top = farY;
                            }
                            entityCount2 = top;
                        }
                    }
                }
                if (++segment >= entityCount) {
                    segment = 0;
                }
                // Flag bit 0x20 ends the run after this segment.
                if ((flags & 0x20) != 0) {
                    continuing = false;
                }
            } else if (++segment >= entityCount) {
                segment = 0;
            }
        }
        // Stores the final window at index 8.
        particleFrames[8] = clipLeft;
        particleStates[8] = clipWidth;
    }

    /**
     * Updates every scene, resolves collisions, recomputes bonusCount, then derives camera and
     * parallax values that projectTrack reads.
     */
    private static void updateFrame(int frameTime) throws Exception {
        frameCounter++;

        activeState.updateActive(frameTime);
        activeState.advance(frameTime);

        menuScene.updateMenu(frameTime);
        menuScene.advance(frameTime);

        flagItem.updateFlag(frameTime);
        flagItem.advance(frameTime);

        bonusItem.updateBonus(frameTime);
        bonusItem.advance(frameTime);

        checkpoint.updateCheckpoint(frameTime);

        for (int i = 0; i < allScenes.length; ++i) {
            allScenes[i].updateScene(frameTime);
        }

        // Collisions are resolved only while the active state allows them; flag and bonus check
        // their own collisions before resolving.
        activeState.checkCollisions();

        if (!activeState.collisionsDisabled) {
            for (int i = 0; i < allScenes.length; ++i) {
                if(allScenes[i].colliding){
                    allScenes[i].resolveCollision();
                }
            }

            if(flagItem.colliding){
                flagItem.checkCollisions();

                flagItem.resolveCollision();
            }

            if(menuScene.colliding){

                menuScene.resolveCollision();
            }

        }

        aboutScene.updateAbout(frameTime);

        if (!activeState.collisionsDisabled && bonusItem.colliding) {
            bonusItem.checkCollisions();
            bonusItem.resolveCollision();
        }

        if (!isVictory) {
            // Difficulty 1 gives 0 or 1: with the flag colliding, 1 when within 100 of the active
            // state, else 1 when its lead is positive.
            if (difficulty == 1) {
                if (flagItem.colliding) {
                    bonusCount = 0;
                    if (flagItem.distanceTo(activeState) > -100) {
                        ++bonusCount;
                    }
                } else {
                    bonusCount = flagItem.lead() <= 0 ? 0 : 1;
                }
            } else {
                // Other difficulties use the flag's rank, plus one when it is colliding and within
                // 100.
                bonusCount = flagItem.rank;
                if (flagItem.colliding && flagItem.distanceTo(activeState) > -100) {
                    ++bonusCount;
                }
            }
        }

        if (cameraY != bonusCount) {
            if (difficulty != 2) {
                dirtyFlags |= 0x10;
            }

            cameraY = bonusCount;
        }

        batteryLevel = 116 + (heatLevel >> 1);
        bonusTimer = 0;
        // Eases height toward the active state by clamp(5 * frameTime, 0, 4096) / 4096 of the gap;
        // frameTime 100 closes about 12%.
        messageTimer += (activeState.height - messageTimer) * Math.min(Math.max(5 * frameTime, 0), 4096) >> 12;
        mapTileX = activeState.segment;
        // The camera trails 640 + lineSpacing behind the player; segmentPos 300 with lineSpacing 0
        // gives -340, i.e. 684 in the previous segment.
        finishY = activeState.segmentPos - (640 + lineSpacing);
        int angle;
        if (finishY < 0) {
            finishY += 1024;
            --mapTileX;
            if (mapTileX < 0) {
                mapTileX += entityCount;
            }

            // Heading at the camera position, interpolated from the player's segment value.
            charSpacing = -(dataIndexesA[activeState.segment] * activeState.segmentPos) >> 10;
            lastWear = activeState.lateral;
            lastWear -= DataReader.sineTable[(512 - charSpacing) & 2047] << 10 >> 12;
            angle = charSpacing + dataIndexesA[activeState.segment];
        } else {
            charSpacing = dataIndexesA[activeState.segment] * (1024 - activeState.segmentPos) >> 10;
            lastWear = activeState.lateral;
            angle = charSpacing;
        }

        // Subtracts the lateral distance covered along the heading over segmentPos, so lastWear is
        // the camera's offset relative to the road.
        lastWear -= (DataReader.sineTable[(512 - angle) & 2047] * activeState.segmentPos) >> 12;
        if (!bonusActive) {
            lastWear += bonusTimer;
        }

        // Pitch eases toward the camera segment's value at rate clamp(3 * frameTime, 0, 4096) /
        // 4096.
        mapRow += (dataIndexesB[mapTileX] - mapRow) * Math.min(Math.max(3 * frameTime, 0), 4096) >> 12;

        int currX0 = groundLevel + (dataIndexesA[activeState.segment] * activeState.segmentPos >> 10);
        // Parallax shift wraps to 0..2047 and scales to the 176-pixel width; 1024 gives 88. The
        // different divisors make the two layers move at different rates.
        backShift = ((currX0 << 7) / hudWidth & 2047) * 176 >> 11;
        frontShift = ((currX0 << 7) / hudHeight & 2047) * 176 >> 11;

        int currY0 = gravity + (dataIndexesB[activeState.segment] * activeState.segmentPos >> 10);
        // Vertical layer offsets combine the track value at the player, the eased pitch and
        // heatLevel, again divided per layer.
        int backLayerOffset = heatLevel + (((DataReader.sineTable[(512 - mapRow) & 2047] << 13) / hudWidth) >> 12);
        int frontLayerOffset = heatLevel + (((DataReader.sineTable[(512 - mapRow) & 2047] << 13) / hudHeight) >> 12);

        backLayerY = hudX + (currY0 << 2) / hudWidth + backLayerOffset;
        frontLayerY = hudY + (currY0 << 2) / hudHeight + frontLayerOffset;
        updateShake(frameTime);
        updateTimers(frameTime);

        if (difficulty == 1) {
            // attachTrail runs only on the frame the state first becomes 2.
            if (activeState.state == 2 && activeState.state != activeState.previousState) {
                attachTrail();
            }

            // Fires on every frame spent on a segment whose index is a multiple of 50.
            if (!flagItem.colliding && flagItem.lead() > 0 && (activeState.segment % 50) == 0) {
                triggerBonus(15);
            }
        }
    }

    /*
     * Draws one frame of a pseudo-3D road view on a MIDP canvas, built from horizontal depth slices
     * kept in shared static arrays. renderScene paints the horizon and the two wrapping parallax layers,
     * then passes every visible GameState to insertObject, which files each one into a per-slice list
     * sorted by depth, and only then calls drawScene. drawScene walks the slices from 7 down to 0 and
     * paints each one under its own clip: banner, floor and walls, an encoded shape, then shadows and
     * objects, so nearer slices cover farther ones. World points project as x = 88 + (wx * scale >>
     * 12) and y = batteryLevel - (wy * scale >> 12), with scale in 1/4096 units.
     */

    /**
     * Paints slices far to near, so each nearer slice covers what lies behind it. Per-slice
     * objects must already be filed by insertObject.
     */
    private static void drawScene() throws Exception {
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        boolean hasPrevious = false;
        // Example: enemyY[3] = 120 and enemyY[0] = 20 give 10.
        pageCount = (enemyY[3] - enemyY[0]) / 10;
        for (int slice = 7; slice >= 0; slice--) {
            // Graphics.clipRect only narrows the current clip, so the full clip is restored before
            // each slice is narrowed to its own strip.
            setFullClip();
            graphics.clipRect(particleFrames[slice], 36, particleStates[slice], particleY[slice] - 36);
            int type = enemyX[slice];
            int sliceX = enemyY[slice];
            int distance = enemyFrames[slice];
            int sliceY = enemyStates[slice];
            int scale = particleX[slice];

            // Fog amount for color blending
            int fog = distance > fogStart ? (distance - fogStart << 8) / (8192 - fogStart) : 0;

            // Checkered banner across the road
            if (type == 0 && distance > 500) {
                int bannerTop = sliceY + 800;
                int bannerBottom = sliceY + 500;
                int left;
                int right = (left = entityXs[slice]) + entityTypes[slice];
                // The banner spans world heights 500 to 800 above the slice base.
                int top = batteryLevel - (bannerTop * scale >> 12);
                int bottom = batteryLevel - (bannerBottom * scale >> 12);
                for (int row = 0; row < 2; row++) {
                    // Each row starts on the opposite parity, so the 2 by 8 cells form a
                    // checkerboard; the +1 on cell sizes closes gaps left by the >> 3 rounding.
                    int parity = row & 1;
                    for (int column = 0; column < 8; column++) {
                        graphics.setColor(parity == 0 ? 0 : 0xffffff);
                        fillClipped(((right - left) * column >> 3) + left, ((bottom - top) * row >> 1) + top,
                                (right - left >> 3) + 1, (bottom - top >> 1) + 1);
                        parity = parity + 1 & 1;
                    }
                }

                graphics.setColor(0);
                // Posts run from the banner top down to the slice's base line.
                graphics.drawLine(left, top, left, entityYs[slice]);
                graphics.drawLine(right, top, right, entityYs[slice]);
            }

            // Drawn between slices, so slices 1 and 0, painted later, can cover the marker.
            if (checkpoint.visible && slice == 2)
                checkpoint.drawMarker();

            byte blockFlags;
            // Floor and walls
            if ((blockFlags = bufferB[type]) != 0 && (blockFlags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                // Slice 0 spans the full 176-pixel width from y = 36 rather than its projected
                // span.
                if (slice == 0) {
                    left = 0 - cameraX2;
                    right = 176 - cameraX2;
                    top = 36;
                } else {
                    right = (left = entityXs[slice]) + entityTypes[slice];
                    top = batteryLevel - ((sliceY + effectTimer) * scale >> 12);
                }
                // The previous block is the one from slice + 1, farther away. The wall fills from
                // this top to that top, and the floor fills the strips beside that narrower span.
                // slice + 1 is valid because hasPrevious is only set after a pass.
                if (hasPrevious) {
                    int floorColor;
                    int wallColor;
                    // Even and odd slice types alternate colour pairs, striping consecutive
                    // blocks.
                    if ((type & 1) == 0) {
                        floorColor = bgColorA;
                        wallColor = bgColorB;
                    } else {
                        floorColor = bgColorC;
                        wallColor = bgColorD;
                    }
                    if (fog > 0) {
                        floorColor = blendColor(colorAccent, floorColor, fog);
                        wallColor = blendColor(colorAccent, wallColor, fog);
                    }
                    int nextBottom = entityYs[slice + 1];
                    graphics.setColor(wallColor);
                    fillClipped(left, top, right - left, prevTop - top);
                    graphics.setColor(floorColor);
                    fillClipped(left, prevTop, prevLeft - left, nextBottom - prevTop);
                    fillClipped(prevRight, prevTop, right - prevRight, nextBottom - prevTop);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrevious = true;
                if ((blockFlags & 0x10) != 0) {
                    // Example: a span 100 wide with explosionTimer 512 gives pillars 50 wide.
                    int sideWidth = (right - left) * explosionTimer >> 10;
                    int base = entityYs[slice];
                    int archTop = top - (base - top) * effectCount / effectTimer;
                    int archColor = bgColorE;
                    if (fog > 0)
                        archColor = blendColor(colorAccent, archColor, fog);
                    graphics.setColor(archColor);
                    fillClipped(left - sideWidth, archTop, sideWidth, base - archTop);
                    fillClipped(right, archTop, sideWidth, base - archTop);
                    fillClipped(left, archTop, right - left, top - archTop);
                    // Clearing this stops the next nearer block from joining its wall and floor to
                    // the arch.
                    hasPrevious = false;
                }
            }

            short shape;
            if ((shape = entityFlags[type]) != 0 && distance > 500) {
                if ((shape & 0xf000) == 12288 && slice != 0 && slice < 15) {
                    boolean mirrored = (shape & 0x800) != 0;
                    int model = shape & 0x7ff;
                    int color = 0;
                    // Colour persists across parts and starts at black, so a colour command must
                    // come before the shapes it tints.
                    for (int part = 0; part < dataStream[model]; part++) {
                        short[] command;
                        if ((command = animFrames[model][part])[0] == 0) {
                            color = command[3] + (command[2] << 8) + (command[1] << 16);
                            if (fog != 0)
                                color = blendColor(colorAccent, color, fog);
                        } else if (command[0] == 1) {
                            int right;
                            int left;
                            if (mirrored) {
                                // Mirroring negates the x offset, so the rectangle extends left
                                // from sliceX - command[1].
                                left = (right = -command[1] + sliceX) - command[3];
                            } else {
                                right = (left = command[1] + sliceX) + command[3];
                            }
                            int bottom;
                            int top = (bottom = command[2] + sliceY) + command[4];
                            int screenLeft = 88 + (left * scale >> 12);
                            int screenRight = 88 + (right * scale >> 12);
                            int screenTop = batteryLevel - (top * scale >> 12);
                            int screenBottom = batteryLevel - (bottom * scale >> 12);
                            graphics.setColor(color);
                            fillClipped(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (command[0] == 2) {
                            // The top two bits of each y word add a slice offset for that vertex
                            // and the low 13 bits hold its height. Example: 0x4000 | 300 means
                            // slice + 1, height 300.
                            int index1 = slice + (command[2] >> 14);
                            int index2 = slice + (command[4] >> 14);
                            int index3 = slice + (command[6] >> 14);
                            if (index1 < 8 && index2 < 8 && index3 < 8) {
                                int scale1 = particleX[index1];
                                int scale2 = particleX[index2];
                                int scale3 = particleX[index3];
                                // A vertex on a slice whose scale is 0 cannot be projected, so the
                                // whole triangle is skipped.
                                if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                                    int y1 = (command[2] & 0x1fff) + enemyStates[index1];
                                    int y2 = (command[4] & 0x1fff) + enemyStates[index2];
                                    int y3 = (command[6] & 0x1fff) + enemyStates[index3];
                                    int x1;
                                    int x2;
                                    int x3Offset;
                                    if (mirrored) {
                                        x1 = -command[1] + enemyY[index1];
                                        x2 = -command[3] + enemyY[index2];
                                        x3Offset = -command[5];
                                    } else {
                                        x1 = command[1] + enemyY[index1];
                                        x2 = command[3] + enemyY[index2];
                                        x3Offset = command[5];
                                    }
                                    int x3 = x3Offset + enemyY[index3];
                                    int screenX1 = 88 + (x1 * scale1 >> 12);
                                    int screenX2 = 88 + (x2 * scale2 >> 12);
                                    int screenX3 = 88 + (x3 * scale3 >> 12);
                                    int screenY1 = batteryLevel - (y1 * scale1 >> 12);
                                    int screenY2 = batteryLevel - (y2 * scale2 >> 12);
                                    int screenY3 = batteryLevel - (y3 * scale3 >> 12);
                                    graphics.setColor(color);
                                    fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
                                }
                            }
                        } else if (command[0] == 3) {
                            int index1 = slice + (command[2] >> 14);
                            int index2 = slice + (command[4] >> 14);
                            if (index1 <= 8 && index2 <= 8) {
                                int scale1 = particleX[index1];
                                int scale2 = particleX[index2];
                                if (scale1 != 0 && scale2 != 0) {
                                    int y1 = (command[2] & 0x1fff) + enemyStates[index1];
                                    int y2 = (command[4] & 0x1fff) + enemyStates[index2];
                                    int x1;
                                    int x2Offset;
                                    if (mirrored) {
                                        x1 = -command[1] + enemyY[index1];
                                        x2Offset = -command[3];
                                    } else {
                                        x1 = command[1] + enemyY[index1];
                                        x2Offset = command[3];
                                    }
                                    int x2 = x2Offset + enemyY[index2];
                                    int screenX1 = 88 + (x1 * scale1 >> 12);
                                    int screenX2 = 88 + (x2 * scale2 >> 12);
                                    int screenY1 = batteryLevel - (y1 * scale1 >> 12);
                                    int screenY2 = batteryLevel - (y2 * scale2 >> 12);
                                    graphics.setColor(color);
                                    graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
                                }
                            }
                        }
                    }
                }
                if ((shape & 0xf000) == 8192) {
                    // Panels read slice + 1, so slice 7 is skipped. The continue also skips slice
                    // 7's shadow and object lists.
                    if (slice >= 7)
                        continue;
                    boolean mirrored = (shape & 0x800) != 0;
                    int panel = shape & 0x7ff;
                    int near = hudWidth2 + entityHealth;
                    short width = entityShortsA[panel];
                    if (mirrored)
                        near = -near - width;
                    int far = near + width;
                    int nearX = 88 + ((sliceX + near) * scale >> 12);
                    int farX = 88 + ((sliceX + far) * scale >> 12);
                    int topY = batteryLevel - ((sliceY + entityShortsB[panel]) * scale >> 12);
                    int bottomY = batteryLevel - (sliceY * scale >> 12);
                    int nextScale = particleX[slice + 1];
                    int nextY = enemyStates[slice + 1];
                    int nextTopY = batteryLevel - ((nextY + entityShortsB[panel]) * nextScale >> 12);
                    int nextBottomY = batteryLevel - (nextY * nextScale >> 12);
                    int frontColor = blendColor(entityTargets[panel], 0, entityTimer);
                    if (fog != 0)
                        frontColor = blendColor(colorAccent, frontColor, fog);
                    graphics.setColor(frontColor);
                    fillClipped(nearX, topY, farX - nearX, bottomY - topY);
                    int nextFarX = 88 + ((enemyY[slice + 1] + far) * nextScale >> 12);
                    int nextNearX = 88 + ((enemyY[slice + 1] + near) * nextScale >> 12);
                    int ax;
                    int ay;
                    int bx;
                    int by;
                    int cx;
                    int cy;
                    // If the far edge at the farther slice projects further right, the far side
                    // face shows; otherwise the near side face shows. Each face is a quad built
                    // from two triangles, the second drawn after the branch in the same colour.
                    if (nextFarX > farX) {
                        int sideColor = blendColor(entityTargets[panel], 0xffffff, entityFrame);
                        if (fog != 0)
                            sideColor = blendColor(colorAccent, sideColor, fog);
                        graphics.setColor(sideColor);
                        fillTriangle(farX, topY, nextFarX, nextTopY, farX, bottomY);
                        ax = nextFarX;
                        ay = nextTopY;
                        bx = farX;
                        by = bottomY;
                        cx = nextFarX;
                        cy = nextBottomY;
                    } else {
                        int sideColor = blendColor(entityTargets[panel], 0, entityState);
                        if (fog != 0)
                            sideColor = blendColor(colorAccent, sideColor, fog);
                        graphics.setColor(sideColor);
                        fillTriangle(nextNearX, nextTopY, nearX, topY, nextNearX, nextBottomY);
                        ax = nearX;
                        ay = topY;
                        bx = nextNearX;
                        by = nextBottomY;
                        cx = nearX;
                        cy = bottomY;
                    }
                    fillTriangle(ax, ay, bx, by, cx, cy);
                }
                if ((shape & 0xf000) == 4096) {
                    boolean facingRight = (shape & 0x800) == 0;
                    int item = shape & 0x7ff;
                    short offsetX = itemsA[item];
                    int sprite = bufferA[item] & 0xff;
                    int worldX = offsetX + sliceX;
                    int worldY = doorX[sprite] + sliceY;
                    // distance > 500 keeps the divisor non-zero. Example: lineSpacing 0 and
                    // distance 1280 give (640 << 12) / 1280 = 2048, capped at 4096.
                    drawScaledSprite(10 + sprite, Math.min(4096, (640 + lineSpacing << 12) / distance),
                            88 + (worldX * scale >> 12), batteryLevel - (worldY * scale >> 12), facingRight ? 1 : 0);
                }
            }
            if (slice > 12)
                continue;
            GameState[] gameobject = backStates[slice];
            short shadowCount = backCount[slice];
            // Shadows go first so that the slice's objects paint over them.
            for (int n = 0; n < shadowCount; n++)
                gameobject[n].drawShadow();

            gameobject = frontStates[slice];
            short spriteCount = frontCount[slice];
            for (int n = 0; n < spriteCount; n++)
                gameobject[n].draw();

        }

        // Leaves the full clip in place for the code that draws after this.
        setFullClip();
    }

    /**
     * Fills a horizontal band split by a slanted edge between (bottomX, bottomY) and (topX, topY):
     * fillColor goes from limitX to the edge and outerColor from the edge to the larger of edgeA
     * and edgeB. Nothing is drawn unless that larger edge passes limitX.
     */
    private static void fillRightSlope(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int limitX,
            int outerColor, int fillColor) {
        int cutY = bottomY;
        int innerX;
        int innerY;
        int outerX;
        if (topX > bottomX) {
            if (bottomX < limitX) {
                // Finds where the slant crosses limitX. Example: topX 100, bottomX 40, topY 50,
                // bottomY 110 and limitX 70 give 50 + 60 * -30 / -60 + 1 = 81.
                cutY = topY + (bottomY - topY) * (limitX - topX) / (bottomX - topX) + 1;
                bottomX = limitX;
            }
            innerX = bottomX;
            innerY = topY;
            outerX = topX;
        } else {
            if (topX < limitX)
                topX = limitX;
            innerX = topX;
            innerY = bottomY;
            outerX = bottomX;
        }
        int maxEdge;
        if ((maxEdge = Math.max(edgeA, edgeB)) > limitX) {
            if (maxEdge > outerX) {
                graphics.setColor(outerColor);
                // The outer rectangle is painted first and the fill triangle after it, so the
                // triangle covers the outer colour on its side of the slant.
                graphics.fillRect(innerX, topY, maxEdge - innerX, bottomY - topY);
            }
            graphics.setColor(fillColor);
            if (outerX > limitX) {
                graphics.fillTriangle(bottomX, cutY, topX, topY, innerX, innerY);
            }
            if (innerX > limitX)
                graphics.fillRect(limitX, topY, innerX - limitX, bottomY - topY);
        }
    }

    /**
     * Mirror of fillRightSlope. fillColor runs from the slant right to maxX and outerColor left to
     * the smaller edge, clamped at minX, only when that edge is below maxX.
     */
    private static void fillLeftSlope(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int minX,
            int maxX, int outerColor, int fillColor) {
        int cutY = bottomY;
        int innerX;
        int outerX;
        int innerY;
        if (topX < bottomX) {
            if (bottomX > maxX) {
                // Same crossing interpolation as fillRightSlope, against maxX.
                cutY = topY + (bottomY - topY) * (maxX - topX) / (bottomX - topX) + 1;
                bottomX = maxX;
            }
            innerX = bottomX;
            outerX = topX;
            innerY = topY;
        } else {
            if (topX > maxX)
                topX = maxX;
            innerX = topX;
            outerX = bottomX;
            innerY = bottomY;
        }
        int minEdge;
        if ((minEdge = Math.min(edgeA, edgeB)) < maxX) {
            if (minEdge < outerX) {
                graphics.setColor(outerColor);
                if (minEdge < minX)
                    minEdge = minX;
                graphics.fillRect(minEdge, topY, innerX - minEdge, bottomY - topY);
            }
            graphics.setColor(fillColor);
            if (outerX < maxX) {
                graphics.fillTriangle(bottomX, cutY, topX, topY, innerX, innerY);
            }
            if (innerX < maxX)
                graphics.fillRect(innerX, topY, maxX - innerX, bottomY - topY);
        }
    }

    /**
     * Builds the whole frame in back-to-front order: backdrop, horizon, sky and parallax layers
     * for slice 8, then objects are filed and drawScene paints the slices, then the overlay is
     * added for later stages.
     */
    private static void renderScene() throws Exception {
        projectTrack();
        setFullClip();
        drawRoad();
        setFullClip();
        int frontHeight = frontLayer.getHeight();
        int frontBottom;
        // Cuts the front layer so it ends at entityCount2.
        if ((frontBottom = frontLayerY + frontHeight) > entityCount2) {
            frontHeight = entityCount2 - frontLayerY;
            frontBottom = entityCount2;
        }
        if (particleStates[8] > 0) {
            setFullClip();
            if (gestureY > 0) {
                graphics.setColor(colorHigh);
                graphics.fillRect(0 - cameraX2, 36 - gestureY, 176, gestureY);
            } else if (gestureY < 0) {
                graphics.setColor(colorFloor);
                graphics.fillRect(0 - cameraX2, 180, 176, -gestureY);
            }
            // Layers are confined to slice 8's strip between y = 36 and 180.
            graphics.clipRect(particleFrames[8], 36, particleStates[8], 144);
            int backHeight = backLayer.getHeight();
            int backBottom;
            if ((backBottom = backLayerY + backHeight) > entityCount2) {
                backHeight = entityCount2 - backLayerY;
                backBottom = entityCount2;
            }
            if (backLayerY > 36) {
                graphics.setColor(colorHigh);
                graphics.fillRect(0 - cameraX2, 36, 176, Math.min(backLayerY, entityCount2) - 36);
            }
            // A gap between the two layers is filled with colorSecondary; otherwise the back layer
            // is shortened to end where the front layer ends.
            if (backBottom < frontBottom) {
                graphics.setColor(colorSecondary);
                fillClipped(0 - cameraX2, backBottom, 176, frontBottom - backBottom);
            } else {
                backHeight = frontBottom - backLayerY;
            }
            // Each layer wraps horizontally, so it is drawn in two pieces
            if (backHeight > 0) {
                // Each wrapping layer is split at its shift. Example: backShift 40 puts source
                // columns 0 to 135 at x 40 and columns 136 to 175 at x 0, before the camera
                // offset.
                graphics.drawRegion(backLayer, 0, 0, 176 - backShift, backHeight, 0, backShift - cameraX2, backLayerY, 0);
                graphics.drawRegion(backLayer, 176 - backShift, 0, backShift, backHeight, 0, -cameraX2, backLayerY, 0);
            }
            if (frontHeight > 0) {
                graphics.drawRegion(frontLayer, 0, 0, 176 - frontShift, frontHeight, 0, frontShift - cameraX2, frontLayerY, 0);
                graphics.drawRegion(frontLayer, 176 - frontShift, 0, frontShift, frontHeight, 0, -cameraX2, frontLayerY, 0);
            }
            if (frontBottom < entityCount2) {
                graphics.setColor(colorBottom);
                graphics.fillRect(0 - cameraX2, frontBottom, 176, entityCount2 - frontBottom);
            }
        }
        // insertObject places an object after others of equal depth, so later insertions draw on
        // top; activeState is filed last.
        if (!demoMode) {
            for (int scene = 0; scene < allScenes.length; scene++)
                insertObject(allScenes[scene]);

        }
        insertObject(aboutScene);
        insertObject(menuScene);
        insertObject(flagItem);
        insertObject(bonusItem);
        insertObject(activeState);
        drawScene();
        if (!demoMode && activeState.stage > 1) {
            setFullClip();
            intersectClip(1, 37, 174, 142);
            for (int ray = 0; ray < 5; ray++) {
                // The table index is masked into 0 to 2047, so 512 minus the angle wraps. Example:
                // an angle of 600 reads index 1960. That reading supplies the x component and the
                // plain angle supplies the y component.
                int rayX = DataReader.sineTable[512 - pageSizes[ray][0] & 0x7ff] << 4;
                int rayY = DataReader.sineTable[pageSizes[ray][0] & 0x7ff] << 4;
                // Each ray runs from radius 20 out to this length, measured from (88, 112 +
                // heatLevel), with its end shifted right by pageCount.
                int length = (60 - heatLevel + pageSizes[ray][1]) / 10;
                graphics.setColor(pageSizes[ray][0] < 624 || pageSizes[ray][0] > 1416 ? colorWall : colorGrid);
                graphics.drawLine(88 + (rayX * 20 >> 12), 112 + heatLevel + (rayY * 20 >> 12), 88 + pageCount + (rayX * length >> 12), 112 + heatLevel + (rayY * length >> 12));
            }

            if (activeState.stage > 2) {
                // Advances one frame every 2 counter ticks and cycles through 8 frames.
                int frame = frameCounter >> 1 & 7;
                int[] drops = adjacencyTable[frame];
                for (int drop = 0; drop < drops.length; drop++) {
                    int base = drops[drop] * 3;
                    int startX = knightMoves[base] + activeState.screenX - activeState.tilt * 15;
                    int startY = knightMoves[base + 1] + activeState.screenY;
                    int endY = 180 - knightMoves[base + 2];
                    // Project towards the vanishing point at (88, 125)
                    int endX = startY == 125 ? startX : 88 - ((88 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
                    graphics.setColor(0xdecaa5);
                    graphics.drawLine(startX, startY, endX, endY);
                }

            }
        }
    }

    /**
     * Files a visible object into the lists of the slice it stands on, which drawScene then
     * paints. This must run before drawScene in each frame, and the lists are only ever appended
     * to here.
     */
    private static void insertObject(GameState gameobject) {
        if (!gameobject.visible)
            return;
        int slice;
        // The segment is relative to slice 0 and wraps around entityCount. Example: segment 3,
        // enemyX[0] = 198 and entityCount 200 give 5.
        if ((slice = gameobject.segment - enemyX[0]) < 0)
            slice += entityCount;
        if (slice >= 7 && (slice != 7 || gameobject.segmentPos >= finishY))
            return;
        // Only objects whose prepare accepts this slice are filed.
        if (gameobject.prepare(slice)) {
            short count = frontCount[slice];
            GameState[] sorted = frontStates[slice];
            int pos = 0;
            // When the row is full, the object is left out of the draw list but can still enter
            // the shadow list.
            if (count < sorted.length) {
                // Keep the list ordered from far to near
                for (; pos < count && sorted[pos].segmentPos >= gameobject.segmentPos; pos++)
                    ;
                for (int j = count; j > pos; j--)
                    sorted[j] = sorted[j - 1];

                sorted[pos] = gameobject;
                frontCount[slice]++;
            }
            // Objects of kind 0 or 4 also cast shadows, appended unsorted.
            if (gameobject.kind == 0 || gameobject.kind == 4) {
                backStates[slice][backCount[slice]] = gameobject;
                backCount[slice]++;
            }
        }
    }

    /*
     * Runs a game's canvas: it resets every per-race value before a race, walks a menu graph of nodes
     * with a back stack and per-line cursors, and draws the menu screens, a sliding row of slot tiles,
     * a wrapping 17-entry reel, a stats comparison panel and item cards that change when an item is
     * locked. All state lives in static fields shared by every method, so drawing methods read what
     * input methods such as checkLineBoundary or shuffleSlots wrote earlier in the frame. initArrays
     * must run before any menu method, and swapToBuffer must be paired with restoreBuffer.
     *
     * Every field is static, so there is exactly one set of game, menu and drawing state no matter how
     * many canvases exist.
     */

   /**
    * Needs every scene object set, entityCount above zero, bonusCounts with one entry and, on
    * difficulty 3, enemyHealth with at least 14 entries. The order matters: stage limits are
    * written before rebuildLayout, enemyHealth is cleared before the difficulty bonus is added,
    * and bgTarget is settled before the scale fields copy it.
    */
   private static void resetGame() throws Exception {
      cameraY2 = 128;
      cameraX = 1080;
      heatLevel = 0;
      inputLocked = false;
      isVictory = false;

      for (int i = 0; i < 2; i++) {
         allScenes[i].active = false;
      }

      menuScene.active = false;
      flagItem.active = false;
      bonusItem.active = false;
      checkpoint.active = false;
      aboutScene.active = false;
      // The player starts on lap 0 at the end of the last segment, just before the line, in the
      // middle of the road.
      activeState.reset(0, entityCount - 1, 1023, 0);
      activeState.offsetX = 0;
      activeState.offsetY = 0;
      activeState.mode = 0;
      GameState.level = 1;
      activeState.active = true;
      GameState.stepCount = 0;
      GameState.focusIndex = -1;
      charSpacing = 0;
      mapRow = 0;
      mapTileX = activeState.segment;
      // The camera starts 640 units behind the player; a segmentPos of 300 gives -340, which the
      // wrap below turns into 684 in the previous segment.
      finishY = activeState.segmentPos - 640;
      lastWear = activeState.lateral;
      bonusTimer = 0;
      groundLevel = 0;
      gravity = 0;
      // step back one track segment, wrapping around the track
      if (finishY < 0) {
         finishY += 1024;
         mapTileX--;
         if (mapTileX < 0) {
            // For example, with 50 segments and mapTileX 0, the camera moves to segment 49.
            mapTileX += entityCount;
         }
      }

      backShift = 0;
      frontShift = 0;
      batteryLevel = 116;
      fxTimer = 0;
      GameState.minX = 4096;
      GameState.maxX = 4096;
      bgTarget = 1024;
      fuel = 0;
      stageTimer = 0;
      stageStep = 0;
      demoMode = false;
      lastWear = activeState.lateral;
      ammoA = 0;
      effectEnd = -1;
      coins = 0;
      showHud = dataLoaded;
      cameraZoom2 = 16384;
      currentTab = 7;

      // Both branches write index 1; racers 0 to 2 get base 30 and racers 3 to 6 get base 20 (their
      // speed, in percent of the player's top speed above 60), and the value is then copied into
      // index 0 as well.
      for (int i = 0; i < 7; i++) {
         int[] limits;
         int index;
         int base;
         if (i < 3) {
            limits = GameState.stageLimits[i];
            index = 1;
            base = 30;
         } else {
            limits = GameState.stageLimits[i];
            index = 1;
            base = 20;
         }

         // With dataLength 128 this gives 30 or 20 unchanged, and with dataLength 64 it gives 15
         // or 10.
         limits[index] = base * dataLength >> 7;
         GameState.stageLimits[i][0] = GameState.stageLimits[i][1];
      }

      GameState.rebuildLayout();
      // The player starts second of two in a duel (difficulty 1), else last of eight (place 7).
      bonusCount = difficulty == 1 ? 1 : currentTab;
      resetParticles();
      holdTimer = 0L;
      limitA = 3;

      int i;
      // Clearing first means difficulty 3 leaves enemyHealth[13] at exactly 30000 rather than
      // adding to an old value.
      for (i = 0; i < enemyHealth.length; i++) {
         enemyHealth[i] = 0;
      }

      // A duel (difficulty 1) has 2 laps instead of 3 and its rival waits 20 segments past the
      // line (bonusCredits); difficulty 3 starts with 30000 fuel and a bgTarget of 4096 instead of
      // 1024.
      if (difficulty == 1) {
         bonusCredits = 20;
         limitA = 2;
      } else if (difficulty == 3) {
         fuel = 30000;
         enemyHealth[13] += 30000;
         bgTarget = 4096;
      }

      bonusActive = false;
      cameraZoom = 0;
      buttonCount = 0;
      activeRow = -1;
      buttonFocus = -1;
      activeCol = 0;

      for (i = 0; i < 1; i++) {
         bonusCounts[i] = 0;
      }

      coinCount2 = 0;
      comboCount = 0;
      ammo = 0;
      backLayerY = hudX;
      frontLayerY = hudY;
      backShift = 0;
      frontShift = 0;
      GameState.resetLayout();
      ammoTimer = 0;
      bonusValue = 0;
      boosting = false;
      dirtyFlags = 0;
      // The shown, last and target scale all start at bgTarget, so no scale change is in progress
      // when the race begins.
      leftLimit = bgTarget;
      flashTimer = bgTarget;
      rightLimit = bgTarget;
      bottomLimit = 0;
      alphaLevel = 4096;
      cameraY = bonusCount;
      baseY = 132;
      baseX = 201;
      baseScale = 1024;
      lineSpacing = 0;
      resetShake();
      frameCounter = 0;
      fxStrength = 0;
      messageTimer = 0;
      GameState.pendingCount = 0;
      GameState.pendingFlag = 0;
      exitRequested = false;
   }

   /**
    * Allocates the 10-entry cursor, lock and back-stack arrays that enterNode, followLink and
    * checkLineBoundary index, so it must run before any of them.
    */
   private static void initArrays() {
      cursorRows = new int[10];
      lineLocked = new boolean[10];
      highScores = new int[10];
      needsRedraw = true;
   }

   /**
    * Resets all 10 line cursors and empties the back stack, so back does nothing at the entered
    * node; it does not call setState, so the caller shows that node's screen itself.
    */
   private static void enterNode(int node) {
      for (int i = 0; i < 10; i++) {
         cursorRows[i] = 0;
         lineLocked[i] = false;
      }

      playerLevel = 0;
      currentNode = node;
      needsRedraw = true;
   }

   /**
    * The current node is pushed before currentNode is overwritten, so returnToPreviousNode can
    * restore it; each followed link deepens the stack by one.
    */
   private static void followLink(int link) {
      int target;
      // A -1 link target acts as a back action instead of a move.
      if ((target = actionTable[currentNode][link + 3]) == -1) {
         returnToPreviousNode();
      } else {
         int screen = actionTable[target][0];
         highScores[playerLevel] = currentNode;
         setState(screen);
         currentNode = target;
         playerLevel++;
      }
   }

   /**
    * At depth 0 it does nothing; otherwise it pops a node, shows that node's screen and asks for a
    * redraw.
    */
   private static void returnToPreviousNode() {
      if (playerLevel > 0) {
         playerLevel--;
         currentNode = highScores[playerLevel];
         needsRedraw = true;
         setState(actionTable[currentNode][0]);
      }
   }

   /**
    * Returns true only when confirm (key 5 or 14) is down while needsRedraw is set, after starting
    * sound 7 if channel 0 is not already playing. Otherwise it moves cursorRows[line] within 0 to
    * count-1: with count 5 and wrap on, up from row 0 gives 4 and down from row 4 gives 0; with
    * wrap off the row stays, but the line is still marked locked and fadeCounter still shows the
    * direction.
    */
   private static boolean checkLineBoundary(int line, int count, int prevKey, int nextKey, boolean wrap) {
      fadeCounter = 0;
      if (needsRedraw && (inputKeys[5] < 0 || inputKeys[14] < 0)) {
         if (confirmAvailable) {
            try {
               if (!DataReader.isPlaying(0)) {
                  DataReader.playSound(7, 0, 1);
               }
            } catch (Exception e) {
               // a failing sound must not block the menu
            }
         }

         return true;
      } else {
         if (inputKeys[prevKey] < 0) {
            fadeCounter = -1;
            int[] rows;
            int row;
            int value;
            if (cursorRows[line] == 0) {
               if (wrap) {
                  rows = cursorRows;
                  row = line;
                  value = count - 1;
                  rows[row] = value;
               }
            } else {
               rows = cursorRows;
               row = line;
               value = cursorRows[line] - 1;
               rows[row] = value;
            }

            lineLocked[line] = true;
         }

         // Runs after the up check, so if both keys are down fadeCounter ends at 1 and the row
         // returns where it was, for example 2, then 1, then 2.
         if (inputKeys[nextKey] < 0) {
            fadeCounter = 1;
            int[] rows;
            int row;
            int value;
            if (cursorRows[line] == count - 1) {
               if (wrap) {
                  rows = cursorRows;
                  row = line;
                  value = 0;
                  rows[row] = value;
               }
            } else {
               rows = cursorRows;
               row = line;
               value = cursorRows[line] + 1;
               rows[row] = value;
            }

            lineLocked[line] = true;
         }

         return false;
      }
   }

   /**
    * Confirm always follows link 0 whatever the cursor row, wrapping is always on, and key 13 pops
    * back to the previous node; the result is true only on confirm.
    */
   private static boolean handleLineInput(int line, int count, int prevKey, int nextKey) throws Exception {
      if (checkLineBoundary(line, count, prevKey, nextKey, true)) {
         followLink(0);
         return true;
      } else {
         if (inputKeys[13] < 0) {
            returnToPreviousNode();
         }

         return false;
      }
   }

   /**
    * Card text ids come from columns 1 and 2 of the current node.
    */
   private static void drawSidePanels(boolean left, boolean right) {
      if (left) {
         drawLineCard(actionTable[currentNode][1], false);
      }

      if (right) {
         drawLineCard(actionTable[currentNode][2], true);
      }

   }

   /**
    * Text id 10 means no card. The left card uses frame 53 with its text anchored LEFT|BOTTOM (36)
    * at x 1, and the right card uses frame 54 with its text anchored RIGHT|BOTTOM (40) at x 174,
    * both on baseline y 199.
    */
   private static void drawLineCard(int textId, boolean right) {
      int frame = 0;
      int x = 0;
      if (textId == 10) {
         return;
      } else {
         int anchor;
         if (right) {
            frame = 54;
            x = 174;
            anchor = 40;
         } else {
            frame = 53;
            x = 1;
            anchor = 36;
         }

         sprites[40].drawFrame(graphics, frame, 88, 204, 0);
         uiSprites[1].palette = 0;
         drawTextById(textId, 1, x, 199, anchor);
      }
   }

   /**
    * Clears the 176 by 204 screen to black first, so anything backImage does not cover stays
    * black.
    */
   private static void drawBackground(boolean withFrame) {
      graphics.setColor(0);
      fillClipped(0, 0, 176, 204);
      graphics.drawImage(backImage, 0, 0, 0);
      if (withFrame) {
         graphics.drawImage(frameImageB, 0, 5, 0);
         // Anchor 40 is RIGHT|BOTTOM, so the corner's bottom-right meets the bottom-right of
         // backImage.
         graphics.drawImage(frameImageC, backImage.getWidth(), backImage.getHeight(), 40);
         if (frameImageD != null) {
            // Anchor 33 is HCENTER|BOTTOM, which centers the optional footer on the bottom edge.
            graphics.drawImage(frameImageD, 88, 204, 33);
         }
      }

   }

   private static void drawFillBand(int y) {
      graphics.setColor(0);
      fillClipped(0, 0, 176, 204);
      graphics.drawImage(fillImage, 0, y, 0);
   }

   private static void drawMenuScreen() {
      // The clip is reset to the full screen first because drawSlotTile and setSlotClip leave a
      // narrowed clip behind.
      setClipRect(0, 0, 176, 204);
      graphics.setColor(0);
      fillClipped(0, 0, 176, 204);
      drawFillBand(82);
      sprites[39].drawFrame(graphics, 0, 0, 190, 0);
      sprites[40].drawFrame(graphics, 0, 88, 0, 0);
      sprites[40].drawFrame(graphics, 1, 88, 204, 0);
      sprites[40].drawFrame(graphics, 3, 88, 204, 0);
   }

   private static void setPosition(int x, int y) {
      touchX = x;
      touchY = y;
   }

   private static void setPositionDirect(int x, int y) {
      touchX = x;
      touchY = y;
   }

   /**
    * Acts only while confirm is down and returns true only when it changed a setting. Option 0
    * cycles sound from off to on at level 0, then 1, then 2, then back to off with the level left
    * at 2. Option 1 swaps metric and imperial units, and any other option does nothing.
    */
   private static boolean handleButtonPress(int option) throws Exception {
      boolean handled = false;
      if (option == 0) {
         if (inputKeys[5] >= 0 && inputKeys[14] >= 0) {
            return handled;
         }

         if (dirty2) {
            bonusRow++;
            if (bonusRow >= 3) {
               dirty2 = false;
               bonusRow = 2;
            }
         } else {
            dirty2 = true;
            bonusRow = 0;
         }

         applySoundVolume();
      } else {
         if (option != 1 || inputKeys[5] >= 0 && inputKeys[14] >= 0) {
            return handled;
         }

         busy = !busy;
      }

      handled = true;
      return handled;
   }

   /**
    * Redirects all later drawing into the offscreen buffer; a second call before restoreBuffer
    * would overwrite the saved screen Graphics.
    */
   private static void swapToBuffer() {
      tempGraphics = graphics;
      graphics = bufferGraphics;
   }

   private static void restoreBuffer() {
      graphics = tempGraphics;
      tempGraphics = null;
   }

   /**
    * Copies the offscreen buffer onto whatever graphics currently points at.
    */
   private static void drawTitleImage() {
      graphics.drawImage(bufferImage, 0, 0, 0);
   }

   /**
    * In shuffled mode one random slot gets delay 0 and the highlight, and each other slot gets 30
    * times its placement order. With 3 slots and slot 1 highlighted, a draw of 1 for the first
    * placement probes to slot 2 (delay 30), and the last free slot 0 gets 60. Unshuffled mode sets
    * the timer to 0, all delays to 0 and the position to 176, so drawSlotTile then draws nothing.
    */
   private static void shuffleSlots(int count, boolean shuffled) {
      bossTimer = 6144;
      bossTurn = count;
      bossActive = DataReader.random(0, 2) == 0;
      bossPhase = -1;
      int endPosition;
      if (shuffled) {
         bossTimer = 6144;
         bossTurn = count;
         bossActive = DataReader.random(0, 2) == 0;
         bossPhase = DataReader.random(0, count);

         for (int i = 0; i < count; i++) {
            bossHealth[i] = -1;
         }

         bossHealth[bossPhase] = 0;

         // every other slot gets a distinct delay, placed at the next free random position
         for (int i = 1; i < count; i++) {
            int slot = DataReader.random(0, count);
            // Before each placement fewer than count slots are filled, so this linear probe always
            // finds a free slot.
            while (bossHealth[slot] >= 0) {
               slot = (slot + 1) % count;
            }

            bossHealth[slot] = 30 * i;
         }

         endPosition = 0;
      } else {
         bossTimer = 0;
         bossTurn = count;
         bossActive = true;
         bossPhase = 0;

         for (int i = 0; i < count; i++) {
            bossHealth[i] = 0;
         }

         endPosition = 176;
      }

      bossIndex = endPosition;
   }

   /**
    * The tile center is bossIndex minus the slot's delay, flipped to 176 minus that when
    * bossActive. The drawing is clipped to a 50 by 20 box around that center, and the clip is left
    * set afterwards.
    */
   private static void drawSlotTile(int slot, int y) {
      if (bossTimer <= 0) {
         return;
      }

      int x = bossIndex - bossHealth[slot];
      if (bossActive) {
         x = 176 - x;
      }

      setClipRect(x - 25, y - 10, 50, 20);
      sprites[43].drawFrame(graphics, slot == bossPhase ? 1 : 0, x, y, bossActive ? 1 : 0);
   }

   /**
    * The clip width is how far the slot has travelled; when mirrored the clip is anchored to the
    * right edge of the 176-pixel screen instead of the left.
    */
   private static void setSlotClip(int slot, int y, int height) {
      int width;
      int left;
      if (bossActive) {
         width = bossIndex - bossHealth[slot];
         left = 176 - width;
      } else {
         left = 0;
         width = bossIndex - bossHealth[slot];
      }

      graphics.setClip(left, y, width, height);
   }

   /**
    * If no slot is highlighted yet it only picks one and returns false, without advancing.
    * Otherwise the elapsed share of 6144 maps bossIndex from 0 up to 176 + count*30, so even
    * the most delayed slot crosses the screen; with 4 slots and a timer of 3072 the position is
    * 296*3072/6144 = 148. It returns true on the call that reaches 0 and on every later call.
    */
   private static boolean advanceSlotTimer(int step) {
      if (bossPhase == -1) {
         bossPhase = DataReader.random(0, bossTurn);
         return false;
      } else {
         bossTimer -= step;
         if (bossTimer <= 0) {
            bossTimer = 0;
         }

         bossIndex = (176 + bossTurn * 30) * (6144 - bossTimer) / 6144;
         return bossTimer == 0;
      }
   }

   /**
    * The animation phase is the low 9 bits of clockMillis, which repeats every 512.
    */
   private static void drawLeftSymbol(int x, int y) {
      GameState.drawLayer(sprites[40], 2, x, y, (int)(clockMillis & 511L), 512);
   }

   /**
    * The step inside frame 0 or 1 is frameCounter2 modulo that frame's size, so the size must not be
    * zero.
    */
   private static void drawSymbolA(int x, int y, boolean first, int anchor) {
      int frame = first ? 0 : 1;
      int frames = sprites[40].animLength(frame);
      sprites[40].paintFrameClip(graphics, frame, frameCounter2 % frames, x, y, anchor);
   }

   private static void drawSymbolB(int x, int y, boolean first, int anchor) {
      int frame = first ? 0 : 1;
      int frames = sprites[41].animLength(frame);
      sprites[41].paintFrameClip(graphics, frame, frameCounter2 % frames, x, y, anchor);
   }

   /**
    * Points give up to 90 percent, scaled to the last threshold and capped, and collected items
    * add up to 10 by integer division: 27 items add 9 and all 28 add 10. Half the last threshold
    * plus 14 items gives 45 + 5 = 50. The last threshold must not be zero. Once curSlot is
    * above zero the shown value is at least 1, and the label is drawn left of the number using the
    * width drawNumber returns.
    */
   private static void drawProgressBar() {
      drawNumber(curLevel, 47, 0, 2, 2, 178, 20);
      uiSprites[1].palette = 0;
      int percent = curLevel * 90 / dataH[dataH.length - 1];
      if (percent > 90) {
         percent = 90;
      }

      int collectedCount = 0;

      for (int i = 0; i < 28; i++) {
         if (checksumBytes[i] == 1) {
            ++collectedCount;
         }
      }

      int progress = percent + collectedCount * 10 / 28;
      if (progress == 0 && curSlot > 0) {
         progress = 1;
      }

      int width = drawNumber(progress, 50, 0, 1, 174, 179, 24);
      drawTextById(26, 1, 174 - width, 179, 24);
   }

   private static void drawStatsPanel() {
      short[] stats = animParams[saveData2[0]];
      graphics.setColor(10256989);
      sprites[40].drawFrame(graphics, 18, 88, 0, 0);
      fillClipped(0, 138, 176, 37);
      sprites[40].drawFrame(graphics, 19, 88, 204, 0);
      sprites[37].drawFrame(graphics, 3, 176, 175, 1);
      // Preview stats come from the chosen option, and current stats come from the upgrades of the
      // item in saveData2[0].
      computeStats(payoutTableB, chosenOption);
      computeStats(counters, attrTable[saveData2[0]]);
      uiSprites[1].palette = 3;
      drawTextById(134, 1, 1, 142, 20);
      drawTextById(135, 1, 1, 150, 20);
      drawTextById(136, 1, 1, 158, 20);
      drawTextById(137, 1, 1, 166, 20);
      int current0 = applyModifier(stats[0], 0, counters);
      int current1 = applyModifier(stats[1], 1, counters);
      int current2 = applyModifier(stats[2], 2, counters);
      int current3 = applyModifier(stats[3], 3, counters);
      int preview0 = applyModifier(stats[0], 0, payoutTableB);
      int preview1 = applyModifier(stats[1], 1, payoutTableB);
      int preview2 = applyModifier(stats[2], 2, payoutTableB);
      int preview3 = applyModifier(stats[3], 3, payoutTableB);
      // kilometres to miles
      if (!busy) {
         // Integer division truncates, so 160 becomes 160000/1609 = 99; the conversion happens
         // before setTurnDirection, so the compared difference is in the shown units.
         current0 = current0 * 1000 / 1609;
         preview0 = preview0 * 1000 / 1609;
      }

      // Stats 0 and 3 pass preview minus current, while stats 1 and 2 pass current minus preview,
      // so the sign is taken the other way round for the middle two.
      setTurnDirection(preview0 - current0);
      drawNumber(preview0, -1, 0, 1, 64, 142, 24);
      setTurnDirection(current1 - preview1);
      drawNumber(preview1, -1, 1, 1, 64, 150, 24);
      setTurnDirection(current2 - preview2);
      drawNumber(preview2, -1, 1, 1, 64, 158, 24);
      setTurnDirection(preview3 - current3);
      drawNumber(preview3, -1, 0, 1, 64, 166, 24);
      uiSprites[1].palette = 0;
      int unitX = 64 + (uiSprites[1].charInfo[3] - 1);
      Sprite units = sprites[40];
      // Frame 56 is the metric speed unit and 55 the other one; the remaining rows use fixed unit
      // frames.
      units.drawFrame(graphics, busy ? 56 : 55, unitX, 142, 0);
      units.drawFrame(graphics, 57, unitX, 150, 0);
      units.drawFrame(graphics, 57, unitX, 158, 0);
      units.drawFrame(graphics, 58, unitX, 166, 0);
   }

   /**
    * The offset moves toward zero by frameDelta*3/4096 of itself, with that share clamped to
    * 0..4096, then by one more pixel so it reaches exactly zero instead of stalling. An offset of
    * 48 with frameDelta 100 gives 300*(-48)>>12 = -4, so 44, then 43.
    */
   private static void drawSpinColumn(boolean highlight) {
      accumA += Math.min(Math.max(frameDelta * 3, 0), 4096) * (0 - accumA) >> 12;
      if (accumA < 0) {
         ++accumA;
      } else if (accumA > 0) {
         --accumA;
      }

      // entries to the left of the selection; index 16 shows frame 36
      int x = 88 + accumA;
      int index;
      for (int frame = (index = cursorRows[0]) == 16 ? 36 : gridB[index]; x + sprites[40].frameWidth(frame, 0) > -24; frame = index == 16 ? 36 : gridB[index]) {
         sprites[40].drawFrame(graphics, frame, x, 0, 0);
         if (index != 16 && highlight && buffersB[index] != 0) {
            drawSymbolShadow(frame, x);
         }

         index--;
         x -= 24;
         if (index < 0) {
            index += 17;
         }
      }

      // entries to the right of the selection
      int nextX = 88 + accumA + 24;
      int next;
      if ((next = cursorRows[0] + 1) > 16) {
         next -= 17;
      }

      for (int frame = next == 16 ? 36 : gridB[next]; nextX + sprites[40].frameWidth(frame, 0) < 176; frame = next == 16 ? 36 : gridB[next]) {
         sprites[40].drawFrame(graphics, frame, nextX, 0, 0);
         if (next != 16 && highlight && buffersB[next] != 0) {
            drawSymbolShadow(frame, nextX);
         }

         nextX += 24;
         if (++next > 16) {
            next -= 17;
         }
      }

      sprites[37].drawFrame(graphics, 2, 176, 175, 1);
   }

   /**
    * The glow sits at the entry's right edge, at y 78.
    */
   private static void drawSymbolShadow(int frame, int x) {
      x += sprites[40].frameWidth(frame, 0);
      drawSymbolGlow(x, 78);
   }

   private static void drawSymbolGlow(int x, int y) {
      GameState.drawLayer(sprites[40], 3, x, y, (int)(clockMillis & 511L), 512);
   }

   /**
    * Slots are spaced 43 pixels apart from x 4, all on y 24. A slot with a bonus amount of zero or
    * more blinks between two frames on frameCounter2 parity under frame 51; otherwise, unless
    * buffersB is -1, a pulsing symbol is drawn 21 pixels to the right.
    */
   private static void drawReelStrip() {
      drawTitleImage();

      for (int i = 0; i < mode; i++) {
         int x = 4 + i * 43;
         int y = 24 + i * 0;
         if (activeSlots[i] >= 0) {
            sprites[40].paintFrameClip(graphics, 5, frameCounter2 & 1, x, y, 0);
            sprites[40].drawFrame(graphics, 51, x, y, 0);
         } else if (buffersB[i] != -1) {
            drawLeftSymbol(x + 21, y);
         }
      }

   }

   /**
    * An item is locked while curSlot is below animRows[item][1]. A locked item shows palette
    * index animPalettes[item].length, one past its last palette, and gets no overlay, and its
    * badge uses the badge sprite's last frame. Unlocked items take the palette from frames[0] and
    * the badge frame from frames[2], and frames[1] of 0 means no overlay, otherwise overlay frame
    * frames[1]-1.
    */
   private static void drawCardSprite(int item, byte[] frames, int x, int y, int anchor) {
      Sprite sprite = sprites[animDelays[item]];
      boolean unlocked = curSlot >= animRows[item][1];
      int overlayY = sprite.frameHeight(0, 0) + y;
      // Without the HCENTER bit the overlay sits one sprite width right of x, and with it one
      // width left.
      int overlayX = (anchor & 1) == 0 ? x + sprite.frameWidth(0, 0) : x - sprite.frameWidth(0, 0);
      if (animRows[item][5] >= 0) {
         Sprite badge = sprites[8];
         if (unlocked) {
            badge.palette = frames[2];
         } else {
            badge.palette = badge.paletteCount - 1;
         }

         badge.drawFrame(graphics, animRows[item][5], overlayX, overlayY, anchor);
         sprite = sprites[animDelays[item]];
      }

      if (unlocked) {
         sprite.palette = frames[0];
         sprite.drawFrame(graphics, 0, x, y, anchor);
         if (frames[1] == 0) {
            return;
         }

         Sprite overlay = sprites[animFlags[item]];
         overlay.palette = frames[1] - 1;
         overlay.drawFrame(graphics, 8, overlayX, overlayY, anchor);
      } else {
         sprite.palette = animPalettes[item].length;
         sprite.drawFrame(graphics, 0, x, y, anchor);
      }
   }

   /**
    * Locked items are redirected to slot animPalettes[item].length, the same locked slot
    * drawCardSprite uses. It returns true only when it called loadFrame, because the slot array,
    * the slot, or its first entry was missing.
    */
   private static boolean ensureSpriteLoaded(int item, int frame) {
      boolean loaded = false;
      Sprite sprite = sprites[animDelays[item]];
      if (curSlot < animRows[item][1]) {
         frame = animPalettes[item].length;
      }

      if (sprite.frames == null || sprite.frames[frame] == null || sprite.frames[frame][0] == null) {
         sprite.buildFrames(frame, 0, 0, -1);
         loaded = true;
      }

      return loaded;
   }

   /**
    * Covers slots 0 through animPalettes[item].length inclusive, which includes the locked slot,
    * so the next ensureSpriteLoaded reloads any of them.
    */
   private static void clearSpriteCache(int item) {
      Sprite sprite = sprites[animDelays[item]];
      if (sprite.frames != null) {
         for (int i = 0; i <= animPalettes[item].length; i++) {
            if (sprite.frames[i] != null) {
               sprite.frames[i][0] = null;
            }
         }
      }

   }

    /*
     * Drives the game's title, menu and text screens. It animates swaying particles that drift down a
     * vertical band and a strip of sprite frames that scrolls along the bottom edge. All state is
     * static and shared. When enterPending is set, a screen routine draws its fixed background once
     * between swapToBuffer and restoreBuffer and clears the flag; after that, each frame redraws
     * through drawTitleImage and animates on top. setupScroll must run before updateParticles or
     * drawParticles, and initReel before scrollReel or drawReel, because those calls read the arrays
     * and bounds that the setup fills.
     */

	/**
	 * A particle counts as inactive once its y reaches endX, so filling cellB with endX
	 * empties all 26 slots. scrollStep is the 12-bit fixed-point fall per 4096 time units: for 0
	 * to 204, (204<<12)/20480 gives 40.
	 */
	private static void setupScroll(final int startValue, final int endValue, final int interval) {
		GameCanvas2.hintCount = 0;
		GameCanvas2.hintIndex = 0;
		GameCanvas2.targetIndex = interval;
		GameCanvas2.spawnX = startValue;
		GameCanvas2.endX = endValue;
		GameCanvas2.scrollStep = (GameCanvas2.endX - GameCanvas2.spawnX << 12) / 20480;
		for (int slot = 0; slot < 26; ++slot) {
			GameCanvas2.cellB[slot] = GameCanvas2.endX;
		}
	}

	private static void updateParticles(final int elapsed) {
		if (GameCanvas2.targetIndex > 0) {
			GameCanvas2.hintIndex -= elapsed;
			GameCanvas2.targetIndex -= elapsed;
			// If the ring slot is still active, the countdown stays at or below zero and the spawn
			// is retried on every later call.
			if (GameCanvas2.hintIndex <= 0) {
				if (GameCanvas2.cellB[GameCanvas2.hintCount] >= GameCanvas2.endX) {
					GameCanvas2.cellA[GameCanvas2.hintCount] = DataReader.random(0, 176);
					GameCanvas2.cellB[GameCanvas2.hintCount] = GameCanvas2.spawnX;
					GameCanvas2.cellE[GameCanvas2.hintCount] = 0;
					GameCanvas2.hintIndex = 819;
					GameCanvas2.hintCount = (GameCanvas2.hintCount + 1) % 26;
				}
			}
		}
		for (int i = 0; i < 26; ++i) {
			if (GameCanvas2.cellB[i] < GameCanvas2.endX) {
				final int[] times;
				final int j = (times = GameCanvas2.cellE)[i] + elapsed;
				times[i] = j;
				// Each particle moves in segments. When one ends, its sway and fall are committed
				// to x and y, and a new random duration, sway and amplitude are picked.
				if (j > GameCanvas2.cellF[i]) {
					GameCanvas2.cellA[i] += GameCanvas2.cellC[i];
					GameCanvas2.cellB[i] += GameCanvas2.scrollStep * GameCanvas2.cellF[i] >> 12;
					GameCanvas2.cellF[i] = DataReader.random(4096, 12288);
					GameCanvas2.cellE[i] = 0;
					GameCanvas2.cellC[i] = DataReader.random(17, 88);
					final int[] swings = GameCanvas2.cellC;
					final int n = i;
					// Clearing the low bit keeps the sway even.
					swings[n] &= 0xFFFFFFFE;
					GameCanvas2.cellD[i] = DataReader.random(13, 29);
					// Particles in the right half of the 176-pixel width sway leftward, so the
					// motion bends back toward the middle.
					if (GameCanvas2.cellA[i] > 88) {
						GameCanvas2.cellC[i] = -GameCanvas2.cellC[i];
					}
				}
			}
		}
	}

	private static void drawParticles() {
		GameCanvas2.setClipRect(0, GameCanvas2.spawnX, 176, GameCanvas2.endX - GameCanvas2.spawnX);
		for (int i = 0; i < 26; ++i) {
			if (GameCanvas2.cellB[i] < GameCanvas2.endX) {
				// phase of the sway in the 2048-entry sine table (fixed point, 12 bits)
				final int s = 1024 * ((GameCanvas2.cellE[i] << 12) / GameCanvas2.cellF[i]) >> 12;
				// The drawn position adds a partial sway and bob to the committed x and y. The
				// linear term scrollStep*time>>12 equals the step updateParticles commits when
				// time reaches the duration, so the fall has no jump at segment boundaries.
				final int px = GameCanvas2.cellA[i] + ((4096 - DataReader.sineTable[s & 0x7FF] >> 1) * GameCanvas2.cellC[i] >> 12);
				final int py = GameCanvas2.cellB[i] + (DataReader.sineTable[512 - s & 0x7FF] * Math.abs(GameCanvas2.cellD[i]) >> 12) + (GameCanvas2.scrollStep * GameCanvas2.cellE[i] >> 12);
				int ti = GameCanvas2.cellE[i];
				// Positive sway plays the timed animation backwards.
				if (GameCanvas2.cellC[i] > 0) {
					ti = GameCanvas2.cellF[i] - ti;
				}
				GameState.drawLayer(GameCanvas2.sprites[44], 0, px, py, ti, GameCanvas2.cellF[i]);
			}
		}
	}

	private static void initReel() {
		GameCanvas2.reelIndex = 0;
		GameCanvas2.cellG = new int[4];
		GameCanvas2.exitY = 12;
		GameCanvas2.sprites[42].measure(GameCanvas2.cellG, GameCanvas2.animRows[GameCanvas2.reelIndex][4], 0, 0, 0);
		// Starting at minus the frame's width places the first entry just off the left edge. exitY
		// is the number of entries drawn, capped at 12.
		GameCanvas2.exitX = GameCanvas2.cellG[0] - GameCanvas2.cellG[2];
	}

	private static void scrollReel(final int elapsed) {
		// Large frame gaps are skipped rather than applied, so a stall does not jump the strip.
		// With elapsed 819 the strip moves 30*819>>12 = 5 pixels.
		if (elapsed > 819) {
			return;
		}
		GameCanvas2.exitX += 30 * elapsed >> 12;
		// Once the gap at the left exceeds 10 pixels, the previous entry (index wrapped into
		// 0..11) is prepended, and its width plus the 10-pixel gap is subtracted.
		if (GameCanvas2.exitX > 10) {
			--GameCanvas2.reelIndex;
			if (GameCanvas2.reelIndex < 0) {
				GameCanvas2.reelIndex += 12;
			}
			GameCanvas2.sprites[42].measure(GameCanvas2.cellG, GameCanvas2.animRows[GameCanvas2.reelIndex][4], 0, 0, 0);
			GameCanvas2.exitX -= GameCanvas2.cellG[2] - GameCanvas2.cellG[0] + 10;
			if (GameCanvas2.exitY < 12) {
				++GameCanvas2.exitY;
			}
		}
	}

	private static void drawReel() {
		int x = GameCanvas2.exitX;
		int idx = GameCanvas2.reelIndex;
		int n = GameCanvas2.exitY;
		// Frames are drawn left-aligned at x (subtracting bounds[0]) with y 175, each followed by
		// a 10-pixel gap, until the count runs out or x passes the screen width.
		while (n > 0 && x < 176) {
			final int frame = GameCanvas2.animRows[idx][4];
			GameCanvas2.sprites[42].measure(GameCanvas2.cellG, frame, 0, 0, 0);
			GameCanvas2.sprites[42].drawFrame(GameCanvas2.graphics, frame, x - GameCanvas2.cellG[0], 175, 0);
			x += GameCanvas2.cellG[2] - GameCanvas2.cellG[0] + 10;
			idx = (idx + 1) % 12;
			--n;
		}
	}

	private static boolean runMenu(final int slot) {
		if (GameCanvas2.enterPending) {
			GameCanvas2.cursorRows[slot] = 0;
			GameCanvas2.enterPending = false;
			GameCanvas2.swapToBuffer();
			GameCanvas2.setClipRect(0, 0, 176, 204);
			// The cursor rows are 14 pixels apart, matching the two options drawn at y 110 and
			// 124.
			GameCanvas2.setPosition(50, 110 + GameCanvas2.cursorRows[slot] * 14);
			GameCanvas2.drawBackground(true);
			GameCanvas2.drawTextById(102, 0, 18, 67, 6);
			GameCanvas2.drawTextById(100, 0, 50, 110, 6);
			GameCanvas2.drawTextById(101, 0, 50, 124, 6);
			GameCanvas2.drawLineCard(105, true);
			GameCanvas2.drawLineCard(107, false);
			GameCanvas2.restoreBuffer();
			GameCanvas2.setClipRect(0, 0, 176, 204);
		}
		GameCanvas2.setPositionDirect(50, 110 + GameCanvas2.cursorRows[slot] * 14);
		GameCanvas2.drawTitleImage();
		GameCanvas2.drawSymbolB(GameCanvas2.touchX, GameCanvas2.touchY, true, 0);
		GameCanvas2.scrollReel(GameCanvas2.frameDelta);
		GameCanvas2.drawReel();
		// A negative entry for key 13 returns true and resets the cursor. Otherwise
		// checkLineBoundary handles the two options.
		if (GameCanvas2.inputKeys[13] < 0) {
			GameCanvas2.cursorRows[slot] = 0;
			return true;
		}
		return GameCanvas2.checkLineBoundary(slot, 2, 1, 2, true);
	}

	private static void loadCurrentSprite() throws Exception {
		// A negative saveData2[4] selects sprite 37. An already loaded sprite is reused instead of
		// being loaded again.
		final int id = (GameCanvas2.saveData2[4] >= 0) ? GameCanvas2.animCols[GameCanvas2.saveData2[4]][0] : 37;
		GameCanvas2.activeSprite = ((GameCanvas2.sprites != null && GameCanvas2.sprites[id] != null) ? GameCanvas2.sprites[id] : GameCanvas2.loadLayer(id, true, 0, -1));
	}

	private static void drawHelp() {
		GameCanvas2.setClipRect(0, 0, 176, 204);
		GameCanvas2.graphics.setColor(0);
		GameCanvas2.fillClipped(0, 0, 176, 204);
		// The sprite is drawn at y 204, the bottom of the 176 by 204 screen area.
		GameCanvas2.activeSprite.drawFrame(GameCanvas2.graphics, 0, 0, 204, 0);
		if (GameCanvas2.dataD != null) {
			GameCanvas2.uiSprites[1].palette = 0;
			GameCanvas2.drawTextAlt(GameCanvas2.dataD, 1, 166, 102, 10);
		}
		GameCanvas2.drawTitleBar(88, 50);
	}

	private static void drawInfo() {
		GameCanvas2.setClipRect(0, 0, 176, 204);
		GameCanvas2.drawBackground(false);
		GameCanvas2.activeSprite.drawFrame(GameCanvas2.graphics, 0, 0, 204, 0);
		GameCanvas2.uiSprites[1].palette = 0;
		GameCanvas2.drawTextAlt(GameCanvas2.dataC, 1, 166, 102, 10);
		GameCanvas2.drawTitleBar(88, 50);
	}

	private static void drawTitleBar(int x, int y) {
		// The bar is centred on the given x: 50 pixels wide, 2 high, with a black outline one
		// pixel larger on each side. The saveData text is centred at the original x, just above
		// the bar.
		x -= 25;
		y--;
		GameCanvas2.graphics.setColor(0);
		GameCanvas2.graphics.drawRect(x - 1, y - 1, 51, 3);
		GameCanvas2.graphics.setColor(4737096);
		GameCanvas2.fillClipped(x, y, 50, 2);
		GameCanvas2.uiSprites[0].palette = 0;
		GameCanvas2.drawTextBytes(GameCanvas2.saveData, 0, x + 25, y - 1 - 2, 33);
	}

	private static void drawGauge(int x, int y, final int value, final int max) {
		x -= 25;
		y--;
		if (value > 0) {
			GameCanvas2.graphics.setColor(16711680);
			// The fill width is the percentage halved, so a full value fills the 50-pixel bar. For
			// value 30 and max 60: 3000/60/2 = 25 pixels.
			GameCanvas2.fillClipped(x, y, value * 100 / max / 2, 2);
		}
	}

	private static void loadStatusText() {
		GameCanvas2.dataD = wrapText(DataReader.getText(DataReader.random(75, 81)), 1, 106);
	}

	private static void runLevelFrame(final int id, final int tick) {
		if (GameCanvas2.enterPending) {
			if (GameCanvas2.dirty) {
				// The particles fill the whole 204-pixel height and spawn for 81920 time units,
				// giving a scrollStep of 40.
				GameCanvas2.setupScroll(0, 204, 81920);
			}
			GameCanvas2.swapToBuffer();
			GameCanvas2.setClipRect(0, 0, 176, 204);
			GameCanvas2.drawBackground(true);
			GameCanvas2.uiSprites[1].palette = 0;
			GameCanvas2.drawTextAlt(wrapText(DataReader.getText(id), 1, 134), 1, 67, 122, 3);
			GameCanvas2.restoreBuffer();
			GameCanvas2.enterPending = false;
		}
		GameCanvas2.setClipRect(0, 0, 176, 204);
		GameCanvas2.drawTitleImage();
		// The prompt shows during the first half of each 512 ms period of clockMillis, so it
		// blinks while the screen waits for a key.
		if (GameCanvas2.gameState == 0 && (GameCanvas2.clockMillis & 0x1FFL) <= 255L) {
			GameCanvas2.uiSprites[1].palette = 0;
			GameCanvas2.drawTextById(0, 1, 67, 192, 33);
		}
		GameCanvas2.drawParticles();
		if (GameCanvas2.gameState == 0) {
			GameCanvas2.updateParticles(tick);
		}
		// A key press only moves to state 1. The state is saved on the next frame, and the screen
		// changes one frame after that, to 14 when entered from the menu and 19 otherwise.
		if (GameCanvas2.gameState == 0) {
			if (GameCanvas2.isAnyKeyReleased()) {
				GameCanvas2.gameState = 1;
			}
		} else if (GameCanvas2.gameState == 1) {
			GameCanvas2.persistState(true);
			GameCanvas2.gameState = 2;
		} else {
			GameCanvas2.setState(GameCanvas2.fromMenu ? 14 : 19);
		}
	}

	private static void updateSoundFlag() {
		// Any nonzero selectedIndex sets busy.
		GameCanvas2.busy = (GameCanvas2.selectedIndex != 0);
	}

    /*
     * Runs the whole game as one state machine. updateScene is called once per frame and switches on
     * lives; each case draws its screen, reads inputKeys, and moves on through setState or
     * setStateAndReturn. Almost all state lives in shared static fields. enterPending and dirty
     * mark the first frame of a state, and gameState, cursorIndex3 and focusTimer count the stages of
     * work spread over several frames. lineLocked marks a menu layer that must be redrawn into the
     * offscreen buffer between swapToBuffer and restoreBuffer. Time is kept in frameDelta units of
     * 4096 per second, so every timer compares against multiples of 4096.
     *
     * Every field is static, so the class holds one game at a time. Menu states reuse general fields
     * such as mode, activeSlots, buffersB and indexBuffer, with a different meaning on each screen.
     */

	// Runs one frame of the current state.
	private static void updateScene() throws Exception {
		// Example: difficultyLevel 50 gives (50 << 12) / 1000 = 204, about 0.05 s. On firstFrame the
		// measured time is ignored and 204 is used, so a long gap before that frame does not
		// advance timers by the whole gap.
		frameDelta = firstFrame ? 204 : (difficultyLevel << 12) / 1000;
		// The state is saved in pendingScreen so that case 35 can return to it after the music
		// restarts.
		if (lives >= 40 && (firstFrame || inputKeys[14] < 0)) {
			DataReader.stopSound(0);
			pendingScreen = lives;
			setState(36);
			clearKeys();
		}
		switch (lives) {
		// Exit sequence over several frames: clear the screen and load sounds if needed, then
		// persist state, then wait for sound channel 0 to fall silent before calling
		// setState(-1).
		case 0:
			if (gameState == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 204);
				if (DataReader.soundState[0] < 7)
					DataReader.loadSounds();
				gameState++;
				return;

			}
			if (gameState == 1) {
				persistState(true);
				gameState++;
				return;

			}
			if (gameState == 2) {
				// Stage 2 repeats on every frame until channel 0 stops playing.
				if (!DataReader.isPlaying(0)) {
					gameState++;
					return;
				}
				return;

			}
			// While flagFQ is set, the state stays here and returns on every frame.
			if (!flagFQ)
				setState(-1);
			return;

		// The first frame only clears the screen; the loading runs when gameState is 1, so a
		// black frame is shown before the slow work.
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 204);
			if (gameState == 1) {
				initGame();
				DataReader.openPack("/4");
				// The pixel buffers are sized from this image, so the centring offsets computed
				// below are zero and gridY holds it unshifted; image 1, loaded later, is
				// centred in the same frame.
				Image image = DataReader.loadImage(0);
				spareValue = image.getWidth();
				cursorColumn = image.getHeight();
				gridX = new int[spareValue * cursorColumn];
				gridY = new int[spareValue * cursorColumn];
				int offsetX = spareValue - image.getWidth() >> 1;
				int offsetY = cursorColumn - image.getHeight() >> 1;
				readPixels(image, gridY, offsetX + offsetY
						* spareValue, spareValue, 0, 0, image
						.getWidth(), image.getHeight());
				gridSize = new int[spareValue * cursorColumn];
				colorCount = 0;
				// The palette arrays hold 256 entries, which bounds the number of distinct
				// (target, source) colour pairs the two images may produce.
				cellCols = new int[256];
				cellRows = new int[256];
				cellFlags = new int[256];
				System.gc();
				setState(2);
			}
			gameState++;
			return;

		// Startup sequence: stage 0 clears, stages 1 to 3 reveal image 0 in bands, stage 4 builds
		// the fade palette and waits, stage 5 cross-fades to image 1, and later stages load
		// resources while image 1 stays on screen.
		case 2: {
			if (firstFrame) {
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
			}
			if (gameState == 0) {
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
				lastItem = 0;
				gameState++;
				return;

			}
			if (gameState <= 3) {
				// the logo is revealed in three bands, alternating direction
				boolean fromLeft = (gameState & 1) == 0;
				// Example: cursorColumn 50 gives bands of 16 rows, and the third band takes the
				// remaining 50 - 32 = 18 rows.
				int bandHeight = cursorColumn / 3;
				int left = 176 - spareValue >> 1;
				int top = 204 - cursorColumn >> 1;
				// Each band lasts 819 units, about 0.2 s; progress is the fraction done scaled to
				// 4096, so revealWidth grows from 0 to spareValue.
				lastItem += frameDelta;
				int progress = (lastItem << 12) / 819;
				if (progress > 4096)
					progress = 4096;
				int bandTop = (gameState - 1) * bandHeight;
				int bandRows = gameState == 3 ? cursorColumn
						- bandTop : bandHeight;
				int revealWidth = progress * spareValue >> 12;
				// Stages 1 and 3 grow from the right edge, stage 2 from the left.
				int revealX = fromLeft ? 0 : spareValue - revealWidth;
				// On firstFrame the rows above bandTop, which are already fully revealed, are
				// drawn again in a single call.
				if (firstFrame)
					graphics.drawRGB(gridY, 0, spareValue,
							left, top, spareValue, bandTop,
							false);
				graphics.drawRGB(gridY, bandTop
						* spareValue + revealX, spareValue, left + revealX, top
						+ bandTop, revealWidth, bandRows, false);
				if (lastItem > 819) {
					gameState++;
					lastItem = 0;
					return;
				}
				return;
			}
			if (gameState == 4) {
				// The palette is built once, on the first frame of stage 4, while lastItem is
				// still 0.
				if (lastItem == 0) {
					backgroundImage = DataReader.loadImage(1);
					DataReader.closePack();
					int offsetX = spareValue - backgroundImage.getWidth() >> 1;
					int offsetY = cursorColumn - backgroundImage.getHeight() >> 1;
					readPixels(backgroundImage, gridX, offsetX
							+ offsetY * spareValue, spareValue, 0,
							0, backgroundImage.getWidth(),
							backgroundImage.getHeight());
					// build a palette of (target, source) colour pairs for the cross-fade
					for (int pixel = 0; pixel < spareValue * cursorColumn; pixel++) {
						boolean found = false;
						int entry = 0;
						// Linear search over the pairs found so far. Each pixel stores its pair
						// index, so the fade blends each distinct pair once instead of each pixel.
						for (; entry < colorCount; entry++) {
							if (cellCols[entry] == gridX[pixel]
									&& cellRows[entry] == gridY[pixel]) {
								found = true;
								break;
							}
						}

						if (found)
							gridSize[pixel] = entry;
						else {
							cellCols[colorCount] = gridX[pixel];
							cellRows[colorCount] = gridY[pixel];
							gridSize[pixel] = colorCount;
							colorCount++;
						}
					}

				}
				lastItem += frameDelta;
				// Stage 4 holds the finished image for 2048 units, half a second.
				if (lastItem > 2048) {
					lastItem = 0;
					gameState++;
					return;
				}
				return;
			}
			if (gameState == 5) {
				// alpha rises from 0 to 256 over 2457 units (about 0.6 s); at lastItem 1228 it
				// is 127, halfway along the ramp.
				int alpha = (lastItem << 8) / 2457;
				if (alpha > 256)
					alpha = 256;
				for (int entry = 0; entry < colorCount; entry++)
					cellFlags[entry] = blendColor(
							cellCols[entry],
							cellRows[entry], alpha);
				int pixelCount = cursorColumn * spareValue;
				// buttonIds must hold at least spareValue * cursorColumn entries; it is filled from
				// the blended palette and wrapped in a new RGB image on each frame.
				for (int pixel = 0; pixel < pixelCount; pixel++)
					buttonIds[pixel] = cellFlags[gridSize[pixel]];
				bufferImage = Image.createRGBImage(buttonIds, spareValue,
						cursorColumn, false);
				graphics.drawImage(bufferImage, 176 - spareValue >> 1,
						204 - cursorColumn >> 1, 20);
				lastItem += frameDelta;
				if (lastItem >= 2457) {
					// When the fade ends, all fade buffers are dropped and cursorIndex3 restarts at 0
					// for the loading stages.
					gameState++;
					gridY = null;
					gridX = null;
					gridSize = null;
					cellCols = null;
					cellRows = null;
					cellFlags = null;
					bufferImage = null;
					cursorIndex3 = 0;
					lastItem = 0;
					System.gc();
					return;
				}
				return;
			}
			// From stage 6 on, image 1 is redrawn centred on every frame while one cursorIndex3 runs
			// per frame, so the screen keeps updating between slow loads.
			lastItem += frameDelta;
			int logoX = (spareValue - backgroundImage.getWidth() >> 1) + (176 - spareValue >> 1);
			int logoY = (cursorColumn - backgroundImage.getHeight() >> 1) + (204 - cursorColumn >> 1);
			setClipRect(0, 0, 176, 204);
			graphics.setColor(0);
			fillClipped(0, 0, 176, 204);
			graphics.drawImage(backgroundImage, logoX, logoY, 20);
			// Steps 0 and 13 load nothing. Each openPack is followed by loads from that pack and a
			// later closePack (steps 2 to 4, 5 to 6, 8 to 12), so the steps must stay in this
			// order.
			switch (cursorIndex3) {
			case 1:
				releaseBuffers();
				persistState(false);
				break;

			case 2:
				DataReader.openPack("/1");
				break;

			case 3:
				DataReader.loadData(0, -1, -1);
				break;

			case 4:
				loadCharMaps();
				DataReader.closePack();
				break;

			case 5:
				DataReader.openPack("/3");
				break;

			case 6:
				DataReader.loadBank(2);
				DataReader.closePack();
				break;

			case 7:
				bufferImage = Image.createImage(176, 204);
				bufferGraphics = bufferImage.getGraphics();
				break;

			case 8:
				DataReader.openPack("/5");
				break;

			case 9:
				loadSprite(0, 1);
				uiSprites[1].buildFrames(0, 0, -1, -1);
				uiSprites[1].finishBuild();
				break;

			case 10:
				loadSprite(1, 0);
				uiSprites[0].buildFrames(0, 0, -1, -1);
				uiSprites[0].finishBuild();
				break;

			case 11:
				loadCurrentSprite();
				break;

			case 12:
				loadSpriteSet(41, true);
				DataReader.closePack();
				break;

			default:
				break;
			}
			// cursorIndex3 stops advancing at 14. lastItem has been counting since the fade ended,
			// so image 1 stays up for at least 8192 units (2 s), load time included.
			if (cursorIndex3 <= 13) {
				cursorIndex3++;
				return;
			}
			if (lastItem > 8192) {
				// A stored index of 6 or more lies outside the six languages and is treated as
				// unset.
				if (selectedIndex >= 6)
					selectedIndex = -1;
				if (selectedIndex == -1) {
					// The first two letters of the locale, upper-cased, pick the language; BR and
					// PT both map to index 5, and an unmatched prefix leaves -1.
					String locale = DataReader.getLocale();
					String prefix = locale.substring(0, 2).toUpperCase();
					if (prefix.compareTo("EN") == 0)
						selectedIndex = 0;
					if (prefix.compareTo("FR") == 0)
						selectedIndex = 3;
					if (prefix.compareTo("IT") == 0)
						selectedIndex = 4;
					if (prefix.compareTo("DE") == 0)
						selectedIndex = 1;
					if (prefix.compareTo("ES") == 0)
						selectedIndex = 2;
					if (prefix.compareTo("BR") == 0 || prefix.compareTo("PT") == 0)
						selectedIndex = 5;
					if (selectedIndex != -1)
						updateSoundFlag();
				}
				int nextScreen;
				// With no known language the player chooses on screen 9, starting at index 0.
				// Otherwise text bank 24 + selectedIndex is loaded and loading state 10 runs with
				// 12 as its return.
				if (selectedIndex == -1) {
					selectedIndex = 0;
					nextScreen = 9;
				} else {
					saveData = DataReader.getText(24 + selectedIndex);
					nextScreen = 10;
				}
				setStateAndReturn(nextScreen, 12);
				backgroundImage = null;
				return;
			}
			return;
		}

		// Prepares the loading visuals and hands over to state 11 with 4 as its return.
		case 3:
			if (DataReader.soundState[0] == 0)
				DataReader.stopSound(0);
			loadCurrentSprite();
			loadStatusText();
			drawHelp();
			backImage = null;
			setStateAndReturn(11, 4);
			return;

		// Loading loop: one runLoadStep per frame under a 16-step bar; when it reports completion,
		// the link screen 6 follows.
		case 4:
			if (firstFrame) {
				DataReader.closePack();
				unloadScreen();
				System.gc();
			}
			if (enterPending) {
				confirmAvailable = false;
				gameState = 0;
				drawHelp();
				enterPending = false;
			}
			// The bar is drawn before the step runs, so it shows the steps completed so far.
			drawGauge(88, 50, gameState, 16);
			if (runLoadStep(gameState))
				setState(6);
			else
				gameState++;
			return;

		// Takes two frames. The first only draws and sets gameState to 1; the second unloads
		// the screen and goes through loading state 10 back to the menu state 14.
		case 5:
			drawHelp();
			if (gameState == 1) {
				unloadScreen();
				System.gc();
				setStateAndReturn(10, 14);
				return;
			}
			gameState = 1;
			return;

		case 6: {
			boolean left = inputKeys[3] < 0
					|| inputKeys[3] < 0;
			boolean right = inputKeys[4] < 0
					|| inputKeys[4] < 0;
			boolean up = inputKeys[1] < 0
					|| inputKeys[1] < 0;
			boolean down = inputKeys[2] < 0
					|| inputKeys[2] < 0;
			// The category is read before left or right is handled, so a category change is drawn
			// on the next frame, with flagFJ set for that redraw.
			byte category = dataE[cursorC];
			if (enterPending) {
				flagFJ = true;
				enterPending = false;
			}
			drawMenuState(category);
			if (lengthB > 1)
				drawClouds();
			// Left and right cycle through the categories with wrap-around and put the cursor back
			// at the top.
			if (left) {
				cursorC--;
				if (cursorC < 0)
					cursorC = lengthB - 1;
				cursorB = 0;
				flagFJ = true;
			}
			if (right) {
				cursorC++;
				if (cursorC >= lengthB)
					cursorC = 0;
				cursorB = 0;
				flagFJ = true;
			}
			// Only categories 2 and 3 hold lists, of lengthC and byteFlag entries; the
			// cursor is clamped at the ends, not wrapped.
			if (category == 2 || category == 3) {
				if (down) {
					int itemCount = category == 2 ? lengthC : byteFlag;
					if (cursorB < itemCount - 1)
						cursorB++;
				}
				if (up && cursorB > 0)
					cursorB--;
			}
			if (inputKeys[5] < 0
					|| inputKeys[14] < 0) {
				String url = null;
				// Maps category to URL index: 2 reads menuLabels[4 + dataF[cursor]], 3 reads
				// menuLabels[8 + dataG[cursor]], 4 and 5 map to entries 2 and 3, and any other
				// category uses its own number. A null entry opens nothing.
				switch (category) {
				case 2:
					url = menuLabels[4
					                 + dataF[cursorB]];
					break;

				case 3:
					url = menuLabels[8
					                 + dataG[cursorB]];
					break;

				case 4:
					url = menuLabels[2];
					break;

				case 5:
					url = menuLabels[3];
					break;

				default:
					url = menuLabels[category];
					break;
				}
				if (url != null) {
					noKey = url;
					setState(7);
				}
			}
			if (inputKeys[13] < 0) {
				setState(5);
				return;
			}
			return;
		}

		// Confirmation for noKey, drawn once. Back returns at once; select calls openUrl and
		// then breaks out of the switch into the gotoPreviousState call at the end of the
		// method.
		case 7:
			if (enterPending) {
				drawGradient(0, 136);
				graphics.drawImage(backgroundImage, 88, 5, 17);
				uiSprites[0].palette = 0;
				drawTextAlt(DataReader.getText(25), 0, 88, 102
						- uiSprites[0].charInfo[1], 33);
				drawTextById(26, 0, 88, 102, 17);
				drawBackdropLayers(true);
				enterPending = false;
			}
			if (inputKeys[13] < 0)
				gotoPreviousState();
			if (inputKeys[5] >= 0 && inputKeys[14] >= 0)
				return;
			openUrl(noKey);
			break;

		// Rebuilds the offscreen buffer and reloads bank 2 one step per frame under a 4-step bar,
		// then opens language screen 9 with 16 as its return.
		case 8:
			if (firstFrame) {
				DataReader.unloadBank();
				bufferImage = null;
				bufferGraphics = null;
				System.gc();
				gameState = 0;
			}
			if (gameState == 0) {
				drawHelp();
				gameState++;
			} else if (gameState == 1) {
				backImage = null;
				// The help image is dropped and memory collected before the full-screen buffer is
				// allocated, so the old image is released first.
				System.gc();
				bufferImage = Image.createImage(176, 204);
				bufferGraphics = bufferImage.getGraphics();
				gameState++;
			} else if (gameState == 2) {
				DataReader.openPack("/3");
				DataReader.loadBank(2);
				DataReader.closePack();
				gameState++;
			} else if (gameState == 3)
				setStateAndReturn(9, 16);
			drawGauge(88, 50, gameState, 4);
			return;

		// Language chooser: the six entries are drawn once into the buffer. Up and down wrap over
		// the six languages, and the captions for the highlighted one are drawn on every frame.
		case 9:
			if (enterPending) {
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
				for (int row = 0; row < 6; row++)
					drawTextById(18 + row, 0, 60, 67 + 14 * row, 6);

				restoreBuffer();
				enterPending = false;
				needsRedraw = false;
				if (dirty)
					playerLevel = selectedIndex;
			}
			setPosition(60, 67 + 14 * selectedIndex);
			drawTitleImage();
			drawTextById(0 + selectedIndex, 0, 88, 20, 17);
			drawTextById(6 + selectedIndex, 0, 175, 203, 40);
			// Coming from startup (cursorIndex 2), the third caption and the back key are both
			// inactive; they work only when the screen is entered from elsewhere.
			if (cursorIndex != 2)
				drawTextById(12 + selectedIndex, 0, 0, 203, 36);
			drawSymbolB(touchX, touchY, true, 0);
			if (inputKeys[1] < 0) {
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = selectedIndex + 6;
			}
			if (inputKeys[2] < 0) {
				selectedIndex++;
				if (selectedIndex >= 6)
					selectedIndex = selectedIndex - 6;
			}
			// Back restores the language active on entry and confirms it, so the text bank is
			// reloaded unchanged.
			if (cursorIndex != 2 && inputKeys[13] < 0) {
				selectedIndex = playerLevel;
				needsRedraw = true;
			}
			if (inputKeys[5] < 0 || inputKeys[14] < 0)
				needsRedraw = true;
			// Confirming reloads the text bank, frees the menu bank and buffer, and moves through
			// loading state 10 to deviceMode; sound flags are updated only on the run from startup.
			if (needsRedraw) {
				if (cursorIndex == 2)
					updateSoundFlag();
				dataD = null;
				saveData = DataReader.getText(24 + selectedIndex);
				DataReader.unloadBank();
				bufferImage = null;
				bufferGraphics = null;
				setStateAndReturn(10, deviceMode);
				return;
			}
			return;

		// Loading screen used between sections. Stage 0 clears the screen or draws the help image.
		// Stage 1 loads the help sprite from pack /5 when it is absent. Stage 2 runs
		// loadNextResource once per frame under a 28-step bar.
		case 10:
			if (firstFrame) {
				focusTimer = 0;
				DataReader.closePack();
				releaseResources();
				backImage = null;
				System.gc();
				gameState = 0;
			}
			if (gameState == 0) {
				if (activeSprite == null) {
					setClipRect(0, 0, 176, 204);
					graphics.setColor(0);
					fillClipped(0, 0, 176, 204);
					gameState = 1;
					return;
				}
				drawHelp();
				gameState = 2;
				return;
			}
			if (gameState == 1) {
				if (activeSprite == null) {
					DataReader.openPack("/5");
					loadCurrentSprite();
					DataReader.closePack();
				}
				drawHelp();
				focusTimer = 0;
				gameState++;
				return;
			}
			if (gameState == 2) {
				// enterPending is still set from entering this state, so the first frame of stage
				// 2 drops activeSprite and resets the load counters.
				if (enterPending) {
					activeSprite = null;
					System.gc();
					cursorIndex3 = 0;
					focusTimer = 0;
					enterPending = false;
				}
				drawGauge(88, 50, cursorIndex3, 28);
				// The music follows the destination: sound 1 for results state 28, none for 12 and
				// 16, sound 0 otherwise. confirmAvailable is left unset only when the destination
				// is 12.
				if (loadNextResource()) {
					if (deviceMode == 28)
						DataReader.playSound(1, 0, 1);
					else if (deviceMode != 12 && deviceMode != 16)
						DataReader.playSound(0, 0, 1);
					if (deviceMode != 12)
						confirmAvailable = true;
					clearKeys();
					gotoReturnState();
					// bossDefeated tells the next menu it was reached through a load; case 14
					// passes it to shuffleSlots and then clears it.
					bossDefeated = true;
					return;
				}
			}
			return;

		// Holds a static screen (drawInfo before a race, drawHelp otherwise) until sound channel 0
		// stops. After that, gameState is 1 and loading data is freed and the volume applied on
		// every frame; this case itself makes no state change.
		case 11:
			if (deviceMode == 33)
				drawInfo();
			else
				drawHelp();
			if (gameState == 1) {
				releaseResources();
				gotoReturnState();
				return;
			}
			if (!DataReader.isPlaying(0)) {
				gameState++;
				return;
			}
			return;

		// Sound prompt: two options 15 pixels apart below wrapped text 103. Confirming stores
		// dirty2 as the choice of row 1, saves progress and moves on to state 13.
		case 12:
			if (enterPending) {
				cursorRows[0] = 0;
				setPosition(48, 102 + cursorRows[0] * 15);
			}
			setClipRect(0, 0, 176, 204);
			graphics.setColor(0);
			fillClipped(0, 0, 176, 204);
			uiSprites[0].palette = 0;

			drawTextAlt(wrapText(DataReader.getText(103), 0, 88), 0, 88, 72, 3);

			for (int option = 0; option < 2; option++) {
				int optionY = 102 + option * 15;
				drawTextById(100 + option, 0, 78, optionY, 6);
				if (option == cursorRows[0])
					setPositionDirect(78, optionY);
			}

			drawLineCard(105, true);
			drawSymbolB(touchX, touchY, true, 0);
			enterPending = false;
			lineLocked[0] = false;
			if (checkLineBoundary(0, 2, 1, 2, true)) {
				dirty2 = cursorRows[0] == 1;
				applySoundVolume();
				DataReader.playSound(0, 0, 1);
				confirmAvailable = true;
				setState(13);
				return;
			}
			return;

		case 13:
			if (enterPending) {
				enterPending = false;
			}
			if (gameState == 0) {
				setClipRect(0, 0, 176, 204);
				graphics.drawImage(bufferImage, 0, 0, 0);
				graphics.drawImage(frameImageB, 0, 5, 0);
				graphics.drawImage(frameImageC, backImage.getWidth(),
						backImage.getHeight(), 40);
				graphics.drawImage(frameImageD, 88, 204, 33);
				// The caption blinks with a 512 ms period: it is drawn while the low nine bits of
				// clockMillis are at most 255.
				if ((clockMillis & 0x1ffL) <= 255L)
					drawTextById(0, 0, 88, 189, 33);
				// Any key leads to the main menu, state 14.
				if (isAnyKeyReleased()) {
					setState(14);
					return;
				}
			}
			return;

		// Main menu; the cheat sequence is checked before drawing.
		case 14: {
			// The expected key is tested before isAnyKeyReleased, so the right key advances progress
			// and any other key resets it; completing the sequence toggles flagFs.
			if (inputKeys[activeRows[menuIndexB]] < 0)
				menuIndexB++;
			else if (isAnyKeyReleased())
				menuIndexB = 0;
			if (menuIndexB == activeRows.length) {
				menuIndexB = 0;
				flagFs = !flagFs;
			}
			// With cheats on, key 8 sets the maximum total score, derives the rank from it and
			// forces a redraw.
			if (flagFs && inputKeys[8] < 0) {
				curLevel = 99999999;
				curSlot = levelForScore(curLevel);
				enterPending = true;
			}
			// Two item lists share this state, picked by flagFI; the new-content marker is
			// drawn only with the secondary list.
			int[] items = flagFI ? colorTable : enemyYPositions;
			if (enterPending) {
				if (dirty)
					enterNode(flagFI ? 0 : 14);
				setPosition(0, 0 + cursorRows[0] * 14);
				enterPending = false;
				shuffleSlots(items.length, bossDefeated);
				gameState = 0;
				bossDefeated = false;
				swapToBuffer();

				setClipRect(0, 0, 176, 204);
				drawBackground(true);
				restoreBuffer();
			}
			setClipRect(0, 0, 176, 204);
			// Stage 0 plays the entry animation into the buffer. A frame of 4096 units (one
			// second) or longer is not passed to advanceSlotTimer. When it reports done, the side
			// panels are drawn and stage 1 begins.
			if (gameState == 0) {
				swapToBuffer();
				if (frameDelta < 4096 && advanceSlotTimer(frameDelta)) {
					setClipRect(0, 0, 176, 204);
					drawSidePanels(true, true);
					gameState++;
				}

				uiSprites[0].palette = 0;

				for (int row = 0; row < items.length; row++) {
					setSlotClip(row, 67 + row * 14 - 7, 14);
					Sprite sprite;
					if (items[row] == 8)
						sprite = uiSprites[0];
					else
						sprite = uiSprites[0];
					sprite.palette = items[row] != 8 ? 0 : 1;

					drawTextById(items[row], 0, 18, 67 + row * 14, 6);
					// The width of item 8's label places the new-content marker 5 pixels to its
					// right.
					if (items[row] == 8) {
						coinCount = 18 + Sprite.textWidth + 5;
						gemCount = 67 + row * 14;
					}
				}

				restoreBuffer();
				drawTitleImage();
				for (int row = 0; row < items.length; row++)
					drawSlotTile(row, 67 + row * 14);

				lineLocked[0] = true;
			}
			// Stage 1 is interactive: the pointer follows cursorRows[0], and a confirm passes the
			// row to followLink.
			if (gameState == 1) {
				setPositionDirect(18, 67 + cursorRows[0] * 14);
				drawTitleImage();
				drawSymbolB(touchX, touchY, true, 0);
				if (hasSave && !flagFI)
					drawLeftSymbol(coinCount, gemCount);
				scrollReel(frameDelta);
				drawReel();
				if (checkLineBoundary(0, items.length, 1, 2, true))
					followLink(cursorRows[0]);
			}
			lineLocked[0] = false;
			return;
		}

		// Sub-dialog: when runMenu(1) reports a press, followLink acts on cursorRows[1].
		case 15:
			if (runMenu(1)) {
				followLink(cursorRows[1]);
				return;
			}
			return;

		// Options list. Rows 0 and 1 show their current value after the label. Row 2 leads through
		// states 11 and 8 to language screen 9, which returns here; row 3 asks for a reset on
		// screen 27.
		case 16:
			if (enterPending) {
				if (dirty) {
					cursorRows[1] = 0;
					// When entered from loading state 10, the menu path is replayed through
					// followLink (2 or 3, by flagFI) and the cursor is placed on row 2,
					// the row that led away from this menu.
					if (cursorIndex == 10) {
						int action;
						if (flagFI) {
							enterNode(0);
							action = 2;
						} else {
							enterNode(14);
							action = 3;
						}
						followLink(action);
						cursorRows[1] = 2;
					}
					bossDefeated = false;
					setPosition(18, 92 + cursorRows[1] * 14);
					if (DataReader.soundState[0] == 0)
						DataReader.stopSound(0);
					mode = (byte) dataD2.length;
					swapToBuffer();
					setClipRect(0, 0, 176, 204);

					drawBackground(true);
					uiSprites[0].palette = 0;

					drawTextById(5, 0, 18, 67, 6);
					for (int row = 0; row < mode; row++) {
						drawTextById(dataD2[row], 0, 18, 92 + row * 14, 6);
						// indexBuffer keeps each label's width, so the value text can be drawn right
						// after it.
						indexBuffer[row] = Sprite.textWidth;
					}

					drawSidePanels(true, true);
					restoreBuffer();
				}

				enterPending = false;
				lineLocked[1] = true;
			}
			drawTitleImage();
			for (int row = 0; row < mode; row++) {
				// Row 0 shows text 18 + bonusRow while sound is on and 22 when it is off; row 1
				// shows 43 or 44 according to busy.
				int valueText = -1;
				if (row == 0)
					valueText = dirty2 ? 18 + bonusRow : 22;
				else if (row == 1)
					valueText = busy ? 43 : 44;
				if (valueText != -1) {

					drawTextBytes(DataReader.getText(valueText), 0, 18
							+ indexBuffer[row], 92 + row * 14, 6);
				}
			}

			setPositionDirect(18, 92 + cursorRows[1] * 14);
			drawSymbolB(touchX, touchY, true, 0);
			scrollReel(frameDelta);
			drawReel();
			// handleButtonPress returns whether the row changed, which schedules a redraw of this
			// level.
			lineLocked[1] = handleButtonPress(cursorRows[1]);
			if (checkLineBoundary(1, mode, 1, 2, true))
				if (cursorRows[1] == 2) {
					loadCurrentSprite();
					loadStatusText();
					backImage = null;
					setStateAndReturn(11, 8);
				} else if (cursorRows[1] == 3)
					setState(27);
			if (inputKeys[13] < 0) {
				DataReader.playSound(0, 0, 1);
				returnToPreviousNode();
				return;
			}
			return;

		// Help pages, turned with keys 3 and 4; an arrow appears only on a side where another page
		// exists.
		case 17:
			if (enterPending) {
				if (dirty) {
					cursorRows[0] = 0;
					if (DataReader.soundState[0] == 0)
						DataReader.stopSound(0);
				}
				lineLocked[0] = true;
				enterPending = false;
				setClipRect(0, 0, 176, 204);
				needsRedraw = false;
			}
			if (lineLocked[0]) {
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				drawBackground(false);
				sprites[40].drawFrame(graphics, 0, 88, 0, 0);
				sprites[40].drawFrame(graphics, 1, 88, 204, 0);
				uiSprites[0].palette = 1;
				drawTextById(6, 0, 2, 3, 20);
				uiSprites[0].palette = 0;
				drawSidePanels(true, true);

				drawTextAlt(wrapText(DataReader.getText(frameCounts[cursorRows[0]]), 0,
						126), 0, 88, 102, 3);

				restoreBuffer();
				lineLocked[0] = false;
			}
			drawTitleImage();
			if (cursorRows[0] != 0)
				drawSymbolA(10, 97, true, 1);
			if (cursorRows[0] != frameCounts.length - 1)
				drawSymbolA(165, 97, true, 0);
			checkLineBoundary(0, frameCounts.length, 3, 4, false);
			if (inputKeys[13] < 0) {
				needsRedraw = true;
				returnToPreviousNode();
				DataReader.playSound(0, 0, 1);
				return;
			}
			return;

		// Credits: text banks 286 to 341 scroll up one pixel per frame through a ring of 198
		// buffer rows, eighteen lines of 11 pixels.
		case 18: {
			if (enterPending) {
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
				sprites[40].drawFrame(graphics, 0, 88, 0, 0);
				sprites[40].drawFrame(graphics, 1, 88, 204, 0);
				uiSprites[0].palette = 1;
				drawTextById(7, 0, 2, 2, 20);
				drawSidePanels(true, true);
				enterPending = false;
				if (dirty) {
					swapToBuffer();
					setClipRect(0, 0, 176, 204);
					graphics.setColor(0);
					fillClipped(0, 0, 176, 204);
					restoreBuffer();

					mapOffset = -1;
					mapHeight = 286;
					mapWidth = 0;
					enemyData = DataReader.getText(mapHeight);
					if (DataReader.soundState[0] == 0)
						DataReader.stopSound(0);
					String version = GloftASP3.instance.getAppProperty("MIDlet-Version");
					if (version == null || version.length() == 0)
						version = "0.0.0";
					appVersionBytes = version.getBytes();
				}
			}
			// the credits scroll through the offscreen buffer one 11 pixel line at a time
			int scroll = (mapOffset + 1) % 198;
			int line = scroll / 11;
			// A new line starts exactly when scroll reaches a multiple of 11. The next text line
			// is then rendered into buffer rows from line * 11, which are still hidden below the
			// window.
			if (mapOffset / 11 != line) {
				// When a bank runs out, the next id is loaded, and bank 287 gets the app version
				// appended. Past 341 no text is loaded, but the id still rises once per line, so
				// reaching 361 after about twenty blank lines ends the credits.
				if (mapWidth >= enemyData.length) {
					mapHeight++;
					if (mapHeight <= 341) {
						enemyData = null;
						byte[] text = DataReader.getText(mapHeight);
						if (mapHeight == 287)
							text = concatBytes(text,
									appVersionBytes);
						enemyData = text;
						mapWidth = 0;
					}
				}
				swapToBuffer();
				int lineY = line * 11;
				fillClipped(0, lineY, 176, 11);
				if (mapHeight <= 341) {
					int lineStart;
					// Leading spaces are skipped, the line is broken to fit 166 pixels, and
					// textStart and textEnd limit drawTextBytes to that slice; the increment
					// afterwards steps over the break character.
					for (lineStart = mapWidth; lineStart < enemyData.length && enemyData[lineStart] == 32; lineStart++) ;
					mapWidth = findLineBreak(enemyData, 1, lineStart, 166);
					Sprite.textStart = lineStart;
					Sprite.textEnd = mapWidth;

					drawTextBytes(enemyData, 1, 88, lineY + uiSprites[1].charInfo[1],
							17);
					Sprite.textStart = -1;
					Sprite.textEnd = -1;
					mapWidth++;
				}
				restoreBuffer();
			}
			mapOffset = scroll;
			// Two blits show the ring. Example: scroll 50 shows buffer rows 89 to 197 at y 16 to
			// 124, then rows 0 to 49 at y 125 to 174; rows 50 to 88 stay hidden for the lines
			// being prepared.
			if (scroll < 159) {
				setClipRect(0, 16, 176,
						159 - scroll);
				graphics.drawImage(bufferImage, 0,
						16 - scroll - 39, 0);
			}
			int visible = Math.min(scroll, 159);
			setClipRect(0, 175 - visible, 176, visible);
			graphics.drawImage(bufferImage, 0, 175 - scroll, 0);

			if (mapHeight <= 360 && inputKeys[13] >= 0)
				return;
			appVersionBytes = null;
			returnToPreviousNode();
			DataReader.playSound(0, 0, 1);
			return;
		}

		// City map of seven gridB2. A city is unlocked when curSlot reaches the rank required
		// by its first race, routeStats[city][0][2].
		case 19:
			if (enterPending || lineLocked[0]) {
				if (dirty) {
					// When entered from anywhere but menu state 14, the menu path is first
					// replayed with followLink(1).
					if (cursorIndex != 14) {
						enterNode(flagFI ? 0 : 14);
						followLink(1);
					}
					cursorRows[0] = saveData2[1];
				}
				if (enterPending) {
					fromMenu = false;
					bossDefeated = false;
					enterPending = false;
					setPosition(gridB2[cursorRows[0]][4] + 88, gridB2[cursorRows[0]][5] + 0);
				}
				swapToBuffer();
				uiSprites[0].palette = 0;
				drawMenuScreen();
				uiSprites[0].palette = 1;

				drawTextById(27, 0, 2, 3, 20);
				uiSprites[0].palette = 0;

				drawTextById(gridB2[cursorRows[0]][1], 0, 120, 85, 3);
				int requiredRank = routeStats[cursorRows[0]][0][2];
				boolean unlocked;
				// An unlocked city shows two stat lines; a locked one shows a lock and the score
				// threshold of the required rank.
				if (curSlot >= requiredRank) {
					uiSprites[1].palette = 3;
					drawTextById(159, 1, 90, 110, 20);
					drawTextById(160, 1, 90, 135, 20);
					uiSprites[1].palette = 0;

					drawTextById(gridB2[cursorRows[0]][3], 1, 171, 119, 24);
					drawTextById(gridB2[cursorRows[0]][2], 1, 171, 144, 24);
					unlocked = true;
				} else {
					sprites[42].drawFrame(graphics, 10, 126, 105, 0);
					drawTextById(38, 1, 132, 139, 17);
					drawNumber(dataH[requiredRank], 47, 0, 2, 132, 149, 17);
					unlocked = false;
				}
				// needsRedraw records whether the highlighted city can be chosen;
				// drawSidePanels gets the same test.
				needsRedraw = unlocked;
				drawProgressBar();
				drawSidePanels(true, curSlot >= requiredRank);
				lineLocked[0] = false;
				setPositionDirect(gridB2[cursorRows[0]][4] + 88, gridB2[cursorRows[0]][5]
						+ 0 + 5);
				// activeSlots collects unlocked cities that still have an unlocked race not marked
				// in doneBits; their markers pulse on every frame with a 512 ms cycle.
				mode = 0;

				Sprite mapSprite;
				(mapSprite = sprites[40]).drawFrame(graphics, 2, 88, 0, 0);
				for (int city = 0; city < 7; city++) {
					int cityX = 88 + gridB2[city][4];
					int cityY = 0 + gridB2[city][5];
					if (curSlot >= routeStats[city][0][2]) {
						mapSprite.drawFrame(graphics, 5, cityX, cityY, 0);
						for (int race = 0; race < routeStats[city].length; race++)
							if (curSlot >= routeStats[city][race][2]
							                     && (doneBits[city] >> race & 1) == 0) {
								activeSlots[mode++] = (byte) city;
								break;
							}

					} else
						mapSprite.drawFrame(graphics, 4, cityX, cityY, 0);
				}

				restoreBuffer();
			}
			drawTitleImage();
			for (int entry = 0; entry < mode; entry++) {
				int cityX = 88 + gridB2[activeSlots[entry]][4];
				int cityY = 0 + gridB2[activeSlots[entry]][5];
				GameState.drawLayer(sprites[40], 4, cityX, cityY,
						(int) (clockMillis & 0x1ffL), 512);
			}

			drawSymbolB(touchX, touchY, false, 0);
			// Moving to another city resets the race choice to 0.
			if (handleLineInput(0, 7, 3, 4) && cursorRows[0] != saveData2[1]) {
				saveData2[1] = (byte) cursorRows[0];
				saveData2[2] = 0;
				return;

			}
			return;

		// Race choice within the city: four slots, 43 pixels apart.
		case 20:
			if (enterPending || lineLocked[0]) {
				if (enterPending) {
					// On fresh entry, each race that is unlocked but unseen gets its index in
					// buffersB and is marked seen at once, so it counts as new only on this visit.
					if (dirty) {
						cursorRows[0] = saveData2[2];
						for (int race = 0; race < routeStats[saveData2[1]].length; race++)
							if ((doneBits[saveData2[1]] >> race & 1) != 1
									&& curSlot >= routeStats[saveData2[1]][race][2]) {
								buffersB[race] = (byte) race;
								doneBits[saveData2[1]] |= 1 << race;
							} else
								buffersB[race] = -1;
					}
					enterPending = false;
					setPosition(25 + 43 * cursorRows[0], 59
							+ 0 * cursorRows[0]);
				}
				swapToBuffer();
				drawMenuScreen();
				uiSprites[0].palette = 1;
				drawTextById(28, 0, 2, 3, 20);
				uiSprites[0].palette = 0;
				drawTextById(gridB2[saveData2[1]][1], 0, 120, 76, 3);
				setPositionDirect(25 + 43 * cursorRows[0], 59
						+ 0 * cursorRows[0] - 2);
				uiSprites[1].palette = 0;
				if (routeStats[saveData2[1]][cursorRows[0]] != null) {
					int type = routeStats[saveData2[1]][cursorRows[0]][0];
					drawTextById(animFramesA[type][0], 1, 120,
							88, 3);

					boolean unlocked;
					if (curSlot >= routeStats[saveData2[1]][cursorRows[0]][2]) {
						// The distance is drawn as stored with label 52, or scaled by 1000 / 914
						// with label 53, so 914 becomes 1000.
						if (busy)
							drawNumber(
									routeStats[saveData2[1]][cursorRows[0]][3], 52, 0, 1, 120, 132,
									17);
						else
							drawNumber(
									routeStats[saveData2[1]][cursorRows[0]][3] * 1000 / 914, 53, 0, 1,
									120, 132, 17);
						drawTextById(37, 1, 120, 150, 17);
						// Score and medal slots are city * 4 + race; a stored medal m selects
						// frame 8 + m - 1.
						int scoreSlot = saveData2[1] * 4 + cursorRows[0];
						drawNumber(bestScores[scoreSlot], 47, 0, 2, 120, 160,
								17);
						int medalSlot = saveData2[1] * 4 + cursorRows[0];
						if (checksumBytes[medalSlot] != 0)
							sprites[40].drawFrame(graphics, 8 + checksumBytes[medalSlot] - 1,
									88, 204, 0);
						unlocked = true;
					} else {
						drawTextById(38, 1, 120, 102, 17);
						drawNumber(dataH[routeStats[saveData2[1]][cursorRows[0]][2]], 47, 0, 2, 120, 112, 17);
						sprites[42].drawFrame(graphics, 10, 113, 135, 0);
						unlocked = false;
					}
					needsRedraw = unlocked;
				}
				drawProgressBar();
				drawSidePanels(true, needsRedraw);
				mode = 4;
				int iconX = 4;
				// An unlocked slot gets its race-type icon with an overlay, frame 52 for gold and
				// 51 otherwise; activeSlots keeps the index of each locked slot and -1 for
				// unlocked ones.
				for (int race = 0; race < 4; race++) {
					if (routeStats[saveData2[1]][race] != null
							&& curSlot >= routeStats[saveData2[1]][race][2]) {
						int type = routeStats[saveData2[1]][race][0];
						sprites[40].drawFrame(graphics, animFramesA[type][2], iconX,
								24, 0);

						sprites[40].drawFrame(graphics,
								checksumBytes[saveData2[1] * 4 + race] == 1 ? 52 : 51, iconX, 24,
								0);

						activeSlots[race] = -1;
					} else {
						activeSlots[race] = (byte) race;
					}
					iconX += 43;
				}
				restoreBuffer();
				lineLocked[0] = false;
			}

			drawReelStrip();
			drawSymbolB(touchX, touchY, false, 0);
			if (needsRedraw) {
				// spinning outline of the selected track
				int lastX = 0, lastY = 0;
				byte[] shape = routeTable[saveData2[1]][cursorRows[0]];
				// 33 points close the loop over 32 samples, since point & 0x1f wraps back to 0.
				// The angle steps 64 per point, 2048 for one turn of the sine table, and rotates
				// with clockMillis >> 7.
				for (int point = 0; point <= 32; point++) {
					int angle = (int) (clockMillis >> 7) + point << 6;
					int sample = point & 0x1f;
					// The low five bits give the radius, 0 to 31 twelfths of 4096. The upper bits,
					// sign-shifted down by 5 and less 1, give the height in steps of 512.
					int radius = ((shape[sample] & 0x1f) << 12) / 12;
					int height = (shape[sample] >> 5) - 1 << 12 >> 3;
					int pointX = radius * DataReader.sineTable[angle & 0x7ff] >> 12;
					// Indexing at 512 - angle is a quarter turn away, giving the cosine used as
					// depth.
					int pointZ = radius * DataReader.sineTable[512 - angle & 0x7ff] >> 12;
					int pointY = height + (pointZ >> 2);
					// Perspective: scale is 2^26 / (z + 32768), which is 2048 at depth 0; there
					// one 4096 unit maps to 16 pixels around the centre (125, 110).
					int scale = 67108864 / (pointZ + 32768);
					int screenX = 125 + (scale * pointX * 32 >> 12 >> 12);
					int screenY = 110 - (scale * pointY * 32 >> 12 >> 12);
					if (point > 0) {
						// Nearer points are brighter: at scale 2048 the factor is 2048 + 1024 =
						// 3072, 75% of the base colour, capped at 4096 for full colour.
						int shade = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) * 2048 >> 12);
						graphics.setColor((251 * shade >> 12 << 16)
								+ (210 * shade >> 12 << 8) + (45 * shade >> 12));
						// Three offset lines give the outline a thickness of two pixels.
						graphics.drawLine(lastX, lastY, screenX, screenY);
						graphics.drawLine(lastX, lastY + 1, screenX, screenY + 1);
						graphics.drawLine(lastX + 1, lastY, screenX + 1, screenY);
					}
					lastX = screenX;
					lastY = screenY;
				}

			}
			if (checkLineBoundary(gameState, 4, 3, 4, true)) {
				saveData2[2] = (byte) cursorRows[0];
				// Race type 1 first asks for a wager on screen 26; other types go straight on
				// through followLink(0).
				if (routeStats[saveData2[1]][saveData2[2]][0] == 1)
					setState(26);
				else
					followLink(0);
			}
			if (inputKeys[13] < 0) {
				returnToPreviousNode();
				return;
			}
			return;

		// Car carousel of twelve cars, with a colour column for the current car when it is
		// unlocked.
		case 21: {
			if (enterPending || lineLocked[0]) {
				if (enterPending) {
					if (dirty) {
						cursorRows[0] = saveData2[0];
						// buffersB marks cars missing from cashAmount on entry; a car joins cashAmount
						// once it is shown unlocked, but the flags stay fixed for this visit.
						for (int car = 0; car < 12; car++)
							if ((cashAmount >> car & 1) == 1)
								buffersB[car] = 0;
							else
								buffersB[car] = 1;
					}
					fadeCounter = 0;
					lineLocked[0] = true;
				}
				if (lineLocked[0]) {
					pendingA = true;
					// fadeCounter is the cursor move just applied. Subtracting 600 per step keeps
					// the previously shown car on screen, so the carousel then slides toward the
					// new one.
					swipeOffset -= 600 * fadeCounter;
					cursorRows[1] = attrTable[cursorRows[0]][0];
					lineLocked[1] = false;
					mode = 0;
					// mode becomes the number of leading colours whose rank in
					// frameData[0] the player has reached, at most the car's colour
					// count.
					for (; mode < animPalettes[cursorRows[0]].length
					     && curSlot >= frameData[0][mode]; mode++) ;
				}
				boolean unlocked = curSlot >= animRows[cursorRows[0]][1];
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				drawMenuScreen();
				uiSprites[0].palette = 1;
				drawTextById(31, 0, 2, 3, 20);
				for (int car = 0; car < 12; car++) {
					int dotFrame = car == cursorRows[0] ? 13
							: curSlot < animRows[car][1] ? 14 : 12;
					sprites[40].drawFrame(graphics, dotFrame, 64 + 4 * car,
							20, 0);
				}

				sprites[42].drawFrame(graphics, animRows[cursorRows[0]][4], 125, 87, 0);
				uiSprites[1].palette = 0;

				drawTextAlt(
						wrapText(
								concatBytes(DataReader.getText(animRows[cursorRows[0]][2]),
										DataReader.getText(animRows[cursorRows[0]][3])),
								1, 100), 1, 125, 110, 3);
				if (unlocked) {
					uiSprites[1].palette = 3;
					drawTextById(138, 1, 125, 123, 24);
					drawTextById(139, 1, 125, 133, 24);
					drawTextById(135, 1, 125, 143, 24);
					drawTextById(134, 1, 125, 153, 24);
					uiSprites[1].palette = 0;
					drawNumber(animParams[cursorRows[0]][4], 48, 0, 1, 125 + uiSprites[1].charInfo[3],
							123, 20);
					drawNumber(animParams[cursorRows[0]][5], 49, 0, 1, 125 + uiSprites[1].charInfo[3],
							133, 20);
					drawNumber(animParams[cursorRows[0]][1], 45, 1, 1, 125 + uiSprites[1].charInfo[3],
							143, 20);
					if (busy)
						drawNumber(animParams[cursorRows[0]][0], 43,
								0, 1, 125 + uiSprites[1].charInfo[3], 153, 20);
					else
						drawNumber(animParams[cursorRows[0]][0] * 1000 / 1609,
								44, 0, 1, 125 + uiSprites[1].charInfo[3], 153, 20);
				} else {
					sprites[42].drawFrame(graphics, 10, 120, 120, 0);
					drawTextById(38, 1, 125, 139, 17);
					drawNumber(dataH[animRows[cursorRows[0]][1]], 47, 0, 2, 125, 152, 17);
				}
				drawProgressBar();
				drawSidePanels(true, unlocked);
				graphics.setColor(0);

				fillClipped(0, 29, 176, 41);

				sprites[40].drawFrame(graphics, 11, 88, 0, 0);
				restoreBuffer();
				setClipRect(0, 0, 176, 204);
				needsRedraw = unlocked;
				lineLocked[0] = false;
				lineLocked[1] = false;
				enterPending = false;
			}
			// A colour change stores the new part 0 and reloads the car's sprite.
			if (lineLocked[1]) {
				clearSpriteCache(cursorRows[0]);
				attrTable[cursorRows[0]][0] = (byte) cursorRows[1];
				ensureSpriteLoaded(cursorRows[0], cursorRows[1]);
				lineLocked[1] = false;
			}
			// the carousel offset is in 600 units per car
			int carStep = 0, slideX = 0;
			// Example: swipeOffset 450 gives carStep (450 + 300) / 600 = 1 and slideX 750 % 600 -
			// 300 = -150, so car cursor + 1 is drawn 150 pixels right of centre; -450 gives step
			// -1 and slideX 150.
			if (swipeOffset > 0) {
				carStep = (swipeOffset + 300) / 600;
				slideX = (swipeOffset + 300) % 600 - 300;
			} else if (swipeOffset < 0) {
				carStep = (swipeOffset - 300) / 600;
				slideX = (swipeOffset - 300) % 600 + 300;
			}
			int shownCar;
			if ((shownCar = cursorRows[0] + carStep) < 0)
				shownCar += 12;
			if (shownCar >= 12)
				shownCar -= 12;
			int neighbour;
			// The car beyond the shown one, in the direction of the offset, is passed to
			// clearSpriteCache.
			if (swipeOffset > 0) {
				if ((neighbour = shownCar + 1) >= 12)
					neighbour -= 12;
				clearSpriteCache(neighbour);
			} else if (swipeOffset < 0) {
				if ((neighbour = shownCar - 1) < 0)
					neighbour += 12;
				clearSpriteCache(neighbour);
			}
			if (!ensureSpriteLoaded(shownCar,
					attrTable[shownCar][0])) {
				// The offset decays only on frames where ensureSpriteLoaded returns false for the
				// shown car, at 900 units per second (1.5 cars). A step larger than what is left
				// snaps it to 0 and stops the movement.
				int step = frameDelta * 900 >> 12;
				if (swipeOffset < 0)
					swipeOffset = swipeOffset > -step ? 0 : swipeOffset + step;
				else if (swipeOffset > 0)
					swipeOffset = swipeOffset < step ? 0 : swipeOffset - step;
				if (swipeOffset == 0)
					pendingA = false;
			}
			drawTitleImage();

			sprites[40].drawFrame(graphics, 15, 88 - slideX, 0, 0);
			if (curSlot >= animRows[shownCar][1])
				cashAmount |= 1 << shownCar;

			drawCardSprite(shownCar,
					attrTable[shownCar], -slideX + 88, 50, 0);
			if (!pendingA) {
				if (needsRedraw) {
					for (int color = 0; color < mode; color++) {
						graphics.setColor(animPalettes[cursorRows[0]][color]);

						fillClipped(159 + color * 0,
								32 + color * 10, 5, 5);
						graphics.setColor(9914122);
						graphics.drawRect(159 + color * 0 - 2,
								32 + color * 10 - 2, 8, 8);
					}

				}
				drawSymbolA(30, 45, true, 1);
				drawSymbolA(145, 45, true, 0);
				if (needsRedraw) {
					if (buffersB[cursorRows[0]] == 1)
						drawLeftSymbol(7, 64);

					int pulse;
					// Triangle pulse: bits 2 to 10 of the clock give 0 to 511 over about 2 s,
					// folded so it rises and falls between 0 and 255.
					if ((pulse = (int) ((clockMillis & 0x7fcL) >> 2)) > 255)
						pulse = 511 - pulse;
					int frameColor = blendColor(16777215, 4210760, pulse);
					graphics.setColor(frameColor);

					graphics.drawRect(159 + cursorRows[1] * 0 - 2,
							32 + cursorRows[1] * 10 - 2, 8, 8);
				}
			}
			// Input waits until the carousel has stopped; the colour rows respond only when the
			// car is unlocked.
			if (!pendingA) {
				if (needsRedraw)
					checkLineBoundary(1, mode, 1, 2, true);
				if (handleLineInput(0, 12, 3, 4)) {
					saveData2[0] = (byte) cursorRows[0];
					return;
				}
			}
			return;
		}

		// Upgrade list for the chosen car. Rows 0 to 15 are parts and open option list 23; row 16
		// starts the race through state 32.
		case 22:
			if (enterPending) {
				// The slot is reloaded on fresh entry, except when coming back from option list
				// 23, which has already saved or reloaded it.
				if (cursorIndex != 23 && dirty) {
					cursorRows[0] = 0;
					loadSlot(saveData2[0]);
				}
				lineLocked[0] = true;
				enterPending = false;
				// For each part, buffersB counts the options that are unlocked by rank, allowed by
				// the car's mask and not yet seen.
				for (int part = 0; part < 16; part++) {
					buffersB[part] = 0;
					for (int option = 0; option < levelMax[part]; option++)
						if (curSlot >= frameData[part][option]
						                 && (animMasks[saveData2[0]][part] >> option & 1) == 1
						                 && (boughtBits[part] >> option & 1) != 1)
							buffersB[part]++;
				}
			}
			// The preview turns 24 angle units per step of fadeCounter.
			accumA += fadeCounter * 24;
			if (lineLocked[0]) {
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				drawFillBand(-21);
				sprites[40].drawFrame(graphics, 0, 88, 0, 0);
				sprites[40].drawFrame(graphics, 1, 88, 204, 0);
				drawCardSprite(saveData2[0], chosenOption, 88, 38,
						0);

				sprites[42].drawFrame(graphics, animRows[saveData2[0]][4], 144, 14, 0);
				uiSprites[0].palette = 1;
				drawTextById(12, 0, 2, 3, 20);

				drawTextById(animRows[saveData2[0]][3], 0, 18, 68, 36);
				// Row 16 uses description 158; rows other than 0 and 16 also show the name of the
				// fitted option.
				int description = cursorRows[0] == 16 ? 158 : gridA[cursorRows[0]];
				uiSprites[0].palette = 0;

				drawTextBytes(wrapText(DataReader.getText(description), 0,
						100), 0, 2, 128, 36);
				if (cursorRows[0] != 16 && cursorRows[0] != 0) {
					int optionName = optionLabels[cursorRows[0]][attrTable[saveData2[0]][cursorRows[0]]];
					uiSprites[1].palette = 3;
					drawTextById(optionName, 1, 2, 130, 20);
				}
				drawProgressBar();
				drawSidePanels(true, true);
				drawStatsPanel();
				restoreBuffer();

				setPosition(25, 90);
				lineLocked[gameState] = true;
				lineLocked[0] = false;
			}
			drawTitleImage();
			drawSpinColumn(true);
			drawSymbolB(touchX, touchY, false, 0);
			if (checkLineBoundary(0, 17, 3, 4, true))
				setState(cursorRows[0] == 16 ? 32 : 23);
			if (inputKeys[13] < 0) {
				returnToPreviousNode();
				return;
			}
			return;

		// Option list for part cursorRows[0]. Part 0 is the colour and shows swatches
		// (gameState 1) instead of names.
		case 23: {
			if (enterPending) {
				enterPending = false;
				lineLocked[1] = true;
				gameState = cursorRows[0] == 0 ? (byte) 1 : (byte) 0;
				if (dirty)
					cursorRows[1] = 0;
				mode = 0;
				// Only options allowed by both the car's mask and the player's rank are listed; on
				// fresh entry the cursor starts on the fitted option.
				for (int option = 0; option < levelMax[cursorRows[0]]; option++)
					if ((animMasks[saveData2[0]][cursorRows[0]] >> option & 1) == 1
							&& frameData[cursorRows[0]][option] <= curSlot) {
						activeSlots[mode] = (byte) option;
						if (dirty && option == attrTable[saveData2[0]][cursorRows[0]])
							cursorRows[1] = mode;
						mode++;
					}

				// Colour lists are capped at the car's colour count.
				if (gameState == 1 && mode > animPalettes[saveData2[0]].length)
					mode = (byte) animPalettes[saveData2[0]].length;
				// On fresh entry, unseen options are marked seen and flagged new for this visit
				// only.
				if (dirty)
					for (int entry = 0; entry < mode; entry++)
						if ((boughtBits[cursorRows[0]] >> activeSlots[entry] & 1) != 1) {
							boughtBits[cursorRows[0]] |= 1 << activeSlots[entry];
							buffersB[entry] = 1;
						} else
							buffersB[entry] = 0;

			}
			// show up to four options around the cursor
			int first;
			// Shows a window of at most four rows around the cursor. Example: 6 options with the
			// cursor on 5 give first 3 and last 7; 7 exceeds 6, so first becomes 2 and last 6.
			// With fewer than four options first is 0.
			if ((first = cursorRows[1] - 2) < 0 || 4 > mode
					&& (first = mode - 4) < 0) {
				first = 0;
			}
			int last;
			if ((last = first + 4) > mode) {
				if ((first -= last - mode) < 0)
					first = 0;
				last = mode;
			}
			if (lineLocked[1]) {
				// The preview follows the cursor; the car sprite is reloaded only for colour
				// changes.
				if (chosenOption[cursorRows[0]] != activeSlots[cursorRows[1]]) {
					if (gameState == 1)
						clearSpriteCache(saveData2[0]);
					chosenOption[cursorRows[0]] = activeSlots[cursorRows[1]];
					if (gameState == 1)
						ensureSpriteLoaded(saveData2[0],
								chosenOption[cursorRows[0]]);
				}
				swapToBuffer();
				drawStatsPanel();
				drawCardSprite(saveData2[0], chosenOption, 88, 38,
						0);

				graphics.setColor(0);

				fillClipped(83, 130, 91, 57);
				graphics.setColor(15914496);
				graphics.drawRect(83, 130, 91, 57);
				for (int row = first; row < last; row++) {
					if (row == cursorRows[1])
						setPositionDirect(85, 141 + (row - first) * 9 + 4);
					if (gameState == 0) {
						Sprite font;
						if (activeSlots[row] == attrTable[saveData2[0]][cursorRows[0]])
							font = uiSprites[1];
						else
							font = uiSprites[1];
						// The fitted option is drawn with palette 0 and the others with palette 3.
						font.palette = activeSlots[row] != attrTable[saveData2[0]][cursorRows[0]] ? 3
								: 0;

						drawTextById(optionLabels[cursorRows[0]][activeSlots[row]], 1, 85,
								141 + (row - first) * 9, 20);

						// indexBuffer is the label's right edge plus 2 when that is at most 158,
						// else 158; it positions the new-option glow.
						if ((indexBuffer[row] = 85 + Sprite.textWidth
								+ 2) <= 158)
							continue;
					} else {

						graphics.setColor(animPalettes[saveData2[0]][activeSlots[row]]);
						fillClipped(85, 141 + (row - first) * 9,
								87, 7);

						graphics.setColor(activeSlots[row] == attrTable[saveData2[0]][cursorRows[0]] ? 16777215
								: 0);
						graphics.drawRect(85, 141 + (row - first) * 9,
								87, 7);
					}
					indexBuffer[row] = 158;
				}

				restoreBuffer();
				lineLocked[1] = false;
			}
			drawTitleImage();
			drawSpinColumn(false);
			if (first != 0)
				drawSymbolA(123, 133, false, 0);
			if (last != mode)
				drawSymbolA(123, 185, false, 2);
			for (int row = first; row < last; row++)
				if (buffersB[row] == 1)
					drawSymbolGlow(indexBuffer[row],
							140 + ((row - first) * 9 + 4));
			drawSymbolB(touchX, touchY, true, 0);
			// Confirm saves the slot and returns. Back reloads the slot, discarding the preview,
			// and breaks out of the switch into gotoPreviousState.
			if (checkLineBoundary(1, mode, 1, 2, false)) {
				saveSlot(saveData2[0]);
				gotoPreviousState();
			}
			if (inputKeys[13] < 0) {
				loadSlot(saveData2[0]);
				break;
			}
			return;
		}

		// Partner choice among three. activeSlots holds -2 for a newly unlocked partner (marked
		// seen here), -1 for one unlocked before, and its own index for a locked one.
		case 24:
			if (enterPending) {
				if (dirty) {
					cursorRows[0] = saveData2[4] >= 0 ? saveData2[4] : 0;
					mode = 3;
					for (int partner = 0; partner < 3; partner++)
						if (curSlot >= animCols[partner][3]) {
							if ((flagMaskExtra >> partner & 1) == 0) {
								activeSlots[partner] = -2;
								flagMaskExtra |= 1 << partner;
							} else {
								activeSlots[partner] = -1;
							}
						} else {
							activeSlots[partner] = (byte) partner;
						}
				}
				setPosition(35 + cursorRows[0] * 53, 64 + cursorRows[0] * 0);
				enterPending = false;
				lineLocked[0] = true;
			}
			if (lineLocked[0]) {
				// An unlocked partner shows its description and portrait; a locked one shows the
				// lock and the score threshold.
				needsRedraw = curSlot >= animCols[cursorRows[0]][3];
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);

				fillClipped(0, 0, 176, 204);
				if (needsRedraw) {
					drawTextAlt(
							wrapText(DataReader.getText(animCols[cursorRows[0]][2]),
									1, 101), 1, 10, 108, 20);
					sprites[animCols[cursorRows[0]][0]].drawFrame(graphics, 0, 176, 190, 1);
				} else {
					sprites[42].drawFrame(graphics, 10, 32, 102, 0);
					drawTextById(38, 1, 38, 132, 17);
					drawNumber(dataH[animCols[cursorRows[0]][3]], 47, 0, 2, 38, 147,
							17);
				}
				sprites[40].drawFrame(graphics, 0, 88, 0, 0);
				sprites[40].drawFrame(graphics, 1, 88, 204, 0);
				uiSprites[0].palette = 1;
				drawTextById(11, 0, 2, 3, 20);
				setPositionDirect(35 + cursorRows[0] * 53, 64 + cursorRows[0] * 0);
				uiSprites[0].palette = 0;
				drawTextById(animCols[cursorRows[0]][1], 0, 10, 84, 20);
				drawProgressBar();
				drawSidePanels(true, needsRedraw);
				int iconX = 14;
				for (int partner = 0; partner < 3; partner++) {
					if (activeSlots[partner] < 0) {
						sprites[animCols[partner][0]].drawFrame(graphics, 1, iconX, 32, 0);
						sprites[40].drawFrame(graphics, 51, iconX, 32, 0);
					}
					iconX += 53;
				}

				restoreBuffer();
				lineLocked[0] = false;
			}
			drawTitleImage();
			for (int partner = 0; partner < mode; partner++) {
				int iconX = 14 + partner * 53;
				int iconY = 32 + partner * 0;
				if (activeSlots[partner] == -2)
					drawLeftSymbol(iconX + 21, iconY);
				else if (activeSlots[partner] >= 0) {

					sprites[40].paintFrameClip(graphics, 5, frameCounter2 & 1, iconX, iconY,
							0);

					sprites[40].drawFrame(graphics, 51, iconX, iconY, 0);
				}
			}
			drawSymbolB(touchX, touchY, false, 0);
			// saveData2[4] takes the cursor whenever handleLineInput reports true.
			if (handleLineInput(0, 3, 3, 4)) {
				saveData2[4] = (byte) cursorRows[0];
				return;
			}
			return;

		// Race setup hub: a list of actions plus a summary of car, city, race type and partner;
		// glows mark rows 1 and 2 when new upgrades or new partners exist.
		case 25:
			if (enterPending || lineLocked[0]) {
				if (enterPending) {
					if (dirty)
						cursorRows[0] = 0;
					setPosition(11, 33 + 11 * cursorRows[0]);
					running = false;
					for (int partner = 0; partner < 3; partner++)
						if (curSlot >= animCols[partner][3]
						                 && (flagMaskExtra >> partner & 1) != 1)
							running = true;

					// hasLockedRight checks every part and option against rank, boughtBits and
					// the car's mask, the same test as the per-part count in state 22.
					hasLockedRight = false;
					for (int part = 0; part < 16; part++)
						for (int option = 0; option < levelMax[part]; option++)
							if (curSlot >= frameData[part][option]
							                 && (boughtBits[part] >> option & 1) != 1
							                 && (animMasks[saveData2[0]][part] >> option & 1) == 1)
								hasLockedRight = true;

				}
				enterPending = false;
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				drawFillBand(41);
				sprites[40].drawFrame(graphics, 0, 88, 0, 0);
				sprites[40].drawFrame(graphics, 1, 88, 204, 0);
				sprites[40].drawFrame(graphics, 16, 88, 204, 0);
				graphics.setColor(10256989);

				fillClipped(0, 134, 176, 41);
				drawCardSprite(saveData2[0], attrTable[saveData2[0]], 52, 108, 1);

				if (saveData2[4] >= 0)
					sprites[animCols[saveData2[4]][0]].drawFrame(graphics, 0, 176,
							133, 1);
				uiSprites[0].palette = 1;
				drawTextById(29, 0, 2, 3, 20);
				uiSprites[0].palette = 0;
				for (int item = 0; item < colorTable2.length; item++) {
					drawTextById(colorTable2[item], 0, 11, 33 + item * 11, 6);
					if (item == cursorRows[0])
						setPositionDirect(11, 33 + item * 11);
					indexBuffer[item] = 11 + Sprite.textWidth;
				}

				uiSprites[0].palette = 1;
				drawTextById(30, 0, 2, 127, 20);
				uiSprites[1].palette = 3;
				drawTextById(39, 1, 10, 139, 20);
				drawTextById(40, 1, 10, 148, 20);
				drawTextById(41, 1, 10, 157, 20);
				if (saveData2[4] >= 0)
					drawTextById(42, 1, 10, 166, 20);
				uiSprites[1].palette = 0;
				drawTextById(animRows[saveData2[0]][3], 1, 166, 139, 24);
				drawTextById(gridB2[saveData2[1]][1], 1, 166, 148, 24);
				int type = routeStats[saveData2[1]][saveData2[2]][0];
				drawTextById(animFramesA[type][0], 1, 166, 157, 24);
				if (saveData2[4] >= 0)
					drawTextById(animCols[saveData2[4]][1], 1, 166, 166, 24);
				drawProgressBar();
				drawSidePanels(true, true);
				restoreBuffer();
				lineLocked[0] = false;
			}
			drawTitleImage();
			if (hasLockedRight)
				drawSymbolGlow(indexBuffer[1], 44);
			if (running)
				drawSymbolGlow(indexBuffer[2], 55);
			drawSymbolB(touchX, touchY, true, 0);
			if (checkLineBoundary(0, colorTable2.length, 1, 2, true))
				followLink(cursorRows[0]);
			if (inputKeys[13] < 0) {
				returnToPreviousNode();
				return;
			}
			return;

		// Wager choice for race type 1, stored in saveData2[3]. A won race later pays
		// costTableB[saveData2[3]] and gives medal result 2 - saveData2[3].
		case 26:
			if (enterPending) {
				if (dirty)
					cursorRows[1] = 0;
				setPosition(106, 122 + 14 * cursorRows[0]);
				enterPending = false;
				lineLocked[1] = true;
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);
				fillClipped(85, 81, 88, 80);
				graphics.setColor(15822871);
				graphics.drawRect(85, 81, 88, 80);
				uiSprites[0].palette = 0;
				drawTextBytes(wrapText(DataReader.getText(74), 0, 85),
						0, 126, 89, 17);
				uiSprites[0].palette = 1;
				for (int wager = 0; wager < costTableB.length; wager++)
					drawNumber(costTableB[wager], 47, 0, 2, 106, 122
							+ wager * 14, 6);

				restoreBuffer();
			}
			setPositionDirect(106, 122 + cursorRows[1] * 14);
			drawReelStrip();
			drawSymbolB(touchX, touchY, true, 0);
			lineLocked[1] = false;
			if (checkLineBoundary(1, costTableB.length, 1, 2, true)) {
				saveData2[3] = (byte) cursorRows[1];
				followLink(0);
			}
			// Back returns to the race choice in state 20.
			if (inputKeys[13] < 0) {
				setState(20);
				return;
			}
			return;

		// Reset dialog: row 1 resets progress, updates the sound flag and writes both stores;
		// either answer returns to options state 16.
		case 27:
			if (runMenu(2)) {
				if (cursorRows[2] == 1) {
					resetState();
					updateSoundFlag();
					persistState(true);
					applySoundVolume();
				}
				setState(16);
				return;
			}
			return;

		// Race results in stages: stage 0 reveals one result row per second with a count-up, stage
		// 1 lists what the new rank unlocked, and stages 2 to 4 restart the music.
		case 28: {
			if (enterPending) {
				setClipRect(0, 0, 176, 204);
				if (dirty) {
					mode = -1;
					gameState = 0;
					lineLocked[0] = true;
					enemyHealth[19] = 0;
					enemyHealth[21] = 0;
					enemyHealth[18] = 0;
					enemyHealth[20] = 0;
					// count what the ranks gained in this race unlocked
					int previousRank = levelForScore(curLevel - enemyHealth[16]);
					for (int rank = previousRank + 1; rank <= curSlot; rank++) {
						for (int car = 0; car < 12; car++)
							if (animRows[car][1] == rank)
								enemyHealth[19]++;

						for (int partner = 0; partner < 3; partner++)
							if (animCols[partner][3] == rank)
								enemyHealth[21]++;

						for (int city = 0; city < 7; city++)
							for (int race = 0; race < routeStats[city].length; race++)
								if (routeStats[city][race][2] == rank)
									enemyHealth[18]++;

						for (int part = 0; part < 16; part++)
							for (int option = 0; option < levelMax[part]; option++)
								if (frameData[part][option] == rank)
									enemyHealth[20]++;

					}

					setupScroll(16, 175, 22528);
					boolean allMedals = true;
					boolean allGold = true;
					// 28 medal slots: seven cities of four races each.
					for (int slot = 0; slot < 28; slot++) {
						allMedals = allMedals && checksumBytes[slot] != 0;
						allGold = allGold && checksumBytes[slot] == 1;
					}

					// Full completion (all gold at the top rank) shows state 30 once and sets both
					// bonus bits, so state 29 never follows it. All medals of any colour show
					// state 29 once. Otherwise the results lead to menu 14 after a quick race and
					// to map 19 after any other race.
					boolean fullCompletion = allGold && curSlot >= dataH.length - 1;
					deviceMode = -1;
					if (fullCompletion) {
						if ((playerSlot & 2) == 0) {
							deviceMode = 30;
							playerSlot |= 3;
						}
					} else if (allMedals && (playerSlot & 1) == 0) {
						deviceMode = 29;
						playerSlot |= 1;
					}
					if (deviceMode == -1)
						deviceMode = fromMenu ? 14 : 19;
				}
				enterPending = false;
			}
			if (lineLocked[0]) {
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				drawBackground(false);
				sprites[40].drawFrame(graphics, 0, 88, 0, 0);
				sprites[40].drawFrame(graphics, 1, 88, 204, 0);
				drawLineCard(106, true);
				uiSprites[0].palette = 1;
				drawTextById(81, 0, 2, 3, 20);
				drawProgressBar();
				if (gameState >= 1) {
					int textId = 92;
					int font = 0;
					int textX = 88;
					int textY = 19;
					int anchor = 17;
					if (mode > 0) {
						uiSprites[0].palette = 0;

					} else {
						textId = 97;
						font = 0;
						textX = 88;
						textY = 45;
						anchor = 5;
						uiSprites[0].palette = 0;

					}
					drawTextById(textId, font, textX, textY, anchor);
					drawTextById(91, 0, 88, 125, 24);
					drawNumber(enemyHealth[16], 47, 0, 2, 88, 125, 20);
				}
				restoreBuffer();
				questIndex = 0;
				lineLocked[0] = false;
			}
			questIndex += frameDelta;
			// row counts whole seconds since the rows began, at 4096 units per second.
			int row = questIndex / 4096;
			if (gameState < 2)
				updateParticles(frameDelta);
			if (gameState == 0) {
				if (row < gridE.length && mode != row) {
					mode = (byte) row;
					// For race type 3, the row showing text 89 is skipped and left blank.
					if (difficulty != 3 || gridE[row][0] != 89) {
						swapToBuffer();
						mode = (byte) row;

						uiSprites[0].palette = 0;

						drawTextById(gridE[row][0], 0, 10,
								21 + row * 17, 20);

						if (gridE[row][1] > 0) {
							int valueX = 10 + Sprite.textWidth + uiSprites[0].charInfo[3];
							uiSprites[0].palette = 1;
							drawTextById(51, 0, valueX, 21 + row * 17, 20);
							drawNumber(enemyHealth[gridE[row][1]], -1, 0, 0, valueX + Sprite.textWidth + uiSprites[0].charInfo[3],
									21 + row * 17, 20);
						}
						// questCount runs for half a second and the number rises linearly; with
						// 1024 units left it shows half the value. The final value is then written
						// into the buffer.
						questCount = 2048;
						restoreBuffer();
					}
				}
				setClipRect(0, 0, 176, 204);
				drawTitleImage();
				int value;
				if (questCount > 0) {
					questCount -= frameDelta;
					if (questCount <= 0) {
						value = enemyHealth[gridE[mode][2]];
						swapToBuffer();
						drawNumber(value, 47, 0, 2, 166,
								21 + mode * 17, 24);
						restoreBuffer();
					} else {
						value = (2048 - questCount) * enemyHealth[gridE[row][2]]
								/ 2048;
					}
					drawNumber(value, 47, 0, 2, 166,
							21 + mode * 17, 24);
				}
				// Select, or a time limit two seconds after the last row, moves to the unlock
				// list, which keeps only non-zero counts in the order cars, partners, races,
				// upgrades.
				if (inputKeys[5] < 0
						|| inputKeys[14] < 0
						|| row >= gridE.length + 2) {
					mode = 0;
					if (enemyHealth[19] > 0) {
						activeSlots[mode] = 19;
						mode++;
					}
					if (enemyHealth[21] > 0) {
						activeSlots[mode] = 21;
						mode++;
					}
					if (enemyHealth[18] > 0) {
						activeSlots[mode] = 18;
						mode++;
					}
					if (enemyHealth[20] > 0) {
						activeSlots[mode] = 20;
						mode++;
					}
					gameState = 1;
					lineLocked[0] = true;
				}
			} else if (gameState == 1) {
				// Each second one unlock line is drawn into the buffer and its entry set to -1,
				// which also gives it a new marker; text 93 + id - 18 picks the caption for ids 18
				// to 21.
				if (row < mode && activeSlots[row] != -1) {
					swapToBuffer();

					uiSprites[0].palette = 0;

					drawNumber(enemyHealth[activeSlots[row]], -1, 0, 0, 30,
							45 + row * 20, 20);
					drawTextById(93 + activeSlots[row] - 18, 0, 30 + Sprite.textWidth + uiSprites[0].charInfo[3],
							45 + row * 20, 20);
					activeSlots[row] = -1;
					restoreBuffer();
				}
				drawTitleImage();
				setClipRect(0, 0, 176, 204);
				for (int entry = 0; entry < mode; entry++)
					if (activeSlots[entry] == -1)
						drawLeftSymbol(10, 45 + entry * 20);

				if (row >= mode) {
					// The caption blinks, 16 frames on and 16 off.
					if ((frameCounter2 >> 4 & 1) == 0) {
						uiSprites[1].palette = 0;
						drawTextById(0, 1, 88, 150, 17);
					}
					if (isAnyKeyReleased())
						gameState = 2;
				}
				if (inputKeys[5] < 0
						|| inputKeys[14] < 0)
					gameState = 2;
			} else if (gameState == 2) {
				// Stages 2 and 3 resume sound and then start sound 0 on separate frames; later
				// frames apply the volume.
				DataReader.resumeSound(0, 0);
				gameState++;
			} else if (gameState == 3) {
				DataReader.playSound(0, 0, 1);
				gameState++;
			} else
				gotoReturnState();
			drawParticles();
			return;
		}

		// Reward screens for all medals (state 29) and full completion (state 30), each with its
		// own text.
		case 29:
			runLevelFrame(98, frameDelta);
			return;

		case 30:
			runLevelFrame(99, frameDelta);
			return;

		// Quick race: picks a random unlocked city and goes straight to race setup in state 32.
		case 31: {
			fromMenu = true;
			mode = 0;
			for (int city = 0; city < 7; city++)
				if (routeStats[city][0][2] <= curSlot) {
					activeSlots[city] = 1;
					mode++;
				} else {
					activeSlots[city] = 0;
				}

			// pick a random unlocked city
			int remaining = DataReader.random(0, mode) + 1;
			int index = 0;
			for (; remaining > 0; index++)
				if (activeSlots[index] == 1)
					remaining--;

			cursorIndex2 = (byte) (index - 1);
			setState(32);
			return;
		}

		// Sets up the chosen race; a quick race always uses race 0 of its city. Sound 7 is started
		// when channel 0 is idle.
		case 32: {
			int city = fromMenu ? cursorIndex2 : (int) saveData2[1];
			byte race = fromMenu ? (byte) 0 : saveData2[2];
			if (DataReader.soundState[0] == 0 || !DataReader.isPlaying(0)) {
				DataReader.stopSound(0);
				DataReader.playSound(7, 0, 1);
			}
			// saveData2[5] cycles 0, 1, 2 from race to race and picks the race music 2 +
			// saveData2[5] played later.
			saveData2[5] = (byte) ((saveData2[5] + 1) % 3);
			difficulty = routeStats[city][race][0];
			codeA = DataReader.getText(gridB2[city][1]);
			battleTurn = routeStats[city][race][6];
			damageTotal = routeStats[city][race][7];
			healTotal = routeStats[city][race][8];
			dataB = DataReader.getText(animFramesA[difficulty][3]);
			dataLength = routeStats[city][race][5];
			// Race type 0 takes its intro text at random from texts 75 to 81; other types reuse
			// their description text.
			int introText = difficulty == 0 ? DataReader.random(75, 81)
			                         : animFramesA[difficulty][3];
			dataC = wrapText(DataReader.getText(introText), 0, 132);
			loadCurrentSprite();
			loadStatusText();
			drawInfo();
			focusTimer = 0;
			setStateAndReturn(11, 33);
			return;
		}

		// Race loading. It frees menu data and loads and tints image 30 (skipped while backImage
		// is still held). It then runs one runInitStep per frame under a 28-step bar and ends
		// in intro state 43.
		case 33:
			if (firstFrame) {
				gameState = 0;
				focusTimer = 0;
				DataReader.closePack();
				releaseResources2();
				System.gc();
				backImage = null;
			}
			if (gameState == 0) {
				// An image still held from before skips straight to the stage that draws it.
				if (focusTimer == 0 && backImage != null)
					focusTimer = 3;
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
				if (focusTimer == 0) {
					DataReader.openPack("/4");
					focusTimer++;
					return;

				}
				if (focusTimer == 1) {
					backImage = DataReader.loadImage(30);
					DataReader.closePack();
					System.gc();
					focusTimer++;
					return;

				}
				if (focusTimer == 2) {
					// copy into a mutable image so it can be tinted
					Image image;
					(image = Image.createImage(
							backImage.getWidth(),
							backImage.getHeight()))
							.getGraphics().drawImage(backImage, 0, 0, 0);

					backImage = null;
					System.gc();
					backImage = image;
					tintImage(backImage, 1760, 1216, 624);
					focusTimer++;
					return;

				}
				if (focusTimer == 3) {
					drawInfo();
					gameState++;
					focusTimer = 0;
					return;

				}
				return;
			}
			// enterPending is still set from entry, so the first loading frame drops the image and
			// resets the counters.
			if (enterPending) {
				backImage = null;
				System.gc();
				focusTimer = 0;
				cursorIndex3 = 0;
				enterPending = false;
			}
			drawGauge(88, 50, cursorIndex3, 28);
			if (runInitStep()) {
				setState(43);
				return;
			}
			return;

		// Leaving a race: waits for channel 0 to stop, unloads the race, then goes through loading
		// state 10 to results 28 after a win, to map 19 after a finished career race, or else to
		// menu 14.
		case 34:
			drawHelp();
			if (gameState == 1) {
				releaseResources2();
				dataB = null;
				codeA = null;
				if (inputLocked) {
					setStateAndReturn(10, 28);
					return;
				}
				if (isVictory && !fromMenu) {
					setStateAndReturn(10, 19);
					return;
				}
				setStateAndReturn(10, 14);
				return;
			}
			if (!DataReader.isPlaying(0)) {
				gameState++;
				return;
			}
			return;

		// Resume from pause: restarts the right music and then returns to pendingScreen; a
		// firstFrame here goes back to the pause menu.
		case 35: {
			if (firstFrame) {
				setState(36);
				clearKeys();
				return;
			}
			// A soundState[0] of 7 resumes the paused sound: the result sound (5 won, 6 lost) once
			// holdTimer shows the finish sequence has begun, else the race music. The switch back
			// happens on a later frame.
			if (DataReader.soundState[0] == 7) {
				if (holdTimer > 0L) {
					DataReader.resumeSound(inputLocked ? 5 : 6, 0);
					return;
				}
				DataReader.resumeSound(2 + saveData2[5], 0);
				return;
			}
			// If nothing is playing, the sound is started fresh; the screen switches only when
			// playSound returns true.
			boolean resumed = true;
			if (!DataReader.isPlaying(0)) {
				if (holdTimer > 0L)
					resumed = DataReader.playSound(inputLocked ? 5 : 6, 0, 1);
				else
					resumed = DataReader.playSound(2 + saveData2[5], 0, 0);
			}
			if (resumed) {
				setState(pendingScreen);
				clearKeys();
				return;
			}
			return;
		}

		// Pause menu of seven items drawn over the scene, which is not advanced here. Item 0
		// resumes; 1, 5 and 6 need confirmation in state 37; 2 and 3 toggle sound and units in
		// place; 4 shows the text pages of state 39.
		case 36:
			if (enterPending) {
				if (flagJ || dirty)
					cursorRows[0] = 0;
				lineLocked[0] = true;
				enterPending = false;
			}
			if (lineLocked[0]) {
				// paintHud runs with enterPending set, and the flag is cleared right after.
				renderScene();
				enterPending = true;
				paintHud();
				enterPending = false;

				setClipRect(0, 0, 176, 204);
				int menuY = paintItemRow(7, bgColor, 17, 18);

				menuY += 8;
				for (int item = 0; item < 7; item++) {
					if (item == cursorRows[0])
						paintSelectionBox(menuY - 8, item, colorHigh);
					int valueText = -1;
					// Value labels appended to the item text: 9 + bonusRow or 8 for sound, 84
					// or 85 for units.
					if (item == 2)
						valueText = dirty2 ? 9 + bonusRow : 8;
					else if (item == 3)
						valueText = busy ? 84 : 85;
					if (valueText == -1)
						drawTextById(colorTable3[item], 0, 88,
								menuY + 17 * item, 3);
					else
						drawTextBytes(
								concatBytes(DataReader.getText(colorTable3[item]),
										DataReader.getText(valueText)), 0, 88, menuY + 17 * item, 3);
				}

				lineLocked[0] = false;
			}
			if (cursorRows[0] == 2)
				lineLocked[0] = handleButtonPress(0);
			if (cursorRows[0] == 3) {
				// A units change also sets enterPending, so the next frame redraws the scene too.
				lineLocked[0] = handleButtonPress(1);
				enterPending = lineLocked[0];
			}
			// The menu sound stays off only while the cursor is on the resume row.
			confirmAvailable = cursorRows[0] != 0;
			if (checkLineBoundary(0, colorTable3.length, 1, 2, true))
				switch (cursorRows[0]) {
				case 0:
					confirmAvailable = true;
					setState(35);
					break;

				case 1:
				case 5:
				case 6:
					setState(37);
					break;

				case 4:
					setState(39);
					break;

				default:
					break;
				}
			if (inputKeys[13] < 0) {
				setState(35);
				return;
			}
			return;

		// Confirmation for pause items 1, 5 and 6. Row 0 goes back to the pause menu. Row 1 clears
		// the race result and then restarts the race (item 1), leaves it through state 34 (item 5)
		// or runs exit state 0 (item 6).
		case 37:
			if (enterPending) {
				renderScene();
				paintHud();
				cursorRows[1] = 0;
				lineLocked[1] = true;
				enterPending = false;
			}
			if (lineLocked[1]) {
				setClipRect(0, 0, 176, 204);
				int menuY = paintItemRow(3, bgColor, 17, 18);

				menuY += 8;
				drawTextById(13, 0, 88, menuY, 3);
				menuY += 17;
				for (int item = 0; item < 2; item++) {
					if (item == cursorRows[1])
						paintSelectionBox(menuY - 8, item, colorHigh);
					drawTextById(item != 0 ? 15 : 14, 0, 88,
							menuY + 17 * item, 3);
				}

				lineLocked[1] = false;
			}
			if (inputKeys[13] < 0) {
				setState(36);
				return;
			}
			confirmAvailable = cursorRows[0] != 1 || cursorRows[1] == 0;
			if (checkLineBoundary(1, 2, 1, 2, true)) {
				confirmAvailable = true;
				if (cursorRows[1] == 0) {
					setState(36);
					return;
				}
				inputLocked = false;
				isVictory = false;
				if (cursorRows[0] == 5) {
					setState(34);
					return;
				}
				if (cursorRows[0] == 6) {
					setState(0);
					return;
				}
				if (cursorRows[0] == 1) {
					resetGame();
					setState(43);
					return;
				}
			}
			return;

		// Failed race: the music stops. Row 0 leaves through state 34; row 1 restarts the race at
		// the intro.
		case 38:
			if (enterPending) {
				DataReader.stopSound(0);
				renderScene();
				paintHud();
				cursorRows[1] = 0;
				lineLocked[1] = true;
				enterPending = false;
			}
			if (lineLocked[1]) {
				setClipRect(0, 0, 176, 204);
				int menuY = paintItemRow(3, bgColor, -1, 18);
				menuY += 8;
				drawTextById(45, 0, 88, menuY, 3);
				menuY += 17;
				for (int item = 0; item < 2; item++) {
					if (item == cursorRows[1])
						paintSelectionBox(menuY - 8, item, colorHigh);
					drawTextById(item != 0 ? 15 : 14, 0, 88,
							menuY + 17 * item, 3);
				}

				lineLocked[1] = false;
			}
			confirmAvailable = cursorRows[1] == 0;
			if (checkLineBoundary(1, 2, 1, 2, true)) {
				confirmAvailable = true;
				if (cursorRows[1] == 0) {
					setState(34);
					return;
				}
				resetGame();
				setState(43);
				return;
			}
			return;

		// Two text pages over the paused scene: page 0 is text 19, page 1 the race description.
		case 39:
			if (enterPending) {
				if (dirty)
					cursorRows[1] = 0;
				lineLocked[1] = true;
				enterPending = false;
			}
			if (lineLocked[1]) {
				byte[] source = cursorRows[1] == 0 ? DataReader.getText(19)
						: dataB;
				byte[] text = wrapText(source, 0, 161);
				// The line count is one more than the number of newline bytes (10) in the wrapped
				// text. The header is sized for it and the text centred at top + 17 * lineCount /
				// 2.
				int lineCount = 1;
				for (int index = 0; index < text.length; index++)
					if (text[index] == 10)
						lineCount++;

				renderScene();
				enterPending = true;
				paintHud();
				enterPending = false;

				setClipRect(0, 0, 176, 204);
				int top = paintItemRow(lineCount, bgColor, 17, cursorRows[1] < 1 ? 16 : -1);
				drawTextAlt(text, 0, 88, top + 17 * lineCount
						/ 2, 3);
				lineLocked[1] = false;
			}
			if ((inputKeys[5] < 0
					|| inputKeys[14] < 0) && cursorRows[1] < 1) {
				cursorRows[1]++;
				lineLocked[1] = true;
			}
			// Back returns to page 0 first, then leaves the screen.
			if (inputKeys[13] < 0) {
				if (cursorRows[1] > 0) {
					lineLocked[1] = true;
					cursorRows[1]--;
					return;
				}
				gotoPreviousState();
				return;
			}
			return;

		// Main race frame: timers, bonus payout, the race update, the boost meter, camera blending
		// and the finish sequence.
		case 40: {
			// Cheat keys end the race at once: key 8 with a winning outcome for the race type, key
			// 7 with a losing one.
			if (flagFs) {
				if (inputKeys[8] < 0) {
					activeState.lap = limitA + 1;
					if (difficulty == 0)
						bonusCount = (byte) DataReader.random(0, 3);
					else if (difficulty == 4)
						fuel = battleTurn;
					else if (difficulty == 1)
						bonusCount = 0;
					else if (difficulty == 2)
						ammoA = battleTurn;
					else if (difficulty == 3)
						exitRequested = true;
				}
				if (inputKeys[7] < 0) {
					activeState.lap = limitA + 1;
					if (difficulty != 0 && difficulty != 4) {
						if (difficulty == 1)
							bonusCount = 1;
						else if (difficulty == 2)
							ammoA = 0;
						else if (difficulty == 3)
							GameState.damage[0][0] = GameState.damage[0][1];
					} else {
						bonusCount = 4;
					}
				}
			}
			// A race ends after the last lap, when race type 3's target is destroyed and slow
			// motion is over, or when race type 2 reaches the gold count.
			isVictory = activeState.lap > limitA || difficulty == 3 && bonusValue <= 0 && exitRequested
					|| difficulty == 2 && ammoA >= battleTurn;
			if (ammoTimer > 0) {
				ammoTimer -= frameDelta;
				if (ammoTimer <= 0 || isVictory) {
					ammoTimer = 0;
					enterPending = true;
				}
			}
			if (bonusValue > 0) {
				bonusValue -= frameDelta;
				// During slow motion, frameDelta is divided by 3 for everything that follows in
				// this frame, while bonusValue itself runs at full speed.
				if (bonusValue > 0 && !isVictory) {
					frameDelta /= 3;
					boosting = true;
				} else {
					bonusValue = 0;
					enterPending = true;
					boosting = false;
				}
			}
			updateSequence();
			if (comboCount > 0) {
				comboCount -= frameDelta;
				if (comboCount <= 0) {
					int tier = 0;
					boolean doubled = checkpoint.active;
					// Example: values 100, 200, 400 and progress 150 pay 200 and add 50 to
					// enemyHealth[13]; an active checkpoint pays the tier twice.
					for (; coinCount2 > eventScores[tier] && tier < eventScores.length - 1; tier++);
					fuel += eventScores[tier];
					enemyHealth[13] += eventScores[tier] - coinCount2;
					if (doubled) {
						fuel += eventScores[tier];
						enemyHealth[13] += eventScores[tier];
					}
					dirtyFlags |= 0x40;
					queueEffect(tier, doubled);
					ammo = 0;
					coinCount2 = 0;
				}
			}
			if (!boosting && coins > 0) {
				coins -= frameDelta;
				if (coins <= 0)
					dirtyFlags |= 0x80;
			}
			if (lineSpacing > 0) {
				// The shake fades at 200 per second and is clamped at 0.
				lineSpacing -= 200 * frameDelta >> 12;
				if (lineSpacing < 0)
					lineSpacing = 0;
			}
			updateFrame(frameDelta);
			if (hasPointer) {
				toGrayscale(imgFont, 4096);
				hasPointer = false;
			}
			updateAngle(frameDelta);
			resetParticles();
			// After the finish, all three layers jump to bgTarget. With no decay pending and no
			// slow motion, display follows target one frame later.
			if (isVictory) {
				leftLimit = bgTarget;
				rightLimit = bgTarget;
				flashTimer = bgTarget;
			} else if (!boosting && GameState.boostDecay <= 0) {
				if (leftLimit != bgTarget) {
					leftLimit = bgTarget;
				} else {
					rightLimit = leftLimit;
				}
				flashTimer = leftLimit;
			} else {
				leftLimit = bgTarget;
				if (boosting) {
					int gap;
					// In slow motion the display closes the gap in proportion to frameDelta /
					// bonusValue, so it arrives about when slow motion ends; it is clamped at
					// the target.
					if ((gap = leftLimit - rightLimit) > 0)
						rightLimit += frameDelta * gap / bonusValue;
					if (rightLimit > leftLimit)
						rightLimit = leftLimit;
				} else {
					rightLimit = leftLimit;
				}
				if (GameState.boostDecay <= 0) {
					flashTimer = leftLimit;
				} else {
					int gap;
					if ((gap = flashTimer - leftLimit) > 0) {
						// The trail falls at gap * 4096 / boostDecay per second. Example: gap
						// 2048, boostDecay 4096 and frameDelta 204 lower it by 102.
						int rate = (gap << 12) / GameState.boostDecay;
						flashTimer -= rate * frameDelta >> 12;
					}
					if (flashTimer < leftLimit)
						flashTimer = leftLimit;
				}
			}
			renderScene();
			paintHud();
			if (cameraZoom > 0) {
				cameraZoom -= frameDelta;
				setFullClip();
				int slideX = 0;
				int slideY = 0;
				// Above 12288 the photo is raised by 66 pixels per second of excess, reaching 0 at
				// 12288; in its last second it slides right by up to 78 pixels, so 2048 left gives
				// slideX 39.
				if (cameraZoom < 4096)
					slideX = (4096 - cameraZoom) * 78 / 4096;
				else if (cameraZoom > 12288)
					slideY = (cameraZoom - 12288) * 66 / 4096;
				graphics.setColor(16777215);

				fillClipped(98 + slideX, 38 - slideY, imgFont.getWidth() + 4, 64);

				graphics.drawImage(imgFont, 100 + slideX, 40 - slideY, 20);

				fillClipped(98 + slideX, 38 - slideY + 60 + 4, 74, 12);
				drawNumber(eventScores[bonusTier], 83, 0, 0, 135 + slideX,
						112 - slideY, 33);
			}
			if (fxStrength > 0) {
				fxStrength -= frameDelta;
				if (fxStrength < 0)
					fxStrength = 0;
				int target;
				// Each camera value becomes target + (current - target) * timer / 6144 for
				// activeState.cameraMode. At timer 3072 the remaining difference halves in that frame;
				// at 0 the value lands on the target.
				cameraX = (target = curveX[activeState.cameraMode])
						+ (cameraX - target) * fxStrength / 6144;
				cameraY2 = (target = curveY[activeState.cameraMode])
						+ (cameraY2 - target) * fxStrength / 6144;
				heatLevel = (target = curveZ[activeState.cameraMode])
						+ (heatLevel - target) * fxStrength / 6144;
			}
			if (isVictory) {
				inputLocked = false;
				// Win rules: type 1 needs first place, type 2 the bronze count, type 0 a top-three
				// place, type 3 a destroyed target, type 4 the bronze score. For types 2 and 4 the
				// medal comes from the goals; other types use bonusCount.
				if (difficulty == 1)
					inputLocked = bonusCount == 0;
				else if (difficulty == 2)
					inputLocked = ammoA >= healTotal;
				else if (difficulty == 0)
					inputLocked = bonusCount <= 2;
				else if (difficulty == 3)
					inputLocked = exitRequested;
				else if (difficulty == 4)
					inputLocked = fuel >= healTotal;
				setFullClip();
				if (inputLocked && difficulty != 3) {
					int medal = bonusCount;
					if (difficulty == 2) {
						if (ammoA >= battleTurn)
							medal = 0;
						else if (ammoA >= damageTotal)
							medal = 1;
						else if (ammoA >= healTotal)
							medal = 2;
					} else if (difficulty == 4) {
						if (fuel >= battleTurn)
							medal = 0;
						else if (fuel >= damageTotal)
							medal = 1;
						else if (fuel >= healTotal)
							medal = 2;
					}
					GameState.markerSprite.paintFrameClip(graphics, 8 + (2 - medal), 0, 88, 105, 0);
				}
				graphics.setColor(0);
				// Every other line from y 95 to 109 is drawn black behind the result caption.
				for (int lineY = 95; lineY < 110; lineY += 2)
					graphics.drawLine(0, lineY, 176, lineY);

				drawTextById(!inputLocked ? difficulty != 1 ? 44
						: 47 : 43, 0, 88, 102, 3);
				// This part runs once the car has stopped. holdTimer 0 starts the result sound;
				// the sequence ends once the sound has stopped and 20480 units (5 s) have passed,
				// or after 40960 (10 s) in any case.
				if (activeState.speed == 0) {
					if (difficulty == 2)
						drawNumber(ammoA, 48, 0, 0, 88, 52,
								3);
					else if (difficulty == 3) {
						int message = 50;
						if (inputLocked)
							message = 49;
						drawTextBytes(
								wrapText(DataReader.getText(message), 0, 156), 0, 88, 52, 3);
						if (inputLocked && frameCounter % 4 < 2)
							drawNumber(fuel, 83, 0, 0, 88,
									80, 3);
					}
					if (holdTimer == 0L)
						DataReader.playSound(inputLocked ? 5 : 6, 0, 1);
					if (!DataReader.isPlaying(0) && holdTimer > 20480L
							|| holdTimer > 40960L) {
						DataReader.stopSound(0);
						if (inputLocked) {
							// result: 0 gold, 1 silver, 2 bronze, 3 none
							int result = 0;
							if (difficulty == 1) {
								if (inputLocked) {
									// A larger wager index gives a better medal; index 2 gives
									// result 0, gold.
									fuel += costTableB[saveData2[3]];
									enemyHealth[0] += costTableB[saveData2[3]];
									result = 2 - saveData2[3];
								} else {
									result = 3;
								}
							} else if (difficulty == 2) {
								if (ammoA >= battleTurn) {
									fuel += 10000;
									enemyHealth[0] += 10000;
									result = 0;
								} else if (ammoA >= damageTotal) {
									fuel += 5000;
									enemyHealth[0] += 5000;
									result = 1;
								} else if (ammoA >= healTotal) {
									fuel += 2500;
									enemyHealth[0] += 2500;
									result = 2;
								} else {
									result = 3;
								}
							} else if (difficulty == 0) {
								// Places 0 to 2 pay bonusAmounts, and the place itself is the
								// result.
								if (bonusCount < 3) {
									fuel += bonusAmounts[bonusCount];
									enemyHealth[0] += bonusAmounts[bonusCount];
								}
								result = bonusCount;
							} else if (difficulty == 3) {
								if (inputLocked) {
									fuel += 20000;
									enemyHealth[0] += 20000;
									result = 0;
								} else if (GameState.damage[0][0] <= GameState.damage[0][1]) {
									result = 1;
								} else if (GameState.damage[0][0] >= GameState.damage[0][1]
								                       / 2) {
									result = 3;
								} else {
									result = 2;
								}
							} else if (difficulty == 4) {
								if (fuel >= battleTurn) {
									result = 0;
								} else if (fuel >= damageTotal) {
									result = 1;
								} else if (fuel >= healTotal) {
									result = 2;
								} else {
									result = 3;
								}
							}
							// The total is capped at 99999999. A quick race records its score in
							// slot city * 4, the slot of race 0.
							curLevel += fuel;
							enemyHealth[16] = fuel;
							if (curLevel > 99999999)
								curLevel = 99999999;
							int slot = fromMenu ? cursorIndex2 * 4
									: saveData2[1] * 4 + saveData2[2];
							if (bestScores[slot] < fuel)
								bestScores[slot] = fuel;
							if (result <= 2) {
								slot = fromMenu ? cursorIndex2 * 4
										: saveData2[1] * 4 + saveData2[2];
								// Medals are stored as result + 1 and replace an existing medal
								// only when better.
								if (checksumBytes[slot] == 0 || checksumBytes[slot] > result + 1)
									checksumBytes[slot] = (byte) (result + 1);
							}
							setState(34);
							return;
						}
						// A lost race goes to retry menu 38.
						setState(38);
						return;
					}
					holdTimer += (long) frameDelta;
				}
			}
			// enterPending is cleared at the end of each race frame, after the notice and
			// slow-motion code above may have set it for this frame's drawing.
			enterPending = false;
			if ((frameCounter2 & 7) == 0)
				return;
			return;
		}

		// Crash pause: the scene keeps drawing until cameraOffset runs out. Then traffic and effects
		// are cleared, and respawn state 44 runs for 819 units before returning to the race.
		case 41:
			resetShake();
			renderScene();
			paintHud();
			cameraOffset -= frameDelta;
			if (cameraOffset <= 0) {
				inputKeys[5] = 0;
				fxTimer = 0;
				GameState.clearTraffic();
				GameState.clearParticles();
				aboutScene.active = false;
				demoMode = false;
				ammoTimer = 0;
				introTimer = 819;
				setStateAndReturn(44, 40);

				// A crash costs half the race score, or a quarter with partner 1; a score of 1000
				// loses 500 or 250. enemyHealth[14] tracks the loss and enemyHealth[15] counts crashes.
				int penalty = saveData2[4] != 1 ? fuel / 2 : fuel / 4;
				fuel -= penalty;
				enemyHealth[14] -= penalty;
				enemyHealth[15]++;
				return;
			}
			return;

		case 42: {
			// render the scene into the photo image
			Graphics screenGraphics = graphics;
			// The screen is filled white first.
			graphics.setColor(16777215);
			setClipRect(0, 0, 176, 204);
			fillClipped(0, 0, 176, 204);
			graphics = imgFont.getGraphics();
			// The translation puts the photo's horizontal centre at x 88 and its bottom at y 180;
			// a 64 by 48 photo translates by (-56, -132). It is undone before the speed is drawn
			// at the photo's top-left.
			graphics.translate(
					-(88 - imgFont.getWidth() / 2),
					-(180 - imgFont.getHeight()));
			renderScene();
			graphics.translate(88 - imgFont.getWidth() / 2,
					180 - imgFont.getHeight());
			drawNumber(toDisplaySpeed(activeState.speed), busy ? 84 : 85, 0, 0, 0, 0, 20);
			// graphics points at the screen again; hasPointer makes the next race frame turn the
			// photo grey.
			graphics = screenGraphics;
			hasPointer = true;
			bonusActive = false;
			setState(40);
			return;
		}

		// Race intro. Steps 0 to 2 take one frame each to set the revs and start the music. Step 3
		// is a 1.5 s camera swoop and step 4 a pause. Steps 5 to 7 show overlay frames 11 to 13
		// for about 0.6 s each, and step 8 starts the race.
		case 43: {
			if (stageStep >= 3)
				stageTimer += frameDelta;
			GameState.updateIntro(frameDelta);
			int overlayFrame = -1;
			switch (stageStep) {
			case 0:
				stageStep++;
				angle = 1024;
				break;

			case 1:
				if (DataReader.isPlaying(0))
					DataReader.stopSound(0);
				DataReader.playSound(2 + saveData2[5], 0, 0);
				stageStep++;
				break;

			case 2:
				stageStep++;
				stageTimer = 0;
				break;

			case 3: {
				cameraX = 280;
				int progress;
				if ((progress = (stageTimer << 12) / 6144) > 4096)
					progress = 4096;
				int remaining = 4096 - progress;
				// Quadratic ease: the extra distance is 800 * (1 - t)^2, from 1080 at the start
				// down to 280; halfway it is 280 + 200.
				int eased = remaining * remaining >> 12;
				cameraX += 800 * eased >> 12;
				if (cameraX < 280)
					cameraX = 280;
				activeState.cameraMode = 0;
				if (stageTimer > 6144) {
					stageTimer = 0;
					stageStep++;
				}
				break;
			}

			case 4:
				cameraX = 280;
				if (stageTimer > 2457) {
					stageTimer = 0;
					stageStep++;
				}
				break;

			case 5:
				cameraX = 280;
				overlayFrame = 11;
				if (stageTimer > 2457) {
					stageTimer = 0;
					stageStep++;
					// the next step is shown on this frame already
					cameraX = 280;
					overlayFrame = 12;
				}
				break;

			case 6:
				cameraX = 280;
				overlayFrame = 12;
				if (stageTimer > 2457) {
					stageTimer = 0;
					stageStep++;
					activeState.cameraMode = 1;
					overlayFrame = 13;
				}
				break;

			case 7:
				activeState.cameraMode = 1;
				overlayFrame = 13;
				if (stageTimer > 2457) {
					stageTimer = 0;
					stageStep++;
					overlayFrame = -1;
				}
				break;

			case 8: {
				overlayFrame = -1;
				activeState.speed = 0;
				// a well timed launch gives a full boost
				int launch;
				// baseScale is set outside this method. Values from 1280 to 1536 give full boost:
				// (1280 - 1024) * 4096 / 512 = 2048, and 1536 gives 4096.
				if ((launch = (baseScale - 1024 << 12) / 512) >= 2048
						&& launch <= 4096) {
					bgTarget = 4096;
					dirtyFlags |= 0x80000;
				}
				setState(40);
				dirtyFlags |= 0x40000;
				break;
			}

			default:
				break;
			}
			renderScene();
			paintHud();
			setFullClip();
			if (saveData2[4] >= 0) {
				if (stageStep == 7) {
					// During step 7 the activeSprite image slides 70 pixels out to the left.
					int slide = stageTimer * 70 / 2457;
					activeSprite.drawFrame(graphics, 0, 0 - slide, 204, 0);
				} else if (stageStep < 7) {
					activeSprite.drawFrame(graphics, 0, 0, 204, 0);
				}
				if (stageStep <= 4)
					drawTextById(0, 0, 60, 121,
							20);
			}
			if (overlayFrame != -1)
				GameState.markerSprite.drawFrame(graphics, overlayFrame, 88, 102, 0);
			drawTextById(animFramesA[difficulty][1], 0, 88, 42, 3);
			if (difficulty == 4) {
				drawTextById(41, 0, 88, 62, 3);
				drawNumber(battleTurn, 83, 0, 0, 88, 76, 3);
			} else if (difficulty == 2) {
				drawTextById(42, 0, 88, 62, 3);
				drawNumber(battleTurn, -1, 0, 0, 88, 76, 3);
			}
			int targetRev;
			// Holding key 5 or key 1 revs toward 1792 and accelerates the car; releasing settles
			// toward 1024. A key reading exactly 1 also spawns effect 18.
			if (inputKeys[5] <= 0 && inputKeys[1] <= 0) {
				targetRev = 1024;
			} else {
				if (inputKeys[5] == 1 || inputKeys[1] == 1)
					GameState.spawnEffect(18,
							4096, false, 10);
				activeState.accelerate(frameDelta);
				targetRev = 1792;
			}
			// The revs close min(3 * frameDelta, 4096) / 4096 of the gap each frame; at frameDelta
			// 204 that is 612 / 4096, about 15%.
			angle = angle + (Math.min(Math.max(frameDelta * 3, 0), 4096) * (targetRev - angle) >> 12);
			// Before the start, revs of 1536 or more raise 0x20000 instead of 0x40000.
			if (stageStep < 8 && angle >= 1536) {
				dirtyFlags |= 0x20000;
				return;
			}
			dirtyFlags |= 0x40000;
			return;
		}

		// Respawn: a black screen while introTimer, set at the crash, runs down; then the car is
		// placed back on its lap and segment.
		case 44:
			graphics.setColor(0);
			setClipRect(0, 0, 176, 204);
			graphics.fillRect(0, 0, 176, 204);
			introTimer -= frameDelta;
			if (introTimer < 0) {
				activeState.placeAt(activeState.lap, activeState.segment,
						activeState.lateral, 0);
				// The car rolls on a quarter second at a time while its segment is marked 0x8000
				// (no respawn there); placeAt gives it its record's speed after a respawn.
				while ((entityFlags[activeState.segment] & 0xf000) == 32768)
					activeState.advance(1024);
				groundLevel = activeState.trackPosition;
				activeState.braking = false;
				activeState.drifting = false;
				activeState.driftTime = 0;
				GameState.boostDecay = 0;
				GameState.lockedTarget = -1;
				GameState.resetCamera();
				// An active rival is placed 9 segments (9216) ahead of the player and stopped.
				if (flagItem.active) {
					flagItem.placeAt(activeState.lap, activeState.segment, activeState.lateral,
							9216);
					flagItem.speed = 0;
					flagItem.trackPosition = 0;
					flagItem.steering = 0;
					flagItem.snapToTrack();
				}
				// In race type 1, while activeState.lap is below 2, the duel's rival gains 30
				// segments on the line.
				if (difficulty == 1 && activeState.lap < 2) {
					bonusCredits += 30;
					triggerBonus(15);
				}
				menuScene.active = false;
				// cameraZoom2 16384 is four seconds of driving through the other cars.
				cameraZoom2 = 16384;
				clearKeys();
				gotoReturnState();
				return;

			}
			return;

		default:
			return;
		}
		// Reached only from cases that break out of the switch: the link confirmation 7 and the
		// option list 23 on back; every other case returns.
		gotoPreviousState();
	}

    /*
     * Holds a racing game's shared state in static fields and offers small helpers that read and
     * change it. staticClinitSuperClone fills the constant tables and starting values, and
     * staticSuperCleaningRoutine later clears the fields back to null, zero or false. The key
     * callbacks turn raw key codes into action indexes and record in keyStateBuf whether each action is
     * held (positive) or released (negative). toGrayscale and tintImage rewrite a mutable image strip
     * by strip through the shared buttonIds, using readPixels to fetch each strip. The remaining
     * helpers set the sound volume, convert fixed-point speeds for display, map a score to a level,
     * reset particles and bring the duel's rival onto the road ahead of the player.
     *
     * Nearly all state is static, so every instance and all the static helpers share one set of
     * tables, buffers and flags; only the key callbacks are instance methods, and they write into the
     * static keyStateBuf.
     */

    /**
     * Declared to throw Exception, so every caller must catch or pass it on.
     */
    private static void applySoundVolume() throws Exception {
        if (dirty2) {
            int channel;
            int volume;
            // Only levels 0, 1 and 2 are recognised, and they map to 33, 66 and 100 on channel 0.
            switch (bonusRow) {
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
            DataReader.setVolume(channel, volume);
            return;
        }
        // With sound off, the volume is forced to 0 on channel 0, whatever bonusRow holds.
        DataReader.setVolume(0, 0);
    }

    private static void attachTrail() {
        flagItem.active = true;
        // The rival joins bonusCredits segments (times 1024) ahead of the player; for example,
        // bonusCredits 3 is passed as 3072.
        flagItem.copyFrom(activeState, bonusCredits << 10);
        // state and model are set after the copy, so they hold these values whatever copyFrom
        // wrote into the object.
        flagItem.state = 2;
        flagItem.model = activeState.model;
        // Clearing the flag marks the pending attach request as served.
        showHud = false;
    }

    private static int levelForScore(int score) {
        int level;
        // Climbs while the score is strictly above the next threshold, so a score equal to a
        // threshold stays on the lower level. With the table from staticClinitSuperClone, 8000
        // gives 0, 20000 gives 1 and 20001 gives 2. The loop stops at index length-1 (30 here) for
        // any score above the last entry, and negative scores give 0. The table must be in
        // ascending order.
        for (level = 0; level < dataH.length - 1 && score > dataH[level + 1]; level++) {}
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
        // staticSuperCleaningRoutine, pageSizes is null and this loop cannot run until the array
        // exists again.
        for (int index = 0; index < 5; index++) {
            // The first slot gets a random value from 0 to 2048 and the second from 0 to 50, with
            // whatever bound rules DataReader.random applies.
            pageSizes[index][0] = DataReader.random(0, 2048);
            pageSizes[index][1] = DataReader.random(0, 50);
        }
    }

    // Turns the image to gray, scaling the brightness by factor / 4096.
    private static void toGrayscale(Image image, int factor) {
        // getGraphics only works on mutable images, so this method, like tintImage, needs a
        // mutable image.
        Graphics graphics = image.getGraphics();
        // The number of whole rows that fit in buttonIds; for example, a buffer of 4096 values
        // and a width of 176 gives 23 rows per pass.
        int rowsPerPass = buttonIds.length / image.getWidth();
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
            readPixels(image, buttonIds, 0, width, 0, startRow, width, endRow - startRow);
            for (int index = 0; index < (endRow - startRow) * width; index++) {
                // Plain mean of the blue, green and red bytes, with alpha dropped; for example, R
                // 90, G 120, B 150 gives 120.
                int average = ((buttonIds[index] & 0xff) + (buttonIds[index] >> 8 & 0xff) + (buttonIds[index] >> 16 & 0xff)) / 3;
                // A factor of 4096 keeps the brightness and 2048 halves it, so an average of 120
                // becomes 60.
                int gray = average * factor >> 12;
                // The same gray value goes into all three channels. Alpha is left at 0, and
                // drawRGB below is called with processAlpha false, so the pixels are drawn fully
                // opaque.
                buttonIds[index] = gray + (gray << 8) + (gray << 16);
            }
            // The strip is drawn back onto the image it was read from, at the same rows, before
            // the next strip is read into the same buffer.
            graphics.drawRGB(buttonIds, 0, width, 0, startRow, width, endRow - startRow, false);
            nextRow = endRow;
        }
    }

    // Scales each colour channel by its factor / 4096.
    private static void tintImage(Image image, int redFactor, int greenFactor, int blueFactor) {
        Graphics graphics = image.getGraphics();
        // Strips work as in toGrayscale: the rows per pass come from buttonIds's length, and the
        // buffer must hold at least one row.
        int rowsPerPass = buttonIds.length / image.getWidth();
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
            readPixels(image, buttonIds, 0, width, 0, startRow, width, endRow - startRow);
            for (int index = 0; index < (endRow - startRow) * width; index++) {
                // Red, green and blue are unpacked from the RGB value and scaled separately; alpha
                // is dropped and the result is drawn opaque.
                int red = buttonIds[index] >> 16 & 0xff;
                int green = buttonIds[index] >> 8 & 0xff;
                int blue = buttonIds[index] >> 0 & 0xff;
                // Each channel is multiplied by its factor and shifted right by 12; for example,
                // red 200 with redFactor 2048 becomes 100, and a factor of 4096 leaves the channel
                // unchanged.
                buttonIds[index] = red * redFactor >> 12 << 16 | green * greenFactor >> 12 << 8 | blue * blueFactor >> 12 << 0;
            }
            graphics.drawRGB(buttonIds, 0, width, 0, startRow, width, endRow - startRow, false);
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
        // busy picks the multiplier and divisor pair, 36/10 for metric or 2237/1000 for
        // imperial, so the integer math keeps the fractional factor.
        if (busy) {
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
     * dataH, pageSizes or the other tables, and it must run again after
     * staticSuperCleaningRoutine, which nulls pageSizes, knightMoves and adjacencyTable.
     */
    public static void staticClinitSuperClone() {
        // Reports to CalraRel, under a fixed tag, that the class has been set up.
        CalraRel.classLoaded("bg");
        colorTable = new int[]{1, 2, 5, 6, 7, 9};
        enemyYPositions = new int[]{1, 2, 8, 5, 6, 7, 9};
        colorTable2 = new int[]{10, 12, 11};
        dataD2 = new int[]{13, 14, 15, 16};
        colorTable3 = new int[]{1, 5, 3, 4, 2, 6, 7};
        frameCounts = new int[]{60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
        // The rows have different lengths and some contain -1, so code reading a row has to check
        // that row's length.
        actionTable = new int[][]{new int[]{14, 10, 105, 7, 3, 9, 10, 11, 13}, new int[]{22, 107, 105}, new int[]{24, 107, 105, -1}, new int[]{19, 107, 105, 4}, new int[]{20, 107, 105, 12}, new int[]{25, 107, 105, 6, 1, 2}, new int[]{32}, new int[]{31}, new int[]{0}, new int[]{16, 107, 105}, new int[]{17, 107, 10}, new int[]{18, 107, 10}, new int[]{21, 107, 105, 5}, new int[]{15, 10, 105, -1, 8}, new int[]{14, 10, 105, 7, 3, 15, 9, 10, 11, 13}, new int[]{3}};
        // Must stay in ascending order because levelForScore walks it upward. The steps are 20000
        // wide from 20000 up to 300000 and 50000 wide after that.
        dataH = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
        bonusAmounts = new int[]{8000, 4000, 2000};
        costTableB = new int[]{5000, 10000, 25000};
        animFramesA = new int[][]{new int[]{32, 51, 46, 69}, new int[]{33, 52, 50, 72}, new int[]{34, 53, 47, 70}, new int[]{35, 54, 48, 71}, new int[]{36, 55, 49, 73}};
        gridB2 = new int[][]{new int[]{0, 161, 23, 169, -80, 41}, new int[]{1, 165, 24, 169, -58, 40}, new int[]{2, 162, 23, 169, -52, 46}, new int[]{3, 163, 24, 170, 8, 38}, new int[]{4, 164, 24, 171, 11, 27}, new int[]{5, 167, 25, 173, 34, 51}, new int[]{6, 168, 25, 174, 67, 39}};
        animRows = new int[][]{new int[]{0, 0, 112, 122, 0, 40}, new int[]{1, 0, 113, 123, 2, 43}, new int[]{2, 0, 121, 132, 6, -1}, new int[]{3, 1, 117, 127, 8, 39}, new int[]{4, 3, 118, 129, 7, 37}, new int[]{5, 4, 116, 126, 3, 44}, new int[]{6, 6, 121, 133, 6, -1}, new int[]{7, 8, 115, 128, 4, 42}, new int[]{8, 10, 114, 124, 1, 36}, new int[]{9, 13, 119, 130, 9, 38}, new int[]{10, 16, 115, 125, 4, 41}, new int[]{11, 19, 120, 131, 5, -1}};
        animCols = new int[][]{new int[]{37, 54, 57, 1}, new int[]{38, 55, 58, 10}, new int[]{39, 56, 59, 17}};
        gridE = new int[][]{new int[]{82, -1, 0}, new int[]{83, 2, 1}, new int[]{84, 4, 3}, new int[]{85, 6, 5}, new int[]{86, 8, 7}, new int[]{87, 10, 9}, new int[]{88, 12, 11}, new int[]{89, 15, 14}, new int[]{90, -1, 13}};
        activeRows = new int[]{1, 7, 4, 2};
        graphics = null;
        paused = false;
        paused2 = false;
        frameCounter2 = 0;
        difficultyLevel = 0;
        lastFrameTime = 0L;
        clockMillis = 0L;
        tempGraphics = null;
        // Exactly five rows of two, which is the size resetParticles expects.
        pageSizes = new int[5][2];
        pageCount = 0;
        urlKeys = new String[]{"SCDA", "BBRK"};
        operatorKeys = new String[]{"-OPSS", "-MMN", "-PSDK"};
        bsKeys = new String[]{"-RF06", "-BBRK", "-NYN"};
        noKey = null;
        // Gives "NO"; delValue below gives "DEL".
        noValue = new String("no").toUpperCase();
        delValue = new String("del").toUpperCase();
        // A fixed buffer of 30 bytes, allocated once here.
        numberBuffer = new byte[30];
        numStart = 0;
        numEnd = 0;
        flagFQ = false;
        eventScores = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        rewardFlags = null;
        cameraX2 = 0;
        gestureY = 0;
        knightMoves = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
        // Eight rows of different lengths; each entry is a row index from 0 to 8.
        adjacencyTable = new int[][]{new int[]{2, 5, 7, 8}, new int[]{3, 4}, new int[]{0, 6}, new int[]{5, 8}, new int[]{1, 2}, new int[]{0, 8}, new int[]{4, 5, 7, 8}, new int[]{0, 1, 2, 3, 6}};
        hintIndex = 0;
        hintCount = 0;
    }

    // A newly pressed key marks every other held key as released.
    public void __keyPressed(int keyCode) {
        // mapKeyCode gives the keyStateBuf index for this key code.
        byte action = mapKeyCode(keyCode);
        // A press on an action that is already held is ignored, so a second press event does not
        // change any state.
        if (keyStateBuf[action] > 0) {
            return;
        }
        // Only indexes 0 to 14 are scanned, so this handler never touches actions from index 15
        // on.
        for (int index = 0; index < 15; index++) {
            if (keyStateBuf[index] > 0 && action != index) {
                // Turns every other held action (positive) into a release (negative); actions
                // already at 0 or below stay as they are. Example: if LEFT holds 1 and FIRE is
                // pressed, LEFT becomes -1 and FIRE becomes 1.
                keyStateBuf[index] *= -1;
            }
        }
        // Set to exactly 1, which overwrites an earlier negative release mark for this action.
        keyStateBuf[action] = 1;
    }

    /**
     * Repeat events change nothing, so a held action keeps the value set by its first press.
     */
    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
        byte action = mapKeyCode(keyCode);
        // Only a positive (held) value is flipped, so a second release, or a release of an action
        // already negated by another press, leaves it unchanged.
        if (keyStateBuf[action] > 0) {
            keyStateBuf[action] *= -1;
        }
    }

    /**
     * Resets the static fields to null, zero or false and drops the references to images, buffers
     * and objects. The constant tables such as colorTable and dataH keep their values,
     * but pageSizes, knightMoves and adjacencyTable are nulled, so staticClinitSuperClone has to
     * run again before they are used.
     */
    public static void staticSuperCleaningRoutine() {
        graphics = null;
        animTick = 0L;
        inputKeys = null;
        // With keyStateBuf null, the key handlers cannot run until the array is allocated again.
        keyStateBuf = null;
        paused = false;
        currentTime = 0L;
        paused2 = false;
        frameCounter2 = 0;
        difficultyLevel = 0;
        lastFrameTime = 0L;
        clockMillis = 0L;
        lives = 0;
        cursorIndex = 0;
        deviceMode = 0;
        pendingScreen = 0;
        gameState = 0;
        enterPending = false;
        enteringScreen = false;
        firstFrame = false;
        dirty = false;
        flagJ = false;
        frameDelta = 0;
        bufferGraphics = null;
        bufferImage = null;
        tempGraphics = null;
        selectedIndex = 0;
        lastItem = 0;
        backgroundImage = null;
        spareValue = 0;
        cursorColumn = 0;
        gridX = null;
        gridY = null;
        gridSize = null;
        colorCount = 0;
        cellCols = null;
        cellRows = null;
        cellFlags = null;
        backImage = null;
        frameImageB = null;
        frameImageC = null;
        frameImageD = null;
        fillImage = null;
        saveData = null;
        hasSave = false;
        coinCount = 0;
        gemCount = 0;
        cursorRows = null;
        fadeCounter = 0;
        needsRedraw = false;
        confirmAvailable = false;
        lineLocked = null;
        highScores = null;
        playerLevel = 0;
        currentNode = 0;
        saveData2 = null;
        difficulty = 0;
        battleTurn = 0;
        damageTotal = 0;
        healTotal = 0;
        inputLocked = false;
        isVictory = false;
        enemyHealth = null;
        enemyData = null;
        appVersionBytes = null;
        mapWidth = 0;
        mapHeight = 0;
        mapOffset = 0;
        fromMenu = false;
        cursorIndex2 = 0;
        gridA = null;
        gridB = null;
        levelMax = null;
        optionLabels = null;
        frameData = null;
        animData = null;
        scaleFactors = null;
        counters = null;
        payoutTableB = null;
        attrTable = null;
        chosenOption = null;
        animMasks = null;
        animPalettes = null;
        animFlags = null;
        animParams = null;
        activeSlots = null;
        buffersB = null;
        indexBuffer = null;
        mode = 0;
        accumA = 0;
        touchX = 0;
        touchY = 0;
        routeTable = null;
        routeStats = null;
        pendingA = false;
        swipeOffset = 0;
        running = false;
        hasLockedRight = false;
        questIndex = 0;
        questCount = 0;
        animDelays = null;
        bossActive = false;
        bossDefeated = false;
        bossHealth = null;
        bossIndex = 0;
        bossPhase = 0;
        bossTimer = 0;
        bossTurn = 0;
        busy = false;
        dirty2 = false;
        bonusRow = 0;
        playerSlot = 0;
        curLevel = 0;
        curSlot = 0;
        bestScores = null;
        checksumBytes = null;
        cashAmount = 0;
        flagMaskExtra = 0;
        doneBits = null;
        boughtBits = null;
        fxTimer = 0;
        fuel = 0;
        bgTarget = 0;
        coins = 0;
        effectEnd = 0;
        boostLevel = 0;
        holdTimer = 0L;
        dirtyFlags = 0;
        leftLimit = 0;
        rightLimit = 0;
        flashTimer = 0;
        bottomLimit = 0;
        alphaLevel = 0;
        cameraY = 0;
        angle = 0;
        baseY = 0;
        baseX = 0;
        baseScale = 0;
        cameraZoom = 0;
        bonusActive = false;
        bonusTier = 0;
        imgFont = null;
        hasPointer = false;
        sprites = null;
        // toGrayscale and tintImage both need buttonIds, so it must be allocated again before
        // either is called.
        buttonIds = null;
        buttonData = null;
        buttonImages = null;
        buttonLayouts = null;
        buttonCount = 0;
        buttonFocus = 0;
        backImage2 = null;
        backGraphics = null;
        activeRow = 0;
        activeCol = 0;
        effectIcons = null;
        bonusCounts = null;
        effectLoop = null;
        coinCount2 = 0;
        comboCount = 0;
        ammo = 0;
        introTimer = 0;
        uiSprites = null;
        iconSprite = null;
        cancelButton = null;
        bgFont = null;
        ammoA = 0;
        ammoTimer = 0;
        bonusValue = 0;
        boosting = false;
        charMaps = null;
        charParams = null;
        codeA = null;
        codeB = null;
        dataB = null;
        dataC = null;
        dataD = null;
        activeSprite = null;
        cursorIndex3 = 0;
        focusTimer = 0;
        cameraY2 = 0;
        cameraX = 0;
        lineSpacing = 0;
        charSpacing = 0;
        mapRow = 0;
        mapTileX = 0;
        finishY = 0;
        lastWear = 0;
        bonusTimer = 0;
        messageTimer = 0;
        groundLevel = 0;
        gravity = 0;
        fxStrength = 0;
        batteryLevel = 0;
        hudParams = null;
        gradientPixels = null;
        bannerImages = null;
        backLayer = null;
        frontLayer = null;
        backShift = 0;
        hudX = 0;
        backLayerY = 0;
        frontShift = 0;
        hudY = 0;
        frontLayerY = 0;
        hudWidth = 0;
        hudHeight = 0;
        heatLevel = 0;
        colorHigh = 0;
        colorSecondary = 0;
        colorTop = 0;
        colorBottom = 0;
        colorAccent = 0;
        fogStart = 0;
        frameImages = null;
        colorHighlight = 0;
        colorShadow = 0;
        hudWidth2 = 0;
        hudHeight2 = 0;
        colorGrid = 0;
        colorWall = 0;
        colorFloor = 0;
        bgColor = 0;
        hudState = 0;
        frameWidths = null;
        hudCountA = 0;
        hudCountB = 0;
        hudCountC = 0;
        hudCountD = 0;
        entityCount = 0;
        dataIndexesA = null;
        dataIndexesB = null;
        dataBytes = null;
        dataCountA = 0;
        currentTab = 0;
        dataLoaded = false;
        dataOffset = 0;
        dataLength = 0;
        dataPosition = 0;
        dataStream = null;
        animFrames = null;
        headerTable = null;
        tileCount = 0;
        offsetTable = null;
        pointTable = null;
        tileBytes = null;
        dataA = null;
        dataB2 = null;
        doorX = null;
        doorY = null;
        soundCount = 0;
        bufferA = null;
        itemsA = null;
        entityFlags = null;
        bufferB = null;
        enemyX = null;
        enemyY = null;
        enemyFrames = null;
        enemyStates = null;
        bulletX = null;
        bulletY = null;
        bulletFrames = null;
        particleX = null;
        particleY = null;
        particleFrames = null;
        particleStates = null;
        frontCount = null;
        frontStates = null;
        backCount = null;
        backStates = null;
        entityCount2 = 0;
        entityXs = null;
        entityYs = null;
        entityTypes = null;
        entityHealth = 0;
        entityTimer = 0;
        entityState = 0;
        entityFrame = 0;
        entityDir = 0;
        entityTargets = null;
        entityShortsA = null;
        entityShortsB = null;
        bgColorA = 0;
        bgColorB = 0;
        bgColorC = 0;
        bgColorD = 0;
        bgColorE = 0;
        explosionTimer = 0;
        effectCount = 0;
        effectTimer = 0;
        borderColor = 0;
        effectFrame = 0;
        curveX = null;
        curveY = null;
        curveZ = null;
        activeSlot = 0;
        // attachTrail needs both activeState and flagItem, so it must not run until they are
        // assigned again.
        activeState = null;
        menuScene = null;
        showHud = false;
        cameraZoom2 = 0;
        bonusItem = null;
        unitCount = 0;
        checkpoint = null;
        flagItem = null;
        aboutScene = null;
        allScenes = null;
        bonusCount = 0;
        stageTimer = 0;
        stageStep = 0;
        demoMode = false;
        cameraOffset = 0;
        bonusCredits = 0;
        limitA = 0;
        exitRequested = false;
        // resetParticles writes into this array, so it needs staticClinitSuperClone to allocate it
        // again.
        pageSizes = null;
        pageCount = 0;
        menuIndexB = 0;
        flagFs = false;
        frameCounter = 0;
        activeDialog = null;
        dialogImages = null;
        menuLabels = null;
        dataE = null;
        lengthB = 0;
        dataF = null;
        lengthC = 0;
        dataG = null;
        byteFlag = 0;
        cursorB = 0;
        cursorC = 0;
        flagFI = false;
        flagFJ = false;
        noKey = null;
        numStart = 0;
        numEnd = 0;
        flagFQ = false;
        prevHealth = 0;
        leftTimer = 0;
        rewardCount = 0;
        rewardFlags = null;
        shakeDuration = 0;
        shakeTimeLeft = 0;
        comboCount2 = 0;
        comboTimer = 0;
        shakeSign = 0;
        shakeDecay = 0;
        cameraX2 = 0;
        gestureY = 0;
        knightMoves = null;
        // adjacencyTable and knightMoves are nulled along with the state, unlike most constant
        // tables, so they return only when staticClinitSuperClone runs again.
        adjacencyTable = null;
        hintIndex = 0;
        hintCount = 0;
        targetIndex = 0;
        cellA = null;
        cellB = null;
        cellC = null;
        cellD = null;
        cellE = null;
        cellF = null;
        spawnX = 0;
        endX = 0;
        scrollStep = 0;
        reelIndex = 0;
        exitX = 0;
        exitY = 0;
        cellG = null;
    }
}
