/*
 * Loads and frees game data in small steps, so that a caller can call a step function again and
 * again and draw between calls. Each of the two step functions switches on the shared `introFrame`
 * counter, does one chunk of work and advances the counter by one. A step that must repeat lowers
 * the counter first and keeps its own position in `loadIndex`. `unloadStage` drops what the first
 * sequence built, except one style sprite slot. All data is kept in static fields, so every step
 * and every caller sees the same state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so all instances and all the loading steps share one copy of the game
 * state.
 */
public final class GameScreen extends GameCanvas implements Runnable {

   /**
    * The 31 entries rise steadily from 0 to 1000000. They step by 20000 after 8000 up to 300000,
    * then by 50000.
    */
   static final int[] scoreThresholds = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
   static final int[][] itemInfo;
   static final int[][] stageData;
   static final int stageCount;
   static final int[][] levelMap;
   static final int slotCount;
   static final int[][] columnTables;
   static final int[] sizeTable;
   static Graphics graphics;
   static Image offImage;
   static Graphics offGraphics;
   static long frameTime;
   static boolean paused;
   static int frameCounter;
   static int dataOffset;
   static int previousState;
   static int lastAction;
   static boolean paused2;
   static boolean layoutDone;
   static Graphics backBuffer;
   static Image backBuffer3;
   static int selectedIndex;
   static Sprite currentMenu;
   static Sprite hudSprite;
   static Sprite[] buttonSprites;
   static int currentMenu2;
   static byte[] configBytes;
   static int gameMode;
   static boolean hasFinished;
   static boolean finished;
   static int[] costs;
   static String resourceName;
   static boolean useCustomStage;
   static int chosenStage;
   static int[] labelIds;
   static int[] entityData;
   static byte[] levelCounts;
   static int[][] animFrames;
   static byte[][] spriteFrameFlags;
   static byte[][][] optionValues;
   static byte[] scriptBytes;
   static int[] bounds;
   static int[] savedStatRanks;
   static byte[][] saveSlots;
   static byte[] activeSlot;
   static int[][] slotStates;
   static int[][] carColors;
   static byte[] frameCounts;
   static short[][] carStats;
   static byte[] bulletBuffer;
   static int[] bulletOrder;
   static byte bulletCursor;
   static byte[][][] frameBytes;
   static int[][][] enemyData;
   static int[] slotTimers;
   static int elapsedTime;
   static int lastCost;
   static Image bannerImage;
   static Sprite[] sprites;
   static Image tempImage;
   /**
    * Holds one `[width, height, offsetX, offsetY]` byte quadruple per rasterized frame slot,
    * paired with the pixel array at the same index in `frameData`.
    */
   static byte[][] frameBounds;
   /**
    * Holds the ARGB pixels of each rasterized frame slot, row by row, `width` pixels per row as
    * given in `frameBounds`.
    */
   static int[][] frameData;
   static Image backBuffer2;
   static Graphics backGraphics;
   static int[] cellX;
   static int[] cellY;
   static boolean[] cellVisible;
   static Sprite[] uiSprites;
   static Sprite bossSprite;
   static Sprite enemySprite;
   static short[] keyIndex;
   static short[][] keyCodes;
   /**
    * Step counter read by both load sequences. A step function returns true only when this reaches
    * its final case, so the caller must reset it before starting another sequence.
    */
   static int introFrame;
   /**
    * Inner cursor for steps that repeat. A repeating step advances it once per call and resets it
    * to 0 when it finishes, ready for the next repeating step.
    */
   static int loadIndex;
   static int[] hudMetrics;
   static int[] imageCache;
   static Image[] cachedImages;
   static Image logoImage;
   static Image groundImage;
   static Image[][] fontImages;
   static byte imageScale;
   static short[] collisionMap;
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
   static int mainSpriteIndex;
   static Actor player;
   static Actor ballSprite;
   static Actor bossActor;
   static Actor alarmTrack;
   static Actor ballObject;
   static Actor effectSprite;
   static Actor[] actorArray;
   /**
    * Marks each of the 51 sprite slots the second load sequence must load. It exists only between
    * that sequence's first step and step 27.
    */
   static boolean[] dirtyFlags;
   static int progress;
   static int[][] highScores;

