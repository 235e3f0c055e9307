/*
 * Full-screen canvas that turns key codes into direction, action and digit fields, paints frames
 * on demand and draws images, wrapped and outlined text, a spinning curve preview, clipped and
 * flipped sprite parts, and plays MIDI players. requestRepaint sets needsPaint and forces a
 * synchronous paint, and paint runs renderFrame only while that flag is set. The Graphics from
 * paint is held in graphics only for the length of renderFrame, so the drawing helpers work only
 * inside that call. setupScreen rescales scaleFactors, waits for a frame and creates the players
 * that playSound uses, and setupDirectGraphics fills g and directGraphics for drawSpritePart.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import calrarel.CalraRel;

public final class GameCanvas extends FullCanvas
{
  /**
   * Angle passed to FixedMath2.sin and cos for the preview; it grows by 2600 on each frame the
   * curve is drawn.
   */
  public int rotation = 0;
  /**
   * Set by setPendingColor and cleared by the next renderFrame, which fills the screen with
   * pendingColor once.
   */
  public boolean clearPending = false;
  public DirectGraphics directGraphics = null;
  /**
   * When true, the next requestRepaint restarts the menu music before painting.
   */
  public boolean hidden = false;
  public int lastKey;
  public Game game;
  public Graphics graphics;
  /**
   * Per-level scale used by drawRotatingModel, indexed by game.currentLevel. setupScreen rewrites
   * each entry as value * min(w + h, 395) / 384 >> 3; on a 176x208 screen, 256 becomes 256 * 384 /
   * 384 >> 3 = 32.
   */
  public int scaleFactors[] = {
    256, 384, 235, 210, 450, 384
  };
  /**
   * Bounces between 8 and 20, moving by arrowStep each car-selector frame; arrowPhase >> 2 (2 to
   * 5) picks the colour index of the selector label.
   */
  public int arrowPhase = 8;
  public int arrowStep = 1;
  /**
   * Counts down from 20 to 0 and wraps, once per car-selector frame.
   */
  public int caret = 0;
  /**
   * 2 for select, -1 for key code -6, 0 for none.
   */
  public int keyAction;
  public int keyDx;
  public int keyDy;
  /**
   * 1 to 9 for the digit keys, 10 for '0', and the character code (42, 35) for '*' and '#'.
   */
  public int keyDigit;
  public Image loadingImage;
  public boolean needsPaint;
  /**
   * Added to every text position in drawTextLines.
   */
  public int offsetX;
  public int offsetY;
  public String text;
  public String textLines[];
  public int textX;
  public int textY;
  /**
   * setText stores the colour here and the style flags in textHeight.
   */
  public int textWidth;
  public int textHeight;
  public boolean textPending;
  public Player players[];
  /**
   * Index of the player last started by playSound, or -1 when none is playing.
   */
  public int currentPlayer;
  public int pendingColor;
  /**
   * Subtracted from sprite positions in drawSprites so sprites scroll with the view.
   */
  public int camX;
  public int camY;
  /**
   * Bounds that drawSpritePart culls against; set to the screen size in setupScreen.
   */
  public int clipWidth;
  public int clipHeight;
  /**
   * The paint Graphics, captured by setupDirectGraphics for drawSpritePart.
   */
  public Graphics g;
  public SpriteRenderer spriteRenderer;
  public int viewWidth;
  public int viewHeight;
  public int screenWidth;
  public int screenHeight;

  static {
    // Reports this class to CalraRel under the tag "bz", the same tag loadImage and createPlayer
    // pass when reading resources.
    CalraRel.classLoaded("bz");
  }

  public GameCanvas(Game game)
  {
    super();
    needsPaint = true;
    offsetX = 0;
    offsetY = 0;
    textPending = false;
    currentPlayer = -1; {
    spriteRenderer = new SpriteRenderer();
    viewWidth = getWidth();
    viewHeight = getHeight();
    screenWidth = getWidth();
    screenHeight = getHeight(); }

    CalraRel.out.println(FixedMath2.shiftUp(1));
    this.game = game;
    // Runs after game is set, because init paints a frame and renderFrame reads
    // game.nCurrentGameState.
    init();
  }

  public final void paint(Graphics g)
  {
    // System-initiated paints without a request draw nothing, leaving the previous frame on
    // screen.
    if (needsPaint)
    {
      needsPaint = false;
      graphics = g;
      try {
        renderFrame();
      } catch (Exception exception) {
        CalraRel.out.println("*** Exception en la parte Grafica ***");
        exception.printStackTrace();
      }
      // Dropped after the frame so helpers that use graphics are only valid during renderFrame.
      graphics = null;
    }
  }

  // Blocks until paint() has handled the requested frame
  public final void waitForRedraw()
  {
    requestRepaint();
    // Sleeps in 1 ms steps until paint clears the flag; requestRepaint already calls
    // serviceRepaints, so this usually ends at once.
    while (needsPaint) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception exception) {}
    }
  }

  public final void KEYPRESSED(int i)
  {
    // All fields are reset first, so each press reports only the current key; keys 2, 4, 6 and 8
    // also set a direction and 5 sets select.
    keyAction = 0;
    keyDx = 0;
    keyDy = 0;
    keyDigit = 0;
    lastKey = i;
    switch (lastKey) { //KEYS
    case -7: 
      keyAction = 1;
      break;

    case -6: 
      keyAction = -1;
      break;

    case '1':
      keyDigit = 1;
      break;

    case '2': 
      keyDigit = 2;
      keyDy = -1;
      break;

    case '3':
      keyDigit = 3;
      break;

    case '4': 
      keyDigit = 4;
      keyDx = -1;
      break;

    case '5': 
      keyDigit = 5;
      keyAction = 2;
      break;

    case '6': 
      keyDigit = 6;
      keyDx = 1;
      break;

    case '7':
      keyDigit = 7;
      break;

    case '8':
      keyDigit = 8;
      keyDy = 1;
      break;

    case '9': 
      keyDigit = 9;
      break;

    case '0': 
      keyDigit = 10;
      break;

    case '*': 
      keyDigit = 42;
      break;

    case '#': 
      keyDigit = 35;
      break;
    }
    // Game actions 1, 6, 2, 5 and 8 are the MIDP UP, DOWN, LEFT, RIGHT and FIRE constants; they
    // are read only when no action key matched.
    if (keyAction == 0) { //GAMEKEYS
      switch (getGameAction(i))
      {
      case 1:
        keyDy = -1;
        break;

      case 6:
        keyDy = 1;
        break;

      case 2:
        keyDx = -1;
        break;

      case 5:
        keyDx = 1;
        break;

      case 8:
        keyAction = 2;
        break;
      }
    }
    // Key code -7 is folded into select, so it acts the same as FIRE or key 5.
    if (keyAction == 1)
    {
      keyAction = 2;
    }
    // Key -6 or any direction clears exitOnBack, which stops drawHud drawing its two bottom
    // labels.
    if (keyAction == -1 || keyDy != 0 || keyDx != 0)
    {
      game.exitOnBack = false;
    }
  }

  public final void KEYRELEASED(int i)
  {
    // Clears every field, so nothing stays reported once the key is up.
    keyAction = 0;
    keyDx = 0;
    keyDy = 0;
    keyDigit = 0;
    lastKey = 0;
  }

  public final void showNotify()
  {
    if (game != null)
    {
      game.currentMusic = -1;
      // Sub-state 22 outside the pause menu returns to screen 1; any other case stops the current
      // player and restarts the menu music.
      if ((game.nSubStateForIntro == 22) && (!game.inPauseMenu))
      {
        game.setScreen(1);
      } else {
        game.m_bStillInputName = false;
        game.currentMusic = -1;
        stopSound();
        game.playMusic(game.menuMusic, 0);
      }
      game.m_bPauseGame = false;
    }
    // Set on show as well as hide, so the next requestRepaint() starts the menu music again.
    hidden = true;
  }

  public final void hideNotify()
  {
    // Pausing and stopping sound here keeps music silent while the canvas is hidden.
    hidden = true;
    if (game != null)
    {
      game.m_bPauseGame = true;
      game.currentMusic = -1;
    }
    stopSound();
  }

  public final void tileImage(Image image, int x, int y)
  {
    // The remainders shift the tile grid by the scroll offset, and the two extra columns and rows
    // cover partial tiles at both edges. Example: screen 176 wide, image 64, x 100 gives offX 36
    // and 4 columns at -36, 28, 92 and 156.
    int offX = x % image.getWidth();
    int offY = y % image.getHeight();
    int cols = screenWidth / image.getWidth() + 2;
    int rows = screenHeight / image.getHeight() + 2;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < cols; col++) {
        drawImageAt(image, col * image.getWidth() - offX, row * image.getHeight() - offY);
      }

    }
  }

  public final void drawCentered(Image image)
  {
    // Integer halves centre the image; an image larger than the screen gets a negative position.
    drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2);
  }

  public final void drawCenteredOffset(Image image, int dx, int dy)
  {
    drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), (screenWidth - image.getWidth()) / 2 + dx, (screenHeight - image.getHeight()) / 2 + dy);
  }

  public final void drawImageAt(Image image, int x, int y)
  {
    drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
  }

  public final void drawImageClipped(Image image, int srcX, int srcY, int width, int height, int x, int y)
  {
    // Only right or bottom overflow returns early; parts off the left or top are cut by the clip.
    // The clip exposes a width by height window, and shifting the whole image by srcX, srcY puts
    // that source region at (x, y); anchor 20 is TOP | LEFT.
    if ((x >= screenWidth) || (y >= screenHeight))
    {
      return;
    } else {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, 20);
      return;
    }
  }

  public final void fillScreen(int color)
  {
    // The clip is widened first because earlier draws leave it narrowed.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(color);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Deferred: the fill happens at the start of the next renderFrame.
   */
  public final void setPendingColor(int color)
  {
    pendingColor = color;
    clearPending = true;
  }

  public final Image loadImage(String path)
  {
    // Collections before and after decoding free memory around the image load; on IOException the
    // path is printed and null returned.
    System.gc();
    Image image = null;
    try {
      image = CalraRel.createImage(path, "bz");
    } catch (IOException ioexception) {
      CalraRel.out.println(new StringBuffer().append("Error leyendo PNG: ").append(path).toString());
    }
    System.gc();
    return image;
  }

  public final void setText(String s, int x, int y, int color, int style)
  {
    // Clearing textLines makes drawText use the single string; the text is drawn once by the next
    // renderFrame.
    textLines = null;
    text = s;
    textX = x;
    textY = y;
    textWidth = color;
    textHeight = style;
    textPending = true;
  }

  public final void drawText()
  {
    if (textLines != null)
    {
      for (int i = 0; i < textLines.length; i++) {
        // Rows are 20 px apart, and each row is still wrapped by drawStyledText.
        drawStyledText(textLines[i], textX, textY + i * 20, textWidth, textHeight);
      }

    }
    else
    {
      drawStyledText(text, textX, textY, textWidth, textHeight);
    }
  }

  public final void drawStyledText(String s, int x, int y, int color, int style)
  {
    // Face 64 is FACE_PROPORTIONAL; any bit in 0xf0 gives bold, 0xf00 clear gives SIZE_SMALL (8),
    // 0x100 gives SIZE_MEDIUM (0) and other values SIZE_LARGE (16). Style 0x112 thus gives a bold
    // medium font with centred lines.
    Font font = Font.getFont(64, (style & 0xf0) == 0 ? 0 : 1, (style & 0xf00) == 0 ? 8 : (style & 0xf00) == 256 ? 0 : 16);

    String lines[] = wrapText(s, viewWidth, font);
    drawTextLines(lines, x, y, color, style);
  }

  public final void drawTextLines(String lines[], int x, int y, int color, int style)
  {
    Font font = Font.getFont(64, (style & 0xf0) == 0 ? 0 : 1, (style & 0xf00) == 0 ? 8 : (style & 0xf00) == 256 ? 0 : 16);

    graphics.setFont(font);
    // Bit 8 centres the block in viewHeight and bit 4 puts it at the bottom. Example: viewHeight
    // 208, font height 15, two lines and bit 8 give y += (208 - 30) / 2 = 89.
    if ((style & 8) != 0)
    {
      y += (viewHeight - font.getHeight() * lines.length) / 2;
    } else if ((style & 4) != 0)
    {
      y += viewHeight - font.getHeight() * lines.length;
    }
    int baseX = x + offsetX;
    int baseY = y + offsetY;
    for (int line = 0; line < lines.length; line++)
    {
      int dx = 0;
      // Bit 2 centres each line in viewWidth and bit 1 aligns it right.
      if ((style & 2) != 0)
      {
        dx += (viewWidth - font.stringWidth(lines[line])) / 2;
      } else if ((style & 1) != 0)
      {
        dx += viewWidth - font.stringWidth(lines[line]);
      }
      int dy = line * font.getHeight();
      // Bit 0x1000 draws the line in black at the four diagonal one-pixel offsets first, giving an
      // outline behind the coloured text.
      if ((style & 0x1000) != 0)
      {
        graphics.setColor(0);
        graphics.drawString(lines[line], baseX - 1 + dx, baseY - 1 + dy, 20);
        graphics.drawString(lines[line], baseX + 1 + dx, baseY - 1 + dy, 20);
        graphics.drawString(lines[line], baseX - 1 + dx, baseY + 1 + dy, 20);
        graphics.drawString(lines[line], baseX + 1 + dx, baseY + 1 + dy, 20);
      }
      graphics.setColor(color);
      graphics.drawString(lines[line], baseX + dx, baseY + dy, 20);
    }

  }

  public final void drawTitle(Graphics g, String text, int y)
  {
    // Because >> binds looser than -, this is (screenWidth - text width) / 2, measured with the
    // small proportional system font rather than the font set on g.
    int width = screenWidth - Font.getFont(64, 0, 8).stringWidth(text) >> 1;
    game.m_LargeFont.getHeight();
    g.setColor(0);
    g.drawString(text, width - 1, y - 1, 20);
    g.drawString(text, width + 1, y - 1, 20);
    g.drawString(text, width - 1, y + 1, 20);
    g.drawString(text, width + 1, y + 1, 20);
    g.setColor(0xffffff);
    g.drawString(text, width, y, 20);
    g.setColor(0);
  }

  public final void drawCaption(Graphics g, String s, int y)
  {
    // Centred by m_LargeFont width; the text is outlined in black and drawn in white, then the
    // colour is left black.
    int cx = screenWidth - game.m_LargeFont.stringWidth(s) >> 1;
    game.m_LargeFont.getHeight();
    g.setColor(0);
    g.drawString(s, cx - 1, y - 1, 20);
    g.drawString(s, cx + 1, y - 1, 20);
    g.drawString(s, cx - 1, y + 1, 20);
    g.drawString(s, cx + 1, y + 1, 20);
    g.setColor(0xffffff);
    g.drawString(s, cx, y, 20);
    g.setColor(0);
  }

  public final void drawAlignedText(Graphics g, String s, int y, int color, int shadowColor, int align)
  {
    // By the code, y is the horizontal margin, color is the baseline y and shadowColor indexes
    // both textShadowColors and textColors. Align 0 puts the text y px from the left, 1 ends it y
    // px from the right, and other values leave x at 0.
    int x = 0;
    switch (align)
    {
      case 0:
        x = y;
        break;

      case 1:
        x = (screenWidth - game.m_LargeFont.stringWidth(s)) - y;
        break;
    }
    g.setColor(game.textShadowColors[shadowColor]);
    g.drawString(s, x - 1, color - 1, 20);
    g.drawString(s, x + 1, color - 1, 20);
    g.drawString(s, x - 1, color + 1, 20);
    g.drawString(s, x + 1, color + 1, 20);
    g.setColor(game.textColors[shadowColor]);
    g.drawString(s, x, color, 20);
    g.setColor(0);
  }

  public final void drawRotatingModel(int points[], Graphics g, String text, int index)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    // When raceLaunchState is 1, only the title is drawn this frame and the state is reset instead of
    // drawing the model.
    if (game.raceLaunchState == 1)
    {
      drawTitle(g, game.stringArrayText[10][0], screenHeight - 25);
      game.raceLaunchState = 0;
    } else
    {
      int offset = 8;
      drawCaption(g, text, offset);
      int lineH = game.m_LargeFont.getHeight();
      g.drawLine(0, offset + lineH + 2, screenWidth, offset + lineH + 2);
      g.setColor(0xffffff);
      g.drawLine(0, offset + lineH + 1, screenWidth, offset + lineH + 1);
      // points holds triples, and only the first two values of each are transformed; the third is
      // copied to projected unchanged.
      int projected[] = new int[points.length];
      int count = points.length / 3;
      int minX = 10000;
      int minY = 10000;
      int maxX = -10000;
      int maxY = -10000;
      for (int p = 0; p < count; p++)
      {
        int x = points[p * 3 + 0];
        int y = points[p * 3 + 1];
        if (x < minX)
        {
          minX = x;
        }
        if (x > maxX)
        {
          maxX = x;
        }
        if (y < minY)
        {
          minY = y;
        }
        if (y > maxY)
        {
          maxY = y;
        }
      }

      // The bounding-box half sizes move the shape's centre to the origin before scaling and
      // rotation.
      int halfW = maxX - minX >> 1;
      int halfH = maxY - minY >> 1;
      int sinY = FixedMath2.sin(rotation);
      int cosY = FixedMath2.cos(rotation);
      int sinX = FixedMath2.sin(-40033);
      int cosX = FixedMath2.cos(-40033);
      for (int p = 0; p < count; p++)
      {
        int x = points[p * 3 + 0] - minX - halfW;
        int y = points[p * 3 + 1] - minY - halfH;
        // y is scaled twice as much as x. With a factor of 32, an offset of 100 becomes 12 in x
        // and 25 in y.
        x = (x * scaleFactors[index]) >> 8;
        y = (y * scaleFactors[index]) >> 7;
        // Rotation in the plane by rotation, then a fixed tilt whose sine term gives depth for the
        // perspective divide.
        int tmpX = FixedMath2.shiftDown(x * cosY - y * sinY);
        int tmpY = FixedMath2.shiftDown(x * sinY + y * cosY);
        int depth = FixedMath2.shiftDown(tmpY * sinX);
        tmpY = FixedMath2.shiftDown(tmpY * cosX);
        // Perspective divide: depth 0 scales by 512 / 580, so 100 becomes 88; positive depth
        // shrinks the point further.
        tmpX = 512 * tmpX / ((depth >> 2) + 580);
        tmpY = 512 * tmpY / ((depth >> 2) + 580);
        projected[p * 3 + 0] = tmpX;
        projected[p * 3 + 1] = tmpY;
        projected[p * 3 + 2] = points[p * 3 + 2];
      }

      int lastX = projected[0];
      int lastY = projected[1];
      // Sampled curve points from pass 1, 12 ints (six x, y pairs) per segment, reused by pass 0.
      int curve[] = new int[12 * (projected.length / 9)];
      g.setColor(0);
      // First pass draws the black offset shadow, second pass the white outline
      for (int pass = 1; pass >= 0; pass--)
      {
        int firstX = 0;
        int firstY = 0;
        int segments = projected.length / 9;
        // Every three projected points start a cubic Bezier segment whose last control point is
        // the first point of the next segment.
        for (int seg = 0; seg < segments; seg++)
        {
          int base = seg * 3 * 3;
          int x0 = projected[base + 0 + 0];
          int x1 = projected[base + 0 + 3];
          int x2 = projected[base + 0 + 6];
          int x3 = projected[base + 0 + 9];
          int y0 = projected[base + 1 + 0];
          int y1 = projected[base + 1 + 3];
          int y2 = projected[base + 1 + 6];
          int y3 = projected[base + 1 + 9];
          int t = 0;
          for (int step = 0; step < 6; step++)
          {
            int px;
            int py;
            if (pass == 1)
            {
              // Cubic Bezier weights at t
              int inv = FixedMath2.ONE - t;
              int t2 = FixedMath2.mul(t, t);
              int inv2 = FixedMath2.mul(inv, inv);
              int w0 = FixedMath2.mul(inv2, inv);
              int w1 = 3 * FixedMath2.mul(t, inv2);
              int w2 = 3 * FixedMath2.mul(t2, inv);
              int w3 = FixedMath2.mul(t2, t);
              // The weights carry FixedMath2's scale, so px and py stay scaled until shiftDown; at
              // t = 0, w0 is ONE and the sample equals the first control point.
              px = w0 * x0 + w1 * x1 + w2 * x2 + w3 * x3;
              py = w0 * y0 + w1 * y1 + w2 * y2 + w3 * y3;
              curve[seg * 12 + step * 2 + 0] = px;
              curve[seg * 12 + step * 2 + 1] = py;
            } else
            {
              px = curve[seg * 12 + step * 2 + 0];
              py = curve[seg * 12 + step * 2 + 1];
            }
            // Pass 1 is offset by 2 px right and 6 px down, giving the black shadow; pass 0 draws
            // at the true position.
            int sx = FixedMath2.shiftDown(px) + pass * 2;
            int sy = FixedMath2.shiftDown(py) + pass * 6;
            sx += screenWidth / 2;
            sy += screenHeight / 2;
            // Samples of the first segment only set firstX and firstY, so the closing line returns
            // to its last sample. Each line is drawn twice, one pixel apart, for thickness.
            if (seg != 0)
            {
              g.drawLine(lastX, lastY, sx, sy);
              g.drawLine(lastX, lastY + 1, sx, sy + 1);
            } else
            {
              firstX = sx;
              firstY = sy;
            }
            lastX = sx;
            lastY = sy;
            // t advances by one fifth per step, and 6 steps reach the end (t = 1) of each segment.
            t += FixedMath2.ONE / 5;
          }

        }

        g.drawLine(lastX, lastY, firstX, firstY);
        g.drawLine(lastX, lastY + 1, firstX, firstY + 1);
        g.setColor(0xffffff);
      }

      rotation += 2600;
    }
  }

  // Splits at spaces to fit maxWidth; '_' forces a line break
  public final String[] wrapText(String s, int maxWidth, Font font)
  {
    // Each line ends at the last space seen before the width reaches maxWidth, at a '_', or at the
    // end of the string. If no break was found, lineEnd still lies before lineStart, so the word
    // is kept whole up to the first character below '0', even when wider than maxWidth. An empty
    // string yields no lines. Example: "AB CD_E" gives "AB CD" and "E".
    int lineStart = 0;
    int lineEnd = 0;
    int breaks[] = new int[512];
    int lineCount = 0;
    while (lineEnd < s.length()) 
    {
      int pos = lineStart;
      for (int width = 0; width < maxWidth; )
      {
        if (pos == s.length())
        {
          lineEnd = pos;
          break;
        }
        char ch = s.charAt(pos++);
        width += font.charWidth(ch);
        if (ch == '_')
        {
          lineEnd = pos - 1;
          break;
        }
        if (ch == ' ')
        {
          lineEnd = pos - 1;
        }
      }

      if (lineEnd - lineStart < 1)
      {
        for (; (pos < s.length()) && 
          (s.charAt(pos) >= '0'); pos++);
         lineEnd = pos;
      }
      // The break character itself is skipped by starting the next line one past it.
      lineStart = lineEnd + 1;
      breaks[lineCount] = lineEnd; 
      lineCount++;
    }
    String lines[] = new String[lineCount];
    int start = 0;
    for (int n = 0; n < lineCount; n++)
    {
      int end = breaks[n];
      lines[n] = s.substring(start, end);
      start = end + 1;
    }
    return lines;
  }

  public final void init()
  {
    // The first frame clears to white and shows the loading image.
    setPendingColor(0xffffff);
    loadingImage = loadImage("/Loading.png");
    requestRepaint();
  }

  public final void requestRepaint()
  {
    needsPaint = true;
    // After a hide or show, the menu music is started again before repainting.
    if (hidden)
    {
      game.currentMusic = -1;
      game.playMusic(game.menuMusic, 0);
    }
    hidden = false;
    // serviceRepaints makes the paint run before this method returns.
    repaint();
    serviceRepaints();
  }

  /**
   * Nothing is drawn while nCurrentGameState is 10000. The loading image and pending text replace the HUD
   * for that frame, and each is drawn only once.
   */
  public final synchronized void renderFrame()
  {
    boolean drawn = false;
    if (game.nCurrentGameState != 10000)
    {
      if (clearPending)
      {
        clearPending = false;
        fillScreen(pendingColor);
      }
      if (loadingImage != null)
      {
        drawCentered(loadingImage);
        loadingImage = null;
        System.gc();
        drawn = true;
      }
      if (textPending)
      {
        textPending = false;
        drawText();
        drawn = true;
      }
      drawPending(graphics);
      // drawPending runs on every frame; the HUD is drawn only when game.stateChanged is set and
      // no loading image or text was drawn this frame.
      if ((game.stateChanged) && (!drawn))
      {
        drawHud();
      }
    }
  }

  public final void drawHud()
  {
    game.Menu_Paint(graphics);
    if (game.exitOnBack)
    {
      // Texts 63 and 62 are drawn two pixels from the left and right edges on the bottom line with
      // colour index 5.
      int fontHeight = game.m_LargeFont.getHeight();
      drawAlignedText(graphics, game.stringArrayText[63][0], 2, screenHeight - fontHeight - 1, 5, 0);
      drawAlignedText(graphics, game.stringArrayText[62][0], 2, screenHeight - fontHeight - 1, 5, 1);
    }
    if (game.raceLaunchState > 0)
    {
      // The preview uses game.trackData, text 19 + currentLevel * 2 and the level's scale factor.
      drawRotatingModel(game.trackData, graphics, game.stringArrayText[19 + game.currentLevel * 2][0], game.currentLevel);
    }
    if (game.carSelector == 1)
    {
      drawCaption(graphics, game.stringArrayText[60][0], 8);
      int offset = 8;
      int h = game.m_LargeFont.getHeight();
      // Alternates between texts 64 and 65 by the parity of the selected item.
      drawAlignedText(graphics, game.stringArrayText[64 + game.iMenuItem_Selected % 2][0], 0, offset + h + 2, arrowPhase >> 2, 1);
      graphics.drawLine(0, offset + h + 3 + h, screenWidth, offset + h + 3 + h);
      graphics.setColor(0xffffff);
      graphics.drawLine(0, offset + h + 2 + h, screenWidth, offset + h + 2 + h);
      caret--;
      if (caret < 0)
      {
        caret = 20;
      }
      // Both arrows are outlined in black at the four diagonal offsets, then drawn white, the
      // right one 7 px from the edge.
      int rx = screenWidth - 7;
      graphics.setColor(0);
      graphics.drawString("<", 1, offset + 1, 20);
      graphics.drawString("<", 1, offset - 1, 20);
      graphics.drawString("<", -1, offset - 1, 20);
      graphics.drawString("<", -1, offset + 1, 20);
      graphics.drawString(">", rx + 1, offset + 1, 20);
      graphics.drawString(">", rx + 1, offset - 1, 20);
      graphics.drawString(">", rx - 1, offset - 1, 20);
      graphics.drawString(">", rx - 1, offset + 1, 20);
      graphics.setColor(0xffffff);
      graphics.drawString("<", 0, offset, 20);
      graphics.drawString(">", rx, offset, 20);
      arrowPhase += arrowStep;
      // Reversing at 8 and 20 makes arrowPhase bounce between those bounds.
      if (arrowPhase == 8)
      {
        arrowStep = 1;
      }
      if (arrowPhase == 20)
      {
        arrowStep = -1;
      }
    }
  }

  public final void loadSounds()
  {
    // Six slots are made, and only slots 0 and 1 receive players.
    players = new Player[6];
    players[0] = createPlayer("/0.mid");
    players[1] = createPlayer("/1.mid");
  }

  public final Player createPlayer(String path)
  {
    Player player = null;
    try
    {
      player = Manager.createPlayer(CalraRel.getResourceAsStream(getClass(), path, "bz"), "audio/midi");
      // Realizing and prefetching ahead reduces start delay; null is returned if any step fails.
      player.realize();
      player.prefetch();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return player;
  }

  public final void playSound(int index, int loops)
  {
    // Zero or negative loop counts become -1, which Player treats as looping without end.
    if (loops < 1) {
      loops = -1;
    }
    // The old player is stopped even when music is off, so turning music off leaves nothing
    // playing. currentPlayer is set even if start fails.
    stopSound();
    if (!game.m_bMusic)
    {
      return;
    }
    try
    {
      VolumeControl volumecontrol = (VolumeControl)players[index].getControl("VolumeControl");
      if (volumecontrol != null)
      {
        volumecontrol.setLevel(80);
      }
      players[index].setLoopCount(loops);
      players[index].start();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    currentPlayer = index;
  }

  public final void stopSound()
  {
    if (currentPlayer != -1)
    {
      // Failures on stop are ignored; the index is always reset so a player is stopped once.
      try {
        players[currentPlayer].stop();
      }
      catch (Exception exception) {}
      currentPlayer = -1;
    }
  }

  public final void setupScreen()
  {
    clipWidth = screenWidth;
    clipHeight = screenHeight;
    for (int i = 0; i < scaleFactors.length; i++)
    {
      int max = screenWidth + screenHeight;
      if (max > 395)
        max = 395;
      // Screen sums above 395 are capped; 176 + 208 = 384 keeps the base values and only the >> 3
      // applies.
      scaleFactors[i] = (scaleFactors[i] * max / 384) >> 3;
    }

    waitForRedraw();
    loadSounds();
  }

  public final void drawPending(Graphics g)
  {
    // game.racing is a one-shot flag: the direct-graphics render runs once per setting.
    if (game.racing)
    {
      game.racing = false;
      prepareDirectDraw();
    }
  }

  public final void prepareDirectDraw()
  {
    setupDirectGraphics();
  }

  public final void drawSprites(Image image, int x, int y, int frame, byte data[], int parts)
  {
    // Each frame takes parts records of 6 signed bytes: dx, dy, width, height, source x and source
    // y. A width of 0 ends the frame early; negative width or height flips horizontally or
    // vertically; source coordinates are stored 128 below their value. Example: (-4, 2, -16, 8,
    // -128, 0) draws a 16x8 horizontal flip from (0, 128).
    int offset = frame * (parts * 6);
    for (int n = 0; n < parts; n++)
    {
      int dx = data[offset++];
      int dy = data[offset++];
      int w = data[offset++];
      if (w == 0)
      {
        break;
      }
      int h = data[offset++];
      byte flip = 0;
      if (w < 0)
      {
        w *= -1;
        flip = 1;
      }
      if (h < 0)
      {
        h *= -1;
        flip |= 2;
      }
      int srcX = 128 + data[offset++];
      int srcY = 128 + data[offset++];
      drawSpritePart(image, srcX, srcY, w, h, x + dx - camX, y + dy - camY, flip);
    }

  }

  public final void drawSpritePart(Image image, int srcX, int srcY, int width, int height, int x, int y, int flip)
  {
    // Parts lying wholly outside clipWidth by clipHeight are skipped.
    if (x > clipWidth)
    {
      return;
    }
    if (x + width < 0)
    {
      return;
    }
    if (y > clipHeight)
    {
      return;
    }
    if (y + height < 0)
    {
      return;
    }
    g.setClip(x, y, width, height);
    g.clipRect(x, y, width, height);
    switch (flip)
    {
      default:
        break;

      case 0:
        g.drawImage(image, x - srcX, y - srcY, 20);
        break;

      case 1:
        // 8192, 16384 and 180 are DirectGraphics FLIP_HORIZONTAL, FLIP_VERTICAL and ROTATE_180. A
        // flip mirrors the whole image, so the source offset is mirrored too: with image width 64,
        // srcX 10 and width 16, the region at 64 - 10 - 16 = 38 lands at x.
        directGraphics.drawImage(image, x + srcX - image.getWidth() + width, y - srcY, 20, 8192);
        break;

      case 2:
        directGraphics.drawImage(image, x - srcX, y + srcY - image.getHeight() + height, 20, 16384);
        break;

      case 3:
        directGraphics.drawImage(image, x + srcX - image.getWidth() + width, y + srcY - image.getHeight() + height, 20, 180);
        break;
    }
  }

  public final void setupDirectGraphics()
  {
    // g and directGraphics wrap the paint Graphics, so they are valid only during this frame,
    // while spriteRenderer draws the car through this canvas.
    g = graphics;
    directGraphics = DirectUtils.getDirectGraphics(graphics);
    directGraphics.setARGBColor(-1); //White by default
    graphics.setClip(0, 0, screenWidth, screenHeight);
    spriteRenderer.screen = this;
    spriteRenderer.render(0, graphics, screenWidth, screenHeight, game.mCar);
  }

  public static void staticClinitSuperClone() {
    // Repeats the static initializer's registration.
    CalraRel.classLoaded("bz");
  }

  public static void staticSuperCleaningRoutine() {}
}
