/*
 * Draws a full-screen loading display: a title, a progress bar whose filled width follows
 * midlet.step, and a caption. Each paint then calls midlet.advance(), which ties the midlet's
 * progress to repaints. Key events are handed to CalraRel's global handlers rather than processed
 * here.
 */
package evol;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class LoadingScreen extends com.hellomoto.fullscreen.e
    implements PublicKeys
{

    /**
     * Supplies the step counter read for the bar width and receives the advance() call after each
     * paint.
     */
    private PMIDlet midlet;

    static 
    {
        // Registers this class with CalraRel under the name "evol.n" when the class is
        // initialised.
        CalraRel.classLoaded("evol.n");
    }

    public LoadingScreen(PMIDlet PMIDletInstance)
    {
        midlet = PMIDletInstance;
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0);
        // Clears a 216x248 area to black before anything else is drawn.
        g.fillRect(0, 0, 216, 248);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0xffffff);
        // The anchor 1 | 16 is HCENTER | TOP, so the text is centred horizontally on x = 88.
        g.drawString("D  S  C  E  N  T", 88, 52, 1 | 16);
        g.setColor(0xaaaaaa);
        // The filled width grows by 19 pixels per step; at step 7 it is 133 pixels, just inside
        // the 136-pixel outline drawn next.
        g.fillRect(20, 104, 19 * midlet.step, 7);
        g.setColor(0xffffff);
        g.drawRect(20, 104, 136, 7);
        g.setColor(0xcccccc);
        g.drawString("LOADING... ", 88, 156, 1 | 16);
        // Called after the frame is drawn, so the bar shows the step value from before this
        // advance.
        midlet.advance();
    }

    /**
     * Repeats the static initialiser's registration so it can be triggered again on demand.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("evol.n");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    /**
     * Key events go through CalraRel first; the __ methods pass them on to the superclass handlers.
     */
    public void keyPressed(int keyCode)
    {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int keycode)
    {
        super.__keyPressed(keycode);
    }

    public void keyRepeated(int keyCode)
    {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keycode)
    {
        super.__keyRepeated(keycode);
    }

    public void keyReleased(int keyCode)
    {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keycode)
    {
        super.__keyReleased(keycode);
    }
}
