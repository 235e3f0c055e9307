/*
 * Runs a game's canvas: it resets every per-race value before a race, walks a menu graph of nodes
 * with a back stack and per-line cursors, and draws the menu screens, a sliding row of slot tiles,
 * a wrapping 17-entry reel, a stats comparison panel and item cards that change when an item is
 * locked. All state lives in static fields shared by every method, so drawing methods read what
 * input methods such as checkLineBoundary or shuffleSlots wrote earlier in the frame. initArrays
 * must run before any menu method, and swapToBuffer must be paired with restoreBuffer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import calrarel.misc.PublicKeys;

/**
 * Every field is static, so there is exactly one set of game, menu and drawing state no matter how
 * many canvases exist.
 */
public final class GameCanvas2 extends Canvas implements Runnable, PublicKeys {
   static int[] intTable;
   static int[] auxTable;
   static int[] rowTable;
   static int[] columnTable;
   static int[] stateTable;
   /**
    * Per node: column 0 is the screen id passed to setScreen, columns 1 and 2 are text ids for the
    * left and right bottom cards (10 means no card), and column link+3 is the target node for that
    * link, where -1 means go back.
    */
   static int[][] menuNodes;
   /**
    * Its last element is the point total that maps to the full 90 percent share in
    * drawProgressBar.
    */
   static int[] progressThresholds;
   static int[] indexList;
   static int[] valueList;
   static int[][] gridData;
   static int[][] auxGrid;
   static int[][] itemTable;
   static int[][] layoutGrid;
   static Graphics graphics;
   /**
    * A negative entry means the key is down; index 5 and 14 act as confirm and index 13 as back.
    */
   static byte[] inputKeys;
   static byte[] keyStateBuf;
   static boolean inputLocked;
   static long lastTime;
   static boolean busy;
   static int frameTick;
   static int tickCount;
   static long currentTime;
   static boolean redrawAll;
   static int frameDelta;
   static Graphics bufferGraphics;
   static Image bufferImage;
   static Graphics tempGraphics;
   static int originX;
   static int originY;
   static Image backgroundImage;
   static int backgroundX;
   static int backgroundY;
   static Image backImage;
   static Image headerImage;
   static Image cornerImage;
   static Image footerImage;
   static Image fillImage;
   /**
    * Cursor row of each of the 10 menu lines; enterNode zeroes them.
    */
   static int[] cursorRows;
   /**
    * Set by checkLineBoundary to -1, 0 or 1 for the direction the cursor last moved.
    */
   static int hudScale;
   static boolean needsRedraw;
   static boolean soundEnabled;
   static boolean[] lineLocked;
   /**
    * Node ids pushed by followLink and popped by returnToPreviousNode; menuDepth counts the filled
    * entries, at most 10.
    */
   static int[] nodeStack;
   static int menuDepth;
   static int currentNode;
   static byte[] selection;
   static int difficulty;
   static boolean paused;
   static boolean isVictory;
   static int[] enemyHealth;
   /**
    * Frame ids for reel entries 0 to 15; entry 16 always draws frame 36 instead.
    */
   static int[] reelFrames;
   static int[] currentStats;
   static int[] previewStats;
   static byte[][] itemUpgrades;
   static byte[] chosenOption;
   static int[][] animPalettes;
   static byte[] overlaySprites;
   static short[][] baseStats;
   static byte[] bonusAmounts;
   static byte[] animFlags;
   static byte slotCount;
   /**
    * Horizontal offset of the reel from its rest position, eased back to zero by drawSpinColumn.
    */
   static int reelOffset;
   static int touchX;
   static int touchY;
   static boolean ready;
   static int[] itemSprites;
   static boolean mirrored;
   /**
    * Per-slot lag in pixels behind slidePosition; -1 marks a slot not yet given a delay while
    * shuffling.
    */
   static int[] slotDelays;
   static int slidePosition;
   static int highlightedSlot;
   /**
    * Counts down from 6144 to 0 and drives slidePosition.
    */
   static int slideTimer;
   static int slideCount;
   static boolean useMetric;
   static boolean soundOn;
   static int volumeLevel;
   static int totalPoints;
   static int unlockLevel;
   /**
    * 28 entries, where 1 marks a collected item counted by drawProgressBar.
    */
   static byte[] collected;
   static int distance;
   static int fuel;
   static int bgTarget;
   static int frameCounter;
   static int effectEnd;
   static long effectTimer;
   static int hudTimer;
   static int shownScale;
   static int targetScale;
   static int lastScale;
   static int scaleTimer;
   static int scaleFactor;
   static int shownRacers;
   static int gaugeX;
   static int gaugeY;
   static int gaugeRange;
   static int entityIndex;
   static boolean bonusActive;
   static Sprite[] sprites;
   static int buttonCount;
   static int buttonFocus;
   static int activeRow;
   static int activeCol;
   static int[] bonusCounts;
   static int coinCount;
   static int comboCount;
   static int ammo;
   static Sprite[] uiSprites;
   static int reloadCounter;
   static int ammoTimer;
   static int bonusValue;
   static boolean boosting;
   static int cameraDepth;
   static int cameraHeight;
   static int cameraShift;
   static int cameraOffsetX;
   static int cameraOffsetY;
   static int cameraSegment;
   static int cameraPosition;
   static int cameraLane;
   static int cameraYaw;
   static int cameraSwing;
   static int cameraRoll;
   static int cameraPitch;
   static int cameraBob;
   static int horizonLine;
   static int backShift;
   static int backLayerStart;
   static int backLayerY;
   static int frontShift;
   static int frontLayerStart;
   static int frontLayerY;
   static int stateTimer;
   static int segmentCount;
   static int racerCount;
   static boolean dataLoaded;
   /**
    * Scales the stage limits in resetGame by speedScale/128.
    */
   static int speedScale;
   static GameState activeState;
   static GameState menuScene;
   static boolean showHud;
   static int cameraZoom;
   static GameState bonusItem;
   static GameState checkpoint;
   static GameState flagItem;
   static GameState aboutScene;
   static GameState[] allScenes;
   static int bonusCount;
   static int stageTimer;
   static int stageStep;
   static boolean demoMode;
   static int bonusCredits;
   static int attempts;
   static boolean exitRequested;
   static int finishTimer;

