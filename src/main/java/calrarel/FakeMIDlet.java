package calrarel;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The MIDlet of one game. The launcher creates it and calls startApp; notifyDestroyed ends the
 * game and brings the launcher list back.
 */
public abstract class FakeMIDlet {

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    public final void notifyDestroyed() {
        CalraRel.gameEnded(this);
    }

    /**
     * The launcher stays active while a game pauses itself, so there is nothing to tell it.
     */
    public final void notifyPaused() {
    }

    public final String getAppProperty(String key) {
        return CalraRel.instance.getAppProperty(key);
    }

    public final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return CalraRel.instance.platformRequest(url);
    }
}
