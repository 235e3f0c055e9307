/*
 * Holds Obstacle objects in a Vector, with every method synchronized on the list. drawAll walks
 * the list from last to first: an obstacle that is not hidden is drawn by its own render only when
 * its first point passes a lateral and depth test; a hidden one is drawn as a growing ellipse at
 * its projected position, and its type grows by one on each draw. remove calls update on the
 * obstacle before taking it out.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Container for game objects.
 * Handles rendering with visibility culling.
 */
public class SpriteList {

    public Vector items;

    static {
        CalraRel.classLoaded("s");
    }

    public SpriteList() {
        items = new Vector();
    }

    public synchronized void clear() {
        items.removeAllElements();
    }

    public synchronized void drawAll(Graphics g, DirectGraphics dg, RoadProjector projector) {
        // Walking backwards paints the last-added obstacle first, so earlier entries end up on
        // top.
        for (int i = (items.size() - 1); i >= 0; i--) {
            Obstacle obstacle = (Obstacle) items.elementAt(i);

            if (!obstacle.hidden) {
                // Draw only objects whose lateral offset is small and below
                // 90% of their depth.
                int lateralMag = Math.abs(obstacle.points[0].red);
                int depth = Math.abs(obstacle.points[0].blue);
                final int MAX_RENDER_DOT = FixedMath.toFixed(10);
                // With a lateral value of 80 and a depth of 100, 9 * 100 / 10 = 90 and 80 < 90, so
                // the obstacle is drawn, provided 80 is also below toFixed(10).
                if (lateralMag < MAX_RENDER_DOT && (lateralMag < 9 * depth / 10)) {
                    obstacle.render(g, dg, projector);
                }
            } else {
                // Draw explosion animation at projected position
                Triplet sp = projector.project(obstacle.points[0]);
                g.setColor(ColorUtil.rgb(255, 255 - (obstacle.type * 12), 240 - (obstacle.type * 12)));
                // At type 2, expand is 14, giving a 38 by 17 ellipse centred on sp.red and sitting
                // just above sp.green; the colour fades from (255,255,240) by 12 per step.
                int expand = obstacle.type * 7;
                int w = 10 + 2 * expand;
                int h = 3 + 1 * expand;
                g.fillArc(sp.red - (w / 2), sp.green - h, w, h, 0, 360);
                ++obstacle.type;
            }
        }
    }

    public synchronized void add(Obstacle obstacle) {
        items.addElement(obstacle);
    }

    public synchronized void remove(Obstacle obstacle) {
        // update runs before the obstacle leaves the list.
        obstacle.update();
        items.removeElement(obstacle);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("s");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