   /**
    * Needs every scene object set, segmentCount above zero, bonusCounts with one entry and, on
    * difficulty 3, enemyHealth with at least 14 entries. The order matters: stage limits are
    * written before rebuildLayout, enemyHealth is cleared before the difficulty bonus is added,
    * and bgTarget is settled before the scale fields copy it.
    */
   private static void resetGame() throws Exception {
      cameraDepth = 128;
      cameraHeight = 1080;
      stateTimer = 0;
      paused = false;
      isVictory = false;

      for (int i = 0; i < 2; i++) {
         allScenes[i].active = false;
      }

      menuScene.active = false;
      flagItem.active = false;
      bonusItem.active = false;
      checkpoint.active = false;
      aboutScene.active = false;
      // Bounds span the whole track, from segment 0 to the last one, with 1023 as the last
      // position inside a segment.
      activeState.setBounds(0, segmentCount - 1, 1023, 0);
      activeState.offsetX = 0;
      activeState.offsetY = 0;
      activeState.mode = 0;
      GameState.level = 1;
      activeState.active = true;
      GameState.stepCount = 0;
      GameState.focusIndex = -1;
      cameraOffsetX = 0;
      cameraOffsetY = 0;
      cameraSegment = activeState.trackStart;
      // The camera starts 640 units before the track end; a trackEnd of 300 gives -340, which the
      // wrap below turns into 684 in the previous segment.
      cameraPosition = activeState.trackEnd - 640;
      cameraLane = activeState.trackY;
      cameraYaw = 0;
      cameraRoll = 0;
      cameraPitch = 0;
      // step back one track segment, wrapping around the track
      if (cameraPosition < 0) {
         cameraPosition += 1024;
         cameraSegment--;
         if (cameraSegment < 0) {
            // For example, with 50 segments and cameraSegment 0, the camera moves to segment 49.
            cameraSegment += segmentCount;
         }
      }

      backShift = 0;
      frontShift = 0;
      horizonLine = 116;
      distance = 0;
      GameState.minX = 4096;
      GameState.maxX = 4096;
      bgTarget = 1024;
      fuel = 0;
      stageTimer = 0;
      stageStep = 0;
      demoMode = false;
      cameraLane = activeState.trackY;
      reloadCounter = 0;
      effectEnd = -1;
      frameCounter = 0;
      showHud = dataLoaded;
      cameraZoom = 16384;
      racerCount = 7;

      // Both branches write index 1; racers 0 to 2 get base 30 and racers 3 to 6 get base 20, and
      // the value is then copied into index 0 as well.
      for (int i = 0; i < 7; i++) {
         int[] limits;
         int index;
         int base;
         if (i < 3) {
            limits = GameState.stageLimits[i];
            index = 1;
            base = 30;
         } else {
            limits = GameState.stageLimits[i];
            index = 1;
            base = 20;
         }

         // With speedScale 128 this gives 30 or 20 unchanged, and with speedScale 64 it gives 15
         // or 10.
         limits[index] = base * speedScale >> 7;
         GameState.stageLimits[i][0] = GameState.stageLimits[i][1];
      }

      GameState.rebuildLayout();
      // Difficulty 1 uses a single bonus, every other difficulty one per racer, which is 7.
      bonusCount = difficulty == 1 ? 1 : racerCount;
      initRandomPairs();
      effectTimer = 0L;
      attempts = 3;

      int i;
      // Clearing first means difficulty 3 leaves enemyHealth[13] at exactly 30000 rather than
      // adding to an old value.
      for (i = 0; i < enemyHealth.length; i++) {
         enemyHealth[i] = 0;
      }

      // Difficulty 1 trades one attempt for 20 bonus credits (2 attempts instead of 3); difficulty
      // 3 starts with 30000 fuel and a bgTarget of 4096 instead of 1024.
      if (difficulty == 1) {
         bonusCredits = 20;
         attempts = 2;
      } else if (difficulty == 3) {
         fuel = 30000;
         enemyHealth[13] += 30000;
         bgTarget = 4096;
      }

      bonusActive = false;
      entityIndex = 0;
      buttonCount = 0;
      activeRow = -1;
      buttonFocus = -1;
      activeCol = 0;

      for (i = 0; i < 1; i++) {
         bonusCounts[i] = 0;
      }

      coinCount = 0;
      comboCount = 0;
      ammo = 0;
      backLayerY = backLayerStart;
      frontLayerY = frontLayerStart;
      backShift = 0;
      frontShift = 0;
      GameState.resetLayout();
      ammoTimer = 0;
      bonusValue = 0;
      boosting = false;
      hudTimer = 0;
      // The shown, last and target scale all start at bgTarget, so no scale change is in progress
      // when the race begins.
      shownScale = bgTarget;
      lastScale = bgTarget;
      targetScale = bgTarget;
      scaleTimer = 0;
      scaleFactor = 4096;
      shownRacers = bonusCount;
      gaugeX = 132;
      gaugeY = 201;
      gaugeRange = 1024;
      cameraShift = 0;
      resetShake();
      finishTimer = 0;
      cameraBob = 0;
      cameraSwing = 0;
      GameState.pendingCount = 0;
      GameState.pendingFlag = 0;
      exitRequested = false;
   }

