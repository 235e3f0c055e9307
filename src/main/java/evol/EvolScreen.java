/*
 * Full-screen canvas that sends painting and key events to either the level or the game object of
 * its PMIDlet, chosen by state. It also supplies static text drawing used by both. Text is held as
 * arrays of glyph indexes drawn with SpriteSheet fonts: formatNumber and concat build them,
 * measureText and splitLines size and wrap them, and drawText and its callers place them on the
 * 176x208 screen. Blink flags toggled in paint and a wobble counter advanced in drawText drive
 * simple animations. staticSuperCleaningRoutine nulls digitBuffer and lineY, so
 * staticClinitSuperClone must run again before further use.
 */
package evol;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class EvolScreen extends com.hellomoto.fullscreen.e implements PublicKeys {

	public static boolean mirrored;
	private static StringBuffer digitBuffer;
	/**
	 * Zero-based page shown by drawPage; each page covers linesPerPage wrapped lines.
	 */
	public static int pageIndex;
	public static boolean paused;
	/**
	 * Horizontal offset for glyphs 42 and 43. It swings between -2 and 2 as drawText advances it.
	 */
	private static int wobble;
	private static int wobbleDir;
	/**
	 * Y positions of the ten drifting lines drawn by drawScanlines.
	 */
	private static int[] lineY;
	private static int scrollTick;
	public static boolean animating;
	public static boolean blinkPhase;
	public static boolean blinkHalf;
	public static boolean blinkQuarter;
	private static int[] smallNumberWidths;
	public static SpriteSheet smallNumberFont;
	private static int[] largeNumberWidths;
	public static SpriteSheet largeNumberFont;
	private static int[] symbolWidths;
	public static SpriteSheet symbolFont;
	public FrameThread ticker;
	/**
	 * When nonzero, paint in state 1 forwards it to the game on every frame. paint does not clear
	 * it.
	 */
	public static int pendingKey;
	/**
	 * 0 routes paint and keys to midlet.level and 1 routes them to midlet.game. Any other value
	 * only clears the screen to black.
	 */
	public byte state;
	private PMIDlet midlet;
	public static Image background;

	static {
		CalraRel.classLoaded("evol.f");
		mirrored = false;
		new String("000000000");
		digitBuffer = new StringBuffer();
		pageIndex = 0;
		paused = false;
		wobble = 0;
		wobbleDir = 1;
		lineY = new int[10];
		scrollTick = 0;
		animating = false;
		blinkPhase = true;
		blinkHalf = true;
		blinkQuarter = true;
		smallNumberWidths = new int[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
		smallNumberFont = new SpriteSheet("num", 12, 5, 20, 27, smallNumberWidths, null, false);
		largeNumberWidths = new int[]{11, 9, 10, 10, 10, 11, 11, 11, 11, 11};
		largeNumberFont = new SpriteSheet("num2", 45, 5, 11, 14, largeNumberWidths, null, false);
		// Drawing advances by each width minus one, so these 7-pixel symbols step 6 pixels apart.
		symbolWidths = new int[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
		symbolFont = new SpriteSheet("txt", 45, 5, 7, 7, symbolWidths, null, false);
		pendingKey = 0;
		background = null;
	}

	// Soft keys and the clear key map to the numeric key codes 6, 4 and 5.
	public final int translateKey(int key) {
		switch (key) {
			case -7:
				key = KEY_NUM6;
				break;
			case -6:
				key = KEY_NUM4;
				break;
			case 8:
				key = KEY_NUM5;
				break;
			default:
				// Other codes become MIDP game actions such as UP 1, LEFT 2, RIGHT 5, DOWN 6 and
				// FIRE 8, which KEYRELEASED relies on.
				key = getGameAction(key);
				break;
		}
		return key;
	}

	public EvolScreen(PMIDlet m) {
		setFullScreenMode(true);
		midlet = m;
		state = 0;
		ticker = new FrameThread(this, 50);
		for (int i = 0; i < 10; i++) {
			// The unsigned shift keeps the random value non-negative, so each start row lies in
			// 0..207.
			lineY[i] = (PMIDlet.random.nextInt() >>> 1) % 208;
		}
	}

	public static final void drawScanlines(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		// Loaded on first use. After an IOException it stays null and loading is tried again on
		// the next call.
		if (background == null) {
			try {
				background = CalraRel.createImage("/evol/png/ss2.png", "evol.f");
			} catch (IOException e) {
				background = null;
			}
		}
		g.drawImage(background, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
		int i = 0;
		for (i = 0; i < 10; i++) {
			// Each line drifts by -1, 0 or +1 pixel per call.
			lineY[i] += (PMIDlet.random.nextInt() >>> 1) % 3 - 1;
			// Wrap lines that drift off the screen
			if (lineY[i] < 0) {
				lineY[i] += 208;
			} else if (lineY[i] > 208) {
				lineY[i] -= 208;
			}
			g.setColor(0x3246);
			// Odd lines use stroke style 1 (dotted) and even lines style 0 (solid).
			g.setStrokeStyle((i % 2 != 0) ? 1 : 0);
			g.drawLine(0, lineY[i], 176, lineY[i]);
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);
		g.setClip(0, 0, 176, 208);
		
		// blinkPhase flips on every paint and blinkHalf on every second paint. blinkQuarter flips
		// on each paint in which blinkHalf is true after its own update.
		blinkPhase = !blinkPhase;
		if (blinkPhase) {
			blinkHalf = !blinkHalf;
		}

		if (blinkHalf) {
			blinkQuarter = !blinkQuarter;
		}
		
		switch (state) {
			case 0:
				try {
					midlet.level.paint(g);
				} catch (RuntimeException e) {
				}
				break;
			case 1:
				// Game painting unpauses the ticker on every frame it runs.
				ticker.paused = false;
				if (pendingKey != 0) {
					sendDigit(pendingKey);
				}
				midlet.game.paint(g);
		}
	}

	protected final void KEYPRESSED(int k) {
		switch (state) {
			case 0:
				midlet.level.handleKey(k);
				break;
			case 1:
				try {
					midlet.game.handleKey(k);
				} catch (RuntimeException e) {
				}
		}
	}

	protected final void KEYRELEASED(int k) {
		if (state == 1) {
			switch (k) {
				case -6:
				case -7:
					break;
				default:
					// Game actions are mapped back to numeric keys (UP to 2, LEFT to 4, RIGHT to
					// 6, DOWN to 8, FIRE to 5), so the game sees the same codes for arrows and
					// keypad. Soft keys pass unchanged, as do codes with no mapping.
					if (2 == translateKey(k)) {
						k = KEY_NUM4;
					} else if (5 == translateKey(k)) {
						k = KEY_NUM6;
					} else if (6 == translateKey(k)) {
						k = KEY_NUM8;
					} else if (1 == translateKey(k)) {
						k = KEY_NUM2;
					} else if (8 == translateKey(k)) {
						k = KEY_NUM5;
					}
			}
			midlet.game.handleKeyRelease(k);
		}
		return;
	}

	/**
	 * Forwards the key only while the game is in state 6; otherwise nothing is sent for this
	 * frame.
	 */
	private void sendDigit(int action) {
		if (midlet.game.state == 6) {
			midlet.game.handleKeyAction(action);
		}
	}

	/**
	 * Pads with leading zeros to at least fill digits by taking the tail of nine zeros followed by
	 * the digits. For n = -7 and fill = 3 the buffer is 0000000007, the tail is 007, and the
	 * result is {51, 0, 0, 7}. fill may exceed the digit count by at most nine, or getChars gets a
	 * negative start.
	 */
	public static final byte[] formatNumber(int n, int fill) {
		byte prefix = 0;
		int offset = 0;
		if (n < 0) {
			prefix = 1;
			offset = 1;
		}
		String raw = String.valueOf(Math.abs(n));
		int totalWidth = Math.max(raw.length(), fill);
		char[] digits = new char[totalWidth];
		byte[] result = new byte[totalWidth + prefix];
		digitBuffer.setLength(0);
		digitBuffer.append("000000000").append(raw);
		digitBuffer.getChars(digitBuffer.length() - totalWidth, digitBuffer.length(), digits, 0);
		if (prefix != 0) {
			result[0] = 51;
		}
		for (int i = 0; i < totalWidth; i++) {
			result[i + offset] = (byte) Character.digit(digits[i], 10);
		}
		return result;
	}

	/**
	 * Sums each glyph's width minus one, plus 4 for each code 100 space. A glyph index outside
	 * widths ends the sum early with 4 added. drawText advances its cursor the same way, so the
	 * two agree.
	 */
	private static final int measureText(byte[] text, SpriteSheet font) {
		int totalWidth = 0;
		int len = text.length;
		try {
			for (int i = 0; i < len; i++) {
				byte ch = 0;
				if ((ch = text[i]) == 100) {
					totalWidth += 4;
				} else {
					totalWidth += font.widths[ch] - 1;
				}
			}
		} catch (RuntimeException e) {
			totalWidth += 4;
		}
		return totalWidth;
	}

	/**
	 * align packs horizontal placement in the high nibble (0 left, 1 centred on x, 2 ending at x)
	 * and drawAligned's vertical value in the low nibble. For 18 (0x12) the text is centred on x
	 * with vAlign 2. Each call made while animating on a blinkHalf frame steps wobble by one,
	 * reversing once its magnitude passes 1, so it cycles 0, 1, 2, 1, 0, -1, -2, -1.
	 */
	public static final void drawText(Graphics g, byte[] text, int x, int y, byte align, SpriteSheet font) {
		if (animating && blinkHalf) {
			if (Math.abs(wobble) > 1) {
				wobbleDir = -wobbleDir;
			}
			wobble += wobbleDir;
		}
		int totalWidth = 0;
		int len = text.length;
		int cursorX = 0;
		int textWidth = measureText(text, font);
		byte hAlign = (byte) (align >> 4 & 0xF);
		byte vAlign = (byte) (align & 0xF);
		switch (hAlign) {
			case 1:
				cursorX = -(textWidth >> 1);
				break;
			case 2:
				cursorX = -textWidth;
		}
		for (int i = 0; i < len; i++) {
			byte ch = 0;
			try {
				ch = text[i];
			} catch (RuntimeException e) {
			}
			if (ch != 100) {
				int dy = 0;
				int animOffset = 0;
				// Glyph 45 is drawn 3 pixels lower, and glyphs 42 and 43 shift by wobble in
				// opposite directions.
				if (ch == 45) {
					dy = 3;
				}
				if (animating && (ch == 42 || ch == 43)) {
					animOffset = (ch == 43) ? -wobble : wobble;
				}
				font.drawAligned(g, ch, x + cursorX + animOffset, y + dy, 0, vAlign);
				cursorX += font.widths[ch] - 1;
			} else {
				cursorX += 4;
			}
		}
	}

	private static boolean drawPagedText(Graphics g, byte[] text, int centerX, int startY, int totalWidth, int visibleHeight, int lineSpacing, byte align, SpriteSheet font, boolean drawPageNum) {
		int lineHeight = font.frameHeight + lineSpacing;
		int linesPerPage = visibleHeight / lineHeight;
		int yPos = startY;
		boolean atEnd = false;
		byte[][] lines = new byte[][]{};
		try {
			lines = splitLines(text, totalWidth);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < linesPerPage; i++) {
			int lineIndex = i + pageIndex * linesPerPage;
			if (lineIndex < lines.length) {
				byte[] line = lines[lineIndex];
				try {
					drawText(g, line, centerX, yPos, align, font);
				} catch (RuntimeException e) {
				}
			} else {
				atEnd = true;
			}
			yPos += lineHeight;
		}
		if (drawPageNum) {
			byte[] slash = new byte[]{58};
			int totalPages = (lines.length / linesPerPage);
			if (lines.length % linesPerPage != 0) {
				totalPages = totalPages + 1;
			}
			byte[] pageLabel = concat(formatNumber(pageIndex + 1, 1), slash, false);
			pageLabel = concat(pageLabel, formatNumber(totalPages, 1), false);
			drawText(g, pageLabel, 88, 202, (byte) 18, symbolFont);
		}
		if ((pageIndex + 1) * linesPerPage >= lines.length) {
			atEnd = true;
		}
		return atEnd;
	}

	public static final boolean drawPage(Graphics g, byte[] text) {
		boolean done = false;
		// The text area is 110 pixels wide and 140 high from y 34, centred on x 88 with 12 pixels
		// between lines, and the page number is shown.
		done = drawPagedText(g, text, 88, 34, 110, 140, 12, (byte) 17, symbolFont, true);
		return done;
	}

	/**
	 * The left column is left-aligned at margin and the right column is right-aligned (align 32)
	 * margin pixels from the right edge. Either column may be null.
	 */
	public static final void drawColumns(Graphics g, byte[][] left, byte[][] right, int margin, int startY) {
		if (left != null) {
			drawLines(g, left, margin, startY, (byte) 0);
		}
		if (right != null) {
			drawLines(g, right, 176 - margin, startY, (byte) 32);
		}
	}

	/**
	 * Spreads the lines evenly between startY and the screen bottom, less one glyph height and a
	 * 12-pixel margin. An empty array divides by zero.
	 */
	public static final void drawLines(Graphics g, byte[][] lines, int x, int startY, byte align) {
		SpriteSheet font = symbolFont;
		int bottomMargin = 12;
		int totalLines = lines.length;
		int availableHeight = 208 - (startY + font.frameHeight + bottomMargin);
		int spacing = availableHeight / totalLines;
		for (int i = 0; i < totalLines; i++) {
			drawText(g, lines[i], x, startY + spacing * i, align, font);
		}
	}

	public static final void drawLabels(Graphics g, byte[] leftLabel, byte[] rightLabel) {
		// When mirrored, these glyphs are added beside the left and right labels, which both sit
		// on the bottom row at y 202.
		byte[] prefixLeft = new byte[]{55, 100};
		byte[] suffixRight = new byte[]{100, 56};
		SpriteSheet font = symbolFont;
		if (leftLabel != null) {
			if (mirrored) {
				leftLabel = concat(prefixLeft, leftLabel, false);
			}
			drawText(g, leftLabel, 5, 202, (byte)2, font);
		}
		if (rightLabel != null) {
			if (mirrored) {
				rightLabel = concat(rightLabel, suffixRight, false);
			}
			drawText(g, rightLabel, 171, 202, (byte)34, font);
		}
	}

	public static final void drawHelp(Graphics g) {
		// Uses records 43 and 44 of PMIDlet.sprites; the second is drawn only when mirrored.
		byte[] helpLine1 = PMIDlet.sprites.pages[43];
		SpriteSheet font = symbolFont;
		drawText(g, helpLine1, 88, 138, (byte) 18, font);
		if (mirrored) {
			byte[] helpLine2 = PMIDlet.sprites.pages[44];
			drawText(g, helpLine2, 88, 174, (byte) 18, font);
		}
	}

	/**
	 * Each call moves the whole list 12 pixels further up from the bottom edge. Each of the 94
	 * records is drawn with its index below it, and entries are spaced two text rows apart.
	 * Returns true once no entry has a y strictly between 0 and 208, which happens when all have
	 * scrolled off the top.
	 */
	public static final boolean drawScrollingNumbers(Graphics g) {
		boolean done = true;
		scrollTick++;
		for (int i = 0; i < 94; i++) {
			int yPos = i * ((symbolFont.frameHeight + 6) << 1) - (scrollTick * 12) + 208;
			boolean visible = (yPos > 0 & yPos < 208);
			if (visible) {
				drawText(g, PMIDlet.sprites.pages[i], 88, yPos, (byte) 17, symbolFont);
				drawText(g, formatNumber(i, 1), 88, yPos + symbolFont.frameHeight + 6, (byte) 17, symbolFont);
				done = false;
			}
		}
		return done;
	}

	// Breaks the text into lines no wider than maxWidth, backing up to the last space (code 100).
	private static final byte[][] splitLines(byte[] data, int maxWidth) {
		SpriteSheet font = symbolFont;
		// Holds the start offset of each line; entry lineCount + 1 is the end of the last line.
		int[] breakPoints = new int[100];
		boolean atSpace = false;
		int width = 0;
		int lineCount = 0;
		breakPoints[0] = 0;
		for (int i = 0; i < data.length; i++) {
			byte ch = data[i];
			if (ch != 100) {
				atSpace = false;
				width += font.widths[ch] - 1;
			} else {
				atSpace = true;
				width += 4;
			}
			// On overflow, i walks back, reading data[i] before decrementing, until the width fits
			// and the last byte removed was a space. The break point is that space's index, so the
			// space starts the next line and the outer loop resumes there with width 0.
			if (width > maxWidth) {
				while (width > maxWidth || !atSpace) {
					ch = data[i--];
					if (ch != 100) {
						width -= font.widths[ch] - 1;
						atSpace = false;
					} else {
						atSpace = true;
						width -= 4;
					}
				}
				lineCount++;
				breakPoints[lineCount] = i + 1;
				width = 0;
			}
		}
		// The last line ends at data.length - 1, so the final byte of data is not included in any
		// line.
		breakPoints[lineCount + 1] = data.length - 1;
		byte[][] lines = new byte[lineCount + 1][];
		for (int i = 0; i < lineCount; i++) {
			lines[i] = copyRange(data, breakPoints[i], breakPoints[i + 1]);
		}
		lines[lineCount] = copyRange(data, breakPoints[lineCount], breakPoints[lineCount + 1]);
		return lines;
	}

	private static final byte[] copyRange(byte[] source, int from, int to) {
		byte[] copy = new byte[to - from];
		System.arraycopy(source, from, copy, 0, copy.length);
		return copy;
	}

	// When charFilter is set, the result is wrapped in the 43/42 marker glyphs.
	public static final byte[] concat(byte[] a, byte[] b, boolean charFilter) {
		// Lengths are cast to byte, so each input must be at most 127 bytes long.
		byte lenA = (byte) a.length;
		byte lenB = (byte) b.length;
		byte[] result = new byte[lenA + lenB];
		System.arraycopy(a, 0, result, 0, lenA);
		System.arraycopy(b, 0, result, lenA, lenB);
		if (charFilter) {
			// Wrapping recurses with charFilter false, giving {43, 100, a..., b..., 100, 42}.
			result = concat(new byte[]{43, 100}, result, false);
			result = concat(result, new byte[]{100, 42}, false);
		}
		return result;
	}

	/**
	 * Key events go to CalraRel first. The __ methods reach the superclass handlers directly.
	 */
	public void keyPressed(int keyCode) {
		CalraRel.globalKeyPressed(this, keyCode);
	}

	public void __keyPressed(int keyCode) {
		super.__keyPressed(keyCode);
	}

	public void keyRepeated(int keyCode) {
		CalraRel.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode) {
		super.__keyRepeated(keyCode);
	}

	public void keyReleased(int keyCode) {
		CalraRel.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode) {
		super.__keyReleased(keyCode);
	}

	/**
	 * Repeats the static initializer so the class can be set up again after
	 * staticSuperCleaningRoutine.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("evol.f");
		mirrored = false;
		new String("000000000");
		digitBuffer = new StringBuffer();
		pageIndex = 0;
		paused = false;
		wobble = 0;
		wobbleDir = 1;
		lineY = new int[10];
		scrollTick = 0;
		animating = false;
		blinkPhase = true;
		blinkHalf = true;
		blinkQuarter = true;
		smallNumberWidths = new int[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
		smallNumberFont = new SpriteSheet("num", 12, 5, 20, 27, smallNumberWidths, null, false);
		largeNumberWidths = new int[]{11, 9, 10, 10, 10, 11, 11, 11, 11, 11};
		largeNumberFont = new SpriteSheet("num2", 45, 5, 11, 14, largeNumberWidths, null, false);
		symbolWidths = new int[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
		symbolFont = new SpriteSheet("txt", 45, 5, 7, 7, symbolWidths, null, false);
		pendingKey = 0;
		background = null;
	}

	/**
	 * Resets static state and leaves digitBuffer and lineY null. formatNumber, the constructor and
	 * drawScanlines need staticClinitSuperClone to run first.
	 */
	public static void staticSuperCleaningRoutine() {
		mirrored = false;
		digitBuffer = null;
		pageIndex = 0;
		paused = false;
		wobble = 0;
		wobbleDir = 0;
		lineY = null;
		scrollTick = 0;
		animating = false;
		blinkPhase = false;
		blinkHalf = false;
		blinkQuarter = false;
		pendingKey = 0;
		background = null;
	}
}
