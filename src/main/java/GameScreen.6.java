/*
 * Holds the shared static state of the game canvas and the per-frame drawing that reads it.
 * releaseResources tears a level down. startShake and updateShake move the Graphics origin through
 * translateOrigin, and the clip helpers subtract that origin so clip rectangles stay fixed on
 * screen. renderFrame draws the screen in one of three ways: a boss intro through drawIntro, a
 * full-screen message through drawMessage, or the HUD. In the HUD path, dirty bits in dirtyFlags2
 * are spread across six frames. updateBrightness derives a brightness value from the player's
 * progress between two score thresholds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so all code in the class reads and writes one shared copy of the game
 * state, whatever instance is running.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   /**
    * Thirty-one ascending score thresholds. They run from 0 to 8000, then in steps of 20000 up to
    * 300000, then in steps of 50000 up to 1000000.
    */
   static final int[] scoreLevels = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
         240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
         800000, 850000, 900000, 950000, 1000000};
   static final int[][] paramTable;
   static final int paramCount;
   static final int[][] offsetTable;
   static final int[] valueTable;
   /**
    * The single Graphics every helper draws into; translateOrigin accumulates its translation.
    */
   static Graphics graphics;
   static long frameStartTime;
   static byte[] inputBuffer;
   static byte[] outputBuffer;
   static byte[] tempBuffer;
   static boolean gameOver;
   static long startTime;
   static long lastFrameTime;
   static boolean paused;
   static int frameCounter;
   static int tickCount;
   static long pauseTime;
   public static boolean inputActive;
   static int gameState;
   static boolean forceRedraw;
   static int frameDelta;
   static byte[] configBytes;
   static int gameMode;
   static int[] rankThresholds;
   static boolean hasBonusA;
   static int comboCount;
   static int bonusPoints;
   static int bonus;
   static int nextEventTick;
   static int textWidth;
   /**
    * Bitmask of HUD parts waiting to be redrawn; renderFrame sets bits when a full redraw is
    * forced and clears each bit once its part is drawn.
    */
   static int dirtyFlags2;
   static int animFrame;
   static int animLimit;
   static int bgAlpha;
   static int bgTint;
   static int brightness;
   static int brightnessBase;
   static Image bannerImage;
   static Sprite[] sprites;
   static byte[][] frameMasks;
   static Image[][] tileImages;
   static int[][] frameData;
   static int fadeAlpha;
   static Image backBuffer2;
   static Graphics backGraphics;
   static int[] cellX;
   static int[] cellY;
   static boolean[] cellVisible;
   static int messageLines;
   static Sprite[] uiSprites;
   static Sprite bossSprite;
   static Sprite enemySprite;
   static int chargeLevel;
   static boolean bannerShown2;
   static int[] hudMetrics;
   static Image backgroundImage;
   static Image logoImage;
   static int colorTop;
   static Image[][] fontImages;
   static int bgColor;
   static short[] tileHeights;
   static int[] groundTable;
   static int[] frameDelays;
   static byte[] frameOrder;
   static int dataOffset;
   static byte[] compressed;
   static short[][][] animFrames2;
   static short[][] frameBoxes;
   static int[] decorWidths;
   static int[][] decorColors;
   static byte[] decorFlags;
   static short[][] layerA;
   static short[][] layerB;
   static int[] bonusData;
   static int[] heightTable;
   static byte[] hotspotKinds;
   static short[] hotspotIds;
   static short[] cellFlags;
   static byte[] cellAttributes;
   static int[] laneCounts;
   static int[] laneStarts;
   static int[] laneEnds;
   static int[] laneWidths;
   static int[] laneHeights;
   static int[] laneOffsetsX;
   static int[] laneOffsetsY;
   static int[] laneTimers;
   static int[] clipBottom;
   static int[] clipLeft;
   static int[] clipRight;
   static short[] edgeX;
   static Actor[][] effectSprites;
   static short[] edgeY;
   static Actor[][] drawQueue;
   static int[] enemyX;
   static int[] enemyY;
   static int[] enemyState;
   static int[] frameFlags;
   static short[] bonusTable;
   static short[] bonusMeta;
   static int[] cameraXTable;
   static int[] cameraYTable;
   static int[] cameraZTable;
   static Actor player;
   static Actor ballSprite;
   static Actor bossActor;
   static Actor ballObject;
   static Actor alarmTrack;
   static Actor effectSprite;
   static Actor[] actorArray;
   static int actorLimit;
   static int eventCount;
   static int reportScore;
   static int chainCount2;
   static String nameText;
   static int messageTimer;
   static long bonusScore;
   static int introTimer;
   static int overlayTimer;
   static boolean bossAlive;
   static int cameraLimit;
   static int maxCount;
   static int animFrame2;
   static final byte[] messageBytes2;
   static int numberStart;
   static int numberEnd;
   static int shakeDuration;
   /**
    * Time left in the current shake, decremented by elapsed time in updateShake; zero or below
    * means no shake is running.
    */
   static int shakeRemaining;
   static int shakeX;
   static int shakeY;
   /**
    * Sign (+1 or -1) of the next shake offset, flipped on every update so the screen jitters back
    * and forth.
    */
   static int shakeDir;
   static int shakeStrength;
   /**
    * Total translation currently applied to graphics; translateOrigin keeps these two equal to it
    * so the next call can apply only the difference.
    */
   static int cameraX2;
   static int cameraY;
   static int[] rankIndex;

   /**
    * Drops the level's references so the garbage collector can reclaim them, then asks for a
    * collection. It releases Resources groups, banks and packs, including pack 2 + configBytes[5],
    * so configBytes must still be set. Actors get release() before their field is nulled. Only the
    * sprite for the current stage is kept.
    */
   private static void releaseResources() throws Exception {
      hudMetrics = null;
      bannerImage = null;
      Resources.releaseGroup(0);
      Resources.releaseBank(0);
      Resources.releasePack(2 + configBytes[5]);
      Resources.releasePack(5);
      Resources.releasePack(6);
      Resources.releasePack(7);
      Resources.releasePack(8);
      laneCounts = null;
      laneStarts = null;
      laneEnds = null;
      laneWidths = null;
      laneHeights = null;
      laneOffsetsX = null;
      laneOffsetsY = null;
      laneTimers = null;
      clipBottom = null;
      clipLeft = null;
      clipRight = null;
      edgeX = null;
      edgeY = null;
      rankIndex = null;
      int index;
      // Inner rows are nulled before the outer array, so no other reference to the outer array can
      // keep the rows alive.
      if(effectSprites != null) {
         for(index = 0; index < effectSprites.length; ++index) {
            effectSprites[index] = null;
         }

         effectSprites = (Actor[][])null;
      }

      if(drawQueue != null) {
         for(index = 0; index < drawQueue.length; ++index) {
            drawQueue[index] = null;
         }

         drawQueue = (Actor[][])null;
      }

      enemyX = null;
      enemyY = null;
      enemyState = null;
      backgroundImage = null;
      logoImage = null;
      groundTable = null;
      frameDelays = null;
      frameOrder = null;
      frameFlags = null;
      bonusTable = null;
      bonusMeta = null;
      bonusData = null;
      heightTable = null;
      tileHeights = null;
      if(layerA != null) {
         for(index = 0; index < layerA.length; ++index) {
            layerA[index] = null;
         }

         layerA = (short[][])null;
      }

      if(layerB != null) {
         for(index = 0; index < layerB.length; ++index) {
            layerB[index] = null;
         }

         layerB = (short[][])null;
      }

      hotspotKinds = null;
      hotspotIds = null;
      cellFlags = null;
      cellAttributes = null;
      if(fontImages != null) {
         for(index = 0; index < fontImages.length; ++index) {
            if(fontImages[index] != null) {
               for(int inner = 0; inner < fontImages[index].length; ++inner) {
                  fontImages[index][inner] = null;
               }
            }

            fontImages[index] = null;
         }

         fontImages = (Image[][])null;
      }

      compressed = null;
      frameBoxes = (short[][])null;
      if(animFrames2 != null) {
         for(index = 0; index < animFrames2.length; ++index) {
            if(animFrames2[index] != null) {
               for(int inner = 0; inner < animFrames2[index].length; ++inner) {
                  animFrames2[index][inner] = null;
               }

               animFrames2[index] = (short[][])null;
            }
         }

         animFrames2 = (short[][][])null;
      }

      cameraXTable = null;
      cameraYTable = null;
      cameraZTable = null;
      Actor.pathX = null;
      Actor.pathY = null;
      Actor.pathZ = null;
      Actor.scaleTable = null;
      Actor.angleTable = null;
      Actor.depthTable = null;
      Actor.sortOrder = null;
      bossSprite = null;
      enemySprite = null;
      // Each actor is released before its reference is dropped, so whatever release() frees is not
      // left behind.
      if(player != null) {
         player.release();
         player = null;
      }

      if(effectSprite != null) {
         effectSprite.release();
         effectSprite = null;
      }

      if(ballObject != null) {
         ballObject.release();
         ballObject = null;
      }

      if(bossActor != null) {
         bossActor.release();
         bossActor = null;
      }

      if(ballSprite != null) {
         ballSprite.release();
         ballSprite = null;
      }

      if(alarmTrack != null) {
         alarmTrack.release();
         alarmTrack = null;
      }

      if(actorArray != null) {
         for(index = 0; index < actorArray.length; ++index) {
            if(actorArray[index] != null) {
               actorArray[index].release();
               actorArray[index] = null;
            }
         }

         actorArray = null;
      }

      if(Actor.animTables != null) {
         for(index = 0; index < Actor.animTables.length; ++index) {
            Actor.animTables[index] = null;
         }

         Actor.animTables = (int[][])null;
      }

      cellX = null;
      cellY = null;
      cellVisible = null;
      if(frameMasks != null) {
         for(index = 0; index < frameMasks.length; ++index) {
            frameMasks[index] = null;
         }

         frameMasks = (byte[][])null;
      }

      if(tileImages != null) {
         for(index = 0; index < tileImages.length; ++index) {
            tileImages[index] = null;
         }

         tileImages = (Image[][])null;
      }

      if(frameData != null) {
         for(index = 0; index < frameData.length; ++index) {
            frameData[index] = null;
         }

         frameData = (int[][])null;
      }

      backBuffer2 = null;
      backGraphics = null;
      Actor.spriteCache = null;
      Actor.imageCache = null;
      Resources.clearCache();
      // A negative stage byte falls back to stage 1; for example configBytes[4] == -1 keeps sprite
      // GameData.stageInfo[1][1].
      byte stage = configBytes[4] < 0?(byte)1:configBytes[4];
      int keptSprite = GameData.stageInfo[stage][1];

      // Release every sprite except the one the current stage still shows.
      for(int spriteIndex = 0; spriteIndex < 51; ++spriteIndex) {
         // Sprite slots are 0 to 50, so all 51 are visited and only keptSprite survives.
         if(spriteIndex != keptSprite) {
            releaseSprite(spriteIndex);
         }
      }

      decorWidths = null;
      decorFlags = null;
      decorColors = (int[][])null;
      Actor.frameBytes = (byte[][])null;
      // Level state is reset after every reference is dropped and before System.gc(), so the
      // collection can see all the freed data.
      resetLevelState();
      System.gc();
   }

   /**
    * A new shake replaces a running one only when none is active or its strength is at least the
    * current one. With strength 3 running, a request of strength 2 is ignored, while strength 3
    * restarts the shake. shakeDir is reset to 1 so each shake begins on the positive side.
    */
   static void startShake(int duration, int dx, int dy, int strength) {
      if(shakeRemaining <= 0 || shakeStrength <= strength) {
         shakeDuration = duration;
         shakeX = dx;
         shakeY = dy;
         shakeStrength = strength;
         shakeDir = 1;
         shakeRemaining = duration;
      }
   }

   /**
    * Ends any shake at once and puts the origin back to zero so drawing is not left offset.
    */
   private static void resetShake() {
      shakeRemaining = 0;
      translateOrigin(0, 0);
   }

   /**
    * Does nothing while the banner message or the boss intro is shown. The offset fades linearly
    * with the time left, in 4.12 fixed point. Example: duration 400, remaining 200, strength 4
    * gives (800 << 12) / 400 = 8192, which is 2.0. With dx 3 that is (3 * 8192 >> 12) = 6 pixels,
    * alternating +6 and -6 on each call.
    */
   private static void updateShake(int elapsed) throws Exception {
      if(!bannerShown2 && !bossAlive) {
         if(shakeRemaining > 0) {
            int amount = (shakeRemaining * shakeStrength << 12) / shakeDuration;
            translateOrigin((shakeX * amount >> 12) * shakeDir, (shakeY * amount >> 12) * shakeDir);
            shakeDir = -shakeDir;
            shakeRemaining -= elapsed;
            // Once time runs out the origin is reset, so the last alternating offset does not stay
            // on screen.
            if(shakeRemaining <= 0) {
               translateOrigin(0, 0);
            }
         }

      }
   }

   /**
    * Graphics.translate adds to the current translation, so only the difference from the stored
    * offset is applied. Example: from (6, 0), translateOrigin(-6, 0) calls translate(-12, 0) and
    * stores (-6, 0).
    */
   private static void translateOrigin(int x, int y) {
      graphics.translate(x - cameraX2, y - cameraY);
      cameraX2 = x;
      cameraY = y;
   }

   /**
    * Clips to the play area between the top HUD band (rows 0 to 53) and the bottom band that
    * starts at row 229.
    */
   private static void setFullClip() {
      setClip(0, 54, 240, 175);
   }

   /**
    * Graphics clip coordinates are in translated space, so subtracting the current origin keeps
    * the rectangle fixed on screen while the view shakes.
    */
   private static void setClip(int x, int y, int width, int height) {
      graphics.setClip(x - cameraX2, y - cameraY, width, height);
   }

   /**
    * Like setClip, but it intersects with the existing clip instead of replacing it.
    */
   private static void clipRect(int x, int y, int width, int height) {
      graphics.clipRect(x - cameraX2, y - cameraY, width, height);
   }

   private static void drawStatusBar() {
      enemySprite.draw(graphics, 2, 18, 70, 0);
   }

   /**
    * Starts from a zero origin, then draws in this order: the stage-0 intro text and sprite, the
    * overlay, and one of three screens. The boss intro comes first, then the banner message, then
    * the HUD. It ends with the results table when player.stateId is -1.
    */
   private static void renderFrame() throws Exception {
      translateOrigin(0, 0);
      if(introTimer < 3276 && configBytes[4] == 0) {
         if(animFrame < animLimit) {
            uiSprites[3].frame = 0;
            drawWrappedString(wrapText(Resources.getText(94), 3, 160), 3, 240 >> 1, 150, 17);
         }

         // The intro sprite slides down as introTimer grows: 140 at 0, and 140 + 100 * 3275 / 3276
         // = 239 on the last intro frame.
         int introY = 140 + 100 * introTimer / 3276;
         sprites[GameData.stageInfo[0][1]].draw(graphics, 0, introY, 260, 0);
      }

      if(overlayTimer > 0) {
         bossSprite.draw(graphics, 20, 120, 130, 0);
      }

      if(bossAlive) {
         drawIntro();
         drawHeader();
      } else if(bannerShown2) {
         setClip(0, 0, 240, 260);
         drawMessage(Resources.getTextBytes(nextEventTick), 232, 17);
         bgTint = 4096;
         bgAlpha = 0;
      } else {
         // Each frame redraws only the HUD parts whose bit is in phaseMask; bit 64 forces all of them.
         int phaseMask = 1 << frameCounter % 6;
         // The whole 240x260 screen is the clip for the HUD; the first redraw steps below rely on
         // it.
         setClip(0, 0, 240, 260);
         // A forced redraw repaints both HUD bands and sets the dirty bits for this mode. Bit 64
         // is added to phaseMask, so every group draws in this single frame.
         if(forceRedraw) {
            bgTint = 4096;
            bgAlpha = 0;
            phaseMask |= 64;
            graphics.setColor(colorTop);
            fillArea(0, 0, 240, 54);
            graphics.setColor(bgColor);
            fillArea(0, 229, 240, 31);
            if(gameMode == 0 || gameMode == 1) {
               uiSprites[3].frame = 0;
               uiSprites[3].draw(graphics, 134, 132, 15, 0);
            }

            drawHeader();
            if(gameMode != 3 && gameMode != 2) {
               // 65784 sets bits 8, 16, 32, 64, 128 and 65536. Modes 2 and 3 use 80072 instead,
               // which swaps 16 and 32 for the timing rows 2048, 4096 and 8192.
               dirtyFlags2 |= 65784;
            } else {
               dirtyFlags2 |= 80072;
            }

            // Only modes 0 and 1, and any mode outside 0 to 5, get the combo bar (bit 4).
            if(gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
               dirtyFlags2 |= 4;
            }

            if(bonus > 0 && gameMode != 3 && gameMode != 2) {
               dirtyFlags2 |= 1;
            }

            if((dirtyFlags2 & 16) != 0) {
               uiSprites[3].frame = 0;
               drawString("/", 3, 34, 3, 17);
            }

            uiSprites[3].frame = 0;
            int labelX;
            int countX;
            // Modes 2 and 3 move the level label and the "/max" counter to the left edge; the
            // level digits below use the same x shift.
            if(gameMode != 2 && gameMode != 3) {
               labelX = 60;
               countX = 69;
            } else {
               labelX = 3;
               countX = 9;
            }

            drawLabel(23, 3, labelX, 5, 20);
            drawString((new StringBuffer()).append("/").append(maxCount).toString(), 3, countX, 20, 20);
         }

         if(dirtyFlags2 != 0) {
            graphics.setColor(colorTop);
            // 66 is 64 | 2, so this group draws on phase 1 of six or on a forced frame. The same
            // pattern applies to 68, 72, 80, 65 and 96 below. Writing dirtyFlags2 &= -(b + 1)
            // clears only bit b, because -(b + 1) equals ~b.
            if((phaseMask & 66) != 0) {
               if((dirtyFlags2 & 2) != 0) {
                  uiSprites[3].frame = 0;
                  uiSprites[3].draw(graphics, 134, 132, 15, 0);
                  dirtyFlags2 &= -3;
               }

               if((dirtyFlags2 & 4) != 0) {
                  int barWidth;
                  // The bar width scales comboCount out of 250 onto 104 pixels, so 125 gives 52
                  // and 250 gives the full 104. The clip shows that many columns of frame 1 over
                  // frame 0.
                  if((barWidth = comboCount * 104 / 250) > 0) {
                     setClip(132, 0, barWidth, 54);
                     uiSprites[3].frame = 1;
                     uiSprites[3].draw(graphics, 134, 132, 15, 0);
                     setClip(0, 0, 240, 260);
                     uiSprites[3].frame = 0;
                  }

                  dirtyFlags2 &= -5;
               }
            }

            if((dirtyFlags2 & 8) != 0 && (phaseMask & 68) != 0) {
               // The level shown is clamped to at least 1 and at most maxCount; levelNum 0 shows
               // as 1.
               int level = Math.min(Math.max(player.levelNum, 1), maxCount);
               uiSprites[3].frame = 0;
               int levelX = 69;
               if(gameMode == 3 || gameMode == 2) {
                  levelX = 9;
               }

               // A 7x9 box just left of levelX is erased first so a shorter number leaves no old
               // digits behind.
               fillArea(levelX - 7, 20, 7, 9);
               drawString((new StringBuffer()).append("").append(level).toString(), 3, levelX, 20, 24);
               dirtyFlags2 &= -9;
            }

            // In mode 1 the icon follows chargeLevel. In other modes it uses actorLimit + 1, drawn
            // with frame 1 while actorLimit is below 3.
            if(gameMode != 3 && gameMode != 2 && (dirtyFlags2 & 16) != 0 && (phaseMask & 72) != 0) {
               fillArea(1, 3, 30, 29);
               int slot;
               if(gameMode == 1) {
                  slot = chargeLevel;
                  uiSprites[3].frame = 0;
               } else {
                  slot = actorLimit + 1;
                  if(actorLimit < 3) {
                     uiSprites[3].frame = 1;
                  } else {
                     uiSprites[3].frame = 0;
                  }
               }

               uiSprites[3].draw(graphics, 135 + slot, 1, 3, 0);
               dirtyFlags2 &= -17;
            }

            // The rank is shown one-based. Mode 1 prints rankThresholds[0] and other modes print
            // dataOffset + 1, so a dataOffset of 0 shows "1".
            if(gameMode != 3 && gameMode != 2 && (dirtyFlags2 & 32) != 0 && (phaseMask & 72) != 0) {
               int rank;
               if(gameMode == 1) {
                  rank = rankThresholds[0] - 1;
               } else {
                  rank = dataOffset;
               }

               fillArea(39, 3, 12, 9);
               uiSprites[3].frame = 0;
               drawString((new StringBuffer()).append("").append(rank + 1).toString(), 3, 39, 3, 20);
               dirtyFlags2 &= -33;
            }

            if((dirtyFlags2 & 64) != 0 && (phaseMask & 80) != 0) {
               fillArea(168, 0, 70, 12);
               uiSprites[3].frame = 1;
               drawNumber(bonusPoints, 108, 0, 3, 238, 0, 24);
               dirtyFlags2 &= -65;
               uiSprites[3].frame = 0;
            }

            if((dirtyFlags2 & 512) != 0) {
               dirtyFlags2 &= -513;
            }

            if((dirtyFlags2 & 1024) != 0) {
               fillArea(0, 33, 30, 21);
               dirtyFlags2 &= -1025;
            }

            if((phaseMask & 65) != 0) {
               if((dirtyFlags2 & 128) != 0) {
                  int areaX = 30;
                  if(gameMode == 4 || gameMode == 5) {
                     areaX = 0;
                  }

                  // The width stretches the fill to the right edge: 210 pixels from x 30, or the
                  // full 240 from x 0 in modes 4 and 5.
                  fillArea(areaX, 33, 210 + 30 - areaX, 21);
                  dirtyFlags2 &= -129;
               }

               if((dirtyFlags2 & 1) != 0) {
                  // A nextEventTick of -1 means no message; bit 1 is still cleared below.
                  if(nextEventTick != -1) {
                     String message = Resources.getText(nextEventTick);
                     uiSprites[3].setText(message, 0, message.length());
                     int messageWidth = Sprite.width;
                     // The message is centred on x 120 using the width measured by setText.
                     // Outside modes 4 and 5 it is kept right of x 30, the column cleared by bit
                     // 1024.
                     int messageX = 120 - (messageWidth >> 1);
                     if(gameMode != 4 && gameMode != 5 && messageX < 30) {
                        messageX = 30;
                     }

                     // Message 88 carries a number after it. It is textWidth, scaled by 1000/914
                     // when hasBonusA is false (914 becomes 1000), and formatted with text 106 or
                     // 107. The message moves left by half the number's width so both together
                     // stay centred.
                     if(nextEventTick == 88) {
                        int value = textWidth;
                        if(!hasBonusA) {
                           value = value * 1000 / 914;
                        }

                        formatNumber(value, hasBonusA?106:107, 0);
                        uiSprites[3].setText(new String(messageBytes2, "UTF-8"), numberStart, numberEnd);
                        messageX -= Sprite.width >> 1;
                        // The byte range is limited to the formatted number while it is drawn,
                        // then set back to -1 before any other text is drawn.
                        Sprite.clipStart = numberStart;
                        Sprite.clipEnd = numberEnd;
                        drawBytes(messageBytes2, 3, messageX + messageWidth, 38, 20);
                        Sprite.clipStart = -1;
                        Sprite.clipEnd = -1;
                     }

                     drawLabel(nextEventTick, 3, messageX, 38, 20);
                     if(nextEventTick != 88) {
                        Math.min(messageLines, 3);
                     }
                  }

                  dirtyFlags2 &= -2;
               }
            }

            // The timing rows are drawn only while the player is not in the -1 state that shows
            // the results table.
            if(player.stateId != -1) {
               if((dirtyFlags2 & 2048) != 0) {
                  if(gameMode == 3) {
                     // Mode 3 reads rankThresholds from index 0 up, with place capped at 2. Mode 2
                     // reads from index 2 down with place = actorLimit - 1, held at 0 when
                     // actorLimit is 0. For example, actorLimit 1 shows rankThresholds[2].
                     int place = actorLimit;
                     if(place > 2) {
                        place = 2;
                     }

                     uiSprites[3].frame = 2;
                     drawLabel(66 + place, 3, 120, 5, 17);
                     drawString(formatTime((long)rankThresholds[0 + place], 11), 3, 120, 22, 17);
                  } else if(gameMode == 2) {
                     int place = actorLimit > 0?actorLimit - 1:actorLimit;
                     if(place > 2) {
                        place = 2;
                     }

                     uiSprites[3].frame = 2;
                     drawLabel(66 + place, 3, 120, 5, 17);
                     drawString(formatTime((long)rankThresholds[2 - place], 11), 3, 120, 22, 17);
                  }

                  dirtyFlags2 &= -2049;
               }

               if((dirtyFlags2 & 4096) != 0) {
                  uiSprites[3].frame = 3;
                  if(gameMode == 3) {
                     drawLabel(47, 3, 120, 40, 17);
                     uiSprites[3].frame = 2;
                     drawLabel(69, 3, 235, 40, 24);
                  } else if(gameMode == 2) {
                     drawLabel(48, 3, 120, 40, 17);
                  }

                  uiSprites[3].frame = 3;
                  // eventCount is shown as a time through formatTime with the same 11 used for the
                  // rank times.
                  drawString(formatTime((long)eventCount, 11), 3, 120, 58, 17);
               }

               if((dirtyFlags2 & 8192) != 0) {
                  if(gameMode == 3) {
                     if(bonusScore > 0L) {
                        drawString((new StringBuffer()).append("+").append(bonusScore).append(".0 S").toString(), 3, 235, 58, 24);
                     } else {
                        drawString("0.0 S", 3, 235, 58, 24);
                     }
                  } else if(gameMode == 2) {
                     if(chainCount2 > 0) {
                        uiSprites[3].frame = 0;
                        drawString((new StringBuffer()).append("").append(reportScore).toString(), 3, 120, 80, 17);
                     }

                     // The name stays on screen while messageTimer is positive and drops by one on
                     // each frame that draws this group.
                     if(nameText != null && messageTimer > 0) {
                        uiSprites[3].frame = 1;
                        drawString(nameText, 3, 120, 120, 17);
                        --messageTimer;
                     }
                  }
               }
            }

            if((dirtyFlags2 & 65536) != 0 && (phaseMask & 96) != 0) {
               drawSpeedometer();
               dirtyFlags2 &= -65537;
            }
         }

         // The status bar and the gauge are drawn on every HUD frame, outside the six-phase
         // schedule.
         drawStatusBar();
         drawGauge();
         setClip(0, 0, 240, 260);
         // At the full combo of 250, the bar blinks in states 47, 48, 49 and 51, using bit 3 of
         // animFrame2. Values 0 to 7 show frame 0 and 8 to 15 show frame 1.
         if((gameMode == 0 || gameMode == 1) && comboCount == 250) {
            if(gameState == 47 || gameState == 48 || gameState == 49 || gameState == 51) {
               uiSprites[3].frame = (animFrame2 >> 3 & 1) == 0?0:1;
            }

            uiSprites[3].draw(graphics, 134, 132, 15, 0);
         }

         uiSprites[3].frame = 0;
         // fadeAlpha counts down by frameDelta each frame, and the logo is drawn while it stays
         // positive.
         if(fadeAlpha > 0) {
            fadeAlpha -= frameDelta;
            drawLogo(25, 84);
         }
      }

      // The results header is drawn for every mode, then three rows at y 70, 85 and 100. Mode 1
      // shows scores from index 2 down, mode 2 shows times from index 2 down, and mode 3 shows
      // times from index 0 up. Other modes print empty text beside the labels.
      if(player.stateId == -1) {
         uiSprites[3].frame = 0;
         drawLabel(49, 3, 120, 40, 17);
         int rowY = 70;
         String rowText = "";
         // Mode 4 stops after the header and leaves uiSprites[3] on frame 1.
         if(gameMode == 4) {
            uiSprites[3].frame = 1;
            return;
         }

         for(int row = 0; row < 3; ++row) {
            uiSprites[3].frame = 1;
            drawLabel(66 + row, 3, 110, rowY, 24);
            if(gameMode == 1) {
               rowText = (new StringBuffer()).append("").append(rankThresholds[2 - row]).append(" ").toString();
            } else if(gameMode == 2) {
               rowText = formatTime((long)rankThresholds[2 - row], 11);
            } else if(gameMode == 3) {
               rowText = formatTime((long)rankThresholds[0 + row], 11);
            }

            drawString(rowText, 3, 130, rowY, 20);
            rowY += 15;
         }
      }
   }

   /**
    * Starts from 1024 and adds the player's progress through the current section, scaled so that
    * 100% adds 512. The addition is clamped to 0 to 768. Example: thresholds 1000 and 3000 with
    * score 2000 give 1000 * 512 / 2000 = 256, so brightness is 1280. The two thresholds must
    * differ and Actor.currentSection must be at least 1.
    */
   private static void updateBrightness(int elapsed) {
      brightness = 1024;
      int start = player.thresholds[Actor.currentSection - 1];
      int end = player.thresholds[Actor.currentSection];
      int progress;
      if((progress = (player.scoreValue - start) * 512 / (end - start)) > 768) {
         progress = 768;
      } else if(progress < 0) {
         progress = 0;
      }

      brightness += progress;
      // When the score changed, the value is blended from brightnessBase toward (brightness &
      // 2047) by min(elapsed * 5, 4096) / 4096. Bit 4 of animFrame2 then adds 16 to make a
      // flicker.
      if(player.scoreValue != player.prevScore) {
         brightness = brightnessBase + (Math.min(Math.max(elapsed * 5, 0), 4096) * ((brightness & 2047) - brightnessBase) >> 12);
         brightness += animFrame2 & 16;
      }

   }

   /**
    * Animates the boss intro from elapsed = 14336 - cameraLimit. Over the first 2048 units, the
    * black bars grow to 40 pixels at the top and 35 at the bottom; elapsed 1024 gives 20 and 17.
    * From 2048 to 3686, the line grows to 169 pixels and sprite 28 is revealed.
    */
   private static void drawIntro() {
      int offsetX = 0;
      int offsetY = 0;
      int lineLength = 0;
      int elapsed = 14336 - cameraLimit;
      setClip(0, 0, 240, 260);
      int topBar;
      int bottomBar;
      if(elapsed < 2048) {
         topBar = 40 * elapsed / 2048;
         bottomBar = 35 * elapsed / 2048;
      } else {
         topBar = 40;
         bottomBar = 35;
         if(elapsed < 3686) {
            lineLength = 169 * (elapsed - 2048) / 1638;
         } else {
            lineLength = 169;
         }
      }

      byte stage;
      // Only stage 1 shows text 95 and its stage sprite during the intro.
      if((stage = configBytes[4]) == 1) {
         uiSprites[3].frame = 0;
         drawWrappedString(wrapText(Resources.getText(95), 3, 160), 3, 240 >> 1, 60, 17);
         sprites[GameData.stageInfo[stage][1]].draw(graphics, 0, -20, 260, 0);
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, topBar);
      graphics.fillRect(0, 260 - bottomBar, 240, 260);
      sprites[28].draw(graphics, 0, 0, topBar - 40, 0);
      graphics.setColor(7704471);
      graphics.drawLine(240, 20, 240 - lineLength, 20);
      uiSprites[0].frame = 0;
      // Label 70 slides in with the top bar, because its y is offset by how far the bar still has
      // to grow.
      drawLabel(70, 0, 120, 25 - (40 - topBar), 17);
      // Label 72 rides in with the bottom bar, except in game state 43.
      if(gameState != 43) {
         uiSprites[3].frame = 0;
         drawLabel(72, 3, 120, 243 + (35 - bottomBar), 3);
      }

      // While the line is growing, sprite 28 is drawn partly revealed in proportion to elapsed -
      // 2048 out of 3686. After that, set 1 of sprite 28 loops its frames on animFrame2.
      if(elapsed > 2048) {
         if(elapsed < 3686) {
            Actor.drawClipped(sprites[28], 0, 0, 225, elapsed - 2048, 3686);
         } else {
            int frames = sprites[28].frameSize(1);
            sprites[28].drawFrame(graphics, 1, animFrame2 % frames, 0, 225, 0);
         }
      }

   }

   /**
    * Blacks out both HUD bands, draws the text wrapped to 230 pixels and centred on x 120, and
    * finishes with the header. The text is skipped when it is null or the game is in state 43.
    */
   private static void drawMessage(byte[] text, int y, int anchor) {
      graphics.setColor(0);
      fillArea(0, 0, 240, 54);
      fillArea(0, 229, 240, 31);
      if(text != null && gameState != 43) {
         drawBytes(wrapBytes(text, 3, 230), 3, 240 >> 1, y, anchor);
      }

      drawHeader();
   }

}
