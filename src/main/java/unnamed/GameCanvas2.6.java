/*
 * Holds the game's shared static state together with the HUD painting, screen-shake and teardown
 * routines that work on it. paintHud runs once per frame. It first cancels any shake translation,
 * then paints one of four screens: the demo backdrop, the progress screen, the boost screen or the
 * normal HUD. On the normal HUD, dirtyFlags bits mark which elements need a repaint, and a
 * rotating mask spreads that work over six frames. startShake arms a shake and updateShake applies
 * it through setCameraOffset; the clip helpers subtract the current offset so clip rectangles stay
 * in screen coordinates. The trail bar and gauge needle are drawn incrementally, keeping what was
 * last drawn in static fields between frames.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

/**
 * Every field and method below is static, so all callers share one copy of this state.
 */
public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {
	static int[] colorTable;
	static int[] enemyYPositions;
	static int[] colorTable2;
	static int[] colorTable3;
	static int[] frameCounts;
	static int[] dataD2;
	static int[][] actionTable;
	static int[] activeRows;
	static Graphics graphics;
	static long animTick;
	static boolean paused;
	static int frameCounter2;
	static int difficultyLevel;
	static long clockMillis;
	static int lives;
	static int cursorIndex;
	static int deviceMode;
	static int pendingScreen;
	static byte gameState;
	static boolean enterPending;
	static int frameDelta;
	static byte[] saveData2;
	static int difficulty;
	static int battleTurn;
	static boolean running;
	static boolean busy;
	static int fxTimer;
	static int fuel;
	static int coins;
	/**
	 * Index of the text entry shown on the HUD message line via DataReader.readEntry; -1 shows
	 * nothing, and 35 adds a speed readout.
	 */
	static int effectEnd;
	static int boostLevel;
	/**
	 * Bit set of HUD elements waiting to be repainted; paintHud clears each bit once its element
	 * is drawn.
	 */
	static int dirtyFlags;
	/**
	 * rightLimit, barMid and barEnd split the trail bar into segments in 0..4096 units;
	 * bottomLimit and alphaLevel keep the previous rightLimit and barEnd so paintTrail draws only
	 * the span that changed.
	 */
	static int barMid;
	static int rightLimit;
	static int barEnd;
	static int bottomLimit;
	static int alphaLevel;
	/**
	 * Gauge needle angle, used as an index into the 2048-entry DataReader.sineTable after masking
	 * with 0x7ff.
	 */
	static int angle;
	/**
	 * Endpoint of the needle drawn last frame, kept so it can be erased; baseY holds the x
	 * coordinate and baseX the y coordinate.
	 */
	static int baseY;
	static int baseX;
	/**
	 * Angle of the needle drawn last frame, the starting point updateAngle eases from.
	 */
	static int baseScale;
	static Image imgFont;
	static byte[][] buttonData;
	static Image[][] buttonImages;
	static int[][] buttonLayouts;
	/**
	 * Remaining time for the skid mark; paintHud lowers it by frameDelta and draws the mark while
	 * it stays positive.
	 */
	static int buttonCount;
	static Image backImage2;
	static Graphics backGraphics;
	static int[] spData;
	static int[] bonusCounts;
	static boolean[] effectLoop;
	static int ammo;
	static Sprite[] uiSprites;
	static Sprite iconSprite;
	static Sprite cancelButton;
	static Sprite bgFont;
	static int ammoA;
	/**
	 * While positive, paintHud shows the progress screen instead of the HUD; the value 16384 marks
	 * its first frame, when the dialog is painted in full.
	 */
	static int ammoTimer;
	static int bonusValue;
	static boolean boosting;
	static byte[] codeB;
	static int[] hudParams;
	static Image backLayer;
	static Image frontLayer;
	static int levelColor;
	static Image[][] frameImages;
	static int levelColor2;
	static short[] frameWidths;
	static int[] dataIndexesA;
	static int[] dataIndexesB;
	static byte[] dataBytes;
	static int currentTab;
	static byte[] dataStream;
	static short[][][] animFrames;
	static short[][] headerTable;
	static int[] offsetTable;
	static int[][] pointTable;
	static byte[] tileBytes;
	static short[][] dataA;
	static short[][] dataB2;
	static int[] doorX;
	static int[] doorY;
	static byte[] bufferA;
	static short[] itemsA;
	static short[] entityFlags;
	static byte[] bufferB;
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
	static int[] entityTargets;
	static short[] entityShortsA;
	static short[] entityShortsB;
	static int[] curveX;
	static int[] curveY;
	static int[] curveZ;
	static GameState activeState;
	static GameState menuScene;
	static GameState bonusItem;
	static GameState checkpoint;
	static GameState flagItem;
	static GameState aboutScene;
	static GameState[] allScenes;
	static int bonusCount;
	static boolean demoMode;
	static int cameraOffset;
	static int limitA;
	static int frameCounter;
	/**
	 * Filled by writeNumber, with numStart..numEnd giving the range of digits to draw.
	 */
	static byte[] numberBuffer;
	static int numStart;
	static int numEnd;
	/**
	 * Shake state: shakeTimer counts down from shakeDuration, and shakeSign flips every frame so
	 * the screen jitters back and forth.
	 */
	static int shakeDuration;
	static int shakeTimer;
	static int shakeX;
	static int shakeY;
	static int shakeSign;
	static int shakeDecay;
	/**
	 * Translation currently applied to graphics, so setCameraOffset can move by the difference and
	 * the clip helpers can undo it.
	 */
	static int cameraX2;
	static int gestureY;

	/**
	 * The GameState objects are released before their references are dropped, and slot 41 is the
	 * only one of 0..44 that clearSlot skips. The method ends with System.gc so the freed arrays
	 * and images can be reclaimed before anything new is loaded.
	 */
	private static void releaseResources2() throws Exception {
		hudParams = null;
		imgFont = null;
		DataReader.selectStream(0);
		DataReader.selectBank(0);
		// The slot opened here depends on saveData2[5], so saveData2 must be loaded before this
		// runs.
		DataReader.openSlot(2 + saveData2[5]);
		DataReader.openSlot(5);
		DataReader.openSlot(6);
		DataReader.openSlot(7);
		enemyX = null;
		enemyY = null;
		enemyFrames = null;
		enemyStates = null;
		bulletX = null;
		bulletY = null;
		bulletFrames = null;
		particleX = null;
		particleY = null;
		particleFrames = null;
		particleStates = null;
		frontCount = null;
		backCount = null;
		if (entityGridA != null) {
			for (int i = 0; i < entityGridA.length; i++) {
				entityGridA[i] = null;
			}
			entityGridA = (GameState[][]) null;
		}
		if (backObjects != null) {
			for (int i = 0; i < backObjects.length; i++) {
				backObjects[i] = null;
			}
			backObjects = (GameState[][]) null;
		}
		entityXs = null;
		entityYs = null;
		entityTypes = null;
		backLayer = null;
		frontLayer = null;
		dataIndexesA = null;
		dataIndexesB = null;
		dataBytes = null;
		entityTargets = null;
		entityShortsA = null;
		entityShortsB = null;
		doorX = null;
		doorY = null;
		frameWidths = null;
		if (dataA != null) {
			for (int i = 0; i < dataA.length; i++) {
				dataA[i] = null;
			}
			dataA = (short[][]) null;
		}
		if (dataB2 != null) {
			for (int i = 0; i < dataB2.length; i++) {
				dataB2[i] = null;
			}
			dataB2 = (short[][]) null;
		}
		bufferA = null;
		itemsA = null;
		entityFlags = null;
		bufferB = null;
		if (frameImages != null) {
			for (int i = 0; i < frameImages.length; i++) {
				if (frameImages[i] != null) {
					for (int j = 0; j < frameImages[i].length; j++) {
						frameImages[i][j] = null;
					}
				}
				frameImages[i] = null;
			}
			frameImages = (Image[][]) null;
		}
		dataStream = null;
		headerTable = (short[][]) null;
		if (animFrames != null) {
			for (int i = 0; i < animFrames.length; i++) {
				if (animFrames[i] != null) {
					for (int j = 0; j < animFrames[i].length; j++) {
						animFrames[i][j] = null;
					}
					animFrames[i] = (short[][]) null;
				}
			}
			animFrames = (short[][][]) null;
		}
		curveX = null;
		curveY = null;
		curveZ = null;
		GameState.hudSprite = null;
		GameState.spriteB = null;
		GameState.spriteC = null;
		GameState.spriteD = null;
		GameState.imageA = null;
		GameState.imageB = null;
		GameState.imageC = null;
		GameState.imageD = null;
		iconSprite = null;
		bgFont = null;
		if (activeState != null) {
			activeState.release();
			activeState = null;
		}
		if (aboutScene != null) {
			aboutScene.release();
			aboutScene = null;
		}
		if (checkpoint != null) {
			checkpoint.release();
			checkpoint = null;
		}
		if (bonusItem != null) {
			bonusItem.release();
			bonusItem = null;
		}
		if (menuScene != null) {
			menuScene.release();
			menuScene = null;
		}
		if (flagItem != null) {
			flagItem.release();
			flagItem = null;
		}
		if (allScenes != null) {
			for (int i = 0; i < allScenes.length; i++) {
				if (allScenes[i] != null) {
					allScenes[i].release();
					allScenes[i] = null;
				}
			}
			allScenes = null;
		}
		if (GameState.cursorRows != null) {
			for (int i = 0; i < GameState.cursorRows.length; i++) {
				GameState.cursorRows[i] = null;
			}
			GameState.cursorRows = (int[][]) null;
		}
		spData = null;
		bonusCounts = null;
		effectLoop = null;
		if (buttonData != null) {
			for (int i = 0; i < buttonData.length; i++) {
				buttonData[i] = null;
			}
			buttonData = (byte[][]) null;
		}
		if (buttonImages != null) {
			for (int i = 0; i < buttonImages.length; i++) {
				buttonImages[i] = null;
			}
			buttonImages = (Image[][]) null;
		}
		if (buttonLayouts != null) {
			for (int i = 0; i < buttonLayouts.length; i++) {
				buttonLayouts[i] = null;
			}
			buttonLayouts = (int[][]) null;
		}
		cancelButton = null;
		backImage2 = null;
		backGraphics = null;
		GameState.mapBytes = null;
		GameState.levelData = null;
		DataReader.reset();
		for (int i = 0; i < 45; i++) {
			if (i != 41) {
				clearSlot(i);
			}
		}
		offsetTable = null;
		tileBytes = null;
		pointTable = (int[][]) null;
		codeB = null;
		GameState.fontBytes = (byte[][]) null;
		releaseSprites();
		System.gc();
	}

	/**
	 * A new shake replaces the running one only if none is active or the new decay is at least the
	 * current one, so a weaker shake cannot cut off a stronger one.
	 */
	static void startShake(int duration, int amountX, int amountY, int decay) {
		if (shakeTimer <= 0 || shakeDecay <= decay) {
			shakeDuration = duration;
			shakeX = amountX;
			shakeY = amountY;
			shakeDecay = decay;
			shakeSign = 1;
			shakeTimer = duration;
		}
	}

	private static void resetShake() {
		shakeTimer = 0;
		setCameraOffset(0, 0);
	}

	/**
	 * The amplitude falls linearly in 12-bit fixed point as shakeTimer runs down. For example,
	 * with duration 200, timer 100, decay 1 and shakeX 6, scale is (100*1<<12)/200 = 2048 and the
	 * x offset is 6*2048>>12 = 3, with its sign flipping each frame. No shake is applied while
	 * boosting or in demo mode.
	 */
	private static void updateShake(int elapsed) throws Exception {
		if (boosting) {
			return;
		}
		if (demoMode) {
			return;
		}
		if (shakeTimer > 0) {
			int scale = (shakeTimer * shakeDecay << 12) / shakeDuration;
			setCameraOffset((shakeX * scale >> 12) * shakeSign, (shakeY * scale >> 12) * shakeSign);
			shakeSign = -shakeSign;
			shakeTimer -= elapsed;
			// The offset is reset on the last step so the view never stays displaced once the
			// shake ends.
			if (shakeTimer <= 0) {
				setCameraOffset(0, 0);
				return;
			}
		}
	}

	/**
	 * Graphics.translate is relative, so only the change from the stored offset is applied; this
	 * keeps the total translation equal to (newX, newY).
	 */
	private static void setCameraOffset(int newX, int newY) {
		graphics.translate(newX - cameraX2, newY - gestureY);
		cameraX2 = newX;
		gestureY = newY;
	}

	/**
	 * Restricts drawing to the play area between the 36-pixel top bar and the bottom bar, which
	 * starts at y 180.
	 */
	private static void setFullClip() {
		setClipRect(0, 36, 176, 144);
	}

	/**
	 * Subtracting the offset cancels the current translation, so the clip lands at the given
	 * screen position even during a shake.
	 */
	private static void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(x - cameraX2, y - gestureY, width, height);
	}

	private static void intersectClip(int x, int y, int width, int height) {
		graphics.clipRect(x - cameraX2, y - gestureY, width, height);
	}

	/**
	 * The translation is reset first so the HUD never shakes with the play area. The boost
	 * branches set alphaLevel to 4096 and bottomLimit to 0, which makes paintTrail redraw the
	 * whole bar.
	 */
	private static void paintHud() throws Exception {
		setCameraOffset(0, 0);
		if (demoMode) {
			paintBackdrop(cameraOffset, 14336, 56);
			return;
		}
		if (ammoTimer > 0) {
			paintProgress();
			return;
		}
		if (boosting) {
			if (checkpoint.active) {
				paintBackdrop(bonusValue, 12288, -1);
			} else {
				setClipRect(0, 0, 176, 204);
				paintDialog(DataReader.readEntry(effectEnd), 184, 17);
			}
			alphaLevel = 4096;
			bottomLimit = 0;
			paintTrail();
			return;
		}
		// only one group of HUD elements is refreshed per frame, unless a full redraw is pending
		int mask = 1 << frameCounter2 % 6;
		setClipRect(0, 0, 176, 204);
		if (enterPending) {
			alphaLevel = 4096;
			bottomLimit = 0;
			mask |= 0x40;
			graphics.setColor(levelColor);
			fillClipped(0, 0, 176, 36);
			graphics.setColor(levelColor2);
			fillClipped(0, 180, 176, 24);
			graphics.setColor(16777215);
			graphics.drawLine(0, 21, 176, 21);
			graphics.setColor(2128330);
			graphics.drawLine(0, 20, 176, 20);
			iconSprite.drawFrame(graphics, 9, 88, 0, 0);
			iconSprite.drawFrame(graphics, difficulty == 1 ? 3 : 4, 88, 0, 0);
			if (difficulty != 1 && difficulty != 3) {
				iconSprite.drawFrame(graphics, 5, 88, 0, 0);
			}
			iconSprite.drawFrame(graphics, 31, 88, 204, 0);
			iconSprite.drawFrame(graphics, busy ? 35 : 34, 88, 204, 0);
			paintFooter();
			// Flags all regular HUD elements for repaint after the full redraw. Bit 2 is left out
			// because frame 5 is drawn directly just above.
			dirtyFlags |= 0x100f8;
			if (difficulty != 3 && difficulty != 1) {
				dirtyFlags |= 4;
			}
			if (coins > 0) {
				dirtyFlags |= 1;
			}
		}
		if (dirtyFlags != 0) {
			graphics.setColor(levelColor);
			if ((mask & 0x42) != 0) {
				if ((dirtyFlags & 2) != 0) {
					iconSprite.drawFrame(graphics, 5, 88, 0, 0);
					dirtyFlags &= ~2;
				}
				if ((dirtyFlags & 4) != 0) {
					int bw;
					// Width of the meter in pixels out of 68: fxTimer 250 gives the full 68 and
					// 125 gives 34. A zero width is skipped, which avoids setting an empty clip.
					if ((bw = fxTimer * 68 / 250) > 0) {
						setClipRect(107, 0, bw, 36);
						iconSprite.drawFrame(graphics, 6, 88, 0, 0);
						setClipRect(0, 0, 176, 204);
					}
					dirtyFlags &= ~4;
				}
			}
			if ((dirtyFlags & 0x8) != 0 && (mask & 0x44) != 0) {
				// The level number is clamped to 1..limitA before it becomes a zero-based frame
				// index.
				iconSprite.drawFrame(graphics, 0 + Math.min(Math.max(activeState.levelNumber, 1), limitA) - 1, 88, 0, 0);
				dirtyFlags &= ~0x8;
			}
			if ((dirtyFlags & 0x10) != 0 && (mask & 0x48) != 0) {
				fillClipped(1, 0, 25, 19);
				int base, offset;
				if (difficulty == 2) {
					base = 55;
					offset = ammoA;
				} else {
					base = 18;
					offset = bonusCount;
				}
				iconSprite.drawFrame(graphics, base + offset, 88, 0, 0);
				dirtyFlags &= ~0x10;
			}
			if ((dirtyFlags & 0x20) != 0 && (mask & 0x48) != 0) {
				int frame = difficulty == 2 ? battleTurn - 1 : currentTab;
				fillClipped(43, 1, 12, 9);
				iconSprite.drawFrame(graphics, 10 + frame, 88, 0, 0);
				dirtyFlags &= ~0x20;
			}
			if ((dirtyFlags & 0x40) != 0 && (mask & 0x50) != 0) {
				fillClipped(122, 0, 52, 9);
				drawNumber(fuel, 83, 0, 2, 174, 0, 24);
				dirtyFlags &= ~0x40;
			}
			if ((dirtyFlags & 0x200) != 0) {
				iconSprite.drawFrame(graphics, 26, 88, 0, 0);
				dirtyFlags &= ~0x200;
			}
			if ((dirtyFlags & 0x400) != 0) {
				fillClipped(0, 22, 30, 14);
				dirtyFlags &= ~0x400;
			}
			if ((mask & 0x41) != 0) {
				if ((dirtyFlags & 0x80) != 0) {
					int x, y, w;
					// Difficulties 1 and 3 clear the full row; the others leave the left 30
					// pixels, which flag 0x400 clears on its own.
					if (difficulty == 3 || difficulty == 1) {
						x = 0;
						y = 22;
						w = 176;
					} else {
						x = 30;
						y = 22;
						w = 146;
					}
					fillClipped(x, y, w, 14);
					dirtyFlags &= ~0x80;
				}
				if ((dirtyFlags & 0x1) != 0) {
					if (effectEnd != -1) {
						byte[] text = DataReader.readEntry(effectEnd);
						uiSprites[0].loadText(text, 0, text.length);
						int width = Sprite.lastWidth;
						// Centres the text on x 88, but never lets it start left of x 30 when the
						// left icon area is in use.
						int x = 88 - (width >> 1);
						if (difficulty != 3 && difficulty != 1 && x < 30) {
							x = 30;
						}
						if (effectEnd == 35) {
							int speed = boostLevel;
							if (!busy) {
								// When not busy, the speed is scaled by 1000/914, so 100 is shown
								// as 109.
								speed = speed * 1000 / 914;
							}
							writeNumber(speed, busy ? 81 : 82, 0);
							uiSprites[0].loadText(numberBuffer, numStart, numEnd);
							// Moves the label left by half the number's width so the label and
							// number together stay centred.
							x -= (Sprite.lastWidth >> 1);
							Sprite.clipStart = numStart;
							Sprite.clipEnd = numEnd;
							drawTextBytes(numberBuffer, 0, x + width, 26, 20);
							// Resets the digit range to -1 so later text draws are not limited by
							// it.
							Sprite.clipStart = -1;
							Sprite.clipEnd = -1;
						}
						drawFrame(effectEnd, 0, x, 26, 20);
						if (effectEnd != 35) {
							int dotX = x + width;
							// At most three dots are drawn after the text, 6 pixels apart.
							int dotCount = Math.min(ammo, 3);
							for (int k = 0; k < dotCount; k++) {
								GameState.hudSprite.drawFrame(graphics, 16, dotX, 22, 0);
								dotX += 6;
							}
						}
					}
					dirtyFlags &= ~0x1;
				}
			}
			if ((dirtyFlags & 0x10000) != 0 && (mask & 0x60) != 0) {
				graphics.setColor(6316128);
				fillClipped(149, 187, 22, 9);
				drawNumber(scaleValue(activeState.progress), -1, 0, 0, 171, 187, 24);
				dirtyFlags &= ~0x10000;
			}
			if ((dirtyFlags & 0x20000) != 0) {
				iconSprite.drawFrame(graphics, 33, 88, 204, 0);
				dirtyFlags &= ~0x20000;
			}
			if ((dirtyFlags & 0x40000) != 0) {
				iconSprite.drawFrame(graphics, 32, 88, 204, 0);
				dirtyFlags &= ~0x40000;
			}
		}
		paintTrail();
		setClipRect(0, 0, 176, 204);
		// erase the previous gauge needle and draw it at the current angle
		int needleX = 132 + (DataReader.sineTable[(angle & 0x7ff)] * 11 >> 12);
		int needleY = 201 + (DataReader.sineTable[(512 - angle & 0x7ff)] * 11 >> 12);
		graphics.setColor(0);
		// Erases last frame's needle by drawing over it in black before drawing the new one.
		graphics.drawLine(132, 201, baseY, baseX);
		graphics.setColor(16777215);
		graphics.drawLine(132, 201, needleX, needleY);
		baseY = needleX;
		baseX = needleY;
		baseScale = angle;
		if (difficulty != 3 && difficulty != 1 && fxTimer == 250) {
			// While the meter is full, the flashing frame alternates between 7 and 8 every 8
			// frames.
			int frame = (frameCounter >> 3 & 1) == 0 ? 7 : 8;
			iconSprite.drawFrame(graphics, frame, 88, 0, 0);
		}
		if (buttonCount > 0) {
			buttonCount -= frameDelta;
			drawSkidMark(19, 74);
		}
	}

	/**
	 * The target angle is 1024 plus the progress through the current path segment scaled to 512
	 * and clamped to 0..768. For example, with a segment from 1000 to 2000 and progress 1500,
	 * ratio is 256 and the target is 1280. segmentIndex must be at least 1 and the segment ends
	 * must differ.
	 */
	private static void updateAngle(int speed) {
		angle = 1024;
		int segStart = activeState.pathPoints[GameState.segmentIndex - 1];
		int segEnd = activeState.pathPoints[GameState.segmentIndex];
		int ratio;
		int clamped;
		if ((ratio = (activeState.progress - segStart) * 512 / (segEnd - segStart)) > 768) {
			clamped = 768;
			ratio = clamped;
		} else if (ratio < 0) {
			clamped = 0;
			ratio = clamped;
		}
		angle += ratio;
		// Eases from the last drawn angle toward the target by speed*5/4096, capped at 1. A speed
		// of 0 leaves the needle still, and a speed of 820 or more jumps straight to the target.
		angle = baseScale + (Math.min(Math.max(speed * 5, 0), 4096) * ((angle & 0x7ff) - baseScale) >> 12);
		// Adds 0 or 16 in alternating 16-frame spans, giving the needle a slight wobble.
		angle += frameCounter & 0x10;
	}

	/**
	 * Picks the art by how far pos is from either end. For example, with limit 14336 and pos
	 * 13000, pos is above 12288, so layers 0 and 1 are drawn with 1336 out of 2048. Between the
	 * two ends, layer 4 scrolls in a repeating 10240-unit cycle.
	 */
	private static void paintBackdrop(int pos, int limit, int imageId) {
		setClipRect(0, 0, 176, 204);
		paintDialog(imageId == -1 ? null : DataReader.readEntry(imageId), 192, 3);
		if (pos > limit - 2048) {
			GameState.drawLayer(bgFont, 0, 88, 0, limit - pos, 2048);
			GameState.drawLayer(bgFont, 1, 88, 204, limit - pos, 2048);
			return;
		} else if (pos < 2048) {
			GameState.drawLayer(bgFont, 2, 88, 0, 2048 - pos, 2048);
			GameState.drawLayer(bgFont, 3, 88, 204, 2048 - pos, 2048);
			return;
		} else {
			bgFont.drawFrame(graphics, 8, 88, 0, 0);
			bgFont.drawFrame(graphics, 14, 88, 204, 0);
			GameState.drawLayer(bgFont, 4, 88, 0, (limit - pos - 2048) % 10240, 10240);
			return;
		}
	}

	/**
	 * The dialog and static frame are painted only on the first frame or when a full redraw is
	 * pending; after that only frame 9 and the scrolling layer are refreshed.
	 */
	private static void paintProgress() {
		setClipRect(0, 0, 176, 204);
		if (ammoTimer == 16384 || enterPending) {
			paintDialog(codeB, 192, 3);
			bgFont.drawFrame(graphics, 8, 88, 0, 0);
		}
		bgFont.drawFrame(graphics, 9, 88, 0, 0);
		GameState.drawLayer(bgFont, 4, 88, 0, (16384 - ammoTimer) % 10240, 10240);
	}

	/**
	 * Clears the top and bottom bars to black, then draws the text wrapped to 166 pixels and
	 * centred on x 88.
	 */
	private static void paintDialog(byte[] text, int x, int y) {
		graphics.setColor(0);
		fillClipped(0, 0, 176, 36);
		fillClipped(0, 180, 176, 24);
		if (text != null) {
			drawTextBytes(wrapText(text, 0, 166), 0, 88, x, y);
		}
		paintFooter();
	}

	/**
	 * Values 0..4096 map to 0..101 pixels starting at x 12. For example, from 1024 to 2048 gives
	 * startX 25 and end 50, so the clip is x 37 and width 25. Clipping the full bar frame shows
	 * only that slice, and nothing is drawn when to <= from.
	 */
	private static void paintBar(int from, int to, int frameId) {
		if (to > from) {
			int startX;
			setClipRect((startX = from * 101 >> 12) + 12, 195, (to * 101 >> 12) - startX, 7);
			iconSprite.drawFrame(graphics, frameId, 88, 204, 0);
		}
	}

	/**
	 * The two middle segments alternate between frames 29 and 30 every frame. The outer segments
	 * use frames 28 and 27 and cover only the span since the last call, after which the stored
	 * limits are updated.
	 */
	private static void paintTrail() {
		int frame = (frameCounter & 1) == 0 ? 29 : 30;
		paintBar(bottomLimit, rightLimit, 28);
		paintBar(rightLimit, barMid, frame);
		paintBar(barMid, barEnd, frame);
		paintBar(barEnd, alphaLevel, 27);
		alphaLevel = barEnd;
		bottomLimit = rightLimit;
	}

	/**
	 * The box has one 17-pixel row per entry plus a footer row and is centred vertically in the
	 * 204-pixel screen; for example, 3 rows give a height of 68 and a top of 68. A negative
	 * leftValue or rightValue leaves out that footer label. The top y is returned so callers can
	 * place rows.
	 */
	private static int paintItemRow(int rows, int color, int leftValue, int rightValue) {
		int boxHeight = 17 * (rows + 1);
		int top = (204 - boxHeight) / 2;
		graphics.setColor(color);
		fillClipped(5, top, 166, boxHeight);
		graphics.setColor(16777215);
		graphics.drawRect(5, top, 165, boxHeight - 1);
		graphics.drawLine(5, top + boxHeight - 17, 170, top + boxHeight - 17);
		int iconWidth = iconSprite.frameWidth(36, 0);
		if (rightValue >= 0) {
			iconSprite.drawFrame(graphics, 36, 170, top + boxHeight - 1, 0);
			drawFrame(rightValue, 0, 171 - iconWidth - 2, top + boxHeight - 8, 10);
		}
		if (leftValue >= 0) {
			iconSprite.drawFrame(graphics, 36, 5 + iconWidth + 1, top + boxHeight - 1, 0);
			drawFrame(leftValue, 0, 7 + iconWidth, top + boxHeight - 8, 6);
		}
		return top;
	}

	/**
	 * Highlights one 17-pixel row of a box whose top is baseY, leaving a 1-pixel gap above and
	 * below the 15-pixel box.
	 */
	private static void paintSelectionBox(int baseY, int row, int color) {
		graphics.setColor(color);
		graphics.fillRect(10, baseY + 17 * row + 1, 156, 15);
		graphics.setColor(0);
		graphics.drawRect(10, baseY + 17 * row + 1, 155, 14);
	}

	private static void paintFooter() {
		iconSprite.drawFrame(graphics, 36, 176, 204, 0);
	}
}
