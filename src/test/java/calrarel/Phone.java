package calrarel;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The phone of the tests: the launcher started headless in this JVM, at the games' screen size,
 * with keys pressed as a user presses them.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    public interface Condition {
        boolean holds();
    }

    private static boolean booted;

    /** Starts the launcher once per JVM and waits for its list. */
    public static void boot() {
        boot("--propertiesjad", "calrarel.jad");
    }

    /** The same, with other options of the emulator (a JAD, an --impl) if this starts the launcher. */
    public static synchronized void boot(String... options) {
        if (!booted) {
            booted = true;
            String[] args = { "--appclassloader", "system", "--resizableDevice", "176", "208" };
            args = Arrays.copyOf(args, args.length + options.length + 1);
            System.arraycopy(options, 0, args, 5, options.length);
            args[args.length - 1] = "calrarel.CalraRel";
            Headless.main(args);
        }
        waitFor("the launcher list", new Condition() {
            public boolean holds() {
                return CalraRel.instance != null && current() instanceof List;
            }
        });
    }

    public static Displayable current() {
        return CalraRel.instance == null ? null : Display.getDisplay(CalraRel.instance).getCurrent();
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(CalraRel.instance).getDisplayAccess();
    }

    public static void hold(int key) {
        access().keyPressed(key);
        sync();
        sleep(60);
    }

    public static void release(int key) {
        access().keyReleased(key);
        sync();
        sleep(60);
    }

    /** Waits until the phone's event thread has handled every event sent so far. */
    public static void sync() {
        final CountDownLatch ran = new CountDownLatch(1);
        Display.getDisplay(CalraRel.instance).callSerially(new Runnable() {
            public void run() {
                ran.countDown();
            }
        });
        try {
            if (!ran.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("the phone's events are not handled");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void press(int key) {
        hold(key);
        release(key);
    }

    /** Chooses the first command of the current screen, as a user does with the screen's soft key. */
    public static void command() {
        access().commandAction(((CommandUI) access().getCurrentUI().getCommandsUI().elementAt(0)).getCommand(),
                current());
        sleep(60);
    }

    /** The phone pauses the launcher and resumes it, as when its window is minimised and restored. */
    public static void pauseAndResume() {
        MIDletAccess launcher = MIDletBridge.getMIDletAccess(CalraRel.instance);
        launcher.pauseApp();
        try {
            launcher.startApp();
        } catch (MIDletStateChangeException e) {
            throw new RuntimeException(e);
        }
        sync();
    }

    /** Chooses a game in the launcher list, by its MIDlet class. */
    public static void launch(String midletClass) {
        boot();
        List list = (List) current();
        while (!list.getString(list.getSelectedIndex()).equals(midletClass)) {
            press(DOWN);
        }
        press(SELECT);
        waitFor(midletClass + " started", new Condition() {
            public boolean holds() {
                return !(current() instanceof List);
            }
        });
    }

    /** After a failed test: ends the game still running, so the next test starts at the list. */
    public static void endGame() {
        FakeMIDlet game = CalraRel.current;
        if (game != null && !(current() instanceof List)) {
            game.notifyDestroyed();
        }
        boot();
        waitFor("the last game cleaned", new Condition() {
            public boolean holds() {
                return CalraRel.current == null;
            }
        });
    }

    public static void waitFor(String what, Condition c) {
        waitFor(what, c, 60000);
    }

    public static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