   /**
    * Allocates the 10-entry cursor, lock and back-stack arrays that enterNode, followLink and
    * checkLineBoundary index, so it must run before any of them.
    */
   private static void initArrays() {
      cursorRows = new int[10];
      lineLocked = new boolean[10];
      nodeStack = new int[10];
      needsRedraw = true;
   }

   /**
    * Resets all 10 line cursors and empties the back stack, so back does nothing at the entered
    * node; it does not call setScreen, so the caller shows that node's screen itself.
    */
   private static void enterNode(int node) {
      for (int i = 0; i < 10; i++) {
         cursorRows[i] = 0;
         lineLocked[i] = false;
      }

      menuDepth = 0;
      currentNode = node;
      needsRedraw = true;
   }

   /**
    * The current node is pushed before currentNode is overwritten, so returnToPreviousNode can
    * restore it; each followed link deepens the stack by one.
    */
   private static void followLink(int link) {
      int target;
      // A -1 link target acts as a back action instead of a move.
      if ((target = menuNodes[currentNode][link + 3]) == -1) {
         returnToPreviousNode();
      } else {
         int screen = menuNodes[target][0];
         nodeStack[menuDepth] = currentNode;
         setScreen(screen);
         currentNode = target;
         menuDepth++;
      }
   }

   /**
    * At depth 0 it does nothing; otherwise it pops a node, shows that node's screen and asks for a
    * redraw.
    */
   private static void returnToPreviousNode() {
      if (menuDepth > 0) {
         menuDepth--;
         currentNode = nodeStack[menuDepth];
         needsRedraw = true;
         setScreen(menuNodes[currentNode][0]);
      }
   }

