package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;

/**
 * Full-screen canvas base: the key events that the runtime hands back reach the game's
 * KEYPRESSED and KEYRELEASED.
 */
public abstract class e extends Canvas {

    static {
        CalraRel.classLoaded("com.hellomoto.fullscreen.e");
    }

    public void __keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected void KEYPRESSED(int keyCode) {
    }

    protected void KEYRELEASED(int keyCode) {
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.hellomoto.fullscreen.e");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
