package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * The vendor's drawing calls beyond MIDP Graphics: colours with alpha, polygons and flipped
 * images. DirectUtils gives one for a Graphics.
 */
public interface DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    public static final int FLIP_VERTICAL = 16384;

    public static final int ROTATE_180 = 180;

    public void setARGBColor(int argbColor);

    public void drawImage(Image img, int x, int y, int anchor, int manipulation);

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);

    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);
}