   /**
    * Returns true only when confirm (key 5 or 14) is down while needsRedraw is set, after starting
    * sound 7 if channel 0 is not already playing. Otherwise it moves cursorRows[line] within 0 to
    * count-1: with count 5 and wrap on, up from row 0 gives 4 and down from row 4 gives 0; with
    * wrap off the row stays, but the line is still marked locked and hudScale still shows the
    * direction.
    */
   private static boolean checkLineBoundary(int line, int count, int prevKey, int nextKey, boolean wrap) {
      hudScale = 0;
      if (needsRedraw && (inputKeys[5] < 0 || inputKeys[14] < 0)) {
         if (soundEnabled) {
            try {
               if (!DataReader.isPlaying(0)) {
                  DataReader.play(7, 0, 1);
               }
            } catch (Exception e) {
               // a failing sound must not block the menu
            }
         }

         return true;
      } else {
         if (inputKeys[prevKey] < 0) {
            hudScale = -1;
            int[] rows;
            int row;
            int value;
            if (cursorRows[line] == 0) {
               if (wrap) {
                  rows = cursorRows;
                  row = line;
                  value = count - 1;
                  rows[row] = value;
               }
            } else {
               rows = cursorRows;
               row = line;
               value = cursorRows[line] - 1;
               rows[row] = value;
            }

            lineLocked[line] = true;
         }

         // Runs after the up check, so if both keys are down hudScale ends at 1 and the row
         // returns where it was, for example 2, then 1, then 2.
         if (inputKeys[nextKey] < 0) {
            hudScale = 1;
            int[] rows;
            int row;
            int value;
            if (cursorRows[line] == count - 1) {
               if (wrap) {
                  rows = cursorRows;
                  row = line;
                  value = 0;
                  rows[row] = value;
               }
            } else {
               rows = cursorRows;
               row = line;
               value = cursorRows[line] + 1;
               rows[row] = value;
            }

            lineLocked[line] = true;
         }

         return false;
      }
   }

   /**
    * Confirm always follows link 0 whatever the cursor row, wrapping is always on, and key 13 pops
    * back to the previous node; the result is true only on confirm.
    */
   private static boolean handleLineInput(int line, int count, int prevKey, int nextKey) throws Exception {
      if (checkLineBoundary(line, count, prevKey, nextKey, true)) {
         followLink(0);
         return true;
      } else {
         if (inputKeys[13] < 0) {
            returnToPreviousNode();
         }

         return false;
      }
   }

   /**
    * Card text ids come from columns 1 and 2 of the current node.
    */
   private static void drawSidePanels(boolean left, boolean right) {
      if (left) {
         drawLineCard(menuNodes[currentNode][1], false);
      }

      if (right) {
         drawLineCard(menuNodes[currentNode][2], true);
      }

   }

   /**
    * Text id 10 means no card. The left card uses frame 53 with its text anchored LEFT|BOTTOM (36)
    * at x 1, and the right card uses frame 54 with its text anchored RIGHT|BOTTOM (40) at x 174,
    * both on baseline y 199.
    */
   private static void drawLineCard(int textId, boolean right) {
      int frame = 0;
      int x = 0;
      if (textId == 10) {
         return;
      } else {
         int anchor;
         if (right) {
            frame = 54;
            x = 174;
            anchor = 40;
         } else {
            frame = 53;
            x = 1;
            anchor = 36;
         }

         sprites[40].paintFrame(graphics, frame, 88, 204, 0);
         uiSprites[1].currentFrame = 0;
         drawText(textId, 1, x, 199, anchor);
      }
   }

   /**
    * Clears the 176 by 204 screen to black first, so anything backImage does not cover stays
    * black.
    */
   private static void drawBackground(boolean withFrame) {
      graphics.setColor(0);
      fillClipped(0, 0, 176, 204);
      graphics.drawImage(backImage, 0, 0, 0);
      if (withFrame) {
         graphics.drawImage(headerImage, 0, 5, 0);
         // Anchor 40 is RIGHT|BOTTOM, so the corner's bottom-right meets the bottom-right of
         // backImage.
         graphics.drawImage(cornerImage, backImage.getWidth(), backImage.getHeight(), 40);
         if (footerImage != null) {
            // Anchor 33 is HCENTER|BOTTOM, which centers the optional footer on the bottom edge.
            graphics.drawImage(footerImage, 88, 204, 33);
         }
      }

   }

