package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * The vendor's full-screen canvas, as the bundle carries it: it takes the whole screen from its
 * creation, so its size is known before it is shown, and the key events that the runtime hands
 * back reach the game's KEYPRESSED and KEYRELEASED.
 */
public abstract class FullCanvas extends Canvas implements PublicKeys {

    static {
        CalraRel.classLoaded("com.nokia.mid.ui.FullCanvas");
    }

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    public void KEYPRESSED(int keyCode) {
    }

    public void KEYRELEASED(int keyCode) {
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.nokia.mid.ui.FullCanvas");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
