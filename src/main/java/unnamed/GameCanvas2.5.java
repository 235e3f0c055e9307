/*
 * Loads and releases the game's shared static resources and sets up a level in small steps, and
 * provides pixel helpers that build mirrored, tinted rows. All state lives in static fields that
 * the steps fill and later read back, so the steps must run in order. runLoadStep and runInitStep
 * each do the step chosen by cursorIndex3 and then advance it by one; a looping step moves
 * cursorIndex3 back first and counts through items with loadIndex, so it runs again on the next
 * call. Packs opened in one step are closed in a later step. releaseResources nulls what
 * runLoadStep allocated.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {
    static int[] rowValues;
    static int[] colValues;
    static int[] offsetValues;
    static int[] limitValues;
    static int[] stateValues;
    static int[] extraValues;
    static int[][] gridB2;
    static int[][] animRows;
    static int[][] spriteRows;
    static int[][] pairTable;
    static int[] paramValues;
    static boolean enabledFlag;
    static long timestamp;
    static boolean activeFlag;
    static int tick;
    static int deviceMode;
    static boolean flagJ;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static int selectedIndex;
    static int[] slotValues;
    static Image backImage;
    static Image frameImageB;
    static Image frameImageC;
    static Image frameImageD;
    static Image fillImage;
    static byte[] saveData2;
    static byte[] appVersionBytes;
    static boolean fromMenu;
    static int cursorIndex2;
    static int[] gridA;
    static int[] gridB;
    static byte[] levelMax;
    static int[][] optionLabels;
    static byte[][] frameData;
    static byte[][][] animData;
    static byte[] scaleFactors;
    static int[] counters;
    static int[] payoutTableB;
    static byte[][] attrTable;
    static byte[] chosenOption;
    static int[][] animMasks;
    static int[][] animPalettes;
    static byte[] animFlags;
    static short[][] animParams;
    static byte[] activeSlots;
    static byte[] buffersB;
    static int[] indexBuffer;
    static byte mode;
    static byte[][][] routeTable;
    static int[][][] routeStats;
    static boolean shownFlag;
    static int[] animDelays;
    static int[] bossHealth;
    static int curLevel;
    static int curSlot;
    static int cashAmount;
    static int flagMaskExtra;
    static byte[] doneBits;
    static short[] boughtBits;
    static Image imgFont;
    static Sprite[] sprites;
    static Image backImage2;
    static Graphics backGraphics;
    static int[] effectIcons;
    static int[] bonusCounts;
    static boolean[] effectLoop;
    static Sprite[] uiSprites;
    static Sprite iconSprite;
    static Sprite cancelButton;
    static Sprite bgFont;
    static byte[][] charMaps;
    static short[][] charParams;
    static byte[] codeA;
    static byte[] codeB;
    static int cursorIndex3;
    static int loadIndex;
    static int[] hudParams;
    static int[] scratchPixels;
    static Image[] terrainImages;
    static Image backLayer;
    static Image frontLayer;
    static Image[][] frameImages;
    static int maskColor;
    static byte frameColumns;
    static short[] frameWidths;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyFrames;
    static int[] enemyStates;
    static int[] bulletX;
    static int[] bulletY;
    static int[] bulletFrames;
    static int[] particleX;
    static int[] particleY;
    static int[] particleFrames;
    static int[] particleStates;
    static short[] frontCount;
    static GameState[][] entityGridA;
    static short[] backCount;
    static GameState[][] backObjects;
    static int[] entityXs;
    static int[] entityYs;
    static int[] entityTypes;
    static int activeSlot;
    static GameState activeState;
    static GameState menuScene;
    static GameState bonusItem;
    static GameState checkpoint;
    static GameState flagItem;
    static GameState goalItem;
    static GameState[] allScenes;
    static boolean[] rewardFlags;
    static int[] cellA;
    static int[] cellB;
    static int[] cellC;
    static int[] cellD;
    static int[] cellE;
    static int[] cellF;
    static int[] cellG;

    // Fills each row symmetrically from a 64-pixel-wide, 16-row source strip, tinted towards a color.
    private static final void fillMirroredRows(int[] src, int[] dst, int width, int startRow, int rows, int tint, int tintAmount) {
        // Output columns are walked in 8.8 fixed point, and this step makes half the output width
        // cover 64 source pixels. For width 176 the step is 186, and 88 columns end near 88*186>>8
        // = 63.9.
        int step = 32768 / width;
        for (int row = 0; row < rows; row++) {
            int srcRow = startRow + row;
            // The source row wraps modulo 16, so startRow plus row can go past the strip's height
            // and the strip repeats.
            while (srcRow >= 16) {
                srcRow -= 16;
            }
            // 8.8 fixed-point position inside the source row
            int pos = 64 * srcRow << 8;
            int base = row * width;
            // Only the left half is computed, and each value is written to both mirrored
            // positions. When width is odd, the center column width>>1 is never written.
            for (int col = 0; col < width >> 1; col++) {
                int color = src[pos >> 8];
                // Interpolation with the next pixel is skipped on the last pixel of a source row,
                // so the blend never reads the first pixel of the following row.
                if (((pos >> 8) + 1) % 64 != 0) {
                    color = blendColor(src[(pos >> 8) + 1], color, pos & 0xff);
                }
                // After horizontal interpolation, the sample is pulled toward tint by tintAmount,
                // which uses the same 0..256 scale as blendColor.
                int blended = blendColor(tint, color, tintAmount);
                dst[base + col] = blended;
                dst[base + (width - col - 1)] = blended;
                pos += step;
            }
        }
    }

    // Blends two RGB colors; weight 0..256 is the share of colorA. The result is opaque.
    private static final int blendColor(int colorA, int colorB, int weight) {
        int mask = 0xff0000;
        int result = 0xff000000;
        // The early returns hand back the input unchanged, including its alpha. Only weights
        // strictly between 0 and 256 produce the forced opaque 0xff000000 result.
        if (weight <= 0) {
            return colorB;
        }
        if (weight >= 256) {
            return colorA;
        }
        // Each pass handles one channel, with mask 0xff0000, then 0xff00, then 0xff. For the red
        // channel the product can exceed the int range, but the masked bits after the shift still
        // come out right. For example, red 0xff blended with 0 at weight 128 gives 0x7f8000 after
        // the shift, which masks to 0x7f0000.
        for (; mask > 0; mask >>= 8) {
            result |= (colorA & mask) * weight + (colorB & mask) * (256 - weight) >> 8 & mask;
        }
        return result;
    }

    /**
     * Marks a sprite slot as needed. Step 14 of runInitStep loads every marked slot, and step 27
     * drops the flags.
     */
    private static final void setVisited(final int i) {
        rewardFlags[i] = true;
    }

    /**
     * With minusOne set, frames are built for every palette of the sprite and then finished.
     * Otherwise the sprite is returned unbuilt, and later steps build only the palettes they need.
     */
    private static final Sprite loadLayer(final int id, final boolean minusOne, final int a, final int b) throws Exception {
        Sprite s = new Sprite();
        s.load(DataReader.readResource(id), 0, a, b);
        if (minusOne) {
            for (int c = 0; c < s.paletteCount; c++) {
                s.buildFrames(c, a, b, -1);
            }
            s.finishBuild();
        }
        return s;

    }

    /**
     * Stores the loaded sprite in sprites at its own resource id, so the slot number is also the
     * resource number.
     */
    private static final void loadSlot(final int id, final boolean minusOne) throws Exception {
        sprites[id] = loadLayer(id, minusOne, 0, -1);
    }

    private static final void clearSlot(final int id) {
        sprites[id] = null;
    }

    // Runs one loading step per call; returns true once all steps are done.
    private static final boolean runLoadStep() throws Exception {
        // A collection runs before every step so that each step starts with as much free heap as
        // possible.
        System.gc();

        // Step 0, step 2 and step 13's neighbours that have no case fall to default. Those calls
        // only advance cursorIndex3.
        switch (cursorIndex3) {
            case 1: {
                DataReader.openPack("/3");
                DataReader.loadTexts(0, selectedIndex);
                DataReader.closePack();
                break;
            }
            case 3: {
                closeBigRes(true);
                // An existing back buffer is reused. When it is missing it is created at 176x204,
                // the size step 26 clears.
                if (bufferImage == null) {
                    bufferImage = Image.createImage(176, 204);
                    bufferGraphics = bufferImage.getGraphics();
                }
                animMasks = new int[12][16];
                animPalettes = new int[12][];
                animFlags = new byte[12];
                animParams = new short[12][6];
                chosenOption = new byte[16];
                payoutTableB = new int[4];
                animDelays = new int[12];
                // Pack "/7" stays open through all the iterations of step 4 and is closed on step
                // 4's final call.
                DataReader.openPack("/7");
                loadIndex = 0;

                break;
            }
            case 4: {
                if (loadIndex < 12) {
                    loadAnimation(loadIndex);
                    // Moving the cursor back cancels the increment at the end, so step 4 repeats
                    // for animations 0 to 11. A 13th call closes the pack and moves on.
                    cursorIndex3--;
                    loadIndex++;
                } else {
                    DataReader.closePack();
                }
                break;
            }
            case 5: {
                // Pack "/4" serves steps 6 to 8 and is closed in step 8.
                DataReader.openPack("/4");
                break;
            }
            case 6: {

                if (backImage == null) {
                    backImage = DataReader.loadImage(30);
                }
                Image b = backImage;
                int a2 = b.getWidth();
                int a3 = b.getHeight();
                // The loaded image is copied into a new blank image of the same size, so that
                // backImage becomes an image that can be drawn on. If backImage already exists, it
                // is copied again.
                backImage = Image.createImage(a2, a3);
                backImage.getGraphics().drawImage(b, 0, 0, 0);
                System.gc();
                break;
            }

            case 7: {
                frameImageB = DataReader.loadImage(31);
                frameImageC = DataReader.loadImage(32);
                break;
            }
            case 8: {
                frameImageD = DataReader.loadImage(33);

                fillImage = DataReader.loadImage(34);
                DataReader.closePack();
                break;
            }

            case 9: {
                // Pack "/5" stays open for the sprite steps 10 to 20 and is closed in step 20.
                DataReader.openPack("/5");
                break;
            }

            case 10: {
                // The old sprite is dropped and collected before the replacement loads, so the two
                // never occupy the heap together.
                uiSprites[1] = null;
                System.gc();
                loadUiSprite(0, 1);
                uiSprites[1].buildFrames(0, 0, -1, -1);
                uiSprites[1].buildFrames(3, 0, -1, -1);
                uiSprites[1].buildFrames(2, 0, 9, -1);
                uiSprites[1].buildFrames(2, 42, 43, -1);
                uiSprites[1].buildFrames(1, 0, 9, -1);
                uiSprites[1].buildFrames(1, 42, 43, -1);
                uiSprites[1].finishBuild();
                break;
            }
            case 11: {
                uiSprites[0] = null;
                System.gc();
                loadUiSprite(1, 0);
                uiSprites[0].buildFrames(0, 0, -1, -1);
                uiSprites[0].buildFrames(1, 0, -1, -1);
                uiSprites[0].finishBuild();
                break;
            }
            case 12: {
                loadUiSprite(2, 2);
                uiSprites[2].buildFrames(0, 0, -1, -1);
                uiSprites[2].finishBuild();
                break;
            }
            case 13: {
                // Resets loadIndex for step 15. Step 14 does not touch loadIndex.
                loadIndex = 0;
                break;
            }
            case 14: {
                sprites[8] = loadLayer(8, false, 16, 33);
                break;
            }
            case 15: {
                if (loadIndex < 12) {
                    // Loads the sprite slots listed in animDelays, one per call for all 12
                    // entries. The final call resets loadIndex for step 16.
                    sprites[animDelays[loadIndex]] = loadLayer(animDelays[loadIndex], false, 0, 0);
                    cursorIndex3--;
                    loadIndex++;
                } else {
                    loadIndex = 0;
                }
                break;
            }
            case 16: {
                if (loadIndex < 12) {
                    // An animFlags entry of -1 means there is no extra sprite for that animation,
                    // and the slot is skipped.
                    if (animFlags[loadIndex] != -1) {
                        loadSlot(animFlags[loadIndex], false);
                    }
                    cursorIndex3--;
                    loadIndex++;
                } else {
                    loadIndex = 0;
                }
                break;
            }
            case 17: {
                // Loads the slots named in column 0 of spriteRows rows 0 to 2. The call with
                // loadIndex at 3 does nothing and moves on, and loadIndex is left at 3.
                if (loadIndex < 3) {
                    loadSlot(spriteRows[loadIndex][0], true);
                    loadIndex++;
                    cursorIndex3--;
                }
                break;
            }
            case 18: {
                loadSlot(40, true);
                break;
            }
            case 19: {
                loadSlot(42, true);
                break;
            }
            case 20: {
                loadSlot(43, true);
                loadSlot(44, true);

                // Closes pack "/5", which was opened in step 9.
                DataReader.closePack();
                break;
            }

            case 21: {
                DataReader.openPack("/1");
                loadData(4);
                byte b = 0;
                // Finds the largest of the 16 levelMax entries. levelMax is read only after
                // loadData(4) has been called.
                for (int a = 0; a < 16; a++) {
                    if (b < levelMax[a]) {
                        b = levelMax[a];
                    }
                }
                // The length is the larger of that maximum and 16, because 12 and 7 never exceed
                // 16. A maximum of 20 gives 20, and a maximum of 5 gives 16. buffersB and
                // indexBuffer are sized to match.
                activeSlots = new byte[Math.max(Math.max(Math.max(b, 12), 7), 16)];
                mode = (byte) 0;
                buffersB = new byte[activeSlots.length];
                indexBuffer = new int[activeSlots.length];
                DataReader.closePack();
                break;
            }

            case 22: {
                routeTable = new byte[7][][];
                routeStats = new int[7][][];
                DataReader.openPack("/2");
                for (int i = 0; i < 7; i++) {
                    // Each of the 7 routes starts at the entry named in gridB2[i][0]. The route
                    // starts with a count byte, then that many records.
                    DataReader.seekEntry(gridB2[i][0]);
                    int a3 = DataReader.readByte();
                    routeTable[i] = new byte[a3][32];
                    routeStats[i] = new int[a3][9];
                    for (int a5 = 0; a5 < a3; a5++) {
                        // The fields are read in file order but stored in indices 0, 8, 7, 6, 1,
                        // 2, 3, 4, 5. Each record then ends with 32 bytes read into routeTable.
                        // Changing the read order would shift every later field.
                        routeStats[i][a5][0] = DataReader.readByte();
                        routeStats[i][a5][8] = DataReader.readShort();
                        routeStats[i][a5][7] = DataReader.readShort();
                        routeStats[i][a5][6] = DataReader.readShort();
                        routeStats[i][a5][1] = DataReader.readByte();
                        routeStats[i][a5][2] = DataReader.readByte();
                        routeStats[i][a5][3] = DataReader.readShort();
                        routeStats[i][a5][4] = DataReader.readByte();
                        routeStats[i][a5][5] = DataReader.readByte();
                        DataReader.readBytes(routeTable[i][a5], 0, 32);
                    }
                }
                DataReader.closePack();
                break;
            }

            case 23: {
                DataReader.openPack("/6");
                // Sounds 0, 1 and 7 are loaded here and unloaded again in releaseResources.
                DataReader.loadSound(0);
                DataReader.loadSound(1);
                DataReader.loadSound(7);
                DataReader.closePack();
                break;
            }

            case 24: {
                // Plays sound 1 when deviceMode is 28, and sound 0 otherwise.
                DataReader.playSound(deviceMode == 28 ? 1 : 0, 0);
                applyVolume();
                break;
            }
            case 25: {
                curSlot = findLevelIndex(curLevel);
                break;
            }
            case 26: {
                bufferGraphics.setColor(0);
                // Clears the whole 176x204 buffer to black before the background is drawn, so
                // areas outside backImage stay black.
                bufferGraphics.fillRect(0, 0, 176, 204);
                bufferGraphics.drawImage(backImage, 0, 0, 0);
                break;
            }
            case 27: {
                tintImage(backImage, 1760, 1216, 624);
                break;
            }
            case 28: {
                cellA = new int[26];
                cellB = new int[26];
                cellC = new int[26];
                cellD = new int[26];
                cellE = new int[26];
                cellF = new int[26];
                initReel();
                bossHealth = new int[10];
                break;
            }
            case 29: {
                // Returns without advancing, so later calls keep returning true until cursorIndex3
                // is changed elsewhere.
                return true;
            }
            default: {
                break;
            }

        }

        cursorIndex3++;
        return false;
    }

    private static final void releaseResources() throws Exception {
        bufferImage = null;
        bufferGraphics = null;
        
        // Releases every sprite slot from 0 to 44 except slot 41, which is kept.
        for (int i = 0; i < 45; i++) {
            if (i == 41) {
                continue;
            }
            clearSlot(i);
        }

        DataReader.releaseData(0);
        DataReader.releaseTexts(0);
        // Unloads the same three sounds that step 23 of runLoadStep loaded.
        DataReader.unloadSound(0);
        DataReader.unloadSound(1);
        DataReader.unloadSound(7);
        scaleFactors = null;
        gridA = null;
        gridB = null;
        levelMax = null;
        optionLabels = null;
        frameData = null;
        animData = null;
        payoutTableB = null;
        animMasks = null;
        chosenOption = null;
        activeSlots = null;
        routeTable = null;
        routeStats = null;
        animDelays = null;

        // releaseSprites and stopSound run after the large tables are nulled and before the
        // remaining images are dropped.
        releaseSprites();

        DataReader.stopSound();

        fillImage = null;
        cellA = null;
        cellB = null;
        cellC = null;
        cellD = null;
        cellE = null;
        cellF = null;
        cellG = null;
        frameImageB = null;
        frameImageC = null;
        frameImageD = null;
        bossHealth = null;
        appVersionBytes = null;
    }

    // Runs one level setup step per call; returns true once all steps are done.
    private static final boolean runInitStep() throws Exception {
        System.gc();

        switch (cursorIndex3) {
            case 1: {
                // From the menu, entry cursorIndex2 gets bit 0. Otherwise entry saveData2[1] gets
                // bit saveData2[2]. For example, saveData2[1] = 3 and saveData2[2] = 5 set bit 32
                // in doneBits[3].
                doneBits[fromMenu ? cursorIndex2 : (int) saveData2[1]] |= fromMenu ? (1) : (1 << saveData2[2]);
                // cashAmount is used here as a bit set, and bit saveData2[0] is added to it.
                cashAmount |= (1 << saveData2[0]);

                // For the chosen saveData2[0], each of the 16 attrTable values names one bit to
                // set in the matching boughtBits entry.
                for (int i2 = 0; i2 < 16; i2++) {
                    boughtBits[i2] |= (1 << attrTable[saveData2[0]][i2]);
                }

                // A negative saveData2[4] means no extra flag is set.
                if (saveData2[4] >= 0) {
                    flagMaskExtra |= 1 << saveData2[4];
                }
                closeBigRes(true);
                // Holds one flag per sprite slot, 45 in all, filled by setVisited in steps 11 to
                // 13 and read in step 14.
                rewardFlags = new boolean[45];
                DataReader.openPack("/3");

                DataReader.loadTexts(1, selectedIndex);
                // Builds codeB as text 57, then codeA, then text 58. The result is wrapped to 156
                // pixels, which is the 176-pixel screen minus a 10-pixel margin on each side.
                codeB = concatBytes(DataReader.getText(57), codeA);
                codeB = concatBytes(codeB, DataReader.getText(58));
                codeB = wrapText(codeB, 0, 176 - 10 - 10);
                break;
            }
            case 2: {
                DataReader.openPack("/6");
                // The level's music is sound 2 plus saveData2[5]. It is loaded with sounds 5, 6
                // and 7 and starts playing at once.
                DataReader.loadSound(2 + (saveData2[5]));
                DataReader.loadSound(5);
                DataReader.loadSound(6);

                DataReader.loadSound(7);

                DataReader.playSound(2 + saveData2[5], 0);

                enemyX = new int[8];
                enemyY = new int[9];
                enemyFrames = new int[9];
                enemyStates = new int[9];
                bulletX = new int[8];
                bulletY = new int[8];
                bulletFrames = new int[8];
                particleX = new int[9];
                particleY = new int[8];
                particleFrames = new int[9];
                particleStates = new int[9];
                frontCount = new short[8];
                entityGridA = new GameState[8][10];
                backCount = new short[8];
                backObjects = new GameState[8][10];

                entityXs = new int[9];
                entityYs = new int[9];
                entityTypes = new int[9];
                // Creates a 70x60 image, sized as 7 by 6 cells of 10 pixels.
                imgFont = Image.createImage(10 * 7, 10 * 6);
                break;
            }

            case 3: {

                // A level started from the menu begins with second argument 0. A resumed level
                // passes the saved saveData2[2].
                if (fromMenu) {
                    loadLevel(gridB2[cursorIndex2][0], 0);
                } else {
                    loadLevel(gridB2[saveData2[1]][0], saveData2[2]);
                }
                break;
            }
            case 5: {
                // Pack "/4" stays open for steps 5 to 8 and is closed in step 9. hudParams entries
                // 0 and 1 give the two layers, and entries 2 and 3 give the terrain images loaded
                // in step 6.
                DataReader.openPack("/4");
                backLayer = DataReader.loadImage(hudParams[0]);
                frontLayer = DataReader.loadImage(hudParams[1]);

                scratchPixels = new int[32 * 32];

                terrainImages = new Image[2];
                frameImages = new Image[2][63];

                loadIndex = 0;
                break;
            }
            case 6: {
                // Runs twice, for indices 0 and 1, then resets loadIndex for step 7.
                terrainImages[loadIndex] = DataReader.loadImage(hudParams[2 + (loadIndex)]);
                loadIndex++;
                if (loadIndex < 2) {
                    cursorIndex3--;
                } else {
                    loadIndex = 0;
                }
                break;
            }
            case 7: {
                // The post-increment calls loadBackdrop(0) and then loadBackdrop(1). After the
                // second call loadIndex is 2 and the step moves on. loadIndex is not reset here;
                // step 13 resets it.
                loadBackdrop(loadIndex++);
                if (loadIndex < 2) {
                    cursorIndex3--;
                }
                break;
            }
            case 8: {
                frameWidths = new short[63];
                // Each frame width is the image width divided by frameColumns. For example, 96
                // pixels with 4 columns gives 24. Missing images leave a width of 0.
                for (int a = 0; a < 63; a++) {
                    if (frameImages[0][a] != null) {
                        frameWidths[a] = (short) (frameImages[0][a].getWidth() / frameColumns);
                    }
                }

                // hudParams and scratchPixels are dropped here, so steps 5 to 7, which use them,
                // must already have run.
                hudParams = null;
                scratchPixels = null;
                System.gc();
                break;
            }
            case 9: {
                DataReader.closePack();
                break;
            }
            case 10: {
                applyLinks(false);
                break;
            }
            case 11: {
                setVisited(5);
                setVisited(7);
                setVisited(6);
                break;
            }
            case 12: {
                setVisited(33);
                setVisited(34);
                setVisited(35);
                setVisited(36);
                break;
            }
            case 13: {

                activeState = new GameState(0);
                activeSlot = loadHeader(animRows[saveData2[0]][0], activeState);
                setVisited(activeSlot);
                // Overlay slot 8 is only needed when the actor has an overlay.
                if (!activeState.noOverlay) {
                    setVisited(8);
                }
                // A nonzero attrTable[...][1] asks for the extra sprite named in animFlags.
                // animFlags has 12 entries and comes from runLoadStep, so runLoadStep must have
                // completed first.
                if (attrTable[saveData2[0]][1] != 0) {
                    setVisited(animFlags[saveData2[0]]);
                }
                allScenes = new GameState[2];
                for (int a = 0; a < 2; a++) {
                    allScenes[a] = new GameState(4);
                }

                setVisited(4);
                menuScene = new GameState(2);
                menuScene.params = new short[12];
                menuScene.params[6] = 120;
                menuScene.params[9] = 200;
                flagItem = new GameState(1);
                // flagItem starts as a copy of the actor and then has params[9] halved. bonusItem
                // likewise gets params[9] halved after its header loads.
                flagItem.copyFrom(activeState);
                flagItem.params[9] /= 2;
                bonusItem = new GameState(3);
                loadHeader(12, bonusItem);
                bonusItem.params[9] /= 2;
                setVisited(9);
                checkpoint = new GameState(5);
                setVisited(3);

                goalItem = new GameState(6);
                goalItem.params = new short[12];
                goalItem.params[6] = 200;
                goalItem.params[9] = 200;
                setVisited(28);

                System.gc();
                setVisited(28);
                setVisited(2);

                loadIndex = 0;
                // Pack "/5" is opened for step 14 and closed by step 14's last call.
                DataReader.openPack("/5");
                break;
            }
            case 14: {
                // Skips unmarked slots and loads one marked slot per call. With slots 2, 3 and 4
                // marked, three calls load them and a fourth call closes the pack. Slots load
                // unbuilt, and the following steps build only what they use.
                while (loadIndex < 45 && !rewardFlags[loadIndex]) {
                    loadIndex++;
                }
                if (loadIndex < 45) {
                    loadSlot(loadIndex, false);
                    loadIndex++;
                    cursorIndex3--;
                } else {
                    loadIndex = 0;
                    DataReader.closePack();
                }
                break;
            }
            case 15: {
                int a = sprites[6].paletteColors[0].length;
                for (int a2 = 0; a2 < a; a2++) {
                    // Any palette entry of sprite 6 with bits outside 0xffffff is replaced by
                    // maskColor. This happens before sprite 6's frames are built, so the built
                    // frames use the replaced colors.
                    if ((sprites[6].paletteColors[0][a2] & ~0xffffff) != 0) {
                        sprites[6].paletteColors[0][a2] = maskColor;
                    }
                }
                sprites[9].buildFrames(0, 0, -1, -1);
                sprites[9].finishBuild();
                sprites[5].buildFrames(0, 0, -1, -1);
                sprites[5].finishBuild();

                sprites[7].buildFrames(0, 0, -1, -1);
                sprites[7].finishBuild();
                sprites[6].buildFrames(0, 0, -1, -1);
                sprites[6].finishBuild();
                sprites[34].buildFrames(0, 0, -1, -1);
                sprites[34].finishBuild();
                break;
            }
            case 16: {
                sprites[3].buildFrames(0, 0, -1, -1);
                sprites[3].finishBuild();
                sprites[33].buildFrames(0, 0, -1, -1);
                sprites[33].finishBuild();
                sprites[35].buildFrames(0, 0, -1, -1);
                sprites[35].finishBuild();

                sprites[36].buildFrames(0, 0, -1, -1);
                sprites[36].finishBuild();

                break;
            }


            case 17: {
                // uiSprites[2] is replaced by slot 2's sprite, given character table 2, and built.
                uiSprites[2] = sprites[2];
                uiSprites[2].charMap = charMaps[2];
                uiSprites[2].charParams = charParams[2];
                uiSprites[2].buildFrames(0, 0, -1, -1);

                iconSprite = sprites[33];
                cancelButton = sprites[36];
                bgFont = sprites[35];
                // Publishes the built sprites through GameState statics. The sprites stay
                // reachable there even after their slots are cleared in later steps.
                GameState.markerSprite = sprites[34];

                GameState.actorSprite = sprites[activeSlot];
                GameState.bonusSprite = sprites[9];
                GameState.effectSprite = sprites[5];
                GameState.trailSprite = sprites[7];
                GameState.tintedSprite = sprites[6];

                GameState.checkpointSprite = sprites[3];


                break;
            }
            case 18: {

                // Picks a random palette for the actor. If it matches the saved palette in
                // attrTable[...][0], it moves to the next palette and wraps. With variantCount 4
                // and a saved palette of 3, a draw of 3 becomes 0.
                int a = DataReader.random(0, activeState.variantCount);
                if (a == attrTable[saveData2[0]][0]) {
                    a = ((a + 1) % activeState.variantCount);
                }
                sprites[activeSlot].palette = a;
                Sprite s = sprites[activeSlot];
                a = s.animStep(2, 0);
                buildScaledSprite(0, activeSlot, a, -1, -1, 5);
                s = sprites[activeSlot];
                a = s.animStep(1, 0);
                if (activeState.noOverlay) {
                    buildScaledSprite(1, activeSlot, a, -1, -1, 1);
                } else {
                    sprites[8].palette = 0;
                    buildScaledSprite(1, activeSlot, a, 8, sprites[8].animStep(activeState.params[10], 0), 1);
                }
                System.gc();
                // Without an overlay, the extra increment plus the one at the end skips step 19
                // and goes straight to step 20.
                if (activeState.noOverlay) {
                    cursorIndex3++;
                } else {
                    loadIndex = 0;
                }

                break;
            }
            case 19: {
                Sprite s = sprites[8];
                byte cc = attrTable[saveData2[0]][2];
                // The first pass uses the animation in params[10] and the second uses params[11].
                // Every frame of every sequence those animations step through is built in the
                // overlay palette cc.
                short e = loadIndex == 0 ? activeState.params[10] : activeState.params[11];
                for (int a = 0; a < s.animLength(e); a++) {
                    int f = s.animStep(e, a);
                    for (int i = 0; i < s.sequenceLength(f); i++) {
                        int f2 = s.sequenceFrame(f, i);
                        s.buildFrames(cc, f2, f2, -1);
                    }
                }
                loadIndex++;
                if (loadIndex < 2) {
                    cursorIndex3--;
                } else {
                    // After the second pass the overlay is finished and handed to GameState. Its
                    // slot is then cleared, and the sprite lives on only through
                    // GameState.overlaySprite.
                    s.finishBuild();
                    s.palette = cc;
                    GameState.overlaySprite = s;
                    clearSlot(8);

                }
            break;
        }
        case 20:
        {
            Sprite s = sprites[activeSlot];
            byte cc = attrTable[saveData2[0]][0];
            // Sets the actor back to its saved palette and builds frames from index 1 on, separate
            // from the random palette step 18 used.
            s.palette = (cc);
            s.buildFrames(cc, 1, -1, -1);
            s.finishBuild();
            break;
        }
        case 21:
        {
            if (attrTable[saveData2[0]][1] != 0) {
                Sprite s = sprites[activeSlot];
                byte cc = attrTable[saveData2[0]][0];
                Sprite s2 = sprites[animFlags[saveData2[0]]];
                // attrTable[...][1] stores the extra sprite's palette plus one, because 0 means
                // none. Frames 1 to 8 of the actor are paired with animations 0 to 7 of the extra
                // sprite, and the extra sprite's slot is freed after the eight bakeFrame calls.
                s2.palette = (attrTable[saveData2[0]][1] - 1);
                bakeFrame(s, cc, 1, s2, 0);
                bakeFrame(s, cc, 2, s2, 1);
                bakeFrame(s, cc, 3, s2, 2);
                bakeFrame(s, cc, 4, s2, 3);
                bakeFrame(s, cc, 5, s2, 4);
                bakeFrame(s, cc, 6, s2, 5);
                bakeFrame(s, cc, 7, s2, 6);
                bakeFrame(s, cc, 8, s2, 7);
                clearSlot(animFlags[saveData2[0]]);
            }
            break;
        }
        case 22:
        {
            // Slot 4 is used for two scaled sprites and is then freed.
            buildScaledSprite(3, 4, 2, -1, -1, 4);
            buildScaledSprite(2, 4, 1, -1, -1, 4);
            clearSlot(4);
            System.gc();
            break;
        }
        case 23:
        {
            buildScaledSprite(5, 6, 1, -1, -1, 1);
            applyLinks(true);
            break;
        }


        case 24:
        {
            Sprite s = sprites[28];
            s.buildFrames(0, 0, -1, -1);
            s.finishBuild();
            buildScaledSprite(4, 28, 0, -1, -1, 3);
            // only frames 3 and 4 are kept
            for (int i = 0; i < s.frameCount; i++) {
                if (i >= 3 && i <= 4) {
                    continue;
                }
                s.frames[s.palette][i] = null;
            }
            System.gc();
            break;
        }
        case 25:
        {

            applyStats(activeState, counters);
            System.gc();
            break;
        }
        case 26:
        {
            backImage2 = Image.createImage(138, 16);
            backGraphics = backImage2.getGraphics();


            // Single-entry arrays are allocated before resetGame runs.
            effectIcons = new int[1];
            bonusCounts = new int[1];
            effectLoop = new boolean[1];
            resetGame();
            break;
        }
        case 27:
        {
            // The slot flags are no longer needed once step 14 has loaded every marked slot.
            rewardFlags = null;

            break;
        }

        case 28: {


            // Returns without advancing, like the last step of runLoadStep, so repeated calls keep
            // reporting completion.
            return true;
    }
        default: {

            break;
        }

        
    }

cursorIndex3++;
return false;
}


}
