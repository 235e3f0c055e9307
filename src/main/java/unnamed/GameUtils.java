/*
 * Static helpers shared by a MIDlet game: they build and draw display lists in int arrays, decode
 * sprite frames from resource files into images, read those resource files, and talk to a high
 * score server over HTTP. Each display-list buffer keeps its next free index in word 0. Its
 * records start at index 1, and each record's first word carries its size in the upper 16 bits.
 * openResource loads a resource file into midlet.buffer, and seekTo and the read methods then move
 * the shared position midlet.mode. decodeFrames reads a sprite header and RLE pixel data, hands
 * each raster to Game2.addImage with x/y offsets kept in midlet.progress, and writes a record that
 * drawList later draws. initCrcTable must run before crc32 or createPngImage, and initAndStart
 * must run before any network call, because they use crcTable, app and language.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class GameUtils {
  /**
   * Bit cursor shared by readBits, readVarUint and decodeRle; decodeRle resets it to 0, so these
   * calls cannot interleave across two streams.
   */
  public static int bitPos;

  /**
   * Filled by initCrcTable and nulled by staticSuperCleaningRoutine; crc32 dereferences it without
   * a check.
   */
  public static int[] crcTable;

  /**
   * Set to 0 by initAndStart, 1 by setPendingScore and 2 by setUserId.
   */
  public static int requestMode;

  public static String userId;

  public static String userName;

  public static int score;

  public static int state;

  public static String playerName;

  public static int lastResourceId;

  public static int[] intCache;

  public static String[] stringCache;

  public static int[] intBuffer;

  public static String[] stringBuffer;

  /**
   * Source of every application property the network code reads; set by initAndStart.
   */
  public static midlet app;

  /**
   * Sent in every request header; null until initAndStart succeeds, so writeUTF would fail before
   * then.
   */
  public static String language;

  static {
    CalraRel.classLoaded("bw");
  }

  // Reserves a record whose size is stored in the upper 16 bits of its type word.
  public static int allocRecord(int[] buffer, int record) {
    // buffer[0] is the next free index, so the record starts there and the old value is returned
    // as its offset.
    int offset = buffer[0];
    int i = offset;
    buffer[i++] = record;
    // The type word counts itself, so a type of 721156 (size 11) gets 10 zero words after it.
    // Nothing checks the array length.
    int size = (record >> 16) - 1;
    for (int j = 0; j < size; ++j) {
      buffer[i++] = 0;
    }
    // The next allocation starts right after this record, and zeroing the words keeps unused
    // fields at 0 for drawList.
    buffer[0] = i;
    return offset;
  }

  public static int allocTextNode(int[] buffer, int x, int y, int width, String text, int record, int flags, int attrs) {
    // Stores the string in midlet.names and passes its index with bit 128 set, so allocNode treats
    // the index as a string slot and does not scan for '%' again, which ends the recursion.
    int index = midlet.index++;
    midlet.names[index] = text;
    return allocNode(buffer, x, y, width, index, record, flags | 128, attrs);
  }

  /**
   * Builds an 11-word text record. Without bit 128 in attr, record is an offset into midlet.chars
   * where chars[record] holds the length and the text follows. The value written at offset + 5 is
   * what drawList reads as the parent record offset, offset + 4 is its visibility word, offset + 7
   * the color, and offset + 10 the text flags.
   */
  public static int allocNode(int[] buffer, int x, int y, int width, int record, int flags, int attr, int direction) {
    if ((attr & 128) == 0) {
      char length = midlet.chars[record];
      int i;
      // Stops at the first '%' (37) or after the last character. A '%' found before the last
      // position leaves i below length.
      for (i = 1; i <= length && midlet.chars[record + i] != 37; ++i) {
      }
      // text containing '%' is expanded and stored as a string
      if (i < length) {
        return allocTextNode(buffer, x, y, width, Game2.expandPercentCodes(new String(midlet.chars, record + 1, length)), flags, attr, direction);
      }
    }
    int expectedSize = 721156;
    int offset = allocRecord(buffer, expectedSize);
    buffer[(offset + 1)] = x;
    buffer[(offset + 2)] = y;
    buffer[(offset + 5)] = width;
    if ((attr & 128) == 0) {
      // The record points past the length word at the first character and keeps the length, the
      // two values drawList passes to drawChars.
      buffer[(offset + 8)] = (record + 1);
      buffer[(offset + 9)] = midlet.chars[record];
    } else {
      // With bit 128 set, word 8 is an index into midlet.names and word 9 stays 0.
      buffer[(offset + 8)] = record;
    }
    buffer[(offset + 7)] = flags;
    buffer[(offset + 10)] = attr;
    buffer[(offset + 4)] = direction;
    return offset;
  }

  // Wraps text into line records; returns the position to continue from, or 0 when all text fit.
  public static int layoutText(int[] buffer, int x, int y, int maxWidth, int maxHeight, int parent, int offset, int record, int index, int flags, int baseline) {
    // Works over midlet.chars[offset] = length with the text at offset + 1 .. offset + length;
    // record is the starting position inside that text. Each finished line becomes an 11-word text
    // record placed lineHeight lower.
    char[] chars = midlet.chars;
    int lineHeight = 0;
    int lastWhiteSpaceWidth = 0;
    int lineWidth = 0;
    int lastWhiteSpace = 0;
    int length = midlet.chars[offset];
    int startIndex = offset + 1 + record;
    boolean flag = false;
    int j = 0;
    int i = startIndex;
    lineLoop: while (i <= offset + length) {
      lineWidth += Game2.font.charWidth(chars[i]);
      // A line ends at '|' (124), at the last character, or once the accumulated width reaches
      // maxWidth - 4.
      if (chars[i] == 124 || i == offset + length || lineWidth >= maxWidth - 4) {
        int endIndex;
        // A forced break, a line with no space yet, or the end of the text cuts at i; otherwise
        // the line is wrapped back to the last space.
        if (chars[i] == 124 || lastWhiteSpace <= 0 || i >= offset + length) {
          endIndex = i;
          if (i == offset + length) {
            flag = false;
          } else if (chars[i] == 124) {
            flag = true;
            --endIndex;
          }
          lineWidth = 0;
        } else {
          // After a wrap at a space, i keeps going from where it stood, so lineWidth keeps only
          // the width of the characters after the space. With 6-pixel glyphs, a space seen at
          // width 30 and a cut at width 48 leaves 18 for the next line.
          endIndex = lastWhiteSpace;
          lineWidth -= lastWhiteSpaceWidth;
        }
        // An empty line is not emitted. If lines already exist, the method returns the next
        // position right away.
        if (endIndex - startIndex + 1 < 1) {
          if (lineHeight > 0) {
            j = endIndex + 1 + (flag ? 1 : 0) - offset;
            return j > length ? 0 : j;
          }
        } else {
          int expectedSize = 721156;
          int node = allocRecord(buffer, expectedSize);
          buffer[(node + 1)] = x;
          buffer[(node + 2)] = y + lineHeight;
          buffer[(node + 5)] = parent;
          buffer[(node + 8)] = startIndex;
          buffer[(node + 9)] = endIndex - startIndex + 1;
          buffer[(node + 7)] = index;
          buffer[(node + 10)] = flags;
          buffer[(node + 4)] = baseline;
          lineHeight += Game2.fontHeight;
          // Stops when another line would no longer fit: with maxHeight 40 and fontHeight 12, the
          // third line makes lineHeight 36, which is at least 28, so the loop ends after three
          // lines.
          if (lineHeight >= maxHeight - Game2.fontHeight) {
            startIndex = endIndex + 1 + (flag ? 1 : 0);
            break lineLoop;
          }
        }
        startIndex = endIndex + 1 + (flag ? 1 : 0);
        flag = false;
        lastWhiteSpace = 0;
        lastWhiteSpaceWidth = 0;
      } else if (chars[i] == 32) {
        lastWhiteSpace = i;
        lastWhiteSpaceWidth = lineWidth;
      }
      ++i;
    }
    // The result counts from offset, where the first character is 1. Anything past length means
    // the text is used up, and 0 is returned.
    j = startIndex - offset;
    return j > length ? 0 : j;
  }

  /**
   * Copies one whole record, whose word count is the upper 16 bits of data[offset], to the end of
   * buffer and returns where it landed.
   */
  public static int appendArray(int[] buffer, int[] data, int offset) {
    int index = buffer[0];
    System.arraycopy(data, offset, buffer, index, data[offset] >> 16);
    buffer[0] += (data[offset] >> 16);
    return index;
  }

  public static int decodeFrames(int[] buffer, int spriteOffset, int paletteOffset, int record) {
    Game2 game = midlet.game;
    // The image key is the low 16 bits of spriteOffset shifted left by 5, XORed with the low 16
    // bits of paletteOffset. Each image adds its running index at bit 21 and up.
    int imageKey = (spriteOffset & 65535) << 5 ^ paletteOffset & 65535;
    int imageIndex = 0;
    if (spriteOffset < 0)
      return -1;
    int bufferOffset = -1;
    int offset = buffer[0];
    byte[] palette = null;
    // An external palette is used when paletteOffset is given: its first byte is the color count
    // minus 1, followed by 3 bytes per color.
    if (paletteOffset >= 0) {
      seekTo(paletteOffset);
      int length = readUnsignedByte() + 1;
      palette = readBytesFully(length * 3);
    }
    seekTo(spriteOffset);
    try {
      bufferOffset = offset;
      // Header: 16-bit flags, width and height, then single bytes for bits per pixel, color count
      // minus 1, frame count, scaled-copy count and a reserved byte.
      int flags = (readUnsignedByte() << 8) + readUnsignedByte();
      int rasterWidth = (readUnsignedByte() << 8) + readUnsignedByte();
      int rasterHeight = (readUnsignedByte() << 8) + readUnsignedByte();
      int colorBits = readUnsignedByte();
      int colorCount = readUnsignedByte() + 1;
      int frameCount = readUnsignedByte();
      int interpolationCount = readUnsignedByte();
      // reserved byte
      readUnsignedByte();
      // Taken before any image is added for this sprite, so frameNo and the record's last word
      // refer to images relative to this starting count.
      int baseIndex = midlet.loadCount;
      // Only these two record types get a header in the buffer. For any other value, nothing is
      // written and the returned offset is the old free index.
      switch (record) {
        case 655648:
          buffer[(offset++)] = 655648;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = rasterHeight;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = midlet.loadCount;
          break;
        case 917761:
          buffer[(offset++)] = 917761;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = 0;
          buffer[(offset++)] = rasterWidth;
          buffer[(offset++)] = rasterHeight;
          buffer[(offset++)] = frameCount;
          buffer[(offset++)] = midlet.loadCount;
      }
      // colorCount is at least 1, so the embedded palette is always read. It becomes the palette
      // unless an external one was loaded, and is skipped otherwise to keep the stream in place.
      if (colorCount > 0) {
        if (palette == null) {
          palette = readBytesFully(colorCount * 3);
        } else {
          readBytesFully(colorCount * 3);
        }
      }
      for (int j = 0; j < frameCount; ++j) {
        int xOffset = readUnsignedByte();
        int yOffset = readUnsignedByte();
        // Each frame stores how much it is trimmed from the full raster size, not its own size.
        int frameWidth = rasterWidth - readUnsignedByte();
        int frameHeight = rasterHeight - readUnsignedByte();
        int frameNo = readUnsignedByte();
        int frameRef = readUnsignedByte();
        int dataLength = (readUnsignedByte() << 8) + readUnsignedByte();
        byte[] raster = new byte[frameWidth * frameHeight];
        decodeRle(raster, readBytesFully(dataLength), colorBits);
        int interpolationStep = 0;
        // With more than one copy, each frame yields interpolationCount images, each smaller than
        // the last. Sizes are kept in 8.8 fixed point so that steps below one pixel add up.
        if (interpolationCount > 1) {
          byte[] palette2 = new byte[palette.length];
          System.arraycopy(palette, 0, palette2, 0, palette.length);
          byte[] rescaledRaster = new byte[rasterWidth * rasterHeight];
          int clampY = rasterHeight * rasterWidth << 8;
          // scaled width is kept in 8.8 fixed point
          int scaledWidth = rasterWidth << 8;
          int scaledHeight = rasterHeight;
          for (int k = 0; k < interpolationCount; ++k) {
            // Source steps per output pixel in 8.8: a 32-wide raster scaled to 16 gives (32 << 16)
            // / (16 << 8) = 512, that is 2.0 source pixels per output pixel.
            int rxd = (rasterWidth << 16) / scaledWidth;
            int ryd = (rasterHeight << 8) / scaledHeight;
            int yFraction = 0;
            int py = 0;
            int ox = 0;
            int nextRow = rasterWidth << 8;
            do {
              // py is the current source row start times 256. Adding 127 plus half a step samples
              // near the middle of each source span.
              int rx = py + (127 + (rxd >> 1));
              for (int col = 0; col < scaledWidth >> 8; ++col) {
                rescaledRaster[(ox++)] = raster[(rx >> 8)];
                rx += rxd;
              }
              int ry = yFraction + ryd;
              // Moves forward by the whole rows in ry: nextRow is one row ahead, and (ry - 256) &
              // ~0xFF adds the remaining whole rows, so a step of 2.0 advances two rows. yFraction
              // carries the fractional part to the next row.
              int rowStart = nextRow + rasterWidth * (ry - 256 & ~0xFF);
              yFraction = ry & 0xFF;
              py = rowStart;
              nextRow = rowStart + (rasterWidth << 8);
            } while (py < clampY);
            // Stores the x/y draw offset for this image as a pair in midlet.progress. Flags 512
            // and 1024 center the smaller image, otherwise it is shifted by the whole difference:
            // a 32-wide raster scaled to 16 gets 8 centered or 16 otherwise.
            if ((flags & 512) != 0) {
              midlet.progress[(midlet.count++)] = (rasterWidth - (scaledWidth >> 8) >> 1);
            } else {
              midlet.progress[(midlet.count++)] = (rasterWidth - (scaledWidth >> 8));
            }
            if ((flags & 1024) != 0) {
              midlet.progress[(midlet.count++)] = (rasterHeight - scaledHeight >> 1);
            } else {
              midlet.progress[(midlet.count++)] = (rasterHeight - scaledHeight);
            }
            game.addImage(scaledWidth >> 8, scaledHeight, 8, rescaledRaster, ox, palette2, flags, imageKey | imageIndex << 21);
            ++imageIndex;
            if ((flags & 128) != 0) {
              // Flags 128 and 256 pick whether width and height shrink each step. Width drops by
              // width / count in 8.8, height by height / count + 1, and both are kept at 1 or
              // more.
              scaledWidth -= (rasterWidth << 8) / interpolationCount;
            }
            if ((flags & 256) != 0) {
              scaledHeight -= rasterHeight / interpolationCount + 1;
            }
            if (scaledWidth < 1) {
              scaledWidth = 1;
            }
            if (scaledHeight < 1) {
              scaledHeight = 1;
            }
            // fade the palette towards the blend color in the later steps
            if (k > interpolationCount >> 2) {
              int i = 0;
              do {
                palette2[i] = (byte) (((Game2.blockAlign >> 16 & 0xFF) * interpolationStep + (palette[i] & 0xFF) * (256 - interpolationStep) >> 8 & 0xFF));
                palette2[(++i)] = (byte) (((Game2.blockAlign >> 8 & 0xFF) * interpolationStep + (palette[i] & 0xFF) * (256 - interpolationStep) >> 8 & 0xFF));
                palette2[(++i)] = (byte) (((Game2.blockAlign & 0xFF) * interpolationStep + (palette[i] & 0xFF) * (256 - interpolationStep) >> 8 & 0xFF));
                ++i;
              } while (i < palette.length);
              // The blend runs after addImage, so it affects the next copy. The first faded copy
              // uses step 0, and the step grows by 140 / (count - count / 4); for 8 copies that is
              // 23 per copy.
              interpolationStep += 140 / (interpolationCount - (interpolationCount >> 2));
            }
          }
        } else {
          // Each frame stores its own x/y offsets as the progress pair for its image, which
          // drawList adds when drawing.
          midlet.progress[(midlet.count++)] = xOffset;
          midlet.progress[(midlet.count++)] = yOffset;
          // A frame whose number differs from its position reuses an earlier image through
          // cloneImage and decodes no pixels of its own.
          if (frameNo != j)
            game.cloneImage(baseIndex + frameNo, frameRef, imageKey);
          else
            game.addImage(frameWidth, frameHeight, 8, raster, raster.length, palette, flags, imageKey | imageIndex << 21);
          ++imageIndex;
        }
        raster = null;
      }
      // The free index moves only after all frames decode. On an exception it stays put and -1 is
      // returned.
      buffer[0] = offset;
    } catch (Exception ex) {
      ex.printStackTrace();
      return -1;
    }
    return bufferOffset;
  }

  /**
   * With resetCounters set, it clears all progress pairs and drops all images, so any record that
   * refers to loaded images becomes stale. Zeroing from reserve up leaves a 0 type word after the
   * kept records, which ends drawList. reserve is at least 1 because word 0 holds the free index.
   */
  public static void resetBuffer(int[] buffer, int reserve, boolean resetCounters) {
    if (resetCounters) {
      for (int i = 0; i < midlet.progress.length; ++i) {
        midlet.progress[i] = 0;
      }
      midlet.count = 0;
      midlet.game.truncateImages(0);
    }
    if (reserve < 1) {
      reserve = 1;
    }
    for (int i = reserve; i < buffer.length; ++i) {
      buffer[i] = 0;
    }
    buffer[0] = reserve;
  }

  // Draws the records in the buffer until a zero type word or an unknown type is reached.
  public static void drawList(Graphics g, int[] buffer) {
    if (buffer == null)
      return;
    try {
      Game2 game = midlet.game;
      // Every record begins with type, x, y, a frame base, a visibility word (bit 0 draws, bit
      // 0x20 repeats), the parent offset and one unread word. Type-specific fields start at word
      // 7.
      int i = 1;
      while (true) {
        int type = buffer[(i++)];
        if (type == 0) {
          return;
        }
        int x = buffer[(i++)];
        int y = buffer[(i++)];
        int clipX = buffer[(i++)];
        int clipY = buffer[(i++)];
        // Parent offsets are stored without the +1, so 0 means no parent. Only the parent's own
        // stored x and y are added, not those of its ancestors.
        int co = buffer[(i++)] + 1;
        // positions are relative to the parent record
        if (co > 1) {
          x += buffer[(co++)];
          y += buffer[co];
        }
        ++i;
        switch (type) {
          case 328000:
            break;
          case 327936:
            // The compound assignment keeps the old i (record start + 7), so the i++ inside it is
            // lost and i ends at record start + stored length, the start of the next record.
            i += buffer[(i++)] - 7;
            break;
          case 655618: {
            int fcolor = buffer[(i++)];
            int fw = buffer[(i++)];
            int fh = buffer[(i++)];
            if (fcolor + fw > 0 && (clipY & 0x1) != 0) {
              g.setColor(fcolor);
              g.fillRect(x, y, fw, fh);
            }
            break;
          }
          case 655619: {
            int lcolor = buffer[(i++)];
            int l = buffer[(i++)];
            int r = buffer[(i++)];
            if ((clipY & 0x1) != 0) {
              g.setColor(lcolor);
              g.drawLine(x, y, x + l, y + r);
            }
            break;
          }
          case 655648: {
            int count = buffer[(i++)];
            // The image index is the frame base plus word 8 times 38 plus word 9. The image is
            // drawn count times, one pixel lower each time, using x >> 8.
            int frame = clipX + buffer[(i++)] * 38 + buffer[(i++)];
            if ((clipY & 0x1) != 0) {
              for (; count > 0; --count) {
                game.drawImage(g, frame, x >> 8, y + count, 17);
              }
            }
            break;
          }
          case 721156: {
            int tcolor = buffer[(i++)];
            int toffset = buffer[(i++)];
            int tlength = buffer[(i++)];
            int tflags = buffer[(i++)];
            if ((clipY & 0x1) != 0) {
              g.setColor(tcolor);
              // Bit 0x80 chooses a names string over a span of midlet.chars. The low 6 bits are
              // passed as the anchor, and bit 0x40 adds an underline one pixel below the baseline.
              if ((tflags & 0x80) == 0) {
                g.drawChars(midlet.chars, toffset, tlength, x, y, tflags & 0x3F);
                if ((tflags & 0x40) != 0) {
                  y += g.getFont().getBaselinePosition() + 1;
                  int w = g.getFont().charsWidth(midlet.chars, toffset, tlength);
                  // An empty span still gets an underline as wide as one 'x'. Anchor bit 1 centers
                  // it on x and bit 8 ends it at x.
                  if (w <= 0) {
                    w = g.getFont().charWidth('x');
                  }
                  if ((tflags & 1) != 0) {
                    g.drawLine(x - (w >> 1), y, x + (w >> 1), y);
                  } else if ((tflags & 8) != 0) {
                    g.drawLine(x - w, y, x, y);
                  } else {
                    g.drawLine(x, y, x + w, y);
                  }
                }

              } else {
                g.drawString(midlet.names[toffset], x, y, tflags & 0x3F);
              }
            }
            break;
          }
          case 917761: {
            int recordOffset = buffer[(i++)];
            ++i;
            int shift = buffer[(i++)];
            ++i;
            ++i;
            int frameId = buffer[(i++)];
            // Word 13 holds the image base from decodeFrames, so the sum is an image index.
            // Doubling it gives the index of that image's x/y pair in midlet.progress.
            recordOffset += buffer[(i++)];
            recordOffset <<= 1;
            // Positions may be stored with extra precision and are shifted down by word 9.
            int sx = x >> shift;
            int sy = y >> shift;
            if ((clipY & 0x1) != 0) {
              game.drawImage(g, recordOffset >> 1, sx + midlet.progress[recordOffset], sy + midlet.progress[(recordOffset + 1)], 20);
            }
            break;
          }
          case 917762: {
            int eventType = buffer[(i++)];
            ++i;
            int shiftRight = buffer[(i++)];
            int step = buffer[(i++)];
            ++i;
            int frameId = buffer[(i++)];
            eventType += buffer[(i++)];
            eventType <<= 1;
            int sx = x >> shiftRight;
            int sy = y >> shiftRight;
            if ((clipY & 0x1) != 0) {
              // repeat horizontally across the screen
              if ((clipY & 0x20) != 0) {
                // Tiling starts at minus the absolute value of sx, so the first tile is never
                // right of the left edge. Tiles step by word 10 until the screen width.
                int px = -sx;
                if (px > 0)
                  px = 0 - px;
                do {
                  game.drawImage(g, eventType >> 1, px + midlet.progress[eventType], sy + midlet.progress[(eventType + 1)], 20);
                  px += step;
                } while (px < game.width);
              } else {
                game.drawImage(g, eventType >> 1, sx + midlet.progress[eventType], sy + midlet.progress[(eventType + 1)], 20);
              }
            }
            break;
          }
          // An unknown type stops drawing, as does any exception such as reading past the end of
          // the array, which the empty catch absorbs.
          default:
            return;
        }
      }
    } catch (Exception mainex) {
    }
  }

  /**
   * Reads runs until the data is used up or a count of 0 appears. Each run is one bit of kind and
   * a variable-length count: kind 0 is followed by count values of paletteBits each, and kind 1 by
   * one value repeated count times.
   */
  public static void decodeRle(byte[] out, byte[] buffer, int paletteBits) {
    int outPos = 0;
    bitPos = 0;
    while (bitPos >> 3 < buffer.length) {
      int rle = readBits(buffer, 1);
      int count = readVarUint(buffer);
      if (count <= 0) {
        break;
      }
      switch (rle) {
        case 0:
          for (int i = 0; i < count; ++i) {
            out[(outPos++)] = (byte) readBits(buffer, paletteBits);
          }
          break;
        case 1:
          int value = readBits(buffer, paletteBits);
          for (int i = 0; i < count; ++i) {
            out[(outPos++)] = (byte) value;
          }
      }
    }

  }

  /**
   * Bits are taken least significant first, from byte and value alike. With byte 0b10110010 and
   * bitPos 1, reading 3 bits gets 1, 0, 0, which gives 1. If fewer bits remain than asked, it
   * returns 0 and bitPos does not move.
   */
  public static int readBits(byte[] buffer, int count) {
    int rvalue = 0;
    int cval = 0;
    if ((buffer.length << 3) - bitPos < count)
      return 0;
    for (int i = 0; i < count; ++i) {
      int j = bitPos & 0x7;
      if (i == 0 || j == 0) {
        cval = buffer[(bitPos >> 3)] & 0xFF;
      }
      rvalue |= (cval & 1 << j) >> j << i;
      ++bitPos;
    }
    return rvalue;
  }

  // 4-bit groups, each followed by a continuation bit
  public static int readVarUint(byte[] b) {
    int value = 0;
    int byteNum = 0;
    int digits = 0;
    do {
      int digit = readBits(b, 4);
      value |= digit << byteNum;
      byteNum += 4;
    } while (readBits(b, 1) == 1);
    return value;
  }

  /**
   * location marks the end: the length bytes just before it are summed, which lets callers pass
   * the index they have just written up to. It is standard reflected CRC-32, starting at all ones
   * with a final inversion.
   */
  public static int crc32(byte[] buffer, int location, int length) {
    int crc = -1;
    location -= length;
    for (int i = 0; i < length; ++i) {
      crc = crcTable[((crc ^ buffer[(i + location)]) & 0xFF)] ^ crc >>> 8;
    }
    return crc ^ -1;
  }

  public static void initCrcTable() {
    crcTable = new int[256];
    // Builds the usual byte-wise table for the reflected CRC-32 polynomial, one entry per byte
    // value after 8 shift steps.
    for (int n = 0; n <= 255; ++n) {
      int c = n;
      int k = 0;
      while (k < 8) {
        if ((c & 0x1) == 1)
          c = 0xEDB88320 ^ c >>> 1;
        else
          c >>>= 1;
        ++k;
      }
      crcTable[n] = c;
    }
  }

  /**
   * Same end-based range as crc32. The two sums are taken modulo 65521 at each step, so they never
   * overflow, and s2 goes in the upper 16 bits.
   */
  public static int adler32(byte[] buffer, int location, int length) {
    int s1 = 1;
    int s2 = 0;
    location -= length;
    for (int i = location; i < location + length; ++i) {
      s1 = (s1 + (buffer[i] & 0xFF)) % 65521;
      s2 = (s2 + s1) % 65521;
    }
    return (s2 << 16) + s1;
  }

  public static Image createPngImage(int width, int height, int bitdepth, byte[] buf, int buflen, byte[] palette, int mode) {
    // Bytes per row, rounded up: width 10 at 4 bits gives (40 + 7) >> 3 = 5.
    int pitch = width * bitdepth + 7 >> 3;
    // Mode bit 1 means buf already holds buflen bytes of compressed image data. Otherwise each row
    // gets a filter byte of 0 in front, giving (pitch + 1) * height.
    int dataLength = ((mode & 0x1) != 0) ? buflen : (pitch + 1) * height;
    // The 80 fixed bytes cover the 29-byte header, the palette chunk's length, type and CRC, the
    // data chunk's length, type and CRC, the 11 bytes of zlib framing and the 12-byte trailer.
    // Transparency adds 13.
    byte[] bts = new byte[80 + dataLength + palette.length + (((mode & 0x4) != 0) ? 13 : 0)];
    System.arraycopy(midlet.pngHeader, 0, bts, 0, 29);
    // Only the low 16 bits of width and height are written into the copied header, and bit depth
    // goes at byte 24.
    bts[18] = (byte) (width >> 8);
    bts[19] = (byte) width;
    bts[22] = (byte) (height >> 8);
    bts[23] = (byte) height;
    bts[24] = (byte) bitdepth;
    // CRC over bytes 12 to 28, the header chunk's type and data, written right after them.
    int index = writeBigEndianInt(bts, 29, crc32(bts, 29, 17));
    index = writeBigEndianInt(bts, index, palette.length);
    index = writeBigEndianInt(bts, index, 1347179589);
    System.arraycopy(palette, 0, bts, index, palette.length);
    index += palette.length;
    // The palette chunk's CRC covers its 4-byte type plus the palette bytes just copied.
    index = writeBigEndianInt(bts, index, crc32(bts, index, palette.length + 4));
    if ((mode & 0x4) != 0) {
      System.arraycopy(midlet.pngTransparency, 0, bts, index, 13);
      index += 13;
    }
    if ((mode & 0x1) != 0) {
      index = writeBigEndianInt(bts, index, buflen);
      index = writeBigEndianInt(bts, index, 1229209940);
      System.arraycopy(buf, 0, bts, index, buflen);
      index += buflen;
      index = writeBigEndianInt(bts, index, crc32(bts, index, 4 + dataLength));
    } else {
      // Chunk length is the data plus 11: 2 zlib header bytes, 5 stored-block header bytes and the
      // 4-byte Adler-32.
      index = writeBigEndianInt(bts, index, dataLength + 11);
      index = writeBigEndianInt(bts, index, 1229209940);
      // zlib header followed by a single stored (uncompressed) deflate block
      bts[(index++)] = 120;
      bts[(index++)] = -38;
      bts[(index++)] = 1;
      // The stored block's length and its ones' complement are written little-endian in 16 bits,
      // so dataLength has to fit in 65535.
      bts[(index++)] = (byte) dataLength;
      bts[(index++)] = (byte) (dataLength >> 8);
      bts[(index++)] = (byte) (dataLength ^ 0xFFFFFFFF);
      bts[(index++)] = (byte) ((dataLength ^ 0xFFFFFFFF) >> 8);
      for (int i = 0; i < height; ++i) {
        bts[(index++)] = 0;
        System.arraycopy(buf, i * pitch, bts, index, pitch);
        index += pitch;
      }
      // Adler-32 covers only the uncompressed rows. The chunk CRC then covers the type, the zlib
      // framing, the rows and the Adler value: 15 + dataLength bytes.
      index = writeBigEndianInt(bts, index, adler32(bts, index, dataLength));
      index = writeBigEndianInt(bts, index, crc32(bts, index, 15 + dataLength));
    }
    System.arraycopy(midlet.pngEnd, 0, bts, index, 12);
    return Image.createImage(bts, 0, bts.length);
  }

  public static int writeBigEndianInt(byte[] buffer, int offset, int value) {
    buffer[(offset++)] = (byte) (value >> 24);
    buffer[(offset++)] = (byte) (value >> 16);
    buffer[(offset++)] = (byte) (value >> 8);
    buffer[(offset++)] = (byte) value;
    return offset;
  }

  /**
   * Reads a 16-bit count followed by that many big-endian 16-bit characters.
   */
  public static char[] readChars(int address) {
    seekTo(address);
    char[] chars = new char[readUnsignedShort()];
    for (int i = 0; i < chars.length; ++i) {
      chars[i] = (char) readUnsignedShort();
    }
    return chars;
  }

  public static int[] readPackedIntArray(int address, boolean littleEndian) {
    int[] intArray = null;
    byte[] data = null;
    // The high 16 bits of the address give the byte length: readBytes passes the same address as
    // start and end, so the length reduces to address >> 16.
    data = readBytes(address);
    int offset = 1;
    // Byte 0 is skipped, and byte 1 gives the bits per value, read as whole bytes in the chosen
    // order.
    int numBits = toUnsigned(data[(offset++)]);
    // The element count comes from the byte count after the two header bytes, shifted by
    // numBits >> 4. For example, 16-bit values halve it.
    int numInts = (data.length - 2) >> (numBits >> 4);
    intArray = new int[numInts];
    for (int i = 0; i < intArray.length; ++i) {
      if (!littleEndian)
        for (int bitOffset = numBits - 8; bitOffset >= 0; bitOffset -= 8)
          intArray[i] |= toUnsigned(data[(offset++)]) << bitOffset;
      else
        for (int bitOffset = 0; bitOffset < numBits; bitOffset += 8)
          intArray[i] |= toUnsigned(data[(offset++)]) << bitOffset;
    }
    data = null;
    System.gc();
    return intArray;
  }

  public static int[] readIntArray(int address) {
    return readPackedIntArray(address, false);
  }

  public static byte[] readBytes(int address) {
    return readBytesRange(address, address);
  }

  public static int readUnsignedShort() {
    return (readUnsignedByte() << 8) + readUnsignedByte();
  }

  /**
   * Reads from the loaded file when midlet.buffer is set, otherwise from the open stream.
   * midlet.mode counts the position either way. A -1 at the end of the stream comes back as 255.
   */
  public static int readUnsignedByte() {
    int val = 0;
    if (midlet.buffer != null)
      val = midlet.buffer[(midlet.mode++)];
    else {
      try {
        val = midlet.input.read();
        ++midlet.mode;
      } catch (Exception ex) {
      }
    }
    return 255 & val;
  }

  public static byte[] readBytesFully(int len) {
    byte[] bytes = new byte[len];
    if (midlet.buffer != null) {
      // No bounds check is made on the in-memory copy, so reading past the buffer throws out of
      // the method.
      System.arraycopy(midlet.buffer, midlet.mode, bytes, 0, len);
      midlet.mode += len;
    } else {
      try {
        int read = 0;
        int partialTotal = 0;
        while ((partialTotal != bytes.length) && (read != -1)) {
          partialTotal += (read = midlet.input.read(bytes, partialTotal, bytes.length - partialTotal));
        }

        midlet.mode += len;
      } catch (Exception ex) {
      }
    }
    return bytes;
  }

  // Addresses are in 4-byte units; the upper 16 bits of the end address add extra bytes.
  public static byte[] readBytesRange(int start, int end) {
    int position = (start & 0xFFFF) << 2;
    // Start and end addresses count 4-byte units in their low 16 bits, plus a byte count in the
    // end's high 16 bits. Start 3 and end 0x00020005 give position 12 and length 20 + 2 - 12 = 10.
    int length = ((end & 0xFFFF) << 2) + (end >> 16) - position;
    byte[] bt = new byte[length];
    if (midlet.buffer != null) {
      System.arraycopy(midlet.buffer, position, bt, 0, length);
      midlet.mode = position + length;
    } else {
      seekTo(start);
      int read = 0;
      int partialtotal = 0;
      try {
        while ((partialtotal != bt.length) && (read != -1)) {
          partialtotal += (read = midlet.input.read(bt, partialtotal, bt.length - partialtotal));
        }
        midlet.mode += length;
      } catch (Exception ex) {
      }
    }
    return bt;
  }

  public static void seekTo(int address) {
    // Addresses count 4-byte units in their low 16 bits: address 5 seeks to byte 20.
    int bytesToSkip = (address & 0xFFFF) << 2;
    if (midlet.buffer != null) {
      midlet.mode = bytesToSkip;
    } else
      try {
        // The stream can only move forward. A backward target calls openResource with state bit 1
        // and skips the absolute count, while a forward one skips only the difference from the
        // current position.
        if (bytesToSkip < midlet.mode) {
          openResource(midlet.selected, 1);
        } else {
          bytesToSkip -= midlet.mode;
        }
        midlet.input.skip(bytesToSkip);
        midlet.mode += bytesToSkip;
      } catch (Exception ex) {
      }
  }

  public static final void clearResource() {
  }

  // Low 4 bits select the resource file, the remaining bits give its size.
  public static int openResource(int resource, int state) {
    if (resource < 0)
      return 0;
    // For example, 0x1233 opens "3.res" and loads 0x123 = 291 bytes.
    int selected = resource & 0xF;
    int resid = resource >> 4;
    String filename = new StringBuffer().append(selected).append(".res").toString();
    System.gc();
    try {
      // The file is loaded only when another one is selected or state bit 1 forces it. The whole
      // file is read into midlet.buffer, the stream is closed and the position is reset to 0.
      if ((midlet.selected != selected) || ((state & 0x1) != 0)) {
        clearResource();
        System.gc();
        midlet.input = CalraRel.getResourceAsStream(midlet.instance.getClass(), filename, "bw");
        midlet.selected = selected;
        midlet.mode = 0;
        midlet.buffer = new byte[resid];
        int read = 0;
        int partialTotal = 0;
        while ((partialTotal != midlet.buffer.length) && (read != -1))
          partialTotal += (read = midlet.input.read(midlet.buffer, partialTotal, midlet.buffer.length - partialTotal));
        midlet.input.close();
        midlet.input = null;
      }
    } catch (Exception ex) {
    }

    // Always 0; read failures are absorbed, leaving whatever was read so far.
    return 0;
  }

  public static final int toUnsigned(byte b) {
    return 255 & b;
  }

  /**
   * Records a request for the loader side to act on: state 1 with requestMode 2.
   */
  public static synchronized void setUserId(String uid) {
    userId = uid;
    state = 1;
    requestMode = 2;
  }

  /**
   * The country argument is stored in userId and the last argument in userName, with requestMode
   * 1.
   */
  public static synchronized void setPendingScore(int aScore, String aName, String aCountry, String aUid) {
    playerName = aName;
    score = aScore;
    userId = aCountry;
    userName = aUid;
    state = 1;
    requestMode = 1;
  }

  /**
   * Sends the common header, then the command, game id, name and country, with null strings sent
   * as empty. Returns the server code, or -1 on failure, including a non-200 reply where
   * readResponse returns null.
   */
  public static int submitHighScore(int gameId, String name, String country, StringBuffer message) {
    HttpConnection hc = null;
    DataInputStream dis = null;
    DataOutputStream dos = null;
    int responseCode = -1;
    try {
      hc = openConnection();
      dos = openPostStream(hc, 1);
      dos.writeUTF("addHighScore");
      dos.writeInt(gameId);
      dos.writeUTF((name == null) ? "" : name);
      dos.writeUTF((country == null) ? "" : country);
      dis = readResponse(hc);
      responseCode = dis.readInt();
      if (message != null) {
        message.append(dis.readUTF());
      }
    } catch (Exception ex) {
    } finally {
      if (dos != null) {
        try {
          dos.close();
        } catch (IOException iOException) {
        }
      }
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException iOException) {
        }
      }
      if (hc != null) {
        try {
          hc.close();
        } catch (IOException iOException) {
        }
      }
    }

    return responseCode;
  }

  /**
   * On success, the returned stream sits just after the response code, and the caller reads the
   * rest and closes it. Null means an error or a negative code.
   */
  public static DataInputStream fetchHighScore(int count, int startFrom, String country) {
    HttpConnection hc = null;
    DataInputStream dis = null;
    DataOutputStream dos = null;
    try {
      hc = openConnection();
      dos = openPostStream(hc, 1);
      dos.writeUTF("getHighScore");
      dos.writeInt(count);
      dos.writeInt(startFrom);
      dos.writeUTF((country == null) ? "" : country);
      dis = readResponse(hc);
      int responseCode = dis.readInt();
      if (responseCode < 0) {
        dis.close();
        dis = null;
      }
    } catch (Exception ex) {
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException iOException2) {
        }
      }
      dis = null;
    } finally {
      if (dos != null) {
        try {
          dos.close();
        } catch (IOException iOException1) {
        }
      }
      if (hc != null) {
        try {
          hc.close();
        } catch (IOException iOException) {
        }
      }
    }

    return dis;
  }

  /**
   * Returns the server code, or 0 if anything fails.
   */
  public static int setUserProperty(String name, String value) {
    HttpConnection hc = null;
    DataInputStream dis = null;
    DataOutputStream dos = null;
    int responseCode = 0;
    try {
      hc = openConnection();
      dos = openPostStream(hc, 1);
      dos.writeUTF("SetUserProp");
      dos.writeUTF(name);
      dos.writeUTF(value);
      dis = readResponse(hc);
      responseCode = dis.readInt();
    } catch (Exception exa) {
    } finally {
      if (dos != null) {
        try {
          dos.close();
        } catch (IOException iOException) {
        }
      }
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException iOException1) {
        }
      }
      if (hc != null) {
        try {
          hc.close();
        } catch (IOException iOException2) {
        }
      }
    }

    return responseCode;
  }

  public static int getGameId() {
    int gameId = -1;
    try {
      // The game id comes from the application property; -1 means it is missing or not a number.
      String s = app.getAppProperty("UNITYGAMEID");
      if (s != null)
        gameId = Integer.parseInt(s.trim());
    } catch (Exception ex) {
      gameId = -1;
    }
    return gameId;
  }

  // Returns null unless the server answered with HTTP 200; skips the response header.
  public static DataInputStream readResponse(HttpConnection hc) throws IOException {
    // When getResponseCode throws, the code stays 0 and null is returned as for any non-200
    // status.
    int element = 0;
    DataInputStream dis = null;
    int responseCode = 0;
    try {
      responseCode = hc.getResponseCode();
    } catch (IOException e) {
    }
    if (responseCode == 200) {
      dis = hc.openDataInputStream();
      try {
        // Skips a response header of an int, a string and an int, so callers start at the payload.
        dis.readInt();
        dis.readUTF();
        dis.readInt();
      } catch (IOException e) {
        dis.close();
        throw e;
      }
    }
    return dis;
  }

  public static DataOutputStream openPostStream(HttpConnection hc, int numOfBlocks) throws IOException {
    hc.setRequestMethod("POST");
    hc.setRequestProperty("content-type", "*/*");
    hc.setRequestProperty("accept", "*/*");
    DataOutputStream dos = new DataOutputStream(hc.openOutputStream());
    // The user id is read from the property named by UNITYUSERTAG if present, otherwise from
    // UNITYUSERID. A missing property makes trim throw.
    String proto_const = "UNITYUSERID";
    if (app.getAppProperty("UNITYUSERTAG") != null) {
      proto_const = app.getAppProperty("UNITYUSERTAG").trim();
    }
    // Order of the request header: a fixed int, user id, device id, game id, language and block
    // count. The server reads the command that the caller writes next.
    dos.writeInt(60005);

    dos.writeUTF((app.getAppProperty(proto_const)).trim());

    dos.writeInt(Integer.parseInt((app.getAppProperty("UNITYDEVICEID")).trim()));
    dos.writeInt(getGameId());
    dos.writeUTF(language);
    dos.writeInt(numOfBlocks);
    return dos;
  }

  public static HttpConnection openConnection() throws IOException {
    // The server address is the trimmed UNITYENTRYPOINT property.
    return (HttpConnection) Connector.open((app.getAppProperty("UNITYENTRYPOINT")).trim());
  }

  public static boolean initAndStart(midlet app) {
    GameUtils.app = app;
    // Without UNITYDEPLOYED, it returns false after setting app, and language stays unset.
    // UNITYLANGUAGE must exist once deployed.
    if (GameUtils.app.getAppProperty("UNITYDEPLOYED") == null)
      return false;
    language = GameUtils.app.getAppProperty("UNITYLANGUAGE").trim();

    requestMode = 0;
    lastResourceId = -1;
    // Starts a new thread running the midlet. requestMode is reset first, so no stale request is
    // seen.
    midlet.loader = new Thread(GameUtils.app);
    midlet.loader.start();
    return true;
  }

  public static void staticClinitSuperClone() {

    CalraRel.classLoaded("bw");
  }

  /**
   * Resets every static to its default. crcTable becomes null, so initCrcTable has to run again
   * before any CRC or PNG work. lastResourceId ends as 0 here, not the -1 set by initAndStart.
   */
  public static void staticSuperCleaningRoutine() {

    bitPos = 0;

    crcTable = null;

    requestMode = 0;

    userId = null;

    userName = null;

    score = 0;

    state = 0;

    playerName = null;

    lastResourceId = 0;

    intCache = null;

    stringCache = null;

    intBuffer = null;

    stringBuffer = null;

    app = null;

    language = null;
  }
}
