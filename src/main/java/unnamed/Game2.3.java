/*
 * Runs the game's startup and main loop. main loads the shared tables and, unless midlet.loading
 * is set, shows three screens in turn, each built into drawBuffer and held for up to 30 throttled
 * ticks or until finished is set. It then loops: build a page for status, wait out busy, run a
 * race and save, until runRace or buildPage returns a negative value. buildGradient writes a
 * 12-row fade into drawBuffer records starting at rootIndex.
 */
package unnamed;
import java.util.Random;

public class Game2 extends com.hellomoto.fullscreen.c {
    public static char[] charBuffer;
    public static int[] mapArray;
    public static int[] detailTable;
    public static int[] actionTable;
    public static int[] recordTable;
    public static String fallbackText;
    public int[] drawBuffer;
    public int[] bufferB;
    public int width;
    public int height;
    public boolean finished = false;
    public static int fontHeight;
    public static Random random;
    public static int[] state;
    public int rootIndex;
    public int[] bonusTable;

    public int counter;
    public boolean loaded2;
    public static boolean busy;
    public int drawOrder;
    public int barHeight;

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
        if (midlet.loading) {
            actionTable[372] = 65598;
        }
        charBuffer = GameUtils.readChars(605159424);
        mapArray = GameUtils.readIntArray(1181957);
        recordTable = GameUtils.readIntArray(81922314);
        detailTable = GameUtils.readIntArray(14813763);
        actionTable = GameUtils.readIntArray(214043309);
        // midlet keeps a reference to the same char array.
        midlet.chars = charBuffer;
        GameUtils.resetBuffer(bufferB, 0, false);
        // Fills recordTable over its whole length from the stored "Records" data.
        midlet.readIntArray("Records", recordTable, 0, recordTable.length);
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

}
