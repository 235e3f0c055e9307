/*
 * Builds a perspective track view as a list of draw records, keeps three sorted records per slot,
 * tracks held keys as bits, and turns stored values into display text. renderScanline fills
 * midlet.intBuffer from scrollY downwards and writes a header at bufferEnd. paintOverlay hands
 * activeBuffer to GameUtils.drawList. pushRecord writes into the static cellTable and state
 * arrays, and formatValue reads them back. KEYPRESSED sets bits in idleCounter and KEYRELEASED
 * clears them. All text comes from midlet.chars as runs whose first char holds the length.
 */
package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import calrarel.CalraRel;

public class Game2 extends com.hellomoto.fullscreen.c {
    public int width;
    public int height;
    public int scrollY;
    public int pendingCount;
    public long frameElapsed;
    public int[] activeBuffer;
    public int[] bufferB;
    public int bufferEnd;
    public int gaugeSprite;
    public int baseY;
    public int frame;
    public int drawOrder;
    public int[] bonusTable;
    public int curveIndex;
    public static int loaded;
    public static int baseOffset;
    public static int sourcePos;
    public static boolean active;
    public static boolean ghostsPending;
    public int cursorValue;
    public int bitsLeft;
    public int bitPos;
    public int scratchValue;
    public boolean debugOverlay;
    public long elapsedTime;
    public int currentTrack;
    public int[] keyBuffer;
    public static int[] auxStringOffsets;
    public static int[] levelNameOffsets;
    public static int[] markerData;
    public static int[] curvePoints;
    /**
     * Shared game values indexed by fixed positions. For example, 5 and 61 choose which name and
     * record entries pushRecord and formatValue use, and 58 collects flag bits.
     */
    public static int[] state;
    /**
     * Record storage in blocks of 24 ints per slot: three records of 8 ints each. Entries 0-5 are
     * name chars, 6 is a level index and 7 is the sort value, kept ascending within a slot.
     */
    public static int[] cellTable;
    public static short[][] ghostCache;
    public static short[] ghostTrace;
    public static Font font;
    /**
     * Bit set of held inputs. Bits 1, 2, 4 and 8 follow the 4, 6, 2 and 8 keys (LEFT, RIGHT, UP,
     * DOWN); 64 and 32 come from fire-type keys, and 128 from a key sequence.
     */
    public static int idleCounter;
    public static int[] scaleTable;
    public static int[] offsetTable;
    public static int[] ampTable;
    public static int[] gainTable;
    public static int[] depthSteps;
    public static int[] flags;
    public static int[] detailTable;
    public static short[] ghostData;
    public static int mode;
    public static String fallbackText;
    public static int[] nameOffsets;

    /**
     * Inserts value into the slot's three records, which are sorted smallest first, and returns
     * the position used (0-2) or -1 if it is not smaller than any of them. The test is strict, so
     * a tie lands after the existing record.
     */
    public final int pushRecord(int slot, int value) {
        int v = value;
        // The slot's block starts 24 ints in; target then steps 8 per record in the loop below.
        int target = slot * 8 * 3;
        // Name parts start at 46 + 6*state[61], or at 36 when state[5] is 0. When state[61] is 0
        // this matches the start formatValue case 300 uses.
        int base = 3 + state[61] * 6 + 43;
        if (state[5] == 0) base = 36;
        int difficulty = 3 + state[61];
        for (int bubble = 0; bubble < 3; bubble++) {
            if (v < cellTable[target + 7]) {
                active = true;
                int insertPos = bubble;
                if (slot == 12 && bubble == 0) {
                    state[58] = state[58] | 128;
                }
                // Shifts the records below the insert point down by one, dropping the last. i
                // starts at the slot's third record whatever bubble is. For example, with bubble 1
                // only record 1 is copied into record 2.
                for (int i = target + (3 - bubble) * 8 - 8; i > target; i -= 8) {
                    for (int j = 0; j < 8; j++) {
                        cellTable[i + j] = cellTable[i - (8 - j)];
                    }
                }
                // readString never returns an empty string, so charAt(0) always has a char to
                // take.
                cellTable[target + 0] = Game2.readString(detailTable[17 + state[base + 0]]).charAt(0);
                cellTable[target + 1] = Game2.readString(detailTable[17 + state[base + 1]]).charAt(0);
                cellTable[target + 2] = Game2.readString(detailTable[17 + state[base + 2]]).charAt(0);
                cellTable[target + 3] = Game2.readString(detailTable[17 + state[base + 3]]).charAt(0);
                cellTable[target + 4] = Game2.readString(detailTable[17 + state[base + 4]]).charAt(0);
                cellTable[target + 5] = Game2.readString(detailTable[17 + state[base + 5]]).charAt(0);
                cellTable[target + 6] = state[difficulty];
                cellTable[target + 7] = v;
                if (slot < 12) {
                    ghostTrace[0] = (short) cursorValue;
                    if (bubble == 0) {
                        ghostsPending = true;
                        // Stores the ghostTrace array reference itself, so later writes to
                        // ghostTrace show through ghostCache[slot].
                        ghostCache[slot] = ghostTrace;
                    }
                }
                return insertPos;
            }
            target += 8;
        }
        return -1;
    }

