package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * The bike game's renderer. World coordinates are pixels with y up; the canvas sets the view (the
 * world point at the screen's top left) before each frame, and Pen flips y. The sprites are drawn
 * as primitives of the sizes in iconWidths/iconHeights: 0 and 1 the wheel variants, 2 and 3 the
 * frame parts, 4 to 6 the limbs (arm, leg, torso), 7 the helmet, 8 and 9 the menu's closed and
 * open padlocks.
 */
public class Pen {
    public static int[] iconWidths;
    public static int[] iconHeights;
    /** Physics steps counted since the canvas last cleared it; a step is 20 ms of ride time. */
    public static int ticks;

    private Graphics g;
    private int left;
    private int top;
    private int width;
    private int height;

    static {
        CalraRel.classLoaded("i");
        iconWidths = new int[] { 14, 14, 14, 14, 0, 0, 0, 8, 8, 8 };
        iconHeights = new int[] { 14, 14, 4, 4, 3, 4, 6, 8, 10, 10 };
        ticks = 0;
    }

    public static void tick() {
        ticks++;
    }

    public void setView(Graphics g, int left, int top, int width, int height) {
        this.g = g;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void beginFrame() {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
    }

    public void setColor(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1 - left, top - y1, x2 - left, top - y2);
    }

    /** A line in raw 16.16 world units (1.0 is 4 px), as the physics passes them. */
    public void drawSegment(int x1, int y1, int x2, int y2) {
        drawLine(x1 << 2 >> 16, y1 << 2 >> 16, x2 << 2 >> 16, y2 << 2 >> 16);
    }

    public void drawCircle(int x, int y, int d) {
        g.drawArc(x - left - d / 2, top - y - d / 2, d, d, 0, 360);
    }

    public void drawPoint(int x, int y) {
        g.fillRect(x - left, top - y, 1, 1);
    }

    /** A wheel: a dark tyre round a rim, lighter for variant 1. */
    public void drawLabel(int x, int y, int variant) {
        int d = iconWidths[variant];
        g.setColor(40, 40, 40);
        g.fillArc(x - left - d / 2, top - y - d / 2, d, d, 0, 360);
        g.setColor(variant == 0 ? 170 : 220, 170, 170);
        g.fillArc(x - left - d / 2 + 2, top - y - d / 2 + 2, d - 4, d - 4, 0, 360);
    }

    /** The mudguard over the front wheel, turned with the bike. */
    public void drawRotated(int x, int y, int r, int angle) {
        g.drawArc(x - left - r - 2, top - y - r - 2, r + r + 4, r + r + 4, (int) ((long) angle * 180 / 205887) + 30, 120);
    }

    public void drawCorner(int x, int y, int angle) {
        g.setColor(170, 0, 0);
        bar(x, y, angle, 2);
    }

    public void drawBar(int x, int y, int angle) {
        g.setColor(120, 0, 0);
        bar(x, y, angle, 3);
    }

    /** A limb between two points given in 16.16 pixels; kind 0 an arm, 1 a leg. */
    public void drawQuad(int x1, int y1, int x2, int y2, int kind) {
        g.setColor(0, 0, kind == 1 ? 0 : 128);
        thick(x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16, iconHeights[4 + kind]);
    }

    /** The torso, its blue lit by shade (16.16, 0.5 to 0.8). */
    public void drawShadedQuad(int x1, int y1, int x2, int y2, int kind, int shade) {
        g.setColor(0, 0, shade * 255 >> 16);
        thick(x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16, iconHeights[4 + kind]);
    }

    /** The helmet, with its visor toward angle. */
    public void drawEllipse(int x, int y, int angle) {
        int d = iconWidths[7];
        g.setColor(156, 0, 0);
        g.fillArc(x - left - d / 2, top - y - d / 2, d, d, 0, 360);
        g.setColor(0, 0, 0);
        drawLine(x, y, x + (Trig.cos(angle) * d >> 17), y + (Trig.sin(angle) * d >> 17));
    }

    public void drawStartMarker(int x, int y) {
        flag(x, y, 0, 160, 0);
    }

    public void drawEndMarker(int x, int y) {
        flag(x, y, 200, 0, 0);
    }

    /** A menu icon with its top left at (x, y) on the screen: a padlock, open for 9. */
    public void draw(Graphics gr, int index, int x, int y) {
        int w = iconWidths[index];
        int h = iconHeights[index];
        gr.setColor(90, 90, 90);
        gr.fillRect(x, y + h / 2, w, h - h / 2);
        gr.drawArc(x + 1 + (index == 9 ? w / 2 : 0), y, w - 2, h, 0, 180);
    }

    private void flag(int x, int y, int r, int gr, int b) {
        g.setColor(0, 0, 0);
        drawLine(x, y, x, y + 24);
        g.setColor(r, gr, b);
        g.fillRect(x - left + 1, top - y - 24, 10, 7);
    }

    /** A bar of the frame sprite size centred on (x, y) and turned by angle. */
    private void bar(int x, int y, int angle, int index) {
        int dx = Trig.cos(angle) * iconWidths[index] >> 17;
        int dy = Trig.sin(angle) * iconWidths[index] >> 17;
        thick(x - dx, y - dy, x + dx, y + dy, iconHeights[index]);
    }

    /** A line t pixels wide between two world points, as two triangles. */
    private void thick(int x1, int y1, int x2, int y2, int t) {
        x1 -= left;
        x2 -= left;
        y1 = top - y1;
        y2 = top - y2;
        double k = t / (2.0 * Math.max(1.0, Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))));
        int px = (int) ((y2 - y1) * k);
        int py = (int) ((x1 - x2) * k);
        g.fillTriangle(x1 + px, y1 + py, x2 + px, y2 + py, x2 - px, y2 - py);
        g.fillTriangle(x1 + px, y1 + py, x2 - px, y2 - py, x1 - px, y1 - py);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("i");
        iconWidths = new int[] { 14, 14, 14, 14, 0, 0, 0, 8, 8, 8 };
        iconHeights = new int[] { 14, 14, 4, 4, 3, 4, 6, 8, 10, 10 };
        ticks = 0;
    }

    public static void staticSuperCleaningRoutine() {
        iconWidths = null;
        iconHeights = null;
        ticks = 0;
    }
}
