/*
 * Runs the game's menu system as one long method on the canvas. buildPage waits for the shared
 * busy flag and loads sprite frames into bufferB, then starts music chosen by the entry page.
 * After that it loops once per page. Each pass reads the page record at offset pc in actionTable,
 * rebuilds the node tree in nodeBuf, slides the content panel into place and then reads keyInput
 * bits each frame until a selection changes pc. The method keeps a local return stack of page
 * offsets for back navigation and reads and writes game progress through the static state array.
 * It returns only when pc goes negative, or when page 62 finishes sliding in.
 */
package unnamed;

import com.hellomoto.fullscreen.FullscreenCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;

public class Game2 extends FullscreenCanvas {

	/**
	 * Opaque identifiers passed to createPlayer and GameUtils.decodeFrames; the code only passes
	 * them along and never inspects their values.
	 */
	static final int RES_MUSIC = 172586168;
	static final int RES_FAILURE_MUSIC = 467757930;
	static final int RES_VICTORY_MUSIC = 156529251;
	static final int RES_KERNING = 216469781;
	static final int RES_TITLE_IMAGE = 83824597;
	static final int RES_TITLE_ALT = 393286735;
	static final int RES_REGULAR_TURRET = 575478316;
	static final int RES_MULTI_TURRET = 272900800;

	/**
	 * buildPage only reads this flag; before and after each resource step it spins on Thread.yield
	 * until the flag is false.
	 */
	public static boolean busy;
	public int width;
	public int height;
	public static boolean ditherEnabled;
	public static boolean extraSlots;
	public static boolean fadeEnabled;
	public long frameStart;
	public long frameElapsed;
	public static int[] rankLabels;
	public static int[] levelNames;
	/**
	 * Shared progress slots at fixed indices. Examples from this method: state[5] picks page
	 * variants, state[17] is the value behind the health header, and the bits of state[58] unlock
	 * chapters (bits 0-3), pick page 509 over 375 (0x10) and show an extra item on page 803
	 * (0x80).
	 */
	public static int[] state;
	public static int[] cellTable;
	public static int activeIndex;
	public static short[][] ghostCache;
	public static Font font;
	public static int fontHeight;
	public static int loaded;
	public int rootIndex;
	public int[] bonusTable;
	public static int keyInput;
	public static int selectedLevel;
	public static int levelDataOffset;
	public int[] pageNodes;
	public int[] bufferB;
	/**
	 * hintIdx, bitCount, bitMask, barHeight, leftIdx and rightIdx, together with counter, hold
	 * offsets returned by decodeFrames into bufferB. Words +10 and +11 of those records are read
	 * as width and height. For counter, leftIdx and rightIdx a negative value means the frame is
	 * absent.
	 */
	public int hintIdx;
	public int bitCount;
	public int bitMask;
	public int barHeight;
	public int leftIdx;
	public int rightIdx;
	public int counter;
	/**
	 * Easing curve read at indices 0..255 during the panel slide; each entry is a fraction scaled
	 * by 256, because the product with the distance is shifted right by 8.
	 */
	public static int[] scaleTable;
	public static int[] kerningTable;
	public static int[] accumTable;
	public static int[] gainTable;
	public static int[] colorTable;
	public static String[] names;
	public static int[] flagTable;
	public static int[] countTable;
	/**
	 * Holds length-prefixed strings: the char at an offset gives the length and the text follows
	 * it, as the title loop and the new String(chars, off + 1, chars[off]) calls read it.
	 */
	public static char[] charBuffer;
	/**
	 * Option tables: detailTable[t] is the number of choices, and detailTable[t + 1 + v] is the
	 * char offset of the length-prefixed label for choice v.
	 */
	public static int[] detailTable;
	public static int[] freqTableD;
	/**
	 * Page records, addressed by page offset pc: [0] item count, [1] title index (negative means
	 * use countTable), [2] header text, [3] scroll offset, [4] background kind. Four-int entries
	 * start at pc + 5: text, kind in the high 16 bits with an option table or target page in the
	 * low 16, a state slot, and an action code. This method rewrites some entries while it runs.
	 */
	public static int[] actionTable;
	public static short[] ghostData;
	public static int mode;
	public static Random random;