    /**
     * Walks the track ahead one step at a time, using 8.8 fixed-point position and curvature. For
     * each visible row it pushes a 10-int segment record, and every 64 steps it pushes 14-int
     * sprite records. The walk ends when the curvature index leaves ±255, after 38 rows, or once
     * amp drops to 16 or below.
     */
    public final void renderScanline(int startX, byte[] stepFactors, int pos1, int count1, byte[] terrain, int pos2, int count2, int tintCol, int tintRow) {
        int xCoordinate = 0;
        if (midlet.dirty) {
            elapsedTime = System.currentTimeMillis();
        }
        int writePos = scrollY;
        int curvePos = curveIndex;
        int[] drawBuffer = midlet.intBuffer;
        int[] sinetable = scaleTable;
        // xCount is the absolute step number, 64 steps per row of tintRow. xLimit holds the next
        // step, scaled by 256, at which a row is emitted, so the first step always emits one.
        int xCount = (tintRow << 6) + tintCol;
        int xLimit = xCount << 8;
        int depthAcc = 0;
        int curY = 0;
        int amp = 256;
        int gain = 65536;
        int perspectiveLevel = 0;
        if (mode == 0) {
            baseY = height - 1;
        } else {
            baseY = 117 + baseOffset;
        }
        int terrainIdx = pos2;
        int stepIdx = pos1;
        int terrainCount = count2;
        int stepCount = count1;
        int depthRemainder = 0;
        int offset2 = stepFactors[stepIdx + 1];
        int terrainLength = terrain[terrainIdx + 1];
        int stepLength = stepFactors[stepIdx + 0];
        // The per-step curvature increment is a 16-bit value: the low byte at offset 3 goes
        // through toUnsigned, and the byte at offset 4 is shifted up by 8.
        int posInc = Game2.toUnsigned(terrain[terrainIdx + 3]) | terrain[terrainIdx + 3 + 1] << 8;
        int posOld = 0;
        while (true) {
            int pos = posOld >> 8;

            // Out-of-range values would index past scaleTable, which is read here with the sign
            // handled by hand.
            if (pos < 256 && pos > -256) {
                if (pos < 0) {
                    curY -= sinetable[-pos];
                } else {
                    curY += sinetable[pos];
                }
                if (xCount >= xLimit >> 8) {
                    int yDepth;
                    if (perspectiveLevel > 0) {
                        // Depth builds up in 1/1024 units with the remainder carried over. For
                        // example, remainder 0 and depthAcc 1500 give yDepth 1 and carry 476, and
                        // the increment below makes it 2. The first row always gets 1.
                        int tmpAcc = depthRemainder + depthAcc;
                        yDepth = tmpAcc >> 10;
                        depthRemainder = tmpAcc - (yDepth << 10);
                    } else yDepth = 0;
                    if (yDepth < 0) {
                        yDepth = 0;
                    } else {
                        yDepth++;
                    }
                    baseY -= yDepth;
                    perspectiveLevel++;
                    if (perspectiveLevel >= 38) {
                        break;
                    }
                    // Despite the name, this is the horizontal centre scaled by 256: width<<7 is
                    // half the width times 256, plus a frame term and the curvature term scaled by
                    // the current amp and gain.
                    int yCoordinate = (width << 7) + ((frame * amp) >> 8) + ((gain * curY) >> 8);
                    // Records are pushed onto the draw list from its end downwards
                    drawBuffer[writePos--] = drawOrder;
                    drawBuffer[writePos--] = markerData[(terrain[terrainIdx + 0] << 4) + ((xCount >> 1) & 15)];
                    drawBuffer[writePos--] = yDepth;
                    drawBuffer[writePos--] = 0;
                    drawBuffer[writePos--] = 0;
                    drawBuffer[writePos--] = 1;
                    drawBuffer[writePos--] = perspectiveLevel;
                    drawBuffer[writePos--] = baseY;
                    drawBuffer[writePos--] = yCoordinate;
                    drawBuffer[writePos--] = 655648;
                    xCoordinate = yCoordinate >> 8;
                    // Each row moves the next emission point further on by depthSteps, and takes
                    // the scale factors for the following rows from the tables at the new level.
                    xLimit += depthSteps[perspectiveLevel];
                    amp = ampTable[perspectiveLevel];
                    gain = gainTable[perspectiveLevel];
                }
                // When the step matches bitPos, updates in place the record already at
                // gaugeSprite. Its position comes from the current row: x is centred using the
                // width in entry 10 and shifted by bitsLeft scaled by amp, and y sits the height
                // in entry 11 above baseY.
                if (ghostData != null && bitPos == xCount) {
                    drawBuffer[gaugeSprite + 7] = flags[perspectiveLevel];
                    drawBuffer[gaugeSprite + 4] = 1;
                    drawBuffer[gaugeSprite + 2] = baseY - drawBuffer[gaugeSprite + 11];
                    drawBuffer[gaugeSprite + 1] = xCoordinate - (drawBuffer[gaugeSprite + 10] >> 1) - (bitsLeft * amp >> 12);
                }
                posOld += posInc;
                depthAcc += offset2;
                xCount++;
                // Once per 64 steps, sprites are placed and the segment counters move on.
                if ((xCount & 63) == 0) {
                    // curvePoints is read in groups of four: the block number, a bonusTable row, a
                    // sideways offset and one entry that is skipped. It wraps to 0 and stops at
                    // the end of the array.
                    while (curvePoints[curvePos] == xCount >> 6) {
                        curvePos++;
                        int r = curvePoints[curvePos++] << 2;
                        drawBuffer[writePos--] = bonusTable[r + 2];
                        drawBuffer[writePos--] = 8;
                        drawBuffer[writePos--] = bonusTable[r + 1];
                        drawBuffer[writePos--] = bonusTable[r + 0];
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = flags[perspectiveLevel];
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = 1;
                        drawBuffer[writePos--] = 0;
                        drawBuffer[writePos--] = baseY - bonusTable[r + 1];
                        int k = curvePoints[curvePos++];
                        drawBuffer[writePos--] = xCoordinate - (bonusTable[r + 0] >> 1) - (k * amp >> 8);
                        drawBuffer[writePos--] = 917761;
                        curvePos++;
                        if (curvePos >= curvePoints.length) {
                            curvePos = 0;
                            break;
                        }
                    }
                    // Terrain entries 5 and 6 are 1-based bonusTable rows (0 means none) for
                    // sprites drawn 126 units left and right of centre, scaled by amp. Rows are 4
                    // ints wide, and entry 2 must be positive for the sprite to be drawn.
                    int i14 = terrain[terrainIdx + 5];
                    if (i14 > 0) {
                        i14--;
                        i14 <<= 2;
                        if (bonusTable[i14 + 2] > 0) {
                            drawBuffer[writePos--] = bonusTable[i14 + 2];
                            drawBuffer[writePos--] = 8;
                            drawBuffer[writePos--] = bonusTable[i14 + 1];
                            drawBuffer[writePos--] = bonusTable[i14 + 0];
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = flags[perspectiveLevel];
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 1;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = baseY - bonusTable[i14 + 1];
                            drawBuffer[writePos--] = xCoordinate - (bonusTable[i14 + 0] >> 1) - ((126 * amp) >> 8);
                            drawBuffer[writePos--] = 917761;
                        }
                    }
                    int k = terrain[terrainIdx + 6];
                    if (k > 0) {
                        k--;
                        k <<= 2;
                        if (bonusTable[k + 2] > 0) {
                            drawBuffer[writePos--] = bonusTable[k + 2];
                            drawBuffer[writePos--] = 8;
                            drawBuffer[writePos--] = bonusTable[k + 1];
                            drawBuffer[writePos--] = bonusTable[k + 0];
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = flags[perspectiveLevel];
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = 1;
                            drawBuffer[writePos--] = 0;
                            drawBuffer[writePos--] = baseY - bonusTable[k + 1];
                            drawBuffer[writePos--] = (xCoordinate - (bonusTable[k + 0] >> 1) + ((126 * amp) >> 8));
                            drawBuffer[writePos--] = 917761;
                        }
                    }
                    k = terrain[terrainIdx + 6];
                    stepCount++;
                    // stepFactors is made of 3-byte records and terrain of 9-byte records. When a
                    // record's length runs out, entry 2 or entry 8 gives the index of the next
                    // record, which allows chains and loops.
                    if (stepCount >= stepLength) {
                        stepIdx = 3 * stepFactors[stepIdx + 2];
                        stepCount = 0;
                        stepLength = stepFactors[stepIdx + 0];
                        offset2 = stepFactors[stepIdx + 1];
                    }
                    terrainCount++;
                    if (terrainCount >= terrainLength) {
                        terrainIdx = 9 * terrain[terrainIdx + 8];
                        terrainCount = 0;
                        terrainLength = terrain[terrainIdx + 1];
                        posInc = Game2.toUnsigned(terrain[terrainIdx + 3]) | terrain[terrainIdx + 3 + 1] << 8;
                    }
                }
                if (amp > 16) {
                    continue;
                }
                break;
            }
            break;
        }
        // The header at bufferEnd is only written if there is room. Its entry 7 is the number of
        // ints from bufferEnd up to the last one written.
        if (writePos > bufferEnd) {
            drawBuffer[bufferEnd] = 327936;
            drawBuffer[bufferEnd + 5] = 0;
            drawBuffer[bufferEnd + 7] = writePos - bufferEnd + 1;
        } else CalraRel.out.println(new StringBuffer().append("UH-OH! ").append(writePos).append(", ").append(bufferEnd).toString());

        // When midlet.dirty is set, elapsedTime ends up holding this call's duration, which the
        // debug overlay shows.
        if (midlet.dirty) {
            elapsedTime = System.currentTimeMillis() - elapsedTime;
            return;
        }
    }

