package calrarel;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A game's view of the launcher's one real Display.
 */
public class FakeDisplay {

    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(FakeMIDlet m) {
        return new FakeDisplay(Display.getDisplay(CalraRel.instance));
    }

    /** The displayable asked for last, until it has been made current. */
    private static Displayable pending;

    /**
     * Asking for the displayable that is current, or already on its way to being current, changes
     * nothing, as on a phone (MicroEmulator would hide it again after showing it). A resumed game
     * that shows its current displayable again has it hidden and shown anew, as a phone does after a
     * pause, which MicroEmulator does not.
     */
    public void setCurrent(final Displayable d) {
        if (CalraRel.resuming && d != null && d == display.getCurrent()) {
            display.callSerially(new Runnable() {
                public void run() {
                    phoneNotify(d, "hideNotify");
                    phoneNotify(d, "showNotify");
                }
            });
            return;
        }
        if (d != null && (d == pending || d == display.getCurrent())) {
            return;
        }
        pending = d;
        display.setCurrent(d);
        display.callSerially(new Runnable() {
            public void run() {
                if (pending == d) {
                    pending = null;
                }
            }
        });
    }

    /** Calls the phone's own hideNotify or showNotify of a displayable, as on a switch of screens. */
    private void phoneNotify(Displayable d, String name) {
        try {
            Method m = Displayable.class.getDeclaredMethod(name, new Class[] { Display.class });
            m.setAccessible(true);
            m.invoke(d, new Object[] { display });
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