	// Builds the menu page for the given action table entry, then runs its input loop
	// until the player leaves the menu system.
	public final int buildPage(int[] nodeBuf, int pc, int rowY) {
		// Returns -1 when an exit entry sets pc to -2, and 0 when pc becomes -1 or after page 62
		// has slid in. rowY is the panel's starting y and is updated to the final slide position,
		// so the next page slides on from there.
		int colX = 0;
		int selected = 0;
		// Points at the top used slot of returnStack, and each page pushes its pc by
		// pre-incrementing it. Pages that must not be returned to reset it to -1, or pop it by 2
		// or 3.
		int returnStackPtr = -1; // -1 = empty stack
		int hoverPlayer = -1;
		int pressPlayer = -1;
		int idlePlayer = -1;
		int editMode = 0;
		// First score row shown on page 690; -1 forces the page to recompute it.
		int visibleCount = -1;
		// Char position at which the next screen of long text on pages 625/638/651 continues; 0
		// restarts from the beginning.
		int nameIdx = 0;
		int scoreSlot = 0;
		int headerNode = -1;
		// Parallel arrays for selectable items: nodes[i] is the node of item i, and keys[i] is the
		// offset of its entry relative to pc + 5, so entry i sits at key 4*i.
		int[] nodes = new int[20];
		int[] keys = new int[20];
		int[] detailCtrl = new int[6];

		// Snapshot of state[12..16] divided by 8. Action 1 uses it to restore an upgrade level it
		// had toggled off.
		for (int w = 0; w < 5; w++) {
			detailCtrl[w] = state[12 + w] >> 3;
		}

		detailCtrl[5] = state[17];
		int firstNode = 0;
		// All text offsets below index midlet.chars, so it must point at charBuffer before any
		// text node is built.
		midlet.chars = charBuffer;
		// Stays 1 while the menu runs; every return path first sets it back to 0.
		loaded = 1;
		int[] returnStack = new int[16];

		// The glyph sheet is decoded only when the first word of bufferB is at most 1; otherwise
		// the existing hintIdx is reused.
		if (bufferB[0] <= 1) {
			while (busy) {
				Thread.yield();
			}

			GameUtils.openResource(2087808, 0);
			GameUtils.resetBuffer(bufferB, 0, false);
			hintIdx = GameUtils.decodeFrames(bufferB, RES_KERNING, -1, 917761);
		}

		while (busy) {
			Thread.yield();
		}

		// Entering at one of these five pages skips releasing players and reloading frames, so the
		// sprites and music already in place carry on.
		if (pc != 162 && pc != 179 && pc != 340 && pc != 552 && pc != 607) {
			releaseAllPlayers();
			while (busy) {
				Thread.yield();
			}
			GameUtils.openResource(2087808, 0);
			counter = GameUtils.decodeFrames(bufferB, RES_TITLE_IMAGE, -1, 917761);
			bitCount = GameUtils.decodeFrames(bufferB, RES_TITLE_ALT, -1, 917761);
			bitMask = GameUtils.decodeFrames(bufferB, RES_REGULAR_TURRET, -1, 917761);
			barHeight = GameUtils.decodeFrames(bufferB, RES_MULTI_TURRET, -1, 917761);
			leftIdx = GameUtils.decodeFrames(bufferB, -1, -1, 917761);
			rightIdx = GameUtils.decodeFrames(bufferB, -1, -1, 917761);

			while (busy) {
				Thread.yield();
			}

			while (busy) {
				Thread.yield();
			}

			// Music depends on the entry page. On page 366, if the failure player cannot be
			// created (negative handle), the idle player is created and played instead. idlePlayer
			// is kept so that action 2 on slot 44 can restart it.
			switch (pc) {
			case 276:
			case 496:
				playIfEnabled(createPlayer(RES_MUSIC), 1, 1);
				break;

			case 289:
			case 483:
				playIfEnabled(createPlayer(RES_VICTORY_MUSIC), 1, 1);
				break;

			case 366: {
				int failurePlayer = createPlayer(RES_FAILURE_MUSIC);
				playIfEnabled(failurePlayer, 1, 1);
				if (failurePlayer >= 0) {
					break;
				}
				idlePlayer = createPlayer(-1);
				playIfEnabled(idlePlayer, 1, 2);
				break;
			}

			default:
				idlePlayer = createPlayer(-1);
				playIfEnabled(idlePlayer, 1, 2);
				break;
			}
		}

		while (busy) {
			Thread.yield();
		}

		// -------- Core loop: 1 pass = 1 page

		int nodeBufBottom = nodeBuf[0];

		while (true) {

			midlet.index = 0;
			int scrollOffset = actionTable[pc + 3];
			GameUtils.resetBuffer(nodeBuf, nodeBufBottom, false);

			// A pc of -2 or lower, set by exit entries, returns -1; a pc of -1 returns 0.
			if (pc < -1) {
				loaded = 0;
				return -1;
			}

			if (pc < 0) {
				loaded = 0;
				return 0;
			}

			// Pages 0 and 188 act as roots, so the return stack is emptied before they push
			// themselves.
			if (pc == 0 || pc == 188) {
				returnStackPtr = -1;
			}

			// Setup visual base nodes: background and content panel

			int background = actionTable[pc + 4];
			int node0;
			// Kind 0 draws a full-screen rectangle in the colour flagTable[state[5]]. Kinds 1 to 3
			// try the counter, leftIdx and rightIdx frames in that order and fall through to the
			// next when a frame is missing, replacing background with that same colour. For
			// example, kind 2 with leftIdx -1 and rightIdx 5 uses the rightIdx frame. Any other
			// kind draws a rectangle whose colour is the kind value itself.
			switch (background) {
			case 0:
				node0 = GameUtils.allocRecord(nodeBuf, 655618);
				nodeBuf[node0 + 8] = width;
				nodeBuf[node0 + 9] = height;
				if (background != 0) {
					nodeBuf[node0 + 7] = background;
				} else {
					nodeBuf[node0 + 7] = flagTable[state[5]];
				}
				nodeBuf[node0 + 2] = -height;
				break;

			case 1:
				if (counter >= 0) {
					node0 = GameUtils.appendArray(nodeBuf, bufferB, counter);
					nodeBuf[node0 + 2] = -nodeBuf[node0 + 11];
					break;
				}
				background = flagTable[state[5]];
			case 2:
				if (leftIdx >= 0) {
					node0 = GameUtils.appendArray(nodeBuf, bufferB, leftIdx);
					nodeBuf[node0 + 2] = -nodeBuf[node0 + 11];
					break;
				}
				background = flagTable[state[5]];
			case 3:
				if (rightIdx >= 0) {
					node0 = GameUtils.appendArray(nodeBuf, bufferB, rightIdx);
					nodeBuf[node0 + 2] = -nodeBuf[node0 + 11];
					break;
				}
				background = flagTable[state[5]];
			default:
				node0 = GameUtils.allocRecord(nodeBuf, 655618);
				nodeBuf[node0 + 8] = width;
				nodeBuf[node0 + 9] = height;
				nodeBuf[node0 + 2] = -height;
				nodeBuf[node0 + 7] = background;
				break;
			}

			// Word 4 marks a node visible, so a negative colour from the default case leaves the
			// background hidden.
			if (background >= 0) {
				nodeBuf[node0 + 4] = 1;
			}

			// Node words as this method uses them: +1 x, +2 y, +4 visible, +5 link to node1, +7
			// colour or frame, +8/+9 size or text offset/length, +10 flags (64 focus, 24 or 17
			// alignment) or width, +11 height. The panel starts at rowY and is scrollOffset
			// shorter than the screen.
			int node1 = GameUtils.allocRecord(nodeBuf, 655618);
			nodeBuf[node0 + 5] = node1;
			nodeBuf[node1 + 2] = rowY;
			nodeBuf[node1 + 8] = width;
			nodeBuf[node1 + 9] = height - scrollOffset;
			nodeBuf[node1 + 7] = 16777215;
			nodeBuf[node1 + 4] = 1;

			int lastNode = 0;
			int glyphX = 8;

			// Title drawn with bitmap glyphs
			if (pc != 366) {
				int titleIdx = actionTable[pc + 1];

				if (titleIdx < 0) {
					titleIdx = countTable[state[5]];
				}

				// Each title character maps to a glyph frame by its position in the lowercased
				// alphabet string. Characters outside the string advance x by half the width of
				// the first glyph. For "ab", 'a' is placed at x 8 and 'b' at 8 plus the width of
				// frame 'a'.
				for (int c = 0; c < charBuffer[titleIdx]; c++) {
					int glyph = "abcdefghijklmnopqrstuvwxyz\u00fc\u00e9\u00e1\u00ed\u00ec\u00f3\u00e8\u00e7\u00f1\u00fa."
							.indexOf(Character.toLowerCase(charBuffer[titleIdx + c + 1]));
					if (glyph < 0) {
						glyphX += nodeBuf[firstNode + 10] >> 1;
					} else {
						lastNode = GameUtils.appendArray(nodeBuf, bufferB, hintIdx);

						if (c == 0) {
							firstNode = lastNode;
						}

						nodeBuf[lastNode + 5] = node1;
						nodeBuf[lastNode + 2] = -nodeBuf[lastNode + 11];
						nodeBuf[lastNode + 1] = glyphX;
						nodeBuf[lastNode + 7] = glyph;
						nodeBuf[lastNode + 4] = 1;
						glyphX += getImageWidth(nodeBuf[firstNode + 13] + glyph);
					}
				}
			}

			// Before page 62 is built, state[1] and state[2] are filled in: copied from state[9]
			// and state[7] when state[5] is 0, or drawn at random when it is 2. The chapter draw
			// repeats until it hits a set bit among the low three bits of state[58], so at least
			// one of them must be set.
			if (pc == 62) {
				if (state[5] == 0) {
					state[1] = state[9];
					state[2] = state[7];
				} else if (state[5] == 2) {
					state[0] = randomBelow(3);
					state[1] = randomBelow(2);

					int chapter;
					do {
						chapter = randomBelow(3);
					} while ((state[58] & 1 << chapter) == 0); // only unlocked chapters

					state[2] = chapter;
				}
			}

			// Choose the header text index

			int textIdx = actionTable[pc + 2];

			if (pc == 263) {
				textIdx = levelNames[state[7]];
			}

			if (pc == 690 && scoreSlot >= 12) {
				textIdx = 789;
			}

			if (pc == 62) {
				if (state[5] == 0) {
					textIdx = 647;
				} else {
					textIdx = 664;
				}
			}

			int contentY = 2;

			if (textIdx >= 0) {
				headerNode = GameUtils.allocNode(nodeBuf, 8, 2, node1, textIdx, 6908003, 0, 1);
				// Content begins one text line plus 2 pixels below the header; without a header it
				// starts at 2.
				contentY = nodeBuf[headerNode + 2] + fontHeight + 2;
			}

			// On page 311, word 8 of the header node indexes midlet.names, and that string is
			// replaced with one of two texts, chosen by whether state[17] is above 60.
			if (pc == 311) {
				lastNode = nodeBuf[headerNode + 8];
				int healthText;
				if (state[17] > 60) {
					healthText = 1266;
				} else {
					healthText = 1250;
				}
				midlet.names[lastNode] = expandPercentCodes(new String(midlet.chars, healthText + 1,
						midlet.chars[healthText]));
			}

			int cursorNode = 0;
			int itemCount = 0;
			// The page is pushed before it is built. Back pops twice, so the target page pushes
			// itself into the same slot again: with stack [0,104,420] and pointer 2, back sets the
			// pointer to 1, loads pc 104 and leaves the pointer at 0.
			returnStackPtr++;
			returnStack[returnStackPtr] = pc;

			switch (pc) {
			case 62: {
				// Twelve 20-pixel boxes form two rows of six, centred on a 120-pixel span: with
				// width 176, cellX starts at 28. Even cells go on the upper row, odd cells on the
				// lower row, and x moves right after each odd cell.
				int cellX = width - 120 >> 1;
				rootIndex = nodeBuf[0];
				for (int cell = 0; cell < 12; cell++) {
					int box = GameUtils.allocRecord(nodeBuf, 655618);
					nodeBuf[box + 1] = cellX;
					if ((cell & 1) == 0) {
						nodeBuf[box + 2] = (height >> 1) - 20;
					} else {
						nodeBuf[box + 2] = height >> 1;
					}
					nodeBuf[box + 8] = 20;
					nodeBuf[box + 9] = 20;
					nodeBuf[box + 7] = 14540253;
					if ((cell & 1) == 1) {
						cellX += 20;
					}
				}
				break;
			}

			case 67:
			case 226: {
				// grid of seven level icons, three per row
				int top = contentY;
				// The gap splits the leftover width into four equal spaces around three icons:
				// width 176 with 40-pixel icons gives 14. y centres the three rows within the
				// scroll area.
				int gap = width - bufferB[bitCount + 10] * 3 >> 2;
				int rowStep = 4 + bufferB[bitCount + 11];
				int y = -scrollOffset + (scrollOffset - bufferB[hintIdx + 11] - rowStep * 3 - 4 >> 1);
				int icon = 0;
				int index = 0;
				do {
					int column = 0;
					int x = gap;
					while (column < 3 && x < width && index < 7) {
						icon = GameUtils.appendArray(nodeBuf, bufferB, bitCount);
						nodeBuf[icon + 1] = x;
						nodeBuf[icon + 2] = y;
						nodeBuf[icon + 5] = node1;
						// Icon frames are odd when unfocused; the focused item drops to the even
						// frame below it, as the decrement after this loop and the focus code
						// later do.
						nodeBuf[icon + 7] = 1 + (index << 1);
						nodeBuf[icon + 4] = 1;
						keys[itemCount] = index << 2;
						nodes[itemCount++] = icon;
						index++;
						column++;
						x += gap + bufferB[bitCount + 10];
					}
					y += rowStep;
				} while (index < 7);
				// The seventh icon is moved into the middle column. The back item gets key 28,
				// which is entry 7.
				nodeBuf[icon + 1] = gap + gap + bufferB[bitCount + 10];
				contentY = top + 3;
				keys[itemCount] = 28;
				nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, contentY, node1, 129, 6908003, 0, 1);
				this.pageNodes = nodeBuf;
				nodeBuf[nodes[selected] + 7]--;
				break;
			}

			// One row per chapter. An entry whose bit in state[58] is clear gets action code 5,
			// which focus movement and selection skip; unlocked ones get 11. The back item uses
			// key 16, which is entry 4.
			case 104: {
				int iconWidth = bufferB[bitMask + 10];
				int slot = 0;
				int entry = 0;
				while (slot < 4) {
					int icon = GameUtils.appendArray(nodeBuf, bufferB, bitMask);
					nodeBuf[icon + 1] = 8;
					nodeBuf[icon + 2] = contentY;
					nodeBuf[icon + 5] = node1;
					nodeBuf[icon + 7] = (slot << 1) + 1;
					nodeBuf[icon + 4] = 1;
					keys[itemCount] = entry;
					nodes[itemCount++] = icon;
					// locked chapters cannot be selected
					if ((state[58] & 1 << slot) == 0) {
						actionTable[pc + entry + 8] = 5;
					} else {
						actionTable[pc + entry + 8] = 11;
					}
					GameUtils.allocNode(nodeBuf, 8 + iconWidth + 2, contentY + 2, node1, actionTable[pc + 5 + entry],
							2763294, 0, 1);
					contentY += bufferB[bitMask + 11];
					slot++;
					entry += 4;
				}
				contentY += 3;
				keys[itemCount] = 16;
				nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, contentY, node1, 129, 6908003, 0, 1);
				this.pageNodes = nodeBuf;
				nodeBuf[nodes[selected] + 7]--;
				break;
			}

			// Page 474 also clears the return stack. Each ranking page reads six values from state
			// starting at base 18, 24 or 30.
			case 474:
				returnStackPtr = -1;
			case 217:
			case 302:
			case 465: {
				int[] order = { 0, 1, 2, 3, 4, 5 };
				int base = 0;
				switch (pc) {
				case 217:
					base = 18;
					break;
				case 302:
					base = 24;
					break;
				case 465:
				case 474:
					base = 30;
					break;
				default:
					break;
				}
				int pos = 0;
				while (true) {
					// sort the six entries by their value
					if (state[base + order[pos]] > state[base + order[pos + 1]]) {
						int swap = order[pos];
						order[pos] = order[pos + 1];
						order[pos + 1] = swap;
						pos = 0;
					} else {
						pos++;
					}
					if (pos >= 5) {
						int y = contentY + 3;
						for (int rank = 0; rank < 6; rank++) {
							int entry;
							// Base 30 lists the entries from largest to smallest, and the other
							// bases from smallest to largest. Entry 0 takes its name from
							// formatValue(300) and a highlight colour; the others take rankLabels.
							if (base == 30) {
								entry = order[5 - rank];
							} else {
								entry = order[rank];
							}
							int align;
							int color;
							if (entry == 0) {
								align = 0;
								color = 3677460;
							} else {
								align = 0;
								color = 9202534;
							}
							GameUtils.allocNode(nodeBuf, 8, y, node1, 1138 + rank * 3, color, align, 1);
							if (entry == 0) {
								GameUtils.allocTextNode(nodeBuf, 30, y, node1, formatValue(300), color, 0, 1);
							} else {
								GameUtils.allocNode(nodeBuf, 30, y, node1, rankLabels[entry], color, 0, 1);
							}
							GameUtils.allocTextNode(nodeBuf, width - 8, y, node1, formatValue(base + entry), color, 24, 1);
							y += fontHeight + 1;
						}
						// The only selectable item is the one at entry 0. Focus is shown by flag
						// 64 in word 10 and the colour 2763294.
						keys[0] = 0;
						nodes[0] = GameUtils.allocNode(nodeBuf, 8, y, node1, 430, 6908003, 0, 1);
						itemCount = 1;
						this.pageNodes = nodeBuf;
						int focus = nodes[selected];
						nodeBuf[focus + 10] = 64;
						nodeBuf[focus + 7] = 2763294;
						break;
					}
				}
				break;
			}

			// Page 375 clears state[61] and falls into 420, which starts focus at item 7. Both
			// then build the generic list.
			case 375:
				state[61] = 0;
			case 420:
				selected = 7;
			default: {
				int y = contentY + 3;

				if (pc == 129) {
					// On page 129 an image cursor shows frame 3*state[2], and focus moves later
					// shift it by the selected row.
					cursorNode = GameUtils.appendArray(nodeBuf, bufferB, barHeight);
					nodeBuf[cursorNode + 1] = 85;
					nodeBuf[cursorNode + 2] = y;
					nodeBuf[cursorNode + 5] = node1;
					nodeBuf[cursorNode + 7] = 3 * state[2];
					nodeBuf[cursorNode + 4] = 1;
				}

				int item = 0;
				int entry = 0;

				// Each action entry is 4 ints: [text, style|table, slot, status]
				while (item < actionTable[pc + 0]) {
					// The entry kind is the high half of word 1. 0x20000 is a label plus a value
					// text taken from its option table by the state slot (page 311 uses the slot
					// divided by 8). 0x60000 adds a value on the previous line. 0x80000 adds a
					// blank line. 0x90000 centres a label. 0xA0000 only reserves a line.
					switch (actionTable[pc + 5 + entry + 1] & ~0xffff) {
					case 131072: {
						// Entry 446 is enabled (code 2) only when state[5] is 1 and ditherEnabled
						// is set; otherwise it is disabled and gets no value node.
						if (actionTable[pc + 5 + entry] == 446) {
							if (state[5] != 1 || !ditherEnabled) {
								actionTable[pc + 5 + entry + 3] = 5;
								break;
							}
							actionTable[pc + 5 + entry + 3] = 2;
						}
						colX = 8;
						GameUtils.allocNode(nodeBuf, colX, y, node1, actionTable[pc + 5 + entry], 6908003, 0, 1);
						lastNode = GameUtils.allocRecord(nodeBuf, 721156);
						nodeBuf[lastNode + 1] = 85;
						nodeBuf[lastNode + 2] = y;
						nodeBuf[lastNode + 5] = node1;
						if (pc == 311) {
							nodeBuf[lastNode + 8] = detailTable[(actionTable[pc + 5 + entry + 1] & 0xffff) + 1
									+ (state[actionTable[pc + 5 + entry + 2] & 0xff] >> 3)];
						} else {
							nodeBuf[lastNode + 8] = detailTable[(actionTable[pc + 5 + entry + 1] & 0xffff) + 1
									+ state[actionTable[pc + 5 + entry + 2] & 0xff]];
						}
						// Word 9 takes the string length from its prefix char, and word 8 then
						// steps past the prefix to the first character.
						nodeBuf[lastNode + 9] = midlet.chars[nodeBuf[lastNode + 8]];
						nodeBuf[lastNode + 8]++;
						nodeBuf[lastNode + 7] = 6908003;
						nodeBuf[lastNode + 4] = 1;
						// On screens 128 pixels wide or narrower, page 129 right-aligns values at
						// the right edge (flag 24) instead of placing them at x 85.
						if (pc == 129 && width <= 128) {
							nodeBuf[lastNode + 1] = width - 1;
							nodeBuf[lastNode + 10] = 24;
						}
						break;
					}

					case 393216:
						// The first extra value goes to the middle of the screen, and later ones
						// move right by one 'w' width plus 1. y backs up a line so the value
						// shares its label's row.
						if (colX < (width >> 1) - 4) {
							colX = (width >> 1) - 4;
						} else {
							colX += font.charWidth('w') + 1;
						}
						y -= fontHeight + 1;
						lastNode = GameUtils.allocNode(nodeBuf, colX, y, node1, actionTable[pc + 5 + entry], 6908003, 17, 1);
						nodeBuf[lastNode + 8] = detailTable[(actionTable[pc + 5 + entry + 1] & 0xffff) + 1
								+ state[actionTable[pc + 5 + entry + 2] & 0xff]] + 1;
						nodeBuf[lastNode + 9] = midlet.chars[detailTable[(actionTable[pc + 5 + entry + 1] & 0xffff) + 1
								+ state[actionTable[pc + 5 + entry + 2] & 0xff]]];
						break;

					case 524288:
						y += fontHeight + 1;
						break;

					case 589824:
						lastNode = GameUtils.allocNode(nodeBuf, width >> 1, y, node1, actionTable[pc + 5 + entry], 6908003,
								17, 1);
						y--;
						break;

					case 655360:
						break;

					default:
						colX = 8;
						lastNode = GameUtils.allocNode(nodeBuf, 8, y, node1, actionTable[pc + 5 + entry], 6908003, 0, 1);

						if (pc == 188 && item == 1) {
							// Page 188 adds a rank label from state[10] beside item 1, and beside
							// item 3 the text for the largest of state[12..16] divided by 8.
							GameUtils.allocNode(nodeBuf, 85, y, node1, 1138 + state[10] * 3, 6908003, 0, 1);
						}

						if (pc == 188 && item == 3) {
							int max = state[12];
							if (state[13] > max) {
								max = state[13];
							}
							if (state[14] > max) {
								max = state[14];
							}
							if (state[16] > max) {
								max = state[16];
							}
							if (state[15] > max) {
								max = state[15];
							}
							GameUtils.allocNode(nodeBuf, 85, y, node1, freqTableD[max >> 3], 6908003, 0, 1);
						}
						break;
					}

					y += fontHeight + 1;

					// only entries below this style can be selected
					if (actionTable[pc + 5 + entry + 1] < 458752) {
						keys[itemCount] = entry;
						nodes[itemCount++] = lastNode;
					}
					item++;
					entry += 4;
				}

				this.pageNodes = nodeBuf;
				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;
				break;
			}

			case 573:
			case 803: {
				if (pc == 573) {
					// Levels are numbered state[1] + 3*state[2], 24 ints each: state[1] 2 and
					// state[2] 1 give level 5 at offset 120. Page 803 always uses level 12.
					selectedLevel = state[1] + state[2] * 3;
					levelDataOffset = selectedLevel * 24;
				} else {
					selectedLevel = 12;
					levelDataOffset = selectedLevel * 24;
					if (state[5] != 4) {
						returnStackPtr = -1;
					}
				}

				int y = contentY + 3;

				// The banner is drawn only when at least 11 lines fit and fadeEnabled is set. With
				// height 208 and fontHeight 16, (208-7)/17 is 11, so it fits. fadeEnabled is then
				// cleared, so the banner appears only once.
				if ((height - 7) / (fontHeight + 1) >= 11 && state[5] != 4 && fadeEnabled) {
					if (state[65] >= 0 && state[65] <= 3) {
						GameUtils.allocNode(nodeBuf, width >> 1, y, node1, 681, 3677460, 17, 1);
					} else {
						GameUtils.allocNode(nodeBuf, width >> 1, y, node1, 699, 3677460, 17, 1);
					}
					y += fontHeight + 4;
				}

				fadeEnabled = false;

				// Three two-line rank rows; the rank equal to state[65] is highlighted, and
				// state[65] is then reset to -1 so the highlight is not repeated.
				for (int rank = 0; rank < 3; rank++) {
					int align;
					int color;
					if (rank == state[65]) {
						align = 0;
						color = 3677460;
					} else {
						align = 0;
						color = 9202534;
					}
					GameUtils.allocNode(nodeBuf, 11, y, node1, 1138 + rank * 3, color, align, 1);
					GameUtils.allocTextNode(nodeBuf, 29, y, node1, formatValue(257 + rank), color, align, 1);
					int nextY = y + (fontHeight + 1);
					GameUtils.allocTextNode(nodeBuf, 29, nextY, node1, formatValue(264 + rank), color, align, 1);
					GameUtils.allocTextNode(nodeBuf, width - 8 - 3, nextY, node1, formatValue(260 + rank), color,
							align | 0x10 | 8, 1);
					y = nextY + (fontHeight + 1);
				}

				state[65] = -1;
				itemCount = 0;

				// An extra entry-0 item appears when a ghost exists for this level on page 573, or
				// when bit 0x80 of state[58] is set on page 803.
				if (true & ditherEnabled) {
					if (pc == 573) {
						int level = state[2] * 3 + state[1];
						if (ghostCache[level] != null) {
							keys[itemCount] = 0;
							nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 488, 6908003, 0, 1);
							y += fontHeight + 1;
						}
					} else if (pc == 803 && (state[58] & 0x80) != 0) {
						keys[itemCount] = 0;
						nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 488, 6908003, 0, 1);
						y += fontHeight + 1;
					}
				}