   private static void drawFillBand(int y) {
      graphics.setColor(0);
      fillClipped(0, 0, 176, 204);
      graphics.drawImage(fillImage, 0, y, 0);
   }

   private static void drawMenuScreen() {
      // The clip is reset to the full screen first because drawSlotTile and setSlotClip leave a
      // narrowed clip behind.
      setClipRect(0, 0, 176, 204);
      graphics.setColor(0);
      fillClipped(0, 0, 176, 204);
      drawFillBand(82);
      sprites[39].paintFrame(graphics, 0, 0, 190, 0);
      sprites[40].paintFrame(graphics, 0, 88, 0, 0);
      sprites[40].paintFrame(graphics, 1, 88, 204, 0);
      sprites[40].paintFrame(graphics, 3, 88, 204, 0);
   }

   private static void setPosition(int x, int y) {
      touchX = x;
      touchY = y;
   }

   private static void setPositionDirect(int x, int y) {
      touchX = x;
      touchY = y;
   }

   /**
    * Acts only while confirm is down and returns true only when it changed a setting. Option 0
    * cycles sound from off to on at level 0, then 1, then 2, then back to off with the level left
    * at 2. Option 1 swaps metric and imperial units, and any other option does nothing.
    */
   private static boolean handleButtonPress(int option) throws Exception {
      boolean handled = false;
      if (option == 0) {
         if (inputKeys[5] >= 0 && inputKeys[14] >= 0) {
            return handled;
         }

         if (soundOn) {
            volumeLevel++;
            if (volumeLevel >= 3) {
               soundOn = false;
               volumeLevel = 2;
            }
         } else {
            soundOn = true;
            volumeLevel = 0;
         }

         applyVolume();
      } else {
         if (option != 1 || inputKeys[5] >= 0 && inputKeys[14] >= 0) {
            return handled;
         }

         useMetric = !useMetric;
      }

      handled = true;
      return handled;
   }

   /**
    * Redirects all later drawing into the offscreen buffer; a second call before restoreBuffer
    * would overwrite the saved screen Graphics.
    */
   private static void swapToBuffer() {
      tempGraphics = graphics;
      graphics = bufferGraphics;
   }

   private static void restoreBuffer() {
      graphics = tempGraphics;
      tempGraphics = null;
   }

   /**
    * Copies the offscreen buffer onto whatever graphics currently points at.
    */
   private static void drawTitleImage() {
      graphics.drawImage(bufferImage, 0, 0, 0);
   }

   /**
    * In shuffled mode one random slot gets delay 0 and the highlight, and each other slot gets 30
    * times its placement order. With 3 slots and slot 1 highlighted, a draw of 1 for the first
    * placement probes to slot 2 (delay 30), and the last free slot 0 gets 60. Unshuffled mode sets
    * the timer to 0, all delays to 0 and the position to 176, so drawSlotTile then draws nothing.
    */
   private static void shuffleSlots(int count, boolean shuffled) {
      slideTimer = 6144;
      slideCount = count;
      mirrored = DataReader.nextRandom(0, 2) == 0;
      highlightedSlot = -1;
      int endPosition;
      if (shuffled) {
         slideTimer = 6144;
         slideCount = count;
         mirrored = DataReader.nextRandom(0, 2) == 0;
         highlightedSlot = DataReader.nextRandom(0, count);

         for (int i = 0; i < count; i++) {
            slotDelays[i] = -1;
         }

         slotDelays[highlightedSlot] = 0;

         // every other slot gets a distinct delay, placed at the next free random position
         for (int i = 1; i < count; i++) {
            int slot = DataReader.nextRandom(0, count);
            // Before each placement fewer than count slots are filled, so this linear probe always
            // finds a free slot.
            while (slotDelays[slot] >= 0) {
               slot = (slot + 1) % count;
            }

            slotDelays[slot] = 30 * i;
         }

         endPosition = 0;
      } else {
         slideTimer = 0;
         slideCount = count;
         mirrored = true;
         highlightedSlot = 0;

         for (int i = 0; i < count; i++) {
            slotDelays[i] = 0;
         }

         endPosition = 176;
      }

      slidePosition = endPosition;
   }

