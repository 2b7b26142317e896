/*
 * Keeps a game's screen state, tables and drawing helpers in static fields behind a GameCanvas.
 * setState and its variants move a small state machine, and initGame allocates the shared arrays
 * before resetGameState2 fills in default values. loadLevel reads per-part option tables from
 * Resources, and accumulateStats, applyStatScale and scaleBounds turn chosen options into
 * 4096-based scale factors. rasterizeSprite composites a sprite frame into a cached ARGB canvas,
 * which drawScaledSprite and setSpriteAlpha then read, and both use pixelBuffer as scratch space.
 * The remaining helpers clip triangle fills to a 240x260 screen, format numbers into a byte buffer
 * and word-wrap text for the font sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  /**
   * Thirty-one ascending values: steps of 8000 and 12000 at first, then 20000 up to 300000, then
   * 50000 up to 1000000.
   */
  static final int[] scoreThresholds = { 0, 8000, 20000, 40000, 60000, 80000,
      100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000,
      280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
      700000, 750000, 800000, 850000, 900000, 950000, 1000000 };

  static final int[][] itemInfo;

  static final int[][] stageData;

  static final int stageCount;

  static final int[][] itemMatrix;

  static final int slotCount;

  static Graphics graphics;
  /**
   * hasNegativeSlot scans entries 1 to 19 of this array for negative values.
   */
  static byte[] keyStates;

  static int gameState;
  static int previousState;

  /**
   * State that restoreSavedState returns to, stored by setStateKeep.
   */
  static int lastAction;

  /**
   * Reset to 0 on every state change.
   */
  static byte stateStep;

  static boolean forceRedraw;
  static boolean stateChanged;

  static int selectedIndex;

  static boolean initialized;
  static boolean continueAvailable;
  static byte[] configBytes;

  static boolean hasFinished;
  static boolean finished;

  static int[] costs;

  static String resourceName;

  static int[] labelIds;
  static int[] entityData;
  static byte[] levelCounts;

  static int[][] animFrames;
  static byte[][] spriteFrameFlags;
  /**
   * Indexed as [part][option][stat]. loadLevel leaves option 0 of every part all zero.
   */
  static byte[][][] optionValues;

  /**
   * Index 0 is never read from the resource, so it stays 0. Indices 1 to 4 act as percentages in
   * accumulateStats.
   */
  static byte[] scriptBytes;
  static int[] progressCounts;
  static byte[][] saveSlots;
  static byte[] activeSlot;
  static boolean hasBonusA;

  static boolean audioReady;

  static int bestScore;
  static byte[][] cellStates;
  static int[][] bestScores;

  static int elapsedTime;

  static int extraTime;

  static int lastCost;

  static Sprite[] sprites;
  /**
   * 15000-int scratch area shared by rasterizeSprite and drawScaledSprite, and also handed to
   * Sprite.sharedBuffer. A scaled frame must fit in it, so dstW * dstH must not exceed 15000.
   */
  static int[] pixelBuffer;
  /**
   * Per frame: width, height, originX and originY, each stored as a byte.
   */
  static byte[][] frameMasks;
  static int[][] frameData;
  static int fadeAlpha;
  static int gridRows;
  static Image backBuffer2;
  static Graphics backGraphics;
  /**
   * Step counter for stepTransition: 2, 1 and 0 each draw one step, and a negative value means
   * idle.
   */
  static int lastMenu;
  static Sprite[] uiSprites;
  static int bannerY;
  static boolean bannerShown2;
  static int cheatIndex;
  static boolean cheatMode;
  static int[] maxScores;
  static final byte[] messageBytes2;
  /**
   * numberStart and numberEnd mark the span of messageBytes2 written by the last formatNumber
   * call.
   */
  static int numberStart;
  static int numberEnd;
  public static String currentMessage;
  static int checksum;
  static int barWidth;

  private static boolean hasNegativeSlot() {
    for (int i = 1; i < 20; i++) {
      if (keyStates[i] < 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every state change records the state being left, restarts stateStep and raises both redraw
   * flags, so callers never set these fields by hand.
   */
  private static void setState(int state) {
    previousState = gameState;
    gameState = state;
    stateStep = 0;
    forceRedraw = true;
    stateChanged = true;
  }

  static void setStateKeep(int state, int keep) {
    GameScreen.setState(state);
    lastAction = keep;
  }

  private static void restoreSavedState() {
    GameScreen.setState(lastAction);
  }

  private static void restorePreviousState() {
    GameScreen.setState(previousState);
  }

  private static void initGame() throws Exception {
    // The allocation order matters: configBytes and saveSlots must exist before resetGameState2
    // writes into them.
    actor.sharedTable = null;

    bannerY = 0;
    bannerShown2 = false;

    GameScreen.hasFinished = false;
    GameScreen.finished = true;

    sprites = new Sprite[51];
    uiSprites = new Sprite[4];

    pixelBuffer = new int[15000];
    Sprite.sharedBuffer = pixelBuffer;

    GameScreen.configBytes = new byte[6];
    // Each slot holds 9 bytes, one per part, matching the 9 parts read by loadLevel.
    GameScreen.saveSlots = new byte[slotCount][9];

    GameScreen.costs = new int[22];
    initArrays();

    progressCounts = new int[5];

    selectedIndex = -1;

    Resources.prepare(9, 50);

    GameScreen.continueAvailable = false;

    audioReady = false;

    GameScreen.cellStates = new byte[6][5];
    GameScreen.bestScores = new int[6][5];

    resetGameState2();

    GameScreen.initialized = true;
  }

  private static void resetGameState2() {
    elapsedTime = 0;
    checksum = 0;
    barWidth = 0;
    GameScreen.extraTime = 0;
    bestScore = 0;
    updateRank();

    // configBytes[4] starts at -1, while the other five entries start at 0 or 1.
    GameScreen.configBytes[4] = (byte) -1;
    GameScreen.configBytes[1] = 0;
    GameScreen.configBytes[2] = 0;
    GameScreen.configBytes[0] = 1;
    GameScreen.configBytes[3] = 0;
    GameScreen.configBytes[5] = 0;

    for (int i = 0; i < slotCount; i++) {
      for (int j = 0; j < 9; j++) {
        saveSlots[i][j] = 0;
      }
    }
    lastCost = 0;

    hasBonusA = true;
    GameScreen.cheatIndex = 0;

    GameScreen.cheatMode = false;
    currentMessage = null;
  }

  /**
   * Arms a three-call sequence in stepTransition. The rows argument is the text id drawn on step
   * 1.
   */
  static void startTransition(int rows) {
    GameScreen.fadeAlpha = 0;
    GameScreen.lastMenu = 2;
    GameScreen.gridRows = rows;
  }

  /**
   * Each call performs one step, counting down. Step 2 fills a 191x26 box with a white outline,
   * step 1 draws the text of gridRows centred at x=95, and step 0 sets fadeAlpha to 16384. After
   * that, lastMenu is -1 and further calls return at once.
   */
  private static void stepTransition() {
    if (GameScreen.lastMenu < 0) {
      return;
    }
    switch (GameScreen.lastMenu) {
      case 0:
        GameScreen.fadeAlpha = 16384;
        break;
      case 1:
        uiSprites[3].palette = 0;
        uiSprites[3].renderTextPlain(backGraphics, Resources.getText(GameScreen.gridRows),
            95, 13, 3);
        break;
      case 2:
        backGraphics.setColor(2244064);
        backGraphics.fillRect(0, 0, 191, 26);
        backGraphics.setColor(16777215);
        backGraphics.drawRect(0, 0, 190, 25);
        break;
    }
    GameScreen.lastMenu--;
  }

  private static void drawLogo(int x, int y) {
    graphics.drawImage(backBuffer2, x, y, 0);
  }

  /**
   * Reads, in this order, four script bytes and then nine parts, each with a label id, an entity
   * byte, an option count and then that many options. The count must be at least 1, because entry
   * 0 is written without a check.
   */
  private static void loadLevel(int level) throws Exception {
    Resources.open(level);

    scriptBytes = new byte[5];

    for (int i = 1; i < 5; i++) {
      scriptBytes[i] = (byte) Resources.readByte();
    }

    labelIds = new int[9];
    entityData = new int[9];
    levelCounts = new byte[9];

    animFrames = new int[9][];
    spriteFrameFlags = new byte[9][];

    optionValues = new byte[9][][];

    for (int i = 0; i < 9; i++) {
      labelIds[i] = Resources.readShort();
      entityData[i] = Resources.readByte();

      GameScreen.levelCounts[i] = (byte) Resources.readByte();

      animFrames[i] = new int[GameScreen.levelCounts[i]];

      optionValues[i] = new byte[GameScreen.levelCounts[i]][5];

      spriteFrameFlags[i] = new byte[GameScreen.levelCounts[i]];

      // Option 0 stores only a frame id, so its stat values keep their default of zero.
      animFrames[i][0] = Resources.readShort();

      for (int j = 1; j < GameScreen.levelCounts[i]; j++) {
        int flag = Resources.readShort();
        // Only the low 12 bits of the short are the frame id.
        animFrames[i][j] = flag & 4095;

        spriteFrameFlags[i][j] = (byte) Resources.readByte();
        optionValues[i][j][0] = (byte) Resources.readByte();

        // the top bits carry the sign of each packed value
        flag = flag >> 12;

        int packed = Resources.readShort();

        for (int m = 1; m < 5; m++) {
          // Each stat magnitude is one 4-bit nibble, taken low nibble first. For example, packed
          // 0x0321 with sign bits 0b0010 gives stats 1, -2, 3 and 0 for m = 1 to 4.
          optionValues[i][j][m] = (byte) (packed >> (m - 1) * 4 & 15);

          if ((flag >> m - 1 & 1) != 0) {
            optionValues[i][j][m] = (byte) -optionValues[i][j][m];
          }
        }
      }
    }

    maxScores = new int[5];

    computeMaxScores();
  }

  /**
   * For each stat 1 to 4, adds up over the nine parts the largest value any option offers. Option
   * 0 is all zero, so each part adds at least 0. maxScores[0] stays 0.
   */
  private static void computeMaxScores() {
    for (int idx = 1; idx < 5; idx++) {
      for (int p = 0; p < 9; p++) {
        byte max = GameScreen.optionValues[p][0][idx];
        for (int q = 1; q < GameScreen.levelCounts[p]; q++) {
          if (max < GameScreen.optionValues[p][q][idx]) {
            max = GameScreen.optionValues[p][q][idx];
          }
        }
        GameScreen.maxScores[idx] += max;
      }
    }
  }

  /**
   * Each choices[j] must be a valid option index for part j.
   */
  private static void accumulateStats(int[] statSums, byte[] choices) {
    for (int i = 0; i < 5; i++) {
      statSums[i] = 0;
    }

    for (int j = 0; j < 9; j++) {
      for (int k = 0; k < 5; k++) {
        statSums[k] += GameScreen.optionValues[j][choices[j]][k];
      }
    }
    for (int m = 0; m < 5; m++) {
      // The multiplication happens before the shift, so the result is sum * percent * 4096 / 100
      // in 4096 = 1.0 fixed point. For example, a sum of 5 at 20 percent gives 409600 / 100 =
      // 4096. Stat 0 always ends at 0, because scriptBytes[0] is 0.
      statSums[m] = statSums[m] * GameScreen.scriptBytes[m] << 12;
      statSums[m] /= 100;
    }
  }

  /**
   * Scales base by (1 + stats[idx] / 4096). For example, base 100 with 2048 gives 150. Stat 3 is
   * applied negated, so the same value gives 50. The arithmetic shift rounds toward negative
   * infinity.
   */
  private static int applyStatScale(int base, int idx, int[] stats) {
    int n = stats[idx];

    if (idx == 3) {
      n = -n;
    }

    return base + (base * n >> 12);
  }

  private static void loadSaveSlot(int slot) {
    // activeSlot must already hold at least 9 entries.
    for (int i = 0; i < 9; i++) {
      GameScreen.activeSlot[i] = GameScreen.saveSlots[slot][i];
    }
  }

  /**
   * The four ranges grow with stat 1, and the cooldown shrinks as stat 3 grows.
   */
  private static void scaleBounds(actor sprite, int[] scales) {
    for (int i = 0; i < 4; i++) {
      sprite.ranges[i] = applyStatScale(sprite.ranges[i], 1, scales);
    }
    sprite.cooldown = applyStatScale(sprite.cooldown, 3, scales);
  }

  /**
   * Builds an ARGB canvas the size of the frame's bounding box and draws every module of the frame
   * into it at its offset from the box origin. The result is cached in frameData and frameMasks
   * under frameId.
   */
  private static void rasterizeSprite(int frameId, int resSlot, int frameIdx) {
    Sprite sprite = GameScreen.sprites[resSlot];

    int[] bounds = new int[4];

    sprite.getFrameBounds(bounds, frameIdx, 0, 0, 0);

    int originX = bounds[0];
    int originY = bounds[1];
    int width = bounds[2] - bounds[0];
    int height = bounds[3] - bounds[1];

    System.gc();

    int[] canvas = new int[width * height];

    byte pieceCount = sprite.frameModuleCounts[frameIdx];
    // Each module entry is 4 bytes: module index, x, y and flags. That is why the offset is
    // multiplied by 4.
    int off = sprite.frameModuleOffsets[frameIdx] << 2;

    for (int k = 0; k < pieceCount; k++) {
      byte pieceIdx = sprite.frameModules[off++];
      int offX = sprite.frameModules[off++] - originX;
      int offY = sprite.frameModules[off++] - originY;
      byte flags = sprite.frameModules[off++];

      byte w = sprite.moduleWidths[pieceIdx];
      byte h = sprite.moduleHeights[pieceIdx];

      boolean flipX = (flags & 1) != 0;
      boolean flipY = (flags & 2) != 0;

      // The module's pixels are read below from pixelBuffer, w per row.
      if (sprite.moduleData != null) {
        sprite.decodeModule(pieceIdx, 0);
      } else if (sprite.paletteModules != null && sprite.paletteModules[sprite.palette] != null
          && sprite.paletteModules[sprite.palette][pieceIdx] != null) {
        copyPixels(sprite.paletteModules[sprite.palette][pieceIdx], pixelBuffer, 0, w, 0, 0, w, h);
      }

      int startY;
      byte endY;
      int stepY;

      if (!flipY) {
        startY = 0;
        endY = h;
        stepY = 1;
      } else {
        // A vertical flip walks the destination rows from bottom to top, while the source is still
        // read forward.
        startY = h - 1;
        endY = -1;
        stepY = -1;
      }

      int srcIdx = 0;
      int dy = stepY;
      for (int r = startY; r != endY; r += dy) {
        int dstIdx = (offY + r) * width + offX;
        if (!flipX) {
          int remaining = w;
          while (true) {
            int left = remaining;
            remaining--;
            if (left <= 0) {
              break;
            }
            // Pixels with zero alpha are skipped, so transparent areas keep whatever earlier
            // modules drew there.
            if ((GameScreen.pixelBuffer[srcIdx] & -16777216) != 0) {
              canvas[dstIdx] = GameScreen.pixelBuffer[srcIdx];
            }
            srcIdx++;
            dstIdx++;
          }
        } else {
          // A horizontal flip jumps to the end of the source row and reads it backwards. The
          // increment after the loop then lands on the start of the next row (s + w).
          srcIdx += w - 1;
          for (int col = 0; col < w; col++) {
            if ((GameScreen.pixelBuffer[srcIdx - col] & -16777216) != 0) {
              canvas[dstIdx] = GameScreen.pixelBuffer[srcIdx - col];
            }
            dstIdx++;
          }

          srcIdx++;
        }
      }
    }

    GameScreen.frameData[frameId] = canvas;

    GameScreen.frameMasks[frameId] = new byte[4];
    // These byte casts keep the values exact only within -128 to 127.
    GameScreen.frameMasks[frameId][0] = (byte) width;
    GameScreen.frameMasks[frameId][1] = (byte) height;
    GameScreen.frameMasks[frameId][2] = (byte) originX;
    GameScreen.frameMasks[frameId][3] = (byte) originY;
  }

  /**
   * scale uses 4096 = 1.0 and is capped at 8192 (2x). Sampling is nearest-neighbour around the
   * frame centre. For example, srcW 20 at 8192 gives dstW 40: ix 0 samples column 0 and ix 39
   * samples (19 << 12) / 8192 + 10 = 19.
   */
  static void drawScaledSprite(int slot, int scale, int x, int y, int flags) {
    int[] pixels = frameData[slot];

    if (scale > 8192) {
      scale = 8192;
    }

    int srcW = frameMasks[slot][0];
    int srcH = frameMasks[slot][1];
    int offX = frameMasks[slot][2];
    int offY = frameMasks[slot][3];

    int dstW = srcW * scale >> 12;
    int dstH = srcH * scale >> 12;

    int dstOffX = offX * scale >> 12;
    int dstOffY = offY * scale >> 12;

    int startX;
    int stepX;

    if ((flags & 1) == 0) {
      startX = 0;
      stepX = 1;
    } else {
      startX = dstW - 1;
      stepX = -1;
    }

    int startY;
    int stepY;

    if ((flags & 2) == 0) {
      startY = 0;
      stepY = 1;
    } else {
      startY = dstH - 1;
      stepY = -1;
    }

    int writeIdx = startY;
    for (int iy = 0; iy < dstH; iy++) {
      int readIdx = startX;
      for (int ix = 0; ix < dstW; ix++) {
        int srcX = ((ix - (dstW >> 1)) << 12) / scale + (srcW >> 1);
        int srcY = ((iy - (dstH >> 1)) << 12) / scale + (srcH >> 1);

        // Clamping keeps rounding at the edges from indexing outside the source frame.
        if (srcX < 0) {
          srcX = 0;
        }
        if (srcX >= srcW) {
          srcX = srcW - 1;
        }
        if (srcY < 0) {
          srcY = 0;
        }
        if (srcY >= srcH) {
          srcY = srcH - 1;
        }

        // Flipping is done by writing to the mirrored position in pixelBuffer, while the source is
        // always read in normal order.
        pixelBuffer[readIdx + writeIdx * dstW] = pixels[srcX + srcY * srcW];
        readIdx += stepX;
      }
      writeIdx += stepY;
    }
    x += dstOffX;
    y += dstOffY;
    // drawRGB is called with alpha processing on, and any exception it throws is ignored.
    try {
      graphics.drawRGB(pixelBuffer, 0, dstW, x, y, dstW, dstH, true);
    } catch (Exception e) {
    }
  }

  /**
   * Changes the cached frame in place, so every later draw of this slot uses the new alpha. Pixels
   * set to alpha 0 fail the mask test, so later calls never change them again.
   */
  private static void setSpriteAlpha(int slot, int alpha) {
    int[] pixels = frameData[slot];

    int len = pixels.length;
    alpha &= 255;
    for (int i = len - 1; i >= 0; i--) {
      if ((pixels[i] & -16777216) != 0) {
        pixels[i] = pixels[i] & 16777215 | alpha << 24;
      }
    }
  }

  private static void fillClippedRect(int x, int y, int w, int h) {
    int clipX1 = graphics.getClipX();
    int clipX2 = clipX1 + graphics.getClipWidth();
    int clipY1 = graphics.getClipY();
    int clipY2 = clipY1 + graphics.getClipHeight();

    // Returns without drawing when the rectangle lies wholly outside the clip. Otherwise each side
    // is trimmed to the clip, so x = -5, w = 20 against a clip starting at 0 becomes x = 0, w =
    // 15.
    if (x >= clipX2 || x + w < clipX1 || y >= clipY2 || y + h < clipY1) {
      return;
    }
    if (x < clipX1) {
      w -= clipX1 - x;
      x = clipX1;
    }
    if (x + w >= clipX2) {
      w -= x + w - clipX2;
    }
    if (y < clipY1) {
      h -= clipY1 - y;
      y = clipY1;
    }
    if (y + h >= clipY2) {
      h -= y + h - clipY2;
    }

    graphics.fillRect(x, y, w, h);
  }

  static void fillTriangleAt(int x1, int y1, int x2, int y2, int x3, int y3) {
    fillClippedTriangle(graphics, x1, y1, x2, y2, x3, y3);
  }

  // Clips the triangle to the 240x260 screen and fills the resulting polygon as a fan of triangles.
  private static final void fillClippedTriangle(Graphics g, int x1, int y1,
      int x2, int y2, int x3, int y3) {
    // When all three vertices lie on screen, the triangle is drawn directly and no clipping is
    // done.
    if (isInside(x1, y1) && isInside(x2, y2) && isInside(x3, y3)) {
      g.fillTriangle(x1, y1, x2, y2, x3, y3);
      return;
    }
    // The first vertex is repeated at the end, so edge + 1 always names the closing vertex.
    int[][] points = { { x1, y1 }, { x2, y2 }, { x3, y3 }, { x1, y1 } };

    // Sides 0 and 2 are the vertical lines x=0 and x=240, and sides 1 and 3 are the horizontal
    // lines y=0 and y=260, chosen by side % 2.
    int[] clipEdges = { 0, 0, 240, 260, 0 };
    int[] clipPad = { 0, 0, 0, 0, 0 };

    // At most 3 vertices plus 4 hits per edge are stored. Unused entries stay null, and the first
    // null ends the fan loop below.
    int[][] polygon = new int[24][];

    int count = 0;
    for (int edge = 0; edge < 3; edge++) {
      if (isInside(points[edge][0], points[edge][1])) {
        polygon[count++] = points[edge];

        // An edge with both ends on screen cannot cross a screen side, so its intersections are
        // skipped.
        if (isInside(points[edge + 1][0], points[edge + 1][1])) {
          continue;
        }
      }
      boolean cornerSeen = false;

      for (int side = 0; side < 4; side++) {
        int[] hit = intersectEdge(points[edge][0], points[edge][1],
            points[edge + 1][0], points[edge + 1][1], side % 2 == 0,
            clipEdges[side]);

        // Hits equal to an endpoint are dropped, because that endpoint was either added already or
        // lies off screen.
        if (hit[0] != points[edge][0] || hit[1] != points[edge][1]) {
          if (hit[0] != points[edge + 1][0] || hit[1] != points[edge + 1][1]) {
            if (isOnSegment(hit, points[edge], points[edge + 1])) {
              if (isInside(hit[0], hit[1])) {
                // An edge through a screen corner hits both a vertical and a horizontal line at
                // that point. The flag lets the first corner hit through and drops the next one.
                if (isCorner(hit[0], hit[1])) {
                  if (cornerSeen) {
                    cornerSeen = false;
                    continue;
                  }
                  cornerSeen = true;
                }
                polygon[count++] = hit;
              }
            }
          }
        }
      }
    }
    // Fewer than 3 points means the triangle lies wholly off screen, unless no point was found
    // and it covers the whole screen, in which case the screen is filled.
    if (count < 3) {
      // The screen centre (120,130) is tested to tell whether the triangle covers the screen.
      if (count == 0 && containsPoint(x1, y1, x2, y2, x3, y3, 120, 130)) {
        g.fillRect(0, 0, 240, 260);
      }
      return;
    }
    int next = 0;
    while (true) {
      int first = next;
      if (polygon[first] == null || polygon[first + 1] == null
          || polygon[first + 2] == null) {
        break;
      }
      // Fan triangles share polygon[0] and advance one point at a time until a null entry ends the
      // run.
      g.fillTriangle(polygon[0][0], polygon[0][1], polygon[first + 1][0],
          polygon[first + 1][1], polygon[first + 2][0], polygon[first + 2][1]);

      next = first + 1;
    }
    // Here first equals count - 2. The two closing triangles join the last two points back to
    // points 0 and 1.
    int first = next;

    g.fillTriangle(polygon[first][0], polygon[first][1], polygon[first + 1][0],
        polygon[first + 1][1], polygon[0][0], polygon[0][1]);

    g.fillTriangle(polygon[first + 1][0], polygon[first + 1][1], polygon[0][0],
        polygon[0][1], polygon[1][0], polygon[1][1]);
  }

  /**
   * The bounds are inclusive, so points on x=240 or y=260 count as inside.
   */
  private static final boolean isInside(int x, int y) {
    return x >= 0 && x <= 240 && y >= 0 && y <= 260;
  }

  /**
   * Computes the three edge cross products in long to avoid overflow. The point is inside, or on
   * an edge, when all three share a sign. A degenerate triangle gives three zeros and returns
   * true.
   */
  private static boolean containsPoint(int x1, int y1, int x2, int y2, int x3, int y3,
      int px, int py) {
    long d1 = (long) (x2 - x1) * (py - y1) - (long) (y2 - y1) * (px - x1);
    long d2 = (long) (x3 - x2) * (py - y2) - (long) (y3 - y2) * (px - x2);
    long d3 = (long) (x1 - x3) * (py - y3) - (long) (y1 - y3) * (px - x3);
    return (d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0);
  }

  /**
   * The point is assumed to lie on the line through the segment, so checking one coordinate range
   * is enough. The y range is used only when x is equal at both ends. A zero-length segment
   * returns false.
   */
  private static final boolean isOnSegment(int[] point, int[] from, int[] to) {
    if (from[0] < to[0]) {
      if (point[0] >= from[0] && point[0] <= to[0]) {
        return true;
      }
    } else if (to[0] < from[0]) {
      if (point[0] >= to[0] && point[0] <= from[0]) {
        return true;
      }
    } else if (from[1] < to[1]) {
      if (point[1] >= from[1] && point[1] <= to[1]) {
        return true;
      }
    } else if (to[1] < from[1]) {
      if (point[1] >= to[1] && point[1] <= from[1]) {
        return true;
      }
    }
    return false;
  }

  private static final boolean isCorner(int x, int y) {
    return x == 0 || x == 240 ? (y == 0 || y == 260) : false;
  }

  /**
   * For a vertical side, returns (edgePos, y on the line at that x). For example, (-10,0) to
   * (10,20) against x=0 gives (0,10). A line parallel to the side gets Integer.MAX_VALUE, which
   * isInside then rejects. The float results are truncated toward zero.
   */
  private static final int[] intersectEdge(float x1, float y1, float x2,
      float y2, boolean vertical, float edgePos) {
    int[] result = new int[2];

    if (vertical) {
      result[0] = (int) edgePos;

      if (x2 == x1) {
        result[1] = Integer.MAX_VALUE;
      } else {
        result[1] = (int) ((y2 - y1) / (x2 - x1) * (edgePos - x1) + y1);
      }
    } else {
      result[1] = (int) edgePos;

      if (y2 == y1) {
        result[0] = Integer.MAX_VALUE;
      } else {
        result[0] = (int) ((x2 - x1) / (y2 - y1) * (edgePos - y1) + x1);
      }
    }
    return result;
  }

  // Writes the number right-aligned into messageBytes2, followed by the label text if one is given.
  private static void formatNumber(int value, int labelId, int decimalAt) {
    boolean isNegative = false;
    int decimalPos = 0;

    if (value < 0) {
      value = -value;
      isNegative = true;
    }

    // The buffer is filled from its end backwards: label first, then digits, then the sign.
    int writeIdx = messageBytes2.length - 1;

    if (labelId >= 0) {
      byte[] labelBytes = Resources.getTextBytes(labelId);

      int labelLen = labelBytes.length;

      writeIdx -= labelLen;

      System.arraycopy(labelBytes, 0, messageBytes2, writeIdx + 1, labelLen);

      // Byte 32 is a space between the number and its label.
      messageBytes2[writeIdx--] = (byte) 32;
    }

    do {
      decimalPos++;

      messageBytes2[writeIdx--] = (byte) (48 + value % 10);

      value /= 10;

      // After decimalAt digits a '.' is inserted. The loop goes on while digits remain or the
      // point has not been passed, so a leading zero appears. For example, 1234 with 2 gives
      // "12.34", and 5 with 2 gives "0.05".
      if (decimalAt == decimalPos) {
        messageBytes2[writeIdx--] = (byte) 46;
      }

      // Only these two label ids group the digits in threes with spaces.
      if (value > 0
          && (labelId == 322 || labelId == 108)
          && decimalPos % 3 == 0) {
        messageBytes2[writeIdx--] = (byte) 32;
      }
    } while (writeIdx >= 0 && (value > 0 || decimalPos <= decimalAt));

    if (isNegative && writeIdx >= 0) {
      messageBytes2[writeIdx--] = (byte) 45;
    }

    numberStart = writeIdx + 1;
    numberEnd = messageBytes2.length;
  }

  /**
   * drawUtf8 decodes the whole buffer, and Sprite.rangeStart and rangeEnd mark the span just
   * written. They are set back to -1 afterwards. Returns Sprite.lastWidth after drawing.
   */
  private static int drawNumber(int value, int labelId, int decimalAt,
      int fontId, int x, int y, int anchor) {
    formatNumber(value, labelId, decimalAt);

    Sprite.rangeStart = numberStart;
    Sprite.rangeEnd = numberEnd;

    drawUtf8(messageBytes2, fontId, x, y, anchor);

    Sprite.rangeStart = -1;
    Sprite.rangeEnd = -1;

    return Sprite.lastWidth;
  }

  // Returns the index at which the line starting at startIdx has to be broken.
  private static int wrapLine(String text, int fontId, int startIdx, int maxWidth) {
    // Alternates between scanning a word and counting spaces. Each word is measured when the scan
    // reaches the space or end that follows it, and each space adds metrics[3]. The returned index
    // points at a space, a newline or the end of the text.
    int idx = startIdx;
    int len = text.length();
    boolean inWord = true;
    int totalW = 0;

    int lastWrap = idx;
    int wordStart = idx;

    while (totalW < maxWidth) {
      if (idx != len && text.charAt(idx) != '\n') {
        if (inWord) {
          if (text.charAt(idx) == ' ') {
            uiSprites[fontId].measureRange(text, wordStart, idx);

            totalW += Sprite.lastWidth;

            if (totalW >= maxWidth) {
              // If no earlier break exists, a single word that is too long breaks at the space
              // after it.
              if (lastWrap == startIdx) {
                lastWrap = idx;
              }
              return lastWrap;
            }

            lastWrap = idx;
            inWord = false;
          } else {
            idx++;
          }
        } else {
          if (text.charAt(idx) == ' ') {
            totalW += uiSprites[fontId].metrics[3];

            idx++;
          } else {
            wordStart = idx;
            inWord = true;
          }
        }
      } else {
        if (inWord) {
          uiSprites[fontId].measureRange(text, wordStart, idx);

          totalW += Sprite.lastWidth;
        }

        // The end of the text or a newline becomes the break when the last word fits or when no
        // earlier break was found.
        if (totalW < maxWidth || lastWrap == startIdx) {
          lastWrap = idx;
        }

        return lastWrap;
      }
    }

    return lastWrap;
  }

  /**
   * Returns null if decoding, wrapping or encoding throws.
   */
  private static byte[] wrapBytes(byte[] input, int fontId, int maxWidth) {
    try {
      String wrapped = wrapText(new String(input, "UTF-8"), fontId, maxWidth);

      return wrapped.getBytes("UTF-8");
    } catch (Exception _ex) {
      return null;
    }
  }

  private static String wrapText(String text, int fontId, int maxWidth) {
    int len = text.length();
    int startIdx = 0;
    int wrapIdx = 0;
    // Each break index points at a space or a newline that is replaced by '\n', so the length
    // never changes and indices into text stay valid for result.
    String result = new String(text);

    while (startIdx < len) {
      wrapIdx = wrapLine(text, fontId, startIdx, maxWidth);

      // If no usable break is found, the rest of the text is left unbroken.
      if (wrapIdx == startIdx && text.charAt(wrapIdx) != '\n') {
        wrapIdx = len;
      }

      if (wrapIdx < len) {
        result = new StringBuffer().append(result.substring(0, wrapIdx))
            .append('\n').append(result.substring(wrapIdx + 1)).toString();
      }

      startIdx = wrapIdx + 1;
    }

    return result;
  }

  private static void drawLabel(int slot, int fontId, int x, int y, int anchor) {
    uiSprites[fontId].renderText(graphics, Resources.getText(slot), x, y, anchor, false);
  }

  private static void drawLabelEx(int slot, int fontId, int x, int y,
      int anchor, boolean force) {
    uiSprites[fontId].renderText(graphics, Resources.getText(slot), x, y, anchor, force);
  }

  private static void drawString(String text, int fontId, int x, int y, int anchor) {
    uiSprites[fontId].renderText(graphics, text, x, y, anchor, false);
  }

  private static void drawStringEx(String text, int fontId, int x, int y,
      int anchor, boolean force) {
    uiSprites[fontId].renderText(graphics, text, x, y, anchor, force);
  }

  private static void drawUtf8(byte[] utf8, int fontId, int x, int y, int anchor) {
    try {
      uiSprites[fontId].renderText(graphics, new String(utf8, "UTF-8"), x, y, anchor,
          false);
    } catch (Exception _ex) {
    }
  }

  private static void drawUtf8Ex(byte[] utf8, int fontId, int x, int y,
      int anchor, boolean force) {
    try {
      uiSprites[fontId].renderText(graphics, new String(utf8, "UTF-8"), x, y, anchor,
          force);
    } catch (Exception _ex) {
    }
  }

  /**
   * Draws the text wrapped at x,y and returns what renderWrapped returns, or 0 when decoding
   * fails.
   */
  private static int measureUtf8(byte[] utf8, int fontId, int x, int y, int anchor) {
    try {
      return uiSprites[fontId].renderWrapped(graphics, new String(utf8, "UTF-8"), x,
          y, anchor);
    } catch (Exception _ex) {
      return 0;
    }
  }

  private static int measureString(String text, int fontId, int x, int y,
      int anchor) {
    return uiSprites[fontId].renderWrapped(graphics, text, x, y, anchor);
  }

}
