package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Full-screen canvas base: key events go through the runtime and come back to the game's
 * KEYPRESSED and KEYRELEASED. The left soft key reaches the game as key code 21, the code the
 * game reads for its menu and pause key.
 */
public abstract class c extends Canvas implements PublicKeys {

    static {
        CalraRel.classLoaded("com.hellomoto.fullscreen.c");
    }

    protected void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    protected void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        KEYPRESSED(softKey(keyCode));
    }

    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
        KEYRELEASED(softKey(keyCode));
    }

    public void KEYPRESSED(int keyCode) {
    }

    public void KEYRELEASED(int keyCode) {
    }

    private static int softKey(int keyCode) {
        return keyCode == -6 ? 21 : keyCode;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.hellomoto.fullscreen.c");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
