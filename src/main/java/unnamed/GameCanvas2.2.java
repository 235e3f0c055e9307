/*
 * Builds and draws a set of menu screens and holds the progress and stat tables behind them, all
 * in static fields shared by every method. runLoadStep is called with rising step numbers, each
 * step loading one slice of buffers, sprites and images from DataReader; unloadScreen drops them
 * again. drawMenuState picks a layout, repaints its static part only while redrawMenu is set, then
 * draws the blinking bubble and cursor on every call. initGame and resetState allocate and clear
 * progress data, loadData reads the per-option tables that computeStats and applyStats turn into
 * 12-bit fixed-point modifiers. buildScaledSprite pre-renders shrinking copies of a frame that
 * drawScaledSprite picks by scale, using buttonIds as shared pixel scratch space.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys
{
  static int[] colorTable;
  static int[] enemyYPositions;
  static int[] colorTable2;
  static int[] dataD2;
  static int[] colorTable3;
  static int[] frameCounts;
  static int[][] actionTable;
  static int[] dataH;
  static int[] bonusAmounts;
  static int[] costTableB;
  static int[][] animFramesA;
  static int[][] gridB2;
  static int[][] animRows;
  static int[][] animCols;
  static int[][] gridE;
  static int[] activeRows;
  static Graphics graphics;
  static long animTick;
  static byte[] inputKeys;
  static boolean paused;
  /**
   * Used as a running tick count: its low bits drive the bubble blink and the cloud sway.
   */
  static long clockMillis;
  static int frameDelta;
  static Graphics bufferGraphics;
  static Image bufferImage;
  static Graphics tempGraphics;
  static int selectedIndex;
  static int lastItem;
  static Image backgroundImage;
  static boolean hasSave;
  static boolean confirmAvailable;
  static byte[] saveData2;
  static boolean inputLocked;
  static boolean isVictory;
  static int[] enemyHealth;
  static int[] gridA;
  static int[] gridB;
  static byte[] levelMax;
  static int[][] optionLabels;
  static byte[][] frameData;
  static byte[][][] animData;
  static byte[] scaleFactors;
  static int[] counters;
  static byte[][] attrTable;
  static byte[] chosenOption;
  static boolean running;
  static boolean busy;
  static boolean dirty2;
  static int bonusRow;
  static int playerSlot;
  static int curLevel;
  static int curSlot;
  static int[] bestScores;
  static byte[] checksumBytes;
  static int cashAmount;
  static int flagMaskExtra;
  static byte[] doneBits;
  static short[] boughtBits;
  static Sprite[] sprites;
  /**
   * Allocated with 10000 entries in initGame and shared with Sprite.buffer; the background step
   * and buildScaledSprite use it as ARGB scratch, so an image they process may have at most 10000
   * pixels.
   */
  static int[] buttonIds;
  /**
   * Per target, pairs of x,y draw offsets (one pair per scaled copy), indexed alongside
   * buttonImages.
   */
  static byte[][] buttonData;
  static Image[][] buttonImages;
  static int buttonCount;
  static int buttonFocus;
  static Image backImage2;
  static Graphics backGraphics;
  /**
   * Countdown for updateSequence: setSequence sets it to 2, and each call runs one case and
   * decrements it until it goes negative.
   */
  static int activeRow;
  static Sprite[] uiSprites;
  static Sprite iconSprite;
  static Sprite cancelButton;
  static int bonusValue;
  static boolean boosting;
  static int menuIndexB;
  static boolean stateFlag;
  static Sprite activeDialog;
  static Image[] dialogImages;
  /**
   * A non-null entry at a menu's index decides whether that menu shows its backdrop corner frame
   * and blinking bubble.
   */
  static String[] menuLabels;
  static byte[] dataE;
  static byte[] dataF;
  static int lengthC;
  static byte[] dataG;
  static byte byteFlag;
  static int cursorB;
  static int cursorC;
  /**
   * Set to force the static part of the current menu to be repainted; drawMenuState clears it
   * after every call.
   */
  static boolean redrawMenu;

  /**
   * Drops the menu text arrays after loadUrlProperties(true) and asks for collection.
   */
  private static void releaseBuffers()
  {
    loadUrlProperties(true);
    menuLabels = null;
    dataE = null;
    dataF = null;
    dataG = null;
    System.gc();
  }

  /**
   * Each call performs one load step and returns true only for step 16; any other number, known or
   * not, returns false. Steps rely on earlier ones: 3 to 5 read from the resource opened in 2,
   * step 7 needs the image from 6 and the buttonIds array from initGame, and 10 to 13 fill the
   * array created in 9.
   */
  private static boolean runLoadStep(int step) throws Exception
  {
    switch (step)
    {
      case 1:
        bufferImage = Image.createImage(176, 204);
        bufferGraphics = bufferImage.getGraphics();
        hasSave = false;
        persistState(true);
      // Step 1 has no break, so it continues into this open and the resource is opened on step 1
      // as well.
      case 2:
        DataReader.open("/5");
        break;
      case 3:
        loadSprite(0, 1);
        uiSprites[1].setRegion(0, 0, -1, -1);
        uiSprites[1].setRegion(2, 0, -1, -1);
        uiSprites[1].update();
        uiSprites[1].mode = 0;
        break;
      case 4:
        loadSprite(1, 0);
        uiSprites[0].setRegion(0, 0, -1, -1);
        uiSprites[0].setRegion(1, 0, -1, -1);
        uiSprites[0].update();
        break;
      case 5:
        iconSprite = loadLayer(33, true, 1, 1);
        DataReader.close();
        break;
      case 6:
        DataReader.open("/4");
        backgroundImage = DataReader.loadImage(1);
        DataReader.close();
        break;
      case 7:
        // Make pixels that match the display's black transparent
        int color = graphics.getDisplayColor(0);
        int width = backgroundImage.getWidth();
        int height = backgroundImage.getHeight();
        int size = width * height;
        // The loop below reads buttonIds as the image's width*height pixels, so width*height must
        // not exceed 10000.
        shiftPixels(backgroundImage, buttonIds, 0, width, 0, 0, width, height);
        for (int counter = 0; counter < size; counter++)
        {
          // The alpha byte is masked off because getDisplayColor returns a plain RGB value; a
          // zeroed pixel has alpha 0 and becomes transparent below.
          if ((buttonIds[counter] & 16777215) == color)
          {
            buttonIds[counter] = 0;
          }
        }
        // The old image is released before createRGBImage so it can be collected before the new
        // one is allocated.
        backgroundImage = null;
        System.gc();
        backgroundImage = Image.createRGBImage(buttonIds, width, height, true);
        break;
      case 8:
        DataReader.open("/0");
        activeDialog = loadLayer(3, true, 0, -1);
        break;
      case 9:
        // Eleven slots: step 9 fills 0 to 1, step 10 fills 2, step 11 fills 3 to 5 from resources
        // 4 to 6, step 12 fills 7 to 9, and step 13 fills 10 and points 6 at the same image.
        dialogImages = new Image[11];
        for (int idx = 0; idx < 2; idx++)
        {
          dialogImages[0 + idx] = DataReader.loadImage(0 + idx);
        }
        break;
      case 10:
        dialogImages[2] = DataReader.loadImage(2);
        break;
      case 11:
        for (int idx = 0; idx < 3; idx++)
        {
          dialogImages[3 + idx] = DataReader.loadImage(4 + idx);
        }
        break;
      case 12:
        for (int idx = 0; idx < 3; idx++)
        {
          dialogImages[7 + idx] = DataReader.loadImage(7 + idx);
        }
        break;
      case 13:
        dialogImages[10] = DataReader.loadImage(10);
        dialogImages[6] = dialogImages[10];
        break;
      case 14:
        DataReader.setCursor(11, selectedIndex);
        DataReader.close();
        break;
      case 15:
        loadUrlProperties(false);
        cursorC = 0;
        break;
      case 16:
        System.gc();
        return true;
    }
    return false;
  }

  /**
   * Drops everything runLoadStep built, so the load steps must run again from step 1 before any
   * menu is drawn.
   */
  private static void unloadScreen() throws Exception
  {
    bufferGraphics = null;
    bufferImage = null;
    activeDialog = null;
    dialogImages = null;
    menuLabels = null;
    releaseSprites();
    DataReader.release();
    backgroundImage = null;
    dataE = null;
    dataF = null;
    dataG = null;
    iconSprite = null;
    System.gc();
  }

  /**
   * Frame 1 is placed with its bottom-right corner at 176,204, and frame 0 always sits at the
   * bottom-left corner.
   */
  private static void drawBackdropLayers(boolean flag)
  {
    if (flag)
    {
      activeDialog.drawAnchored(graphics, 1, 176 - activeDialog.frameWidths[1], 204 - activeDialog.frameHeights[1], 0);
    }
    activeDialog.drawAnchored(graphics, 0, 0, 204 - activeDialog.frameHeights[0], 0);
  }

  /**
   * Paints 34 bands of 6 pixels, covering 204 rows. The blend factor is |row - 17| * 256 / 17: 256
   * at row 0, 0 at row 17, and 240 at row 33; for row 5, diff is 12 and the factor is 3072 / 17 =
   * 180.
   */
  private static void drawGradient(int from, int to)
  {
    for (int row = 0; row < 34; row++)
    {
      int hi, lo;
      if (row < 17)
      {
        hi = 17;
        lo = row;
      }
      else
      {
        hi = row;
        lo = 17;
      }
      int diff;
      int color = blendColor(from, to, ((diff = hi - lo) << 8) / 17);
      graphics.setColor(color);
      fillClipped(0, row * 6, 176, 6);
    }
  }

  private static void drawClouds()
  {
    // The table index steps through 0..2047 at twice the tick rate. Both parts move by the same
    // amount in opposite directions, so they stay mirrored about x = 88, since 5 + cloud + 171 -
    // cloud = 176.
    int cloud = DataReader.sineTable[512 - (int)(clockMillis << 1 & 2047L) & 2047] >> 10;
    activeDialog.drawPart(graphics, 0, 5 + cloud, 89, 0);
    activeDialog.drawPart(graphics, 1, 171 - cloud, 89, 0);
  }

  private static void drawBubble(int index, int x, int y, int flags)
  {
    byte[] bytes = DataReader.readChunk(index);
    // Blinks: hidden during the first half of each 512-tick period
    if ((clockMillis & 511L) < 255L) return;
    // Loading the bytes sets Sprite.viewWidth and viewHeight, which size the box below with 10
    // pixels of padding.
    uiSprites[1].load(bytes, 0, bytes.length);
    int w = Sprite.viewWidth + 10;
    int h = Sprite.viewHeight + 10;
    int tmp;
    int offset;
    // Flag 1 centres the box on x and flag 8 right-aligns it; flag 2 centres on y and flag 32
    // bottom-aligns it. For example, flags 33 centre the box horizontally with its bottom edge at
    // y.
    if ((flags & 1) != 0)
    {
      tmp = x;
      offset = w >> 1;
      x = tmp - offset;
    }
    else if ((flags & 8) != 0)
    {
      tmp = x;
      offset = w;
      x = tmp - offset;
    }
    int tmp2;
    int offset2;
    if ((flags & 2) != 0)
    {
      tmp2 = y;
      offset2 = h >> 1;
      y = tmp2 - offset2;
    }
    else if ((flags & 32) != 0)
    {
      tmp2 = y;
      offset2 = h;
      y = tmp2 - offset2;
    }
    graphics.setColor(16711680);
    fillClipped(x, y, w, h);
    drawTextAlt(bytes, 1, x + (w >> 1), y + (h >> 1), 3);
  }

  /**
   * The same index selects both the image and the text chunk, which is wrapped to 152 pixels and
   * centred at 88,189.
   */
  private static void drawMenuItem(int index)
  {
    drawGradient(0, 136);
    graphics.drawImage(dialogImages[index], 88, 5, 17);
    drawTextAlt(wrapText(DataReader.readChunk(0 + index), 1, 152), 1, 88, 189, 3);
  }

  private static void drawLevelMenu()
  {
    drawGradient(0, 136);
    graphics.drawImage(backgroundImage, 88, 5, 17);
    uiSprites[0].mode = 1;
    drawFrame(8, 0, 88, backgroundImage.getHeight() + 10, 17);
    int zero = 0;
    uiSprites[1].mode = 0;
    drawFrame(4, 1, 88, 89, 17);
    // Each row moves down by the sum of offsets[1] and offsets[2] of uiSprites[1], so the rows
    // stack without overlapping.
    int y2 = 89 + (uiSprites[1].offsets[2] + uiSprites[1].offsets[1]);
    uiSprites[1].mode = 2;
    drawFrame(5, 1, 88, y2, 17);
    int y3 = y2 + (uiSprites[1].offsets[2] + uiSprites[1].offsets[1]);
    uiSprites[1].mode = 0;
    drawTextAlt(wrapText(DataReader.readChunk(6), 1, 116), 1, 88, y3, 17);
  }

  private static void drawOptionsMenu()
  {
    drawGradient(0, 9044224);
    graphics.drawImage(dialogImages[2], 88, 5, 17);
    // The row spacing is read once here, so the mode changes below do not alter it.
    short offsetA = uiSprites[1].offsets[2];
    short offsetB = uiSprites[1].offsets[1];
    int zero = 0;
    drawFrame(4, 1, 88, 89, 17);
    int y2 = 89 + (offsetA + offsetB);
    uiSprites[1].mode = 2;
    drawFrame(9, 1, 88, y2, 17);
    int y3 = y2 + (offsetA + offsetB);
    uiSprites[1].mode = 0;
    drawFrame(10, 1, 88, y3, 17);
    int y4 = y3 + (offsetA + offsetB);
    drawFrame(11, 1, 88, y4, 17);
    drawFrame(12, 1, 88, y4 + (offsetA + offsetB), 17);
  }

  /**
   * When flag is true it shows title chunk 13 and lengthC rows from dataF with images from slot 3;
   * when false, chunk 14 and byteFlag rows from dataG with images from slot 7. Each selection
   * value indexes both the image and the text chunk, so spriteBase plus the value must stay below
   * 11.
   */
  private static void drawListMenu(boolean flag)
  {
    drawGradient(0, 136);
    graphics.drawImage(backgroundImage, 88, 5, 17);
    int y = 5 + backgroundImage.getHeight() + uiSprites[0].offsets[1];
    uiSprites[0].mode = 1;
    drawFrame(flag ? 13 : 14, 0, 88, y, 17);
    int count = flag ? lengthC : (int)byteFlag;
    byte[] selection = flag ? dataF : dataG;
    int spriteBase = flag ? 3 : 7;
    int rowY = 68;
    uiSprites[0].mode = 0;
    uiSprites[1].mode = 0;
    dialogImages[spriteBase].getHeight();
    int width = dialogImages[spriteBase].getWidth();
    rowY += 10;
    int textBase = flag ? 15 : 19;
    int textX = 116 - width - 2 - 3;
    for (int row = 0; row < count; row++)
    {
      graphics.drawImage(dialogImages[spriteBase + selection[row]], 30, rowY, 6);
      drawTextAlt(wrapText(DataReader.readChunk(textBase + selection[row]), 1, textX), 1, 30 + width + 2, rowY, 6);
      // Rows are 24 pixels apart, with vertical centres at 78, 102, 126 and so on; drawCursor uses
      // the same pitch.
      rowY += 20;
      rowY += 4;
    }
  }

  /**
   * The rectangle spans 68 + 24 * cursorB to 20 pixels lower, so its centre matches the row centre
   * 78 + 24 * row; the second rectangle thickens the border to 2 pixels.
   */
  private static void drawCursor()
  {
    graphics.setColor(16711680);
    int y = 68 + (24 * cursorB);
    graphics.drawRect(27, y, 119, 20);
    graphics.drawRect(26, y - 1, 121, 22);
  }

  /**
   * The static layout is redrawn only when redrawMenu is set. The title image, bubble and cursor
   * are drawn on every call, so the blink and cursor moves never force a full repaint. Any state
   * other than 2 to 5 uses drawMenuItem(state), so dialogImages and menuLabels must have an entry
   * at that index.
   */
  private static void drawMenuState(int state)
  {
    switch (state)
    {
      default:
        if (redrawMenu)
        {
          swapToBuffer();
          drawMenuItem(state);
          drawBackdropLayers(menuLabels[0 + state] != null);
          restoreBuffer();
        }
        drawTitleImage();
        if (menuLabels[0 + state] != null)
        {
          drawBubble(3, 88, 89, 3);
        }
        break;
      case 4:
        if (redrawMenu)
        {
          swapToBuffer();
          drawOptionsMenu();
          drawBackdropLayers(menuLabels[2] != null);
          restoreBuffer();
        }
        drawTitleImage();
        if (menuLabels[2] != null)
        {
          drawBubble(7, 88, 194, 33);
        }
        break;
      case 5:
        if (redrawMenu)
        {
          swapToBuffer();
          drawLevelMenu();
          drawBackdropLayers(menuLabels[3] != null);
          restoreBuffer();
        }
        drawTitleImage();
        if (menuLabels[3] != null)
        {
          drawBubble(7, 88, 194, 33);
        }
        break;
      case 2:
      case 3:
        if (redrawMenu)
        {
          swapToBuffer();
          drawListMenu(state == 2);
          drawBackdropLayers(true);
          restoreBuffer();
        }
        drawTitleImage();
        break;
    }
    if (state == 2 || state == 3)
    {
      drawCursor();
    }
    redrawMenu = false;
  }

  private static void openUrl(String url)
  {
    try
    {
      // Any exception is swallowed and the boolean result of platformRequest is ignored, so the
      // caller gets no sign of failure.
      GloftASP3.instance.platformRequest(url);
      return;
    }
    catch (Exception ex) { return; }
  }

  /**
   * The order matters: resetState writes into saveData2, attrTable, checksumBytes, bestScores,
   * doneBits and boughtBits, which must be allocated first. hasSave ends true here; load step 1
   * sets it false before persistState(true).
   */
  private static void initGame() throws Exception
  {
    GameState.tableRows = (int[][])null;
    bonusValue = 0;
    boosting = false;
    inputLocked = false;
    isVictory = true;
    sprites = new Sprite[45];
    uiSprites = new Sprite[3];
    buttonIds = new int[10000];
    Sprite.buffer = buttonIds;
    doneBits = new byte[7];
    boughtBits = new short[16];
    saveData2 = new byte[6];
    playerSlot = 0;
    attrTable = new byte[12][16];
    checksumBytes = new byte[28];
    bestScores = new int[28];
    enemyHealth = new int[22];
    initArrays();
    counters = new int[4];
    selectedIndex = -1;
    DataReader.configure(8, 100);
    confirmAvailable = false;
    dirty2 = false;
    resetState();
    hasSave = true;
  }

  private static void resetState()
  {
    cashAmount = 0;
    flagMaskExtra = 0;
    curLevel = 0;
    // saveData2[4] starts at -1; applyStats adds its bonus only when this byte is 0.
    saveData2[4] = -1;
    saveData2[1] = 0;
    saveData2[2] = 0;
    saveData2[0] = 1;
    saveData2[3] = 0;
    saveData2[5] = 0;
    playerSlot = 0;
    for (int row = 0; row < 12; row++)
    {
      for (int col = 0; col < 16; col++)
      {
        attrTable[row][col] = 0;
      }
    }
    for (int idx = 0; idx < checksumBytes.length; idx++)
    {
      checksumBytes[idx] = 0;
    }
    for (int idx = 0; idx < bestScores.length; idx++)
    {
      bestScores[idx] = 0;
    }
    for (int idx = 0; idx < 7; idx++)
    {
      doneBits[idx] = 0;
    }
    for (int idx = 0; idx < 16; idx++)
    {
      short[] array; int slot; short value;
      // Slot 0 of boughtBits gets -1, which sets all 16 bits, while every other slot gets 1.
      if (idx == 0)
      {
        array = boughtBits;
        slot = idx;
        value = -1;
      }
      else
      {
        array = boughtBits;
        slot = idx;
        value = 1;
      }
      array[slot] = value;
    }
    curSlot = 0;
    busy = false;
    bonusRow = 2;
    menuIndexB = 0;
    stateFlag = false;
  }

  /**
   * With activeRow at 2, the next three updateSequence calls run cases 2, 1 and 0 in that order,
   * then do nothing.
   */
  static void setSequence(int seq)
  {
    buttonCount = 0; activeRow = 2; buttonFocus = seq;
  }

  private static void updateSequence()
  {
    if (activeRow < 0) return;
    switch (activeRow)
    {
      case 0:
        buttonCount = 16384;
        break;
      case 1:
        uiSprites[0].drawSequence(backGraphics, DataReader.readChunk(buttonFocus), 69, 8, 3);
        break;
      case 2:
        cancelButton.drawPart(backGraphics, 0, 0, 0, 0);
        break;
    }
    activeRow--;
  }

  private static void drawInfoImage(int x, int y)
  {
    graphics.drawImage(backImage2, x, y, 0);
  }

  /**
   * The data at offset holds 4 scale bytes, then 16 records. Each record is a short, a byte, a
   * count byte, a short for entry 0, and count - 1 entries of a packed short, a frame byte and a
   * nibble short. Entry 0 of frameData and animData keeps its zeros, and a count of 0 makes the
   * optionLabels[i][0] write throw.
   */
  private static void loadData(int offset) throws Exception
  {
    DataReader.seek(offset);
    scaleFactors = new byte[4];
    for (int i = 0; i < 4; i++)
    {
      scaleFactors[i] = (byte)DataReader.readByte();
    }
    gridA = new int[16];
    gridB = new int[16];
    levelMax = new byte[16];
    optionLabels = new int[16][];
    frameData = new byte[16][];
    animData = new byte[16][][];
    for (int i = 0; i < 16; i++)
    {
      gridA[i] = DataReader.readShort();
      gridB[i] = DataReader.readByte();
      levelMax[i] = (byte)DataReader.readByte();
      optionLabels[i] = new int[levelMax[i]];
      animData[i] = new byte[levelMax[i]][4];
      frameData[i] = new byte[levelMax[i]];
      optionLabels[i][0] = DataReader.readShort();
      for (int j = 1; j < levelMax[i]; j++)
      {
        // Low 12 bits hold the value, high bits the sign flags of the four nibbles
        int packed = DataReader.readShort();
        optionLabels[i][j] = packed & 4095;
        frameData[i][j] = (byte)DataReader.readByte();
        int signs = packed >> 12;
        int nibbles = DataReader.readShort();
        for (int k = 0; k < 4; k++)
        {
          // Each 4-bit field is read as a magnitude 0..15 and negated when its sign bit is set;
          // for example, field 1 equal to 3 with signs bit 1 set gives -3.
          animData[i][j][k] = (byte)(nibbles >> k * 4 & 15);
          if ((signs >> k & 1) != 0)
          {
            animData[i][j][k] = (byte)(-animData[i][j][k]);
          }
        }
      }
    }
  }

  /**
   * Sums each column of the chosen level's deltas over all 16 options, then scales by scaleFactors
   * into 12-bit fixed point. Multiplication binds before the shift, so a sum of 5 with factor 20
   * gives (100 << 12) / 10000 = 40, or about 1% of 4096. Each keys[i] must be below levelMax[i],
   * and key 0 adds nothing.
   */
  private static void computeStats(int[] values, byte[] keys)
  {
    for (int i = 0; i < 4; i++)
    {
      values[i] = 0;
    }
    for (int i = 0; i < 16; i++)
    {
      for (int j = 0; j < 4; j++)
      {
        values[j] += animData[i][keys[i]][j];
      }
    }
    for (int i = 0; i < 4; i++)
    {
      values[i] = (values[i] * scaleFactors[i] << 12) / 10000;
    }
  }

  private static int applyModifier(int base, int idx, int[] values)
  {
    int delta = values[idx];
    if (idx == 1 || idx == 2)
    {
      delta = -delta;
    }
    // Returns base * (1 + delta / 4096). For base 1000 and delta 40, the result is 1000 + 9 =
    // 1009; for index 1 the delta is negated, so (1000 * -40) >> 12 = -10 and the result is 990,
    // because the shift rounds toward minus infinity.
    return base + (base * delta >> 12);
  }

  private static void setTurnDirection(int dir)
  {
    Sprite sprite;
    int mode;
    if (dir > 0)
    {
      sprite = uiSprites[1];
      mode = 1;
    }
    else if (dir < 0)
    {
      sprite = uiSprites[1];
      mode = 2;
    }
    else
    {
      sprite = uiSprites[1];
      mode = 0;
    }
    sprite.mode = mode;
  }

  /**
   * Copies the 16 option bytes into row slot of attrTable (0..11); loadSlot copies them back.
   */
  private static void saveSlot(int slot)
  {
    for (int j = 0; j < 16; j++)
    {
      attrTable[slot][j] = chosenOption[j];
    }
  }

  private static void loadSlot(int slot)
  {
    for (int j = 0; j < 16; j++)
    {
      chosenOption[j] = attrTable[slot][j];
    }
  }

  /**
   * When saveData2[4] is 0, 20 is added to the caller's values array itself, so repeated calls add
   * it again. All coords use index 0, depth uses index 2 and height index 1.
   */
  private static void applyStats(GameState state, int[] values)
  {
    if (saveData2[4] == 0)
    {
      for (int i = 0; i < values.length; i++)
      {
        values[i] += 20;
      }
    }
    for (int i = 0; i < 4; i++)
    {
      state.coords[i] = applyModifier(state.coords[i], 0, values);
    }
    state.depth = applyModifier(state.depth, 2, values);
    state.height = applyModifier(state.height, 1, values);
  }

  // Pre-renders count progressively scaled copies of a sprite frame (optionally
  // combined with a second frame), using magenta as the transparent key colour
  private static void buildScaledSprite(int target, int spriteA, int frameA, int spriteB, int frameB, int count)
  {
    int offX = 0, offY = 0;
    int[] bounds = new int[4];
    // The bounds come back as min x, min y, max x, max y; width and height are max minus min.
    sprites[spriteA].measure(bounds, frameA, 0, 0, 0);
    int minX = bounds[0];
    int minY = bounds[1];
    int w = bounds[2] - minX;
    int h = bounds[3] - minY;
    if (spriteB >= 0)
    {
      // The second frame's bounds are shifted by the first frame's top-left corner, and the box
      // grows to the union of both.
      sprites[spriteB].measure(bounds, frameB, 0, 0, 0);
      offX = minX;
      offY = minY;
      bounds[0] += offX;
      bounds[2] += offX;
      bounds[1] += offY;
      bounds[3] += offY;
      if (bounds[0] < minX) { w += minX - bounds[0]; minX = bounds[0]; }
      if (bounds[1] < minY) { h += minY - bounds[1]; minY = bounds[1]; }
      if (bounds[2] > minX + w) { w = bounds[2] - minX; }
      if (bounds[3] > minY + h) { h = bounds[3] - minY; }
    }
    Image image = Image.createImage(w, h);
    Graphics g = image.getGraphics();
    // The key is the colour the display actually stores for magenta, so comparing against it still
    // matches after colour reduction.
    int key = g.getDisplayColor(16711935) & 16777215;
    g.setColor(16711935);
    g.fillRect(0, 0, w, h);
    if (spriteB >= 0)
    {
      sprites[spriteB].drawPart(g, frameB, -minX + offX, -minY + offY, 0);
    }
    sprites[spriteA].drawPart(g, frameA, -minX, -minY, 0);
    // w*h pixels are read into buttonIds, so w*h must not exceed 10000.
    shiftPixels(image, buttonIds, 0, w, 0, 0, w, h);
    System.gc();
    int[] pixels = new int[w * h];
    byte[] offsets = new byte[count << 1];
    Image[] images = new Image[count];
    for (int k = 0; k < count; k++)
    {
      // Copy k is scaled by (k + 1) / count in 12-bit fixed point; with count 4 the factors are
      // 1024, 2048, 3072 and 4096.
      int scaleNum = (k + 1 << 12) / count;
      int sw = w * scaleNum >> 12;
      int sh = h * scaleNum >> 12;
      if (sw < 1) sw = 1;
      if (sh < 1) sh = 1;
      // The offsets are the scaled bounds[0] and bounds[1] values, cast to bytes, so they must fit
      // in -128..127.
      offsets[k << 1] = (byte)(bounds[0] * scaleNum >> 12);
      offsets[(k << 1) + 1] = (byte)(bounds[1] * scaleNum >> 12);
      for (int j = 0; j < sh; j++)
      {
        for (int m = 0; m < sw; m++)
        {
          // Nearest-neighbour sampling from the centre outward, with source coordinates clamped to
          // the image edges.
          int sx = (m - (sw >> 1) << 12) / scaleNum + (w >> 1);
          int sy = (j - (sh >> 1) << 12) / scaleNum + (h >> 1);
          if (sx < 0) sx = 0;
          if (sx >= w) sx = w - 1;
          if (sy < 0) sy = 0;
          if (sy >= h) sy = h - 1;
          int px;
          // Key pixels are replaced with 0x00FF00FF, whose alpha byte is 0, so createRGBImage
          // makes them transparent.
          if (((px = buttonIds[sx + sy * w]) & 16777215) == key) px = 16711935;
          pixels[m + j * sw] = px;
        }
      }
      images[k] = Image.createRGBImage(pixels, sw, sh, true);
    }
    buttonData[target] = offsets;
    buttonImages[target] = images;
    System.gc();
  }

  /**
   * Picks the copy for a 12-bit scale with (scale * length - 1) >> 12, after clamping scale to
   * 4096. With 4 copies, scale 4096 gives 3, 2048 gives 1 and 1024 gives 0. Scale must be at least
   * 1 for the index to be non-negative. It returns the frame that was drawn.
   */
  static int drawScaledSprite(int target, int scale, int x, int y, int transform)
  {
    int length = buttonImages[target].length;
    Image[] images = buttonImages[target];
    int frame;
    if (scale > 4096) scale = 4096;
    int offIndex = (frame = scale * length - 1 >> 12) << 1;
    byte[] offsets = buttonData[target];
    int drawX = x + offsets[offIndex];
    int drawY = y + offsets[offIndex + 1];
    Image image = images[frame];
    // Sprite.palette turns the transform index into the drawRegion transform, and the stored
    // offsets move the copy to its scaled origin.
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.palette[transform], drawX, drawY, 0);
    return frame;
  }
}
