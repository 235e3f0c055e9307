/*
 * Builds and draws arrays of animation frames. One constructor cuts frames from a PNG sheet laid
 * out as a grid. The other reads a .dat resource through readHeader into static buffers, then
 * loadFrames downscales the pixels into a shrinking series of frames, optionally tinting the
 * palette, and encodes each frame with PngEncoder. The static buffers are shared by all instances,
 * so readHeader must fill them before loadFrames reads them. drawFrame selects a frame, either
 * directly or through indexForPercent, anchors it and optionally paints a coloured strip beside
 * it.
 */
package evol;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class SpriteSheet
{

    static long startTime = 0L;
    static int sourceWidth = 0;
    static int sourceHeight = 0;
    /**
     * Palette as packed RGB triplets, three bytes per colour.
     */
    static byte[] palette = null;
    /**
     * Per-palette mask bytes; the first zero entry gives the transparent colour index.
     */
    static byte[] mask = null;
    static byte[] pixels = null;
    /**
     * When readFrames and readPixels are both false, readHeader reads nothing and reuses the
     * cached mask.
     */
    public static boolean readFrames = false;
    public static boolean readPixels = false;
    public int frameCount = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;
    /**
     * When non-null, widths and heights override frameWidth and frameHeight for each frame.
     */
    public int widths[] = null;
    public int heights[] = null;
    /**
     * In clip mode, the offset of each frame inside the single sheet image.
     */
    private int clipX[] = null;
    private int clipY[] = null;
    public Image images[] = null;
    public Image flippedImages[] = null;
    public boolean hasFlippedImages = false;
    /**
     * Clip mode draws part of images[0] or images[1] through a clip rectangle instead of drawing a
     * separate image per frame.
     */
    public boolean clipMode = false;
    public boolean drawBackground = false;
    /**
     * One colour per frame for the strip painted beside the frame when drawBackground is set.
     */
    public int backgroundColors[] = null;
    public int backgroundOffsetX = 0;
    public int backgroundOffsetY = 0;
    private static boolean compressed = false;

    static 
    {
        CalraRel.classLoaded("evol.m");
        new PngEncoder();
        // Both flags start true, so the first .dat load reads pixels and palettes.
        readFrames = true;
        readPixels = true;
    }

    // Mixes every palette colour towards the tint by (start + stepSize * steps) percent;
    // colours within the tolerance of the key colour are kept unchanged.
    private static byte[] blendPixels(int start, int stepSize, int steps, int tint, byte source[], int keyColor, int tolerance)
    {
        byte result[] = new byte[source.length];
        short tintR = (short)((tint & 0xff0000) >> 16);
        short tintG = (short)((tint & 0xff00) >> 8);
        short tintB = (short)(tint & 0xff);
        // The effective percentage is start + stepSize * steps; start 20, stepSize 10 and steps 3
        // give 50, halfway between the source colour and the tint.
        start += stepSize * steps;
        short keyR = (short)((keyColor & 0xff0000) >> 16);
        short keyG = (short)((keyColor & 0xff00) >> 8);
        short keyB = (short)(keyColor & 0xff);
        for(int index = source.length - 3; index >= 0; index -= 3)
        {
            short srcR = (short)(source[index] & 0xff);
            short srcG = (short)(source[index + 1] & 0xff);
            short srcB = (short)(source[index + 2] & 0xff);
            // A tolerance of 0 turns key-colour protection off; otherwise all three channels must
            // differ from the key by less than the tolerance.
            if(tolerance != 0 && Math.abs(srcR - keyR) < tolerance && Math.abs(srcG - keyG) < tolerance && Math.abs(srcB - keyB) < tolerance)
            {
                result[index] = source[index];
                result[index + 1] = source[index + 1];
                result[index + 2] = source[index + 2];
                continue;
            }
            // With a tint channel of 255, a source of 100 and start 50, this gives 255*50/100 +
            // 100*50/100 = 127 + 50 = 177.
            int red = tintR * start / 100 + srcR * (100 - start) / 100;
            int green = tintG * start / 100 + srcG * (100 - start) / 100;
            int blue = tintB * start / 100 + srcB * (100 - start) / 100;
            // Clamping handles percentages outside 0..100, which can push a channel below 0 or
            // above 255.
            if(red < 0)
                red = 0;
            else
            if(red > 255)
                red = 255;
            if(green < 0)
                green = 0;
            else
            if(green > 255)
                green = 255;
            if(blue < 0)
                blue = 0;
            else
            if(blue > 255)
                blue = 255;
            result[index] = (byte)red;
            result[index + 1] = (byte)green;
            result[index + 2] = (byte)blue;
        }

        return result;
    }

    public final void drawAligned(Graphics g, int r, int x, int y, int flip, byte align)
    {
        // Uses r as the frame index directly.
        drawFrame(g, r, x, y, flip, align);
    }

    public final void drawAtPosition(Graphics g, int p, int x, int y, int flip, int align)
    {
        drawFrame(g, indexForPercent(p), x, y, flip, align);
    }

    // align: high nibble horizontal, low nibble vertical (0 = left/top, 1 = centre, 2 = right/bottom)
    private final void drawFrame(Graphics g, int r, int x, int y, int flip, int align)
    {
        // A negative index draws nothing, and an index past the end is clamped to the last frame.
        if(r < 0)
            return;
        if(r > frameCount - 1)
            r = frameCount - 1;
        // For example, align 0x12 gives horizontal 1 (centre) and vertical 2 (bottom).
        byte ha = (byte)(align >> 4 & 0xf);
        byte va = (byte)(align & 0xf);
        // 4 and 16 are the LEFT and TOP anchors; 1 and 8 below are HCENTER and RIGHT, and 2 and 32
        // are VCENTER and BOTTOM.
        int hAnchor = 4;
        int vAnchor = 16;
        if(widths != null)
            frameWidth = widths[r];
        if(heights != null)
            frameHeight = heights[r];
        if(!clipMode)
        {
            if(ha == 1)
                hAnchor = 1;
            else
            if(ha == 2)
                hAnchor = 8;
            if(va == 1)
                vAnchor = 2;
            else
            if(va == 2)
                vAnchor = 32;
        } else
        {
            // Clipped drawing always uses a top-left position, so alignment is applied by shifting
            // x and y by the frame size.
            if(ha == 1)
                x -= frameWidth >> 1;
            else
            if(ha == 2)
                x -= frameWidth;
            if(va == 1)
                y -= frameHeight >> 1;
            else
            if(va == 2)
                y -= frameHeight;
        }
        // The strip is painted only when neither axis is centred. It reads widths and heights, so
        // those arrays must exist whenever drawBackground is set.
        if(drawBackground && ha != 1 && va != 1)
        {
            int X = x;
            g.setColor(backgroundColors[r]);
            if(ha == 2)
            {
                // With a right anchor, X becomes the frame's left edge minus the offset, and the
                // strip runs from the screen's left edge up to that point.
                X -= widths[r] + backgroundOffsetX;
                g.fillRect(0, y - heights[r], X, heights[r] + backgroundOffsetY);
            } else
            {
                // Otherwise the strip starts at the frame's right edge minus the offset and is 176
                // pixels wide.
                X += widths[r] - backgroundOffsetX;
                g.fillRect(X, y - heights[r], 176, heights[r] + backgroundOffsetY);
            }
        }
        try
        {
            if(!clipMode)
            {
                if(flip != 0 && hasFlippedImages)
                    g.drawImage(flippedImages[r], x, y, vAnchor | hAnchor);
                else
                    g.drawImage(images[r], x, y, vAnchor | hAnchor);
            } else
            {
                // The clip limits drawing to the frame rectangle, and the sheet is shifted so the
                // frame's region lands at x, y.
                g.setClip(x, y, frameWidth, frameHeight);
                if(flip != 0 && hasFlippedImages)
                    g.drawImage(images[1], x - clipX[r], y - clipY[r], 20);
                else
                    g.drawImage(images[0], x - clipX[r], y - clipY[r], 20);
                // Restores a 176x208 clip for later drawing.
                g.setClip(0, 0, 176, 208);
            }
        }
        catch(Exception e) { }
    }

    /**
     * Clamps the value to 0..128, scales it to a frame index by dividing by 128 with >> 7, and
     * inverts it. With 9 frames, 0 gives 8, 64 gives 4 and 128 gives 0.
     */
    public final int indexForPercent(int condition)
    {
        if(condition > 128)
            condition = 128;
        else
        if(condition < 0)
            condition = 0;
        condition = condition * (frameCount - 1) >> 7;
        return (frameCount - 1) - condition;
    }

    // Nearest-neighbour scaling of an 8-bit indexed image
    private static byte[] resampleBytes(byte source[], int srcWidth, int srcHeight, int dstWidth, int dstHeight)
    {
        byte result[] = new byte[dstWidth * dstHeight];
        // The steps are 8.8 fixed-point. A 40-pixel source and a 20-pixel target give stepX = 512,
        // so column 3 samples source x 6.
        int stepX = (int)((long)(srcWidth << 8) / (long)dstWidth);
        int stepY = (int)((long)(srcHeight << 8) / (long)dstHeight);
        int srcX = 0;
        int srcRow = 0;
        for(int row = 0; row < dstHeight; row++)
        {
            for(int col = 0; col < dstWidth; col++)
            {
                srcX = stepX * col >> 8;
                srcRow = row * stepY >> 8;
                // Converts the sampled source row into an offset into the row-major source array.
                srcRow *= srcWidth;
                result[row * dstWidth + col] = source[srcX + srcRow];
            }

        }

        return result;
    }

    private static final void skipBytes(InputStream inputStream, int count)
        throws IOException
    {
        inputStream.skip(count);
    }

    private static final void readBytes(InputStream inputStream, byte target[])
        throws IOException
    {
        // Reads one byte at a time; at end of stream read() returns -1, which is stored as 0xFF.
        for(int i = 0; i < target.length; i++)
            target[i] = (byte)inputStream.read();

    }

    /**
     * Frames are taken in row-major order, `columns` per row, and each row is as tall as its
     * tallest frame. With 3 columns and widths {10,12,8,10}, frames 0 to 2 start at x 0, 10 and
     * 22, and frame 3 starts the next row at x 0.
     */
    public SpriteSheet(String sheetName, int sheetCount, int columns, int cellWidth, int cellHeight, int frameWidths[], int frameHeights[], boolean mirror)
    {
        clipMode = false;
        System.gc();
        Runtime.getRuntime().freeMemory();
        Image source = null;
        int cx = 0;
        int cy = 0;
        int col = 0;
        int rowHeight = 0;
        hasFlippedImages = mirror;
        frameWidth = cellWidth;
        frameHeight = cellHeight;
        widths = frameWidths;
        heights = frameHeights;
        frameCount = sheetCount;
        try
        {
            source = CalraRel.createImage((new StringBuffer("/evol/png/")).append(sheetName).append(".png").toString(), "evol.m");
        }
        catch(Exception e) { }
        // When per-frame sizes are given, their length overrides sheetCount.
        if(widths != null)
            frameCount = widths.length;
        else
        if(heights != null)
            frameCount = heights.length;
        images = new Image[frameCount];
        flippedImages = hasFlippedImages ? new Image[frameCount] : null;
        for(int i = 0; i < frameCount; i++)
        {
            if(widths != null)
                frameWidth = widths[i];
            if(heights != null)
                frameHeight = heights[i];
            try
            {
                // If the region lies outside the source, createImage throws and that entry stays
                // null.
                images[i] = Image.createImage(source, cx, cy, frameWidth, frameHeight, 0);
            }
            catch(RuntimeException e) { }
            if(hasFlippedImages)
                flippedImages[i] = Image.createImage(source, cx, cy, frameWidth, frameHeight, 2);
            cx += frameWidth;
            rowHeight = Math.max(rowHeight, frameHeight);
            if(col < columns - 1)
            {
                col++;
                continue;
            }
            cx = 0;
            cy += rowHeight;
            col = 0;
            rowHeight = 0;
        }

        System.gc();
        Runtime.getRuntime().freeMemory();
    }

    /**
     * paletteIndex is 1-based and picks a palette in the .dat file. minWidth and minHeight set the
     * size of the smallest frame, and blend is described at loadFrames.
     */
    public SpriteSheet(String name, int paletteIndex, int minHeight, int minWidth, int count, boolean mirror, int blend[])
    {
        System.gc();
        try
        {
            long freeBefore = Runtime.getRuntime().freeMemory();
            startTime = System.currentTimeMillis();
            String DESTNAME = (new StringBuffer("/evol/png/")).append(name).append(" ").append(name).append(" ").append(paletteIndex).toString();
            InputStream inputStream = CalraRel.getResourceAsStream(getClass(), (new StringBuffer("/evol/png/")).append(name).append(".dat").toString(), "evol.m");
            try
            {
                // readHeader fills the static pixels, palette and size fields that loadFrames
                // reads, so this order is required.
                int index = readHeader(inputStream, paletteIndex);
                loadFrames(minHeight, minWidth, count, mirror, blend, index);
            }
            finally
            {
                // The stream is closed even when loading throws; the exception then reaches the
                // catch below.
                inputStream.close();
            }
            long endTime = System.currentTimeMillis();
            long freeAfter = Runtime.getRuntime().freeMemory();
        }
        catch(Exception e) { }
    }

    // Builds count frames shrinking from the source size down to minWidth x minHeight;
    // blend = { first %, last %, start blend, end blend, tint, key colour, tolerance }
    private final void loadFrames(int minHeight, int minWidth, int count, boolean mirror, int blend[], int transparentIndex)
    {
        int srcWidth = sourceWidth;
        int srcHeight = sourceHeight;
        frameCount = count;
        int blendFirst = 0;
        int blendLast = 0;
        int blendStart = 0;
        int blendEnd = 0;
        int tint = 0;
        int keyColor = 0;
        int tolerance = 0;
        if(blend != null)
        {
            // Converts the percentages to frame indices; with 11 frames, 20 and 80 become frames 2
            // and 8.
            blendFirst = (blend[0] * (frameCount - 1)) / 100;
            blendLast = (blend[1] * (frameCount - 1)) / 100;
            blendStart = blend[2];
            blendEnd = blend[3];
            tint = blend[4];
            if(blend.length > 5)
            {
                keyColor = blend[5];
                tolerance = blend[6];
            }
        }
        // Frames before blendFirst are encoded with this unmodified copy of the palette.
        byte framePalette[] = new byte[palette.length];
        System.arraycopy(palette, 0, framePalette, 0, palette.length);
        hasFlippedImages = mirror;
        widths = new int[frameCount];
        heights = new int[frameCount];
        images = new Image[frameCount];
        backgroundColors = new int[frameCount];
        if(hasFlippedImages)
            flippedImages = new Image[frameCount];
        byte framePixels[] = null;
        int smallWidth = 0;
        if(minWidth == 0)
        {
            // minWidth 0 keeps the aspect ratio; a 64x32 source with minHeight 8 gives width 16.
            smallWidth = (srcWidth * minHeight) / srcHeight;
            if(smallWidth < 1)
                smallWidth = 1;
        } else
        {
            smallWidth = minWidth;
        }
        // The steps are 22.10 fixed-point and divide by frameCount. With width 64 to 16 over 4
        // frames, widthStep is 12288, so the frames run 52, 40, 28, 16 and the first frame is not
        // full size.
        int widthStep = ((srcWidth - smallWidth) << 10) / frameCount;
        int heightStep = ((srcHeight - minHeight) << 10) / frameCount;
        int blendStep = 0;
        int frame = 0;
        // scale counts down while frame counts up, so frames are stored from largest to smallest.
        for(int scale = frameCount - 1; frame < frameCount; scale--)
        {
            int w = ((smallWidth << 10) + widthStep * scale) >> 10;
            int h = ((minHeight << 10) + heightStep * scale) >> 10;
            // A small placeholder buffer is kept if resampling throws.
            framePixels = new byte[40];
            try
            {
                framePixels = resampleBytes(pixels, srcWidth, srcHeight, w, h);
                backgroundColors[frame] = Scenery.groundColor;
            }
            catch(Exception e) { }
            if(blend != null)
            {
                if(blendLast > frameCount - 1)
                    blendLast = frameCount - 1;
                if(blendFirst < 0)
                    blendFirst = 0;
                // Per-step change in percentage; blendStart 0, blendEnd 60 and frames 2 to 8 give
                // 10 per step.
                int blendDelta = (blendEnd - blendStart) / (blendLast - blendFirst);
                if(frame > blendFirst - 1 && frame < frameCount)
                {
                    framePalette = blendPixels(blendStart, blendDelta, blendStep, tint, palette, keyColor, tolerance);
                    // blendStep advances only up to blendLast, then stays fixed for the remaining
                    // frames.
                    if(frame < blendLast + 1)
                        blendStep++;
                    // Adding 256 and taking the remainder turns the signed byte into 0..255; the
                    // first palette colour becomes the frame's background colour.
                    int red = (256 + framePalette[0]) % 256;
                    int green = (256 + framePalette[1]) % 256;
                    int blue = (256 + framePalette[2]) % 256;
                    backgroundColors[frame] = red << 16 | green << 8 | blue;
                }
            }
            // The colour count is the palette byte length divided by 3.
            images[frame] = PngEncoder.encodeImage(w, h, framePalette.length / 3, framePixels, framePalette, transparentIndex, 0, 0, 0);
            widths[frame] = w;
            heights[frame] = h;
            if(hasFlippedImages)
                flippedImages[frame] = PngEncoder.encodeImage(w, h, framePalette.length / 3, framePixels, framePalette, transparentIndex, 1, 0, 0);
            frame++;
        }

        System.gc();
    }

    // Reads the .dat header, pixel data and the selected palette; returns the transparent palette index or -1
    private static final int readHeader(InputStream inputStream, int paletteIndex)
        throws IOException
    {
        int result = -1;
        // With both flags off, returns the lowest index whose mask byte is 0, or -1 if none is;
        // mask {-1,0,0} gives 1.
        if(!readPixels && ! readFrames)
        {
            for(int k = mask.length - 1; k >= 0; k--)
                if(mask[k] == 0)
                    result = k;

            return result;
        }
        // Header layout: compressed flag, palette count, 16-bit big-endian width and height, then
        // a 32-bit data length.
        compressed = inputStream.read() == 1;
        byte paletteCount = (byte)inputStream.read();
        sourceWidth = inputStream.read() << 8 | inputStream.read();
        sourceHeight = inputStream.read() << 8 | inputStream.read();
        int dataLength = inputStream.read() << 24 | inputStream.read() << 16 | inputStream.read() << 8 | inputStream.read();
        if(readPixels)
        {
            pixels = new byte[sourceWidth * sourceHeight];
            if(compressed)
            {
                byte packed[] = new byte[dataLength];
                readBytes(inputStream, packed);
                decodeRle(packed, pixels);
            } else
            {
                readBytes(inputStream, pixels);
            }
        } else
        {
            // When pixels are not read, skips the compressed length or the raw width*height bytes.
            skipBytes(inputStream, compressed ? dataLength : sourceWidth * sourceHeight);
        }
        if(readFrames)
        {
            // Each palette is a colour-count byte, three bytes per colour, a mask-length byte and
            // the mask bytes. The loop stops after the selected palette.
            for(int l = 0; l < paletteCount; l++)
            {
                int colorCount = inputStream.read() & 0xff;
                if(paletteIndex == l + 1)
                {
                    palette = new byte[colorCount * 3];
                    readBytes(inputStream, palette);
                } else
                {
                    skipBytes(inputStream, colorCount * 3);
                }
                result = inputStream.read() & 0xff;
                if(paletteIndex == l + 1)
                {
                    if(result != 0)
                    {
                        mask = new byte[result];
                        readBytes(inputStream, mask);
                        break;
                    }
                    // A selected palette with no mask yields -1.
                    result = -1;
                    break;
                }
                if(result > 0)
                    skipBytes(inputStream, result);
            }

        }
        // Starts from the mask length and keeps the lowest zero index; mask {-1,-1,0,0} starts at
        // 4 and ends at 2, and a mask with no zero leaves the length.
        if(result > 0)
        {
            for(int k = mask.length - 1; k >= 0; k--)
                if(mask[k] == 0)
                    result = k;

        } else
        {
            // Without a mask, every entry is -1 and no index is transparent.
            mask = new byte[palette.length];
            for(int k = 0; k < mask.length; k++)
                mask[k] = -1;

            result = -1;
        }
        return result;
    }

    // Run-length decoding: high bit set repeats the next byte, otherwise the following bytes are copied
    private static final void decodeRle(byte source[], byte target[])
    {
        int out = 0;
        try
        {
            for(int pos = 0; pos < source.length; pos++)
            {
                int header = source[pos++] & 255;
                int repeat = header >> 7;
                int length = header & 0x7f;
                if(repeat == 1)
                {
                    for(int i = 0; i < length; i++)
                        target[out++] = source[pos];

                } else
                {
                    for(int i = 0; i < length; i++)
                        target[out++] = source[pos++];

                    pos--;
                }
            }
        }
        catch(Exception e) { }
    }

    /**
     * Repeats the static initialiser so the read flags are set again.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("evol.m");
        new PngEncoder();
        readFrames = true;
        readPixels = true;
    }

    /**
     * Clears every static buffer and flag. readFrames and readPixels stay false until
     * staticClinitSuperClone runs again.
     */
    public static void staticSuperCleaningRoutine()
    {
        startTime = 0L;
        sourceWidth = 0;
        sourceHeight = 0;
        palette = null;
        mask = null;
        pixels = null;
        readFrames = false;
        readPixels = false;
        compressed = false;
    }
}