   // Runs one step of the loading sequence per call; returns true once every step is done.
   private static boolean stepFirstLoadPhase() throws Exception {
      // Collects garbage before each step, so memory freed by the previous step is available
      // before new allocations.
      System.gc();
      // A value with no case (0, 2, 15, 26 to 30, 36, 38) does nothing except advance the counter,
      // so it costs one idle call.
      switch (introFrame) {
         case 1:
            // Opens a resource and reads from it, then `finish` ends the read in the same step.
            // Other steps leave a resource open across several calls until a later `finish`.
            Resources.loadResource("/3");
            Resources.setStage(0, selectedIndex);
            Resources.finish();
            break;
         case 3:
            saveGame();
            // The 240x260 buffer is created only when absent, so repeated passes reuse it.
            // `unloadStage` nulls it, so the next pass creates it again.
            if (backBuffer3 == null) {
               backBuffer3 = Image.createImage(240, 260);
               backBuffer = backBuffer3.getGraphics();
            }

            // Each per-slot array is sized by `slotCount`. Arrays are zero-filled here and filled
            // by the following steps.
            slotStates = new int[slotCount][9];
            carColors = new int[slotCount][];
            frameCounts = new byte[slotCount];
            carStats = new short[slotCount][6];
            activeSlot = new byte[9];
            savedStatRanks = new int[5];
            slotTimers = new int[slotCount];
            // The resource opened here stays open through step 4, which calls `finish` only after
            // the last slot is loaded.
            Resources.loadResource("/7");
            loadIndex = 0;
            break;
         case 4:
            // Loads one sprite set per call. Lowering `introFrame` cancels the trailing increment,
            // so step 4 runs again with the next `loadIndex`. For example, with `slotCount` 3 the
            // step runs four times: three loads, then one `finish`.
            if (loadIndex < slotCount) {
               loadSpriteSet(loadIndex);
               --introFrame;
               ++loadIndex;
            } else {
               Resources.finish();
            }
            break;
         case 5:
            Resources.loadResource("/4");
            break;
         case 6:
            currentMenu = new Sprite();
            // Tile maps 26, 27 and 28 to 33 come from the resource opened in step 5. That resource
            // stays open until `finish` in step 8.
            currentMenu = loadTileMap(26, false, 0, -1);
            currentMenu.setFrame(1, 0, -1, -1);
            currentMenu.frame = 0;
            // The draw is wrapped in a push/pop pair so the graphics state is restored before the
            // next step.
            pushGraphics();
            currentMenu.draw(graphics, 0, 120, 120, 0);
            popGraphics();
            currentMenu.refresh();

            System.gc();
            break;
         case 7:
            hudSprite = loadTileMap(27, false, 0, -1);
            hudSprite.setFrame(0, 0, -1, -1);
            hudSprite.refresh();
            break;
         case 8:
            buttonSprites = new Sprite[6];
            // Builds six button sprites from consecutive tile map ids 28 through 33.
            for (int index = 0; index < 6; ++index) {
               buttonSprites[index] = loadTileMap(28 + index, false, 0, -1);
            }
            Resources.finish();
            break;
         case 9:
            Resources.loadResource("/5");
            break;
         case 10:
            // Dropping the old sprite and collecting before `createSprite` lets its memory be
            // reclaimed before the replacement is built. The next lines read `uiSprites[0]`, so
            // `createSprite` must store its result there.
            uiSprites[0] = null;
            System.gc();
            createSprite(0, 0);
            uiSprites[0].setFrame(1, 0, -1, -1);
            uiSprites[0].setFrame(0, 0, -1, -1);
            uiSprites[0].setFrame(2, 0, -1, -1);
            uiSprites[0].setFrame(3, 0, -1, -1);
            uiSprites[0].setFrame(4, 0, -1, -1);
            uiSprites[0].refresh();
            break;
         case 11:
            uiSprites[1] = null;
            System.gc();
            createSprite(1, 1);
            uiSprites[1].setFrame(1, 0, -1, -1);
            uiSprites[1].setFrame(0, 0, -1, -1);
            uiSprites[1].setFrame(2, 0, -1, -1);
            uiSprites[1].setFrame(3, 0, -1, -1);
            uiSprites[1].setFrame(4, 0, -1, -1);
            uiSprites[1].refresh();

            break;
         case 12:
            uiSprites[2] = null;
            System.gc();
            createSprite(2, 2);
            uiSprites[2].setFrame(1, 0, -1, -1);
            uiSprites[2].setFrame(0, 0, -1, -1);
            uiSprites[2].setFrame(2, 0, -1, -1);
            uiSprites[2].refresh();
            break;
         case 13:
            // Unlike steps 10 to 12, the old `uiSprites[3]` is not dropped first.
            createSprite(3, 3);
            uiSprites[3].setFrame(0, 0, -1, -1);
            uiSprites[3].setFrame(1, 0, -1, -1);
            uiSprites[3].refresh();
            break;
         case 14:
            // Resets the cursor for the slot loop in step 16. Step 15 has no case, so it passes
            // one idle call in between.
            loadIndex = 0;
            sprites[9] = loadTileMap(9, false, 8, 21);
            break;
         case 16:
            if (loadIndex < slotCount) {
               // Slots whose frame count is -1 are skipped, but they still use one call each.
               if (frameCounts[loadIndex] != -1) {
                  loadSpriteSlot(frameCounts[loadIndex], false);
               }

               --introFrame;
               ++loadIndex;
            } else {
               // Resets the cursor for step 17, which walks the extra sprite slots starting at id
               // 29.
               loadIndex = 0;
            }
            break;
         case 17:
            if (loadIndex < GameData.extraSpriteCount) {
               loadSpriteSlot(29 + loadIndex, false);
               ++loadIndex;
               --introFrame;
            } else {
               loadIndex = 0;
            }
            break;
         case 18:
            loadSpriteSlot(32, true);
            break;
         case 19:
            loadSpriteSlot(33, true);

            break;
         case 20:
            loadSpriteSlot(34, true);
            loadSpriteSlot(49, true);

            break;
         case 21:
            if (loadIndex < slotCount) {
               // Loads the sprite slot named in column 2 of each slot's `levelMap` row, one per
               // call.
               loadSpriteSlot(levelMap[loadIndex][2], false);
               ++loadIndex;
               --introFrame;
            } else {
               // After the loop, the save slot chosen by `configBytes[0]` gives the frame whose
               // sprite must be present.
               byte slot = configBytes[0];
               ensureSpriteLoaded(slot, saveSlots[slot][0]);
               loadIndex = 0;
            }
            break;
         case 22:
            loadSpriteSlot(45, true);
            break;
         case 23:
            loadSpriteSlot(46, false);
            loadSpriteSlot(47, true);

            break;
         case 24:
            loadSpriteSlot(48, false);

            break;
         case 25:
            loadSpriteSlot(50, true);

            // Ends the resource opened in step 9, after every sprite load from step 10 on has used
            // it.
            Resources.finish();
            break;
         case 31:
            Resources.loadResource("/1");
            loadLevel(5);
            byte maxLevel = 0;
            // Finds the largest of the nine per-level counts.
            for (int index = 0; index < 9; ++index) {
               if (maxLevel < levelCounts[index]) {
                  maxLevel = levelCounts[index];
               }
            }
            int sizeA;
            int sizeB;
            int sizeC;
            // The buffer length is the largest of `maxLevel`, `slotCount`, `stageCount` and 9, so
            // it is never shorter than 9. For example, `maxLevel` 6, `slotCount` 4 and
            // `stageCount` 12 give 12. `bulletOrder` gets the same length.
            bulletBuffer = new byte[sizeC = Math.max(sizeB = Math.max(sizeA = Math.max(maxLevel, slotCount), stageCount), 9)];
            bulletCursor = 0;
            bulletOrder = new int[sizeC];
            Resources.finish();
            break;
         case 32:
            frameBytes = new byte[stageCount][][];
            enemyData = new int[stageCount][][];
            Resources.loadResource("/2");
            // Reads one section per stage. Each section starts with an entity count, followed by
            // that many fixed-order records.
            for (int levelIndex = 0; levelIndex < stageCount; ++levelIndex) {
               Resources.openSection(stageData[levelIndex][0]);
               int count = Resources.readInt();
               frameBytes[levelIndex] = new byte[count][32];
               enemyData[levelIndex] = new int[count][10];
               for (int entityIndex = 0; entityIndex < count; ++entityIndex) {
                  // The record is read in file order, not array order. That order is: int to [0],
                  // three shorts to [6] to [8], ints to [1], [9] and [2], short to [3], ints to
                  // [4] and [5], then 32 raw bytes.
                  enemyData[levelIndex][entityIndex][0] = Resources.readInt();
                  enemyData[levelIndex][entityIndex][6] = Resources.readShort();
                  enemyData[levelIndex][entityIndex][7] = Resources.readShort();
                  enemyData[levelIndex][entityIndex][8] = Resources.readShort();
                  enemyData[levelIndex][entityIndex][1] = Resources.readInt();
                  enemyData[levelIndex][entityIndex][9] = Resources.readInt();
                  enemyData[levelIndex][entityIndex][2] = Resources.readInt();
                  enemyData[levelIndex][entityIndex][3] = Resources.readShort();
                  enemyData[levelIndex][entityIndex][4] = Resources.readInt();
                  enemyData[levelIndex][entityIndex][5] = Resources.readInt();
                  Resources.readBytes(frameBytes[levelIndex][entityIndex], 0, 32);
                  // Two variable-length tails follow: an int count of 5-byte items, then a short
                  // count of 2-byte items. Both are skipped so the stream lands on the next
                  // record.
                  Resources.skipBytes(5 * Resources.readInt());
                  int skip;
                  Resources.skipBytes((skip = Resources.readShort()) * 2);
                  // Only entity types 2 and 3 have fields 6 to 8 scaled by 1000, for example 12
                  // becomes 12000. Other types keep the raw values.
                  if (enemyData[levelIndex][entityIndex][0] == 3 || enemyData[levelIndex][entityIndex][0] == 2) {
                     enemyData[levelIndex][entityIndex][6] *= 1000;
                     enemyData[levelIndex][entityIndex][7] *= 1000;
                     enemyData[levelIndex][entityIndex][8] *= 1000;
                  }
               }
            }
            Resources.finish();
            break;
         case 33:
            Resources.loadResource("/6");
            // Loads frames 0, 1, 7 and 8, the same four that `unloadStage` unloads.
            Resources.loadFrame(0);
            Resources.loadFrame(1);
            Resources.loadFrame(7);
            Resources.loadFrame(8);
            Resources.finish();
            break;
         case 34:
            // Difficulty 1 is chosen only when the last action was 35, otherwise 0.
            Resources.setDifficulty(lastAction == 35 ? 1 : 0, 0);
            applyVolume();
            break;
         case 35:
            lastCost = levelForScore(elapsedTime);
            break;
         case 37:
            updateRank();
            break;
         case 39:
            // Returns without incrementing, so later calls keep returning true until the caller
            // resets `introFrame`.
            return true;
      }

      ++introFrame;
      return false;
   }

