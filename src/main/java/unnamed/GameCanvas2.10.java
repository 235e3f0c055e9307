/*
 * Drives the game's title, menu and text screens. It animates swaying particles that drift down a
 * vertical band and a strip of sprite frames that scrolls along the bottom edge. All state is
 * static and shared. When enterPending is set, a screen routine draws its fixed background once
 * between swapToBuffer and restoreBuffer and clears the flag; after that, each frame redraws
 * through drawTitleImage and animates on top. setupScroll must run before updateParticles or
 * drawParticles, and initReel before scrollReel or drawReel, because those calls read the arrays
 * and bounds that the setup fills.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {
	static int[] colorTable;

	static int[] enemyYPositions;

	static int[] colorTable2;

	static int[] valueTable;

	static int[] frameCounts;

	static int[][] actionTable;

	static int[] offsetTable;

	static int[] bonusAmounts;

	static int[][] animCols;

	static int[][] animRows;

	static int[][] pairTable;

	static int[] activeRows;

	static Graphics graphics;

	static byte[] inputKeys;

	static long clockMillis;

	static int lives;

	static int cursorIndex;

	static byte gameState;

	static boolean enterPending;

	static boolean dirty;

	static int frameDelta;

	static Graphics bufferGraphics;

	static int selectedIndex;

	static int lastItem;

	static int[] gridX;

	static int[] gridY;

	static int[] gridSize;

	static int colorCount;

	static int[] cellCols;

	static int[] cellRows;

	static int[] cellFlags;

	static Image backImage;

	static byte[] saveData;

	static int[] cursorRows;

	static byte[] saveData2;

	static boolean fromMenu;

	static int touchX;

	static int touchY;

	static boolean running;

	static boolean busy;

	static Sprite[] sprites;

	static Sprite[] uiSprites;

	static byte[] infoText;

	static byte[] hintText;

	static Sprite activeSprite;

	/**
	 * Countdown until the next particle may spawn; it is reloaded with 819 after each spawn.
	 */
	static int hintIndex;

	/**
	 * Ring index of the particle slot that the next spawn tries to use.
	 */
	static int hintCount;

	/**
	 * Remaining time during which new particles may spawn; at zero, only existing particles keep
	 * moving.
	 */
	static int hintTimer;

	static int[] particleX;

	static int[] particleY;

	static int[] particleSwing;

	static int[] particleAmplitude;

	static int[] particleTime;

	static int[] particleDuration;

	/**
	 * Top of the particle band; spawnX and endX bound both the clip region and the fall.
	 */
	static int spawnX;

	static int endX;

	static int scrollStep;

	static int reelIndex;

	static int exitX;

	static int exitY;

	static int[] frameBounds;

	/**
	 * A particle counts as inactive once its y reaches endX, so filling particleY with endX
	 * empties all 26 slots. scrollStep is the 12-bit fixed-point fall per 4096 time units: for 0
	 * to 204, (204<<12)/20480 gives 40.
	 */
	private static void setupScroll(final int startValue, final int endValue, final int interval) {
		GameCanvas2.hintCount = 0;
		GameCanvas2.hintIndex = 0;
		GameCanvas2.hintTimer = interval;
		GameCanvas2.spawnX = startValue;
		GameCanvas2.endX = endValue;
		GameCanvas2.scrollStep = (GameCanvas2.endX - GameCanvas2.spawnX << 12) / 20480;
		for (int slot = 0; slot < 26; ++slot) {
			GameCanvas2.particleY[slot] = GameCanvas2.endX;
		}
	}

	private static void updateParticles(final int elapsed) {
		if (GameCanvas2.hintTimer > 0) {
			GameCanvas2.hintIndex -= elapsed;
			GameCanvas2.hintTimer -= elapsed;
			// If the ring slot is still active, the countdown stays at or below zero and the spawn
			// is retried on every later call.
			if (GameCanvas2.hintIndex <= 0) {
				if (GameCanvas2.particleY[GameCanvas2.hintCount] >= GameCanvas2.endX) {
					GameCanvas2.particleX[GameCanvas2.hintCount] = DataReader.randomInt(0, 176);
					GameCanvas2.particleY[GameCanvas2.hintCount] = GameCanvas2.spawnX;
					GameCanvas2.particleTime[GameCanvas2.hintCount] = 0;
					GameCanvas2.hintIndex = 819;
					GameCanvas2.hintCount = (GameCanvas2.hintCount + 1) % 26;
				}
			}
		}
		for (int i = 0; i < 26; ++i) {
			if (GameCanvas2.particleY[i] < GameCanvas2.endX) {
				final int[] times;
				final int j = (times = GameCanvas2.particleTime)[i] + elapsed;
				times[i] = j;
				// Each particle moves in segments. When one ends, its sway and fall are committed
				// to x and y, and a new random duration, sway and amplitude are picked.
				if (j > GameCanvas2.particleDuration[i]) {
					GameCanvas2.particleX[i] += GameCanvas2.particleSwing[i];
					GameCanvas2.particleY[i] += GameCanvas2.scrollStep * GameCanvas2.particleDuration[i] >> 12;
					GameCanvas2.particleDuration[i] = DataReader.randomInt(4096, 12288);
					GameCanvas2.particleTime[i] = 0;
					GameCanvas2.particleSwing[i] = DataReader.randomInt(17, 88);
					final int[] swings = GameCanvas2.particleSwing;
					final int n = i;
					// Clearing the low bit keeps the sway even.
					swings[n] &= 0xFFFFFFFE;
					GameCanvas2.particleAmplitude[i] = DataReader.randomInt(13, 29);
					// Particles in the right half of the 176-pixel width sway leftward, so the
					// motion bends back toward the middle.
					if (GameCanvas2.particleX[i] > 88) {
						GameCanvas2.particleSwing[i] = -GameCanvas2.particleSwing[i];
					}
				}
			}
		}
	}

	private static void drawParticles() {
		GameCanvas2.setClipRect(0, GameCanvas2.spawnX, 176, GameCanvas2.endX - GameCanvas2.spawnX);
		for (int i = 0; i < 26; ++i) {
			if (GameCanvas2.particleY[i] < GameCanvas2.endX) {
				// phase of the sway in the 2048-entry sine table (fixed point, 12 bits)
				final int s = 1024 * ((GameCanvas2.particleTime[i] << 12) / GameCanvas2.particleDuration[i]) >> 12;
				// The drawn position adds a partial sway and bob to the committed x and y. The
				// linear term scrollStep*time>>12 equals the step updateParticles commits when
				// time reaches the duration, so the fall has no jump at segment boundaries.
				final int px = GameCanvas2.particleX[i] + ((4096 - DataReader.sineTable[s & 0x7FF] >> 1) * GameCanvas2.particleSwing[i] >> 12);
				final int py = GameCanvas2.particleY[i] + (DataReader.sineTable[512 - s & 0x7FF] * Math.abs(GameCanvas2.particleAmplitude[i]) >> 12) + (GameCanvas2.scrollStep * GameCanvas2.particleTime[i] >> 12);
				int ti = GameCanvas2.particleTime[i];
				// Positive sway plays the timed animation backwards.
				if (GameCanvas2.particleSwing[i] > 0) {
					ti = GameCanvas2.particleDuration[i] - ti;
				}
				GameState.drawTimedFrame(GameCanvas2.sprites[44], 0, px, py, ti, GameCanvas2.particleDuration[i]);
			}
		}
	}

	private static void initReel() {
		GameCanvas2.reelIndex = 0;
		GameCanvas2.frameBounds = new int[4];
		GameCanvas2.exitY = 12;
		GameCanvas2.sprites[42].getFrameBounds(GameCanvas2.frameBounds, GameCanvas2.animCols[GameCanvas2.reelIndex][4], 0, 0, 0);
		// Starting at minus the frame's width places the first entry just off the left edge. exitY
		// is the number of entries drawn, capped at 12.
		GameCanvas2.exitX = GameCanvas2.frameBounds[0] - GameCanvas2.frameBounds[2];
	}

	private static void scrollReel(final int elapsed) {
		// Large frame gaps are skipped rather than applied, so a stall does not jump the strip.
		// With elapsed 819 the strip moves 30*819>>12 = 5 pixels.
		if (elapsed > 819) {
			return;
		}
		GameCanvas2.exitX += 30 * elapsed >> 12;
		// Once the gap at the left exceeds 10 pixels, the previous entry (index wrapped into
		// 0..11) is prepended, and its width plus the 10-pixel gap is subtracted.
		if (GameCanvas2.exitX > 10) {
			--GameCanvas2.reelIndex;
			if (GameCanvas2.reelIndex < 0) {
				GameCanvas2.reelIndex += 12;
			}
			GameCanvas2.sprites[42].getFrameBounds(GameCanvas2.frameBounds, GameCanvas2.animCols[GameCanvas2.reelIndex][4], 0, 0, 0);
			GameCanvas2.exitX -= GameCanvas2.frameBounds[2] - GameCanvas2.frameBounds[0] + 10;
			if (GameCanvas2.exitY < 12) {
				++GameCanvas2.exitY;
			}
		}
	}

	private static void drawReel() {
		int x = GameCanvas2.exitX;
		int idx = GameCanvas2.reelIndex;
		int n = GameCanvas2.exitY;
		// Frames are drawn left-aligned at x (subtracting bounds[0]) with y 175, each followed by
		// a 10-pixel gap, until the count runs out or x passes the screen width.
		while (n > 0 && x < 176) {
			final int frame = GameCanvas2.animCols[idx][4];
			GameCanvas2.sprites[42].getFrameBounds(GameCanvas2.frameBounds, frame, 0, 0, 0);
			GameCanvas2.sprites[42].draw(GameCanvas2.graphics, frame, x - GameCanvas2.frameBounds[0], 175, 0);
			x += GameCanvas2.frameBounds[2] - GameCanvas2.frameBounds[0] + 10;
			idx = (idx + 1) % 12;
			--n;
		}
	}

	private static boolean runMenu(final int slot) {
		if (GameCanvas2.enterPending) {
			GameCanvas2.cursorRows[slot] = 0;
			GameCanvas2.enterPending = false;
			GameCanvas2.swapToBuffer();
			GameCanvas2.setClipRect(0, 0, 176, 204);
			// The cursor rows are 14 pixels apart, matching the two options drawn at y 110 and
			// 124.
			GameCanvas2.setPosition(50, 110 + GameCanvas2.cursorRows[slot] * 14);
			GameCanvas2.drawFrame(true);
			GameCanvas2.drawText(102, 0, 18, 67, 6);
			GameCanvas2.drawText(100, 0, 50, 110, 6);
			GameCanvas2.drawText(101, 0, 50, 124, 6);
			GameCanvas2.drawLineCard(105, true);
			GameCanvas2.drawLineCard(107, false);
			GameCanvas2.restoreBuffer();
			GameCanvas2.setClipRect(0, 0, 176, 204);
		}
		GameCanvas2.setPositionDirect(50, 110 + GameCanvas2.cursorRows[slot] * 14);
		GameCanvas2.drawTitleImage();
		GameCanvas2.drawPointer(GameCanvas2.touchX, GameCanvas2.touchY, true, 0);
		GameCanvas2.scrollReel(GameCanvas2.frameDelta);
		GameCanvas2.drawReel();
		// A negative entry for key 13 returns true and resets the cursor. Otherwise
		// checkLineBoundary handles the two options.
		if (GameCanvas2.inputKeys[13] < 0) {
			GameCanvas2.cursorRows[slot] = 0;
			return true;
		}
		return GameCanvas2.checkLineBoundary(slot, 2, 1, 2, true);
	}

	private static void loadCurrentSprite() throws Exception {
		// A negative saveData2[4] selects sprite 37. An already loaded sprite is reused instead of
		// being loaded again.
		final int id = (GameCanvas2.saveData2[4] >= 0) ? GameCanvas2.animRows[GameCanvas2.saveData2[4]][0] : 37;
		GameCanvas2.activeSprite = ((GameCanvas2.sprites != null && GameCanvas2.sprites[id] != null) ? GameCanvas2.sprites[id] : GameCanvas2.loadLayer(id, true, 0, -1));
	}

	private static void drawHelp() {
		GameCanvas2.setClipRect(0, 0, 176, 204);
		GameCanvas2.graphics.setColor(0);
		GameCanvas2.fillClipped(0, 0, 176, 204);
		// The sprite is drawn at y 204, the bottom of the 176 by 204 screen area.
		GameCanvas2.activeSprite.draw(GameCanvas2.graphics, 0, 0, 204, 0);
		if (GameCanvas2.hintText != null) {
			GameCanvas2.uiSprites[1].drawOffset = 0;
			GameCanvas2.drawTextAlt(GameCanvas2.hintText, 1, 166, 102, 10);
		}
		GameCanvas2.drawTitleBar(88, 50);
	}

	private static void drawInfo() {
		GameCanvas2.setClipRect(0, 0, 176, 204);
		GameCanvas2.drawFrame(false);
		GameCanvas2.activeSprite.draw(GameCanvas2.graphics, 0, 0, 204, 0);
		GameCanvas2.uiSprites[1].drawOffset = 0;
		GameCanvas2.drawTextAlt(GameCanvas2.infoText, 1, 166, 102, 10);
		GameCanvas2.drawTitleBar(88, 50);
	}

	private static void drawTitleBar(int x, int y) {
		// The bar is centred on the given x: 50 pixels wide, 2 high, with a black outline one
		// pixel larger on each side. The saveData text is centred at the original x, just above
		// the bar.
		x -= 25;
		y--;
		GameCanvas2.graphics.setColor(0);
		GameCanvas2.graphics.drawRect(x - 1, y - 1, 51, 3);
		GameCanvas2.graphics.setColor(4737096);
		GameCanvas2.fillClipped(x, y, 50, 2);
		GameCanvas2.uiSprites[0].drawOffset = 0;
		GameCanvas2.drawTextBytes(GameCanvas2.saveData, 0, x + 25, y - 1 - 2, 33);
	}

	private static void drawGauge(int x, int y, final int value, final int max) {
		x -= 25;
		y--;
		if (value > 0) {
			GameCanvas2.graphics.setColor(16711680);
			// The fill width is the percentage halved, so a full value fills the 50-pixel bar. For
			// value 30 and max 60: 3000/60/2 = 25 pixels.
			GameCanvas2.fillClipped(x, y, value * 100 / max / 2, 2);
		}
	}

	private static void loadStatusText() {
		GameCanvas2.hintText = wrapText(DataReader.getText(DataReader.randomInt(75, 81)), 1, 106);
	}

	private static void runLevelFrame(final int id, final int tick) {
		if (GameCanvas2.enterPending) {
			if (GameCanvas2.dirty) {
				// The particles fill the whole 204-pixel height and spawn for 81920 time units,
				// giving a scrollStep of 40.
				GameCanvas2.setupScroll(0, 204, 81920);
			}
			GameCanvas2.swapToBuffer();
			GameCanvas2.setClipRect(0, 0, 176, 204);
			GameCanvas2.drawFrame(true);
			GameCanvas2.uiSprites[1].drawOffset = 0;
			GameCanvas2.drawTextAlt(wrapText(DataReader.getText(id), 1, 134), 1, 67, 122, 3);
			GameCanvas2.restoreBuffer();
			GameCanvas2.enterPending = false;
		}
		GameCanvas2.setClipRect(0, 0, 176, 204);
		GameCanvas2.drawTitleImage();
		// The prompt shows during the first half of each 512 ms period of clockMillis, so it
		// blinks while the screen waits for a key.
		if (GameCanvas2.gameState == 0 && (GameCanvas2.clockMillis & 0x1FFL) <= 255L) {
			GameCanvas2.uiSprites[1].drawOffset = 0;
			GameCanvas2.drawText(0, 1, 67, 192, 33);
		}
		GameCanvas2.drawParticles();
		if (GameCanvas2.gameState == 0) {
			GameCanvas2.updateParticles(tick);
		}
		// A key press only moves to state 1. The state is saved on the next frame, and the screen
		// changes one frame after that, to 14 when entered from the menu and 19 otherwise.
		if (GameCanvas2.gameState == 0) {
			if (GameCanvas2.hasPendingKeys()) {
				GameCanvas2.gameState = 1;
			}
		} else if (GameCanvas2.gameState == 1) {
			GameCanvas2.persistState(true);
			GameCanvas2.gameState = 2;
		} else {
			GameCanvas2.setScreen(GameCanvas2.fromMenu ? 14 : 19);
		}
	}

	private static void updateSoundFlag() {
		// Any nonzero selectedIndex sets busy.
		GameCanvas2.busy = (GameCanvas2.selectedIndex != 0);
	}
}
