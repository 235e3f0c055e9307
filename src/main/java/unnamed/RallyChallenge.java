package unnamed;

import com.jalderia.bsmenu2.sony.MenuCanvas;
import com.jalderia.bsmenu2.sony.MenuManager;

import calrarel.CalraRel;
import calrarel.FakeMIDlet;

/**
 * The MIDlet of the rally game: the game canvas RallyCanvas with its texts, and the menu manager that
 * shows the start-up task, the splash slides and the menus.
 */
public class RallyChallenge extends FakeMIDlet {

    static {
        CalraRel.classLoaded("RallyChallenge");
    }

    private RallyCanvas game;

    /** The first call builds the game; a later call (a resume) keeps the running game. */
    public void startApp() {
        if (game != null) {
            return;
        }
        game = new RallyCanvas();
        // Place suffixes 1st/2nd/3rd/other, the player, a rival, the table captions and headers,
        // and the message shown while a code is typed
        game.texts = new String[] { "st", "nd", "rd", "th", "You", "Car", "Race result", "Pos", "Driver", "Time",
                "Standings", "Final standings", "Best results", "Type a code" };
        MenuCanvas.mm = new MenuManager(this, game);
        MenuCanvas.mm.update();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("RallyChallenge");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