   private static void unloadStage() throws Exception {
      backBuffer3 = null;
      backBuffer = null;

      // A negative style byte falls back to index 1. For example, `configBytes[4]` of -1 keeps the
      // slot named in `styleTable[1][1]`.
      byte rootIndex = configBytes[4] < 0 ? (byte) 1 : configBytes[4];
      int keepIndex = GameData.styleTable[rootIndex][1];
      // Clears all 51 sprite slots except the style slot. The second load sequence refreshes that
      // same slot in its step 16 without loading it again.
      for (int index = 0; index < 51; ++index) {
         if (index != keepIndex) {
            clearSpriteSlot(index);
         }
      }

      // Unloads frames 0, 1, 7 and 8, matching the four loaded in step 33 of the first sequence.
      Resources.clearSlot(0);
      Resources.clearLast(0);
      Resources.unloadFrame(0);
      Resources.unloadFrame(1);
      Resources.unloadFrame(7);
      Resources.unloadFrame(8);

      // Nulling these arrays lets them be collected. Code that reads them must wait until the
      // first load sequence rebuilds them.
      scriptBytes = null;
      labelIds = null;
      entityData = null;
      levelCounts = null;
      animFrames = (int[][]) null;
      spriteFrameFlags = (byte[][]) null;
      optionValues = (byte[][][]) null;
      savedStatRanks = null;
      slotStates = (int[][]) null;
      activeSlot = null;
      bulletBuffer = null;
      frameBytes = (byte[][][]) null;
      enemyData = (int[][][]) null;
      slotTimers = null;

      clearTileMaps();
      Resources.unloadAll();

      // The null check skips the loop when the buttons were never built or were already dropped by
      // an earlier unload. Each button is refreshed before its reference is released.
      if (buttonSprites != null) {
         for (int index = 0; index < buttonSprites.length; ++index) {
            buttonSprites[index].refresh();
            buttonSprites[index] = null;
         }
         buttonSprites = null;
      }

      resourceName = null;
      hudSprite = null;
   }

