package calrarel;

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
     * nothing, as on a phone (MicroEmulator would hide it again after showing it).
     */
    public void setCurrent(final Displayable d) {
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

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
