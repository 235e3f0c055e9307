package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import calrarel.CalraRel;

/**
 * The vendor's sound, as the bundle carries it: it plays its tone sequence through the bundle's
 * media classes. Playing sets SOUND_PLAYING until the player ends or is stopped; when the media
 * classes give no player (the bundle's Manager gives none), nothing plays and the sound is
 * stopped again at once.
 */
public class Sound implements PlayerListener {

    public static final int FORMAT_TONE = 1;

    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    static {
        CalraRel.classLoaded("com.nokia.mid.sound.Sound");
    }

    private final byte[] data;

    private int gain = 255;

    private Player player;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /** A loop of 0 repeats the sound until it is stopped. */
    public synchronized void play(int loop) {
        stop();
        state = SOUND_PLAYING;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-tone-seq");
            if (player != null) {
                player.addPlayerListener(this);
                player.realize();
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(gain * 100 / 255);
                }
                player.setLoopCount(loop == 0 ? -1 : loop);
                player.start();
                return;
            }
        } catch (Exception e) {
            // a sound the media classes cannot play stays silent
        }
        stop();
    }

    public synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public synchronized void playerUpdate(Player p, String event, Object eventData) {
        if (p == player && (END_OF_MEDIA.equals(event) || STOPPED.equals(event))) {
            stop();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.nokia.mid.sound.Sound");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