   /**
    * The tile center is slidePosition minus the slot's delay, flipped to 176 minus that when
    * mirrored. The drawing is clipped to a 50 by 20 box around that center, and the clip is left
    * set afterwards.
    */
   private static void drawSlotTile(int slot, int y) {
      if (slideTimer <= 0) {
         return;
      }

      int x = slidePosition - slotDelays[slot];
      if (mirrored) {
         x = 176 - x;
      }

      setClipRect(x - 25, y - 10, 50, 20);
      sprites[43].paintFrame(graphics, slot == highlightedSlot ? 1 : 0, x, y, mirrored ? 1 : 0);
   }

   /**
    * The clip width is how far the slot has travelled; when mirrored the clip is anchored to the
    * right edge of the 176-pixel screen instead of the left.
    */
   private static void setSlotClip(int slot, int y, int height) {
      int width;
      int left;
      if (mirrored) {
         width = slidePosition - slotDelays[slot];
         left = 176 - width;
      } else {
         left = 0;
         width = slidePosition - slotDelays[slot];
      }

      graphics.setClip(left, y, width, height);
   }

   /**
    * If no slot is highlighted yet it only picks one and returns false, without advancing.
    * Otherwise the elapsed share of 6144 maps slidePosition from 0 up to 176 + count*30, so even
    * the most delayed slot crosses the screen; with 4 slots and a timer of 3072 the position is
    * 296*3072/6144 = 148. It returns true on the call that reaches 0 and on every later call.
    */
   private static boolean advanceSlotTimer(int step) {
      if (highlightedSlot == -1) {
         highlightedSlot = DataReader.nextRandom(0, slideCount);
         return false;
      } else {
         slideTimer -= step;
         if (slideTimer <= 0) {
            slideTimer = 0;
         }

         slidePosition = (176 + slideCount * 30) * (6144 - slideTimer) / 6144;
         return slideTimer == 0;
      }
   }

   /**
    * The animation phase is the low 9 bits of currentTime, which repeats every 512.
    */
   private static void drawLeftSymbol(int x, int y) {
      GameState.drawSpriteLayer(sprites[40], 2, x, y, (int)(currentTime & 511L), 512);
   }

   /**
    * The step inside frame 0 or 1 is frameTick modulo that frame's size, so the size must not be
    * zero.
    */
   private static void drawSymbolA(int x, int y, boolean first, int anchor) {
      int frame = first ? 0 : 1;
      int frames = sprites[40].frameSize(frame);
      sprites[40].paintFrameClip(graphics, frame, frameTick % frames, x, y, anchor);
   }

   private static void drawSymbolB(int x, int y, boolean first, int anchor) {
      int frame = first ? 0 : 1;
      int frames = sprites[41].frameSize(frame);
      sprites[41].paintFrameClip(graphics, frame, frameTick % frames, x, y, anchor);
   }

   /**
    * Points give up to 90 percent, scaled to the last threshold and capped, and collected items
    * add up to 10 by integer division: 27 items add 9 and all 28 add 10. Half the last threshold
    * plus 14 items gives 45 + 5 = 50. The last threshold must not be zero. Once unlockLevel is
    * above zero the shown value is at least 1, and the label is drawn left of the number using the
    * width drawNumber returns.
    */
   private static void drawProgressBar() {
      drawNumber(totalPoints, 47, 0, 2, 2, 178, 20);
      uiSprites[1].currentFrame = 0;
      int percent = totalPoints * 90 / progressThresholds[progressThresholds.length - 1];
      if (percent > 90) {
         percent = 90;
      }

      int collectedCount = 0;

      for (int i = 0; i < 28; i++) {
         if (collected[i] == 1) {
            ++collectedCount;
         }
      }

      int progress = percent + collectedCount * 10 / 28;
      if (progress == 0 && unlockLevel > 0) {
         progress = 1;
      }

      int width = drawNumber(progress, 50, 0, 1, 174, 179, 24);
      drawText(26, 1, 174 - width, 179, 24);
   }