    /**
     * The star key (42) restarts the three-key sequence. Any other key is stored in keyBuffer, and
     * after every third key the sequence is checked against 9-4-6, 3-9-7 and 2-5-5, each of which
     * sets its own flag bits.
     */
    public void KEYRELEASED(int keycode) {
        if (keycode == 42) {
            currentTrack = 0;
        } else if (currentTrack >= 0) {
            keyBuffer[currentTrack] = keycode;
            currentTrack++;
            if (currentTrack >= 3) {
                currentTrack = 0;
            }
            if (currentTrack == 0) {
                if (keyBuffer[0] == 57 && keyBuffer[1] == 52 && keyBuffer[2] == 54) {
                    idleCounter = idleCounter | 128;
                } else if (keyBuffer[0] == 51 && keyBuffer[1] == 57 && keyBuffer[2] == 55) {
                    state[58] = state[58] | 16;
                } else if (keyBuffer[0] == 50 && keyBuffer[1] == 53 && keyBuffer[2] == 53) {
                    state[58] = state[58] | 2 | 4 | 8;
                }
            }
        }
        // Releasing a key clears its bit: -2, -3, -5, -9 and -65 are the complements of 1, 2, 4, 8
        // and 64. Bit 32, which key 21 may set, is never cleared here.
        switch (keycode) {
            case 21:
                idleCounter = idleCounter & -65;
                break;
            case 50:
                idleCounter = idleCounter & -5;
                break;
            case 52:
                idleCounter = idleCounter & -2;
                break;
            case 54:
                idleCounter = idleCounter & -3;
                break;
            case 56:
                idleCounter = idleCounter & -9;
                break;
            case 53:
                idleCounter = idleCounter & -65;
                break;
            case 42:
                debugOverlay = false;
        }

        // Game actions are matched too (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A 9), so
        // devices without a numeric keypad clear the same bits.
        switch (getGameAction(keycode)) {
            case 8:
            case 9:
                idleCounter = idleCounter & -65;
                break;
            case 2:
                idleCounter = idleCounter & -2;
                break;
            case 5:
                idleCounter = idleCounter & -3;
                break;
            case 1:
                idleCounter = idleCounter & -5;
                break;
            case 6:
                idleCounter = idleCounter & -9;
        }

    }

