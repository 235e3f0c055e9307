/*
 * Reads a sprite sheet from a byte stream and draws its frames through a shared MIDP Graphics.
 * load parses a little-endian header whose flag bits choose which tables follow, expands 16-bit
 * palettes to ARGB, and reads run-length pixel data that decodeRow unpacks into the static
 * pixelBuffer. Frames are either single images or, in the tiled format, lists of tiles each
 * placing one sub-image at an offset; drawFrame decodes them on every call or, once resetPalette
 * has created imageCache, converts them once into cached Images per palette. initLayers adds
 * scaled copies, built by the second constructor, which drawFrame picks by its layer argument.
 * Static counters and sizes are shared by all instances, so calls must not interleave across
 * threads.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class SpriteSheet {

  /**
   * Static scratch counters reused by load, drawFrame, invalidateImage and the scaling
   * constructor; their values carry no meaning between calls.
   */
  public static int frameIndex;
  public static int pixelIndex;
  public static int cursor;
  public static byte[] scratch;
  /**
   * Scaled copies made by initLayers, ordered from largest to smallest scale.
   */
  public SpriteSheet[] layers;
  /**
   * lowerBound..upperBound is the inclusive range of drawFrame's layer argument that this sheet
   * draws itself.
   */
  public int lowerBound;
  public int upperBound;
  /**
   * Shared decode target for every instance; 15500 ints caps the pixel count of any one decoded
   * image.
   */
  public static int[] pixelBuffer;
  public byte[] pixelData;
  public short[] frameOffsets;
  public int[][] paletteFrames;
  /**
   * Active palette; decodeRow maps colour indices through it.
   */
  public int[] currentPalette;
  /**
   * One Image slot array per palette, created lazily by setFrame; null means images are not cached
   * and drawFrame decodes on each call.
   */
  public Image[][] imageCache;
  public Image[] currentImages;
  public byte[] nibbles;
  /**
   * Header bits read by the code: 4 skips pixel data, 16 adds a frame offset table, 512 or 2048
   * add per-frame sizes, 1024 gives every frame the default size, 65536 asks for alpha in plain
   * frames, 262144 selects the tiled format and 524288 adds a nibble table.
   */
  public long flags;
  public int defaultWidth;
  public int defaultHeight;
  public int dataSize;
  /**
   * Pixel bytes carry a run length in the bits above shiftBits and a palette index in the low
   * shiftBits bits.
   */
  public int shiftBits;
  public int mask;
  /**
   * Tiled format: width and height byte pairs, one pair per sub-image.
   */
  public byte[] frameSizes;
  public int sizeCount;
  /**
   * Tiled format: four bytes per tile, a 13-bit sub-image index spread over the first two bytes
   * with flip bits 32 and 64 above it, then signed x and y offsets.
   */
  public byte[] tileData;
  public int tileCount;
  /**
   * Index of each frame's first tile in tileData; the frame's tiles follow consecutively,
   * tileCounts[frame] of them.
   */
  public short[] tileIndices;
  public byte[] tileCounts;
  /**
   * Per-frame width, read unsigned; in the tiled format it is the width of the frame's tile
   * bounding box.
   */
  public byte[] offsetX;
  public byte[] offsetY;
  /**
   * Five-byte records grouped per entry; entryStarts[i] is the first record of group i and
   * entryWidths[i] its record count.
   */
  public byte[] entries;
  public int entryCount;
  public short[] entryStarts;
  public byte[] entryWidths;
  public int frameCount;
  public static Graphics graphics;
  /**
   * Size of the frame last passed to selectFrame.
   */
  public static int width;
  public static int height;
  public static Image tempImage;

  static {
    CalraRel.classLoaded("cg");
  }

  // Run-length decodes a frame into pixelBuffer using the current palette.
  public void decodeRow(int frame, int pixelCount) {
    int x = 0;
    int mark = this.frameOffsets[frame];

    // Example with shiftBits 4 and mask 15: byte 0x23 gives run 2 and index 3, writing three
    // pixels of palette[3]; a run of 0 writes a single pixel. A run may write past pixelCount,
    // since x is only compared between bytes.
    while (x < pixelCount) {
      int rawByte = this.pixelData[mark] & 255;
      int scale = rawByte >> this.shiftBits;
      int colorIndex;
      int endX;
      int pixelColor;
      if (scale == 0) {
        colorIndex = this.pixelData[mark++] & this.mask;
        pixelColor = this.currentPalette[colorIndex];
        pixelBuffer[x++] = pixelColor;
      } else {
        colorIndex = this.pixelData[mark++] & this.mask;
        pixelColor = this.currentPalette[colorIndex];
        endX = scale + x;

        while (endX >= x) {
          pixelBuffer[x++] = pixelColor;
        }
      }
    }
  }

  public SpriteSheet() {
    // Only the first instance allocates the buffer; later instances share it.
    if (pixelBuffer == null) {
      pixelBuffer = new int[15500];
    }
  }

  public int readEntry(int index, int offset) {
    // Example: record bytes 0x34 and 0x21 give 0x34 | (0x21 & 31) << 8 = 0x134; the top three bits
    // of the second byte and the last three bytes of the record are not part of the value.
    int idx = this.entryStarts[index] + offset;
    int lo = this.entries[idx * 5 + 0] & 255;
    int hi = (this.entries[idx * 5 + 1] & 31) << 8;
    return lo | hi;
  }

  public void selectFrame(int frame) {
    // Out-of-range frames leave width and height as they were.
    if (frame >= this.frameCount) {
      return;
    } else {
      if ((this.flags & 1024L) != 0L) {
        width = this.defaultWidth;
        height = this.defaultHeight;
      } else {
        width = this.offsetX[frame] & 255;
        height = this.offsetY[frame] & 255;
      }
    }
  }

  public void load(InputStream in) {
    try {
      int lo = in.read() & 255;
      int hi = in.read() & 255;
      int b2 = in.read() & 255;
      int b3 = in.read() & 255;
      // The four bytes form a little-endian int whose bits the later checks test.
      this.flags = (long)(lo | (hi << 8) | ((b2 << 16) | (b3 << 24)));

      try {
        // Default size and frame count are present only when none of bits 512, 2048 and 262144 is
        // set, since those formats carry their own size tables.
        if ((this.flags & 264704L) == 0L) {
          this.defaultWidth = in.read() & 255;
          this.defaultHeight = in.read() & 255;
          this.frameCount = in.read() & 255;
        }

        // shiftBits is read if any of bits 8, 16 or 262144 is set; otherwise it stays 0, which
        // makes mask 0 and every byte a run of palette index 0.
        if ((this.flags & 262168L) != 0L) {
          this.shiftBits = in.read() & 255;
        }

        lo = in.read() & 255;
        hi = in.read() & 255;
        this.dataSize = lo | (hi << 8);
        // mask keeps the low shiftBits bits: shiftBits 4 gives 255 >> 4 = 15.
        this.mask = 255 >> 8 - this.shiftBits;
        this.paletteFrames = new int[in.read() & 255][];
        // cursor holds the entry count shared by every palette.
        cursor = in.read() & 255;

        frameIndex = 0;
        while (frameIndex < this.paletteFrames.length) {
          this.paletteFrames[frameIndex] = new int[cursor];

          pixelIndex = 0;
          while (pixelIndex < cursor) {
            lo = in.read() & 255;
            hi = in.read() & 255;
            // The raw 16-bit value stored here is replaced by the next statement, where each
            // nibble is multiplied by 0x11 inside its byte, so 0xF80C becomes 0xFF8800CC.
            this.paletteFrames[frameIndex][pixelIndex] = lo | (hi << 8);
            // expand each 4-bit ARGB channel to 8 bits
            this.paletteFrames[frameIndex][pixelIndex] = ((this.paletteFrames[frameIndex][pixelIndex] & 61440) >>> 12) * 285212672
                | ((this.paletteFrames[frameIndex][pixelIndex] & 3840) >>> 8) * 1114112
                | ((this.paletteFrames[frameIndex][pixelIndex] & 240) >>> 4) * 4352
                | (this.paletteFrames[frameIndex][pixelIndex] & 15) * 17;
            ++pixelIndex;
          }
          ++frameIndex;
        }

        // Bit 4 set means the sheet carries no pixel data of its own.
        if ((this.flags & 4L) == 0L) {
          this.pixelData = new byte[this.dataSize];
          in.read(this.pixelData);
        }
      } catch (Exception e) {
      }

      // Any error in the block above is swallowed, and parsing continues with the optional tables.
      System.gc();
      // Bits 512 or 2048: a 16-bit count followed by one width,height byte pair per frame;
      // frameCount becomes that count.
      if ((this.flags & 2560L) != 0L) {
        lo = in.read() & 255;
        hi = in.read() & 255;
        frameIndex = lo | (hi << 8);
        this.offsetX = new byte[frameIndex];
        this.offsetY = new byte[frameIndex];
        this.tileIndices = new short[frameIndex];
        this.tileCounts = new byte[frameIndex];
        scratch = new byte[frameIndex * 2];
        in.read(scratch);
        pixelIndex = 0;

        while (pixelIndex < frameIndex) {
          this.offsetX[pixelIndex] = scratch[pixelIndex * 2];
          this.offsetY[pixelIndex] = scratch[pixelIndex * 2 + 1];
          ++pixelIndex;
        }

        scratch = null;
        this.frameCount = this.offsetX.length;
      }

      // Bit 16: one 16-bit start offset into pixelData per frame, used by decodeRow.
      if ((this.flags & 16L) != 0L) {
        this.frameOffsets = new short[this.frameCount];
        frameIndex = 0;

        while (frameIndex < this.frameCount) {
          lo = in.read() & 255;
          hi = in.read() & 255;
          this.frameOffsets[frameIndex] = (short)(lo | (hi << 8));
          ++frameIndex;
        }
      }

      short tileIdx = 0;
      // Tiled format: sub-image offsets, sub-image sizes, tiles, per-frame tile counts and entry
      // records follow in that order; frameCount ends as the number of tiled frames, not of
      // sub-images.
      if ((this.flags & 262144L) != 0L) {
        try {
          lo = in.read() & 255;
          hi = in.read() & 255;
          this.frameCount = lo | (hi << 8);
          this.frameOffsets = new short[this.frameCount];
          frameIndex = 0;

          while (frameIndex < this.frameCount) {
            lo = in.read() & 255;
            hi = in.read() & 255;
            this.frameOffsets[frameIndex] = (short)(lo | (hi << 8));
            ++frameIndex;
          }
        } catch (Exception e) {
        }

        try {
          lo = in.read() & 255;
          hi = in.read() & 255;
          frameIndex = (short)(lo | (hi << 8));
          this.frameSizes = new byte[frameIndex * 2];
          this.sizeCount = frameIndex;
          in.read(this.frameSizes);
          lo = in.read() & 255;
          hi = in.read() & 255;
          pixelIndex = (short)(lo | (hi << 8));
          this.tileData = new byte[pixelIndex * 4];
          this.tileCount = pixelIndex;
          in.read(this.tileData);
          lo = in.read() & 255;
          hi = in.read() & 255;
          pixelIndex = lo | (hi << 8);
          this.frameCount = pixelIndex;
          this.offsetX = new byte[pixelIndex];
          this.offsetY = new byte[pixelIndex];
          this.tileIndices = new short[pixelIndex];
          this.tileCounts = new byte[pixelIndex];
          in.read(this.tileCounts);
          frameIndex = 0;

          // compute each frame's bounding size from its tiles
          while (frameIndex < pixelIndex) {
            byte tilesInFrame = this.tileCounts[frameIndex];
            // tileIdx is a running total, so each frame's tiles start right after the previous
            // frame's.
            this.tileIndices[frameIndex] = tileIdx;
            if (tilesInFrame > 0) {
              cursor = (this.tileData[tileIdx * 4 + 0] & 255) + ((this.tileData[tileIdx * 4 + 1] & 31) << 8);
              byte minX = this.tileData[tileIdx * 4 + 2];
              byte minY = this.tileData[tileIdx * 4 + 3];
              // Example: tiles at (-4,-2) sized 8x6 and at (2,0) sized 10x4 give minX -4, maxX 12,
              // minY -2 and maxY 4, so the frame is 16 by 6.
              int maxX = minX + this.frameSizes[cursor * 2 + 0];
              int maxY = minY + this.frameSizes[cursor * 2 + 1];

              for (int tile = 1; tile < tilesInFrame; tile++) {
                cursor = (this.tileData[(tileIdx + tile) * 4 + 0] & 255) + ((this.tileData[(tileIdx + tile) * 4 + 1] & 31) << 8);
                byte tileX = this.tileData[(tileIdx + tile) * 4 + 2];
                byte tileY = this.tileData[(tileIdx + tile) * 4 + 3];
                if (tileX < minX) {
                  minX = tileX;
                }

                if (tileY < minY) {
                  minY = tileY;
                }

                int right = tileX + this.frameSizes[cursor * 2 + 0];
                int bottom = tileY + this.frameSizes[cursor * 2 + 1];
                if (right > maxX) {
                  maxX = right;
                }

                if (bottom > maxY) {
                  maxY = bottom;
                }
              }

              tileIdx += tilesInFrame;
              this.offsetX[frameIndex] = (byte)(maxX - minX);
              this.offsetY[frameIndex] = (byte)(maxY - minY);
            } else {
              this.offsetX[frameIndex] = 0;
              this.offsetY[frameIndex] = 0;
            }

            ++frameIndex;
          }

          lo = in.read() & 255;
          hi = in.read() & 255;
          pixelIndex = (short)(lo | (hi << 8));
          this.entries = new byte[pixelIndex * 5];
          this.entryCount = pixelIndex;
          in.read(this.entries);
          lo = in.read() & 255;
          hi = in.read() & 255;
          pixelIndex = (short)(lo | (hi << 8));
          this.entryStarts = new short[pixelIndex];
          this.entryWidths = new byte[pixelIndex];
          in.read(this.entryWidths);
          short entryStart = 0;
          frameIndex = 0;

          // entryStarts is the prefix sum of entryWidths: widths 2, 3, 1 give starts 0, 2, 5.
          while (frameIndex < pixelIndex) {
            this.entryStarts[frameIndex] = entryStart;
            entryStart += this.entryWidths[frameIndex];
            ++frameIndex;
          }

          // Reached only when the whole tiled block parsed; this clears every other flag bit,
          // including 65536 and the 524288 tested next.
          this.flags = 512L;
        } catch (Exception e) {
        }

        System.gc();
      }

      if ((this.flags & 524288L) != 0L) {
        frameIndex = in.read();
        // The nibble table is read only when the next byte equals 24; each byte supplies two
        // entries, low nibble first, and the count is rounded up to even, so 5 frames read 3
        // bytes.
        if (frameIndex == 24) {
          pixelIndex = this.frameCount;
          pixelIndex += this.frameCount & 1;
          this.nibbles = new byte[pixelIndex];
          cursor = 0;

          while (cursor < pixelIndex) {
            frameIndex = in.read();
            this.nibbles[cursor++] = (byte)(frameIndex & 15);
            this.nibbles[cursor++] = (byte)(frameIndex >> 4 & 15);
          }
        }
      }

      // Selects palette 0 as currentPalette; any exception up to here is swallowed by the outer
      // catch, leaving a partly loaded sheet.
      this.setFrame(0);
    } catch (Exception e) {
    }

    System.gc();
  }

  public void setFrame(int frame) {
    // frame here is a palette index; out-of-range values change nothing.
    if (frame >= this.paletteFrames.length) {
      return;
    } else {
      // Images are switched only when the palette actually changes and caching is on; slot arrays
      // are sized by sub-images in the tiled format and by frames otherwise.
      if (this.currentPalette != this.paletteFrames[frame] && this.imageCache != null) {
        if (this.imageCache[frame] == null) {
          int imageCount;
          if (this.frameSizes == null) {
            imageCount = this.frameCount;
          } else {
            imageCount = this.sizeCount;
          }

          this.imageCache[frame] = new Image[imageCount];
        }

        this.currentImages = this.imageCache[frame];
      }

      this.currentPalette = this.paletteFrames[frame];
    }
  }

  public void setPalette(int[] palette, int[][] dummy) {
    if (palette == null) {
      return;
    } else {
      this.currentPalette = palette;
      // Images cached for a palette would show its colours, so drawing falls back to decoding with
      // the supplied palette; the second argument is not read.
      this.currentImages = null;
    }
  }

  public void resetPalette() {
    if (this.imageCache == null) {
      this.imageCache = new Image[this.paletteFrames.length][];
    }

    // Clearing currentPalette makes setFrame(0) see a change and attach palette 0's cache slot.
    this.currentPalette = null;
    this.setFrame(0);
  }

  public void clearImages() {
    int frame = 0;

    // Requires imageCache to be non-null; afterwards drawFrame decodes on every call until
    // resetPalette runs again.
    while (frame < this.imageCache.length) {
      this.imageCache[frame] = null;
      ++frame;
    }

    this.imageCache = (Image[][])null;
    this.currentImages = null;
  }

  public void releaseCache() {
    // Does nothing when no cached images are active; otherwise drops the cache so drawing decodes
    // each time.
    if (this.currentImages == null) {
      return;
    } else {
      this.imageCache = (Image[][])null;
      this.currentImages = null;
    }
  }

  public void invalidateImage(int frame) {
    // Resolves the entry's first record to a tiled frame, takes that frame's first tile and reads
    // its 13-bit sub-image index; only that one image is dropped, here and in every layer, so
    // layers must exist.
    pixelIndex = ((this.tileData[this.tileIndices[this.readEntry(frame, 0)] * 4 + 0] & 255)
        + ((this.tileData[this.tileIndices[this.readEntry(frame, 0)] * 4 + 1] & 31) << 8));
    this.currentImages[pixelIndex] = null;
    cursor = 0;

    while (cursor < this.layers.length) {
      this.layers[cursor].currentImages[pixelIndex] = null;
      ++cursor;
    }
  }

  public static final void setGraphics(Graphics g) {
    // Must be set before any drawFrame, since every draw goes through this shared Graphics.
    graphics = g;
  }

  public void setPixel(int palette, int colorIndex, int color) {
    // Sets entry colorIndex of palette palette to color; that palette's images are discarded and
    // currentPalette cleared so setFrame reselects it with a fresh slot array. Requires
    // imageCache.
    this.currentPalette = null;
    this.imageCache[palette] = null;
    this.paletteFrames[palette][colorIndex] = color;
    this.setFrame(palette);
  }

  public static final int getRotation(int transform) {
    // Maps flip bits to MIDP Sprite transforms: 128 alone gives TRANS_MIRROR (horizontal), 64
    // alone TRANS_MIRROR_ROT180 (vertical) and both together TRANS_ROT180.
    switch (transform & 192) {
      case 64:
        return 1;
      case 128:
        return 2;
      case 192:
        return 3;
      default:
        return 0;
    }
  }

  // Creates scaled copies of this sheet, one per additional depth layer.
  public void initLayers(int layerCount, int reserved, int upperLimit, int tint) {
    if (layerCount <= 1) {
      return;
    } else {
      // Example with layerCount 5: 255/6*4 = 168, so this sheet covers 138..upperLimit and the
      // copies get scales 138, 84, 48 and 18 with ranges 84..138, 48..84, 18..48 and 0..18; scale
      // is out of 256.
      this.lowerBound = 306 - 255 / (layerCount + 1) * 4;
      this.upperBound = upperLimit;
      this.layers = new SpriteSheet[layerCount - 1];

      for (int i = 1; i < layerCount; i++) {
        // Each copy is built from this sheet, so it must already hold the tiled tables; tint
        // passes through to the copy's palette.
        this.layers[i - 1] = new SpriteSheet(this, 255 / (i + 4) * 6 - 255 / (layerCount + 1) * 4, tint);
        this.layers[i - 1].upperBound = 255 / (i + 4) * 6 - 255 / (layerCount + 1) * 4;
        this.layers[i - 1].lowerBound = 255 / (i + 1 + 4) * 6 - 255 / (layerCount + 1) * 4;
      }
    }
  }

  public void createImage(int frame, int layer) {
    this.selectFrame(frame);
    // Plain frames use selectFrame's size and the header's alpha bit; tiled sub-images use their
    // own size and always keep alpha. The layer argument is not read.
    if (this.frameSizes == null) {
      this.decodeRow(frame, width * height);
      this.currentImages[frame] = Image.createRGBImage(pixelBuffer, width, height, (this.flags & 65536L) != 0L);
    } else {
      this.decodeRow(frame, (this.frameSizes[frame * 2 + 0] & 255) * (this.frameSizes[frame * 2 + 1] & 255));
      this.currentImages[frame] = Image.createRGBImage(pixelBuffer, this.frameSizes[frame * 2 + 0] & 255, this.frameSizes[frame * 2 + 1] & 255, true);
    }
  }

  public void drawFrame(int frame, int x, int y, int flags, int layer) {
    // A layer outside this sheet's range goes to the first copy whose range contains it; below
    // every range the smallest copy is used, and above upperBound this sheet draws itself.
    if (this.layers != null && (layer < this.lowerBound || layer > this.upperBound)) {
      pixelIndex = this.layers.length;

      for (frameIndex = 0; frameIndex < pixelIndex; frameIndex++) {
        if (layer >= this.layers[frameIndex].lowerBound && layer <= this.layers[frameIndex].upperBound) {
          this.layers[frameIndex].drawFrame(frame, x, y, flags, layer);
          return;
        }
      }

      if (layer < this.lowerBound) {
        this.layers[this.layers.length - 1].drawFrame(frame, x, y, flags, layer);
        return;
      }
    }

    if (this.frameSizes == null) {
      this.selectFrame(frame);
      if (this.currentImages == null) {
        this.decodeRow(frame, width * height);
        // Flip bits need drawRegion, which takes an Image, so a temporary one is built; unflipped
        // pixels go straight through drawRGB. Anchor 20 is TOP|LEFT.
        if ((flags & 192) != 0) {
          tempImage = Image.createRGBImage(pixelBuffer, width, height, (this.flags & 65536L) != 0L);
          graphics.drawRegion(tempImage, 0, 0, width, height, getRotation(flags), x, y, 20);
        } else {
          graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, (this.flags & 65536L) != 0L);
        }
      } else {
        // Cached mode converts each frame to an Image once, on its first draw.
        if (this.currentImages[frame] == null) {
          this.createImage(frame, flags);
        }

        if ((flags & 192) != 0) {
          graphics.drawRegion(this.currentImages[frame], 0, 0, width, height, getRotation(flags), x, y, 20);
        } else {
          graphics.drawImage(this.currentImages[frame], x, y, 20);
        }
      }
      return;
    }

    if (frame >= this.frameCount) {
      return;
    } else {
      this.selectFrame(frame);
      // Frames whose bounding box is 1 pixel or less in either direction draw nothing.
      if (width > 1 && height > 1) {
        pixelIndex = this.tileIndices[frame];
        frameIndex = 0;

        while (frameIndex < this.tileCounts[frame]) {
          cursor = ((this.tileData[pixelIndex * 4 + 0] & 255)
              + ((this.tileData[pixelIndex * 4 + 1] & 31) << 8));
          int tileFlags = 0;
          int xTile = x + this.tileData[pixelIndex * 4 + 2];
          int yTile = y + this.tileData[pixelIndex * 4 + 3];
          // A horizontal flip mirrors the tile about x: a tile at offset 5 with width 10 lands at
          // x - 15, and the flip passes on to the tile.
          if ((flags & 128) != 0) {
            xTile = x - this.tileData[pixelIndex * 4 + 2] - this.frameSizes[cursor * 2 + 0];
            tileFlags ^= 128;
          }

          if ((flags & 64) != 0) {
            yTile = y - this.tileData[pixelIndex * 4 + 3] - this.frameSizes[cursor * 2 + 1];
            tileFlags ^= 64;
          }

          // The tile's own flip bits toggle by XOR, bit 32 the horizontal flip and bit 64 the
          // vertical one, so a flipped tile in a flipped frame draws unflipped.
          if ((this.tileData[pixelIndex * 4 + 1] & 224 & 32) != 0) {
            tileFlags ^= 128;
          }

          if ((this.tileData[pixelIndex * 4 + 1] & 224 & 64) != 0) {
            tileFlags ^= 64;
          }

          int w = this.frameSizes[cursor * 2 + 0] & 255;
          int h = this.frameSizes[cursor * 2 + 1] & 255;
          // Sub-images of width or height 1 or less are not drawn.
          if (w > 1 && h > 1) {
            if (this.currentImages == null) {
              this.decodeRow(cursor, w * h);
              if ((tileFlags & 192) != 0) {
                tempImage = Image.createRGBImage(pixelBuffer, w, h, (this.flags & 65536L) != 0L);
                graphics.drawRegion(tempImage, 0, 0, w, h, getRotation(tileFlags), xTile, yTile, 20);
              } else {
                graphics.drawRGB(pixelBuffer, 0, w, xTile, yTile, w, h, (this.flags & 65536L) != 0L);
              }
            } else {
              if (this.currentImages[cursor] == null) {
                // createImage looks up frameSizes in this format, so cursor is used as a sub-image
                // index.
                this.createImage(cursor, flags);
              }

              if ((tileFlags & 192) != 0) {
                graphics.drawRegion(this.currentImages[cursor], 0, 0, w, h, getRotation(tileFlags), xTile, yTile, 20);
              } else {
                graphics.drawImage(this.currentImages[cursor], xTile, yTile, 20);
              }
            }
          }

          ++pixelIndex;
          ++frameIndex;
        }
        return;
      }
    }
  }

  // Builds a copy of source scaled by scale/256, optionally tinted towards the given RGB color.
  public SpriteSheet(SpriteSheet source, int scale, int tint) {
    // Only the tiled tables are copied and scaled: sizes and tile offsets are multiplied by scale
    // and shifted right 8, so scale 128 halves them; imageCache stays null, so this copy draws
    // only from currentImages.
    this.flags = source.flags;
    this.frameCount = source.frameCount;
    this.offsetX = new byte[source.offsetX.length];
    this.offsetY = new byte[source.offsetX.length];
    this.tileIndices = new short[source.offsetX.length];
    this.tileCounts = new byte[source.offsetX.length];
    System.arraycopy(source.tileIndices, 0, this.tileIndices, 0, this.offsetX.length);
    System.arraycopy(source.tileCounts, 0, this.tileCounts, 0, this.offsetX.length);

    frameIndex = 0;
    while (frameIndex < this.offsetX.length) {
      this.offsetX[frameIndex] = (byte)((source.offsetX[frameIndex] & 255) * scale >> 8);
      this.offsetY[frameIndex] = (byte)((source.offsetY[frameIndex] & 255) * scale >> 8);
      // Sizes are floored at 1, so 3 * 54 >> 8 = 0 becomes 1.
      if ((this.offsetX[frameIndex] & 255) < 1) {
        this.offsetX[frameIndex] = 1;
      }

      if ((this.offsetY[frameIndex] & 255) < 1) {
        this.offsetY[frameIndex] = 1;
      }

      ++frameIndex;
    }

    this.frameSizes = new byte[source.sizeCount * 2];
    this.sizeCount = source.sizeCount;

    frameIndex = 0;
    while (frameIndex < this.sizeCount) {
      pixelIndex = 0;

      while (pixelIndex < 2) {
        this.frameSizes[frameIndex * 2 + pixelIndex] =
            (byte)(source.frameSizes[frameIndex * 2 + pixelIndex] * scale >> 8);
        ++pixelIndex;
      }
      ++frameIndex;
    }

    this.tileData = new byte[source.tileCount * 4];
    this.tileCount = source.tileCount;
    System.arraycopy(source.tileData, 0, this.tileData, 0, this.tileData.length);

    frameIndex = 0;
    while (frameIndex < this.tileCount) {
      this.tileData[frameIndex * 4 + 2] = (byte)(this.tileData[frameIndex * 4 + 2] * scale >> 8);
      this.tileData[frameIndex * 4 + 3] = (byte)(this.tileData[frameIndex * 4 + 3] * scale >> 8);
      ++frameIndex;
    }

    // Images are prebuilt below for every sub-image, so drawing this copy needs neither pixelData
    // nor a palette.
    this.currentImages = new Image[this.sizeCount];
    int originalPaletIndex = 0;
    // Tinting remembers which palette the source had active so it can be restored at the end.
    if (tint != 0) {
      frameIndex = 0;

      while (frameIndex < source.paletteFrames.length) {
        if (source.paletteFrames[frameIndex] == source.currentPalette) {
          originalPaletIndex = frameIndex;
          break;
        }
        ++frameIndex;
      }

      this.currentPalette = new int[source.paletteFrames[0].length];
      // Blend weight is scale * 3 / 2 capped at 100: scale 54 gives 81 and scale 138 gives 100.
      // The tint colour takes the alpha of each entry of palette 0.
      pixelIndex = scale * 3 / 2;
      if (pixelIndex > 100) {
        pixelIndex = 100;
      }

      frameIndex = 0;
      while (frameIndex < this.currentPalette.length) {
        this.currentPalette[frameIndex] = ResourceLoader.blendColor(
            tint & 16777215 | source.paletteFrames[0][frameIndex] & -16777216,
            source.paletteFrames[0][frameIndex],
            pixelIndex);
        ++frameIndex;
      }

      // setPalette also nulls the source's currentImages; the final setFrame re-attaches them only
      // if the source has an imageCache, since it compares against the tinted palette now current.
      source.setPalette(this.currentPalette, (int[][])null);
    }

    frameIndex = 0;
    while (frameIndex < this.sizeCount) {
      int frameArea = source.frameSizes[frameIndex * 2 + 0] * source.frameSizes[frameIndex * 2 + 1];
      // Decodes with the source's current palette, which is the tinted one when tint is non-zero.
      source.decodeRow(frameIndex, frameArea);
      if (this.frameSizes[frameIndex * 2 + 0] < 1) {
        this.frameSizes[frameIndex * 2 + 0] = 1;
      }

      if (this.frameSizes[frameIndex * 2 + 1] < 1) {
        this.frameSizes[frameIndex * 2 + 1] = 1;
      }

      // nearest-neighbour resample in place inside pixelBuffer
      pixelIndex = 0;
      while (pixelIndex < this.frameSizes[frameIndex * 2 + 1]) {
        cursor = 0;

        while (cursor < this.frameSizes[frameIndex * 2 + 0]) {
          // Nearest neighbour: destination (row, col) reads source row row*256/scale and column
          // col*256/scale. With scale 128, row 1, col 3 and source width 20 this is 2*20 + 6 = 46,
          // written to 1*10 + 3 = 13 for destination width 10. For scale up to 256 every read lies
          // at or after its write, so the in-place copy never reads an overwritten pixel.
          int sourceIndex = (pixelIndex << 8) / scale * source.frameSizes[frameIndex * 2 + 0] + (cursor << 8) / scale;
          // This check ends only the current row; later rows are still tried.
          if (sourceIndex > frameArea) {
            break;
          }

          pixelBuffer[pixelIndex * this.frameSizes[frameIndex * 2 + 0] + cursor] = pixelBuffer[sourceIndex];
          ++cursor;
        }
        ++pixelIndex;
      }

      this.currentImages[frameIndex] =
          Image.createRGBImage(pixelBuffer, this.frameSizes[frameIndex * 2 + 0], this.frameSizes[frameIndex * 2 + 1], true);
      ++frameIndex;
    }

    if (tint != 0) {
      source.setFrame(originalPaletIndex);
    }
  }

  /**
   * Repeats the class-load notification of the static initializer.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("cg");
  }

  public static void staticSuperCleaningRoutine() {
    // Resets every static; the no-arg constructor reallocates pixelBuffer afterwards, but drawing
    // needs setGraphics again.
    frameIndex = 0;
    pixelIndex = 0;
    cursor = 0;
    scratch = null;
    pixelBuffer = null;
    graphics = null;
    width = 0;
    height = 0;
    tempImage = null;
  }
}