   private static void drawStatsPanel() {
      short[] stats = baseStats[selection[0]];
      graphics.setColor(10256989);
      sprites[40].paintFrame(graphics, 18, 88, 0, 0);
      fillClipped(0, 138, 176, 37);
      sprites[40].paintFrame(graphics, 19, 88, 204, 0);
      sprites[37].paintFrame(graphics, 3, 176, 175, 1);
      // Preview stats come from the chosen option, and current stats come from the upgrades of the
      // item in selection[0].
      computeStats(previewStats, chosenOption);
      computeStats(currentStats, itemUpgrades[selection[0]]);
      uiSprites[1].currentFrame = 3;
      drawText(134, 1, 1, 142, 20);
      drawText(135, 1, 1, 150, 20);
      drawText(136, 1, 1, 158, 20);
      drawText(137, 1, 1, 166, 20);
      int current0 = applyModifier(stats[0], 0, currentStats);
      int current1 = applyModifier(stats[1], 1, currentStats);
      int current2 = applyModifier(stats[2], 2, currentStats);
      int current3 = applyModifier(stats[3], 3, currentStats);
      int preview0 = applyModifier(stats[0], 0, previewStats);
      int preview1 = applyModifier(stats[1], 1, previewStats);
      int preview2 = applyModifier(stats[2], 2, previewStats);
      int preview3 = applyModifier(stats[3], 3, previewStats);
      // kilometres to miles
      if (!useMetric) {
         // Integer division truncates, so 160 becomes 160000/1609 = 99; the conversion happens
         // before setTurnDirection, so the compared difference is in the shown units.
         current0 = current0 * 1000 / 1609;
         preview0 = preview0 * 1000 / 1609;
      }

      // Stats 0 and 3 pass preview minus current, while stats 1 and 2 pass current minus preview,
      // so the sign is taken the other way round for the middle two.
      setTurnDirection(preview0 - current0);
      drawNumber(preview0, -1, 0, 1, 64, 142, 24);
      setTurnDirection(current1 - preview1);
      drawNumber(preview1, -1, 1, 1, 64, 150, 24);
      setTurnDirection(current2 - preview2);
      drawNumber(preview2, -1, 1, 1, 64, 158, 24);
      setTurnDirection(preview3 - current3);
      drawNumber(preview3, -1, 0, 1, 64, 166, 24);
      uiSprites[1].currentFrame = 0;
      int unitX = 64 + (uiSprites[1].offsets[3] - 1);
      Sprite units = sprites[40];
      // Frame 56 is the metric speed unit and 55 the other one; the remaining rows use fixed unit
      // frames.
      units.paintFrame(graphics, useMetric ? 56 : 55, unitX, 142, 0);
      units.paintFrame(graphics, 57, unitX, 150, 0);
      units.paintFrame(graphics, 57, unitX, 158, 0);
      units.paintFrame(graphics, 58, unitX, 166, 0);
   }

   /**
    * The offset moves toward zero by frameDelta*3/4096 of itself, with that share clamped to
    * 0..4096, then by one more pixel so it reaches exactly zero instead of stalling. An offset of
    * 48 with frameDelta 100 gives 300*(-48)>>12 = -4, so 44, then 43.
    */
   private static void drawSpinColumn(boolean highlight) {
      reelOffset += Math.min(Math.max(frameDelta * 3, 0), 4096) * (0 - reelOffset) >> 12;
      if (reelOffset < 0) {
         ++reelOffset;
      } else if (reelOffset > 0) {
         --reelOffset;
      }

      // entries to the left of the selection; index 16 shows frame 36
      int x = 88 + reelOffset;
      int index;
      for (int frame = (index = cursorRows[0]) == 16 ? 36 : reelFrames[index]; x + sprites[40].frameWidth(frame, 0) > -24; frame = index == 16 ? 36 : reelFrames[index]) {
         sprites[40].paintFrame(graphics, frame, x, 0, 0);
         if (index != 16 && highlight && animFlags[index] != 0) {
            drawSymbolShadow(frame, x);
         }

         index--;
         x -= 24;
         if (index < 0) {
            index += 17;
         }
      }

      // entries to the right of the selection
      int nextX = 88 + reelOffset + 24;
      int next;
      if ((next = cursorRows[0] + 1) > 16) {
         next -= 17;
      }

      for (int frame = next == 16 ? 36 : reelFrames[next]; nextX + sprites[40].frameWidth(frame, 0) < 176; frame = next == 16 ? 36 : reelFrames[next]) {
         sprites[40].paintFrame(graphics, frame, nextX, 0, 0);
         if (next != 16 && highlight && animFlags[next] != 0) {
            drawSymbolShadow(frame, nextX);
         }

         nextX += 24;
         if (++next > 16) {
            next -= 17;
         }
      }

      sprites[37].paintFrame(graphics, 2, 176, 175, 1);
   }

