package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Gives the vendor's DirectGraphics for a Graphics of the screen or of a mutable image.
 */
public class DirectUtils {

    static {
        CalraRel.classLoaded("com.nokia.mid.ui.DirectUtils");
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphicsImplemented(g);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.nokia.mid.ui.DirectUtils");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
