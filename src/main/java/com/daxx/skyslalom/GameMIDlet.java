package com.daxx.skyslalom;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;

import unnamed.MenuScreen;

/**
 * The skyslalom game's MIDlet: it shows the menu screen and starts it; the menu builds the other
 * screens and the game canvas, which make themselves current through display.
 */
public class GameMIDlet extends FakeMIDlet {

    static {
        CalraRel.classLoaded("com.daxx.skyslalom.GameMIDlet");
    }

    public FakeDisplay display;

    /** The first call shows the menu and starts it; a later call (a resume) keeps the running game. */
    public void startApp() {
        if (display != null) {
            return;
        }
        display = FakeDisplay.getDisplay(this);
        MenuScreen menu = new MenuScreen(this);
        display.setCurrent(menu);
        menu.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.daxx.skyslalom.GameMIDlet");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