   /**
    * The glow sits at the entry's right edge, at y 78.
    */
   private static void drawSymbolShadow(int frame, int x) {
      x += sprites[40].frameWidth(frame, 0);
      drawSymbolGlow(x, 78);
   }

   private static void drawSymbolGlow(int x, int y) {
      GameState.drawSpriteLayer(sprites[40], 3, x, y, (int)(currentTime & 511L), 512);
   }

   /**
    * Slots are spaced 43 pixels apart from x 4, all on y 24. A slot with a bonus amount of zero or
    * more blinks between two frames on frameTick parity under frame 51; otherwise, unless
    * animFlags is -1, a pulsing symbol is drawn 21 pixels to the right.
    */
   private static void drawReelStrip() {
      drawTitleImage();

      for (int i = 0; i < slotCount; i++) {
         int x = 4 + i * 43;
         int y = 24 + i * 0;
         if (bonusAmounts[i] >= 0) {
            sprites[40].paintFrameClip(graphics, 5, frameTick & 1, x, y, 0);
            sprites[40].paintFrame(graphics, 51, x, y, 0);
         } else if (animFlags[i] != -1) {
            drawLeftSymbol(x + 21, y);
         }
      }

   }

   /**
    * An item is locked while unlockLevel is below itemTable[item][1]. A locked item shows palette
    * index animPalettes[item].length, one past its last palette, and gets no overlay, and its
    * badge uses the badge sprite's last frame. Unlocked items take the palette from frames[0] and
    * the badge frame from frames[2], and frames[1] of 0 means no overlay, otherwise overlay frame
    * frames[1]-1.
    */
   private static void drawCardSprite(int item, byte[] frames, int x, int y, int anchor) {
      Sprite sprite = sprites[itemSprites[item]];
      boolean unlocked = unlockLevel >= itemTable[item][1];
      int overlayY = sprite.frameHeight(0, 0) + y;
      // Without the HCENTER bit the overlay sits one sprite width right of x, and with it one
      // width left.
      int overlayX = (anchor & 1) == 0 ? x + sprite.frameWidth(0, 0) : x - sprite.frameWidth(0, 0);
      if (itemTable[item][5] >= 0) {
         Sprite badge = sprites[8];
         if (unlocked) {
            badge.currentFrame = frames[2];
         } else {
            badge.currentFrame = badge.frameCount - 1;
         }

         badge.paintFrame(graphics, itemTable[item][5], overlayX, overlayY, anchor);
         sprite = sprites[itemSprites[item]];
      }

      if (unlocked) {
         sprite.currentFrame = frames[0];
         sprite.paintFrame(graphics, 0, x, y, anchor);
         if (frames[1] == 0) {
            return;
         }

         Sprite overlay = sprites[overlaySprites[item]];
         overlay.currentFrame = frames[1] - 1;
         overlay.paintFrame(graphics, 8, overlayX, overlayY, anchor);
      } else {
         sprite.currentFrame = animPalettes[item].length;
         sprite.paintFrame(graphics, 0, x, y, anchor);
      }
   }

   /**
    * Locked items are redirected to slot animPalettes[item].length, the same locked slot
    * drawCardSprite uses. It returns true only when it called loadFrame, because the slot array,
    * the slot, or its first entry was missing.
    */
   private static boolean ensureSpriteLoaded(int item, int frame) {
      boolean loaded = false;
      Sprite sprite = sprites[itemSprites[item]];
      if (unlockLevel < itemTable[item][1]) {
         frame = animPalettes[item].length;
      }

      if (sprite.frameSlots == null || sprite.frameSlots[frame] == null || sprite.frameSlots[frame][0] == null) {
         sprite.loadFrame(frame, 0, 0, -1);
         loaded = true;
      }

      return loaded;
   }

   /**
    * Covers slots 0 through animPalettes[item].length inclusive, which includes the locked slot,
    * so the next ensureSpriteLoaded reloads any of them.
    */
   private static void clearSpriteCache(int item) {
      Sprite sprite = sprites[itemSprites[item]];
      if (sprite.frameSlots != null) {
         for (int i = 0; i <= animPalettes[item].length; i++) {
            if (sprite.frameSlots[i] != null) {
               sprite.frameSlots[i][0] = null;
            }
         }
      }

   }
}
