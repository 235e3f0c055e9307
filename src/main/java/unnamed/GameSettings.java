/*
 * Holds the menu look (borders, colours, labels), two static byte tables and an event queue, along
 * with the player preferences and high score table that are persisted as one record in a record
 * store. The constructor calls load, which reads that record; save writes it back, and
 * addHighScore calls save after inserting a score. The record layout is a long check value, five
 * preference bytes, the last score int, a count byte, then that many score ints, so load and save
 * must keep the same order. staticClinitSuperClone reassigns the non-final statics to their
 * declared values, and staticSuperCleaningRoutine nulls or zeroes several of them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * Persists and manages game settings using RMS.
 * Includes high scores and player preferences.
 */
public class GameSettings {

    static {
        CalraRel.classLoaded("q");
    }

    // RMS identification
    public static final String defaultStoreName = "daxx.skyslalom.setup";
    /**
     * Used to open and delete the store, and hashed into the check value, so a record written
     * under one name fails the check when read under another.
     */
    public String storeName;

    // Global game flags
    public static final boolean enableSound = true;
    public static final boolean cheatsEnabled = false;
    public static final boolean enableMusic = true;

    // Menu appearance
    public static int[] menuBorderX = {0, 5, 0, 5};
    public static int[] menuBorderY = {0, 30, 0, 30};
    public static int[] menuPadding = {0, 10, 0, 10};
    public static int[] menuShadow = {0, 5, 0, 5};

    // Colors
    public static int menuTextColor = 0x00aad3f7;
    public static int menuHighlightColor = 0x00fffdf0;
    public static int backgroundColor = 0x00111f18;
    public static int menuBackColor = 0x00111f18;
    public static int titleColor = 0x007facff;

    // Menu items for main menu
    public static String[] menuItems = new String[]{
        "New Game",
        "Resume",
        "Options",
        "High Scores",
        "Help",
        "About",
        "Exit"
    };

    // User preferences (persisted)
    public byte soundSetting = 1;    // 0=off, 1=on
    public byte levelSetting = 1;    // 0=easy, 1=medium, 2=hard
    public byte gameState = 0;
    public byte pausedFlag = 0;
    public byte detailsSetting = 1;      // 0=low, 1=high

    // High scores (persisted)
    public int lastScore = -1;
    /**
     * Kept in descending order by addHighScore, so the last entry is the lowest score that still
     * qualifies; load may replace it with an array of the stored length.
     */
    public int[] highScores = {0, 0, 0, 0, 0};

    public static byte[] levelData = new byte[]{2, 0x4a, 0x3a, 0x40, 0x04, 0x00,
        0x4d, 0x1c, -126, 112, 33, 2, 112, 33, 2, 112, 33, 2, 48, 33, 2,
        80, 39, 2, 16, 39, 2, 16, 39, 2, 16, 35, 2, 16, 37, 2, 112, 33,
        2, 112, 33, 2, 112, 33, 2, 48, 33, 2, 80, 39, 2, 16, 39, 2, 16,
        39, 2, 16, 49, 2, 16, 53, 0, 0
    };

    public static byte[] demoData = new byte[]{2, 0x4a, 0x3a, -128,
        0x40, 0x00, -46, 0x08, 35, 0x42, 0x74, 0x2b, 0x42, -44, 0};

    /**
     * Recreated by staticClinitSuperClone and set to null by staticSuperCleaningRoutine, so it
     * must be recreated before use after cleaning.
     */
    public static Vector eventQueue = new Vector();

    public GameSettings() {
        this(defaultStoreName);
    }

    public GameSettings(String storeName) {
        this.storeName = storeName;
        // Every construction reads the store, so each new instance reflects the last successful
        // save.
        load();
    }

