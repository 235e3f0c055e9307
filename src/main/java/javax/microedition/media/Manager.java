/*
 * Declares the media manager's static API without behaviour: each player factory, content-type and
 * protocol query, and the time-base lookup returns null, and playTone returns at once. Its only
 * state is the two public locator strings, which hold null once the class has loaded.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.protocol.DataSource;

import calrarel.CalraRel;

public final class Manager {
    
    /**
     * Public and non-final, so any caller can overwrite these locators; staticClinitSuperClone
     * puts both back to null.
     */
    public static String TONE_DEVICE_LOCATOR;
    public static String MIDI_DEVICE_LOCATOR;
    
    static {
        // Reports the load to CalraRel before the locator fields are set, the same order
        // staticClinitSuperClone repeats.
        CalraRel.classLoaded("javax.microedition.media.Manager");
        TONE_DEVICE_LOCATOR = null;
        MIDI_DEVICE_LOCATOR = null;
    }
    
    public static Player createPlayer(String url) throws IOException, MediaException {
        return null;
    }
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return null;
    }
    public static Player createPlayer(DataSource dataSource) throws IOException, MediaException {
        return null;
    }
    
    public static String[] getSupportedContentTypes(String protocol) {
        return null;
    }
    public static String[] getSupportedProtocols(String content_type) {
        return null;
    }
    
    /**
     * Returns without reading note, duration or volume and never throws MediaException.
     */
    public static void playTone(int note, int duration, int volume) throws MediaException {
    }
    
    public static TimeBase getSystemTimeBase() {
        return null;
    }
    
    // Repeats the static initializer so the class state can be reset
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("javax.microedition.media.Manager");
        TONE_DEVICE_LOCATOR = null;
        MIDI_DEVICE_LOCATOR = null;
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
