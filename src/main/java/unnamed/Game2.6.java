/*
 * A full-screen game screen that also runs the game's sound system. Sounds are loaded into sixteen
 * numbered player slots and requested by slot with a loop count and a precedence value. A
 * per-frame scheduler in updatePlayback then starts or preempts them one at a time. A resource is
 * MIDI or WAV, and one type is decoded from 4-bit ADPCM to 8-bit PCM and given a WAV header in
 * memory. Almost all state is static: it is set up by staticClinitSuperClone and cleared by
 * staticSuperCleaningRoutine, initPlayers must run before any player call, and updatePlayback runs
 * once per frame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.hellomoto.fullscreen.c;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public class Game2 extends c {

    /**
     * Set while the screen is hidden; updatePlayback spins on it, so no frame runs until
     * showNotify clears it.
     */
    public static boolean busy;
    public int width, height;
    public long elapsedTime2 = 0;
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
     * Slot of a sound requested with duration 100 and freq 0; the scheduler falls back to it when
     * nothing else is pending, and stopping that slot forgets it.
     */
    public static int prevVolume;
    /**
     * Slot of the pending request, or -1 when nothing waits to start.
     */
    public static int prevIndex;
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

    public static int blockAlign;
    public static boolean ditherEnabled, extraSlots, fadeEnabled;
    public static int[] directionTable;
    public static byte[] sampleData, curveData;

    public static int[] speedThresholds, gearTable, colorTable, labelIds, captionIds, titleIds;
    public static int[] layoutData, markerData, curvePoints, sectionTimes, columnOffsets, stopPositions;

    /**
     * state is written as "Prefs" by savePersistentData, and a nonzero state[44] silences
     * playIfEnabled; cellTable is written as "Records".
     */
    public static int[] gainTable2, alphaTable,
        state, cellTable;

    public static int activeIndex;

    public static short[][] ghostCache;
    public static short[] ghostTrace;
    public static Font font;
    public static int fontHeight;
    public static boolean collided;
    public static boolean paused;
    public static boolean autoSteer;
    public static boolean active2;

    /**
     * restartTimer changes baseOffset and paused only while loaded is 0.
     */
    public static int loaded, phase;

    public int[] bonusTable;

    /**
     * restartTimer copies baseOffset into minLevel only while minLevel is -1, so the value from
     * before the first call is kept.
     */
    public static int baseOffset, minLevel, idleCounter;

    public int currentTrack;

    public static int sourceLength, sourcePos;
    public static int[] scaleTable, accumTable, ampTable, gainTable, tintTable, flags, rateTable;

    public static String[] codeNames;
    public static int[] panelColors, countTable;
    public static char[] charBuffer;
    public static int[] detailTable, extraTextIds, bonusValues, actionTable;
    public static short[] ghostData;

    public int lastScore, lastLevel;

    public static int mode;
    public static String fallbackText;

    public int lastRank;

    public int[] keyBuffer;

    public static int[] mapArray;
    public static Random random;
    /**
     * When true, savePersistentData also writes the ghost data (ghostsPending) or the Records
     * table (active); both are cleared after each save.
     */
    public static boolean ghostsPending, active;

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
        boolean lowNibble = true;
        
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
                i++;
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
     * Resets idleCounter; while loaded is 0 it also saves baseOffset into minLevel (only if
     * minLevel is -1), sets baseOffset to 250 and sets paused.
     */
    public static synchronized void restartTimer() {
        idleCounter = 0;
        if (loaded == 0) {
            if (minLevel == -1)
                minLevel = baseOffset;
            baseOffset = 250;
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
            int i2 = angle * 143 >> 7;
            int term3 = (i2 * i2 >> 11) * i2 / 3 >> 10;
            int term5 = (term3 * i2 >> 12) * i2 / 5 >> 10;
            return i2 - term3 + term5 - ((term5 * i2 / 6 >> 10) * i2 / 7 >> 10);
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
            int i2 = angle * 143 >> 7;
            int term2 = i2 * i2 >> 11;
            int term4 = (term2 * i2 / 3 >> 10) * i2 >> 12;
            return 1024 - term2 + term4 - ((term4 * i2 / 5 >> 10) * i2 / 6 >> 10);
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
        directionTable = new int[] { 16, 1, 16, 4, 15, 6, 14, 8, 13, 10, 11, 12, 9, 13, 7, 14, 5, 15, 3, 16, 1, 16, -2, 16, -4, 15,
                -6, 15, -8, 14, -10, 12, -12, 11, -13, 9, -14, 7, -15, 3, -16, 0, -16, -2, -15, -4, -15, -6, -14, -8,
                -12, -10, -11, -12, -9, -13, -7, -15, -5, -15, 0, -16, 0, -16, -16, 0, -16, -1, -16, -3, -16, -4, -15,
                -5, -15, -6, -14, -8, -13, -9, -13, -10, -12, -11, -11, -12, -10, -13, -9, -13, -8, -14, -7, -15, -5,
                -15, -4, -15, -3, -16, -2, -16, 0, -16, 1, -16, -2, -16, 4, -16, 5, -15, 6, -15, 7, -14, 8, -14, 10,
                -13, 11, -12, 11, -11, 12, -10, 13, -9 };
        int[] keyMasks = { 4, 8, 1, 2, 5, 6, 9, 10 };
        int[] oppositeMasks = { 8, 4, 2, 1, 10, 9, 6, 5 };
        speedThresholds = new int[] { 144, 137, 128, 121, 112, 96, 80, 80, 80, 64, 64, 64, 48, 48, 32, 32, 112, 112, 96, 80, 80, 64,
                64, 84, 64, 64, 48, 48, 32, 32, 21, 21, 80, 80, 64, 64, 48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 16, 16,
                48, 48, 48, 48, 48, 32, 32, 32, 16, 16, 5, 5, 5, 0, 0, 0 };
        gearTable = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 5, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12, 12,
                13, 14, 15, 7, 8, 9, 10, 11, 11, 12, 12, 13, 13, 13, 13, 14, 14, 14, 15, 9, 10, 10, 10, 11, 11, 12, 12,
                13, 13, 13, 14, 14, 14, 14, 15 };
        colorTable = new int[] { 16777215, 16776960, 16744448, 16711680 };
        labelIds = new int[] { 1168, 1177, 1185, 1193, 1201, 1209 };
        captionIds = new int[] { 1502, 1506, 1510, 1514, 1518, 1522, 1526 };
        titleIds = new int[] { 916, 933, 950, 965 };
        columnOffsets = new int[] { 0, 29, 59, 88, 117 };
        stopPositions = new int[] { 164, 255, 324, 406 };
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
        panelColors = new int[] { 8004892, 2763294, 2763294, 2763294, 2763294 };
        countTable = new int[] { 53, 60, 67, 116, 673 };
        extraTextIds = new int[] { 1218, 1223, 1229, 1236 };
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
        sectionTimes = null;
        columnOffsets = null;
        stopPositions = null;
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
        phase = 0;
        baseOffset = 0;
        minLevel = 0;
        idleCounter = 0;
        sourceLength = 0;
        sourcePos = 0;
        scaleTable = null;
        accumTable = null;
        ampTable = null;
        gainTable = null;
        tintTable = null;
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