    public void KEYPRESSED(int keycode) {
        // Each direction sets its own bit and clears the opposite one. For example, key 4 clears 2
        // and sets 1, so LEFT and RIGHT are never both held.
        switch (keycode) {
            case 21:
                if (loaded == 1) {
                    idleCounter = idleCounter | 64;
                } else {
                    idleCounter = idleCounter | 32;
                }
                break;
            case 50:
                idleCounter = idleCounter & -9 | 4;
                break;
            case 52:
                idleCounter = idleCounter & -3 | 1;
                break;
            case 54:
                idleCounter = idleCounter & -2 | 2;
                break;
            case 56:
                idleCounter = idleCounter & -5 | 8;
                break;
            case 53:
                idleCounter = idleCounter | 64;
                break;
            case 42:
                // The debug overlay can only be toggled when midlet.dirty is set.
                if (!midlet.dirty) break;
                debugOverlay = !debugOverlay;
                break;
            case 49:
                // Key 1 only resets these state entries once midlet.recordsReady is true.
                if (midlet.recordsReady) {
                    state[8] = 1;
                    state[7] = 3;
                    state[9] = 2;
                    state[30] = 0;
                }
                break;
        }
        switch (getGameAction(keycode)) {
            case 8:
                idleCounter = idleCounter | 64;
                return;
            case 9:
                idleCounter = idleCounter | 64;
                return;
            case 2:
                idleCounter = idleCounter & -3 | 1;
                return;
            case 5:
                idleCounter = idleCounter & -2 | 2;
                return;
            case 1:
                idleCounter = idleCounter & -9 | 4;
                return;
            case 6:
                idleCounter = idleCounter & -5 | 8;
                return;
        }

    }

