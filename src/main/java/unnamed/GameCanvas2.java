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
     */
    static byte[] inputKeys;
    static byte[] keyStateBuf;
    static boolean paused = false;  // true while the app is paused
    static long currentTime;
    static boolean paused2 = false; // true once the game loop thread has started
    static int frameCounter2 = 0;  // frame counter
    static int difficultyLevel = 0; // delta time, clamped to 819ms
    private static long lastFrameTime = 0; // timestamp of previous frame
    static long clockMillis = 0;   // total elapsed milliseconds

    /**
     * Any negative value ends the loop in run; exitGame sets it and so does a failed frame.
     */
    static int lives;  // current screen ID
    static int cursorIndex;  // previous screen ID (for back navigation)
    static int deviceMode; // saved screen ID (for sub-screen return)
    static int pendingScreen;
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

    static int[] cursorRows;
    static int fadeCounter;
    static boolean needsRedraw;
    static boolean confirmAvailable;
    static boolean[] lineLocked;
    static int[] highScores;
    static int playerLevel;

    static int currentNode;
    static byte[] saveData2;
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
    static int[][] animMasks;
    static int[][] animPalettes;
    static byte[] animFlags;
    static short[][] animParams;
    static byte[] activeSlots;
    static byte[] buffersB;
    static int[] indexBuffer;
    static byte mode;
    static int accumA;
    static int touchX;
    static int touchY;
    static byte[][][] routeTable;
    static int[][][] routeStats;
    static boolean pendingA;
    static int swipeOffset;
    static boolean running;
    static boolean hasLockedRight;
    static int questIndex;
    static int questCount;
    static int[] animDelays;
    static boolean bossActive;
    static boolean bossDefeated;
    static int[] bossHealth;
    static int bossIndex;
    static int bossPhase;
    static int bossTimer;
    static int bossTurn;
    static boolean busy;
    static boolean dirty2;
    static int bonusRow;
    static int playerSlot;
    static int curLevel;
    static int curSlot;
    static int[] bestScores;
    static byte[] checksumBytes;
    static int cashAmount;
    static int flagMaskExtra;
    static byte[] doneBits;
    static short[] boughtBits;
    static int fxTimer;
    static int fuel;
    static int bgTarget;
    static int coins;
    static int effectEnd;
    static int boostLevel;
    static long holdTimer;
    static int dirtyFlags;
    static int leftLimit;
    static int rightLimit;
    static int flashTimer;
    static int bottomLimit;
    static int alphaLevel;
    static int cameraY;
    static int angle;
    static int baseY, baseX;
    static int baseScale;
    static int cameraZoom;
    static boolean bonusActive;
    static int bonusTier;
    static Image imgFont;
    static boolean hasPointer;

    static Sprite[] sprites;

    static int[] buttonIds;
    static byte[][] buttonData;
    static Image[][] buttonImages;
    static int[][] buttonLayouts;
    static int buttonCount;
    static int buttonFocus;

    static Image backImage2;
    static Graphics backGraphics;

    static int activeRow;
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
    static int ammoTimer;
    static int bonusValue;
    static boolean boosting;
    static byte[][] charMaps;

    static short[][] charParams;
    static byte[] codeA, codeB;
    static byte[] dataB, dataC, dataD;

    static Sprite activeSprite;

    static int cursorIndex3;
    static int focusTimer;
    static int cameraY2;
    static int cameraX;
    static int lineSpacing;
    static int charSpacing;
    static int mapRow;
    static int mapTileX;
    static int finishY;
    static int lastWear;

    static int bonusTimer;
    static int messageTimer;
    static int groundLevel;
    static int gravity;
    static int fxStrength;

    static int batteryLevel;
    static int[] hudParams;
    static int[] gradientPixels;
    static Image[] bannerImages;
    static Image backLayer;
    static Image frontLayer;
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
    static int fogStart;
    static Image[][] frameImages;
    static int colorHighlight;
    static int colorShadow;

    static int hudWidth2;
    static int hudHeight2;

    static int colorGrid;
    static int colorWall;
    static int colorFloor;
    static int bgColor;

    static byte hudState;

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
    static int dataLength;
    static int dataPosition;
    static byte[] dataStream;
    static short[][][] animFrames;
    static short[][] headerTable;
    static int tileCount;
    static int[] offsetTable;
    static int[][] pointTable;

    static byte[] tileBytes;
    static short[][] dataA;
    static short[][] dataB2;
    static int[] doorX;
    static int[] doorY;
    static int soundCount;
    static byte[] bufferA;
    static short[] itemsA;
    static short[] entityFlags;
    static byte[] bufferB;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyFrames;
    static int[] enemyStates;
    static int[] bulletX;
    static int[] bulletY;
    static int[] bulletFrames;
    static int[] particleX;
    static int[] particleY;
    static int[] particleFrames;

    static int[] particleStates;
    static short[] frontCount;
    static GameState[][] frontStates;
    static short[] backCount;
    static GameState[][] backStates;
    static int entityCount2;
    static int[] entityXs;
    static int[] entityYs;
    static int[] entityTypes;
    static int entityHealth;
    static int entityTimer;
    static int entityState;
    static int entityFrame;
    static int entityDir;
    static int[] entityTargets;
    static short[] entityShortsA;
    static short[] entityShortsB;
    static int bgColorA;
    static int bgColorB;
    static int bgColorC;
    static int bgColorD;
    static int bgColorE;
    static int explosionTimer;
    static int effectCount;
    static int effectTimer;
    static int borderColor;
    static int effectFrame;
    static int[] curveX;
    static int[] curveY;
    static int[] curveZ;
    static int activeSlot;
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
    static boolean demoMode;
    static int cameraOffset;
    static int bonusCredits;
    static int limitA;

    static boolean exitRequested;

    /**
     * Always allocated as 5 rows of 2 ints, whatever value pageCount holds.
     */
    static int[][] pageSizes = new int[5][2];
    static int pageCount = 0;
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
    static boolean flagFJ;
    static String noKey = null;
    /**
     * Uppercase NO and DEL; property values are trimmed and uppercased before they are compared,
     * so the match ignores case and surrounding spaces.
     */
    static String noValue = new String("no").toUpperCase();
    static String delValue = new String("del").toUpperCase();
    static byte[] numberBuffer = new byte[30];

    static int numStart = 0;
    static int numEnd = 0;
    static boolean flagFQ = false;
    static int[] eventScores = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    static int prevHealth;
    static int leftTimer;
    static int rewardCount;
    static boolean[] rewardFlags;
    static int shakeDuration;
    static int shakeTimeLeft;
    static int comboCount2;
    static int comboTimer;
    static int shakeSign;
    static int shakeDecay;

    static int cameraX2 = 0;
    static int gestureY = 0;

    static int[] knightMoves = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
    static int[][] adjacencyTable = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    static int hintIndex = 0;
    static int hintCount = 0;
    static int targetIndex;

    static int[] cellA;
    static int[] cellB;
    static int[] cellC;
    static int[] cellD;
    static int[] cellE;
    static int[] cellF;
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
            if (!SoundPlayer.isPlaying(0)) {
                return;
            }
            // A sound below 7 is only paused, which lets resumeGame pick it up where it was.
            if (SoundPlayer.currentSound[0] >= 7) {
                SoundPlayer.stop(0);
                return;
            }
            SoundPlayer.pause(0);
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
                SoundPlayer.resume(0);
            } else if (lives >= 40 && SoundPlayer.isPlaying(0)) {
                SoundPlayer.stop(0);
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
}
