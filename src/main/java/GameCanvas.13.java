/*
 * Draws and drives three per-frame screens of a 240-pixel-wide canvas, all through shared static
 * fields: a paged list of selection entries, an on-screen text keyboard, and a particle layer over
 * projected track segments. Each update routine draws its screen and then reads the sign of
 * entries in flags to act on input in the same call. For the particles, initParticles syncs the
 * tick counters, updateEffects picks the effect mode and density from the level and the player's
 * position on the track, and drawEffects projects, moves, respawns and paints the particles. Both
 * effect modes share the same particle arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   static final int[][] BUTTONS;
   static final int[][] MENU_ITEMS;
   static final int levelCount;
   static final int[][] ENEMY_TYPES;
   static final int[][] POWERUPS;
   static int dialogState;
   static Graphics graphics;
   /**
    * Entries are only tested for sign, and a negative value fires an action. Entries 15, 18 and 6
    * confirm, 11 and 3 move back or up, 12 and 9 move forward or down, 13 and 5 move left, 14 and
    * 7 move right, and 19 cancels text entry.
    */
   static byte[] flags;
   static boolean paused2;
   static long elapsed;
   static boolean menuActive;
   static int frameCounter;
   static int prevScreenId;
   static int cursorMode;
   static boolean busy;
   static boolean confirmPressed;
   static boolean dirty;
   static Sprite[] menuItems;
   static boolean blockInput;
   static boolean[] dirtyFlags;
   static int[] itemIds;
   static int menuIndex;
   static byte[] gameState;
   static boolean confirmPending;
   static int highScore;
   static int[] groupNames;
   static int[] colorTable;
   static int[][] groupItems;
   static Sprite[] sprites;
   static Sprite[] fonts;
   static int cameraY;
   static int playerSegment;
   static int cameraZ;
   static int horizonY;
   static int cellSize;
   static int offsetX;
   static int mapWidth;
   /**
    * A segment whose state has both bits of 192 set gets no particles drawn on it.
    */
   static byte[] cellStates;
   static int[] drawSegmentIds;
   static int[] drawX;
   static int[] drawCurve;
   static int[] drawZ;
   static int[] drawSlope;
   static int[] drawOffset;
   static int[] drawHeight;
   static int[] drawScale;
   static int[] edgeLeftX;
   static int[] edgeWidth;
   static Actor player;
   static int maxRank;
   /**
    * Grid of key labels read as [row][col]. A null cell is a gap that widens the key beside it and
    * that the cursor skips over.
    */
   private static String[][] charTable;
   static int cursorRow;
   static int cursorCol;
   /**
    * Typing keeps it to eight characters. It becomes null after a cancel and is reset to empty
    * when the keyboard opens.
    */
   public static String inputText;
   /**
    * Flat list of waypoint triples (track value, rank, x), with hitBoxCount triples in all, in
    * increasing track order.
    */
   static int[] extraInts;
   static int hitBoxCount;
   static int pathX;
   static final int[] palette1;
   static final int[] palette2;
   /**
    * Mode 1 uses fifteen-slot blocks up to index 134, and mode 2 uses the first particleCount
    * slots, so the arrays need at least 135 entries.
    */
   static int[] particleX;
   static int[] particleY;
   static byte[] particleColor;
   static byte[] particleVx;
   static byte[] particleVy;
   static int currentTick;
   static int previousTick;
   static int spawnOffset;
   static int effectMode;
   static int effectDensity;
   static int particleCount;
   static int[] particleDepth;
   static int[] particleAngle;
   /**
    * In the effect code each entry holds a splash's random segment index, which selects the row of
    * the projected segment arrays used for that splash.
    */
   static short[] fontWidths;
   static short[] particleFrame;
   static int activeSprites;
   /**
    * One array per selection page, for pages 0 to 4 indexed by scrollX. A null page is skipped.
    */
   static int[][] eventQueue;
   static int scrollX;
   /**
    * Index of the first of the three visible entries on the current page.
    */
   static int scrollIndex;
   public static boolean button1Hover;
   public static boolean button2Hover;

	private static void updateSelectionPage() throws Exception {
      // With no queue at all, or on reaching a null page 4, the game starts at once. Any other
      // null page advances to the next page with its scroll reset.
      if (GameCanvas.eventQueue == null) {
         startGame();
      } else if (GameCanvas.eventQueue[GameCanvas.scrollX] == null) {
         if (GameCanvas.scrollX == 4) {
            startGame();
         } else {
            GameCanvas.scrollX++;
            GameCanvas.scrollIndex = 0;
         }
      } else {
         drawPanel(GameCanvas.graphics, ResourceLoader.getString(262), 15, 11, 107, null, ResourceLoader.getString(200), false, true);
         GameCanvas.fonts[2].stepTable = 1;
         drawString(ResourceLoader.getString(272), 2, 120, 55, 17);
         String description = wrapText(ResourceLoader.getString(273 + GameCanvas.scrollX), 2, 240);
         measureText(description, 2, 120, 70, 17);
         String label = null;
         int labelX = 0;
         int labelY = 0;
         int anchor = 0;
         int spriteIndex = 0;
         int frame = 0;
         int spriteX = 0;
         int spriteY = 0;
         int shown = 0;
         // After the loop, index equals the number of entries on the page, and the arrow and
         // scroll checks use it.
         int index = 0;

         // entries are packed as (group << 16) | item and end at -1
         while(index < GameCanvas.eventQueue[GameCanvas.scrollX].length && GameCanvas.eventQueue[GameCanvas.scrollX][index] != -1) {
            // Only a window of three entries, starting at scrollIndex, is laid out. Pages 1 and 3
            // stack these rows 40 pixels apart using shown, and the other pages draw each entry at
            // one fixed centred spot.
            if (index >= GameCanvas.scrollIndex && index < GameCanvas.scrollIndex + 3) {
               int group = GameCanvas.eventQueue[GameCanvas.scrollX][index] >> 16;
               int item = GameCanvas.eventQueue[GameCanvas.scrollX][index] & '\uffff';
               if (GameCanvas.scrollX == 0) {
                  label = ResourceLoader.getString(MENU_ITEMS[item][1]);
                  spriteIndex = item;
                  frame = 0;
                  labelX = 120;
                  labelY = 145;
                  anchor = 17;
                  // Subtraction binds before the shift, so this centres the sprite: a width of 100
                  // gives (240 - 100) / 2 = 70.
                  spriteX = 240 - GameCanvas.menuItems[spriteIndex].width(0) >> 1;
                  spriteY = 170;
               } else if (GameCanvas.scrollX == 1) {
                  String groupName = ResourceLoader.getString(MENU_ITEMS[group][1]);
                  label = groupName + "\n" + ResourceLoader.getString(BUTTONS[item][0]);
                  labelX = 80;
                  labelY = 145 + shown * 40;
                  // 20 is the MIDP TOP|LEFT anchor, while 17 elsewhere is TOP|HCENTER.
                  anchor = 20;
                  spriteIndex = 49;
                  frame = BUTTONS[item][1];
                  spriteX = 50;
                  spriteY = labelY - 6;
               } else if (GameCanvas.scrollX == 2) {
                  label = ResourceLoader.getString(ENEMY_TYPES[item][3]);
                  labelX = 120;
                  labelY = 145;
                  anchor = 17;
                  spriteIndex = ENEMY_TYPES[item][2];
                  frame = 0;
                  spriteX = 120;
                  spriteY = 240;
               } else if (GameCanvas.scrollX == 3) {
                  String groupName = ResourceLoader.getString(GameCanvas.groupNames[group]);
                  // On this page the item number itself is appended to its name.
                  label = groupName + "\n" + ResourceLoader.getString(GameCanvas.groupItems[group][item]) + " " + item;
                  labelX = 80;
                  labelY = 145 + shown * 40;
                  anchor = 20;
                  spriteIndex = 49;
                  frame = GameCanvas.colorTable[group];
                  spriteX = 50;
                  spriteY = labelY + 0;
               } else if (GameCanvas.scrollX == 4) {
                  label = ResourceLoader.getString(GameData.entries[item][0]);
                  labelX = 120;
                  labelY = 122;
                  anchor = 17;
                  spriteIndex = GameData.entries[item][1];
                  frame = 0;
                  spriteX = 240 - GameCanvas.sprites[spriteIndex].width(0) >> 1;
                  spriteY = 260;
               }

               fonts[1].stepTable = 1;
               fonts[1].stepTable = 0;
               drawString(label, 1, labelX, labelY, anchor);
               clipTo(0, 0, 240, 380);
               if (GameCanvas.scrollX == 0) {
                  GameCanvas.menuItems[spriteIndex].stepTable = 0;
                  GameCanvas.menuItems[spriteIndex].drawFrame(graphics, frame, spriteX, spriteY, 0);
               } else {
                  // Non-menu sprites are drawn within a 340-pixel-high region. The full 380-pixel
                  // region is set again after each entry so that later drawing is not cut off.
                  clipTo(0, 0, 240, 340);
                  GameCanvas.sprites[spriteIndex].draw(graphics, frame, spriteX, spriteY, 0);
               }

               clipTo(0, 0, 240, 380);
               ++shown;
            }

            ++index;
         }

         // The up arrow appears only when entries are hidden above the window. Its touch area
         // reports id 70, and id 71 is used for the down arrow below.
         if (GameCanvas.scrollIndex > 0) {
            ButtonBar.setArea(100, 100, 50, 40, 70);
            button1Hover = ButtonBar.pressedId() == 70;
            drawLeftArrow(120, 115);
         }

         if (GameCanvas.scrollIndex + 3 < index) {
            ButtonBar.setArea(100, 325, 50, 40, 71);
            button2Hover = ButtonBar.pressedId() == 71;
            drawRightArrow(120, 325);
         }

         // Confirming moves to the next page, and on page 4 it starts the game.
         if (GameCanvas.flags[15] < 0 || GameCanvas.flags[18] < 0 || GameCanvas.flags[6] < 0) {
            if (GameCanvas.scrollX == 4) {
               startGame();
            } else {
               ++GameCanvas.scrollX;
               GameCanvas.scrollIndex = 0;
            }
         }

         // Scrolling moves by one entry per call and stops where the last entry is the third one
         // visible. For example, with 5 entries, scrollIndex goes no higher than 2.
         if (GameCanvas.flags[11] >= 0 && GameCanvas.flags[3] >= 0) {
            if ((GameCanvas.flags[12] < 0 || GameCanvas.flags[9] < 0) && GameCanvas.scrollIndex + 3 < index) {
               ++GameCanvas.scrollIndex;
            }
         } else if (GameCanvas.scrollIndex > 0) {
            --GameCanvas.scrollIndex;
         }

      }
   }

	private static void updateKeyboard() throws Exception {
      int rows = charTable.length;
      int columns = charTable[0].length;
      // A confirm with text already typed leaves the keyboard: it goes to screen 0 when the
      // keyboard was opened from screen 16, and clears the input otherwise. A confirm with no text
      // opens the keyboard afresh.
      if (confirmPressed) {
         if (inputText != null && inputText.length() > 0) {
            if (GameCanvas.prevScreenId == 16) {
               setScreen(0);
            } else {
               clearInput();
            }

            return;
         }

         GameCanvas.cursorRow = 0;
         GameCanvas.cursorCol = 0;
         GameCanvas.inputText = new String();
         // Installs the special keys: a space in the bottom-left cell, and the labels of strings 2
         // and 0 in the second-to-last row. Those labels are later matched to delete and finish.
         charTable[rows - 1][0] = " ";
         charTable[rows - 2][2] = ResourceLoader.getString(2);
         charTable[rows - 2][columns - 3] = ResourceLoader.getString(0);
         resetCursor();
         sprites[33].draw(graphics, 11, 120, 320, 2);
         sprites[33].draw(graphics, 11, 120, 0, 0);
         fonts[1].stepTable = 0;
         drawString(ResourceLoader.getString(187), 1, 120, 35, 17);
         sprites[33].draw(graphics, 32, 120, 60, 0);
         sprites[33].draw(graphics, 25, 120, 60, 0);
         drawEntryHeader();
      }

      drawKeyPad();
      int rowWidth = 22 * columns - 2;
      // Keys are 20 pixels wide with a 2-pixel gap, and cellX starts at the rightmost key. For
      // example, 10 columns gives rowWidth 218 and a left margin of 11, so x = 11 + 218 - 20 =
      // 209.
      int cellX = (240 - rowWidth >> 1) + rowWidth - 20;
      int startX = cellX;
      int cellY = 110;
      int cellWidth = 20;

      // keys are laid out right to left; an empty slot widens the next key
      for(int row = 0; row < rows; ++row) {
         for(int col = columns - 1; col >= 0; --col) {
            if (charTable[row][col] == null) {
               // For example, if column 9 is null, cellWidth grows to 22, and after the step below
               // it becomes 42. Column 8 is then drawn at its own x but 42 pixels wide, covering
               // both slots.
               cellWidth += 2;
            } else {
               if (GameCanvas.cursorRow == row && GameCanvas.cursorCol == col) {
                  graphics.setColor(1585208);
                  graphics.fillRect(cellX, cellY, cellWidth, 24);
                  GameCanvas.fonts[1].stepTable = 1;
               } else {
                  GameCanvas.fonts[1].stepTable = 0;
               }

               graphics.setColor(16777215);
               graphics.drawRect(cellX, cellY, cellWidth - 1, 23);
               drawString(charTable[row][col], 1, cellX + (cellWidth >> 1), cellY + 12, 3);
               cellWidth = 0;
            }

            cellX -= 22;
            cellWidth += 20;
         }

         cellX = startX;
         cellWidth = 20;
         cellY += 26;
      }

      GameCanvas.fonts[2].stepTable = 1;
      drawString(GameCanvas.inputText, 2, 120, 66, 17);
      // The text cursor blinks, showing in 5 of every 10 frames, and only while fewer than eight
      // characters are typed.
      if (GameCanvas.inputText.length() < 8 && GameCanvas.frameCounter % 10 < 5) {
         GameCanvas.fonts[2].drawText(GameCanvas.inputText, 0, GameCanvas.inputText.length());
         // The value that Sprite.lineHeight holds after drawText is used as the drawn text's
         // width. The cursor goes 2 pixels past the right edge of the centred text, or at the
         // centre when the text is empty.
         int textWidth = Sprite.lineHeight;
         int cursorX = (240 - textWidth >> 1) + textWidth + 2;
         int cursorAnchor = 20;
         if (textWidth <= 0) {
            cursorX = 120;
            cursorAnchor = 17;
         }

         drawString("_", 2, cursorX, 66, cursorAnchor);
      }

      drawLabel(ResourceLoader.getString(2), null);
      if (GameCanvas.flags[18] < 0 || GameCanvas.flags[15] < 0 || GameCanvas.flags[6] < 0) {
         String key = charTable[GameCanvas.cursorRow][GameCanvas.cursorCol];
         int length = GameCanvas.inputText.length();
         if (key.equals(ResourceLoader.getString(0))) {
            if (length > 0) {
               // Strips trailing spaces before saving. A failed save is only logged, and the
               // screen is still left.
               while(true) {
                  String last = GameCanvas.inputText.substring(GameCanvas.inputText.length() - 1);
                  if (!last.equals(" ")) {
                     break;
                  }

                  GameCanvas.inputText = GameCanvas.inputText.substring(0, GameCanvas.inputText.length() - 1);
               }

               try {
                  saveProgress();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               setScreen(0);
            }
         } else if (key.equals(" ")) {
            // A space is never added to empty text, so typed text cannot begin with a space.
            if (length > 0 && length < 8) {
               GameCanvas.inputText = GameCanvas.inputText + " ";
            }
         } else if (key.equals(ResourceLoader.getString(2))) {
            if (length > 0) {
               GameCanvas.inputText = GameCanvas.inputText.substring(0, length - 1);
            }
         } else if (length < 8) {
            GameCanvas.inputText = GameCanvas.inputText + key;
         }
      }

      // Only one move happens per call, checked in this order: up, down, left, right. Rows and
      // columns wrap around, so with 10 columns, moving left from column 0 lands on column 9.
      if (GameCanvas.flags[11] >= 0 && GameCanvas.flags[3] >= 0) {
         if (GameCanvas.flags[12] >= 0 && GameCanvas.flags[9] >= 0) {
            if (GameCanvas.flags[13] >= 0 && GameCanvas.flags[5] >= 0) {
               if (GameCanvas.flags[14] < 0 || GameCanvas.flags[7] < 0) {
                  GameCanvas.cursorCol = (GameCanvas.cursorCol + 1) % columns;
                  moveCursorToEnabled(1);
               }
            } else {
               GameCanvas.cursorCol = (GameCanvas.cursorCol + columns - 1) % columns;
               moveCursorToEnabled(-1);
            }
         } else {
            GameCanvas.cursorRow = (GameCanvas.cursorRow + 1) % rows;
            moveCursorToEnabled(-1);
         }
      } else {
         GameCanvas.cursorRow = (GameCanvas.cursorRow + rows - 1) % rows;
         moveCursorToEnabled(-1);
      }

      if (GameCanvas.flags[19] < 0) {
         clearInput();
         GameCanvas.inputText = null;
      }
   }

   private static void moveCursorToEnabled(int step) {
      // Only acts when the cursor lands on a gap. It then walks the same row in the step
      // direction, wrapping around, and stops at the first key. If it returns to its starting
      // column without finding one, the cursor stays on the gap.
      if (charTable[GameCanvas.cursorRow][GameCanvas.cursorCol] == null) {
         int columns = charTable[0].length;
         int next;
         for(int col = GameCanvas.cursorCol; (next = (col + columns + step) % columns) != GameCanvas.cursorCol; col = next) {
            if (charTable[GameCanvas.cursorRow][next] != null) {
               GameCanvas.cursorCol = next;
               return;
            }
         }

      }
   }

   private static void resetParticle(int index) {
      // Picks a new splash spot: a segment, a sideways offset within cellSize + 300 of the
      // segment, and a fraction along the segment out of 4096. Frame 0 restarts the animation.
      fontWidths[index] = (short)ResourceLoader.randomInt(0, 2);
      particleDepth[index] = ResourceLoader.randomInt(-(cellSize + 300), cellSize + 300);
      particleAngle[index] = ResourceLoader.randomInt(0, 1024);
      particleFrame[index] = 0;
   }

   private static void spawnParticle(int index) {
      if (effectMode == 1) {
         particleX[index] = ResourceLoader.randomInt(-800, 800);
         particleY[index] = ResourceLoader.randomInt(120, 1400);

         // Rerolls until the horizontal speed is nonzero, so every mode 1 particle drifts
         // sideways.
         do {
            particleVx[index] = (byte)ResourceLoader.randomInt(-2, 2);
         } while(particleVx[index] == 0);

         particleVy[index] = (byte)ResourceLoader.randomInt(1, 4);
         particleColor[index] = (byte)ResourceLoader.randomInt(0, palette1.length - 1);
      } else {
         if (effectMode != 2) {
            return;
         }

         // The spread grows with score: above 227555 it is doubled, and above 341333 it is
         // tripled.
         int spread = 1;
         if (player.score > 341333) {
            spread = 3;
         } else if (player.score > 227555) {
            spread = 2;
         }

         particleX[index] = ResourceLoader.randomInt(0, 240);
         particleY[index] = ResourceLoader.randomInt(-100, 60);
         int offsetFromCenter = particleX[index] - 120;
         // Horizontal speed fans out from the screen centre. For example, x = 200 with spread 2
         // gives (200 - 120) * 2 / 80 = 2.
         particleVx[index] = (byte)(offsetFromCenter * spread / 80);
         particleVy[index] = 15;
         particleColor[index] = (byte)ResourceLoader.randomInt(0, palette2.length - 1);
      }
   }

   private static void spawnParticleGroup(int group) {
      // Multiplication binds before %, so each group maps to one of nine 15-slot blocks. For
      // example, group 9 with spawnOffset 3 gives 15 * 12 % 135 = 45.
      int first = 15 * (group + spawnOffset) % 135;

      for(int i = 0; i < 15; ++i) {
         // Density sets how much of the block is filled: density 4 fills all 15 slots, and density
         // 2 fills 15 * 2 / 4 = 7.
         if (i < 15 * effectDensity / 4) {
            spawnParticle(first + i);
         }
      }

   }

	private static void initParticles() {
      effectMode = 0;
      // Setting both ticks to the current segment keeps the next updateEffects call from treating
      // the start position as a move.
      currentTick = playerSegment;
      previousTick = playerSegment;
      spawnOffset = 0;

      for(int group = 0; group < 10; ++group) {
         spawnParticleGroup(group);
      }

      for(int i = 0; i < 15; ++i) {
         resetParticle(i);
      }

   }

   private static void updateEffects(boolean active) {
      if (active) {
         currentTick = playerSegment;
         // When the player enters a new segment, the block offset advances by one, modulo 10. Each
         // strip then reads the block the next strip used before, and only the block now read by
         // strip 9 is respawned.
         if (currentTick != previousTick) {
            ++spawnOffset;
            spawnOffset %= 10;
            previousTick = currentTick;
            spawnParticleGroup(9);
         }

         effectMode = 0;
         int level = confirmPending ? highScore : gameState[1];
         // Levels whose first MENU_ITEMS value is 3 always use mode 1 at full density. That branch
         // leaves particleCount and activeSprites as they were.
         if (MENU_ITEMS[level][0] == 3) {
            effectMode = 1;
            effectDensity = 4;
         } else {
            if (player.rank > 0 && player.rank <= maxRank) {
               // Rank and x are combined into one linear track position so that they can be
               // compared against the waypoints.
               int position = player.rank * mapWidth + player.x;

               // interpolate the track value between the waypoints around the player
               for(int i = 0; i < hitBoxCount - 1; ++i) {
                  int startValue = extraInts[i * 3 + 0];
                  int startRank = extraInts[i * 3 + 1];
                  int startX = extraInts[i * 3 + 2];
                  int startPosition = startRank * mapWidth + startX;
                  int endValue = extraInts[(i + 1) * 3 + 0];
                  int endRank = extraInts[(i + 1) * 3 + 1];
                  int endX = extraInts[(i + 1) * 3 + 2];
                  int endPosition = endRank * mapWidth + endX;
                  if (position >= startPosition && position <= endPosition) {
                     // Linear interpolation between two waypoints. For example, positions 1000 to
                     // 2000 with values 100 to 200 at position 1500 give 500 * 100 / 1000 + 100 =
                     // 150.
                     pathX = (position - startPosition) * (endValue - startValue) / (endPosition - startPosition) + startValue;
                     if (pathX >= 140 && ResourceLoader.randomInt(0, 100) == 0) {
                        ;
                     }

                     // Mode 2 starts at a value of 155, with density 1 or 2, and uses density 3 or
                     // 4 from 200 up. If no waypoint pair holds the position, the mode stays 0
                     // from above.
                     if (pathX >= 155) {
                        effectMode = 2;
                        if (pathX >= 200) {
                           effectDensity = ResourceLoader.randomInt(3, 4);
                        } else {
                           effectDensity = ResourceLoader.randomInt(1, 2);
                        }
                     } else {
                        effectMode = 0;
                     }
                     break;
                  }
               }
            }

            // The density indexes both EffectTables arrays, so it must stay within their bounds.
            particleCount = EffectTables.durations[effectDensity];
            activeSprites = EffectTables.intensities[effectDensity];
         }
      }

   }

   private static void drawEffects(Graphics g, boolean animate) {
      if (effectMode != 0) {
         if (effectDensity != 0) {
            // Fills the per-strip draw arrays that both modes read below.
            projectSegments();
            if (effectMode == 1) {
               int size = 5;

               // Particle size shrinks every second strip, giving sizes 4, 4, 3, 3, 2, 2, 1, 1, 1,
               // 1 from strip 0 to strip 9.
               for(int strip = 0; strip < 10; ++strip) {
                  if (strip % 2 == 0) {
                     --size;
                     if (size <= 0) {
                        size = 1;
                     }
                  }

                  int segment = drawSegmentIds[strip];
                  int depth = drawZ[strip];
                  int scale = drawScale[strip];
                  int left = edgeLeftX[strip];
                  int width = edgeWidth[strip];
                  if ((cellStates[segment] & 192) != 192) {
                     int first = 15 * (strip + spawnOffset) % 135;

                     for(int i = 0; i < 15; ++i) {
                        int particle = first + i;
                        // Addition binds before the shift, so the whole sum is scaled down by 4096
                        // and then added to the strip centre.
                        int x = left + (width >> 1) + (left + cellSize + offsetX + particleX[particle] * scale >> 12);
                        // A particle that has dropped to or below 0 or left the screen is
                        // respawned, but only within the slots the current density fills. The
                        // others are skipped for this frame.
                        if (particleY[particle] <= 0 || x <= 0 || x >= 240) {
                           if (i >= 15 * effectDensity / 4) {
                              continue;
                           }

                           spawnParticle(particle);
                           x = left + (width >> 1) + (left + cellSize + offsetX + particleX[particle] * scale >> 12);
                        }

                        int y = horizonY - ((depth + particleY[particle] + cameraZ) * scale >> 12);
                        if (animate) {
                           if (effectMode == 2 && player.score > 50) {
                              ;
                           } else {
                              particleX[particle] += particleVx[particle] * 5;
                           }

                           // Height goes down by five times the fall speed each frame, so
                           // particles sink until the respawn check above catches them.
                           particleY[particle] -= particleVy[particle] * 5;
                        }

                        // Points that project exactly onto the strip centre or onto the horizon
                        // are left out, along with any outside the 240 by 380 area.
                        if (x != left + (width >> 1) && y != horizonY && x >= 0 && y >= 0 && x <= 240 && y <= 380) {
                           g.setColor(palette1[particleColor[particle]]);
                           g.fillRect(x, y, size, size);
                        }
                     }
                  }
               }
            } else if (effectMode == 2) {
               // If the nearest strip's segment has both bits of 192 set, no mode 2 streaks or
               // splashes are drawn at all.
               int segment = drawSegmentIds[0];
               if ((cellStates[segment] & 192) == 192) {
                  return;
               }

               for(int i = 0; i < particleCount; ++i) {
                  if (i < particleCount && particleY[i] > 60) {
                     g.setColor(palette2[particleColor[i]]);
                     int length = ResourceLoader.randomInt(20, 25) - particleVx[i];
                     g.drawLine(particleX[i], particleY[i], particleX[i] + particleVx[i], particleY[i] + length);
                  }

                  if (animate) {
                     particleX[i] += particleVx[i];
                     // Fall speed grows by 2 each animated frame, so streaks speed up until they
                     // leave the sides or pass y = 349 and are respawned.
                     particleVy[i] += 2;
                     particleY[i] += particleVy[i];
                     if (particleX[i] < 0 || particleX[i] > 240 || particleY[i] > 349) {
                        spawnParticle(i);
                     }
                  }

                  if (i < activeSprites) {
                     short splashSegment = fontWidths[i];
                     int distance;
                     // project the splash onto the screen
                     if ((distance = (drawOffset[splashSegment] * particleAngle[i] >> 12) + drawCurve[splashSegment]) > 0) {
                        // Perspective divide: the sideways offset is scaled by cameraY over the
                        // depth and placed around the screen centre, x = 120.
                        int screenX = 120 + ((drawSlope[splashSegment] * particleAngle[i] >> 12) + particleDepth[i] + drawX[splashSegment]) * cameraY / distance;
                        int height = (drawHeight[splashSegment] * particleAngle[i] >> 12) + drawZ[splashSegment];
                        int screenY = horizonY - height * cameraY / distance;
                        Actor.spriteSet.drawPart(graphics, 2, particleFrame[i], screenX, screenY, 0);
                        if (animate) {
                           particleFrame[i]++;
                           // A splash shows frames 0 and 1, and on reaching 2 it moves to a new
                           // random spot.
                           if (particleFrame[i] == 2) {
                              resetParticle(i);
                           }
                        }
                     }
                  }
               }

            }
         }
      }
   }
}