    public void paint(Graphics g) {
        paintOverlay(g);
    }

    /**
     * Paints the frame and then the draw list. In dirty mode it also times the paint, and with
     * debugOverlay set draws the timings and memory use in white, centred horizontally (anchor 17
     * is HCENTER|TOP).
     */
    public final void paintOverlay(Graphics g) {
        long t = System.currentTimeMillis();
        onPaint(g);
        g.setFont(font);
        GameUtils.drawList(g, activeBuffer);
        if (midlet.dirty) {
            t = System.currentTimeMillis() - t;
            if (debugOverlay) {
                g.setColor(16777215);
                g.drawString(new StringBuffer().append("t:").append(frameElapsed).append(" f: ").append(t).append(", c: ").append(elapsedTime).toString(), width >> 1, 35, 17);
                g.drawString(new StringBuffer().append(Runtime.getRuntime().freeMemory()).append(" / ").append(Runtime.getRuntime().totalMemory()).toString(), width >> 1, 50, 17);
            }
        }
    }

    /**
     * Maps a display index to text. Low indexes read state directly, the 256-266 range reads the
     * record block at sourcePos, and 300-400 build names. Anything unlisted shows state[index] +
     * 1.
     */
    public static String formatValue(int index) {
        int slot = sourcePos;
        String s = null;
        // 302 becomes 300 or 301 depending on state[61].
        if (index == 302) {
            index = 300 + state[61];
        }
        switch (index) {
            case 2:
            case 7:
                // A length-prefixed name from midlet.chars: the char at the offset holds the
                // length and the text follows it.
                s = new String(midlet.chars, nameOffsets[state[index]] + 1, midlet.chars[nameOffsets[state[index]]]);
                break;
            case 17:
                // Shown counting down from 60.
                s = Integer.toString(60 - state[index]);
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                s = Integer.toString(state[index]);
                break;
            case 6:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 62:
            case 63:
                s = formatTime(state[index]);
                break;
            case 256:
                switch (state[5]) {
                    case 0:
                        // formatTime(0) gives "-", so this case always shows a dash when state[5]
                        // is 0.
                        s = formatTime(0);
                        break;
                    default:
                        s = formatTime(cellTable[sourcePos + 7]);
                        break;
                }
                break;
            // Each later record slot lies 8 entries further on
            case 259:
                // Each case falls through, adding 8 per step, so 257, 258 and 259 read records 0,
                // 1 and 2 of the slot at sourcePos. The same holds for 260-262 and 264-266.
                slot += 8;
            case 258:
                slot += 8;
            case 257:
                switch (state[5]) {
                    default:
                        s = new String();
                        s = s + (char) cellTable[slot];
                        s = s + (char) cellTable[1 + slot];
                        s = s + (char) cellTable[2 + slot];
                        s = s + (char) cellTable[3 + slot];
                        s = s + (char) cellTable[4 + slot];
                        s = s + (char) cellTable[5 + slot];
                        break;
                }
                break;
            case 262:
                slot += 8;
            case 261:
                slot += 8;
            case 260:
                s = formatTime(cellTable[slot + 7]);
                break;
            case 266:
                slot += 8;
            case 265:
                slot += 8;
            case 264:
                // Entry 6 of the record picks the level name.
                s = new String(midlet.chars, levelNameOffsets[cellTable[slot + 6]] + 1, midlet.chars[levelNameOffsets[cellTable[slot + 6]]]);
                break;
            case 300:
                s = new String();
                // Builds the six-part name from state[46..51], or from state[36..41] when state[5]
                // is 0.
                int o = 46;
                if (state[5] == 0) o = 36;
                s = s + Game2.readString(detailTable[17 + state[o + 0]]);
                s = s + Game2.readString(detailTable[17 + state[o + 1]]);
                s = s + Game2.readString(detailTable[17 + state[o + 2]]);
                s = s + Game2.readString(detailTable[17 + state[o + 3]]);
                s = s + Game2.readString(detailTable[17 + state[o + 4]]);
                s = s + Game2.readString(detailTable[17 + state[o + 5]]);
                break;
            case 301:
                s = new String();
                s = s + Game2.readString(detailTable[17 + state[52]]);
                s = s + Game2.readString(detailTable[17 + state[53]]);
                s = s + Game2.readString(detailTable[17 + state[54]]);
                s = s + Game2.readString(detailTable[17 + state[55]]);
                s = s + Game2.readString(detailTable[17 + state[56]]);
                s = s + Game2.readString(detailTable[17 + state[57]]);
                break;
            case 400:
                // A negative state[64] shows fallbackText, and 0 reuses case 300. Other values
                // pick a string through auxStringOffsets.
                if (state[64] < 0) {
                    s = fallbackText;
                    break;
                }
                if (state[64] == 0) {
                    s = formatValue(300);
                    break;
                }
                s = new String(midlet.chars, auxStringOffsets[state[64]] + 1, midlet.chars[auxStringOffsets[state[64]]]);
                break;
            default:
                s = Integer.toString(state[index] + 1);
        }
        return s;
    }

