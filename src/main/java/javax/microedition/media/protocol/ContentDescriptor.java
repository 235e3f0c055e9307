/*
 * Declares a content-type descriptor with no state: the constructor discards its argument, so
 * getContentType returns null for any instance.
 */
package javax.microedition.media.protocol;

import calrarel.CalraRel;

public class ContentDescriptor {
    static {
        CalraRel.classLoaded("javax.microedition.media.protocol.ContentDescriptor");
    }
    
    public ContentDescriptor(String contentType) {
        
    }
    
    public String getContentType() {
        return null;
    }
    
    // Repeats the static initializer so the class state can be reset
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("javax.microedition.media.protocol.ContentDescriptor");
    }
    
    /**
     * Has no body, so calling it has no effect.
     */
    public static void staticSuperCleaningRoutine() {
    }
}
