package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import calrarel.CalraRel;

/**
 * The game's data packs, texts, sounds, random numbers and cosine table, all static.
 *
 * A pack ("/0" to "/7") is a u16 entry count, then count + 1 u32 offsets of the entries from the
 * end of that header, then the entries; numbers are little endian. One pack is open at a time and
 * read through one cursor: seek moves it to an entry, and the reads go on in file order from there.
 * A text bank entry is a u8 count of tables, one per language, each a u16 count of texts and every
 * text as a u16 length and its bytes; one bank is current at a time. Sounds are entries of pack
 * "/6" played through the media classes, on channel 0.
 */
public final class DataReader {

    static {
        CalraRel.classLoaded("DataReader");
    }

    /**
     * cos(2 pi i / 2048) * 4096; entry 512 - a is the sine of a. GameCanvas2.projectTrack takes
     * entry a of a heading as the forward part of a segment and 512 - a as its sideways part.
     */
    static short[] sineTable = buildSineTable();

    /** Per channel, the id of the sound played last (-1 before any). */
    static int[] soundState;

    private static byte[] pack;

    private static int[] entries;

    private static int position;

    private static byte[][] texts;

    private static byte[] residentData;

    private static Player[] players;

    private static boolean[] pausedChannels;

    private static int volume;

    private static Random generator = new Random();

    private static short[] buildSineTable() {
        short[] table = new short[2048];
        for (int i = 0; i < 2048; i++) {
            table[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
        return table;
    }

    /** Reads the whole pack; opening a pack again just reads it again. */
    static void openPack(String name) throws IOException {
        InputStream in = CalraRel.getResourceAsStream(DataReader.class, name, "DataReader");
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        pack = out.toByteArray();
        position = 0;
        int count = readShort() & 0xFFFF;
        entries = new int[count + 1];
        int start = 2 + 4 * (count + 1);
        for (int i = 0; i <= count; i++) {
            entries[i] = start + (readShort() & 0xFFFF | readShort() << 16);
        }
        position = start;
    }

    static void closePack() {
        pack = null;
        entries = null;
    }

    static void seek(int entry) {
        position = entries[entry];
    }

    /** 0..255. */
    static int readByte() {
        return pack[position++] & 0xFF;
    }

    /** Signed 16 bits. */
    static int readShort() {
        int low = readByte();
        return (short) (low | readByte() << 8);
    }

    static void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(pack, position, buffer, offset, length);
        position += length;
    }

    static void skip(int count) {
        position += count;
    }

    /** rows x cols shorts. */
    static short[][] readTable(int rows, int cols) {
        short[][] table = new short[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                table[i][j] = (short) readShort();
            }
        }
        return table;
    }

    static byte[] loadEntry(int entry) {
        byte[] data = new byte[entries[entry + 1] - entries[entry]];
        System.arraycopy(pack, entries[entry], data, 0, data.length);
        return data;
    }

    /** A PNG entry. */
    static Image loadImage(int entry) {
        return Image.createImage(pack, entries[entry], entries[entry + 1] - entries[entry]);
    }

    /** Keeps an entry of the open pack resident until releaseData; the range is that of the whole entry. */
    static void loadData(int entry, int from, int to) {
        residentData = loadEntry(entry);
    }

    static void releaseData(int slot) {
        residentData = null;
    }

    /** Makes the table of language lang of the bank at entry the current texts. */
    static void loadTexts(int entry, int lang) {
        seek(entry);
        int tables = readByte();
        for (int t = 0; t < lang && t < tables - 1; t++) {
            for (int n = readShort(); n > 0; n--) {
                skip(readShort());
            }
        }
        texts = new byte[readShort()][];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = new byte[readShort()];
            readBytes(texts[i], 0, texts[i].length);
        }
    }

    /** A bank with one table for all languages. */
    static void loadBank(int entry) {
        loadTexts(entry, 0);
    }

    static byte[] getText(int id) {
        return texts[id];
    }

    static void releaseTexts(int slot) {
        texts = null;
    }

    static void unloadBank() {
        texts = null;
    }

    /** Makes room for count sounds on one channel, at volume percent. */
    static void configure(int count, int percent) {
        players = new Player[count];
        soundState = new int[] { -1 };
        pausedChannels = new boolean[1];
        volume = percent;
    }

    /** Prepares sound id from the open pack; the media classes may give no player, and then it stays silent. */
    static void loadSound(int id) {
        unloadSound(id);
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(loadEntry(id)), "audio/midi");
            if (player != null) {
                player.realize();
                player.prefetch();
            }
            players[id] = player;
        } catch (Exception e) {
            // a sound the media classes cannot play stays silent
            if (player != null) {
                player.close();
            }
        }
    }

    static void unloadSound(int id) {
        if (players[id] != null) {
            players[id].close();
            players[id] = null;
        }
    }

    /** Stops the music and frees every sound. */
    static void loadSounds() {
        stopSound();
        for (int id = 0; id < players.length; id++) {
            unloadSound(id);
        }
    }

    static boolean playSound(int id, int channel) {
        return playSound(id, channel, 0);
    }

    /**
     * Plays sound id from its start on the channel, loops times (0: until stopped). Returns false
     * only when the player failed to start.
     */
    static boolean playSound(int id, int channel, int loops) {
        stopSound(channel);
        soundState[channel] = id;
        Player player = players[id];
        try {
            if (player != null) {
                player.setMediaTime(0);
                player.setLoopCount(loops == 0 ? -1 : loops);
                start(player);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Goes on with sound id from where it was stopped. */
    static void resumeSound(int id, int channel) {
        stopSound(channel);
        soundState[channel] = id;
        try {
            if (players[id] != null) {
                start(players[id]);
            }
        } catch (Exception e) {
            // stays silent
        }
    }

    private static void start(Player player) throws Exception {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
        player.start();
    }

    private static Player current(int channel) {
        int id = soundState[channel];
        return id < 0 ? null : players[id];
    }

    static boolean isPlaying(int channel) {
        Player player = current(channel);
        return player != null && player.getState() == Player.STARTED;
    }

    static void stopSound(int channel) {
        pausedChannels[channel] = false;
        Player player = current(channel);
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            // already stopped
        }
    }

    static void stopSound() {
        stopSound(0);
    }

    /** Stops the channel so that resume goes on with it. */
    static void pause(int channel) {
        stopSound(channel);
        pausedChannels[channel] = true;
    }

    static void resume(int channel) {
        if (pausedChannels[channel]) {
            resumeSound(soundState[channel], channel);
        }
    }

    static void setVolume(int channel, int percent) {
        volume = percent;
        Player player = current(channel);
        VolumeControl control = player == null ? null : (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(percent);
        }
    }

    /** a <= result < b. */
    static int random(int a, int b) {
        return b > a ? a + generator.nextInt(b - a) : a;
    }

    /** The phone's locale, such as "en-US"; an unknown one is "--", which names no language. */
    static String getLocale() {
        String locale = System.getProperty("microedition.locale");
        return locale != null && locale.length() >= 2 ? locale : "--";
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("DataReader");
        sineTable = buildSineTable();
        generator = new Random();
    }

    public static void staticSuperCleaningRoutine() {
        if (players != null) {
            for (int id = 0; id < players.length; id++) {
                unloadSound(id);
            }
        }
        sineTable = null;
        soundState = null;
        pack = null;
        entries = null;
        position = 0;
        texts = null;
        residentData = null;
        players = null;
        pausedChannels = null;
        volume = 0;
        generator = null;
    }
}
