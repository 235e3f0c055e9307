package calrarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.misc.PublicKeys;

/**
 * The program's start: a list of the games, each named by its MIDlet class. Choosing one starts
 * it; when it ends, the classes it loaded are cleaned and the list comes back.
 */
public class CalraRel extends MIDlet implements CommandListener {

    public static PrintStream out = System.out;

    public static CalraRel instance;

    /** The games in the build, by their MIDlet class. */
    public static final String[] games = { "evol.PMIDlet", "unnamed.midlet", "com.daxx.skyslalom.GameMIDlet",
            "unnamed.Game", "unnamed.RallyChallenge", "unnamed.Micro", "unnamed.cMIDlet", "unnamed.GloftASP3" };

    /** Keys of the classes loaded since the last clean, in load order. */
    private static final Vector loaded = new Vector();

    /** Keys cleaned at a game's end, to reinitialise before the next game starts. */
    private static final Vector cleaned = new Vector();

    public static FakeMIDlet current;

    /** Set while the running game's startApp resumes it. */
    static boolean resuming;

    private final List list = new List("CalraRel", List.IMPLICIT, games, null);

    private final Command exit = new Command("Exit", Command.EXIT, 1);

    public CalraRel() {
        instance = this;
        list.addCommand(exit);
        list.setCommandListener(this);
    }

    /** The first start and a resume: the list, or the running game's own startApp. */
    protected void startApp() {
        if (current == null) {
            Display.getDisplay(this).setCurrent(list);
        } else {
            resuming = true;
            current.startApp();
            resuming = false;
        }
    }

    /** The phone pauses the launcher: the running game is paused by its own pauseApp. */
    protected void pauseApp() {
        if (current != null) {
            current.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            notifyDestroyed();
        } else if (current == null) {
            start(games[list.getSelectedIndex()]);
        }
    }

    /** Starts a game, after restoring the static state that the last game's end cleaned. */
    public static void start(String midletClass) {
        synchronized (loaded) {
            for (int i = 0; i < cleaned.size(); i++) {
                ClassManager.reinitClass((String) cleaned.elementAt(i));
            }
            cleaned.removeAllElements();
        }
        try {
            current = (FakeMIDlet) Class.forName(midletClass).newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        current.startApp();
    }

    /**
     * Called by FakeMIDlet.notifyDestroyed: shows the list, then, once the event that ended the
     * game has run out, cleans every class the game loaded.
     */
    static void gameEnded(FakeMIDlet m) {
        if (current != m) {
            return;
        }
        final Display display = Display.getDisplay(instance);
        display.setCurrent(instance.list);
        final Runnable clean = new Runnable() {
            public void run() {
                synchronized (loaded) {
                    for (int i = 0; i < loaded.size(); i++) {
                        String key = (String) loaded.elementAt(i);
                        ClassManager.cleanClass(key);
                        cleaned.addElement(key);
                    }
                    loaded.removeAllElements();
                }
                current = null;
            }
        };
        // Showing the list posts the game screen's hideNotify as one more event, so the cleaning
        // is posted from a serial call that runs after the switch: the screen is hidden first.
        display.callSerially(new Runnable() {
            public void run() {
                display.callSerially(clean);
            }
        });
    }

    public static void classLoaded(String key) {
        synchronized (loaded) {
            if (!loaded.contains(key)) {
                loaded.addElement(key);
            }
        }
    }

    /** Resources of all games lie at the root; a path without a leading '/' is taken from there. */
    public static InputStream getResourceAsStream(Class c, String path, String key) {
        return CalraRel.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
    }

    public static Image createImage(String path, String key) throws IOException {
        return Image.createImage(path.startsWith("/") ? path : "/" + path);
    }

    public static RecordStore openRecordStore(String name, boolean create, String key)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String key) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    public static void globalKeyPressed(PublicKeys target, int keyCode) {
        target.__keyPressed(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys target, int keyCode) {
        target.__keyRepeated(keyCode);
    }

    public static void globalKeyReleased(PublicKeys target, int keyCode) {
        target.__keyReleased(keyCode);
    }

    /** The launcher adds no commands of its own to a game's screens, so it takes none. */
    public static boolean previewCommandAction(FakeMIDlet m, Command c, Displayable d) {
        return false;
    }
}
