/*
 * Runs the whole game as one state machine. updateScene is called once per frame and switches on
 * gameState; each case draws its screen, reads inputKeys, and moves on through setScreen or
 * setScreenWithReturn. Almost all state lives in shared static fields. stateChanged and freshEntry
 * mark the first frame of a state, and enterPending, loadStep and loadSubStep count the stages of
 * work spread over several frames. redrawLevel marks a menu layer that must be redrawn into the
 * offscreen buffer between swapToBuffer and restoreBuffer. Time is kept in frameDelta units of
 * 4096 per second, so every timer compares against multiples of 4096.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

/**
 * Every field is static, so the class holds one game at a time. Menu states reuse general fields
 * such as listCount, listIndices, newFlags and itemRight, with a different meaning on each screen.
 */
public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {
	static int[] primaryMenuItems;
	static int[] secondaryMenuItems;
	static int[] raceMenuItems;
	static int[] optionItems;
	static int[] pauseMenuItems;
	static int[] helpPages;
	static int[][] layoutTable;
	static int[] rankThresholds;
	static int[] placeRewards;
	static int[] wagerAmounts;
	static int[][] raceTypes;
	static int[][] cities;
	static int[][] cars;
	static int[][] partners;
	static int[][] resultRows;
	static int[] cheatSequence;
	static Graphics graphics;
	static long lastFrameTime;
	static byte[] inputKeys;
	static byte[] keyStateBuf;
	static boolean paused;
	static long pauseStartTime;
	static boolean running;
	static int frameCount;
	static int elapsedMillis;
	static long clockMillis;
	/**
	 * State id that updateScene switches on; ids 40 and above count as in-race states, which open
	 * the pause menu on key 14 or when firstFrame is set.
	 */
	static int gameState;
	static int previousState;
	/**
	 * Return target for loading screens and results: case 10 picks its music from it, and case 28
	 * stores here the screen that follows the results.
	 */
	static int nextState;
	/**
	 * In-race state saved when the pause menu opens; case 35 switches back to it once the music is
	 * running again.
	 */
	static int pendingScreen;
	/**
	 * Stage counter inside the current state; most cases advance it by one per frame, so heavy
	 * work is split across frames with a screen drawn between.
	 */
	static byte enterPending;
	static boolean stateChanged;
	static boolean firstFrame;
	static boolean freshEntry;
	static boolean resetPauseCursor;
	// frame time in fixed point, 4096 per second
	static int frameDelta;
	static Graphics bufferGraphics;
	static Image bufferImage;
	static Graphics tempGraphics;
	static int languageIndex;
	static int phaseTimer;
	static Image backgroundImage;
	static int imageWidth;
	static int imageHeight;
	static int[] targetPixels;
	static int[] sourcePixels;
	static int[] pixelPaletteIndex;
	static int paletteSize;
	static int[] paletteTarget;
	static int[] paletteSource;
	static int[] paletteBlend;
	static Image backImage;
	static Image titleTopImage;
	static Image titleCornerImage;
	static Image titleBottomImage;
	static Image overlayImage;
	static byte[] languageText;
	static boolean hasNewContent;
	static int newMarkerX;
	static int newMarkerY;
	/**
	 * Cursor row per menu level: index 0 for the outer list, 1 for a nested list or column, 2 for
	 * the dialog handled by handleButtonPress(2).
	 */
	static int[] cursorRows;
	static int scrollSteps;
	static boolean confirmEnabled;
	static boolean menuSoundEnabled;
	/**
	 * Dirty flag per menu level: when set, the static part of that level is redrawn into the
	 * offscreen buffer on the next frame.
	 */
	static boolean[] redrawLevel;
	static int previousLanguage;
	/**
	 * Choices carried between screens: 0 car, 1 city, 2 race within the city, 3 wager index, 4
	 * partner (negative when none), 5 a counter cycling 0 to 2 that picks race music 2 +
	 * selection[5].
	 */
	static byte[] selection;
	static int raceType;
	static int goalGold;
	static int goalSilver;
	static int goalBronze;
	static boolean raceWon;
	static boolean raceFinished;
	static int[] stats;
	static byte[] creditsText;
	static byte[] appVersionBytes;
	static int creditsOffset;
	static int creditsTextId;
	static int creditsScroll;
	static boolean quickRace;
	static int quickRaceCity;
	static int[] upgradeDescriptions;
	static byte[] upgradeOptionCounts;
	static int[][] upgradeOptionNames;
	static byte[][] upgradeRankRequired;
	static byte[][] carParts;
	static byte[] previewParts;
	static int[][] carUpgradeMask;
	static int[][] carColors;
	static short[][] carStats;
	/**
	 * Scratch list whose meaning changes per screen: highlighted cities, locked race slots, option
	 * indices, partner status codes or pending unlock stats.
	 */
	static byte[] listIndices;
	static byte[] newFlags;
	static int[] itemRight;
	static byte listCount;
	static int carAngle;
	static int touchX;
	static int touchY;
	static byte[][][] trackShapes;
	static int[][][] routeStats;
	static boolean carouselMoving;
	/**
	 * Carousel displacement in 600 units per car; it decays toward zero at 900 units per second.
	 */
	static int swipeOffset;
	static boolean hasNewPartner;
	static boolean hasNewUpgrade;
	static int resultsTimer;
	static int countUpTimer;
	static boolean fromLoading;
	static boolean metricUnits;
	static boolean soundEnabled;
	static int soundVolume;
	/**
	 * Bit 1 marks reward state 29 as already shown and bit 2 marks state 30; reaching state 30
	 * sets both bits.
	 */
	static int bonusUnlocks;
	static int totalScore;
	static int playerRank;
	/**
	 * Best race score per slot, indexed city * 4 + race.
	 */
	static int[] bestScores;
	/**
	 * Medal per slot, indexed like bestScores: 0 none, 1 gold, 2 silver, 3 bronze; a stored medal
	 * is only replaced by a better one.
	 */
	static byte[] medals;
	static int seenCars;
	static int seenPartners;
	/**
	 * Per-city bit mask of races already shown as unlocked, with bit n for race n.
	 */
	static byte[] seenRaces;
	/**
	 * Per-part bit mask of upgrade options already shown as new.
	 */
	static short[] seenUpgrades;
	static int crashState;
	static int raceScore;
	static int boostLevel;
	static int eventTimer;
	/**
	 * Time since the car stopped after the finish, in frameDelta units; 0 means the result sound
	 * has not been started yet.
	 */
	static long holdTimer;
	/**
	 * One-shot HUD event bits set in this method: 0x40 for a paid bonus, 0x80 for an expired
	 * eventTimer, 0x20000 and 0x40000 during the intro depending on revs, and 0x80000 for a launch
	 * boost.
	 */
	static int hudEvents;
	/**
	 * Boost meter layers: target follows boostLevel, display eases toward it during slow motion,
	 * and trail falls back to it over GameState.boostDecay.
	 */
	static int boostTarget;
	static int boostDisplay;
	static int boostTrail;
	static int engineRev;
	static int launchRev;
	static int photoTimer;
	static boolean photoPending;
	static int photoRewardIndex;
	static Image photoImage;
	static boolean photoReady;
	static Sprite[] sprites;
	static int[] rgbBuffer;
	static int bonusProgress;
	static int bonusTimer;
	static int bonusChain;
	static int respawnTimer;
	static Sprite[] fonts;
	static int objectiveCount;
	static int noticeTimer;
	static int slowMotionTimer;
	static boolean slowMotion;
	static byte[] cityNameText;
	static byte[] raceDescription;
	static byte[] raceIntroText;
	static byte[] cachedText;
	static Sprite activeSprite;
	static int loadStep;
	static int loadSubStep;
	static int cameraHeight;
	static int cameraDistance;
	static int screenShake;
	static int respawnPosition;
	static int cameraBlendTimer;
	static int cameraPitch;
	static int cursorStyle;
	static int menuFrameStyle;
	static int raceSetting;
	static short[] segmentFlags;
	static int[] cameraDistances;
	static int[] cameraHeights;
	static int[] cameraPitches;
	static GameState player;
	static GameState escortCar;
	static int respawnGraceTimer;
	static GameState bonusTarget;
	static GameState partnerCar;
	static GameState rivalCar;
	static int finishPosition;
	static int introTimer;
	static int introStep;
	static boolean crashed;
	static int crashTimer;
	static int timeLimit;
	static int lapCount;
	static boolean targetDestroyed;
	/**
	 * Number of cheatSequence keys matched so far; any other key resets it to 0.
	 */
	static int cheatProgress;
	static boolean cheatsEnabled;
	static int blinkCounter;
	static String[] linkUrls;
	static byte[] linkCategories;
	static int linkCategoryCount;
	static byte[] gameLinks;
	static int gameLinkCount;
	static byte[] extraLinks;
	static byte extraLinkCount;
	static int linkCursor;
	static int categoryIndex;
	static boolean usePrimaryMenu;
	static boolean linksDirty;
	static String selectedUrl;
	static boolean holdExit;
	/**
	 * Bonus payout tiers: a bonus pays the first entry that is not below bonusProgress, or the
	 * last entry if none is.
	 */
	static int[] bonusValues;
	static int gcCounter;

	// Runs one frame of the current state.
	private static void updateScene() throws Exception {
		// Example: elapsedMillis 50 gives (50 << 12) / 1000 = 204, about 0.05 s. On firstFrame the
		// measured time is ignored and 204 is used, so a long gap before that frame does not
		// advance timers by the whole gap.
		frameDelta = firstFrame ? 204 : (elapsedMillis << 12) / 1000;
		// The state is saved in pendingScreen so that case 35 can return to it after the music
		// restarts.
		if (gameState >= 40 && (firstFrame || inputKeys[14] < 0)) {
			MathUtil.stopSound(0);
			pendingScreen = gameState;
			setScreen(36);
			clearKeyStates();
		}
		switch (gameState) {
		// Exit sequence over several frames: clear the screen and load sounds if needed, then
		// persist state, then wait for sound channel 0 to fall silent before calling
		// setScreen(-1).
		case 0:
			if (enterPending == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 204);
				if (MathUtil.soundState[0] < 7)
					MathUtil.loadSounds();
				enterPending++;
				return;

			}
			if (enterPending == 1) {
				persistState(true);
				enterPending++;
				return;

			}
			if (enterPending == 2) {
				// Stage 2 repeats on every frame until channel 0 stops playing.
				if (!MathUtil.isPlaying(0)) {
					enterPending++;
					return;
				}
				return;

			}
			// While holdExit is set, the state stays here and returns on every frame.
			if (!holdExit)
				setScreen(-1);
			return;

		// The first frame only clears the screen; the loading runs when enterPending is 1, so a
		// black frame is shown before the slow work.
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 204);
			if (enterPending == 1) {
				initGame();
				MathUtil.openPack("/4");
				// The pixel buffers are sized from this image, so the centring offsets computed
				// below are zero and sourcePixels holds it unshifted; image 1, loaded later, is
				// centred in the same frame.
				Image image = MathUtil.loadImage(0);
				imageWidth = image.getWidth();
				imageHeight = image.getHeight();
				targetPixels = new int[imageWidth * imageHeight];
				sourcePixels = new int[imageWidth * imageHeight];
				int offsetX = imageWidth - image.getWidth() >> 1;
				int offsetY = imageHeight - image.getHeight() >> 1;
				shiftPixels(image, sourcePixels, offsetX + offsetY
						* imageWidth, imageWidth, 0, 0, image
						.getWidth(), image.getHeight());
				pixelPaletteIndex = new int[imageWidth * imageHeight];
				paletteSize = 0;
				// The palette arrays hold 256 entries, which bounds the number of distinct
				// (target, source) colour pairs the two images may produce.
				paletteTarget = new int[256];
				paletteSource = new int[256];
				paletteBlend = new int[256];
				System.gc();
				setScreen(2);
			}
			enterPending++;
			return;

		// Startup sequence: stage 0 clears, stages 1 to 3 reveal image 0 in bands, stage 4 builds
		// the fade palette and waits, stage 5 cross-fades to image 1, and later stages load
		// resources while image 1 stays on screen.
		case 2: {
			if (firstFrame) {
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
			}
			if (enterPending == 0) {
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
				phaseTimer = 0;
				enterPending++;
				return;

			}
			if (enterPending <= 3) {
				// the logo is revealed in three bands, alternating direction
				boolean fromLeft = (enterPending & 1) == 0;
				// Example: imageHeight 50 gives bands of 16 rows, and the third band takes the
				// remaining 50 - 32 = 18 rows.
				int bandHeight = imageHeight / 3;
				int left = 176 - imageWidth >> 1;
				int top = 204 - imageHeight >> 1;
				// Each band lasts 819 units, about 0.2 s; progress is the fraction done scaled to
				// 4096, so revealWidth grows from 0 to imageWidth.
				phaseTimer += frameDelta;
				int progress = (phaseTimer << 12) / 819;
				if (progress > 4096)
					progress = 4096;
				int bandTop = (enterPending - 1) * bandHeight;
				int bandRows = enterPending == 3 ? imageHeight
						- bandTop : bandHeight;
				int revealWidth = progress * imageWidth >> 12;
				// Stages 1 and 3 grow from the right edge, stage 2 from the left.
				int revealX = fromLeft ? 0 : imageWidth - revealWidth;
				// On firstFrame the rows above bandTop, which are already fully revealed, are
				// drawn again in a single call.
				if (firstFrame)
					graphics.drawRGB(sourcePixels, 0, imageWidth,
							left, top, imageWidth, bandTop,
							false);
				graphics.drawRGB(sourcePixels, bandTop
						* imageWidth + revealX, imageWidth, left + revealX, top
						+ bandTop, revealWidth, bandRows, false);
				if (phaseTimer > 819) {
					enterPending++;
					phaseTimer = 0;
					return;
				}
				return;
			}
			if (enterPending == 4) {
				// The palette is built once, on the first frame of stage 4, while phaseTimer is
				// still 0.
				if (phaseTimer == 0) {
					backgroundImage = MathUtil.loadImage(1);
					MathUtil.closePack();
					int offsetX = imageWidth - backgroundImage.getWidth() >> 1;
					int offsetY = imageHeight - backgroundImage.getHeight() >> 1;
					shiftPixels(backgroundImage, targetPixels, offsetX
							+ offsetY * imageWidth, imageWidth, 0,
							0, backgroundImage.getWidth(),
							backgroundImage.getHeight());
					// build a palette of (target, source) colour pairs for the cross-fade
					for (int pixel = 0; pixel < imageWidth * imageHeight; pixel++) {
						boolean found = false;
						int entry = 0;
						// Linear search over the pairs found so far. Each pixel stores its pair
						// index, so the fade blends each distinct pair once instead of each pixel.
						for (; entry < paletteSize; entry++) {
							if (paletteTarget[entry] == targetPixels[pixel]
									&& paletteSource[entry] == sourcePixels[pixel]) {
								found = true;
								break;
							}
						}

						if (found)
							pixelPaletteIndex[pixel] = entry;
						else {
							paletteTarget[paletteSize] = targetPixels[pixel];
							paletteSource[paletteSize] = sourcePixels[pixel];
							pixelPaletteIndex[pixel] = paletteSize;
							paletteSize++;
						}
					}

				}
				phaseTimer += frameDelta;
				// Stage 4 holds the finished image for 2048 units, half a second.
				if (phaseTimer > 2048) {
					phaseTimer = 0;
					enterPending++;
					return;
				}
				return;
			}
			if (enterPending == 5) {
				// alpha rises from 0 to 256 over 2457 units (about 0.6 s); at phaseTimer 1228 it
				// is 127, halfway along the ramp.
				int alpha = (phaseTimer << 8) / 2457;
				if (alpha > 256)
					alpha = 256;
				for (int entry = 0; entry < paletteSize; entry++)
					paletteBlend[entry] = blendColor(
							paletteTarget[entry],
							paletteSource[entry], alpha);
				int pixelCount = imageHeight * imageWidth;
				// rgbBuffer must hold at least imageWidth * imageHeight entries; it is filled from
				// the blended palette and wrapped in a new RGB image on each frame.
				for (int pixel = 0; pixel < pixelCount; pixel++)
					rgbBuffer[pixel] = paletteBlend[pixelPaletteIndex[pixel]];
				bufferImage = Image.createRGBImage(rgbBuffer, imageWidth,
						imageHeight, false);
				graphics.drawImage(bufferImage, 176 - imageWidth >> 1,
						204 - imageHeight >> 1, 20);
				phaseTimer += frameDelta;
				if (phaseTimer >= 2457) {
					// When the fade ends, all fade buffers are dropped and loadStep restarts at 0
					// for the loading stages.
					enterPending++;
					sourcePixels = null;
					targetPixels = null;
					pixelPaletteIndex = null;
					paletteTarget = null;
					paletteSource = null;
					paletteBlend = null;
					bufferImage = null;
					loadStep = 0;
					phaseTimer = 0;
					System.gc();
					return;
				}
				return;
			}
			// From stage 6 on, image 1 is redrawn centred on every frame while one loadStep runs
			// per frame, so the screen keeps updating between slow loads.
			phaseTimer += frameDelta;
			int logoX = (imageWidth - backgroundImage.getWidth() >> 1) + (176 - imageWidth >> 1);
			int logoY = (imageHeight - backgroundImage.getHeight() >> 1) + (204 - imageHeight >> 1);
			setClipRect(0, 0, 176, 204);
			graphics.setColor(0);
			fillClipped(0, 0, 176, 204);
			graphics.drawImage(backgroundImage, logoX, logoY, 20);
			// Steps 0 and 13 load nothing. Each openPack is followed by loads from that pack and a
			// later closePack (steps 2 to 4, 5 to 6, 8 to 12), so the steps must stay in this
			// order.
			switch (loadStep) {
			case 1:
				releaseBuffers();
				persistState(false);
				break;

			case 2:
				MathUtil.openPack("/1");
				break;

			case 3:
				MathUtil.loadData(0, -1, -1);
				break;

			case 4:
				loadCharMaps();
				MathUtil.closePack();
				break;

			case 5:
				MathUtil.openPack("/3");
				break;

			case 6:
				MathUtil.loadBank(2);
				MathUtil.closePack();
				break;

			case 7:
				bufferImage = Image.createImage(176, 204);
				bufferGraphics = bufferImage.getGraphics();
				break;

			case 8:
				MathUtil.openPack("/5");
				break;

			case 9:
				loadSprite(0, 1);
				fonts[1].loadModules(0, 0, -1, -1);
				fonts[1].freeModuleData();
				break;

			case 10:
				loadSprite(1, 0);
				fonts[0].loadModules(0, 0, -1, -1);
				fonts[0].freeModuleData();
				break;

			case 11:
				loadCurrentSprite();
				break;

			case 12:
				loadSpriteSet(41, true);
				MathUtil.closePack();
				break;

			default:
				break;
			}
			// loadStep stops advancing at 14. phaseTimer has been counting since the fade ended,
			// so image 1 stays up for at least 8192 units (2 s), load time included.
			if (loadStep <= 13) {
				loadStep++;
				return;
			}
			if (phaseTimer > 8192) {
				// A stored index of 6 or more lies outside the six languages and is treated as
				// unset.
				if (languageIndex >= 6)
					languageIndex = -1;
				if (languageIndex == -1) {
					// The first two letters of the locale, upper-cased, pick the language; BR and
					// PT both map to index 5, and an unmatched prefix leaves -1.
					String locale = MathUtil.getLocale();
					String prefix = locale.substring(0, 2).toUpperCase();
					if (prefix.compareTo("EN") == 0)
						languageIndex = 0;
					if (prefix.compareTo("FR") == 0)
						languageIndex = 3;
					if (prefix.compareTo("IT") == 0)
						languageIndex = 4;
					if (prefix.compareTo("DE") == 0)
						languageIndex = 1;
					if (prefix.compareTo("ES") == 0)
						languageIndex = 2;
					if (prefix.compareTo("BR") == 0 || prefix.compareTo("PT") == 0)
						languageIndex = 5;
					if (languageIndex != -1)
						updateSoundFlag();
				}
				int nextScreen;
				// With no known language the player chooses on screen 9, starting at index 0.
				// Otherwise text bank 24 + languageIndex is loaded and loading state 10 runs with
				// 12 as its return.
				if (languageIndex == -1) {
					languageIndex = 0;
					nextScreen = 9;
				} else {
					languageText = MathUtil.getText(24 + languageIndex);
					nextScreen = 10;
				}
				setScreenWithReturn(nextScreen, 12);
				backgroundImage = null;
				return;
			}
			return;
		}

		// Prepares the loading visuals and hands over to state 11 with 4 as its return.
		case 3:
			if (MathUtil.soundState[0] == 0)
				MathUtil.stopSound(0);
			loadCurrentSprite();
			loadStatusText();
			drawHelp();
			backImage = null;
			setScreenWithReturn(11, 4);
			return;

		// Loading loop: one runLoadStep per frame under a 16-step bar; when it reports completion,
		// the link screen 6 follows.
		case 4:
			if (firstFrame) {
				MathUtil.closePack();
				unloadScreen();
				System.gc();
			}
			if (stateChanged) {
				menuSoundEnabled = false;
				enterPending = 0;
				drawHelp();
				stateChanged = false;
			}
			// The bar is drawn before the step runs, so it shows the steps completed so far.
			drawLoadingBar(88, 50, enterPending, 16);
			if (runLoadStep(enterPending))
				setScreen(6);
			else
				enterPending++;
			return;

		// Takes two frames. The first only draws and sets enterPending to 1; the second unloads
		// the screen and goes through loading state 10 back to the menu state 14.
		case 5:
			drawHelp();
			if (enterPending == 1) {
				unloadScreen();
				System.gc();
				setScreenWithReturn(10, 14);
				return;
			}
			enterPending = 1;
			return;

		case 6: {
			boolean left = inputKeys[3] < 0
					|| inputKeys[3] < 0;
			boolean right = inputKeys[4] < 0
					|| inputKeys[4] < 0;
			boolean up = inputKeys[1] < 0
					|| inputKeys[1] < 0;
			boolean down = inputKeys[2] < 0
					|| inputKeys[2] < 0;
			// The category is read before left or right is handled, so a category change is drawn
			// on the next frame, with linksDirty set for that redraw.
			byte category = linkCategories[categoryIndex];
			if (stateChanged) {
				linksDirty = true;
				stateChanged = false;
			}
			drawLinkCategory(category);
			if (linkCategoryCount > 1)
				drawCategoryArrows();
			// Left and right cycle through the categories with wrap-around and put the cursor back
			// at the top.
			if (left) {
				categoryIndex--;
				if (categoryIndex < 0)
					categoryIndex = linkCategoryCount - 1;
				linkCursor = 0;
				linksDirty = true;
			}
			if (right) {
				categoryIndex++;
				if (categoryIndex >= linkCategoryCount)
					categoryIndex = 0;
				linkCursor = 0;
				linksDirty = true;
			}
			// Only categories 2 and 3 hold lists, of gameLinkCount and extraLinkCount entries; the
			// cursor is clamped at the ends, not wrapped.
			if (category == 2 || category == 3) {
				if (down) {
					int itemCount = category == 2 ? gameLinkCount : extraLinkCount;
					if (linkCursor < itemCount - 1)
						linkCursor++;
				}
				if (up && linkCursor > 0)
					linkCursor--;
			}
			if (inputKeys[5] < 0
					|| inputKeys[14] < 0) {
				String url = null;
				// Maps category to URL index: 2 reads linkUrls[4 + gameLinks[cursor]], 3 reads
				// linkUrls[8 + extraLinks[cursor]], 4 and 5 map to entries 2 and 3, and any other
				// category uses its own number. A null entry opens nothing.
				switch (category) {
				case 2:
					url = linkUrls[4
					                 + gameLinks[linkCursor]];
					break;

				case 3:
					url = linkUrls[8
					                 + extraLinks[linkCursor]];
					break;

				case 4:
					url = linkUrls[2];
					break;

				case 5:
					url = linkUrls[3];
					break;

				default:
					url = linkUrls[category];
					break;
				}
				if (url != null) {
					selectedUrl = url;
					setScreen(7);
				}
			}
			if (inputKeys[13] < 0) {
				setScreen(5);
				return;
			}
			return;
		}

		// Confirmation for selectedUrl, drawn once. Back returns at once; select calls openUrl and
		// then breaks out of the switch into the restorePreviousScreen call at the end of the
		// method.
		case 7:
			if (stateChanged) {
				drawGradient(0, 136);
				graphics.drawImage(backgroundImage, 88, 5, 17);
				fonts[0].palette = 0;
				drawTextAlt(MathUtil.getText(25), 0, 88, 102
						- fonts[0].fontMetrics[1], 33);
				drawFrame(26, 0, 88, 102, 17);
				drawBackKey(true);
				stateChanged = false;
			}
			if (inputKeys[13] < 0)
				restorePreviousScreen();
			if (inputKeys[5] >= 0 && inputKeys[14] >= 0)
				return;
			openUrl(selectedUrl);
			break;

		// Rebuilds the offscreen buffer and reloads bank 2 one step per frame under a 4-step bar,
		// then opens language screen 9 with 16 as its return.
		case 8:
			if (firstFrame) {
				MathUtil.unloadBank();
				bufferImage = null;
				bufferGraphics = null;
				System.gc();
				enterPending = 0;
			}
			if (enterPending == 0) {
				drawHelp();
				enterPending++;
			} else if (enterPending == 1) {
				backImage = null;
				// The help image is dropped and memory collected before the full-screen buffer is
				// allocated, so the old image is released first.
				System.gc();
				bufferImage = Image.createImage(176, 204);
				bufferGraphics = bufferImage.getGraphics();
				enterPending++;
			} else if (enterPending == 2) {
				MathUtil.openPack("/3");
				MathUtil.loadBank(2);
				MathUtil.closePack();
				enterPending++;
			} else if (enterPending == 3)
				setScreenWithReturn(9, 16);
			drawLoadingBar(88, 50, enterPending, 4);
			return;

		// Language chooser: the six entries are drawn once into the buffer. Up and down wrap over
		// the six languages, and the captions for the highlighted one are drawn on every frame.
		case 9:
			if (stateChanged) {
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
				for (int row = 0; row < 6; row++)
					drawFrame(18 + row, 0, 60, 67 + 14 * row, 6);

				restoreBuffer();
				stateChanged = false;
				confirmEnabled = false;
				if (freshEntry)
					previousLanguage = languageIndex;
			}
			setPosition(60, 67 + 14 * languageIndex);
			drawTitleImage();
			drawFrame(0 + languageIndex, 0, 88, 20, 17);
			drawFrame(6 + languageIndex, 0, 175, 203, 40);
			// Coming from startup (previousState 2), the third caption and the back key are both
			// inactive; they work only when the screen is entered from elsewhere.
			if (previousState != 2)
				drawFrame(12 + languageIndex, 0, 0, 203, 36);
			drawPointer(touchX, touchY, true, 0);
			if (inputKeys[1] < 0) {
				languageIndex--;
				if (languageIndex < 0)
					languageIndex = languageIndex + 6;
			}
			if (inputKeys[2] < 0) {
				languageIndex++;
				if (languageIndex >= 6)
					languageIndex = languageIndex - 6;
			}
			// Back restores the language active on entry and confirms it, so the text bank is
			// reloaded unchanged.
			if (previousState != 2 && inputKeys[13] < 0) {
				languageIndex = previousLanguage;
				confirmEnabled = true;
			}
			if (inputKeys[5] < 0 || inputKeys[14] < 0)
				confirmEnabled = true;
			// Confirming reloads the text bank, frees the menu bank and buffer, and moves through
			// loading state 10 to nextState; sound flags are updated only on the run from startup.
			if (confirmEnabled) {
				if (previousState == 2)
					updateSoundFlag();
				cachedText = null;
				languageText = MathUtil.getText(24 + languageIndex);
				MathUtil.unloadBank();
				bufferImage = null;
				bufferGraphics = null;
				setScreenWithReturn(10, nextState);
				return;
			}
			return;

		// Loading screen used between sections. Stage 0 clears the screen or draws the help image.
		// Stage 1 loads the help sprite from pack /5 when it is absent. Stage 2 runs
		// loadNextResource once per frame under a 28-step bar.
		case 10:
			if (firstFrame) {
				loadSubStep = 0;
				MathUtil.closePack();
				freeLoadingData();
				backImage = null;
				System.gc();
				enterPending = 0;
			}
			if (enterPending == 0) {
				if (activeSprite == null) {
					setClipRect(0, 0, 176, 204);
					graphics.setColor(0);
					fillClipped(0, 0, 176, 204);
					enterPending = 1;
					return;
				}
				drawHelp();
				enterPending = 2;
				return;
			}
			if (enterPending == 1) {
				if (activeSprite == null) {
					MathUtil.openPack("/5");
					loadCurrentSprite();
					MathUtil.closePack();
				}
				drawHelp();
				loadSubStep = 0;
				enterPending++;
				return;
			}
			if (enterPending == 2) {
				// stateChanged is still set from entering this state, so the first frame of stage
				// 2 drops activeSprite and resets the load counters.
				if (stateChanged) {
					activeSprite = null;
					System.gc();
					loadStep = 0;
					loadSubStep = 0;
					stateChanged = false;
				}
				drawLoadingBar(88, 50, loadStep, 28);
				// The music follows the destination: sound 1 for results state 28, none for 12 and
				// 16, sound 0 otherwise. menuSoundEnabled is left unset only when the destination
				// is 12.
				if (loadNextResource()) {
					if (nextState == 28)
						MathUtil.playSound(1, 0, 1);
					else if (nextState != 12 && nextState != 16)
						MathUtil.playSound(0, 0, 1);
					if (nextState != 12)
						menuSoundEnabled = true;
					clearKeyStates();
					applyVolume();
					// fromLoading tells the next menu it was reached through a load; case 14
					// passes it to initMenu and then clears it.
					fromLoading = true;
					return;
				}
			}
			return;

		// Holds a static screen (drawInfo before a race, drawHelp otherwise) until sound channel 0
		// stops. After that, enterPending is 1 and loading data is freed and the volume applied on
		// every frame; this case itself makes no state change.
		case 11:
			if (nextState == 33)
				drawInfo();
			else
				drawHelp();
			if (enterPending == 1) {
				freeLoadingData();
				applyVolume();
				return;
			}
			if (!MathUtil.isPlaying(0)) {
				enterPending++;
				return;
			}
			return;

		// Sound prompt: two options 15 pixels apart below wrapped text 103. Confirming stores
		// soundEnabled as the choice of row 1, saves progress and moves on to state 13.
		case 12:
			if (stateChanged) {
				cursorRows[0] = 0;
				setPosition(48, 102 + cursorRows[0] * 15);
			}
			setClipRect(0, 0, 176, 204);
			graphics.setColor(0);
			fillClipped(0, 0, 176, 204);
			fonts[0].palette = 0;

			drawTextAlt(wrapText(MathUtil.getText(103), 0, 88), 0, 88, 72, 3);

			for (int option = 0; option < 2; option++) {
				int optionY = 102 + option * 15;
				drawFrame(100 + option, 0, 78, optionY, 6);
				if (option == cursorRows[0])
					setPositionDirect(78, optionY);
			}

			drawFooterText(105, true);
			drawPointer(touchX, touchY, true, 0);
			stateChanged = false;
			redrawLevel[0] = false;
			if (checkLineBoundary(0, 2, 1, 2, true)) {
				soundEnabled = cursorRows[0] == 1;
				saveProgress();
				MathUtil.playSound(0, 0, 1);
				menuSoundEnabled = true;
				setScreen(13);
				return;
			}
			return;

		case 13:
			if (stateChanged) {
				stateChanged = false;
			}
			if (enterPending == 0) {
				setClipRect(0, 0, 176, 204);
				graphics.drawImage(bufferImage, 0, 0, 0);
				graphics.drawImage(titleTopImage, 0, 5, 0);
				graphics.drawImage(titleCornerImage, backImage.getWidth(),
						backImage.getHeight(), 40);
				graphics.drawImage(titleBottomImage, 88, 204, 33);
				// The caption blinks with a 512 ms period: it is drawn while the low nine bits of
				// clockMillis are at most 255.
				if ((clockMillis & 0x1ffL) <= 255L)
					drawFrame(0, 0, 88, 189, 33);
				// Any key leads to the main menu, state 14.
				if (hasPendingKeys()) {
					setScreen(14);
					return;
				}
			}
			return;

		// Main menu; the cheat sequence is checked before drawing.
		case 14: {
			// The expected key is tested before hasPendingKeys, so the right key advances progress
			// and any other key resets it; completing the sequence toggles cheatsEnabled.
			if (inputKeys[cheatSequence[cheatProgress]] < 0)
				cheatProgress++;
			else if (hasPendingKeys())
				cheatProgress = 0;
			if (cheatProgress == cheatSequence.length) {
				cheatProgress = 0;
				cheatsEnabled = !cheatsEnabled;
			}
			// With cheats on, key 8 sets the maximum total score, derives the rank from it and
			// forces a redraw.
			if (cheatsEnabled && inputKeys[8] < 0) {
				totalScore = 99999999;
				playerRank = rankForScore(totalScore);
				stateChanged = true;
			}
			// Two item lists share this state, picked by usePrimaryMenu; the new-content marker is
			// drawn only with the secondary list.
			int[] items = usePrimaryMenu ? primaryMenuItems : secondaryMenuItems;
			if (stateChanged) {
				if (freshEntry)
					drawFrameFor(usePrimaryMenu ? 0 : 14);
				setPosition(0, 0 + cursorRows[0] * 14);
				stateChanged = false;
				initMenu(items.length, fromLoading);
				enterPending = 0;
				fromLoading = false;
				swapToBuffer();

				setClipRect(0, 0, 176, 204);
				drawSpinColumn(true);
				restoreBuffer();
			}
			setClipRect(0, 0, 176, 204);
			// Stage 0 plays the entry animation into the buffer. A frame of 4096 units (one
			// second) or longer is not passed to animateMenuIn. When it reports done, the side
			// panels are drawn and stage 1 begins.
			if (enterPending == 0) {
				swapToBuffer();
				if (frameDelta < 4096 && animateMenuIn(frameDelta)) {
					setClipRect(0, 0, 176, 204);
					drawSidePanels(true, true);
					enterPending++;
				}

				fonts[0].palette = 0;

				for (int row = 0; row < items.length; row++) {
					drawMenuRow(row, 67 + row * 14 - 7, 14);
					Sprite sprite;
					if (items[row] == 8)
						sprite = fonts[0];
					else
						sprite = fonts[0];
					sprite.palette = items[row] != 8 ? 0 : 1;

					drawFrame(items[row], 0, 18, 67 + row * 14, 6);
					// The width of item 8's label places the new-content marker 5 pixels to its
					// right.
					if (items[row] == 8) {
						newMarkerX = 18 + Sprite.lastTextWidth + 5;
						newMarkerY = 67 + row * 14;
					}
				}

				restoreBuffer();
				drawTitleImage();
				for (int row = 0; row < items.length; row++)
					drawLeftSymbolRow(row, 67 + row * 14);

				redrawLevel[0] = true;
			}
			// Stage 1 is interactive: the pointer follows cursorRows[0], and a confirm passes the
			// row to followLink.
			if (enterPending == 1) {
				setPositionDirect(18, 67 + cursorRows[0] * 14);
				drawTitleImage();
				drawPointer(touchX, touchY, true, 0);
				if (hasNewContent && !usePrimaryMenu)
					drawNewMarker(newMarkerX, newMarkerY);
				drawFillAt(frameDelta);
				drawReel();
				if (checkLineBoundary(0, items.length, 1, 2, true))
					followLink(cursorRows[0]);
			}
			redrawLevel[0] = false;
			return;
		}

		// Sub-dialog: when handleButtonPress(1) reports a press, followLink acts on cursorRows[1].
		case 15:
			if (handleButtonPress(1)) {
				followLink(cursorRows[1]);
				return;
			}
			return;

		// Options list. Rows 0 and 1 show their current value after the label. Row 2 leads through
		// states 11 and 8 to language screen 9, which returns here; row 3 asks for a reset on
		// screen 27.
		case 16:
			if (stateChanged) {
				if (freshEntry) {
					cursorRows[1] = 0;
					// When entered from loading state 10, the menu path is replayed through
					// followLink (2 or 3, by usePrimaryMenu) and the cursor is placed on row 2,
					// the row that led away from this menu.
					if (previousState == 10) {
						int action;
						if (usePrimaryMenu) {
							drawFrameFor(0);
							action = 2;
						} else {
							drawFrameFor(14);
							action = 3;
						}
						followLink(action);
						cursorRows[1] = 2;
					}
					fromLoading = false;
					setPosition(18, 92 + cursorRows[1] * 14);
					if (MathUtil.soundState[0] == 0)
						MathUtil.stopSound(0);
					listCount = (byte) optionItems.length;
					swapToBuffer();
					setClipRect(0, 0, 176, 204);

					drawSpinColumn(true);
					fonts[0].palette = 0;

					drawFrame(5, 0, 18, 67, 6);
					for (int row = 0; row < listCount; row++) {
						drawFrame(optionItems[row], 0, 18, 92 + row * 14, 6);
						// itemRight keeps each label's width, so the value text can be drawn right
						// after it.
						itemRight[row] = Sprite.lastTextWidth;
					}

					drawSidePanels(true, true);
					restoreBuffer();
				}

				stateChanged = false;
				redrawLevel[1] = true;
			}
			drawTitleImage();
			for (int row = 0; row < listCount; row++) {
				// Row 0 shows text 18 + soundVolume while sound is on and 22 when it is off; row 1
				// shows 43 or 44 according to metricUnits.
				int valueText = -1;
				if (row == 0)
					valueText = soundEnabled ? 18 + soundVolume : 22;
				else if (row == 1)
					valueText = metricUnits ? 43 : 44;
				if (valueText != -1) {

					drawTextBytes(MathUtil.getText(valueText), 0, 18
							+ itemRight[row], 92 + row * 14, 6);
				}
			}

			setPositionDirect(18, 92 + cursorRows[1] * 14);
			drawPointer(touchX, touchY, true, 0);
			drawFillAt(frameDelta);
			drawReel();
			// handleOptionToggle returns whether the row changed, which schedules a redraw of this
			// level.
			redrawLevel[1] = handleOptionToggle(cursorRows[1]);
			if (checkLineBoundary(1, listCount, 1, 2, true))
				if (cursorRows[1] == 2) {
					loadCurrentSprite();
					loadStatusText();
					backImage = null;
					setScreenWithReturn(11, 8);
				} else if (cursorRows[1] == 3)
					setScreen(27);
			if (inputKeys[13] < 0) {
				MathUtil.playSound(0, 0, 1);
				returnToPreviousNode();
				return;
			}
			return;

		// Help pages, turned with keys 3 and 4; an arrow appears only on a side where another page
		// exists.
		case 17:
			if (stateChanged) {
				if (freshEntry) {
					cursorRows[0] = 0;
					if (MathUtil.soundState[0] == 0)
						MathUtil.stopSound(0);
				}
				redrawLevel[0] = true;
				stateChanged = false;
				setClipRect(0, 0, 176, 204);
				confirmEnabled = false;
			}
			if (redrawLevel[0]) {
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				drawSpinColumn(false);
				sprites[40].paintFrame(graphics, 0, 88, 0, 0);
				sprites[40].paintFrame(graphics, 1, 88, 204, 0);
				fonts[0].palette = 1;
				drawFrame(6, 0, 2, 3, 20);
				fonts[0].palette = 0;
				drawSidePanels(true, true);

				drawTextAlt(wrapText(MathUtil.getText(helpPages[cursorRows[0]]), 0,
						126), 0, 88, 102, 3);

				restoreBuffer();
				redrawLevel[0] = false;
			}
			drawTitleImage();
			if (cursorRows[0] != 0)
				drawArrow(10, 97, true, 1);
			if (cursorRows[0] != helpPages.length - 1)
				drawArrow(165, 97, true, 0);
			checkLineBoundary(0, helpPages.length, 3, 4, false);
			if (inputKeys[13] < 0) {
				confirmEnabled = true;
				returnToPreviousNode();
				MathUtil.playSound(0, 0, 1);
				return;
			}
			return;

		// Credits: text banks 286 to 341 scroll up one pixel per frame through a ring of 198
		// buffer rows, eighteen lines of 11 pixels.
		case 18: {
			if (stateChanged) {
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
				sprites[40].paintFrame(graphics, 0, 88, 0, 0);
				sprites[40].paintFrame(graphics, 1, 88, 204, 0);
				fonts[0].palette = 1;
				drawFrame(7, 0, 2, 2, 20);
				drawSidePanels(true, true);
				stateChanged = false;
				if (freshEntry) {
					swapToBuffer();
					setClipRect(0, 0, 176, 204);
					graphics.setColor(0);
					fillClipped(0, 0, 176, 204);
					restoreBuffer();

					creditsScroll = -1;
					creditsTextId = 286;
					creditsOffset = 0;
					creditsText = MathUtil.getText(creditsTextId);
					if (MathUtil.soundState[0] == 0)
						MathUtil.stopSound(0);
					String version = GloftASP3.instance.getAppProperty("MIDlet-Version");
					if (version == null || version.length() == 0)
						version = "0.0.0";
					appVersionBytes = version.getBytes();
				}
			}
			// the credits scroll through the offscreen buffer one 11 pixel line at a time
			int scroll = (creditsScroll + 1) % 198;
			int line = scroll / 11;
			// A new line starts exactly when scroll reaches a multiple of 11. The next text line
			// is then rendered into buffer rows from line * 11, which are still hidden below the
			// window.
			if (creditsScroll / 11 != line) {
				// When a bank runs out, the next id is loaded, and bank 287 gets the app version
				// appended. Past 341 no text is loaded, but the id still rises once per line, so
				// reaching 361 after about twenty blank lines ends the credits.
				if (creditsOffset >= creditsText.length) {
					creditsTextId++;
					if (creditsTextId <= 341) {
						creditsText = null;
						byte[] text = MathUtil.getText(creditsTextId);
						if (creditsTextId == 287)
							text = concatBytes(text,
									appVersionBytes);
						creditsText = text;
						creditsOffset = 0;
					}
				}
				swapToBuffer();
				int lineY = line * 11;
				fillClipped(0, lineY, 176, 11);
				if (creditsTextId <= 341) {
					int lineStart;
					// Leading spaces are skipped, the line is broken to fit 166 pixels, and
					// textStart and textEnd limit drawTextBytes to that slice; the increment
					// afterwards steps over the break character.
					for (lineStart = creditsOffset; lineStart < creditsText.length && creditsText[lineStart] == 32; lineStart++) ;
					creditsOffset = findLineBreak(creditsText, 1, lineStart, 166);
					Sprite.textStart = lineStart;
					Sprite.textEnd = creditsOffset;

					drawTextBytes(creditsText, 1, 88, lineY + fonts[1].fontMetrics[1],
							17);
					Sprite.textStart = -1;
					Sprite.textEnd = -1;
					creditsOffset++;
				}
				restoreBuffer();
			}
			creditsScroll = scroll;
			// Two blits show the ring. Example: scroll 50 shows buffer rows 89 to 197 at y 16 to
			// 124, then rows 0 to 49 at y 125 to 174; rows 50 to 88 stay hidden for the lines
			// being prepared.
			if (scroll < 159) {
				setClipRect(0, 16, 176,
						159 - scroll);
				graphics.drawImage(bufferImage, 0,
						16 - scroll - 39, 0);
			}
			int visible = Math.min(scroll, 159);
			setClipRect(0, 175 - visible, 176, visible);
			graphics.drawImage(bufferImage, 0, 175 - scroll, 0);

			if (creditsTextId <= 360 && inputKeys[13] >= 0)
				return;
			appVersionBytes = null;
			returnToPreviousNode();
			MathUtil.playSound(0, 0, 1);
			return;
		}

		// City map of seven cities. A city is unlocked when playerRank reaches the rank required
		// by its first race, routeStats[city][0][2].
		case 19:
			if (stateChanged || redrawLevel[0]) {
				if (freshEntry) {
					// When entered from anywhere but menu state 14, the menu path is first
					// replayed with followLink(1).
					if (previousState != 14) {
						drawFrameFor(usePrimaryMenu ? 0 : 14);
						followLink(1);
					}
					cursorRows[0] = selection[1];
				}
				if (stateChanged) {
					quickRace = false;
					fromLoading = false;
					stateChanged = false;
					setPosition(cities[cursorRows[0]][4] + 88, cities[cursorRows[0]][5] + 0);
				}
				swapToBuffer();
				fonts[0].palette = 0;
				drawMenuScreen();
				fonts[0].palette = 1;

				drawFrame(27, 0, 2, 3, 20);
				fonts[0].palette = 0;

				drawFrame(cities[cursorRows[0]][1], 0, 120, 85, 3);
				int requiredRank = routeStats[cursorRows[0]][0][2];
				boolean unlocked;
				// An unlocked city shows two stat lines; a locked one shows a lock and the score
				// threshold of the required rank.
				if (playerRank >= requiredRank) {
					fonts[1].palette = 3;
					drawFrame(159, 1, 90, 110, 20);
					drawFrame(160, 1, 90, 135, 20);
					fonts[1].palette = 0;

					drawFrame(cities[cursorRows[0]][3], 1, 171, 119, 24);
					drawFrame(cities[cursorRows[0]][2], 1, 171, 144, 24);
					unlocked = true;
				} else {
					sprites[42].paintFrame(graphics, 10, 126, 105, 0);
					drawFrame(38, 1, 132, 139, 17);
					drawNumber(rankThresholds[requiredRank], 47, 0, 2, 132, 149, 17);
					unlocked = false;
				}
				// confirmEnabled records whether the highlighted city can be chosen;
				// drawSidePanels gets the same test.
				confirmEnabled = unlocked;
				drawProgressBar();
				drawSidePanels(true, playerRank >= requiredRank);
				redrawLevel[0] = false;
				setPositionDirect(cities[cursorRows[0]][4] + 88, cities[cursorRows[0]][5]
						+ 0 + 5);
				// listIndices collects unlocked cities that still have an unlocked race not marked
				// in seenRaces; their markers pulse on every frame with a 512 ms cycle.
				listCount = 0;

				Sprite mapSprite;
				(mapSprite = sprites[40]).paintFrame(graphics, 2, 88, 0, 0);
				for (int city = 0; city < 7; city++) {
					int cityX = 88 + cities[city][4];
					int cityY = 0 + cities[city][5];
					if (playerRank >= routeStats[city][0][2]) {
						mapSprite.paintFrame(graphics, 5, cityX, cityY, 0);
						for (int race = 0; race < routeStats[city].length; race++)
							if (playerRank >= routeStats[city][race][2]
							                     && (seenRaces[city] >> race & 1) == 0) {
								listIndices[listCount++] = (byte) city;
								break;
							}

					} else
						mapSprite.paintFrame(graphics, 4, cityX, cityY, 0);
				}

				restoreBuffer();
			}
			drawTitleImage();
			for (int entry = 0; entry < listCount; entry++) {
				int cityX = 88 + cities[listIndices[entry]][4];
				int cityY = 0 + cities[listIndices[entry]][5];
				GameState.paintPulse(sprites[40], 4, cityX, cityY,
						(int) (clockMillis & 0x1ffL), 512);
			}

			drawPointer(touchX, touchY, false, 0);
			// Moving to another city resets the race choice to 0.
			if (handleLineInput(0, 7, 3, 4) && cursorRows[0] != selection[1]) {
				selection[1] = (byte) cursorRows[0];
				selection[2] = 0;
				return;

			}
			return;

		// Race choice within the city: four slots, 43 pixels apart.
		case 20:
			if (stateChanged || redrawLevel[0]) {
				if (stateChanged) {
					// On fresh entry, each race that is unlocked but unseen gets its index in
					// newFlags and is marked seen at once, so it counts as new only on this visit.
					if (freshEntry) {
						cursorRows[0] = selection[2];
						for (int race = 0; race < routeStats[selection[1]].length; race++)
							if ((seenRaces[selection[1]] >> race & 1) != 1
									&& playerRank >= routeStats[selection[1]][race][2]) {
								newFlags[race] = (byte) race;
								seenRaces[selection[1]] |= 1 << race;
							} else
								newFlags[race] = -1;
					}
					stateChanged = false;
					setPosition(25 + 43 * cursorRows[0], 59
							+ 0 * cursorRows[0]);
				}
				swapToBuffer();
				drawMenuScreen();
				fonts[0].palette = 1;
				drawFrame(28, 0, 2, 3, 20);
				fonts[0].palette = 0;
				drawFrame(cities[selection[1]][1], 0, 120, 76, 3);
				setPositionDirect(25 + 43 * cursorRows[0], 59
						+ 0 * cursorRows[0] - 2);
				fonts[1].palette = 0;
				if (routeStats[selection[1]][cursorRows[0]] != null) {
					int type = routeStats[selection[1]][cursorRows[0]][0];
					drawFrame(raceTypes[type][0], 1, 120,
							88, 3);

					boolean unlocked;
					if (playerRank >= routeStats[selection[1]][cursorRows[0]][2]) {
						// The distance is drawn as stored with label 52, or scaled by 1000 / 914
						// with label 53, so 914 becomes 1000.
						if (metricUnits)
							drawNumber(
									routeStats[selection[1]][cursorRows[0]][3], 52, 0, 1, 120, 132,
									17);
						else
							drawNumber(
									routeStats[selection[1]][cursorRows[0]][3] * 1000 / 914, 53, 0, 1,
									120, 132, 17);
						drawFrame(37, 1, 120, 150, 17);
						// Score and medal slots are city * 4 + race; a stored medal m selects
						// frame 8 + m - 1.
						int scoreSlot = selection[1] * 4 + cursorRows[0];
						drawNumber(bestScores[scoreSlot], 47, 0, 2, 120, 160,
								17);
						int medalSlot = selection[1] * 4 + cursorRows[0];
						if (medals[medalSlot] != 0)
							sprites[40].paintFrame(graphics, 8 + medals[medalSlot] - 1,
									88, 204, 0);
						unlocked = true;
					} else {
						drawFrame(38, 1, 120, 102, 17);
						drawNumber(rankThresholds[routeStats[selection[1]][cursorRows[0]][2]], 47, 0, 2, 120, 112, 17);
						sprites[42].paintFrame(graphics, 10, 113, 135, 0);
						unlocked = false;
					}
					confirmEnabled = unlocked;
				}
				drawProgressBar();
				drawSidePanels(true, confirmEnabled);
				listCount = 4;
				int iconX = 4;
				// An unlocked slot gets its race-type icon with an overlay, frame 52 for gold and
				// 51 otherwise; listIndices keeps the index of each locked slot and -1 for
				// unlocked ones.
				for (int race = 0; race < 4; race++) {
					if (routeStats[selection[1]][race] != null
							&& playerRank >= routeStats[selection[1]][race][2]) {
						int type = routeStats[selection[1]][race][0];
						sprites[40].paintFrame(graphics, raceTypes[type][2], iconX,
								24, 0);

						sprites[40].paintFrame(graphics,
								medals[selection[1] * 4 + race] == 1 ? 52 : 51, iconX, 24,
								0);

						listIndices[race] = -1;
					} else {
						listIndices[race] = (byte) race;
					}
					iconX += 43;
				}
				restoreBuffer();
				redrawLevel[0] = false;
			}

			drawOverlayRow();
			drawPointer(touchX, touchY, false, 0);
			if (confirmEnabled) {
				// spinning outline of the selected track
				int lastX = 0, lastY = 0;
				byte[] shape = trackShapes[selection[1]][cursorRows[0]];
				// 33 points close the loop over 32 samples, since point & 0x1f wraps back to 0.
				// The angle steps 64 per point, 2048 for one turn of the sine table, and rotates
				// with clockMillis >> 7.
				for (int point = 0; point <= 32; point++) {
					int angle = (int) (clockMillis >> 7) + point << 6;
					int sample = point & 0x1f;
					// The low five bits give the radius, 0 to 31 twelfths of 4096. The upper bits,
					// sign-shifted down by 5 and less 1, give the height in steps of 512.
					int radius = ((shape[sample] & 0x1f) << 12) / 12;
					int height = (shape[sample] >> 5) - 1 << 12 >> 3;
					int pointX = radius * MathUtil.sineTable[angle & 0x7ff] >> 12;
					// Indexing at 512 - angle is a quarter turn away, giving the cosine used as
					// depth.
					int pointZ = radius * MathUtil.sineTable[512 - angle & 0x7ff] >> 12;
					int pointY = height + (pointZ >> 2);
					// Perspective: scale is 2^26 / (z + 32768), which is 2048 at depth 0; there
					// one 4096 unit maps to 16 pixels around the centre (125, 110).
					int scale = 67108864 / (pointZ + 32768);
					int screenX = 125 + (scale * pointX * 32 >> 12 >> 12);
					int screenY = 110 - (scale * pointY * 32 >> 12 >> 12);
					if (point > 0) {
						// Nearer points are brighter: at scale 2048 the factor is 2048 + 1024 =
						// 3072, 75% of the base colour, capped at 4096 for full colour.
						int shade = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) * 2048 >> 12);
						graphics.setColor((251 * shade >> 12 << 16)
								+ (210 * shade >> 12 << 8) + (45 * shade >> 12));
						// Three offset lines give the outline a thickness of two pixels.
						graphics.drawLine(lastX, lastY, screenX, screenY);
						graphics.drawLine(lastX, lastY + 1, screenX, screenY + 1);
						graphics.drawLine(lastX + 1, lastY, screenX + 1, screenY);
					}
					lastX = screenX;
					lastY = screenY;
				}

			}
			if (checkLineBoundary(enterPending, 4, 3, 4, true)) {
				selection[2] = (byte) cursorRows[0];
				// Race type 1 first asks for a wager on screen 26; other types go straight on
				// through followLink(0).
				if (routeStats[selection[1]][selection[2]][0] == 1)
					setScreen(26);
				else
					followLink(0);
			}
			if (inputKeys[13] < 0) {
				returnToPreviousNode();
				return;
			}
			return;

		// Car carousel of twelve cars, with a colour column for the current car when it is
		// unlocked.
		case 21: {
			if (stateChanged || redrawLevel[0]) {
				if (stateChanged) {
					if (freshEntry) {
						cursorRows[0] = selection[0];
						// newFlags marks cars missing from seenCars on entry; a car joins seenCars
						// once it is shown unlocked, but the flags stay fixed for this visit.
						for (int car = 0; car < 12; car++)
							if ((seenCars >> car & 1) == 1)
								newFlags[car] = 0;
							else
								newFlags[car] = 1;
					}
					scrollSteps = 0;
					redrawLevel[0] = true;
				}
				if (redrawLevel[0]) {
					carouselMoving = true;
					// scrollSteps is the cursor move just applied. Subtracting 600 per step keeps
					// the previously shown car on screen, so the carousel then slides toward the
					// new one.
					swipeOffset -= 600 * scrollSteps;
					cursorRows[1] = carParts[cursorRows[0]][0];
					redrawLevel[1] = false;
					listCount = 0;
					// listCount becomes the number of leading colours whose rank in
					// upgradeRankRequired[0] the player has reached, at most the car's colour
					// count.
					for (; listCount < carColors[cursorRows[0]].length
					     && playerRank >= upgradeRankRequired[0][listCount]; listCount++) ;
				}
				boolean unlocked = playerRank >= cars[cursorRows[0]][1];
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				drawMenuScreen();
				fonts[0].palette = 1;
				drawFrame(31, 0, 2, 3, 20);
				for (int car = 0; car < 12; car++) {
					int dotFrame = car == cursorRows[0] ? 13
							: playerRank < cars[car][1] ? 14 : 12;
					sprites[40].paintFrame(graphics, dotFrame, 64 + 4 * car,
							20, 0);
				}

				sprites[42].paintFrame(graphics, cars[cursorRows[0]][4], 125, 87, 0);
				fonts[1].palette = 0;

				drawTextAlt(
						wrapText(
								concatBytes(MathUtil.getText(cars[cursorRows[0]][2]),
										MathUtil.getText(cars[cursorRows[0]][3])),
								1, 100), 1, 125, 110, 3);
				if (unlocked) {
					fonts[1].palette = 3;
					drawFrame(138, 1, 125, 123, 24);
					drawFrame(139, 1, 125, 133, 24);
					drawFrame(135, 1, 125, 143, 24);
					drawFrame(134, 1, 125, 153, 24);
					fonts[1].palette = 0;
					drawNumber(carStats[cursorRows[0]][4], 48, 0, 1, 125 + fonts[1].fontMetrics[3],
							123, 20);
					drawNumber(carStats[cursorRows[0]][5], 49, 0, 1, 125 + fonts[1].fontMetrics[3],
							133, 20);
					drawNumber(carStats[cursorRows[0]][1], 45, 1, 1, 125 + fonts[1].fontMetrics[3],
							143, 20);
					if (metricUnits)
						drawNumber(carStats[cursorRows[0]][0], 43,
								0, 1, 125 + fonts[1].fontMetrics[3], 153, 20);
					else
						drawNumber(carStats[cursorRows[0]][0] * 1000 / 1609,
								44, 0, 1, 125 + fonts[1].fontMetrics[3], 153, 20);
				} else {
					sprites[42].paintFrame(graphics, 10, 120, 120, 0);
					drawFrame(38, 1, 125, 139, 17);
					drawNumber(rankThresholds[cars[cursorRows[0]][1]], 47, 0, 2, 125, 152, 17);
				}
				drawProgressBar();
				drawSidePanels(true, unlocked);
				graphics.setColor(0);

				fillClipped(0, 29, 176, 41);

				sprites[40].paintFrame(graphics, 11, 88, 0, 0);
				restoreBuffer();
				setClipRect(0, 0, 176, 204);
				confirmEnabled = unlocked;
				redrawLevel[0] = false;
				redrawLevel[1] = false;
				stateChanged = false;
			}
			// A colour change stores the new part 0 and reloads the car's sprite.
			if (redrawLevel[1]) {
				clearSpriteCache(cursorRows[0]);
				carParts[cursorRows[0]][0] = (byte) cursorRows[1];
				ensureSpriteLoaded(cursorRows[0], cursorRows[1]);
				redrawLevel[1] = false;
			}
			// the carousel offset is in 600 units per car
			int carStep = 0, slideX = 0;
			// Example: swipeOffset 450 gives carStep (450 + 300) / 600 = 1 and slideX 750 % 600 -
			// 300 = -150, so car cursor + 1 is drawn 150 pixels right of centre; -450 gives step
			// -1 and slideX 150.
			if (swipeOffset > 0) {
				carStep = (swipeOffset + 300) / 600;
				slideX = (swipeOffset + 300) % 600 - 300;
			} else if (swipeOffset < 0) {
				carStep = (swipeOffset - 300) / 600;
				slideX = (swipeOffset - 300) % 600 + 300;
			}
			int shownCar;
			if ((shownCar = cursorRows[0] + carStep) < 0)
				shownCar += 12;
			if (shownCar >= 12)
				shownCar -= 12;
			int neighbour;
			// The car beyond the shown one, in the direction of the offset, is passed to
			// clearSpriteCache.
			if (swipeOffset > 0) {
				if ((neighbour = shownCar + 1) >= 12)
					neighbour -= 12;
				clearSpriteCache(neighbour);
			} else if (swipeOffset < 0) {
				if ((neighbour = shownCar - 1) < 0)
					neighbour += 12;
				clearSpriteCache(neighbour);
			}
			if (!ensureSpriteLoaded(shownCar,
					carParts[shownCar][0])) {
				// The offset decays only on frames where ensureSpriteLoaded returns false for the
				// shown car, at 900 units per second (1.5 cars). A step larger than what is left
				// snaps it to 0 and stops the movement.
				int step = frameDelta * 900 >> 12;
				if (swipeOffset < 0)
					swipeOffset = swipeOffset > -step ? 0 : swipeOffset + step;
				else if (swipeOffset > 0)
					swipeOffset = swipeOffset < step ? 0 : swipeOffset - step;
				if (swipeOffset == 0)
					carouselMoving = false;
			}
			drawTitleImage();

			sprites[40].paintFrame(graphics, 15, 88 - slideX, 0, 0);
			if (playerRank >= cars[shownCar][1])
				seenCars |= 1 << shownCar;

			drawCardSprite(shownCar,
					carParts[shownCar], -slideX + 88, 50, 0);
			if (!carouselMoving) {
				if (confirmEnabled) {
					for (int color = 0; color < listCount; color++) {
						graphics.setColor(carColors[cursorRows[0]][color]);

						fillClipped(159 + color * 0,
								32 + color * 10, 5, 5);
						graphics.setColor(9914122);
						graphics.drawRect(159 + color * 0 - 2,
								32 + color * 10 - 2, 8, 8);
					}

				}
				drawArrow(30, 45, true, 1);
				drawArrow(145, 45, true, 0);
				if (confirmEnabled) {
					if (newFlags[cursorRows[0]] == 1)
						drawNewMarker(7, 64);

					int pulse;
					// Triangle pulse: bits 2 to 10 of the clock give 0 to 511 over about 2 s,
					// folded so it rises and falls between 0 and 255.
					if ((pulse = (int) ((clockMillis & 0x7fcL) >> 2)) > 255)
						pulse = 511 - pulse;
					int frameColor = blendColor(16777215, 4210760, pulse);
					graphics.setColor(frameColor);

					graphics.drawRect(159 + cursorRows[1] * 0 - 2,
							32 + cursorRows[1] * 10 - 2, 8, 8);
				}
			}
			// Input waits until the carousel has stopped; the colour rows respond only when the
			// car is unlocked.
			if (!carouselMoving) {
				if (confirmEnabled)
					checkLineBoundary(1, listCount, 1, 2, true);
				if (handleLineInput(0, 12, 3, 4)) {
					selection[0] = (byte) cursorRows[0];
					return;
				}
			}
			return;
		}

		// Upgrade list for the chosen car. Rows 0 to 15 are parts and open option list 23; row 16
		// starts the race through state 32.
		case 22:
			if (stateChanged) {
				// The slot is reloaded on fresh entry, except when coming back from option list
				// 23, which has already saved or reloaded it.
				if (previousState != 23 && freshEntry) {
					cursorRows[0] = 0;
					loadSlot(selection[0]);
				}
				redrawLevel[0] = true;
				stateChanged = false;
				// For each part, newFlags counts the options that are unlocked by rank, allowed by
				// the car's mask and not yet seen.
				for (int part = 0; part < 16; part++) {
					newFlags[part] = 0;
					for (int option = 0; option < upgradeOptionCounts[part]; option++)
						if (playerRank >= upgradeRankRequired[part][option]
						                 && (carUpgradeMask[selection[0]][part] >> option & 1) == 1
						                 && (seenUpgrades[part] >> option & 1) != 1)
							newFlags[part]++;
				}
			}
			// The preview turns 24 angle units per step of scrollSteps.
			carAngle += scrollSteps * 24;
			if (redrawLevel[0]) {
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				scrollReel(-21);
				sprites[40].paintFrame(graphics, 0, 88, 0, 0);
				sprites[40].paintFrame(graphics, 1, 88, 204, 0);
				drawCardSprite(selection[0], previewParts, 88, 38,
						0);

				sprites[42].paintFrame(graphics, cars[selection[0]][4], 144, 14, 0);
				fonts[0].palette = 1;
				drawFrame(12, 0, 2, 3, 20);

				drawFrame(cars[selection[0]][3], 0, 18, 68, 36);
				// Row 16 uses description 158; rows other than 0 and 16 also show the name of the
				// fitted option.
				int description = cursorRows[0] == 16 ? 158 : upgradeDescriptions[cursorRows[0]];
				fonts[0].palette = 0;

				drawTextBytes(wrapText(MathUtil.getText(description), 0,
						100), 0, 2, 128, 36);
				if (cursorRows[0] != 16 && cursorRows[0] != 0) {
					int optionName = upgradeOptionNames[cursorRows[0]][carParts[selection[0]][cursorRows[0]]];
					fonts[1].palette = 3;
					drawFrame(optionName, 1, 2, 130, 20);
				}
				drawProgressBar();
				drawSidePanels(true, true);
				drawBanner();
				restoreBuffer();

				setPosition(25, 90);
				redrawLevel[enterPending] = true;
				redrawLevel[0] = false;
			}
			drawTitleImage();
			drawSpinColumn2(true);
			drawPointer(touchX, touchY, false, 0);
			if (checkLineBoundary(0, 17, 3, 4, true))
				setScreen(cursorRows[0] == 16 ? 32 : 23);
			if (inputKeys[13] < 0) {
				returnToPreviousNode();
				return;
			}
			return;

		// Option list for part cursorRows[0]. Part 0 is the colour and shows swatches
		// (enterPending 1) instead of names.
		case 23: {
			if (stateChanged) {
				stateChanged = false;
				redrawLevel[1] = true;
				enterPending = cursorRows[0] == 0 ? (byte) 1 : (byte) 0;
				if (freshEntry)
					cursorRows[1] = 0;
				listCount = 0;
				// Only options allowed by both the car's mask and the player's rank are listed; on
				// fresh entry the cursor starts on the fitted option.
				for (int option = 0; option < upgradeOptionCounts[cursorRows[0]]; option++)
					if ((carUpgradeMask[selection[0]][cursorRows[0]] >> option & 1) == 1
							&& upgradeRankRequired[cursorRows[0]][option] <= playerRank) {
						listIndices[listCount] = (byte) option;
						if (freshEntry && option == carParts[selection[0]][cursorRows[0]])
							cursorRows[1] = listCount;
						listCount++;
					}

				// Colour lists are capped at the car's colour count.
				if (enterPending == 1 && listCount > carColors[selection[0]].length)
					listCount = (byte) carColors[selection[0]].length;
				// On fresh entry, unseen options are marked seen and flagged new for this visit
				// only.
				if (freshEntry)
					for (int entry = 0; entry < listCount; entry++)
						if ((seenUpgrades[cursorRows[0]] >> listIndices[entry] & 1) != 1) {
							seenUpgrades[cursorRows[0]] |= 1 << listIndices[entry];
							newFlags[entry] = 1;
						} else
							newFlags[entry] = 0;

			}
			// show up to four options around the cursor
			int first;
			// Shows a window of at most four rows around the cursor. Example: 6 options with the
			// cursor on 5 give first 3 and last 7; 7 exceeds 6, so first becomes 2 and last 6.
			// With fewer than four options first is 0.
			if ((first = cursorRows[1] - 2) < 0 || 4 > listCount
					&& (first = listCount - 4) < 0) {
				first = 0;
			}
			int last;
			if ((last = first + 4) > listCount) {
				if ((first -= last - listCount) < 0)
					first = 0;
				last = listCount;
			}
			if (redrawLevel[1]) {
				// The preview follows the cursor; the car sprite is reloaded only for colour
				// changes.
				if (previewParts[cursorRows[0]] != listIndices[cursorRows[1]]) {
					if (enterPending == 1)
						clearSpriteCache(selection[0]);
					previewParts[cursorRows[0]] = listIndices[cursorRows[1]];
					if (enterPending == 1)
						ensureSpriteLoaded(selection[0],
								previewParts[cursorRows[0]]);
				}
				swapToBuffer();
				drawBanner();
				drawCardSprite(selection[0], previewParts, 88, 38,
						0);

				graphics.setColor(0);

				fillClipped(83, 130, 91, 57);
				graphics.setColor(15914496);
				graphics.drawRect(83, 130, 91, 57);
				for (int row = first; row < last; row++) {
					if (row == cursorRows[1])
						setPositionDirect(85, 141 + (row - first) * 9 + 4);
					if (enterPending == 0) {
						Sprite font;
						if (listIndices[row] == carParts[selection[0]][cursorRows[0]])
							font = fonts[1];
						else
							font = fonts[1];
						// The fitted option is drawn with palette 0 and the others with palette 3.
						font.palette = listIndices[row] != carParts[selection[0]][cursorRows[0]] ? 3
								: 0;

						drawFrame(upgradeOptionNames[cursorRows[0]][listIndices[row]], 1, 85,
								141 + (row - first) * 9, 20);

						// itemRight is the label's right edge plus 2 when that is at most 158,
						// else 158; it positions the new-option glow.
						if ((itemRight[row] = 85 + Sprite.lastTextWidth
								+ 2) <= 158)
							continue;
					} else {

						graphics.setColor(carColors[selection[0]][listIndices[row]]);
						fillClipped(85, 141 + (row - first) * 9,
								87, 7);

						graphics.setColor(listIndices[row] == carParts[selection[0]][cursorRows[0]] ? 16777215
								: 0);
						graphics.drawRect(85, 141 + (row - first) * 9,
								87, 7);
					}
					itemRight[row] = 158;
				}

				restoreBuffer();
				redrawLevel[1] = false;
			}
			drawTitleImage();
			drawSpinColumn2(false);
			if (first != 0)
				drawArrow(123, 133, false, 0);
			if (last != listCount)
				drawArrow(123, 185, false, 2);
			for (int row = first; row < last; row++)
				if (newFlags[row] == 1)
					drawSymbolGlow(itemRight[row],
							140 + ((row - first) * 9 + 4));
			drawPointer(touchX, touchY, true, 0);
			// Confirm saves the slot and returns. Back reloads the slot, discarding the preview,
			// and breaks out of the switch into restorePreviousScreen.
			if (checkLineBoundary(1, listCount, 1, 2, false)) {
				saveSlot(selection[0]);
				restorePreviousScreen();
			}
			if (inputKeys[13] < 0) {
				loadSlot(selection[0]);
				break;
			}
			return;
		}

		// Partner choice among three. listIndices holds -2 for a newly unlocked partner (marked
		// seen here), -1 for one unlocked before, and its own index for a locked one.
		case 24:
			if (stateChanged) {
				if (freshEntry) {
					cursorRows[0] = selection[4] >= 0 ? selection[4] : 0;
					listCount = 3;
					for (int partner = 0; partner < 3; partner++)
						if (playerRank >= partners[partner][3]) {
							if ((seenPartners >> partner & 1) == 0) {
								listIndices[partner] = -2;
								seenPartners |= 1 << partner;
							} else {
								listIndices[partner] = -1;
							}
						} else {
							listIndices[partner] = (byte) partner;
						}
				}
				setPosition(35 + cursorRows[0] * 53, 64 + cursorRows[0] * 0);
				stateChanged = false;
				redrawLevel[0] = true;
			}
			if (redrawLevel[0]) {
				// An unlocked partner shows its description and portrait; a locked one shows the
				// lock and the score threshold.
				confirmEnabled = playerRank >= partners[cursorRows[0]][3];
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);

				fillClipped(0, 0, 176, 204);
				if (confirmEnabled) {
					drawTextAlt(
							wrapText(MathUtil.getText(partners[cursorRows[0]][2]),
									1, 101), 1, 10, 108, 20);
					sprites[partners[cursorRows[0]][0]].paintFrame(graphics, 0, 176, 190, 1);
				} else {
					sprites[42].paintFrame(graphics, 10, 32, 102, 0);
					drawFrame(38, 1, 38, 132, 17);
					drawNumber(rankThresholds[partners[cursorRows[0]][3]], 47, 0, 2, 38, 147,
							17);
				}
				sprites[40].paintFrame(graphics, 0, 88, 0, 0);
				sprites[40].paintFrame(graphics, 1, 88, 204, 0);
				fonts[0].palette = 1;
				drawFrame(11, 0, 2, 3, 20);
				setPositionDirect(35 + cursorRows[0] * 53, 64 + cursorRows[0] * 0);
				fonts[0].palette = 0;
				drawFrame(partners[cursorRows[0]][1], 0, 10, 84, 20);
				drawProgressBar();
				drawSidePanels(true, confirmEnabled);
				int iconX = 14;
				for (int partner = 0; partner < 3; partner++) {
					if (listIndices[partner] < 0) {
						sprites[partners[partner][0]].paintFrame(graphics, 1, iconX, 32, 0);
						sprites[40].paintFrame(graphics, 51, iconX, 32, 0);
					}
					iconX += 53;
				}

				restoreBuffer();
				redrawLevel[0] = false;
			}
			drawTitleImage();
			for (int partner = 0; partner < listCount; partner++) {
				int iconX = 14 + partner * 53;
				int iconY = 32 + partner * 0;
				if (listIndices[partner] == -2)
					drawNewMarker(iconX + 21, iconY);
				else if (listIndices[partner] >= 0) {

					sprites[40].paintAnimFrame(graphics, 5, frameCount & 1, iconX, iconY,
							0);

					sprites[40].paintFrame(graphics, 51, iconX, iconY, 0);
				}
			}
			drawPointer(touchX, touchY, false, 0);
			// selection[4] takes the cursor whenever handleLineInput reports true.
			if (handleLineInput(0, 3, 3, 4)) {
				selection[4] = (byte) cursorRows[0];
				return;
			}
			return;

		// Race setup hub: a list of actions plus a summary of car, city, race type and partner;
		// glows mark rows 1 and 2 when new upgrades or new partners exist.
		case 25:
			if (stateChanged || redrawLevel[0]) {
				if (stateChanged) {
					if (freshEntry)
						cursorRows[0] = 0;
					setPosition(11, 33 + 11 * cursorRows[0]);
					hasNewPartner = false;
					for (int partner = 0; partner < 3; partner++)
						if (playerRank >= partners[partner][3]
						                 && (seenPartners >> partner & 1) != 1)
							hasNewPartner = true;

					// hasNewUpgrade checks every part and option against rank, seenUpgrades and
					// the car's mask, the same test as the per-part count in state 22.
					hasNewUpgrade = false;
					for (int part = 0; part < 16; part++)
						for (int option = 0; option < upgradeOptionCounts[part]; option++)
							if (playerRank >= upgradeRankRequired[part][option]
							                 && (seenUpgrades[part] >> option & 1) != 1
							                 && (carUpgradeMask[selection[0]][part] >> option & 1) == 1)
								hasNewUpgrade = true;

				}
				stateChanged = false;
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				scrollReel(41);
				sprites[40].paintFrame(graphics, 0, 88, 0, 0);
				sprites[40].paintFrame(graphics, 1, 88, 204, 0);
				sprites[40].paintFrame(graphics, 16, 88, 204, 0);
				graphics.setColor(10256989);

				fillClipped(0, 134, 176, 41);
				drawCardSprite(selection[0], carParts[selection[0]], 52, 108, 1);

				if (selection[4] >= 0)
					sprites[partners[selection[4]][0]].paintFrame(graphics, 0, 176,
							133, 1);
				fonts[0].palette = 1;
				drawFrame(29, 0, 2, 3, 20);
				fonts[0].palette = 0;
				for (int item = 0; item < raceMenuItems.length; item++) {
					drawFrame(raceMenuItems[item], 0, 11, 33 + item * 11, 6);
					if (item == cursorRows[0])
						setPositionDirect(11, 33 + item * 11);
					itemRight[item] = 11 + Sprite.lastTextWidth;
				}

				fonts[0].palette = 1;
				drawFrame(30, 0, 2, 127, 20);
				fonts[1].palette = 3;
				drawFrame(39, 1, 10, 139, 20);
				drawFrame(40, 1, 10, 148, 20);
				drawFrame(41, 1, 10, 157, 20);
				if (selection[4] >= 0)
					drawFrame(42, 1, 10, 166, 20);
				fonts[1].palette = 0;
				drawFrame(cars[selection[0]][3], 1, 166, 139, 24);
				drawFrame(cities[selection[1]][1], 1, 166, 148, 24);
				int type = routeStats[selection[1]][selection[2]][0];
				drawFrame(raceTypes[type][0], 1, 166, 157, 24);
				if (selection[4] >= 0)
					drawFrame(partners[selection[4]][1], 1, 166, 166, 24);
				drawProgressBar();
				drawSidePanels(true, true);
				restoreBuffer();
				redrawLevel[0] = false;
			}
			drawTitleImage();
			if (hasNewUpgrade)
				drawSymbolGlow(itemRight[1], 44);
			if (hasNewPartner)
				drawSymbolGlow(itemRight[2], 55);
			drawPointer(touchX, touchY, true, 0);
			if (checkLineBoundary(0, raceMenuItems.length, 1, 2, true))
				followLink(cursorRows[0]);
			if (inputKeys[13] < 0) {
				returnToPreviousNode();
				return;
			}
			return;

		// Wager choice for race type 1, stored in selection[3]. A won race later pays
		// wagerAmounts[selection[3]] and gives medal result 2 - selection[3].
		case 26:
			if (stateChanged) {
				if (freshEntry)
					cursorRows[1] = 0;
				setPosition(106, 122 + 14 * cursorRows[0]);
				stateChanged = false;
				redrawLevel[1] = true;
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				graphics.setColor(0);
				fillClipped(85, 81, 88, 80);
				graphics.setColor(15822871);
				graphics.drawRect(85, 81, 88, 80);
				fonts[0].palette = 0;
				drawTextBytes(wrapText(MathUtil.getText(74), 0, 85),
						0, 126, 89, 17);
				fonts[0].palette = 1;
				for (int wager = 0; wager < wagerAmounts.length; wager++)
					drawNumber(wagerAmounts[wager], 47, 0, 2, 106, 122
							+ wager * 14, 6);

				restoreBuffer();
			}
			setPositionDirect(106, 122 + cursorRows[1] * 14);
			drawOverlayRow();
			drawPointer(touchX, touchY, true, 0);
			redrawLevel[1] = false;
			if (checkLineBoundary(1, wagerAmounts.length, 1, 2, true)) {
				selection[3] = (byte) cursorRows[1];
				followLink(0);
			}
			// Back returns to the race choice in state 20.
			if (inputKeys[13] < 0) {
				setScreen(20);
				return;
			}
			return;

		// Reset dialog: row 1 resets progress, updates the sound flag and writes both stores;
		// either answer returns to options state 16.
		case 27:
			if (handleButtonPress(2)) {
				if (cursorRows[2] == 1) {
					resetState();
					updateSoundFlag();
					persistState(true);
					saveProgress();
				}
				setScreen(16);
				return;
			}
			return;

		// Race results in stages: stage 0 reveals one result row per second with a count-up, stage
		// 1 lists what the new rank unlocked, and stages 2 to 4 restart the music.
		case 28: {
			if (stateChanged) {
				setClipRect(0, 0, 176, 204);
				if (freshEntry) {
					listCount = -1;
					enterPending = 0;
					redrawLevel[0] = true;
					stats[19] = 0;
					stats[21] = 0;
					stats[18] = 0;
					stats[20] = 0;
					// count what the ranks gained in this race unlocked
					int previousRank = rankForScore(totalScore - stats[16]);
					for (int rank = previousRank + 1; rank <= playerRank; rank++) {
						for (int car = 0; car < 12; car++)
							if (cars[car][1] == rank)
								stats[19]++;

						for (int partner = 0; partner < 3; partner++)
							if (partners[partner][3] == rank)
								stats[21]++;

						for (int city = 0; city < 7; city++)
							for (int race = 0; race < routeStats[city].length; race++)
								if (routeStats[city][race][2] == rank)
									stats[18]++;

						for (int part = 0; part < 16; part++)
							for (int option = 0; option < upgradeOptionCounts[part]; option++)
								if (upgradeRankRequired[part][option] == rank)
									stats[20]++;

					}

					setupScroll(16, 175, 22528);
					boolean allMedals = true;
					boolean allGold = true;
					// 28 medal slots: seven cities of four races each.
					for (int slot = 0; slot < 28; slot++) {
						allMedals = allMedals && medals[slot] != 0;
						allGold = allGold && medals[slot] == 1;
					}

					// Full completion (all gold at the top rank) shows state 30 once and sets both
					// bonus bits, so state 29 never follows it. All medals of any colour show
					// state 29 once. Otherwise the results lead to menu 14 after a quick race and
					// to map 19 after any other race.
					boolean fullCompletion = allGold && playerRank >= rankThresholds.length - 1;
					nextState = -1;
					if (fullCompletion) {
						if ((bonusUnlocks & 2) == 0) {
							nextState = 30;
							bonusUnlocks |= 3;
						}
					} else if (allMedals && (bonusUnlocks & 1) == 0) {
						nextState = 29;
						bonusUnlocks |= 1;
					}
					if (nextState == -1)
						nextState = quickRace ? 14 : 19;
				}
				stateChanged = false;
			}
			if (redrawLevel[0]) {
				swapToBuffer();
				setClipRect(0, 0, 176, 204);
				drawSpinColumn(false);
				sprites[40].paintFrame(graphics, 0, 88, 0, 0);
				sprites[40].paintFrame(graphics, 1, 88, 204, 0);
				drawFooterText(106, true);
				fonts[0].palette = 1;
				drawFrame(81, 0, 2, 3, 20);
				drawProgressBar();
				if (enterPending >= 1) {
					int textId = 92;
					int font = 0;
					int textX = 88;
					int textY = 19;
					int anchor = 17;
					if (listCount > 0) {
						fonts[0].palette = 0;

					} else {
						textId = 97;
						font = 0;
						textX = 88;
						textY = 45;
						anchor = 5;
						fonts[0].palette = 0;

					}
					drawFrame(textId, font, textX, textY, anchor);
					drawFrame(91, 0, 88, 125, 24);
					drawNumber(stats[16], 47, 0, 2, 88, 125, 20);
				}
				restoreBuffer();
				resultsTimer = 0;
				redrawLevel[0] = false;
			}
			resultsTimer += frameDelta;
			// row counts whole seconds since the rows began, at 4096 units per second.
			int row = resultsTimer / 4096;
			if (enterPending < 2)
				updateParticles(frameDelta);
			if (enterPending == 0) {
				if (row < resultRows.length && listCount != row) {
					listCount = (byte) row;
					// For race type 3, the row showing text 89 is skipped and left blank.
					if (raceType != 3 || resultRows[row][0] != 89) {
						swapToBuffer();
						listCount = (byte) row;

						fonts[0].palette = 0;

						drawFrame(resultRows[row][0], 0, 10,
								21 + row * 17, 20);

						if (resultRows[row][1] > 0) {
							int valueX = 10 + Sprite.lastTextWidth + fonts[0].fontMetrics[3];
							fonts[0].palette = 1;
							drawFrame(51, 0, valueX, 21 + row * 17, 20);
							drawNumber(stats[resultRows[row][1]], -1, 0, 0, valueX + Sprite.lastTextWidth + fonts[0].fontMetrics[3],
									21 + row * 17, 20);
						}
						// countUpTimer runs for half a second and the number rises linearly; with
						// 1024 units left it shows half the value. The final value is then written
						// into the buffer.
						countUpTimer = 2048;
						restoreBuffer();
					}
				}
				setClipRect(0, 0, 176, 204);
				drawTitleImage();
				int value;
				if (countUpTimer > 0) {
					countUpTimer -= frameDelta;
					if (countUpTimer <= 0) {
						value = stats[resultRows[listCount][2]];
						swapToBuffer();
						drawNumber(value, 47, 0, 2, 166,
								21 + listCount * 17, 24);
						restoreBuffer();
					} else {
						value = (2048 - countUpTimer) * stats[resultRows[row][2]]
								/ 2048;
					}
					drawNumber(value, 47, 0, 2, 166,
							21 + listCount * 17, 24);
				}
				// Select, or a time limit two seconds after the last row, moves to the unlock
				// list, which keeps only non-zero counts in the order cars, partners, races,
				// upgrades.
				if (inputKeys[5] < 0
						|| inputKeys[14] < 0
						|| row >= resultRows.length + 2) {
					listCount = 0;
					if (stats[19] > 0) {
						listIndices[listCount] = 19;
						listCount++;
					}
					if (stats[21] > 0) {
						listIndices[listCount] = 21;
						listCount++;
					}
					if (stats[18] > 0) {
						listIndices[listCount] = 18;
						listCount++;
					}
					if (stats[20] > 0) {
						listIndices[listCount] = 20;
						listCount++;
					}
					enterPending = 1;
					redrawLevel[0] = true;
				}
			} else if (enterPending == 1) {
				// Each second one unlock line is drawn into the buffer and its entry set to -1,
				// which also gives it a new marker; text 93 + id - 18 picks the caption for ids 18
				// to 21.
				if (row < listCount && listIndices[row] != -1) {
					swapToBuffer();

					fonts[0].palette = 0;

					drawNumber(stats[listIndices[row]], -1, 0, 0, 30,
							45 + row * 20, 20);
					drawFrame(93 + listIndices[row] - 18, 0, 30 + Sprite.lastTextWidth + fonts[0].fontMetrics[3],
							45 + row * 20, 20);
					listIndices[row] = -1;
					restoreBuffer();
				}
				drawTitleImage();
				setClipRect(0, 0, 176, 204);
				for (int entry = 0; entry < listCount; entry++)
					if (listIndices[entry] == -1)
						drawNewMarker(10, 45 + entry * 20);

				if (row >= listCount) {
					// The caption blinks, 16 frames on and 16 off.
					if ((frameCount >> 4 & 1) == 0) {
						fonts[1].palette = 0;
						drawFrame(0, 1, 88, 150, 17);
					}
					if (hasPendingKeys())
						enterPending = 2;
				}
				if (inputKeys[5] < 0
						|| inputKeys[14] < 0)
					enterPending = 2;
			} else if (enterPending == 2) {
				// Stages 2 and 3 resume sound and then start sound 0 on separate frames; later
				// frames apply the volume.
				MathUtil.resumeSound(0, 0);
				enterPending++;
			} else if (enterPending == 3) {
				MathUtil.playSound(0, 0, 1);
				enterPending++;
			} else
				applyVolume();
			drawParticles();
			return;
		}

		// Reward screens for all medals (state 29) and full completion (state 30), each with its
		// own text.
		case 29:
			runLevelFrame(98, frameDelta);
			return;

		case 30:
			runLevelFrame(99, frameDelta);
			return;

		// Quick race: picks a random unlocked city and goes straight to race setup in state 32.
		case 31: {
			quickRace = true;
			listCount = 0;
			for (int city = 0; city < 7; city++)
				if (routeStats[city][0][2] <= playerRank) {
					listIndices[city] = 1;
					listCount++;
				} else {
					listIndices[city] = 0;
				}

			// pick a random unlocked city
			int remaining = MathUtil.randomInt(0, listCount) + 1;
			int index = 0;
			for (; remaining > 0; index++)
				if (listIndices[index] == 1)
					remaining--;

			quickRaceCity = (byte) (index - 1);
			setScreen(32);
			return;
		}

		// Sets up the chosen race; a quick race always uses race 0 of its city. Sound 7 is started
		// when channel 0 is idle.
		case 32: {
			int city = quickRace ? quickRaceCity : (int) selection[1];
			byte race = quickRace ? (byte) 0 : selection[2];
			if (MathUtil.soundState[0] == 0 || !MathUtil.isPlaying(0)) {
				MathUtil.stopSound(0);
				MathUtil.playSound(7, 0, 1);
			}
			// selection[5] cycles 0, 1, 2 from race to race and picks the race music 2 +
			// selection[5] played later.
			selection[5] = (byte) ((selection[5] + 1) % 3);
			raceType = routeStats[city][race][0];
			cityNameText = MathUtil.getText(cities[city][1]);
			goalGold = routeStats[city][race][6];
			goalSilver = routeStats[city][race][7];
			goalBronze = routeStats[city][race][8];
			raceDescription = MathUtil.getText(raceTypes[raceType][3]);
			raceSetting = routeStats[city][race][5];
			// Race type 0 takes its intro text at random from texts 75 to 81; other types reuse
			// their description text.
			int introText = raceType == 0 ? MathUtil.randomInt(75, 81)
			                         : raceTypes[raceType][3];
			raceIntroText = wrapText(MathUtil.getText(introText), 0, 132);
			loadCurrentSprite();
			loadStatusText();
			drawInfo();
			loadSubStep = 0;
			setScreenWithReturn(11, 33);
			return;
		}

		// Race loading. It frees menu data and loads and tints image 30 (skipped while backImage
		// is still held). It then runs one loadRaceResource per frame under a 28-step bar and ends
		// in intro state 43.
		case 33:
			if (firstFrame) {
				enterPending = 0;
				loadSubStep = 0;
				MathUtil.closePack();
				unloadRace();
				System.gc();
				backImage = null;
			}
			if (enterPending == 0) {
				// An image still held from before skips straight to the stage that draws it.
				if (loadSubStep == 0 && backImage != null)
					loadSubStep = 3;
				graphics.setColor(0);
				fillClipped(0, 0, 176, 204);
				if (loadSubStep == 0) {
					MathUtil.openPack("/4");
					loadSubStep++;
					return;

				}
				if (loadSubStep == 1) {
					backImage = MathUtil.loadImage(30);
					MathUtil.closePack();
					System.gc();
					loadSubStep++;
					return;

				}
				if (loadSubStep == 2) {
					// copy into a mutable image so it can be tinted
					Image image;
					(image = Image.createImage(
							backImage.getWidth(),
							backImage.getHeight()))
							.getGraphics().drawImage(backImage, 0, 0, 0);

					backImage = null;
					System.gc();
					backImage = image;
					tintImage(backImage, 1760, 1216, 624);
					loadSubStep++;
					return;

				}
				if (loadSubStep == 3) {
					drawInfo();
					enterPending++;
					loadSubStep = 0;
					return;

				}
				return;
			}
			// stateChanged is still set from entry, so the first loading frame drops the image and
			// resets the counters.
			if (stateChanged) {
				backImage = null;
				System.gc();
				loadSubStep = 0;
				loadStep = 0;
				stateChanged = false;
			}
			drawLoadingBar(88, 50, loadStep, 28);
			if (loadRaceResource()) {
				setScreen(43);
				return;
			}
			return;

		// Leaving a race: waits for channel 0 to stop, unloads the race, then goes through loading
		// state 10 to results 28 after a win, to map 19 after a finished career race, or else to
		// menu 14.
		case 34:
			drawHelp();
			if (enterPending == 1) {
				unloadRace();
				raceDescription = null;
				cityNameText = null;
				if (raceWon) {
					setScreenWithReturn(10, 28);
					return;
				}
				if (raceFinished && !quickRace) {
					setScreenWithReturn(10, 19);
					return;
				}
				setScreenWithReturn(10, 14);
				return;
			}
			if (!MathUtil.isPlaying(0)) {
				enterPending++;
				return;
			}
			return;

		// Resume from pause: restarts the right music and then returns to pendingScreen; a
		// firstFrame here goes back to the pause menu.
		case 35: {
			if (firstFrame) {
				setScreen(36);
				clearKeyStates();
				return;
			}
			// A soundState[0] of 7 resumes the paused sound: the result sound (5 won, 6 lost) once
			// holdTimer shows the finish sequence has begun, else the race music. The switch back
			// happens on a later frame.
			if (MathUtil.soundState[0] == 7) {
				if (holdTimer > 0L) {
					MathUtil.resumeSound(raceWon ? 5 : 6, 0);
					return;
				}
				MathUtil.resumeSound(2 + selection[5], 0);
				return;
			}
			// If nothing is playing, the sound is started fresh; the screen switches only when
			// playSound returns true.
			boolean resumed = true;
			if (!MathUtil.isPlaying(0)) {
				if (holdTimer > 0L)
					resumed = MathUtil.playSound(raceWon ? 5 : 6, 0, 1);
				else
					resumed = MathUtil.playSound(2 + selection[5], 0, 0);
			}
			if (resumed) {
				setScreen(pendingScreen);
				clearKeyStates();
				return;
			}
			return;
		}

		// Pause menu of seven items drawn over the scene, which is not advanced here. Item 0
		// resumes; 1, 5 and 6 need confirmation in state 37; 2 and 3 toggle sound and units in
		// place; 4 shows the text pages of state 39.
		case 36:
			if (stateChanged) {
				if (resetPauseCursor || freshEntry)
					cursorRows[0] = 0;
				redrawLevel[0] = true;
				stateChanged = false;
			}
			if (redrawLevel[0]) {
				// renderEffects runs with stateChanged set, and the flag is cleared right after.
				renderScene();
				stateChanged = true;
				renderEffects();
				stateChanged = false;

				setClipRect(0, 0, 176, 204);
				int menuY = drawMenuHeader(7, menuFrameStyle, 17, 18);

				menuY += 8;
				for (int item = 0; item < 7; item++) {
					if (item == cursorRows[0])
						drawMenuCursor(menuY - 8, item, cursorStyle);
					int valueText = -1;
					// Value labels appended to the item text: 9 + soundVolume or 8 for sound, 84
					// or 85 for units.
					if (item == 2)
						valueText = soundEnabled ? 9 + soundVolume : 8;
					else if (item == 3)
						valueText = metricUnits ? 84 : 85;
					if (valueText == -1)
						drawFrame(pauseMenuItems[item], 0, 88,
								menuY + 17 * item, 3);
					else
						drawTextBytes(
								concatBytes(MathUtil.getText(pauseMenuItems[item]),
										MathUtil.getText(valueText)), 0, 88, menuY + 17 * item, 3);
				}

				redrawLevel[0] = false;
			}
			if (cursorRows[0] == 2)
				redrawLevel[0] = handleOptionToggle(0);
			if (cursorRows[0] == 3) {
				// A units change also sets stateChanged, so the next frame redraws the scene too.
				redrawLevel[0] = handleOptionToggle(1);
				stateChanged = redrawLevel[0];
			}
			// The menu sound stays off only while the cursor is on the resume row.
			menuSoundEnabled = cursorRows[0] != 0;
			if (checkLineBoundary(0, pauseMenuItems.length, 1, 2, true))
				switch (cursorRows[0]) {
				case 0:
					menuSoundEnabled = true;
					setScreen(35);
					break;

				case 1:
				case 5:
				case 6:
					setScreen(37);
					break;

				case 4:
					setScreen(39);
					break;

				default:
					break;
				}
			if (inputKeys[13] < 0) {
				setScreen(35);
				return;
			}
			return;

		// Confirmation for pause items 1, 5 and 6. Row 0 goes back to the pause menu. Row 1 clears
		// the race result and then restarts the race (item 1), leaves it through state 34 (item 5)
		// or runs exit state 0 (item 6).
		case 37:
			if (stateChanged) {
				renderScene();
				renderEffects();
				cursorRows[1] = 0;
				redrawLevel[1] = true;
				stateChanged = false;
			}
			if (redrawLevel[1]) {
				setClipRect(0, 0, 176, 204);
				int menuY = drawMenuHeader(3, menuFrameStyle, 17, 18);

				menuY += 8;
				drawFrame(13, 0, 88, menuY, 3);
				menuY += 17;
				for (int item = 0; item < 2; item++) {
					if (item == cursorRows[1])
						drawMenuCursor(menuY - 8, item, cursorStyle);
					drawFrame(item != 0 ? 15 : 14, 0, 88,
							menuY + 17 * item, 3);
				}

				redrawLevel[1] = false;
			}
			if (inputKeys[13] < 0) {
				setScreen(36);
				return;
			}
			menuSoundEnabled = cursorRows[0] != 1 || cursorRows[1] == 0;
			if (checkLineBoundary(1, 2, 1, 2, true)) {
				menuSoundEnabled = true;
				if (cursorRows[1] == 0) {
					setScreen(36);
					return;
				}
				raceWon = false;
				raceFinished = false;
				if (cursorRows[0] == 5) {
					setScreen(34);
					return;
				}
				if (cursorRows[0] == 6) {
					setScreen(0);
					return;
				}
				if (cursorRows[0] == 1) {
					selectLevel();
					setScreen(43);
					return;
				}
			}
			return;

		// Failed race: the music stops. Row 0 leaves through state 34; row 1 restarts the race at
		// the intro.
		case 38:
			if (stateChanged) {
				MathUtil.stopSound(0);
				renderScene();
				renderEffects();
				cursorRows[1] = 0;
				redrawLevel[1] = true;
				stateChanged = false;
			}
			if (redrawLevel[1]) {
				setClipRect(0, 0, 176, 204);
				int menuY = drawMenuHeader(3, menuFrameStyle, -1, 18);
				menuY += 8;
				drawFrame(45, 0, 88, menuY, 3);
				menuY += 17;
				for (int item = 0; item < 2; item++) {
					if (item == cursorRows[1])
						drawMenuCursor(menuY - 8, item, cursorStyle);
					drawFrame(item != 0 ? 15 : 14, 0, 88,
							menuY + 17 * item, 3);
				}

				redrawLevel[1] = false;
			}
			menuSoundEnabled = cursorRows[1] == 0;
			if (checkLineBoundary(1, 2, 1, 2, true)) {
				menuSoundEnabled = true;
				if (cursorRows[1] == 0) {
					setScreen(34);
					return;
				}
				selectLevel();
				setScreen(43);
				return;
			}
			return;

		// Two text pages over the paused scene: page 0 is text 19, page 1 the race description.
		case 39:
			if (stateChanged) {
				if (freshEntry)
					cursorRows[1] = 0;
				redrawLevel[1] = true;
				stateChanged = false;
			}
			if (redrawLevel[1]) {
				byte[] source = cursorRows[1] == 0 ? MathUtil.getText(19)
						: raceDescription;
				byte[] text = wrapText(source, 0, 161);
				// The line count is one more than the number of newline bytes (10) in the wrapped
				// text. The header is sized for it and the text centred at top + 17 * lineCount /
				// 2.
				int lineCount = 1;
				for (int index = 0; index < text.length; index++)
					if (text[index] == 10)
						lineCount++;

				renderScene();
				stateChanged = true;
				renderEffects();
				stateChanged = false;

				setClipRect(0, 0, 176, 204);
				int top = drawMenuHeader(lineCount, menuFrameStyle, 17, cursorRows[1] < 1 ? 16 : -1);
				drawTextAlt(text, 0, 88, top + 17 * lineCount
						/ 2, 3);
				redrawLevel[1] = false;
			}
			if ((inputKeys[5] < 0
					|| inputKeys[14] < 0) && cursorRows[1] < 1) {
				cursorRows[1]++;
				redrawLevel[1] = true;
			}
			// Back returns to page 0 first, then leaves the screen.
			if (inputKeys[13] < 0) {
				if (cursorRows[1] > 0) {
					redrawLevel[1] = true;
					cursorRows[1]--;
					return;
				}
				restorePreviousScreen();
				return;
			}
			return;

		// Main race frame: timers, bonus payout, the race update, the boost meter, camera blending
		// and the finish sequence.
		case 40: {
			// Cheat keys end the race at once: key 8 with a winning outcome for the race type, key
			// 7 with a losing one.
			if (cheatsEnabled) {
				if (inputKeys[8] < 0) {
					player.lap = lapCount + 1;
					if (raceType == 0)
						finishPosition = (byte) MathUtil.randomInt(0, 3);
					else if (raceType == 4)
						raceScore = goalGold;
					else if (raceType == 1)
						finishPosition = 0;
					else if (raceType == 2)
						objectiveCount = goalGold;
					else if (raceType == 3)
						targetDestroyed = true;
				}
				if (inputKeys[7] < 0) {
					player.lap = lapCount + 1;
					if (raceType != 0 && raceType != 4) {
						if (raceType == 1)
							finishPosition = 1;
						else if (raceType == 2)
							objectiveCount = 0;
						else if (raceType == 3)
							GameState.damage[0][0] = GameState.damage[0][1];
					} else {
						finishPosition = 4;
					}
				}
			}
			// A race ends after the last lap, when race type 3's target is destroyed and slow
			// motion is over, or when race type 2 reaches the gold count.
			raceFinished = player.lap > lapCount || raceType == 3 && slowMotionTimer <= 0 && targetDestroyed
					|| raceType == 2 && objectiveCount >= goalGold;
			if (noticeTimer > 0) {
				noticeTimer -= frameDelta;
				if (noticeTimer <= 0 || raceFinished) {
					noticeTimer = 0;
					stateChanged = true;
				}
			}
			if (slowMotionTimer > 0) {
				slowMotionTimer -= frameDelta;
				// During slow motion, frameDelta is divided by 3 for everything that follows in
				// this frame, while slowMotionTimer itself runs at full speed.
				if (slowMotionTimer > 0 && !raceFinished) {
					frameDelta /= 3;
					slowMotion = true;
				} else {
					slowMotionTimer = 0;
					stateChanged = true;
					slowMotion = false;
				}
			}
			updateSequence();
			if (bonusTimer > 0) {
				bonusTimer -= frameDelta;
				if (bonusTimer <= 0) {
					int tier = 0;
					boolean doubled = bonusTarget.active;
					// Example: values 100, 200, 400 and progress 150 pay 200 and add 50 to
					// stats[13]; an active bonusTarget pays the tier twice.
					for (; bonusProgress > bonusValues[tier] && tier < bonusValues.length - 1; tier++);
					raceScore += bonusValues[tier];
					stats[13] += bonusValues[tier] - bonusProgress;
					if (doubled) {
						raceScore += bonusValues[tier];
						stats[13] += bonusValues[tier];
					}
					hudEvents |= 0x40;
					showBonus(tier, doubled);
					bonusChain = 0;
					bonusProgress = 0;
				}
			}
			if (!slowMotion && eventTimer > 0) {
				eventTimer -= frameDelta;
				if (eventTimer <= 0)
					hudEvents |= 0x80;
			}
			if (screenShake > 0) {
				// The shake fades at 200 per second and is clamped at 0.
				screenShake -= 200 * frameDelta >> 12;
				if (screenShake < 0)
					screenShake = 0;
			}
			updateRace(frameDelta);
			if (photoReady) {
				grayscaleImage(photoImage, 4096);
				photoReady = false;
			}
			updateAngle(frameDelta);
			initRandomPairs();
			// After the finish, all three layers jump to boostLevel. With no decay pending and no
			// slow motion, display follows target one frame later.
			if (raceFinished) {
				boostTarget = boostLevel;
				boostDisplay = boostLevel;
				boostTrail = boostLevel;
			} else if (!slowMotion && GameState.boostDecay <= 0) {
				if (boostTarget != boostLevel) {
					boostTarget = boostLevel;
				} else {
					boostDisplay = boostTarget;
				}
				boostTrail = boostTarget;
			} else {
				boostTarget = boostLevel;
				if (slowMotion) {
					int gap;
					// In slow motion the display closes the gap in proportion to frameDelta /
					// slowMotionTimer, so it arrives about when slow motion ends; it is clamped at
					// the target.
					if ((gap = boostTarget - boostDisplay) > 0)
						boostDisplay += frameDelta * gap / slowMotionTimer;
					if (boostDisplay > boostTarget)
						boostDisplay = boostTarget;
				} else {
					boostDisplay = boostTarget;
				}
				if (GameState.boostDecay <= 0) {
					boostTrail = boostTarget;
				} else {
					int gap;
					if ((gap = boostTrail - boostTarget) > 0) {
						// The trail falls at gap * 4096 / boostDecay per second. Example: gap
						// 2048, boostDecay 4096 and frameDelta 204 lower it by 102.
						int rate = (gap << 12) / GameState.boostDecay;
						boostTrail -= rate * frameDelta >> 12;
					}
					if (boostTrail < boostTarget)
						boostTrail = boostTarget;
				}
			}
			renderScene();
			renderEffects();
			if (photoTimer > 0) {
				photoTimer -= frameDelta;
				drawHud();
				int slideX = 0;
				int slideY = 0;
				// Above 12288 the photo is raised by 66 pixels per second of excess, reaching 0 at
				// 12288; in its last second it slides right by up to 78 pixels, so 2048 left gives
				// slideX 39.
				if (photoTimer < 4096)
					slideX = (4096 - photoTimer) * 78 / 4096;
				else if (photoTimer > 12288)
					slideY = (photoTimer - 12288) * 66 / 4096;
				graphics.setColor(16777215);

				fillClipped(98 + slideX, 38 - slideY, photoImage.getWidth() + 4, 64);

				graphics.drawImage(photoImage, 100 + slideX, 40 - slideY, 20);

				fillClipped(98 + slideX, 38 - slideY + 60 + 4, 74, 12);
				drawNumber(bonusValues[photoRewardIndex], 83, 0, 0, 135 + slideX,
						112 - slideY, 33);
			}
			if (cameraBlendTimer > 0) {
				cameraBlendTimer -= frameDelta;
				if (cameraBlendTimer < 0)
					cameraBlendTimer = 0;
				int target;
				// Each camera value becomes target + (current - target) * timer / 6144 for
				// player.cameraMode. At timer 3072 the remaining difference halves in that frame;
				// at 0 the value lands on the target.
				cameraDistance = (target = cameraDistances[player.cameraMode])
						+ (cameraDistance - target) * cameraBlendTimer / 6144;
				cameraHeight = (target = cameraHeights[player.cameraMode])
						+ (cameraHeight - target) * cameraBlendTimer / 6144;
				cameraPitch = (target = cameraPitches[player.cameraMode])
						+ (cameraPitch - target) * cameraBlendTimer / 6144;
			}
			if (raceFinished) {
				raceWon = false;
				// Win rules: type 1 needs first place, type 2 the bronze count, type 0 a top-three
				// place, type 3 a destroyed target, type 4 the bronze score. For types 2 and 4 the
				// medal comes from the goals; other types use finishPosition.
				if (raceType == 1)
					raceWon = finishPosition == 0;
				else if (raceType == 2)
					raceWon = objectiveCount >= goalBronze;
				else if (raceType == 0)
					raceWon = finishPosition <= 2;
				else if (raceType == 3)
					raceWon = targetDestroyed;
				else if (raceType == 4)
					raceWon = raceScore >= goalBronze;
				drawHud();
				if (raceWon && raceType != 3) {
					int medal = finishPosition;
					if (raceType == 2) {
						if (objectiveCount >= goalGold)
							medal = 0;
						else if (objectiveCount >= goalSilver)
							medal = 1;
						else if (objectiveCount >= goalBronze)
							medal = 2;
					} else if (raceType == 4) {
						if (raceScore >= goalGold)
							medal = 0;
						else if (raceScore >= goalSilver)
							medal = 1;
						else if (raceScore >= goalBronze)
							medal = 2;
					}
					GameState.hudSprite.paintAnimFrame(graphics, 8 + (2 - medal), 0, 88, 105, 0);
				}
				graphics.setColor(0);
				// Every other line from y 95 to 109 is drawn black behind the result caption.
				for (int lineY = 95; lineY < 110; lineY += 2)
					graphics.drawLine(0, lineY, 176, lineY);

				drawFrame(!raceWon ? raceType != 1 ? 44
						: 47 : 43, 0, 88, 102, 3);
				// This part runs once the car has stopped. holdTimer 0 starts the result sound;
				// the sequence ends once the sound has stopped and 20480 units (5 s) have passed,
				// or after 40960 (10 s) in any case.
				if (player.speed == 0) {
					if (raceType == 2)
						drawNumber(objectiveCount, 48, 0, 0, 88, 52,
								3);
					else if (raceType == 3) {
						int message = 50;
						if (raceWon)
							message = 49;
						drawTextBytes(
								wrapText(MathUtil.getText(message), 0, 156), 0, 88, 52, 3);
						if (raceWon && blinkCounter % 4 < 2)
							drawNumber(raceScore, 83, 0, 0, 88,
									80, 3);
					}
					if (holdTimer == 0L)
						MathUtil.playSound(raceWon ? 5 : 6, 0, 1);
					if (!MathUtil.isPlaying(0) && holdTimer > 20480L
							|| holdTimer > 40960L) {
						MathUtil.stopSound(0);
						if (raceWon) {
							// result: 0 gold, 1 silver, 2 bronze, 3 none
							int result = 0;
							if (raceType == 1) {
								if (raceWon) {
									// A larger wager index gives a better medal; index 2 gives
									// result 0, gold.
									raceScore += wagerAmounts[selection[3]];
									stats[0] += wagerAmounts[selection[3]];
									result = 2 - selection[3];
								} else {
									result = 3;
								}
							} else if (raceType == 2) {
								if (objectiveCount >= goalGold) {
									raceScore += 10000;
									stats[0] += 10000;
									result = 0;
								} else if (objectiveCount >= goalSilver) {
									raceScore += 5000;
									stats[0] += 5000;
									result = 1;
								} else if (objectiveCount >= goalBronze) {
									raceScore += 2500;
									stats[0] += 2500;
									result = 2;
								} else {
									result = 3;
								}
							} else if (raceType == 0) {
								// Places 0 to 2 pay placeRewards, and the place itself is the
								// result.
								if (finishPosition < 3) {
									raceScore += placeRewards[finishPosition];
									stats[0] += placeRewards[finishPosition];
								}
								result = finishPosition;
							} else if (raceType == 3) {
								if (raceWon) {
									raceScore += 20000;
									stats[0] += 20000;
									result = 0;
								} else if (GameState.damage[0][0] <= GameState.damage[0][1]) {
									result = 1;
								} else if (GameState.damage[0][0] >= GameState.damage[0][1]
								                       / 2) {
									result = 3;
								} else {
									result = 2;
								}
							} else if (raceType == 4) {
								if (raceScore >= goalGold) {
									result = 0;
								} else if (raceScore >= goalSilver) {
									result = 1;
								} else if (raceScore >= goalBronze) {
									result = 2;
								} else {
									result = 3;
								}
							}
							// The total is capped at 99999999. A quick race records its score in
							// slot city * 4, the slot of race 0.
							totalScore += raceScore;
							stats[16] = raceScore;
							if (totalScore > 99999999)
								totalScore = 99999999;
							int slot = quickRace ? quickRaceCity * 4
									: selection[1] * 4 + selection[2];
							if (bestScores[slot] < raceScore)
								bestScores[slot] = raceScore;
							if (result <= 2) {
								slot = quickRace ? quickRaceCity * 4
										: selection[1] * 4 + selection[2];
								// Medals are stored as result + 1 and replace an existing medal
								// only when better.
								if (medals[slot] == 0 || medals[slot] > result + 1)
									medals[slot] = (byte) (result + 1);
							}
							setScreen(34);
							return;
						}
						// A lost race goes to retry menu 38.
						setScreen(38);
						return;
					}
					holdTimer += (long) frameDelta;
				}
			}
			// stateChanged is cleared at the end of each race frame, after the notice and
			// slow-motion code above may have set it for this frame's drawing.
			stateChanged = false;
			if ((frameCount & 7) == 0)
				return;
			return;
		}

		// Crash pause: the scene keeps drawing until crashTimer runs out. Then traffic and effects
		// are cleared, and respawn state 44 runs for 819 units before returning to the race.
		case 41:
			updatePauseTimer();
			renderScene();
			renderEffects();
			crashTimer -= frameDelta;
			if (crashTimer <= 0) {
				inputKeys[5] = 0;
				crashState = 0;
				GameState.clearTraffic();
				GameState.clearParticles();
				rivalCar.active = false;
				crashed = false;
				noticeTimer = 0;
				respawnTimer = 819;
				setScreenWithReturn(44, 40);

				// A crash costs half the race score, or a quarter with partner 1; a score of 1000
				// loses 500 or 250. stats[14] tracks the loss and stats[15] counts crashes.
				int penalty = selection[4] != 1 ? raceScore / 2 : raceScore / 4;
				raceScore -= penalty;
				stats[14] -= penalty;
				stats[15]++;
				return;
			}
			return;

		case 42: {
			// render the scene into the photo image
			Graphics screenGraphics = graphics;
			// The screen is filled white first.
			graphics.setColor(16777215);
			setClipRect(0, 0, 176, 204);
			fillClipped(0, 0, 176, 204);
			graphics = photoImage.getGraphics();
			// The translation puts the photo's horizontal centre at x 88 and its bottom at y 180;
			// a 64 by 48 photo translates by (-56, -132). It is undone before the speed is drawn
			// at the photo's top-left.
			graphics.translate(
					-(88 - photoImage.getWidth() / 2),
					-(180 - photoImage.getHeight()));
			renderScene();
			graphics.translate(88 - photoImage.getWidth() / 2,
					180 - photoImage.getHeight());
			drawNumber(convertSpeed(player.speed), metricUnits ? 84 : 85, 0, 0, 0, 0, 20);
			// graphics points at the screen again; photoReady makes the next race frame turn the
			// photo grey.
			graphics = screenGraphics;
			photoReady = true;
			photoPending = false;
			setScreen(40);
			return;
		}

		// Race intro. Steps 0 to 2 take one frame each to set the revs and start the music. Step 3
		// is a 1.5 s camera swoop and step 4 a pause. Steps 5 to 7 show overlay frames 11 to 13
		// for about 0.6 s each, and step 8 starts the race.
		case 43: {
			if (introStep >= 3)
				introTimer += frameDelta;
			GameState.updateIntro(frameDelta);
			int overlayFrame = -1;
			switch (introStep) {
			case 0:
				introStep++;
				engineRev = 1024;
				break;

			case 1:
				if (MathUtil.isPlaying(0))
					MathUtil.stopSound(0);
				MathUtil.playSound(2 + selection[5], 0, 0);
				introStep++;
				break;

			case 2:
				introStep++;
				introTimer = 0;
				break;

			case 3: {
				cameraDistance = 280;
				int progress;
				if ((progress = (introTimer << 12) / 6144) > 4096)
					progress = 4096;
				int remaining = 4096 - progress;
				// Quadratic ease: the extra distance is 800 * (1 - t)^2, from 1080 at the start
				// down to 280; halfway it is 280 + 200.
				int eased = remaining * remaining >> 12;
				cameraDistance += 800 * eased >> 12;
				if (cameraDistance < 280)
					cameraDistance = 280;
				player.cameraMode = 0;
				if (introTimer > 6144) {
					introTimer = 0;
					introStep++;
				}
				break;
			}

			case 4:
				cameraDistance = 280;
				if (introTimer > 2457) {
					introTimer = 0;
					introStep++;
				}
				break;

			case 5:
				cameraDistance = 280;
				overlayFrame = 11;
				if (introTimer > 2457) {
					introTimer = 0;
					introStep++;
					// the next step is shown on this frame already
					cameraDistance = 280;
					overlayFrame = 12;
				}
				break;

			case 6:
				cameraDistance = 280;
				overlayFrame = 12;
				if (introTimer > 2457) {
					introTimer = 0;
					introStep++;
					player.cameraMode = 1;
					overlayFrame = 13;
				}
				break;

			case 7:
				player.cameraMode = 1;
				overlayFrame = 13;
				if (introTimer > 2457) {
					introTimer = 0;
					introStep++;
					overlayFrame = -1;
				}
				break;

			case 8: {
				overlayFrame = -1;
				player.speed = 0;
				// a well timed launch gives a full boost
				int launch;
				// launchRev is set outside this method. Values from 1280 to 1536 give full boost:
				// (1280 - 1024) * 4096 / 512 = 2048, and 1536 gives 4096.
				if ((launch = (launchRev - 1024 << 12) / 512) >= 2048
						&& launch <= 4096) {
					boostLevel = 4096;
					hudEvents |= 0x80000;
				}
				setScreen(40);
				hudEvents |= 0x40000;
				break;
			}

			default:
				break;
			}
			renderScene();
			renderEffects();
			drawHud();
			if (selection[4] >= 0) {
				if (introStep == 7) {
					// During step 7 the activeSprite image slides 70 pixels out to the left.
					int slide = introTimer * 70 / 2457;
					activeSprite.paintFrame(graphics, 0, 0 - slide, 204, 0);
				} else if (introStep < 7) {
					activeSprite.paintFrame(graphics, 0, 0, 204, 0);
				}
				if (introStep <= 4)
					drawFrame(0, 0, 60, 121,
							20);
			}
			if (overlayFrame != -1)
				GameState.hudSprite.paintFrame(graphics, overlayFrame, 88, 102, 0);
			drawFrame(raceTypes[raceType][1], 0, 88, 42, 3);
			if (raceType == 4) {
				drawFrame(41, 0, 88, 62, 3);
				drawNumber(goalGold, 83, 0, 0, 88, 76, 3);
			} else if (raceType == 2) {
				drawFrame(42, 0, 88, 62, 3);
				drawNumber(goalGold, -1, 0, 0, 88, 76, 3);
			}
			int targetRev;
			// Holding key 5 or key 1 revs toward 1792 and accelerates the car; releasing settles
			// toward 1024. A key reading exactly 1 also spawns effect 18.
			if (inputKeys[5] <= 0 && inputKeys[1] <= 0) {
				targetRev = 1024;
			} else {
				if (inputKeys[5] == 1 || inputKeys[1] == 1)
					GameState.spawnEffect(18,
							4096, false, 10);
				player.accelerate(frameDelta);
				targetRev = 1792;
			}
			// The revs close min(3 * frameDelta, 4096) / 4096 of the gap each frame; at frameDelta
			// 204 that is 612 / 4096, about 15%.
			engineRev = engineRev + (Math.min(Math.max(frameDelta * 3, 0), 4096) * (targetRev - engineRev) >> 12);
			// Before the start, revs of 1536 or more raise 0x20000 instead of 0x40000.
			if (introStep < 8 && engineRev >= 1536) {
				hudEvents |= 0x20000;
				return;
			}
			hudEvents |= 0x40000;
			return;
		}

		// Respawn: a black screen while respawnTimer, set at the crash, runs down; then the car is
		// placed back on its lap and segment.
		case 44:
			graphics.setColor(0);
			setClipRect(0, 0, 176, 204);
			graphics.fillRect(0, 0, 176, 204);
			respawnTimer -= frameDelta;
			if (respawnTimer < 0) {
				player.placeAt(player.lap, player.segment,
						player.laneOffset, 0);
				// The car moves forward 1024 at a time while the top flag nibble of its segment
				// equals 0x8000.
				while ((segmentFlags[player.segment] & 0xf000) == 32768)
					player.advance(1024);
				respawnPosition = player.trackPosition;
				player.braking = false;
				player.drifting = false;
				player.driftTime = 0;
				GameState.boostDecay = 0;
				GameState.lockedTarget = -1;
				GameState.resetCamera();
				// An active partner is placed with the player at offset 9216 and stopped.
				if (partnerCar.active) {
					partnerCar.placeAt(player.lap, player.segment, player.laneOffset,
							9216);
					partnerCar.speed = 0;
					partnerCar.trackPosition = 0;
					partnerCar.steering = 0;
					partnerCar.snapToTrack();
				}
				// In race type 1, while player.lap is below 2, the time limit gains 30.
				if (raceType == 1 && player.lap < 2) {
					timeLimit += 30;
					triggerEffect(15);
				}
				escortCar.active = false;
				// respawnGraceTimer 16384 is four seconds.
				respawnGraceTimer = 16384;
				clearKeyStates();
				applyVolume();
				return;

			}
			return;

		default:
			return;
		}
		// Reached only from cases that break out of the switch: the link confirmation 7 and the
		// option list 23 on back; every other case returns.
		restorePreviousScreen();
	}
}
