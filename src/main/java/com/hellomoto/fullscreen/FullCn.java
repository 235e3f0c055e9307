package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import calrarel.CalraRel;

/**
 * Full-screen canvas base: the key events that the runtime hands back reach the game's
 * KEYPRESSED and KEYRELEASED. A full-screen canvas shows no command labels, so the commands added
 * to it sit on the soft keys in the order they were added (left soft key -6, then right -7), and a
 * soft key with a command goes to the command listener instead of KEYPRESSED.
 */
public abstract class FullCn extends Canvas {

    static {
        CalraRel.classLoaded("com.hellomoto.fullscreen.FullCn");
    }

    private final Command[] softCommands = new Command[2];

    private CommandListener softListener;

    public FullCn() {
        setFullScreenMode(true);
    }

    public void addCommand(Command c) {
        softCommands[softCommands[0] == null ? 0 : 1] = c;
    }

    public void setCommandListener(CommandListener l) {
        softListener = l;
    }

    public void __keyPressed(int keyCode) {
        if ((keyCode == -6 || keyCode == -7) && softListener != null && softCommands[-6 - keyCode] != null) {
            softListener.commandAction(softCommands[-6 - keyCode], this);
        } else {
            KEYPRESSED(keyCode);
        }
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
        CalraRel.classLoaded("com.hellomoto.fullscreen.FullCn");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
