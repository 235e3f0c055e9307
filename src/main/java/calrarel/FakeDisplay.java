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

    public void setCurrent(Displayable d) {
        display.setCurrent(d);
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