    /**
     * Loads settings from RMS. Deletes the store on any error.
     */
    public void load() {
        RecordStore db = null;
        DataInputStream stream = null;
        try {
            // Any exception from opening or reading goes to the catch block, which closes whatever
            // is open and deletes the store.
            db = CalraRel.openRecordStore(storeName, false, "q");

            // An empty store is just closed, and every field keeps its declared default.
            if ((db.getNumRecords()) != 0) {
                // Settings always live in record 1: save adds the first record when the store is
                // empty and overwrites record 1 after that.
                byte[] recordBuffer = db.getRecord(1);
                stream = new DataInputStream(new ByteArrayInputStream(recordBuffer));

                // The check value is computed in int arithmetic and then widened. A hash of 10
                // gives 10 ^ 1 = 11, plus 666 = 677. save uses the same expression, so the two
                // agree even when the int addition wraps.
                if (stream.readLong() != (storeName.hashCode() ^ 1) + 666) {
                    throw new Exception("Invalid id");
                }

                soundSetting = stream.readByte();
                levelSetting = stream.readByte();
                gameState = stream.readByte();
                pausedFlag = stream.readByte();
                detailsSetting = stream.readByte();
                lastScore = stream.readInt();

                // The count is read as a signed byte; zero or a negative value keeps the current
                // array, which is five zeros unless already replaced.
                int scoreCount = stream.readByte();
                if (scoreCount > 0) {
                    highScores = new int[scoreCount];
                    for (int i = 0; i < scoreCount; ++i) {
                        highScores[i] = stream.readInt();
                    }
                }
                stream.close();
                // Nulling the references stops the catch block from closing them a second time if
                // a later call throws.
                stream = null;
                db.closeRecordStore();

                db = null;
            } else {
                db.closeRecordStore();
                db = null;
            }
        } catch (Exception ex) {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (db != null) {
                    db.closeRecordStore();
                }
                // Once the store is deleted, the next load finds nothing and keeps the defaults,
                // and the next save creates it again. Fields read before a failure keep their new
                // values.
                CalraRel.deleteRecordStore(storeName, "q");
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Saves settings to RMS. Creates store if needed.
     */
    public void save() {
        RecordStore db = null;
        DataOutputStream stream = null;
        try {
            db = CalraRel.openRecordStore(storeName, true, "q");

            // With five scores the record is 8 + 5 + 4 + 1 + 20 = 38 bytes, well under the initial
            // capacity.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            stream = new DataOutputStream(baos);

            // This must match the expression load compares against, or every later load deletes
            // the store.
            stream.writeLong((storeName.hashCode() ^ 1) + 666);

            stream.writeByte(soundSetting);
            stream.writeByte(levelSetting);
            stream.writeByte(gameState);
            stream.writeByte(pausedFlag);
            stream.writeByte(detailsSetting);

            stream.writeInt(lastScore);

            stream.writeByte((byte) highScores.length);
            for (int i = 0; i < highScores.length; ++i) {
                stream.writeInt(highScores[i]);
            }

            // The first save into an empty store adds a record; later saves overwrite record 1,
            // where load reads.
            if (db.getNumRecords() == 0) {
                db.addRecord(baos.toByteArray(), 0, baos.size());
            } else {
                db.setRecord(1, baos.toByteArray(), 0, baos.size());
            }

            stream.close();
            stream = null;
            db.closeRecordStore();
            db = null;
        } catch (Exception ex) {
            // Failures are swallowed, so after a failed save the values exist only in memory.
            try {
                if (stream != null) {
                    stream.close();
                }
                if (db != null) {
                    db.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Adds a score to the high score table if it qualifies.
     */
    public void addHighScore(int score) {
        // Record attempt even if not a high score
        lastScore = score;

        // Check if score qualifies for table
        if (score <= this.highScores[this.highScores.length - 1]) {
            // A score equal to or below the lowest entry is rejected. lastScore is still updated
            // in memory, but it is not saved on this path.
            return;
        }

        // Scans from the bottom for the slot where the score beats the entry but not the one above
        // it, or beats the top entry. With {50,40,30,20,10} and a score of 35, slot 2 matches,
        // entries 2 and 3 move down, and the table becomes {50,40,35,30,20}.
        for (int i = highScores.length - 1; i >= 0; --i) {
            if (((i > 0) && (score > this.highScores[i]) && (score <= this.highScores[(i - 1)])) || ((i == 0) && (score > this.highScores[i]))) {
                for (int j = highScores.length - 1; j > i; --j) {
                    this.highScores[j] = this.highScores[(j - 1)];
                }
                this.highScores[i] = score;
            }
        }
        // Writes the whole record, including lastScore and the preferences, not just the table.
        save();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("q");
        menuBorderX = new int[]{0, 5, 0, 5};
        menuBorderY = new int[]{0, 30, 0, 30};
        menuPadding = new int[]{0, 10, 0, 10};
        menuShadow = new int[]{0, 5, 0, 5};
        menuTextColor = 0x00aad3f7;
        menuHighlightColor = 0x00fffdf0;
        backgroundColor = 0x00111f18;
        menuBackColor = 0x00111f18;
        titleColor = 0x007facff;
        menuItems = new String[]{
            "New Game",
            "Resume",
            "Options",
            "High Scores",
            "Help",
            "About",
            "Exit"
        };
        levelData = new byte[]{2, 0x4a, 0x3a, 0x40, 0x04, 0x00,
            0x4d, 0x1c, -126, 112, 33, 2, 112, 33, 2, 112, 33, 2, 48, 33, 2,
            80, 39, 2, 16, 39, 2, 16, 39, 2, 16, 35, 2, 16, 37, 2, 112, 33,
            2, 112, 33, 2, 112, 33, 2, 48, 33, 2, 80, 39, 2, 16, 39, 2, 16,
            39, 2, 16, 49, 2, 16, 53, 0, 0
        };
        demoData = new byte[]{2, 0x4a, 0x3a, -128,
            0x40, 0x00, -46, 0x08, 35, 0x42, 0x74, 0x2b, 0x42, -44, 0};
        eventQueue = new Vector();
    }

    /**
     * Leaves menuBorderY null, so OptionsScreen.init would fail until staticClinitSuperClone has
     * run again.
     */
    public static void staticSuperCleaningRoutine() {
        menuBorderX = null;
        menuBorderY = null;
        menuPadding = null;
        menuTextColor = 0;
        menuHighlightColor = 0;
        backgroundColor = 0;
        menuBackColor = 0;
        titleColor = 0;
        eventQueue = null;
    }
}
