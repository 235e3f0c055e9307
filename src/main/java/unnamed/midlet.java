/*
 * Runs the game as a MIDlet and handles its saved records and score exchange. The constructor
 * builds Game2, startApp shows it and starts one worker thread on run, and that first run
 * initializes GameUtils, loads the saved prefs, runs game.main and then shuts down. Any later run
 * on the same instance, once running is set, loops in syncRecords instead, serving the score
 * requests that the game posts in GameUtils.requestMode. destroyApp ends that loop by setting
 * requestMode to 255. The static helpers store int and short arrays in record 1 of a named
 * RecordStore, and all shared state is static.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class midlet extends FakeMIDlet implements Runnable
{

    public static boolean recordsReady = false;
    public static boolean loading = false;
    public static boolean dirty = false;
    public static int intBuffer[] = null;
    public static Image images[] = null;
    public static int loadCount = 0;
    public static int progress[] = null;
    public static int count = 0;
    public static char chars[] = null;
    public static String names[] = null;
    public static int index = 0;
    public static int selected = -1;
    public static int mode = 0;
    public static byte buffer[] = null;
    public static InputStream input = null;
    public static FakeMIDlet instance = null;
    public static byte pngHeader[] = new byte[] {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
        0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 
        0, 0, 0, 0, 8, 3, 0, 0, 0
    };
    public static byte pngEnd[] = new byte[] {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
        96, -126
    };
    public static byte pngTransparency[] = new byte[] {
        0, 0, 0, 1, 116, 82, 78, 83, 0, 64, 
        -26, -40, 102
    };
    /**
     * The single Game2, created in the constructor and shared through this static field.
     */
    public static Game2 game;
    /**
     * Created once in startApp; while it is non-null, a resume does not start another thread.
     */
    public static Thread worker = null;
    public static Thread loader = null;
    /**
     * Set by the first run call, and tells any later run call to serve score requests instead.
     */
    public static boolean running = false;
    public static FakeDisplay display;

    public midlet()
    {
        // The game is built, sized and prepared here, before startApp shows it.
        game = new Game2(0);
        game.onResize(-1, -1);
        game.prepare();
        instance = this;
        loadCount = 0;
        progress = new int[1260];
        count = 0;
        names = new String[24];
        index = 0;
    }

    public final void startApp()
    {
        display = FakeDisplay.getDisplay(this);
        display.setCurrent(game);
        game.onDisplayChanged(display);
        // startApp runs again after each resume, but the worker thread is started only once.
        if(worker == null)
        {
            worker = new Thread(this);
            worker.start();
        }
        Game2.paused = false;
    }

    public final void run()
    {
        // Only the first thread to reach this point runs the game. Any later thread serves score
        // requests and clears loader once syncRecords returns.
        if(running)
        {
            syncRecords();
            loader = null;
            return;
        }
        running = true;
        // Cleared first so that it stays false if initAndStart throws before its result is
        // assigned.
        Game2.ditherEnabled = false;
        Game2.ditherEnabled = GameUtils.initAndStart(this);
        game.ignoreEvent(0xff);
        // Loads the saved prefs over Game2.state. On any failure the array keeps its current
        // values.
        readIntArray("Prefs", Game2.state, 0, Game2.state.length);
        // The shutdown steps below run only after game.main returns.
        game.main();
        System.gc();
        destroyApp(true);
        notifyDestroyed();
    }

    // Serves the score requests posted in GameUtils.requestMode until it is set to 255.
    public final void syncRecords()
    {
        Connection connection = null;
        DataInputStream datainputstream = null;
        DataOutputStream dataoutputstream = null;
        do
        {
            // Busy-waits with yield while requestMode is 0 or unknown; each request sets it back
            // to 0 as it starts, so it runs once and the next one, posted once the game reads the
            // state, is kept.
            switch(GameUtils.requestMode)
            {
            default:
                Thread.yield();
                break;

            // -1 closes anything still open and reports -3 through GameUtils.state.
            case -1: 
                if(dataoutputstream != null)
                {
                    try
                    {
                        dataoutputstream.close();
                    }
                    catch(IOException ioexception) { }
                }
                if(datainputstream != null)
                {
                    try
                    {
                        datainputstream.close();
                    }
                    catch(IOException ioexception) { }
                }
                if(connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch(IOException ioexception) { }
                }
                GameUtils.state = -3;
                clearRequest(-1);
                break;

            case 1:
                // The request is cleared before the submit starts, so a request posted during the
                // submit is kept for the next pass.
                clearRequest(1);
                GameUtils.setUserProperty("nickname", GameUtils.playerName);
                // The score is sent multiplied by 50 and divided by 50 when read back, so 12 is
                // sent as 600. A negative result gives state -2; any other result gives state 3.
                if(GameUtils.submitHighScore(GameUtils.score * 50, GameUtils.userId, GameUtils.userName, null) < 0)
                {
                    GameUtils.state = -2;
                } else
                {
                    GameUtils.state = 3;
                }
                if(dataoutputstream != null)
                {
                    try
                    {
                        dataoutputstream.close();
                    }
                    catch(IOException ioexception) { }
                }
                if(datainputstream != null)
                {
                    try
                    {
                        datainputstream.close();
                    }
                    catch(IOException ioexception) { }
                }
                if(connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch(IOException ioexception) { }
                }
                break;

            case 2:
                clearRequest(2);
                // State 1 marks the fetch as in progress until it becomes 3, -1 or -2.
                GameUtils.state = 1;
                datainputstream = GameUtils.fetchHighScore(0, -1, GameUtils.userId);
                if(datainputstream != null)
                {
                    try
                    {
                        // The reply starts with a UTF string and an int, which are skipped, then
                        // lastResourceId, another skipped int, and then the entry count.
                        datainputstream.readUTF();
                        datainputstream.readInt();
                        GameUtils.lastResourceId = datainputstream.readInt();
                        datainputstream.readInt();
                        int entryCount = datainputstream.readInt();
                        // A negative count is treated like any other read error and ends in state
                        // -1.
                        if(entryCount < 0)
                        {
                            throw new IOException("entry count");
                        }
                        Vector rows = new Vector();
                        for(int i = 0; i < entryCount; i++)
                        {
                            // Each entry holds an id, a name, a score and a meta string, and each
                            // entry is also printed to CalraRel.out.
                            int entryId = datainputstream.readInt();
                            String entryName = datainputstream.readUTF();
                            CalraRel.out.println((new StringBuffer()).append(i + 1).append(". ").append(entryName).toString());
                            int entryScore = datainputstream.readInt();
                            entryScore /= 50;
                            String entryMeta = datainputstream.readUTF();
                            CalraRel.out.println((new StringBuffer()).append(Integer.toString(entryScore)).append(" meta: ").append(entryMeta.length()).toString());
                            rows.addElement(new Object[] {
                                new Integer(entryId), entryName, new Integer(entryScore), entryMeta
                            });
                        }

                        // The rows are copied into four parallel arrays of the same length:
                        // intCache holds the ids, stringCache the names, intBuffer the scores and
                        // stringBuffer the meta strings.
                        int rowCount = rows.size();
                        GameUtils.intCache = new int[rowCount];
                        GameUtils.intBuffer = new int[rowCount];
                        GameUtils.stringBuffer = new String[rowCount];
                        GameUtils.stringCache = new String[rowCount];
                        for(int i = 0; i < rowCount; i++)
                        {
                            Object row[] = (Object[])rows.elementAt(i);
                            GameUtils.intCache[i] = ((Integer)row[0]).intValue();
                            GameUtils.stringCache[i] = (String)row[1];
                            GameUtils.intBuffer[i] = ((Integer)row[2]).intValue();
                            GameUtils.stringBuffer[i] = (String)row[3];
                        }

                        GameUtils.state = 3;
                    }
                    catch(Exception exception1)
                    {
                        // Read errors occur before the arrays are replaced, so the arrays keep the
                        // previous list.
                        GameUtils.state = -1;
                    }
                } else
                {
                    // No stream means the fetch itself failed, which gives state -2.
                    GameUtils.state = -2;
                }
                if(dataoutputstream != null)
                {
                    try
                    {
                        dataoutputstream.close();
                    }
                    catch(IOException ioexception) { }
                }
                if(datainputstream != null)
                {
                    try
                    {
                        datainputstream.close();
                    }
                    catch(IOException ioexception) { }
                }
                if(connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch(IOException ioexception) { }
                }
                break;
            }
        } while(GameUtils.requestMode != 255);
    }

    public final void pauseApp()
    {
        if(game != null)
        {
            // Only playback is paused here; startApp clears Game2.paused again.
            game.pausePlayback();
        }
    }

    public final void destroyApp(boolean flag)
    {
        synchronized(midlet.class)
        {
            // Set under the same lock as clearRequest, so it cannot be overwritten with 0, and
            // syncRecords exits at its next check.
            GameUtils.requestMode = 255;
        }
        // The display is released before the draw buffer is reset and the persistent data is
        // saved.
        display.setCurrent(null);
        if(game != null)
        {
            GameUtils.resetBuffer(game.drawBuffer, 0, true);
        }
        System.gc();
        Game2.savePersistentData();
        notifyDestroyed();
    }

    /**
     * Reads record 1 of storeName, creating the store if it is missing: first a short length, then
     * values for indexes start to length - 1. If fewer than minBytes are available, or any
     * exception occurs (such as a missing record or a length beyond the array), values is returned
     * as it stands, possibly partly filled. If values is null, a new array of the stored length is
     * made.
     */
    public static short[] readShortArray(String storeName, short values[], int start, int minBytes)
    {
        short result[] = values;
        RecordStore recordstore = null;
        try
        {
            recordstore = CalraRel.openRecordStore(storeName, true, "midlet");
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            if(datainputstream.available() >= minBytes)
            {
                short length = datainputstream.readShort();
                if(result == null)
                {
                    result = new short[length];
                }
                for(int k = start; k < length; k++)
                {
                    result[k] = datainputstream.readShort();
                }

            }
        }
        catch(Exception exception) { }
        finally
        {
            closeStore(recordstore);
        }
        return result;
    }

    /**
     * Int counterpart of readShortArray. It matches writeIntArray when called with the same start:
     * an int length first, then ints from start onward.
     */
    public static int[] readIntArray(String storeName, int values[], int start, int minBytes)
    {
        int result[] = values;
        RecordStore recordstore = null;
        try
        {
            recordstore = CalraRel.openRecordStore(storeName, true, "midlet");
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            if(datainputstream.available() >= minBytes)
            {
                int length = datainputstream.readInt();
                if(result == null)
                {
                    result = new int[length];
                }
                for(int k = start; k < length; k++)
                {
                    result[k] = datainputstream.readInt();
                }

            }
        }
        catch(Exception exception) { }
        finally
        {
            closeStore(recordstore);
        }
        return result;
    }

    /**
     * Writes end as the length, then values[start] through values[end - 1], which readIntArray
     * with the same start reads back into the same indexes. Record 1 is replaced, or added if
     * setRecord reports that it does not exist yet. All errors are dropped.
     */
    public static void writeIntArray(String storeName, int values[], int start, int end)
    {
        int length = end;
        RecordStore recordstore = null;
        try
        {
            recordstore = CalraRel.openRecordStore(storeName, true, "midlet");
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(length);
            for(int k = start; k < length; k++)
            {
                dataoutputstream.writeInt(values[k]);
            }

            byte data[] = bytearrayoutputstream.toByteArray();
            try
            {
                recordstore.setRecord(1, data, 0, data.length);
            }
            catch(InvalidRecordIDException invalidrecordidexception)
            {
                recordstore.addRecord(data, 0, data.length);
            }
        }
        catch(Exception exception) { }
        finally
        {
            closeStore(recordstore);
        }
    }

    public static void saveCharData(String storeName)
    {
        // total counts the shorts written after it: one length for each of the 12 slots plus every
        // cached element. For example, two slots of 5 elements give 22, so the record is 2 + 44 =
        // 46 bytes.
        int total = 10 + 1 + 1;
        for(int j = 0; j < 12; j++)
        {
            if(Game2.ghostCache[j] != null)
            {
                total += Game2.ghostCache[j].length;
            }
        }

        RecordStore recordstore = null;
        try
        {
            recordstore = CalraRel.openRecordStore(storeName, true, "midlet");
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeShort(total);
            for(int k = 0; k < 12; k++)
            {
                if(Game2.ghostCache[k] != null)
                {
                    dataoutputstream.writeShort(Game2.ghostCache[k].length);
                    for(int n = 0; n < Game2.ghostCache[k].length; n++)
                    {
                        dataoutputstream.writeShort(Game2.ghostCache[k][n]);
                    }

                } else
                {
                    // An empty slot still writes a 0 length, so each of the 12 slots keeps its
                    // position in the record.
                    dataoutputstream.writeShort(0);
                }
            }

            byte data[] = bytearrayoutputstream.toByteArray();
            try
            {
                recordstore.setRecord(1, data, 0, data.length);
            }
            catch(InvalidRecordIDException invalidrecordidexception)
            {
                recordstore.addRecord(data, 0, data.length);
            }
        }
        catch(Exception exception) { }
        finally
        {
            closeStore(recordstore);
        }
    }

    private static void closeStore(RecordStore recordstore)
    {
        if(recordstore != null)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception exception) { }
        }
    }

    private static void clearRequest(int request)
    {
        synchronized(midlet.class)
        {
            // Resets requestMode only if it still holds the request being served, so a different
            // request posted in the meantime, or the 255 from destroyApp, is not wiped out.
            if(GameUtils.requestMode == request)
            {
                GameUtils.requestMode = 0;
            }
        }
    }

    /**
     * Repeats the assignments of the static initializer, including the load report under the key
     * "midlet".
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("midlet");
        recordsReady = false;
        loading = false;
        dirty = false;
        selected = -1;
        mode = 0;
        input = null;
        pngHeader = (new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
            0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 
            0, 0, 0, 0, 8, 3, 0, 0, 0
        });
        pngEnd = (new byte[] {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
            96, -126
        });
        pngTransparency = (new byte[] {
            0, 0, 0, 1, 116, 82, 78, 83, 0, 64, 
            -26, -40, 102
        });
        worker = null;
        loader = null;
        running = false;
    }

    /**
     * Nulls every static reference except the three byte tables, and zeroes the counters and
     * flags.
     */
    public static void staticSuperCleaningRoutine()
    {
        recordsReady = false;
        loading = false;
        dirty = false;
        intBuffer = null;
        images = null;
        loadCount = 0;
        progress = null;
        count = 0;
        chars = null;
        names = null;
        index = 0;
        selected = 0;
        mode = 0;
        buffer = null;
        input = null;
        instance = null;
        game = null;
        worker = null;
        loader = null;
        running = false;
        display = null;
    }

    static 
    {
        CalraRel.classLoaded("midlet");
        recordsReady = false;
        loading = false;
        dirty = false;
        selected = -1;
        mode = 0;
        input = null;
        pngHeader = (new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
            0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 
            0, 0, 0, 0, 8, 3, 0, 0, 0
        });
        pngEnd = (new byte[] {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
            96, -126
        });
        pngTransparency = (new byte[] {
            0, 0, 0, 1, 116, 82, 78, 83, 0, 64, 
            -26, -40, 102
        });
        worker = null;
        loader = null;
        running = false;
    }
}
