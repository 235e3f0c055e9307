package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * A sprite of the game's packs: modules (rectangles of palette indexes) in several palettes,
 * frames made of placed modules, and animations stepping through frames. A module is turned into
 * an image per palette by buildFrames; until finishBuild drops the pixel data, a module not built
 * is drawn straight from it. A sprite with a char map is a bitmap font: byte b draws frame
 * charMap[b], a space advances charInfo[3], a newline (10) starts a line charInfo[1] +
 * charInfo[2] lower, and glyphs are charInfo[0] apart.
 *
 * Data (little endian): u8 palette count P, u8 colour count C, P x C u32 ARGB colours (alpha 0 is
 * transparent); u16 module count M, M x (u8 width, u8 height), then each module's pixels as one
 * byte a pixel; u16 frame count, each frame a u8 count of (u16 module, s16 x, s16 y, u8 flags);
 * u16 animation count, each a u8 count of u16 frames. Flags: 1 mirrors horizontally, 2 vertically.
 */
public final class Sprite {

    static {
        CalraRel.classLoaded("Sprite");
    }

    /** Scratch pixels for building modules (the canvas's 10000-int buffer). */
    static int[] buffer;

    /** When textStart is not -1, drawText draws only the bytes from textStart to textEnd. */
    static int textStart = -1;

    static int textEnd = -1;

    /** Width and height of the text measured or drawn last. */
    static int textWidth;

    static int viewHeight;

    /** Drawing flags 0..3 as drawRegion transforms: none, mirror, mirror rot180, rot180. */
    static int[] transforms = { 0, 2, 1, 3 };

    int paletteCount;

    int[][] paletteColors;

    /** Number of modules; frames[palette][module] is the built image of a module. */
    int frameCount;

    Image[][] frames;

    /** The pixel data, until finishBuild. */
    byte[] source;

    int palette;

    byte[] charMap;

    short[] charInfo;

    int[] frameWidths;

    int[] frameHeights;

    private int[] moduleWidths;

    private int[] moduleHeights;

    private int[] moduleOffsets;

    /** Per frame, four shorts a part: module, x, y, flags. */
    private short[][] parts;

    private short[][] anims;

    private int pos;

    private int readByte() {
        return source[pos++] & 0xFF;
    }

    private int readShort() {
        int low = readByte();
        return (short) (low | readByte() << 8);
    }