    /**
     * Reads a length-prefixed run starting at idx. An empty run becomes a single space, so callers
     * always get at least one char.
     */
    public static String readString(int idx) {
        String s = new String(midlet.chars, idx + 1, midlet.chars[idx]);
        if (s.length() < 1) {
            s = " ";
        }
        return s;
    }

    /**
     * Formats a count of 1/20-second ticks as mm:ss.hh; values that are zero, negative or 999999
     * and above become "-". For example, 1234 ticks gives 1 minute and 34 ticks left, which is 1
     * second and 14 ticks, and 14 * 5 = 70 hundredths, so "01:01.70".
     */
    public static String formatTime(int t) {
        String s = "";
        if (t < 999999 && t > 0) {
            int min = t / 1200;
            int sec = t - min * 1200;
            int ms = sec / 20;
            int sec2 = sec - ms * 20;
            // A tick is 1/20 second, so each tick is 5 hundredths and this field only takes
            // multiples of 5.
            int cs = sec2 * 5;
            s = "";
            if (min < 10) {
                s += "0";
            }
            s += min;
            s += ":";
            if (ms < 10) {
                s += "0";
            }
            s += ms;
            s += ".";
            if (cs < 10) {
                s += "0";
            }
            s += cs;
        } else {
            s = "-";
        }
        return s;
    }
}
