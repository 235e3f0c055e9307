/*
 * Loads and plays short MIDI and AMR clips through MMAPI Player objects, keeping all of its state
 * in static fields. The constructor stores the names and builds one realized, prefetched player
 * per file from basePath + name + extension. play takes one combined index: 0 to midiCount-1 picks
 * a MIDI, higher values pick an AMR at index - midiCount, and 100 stops everything. Every play
 * needs PMIDlet.enabled[0] to be true. midiIndex and amrIndex remember the last started players,
 * and stopPlayers stops only those.
 */
package evol;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import calrarel.CalraRel;

public final class SoundPlayer {

    static {
        CalraRel.classLoaded("evol.b");
    }

    public static byte midiCount;
    private static int amrCount;
    private static int totalCount;

    private static String basePath;

    private static String[] midiNames;
    private static String[] amrNames;

    private static byte amrIndex = 0;
    private static byte midiIndex = 0;

    // true if the last started track was a MIDI track
    private static boolean midiPlaying = false;

    public static Player[] midiPlayers;
    private static Player[] amrPlayers;

    /**
     * Indexed by AMR track number in playAmr, not by the combined index.
     */
    private static boolean[] loopFlags;

    /**
     * Each construction overwrites all static state; any exception while creating players ends
     * that loop, leaving that slot and later ones null.
     */
    public SoundPlayer(String[] midiFiles, String[] amrFiles, boolean[] mustLoop, String path) {

        midiNames = midiFiles;
        amrNames = amrFiles;
        loopFlags = mustLoop;
        basePath = path;

        // initialize the Player arrays
        midiCount = (byte) midiNames.length;
        amrCount = (byte) amrNames.length;
        midiPlayers = new Player[midiCount];
        amrPlayers = new Player[amrCount];

        // With six MIDI names and two AMR names this is 8, the bound playTrack checks indexes
        // against.
        totalCount = midiCount + amrCount;

        int s = 0;

        try {
            for (; s < midiPlayers.length; s++) {
                midiPlayers[s] = Manager.createPlayer(
                        CalraRel.getResourceAsStream(getClass(), basePath + midiNames[s] + ".mid", "evol.b"), "audio/midi");
                midiPlayers[s].realize();
                // Realizing and prefetching at load time means a later start only has to begin
                // playback.
                midiPlayers[s].prefetch();
            }
            midiIndex = 0;
        } catch (MediaException e) {} catch (Exception e) {}

        try {
            for (int s2 = 0; s2 < amrPlayers.length; s2++) {
                amrPlayers[s2] = Manager.createPlayer(
                        CalraRel.getResourceAsStream(getClass(), basePath + amrNames[s2] + ".amr", "evol.b"), "audio/amr");
                amrPlayers[s2].realize();
                amrPlayers[s2].prefetch();
            }
            amrIndex = 0;
        } catch (MediaException e) {} catch (Exception e) {}
    }

    /** for playing tracks, non-inlined function */
    private static final void playTrack(byte s, int count) {

        // 100 is checked before the range test because it lies outside 0..totalCount-1 and would
        // otherwise be ignored.
        if (s==100){
            stopPlayers();
            return;
        }

        if (s > -1 && s < totalCount && PMIDlet.enabled[0]) {
            try {
                if (s < midiCount) {
                    // if true, look in MIDI arras
                    playMidi(s,count);
                } else {
                    // it's in AMR arrays
                    byte amrTrack = (byte)(s - midiCount);
                    playAmr(amrTrack);
                }
            } catch (Exception e) {
                //  catches simulation of play error
            }
        }
    }

    /** for playing tracks */
    public static final void play(byte s) {
            // count 1 becomes a loop count of 1 in playMidi, so a MIDI started here plays once.
            playTrack(s,1);
    }


    private static final void playAmr(byte track) {

        if (!PMIDlet.enabled[0]) return;

        try {
            // so we don't stop a looped amr sound
            if (loopFlags[track] || amrPlayers[amrIndex].getState() != Player.STARTED) {
                stopPlayers();
                amrPlayers[amrIndex].stop();
                amrPlayers[track].setMediaTime(0);
                amrPlayers[track].start();
                amrIndex = track;
                midiPlaying=false;
            }
        } catch (Exception e) {
        }
    }

    private static final void playMidi(byte track, int count) {
        if (track > midiCount - 1) {
            playAmr(track);
            return ;
        }

        int loopCount = 1;
        // A count of 0 maps to -1, which MMAPI's setLoopCount treats as looping without end.
        if (count==0) loopCount = -1;
        
        if (!PMIDlet.enabled[0]) return;

        try {
            // If the last track was an AMR that is still playing, that AMR is stopped; otherwise
            // the previous MIDI is stopped. Either way, the new MIDI is rewound and started.
            if (!midiPlaying && amrPlayers[amrIndex].getState() == Player.STARTED) {
                amrPlayers[amrIndex].stop();
                midiPlayers[track].setMediaTime(0);

                midiPlayers[track].setLoopCount(loopCount);

                midiPlayers[track].start();
                midiIndex = track;
                midiPlaying=true;
            } else {
                midiPlayers[midiIndex].stop();
                midiPlayers[track].setMediaTime(0);
                midiPlayers[track].setLoopCount(loopCount);
                midiPlayers[track].start();
                midiIndex = track;
                midiPlaying=true;
            }
        } catch (MediaException e) {
            //	catch any sound playing errors
        } catch (Exception e) {
            //  catches simulation of play error
        } finally {
        }
    }

    /** stops all playing media */
    public static final void stop2() {
        stopPlayers();
    }


    /** stops all playing media */
    private static final void stopPlayers() {

        try {
            // Any exception, including from a player slot left null, is ignored.
            midiPlayers[midiIndex].stop();
            amrPlayers[amrIndex].stop();
        } catch (Exception e) {
            //catch any media stopping errors - probably shouldn't
        }
    }

    public static void staticClinitSuperClone(){
CalraRel.classLoaded("evol.b");
 amrIndex = 0;
 midiIndex = 0;
 
}
    public static void staticSuperCleaningRoutine(){
// After this, playTrack's range check fails for every index until the constructor runs again.
totalCount = amrCount = midiCount = 0;

 basePath = null;
 midiNames = amrNames = null;
 amrIndex = 0;
 midiIndex = 0;
 midiPlaying = false;
 
 midiPlayers = null;
 amrPlayers = null;
 loopFlags = null;
}
}
