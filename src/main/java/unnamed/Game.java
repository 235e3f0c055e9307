/*
 * Runs a racing game on MIDP. The constructor shows a GameCanvas, loads the four player profiles
 * and starts a thread in run(). That thread loads text and preferences, then about every 40 ms
 * reads input and advances nCurrentGameState. State 0 steps the intro sub-state machine, 11 shows
 * the logos and 22 drives the menu screens that setScreen builds and menuCommandPerform acts on. A
 * race is loaded by setupTrack, placed on the grid by resetRace and advanced by updateRace once
 * per frame. Profiles live in the "tocadata" record store and settings in "prefs"; both are
 * written back on exit.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * One instance is the MIDlet, the Runnable that drives the game thread, and the CommandListener
 * for the name TextBox. All game, menu and race state sits in its public fields, which the loop,
 * the menus and the race code share.
 */
public class Game extends FakeMIDlet implements Runnable, CommandListener {
    /**
     * Fixed simulation step in ms, returned by getStepMillis. Each race frame advances lapTime and
     * countdownTimer by this amount, whatever time really passed.
     */
    public int fixedFrameMillis = 40;
    /**
     * Music id now playing, or -1 for none. playMusic starts a track only when the id differs, so
     * setting -1 makes the next request play again.
     */
    public int currentMusic = -1;
    public GameCanvas canvas;
    public int nShadowFrame = 0;
    public int raceLaunchState = 0;
    /**
     * Name shown in menus and standings. It is replaced by the profile name on login and by the
     * TextBox text after name entry.
     */
    public String stringLocalPlayerName = "Player 1";
    public TextBox m_InputNameTextBox = null;
    public boolean m_bStillInputName = false;
    public boolean exitOnBack = false;
    /**
     * Game state to restore in commandAction once name entry ends. TextInput_Init sets it.
     */
    public int nSavedGameState;
    /**
     * Profile names, four entries indexed by loggedInPlayer. "-----" marks an empty slot that asks
     * for a name when chosen.
     */
    public String[] stringArrayProfileName;
    /**
     * Level reached by each profile. Profile menu commands 26 to 29 copy it into currentLevel.
     */
    public byte[] arrayProfileLevel;
    /**
     * Car choice stored per profile. Championship car selection sets it; profile login reads it
     * back.
     */
    public byte[] arrayProfileCarChoice;
    public byte loggedInPlayer;
    public int currentLevel;
    public int savedLevel;
    /**
     * Number of AI opponents. Command 30 sets 3 for the championship; time-attack commands set 0.
     * setupTrack sizes mCarOther from it.
     */
    public int opponentCount = 0;
    /**
     * Non-zero turns on ghost recording and replay through recorder. Time-attack commands set 1;
     * command 30 sets 0.
     */
    public int recordingEnabled = 0;
    /**
     * When 1, the next back command returns to the title screen. Screen 15 sets it.
     */
    public int pendingTitleReturn = 0;
    public int startPosition;
    public int carSelector = 0;
    public int selectedCarIndex = 0;
    public int gameModeSelect = 0;
    public int lapCount = 0;
    public int lastSegment = 0;
    public long lapTime = 0L;
    public long m_nBestLapTime = 0L;
    public long m_nLastLapTime = 0L;
    public long m_nRaceFinishMillis = 0L;
    /**
     * Selection index that Menu_Paint saw last. -1 forces the next paint to treat the selection as
     * changed.
     */
    public int m_nMenuItem_Selected_OnPaint = -1;
    /**
     * Final place, 1 to 4, used by the results screens. updateRace copies racePlace into it at the
     * end of a championship race; it is forced to 4 when mCar.done.
     */
    public int playerPosition = 0;
    /**
     * Set to 64 when a lap beats the best lap; nothing in the code shown here counts it down.
     */
    public int newRecordTimer = 0;
    /**
     * Live 1-based place of the player car, kept up to date by sortCarsByProgress.
     */
    public int racePlace = 0;
    /**
     * Number of time-attack slots, 1 to 4, or 0 outside time attack. updateRace cycles
     * timeTrialSlot modulo this value.
     */
    public int timeTrialCount = 0;
    public Image[] arrayCarImages = null;
    public boolean inPauseMenu = false;
    public long raceFrame = 0L;
    public Image imgCarToShow;
    /**
     * Segment offset from the start segment where a lap is counted, one entry per level.
     */
    public int[] finishSegmentOffset = {6, 4, 9, 6, 6, 6};
    /**
     * Starting position of the player per level. Shifted right by 7 it gives the start segment;
     * for example 2560 >> 7 = 20.
     */
    public int[] trackStartOffsets = {2560, 128, 2688, 768, 384, 768};
    /**
     * Colour tables indexed by fadeStep 0 to 5. Index 5 is the settled colour drawn once the
     * slide-in has finished.
     */
    public int[] selectedTextColors = {3832216, 5803649, 8694623, 11914297, 14805784, 16776960};
    public int[] textColors = {3832216, 5803432, 8694974, 11914712, 14805999, 16777215};
    public int[] textShadowColors = {3832216, 3237761, 2378846, 1453625, 594710, 0};
    public int[] titleShadowColors = {14737632, 11776947, 8355711, 5000268, 1973790, 0};
    /**
     * Slide-in step for menu text. Update_STATE_GAME raises it each frame and
     * PerformerPopupMenu_PaintItem clamps it to 5. menuCommandPerform, and a selection change on
     * the title screen, reset it to 0.
     */
    public int fadeStep = 0;
    public int currentSegment;
    public int raceResultsShown = 0;
    /**
     * Where a back command on a text screen leads: 1 to the title menu (screen 0), 2 to the pause
     * menu (screen 1), 0 for neither.
     */
    public int backTarget = 0;
    public int finalLapCount = 3;
    /**
     * Best lap per time-attack slot in ms. 0 means no lap recorded yet.
     */
    public int[] m_nTimeAttackTimes = new int[4];
    public GhostRider recorder = null;
    public long m_nLastReplayRecordTime = -1L;
    public int timeTrialSlot = 0;
    public int[] lightColors = {16711680, 65280, 255, 0};
    public int resultsShown = 0;
    /**
     * Track points as triples (x, y, flags), filled by preloadResource and cleared by setupTrack
     * and releaseTrack.
     */
    public int[] trackData;
    public int levelIntroShown = 0;
    public Thread m_gameThread;
    public int menuMusic = 0;
    public int raceMusic = 1;
    public boolean m_bExitWasRequested = false;
    public boolean m_bPauseGame = false;
    public long lastFrameMillis;
    public int sleepMillis;
    /**
     * Counter that picks the rngState word used by NextRandomBetween. It runs from 0 to 24 and
     * then wraps to 0.
     */
    public int rngHops = 0;
    /**
     * Five-word state of the xor generator in NextRandomBetween. It is mutated on every call, so
     * the sequence repeats from the same seed on each start.
     */
    public int[] rngState = {440777937, 1385877358, -210086711, 541049956, 838251821};
    /**
     * Input of this frame, copied from the canvas by syncInput. The previous* fields hold last
     * frame's values so that changes, meaning fresh presses, can be detected.
     */
    public int currentKey;
    public int currentHorizontal;
    public int currentVertical;
    public int lastKeyState;
    public int lastKeyCode;
    public int previousKey;
    public int previousHorizontal;
    public int previousVertical;
    /**
     * Top-level state read by nCurrentGameState_Update: 0 intro, 11 logos, 22 menus, 10000 while
     * the name TextBox is shown. Any value without a case does nothing.
     */
    public int nCurrentGameState = 0;
    public boolean m_bMusic = true;
    public boolean m_bVibration = true;
    public String[][] stringArrayText;
    /**
     * Logo index at which QuickLogo_Update stops; nLogoToShow is the next logo to load.
     */
    public int nLogoToShow_End = 0;
    public int nLogoToShow = 0;
    public int[] ColorsToUseForLogoIntro;
    /**
     * Time each logo stays on screen, in ms. Case 5 of the intro also sleeps for this long.
     */
    public int logoDelayMillis;
    public long m_LogoLastChange;
    public boolean stateChanged;
    public boolean menuClosed;
    public Image imgBackground;
    /**
     * How MenuManager_Update and Menu_Paint treat the items: 2 scrolling text, 3 selectable menu,
     * 4 paged text.
     */
    public int menuMode;
    /**
     * Index of the highlighted item in a mode 3 menu.
     */
    public int iMenuItem_Selected;
    public int m_MenuCommandToPerform;
    public int m_nMenuXOffset;
    public int iMenuArea_Width;
    public int iMenuArea_Height;
    /**
     * Vertical scroll of mode 2 text. It drops by one each frame and ends the screen once it is
     * below -scrollLength.
     */
    public int scrollY;
    public int scrollLength;
    /**
     * First item of the current page and the number of items on it in mode 4.
     */
    public int firstVisibleItem;
    public int iSmallAreas_Visible;
    public Font m_LargeFont;
    /**
     * Parallel arrays with one entry per menu item: the alternative texts, and the int info record
     * described above MenuManager_AddItem.
     */
    public String[][] stringArray2_MenuItems;
    public int[][] arraySmallArea_Info;
    /**
     * Sub-state of the intro machine in Update_STATE_INTRO. menuCommandPerform also sets it to 20
     * after results.
     */
    public int nSubStateForIntro = 0;
    /**
     * Preferences record: byte 0 music, byte 1 vibration, byte 2 is kept as loaded.
     * SavePreferences writes into this array, so LoadPreferences must have run first.
     */
    public byte[] savegameRecord;
    /**
     * Screen id last passed to setScreen. 0 is the title, which is painted differently.
     */
    public int currentScreen;
    public Image imgLogo = null;
    public Image imgArrow = null;
    public int arrowFrame = 0;
    public Image imgScroll0 = null;
    public Image imgScroll1 = null;
    public Image imgScroll2 = null;
    public int scrollCounter = 0;
    public boolean racing;
    /**
     * Action handed from a menu back to the running race. Command 5 sets 3, which makes the intro
     * leave the race.
     */
    public int introAction;
    /**
     * Static reference set when a track starts and cleared by staticSuperCleaningRoutine.
     */
    public static Game instance;
    public Rider mCar;
    public AiRider[] mCarOther;
    /**
     * All cars, the player plus the opponents, sorted leader first by sortCarsByProgress.
     */
    public Rider[] mCars;
    public Random random = new Random();
    public boolean mBlockDrifting = false;
    public CurvePath track;
    public int[] pos = {7, 16, 31, 46, 61, 77, 93, 109, 124};
    public int fMove = 40;
    public int ptGear = 0;
    public int tile_s = 40;
    /**
     * Race clock in ms. It starts at -4000, so the player gets control once it passes 0 and
     * collisions count after 1000. Its value at the finish is the race time.
     */
    public int countdownTimer = 0;
    /**
     * 1 once the race or time-attack run has ended. That freezes the standings and starts
     * finishTimer.
     */
    public int raceFinished = 0;
    /**
     * Ms since the finish. Above 2500 updateRace moves on to the results or to the next
     * time-attack run.
     */
    public int finishTimer = 0;
    public int currentlyDrivenTrack;
    public int[] gears = {0, 0, 1, 1, 2, 2, 3, 3, 4};

    static {
        // Reports loading of the class to CalraRel when the class is initialised.
        CalraRel.classLoaded("Game");
    }

    /**
     * The canvas is created and made current before initProfiles, so the profile arrays exist
     * before the game thread starts and the menus read them. The thread is started last, once the
     * fields it uses are set.
     */
    public Game() {
        System.gc();
        canvas = new GameCanvas(this);
        FakeDisplay.getDisplay(this).setCurrent(canvas);
        System.gc();
        initProfiles();
        m_gameThread = new Thread(this);
        System.gc();
        m_gameThread.start();
    }

    // Four empty profiles of 30 bytes each: name "-----", level and car
    public final void fillDefaultProfiles(byte[] record) {
        for (int i = 0; i < 4; i++) {
            int offset = i * 30;
            record[offset + 0] = 5;
            record[offset + 1] = 45;
            record[offset + 2] = 45;
            record[offset + 3] = 45;
            record[offset + 4] = 45;
            record[offset + 5] = 45;
            for (int n = 6; n < 30; n++) {
                record[offset + n] = (byte) i;
            }
        }
    }