    /**
     * Reads the sprite from data at offset; first and last are the range of modules the caller
     * means to build, and the whole data is kept.
     */
    void load(byte[] data, int offset, int first, int last) {
        source = data;
        pos = offset;
        paletteCount = readByte();
        int colors = readByte();
        paletteColors = new int[paletteCount][colors];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colors; c++) {
                paletteColors[p][c] = readShort() & 0xFFFF | readShort() << 16;
            }
        }
        frameCount = readShort();
        moduleWidths = new int[frameCount];
        moduleHeights = new int[frameCount];
        moduleOffsets = new int[frameCount];
        for (int m = 0; m < frameCount; m++) {
            moduleWidths[m] = readByte();
            moduleHeights[m] = readByte();
        }
        for (int m = 0; m < frameCount; m++) {
            moduleOffsets[m] = pos;
            pos += moduleWidths[m] * moduleHeights[m];
        }
        parts = new short[readShort()][];
        frameWidths = new int[parts.length];
        frameHeights = new int[parts.length];
        int[] bounds = new int[4];
        for (int f = 0; f < parts.length; f++) {
            parts[f] = new short[readByte() * 4];
            for (int i = 0; i < parts[f].length; i++) {
                parts[f][i] = (short) (i % 4 == 3 ? readByte() : readShort());
            }
            measure(bounds, f, 0, 0, 0);
            frameWidths[f] = bounds[2] - bounds[0];
            frameHeights[f] = bounds[3] - bounds[1];
        }
        anims = new short[readShort()][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[readByte()];
            for (int i = 0; i < anims[a].length; i++) {
                anims[a][i] = (short) readShort();
            }
        }
    }

    /** Builds the images of modules first to last (-1: the last one) in palette pal. */
    void buildFrames(int pal, int first, int last, int unused) {
        if (source == null) {
            return;
        }
        if (frames == null) {
            frames = new Image[paletteCount][];
        }
        if (frames[pal] == null) {
            frames[pal] = new Image[frameCount];
        }
        if (last < 0) {
            last = frameCount - 1;
        }
        for (int m = first; m <= last; m++) {
            frames[pal][m] = moduleWidths[m] > 0 && moduleHeights[m] > 0 ? moduleImage(pal, m) : null;
        }
    }

    private Image moduleImage(int pal, int m) {
        int size = moduleWidths[m] * moduleHeights[m];
        int[] pixels = buffer != null && buffer.length >= size ? buffer : new int[size];
        int[] colors = paletteColors[pal];
        for (int i = 0; i < size; i++) {
            pixels[i] = colors[source[moduleOffsets[m] + i] & 0xFF];
        }
        return Image.createRGBImage(pixels, moduleWidths[m], moduleHeights[m], true);
    }

    /** Drops the pixel data; modules not built by then are no longer drawn. */
    void finishBuild() {
        source = null;
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        short[] p = parts[frame];
        for (int i = 0; i < p.length; i += 4) {
            int m = p[i];
            int f = (p[i + 3] ^ flags) & 3;
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            Image image = frames != null && frames[palette] != null ? frames[palette][m] : null;
            if (image == null && source != null && w > 0 && h > 0) {
                image = moduleImage(palette, m);
            }
            if (image != null) {
                g.drawRegion(image, 0, 0, w, h, transforms[f], (flags & 1) != 0 ? x - p[i + 1] - w : x + p[i + 1],
                        (flags & 2) != 0 ? y - p[i + 2] - h : y + p[i + 2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Fills out with the left, top, right and bottom of frame drawn at x, y with flags. */
    void measure(int[] out, int frame, int x, int y, int flags) {
        short[] p = parts[frame];
        out[0] = out[1] = Integer.MAX_VALUE;
        out[2] = out[3] = Integer.MIN_VALUE;
        for (int i = 0; i < p.length; i += 4) {
            int w = moduleWidths[p[i]];
            int h = moduleHeights[p[i]];
            int left = (flags & 1) != 0 ? x - p[i + 1] - w : x + p[i + 1];
            int top = (flags & 2) != 0 ? y - p[i + 2] - h : y + p[i + 2];
            out[0] = Math.min(out[0], left);
            out[1] = Math.min(out[1], top);
            out[2] = Math.max(out[2], left + w);
            out[3] = Math.max(out[3], top + h);
        }
        if (p.length == 0) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
        }
    }

    int frameWidth(int frame, int flags) {
        return frameWidths[frame];
    }

    int frameHeight(int frame, int flags) {
        return frameHeights[frame];
    }

    int animLength(int anim) {
        return anims[anim].length;
    }

    int animStep(int anim, int step) {
        return anims[anim][step];
    }

    void paintFrameClip(Graphics g, int anim, int step, int x, int y, int flags) {
        drawFrame(g, anims[anim][step], x, y, flags);
    }

    /** Number of modules in frame. */
    int sequenceLength(int frame) {
        return parts[frame].length / 4;
    }

    /** The module of part i of frame. */
    int sequenceFrame(int frame, int i) {
        return parts[frame][i * 4];
    }

    /** Sets textWidth (the widest line) and viewHeight of text from start to end. */
    void measureText(byte[] text, int start, int end) {
        textWidth = 0;
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (text[i] == 10) {
                lines++;
            }
        }
        for (int i = start; i <= end; i = lineEnd(text, i, end) + 1) {
            textWidth = Math.max(textWidth, lineWidth(text, i, lineEnd(text, i, end)));
        }
        viewHeight = lines * charInfo[1] + (lines - 1) * charInfo[2];
    }

    private static int lineEnd(byte[] text, int from, int end) {
        while (from < end && text[from] != 10) {
            from++;
        }
        return from;
    }

    private int lineWidth(byte[] text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            width += text[i] == 32 ? charInfo[3] : frameWidths[charMap[text[i] & 0xFF]] + charInfo[0];
        }
        return width;
    }

    /** Draws text (only textStart to textEnd when set), each line placed by the anchor. */
    void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        if (textStart != -1) {
            drawLines(g, text, textStart, textEnd, x, y, anchor);
        } else {
            drawLines(g, text, 0, text.length, x, y, anchor);
        }
    }

    /** Draws the whole text, each line placed by the anchor. */
    void drawTextAlt(Graphics g, byte[] text, int x, int y, int anchor) {
        drawLines(g, text, 0, text.length, x, y, anchor);
    }

    private void drawLines(Graphics g, byte[] text, int start, int end, int x, int y, int anchor) {
        measureText(text, start, end);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= viewHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= viewHeight;
        }
        for (int i = start; i <= end; i = lineEnd(text, i, end) + 1) {
            int to = lineEnd(text, i, end);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= lineWidth(text, i, to) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= lineWidth(text, i, to);
            }
            for (int c = i; c < to; c++) {
                if (text[c] == 32) {
                    lineX += charInfo[3];
                } else {
                    int glyph = charMap[text[c] & 0xFF];
                    drawFrame(g, glyph, lineX, y, 0);
                    lineX += frameWidths[glyph] + charInfo[0];
                }
            }
            y += charInfo[1] + charInfo[2];
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Sprite");
        textStart = -1;
        textEnd = -1;
        transforms = new int[] { 0, 2, 1, 3 };
    }

    public static void staticSuperCleaningRoutine() {
        buffer = null;
        textStart = 0;
        textEnd = 0;
        textWidth = 0;
        viewHeight = 0;
        transforms = null;
    }
}
