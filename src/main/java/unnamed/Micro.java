package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Font;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;

/**
 * The motorbike trial game. It starts the parts in the order they need: the levels, the physics
 * (setMode before its first step), the renderer and the menu font, the canvas, the menus, the
 * autopilot demo behind the menu, and the timer that steps it all 50 times a second.
 */
public class Micro extends FakeMIDlet {
    /** Wheels drawn as circles instead of wheel sprites. */
    public static boolean wireframe;

    public Pen sprites;
    public MicroMenu handler;
    MicroCanvas canvas;
    LevelMap level;
    MathUtil bike;
    private Timer timer;

    static {
        CalraRel.classLoaded("Micro");
        wireframe = false;
    }

    public void startApp() {
        if (canvas == null) {
            level = new LevelMap();
            bike = new MathUtil(level);
            bike.setMode(0);
            sprites = new Pen();
            TextLabel.setDefaultFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            canvas = new MicroCanvas(this);
            TextLabel.setWrapSize(canvas.getWidth(), canvas.getHeight());
            handler = new MicroMenu(this);
            bike.pause();
            timer = new Timer();
            timer.schedule(new Task(0, this), 20, 20);
        }
        FakeDisplay.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        timer.cancel();
        notifyDestroyed();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Micro");
        wireframe = false;
    }

    public static void staticSuperCleaningRoutine() {
        wireframe = false;
    }
}
