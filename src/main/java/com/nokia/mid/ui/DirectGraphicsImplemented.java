package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import calrarel.CalraRel;

/**
 * The DirectGraphics that DirectUtils gives, over a MIDP Graphics. A polygon is drawn into a box
 * of pixels cut to the clip, which is then drawn onto the Graphics as an image with alpha, so the
 * alpha of its colour shows.
 */
public class DirectGraphicsImplemented implements DirectGraphics {

    static {
        CalraRel.classLoaded("com.nokia.mid.ui.DirectGraphicsImplemented");
    }

    private final Graphics g;

    /** The box being drawn, inside the clip, and its pixels; a pixel left at 0 stays unchanged. */
    private int boxX, boxY, boxW, boxH;

    private int[] pixels;

    public DirectGraphicsImplemented(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (manipulation == ROTATE_180) {
            transform = Sprite.TRANS_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the pixels whose centres lie inside the polygon (even-odd rule), so a rectangle covers
     * the same pixels as fillRect.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor) {
        if (!openBox(xPoints, xOffset, yPoints, yOffset, nPoints)) {
            return;
        }
        int[] cuts = new int[nPoints];
        for (int row = 0; row < boxH; row++) {
            double centreY = boxY + row + 0.5;
            int count = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                int x0 = xPoints[xOffset + j], y0 = yPoints[yOffset + j];
                int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                if ((y0 < centreY) != (y1 < centreY)) {
                    double x = x0 + (centreY - y0) * (x1 - x0) / (y1 - y0);
                    // the first pixel whose centre is at or right of the crossing
                    int cut = (int) Math.ceil(x - 0.5);
                    int k = count++;
                    for (; k > 0 && cuts[k - 1] > cut; k--) {
                        cuts[k] = cuts[k - 1];
                    }
                    cuts[k] = cut;
                }
            }
            for (int k = 0; k + 1 < count; k += 2) {
                int from = Math.max(cuts[k], boxX), to = Math.min(cuts[k + 1], boxX + boxW);
                for (int x = from; x < to; x++) {
                    pixels[row * boxW + x - boxX] = argbColor;
                }
            }
        }
        blendBox();
    }

    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor) {
        if (!openBox(xPoints, xOffset, yPoints, yOffset, nPoints)) {
            return;
        }
        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
            int x = xPoints[xOffset + j], y = yPoints[yOffset + j];
            int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
            int dx = Math.abs(x1 - x), dy = -Math.abs(y1 - y);
            int sx = x < x1 ? 1 : -1, sy = y < y1 ? 1 : -1;
            int err = dx + dy;
            while (true) {
                if (x >= boxX && x < boxX + boxW && y >= boxY && y < boxY + boxH) {
                    pixels[(y - boxY) * boxW + x - boxX] = argbColor;
                }
                if (x == x1 && y == y1) {
                    break;
                }
                if (2 * err >= dy) {
                    err += dy;
                    x += sx;
                }
                if (2 * err <= dx) {
                    err += dx;
                    y += sy;
                }
            }
        }
        blendBox();
    }

    /** Sets the box to the polygon's bounds cut to the clip; false when nothing of it shows. */
    private boolean openBox(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints) {
        if (nPoints < 1) {
            return false;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        boxX = Math.max(minX, g.getClipX());
        boxY = Math.max(minY, g.getClipY());
        boxW = Math.min(maxX + 1, g.getClipX() + g.getClipWidth()) - boxX;
        boxH = Math.min(maxY + 1, g.getClipY() + g.getClipHeight()) - boxY;
        if (boxW <= 0 || boxH <= 0) {
            return false;
        }
        pixels = new int[boxW * boxH];
        return true;
    }

    private void blendBox() {
        g.drawImage(Image.createRGBImage(pixels, boxW, boxH, true), boxX, boxY,
                Graphics.TOP | Graphics.LEFT);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.nokia.mid.ui.DirectGraphicsImplemented");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