				keys[itemCount] = 4;

				// The last item is entry 1. When state[5] is 1 it becomes "go to page 104"
				// (0x10000 | 104) and the stack drops two pages; otherwise it is a back entry.
				switch (state[5]) {
				case 1:
					nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 430, 6908003, 0, 1);
					actionTable[pc + 5 + 4 + 1] = 65640;
					returnStackPtr -= 2;
					if (returnStackPtr < -1) {
						returnStackPtr = -1;
					}
					break;
				default:
					nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 129, 6908003, 0, 1);
					actionTable[pc + 5 + 4 + 1] = 196608;
					break;
				}

				this.pageNodes = nodeBuf;
				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;
				break;
			}

			case 616: {
				int y = contentY + 3;
				int second;
				// Each label stays paired with its value, and only the order of the pairs changes:
				// the 300/62 pair comes first when state[62] < state[6], otherwise the 301/6 pair
				// leads.
				if (state[62] < state[6]) {
					second = 0;
				} else {
					second = 1;
				}

				GameUtils.allocNode(nodeBuf, 8, y, node1, 1138, 9202534, 0, 1);
				GameUtils.allocTextNode(nodeBuf, 30, y, node1, formatValue(300 + second), 9202534, 0, 1);

				if (second == 0) {
					GameUtils.allocTextNode(nodeBuf, width - 8, y, node1, formatValue(62), 9202534, 24, 1);
				} else {
					GameUtils.allocTextNode(nodeBuf, width - 8, y, node1, formatValue(6), 9202534, 24, 1);
				}

				int nextY = y + (fontHeight + 1);

				GameUtils.allocNode(nodeBuf, 8, nextY, node1, 1141, 9202534, 0, 1);
				GameUtils.allocTextNode(nodeBuf, 30, nextY, node1, formatValue(301 - second), 9202534, 0, 1);

				if (second == 1) {
					GameUtils.allocTextNode(nodeBuf, width - 8, nextY, node1, formatValue(62), 9202534, 24, 1);
				} else {
					GameUtils.allocTextNode(nodeBuf, width - 8, nextY, node1, formatValue(6), 9202534, 24, 1);
				}

				int backY = nextY + (fontHeight + 1);

				keys[0] = 0;
				nodes[0] = GameUtils.allocNode(nodeBuf, 8, backY, node1, 430, 6908003, 0, 1);
				itemCount = 1;
				this.pageNodes = nodeBuf;
				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;
				break;
			}

			case 625:
			case 638:
			case 651: {
				// long text, shown one page at a time
				int top = contentY;
				// layoutText fills the free height starting from nameIdx and returns a nonzero
				// continuation when text is left over.
				int remaining = GameUtils.layoutText(nodeBuf, 11, top, width - 8 - 8,
						height - top - scrollOffset - 4 - fontHeight, node1, actionTable[pc + 5], nameIdx, 9202534, 0, 1);

				int backY = height - fontHeight - 4;

				keys[0] = 4;
				// The back item is passed 0 where other items pass node1, and it sits at the
				// bottom of the screen.
				nodes[0] = GameUtils.allocNode(nodeBuf, 8, backY, 0, 430, 6908003, 0, 1);
				itemCount = 1;
				this.pageNodes = nodeBuf;
				selected = 0;
				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;

				// When all the text fits, entry 1 becomes a go-to to page 33 or page 651. When
				// text remains, it points back at this same page, so selecting it rebuilds the
				// page from remaining - 1.
				if (remaining == 0) {
					if (pc == 638 && ditherEnabled) {
						actionTable[pc + 5 + 5] = 66187;
					} else {
						actionTable[pc + 5 + 5] = 65569;
					}
					nameIdx = 0;
					break;
				}
				actionTable[pc + 5 + 5] = 0x10000 | pc;
				nameIdx = remaining - 1;
				break;
			}

			case 690: {
				int count = GameUtils.intBuffer.length;

				// The second screen (rows 5 onward) opens automatically only if extraSlots is
				// clear, there are more than 5 scores, state[5] is 0 or 1 and lastResourceId is at
				// least 5. For example, with 8 scores and visibleCount 5, rows 5-7 are shown.
				if (visibleCount < 0) {
					if (!extraSlots && count > 5 && (state[5] == 1 || state[5] == 0) && GameUtils.lastResourceId >= 5) {
						visibleCount = 5;
					} else {
						visibleCount = 0;
					}
				}

				if (visibleCount == 0 && count > 5) {
					count = 5;
				}

				int y = contentY + 3;

				// An empty table shows one message, disables entries 0 and 11 and sets state[66]
				// to 1, which action 15 later checks.
				if (GameUtils.intBuffer.length == 0) {
					GameUtils.allocNode(nodeBuf, 11, y, node1, 459, 9202534, 0, 1);
					actionTable[pc + 6] = 458752;
					actionTable[pc + 8] = 5;
					y += fontHeight + 3;
					actionTable[pc + 48] = 5;
					state[66] = 1;
				} else {
					for (int entry = visibleCount; entry < count; entry++) {
						int align;
						int color;
						if (!extraSlots && entry == GameUtils.lastResourceId - 1) {
							align = 0;
							color = 3677460;
						} else {
							align = 0;
							color = 9202534;
						}

						int rankNode = GameUtils.allocNode(nodeBuf, 11, y, node1, 1138 + entry * 3, color, align, 1);

						// With state[5] 1 and extraSlots set, each row becomes selectable, with
						// action 130 and a go-to to page 62.
						if (state[5] == 1 && extraSlots) {
							keys[itemCount] = entry << 2;
							nodes[itemCount++] = rankNode;
							actionTable[pc + 6 + (entry << 2)] = 65598;
							actionTable[pc + 8 + (entry << 2)] = 130;
						}

						GameUtils.allocTextNode(nodeBuf, 29, y, node1, GameUtils.stringCache[entry], color, align, 1);
						GameUtils.allocTextNode(nodeBuf, width - 8 - 3, y, node1, formatTime(GameUtils.intBuffer[entry]),
								color, align | 0x10 | 8, 1);
						y += fontHeight + 1;
					}

					y += 3;

					// The toggle item (entry 10, action 132) exists only when there are more than
					// 5 scores, and its label depends on which half is showing.
					if (GameUtils.intBuffer.length > 5) {
						actionTable[pc + 48] = 132;
						keys[itemCount] = 40;
						if (visibleCount <= 0) {
							nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 160, 6908003, 0, 1);
						} else {
							nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 170, 6908003, 0, 1);
						}
						y += fontHeight + 1;
					} else {
						actionTable[pc + 48] = 5;
					}
				}

				keys[itemCount] = 44;
				nodes[itemCount++] = GameUtils.allocNode(nodeBuf, 8, y, node1, 129, 6908003, 0, 1);

				// The final item is entry 11. When state[5] is 1 it goes to page 129 and the stack
				// drops three pages; otherwise it goes back with the stack two pages shorter.
				// Focus starts at the first item in the first case and at the last item otherwise.
				if (state[5] == 1) {
					actionTable[pc + 5 + 44 + 1] = 65665;
					returnStackPtr -= 3;
					if (returnStackPtr < -1) {
						returnStackPtr = -1;
					}
				} else {
					returnStackPtr -= 2;
					if (returnStackPtr < -1) {
						returnStackPtr = -1;
					}
					actionTable[pc + 5 + 44 + 1] = 196608;
				}

				this.pageNodes = nodeBuf;

				if (state[5] == 1) {
					selected = 0;
				} else {
					selected = itemCount - 1;
				}

				int focus = nodes[selected];
				nodeBuf[focus + 10] = 64;
				nodeBuf[focus + 7] = 2763294;
				break;
			}
			}

			// Slide the panel in, then handle input until the page changes

			int animating = 1;
			int step = 0;
			// The panel eases from its current y toward scrollOffset. step grows by 26 per frame,
			// so it takes 10 eased frames (steps 0-234) and then a snap at step 260. Input is
			// ignored until the slide ends.
			int distance = nodeBuf[node1 + 2] - scrollOffset;
			int optionTable = contentY;

			while (true) {
				frameStart = System.currentTimeMillis();

				if (nodeBuf[node1 + 2] - scrollOffset != 0 && animating != 0) {
					if (step >= 256) {
						nodeBuf[node1 + 2] = rowY - distance;
					} else {
						nodeBuf[node1 + 2] = rowY - (scaleTable[step] * distance >> 8);
					}
					step += 26;
					nodeBuf[node1 + 9] = height - nodeBuf[node1 + 2];
				} else {
					animating = 0;
					rowY = nodeBuf[node1 + 2];

					if (pc == 62) {
						loaded = 0;
						return 0;
					}

					// Pages 664 and 743 poll GameUtils.state each frame: a negative value moves to
					// 673 or 752, and 3 moves to 743 (after setting the user id) or 690. Any other
					// value keeps waiting.
					if (pc == 664) {
						if (GameUtils.state < 0) {
							keyInput = 0;
							pc = 673;
							break;
						}
						if (GameUtils.state == -3) {
							keyInput = 0;
							pc = 573;
							break;
						}
						if (GameUtils.state == 3) {
							keyInput = 0;
							visibleCount = -1;
							GameUtils.setUserId(names[scoreSlot]);
							pc = 743;
							break;
						}
					} else if (pc == 743) {
						if (GameUtils.state < 0) {
							keyInput = 0;
							pc = 752;
							break;
						}
						if (GameUtils.state == -3) {
							keyInput = 0;
							pc = 0;
							break;
						}
						if (GameUtils.state == 3) {
							keyInput = 0;
							pc = 690;
							break;
						}
					}

					int target = -1;

					// Bits 1 and 2 step by one item and bits 4 and 8 by one line; each handled bit
					// is cleared so that one press moves once. In the grid, down from 4 reaches
					// the centred icon 6, and down from 3, 5 or 6 reaches the back item 7.
					switch (pc) {
					case 67:
						if ((keyInput & 1) != 0) {
							if (selected > 0) {
								target = selected - 1;
							}
							keyInput &= ~1;
						}
						if ((keyInput & 2) != 0) {
							if (selected < itemCount - 1) {
								target = selected + 1;
							}
							keyInput &= ~2;
						}
						if ((keyInput & 4) != 0) {
							if (selected > 6) {
								target = selected - 1;
							} else if (selected == 6) {
								target = 4;
							} else if (selected >= 3) {
								target = selected - 3;
							}
							keyInput &= ~4;
						}
						if ((keyInput & 8) != 0) {
							if (selected < 3) {
								target = selected + 3;
							} else if (selected == 4) {
								target = 6;
							} else if (selected == 6 || selected == 3 || selected == 5) {
								target = 7;
							}
							keyInput &= ~8;
						}
						break;

					case 375:
					case 420: {
						// In edit mode, bits 1/2 move across items 1-6, and bits 4/8 cycle the
						// focused option's value, wrapping at both ends of its table. Select
						// leaves edit mode to item 0 as soon as any of the six slots differs from
						// the last choice of the current table, and its bit is cleared so the
						// generic select below does not run.
						if (editMode != 0) {
							if ((keyInput & 1) != 0) {
								if (selected > 1) {
									target = selected - 1;
								}
								keyInput &= ~1;
							}
							if ((keyInput & 2) != 0) {
								if (selected < 6) {
									target = selected + 1;
								}
								keyInput &= ~2;
							}
							if (target < 0) {
								// cycle the value of the focused option
								int entryBase = pc + 5 + keys[selected];
								int slot = actionTable[entryBase + 2];
								optionTable = actionTable[entryBase + 1] & 0xffff;
								int value = state[slot];
								if ((keyInput & 4) != 0) {
									if (value > 0) {
										value--;
									} else {
										value = detailTable[optionTable] - 1;
									}
									keyInput &= ~4;
								}
								if ((keyInput & 8) != 0) {
									if (value < detailTable[optionTable] - 1) {
										value++;
									} else {
										value = 0;
									}
									keyInput &= ~8;
								}
								state[slot] = value;
								nodeBuf[nodes[selected] + 8] = detailTable[1 + optionTable + value] + 1;
								nodeBuf[nodes[selected] + 9] = midlet.chars[detailTable[1 + optionTable + value]];
							}
							if ((keyInput & 0x40) != 0) {
								int slot;
								if (pc == 375) {
									slot = 46;
								} else {
									slot = 52;
								}
								int end = slot + 6;
								for (; slot < end; slot++) {
									if (state[slot] != detailTable[optionTable] - 1) {
										target = 0;
										editMode = 0;
										break;
									}
								}
								keyInput &= ~0x40;
							}
						} else {
							// Outside edit mode, up from items 1-7 jumps to item 0 and down from
							// item 0 jumps to item 7.
							if ((keyInput & 4) != 0) {
								if (selected <= 7 && selected != 0) {
									target = 0;
								} else if (selected > 0) {
									target = selected - 1;
								}
								keyInput &= ~4;
							}
							if ((keyInput & 8) != 0) {
								if (selected == 0) {
									target = 7;
								} else if (selected < itemCount - 1) {
									target = selected + 1;
								}
								keyInput &= ~8;
							}
						}
						break;
					}

					default:
						if ((keyInput & 4) != 0) {
							if (selected > 0) {
								target = selected - 1;
							}
							keyInput &= ~4;
						}
						if ((keyInput & 8) != 0) {
							if (selected < itemCount - 1) {
								target = selected + 1;
							}
							keyInput &= ~8;
						}
						break;
					}

					// Select pressed: run the focused entry's action
					if ((keyInput & 0x40) != 0) {
						// The entry's action code (word 3) runs first. Codes that set entry to -1
						// have already chosen the next page; the rest fall through to the kind in
						// word 1, which handles navigation.
						int entry = pc + 5 + keys[selected];
						playIfEnabled(pressPlayer, 1, 1);

						switch (actionTable[entry + 3]) {
						case 1: {
							int slot = actionTable[entry + 2];
							entry = actionTable[entry + 1] & 0xffff;
							int value = state[slot] >> 3;
							int health = state[17];
							int[] costs = { 25, 17, 14, 18, 9 };
							// Toggles an upgrade only when its snapshot level is nonzero. Turning
							// it on spends costs[selected] from state[17], and turning it off
							// refunds it. With detailCtrl 2, value goes 0 to 16 and health drops
							// by the item's cost, and the header text is then rebuilt.
							if (detailCtrl[slot - 12] != 0) {
								if (value == 0) {
									int upgrade = detailCtrl[slot - 12];
									health -= costs[selected];
									value = upgrade << 3;
								} else {
									health += costs[selected];
									value = 0;
								}
							}
							state[slot] = value;
							nodeBuf[nodes[selected] + 8] = detailTable[1 + entry + (value >> 3)] + 1;
							nodeBuf[nodes[selected] + 9] = midlet.chars[detailTable[1 + entry + (value >> 3)]];
							state[17] = health;
							int nameSlot = nodeBuf[headerNode + 8];
							int healthText;
							if (health > 60) {
								healthText = 1266;
							} else {
								healthText = 1250;
							}
							midlet.names[nameSlot] = expandPercentCodes(new String(midlet.chars, healthText + 1,
									midlet.chars[healthText]));
							break;
						}

						case 2: {
							int slot = actionTable[entry + 2];
							optionTable = actionTable[entry + 1] & 0xffff;
							int value = state[slot];
							value++;
							if (value >= detailTable[optionTable]) {
								value = 0;
							}
							state[slot] = value;
							// Changing slot 44 restarts the players, and the idle music resumes
							// only when the value wraps back to 0.
							if (slot == 44) {
								resetPlayers();
								if (value == 0 && idlePlayer >= 0) {
									playIfEnabled(idlePlayer, 10, 1);
								}
							}
							nodeBuf[nodes[selected] + 8] = detailTable[1 + optionTable + value] + 1;
							nodeBuf[nodes[selected] + 9] = midlet.chars[detailTable[1 + optionTable + value]];
							break;
						}

						case 3:
							// Clears state[7..43] and starts at page 509 or 375, depending on bit
							// 0x10.
							for (int k = 0; k < 37; k++) {
								state[7 + k] = 0;
							}
							if ((state[58] & 0x10) != 0) {
								pc = 509;
							} else {
								pc = 375;
							}
							returnStackPtr = -1;
							entry = -1;
							break;

						case 4:
							// Progress is wiped when state[8] is at least 2 or state[7] exceeds 3.
							// A fresh state (slots 7, 8 and 9 all 0) goes to the start page;
							// otherwise it goes to page 349.
							if (state[8] >= 2 || state[7] > 3) {
								for (int k = 8; k < 30; k++) {
									state[k] = 0;
								}
								if (state[7] > 3) {
									for (int k = 0; k < 37; k++) {
										state[7 + k] = 0;
									}
								}
							}
							state[5] = 0;
							if (state[8] == 0 && state[7] == 0 && state[9] == 0) {
								if ((state[58] & 0x10) != 0) {
									pc = 509;
								} else {
									pc = 375;
								}
							} else {
								pc = 349;
							}
							entry = -1;
							break;

						case 5:
							entry = -1;
							target = -1;
							break;

						case 6:
							state[9] = 2;
							state[8] = 1;
							state[24] = 999999;
							state[18] = 999999;
							state[6] = 999999;
							state[10] = 6;
							break;

						case 7:
							state[5] = 5;
							break;

						case 8:
							switch (state[5]) {
							case 0:
								pc = 67;
								for (int k = 0; k < 6; k++) {
									state[36 + k] = state[46 + k];
								}
								break;
							default:
								pc = 67;
								break;
							}
							entry = -1;
							break;

						case 9:
							// Stores the pick in state[3] and branches on state[5]. Value 3
							// collects two picks into state[3] and state[4] through state[61],
							// returning to page 420 after the first and going on to 104 after the
							// second.
							switch (state[5]) {
							case 0:
								state[3] = selected;
								pc = 263;
								break;
							case 1:
								state[3] = selected;
								pc = 104;
								break;
							case 2:
								state[3] = selected;
								pc = 62;
								break;
							case 3:
								state[3 + state[61]] = selected;
								if (++state[61] > 1) {
									state[61] = 0;
									pc = 104;
									break;
								}
								pc = 420;
								break;
							case 4:
								state[3] = selected;
								pc = 573;
								levelDataOffset = 129;
								break;
							default:
								pc = 104;
								break;
							}
							entry = -1;
							break;

						case 10:
							state[1] = selected;
							if (state[5] == 4) {
								pc = 573;
							} else {
								pc = 62;
							}
							entry = -1;
							break;

						case 11:
							state[2] = selected;
							if (selected == 4) {
								pc = 0;
							} else if (state[5] == 4) {
								pc = 586;
							} else {
								pc = 129;
							}
							entry = -1;
							break;

						case 12:
							if (state[8] > 1) {
								pc = 465;
							} else {
								pc = 188;
							}
							entry = -1;
							break;

						case 13:
							if (state[8] < 2) {
								pc = 188;
							} else {
								for (int k = 8; k < 30; k++) {
									state[k] = 0;
								}
								if (state[7] > 3) {
									fadeEnabled = true;
									pc = 803;
								} else {
									pc = 263;
								}
							}
							entry = -1;
							break;

						case 15:
							state[1] = selected;
							visibleCount = -1;
							if (state[5] == 1 && state[66] == 0) {
								int level = state[2] * 3 + state[1];
								visibleCount = -1;
								GameUtils.setUserId(names[level]);
								pc = 743;
								extraSlots = true;
							} else {
								pc = 62;
							}
							entry = -1;
							break;

						case 16:
							returnStackPtr = -1;
							break;

						case 17:
							if (editMode == 1) {
								editMode = 0;
								target = 0;
								break;
							}
							target = 1;
							editMode = 1;
							break;

						case 128:
							if (pc == 573) {
								int level = state[2] * 3 + state[1];
								scoreSlot = level;
								String ghost = null;
								// The ghost string takes (first short * 2) + 5 chars of the cached
								// data, one char per short.
								if (ghostCache[level] != null) {
									StringBuffer buffer = new StringBuffer();
									int length = (ghostCache[level][0] << 1) + 5;
									for (int k = 0; k < length; k++) {
										buffer.append((char) ghostCache[level][k]);
									}
									ghost = buffer.toString();
								}
								GameUtils.setPendingScore(cellTable[level * 8 * 3 + 7], formatValue(257), names[level], ghost);
							} else {
								int level = 12;
								scoreSlot = level;
								GameUtils.setPendingScore(cellTable[level * 8 * 3 + 7], formatValue(257), null, null);
								extraSlots = false;
							}
							pc = 664;
							entry = -1;
							break;

						case 130:
							extraSlots = false;
							activeIndex = selected + visibleCount;
							state[66] = 0;
							break;

						case 131: {
							visibleCount = -1;
							int level = state[2] * 3 + state[1];
							GameUtils.setUserId(names[level]);
							pc = 743;
							entry = -1;
							break;
						}

						case 132:
							// Flips between the first and second screen of scores and rebuilds
							// page 690. Popping one slot keeps the stack from growing on each
							// flip.
							if (visibleCount == 0) {
								visibleCount = 5;
							} else {
								visibleCount = 0;
							}
							pc = 690;
							if (--returnStackPtr < -1) {
								returnStackPtr = -1;
							}
							entry = -1;
							break;

						default:
							break;
						}

						if (entry >= 0) {
							switch (actionTable[entry + 1] & ~0xffff) {
							case 65536: {
								// go to the page named by the entry
								pc = actionTable[entry + 1] & 0xffff;
								int slot = actionTable[entry + 2];
								entry = -1;
								target = -1;
								// A positive slot saves the selected index into state before the
								// jump.
								if (slot > 0) {
									state[slot] = selected;
								}
								selected = 0;
								break;
							}

							case 196608:
								// back to the previous page
								if (pc == 104 && state[5] == 3) {
									state[61] = 1;
								}
								if (pc == 420) {
									state[61] = 0;
								}
								// Drops the current page, reads the previous one, and drops it
								// too, since it pushes itself again when rebuilt; with nothing to
								// return to it goes to page 0.
								if (returnStackPtr > 0) {
									returnStackPtr--;
									pc = returnStack[returnStackPtr];
									returnStackPtr--;
								} else {
									pc = 0;
								}
								selected = 0;
								entry = -1;
								target = -1;
								break;

							case 262144:
								pc = -2;
								target = -1;
								entry = -1;
								break;

							case 327680: {
								pc = -1;
								target = -1;
								int slot = actionTable[entry + 2];
								entry = -1;
								if (slot >= 0) {
									state[slot] = selected;
								}
								break;
							}

							default:
								break;
							}
						} else {
							selected = 0;
						}

						keyInput &= ~0x40;

						// A page change leaves the frame loop so the outer loop rebuilds from the
						// new pc.
						if (entry < 0) {
							break; // the page has changed
						}
					}

					// Move the focus, skipping disabled entries
					if (target >= 0) {
						int direction = 1;
						if (target < selected) {
							direction = -1;
						}

						// Skips disabled entries (code 5) in the direction of travel. Running off
						// either end resets the target to the current item, and the break below
						// then leaves the frame loop, so the page is rebuilt.
						while (actionTable[pc + 5 + keys[target] + 3] == 5) {
							target += direction;
							if (target < itemCount && target >= 0) {
								continue;
							}
							target = selected;
						}

						if (target == selected) {
							break;
						}

						playIfEnabled(hoverPlayer, 1, 1);

						int oldNode = nodes[selected];
						// Text value records (type 721156) show focus with flag 0x40 and a colour
						// change; image items return to their odd frame.
						if (nodeBuf[oldNode] == 721156) {
							nodeBuf[oldNode + 10] = nodeBuf[oldNode + 10] & ~0x40;
							nodeBuf[oldNode + 7] = 6908003;
						} else {
							nodeBuf[oldNode + 7] = nodeBuf[oldNode + 7] | 1;
						}

						selected = target;

						if (actionTable[pc + 5 + keys[selected] + 3] != 5) {
							// On page 129 the cursor frame follows the first three rows, offset by
							// 3*state[2].
							if (cursorNode != 0 && selected < 3) {
								nodeBuf[cursorNode + 7] = selected + 3 * state[2];
							}

							int newNode = nodes[selected];
							if (nodeBuf[newNode] == 721156) {
								nodeBuf[newNode + 10] = nodeBuf[newNode + 10] | 0x40;
								nodeBuf[newNode + 7] = 2763294;
							} else {
								nodeBuf[newNode + 7] = nodeBuf[newNode + 7] & ~1;
							}
						}
					}
				}

				// frameElapsed holds the time this frame's work took, and throttle is then called
				// with 50.
				frameElapsed = System.currentTimeMillis() - frameStart;
				throttle(50L);
			}
		}
	}
}
