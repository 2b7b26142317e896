/*
 * Loads and tears down game resources in small steps so that each call does a bounded amount of
 * work. The two loaders, runLoadStep and runLoadStepB, each use the static menuAnim as a step
 * index. Each call runs the case for the current step and then advances menuAnim. A step that must
 * repeat decrements menuAnim first, so the trailing increment leaves it where it was, and it uses
 * subTimer as the inner loop counter. Each resource file is read through a ResourceLoader
 * open/close pair, sometimes spanning several steps. unloadLevel drops the tables, layers and
 * sprite slots that the first sequence builds. All state is static and is shared by the three
 * methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Ascending table of 31 values: 0 and 8000, then steps of 20000 up to 300000, then steps of
     * 50000 up to 1000000.
     */
    static final int[] SCORE_THRESHOLDS = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000,
            180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000,
            500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};

    /**
     * Row g holds, in column 0, the offset that runLoadStep step 32 seeks to in resource "/2", and
     * the first argument passed to loadLevelData in runLoadStepB step 3.
     */
    static final int[][] MENU_ITEMS;

    /**
     * Number of level groups read in step 32; it is also one of the lower bounds on the sizes of
     * stageFlags and itemY.
     */
    static final int levelCount;

    /**
     * Row per slot. Column 2 is the sprite slot loaded in step 21, and column 0 of row
     * gameState[0] is the car record read for the player in runLoadStepB.
     */
    static final int[][] ENEMY_TYPES;

    /**
     * Count of slots; it sizes the per-slot tables allocated in step 3 and bounds the loops in
     * steps 4, 16 and 21.
     */
    static final int slotCount;

    static final int[][] POWERUPS;

    static Graphics graphics;

    static long frameStart;

    static long lastRepaintTime;

    /**
     * Byte flags held across the class; neither loader reads or writes them.
     */
    static byte[] flags;

    static int frameCounter2;

    static int prevScreenId;

    static int tickCount;

    static boolean fullRedraw;

    static boolean forceRedraw;

    /** Offscreen render surface. */
    static Graphics backGfx;
    static Image backBuffer;

    static int currentIndex;

    static Sprite currentSprite;

    static Sprite currentMenu;

    static Sprite[] menuItems;

    /**
     * Index 0 selects the board and enemy row, 1 and 2 pick the menu item and level for
     * loadLevelData, 4 picks the stage (a negative value counts as 1), and 5 offsets the sprite
     * layer loaded in runLoadStepB.
     */
    static byte[] gameState;
    /**
     * Values 2 and 3 skip the boss, bonus, nitro and extra-track actors and their sprites in
     * runLoadStepB.
     */
    static int gameMode;
    static String subtitleText;

    static int creditsLine;

    /**
     * When set, runLoadStepB loads MENU_ITEMS row highScore at level 0 instead of the row and
     * level from gameState.
     */
    static boolean confirmPending;

    static int highScore;

    static int[] groupNames;
    static int[] colorTable;
    static byte[] maxOptions;
    static int[][] groupItems;
    static byte[][] moveDurations;
    static byte[][][] mapData;
    static byte[] levelMods;
    static int[] frameCounts;
    static int[] rightStats;
    static byte[][] boardCells;
    static byte[] rowBuffer;
    static int[][] slotMasks;
    static int[][] colorPalettes;
    static byte[] slotModes;
    static short[][] statTable;
    static byte[] stageFlags;
    static int[] itemY;
    static byte menuCount;
    static byte[][][] roundCards;
    static int[][][] cardGrids;
    static int[] slotCounts;

    static int coins;

    static int sessionScore;

    static Image backgroundImage;

    static Sprite[] sprites;
    static byte[][] tileData;
    static int[][] spritePixels;
    static int[] itemIds2;
    static int[] itemCounts;
    static boolean[] itemUnlocked;
    static Sprite[] fonts;
    static Sprite dashboard;
    static short[] charIndex;
    static short[][] glyphTables;
    /** Current step of the loading sequences. */
    static int menuAnim;
    /** Sub-step counter within a loading step. */
    static int subTimer;
    static int[] cachedColors;
    static int[] pixelRow;
    static Image[] sceneImages;
    static Image hudImage;
    static Image farBackground;
    static Image[][] frameImages;
    static byte laneCount;
    static short[] animTable;
    static int[] drawSegmentIds;
    static int[] drawX;
    static int[] drawCurve;
    static int[] drawZ;
    static int[] drawSlope;
    static int[] drawOffset;
    static int[] drawHeight;
    static int[] drawScale;
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipWidth;
    static short[] leftEdgeX;
    static Actor[][] blockGrid;
    static short[] rightEdgeX;
    static Actor[][] blockGridB;
    static int[] edgeLeftX;
    static int[] edgeTop;
    static int[] edgeWidth;
    static int playerSlot;
    static Actor player;
    static Actor bossTrack;
    static Actor nitroSystem;
    static Actor hud;
    static Actor bonusState;
    static Actor extraTrack;
    static Actor[] particles;
    /**
     * One flag per sprite slot 0..50; the flags are set by markVisited and consumed by
     * runLoadStepB step 14, then released in step 27.
     */
    static boolean[] visited;
    static int[][] rankTable;

    /** Runs one step of the first loading sequence; returns true once it is complete. */
    private static boolean runLoadStep() throws Exception {
        // Asks for a collection before each step, so that memory freed by the previous step is
        // reclaimed before this step allocates.
        System.gc();
        // Steps with no case (such as 0, 2, 15 and 26 to 30) only advance menuAnim.
        switch (menuAnim) {
            case 1:
                ResourceLoader.open("/3");
                ResourceLoader.loadMenu(0, currentIndex);
                ResourceLoader.close();
                break;
            case 3:
                saveProgress();
                // Create the 240x380 back buffer once
                if (backBuffer == null) {
                    backBuffer = Image.createImage(240, 380);
                    backGfx = backBuffer.getGraphics();
                }
                // The per-slot tables are sized by slotCount. Resource "/7" stays open for all
                // iterations of step 4, which reads from it through loadSlotData.
                slotMasks = new int[slotCount][9];
                colorPalettes = new int[slotCount][];
                slotModes = new byte[slotCount];
                statTable = new short[slotCount][6];
                rowBuffer = new byte[9];
                rightStats = new int[5];
                slotCounts = new int[slotCount];
                ResourceLoader.open("/7");
                subTimer = 0;
                break;
            case 4:
                // Repeats step 4 with subTimer running from 0 to slotCount-1. For example, with
                // slotCount 3 the step runs four times: three loads, then a final call that closes
                // "/7" and lets menuAnim advance.
                if (subTimer < slotCount) {
                    loadSlotData(subTimer);
                    menuAnim--;
                    subTimer++;
                } else {
                    ResourceLoader.close();
                }
                break;
            case 5:
                // Resource "/4" stays open through steps 6 to 8 and is closed at the end of step
                // 8.
                ResourceLoader.open("/4");
                break;
            case 6:
                currentSprite = new Sprite();
                currentSprite = loadSprite(27, false, 0, -1);
                currentSprite.configure(0, 0, -1, -1);
                currentSprite.frame = 0;
                // Draws entries 0 and 1 of the loaded sprite through graphics, presents them with
                // renderFrame, and only then finishes the sprite.
                exitGame();
                currentSprite.drawAt(graphics, 0, 120, 120, 0);
                currentSprite.drawAt(graphics, 1, 120, 240, 0);
                renderFrame();
                currentSprite.finish();
                System.gc();
                break;
            case 7:
                currentMenu = loadSprite(28, false, 0, -1);
                currentMenu.configure(0, 0, -1, -1);
                currentMenu.finish();
                break;
            case 8:
                // Six menu item sprites come from ids 29 to 34. unloadLevel finishes and drops
                // them.
                menuItems = new Sprite[6];
                for (int idx = 0; idx < 6; idx++) {
                    menuItems[idx] = loadSprite(29 + idx, false, 0, -1);
                }
                ResourceLoader.close();
                break;
            case 9:
                // Resource "/5" stays open for steps 10 to 25 and is closed in step 25.
                ResourceLoader.open("/5");
                break;
            case 10:
                // Drops the old font and collects before loadLayer allocates its replacement.
                // loadLayer must leave fonts[0] non-null, because it is configured right after.
                fonts[0] = null;
                System.gc();
                loadLayer(0, 0);
                fonts[0].configure(1, 0, -1, -1);
                fonts[0].configure(0, 0, -1, -1);
                fonts[0].configure(2, 0, -1, -1);
                fonts[0].configure(3, 0, -1, -1);
                fonts[0].configure(4, 0, -1, -1);
                fonts[0].finish();
                break;
            case 11:
                fonts[1] = null;
                System.gc();
                loadLayer(1, 1);
                fonts[1].configure(1, 0, -1, -1);
                fonts[1].configure(0, 0, -1, -1);
                fonts[1].configure(2, 0, -1, -1);
                fonts[1].configure(3, 0, -1, -1);
                fonts[1].configure(4, 0, -1, -1);
                fonts[1].finish();
                break;
            case 12:
                fonts[2] = null;
                System.gc();
                loadLayer(2, 2);
                fonts[2].configure(1, 0, -1, -1);
                fonts[2].configure(0, 0, -1, -1);
                fonts[2].configure(2, 0, -1, -1);
                fonts[2].finish();
                break;
            case 13:
                // Font 3 is not cleared first and configures only entries 0 and 1, whereas fonts 0
                // and 1 configure entries 0 to 4 and font 2 configures entries 0 to 2.
                loadLayer(3, 3);
                fonts[3].configure(0, 0, -1, -1);
                fonts[3].configure(1, 0, -1, -1);
                fonts[3].finish();
                break;
            case 14:
                // Resets the counter for the loop in step 16; step 15 has no case and only
                // advances.
                subTimer = 0;
                sprites[9] = loadSprite(9, false, 8, 21);
                break;
            case 16:
                if (subTimer < slotCount) {
                    // A mode of -1 marks a slot with no sprite to load, but the slot still takes
                    // one pass of the loop.
                    if (slotModes[subTimer] != -1) {
                        loadSpriteSlot(slotModes[subTimer], false);
                    }
                    menuAnim--;
                    subTimer++;
                } else {
                    subTimer = 0;
                }
                break;
            case 17:
                // Loads slots 29 onward, one per call, GameData.cardCount times, then resets
                // subTimer for step 21.
                if (subTimer < GameData.cardCount) {
                    loadSpriteSlot(29 + subTimer, false);
                    subTimer++;
                    menuAnim--;
                } else {
                    subTimer = 0;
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
                // After every enemy sprite is loaded, the board is set up from gameState[0] and
                // the first byte of that board's row.
                if (subTimer < slotCount) {
                    loadSpriteSlot(ENEMY_TYPES[subTimer][2], false);
                    subTimer++;
                    menuAnim--;
                } else {
                    setupBoard(gameState[0], boardCells[gameState[0]][0]);
                    subTimer = 0;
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
                ResourceLoader.close();
                break;
            case 31:
                ResourceLoader.open("/1");
                // Reads table set 5 from resource "/1", which must fill maxOptions with at least 9
                // entries before the scan below.
                loadData(5);
                // Starting at 0 means negative option counts never raise the maximum.
                byte biggest = 0;
                for (int idx = 0; idx < 9; idx++) {
                    if (biggest < maxOptions[idx]) {
                        biggest = maxOptions[idx];
                    }
                }

                // Sizes stageFlags and itemY so that any option, slot or level index, and at least
                // 9 entries, fits. For example, biggest 4, slotCount 12 and levelCount 6 give 12.
                stageFlags = new byte[Math.max(Math.max(Math.max((int) biggest, slotCount), levelCount), 9)];
                menuCount = 0;
                itemY = new int[Math.max(Math.max(Math.max((int) biggest, slotCount), levelCount), 9)];

                ResourceLoader.close();
                break;
            case 32:
                // For each level group, seeks to its MENU_ITEMS offset, reads a record count, then
                // reads each record.
                roundCards = new byte[levelCount][][];
                cardGrids = new int[levelCount][][];
                ResourceLoader.open("/2");
                for (int g = 0; g < levelCount; g++) {
                    ResourceLoader.seek(MENU_ITEMS[g][0]);

                    int levels = ResourceLoader.readByte();

                    roundCards[g] = new byte[levels][32];
                    cardGrids[g] = new int[levels][10];
                    for (int i = 0; i < levels; i++) {
                        // Fields arrive in file order, not column order: the type byte into column
                        // 0, three shorts into 6 to 8, bytes into 1, 9 and 2, a short into 3, and
                        // bytes into 4 and 5. Reordering these reads would shift every later
                        // field.
                        cardGrids[g][i][0] = ResourceLoader.readByte();
                        cardGrids[g][i][6] = ResourceLoader.readShort();
                        cardGrids[g][i][7] = ResourceLoader.readShort();
                        cardGrids[g][i][8] = ResourceLoader.readShort();
                        cardGrids[g][i][1] = ResourceLoader.readByte();
                        cardGrids[g][i][9] = ResourceLoader.readByte();
                        cardGrids[g][i][2] = ResourceLoader.readByte();
                        cardGrids[g][i][3] = ResourceLoader.readShort();
                        cardGrids[g][i][4] = ResourceLoader.readByte();
                        cardGrids[g][i][5] = ResourceLoader.readByte();

                        // After the 32 card bytes come two variable sections that are skipped: a
                        // byte count of 5-byte entries, then a short count of 2-byte entries.
                        ResourceLoader.readBytes(roundCards[g][i], 0, 32);
                        ResourceLoader.skip(5 * ResourceLoader.readByte());
                        ResourceLoader.skip(2 * ResourceLoader.readShort());

                        // For record types 2 and 3, columns 6 to 8 are scaled by 1000, so a stored
                        // 45 becomes 45000.
                        if (cardGrids[g][i][0] == 3 || cardGrids[g][i][0] == 2) {
                            cardGrids[g][i][6] *= 1000;
                            cardGrids[g][i][7] *= 1000;
                            cardGrids[g][i][8] *= 1000;
                        }
                    }
                }
                ResourceLoader.close();
                break;
            case 33:
                ResourceLoader.open("/6");
                // These are the same four layers (0, 1, 7 and 8) that unloadLevel releases.
                ResourceLoader.loadSpriteLayer(0);
                ResourceLoader.loadSpriteLayer(1);
                ResourceLoader.loadSpriteLayer(7);
                ResourceLoader.loadSpriteLayer(8);
                ResourceLoader.close();
                break;
            case 34:
                // The sprite set is 1 when tickCount is 35, and 0 otherwise.
                ResourceLoader.loadLevelSprites(tickCount == 35 ? 1 : 0, 0);
                initRandomOffsets();
                break;
            case 35:
                sessionScore = findThresholdIndex(coins);
                break;
            case 37:
                updateRank();
                break;
            case 39:
                // Returns without advancing, so further calls keep reporting completion until
                // menuAnim is reset.
                return true;
            default:
                break;
        }

        menuAnim++;
        return false;
    }

    /**
     * Frees what runLoadStep built. Clearing backBuffer makes step 3 create a new one on the next
     * load. Every sprite slot 0..50 is cleared except the one GameData.stageTable names for the
     * current stage.
     */
    private static void unloadLevel() throws Exception {
        backBuffer = null;
        backGfx = null;
        // A negative stage value counts as stage 1, so gameState[4] = -1 keeps the slot from row
        // 1. runLoadStepB step 16 uses the same rule.
        byte mode = gameState[4] < 0 ? 1 : gameState[4];
        int keep = GameData.stageTable[mode][1];
        for (int idx = 0; idx < 51; idx++) {
            if (idx != keep) {
                clearSpriteSlot(idx);
            }
        }
        ResourceLoader.unloadSprite(0);
        ResourceLoader.unloadTiles(0);
        ResourceLoader.unloadLayer(0);
        ResourceLoader.unloadLayer(1);
        ResourceLoader.unloadLayer(7);
        ResourceLoader.unloadLayer(8);
        levelMods = null;
        groupNames = null;
        colorTable = null;
        maxOptions = null;
        groupItems = null;
        moveDurations = null;
        mapData = null;
        rightStats = null;
        slotMasks = null;
        rowBuffer = null;
        stageFlags = null;
        roundCards = null;
        cardGrids = null;
        slotCounts = null;
        releaseLayers();
        ResourceLoader.flushCache();
        // The null check lets unloadLevel run when no menu sprites were loaded or when they were
        // already released.
        if (menuItems != null) {
            for (int idx = 0; idx < menuItems.length; idx++) {
                menuItems[idx].finish();
                menuItems[idx] = null;
            }
            menuItems = null;
        }
        subtitleText = null;
        currentMenu = null;
    }

    /** Runs one step of the second loading sequence; returns true once it is complete. */
    private static boolean runLoadStepB() throws Exception {
        System.gc();
        switch (menuAnim) {
            case 1:
                // visited is recreated for each load, so no slots stay marked from an earlier run.
                saveProgress();
                visited = new boolean[51];
                ResourceLoader.open("/3");
                ResourceLoader.loadMenu(1, currentIndex);

                // Rank table of 10 rows with 3 values each.
                rankTable = new int[10][3];
                break;
            case 2:

                ResourceLoader.open("/6");
                // The first layer depends on gameState[5]; for example, 1 selects layer 3. The
                // same offset chooses the level sprite set below.
                ResourceLoader.loadSpriteLayer(2 + gameState[5]);
                ResourceLoader.loadSpriteLayer(5);
                ResourceLoader.loadSpriteLayer(6);
                ResourceLoader.loadSpriteLayer(7);
                ResourceLoader.loadSpriteLayer(8);
                ResourceLoader.loadLevelSprites(2 + gameState[5], 0);
                // Render arrays
                drawSegmentIds = new int[10];
                drawX = new int[11];
                drawCurve = new int[11];
                drawZ = new int[11];
                drawSlope = new int[10];
                drawOffset = new int[10];
                drawHeight = new int[10];
                drawScale = new int[11];
                clipBottom = new int[10];
                clipLeft = new int[11];
                clipWidth = new int[11];

                leftEdgeX = new short[10];
                blockGrid = new Actor[10][10];
                rightEdgeX = new short[10];
                blockGridB = new Actor[10][10];

                edgeLeftX = new int[11];
                edgeTop = new int[11];
                edgeWidth = new int[11];

                // Off-screen image of 120 by 100 pixels, stored in backgroundImage.
                backgroundImage = Image.createImage(120, 100);
                break;
            case 3:
                // Either branch loads level data that step 5 relies on: cachedColors must hold at
                // least four image ids by then.
                if (confirmPending) {
                    loadLevelData(MENU_ITEMS[highScore][0], 0);
                } else {
                    loadLevelData(MENU_ITEMS[gameState[1]][0], gameState[2]);
                }
                break;
            case 5:
                ResourceLoader.open("/4");

                // Ids 0 and 1 give the HUD and far background, and ids 2 and 3 give the scene
                // images in step 6. cachedColors is released in step 8.
                hudImage = ResourceLoader.loadImage(cachedColors[0]);
                farBackground = ResourceLoader.loadImage(cachedColors[1]);

                // pixelRow is a scratch row of 1024 ints, used while the scene images are built
                // and released in step 8. frameImages has room for 125 frames in each of 2 sets.
                pixelRow = new int[1024];
                sceneImages = new Image[2];
                frameImages = new Image[2][125];
                subTimer = 0;
                break;
            case 6:
                // Runs twice, for subTimer 0 and 1, then resets subTimer for step 7.
                sceneImages[subTimer] = ResourceLoader.loadImage(cachedColors[2 + subTimer]);

                subTimer++;
                if (subTimer < 2) {
                    menuAnim--;
                } else {
                    subTimer = 0;
                }
                break;
            case 7:
                // The post-increment passes 0 and then 1, so step 7 also runs twice.
                buildSceneImages(subTimer++);

                if (subTimer < 2) {
                    menuAnim--;
                }
                break;
            case 8:
                animTable = new short[125];
                // Stores each frame's width per lane for set 0, so a 300-pixel frame with
                // laneCount 3 gives 100. Missing frames leave 0, and laneCount must be nonzero
                // whenever any frame exists.
                for (int idx = 0; idx < 125; idx++) {
                    if (frameImages[0][idx] != null) {
                        animTable[idx] = (short) (frameImages[0][idx].getWidth() / laneCount);
                    }
                }

                cachedColors = null;
                pixelRow = null;
                System.gc();
                break;
            case 9:
                ResourceLoader.close();
                break;
            case 10:
                // Step 23 calls applyLinks again with true, after more sprites have been drawn.
                applyLinks(false);
                break;
            case 11:
                // Marked slots are loaded in step 14.
                markVisited(6);
                markVisited(8);
                markVisited(7);
                break;
            case 12:
                // Any exception from these marks is dropped, so step 12 still advances to the
                // actor setup.
                try {
                    markVisited(26);
                    markVisited(47);
                    markVisited(28);
                    markVisited(27);
                } catch (Exception e) {
                }
                break;
            case 13:
                player = new Actor(0);
                // playerSlot is the sprite slot returned for the player's car record. An inactive
                // player also needs slot 9, which step 19 uses and then clears.
                playerSlot = loadCarRecord(ENEMY_TYPES[gameState[0]][0], player);
                markVisited(playerSlot);
                if (!player.active) {
                    markVisited(9);
                }

                particles = new Actor[2];
                for (int idx = 0; idx < 2; idx++) {
                    particles[idx] = new Actor(4);
                }

                // Outside game modes 2 and 3, a boss actor is built with 12 state values, of which
                // [6] is 120 and [9] is 200, and slot 5 is marked for steps 14 and 22.
                if (gameMode != 2) {
                    if (gameMode != 3) {
                        markVisited(5);
                        bossTrack = new Actor(2);
                        bossTrack.state = new short[12];
                        bossTrack.state[6] = 120;
                        bossTrack.state[9] = 200;
                    }
                }
                if (gameMode != 2) {
                    if (gameMode != 3) {
                        int idx = 0;
                        bonusState = new Actor(1);
                        // The bonus actor starts as a copy of the player with state[9] halved; for
                        // example, 180 becomes 90.
                        bonusState.copyFrom(player);
                        bonusState.state[9] /= 2;
                    }
                }
                if (gameMode != 2) {
                    if (gameMode != 3) {
                        nitroSystem = new Actor(3);
                        // The nitro actor reads car record 10 and halves its state[9] the same
                        // way.
                        loadCarRecord(10, nitroSystem);
                        nitroSystem.state[9] /= 2;
                        markVisited(11);
                    }
                }

                // The HUD actor and slots 4 and 3 are set up in every game mode.
                hud = new Actor(5);
                markVisited(4);

                if (gameMode != 2) {
                    if (gameMode != 3) {
                        extraTrack = new Actor(6);
                        extraTrack.state = new short[12];
                        extraTrack.state[6] = 200;
                        extraTrack.state[9] = 200;
                        markVisited(23);
                    }
                }
                System.gc();
                if (gameMode != 2) {
                    if (gameMode != 3) {
                        markVisited(23);
                    }
                }
                markVisited(3);

                subTimer = 0;
                // Resource "/5" stays open across the repeated step 14 and is closed when step 14
                // finishes.
                ResourceLoader.open("/5");
                break;
            case 14:
                // Skips unmarked slots, then loads one marked slot per call. For example, with
                // slots 3, 4 and 6 marked, the first three calls load 3, 4 and 6, and a fourth
                // call closes the file and advances.
                while (subTimer < 51 && !visited[subTimer]) {
                    subTimer++;
                }

                if (subTimer < 51) {
                    loadSpriteSlot(subTimer, false);
                    subTimer++;
                    menuAnim--;
                } else {
                    subTimer = 0;
                    ResourceLoader.close();
                }
                break;
            case 15:
                // Replace every non-transparent pixel with translucent black
                for (int idx = 0; idx < sprites[7].rawPixels[0].length; idx++) {
                    if ((sprites[7].rawPixels[0][idx] & 0xFF000000) != 0) {
                        sprites[7].rawPixels[0][idx] = 0x66000000;
                    }
                }
                // Slot 11 is loaded only in the modes that build the nitro actor, so it is
                // configured only in those modes.
                if (gameMode != 2) {
                    if (gameMode != 3) {
                        sprites[11].configure(0, 0, -1, -1);
                        sprites[11].finish();
                    }
                }
                sprites[6].configure(0, 0, -1, -1);
                sprites[6].finish();
                sprites[8].configure(0, 0, -1, -1);
                sprites[8].finish();
                sprites[7].configure(0, 0, -1, -1);
                sprites[7].finish();
                break;
            case 16: {
                sprites[4].configure(0, 0, -1, -1);
                sprites[4].finish();

                sprites[26].configure(0, 0, -1, -1);
                sprites[26].finish();

                sprites[47].configure(0, 0, -1, -1);
                sprites[47].finish();

                sprites[28].configure(0, 0, -1, -1);
                sprites[28].finish();

                sprites[27].configure(0, 0, -1, -1);
                sprites[27].finish();

                // Finishes the stage slot chosen by the same rule that lets it survive
                // unloadLevel.
                byte mode = gameState[4] < 0 ? 1 : gameState[4];
                int keep = GameData.stageTable[mode][1];

                sprites[keep].configure(0, 0, -1, -1);
                sprites[keep].finish();
                break;
            }
            case 17:
                // fonts[3] now refers to the same sprite as slot 3, with its palette and glyph
                // table set. The Actor static references that follow tie actor drawing to the
                // loaded slots.
                fonts[3] = sprites[3];
                fonts[3].palette = charIndex;
                fonts[3].glyphPalette = glyphTables[3];

                fonts[3].configure(0, 0, -1, -1);
                fonts[3].configure(1, 0, -1, -1);

                dashboard = sprites[26];
                Actor.carSprite = sprites[playerSlot];
                Actor.wheelSprite = sprites[11];
                Actor.tireSprite = sprites[6];
                Actor.bodySprite = sprites[8];
                Actor.glassSprite = sprites[7];
                Actor.lightSprite = sprites[4];
                break;
            case 18:
                if (gameMode != 2) {
                    if (gameMode != 3) {
                        int pick;
                        // Picks a random frame, and if it equals the board's frame (the one step
                        // 20 applies), moves to the next frame with wraparound. For example, with
                        // 4 frames a pick of 3 that matches becomes 0.
                        if ((pick = ResourceLoader.randomIndex(0, player.frameTotal)) == boardCells[gameState[0]][0]) {
                            pick = (pick + 1) % player.frameTotal;
                        }

                        sprites[playerSlot].frame = pick;

                        Sprite sp = sprites[playerSlot];
                        if (player.active) {
                        }
                        // Entry 2 of the chosen frame is drawn into layer 0, and entry 1 into
                        // layer 1.
                        int frameA = sp.getFrameAt(2, 0);
                        drawSprite(0, playerSlot, frameA);

                        Sprite sp1 = sprites[playerSlot];
                        if (player.active) {
                        }
                        int frameB = sp1.getFrameAt(1, 0);

                        if (player.active) {
                            drawSprite(1, playerSlot, frameB);
                        } else {
                            // For an inactive player, layer 1 is made from slot 9 and the player
                            // sprite. Each drawSprite into layer 1 replaces spritePixels[1] and
                            // tileData[1], so the first result is saved in locals before the
                            // second draw.
                            drawSprite(1, 9, sprites[9].getFrameAt(player.state[10], 0));

                            int[] pixA = spritePixels[1];
                            byte aW1 = tileData[1][0];
                            byte aH1 = tileData[1][1];
                            byte aX1 = tileData[1][2];
                            byte aY1 = tileData[1][3];
                            spritePixels[1] = null;
                            tileData[1] = null;
                            System.gc();

                            drawSprite(1, playerSlot, frameB);

                            int[] pixB = spritePixels[1];
                            byte bW1 = tileData[1][0];
                            byte bH1 = tileData[1][1];
                            byte bX1 = tileData[1][2];
                            byte bY1 = tileData[1][3];
                            spritePixels[1] = null;
                            tileData[1] = null;
                            System.gc();

                            // Merge both drawn layers into one pixel buffer
                            int rightA = aX1 + bX1;
                            int bottomA = aY1 + bY1;
                            int minX = Math.min(bX1, rightA);
                            int minY = Math.min(bY1, bottomA);
                            int outW = Math.max(bX1 + bW1, rightA + aW1) - minX;
                            int outH = Math.max(bY1 + bH1, bottomA + aH1) - minY;
                            int[] merged = new int[outW * outH];
                            // The first layer's rows are copied whole, transparent pixels
                            // included. The second layer is then written over them only where its
                            // alpha is nonzero, so it ends up on top.
                            for (int row = 0; row < aH1; row++) {
                                System.arraycopy(pixA, row * (int) aW1, merged, (bottomA - minY + row) * outW + (rightA - minX), (int) aW1);
                            }

                            for (int row = 0; row < bH1; row++) {
                                for (int col = 0; col < bW1; col++) {
                                    if ((pixB[row * bW1 + col] & 0xFF000000) != 0) {
                                        merged[(bY1 - minY + row) * outW + (bX1 - minX + col)] = pixB[row * bW1 + col];
                                    }
                                }
                            }

                            spritePixels[1] = merged;
                            tileData[1] = new byte[4];
                            tileData[1][0] = (byte) outW;
                            tileData[1][1] = (byte) outH;
                            tileData[1][2] = (byte) minX;
                            tileData[1][3] = (byte) minY;
                        }
                    }
                }
                // An active player skips step 19 through this extra increment. Otherwise subTimer
                // is reset for step 19's two passes.
                if (player.active) {
                    menuAnim++;
                } else {
                    subTimer = 0;
                }
                break;
            case 19: {
                Sprite sprite = sprites[9];
                // Two passes, the first using player.state[10] and the second player.state[11] as
                // the slot 9 animation. Every module of every frame in that animation is
                // configured with the board's second byte as the mode.
                byte mode = boardCells[gameState[0]][1];
                int slot;
                short count;
                short[] stateArr;
                if (subTimer == 0) {
                    stateArr = player.state;
                    slot = 10;
                } else {
                    stateArr = player.state;
                    slot = 11;
                }
                count = stateArr[slot];
                for (int idx = 0; idx < sprite.getFrameCount((int) count); idx++) {
                    int group = sprite.getFrameAt((int) count, idx);
                    for (int sub = 0; sub < sprite.getModuleCount(group); sub++) {
                        int cell = sprite.getModuleAt(group, sub);
                        sprite.configure(mode, cell, cell, -1);
                    }
                }
                subTimer++;
                if (subTimer < 2) {
                    menuAnim--;
                } else {
                    // After the second pass, the sprite is finished, given the board mode as its
                    // frame, and stored in Actor.activeSprite before slot 9 is cleared.
                    sprite.finish();
                    sprite.frame = mode;
                    Actor.activeSprite = sprite;
                    clearSpriteSlot(9);
                }
                break;
            }
            case 20: {
                Sprite sprite2 = sprites[playerSlot];
                // Applies the board's frame to the player sprite, which is the frame step 18
                // avoided when it picked a random one.
                byte mode2 = boardCells[gameState[0]][0];
                sprite2.frame = mode2;
                sprite2.configure(mode2, 0, -1, -1);
                sprite2.finish();
                break;
            }
            case 22:
                if (gameMode != 2) {
                    if (gameMode != 3) {
                        // Entries 2 and 1 of slot 5 go into layers 3 and 2, after which the slot
                        // is cleared, because only the drawn layers are used from here on.
                        drawSprite(3, 5, 2);
                        drawSprite(2, 5, 1);
                        clearSpriteSlot(5);
                    }
                }

                System.gc();
                break;
            case 23:
                // Layer 5 comes from entry 1 of slot 7, the sprite whose pixels were turned into
                // translucent black in step 15.
                drawSprite(5, 7, 1);
                applyLinks(true);
                break;
            case 24:
                if (gameMode != 2) {
                    if (gameMode != 3) {
                        Sprite sprite3 = sprites[23];
                        sprite3.configure(0, 0, -1, -1);
                        sprite3.finish();
                        drawSprite(4, 23, 0);

                        // After slot 23 is drawn into layer 4, only images 3 and 4 of its current
                        // frame are kept.
                        for (int idx = 0; idx < sprite3.imageCount; idx++) {
                            if (idx < 3 || idx > 4) {
                                sprite3.images[sprite3.frame][idx] = null;
                            }
                        }
                    }
                }
                break;
            case 25:
                applyStats(player, frameCounts);
                break;
            case 26:
                // Item tables with a single entry each, set up before the track data is
                // initialised.
                itemIds2 = new int[1];
                itemCounts = new int[1];
                itemUnlocked = new boolean[1];
                initTrackData();
                break;
            case 27:
                // visited was needed only to choose the slots loaded in step 14.
                visited = null;
                break;
            case 28:
                // Ends the sequence without advancing, so further calls keep returning true.
                return true;
            default:
                break;
        }
        menuAnim++;
        return false;
    }

}
