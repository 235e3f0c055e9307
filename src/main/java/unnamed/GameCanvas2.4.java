/*
 * Reads game data from packed resources and builds images from it, keeping almost everything in
 * static fields shared by the whole class. Loaders work through MathUtil as a cursor: each one
 * opens or seeks an entry, then reads bytes and shorts strictly in file order, so every read or
 * skip must stay in step with the record layout. loadLevel fills the level tables that applyLinks
 * uses later, and loadCharMaps must run before loadSprite. colorTable is a shared scratch pixel
 * buffer for bakeFrame and makeGradientStrip. Most loaders swallow exceptions, so a bad record
 * leaves fields partly filled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

/**
 * Holds the loaded level state in static fields, so only one level's data exists at a time and
 * each load overwrites the last.
 */
public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {
    static int[] primaryValues;
    static int[] secondaryValues;
    static int[] extraValues;
    static int[] finalValues;
    static int[][] animRows;
    static int[][] rowValues;
    static int[][] columnValues;
    static int[] stepValues;
    static byte[] byteValues;
    static boolean toggleFlag;
    /**
     * Compared against 1 and 3 in loadLevel, where those values drop some flagged entities.
     */
    static int difficulty;
    /**
     * One row per animation; loadAnimation writes indexes 0 to 15 of each row, so rows must be
     * allocated with at least 16 entries beforehand.
     */
    static int[][] animMasks;
    static int[][] animPalettes;
    static byte[] animFlags;
    static short[][] animParams;
    static boolean modeFlag;
    static int[] animDelays;
    static Sprite[] sprites;
    /**
     * Scratch ARGB buffer that is overwritten by each image build; it must hold width*height
     * pixels for bakeFrame and 2*u0 for makeGradientStrip, which is up to 1036 for the distances
     * loadBackdrop uses.
     */
    static int[] colorTable;
    static byte[][] buttonData;
    static Image[][] buttonImages;
    static Sprite[] uiSprites;
    /**
     * Per UI font, maps a character id to its glyph ordinal; filled by loadCharMaps and shared
     * with uiSprites by loadSprite.
     */
    static byte[][] charMaps;
    static short[][] charParams;
    /**
     * Seven level parameters: indexes 0 to 3 come from bytes, and 4 to 6 come from shorts that
     * loadBackdrop passes as levelDis, voidDist and voidEnd.
     */
    static int[] fParams;
    static int[] gradientPixels;
    static Image[] bannerImages;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int colorHigh;
    static int colorSecondary;
    static int colorTop;
    static int colorBottom;
    static int colorAccent;
    static int fogStart;
    static Image[][] frameImages;
    static int colorHighlight;
    static int colorShadow;
    static int hudWidth2;
    static int hudHeight2;
    static int colorGrid;
    static int colorWall;
    static int colorFloor;
    static int bgColor;
    /**
     * After decoding it holds only bits 4 to 6 of the raw byte, while hudCountD keeps the low
     * nibble.
     */
    static byte hudState;
    static int hudCountA;
    static int hudCountB;
    static int hudCountC;
    static int hudCountD;
    static int entityCount;
    static int[] dataIndexesA;
    static int[] dataIndexesB;
    static byte[] dataBytes;
    static int dataCountA;
    static boolean dataLoaded;
    static int dataOffset;
    static int dataPosition;
    static byte[] dataStream;
    static short[][][] animFrames;
    static short[][] headerTable;
    static int tileCount;
    static int[] offsetTable;
    static int[][] pointTable;
    static byte[] tileBytes;
    static short[][] dataA;
    static short[][] dataB2;
    /**
     * Parallel to dataA and dataB2: one position per link record read in loadLevel.
     */
    static int[] doorX;
    static int[] doorY;
    static int soundCount;
    static byte[] bufferA;
    static short[] itemsA;
    static short[] entityFlags;
    static byte[] bufferB;
    static int entityHealth;
    static int entityTimer;
    static int entityState;
    static int entityFrame;
    static int entityDir;
    static int[] entityTargets;
    static short[] entityShortsA;
    static short[] entityShortsB;
    static int bgColorA;
    static int bgColorB;
    static int bgColorC;
    static int bgColorD;
    static int bgColorE;
    static int explosionTimer;
    static int effectCount;
    static int effectTimer;
    static int borderColor;
    static int effectFrame;
    static int[] curveX;
    static int[] curveY;
    static int[] curveZ;

    /**
     * Reads one layout record from the resource opened here into layout and returns the record's
     * first byte, or -1 if any read fails. Speeds are scaled by 10/36 in 12-bit fixed point; a
     * stored 36 becomes (36<<12)*10/36 = 40960, which is 10<<12. The per-mille fields become
     * 12-bit fractions; a byte of 50 gives (500<<12)/1000 = 2048, which is 0.5. The six sector
     * lists go into the static Layout.v_Sective only when initialPass is 0; on later passes the
     * same bytes are skipped so the fields after them stay aligned.
     */
    private static int loadHeader(int index, Layout layout) {
        int result = -1;
        try {
            MathUtil.open("/7");
            MathUtil.seek(index);
            layout.reset(0, 0, 0, 0);
            result = MathUtil.readByte();
            layout.enabled = MathUtil.readByte() != 0;

            layout.baseDistance = (MathUtil.readShort() << 12);

            int track_seq_count = MathUtil.readShort();
            layout.vel_values = MathUtil.readTable(track_seq_count, 8);
            for (int i = 0; i < 4; i++) {
                int speed = MathUtil.readShort();
                layout.vel_scaled[i] = (speed << 12) * 10 / 36;
            }
            int im_num = MathUtil.readByte();
            layout.speedSteps = new int[im_num + 1];
            layout.speedSteps[0] = 0;

            for (int i = 0; i < im_num; i++) {
                int c = MathUtil.readShort();
                layout.speedSteps[i + 1] = (c << 12) * 10 / 36;
            }
            layout.m_Terrain = new short[12];
            int mask = (MathUtil.readByte() * 10) << 12;
            int shift = MathUtil.readByte();
            int u0 = (shift * 10) << 12;
            mask = mask / 1000;
            layout.m_Terrain[0] = (short) mask;

            u0 = u0 / 1000;
            layout.m_Terrain[1] = (short) u0;

            int bpp = MathUtil.readByte();

            layout.m_Terrain[2] = (short) (bpp * 100);

            layout.BASE_SPEED = layout.m_Terrain[2];

            int pal_num = MathUtil.readByte();
            layout.m_Terrain[4] = (short) pal_num;

            int im_w = MathUtil.readByte();
            layout.m_Terrain[5] = (short) im_w;

            int im_h = MathUtil.readByte();
            layout.m_Terrain[6] = (short) im_h;

            int sx0 = MathUtil.readByte();
            layout.m_Terrain[7] = (short) sx0;

            int sy0 = MathUtil.readByte();
            layout.m_Terrain[8] = (short) sy0;

            int line_step = MathUtil.readByte();
            layout.m_Terrain[9] = (short) (line_step * 10);

            int dir_detect = MathUtil.readByte();
            layout.m_Terrain[10] = (short) dir_detect;

            int dirs_num = MathUtil.readByte();
            layout.m_Terrain[11] = (short) dirs_num;

            if (layout.initialPass == 0) {
                Layout.v_Sective = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int num3 = MathUtil.readByte();
                    Layout.v_Sective[i] = new byte[num3 * 3];
                    if (num3 > 0)
                        MathUtil.readBytes(Layout.v_Sective[i], 0, num3 * 3);
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    int num3 = MathUtil.readByte();
                    MathUtil.skip(num3 * 3);
                }
            }

            int pParams0 = MathUtil.readByte();
            layout.middleDistance = (byte) pParams0;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Reads animation i from the offset stored in animRows[i][0]. It skips the leading fixed and
     * variable-length blocks, reads a palette of opaque RGB colours (three bytes each), reads a
     * flag byte and six parameters, and then reads the sparse mask list. At the end every mask
     * gets bit 0, and mask 0 covers all palette entries: with pal_num 4 it becomes (1<<4)-1 = 0xF.
     * animPalettes, animFlags, animParams and animMasks rows must already be allocated.
     */
    private static void loadAnimation(int i) throws Exception {
        int pal_num, off, num;
        int imgIdx;

        MathUtil.seek(animRows[i][0]);

        animDelays[i] = MathUtil.readByte();
        off = 1 + 12;
        MathUtil.skip(off);

        imgIdx = 2 * MathUtil.readByte();
        off = 1 + 10 + imgIdx;
        MathUtil.skip(off);

        for (int j = 0; j < 6; ++j) {
            num = MathUtil.readByte();
            off = 3 * num;
            MathUtil.skip(off);
        }
        pal_num = MathUtil.readByte();
        animPalettes[i] = new int[pal_num];

        for (int j = 0; j < pal_num; ++j) {
            int r = MathUtil.readByte();
            int gr = 0xFF & MathUtil.readByte();
            int b = MathUtil.readByte() & 0xff;
            animPalettes[i][j] = 0xff000000 | (r << 16) | (gr << 8) | b;
        }

        int sp = MathUtil.readByte();
        animFlags[i] = (byte) sp;

        sp = 0xFFFF & MathUtil.readShort();
        animParams[i][0] = (short) sp;

        sp = MathUtil.readByte();
        animParams[i][1] = (short) sp;

        sp = MathUtil.readByte();
        animParams[i][2] = (short) sp;

        sp = MathUtil.readByte();
        animParams[i][3] = (short) (sp * 10);

        sp = MathUtil.readShort();
        animParams[i][4] = (short) sp;

        sp = MathUtil.readShort();
        animParams[i][5] = (short) sp;

        sp = MathUtil.readByte();
        for (int j = 0; j < sp; ++j) {
            int k = MathUtil.readByte();
            int mask = MathUtil.readShort();
            animMasks[i][k] = mask;
        }

        // set the lowest bit of every mask
        for (int j = 0; j < 16; j++)
            animMasks[i][j] |= 1;
        animMasks[i][0] = (1 << pal_num) - 1;
    }

    /**
     * Replaces frame [yFor][xFor] of pSprite with a copy that has outSprite's frame paramSprite
     * drawn on top, and turns the key colour transparent. The key is the colour the display would
     * actually show for magenta (getDisplayColor), so the comparison still matches on screens with
     * fewer colours. Only the RGB bits are compared because the alpha bits of the read-back pixels
     * are masked off. colorTable must hold width*height entries.
     */
    private static void bakeFrame(Sprite pSprite, int yFor, int xFor, Sprite outSprite, int paramSprite) {
        Image image = pSprite.frames[yFor][xFor];
        int width = image.getWidth();
        int height = image.getHeight();
        Image transImg = Image.createImage(width, height);
        Graphics g = transImg.getGraphics();
        int col = g.getDisplayColor(0xff00ff);
        col &= 0x00ffffff;
        g.setColor(col);
        g.fillRect(0, 0, width, height);
        g.drawImage(image, 0, 0, 0);
        outSprite.paint(g, paramSprite, 0, 0, 0);
        shiftPixels(transImg, colorTable, 0, width, 0, 0, width, height);
        // the key colour becomes transparent
        for (int i = 0; i < width * height; i++)
            if ((colorTable[i] & 0x00ffffff) == col)
                colorTable[i] = 0;
        pSprite.frames[yFor][xFor] = Image.createRGBImage(colorTable, width, height, true);
    }

    /**
     * Builds three glyph maps from entries 1 to 3 of the currently open resource. Each entry has a
     * count, the highest id, four parameters and then the ids in glyph order; charMaps stores each
     * id's position, so ids 65 and 66 listed first give charMaps[65]=0 and charMaps[66]=1. Ids not
     * listed keep 0. A read failure leaves the remaining maps null.
     */
    private static void loadCharMaps() {
        charMaps = new byte[3][];
        charParams = new short[3][4];
        try {
            for (int i = 0; i < 3; i++) {
                MathUtil.seek(1 + i);
                int total = MathUtil.readShort();
                int lastIdx = MathUtil.readShort();
                charMaps[i] = new byte[lastIdx + 1];
                for (int j = 0; j < 4; j++) {
                    int k = MathUtil.readShort();
                    charParams[i][j] = (short) k;
                }
                for (int j = 0; j < charMaps[i].length; j++) {
                    charMaps[i][j] = (byte) 0;
                }
                for (int j = 0; j < total; j++) {
                    int id = MathUtil.readShort();
                    charMaps[i][id] = (byte) j;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * spriteID must be 0 to 2, because it indexes the three char maps; loadCharMaps must have run
     * first.
     */
    private static void loadSprite(int id, int spriteID) throws Exception {
        uiSprites[spriteID] = new Sprite();
        uiSprites[spriteID].load(MathUtil.loadEntry(id), 0, 0, -1);
        uiSprites[spriteID].charMap = charMaps[spriteID];
        uiSprites[spriteID].charInfo = charParams[spriteID];
    }

    /**
     * Drops the frame images of the first two UI sprites except row 0, calls release on both, and
     * clears the third slot.
     */
    private static void releaseSprites() {
        Sprite pSprite = uiSprites[0];
        if (pSprite.frames != null) {
            for (int i = 0; i < pSprite.frameCount; i++) {
                if (i == 0)
                    continue;
                if (pSprite.frames[i] == null)
                    continue;
                for (int j = 0; j < pSprite.frames[i].length; j++)
                    pSprite.frames[i][j] = null;
                pSprite.frames[i] = null;
            }
        }
        pSprite.release();
        pSprite = uiSprites[1];
        if (pSprite.frames != null) {
            for (int i = 0; i < pSprite.frameCount; i++) {
                if (i == 0)
                    continue;
                if (pSprite.frames[i] == null)
                    continue;
                for (int j = 0; j < pSprite.frames[i].length; j++)
                    pSprite.frames[i][j] = null;
            }
        }
        pSprite.release();
        uiSprites[2] = null;
    }

    /**
     * Loads one stage of a level from the level resource. The first byte is the stage count, and
     * each stage has a fixed 45-byte record. The code reads byte 7 of the chosen record, then
     * skips to the end of the record table. With 3 stages and stage 1 it skips 52, reads 1 and
     * skips 45+37 = 82, so 135 = 3*45 bytes are consumed. All reads after that run in one fixed
     * order, so adding or removing a read shifts every field that follows.
     */
    private static void loadLevel(int level, int stage) {
        try {
            MathUtil.open("/2");
            MathUtil.seek(level);
            int len1 = MathUtil.readByte();

            int HEADER_SIZE = 45;
            int PARAM_PTR = 7;

            // The byte read here, len, is reused near the end as the number of entity blocks to
            // skip before this stage's block.
            MathUtil.skip(HEADER_SIZE * stage + PARAM_PTR);
            int len = MathUtil.readByte();
            // skip the records of the following stages
            MathUtil.skip(HEADER_SIZE * (len1 - stage - 1) + 37);

            int dx = 0;
            int dy = 0;

            fParams = new int[7];
            fParams[0] = MathUtil.readByte();
            fParams[1] = MathUtil.readByte();
            dx += MathUtil.readByte();
            dy += MathUtil.readByte();

            hudX = dx;
            hudY = dy;
            hudWidth = MathUtil.readByte();
            hudHeight = MathUtil.readByte();
            colorHigh = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorSecondary = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorTop = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorBottom = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorAccent = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            fogStart = MathUtil.readShort();

            fParams[2] = MathUtil.readByte();
            fParams[3] = MathUtil.readByte();
            fParams[4] = MathUtil.readShort();
            fParams[5] = MathUtil.readShort();
            fParams[6] = MathUtil.readShort();

            colorHighlight = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorShadow = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            hudWidth2 = MathUtil.readShort();
            hudHeight2 = MathUtil.readShort();

            colorGrid = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            colorWall = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);

            hudState = (byte) MathUtil.readByte();

            // bits 4-6: count, bits 0-3: bit mask
            byte tmp = hudState;
            hudState = (byte) ((tmp & 0x70) >> 4);
            hudCountD = (byte) (tmp & 0xf);

            // With hudWidth2 = 90 and hudState = 3, hudCountA = 60 and hudCountB = -90 + 30 = -60;
            // hudCountC counts the mask bits set among the low hudState bits, which is 2 for the
            // mask 5.
            hudCountA = (hudWidth2 * 2) / (hudState);
            hudCountB = (-hudCountA * (hudState)) / 2 + hudCountA / 2;
            hudCountC = 0;
            for (int i = 0; i < hudState; i++)
                if (((hudCountD >> i) & 1) == 1)
                    hudCountC++;
            colorFloor = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            bgColor = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            dataCountA = MathUtil.readByte();
            // 255 is stored as -1, the same convention the link records below use.
            if (dataCountA == 255)
                dataCountA = -1;

            bgColorA = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            bgColorB = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            bgColorC = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            bgColorD = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            bgColorE = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            effectTimer = MathUtil.readShort();
            effectCount = MathUtil.readShort();
            explosionTimer = MathUtil.readShort();
            borderColor = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
            effectFrame = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);

            entityHealth = MathUtil.readShort();
            entityTimer = MathUtil.readByte();
            entityState = MathUtil.readByte();
            entityFrame = MathUtil.readByte();
            entityDir = MathUtil.readByte();
            // Three parallel arrays, each entityDir long, each entry being one colour and two
            // shorts; with a count of 0 the arrays are set to null, so readers must check for
            // null.
            if (entityDir != 0) {
                entityTargets = new int[entityDir];
                entityShortsA = new short[entityDir];
                entityShortsB = new short[entityDir];
                for (int i = 0; i < entityDir; i++) {
                    entityTargets[i] = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
                    entityShortsA[i] = (short) MathUtil.readShort();
                    entityShortsB[i] = (short) MathUtil.readShort();
                }
            } else {
                entityTargets = null;
                entityShortsA = null;
                entityShortsB = null;
            }

            // v link records, each with two optional id pairs and a position. dataA[i] or
            // dataB2[i] stays null when either id in its pair is missing.
            int v = MathUtil.readShort();
            if (v > 0) {
                doorX = new int[v];
                doorY = new int[v];
                dataA = new short[v][];
                dataB2 = new short[v][];
                for (int i = 0; i < v; i++) {
                    // 255 stands for "none"
                    int keyId = MathUtil.readByte();
                    if (keyId == 255)
                        keyId = -1;
                    int doorId = MathUtil.readByte();
                    if (doorId == 255)
                        doorId = -1;

                    int keyId2 = MathUtil.readByte();
                    if (keyId2 == 255)
                        keyId2 = -1;
                    int doorId2 = MathUtil.readByte();
                    if (doorId2 == 255)
                        doorId2 = -1;

                    if (keyId >= 0 && doorId >= 0) {
                        dataA[i] = new short[2];
                        dataA[i][0] = (short) keyId;
                        dataA[i][1] = (short) doorId;
                    }
                    if (keyId2 >= 0 && doorId2 >= 0) {
                        dataB2[i] = new short[3];
                        dataB2[i][0] = (short) keyId2;
                        dataB2[i][1] = (short) doorId2;
                        dataB2[i][2] = (short) 0;
                    }
                    doorX[i] = MathUtil.readShort();
                    doorY[i] = MathUtil.readShort();
                }
            }

            // For each group: an optional list of short pairs, then a frame count and typed
            // frames. Type 0 stores three byte values, type 2 six shorts, and types 1 and 3 four
            // shorts, each after the type in slot 0.
            dataPosition = MathUtil.readShort();
            if (dataPosition > 0) {
                dataStream = new byte[dataPosition];
                animFrames = new short[dataPosition][][];
                headerTable = new short[dataPosition][];
                for (int i = 0; i < dataPosition; i++) {
                    int subDataLen = MathUtil.readByte();
                    if (subDataLen > 0) {
                        headerTable[i] = new short[subDataLen * 2];
                        for (int j = 0; j < headerTable[i].length; j++)
                            headerTable[i][j] = (short) MathUtil.readShort();
                    }
                    dataStream[i] = (byte) MathUtil.readByte();
                    animFrames[i] = new short[dataStream[i]][];
                    for (int j = 0; j < dataStream[i]; j++) {
                        byte spriteType = (byte) MathUtil.readByte();
                        // unknown types leave the entry empty
                        if (spriteType == 0) {
                            animFrames[i][j] = new short[4];
                            animFrames[i][j][0] = (short) spriteType;
                            animFrames[i][j][1] = (short) MathUtil.readByte();
                            animFrames[i][j][2] = (short) MathUtil.readByte();
                            animFrames[i][j][3] = (short) MathUtil.readByte();
                        } else if (spriteType == 2) {
                            animFrames[i][j] = new short[7];
                            animFrames[i][j][0] = (short) spriteType;
                            animFrames[i][j][1] = (short) MathUtil.readShort();
                            animFrames[i][j][2] = (short) MathUtil.readShort();
                            animFrames[i][j][3] = (short) MathUtil.readShort();
                            animFrames[i][j][4] = (short) MathUtil.readShort();
                            animFrames[i][j][5] = (short) MathUtil.readShort();
                            animFrames[i][j][6] = (short) MathUtil.readShort();
                        } else if (spriteType == 1 || spriteType == 3) {
                            animFrames[i][j] = new short[5];
                            animFrames[i][j][0] = (short) spriteType;
                            animFrames[i][j][1] = (short) MathUtil.readShort();
                            animFrames[i][j][2] = (short) MathUtil.readShort();
                            animFrames[i][j][3] = (short) MathUtil.readShort();
                            animFrames[i][j][4] = (short) MathUtil.readShort();
                        }
                    }
                }
            }

            // Each tile record holds a short offset, a byte and two opaque colours.
            tileCount = MathUtil.readShort();
            if (tileCount > 0) {
                offsetTable = new int[tileCount];
                tileBytes = new byte[tileCount];
                pointTable = new int[tileCount][2];
                for (int i = 0; i < tileCount; i++) {
                    offsetTable[i] = MathUtil.readShort();
                    tileBytes[i] = (byte) MathUtil.readByte();
                    for (int j = 0; j < 2; ++j)
                        pointTable[i][j] = 0xff000000 | (MathUtil.readByte() << 16) | (MathUtil.readByte() & 0xff) << 8 | (MathUtil.readByte() & 0xff);
                }
            }

            soundCount = MathUtil.readShort();
            if (soundCount > 0) {
                bufferA = new byte[soundCount];
                itemsA = new short[soundCount];
                for (int i = 0; i < soundCount; i++) {
                    bufferA[i] = (byte) MathUtil.readByte();
                    itemsA[i] = (short) MathUtil.readShort();
                }
            }

            // Reset on every load to eight zeroed pairs.
            Layout.pObjData = new int[8][];
            for (int i = 0; i < 8; i++)
                Layout.pObjData[i] = new int[2];

            // A byte that is read and not used, needed only to keep the stream aligned.
            MathUtil.readByte();
            // skip the entity blocks that precede the current one
            for (int i = 0; i < len; i++) {
                // Each earlier block is a count followed by count*5 bytes, which the skip passes
                // over.
                entityCount = MathUtil.readShort();
                MathUtil.skip(entityCount * 5);
            }

            entityCount = MathUtil.readShort();
            dataIndexesA = new int[entityCount];
            dataIndexesB = new int[entityCount];
            dataBytes = new byte[entityCount];
            // Example: (3<<11)|(30<<6)|5 = 8069 decodes to 3, then -2 (30-32), then 5; the first
            // two become (3<<11)/360 = 17 and (-2<<11)/360 = -11, with the division truncating
            // toward zero.
            for (int i = 0; i < entityCount; i++) {
                // two signed 5-bit values and a 6-bit value
                int b12 = MathUtil.readShort();
                int part = (b12 >> 11) & 0x1f;
                if (part > 15)
                    part -= 32;
                dataIndexesA[i] = (part << 11) / 360;
                part = (b12 >> 6) & 0x1f;
                if (part > 15)
                    part -= 32;
                dataIndexesB[i] = (part << 11) / 360;
                dataBytes[i] = (byte) (b12 & 0x3f);
            }

            entityFlags = new short[entityCount];
            for (int i = 0; i < entityCount; i++) {
                short flags = (short) MathUtil.readShort();
                entityFlags[i] = flags;

                // A top nibble of 4 marks a linked entity. Its low 11 bits index bufferA, which
                // gives a link record whose dataA entry must exist. At difficulty 1 or 3 the
                // entity is cleared unless that record's second id is 1 or 2.
                if ((flags & 0xf000) == 0x4000) {
                    int keyIndex = bufferA[flags & 0x7ff] & 255;
                    short subClass = dataA[keyIndex][1];
                    if (((difficulty == 1 || difficulty == 3)) && (subClass != 1 && subClass != 2))
                        entityFlags[i] = 0;
                }
            }
            bufferB = new byte[entityCount];
            for (int i = 0; i < entityCount; i++)
                bufferB[i] = (byte) MathUtil.readByte();
            // Slots 0 to 9 are separate from the per-link slots; applyLinks builds link i into
            // slot 10+i.
            buttonImages = new Image[10 + v][];
            buttonData = new byte[10 + v][];

            // This point is reached only when every read above succeeded; on an exception
            // dataLoaded is not set here and the resource is not closed.
            dataLoaded = true;
            dataOffset = 0;

            // Fixed four-point tables set on every load; they are not read from the resource.
            curveX = new int[4];
            curveX[0] = (320 - 40);
            curveX[1] = (320 - 40);
            curveX[2] = (320 - 60);
            curveX[3] = (320 - 70);
            curveY = new int[4];
            curveY[0] = 128;
            curveY[1] = 128;
            curveY[2] = 120;
            curveY[3] = 115;
            curveZ = new int[4];
            curveZ[0] = (0);
            curveZ[1] = (0);
            curveZ[2] = (+10);
            curveZ[3] = (+20);
            MathUtil.close();
        } catch (Exception ex) {
        }
    }

    /**
     * With linkAction true, builds a scaled sprite for each first link pair into slot 10+i using
     * state 5, or 1 when the first id is 27. A second pass then calls clearSlot on those ids and
     * releases the sprite of each second pair that still has a source. With linkAction false it
     * only marks the first ids of both pairs as visited. dataA and dataB2 must be non-null, which
     * needs at least one link record in loadLevel.
     */
    private static void applyLinks(boolean linkAction) {
        for (int i = 0; i < dataA.length; i++) {
            if (dataA[i] != null) {
                short id1 = dataA[i][0];
                short id2 = dataA[i][1];
                int animState = 0;
                if (linkAction) {
                    animState = 5;
                    if (id1 == 27)
                        animState = 1;
                    buildScaledSprite(10 + i, id1, id2, -1, -1, animState);
                } else
                    setVisited(id1);
                if (dataB2[i] != null) {
                    short id3 = dataB2[i][0];
                    if (id3 >= 0 && !linkAction)
                        setVisited(id3);
                }
            }
        }
        if (linkAction) {
            for (int i = 0; i < dataA.length; i++) {
                if (dataA[i] != null) {
                    short id1 = dataA[i][0];
                    clearSlot(id1);
                }
                if (dataB2[i] != null) {
                    short id3 = dataB2[i][0];
                    Sprite block = sprites[id3];
                    if (block.source != null) {
                        block.setup(0, 0, -1, -1);
                        block.release();
                    }
                }
            }
        }
        System.gc();
    }

    /**
     * Reads the 64x16 banner into gradientPixels, drops the banner image to free memory before
     * building, then builds the strip from distance 22 to 518 in steps of 8, which is 63 images.
     * frameImages[offIndex] therefore needs at least 63 slots.
     */
    private static void loadBackdrop(int offIndex) throws Exception {
        shiftPixels(bannerImages[offIndex], gradientPixels, 0, 64, 0, 0, 64, 16);
        bannerImages[offIndex] = null;
        System.gc();
        makeGradientStrip(gradientPixels, frameImages[offIndex], 22, 518, colorTop, colorBottom, fParams[5], fParams[6], fParams[4]);
    }

    /**
     * Makes one image, u0 pixels wide and 2 high, per distance step, rendered from src through
     * colorTable. Between voidDist and voidEnd the blend is 0. Beyond voidEnd it rises to 256
     * toward top at farDist; with voidEnd 300 and farDist 518, u0 = 409 gives (109<<8)/218 = 128.
     * Below voidDist it rises toward bottom, reaching 256 at lastDis.
     */
    private static void makeGradientStrip(int[] src, Image[] levelImages, int lastDis, int farDist, int top, int bottom, int voidDist, int voidEnd, int levelDis) {
        int indx = 0;
        for (int u0 = lastDis; u0 <= farDist; u0 += 8) {
            int falloff = 0;
            int xxx = 0;
            // blend factor in 1/256 units towards the top or bottom colour
            if (u0 >= voidEnd) {
                falloff = ((u0 - voidEnd) << 8) / (farDist - voidEnd);
                xxx = top;
            } else if (u0 <= voidDist) {
                falloff = ((u0 - voidDist) << 8) / (lastDis - voidDist);
                xxx = bottom;
            }
            // The size index is 256000/u0 scaled by 15/levelDis, kept modulo 16. For u0 = 22 and
            // levelDis = 1000: 11636*15/1000 = 174, and 174 % 16 = 14.
            int farSize = (256 * 1000) / u0;
            int scaled = (farSize * 15) / levelDis;
            farSize = scaled % 16;
            renderGradient(src, colorTable, u0, farSize, 2, xxx, falloff);
            levelImages[indx++] = Image.createRGBImage(colorTable, u0, 2, false);
        }
    }
}
