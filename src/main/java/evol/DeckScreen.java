/*
 * Runs a menu-and-selection screen as a state machine held in the byte field state. handleKey maps
 * key codes to navigateNext, navigatePrevious, handleSelect or goBack, which change the state and
 * indices, and then asks the game canvas to repaint. paint then draws whatever the current state
 * calls for. The main menu (state 2) leads to text pages, a column table, a scrolling list, best
 * times, a quit prompt, and a two-step picker: cards (13), then slots (12), after which startGame
 * hands the choice to GameScreen. Picker moves slide the old and new entries across the
 * 176-pixel-wide screen, advancing one step per paint. Per-card and per-slot flags and slot values
 * are read from RecordStorage in reset.
 */
package evol;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class DeckScreen {
	/**
	 * Repeats the CalraRel.classLoaded call that the static initializer makes, with the same class
	 * tag.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("evol.c");
	}

	public static void staticSuperCleaningRoutine() {
	}

	static {
		CalraRel.classLoaded("evol.c");
	}

	private final PMIDlet midlet;
	private boolean infoShown;
	/**
	 * Screen state code read by handleKey, paint, navigateNext, navigatePrevious, goBack and
	 * handleSelect: 0 first image, 1 second image, 2 main menu, 3 pages, 4 column table, 5
	 * scrolling list, 6 best times, 11 quit prompt, 12 slot picker, 13 card picker.
	 */
	public byte state;
	/**
	 * Position in the parallel arrays menuLabels and menuEnabled; navigation passes over entries
	 * whose menuEnabled flag is false.
	 */
	public int menuIndex;
	private int listSize;
	/**
	 * Lines of the scrolling list, built by loadList and set back to null when leaving state 5
	 * backwards.
	 */
	private byte[][] items;
	public Image screenImage;
	public int cardIndex;
	public int slotIndex;
	/**
	 * One flag per slot, loaded from record 3; a set flag overlays blockImage on that slot and
	 * stops handleSelect from starting a race with it.
	 */
	private boolean[] slotPhotos;
	/**
	 * One flag per card, loaded from record 2; a set flag overlays blockImage and stops
	 * handleSelect from moving on to the slot picker.
	 */
	private boolean[] cardPhotos;
	/**
	 * Values loaded from record 5 and shown through GameScreen.formatTime; indexed by the layer
	 * from Scenery.layerOrder, not by slotIndex.
	 */
	public int[] slotValues;
	private byte[][] menuLabels;
	public boolean[] menuEnabled;
	public int scrollOffset;
	private final SpriteSheet postalDeck;
	private final SpriteSheet carDeck;
	// Slide positions are kept in eighths of a pixel.
	private int slideX;
	/**
	 * Position of the entry being slid out, in the same eighths; 704 is the screen centre (88 ×
	 * 8).
	 */
	private int slideOffset;
	private int prevSlot;
	private int prevCard;
	private boolean sliding;
	private boolean slideReverse;
	private Image blockImage;
	private final boolean[] slotLocked;

	/**
	 * Sizes the nine-entry menu and slot arrays and the five card flags, creates the two sprite
	 * sheets, and binds each menu entry to a label page. Entries 1 and 5 start disabled, so
	 * navigation passes over them. An image that fails to load is left null.
	 */
	public DeckScreen(final PMIDlet midlet, final boolean loadScreenImage) {
		this.infoShown = false;
		this.menuIndex = 1;
		this.listSize = 0;
		this.items = null;
		this.screenImage = null;
		this.cardIndex = 0;
		this.slotIndex = 0;
		this.slotPhotos = new boolean[9];
		this.cardPhotos = new boolean[5];
		this.slotValues = new int[9];
		this.menuLabels = new byte[9][];
		this.menuEnabled = new boolean[9];
		this.scrollOffset = 0;
		this.postalDeck = new SpriteSheet("postales", 9, 3, 64, 32, null, null, false);
		this.carDeck = new SpriteSheet("coches", 5, 5, 64, 32, null, null, false);
		this.slideX = 88;
		this.slideOffset = 0;
		this.prevSlot = -20;
		this.prevCard = -20;
		this.sliding = false;
		this.slideReverse = false;
		this.slotLocked = new boolean[] { false, false, false, false, false, false, false, false, false };
		if (this.blockImage == null) {
			try {
				this.blockImage = CalraRel.createImage("/evol/png/blok.png", "evol.c");
			} catch (IOException e) {
				this.blockImage = null;
			}
		}
		this.midlet = midlet;
		this.menuLabels[0] = PMIDlet.sprites.pages[1];
		this.menuEnabled[0] = true;
		this.menuLabels[1] = PMIDlet.sprites.pages[0];
		this.menuEnabled[1] = false;
		this.menuLabels[2] = PMIDlet.sprites.pages[3];
		this.menuEnabled[2] = true;
		this.menuLabels[3] = PMIDlet.sprites.pages[4];
		this.menuEnabled[3] = true;
		this.menuLabels[4] = PMIDlet.sprites.pages[5];
		this.menuEnabled[4] = true;
		this.menuLabels[5] = PMIDlet.sprites.pages[6];
		this.menuEnabled[5] = false;
		this.menuLabels[6] = PMIDlet.sprites.pages[7];
		this.menuEnabled[6] = true;
		this.menuLabels[7] = PMIDlet.sprites.pages[9];
		this.menuEnabled[7] = true;
		this.menuLabels[8] = PMIDlet.sprites.pages[8];
		this.menuEnabled[8] = true;
		this.menuIndex = 0;
		if (loadScreenImage) {
			try {
				this.screenImage = CalraRel.createImage("/evol/png/ps.png", "evol.c");
			} catch (IOException e2) {
				this.screenImage = null;
			}
		}
	}

	/**
	 * Draws the card picker. While sliding, each paint moves slideX a third of the way toward 720
	 * and slideOffset a third of the way toward a point just off one edge, so both slow down as
	 * they close in. The card's level delay, not cardIndex itself, indexes the speed and height
	 * tables and the label pages.
	 */
	private final void drawCardScreen(final Graphics graphics) {
		final byte[] postalTitle = PMIDlet.sprites.pages[14];
		final byte[] postalHint = PMIDlet.sprites.pages[22];
		final int currentSpeed = GameScreen.levelDelays[this.cardIndex];
		final int level = GameScreen.levelSpeeds[currentSpeed];
		final int score = GameScreen.levelHeights[currentSpeed];
		final byte[] postalId = PMIDlet.sprites.pages[63 + currentSpeed];
		final byte[] postalNum = PMIDlet.sprites.pages[68 + currentSpeed];
		final byte[] currentPostal = EvolScreen.concat(postalId, new byte[0], true);
		boolean drawingTransition = false;
		if (this.sliding) {
			final int prevSpeed = GameScreen.levelDelays[this.prevCard];
			final byte[] prevPostal = PMIDlet.sprites.pages[63 + prevSpeed];
			// Target for the outgoing entry: half a frame plus 4 pixels past the right edge, in
			// eighths, because the shift binds after the additions. slideReverse sends it past the
			// left edge instead.
			int thumbsC = 176 + (this.carDeck.frameWidth >> 1) + 4 << 3;
			if (this.slideReverse) {
				thumbsC = -((this.carDeck.frameWidth >> 1) + 4 << 3);
			}
			// Worked example after navigateNext sets slideX to 1408: 1408 + (720 − 1408) / 3 =
			// 1179 (147 px), then 1026 (128 px), then 924 (115 px), with each step smaller than
			// the last.
			this.slideX += (720 - this.slideX) / 3;
			this.slideOffset += (thumbsC - this.slideOffset) / 3;
			drawDeck(graphics, this.slideOffset >> 3, 34, this.carDeck, prevSpeed, prevPostal);
			// Ends the slide once the incoming entry is within 2 pixels of the centre (86 to 90
			// px) and snaps it to 704, which is 88 px. The outgoing entry is no longer drawn from
			// the next paint on.
			if (Math.abs((this.slideX >> 3) - 88) < 3) {
				this.sliding = false;
				this.slideX = 704;
			}
		}
		EvolScreen.drawText(graphics, PMIDlet.sprites.pages[47], 88, 17, (byte) 16, EvolScreen.symbolFont);
		drawDeck(graphics, this.slideX >> 3, 34, this.carDeck, currentSpeed, currentPostal);
		// A flagged card gets the block image bottom-centred at (88, 70) (anchor 33 is HCENTER |
		// BOTTOM) with a caption, and the hint label is left out.
		if (this.cardPhotos[this.cardIndex]) {
			drawingTransition = true;
			graphics.drawImage(this.blockImage, 88, 70, 33);
			EvolScreen.drawText(graphics, PMIDlet.sprites.pages[48], 88, 76, (byte) 16, EvolScreen.symbolFont);
		}
		final byte[] levelRow = EvolScreen.concat(EvolScreen.concat(PMIDlet.sprites.pages[49], EvolScreen.formatNumber(level, 0), false), PMIDlet.sprites.pages[58], false);
		final byte[] scoreRow = EvolScreen.concat(EvolScreen.concat(PMIDlet.sprites.pages[50], EvolScreen.formatNumber(score, 0), false), PMIDlet.sprites.pages[51], false);
		final byte[] numRow = EvolScreen.concat(PMIDlet.sprites.pages[57], postalNum, false);
		final byte[][] infoRows = {numRow, levelRow, scoreRow};
		EvolScreen.drawLines(graphics, infoRows, 14, 138, (byte) 0);
		if (drawingTransition) {
			EvolScreen.drawLabels(graphics, postalTitle, null);
		} else {
			EvolScreen.drawLabels(graphics, postalTitle, postalHint);
		}
	}

	/**
	 * With forceFresh set, the two image states are skipped and the main menu opens at its first
	 * entry; otherwise the screen restarts at state 0. Card flags, slot flags and slot values are
	 * reloaded from records 2, 3 and 5 on each call, replacing the arrays made in the constructor.
	 */
	public final void reset(final boolean forceFresh) {
		if (!forceFresh) {
			this.state = 0;
		} else {
			this.state = 2;
			this.menuIndex = 0;
		}
		this.cardPhotos = RecordStorage.loadFlags(2, 5);
		this.slotPhotos = RecordStorage.loadFlags(3, 9);
		this.slotValues = RecordStorage.loadRgbValues(5, 9);
	}

	/**
	 * Moves forward in the current state. The menu wraps past its last entry and skips disabled
	 * entries. Pages advance until the paused flag that paint sets from drawPage is true, then
	 * control returns to the menu. The quit prompt quits. The pickers start a slide in which the
	 * new entry enters from the right.
	 */
	private final void navigateNext() {
		switch (this.state) {
			case 2: {
				// The do-while steps at least once, so the selection always moves, and it stops
				// only on an enabled entry; at least one entry must be enabled for it to end.
				do {
					++this.menuIndex;
					if (this.menuIndex == this.menuEnabled.length) {
						this.menuIndex = 0;
					}
				} while (!this.menuEnabled[this.menuIndex]);
				break;
			}
			case 3: {
				if (!EvolScreen.paused) {
					++EvolScreen.pageIndex;
					return;
				}
				this.state = 2;
				break;
			}
			case 11: {
				this.midlet.quit();
				break;
			}
			case 12: {
				do {
					this.sliding = true;
					this.slideReverse = true;
					this.prevSlot = this.slotIndex;
					// 1408 is 176 × 8, so the new entry starts at the right edge, while the old
					// one leaves the centre (704) toward the left.
					this.slideX = 1408;
					this.slideOffset = 704;
					++this.slotIndex;
					if (this.slotIndex == 9) {
						this.slotIndex = 0;
					}
				} while (this.slotLocked[this.slotIndex]);
				break;
			}
			case 13: {
				this.sliding = true;
				this.slideReverse = true;
				this.prevCard = this.cardIndex;
				this.slideX = 1408;
				this.slideOffset = 704;
				++this.cardIndex;
				if (this.cardIndex == 5) {
					this.cardIndex = 0;
				}
				break;
			}
		}
	}

	/**
	 * Mirror of navigateNext for moving backward. It is also the back action for states 4, 5, 6
	 * and 11, which all return to the menu; leaving the list plays sound 0 and drops its lines. On
	 * the first page, moving back resets pageIndex and returns to the menu.
	 */
	private final void navigatePrevious() {
		switch (this.state) {
			case 2: {
				do {
					--this.menuIndex;
					if (this.menuIndex < 0) {
						this.menuIndex = this.menuEnabled.length - 1;
					}
				} while (!this.menuEnabled[this.menuIndex]);
				break;
			}
			case 3: {
				if (EvolScreen.pageIndex > 0) {
					--EvolScreen.pageIndex;
					return;
				}
				EvolScreen.pageIndex = 0;
				this.state = 2;
				break;
			}
			case 4:
			case 6:
			case 11: {
				this.state = 2;
				break;
			}
			case 5: {
				SoundPlayer.play((byte) 0);
				this.items = null;
				this.state = 2;
				break;
			}
			case 12: {
				do {
					this.sliding = true;
					this.prevSlot = this.slotIndex;
					this.slideReverse = false;
					this.slideOffset = 704;
					// Backward moves start the new entry at 0, the left edge, and send the old one
					// off the right.
					this.slideX = 0;
					--this.slotIndex;
					if (this.slotIndex < 0) {
						this.slotIndex = 8;
					}
				} while (this.slotLocked[this.slotIndex]);
				break;
			}
			case 13: {
				this.sliding = true;
				this.prevCard = this.cardIndex;
				this.slideReverse = false;
				this.slideOffset = 704;
				this.slideX = 0;
				--this.cardIndex;
				if (this.cardIndex < 0) {
					this.cardIndex = 4;
				}
				break;
			}
		}
	}

	/**
	 * Returns a toggle's label page: page 5 or 10 when isMusicToggle is true and 6 or 11
	 * otherwise, taking the first of each pair when enabled is true.
	 */
	private static byte[] pickLabel(final boolean enabled, final boolean isMusicToggle) {
		return isMusicToggle ? PMIDlet.sprites.pages[enabled ? 5 : 10] : PMIDlet.sprites.pages[enabled ? 6 : 11];
	}

	/**
	 * States 0 and 1 react only to key code 53: from 0 it loads the second image, plays sound 0
	 * and moves to state 1; from 1 it opens the menu. In any other state, -7 selects and -6 goes
	 * back. Other codes go through three independent tests on both the raw code and
	 * GameScreen.translateKey. A repaint is requested whatever the state.
	 */
	public final void handleKey(final int keyCode) {
		switch (this.state) {
			case 0: {
				if (53 == keyCode) {
					try {
						this.screenImage = CalraRel.createImage("/evol/png/ss.png", "evol.c");
					} catch (IOException e) {
						this.screenImage = null;
					}
					this.state = 1;
					SoundPlayer.play((byte) 0);
				}
				break;
			}
			case 1: {
				if (53 == keyCode) {
					this.state = 2;
				}
				break;
			}
			default: {
				if (keyCode == -7) {
					this.handleSelect();
				} else if (keyCode == -6) {
					this.goBack();
				} else {
					if (5 == PMIDlet.gameScreen.translateKey(keyCode) || 54 == keyCode) {
						this.navigateNext();
					}
					if (2 == PMIDlet.gameScreen.translateKey(keyCode) || 52 == keyCode) {
						this.navigatePrevious();
					}
					if (53 == keyCode || 8 == PMIDlet.gameScreen.translateKey(keyCode)) {
						this.handleSelect();
					}
				}
				break;
			}
		}
		((com.hellomoto.fullscreen.e) PMIDlet.gameScreen).repaint();
	}

	/**
	 * Hands the picked slot and card to GameScreen statics: the slot's layer becomes the
	 * difficulty, the card's level delay becomes the speed index, and the raw indices go to
	 * reserveA and reserveB. After startRace it unpauses the ticker at interval 40, clears
	 * EvolScreen.background and switches the game canvas to state 1.
	 */
	private final void startGame() {
		GameScreen.difficulty = Scenery.layerOrder[this.slotIndex];
		GameScreen.reserveA = this.slotIndex;
		GameScreen.reserveB = this.cardIndex;
		GameScreen.speedIndex = GameScreen.levelDelays[this.cardIndex];
		this.midlet.game.startRace();
		GameScreen.showBackground = true;
		GameScreen.paused = true;
		PMIDlet.gameScreen.ticker.paused = false;
		PMIDlet.gameScreen.ticker.interval = 40;
		EvolScreen.background = null;
		PMIDlet.gameScreen.state = (byte) 1;
	}

	/**
	 * Lists all nine layers in Scenery.layerOrder order, names at x 83 and times at x 93, both
	 * starting at y 34. Each time is read from slotValues at the layer's own index.
	 */
	private final void drawBestTimes(final Graphics graphics) {
		final byte[][] nameLabels = new byte[9][];
		final byte[][] speedLabels = new byte[9][];
		for (int i = 0; i < 9; ++i) {
			final byte slot = evol.Scenery.layerOrder[i];
			speedLabels[i] = GameScreen.formatTime(this.slotValues[slot]);
			nameLabels[i] = PMIDlet.sprites.pages[(short) (73 + slot)];
		}
		EvolScreen.drawLines(graphics, nameLabels, 83, 34, (byte) 32);
		EvolScreen.drawLines(graphics, speedLabels, 93, 34, (byte) 0);
	}

	/**
	 * Clears the 176 × 208 area to black and sets white, then draws the current state. The
	 * per-state code also advances the animations (picker slides, list scroll), so they move one
	 * step per paint.
	 */
	public final void paint(final Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(16777215);
		final byte[] emptyText = PMIDlet.sprites.pages[22];
		final byte[] emptyHint = PMIDlet.sprites.pages[23];
		final byte[] bottomTitle = PMIDlet.sprites.pages[14];
		final byte[] bottomHint = PMIDlet.sprites.pages[15];
		switch (this.state) {
			case 0: {
				this.drawScreenImage(graphics);
				break;
			}
			case 1: {
				if (!this.infoShown) {
					this.drawMenuImage(graphics);
					PMIDlet.gameScreen.ticker.paused = false;
					if (EvolScreen.animating) {
						EvolScreen.drawScrollingNumbers(graphics);
					}
				} else {
					PMIDlet.gameScreen.ticker.paused = true;
					EvolScreen.drawHelp(graphics);
				}
				break;
			}
			case 2: {
				PMIDlet.gameScreen.ticker.paused = false;
				this.drawMenuImage(graphics);
				EvolScreen.mirrored = true;
				final byte[] emptyLabel = new byte[0];
				byte[] mainLabel;
				// Menu entries 4 and 5 show a label chosen from the current PMIDlet.enabled flag
				// instead of their stored menuLabels entry, so the text changes as soon as
				// handleSelect flips the flag.
				if (this.menuIndex == 4) {
					mainLabel = pickLabel(PMIDlet.enabled[0], true);
				} else if (this.menuIndex == 5) {
					mainLabel = pickLabel(PMIDlet.enabled[1], false);
				} else {
					mainLabel = this.menuLabels[this.menuIndex];
				}
				EvolScreen.drawText(graphics, EvolScreen.concat(mainLabel, emptyLabel, true), 88, 171, (byte) 17, EvolScreen.symbolFont);
				break;
			}
			case 3: {
				EvolScreen.drawScanlines(graphics);
				EvolScreen.paused = EvolScreen.drawPage(graphics, PMIDlet.sprites.pages[41]);
				EvolScreen.drawLabels(graphics, bottomTitle, bottomHint);
				break;
			}
			case 4: {
				final byte[] dot = { 45, 100 };
				final byte[] graphLabel = EvolScreen.concat(EvolScreen.concat(PMIDlet.sprites.pages[25], dot, false), PMIDlet.sprites.pages[27], false);
				final byte[] chartLabel = EvolScreen.concat(EvolScreen.concat(PMIDlet.sprites.pages[24], dot, false), PMIDlet.sprites.pages[27], false);
				EvolScreen.drawScanlines(graphics);
				final byte[][] colorPages = { { 6 }, { 4 }, { 8, 100, 45, 100, 5 }, { 9 }, { 7 } };
				final byte[][] graphData = { PMIDlet.sprites.pages[25], PMIDlet.sprites.pages[24], PMIDlet.sprites.pages[27], graphLabel, chartLabel };
				EvolScreen.drawColumns(graphics, graphData, colorPages, 29, 17);
				EvolScreen.drawLabels(graphics, bottomTitle, null);
				break;
			}
			case 5: {
				EvolScreen.drawScanlines(graphics);
				final int lineHeight = 5 + EvolScreen.symbolFont.frameHeight;
				// Only lines inside the visible band are drawn while the list scrolls up.
				for (int i = 0; i < this.listSize; ++i) {
					if (208 + lineHeight * i - this.scrollOffset - 34 > 0 && 208 + lineHeight * i - this.scrollOffset < 174) {
						EvolScreen.drawText(graphics, this.items[i], 88, 208 + lineHeight * i - this.scrollOffset, (byte) 17, EvolScreen.symbolFont);
					}
				}
				// Each paint moves the list up 2 pixels.
				this.scrollOffset += 2;
				EvolScreen.drawLabels(graphics, bottomTitle, null);
				break;
			}
			case 6: {
				EvolScreen.drawScanlines(graphics);
				EvolScreen.drawText(graphics, PMIDlet.sprites.pages[9], 88, 17, (byte) 17, EvolScreen.symbolFont);
				this.drawBestTimes(graphics);
				EvolScreen.drawLabels(graphics, bottomTitle, null);
				break;
			}
			case 11: {
				EvolScreen.drawScanlines(graphics);
				EvolScreen.drawText(graphics, PMIDlet.sprites.pages[20], 88, 104, (byte) 17, EvolScreen.symbolFont);
				EvolScreen.drawLabels(graphics, emptyHint, emptyText);
				break;
			}
			case 12: {
				EvolScreen.drawScanlines(graphics);
				this.drawSlotScreen(graphics);
				break;
			}
			case 13: {
				EvolScreen.drawScanlines(graphics);
				this.drawCardScreen(graphics);
				break;
			}
			default: {
				break;
			}
		}
		// Widens the clip to paint black below row 208 in a band 240 high, then restores the 176 ×
		// 208 clip for later drawing.
		graphics.setClip(0, 0, 250, 250);
		graphics.setColor(0);
		graphics.fillRect(0, 208, 176, 240);
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Uses the same slide scheme as drawCardScreen, with postalDeck. slotIndex maps through
	 * Scenery.layerOrder to a layer, and that layer indexes the speed tables, label pages 73+ and
	 * 82+, and slotValues. The stars figure is seven times the layer's base speed.
	 */
	private final void drawSlotScreen(final Graphics graphics) {
		final byte[] topTitle = PMIDlet.sprites.pages[14];
		final byte[] topHint = PMIDlet.sprites.pages[22];
		final byte slotLayer = Scenery.layerOrder[this.slotIndex];
		// Looked up on every paint, not only while sliding, so prevSlot must already be a valid
		// index when state 12 is drawn.
		final byte prevSlotLayer = Scenery.layerOrder[this.prevSlot];
		final int stars = 7 * Scenery.baseSpeeds[slotLayer];
		final int time = Scenery.layerSpeeds[slotLayer];
		final byte[] slotImg = PMIDlet.sprites.pages[73 + slotLayer];
		final byte[] slotLabel = PMIDlet.sprites.pages[82 + slotLayer];
		final byte[] bigSlotImg = EvolScreen.concat(slotImg, new byte[0], true);
		if (this.sliding) {
			final byte[] prevSlotImg = PMIDlet.sprites.pages[73 + prevSlotLayer];
			int thumbsB = 176 + (this.postalDeck.frameWidth >> 1) + 4 << 3;
			if (this.slideReverse) {
				thumbsB = -((this.postalDeck.frameWidth >> 1) + 4 << 3);
			}
			this.slideX += (720 - this.slideX) / 3;
			this.slideOffset += (thumbsB - this.slideOffset) / 3;
			drawDeck(graphics, this.slideOffset >> 3, 34, this.postalDeck, prevSlotLayer, prevSlotImg);
			if (Math.abs((this.slideX >> 3) - 88) < 3) {
				this.sliding = false;
				this.slideX = 704;
			}
		}
		EvolScreen.drawText(graphics, PMIDlet.sprites.pages[18], 88, 17, (byte) 16, EvolScreen.symbolFont);
		drawDeck(graphics, this.slideX >> 3, 34, this.postalDeck, slotLayer, bigSlotImg);
		// A flagged slot gets the block overlay and caption, and the check at the end also drops
		// the hint label.
		if (this.slotPhotos[this.slotIndex]) {
			graphics.drawImage(this.blockImage, 88, 70, 33);
			EvolScreen.drawText(graphics, PMIDlet.sprites.pages[46], 88, 76, (byte) 16, EvolScreen.symbolFont);
		}
		final byte[] timerRow = EvolScreen.concat(EvolScreen.concat(PMIDlet.sprites.pages[52], EvolScreen.formatNumber(stars, 0), false), PMIDlet.sprites.pages[54], false);
		final byte[] countRow = EvolScreen.concat(PMIDlet.sprites.pages[53], EvolScreen.formatNumber(time, 0), false);
		final byte[] metersRow = EvolScreen.concat(PMIDlet.sprites.pages[55], slotLabel, false);
		final byte[] bestRow = EvolScreen.concat(PMIDlet.sprites.pages[62], GameScreen.formatTime(this.slotValues[slotLayer]), false);
		final byte[][] rows = { timerRow, countRow, metersRow, bestRow };
		EvolScreen.drawLines(graphics, rows, 14, 138, (byte) 0);
		if (this.slotPhotos[this.slotIndex]) {
			EvolScreen.drawLabels(graphics, topTitle, null);
		} else {
			EvolScreen.drawLabels(graphics, topTitle, topHint);
		}
	}

	/**
	 * Draws one entry at x: its text at y 138 − scrollUp, two white rules just above and below the
	 * frame band centred on 104 − scrollUp, and frame selectedIndex centred there. With the
	 * scrollUp of 34 passed here, the band centre is y 70 and the text sits at y 104.
	 */
	private static void drawDeck(final Graphics graphics, final int xPos, final int scrollUp, final SpriteSheet deck, final int selectedIndex, final byte[] currentImageText) {
		EvolScreen.drawText(graphics, currentImageText, xPos, 138 - scrollUp, (byte) 16, EvolScreen.symbolFont);
		int midY = 104 - scrollUp;
		graphics.setColor(16777215);
		graphics.drawLine(0, midY - (deck.frameHeight >> 1) - 1, 176, midY - (deck.frameHeight >> 1) - 1);
		graphics.drawLine(0, midY + (deck.frameHeight >> 1), 176, midY + (deck.frameHeight >> 1));
		deck.drawAligned(graphics, selectedIndex, xPos, midY, 0, (byte) 17);
	}

	/**
	 * Handles key -6. States 3 to 6 and 11 go through navigatePrevious, so state 3 steps back a
	 * page before leaving. State 12 returns to the card picker and state 13 to the menu.
	 */
	private final void goBack() {
		switch (this.state) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 11: {
				this.navigatePrevious();
				break;
			}
			case 12: {
				this.state = 13;
				break;
			}
			case 13: {
				this.state = 2;
				break;
			}
		}
	}

	/**
	 * Confirms in the current state. Pages and the quit prompt reuse navigateNext. The slot picker
	 * starts a race and the card picker moves to the slot picker, each only for an unflagged
	 * entry. The menu dispatches on menuIndex.
	 */
	private final void handleSelect() {
		switch (this.state) {
			case 3:
			case 11: {
				this.navigateNext();
				break;
			}
			case 12: {
				if (!this.slotPhotos[this.slotIndex]) {
					this.startGame();
				}
				break;
			}
			case 13: {
				if (!this.cardPhotos[this.cardIndex]) {
					this.state = 12;
					this.sliding = false;
					this.slideX = 704;
					// Shows the slot with no slide; prevSlot needs a valid index because
					// drawSlotScreen indexes Scenery.layerOrder with it unconditionally.
					this.prevSlot = 0;
				}
				break;
			}
			case 2: {
				switch (this.menuIndex) {
					case 0: {
						this.state = 13;
						this.sliding = false;
						this.slideX = 704;
						// prevCard is read only while sliding, so setting it to 0 just keeps it in
						// range.
						this.prevCard = 0;
						break;
					}
					case 1: {
						this.state = 13;
						break;
					}
					case 2: {
						this.state = 3;
						EvolScreen.pageIndex = 0;
						EvolScreen.paused = false;
						break;
					}
					case 7: {
						this.state = 6;
						SoundPlayer.play((byte) 1);
						break;
					}
					case 4: {
						// Sound 100 plays while the flag is still on, and sound 0 plays after it
						// is turned on; in both cases the flags are then saved to record 1.
						if (PMIDlet.enabled[0]) {
							SoundPlayer.play((byte) 100);
							PMIDlet.enabled[0] = false;
						} else {
							PMIDlet.enabled[0] = true;
							SoundPlayer.play((byte) 0);
						}
						RecordStorage.saveFlags((byte) 1, PMIDlet.enabled);
						break;
					}
					case 5: {
						PMIDlet.enabled[1] = !PMIDlet.enabled[1];
						RecordStorage.saveFlags((byte) 1, PMIDlet.enabled);
						break;
					}
					case 6: {
						SoundPlayer.play((byte) 1);
						// loadList switches to state 5; the ticker is unpaused at interval 50
						// while the list scrolls.
						this.loadList();
						PMIDlet.gameScreen.ticker.interval = 50;
						PMIDlet.gameScreen.ticker.paused = false;
						break;
					}
					case 3: {
						this.state = 4;
						break;
					}
					case 8: {
						this.state = 11;
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds the 18 list lines from pages 28 to 40, with the one-byte array blank as a spacer
	 * between groups; page 31 appears twice. It then enters state 5 with scrollOffset 34, so the
	 * list starts just below the visible band.
	 */
	private final void loadList() {
		this.listSize = 18;
		this.items = new byte[this.listSize][];
		final byte[] blank = { 100 };
		this.items[0] = PMIDlet.sprites.pages[28];
		this.items[1] = blank;
		this.items[2] = PMIDlet.sprites.pages[29];
		this.items[3] = PMIDlet.sprites.pages[30];
		this.items[4] = blank;
		this.items[5] = PMIDlet.sprites.pages[31];
		this.items[6] = PMIDlet.sprites.pages[32];
		this.items[7] = PMIDlet.sprites.pages[33];
		this.items[8] = PMIDlet.sprites.pages[34];
		this.items[9] = blank;
		this.items[10] = PMIDlet.sprites.pages[35];
		this.items[11] = PMIDlet.sprites.pages[36];
		this.items[12] = PMIDlet.sprites.pages[37];
		this.items[13] = PMIDlet.sprites.pages[38];
		this.items[14] = PMIDlet.sprites.pages[31];
		this.items[15] = PMIDlet.sprites.pages[39];
		this.items[16] = blank;
		this.items[17] = PMIDlet.sprites.pages[40];
		this.state = 5;
		this.scrollOffset = 34;
	}

	/**
	 * Centres screenImage on the 176 × 208 screen (anchor 3 is HCENTER | VCENTER).
	 */
	private final void drawScreenImage(final Graphics graphics) {
		graphics.drawImage(this.screenImage, 88, 104, 3);
	}

	/**
	 * If screenImage is still null, for example when the constructor was told not to load an
	 * image, this loads the second image on first use and then centres it the same way
	 * drawScreenImage does.
	 */
	private final void drawMenuImage(final Graphics graphics) {
		if (this.screenImage == null) {
			try {
				this.screenImage = CalraRel.createImage("/evol/png/ss.png", "evol.c");
			} catch (IOException e) {
				this.screenImage = null;
			}
		}
		graphics.drawImage(this.screenImage, 88, 104, 3);
	}
}
