package javax.microedition.media.protocol;

import calrarel.CalraRel;

/**
 * The media source type that Manager.createPlayer takes; the bundle's Manager plays none.
 */
public abstract class DataSource {
    static {
        CalraRel.classLoaded("javax.microedition.media.protocol.DataSource");
    }
    
    // Repeats the static initializer so the class state can be reset
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("javax.microedition.media.protocol.DataSource");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