   // Runs one step of the in-game loading sequence per call; returns true once every step is done.
   private static boolean stepSecondLoadPhase() throws Exception {
      System.gc();
      // These locals are declared outside the switch but used only by the frame merge in step 18.
      int[] pixelsA;
      byte widthA;
      byte heightA;
      byte offsetXA;
      byte offsetYA;
      int[] pixelsB;
      byte widthB;
      byte heightB;
      byte offsetXB;
      byte offsetYB;
      int[] outPixels;
      switch (introFrame) {
         case 1:
            saveGame();
            // Holds one flag per sprite slot, the same 51 slots that step 14 scans.
            dirtyFlags = new boolean[51];
            Resources.loadResource("/3");
            Resources.setStage(1, selectedIndex);
            highScores = new int[10][3];
            break;
         case 2:
            Resources.loadResource("/6");
            // The frame index and the difficulty both come from `2 + configBytes[5]`, so the two
            // stay matched.
            Resources.loadFrame(2 + configBytes[5]);
            Resources.loadFrame(5);
            Resources.loadFrame(6);
            Resources.loadFrame(7);
            Resources.loadFrame(8);
            Resources.setDifficulty(2 + configBytes[5], 0);

            // Most lane arrays have 10 entries, but `laneStarts`, `laneEnds`, `laneWidths`,
            // `laneTimers`, `clipLeft`, `clipRight` and the enemy arrays have 11.
            laneCounts = new int[10];
            laneStarts = new int[11];
            laneEnds = new int[11];
            laneWidths = new int[11];
            laneHeights = new int[10];
            laneOffsetsX = new int[10];
            laneOffsetsY = new int[10];
            laneTimers = new int[11];
            clipBottom = new int[10];
            clipLeft = new int[11];
            clipRight = new int[11];
            edgeX = new short[10];
            effectSprites = new Actor[10][10];
            edgeY = new short[10];
            drawQueue = new Actor[10][10];
            enemyX = new int[11];
            enemyY = new int[11];
            enemyState = new int[11];
            bannerImage = Image.createImage(120, 100);
            break;
         case 3:
            // A custom stage uses `chosenStage` with 0 as the second argument. Otherwise both the
            // stage and that argument come from the config bytes.
            if (useCustomStage) {
               loadStage(stageData[chosenStage][0], 0);
            } else {
               loadStage(stageData[configBytes[1]][0], configBytes[2]);
            }
            break;
         case 5:
            Resources.loadResource("/4");

            // `hudMetrics` supplies four image ids: 0 and 1 here, 2 and 3 in step 6.
            logoImage = Resources.loadImage(hudMetrics[0]);
            groundImage = Resources.loadImage(hudMetrics[1]);
            imageCache = new int[1024];
            cachedImages = new Image[2];
            fontImages = new Image[2][125];

            loadIndex = 0;
            break;
         case 6:
            // Runs twice. The first call loads id `hudMetrics[2]` and repeats; the second loads
            // `hudMetrics[3]` and resets the cursor.
            cachedImages[loadIndex] = Resources.loadImage(hudMetrics[2 + loadIndex]);

            ++loadIndex;
            if (loadIndex < 2) {
               --introFrame;
            } else {
               loadIndex = 0;
            }
            break;
         case 7:
            // Builds image sets 0 and 1 over two calls. `loadIndex` ends at 2 and is reset in step
            // 13.
            buildImageSet(loadIndex++);
            if (loadIndex < 2) {
               --introFrame;
            }
            break;
         case 8:
            collisionMap = new short[125];
            for (int index = 0; index < 125; ++index) {
               if (fontImages[0][index] != null) {
                  // Each glyph gets its width divided by `imageScale`, for example 12 / 2 = 6.
                  // Missing glyphs stay 0. An `imageScale` of 0 with any glyph present throws
                  // `ArithmeticException`.
                  collisionMap[index] = (short) (fontImages[0][index].getWidth() / imageScale);
               }

            }
            // `hudMetrics` and `imageCache` are dropped here, so steps 5 to 8 must run in order
            // and only once per load.
            hudMetrics = null;
            imageCache = null;
            System.gc();
            break;
         case 9:
            // The image is held until step 17 hands it to sprite slot 10. The following `finish`
            // ends the resource opened in step 5.
            tempImage = Resources.loadImage(36);
            Resources.finish();
            break;
         case 10:
            prepareSprites(false);
            break;
         case 11:
            markDirty(6);
            markDirty(8);
            markDirty(7);
            markDirty(10);
            break;
         case 12:
            // Any exception from these four marks is ignored, so loading goes on. Flags set before
            // the failure stay set.
            try {
               markDirty(26);
               markDirty(47);
               markDirty(28);
               markDirty(27);
            } catch (Exception e) {
            }
            break;
         case 13:
            player = new Actor(0);
            // `loadEntity` returns the sprite slot used by the player, and that slot is flagged
            // for loading. Slot 9 is flagged as well only when the player is not ready, since
            // steps 18 and 19 then draw from it.
            mainSpriteIndex = loadEntity(levelMap[configBytes[0]][0], player);
            markDirty(mainSpriteIndex);
            if (!player.ready) {
               markDirty(9);
            }
            actorArray = new Actor[2];
            for (int index = 0; index < 2; ++index) {
               actorArray[index] = new Actor(4);
            }

            // Modes 2 and 3 create no ball, copy, boss or effect actors and leave slots 5, 11 and
            // 23 unflagged. Later steps guard every use of those slots with the same mode check.
            if (gameMode != 2 && gameMode != 3) {
               markDirty(5);
               ballSprite = new Actor(2);
               ballSprite.stats = new short[12];
               ballSprite.stats[6] = 120;
               ballSprite.stats[9] = 200;
            }
            if (gameMode != 2 && gameMode != 3) {
               int index = 0;
               ballObject = new Actor(1);
               // The copy starts from the player's data with `stats[9]` halved, for example 200
               // becomes 100. The boss gets the same halving.
               ballObject.copyFrom(player);
               ballObject.stats[9] /= 2;
            }
            if (gameMode != 2 && gameMode != 3) {
               bossActor = new Actor(3);
               loadEntity(10, bossActor);
               bossActor.stats[9] /= 2;
               markDirty(11);
            }
            alarmTrack = new Actor(5);
            markDirty(4);
            if (gameMode != 2 && gameMode != 3) {
               effectSprite = new Actor(6);
               effectSprite.stats = new short[12];
               effectSprite.stats[6] = 200;
               effectSprite.stats[9] = 200;
               markDirty(23);
            }
            System.gc();

            if (gameMode != 2 && gameMode != 3) {
               markDirty(23);

            }
            markDirty(3);

            loadIndex = 0;
            // The resource opened here serves every load in step 14, which ends it with `finish`.
            Resources.loadResource("/5");
            break;
         case 14:
            // Skips unflagged slots in one pass, then loads one flagged slot per call and repeats
            // the step until all 51 are checked.
            while (loadIndex < 51 && !dirtyFlags[loadIndex]) {
               ++loadIndex;
            }
            if (loadIndex < 51) {
               loadSpriteSlot(loadIndex, false);
               ++loadIndex;
               --introFrame;
            } else {
               loadIndex = 0;
               Resources.finish();
            }
            break;

         case 15:
            // Any pixel that is not fully transparent gets a fixed translucent colour
            for (int index = 0; index < sprites[7].palettes[0].length; ++index) {
               // The test looks only at the alpha byte, so fully transparent entries keep their
               // value.
               if ((sprites[7].palettes[0][index] & ~0xffffff) != 0) {
                  sprites[7].palettes[0][index] = 1711276032;
               }
            }
            if (gameMode != 2 && gameMode != 3) {
               // Slot 11 is flagged only outside modes 2 and 3, so it is refreshed only then.
               sprites[11].setFrame(0, 0, -1, -1);
               sprites[11].refresh();
            }
            sprites[6].setFrame(0, 0, -1, -1);
            sprites[6].refresh();
            sprites[8].setFrame(0, 0, -1, -1);
            sprites[8].refresh();
            sprites[7].setFrame(0, 0, -1, -1);
            sprites[7].refresh();
            break;
         case 16:
            sprites[4].setFrame(0, 0, -1, -1);
            sprites[4].refresh();

            sprites[26].setFrame(0, 0, -1, -1);
            sprites[26].refresh();

            sprites[47].setFrame(0, 0, -1, -1);
            sprites[47].refresh();

            sprites[28].setFrame(0, 0, -1, -1);
            sprites[28].refresh();

            sprites[27].setFrame(0, 0, -1, -1);
            sprites[27].refresh();

            // Uses the same fallback as `unloadStage`, so this is the style slot that survived the
            // unload.
            byte rootIndex = configBytes[4] < 0 ? (byte) 1 : configBytes[4];
            int styleIndex = GameData.styleTable[rootIndex][1];
            sprites[styleIndex].setFrame(0, 0, -1, -1);
            sprites[styleIndex].refresh();
            break;

         case 17:
            // Gives slot 10 the image loaded in step 9, then drops the temporary reference.
            sprites[10].setImage(tempImage);
            tempImage = null;
            System.gc();
            // `uiSprites[3]` is replaced by the in-game sprite, which takes over the key tables.
            uiSprites[3] = sprites[3];
            uiSprites[3].keyIndex = keyIndex;
            uiSprites[3].keyCodes = keyCodes[3];
            uiSprites[3].setFrame(0, 0, -1, -1);
            uiSprites[3].setFrame(1, 0, -1, -1);
            bossSprite = sprites[26];
            enemySprite = sprites[27];
            Actor.heartSprite = sprites[mainSpriteIndex];
            Actor.scoreSprite = sprites[11];
            Actor.timeSprite = sprites[6];
            Actor.livesSprite = sprites[8];
            Actor.speedSprite = sprites[7];
            Actor.coinSprite = sprites[4];
            break;
         case 18:
            if (gameMode != 2 && gameMode != 3) {
               int pick;
               // If the picked frame equals the frame stored in the save slot, the next frame is
               // used, wrapping around. For example, with `frameTotal` 4, a saved 3 and a pick of
               // 3, the result is 0.
               if ((pick = Resources.pickIndex(0, player.frameTotal)) == saveSlots[configBytes[0]][0]) {
                  pick = (pick + 1) % player.frameTotal;
               }
               sprites[mainSpriteIndex].frame = pick;

               Sprite sprite = sprites[mainSpriteIndex];
               if (player.ready) {
               }
               int firmActiveState = sprite.groupAt(2, 0);

               // Frame slot 0 is always rasterized from group 2 of the player sprite. Frame slot 1
               // depends on whether the player is ready.
               rasterizeSprite(0, mainSpriteIndex, firmActiveState);

               sprite = sprites[mainSpriteIndex];
               if (player.ready) {
               }
               int mapSmallState = sprite.groupAt(1, 0);

               if (player.ready) {
                  rasterizeSprite(1, mainSpriteIndex, mapSmallState);
               } else {
                  // When the player is not ready, frame slot 1 is built twice: first from slot 9
                  // (A), then from the player sprite (B). Each result is saved and cleared before
                  // the merge.
                  rasterizeSprite(1, 9, sprites[9].groupAt(player.stats[10], 0));

                  pixelsA = frameData[1];
                  widthA = frameBounds[1][0];
                  heightA = frameBounds[1][1];
                  offsetXA = frameBounds[1][2];
                  offsetYA = frameBounds[1][3];

                  frameData[1] = null;
                  frameBounds[1] = null;
                  System.gc();

                  rasterizeSprite(1, mainSpriteIndex, mapSmallState);

                  pixelsB = frameData[1];
                  widthB = frameBounds[1][0];
                  heightB = frameBounds[1][1];
                  offsetXB = frameBounds[1][2];
                  offsetYB = frameBounds[1][3];
                  frameData[1] = null;
                  frameBounds[1] = null;
                  System.gc();

                  // Merge both rasterized frames into one buffer covering their union
                  int unionX = offsetXA + offsetXB;
                  // A is placed at B's offset plus its own. For example, A offset 2, width 4 and B
                  // offset -3, width 6 give `unionX` -1, `minX` -3 and `outW` max(3, 3) + 3 = 6. A
                  // then starts at column 2 and B at column 0.
                  int unionY = offsetYA + offsetYB;
                  int minX = Math.min(offsetXB, unionX);
                  int minY = Math.min(offsetYB, unionY);
                  int outW = Math.max(offsetXB + widthB, unionX + widthA) - minX;
                  int outH = Math.max(offsetYB + heightB, unionY + heightA) - minY;

                  outPixels = new int[outW * outH];

                  int row;
                  int col;
                  for (row = 0; row < heightA; ++row) {
                     // A's rows are copied whole, transparent pixels included.
                     System.arraycopy(pixelsA, row * widthA, outPixels, (unionY - minY + row) * outW + (unionX - minX), widthA);
                  }

                  for (row = 0; row < heightB; ++row) {
                     for (col = 0; col < widthB; ++col) {
                        // B is drawn over A using only pixels with a non-zero alpha, so B's
                        // visible pixels win where the two overlap.
                        if ((pixelsB[row * widthB + col] & ~0xffffff) != 0) {
                           outPixels[(offsetYB - minY + row) * outW + (offsetXB - minX + col)] = pixelsB[row * widthB + col];
                        }
                     }
                  }

                  frameData[1] = outPixels;
                  frameBounds[1] = new byte[4];
                  // The bounds are stored as signed bytes, so any size or offset outside -128 to
                  // 127 wraps when cast.
                  frameBounds[1][0] = (byte) outW;
                  frameBounds[1][1] = (byte) outH;
                  frameBounds[1][2] = (byte) minX;
                  frameBounds[1][3] = (byte) minY;
               }
            }
            if (player.ready) {
               // A ready player needs no step 19, so this extra increment skips it.
               ++introFrame;
            } else {
               loadIndex = 0;
            }
            break;
         case 19:
            Sprite ammoSprite = sprites[9];
            byte skinFrame = saveSlots[configBytes[0]][1];

            int groupIndex;
            short groupId;
            if (loadIndex == 0) {
               // The first pass walks the group in `stats[10]`, the second the group in
               // `stats[11]`.
               groupId = player.stats[10];
            } else {
               groupId = player.stats[11];
            }

            for (groupIndex = 0; groupIndex < ammoSprite.countGroups(groupId); ++groupIndex) {
               int group = ammoSprite.groupAt(groupId, groupIndex);
               for (int frameIndex = 0; frameIndex < ammoSprite.countFrames(group); ++frameIndex) {
                  int frameId = ammoSprite.frameAt(group, frameIndex);
                  // Every frame of every subgroup is set to the skin frame taken from the save
                  // slot.
                  ammoSprite.setFrame(skinFrame, frameId, frameId, -1);
               }
            }

            ++loadIndex;
            if (loadIndex < 2) {
               --introFrame;
            } else {
               // After both passes, the sprite is refreshed, set to the skin frame and shared
               // through `Actor.ammoSprite`, then slot 9 is cleared.
               ammoSprite.refresh();
               ammoSprite.frame = skinFrame;
               Actor.ammoSprite = ammoSprite;
               clearSpriteSlot(9);
            }
            break;
         case 20:
            // Frame slot 6 comes from slot 10, which received the image in step 17.
            rasterizeSprite(6, 10, 0);
            Sprite heroSprite = sprites[mainSpriteIndex];
            // Restores the saved hero frame, replacing the frame chosen in step 18 only for
            // rasterizing.
            byte heroFrame = saveSlots[configBytes[0]][0];
            heroSprite.frame = heroFrame;
            heroSprite.setFrame(heroFrame, 0, -1, -1);
            heroSprite.refresh();
            break;
         case 22:
            if (gameMode != 2 && gameMode != 3) {
               // Slot 5 yields frame slots 3 and 2 and is then cleared. This only happens outside
               // modes 2 and 3, the only modes that load it.
               rasterizeSprite(3, 5, 2);
               rasterizeSprite(2, 5, 1);
               clearSpriteSlot(5);
            }
            System.gc();
            break;
         case 23:
            rasterizeSprite(5, 7, 1);
            prepareSprites(true);
            break;
         case 24:
            if (gameMode != 2 && gameMode != 3) {
               Sprite trackSprite;
               (trackSprite = sprites[23]).setFrame(0, 0, -1, -1);
               trackSprite.refresh();
               rasterizeSprite(4, 23, 0);
               // After rasterizing, all cells of the current frame outside columns 3 and 4 are
               // dropped. For example, with eight columns, only 3 and 4 keep their cells.
               for (int column = 0; column < trackSprite.columns; ++column) {
                  if (column < 3 || column > 4) {
                     trackSprite.cells[trackSprite.frame][column] = null;
                  }
               }
            }
            break;
         case 25:
            // Frame slots 7, 8 and 9 come from groups 19, 18 and 17 of slot 26.
            rasterizeSprite(7, 26, 19);
            rasterizeSprite(8, 26, 18);
            rasterizeSprite(9, 26, 17);
            scaleBounds(player, bounds);
            break;
         case 26:
            backBuffer2 = Image.createImage(191, 26);
            backGraphics = backBuffer2.getGraphics();
            cellX = new int[1];
            cellY = new int[1];
            cellVisible = new boolean[1];
            // The game is reset only after every frame slot and actor above exists.
            resetGame();
            break;
         case 27:
            // The load flags are no longer needed once step 14 has used them.
            dirtyFlags = null;
            break;
         case 28:
            // Returns without incrementing, so later calls keep returning true until `introFrame`
            // is reset.
            return true;
      }

      ++introFrame;
      return false;
   }
}
