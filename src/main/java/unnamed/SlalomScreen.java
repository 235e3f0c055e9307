/*
 * Runs one slalom game screen. A game thread loops over frames, reads keys (or replays a recorded
 * key stream in demo mode), applies steering and throttle, moves and collides obstacles, lets the
 * current stage spawn new ones, scores, and draws into an off-screen buffer that paint copies to
 * the display with a HUD on top. The modes are play, menu and demo; setMode and finishRound move
 * between them, and a finished play round becomes the demo. The countdown field doubles as crash
 * state: zero means live play, and a positive value runs the crash sequence that ends the round.
 */
package unnamed;

import com.daxx.skyslalom.GameMIDlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class SlalomScreen extends Screen implements Runnable, PublicKeys {

   /**
    * Frame period in milliseconds; run uses it to pace frames and stopThread uses it to bound its
    * wait.
    */
   public static int frameDelay;
   /**
    * Entry count of sinTable and cosTable; steerLimit is derived from it so the steering index
    * stays inside the tables.
    */
   public static int tableSize;
   public static int tableDivisor;
   public static int[] sinTable;
   public static int[] cosTable;
   /**
    * Fixed-point steering; left input raises it and right input lowers it, it is clamped to plus
    * or minus steerLimit, and it eases back to steerCenter when no direction is held.
    */
   public int steering;
   public static int steerStep;
   public static int steerLimit;
   public static int steerReturn;
   public static int hitDistance;
   public static int steerCenter;
   public RoadProjector renderer;
   /**
    * Key stream written once per play frame; it also holds the starting stage and score in total
    * and counter, is handed to Stage.update while playing, and becomes demoRecord when a play
    * round finishes.
    */
   public RandomBuffer recorder;
   /**
    * Null until a play round finishes; when set, the menu offers a demo that replays it.
    */
   public RandomBuffer demoRecord;
   public SpriteList objects;
   /**
    * Fixed-point forward speed, kept between minThrottle and maxThrottle by updateInput; it sets
    * how far obstacles move per frame, how many spawn steps run and how fast the score grows.
    */
   public int throttle;
   public int accel = FixedMath.toFixed(1);
   public int maxThrottle = FixedMath.toFixed(5);
   public int minThrottle = FixedMath.parse("0.4");
   public int throttleStep;
   public int speedFactor;
   public int flyerHalfWidth;
   public int flyerHeight;
   public int flyerWidth;
   public int score;
   public int savedScore;
   public int scoreBase;
   public int frameCounter;
   public int levelCount;
   /**
    * Holds MODE_PLAY, MODE_MENU or MODE_DEMO.
    */
   public int mode;
   public static final int MODE_PLAY = 0;
   public static final int MODE_MENU = 1;
   public static final int MODE_DEMO = 2;
   public boolean initialized;
   public int screenWidth;
   public int screenHeight;
   public int centerX;
   public int centerY;
   public Thread gameThread;
   public Image backBuffer;
   public Image flyerImage;
   public Image flyerImageAlt;
   public int flyerY;
   public Graphics backGraphics;
   public DirectGraphics directGraphics;
   public Sound startSound;
   public Sound turboSound;
   public Sound crashSound;
   public int stageIndex;
   public Stage[] stages;
   public boolean rightPressed;
   public boolean leftPressed;
   public boolean upPressed;
   public boolean downPressed;
   public boolean firePressed;
   public boolean turboPressed;
   public GameMIDlet midlet;
   public MenuScreen menuScreen;
   public boolean running;
   /**
    * Flipped on every rendered frame; run refreshes scoreDigits only while it is true, so the
    * score text updates every other frame.
    */
   public boolean frameToggle;
   public boolean invulnerable;
   public Font largeFont;
   public Font smallFont;
   public Font tinyFont;
   /**
    * Zero during live play; a crash or an empty gauge makes it positive, after which
    * renderCountdown advances it once per frame and finishes the round once it passes 20.
    */
   public int countdown;
   private int avgFrameTime;
   private int fps;
   private boolean pauseRequested;
   /**
    * Six zero-padded ASCII digits of the score, drawn right-aligned by paint.
    */
   private char[] scoreDigits;
   /**
    * Frames left for the fire flash, where -1 means no flash; setting it to flashDuration 2 draws
    * the flash on three frames (2, 1, 0).
    */
   public int flashTimer;
   public int flashDuration;
   public Triplet[] leftFlash;
   public Triplet[] rightFlash;
   public GameSettings config;
   public boolean threadRunning;
   public int displayScore;
   /**
    * Energy percentage from 0 to 100; it drains over time in play, each collected obstacle refills
    * it by 30, and an empty gauge starts the crash sequence.
    */
   public int gauge;
   public int[] gaugeX;
   public int[] gaugeY;
   public int[] gaugeFillX;
   public Vector flyerFrames;
   public int frameCount;


   static {
      CalraRel.classLoaded("u");
      // Tuning shared by every instance; steerLimit is toFixed(63)/100 because updateObjects
      // multiplies the steering magnitude by 100 to pick a table entry, so the largest index
      // matches the last entry.
      frameDelay = 55;
      tableSize = 64;
      tableDivisor = 300;
      sinTable = new int[tableSize];
      cosTable = new int[tableSize];
      steerStep = 410;
      steerLimit = FixedMath.toFixed(tableSize - 1) / 100;
      steerReturn = 102;
      hitDistance = FixedMath.parse("1.2000");
      steerCenter = FixedMath.toFixed(0);
   }

   /**
    * Builds the stages, off-screen buffer, lookup tables, images, sounds and HUD geometry, then
    * leaves the screen in menu mode with the settings applied; the game thread is started
    * separately by startThread.
    */
   public SlalomScreen(GameMIDlet midlet, MenuScreen menuScreen, GameSettings config) {
      this.midlet = midlet;
      this.menuScreen = menuScreen;
      this.config = config;
      this.recorder = new RandomBuffer();
      this.demoRecord = null;
      this.objects = new SpriteList();
      this.throttleStep = FixedMath.toFixed(1) / 5;
      this.steering = FixedMath.toFixed(0);
      this.speedFactor = FixedMath.parse("1.67");
      this.mode = MODE_MENU;
      this.initialized = false;
      this.fps = -1;
      this.avgFrameTime = -1;
      this.flashDuration = 2;
      this.startSound = null;
      // Nine stages in order; they supply the horizon colors used by renderFrame and the score
      // marks that run and setMode compare against the score.
      this.stages = new Stage[]{new ColorStage(5000, ColorUtil.rgb(127, 172, 255), ColorUtil.rgb(224, 200, 0), 4), new ColorStage(8000, ColorUtil.rgb(63, 86, 128), ColorUtil.rgb(200, 170, 0), 4), new ColorStage(10000, ColorUtil.rgb(30, 43, 64), ColorUtil.rgb(190, 150, 0), 4), new ColorStage(14000, ColorUtil.rgb(0, 160, 255), ColorUtil.rgb(0, 200, 64), 3), new ColorStage(20000, ColorUtil.rgb(240, 160, 160), ColorUtil.rgb(64, 180, 64), 3), new ColorStage(25000, ColorUtil.rgb(0, 0, 0), ColorUtil.rgb(0, 128, 64), 3), new ColorStage(40000, ColorUtil.rgb(0, 180, 240), ColorUtil.rgb(0, 200, 64), 2), new ColorStage(100000, ColorUtil.rgb(192, 192, 192), ColorUtil.rgb(64, 180, 64), 2), new ColorStage(1000000, ColorUtil.rgb(0, 0, 0), ColorUtil.rgb(0, 128, 64), 1)};
      this.rightPressed = false;
      this.leftPressed = false;
      this.turboPressed = false;
      this.running = true;
      this.frameToggle = true;

      // Each stage after the first is linked to its predecessor.
      for (int i = 1; i < this.stages.length; ++i) {
         this.stages[i].setParent(this.stages[i - 1]);
      }

      this.scoreDigits = new char[6];
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
      this.renderer = new RoadProjector(this.screenWidth, this.screenHeight);
      // renderFrame draws into this buffer on the game thread and paint copies it to the screen.
      this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.backGraphics = this.backBuffer.getGraphics();
      this.directGraphics = DirectUtils.getDirectGraphics(this.backGraphics);
      this.backGraphics.setColor(GameSettings.backgroundColor);
      this.backGraphics.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());

      // Lookup tables indexed by the steering magnitude
      for (int i = 0; i < sinTable.length; ++i) {
         // Entry i holds sine and cosine of 12868*i/300 in FixedMath's angle units; updateObjects
         // picks an entry by steering magnitude to rotate the view.
         sinTable[i] = FixedMath.sin(12868 * i / tableDivisor);
         cosTable[i] = FixedMath.cos(12868 * i / tableDivisor);
      }

      try {
         this.flyerImage = CalraRel.createImage("/res/flyer1.png", "u");
         this.flyerImageAlt = CalraRel.createImage("/res/flyer2.png", "u");
      } catch (IOException ignored) {
         ;
      }

      this.flyerFrames = new Vector();
      // Crash frames are optional; loading stops at the first missing one
      int frame = 1;
      while (frame <= 10) {
         try {
            Image image = CalraRel.createImage(String.valueOf(String.valueOf((new StringBuffer("/res/flyer_d")).append(frame).append(".png"))), "u");
            if (image != null) {
               this.flyerFrames.addElement(image);
               ++frame;
               continue;
            }
         } catch (IOException ignored) {
            ;
         }
         break;
      }

      // Sprite sizes come from flyerImage, while flyerY uses the taller of the two flyer images.
      this.flyerHeight = this.flyerImage.getHeight();
      this.flyerWidth = this.flyerImage.getWidth();
      this.flyerHalfWidth = this.flyerWidth / 2;
      int maxHeight = Math.max(this.flyerImage.getHeight(), this.flyerImageAlt.getHeight());
      // Example: on a 208-pixel screen with a 30-pixel sprite the flyer's top sits at 208 - 30 - 3
      // = 175, leaving a tenth of its height as a bottom margin.
      this.flyerY = this.screenHeight - maxHeight - maxHeight / 10;
      this.startSound = new Sound(GameSettings.levelData, 1);
      this.startSound.setGain(255);
      this.turboSound = new Sound(GameSettings.levelData, 1);
      this.turboSound.setGain(255);
      this.crashSound = new Sound(GameSettings.demoData, 1);
      this.crashSound.setGain(255);
      this.largeFont = Font.getFont(0, 0, 16);
      this.smallFont = Font.getFont(0, 0, 8);
      this.tinyFont = Font.getFont(0, 0, 8);
      int edge = FixedMath.parse("0.05");
      int elevation = FixedMath.parse("1.2");
      int spread = FixedMath.parse("0.7");
      // One flash quad on each side of the flyer; renderFrame rewrites the blue field of the two
      // middle points on every flash frame, while the outer points keep 40.
      this.leftFlash = new Triplet[]{new Triplet(-edge - spread / 3, elevation, FixedMath.toFixed(40)), new Triplet(-edge - spread, elevation, FixedMath.toFixed(2)), new Triplet(edge - spread, elevation, FixedMath.toFixed(2)), new Triplet(edge - spread / 3, elevation, FixedMath.toFixed(40))};
      this.rightFlash = new Triplet[]{new Triplet(-edge + spread / 3, elevation, FixedMath.toFixed(40)), new Triplet(-edge + spread, elevation, FixedMath.toFixed(2)), new Triplet(edge + spread, elevation, FixedMath.toFixed(2)), new Triplet(edge + spread / 3, elevation, FixedMath.toFixed(40))};
      // The gauge sits in the middle third of the top edge and is one tiny-font line high; on a
      // 176-pixel-wide screen it spans x 58 to 116.
      int gaugeLeft = this.screenWidth / 3;
      int gaugeTop = 1;
      int gaugeWidth = this.screenWidth / 3;
      int gaugeHeight = this.tinyFont.getHeight();
      this.gaugeX = new int[]{gaugeLeft, gaugeLeft + gaugeWidth, gaugeLeft + gaugeWidth, gaugeLeft};
      this.gaugeY = new int[]{gaugeTop, gaugeTop, gaugeTop + gaugeHeight, gaugeTop + gaugeHeight};
      // Copy of the gauge corners whose right side paint moves to show the fill level.
      this.gaugeFillX = new int[]{this.gaugeX[0], this.gaugeX[1], this.gaugeX[2], this.gaugeX[3]};
      this.mode = MODE_MENU;
      this.objects.clear();

      for (int i = 0; i < this.stages.length; ++i) {
         this.stages[i].reset();
      }

      this.countdown = 0;
      this.stageIndex = 0;
      this.score = 0;
      this.steering = FixedMath.toFixed(0);
      this.setConfig(this.config);
      System.gc();
      Thread.yield();
   }

   /**
    * Applies the level and detail settings to every stage and derives the minimum throttle from
    * the level as toFixed(8)/10 + toFixed(3)*level/10, so level 0 gives 0.8 and level 2 gives 1.4.
    * It also resets throttle to that value and discards any recorded demo.
    */
   public void setConfig(GameSettings config) {
      this.config = config;

      int value;
      for (value = 0; value < this.stages.length; ++value) {
         this.stages[value].setSpeed(this.config.levelSetting);
         this.stages[value].setMode(this.config.detailsSetting);
      }

      value = FixedMath.toFixed(8) / 10 + FixedMath.toFixed(3) * (this.config.levelSetting + 0) / 10;
      this.minThrottle = value;
      this.throttle = value;
      this.demoRecord = null;
   }

   /**
    * Sets menu mode before calling setMode because setMode resets the round only when the current
    * mode is not play.
    */
   public void showMenu() {
      this.mode = MODE_MENU;
      this.demoRecord = null;
      this.setMode(MODE_MENU, false);
   }

   public void stopSounds() {
      if (this.startSound != null) {
         this.startSound.stop();
      }

      if (this.turboSound != null) {
         this.turboSound.stop();
      }

      if (this.crashSound != null) {
         this.crashSound.stop();
      }

   }

   /**
    * Always recentres steering and drops throttle to its minimum; everything else runs only when
    * the current mode is not play. It pauses the game thread, picks the new mode, clears obstacles
    * and stages, restores stage and score from a saved run or from the demo record, then unpauses.
    * A demo request with no record returns early.
    */
   public synchronized void setMode(int newMode, boolean continueRun) {
      this.steering = steerCenter;
      this.throttle = this.minThrottle;
      if (this.mode != MODE_PLAY) {
         // Sets pauseRequested and sleeps 200 ms so the game thread idles in its pause loop while
         // shared state is rewritten.
         this.pauseBriefly();
         this.steering = FixedMath.toFixed(0);
         if (newMode == 0 || newMode == 2) {
            if (newMode == 2 && this.demoRecord == null) {
               return;
            }

            this.mode = newMode;
            if (newMode == 0) {
               // Each play round gets a fresh recorder, so the demo covers only the latest run.
               this.recorder = new RandomBuffer();
            } else {
               this.demoRecord.reset();
            }
         } else {
            this.mode = MODE_MENU;
         }

         this.objects.clear();

         for (int i = 0; i < this.stages.length; ++i) {
            this.stages[i].reset();
         }

         this.countdown = 0;
         this.stageIndex = 0;
         this.score = 0;
         this.steering = FixedMath.toFixed(0);
         if (continueRun) {
            // Continuing skips every stage whose start tick is at or below savedScore; with marks
            // of 5000 and 8000 and a savedScore of 9000 the loop stops at index 2 and the score
            // restarts at 8000.
            while (this.savedScore >= this.stages[this.stageIndex].getStartTick()) {
               ++this.stageIndex;
            }

            if (this.stageIndex > 0) {
               this.score = this.stages[this.stageIndex - 1].getStartTick();
               ++this.levelCount;
            }
         } else {
            this.levelCount = 0;
         }

         // A demo takes its starting stage and score from the record; a play round stores them in
         // the recorder for a later replay.
         if (newMode == 2) {
            this.stageIndex = this.demoRecord.total;
            this.score = this.demoRecord.counter;
         } else {
            this.recorder.total = this.stageIndex;
            this.recorder.counter = this.score;
         }

         this.frameToggle = true;
         this.clearPause();
         this.flashTimer = -1;
         this.gauge = 100;
         this.stopSounds();
         System.gc();
         Thread.yield();
      }

   }

   /**
    * Two key codes leave the game: the thread is stopped and the sounds silenced before the menu
    * screen is shown and repainted. Every other key goes to handleKey as a press.
    */
   public void KEYPRESSED(int keyCode) {
      if (keyCode != -6 && keyCode != 48) {
         this.handleKey(keyCode, true);
      } else {
         this.stopThread();
         this.stopSounds();
         this.setActive(false);
         this.midlet.display.setCurrent(this.menuScreen);
         this.menuScreen.activeScreen = this.menuScreen;
         this.menuScreen.activeScreen.setBackgroundVisible(true);
         this.menuScreen.repaint();
         this.menuScreen.serviceRepaints();
      }

   }

   public void KEYRELEASED(int keyCode) {
      this.handleKey(keyCode, false);
   }

   /**
    * Maps the key to a MIDP game action. In play, direction actions set the held flags, and fire
    * either sets firePressed and plays turboSound when config.pausedFlag is nonzero, or holds
    * turboPressed. Pressing fire outside play starts a new round, and in the menu some actions
    * start the demo when one is recorded.
    */
   public void handleKey(int keyCode, boolean pressed) {
      int action = this.getGameAction(keyCode);
      if (this.mode == MODE_PLAY) {
         if (action == 5) {
            this.rightPressed = pressed;
         } else if (action == 2) {
            this.leftPressed = pressed;
         } else if (action == 1) {
            this.upPressed = pressed;
         } else if (action == 6) {
            this.downPressed = pressed;
         } else if (action == 8) {
            if (this.config.pausedFlag != 0) {
               this.firePressed = pressed;
               if (pressed && this.config.soundSetting != 0 && this.turboSound.getState() == 1) {
                  this.turboSound.play(1);
               }
            } else {
               this.turboPressed = pressed;
            }
         }
      }

      if (pressed) {
         if (this.mode != MODE_PLAY && action == 8) {
            this.setMode(MODE_PLAY, action == 6);
         }

         if (this.mode == MODE_MENU && this.demoRecord != null && (action == 35 || action == 6 || action == 1)) {
            this.setMode(MODE_DEMO, false);
         }

      }
   }

   /**
    * Runs once per frame from run, so each play frame writes exactly one byte and each demo frame
    * reads one, which keeps the replay aligned with the recorded frames.
    */
   public void updateInput() {
      boolean fire = this.firePressed;
      boolean right = this.rightPressed;
      boolean left = this.leftPressed;
      boolean up = this.upPressed;
      boolean down = this.downPressed;
      // Bits are left 1, right 2, up 4, down 8 and fire 16.
      byte keyBits = 0;
      // Live input is recorded as a bit mask; demo mode replays the recorded masks
      if (this.mode == MODE_PLAY) {
         if (right) {
            keyBits |= 2;
         }

         if (left) {
            keyBits |= 1;
         }

         if (up) {
            keyBits |= 4;
         }

         if (down) {
            keyBits |= 8;
         }

         if (fire) {
            keyBits = (byte)(keyBits | 16);
         }

         this.recorder.write(keyBits);
      } else if (this.mode == MODE_DEMO) {
         byte recorded = this.demoRecord.read();
         right = (recorded & 2) != 0;
         left = (recorded & 1) != 0;
         up = (recorded & 4) != 0;
         down = (recorded & 8) != 0;
         fire = (recorded & 16) != 0;
      }

      // Control changes apply only in play or demo and not during a crash; the self-centering
      // below still runs in every mode.
      if (this.countdown == 0 && (this.mode == MODE_PLAY || this.mode == MODE_DEMO)) {
         if (fire) {
            this.flashTimer = this.flashDuration;
         }

         if (right) {
            this.steering -= steerStep;
         }

         if (left) {
            this.steering += steerStep;
         }

         // Clamping keeps the lookup index in updateObjects within the tables.
         if (this.steering < -steerLimit) {
            this.steering = -steerLimit;
         }

         if (this.steering > steerLimit) {
            this.steering = steerLimit;
         }

         if (up) {
            this.throttle += this.throttleStep;
         }

         if (down) {
            this.throttle -= this.throttleStep;
         }

         // minThrottle comes from setConfig and maxThrottle is five.
         if (this.throttle < this.minThrottle) {
            this.throttle = this.minThrottle;
         } else if (this.throttle > this.maxThrottle) {
            this.throttle = this.maxThrottle;
         }
      }

      // Steering returns to the center when no direction is held
      if (!left && !right) {
         // Moves toward steerCenter by steerReturn without overshooting: from 300 it goes to 198,
         // then 96, then stops at 0 instead of -6.
         if (this.steering < steerCenter) {
            this.steering += steerReturn;
            if (this.steering > steerCenter) {
               this.steering = steerCenter;
            }
         }

         if (this.steering > steerCenter) {
            this.steering -= steerReturn;
            if (this.steering < steerCenter) {
               this.steering = steerCenter;
            }
         }
      }

   }

   /**
    * Copies the back buffer, then draws the HUD for the current mode: score, speed or TURBO and
    * the gauge in live play, a banner in demo mode, and the start prompts in the menu. Anchor 20
    * is TOP|LEFT and 24 is TOP|RIGHT.
    */
   public synchronized void paint(Graphics g) {
      if (this.backBuffer != null) {
         g.drawImage(this.backBuffer, 0, 0, 20);
      }

      if (this.mode == MODE_PLAY && this.countdown == 0) {
         g.setColor(16711680);
         g.setFont(this.smallFont);
         g.drawChars(this.scoreDigits, 0, this.scoreDigits.length, this.screenWidth - 1, this.gaugeY[0] + 1, 24);
         // The speed readout is throttle times 190 converted to an integer; a throttle of 1.4
         // shows 266.
         this.displayScore = FixedMath.toInt(this.throttle * 190);
         String speedText = this.turboPressed ? "TURBO" : String.valueOf(String.valueOf((new StringBuffer("")).append(this.displayScore).append("")));
         g.drawString(speedText, 1, this.gaugeY[0] + 1, 20);
         // Below 20 percent the gauge changes colors on even frames, so it blinks.
         boolean blink = this.gauge < 20 && (this.frameCount & 1) == 0;
         DirectGraphics direct = DirectUtils.getDirectGraphics(g);
         direct.fillPolygon(this.gaugeX, 0, this.gaugeY, 0, 4, blink ? 1090519039 : 1090453504);
         // Moves the fill's right edge in proportion to the gauge: with x running from 58 to 116,
         // a gauge of 50 ends the fill at 87.
         this.gaugeFillX[2] = this.gaugeX[0] + (this.gaugeX[1] - this.gaugeX[0]) * this.gauge / 100;
         this.gaugeFillX[1] = this.gaugeFillX[2];
         direct.fillPolygon(this.gaugeFillX, 0, this.gaugeY, 0, 4, blink ? -2130706433 : -2130771968);
         direct.drawPolygon(this.gaugeX, 0, this.gaugeY, 0, 4, blink ? -1 : -65536);
         g.setColor(blink ? -65536 : -16192);
         String percentText = String.valueOf(String.valueOf((new StringBuffer("")).append(this.gauge).append("%")));
         int textX = (this.gaugeX[0] + this.gaugeX[1]) / 2 - this.tinyFont.stringWidth(percentText) / 2;
         g.drawString(percentText, textX, this.gaugeY[0] + 2, 20);
      } else if (this.mode == MODE_DEMO) {
         String demoText = "Playing Demo";
         int textX = (this.screenWidth - this.smallFont.stringWidth(demoText)) / 2;
         int textY = 1;
         g.setFont(this.smallFont);
         g.setColor(GameSettings.menuBackColor);
         g.drawString(demoText, textX + 1, textY + 1, 20);
         g.setColor(GameSettings.menuHighlightColor);
         g.drawString(demoText, textX, textY, 20);
      } else if (this.mode == MODE_MENU) {
         this.drawStartMenu(g);
      }

   }

   /**
    * Called by run to draw into the back buffer: the sky and ground split in the current stage's
    * colors, the obstacles, the fire flash and the flyer, then any crash frame through
    * renderCountdown.
    */
   public void renderFrame(Graphics g, DirectGraphics dg) {
      this.frameToggle = !this.frameToggle;
      this.renderer.drawHorizonSplit(g, dg, this.stages[this.stageIndex].getColorTwo() | 255 << 24, this.stages[this.stageIndex].getColorOne() | 255 << 24);
      this.objects.drawAll(g, dg, this.renderer);
      if (this.flashTimer >= 0) {
         Triplet leftNear = this.leftFlash[1];
         Triplet leftFar = this.leftFlash[2];
         Triplet rightNear = this.rightFlash[1];
         Triplet rightFar = this.rightFlash[2];
         // The flash reaches further each frame: reach is 3, 4, then 5 as flashTimer counts 2, 1,
         // 0.
         int reach = FixedMath.toFixed(3 + this.flashDuration - this.flashTimer);
         rightFar.blue = reach;
         rightNear.blue = reach;
         leftFar.blue = reach;
         leftNear.blue = reach;
         this.renderer.fillProjectedPolygon(g, dg, this.leftFlash, -251658288);
         this.renderer.fillProjectedPolygon(g, dg, this.rightFlash, -251658288);
         --this.flashTimer;
      }

      ++this.frameCounter;
      if (this.mode != MODE_MENU) {
         // During a crash the flyer stays visible only when there are no crash images, and only
         // until the fade starts at 15.
         if (this.countdown == 0 || (this.flyerFrames == null || this.flyerFrames.size() == 0) && this.countdown < 15) {
            // Switches between the two sprites on odd and even frames.
            g.drawImage((this.frameCounter & 1) != 1 ? this.flyerImageAlt : this.flyerImage, this.centerX - this.flyerWidth / 2, this.flyerY, 20);
         }

         if (this.countdown > 0) {
            this.renderCountdown(g, dg);
         }
      }

   }

   /**
    * Plays the crash sequence. For countdown 1 to 14 it shows crash images, two frames per image,
    * or an expanding ellipse when there are none; from 15 to 20 it darkens the screen step by
    * step; past 20 it finishes the round. Each call advances countdown by one.
    */
   public void renderCountdown(Graphics g, DirectGraphics dg) {
      if (this.countdown > 20) {
         this.finishRound();
      } else {
         if (this.countdown == 1 && this.config.soundSetting != 0 && this.startSound.getState() == 1) {
            this.startSound.play(1);
         }

         if (this.countdown < 15) {
            if (this.flyerFrames != null && this.flyerFrames.size() != 0) {
               int lastFrame = this.flyerFrames.size() - 1;
               // With three crash images the last index is 2, so images show for countdown 1 to 5
               // and nothing is drawn from 6 to 14.
               if (this.countdown / 2 <= lastFrame) {
                  int frameIndex = Math.min(this.countdown / 2, lastFrame);
                  Image image = (Image)this.flyerFrames.elementAt(frameIndex);
                  int imageX = this.centerX - image.getWidth() / 2;
                  int imageY = this.flyerY + this.flyerImage.getHeight() / 2 - image.getHeight() / 2;
                  g.drawImage(image, imageX, imageY, 20);
               }
            } else {
               // Example: at countdown 10 the ellipse radii are 80 and 40 pixels and the color is
               // (255, 135, 120).
               int fade = this.countdown * 12;
               g.setColor(ColorUtil.rgb(255, 255 - fade, 240 - fade));
               int radiusX = this.countdown * 8 * this.screenWidth / this.screenWidth;
               int radiusY = this.countdown * 4 * this.screenHeight / this.screenHeight;
               g.fillArc(this.centerX - radiusX, this.flyerY + this.flyerImage.getHeight() / 2 - radiusY, radiusX * 2, radiusY * 2, 0, 360);
            }
         } else {
            int[] xPoints = new int[]{0, this.getWidth(), this.getWidth(), 0};
            int[] yPoints = new int[]{0, 0, this.getHeight(), this.getHeight()};
            // The overlay alpha grows with countdown: 15 gives 191 and 20 gives 255.
            int alpha = 255 * this.countdown / 20;
            dg.fillPolygon(xPoints, 0, yPoints, 0, 4, 268435456 | (alpha & 255) << 24);
         }

         ++this.countdown;
      }
   }

   /**
    * Also recentres steering on every menu paint; the second prompt appears only when a demo is
    * recorded.
    */
   public void drawStartMenu(Graphics g) {
      this.steering = FixedMath.toFixed(0);
      g.setFont(this.largeFont);
      g.setFont(this.smallFont);
      String text = "Press <Fire> key to start";
      int textX = (this.screenWidth - this.smallFont.stringWidth(text)) / 2;
      int textY = 1;
      g.setColor(GameSettings.menuBackColor);
      g.drawString(text, textX + 1, textY + 1, 20);
      g.setColor(GameSettings.menuHighlightColor);
      g.drawString(text, textX, textY, 20);
      if (this.demoRecord != null) {
         text = "<Up> key to play demo.";
         textX = (this.screenWidth - this.smallFont.stringWidth(text)) / 2;
         textY = this.smallFont.getHeight() + 2;
         g.setColor(GameSettings.menuBackColor);
         g.drawString(text, textX + 1, textY + 1, 20);
         g.setColor(GameSettings.menuHighlightColor);
         g.drawString(text, textX, textY, 20);
      }

   }

   /**
    * Runs once per frame. It sets the renderer's rotation from the steering, moves every obstacle
    * toward the flyer, resolves flash hits and collisions, then lets the current stage spawn
    * obstacles.
    */
   public void updateObjects() {
      RandomBuffer source = this.mode == MODE_DEMO ? this.demoRecord : this.recorder;
      // Steering magnitude times 100 picks the table entry, and the sine sign is flipped for
      // positive steering because the tables hold magnitudes only.
      int angleIndex = FixedMath.toInt(FixedMath.abs(this.steering) * 100);
      this.renderer.sinAngle = sinTable[angleIndex];
      this.renderer.cosAngle = cosTable[angleIndex];
      if (this.steering > steerCenter) {
         this.renderer.sinAngle = -this.renderer.sinAngle;
      }

      // Iterates over a copy because obstacles are removed from objects.items during the loop.
      Obstacle[] snapshot = new Obstacle[this.objects.items.size()];
      this.objects.items.copyInto(snapshot);

      for (int i = 0; i < snapshot.length; ++i) {
         Obstacle obstacle = snapshot[i];
         // Hidden obstacles with a type above 5 are removed instead of moved.
         if (obstacle.hidden && obstacle.type > 5) {
            this.objects.remove(obstacle);
         } else {
            obstacle.translate(this.steering, steerCenter, -this.throttle);
            Triplet[] points = obstacle.points;
            // While a flash is active, a visible selected obstacle whose horizontal span overlaps
            // plus or minus a third of speedFactor times cosAngle becomes hidden.
            if (!obstacle.hidden && this.flashTimer >= 0 && obstacle.selected) {
               int reach = FixedMath.multiply(this.speedFactor, this.renderer.cosAngle) / 3;
               if (-reach < points[2].red && points[0].red < reach) {
                  obstacle.hidden = true;
               }
            }

            // Once an obstacle comes within hitDistance it is removed, whether or not it overlaps;
            // a hit needs an overlap within half of speedFactor times cosAngle. A selected
            // obstacle starts the crash countdown unless invulnerable; any other refills the gauge
            // by 30, capped at 100, and plays crashSound in play mode.
            if (points[0].blue <= hitDistance) {
               int reach = FixedMath.multiply(this.speedFactor, this.renderer.cosAngle) / 2;
               if (-reach < points[2].red && points[0].red < reach) {
                  if (obstacle.selected) {
                     if (!this.invulnerable) {
                        ++this.countdown;
                     }
                  } else {
                     this.gauge += 30;
                     if (this.gauge > 100) {
                        this.gauge = 100;
                     }

                     if (this.mode == MODE_PLAY && this.config.soundSetting != 0 && this.crashSound.getState() == 1) {
                        this.crashSound.play(1);
                     }
                  }
               }

               this.objects.remove(obstacle);
            }
         }
      }

      if (this.throttle > 0) {
         // Spawn steps per frame are throttle divided by accel, truncated and at least 1: a
         // throttle of 1.4 gives 1 and the maximum of 5 gives 5. The stage reads from the recorder
         // while playing and from demoRecord in demo mode.
         int spawnCount = FixedMath.toInt(FixedMath.divide(this.throttle, this.accel));
         if (spawnCount == 0) {
            spawnCount = 1;
         }

         this.stages[this.stageIndex].tick(this.steering);

         for (int i = 0; i < spawnCount; ++i) {
            this.stages[this.stageIndex].update(this.objects, source);
         }
      }

   }

   /**
    * Stops any running loop before starting a new thread over this screen's run method.
    */
   public void startThread() {
      this.stopThread();
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Clearing gameThread ends run's outer loop. The wait also clears turboPressed and
    * pauseRequested so the inner turbo or pause loop can exit, and it gives up after four frame
    * times, which is 220 ms before any average has been measured.
    */
   public void stopThread() {
      this.gameThread = null;
      long start = System.currentTimeMillis();
      int frameTime = Math.max(this.avgFrameTime, frameDelay);

      while (this.threadRunning && System.currentTimeMillis() < start + (long)(frameTime << 2)) {
         this.turboPressed = false;
         this.pauseRequested = false;
         System.gc();
         Thread.yield();
         synchronized (this) {
            this.notifyAll();
         }
      }

      this.threadRunning = false;
   }

   public void clearPause() {
      this.pauseRequested = false;
   }

   /**
    * Used by setMode; clearPause releases the game thread afterwards.
    */
   public void pauseBriefly() {
      this.pauseRequested = true;

      try {
         Thread.sleep(200L);
      } catch (InterruptedException ignored) {
         ;
      }

   }

   /**
    * Each frame advances the stage once the score reaches the stage's mark, wrapping to the first
    * stage and resetting all stages after the last. It then handles input, objects, scoring and
    * gauge drain, renders and displays the frame. Frame timing is averaged over 20 frames.
    */
   public void run() {
      this.threadRunning = true;
      this.frameCount = 0;
      Thread current = Thread.currentThread();
      long elapsedTotal = 0L;
      int measuredFrames = 0;

      try {
         while (current == this.gameThread) {
            while (true) {
               // Spins with yields while setMode holds a pause.
               if (this.pauseRequested) {
                  System.gc();
                  Thread.yield();
                  continue;
               }

               ++this.frameCount;
               long frameStart = System.currentTimeMillis();
               if (this.stages[this.stageIndex].isReady(this.score)) {
                  if (this.stageIndex + 1 < this.stages.length) {
                     ++this.stageIndex;
                  } else {
                     this.stageIndex = 0;

                     for (int i = 0; i < this.stages.length; ++i) {
                        this.stages[i].reset();
                     }
                  }
               }

               this.updateInput();
               this.updateObjects();
               if (this.mode == MODE_PLAY && this.countdown == 0) {
                  // The score grows by throttle times 10 on each live frame.
                  this.score += FixedMath.toInt(this.throttle * 10);
                  if (this.frameToggle) {
                     int remaining = this.score;

                     // Fills digits from the right, so 1234 becomes 001234.
                     for (int i = 0; i < this.scoreDigits.length; ++i) {
                        this.scoreDigits[this.scoreDigits.length - 1 - i] = (char)(remaining % 10 + 48);
                        remaining /= 10;
                     }
                  }

                  // The gauge drains one point every 15/(level+1) frames: every 15 frames at level
                  // 0 and every 5 at level 2.
                  if (this.frameCount % (15 / (this.config.levelSetting + 1)) == 0 && this.gauge > 0) {
                     --this.gauge;
                  }

                  if (this.gauge <= 0 && !this.invulnerable) {
                     ++this.countdown;
                  }
               }

               this.renderFrame(this.backGraphics, this.directGraphics);
               this.repaint();
               this.serviceRepaints();
               long frameTime = System.currentTimeMillis() - frameStart;
               elapsedTotal += frameTime;
               ++measuredFrames;
               if (measuredFrames >= 20) {
                  // The average is kept at 1 ms or more so the fps division cannot divide by zero;
                  // fps is rounded, so 55 ms gives 18.
                  this.avgFrameTime = (int)(elapsedTotal / (long)measuredFrames);
                  if (this.avgFrameTime == 0) {
                     this.avgFrameTime = 1;
                  }

                  this.fps = (1000 + this.avgFrameTime / 2) / this.avgFrameTime;
                  elapsedTotal = 0L;
                  measuredFrames = 0;
               }

               // Turbo runs the next frame at once without the frame delay
               if (!this.turboPressed) {
                  // Sleeps the rest of frameDelay, at least 1 ms, so a 20 ms frame sleeps 35; with
                  // turbo held the inner loop runs the next frame without sleeping or rechecking
                  // gameThread.
                  Thread.sleep(frameTime < (long)frameDelay ? (long)frameDelay - frameTime : 1L);
                  break;
               }
            }
         }
      } catch (InterruptedException ignored) {
         ;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.threadRunning = false;
   }

   /**
    * Only in play mode it keeps the score for a continued run, sets scoreBase to the score minus
    * 100 per continued level, turns the recorder into the demo, and stores the high score. In
    * every mode it clears held keys so none carry into the next round.
    */
   public void finishRound() {
      if (this.mode == MODE_PLAY) {
         this.savedScore = this.score;
         this.scoreBase = this.score - this.levelCount * 100;
         this.demoRecord = this.recorder;
         this.config.addHighScore(this.score);
         this.config.save();
      }

      this.mode = MODE_MENU;
      this.throttle = this.minThrottle;
      this.downPressed = false;
      this.upPressed = false;
      this.leftPressed = false;
      this.rightPressed = false;
      this.turboPressed = false;
   }

   /**
    * Reassigns the same values as the static initializer.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("u");
      frameDelay = 55;
      tableSize = 64;
      tableDivisor = 300;
      sinTable = new int[tableSize];
      cosTable = new int[tableSize];
      steerStep = 410;
      steerLimit = FixedMath.toFixed(tableSize - 1) / 100;
      steerReturn = 102;
      hitDistance = FixedMath.parse("1.2000");
      steerCenter = FixedMath.toFixed(0);
   }

   /**
    * Key events go through CalraRel's global handlers with this screen; the __ variants pass them
    * on to the superclass.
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
    * Zeroes the static tuning and drops the lookup tables; sinTable and cosTable must be set again
    * before another screen is built.
    */
   public static void staticSuperCleaningRoutine() {
      frameDelay = 0;
      tableSize = 0;
      tableDivisor = 0;
      sinTable = null;
      cosTable = null;
      steerStep = 0;
      steerLimit = 0;
      steerReturn = 0;
      hitDistance = 0;
      steerCenter = 0;
   }
}
