/*
 * Holds the shared static state of a J2ME game canvas and the helpers that act on it: clipped
 * fills, number and text layout for sprite fonts, a single-record RMS save and load, and the rules
 * that turn collisions into rewards. A hit enters through activateBonus, which picks a bonus id;
 * triggerBonus maps the id to amounts and applies display priority; awardBonus updates balances
 * and counters and raises dirtyFlags bits. updateTimers, fed the elapsed time each tick, spawns
 * pickups from timers or from bonusMeter crossing thresholds. Number drawing runs writeNumber
 * first, then hands its lineStart and lineEnd range to Sprite.textStart and Sprite.textEnd.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {
	static int[] enemyLevels;
	static int[] enemyCars;
	static int[] bonusToggles;
	static int[] shopUnlocks;
	static int[] mapList;
	static int[][] elHealth;
	static Graphics graphics;
	static int framesPassed;
	static int selectedIndex;
	static boolean saveFileOk;
	static byte[] saveData2;
	static int startHardcore;
	static int[] bonusesData;
	static byte[][] inventoryF;
	static boolean enabled;
	static boolean busy;
	static boolean hasSave;
	static int bonusRow;
	static int bonusCash;
	static int cashAmount;
	static int[] arcListA;
	static byte[] tireDepletion;
	static int coinReward2;
	static int checkOnGround;
	static byte[] engineD2;
	static short[] carOwnedBitmask;
	static int bonusMeter;
	static int totalBalance;
	static int dmgCount;
	/**
	 * Countdown for the current bonus notification; it is set to 16384 when triggerBonus accepts a
	 * new one, and while it is positive bonusPriority decides whether a new bonus may replace it.
	 */
	static int dmgCount_subtotal;
	static int bonusPriority;
	static int aiScoreLimit;
	/**
	 * Bit set of pending updates, ORed by the bonus code: 1 for a new notification, 4, 16, 64 when
	 * totalBalance changes, 128 when an active notification is replaced, and 0x80000 on every
	 * award.
	 */
	static int dirtyFlags;
	static int lastGameTime;
	static boolean speedBonusActive;
	static int startTire;
	/**
	 * Next slot index for queueEffect; with one slot it always wraps back to 0.
	 */
	static int cameraIsMoving;
	static int[] bonusAnimation_index;
	static int[] bonusAnimationFrame2;
	static boolean[] bonusAnimationFrame1;
	static int carShapesCountCopy;
	static int posX;
	static int comboCount;
	static Sprite[] uiSprites;
	static Sprite iconSprite;
	static int carShapesCount;
	static int slowTimer2;
	static boolean flashActive;
	static int aiLevelScale;
	static int speedBonusTimer;
	static int lastHitPoint;
	static boolean bonusFlagDefault;
	static GameObject curCar;
	static boolean bonusFlag1;
	static GameObject bonusItem;
	static GameObject checkpoint;
	static GameObject flagItem;
	static boolean tauntActive;
	static int tauntTimer;
	static int carShapesCount2;
	static int flag1;
	static boolean finalBonusHit;
	/**
	 * Scratch buffer filled from its end by writeNumber; only the range lineStart to lineEnd is
	 * valid after a call.
	 */
	static byte[] numberBuffer;
	static int lineStart;
	static int lineEnd;
	/**
	 * True only while persistState is running; the finally block clears it on every exit path.
	 */
	static boolean isSave;
	static int[] bonusValues;
	/**
	 * bonusMeter as it stood on the previous updateTimers call, used to detect when a threshold is
	 * crossed.
	 */
	static int lastHitOrder;
	static int curBonus;
	static int bonusAnimation;

	/**
	 * Trims the rectangle to the current clip before filling. For example, with the clip starting
	 * at x 0 and x = -10, w = 30, the fill becomes x = 0, w = 20; a rectangle wholly past the clip
	 * is dropped.
	 */
	private static void fillClipped(int x, int y, int w, int h) {
		int clipRight = graphics.getClipX() + graphics.getClipWidth();
		int clipBottom = graphics.getClipY() + graphics.getClipHeight();
		if (x >= clipRight || x + w < graphics.getClipX() || y >= clipBottom || y + h < graphics.getClipY()) {
			return;
		}
		if (x < graphics.getClipX()) {
			int delta = graphics.getClipX() - x;
			x += delta;
			w -= delta;
		}
		if (x + w >= clipRight) {
			w -= x + w - clipRight;
		}
		if (y < graphics.getClipY()) {
			int delta = graphics.getClipY() - y;
			y += delta;
			h -= delta;
		}
		if (y + h >= clipBottom) {
			h -= y + h - clipBottom;
		}
		graphics.fillRect(x, y, w, h);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// Writes the number right-aligned into numberBuffer, optionally followed by a text
	private static void writeNumber(int value, int msgIndex, int decimalPos) {
		int digits = 0;
		boolean sign = false;
		if (value < 0) {
			value = -value;
			sign = true;
		}
		int pos = numberBuffer.length - 1;
		byte[] b;
		if (msgIndex >= 0) {
			b = DataReader.getText(msgIndex);
			pos -= b.length;
			System.arraycopy(b, 0, numberBuffer, pos + 1, b.length);
			// A space (ASCII 32) separates the number from the appended text.
			numberBuffer[pos--] = 32;
		}
		do {
			digits++;
			b = numberBuffer;
			int _pos = pos--;
			// 48 is ASCII '0', so each remainder becomes its digit character.
			b[_pos] = (byte) (value % 10 + 48);
			value /= 10;
			if (digits == decimalPos) {
				int separator = 46;
				// comma as decimal separator for some languages
				if (selectedIndex == 3 || selectedIndex == 1) {
					separator = 44;
				}
				b = numberBuffer;
				_pos = pos--;
				b[_pos] = (byte) separator;
			}
			// thousands are grouped only for texts 47 and 83
			if (value <= 0 || msgIndex != 47 && msgIndex != 83 || digits % 3 != 0) {
				continue;
			}
			b = numberBuffer;
			_pos = pos--;
			b[_pos] = 32;
		}
		while (pos >= 0 && value > 0);
		if (sign && pos >= 0) {
			b = numberBuffer;
			int _pos = pos--;
			b[_pos] = 45;
		}
		lineStart = pos + 1;
		lineEnd = numberBuffer.length;
	}

	/**
	 * The draw is limited to the range just written, and the Sprite range is reset to -1
	 * afterwards so later text draws use whole arrays; the width left in Sprite.textWidth by the
	 * draw is returned.
	 */
	private static int drawNumber(int value, int msgIndex, int decimalPos, int sprite, int x, int y, int clip) {
		writeNumber(value, msgIndex, decimalPos);
		Sprite.textStart = lineStart;
		Sprite.textEnd = lineEnd;
		drawTextBytes(numberBuffer, sprite, x, y, clip);
		Sprite.textStart = -1;
		Sprite.textEnd = -1;
		return Sprite.textWidth;
	}

	/**
	 * Scans from 'from', adding each word's measured width and one space-glyph width (metrics[3])
	 * per space, and returns the index of the last space at which the line still fit. Reaching a
	 * newline (10) or the end with the final word fitting returns that position instead. If even
	 * the first word is too wide, 'from' itself is returned.
	 */
	private static int findLineBreak(byte[] text, int font, int from, int maxWidth) {
		int pos = from;
		int end = text.length;
		boolean inWord = true;
		int width = 0;
		int result = pos;
		int wordStart = pos;
		while (width < maxWidth) {
			if (pos != end && text[pos] != 10) {
				if (inWord) {
					if (text[pos] == 32) {
						uiSprites[font].measureText(text, wordStart, pos);
						width += Sprite.textWidth;
						if (width >= maxWidth) {
							return result;
						}
						result = pos;
						inWord = false;
						continue;
					}
					pos++;
					continue;
				}
				if (text[pos] == 32) {
					width += uiSprites[font].metrics[3];
					pos++;
					continue;
				}
				wordStart = pos;
				inWord = true;
				continue;
			}
			if (inWord) {
				uiSprites[font].measureText(text, wordStart, pos);
				width += Sprite.textWidth;
			}
			if (width < maxWidth) {
				return pos;
			}
			return result;
		}
		return result;
	}

	/**
	 * Works on a copy, replacing the chosen break characters with newlines, so the input array is
	 * left unchanged. A break equal to the line start means nothing fits, and the rest of the text
	 * is left as one line.
	 */
	private static byte[] wrapText(byte[] text, int font, int maxWidth) {
		int from = 0;
		int end = text.length;
		byte[] result = new byte[end];
		System.arraycopy(text, 0, result, 0, end);
		int nextLineStart;
		for (; from < end; from = nextLineStart + 1) {
			nextLineStart = findLineBreak(text, font, from, maxWidth);
			if (nextLineStart == from) {
				nextLineStart = end;
			}
			if (nextLineStart < end) {
				// The break index is a space or an existing newline, so overwriting it with 10
				// keeps the text length unchanged.
				result[nextLineStart] = 10;
			}
		}
		return result;
	}

	private static void drawTextById(int resId, int sprite, int x, int y, int clip) {
		drawTextBytes(DataReader.getText(resId), sprite, x, y, clip);
	}

	private static void drawTextBytes(byte[] text, int sprite, int x, int y, int clip) {
		uiSprites[sprite].drawText(graphics, text, x, y, clip);
	}

	private static void drawTextAlt(byte[] text, int sprite, int x, int y, int clip) {
		uiSprites[sprite].drawTextAlt(graphics, text, x, y, clip);
	}

	private static byte[] concatBytes(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Saves (save true) or loads all progress as one 391-byte record. Layout: marker byte 33, six
	 * single-byte values, saveData2 at 7, engineD2 at 13, coinReward2 as two big-endian bytes at
	 * 20, checkOnGround at 22, sixteen shorts from 23, cashAmount as four big-endian bytes at 55,
	 * twelve 16-byte inventory rows from 59, 28 ints from 251 and tireDepletion from 363 to 390.
	 * Returns false on any RecordStoreException.
	 */
	private static boolean persistState(boolean save) {
		RecordStore rs = null;
		RecordEnumeration recordEnum = null;
		isSave = true;
		try {
			byte[] b = new byte[391];
			rs = CalraRel.openRecordStore("Asphalt3", true, "bg");
			recordEnum = rs.enumerateRecords(null, null, false);
			if (save) {
				b[0] = 33;
				// Single-byte slots keep only the low 8 bits, and loading reads them back as
				// signed bytes.
				b[1] = (byte) selectedIndex;
				b[2] = (byte) (busy ? 1 : 0);
				b[3] = (byte) (hasSave ? 1 : 0);
				b[4] = (byte) bonusRow;
				b[5] = (byte) (saveFileOk ? 1 : 0);
				b[6] = (byte) bonusCash;
				System.arraycopy(saveData2, 0, b, 7, 6);
				System.arraycopy(engineD2, 0, b, 13, 7);
				System.arraycopy(engineD2, 0, b, 13, 7);
				b[20] = (byte) (coinReward2 >>> 8);
				b[21] = (byte) (coinReward2 & 0xFF);
				b[22] = (byte) checkOnGround;
				for (int i = 0; i < 16; i++) {
					b[23 + 2 * i] = (byte) (carOwnedBitmask[i] >>> 8);
					b[23 + 2 * i + 1] = (byte) (carOwnedBitmask[i] & 0xFF);
				}
				b[55] = (byte) (cashAmount >>> 24);
				b[56] = (byte) (cashAmount >>> 16);
				b[57] = (byte) (cashAmount >>> 8);
				b[58] = (byte) (cashAmount & 0xFF);
				for (int i = 0; i < 12; i++) {
					System.arraycopy(inventoryF[i], 0, b, 59 + i * 16, 16);
				}
				for (int i = 0; i < 28; i++) {
					b[251 + (i << 2)] = (byte) (arcListA[i] >>> 24);
					b[251 + (i << 2) + 1] = (byte) (arcListA[i] >>> 16);
					b[251 + (i << 2) + 2] = (byte) (arcListA[i] >>> 8);
					b[251 + (i << 2) + 3] = (byte) (arcListA[i] & 0xFF);
				}
				System.arraycopy(tireDepletion, 0, b, 363, 28);
				// Only the first record is ever used: it is overwritten if present, otherwise
				// created.
				if (recordEnum.hasNextElement()) {
					rs.setRecord(recordEnum.nextRecordId(), b, 0, b.length);
				} else {
					rs.addRecord(b, 0, b.length);
				}

				return true;
			} else {
				try {
					b = rs.getRecord(recordEnum.nextRecordId());
					// A record without the marker is ignored and the load still reports true with
					// state unchanged.
					if (b[0] == 33) {
						selectedIndex = b[1];
						busy = b[2] != 0;
						hasSave = b[3] != 0;
						bonusRow = b[4];
						saveFileOk = b[5] != 0;
						bonusCash = b[6];
						System.arraycopy(b, 7, saveData2, 0, 6);
						System.arraycopy(b, 13, engineD2, 0, 7);
						coinReward2 = (short) (((b[20] & 0xFF) << 8) | (b[21] & 0xFF));
						checkOnGround = b[22];
						for (int i = 0; i < 16; i++) {
							carOwnedBitmask[i] = (short) (((b[23 + 2 * i] & 0xFF) << 8) | (b[23 + 2 * i + 1] & 0xFF));
						}
						cashAmount = ((b[55] & 0xFF) << 24) | ((b[56] & 0xFF) << 16) | ((b[57] & 0xFF) << 8)
								| (b[58] & 0xFF);
						for (int i = 0; i < 12; i++) {
							for (int j = 0; j < 16; j++) {
								inventoryF[i][j] = b[59 + i * 16 + j];
							}
						}
						for (int i = 0; i < 28; i++) {
							arcListA[i] = ((b[251 + (i << 2)] & 0xFF) << 24) | ((b[251 + (i << 2) + 1] & 0xFF) << 16)
									| ((b[251 + (i << 2) + 2] & 0xFF) << 8) | (b[251 + (i << 2) + 3] & 0xFF);
						}
						System.arraycopy(b, 363, tireDepletion, 0, 28);
					}

					return true;
				} catch (InvalidRecordIDException ex) {
					// An empty store makes nextRecordId throw; the method then falls through to
					// return false.
					recordEnum.reset();
				}
			}
		} catch (RecordStoreException ex) {
		} finally {
			if (recordEnum != null) {
				recordEnum.destroy();
			}

			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}

			// The store and enumeration are released on every path, including failures, before
			// isSave is cleared.
			System.gc();
			isSave = false;
		}
		return false;
	}

	/**
	 * Runs once per activation because of the tauntActive guard; it records the car's score in
	 * aiLevelScale, starts a 14336 timer, resets object state and switches to screen 41.
	 */
	static void startTaunt() {
		if (tauntActive) {
			return;
		}
		aiLevelScale = curCar.score;
		tauntActive = true;
		tauntTimer = 14336;
		GameObject.resetState();
		curCar.state = 1;
		setScreen(41);
	}

	/**
	 * Looks up the amount as bonusValues[prob1] and adds prob2 to bonusMeter and prob3 to
	 * dmgCount. In mode 3, events flagged random subtract the amount from totalBalance, capped at
	 * the balance, and subtract it from the counter. Otherwise combos build up carShapesCountCopy,
	 * while plain awards add to totalBalance, twice over while the checkpoint is active. Example:
	 * an amount of 100 with the checkpoint active adds 200 to totalBalance and 100 each to
	 * bonusesData[13] and to the counter.
	 */
	private static void awardBonus(boolean randomEvent, int prob1, int prob2, int prob3, int counterIndex, int countIndex, boolean combo) {
		int sum1 = bonusValues[prob1];
		bonusMeter += prob2;
		dmgCount += prob3;
		dirtyFlags |= 0x80000;
		if (startHardcore != 3 && startHardcore != 1) {
			dirtyFlags |= 4;
		}
		if (startHardcore == 3 && randomEvent) {
			if (sum1 > totalBalance) {
				sum1 = totalBalance;
			}
			totalBalance -= sum1;
			dirtyFlags |= 64;
			bonusesData[counterIndex] -= sum1;
			// A negative countIndex means the award has no occurrence counter to bump.
			if (countIndex >= 0) {
				bonusesData[countIndex]++;
			}
		} else {
			boolean flag = checkpoint.active;

			if (combo) {
				carShapesCountCopy += sum1;
				comboCount++;
				// Restarts the 8192 combo window on every combo award.
				posX = 8192;
			} else {
				totalBalance += sum1;
				if (flag) {
					totalBalance += sum1;
					bonusesData[13] += sum1;
				}

				dirtyFlags |= 64;
			}

			bonusesData[counterIndex] += sum1;
			if (countIndex >= 0) {
				bonusesData[countIndex]++;
			}
		}

	}

	static void queueEffect(int iconIndex, boolean withIcon54) {
		// Frames are offset by 37 so iconIndex 0 maps to icon frame 37; the 4096 timer drives the
		// float-up in drawEffects.
		bonusAnimation_index[cameraIsMoving] = iconIndex + 37;
		bonusAnimationFrame2[cameraIsMoving] = 4096;
		bonusAnimationFrame1[cameraIsMoving] = withIcon54;
		cameraIsMoving++;
		if (cameraIsMoving == 1) {
			cameraIsMoving = 0;
		}

	}

	static void drawEffects(int x, int y) {
		for (int i = 0; i < 1; i++) {
			if (bonusAnimationFrame2[i] > 0) {
				// Rises 30 pixels over the life of the timer; at timer 2048, dy = 2048 * 30 / 4096
				// = 15.
				int dy = (4096 - bonusAnimationFrame2[i]) * 30 / 4096;
				if (bonusAnimationFrame1[i]) {
					iconSprite.drawFrame(graphics, 54, x, y - dy, 0);
				}

				iconSprite.drawFrame(graphics, bonusAnimation_index[i], x, y - dy, 0);
				// The timer counts down by elapsed frames, so the effect vanishes once it reaches
				// zero or below.
				bonusAnimationFrame2[i] -= framesPassed;
			}
		}
	}

	static void triggerBonus(int bonusId) {
		switch (bonusId) {
			case 0:
				awardBonus(false, 2, 2, 10, 5, 6, false);
				break;
			case 1:
				awardBonus(false, 3, 3, 20, 7, 8, false);
				break;
			case 2:
				awardBonus(true, 1, 2, 25, 13, -1, false);
				break;
			case 3:
				// Ids 3 and 5 pay only above a speed threshold and award nothing otherwise.
				if (curCar.speed > 227555) {
					awardBonus(false, 3, 3, 512, 11, 12, false);
				}
				break;
			case 4:
				awardBonus(false, 3, 2, 256, 9, 10, false);
				break;
			case 5:
				if (startHardcore != 3 && curCar.speed > 170666) {
					// Maps speed linearly onto a 0..4096 fraction between 170666 and 341333.
					// Example: speed 256000 gives (85334 << 12) / 170667 = 2048, so startTire = 4
					// + 3 = 7, xp = 2 + 4 = 6 and cash = 512 + 256 = 768; at the cap the values
					// are 10, 10 and 1024.
					int arc_update_rate = curCar.speed >= 341333 ? 4096 : (curCar.speed - 170666 << 12) / 170667;
					startTire = 4 + (Math.min(Math.max(arc_update_rate, 0), 4096) * 6 >> 12);
					int xp = 2 + (Math.min(Math.max(arc_update_rate, 0), 4096) * 8 >> 12);
					int cash = 512 + (Math.min(Math.max(arc_update_rate, 0), 4096) * 512 >> 12);
					awardBonus(true, startTire, xp, cash, 13, -1, false);
					speedBonusActive = true;
					speedBonusTimer = 0;
					lastGameTime = 16384;
					setScreen(42);
				}
				break;
			case 6:
				awardBonus(true, 4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				awardBonus(true, 3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 10:
			case 14:
				awardBonus(bonusId != 14, 5, 5, 256, 3, 4, true);
				break;
			case 11:
				awardBonus(true, 5, 5, 256, 3, 4, true);
				break;
			case 13:
				awardBonus(true, 5, 5, 256, 3, 4, true);
				break;
			case 15:
				// Returns before the clamps and priority step, so id 15 at rank 2 or more leaves
				// everything untouched.
				if (curCar.rank >= 2) {
					return;
				}

				// Scales the sum by 1024/100; a sum of 50 gives 51200 / 100 = 512.
				aiScoreLimit = lastHitPoint - curCar.currentGear + carShapesCount2;
				aiScoreLimit <<= 10;
				aiScoreLimit /= 100;
				break;
			case 20:
				// Falls through into case 16 so the final hit pays like id 16 and also sets the
				// flag.
				finalBonusHit = true;
			case 16:
				awardBonus(false, 8, 15, 1536, 1, 2, true);
				break;
			case 17:
				awardBonus(true, 9, 20, 2048, 1, 2, true);
				break;
			case 18:
				awardBonus(false, 9, 20, 1536, 1, 2, true);
				break;
			case 19:
				awardBonus(true, 8, 15, 768, 1, 2, true);
				break;
			default:
				break;
		}

		if (bonusMeter > 250) {
			bonusMeter = 250;
		}

		if (dmgCount > 4096) {
			dmgCount = 4096;
		}

		// A new notification takes over when none is showing or its id+20 is at least the showing
		// one's priority; ids without a case, such as 9, award nothing but still pass through this
		// step.
		if (dmgCount_subtotal <= 0 || bonusId + 20 >= bonusPriority) {
			if (dmgCount_subtotal > 0) {
				dirtyFlags |= 128;
			}

			dirtyFlags |= 1;
			bonusPriority = bonusId + 20;
			dmgCount_subtotal = 16384;
		}

	}

	static void enableFlash() {
		slowTimer2 = 12288;
		flashActive = true;
	}

	private static void countHit(GameObject obj) {
		// Only object types 1 and 3 are counted, but the update bit is set for every hit.
		if (obj.type == 3 || obj.type == 1) {
			carShapesCount++;
		}

		dirtyFlags |= 16;
	}

	// activates a bonus depending on the type of the object hit
	static void activateBonus(GameObject obj, int hitType) {
		// hitType 0 maps by object type and mode; other hit types map type 2 to 7 or 12, type 1 to
		// 8, 9, 10, 13 or 14, and type 3 to 11, and any other type returns with no bonus.
		int bonusId;
		if (hitType == 0) {
			if (startHardcore == 3) {
				if (obj.type == 3) {
					bonusId = 17;
				} else {
					if (obj.variant == 0) {
						bonusId = 20;
					} else {
						bonusId = 19;
					}
				}
			} else {
				if (startHardcore == 2) {
					// Mode 2 counts hits only for hitType 0 and counts them before the type check,
					// so types that earn no bonus are still counted.
					countHit(obj);
				}

				if (obj.type == 3) {
					bonusId = 17;
				} else {
					if (obj.type != 1) {
						return;
					}

					bonusId = 16;
				}
			}
		} else if (obj.type == 2) {
			if (startHardcore == 3) {
				bonusId = 12;
			} else {
				bonusId = 7;
			}
		} else if (obj.type == 1) {
			if (startHardcore == 3) {
				if (obj.variant == 0) {
					bonusId = 14;
				} else {
					bonusId = 13;
				}
			} else if (hitType == 3) {
				if (curCar.state > 1) {
					bonusId = 9;
				} else {
					bonusId = 8;
				}
			} else {
				bonusId = 10;
			}
		} else {
			if (obj.type != 3) {
				return;
			}

			bonusId = 11;
		}

		triggerBonus(bonusId);
	}

	/**
	 * Mode 1 spawns pickups on fixed timers picked by saveData2[3]. Modes 0, 2 and 4 instead react
	 * to bonusMeter crossing thresholds. Other modes do nothing.
	 */
	private static void updateTimers(int time) throws Exception {
		if (startHardcore == 1) {
			byte option = saveData2[3];
			if ((option == 0 || option == 2) && !bonusItem.active) {
				curBonus += time;
				if (curBonus >= 20480) {
					GameObject.spawnBonusItem();
					curBonus = 0;
				}
			}

			if ((option == 1 || option == 2) && !checkpoint.active) {
				bonusAnimation += time;
				if (bonusAnimation >= 40960) {
					GameObject.spawnCheckpoint();
					bonusAnimation = 0;
				}
			}

			// At rank 2 or worse, with the flag item inactive, bonusFlag1 is reset to its default.
			if (curCar.rank >= 2 && !flagItem.active) {
				bonusFlag1 = bonusFlagDefault;
				return;
			}
		} else if (startHardcore == 0 || startHardcore == 2
			|| startHardcore == 4) {
			// Lowering lastHitOrder after the meter drops re-arms the crossings below, so a pickup
			// can spawn again when the meter climbs back.
			if (lastHitOrder > bonusMeter) {
				lastHitOrder = bonusMeter;
			}

			int checkpoint_limit;
			if (saveData2[4] == 2) {
				checkpoint_limit = 122;
			} else {
				checkpoint_limit = 172;
			}

			// Fires only on the call where the meter crosses 95: moving from 90 to 100 spawns
			// once, and the next call sees lastHitOrder 100 and skips.
			if (bonusMeter >= 95 && lastHitOrder < 95) {
				GameObject.spawnBonusItem();
			}

			if (bonusMeter >= checkpoint_limit
				&& lastHitOrder < checkpoint_limit) {
				GameObject.spawnPickup();
			}

			if (bonusMeter >= 210) {
				// At 210 or more the checkpoint timer runs, and at 20480 a checkpoint spawns only
				// if the car is ahead of flag1 or at least 20 below lastHitPoint; otherwise the
				// full timer waits for that condition.
				if (bonusAnimation >= 20480) {
					if (curCar.rank < flag1 || curCar.currentGear <= lastHitPoint - 20) {
						GameObject.spawnCheckpoint();
						bonusAnimation = 0;
					}
				} else {
					bonusAnimation += time;
				}
			}

			if (bonusMeter >= 250) {
				// An active bonus item holds the timer at zero, so the 40960 wait starts only once
				// it is gone.
				if (bonusItem.active) {
					curBonus = 0;
				} else if (curBonus >= 40960) {
					GameObject.spawnBonusItem();
					curBonus = 0;
				} else {
					curBonus += time;
				}
			}

			lastHitOrder = bonusMeter;
		}

	}
}
