/*
 * Implements a four-level vertical racing game on one full-screen MIDP canvas, covering the intro,
 * the menus, driving, saving and the end screens. The constructor loads the shared images and the
 * background MIDI before it starts the loop. updateState then moves menus, loading, physics, rival
 * vehicles and pickups forward. paint draws, and it also runs the road-edge hit tests, ends
 * explosions and answers the soft-key prompts and the intro itself. Key callbacks only record
 * lastKey and set press flags, which update and prompt code read and clear. Progress is stored as
 * level, lives and score in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main canvas of the game. A thread started in the constructor runs updateState every 80 ms and
 * then asks for a repaint, while paint runs on the UI thread; both read and write the same fields
 * with few locks. The static screenId selects the screen in both: 1 splash, 2 driving, 3 loading,
 * 4 level complete, 5 game over, 6 congratulations, 7 main menu, 8 help, 9 credits, 11 exit
 * confirm, 12 overwrite prompt, 20 no saves, 21 sound, 80 visit site, 81 more games, 82 exit, 83
 * back to menu, 110 intro.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Cleared by the right soft key on the more-games screen or the left soft key on screen 11. The
    * run loop then finishes its current pass and calls notifyDestroyed on the MIDlet runtime.
    */
   public static boolean running;
   /**
    * Set when the menu is opened from a running game (updateGame). The menu then shows strip row 7
    * for index 0, draws two soft-key labels, wraps over six indices instead of seven, and sends
    * selections to the in-game actions instead of the main-menu ones.
    */
   public static boolean exitConfirmMode;
   private static int screenId;
   /**
    * Set by hideNotify and toggled by the right soft key during play. While true, updateGame moves
    * nothing, the pause bar is drawn over both the game and the menu, and most menu input is
    * ignored.
    */
   private boolean paused;
   private Thread gameThread;
   private Font boldFont;
   private String[] menuItems;
   /**
    * The player's car. State codes seen here: 1 driving, 2 boosting, 6 braking, 3/10/11/12 knocked
    * sideways by a rival, 13 exploding. Motion codes: 4 straight, 7 and 8 steering left and right,
    * 9 jumping.
    */
   private GameState playerCar;
   /**
    * Four rival vehicles in fixed roles: slot 0 holds kind 1, slot 1 kind 5, slot 2 kind 2, and
    * slot 3 kind 3 on levels 2 and 3 or kind 4 on levels 1 and 4. Every respawn puts a kind back
    * into its own slot.
    */
   private Obstacle[] obstacles;
   private Random random;
   /**
    * Runs from 1 to 4. It selects the road limits, layer images, the slot 3 vehicle kind and the
    * loading title. loadGame sets it to the saved value plus one.
    */
   private int level;
   private int subMenuIndex;
   private boolean blinkPhase;
   private boolean blinkToggle;
   /**
    * Static, so it survives between games until initGameObjects or loadGame overwrites it.
    * drawScore shows its last eight decimal digits.
    */
   private static int score;
   /**
    * Incremented each time drawScrollingBackground wraps the camera back to 0. updatePlayerPhysics
    * ends the level once it reaches scrollLoopTarget, which the constructor sets to 10.
    */
   private int scrollLoops;
   private int scrollLoopTarget;
   /**
    * Starts at 3 and is capped at 5 by the life pickup and by level-ups. The game ends only when
    * an explosion finishes with lives below 0, so a fresh game survives three crashes and ends on
    * the fourth.
    */
   private int lives;
   /**
    * Only y and offsetX change during play. Physics adds speed*2/15 to y each tick, and
    * scrollLayers places every background layer relative to it.
    */
   private ViewportState camera;
   /**
    * Ten entries exist and scrollLayers positions all of them, but drawScrollingBackground and
    * updateObstacles use only the first layerCount (4).
    */
   private ViewportState[] backgroundLayers;
   /**
    * Eleven road items whose index fixes their role: 0 is a hazard dropped under the slot 3
    * vehicle, 1 an extra life, 2 to 10 money sharing one image. offsetY is a screen y and grows by
    * pendingScroll each tick.
    */
   private Viewport[] pickups;
   private InputStream midiStream;
   public static Player bgmPlayer;
   public static boolean soundOn = false;
   public static Font defaultFont;
   /**
    * Set at the start of every paint, so drawOverwritePrompt, which takes no Graphics parameter,
    * can draw on it.
    */
   public Graphics currentGraphics;
   /**
    * Set when the overwrite prompt starts a fresh game. advanceLevel clears it when the player
    * saves.
    */
   public boolean newGameFlag;
   public boolean transitioning;
   /**
    * Result of the last saveGame on the level-complete screen. drawLevelComplete shows the saved
    * label instead of the save option while it is true.
    */
   public boolean saved;
   /**
    * Physics tick counter. Its parity picks the sprite frame, and frameCount % 32 drives the
    * tank's drift. It runs from 0 to 1000 and then restarts.
    */
   private int frameCount;
   private int animTick;
   private int idleTick;
   private int runTick;
   /**
    * Stays 0 while the level-complete screen waits for a soft key. The right soft key makes it
    * positive, and the next advanceLevel call moves on. resetLevel sets it back to 0.
    */
   private int transitionTimer;
   private int fadeTimer;
   private int endTimer;
   /**
    * Counts down once per physics tick. A crash sets 8: bomb1 shows while it is 4 to 7 and bomb2
    * while 0 to 3. A jump sets 30: jump1 shows for 20 to 29, jump2 for 10 to 19 and jump3 for 0 to
    * 9.
    */
   private int hitTimer;
   /**
    * Kept between 0 and 128. It refills by 2 every fourth tick and is capped at 128; a boosted
    * tick spends 3 and a jump spends 6. drawFuelGauge uses it directly as the visible bar height.
    */
   private int boostFuel;
   private int scoreTimer;
   private int sceneTimer;
   /**
    * Counts up to 60 ticks after resetCar; reaching 60 ends the car's invulnerability.
    */
   private int invulnTimer;
   /**
    * Static so the static prompt and input methods can clear them. keyPressed sets them; a release
    * or the handler that consumes the press clears them.
    */
   private static boolean softLeftPressed;
   private static boolean softRightPressed;
   /**
    * Held-key flags set in keyPressed and cleared in keyReleased. Physics reads them every tick.
    * The menu clears left, right and fire once used, so each press moves the selection one step.
    */
   private boolean pressUp;
   private boolean pressDown;
   private boolean pressLeft;
   private boolean pressRight;
   private boolean pressFire;
   /**
    * Moves 13 px per step, opposite in sign to menuIndex. It wraps between 127 and 192 in the main
    * menu, or between 114 and 179 in the in-game menu.
    */
   public static int menuY;
   /**
    * Selected menu row. Main menu: 0 new game, 1 continue, 2 visit site, 3 help, 4 credits, 5
    * sound, 6 exit. In-game menu: 0 back to main menu, 1 resume, 3 help, 4 credits, 5 sound; left
    * and right skip index 2.
    */
   public static int menuIndex;
   private Image upSheet;
   private Image arrowLeftImage;
   private Image arrowRightImage;
   private Image menuImage;
   /**
    * Index of the title offset now sliding in. animateTitle moves no offset once it reaches 5.
    */
   private int loadStep;
   /**
    * Index of the menu offset sliding during loading. It is reset to 0 when the level starts.
    */
   private int loadIndex;
   private int[] titleOffsets;
   private int[] menuOffsets;
   /**
    * Starts at 176 and drops by 25 per menu tick, down to 0, once four title offsets have settled.
    */
   private int titleSlide;
   private Image titleImage;
   public Image carUp1;
   public Image carUp2;
   public Image jumpCar1;
   public Image jumpCar2;
   public Image jumpCar3;
   public Image fireImage;
   public Image smokeImage1;
   public Image smokeImage2;
   private Image supCar1;
   private Image supCar2;
   private Image s2Car1;
   private Image s2Car2;
   private Image busCar1;
   private Image busCar2;
   private Image tankCar1;
   private Image tankCar2;
   private Image gCar1;
   private Image gCar2;
   private Image bomb1;
   private Image bomb2;
   private Image digitImage;
   private Image scoreDigitImage;
   private Image gaugeFrame;
   private Image gaugeFill;
   private Image gaugeBar;
   private Image[] itemImages;
   private Image[] pointImages;
   public Image loadingImage;
   public Image splashPanelImage;
   public Image levelLabelsImage;
   public Image splashBgImage;
   public Image[] obstacleImagesA;
   public Image[] obstacleImagesB;
   public Image[] layerImages;
   private int laneOffsetA;
   private int laneOffsetB;
   private int laneOffsetC;
   /**
    * Counts presses of up since its last release, and the release resets it to 0. A boost adds (4
    * + 10*accelHold - 10)/2 to speed: 2 for the first press, 7 if a second press comes before
    * release.
    */
   private int accelHold;
   /**
    * x where resetCar puts the player, and the centre for the jump steering test.
    */
   private int roadCenterX;
   /**
    * Left edge for rival vehicles and pickups. Random lane offsets between -28 and 28 px are added
    * to it.
    */
   private int roadLeftX;
   /**
    * Base line for rival start and respawn rows. roadY + 176 is the lower recycle line; with the
    * constructor's 250 it is 426.
    */
   private int roadY;
   /**
    * Set to 5 when a rival touches the car. While it is positive, knocked states 3, 10, 11 and 12
    * push the car 2 px sideways each tick.
    */
   private int stunTimer;
   /**
    * Set to 4 on every level by scrollLayers. The background wraps when camera.y reaches 320 *
    * (layerCount - 1).
    */
   private int layerCount;
   public static final Font menuFont;
   public static int leftSoftKey;
   public static int rightSoftKey;
   public static Image splashBackground;
   /**
    * Most recent key code. keyReleased and every consumer set it to 888, a value matching neither
    * soft key, so each press acts once.
    */
   public static int lastKey;
   public int introTick;
   /**
    * Set when the menu stops the music for the visit-site or exit prompt, so answering no there
    * restarts it. The sound menu clears it.
    */
   public static boolean musicSuspended;
   /**
    * True when the player chose sound at the intro prompt. The intro's final hold then also waits
    * for the jingle to finish.
    */
   public boolean soundAsked;
   /**
    * The intro runs while logoPhase, then soundPromptPhase, then introPhase is true, each cleared
    * in turn by drawLogoIntro. Once all three are false, a final hold leads to the menu.
    */
   public boolean introPhase;
   public boolean logoPhase;
   public boolean soundPromptPhase;
   /**
    * Frame counter for the logo phase and the final hold, reset to 0 between them.
    */
   public int phaseTimer;
   public Image logoImage;
   public Image soundPromptImage;
   public Image backgroundImage;
   public Image[] logoImages;
   /**
    * Read once in initScreen from getWidth and getHeight. The intro and the overwrite prompt use
    * them; most other drawing assumes a fixed 240x320 area.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * x positions of the three intro lanes. initScreen recomputes them from the screen width,
    * except on 128 px screens.
    */
   public int[] laneX;
   /**
    * Vertical offsets copied into intro script cells that draw vehicles. Because the script copies
    * their values, changing them later has no effect on it.
    */
   public int[] yOffsets;
   /**
    * Values that code-5 cells of the intro script compare against to pick a warning image.
    */
   public int[] typeIds;
   /**
    * Top of the intro road. drawRoad adds 55 for top-anchored signs and 83 for centred images.
    */
   public int roadTopY;
   /**
    * Static and set in the static initializer to 40, so it already holds 40 when the constructor
    * builds the script rows.
    */
   public static int segmentLength;
   public int[][] introScript;
   /**
    * Row of introScript being drawn. It is static and reset to 0 when the intro ends.
    */
   public static int scriptIndex;
   public Image warnImage1;
   public Image warnImage2;
   /**
    * True for 128 px wide screens, which get the short logo-only intro.
    */
   public boolean smallScreen;
   /**
    * Player for one-off tracks such as the intro jingle. startTrack and stopMusic own it; it is
    * separate from bgmPlayer.
    */
   public static Player soundPlayer;
   /**
    * Content types chosen by index in createMidiPlayer: 0 tone sequence, 1 MIDI, 2 WAV.
    */
   public static String[] mediaTypes;
   /**
    * Name of the track soundPlayer was last started with, or empty after stopMusic.
    */
   public static String currentTrack;
   public String[] helpLines;
   public String[] creditsLines;
   /**
    * Scroll gathered by physics during the current tick. updatePickups adds it to every pickup's
    * offsetY and then zeroes it; scrollLayers also zeroes it at the start of the tick.
    */
   public int pendingScroll;

   /**
    * Visit-site prompt (screen 80), both drawn and answered inside paint from lastKey.
    */
   private static void drawVisitSitePrompt(Graphics graphics) {
      try {
         // The background is loaded once and shared by the three prompt screens. A load failure is
         // ignored.
         if (splashBackground == null) {
            splashBackground = Image.createImage("/last.png");
         }
      } catch (Exception e) {
      }

      graphics.drawImage(splashBackground, 0, 0, 0);
      graphics.setColor(16777215);
      graphics.drawString("Посетить ", 120, 160, 33);
      graphics.drawString("Сайт игры?", 120, 180, 33);
      graphics.drawString("Да", 3, 318, 36);
      graphics.drawString("Нет", 237, 318, 40);
      // The left soft key leaves through the runtime's exitToWebsite and stops the menu music if
      // sound is on. lastKey goes to 888 so the next repaint does not act on the same press again.
      if (lastKey == leftSoftKey) {
         lastKey = 888;
         MainGame.runtime.exitToWebsite();
         if (soundOn) {
            try {
               bgmPlayer.stop();
            } catch (Exception e) {
            }
         }
      } else if (lastKey == rightSoftKey) {
         // The right soft key returns to the menu. If the menu stopped the music for this prompt,
         // musicSuspended restarts it with endless looping (-1).
         lastKey = 888;
         screenId = 7;
         if (musicSuspended) {
            soundOn = true;

            try {
               bgmPlayer.setLoopCount(-1);
               bgmPlayer.start();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Exit prompt (screen 82), answered inside paint. The left soft key moves on to the more-games
    * screen (81); the right returns to the menu and restarts music that the menu had stopped for
    * this prompt.
    */
   private static void drawExitPrompt(Graphics graphics) {
      try {
         if (splashBackground == null) {
            splashBackground = Image.createImage("/last.png");
         }
      } catch (Exception e) {
      }

      graphics.drawImage(splashBackground, 0, 0, 0);
      graphics.setColor(16777215);
      graphics.drawString("Выход", 120, 160, 33);
      graphics.drawString("Да", 3, 318, 36);
      graphics.drawString("Нет", 237, 318, 40);
      if (lastKey == leftSoftKey) {
         screenId = 81;
         lastKey = 888;
         return;
      }

      if (lastKey == rightSoftKey) {
         lastKey = 888;
         screenId = 7;
         if (musicSuspended) {
            soundOn = true;

            try {
               bgmPlayer.setLoopCount(-1);
               bgmPlayer.start();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Last screen on the exit path, answered inside paint. The left soft key opens the game site
    * through the runtime; the right clears running.
    */
   private static void drawMoreGamesScreen(Graphics graphics) {
      try {
         if (splashBackground == null) {
            splashBackground = Image.createImage("/last.png");
         }
      } catch (Exception e) {
      }

      graphics.drawImage(splashBackground, 0, 0, 0);
      graphics.setColor(16777215);
      String[] lines = new String[]{"Более захватывающие игры", "Сайт игры", "games.example"};
      for (int i = 0; i < lines.length; ++i) {
         // Lines are drawn top-centred (anchor 17) from y 106, each the font height plus 4 px
         // below the previous one.
         graphics.drawString(lines[i], 120, 106 + i * (menuFont.getHeight() + 4), 17);
      }
      graphics.drawString("Да", 3, 318, 36);
      graphics.drawString("Выход", 237, 318, 40);
      if (lastKey == leftSoftKey) {
         lastKey = 888;
         MainGame.runtime.exitToWebsite();
         return;
      }

      if (lastKey == rightSoftKey) {
         // The run loop sees this after its current pass and calls notifyDestroyed.
         running = false;
      }

   }

   /**
    * Screen 83, reached from in-game menu row 0. The left soft key clears exitConfirmMode and
    * opens the main menu at row 0. The right keeps exitConfirmMode and selects row 1, so the
    * in-game menu reopens on resume.
    */
   private static void drawMainMenuPrompt(Graphics graphics) {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(-1);
      graphics.drawString("В главное меню", 120, 160, 17);
      // Anchor 0 counts as top-left, so y = 320 minus the font height puts the labels on the
      // bottom row. The right label is moved left by its own width.
      graphics.drawString("Да", 2, 320 - font.getHeight(), 0);
      graphics.drawString("Нет", 240 - font.stringWidth("Нет"), 320 - font.getHeight(), 0);
      if (lastKey == leftSoftKey) {
         exitConfirmMode = false;
         menuIndex = 0;
         screenId = 7;
         lastKey = 888;
         softLeftPressed = false;
      }

      if (lastKey == rightSoftKey) {
         softLeftPressed = false;
         softRightPressed = false;
         lastKey = 888;
         menuIndex = 1;
         screenId = 7;
      }

   }

   /**
    * Shown when continue finds no saved record. Only the right soft key, back to the menu, is
    * handled.
    */
   private static void drawNoSavesScreen(Graphics graphics) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(-1);
      graphics.drawString("Нет сохранений", 120, 160, 33);
      graphics.drawString("Назад", 228, 318, 40);
      if (lastKey == rightSoftKey) {
         lastKey = 888;
         screenId = 7;
      }

   }

   /**
    * Sound screen (21). The left soft key flips soundOn and starts or stops bgmPlayer to match;
    * the right returns to the menu.
    */
   private static void drawSoundMenu(Graphics graphics) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(-1);
      if (soundOn) {
         graphics.drawString("Звук: Вкл", 120, 160, 33);
      } else {
         graphics.drawString("Звук: Выкл", 120, 160, 33);
      }

      graphics.drawString("Назад", 228, 318, 40);
      graphics.drawString("Изменить", 4, 318, 36);
      if (lastKey == rightSoftKey) {
         lastKey = 888;
         screenId = 7;
         softRightPressed = false;
      } else if (lastKey == leftSoftKey) {
         lastKey = 888;
         soundOn = !soundOn;
         if (soundOn) {
            try {
               bgmPlayer.setLoopCount(-1);
               bgmPlayer.start();
            } catch (Exception e) {
            }
         } else {
            soundOn = false;

            try {
               bgmPlayer.stop();
            } catch (Exception e) {
            }
         }

         // Clearing musicSuspended stops a later no on the visit-site or exit prompt from
         // restarting music the player has just turned off.
         musicSuspended = false;
      }

   }

   /**
    * Intro, advanced one step per repaint because updateState skips screen 110. It ends by
    * releasing its images, resetting scriptIndex and switching to the menu.
    */
   private void drawLogoIntro(Graphics graphics) {
      // On 128 px wide screens there is no sound prompt or scripted road. The logo shows on black
      // for phaseTimer 1 to 20, logo2 on white for 21 to 40 and logo4 for 41 to 70; after that the
      // images are dropped and the menu opens.
      if (this.smallScreen) {
         ++this.phaseTimer;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         System.out.println("sound_index= " + this.phaseTimer);
         if (this.phaseTimer > 70) {
            this.logoImage = null;
            this.logoImages[4] = null;
            this.logoImages[2] = null;
            screenId = 7;
            scriptIndex = 0;
         } else if (this.phaseTimer > 40) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.logoImages[4], screenWidth / 2, screenHeight / 2 - 10, 3);
         } else if (this.phaseTimer > 20) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.logoImages[2], screenWidth / 2, screenHeight / 2 - 10, 3);
         } else if (this.phaseTimer > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, 3);
         }

      } else {
         // Larger screens step through the logo for 20 frames, then the sound prompt, then the
         // scripted road, then a 20 frame hold.
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if (this.logoPhase) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, 3);
            if (this.logoPhase) {
               ++this.phaseTimer;
               if (this.phaseTimer > 20) {
                  this.logoPhase = false;
                  this.phaseTimer = 0;
               }
            }

         } else if (this.soundPromptPhase) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, 3);
            ++this.phaseTimer;
            graphics.setColor(16711680);
            graphics.drawImage(this.soundPromptImage, 0, screenHeight, 36);
            // The left soft key turns sound on and plays sound1 once as MIDI (mediaTypes[1]); the
            // right turns sound off. Either answer starts the scripted road.
            if (lastKey == leftSoftKey) {
               soundOn = true;
               this.soundAsked = true;
               this.introPhase = true;
               this.soundPromptPhase = false;
               this.playTrack("sound1", false, 1);
            } else if (lastKey == rightSoftKey) {
               soundOn = false;
               this.soundAsked = false;
               this.introPhase = true;
               this.soundPromptPhase = false;
            }

         } else if (this.introPhase) {
            // scriptIndex advances on every second repaint, so each row stays for two frames. With
            // 34 rows, the phase ends when scriptIndex reaches 33, about 66 frames in.
            ++this.introTick;
            if (this.introTick % 2 == 0) {
               ++scriptIndex;
            }

            if (scriptIndex >= this.introScript.length - 1) {
               this.introPhase = false;
               this.phaseTimer = 0;
            }

            this.drawRoad(graphics);
         } else {
            // Final hold: the last script row keeps being drawn. After 20 frames, and once the
            // jingle has finished if sound was chosen, the intro images are released and the menu
            // opens.
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            this.drawRoad(graphics);
            ++this.phaseTimer;
            // the jingle has finished once its player is back at PREFETCHED
            if (this.phaseTimer > 20 && (!this.soundAsked || soundPlayer.getState() == Player.PREFETCHED)) {
               screenId = 7;
               this.logoImage = null;
               this.soundPromptImage = null;
               this.backgroundImage = null;
               this.logoImages = null;
               this.warnImage1 = null;
               this.warnImage2 = null;
               scriptIndex = 0;
            }

         }
      }
   }

   /**
    * Draws one intro frame from row introScript[scriptIndex]. Each of the three lanes takes an
    * (image code, value) pair from columns 2*i and 2*i+1, and code -1 leaves that lane empty.
    */
   private void drawRoad(Graphics graphics) {
      graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      graphics.setColor(0);
      graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      graphics.drawImage(this.backgroundImage, screenWidth / 2, screenHeight / 2, 3);

      for(int i = 0; i < 3; ++i) {
         if (this.introScript[scriptIndex][i * 2] != -1) {
            // Warning signs in lanes 1 and 2 are shifted 1 px left; lane 0 is not shifted.
            int[] offsets = new int[]{0, -1, -1};
            int x = this.laneX[i];
            // Codes 3 and 4 are drawn in the left and right lanes, whatever column they sit in.
            if (this.introScript[scriptIndex][i * 2] == 3) {
               x = this.laneX[0];
            } else if (this.introScript[scriptIndex][i * 2] == 4) {
               x = this.laneX[2];
            }

            // Code 5 is a warning sign whose image depends on the value: typeIds[0] gives
            // warnImage1, typeIds[1] gives logoImages[5] and typeIds[2] gives warnImage2.
            // typeIds[3] (0) matches none and draws nothing, so rows cycling through the four
            // values make the signs flash.
            if (this.introScript[scriptIndex][i * 2] == 5) {
               if (this.introScript[scriptIndex][i * 2 + 1] == this.typeIds[0]) {
                  graphics.drawImage(this.warnImage1, x + offsets[i], this.roadTopY + 55, 17);
               } else if (this.introScript[scriptIndex][i * 2 + 1] == this.typeIds[1]) {
                  graphics.drawImage(this.logoImages[this.introScript[scriptIndex][i * 2]], x, this.roadTopY + 28 + 55, 3);
               } else if (this.introScript[scriptIndex][i * 2 + 1] == this.typeIds[2]) {
                  graphics.drawImage(this.warnImage2, x + offsets[i], this.roadTopY + 55, 17);
               }
            } else {
               // Any other code draws logoImages[code] centred (anchor 3) at value + roadTopY +
               // 83. Example on 240x320: roadTopY is 80, so row 0's lane 0 cell (2, yOffsets[6] =
               // 2) draws logoImages[2] centred at x 48, y 165.
               graphics.drawImage(this.logoImages[this.introScript[scriptIndex][i * 2]], x, this.introScript[scriptIndex][i * 2 + 1] + this.roadTopY + 28 + 55, 3);
            }
         }
      }

   }

   /**
    * Reads the screen size and loads the intro images that suit it; wider screens also get lane
    * positions. Must run after laneX is allocated, since it writes into that array.
    */
   private void initScreen() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      if (screenWidth == 128) {
         this.smallScreen = true;

         try {
            this.logoImages = new Image[6];
            // The short 128 px intro needs only these three images; backgroundImage, the sound
            // prompt and the warning images stay null.
            this.logoImage = Image.createImage("/logo/gameLogo.png");
            this.logoImages[2] = Image.createImage("/logo/logo2.png");
            this.logoImages[4] = Image.createImage("/logo/logo4.png");
         } catch (Exception e) {
         }

      } else {
         try {
            this.logoImage = Image.createImage("/logo/gameLogo.png");
            if (screenWidth == 240) {
               this.backgroundImage = Image.createImage("/logo/d_bg.png");
               this.soundPromptImage = Image.createImage("/logo/d_soundAsk.png");
            } else {
               this.backgroundImage = Image.createImage("/logo/z_bg.png");
               this.soundPromptImage = Image.createImage("/logo/z_soundAsk.png");
            }

            this.logoImages = new Image[6];

            for(int i = 0; i < this.logoImages.length; ++i) {
               this.logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
            }

            this.warnImage1 = Image.createImage("/logo/logo51.png");
            this.warnImage2 = Image.createImage("/logo/logo52.png");
         } catch (Exception e) {
            System.out.println("there is a error when init");
         }

         // Lanes sit one spacing apart around the centre. Example for a 176 px width: spacing is
         // 53, giving 33, 88 and 141. At 240 the result, 48, 120 and 190, matches the
         // constructor's defaults.
         int spacing = screenWidth == 240 ? 70 : 53;
         this.laneX[0] = screenWidth / 2 - (spacing + 2);
         this.laneX[1] = screenWidth / 2;
         this.laneX[2] = screenWidth / 2 + spacing;
         // Example: a 320 px tall screen gives roadTopY 80.
         this.roadTopY = screenHeight / 2 - 80;
      }
   }

   /**
    * Only forwards to startTrack, which ignores a track that is already current.
    */
   private void playTrack(String name, boolean loop, int type) {
      this.startTrack(name, loop, type);
   }

   /**
    * Builds soundPlayer from the resource /<name>.mid with content type mediaTypes[type], realizes
    * it, and makes it loop forever when loop is set. If the resource is missing, soundPlayer keeps
    * its previous value, which is null after stopMusic.
    */
   private void createMidiPlayer(String name, boolean loop, int type) {
      try {
         InputStream is;
         if ((is = this.getClass().getResourceAsStream("/" + name + ".mid")) != null) {
            soundPlayer = Manager.createPlayer(is, mediaTypes[type]);
            soundPlayer.realize();
            if (loop) {
               soundPlayer.setLoopCount(-1);
            }
         }

         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Does nothing when the track is already current. Otherwise it closes the old player, builds
    * the new one and starts it. currentTrack is set only after start succeeds, so after a failure
    * a later call tries again.
    */
   private void startTrack(String track, boolean loop, int type) {
      if (!currentTrack.equals(track)) {
         stopMusic();
         this.createMidiPlayer(track, loop, type);

         try {
            if (soundPlayer != null) {
               soundPlayer.realize();
               soundPlayer.prefetch();
               soundPlayer.start();
               currentTrack = track;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Releases soundPlayer fully and sets it to null. Resetting currentTrack to empty makes the
    * next startTrack rebuild for any name.
    */
   private static void stopMusic() {
      try {
         if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.deallocate();
            soundPlayer.close();
            soundPlayer = null;
            currentTrack = "";
            System.gc();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Builds the intro script, menu data and pickups, loads the images shared by every level and
    * the background music, and only then starts the game thread. Most image loads ignore failures
    * and leave the field null; drawMainMenu reloads the menu images lazily after releaseMenuImages
    * drops them.
    */
   public GameCanvas() {
      this.introTick = 0;
      this.introPhase = true;
      this.logoPhase = true;
      this.soundPromptPhase = true;
      this.backgroundImage = null;
      // laneX must exist before initScreen, which overwrites its entries. yOffsets and typeIds
      // must exist before the script below is built, since its rows copy their current values.
      this.laneX = new int[]{48, 120, 190};
      this.yOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
      this.typeIds = new int[]{18, 15, -2, 0};
      // Default road top, replaced by initScreen on screens wider than 128 px.
      this.roadTopY = 72;
      // each row: three (image, offset) pairs for the lanes, then the frame length
      this.introScript = new int[][]{{2, this.yOffsets[6], 0, this.yOffsets[6], 1, this.yOffsets[6], 500}, {2, this.yOffsets[2], 0, this.yOffsets[2], 1, this.yOffsets[2], segmentLength}, {2, this.yOffsets[1], 0, this.yOffsets[1], 1, this.yOffsets[1], segmentLength}, {2, this.yOffsets[0], 0, this.yOffsets[0], 1, this.yOffsets[0], segmentLength, 2}, {-1, this.typeIds[0], -1, this.typeIds[0], -1, this.typeIds[0], segmentLength}, {-1, this.typeIds[0], 5, this.typeIds[0], -1, this.typeIds[0], segmentLength}, {-1, this.typeIds[0], 5, this.typeIds[1], -1, this.typeIds[0], segmentLength}, {-1, this.typeIds[0], 5, this.typeIds[2], -1, this.typeIds[0], segmentLength}, {-1, this.typeIds[0], 5, this.typeIds[3], -1, this.typeIds[0], segmentLength}, {-1, this.typeIds[0], 5, this.typeIds[0], -1, this.typeIds[0], segmentLength}, {-1, this.typeIds[0], 5, this.typeIds[1], 5, this.typeIds[0], segmentLength, 1}, {-1, this.typeIds[0], 5, this.typeIds[2], 5, this.typeIds[1], segmentLength}, {5, this.typeIds[0], 5, this.typeIds[3], 5, this.typeIds[2], segmentLength}, {5, this.typeIds[1], 5, this.typeIds[0], 5, this.typeIds[3], segmentLength}, {5, this.typeIds[2], 5, this.typeIds[1], 5, this.typeIds[0], segmentLength}, {5, this.typeIds[3], 5, this.typeIds[2], 5, this.typeIds[1], segmentLength}, {5, this.typeIds[0], 5, this.typeIds[3], 5, this.typeIds[2], segmentLength}, {5, this.typeIds[1], 5, this.typeIds[0], 5, this.typeIds[3], segmentLength}, {5, this.typeIds[2], 2, this.yOffsets[0], 5, this.typeIds[0], segmentLength}, {5, this.typeIds[3], 2, this.yOffsets[1], 5, this.typeIds[1], segmentLength}, {5, this.typeIds[0], 2, this.yOffsets[2], 5, this.typeIds[2], segmentLength}, {5, this.typeIds[1], 2, this.yOffsets[3], 5, this.typeIds[3], segmentLength}, {5, this.typeIds[2], 2, this.yOffsets[4], 5, this.typeIds[0], segmentLength}, {5, this.typeIds[3], 2, this.yOffsets[5], 5, this.typeIds[1], segmentLength}, {3, this.yOffsets[0], 2, this.yOffsets[6], 5, this.typeIds[2], segmentLength}, {3, this.yOffsets[1], 2, this.yOffsets[6], 5, this.typeIds[3], segmentLength}, {3, this.yOffsets[2], 2, this.yOffsets[6], 5, this.typeIds[0], segmentLength}, {3, this.yOffsets[3], 2, this.yOffsets[6], 5, this.typeIds[1], segmentLength}, {3, this.yOffsets[4], 2, this.yOffsets[6], 5, this.typeIds[2], segmentLength}, {3, this.yOffsets[5], 2, this.yOffsets[6], 5, this.typeIds[3], segmentLength}, {4, this.yOffsets[0], 2, this.yOffsets[6], 3, this.yOffsets[6], segmentLength}, {4, this.yOffsets[1], 2, this.yOffsets[6], 3, this.yOffsets[6], segmentLength}, {4, this.yOffsets[2], 2, this.yOffsets[6], 3, this.yOffsets[6], segmentLength}, {4, this.yOffsets[6], 2, this.yOffsets[6], 3, this.yOffsets[6], 1000}};
      this.warnImage1 = null;
      this.warnImage2 = null;
      this.helpLines = new String[]{"Помощь", "   ", "В верхнем левом углу: жизни", "Левая софт-клавиша меню", "Правая-софт клавиша-пауза", "2: ускорение", "4: поворот влево", "6:поворот вправо", "5:прыжок", " ", " ", " "};
      this.creditsLines = new String[]{"games.example", "", "Перевод на русской", "от", "Example Localizers", " ", "(Ivan Example)", " "};
      this.pendingScroll = 0;
      // Full-screen mode is set before initScreen reads getWidth and getHeight, so the sizes
      // stored there are those of full-screen mode.
      this.setFullScreenMode(true);
      this.initScreen();
      // Used for the game, the menu, help line spacing and the soft-key width estimate.
      this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.newGameFlag = false;
      this.saved = false;
      this.frameCount = 0;
      this.idleTick = 0;
      this.transitionTimer = 0;
      this.sceneTimer = 0;
      this.roadY = 250;
      this.random = new Random();
      // Only the array's length, 7, is read: it is the wrap size of the main menu, and 6 that of
      // the in-game menu.
      this.menuItems = new String[]{"Старт", "Помощь", "О нас", "Звук:Вкл", "Звук:Выкл", "Выход", "Продолжить"};
      this.itemImages = new Image[11];
      this.pointImages = new Image[5];
      this.pickups = new Viewport[11];
      // The player's start x and the rivals' left edge begin equal at 113.
      this.roadCenterX = 113;
      this.roadLeftX = 113;
      exitConfirmMode = false;
      this.scrollLoopTarget = 10;
      // Start on the intro. Since updateState skips screen 110, the intro advances only through
      // paint.
      screenId = 110;
      menuIndex = 0;
      menuY = 192;
      // Title slide values; animateTitle moves each offset from -176 up to 0, one after another.
      this.titleSlide = 176;
      this.titleOffsets = new int[5];

      int i;
      for(i = 0; i < this.titleOffsets.length; ++i) {
         this.titleOffsets[i] = -176;
      }

      // Staggered start offsets: entry i begins at -176 - 100*i, so entry 4 starts at -576.
      this.menuOffsets = new int[5];

      for(i = 0; i < this.menuOffsets.length; ++i) {
         this.menuOffsets[i] = -176 - 100 * i;
      }

      // All pickups start hidden and armed; spawnPickups makes them visible for each level.
      for(i = 0; i < this.pickups.length; ++i) {
         this.pickups[i] = new Viewport();
         this.pickups[i].visible = false;
         this.pickups[i].active = true;
      }

      try {
         // The sheet is cut into two 8x13 arrow images, left from x 0 and right from x 8.
         this.upSheet = Image.createImage("/res/up.png");
         this.arrowLeftImage = Image.createImage(this.upSheet, 0, 0, 8, 13, Sprite.TRANS_NONE);
         this.arrowRightImage = Image.createImage(this.upSheet, 8, 0, 8, 13, Sprite.TRANS_NONE);
         this.menuImage = Image.createImage("/res/menu.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      try {
         if (this.loadingImage == null) {
            this.loadingImage = Image.createImage("/res/other/loading.png");
         }

         if (this.itemImages[0] == null) {
            this.itemImages[0] = Image.createImage("/res/other/itemGbg.png");
         }

         if (this.itemImages[1] == null) {
            this.itemImages[1] = Image.createImage("/res/other/itemLife.png");
         }

         if (this.itemImages[2] == null) {
            this.itemImages[2] = Image.createImage("/res/other/itemMoney.png");
         }

         // Money pickups 3 to 10 share the image of index 2.
         for(i = 3; i < 11; ++i) {
            this.itemImages[i] = this.itemImages[2];
         }
      } catch (Exception e) {
      }

      try {
         if (this.pointImages[0] == null) {
            this.pointImages[0] = Image.createImage("/res/other/100.png");
         }

         if (this.pointImages[1] == null) {
            this.pointImages[1] = Image.createImage("/res/other/200.png");
         }

         if (this.pointImages[2] == null) {
            this.pointImages[2] = Image.createImage("/res/other/500.png");
         }

         if (this.pointImages[3] == null) {
            this.pointImages[3] = Image.createImage("/res/other/1000.png");
         }

         if (this.digitImage == null) {
            this.digitImage = Image.createImage("/res/other/NO-speed.png");
         }

         if (this.scoreDigitImage == null) {
            this.scoreDigitImage = Image.createImage("/res/other/score.png");
         }

         if (this.gaugeFrame == null) {
            this.gaugeFrame = Image.createImage("/res/other/powertest.png");
         }

         if (this.gaugeFill == null) {
            this.gaugeFill = Image.createImage("/res/other/power1.png");
         }

         if (this.gaugeBar == null) {
            this.gaugeBar = Image.createImage("/res/other/power2.png");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      try {
         if (this.carUp1 == null) {
            this.carUp1 = Image.createImage("/res/cars/up1.png");
         }

         if (this.carUp2 == null) {
            this.carUp2 = Image.createImage("/res/cars/up2.png");
         }

         if (this.smokeImage1 == null) {
            this.smokeImage1 = Image.createImage("/res/cars/yan1.png");
         }

         if (this.smokeImage2 == null) {
            this.smokeImage2 = Image.createImage("/res/cars/yan2.png");
         }

         if (this.fireImage == null) {
            this.fireImage = Image.createImage("/res/cars/fire.png");
         }

         if (this.jumpCar1 == null) {
            this.jumpCar1 = Image.createImage("/res/cars/jump1.png");
         }

         if (this.jumpCar2 == null) {
            this.jumpCar2 = Image.createImage("/res/cars/jump2.png");
         }

         if (this.jumpCar3 == null) {
            this.jumpCar3 = Image.createImage("/res/cars/jump3.png");
         }

         if (this.supCar1 == null) {
            this.supCar1 = Image.createImage("/res/cars/Sup1.png");
         }

         if (this.supCar2 == null) {
            this.supCar2 = Image.createImage("/res/cars/Sup2.png");
         }

         if (this.s2Car1 == null) {
            this.s2Car1 = Image.createImage("/res/cars/S2up1.png");
         }

         if (this.s2Car2 == null) {
            this.s2Car2 = Image.createImage("/res/cars/S2up2.png");
         }

         if (this.busCar1 == null) {
            this.busCar1 = Image.createImage("/res/cars/Bup1.png");
         }

         if (this.busCar2 == null) {
            this.busCar2 = Image.createImage("/res/cars/Bup2.png");
         }

         if (this.tankCar1 == null) {
            this.tankCar1 = Image.createImage("/res/cars/Tankup1.png");
         }

         if (this.tankCar2 == null) {
            this.tankCar2 = Image.createImage("/res/cars/Tankup2.png");
         }

         if (this.gCar1 == null) {
            this.gCar1 = Image.createImage("/res/cars/Gup1.png");
         }

         if (this.gCar2 == null) {
            this.gCar2 = Image.createImage("/res/cars/Gup2.png");
         }

         if (this.bomb1 == null) {
            this.bomb1 = Image.createImage("/res/cars/bomb1.png");
         }

         if (this.bomb2 == null) {
            this.bomb2 = Image.createImage("/res/cars/bomb2.png");
         }
      } catch (Exception e) {
      }

      // Music is loaded before the thread starts, so the menu's first resumeMusic finds bgmPlayer
      // already built.
      this.loadBackgroundMusic();
      running = true;
      // Started last, so the loop's first updateState sees every field the constructor sets.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Starts a new game from level 1 with 3 lives and score 0, on fresh car, rival and layer
    * objects. resetLevel inside switches to the loading screen (3), so callers that set screen 2
    * beforehand still go through loading first.
    */
   private void initGameObjects() {
      this.obstacleImagesA = new Image[10];
      this.obstacleImagesB = new Image[10];
      this.layerImages = new Image[10];
      this.camera = new ViewportState();
      this.backgroundLayers = new ViewportState[10];

      for(int i = 0; i < this.backgroundLayers.length; ++i) {
         this.backgroundLayers[i] = new ViewportState();
      }

      this.playerCar = new GameState();
      // Rivals stay at kind 0, inert, until placeObstacles gives each its role.
      this.obstacles = new Obstacle[4];

      for(int i = 0; i < this.obstacles.length; ++i) {
         this.obstacles[i] = new Obstacle();
         this.obstacles[i].kind = 0;
      }

      this.lives = 3;
      score = 0;
      this.level = 1;
      this.resetLevel();
      softRightPressed = false;
      this.paused = false;
   }

   /**
    * Dispatches on screenId. Several draw methods also change game state: prompts act on lastKey,
    * and the playing screen runs road-edge hits and ends explosions.
    */
   public final void paint(Graphics graphics) {
      this.currentGraphics = graphics;
      switch (screenId) {
         case 1:
            this.drawSplash(graphics);
            break;
         case 2:
            this.drawPlayingScreen(graphics);
            break;
         case 3:
            this.drawLoading(graphics);
            break;
         case 4:
            this.drawLevelComplete(graphics);
            break;
         case 5:
            this.drawGameOver(graphics);
            break;
         case 6:
            this.drawCongrats(graphics);
            break;
         case 7:
            this.drawMainMenu(graphics);
            break;
         case 8:
            this.drawHelpScreen(graphics);
            break;
         case 9:
            this.drawCreditsScreen(graphics);
            break;
         case 11:
            this.drawExitConfirm(graphics);
            break;
         case 12:
            this.drawOverwritePrompt();
            break;
         case 20:
            drawNoSavesScreen(graphics);
            break;
         case 21:
            drawSoundMenu(graphics);
            break;
         case 80:
            drawVisitSitePrompt(graphics);
            break;
         case 81:
            drawMoreGamesScreen(graphics);
            break;
         case 82:
            drawExitPrompt(graphics);
            break;
         case 83:
            drawMainMenuPrompt(graphics);
            break;
         case 110:
            this.drawLogoIntro(graphics);
      }

      System.out.println("menuIndex==" + menuIndex);
   }

   /**
    * Screen 11; updateEndKeys reads its keys, with left quitting and right resuming the game.
    */
   private void drawExitConfirm(Graphics graphics) {
      clearScreen(graphics);
      graphics.setColor(0, 0, 255);
      graphics.drawString("Выход из игры?", this.getWidth() / 2, 270, 22);
      graphics.drawString("Нет", 0, 300, 22);
      graphics.drawString("Да", 235, 295, 22);
   }

   /**
    * Order matters: the background pass also runs the road-edge hit tests, pickups and rivals come
    * next, the player's car may end the game or reset itself, and the HUD goes last because it
    * changes the clip.
    */
   private void drawPlayingScreen(Graphics graphics) {
      graphics.setFont(this.boldFont);
      this.drawScrollingBackground(graphics);
      this.drawPickups(graphics);
      this.drawObstacles(graphics);
      this.drawPlayerCar(graphics);
      this.drawHud(graphics);
   }

   /**
    * A black bar across the middle of the screen with a centred label.
    */
   private static void drawPauseOverlay(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 102, 240, 25);
      graphics.setColor(255, 255, 255);
      graphics.drawString("Пауза", 120, 104, 17);
   }

   /**
    * Draws the visible background layers and runs the road-edge tests for each. It also wraps the
    * camera, so scrolling depends on paint being called.
    */
   private void drawScrollingBackground(Graphics graphics) {
      int i;
      if (this.level == 1) {
         // Wrap example: with 4 layers the camera wraps at 320*3 = 960. At that point layer 3 sits
         // at y 0; after the wrap layer 0 does. On levels 1 to 3, layer 3 reuses layer 0's image,
         // so the two positions look the same.
         if (this.camera.y >= 320 * (this.layerCount - 1)) {
            ++this.scrollLoops;
            this.camera.y = 0;
         }

         for(i = 0; i < this.layerCount; ++i) {
            // Only layers overlapping the 320 px screen are drawn and tested. Example with
            // camera.y 400: layer 1 (y 80) and layer 2 (y -240) qualify, while layer 0 (y 400) and
            // layer 3 (y -560) do not.
            if (this.backgroundLayers[i].y + 320 >= 0 && this.backgroundLayers[i].y <= 320) {
               graphics.drawImage(this.layerImages[i], 0, this.backgroundLayers[i].y, 20);
               this.checkPlayerHit(i);
               this.checkLayerHits(i);
            }
         }
      } else if (this.level == 2) {
         if (this.camera.y >= 320 * (this.layerCount - 1)) {
            ++this.scrollLoops;
            this.camera.y = 0;
         }

         for(i = 0; i < this.layerCount; ++i) {
            if (this.backgroundLayers[i].y + 320 >= 0 && this.backgroundLayers[i].y <= 320) {
               graphics.drawImage(this.layerImages[i], 0, this.backgroundLayers[i].y, 20);
               this.checkPlayerHit(i);
               this.checkLayerHits(i);
            }
         }
      } else if (this.level == 3) {
         if (this.camera.y >= 320 * (this.layerCount - 1)) {
            ++this.scrollLoops;
            this.camera.y = 0;
         }

         for(i = 0; i < this.layerCount; ++i) {
            if (this.backgroundLayers[i].y + 320 > 0 && this.backgroundLayers[i].y <= 320) {
               graphics.drawImage(this.layerImages[i], 0, this.backgroundLayers[i].y, 20);
               this.checkPlayerHit(i);
               this.checkLayerHits(i);
            }
         }
      } else if (this.level == 4) {
         if (this.camera.y >= 320 * (this.layerCount - 1)) {
            ++this.scrollLoops;
            this.camera.y = 0;
         }

         for(i = 0; i < this.layerCount; ++i) {
            if (this.backgroundLayers[i].y + 320 > 0 && this.backgroundLayers[i].y <= 320) {
               graphics.drawImage(this.layerImages[i], 0, this.backgroundLayers[i].y, 20);
               this.checkPlayerHit(i);
               this.checkLayerHits(i);
            }
         }
      }

      graphics.setColor(255, 0, 0);
      // The soft-key label for the in-game menu, drawn every frame over the road.
      graphics.drawString("Меню", 2, 312, 36);
   }

   /**
    * Road-edge test for rivals against one background layer, run from paint. [low, high) is the
    * level's road strip; level 4, for example, gives 75 to 165.
    */
   private void checkLayerHits(int layer) {
      int low = 0;
      int high = 0;
      if (this.level == 1) {
         low = 65 + 1;
         high = 159 + 1;
      }

      if (this.level == 2) {
         low = 64 + 1;
         high = 174 + 1;
      }

      if (this.level == 3) {
         low = 64 + 1;
         high = 161 + 1;
      }

      if (this.level == 4) {
         low = 74 + 1;
         high = 164 + 1;
      }

      for(int k = 0; k < this.obstacles.length; ++k) {
         // On layers other than 2, a rival whose box reaches outside [low, high) while lying
         // vertically inside that layer explodes. done stops it from triggering again until
         // placeObstacles or respawnObstacle clears it.
         if (layer != 2 && (this.obstacles[k].x < low || this.obstacles[k].x + this.obstacles[k].width > high) && this.backgroundLayers[layer].y < this.obstacles[k].y && this.obstacles[k].y + this.obstacles[k].height < this.backgroundLayers[layer].y + this.layerImages[layer].getHeight() && !this.obstacles[k].done) {
            this.obstacles[k].formerKind = this.obstacles[k].kind;
            this.obstacles[k].state = 13;
            this.obstacles[k].hit = true;
            this.obstacles[k].done = true;
         }

         // Layer 2 is tested whatever x is: any rival lying wholly within its height explodes.
         // This test ignores the layer argument, so it runs once for each visible layer.
         if (this.backgroundLayers[2].y < this.obstacles[k].y && this.obstacles[k].y + this.obstacles[k].height < this.backgroundLayers[2].y + this.layerImages[2].getHeight() && !this.obstacles[k].done) {
            this.obstacles[k].formerKind = this.obstacles[k].kind;
            this.obstacles[k].state = 13;
            this.obstacles[k].hit = true;
            this.obstacles[k].done = true;
         }
      }

   }

   /**
    * Road-edge and layer 2 test for the player, run from paint for each visible layer.
    * synchronized takes the canvas lock, so it cannot run in the middle of updateState. A jumping
    * car (motion 9) is never hit here.
    */
   private synchronized void checkPlayerHit(int layer) {
      int low = 0;
      int high = 0;
      if (this.playerCar.motion == 9) {
         return;
      }

      if (this.level == 1) {
         low = 65 + 1;
         high = 159 + 1;
      }

      if (this.level == 2) {
         low = 64 + 1;
         high = 174 + 1;
      }

      if (this.level == 3) {
         low = 64 + 1;
         high = 161 + 1;
      }

      if (this.level == 4) {
         low = 74 + 1;
         high = 164 + 1;
      }

      // Leaving the road strip [low, high) on any layer but 2 costs a life; the car's box takes
      // busCar1's size. Example at level 1: low is 66 and high is 160, so with a 16 px wide box
      // the car may range from x 66 to x 144. crashed stops the same contact from costing more
      // lives until resetCar clears it.
      if (layer != 2 && (this.playerCar.x < low || this.playerCar.x + this.busCar1.getWidth() > high) && this.backgroundLayers[layer].y < this.playerCar.y && this.playerCar.y + this.busCar1.getHeight() < this.backgroundLayers[layer].y + this.layerImages[layer].getHeight() && !this.playerCar.crashed && !this.playerCar.invuln) {
         // hitTimer 8 starts the explosion that drawPlayerCar plays and then resolves.
         this.playerCar.state = 13;
         this.hitTimer = 8;
         --this.lives;
         this.playerCar.crashed = true;
      }

      // On layer 2, a life is lost whenever the car's top and its top plus 26 both lie inside that
      // layer's height, regardless of x.
      if (this.backgroundLayers[2].y < this.playerCar.y && this.playerCar.y + 26 < this.backgroundLayers[2].y + this.layerImages[2].getHeight() && !this.playerCar.crashed && !this.playerCar.invuln) {
         this.playerCar.state = 13;
         this.hitTimer = 8;
         --this.lives;
         this.playerCar.crashed = true;
      }

   }

   /**
    * Draws the car by motion and, as it does so, moves its animation state forward; it also
    * finishes explosions. Because it runs in paint, jump ends and game over depend on repaints
    * happening.
    */
   private void drawPlayerCar(Graphics graphics) {
      if (this.playerCar.state != 5 && this.playerCar.state != 13) {
         switch (this.playerCar.motion) {
            case 4:
               // While invuln, blinkToggle flips every repaint, so the car shows on alternate
               // frames; otherwise it is always drawn.
               if (this.playerCar.invuln) {
                  this.blinkToggle = !this.blinkToggle;
               } else {
                  this.blinkToggle = true;
               }

               if (this.blinkToggle) {
                  if (this.frameCount % 2 == 0) {
                     graphics.drawImage(this.carUp1, this.playerCar.x, this.playerCar.y, 0);
                     if (this.playerCar.state != 2) {
                        if (this.frameCount % 2 == 0) {
                           graphics.drawImage(this.smokeImage1, this.playerCar.x + 3, this.playerCar.y + 26, 0);
                        } else {
                           graphics.drawImage(this.smokeImage2, this.playerCar.x + 3, this.playerCar.y + 26, 0);
                        }
                     }

                     // Smoke is drawn unless the car is boosting. The flame is drawn while
                     // boosting (state 2), or when up is held with left or right. Drawing it sets
                     // state back to 1, so the flame shows only on ticks where physics sets state
                     // 2 again.
                     if (this.playerCar.state != 2 && (!this.pressUp || !this.pressLeft) && (!this.pressUp || !this.pressRight)) {
                        break;
                     }

                     graphics.drawImage(this.fireImage, this.playerCar.x + 2, this.playerCar.y + 26, 0);
                     this.playerCar.state = 1;
                     break;
                  }

                  graphics.drawImage(this.carUp2, this.playerCar.x, this.playerCar.y, 0);
                  if (this.playerCar.state != 2) {
                     if (this.frameCount % 2 == 0) {
                        graphics.drawImage(this.smokeImage1, this.playerCar.x + 3, this.playerCar.y + 26, 0);
                     } else {
                        graphics.drawImage(this.smokeImage2, this.playerCar.x + 3, this.playerCar.y + 26, 0);
                     }
                  }

                  if (this.playerCar.state != 2 && (!this.pressUp || !this.pressLeft) && (!this.pressUp || !this.pressRight)) {
                     break;
                  }

                  graphics.drawImage(this.fireImage, this.playerCar.x + 2, this.playerCar.y + 26, 0);
                  this.playerCar.state = 1;
               }
               break;
            // Steering frames draw once and put motion back to 4. The car shows a steering frame
            // only on ticks where physics sets 7 or 8 again.
            case 7:
               if (this.playerCar.invuln) {
                  this.blinkToggle = !this.blinkToggle;
               } else {
                  this.blinkToggle = true;
               }

               if (this.blinkToggle) {
                  if (this.frameCount % 2 == 0) {
                     graphics.drawImage(this.carUp1, this.playerCar.x, this.playerCar.y, 0);
                     graphics.drawImage(this.smokeImage1, this.playerCar.x + 3, this.playerCar.y + 26, 0);
                  } else {
                     graphics.drawImage(this.carUp2, this.playerCar.x, this.playerCar.y, 0);
                     graphics.drawImage(this.smokeImage2, this.playerCar.x + 3, this.playerCar.y + 26, 0);
                  }
               }

               this.playerCar.motion = 4;
               break;
            case 8:
               if (this.playerCar.invuln) {
                  this.blinkToggle = !this.blinkToggle;
               } else {
                  this.blinkToggle = true;
               }

               if (this.blinkToggle) {
                  if (this.frameCount % 2 == 0) {
                     graphics.drawImage(this.carUp1, this.playerCar.x, this.playerCar.y, 0);
                     graphics.drawImage(this.smokeImage1, this.playerCar.x + 3, this.playerCar.y + 26, 0);
                  } else {
                     graphics.drawImage(this.carUp2, this.playerCar.x, this.playerCar.y, 0);
                     graphics.drawImage(this.smokeImage2, this.playerCar.x + 3, this.playerCar.y + 26, 0);
                  }
               }

               this.playerCar.motion = 4;
               break;
            // Jump frames follow hitTimer: jump1 with a flame for 20 to 29, then jump2 and jump3.
            // Those two show a flame only while boosting, and drawing it sets state back to 1.
            case 9:
               if (this.playerCar.invuln) {
                  this.blinkToggle = !this.blinkToggle;
               } else {
                  this.blinkToggle = true;
               }

               if (this.blinkToggle) {
                  if (this.hitTimer < 10) {
                     graphics.drawImage(this.jumpCar3, this.playerCar.x, this.playerCar.y, 0);
                     if (this.playerCar.state == 2) {
                        graphics.drawImage(this.fireImage, this.playerCar.x + 5, this.jumpCar3.getHeight() + this.playerCar.y, 0);
                        this.playerCar.state = 1;
                     }
                  } else if (this.hitTimer < 20) {
                     graphics.drawImage(this.jumpCar2, this.playerCar.x, this.playerCar.y, 0);
                     if (this.playerCar.state == 2) {
                        graphics.drawImage(this.fireImage, this.playerCar.x + 4, this.jumpCar2.getHeight() + this.playerCar.y, 0);
                        this.playerCar.state = 1;
                     }
                  } else if (this.hitTimer < 30) {
                     graphics.drawImage(this.jumpCar1, this.playerCar.x, this.playerCar.y, 0);
                     graphics.drawImage(this.fireImage, this.playerCar.x + 5, this.jumpCar1.getHeight() + this.playerCar.y, 0);
                  }
               }

               // The jump ends when hitTimer reaches 0, 30 ticks after it began.
               if (this.hitTimer == 0) {
                  this.playerCar.motion = 4;
               }
         }
      }

      // state 13: the car is exploding
      if (this.playerCar.state == 13) {
         if (this.hitTimer < 4) {
            graphics.drawImage(this.bomb2, this.playerCar.x, this.playerCar.y, 0);
         } else if (this.hitTimer < 8) {
            graphics.drawImage(this.bomb1, this.playerCar.x, this.playerCar.y, 0);
         }

         // When the explosion ends, lives below 0 move to game over (5) with endTimer reset.
         // Otherwise resetCar puts the car back at its start with invulnerability.
         if (this.hitTimer == 0) {
            if (this.lives < 0) {
               screenId = 5;
               this.endTimer = 0;
            } else {
               this.resetCar();
            }
         }
      }

      // The pause bar is drawn last, over the car.
      if (this.paused) {
         drawPauseOverlay(graphics);
      }

   }

   /**
    * Speed, score and lives, then the fuel gauge; the gauge leaves its clip set.
    */
   private void drawHud(Graphics graphics) {
      this.drawSpeedometer(graphics);
      this.drawScore(graphics);
      this.drawFuelGauge(graphics);
   }

   /**
    * Draws each rival and plays the explosion of any in state 13. When an explosion finishes it
    * may add 100 points and respawns the rival.
    */
   private void drawObstacles(Graphics graphics) {
      if (this.obstacles != null) {
         for(int i = 0; i < this.obstacles.length; ++i) {
            // While exploding, kind is 0, so the obstacle neither drives nor collides; formerKind
            // keeps the kind it had for the points image and the respawn. The explosion shows bomb1
            // for animTick 0 to 3 and bomb2 for 4 to 7.
            if (this.obstacles[i].state == 13) {
               this.obstacles[i].kind = 0;
               ++this.obstacles[i].animTick;
               // The points image follows formerKind: 1 and 5 show pointImages[0], 2 shows [1],
               // and 3 and 4 show [2]. blinkPhase is shared with other blinking code, so which
               // frames show it depends on other calls in the same repaint.
               if (this.obstacles[i].animTick < 8 && this.obstacles[i].hit) {
                  this.blinkPhase = !this.blinkPhase;
                  if (this.blinkPhase) {
                     switch (this.obstacles[i].formerKind) {
                        case 1:
                        case 5:
                           graphics.drawImage(this.pointImages[0], this.obstacles[i].x + 1, this.obstacles[i].y - 15, 0);
                           break;
                        case 2:
                           graphics.drawImage(this.pointImages[1], this.obstacles[i].x + 1, this.obstacles[i].y - 15, 0);
                           break;
                        case 3:
                        case 4:
                           graphics.drawImage(this.pointImages[2], this.obstacles[i].x + 2, this.obstacles[i].y - 15, 0);
                     }
                  }
               }

               if (this.obstacles[i].animTick < 4) {
                  graphics.drawImage(this.bomb1, this.obstacles[i].x, this.obstacles[i].y, 0);
               } else if (this.obstacles[i].animTick >= 4 && this.obstacles[i].animTick < 8) {
                  graphics.drawImage(this.bomb2, this.obstacles[i].x, this.obstacles[i].y, 0);
               }

               // The 100 points are added only if the explosion ends on screen. The respawn uses
               // formerKind with the same kind-to-slot mapping as updateObstacles.
               if (this.obstacles[i].animTick == 8) {
                  this.obstacles[i].hit = false;
                  if (this.obstacles[i].y < 320 && this.obstacles[i].y + this.obstacles[i].height > 0) {
                     score += 100;
                  }

                  switch (this.obstacles[i].formerKind) {
                     case 1:
                        this.respawnObstacle(this.obstacles[0], 1);
                        break;
                     case 2:
                        this.respawnObstacle(this.obstacles[2], 2);
                        break;
                     case 3:
                        this.respawnObstacle(this.obstacles[3], 3);
                        break;
                     case 4:
                        this.respawnObstacle(this.obstacles[3], 4);
                        break;
                     case 5:
                        this.respawnObstacle(this.obstacles[1], 5);
                  }
               }
            }

            Obstacle ob;
            // Live rivals are drawn with the two-frame sprite pair for their kind; kind 0 draws
            // nothing.
            if ((ob = this.obstacles[i]).kind != 0) {
               switch (ob.kind) {
                  case 1:
                     this.drawObstacle(graphics, ob, this.supCar1, this.supCar2);
                     break;
                  case 2:
                     this.drawObstacle(graphics, ob, this.busCar1, this.busCar2);
                     break;
                  case 3:
                     this.drawObstacle(graphics, ob, this.tankCar1, this.tankCar2);
                     break;
                  case 4:
                     this.drawObstacle(graphics, ob, this.gCar1, this.gCar2);
                     break;
                  case 5:
                     this.drawObstacle(graphics, ob, this.s2Car1, this.s2Car2);
               }
            }
         }
      }

   }

   /**
    * Per-tick logic for the screens that have it, called by the run loop under the canvas lock.
    * The intro (110) and the prompt screens 12, 20, 21 and 80 to 83 have no branch here, since
    * they act on lastKey from their draw methods. Screen 10 is handled only here.
    */
   private void updateState() {
      if (screenId != 110) {
         if (screenId == 7) {
            this.updateMainMenu();
         } else if (screenId == 10) {
            this.updateSoundToggle();
         } else if (screenId == 8) {
            this.updateHelpInput();
         } else if (screenId == 9) {
            updateAboutInput();
         } else if (screenId == 3) {
            this.loadLevelImages();
         } else if (screenId == 1) {
            updateSplashInput();
         } else if (screenId == 2) {
            this.updateGame();
         } else if (screenId == 4) {
            this.advanceLevel();
         } else if (screenId == 6) {
            this.updateCongrats();
         } else if (screenId == 5) {
            this.updateGameOver();
         } else if (screenId == 11) {
            this.updateEndKeys();
         }
      }
   }

   /**
    * Screen 11 keys: the left soft key ends the run loop; the right resumes the game unpaused.
    */
   private void updateEndKeys() {
      if (softLeftPressed) {
         running = false;
      }

      if (softRightPressed) {
         this.paused = false;
         screenId = 2;
      }

   }

   /**
    * One physics tick for the player: timers, fuel, score over time, pickups, crashes with layer
    * sprites, the level-end check, then driving input and jump control.
    */
   private void updatePlayerPhysics() {
      if (this.frameCount++ == 1000) {
         this.frameCount = 0;
      }

      if (this.idleTick++ == 1000) {
         this.idleTick = 0;
      }

      if (this.hitTimer-- < 0) {
         this.hitTimer = 0;
      }

      if (this.stunTimer-- < 0) {
         this.stunTimer = 0;
      }

      // Refill example: from empty, 64 refills of 2 happen once every 4 ticks, so a full tank
      // takes 256 ticks, about 20 s at 80 ms per tick.
      if (this.frameCount % 4 == 0) {
         this.boostFuel += 2;
      }

      if (this.boostFuel > 128) {
         this.boostFuel = 128;
      }

      // The old value is compared before the increment, so the timer counts 0 to 30 and resets: 10
      // points about every 31 ticks, while the car moves.
      if (this.scoreTimer++ == 30) {
         this.scoreTimer = 0;
         if (this.playerCar.speed > 0) {
            score += 10;
         }
      }

      // 60 ticks after resetCar, about 4.8 s at 80 ms, invulnerability ends.
      if (this.invulnTimer < 60) {
         ++this.invulnTimer;
      } else {
         this.playerCar.invuln = false;
      }

      int i;
      if (this.playerCar.state != 13 && this.playerCar.state != 5) {
         // Index 0 of pickups is a hazard that costs a life unless the car is jumping or
         // invulnerable. Index 1 is an extra life, capped at 5. Indices 2 to 10 are money worth
         // 100 each. Each is tested against both car frames, since the drawn sprite alternates
         // between them.
         if (this.pickups[0].visible && this.playerCar.motion != 9 && (this.carHitsPickup(this.carUp2, this.itemImages[0], this.pickups[0]) || this.carHitsPickup(this.carUp1, this.itemImages[0], this.pickups[0])) && !this.playerCar.invuln) {
            this.pickups[0].visible = false;
            this.pickups[0].active = false;
            this.playerCar.state = 13;
            this.hitTimer = 8;
            --this.lives;
         }

         if (this.pickups[1].visible && (this.carHitsPickup(this.carUp2, this.itemImages[1], this.pickups[1]) || this.carHitsPickup(this.carUp1, this.itemImages[1], this.pickups[1]))) {
            if (this.pickups[1].visible) {
               ++this.lives;
               if (this.lives > 5) {
                  this.lives = 5;
               }
            }

            this.pickups[1].visible = false;
         }

         // Resetting blinkTick makes drawPickups flash the points image at that spot for the next
         // 8 repaints.
         for(i = 2; i < this.pickups.length; ++i) {
            if (this.pickups[i].visible && (this.carHitsPickup(this.carUp2, this.itemImages[i], this.pickups[i]) || this.carHitsPickup(this.carUp1, this.itemImages[i], this.pickups[i]))) {
               if (this.pickups[i].visible) {
                  score += 100;
               }

               this.pickups[i].visible = false;
               this.pickups[i].blinkTick = 0;
            }
         }
      }

      // Pixel-level tests of both car frames against layer images A and B at each layer's
      // position. A hit explodes the car, and the loop stops at the first hit, so at most one life
      // is lost per tick.
      if (!this.playerCar.invuln && this.playerCar.state != 13 && this.playerCar.state != 5 && this.playerCar.motion != 9) {
         for(i = 0; i < this.obstacleImagesA.length; ++i) {
            if (this.obstacleImagesA[i] != null && (this.carHitsLayer(this.carUp2, this.obstacleImagesA[i], this.backgroundLayers[i]) || this.carHitsLayer(this.carUp1, this.obstacleImagesA[i], this.backgroundLayers[i]))) {
               this.playerCar.state = 13;
               this.hitTimer = 8;
               --this.lives;
               break;
            }

            if (this.obstacleImagesB[i] != null && (this.carHitsLayer(this.carUp2, this.obstacleImagesB[i], this.backgroundLayers[i]) || this.carHitsLayer(this.carUp1, this.obstacleImagesB[i], this.backgroundLayers[i]))) {
               this.playerCar.state = 13;
               this.hitTimer = 8;
               --this.lives;
               break;
            }
         }
      }

      // Level complete: screen 4 and 5000 bonus points. This runs once, because screen 4 no longer
      // calls updateGame.
      if (this.scrollLoops >= this.scrollLoopTarget) {
         System.out.println(" ");
         screenId = 4;
         score += 5000;

         for(i = 0; i < this.menuOffsets.length; ++i) {
            this.menuOffsets[i] = -176;
         }
      }

      // Only driving states 1, 2 and 6 read input. Knocked states move the car on their own until
      // stunTimer runs out.
      switch (this.playerCar.state) {
         case 1:
         case 2:
         case 6:
            // A boost needs up alone and more than 3 fuel. Speed is capped at 50, and the scroll
            // gets an extra speed*2/15, 6 px at speed 50.
            if (this.pressUp && !this.pressLeft && !this.pressRight && this.boostFuel > 3) {
               this.playerCar.state = 2;
               this.playerCar.speed += (4 + 10 * this.accelHold - 10) / 2;
               if (this.playerCar.speed > 50) {
                  this.playerCar.speed = 50;
               }

               this.boostFuel -= 3;
               this.camera.y += this.playerCar.speed * 2 / 15;
               this.pendingScroll += this.playerCar.speed * 2 / 15;
            }

            // Braking takes 4 per tick with a floor of 15. From a standstill it therefore raises
            // speed to 15, because 0 - 4 is below the floor.
            if (this.pressDown) {
               this.playerCar.state = 6;
               this.playerCar.speed -= 4;
               if (this.playerCar.speed < 15) {
                  this.playerCar.speed = 15;
               }
            }

            // Steering moves 2 px per tick and sets motion 7 or 8 for drawPlayerCar. It is ignored
            // mid-jump, where the air control below applies.
            if (this.pressLeft && this.playerCar.motion != 9) {
               this.playerCar.motion = 7;
               this.playerCar.x -= 2;
            }

            if (this.pressRight && this.playerCar.motion != 9) {
               this.playerCar.motion = 8;
               this.playerCar.x += 2;
            }

            // This reduces to: fire held, not already jumping, and more than 6 fuel. The jump
            // lasts 30 ticks through hitTimer.
            if ((this.pressFire && this.playerCar.motion != 9 || this.pressFire && (this.pressRight || this.pressLeft || this.pressUp || this.pressDown) && this.playerCar.motion != 9) && this.boostFuel > 6) {
               this.hitTimer = 30;
               this.playerCar.motion = 9;
               this.boostFuel -= 6;
            }

            // Base scroll for every driving tick. It adds to the boost scroll above, so a boosted
            // tick at speed 30 moves 4 + 4 px.
            this.camera.y += this.playerCar.speed * 2 / 15;
            this.pendingScroll += this.playerCar.speed * 2 / 15;
            break;
         // Knocked states push the car 2 px per tick: right for 3 and 11, left for 10 and 12. When
         // stunTimer runs out they go back to driving (1).
         case 3:
            if (this.stunTimer > 0) {
               this.playerCar.x += 2;
            } else {
               this.playerCar.state = 1;
            }
            break;
         case 10:
            if (this.stunTimer > 0) {
               this.playerCar.x -= 2;
            } else {
               this.playerCar.state = 1;
            }
            break;
         case 11:
            if (this.stunTimer > 0) {
               this.playerCar.x += 2;
            } else {
               this.playerCar.state = 1;
            }
            break;
         case 12:
            if (this.stunTimer > 0) {
               this.playerCar.x -= 2;
            } else {
               this.playerCar.state = 1;
            }
      }

      // 9: the car is in a jump
      if (this.playerCar.motion == 9) {
         // While jumping, only one of up, left and right acts per tick. Up raises speed by 4
         // (capped at 50) and scrolls; it needs more than 3 fuel but takes none.
         if (this.pressUp) {
            if (this.boostFuel > 3) {
               this.playerCar.state = 2;
               this.playerCar.speed += 4;
               if (this.playerCar.speed > 50) {
                  this.playerCar.speed = 50;
               }

               this.camera.y += this.playerCar.speed * 2 / 15;
               this.pendingScroll += this.playerCar.speed * 2 / 15;
            }
         } else if (this.pressLeft) {
            this.playerCar.x -= 2;
            if ((this.playerCar.x < this.roadCenterX - 12 || this.playerCar.x > this.roadCenterX + 12) && this.camera.offsetX < 22) {
               return;
            }
         } else if (this.pressRight) {
            this.playerCar.x += 2;
         }
      }

   }

   /**
    * One tick for the rivals: speed by height, movement and recycling, pushes from layer sprites
    * and from each other, knocked sliding, and contact with the player.
    */
   private void updateObstacles() {
      int i;
      // Slots 0 to 2 go fast (90) below y 130 and slow (35) above. Each moves by player speed*2/15
      // minus its own speed*2/15. Example with the player at 50: a slow rival moves 6 - 4 = 2 px
      // down, a fast one 6 - 12 = 6 px up, so rivals low on screen pull ahead.
      for(i = 0; i < this.obstacles.length - 1; ++i) {
         if (this.obstacles[i].y > 130) {
            this.obstacles[i].speed = 90;
         } else {
            this.obstacles[i].speed = 35;
         }
      }

      // Slot 3 uses its own rule: kind 4 turns fast below y 60 with a slow speed of 45, while kind
      // 3 uses the same 130 line as the other slots.
      if (this.obstacles[3].kind == 4) {
         if (this.obstacles[3].y > 60) {
            this.obstacles[3].speed = 90;
         } else {
            this.obstacles[3].speed = 45;
         }
      } else if (this.obstacles[3].kind == 3) {
         if (this.obstacles[3].y > 130) {
            this.obstacles[3].speed = 90;
         } else {
            this.obstacles[3].speed = 35;
         }
      }

      int j;
      // Exploding rivals (kind 0) only scroll with the road; live ones also move at their own
      // speed and wobble.
      for(i = 0; i < this.obstacles.length; ++i) {
         if (this.obstacles[i].kind != 0) {
            this.obstacles[i].y += this.playerCar.speed * 2 / 15;
            this.obstacles[i].y -= this.obstacles[i].speed * 2 / 15;
            this.wobbleObstacle(this.obstacles[i], 1);
         } else {
            this.obstacles[i].y += this.playerCar.speed * 2 / 15;
         }

         // A rival fully above y -12 or below roadY + 176 is recycled into its slot by kind. Kind
         // 0 is not recycled here; drawObstacles respawns it when its explosion ends.
         if (this.obstacles[i].y + this.obstacles[i].height < -12 || this.obstacles[i].y > this.roadY + 176) {
            switch (this.obstacles[i].kind) {
               case 1:
                  this.respawnObstacle(this.obstacles[0], 1);
                  break;
               case 2:
                  this.respawnObstacle(this.obstacles[2], 2);
                  break;
               case 3:
                  this.respawnObstacle(this.obstacles[3], 3);
                  break;
               case 4:
                  this.respawnObstacle(this.obstacles[3], 4);
                  break;
               case 5:
                  this.respawnObstacle(this.obstacles[1], 5);
            }
         }
      }

      // Rivals touching a layer's image A are handled as side 7, and those touching image B as
      // side 8.
      for(i = 0; i < this.layerCount; ++i) {
         for(j = 0; j < this.obstacles.length; ++j) {
            if (this.obstacles[j].kind != 0 && this.obstacleImagesA[i] != null) {
               switch (this.obstacles[j].kind) {
                  case 1:
                     if (obstacleHitsLayer(this.supCar1, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.supCar2, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i])) {
                        this.moveObstacleSide(this.obstacles[j], 7);
                     }

                     if (this.obstacles[j].kind != 0 && this.obstacleImagesB[i] != null && (obstacleHitsLayer(this.supCar1, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.supCar2, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]))) {
                        this.moveObstacleSide(this.obstacles[j], 8);
                     }
                     break;
                  case 2:
                     if (obstacleHitsLayer(this.busCar1, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.busCar2, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i])) {
                        this.moveObstacleSide(this.obstacles[j], 7);
                     }

                     if (this.obstacles[j].kind != 0 && this.obstacleImagesB[i] != null && (obstacleHitsLayer(this.busCar1, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.busCar2, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]))) {
                        this.moveObstacleSide(this.obstacles[j], 8);
                     }
                     break;
                  case 3:
                     if (obstacleHitsLayer(this.tankCar1, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.tankCar2, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i])) {
                        this.moveObstacleSide(this.obstacles[j], 7);
                     }

                     if (this.obstacles[j].kind != 0 && this.obstacleImagesB[i] != null && (obstacleHitsLayer(this.tankCar1, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.tankCar2, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]))) {
                        this.moveObstacleSide(this.obstacles[j], 8);
                     }
                     break;
                  case 4:
                     if (obstacleHitsLayer(this.gCar1, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.gCar1, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i])) {
                        this.moveObstacleSide(this.obstacles[j], 7);
                     }

                     if (this.obstacles[j].kind != 0 && this.obstacleImagesB[i] != null && (obstacleHitsLayer(this.gCar1, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.gCar1, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]))) {
                        this.moveObstacleSide(this.obstacles[j], 8);
                     }
                     break;
                  case 5:
                     if (obstacleHitsLayer(this.s2Car1, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.s2Car2, this.obstacles[j], this.obstacleImagesA[i], this.backgroundLayers[i])) {
                        this.moveObstacleSide(this.obstacles[j], 7);
                     }

                     if (this.obstacles[j].kind != 0 && this.obstacleImagesB[i] != null && (obstacleHitsLayer(this.s2Car1, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]) || obstacleHitsLayer(this.s2Car2, this.obstacles[j], this.obstacleImagesB[i], this.backgroundLayers[i]))) {
                        this.moveObstacleSide(this.obstacles[j], 8);
                     }
               }
            }
         }
      }

      // Every ordered pair is checked, so each overlapping pair is resolved twice per tick, once
      // in each order.
      for(i = 0; i < this.obstacles.length; ++i) {
         for(j = 0; j < this.obstacles.length; ++j) {
            if (this.obstacles[i].kind != 0 && this.obstacles[j].kind != 0 && i != j) {
               resolveObstacleCollision(this.obstacles[i], this.obstacles[j]);
            }
         }
      }

      for(i = 0; i < this.obstacles.length; ++i) {
         if (this.obstacles[i].cooldown-- < 0) {
            this.obstacles[i].cooldown = 0;
         }

         int xy;
         // Knocked rivals slide diagonally while cooldown is positive: 6 px per tick for kinds 1
         // and 5, 2 px for kind 2, none for kinds 3 and 4. Then state returns to 0.
         if (this.obstacles[i].kind != 0) {
            xy = 0;
            if (this.obstacles[i].kind == 1 || this.obstacles[i].kind == 5) {
               xy = 6;
            } else if (this.obstacles[i].kind == 2) {
               xy = 2;
            }

            switch (this.obstacles[i].state) {
               case 3:
                  if (this.obstacles[i].cooldown > 0) {
                     this.obstacles[i].x -= xy;
                     this.obstacles[i].y -= xy;
                  } else {
                     this.obstacles[i].state = 0;
                  }
                  break;
               case 10:
                  if (this.obstacles[i].cooldown > 0) {
                     this.obstacles[i].x += xy;
                     this.obstacles[i].y -= xy;
                  } else {
                     this.obstacles[i].state = 0;
                  }
                  break;
               case 11:
                  if (this.obstacles[i].cooldown > 0) {
                     this.obstacles[i].x -= xy;
                     this.obstacles[i].y += xy;
                  } else {
                     this.obstacles[i].state = 0;
                  }
                  break;
               case 12:
                  if (this.obstacles[i].cooldown > 0) {
                     this.obstacles[i].x += xy;
                     this.obstacles[i].y += xy;
                  } else {
                     this.obstacles[i].state = 0;
                  }
            }
         }

         if (this.obstacles[i].kind != 0) {
            // The contact box uses the first frame's size for the rival and carUp1's size for the
            // player.
            Obstacle ob = this.obstacles[i];
            xy = 0;
            int h = 0;
            switch (ob.kind) {
               case 1:
                  xy = this.supCar1.getWidth();
                  h = this.supCar1.getHeight();
                  break;
               case 2:
                  xy = this.busCar1.getWidth();
                  h = this.busCar1.getHeight();
                  break;
               case 3:
                  xy = this.tankCar1.getWidth();
                  h = this.tankCar1.getHeight();
                  break;
               case 4:
                  xy = this.gCar1.getWidth();
                  h = this.gCar1.getHeight();
                  break;
               case 5:
                  xy = this.s2Car1.getWidth();
                  h = this.s2Car1.getHeight();
            }

            // On contact, the car gets 5 ticks of sideways push and the rival 5 ticks of slide.
            if (ob.x + xy > this.playerCar.x && this.playerCar.x + this.carUp1.getWidth() > ob.x && ob.y < this.playerCar.y + this.carUp1.getHeight() && ob.y + h > this.playerCar.y) {
               this.stunTimer = 5;
               this.obstacles[i].cooldown = 5;
               // Four overlapping quadrant tests pick the push directions, and a later match
               // overrides an earlier one. If x and bottoms are equal, all four match and the last
               // wins: car state 12 (pushed left), rival state 12 (sliding down and right). Kinds
               // 3 and 4 are never knocked.
               if (this.playerCar.x >= ob.x && ob.y + h <= this.playerCar.y + this.carUp1.getHeight()) {
                  if (this.playerCar.motion != 9 && !this.playerCar.invuln && this.playerCar.state != 13) {
                     this.playerCar.state = 3;
                     if (this.obstacles[i].kind != 3 && this.obstacles[i].kind != 4) {
                        this.obstacles[i].state = 3;
                     }
                  } else if (this.playerCar.motion == 9 && this.hitTimer > 0 && this.hitTimer < 4) {
                     // In the last ticks of a jump (hitTimer 1 to 3), the car lands on the rival
                     // instead, which explodes and may then score 100.
                     this.obstacles[i].formerKind = this.obstacles[i].kind;
                     this.obstacles[i].state = 13;
                     this.obstacles[i].hit = true;
                  }
               }

               if (this.playerCar.x >= ob.x && ob.y + h >= this.playerCar.y + this.carUp1.getHeight()) {
                  if (this.playerCar.motion != 9 && !this.playerCar.invuln && this.playerCar.state != 13) {
                     this.playerCar.state = 11;
                     if (this.obstacles[i].kind != 3 && this.obstacles[i].kind != 4) {
                        this.obstacles[i].state = 11;
                     }
                  } else if (this.playerCar.motion == 9 && this.hitTimer > 0 && this.hitTimer < 4) {
                     this.obstacles[i].formerKind = this.obstacles[i].kind;
                     this.obstacles[i].state = 13;
                     this.obstacles[i].hit = true;
                  }
               }

               if (this.playerCar.x <= ob.x && ob.y + h <= this.playerCar.y + this.carUp1.getHeight()) {
                  if (this.playerCar.motion != 9 && !this.playerCar.invuln && this.playerCar.state != 13) {
                     this.playerCar.state = 10;
                     if (this.obstacles[i].kind != 3 && this.obstacles[i].kind != 4) {
                        this.obstacles[i].state = 10;
                     }
                  } else if (this.playerCar.motion == 9 && this.hitTimer > 0 && this.hitTimer < 4) {
                     this.obstacles[i].formerKind = this.obstacles[i].kind;
                     this.obstacles[i].state = 13;
                     this.obstacles[i].hit = true;
                  }
               }

               if (this.playerCar.x <= ob.x && ob.y + h >= this.playerCar.y + this.carUp1.getHeight()) {
                  if (this.playerCar.motion != 9 && !this.playerCar.invuln && this.playerCar.state != 13) {
                     this.playerCar.state = 12;
                     if (this.obstacles[i].kind != 3 && this.obstacles[i].kind != 4) {
                        this.obstacles[i].state = 12;
                     }
                  } else if (this.playerCar.motion == 9 && this.hitTimer > 0 && this.hitTimer < 4) {
                     this.obstacles[i].formerKind = this.obstacles[i].kind;
                     this.obstacles[i].state = 13;
                     this.obstacles[i].hit = true;
                  }
               }
            }
         }
      }

   }

   /**
    * The layer argument is 7 for image A and 8 for image B. A rival already knocked (3, 10, 11 or
    * 12) explodes on contact. Otherwise it is pushed down by its speed*2/15, plus 4 px when the
    * player is boosting.
    */
   private void moveObstacleSide(Obstacle ob, int layer) {
      if (layer == 7) {
         if (ob.state == 3 || ob.state == 11 || ob.state == 10 || ob.state == 12) {
            ob.formerKind = ob.kind;
            ob.state = 13;
            ob.hit = true;
            return;
         }

         if (ob.state != 3 && ob.state != 11 && ob.state != 10 && ob.state != 12) {
            // On levels 1 and 2, a rival at exactly x 120 is not pushed.
            if (this.level <= 2) {
               if (ob.x < 120) {
                  ob.y += ob.speed * 2 / 15;
                  if (this.playerCar.state == 2) {
                     ob.y += 4;
                     return;
                  }
               } else if (ob.x > 120) {
                  ob.y += ob.speed * 2 / 15;
                  if (this.playerCar.state == 2) {
                     ob.y += 4;
                     return;
                  }
               }
            } else {
               ob.y += ob.speed * 2 / 15;
               if (this.playerCar.state == 2) {
                  ob.y += 4;
                  return;
               }
            }
         }
      } else if (layer == 8) {
         if (ob.state == 3 || ob.state == 11 || ob.state == 10 || ob.state == 12) {
            ob.formerKind = ob.kind;
            ob.state = 13;
            ob.hit = true;
            return;
         }

         if (ob.state != 3 && ob.state != 11 && ob.state != 10 && ob.state != 12) {
            ob.y += ob.speed * 2 / 15;
            if (this.playerCar.state == 2) {
               ob.y += 4;
            }
         }
      }

   }

   /**
    * Kinds 1, 2 and 5 shift by +dir, -dir, -dir, +dir over four ticks, a net shift of zero. Kind 3
    * drifts right for 16 frames and left for 16, using frameCount % 32. Kind 4 does not move
    * sideways.
    */
   private void wobbleObstacle(Obstacle ob, int dir) {
      if (ob.kind != 4) {
         if (ob.kind != 3) {
            ++ob.wobble;
            if (ob.wobble % 4 == 1) {
               ob.x += dir;
            } else if (ob.wobble % 4 == 2) {
               ob.x -= dir;
            } else if (ob.wobble % 4 == 3) {
               ob.x -= dir;
            } else if (ob.wobble % 4 == 0) {
               ob.x += dir;
            }
         }

         if (ob.kind == 3) {
            if (this.frameCount % 32 >= 0 && this.frameCount % 32 < 8) {
               ++ob.x;
            }

            if (this.frameCount % 32 >= 8 && this.frameCount % 32 < 16) {
               ++ob.x;
            }

            if (this.frameCount % 32 >= 16 && this.frameCount % 32 < 24) {
               --ob.x;
            }

            if (this.frameCount % 32 >= 24 && this.frameCount % 32 < 32) {
               --ob.x;
            }
         }

      }
   }

   /**
    * Pushes two overlapping rivals apart. Both get a 5 tick cooldown. Kinds 1, 2 and 5 are given
    * opposite slide states by quadrant, and a tank (kind 3) shoves the other 2 px unless that one
    * is kind 4. When both x are equal, no quadrant matches and only the cooldowns change.
    */
   private static void resolveObstacleCollision(Obstacle first, Obstacle second) {
      if (first.x + first.width > second.x && second.x + second.width > first.x && first.y < second.y + second.height && first.y + first.height > second.y) {
         first.cooldown = 5;
         second.cooldown = 5;
         if (second.x > first.x && first.y + first.height <= second.y + second.height) {
            if (first.kind == 1 || first.kind == 5 || first.kind == 2) {
               first.state = 3;
            }

            if (second.kind == 1 || second.kind == 5 || second.kind == 2) {
               second.state = 12;
            }

            if (first.kind == 3 && second.kind != 4) {
               second.x += 2;
               second.y += 2;
            }

            if (second.kind == 3 && first.kind != 4) {
               first.x -= 2;
               first.y -= 2;
            }
         }

         if (second.x > first.x && first.y + first.height >= second.y + second.height) {
            if (first.kind == 1 || first.kind == 5 || first.kind == 2) {
               first.state = 11;
            }

            if (second.kind == 1 || second.kind == 5 || second.kind == 2) {
               second.state = 10;
            }

            if (first.kind == 3 && second.kind != 4) {
               second.x += 2;
               second.y -= 2;
            }

            if (second.kind == 3 && first.kind != 4) {
               first.x -= 2;
               first.y += 2;
            }
         }

         if (second.x < first.x && first.y + first.height <= second.y + second.height) {
            if (first.kind == 1 || first.kind == 5 || first.kind == 2) {
               first.state = 10;
            }

            if (second.kind == 1 || second.kind == 5 || second.kind == 2) {
               second.state = 11;
            }

            if (first.kind == 3 && second.kind != 4) {
               second.x += 2;
               second.y -= 2;
            }

            if (second.kind == 3 && first.kind != 4) {
               first.x -= 2;
               first.y += 2;
            }
         }

         if (second.x < first.x && first.y + first.height >= second.y + second.height) {
            if (first.kind == 1 || first.kind == 5 || first.kind == 2) {
               first.state = 12;
            }

            if (second.kind == 1 || second.kind == 5 || second.kind == 2) {
               second.state = 3;
            }

            if (first.kind == 3 && second.kind != 4) {
               second.x += 2;
               second.y += 2;
            }

            if (second.kind == 3 && first.kind != 4) {
               first.x -= 2;
               first.y -= 2;
            }
         }

      }
   }

   /**
    * Pixel-level test (collidesWith with pixel checking on) of one car frame at the player's
    * position against a layer image. A new Sprite is created on every call.
    */
   private boolean carHitsLayer(Image carImage, Image layerImage, ViewportState layer) {
      Sprite carSprite = new Sprite(carImage);
      carSprite.setPosition(this.playerCar.x, this.playerCar.y);
      return carSprite.collidesWith(layerImage, layer.x + layer.offsetX, layer.y, true);
   }

   /**
    * Same pixel test for a pickup, with the car at its current position.
    */
   private boolean carHitsPickup(Image carImage, Image pickupImage, Viewport pickup) {
      Sprite carSprite = new Sprite(carImage);
      carSprite.setPosition(this.playerCar.x, this.playerCar.y);
      // Pickups are tested at offsetX + width, the same place drawPickups draws them.
      return carSprite.collidesWith(pickupImage, pickup.offsetX + pickup.width, pickup.offsetY, true);
   }

   /**
    * Same pixel test for a rival sprite at the rival's position.
    */
   private static boolean obstacleHitsLayer(Image spriteImage, Obstacle ob, Image layerImage, ViewportState layer) {
      Sprite obstacleSprite = new Sprite(spriteImage);
      obstacleSprite.setPosition(ob.x, ob.y);
      return obstacleSprite.collidesWith(layerImage, layer.x + layer.offsetX, layer.y, true);
   }

   /**
    * Digits come from a strip of 10 px cells. Each digit is drawn by shifting the strip left under
    * a one-cell clip. Example at speed 35: the tens image is drawn at 190 - 30 = 160, so the clip
    * 190 to 199 shows strip columns 30 to 39.
    */
   private void drawSpeedometer(Graphics graphics) {
      int tens = 0;
      int ones = 0;
      int hundreds = this.playerCar.speed / 100;
      tens = this.playerCar.speed % 100 / 10;
      ones = this.playerCar.speed % 10;
      if (hundreds > 0) {
         graphics.setClip(180, 7, 10, 14);
         graphics.drawImage(this.digitImage, 180 - hundreds * 10, 5, 0);
      }

      // The tens digit is skipped when both it and the hundreds are zero, so speed 7 shows a
      // single digit.
      if (hundreds != 0 || tens != 0) {
         graphics.setClip(190, 5, 10, 14);
         graphics.drawImage(this.digitImage, 190 - tens * 10, 5, 0);
      }

      graphics.setClip(200, 5, 10, 14);
      graphics.drawImage(this.digitImage, 200 - ones * 10, 5, 0);
      // The 30 px clip from x 210 shows strip columns 103 to 132 after the units digit.
      graphics.setClip(210, 10, 30, 14);
      graphics.drawImage(this.digitImage, 107, 5, 0);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Eight digits, 6 px apart, from a strip where digit d sits at columns (d+3)*6 to (d+3)*6+5.
    * Example: 2350 shows 00002350. d0 is reused for the ten-thousands digit.
    */
   private void drawScore(Graphics graphics) {
      int d0 = score / 10000000;
      graphics.setClip(13, 3, 6, 7);
      graphics.drawImage(this.scoreDigitImage, 13 - (d0 + 3) * 6, 3, 0);
      graphics.setClip(0, 0, 240, 320);
      int d1 = score / 1000000 % 10;
      graphics.setClip(19, 3, 6, 7);
      graphics.drawImage(this.scoreDigitImage, 19 - (d1 + 3) * 6, 3, 0);
      graphics.setClip(0, 0, 240, 320);
      int d2 = score / 100000 % 10;
      graphics.setClip(25, 3, 6, 7);
      graphics.drawImage(this.scoreDigitImage, 25 - (d2 + 3) * 6, 3, 0);
      graphics.setClip(0, 0, 240, 320);
      d0 = score / 10000 % 10;
      graphics.setClip(31, 3, 6, 7);
      graphics.drawImage(this.scoreDigitImage, 31 - (d0 + 3) * 6, 3, 0);
      graphics.setClip(0, 0, 240, 320);
      int d3 = score / 1000 % 10;
      graphics.setClip(37, 3, 6, 7);
      graphics.drawImage(this.scoreDigitImage, 37 - (d3 + 3) * 6, 3, 0);
      graphics.setClip(0, 0, 240, 320);
      int d4 = score / 100 % 10;
      graphics.setClip(43, 3, 6, 7);
      graphics.drawImage(this.scoreDigitImage, 43 - (d4 + 3) * 6, 3, 0);
      graphics.setClip(0, 0, 240, 320);
      int d5 = score / 10 % 10;
      graphics.setClip(49, 3, 6, 7);
      graphics.drawImage(this.scoreDigitImage, 49 - (d5 + 3) * 6, 3, 0);
      graphics.setClip(0, 0, 240, 320);
      int d6 = score % 10;
      graphics.setClip(55, 3, 6, 7);
      graphics.drawImage(this.scoreDigitImage, 55 - (d6 + 3) * 6, 3, 0);
      graphics.setClip(0, 0, 240, 320);
      // One heart per life up to 5, placed 13 px apart. Above 5 it shows one heart and the count;
      // 0 or fewer shows none.
      if (this.lives == 1) {
         graphics.drawImage(this.itemImages[1], 13, 12, 0);
      } else if (this.lives == 2) {
         graphics.drawImage(this.itemImages[1], 13, 12, 0);
         graphics.drawImage(this.itemImages[1], 26, 12, 0);
      } else if (this.lives == 3) {
         graphics.drawImage(this.itemImages[1], 13, 12, 0);
         graphics.drawImage(this.itemImages[1], 26, 12, 0);
         graphics.drawImage(this.itemImages[1], 39, 12, 0);
      } else if (this.lives == 4) {
         graphics.drawImage(this.itemImages[1], 13, 12, 0);
         graphics.drawImage(this.itemImages[1], 26, 12, 0);
         graphics.drawImage(this.itemImages[1], 39, 12, 0);
         graphics.drawImage(this.itemImages[1], 52, 12, 0);
      } else if (this.lives == 5) {
         graphics.drawImage(this.itemImages[1], 13, 12, 0);
         graphics.drawImage(this.itemImages[1], 26, 12, 0);
         graphics.drawImage(this.itemImages[1], 39, 12, 0);
         graphics.drawImage(this.itemImages[1], 52, 12, 0);
         graphics.drawImage(this.itemImages[1], 65, 12, 0);
      } else if (this.lives > 5) {
         graphics.drawImage(this.itemImages[1], 13, 12, 0);
         graphics.drawString(" = " + this.lives, 30, 10, 0);
      }

   }

   /**
    * The clip top is 322 - boostFuel, so the bar shows its lower boostFuel - 2 rows. At 128 the
    * clip starts at 194 and the whole bar shows; at 0 it starts below the screen.
    */
   private void drawFuelGauge(Graphics graphics) {
      graphics.drawImage(this.gaugeFrame, 220, 170, 0);
      graphics.drawImage(this.gaugeFill, 220, 192, 0);
      graphics.setClip(220, 320 - this.boostFuel + 2, 12, 124);
      graphics.drawImage(this.gaugeBar, 222, 194, 0);
   }

   /**
    * Alternates the two frames by frameCount parity and draws exhaust under the rival, 5 px in for
    * kind 4 and 3 px for the others.
    */
   private void drawObstacle(Graphics graphics, Obstacle ob, Image image, Image image1) {
      if (this.frameCount % 2 == 0) {
         graphics.drawImage(image, ob.x, ob.y, 0);
         if (ob.kind != 4) {
            graphics.drawImage(this.smokeImage1, ob.x + 3, ob.y + ob.height, 0);
         } else {
            graphics.drawImage(this.smokeImage1, ob.x + 5, ob.y + ob.height, 0);
         }
      } else {
         graphics.drawImage(image1, ob.x, ob.y, 0);
         if (ob.kind != 4) {
            graphics.drawImage(this.smokeImage2, ob.x + 3, ob.y + ob.height, 0);
         } else {
            graphics.drawImage(this.smokeImage2, ob.x + 5, ob.y + ob.height, 0);
         }
      }

   }

   /**
    * Drops the level images so the null checks in loadLevelImages load the next level's files.
    */
   private void clearSprites() {
      for(int i = 0; i < this.obstacleImagesA.length; ++i) {
         this.obstacleImagesA[i] = null;
         this.obstacleImagesB[i] = null;
         this.layerImages[i] = null;
      }

      System.gc();
   }

   /**
    * Puts the camera, counters, car, rivals and pickups back to their start for the current level
    * and switches to loading (3). Every level start and the continue path pass through here.
    */
   private void resetLevel() {
      this.camera.y = 16;
      this.camera.offsetX = 0;
      screenId = 3;
      this.scrollLoops = 0;
      this.fadeTimer = 0;
      this.transitionTimer = 0;
      this.sceneTimer = 0;
      this.endTimer = 0;
      this.resetCar();
      this.placeObstacles();
      this.spawnPickups();
   }

   /**
    * Gives each slot its kind, speed and size for the current level and places the four below the
    * screen, 100 px apart.
    */
   private void placeObstacles() {
      // Random.nextInt may be negative, so % 3 gives -2 to 2 and % 2 gives -1 to 1. The offsets
      // are therefore -28 to 28 in 14 px steps, or -14, 0 or 14.
      this.laneOffsetC = this.random.nextInt() % 3 * 14;
      this.laneOffsetA = this.random.nextInt() % 2 * 14;
      this.laneOffsetB = this.random.nextInt() % 2 * 14;
      this.obstacles[0].kind = 1;
      this.obstacles[0].speed = 35;
      this.obstacles[0].width = 19;
      this.obstacles[0].height = 30;
      this.obstacles[0].animTick = 0;
      this.obstacles[0].state = 0;
      this.obstacles[0].done = false;
      this.obstacles[1].kind = 5;
      this.obstacles[1].speed = 35;
      this.obstacles[1].width = 19;
      this.obstacles[1].height = 30;
      this.obstacles[1].animTick = 0;
      this.obstacles[1].state = 0;
      this.obstacles[1].done = false;
      this.obstacles[2].kind = 2;
      this.obstacles[2].speed = 35;
      this.obstacles[2].width = 16;
      this.obstacles[2].height = 27;
      this.obstacles[2].animTick = 0;
      this.obstacles[2].state = 0;
      this.obstacles[2].done = false;
      if (this.level == 2 || this.level == 3) {
         this.obstacles[3].speed = 45;
         this.obstacles[3].width = 19;
         this.obstacles[3].height = 30;
         this.obstacles[3].animTick = 0;
         this.obstacles[3].state = 0;
         this.obstacles[3].kind = 3;
         this.obstacles[3].done = false;
      }

      if (this.level == 1 || this.level == 4) {
         this.obstacles[3].speed = 45;
         this.obstacles[3].width = 19;
         this.obstacles[3].height = 39;
         this.obstacles[3].animTick = 0;
         this.obstacles[3].state = 0;
         this.obstacles[3].kind = 4;
         this.obstacles[3].done = false;
      }

      // baseY is 500 with roadY 250. All four rows lie below 426, the recycle line, so the first
      // updateObstacles respawns each slot at its respawnObstacle row.
      int baseY = this.roadY + 250;
      this.obstacles[0].x = this.laneOffsetC + this.roadLeftX;
      this.obstacles[0].y = baseY;
      this.obstacles[1].x = this.laneOffsetA + this.roadLeftX;
      this.obstacles[1].y = baseY + 100;
      this.obstacles[2].x = this.laneOffsetB + this.roadLeftX;
      this.obstacles[2].y = baseY + 200;
      this.obstacles[3].x = this.roadLeftX + 50;
      this.obstacles[3].y = baseY + 300;
   }

   /**
    * Puts a rival back in play at a fixed row for its kind: 1 at roadY + 10, 5 at roadY + 80, 2 at
    * roadY + 130, and 3 or 4 at roadY + 180 at the left edge. Kinds 1, 2 and 5 re-roll the shared
    * laneOffsetA. Width, height and speed are kept.
    */
   private void respawnObstacle(Obstacle ob, int kind) {
      switch (kind) {
         case 1:
            this.laneOffsetA = this.random.nextInt() % 2 * 14;
            ob.x = this.laneOffsetA + this.roadLeftX;
            ob.y = this.roadY + 10;
            ob.animTick = 0;
            ob.kind = 1;
            ob.state = 0;
            ob.done = false;
            break;
         case 2:
            this.laneOffsetA = this.random.nextInt() % 2 * 14;
            ob.x = this.laneOffsetA + this.roadLeftX;
            ob.y = this.roadY + 130;
            ob.animTick = 0;
            ob.state = 0;
            ob.kind = 2;
            ob.done = false;
            break;
         case 3:
            ob.x = this.roadLeftX;
            ob.y = this.roadY + 180;
            ob.animTick = 0;
            ob.state = 0;
            ob.kind = 3;
            ob.done = false;
            break;
         case 4:
            ob.x = this.roadLeftX;
            ob.y = this.roadY + 180;
            ob.animTick = 0;
            ob.state = 0;
            ob.kind = 4;
            ob.done = false;
            break;
         case 5:
            this.laneOffsetA = this.random.nextInt() % 2 * 14;
            ob.x = this.laneOffsetA + this.roadLeftX;
            ob.y = this.roadY + 80;
            ob.animTick = 0;
            ob.state = 0;
            ob.kind = 5;
            ob.done = false;
      }

   }

   /**
    * Game loop on its own thread, ending when running is cleared.
    */
   public final void run() {
      while (running) {
         long startTime = System.currentTimeMillis();
         if (this.runTick++ > 200) {
            this.runTick = 0;
         }

         // paint's hit tests and the overwrite prompt's new game take the same lock, so neither
         // runs in the middle of an update.
         synchronized (this) {
            this.updateState();
         }

         long delay;
         try {
            // Waits out the rest of the 80 ms frame on the canvas monitor. wait releases the lock,
            // so paint's synchronized hit test can run meanwhile. A tick that took 80 ms or more
            // only yields.
            if ((delay = System.currentTimeMillis() - startTime) < 80L) {
               synchronized (this) {
                  this.wait(80L - delay);
               }
            } else {
               Thread.yield();
            }
         } catch (InterruptedException e) {
         }

         this.repaint();
      }

      // After the loop ends, the MIDlet is destroyed through the runtime.
      MainGame.runtime.notifyDestroyed();
   }

   /**
    * Records every key in lastKey, then maps soft keys and game keys to flags. Both the negative
    * codes and the number keys 2, 4, 5, 6 and 8 are mapped.
    */
   public final void keyPressed(int keyCode) {
      lastKey = keyCode;
      // During level transitions (transitioning), only lastKey is recorded. Held flags cannot
      // change while advanceLevel and updateCongrats run.
      if (!this.transitioning) {
         if (keyCode == leftSoftKey) {
            softLeftPressed = true;
         } else if (keyCode == rightSoftKey) {
            softRightPressed = true;
         } else {
            switch (keyCode) {
               case -5:
               case KEY_NUM5:
                  this.pressFire = true;
                  // On the splash screen, fire starts the game and is consumed at once.
                  if (screenId == 1) {
                     screenId = 2;
                     this.pressFire = false;
                  }
                  break;
               case -4:
               case KEY_NUM6:
                  this.pressRight = true;
                  break;
               case -3:
               case KEY_NUM4:
                  this.pressLeft = true;
                  break;
               case -2:
               case KEY_NUM8:
                  this.pressDown = true;
                  break;
               case -1:
               case KEY_NUM2:
                  this.pressUp = true;
                  // Each press of up adds to accelHold. The case falls through into the empty
                  // cases, which ignore 0 and 1.
                  ++this.accelHold;
               case KEY_NUM0:
               case KEY_NUM1:
            }

         }
      }
   }

   /**
    * Clears the matching flag on release.
    */
   public final void keyReleased(int keyCode) {
      // Any release sets lastKey to 888. Prompts that read lastKey in paint can see a soft key
      // only between its press and its release.
      lastKey = 888;
      if (!this.transitioning) {
         if (keyCode == leftSoftKey) {
            softLeftPressed = false;
         } else if (keyCode == rightSoftKey) {
            softRightPressed = false;
         } else {
            switch (keyCode) {
               case -5:
               case KEY_NUM5:
                  this.pressFire = false;
                  break;
               case -4:
               case KEY_NUM6:
                  this.pressRight = false;
                  break;
               case -3:
               case KEY_NUM4:
                  this.pressLeft = false;
                  break;
               case -2:
               case KEY_NUM8:
                  this.pressDown = false;
                  break;
               case -1:
               case KEY_NUM2:
                  this.pressUp = false;
                  this.accelHold = 0;
               case KEY_NUM0:
               case KEY_NUM1:
            }

         }
      }
   }

   /**
    * Puts the car at its start, stopped and driving straight with a full tank, and makes it
    * invulnerable for 60 ticks. Clearing crashed re-arms the road-edge life loss.
    */
   private void resetCar() {
      this.playerCar.invuln = true;
      this.invulnTimer = 0;
      this.playerCar.speed = 0;
      this.playerCar.motion = 4;
      this.playerCar.x = this.roadCenterX;
      this.playerCar.y = 140;
      this.boostFuel = 128;
      this.playerCar.state = 1;
      this.playerCar.crashed = false;
      this.camera.offsetX = 0;
      // Each reset moves the hazard at pickups[0] 22 px to the right.
      this.pickups[0].offsetX += 22;
   }

   /**
    * Loading screen tick: menuOffsets slide, sceneTimer advances, and this level's layer images
    * load a few per tick. The check for 50 comes before the increment, so play starts on the 51st
    * tick, about 4 s in.
    */
   private void loadLevelImages() {
      if (this.loadIndex < 5) {
         this.menuOffsets[this.loadIndex] += 25;
         if (this.menuOffsets[this.loadIndex] > 176) {
            this.menuOffsets[this.loadIndex] = 177;
            ++this.loadIndex;
         }
      } else {
         this.titleImage = null;
      }

      if (this.sceneTimer == 50) {
         screenId = 2;
         this.loadIndex = 0;

         for(int i = 0; i < this.menuOffsets.length; ++i) {
            this.menuOffsets[i] = -176;
         }
      }

      // After the switch to play, sceneTimer keeps counting up to 900 and wraps. resetLevel sets
      // it to 0 for the next load.
      if (this.sceneTimer++ > 900) {
         this.sceneTimer = 0;
      }

      // the map tiles are loaded a few at a time while the progress bar runs
      if (this.level == 2) {
         try {
            // Load windows by sceneTimer: layer 0 at 15 to 19, layer 1 at 20 to 29, layer 2 at 30
            // to 39, layer 3 at 40 to 49. On levels 1 and 2, layers 1 and 3 reuse layer 0's image;
            // exceptions are ignored.
            if (this.sceneTimer >= 15 && this.sceneTimer < 20 && this.layerImages[0] == null) {
               this.layerImages[0] = Image.createImage("/res/map/l2/ground.png");
            }

            if (this.sceneTimer >= 20 && this.sceneTimer < 30) {
               if (this.layerImages[0] != null) {
                  this.layerImages[1] = this.layerImages[0];
               } else {
                  this.layerImages[1] = Image.createImage("/res/map/l2/ground.png");
               }
            }

            if (this.sceneTimer >= 30 && this.sceneTimer < 40 && this.layerImages[2] == null) {
               this.layerImages[2] = Image.createImage("/res/map/l2/2-2B.png");
            }

            if (this.sceneTimer >= 40 && this.sceneTimer < 50) {
               if (this.layerImages[0] != null) {
                  this.layerImages[3] = this.layerImages[0];
               } else {
                  this.layerImages[3] = Image.createImage("/res/map/l2/ground.png");
               }
            }
         } catch (Exception e) {
         }
      }

      if (this.level == 1) {
         try {
            if (this.sceneTimer >= 15 && this.sceneTimer < 20 && this.layerImages[0] == null) {
               this.layerImages[0] = Image.createImage("/res/map/l1/1.png");
            }

            if (this.sceneTimer >= 20 && this.sceneTimer < 30) {
               if (this.layerImages[0] != null) {
                  this.layerImages[1] = this.layerImages[0];
               } else {
                  this.layerImages[1] = Image.createImage("/res/map/l1/1.png");
               }
            }

            if (this.sceneTimer >= 30 && this.sceneTimer < 40 && this.layerImages[2] == null) {
               this.layerImages[2] = Image.createImage("/res/map/l1/3.png");
            }

            if (this.sceneTimer >= 40 && this.sceneTimer < 50) {
               if (this.layerImages[0] != null) {
                  this.layerImages[3] = this.layerImages[0];
               } else {
                  this.layerImages[3] = Image.createImage("/res/map/l1/1.png");
               }
            }
         } catch (Exception e) {
         }
      }

      // Level 3 loads three distinct layer images, and layer 3 reuses layer 0's image.
      if (this.level == 3) {
         try {
            if (this.sceneTimer >= 15 && this.sceneTimer < 20 && this.layerImages[0] == null) {
               this.layerImages[0] = Image.createImage("/res/map/l3/3-1.png");
            }

            if (this.sceneTimer >= 20 && this.sceneTimer < 30 && this.layerImages[1] == null) {
               this.layerImages[1] = Image.createImage("/res/map/l3/3-2.png");
            }

            if (this.sceneTimer >= 30 && this.sceneTimer < 40 && this.layerImages[2] == null) {
               this.layerImages[2] = Image.createImage("/res/map/l3/3-3.png");
            }

            if (this.sceneTimer >= 40 && this.sceneTimer < 50) {
               if (this.layerImages[0] != null) {
                  this.layerImages[3] = this.layerImages[0];
               } else {
                  this.layerImages[3] = Image.createImage("/res/map/l3/3-1.png");
               }
            }
         } catch (Exception e) {
         }
      }

      // Level 4 loads four distinct images, so its layer 3 differs from layer 0.
      if (this.level == 4) {
         try {
            if (this.sceneTimer >= 15 && this.sceneTimer < 20 && this.layerImages[0] == null) {
               this.layerImages[0] = Image.createImage("/res/map/l4/4-1.png");
            }

            if (this.sceneTimer >= 20 && this.sceneTimer < 30 && this.layerImages[1] == null) {
               this.layerImages[1] = Image.createImage("/res/map/l4/4-2.png");
            }

            if (this.sceneTimer >= 30 && this.sceneTimer < 40 && this.layerImages[2] == null) {
               this.layerImages[2] = Image.createImage("/res/map/l4/4-3.png");
            }

            if (this.sceneTimer >= 40 && this.sceneTimer < 50 && this.layerImages[3] == null) {
               this.layerImages[3] = Image.createImage("/res/map/l4/4-4.png");
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Runs first in every game tick. It zeroes pendingScroll and places all layers from the camera
    * before physics moves the camera in the same tick.
    */
   private void scrollLayers() {
      this.pendingScroll = 0;
      int spacing = 0;
      if (this.level == 1) {
         this.layerCount = 4;
         spacing = 320;
      }

      if (this.level == 2) {
         this.layerCount = 4;
         spacing = 320;
      }

      if (this.level == 3) {
         this.layerCount = 4;
         spacing = 320;
      }

      if (this.level == 4) {
         this.layerCount = 4;
         spacing = 320;
      }

      for(int i = 0; i < this.backgroundLayers.length; ++i) {
         this.backgroundLayers[i].x = this.camera.x;
         this.backgroundLayers[i].offsetX = this.camera.offsetX;
         // Layers are stacked upward, one screen apart. With camera.y at 16, layer 0 is drawn
         // at y 16, layer 1 at -304 and layer 2 at -624.
         this.backgroundLayers[i].y = this.camera.y - i * spacing;
      }

   }

   /**
    * Splash screen: the left soft key starts play; a right soft key press is discarded.
    */
   private static void updateSplashInput() {
      softRightPressed = false;
      if (softLeftPressed) {
         softLeftPressed = false;
         screenId = 2;
      }

   }

   /**
    * Game tick. The left soft key opens the in-game menu; the right toggles pause and the music.
    * Otherwise, when not paused, layers, player, rivals and pickups are updated in that order.
    */
   private void updateGame() {
      if (softLeftPressed) {
         if (this.paused) {
            return;
         }

         softLeftPressed = false;
         // The menu opens in exitConfirmMode at index 1 with menuY at the in-game range's upper
         // end, so firing right away resumes.
         exitConfirmMode = true;
         menuY = 179;
         menuIndex = 1;
         screenId = 7;
         return;
      }

      // Pausing stops bgmPlayer when sound is on; unpausing restarts it looping, with any error
      // ignored.
      if (softRightPressed) {
         softRightPressed = false;
         this.paused = !this.paused;
         if (!this.paused) {
            try {
               if (!soundOn) {
                  return;
               }

               bgmPlayer.setLoopCount(-1);
               bgmPlayer.start();
               return;
            } catch (Exception e) {
               return;
            }
         }

         if (soundOn) {
            try {
               bgmPlayer.stop();
            } catch (Exception e) {
            }
         }
      } else if (!this.paused) {
         // Layers are placed from the current camera before physics changes it, and pickups take
         // the scroll physics gathered in this same tick.
         this.scrollLayers();
         this.updatePlayerPhysics();
         this.updateObstacles();
         this.updatePickups();
      }

   }

   /**
    * The hazard at pickups[0] is placed under the kind 4 vehicle in slot 3 once that vehicle
    * rises above y 160. active lets it be placed only once; it is re-armed after drifting below y
    * 520.
    */
   private void updatePickups() {
      if (this.obstacles[3].kind == 4) {
         if (this.obstacles[3].y + this.obstacles[3].height < 160) {
            this.pickups[0].visible = true;
         }

         if (this.pickups[0].visible && this.pickups[0].active) {
            this.pickups[0].offsetX = this.obstacles[3].x + 1;
            this.pickups[0].offsetY = this.obstacles[3].y + this.obstacles[3].height;
            this.pickups[0].active = false;
         }

         if (this.pickups[0].offsetY > 520) {
            this.pickups[0].visible = false;
            this.pickups[0].active = true;
         }
      }

      // The scroll gathered this tick moves every pickup down with the road, visible or not.
      for(int i = 0; i < this.pickups.length; ++i) {
         this.pickups[i].offsetY += this.pendingScroll;
      }

      this.pendingScroll = 0;
      System.out.println("car.speed");
      System.out.println(this.playerCar.speed);
   }

   /**
    * Level-complete screen (4). Level 4 goes straight to congratulations. Otherwise, while
    * transitionTimer is 0, the left soft key saves and the right starts the move. On the next tick
    * the level is increased, lives grow by one (up to 5), and resetLevel opens loading.
    */
   private void advanceLevel() {
      if (this.transitionTimer == 0) {
         this.transitioning = true;
         // pressFire is forced true, and transitioning stops keyReleased from clearing it, so
         // updateCongrats returns to the menu by itself once its 30 tick fade ends.
         if (this.level == 4) {
            this.fadeTimer = 0;
            this.pressFire = true;
            screenId = 6;
         }

         // The save records the level just completed; loadGame adds one, so a continue starts at
         // the next level.
         if (lastKey == leftSoftKey) {
            this.saved = this.saveGame();
            this.newGameFlag = false;
            return;
         }

         if (lastKey == rightSoftKey) {
            this.transitionTimer = 100;
            this.saved = false;
         }
      } else if (this.transitionTimer > 0) {
         // menuOffsets are stepped toward 128 once per call; this branch runs once per level
         // before resetLevel sets the timer back to 0.
         this.transitioning = false;

         for(int i = 0; i < 5; ++i) {
            this.menuOffsets[i] += 25;
            if (this.menuOffsets[i] > 128) {
               this.menuOffsets[i] = 128;
            }
         }

         this.clearKeys();
         this.clearSprites();
         ++this.level;
         ++this.lives;
         if (this.lives > 5) {
            this.lives = 5;
         }

         this.resetLevel();
         if (this.level <= 4) {
            screenId = 3;
         }
      }

   }

   /**
    * Congratulations screen (6). Directional and soft-key flags are cleared each tick, and input
    * stays blocked for 30 ticks through transitioning. After that, fire returns to the menu at row
    * 0.
    */
   private void updateCongrats() {
      softLeftPressed = false;
      softRightPressed = false;
      this.pressUp = false;
      this.pressDown = false;
      this.pressLeft = false;
      this.pressRight = false;
      if (this.fadeTimer < 30) {
         this.transitioning = true;
         ++this.fadeTimer;
         return;
      }

      if (this.pressFire) {
         this.pressFire = false;
         this.transitioning = false;
         screenId = 7;
         menuIndex = 0;
      }

   }

   /**
    * Game over screen (5). It waits 35 ticks, about 2.8 s, then opens the main menu with every key
    * flag cleared and exitConfirmMode off.
    */
   private void updateGameOver() {
      if (this.endTimer < 35) {
         ++this.endTimer;
         menuIndex = 0;
         return;
      }

      screenId = 7;
      softLeftPressed = false;
      softRightPressed = false;
      this.pressUp = false;
      this.pressDown = false;
      this.pressLeft = false;
      this.pressRight = false;
      this.pressFire = false;
      exitConfirmMode = false;
   }

   /**
    * While sceneTimer is below 50, this draws the level name in the level's colour and a progress
    * bar 2*sceneTimer px wide, up to 98 in its 100 px frame, with the loading image riding the
    * bar's end.
    */
   private void drawLoading(Graphics graphics) {
      if (this.sceneTimer < 50) {
         clearScreen(graphics);
         graphics.setColor(255, 255, 255);
         graphics.drawRect(70, 225, 100, 8);
         if (this.level == 1) {
            graphics.setColor(0, 200, 225);
            graphics.drawString("Шоссе", 120, 55, 17);
         } else if (this.level == 2) {
            graphics.setColor(100, 225, 150);
            graphics.drawString("Города", 120, 55, 17);
         } else if (this.level == 3) {
            graphics.setColor(250, 250, 10);
            graphics.drawString("Пустыня", 120, 55, 17);
         } else if (this.level == 4) {
            graphics.setColor(183, 142, 0);
            graphics.drawString("Гоби", 120, 55, 17);
         }

         graphics.setColor(0, 0, 255);
         graphics.fillRect(71, 226, 2 * this.sceneTimer, 6);
         graphics.setColor(-1);
         graphics.drawString("Загрузка ......", 120, 243, 17);
         graphics.drawImage(this.loadingImage, 71 + 2 * this.sceneTimer - this.loadingImage.getWidth(), 228 - this.loadingImage.getHeight() - 5, 20);
      }

   }

   /**
    * Splash: background, panel, and one level label cut from a label strip.
    */
   private void drawSplash(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(this.splashBgImage, 0, 0, 0);
      graphics.drawImage(this.splashPanelImage, 120, 142, 17);
      graphics.setClip(70, 14, 180, 18);
      if (this.level == 1) {
         // The clip window at y 152 is 18 px tall. The strip is drawn 18 px higher per level (152,
         // 134, 116), so the window shows the level's own row.
         graphics.setClip(80, 152, 80, 18);
         graphics.drawImage(this.levelLabelsImage, 120, 152, 17);
      }

      if (this.level == 2) {
         graphics.setClip(80, 152, 80, 18);
         graphics.drawImage(this.levelLabelsImage, 120, 134, 17);
      }

      if (this.level == 3) {
         graphics.setClip(80, 152, 80, 18);
         graphics.drawImage(this.levelLabelsImage, 120, 116, 17);
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(255, 255, 255);
      graphics.drawString("Нажмите любую клавишу", 48, 275, 0);
   }

   /**
    * On levels 1 to 3, shows the next-level label on the right and either the saved message or the
    * save option on the left.
    */
   private void drawLevelComplete(Graphics graphics) {
      clearScreen(graphics);
      graphics.setColor(-1);
      if (this.level >= 1 && this.level < 4) {
         graphics.drawString("Следующий уровень", 235, 315, 40);
         if (this.saved) {
            graphics.drawString("Сохранено", 120, 145, 17);
            return;
         }

         graphics.drawString("Сохранить игру", 5, 315, 36);
         graphics.drawString("!!!", 120, 145, 17);
      }

   }

   /**
    * Black screen with a centred title; updateCongrats moves to the menu.
    */
   private void drawCongrats(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      clearScreen(graphics);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(0, 255, 255);
      graphics.drawString("Поздравляем!", this.getWidth() / 2, 55, 17);
   }

   /**
    * Draws visible pickups at offsetX + width, where carHitsPickup tests them, then flashes a
    * points image for 8 repaints after each money pickup.
    */
   private void drawPickups(Graphics graphics) {
      for(int i = 0; i < this.pickups.length; ++i) {
         if (this.pickups[i].visible) {
            graphics.drawImage(this.itemImages[i], this.pickups[i].offsetX + this.pickups[i].width, this.pickups[i].offsetY, 0);
         }
      }

      // blinkTick is reset to 0 only when money is collected; after 8 increments the flash stops
      // until the next pickup.
      for(int i = 2; i < this.pickups.length; ++i) {
         if (this.pickups[i].blinkTick < 8) {
            ++this.pickups[i].blinkTick;
            this.blinkPhase = !this.blinkPhase;
            if (this.blinkPhase) {
               graphics.drawImage(this.pointImages[0], this.pickups[i].offsetX + this.pickups[i].width, this.pickups[i].offsetY, 0);
            }
         }
      }

   }

   private static void clearScreen(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Main menu: title, blinking arrows and one row of an eight-row menu strip. The images are
    * reloaded here if releaseMenuImages dropped them.
    */
   private void drawMainMenu(Graphics graphics) {
      graphics.setFont(this.boldFont);
      clearScreen(graphics);

      try {
         if (this.titleImage == null) {
            this.titleImage = Image.createImage("/res/title/2.png");
         }

         if (this.upSheet == null) {
            this.upSheet = Image.createImage("/res/up.png");
         }

         if (this.arrowLeftImage == null) {
            this.arrowLeftImage = Image.createImage(this.upSheet, 0, 0, 8, 13, Sprite.TRANS_NONE);
         }

         if (this.arrowRightImage == null) {
            this.arrowRightImage = Image.createImage(this.upSheet, 8, 0, 8, 13, Sprite.TRANS_NONE);
         }

         if (this.menuImage == null) {
            this.menuImage = Image.createImage("/res/menu.png");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      graphics.drawImage(this.titleImage, 120, 160, 3);
      // blinkPhase flips every repaint, so the arrows show on alternate frames.
      this.blinkPhase = !this.blinkPhase;
      if (this.blinkPhase) {
         this.drawArrows(120, 300, this.menuImage.getWidth() + 10, graphics);
      }

      // the menu strip holds eight entries; row 7 is shown while a game is running
      graphics.setClip(0, 300, 240, 13);
      // Each row is a strip height / 8 tall. The image is raised by row * rowHeight so that row
      // lands in the 13 px clip at y 300. Example: row 3 with 13 px rows puts the strip's top at
      // 261.
      graphics.drawImage(this.menuImage, 120, 300 - (exitConfirmMode && menuIndex == 0 ? 7 : menuIndex) * (this.menuImage.getHeight() / 8), 17);
      graphics.setClip(0, 0, 240, 320);
      if (exitConfirmMode) {
         graphics.setColor(255, 0, 0);
         graphics.drawString("Да", 2, 312, 36);
         graphics.drawString("Назад", 236, 312, 40);
      }

      if (this.paused) {
         drawPauseOverlay(graphics);
      }

   }

   /**
    * Help text: one line per entry, spaced by the bold font height plus 2, over black.
    */
   private void drawHelpScreen(Graphics graphics) {
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(255, 255, 255);

      for(int i = 0; i < this.helpLines.length; ++i) {
         graphics.drawString(this.helpLines[i], 120, 5 + i * (this.boldFont.getHeight() + 2), 17);
         this.drawSoftKeys(graphics, null, "Назад", -1);
      }

   }

   /**
    * Credits text, one line per entry at 18 px spacing, with a back label.
    */
   private void drawCreditsScreen(Graphics graphics) {
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(255, 255, 255);

      for(int i = 0; i < this.creditsLines.length; ++i) {
         graphics.drawString(this.creditsLines[i], 120, 4 + i * 18, 17);
      }

      this.drawSoftKeys(graphics, null, "Назад", -1);
   }

   /**
    * Menu tick: keeps music playing, animates the title, runs the selection on the left soft key
    * or fire, moves the selection on left and right, and handles the right soft key for leaving
    * the in-game menu or unpausing.
    */
   private void updateMainMenu() {
      // Sound on and not paused makes every menu tick call resumeMusic.
      if (soundOn && !this.paused) {
         resumeMusic();
      }

      this.animateTitle();
      if (softLeftPressed || this.pressFire) {
         softLeftPressed = false;
         this.pressFire = false;
         if (this.paused) {
            return;
         }

         if (!exitConfirmMode) {
            switch (menuIndex) {
               // loadGame is used here to learn whether a save exists. If one does, the overwrite
               // prompt opens; if the player agrees, initGameObjects replaces the loaded level,
               // lives and score. Without a save, a new game starts and resetLevel routes it
               // through loading.
               case 0:
                  if (this.loadGame()) {
                     screenId = 12;
                     lastKey = 888;
                     return;
                  }

                  screenId = 2;
                  this.initGameObjects();
                  this.releaseMenuImages();
                  return;
               case 1:
                  // A found save has already set level, lives and score. The objects are rebuilt
                  // without initGameObjects so those values are kept, and resetLevel opens loading
                  // at the loaded level.
                  if (this.loadGame()) {
                     if (this.newGameFlag) {
                        screenId = 2;
                        this.initGameObjects();
                        this.releaseMenuImages();
                     }

                     System.out.println("Прочитано сохранения игры");
                     this.obstacleImagesA = new Image[10];
                     this.obstacleImagesB = new Image[10];
                     this.layerImages = new Image[10];
                     this.camera = new ViewportState();
                     this.backgroundLayers = new ViewportState[10];

                     for(int i = 0; i < this.backgroundLayers.length; ++i) {
                        this.backgroundLayers[i] = new ViewportState();
                     }

                     this.playerCar = new GameState();
                     this.obstacles = new Obstacle[4];

                     for(int i = 0; i < this.obstacles.length; ++i) {
                        this.obstacles[i] = new Obstacle();
                        this.obstacles[i].kind = 0;
                     }

                     this.resetLevel();
                     softRightPressed = false;
                     this.paused = false;
                     screenId = 3;
                     return;
                  }

                  System.out.println("Есть сохранения, начать новую игру");
                  screenId = 20;
                  return;
               // Visit-site and exit (case 6) stop the music first and set musicSuspended, so a no
               // on those prompts restarts it.
               case 2:
                  screenId = 80;
                  if (soundOn) {
                     musicSuspended = true;

                     try {
                        bgmPlayer.stop();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }

                  softLeftPressed = false;
                  lastKey = 888;
                  return;
               case 3:
                  screenId = 8;
                  this.subMenuIndex = 0;
                  return;
               case 4:
                  screenId = 9;
                  return;
               case 5:
                  screenId = 21;
                  softLeftPressed = false;
                  lastKey = 888;
                  return;
               case 6:
                  screenId = 82;
                  lastKey = 888;
                  if (soundOn) {
                     musicSuspended = true;

                     try {
                        bgmPlayer.stop();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }

                  return;
               default:
                  return;
            }
         }

         // In-game menu actions: row 0 asks about returning to the main menu, row 1 resumes, rows
         // 3 to 5 open help, credits and sound.
         switch (menuIndex) {
            case 0:
               screenId = 83;
               softLeftPressed = false;
               lastKey = 888;
               break;
            case 1:
               screenId = 2;
               this.releaseMenuImages();
               this.paused = false;
               return;
            case 2:
            default:
               break;
            case 3:
               screenId = 8;
               this.subMenuIndex = 0;
               return;
            case 4:
               screenId = 9;
               return;
            case 5:
               screenId = 21;
               softLeftPressed = false;
               lastKey = 888;
               return;
         }

         return;
      }

      // Left and right move one row, and each press is consumed so holding a key moves only once.
      if (this.pressLeft) {
         if (this.paused) {
            return;
         }

         this.pressLeft = false;
         if (exitConfirmMode) {
            // In-game wrap is modulo 6 and skips index 2. Example: left from 3 gives 2, which is
            // set to 1. Right from 1 gives 2, which is set to 3.
            --menuIndex;
            menuIndex = (menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
            menuY += 13;
            if (menuY > 179) {
               menuY = 114;
            }

            if (menuIndex == 2) {
               menuIndex = 1;
               return;
            }
         } else {
            // Main-menu wrap is modulo 7: left from 0 gives -1, which wraps to 6.
            --menuIndex;
            menuIndex = (menuIndex + this.menuItems.length) % this.menuItems.length;
            menuY += 13;
            if (menuY > 192) {
               menuY = 127;
               return;
            }
         }
      } else if (this.pressRight) {
         if (this.paused) {
            return;
         }

         this.pressRight = false;
         if (exitConfirmMode) {
            ++menuIndex;
            menuIndex = (menuIndex + this.menuItems.length - 1) % (this.menuItems.length - 1);
            menuY -= 13;
            if (menuIndex == 2) {
               menuIndex = 3;
            }

            if (menuY < 114) {
               menuY = 179;
               return;
            }
         } else {
            ++menuIndex;
            menuIndex = (menuIndex + this.menuItems.length) % this.menuItems.length;
            menuY -= 13;
            if (menuY < 127) {
               menuY = 192;
               return;
            }
         }
      } else if (softRightPressed) {
         if (exitConfirmMode) {
            if (this.paused) {
               softRightPressed = false;
               this.paused = !this.paused;
               screenId = 7;
               System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz");
               return;
            }

            screenId = 2;
            this.releaseMenuImages();
            this.paused = false;
            softRightPressed = false;
            return;
         }

         if (this.paused) {
            softRightPressed = false;
            this.paused = !this.paused;
            screenId = 7;
         }
      }

   }

   /**
    * Title animation: each of the first five offsets rises by 25 per tick from -176 until it is
    * clamped at 0, taking 8 ticks each. Once four have settled, titleSlide drops by 25 per tick to
    * 0.
    */
   private void animateTitle() {
      if (this.animTick++ == 1000) {
         this.animTick = 0;
      }

      if (this.loadStep < 5) {
         this.titleOffsets[this.loadStep] += 25;
         if (this.titleOffsets[this.loadStep] > 0) {
            this.titleOffsets[this.loadStep] = 0;
            ++this.loadStep;
         }
      }

      if (this.loadStep > 3) {
         this.titleSlide -= 25;
         if (this.titleSlide < 0) {
            this.titleSlide = 0;
         }
      }

   }

   /**
    * Screen 10: the right soft key or fire re-applies soundOn to bgmPlayer without changing it;
    * the left soft key returns to the menu.
    */
   private void updateSoundToggle() {
      if (!softRightPressed && !this.pressFire) {
         if (softLeftPressed) {
            softLeftPressed = false;
            screenId = 7;
         }

         return;
      }

      softRightPressed = false;
      this.pressFire = false;
      if (soundOn) {
         try {
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.start();
         } catch (Exception e) {
         }

         return;
      }

      try {
         bgmPlayer.stop();
      } catch (Exception e) {
      }

   }

   /**
    * Help screen: the left soft key cycles subMenuIndex through 0, 1 and 2; the right returns to
    * the menu.
    */
   private void updateHelpInput() {
      if (softLeftPressed) {
         softLeftPressed = false;
         if (this.subMenuIndex < 2) {
            ++this.subMenuIndex;
         } else {
            this.subMenuIndex = 0;
         }
      } else if (softRightPressed) {
         softRightPressed = false;
         screenId = 7;
      }

   }

   /**
    * Credits screen: the right soft key returns to the menu.
    */
   private static void updateAboutInput() {
      if (softRightPressed) {
         softRightPressed = false;
         screenId = 7;
      }

   }

   /**
    * Drops the menu images when play starts; drawMainMenu reloads them when the menu shows again.
    */
   private void releaseMenuImages() {
      this.titleImage = null;
      this.upSheet = null;
      this.arrowLeftImage = null;
      this.arrowRightImage = null;
      this.menuImage = null;
      System.gc();
   }

   /**
    * Places pickups far above the screen at fixed depths. Example: money 2 starts at y -300, so
    * scrolling 4 px per tick brings it to the top of the screen after 75 ticks. It re-rolls the
    * lane offsets, replacing those placeObstacles just set.
    */
   private void spawnPickups() {
      this.pickups[1].offsetX = 100;
      this.pickups[1].offsetY = -2088;
      this.pickups[1].visible = true;
      this.pickups[0].visible = false;
      this.laneOffsetC = this.random.nextInt() % 3 * 14;
      this.laneOffsetA = this.random.nextInt() % 2 * 14;
      this.laneOffsetB = this.random.nextInt() % 2 * 14;
      this.pickups[2].offsetX = this.laneOffsetA + this.roadLeftX;
      this.pickups[2].offsetY = -300;
      this.pickups[2].visible = true;
      this.pickups[3].offsetX = this.laneOffsetB + this.roadLeftX;
      this.pickups[3].offsetY = -1180;
      this.pickups[3].visible = true;
      this.pickups[4].offsetX = this.laneOffsetC + this.roadLeftX;
      this.pickups[4].offsetY = -2040;
      this.pickups[4].visible = true;
      this.pickups[5].offsetX = this.laneOffsetA + this.roadLeftX;
      this.pickups[5].offsetY = -3030;
      this.pickups[5].visible = true;
      this.pickups[6].offsetX = this.laneOffsetB + this.roadLeftX;
      this.pickups[6].offsetY = -3500;
      this.pickups[6].visible = true;
      this.pickups[7].offsetX = this.laneOffsetA + this.roadLeftX;
      this.pickups[7].offsetY = -4300;
      this.pickups[7].visible = true;
      this.pickups[8].offsetX = this.laneOffsetB + this.roadLeftX;
      this.pickups[8].offsetY = -5580;
      this.pickups[8].visible = true;
      this.pickups[9].offsetX = this.laneOffsetC + this.roadLeftX;
      this.pickups[9].offsetY = -6390;
      this.pickups[9].visible = true;
      this.pickups[10].offsetX = this.laneOffsetA + this.roadLeftX;
      this.pickups[10].offsetY = -7580;
      this.pickups[10].visible = true;
   }

   /**
    * On return to the screen, stale key flags are cleared. Music resumes unless the game or menu
    * is showing: the game stays paused from hideNotify, and the menu resumes music itself.
    */
   public final void showNotify() {
      softLeftPressed = false;
      softRightPressed = false;
      this.pressUp = false;
      this.pressDown = false;
      this.pressLeft = false;
      this.pressRight = false;
      this.pressFire = false;
      if (screenId != 2 && screenId != 7 && soundOn) {
         resumeMusic();
      }

   }

   /**
    * Called when the canvas is hidden: pauses play, clears keys and stops the background music.
    */
   public final void hideNotify() {
      this.paused = true;
      this.clearKeys();
      pauseMusic();
   }

   private void clearKeys() {
      softLeftPressed = false;
      softRightPressed = false;
      this.pressUp = false;
      this.pressDown = false;
      this.pressLeft = false;
      this.pressRight = false;
      this.pressFire = false;
   }

   /**
    * Stops bgmPlayer if it exists; a media error is ignored.
    */
   private static void pauseMusic() {
      if (bgmPlayer != null) {
         try {
            System.out.println("stopmusic");
            bgmPlayer.stop();
         } catch (MediaException e) {
         }
      }

   }

   /**
    * Restarts bgmPlayer with a loop count of 255, rather than the endless -1 used elsewhere;
    * errors are ignored.
    */
   private static void resumeMusic() {
      if (bgmPlayer != null) {
         try {
            System.out.println("startmusic");
            bgmPlayer.setLoopCount(255);
            bgmPlayer.start();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Builds bgmPlayer from /res/1.mid as MIDI and prefetches it. On a media or I/O error it stays
    * null, and pauseMusic and resumeMusic check for that.
    */
   private void loadBackgroundMusic() {
      try {
         System.out.println("load");
         this.midiStream = this.getClass().getResourceAsStream("/res/1.mid");
         bgmPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
         bgmPlayer.prefetch();
         bgmPlayer.realize();
      } catch (MediaException e) {
         System.out.println(e.toString());
      } catch (IOException e) {
         System.out.println("2");
      }

   }

   /**
    * Black screen with a centred title; updateGameOver moves to the menu.
    */
   private void drawGameOver(Graphics graphics) {
      clearScreen(graphics);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0, 125, 255);
      graphics.drawString("Игра Окончена!", this.getWidth() / 2, 55, 17);
   }

   /**
    * Two 8x13 clip windows sit just outside a centred span of the given width. The left one shows
    * the sheet's first cell. The right one draws the sheet 8 px left of its window, so columns 8
    * to 15 show. Example: x 120 and width 90 put the arrows at 67 and 165.
    */
   private void drawArrows(int x, int y, int width, Graphics graphics) {
      graphics.setClip(x - 8 - (width >> 1), y, 8, 13);
      graphics.drawImage(this.upSheet, x - 8 - (width >> 1), y, 0);
      graphics.setClip(x + (width >> 1), y, 8, 13);
      graphics.drawImage(this.upSheet, x - 8 + (width >> 1), y, 0);
   }

   /**
    * Draws optional labels on the bottom row. The right label's width is estimated as its length
    * times a fixed wide character's width, plus a 15 px margin.
    */
   private void drawSoftKeys(Graphics graphics, String left, String right, int color) {
      graphics.setColor(color);
      if (left != null) {
         graphics.drawString(left, 2, 320, 36);
      }

      if (right != null) {
         graphics.drawString(right, 240 - right.length() * this.boldFont.charWidth('\u554a') - 15, 320, 36);
      }

   }

   /**
    * Stores the record as three big-endian ints: level, lives, score (12 bytes). The first record
    * added to an RMS store gets ID 1, so setRecord(1, ...) overwrites that single saved record.
    */
   private boolean saveGame() {
      byte[] data = null;

      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(stream);
         out.writeInt(this.level);
         out.writeInt(this.lives);
         out.writeInt(score);
         data = stream.toByteArray();
         stream.close();
         out.close();
      } catch (Exception e) {
      }

      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("ARPG1", true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         // A failed write, such as a full store, is not reported as saved, and the store is
         // closed so that the overwrite prompt can still delete it.
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception closeError) {
         }
         return false;
      }

      System.out.println("Успех");
      return true;
   }

   /**
    * Opening with create true makes an empty store if none exists, and an empty store returns
    * false. On success, level becomes the saved level plus one and lives and score are taken as
    * saved; any read error returns false.
    */
   private boolean loadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("ARPG1", true);
         if (store.getNumRecords() <= 0) {
            store.closeRecordStore();
            return false;
         }

         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         ByteArrayInputStream stream = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(stream);
         this.level = in.readInt() + 1;
         this.lives = in.readInt();
         score = in.readInt();
         in.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Overwrite prompt (12), drawn and answered in paint through currentGraphics. The left soft key
    * deletes the store and starts a new game; the right returns to the main menu.
    */
   private void drawOverwritePrompt() {
      this.currentGraphics.setColor(0);
      this.currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
      this.currentGraphics.setColor(16777215);
      this.currentGraphics.setFont(defaultFont);
      this.currentGraphics.drawString("Уже сохранено", screenWidth >> 1, 2, 17);
      this.currentGraphics.drawString("Игры, будь то открытые", screenWidth >> 1, 22, 17);
      this.currentGraphics.drawString("Начать новую игру?", screenWidth >> 1, 42, 17);
      this.currentGraphics.drawString("Да", 5, 315, 36);
      this.currentGraphics.drawString("Нет", 235, 315, 40);
      if (lastKey == leftSoftKey) {
         // Delete failures, including a missing store, are ignored, and the new game starts
         // anyway.
         try {
            RecordStore.deleteRecordStore("ARPG1");
         } catch (RecordStoreNotFoundException e) {
         } catch (RecordStoreException e) {
         }

         // The game objects are rebuilt under the canvas lock, so the run loop's updateState
         // cannot see them half-built.
         synchronized (this) {
            screenId = 2;
            this.initGameObjects();
            this.releaseMenuImages();
            this.newGameFlag = true;
         }
      }

      if (lastKey == rightSoftKey) {
         exitConfirmMode = false;
         menuIndex = 0;
         screenId = 7;
         lastKey = 888;
         softLeftPressed = false;
      }

   }

   static {
      // Soft keys are taken as codes -6 (left) and -7 (right). The static initializer runs before
      // any constructor, so segmentLength and mediaTypes are ready when the intro script is built.
      defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      leftSoftKey = -6;
      rightSoftKey = -7;
      segmentLength = 40;
      scriptIndex = 0;
      mediaTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
      currentTrack = "";
   }
}
