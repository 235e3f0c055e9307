package javax.microedition.media;

import calrarel.CalraRel;

public class MediaException extends Exception {
    static {
        CalraRel.classLoaded("javax.microedition.media.MediaException");
    }
    
    /**
     * Neither constructor passes a message to Exception, so getMessage() stays null even when msg
     * is given.
     */
    public MediaException() {
    }
    public MediaException(String msg) {
    }
    
    // Repeats the static initializer so the class state can be reset
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("javax.microedition.media.MediaException");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
