package unnamed;

import javax.microedition.lcdui.Displayable;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;

/**
 * The game's MIDlet: it shows GameCanvas2 and starts its thread; pausing and resuming go to the
 * canvas, and the canvas destroys the MIDlet once its loop ends.
 */
public class GloftASP3 extends FakeMIDlet {

    static GloftASP3 instance;

    static Displayable canvas;

    static {
        CalraRel.classLoaded("GloftASP3");
    }

    public GloftASP3() {
        instance = this;
    }

    /**
     * The first call creates the canvas and starts its loop; a later call resumes it.
     */
    public void startApp() {
        if (canvas == null) {
            GameCanvas2 game = new GameCanvas2();
            canvas = game;
            // Full screen before it is shown, so the phone lays it out at full size.
            game.setFullScreenMode(true);
            FakeDisplay.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            GameCanvas2.resumeGame();
        }
    }

    public void pauseApp() {
        GameCanvas2.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas2.exitGame();
        notifyDestroyed();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("GloftASP3");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
        canvas = null;
    }
}
