/*
 * Runs the in-race screen of a racing game: stepwise loading, the heads-up display, the pause
 * menu, confirm dialogs, the end-of-round results and small side effects drawn by the road. The
 * int field state picks the behaviour: 5 is loading, 6 is racing, 1 is the pause menu, 4 and 7 are
 * confirm dialogs, and 10 shows the results. startRace must run first; it sets state 5, and paint
 * then calls drawLoading once per frame until introActive is false. Key handlers turn presses into
 * flags on app.menu and into state changes. Timer, countdown, scroll and pause data live in static
 * fields shared with other classes.
 */
package evol;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class GameScreen {
   private final PMIDlet app;
   /**
    * Amount added to barProgress for each roadTick change. It is set in loading step 8 to 40960 /
    * Scenery.baseWidth. For example, a baseWidth of 1024 gives 40 per tick.
    */
   private int scoreStep = 0;
   private int lastScore = 0;
   /**
    * Lap progress in 1/1024 pixel units, drawn as barProgress >> 10. With the baseWidth 1024
    * example, 1024 ticks reach 40960, which is 40 px and fills the 40 px outline.
    */
   private int barProgress = 0;
   /**
    * savedKey, savedLevel, savedMode and savedState hold app.menu gearLevel, speed, boosting and
    * slowing while paused. restoreState fills them and menu item 0 writes them back.
    */
   public int savedKey;
   public int savedLevel;
   public boolean savedMode;
   public boolean savedState;
   /**
    * When true, paint draws the HUD. It is cleared on pause and when the round reaches state 10.
    */
   private boolean firstFrame = true;
   /**
    * Frames left to blink the lap message, set to 30 by lapCompleted. While it is above zero,
    * further lapCompleted calls do nothing.
    */
   private int messageTimer = 0;
   /**
    * Counts down from 25 before the start, once per HUD frame, to -1. In the countdown==0 branch
    * it is doubled each time the start graphic is drawn.
    */
   private int introTimer = 0;
   public boolean canAdvance = true;
   public boolean wonRound = false;
   public boolean started = false;
   public boolean roundEnded = false;
   public boolean bonusA = false;
   public boolean bonusB = false;
   public boolean newRecord = false;
   /**
    * timerMinutes, timerSeconds and timerMillis copy the ticker while started. They also feed
    * saveResults.
    */
   public static int timerMinutes;
   public static int timerSeconds;
   public static int timerMillis;
   public static int lastCounter;
   /**
    * Seconds of time remaining. It starts at 3 for the pre-start count and gains time at each
    * lapCompleted.
    */
   public static int countdown;
   public static boolean paused;
   public static int scrollOffset;
   /**
    * Frame widths for titleSprite. Frame 6 is the rpm bar; its width of 49 scales the rpm fill.
    */
   private final int[] spriteFrames = new int[]{29, 20, 25, 23, 24, 2, 49};
   private final int[] spriteHeights = new int[]{7, 7, 10, 7, 7, 2, 4};
   private final SpriteSheet titleSprite;
   private Image tileImage;
   private int tileWidth;
   private int tileHeight;
   public SpriteSheet[] sprites;
   /**
    * Indexed [side][field][slot]. Side 0 is right and 1 is left, with 10 slots per side. Field 0
    * is a frame counter (three updates per sprite frame), 1 is a horizontal anchor compared
    * against scrollOffset, 2 is the vertical offset, 3 is the effect type (which is also the
    * sprites index), and 4 is the vertical velocity.
    */
   public int[][][] popupData;
   public boolean[][] popupActive;
   public boolean[][] popupFlip;
   /**
    * One label per pause-menu item, chosen in startRace. Labels 2 and 3 depend on PMIDlet.enabled.
    */
   private byte[][] itemImages;
   public int menuIndex;
   private int menuCount;
   /**
    * Items that menu navigation may stop on. onNext and onPrevious loop until they hit a true
    * entry, so at least one must stay true.
    */
   private boolean[] menuEnabled;
   public static int introStep;
   public static int introProgress;
   /**
    * Track index used for the per-track records in saveResults, for the sprite choice in
    * loadSprites and for Scenery.layerSpeeds in lapCompleted.
    */
   public static int difficulty;
   public static int reserveA;
   public static int reserveB;
   /**
    * Index into levelSpeeds, which scales the displayed speed in drawHud.
    */
   public static int speedIndex;
   public static int[] levelDelays;
   public static int[] levelSpeeds;
   public static int[] levelHeights;
   public static boolean showBackground;
   public int state;
   public boolean introActive;
   private boolean recordPending;
   private boolean firstMenu;

   static {
      // Registers the class under the given key, then sets the static defaults.
      // staticClinitSuperClone repeats these same assignments.
      CalraRel.classLoaded("evol.d");
      paused = false;
      scrollOffset = 0;
      introStep = 0;
      introProgress = 0;
      difficulty = 0;
      reserveA = 0;
      reserveB = 0;
      speedIndex = 0;
      levelDelays = new int[]{4, 3, 2, 1, 0};
      // levelSpeeds values are display multipliers over 250: 250 shows the raw speed and 320 shows
      // 1.28 times it.
      levelSpeeds = new int[]{320, 325, 285, 275, 250};
      levelHeights = new int[]{512, 485, 325, 400, 370};
      showBackground = true;
   }

   /**
    * Starts in menu state 1 with the intro flagged active. The title sprite sheet and the
    * background tile image are prepared here, since startRace reads the tile size. If loading the
    * image throws IOException, tileImage is null.
    */
   public GameScreen(PMIDlet app) {
      this.titleSprite = new SpriteSheet("marc", 7, 2, 20, 7, this.spriteFrames, this.spriteHeights, false);
      this.popupData = new int[2][5][10];
      this.popupActive = new boolean[2][10];
      this.popupFlip = new boolean[2][10];
      this.menuIndex = 0;
      this.menuCount = 5;
      this.state = 1;
      this.introActive = true;
      this.firstMenu = true;
      this.app = app;
      introStep = 0;
      introProgress = 0;

      try {
         this.tileImage = CalraRel.createImage("/evol/png/trama.png", "evol.d");
      } catch (IOException e) {
         this.tileImage = null;
      }

      // Overrides the static default of 0, so a fresh screen uses track 3 until difficulty is
      // changed elsewhere.
      difficulty = 3;
   }

   /**
    * Prepares a new round: a 3 second pre-start count, a 25 frame intro delay, a reset ticker and
    * an empty progress bar. started stays false until the first lapCompleted.
    */
   private final void resetRound() {
      timerMinutes = 0;
      timerSeconds = 0;
      timerMillis = 0;
      lastCounter = 0;
      countdown = 3;
      PMIDlet.gameScreen.ticker.reset(0, 0);
      PMIDlet.gameScreen.ticker.ticking = true;
      scrollOffset = 0;
      this.messageTimer = 0;
      this.introTimer = 25;
      this.started = false;
      this.canAdvance = true;
      this.firstFrame = true;
      this.lastScore = 0;
      this.barProgress = 0;
   }

   /**
    * Order matters here. The menu labels and tile size are set up first, then state 5 starts
    * loading, then resetRound clears the timers, and last loadSprites reads difficulty to pick
    * effect sprites. paint then drives drawLoading.
    */
   public final void startRace() {
      this.introActive = true;
      introStep = 0;
      introProgress = 0;
      this.recordPending = true;
      this.wonRound = false;
      this.roundEnded = false;
      this.newRecord = false;
      this.bonusA = false;
      this.bonusB = false;
      this.itemImages = new byte[this.menuCount][];
      this.itemImages[0] = PMIDlet.sprites.pages[2];
      this.itemImages[2] = PMIDlet.sprites.pages[PMIDlet.enabled[0] ? 5 : 10];
      this.itemImages[3] = PMIDlet.sprites.pages[PMIDlet.enabled[1] ? 6 : 11];
      this.itemImages[1] = PMIDlet.sprites.pages[19];
      this.itemImages[4] = PMIDlet.sprites.pages[8];
      this.menuEnabled = new boolean[this.menuCount];

      // All items start enabled, then item 3 is switched off, so navigation skips it while it
      // still has a label.
      for(byte item = 0; item < this.menuCount; ++item) {
         this.menuEnabled[item] = true;
      }

      this.menuEnabled[2] = true;
      this.menuEnabled[3] = false;
      // Cached for the tiling loops in drawMenu. This needs tileImage from the constructor.
      this.tileWidth = this.tileImage.getWidth();
      this.tileHeight = this.tileImage.getHeight();
      this.state = 5;
      EvolScreen.animating = true;
      this.resetRound();
      this.loadSprites();
   }

   /**
    * Picks the three effect sheets from difficulty. Difficulty 3 first matches the p2/p3 branch
    * and then the p4 branch, giving p2 and p4. 4 and 8 give p2 and p3, 5 gives p0 and p4, 0 gives
    * p0 and p5, and any other value gives p0 and p1. sprites[2] is always p6. The sheet index
    * equals the effect type used by spawnEffect.
    */
   private void loadSprites() {
      int[] p0Widths = new int[]{21, 22, 22, 19, 21};
      int[] p0Heights = new int[]{11, 16, 22, 22, 20};
      int[] p6Widths = new int[]{8, 17, 27};
      int[] p6Heights = new int[]{45, 42, 34};
      int[] secondWidths = new int[]{19, 20, 22, 20};
      int[] secondHeights = new int[]{9, 11, 10, 10};
      int[] p3Widths = new int[]{29, 27, 30, 29};
      int[] p3Heights = new int[]{16, 17, 20, 17};
      int[] p4Widths = new int[]{21, 20, 22, 20};
      int[] p4Heights = new int[]{11, 12, 12, 12};
      int[] p5Widths = new int[]{28, 29, 30, 29};
      int[] p5Heights = new int[]{18, 19, 20, 20};
      this.sprites = new SpriteSheet[3];
      String firstName = "p0";
      String secondName = "p1";
      if (difficulty == 3 || difficulty == 4 || difficulty == 8) {
         secondWidths = p3Widths;
         secondHeights = p3Heights;
         firstName = "p2";
         secondName = "p3";
      }

      if (difficulty == 3 || difficulty == 5) {
         secondWidths = p4Widths;
         secondHeights = p4Heights;
         secondName = "p4";
      } else if (difficulty == 0) {
         secondWidths = p5Widths;
         secondHeights = p5Heights;
         secondName = "p5";
      }

      this.sprites[0] = new SpriteSheet(firstName, 5, 5, 15, 15, p0Widths, p0Heights, true);
      this.sprites[1] = new SpriteSheet(secondName, 4, 4, 15, 15, secondWidths, secondHeights, true);
      this.sprites[2] = new SpriteSheet("p6", 3, 3, 15, 15, p6Widths, p6Heights, true);
      // New popup arrays drop any effects left from an earlier round. popupFlip keeps its array
      // but every entry is cleared below.
      this.popupActive = new boolean[2][10];
      this.popupData = new int[2][5][10];

      for(int slot = 0; slot < 10; ++slot) {
         for(int side = 0; side < 2; ++side) {
            this.popupActive[side][slot] = false;
            this.popupActive[side][slot] = false;
            this.popupFlip[side][slot] = false;
            this.popupFlip[side][slot] = false;
         }

         for(int field = 0; field < 5; ++field) {
            this.popupData[0][field][slot] = 0;
            this.popupData[1][field][slot] = 0;
         }
      }

   }

   /**
    * Spawns a side effect only while the car speed is positive. The horizontal offset is 25 for
    * type 0 and 21 otherwise, and it is negated for the left side. When every one of the 10 slots
    * on that side is in use, nothing is spawned.
    */
   public final void spawnEffect(boolean rightSide, int type) {
      if (this.app.menu.speed > 0) {
         int offset = 21;
         if (type == 0) {
            offset = 25;
         }

         if (!rightSide) {
            offset = -offset;
         }

         int side = rightSide ? 0 : 1;
         // On frames where EvolScreen.blinkQuarter is set, only type 2 may spawn.
         if (!EvolScreen.blinkQuarter || type == 2) {
            for(int slot = 0; slot < 10; ++slot) {
               if (!this.popupActive[side][slot]) {
                  // Shifting right by one gives a nonnegative value, so the remainder is 0..99 and
                  // about half of spawns are flipped.
                  boolean flip = (PMIDlet.random.nextInt() >>> 1) % 100 < 50;
                  this.popupActive[side][slot] = true;
                  this.popupFlip[side][slot] = flip;
                  this.popupData[side][0][slot] = 0;
                  // The anchor stores scrollOffset at spawn time plus the offset. drawEffects
                  // subtracts it from the current scrollOffset, so the effect drifts as
                  // scrollOffset changes.
                  this.popupData[side][1][slot] = scrollOffset + offset;
                  // Defaults used by type 1 are a y of -2 and a velocity of -7, so it rises and
                  // then falls as drawEffects adds 1 per update. Type 0 starts at 0/0. Type 2
                  // starts at -14 with a constant -3.
                  this.popupData[side][2][slot] = -2;
                  this.popupData[side][3][slot] = type;
                  this.popupData[side][4][slot] = -7;
                  if (type == 0) {
                     this.popupData[side][2][slot] = 0;
                     this.popupData[side][4][slot] = 0;
                  } else if (type == 2) {
                     this.popupData[side][2][slot] -= 12;
                     this.popupData[side][4][slot] = -3;
                  }
                  break;
               }
            }

         }
      }
   }

   /**
    * Draws every active effect from slot 9 down to 0, both sides, and advances them only while
    * showBackground is false, which is while the pause background is not shown.
    */
   public final void drawEffects(Graphics graphics, int baseY) {
      for(int slot = 9; slot > -1; --slot) {
         for(int side = 0; side < 2; ++side) {
            int direction = 1;
            if (side != 0) {
               direction = -1;
            }

            // A true popupFlip passes flag 0 to drawAligned, and false passes 1.
            int flipFlag = this.popupFlip[side][slot] ? 0 : 1;
            if (this.popupActive[side][slot]) {
               int type = this.popupData[side][3][slot];
               byte anchor = 18;
               if (type == 2) {
                  anchor = 17;
               }

               // The sprite frame is counter / 3, so each frame holds for three updates. x is 88
               // plus the scroll change since spawn minus the offset. For example, an offset of 25
               // with an unchanged scrollOffset draws at x 63.
               this.sprites[type].drawAligned(graphics, this.popupData[side][0][slot] / 3, 88 + (scrollOffset - this.popupData[side][1][slot]), baseY + this.popupData[side][2][slot], flipFlag, anchor);
               if (!showBackground) {
                  // The slot frees once the counter reaches frameCount * 3. A 5 frame sheet lives
                  // for 15 updates.
                  if (this.popupData[side][0][slot] < this.sprites[type].frameCount * 3) {
                     ++this.popupData[side][0][slot];
                     switch(type) {
                     case 0:
                        // Type 0 jitters sideways by -4..2 times the direction. Its velocity is
                        // reset each update to speed/44 + 1 - (0..4), so faster driving pushes it
                        // further.
                        this.popupData[side][1][slot] -= direction * ((PMIDlet.random.nextInt() >>> 1) % 7 - 4);
                        this.popupData[side][4][slot] = this.app.menu.speed / 44 + 3 - ((PMIDlet.random.nextInt() >>> 1) % 5 + 2);
                        break;
                     case 1:
                        // Type 1 drifts outward by 0, 2 or 4 px and its velocity grows by 1 per
                        // update. Type 2 changes neither value.
                        this.popupData[side][1][slot] += 2 * direction * ((PMIDlet.random.nextInt() >>> 1) % 3);
                        ++this.popupData[side][4][slot];
                     }

                     this.popupData[side][2][slot] += this.popupData[side][4][slot];
                  } else {
                     this.popupActive[side][slot] = false;
                  }
               }
            }
         }
      }

   }

   /**
    * Reacts to the key mapped to "next". In state 1 it moves the menu cursor forward with
    * wraparound and skips disabled items. In states 4, 7, 11 and 12 it confirms the dialog by
    * quitting, restarting or restarting the level. In state 9 it acts as select.
    */
   private final void onNext() {
      switch(this.state) {
      case 1:
         do {
            ++this.menuIndex;
            if (this.menuIndex == this.menuCount) {
               this.menuIndex = 0;
            }
         } while(!this.menuEnabled[this.menuIndex]);

         return;
      case 4:
         this.app.quit();
         return;
      case 7:
         this.app.restart();
         return;
      case 9:
         this.onSelect();
      case 2:
      case 5:
      case 6:
      case 8:
      case 10:
      default:
         return;
      case 11:
         this.app.restart();
         return;
      case 12:
         this.app.restartLevel();
      }
   }

   /**
    * Reacts to the key mapped to "previous". In state 1 it moves the cursor back with wraparound,
    * for example from 0 to menuCount - 1. In states 4, 7 and 12 it cancels the dialog and returns
    * to the menu.
    */
   private final void onPrevious() {
      switch(this.state) {
      case 1:
         do {
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = this.menuCount - 1;
            }
         } while(!this.menuEnabled[this.menuIndex]);

         return;
      case 2:
      case 3:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
      default:
         return;
      case 4:
         this.state = 1;
         return;
      case 7:
         this.state = 1;
         return;
      case 12:
         this.state = 1;
      }
   }

   /**
    * Reacts to the select key. In state 1 it runs the highlighted menu item. In state 5 it leaves
    * the loading screen once loading is done. States 2 and 10 restart the app.
    */
   private void onSelect() {
      switch(this.state) {
      case 1:
         switch(this.menuIndex) {
         case 0:
            this.state = 6;
            this.firstFrame = true;
            PMIDlet.gameScreen.ticker.ticking = true;
            // Both flags end up false: showBackground is cleared and paused copies it.
            showBackground = false;
            paused = showBackground;
            // Writes back the values restoreState stored, so driving resumes as it was before the
            // pause.
            this.app.menu.gearLevel = this.savedKey;
            this.app.menu.speed = this.savedLevel;
            this.app.menu.boosting = this.savedMode;
            this.app.menu.slowing = this.savedState;
            EvolScreen.pendingKey = 0;
            break;
         case 1:
            this.state = 7;
            break;
         case 2:
            PMIDlet.enabled[0] = !PMIDlet.enabled[0];
            // Each toggle is written to storage at once as record 1. drawMenu refreshes its label
            // on the next repaint.
            RecordStorage.saveFlags((byte)1, PMIDlet.enabled);
            break;
         case 3:
            PMIDlet.enabled[1] = !PMIDlet.enabled[1];
            RecordStorage.saveFlags((byte)1, PMIDlet.enabled);
            break;
         case 4:
            this.state = 4;
         }

         return;
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      default:
         return;
      case 5:
         // Select is ignored until drawLoading step 8 clears introActive. firstMenu is set back to
         // true so drawHud plays the start sound again.
         if (!this.introActive) {
            this.state = 6;
            showBackground = false;
            this.firstMenu = true;
            this.app.menu.restartReady = true;
            this.app.menu.armed = true;
         }

         return;
      case 2:
         this.app.restart();
         return;
      case 10:
         this.app.restart();
      }

   }

   // Formats a time in milliseconds as minutes, seconds and milliseconds separated by dots.
   public static final byte[] formatTime(int millis) {
      byte[] dot = new byte[]{46};
      byte[] minus = new byte[]{51};
      byte[] zeroTime = new byte[]{51, 100, 51, 100, 51, 100, 51};
      boolean negative = false;
      byte[] result;
      // Zero returns a fixed array. Any other value is split and joined with dot separators. For
      // example, 83456 ms gives minutes 1, seconds 23 and rest 456, formatted to 2, 2 and 3
      // digits. A negative value is formatted from its absolute value and then gets the minus
      // array as a prefix.
      if (millis != 0) {
         if (millis < 0) {
            millis = Math.abs(millis);
            negative = true;
         }

         int minutes = millis / 60000;
         int seconds = millis % 60000 / 1000;
         int rest = millis % 1000;
         byte[] minutesText = EvolScreen.formatNumber(minutes, 2);
         byte[] secondsText = EvolScreen.formatNumber(seconds, 2);
         byte[] restText = EvolScreen.formatNumber(rest, 3);
         result = EvolScreen.concat(EvolScreen.concat(EvolScreen.concat(EvolScreen.concat(minutesText, dot, false), secondsText, false), dot, false), restText, false);
         if (negative) {
            result = EvolScreen.concat(minus, result, false);
         }
      } else {
         result = zeroTime;
      }

      return result;
   }

   /**
    * Runs once per round, through recordPending in drawMenu state 10. It only stores anything when
    * roundEnded is set. newRecord, bonusA and bonusB are cleared here first, so the results screen
    * shows only what this call sets.
    */
   private final void saveResults() {
      this.recordPending = false;
      this.newRecord = false;
      this.bonusA = false;
      this.bonusB = false;
      if (this.roundEnded) {
         boolean[] completed = RecordStorage.loadFlags(4, 9);
         int[] bestTimes = RecordStorage.loadRgbValues(5, 9);
         int time;
         // The time in ms is minutes * 60000 + seconds * 1000 + millis, so 1:23.456 gives 83456.
         // It becomes the best time when it is smaller than the stored one, or when the track was
         // never completed before, whatever the stored value.
         if ((time = timerMinutes * 60 * 1000 + timerSeconds * 1000 + timerMillis) < bestTimes[difficulty] || !completed[difficulty]) {
            this.newRecord = true;
            bestTimes[difficulty] = time;
            RecordStorage.saveRgbValues((byte)5, bestTimes);
         }

         boolean[] lockedTracks = RecordStorage.loadFlags(3, 9);
         boolean[] lockedBonuses = RecordStorage.loadFlags(2, 5);
         // Unlocks only happen on a first completion, based on how many tracks are now completed.
         // A count of 2 clears bonus flag 2, 3 clears track flags 3 and 4, and 4 changes nothing.
         // A count of 5 clears 5, 6 and 7, and 6 clears bonus flag 3. A count of 8 clears bonus
         // flag 4 and track flag 8 only if bonus flag 4 was still set.
         if (!completed[difficulty]) {
            completed[difficulty] = true;
            RecordStorage.saveFlags((byte)4, completed);
            int completedCount = 0;

            for(int index = 0; index < completed.length; ++index) {
               if (completed[index]) {
                  ++completedCount;
               }
            }

            if (completedCount == 2) {
               // bonusA is raised only when the flag actually changes, so a bonus that is already
               // cleared is not announced again.
               if (lockedBonuses[2]) {
                  lockedBonuses[2] = false;
                  this.bonusA = true;
               }
            } else if (completedCount == 3) {
               lockedTracks[3] = false;
               lockedTracks[4] = false;
               this.bonusB = true;
            } else if (completedCount != 4) {
               if (completedCount == 5) {
                  lockedTracks[5] = false;
                  lockedTracks[6] = false;
                  lockedTracks[7] = false;
                  this.bonusB = true;
               } else if (completedCount == 6) {
                  if (lockedBonuses[3]) {
                     lockedBonuses[3] = false;
                     this.bonusA = true;
                  }
               } else if (completedCount == 8 && lockedBonuses[4]) {
                  lockedBonuses[4] = false;
                  this.bonusA = true;
                  lockedTracks[8] = false;
                  this.bonusB = true;
               }
            }

            RecordStorage.saveFlags((byte)3, lockedTracks);
            RecordStorage.saveFlags((byte)2, lockedBonuses);
         }
      }

   }

   /**
    * Maps translateKey results 2, 5, 6, 1 and 8 to key codes 52, 54, 56, 50 and 53, leaving -6 and
    * -7 alone. While racing (state 6), -6 and -7 pause through restoreState and any other key
    * becomes EvolScreen.pendingKey. In every other state, -6, -7 and 8 become previous, next and
    * select. In the listed menu states, 54, 52 and 53 go to onNext, onPrevious and onSelect,
    * followed by a repaint.
    */
   public final void handleKey(int key) {
      if (key != -6 && key != -7) {
         if (2 == PMIDlet.gameScreen.translateKey(key)) {
            key = 52;
         } else if (5 == PMIDlet.gameScreen.translateKey(key)) {
            key = 54;
         } else if (6 == PMIDlet.gameScreen.translateKey(key)) {
            key = 56;
         } else if (1 == PMIDlet.gameScreen.translateKey(key)) {
            key = 50;
         } else if (8 == PMIDlet.gameScreen.translateKey(key)) {
            key = 53;
         }
      }

      if (this.state == 6) {
         if (key == -6 || key == -7) {
            this.restoreState();
            return;
         }

         EvolScreen.pendingKey = key;
      } else {
         if (key == -6) {
            key = 52;
         } else if (key == -7) {
            key = 54;
         } else if (key == 8) {
            key = 53;
         }

         if (this.state == 1 || this.state == 4 || this.state == 7 || this.state == 5 || this.state == 10 || this.state == 12 || this.state == 11 || this.state == 2 || this.state == 9) {
            if (key == 54) {
               this.onNext();
            } else if (key == 52) {
               this.onPrevious();
            } else if (key == 53) {
               this.onSelect();
            }

            ((com.hellomoto.fullscreen.e)PMIDlet.gameScreen).repaint();
         }
      }

   }

   /**
    * Undoes what handleKeyAction set for the released key. Releasing a steer key starts a slide
    * the other way unless one is already running. Releasing any brake key (55, 57, 56, 53) clears
    * slowing, sets boosting and clears muted, so the brake sound can play again on the next press.
    * pendingKey is always cleared.
    */
   public final void handleKeyRelease(int key) {
      if (key == 52) {
         if (!this.app.menu.slidingLeft) {
            this.app.menu.slidingRight = true;
         }

         this.app.menu.steerHeld = false;
         this.app.menu.steerRightKey = false;
      } else if (key == 54) {
         if (!this.app.menu.slidingRight) {
            this.app.menu.slidingLeft = true;
         }

         this.app.menu.turning = false;
         this.app.menu.steerLeftKey = false;
      } else if (key == 55) {
         if (!this.app.menu.slidingLeft) {
            this.app.menu.slidingRight = true;
         }

         this.app.menu.steerHeld = false;
         this.app.menu.steerRightKey = false;
         this.app.menu.slowing = false;
         this.app.menu.boosting = true;
         this.app.menu.muted = false;
         SoundPlayer.stop2();
      } else if (key == 57) {
         if (!this.app.menu.slidingRight) {
            this.app.menu.slidingLeft = true;
         }

         this.app.menu.turning = false;
         this.app.menu.steerLeftKey = false;
         this.app.menu.slowing = false;
         this.app.menu.boosting = true;
         this.app.menu.muted = false;
         SoundPlayer.stop2();
      } else if (key == 56) {
         this.app.menu.slowing = false;
         this.app.menu.boosting = true;
         this.app.menu.muted = false;
         SoundPlayer.stop2();
      } else if (key == 53) {
         this.app.menu.slowing = false;
         this.app.menu.boosting = true;
         this.app.menu.muted = false;
      }

      EvolScreen.pendingKey = 0;
   }

   /**
    * Called at each lap line. The first call starts the clock and sets Scenery.phase to
    * layerSpeeds[difficulty] + 1, and the same call then counts down one lap. For example, a value
    * of 3 gives 4, which the first call drops to 3. Later calls give 2, then 1, and the call at
    * phase 1 ends the round, stopping the ticker and setting wonRound and roundEnded.
    */
   public final void lapCompleted() {
      if (!this.started) {
         this.started = true;
         PMIDlet.gameScreen.ticker.reset(0, 0);
         PMIDlet.gameScreen.ticker.ticking = true;
         lastCounter = 0;
         countdown = 0;
         Scenery.phase = Scenery.layerSpeeds[difficulty] + 1;
      }

      // Calls that come while the 30 frame message is still showing are ignored, so a single
      // crossing cannot count twice.
      if (this.messageTimer == 0) {
         if (Scenery.phase > 1) {
            --Scenery.phase;
            // Adds time for the next lap. For example, a baseWidth of 1900 adds 500 to countdown.
            countdown += Scenery.baseWidth * 10 / 38;
            this.canAdvance = false;
            this.messageTimer = 30;
            this.roundEnded = false;
         } else {
            --Scenery.phase;
            this.messageTimer = 30;
            PMIDlet.gameScreen.ticker.ticking = false;
            this.canAdvance = true;
            this.wonRound = true;
            this.roundEnded = true;
         }

         System.gc();
         this.barProgress = 0;
         // The bar restarts empty and lastScore is synced, so the current tick is not counted in
         // the new lap.
         this.lastScore = this.app.menu.roadTick;
      }

   }

   /**
    * Draws the race HUD and advances the timing rules. The rpmWidth argument is replaced by a
    * value computed here.
    */
   private final void drawHud(Graphics graphics, int speed, int gear, int rpmWidth) {
      int rawSpeed = speed;
      // Displayed speed is speed * levelSpeeds[speedIndex] / 250. At index 0, a speed of 100 shows
      // as 128.
      int shownSpeed = speed * levelSpeeds[speedIndex] / 250;
      int rpmBarWidth = this.titleSprite.widths[6];
      // rpm is the speed above the floor of the current gear. For example, speed 120 in gear 3
      // gives rpm 20 and a fill of 20 * 49 / 50 = 19 px.
      int rpm = rawSpeed - (gear - 1) * 50;

      try {
         rpmWidth = rpm * rpmBarWidth / 50;
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

      byte[] dot = new byte[]{46};
      // Before the start, the HUD holds countdown at 3 and keeps the ticker reset while introTimer
      // runs down. After that, countdown drops by the seconds the ticker has counted since
      // lastCounter.
      if (!this.started && this.introTimer > -1) {
         --this.introTimer;
         countdown = 3;
         PMIDlet.gameScreen.ticker.reset(0, 0);
      } else {
         if (countdown > 0) {
            countdown -= PMIDlet.gameScreen.ticker.totalSeconds - lastCounter;
            lastCounter = PMIDlet.gameScreen.ticker.totalSeconds;
         } else if (this.started) {
            this.canAdvance = true;
         }

         // Once the race is started, time has run out (canAdvance is set again) and the shown
         // speed is 0, the round ends. This plays sound 1, moves to state 10 and stops HUD
         // drawing.
         if (this.started && this.canAdvance && shownSpeed == 0) {
            SoundPlayer.play((byte)1);
            this.state = 10;
            this.firstFrame = false;
         }
      }

      if (this.started) {
         timerMinutes = PMIDlet.gameScreen.ticker.minutes;
         timerSeconds = PMIDlet.gameScreen.ticker.seconds;
         timerMillis = (int)PMIDlet.gameScreen.ticker.elapsedMillis;
      }

      byte[] minutesText = EvolScreen.formatNumber(timerMinutes, 2);
      byte[] secondsText = EvolScreen.formatNumber(timerSeconds, 2);
      byte[] millisText = EvolScreen.formatNumber(timerMillis, 3);
      if (!this.started) {
         if (countdown == 0) {
            // When the pre-start count reaches 0 before the first lap, each blinking frame doubles
            // introTimer and draws frames 10 and 11 apart by introTimer >> 6 around x 88. Sound 6
            // plays only on the first such frame, because canAdvance is cleared right after it.
            if (EvolScreen.blinkQuarter && 88 + (this.introTimer >> 6) > 0) {
               if (this.canAdvance) {
                  SoundPlayer.play((byte)6);
               }

               this.canAdvance = false;
               this.introTimer <<= 1;
               EvolScreen.smallNumberFont.drawAligned(graphics, 10, 88 + (this.introTimer >> 6), 46, 0, (byte)32);
               EvolScreen.smallNumberFont.drawAligned(graphics, 11, 88 - (this.introTimer >> 6), 46, 0, (byte)0);
            }
         } else if (this.introTimer == -1) {
            if (this.firstMenu) {
               SoundPlayer.play((byte)2);
            }

            this.firstMenu = false;
            EvolScreen.drawText(graphics, EvolScreen.formatNumber(countdown, 1), 88, 46, (byte)16, EvolScreen.smallNumberFont);
         }
      } else {
         this.titleSprite.drawAligned(graphics, 1, 88, 34, 0, (byte)16);
         EvolScreen.drawText(graphics, EvolScreen.formatNumber(countdown, 1), 88, 46, (byte)16, EvolScreen.smallNumberFont);
      }

      this.titleSprite.drawAligned(graphics, 0, 5, 17, 0, (byte)2);
      drawTimeText(graphics, minutesText, secondsText, millisText, 5, 30);
      this.titleSprite.drawAligned(graphics, 4, 5, 38, 0, (byte)0);
      EvolScreen.drawText(graphics, EvolScreen.formatNumber(Scenery.phase, 1), 5 + this.titleSprite.widths[4] + 2, 38, (byte)0, EvolScreen.symbolFont);
      // Each change of roadTick adds one scoreStep to the progress bar.
      if (this.lastScore != this.app.menu.roadTick) {
         this.lastScore = this.app.menu.roadTick;
         this.barProgress += this.scoreStep;
      }

      graphics.setColor(16384000);
      graphics.fillRect(5, 46, this.barProgress >> 10, 5);
      graphics.setColor(0);
      graphics.drawRect(5, 46, 40, 5);
      // The clip is saved so it can be narrowed to rpmWidth, which reveals only the left part of
      // the rpm bar frame, and then restored for the rest of the HUD.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int barX = 171 - rpmBarWidth;
      int barY = 30 - this.titleSprite.heights[6];
      graphics.setClip(barX, barY, rpmWidth, 6);
      this.titleSprite.drawAligned(graphics, 6, barX, barY, 0, (byte)0);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      EvolScreen.drawText(graphics, EvolScreen.formatNumber(gear, 1), 171, 34, (byte)32, EvolScreen.symbolFont);
      this.titleSprite.drawAligned(graphics, 3, 164, 34, 0, (byte)32);
      this.titleSprite.drawAligned(graphics, 2, 171, 17, 0, (byte)33);
      EvolScreen.drawText(graphics, EvolScreen.formatNumber(shownSpeed, 3), 142, 17, (byte)33, EvolScreen.largeNumberFont);
      // Blinks the lap message once every 30 frames after lapCompleted.
      if (this.messageTimer > 0) {
         --this.messageTimer;
         if (EvolScreen.blinkQuarter) {
            EvolScreen.drawText(graphics, PMIDlet.sprites.pages[56], 88, 138, (byte)17, EvolScreen.symbolFont);
         }
      }

   }

   /**
    * Lays out the time at fixed offsets: 10 px for each two-digit field and 5 px for each
    * separator.
    */
   private static void drawTimeText(Graphics graphics, byte[] minutes, byte[] seconds, byte[] millis, int x, int y) {
      SpriteSheet font = EvolScreen.symbolFont;
      byte[] dot = new byte[]{46};
      EvolScreen.drawText(graphics, minutes, x, y, (byte)2, font);
      x += 10;
      EvolScreen.drawText(graphics, dot, x, y, (byte)2, font);
      x += 5;
      EvolScreen.drawText(graphics, seconds, x, y, (byte)2, font);
      x += 10;
      EvolScreen.drawText(graphics, dot, x, y, (byte)2, font);
      x += 5;
      EvolScreen.drawText(graphics, millis, x, y, (byte)2, font);
   }

   /**
    * During loading only drawLoading runs. Otherwise the scene is drawn and then the HUD and
    * overlays. Outside state 6, the ticker is stopped and savedLevel is shown as the speed, so the
    * HUD stays frozen at the pause value.
    */
   public final void paint(Graphics graphics) {
      if (this.state == 5) {
         this.drawLoading(graphics);
      } else {
         int speed = this.app.menu.speed;
         if (this.state == 6) {
            showBackground = false;
            paused = showBackground;
         } else {
            PMIDlet.gameScreen.ticker.ticking = false;
            speed = this.savedLevel;
         }

         try {
            // Exceptions from the scene painter are swallowed, so the HUD and menu still draw.
            this.app.menu.paintScene(graphics);
         } catch (Exception e) {
         }

         // Blacks out everything below y 208, then clips all later drawing to the 176 x 208 play
         // area.
         graphics.setClip(0, 0, 250, 250);
         graphics.setColor(0);
         graphics.fillRect(0, 208, 176, 240);
         graphics.setClip(0, 0, 176, 208);

         try {
            this.app.menu.roadBuilder.paintFlares(graphics);
         } catch (RuntimeException e) {
         }

         // Refreshed each frame from the car speed value. spawnEffect stores it and drawEffects
         // measures drift against it.
         scrollOffset = 51 + this.app.menu.getCarSpeedValue();
         if (this.firstFrame) {
            this.drawHud(graphics, speed, this.app.menu.gearLevel, 0);
         }

         this.drawMenu(graphics);
      }

   }

   /**
    * Runs one load step per paint while introActive, growing the bar by 6 px per step. Step 1
    * repeats while i.ready is true. Step 8 finishes loading and fixes scoreStep.
    */
   private final void drawLoading(Graphics graphics) {
      EvolScreen.drawText(graphics, PMIDlet.sprites.pages[28], 88, 52, (byte)16, EvolScreen.symbolFont);
      boolean advance = true;
      if (this.introActive) {
         PMIDlet.gameScreen.ticker.paused = true;
         graphics.setStrokeStyle(0);
         graphics.setColor(11184810);
         // Bar width is 6 * (introProgress + 1) inside a 136 px outline. introProgress 8 gives 54
         // px.
         graphics.fillRect(20, 100, 6 * (introProgress + 1), 8);
         graphics.setColor(16777215);
         graphics.drawRect(20, 100, 136, 8);

         try {
            EvolScreen.drawText(graphics, PMIDlet.sprites.pages[45], 88, 156, (byte)16, EvolScreen.symbolFont);
            graphics.setColor(16777215);
         } catch (RuntimeException e) {
            e.printStackTrace();
         }

         switch(introStep) {
         case 0:
            // The first step drops app.level and creates the race logic object only if none exists
            // yet, so a restart reuses it.
            this.app.level = null;
            if (this.app.menu == null) {
               this.app.menu = new GameScreen2(this.app);
            }

            this.app.menu.runStage(0);
            System.gc();
            break;
         case 1:
            this.app.menu.runStage(0);
            advance = !Scenery.ready;
            break;
         case 2:
            System.gc();
            this.app.menu.runStage(1);
            break;
         case 3:
            this.app.menu.runStage(2);
            this.app.menu.runStage(3);
            break;
         case 4:
            this.app.menu.runStage(4);
            this.app.menu.runStage(5);
            break;
         case 5:
            this.app.menu.runStage(6);
            this.app.menu.runStage(7);
            break;
         case 6:
            this.app.menu.runStage(8);
            break;
         case 7:
            this.app.menu.runStage(9);
            break;
         case 8:
            System.gc();
            this.app.menu.horizonHeight = this.app.menu.roadBuilder.tiles[0].getHeight();
            // Needs Scenery.baseWidth, which the earlier stages set up. Clearing introActive ends
            // loading and lets select in state 5 start the race.
            this.scoreStep = 40960 / (Scenery.baseWidth - 0);
            this.introActive = false;
         }

         ++introProgress;
         // Passes key 48, which the state-5 dispatch in handleKey does not act on unless
         // translateKey maps it. The call also issues a repaint.
         this.handleKey(48);
         if (advance) {
            ++introStep;
         }
      } else {
         // Once loading is done, the ticker is unpaused and the help text blinks until the player
         // selects.
         PMIDlet.gameScreen.ticker.paused = false;
         if (EvolScreen.blinkHalf) {
            EvolScreen.drawHelp(graphics);
         }
      }

   }

   /**
    * Draws overlays for the current state. While showBackground is set, it tiles the background
    * image over the 176 x 208 area, starting at column 176 / tileWidth so the last partial tile
    * still covers the edge.
    */
   private final void drawMenu(Graphics graphics) {
      byte[] secondLabel = PMIDlet.sprites.pages[22];
      byte[] firstLabel = PMIDlet.sprites.pages[23];
      if (showBackground) {
         for(int column = 176 / this.tileWidth; column > -1; --column) {
            for(int row = 208 / this.tileHeight; row > -1; --row) {
               graphics.drawImage(this.tileImage, column * this.tileWidth, row * this.tileHeight, 20);
            }
         }
      }

      switch(this.state) {
      case 1:
         byte[] empty = new byte[0];
         // The toggle labels are refreshed each frame so they follow PMIDlet.enabled after select
         // flips it.
         this.itemImages[2] = PMIDlet.sprites.pages[PMIDlet.enabled[0] ? 5 : 10];
         this.itemImages[3] = PMIDlet.sprites.pages[PMIDlet.enabled[1] ? 6 : 11];
         EvolScreen.drawText(graphics, EvolScreen.concat(this.itemImages[this.menuIndex], empty, true), 88, 138, (byte)17, EvolScreen.symbolFont);
         EvolScreen.drawText(graphics, PMIDlet.sprites.pages[12], 88, 104, (byte)17, EvolScreen.symbolFont);
         break;
      case 2:
      case 3:
      case 5:
      default:
         break;
      case 4:
         EvolScreen.drawText(graphics, PMIDlet.sprites.pages[20], 88, 104, (byte)17, EvolScreen.symbolFont);
         EvolScreen.drawLabels(graphics, firstLabel, secondLabel);
         break;
      case 6:
         return;
      case 7:
         EvolScreen.drawText(graphics, PMIDlet.sprites.pages[21], 88, 104, (byte)17, EvolScreen.symbolFont);
         EvolScreen.drawLabels(graphics, firstLabel, secondLabel);
         break;
      // On the results screen, the blinking text shows a plain end message when the round did not
      // finish, or the finish text plus any record or unlock messages.
      case 10:
         if (EvolScreen.blinkQuarter) {
            if (!this.roundEnded) {
               EvolScreen.drawText(graphics, PMIDlet.sprites.pages[13], 88, 78, (byte)17, EvolScreen.symbolFont);
            } else {
               byte[] filler = new byte[]{100};
               byte[][] fillerRows = new byte[][]{filler, filler, filler, filler};
               EvolScreen.drawText(graphics, PMIDlet.sprites.pages[16], 88, 34, (byte)17, EvolScreen.symbolFont);
               if (this.newRecord) {
                  EvolScreen.drawText(graphics, PMIDlet.sprites.pages[61], 88, 78, (byte)17, EvolScreen.symbolFont);
               }

               if (this.bonusB) {
                  EvolScreen.drawText(graphics, PMIDlet.sprites.pages[59], 88, 104, (byte)17, EvolScreen.symbolFont);
               }

               if (this.bonusA) {
                  EvolScreen.drawText(graphics, PMIDlet.sprites.pages[60], 88, 138, (byte)17, EvolScreen.symbolFont);
               }
            }
         }

         // saveResults runs after drawing, so the record and unlock messages appear from the next
         // repaint on.
         if (this.recordPending) {
            this.saveResults();
         }
      }

   }

   /**
    * Pauses the race. It stores app.menu gearLevel, speed, boosting and slowing in the saved
    * fields, zeroes them, hides the HUD, sets paused and the tiled background, and opens menu
    * state 1. Menu item 0 reverses this.
    */
   private final void restoreState() {
      showBackground = true;
      paused = showBackground;
      this.savedKey = this.app.menu.gearLevel;
      this.savedLevel = this.app.menu.speed;
      this.savedMode = this.app.menu.boosting;
      this.savedState = this.app.menu.slowing;
      this.app.menu.gearLevel = 0;
      this.app.menu.speed = 0;
      this.app.menu.boosting = false;
      this.app.menu.slowing = false;
      this.firstFrame = false;
      EvolScreen.pendingKey = 0;
      paused = true;
      this.state = 1;
   }

   /**
    * Applies a pressed driving key to app.menu. Key 50 boosts only before the round is won and
    * while canAdvance is false. Keys 52 and 54 steer and step gear down or up within 0..8, but
    * only when autoCenter is set and gearLevel is not 0. Keys 53 and 56 brake. Keys 55 and 57
    * steer and brake together. Sound 3 plays once until a key release clears muted.
    */
   public final void handleKeyAction(int key) {
      switch(key) {
      case 50:
         if (!this.canAdvance && !this.wonRound) {
            this.app.menu.boosting = true;
            this.app.menu.slowing = false;
            return;
         }
         break;
      case 51:
      default:
         break;
      case 52:
         // When app.menu.locked is set, the direction keys are not applied, but steerHeld and
         // turning still change.
         if (!this.app.menu.locked) {
            this.app.menu.steerRightKey = true;
            this.app.menu.steerLeftKey = false;
            if (this.app.menu.gear > 0 && this.app.menu.autoCenter && this.app.menu.gearLevel != 0) {
               --this.app.menu.gear;
            }
         }

         this.app.menu.steerHeld = true;
         this.app.menu.turning = false;
         return;
      case 53:
      case 56:
         if (!this.app.menu.muted) {
            SoundPlayer.play((byte)3);
         }

         this.app.menu.muted = true;
         this.app.menu.slowing = true;
         this.app.menu.boosting = false;
         return;
      case 54:
         if (!this.app.menu.locked) {
            this.app.menu.steerLeftKey = true;
            this.app.menu.steerRightKey = false;
            if (this.app.menu.gear < 8 && this.app.menu.autoCenter && this.app.menu.gearLevel != 0) {
               ++this.app.menu.gear;
            }
         }

         this.app.menu.turning = true;
         this.app.menu.steerHeld = false;
         break;
      case 55:
         if (!this.app.menu.muted) {
            SoundPlayer.play((byte)3);
         }

         this.app.menu.muted = true;
         if (!this.app.menu.locked) {
            this.app.menu.steerRightKey = true;
            this.app.menu.steerLeftKey = false;
            if (this.app.menu.gear > 0 && this.app.menu.autoCenter && this.app.menu.gearLevel != 0) {
               --this.app.menu.gear;
            }
         }

         this.app.menu.steerHeld = true;
         this.app.menu.turning = false;
         this.app.menu.slowing = true;
         this.app.menu.boosting = false;
         return;
      case 57:
         if (!this.app.menu.muted) {
            SoundPlayer.play((byte)3);
         }

         this.app.menu.muted = true;
         if (!this.app.menu.locked) {
            this.app.menu.steerLeftKey = true;
            this.app.menu.steerRightKey = false;
            if (this.app.menu.gear < 8 && this.app.menu.autoCenter && this.app.menu.gearLevel != 0) {
               ++this.app.menu.gear;
            }
         }

         this.app.menu.turning = true;
         this.app.menu.steerHeld = false;
         this.app.menu.slowing = true;
         this.app.menu.boosting = false;
         return;
      }

   }

   /**
    * Repeats the static initializer so the static defaults can be restored without reloading the
    * class.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("evol.d");
      paused = false;
      scrollOffset = 0;
      introStep = 0;
      introProgress = 0;
      difficulty = 0;
      reserveA = 0;
      reserveB = 0;
      speedIndex = 0;
      levelDelays = new int[]{4, 3, 2, 1, 0};
      levelSpeeds = new int[]{320, 325, 285, 275, 250};
      levelHeights = new int[]{512, 485, 325, 400, 370};
      showBackground = true;
   }

   /**
    * Zeroes the timers, countdown, scroll and intro counters, difficulty and indexes, and clears
    * paused and showBackground. The level arrays are not reassigned, and showBackground ends false
    * here while the initializer sets it true.
    */
   public static void staticSuperCleaningRoutine() {
      timerMinutes = 0;
      timerSeconds = 0;
      timerMillis = 0;
      lastCounter = 0;
      countdown = 0;
      paused = false;
      scrollOffset = 0;
      introStep = 0;
      introProgress = 0;
      difficulty = 0;
      reserveA = 0;
      reserveB = 0;
      speedIndex = 0;
      showBackground = false;
   }
}