    /**
     * Reads the four 30-byte profiles from record 1 of "tocadata". A default record is added first
     * when the store is empty, so record 1 always exists for savePlayerData, which opens the store
     * without creating it.
     */
    public final void loadProfiles() {
        byte[] defaults = new byte[120];
        // The defaults fill every byte after the name of profile i with i, so default profile i
        // starts with level i and car choice i.
        fillDefaultProfiles(defaults);
        RecordStore store = null;
        try {
            store = CalraRel.openRecordStore("tocadata", true, "Game");
            if (store.getNumRecords() == 0) {
                // The first added record gets id 1, which getRecord and setRecord rely on.
                store.addRecord(defaults, 0, defaults.length);
            }
            stringArrayProfileName = new String[4];
            arrayProfileLevel = new byte[4];
            arrayProfileCarChoice = new byte[4];
            byte[] record = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < 4; i++) {
                // Each profile is a length byte, that many name bytes, a level byte, a car byte,
                // then padding. For the default name of 5 bytes that is 1+5+1+1 = 8 bytes, and the
                // skip below reads 22 more to make 30.
                byte nameLength = in.readByte();
                byte[] name = new byte[nameLength];
                in.readFully(name, 0, nameLength);
                stringArrayProfileName[i] = new String(name);
                arrayProfileLevel[i] = in.readByte();
                arrayProfileCarChoice[i] = in.readByte();
                // skip the padding up to the end of the 30 byte profile
                in.readFully(new byte[30], 0, 30 - (nameLength + 2 + 1 + 1 + 1) + 2);
            }
            // Reached only if all four profiles were read. On an exception the arrays may be
            // partly filled or, if creation failed, still null.
            loggedInPlayer = 0;
        } catch (Exception e) {
            CalraRel.out.println("exception " + e + " " + e.getMessage());
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    public final void initProfiles() {
        loadProfiles();
    }

    /**
     * Builds the 120-byte record in memory from the four profile arrays and overwrites record 1.
     * Failures are printed and the stored data stays as it was.
     */
    public final void savePlayerData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 4; i++) {
                byte[] name = stringArrayProfileName[i].getBytes();
                int length = name.length;
                out.writeByte(length);
                out.write(name);
                out.writeByte(arrayProfileLevel[i]);
                out.writeByte(arrayProfileCarChoice[i]);
                // This padding matches the skip in loadProfiles, so every profile stays 30 bytes
                // and the record stays 120 bytes. A name of 28 or more bytes would make the
                // padding negative and break the fixed layout.
                int padding = 30 - (length + 2 + 1 + 1 + 1) + 2;
                for (int n = 0; n < padding; n++) {
                    out.writeByte(0);
                }
            }
            // The store is opened without creating it, because loadProfiles has already made it
            // and record 1.
            RecordStore store = CalraRel.openRecordStore("tocadata", false, "Game");
            try {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            CalraRel.out.println("exception " + e + " :: " + e.getMessage());
        }
    }

    /**
     * On resume the name TextBox is shown again if entry was still pending; otherwise the canvas
     * is shown and a repaint is forced. Unpausing lets run() update again.
     */
    public final void startApp() {
        if (m_bStillInputName) {
            FakeDisplay.getDisplay(this).setCurrent(m_InputNameTextBox);
        } else if (canvas != null) {
            FakeDisplay.getDisplay(this).setCurrent(canvas);
            canvas.needsPaint = true;
        }
        m_bPauseGame = false;
    }

    /**
     * Pausing only stops the update in run(). The thread keeps sleeping in its loop until
     * m_bPauseGame clears.
     */
    public final void pauseApp() {
        m_bPauseGame = true;
        notifyPaused();
    }

    /**
     * Saves profiles and preferences, then sets m_bExitWasRequested so the run loop stops.
     */
    public final void destroyApp(boolean unconditional) {
        savePlayerData();
        SavePreferences();
        m_bExitWasRequested = true;
        FakeDisplay.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Setup runs once, in this order: text, canvas screen, preferences. Then each frame reads
     * input, updates the state, asks for a repaint and waits for it if needed. When the loop ends,
     * sound stops and everything is saved before destroyApp.
     */
    public final void run() {
        System.gc();
        LoadText();
        System.gc();
        canvas.setupScreen();
        System.gc();
        init_SortOfConstructor();
        System.gc();
        while (!m_bExitWasRequested) {
            if (!m_bPauseGame) {
                lastFrameMillis = System.currentTimeMillis();
                syncInput();
                try {
                    nCurrentGameState_Update();
                    canvas.requestRepaint();
                } catch (Exception ex) {
                    CalraRel.out.println("*** Exception en la parte L\u00f3gica ***");
                    ex.printStackTrace();
                }
                if (canvas.needsPaint) {
                    canvas.waitForRedraw();
                }
            }
            // Arrow bounce frame, cycling 0 to 5. Menu_Paint uses it to move the title arrow.
            arrowFrame++;
            if (arrowFrame > 5) {
                arrowFrame = 0;
            }
            // Sleeps the rest of a 40 ms frame. A frame that took 15 ms sleeps 25; one that took
            // 55 ms still sleeps 1 ms so the thread yields.
            sleepMillis = 40 - (int) (System.currentTimeMillis() - lastFrameMillis);
            if (sleepMillis < 1) {
                sleepMillis = 1;
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (Exception e) {}
        }
        canvas.stopSound();
        saveAll();
        destroyApp(true);
    }

    /**
     * Returns a value from 0 to upperBound-1 for a positive bound. One state word is xored with
     * the next, then 8 bits are taken at shift rngHops and scaled. For example, with bits 200 and
     * a bound of 5: 200*5 >> 8 = 3.
     */
    public final int NextRandomBetween(int upperBound) {
        rngState[rngHops % 5] ^= rngState[++rngHops % 5];
        if (rngHops > 23) {
            rngHops = 0;
        }
        return (rngState[rngHops % 5] >> rngHops & 0xff) * upperBound >> 8;
    }

    /**
     * Reads a resource fully into an exactly sized array. The first pass only counts bytes; the
     * stream is then opened again and read into an array of that size.
     */
    public final byte[] RawLoadResource(String stringPathToRead) {
        System.gc();
        InputStream in = CalraRel.getResourceAsStream(getClass(), stringPathToRead, "Game");
        byte[] data = new byte[1024];
        try {
            // first pass only measures the resource size
            int nTotalRead = 0;
            int nReadBytes;
            while ((nReadBytes = in.read(data, 0, data.length)) > 0) {
                nTotalRead += nReadBytes;
            }
            in.close();
            System.gc();
            data = new byte[nTotalRead];
            InputStream second = CalraRel.getResourceAsStream(getClass(), stringPathToRead, "Game");
            // read can return fewer bytes than asked, so this keeps reading until the array is
            // full.
            for (int done = second.read(data, 0, data.length); done < data.length;
                    done += second.read(data, done, data.length - done)) {}
            second.close();
        } catch (Exception ex) {}
        System.gc();
        return data;
    }

    // Splits the text resource into entries; "{...}" groups several lines into one entry
    public final String[][] BreakUpIntoLines(byte[] arrayToBreakUpIntoLines) {
        int nPositionDestard = 0;
        int nContentStartIndex = 0;
        short[] nLineInfo = new short[1024];
        boolean m_bStillWritingContent = false;
        boolean m_bInsideOfParenthesis = false;
        boolean bLineJustJumped = true;
        int nAreas_Number = 0;
        String szContents = new String(arrayToBreakUpIntoLines);
        char[] arrayContent = szContents.toCharArray();
        System.gc();

        for (int nLineScan = 0; nLineScan < arrayContent.length; nLineScan++) {
            if (m_bStillWritingContent) {
                // A '}' while a line is open closes both the line and the group.
                if (arrayContent[nLineScan] == '}') {
                    m_bInsideOfParenthesis = false;
                    m_bStillWritingContent = true;
                }
                if ((arrayContent[nLineScan] < 32 && arrayContent[nLineScan] >= 0) || arrayContent[nLineScan] == '|'
                        || arrayContent[nLineScan] == '}') {
                    nLineInfo[nPositionDestard + 1] = (short) (nLineScan - nLineInfo[nPositionDestard]);
                    nPositionDestard += 2;
                    m_bStillWritingContent = false;
                }
            } else if (arrayContent[nLineScan] == '}') {
                m_bInsideOfParenthesis = false;
            } else if (arrayContent[nLineScan] == '{') {
                // Remembers where the group header is, so each line inside can lower it by one: a
                // group of three lines ends with -3.
                nContentStartIndex = nPositionDestard;
                nLineInfo[nPositionDestard++] = 0;
                m_bStillWritingContent = false;
                m_bInsideOfParenthesis = true;
                nAreas_Number++;
            } else if (m_bInsideOfParenthesis && arrayContent[nLineScan] == '\n') {
                // The first newline after a text line inside braces is swallowed. With CRLF text
                // the CR has already closed the line. A further newline before more text records a
                // one-character line, which the second pass turns into " ".
                if (bLineJustJumped) {
                    bLineJustJumped = false;
                } else {
                    nLineInfo[nPositionDestard++] = (short) nLineScan;
                    nLineInfo[nPositionDestard++] = 1;
                    if (!m_bInsideOfParenthesis) {
                        nAreas_Number++;
                    } else {
                        nLineInfo[nContentStartIndex]--;
                    }
                }
            } else if (arrayContent[nLineScan] >= 32) {
                m_bStillWritingContent = true;
                nLineInfo[nPositionDestard] = (short) nLineScan;
                if (!m_bInsideOfParenthesis) {
                    nAreas_Number++;
                } else {
                    nLineInfo[nContentStartIndex]--;
                }
                // Arms the newline swallowing above for the end of this line.
                bLineJustJumped = true;
            }
        }

        String[][] StrX = new String[nAreas_Number][];
        int nInfoIndex = 0;
        for (int iLine = 0; iLine < nAreas_Number; iLine++) {
            int nLines;
            short nCount = nLineInfo[nInfoIndex];
            // A negative count marks a group header: it is consumed and gives the number of lines.
            // Otherwise the pair is a single line.
            if (nCount < 0) {
                nLines = nCount * -1;
                nInfoIndex++;
            } else {
                nLines = 1;
            }
            StrX[iLine] = new String[nLines];
            for (int nLineW = 0; nLineW < nLines; nLineW++) {
                StrX[iLine][nLineW] = new String(arrayContent, nLineInfo[nInfoIndex++], nLineInfo[nInfoIndex++]);
                // Lines shorter than two characters become the shared " " literal, which the
                // paging code in MenuManager_Update recognises as blank.
                if (StrX[iLine][nLineW].length() < 2) {
                    StrX[iLine][nLineW] = " ";
                }
            }
        }
        return StrX;
    }

    /**
     * Copies the canvas input into the current fields after saving the old ones, once per frame
     * and before the update. This lets the update see edges such as currentKey != previousKey.
     */
    public final void syncInput() {
        previousKey = currentKey;
        previousHorizontal = currentHorizontal;
        previousVertical = currentVertical;
        currentKey = canvas.keyAction;
        currentHorizontal = canvas.keyDx;
        currentVertical = canvas.keyDy;
        lastKeyState = canvas.keyDigit;
        lastKeyCode = canvas.lastKey;
    }

    public final void LoadText() {
        // The entry indices into stringArrayText used across this class refer to the order of
        // entries in this file.
        stringArrayText = BreakUpIntoLines(RawLoadResource("/text_en.txt"));
    }

    public final void init_SortOfConstructor() {
        LoadPreferences();
    }

    public final void saveAll() {
        savePlayerData();
        SavePreferences();
    }

    /**
     * States 11 and 22 return to 0 when they finish, so the intro machine goes on from whatever
     * sub-state it had reached.
     */
    public final void nCurrentGameState_Update() {
        switch (nCurrentGameState) {
            case 0:
                Update_STATE_INTRO();
                return;
            case 11:
                if (QuickLogo_Update()) {
                    nCurrentGameState = 0;
                }
                return;
            case 22:
                if (Update_STATE_GAME()) {
                    nCurrentGameState = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Shows logos 0 to nAndStopHere-1 in turn, each for nLogoDisplayTimeMS. The last-change time
     * is set one delay into the past so the first logo loads on the next update without waiting.
     */
    public final void QuickLogo_Init(int nAndStopHere, int[] colorsOfLogos, int nLogoDisplayTimeMS) {
        nLogoToShow_End = nAndStopHere;
        nLogoToShow = 0;
        ColorsToUseForLogoIntro = colorsOfLogos;
        logoDelayMillis = nLogoDisplayTimeMS;
        m_LogoLastChange = System.currentTimeMillis() - logoDelayMillis;
        stateChanged = false;
        nCurrentGameState = 11;
    }

    /**
     * With an end of 2, it loads Logo0, then Logo1 a delay later. One more delay after that it
     * reports done and sets stateChanged.
     */
    public final boolean QuickLogo_Update() {
        if (System.currentTimeMillis() - m_LogoLastChange < logoDelayMillis) {
            return false;
        }
        if (nLogoToShow == nLogoToShow_End) {
            stateChanged = true;
            return true;
        }
        canvas.setPendingColor(ColorsToUseForLogoIntro[nLogoToShow]);
        canvas.loadingImage = canvas.loadImage("/Logo" + nLogoToShow + ".png");
        nLogoToShow++;
        m_LogoLastChange = System.currentTimeMillis();
        return false;
    }

    /**
     * Handles one menu frame. The cursor is the vertical input if it changed, else the horizontal
     * input if it changed, else 0, so holding a key moves only once. Fire is true only on a change
     * to a positive key. Returning true once menuClosed is set sends control back to the intro.
     */
    public final boolean Update_STATE_GAME() {
        if (fadeStep < 100) {
            fadeStep++;
        }
        scrollCounter++;
        // on text screens (modes 2 and 4) a fresh back key leaves the screen
        if ((menuMode != 2 && menuMode != 4) || (currentKey != -1 && currentKey != 2) || currentKey == previousKey) {
            if (MenuManager_Update(currentVertical != previousVertical ? currentVertical
                    : currentHorizontal != previousHorizontal ? currentHorizontal : 0,
                    currentKey != previousKey ? currentKey > 0 : false)) {
                menuCommandPerform(m_MenuCommandToPerform);
            }
        } else {
            menuCommandPerform(-2);
        }
        if (menuClosed) {
            return true;
        }
        return false;
    }

    /**
     * Sets the menu area's x offset and size. PerformerPopupMenu_PaintItem centres text in this
     * width, and paging fills this height.
     */
    public final void MenuManager_Init(int iMenuX, int iMenuY, int iMenuWidth, int iMenuHeight) {
        m_nMenuXOffset = iMenuX;
        iMenuArea_Width = iMenuWidth;
        iMenuArea_Height = iMenuHeight;
    }

    public final void MenuManager_Reset() {
        stringArray2_MenuItems = null;
        arraySmallArea_Info = null;
        iMenuItem_Selected = 0;
    }

    /**
     * A text wider than the menu is split by ItemBreak. Each part, like an unsplit text, becomes
     * its own item with command 0.
     */
    public final void MenuManager_AddTextItem_BreakIfLonger(int iFont, String StrItem) {
        Font font = getMenuItemFont(iFont);
        if (font.stringWidth(StrItem) <= iMenuArea_Width) {
            MenuManager_AddItem(iFont, new String[]{StrItem}, 0, 0);
            return;
        }
        String[] ItemSplited = ItemBreak(iFont, StrItem);
        for (int i = 0; i < ItemSplited.length; i++) {
            MenuManager_AddItem(iFont, new String[]{ItemSplited[i]}, 0, 0);
        }
    }

    public final void MenuManager_AddText_BreakIfLonger(int iFont, String[] StrArray) {
        for (int i = 0; i < StrArray.length; i++) {
            MenuManager_AddTextItem_BreakIfLonger(iFont, StrArray[i]);
        }
    }

    public final void MenuManager_AddItem(int iFont, String StrItem, int iCommandForIt) {
        MenuManager_AddItem(iFont, new String[]{StrItem}, iCommandForIt, 0);
    }

    public final void MenuManager_AddItemFirstStringArray(int iFont, String[] StrItemToUse, int iCommandForIt) {
        MenuManager_AddItem(iFont, new String[]{StrItemToUse[0]}, iCommandForIt, 0);
    }

    // Item info: font, command, selected alternative, widest text, line height
    public final void MenuManager_AddItem(int iFont, String[] StrAlternativeTexts, int iCommandForIt, int nSelectedOne) {
        int nOldMenuItemNumber = arraySmallArea_Info != null ? arraySmallArea_Info.length : 0;
        String[][] StrAlternativeTexts_NewAlloc = new String[nOldMenuItemNumber + 1][];
        int[][] arraySmallArea_Info_New = new int[nOldMenuItemNumber + 1][];
        int iFillI;
        for (iFillI = 0; iFillI < nOldMenuItemNumber; iFillI++) {
            arraySmallArea_Info_New[iFillI] = arraySmallArea_Info[iFillI];
            StrAlternativeTexts_NewAlloc[iFillI] = stringArray2_MenuItems[iFillI];
        }
        Font FontToUse = getMenuItemFont(iFont);
        int nMaxWidth = 8;
        for (int i = 0; i < StrAlternativeTexts.length; i++) {
            int nWidth = FontToUse.stringWidth(StrAlternativeTexts[i]);
            if (nMaxWidth < nWidth) {
                nMaxWidth = nWidth;
            }
        }
        StrAlternativeTexts_NewAlloc[iFillI] = StrAlternativeTexts;
        arraySmallArea_Info_New[iFillI] = new int[]{iFont, iCommandForIt, nSelectedOne, nMaxWidth, FontToUse.getHeight()};
        stringArray2_MenuItems = StrAlternativeTexts_NewAlloc;
        arraySmallArea_Info = arraySmallArea_Info_New;
    }

    /**
     * Returns the same bold medium proportional font for every iFont.
     */
    public final Font getMenuItemFont(int iFont) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public final void MenuManager_Show() {
        MenuManager_ShowThisOne(0);
    }

    /**
     * Makes the item list a selectable mode 3 menu with the given item highlighted.
     */
    public final void MenuManager_ShowThisOne(int iButtonIndex) {
        iMenuItem_Selected = iButtonIndex;
        menuMode = 3;
    }

    /**
     * Starts paged text mode at item 0 and counts how many items fit. Items are added while their
     * summed height stays strictly below the area: with 20 px lines and 100 px, four fit, since
     * the fifth reaches 100.
     */
    public final void MenuManager_InitScrollPaging() {
        menuMode = 4;
        firstVisibleItem = 0;
        iSmallAreas_Visible = 0;
        int nAccumulatedHeight = 0;
        for (int i = 0; i < arraySmallArea_Info.length && (nAccumulatedHeight += arraySmallArea_Info[i][4]) < iMenuArea_Height; i++) {
            iSmallAreas_Visible++;
        }
    }

    /**
     * Returns true when m_MenuCommandToPerform should be run. Mode 3 moves the highlight with
     * wraparound and runs the item's command on fire. Mode 2 scrolls and gives -2 at the end or -3
     * on fire. Mode 4 turns a page on fire or any cursor move.
     */
    public final boolean MenuManager_Update(int iCursorPosition, boolean bPerformFireDownAction) {
        if (menuMode == 3) {
            if (iCursorPosition == -1 && iMenuItem_Selected > 0) {
                iMenuItem_Selected--;
                stateChanged = true;
            } else if (iCursorPosition == 1 && iMenuItem_Selected < arraySmallArea_Info.length - 1) {
                iMenuItem_Selected++;
                stateChanged = true;
            } else if (iCursorPosition == -1 && iMenuItem_Selected == 0) {
                iMenuItem_Selected = arraySmallArea_Info.length - 1;
                stateChanged = true;
            } else if (iCursorPosition == 1 && iMenuItem_Selected == arraySmallArea_Info.length - 1) {
                iMenuItem_Selected = 0;
                stateChanged = true;
            }
            if (bPerformFireDownAction) {
                // Fire cycles the item's alternative before its command runs, so the command reads
                // the new choice. For two alternatives, index 1 becomes 2, equals the length, and
                // wraps to 0.
                if (++arraySmallArea_Info[iMenuItem_Selected][2] == stringArray2_MenuItems[iMenuItem_Selected].length) {
                    arraySmallArea_Info[iMenuItem_Selected][2] = 0;
                }
                m_MenuCommandToPerform = arraySmallArea_Info[iMenuItem_Selected][1];
                stateChanged = true;
                return true;
            }
        }
        if (menuMode == 2) {
            scrollY--;
            if (scrollY < -scrollLength) {
                m_MenuCommandToPerform = -2;
                return true;
            }
            if (bPerformFireDownAction) {
                m_MenuCommandToPerform = -3;
                return true;
            }
        }
        if (menuMode == 4 && (bPerformFireDownAction || iCursorPosition != 0)) {
            // The next page starts after the items shown so far. Leading blank entries, identical
            // to the " " literal, are skipped.
            firstVisibleItem += iSmallAreas_Visible;
            iSmallAreas_Visible = 0;
            int nAccumulatedHeight = 0;
            while (firstVisibleItem < arraySmallArea_Info.length && stringArray2_MenuItems[firstVisibleItem][0] == " ") {
                firstVisibleItem++;
            }
            for (int i = firstVisibleItem; i < arraySmallArea_Info.length
                    && (nAccumulatedHeight += arraySmallArea_Info[i][4]) < iMenuArea_Height; i++) {
                iSmallAreas_Visible++;
            }
            // blank lines at the end of a page are not shown
            for (int iLastOfVisible = firstVisibleItem + iSmallAreas_Visible - 1; iLastOfVisible > firstVisibleItem; iLastOfVisible--) {
                if (stringArray2_MenuItems[iLastOfVisible][0] != " ") {
                    break;
                }
                iSmallAreas_Visible--;
            }
            // Nothing is left to show, so the text ends like a back press. With 10 items and 4 per
            // page: pages 0-3, 4-7 and 8-9, then -2.
            if (iSmallAreas_Visible == 0) {
                m_MenuCommandToPerform = -2;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Index of the chosen alternative for the highlighted item; 0 is its first text.
     */
    public final int MenuManager_GetSelectedItem() {
        return arraySmallArea_Info[iMenuItem_Selected][2];
    }

    /**
     * Draws the backdrop, then the items by menuMode. The title screen gets a logo on white and a
     * bouncing arrow; other screens get white with the background tiled at a shift that moves by
     * one pixel each frame, 0 to 15.
     */
    public final void Menu_Paint(Graphics graphicsToUse) {
        if (menuClosed) {
            return;
        }
        graphicsToUse.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        if (currentScreen == 0) {
            if (imgLogo != null) {
                canvas.fillScreen(0xFFFFFF);
                canvas.drawCentered(imgLogo);
            }
            canvas.drawImageAt(imgArrow, canvas.screenWidth - imgArrow.getWidth() - 2,
                    canvas.screenHeight - imgArrow.getHeight() - 2 - (5 - arrowFrame));
        } else {
            canvas.fillScreen(0xFFFFFF);
            if (imgBackground != null) {
                canvas.tileImage(imgBackground, nShadowFrame, nShadowFrame);
            }
        }
        nShadowFrame++;
        if (nShadowFrame > 15) {
            nShadowFrame = 0;
        }
        m_LargeFont = getMenuItemFont(0);
        graphicsToUse.setFont(m_LargeFont);
        switch (menuMode) {
            case 2: {
                int iY = scrollY;
                for (int i = 0; i < stringArray2_MenuItems.length; i++) {
                    PerformerPopupMenu_PaintItem(graphicsToUse, 0, stringArray2_MenuItems[i][0], 0, iY);
                    iY += arraySmallArea_Info[i][4];
                }
                break;
            }
            case 3: {
                // Spreads the items evenly, with equal gaps above, between and below. With a
                // screen of 320, 6 items and a 20 px font: (320-120)/7 = 28, so items start at 28,
                // 76, 124 and so on.
                int iTotalHeight = stringArray2_MenuItems.length * m_LargeFont.getHeight();
                int iMenuItem_OneHeight_WithSpacing = (canvas.screenHeight - iTotalHeight) / (stringArray2_MenuItems.length + 1);
                int iY = iMenuItem_OneHeight_WithSpacing;
                // Car selection shows the picture of the highlighted car and its label near the
                // bottom. The images car_1 and up are loaded once, one per item; a missing one
                // stays null and is not drawn.
                if (carSelector == 1) {
                    if (arrayCarImages == null) {
                        arrayCarImages = new Image[stringArray2_MenuItems.length];
                        for (int i = 0; i < arrayCarImages.length; i++) {
                            try {
                                arrayCarImages[i] = CalraRel.createImage("/car_" + (i + 1) + ".png", "Game");
                            } catch (Exception ex) {}
                        }
                    }
                    if (iMenuItem_Selected != m_nMenuItem_Selected_OnPaint) {
                        imgCarToShow = null;
                        m_nMenuItem_Selected_OnPaint = iMenuItem_Selected;
                    }
                    imgCarToShow = arrayCarImages[iMenuItem_Selected];
                    if (imgCarToShow != null) {
                        canvas.drawCenteredOffset(imgCarToShow, 0, 5);
                    }
                    PerformerPopupMenu_PaintItem(graphicsToUse, 0,
                            stringArray2_MenuItems[iMenuItem_Selected][arraySmallArea_Info[iMenuItem_Selected][2]], 0,
                            canvas.screenHeight - m_LargeFont.getHeight() - 8);
                    return;
                }
                if (imgCarToShow != null) {
                    imgCarToShow = null;
                    System.gc();
                }
                if (currentScreen == 0) {
                    // On the title screen a change of selection restarts fadeStep so the new item
                    // slides in again.
                    if (iMenuItem_Selected != m_nMenuItem_Selected_OnPaint) {
                        fadeStep = 0;
                        m_nMenuItem_Selected_OnPaint = iMenuItem_Selected;
                    }
                    String strSelectedItem = stringArray2_MenuItems[iMenuItem_Selected][arraySmallArea_Info[iMenuItem_Selected][2]];
                    String text_to_paint = "> " + strSelectedItem + " <";
                    // Centres the single title item in the lower sixth of the screen. For a height
                    // of 320 and a 20 px font: 320 - 53 - 10 = 257.
                    int ypos = canvas.screenHeight - (canvas.screenHeight / 3 >> 1) - (m_LargeFont.getHeight() >> 1);
                    if (imgScroll0 != null) {
                        // three layers scrolling at different speeds, each drawn twice to wrap around
                        canvas.drawImageAt(imgScroll0, scrollCounter * 4 % canvas.screenWidth, ypos - (imgScroll0.getHeight() >> 1));
                        canvas.drawImageAt(imgScroll0, scrollCounter * 4 % canvas.screenWidth - canvas.screenWidth, ypos - (imgScroll0.getHeight() >> 1));
                        canvas.drawImageAt(imgScroll1, (canvas.screenWidth / 7 + scrollCounter * 3) % canvas.screenWidth, ypos);
                        canvas.drawImageAt(imgScroll1, (canvas.screenWidth / 7 + scrollCounter * 3) % canvas.screenWidth - canvas.screenWidth, ypos);
                        canvas.drawImageAt(imgScroll2, (canvas.screenWidth / 3 + scrollCounter * 2) % canvas.screenWidth, ypos + (imgScroll2.getHeight() >> 1));
                        canvas.drawImageAt(imgScroll2, (canvas.screenWidth / 3 + scrollCounter * 2) % canvas.screenWidth - canvas.screenWidth, ypos + (imgScroll2.getHeight() >> 1));
                    }
                    PerformerPopupMenu_PaintItem(graphicsToUse, 0, text_to_paint, 0, ypos, false);
                    return;
                }
                for (int i = 0; i < stringArray2_MenuItems.length; i++) {
                    String strItem = stringArray2_MenuItems[i][arraySmallArea_Info[i][2]];
                    if (i == iMenuItem_Selected) {
                        strItem = "> " + strItem + " <";
                    }
                    PerformerPopupMenu_PaintItem(graphicsToUse, 0, strItem, 0, iY, i == iMenuItem_Selected);
                    iY = iY + iMenuItem_OneHeight_WithSpacing + m_LargeFont.getHeight();
                }
                break;
            }
            case 4: {
                int iTotalHeight = 0;
                for (int i = firstVisibleItem; i < firstVisibleItem + iSmallAreas_Visible; i++) {
                    iTotalHeight += arraySmallArea_Info[i][4];
                }
                // Centres the current page vertically in the menu area.
                int iY = (iMenuArea_Height - iTotalHeight) / 2;
                for (int i = firstVisibleItem; i < firstVisibleItem + iSmallAreas_Visible; i++) {
                    PerformerPopupMenu_PaintItem(graphicsToUse, 0, stringArray2_MenuItems[i][0], 0, iY);
                    iY += arraySmallArea_Info[i][4];
                }
                break;
            }
            default:
                break;
        }
    }

    public final void PerformerPopupMenu_PaintItem(Graphics graphicsToUse, int iFont, String StrToRender, int iStyle, int iYPos) {
        PerformerPopupMenu_PaintItem(graphicsToUse, iFont, StrToRender, iStyle, iYPos, false);
    }

    /**
     * Centres the text in the menu width and draws a four-way outline, then the text. While
     * fadeStep rises from 0 to 5 the text slides in from (5-fadeStep)*2 px: 10 px at step 0, none
     * at 5. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void PerformerPopupMenu_PaintItem(Graphics graphicsToUse, int iFont, String StrToRender, int iStyle, int iYPos,
            boolean bSelected) {
        int iXPos = m_nMenuXOffset + (iMenuArea_Width - m_LargeFont.stringWidth(StrToRender)) / 2;
        graphicsToUse.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        // The update raises fadeStep up to 100, and the colour tables have six entries, so it is
        // clamped here.
        if (fadeStep > 4) {
            fadeStep = 5;
        }
        // outline: text slides in vertically on the title screen, horizontally elsewhere
        if (currentScreen == 0) {
            graphicsToUse.setColor(titleShadowColors[fadeStep]);
            graphicsToUse.drawString(StrToRender, iXPos - 1, iYPos - 1 + (5 - fadeStep) * 2, 20);
            graphicsToUse.drawString(StrToRender, iXPos + 1, iYPos - 1 + (5 - fadeStep) * 2, 20);
            graphicsToUse.drawString(StrToRender, iXPos - 1, iYPos + 1 + (5 - fadeStep) * 2, 20);
            graphicsToUse.drawString(StrToRender, iXPos + 1, iYPos + 1 + (5 - fadeStep) * 2, 20);
        } else {
            graphicsToUse.setColor(textShadowColors[fadeStep]);
            graphicsToUse.drawString(StrToRender, iXPos - 1 - (5 - fadeStep) * 2, iYPos - 1, 20);
            graphicsToUse.drawString(StrToRender, iXPos + 1 - (5 - fadeStep) * 2, iYPos - 1, 20);
            graphicsToUse.drawString(StrToRender, iXPos - 1 - (5 - fadeStep) * 2, iYPos + 1, 20);
            graphicsToUse.drawString(StrToRender, iXPos + 1 - (5 - fadeStep) * 2, iYPos + 1, 20);
        }
        if (bSelected) {
            graphicsToUse.setColor(selectedTextColors[fadeStep]);
        } else if (currentScreen == 0) {
            graphicsToUse.setColor(textColors[5]);
        } else {
            graphicsToUse.setColor(textColors[fadeStep]);
        }
        if (currentScreen == 0) {
            graphicsToUse.drawString(StrToRender, iXPos, iYPos + (5 - fadeStep) * 2, 20);
            return;
        }
        graphicsToUse.drawString(StrToRender, iXPos - (5 - fadeStep) * 2, iYPos, 20);
    }

    // Breaks a text into lines that fit the menu width, preferring to break at spaces
    public final String[] ItemBreak(int iFont, String StrInput) {
        String[] ItemInputSplit = new String[0];
        int iLast = 0;
        int i = 0;
        Font FontToUse = getMenuItemFont(iFont);
        while (i < StrInput.length()) {
            int iX = iLast;
            int iWl = 0;
            while (iWl < iMenuArea_Width) {
                // The end of the text ends the last line there, whatever spaces came before.
                if (iX == StrInput.length()) {
                    i = iX;
                    break;
                }
                char cChar = StrInput.charAt(iX++);
                if (cChar == ' ') {
                    i = iX - 1;
                }
                iWl += FontToUse.charWidth(cChar);
            }
            // No usable space since the line start (i still points at or before the previous
            // break), so the word is kept whole rather than cut.
            if (i - iLast < 1) {
                while (iX < StrInput.length() && StrInput.charAt(iX) >= '0') {
                    iX++;
                }
                i = iX;
            }
            int nOldLength = ItemInputSplit.length;
            String[] ItemSplitNew = new String[nOldLength + 1];
            int iCopy;
            for (iCopy = 0; iCopy < nOldLength; iCopy++) {
                ItemSplitNew[iCopy] = ItemInputSplit[iCopy];
            }
            ItemInputSplit = ItemSplitNew;
            ItemSplitNew[iCopy] = StrInput.substring(iLast, i);
            iLast = i + 1;
        }
        return ItemInputSplit;
    }

    /**
     * Blocks the game thread. The intro uses it to hold a screen, and no updates or input happen
     * meanwhile.
     */
    public final void SleepMs(int nMs) {
        try {
            Thread.sleep(nMs);
        } catch (Exception ie) {
        }
    }

    // Writes the preferences record when given data, otherwise reads it back
    public final byte[] WorkWithRecord(byte[] record) {
        try {
            RecordStore store = CalraRel.openRecordStore("prefs", true, "Game");
            try {
                if (record != null && record.length > 0) {
                    if (store.getNumRecords() == 0) {
                        store.addRecord(record, 0, record.length);
                    } else {
                        store.setRecord(1, record, 0, record.length);
                    }
                } else if (store.getNumRecords() == 0) {
                    record = null;
                } else {
                    record = store.getRecord(1);
                }
            } finally {
                store.closeRecordStore();
            }
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts name entry for the logged-in profile in a TextBox of up to 15 characters, prefilled
     * from text entry 54. State 10000 stops the game update while the box is current;
     * commandAction restores the saved state.
     */
    public final void TextInput_Init() {
        nSavedGameState = nCurrentGameState;
        m_bStillInputName = true;
        m_InputNameTextBox = null;
        System.gc();
        stringLocalPlayerName = stringArrayText[54][0];
        currentLevel = 0;
        savedLevel = 0;
        m_InputNameTextBox = new TextBox(stringArrayText[55][0], stringLocalPlayerName, 15, TextField.ANY);
        m_InputNameTextBox.addCommand(new Command(stringArrayText[1][0], Command.OK, 1));
        m_InputNameTextBox.setCommandListener(this);
        nCurrentGameState = 10000;
        FakeDisplay.getDisplay(this).setCurrent(m_InputNameTextBox);
    }

    /**
     * Runs for the TextBox OK command unless CalraRel.previewCommandAction handles it. The name is
     * stored in the current profile with savedLevel and saved at once. setScreen(6) opens car
     * selection and sets state 22; the saved state restored next is 22 too, because TextInput_Init
     * is only reached from menu commands.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!CalraRel.previewCommandAction(this, command, displayable)) {
            m_bStillInputName = false;
            setScreen(6);
            // Newlines become spaces so the name stays on one line in menus and in the record.
            stringLocalPlayerName = m_InputNameTextBox.getString().replace('\n', ' ');
            stringArrayProfileName[loggedInPlayer] = stringLocalPlayerName;
            arrayProfileLevel[loggedInPlayer] = (byte) savedLevel;
            savePlayerData();
            nCurrentGameState = nSavedGameState;
            FakeDisplay.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * Steps of the intro: 0 starts two logos (state 11), 1 shows text 59 for 4 s, 5 shows Logo2
     * for the logo delay, and 10 opens the title menu. When a menu closes, 20 and 21 start a race
     * and go on to 22, which runs it each frame. 25 opens the pause menu, 30 leaves the race for
     * screen 15, and 40 shows results.
     */
    public final void Update_STATE_INTRO() {
        switch (nSubStateForIntro) {
            case 0:
                QuickLogo_Init(2, new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFFFF}, 2000);
                nSubStateForIntro = 1;
                return;
            case 1:
                canvas.setPendingColor(0xFFFFFF);
                canvas.setText(stringArrayText[59][0], 0, 0, 0, 26);
                canvas.requestRepaint();
                SleepMs(4000);
                nSubStateForIntro = 5;
                return;
            case 5:
                // After the logos nLogoToShow equals 2, so the third colour passed in case 0 is
                // used.
                canvas.setPendingColor(ColorsToUseForLogoIntro[nLogoToShow]);
                canvas.loadingImage = canvas.loadImage("/Logo2.png");
                canvas.requestRepaint();
                SleepMs(logoDelayMillis);
                nSubStateForIntro = 10;
                return;
            case 10:
                imgBackground = canvas.loadImage("/background.png");
                setScreen(0);
                nSubStateForIntro = 20;
                return;
            case 20:
                nSubStateForIntro++;
                break;
            case 21:
                break;
            case 22:
                // A fresh press of key -1 during the race opens the pause menu.
                if (currentKey == -1 && previousKey != -1) {
                    nSubStateForIntro = 25;
                    return;
                }
                if (!waitForIntroAction()) {
                    return;
                }
                // An action arrived from a menu. Action 3 leaves the race; any other non-zero
                // action drops back to 21, which restarts the race on the next frame.
                nSubStateForIntro--;
                switch (introAction) {
                    case 3:
                        nSubStateForIntro = 30;
                        break;
                    default:
                        break;
                }
                introAction = 0;
                return;
            case 25:
                setScreen(1);
                nSubStateForIntro = 22;
                return;
            case 30:
                racing = false;
                setScreen(15);
                nSubStateForIntro = 20;
                return;
            case 40:
                // Sub-state 40 is set by updateRace once a race without time attack has ended. A
                // car with done set goes straight to the results as fourth; otherwise the
                // standings come first.
                if (mCar.done) {
                    playerPosition = 4;
                    setScreen(10);
                    return;
                }
                setScreen(9);
            default:
                return;
        }
        startRace();
        introAction = 0;
        nSubStateForIntro++;
    }

    /**
     * Falls back to music on, vibration on and a zero third byte when no record is stored.
     * Vibration is then forced off whatever the record held.
     */
    public final void LoadPreferences() {
        savegameRecord = WorkWithRecord(null);
        if (savegameRecord == null) {
            savegameRecord = new byte[]{1, 1, 0};
        }
        m_bMusic = savegameRecord[0] != 0;
        m_bVibration = savegameRecord[1] != 0;
        m_bVibration = false;
    }

    /**
     * Writes the current flags into savegameRecord and stores the whole array as record 1 of
     * "prefs".
     */
    public final void SavePreferences() {
        savegameRecord[0] = (byte) (m_bMusic ? 1 : 0);
        savegameRecord[1] = (byte) (m_bVibration ? 1 : 0);
        WorkWithRecord(savegameRecord);
    }

    // Formats milliseconds as mm:ss:mmm
    public final String formatTime(long millisTotal) {
        if (millisTotal == 0L) {
            return "--:--:---";
        }
        int minutes = (int) (millisTotal / 60000L);
        int seconds = (int) (millisTotal / 1000L) % 60;
        int millis = (int) (millisTotal % 1000L);
        StringBuffer buffer = new StringBuffer();
        if (minutes < 10) {
            buffer.append("0");
        }
        buffer.append(minutes);
        buffer.append(":");
        if (seconds < 10) {
            buffer.append("0");
        }
        buffer.append(seconds);
        buffer.append(":");
        if (millis < 100) {
            buffer.append("0");
        }
        if (millis < 10) {
            buffer.append("0");
        }
        buffer.append(millis);
        return buffer.toString();
    }

    /**
     * Builds the item list for a screen and switches to state 22. Each call clears the back-exit
     * flag, frees the title logo, restarts menu music after the title or whenever nothing is
     * playing, and resizes the menu area to the screen. Screen 1, the pause menu, is the only one
     * that sets inPauseMenu.
     */
    public final void setScreen(int screenToLoad) {
        exitOnBack = false;
        if (screenToLoad == 1) {
            inPauseMenu = true;
        } else {
            inPauseMenu = false;
        }
        imgLogo = null;
        System.gc();
        if (screenToLoad == 0) {
            currentMusic = -1;
        }
        m_nMenuItem_Selected_OnPaint = -1;
        playMusic(menuMusic, 0);
        currentScreen = screenToLoad;
        menuClosed = false;
        MenuManager_Init(0, 0, canvas.screenWidth, canvas.screenHeight);
        switch (screenToLoad) {
            case 0: {
                try {
                    imgLogo = CalraRel.createImage("/Logo2.png", "Game");
                    if (imgScroll0 == null) {
                        imgScroll0 = CalraRel.createImage("/scroll0.png", "Game");
                        imgScroll1 = CalraRel.createImage("/scroll1.png", "Game");
                        imgScroll2 = CalraRel.createImage("/scroll2.png", "Game");
                    }
                    if (imgArrow == null) {
                        imgArrow = CalraRel.createImage("/arrow.png", "Game");
                    }
                } catch (Exception ex) {
                    imgLogo = null;
                }
                // Title menu: championship (30), time attack (16), music toggle (6) starting on
                // the current setting, text screens (2, 3), and exit (39).
                MenuManager_Reset();
                MenuManager_AddItemFirstStringArray(0, stringArrayText[0], 30);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[13], 16);
                MenuManager_AddItem(0, stringArrayText[2], 6, m_bMusic ? 1 : 0);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[6], 2);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[7], 3);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[9], 39);
                MenuManager_Show();
                break;
            }
            case 1: {
                MenuManager_Reset();
                MenuManager_AddItemFirstStringArray(0, stringArrayText[1], 1);
                MenuManager_AddItem(0, stringArrayText[2], 6, m_bMusic ? 1 : 0);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[6], 34);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[8], 5);
                MenuManager_Show();
                break;
            }
            case 2:
                backTarget = 1;
                MenuManager_Reset();
                MenuManager_AddText_BreakIfLonger(0, stringArrayText[11]);
                MenuManager_InitScrollPaging();
                break;
            case 3:
                backTarget = 1;
                MenuManager_Reset();
                MenuManager_AddText_BreakIfLonger(0, stringArrayText[12]);
                MenuManager_InitScrollPaging();
                break;
            case 4:
                MenuManager_Reset();
                // Time-attack menu: one to four slots, commands 12 to 15.
                MenuManager_AddItemFirstStringArray(0, stringArrayText[15], 12);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[16], 13);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[17], 14);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[18], 15);
                MenuManager_Show();
                break;
            case 5:
                MenuManager_Reset();
                for (int i = 0; i < 4; i++) {
                    // One item per profile slot, with commands 26 to 29 matching slots 0 to 3.
                    MenuManager_AddItem(0, " - " + stringArrayProfileName[i] + " -", 26 + i);
                }
                MenuManager_Show();
                break;
            case 6:
                carSelector = 1;
                m_nMenuItem_Selected_OnPaint = -1;
                MenuManager_Reset();
                // Car selection: the four items give cars 0, 1, 2 and 3 through commands 23, 24,
                // 35 and 36. The two texts repeat, and Menu_Paint shows the car images.
                MenuManager_AddItemFirstStringArray(0, stringArrayText[56], 23);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[57], 24);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[56], 35);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[57], 36);
                MenuManager_Show();
                break;
            case 7:
                MenuManager_Reset();
                MenuManager_AddItemFirstStringArray(0, stringArrayText[19], 17);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[21], 18);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[23], 19);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[25], 20);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[27], 21);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[29], 22);
                MenuManager_Show();
                break;
            case 8: {
                MenuManager_Reset();
                int iNameToUse = 0;
                // Levels 0 to 5 use text entries 20, 22 and so on up to 30; any other level leaves
                // entry 0.
                switch (currentLevel) {
                    case 0:
                        iNameToUse = 20;
                        break;
                    case 1:
                        iNameToUse = 22;
                        break;
                    case 2:
                        iNameToUse = 24;
                        break;
                    case 3:
                        iNameToUse = 26;
                        break;
                    case 4:
                        iNameToUse = 28;
                        break;
                    case 5:
                        iNameToUse = 30;
                        break;
                    default:
                        break;
                }
                // "0" in the text is replaced by the player's name
                String playerNameReplaced;
                int posPlayerStringToReplace = stringArrayText[iNameToUse][0].indexOf("0");
                if (posPlayerStringToReplace >= 0) {
                    StringBuffer strBuff = new StringBuffer();
                    strBuff.append(stringArrayText[iNameToUse][0].substring(0, posPlayerStringToReplace));
                    strBuff.append(stringLocalPlayerName);
                    strBuff.append(stringArrayText[iNameToUse][0].substring(posPlayerStringToReplace + 1));
                    playerNameReplaced = strBuff.toString();
                } else {
                    playerNameReplaced = stringArrayText[iNameToUse][0];
                }
                MenuManager_AddTextItem_BreakIfLonger(0, playerNameReplaced);
                // Tells the back command to go on to the race loading screen (13).
                levelIntroShown = 1;
                MenuManager_InitScrollPaging();
                break;
            }
            case 9: {
                // pick distinct random opponent names
                int[] opponentNames = new int[opponentCount];
                // Needs opponentCount of at most 5, since only five distinct values, 0 to 4, can
                // be drawn.
                for (int i = 0; i < opponentNames.length; i++) {
                    boolean unique = false;
                    while (!unique) {
                        int pick = NextRandomBetween(5);
                        unique = true;
                        for (int n = 0; n < i && unique; n++) {
                            if (opponentNames[n] == pick) {
                                unique = false;
                            }
                        }
                        opponentNames[i] = pick;
                    }
                }
                MenuManager_Reset();
                raceResultsShown = 1;
                boolean playerListed = false;
                // mCars is sorted leader first, so index playerPosition-1 is the player's slot;
                // the player's own progress is copied there.
                int playerIndex = playerPosition - 1;
                int gapTime = 0;
                mCars[playerIndex].progress = mCar.progress;
                for (int i = 0; i < mCars.length; i++) {
                    // Cars tied with the player are moved apart: a tied car ahead, and every car
                    // before it, gains 2; a tied car behind, and every car after it, loses 2.
                    if (i < playerIndex && mCars[i].progress == mCars[playerIndex].progress) {
                        for (int n = 0; n <= i; n++) {
                            mCars[n].progress += 2;
                        }
                    }
                    if (i > playerIndex && mCars[i].progress == mCars[playerIndex].progress) {
                        for (int n = i; n < mCars.length; n++) {
                            mCars[n].progress -= 2;
                        }
                    }
                }
                // make the progress strictly decreasing along the finishing order
                int previousProgress = mCars[0].progress;
                for (int i = 1; i < mCars.length; i++) {
                    int progress = mCars[i].progress;
                    if (previousProgress - progress < 1) {
                        progress = previousProgress - 1;
                    }
                    mCars[i].progress = progress;
                    previousProgress = progress;
                }
                for (int i = 0; i < mCars.length; i++) {
                    if (i == playerIndex) {
                        MenuManager_AddTextItem_BreakIfLonger(0, String.valueOf(playerPosition) + " - " + stringLocalPlayerName);
                        MenuManager_AddTextItem_BreakIfLonger(0, formatTime(m_nRaceFinishMillis));
                        playerListed = true;
                    } else {
                        int nameSlot = i;
                        if (playerListed) {
                            nameSlot--;
                        }
                        // Opponent names are listed in order, so the slot index drops by one once
                        // the player's row has been passed. Levels above 2 use the second set of
                        // five names, entries 42 to 46 instead of 37 to 41.
                        int nameIndex = opponentNames[nameSlot];
                        if (currentLevel > 2) {
                            nameIndex += 5;
                        }
                        MenuManager_AddTextItem_BreakIfLonger(0, String.valueOf(i + 1) + " - "
                                + String.valueOf(stringArrayText[37 + nameIndex][0]));
                        if (i < playerIndex) {
                            // Each unit of progress counts as 350 ms, plus 1 to 35 ms of random
                            // spread. With a finish of 90000 ms and a car 3 units ahead, that car
                            // shows 90000 - 1050 - (1..35).
                            int gap = mCars[i].progress - mCars[playerIndex].progress;
                            gapTime = (int) m_nRaceFinishMillis - gap * 350 - (NextRandomBetween(35) + 1);
                        }
                        if (i > playerIndex) {
                            int gap = mCars[playerIndex].progress - mCars[i].progress;
                            gapTime = (int) (m_nRaceFinishMillis + gap * 350 + (NextRandomBetween(35) + 1));
                        }
                        MenuManager_AddTextItem_BreakIfLonger(0, formatTime((long) gapTime));
                    }
                }
                MenuManager_InitScrollPaging();
                break;
            }
            case 10:
                CalraRel.out.println("showing results!!");
                resultsShown = 1;
                // The track is no longer needed once results show, so it is released for the
                // garbage collector.
                releaseTrack();
                MenuManager_Reset();
                if (mCar.done) {
                    MenuManager_AddText_BreakIfLonger(0, stringArrayText[34]);
                } else {
                    switch (playerPosition) {
                        case -1:
                            MenuManager_AddText_BreakIfLonger(0, stringArrayText[34]);
                            break;
                        case 1:
                            if (currentLevel == 5) {
                                MenuManager_AddText_BreakIfLonger(0, stringArrayText[66]);
                                break;
                            }
                            MenuManager_AddText_BreakIfLonger(0, stringArrayText[31]);
                            break;
                        case 2:
                            MenuManager_AddText_BreakIfLonger(0, stringArrayText[32]);
                            break;
                        case 3:
                        case 4:
                            MenuManager_AddText_BreakIfLonger(0, stringArrayText[33]);
                            break;
                        default:
                            break;
                    }
                }
                MenuManager_InitScrollPaging();
                break;
            case 11:
                MenuManager_Reset();
                // After the results, the first item (32) goes to the next level's intro; text 48
                // is used after a win, text 52 otherwise. The second item (31) goes to the title.
                if (racePlace == 1) {
                    MenuManager_AddItemFirstStringArray(0, stringArrayText[48], 32);
                } else {
                    MenuManager_AddItemFirstStringArray(0, stringArrayText[52], 32);
                }
                MenuManager_AddItemFirstStringArray(0, stringArrayText[50], 31);
                MenuManager_Show();
                break;
            case 12:
                MenuManager_Reset();
                // Profile menu: continue to the level intro (32), or clear the profile (33).
                MenuManager_AddItemFirstStringArray(0, stringArrayText[1], 32);
                MenuManager_AddItemFirstStringArray(0, stringArrayText[53], 33);
                MenuManager_Show();
                break;
            case 13:
                levelIntroShown = 0;
                // Loading screen for the race: a single blank page whose closing, through
                // raceLaunchState 2, starts the race in the intro machine.
                preloadResource(getTrackPath(currentLevel));
                MenuManager_Reset();
                MenuManager_AddTextItem_BreakIfLonger(0, " ");
                raceLaunchState = 2;
                MenuManager_InitScrollPaging();
                break;
            case 14:
                backTarget = 2;
                MenuManager_Reset();
                MenuManager_AddText_BreakIfLonger(0, stringArrayText[11]);
                MenuManager_InitScrollPaging();
                break;
            case 15:
                releaseTrack();
                // Quit-to-title text shown after leaving a race; back returns to screen 0.
                pendingTitleReturn = 1;
                MenuManager_Reset();
                MenuManager_AddText_BreakIfLonger(0, stringArrayText[5]);
                MenuManager_InitScrollPaging();
                break;
            case 16:
                MenuManager_Reset();
                backTarget = 1;
                // Final text before exit; back ends the game loop.
                exitOnBack = true;
                MenuManager_AddText_BreakIfLonger(0, stringArrayText[61]);
                MenuManager_InitScrollPaging();
                break;
            default:
                break;
        }
        nCurrentGameState = 22;
    }

    /**
     * Runs a menu command. The key is cleared on the canvas as well so the same press is not read
     * again, and fadeStep restarts the slide-in of the next screen. Back (-2) and end of text (-3)
     * follow the pending flags in a fixed order. Anything not handled, including commands 0 and 1,
     * closes the menu and resumes.
     */
    public final void menuCommandPerform(int iCommand) {
        currentKey = 0;
        canvas.keyAction = 0;
        inPauseMenu = false;
        fadeStep = 0;
        switch (iCommand) {
            case -3:
            case -2:
                // The order matters: the flags are checked from exit, title return and back
                // targets down to race results, results, level intro and race launch. The first
                // one set wins and is cleared.
                if (exitOnBack) {
                    m_bExitWasRequested = true;
                    return;
                }
                if (pendingTitleReturn == 1) {
                    pendingTitleReturn = 0;
                    setScreen(0);
                    return;
                }
                if (backTarget == 1) {
                    backTarget = 0;
                    setScreen(0);
                    return;
                }
                if (backTarget == 2) {
                    backTarget = 0;
                    setScreen(1);
                    return;
                }
                if (raceResultsShown != 0) {
                    raceResultsShown = 0;
                    setScreen(10);
                    return;
                }
                if (resultsShown != 0) {
                    resultsShown = 0;
                    // A win moves on a level and saves it to the profile. Winning level 5 makes 6,
                    // which is set back to 5 and returns to the title without saving.
                    if (playerPosition == 1) {
                        currentLevel++;
                        if (currentLevel == 6) {
                            currentLevel = 5;
                            nSubStateForIntro = 20;
                            setScreen(0);
                            return;
                        }
                        arrayProfileLevel[loggedInPlayer] = (byte) currentLevel;
                        savePlayerData();
                    }
                    nSubStateForIntro = 20;
                    setScreen(11);
                    return;
                }
                if (levelIntroShown == 1) {
                    levelIntroShown = 0;
                    setScreen(13);
                    return;
                }
                // Closing the loading screen ends state 22. The intro then goes on from sub-state
                // 20 and starts the race.
                if (raceLaunchState == 2) {
                    raceLaunchState = 1;
                    menuClosed = true;
                    racing = false;
                    return;
                }
                break;
            case 0:
            case 1:
                break;
            case 2:
                setScreen(2);
                return;
            case 3:
                setScreen(3);
                return;
            case 4:
                m_bExitWasRequested = true;
                return;
            case 5:
                menuClosed = true;
                introAction = 3;
                return;
            case 6:
                // The alternative was already advanced in MenuManager_Update, so index 0 means
                // music off.
                m_bMusic = MenuManager_GetSelectedItem() != 0;
                if (!m_bMusic) {
                    currentMusic = -1;
                    canvas.stopSound();
                    return;
                }
                playMusic(menuMusic, 0);
                return;
            case 7:
                m_bVibration = MenuManager_GetSelectedItem() != 0;
                if (m_bVibration) {
                    return;
                }
                return;
            case 11:
                // Time-attack setup: no opponents, recording on, and as many cleared slot times as
                // the chosen count (1 to 4), then car selection.
                opponentCount = 0;
                recordingEnabled = 1;
                timeTrialCount = 1;
                m_nTimeAttackTimes[0] = 0;
                timeTrialSlot = 0;
                setScreen(6);
                return;
            case 12:
                opponentCount = 0;
                recordingEnabled = 1;
                timeTrialCount = 1;
                m_nTimeAttackTimes[0] = 0;
                timeTrialSlot = 0;
                setScreen(6);
                return;
            case 13:
                opponentCount = 0;
                recordingEnabled = 1;
                timeTrialCount = 2;
                m_nTimeAttackTimes[0] = 0;
                m_nTimeAttackTimes[1] = 0;
                timeTrialSlot = 0;
                setScreen(6);
                return;
            case 14:
                opponentCount = 0;
                recordingEnabled = 1;
                timeTrialCount = 3;
                m_nTimeAttackTimes[0] = 0;
                m_nTimeAttackTimes[1] = 0;
                m_nTimeAttackTimes[2] = 0;
                timeTrialSlot = 0;
                setScreen(6);
                return;
            case 15:
                opponentCount = 0;
                recordingEnabled = 1;
                timeTrialCount = 4;
                m_nTimeAttackTimes[0] = 0;
                m_nTimeAttackTimes[1] = 0;
                m_nTimeAttackTimes[2] = 0;
                m_nTimeAttackTimes[3] = 0;
                timeTrialSlot = 0;
                setScreen(6);
                return;
            case 16:
                gameModeSelect = 0;
                setScreen(4);
                return;
            case 17:
                // Commands 17 to 22 choose levels 0 to 5. Time attack (mode 0) goes straight to
                // loading; the championship (mode 1) shows the level intro first.
                currentLevel = 0;
                switch (gameModeSelect) {
                    case 0:
                        setScreen(13);
                        break;
                    case 1:
                        setScreen(8);
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                currentLevel = 1;
                switch (gameModeSelect) {
                    case 0:
                        setScreen(13);
                        break;
                    case 1:
                        setScreen(8);
                        break;
                    default:
                        break;
                }
                return;
            case 19:
                currentLevel = 2;
                setScreen(8);
                switch (gameModeSelect) {
                    case 0:
                        setScreen(13);
                        break;
                    case 1:
                        setScreen(8);
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                currentLevel = 3;
                setScreen(8);
                switch (gameModeSelect) {
                    case 0:
                        setScreen(13);
                        break;
                    case 1:
                        setScreen(8);
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                currentLevel = 4;
                setScreen(8);
                switch (gameModeSelect) {
                    case 0:
                        setScreen(13);
                        break;
                    case 1:
                        setScreen(8);
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                currentLevel = 5;
                switch (gameModeSelect) {
                    case 0:
                        setScreen(13);
                        break;
                    case 1:
                        setScreen(8);
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                // Commands 23, 24 and 35 to 38 choose cars 0 to 5. Only the championship stores
                // the choice in the profile and goes to the level intro; time attack goes to track
                // selection.
                carSelector = 0;
                selectedCarIndex = 0;
                if (gameModeSelect == 1) {
                    arrayProfileCarChoice[loggedInPlayer] = (byte) selectedCarIndex;
                    setScreen(8);
                    return;
                }
                setScreen(7);
                return;
            case 24:
                carSelector = 0;
                selectedCarIndex = 1;
                if (gameModeSelect == 1) {
                    arrayProfileCarChoice[loggedInPlayer] = (byte) selectedCarIndex;
                    setScreen(8);
                    return;
                }
                setScreen(7);
                return;
            case 25:
                setScreen(5);
                return;
            case 26:
                // Commands 26 to 29 log into slots 0 to 3 and load the profile's name, level and
                // car. An empty slot, named "-----", asks for a name first.
                loggedInPlayer = 0;
                stringLocalPlayerName = stringArrayProfileName[0];
                currentLevel = arrayProfileLevel[0];
                selectedCarIndex = arrayProfileCarChoice[0];
                if (stringLocalPlayerName.compareTo("-----") == 0) {
                    TextInput_Init();
                    return;
                }
                setScreen(12);
                return;
            case 27:
                loggedInPlayer = 1;
                stringLocalPlayerName = stringArrayProfileName[1];
                currentLevel = arrayProfileLevel[1];
                selectedCarIndex = arrayProfileCarChoice[1];
                if (stringLocalPlayerName.compareTo("-----") == 0) {
                    TextInput_Init();
                    return;
                }
                setScreen(12);
                return;
            case 28:
                loggedInPlayer = 2;
                stringLocalPlayerName = stringArrayProfileName[2];
                currentLevel = arrayProfileLevel[2];
                selectedCarIndex = arrayProfileCarChoice[2];
                if (stringLocalPlayerName.compareTo("-----") == 0) {
                    TextInput_Init();
                    return;
                }
                setScreen(12);
                return;
            case 29:
                loggedInPlayer = 3;
                stringLocalPlayerName = stringArrayProfileName[3];
                currentLevel = arrayProfileLevel[3];
                selectedCarIndex = arrayProfileCarChoice[3];
                if (stringLocalPlayerName.compareTo("-----") == 0) {
                    TextInput_Init();
                    return;
                }
                setScreen(12);
                return;
            case 30:
                // Championship setup: three opponents, no recording, and any previous ghost
                // dropped before profile selection.
                opponentCount = 3;
                recordingEnabled = 0;
                gameModeSelect = 1;
                timeTrialCount = 0;
                timeTrialSlot = 0;
                recorder = null;
                setScreen(5);
                return;
            case 31:
                setScreen(0);
                return;
            case 32:
                setScreen(8);
                return;
            case 33:
                // The profile is only cleared in memory here; it reaches the record store at the
                // next savePlayerData.
                stringArrayProfileName[loggedInPlayer] = "-----";
                arrayProfileLevel[loggedInPlayer] = 0;
                currentLevel = 0;
                savedLevel = 0;
                setScreen(5);
                return;
            case 34:
                setScreen(14);
                return;
            case 35:
                carSelector = 0;
                selectedCarIndex = 2;
                if (gameModeSelect == 1) {
                    arrayProfileCarChoice[loggedInPlayer] = (byte) selectedCarIndex;
                    setScreen(8);
                    return;
                }
                setScreen(7);
                return;
            case 36:
                carSelector = 0;
                selectedCarIndex = 3;
                if (gameModeSelect == 1) {
                    arrayProfileCarChoice[loggedInPlayer] = (byte) selectedCarIndex;
                    setScreen(8);
                    return;
                }
                setScreen(7);
                return;
            case 37:
                carSelector = 0;
                selectedCarIndex = 4;
                if (gameModeSelect == 1) {
                    arrayProfileCarChoice[loggedInPlayer] = (byte) selectedCarIndex;
                    setScreen(8);
                    return;
                }
                setScreen(7);
                return;
            case 38:
                carSelector = 0;
                selectedCarIndex = 5;
                if (gameModeSelect == 1) {
                    arrayProfileCarChoice[loggedInPlayer] = (byte) selectedCarIndex;
                    setScreen(8);
                    return;
                }
                setScreen(7);
                return;
            case 39:
                setScreen(16);
                return;
            default:
                return;
        }
        // Reached by the unhandled cases above: the menu closes and music restarts on the next
        // playMusic.
        raceLaunchState = 0;
        menuClosed = true;
        currentMusic = -1;
    }

    public final void startRace() {
        startSelectedTrack();
    }

    // Runs the race while the intro waits for a menu action
    public final boolean waitForIntroAction() {
        if (introAction != 0) {
            return true;
        }
        racing = true;
        updateRace();
        return false;
    }

    // Converts the track geometry from file units into game units
    public final void loadTrack(String resourceName) {
        CalraRel.out.println("Loading track");
        track = null;
        System.gc();
        readTrackFile(resourceName);
        for (int s = 0; s < track.segments.length; s++) {
            TrackPiece curr = track.segments[s];
            if (curr == null) continue;
            for (int i = 0; i < curr.segments.length; i += 9) {
                final int flags = curr.segments[i + 7];
                // Flag 2 pins values 0 and 2 of a segment to -1200, and flag 4 pins values 1 and 3
                // to 1200, before the scaling below.
                if ((flags & 0x02) != 0) {
                    curr.segments[i + 0] = curr.segments[i + 2] = -1200;
                }
                if ((flags & 0x04) != 0) {
                    curr.segments[i + 1] = curr.segments[i + 3] = 1200;
                }

                curr.segments[i + 0] -= 200;
                curr.segments[i + 1] -= 200;
                curr.segments[i + 2] -= 200;
                curr.segments[i + 3] -= 200;

                curr.segments[i + 0] = curr.segments[i + 0] << 8;
                curr.segments[i + 1] = curr.segments[i + 1] << 8;
                curr.segments[i + 2] = curr.segments[i + 2] << 8;
                curr.segments[i + 3] = curr.segments[i + 3] << 8;

                curr.segments[i + 0] = curr.segments[i + 0] / 6;
                curr.segments[i + 1] = curr.segments[i + 1] / 6;
                curr.segments[i + 2] = curr.segments[i + 2] / 6;
                curr.segments[i + 3] = curr.segments[i + 3] / 6;

                curr.segments[i + 4] = curr.segments[i + 4] << 16;
                curr.segments[i + 4] = curr.segments[i + 4] / 140;
                curr.segments[i + 5] = curr.segments[i + 5] << 16;
                curr.segments[i + 5] = curr.segments[i + 5] / 140;
            }
            for (int i = 0; i < curr.lookup.length; i += 6) {
                curr.lookup[i + 0] -= 200;
                curr.lookup[i + 2] -= 200;

                curr.lookup[i + 0] = curr.lookup[i + 0] << 8;
                curr.lookup[i + 2] = curr.lookup[i + 2] << 8;

                curr.lookup[i + 0] = curr.lookup[i + 0] / 6;
                curr.lookup[i + 2] = curr.lookup[i + 2] / 6;

                curr.lookup[i + 1] = curr.lookup[i + 1] << 16;
                curr.lookup[i + 3] = curr.lookup[i + 3] << 16;
                curr.lookup[i + 1] = curr.lookup[i + 1] / 140;
                curr.lookup[i + 3] = curr.lookup[i + 3] / 140;
            }
        }
        for (int s = 0; s < track.segmentsCopy.length; s++) {
            TrackPiece curr = track.segmentsCopy[s];
            if (curr == null) continue;
            for (int i = 0; i < curr.segments.length; i += 9) {
                curr.segments[i + 0] -= 200;
                curr.segments[i + 1] -= 200;
                curr.segments[i + 2] -= 200;
                curr.segments[i + 3] -= 200;

                curr.segments[i + 0] = curr.segments[i + 0] << 8;
                curr.segments[i + 1] = curr.segments[i + 1] << 8;
                curr.segments[i + 2] = curr.segments[i + 2] << 8;
                curr.segments[i + 3] = curr.segments[i + 3] << 8;

                curr.segments[i + 0] = curr.segments[i + 0] / 6;
                curr.segments[i + 1] = curr.segments[i + 1] / 6;
                curr.segments[i + 2] = curr.segments[i + 2] / 6;
                curr.segments[i + 3] = curr.segments[i + 3] / 6;

                // In the second set of pieces these values are instead shifted down from 140 and
                // divided by 4: 340 becomes 50.
                curr.segments[i + 4] -= 140;
                curr.segments[i + 5] -= 140;
                curr.segments[i + 4] = curr.segments[i + 4] >> 2;
                curr.segments[i + 5] = curr.segments[i + 5] >> 2;
            }
            for (int i = 0; i < curr.lookup.length; i += 6) {
                curr.lookup[i + 0] -= 200;
                curr.lookup[i + 2] -= 200;

                curr.lookup[i + 0] = curr.lookup[i + 0] << 8;
                curr.lookup[i + 2] = curr.lookup[i + 2] << 8;

                curr.lookup[i + 0] = curr.lookup[i + 0] / 6;
                curr.lookup[i + 2] = curr.lookup[i + 2] / 6;

                curr.lookup[i + 1] -= 140;
                curr.lookup[i + 3] -= 140;
                curr.lookup[i + 1] = curr.lookup[i + 1] >> 2;
                curr.lookup[i + 3] = curr.lookup[i + 3] >> 2;
            }
        }
    }

    /**
     * Reads only the point list of a track file (count, then int x, int y and a flags byte each)
     * into trackData. A failure is printed and leaves trackData null or partly filled.
     */
    public final void preloadResource(String resourceName) {
        CalraRel.out.println("pre-loading :: " + resourceName);
        trackData = null;
        System.gc();
        try {
            InputStream resourceStream = CalraRel.getResourceAsStream(getClass(), resourceName, "Game");
            DataInputStream data = new DataInputStream(resourceStream);
            int length = data.readInt();
            trackData = new int[length * 3];
            for (int i = 0; i < length; i++) {
                trackData[i * 3 + 0] = data.readInt();
                trackData[i * 3 + 1] = data.readInt();
                trackData[i * 3 + 2] = data.readByte();
            }
            resourceStream.close();
        } catch (Exception ex) {
            CalraRel.out.println("exception == " + ex.getMessage());
        }
        System.gc();
    }

    /**
     * File layout: point list; then two counts and that many pieces for segments; sample flags; a
     * block of ints that is skipped; a second set of pieces for segmentsCopy; the sample mask.
     * computeSegmentLengths and rebuild run even after a read error, on whatever was read.
     */
    public final void readTrackFile(String resourceName) {
        track = new CurvePath();
        try {
            InputStream resourceStream = CalraRel.getResourceAsStream(getClass(), resourceName, "Game");
            DataInputStream data = new DataInputStream(resourceStream);
            int length = data.readInt();
            for (int i = 0; i < length; i++) {
                int x = data.readInt();
                int y = data.readInt();
                byte flags = data.readByte();
                track.addPoint(x, y, flags);
            }
            byte gfx_end = data.readByte();
            byte phy_end = data.readByte();
            // Piece ids index this array, so each id must be below the sum of the two counts.
            // These counts and ids are read as signed bytes and must stay within 0 to 127.
            track.segments = new TrackPiece[gfx_end + phy_end];
            for (int p = 0; p < phy_end; p++) {
                byte PieceID = data.readByte();
                int[] triangles = new int[data.readShort()];
                for (int i = 0; i < triangles.length; i++) {
                    triangles[i] = data.readInt();
                }
                int[] quads = new int[data.readShort()];
                for (int i = 0; i < quads.length; i++) {
                    quads[i] = data.readInt();
                }
                TrackPiece newPiece = new TrackPiece(triangles, quads);
                track.segments[PieceID] = newPiece;
            }

            length = data.readInt();
            track.sampleFlags = new byte[length];
            for (int i = 0; i < track.sampleFlags.length; i++) {
                track.sampleFlags[i] = data.readByte();
            }
            int tlen = data.readInt();
            // texture coordinates are not used
            CalraRel.out.println("----" + tlen);
            for (; tlen > 0; tlen--) {
                data.readInt();
            }

            gfx_end = data.readByte();
            phy_end = data.readByte();
            track.segmentsCopy = null;
            System.gc();
            track.segmentsCopy = new TrackPiece[gfx_end + phy_end];
            for (int p = 0; p < phy_end; p++) {
                byte PieceID = data.readByte();
                int[] triangles = new int[data.readShort()];
                for (int i = 0; i < triangles.length; i++) {
                    triangles[i] = data.readInt();
                }
                int[] quads = new int[data.readShort()];
                for (int i = 0; i < quads.length; i++) {
                    quads[i] = data.readInt();
                }
                TrackPiece newPiece = new TrackPiece(triangles, quads);
                track.segmentsCopy[PieceID] = newPiece;
            }

            length = data.readInt();
            track.sampleMask = new byte[length];
            for (int i = 0; i < track.sampleMask.length; i++) {
                track.sampleMask[i] = data.readByte();
            }
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        track.computeSegmentLengths();
        track.rebuild();
        CalraRel.out.println("Updated track.. all ok");
    }

    public final void startSelectedTrack() {
        instance = this;
        setupTrack(currentLevel);
    }

    /**
     * Levels 0 to 5 map to a track file; any other level gives an empty path.
     */
    private final String getTrackPath(int iTracks_INT) {
        String track_path = "";
        switch (iTracks_INT) {
            case 0:
                track_path = "/A1-ring.trk";
                break;
            case 1:
                track_path = "/Catalunya.trk";
                break;
            case 2:
                track_path = "/Nurburgring.trk";
                break;
            case 3:
                track_path = "/Kyalami.trk";
                break;
            case 4:
                track_path = "/Road_America.trk";
                break;
            case 5:
                track_path = "/manthorp_park.trk";
                break;
            default:
                break;
        }
        return track_path;
    }

    /**
     * Loads the track, the scenery and the cars for a level. Scenery loading fails silently. The
     * horizon alternates by level parity, and iTracksToUse % 1 is 0 for every level, so every
     * track uses sky_1.png.
     */
    public final void setupTrack(int iTracksToUse) {
        trackData = null;
        System.gc();
        loadTrack(getTrackPath(iTracksToUse));
        currentlyDrivenTrack = iTracksToUse;
        try {
            System.gc();
            canvas.spriteRenderer.horizon = CalraRel.createImage("/horizon_" + (iTracksToUse % 2 + 1) + ".png", "Game");
            System.gc();
            canvas.spriteRenderer.sky = CalraRel.createImage("/sky_" + (iTracksToUse % 1 + 1) + ".png", "Game");
            System.gc();
        } catch (Exception ex) {}
        mCarOther = new AiRider[opponentCount];
        for (int i = 0; i < opponentCount; i++) {
            mCarOther[i] = new AiRider(null, i + 1 << 7, 150 + i * 8);
            // Opponents use the car two places after the player's, modulo 4: car 1 gives 3, and
            // car 3 gives 1.
            final int nCarType = (selectedCarIndex + 2) % 4;
            mCarOther[i].cursor = nCarType;
        }
        mCar = new Rider(null);
        mCar.track = track;
        mCars = new Rider[mCarOther.length + 1];
        // Fills mCars from mCar and mCarOther and orders it before the first frame.
        sortCarsByProgress();
        for (int i = 0; i < mCarOther.length; i++) {
            mCarOther[i].track = track;
        }
        if (recordingEnabled != 0) {
            recorder = new GhostRider(track);
            recorder.startTime = (selectedCarIndex + 2) % 4;
            m_nLastReplayRecordTime = 0L;
        }
        m_nBestLapTime = 0L;
        // Clearing the best lap here means it only covers this track; resetRace then places the
        // cars.
        resetRace();
    }

    /**
     * Puts all cars on the grid and restarts the clocks. updateRace also calls it between
     * time-attack runs, so it keeps the best lap and the slot times. The player car is a new Rider
     * each time.
     */
    public final void resetRace() {
        if (gameModeSelect == 1) {
            savedLevel = currentLevel;
        }
        startPosition = trackStartOffsets[currentLevel];
        lapTime = 0L;
        countdownTimer = -4000;
        newRecordTimer = 0;
        m_nLastLapTime = 0L;
        raceFinished = 0;
        finishTimer = 0;
        mCar.xSpeed = 0;
        mCar.accel = 0;
        raceResultsShown = 0;
        // A new Rider replaces the player car, with the car type chosen.
        mCar = new Rider(null);
        mCar.track = track;
        mCar.cursor = selectedCarIndex;
        mCar.position = startPosition;
        mCar.roll = -3072;
        lapCount = 0;
        lastSegment = startPosition - 1;
        // Setting heading and its smoothed value to the target stops the car from turning at the
        // start.
        mCar.updateHeading();
        mCar.heading = mCar.targetHeading;
        mCar.headingSmoothed = mCar.targetHeading;
        mCar.health = 0;
        mCar.done = false;
        if (recorder != null) {
            recorder.resetRecording();
        }
        for (int i = 0; i < mCarOther.length; i++) {
            mCarOther[i].xSpeed = 0;
            mCarOther[i].accel = 0;
            // Opponents start ahead of the player at 128-unit spacing: on level 0 (start 2560) at
            // 2918, 3046 and 3174. Their rolls alternate sides.
            mCarOther[i].position = startPosition + (i << 7) + 358;
            if ((i & 1) == 1) {
                mCarOther[i].roll = -3072;
            } else {
                mCarOther[i].roll = 3072;
            }
            mCarOther[i].updateHeading();
            mCarOther[i].heading = mCarOther[i].targetHeading;
            mCarOther[i].headingSmoothed = mCarOther[i].targetHeading;
        }
        raceFrame = 0L;
    }

    // Orders mCars by track position, leader first
    public final void sortCarsByProgress() {
        if (raceFinished != 1) {
            mCars[0] = mCar;
            for (int i = 0; i < mCarOther.length; i++) {
                mCars[i + 1] = mCarOther[i];
            }
            for (int ion = 0; ion < mCars.length; ion++) {
                Rider car = mCars[ion];
                Rider leader = car;
                int tresult = ion;
                for (int i = ion + 1; i < mCars.length; i++) {
                    if (leader.position < mCars[i].position) {
                        leader = mCars[i];
                        tresult = i;
                    }
                }
                mCars[ion] = leader;
                mCars[tresult] = car;
                if (leader == mCar) {
                    racePlace = ion + 1;
                }
            }
        }
    }

    /**
     * Sets the flags that compare each car with the one behind and with the player, then tests the
     * player's box against each other car. A box is leftEdge to rightEdge by offset to size.
     * mBlockDrifting flips on every call.
     */
    public final void updateCollisions() {
        mBlockDrifting = !mBlockDrifting;
        for (int i = 0; i < mCars.length - 1; i++) {
            if (mCars[i].position - mCars[i + 1].position < 256) {
                mCars[i].overtakeBoost = true;
            }
            if (i == 0 && mCars[i].position - mCars[i + 1].position < 640) {
                mCars[i].nearOverTake = true;
            }
            if (mCars[i].position - mCar.position > 1408) {
                mCars[i].slowDown = true;
            }
        }
        int x1 = mCar.leftEdge;
        int y1 = mCar.offset;
        int x2 = mCar.rightEdge;
        int y2 = mCar.size;
        int centerX1 = x1 + x2 >> 1;
        int centerY1 = y1 + y2 >> 1;
        mCar.canCollide = false;
        for (int i = 0; i < mCars.length; i++) {
            if (mCar == mCars[i]) continue;
            mCars[i].canCollide = false;
            int x3 = mCars[i].leftEdge;
            int x4 = mCars[i].rightEdge;
            // A car with both edges at 0 is skipped.
            if (x3 == 0 && x4 == 0) continue;
            int y3 = mCars[i].offset;
            int y4 = mCars[i].size;
            boolean xOverlap = (x1 >= x3 && x1 <= x4) || (x2 >= x3 && x2 <= x4);
            boolean yOverlap = (y1 >= y3 && y1 <= y4) || (y2 >= y3 && y2 <= y4);
            if (xOverlap && yOverlap) {
                mCars[i].canCollide = true;
                mCars[i].opponent = mCar;
                mCar.canCollide = true;
                mCar.opponent = mCars[i];
                int centerX2 = x3 + x4 >> 1;
                int centerY2 = y3 + y4 >> 1;
                int dx = centerX2 - centerX1;
                int dy = centerY2 - centerY1;
                // side of the hit: 0/1 front/back, 2/3 left/right
                if ((dx * dx >> 1) > dy * dy) {
                    if (dx < 0) {
                        mCar.state = 2;
                    } else {
                        mCar.state = 3;
                    }
                } else if (dy < 0) {
                    mCar.state = 0;
                } else {
                    mCar.state = 1;
                }
            }
        }
    }

    /**
     * Drops the track and point data so the garbage collector can reclaim them; free memory is
     * printed before and after.
     */
    public final void releaseTrack() {
        CalraRel.out.println("before: " + Runtime.getRuntime().freeMemory());
        track = null;
        trackData = null;
        System.gc();
        CalraRel.out.println("aftah: " + Runtime.getRuntime().freeMemory());
    }

    public final void clearCollisions() {
        mCar.canCollide = false;
        for (int i = 0; i < mCars.length; i++) {
            mCars[i].canCollide = false;
        }
    }

    public final long getStepMillis() {
        return fixedFrameMillis;
    }

    /**
     * Advances the race by one fixed step: end-of-race handling, ghost recording, lap counting,
     * the clocks, the car updates and music. In a race without time attack, 2.5 s after the finish
     * it hands over to the intro results (sub-state 40) and returns at once. In time attack it
     * moves on to the next slot and resets.
     */
    public final void updateRace() {
        raceFrame += 1L;
        if (finishTimer > 2500) {
            if (timeTrialCount == 0) {
                nSubStateForIntro = 40;
                return;
            }
            timeTrialSlot = (timeTrialSlot + 1) % timeTrialCount;
            resetRace();
        }
        long currentTimeMillis = System.currentTimeMillis();
        long step = getStepMillis();
        lapTime += step;
        if (raceFinished == 1) {
            finishTimer = (int) (finishTimer + step);
        }
        // Ghost frames are stored at most once per real second, timed by the system clock rather
        // than the fixed step.
        if (recordingEnabled != 0 && currentTimeMillis - m_nLastReplayRecordTime > 1000L) {
            m_nLastReplayRecordTime = currentTimeMillis;
            recorder.recordFrame((int) raceFrame, mCar.getX(), mCar.getY(), mCar.getAngle(), mCar.position, mCar.getSpeed(), mCar.accel);
        }
        // The segment index wraps over the track's samples, three entries each in lengthTable.
        currentSegment = mCar.progress % (mCar.track.lengthTable.length / 3);
        // On level 0 the start segment is 2560 >> 7 = 20, so a lap counts on entering segment 26
        // from a lower one.
        int startSegment = startPosition >> 7;
        // crossing the finish line completes a lap
        if (lastSegment < startSegment + finishSegmentOffset[currentLevel] && currentSegment == startSegment + finishSegmentOffset[currentLevel]) {
            lapCount++;
            if (lapCount > 1) {
                m_nLastLapTime = lapTime;
            }
            // The first crossing only starts lap timing: the recording restarts, and neither a
            // best lap nor a slot time is taken. A later faster lap, or the first lap after none
            // was timed, becomes the best lap and keeps its recording.
            if (lapTime >= m_nBestLapTime && m_nBestLapTime != 0L || lapCount == 1) {
                if (recordingEnabled != 0) {
                    raceFrame = 0L;
                    recorder.resetRecording();
                }
            } else {
                m_nBestLapTime = lapTime;
                newRecordTimer = 64;
                if (recordingEnabled != 0) {
                    raceFrame = 0L;
                    recorder.recordFrame((int) raceFrame, mCar.getX(), mCar.getY(), mCar.getAngle(), mCar.position, mCar.getSpeed(), mCar.accel);
                    recorder.keepBestLap();
                }
            }
            if (timeTrialCount > 1) {
                if ((lapTime < m_nTimeAttackTimes[timeTrialSlot] || m_nTimeAttackTimes[timeTrialSlot] == 0) && lapCount != 1) {
                    m_nTimeAttackTimes[timeTrialSlot] = (int) lapTime;
                }
                // In multi-slot time attack a run ends after one full timed lap, at the second
                // crossing.
                if (lapCount > 1) {
                    lapCount = 0;
                    raceFinished = 1;
                    raceFrame = 0L;
                }
            }
            // In the championship mode, the race ends after the third full lap. The finish time is
            // countdownTimer, the time since the start.
            if (lapCount > 3 && gameModeSelect == 1) {
                m_nRaceFinishMillis = countdownTimer;
                playerPosition = racePlace;
                raceFinished = 1;
                lapCount = finalLapCount;
            }
            lapTime = 0L;
            if (raceFinished == 1) {
                lapTime = m_nRaceFinishMillis;
            }
            // Resyncing after a counted lap stops the same crossing from counting twice.
            lastSegment = currentSegment;
            if (recordingEnabled != 0) {
                m_nLastReplayRecordTime = currentTimeMillis;
                recorder.recordFrame((int) raceFrame, mCar.getX(), mCar.getY(), mCar.getAngle(), mCar.position, mCar.getSpeed(), mCar.accel);
            }
        } else if (lastSegment < currentSegment - 1 || lastSegment > currentSegment + 1) {
            // A jump of more than one segment, such as wrapping past the last sample, resets
            // lastSegment just behind the car so the line check still works.
            lastSegment = currentSegment - 1;
        }
        if (recordingEnabled != 0) {
            if (timeTrialCount > 1) {
                if (lapCount != 0) {
                    recorder.replayFrame((long) (int) raceFrame);
                }
            } else if (lapCount != 0) {
                recorder.replayFrame((long) (int) raceFrame);
            }
        }
        countdownTimer = (int) (countdownTimer + step);
        if (countdownTimer > 0 && raceFinished == 0) {
            try {
                mCar.track = track;
                // Up sets full throttle and down sets reverse. Releasing down returns to 0, while
                // releasing up leaves the throttle at 1.
                if (currentVertical == -1) {
                    mCar.throttle = 1;
                }
                if (currentVertical == 1) {
                    mCar.throttle = -1;
                }
                if (currentVertical == 0 && mCar.throttle < 0) {
                    mCar.throttle = 0;
                }
                for (int i = 0; i < mCarOther.length; i++) {
                    mCarOther[i].track = track;
                    mCarOther[i].update((int) step, false);
                }
                mCar.update((int) step, currentHorizontal, true);
                sortCarsByProgress();
                // During the first second after the start the cars cannot collide.
                if (countdownTimer > 1000) {
                    updateCollisions();
                } else {
                    clearCollisions();
                }
            } catch (Exception e) {}
        } else {
            try {
                mCar.update((int) step, 0, false);
                for (int i = 0; i < mCarOther.length; i++) {
                    mCarOther[i].track = track;
                    mCarOther[i].update((int) step, 0, false);
                }
                sortCarsByProgress();
                clearCollisions();
            } catch (Exception e) {}
        }
        // Called every frame, but playMusic starts the race track only once, while currentMusic
        // differs.
        playMusic(raceMusic, 0);
    }

    /**
     * Does nothing before the canvas exists, when music is off, or when the requested track is
     * already playing.
     */
    public final void playMusic(int music, int mode) {
        if (canvas == null) {
            return;
        }
        if (currentMusic != music && m_bMusic) {
            canvas.playSound(music, mode);
            currentMusic = music;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Game");
    }

    public static void staticSuperCleaningRoutine() {
        // Clears the static reference set by startSelectedTrack.
        instance = null;
    }
}
