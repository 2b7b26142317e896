/*
 * A full-screen game canvas that keeps all game state in static fields and supplies helpers for
 * the rest of the game. The helpers cover key-code mapping and key counters, state changes, option
 * and stat tables read from a bit stream, sprite composing and scaled drawing, triangle clipping,
 * and number and text formatting. Raw key counts go into counterShadow and reach keyStates only
 * through updateKeys. loadSpriteData must run before computeStats and applyStatsToUnit, which read
 * its tables. pixelBuffer is one shared scratch area: renderSprite decodes parts into it,
 * drawScaledSprite builds its output in it, and initGame also hands it to Button.sharedBuffer.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas implements Runnable {
  /**
   * Ascending thresholds: 0, then 8000, then steps of 20000 up to 300000, then steps of 50000 up
   * to 1000000, giving 31 entries.
   */
  static final int[] scoreThresholds = new int[] {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
  static final int[][] stageTable2;
  static final int entryCount;
  static final int[][] gridTable;
  static ScaledGraphics renderer;
  /**
   * Indexed by the codes from mapKey (0 to 19). A positive value counts how many updates the key
   * has been held, and a negative value marks a release seen this update.
   */
  static byte[] keyStates;
  static byte[] counterShadow;
  static int gameState;
  static int previousState;
  static int currentLevel;
  static byte currentPage;
  static boolean needsRedraw;
  static boolean exitPending;
  static int selectedIndex;
  static boolean dirty;
  static int[] menuSelection;
  static boolean soundOn;
  static byte[] config;
  static boolean gameRunning;
  static boolean finished;
  static int[] slotValues;
  static int auxValue;
  static int[] categoryCodes;
  static int[] categoryValues;
  static byte[] optionCounts;
  static int[][] itemNames;
  static byte[][] optionLevels;
  static byte[][][] optionStats;
  static byte[] bonusRates;
  static int[] statBuffer;
  static byte[][] cellFlags;
  static byte[] cellRow;
  static boolean boardReset;
  static boolean featureUnlocked;
  static int comboCount;
  static byte[][] bestStars;
  static int[][] bestScores;
  static int totalScore;
  static int bonusCount;
  static int cheatCost;
  static Button[] sprites;
  static int[] pixelBuffer;
  static byte[][] spriteBounds;
  static int[][] spritePixels;
  static int animStep;
  static int animSprite;
  static int animFrames;
  static Button[] buttons;
  static int brakeTimer;
  static boolean braking;
  static int extraCounter;
  static boolean cheatEnabled;
  static int[] maxStatSums;
  static final byte[] numberBuffer;
  static int numberStart;
  static int numberEnd;
  public static String lastMessage;
  static int progressCounter;
  static int barY;

  // Maps a device key code to the internal key index (0 when unmapped).
  private static byte mapKey(int keyCode) {
    // Digit keys '0' to '9' map to 1 to 10, '*' to 16 and '#' to 17, using the MIDP key-code
    // values. The negative device codes map to 11 to 15, 18 and 19.
    switch(keyCode) {
      case -7:
        return 19;
      case -6:
        return 18;
      case -5:
        return 15;
      case -4:
        return 14;
      case -3:
        return 13;
      case -2:
        return 12;
      case -1:
        return 11;
      case 35:
        return 17;
      case 42:
        return 16;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 3;
      case 51:
        return 4;
      case 52:
        return 5;
      case 53:
        return 6;
      case 54:
        return 7;
      case 55:
        return 8;
      case 56:
        return 9;
      case 57:
        return 10;
      default:
        return 0;
    }
  }

  // Copies the pending key counters to the visible key states and advances the held counters.
  // A negative counter marks a released key and is cleared; keys 18 and 19 flip to released
  // right after being seen once.
  private static void updateKeys() {
    // Example for a normal key entered as 1: keyStates reads 1, 2, 3 on successive calls until the
    // counter stops at 126. For keys 18 and 19, a 1 becomes 2 and is then negated to -2. The next
    // call therefore shows -2 and clears it, so these keys are reported held only once.
    for(int i = 0; i < 20; i++) {
      keyStates[i] = counterShadow[i];
      if(counterShadow[i] != 0) {
        if(counterShadow[i] < 0) {
          counterShadow[i] = 0;
        } else if(counterShadow[i] < 126) {
          counterShadow[i]++;
          if(i >= 18) {
            counterShadow[i] = (byte)(counterShadow[i] * -1);
          }
        }
      }
    }
  }

  /**
   * Clears both the visible and the pending copy, so nothing held earlier is reported on the next
   * update.
   */
  private static void clearKeys() {
    for(int i = 0; i < 20; i++) {
      keyStates[i] = 0;
      counterShadow[i] = 0;
    }
  }

  private static boolean hasReleasedKey() {
    // Index 0 is where unmapped keys land, so it is skipped.
    for(int i = 1; i < 20; i++) {
      if(keyStates[i] < 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Every state change restarts at page 0, forces a redraw, stops all sounds and clears the first
   * menu selection. previousState always receives the state being left.
   */
  private static void setState(int state) {
    previousState = gameState;
    gameState = state;
    currentPage = 0;
    needsRedraw = true;
    exitPending = true;
    SoundManager.stopAll();

    try {
      // The catch absorbs a failure here, for example while menuSelection is not yet allocated.
      menuSelection[0] = 0;
    } catch (Exception e) {
    }

    // States 3 to 9 and state 27 get a time limit of 100000, and every other state gets 200000.
    ScaledGraphics.timeLimit = state >= 3 && state <= 9 || state == 27 ? 100000 : 200000;
    // The graphics reset is skipped for state 47 and above.
    if(state < 47) {
      try {
        ScaledGraphics.reset();
      } catch (Exception e) {
      }
    }
  }

  /**
   * currentLevel is written after setState, so returnToSavedState can later go back to
   * returnState.
   */
  static void setStateWithReturn(int state, int returnState) {
    setState(state);
    currentLevel = returnState;
  }

  private static void returnToSavedState() {
    setState(currentLevel);
  }

  /**
   * setState overwrites previousState with the state being left. Two calls in a row therefore
   * switch back and forth between the same two states.
   */
  private static void returnToPreviousState() {
    setState(previousState);
  }

  /**
   * Allocation order matters. pixelBuffer must exist before it is handed to Button.sharedBuffer,
   * and config and cellFlags must exist before resetProgress writes into them. cellFlags gets one
   * row of 9 flags per entry, entryCount rows in all.
   */
  private static void initGame() throws Exception {
    Sprite.sharedTable = null;
    brakeTimer = 0;
    braking = false;
    gameRunning = false;
    finished = true;
    sprites = new Button[51];
    buttons = new Button[4];
    // Holds 15000 pixels. Any image built by drawScaledSprite, and any decoded part, must fit in
    // this many ints.
    pixelBuffer = new int[15000];
    Button.sharedBuffer = pixelBuffer;
    config = new byte[6];
    cellFlags = new byte[entryCount][9];
    slotValues = new int[22];
    initSlots();
    statBuffer = new int[5];
    selectedIndex = -1;
    BitReader.preload(9, 50);
    soundOn = false;
    featureUnlocked = false;
    bestStars = new byte[6][5];
    bestScores = new int[6][5];
    resetProgress();
    dirty = true;
  }

  private static void resetProgress() {
    totalScore = 0;
    progressCounter = 0;
    barY = 0;
    bonusCount = 0;
    comboCount = 0;
    clearRecords();
    // Sets the six config bytes to their starting values: index 4 to -1, index 0 to 1, and the
    // rest to 0.
    config[4] = -1;
    config[1] = 0;
    config[2] = 0;
    config[0] = 1;
    config[3] = 0;
    config[5] = 0;

    for(int row = 0; row < entryCount; row++) {
      for(int col = 0; col < 9; col++) {
        cellFlags[row][col] = 0;
      }
    }

    cheatCost = 0;
    boardReset = true;
    extraCounter = 0;
    cheatEnabled = false;
    lastMessage = null;
  }

  static void startAnimation(int sprite) {
    animStep = 0;
    animFrames = 2;
    animSprite = sprite;
  }

  /**
   * Counts down from the 2 set by startAnimation. The calls see 2 and then 1 and only decrement.
   * The third call sees 0, sets animStep to 16384 and leaves animFrames at -1, so every later call
   * returns at once.
   */
  private static void stepAnimation() {
    if(animFrames < 0) {
      return;
    }

    switch(animFrames) {
      case 0:
        animStep = 16384;
        break;
      default:
        break;
    }

    animFrames--;
  }

  private static void drawAnimationText(int x, int y) {
    buttons[3].drawText(renderer, BitReader.getText(animSprite), x, y, 17);
  }

  private static void loadSpriteData(int dataIndex) throws Exception {
    // Stream layout: four bonus-rate bytes, then 9 rows. Each row has a short code, a byte value,
    // a byte option count and the short name of option 0, followed by one record for every further
    // option.
    BitReader.open(dataIndex);
    bonusRates = new byte[5];
    // bonusRates[0] is never read and stays 0. computeStats therefore always gives 0 for stat 0.
    for(int t = 1; t < 5; t++) {
      bonusRates[t] = (byte)BitReader.readByte();
    }

    categoryCodes = new int[9];
    categoryValues = new int[9];
    optionCounts = new byte[9];
    itemNames = new int[9][];
    optionLevels = new byte[9][];
    optionStats = new byte[9][][];

    for(int row = 0; row < 9; row++) {
      categoryCodes[row] = BitReader.readShort();
      categoryValues[row] = BitReader.readByte();
      optionCounts[row] = (byte)BitReader.readByte();
      itemNames[row] = new int[optionCounts[row]];
      optionStats[row] = new byte[optionCounts[row]][5];
      optionLevels[row] = new byte[optionCounts[row]];

      // Option 0 gets only a name, so its level and its five stats stay 0. Every row must have an
      // option count of at least 1.
      itemNames[row][0] = BitReader.readShort();

      for(int col = 1; col < optionCounts[row]; col++) {
        int cell = BitReader.readShort();
        // The low 12 bits of the short are the item name.
        itemNames[row][col] = cell & 4095;
        optionLevels[row][col] = (byte)BitReader.readByte();
        optionStats[row][col][0] = (byte)BitReader.readByte();
        // The high bits of the cell hold the sign of each packed 4-bit stat.
        int mask = cell >> 12;
        int bits = BitReader.readShort();

        for(int bit = 1; bit < 5; bit++) {
          // Each stat is a 4-bit magnitude (0 to 15) with its sign taken from the mask. Example:
          // bits 0x0312 with mask 0b0010 gives stat1=2, stat2=-1, stat3=3 and stat4=0.
          optionStats[row][col][bit] = (byte)(bits >> (bit - 1) * 4 & 15);

          if((mask >> bit - 1 & 1) != 0) {
            optionStats[row][col][bit] = (byte)(-optionStats[row][col][bit]);
          }
        }
      }

    }

    // Allocated fresh, and therefore zeroed, just before computeMaxSums adds into it.
    maxStatSums = new int[5];
    computeMaxSums();
  }

  /**
   * For stats 1 to 4, adds up the highest value in each of the 9 rows. Option 0 has all-zero
   * stats, so each row adds at least 0.
   */
  private static void computeMaxSums() {
    for(int stat = 1; stat < 5; stat++) {
      for(int row = 0; row < 9; row++) {
        byte best = optionStats[row][0][stat];

        for(int col = 1; col < optionCounts[row]; col++) {
          if(best < optionStats[row][col][stat]) {
            best = optionStats[row][col][stat];
          }
        }

        maxStatSums[stat] += best;
      }
    }
  }

  /**
   * choices[i] selects one option in row i and must be below optionCounts[i]. Each stat total
   * becomes a fixed-point factor with 12 fractional bits, scaled by its rate as a percentage.
   * Example: total 5 at rate 20 gives (5*20)<<12/100 = 4096, which is 1.0.
   */
  private static void computeStats(int[] stats, byte[] choices) {
    for(int i = 0; i < 5; i++) {
      stats[i] = 0;
    }

    for(int i = 0; i < 9; i++) {
      for(int j = 0; j < 5; j++) {
        stats[j] += optionStats[i][choices[i]][j];
      }
    }

    for(int i = 0; i < 5; i++) {
      stats[i] = stats[i] * bonusRates[i] << 12;
      stats[i] /= 100;
    }

  }

  /**
   * Returns value*(1 + bonus/4096). Example: value 1000 with bonus 2048 gives 1000 + 500 = 1500.
   * Stat 3 is negated, so a larger stat 3 lowers the result.
   */
  private static int applyStat(int value, int stat, int[] stats) {
    int bonus = stats[stat];
    if(stat == 3) {
      bonus = -bonus;
    }

    return value + (value * bonus >> 12);
  }

  /**
   * cellRow must hold at least 9 entries.
   */
  private static void copyFrameMask(int row) {
    for(int col = 0; col < 9; col++) {
      cellRow[col] = cellFlags[row][col];
    }

  }

  /**
   * Scales all four factors by stat 1 and the rate by stat 3, using the fixed-point stats from
   * computeStats.
   */
  private static void applyStatsToUnit(Sprite sprite, int[] stats) {
    for(int i = 0; i < 4; i++) {
      sprite.factors[i] = applyStat(sprite.factors[i], 1, stats);
    }

    sprite.rate = applyStat(sprite.rate, 3, stats);
  }

  // Composes all parts of one frame into a single ARGB image and stores it with its size and offset.
  private static void renderSprite(int dest, int spriteIndex, int frame) {
    Button part = sprites[spriteIndex];
    int[] bounds = new int[4];
    // The bounds come back as minX, minY, maxX, maxY, so width and height are the differences.
    part.getFrameBounds(bounds, frame, 0, 0, 0);
    int minX = bounds[0];
    int minY = bounds[1];
    int width = bounds[2] - bounds[0];
    int height = bounds[3] - bounds[1];
    // Requests garbage collection before allocating the width*height pixel array.
    System.gc();
    int[] pixels = new int[width * height];
    byte count = part.frameParts[frame];
    // Each part takes 4 bytes in frameData (index, x, y, flags), so the frame offset is multiplied
    // by 4.
    int pos = part.frameOffsets[frame] << 2;

    for(int p = 0; p < count; p++) {
      byte index = part.frameData[pos++];
      int x = part.frameData[pos++] - minX;
      int y = part.frameData[pos++] - minY;
      byte flags = part.frameData[pos++];
      byte partWidth = part.partWidths[index];
      byte partHeight = part.partHeights[index];
      boolean flipX = (flags & 1) != 0;
      boolean flipY = (flags & 2) != 0;

      // The copy loop below reads the part from the start of pixelBuffer, row by row at partWidth
      // pixels per row. Both decode paths here are expected to leave it there.
      if(part.packedPixels != null) {
        part.decodePart(index, 0);
      } else if(part.partImages != null && part.partImages[part.paletteIndex] != null && part.partImages[part.paletteIndex][index] != null) {
        shiftImagePixels(part.partImages[part.paletteIndex][index], pixelBuffer, 0, partWidth, 0, 0, partWidth, partHeight);
      }

      int src = 0;
      int row;
      byte rowEnd;
      int rowStep;
      // With a vertical flip, rows are filled from the bottom up while src keeps moving forward.
      // Source row 0 then lands on the last destination row.
      if(flipY) {
        row = partHeight - 1;
        rowEnd = -1;
        rowStep = -1;
      } else {
        row = 0;
        rowEnd = partHeight;
        rowStep = 1;
      }

      int step = rowStep;

      for(; row != rowEnd; row += step) {
        int dst = (y + row) * width + x;
        int remaining;
        int cur;
        int col;

        if(!flipX) {
          remaining = partWidth;

          do {
            cur = remaining;
            remaining = cur - 1;
            if(cur <= 0) {
              break;
            }

            // Only pixels with a non-zero alpha are copied.
            if((pixelBuffer[src] & -16777216) != 0) {
              pixels[dst] = pixelBuffer[src];
            }

            src++;
            dst++;
          } while(true);
        } else {
          // With a horizontal flip, src jumps to the row's last pixel and columns are read
          // backwards. The final increment moves src onto the next row, so src again advances by
          // exactly partWidth.
          src += partWidth - 1;

          for(col = 0; col < partWidth; col++) {
            if((pixelBuffer[src - col] & -16777216) != 0) {
              pixels[dst] = pixelBuffer[src - col];
            }

            dst++;
          }

          src++;
        }
      }
    }

    // Width, height and offsets are stored as signed bytes, so a composed frame must stay within
    // -128..127 on each of them.
    spritePixels[dest] = pixels;
    spriteBounds[dest] = new byte[4];
    spriteBounds[dest][0] = (byte)width;
    spriteBounds[dest][1] = (byte)height;
    spriteBounds[dest][2] = (byte)minX;
    spriteBounds[dest][3] = (byte)minY;
  }

  // Draws a stored sprite image scaled by scale/4096 (at most 2x), mirrored by the bits of flags.
  static void drawScaledSprite(int dest, int scale, int x, int y, int flags) {
    int[] pixels = spritePixels[dest];
    if(scale > 8192) {
      scale = 8192;
    }

    byte width = spriteBounds[dest][0];
    byte height = spriteBounds[dest][1];
    byte offsetX = spriteBounds[dest][2];
    byte offsetY = spriteBounds[dest][3];
    // Scale is fixed point with 4096 meaning 1.0, so the size and offset are multiplied by scale
    // and shifted down by 12 bits.
    int scaledW = width * scale >> 12;
    int scaledH = height * scale >> 12;
    int scaledOffX = offsetX * scale >> 12;
    int scaledOffY = offsetY * scale >> 12;
    int startX;
    int dirX;
    // Flipping is done by writing destinations in reverse order, while the sampling itself stays
    // the same.
    if((flags & 1) == 0) {
      startX = 0;
      dirX = 1;
    } else {
      startX = scaledW - 1;
      dirX = -1;
    }

    int stepX = dirX;
    int startY;
    int dirY;
    if((flags & 2) == 0) {
      startY = 0;
      dirY = 1;
    } else {
      startY = scaledH - 1;
      dirY = -1;
    }

    int stepY = dirY;
    int rowY = startY;

    for(int dy = 0; dy < scaledH; dy++) {
      int destIndex = startX;

      for(int dx = 0; dx < scaledW; dx++) {
        // Nearest-neighbour sampling around the centre. Example: width 20 at scale 8192 gives
        // scaledW 40; dx 0 maps to source 0 and dx 39 maps to (19<<12)/8192 + 10 = 19. Clamping
        // keeps rounding at the edges inside the source.
        int srcX = ((dx - (scaledW >> 1) << 12) / scale + (width >> 1));
        int srcY = ((dy - (scaledH >> 1) << 12) / scale + (height >> 1));
        if(srcX < 0) {
          srcX = 0;
        }

        if(srcX >= width) {
          srcX = width - 1;
        }

        if(srcY < 0) {
          srcY = 0;
        }

        if(srcY >= height) {
          srcY = height - 1;
        }

        // The scaled image is built in pixelBuffer, so scaledW*scaledH must not exceed its 15000
        // entries.
        pixelBuffer[destIndex + rowY * scaledW] = pixels[srcX + srcY * width];
        destIndex += stepX;
      }

      rowY += stepY;
    }

    int destX = x + scaledOffX;
    int destY = y + scaledOffY;

    try {
      // A failure while drawing is swallowed, and that sprite is simply not shown for this call.
      renderer.drawRGB(pixelBuffer, 0, scaledW, destX, destY, scaledW, scaledH, true);
    } catch (Exception e) {
      return;
    }

  }

  // Fills the part of the rectangle that lies inside the current clip area.
  private static void clipToView(int x, int y, int w, int h) {
    int clipX;
    // Example: with a clip from x 0 to 240, a rectangle at x -10 with width 50 becomes x 0 with
    // width 40.
    int clipRight = (clipX = ScaledGraphics.getClipX()) + ScaledGraphics.getClipWidth();
    int clipY;
    int clipBottom = (clipY = ScaledGraphics.getClipY()) + ScaledGraphics.getClipHeight();
    if(x < clipRight && x + w >= clipX && y < clipBottom && y + h >= clipY) {
      if(x < clipX) {
        w -= clipX - x;
        x = clipX;
      }

      if(x + w >= clipRight) {
        w -= x + w - clipRight;
      }

      if(y < clipY) {
        h -= clipY - y;
        y = clipY;
      }

      if(y + h >= clipBottom) {
        h -= y + h - clipBottom;
      }

      ScaledGraphics.fillRect(x, y, w, h);
    }
  }

  static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    fillTriangle(renderer, x1, y1, x2, y2, x3, y3);
  }

  // Fills a triangle clipped to the 240x320 screen. A triangle fully on screen is filled directly;
  // otherwise the on-screen vertices and the points where the edges cross the screen borders are
  // collected in order and the resulting polygon is filled as a run of triangles.
  private static final void fillTriangle(ScaledGraphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
    if(isInBounds(x1, y1) && isInBounds(x2, y2) && isInBounds(x3, y3)) {
      ScaledGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
      return;
    }
    // Each edge (v0,v1), (v1,v2), (v2,v0) is tested against the four border lines x=0, y=0,
    // x=240 and y=320. Crossing points that fall on a screen corner are only taken every other
    // time through the `edgeHit` latch.
    int[][] points = (new int[][] {{x1, y1}, {x2, y2}, {x3, y3}, {x1, y1}});
    int[] edges = (new int[] {0, 0, 240, 320, 0});
    int[] zeros = (new int[] {0, 0, 0, 0, 0});
    int[][] clipped = new int[24][];
    int count = 0;

    // An edge whose two ends are both on screen adds only its start vertex. Otherwise the
    // crossings of that edge with the borders are added after it, which keeps the points in order
    // around the outline.
    for(int i = 0; i < 3; i++) {
      if(isInBounds(points[i][0], points[i][1])) {
        clipped[count++] = points[i];
        if(isInBounds(points[i + 1][0], points[i + 1][1])) {
          continue;
        }
      }

      int edgeHit = 0;

      for(int e = 0; e < 4; e++) {
        int[] p;
        // A crossing is dropped when it equals either end of the edge, lies outside the edge
        // segment, or is off screen. A parallel border gives Integer.MAX_VALUE, which always fails
        // isInBounds.
        if(((p = intersectLine(((float)points[i][0]), ((float)points[i][1]), ((float)points[i + 1][0]), ((float)points[i + 1][1]), e % 2 == 0, edges[e]))[0] == points[i][0] && p[1] == points[i][1] || p[0] == points[i + 1][0] && p[1] == points[i + 1][1] || !isWithinEdge(p, points[i], points[i + 1]) || !isInBounds(p[0], p[1]))) {
          continue;
        }

        if(isCorner(p[0], p[1])) {
          if(edgeHit != 0) {
            edgeHit = 0;
            continue;
          }

          edgeHit = 1;
        }

        clipped[count++] = p;
      }
    }

    // Fewer than three collected points leave nothing to fill.
    if(count < 3) {
      return;
    }

    int i;
    // Fills consecutive triples while three points remain; the 24 slots leave null entries after
    // the last point to stop the loop. Example with four points p0 to p3: the loop draws p0p1p2
    // and p1p2p3, then the two closing calls draw p2p3p0 and p3p0p1.
    for(i = 0; clipped[i] != null && clipped[i + 1] != null && clipped[i + 2] != null; i++) {
      ScaledGraphics.fillTriangle(clipped[i][0], clipped[i][1], clipped[i + 1][0], clipped[i + 1][1], clipped[i + 2][0], clipped[i + 2][1]);
    }

    ScaledGraphics.fillTriangle(clipped[i][0], clipped[i][1], clipped[i + 1][0], clipped[i + 1][1], clipped[0][0], clipped[0][1]);
    ScaledGraphics.fillTriangle(clipped[i + 1][0], clipped[i + 1][1], clipped[0][0], clipped[0][1], clipped[1][0], clipped[1][1]);
  }

  /**
   * The bounds are inclusive, so x may be 240 and y may be 320.
   */
  private static final boolean isInBounds(int x, int y) {
    if(x < 0) {
      return false;
    } else if(x > 240) {
      return false;
    } else if(y < 0) {
      return false;
    } else if(y > 320) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Checks the range along x, or along y when the edge is vertical. An edge whose two ends are the
   * same point always returns false.
   */
  private static final boolean isWithinEdge(int[] point, int[] start, int[] end) {
    if(start[0] < end[0]) {
      if(point[0] >= start[0] && point[0] <= end[0]) {
        return true;
      }
    } else if(end[0] < start[0]) {
      if(point[0] >= end[0] && point[0] <= start[0]) {
        return true;
      }
    } else if(start[1] < end[1]) {
      if(point[1] >= start[1] && point[1] <= end[1]) {
        return true;
      }
    } else if(end[1] < start[1] && point[1] >= end[1] && point[1] <= start[1]) {
      return true;
    }

    return false;
  }

  // True when (x, y) is one of the four screen corners (x in {0,240} and y in {0,320}).
  private static final boolean isCorner(int x, int y) {
    return !(x != 0 && x != 240 || y != 0 && y != 320);
  }

  // Intersection of the line through (x1,y1)-(x2,y2) with the line x=edge (verticalEdge=true)
  // or y=edge (verticalEdge=false), returned as {x, y}. When the line is parallel to the border,
  // the free coordinate is Integer.MAX_VALUE.
  private static final int[] intersectLine(float x1, float y1, float x2, float y2, boolean verticalEdge, float edge) {
    int[] result = new int[2];
    int[] target;
    int index;
    int value;
    float t;
    float base;
    if(verticalEdge) {
      result[0] = ((int)edge);
      if(x2 == x1) {
        target = result;
        index = 1;
        value = Integer.MAX_VALUE;
      } else {
        target = result;
        index = 1;
        // Computed in float and truncated toward zero by the int cast. Example: the line
        // (0,0)-(10,20) meets x=5 at y = 2*5 + 0 = 10.
        t = (y2 - y1) / (x2 - x1) * (edge - x1);
        base = y1;
        value = ((int)(t + base));
      }
    } else {
      result[1] = ((int)edge);
      if(y2 == y1) {
        target = result;
        index = 0;
        value = Integer.MAX_VALUE;
      } else {
        target = result;
        index = 0;
        t = (x2 - x1) / (y2 - y1) * (edge - y1);
        base = x1;
        value = ((int)(t + base));
      }
    }

    target[index] = value;
    return result;
  }

  // Writes the number right-aligned into numberBuffer, followed by a space and the text of textId
  // when textId is not negative. numberStart and numberEnd mark the written range.
  private static void formatNumber(int value, int textId, int decimalPos) {
    int digits = 0;
    int negative = 0;
    if(value < 0) {
      value = -value;
      negative = 1;
    }

    // Fills from the end of the buffer backwards: the text first, then a space, then the digits
    // from lowest to highest.
    int pos = numberBuffer.length - 1;
    if(textId >= 0) {
      byte[] text = BitReader.getTextBytes(textId);
      int textLen = text.length;
      pos -= textLen;
      System.arraycopy(text, 0, numberBuffer, pos + 1, textLen);
      numberBuffer[pos--] = 32;
    }

    // Always writes at least one digit, so a value of 0 gives "0". Example: -1234 with decimalPos
    // 2 gives "-12.34". A decimal point is inserted after decimalPos digits; a 5 with decimalPos 1
    // gives ".5".
    while(true) {
      ++digits;
      numberBuffer[pos--] = ((byte)(value % 10 + 48));
      value /= 10;
      if(decimalPos == digits) {
        numberBuffer[pos--] = 46;
      }

      // Thousands are grouped with a space for these two texts.
      if(value > 0 && (textId == 330 || textId == 108) && digits % 3 == 0) {
        numberBuffer[pos--] = 32;
      }

      // The loop also stops when the buffer is full, and the minus sign is then left out.
      if(pos < 0 || value <= 0) {
        if(negative != 0 && pos >= 0) {
          numberBuffer[pos--] = 45;
        }

        numberStart = pos + 1;
        numberEnd = numberBuffer.length;
        return;
      }
    }
  }

  private static int drawNumber(int value, int textId, int decimalPos, int x, int y, int maxWidth, int flags) {
    formatNumber(value, textId, decimalPos);
    // The range limits showText to the written part of numberBuffer. They are reset to -1
    // afterwards so later text is drawn whole, and the width measured while drawing is returned.
    Button.rangeStart = numberStart;
    Button.rangeEnd = numberEnd;
    showText(numberBuffer, x, y, maxWidth, flags);
    Button.rangeStart = -1;
    Button.rangeEnd = -1;
    return Button.lastWidth;
  }

  // Finds where the line starting at start has to break to fit in maxWidth pixels of the font at
  // buttons[index]. Words are measured whole; spaces add the font's space width. Returns the
  // position of the break, or of the line end when the rest fits.
  private static int wrapLine(String text, int index, int start, int maxWidth) {
    int cursor = start;
    int length = text.length();
    boolean inWord = true;
    int width = 0;
    int breakAt = cursor;
    int wordStart = cursor;

    // Alternates between scanning a word and skipping spaces. Each word is measured when it ends,
    // and each space adds glyphMetrics[3].
    while(width < maxWidth) {
      if(cursor == length || text.charAt(cursor) == 10) {
        if(inWord) {
          buttons[index].measure(text, wordStart, cursor);
          width += Button.lastWidth;
        }

        if(width >= maxWidth && breakAt != start) {
          return breakAt;
        }

        return cursor;
      }

      if(inWord) {
        if(text.charAt(cursor) == 32) {
          buttons[index].measure(text, wordStart, cursor);
          if((width += Button.lastWidth) >= maxWidth) {
            // If the first word alone is too wide, the break goes at the space right after it so
            // the line still moves forward.
            if(breakAt == start) {
              breakAt = cursor;
            }

            return breakAt;
          }

          breakAt = cursor;
          inWord = false;
          continue;
        }

        ++cursor;
        continue;
      }

      if(text.charAt(cursor) == 32) {
        width += buttons[index].glyphMetrics[3];
        ++cursor;
        continue;
      }

      wordStart = cursor;
      inWord = true;
    }

    return breakAt;
  }

  // Rewraps UTF-8 encoded text via wrapText and returns the result as UTF-8 bytes.
  private static byte[] wrapBytes(byte[] text, int index, int maxWidth) {
    try {
      String wrapped;
      // Any exception, such as an encoding failure, makes the result null.
      return (wrapped = wrapText(new String(text, "UTF-8"), index, maxWidth)).getBytes("UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  // Rewraps a string so every line fits in maxWidth pixels, replacing the character at each
  // break with '\n'.
  private static String wrapText(String text, int index, int maxWidth) {
    int pos = 0;
    int length = text.length();
    String result = new String(text);

    while(pos < length) {
      int i;
      // When wrapLine gives back the start position and it is not a newline, nothing fits. The
      // rest is then left unbroken so pos still advances and the loop ends.
      if((i = wrapLine(text, index, pos, maxWidth)) == pos && text.charAt(i) != 10) {
        i = length;
      }

      if(i < length) {
        // The character at the break is replaced rather than inserted, so result keeps the same
        // length as text. Positions found in text therefore still match result.
        result = new StringBuffer().append(result.substring(0, i)).append('\n').append(result.substring(i + 1)).toString();
      }

      pos = i + 1;
    }

    return result;
  }

  /**
   * Resolves the text id through BitReader and draws it with the font at buttons[index], always
   * passing false as the last flag.
   */
  private static void drawTextAt(int dataId, int index, int x, int y, int flags) {
    buttons[index].drawText(renderer, BitReader.getText(dataId), x, y, flags, false);
  }

  /**
   * Same as drawTextAt, but the caller chooses the last flag passed to drawText.
   */
  private static void drawTextWrapped(int dataId, int index, int x, int y, int flags, boolean flag) {
    buttons[index].drawText(renderer, BitReader.getText(dataId), x, y, flags, flag);
  }

  /**
   * Draws a literal string with the font at buttons[index], always passing false as the last flag.
   */
  private static void drawStringAt(String text, int index, int x, int y, int flags) {
    buttons[index].drawText(renderer, text, x, y, flags, false);
  }

  /**
   * Draws a literal string with the font at buttons[index], passing the caller's flag through to
   * drawText.
   */
  private static void drawStringWrapped(String text, int index, int x, int y, int flags, boolean flag) {
    buttons[index].drawText(renderer, text, x, y, flags, flag);
  }
}
