/*
 * Runs the game as a full-screen MIDP canvas driven by its own thread, not by paint(). run() loops
 * while gameState is zero or more; each pass calls updateFrame with fresh canvas graphics, flushes
 * the buffer, then yields until 66 ms have passed since the pass began. updateFrame shows a notice
 * on screens not 240 pixels wide; otherwise it measures and clamps the frame time, calls
 * updateState, then handleInput and advanceCounters. hideNotify and showNotify go through
 * saveState and restoreState: these set paused2, which makes run() skip frames, and they suspend,
 * resume or stop channel 0 of BitReader. The key callbacks record press and release in
 * pendingKeys as a signed value per key slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game state in static fields, so the tables and counters are shared by every method and
 * by the key callback thread. The Runnable side is the frame loop.
 */
public final class SelectionHandler extends GameCanvas implements Runnable
{
    final static int[] idSetA = {165, 166, 167, 187, 168, 169, 170};
    final static int[] idSetB = {165, 166, 171, 172, 167, 187, 168, 169, 170};
    final static int[] idSetC = {165, 166, 171, 167, 187, 168, 169, 170};
    final static int[] idSetD = {15, 23, 28};
    final static int[] choiceImageIds = {4, 8, 12, 7, 5, 9, 10};
    final static int[] idSetF = {281, 282, 283, 284, 286, 287, 288, 290, 291, 292, 294, 295, 298, 299, 297, 296};
    /**
     * Rows differ in length, from one entry up to twelve, and several rows hold -1. Code that
     * reads a row has to use that row's own length.
     */
    final static int[][] stageTable = {{16, 10, 1, 7, 14, 9, 16, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1}, {25, 2, 1, 4}, {26, 2, 1, 6, 19}, {32, 2, 1, 6, 1, 2}, {39}, {38}, {0}, {18, 2, 1}, {19, 2, 10}, {20, 2, 10}, {27, 2, 1, -1}, {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {22, 2, 1, 12, 17, 2, 3}, {23, 2, 10}, {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21}, {8, 10, 10, 0}, {16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13}, {16, 10, 1, 7, 14, 20, 22, 9, 16, 10, 11, 13}};
    /**
     * Thirty-one ascending values. They go from 0 to 300000 in steps that end at 20000, then to
     * 1000000 in steps of 50000.
     */
    final static int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    final static int[][] itemData;
    final static int[][] eventInfo;
    /**
     * Set to eventInfo.length in the static block, which is 6.
     */
    final static int stageCount;
    final static int[][] stageTable2;
    /**
     * Set to stageTable2.length, which is 10. It also sizes dataGq, so that array always has one
     * byte per stageTable2 row.
     */
    final static int entryCount;
    /**
     * Nine rows of three values. The middle value is -1 in the first and last rows.
     */
    final static int[][] gridTable;
    final static int[] slotOrder;

    static boolean paused;
    static int frameCounter2;
    static ScaledGraphics renderer;
    static long frameStart;
    static long lastLoopTime;
    /**
     * Both arrays have 20 slots and are created in the constructor. Any key index used with them
     * must lie in 0 to 19.
     */
    static byte[] keyStates;
    /**
     * Holds one entry per key slot. A positive value means the key is held. A value made negative
     * means it was released. Zero means it has not been pressed.
     */
    static byte[] pendingKeys;
    static byte[] saveData;
    /**
     * While true, run() passes skip updateFrame and the frame pacing, and updateFrame returns
     * early. saveState sets it and restoreState clears it.
     */
    static boolean paused2;
    static long startTime;
    static long drawEndTime;
    static boolean running;
    static int frameCounter;
    /**
     * Milliseconds between this frame and the previous one, capped at 819.
     */
    static int deltaTime;
    /**
     * Start time of the previous frame. restoreState resets it so that time spent hidden is not
     * counted.
     */
    private static long lastTickTime2;
    private static long lastDrawTime;
    static long totalTime;
    public static Graphics graphics;
    public static Graphics backGraphics;
    /**
     * Set while the screen width is not 240. On the first frame back at width 240 it starts the
     * recovery in updateFrame.
     */
    public static boolean unsupportedMode;
    /**
     * Counts down once per frame while zero or more, and forces a redraw on each of those frames.
     */
    public static int resizeCountdown;
    public static ScaledGraphics mainRenderer;
    static int gameState;
    static int previousState;
    static int currentLevel;
    static int menuIndex;
    static byte currentPage;
    static boolean needsRedraw;
    static boolean active;
    /**
     * Receives the previous frame's value of active, and active is then cleared. Because
     * restoreState sets active, the first frame after a resume sees this as true.
     */
    static boolean isLeftHeld;
    /**
     * Each frame copies exitPending into this field, so a request set between frames stays visible
     * for the whole of the next frame.
     */
    static boolean wasExitPending;
    static boolean exitPending;
    static int frameDelta;
    static Graphics backupGraphics;
    static Image backBuffer;
    static Graphics bufferGraphics;
    static int counterX;
    static int counterY;
    static Image imageZ;
    static Button cursorSprite;
    static Button menuForeground;
    static Button[] buttonLayers;
    static byte[] dataAd;
    static boolean dirty;
    static int counterAf;
    static int counterAg;
    static int[] menuSelection;
    static boolean menuSelectEnabled;
    static boolean soundOn;
    static boolean[] dirty2;
    static int[] menuStack;
    static int menuDepth;
    static int currentMenu;
    static byte[] config;
    static int gameMode;
    static int[] arrayAq;
    static boolean flagAr;
    static boolean finished;
    static int[] arrayAt;
    static String creditsText;
    static String currentMessage;
    static int counterAw;
    static int coinCount;
    static int counterAy;
    static int animTimer;
    static boolean bonusMode;
    static int altIndex;
    static int[] arrayAc;
    static int[] arrayAd;
    static byte[] dataAe;
    static int[][] itemNames;
    static byte[][] dataAg;
    static byte[][][] dataAh;
    static byte[] bonusRates;
    static int[] arrayAj;
    static int[] arrayAk;
    static byte[][] cellFlags;
    static byte[] cellRow;
    static int[][] objectGrid;
    static int[][] itemLists;
    static byte[] dataAp;
    static short[][] animationFrames;
    static byte[] dataAr;
    static int[] arrayAs;
    static byte byteAt;
    static int counterAu;
    static int counterAv;
    static byte[][][] dataAw;
    static int[][][] eventSlots;
    static int[] arrayAy;
    static int animationStep;
    static boolean boardReset;
    static boolean flagBb;
    static int counterBc;
    static int counterBd;
    static int counterBe;
    static int comboCount;
    static int[] arrayBg;
    static byte[][] bestStars;
    static int[][] bestScores;
    static int totalScore;
    static int bonusCount;
    static int counterBl;
    static boolean flagBm;
    static int cheatCost;
    static boolean flagBo;
    static long countdownMillis;
    static int comboCount2;
    static int bestScore;
    static int counterBs;
    static int counterBt;
    static int cooldown;
    static int counterBv;
    static int counterBw;
    static long elapsedMillis;
    static int counterBy;
    static int counterBz;
    static int counterBa;
    static int counterBb;
    static int counterBc2;
    static int counterBd2;
    static int counterBe2;
    static int cameraAngle;
    static int baseAngle;
    static int counterBh;
    static boolean boostActive;
    static int bannerIndex;
    static Image bannerImage;
    static boolean bannerPending;
    static Button[] sprites;
    static int[] pixelBuffer;
    static byte[][] dataBo;
    static Image[][] imageTableBp;
    static int[][] spritePixels;
    static int animStep;
    static int animFrameIndex;
    static int animFrameTimer;
    static int counterBu;
    static int[] animFrames;
    static int[] arrayBw;
    static boolean[] cellFlagsSet;
    static int comboBonus;
    static int counterBz2;
    static int bonusCount2;
    static int countdown;
    static Button[] buttons;
    static Button activeButton;
    static int activeLayer;
    static int activeSlot;
    static boolean braking;
    static short[] shortCh;
    static short[][] shortTableCi;
    static byte[] dataCj;
    static byte[] dataCk;
    static Button currentSprite;
    static int counterCm;
    static int counterCn;
    static int focalLength;
    static int cameraHeight;
    static int cameraOffset;
    static int counterCr;
    static int cameraAngle2;
    static int counterCt;
    static int counterCu;
    static int cameraAngle3;
    static int bonusTimer;
    static int cameraY;
    static int counterCy;
    static int counterCz;
    static int cameraBlend;
    static int horizonY;
    static int[] arrayCc;
    static int[] arrayCd;
    static Image[] imageArrayCe;
    static Image bgImageA;
    static Image bgImageB;
    static int counterCh;
    static int baseX;
    static int counterCj;
    static int counterCk;
    static int baseY;
    static int counterCm2;
    static int counterCn2;
    static int counterCo2;
    static int cameraRadius;
    static int clipTop;
    static int counterCr2;
    static int counterCs2;
    static int bottomColor;
    static int counterCu2;
    static int fogStart;
    static Image[][] frameImages;
    static int counterCx2;
    static int counterCy2;
    static int cameraX;
    static int counterDa;
    static int counterDb;
    static int counterDc;
    static int bandColorNeg;
    static int counterDe;
    static byte byteDf;
    static short[] cellWidths;
    static int counterDh;
    static int counterDi;
    static int counterDj;
    static int counterDk;
    static int trackLength;
    static int[] arrayDm;
    static int[] arrayDn;
    static byte[] dataBuffer;
    static int counterDp;
    static int activeCount;
    static boolean flagDr;
    static int counterDs;
    static int counterDt;
    static int counterDu;
    static byte[] dataDv;
    static short[][][] pixelLayers;
    static short[][] mapCells;
    static int counterDy;
    static int[] arrayDz;
    static int[][] cellIndex;
    static byte[] cellBytes;
    static short[][] rowCells;
    static short[][] rowCellsB;
    static int[] arrayDe;
    static int[] arrayDf;
    static int counterDg;
    static byte[] cellFlags2;
    static short[] decorOffsetX;
    static short[] itemsB;
    static byte[] dataDk;
    static int[] arrayDl;
    static int[] arrayDm2;
    static int[] arrayDn2;
    static int[] arrayDo;
    static int[] arrayDp;
    static int[] arrayDq;
    static int[] arrayDr;
    static int[] arrayDs;
    static int[] arrayDt;
    static int[] arrayDu;
    static int[] arrayDv;
    static short[] actorCountPerRow;
    static Sprite[][] actorsByRow;
    static short[] entityTypes;
    static Sprite[][] buttonGridB;
    static int counterEa;
    static int[] arrayEb;
    static int[] arrayEc;
    static int[] arrayEd;
    static int counterEe;
    static int counterEf;
    static int counterEg;
    static int counterEh;
    static int counterEi;
    static int[] arrayEj;
    static short[] shortA;
    static short[] shortB;
    static int counterEm;
    static int counterEn;
    static int counterEo;
    static int counterEp;
    static int counterEq;
    static int counterEr;
    static int counterEs;
    static int counterEt;
    static int colorEven;
    static int colorOdd;
    static int[] arrayEw;
    static int[] arrayEx;
    static int[] arrayEy;
    static int counterEz;
    static Sprite player;
    static Sprite boss;
    static boolean flagEc;
    static int cameraLag;
    static Sprite cellEe;
    static int counterEf2;
    static Sprite cameraRig;
    static Sprite cannon;
    static Sprite cellEi;
    static Sprite[] cellArrayEj;
    static int counterEk;
    static int counterEl;
    static int counterEm2;
    static int bombCount;
    static String message;
    static int counterEp2;
    static long bonusAccum;
    static int counterEr2;
    static int counterEs2;
    static int ammoCount;
    static int counterEu2;
    static boolean compactLayout;
    static int counterEw;
    static int counterEx;
    static int counterEy;
    static boolean bossActive;
    static int[][] particles;
    static int counterFb;
    static int cheatKeyIndex;
    static boolean cheatEnabled;
    static int frameCount;
    static boolean flagFf;
    static boolean flagFg;
    static int[] arrayFh;
    static final byte[] fixedBytesFi;
    static int counterFj;
    static int counterFk;
    static boolean flagFl;
    static final int[] fixedArrayFm;
    static int counterFn;
    static int counterFo;
    static int counterFp;
    static final int[] fixedArrayFq;
    static boolean[] flagArrayFr;
    static int cameraX2;
    static int cameraShift;
    static int counterFu;
    static int counterFv;
    static int counterFw;
    static int counterFx;
    static int counterFy;
    static int counterFz;
    static int[] arrayFa;
    static int[][] starPatterns;
    public static boolean overlayVisible;
    public static Image cheatImage;
    static int counterFe2;
    private static String primaryMessage;
    private static String message2;
    private static int counterHi;
    static int[] recordValues;
    private static int counterHj;
    public static boolean inputActive;
    static int counterFh;
    private static int counterHk;
    public static boolean inputDone;
    private static String[][] keyboardLayout;
    static int counterFj2;
    static int counterFk2;
    public static String inputText;
    static int[] arrayFm;
    static int counterFn2;
    static int counterFo2;
    static final int[] fixedArrayFp;
    static final int[] fixedArrayFq2;
    static int[] arrayFr;
    static int[] arrayFs;
    static byte[] dataFt;
    static byte[] dataFu;
    static byte[] dataFv;
    static int counterFw2;
    static int counterFx2;
    static int counterFy2;
    static int counterFz2;
    static int activeFraction;
    static int counterGb;
    static int[] arrayGc;
    static int[] arrayGd;
    static short[] shortGe;
    static short[] shortGf;
    static int counterGg;
    private static boolean choseHard;
    private static boolean choseMedium;
    private static boolean choseEasy;
    static final int[] fixedArrayGh;
    static final int[] fixedArrayGi;
    static final int[][] eventRewardsA;
    static final int[][] eventRewardsB;
    static final int[][] bonusDropsA;
    static final int[][] bonusDropsB;
    static final int[][] tableGn;
    static final int[] fixedArrayGo;
    static byte[][] bankData;
    static byte[] dataGq;
    static byte[] columnFlags;
    static byte[][] cellStates;
    static int[][] cachedLevelData;
    static int counterGu;
    static int counterGv;
    static int counterGw;
    static int counterGx;
    static int counterGy;
    static int barY;
    static boolean flagGa;
    static int counterGb2;
    static int[][] gridValues;
    static boolean flagGd;
    static int counterGe;
    public static int lastKeyCode;
    public static int pointerX;
    public static int counterGh;
    public static int lastKeyIndex;
    public static int lastKeyIndex2;
    static int counterGk;
    static int counterGl;
    static int counterGm;
    static int colorGn;
    static int colorGo;
    static boolean flagGp;
    static boolean flagGq;
    static int counterGr;
    private static int counterHp;
    private static int counterHq;
    public static int counterGs;
    public static boolean busyFlag;
    static int counterGu2;
    public static boolean flagGv;
    public static boolean flagGw;
    public static boolean actionFlagX;
    public static boolean actionFlagY;
    public static boolean actionFlagZ;
    public static boolean actionFlagA;
    public static boolean flagHb;
    public static boolean flagHc;
    public static int counterHd;

    static
    {
        int[] priceTiers = {8000, 4000, 2000};
        int[] rewardTiers = {5000, 10000, 25000};
        itemData = new int[][] {{229, 5, 294}, {230, 3, 295}, {233, 0, 296}, {231, 2, 297}, {232, 19, 298}, {234, 6, 299}};
        eventInfo = new int[][] {{0, 216, 25, 210, 1}, {3, 219, 25, 210, 1}, {1, 217, 25, 211, 4}, {2, 218, 25, 212, 0}, {4, 220, 25, 213, 3}, {5, 221, 25, 214, 2}};
        stageCount = eventInfo.length;
        stageTable2 = new int[][] {{0, 0, 35, 199, 8, 39, 2, 0}, {1, 0, 36, 202, 4, 36, 2, 0}, {2, 0, 37, 207, 1, 33, 1, 65000}, {3, 0, 38, 204, 5, 37, 1, 105000}, {4, 0, 39, 203, 2, -1, 0, 10000}, {5, 0, 40, 206, 6, 32, 0, 350000}, {6, 0, 41, 201, 7, 38, 0, 135000}, {7, 0, 42, 205, 0, 35, 0, 240000}, {8, 0, 43, 208, 3, 34, 0, 600000}, {9, 0, 44, 200, 2, -1, 0, 25000}};
        entryCount = stageTable2.length;
        gridTable = new int[][] {{320, -1, 0}, {321, 2, 1}, {322, 4, 3}, {323, 6, 5}, {324, 8, 7}, {325, 10, 9}, {326, 12, 11}, {327, 15, 14}, {328, -1, 13}};
        slotOrder = new int[] {3, 2, 7, 9};
        renderer = null;
        lastLoopTime = -1L;
        paused2 = false;
        running = false;
        frameCounter = 0;
        deltaTime = 0;
        lastTickTime2 = 0L;
        lastDrawTime = 0L;
        totalTime = 0L;
        System.currentTimeMillis();
        backGraphics = null;
        resizeCountdown = 0;
        mainRenderer = null;
        bufferGraphics = null;
        arrayAq = new int[3];
        particles = new int[5][2];
        counterFb = 0;
        flagFg = false;
        fixedBytesFi = new byte[30];
        counterFj = 0;
        counterFk = 0;
        flagFl = false;
        fixedArrayFm = new int[] {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        fixedArrayFq = new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        flagArrayFr = null;
        counterFy = 0;
        counterFz = 0;
        arrayFa = new int[] {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
        starPatterns = new int[][] {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        overlayVisible = false;
        cheatImage = null;
        // Sized from GameData, so GameData has to be loadable when this class initializes.
        recordValues = new int[GameTables.softKeyCodes.length];
        counterHj = 0;
        inputActive = false;
        inputDone = false;
        // Six rows of nine cells. Only the first 38 cells hold text. The rest are null, so any
        // code that walks the grid must skip null cells.
        keyboardLayout = new String[][] {{"A", "B", "C", "D", "E", "F", "G", "H", "I"},
                {"J", "K", "L", "M", "N", "O", "P", "Q", "R"}, {"S", "T", "U", "V", "W", "X", "Y", "Z", "0"},
                {"1", "2", "3", "4", "5", "6", "7", "8", "9"}, {"_", ".", null, null, null, null, null, null, null},
                {null, null, null, null, null, null, null, null, null}};
        fixedArrayFp = new int[] {16777215, 13434879, 10092543};
        fixedArrayFq2 = new int[] {13619151, 9408399, 12566463};
        arrayFr = new int[150];
        arrayFs = new int[150];
        dataFt = new byte[150];
        dataFu = new byte[150];
        dataFv = new byte[150];
        counterFz2 = 1;
        arrayGc = new int[15];
        arrayGd = new int[15];
        shortGe = new short[15];
        shortGf = new short[15];
        choseHard = false;
        choseMedium = false;
        choseEasy = false;
        fixedArrayGh = new int[] {0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620, 700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
        fixedArrayGi = new int[] {5, 10, 16, 22, 30};
        eventRewardsA = new int[][] {{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
        eventRewardsB = new int[][] {{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000}, {50000, 30000, 20000}, {200000, 150000, 90000}};
        bonusDropsA = new int[][] {{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
        // Row 3 is all zeros, unlike every other row here.
        bonusDropsB = new int[][] {{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
        // These 30 values are exactly the entries of fixedArrayGh, split into six rows of five.
        // The six rows match eventInfo, eventRewardsA, eventRewardsB, bonusDropsA, bonusDropsB and
        // the six rows of bankData.
        tableGn = new int[][] {{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440}, {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
        fixedArrayGo = new int[] {3, 6, 4, 7, 5, 8};
        bankData = new byte[6][5];
        dataGq = new byte[entryCount];
        columnFlags = new byte[GameTables.stageCount];
        cellStates = new byte[9][4];
        // The starting value of lastKeyCode, in place until the first keyPressed call records a
        // real key code.
        lastKeyCode = -256;
        pointerX = 0;
        counterGh = 0;
        lastKeyIndex = -1;
        lastKeyIndex2 = -1;
        counterGm = 5;
        colorGn = 16378801;
        colorGo = 16764416;
        flagGp = false;
        flagGq = false;
        counterGr = 92;
        counterHp = 55;
        // Copies counterHp after it is assigned, so both start at 55. Swapping these two lines
        // would leave this field at 0.
        counterHq = counterHp;
        counterGs = 0;
        busyFlag = false;
        flagGv = false;
        flagGw = false;
        actionFlagX = false;
        actionFlagY = false;
        actionFlagZ = false;
        actionFlagA = false;
    }

    /**
     * Creates the key arrays before anything else, because the key callbacks index into them. It
     * then sets the starting state and asks for full-screen mode.
     */
    SelectionHandler()
    {
        // Passing false keeps key events delivered to keyPressed and keyReleased. It does not
        // suppress them in favour of getKeyStates.
        super(false);
        keyStates = new byte[20];
        pendingKeys = new byte[20];
        
        setState(1);
        // These fields are assigned after enterState(1) returns, so they keep the values given
        // here whatever that call leaves in them.
        previousState = -1;
        currentLevel = -1;
        menuIndex = -1;
        currentPage = 0;
        needsRedraw = true;
        setFullScreenMode(true);
    }
    
    /**
     * The platform calls this when the canvas leaves the screen. It is also called directly from
     * run() and updateFrame to force a pause and resume cycle.
     */
    public final void hideNotify()
    {
        saveState();
    }
    
    /**
     * The platform calls this when the canvas becomes visible again. It undoes saveState.
     */
    public final void showNotify()
    {
        restoreState();
    }
    
    /**
     * Halts frame processing first, then clears counters, then deals with BitReader channel 0. It
     * stops the channel when its state is 7 or more, and suspends it otherwise. Any exception is
     * swallowed, so pausing always completes with paused2 set.
     */
    private static void saveState()
    {
        paused2 = true;
        frameCounter2 = 2;
        
        clearKeys();
        
        try
        {
            if(!BitReader.isPlaying(0))
            {
                // If nothing is active on channel 0, there is nothing to suspend or stop.
                return;
            }
            if(BitReader.soundState[0] >= 7)
            {
                BitReader.stopSound(0);
                return;
            }
            BitReader.pauseSound(0);
        }
        catch(Exception _ex)
        {
        }
    }
    
    /**
     * Restores timing and input flags before clearing paused2. The loop then produces no frame
     * until the clock is reset, so the first deltaTime after a resume is small and not the length
     * of the pause.
     */
    private static void restoreState()
    {
        needsRedraw = true;
        active = true;
        
        clearKeys();
        
        // Both the frame clock and the pacing start move to now. Without this, the first frame
        // back would see a long gap, clamped to 819 ms.
        lastTickTime2 = System.currentTimeMillis();
        frameStart = lastTickTime2;
        
        try
        {
            // States below 43 resume channel 0, and states 47 and above stop it if it is active.
            // States 43 to 46 leave it as it is. Exceptions are swallowed as in saveState.
            if(gameState < 43)
            {
                BitReader.resumeSound(0);
            }
            else if(gameState >= 47 && BitReader.isPlaying(0))
            {
                BitReader.stopSound(0);
            }
        }
        catch(Exception _ex)
        {
        }

        paused2 = false;
    }
    
    /**
     * Makes the run() loop end after its current pass. run() then destroys the application.
     */
    static void stopGame()
    {
        gameState = -1;
    }

    /**
     * Owns the whole application lifetime. It loops until gameState goes negative or an exception
     * escapes, then always calls GloftASP4.instance.destroyApp(true).
     */
    public final void run()
    {
        try
        {
            setCommandListener(null);
            // updateFrame returns early until this flag is set.
            running = true;
            while(gameState >= 0)
            {
                // A long gap between loop passes during play is handled like a pause and resume
                if(System.currentTimeMillis() - lastLoopTime > 2000L && lastLoopTime != -1L && (gameState >= 15 && gameState <= 39 || gameState >= 42 && gameState <= 51))
                {
                    // For example, a 2500 ms gap in state 20 cycles through saveState and
                    // restoreState. This resets the frame clock and the channel 0 state. The first
                    // pass is excluded by the -1 check, and states outside 15–39 and 42–51 are
                    // also excluded.
                    hideNotify();
                    showNotify();
                }
                lastLoopTime = System.currentTimeMillis();
                if(!paused2)
                {
                    frameStart = System.currentTimeMillis();
                    lastDrawTime = System.currentTimeMillis();
                    // getGraphics returns a new Graphics object on each call. updateFrame passes
                    // it on to the static graphics fields and to ScaledGraphics.
                    updateFrame(getGraphics());
                    drawEndTime = System.currentTimeMillis();
                    flushGraphics();
                    // Holds each frame to at least 66 ms, which is about 15 frames per second. A
                    // frame that already took 80 ms moves on at once.
                    while(System.currentTimeMillis() - frameStart < 66L)
                    {
                        Thread.yield();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Writes the exception text in three lines at y 40, 60 and 80 through the static
            // ScaledGraphics, before the application is destroyed.
            ex.printStackTrace();
            ScaledGraphics.setColor(16711680);
            String text = ex.toString();
            String head = text.substring(0, Math.min(15, text.length()));
            String tail = text.length() > 16 ? text.substring(16, text.length() - 1) : "";
            ScaledGraphics.drawString(head, 0, 40, 0);
            ScaledGraphics.drawString(tail, 0, 60, 0);
            ScaledGraphics.drawString(String.valueOf(ex.getMessage()), 0, 80, 0);
        }
        GloftASP4.instance.destroyApp(true);
    }

    /**
     * Every frame is drawn in updateFrame and pushed with flushGraphics. On MicroEmulator,
     * flushGraphics shows the off-screen buffer through paint, so paint hands it on.
     */
    public final void paint(Graphics screen)
    {
        super.paint(screen);
    }

    /**
     * Runs one frame. The order is: bind the graphics, check the width, handle recovery, time the
     * frame, run game logic, check memory, handle input and counters, then latch the exit flag.
     * Exceptions from updateState are printed and do not stop the rest of the frame.
     */
    private void updateFrame(Graphics screen)
    {
        graphics = screen;
        backGraphics = graphics;
        // counterGs counts down one step per frame while flagGp is false, and stops at zero.
        if(!flagGp && counterGs > 0)
        {
            counterGs--;
        }
        // Only the portrait width is supported
        if(getWidth() != 240)
        {
            // Fills the screen and draws five centred lines, 20 pixels apart from centerY - 50.
            // Anchor 17 is HCENTER plus TOP, so each string is centred on centerX. The frame ends
            // here without running any game logic.
            screen.setColor(0);
            screen.fillRect(0, 0, getWidth(), getHeight());
            screen.setColor(16777215);
            int centerX = getWidth() >> 1;
            int centerY = getHeight() >> 1;
            screen.drawString("THIS GAME IS NOT", centerX, centerY - 50, 17);
            screen.drawString("SUPPORTED IN LANDSCAPE", centerX, centerY - 30, 17);
            screen.drawString("MODE. PLEASE CLOSE", centerX, centerY - 10, 17);
            screen.drawString("YOUR KEYBOARD TO", centerX, centerY + 10, 17);
            screen.drawString("INITIATE THE PORTRIAT MODE.", centerX, centerY + 30, 17);
            unsupportedMode = true;
            return;
        }
        if(unsupportedMode)
        {
            // Coming back from an unsupported width forces a pause and resume cycle, and 16
            // redrawn frames as the countdown runs from 15 to 0.
            resizeCountdown = 15;
            unsupportedMode = false;
            hideNotify();
            showNotify();
        }
        // The starting value of 0 gives a single forced redraw on the first frame. After that the
        // value is -1 and this block is skipped.
        if(resizeCountdown >= 0)
        {
            resizeCountdown--;
            needsRedraw = true;
        }
        if(!running)
        {
            return;
        }
        if(paused2)
        {
            return;
        }
        isLeftHeld = active;
        active = false;
        // The ScaledGraphics wrapper is built once. Later frames only swap its static graphics
        // target for the new object from getGraphics.
        if(mainRenderer == null)
        {
            mainRenderer = new ScaledGraphics(screen);
        }
        else
        {
            ScaledGraphics.graphics = screen;
        }
        startTime = System.currentTimeMillis();
        // The time since the previous frame, capped. After a 3000 ms stall, deltaTime is 819.
        // totalTime and anything that scales by deltaTime see the capped value.
        deltaTime = (int) (startTime - lastTickTime2);
        lastTickTime2 = startTime;
        if(deltaTime > 819)
        {
            deltaTime = 819;
        }
        totalTime += (long) deltaTime;
        frameCounter++;
        try
        {
            renderer = mainRenderer;
            updateState();
        }
        catch(Exception ex)
        {
            System.out.println("**** ERROR ****");
            ex.printStackTrace();
        }
        System.currentTimeMillis();
        // Asks for garbage collection once free heap drops below 50000 bytes. This check runs
        // every frame, after game logic.
        if(Runtime.getRuntime().freeMemory() < 50000L)
        {
            System.gc();
        }
        // Input and counters are processed after updateState. Key changes recorded by the
        // callbacks during this frame's logic are taken up here, not earlier.
        handleInput();
        updateKeys();
        wasExitPending = exitPending;
        exitPending = false;
    }
    
    /**
     * Records the raw key code, then tracks keys by the slot from mapKeyCode. Only one slot is
     * ever left positive: for example, with slot 3 at 1, pressing slot 5 turns slot 3 into -1 and
     * sets slot 5 to 1.
     */
    protected final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        
        final byte index = mapKey(keyCode);
        
        synchronized(SelectionHandler.class)
        {
            // Ignore a key that is already held
            if(pendingKeys[index] > 0)
            {
                return;
            }
            else
            {
                // Any other held key is marked as released
                for(int i = 0; i < 20; ++i)
                {
                    if((pendingKeys[i] > 0) && (index != i))
                    {
                        pendingKeys[i] *= -1;
                    }
                }
                
                pendingKeys[index] = 1;
            }
        }
    }
    
    protected final void keyRepeated(int keyCode)
    {
    }
    
    /**
     * Only a positive slot is negated. A release for a slot that is already negative or zero
     * leaves it as it is, so it never turns back into a press.
     */
    protected final void keyReleased(int keyCode)
    {
        final byte index = mapKey(keyCode);
        
        synchronized(SelectionHandler.class)
        {
            if(pendingKeys[index] > 0)
            {
                pendingKeys[index] *= -1;
            }
        }
    }

/*
 * A full-screen game canvas that keeps all game state in static fields and supplies helpers for
 * the rest of the game. The helpers cover key-code mapping and key counters, state changes, option
 * and stat tables read from a bit stream, sprite composing and scaled drawing, triangle clipping,
 * and number and text formatting. Raw key counts go into pendingKeys and reach keyStates only
 * through updateKeys. loadSpriteData must run before computeStats and applyStatsToUnit, which read
 * its tables. pixelBuffer is one shared scratch area: renderSprite decodes parts into it,
 * drawScaledSprite builds its output in it, and initGame also hands it to Button.sharedBuffer.
 */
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
  private static synchronized void updateKeys() {
    // Example for a normal key entered as 1: keyStates reads 1, 2, 3 on successive calls until the
    // counter stops at 126. For keys 18 and 19, a 1 becomes 2 and is then negated to -2. The next
    // call therefore shows -2 and clears it, so these keys are reported held only once.
    for(int i = 0; i < 20; i++) {
      keyStates[i] = pendingKeys[i];
      if(pendingKeys[i] != 0) {
        if(pendingKeys[i] < 0) {
          pendingKeys[i] = 0;
        } else if(pendingKeys[i] < 126) {
          pendingKeys[i]++;
          if(i >= 18) {
            pendingKeys[i] = (byte)(pendingKeys[i] * -1);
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
      pendingKeys[i] = 0;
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
    TouchRegions.clearAll();

    try {
      // The catch absorbs a failure here, for example while menuSelection is not yet allocated.
      menuSelection[0] = 0;
    } catch (Exception e) {
    }

    // States 3 to 9 and state 27 get a time limit of 100000, and every other state gets 200000.
    ScaledGraphics.cacheLimitBytes = state >= 3 && state <= 9 || state == 27 ? 100000 : 200000;
    // The graphics reset is skipped for state 47 and above.
    if(state < 47) {
      try {
        ScaledGraphics.clearCache();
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
    activeSlot = 0;
    braking = false;
    flagAr = false;
    finished = true;
    sprites = new Button[51];
    buttons = new Button[4];
    // Holds 15000 pixels. Any image built by drawScaledSprite, and any decoded part, must fit in
    // this many ints.
    pixelBuffer = new int[15000];
    Button.sharedBuffer = pixelBuffer;
    config = new byte[6];
    cellFlags = new byte[entryCount][9];
    arrayAt = new int[22];
    initArrays();
    arrayAj = new int[5];
    frameDelta = -1;
    BitReader.preload(9, 50);
    soundOn = false;
    flagBb = false;
    bestStars = new byte[6][5];
    bestScores = new int[6][5];
    resetProgress();
    dirty = true;
  }

  private static void resetProgress() {
    totalScore = 0;
    counterGw = 0;
    barY = 0;
    bonusCount = 0;
    comboCount = 0;
    updateStageTier();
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
    cheatKeyIndex = 0;
    cheatEnabled = false;
    inputText = null;
  }

  static void startAnimation(int sprite) {
    animStep = 0;
    animFrameTimer = 2;
    animFrameIndex = sprite;
  }

  /**
   * Counts down from the 2 set by startAnimation. The calls see 2 and then 1 and only decrement.
   * The third call sees 0, sets animStep to 16384 and leaves animFrames at -1, so every later call
   * returns at once.
   */
  private static void stepAnimation() {
    if(animFrameTimer < 0) {
      return;
    }

    switch(animFrameTimer) {
      case 0:
        animStep = 16384;
        break;
      default:
        break;
    }

    animFrameTimer--;
  }

  private static void drawAnimationText(int x, int y) {
    buttons[3].drawString(renderer, BitReader.getString(animFrameIndex), x, y, 17);
  }

  private static void loadSpriteData(int dataIndex) throws Exception {
    // Stream layout: four bonus-rate bytes, then 9 rows. Each row has a short code, a byte value,
    // a byte option count and the short name of option 0, followed by one record for every further
    // option.
    BitReader.openEntry(dataIndex);
    bonusRates = new byte[5];
    // bonusRates[0] is never read and stays 0. computeStats therefore always gives 0 for stat 0.
    for(int t = 1; t < 5; t++) {
      bonusRates[t] = (byte)BitReader.readByte();
    }

    arrayAc = new int[9];
    arrayAd = new int[9];
    dataAe = new byte[9];
    itemNames = new int[9][];
    dataAg = new byte[9][];
    dataAh = new byte[9][][];

    for(int row = 0; row < 9; row++) {
      arrayAc[row] = BitReader.readShort();
      arrayAd[row] = BitReader.readByte();
      dataAe[row] = (byte)BitReader.readByte();
      itemNames[row] = new int[dataAe[row]];
      dataAh[row] = new byte[dataAe[row]][5];
      dataAg[row] = new byte[dataAe[row]];

      // Option 0 gets only a name, so its level and its five stats stay 0. Every row must have an
      // option count of at least 1.
      itemNames[row][0] = BitReader.readShort();

      for(int col = 1; col < dataAe[row]; col++) {
        int cell = BitReader.readShort();
        // The low 12 bits of the short are the item name.
        itemNames[row][col] = cell & 4095;
        dataAg[row][col] = (byte)BitReader.readByte();
        dataAh[row][col][0] = (byte)BitReader.readByte();
        // The high bits of the cell hold the sign of each packed 4-bit stat.
        int mask = cell >> 12;
        int bits = BitReader.readShort();

        for(int bit = 1; bit < 5; bit++) {
          // Each stat is a 4-bit magnitude (0 to 15) with its sign taken from the mask. Example:
          // bits 0x0312 with mask 0b0010 gives stat1=2, stat2=-1, stat3=3 and stat4=0.
          dataAh[row][col][bit] = (byte)(bits >> (bit - 1) * 4 & 15);

          if((mask >> bit - 1 & 1) != 0) {
            dataAh[row][col][bit] = (byte)(-dataAh[row][col][bit]);
          }
        }
      }

    }

    // Allocated fresh, and therefore zeroed, just before computeMaxSums adds into it.
    arrayFh = new int[5];
    computeMaxSums();
  }

  /**
   * For stats 1 to 4, adds up the highest value in each of the 9 rows. Option 0 has all-zero
   * stats, so each row adds at least 0.
   */
  private static void computeMaxSums() {
    for(int stat = 1; stat < 5; stat++) {
      for(int row = 0; row < 9; row++) {
        byte best = dataAh[row][0][stat];

        for(int col = 1; col < dataAe[row]; col++) {
          if(best < dataAh[row][col][stat]) {
            best = dataAh[row][col][stat];
          }
        }

        arrayFh[stat] += best;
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
        stats[j] += dataAh[i][choices[i]][j];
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
    byte count = part.frameModuleCount[frame];
    // Each part takes 4 bytes in frameData (index, x, y, flags), so the frame offset is multiplied
    // by 4.
    int pos = part.frameModuleOffset[frame] << 2;

    for(int p = 0; p < count; p++) {
      byte index = part.frameModules[pos++];
      int x = part.frameModules[pos++] - minX;
      int y = part.frameModules[pos++] - minY;
      byte flags = part.frameModules[pos++];
      byte partWidth = part.moduleWidths[index];
      byte partHeight = part.moduleHeights[index];
      boolean flipX = (flags & 1) != 0;
      boolean flipY = (flags & 2) != 0;

      // The copy loop below reads the part from the start of pixelBuffer, row by row at partWidth
      // pixels per row. Both decode paths here are expected to leave it there.
      if(part.moduleData != null) {
        part.decodePart(index, 0);
      } else if(part.moduleImages != null && part.moduleImages[part.palette] != null && part.moduleImages[part.palette][index] != null) {
        shiftImagePixels(part.moduleImages[part.palette][index], pixelBuffer, 0, partWidth, 0, 0, partWidth, partHeight);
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
    dataBo[dest] = new byte[4];
    dataBo[dest][0] = (byte)width;
    dataBo[dest][1] = (byte)height;
    dataBo[dest][2] = (byte)minX;
    dataBo[dest][3] = (byte)minY;
  }

  // Draws a stored sprite image scaled by scale/4096 (at most 2x), mirrored by the bits of flags.
  static void drawScaledSprite(int dest, int scale, int x, int y, int flags) {
    int[] pixels = spritePixels[dest];
    if(scale > 8192) {
      scale = 8192;
    }

    byte width = dataBo[dest][0];
    byte height = dataBo[dest][1];
    byte offsetX = dataBo[dest][2];
    byte offsetY = dataBo[dest][3];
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
  // collected in order and the resulting polygon is filled as a fan of triangles.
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

    // Fewer than three collected points leave nothing to fill, unless no point was found and the
    // triangle covers the whole screen.
    if(count < 3) {
      if(count == 0 && containsPoint(x1, y1, x2, y2, x3, y3, 120, 160)) {
        ScaledGraphics.fillRect(0, 0, 240, 320);
      }
      return;
    }

    int i;
    // Fills a fan from p0 while three points remain; the 24 slots leave null entries after the
    // last point to stop the loop. Example with four points p0 to p3: the loop draws p0p1p2 and
    // p0p2p3, then the two closing calls draw p2p3p0 and p3p0p1.
    for(i = 0; clipped[i] != null && clipped[i + 1] != null && clipped[i + 2] != null; i++) {
      ScaledGraphics.fillTriangle(clipped[0][0], clipped[0][1], clipped[i + 1][0], clipped[i + 1][1], clipped[i + 2][0], clipped[i + 2][1]);
    }

    ScaledGraphics.fillTriangle(clipped[i][0], clipped[i][1], clipped[i + 1][0], clipped[i + 1][1], clipped[0][0], clipped[0][1]);
    ScaledGraphics.fillTriangle(clipped[i + 1][0], clipped[i + 1][1], clipped[0][0], clipped[0][1], clipped[1][0], clipped[1][1]);
  }

  // True when (px, py) lies inside the triangle or on its edges, in either winding.
  private static boolean containsPoint(int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
    long d1 = (long)(x2 - x1) * (py - y1) - (long)(y2 - y1) * (px - x1);
    long d2 = (long)(x3 - x2) * (py - y2) - (long)(y3 - y2) * (px - x2);
    long d3 = (long)(x1 - x3) * (py - y3) - (long)(y1 - y3) * (px - x3);
    return d1 >= 0 && d2 >= 0 && d3 >= 0 || d1 <= 0 && d2 <= 0 && d3 <= 0;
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
    int pos = fixedBytesFi.length - 1;
    if(textId >= 0) {
      byte[] text = BitReader.getTextBytes(textId);
      int textLen = text.length;
      pos -= textLen;
      System.arraycopy(text, 0, fixedBytesFi, pos + 1, textLen);
      fixedBytesFi[pos--] = 32;
    }

    // Always writes at least one digit, so a value of 0 gives "0". Example: -1234 with decimalPos
    // 2 gives "-12.34". A decimal point is inserted after decimalPos digits; a 5 with decimalPos 1
    // gives ".5".
    while(true) {
      ++digits;
      fixedBytesFi[pos--] = ((byte)(value % 10 + 48));
      value /= 10;
      if(decimalPos == digits) {
        fixedBytesFi[pos--] = 46;
      }

      // Thousands are grouped with a space for these two texts.
      if(value > 0 && (textId == 330 || textId == 108) && digits % 3 == 0) {
        fixedBytesFi[pos--] = 32;
      }

      // The loop also stops when the buffer is full, and the minus sign is then left out.
      if(pos < 0 || value <= 0) {
        if(negative != 0 && pos >= 0) {
          fixedBytesFi[pos--] = 45;
        }

        counterFj = pos + 1;
        counterFk = fixedBytesFi.length;
        return;
      }
    }
  }

  private static int drawNumber(int value, int textId, int decimalPos, int x, int y, int maxWidth, int flags) {
    formatNumber(value, textId, decimalPos);
    // The range limits showText to the written part of numberBuffer. They are reset to -1
    // afterwards so later text is drawn whole, and the width measured while drawing is returned.
    Button.rangeStart = counterFj;
    Button.rangeEnd = counterFk;
    showText(fixedBytesFi, x, y, maxWidth, flags);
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
    buttons[index].drawString(renderer, BitReader.getString(dataId), x, y, flags, false);
  }

  /**
   * Same as drawTextAt, but the caller chooses the last flag passed to drawText.
   */
  private static void drawTextWrapped(int dataId, int index, int x, int y, int flags, boolean flag) {
    buttons[index].drawString(renderer, BitReader.getString(dataId), x, y, flags, flag);
  }

  /**
   * Draws a literal string with the font at buttons[index], always passing false as the last flag.
   */
  private static void drawStringAt(String text, int index, int x, int y, int flags) {
    buttons[index].drawString(renderer, text, x, y, flags, false);
  }

  /**
   * Draws a literal string with the font at buttons[index], passing the caller's flag through to
   * drawText.
   */
  private static void drawStringWrapped(String text, int index, int x, int y, int flags, boolean flag) {
    buttons[index].drawString(renderer, text, x, y, flags, flag);
  }

/*
 * Holds the game's shared static state, which includes scores, combo and timer counters, level
 * tables and a persisted progress record. Its routines turn hits into scoring events, drive
 * respawn timers, load entity and track data from a bit-packed resource, and save or load progress
 * through the record store. A collision enters through onHit, which maps sprite type, hit type and
 * gameMode to an event id. triggerEvent turns that id into an applyEffect call, then clamps shared
 * counters and sets cooldown bits in counterBy. updateTimers reads the comboCount2 total that
 * events raise to decide when Sprite respawns fire. saveGame and loadGame must agree on every
 * record offset.
 */
    /**
     * Decodes the bytes as UTF-8 and draws them with the renderer at index. Any exception,
     * including a bad index or a decoding failure, is swallowed, so nothing is drawn.
     */
    private static void showText(byte[] data, int index, int x, int y, int anchor) {
        try {
            String str;
            str = new String(data, "UTF-8");
            buttons[index].drawString(renderer, str, x, y, anchor, false);
        }
        catch (Exception e) { }
    }

    /**
     * Works like showText but passes flag to drawText as its last argument.
     */
    private static void showTextFlagged(byte[] data, int index, int x, int y, int anchor, boolean flag) {
        try {
            String str;
            str = new String(data, "UTF-8");
            buttons[index].drawString(renderer, str, x, y, anchor, flag);
        }
        catch (Exception e) { }
    }

    /**
     * Returns the renderer's measurement of the decoded text, or 0 when decoding or measuring
     * throws.
     */
    private static int measureText(byte[] data, int index, int x, int y, int anchor) {
        try {
            String str = new String(data, "UTF-8");
            return buttons[index].drawWrapped(renderer, str, x, y, anchor);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike measureText it has no catch, so a bad index throws to the caller.
     */
    private static int measureString(String str, int index, int x, int y, int anchor) {
        return buttons[index].drawWrapped(renderer, str, x, y, anchor);
    }

    /**
     * Packs all persistent state into one array of LayoutConstants.recordSize bytes and writes it as
     * record 1. It returns true when an existing record was overwritten and false when the store
     * was empty and a record was added. Byte 0 is the marker 1 that loadGame checks. Flags are
     * stored as 1 or 0, and counterX and counterBc keep only their low byte.
     */
    private static boolean saveGame() throws Exception {

        RecordStore recordstore = null;
        byte[] temp = new byte[LayoutConstants.recordSize];

        recordstore = RecordStore.openRecordStore("a4", true);
        try {

        temp[0] = 1;
        temp[1] = (byte)counterX;
        temp[2] = (byte)(boardReset?1:0);
        temp[4] = (byte)counterBc;
        temp[3] = (byte)(flagBb?1:0);
        temp[5] = (byte)(dirty?1:0);

        // Each bestStars row takes 5 bytes from offset 6, so row r starts at 6 + r*5; the rows
        // must end by offset 36, where the scores begin, which holds for up to six rows.
        for(int r = 0; r < bestStars.length; r++) {
            System.arraycopy(bestStars[r],0, temp, 6+r*5, 5);
        }

        // scores are stored as big-endian ints
        for(int k = 0; k < bestScores.length; k++) {
            // Entry j of row k goes to 36 + (k*rowLength + j)*4; with five entries per row, k = 1
            // and j = 2 land at 36 + 7*4 = 64.
            for(int j = 0; j < bestScores[k].length; j++) {
                temp[36+(k*bestScores[k].length+j)*4  ] = (byte) (bestScores[k][j] >>> 24);
                temp[36+(k*bestScores[k].length+j)*4+1] = (byte) (bestScores[k][j] >>> 16);
                temp[36+(k*bestScores[k].length+j)*4+2] = (byte) (bestScores[k][j] >>> 8);
                temp[36+(k*bestScores[k].length+j)*4+3] = (byte) (bestScores[k][j] & 0xFF);
            }
        }

        // nx rows of 9 cell-flag bytes each, starting at offset 156.
        for(int j = 0; j < entryCount; j++) {
            System.arraycopy(cellFlags[j],0, temp, 156+j*9, 9);
        }

        System.arraycopy(columnFlags, 0, temp, LayoutConstants.gridOffset, LayoutConstants.levelCount);

        for(int j = 0; j < 9; j++) {
            System.arraycopy(cellStates[j], 0, temp, LayoutConstants.topMargin+j*4, 4);
        }

        for(int j = 0; j < bankData.length; j++) {
            System.arraycopy(bankData[j], 0, temp, LayoutConstants.rowOffset+j*bankData[j].length, bankData[j].length);
        }

        System.arraycopy(dataGq, 0, temp, LayoutConstants.leftMargin, LayoutConstants.itemCount);

        // These four counters use the same big-endian four-byte packing as the scores, so negative
        // values survive the round trip.
        temp[LayoutConstants.rowPadding]   = (byte) (counterGw >>> 24);
        temp[LayoutConstants.rowPadding+1] = (byte) (counterGw >>> 16);
        temp[LayoutConstants.rowPadding+2] = (byte) (counterGw >>> 8);
        temp[LayoutConstants.rowPadding+3] = (byte) (counterGw & 0xFF);

        temp[LayoutConstants.moneyOffset]   = (byte) (totalScore >>> 24);
        temp[LayoutConstants.moneyOffset+1] = (byte) (totalScore >>> 16);
        temp[LayoutConstants.moneyOffset+2] = (byte) (totalScore >>> 8);
        temp[LayoutConstants.moneyOffset+3] = (byte) (totalScore & 0xFF);

        temp[LayoutConstants.iconPadding]   = (byte) (bonusCount >>> 24);
        temp[LayoutConstants.iconPadding+1] = (byte) (bonusCount >>> 16);
        temp[LayoutConstants.iconPadding+2] = (byte) (bonusCount >>> 8);
        temp[LayoutConstants.iconPadding+3] = (byte) (bonusCount & 0xFF);

        temp[LayoutConstants.labelPadding]   = (byte) (comboCount >>> 24);
        temp[LayoutConstants.labelPadding+1] = (byte) (comboCount >>> 16);
        temp[LayoutConstants.labelPadding+2] = (byte) (comboCount >>> 8);
        temp[LayoutConstants.labelPadding+3] = (byte) (comboCount & 0xFF);

        // A length byte comes first, then the name's bytes; with no name, the length byte keeps
        // its zero from array creation, and loadGame reads that back as an empty name.
        if(inputText != null && inputText.length() > 0) {
            temp[LayoutConstants.nameOffset] = (byte) inputText.length();
            System.arraycopy(inputText.getBytes(), 0, temp, LayoutConstants.nameOffset+1, inputText.length());
        }

        System.arraycopy(config, 0, temp, LayoutConstants.configOffset, 6);

        // RecordStore ids start at 1, so the single saved record is always id 1.
        if(recordstore.getNumRecords() > 0)
        {
            recordstore.setRecord(1, temp, 0, temp.length);
            recordstore.closeRecordStore();
            return true;
        }
        else
        {
            // The first save clears the best-star and best-score tables and the level flags before
            // the record is added.
            resetGrid();
            recordstore.addRecord(temp, 0, temp.length);
            recordstore.closeRecordStore();
            return false;
        }

        } catch (Exception ex) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception closeEx) {
            }
            throw ex;
        }
    }

    /**
     * Reads record 1 and unpacks it with the same offsets saveGame writes. A missing record, or
     * one of the wrong length, is replaced by resetting the tables and saving fresh state, and the
     * method returns false. A record whose first byte is not 1 leaves every field untouched but
     * still returns true.
     */
    private static boolean loadGame() throws Exception {
        RecordStore recordstore = null;
        byte[] temp = null;

        recordstore = RecordStore.openRecordStore("a4", true);
        try {
        if(recordstore.getNumRecords() > 0)
            temp = recordstore.getRecord(1);

        if(temp == null || temp.length != LayoutConstants.recordSize) {
            // Closed before saveGame opens it again: MicroEmulator hands back the same store and
            // does not count opens, so one close ends both.
            recordstore.closeRecordStore();
            resetGrid();
            saveGame();
            return false;
        }

        if((temp[0] & 0xFF) == 1) {
            // Single-byte values come back sign-extended, so stored bytes above 127 read as
            // negative.
            counterX = temp[1];
            boardReset = temp[2] != 0;
            flagBb = temp[3] != 0;
            counterBc = temp[4];
            dirty = temp[5] != 0;
            for(int k = 0; k < bestStars.length; k++)
                System.arraycopy(temp,6+k*5, bestStars[k], 0, 5);
            for(int k = 0; k < bestScores.length; k++)
                for(int j = 0; j < bestScores[k].length; j++)
                    bestScores[k][j] = ((temp[36+(k*bestScores[k].length+j)*4]& 0xFF) << 24) | ((temp[36+(k*bestScores[k].length+j)*4+1]& 0xFF) << 16) | ((temp[36+(k*bestScores[k].length+j)*4+2]& 0xFF) << 8) | temp[36+(k*bestScores[k].length+j)*4+3]& 0xFF;
            for(int j = 0; j < entryCount; j++)
                System.arraycopy(temp,156+j*9, cellFlags[j], 0, 9);
            System.arraycopy(temp,LayoutConstants.gridOffset,columnFlags, 0, LayoutConstants.levelCount);
            for(int j = 0; j < 9; j++)
                System.arraycopy(temp,LayoutConstants.topMargin+j*4, cellStates[j], 0, 4);

            for(int j = 0; j < bankData.length; j++)
                System.arraycopy(temp,LayoutConstants.rowOffset+j*bankData[j].length, bankData[j], 0, bankData[j].length);

            System.arraycopy(temp,LayoutConstants.leftMargin, dataGq, 0, LayoutConstants.itemCount);

            counterGw    = ((temp[LayoutConstants.rowPadding]  & 0xFF) << 24) | ((temp[LayoutConstants.rowPadding+1] & 0xFF) << 16) | ((temp[LayoutConstants.rowPadding+2] & 0xFF) << 8) | (temp[LayoutConstants.rowPadding+3] & 0xFF);
            totalScore   = ((temp[LayoutConstants.moneyOffset] & 0xFF) << 24) | ((temp[LayoutConstants.moneyOffset+1] & 0xFF) << 16) | ((temp[LayoutConstants.moneyOffset+2] & 0xFF) << 8) | (temp[LayoutConstants.moneyOffset+3] & 0xFF);
            bonusCount   = ((temp[LayoutConstants.iconPadding] & 0xFF) << 24) | ((temp[LayoutConstants.iconPadding+1] & 0xFF) << 16) | ((temp[LayoutConstants.iconPadding+2] & 0xFF) << 8) | (temp[LayoutConstants.iconPadding+3] & 0xFF);
            comboCount   = ((temp[LayoutConstants.labelPadding] & 0xFF) << 24) | ((temp[LayoutConstants.labelPadding+1] & 0xFF) << 16) | ((temp[LayoutConstants.labelPadding+2] & 0xFF) << 8) | (temp[LayoutConstants.labelPadding+3] & 0xFF);
            // The length byte decides how many name bytes are copied; the bytes are decoded with
            // the platform default charset, the same one getBytes used in saveGame.
            byte nameLength = temp[LayoutConstants.nameOffset];
            byte mf[] = new byte[nameLength];
            System.arraycopy(temp,LayoutConstants.nameOffset+1,mf,0,nameLength);
            inputText = new String(mf);

            System.arraycopy(temp,LayoutConstants.configOffset,config,0,6);

        }

        recordstore.closeRecordStore();
        return true;
        } catch (Exception ex) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception closeEx) {
            }
            throw ex;
        }
    }

    /**
     * Sets every best-star and best-score entry to -1, using the bestStars row lengths for both
     * tables, then resets the level flags.
     */
    private static void resetGrid() throws Exception {
        for(int k = 0; k < bestStars.length; k++) {
            for(int j = 0; j < bestStars[k].length; j++) {
                bestStars[k][j] = -1;
                bestScores[k][j] = -1;
            }
        }

        resetLevelFlags();
    }

    /**
     * Runs only while compactLayout is false and then sets it, so repeated calls do nothing until
     * it is cleared. The player's angle is kept before Sprite.reset() runs; then the level is set
     * to 1 and state 48 is entered.
     */
    static void startLevel() {
        if(!compactLayout) {
            cameraAngle3 = player.angle;
            compactLayout = true;
            counterBs = 0;
            counterEw = 14336;
            Sprite.clearAll();
            player.level = 1;
            setState(48);
        }
    }

    /**
     * Credits fixedArrayFm[statIndex] points to bestScore and arrayAt[scoreStatIndex], adds
     * comboBoost to comboCount2, and grows counterBs by bottomScale*counterBt >> 12, capped at
     * 4096. For example, bottomScale 512 with counterBt 4096 adds 512. When eventCountIndex is not
     * negative, it selects an arrayAt counter that goes up once per call.
     */
    private static void applyEffect(boolean flag, int statIndex, int comboBoost, int bottomScale, int scoreStatIndex, int eventCountIndex, boolean flag2) {
        int value = fixedArrayFm[statIndex];
        comboCount2 += comboBoost;

        counterBs += bottomScale * counterBt >> 12;
        if(counterBs > 4096)
            counterBs = 4096;
        counterBy |= 0x80000;

        if(gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2)
            counterBy |= 4;

        // In mode 4 a flagged effect removes points instead and never takes bestScore below zero:
        // with bestScore 3 and a value of 5, only 3 is removed and bestScore ends at 0.
        if(gameMode == 4 && flag) {

            if(value > bestScore)
                value = bestScore;

            bestScore -= value;
            counterBy |= 0x40;
            arrayAt[scoreStatIndex] -= value;

            if(eventCountIndex >= 0)
                arrayAt[eventCountIndex]++;

            return;
        }

        boolean bool4 = cameraRig.active;

        // flag2 effects add to comboBonus and its counter and restart counterBz2. Other effects,
        // while cameraRig is active, are credited once more here on top of the common credit
        // below, with the extra also going to arrayAt[13].
        if(flag2)
        {
            comboBonus += value;
            bonusCount2++;
            counterBz2 = 0x2000;
        }
        else
        {
            if(bool4)
            {
                bestScore += value;
                arrayAt[13] += value;
            }
            counterBy |= 0x40;
        }

        bestScore += value;

        arrayAt[scoreStatIndex] += value;

        if(eventCountIndex >= 0)
            arrayAt[eventCountIndex]++;

    }

    /**
     * Stores a popup for stat index x with a full 4096 timer; because the index wraps at 1, there
     * is a single slot, and a new popup replaces one still showing.
     */
    static void pushPopup(int x, boolean flag) {
        animFrames[animStep] = x;
        arrayBw[animStep] = 4096;
        cellFlagsSet[animStep] = flag;
        animStep++;
        if(animStep == 1)
            animStep = 0;
    }

    /**
     * Draws each live popup as "+" followed by its point value, lifted above y as its timer falls.
     * A timer of 4096 gives u = 0, 2048 gives 15, and values near 0 give almost 30. The timer
     * drops by frameDelta on each call, so the popup's lifetime depends on frame times.
     */
    static void drawPopups(int x, int y) {
        for(int k = 0; k < 1; k++)
        {
            if(arrayBw[k] > 0)
            {
                // the popup rises as its timer runs down
                int u = (4096 - arrayBw[k]) * 30 / 4096;

                buttons[3].scrollOffset = 0;

                drawStringAt(new StringBuffer().append("+").append(fixedArrayFm[animFrames[k]]).toString(), 3, x, y - u, 17);
                arrayBw[k] -= frameDelta;
            }
        }
    }

    /**
     * Maps an event id to one applyEffect call with fixed arguments, then caps comboCount2 at 250
     * and counterBs at 0x1000 and updates the cooldown. Ids not listed, and cases 3 and 5 when
     * their progress test fails, apply no effect but still reach the caps and the cooldown step.
     */
    static void triggerEvent(int eventId) {
        int gain = 0;

        switch(eventId)
        {

            case 0:
                applyEffect(false, 2, 2, 10, 5, 6, false);
                break;
            case 1:
                applyEffect(false, 3, 3, 20, 7, 8, false);
                break;
            case 2:
                applyEffect(true, 1, 2, 25, 13, -1, false);
                break;
            case 3:
                if(player.speed > 227555)
                    applyEffect(false, 3, 3, 512, 11, 12, false);
                break;
            case 4:
                applyEffect(false, 3, 1, 16, 9, 10, false);
                break;
            case 5:
                // Example: progress 256000 gives gain (85334 << 12)/170667 = 2048. That makes
                // bannerIndex 4 + 3 = 7, a combo boost of 2 + 4 = 6 and a bottomScale of 512 + 256
                // = 768. Progress at or above 341333 pins gain at 4096, which gives bannerIndex
                // 10.
                if(gameMode != 4 && player.speed > 170666)
                {
                    gain = player.speed >= 341333 ? 0x1000 : (player.speed - 170666 << 12) / 170667;
                    bannerIndex = 4 + (Math.min(Math.max(gain, 0), 4096) * 6 >> 12);
                    applyEffect(true, bannerIndex, 2 + (Math.min(Math.max(gain, 0), 4096) * 8 >> 12), 512 + (Math.min(Math.max(gain, 0), 4096) * 512 >> 12), 13, -1, false);
                    boostActive = true;
                    bonusTimer = 0;
                    counterBh = 0x4000;
                    setState(49);
                }
                break;
            case 6:
                applyEffect(true, 4, 2, 0x55, 3, 4, false);
                break;
            case 7:
                applyEffect(true, 3, 5, 0x33, 3, 4, false);
                break;
            // Id 20 sets bossActive and then falls through to apply the same effect as id 16.
            case 20:
                bossActive = true;
            case 16:
                applyEffect(false, 8, 15, 0x600, 1, 2, true);
                break;
            case 10:
            case 14:
                // The flag is false for id 14 and true for id 10.
                applyEffect(eventId != 14, 5, 5, 0x100, 3, 4, true);
                break;
            case 8:
                applyEffect(eventId != 14, 5, 5, 0x100, 3, 4, true);
                break;
            case 18:
                applyEffect(false, 9, 20, 0x600, 1, 2, true);
                break;
            case 17:
                applyEffect(true, 9, 20, 0x800, 1, 2, true);
                break;
            case 13:
                applyEffect(true, 5, 5, 0x100, 3, 4, true);
                break;
            case 15:
                // With two or more lives, id 15 returns at once and skips the caps and the
                // cooldown step below.
                if(player.lives >= 2)
                    return;
                // Computes ((trackLength - position + counterEx) << 10) / 100; a remaining
                // distance of 200 gives 204800 / 100 = 2048.
                counterBw = trackLength - player.position + counterEx;
                counterBw <<= 10;
                counterBw /= 100;
                break;
            case 11:
                applyEffect(true, 5, 5, 0x100, 3, 4, true);
                break;
            case 12:
                applyEffect(true, 3, 5, 0x33, 3, 4, false);
                break;
            case 19:
                applyEffect(true, 8, 15, 0x300, 1, 2, true);
                break;
        }

        if(comboCount2 > 250)
            comboCount2 = 250;

        if(counterBs > 0x1000)
            counterBs = 0x1000;

        // An event is recorded when no cooldown is running, or when its id is at least that of the
        // running one; modes 2 and 3 never record. Cutting off a running cooldown also sets bit
        // 0x80. Example: after id 7 (counterBv 80), an id 5 during the cooldown is ignored, while
        // id 8 replaces it.
        if((cooldown <= 0
         || eventId + 73 >= counterBv) && gameMode != 3 && gameMode != 2)
        {
            if(cooldown > 0)
                counterBy |= 0x80;

            counterBy |= 1;
            counterBv = eventId + 73;
            cooldown = 0x4000;
        }
    }

    /**
     * Starts the braking state with a 12288 timer.
     */
    static void startShake() {
        activeSlot = 12288;
        braking = true;
    }

    /**
     * Only types 1 and 3 count toward activeSlot, but every call sets bit 0x10.
     */
    private static void countHit(Sprite sprite) {
        if(sprite.type == 3 || sprite.type == 1)
            activeLayer++;
        counterBy |= 0x10;
    }

    /**
     * Maps a collision to an event id: hitType 0 uses one table, any other hitType uses another,
     * and mode 4 picks its own ids. Sprite types with no entry return before triggerEvent. In mode
     * 1, countHit runs for every hitType 0 collision, even when the type then returns with no
     * event.
     */
    static void onHit(Sprite sprite, int hitType) {
        int event = 0;

        if(hitType == 0)
        {
            if(gameMode == 4)
            {
                event = sprite.type == 3 ? 17 : sprite.variant == 0 ? 20 : 19;
            }
            else
            {
                if(gameMode == 1)
                {
                    countHit(sprite);
                }

                if(sprite.type == 3)
                    event = 17;
                else if(sprite.type == 1)
                    event = 16;
                else
                    return;
            }

        }
        else
        {
            if(sprite.type == 2)
                event = gameMode == 4 ? 12 : 7;
            else if(sprite.type == 1)
            {
                if(gameMode == 4)
                {
                    event = sprite.variant == 0 ? 14 : 13;
                }
                else
                {
                    // hitType 3 gives id 9 once the player's level is above 1, and 8 otherwise;
                    // other hit types give 10.
                    if(hitType == 3)
                        event = player.level > 1 ? 9 : 8;
                    else
                        event = 10;
                }

            }
            else if(sprite.type == 3)
                event = 11;
            else
                return;

        }

        triggerEvent(event);
    }

    /**
     * Advances respawn timers by x. In mode 5 they run on fixed intervals; in modes 0 and 1 they
     * unlock as comboCount2 rises; all other modes return at once.
     */
    private static void updateTimers(int x) throws Exception {

        if(gameMode == 5)
        {

            byte b = config[3];

            // counterFo grows only while cellEe is inactive and fires Sprite.resetCell at 20480.
            // The camera timer below grows by x*(config[3]+1), so with config[3] = 1 and x = 4096
            // it reaches 40960 after five calls.
            if(!cellEe.active)
            {
                counterFo += x;

                if(counterFo >= 20480)
                {
                    Sprite.resetCell();
                    counterFo = 0;
                }
            }

            if(!cameraRig.active)
            {
                counterFp += x * (b + 1);

                if(counterFp >= 40960)
                {
                    Sprite.resetCamera();
                    counterFp = 0;
                }
            }

            // flagEc copies flagDr only with two or more lives and the cannon inactive.
            if(player.lives >= 2)
            {
                if(!cannon.active)
                    flagEc = flagDr;
            }

            return;
        }

        if(gameMode != 0 && gameMode != 1)
            return;

        // counterFn holds comboCount2 from the previous call; lowering it after the combo drops
        // lets a threshold fire again once the combo climbs back.
        if(counterFn > comboCount2)
            counterFn = comboCount2;

        // Each threshold fires on the call where comboCount2 first reaches it. Going from
        // counterFn 90 to comboCount2 100 runs resetCell, because 95 lies between them; the next
        // call sees counterFn 100 and skips it.
        if(comboCount2 >= 95 && counterFn < 95)
            Sprite.resetCell();

        if(comboCount2 >= 172 && counterFn < 172)
            Sprite.pulse();

        if(comboCount2 >= 210)
        {
            // Once the camera timer reaches 0x5000 it stops growing, and if the lives and position
            // test fails, the reset is retried on every later call.
            if(counterFp >= 0x5000)
            {
                if(player.lives < counterEy || player.position <= trackLength - 20)
                {
                    Sprite.resetCamera();
                    counterFp = 0;
                }
            }
            else
                counterFp += x;
        }

        if(comboCount2 >= 250 && gameMode != 2 && gameMode != 3)
        {
            // While cellEe is active the cell timer is held at 0, so the 0xa000 interval counts
            // only from when it becomes inactive.
            if(cellEe.active)
                counterFo = 0;
            else if(counterFo >= 0xa000)
            {
                Sprite.resetCell();
                counterFo = 0;
            }else
                counterFo += x;
        }

        counterFn = comboCount2;
    }

    /**
     * Reads one entity record at offset idx of resource "/7" into stats and returns the record's
     * first value, or -1 if reading fails before it. Any exception ends reading silently and
     * leaves stats partly filled. Fields are read strictly in stream order, so each read must stay
     * in step with the data.
     */
    private static int loadEntity(int idx, Sprite stats) {
        int result = -1;

        try
        {
            BitReader.openPack("/7");

            BitReader.openEntry(idx);

            stats.init(0, 0, 0, 0);

            result = BitReader.readByte();
            stats.isFlying = BitReader.readByte() != 0;
            stats.mass = BitReader.readShort() << 12;
            stats.weight = BitReader.readBits(BitReader.readShort(), 8);
            for(int k = 0; k < 4; k++)
                stats.thresholds[k] = ((BitReader.readShort() << 12) * 10) / 36;
            int numSteps = BitReader.readByte();
            // steps holds a leading 0 followed by numSteps scaled values, so it has numSteps + 1
            // entries.
            stats.steps = new int[numSteps + 1];
            stats.steps[0] = 0;
            for(int k = 0; k < numSteps; k++)
                stats.steps[k + 1] = ((BitReader.readShort() << 12) * 10) / 36;

            stats.stats = new short[12];
            // Scaled as (v*10 << 12) / 1000: a stored 100 becomes 4096.
            stats.stats[0] = (short)(((BitReader.readByte() * 10) << 12) / 1000);
            stats.stats[1] = (short)(((BitReader.readByte() * 10) << 12) / 1000);
            stats.stats[2] = (short)(BitReader.readByte() * 100);
            stats.maxValue = stats.stats[2];
            for(int k = 4; k < 9; k++)
                stats.stats[k] = (short)BitReader.readByte();

            stats.stats[9] = (short)(BitReader.readByte() * 10);
            stats.stats[10] = (short)BitReader.readByte();
            stats.stats[11] = (short)BitReader.readByte();

            // Only type 0 keeps the six colour tables in Sprite.palettes; other types skip the
            // same bytes, so the tier value that follows is still read from the right place.
            if(stats.type == 0)
            {
                Sprite.palettes = new byte[6][];
                for(int i = 0; i < 6; i++)
                {
                    int colors = BitReader.readByte();
                    Sprite.palettes[i] = new byte[colors * 3];
                    if(colors > 0) BitReader.readBytes(Sprite.palettes[i], 0, colors * 3);
                }
            }
            else
            {
                for(int i = 0; i < 6; i++)
                {
                    int colors = BitReader.readByte();
                    BitReader.skip(colors * 3);
                }
            }

            stats.tier = (byte)BitReader.readByte();

        } catch(Exception ex){}

        return result;
    }

    /**
     * Reads track trackIndex from the resource BitReader already has open, so it must run after
     * BitReader.open. It skips fixed-size blocks and six counted blocks of 3-byte entries, laid
     * out like the entity palettes, before reaching the fields it keeps.
     */
    private static void loadTrack(int trackIndex) throws Exception {
        BitReader.openEntry(stageTable2[trackIndex][0]);
        arrayAy[trackIndex] = BitReader.readByte();
        BitReader.skip(13);
        BitReader.skip(2 * BitReader.readByte() + 11);
        for(int k = 0; k < 6; k++)
        {
            int ticks = BitReader.readByte();
            BitReader.skip(ticks * 3);
        }
        int buttons = BitReader.readByte();
        itemLists[trackIndex] = new int[buttons];
        // each entry is read as an opaque RGB colour
        for(int k = 0; k < buttons; k++)
            itemLists[trackIndex][k] = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;

        dataAp[trackIndex] = (byte)BitReader.readByte();

        animationFrames[trackIndex][0] = (short)BitReader.readShort();
        animationFrames[trackIndex][1] = (short)BitReader.readShort();
        animationFrames[trackIndex][2] = (short)BitReader.readByte();
        animationFrames[trackIndex][3] = (short)BitReader.readByte();

        // Each pair is a key followed by a short, and the key indexes the objectGrid row directly.
        int pairs = BitReader.readByte();
        for(int k = 0; k < pairs; k++)
        {
            int key = BitReader.readByte();
            objectGrid[trackIndex][key] = BitReader.readShort();
        }

        // After the pairs, the first nine entries get their low bit set. Entry 0 is then
        // overwritten with one bit per colour: three colours give (1 << 3) - 1 = 7.
        for(int j = 0; j < 9; j++)
            objectGrid[trackIndex][j] |= 1;

        objectGrid[trackIndex][0] = (1 << buttons) - 1;

    }

/*
 * Loads and prepares per-level state for a canvas-based game and keeps all of it in static fields
 * that other code reads. loadLevelData walks a packed resource stream through BitReader. It keeps
 * one record's point list and per-segment values and skips the other records, then fills colors,
 * lane geometry, sky settings, row sprite links, object part layers and the per-segment curve,
 * slope and type arrays. buildFrame and its helpers turn a texture of 16 rows of 64 pixels into a
 * run of one-pixel-tall images of growing width, faded toward fixed colors at both ends. Smaller
 * helpers create, mark, release and clear Button slots in the sprites and buttons arrays.
 */
    /**
     * Rebuilds charMap and cellMaps; any exception ends the method quietly and leaves whatever was
     * filled so far.
     */
    private static void initShortTables() {
        shortCh = new short[560];
        shortTableCi = new short[4][4];
        try {
            int length = fixedArrayFq.length;
            for (int i = 0; i < shortCh.length; i++) {
                shortCh[i] = 0;
            }
            // inverse mapping: code -> index
            for (int i = 0; i < length; i++) {
                int value = fixedArrayFq[i];
                // The cast through byte turns positions above 127 into negative values, and every
                // charCodes entry must be below 560 to index charMap.
                shortCh[value] = (short) (byte) i;
            }
            int offset = 1;
            for (int i = 0; i < 4; i++) {
                // Each of the four rows seeks to its own position, 1 through 4, then reads four
                // shorts.
                BitReader.openEntry(offset + i);
                for (int j = 0; j < 4; j++) {
                    shortTableCi[i][j] = (short) BitReader.readShort();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Creates the Button at slot offset from BitReader entry index. All slots share the one
     * charMap, and each takes row offset of cellMaps, so offset must be 0 to 3 and initShortTables
     * must run first.
     */
    private static void loadButton(int index, int offset) throws Exception {
        buttons[offset] = new Button();
        buttons[offset].load(BitReader.readEntry(index), 0, 0, -1);
        buttons[offset].charMap = shortCh;
        buttons[offset].glyphMetrics = shortTableCi[offset];
    }

    /**
     * Releases buttons 2, 1 and 0 in that order, emptying each frame array before release.
     */
    private static void clearButtons() {
        Button button;
        if ((button = buttons[2]) != null) {
            if (button.moduleImages != null) {
                for (int i = 0; i < button.paletteCount; i++) {
                    if (button.moduleImages[i] != null) {
                        for (int j = 0; j < button.moduleImages[i].length; j++) {
                            button.moduleImages[i][j] = null;
                        }
                        button.moduleImages[i] = null;
                    }
                }
            }
            button.release();
        }
        if ((button = buttons[1]) != null) {
            if (button.moduleImages != null) {
                for (int i = 0; i < button.paletteCount; i++) {
                    if (button.moduleImages[i] != null) {
                        for (int j = 0; j < button.moduleImages[i].length; j++) {
                            button.moduleImages[i][j] = null;
                        }
                        button.moduleImages[i] = null;
                    }
                }
            }
            button.release();
        }
        if ((button = buttons[0]) != null) {
            if (button.moduleImages != null) {
                for (int i = 0; i < button.paletteCount; i++) {
                    // Frames 0 and 1 of button 0 are left intact; the other frame rows are emptied
                    // but stay in place.
                    if (i != 1 && i != 0) {
                        if (button.moduleImages[i] != null) {
                            for (int j = 0; j < button.moduleImages[i].length; j++) {
                                button.moduleImages[i][j] = null;
                            }
                        }
                    }
                }
            }
            button.release();
        }
    }

    /**
     * Reads level data from resource "/2" at regionToLoad. Any exception returns at once, so
     * fields read before the failure keep their new values and later fields keep the old ones.
     */
    private static void loadLevelData(int regionToLoad, int levelIndex) {
        try {
            BitReader.openPack("/2");
            BitReader.openEntry(regionToLoad);
            int modelCount = BitReader.readByte();
            int modelDataIndex = 0;
            // Every record is read in full so the stream stays aligned, but only the record at
            // levelIndex is kept. A record is 7 skipped bytes, a model index byte, 38 skipped
            // bytes, a point list and a short-counted value list.
            for (int i = 0; i < modelCount; i++) {
                BitReader.skip(7);
                if (i == levelIndex) {
                    modelDataIndex = BitReader.readByte();
                } else {
                    BitReader.readByte();
                }

                BitReader.skip(38);
                int esfCount = BitReader.readByte();
                if (i == levelIndex) {
                    counterFn2 = esfCount;
                    arrayFm = new int[counterFn2 * 3];
                    for (int j = 0; j < counterFn2; j++) {
                        arrayFm[j * 3 + 0] = BitReader.readShort();
                        arrayFm[j * 3 + 1] = BitReader.readByte();
                        arrayFm[j * 3 + 2] = BitReader.readShort();
                    }
                } else {
                    // Each point takes 5 bytes: a short, a byte and a short.
                    BitReader.skip(5 * esfCount);
                }

                int valueCount = BitReader.readShort();
                if (i == levelIndex) {
                    itemsB = new short[valueCount];
                    for (int j = 0; j < valueCount; j++) {
                        short value = (short) BitReader.readShort();
                        itemsB[j] = value;
                    }
                } else {
                    BitReader.skip(valueCount * 2);
                }
            }

            arrayCc = new int[7];
            arrayCc[0] = BitReader.readByte();
            arrayCc[1] = BitReader.readByte();
            baseX = 66 + BitReader.readByte();
            baseY = 66 + BitReader.readByte();
            counterCn2 = BitReader.readByte();
            counterCo2 = BitReader.readByte();
            // Each color is built as opaque ARGB from three bytes in red, green, blue order; only
            // the green and blue bytes are masked to 8 bits.
            clipTop = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterCr2 = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterCs2 = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            bottomColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterCu2 = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            fogStart = BitReader.readShort();
            arrayCc[2] = BitReader.readByte();
            arrayCc[3] = BitReader.readByte();
            arrayCc[4] = BitReader.readShort();
            arrayCc[5] = BitReader.readShort();
            arrayCc[6] = BitReader.readShort();
            counterCx2 = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterCy2 = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            // Three bytes are read and dropped to keep the stream aligned.
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            cameraX = BitReader.readShort();
            counterDa = BitReader.readShort();
            counterDb = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterDc = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;

            // bits 4-6: lane count, bits 0-3: lane mask
            byte laneBits = (byte) BitReader.readByte();
            byteDf = (byte) ((laneBits & 0x70) >> 4);
            counterDk = (byte) (laneBits & 0xf);

            // Example: cameraX 300 and 3 lanes give laneWidth 200 and laneStart -300 + 100 = -200,
            // so the lane centers are -200, 0 and 200. A lane count of 0 throws
            // ArithmeticException here, and the outer catch absorbs it.
            counterDh = (cameraX * 2) / byteDf;
            counterDi = -(counterDh * byteDf) / 2 + counterDh / 2;
            counterDj = 0;
            // Counts the set mask bits among the first laneCount lanes; mask 0101 with 3 lanes
            // gives 2.
            for (int i = 0; i < byteDf; i++) {
                if ((counterDk >> i & 1) == 1) {
                    counterDj++;
                }
            }

            bandColorNeg = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterDe = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;

            counterDp = BitReader.readByte();
            if (counterDp == 255) {
                counterDp = -1;
            }

            counterEm = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterEn = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterEo = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterEp = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterEq = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterEr = BitReader.readShort();
            counterEs = BitReader.readShort();
            counterEt = BitReader.readShort();
            colorEven = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            colorOdd = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            counterEe = BitReader.readShort();
            counterEf = BitReader.readByte();
            counterEg = BitReader.readByte();
            counterEh = BitReader.readByte();

            counterEi = BitReader.readByte();
            // With no spots, all three spot arrays are set to null, so readers must check
            // spotCount or null first.
            if (counterEi != 0) {
                arrayEj = new int[counterEi];
                shortA = new short[counterEi];
                shortB = new short[counterEi];
                for (int i = 0; i < counterEi; i++) {
                    arrayEj[i] = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
                    shortA[i] = (short) BitReader.readShort();
                    shortB[i] = (short) BitReader.readShort();
                }
            } else {
                arrayEj = null;
                shortA = null;
                shortB = null;
            }

            int rowCount;
            // A zero or negative row count allocates nothing and leaves the row arrays from an
            // earlier level in place.
            if ((rowCount = BitReader.readShort()) > 0) {
                arrayDe = new int[rowCount];
                arrayDf = new int[rowCount];
                rowCells = new short[rowCount][];
                rowCellsB = new short[rowCount][];

                for (int i = 0; i < rowCount; i++) {
                    int spriteRaw;
                    // A value of 255 in any of these four bytes means absent and becomes -1.
                    int spriteIndex = (spriteRaw = BitReader.readByte()) == 255 ? -1 : spriteRaw;
                    int dataRaw;
                    int dataIndex = (dataRaw = BitReader.readByte()) == 255 ? -1 : dataRaw;
                    int linkRaw;
                    int linkIndex = (linkRaw = BitReader.readByte()) == 255 ? -1 : linkRaw;
                    int linkDataRaw;
                    int linkData = (linkDataRaw = BitReader.readByte()) == 255 ? -1 : linkDataRaw;
                    // rowCells[i] exists only when both the sprite and data indices are present.
                    // rowCellsB[i] likewise needs both link bytes, and its third slot starts at 0.
                    if (spriteIndex >= 0 && dataIndex >= 0) {
                        rowCells[i] = new short[2];
                        rowCells[i][0] = (short) spriteIndex;
                        rowCells[i][1] = (short) dataIndex;
                    }
                    if (linkIndex >= 0 && linkData >= 0) {
                        rowCellsB[i] = new short[3];
                        rowCellsB[i][0] = (short) linkIndex;
                        rowCellsB[i][1] = (short) linkData;
                        rowCellsB[i][2] = 0;
                    }
                    arrayDe[i] = BitReader.readShort();
                    arrayDf[i] = BitReader.readShort();
                }
            }

            counterDu = BitReader.readShort();
            if (counterDu > 0) {
                dataDv = new byte[counterDu];
                pixelLayers = new short[counterDu][][];
                mapCells = new short[counterDu][];
                for (int i = 0; i < counterDu; i++) {
                    int mapCellCount;
                    if ((mapCellCount = BitReader.readByte()) > 0) {
                        mapCells[i] = new short[mapCellCount * 2];
                        for (int j = 0; j < mapCells[i].length; j++) {
                            mapCells[i][j] = (short) BitReader.readShort();
                        }
                    }
                    dataDv[i] = (byte) BitReader.readByte();
                    pixelLayers[i] = new short[dataDv[i]][];
                    for (int j = 0; j < dataDv[i]; j++) {
                        byte partType;
                        // The first short of each layer holds its type. Type 0 carries three byte
                        // values, types 1 and 3 carry four shorts, and type 2 carries six shorts.
                        // Any other type reads nothing and leaves the layer null.
                        switch (partType = (byte) BitReader.readByte()) {
                            case 0: {
                                pixelLayers[i][j] = new short[4];
                                pixelLayers[i][j][0] = (short) partType;
                                pixelLayers[i][j][1] = (short) BitReader.readByte();
                                pixelLayers[i][j][2] = (short) BitReader.readByte();
                                pixelLayers[i][j][3] = (short) BitReader.readByte();
                                continue;
                            }
                            case 1:
                            case 3: {
                                pixelLayers[i][j] = new short[5];
                                pixelLayers[i][j][0] = (short) partType;
                                pixelLayers[i][j][1] = (short) BitReader.readShort();
                                pixelLayers[i][j][2] = (short) BitReader.readShort();
                                pixelLayers[i][j][3] = (short) BitReader.readShort();
                                pixelLayers[i][j][4] = (short) BitReader.readShort();
                                continue;
                            }
                            case 2: {
                                pixelLayers[i][j] = new short[7];
                                pixelLayers[i][j][0] = (short) partType;
                                pixelLayers[i][j][1] = (short) BitReader.readShort();
                                pixelLayers[i][j][2] = (short) BitReader.readShort();
                                pixelLayers[i][j][3] = (short) BitReader.readShort();
                                pixelLayers[i][j][4] = (short) BitReader.readShort();
                                pixelLayers[i][j][5] = (short) BitReader.readShort();
                                pixelLayers[i][j][6] = (short) BitReader.readShort();
                                continue;
                            }
                        }
                    }
                }
            }

            // Each color set is a short key, one byte and two opaque colors.
            counterDy = BitReader.readShort();
            if (counterDy > 0) {
                arrayDz = new int[counterDy];
                cellBytes = new byte[counterDy];
                cellIndex = new int[counterDy][2];
                for (int i = 0; i < counterDy; i++) {
                    arrayDz[i] = BitReader.readShort();
                    cellBytes[i] = (byte) BitReader.readByte();
                    for (int j = 0; j < 2; j++) {
                        cellIndex[i][j] = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
                    }
                }
            }

            // Each decor entry is a flag byte followed by a short offset.
            counterDg = BitReader.readShort();
            if (counterDg > 0) {
                cellFlags2 = new byte[counterDg];
                decorOffsetX = new short[counterDg];

                for (int i = 0; i < counterDg; i++) {
                    cellFlags2[i] = (byte) BitReader.readByte();
                    decorOffsetX[i] = (short) BitReader.readShort();
                }
            }

            // Gives Sprite eight fresh two-int animation slots for the new level.
            Sprite.animTable = new int[8][];
            for (int i = 0; i < 8; i++) {
                Sprite.animTable[i] = new int[2];
            }
            BitReader.readByte();

            // Skips the earlier tracks. Each segment takes 5 bytes, a packed short, a value short
            // and a type byte, stored as three separate runs.
            for (int i = 0; i < modelDataIndex; i++) {
                trackLength = BitReader.readShort();
                BitReader.skip(trackLength * 5);
            }
            trackLength = BitReader.readShort();

            arrayDm = new int[trackLength];
            arrayDn = new int[trackLength];
            dataBuffer = new byte[trackLength];

            // each segment packs two signed 5-bit angles and a 6-bit value
            for (int i = 0; i < trackLength; i++) {
                int packed;
                int x = (packed = BitReader.readShort()) >> 11 & 31;
                if (x > 15) {
                    x -= 32;
                }
                // Bits 11-15 and bits 6-10 are signed 5-bit values, and bits 0-5 go to dataBuffer.
                // The angle is scaled by 2048/360 with truncation toward zero: 15 gives 30720/360
                // = 85, and a raw 20 wraps to -12, which gives -24576/360 = -68.
                arrayDm[i] = (x << 11) / 360;
                int y = packed >> 6 & 31;
                if (y > 15) {
                    y -= 32;
                }
                arrayDn[i] = (y << 11) / 360;
                dataBuffer[i] = (byte) (packed & 63);
            }

            for (int i = 0; i < trackLength; i++) {
                final int value = BitReader.readShort();
                // itemsB must have at least trackLength entries. A zero from the level record is
                // replaced by the track value.
                if (itemsB[i] == 0) {
                    itemsB[i] = (short) value;
                }
                // For values whose top four bits are 0x4, the low 11 bits pick a decor entry, and
                // that entry's flag byte names a row. In modes 4 and 5 the value is cleared unless
                // that row's data index is 1. The named row must have rowCells set.
                if ((itemsB[i] & 61440) == 16384) {
                    int rowIndex = cellFlags2[itemsB[i] & 2047] & 255;
                    int rowData = rowCells[rowIndex][1];
                    if ((gameMode == 5 || gameMode == 4) && rowData != 1) {
                        itemsB[i] = 0;
                    }
                }
            }

            dataDk = new byte[trackLength];
            for (int i = 0; i < trackLength; i++) {
                dataDk[i] = (byte) BitReader.readByte();
            }

            // Ten fixed slots come first, then one slot per row, matching the 10 + i index used by
            // releaseTiles.
            spritePixels = new int[10 + rowCount][];
            dataBo = new byte[10 + rowCount][];
            // Extras are turned off in modes 2, 3 and 5.
            flagDr = (gameMode != 5 && gameMode != 2 && gameMode != 3);

            counterDs = 0;

            arrayEw = new int[]{420, 420, 400, 390};
            arrayEx = new int[]{128, 128, 120, 115};
            arrayEy = new int[]{0, 0, 10, 20};

            BitReader.closePack();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * With unload false, marks every row sprite and linked sprite in loadFlags. With unload true,
     * passes each row's sprite and data indices to renderSprite at slot 10 + i, then clears the
     * row sprite slots and releases linked sprites that still hold an image.
     */
    private static void releaseTiles(boolean unload) {

        for (int i = 0; i < rowCells.length; i++) {
            if (rowCells[i] != null) {
                int spriteIndex = rowCells[i][0];
                int dataIndex = rowCells[i][1];
                if (unload) {
                    renderSprite(10 + i, spriteIndex, dataIndex);
                } else {
                    markFlag(spriteIndex);
                }
                short linkedIndex;
                if (rowCellsB[i] != null && (linkedIndex = rowCellsB[i][0]) >= 0 && !unload) {
                    markFlag(linkedIndex);
                }
            }
        }

        if (unload) {

            for (int i = 0; i < rowCells.length; i++) {
                if (rowCells[i] != null) {
                    clearSprite(rowCells[i][0]);
                }
                Button sprite;
                if (rowCellsB[i] != null && (sprite = sprites[rowCellsB[i][0]]).image != null) {
                    sprite.resetBounds(0, 0, -1, -1);
                    sprite.release();
                }
            }
        }

        // Requests a collection once the references above are dropped.
        System.gc();
    }

    /**
     * Copies texture frameIndex into texturePixels, then drops the source image and requests a
     * collection before the strip images are allocated. It then fills frameImages[frameIndex] with
     * strips from width 22 to 518 in steps of 4, which is 125 images, using levelParams 5, 6 and
     * 4.
     */
    private static void buildFrame(int frameIndex) throws Exception {
        shiftImagePixels(imageArrayCe[frameIndex], arrayCd, 0, 64, 0, 0, 64, 16);
        imageArrayCe[frameIndex] = null;
        System.gc();
        buildImages(arrayCd, frameImages[frameIndex], 22, 518, counterCs2, bottomColor, arrayCc[5], arrayCc[6], arrayCc[4]);
    }

    /**
     * Builds one opaque image, one pixel tall, per width. Widths at or above aboveOffset fade
     * toward defaultColor and reach it fully at maxWidth. Widths at or below offset fade toward
     * belowColor and reach it fully at minWidth. Widths in between get alpha 0 and keep the
     * texture colors.
     */
    private static void buildImages(int[] pixelData, Image[] targetImages, int minWidth, int maxWidth, int defaultColor, int belowColor, int offset, int aboveOffset, int centerOffset) {
        int index = 0;
        int colorIndex = 0;

        for (int width = minWidth; width <= maxWidth; width += 4) {
            int alpha = 0;
            int blendColor = 0;
            if (width >= aboveOffset) {
                // Example: aboveOffset 418 and maxWidth 518 at width 468 give (50 << 8) / 100 =
                // 128, a half blend.
                alpha = (width - aboveOffset << 8) / (maxWidth - aboveOffset);
                blendColor = defaultColor;
            } else if (width <= offset) {
                alpha = (width - offset << 8) / (minWidth - offset);
                blendColor = belowColor;
            }

            // The texture row follows 1/width: width 150 and centerOffset 100 give 1706, then
            // 25590 / 100 = 255, and row 255 % 16 = 15.
            int sampling = 256000 / width;
            int position = sampling * 15 / centerOffset;
            int startRow = position % 16;
            fillGradientRows(pixelData, pixelBuffer, width, startRow, 1, blendColor, alpha);
            // pixelBuffer is overwritten for every width, and targetImages needs one slot per
            // width.
            targetImages[colorIndex++] = Image.createRGBImage(pixelBuffer, width, 1, false);
        }
    }

    /**
     * Writes colorCount rows of width pixels into dst. Each row is taken from the 64-pixel texture
     * row starting at rows and wraps back to 0 past row 15.
     */
    private static void fillGradientRows(int[] src, int[] dst, int width, int rows, int colorCount, int blendColor, int alpha) {
        // Position is fixed point with 8 fraction bits, and a step of 32768 / width makes half the
        // strip cross all 64 texels. Width 128 gives step 256, one texel per pixel.
        int step = 32768 / width;
        for (int m = 0; m < colorCount; m++) {
            int row = rows + m;
            while (row >= 16) {
                row -= 16;
            }
            int position = 64 * row << 8;
            int rowOffset = m * width;
            // rows are mirrored around the center
            for (int n = 0; n < width >> 1; n++) {
                int color = src[position >> 8];
                // Blends with the next texel by the fraction bits, except at a row's last texel,
                // so it never reads into the next row.
                if (((position >> 8) + 1) % 64 != 0) {
                    color = blendColor(src[(position >> 8) + 1], color, position & 0xFF);
                }
                // Then fades the sampled color toward blendColor by alpha.
                color = blendColor(blendColor, color, alpha);
                dst[rowOffset + n] = color;
                // An odd width would leave the center pixel unwritten; every width buildImages
                // passes is even.
                dst[rowOffset + (width - n - 1)] = color;
                position += step;
            }
        }
    }

    /**
     * Per-channel linear blend in which blendFactor out of 256 weights colorA, and the result is
     * always opaque. At the bounds, an input is returned unchanged. Example: 0xFFFF0000 and
     * 0xFF0000FF at 128 give 0xFF7F007F.
     */
    private static int blendColor(int colorA, int colorB, int blendFactor) {
        int mask = 0xFF0000;
        int result = 0xFF000000;
        if (blendFactor <= 0) {
            return colorB;
        }
        if (blendFactor >= 256) {
            return colorA;
        }

        while (mask > 0) {
            // For the red channel the sum can reach 0xFF000000 and turn negative, but the bits the
            // mask keeps after the shift are still correct.
            int blended = ((colorA & mask) * blendFactor + (colorB & mask) * (256 - blendFactor)) >> 8;
            result |= blended & mask;
            mask >>= 8;
        }
        return result;
    }

    /**
     * releaseTiles calls this for each row sprite and linked sprite when it is not unloading.
     */
    private static void markFlag(int index) {
        flagArrayFr[index] = true;
    }

    /**
     * flag is not used; param and regionIndex go to setRegion together with the entry read at
     * index.
     */
    private static Button loadButtonAt(int index, boolean flag, int param, int regionIndex) throws Exception {
        Button sprite = new Button();
        sprite.load(BitReader.readEntry(index), 0, param, regionIndex);
        return sprite;
    }

    private static void loadButtonSlot(int index, boolean flag) throws Exception {
        // The sprite slot and the BitReader entry share the same index.
        sprites[index] = loadButtonAt(index, flag, 0, -1);
    }

    private static void clearSprite(int index) {
        sprites[index] = null;
    }

/*
 * Spreads the loading of menu and in-game assets over many calls, so each call does one bounded
 * piece of work. loadMenuStep and loadGameStep both switch on the shared step counter counterCm,
 * run one step, then increment it and return false. A step that walks a list decrements counterCm
 * and advances counterCn, which cancels the increment so the same case runs again on the next
 * call. ResourceLoader files are opened in one step and closed in a later one, so the steps must
 * run in order. unloadMenuData drops the tables and clips the menu steps built, except the sprite
 * of the current selection, which game step 16 still uses.
 */

// MIDP game canvas. This part holds the staged loaders for the menu and the
// in-game data: each call runs the step selected by counterCm and returns
// true once every step is done.
    /**
     * Runs one menu-loading step per call. Cases with no label (2, 15, 26 to 30, 36, 38) fall to
     * default and only advance the counter. If a step throws, counterCm is left unchanged, so the
     * next call retries the same step.
     */
    private static boolean loadMenuStep() throws Exception
    {
        // Collects garbage before every step so memory released by the previous step can be
        // reclaimed before new allocations.
        System.gc();
        switch (counterCm)
        {
        case 1:
            BitReader.openPack("/3");
            BitReader.loadPackBlock(0, counterX);
            BitReader.closePack();
            break;

        // Allocates the per-entry tables that step 4 fills, and leaves "/7" open for step 4 to
        // read.
        case 3:
            saveGame();
            if (backBuffer == null)
            {
                backBuffer = Image.createImage(240, 320);
                backupGraphics = backBuffer.getGraphics();
            }
            objectGrid = new int[entryCount][9];
            itemLists = new int[entryCount][];
            dataAp = new byte[entryCount];
            animationFrames = new short[entryCount][6];
            cellRow = new byte[9];
            arrayAk = new int[5];
            arrayAy = new int[entryCount];
            BitReader.openPack("/7");
            counterCn = 0;
            break;

        case 4:
            // Loop pattern: the decrement cancels the increment at the end, so step 4 repeats.
            // With entryCount 3, calls load tracks 0, 1 and 2, the fourth call closes "/7", and
            // the loader then moves on to step 5. With entryCount 0 the first call closes the file
            // at once.
            if (counterCn < entryCount)
            {
                loadTrack(counterCn);
                counterCm--;
                counterCn++;
            } else
            {
                BitReader.closePack();
            }
            break;

        case 5:
            // "/4" stays open through steps 6 to 8 and is closed at the end of step 8.
            BitReader.openPack("/4");
            break;

        case 6:
            cursorSprite = new Button();
            // The cursor is drawn once with palette 0 at (120, 120) between the off-screen begin
            // and end calls, and its source data is then freed.
            cursorSprite = loadButtonAt(27, false, 0, -1);
            cursorSprite.buildCache(1, 0, -1, -1);
            cursorSprite.palette = 0;
            beginOffscreenDraw();
            cursorSprite.paintFrame(renderer, 0, 120, 120, 0);
            endOffscreenDraw();
            cursorSprite.freeSource();
            System.gc();
            break;

        case 7:
            menuForeground = loadButtonAt(28, false, 0, -1);
            menuForeground.buildCache(0, 0, -1, -1);
            menuForeground.freeSource();
            break;

        case 8:
            buttonLayers = new Button[6];
            // Six menu sprites taken from ids 29 to 34 in order.
            for (int counterAw = 0; counterAw < 6; counterAw++)
            {
                buttonLayers[counterAw] = loadButtonAt(29+counterAw, false, 0, -1);
            }
            BitReader.closePack();
            break;

        case 9:
            // "/5" stays open through steps 10 to 25 and is closed in step 25.
            BitReader.openPack("/5");
            break;
			
        case 10:
            // The slot is cleared and collected before reloading, so the old and new layers never
            // hold memory at the same time. All needed palettes are expanded before freeSource,
            // because no palette is loaded for these layers after their source is freed.
            buttons[0] = null;
            System.gc();
            loadButton(0, 0);
            buttons[0].buildCache(1, 0, -1, -1);
            buttons[0].buildCache(0, 0, -1, -1);
            buttons[0].buildCache(2, 0, -1, -1);
            buttons[0].buildCache(3, 0, -1, -1);
            buttons[0].buildCache(4, 0, -1, -1);
            buttons[0].freeSource();
            break;

        case 11:
            buttons[1] = null;
            System.gc();
            loadButton(1, 1);
            buttons[1].buildCache(1, 0, -1, -1);
            buttons[1].buildCache(0, 0, -1, -1);
            buttons[1].buildCache(2, 0, -1, -1);
            buttons[1].buildCache(3, 0, -1, -1);
            buttons[1].buildCache(4, 0, -1, -1);
            buttons[1].freeSource();
            break;
        // Unlike layers 0 and 1, this layer expands only palettes 1, 0 and 2.
        case 12:
            buttons[2] = null;
            System.gc();
            loadButton(2, 2);
            buttons[2].buildCache(1, 0, -1, -1);
            buttons[2].buildCache(0, 0, -1, -1);
            buttons[2].buildCache(2, 0, -1, -1);
            buttons[2].freeSource();
            break;
        case 13:
            // This layer is reloaded without first clearing its slot, and it expands only palettes
            // 0 and 1.
            loadButton(3, 3);
            buttons[3].buildCache(0, 0, -1, -1);
            buttons[3].buildCache(1, 0, -1, -1);
            buttons[3].freeSource();
            break;

        case 14:
            // Resets counterCn for step 16; step 15 has no case and only advances.
            counterCn = 0;
            sprites[9] = loadButtonAt(9, false, 8, 21);
            break;

        case 16:
            if (counterCn < entryCount)
            {
                // Entries whose dataAp value is -1 have no sprite and are skipped, but they still
                // use up one call.
                if (dataAp[counterCn] != -1)
                {
                    loadButtonSlot(dataAp[counterCn], false);
                }
                counterCm--;
                counterCn++;
                break;
            }
            counterCn = 0;
            break;

        case 17:
            // Loads GameData.menuSpriteCount sprites, one per call, starting at id 29.
            if (counterCn < GameTables.stageCount)
            {
                loadButtonSlot(29+counterCn, false);
                counterCn++;
                counterCm--;
                break;
            }
            counterCn = 0;
            break;

        case 18:
            loadButtonSlot(32, true);
            break;

        case 19:
            loadButtonSlot(33, true);
            break;

        case 20:
            loadButtonSlot(34, true);
            loadButtonSlot(49, true);
            break;

        case 21:
            if (counterCn < entryCount)
            {
                loadButtonSlot(stageTable2[counterCn][2], false);
                counterCn++;
                counterCm--;
                break;
            }
            // After the per-entry sprites, makes sure the sprite of the current selection
            // config[0] is present with its body palette from cellFlags.
            ensureSpriteLoaded(config[0], cellFlags[config[0]][0]);
            counterCn = 0;
            break;

        case 22:
            loadButtonSlot(45, true);
            break;
        case 23:
            loadButtonSlot(46, false);
            loadButtonSlot(47, true);
            break;
        case 24:
            loadButtonSlot(48, false);
            break;
        case 25:
            loadButtonSlot(50, true);
            BitReader.closePack();
            break;

        case 31:
        	{
	            BitReader.openPack("/1");
	            loadSpriteData(5);
	            byte byte0 = 0;
	            // byte0 starts at 0, so negative bytes never raise it. The size is the largest of
	            // the first nine dataAe bytes, entryCount, stageCount and 9. For example, a
	            // largest byte of 12, entryCount 8 and stageCount 20 give arrays of length 20.
	            for (int counterAw = 0; counterAw < 9; counterAw++)
	            {
	                if (byte0 < dataAe[counterAw])
	                {
	                    byte0 = dataAe[counterAw];
	                }
	            }
	            int i = Math.max(byte0, entryCount);
	            i = Math.max(i, stageCount);
	            i = Math.max(i, 9);
	            dataAr = new byte[i];
	            byteAt = 0;
	            arrayAs = new int[i];
	            BitReader.closePack();
	            break;
        	}
        case 32:
        	{
	            dataAw = new byte[stageCount][][];
	            eventSlots = new int[stageCount][][];
	            BitReader.openPack("/2");
	            for (int j = 0; j < stageCount; j++)
	            {
	                // Each stage's block starts at its offset with a count byte k. Each record
	                // holds a byte, three shorts, four bytes, a short and a byte, followed by 32
	                // raw bytes, then a count byte with 5 skipped bytes per item, and a short
	                // count with 2 skipped bytes per item.
	                BitReader.openEntry(eventInfo[j][0]);
	                int k = BitReader.readByte();
	                dataAw[j] = new byte[k][32];
	                eventSlots[j] = new int[k][10];
	                for (int i1 = 0; i1 < k; i1++)
	                {
	                    eventSlots[j][i1][0] = BitReader.readByte();
	                    eventSlots[j][i1][6] = BitReader.readShort();
	                    eventSlots[j][i1][7] = BitReader.readShort();
	                    eventSlots[j][i1][8] = BitReader.readShort();
	                    eventSlots[j][i1][1] = BitReader.readByte();
	                    eventSlots[j][i1][9] = BitReader.readByte();
	                    eventSlots[j][i1][2] = BitReader.readByte();
	                    eventSlots[j][i1][3] = BitReader.readShort();
	                    eventSlots[j][i1][4] = BitReader.readByte();
	                    eventSlots[j][i1][5] = BitReader.readByte();
	                    BitReader.readBytes(dataAw[j][i1], 0, 32);
	                    BitReader.skip(5 * BitReader.readByte());
	                    int l = BitReader.readShort();
	                    BitReader.skip(l * 2);
	                    // For records of type 2 or 3, the three values in slots 6 to 8 are scaled
	                    // by 1000; a stored 7 becomes 7000.
	                    if (eventSlots[j][i1][0] == 3 || eventSlots[j][i1][0] == 2)
	                    {
	                        eventSlots[j][i1][6] = eventSlots[j][i1][6] * 1000;
	                        eventSlots[j][i1][7] = eventSlots[j][i1][7] * 1000;
	                        eventSlots[j][i1][8] = eventSlots[j][i1][8] * 1000;
	                    }
	                }
	            }
	            BitReader.closePack();
	            break;
        	}
        case 33:
        	{
	            // Loads clips 0, 1, 7 and 8, the same four that unloadMenuData stops and frees.
	            BitReader.openPack("/6");
	            BitReader.loadSound(0);
	            BitReader.loadSound(1);
	            BitReader.loadSound(7);
	            BitReader.loadSound(8);
	            BitReader.closePack();
	            break;
        	}
        case 34:
            // Plays clip 1 when currentLevel is 35, and clip 0 otherwise.
            BitReader.prepareSound((currentLevel == 35) ? 1 : 0, 0);
        	showExtraInfo();
            break;
        case 35:
        	cheatCost = findThresholdIndex(totalScore);
            break;
		case 37:
            updateStageTier();
            break;
        case 39:
            return true;
        default:
            break;
        }
        counterCm++;
        return false;
    }

    /**
     * Releases what the menu steps built. It unloads every sprite slot 0 to 50 except the
     * selection sprite, frees the menu clips, nulls the menu tables, and frees menuSprites.
     */
    private static void unloadMenuData() throws Exception
    {
    	backBuffer = null;
    	backupGraphics = null;
    	
        // keep only the sprite of the current selection
        final int i = (config[4]<0)?1:config[4];
        // Uses the same config[4] mapping as game step 16, which expands this sprite's palette;
        // unloading it here would leave that step without it.
        int j = GameTables.stageRewards[i][1];
        for(int k=0; k < 51; ++k)
        	if(k!=j)
	        	clearSprite(k);
        // Clip 0 is stopped and reset before it is freed, since menu step 34 may have left it
        // playing.
        BitReader.stopSound(0);
        BitReader.resetChannel(0);
	    BitReader.freeSound(0);
	    BitReader.freeSound(1);
	    BitReader.freeSound(7);
	    BitReader.freeSound(8);
	    
	    // clean up
        bonusRates = null;
        arrayAc = null;
        arrayAd = null;
        dataAe = null;
        itemNames = (int[][]) null;
        dataAg = (byte[][]) null;
        dataAh = (byte[][][]) null;
        arrayAk = null;
        objectGrid = (int[][]) null;
        cellRow = null;
        dataAr = null;
        dataAw = (byte[][][]) null;
        eventSlots = (int[][][]) null;
        arrayAy = null;
        
        clearButtons();
        BitReader.freeAllSounds();
        
        // If menuSprites is already null, this block is skipped entirely.
        if(buttonLayers != null)
        {
	        for(int counterAw = 0; counterAw < buttonLayers.length; counterAw++)
	        {
	            buttonLayers[counterAw].freeSource();
	            buttonLayers[counterAw] = null;
	        }

	        buttonLayers = null;
        }
        currentMessage = null;
        menuForeground = null;
    }

    /**
     * Runs one game-loading step per call using the same counterCm protocol, and returns true at
     * step 28. Steps 4 and 21 have no case and only advance.
     */
    private static boolean loadGameStep() throws Exception
    {
    	System.gc();
        switch (counterCm)
        {
        case 1:
        	saveGame();
        	flagArrayFr = new boolean[51];
            BitReader.openPack("/3");
            BitReader.loadPackBlock(1, counterX);
            gridValues = new int[10][3];
            break;
    
        case 2:
            BitReader.openPack("/6");
            // The music clip is 2 plus config[5]; with config[5] equal to 1, clip 3 is loaded and
            // starts playing at once.
            BitReader.loadSound(2+config[5]);
            BitReader.loadSound(5);
            BitReader.loadSound(6);
	        BitReader.loadSound(7);
	        BitReader.loadSound(8);
            BitReader.prepareSound(2+config[5], 0);
            
            arrayDl = new int[10];
            arrayDm2 = new int[11];
            arrayDn2 = new int[11];
            arrayDo = new int[11];
            arrayDp = new int[10];
            arrayDq = new int[10];
            arrayDr = new int[10];
            arrayDs = new int[11];
            arrayDt = new int[10];
            arrayDu = new int[11];
            arrayDv = new int[11];
            actorCountPerRow = new short[10];
            actorsByRow = new Sprite[10][10];
            entityTypes = new short[10];
            buttonGridB = new Sprite[10][10];
            arrayEb = new int[11];
            arrayEc = new int[11];
            arrayEd = new int[11];
            
	        bannerImage = Image.createImage(120, 100);
	        
            break;

        case 3:
            // In bonus mode the stage row comes from altIndex and the second argument is 0.
            // Otherwise the row comes from config[1] and the second argument is config[2].
            if(bonusMode)
            	loadLevelData(eventInfo[altIndex][0], 0);
            else
            	loadLevelData(eventInfo[config[1]][0], config[2]);
            break;
            
        case 5:
            BitReader.openPack("/4");
            bgImageA = BitReader.loadImage(arrayCc[0]);
            bgImageB = BitReader.loadImage(arrayCc[1]);
            arrayCd = new int[1024];
            imageArrayCe = new Image[2];
            // Two sets of 125 frames, filled by loadTextures in step 7.
            frameImages = new Image[2][125];
            counterCn = 0;
            break;

        case 6:
            // Runs twice, loading arrayCc[2] and then arrayCc[3], and resets counterCn once both
            // are loaded.
            imageArrayCe[counterCn] = BitReader.loadImage(arrayCc[2+counterCn]);
            counterCn++;
            if (counterCn < 2)
            	counterCm--;
            else
            	counterCn = 0;
            break;

        case 7:
        	// Post-increment: loads set 0 and then set 1. counterCn is left at 2 here; step 13
        	// resets it before step 14 uses it.
        	buildFrame(counterCn++);
        	if(counterCn < 2)
                counterCm--;
            break;

        case 8:
        	cellWidths = new short[125];
        	// Only set 0 is measured. For example, a 48-pixel-wide frame with byteDf 4 gives a
        	// width of 12.
        	for(int i=0; i < frameImages[0].length; ++i)
        		if(frameImages[0][i]!=null)
        			cellWidths[i] = (short) (frameImages[0][i].getWidth() / byteDf);
        	arrayCc = null;
        	arrayCd = null;
                System.gc();
        	break;
        	
        case 9:
            // Closes "/4", which was opened in step 5.
            BitReader.closePack();
            break;

        case 10:
            releaseTiles(false);
            break;

        case 11:
        	markFlag(6);
            markFlag(8);
            markFlag(7);
            break;

        case 12:
        	try
        	{
	        	// The first group that throws ends the try, so any groups after it in this step
	        	// are not loaded.
	        	markFlag(26);
	            markFlag(47);
	            markFlag(28);
	            markFlag(27);
            }
            catch(Exception e)
            {
                // groups that fail to load are skipped
            }
            break;

        case 13:
            player = new Sprite(0);
            // The player's entity comes from the stageTable2 row for config[0]. Group 9 holds the
            // overlay graphics and is loaded only when the player has an overlay.
            counterEz = loadEntity(stageTable2[config[0]][0], player);
            markFlag(counterEz);
            
            if(!player.isFlying)
            	markFlag(9);
                       
            cellArrayEj = new Sprite[2];
            for(int i=0; i < cellArrayEj.length; ++i)
            	cellArrayEj[i] = new Sprite(4);
           
            if(gameMode!=2 && gameMode!=3)
            {
                markFlag(5);
                boss = new Sprite(2);
                boss.stats = new short[12];
	            // The boss gets 12 params, with 120 in slot 6 and 200 in slot 9.
	            boss.stats[6] = 120;
	            boss.stats[9] = 200;
            }
            
            if(gameMode!=2 && gameMode!=3)
            {
            	cannon = new Sprite(1);
            	cannon.copyFrom(player);
            	// The cannon copies the player and halves params[9] with integer division, so 7
            	// becomes 3.
            	cannon.stats[9]/=2;
            }
            if(gameMode!=2 && gameMode!=3)
            {
            	cellEe = new Sprite(3);
            	loadEntity(10, cellEe);
            	cellEe.stats[9]/=2;
            	markFlag(11);
            }
            cameraRig = new Sprite(5);
            
            markFlag(4);
            
            if(gameMode!=2 && gameMode!=3)
	        {
	            cellEi = new Sprite(6);
	            cellEi.stats = new short[12];
	            cellEi.stats[6] = 200;
	            cellEi.stats[9] = 200;
	            markFlag(23);
            }

            System.gc();
            
            if(gameMode!=2 && gameMode!=3)
            	markFlag(23);
            markFlag(3);
            
            counterCn = 0;  	
            // "/5" stays open for step 14, which closes it after the last flagged sprite.
            BitReader.openPack("/5");
            break;
                    
        case 14:
            // Skips unflagged indices and loads one flagged sprite per call. With flags set at 3
            // and 10, the first call loads 3, the second loads 10, and the third finds none and
            // closes the file.
            for (; counterCn < 51 && !flagArrayFr[counterCn]; counterCn++);
            
            if (counterCn < 51)
            {
                loadButtonSlot(counterCn, false);
                counterCn++;
                counterCm--;
                break;
            }
            counterCn = 0;
            BitReader.closePack();
            break;

        case 15:
        	// every visible colour of sprite 7's first palette becomes translucent black
        	for(int i=0; i < sprites[7].palettes[0].length; ++i)
        		if((sprites[7].palettes[0][i] & 0xff000000) != 0)
        			sprites[7].palettes[0][i] = 0x66000000;
        	
    		// Sprite 11 is expanded only in the modes where step 13 loaded it.
    		if(gameMode!=2 && gameMode!=3)
    		{
    			sprites[11].buildCache(0, 0, -1, -1);
    			sprites[11].freeSource();
    		}
	        sprites[6].buildCache(0, 0, -1, -1);
	        sprites[6].freeSource();
	        sprites[8].buildCache(0, 0, -1, -1);
	        sprites[8].freeSource();
	        sprites[7].buildCache(0, 0, -1, -1);
	        sprites[7].freeSource();
            break;

        case 16:
        	{
	            sprites[4].buildCache(0, 0, -1, -1);
	            sprites[4].freeSource();
	            sprites[26].buildCache(0, 0, -1, -1);
	            sprites[26].freeSource();
	            sprites[47].buildCache(0, 0, -1, -1);
	            sprites[47].freeSource();
	            sprites[28].buildCache(0, 0, -1, -1);
	            sprites[28].freeSource();
	            sprites[27].buildCache(0, 0, -1, -1);
	            sprites[27].freeSource();
	            
	            // Same selection mapping as unloadMenuData, which kept exactly this sprite loaded.
	            int stageEntry0 = (config[4]<0)?1:config[4];
	            int n = GameTables.stageRewards[stageEntry0][1];
	            sprites[n].buildCache(0, 0, -1, -1);
	            sprites[n].freeSource();
	            break;
        	}

        case 17:
        	// Layer 3 is replaced by game sprite 3, with its colour keys and colour map set before
        	// its palettes are expanded.
        	buttons[3] = sprites[3];
        	buttons[3].charMap = shortCh;
           	buttons[3].glyphMetrics = shortTableCi[3];
            buttons[3].buildCache(0, 0, -1, -1);
            buttons[3].buildCache(1, 0, -1, -1);
            activeButton = sprites[26];
            
            // Static graphics hooks on Sprite point at the loaded buttons. Slot 11 is set even in
            // modes 2 and 3, where it was not loaded here.
            Sprite.playerGraphics = sprites[counterEz];
            Sprite.cannonGraphics = sprites[11];
            Sprite.effectGraphics = sprites[6];
            Sprite.impactGraphics = sprites[8];
            Sprite.shadowGraphics = sprites[7];
            Sprite.pickupGraphics = sprites[4];
            break;
        	
        case 18:
	        if(gameMode!=2 && gameMode!=3)
	        {
	            int k;
	            // Picks a random palette other than the selection's body palette; when the draw
	            // matches it, the next palette is taken, wrapping around. For example, with 4
	            // variants, an excluded palette of 3 and a draw of 3, palette 0 is used.
	            if ((k = BitReader.random(0, player.tier)) == cellFlags[config[0]][0])
	            {
	                k = (k + 1) % player.tier;
	            }
	            sprites[counterEz].palette = k;
	            
	            int i1 = sprites[counterEz].getAnimFrame(2, 0);
	            renderSprite(0, counterEz, i1);
	            
	            int j1 = sprites[counterEz].getAnimFrame(1, 0);
	            if (player.isFlying)
	            {
	                renderSprite(1, counterEz, j1);
	            } else
	            {
	                // The overlay frame is rendered first into slot 1, and its pixels and header
	                // are saved before the body is rendered into the same slot.
	                renderSprite(1, 9, sprites[9].getAnimFrame(player.stats[10], 0));
	                // *******JUNTAR LOS 2 DIBUJOS*******
	                int[] ai = spritePixels[1];
	                byte byte0 = dataBo[1][0];
	                byte byte1 = dataBo[1][1];
	                byte byte3 = dataBo[1][2];
	                byte byte6 = dataBo[1][3];
	                spritePixels[1] = (int[]) null;
	                dataBo[1] = (byte[]) null;
                    System.gc();
	                renderSprite(1, counterEz, j1);
	                int[] ai1 = spritePixels[1];
	                byte byte2 = dataBo[1][0];
	                byte byte4 = dataBo[1][1];
	                byte byte9 = dataBo[1][2];
	                byte byte12 = dataBo[1][3];
	                spritePixels[1] = (int[]) null;
	                dataBo[1] = (byte[]) null;
                    System.gc();
	                // The overlay is placed at the body's offset plus its own offset, and the
	                // result is the union box. For example, a body 20x30 at (-10,-20) with an
	                // overlay 8x6 at offset (2,-5) gives baseX -8 and baseY -25, a box of 20x35 at
	                // (-10,-25), and the overlay at column 2, row 0.
	                int baseX = byte3 + byte9;
	                int baseY = byte6 + byte12;
	                int minX = Math.min(byte9, baseX);
	                int minY = Math.min(byte12, baseY);
	                int width = Math.max(byte9 + byte2, baseX + byte0) - minX;
	                int height = Math.max(byte12 + byte4, baseY + byte1) - minY;
	                int ai2[] = new int[width * height];
	                // Overlay rows are copied whole; body pixels are copied only where the alpha
	                // is nonzero, so the body ends up drawn over the overlay.
	                for (int byte18 = 0; byte18 < byte1; byte18++)
	                     System.arraycopy(ai, byte18 * byte0, ai2, (baseY - minY + byte18) * width + (baseX - minX), byte0);
	                for (int i2 = 0; i2 < byte4; i2++)
	                {
	                    for (int j2 = 0; j2 < byte2; j2++)
	                        if ((ai1[i2 * byte2 + j2] & 0xff000000) != 0)
	                        	ai2[(byte12 - minY + i2) * width + (byte9 - minX + j2)] = ai1[i2 * byte2 + j2];

	                }

	                spritePixels[1] = ai2;
	                dataBo[1] = new byte[4];
	                dataBo[1][0] = (byte) width;
	                dataBo[1][1] = (byte) height;
	                dataBo[1][2] = (byte) minX;
	                dataBo[1][3] = (byte) minY;
	            }
            }
            // With no overlay there is nothing for step 19 to do, so the extra increment skips it.
            // Otherwise counterCn selects its two passes.
            if (player.isFlying)
            {
                counterCm++;
                break;
            }
            counterCn = 0;
            break;

        case 19:
        	{
	            Button button = sprites[9];
	            byte byte8 = cellFlags[config[0]][1];
	            // The first pass uses animation params[10] and the second params[11]. For every
	            // frame, palette cellFlags[...][1] is expanded for each part index only.
	            short word0 = (counterCn == 0) ? player.stats[10] : player.stats[11];
	            for (int byte18 = 0; byte18 < button.getAnimLength(word0); byte18++)
	            {
	                int word1 = button.getAnimFrame(word0, byte18);
	                for (int l1 = 0; l1 < button.getFrameModuleCount(word1); l1++)
	                {
	                    int k2 = button.getFrameModule(word1, l1);
	                    button.buildCache(byte8, k2, k2, -1);
	                }

	            }

	            counterCn++;
	            if (counterCn < 2)
	            {
	                counterCm--;
	                break;
	            }
	            // After the second pass the source is freed, the overlay palette is selected, and
	            // the button is published as overlayGraphics before slot 9 is unloaded.
	            button.freeSource();
	            button.palette = byte8;
	            Sprite.overlayGraphics = button;
	            clearSprite(9);
	            break;
        	}

        case 20:
        	{
	            Button button = sprites[counterEz];
	            // Restores the body palette, replacing the random palette that step 18 used for
	            // the renders in slots 0 and 1.
	            byte byte8 = cellFlags[config[0]][0];
	            button.palette = byte8;
	            button.buildCache(byte8, 0, -1, -1);
	            button.freeSource();
	            break;
        	}

        case 22:
        	// Renders frames 2 and 1 of sprite 5 into slots 3 and 2, then unloads sprite 5; this
        	// happens only in the modes where step 13 loaded it.
        	if(gameMode!=2 && gameMode!=3)
            {
	            renderSprite(3, 5, 2);
	            renderSprite(2, 5, 1);
	            clearSprite(5);
            }
            System.gc();
            break;
            
        case 23:
            renderSprite(5, 7, 1);
            releaseTiles(true);
            break;
            
        case 24:
        	if(gameMode!=2 && gameMode!=3)
            {
	            // After frame 0 is rendered into slot 4, only frames 3 and 4 of the current
	            // palette are kept; every other frame image is nulled.
	            Button p = sprites[23];
	            p.buildCache(0, 0, -1, -1);
	            p.freeSource();
	            renderSprite(4, 23, 0);
	            for(int i1=0; i1 < p.moduleCount; ++i1)
	            	if(i1<3 || i1>4)
	            		p.moduleImages[p.palette][i1] = null;
            }
        	break;

        case 25:
            applyStatsToUnit(player, arrayAj);
            break;

        case 26:
            animFrames = new int[1];
            arrayBw = new int[1];
            cellFlagsSet = new boolean[1];
	        setupLevelData();
            break;

        case 27:
        	// The flags are needed only by step 14, so they are dropped here.
        	flagArrayFr = (boolean[])null;
            break;

        case 28:
            return true;

        default:
            break;
        }
        counterCm++;
        return false;
    }

/*
 * A GameCanvas whose static fields hold one session's game state: track segments, sprites, HUD
 * counters, camera shake and end-screen timers. Per-frame code calls updateShake to offset the
 * drawing origin through moveCamera. renderFrame2 then puts the camera back at the origin and
 * draws the HUD. HUD groups are redrawn only when their dirtyFlags bit is set and their slot in a
 * six-frame rotation comes up, unless needsRedraw forces every group at once. releaseResources
 * drops nearly everything loaded for a stage, so that the garbage collector can reclaim it before
 * the next load.
 */
    /**
     * Nulls every stage-level reference so the objects become unreachable, then asks for
     * collection. Inner arrays are nulled before their outer array, and sprites are released one
     * by one, so nothing stays reachable through a leftover alias. config must be non-null,
     * because config[4] and config[5] are read here. The sprite slots, caches and waypoints are
     * released, except one sprite kept for the stage chosen from config[4].
     */
    private static void releaseResources() throws Exception {
        arrayCc = null;
        bannerImage = null;
        BitReader.stopSound(0);
        BitReader.resetChannel(0);
        // The image set to drop depends on config[5]: a value of 0 frees set 2 and a value of 1
        // frees set 3.
        BitReader.freeSound(2 + config[5]);
        BitReader.freeSound(5);
        BitReader.freeSound(6);
        BitReader.freeSound(7);
        BitReader.freeSound(8);
        arrayDl = null;
        arrayDm2 = null;
        arrayDn2 = null;
        arrayDo = null;
        arrayDp = null;
        arrayDq = null;
        arrayDr = null;
        arrayDs = null;
        arrayDt = null;
        arrayDu = null;
        arrayDv = null;
        actorCountPerRow = null;
        entityTypes = null;
        arrayFm = null;
        if (actorsByRow != null) {
            for (int idx = 0; idx < actorsByRow.length; ++idx) {
                SelectionHandler.actorsByRow[idx] = null;
            }
            actorsByRow = null;
        }
        if (buttonGridB != null) {
            for (int idx = 0; idx < buttonGridB.length; ++idx) {
                SelectionHandler.buttonGridB[idx] = null;
            }
            buttonGridB = null;
        }
        arrayEb = null;
        arrayEc = null;
        arrayEd = null;
        bgImageA = null;
        bgImageB = null;
        arrayDm = null;
        arrayDn = null;
        dataBuffer = null;
        arrayEj = null;
        shortA = null;
        shortB = null;
        arrayDe = null;
        arrayDf = null;
        cellWidths = null;
        if (rowCells != null) {
            for (int idx = 0; idx < rowCells.length; ++idx) {
                SelectionHandler.rowCells[idx] = null;
            }
            rowCells = null;
        }
        if (rowCellsB != null) {
            for (int idx = 0; idx < rowCellsB.length; ++idx) {
                SelectionHandler.rowCellsB[idx] = null;
            }
            rowCellsB = null;
        }
        cellFlags2 = null;
        decorOffsetX = null;
        itemsB = null;
        dataDk = null;
        if (frameImages != null) {
            for (int idx = 0; idx < frameImages.length; ++idx) {
                if (frameImages[idx] != null) {
                    for (int sub = 0; sub < frameImages[idx].length; ++sub) {
                        SelectionHandler.frameImages[idx][sub] = null;
                    }
                }
                SelectionHandler.frameImages[idx] = null;
            }
            frameImages = null;
        }
        dataDv = null;
        mapCells = null;
        if (pixelLayers != null) {
            for (int idx = 0; idx < pixelLayers.length; ++idx) {
                if (pixelLayers[idx] != null) {
                    for (int sub = 0; sub < pixelLayers[idx].length; ++sub) {
                        SelectionHandler.pixelLayers[idx][sub] = null;
                    }
                    SelectionHandler.pixelLayers[idx] = null;
                }
            }
            pixelLayers = null;
        }
        arrayEw = null;
        arrayEx = null;
        arrayEy = null;
        Sprite.frameCache = null;
        Sprite.moduleCache = null;
        Sprite.offsetCache = null;
        Sprite.widthCache = null;
        Sprite.heightCache = null;
        Sprite.flagCache = null;
        Sprite.paletteCache = null;
        activeButton = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (cellEi != null) {
            cellEi.release();
            cellEi = null;
        }
        if (cameraRig != null) {
            cameraRig.release();
            cameraRig = null;
        }
        if (cellEe != null) {
            cellEe.release();
            cellEe = null;
        }
        if (boss != null) {
            boss.release();
            boss = null;
        }
        if (cannon != null) {
            cannon.release();
            cannon = null;
        }
        if (cellArrayEj != null) {
            for (int idx = 0; idx < cellArrayEj.length; ++idx) {
                if (cellArrayEj[idx] == null) continue;
                cellArrayEj[idx].release();
                cellArrayEj[idx] = null;
            }
            cellArrayEj = null;
        }
        if (Sprite.tableCache != null) {
            for (int idx = 0; idx < Sprite.tableCache.length; ++idx) {
                Sprite.tableCache[idx] = null;
            }
            Sprite.tableCache = null;
        }
        animFrames = null;
        arrayBw = null;
        cellFlagsSet = null;
        if (dataBo != null) {
            for (int idx = 0; idx < dataBo.length; ++idx) {
                SelectionHandler.dataBo[idx] = null;
            }
            dataBo = null;
        }
        if (imageTableBp != null) {
            for (int idx = 0; idx < imageTableBp.length; ++idx) {
                SelectionHandler.imageTableBp[idx] = null;
            }
            imageTableBp = null;
        }
        if (spritePixels != null) {
            for (int idx = 0; idx < spritePixels.length; ++idx) {
                SelectionHandler.spritePixels[idx] = null;
            }
            spritePixels = null;
        }
        Sprite.animCache = null;
        Sprite.timingCache = null;
        BitReader.freeAllSounds();
        // A negative config[4] is read as row 1 of stageRewards; column 1 of that row names the
        // single sprite slot the loop below keeps. For example, config[4] = -1 reads
        // stageRewards[1][1], and config[4] = 2 reads stageRewards[2][1].
        int skipIndex = config[4] < 0 ? 1 : (int)config[4];
        skipIndex = GameTables.stageRewards[skipIndex][1];
        // keep only the sprite of the current stage loaded
        for (int stage = 0; stage < 51; ++stage) {
            if (stage == skipIndex) continue;
            SelectionHandler.clearSprite(stage);
        }
        arrayDz = null;
        cellBytes = null;
        cellIndex = null;
        Sprite.byteTables = null;
        // Called last, once all the fields above are already null, so System.gc can then reclaim
        // the whole stage in one pass.
        clearButtons();
        System.gc();
    }

    /**
     * A new shake replaces a running one only when none is active (shakeTime ≤ 0) or the request's
     * limit is at least the current strength. For example, with strength 3 active, a call with
     * limit 2 is ignored, while limit 3 or 5 restarts the shake. shakeSign is reset so the first
     * offset is positive.
     */
    static void startShake(int duration, int ampX, int ampY, int limit) {
        if (cameraShift <= 0 || counterFx <= limit) {
            cameraX2 = duration;
            counterFu = ampX;
            counterFv = ampY;
            counterFx = limit;
            counterFw = 1;
            cameraShift = duration;
        }
    }

    /**
     * Ends any shake at once and puts the drawing origin back to (0,0).
     */
    private static void resetShake() {
        cameraShift = 0;
        moveCamera(0, 0);
    }

    /**
     * Does nothing while braking or in the compact end layout, so the camera stays wherever it was
     * left. elapsed is subtracted from shakeTime, so duration and time must share the same unit.
     */
    private static void updateShake(int elapsed) throws Exception {
        if (braking) {
            return;
        }
        if (compactLayout) {
            return;
        }
        if (cameraShift > 0) {
            // Builds the fade factor in 12-bit fixed point, shrinking linearly as shakeTime runs
            // down. For example, time 200, strength 2 and duration 400 give (400 << 12) / 400 =
            // 4096, which is a factor of 1.0. With an amplitude of 6, that yields an offset of 6.
            // The product shakeTime * shakeStrength must stay below 524288, or the shift overflows
            // int.
            int scaled = cameraShift * counterFx << 12;
            scaled /= cameraX2;
            moveCamera((counterFu * scaled >> 12) * counterFw, (counterFv * scaled >> 12) * counterFw);
            // The sign flips on every call, so the view jitters back and forth around the origin
            // instead of drifting one way.
            counterFw = -counterFw;
            cameraShift -= elapsed;
            if (cameraShift <= 0) {
                // Once the time runs out, the camera snaps straight back to (0,0), so no residual
                // offset is left behind.
                moveCamera(0, 0);
                return;
            }
        }
    }

    /**
     * Translates only by the difference from the previous offset, because ScaledGraphics.translate
     * accumulates. For example, going from (3,0) to (-3,0) translates by -6. cameraX and
     * cameraShift hold the total offset, which setClip and fillRect subtract so their rectangles
     * stay in screen coordinates.
     */
    private static void moveCamera(int newX, int newY) {
        ScaledGraphics.translate(newX - counterFy, newY - counterFz);
        counterFy = newX;
        counterFz = newY;
    }

    /**
     * The play area is 240 wide, from y 54 down to y 289. It lies between the top band (0–54) and
     * the bottom band (289–320) that the HUD fills.
     */
    private static void clipGameArea() {
        SelectionHandler.setClip(0, 54, 240, 235);
    }

    private static void setClip(int x, int y, int w, int h) {
        ScaledGraphics.setClip(x - counterFy, y - counterFz, w, h);
    }

    /**
     * Passes the rectangle, shifted back by the camera offset, on to ScaledGraphics.clipRect.
     */
    private static void fillRect(int x, int y, int w, int h) {
        ScaledGraphics.clipRect(x - counterFy, y - counterFz, w, h);
    }

    /**
     * Puts the camera back at (0,0) first, so the HUD never shakes. It then takes one of three
     * branches: the end screen, a message band while braking, or the normal HUD. After any of them
     * it appends the results list when player.finishState is -1.
     */
    private static void renderFrame2() throws Exception {
        SelectionHandler.moveCamera(0, 0);
        // This bar appears only while ammoCount is below 3276 and config[4] is 0. j runs from 0 to
        // 99 as ammoCount approaches 3276; for example, ammoCount 1638 gives j = 50, which shifts
        // where the stage sprite is drawn.
        if (ammoCount < 3276 && config[4] == 0) {
            if (counterBz < counterBa) {
                SelectionHandler.buttons[3].palette = 0;
                SelectionHandler.measureString(SelectionHandler.wrapText(BitReader.getLongText(94), 3, 160), 3, 120, 150, 17);
            }
            int j = 100 * ammoCount / 3276;
            SelectionHandler.sprites[GameTables.stageRewards[0][1]].paintFrame(renderer, 0, 140 + j, 320, 0);
        }
        if (counterEu2 > 0) {
            activeButton.paintFrame(SelectionHandler.renderer, 20, 120, 160, 0);
        }
        if (compactLayout) {
            SelectionHandler.renderEndScreen();
            SelectionHandler.drawTopButton();
        } else if (braking) {
            SelectionHandler.setClip(0, 0, 240, 320);
            SelectionHandler.renderMessage(BitReader.getTextBytes(counterBv), 292, 17);
            // Setting drawnPeak to 4096 and drawnLimit to 0 makes renderScrollBar's cache check
            // fail, so the gauge is redrawn the next time it runs, unless the bar sits at exactly
            // those values.
            counterBd2 = 4096;
            counterBc2 = 0;
        } else {
            // one HUD group is refreshed per frame, cycling through six groups
            int i = 1 << frameCounter % 6;
            SelectionHandler.setClip(0, 0, 240, 320);
            if (needsRedraw) {
                counterBd2 = 4096;
                counterBc2 = 0;
                // Every group mask includes 0x40, so a full redraw lets all groups draw in this
                // single frame.
                i |= 0x40;
                ScaledGraphics.setColor(clipTop);
                SelectionHandler.clipToView(0, 0, 240, 54);
                ScaledGraphics.setColor(bandColorNeg);
                SelectionHandler.clipToView(0, 289, 240, 31);
                if (gameMode == 0 || gameMode == 1) {
                    SelectionHandler.buttons[3].palette = 0;
                    SelectionHandler.buttons[3].paintFrame(renderer, 134, 132, 15, 0);
                }
                SelectionHandler.drawTopButton();
                // Marks groups as dirty. In modes 2 and 3 the mask is 0x138C8: lap, best score,
                // the clear at bit 0x80, the result panels 0x800–0x2000 and the spinner. Other
                // modes get 0x100F8, which swaps the result panels for position (0x10) and count
                // (0x20).
                counterBy |= gameMode == 3 || gameMode == 2 ? 80072 : 65784;
                if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                    // The bomb gauge (bit 4) is refreshed only in modes 0 and 1.
                    counterBy |= 4;
                }
                // The message line (bit 1) is queued only while cooldown is positive, and never in
                // modes 2 or 3.
                if (cooldown > 0 && gameMode != 3 && gameMode != 2) {
                    counterBy |= 1;
                }
                if ((counterBy & 0x10) != 0) {
                    SelectionHandler.buttons[3].palette = 0;
                    SelectionHandler.drawStringAt("/", 3, 34, 3, 17);
                }
                SelectionHandler.buttons[3].palette = 0;
                // The lap counter's x depends on the mode: 3 and 9 in modes 2 and 3, 60 and 69
                // otherwise. The lap digits drawn later use the same 9 or 69.
                int n = gameMode == 2 || gameMode == 3 ? 3 : 60;
                int n2 = gameMode == 2 || gameMode == 3 ? 9 : 69;
                SelectionHandler.drawTextAt(23, 3, n, 5, 20);
                SelectionHandler.drawStringAt(new StringBuffer().append("/").append(counterEy).toString(), 3, n2, 20, 20);
            }
            SelectionHandler.drawTopButton();
            // Each group clears its own bit only after drawing. A bit whose frame slot has not
            // come up stays set and is drawn on a later frame.
            if (counterBy != 0) {
                ScaledGraphics.setColor(clipTop);
                int j;
                if ((i & 0x42) != 0) {
                    if ((counterBy & 2) != 0) {
                        SelectionHandler.buttons[3].palette = 0;
                        SelectionHandler.buttons[3].paintFrame(renderer, 134, 132, 15, 0);
                        counterBy &= 0xFFFFFFFD;
                    }
                    if ((counterBy & 4) != 0) {
                        // The gauge fill is scaled so a bombCount of 250 gives the full 104
                        // pixels; for example, 125 gives 52. The clip limits the palette-1 copy of
                        // the sprite to that width, and the clip and palette are restored
                        // afterwards.
                        j = 104 * comboCount2 / 250;
                        if (j > 0) {
                            SelectionHandler.setClip(132, 0, j, 54);
                            SelectionHandler.buttons[3].palette = 1;
                            SelectionHandler.buttons[3].paintFrame(renderer, 134, 132, 15, 0);
                            SelectionHandler.setClip(0, 0, 240, 320);
                            SelectionHandler.buttons[3].palette = 0;
                        }
                        counterBy &= 0xFFFFFFFB;
                    }
                }
                if ((counterBy & 8) != 0 && (i & 0x44) != 0) {
                    // The lap number is clamped to the range 1 to totalLaps, so lap 0 shows as 1
                    // and a lap past the end shows as totalLaps.
                    j = Math.min(Math.max(player.lap, 1), counterEy);
                    SelectionHandler.buttons[3].palette = 0;
                    int n = gameMode == 3 || gameMode == 2 ? 9 : 69;
                    SelectionHandler.clipToView(n - 7, 20, 7, 9);
                    SelectionHandler.drawStringAt(new StringBuffer().append("").append(j).toString(), 3, n, 20, 24);
                    counterBy &= 0xFFFFFFF7;
                }
                if (gameMode != 3 && gameMode != 2 && (counterBy & 0x10) != 0 && (i & 0x48) != 0) {
                    SelectionHandler.clipToView(1, 3, 30, 29);
                    // Mode 1 shows activeSlot; the other modes show position + 1, since position
                    // counts from 0.
                    int j2 = gameMode == 1 ? activeSlot : counterEk + 1;
                    Button k = gameMode == 1 ? SelectionHandler.buttons[3] : (counterEk < 3 ? SelectionHandler.buttons[3] : SelectionHandler.buttons[3]);
                    int j3 = gameMode == 1 ? 0 : (counterEk < 3 ? 1 : 0);
                    k.palette = j3;
                    SelectionHandler.buttons[3].paintFrame(renderer, 135 + j2, 1, 3, 0);
                    counterBy &= 0xFFFFFFEF;
                }
                if (gameMode != 3 && gameMode != 2 && (counterBy & 0x20) != 0 && (i & 0x48) != 0) {
                    // Mode 1 ends up printing results[0], since 1 is subtracted here and added
                    // back when drawing; the other modes print activeCount + 1.
                    j = gameMode == 1 ? arrayAq[0] - 1 : activeCount;
                    SelectionHandler.clipToView(39, 3, 12, 9);
                    SelectionHandler.buttons[3].palette = 0;
                    SelectionHandler.drawStringAt(new StringBuffer().append("").append(j + 1).toString(), 3, 39, 3, 20);
                    counterBy &= 0xFFFFFFDF;
                }
                if ((counterBy & 0x40) != 0 && (i & 0x50) != 0) {
                    SelectionHandler.clipToView(168, 0, 70, 12);
                    SelectionHandler.buttons[3].palette = 1;
                    // The best score uses palette 1, and palette 0 is set again right after, so
                    // later text keeps the default colours.
                    SelectionHandler.drawNumber(bestScore, 108, 0, 3, 238, 0, 24);
                    counterBy &= 0xFFFFFFBF;
                    SelectionHandler.buttons[3].palette = 0;
                }
                if ((counterBy & 0x200) != 0) {
                    counterBy &= 0xFFFFFDFF;
                }
                if ((counterBy & 0x400) != 0) {
                    int n = 0;
                    int n3 = 33;
                    SelectionHandler.clipToView(n, n3, 30, 21);
                    counterBy &= 0xFFFFFBFF;
                }
                if ((i & 0x41) != 0) {
                    if ((counterBy & 0x80) != 0) {
                        j = gameMode == 4 || gameMode == 5 ? 0 : 30;
                        int n = gameMode == 4 || gameMode == 5 ? 240 : 210;
                        int n4 = 33;
                        SelectionHandler.clipToView(j, n4, n, 21);
                        counterBy &= 0xFFFFFF7F;
                    }
                    if ((counterBy & 1) != 0) {
                        int n;
                        // Centres the text on x 120 using its measured width. Outside modes 4 and
                        // 5 it is kept at x 30 or more; for example, a 200-pixel string would
                        // start at 20 and is moved to 30.
                        if (counterBv != -1) {
                            String string = BitReader.getLongText(counterBv);
                            SelectionHandler.buttons[3].measure(string, 0, string.length());
                            int n5 = Button.lastWidth;
                            n = 120 - (n5 >> 1);
                            if (gameMode != 4 && gameMode != 5 && n < 30) {
                                n = 30;
                            }
                            // Message 88 is followed by a number. Unless boardReset is set,
                            // displayValue is scaled by 1000/914, so 914 shows as 1000. The text
                            // start moves left by half the number's width so the pair stays
                            // centred, and the number is drawn at n + n5, right after the text.
                            if (counterBv == 88) {
                                int n6 = counterBw;
                                if (!SelectionHandler.boardReset) {
                                    n6 = n6 * 1000 / 914;
                                }
                                SelectionHandler.formatNumber(n6, SelectionHandler.boardReset ? 106 : 107, 0);
                                SelectionHandler.buttons[3].measure(new String(fixedBytesFi, "UTF-8"), counterFj, counterFk);
                                int n7 = Button.lastWidth;
                                n -= n7 >> 1;
                                // The highlight range applies only while numberText is drawn and
                                // is set back to -1 at once, so other text is not highlighted.
                                Button.rangeStart = counterFj;
                                Button.rangeEnd = counterFk;
                                SelectionHandler.showText(fixedBytesFi, 3, n + n5, 38, 20);
                                Button.rangeStart = -1;
                                Button.rangeEnd = -1;
                            }
                            SelectionHandler.drawTextAt(counterBv, 3, n, 38, 20);
                            if (counterBv != 88) {
                                int n8 = Math.min(comboBonus, 3);
                            }
                        }
                        counterBy &= 0xFFFFFFFE;
                    }
                }
                // Result panels are drawn only while player.finishState is not -1.
                if (player.finishState != -1) {
                    int n;
                    if ((counterBy & 0x800) != 0) {
                        if (gameMode == 3) {
                            // Mode 3 caps position at 2 and reads results in forward order. Mode 2
                            // first steps position down by one, so positions 0 and 1 both map to
                            // 0, and 2 maps to 1. It then reads results in reverse (2 - n), the
                            // same order as the list at the end of this method.
                            n = counterEk > 2 ? 2 : counterEk;
                            SelectionHandler.buttons[3].palette = 2;
                            SelectionHandler.drawTextAt(66 + n, 3, 120, 5, 17);
                            SelectionHandler.drawStringAt(SelectionHandler.formatTime(arrayAq[0 + n], 11), 3, 120, 22, 17);
                        } else if (gameMode == 2) {
                            n = counterEk > 0 ? counterEk - 1 : counterEk;
                            n = n > 2 ? 2 : n;
                            SelectionHandler.buttons[3].palette = 2;
                            SelectionHandler.drawTextAt(66 + n, 3, 120, 5, 17);
                            SelectionHandler.drawStringAt(SelectionHandler.formatTime(arrayAq[2 - n], 11), 3, 120, 22, 17);
                        }
                        counterBy &= 0xFFFFF7FF;
                    }
                    // Bits 0x1000 and 0x2000 are not cleared in this method, so these panels are
                    // redrawn every frame while the bits stay set. That is also why messageTimer
                    // counts down once per frame below.
                    if ((counterBy & 0x1000) != 0) {
                        SelectionHandler.buttons[3].palette = 3;
                        if (gameMode == 3) {
                            SelectionHandler.drawTextAt(47, 3, 120, 40, 17);
                            SelectionHandler.buttons[3].palette = 2;
                            SelectionHandler.drawTextAt(69, 3, 235, 40, 24);
                        } else if (gameMode == 2) {
                            SelectionHandler.drawTextAt(48, 3, 120, 40, 17);
                        }
                        SelectionHandler.buttons[3].palette = 3;
                        SelectionHandler.drawStringAt(SelectionHandler.formatTime(counterEl, 11), 3, 120, 58, 17);
                    }
                    if ((counterBy & 0x2000) != 0) {
                        if (gameMode == 3) {
                            if (bonusAccum > 0L) {
                                SelectionHandler.drawStringAt(new StringBuffer().append("+").append(bonusAccum).append(".0 S").toString(), 3, 235, 58, 24);
                            } else {
                                SelectionHandler.drawStringAt("0.0 S", 3, 235, 58, 24);
                            }
                        } else if (gameMode == 2) {
                            if (bombCount > 0) {
                                SelectionHandler.buttons[3].palette = 0;
                                SelectionHandler.drawStringAt(new StringBuffer().append("").append(counterEm2).toString(), 3, 120, 80, 17);
                            }
                            if (SelectionHandler.message != null && counterEp2 > 0) {
                                SelectionHandler.buttons[3].palette = 1;
                                SelectionHandler.drawStringAt(SelectionHandler.message, 3, 120, 120, 17);
                                --counterEp2;
                            }
                        }
                    }
                }
                // Bit 0x60 means the spinner draws on frames where frameCounter % 6 is 5, or on a
                // full redraw.
                if ((counterBy & 0x10000) != 0 && (i & 0x60) != 0) {
                    SelectionHandler.drawSpeedometer();
                    counterBy &= 0xFFFEFFFF;
                }
            }
            // Called on every HUD frame; renderScrollBar's own cached values decide whether
            // anything is actually drawn.
            SelectionHandler.renderScrollBar();
            SelectionHandler.setClip(0, 0, 240, 320);
            // A full gauge (bombCount 250) is redrawn every frame. In game states 47, 48, 49 and
            // 51 it blinks, with palette 0 and 1 swapping every 8 frames through bit 3 of
            // frameCount.
            if ((gameMode == 0 || gameMode == 1) && comboCount2 == 250) {
                if (gameState == 47 || gameState == 48 || gameState == 49 || gameState == 51) {
                    SelectionHandler.buttons[3].palette = (frameCount >> 3 & 1) == 0 ? 0 : 1;
                }
                SelectionHandler.buttons[3].paintFrame(renderer, 134, 132, 15, 0);
            }
            SelectionHandler.buttons[3].palette = 0;
            // animStep counts down by frameDelta, and the panel is shown for as long as the value
            // stays positive.
            if (animStep > 0) {
                animStep -= frameDelta;
                SelectionHandler.drawAnimationText(120, 114);
            }
        }
        // Lists three results in rows at y 70, 85 and 100. Mode 1 shows raw numbers, and mode 2
        // shows times, both in reverse order. Mode 3 shows times in forward order, and other modes
        // show blank values. Mode 4 returns after the header and leaves palette 1 set.
        if (player.finishState == -1) {
            SelectionHandler.buttons[3].palette = 0;
            SelectionHandler.drawTextAt(49, 3, 120, 40, 17);
            int n = 70;
            String string = "";
            if (gameMode == 4) {
                SelectionHandler.buttons[3].palette = 1;
                return;
            }
            for (int j = 0; j < 3; ++j) {
                SelectionHandler.buttons[3].palette = 1;
                SelectionHandler.drawTextAt(66 + j, 3, 110, n, 24);
                if (gameMode == 1) {
                    string = new StringBuffer().append("").append(arrayAq[2 - j]).append(" ").toString();
                } else if (gameMode == 2) {
                    string = SelectionHandler.formatTime(arrayAq[2 - j], 11);
                } else if (gameMode == 3) {
                    string = SelectionHandler.formatTime(arrayAq[0 + j], 11);
                }
                SelectionHandler.drawStringAt(string, 3, 130, n, 20);
                n += 15;
            }
        }
    }

    /**
     * Needs Sprite.checkpoint to be at least 1 and the two checkpoint distances to differ, since
     * their gap is the divisor. The progress between checkpoints maps to 0–512, clamped to 768, on
     * top of 1024. For example, min 1000, max 2000 and distance 1500 give ratio 256, so the angle
     * is 1280.
     */
    private static void updateCameraAngle(int speed) {
        cameraAngle = 1024;
        int minA = SelectionHandler.player.checkpointDistances[Sprite.checkpoint - 1];
        int maxA = SelectionHandler.player.checkpointDistances[Sprite.checkpoint];
        int ratio = 512 * (SelectionHandler.player.distance - minA) / (maxA - minA);
        if (ratio > 768) {
            ratio = 768;
        } else if (ratio < 0) {
            ratio = 0;
        }
        cameraAngle += ratio;
        // Applies only while the player's distance is changing. speed × 5, clamped to 0–4096, acts
        // as a 12-bit blend weight between baseAngle and the computed angle; for example, speed
        // 410 gives 2050, roughly halfway. The angle stays below 2048 here, so the 0x7FF mask
        // leaves it unchanged. frameCount & 0x10 then adds 0 or 16, switching every 16 frames.
        if (SelectionHandler.player.distance != SelectionHandler.player.lastDistance) {
            speed = 5 * speed;
            speed = Math.min(Math.max(speed, 0), 4096);
            cameraAngle = baseAngle + (speed * ((cameraAngle & 0x7FF) - baseAngle) >> 12);
            cameraAngle += frameCount & 0x10;
        }
    }

    /**
     * n3 is the time elapsed since endTimer started counting down from 14336. Up to 2048, black
     * bars grow at the top (up to 40) and bottom (up to 35); for example, n3 = 1024 gives 20 and
     * 17. From 2048 to 3686 a line extends up to 169 pixels and sprite 28 is revealed. After that
     * its frame-1 animation loops.
     */
    private static void renderEndScreen() {
        int n4 = 0;
        int n5 = 0;
        int n = 0;
        int n3 = 14336 - counterEw;
        SelectionHandler.setClip(0, 0, 240, 320);
        int n2;
        int n6;
        if (n3 < 2048) {
            n2 = 40 * n3 / 2048;
            n6 = 35 * n3 / 2048;
        } else {
            n2 = 40;
            n6 = 35;
            if (n3 < 3686) {
                n = 169 * (n3 - 2048) / 1638;
            } else {
                n = 169;
            }
        }
        byte by;
        // The stage reward sprite and text 95 are shown only when config[4] is 1.
        if ((by = config[4]) == 1) {
            SelectionHandler.buttons[3].palette = 0;
            SelectionHandler.measureString(SelectionHandler.wrapText(BitReader.getLongText(95), 3, 160), 3, 120, 60, 17);
            SelectionHandler.sprites[GameTables.stageRewards[by][1]].paintFrame(renderer, 0, -20, 320, 0);
        }
        ScaledGraphics.setColor(0);
        ScaledGraphics.fillRect(0, 0, 240, n2);
        int bottomY = 320 - n6;
        ScaledGraphics.fillRect(0, bottomY, 240, 320);
        SelectionHandler.sprites[28].paintFrame(renderer, 0, 0, n2 - 40, 0);
        ScaledGraphics.setColor(7704471);
        ScaledGraphics.drawLine(240, 20, 240 - n, 20);
        SelectionHandler.buttons[0].palette = 0;
        // The title follows the top bar, moving from y -15 to 25 as n2 grows from 0 to 40. The
        // hint rises from y 338 to 303 as the bottom bar grows.
        int titleY = 25 - (40 - n2);
        SelectionHandler.drawTextAt(70, 0, 120, titleY, 17);
        // Game state 43 hides the hint, just as it hides the message text in renderMessage.
        if (gameState != 43) {
            SelectionHandler.buttons[3].palette = 0;
            int hintY = 303 + (35 - n6);
            SelectionHandler.drawTextAt(72, 3, 120, hintY, 3);
        }
        if (n3 > 2048) {
            if (n3 < 3686) {
                Sprite.drawReveal(sprites[28], 0, 0, 285, n3 - 2048, 3686);
            } else {
                int n9 = SelectionHandler.sprites[28].getAnimLength(1);
                SelectionHandler.sprites[28].paintAnimFrame(renderer, 1, frameCount % n9, 0, 285, 0);
            }
        }
    }

    /**
     * Fills the top and bottom bands with black, then draws the message wrapped to 230 pixels and
     * centred at x 120. Nothing is drawn when the message is null or the state is 43.
     */
    private static void renderMessage(byte[] message, int y, int anchor) {
        ScaledGraphics.setColor(0);
        SelectionHandler.clipToView(0, 0, 240, 54);
        SelectionHandler.clipToView(0, 289, 240, 31);
        if (message != null && gameState != 43) {
            SelectionHandler.showText(SelectionHandler.wrapBytes(message, 3, 230), 3, 120, y, anchor);
        }
        SelectionHandler.drawTopButton();
    }

    /**
     * Redraws only when barPeak or barLimit differ from the values last drawn, and then records
     * them. Values on the 0–4096 scale map to 0–91 pixels through *91 >> 12, plus 21, plus 9 for
     * the slant; for example, barLevel 2048 gives 45 + 30 = 75. The background layer is first
     * restored from the lower of the old and new limits.
     */
    private static void renderScrollBar() {
        int k;
        if (counterBd2 != counterBb || counterBc2 != counterBa) {
            int m = Math.min(counterBc2, counterBa) * 91 >> 12;
            m += 21;
            SelectionHandler.setClip(m, 305, 103, 12);
            SelectionHandler.activeButton.paintFrame(SelectionHandler.renderer, 6, 21, 319, 0);
            m = counterBz * 91 >> 12;
            m += 21;
            m += 9;
            int k2 = counterBa * 91 >> 12;
            k2 += 21;
            k2 += 9;
            k = counterBb * 91 >> 12;
            k += 21;
            k += 9;
            // slanted bar drawn line by line with a vertical gradient
            for (int j = 0; j < 9; ++j) {
                ScaledGraphics.setColor(HudTables.gradientColors[0][j]);
                ScaledGraphics.drawLine(m - j, 306 + j, 121 - j, 306 + j);
                if (counterBz != counterBb) {
                    ScaledGraphics.setColor(HudTables.gradientColors[1][j]);
                    ScaledGraphics.drawLine(k - j, 306 + j, m - j, 306 + j);
                }
                if (counterBz == counterBa) continue;
                ScaledGraphics.setColor(HudTables.gradientColors[2][j]);
                ScaledGraphics.drawLine(k2 - j, 306 + j, m - j, 306 + j);
            }
            counterBd2 = counterBb;
            counterBc2 = counterBa;
        }
    }

/*
 * A GameCanvas that keeps all game and rendering state in static fields: a looping track of
 * segments with per-segment curve, slope and flag bytes, camera values, scrolling background
 * layers and the player, boss, chaser, cannon and obstacle sprites. Each frame, updateGameState
 * advances the sprites by a time step, resolves collisions, recomputes rank and places the camera
 * behind the player. computeTrackSlices then projects ten segments ahead of the camera into the
 * slice arrays, and drawTrack reads them near to far, drawing walls, side areas and road rows
 * while shrinking a clip window so farther slices never overdraw nearer ones. drawSpeedometer
 * paints the bottom status bar.
 */
    /**
     * Returns boxTop so the caller can place its text; a failed string lookup leaves that text
     * null.
     */
    private static int drawMessageBox(
            int lineCount,
            int color,
            int firstTextId,
            int secondTextId) {
        // Each line adds 38 pixels: one line gives 38*2-12 = 64, centred on the 320-pixel screen
        // at (320-64)/2 = 128.
        int boxHeight = 38 * (lineCount + 1) - 12;
        int boxTop = (320 - boxHeight) / 2;
        ScaledGraphics.setColor(color);
        clipToView(0, boxTop - 20, 240, boxHeight + 20);
        int barX;
        int barHeight;
        int barWidth;
        int barY;
        // The compact layout uses a 35-pixel bottom bar starting at row 285 instead of 31 pixels
        // at row 289.
        if (compactLayout) {
            barX = 0;
            barY = 285;
            barWidth = 240;
            barHeight = 35;
        } else {
            barX = 0;
            barY = 289;
            barWidth = 240;
            barHeight = 31;
        }
        clipToView(barX, barY, barWidth, barHeight);
        String firstText = null;
        String secondText = null;
        try {
            if (secondTextId >= 0)
                secondText = BitReader.getString(secondTextId);
            if (firstTextId >= 0)
                firstText = BitReader.getString(firstTextId);
        } catch (Exception ignored) {
        }
        showPromptStyled(firstText, secondText, 0);
        return boxTop;
    }

    private static void drawTopButton() {
        // Registers a 19x16 touch area with id 1 in the bottom-left corner before drawing it.
        TouchRegions.addRegion(0, 304, 19, 16, 1);
        // Frame 15 is drawn while no touch region is current, frame 16 otherwise.
        if (TouchRegions.getCurrentIndex() == -1)
            sprites[47].paintFrame(renderer, 15, 2, 321, 0);
        else
            sprites[47].paintFrame(renderer, 16, 2, 321, 0);
    }

    private static void drawSpeedometer() {
        if (!needsRedraw)
            setClip(148, 294, 70, 24);
        activeButton.paintFrame(renderer, 7, 231, 320, 0);
        if (gameMode == 4)
            activeButton.paintFrame(renderer, 8, 231, 320, 0);
        buttons[0].palette = 0;
        // Text id 25 or 26 is chosen by boardReset.
        drawTextAt(boardReset ? 25 : 26, 0, 184, 313, 20);
        buttons[3].palette = 0;
        // Coins are shown through state 0 of button 3 and the score through state 1, so the state
        // is switched between the two draws.
        drawNumber(scaleValue(player.speed), -1, 0, 3, 182, 307, 24);
        buttons[3].palette = 1;
        drawStringAt((new StringBuffer()).append("").append(Sprite.score).toString(), 3, 207, 302, 24);
        // needle end point on a circle of radius 11 around (201, 317)
        int needleX = 201 + (BitReader.sineTable[cameraAngle & 0x7ff] * 11 >> 12);
        int needleY = 317 + (BitReader.sineTable[512 - cameraAngle & 0x7ff] * 11 >> 12);
        // A black pass from two offset start points, then four red lines from the 2x2 pixel block
        // at the hub, make the needle thicker than one pixel.
        ScaledGraphics.setColor(0);
        ScaledGraphics.drawLine(201, 319, needleX, needleY);
        ScaledGraphics.drawLine(203, 317, needleX, needleY);
        ScaledGraphics.setColor(0x921E00);
        ScaledGraphics.drawLine(201, 317, needleX, needleY);
        ScaledGraphics.drawLine(201, 318, needleX, needleY);
        ScaledGraphics.drawLine(202, 317, needleX, needleY);
        ScaledGraphics.drawLine(202, 318, needleX, needleY);
        baseAngle = cameraAngle;
        // Restores the full-screen clip so later drawing is not confined to the status patch.
        setClip(0, 0, 240, 320);
    }

    /**
     * Fills the slice arrays consumed by drawTrack, so it must run after the camera fields are
     * updated and before drawTrack. Positions are relative to the camera: x across, depth forward,
     * y up.
     */
    private static void computeTrackSlices()
            throws Exception {
        int nextX = 0;
        int nextDepth = 0;
        int nextY = 0;
        int segment = counterCt;
        int curve = counterCr;
        // Slopes are absolute per segment, so the camera pitch cameraAngle2 is subtracted to get
        // the slope as seen from the camera.
        int slope = arrayDn[segment] - cameraAngle2;
        int x = -cameraAngle3;
        int depth = -counterCu;
        int startY = -cameraHeight;
        // Height gained by the player within its own segment: segmentOffset times the
        // quarter-turn-shifted entry of the relative slope, scaled down by 4096.
        int climb = (player.segmentOffset * BitReader.sineTable[512 - (arrayDn[player.segment] - cameraAngle2) & 0x7ff]) >> 12;
        // The camera can sit one segment behind the player; then the camera segment's full
        // 1024-unit length of climb is added too.
        if (player.segment != counterCt)
            climb += (BitReader.sineTable[512 - (arrayDn[counterCt] - cameraAngle2) & 0x7ff] << 10) >> 12;
        int y = startY - (climb + cameraY);
        int roadWidth = cameraX << 1;
        int dirDepth = 0;
        int slice;
        for (slice = 0; slice < 10; slice++) {
            actorCountPerRow[slice] = 0;
            entityTypes[slice] = 0;
            // A 4096 entry advances 4096>>2 = 1024 units per slice, the same segment length that
            // cameraSegmentOffset wraps at.
            int dirX = -BitReader.sineTable[512 - curve & 0x7ff];
            dirDepth = (BitReader.sineTable[curve & 0x7ff] * BitReader.sineTable[slope & 0x7ff]) >> 12;
            int dirY = BitReader.sineTable[512 - slope & 0x7ff];
            arrayDl[slice] = segment;
            arrayDm2[slice] = x;
            arrayDn2[slice] = depth;
            arrayDo[slice] = y;
            arrayDp[slice] = dirX;
            arrayDq[slice] = dirDepth;
            arrayDr[slice] = dirY;
            // Subtracting the half-width turns the centre-line position into the road's left edge,
            // which is what screenX ends up holding.
            int prevX = x - cameraX;
            int prevDepth = depth;
            int prevY = y;
            x += dirX >> 2;
            depth += dirDepth >> 2;
            y += dirY >> 2;
            nextX = x - cameraX;
            nextDepth = depth;
            nextY = y;
            arrayEd[slice] = 0;
            arrayDs[slice] = 0;
            // only slices reaching past the near plane are projected; their near end is clipped to it
            if (nextDepth >= 500) {
                // The near end is moved onto depth 500 by linear interpolation: with prevDepth 300
                // and nextDepth 1300 it moves (500-300)/1000 = 20% of the way toward the far end.
                if (prevDepth < 500) {
                    prevX = prevX + ((nextX - prevX) * (500 - prevDepth)) / (nextDepth - prevDepth);
                    prevY = prevY + ((nextY - prevY) * (500 - prevDepth)) / (nextDepth - prevDepth);
                    prevDepth = 500;
                }
                // Perspective scale in 12-bit fixed point; screen x is centred on column 120 and y
                // is measured up from horizonY.
                int scale = (focalLength << 12) / prevDepth;
                int screenY = horizonY - ((prevY * scale) >> 12);
                int screenX = 120 + ((prevX * scale) >> 12);
                int screenWidth;
                // Widths are clamped to 22..518 because drawTrack picks road image frame
                // (width-22)>>2, so frames run 0 to 124; a 10-pixel road grows to 22 and shifts
                // left by 6 to stay centred.
                if ((screenWidth = (roadWidth * scale) >> 12) < 22) {
                    screenX = screenX + ((screenWidth - 22) >> 1);
                    screenWidth = 22;
                } else if (screenWidth > 518) {
                    int excess = screenWidth - 518;
                    // The cut excess is split by the camera's lateral position across the road
                    // width, so the visible part follows the camera instead of staying centred.
                    screenX += (excess >> 1) + ((excess * cameraAngle3) / (cameraX << 1));
                    screenWidth = 518;
                }
                arrayEb[slice] = screenX;
                arrayEc[slice] = screenY;
                arrayEd[slice] = screenWidth;
                arrayDs[slice] = scale;
            }
            if (++segment >= trackLength)
                segment = 0;
            // The curve accumulates from segment to segment, so each slice turns relative to the
            // previous one.
            curve += arrayDm[segment];
            slope = arrayDn[segment] - cameraAngle2;
        }
        // The loop leaves slice at 10; that entry is cleared first so drawTrack skips slice 9
        // unless the far end below is projected.
        arrayEd[slice] = 0;
        arrayDs[slice] = 0;
        // The far end of the last slice is projected only if it lies past the near plane and the
        // road still heads away from the camera.
        if (nextDepth >= 500 && dirDepth > 0) {
            int scale = (focalLength << 12) / nextDepth;
            int screenY = horizonY - ((nextY * scale) >> 12);
            int screenX = 120 + ((nextX * scale) >> 12);
            int screenWidth = (roadWidth * scale) >> 12;
            arrayDm2[slice] = x;
            arrayDn2[slice] = depth;
            arrayDo[slice] = y;
            if (screenWidth < 22) {
                screenX = screenX + ((screenWidth - 22) >> 1);
                screenWidth = 22;
            }
            arrayEb[slice] = screenX;
            arrayEc[slice] = screenY;
            arrayEd[slice] = screenWidth;
            arrayDs[slice] = scale;
        }
    }

    /**
     * Draws the slices near to far. clipTop is the highest screen row already covered, starting at
     * row 289, and clipLeft..clipRight is the horizontal window still open, so farther slices only
     * fill what nearer ones left. The playfield spans rows 54 to 288.
     */
    private static void drawTrack() {
        int prevTrimLeft = 0;
        int prevTrimRight = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int sideRun = 0;
        int leftSide = 0;
        int rightSide = 0;
        int segment = counterCt;
        counterEa = 289;
        int clipBottom = 289;
        int clipLeft = 0 - counterFy;
        int clipWidth = 240;
        int clipRight = clipLeft + 240;
        ScaledGraphics.setColor(0xff0000);
        // Called before the slice loop, with the colour set to 0xff0000 and clipTop at 289.
        clipGameArea();
        for (int slice = 0; slice < 10; slice++) {
            int leftDrawn = 0;
            int rightDrawn = 0;
            // A slice is drawn only when both its ends were projected; otherwise only the segment
            // counter advances.
            if (arrayEd[slice] != 0 && arrayEd[slice + 1] != 0) {
                arrayDt[slice] = clipBottom;
                arrayDu[slice] = clipLeft;
                arrayDv[slice] = clipWidth;
                int nearX = arrayEb[slice];
                int nearY = arrayEc[slice];
                int nearWidth = arrayEd[slice];
                int farX = arrayEb[slice + 1];
                int farY = arrayEc[slice + 1];
                int farWidth = arrayEd[slice + 1];
                int trimLeft = (dataBuffer[segment] >> 2) & 3;
                int trimRight = (dataBuffer[segment] >> 4) & 3;
                int nearLeft;
                int farLeft;
                int nearSpan;
                int farSpan;
                if (trimLeft > 0 || trimRight > 0) {
                    // When the trimmed lanes cover the whole road, it collapses to a zero-width
                    // line at its centre.
                    if (trimLeft + trimRight >= byteDf) {
                        nearLeft = nearX + (nearWidth >> 1);
                        farLeft = farX + (farWidth >> 1);
                        nearSpan = farSpan = 0;
                    } else {
                        // Example: laneCount 4, trimLeft 1, nearWidth 200 gives 50-pixel lanes, a
                        // left edge 50 pixels in and a 150-pixel span.
                        int nearLane = nearWidth / byteDf;
                        int farLane = farWidth / byteDf;
                        int nearCut = nearLane * trimLeft;
                        int farCut = farLane * trimLeft;
                        nearLeft = nearX + nearCut;
                        nearSpan = nearWidth - (nearCut + nearLane * trimRight);
                        farLeft = farX + farCut;
                        farSpan = farWidth - (farCut + farLane * trimRight);
                    }
                } else {
                    nearLeft = nearX;
                    nearSpan = nearWidth;
                    farLeft = farX;
                    farSpan = farWidth;
                }
                // A change in lane trimming restarts the side run, so wall and side edges are
                // rebuilt from this slice.
                if (trimLeft != prevTrimLeft || trimRight != prevTrimRight)
                    sideRun = 0;
                prevTrimLeft = trimLeft;
                prevTrimRight = trimRight;
                byte flags = dataDk[segment];
                // Slices entirely above row 54 or below row 289 skip drawing but still advance the
                // segment and its flags.
                if (nearY >= 54 && farY <= 289) {
                    int depth;
                    // The fog weight runs 0..256 from fogStart to depth 10240: with fogStart 5120,
                    // depth 7680 gives (2560<<8)/5120 = 128.
                    int fog = (depth = arrayDn2[slice]) > fogStart ? ((depth - fogStart) << 8) / (10240 - fogStart) : 0;
                    if ((flags & 0xc0) == 128) {
                        // Which sides have walls is read only at the start of a run and kept for
                        // its remaining slices.
                        if (sideRun == 0) {
                            leftSide = (flags & 1) != 0 ? 1 : 0;
                            rightSide = (flags & 2) != 0 ? 1 : 0;
                        }
                        int wallTone = (segment & 1) == 0 ? colorEven : colorOdd;
                        ScaledGraphics.setColor(blendColor(counterCu2, wallTone, fog));
                        // Walls fill from row 54 down to the highest row covered so far.
                        int top = counterEa;
                        if (leftSide != 0) {
                            int spanStart;
                            int spanEnd;
                            if (nearLeft < farLeft) {
                                spanStart = nearLeft;
                                spanEnd = farLeft;
                            } else {
                                spanStart = farLeft;
                                spanEnd = nearLeft;
                                if (nearLeft > clipLeft) {
                                    // When the road edge moves left with distance, this slice's
                                    // clip starts at the wall's outer end, hiding what lies behind
                                    // it.
                                    arrayDv[slice] += arrayDu[slice] - spanEnd;
                                    arrayDu[slice] = spanEnd;
                                }
                            }
                            if (spanEnd > clipRight)
                                spanEnd = clipRight;
                            if (spanEnd > clipLeft) {
                                // The first wall slice of a run is extended to the left screen
                                // edge so nothing shows beside it.
                                if (sideRun == 0 || slice == 0)
                                    spanStart = 0 - counterFy;
                                if (spanStart < clipLeft)
                                    spanStart = clipLeft;
                                ScaledGraphics.fillRect(spanStart, 54, spanEnd - (spanStart), top - 54);
                                // Assigns the new clipLeft first and then shrinks the width by how
                                // far the left edge moved, keeping clipRight fixed.
                                clipWidth += clipLeft - (clipLeft = spanEnd);
                            }
                            leftDrawn = 1;
                        }
                        if (rightSide != 0) {
                            int spanEnd = nearLeft + nearSpan;
                            int spanStart;
                            if ((spanStart = farLeft + farSpan) > spanEnd) {
                                int swap = spanEnd;
                                spanEnd = spanStart;
                                spanStart = swap;
                                if (swap < clipRight)
                                    arrayDv[slice] = spanStart - arrayDu[slice];
                            }
                            if (spanStart < clipLeft)
                                spanStart = clipLeft;
                            if (spanStart < clipRight) {
                                if (sideRun == 0 || slice == 0)
                                    spanEnd = 240 - counterFy;
                                if (spanEnd > clipRight)
                                    spanEnd = clipRight;
                                ScaledGraphics.fillRect(spanStart, 54, spanEnd - (spanStart), top - 54);
                                // Everything right of the wall's inner edge is closed off for
                                // farther slices.
                                clipWidth = spanStart - (clipLeft);
                            }
                            rightDrawn = 1;
                        }
                        sideRun = 1;
                    }
                    clipRight = clipLeft + clipWidth;
                    // A far end projected below the near end means the slice faces away, as behind
                    // a crest; only clipBottom is recorded and no ground or road is drawn.
                    if (nearY < farY) {
                        if (nearY < clipBottom)
                            clipBottom = nearY + 1;
                        arrayDt[slice] = clipBottom;
                    } else if (nearY >= farY) {
                        int row = nearY;
                        // Drawing starts at the near row but never at or below rows already
                        // covered, and never below row 288.
                        if (nearY >= counterEa) {
                            row = counterEa - 1;
                        } else if (row >= 289) {
                            row = 288;
                        }
                        if (farY < 54)
                            farY = 54;
                        if (row >= farY && arrayDv[slice] > 0) {
                            int groundTone = (segment & 1) == 0 ? counterCx2 : counterCy2;
                            int groundColor = blendColor(bottomColor, groundTone, fog);
                            if ((flags & 0xc0) == 64) {
                                // The low nibble picks the side colours, the side width and,
                                // through cellBytes bits 0 and 1, which sides are drawn.
                                int sideType = flags & 0xf;
                                int sideTone = cellIndex[sideType][segment & 1];
                                int sideColor = blendColor(counterCu2, sideTone, fog);
                                int sideOffset = arrayDz[sideType];
                                int farScale = arrayDs[slice + 1];
                                if (sideRun == 0) {
                                    leftSide = 0;
                                    rightSide = 0;
                                    byte sideFlags = cellBytes[sideType];
                                    // Side widths scale with the slice like the road: offset times
                                    // the 12-bit scale, shifted down by 12.
                                    int nearOffset = (sideOffset * arrayDs[slice]) >> 12;
                                    if ((sideFlags & 1) != 0) {
                                        leftEdge = nearLeft - nearOffset;
                                        leftSide = 1;
                                    }
                                    if ((sideFlags & 2) != 0) {
                                        rightEdge = nearLeft + nearSpan + nearOffset;
                                        rightSide = 1;
                                    }
                                    sideRun = 1;
                                }
                                int farOffset = (sideOffset * farScale) >> 12;
                                int leftLimit = 0;
                                int newEdge;
                                if (leftSide != 0) {
                                    // Each slice's side edge starts where the previous slice's far
                                    // edge ended, so the side strip stays continuous.
                                    int prevEdge = leftEdge;
                                    newEdge = leftEdge = farLeft - farOffset;
                                    drawClippedSpanLeft(prevEdge, newEdge, nearLeft + 2, farLeft + 2, nearY, farY, clipLeft, groundColor, sideColor);
                                    // The right span receives the left road edge as its limit so
                                    // the two sides do not overlap.
                                    leftLimit = Math.max(nearLeft, farLeft);
                                    leftDrawn = 1;
                                }
                                if (rightSide != 0) {
                                    int prevEdge = rightEdge;
                                    newEdge = rightEdge = farLeft + farSpan + farOffset;
                                    drawClippedSpanRight(prevEdge, newEdge, nearLeft + nearSpan - 2, farLeft + farSpan - 2, nearY, farY, leftLimit, clipRight, groundColor, sideColor);
                                    rightDrawn = 1;
                                }
                            }
                            // Sides without a side area get plain ground from the clip edge to 2
                            // pixels past the road edge.
                            if (leftDrawn == 0) {
                                int fillRight;
                                if ((fillRight = Math.max(nearLeft, farLeft) + 2) > clipRight)
                                    fillRight = clipRight;
                                if (clipLeft < fillRight) {
                                    ScaledGraphics.setColor(groundColor);
                                    ScaledGraphics.fillRect(clipLeft, farY, fillRight - (clipLeft), Math.min(nearY, row + 1) - (farY));
                                }
                            }
                            if (rightDrawn == 0) {
                                int fillLeft;
                                if ((fillLeft = Math.min(nearLeft + nearSpan, farLeft + farSpan) - 2) < clipLeft)
                                    fillLeft = clipLeft;
                                if (clipRight > fillLeft) {
                                    ScaledGraphics.setColor(groundColor);
                                    ScaledGraphics.fillRect(fillLeft, farY, clipRight - (fillLeft), Math.min(nearY, row + 1) - (farY));
                                }
                            }
                            // 16.16 fixed-point steps of road x and width per screen row
                            int xStep = ((farX - nearX) << 16) / ((farY - nearY) - 1);
                            int widthStep = ((farWidth - nearWidth) << 16) / ((farY - nearY) - 1);
                            // Starts the interpolation at the first row actually drawn, which may
                            // be above nearY after clamping.
                            int xFixed = (nearX << 16) + ((row - nearY) * xStep);
                            int widthFixed = (nearWidth << 16) + ((row - nearY) * widthStep);
                            int newTop;
                            if (trimLeft + trimRight < byteDf) {
                                // Even and odd segments use different image sets, striping the
                                // road.
                                Image images[] = frameImages[segment & 1];
                                for (; row >= farY; widthFixed -= widthStep) {
                                    int rowWidth;
                                    // One prebuilt row image per 4 pixels of width: a 62-pixel row
                                    // uses frame (62-22)>>2 = 10.
                                    int frame = (rowWidth = widthFixed >> 16) - 22 >> 2;
                                    int imageWidth = images[frame].getWidth();
                                    // The image is centred on the row, then trimmed lanes are cut
                                    // from both ends of the source.
                                    int imageX = (xFixed >> 16) - (imageWidth - rowWidth >> 1);
                                    int srcX = cellWidths[frame] * trimLeft;
                                    int dstX = imageX + srcX;
                                    int srcWidth = imageWidth - (srcX + cellWidths[frame] * trimRight);
                                    int overLeft;
                                    // The source rectangle is cut to this slice's clip window on
                                    // both sides; rows left with no width are skipped.
                                    if ((overLeft = dstX - arrayDu[slice]) < 0) {
                                        srcWidth += overLeft;
                                        srcX -= overLeft;
                                        dstX = arrayDu[slice];
                                    }
                                    int overRight;
                                    if ((overRight = arrayDu[slice] + arrayDv[slice] - (dstX + srcWidth)) < 0)
                                        srcWidth += overRight;
                                    if (srcWidth > 0)
                                        renderer.drawRegion2(images[frame], srcX, 0, srcWidth, 1, 0, dstX, row, 20);
                                    row--;
                                    xFixed -= xStep;
                                }

                                // The row above the last one drawn becomes the new clipTop, so
                                // farther slices stay above this road.
                                newTop = row + 1;
                            } else {
                                newTop = farY;
                            }
                            counterEa = newTop;
                        }
                    }
                }
                if (++segment >= trackLength)
                    segment = 0;
                // Flag 0x20 ends the current side run after this segment, so the next slice starts
                // new edges.
                if ((flags & 0x20) != 0)
                    sideRun = 0;
            } else if (++segment >= trackLength) {
                segment = 0;
            }
        }
        // Index 10 records the window left open past the last slice.
        arrayDu[10] = clipLeft;
        arrayDv[10] = clipWidth;
    }

    /**
     * Steps the game by time step t, then sets rank, camera and background layers for
     * computeTrackSlices and drawing. Modes 2 and 3 run without boss, cannon or chaser.
     */
    private static void updateGameState(int t)
            throws Exception {
        // set when the curve under the player keeps its direction for the next 8 segments
        flagFf = false;
        // Example: with a curve of 5 under the player and a 0 or a negative curve three segments
        // ahead, the product is at most zero and longCurve stays false.
        if (arrayDm[player.segment] != 0) {
            boolean flag = false;
            for (int ahead = 1; ahead <= 8; ahead++) {
                int curve = arrayDm[(player.segment + ahead) % trackLength];
                if (arrayDm[player.segment] * curve <= 0) {
                    flag = true;
                    break;
                }
            }

            if (!flag)
                flagFf = true;
        }
        player.steer(t);
        player.move(t);
        if (gameMode != 2 && gameMode != 3) {
            boss.driveAi(t);
            boss.move(t);
        }
        if (gameMode != 2 && gameMode != 3) {
            cannon.driveRival(t);
            cannon.move(t);
        }
        if (gameMode != 2 && gameMode != 3) {
            cellEe.driveChaser(t);
            cellEe.move(t);
        }
        cameraRig.follow(t);
        for (int j = 0; j < cellArrayEj.length; j++)
            cellArrayEj[j].animate(t);

        player.collideTrack();
        // Obstacle, cannon and boss collisions are checked only while the player is not crashed.
        if (!player.crashed) {
            for (int k = 0; k < cellArrayEj.length; k++)
                if (cellArrayEj[k].active)
                    cellArrayEj[k].collide();

            if (gameMode != 2 && gameMode != 3 && cannon.active) {
                cannon.collideTrack();
                cannon.collide();
            }
            if (gameMode != 2 && gameMode != 3 && boss.active)
                boss.collide();
        }
        if (gameMode != 2 && gameMode != 3)
            cellEi.updateEffect(t);
        if (gameMode != 2 && gameMode != 3 && !player.crashed && cellEe.active) {
            cellEe.collideTrack();
            cellEe.collide();
        }
        if (!finished)
            if (gameMode == 5) {
                if (!cannon.active) {
                    if (cannon.getRemaining() > 0)
                        counterEk = 1;
                    else
                        counterEk = 0;
                } else {
                    counterEk = 0;
                    if (cannon.gapTo(player) > -100)
                        counterEk++;
                }
            } else if (gameMode == 2) {
                // Mode 2 counts down: rank 3 is lost at timeThresholds[0], rank 2 at [1] and rank
                // 1 at [2]; a streak banked on the finishing frame can pass several at once.
                while (counterEk > 0 && counterEl >= arrayAq[3 - counterEk]) {
                        counterEk--;
                        if (counterBe2 != counterEk)
                            needsRedraw = true;
                        if (counterEk < 0)
                            counterEk = 0;
                    }
            } else if (gameMode == 3) {
                label0:
                {
                    // Mode 3 adds bonusAccum seconds as milliseconds; at or past timeThresholds[2]
                    // the rank is 3, otherwise it is the first index whose threshold is not
                    // exceeded, which the loop always finds because index 2 qualifies.
                    if (counterEl + bonusAccum * 1000L >= arrayAq[2])
                        counterEk = 3;
                    else
                        for (int l = 0; l < 3; l++) {
                            int threshold = arrayAq[0 + l];
                            if (counterEl + bonusAccum * 1000L > threshold)
                                continue;
                            counterEk = l;
                            break label0;
                        }

                }
                if (counterBe2 != counterEk)
                    needsRedraw = true;
            } else {
                // Other modes take the cannon's position, plus 1 while it is active and its gap to
                // the player exceeds -100.
                counterEk = cannon.rank;
                if (cannon.active && cannon.gapTo(player) > -100)
                    counterEk++;
            }
        // shownRank keeps the last rank seen so the dirty bit is only set on a change.
        if (counterBe2 != counterEk) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2)
                counterBy |= 0x10;
            counterBe2 = counterEk;
        }
        horizonY = 190 + (cameraRadius >> 1);
        bonusTimer = 0;
        // Eases cameraY toward the player's height by min(t*5, 4096)/4096 of the gap: t = 100
        // closes 500/4096, about 12%.
        cameraY += (Math.min(Math.max(t * 5, 0), 4096) * (player.height - cameraY)) >> 12;
        counterCt = player.segment;
        // The camera sits 640 + cameraOffset units behind the player; a negative result moves it
        // into the previous segment, so offset 300 with cameraOffset 0 gives -340 and then 684.
        counterCu = player.segmentOffset - (640 + cameraOffset);
        if (counterCu < 0) {
            counterCu += 1024;
            counterCt--;
            if (counterCt < 0)
                counterCt += trackLength;
            // Part of the player's segment curve that lies between the camera and the player,
            // which gives the camera's heading.
            counterCr = -(arrayDm[player.segment] * player.segmentOffset) >> 10;
            cameraAngle3 = player.lateral;
            // The camera's lateral offset is the player's minus the road centre's sideways drift
            // along that part, a full 1024-unit segment plus the player's offset when the camera
            // is one segment back.
            cameraAngle3 -= (BitReader.sineTable[512 - counterCr & 0x7ff] << 10) >> 12;
            cameraAngle3 -= (BitReader.sineTable[512 - (counterCr + arrayDm[player.segment]) & 0x7ff] * player.segmentOffset) >> 12;
        } else {
            counterCr = ((1024 - player.segmentOffset) * arrayDm[player.segment]) >> 10;
            cameraAngle3 = player.lateral - ((BitReader.sineTable[512 - counterCr & 0x7ff] * player.segmentOffset) >> 12);
        }
        if (!boostActive)
            cameraAngle3 += bonusTimer;
        // Camera pitch eases toward the camera segment's slope at three fifths of the height
        // easing rate.
        cameraAngle2 += (Math.min(Math.max(t * 3, 0), 4096) * (arrayDn[counterCt] - cameraAngle2)) >> 12;
        int scroll = counterCy + ((arrayDm[player.segment] * player.segmentOffset) >> 10);
        // The scroll is scaled by the layer, wrapped to 0..2047 and mapped onto 240 columns: a
        // wrapped value of 1024 gives column 120.
        counterCh = (240 * ((scroll << 7) / counterCn2 & 0x7ff)) >> 11;
        counterCk = (240 * ((scroll << 7) / counterCo2 & 0x7ff)) >> 11;
        int rise = counterCz + ((arrayDn[player.segment] * player.segmentOffset) >> 10);
        // Vertical layer offsets combine pitch, divided by the layer scale, with cameraRadius, the
        // same value that lowers horizonY.
        int farPitch = (((BitReader.sineTable[512 - cameraAngle2 & 0x7ff] << 13) / counterCn2) >> 12) + cameraRadius;
        int nearPitch = (((BitReader.sineTable[512 - cameraAngle2 & 0x7ff] << 13) / counterCo2) >> 12) + cameraRadius;
        counterCj = baseX + ((rise << 2) / counterCn2) + farPitch;
        counterCm2 = baseY + ((rise << 2) / counterCo2) + nearPitch;
        updateShake(t);
        updateTimers(t);
        if (gameMode == 5) {
            // Mode 5 reinitialises the player sprite once, on the step its state first becomes 2.
            if (player.state == 2 && player.state != player.previousState)
                initPlayerSprite();
            // Event 15 fires while the cannon is inactive with some remaining and the player is in
            // a segment whose index is a multiple of 50.
            if (!cannon.active && cannon.getRemaining() > 0 && player.segment % 50 == 0)
                triggerEvent(15);
        }
    }

/*
 * Renders a pseudo-3D track view into a 240-pixel-wide game area that runs from y 54 to 289, using
 * static state that other code fills in. drawScene prepares and projects slices 0 to 10, paints
 * the scrolling background layers, files visible actors into per-slice lists through
 * registerSprite and then calls drawTrack2. drawTrack2 paints slices from the farthest (9) to the
 * nearest (0), so nearer geometry covers farther geometry. Projection is screen x = 120 + (world x
 * * scale >> 12) and screen y = horizonY - (height * scale >> 12), where a scale of 4096 means
 * one.
 */
    /*
     * Private operations.
     */

    /**
     * Draws the track.
     */
    private static void drawTrack2() throws Exception {
        int prevX1 = 0;
        int prevX2 = 0;
        int prevScreenY = 0;
        boolean spriteLayerHit = false;
        // A tenth of the x drift between slice 3 and slice 0.
        counterFb = (arrayDm2[3] - arrayDm2[0]) / 10;
        // Far to near, so each slice paints over the ones behind it.
        for (int i = 9;
                 i >= 0; --i) {
            // Clip is reset first because the previous slice narrowed it; then it is intersected
            // with this slice's clip box.
            clipGameArea();
            ScaledGraphics.clipRect(arrayDu[i], 54, arrayDv[i], arrayDt[i] - 54);
            int blockId = arrayDl[i];
            int wx = arrayDm2[i];
            int wz = arrayDn2[i];
            int wy = arrayDo[i];
            int sx = arrayDs[i];
            // fog grows from fogStart up to the far plane
            int fogFactor = (wz > fogStart) ? (wz - fogStart << 8) / (10240 - fogStart) : 0;
            // Segment 0 gets a checkered banner from height 500 to 800 above the slice, plus two
            // posts down to the slice bottom.
            if (blockId == 0 && wz > 500) {
                int z0 = wy + 800;
                int z1 = wy + 500;
                int x0;
                int x1 = (x0 = arrayEb[i]) + arrayEd[i];
                // Example: wy 0 and sx 2048 put the banner top at horizonY - 400 and its bottom at
                // horizonY - 250.
                int y0 = horizonY - (z0 * sx >> 12);
                int y1 = horizonY - (z1 * sx >> 12);
                for (int row = 0; row < 2; ++row) {
                    int colorSelect = row & 1;
                    for (int col = 0; col < 8; ++col) {
                        // colorSelect starts at the row parity and flips every column, so the two
                        // rows of eight cells form a checkerboard of color 0 and 16777215.
                        ScaledGraphics.setColor((colorSelect == 0) ? 0 : 16777215);
                        int colStart = ((x1 - x0) * col >> 3) + x0;
                        int rowStart = ((y1 - y0) * row >> 1) + y0;
                        // The +1 covers the gap that the shift rounding would leave between
                        // neighbouring cells.
                        clipToView(colStart, rowStart, (x1 - x0 >> 3) + 1, (y1 - y0 >> 1) + 1);
                        colorSelect = colorSelect + 1 & 1;
                    }
                }
                ScaledGraphics.setColor(0);
                ScaledGraphics.drawLine(x0, y0, x0, arrayEc[i]);
                ScaledGraphics.drawLine(x1, y0, x1, arrayEc[i]);
            }
            // Drawn before slice 2's own scenery and sprites, so those cover it.
            if (cameraRig.active && i == 2) {
                cameraRig.render();
            }
            byte trackFlags;
            if ((trackFlags = dataDk[blockId]) != 0 && (trackFlags & 0xC0) == 192) {
                int x0;
                int x1;
                int screenY;
                // The nearest slice spans the whole area width, with the ceiling at the area's top
                // edge.
                if (i == 0) {
                    x0 = 0 - counterFy;
                    x1 = 240 - counterFy;
                    screenY = 54;
                } else {
                    x1 = (x0 = arrayEb[i]) + arrayEd[i];
                    screenY = horizonY - ((wy + counterEt) * sx >> 12);
                }
                int screenY2 = screenY;
                // spriteLayerHit is true only when the farther slice drawn just before was also a
                // tunnel, so i + 1 is valid here and the walls join this slice's edges to that
                // slice's edges.
                if (spriteLayerHit) {
                    int midColor;
                    int edgeColor;
                    if ((blockId & 1) == 0) {
                        midColor = counterEm;
                        edgeColor = counterEn;
                    } else {
                        midColor = counterEo;
                        edgeColor = counterEp;
                    }
                    if (fogFactor > 0) {
                        midColor = blendColor(bottomColor, midColor, fogFactor);
                        edgeColor = blendColor(bottomColor, edgeColor, fogFactor);
                    }
                    // Bottom y of the farther slice, the lower end of its wall edges.
                    int nextZ = arrayEc[i + 1];
                    ScaledGraphics.setColor(edgeColor);
                    // The ceiling band between this slice's ceiling line and the farther one's.
                    clipToView(x0, screenY2, x1 - x0, prevScreenY - screenY2);
                    ScaledGraphics.setColor(midColor);
                    int bottomY = arrayEc[i];
                    // Each wall is a quad between this slice's edge and the farther edge, filled
                    // as two triangles.
                    drawTriangle(x0, screenY2, x0, bottomY, prevX1, prevScreenY);
                    drawTriangle(prevX1, prevScreenY, x0, bottomY, prevX1, nextZ);
                    drawTriangle(x1, screenY2, x1, bottomY, prevX2, prevScreenY);
                    drawTriangle(prevX2, prevScreenY, x1, bottomY, prevX2, nextZ);
                }
                prevX1 = x0;
                prevX2 = x1;
                prevScreenY = screenY2;
                spriteLayerHit = true;
                if ((trackFlags & 16) != 0) {
                    // Example: a slice 200 wide with tunnelInset 256 gives pillars 50 wide.
                    int indent = (x1 - x0) * counterEr >> 10;
                    int targetY = arrayEc[i];
                    // Despite its name this is a y value: the lintel top, raised above the ceiling
                    // by the wall height scaled by tunnelRise / tunnelHeight.
                    int targetX2 = screenY2 - (targetY - screenY2) * counterEs / counterEt;
                    int targetColor = counterEq;
                    if (fogFactor > 0) {
                        targetColor = blendColor(bottomColor, targetColor, fogFactor);
                    }
                    ScaledGraphics.setColor(targetColor);
                    int leftClipX = x0;
                    int leftClipY = targetX2;
                    int leftClipW = indent;
                    int leftClipH = targetY - targetX2;
                    // Left pillar, outside the left edge; the next two fills are the right pillar
                    // and the lintel above the opening.
                    clipToView(leftClipX - leftClipW, leftClipY, leftClipW, leftClipH);
                    clipToView(x1, targetX2, indent, targetY - targetX2);
                    clipToView(x0, targetX2, x1 - x0, screenY2 - targetX2);
                    // Slices nearer than the entrance lie outside, so they must not join wall
                    // quads to it.
                    spriteLayerHit = false;
                }
            }
            short sliceTimer;
            // The wz > 500 test also keeps the decor scale division away from tiny depths.
            if ((sliceTimer = itemsB[blockId]) != 0 && wz > 500) {
                // Shapes are never drawn on the nearest slice; the i < 15 test always holds within
                // this loop.
                if ((sliceTimer & '\uf000') == '\u3000' && i != 0 && i < 15) {
                    boolean flipX = (sliceTimer & 2048) != 0;
                    int pixelOff = sliceTimer & 2047;
                    int col = 0;
                    for (int pi = 0; pi < dataDv[pixelOff]; ++pi) {
                        short[] pixCmd = pixelLayers[pixelOff][pi];
                        if (pixCmd[0] == 0) {
                            // Assembles the color from components in elements 3, 2 and 1, low byte
                            // to high.
                            col = pixCmd[3] + (pixCmd[2] << 8) + (pixCmd[1] << 16);
                            if (fogFactor != 0) {
                                col = blendColor(bottomColor, col, fogFactor);
                            }
                        } else if (pixCmd[0] == 1) {
                            int xRight;
                            int xLeft;
                            // Mirroring negates the x offset, so the rectangle's extent is taken
                            // to the left.
                            if (flipX) {
                                xLeft = (xRight = -pixCmd[1] + wx) - pixCmd[3];
                            } else {
                                xRight = (xLeft = pixCmd[1] + wx) + pixCmd[3];
                            }
                            int yBot;
                            int yTop = (yBot = pixCmd[2] + wy) + pixCmd[4];
                            int destX = 120 + (xLeft * sx >> 12);
                            int destX2 = 120 + (xRight * sx >> 12);
                            int destTop = horizonY - (yTop * sx >> 12);
                            int destBottom = horizonY - (yBot * sx >> 12);
                            ScaledGraphics.setColor(col);
                            clipToView(destX, destTop, destX2 - destX, destBottom - destTop);
                        } else if (pixCmd[0] == 2) {
                            // Each vertex may sit on a neighbouring slice: the top two bits of its
                            // height word, shifted on the sign-extended short, give an offset of
                            // -2 to 1, and the low 13 bits give its height. Example: 0x4064 puts
                            // the vertex on slice i + 1 at height 100.
                            int orig1 = i + (pixCmd[2] >> 14);
                            int orig2 = i + (pixCmd[4] >> 14);
                            int orig3 = i + (pixCmd[6] >> 14);
                            // Vertices past slice 9 are dropped; lines below also accept slice 10.
                            if (orig1 < 10 && orig2 < 10 && orig3 < 10) {
                                int sx1s = arrayDs[orig1];
                                int sx2s = arrayDs[orig2];
                                int sx3s = arrayDs[orig3];
                                if (sx1s != 0 && sx2s != 0 && sx3s != 0) {
                                    int wy1 = (pixCmd[2] & 0x1fff) + arrayDo[orig1];
                                    int wy2 = (pixCmd[4] & 0x1fff) + arrayDo[orig2];
                                    int wy3 = (pixCmd[6] & 0x1fff) + arrayDo[orig3];
                                    int x0;
                                    int x1;
                                    int x2;
                                    if (flipX) {
                                        x0 = -pixCmd[1] + arrayDm2[orig1];
                                        x1 = -pixCmd[3] + arrayDm2[orig2];
                                        x2 = -pixCmd[5];
                                    } else {
                                        x0 = pixCmd[1] + arrayDm2[orig1];
                                        x1 = pixCmd[3] + arrayDm2[orig2];
                                        x2 = pixCmd[5];
                                    }
                                    x2 += arrayDm2[orig3];
                                    int sx1Screen = 120 + (x0 * sx1s >> 12);
                                    int sx2Screen = 120 + (x1 * sx2s >> 12);
                                    int sx3Screen = 120 + (x2 * sx3s >> 12);
                                    int y1 = horizonY - (wy1 * sx1s >> 12);
                                    int y2 = horizonY - (wy2 * sx2s >> 12);
                                    int y3 = horizonY - (wy3 * sx3s >> 12);
                                    ScaledGraphics.setColor(col);
                                    drawTriangle(sx1Screen, y1, sx2Screen, y2, sx3Screen, y3);
                                }
                            }
                        } else if (pixCmd[0] == 3) {
                            int orig1 = i + (pixCmd[2] >> 14);
                            int orig2 = i + (pixCmd[4] >> 14);
                            if (orig1 <= 10 && orig2 <= 10) {
                                int sx1s = arrayDs[orig1];
                                int sx2s = arrayDs[orig2];
                                if (sx1s != 0 && sx2s != 0) {
                                    int wy1 = (pixCmd[2] & 0x1fff) + arrayDo[orig1];
                                    int wy2 = (pixCmd[4] & 0x1fff) + arrayDo[orig2];
                                    int x0;
                                    int x1;
                                    if (flipX) {
                                        x0 = -pixCmd[1] + arrayDm2[orig1];
                                        x1 = -pixCmd[3];
                                    } else {
                                        x0 = pixCmd[1] + arrayDm2[orig1];
                                        x1 = pixCmd[3];
                                    }
                                    x1 += arrayDm2[orig2];
                                    int sx1Screen = 120 + (x0 * sx1s >> 12);
                                    int sx2Screen = 120 + (x1 * sx2s >> 12);
                                    int sy1Screen = horizonY - (wy1 * sx1s >> 12);
                                    int sy2Screen = horizonY - (wy2 * sx2s >> 12);
                                    ScaledGraphics.setColor(col);
                                    ScaledGraphics.drawLine(sx1Screen, sy1Screen, sx2Screen, sy2Screen);
                                }
                            }
                        }
                    }
                }
                // Barriers need the next farther slice, so slice 9 draws none.
                if ((sliceTimer & '\uf000') == 8192 && i < 9) {
                    boolean flipSide = (sliceTimer & 2048) != 0;
                    int barrierIndex = sliceTimer & 2047;
                    int leftX = cameraX + counterEe;
                    short width = shortA[barrierIndex];
                    if (flipSide) {
                        // Mirrors the span around x 0 while keeping width as its extent.
                        leftX = -leftX - width;
                    }
                    int rightX = leftX + width;
                    int nearLeftX = 120 + ((wx + leftX) * sx >> 12);
                    int nearRightX = 120 + ((wx + rightX) * sx >> 12);
                    int nearTopY = horizonY - ((wy + shortB[barrierIndex]) * sx >> 12);
                    int nearBottomY = horizonY - (wy * sx >> 12);
                    int nextScale = arrayDs[i + 1];
                    int nextY = arrayDo[i + 1];
                    int farTopY = horizonY - ((nextY + shortB[barrierIndex]) * nextScale >> 12);
                    int farBottomY = horizonY - (nextY * nextScale >> 12);
                    // Front face darkened by frontShade, then fogged like the rest of the slice.
                    int faceColor = blendColor(arrayEj[barrierIndex], 0, counterEf);
                    if (fogFactor != 0) faceColor = blendColor(bottomColor, faceColor, fogFactor);
                    ScaledGraphics.setColor(faceColor);
                    clipToView(nearLeftX, nearTopY, nearRightX - nearLeftX, nearBottomY - nearTopY);
                    int farRightX = 120 + ((arrayDm2[i + 1] + rightX) * nextScale >> 12);
                    int farLeftX = 120 + ((arrayDm2[i + 1] + leftX) * nextScale >> 12);
                    int fillX1, fillY1, fillX2, fillY2, fillX3, fillY3;
                    // If the far right edge lies right of the near one, the right side face is
                    // visible and lit; otherwise the left side face is visible and shaded.
                    if (farRightX > nearRightX) {
                        int sideColor = blendColor(arrayEj[barrierIndex], 16777215, counterEh);
                        if (fogFactor != 0)
                            sideColor = blendColor(bottomColor, sideColor, fogFactor);
                        ScaledGraphics.setColor(sideColor);
                        drawTriangle(nearRightX, nearTopY, farRightX, farTopY, nearRightX, nearBottomY);
                        fillX1 = farRightX;
                        fillY1 = farTopY;
                        fillX3 = nearRightX;
                        fillY3 = nearBottomY;
                        fillX2 = farRightX;
                        fillY2 = farBottomY;
                    } else {
                        int sideColor = blendColor(arrayEj[barrierIndex], 0, counterEg);
                        if (fogFactor != 0)
                            sideColor = blendColor(bottomColor, sideColor, fogFactor);
                        ScaledGraphics.setColor(sideColor);
                        drawTriangle(farLeftX, farTopY, nearLeftX, nearTopY, farLeftX, farBottomY);
                        fillX1 = nearLeftX;
                        fillY1 = nearTopY;
                        fillX3 = farLeftX;
                        fillY3 = farBottomY;
                        fillX2 = nearLeftX;
                        fillY2 = nearBottomY;
                    }
                    // Second triangle completing the side face quad.
                    drawTriangle(fillX1, fillY1, fillX3, fillY3, fillX2, fillY2);
                }
                if ((sliceTimer & '\uf000') == 4096) {
                    boolean flipX = (sliceTimer & 2048) != 0;
                    int blockType = sliceTimer & 2047;
                    short itemX = decorOffsetX[blockType];
                    int itemShapeSlot = cellFlags2[blockType] & 255;
                    int offX = itemX + wx;
                    int offY = arrayDe[itemShapeSlot] + wy;
                    // Example: cameraOffset 0 and wz 1280 give (640 << 12) / 1280 = 2048, half
                    // size; depths up to 640 clamp at 4096, full size.
                    int drawScale = Math.min(4096, (640 + cameraOffset << 12) / wz);
                    int screenX = 120 + (offX * sx >> 12);
                    int screenY = horizonY - (offY * sx >> 12);
                    // Decor sprite images start at index 10; flag 1 mirrors the sprite.
                    drawScaledSprite(10 + itemShapeSlot, drawScale, screenX, screenY, flipX ? 1 : 0);
                }
            }
            // Always true for slices 0 to 9; shadows are drawn first so sprites lie over them.
            if (i <= 12) {
                Sprite[] packedB = buttonGridB[i];
                short numB = entityTypes[i];
                for (int bi = 0; bi < numB; ++bi) {
                    packedB[bi].drawShadow();
                }
                Sprite[] packedA = actorsByRow[i];
                short numA = actorCountPerRow[i];
                for (int ai = 0; ai < numA; ++ai) {
                    packedA[ai].draw();
                }
            }
        }
        // Leaves the clip at the full game area for the HUD and effects drawn next.
        clipGameArea();
    }

    /**
     * Fills a span that is clipped on the left: a rectangle out to the farther extent,
     * a sloped edge and the part left of the edge.
     *
     * @param clipX       the left clip boundary.
     * @param color1      the color for the rectangle out to the farther extent.
     * @param color2      the color for the sloped edge and the part left of it.
     */
    private static void drawClippedSpanLeft(int x1, int x2, int d1, int d2, int yEnd, int yStart, int clipX, int color1, int color2) {
        // (x1, yEnd) and (x2, yStart) are the ends of the sloped edge. A part left of clipX is cut
        // at the edge's crossing. Example: x1 10, x2 30, clipX 20, yStart 100, yEnd 140 give yOut
        // = 100 + 40 * (-10) / (-20) + 1 = 121 and x1 becomes 20.
        int yOut = yEnd;
        int xFill, yFill, xOther;
        if (x2 > x1) {
            if (x1 < clipX) {
                yOut = yStart + (yEnd - yStart) * (clipX - x2) / (x1 - x2) + 1;
                x1 = clipX;
            }
            // The third triangle vertex takes the smaller x at the edge's other y, making a right
            // triangle against the slope.
            xFill = x1;
            yFill = yStart;
            xOther = x2;
        } else {
            if (x2 < clipX) {
                x2 = clipX;
            }
            xFill = x2;
            yFill = yEnd;
            xOther = x1;
        }
        int xOut = xOther;
        int maxDepth;
        // Nothing is drawn when both extents lie at or left of the clip boundary.
        if ((maxDepth = Math.max(d1, d2)) > clipX) {
            if (maxDepth > xOut) {
                ScaledGraphics.setColor(color1);
                ScaledGraphics.fillRect(xFill, yStart, maxDepth - xFill, yEnd - yStart);
            }
            ScaledGraphics.setColor(color2);
            if (xOut > clipX) ScaledGraphics.fillTriangle(x1, yOut, x2, yStart, xFill, yFill);
            // Solid part between the clip boundary and the sloped edge.
            if (xFill > clipX) ScaledGraphics.fillRect(clipX, yStart, xFill - clipX, yEnd - yStart);
        }
    }

    /**
     * Fills a span that is clipped on the right: a rectangle in from the nearer extent,
     * a sloped edge and the part right of the edge.
     *
     * @param clipLeft    the left clip boundary.
     * @param clipX       the right clip boundary.
     * @param color1      the color for the rectangle in from the nearer extent.
     * @param color2      the color for the sloped edge and the part right of it.
     */
    private static void drawClippedSpanRight(int x1, int x2, int d1, int d2, int yEnd, int yStart, int clipLeft, int clipX, int color1, int color2) {
        // Mirror of drawClippedSpanLeft: the part right of clipX is cut at the edge's crossing,
        // and the rectangle is kept right of clipLeft.
        int yOut = yEnd;
        int xFill, xOther, yFill;
        if (x2 < x1) {
            if (x1 > clipX) {
                yOut = yStart + (yEnd - yStart) * (clipX - x2) / (x1 - x2) + 1;
                x1 = clipX;
            }
            xFill = x1;
            xOther = x2;
            yFill = yStart;
        } else {
            if (x2 > clipX) {
                x2 = clipX;
            }
            xFill = x2;
            xOther = x1;
            yFill = yEnd;
        }
        // Holds yFill, the y of the triangle's third vertex.
        int xOut = yFill;
        int minDepth;
        // Nothing is drawn when both extents lie at or right of clipX.
        if ((minDepth = Math.min(d1, d2)) < clipX) {
            if (minDepth < xOther) {
                ScaledGraphics.setColor(color1);
                ScaledGraphics.fillRect(minDepth < clipLeft ? clipLeft : minDepth, yStart, xFill - (minDepth < clipLeft ? clipLeft : minDepth), yEnd - yStart);
            }
            ScaledGraphics.setColor(color2);
            if (xOther < clipX) ScaledGraphics.fillTriangle(x1, yOut, x2, yStart, xFill, xOut);
            if (xFill < clipX) ScaledGraphics.fillRect(xFill, yStart, clipX - xFill, yEnd - yStart);
        }
    }

    /**
     * Draws the background, the track with its sprites and the player's effects.
     */
    private static void drawScene() throws Exception {
        // Scene preparation and slice projection must run before the slice arrays are read below.
        computeTrackSlices();
        clipGameArea();
        drawTrack();
        clipGameArea();
        // Background B is cut off at trackBottom so the track area below is left free.
        int heightB = bgImageB.getHeight();
        int bottomB;
        if ((bottomB = counterCm2 + heightB) > counterEa) {
            heightB = counterEa - counterCm2;
            bottomB = counterEa;
        }
        updateWeather(true);
        // Background layers are only painted when the farthest slice has a visible clip width.
        if (arrayDv[10] > 0) {
            clipGameArea();
            if (counterFz > 0) {
                ScaledGraphics.setColor(clipTop);
                ScaledGraphics.fillRect(0 - counterFy, 54 - counterFz, 240, counterFz);
            } else if (counterFz < 0) {
                ScaledGraphics.setColor(bandColorNeg);
                ScaledGraphics.fillRect(0 - counterFy, 289, 240, -counterFz);
            }
            // Height 235 covers the game area from 54 to 289.
            ScaledGraphics.clipRect(arrayDu[10], 54, arrayDv[10], 235);
            int heightA = bgImageA.getHeight();
            int bottomA;
            if ((bottomA = counterCj + heightA) > counterEa) {
                heightA = counterEa - counterCj;
                bottomA = counterEa;
            }
            if (counterCj > 54) {
                ScaledGraphics.setColor(clipTop);
                ScaledGraphics.fillRect(0 - counterFy, 54, 240, Math.min(counterCj, counterEa) - 54);
            }
            // A gap between the two layers is filled with bandColor; otherwise layer A is
            // shortened to end where B ends.
            if (bottomA < bottomB) {
                ScaledGraphics.setColor(counterCr2);
                clipToView(0 - counterFy, bottomA, 240, bottomB - bottomA);
            } else {
                heightA = bottomB - counterCj;
            }
            if (heightA > 0) {
                // Each layer wraps horizontally in two pieces. Example: scroll 40 draws image
                // columns 0 to 199 at screen x 40 and columns 200 to 239 at screen x 0.
                renderer.drawRegion2(bgImageA, 0, 0, 240 - counterCh, heightA, 0, counterCh - counterFy, counterCj, 0);
                renderer.drawRegion2(bgImageA, 240 - counterCh, 0, counterCh, heightA, 0, -counterFy, counterCj, 0);
            }
            if (heightB > 0) {
                renderer.drawRegion2(bgImageB, 0, 0, 240 - counterCk, heightB, 0, counterCk - counterFy, counterCm2, 0);
                renderer.drawRegion2(bgImageB, 240 - counterCk, 0, counterCk, heightB, 0, -counterFy, counterCm2, 0);
            }
            if (bottomB < counterEa) {
                ScaledGraphics.setColor(counterCs2);
                ScaledGraphics.fillRect(0 - counterFy, bottomB, 240, counterEa - bottomB);
            }
        }
        if (!compactLayout) {
            for (int n = 0; n < cellArrayEj.length; n++) {
                registerSprite(cellArrayEj[n]);
            }
        }
        // Modes 2 and 3 leave out these four sprites.
        if (gameMode != 2 && gameMode != 3) {
            registerSprite(cellEi);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerSprite(boss);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerSprite(cannon);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerSprite(cellEe);
        }
        // Registered last, so at equal depth the player sorts after the others and is drawn on
        // top.
        registerSprite(player);
        // Must run before the rays below, which read the rayShift it sets.
        drawTrack2();
        drawWeather(renderer, true);
        if (!compactLayout && player.effectLevel > 1) {
            clipGameArea();
            fillRect(1, 55, 238, 233);
            for (int n = 0; n < 5; n++) {
                // The table index wraps at 2048 steps per turn, and a quarter-turn shift turns the
                // sine lookup into a cosine.
                int cos = BitReader.sineTable[512 - particles[n][0] & 0x7ff] << 4;
                int sin = BitReader.sineTable[particles[n][0] & 0x7ff] << 4;
                // Rays start 20 units from the centre and end at this length, which shrinks as
                // cameraRadius grows.
                int length = (60 - cameraRadius + particles[n][1]) / 10;
                ScaledGraphics.setColor(particles[n][0] >= 624 && particles[n][0] <= 1416 ? counterDa : counterDb);
                ScaledGraphics.drawLine(120 + (cos * 20 >> 12), 170 + cameraRadius + (sin * 20 >> 12), 120 + counterFb + (cos * length >> 12),
                        170 + cameraRadius + (sin * length >> 12));
            }
            if (player.effectLevel > 2) {
                // Advances every second frame and cycles through eight patterns.
                int patternIndex = frameCount >> 1 & 7;
                int[] pattern = starPatterns[patternIndex];
                for (int n = 0; n < pattern.length; n++) {
                    int base = pattern[n] * 3;
                    // Stars are placed relative to the player's screen position, moved 15 pixels
                    // against the facing direction.
                    int startX = arrayFa[base] + player.screenX - player.facing * 15;
                    int startY = arrayFa[base + 1] + player.screenY;
                    int endY = 289 - arrayFa[base + 2];
                    // project the end point towards the vanishing point (120, 125)
                    int endX = startY == 125 ? startX : 120 - ((120 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
                    ScaledGraphics.setColor(14600869);
                    ScaledGraphics.drawLine(startX, startY, endX, endY);
                }
            }
        }
    }

    /**
     * Adds a sprite to the render lists of its slice if it lies within the visible slices.
     *
     * @param sprite the sprite to add.
     */
    private static void registerSprite(Sprite sprite) {
        if (!sprite.active) {
            return;
        }
        int offset;
        // Wraps around the track end. Example: trackLength 200, first slice segment 198 and sprite
        // segment 3 give -195 + 200 = 5.
        if ((offset = sprite.segment - arrayDl[0]) < 0) {
            offset += trackLength;
        }
        // Slice 9 only takes sprites below depthLimit, and only sprites whose project call
        // succeeds are listed.
        if ((offset < 9 || (offset == 9 && sprite.depth < counterCu)) && sprite.project(offset)) {
            short count = actorCountPerRow[offset];
            Sprite[] list = actorsByRow[offset];
            int insertAt = 0;
            // When the slice list is full the sprite is not listed, but its shadow below is still
            // added.
            if (count < list.length) {
                // keep the list sorted by descending depth
                while (insertAt < count && list[insertAt].depth >= sprite.depth) {
                    ++insertAt;
                }
                // Shifts the shallower sprites up one place to open the insert position; equal
                // depths keep their registration order.
                for (int localOffset = count; localOffset > insertAt; --localOffset) {
                    list[localOffset] = list[localOffset - 1];
                }
                list[insertAt] = sprite;
                actorCountPerRow[offset]++;
            }
            // Only sprite types 0 and 4 cast shadows.
            if (sprite.type == 0 || sprite.type == 4) {
                buttonGridB[offset][entityTypes[offset]] = sprite;
                entityTypes[offset]++;
            }
        }
    }

/*
 * Runs the menus, dialogs and per-race setup of a canvas-based game, with all state held in shared
 * static fields. A menu node table drives navigation, and a history stack lets the player step
 * back. Option screens read polled key states into per-slot selections and repaint only slots
 * marked dirty. Static screen parts are painted once into a back buffer between beginOffscreenDraw
 * and endOffscreenDraw, then blitted every frame under the live widgets. setupLevelData resets the
 * camera, player, opponents and mode-specific values before a race, and the remaining helpers draw
 * panels, soft-key prompts, bars and icons through ScaledGraphics.
 */
    /**
     * Every field a race reads is reset here, so a second race starts clean. Modes 2 and 3 keep
     * the boss, cannon, bonus and platform sprites as they are, skip spawnOpponents and start the
     * player at a different place with a fixed top speed.
     */
    private static void setupLevelData() throws Exception {
        counterFo2 = arrayFm[0];
        if (counterFo2 >= 140) {
            BitReader.random(0, 100);
        }
        resetWeather();
        focalLength = 128;
        cameraHeight = 1220;
        cameraRadius = 0;
        flagAr = false;
        finished = false;
        for (int i = 0; i < 2; i++) {
            cellArrayEj[i].active = false;
        }

        if (gameMode != 2 && gameMode != 3) {
            boss.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            cannon.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            cellEe.active = false;
        }

        cameraRig.active = false;

        if (gameMode != 2 && gameMode != 3) {
            cellEi.active = false;
        }

        player.place(0, trackLength - 1, 1023, 0);
        player.velX = 0;
        player.velZ = 0;
        player.active = true;
        Sprite.eventCount = 0;
        Sprite.eventTarget = -1;
        counterCr = 0;
        cameraAngle2 = 0;
        counterCt = player.trackIndex;
        counterCu = player.trackOffset - 640;
        cameraAngle3 = player.lateralPos;
        bonusTimer = 0;
        counterCy = 0;
        counterCz = 0;

        // The camera starts behind the player, wrapping to the previous segment
        if (counterCu < 0) {
            counterCu += 1024;
            counterCt--;
            if (counterCt < 0) {
                counterCt += trackLength;
            }
        }

        counterCh = 0;
        counterCk = 0;
        horizonY = 190;
        comboCount2 = 0;
        Sprite.scaleFactor = 4096;
        Sprite.depthFactor = 4096;
        // Speed upgrade in 4096 fixed point: base 100 with upgradeLevels[4] = 2048 gives 100 + 50
        // = 150, so speedRatio = 100 * 4096 / 150 = 2730.
        short baseSpeed = animationFrames[config[0]][3];
        int boostedSpeed = baseSpeed + (baseSpeed * arrayAj[4] >> 12);
        counterBt = baseSpeed * 4096 / boostedSpeed;
        counterBs = 1024;
        bestScore = 0;
        counterEr2 = 0;
        counterEs2 = 0;
        ammoCount = 0;
        compactLayout = false;
        cameraAngle3 = player.lateralPos;
        activeLayer = 0;
        counterBv = -1;
        cooldown = 0;

        flagEc = flagDr;
        cameraLag = 16384;
        activeCount = 7;

        // The first three opponents are faster than the rest
        for (int i = 0; i < 7; i++) {
            // The multiply runs before the shift, so a difficulty of 128 gives 30 for the first
            // three and 20 for the rest; both columns start equal.
            Sprite.opponentSpeeds[i][1] = (i < 3 ? 30 : 20) * counterDs >> 7;
            Sprite.opponentSpeeds[i][0] = Sprite.opponentSpeeds[i][1];
        }

        if (gameMode != 2 && gameMode != 3) {
            Sprite.spawnOpponents();
        }
        // Mode 5 races one rival, mode 3 none, mode 2 three, and every other mode uses all seven
        // opponents.
        counterEk = gameMode == 5 ? 1 : (gameMode == 3 ? 0 : gameMode == 2 ? 3 : activeCount);
        initRandomOffsets();
        elapsedMillis = 0;
        for (int i = 0; i < arrayAt.length; i++) {
            arrayAt[i] = 0;
        }
        player.lapIndex = 0;
        Sprite.fadeFrames = 1;

        if (gameMode == 5) {
            counterEw = 20;
        } else if (gameMode == 4) {

            // The 30000 start value is also credited to raceStats[13], which was just zeroed.
            // boostScale is raised here, before targetScale, maxScale and minScale copy it further
            // down.
            bestScore = 30000;
            arrayAt[13] += bestScore;
            counterBs = 4096;

        } else if (gameMode == 3) {

            player.place(0, trackLength - 1, -7168, 0);
            player.topSpeed = 68266;
            bonusAccum = 0;
            player.lapIndex = -1;

        } else if (gameMode == 2) {

            player.place(0, trackLength - 1, -7168, 0);
            player.topSpeed = 68266;
            counterEm2 = 0;
            bombCount = 0;
            message = "";
            counterEp2 = 0;
            player.lapIndex = -1;

        }

        counterEl = 0;
        boostActive = false;
        counterBh = 0;
        animStep = 0;
        animFrameTimer = -1;
        animFrameIndex = -1;
        counterBu = 0;

        for (int i = 0; i < 1; i++) {
            animFrames[i] = 0;
        }

        comboBonus = 0;
        counterBz2 = 0;
        bonusCount2 = 0;
        counterCj = baseX;
        counterCm2 = baseY;
        counterCh = 0;
        counterCk = 0;
        Sprite.resetTraffic();
        activeSlot = 0;
        braking = false;
        counterBy = 0;
        counterBz = counterBs;
        counterBb = counterBs;
        counterBa = counterBs;
        counterBc2 = 0;
        counterBd2 = 4096;
        counterBe2 = counterEk;
        baseAngle = 1024;
        cameraOffset = 0;
        resetShake();
        frameCount = 0;
        cameraBlend = 0;
        cameraY = 0;
        Sprite.effectTimer = 0;
        Sprite.effectCount = 0;
        bossActive = false;
        flagFf = false;

        // Each row is dropped before the array so that no reference to the level data stays
        // behind.
        if (cachedLevelData != null) {
            for (int i = 0; i < cachedLevelData.length; i++) {
                cachedLevelData[i] = null;
            }
            cachedLevelData = null;
        }
    }

    /**
     * Must run before enterMenu or any input handler, since they index these ten-entry arrays
     * without checks.
     */
    private static void initArrays() {
        menuSelection = new int[10];
        dirty2 = new boolean[10];
        menuStack = new int[10];
        menuSelectEnabled = true;
        arrayBg = new int[5];
    }

    /**
     * Resets every slot to row 0 and marks it dirty, so the first draw of the new menu repaints
     * the whole screen. It also clears the back-navigation history.
     */
    private static void enterMenu(int id) {
        for (int i = 0; i < 10; i++) {
            menuSelection[i] = 0;
            dirty2[i] = true;
        }
        menuDepth = 0;
        currentMenu = id;
        menuSelectEnabled = true;
    }

    /**
     * Column 3 + option of the current node's row names the next node, and -1 there means go back.
     * Column 0 of the next node's row is the state to enter. The current node is pushed before the
     * switch so popMenuStack can return to it.
     */
    private static void gotoNextNode(int option) {
        int next;
        if ((next = stageTable[currentMenu][3 + option]) != -1) {
            int target = stageTable[next][0];
            menuStack[menuDepth] = currentMenu;
            setState(target);
            currentMenu = next;
            menuDepth++;
        } else {
            popMenuStack();
        }
    }

    /**
     * Does nothing at depth 0. Otherwise it restores the previous node, re-enables confirm and
     * re-enters that node's state from column 0.
     */
    private static void popMenuStack() {
        if (menuDepth > 0) {
            menuDepth--;
            currentMenu = menuStack[menuDepth];
            menuSelectEnabled = true;
            setState(stageTable[currentMenu][0]);
        }
    }

    /**
     * Returns true only when a confirm key is down, selection is enabled and the slot's row is not
     * negative. Confirm also plays sound 7 on channel 0 if sound is on and the channel is idle;
     * sound errors are ignored. keyA picks whether up clamps at 0 (11/3) or wraps to count - 1
     * (13/5); keyA2 does the same for down (12/9 clamps, 14/7 wraps to 0). Each branch tests both
     * key codes of its pair, whichever one was passed.
     */
    private static boolean handleOptionInput(int index, int count, int keyA, int keyA2, boolean wrap) {
        if (menuSelectEnabled
                && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            BitReader.updateChannel(0);
            if (menuSelection[index] >= 0) {
                if (soundOn) {
                    try {
                        if (!BitReader.isPlaying(0)) {
                            BitReader.playSound(7, 0, 1);
                            return true;
                        }
                        return true;
                    } catch (Exception ignored) {
                        return true;
                    }
                }
                return true;
            }
            return false;
        }
        if ((keyA == 11 || keyA == 3)
                && (keyStates[11] < 0 || keyStates[3] < 0)) {
            if (menuSelection[index] <= 0) {
                menuSelection[index] = 0;
            } else if (menuSelection[index] > 0) {
                menuSelection[index] = menuSelection[index] - 1;
            }
            dirty2[index] = true;
        }
        if ((keyA == 13 || keyA == 5)
                && (keyStates[13] < 0 || keyStates[5] < 0)) {
            // With wrap and count 2, up from row 0 goes to row 1; without wrap the row stays 0,
            // but the slot is still marked dirty.
            if (menuSelection[index] == 0) {
                if (wrap) {
                    menuSelection[index] = count - 1;
                }
            } else {
                menuSelection[index] = menuSelection[index] - 1;
            }
            dirty2[index] = true;
        }
        if ((keyA2 == 12 || keyA2 == 9)
                && (keyStates[12] < 0 || keyStates[9] < 0)) {
            if (menuSelection[index] != count - 1) {
                menuSelection[index] = menuSelection[index] + 1;
            }
            dirty2[index] = true;
        }
        if ((keyA2 == 14 || keyA2 == 7)
                && (keyStates[14] < 0 || keyStates[7] < 0)) {
            if (menuSelection[index] == count - 1) {
                if (wrap) {
                    menuSelection[index] = 0;
                }
            } else {
                menuSelection[index] = menuSelection[index] + 1;
            }
            dirty2[index] = true;
        }
        return false;
    }

    /**
     * Full-screen backdrop: cursorSprite frame 0 with palette 1 at (120, 120), then the footer
     * line unlit.
     */
    private static void drawTitleScreen() {
        ScaledGraphics.setColor(0);
        clipToView(0, 0, 240, 320);
        cursorSprite.palette = 1;
        cursorSprite.paintFrame(renderer, 0, 120, 120, 0);
        drawCopyright(false);
    }

    private static void drawTimerIcon() {
        int frameTotal = menuForeground.getAnimLength(0);
        // Cycles over 60 ticks; ticks past the animation length show frame 0. Example: a 10-frame
        // animation plays once, then holds frame 0 for 50 ticks.
        int frame = frameCount % 60;
        menuForeground.paintAnimFrame(renderer, 0, (frame < frameTotal ? frame : 0), 120, 0, 0);
    }

    /**
     * lit picks palette 1 or 0 of font 1 before the footer line is drawn at (120, 294).
     */
    private static void drawCopyright(boolean lit) {
        buttons[1].palette = (lit ? 1 : 0);
        drawStringAt("\u00a9 2008 NORTHWIND GAMES", 1, 120, 294, 17);
    }

    /**
     * Key 0 flips settingToggle and calls showExtraInfo; key 1 flips boardReset and saves at once.
     * Both act only while a confirm key is down, and the return reports whether a flip happened.
     */
    private static boolean toggleOnKey(int key) throws Exception {
        boolean toggled = false;
        if (key == 0) {
            if (keyStates[15] < 0 || keyStates[18] < 0
                    || keyStates[6] < 0) {
                flagBb = !flagBb;
                showExtraInfo();
                toggled = true;
            }
        } else if (key == 1 && (keyStates[15] < 0
                || keyStates[18] < 0 || keyStates[6] < 0)) {
            boardReset = !boardReset;
            toggled = true;
            saveGame();
        }
        return toggled;
    }

    /**
     * Must be paired with endOffscreenDraw. Between the two calls all ScaledGraphics drawing lands
     * in backBuffer unscaled, and uncache errors are ignored.
     */
    private static void beginOffscreenDraw() {
        bufferGraphics = ScaledGraphics.graphics;
        ScaledGraphics.graphics = backupGraphics;
        ScaledGraphics.scaled = false;
        try {
            ScaledGraphics.uncacheImage(backBuffer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the on-screen Graphics saved by beginOffscreenDraw and clears the saved reference.
     */
    private static void endOffscreenDraw() {
        ScaledGraphics.graphics = bufferGraphics;
        bufferGraphics = null;
        ScaledGraphics.scaled = false;
    }

    private static void drawBackBuffer() {
        renderer.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * w and h are used as end coordinates, not sizes: rows run from y through h, and each line
     * spans x to w. Each channel is blended by t in thousandths. Example: y = 0, h = 10, row 5
     * gives t = 500, halfway between the two colours.
     */
    private static void fillGradientRect(int x, int y, int w, int h, int colorTop, int colorBottom) {
        int final_b_color = (colorTop >> 16) & 0xff;
        int final_g_color = (colorTop >> 8) & 0xff;
        int final_r_color = colorTop & 0xff;
        int dst_b_color = (colorBottom >> 16) & 0xff;
        int dst_g_color = (colorBottom >> 8) & 0xff;
        int dst_r_color = colorBottom & 0xff;
        for (int row = y; row <= h; row++) {
            int t = (1000 * (row - y)) / (h - y);
            int b = ((dst_b_color * t) + (final_b_color * (1000 - t))) / 1000;
            int g = ((dst_g_color * t) + (final_g_color * (1000 - t))) / 1000;
            int r = ((dst_r_color * t) + (final_r_color * (1000 - t))) / 1000;
            int color = 0xff000000 | (b << 16) | (g << 8) | r;
            ScaledGraphics.setColor(color);
            ScaledGraphics.drawLine(x, row, w, row);
        }
    }

    /**
     * Fills from top to bottom edge by passing x + w and y + h - 1 as end coordinates. A dark
     * gradient gets border colour 0; a light one gets its bottom colour as the border.
     */
    private static void drawPanel(int x, int y, int w, int h, boolean flag_a) {
        int lightTop = 16777215;
        int lightBottom = 10006712;
        int darkBottom = 2777194;
        int borderColor;

        if (flag_a) {
            fillGradientRect(x, y, x + w, y + h - 1, 0, darkBottom);
            borderColor = 0;
        } else {
            fillGradientRect(x, y, x + w, y + h - 1, lightTop, lightBottom);
            borderColor = lightBottom;
        }
        ScaledGraphics.setColor(borderColor);
        ScaledGraphics.drawRect(x, y, w, h);
    }

    /**
     * Loads frame set index of the type's sprite only when the cache, that set or its first image
     * is absent. Returns true when a load was started.
     */
    private static boolean ensureSpriteLoaded(int type, int index) {
        Button sprite;
        boolean loaded = false;

        sprite = sprites[stageTable2[type][2]];
        if (sprite.frameCache == null
                || sprite.frameCache[index] == null
                || sprite.frameCache[index][0] == null) {
            sprite.buildCache(index, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    /**
     * Drops the first image of each cached frame set for this type but keeps frameCache itself, so
     * ensureSpriteLoaded reloads on next use. Does nothing if the sprite has no cache.
     */
    private static void clearSpriteFrames(int type) {
        Button sprite;

        sprite = sprites[stageTable2[type][2]];

        if (sprite.frameCache == null) {
            return;
        }

        for (int i = 0; i <= itemLists[type].length; i++) {
            if (sprite.frameCache[i] != null) {
                sprite.frameCache[i][0] = null;
            }
        }
    }

    /**
     * Two-row option screen. The static part is rebuilt in the back buffer only when dirty; the
     * sliders, labels and timer icon are redrawn on top every frame. The title text is string 239
     * in state 34 and string 5 otherwise. Returns true on back (with the row reset to 0) or on
     * confirm.
     */
    private static boolean drawOptionMenu(int index) {

        BitReader.updateChannel(0);

        System.out.println("555555555");

        if (dirty2[index]
                || needsRedraw) {
            // A held left or right key during a repaint puts the cursor back on the first row.
            if (wasExitPending || isLeftHeld) {
                menuSelection[index] = 0;
            }
            needsRedraw = false;
            dirty2[index] = false;
            beginOffscreenDraw();
            setClip(0, 0, 240, 320);
            drawTitleScreen();
            ScaledGraphics.setColor(0);
            ScaledGraphics.fillRect(0, 77, 240, 180);
            String label = wrapText(BitReader.getString(gameState == 34 ? 239 : 5), 3, 220);
            buttons[3].palette = 0;
            measureString(label, 3, 120, 87, 17);
            showMessage(2, 1, 0);
            endOffscreenDraw();
            setClip(0, 0, 240, 320);
            // Cleared again after the nested draws, in case one of them marked this slot dirty.
            dirty2[index] = false;
        }
        drawBackBuffer();
        for (int i = 0; i < 2; i++) {
            // The id 1000 * gameState + row is different for each row in each state.
            drawSlider(147 + 50 * i, 50, menuSelection[index] == i, 1000 * gameState + i);
            buttons[0].palette = (menuSelection[index] == i ? 1 : 0);
            drawTextAt(i == 1 ? 14 : 13, 0, 120, 147 + 50 * i, 3);
        }
        drawTimerIcon();
        if (keyStates[19] < 0) {
            try {
                if (!BitReader.isPlaying(0)) {
                    BitReader.playSound(8, 0, 1);
                }
            } catch (Exception ignored) {
            }
            menuSelection[index] = 0;
            return true;
        }
        // Keys 11 and 12 select the clamping branches, so the wrap flag has no effect with these
        // arguments.
        return handleOptionInput(index, 2, 11, 12, true);
    }

    /**
     * Uses the reward sprite of stage config[4], or type 31 when config[4] is negative. An
     * existing sprite is reused; otherwise one is created and its frames loaded.
     */
    private static void loadCurrentSprite() throws Exception {
        int type;
        type = config[4] >= 0 ? GameTables.stageRewards[config[4]][1] : 31;

        if (sprites != null && sprites[type] != null) {
            currentSprite = sprites[type];
        } else {
            currentSprite = loadButtonAt(type, false, 0, -1);
            currentSprite.buildCache(0, 0, -1, -1);
        }
    }

    /**
     * With no currentSprite loaded, falls back to the reward sprite of config[4], or stage 1 when
     * config[4] is negative. tipText is drawn only after loadSubtitle has set it.
     */
    private static void drawSpriteScreen() {

        setClip(0, 0, 240, 320);

        ScaledGraphics.setColor(14607345);

        clipToView(0, 0, 240, 320);

        if (currentSprite != null) {
            currentSprite.palette = 0;
            currentSprite.paintFrame(renderer, 0, 0, 270, 0);
        } else {
            byte type = config[4] < 0 ? (byte) 1 : config[4];
            int index;
            index = GameTables.stageRewards[type][1];
            sprites[index].palette = 0;
            sprites[index].paintFrame(renderer, 0, 0, 270, 0);
        }
        buttons[0].palette = 0;

        // Draw the subtitle if exists
        if (dataCj != null) {
            measureText(dataCj, 0, 120, 140, 3);
        }
        drawHealthBar(120, 50);

        buttons[2].palette = 1;
    }

    /**
     * Subtracting 90 centres a 180-pixel bar on x. The 181x3 outline surrounds the 2-pixel track,
     * and barLabel sits just above it.
     */
    private static void drawHealthBar(int x, int y) {
        x -= 90;
        y--;
        ScaledGraphics.setColor(0);
        ScaledGraphics.drawRect(x - 1, y - 1, 181, 3);
        ScaledGraphics.setColor(4737096);
        clipToView(x, y, 180, 2);
        buttons[0].palette = 0;
        showText(dataAd, 0, 120, y - 1 - 2, 33);
    }

    // Draw the progress bar
    private static void drawProgressBar(int x, int y, int value, int max) {
        // Fill width scales value into 180 pixels: value 30 of max 120 gives 45 pixels. Nothing is
        // drawn for zero or negative value.
        x -= 90;
        y--;
        if (value > 0) {
            ScaledGraphics.setColor(16747057);
            clipToView(x, y, (value * 180) / max, 2);
        }
    }

    private static void loadSubtitle() {
        dataCj = null;
        buttons[1].palette = 1;
        // Picks a random text id from randomInt(261, 268) and wraps it to 170 pixels in font 2.
        dataCj = wrapBytes(BitReader.getTextBytes(BitReader.random(261, 268)), 2, 170);
    }

    private static void enableMenuToggle() {
        boardReset = true;
    }

    /**
     * Paints the dialog frame from the top down: optional background frames, a black body from 34
     * to bottomY with a diagonal fill, title, optional icon and marker, and an optional experience
     * footer. It ends with the soft-key panel and prompts.
     */
    private static void drawDialog(ScaledGraphics target, String title, int icon, int background,
            int bottomY, String text, String text2, boolean p1, boolean n1) throws Exception {

        if (background >= 0) {
            sprites[33].paintFrame(renderer, background, 120, 320, 2);
            sprites[33].paintFrame(renderer, background, 120, 0, 0);
        }

        ScaledGraphics.setColor(0);
        ScaledGraphics.fillRect(0, 34, 240, bottomY - 34);
        ScaledGraphics.setColor(1585208);
        ScaledGraphics.fillTriangle(0, 34, 0, bottomY, 240, bottomY);
        sprites[33].paintFrame(renderer, 3, 120, bottomY, 0);
        sprites[33].paintFrame(renderer, 1, 120, 0, 0);

        // Draw the title
        buttons[2].palette = 0;
        drawStringAt(title, 2, 140, 18, 3);

        if (icon >= 0) {
            sprites[33].paintFrame(renderer, icon, 17, 21, 0);
        }
        if (p1) {
            sprites[33].paintFrame(renderer, 0, 25, bottomY - 3, 0);
        }
        // Experience bar towards the next rank
        if (n1) {
            sprites[33].paintFrame(renderer, 2, 120, 304, 0);
            // The rank is clamped to 29 so that rankThresholds[rank] stays a next threshold;
            // rankLevel must be at least 1 for the rank - 1 index.
            int rank = counterBe < 30 ? counterBe : 29;
            // Target fill width across 240 pixels: thresholds 100 and 300 with experience 200 give
            // 120.
            int n = 240 * (counterGw - fixedArrayGh[rank - 1])
                    / (fixedArrayGh[rank] - fixedArrayGh[rank - 1]);

            ScaledGraphics.setColor(7639706);
            ScaledGraphics.fillRect(0, 280, 240, 5);
            ScaledGraphics.setColor(0);
            ScaledGraphics.fillRect(1, 281, 238, 3);
            ScaledGraphics.setColor(6610664);
            ScaledGraphics.fillRect(1, 281, barY - 2, 3);
            // The moving sparkle shows only while the drawn fill barY is still short of the target
            // and animation is on.
            if (barY < n && flagGa) {
                int frame = sprites[33].getAnimLength(0);
                sprites[33].paintAnimFrame(renderer, 0, frameCount % frame, barY, 281, 0);
            }
            // Tick marks every 40 pixels, from 40 through 200.
            for (int i = 1; i < 6; i++) {
                ScaledGraphics.setColor(7639706);
                ScaledGraphics.fillRect(i * 40, 281, 1, 3);
            }
            buttons[2].palette = 1;
            drawStringAt(formatMoney(totalScore), 2, 10, 289, 20);
            buttons[1].palette = 0;
            drawStringAt(BitReader.getString(189), 1, 155, 290, 20);

            drawStringAt(String.valueOf(counterBe), 2, 230, 289, 24);
        }

        // Draw message background
        drawPanel(0, 303, 240, 17, true);
        // Draw the message
        showPrompt(text, text2);
    }

    // Message box with one or two choices; returns 0 until a choice is confirmed
    private static int drawTextBox(String s, int up, int iY, int iW, int iH) {
        // Draw the message box
        ScaledGraphics.setColor(16777215);
        ScaledGraphics.fillRect((240 - iW) >> 1, iY, iW, iH);
        ScaledGraphics.setColor(0);
        ScaledGraphics.fillRect(1 + ((240 - iW) >> 1), iY + 1, iW - 2, iH - 2);
        buttons[1].palette = 1;

        // Draw the text
        measureString(s, 1, 120, iY + 10, 17);
        int y = iY + iH - 26;
        int cursorY = y + 0;
        int secondTop = 0;
        int firstTop = 0;
        buttons[1].palette = 1;
        if (up == 0) {
            y += 0;
            cursorY += 0;
            firstTop = y - 2;
            drawTextAt(14, 1, 120, y, 17);
            y += 12;
            secondTop = y - 2;
            drawTextAt(13, 1, 120, y, 17);
            // The cursor drops 12 pixels when frameCounter2 is 2, to sit on the second option.
            cursorY += (frameCounter2 - 1) * 12;
        } else if (up == 1) {
            y += 0;
            cursorY += 0;
            firstTop = secondTop = y - 2;
            drawTextAt(0, 1, 120, y, 17);
        }
        // Draw the cursor
        sprites[47].paintFrame(renderer, 7, 55, cursorY, 0);

        if (keyStates[19] >= 0 && !isPressedInRect(100, secondTop, 40, 12)) {
            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0
                    && !isPressedInRect(100, firstTop, 40, 12)) {
                if (up == 0 && (keyStates[11] < 0 || keyStates[3] < 0)
                        || keyStates[12] < 0 || keyStates[9] < 0) {
                    System.out.println("1111111111ssssssssssss");
                    frameCounter2 = 3 - frameCounter2;
                }
                return 0;
            }
            // Any decision also clears paused.
            paused = false;
            if (up == 1) {
                return 2;
            }
            return frameCounter2;
        }
        paused = false;
        return 2;
    }

    /**
     * Repaints the last prompt pair with the stored style, for screens redrawn without new text.
     */
    private static void redrawMessage() {
        showPromptStyled(primaryMessage, message2, counterHi);
    }

    /**
     * Negative ids mean no label. A second id of exactly 1 sets hideSecondPrompt, so that label is
     * never drawn. Errors while fetching strings are ignored and nothing is drawn.
     */
    private static void showMessage(int firstId, int secondId, int style) {
        try {
            overlayVisible = secondId == 1;
            showPromptStyled(
                    firstId < 0 ? null : BitReader.getString(firstId),
                    secondId < 0 ? null : BitReader.getString(secondId),
                    style
            );
        } catch (Exception ignored) {
        }
    }

    private static void showPrompt(String first, String second) {
        showPromptStyled(first, second, 0);
    }

    /**
     * The strings are stored first so redrawMessage can repeat them. The second (left) label is
     * hidden when nothing is selected or a pointer is active, except in the listed states 25–27,
     * 29–31 and 35–37. The first label goes on the right panel at x 178; the second goes on the
     * left panel, unless hideSecondPrompt is set.
     */
    private static void showPromptStyled(String first, String second, int style) {
        primaryMessage = first;
        message2 = second;
        counterHi = style;
        if ((menuSelection[0] == -1 && menuSelection[1] == -1 && gameState != 22
                || gameState == 22 && menuSelection[2] == -1
                || hasActivePointer())
                && gameState != 26 && gameState != 25 && gameState != 27
                && gameState != 29 && gameState != 30 && gameState != 31
                && gameState != 36 && gameState != 37 && gameState != 35) {
            second = null;
        }
        buttons[0].palette = style;
        if (first != null && first.length() != 0) {
            // Draw the message background
            drawPanel(178, 303, 62, 17, actionFlagA);
            sprites[47].paintFrame(renderer, 4, 240, 320, 0);
            // Draw the message
            drawStringAt(first, 0, 222, 317, 40);
        }
        if (second != null && second.length() != 0 && !overlayVisible) {
            // Draw the message background
            drawPanel(0, 303, 62, 17, actionFlagZ);
            sprites[47].paintFrame(renderer, 5, 0, 320, 0);
            // Draw the message
            drawStringAt(second, 0, 18, 317, 36);
        }
    }

    /**
     * A static arrow uses frame 0 (true) or 2 (false). When animated, it blinks between two frames
     * every 4 ticks of an 8-tick cycle and switches to frame 13 or 14 while its held flag is set.
     * It is drawn 5 pixels above aY.
     */
    private static void drawArrowButton(boolean direction, int aX, int aY, boolean animated) {
        int frame = direction ? 0 : 2;
        if (animated) {
            if (direction) {
                frame = !actionFlagY ? (frameCounter % 8 < 4 ? 0 : 1) : 13;
            } else {
                frame = !actionFlagX ? (frameCounter % 8 < 4 ? 2
                        : 3) : 14;
            }
        }
        sprites[47].paintFrame(renderer, frame, aX, aY - 5, 0);
    }

    /**
     * Frame 12 when music is on, frame 10 when off, from the shared icon sheet sprites[47].
     */
    private static void drawMusicIcon(int iX, int iY) {
        if (flagGv) {
            sprites[47].paintFrame(renderer, 12, iX, iY, 0);
        } else {
            sprites[47].paintFrame(renderer, 10, iX, iY, 0);
        }
    }

    /**
     * Frame 11 when effects are on, frame 9 when off, from the same icon sheet.
     */
    private static void drawSfxIcon(int iX, int iY) {
        if (flagGw) {
            sprites[47].paintFrame(renderer, 11, iX, iY, 0);
        } else {
            sprites[47].paintFrame(renderer, 9, iX, iY, 0);
        }
    }

/*
 * Runs several menu screens on a game canvas: an options list, a statistics summary, a category
 * carousel and an item screen where items can be previewed, equipped or bought. Each screen method
 * is meant to run once per frame. On the frame when resetRequested is set, or when the dirty2 flag
 * for the current menuDepth is set, it paints the static part into the offscreen buffer between
 * beginOffscreenDraw and endOffscreenDraw. Every frame it then blits that buffer with
 * drawBackBuffer and draws blinking or moving overlays on top. Stats compare the equipped choices
 * in cellFlags[config[0]] against the previewed choices in cellRow, and key 19 always leaves a
 * screen through popMenuStack.
 */
    /**
     * Centres a 180-pixel-wide panel at x 30 vertically on centerY and registers the same
     * rectangle as a touch region. For example, centerY 139 with height 38 gives a panel from y
     * 120 to 158.
     */
    private static void drawSlider(int centerY, int height, boolean selected, int regionId) {
        int y = centerY - height / 2;
        drawPanel(30, y, 180, height, selected);
        TouchRegions.addRegion(30, y, 180, height, regionId);
    }

    /**
     * Zeroes every tally first, so repeated calls never accumulate. Values of bestStars outside
     * 0..2 are ignored.
     */
    private static void countItems() {
        for (int i = 0; i < arrayBg.length; i++) {
            arrayBg[i] = 0;
        }
        for (int i = 0; i < bestStars.length; i++) {
            for (int x = 0; x < bestStars[i].length; x++) {
                if (bestStars[i][x] == 0) {
                    arrayBg[0]++;
                } else if (bestStars[i][x] == 1) {
                    arrayBg[1]++;
                } else if (bestStars[i][x] == 2) {
                    arrayBg[2]++;
                }
            }
        }
        for (int i = 0; i < dataGq.length; i++) {
            if (dataGq[i] == 2) {
                arrayBg[3]++;
            }
        }
        for (int i = 0; i < columnFlags.length; i++) {
            if (columnFlags[i] != 0) {
                arrayBg[4]++;
            }
        }
    }

    /**
     * Options list. Entry frames paint the header into the offscreen buffer; every frame draws the
     * sliders, labels and blinking "new" markers, then handles selection and back.
     */
    private static void drawMenuOptions() throws Exception {
        int mode = config[0];
        if (wasExitPending) {
            // Entering the screen always puts the cursor on the first option.
            menuSelection[menuDepth] = 0;
        }
        if (wasExitPending || dirty2[menuDepth]) {
            beginOffscreenDraw();
            if (wasExitPending) {
                // markers for options that hold something new; -1 means none
                for (int x = 0; x < 4; x++) {
                    recordValues[x] = -1;
                }
                // Starts at index 1, so the state of entry 0 never raises the marker.
                for (int x = 1; x < dataGq.length; x++) {
                    if (dataGq[x] == 1) {
                        recordValues[0] = 0;
                        break;
                    }
                }
                for (int x = 0; x < cellStates.length; x++) {
                    for (int i2 = 1; i2 < cellStates[x].length; i2++) {
                        // The break only leaves the inner loop; the outer loop keeps scanning, but
                        // the marker is already set.
                        if (cellStates[x][i2] == 1) {
                            recordValues[1] = 0;
                            break;
                        }
                    }
                }
                for (int x = 0; x < columnFlags.length; x++) {
                    if (columnFlags[x] == 1) {
                        recordValues[2] = 0;
                        break;
                    }
                }
                drawDialog(renderer, BitReader.getString(176) + "\n", 13, 11, 110, BitReader.getString(2), BitReader.getString(1), false, true);
                buttons[2].palette = 0;
                buttons[2].drawString(renderer, inputText, 140, 20, 1);
                // j is the frame of sprites[48], and i is the sprite used for the main picture.
                int j = stageTable2[mode][4];
                int i = stageTable2[mode][2];
                sprites[i].palette = cellFlags[mode][0];
                sprites[i].paintFrame(renderer, 0, 170, 98, 0);
                sprites[48].paintFrame(renderer, j, 45, 60, 0);
                // The attached part is drawn at the main sprite's own offset, so both stay
                // aligned.
                if (stageTable2[mode][5] > 0) {
                    int y = sprites[i].getOffsetY(0, 0);
                    int x = sprites[i].getOffsetX(0, 0);
                    sprites[9].palette = cellFlags[mode][1];
                    sprites[9].paintFrame(renderer, stageTable2[mode][5], 170 + x, 98 + y, 0);
                }
            }
            endOffscreenDraw();
        }
        drawBackBuffer();
        showPrompt(BitReader.getString(2), BitReader.getString(1));
        // Rows start at y 139 and are 38 pixels apart; the marker loop below relies on the same
        // 139 + j*38 layout.
        int y = 139;
        for (int j = 0; j < GameTables.softKeyCodes.length; j++) {
            int tempOp = 1;
            if (menuSelection[menuDepth] == j) {
                tempOp = 0;
            }
            // Touch ids encode screen and row; for example, gameState 12 and option 2 give 12002.
            drawSlider(y, 38, menuSelection[menuDepth] == j, gameState * 1000 + j);
            buttons[2].palette = tempOp;
            drawTextAt(GameTables.softKeyCodes[j], 2, 80, y, 6);
            // Button.lastWidth holds the width of the label just drawn, so a pending marker gets
            // placed 4 pixels past its end. Because the value is then positive, this runs once per
            // entry.
            if (recordValues[j] == 0) {
                recordValues[j] = 80 + Button.lastWidth + 4;
            }
            sprites[33].paintFrame(renderer, GameTables.arrowKeyCodes[j], 60, y + 2, 0);
            y += 38;
        }
        dirty2[menuDepth] = false;
        for (int j = 0; j < GameTables.softKeyCodes.length; j++) {
            // Markers are visible on frames 0–4 of every 10, which makes them blink.
            if ((recordValues[j] > 0) && (((frameCounter % 10) < 5))) {
                sprites[33].paintFrame(renderer, 24, recordValues[j], 139 + (j * 38) - 4, 0);
            }
        }
        // A true result means the current option was confirmed, and its index picks the next node.
        if (handleOptionInput(menuDepth, GameTables.softKeyCodes.length, 11, 12, true)) {
            gotoNextNode(menuSelection[menuDepth]);
        }
        // Before leaving, flag 0 is set through setBits when it is not already set.
        if (keyStates[19] < 0) {
            if (!(BitReader.isPlaying(0))) {
                BitReader.playSound(8, 0, 1);
            }
            popMenuStack();
        }
    }

    /**
     * Summary screen. All drawing happens on the entry frame after countItems refreshes the
     * tallies; later frames only blit and watch for back.
     */
    private static void drawStatsScreen() throws Exception {
        if (wasExitPending) {
            countItems();
            beginOffscreenDraw();
            drawDialog(renderer, BitReader.getString(187), 13, 11, 0, BitReader.getString(2), null, false, true);
            if (inputText != null) {
                buttons[1].palette = 0;
                drawStringAt(inputText, 1, 120, 15 + 30, 17);
            }
            buttons[1].palette = 0;
            drawTextAt(306, 1, 120, 15 + 30 + 30, 17);
            buttons[2].palette = 2;
            // The rank text id is 307 offset by rankIndex.
            drawTextAt(307 + counterBl, 2, 120, 15 + 30 + 30 + 20, 17);
            buttons[1].palette = 0;
            drawStringWrapped(BitReader.getString(190), 1, 135, 260, 20 + 4, false);
            drawStringWrapped(String.valueOf(comboCount) + "%", 1, 135 + 5, 260 + 19 - 20, 20, false);
            int j;
            buttons[0].palette = 0;
            buttons[1].palette = 0;
            int y = 130;
            // Five rows from y 130, each 20 pixels apart. Tally 3 is shown as a count over
            // entryCount and tally 4 as a count over 3, for example "2/3".
            for (j = 0; j < 5; j++) {
                drawStringWrapped(BitReader.getString(HudTables.statTextIds[j]), 1, 135, y, 20 + 4, false);
                String temp = String.valueOf(arrayBg[j]);
                if (j == 3) {
                    temp = temp + "/" + entryCount;
                } else if (j == 4) {
                    temp = temp + "/3";
                }
                drawStringWrapped(temp, 1, 135 + 5, y + 0, 20, false);
                y += 20;
            }
            endOffscreenDraw();
        }

        drawBackBuffer();
        if (keyStates[19] < 0) {
            if (!(BitReader.isPlaying(0))) {
                BitReader.playSound(8, 0, 1);
            }
            popMenuStack();
        }
    }

    /**
     * Item list for selectedCategory with live stat comparison. The cursor moves the preview,
     * confirming equips an owned item or opens a purchase prompt, and back restores the equipped
     * choice.
     */
    private static void drawUpgradeScreen() throws Exception {
        int saveY;
        int y;
        int i;
        int mode = config[0];
        // The list starts at y 201, and each row advances 13 pixels.
        int y77 = 83 + 100 + 18;
        int nm = dataAe[counterHj];
        // In the dirty-or-reset case with gameState 30, drawMap leaves an offscreen draw open; the
        // endOffscreenDraw below closes it under the same condition.
        drawMap(counterHj);
        if (dirty2[menuDepth] || wasExitPending) {
            if (wasExitPending) {
                // The cursor starts on the item equipped in this category.
                menuSelection[menuDepth] = cellFlags[mode][counterHj];
            }
            ScaledGraphics.setColor(0x50F0F8);
            ScaledGraphics.fillRect(28, 195, 186, 62);
            ScaledGraphics.setColor(0);
            ScaledGraphics.fillRect(29, 196, 184, 60);
            // Category 0 lists colour swatches from itemLists, with a light frame behind the
            // cursor row.
            if (counterHj == 0) {
                for (int j = 0; j < itemLists[mode].length; j++) {
                    if (j == menuSelection[menuDepth]) {
                        ScaledGraphics.setColor(0x54D7FF);
                        ScaledGraphics.fillRect(46, y77 - 2, 104, 11);
                    }
                    ScaledGraphics.setColor(itemLists[mode][j]);
                    ScaledGraphics.fillRect(48, y77, 100, 7);
                    y77 += 13;
                }
            } else {
                for (int j = 0; j < nm; j++) {
                    // Text state 1 marks the cursor row, 2 the equipped item and 0 any other item.
                    buttons[0].palette = (menuSelection[menuDepth] == j ? 1 : (cellFlags[mode][counterHj] == j ? 2 : 0));
                    // Item 0 uses text 252; other items show their name plus index, for example
                    // "Name 3".
                    String temp = j == 0 ? BitReader.getString(252) : BitReader.getString(itemNames[counterHj][j]) + " " + j;
                    drawStringAt(temp, 0, 63, y77, 20);
                    // Prices appear only for buyable items. A stored 12 is shown as
                    // formatMoney(12000).
                    if (cellStates[counterHj][j] == 1) {
                        temp = formatMoney(dataAh[counterHj][j][0] * 1000);
                        drawStringAt(temp, 0, 188, y77, 20 + 4);
                    }
                    y77 += 13;
                }
            }
            endOffscreenDraw();
            dirty2[menuDepth] = false;
        }
        drawBackBuffer();
        short[] row = animationFrames[config[0]];
        // Unlike drawMap's entry-only pass, both stat sets are recomputed every frame here, so the
        // numbers follow the cursor immediately.
        computeStats(arrayAk, cellRow);
        computeStats(arrayAj, cellFlags[config[0]]);
        y = 100 + 5;
        for (int j = 0; j < 4; j++) {
            buttons[1].palette = 1;
            saveY = applyStat(row[j], 1 + j, arrayAj);
            y77 = applyStat(row[j], 1 + j, arrayAk);
            drawStatBar(saveY, y77, j, 100 + 2, y);
            if (j == 0) {
                int temp2;
                String type;
                if (boardReset) {
                    temp2 = y77;
                    type = BitReader.getString(18);
                } else {
                    // With boardReset false the first stat is rescaled. For example, 160 gives
                    // 160*1000/1609 = 99 in integer division; otherwise the raw value is shown
                    // with text 18.
                    temp2 = y77 * 1000 / 1609;
                    type = BitReader.getString(19);
                }
                drawStringWrapped(temp2 + " " + type, 1, 135 + 45, y, 20, false);
                if (saveY != y77) {
                    // The changed number is redrawn in state 4 when the preview is higher and in
                    // state 3 when it is lower; stat 2 below uses the opposite mapping.
                    buttons[1].palette = saveY < y77 ? 4 : 3;
                    drawStringWrapped(temp2 + "", 1, 135 + 45, y, 20, false);
                }
            } else if (j == 2) {
                // Stat 2 is stored in tenths, so 57 is printed as "5.7".
                String temp2 = (y77 / 10) + "." + (y77 % 10);
                String type = BitReader.getString(j + 19);
                drawStringWrapped(temp2 + " " + type, 1, 135 + 45, y, 20, false);
                if (saveY != y77) {
                    buttons[1].palette = saveY < y77 ? 3 : 4;
                    drawStringWrapped(temp2, 1, 135 + 45, y, 20, false);
                }
            } else {
                drawStringWrapped(y77 + " " + BitReader.getString(j + 19), 1, 135 + 45, y, 20, false);
                if (saveY != y77) {
                    buttons[1].palette = saveY < y77 ? 4 : 3;
                    drawStringWrapped(y77 + "", 1, 135 + 45, y, 20, false);
                }
            }
            y += 14;
        }
        if (paused) {
            // purchase confirmation for the selected item
            String temp2 = "";
            int textStyle = 1;
            int index = menuSelection[menuDepth];
            // The price is read from the cursor row, which here is never a locked item because the
            // prompt is opened only for buyable items.
            int price = dataAh[counterHj][index][0] * 1000;
            if (cellStates[counterHj][index] == 1) {
                // Text 11 with style 1 is used when the score is too low, and text 6 with style 0
                // plus the price when it is enough.
                if (totalScore < price) {
                    temp2 = BitReader.getString(11);
                } else {
                    temp2 = BitReader.getString(6);
                    textStyle = 0;
                }
            }
            int choice = drawTextBox(temp2, textStyle, 155, 184, 100);
            if (textStyle == 0) {
                buttons[1].palette = 3;
                drawStringWrapped(formatMoney(price), 1, 120, 178, 17, false);
            }
            // A choice of 1 confirms: the item is marked owned, the price moves from totalScore to
            // bonusCount, the game is saved and a full repaint is requested.
            if (choice == 1) {
                try {
                    cellStates[counterHj][index] = 2;
                    totalScore -= price;
                    bonusCount += price;
                    saveGame();
                    dirty2[menuDepth] = true;
                    inputActive = true;
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        } else {
            // Back panel in the bottom-left corner, 62 by 17 pixels. Releasing a touch inside it
            // counts as a selection in the check below.
            drawPanel(0, 303, 62, 17, flagGa);
            sprites[47].paintFrame(renderer, 5, 0, 320, 0);
            drawTextAt(1, 0, 18, 317, 20 + 16);

            for (i = 0; i < nm; i++) {
                y = 201 + (i * 13) + 0;
                drawMusicIcon(192, 204);
                drawSfxIcon(192, 234);
                if (menuSelection[menuDepth] == i) {
                    y77 = 0;
                    // The cursor arrow bobs 2 pixels left on frames 5–9 of every 10.
                    if ((frameCounter % 10) >= 5) {
                        y77 = -2;
                    }
                    sprites[47].paintFrame(renderer, 7, 0 + 32 + y77, y, 0);
                }
                // Lock and "new" icons are drawn only for categories above 1 and items above 0.
                if ((i > 0) && (counterHj > 1)) {
                    if (cellStates[counterHj][i] == 0) {
                        sprites[33].paintFrame(renderer, 20, 44, y - 3, 0);
                    } else if (cellStates[counterHj][i] == 1) {
                        if ((frameCounter % 10) < 5) {
                            sprites[33].paintFrame(renderer, 24, 44, y, 0);
                        }
                    }
                }
                // When the cursor rests on an item that cannot be equipped, the bottom bar is
                // drawn highlighted across the full width and message2 is cleared.
                if (cellStates[counterHj][menuSelection[menuDepth]] == 0) {
                    drawPanel(0, 303, 240, 17, true);
                    message2 = "";
                }
            }
            // Category 0 counts its swatches from itemLists[mode]; the other categories use
            // itemCounts.
            if (handleOptionInput(menuDepth, counterHj == 0 ? itemLists[mode].length : dataAe[counterHj], 11, 12, true)
                    || isReleasedInRect(0, 303, 62, 17)) {
                saveY = menuSelection[menuDepth];
                // Confirming a buyable item outside category 0 opens the prompt. Confirming any
                // item whose state is not 0 equips it, moves to node 0 and saves.
                if ((counterHj != 0) && (saveY > 0) && (cellStates[counterHj][saveY] == 1)) {
                    paused = true;
                    frameCounter2 = 1;
                } else if (cellStates[counterHj][saveY] != 0) {
                    cellFlags[mode][counterHj] = (byte) saveY;
                    gotoNextNode(0);
                    saveGame();
                }
            }
            // Any navigation key copies the cursor into cellRow, so the preview stats follow it.
            if (keyStates[11] < 0 || keyStates[3] < 0 || keyStates[12] < 0 || keyStates[9] < 0) {
                cellRow[counterHj] = (byte) menuSelection[menuDepth];
            }
            if (keyStates[19] < 0) {
                // Backing out discards the preview position by resetting the cursor to the
                // equipped item.
                menuSelection[menuDepth] = cellFlags[mode][counterHj];
                if (!(BitReader.isPlaying(0))) {
                    BitReader.playSound(8, 0, 1);
                }
                popMenuStack();
            }
        }
    }

    /**
     * Category carousel. Its positions run from 0 to categoryIcons.length, where the last position
     * is an extra entry leading to node 1 instead of a category.
     */
    private static void updateSelection() throws Exception {
        if (wasExitPending) {
            // Coming from state 22 starts at the first category; otherwise the cursor returns to
            // the last category opened.
            menuSelection[menuDepth] = previousState == 22 ? 0 : counterHj;
            copyFrameMask(config[0]);
        }
        int mode = config[0];
        drawMap(menuSelection[menuDepth]);
        drawArrowButton(false, 15 + 15 + 10, 165 + 13, true);
        drawArrowButton(true, 200, 165 + 13, true);
        drawPanel(0, 303, 62, 17, flagGa);
        sprites[47].paintFrame(renderer, 5, 0, 320, 0);
        drawTextAt(1, 0, 18, 317, 36);
        if (handleOptionInput(menuDepth, arrayAd.length + 1, 13, 14, true) || isReleasedInRect(0, 303, 62, 17)) {
            if (menuSelection[menuDepth] != arrayAd.length) {
                counterHj = menuSelection[menuDepth];
                gotoNextNode(0);
            } else {
                counterHj = 0;
                gotoNextNode(1);
            }
        }
        // Stepping one way starts the slide from -30. The preview of the category under the cursor
        // and of its neighbour are reset to the equipped choices, wrapping over 9 positions.
        if (keyStates[13] < 0 || keyStates[5] < 0) {
            counterFh = -30;
            if (menuSelection[menuDepth] != arrayAd.length) {
                int m1 = menuSelection[menuDepth];
                int m0 = (m1 + 1) % 9;
                // When the mode's stageTable column 5 is negative, category 1 is stepped over. For
                // example, landing on 1 moves the cursor on to 0.
                if ((stageTable2[mode][5] < 0) && (m1 == 1)) {
                    menuSelection[menuDepth] = (menuSelection[menuDepth] + 9 - 1) % 9;
                    m1 = menuSelection[menuDepth];
                }
                cellRow[m1] = cellFlags[mode][m1];
                cellRow[m0] = cellFlags[mode][m0];
            }
        } else if (keyStates[14] < 0 || keyStates[7] < 0) {
            // Mirror of the branch above: the slide starts from +30 and the neighbour is the
            // previous position.
            counterFh = 30;
            if (menuSelection[menuDepth] != arrayAd.length) {
                int m1 = menuSelection[menuDepth];
                int m0 = (m1 + 9 - 1) % 9;
                if ((stageTable2[mode][5] < 0) && (m1 == 1)) {
                    menuSelection[menuDepth] = (menuSelection[menuDepth] + 1) % 9;
                    m1 = menuSelection[menuDepth];
                }
                cellRow[m1] = cellFlags[mode][m1];
                cellRow[m0] = cellFlags[mode][m0];
            }
        }
        // let the scroll animation settle back to rest
        if (counterFh > 0) {
            // The slide shrinks by 3 pixels a frame and is clamped at 0, so ±30 settles in 10
            // frames.
            counterFh = counterFh - 3;
            if (counterFh < 0) {
                counterFh = 0;
            }
        } else if (counterFh < 0) {
            counterFh = counterFh + 3;
            if (counterFh > 0) {
                counterFh = 0;
            }
        }
        if (keyStates[19] < 0) {
            if (!(BitReader.isPlaying(0))) {
                BitReader.playSound(8, 0, 1);
            }
            popMenuStack();
        }
    }

    /**
     * Draws the upper panel, the previewed picture and the carousel strip that starts at
     * centerIndex. In gameState 29 it also fills in the stat numbers and clears the dirty flag.
     */
    private static void drawMap(int centerIndex) throws Exception {
        int mode = config[0];
        int saveY;
        int y77;
        int i;
        int j;
        int m0;
        int m1;
        int x;
        int y;
        // The header, picture and stat labels are repainted only on entry or after forceRedraw;
        // scrollOffset is reset at the same time.
        if (wasExitPending || inputActive) {
            beginOffscreenDraw();
            counterFh = 0;
            drawDialog(renderer, BitReader.getString(182), 14, 11, 160, BitReader.getString(2), BitReader.getString(1), false, true);
            ScaledGraphics.setColor(0);
            ScaledGraphics.fillRect(0, 35, 240, 125);
            sprites[32].paintFrame(renderer, 1, 120, 35, 0);
            j = stageTable2[mode][4];
            sprites[48].paintFrame(renderer, j, 45, 50, 0);
            short[] row = animationFrames[config[0]];
            computeStats(arrayAk, cellRow);
            computeStats(arrayAj, cellFlags[config[0]]);
            y = 100 + 5;
            for (j = 0; j < 4; j++) {
                buttons[1].palette = 1;
                drawStringWrapped(HudTables.statLabels[j], 1, 100, y, 20 + 4, false);
                sprites[33].paintFrame(renderer, 21, 102, y, 0);
                // Stat values are drawn here only in gameState 29; the other screen draws them
                // itself each frame.
                if (gameState == 29) {
                    saveY = applyStat(row[j], 1 + j, arrayAj);
                    y77 = applyStat(row[j], 1 + j, arrayAk);
                    drawStatBar(saveY, y77, j, 100 + 2, y);
                    if (j == 0) {
                        int temp2;
                        String type;
                        if (boardReset) {
                            temp2 = y77;
                            type = BitReader.getString(18);
                        } else {
                            temp2 = y77 * 1000 / 1609;
                            type = BitReader.getString(19);
                        }
                        drawStringWrapped(temp2 + " " + type, 1, 135 + 45, y, 20, false);
                        if (saveY != y77) {
                            buttons[1].palette = saveY < y77 ? 4 : 3;
                            drawStringWrapped(temp2 + "", 1, 135 + 45, y, 20, false);
                        }
                    } else if (j == 2) {
                        String temp2 = (y77 / 10) + "." + (y77 % 10);
                        String type = BitReader.getString(j + 19);
                        drawStringWrapped(temp2 + " " + type, 1, 135 + 45, y, 20, false);
                        if (saveY != y77) {
                            buttons[1].palette = saveY < y77 ? 3 : 4;
                            drawStringWrapped(temp2, 1, 135 + 45, y, 20, false);
                        }
                    } else {
                        drawStringWrapped(y77 + " " + BitReader.getString(j + 19), 1, 135 + 45, y, 20, false);
                        if (saveY != y77) {
                            buttons[1].palette = saveY < y77 ? 4 : 3;
                            drawStringWrapped(y77 + "", 1, 135 + 45, y, 20, false);
                        }
                    }
                }
                y += 14;
            }
            endOffscreenDraw();
        }

        // The previewed picture uses cellRow, not cellFlags, so it shows the item under the cursor
        // rather than the equipped one.
        if (((dirty2[menuDepth] && (gameState == 30)) || wasExitPending)) {
            beginOffscreenDraw();
            j = stageTable2[mode][2];
            sprites[j].palette = cellRow[0];
            sprites[j].paintFrame(renderer, 0, 140, 93, 0);
            if (stageTable2[mode][5] > 0) {
                y = sprites[j].getOffsetY(0, 0);
                x = sprites[j].getOffsetX(0, 0);
                sprites[9].palette = cellRow[1];
                sprites[9].paintFrame(renderer, stageTable2[mode][5], 140 + x, 93 + y, 0);
            }
            endOffscreenDraw();
        }
        // This begin is deliberately left open for the caller to close after adding its list.
        if ((gameState == 30) && (dirty2[menuDepth] || wasExitPending)) {
            beginOffscreenDraw();
        } else {
            drawBackBuffer();
        }
        if ((gameState != 30) || wasExitPending || inputActive) {
            // m1 counts all carousel positions, including the extra last entry.
            m1 = arrayAd.length + 1;
            x = 60 + counterFh;
            m0 = centerIndex;
            // five category icons starting at the selected one, wrapping around
            for (j = centerIndex; j < m0 + 5; j++) {
                // Wraps j into 0..m1-1. When category 1 is skipped, m0 grows so that five icons
                // are still drawn; for example, centerIndex 0 then draws positions 0, 2, 3, 4 and
                // 5.
                i = (m1 + j) % m1;
                if ((stageTable2[mode][5] < 0) && (i == 1)) {
                    m0++;
                } else {
                    if (i == m1 - 1) {
                        sprites[49].palette = 0;
                        sprites[49].paintFrame(renderer, 18, x, 167, 0);
                    } else {
                        int temp = arrayAd[i];
                        // Only the icon at centerIndex, and only once the slide has settled, gets
                        // the highlighted state 0.
                        if (centerIndex == i && counterFh == 0) {
                            saveY = 0;
                        } else {
                            saveY = 1;
                        }
                        sprites[49].palette = saveY;
                        sprites[49].paintFrame(renderer, temp, x, 167, 0);
                        // A blinking "new" mark appears on categories above 1 that have any
                        // buyable item, and only in gameState 29.
                        if (i > 1) {
                            for (int k = 1; k < cellStates[i].length; k++) {
                                if (cellStates[i][k] == 1 && (frameCounter % 10) < 5 && gameState == 29) {
                                    sprites[33].paintFrame(renderer, 24, x + 2, 164, 0);
                                    break;
                                }
                            }
                        }
                    }
                    x += 30;
                }
            }
            // The clip ends at y 280, so sprite 29 drawn at y 280 is cut at that line; the full
            // 320-pixel clip is restored right after.
            ScaledGraphics.setClip(0, 0, 240, 280);
            sprites[29].palette = 0;
            sprites[29].paintFrame(renderer, 0, 153, 280, 0);
            ScaledGraphics.setClip(0, 0, 240, 320);
            buttons[2].palette = 1;

            // The extra entry shows text 188. A category shows its name, and for categories other
            // than 0 also the equipped item's name, followed by its index when that index is above
            // 0.
            if (centerIndex != m1 - 1) {
                drawStringAt(BitReader.getString(arrayAc[centerIndex]), 2, 8, 210, 20);
                if (centerIndex != 0) {
                    buttons[1].palette = 0;
                    drawStringWrapped(BitReader.getString(itemNames[centerIndex][cellFlags[mode][centerIndex]]), 1, 8, 245, 20, false);
                    if (cellFlags[mode][centerIndex] > 0) {
                        drawStringWrapped(" " + cellFlags[mode][centerIndex], 1, 8 + Button.lastWidth, 245, 20, false);
                    }
                }
            } else {
                drawTextAt(188, 2, 8, 210, 20);
            }
        }
        // forceRedraw is consumed on every call, so one request triggers at most one repaint.
        inputActive = false;
        if (gameState == 29) {
            dirty2[menuDepth] = false;
        }
    }

    // bar comparing the current and the previewed value of one stat
    private static void drawStatBar(int current, int preview, int stat, int x, int y) {
        short[] row = animationFrames[config[0]];
        // The full bar length stands for the base stat raised by the bonus percentage. For
        // example, base 200 with level 2 and rate 10 gives 200*120/100 = 240, so a value of 120
        // fills 32 of the 64 pixels.
        int temp = row[stat] * (100 + arrayFh[stat + 1] * bonusRates[stat + 1]) / 100;
        int m1 = 64;
        int color;
        int x0, x1;

        if (current < preview) {
            // The segment between the two values is green (0xC800) for a rise and red for a fall,
            // reversed for stat 2.
            color = stat == 2 ? 0xff0000 : 0xC800;
            x0 = m1 * current / temp;
            x1 = m1 * preview / temp;
        } else {
            color = stat == 2 ? 0xC800 : 0xff0000;
            x0 = m1 * preview / temp;
            x1 = m1 * current / temp;
        }
        x0 += x;
        x1 += x;
        m1 += x;
        // Five rows, each shifted one pixel left of the row above (offset 5 down to 1), give the
        // bar a slanted edge. The part beyond the larger value is filled light grey.
        for (int k = 1; k < 6; k++) {
            if (x1 < m1) {
                ScaledGraphics.setColor(0xf0f0f0);
                ScaledGraphics.drawLine(x1 + (6 - k) - 0, y + k - 0, m1 + (6 - k) - 0, y + k - 0);
            }
            if (x0 < x1) {
                ScaledGraphics.setColor(color);
                ScaledGraphics.drawLine(x0 + (6 - k) - 0, y + k - 0, x1 + (6 - k) - 0, y + k - 0);
            }
        }
    }

/*
 * Draws and runs the input for several menu screens of a game canvas: a scrolling main menu, a
 * stage picker, a slot picker within a stage, a tier shop, a unit picker with purchase and colour
 * variants, and a reward item picker. Every screen reads and writes the same static state:
 * menuSelection and dirty2 indexed by menuIndex, the config bytes, the ownership tables bankData,
 * unitStates and columnFlags, and totalScore. Most screens redraw their static part into an
 * offscreen buffer only when initPending or a dirty2 flag is set, between beginOffscreenDraw and
 * endOffscreenDraw, and call drawBackBuffer every frame before drawing the live parts.
 * Confirming a choice writes it into config and calls gotoNextNode. Key state 19 being negative
 * plays sound 8 and calls popMenuStack.
 */
	/**
	 * Slot picker for the stage in config[1]. On entry the selection is 4 when arriving from state
	 * 33 and 0 otherwise. While paused, a text box is drawn in place of input handling.
	 */
	private static void drawLevelSelect() throws Exception
	{
		if(wasExitPending)
		{
			if(previousState == 33)
				menuSelection[menuDepth] = 4;
			else
			{
				menuSelection[menuDepth] = 0;
			}
		}
		drawEventDetail(menuSelection[menuDepth]);
		drawArrowButton(false, 42, 112, true);
		drawArrowButton(true, 198, 112, true);
		int unit = fixedArrayGo[config[1]];
		
		short width;
		int selectedUnit;
		if(paused)
		{
			// metrics[2] of buttons[1] sets the spacing. For example, with textHeight 30 and
			// spacing 10, the second description is drawn at y 170 and the unit description at y
			// 150.
			width = (short)buttons[1].glyphMetrics[2];
			int y = 110;
			drawTextBox(BitReader.getString(3), 1, 70, 200, 150);
			buttons[1].palette = 1;
			String text = wrapText(BitReader.getLongText(9), 1, 200); 
			int textHeight = measureString(text, 1, 120, y, 17);
			text = wrapText(BitReader.getLongText(10), 1, 200);
			measureString(text, 1, 120, (y + textHeight) + (width * 3), 17);
			y = (y + textHeight) + width;
			text = wrapText(BitReader.getLongText(stageTable2[ unit ][ 3 ]), 1, 200);
			buttons[1].palette = 3;
			drawStringAt(text, 1, 120, y, 17);
		}else
		{
			// A confirm only counts when the slot's bankData entry is nonzero.
			if(handleOptionInput(menuDepth, eventSlots[config[1]].length, 13, 14, true) && bankData[config[1]][menuSelection[menuDepth]] != 0)
			{
				selectedUnit = config[0];
				
				// Slot 4 opens the paused dialog when the chosen unit (config[0]) differs from the
				// stage's unit; every other confirm records the slot in config[2].
				if(selectedUnit != unit && menuSelection[menuDepth] == 4)
				{
					paused = true;
					frameCounter2 = 1;
				}else
				{
					config[2] = (byte)menuSelection[menuDepth];
					// Slots whose first eventSlots value is 5 go to node 1, all others to node 0;
					// the slot is then marked 2 in bankData.
					gotoNextNode((eventSlots[config[1]][menuSelection[menuDepth]][0] == 5 ? 1 : 0));
					bankData[config[1]][config[2]] = 2;
				}
			}
			if(keyStates[19] < 0)
			{
				if(!BitReader.isPlaying(0))
					BitReader.playSound(8, 0, 1);
				popMenuStack();
			}
		}
	}

	/**
	 * Reward item picker. The offscreen part is rebuilt only on entry or when dirty2 is set. On
	 * entry the selection is restored from config[4], or set to 0 when config[4] is negative.
	 */
	private static void drawItemScreen() throws Exception
	{
		if(wasExitPending || dirty2[menuDepth])
		{
			if(wasExitPending)
			{
				if(config[4] < 0)
				{
					menuSelection[menuDepth] = 0;
				} else
				{
					menuSelection[menuDepth] = config[4];
				}
			}

			beginOffscreenDraw();
			sprites[32].getFrameWidth(0);
			ScaledGraphics.setColor(0);
			ScaledGraphics.fillRect(0, 120, 240, 210);
			sprites[32].paintFrame(renderer, 0, 120, 110, 0);
			
			int x = 120;

			x -= sprites[ GameTables.stageRewards[ menuSelection[menuDepth] ][1] ].getFrameWidth(0) >> 1;
			sprites[ GameTables.stageRewards[ menuSelection[menuDepth] ][1] ].palette = 0;
			// Items with columnFlags 0 are drawn with palette 1, get no confirm label and show the
			// requirement text (string 268 plus stageRewards[item][3]) instead of the description.
			if(columnFlags[menuSelection[menuDepth]] == 0)
			{
				sprites[ GameTables.stageRewards[ menuSelection[menuDepth] ][1] ].palette = 1;
			}
			setClip(0, 0, 240, 280);
			sprites[ GameTables.stageRewards[ menuSelection[menuDepth] ][1] ].paintFrame(renderer, 0, x, 270, 0);
			setClip(0, 0, 240, 320);
			drawDialog(renderer, BitReader.getString(181), 12, -1, 110, BitReader.getString(2),
					columnFlags[menuSelection[menuDepth]] == 0 ? null : BitReader.getString(1),
					true, true);

			buttons[2].palette = 1;
			drawTextAt(GameTables.stageRewards[menuSelection[menuDepth]][0], 2, 120, 112, 17);
			String s;
			buttons[2].palette = 2;
			if(columnFlags[menuSelection[menuDepth]] == 0)
			{
				s = wrapText(BitReader.getString(268) + GameTables.stageRewards[menuSelection[menuDepth]][3], 2, 240);
				measureString(s, 2, 120, 70, 3);
			}else
			{
				s = wrapText(BitReader.getLongText(GameTables.stageRewards[menuSelection[menuDepth]][2]), 2, 240);
				measureString(s, 2, 120, 70, 3);
			}
			dirty2[menuDepth] = false;
			endOffscreenDraw();
		}
		drawBackBuffer();
	
		drawArrowButton(false, 42, 112, true);
		drawArrowButton(true, 198, 112, true);
		
		// The item is read before input is handled this frame, so the confirm check and config[4]
		// use the selection that was on screen.
		int item = menuSelection[menuDepth];
		if(columnFlags[item] != 0)
		{
			// The panel drawn here is the same rectangle that isReleasedInRect tests below, so a
			// touch release works as a confirm.
			drawPanel(0, 303, 62, 17, actionFlagZ);
			sprites[47].paintFrame(renderer, 5, 0, 320, 0);
			drawTextAt(1, 0, 18, 317, 36);
		}
		
		// Confirming writes config[4], sets the item's flag to 2 and saves before leaving; locked
		// items (flag 0) can't be confirmed.
		if(((handleOptionInput(menuDepth, GameTables.stageRewards.length, 13, 14, true)) || isReleasedInRect(0, 303, 62, 17)) && columnFlags[item] != 0)
		{
			config[4] = (byte)item;
			columnFlags[item] = 2;
			saveGame();
			if(!BitReader.isPlaying(0)) {
				BitReader.playSound(8, 0, 1);
			}
			popMenuStack();
		}

		if(keyStates[19] < 0)
		{
			if(!BitReader.isPlaying(0))
			{
				BitReader.playSound(8, 0, 1);
			}
			popMenuStack();
		}
	}
	
	/**
	 * Unit picker. It shows stats or lock info, a row of dots with one per unit, the unit sprite
	 * in its colour variant, and either a price, a lock message or colour swatches depending on
	 * unitStates.
	 */
	private static void drawUnitScreen() throws Exception
	{
		int unitCount = stageTable2.length;
		int unit = menuSelection[menuDepth];
		if(wasExitPending || dirty2[menuDepth] || flagFg)
		{
			if(flagFg)
				flagFg = false;
			if(wasExitPending)
			{
				// On entry the selection is the current unit (config[0]), and the variant comes
				// from the unit's saved cellFlags value.
				menuSelection[menuDepth] = config[0];
				menuSelection[menuDepth + 1] = cellFlags[menuSelection[menuDepth]][0];
				counterFe2 = 0;
				unit = menuSelection[menuDepth];
			}
			
			// Locked units use itemLists[unit].length, one past the last variant index, as their
			// variant; others use the selected variant.
			int variant = itemLists[unit].length;
			
			if(dataGq[menuSelection[menuDepth]] != 0)
				{variant = menuSelection[menuDepth + 1];}
		
			ensureSpriteLoaded(unit, variant);
			beginOffscreenDraw();
	
			ScaledGraphics.setColor(0);
			ScaledGraphics.fillRect(0, 120, 240, 160);
			
			sprites[32].paintFrame(renderer, 0, 120, 120, 0);
			ScaledGraphics.setColor(0x787060);
			drawDialog(renderer, (BitReader.getString(178)), 6, -1, 120, BitReader.getString(2),
					dataGq[unit] == 0 ? null : BitReader.getString(1),
					true, true);
	
			short[] stats = animationFrames[menuSelection[menuDepth]];
			buttons[1].palette = 1;
			if(dataGq[unit] == 0)
			{
				measureString(BitReader.getLongText(7), 1, 150, 50, 17);
				String s = wrapText(BitReader.getLongText(8), 1, 110);
				measureString(s, 1, 150, 80, 17);
				// Locked units show the text id from the stage whose eventUnits entry plus one
				// equals this unit. If no stage matches, stage 0's id is used.
				int speedText = eventInfo[0][1];
				for(int idx = 0; idx < fixedArrayGo.length; idx++)
				{
					if(fixedArrayGo[idx] + 1 == unit)
					{
						speedText = eventInfo[idx][1];
	
						break;
					}
				}
				buttons[1].palette = 3;
				drawTextAt(speedText, 1, 150, 65, 17);
			} else
			{
				int y = 44;
				for(int stat = 0; stat < 4; stat++)
				{
					drawStringWrapped((new StringBuffer()).append(BitReader.getString(HudTables.badgeColors[stat])).append(":").toString(), 1, 150, y, 24, false);
					int value = stats[stat];
	
					if(stat == 0)
					{
						int labelId = boardReset ? 18 : 19;
						// When boardReset is false, stat 0 is scaled by 153/250: a value of 250
						// shows as 153 with label 19; when it is true the raw value is shown with
						// label 18.
						int showMPH = boardReset ? value : (value * 153) / 250;
						drawStringWrapped((new StringBuffer()).append(showMPH).append(" ").append(BitReader.getString(labelId)).toString(), 1, 160, y, 20, false);
					} else if(stat == 2)
					{
						// Stat 2 is stored in tenths: 37 is shown as "3.7".
						int whole = value / 10;
						int decimal = value % 10;
						drawStringWrapped((new StringBuffer()).append(whole).append(".").append(decimal).append(" ").append(BitReader.getString(stat + 19)).toString(), 1, 160, y, 20, false);
					} else
					{
						drawStringWrapped((new StringBuffer()).append(value).append(" ").append(BitReader.getString(stat + 19)).toString(), 1, 160, y, 20, false);
					}
	
					y += 15;
				}
	
			}
			sprites[48].paintFrame(renderer, stageTable2[menuSelection[menuDepth]][4], 38, 58, 0);
			// Centres a row of 7-pixel dots on a 10-pixel pitch: with 8 units the row is 77 wide
			// and starts at x 81.
			int x = ((240 - (1 * unitCount * 10 - 3)) >> 1);
			for(int idx = 0; idx < unitCount; idx++)
			{
				int colorHex = 0x4f8394;
				int dotX = x;
				int dotY = 121;
				int dotSize = 7;
				// The current unit (config[0]) is checked first, so it stays yellow even when it
				// is also the one being browsed.
				if(idx == config[0])
				{
					colorHex = 0xffff00;
					dotX--;
					dotY--;
					dotSize += 2;
				} else if(idx == unit)
				{
					colorHex = 0x54d7ff;
					dotX--;
					dotY--;
					dotSize += 2;
				} else if(dataGq[idx] == 0)
				{
					colorHex = 0x626566;
				}
				ScaledGraphics.setColor(colorHex);
				ScaledGraphics.fillRect(dotX, dotY, dotSize, dotSize);
				x += 10;
			}
	
			dirty2[menuDepth] = false;
			endOffscreenDraw();
		}
		dirty2[menuDepth + 1] = false;
		drawBackBuffer();
		drawArrowButton(false, 42, 122, !paused);
		drawArrowButton(true, 198, 122, !paused);
		unit = menuSelection[menuDepth];
		int spriteIdx = stageTable2[unit][2];
		int variant = itemLists[unit].length;
		if(dataGq[unit] != 0)
		{variant = menuSelection[menuDepth + 1];}

		sprites[spriteIdx].palette = variant;
		sprites[spriteIdx].paintFrame(renderer, 0, 120, 245, 0);

		buttons[2].palette = 1;
		String description = wrapText(BitReader.getLongText(stageTable2[menuSelection[menuDepth]][3]), 2, 240);
		measureString(description, 2, 120, 145, 17);
		if(counterFe2 < 0)
		{
			counterFe2 += 4;
			if(counterFe2 > 0)
				counterFe2 = 0;
		} else
		if(counterFe2 > 0)
		{
			counterFe2 -= 4;
			if(counterFe2 < 0)
				counterFe2 = 0;
		}
		counterFe2 = 0;
		if(counterFe2 == 0)
		{
			if(dataGq[menuSelection[menuDepth]] == 0)
			{
				buttons[2].palette = 1;
				String s2 = BitReader.getString(238);
				drawStringAt(s2, 2, 120, 226, 17);
			} else
			if(dataGq[menuSelection[menuDepth]] == 1)
			{
				// The purchase prompt blinks, visible for 10 of every 15 frames.
				if(frameCounter % 15 < 10)
				{
					buttons[1].palette = 1;
					drawTextAt(0x14c, 1, 120, 226, 17);
				}
				buttons[2].palette = 2;
				drawStringAt((new StringBuffer()).append(stageTable2[menuSelection[menuDepth]][7]).append(" $").toString(), 2, 120, 170, 17);
			} else
			{
				int y = 160;
	
				for(int idx = 0; idx < itemLists[menuSelection[menuDepth]].length; idx++)
				{
					if(idx == menuSelection[menuDepth + 1]) {
						ScaledGraphics.setColor(0x54d7ff);
						ScaledGraphics.fillRect(198, y - 2, 12, 12);
					}
					ScaledGraphics.setColor(itemLists[menuSelection[menuDepth]][idx]);
					ScaledGraphics.fillRect(200, y, 8, 8);
					y += 12;
				}
	
			}
		}
		
		// Purchase dialog. With too little score the message switches to string 11 in font 1.
		// Choice 1 marks the unit owned, moves cost from totalScore into bonusCount, saves and
		// forces a redraw; any exception in that block is ignored.
		if(paused) {
			busyFlag = true;
			int selected = menuSelection[menuDepth];
			int cost = stageTable2[selected][7];
			String msg = BitReader.getString(6);
			int font = 0;
			if(totalScore < cost) {
				msg = wrapText(BitReader.getString(11), 1, 180);
				font = 1;
			}
			int choice = drawTextBox(msg, font, 80, 180, 80);
			if(choice == 1)
				try {
					dataGq[selected] = 2;
					totalScore -= cost;
					bonusCount += cost;
					saveGame();
					flagFg = true;
				} catch(Exception exception) { }
			if(totalScore >= cost) {
				buttons[1].palette = 3;
				drawStringWrapped(formatMoney(cost), 1, 120, 105, 17, false);
			}
		} else {
			busyFlag = false;
			
			// Confirming a unit that can be bought opens the dialog; confirming an owned unit
			// makes it current, stores its variant and saves before moving on. Locked units ignore
			// a confirm.
			if(handleOptionInput(menuDepth, stageTable2.length, 13, 14, true) && dataGq[menuSelection[menuDepth]] != 0)
			{
				if(dataGq[menuSelection[menuDepth]] == 1)
				{
					paused = true;
					frameCounter2 = 1;
				} else
				{
					config[ 0 ] = (byte)menuSelection[ menuDepth ];
					cellFlags[menuSelection[ menuDepth ]][0] = (byte) menuSelection[ menuDepth + 1 ];
					saveGame();
					
					gotoNextNode(0);
				}
			} else 
			if(counterFe2 == 0 && dataGq[menuSelection[menuDepth]] == 2 && handleOptionInput(menuDepth + 1, itemLists[menuSelection[menuDepth]].length, 11, 12, true)) 
			{
				cellFlags[menuSelection[menuDepth]][0] = (byte) menuSelection[menuDepth + 1];
				saveGame();
			}
			// A new unit selection resets the variant to that unit's saved one.
			if(dirty2[menuDepth])
			{
				counterFe2 = 116;
				menuSelection[menuDepth + 1] = cellFlags[menuSelection[menuDepth]][0];
			}
			// unit still holds the selection from before this frame's input, so its frames are
			// freed; the new unit's sprite is loaded by the redraw on the next frame, and a
			// variant change reloads it here.
			if(dirty2[menuDepth] || dirty2[menuDepth + 1])
			{
				clearSpriteFrames(unit);
				if(dirty2[menuDepth + 1])
					ensureSpriteLoaded(unit, menuSelection[menuDepth + 1]);
			}
			if(keyStates[19] < 0)
			{
				clearSpriteFrames(unit);
				if(!BitReader.isPlaying(0))
					BitReader.playSound(8, 0, 1);
				popMenuStack();
			}
		}
	}
	
	/**
	 * Stage picker. On entry the selection is config[1] when arriving from state 26 and 0
	 * otherwise, and dirty2[menuIndex] is set so the stage animation restarts.
	 */
	private static void drawStageIntro() throws Exception
	{
		if(wasExitPending || dirty2[menuDepth + 1])
		{
			if(wasExitPending)
			{
				dirty2[menuDepth] = true;
				if(previousState == 26)
				{
					menuSelection[menuDepth] = config[1];
				} else
				{
					menuSelection[menuDepth] = 0;
				}
			}

			beginOffscreenDraw();
			drawDialog(renderer, (BitReader.getString(177)), 5, 11, 145, BitReader.getString(2), bankData[menuSelection[menuDepth]][0] == 0 ? null : BitReader.getString(1),
					true, true);
			sprites[33].paintFrame(renderer, 7, 120, 40, 0);
			
			buttons[2].palette = 1;
			drawTextAt(eventInfo[menuSelection[menuDepth]][1], 2, 120, 147, 17);
			sprites[34].paintFrame(renderer, eventInfo[menuSelection[menuDepth]][4], 55, 176, 0);
	
			buttons[1].palette = 0;
			drawStringAt((BitReader.getString(209)), 1, 90, 205, 24);
			buttons[1].palette = 2;
			drawTextAt(eventInfo[menuSelection[menuDepth]][3], 1, 90, 221, 24);
	
			// Locked stages (slot 0 state 0) are greyed, and the requirement text comes from
			// findStageTier of the stage's first requirement.
			buttonLayers[menuSelection[menuDepth]].palette = (bankData[menuSelection[menuDepth]][0] == 0 ? 1 : 0);
			buttonLayers[menuSelection[menuDepth]].paintFrameAlt(renderer, 0, 102, 175, 0);
			if(bankData[menuSelection[menuDepth]][0] == 0)
			{
				ScaledGraphics.setColor(0);
				ScaledGraphics.fillRect(209, 224, sprites[33].getFrameWidth(20) + 6, sprites[33].getFrameHeight(20) + 2);
				sprites[33].paintFrame(renderer, 20, 212, 225, 0);
	
				buttons[0].palette = buttons[1].palette = 0;
				drawStringWrapped(BitReader.getString(268) + findStageTier(tableGn[menuSelection[menuDepth]][0]), 1, 120, 245, 17, false);
			}
			endOffscreenDraw();
			dirty2[menuDepth + 1] = false;
		}
		if(dirty2[menuDepth])
			animationStep = 0;
		dirty2[menuDepth] = false;
		drawBackBuffer();
	
		drawArrowButton(false, 42, 147, true);
		drawArrowButton(true, 198, 147, true);
		// Map markers for the other stages: an animated marker if any slot is 1, a static frame if
		// only slot 0 is nonzero, otherwise nothing.
		for(int stage = 0; stage < stageCount; stage++)
		{
			if(stage == menuSelection[menuDepth])
				continue;
			int x = 120 + sprites[33].getPointX(7, stage);
			int y = 40 + sprites[33].getPointY(7, stage);
			boolean hasOpenSlot = false;
			for(int slot = 0; slot < bankData[stage].length; slot++)
				if(bankData[stage][slot] == 1)
				{
					hasOpenSlot = true;
					break;
				}
	
			if(hasOpenSlot)
			{
				int frames = sprites[33].getAnimLength(1);
	
				sprites[33].paintAnimFrame(renderer, 1, frameCount % frames, x, y, 0);
			} else
			{
				if(bankData[stage][0] != 0)
					sprites[33].paintFrame(renderer, 33, x, y, 0);
			}
		}
		
		int anim = 0 + menuSelection[menuDepth];
		int frames = sprites[45].getAnimLength(anim);
		int palette = bankData[menuSelection[menuDepth]][0] == 0 ? 1 : 0;
		sprites[45].palette = palette;
		sprites[ 45 ].paintAnimFrame(renderer, anim, animationStep, 120, 40, 0);
		// The selected stage's animation plays once and holds on its last frame. Input waits until
		// step 2, so a new selection can't be confirmed during its first frames.
		if(animationStep < frames - 1)
			animationStep++;
		if(animationStep >= 2)
		{
			if(handleOptionInput(menuDepth, eventInfo.length, 13, 14, true) && bankData[menuSelection[menuDepth]][0] != 0)
			{
				config[1] = (byte)menuSelection[menuDepth];
				gotoNextNode(0);
			}
			// Navigation keys mark the offscreen part dirty so the next frame redraws it for the
			// new stage, and ask for a garbage collection.
			if(keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0)
			{
				dirty2[menuDepth + 1] = true;
				java.lang.System.gc();
			}
		}
		// The prompt blinks, shown for 8 of every 16 frames.
		if(frameCounter % 16 < 8)
		{
			System.out.println("TOUCH THE SCREEN2222222");
			buttons[3].palette = 0;
			measureString(wrapText(BitReader.getString(333), 3, 220), 3, 120, 257, 17);
		}
		
		if(keyStates[19] < 0)
		{
			if(!BitReader.isPlaying(0))
				BitReader.playSound(8, 0, 1);
			popMenuStack();
		}
	}
		
	/**
	 * Main menu. Shows up to three rows of the chosen id set at a time, keeps the window scrolled
	 * to the selection, draws a blinking marker beside the input-mode row, and goes to the node
	 * matching the confirmed row.
	 */
	private static void drawScrollingMenu() throws Exception
	{
		// entering the whole key sequence toggles cheat mode
		if(keyStates[slotOrder[cheatKeyIndex]] < 0)
			cheatKeyIndex++;
		else
		if(hasReleasedKey())
			cheatKeyIndex = 0;
		// A press that isn't the expected next key resets progress when hasNegativeCounter() is
		// true. Completing the sequence resets the index, so entering it again toggles the mode
		// back.
		if(cheatKeyIndex == slotOrder.length)
		{
			cheatKeyIndex = 0;
			cheatEnabled = !cheatEnabled;
		}
		if(cheatEnabled && keyStates[4] < 0)
		{
			// Key 4 in cheat mode sets the score and derives cheatCost from it through
			// findThresholdIndex.
			totalScore = 99999999;
			cheatCost = findThresholdIndex(totalScore);
			needsRedraw = true;
			fillDefaultFlags();
		}

		int aids2[] = null;
		if(inputDone && InputState.isSupported())
			aids2 = idSetB;
		else
		if(InputState.isSupported())
			aids2 = idSetC;
		else
			aids2 = idSetA;
		if(wasExitPending)
		{
			bonusMode = false;
			counterAu = 0;
			// At most three rows are visible: the seven-entry set shows rows 0 to 2 first.
			counterAv = aids2.length > 3 ? 3 : aids2.length;
			int menuId = 0;
			if(inputDone && InputState.isSupported())
				menuId = 25;
			else
			if(InputState.isSupported())
				menuId = 24;
			enterMenu(menuId);

			currentPage = 0;
			beginOffscreenDraw();
			setClip(0, 0, 240, 320);
			drawTitleScreen();
			endOffscreenDraw();
			buttons[2].palette = 1;
			drawTextAt(0xa4, 2, 120, 87, 3);

			dirty2[menuDepth] = false;
		}
		
		setClip(0, 0, 240, 320);
		drawBackBuffer();
		if(counterHi != counterAu)
		{
			// On a scroll change, the ten touch ids gameState*1000+n used by drawSlider are
			// registered again with zero size before the visible rows register their own.
			for(int n = 0; n < 10; n++)
				TouchRegions.addRegion(0, 0, 0, 0, gameState * 1000 + n);
	
		}
		counterHi = counterAu;
		for(int idx = counterAu; idx < counterAu + counterAv; idx++)
		{
			// Rows are 50 pixels apart from y 123, numbered relative to scrollOffset.
			int selectionY = 123 + (idx - counterAu) * 50;
			buttons[2].palette = 1;
			if(aids2[idx] == 0xab || aids2[idx] == 0xad || aids2[idx] == 0xae || aids2[idx] == 0xac)
				buttons[2].palette = 0;
			if(idx == menuSelection[0])
				buttons[2].palette = 1;
			drawSlider(selectionY, 50, idx == menuSelection[0], gameState * 1000 + idx);
			// These ids are rewritten to match InputState.getMode(); aids2 refers to the shared
			// static array, so the change lasts across frames and screens.
			if(aids2[idx] == 0xab || aids2[idx] == 0xad || aids2[idx] == 0xae)
			{
				if(InputState.getDeviceType() == 2)
					aids2[idx] = 0xad;
				if(InputState.getDeviceType() == 0)
					aids2[idx] = 0xab;
				if(InputState.getDeviceType() == 1)
					aids2[idx] = 0xae;
			}
			drawTextWrapped(aids2[idx], 2, 120, selectionY, 3, false);
			if(aids2[idx] == 0xab || aids2[idx] == 0xad || aids2[idx] == 0xae)
			{
				counterAf = 215;
				counterAg = selectionY - 4;
			}
		}

		try {
		// If loading fails, the exception is ignored and cheatImage keeps its previous value.
		cheatImage = Image.createImage("/neA.png");
		}catch(Exception e) {}
		if(frameCounter % 10 < 5 && InputState.isSupported())
		{
			int menuIdx;
			
			for(menuIdx = 0; menuIdx < aids2.length; menuIdx++)
				if(0xab == aids2[menuIdx] || 0xad == aids2[menuIdx] || 0xae == aids2[menuIdx])
					break;
			// The marker is drawn only when the input-mode row is in the visible window and a
			// marker position has been set.
			if(counterAu <= menuIdx && menuIdx < counterAu + counterAv && counterAf != 0)
				InputState.drawImage(graphics, cheatImage, counterAf, counterAg, 0);
		}

		drawTimerIcon();
	
		if(handleOptionInput(0, aids2.length, 11, 12, true))
			gotoNextNode(menuSelection[0]);
		int arrowTexts = 0;
		if(counterAu > 0)
		{
			TouchRegions.addRegion(106, 63, 28, 28, 100);
			sprites[ 47 ].paintFrame(renderer, 6, 114, 72, 2);
		}
		if(counterAu + counterAv < aids2.length)
		{
			TouchRegions.addRegion(106, 256, 28, 28, 101);
			sprites[ 47 ].paintFrame(renderer, 6, 114, 275, 0);
		}
		// The window moves at most one row per frame: down when keys 12 or 9 leave the selection
		// below it, up when the selection sits above it.
		if(keyStates[11] >= 0 && keyStates[3] >= 0)
		{
			if((keyStates[12] < 0 || keyStates[9] < 0) && menuSelection[0] >= counterAu + counterAv && counterAu + counterAv < aids2.length)
				counterAu++;
		} else
		{
			if((menuSelection[0] < counterAu) && counterAu > 0)
				counterAu--;
			if(menuSelection[0] == aids2.length - 1)
				;
		}
		showPrompt(null, BitReader.getString(1));
		if(cheatEnabled)
		{
			buttons[2].palette = 0;
			drawStringAt("CHEAT MODE", 2, 60, 10, 18);
		}
	}
	
	/**
	 * Tier shop for the slot given by config[1] and config[2]. Tiers are drawn 64 pixels apart
	 * from x 24, and tiers above totalScore use palette 1.
	 */
	private static void drawShop() throws Exception
	{
		int page = config[1];
		int charIdx = config[2];
		if(wasExitPending)
		{
			menuSelection[menuDepth] = 0;
			drawEventDetail(charIdx);
			sprites[33].paintFrame(renderer, 3, 120, 110, 2);
			ScaledGraphics.setColor(0);
			ScaledGraphics.fillRect(0, 110, 240, 120);
			ScaledGraphics.setColor(0x183038);
			ScaledGraphics.fillTriangle(0, 110, 0, 230, 240, 230);
			sprites[33].paintFrame(renderer, 3, 120, 230, 0);
			sprites[33].paintFrame(renderer, 22, 120, 120, 0);
			int i = 24;
			for(int idx = 0; idx < GameTables.scoreThresholds.length; idx++)
			{
				sprites[46].palette = (totalScore < GameTables.scoreThresholds[idx] ? 1 : 0);
				sprites[46].paintFrame(renderer, idx, i, 143, 0);
				i += 64;
			}
			sprites[33].paintFrame(renderer, 0, 25, 227, 0);
			showPrompt(BitReader.getString(2), BitReader.getString(1));
			endOffscreenDraw();
			dirty2[menuDepth] = false;
		}
		drawBackBuffer();
		buttons[1].palette = 1;
		buttons[0].palette = 1;
		drawStringAt(formatMoney(GameTables.scoreThresholds[menuSelection[menuDepth]]), 1, 120, 232, 17);
		sprites[33].paintFrame(renderer, 23, 64 * menuSelection[menuDepth] + 24, 120, 0);
		drawArrowButton(false, 42, 232, true);
		drawArrowButton(true, 198, 232, true);
		// Confirming records the tier in config[3], deducts the tier's threshold (the stake),
		// and turns a slot state of 1 into 2.
		if(handleOptionInput(menuDepth, GameTables.scoreThresholds.length, 0, 0, true))
		{
			config[3] = (byte)menuSelection[menuDepth];
			totalScore -= GameTables.scoreThresholds[config[3]];
			if(bankData[page][charIdx] == 1)
				bankData[page][charIdx] = 2;
			gotoNextNode(0);
		}
		// Stepping left or right only happens when the score covers the current tier's threshold.
		// It then searches, with wrap, for the next tier the score covers. With four tiers and
		// selection 0, left tries 3, 2 and 1, right tries 1, 2 and 3, and the search stops back at
		// 0 if none fits.
		if((keyStates[13] < 0 || keyStates[5] < 0) && totalScore >= GameTables.scoreThresholds[menuSelection[menuDepth]])
		{
			int next;
			int current;
			for(current = menuSelection[menuDepth]; (next = (current + GameTables.scoreThresholds.length) - 1) % GameTables.scoreThresholds.length != menuSelection[menuDepth]; current = next)
				if(totalScore >= GameTables.scoreThresholds[next % GameTables.scoreThresholds.length])
				{
					menuSelection[menuDepth] = next % GameTables.scoreThresholds.length;
					dirty2[menuDepth] = true;
					break;
				}
		} else
		if((keyStates[14] < 0 || keyStates[7] < 0) && totalScore >= GameTables.scoreThresholds[menuSelection[menuDepth]])
		{
			int next;
			int current;
			for(current = menuSelection[menuDepth]; (next = (current + 1) % GameTables.scoreThresholds.length) != menuSelection[menuDepth]; current = next)
				if(totalScore >= GameTables.scoreThresholds[next])
				{
					menuSelection[menuDepth] = next;
					dirty2[menuDepth] = true;
					break;
				}
		}
		if(keyStates[19] < 0)
		{
			if(!BitReader.isPlaying(0))
				BitReader.playSound(8, 0, 1);
			popMenuStack();
		}
	}

/*
 * Draws and steps the career screens of a MIDP GameCanvas game: an event detail page with a
 * spinning track outline, a money tally after a race, an experience bar with a level-up display,
 * and a paged list of unlocked content. All state is static and shared across these screens.
 * forceRedraw or a dirty flag makes a screen paint its static layer between beginOffscreenDraw and
 * endOffscreenDraw, and each frame drawBackBuffer copies that layer before the animated parts are
 * drawn on top. A negative keyStates entry is treated as a press. The tally leads to state 36 when
 * points were gained, otherwise to state 37. The progress screen also leads to state 37, and the
 * unlock list ends in openMainMenu.
 */
	/**
	 * The static frame and portrait are repainted only when forced or when pageDirty[screenIndex]
	 * is set. Slot icons, title, track preview and best result are drawn every frame.
	 */
	private static void drawEventDetail(int selected) throws Exception
	{
		byte currentPage = config[1];

		if (wasExitPending || dirty2[menuDepth])
		{
			beginOffscreenDraw();

			drawDialog(renderer, BitReader.getString(179), 4, 11, 110, BitReader.getString(2), bankData[currentPage][selected] == 0 ? null : BitReader.getString(1), true, true);

			sprites[33].paintFrame(renderer, 8, 120, 45, 0);

			// A negative config[4] falls back to entry 1 so stageRewards is never indexed with a
			// negative value.
			int level = config[4]  < 0 ? 1 : config[4] ;
			int portrait = GameTables.stageRewards[level][1];

			sprites[portrait].palette = 0;

			// The clip height of 280 keeps the portrait, drawn at y 272, out of the bottom 40
			// pixels. The full 320-pixel clip is restored afterwards.
			setClip(0, 0, 240, 280);
			sprites[portrait].paintFrame(renderer, 0, 0, 272, 0);
			setClip(0, 0, 240, 320);

			dirty2[menuDepth] = false;

			endOffscreenDraw();
		}

		// In state 33 the per-frame layer also goes into the offscreen buffer, and the branch
		// below skips the preview and best result.
		if (gameState == 33)
		{
			beginOffscreenDraw();
		}
		else
		{
			drawBackBuffer();
		}

		// Slots are stacked 48 pixels apart from y 24.
		int y = 24;
		for (int k = 0; k < eventSlots[currentPage].length; k++)
		{
			int eventType = eventSlots[currentPage][k][0];
			if (bankData[currentPage][k] == 0)
			{
				sprites[33].paintFrame(renderer, 10, y, 45, 0);
			}
			else
			{

				int iconFrame = itemData[eventType][1];

				sprites[49].palette = selected == k ? 0 : 1;
				sprites[49].paintFrame(renderer, iconFrame, y, 45, 0);
			}

			if (selected == k)
			{
				sprites[33].paintFrame(renderer, 9, y, 45, 0);
			}

			// Shows the marker on 5 of every 10 frames.
			if (bankData[currentPage][k] == 1 && frameCounter % 10 < 5)
			{

				sprites[33].paintFrame(renderer, 24, y + 0, 85, 0);
			}

			y += 48;
		}

		int selectedType = eventSlots[currentPage][selected][0];
		// A locked slot shows text 238 instead of the event name.
		int titleId = bankData[currentPage][selected] == 0 ? 238 : itemData[selectedType][0];

		buttons[2].palette = 1;
		drawTextAt(titleId, 2, 120, 112, 17);
		if (bankData[currentPage][selected] != 0 && gameState != 33)
		{

			if (menuSelectEnabled)
			{
				// spinning outline of the track, projected with a simple perspective
				int prevX = 0;
				int prevY = 0;
				byte[] shape = dataAw[config[1]][menuSelection[menuDepth]];
				for (int step = 0; step <= 32; step++)
				{
					// Addition binds before the shift, so each step adds 64 units of the
					// 2048-entry sine table. Thirty-two steps make a full turn, and the outline
					// turns by 64 units every 128 ms of lastTickTime.
					int angle = (int)(lastTickTime2 >> 7) + step << 6;
					// Step 32 wraps to point 0, which closes the loop.
					int point = step & 0x1f;
					// The low five bits give a radius of 0 to 31 in 12-bit fixed point, divided by
					// 12. For example, 12 becomes 4096, or 1.0.
					int radius = ((shape[point] & 0x1f) << 12) / 12;
					// The signed high bits, minus one, are scaled to fixed point and divided by 8.
					int height = (shape[point] >> 5) - 1 << 12 >> 3;
					int px = radius * BitReader.sineTable[angle & 0x7ff] >> 12;
					// Indexing at 512 minus the angle gives the cosine, a quarter turn being 512
					// entries.
					int pz = radius * BitReader.sineTable[512 - angle & 0x7ff] >> 12;
					int py = height + (pz >> 2);
					// Perspective factor is 2^26 / (pz + 32768), which is 2048 at pz 0. pz stays
					// within about ±10581, so the divisor stays positive.
					int scale = 67108864 / (pz + 32768);
					// Centred on (155, 180). At pz 0, px 4096 gives 2048 * 4096 * 32 >> 24 = 16
					// pixels.
					int screenX = 155 + (scale * px * 32 >> 12 >> 12);
					int screenY = 180 - (scale * py * 32 >> 12 >> 12);
					if (step > 0)
					{
						// Brightness runs from 2048 to 4096 of 4096 and grows with scale. At pz 0,
						// scale 2048 gives 2048 + 1024 = 3072, which is 75 %.
						int brightness = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) * 2048 >> 12);
						ScaledGraphics.setColor((251 * brightness >> 12 << 16) + (210 * brightness >> 12 << 8) + (45 * brightness >> 12));
						// Three lines offset by one pixel make the outline thicker.
						ScaledGraphics.drawLine(prevX, prevY, screenX, screenY);
						ScaledGraphics.drawLine(prevX, prevY + 1, screenX, screenY + 1);
						ScaledGraphics.drawLine(prevX + 1, prevY, screenX + 1, screenY);
					}
					prevX = screenX;
					prevY = screenY;
				}

			}

			buttons[1].palette = 0;
			drawStringWrapped(new StringBuffer().append(eventSlots[currentPage][selected][3]).append(BitReader.getString(235)).toString(), 1, 160, 210, 17, false);
			if (bestScores[currentPage][selected] != -1)
			{
				buttons[1].palette = 2;
				drawStringAt(BitReader.getString(236), 1, 160, 225, 17);
				buttons[1].palette = 0;

				String s = null;
				// The best result is formatted by event type. Type 0 shows a star text, 277 plus
				// the stars. Types 2 to 5 show a time with mode 11, so 83450 ms reads "01:23.45".
				// Type 1 shows the raw score followed by text 280.
				if (eventSlots[currentPage][selected][0] == 0)
				{
					s = BitReader.getString(277 + bestStars[currentPage][selected]);
				}
				else if (eventSlots[currentPage][selected][0] == 4 || eventSlots[currentPage][selected][0] == 3 || eventSlots[currentPage][selected][0] == 2 || eventSlots[currentPage][selected][0] == 5)
				{

					s = formatTime(bestScores[currentPage][selected], 11);
				}
				else if (eventSlots[currentPage][selected][0] == 1)
				{
					s = new StringBuffer().append("").append(bestScores[currentPage][selected]).append(" ").append(BitReader.getString(280)).toString();
				}

				if (s != null)
				{
					drawStringWrapped(s, 1, 160, 240, 17, false);
				}
			}
		}
		else if (bankData[currentPage][selected] == 0)
		{

			// For a locked slot, text 268 is followed by the tier returned by findStageTier for
			// the slot's requirement.
			String s1 = new StringBuffer().append(BitReader.getString(268)).append(findStageTier(tableGn[currentPage][selected])).toString();
			buttons[0].palette = 0;
			buttons[1].palette = 0;

			measureString(wrapText(s1, 1, 120), 1, 160, 160, 17);
		}

		buttons[2].palette = 1;
		drawTextAt(eventInfo[currentPage][1], 2, 160, 140, 17);

		if (bestStars[currentPage][selected] != -1)
		{
			int frames = sprites[50].getAnimLength(0);
			// The cycle adds 20 idle frames held on frame 0. For example, 10 frames give a
			// 30-frame loop.
			int animFrame = frameCount % (frames + 20);
			if (animFrame >= frames)
			{
				animFrame = 0;
			}

			sprites[50].palette = bestStars[currentPage][selected];
			sprites[50].paintAnimFrame(renderer, 0, animFrame, 220, 272, 0);
		}
	}

	/**
	 * Builds a time string from l, given in milliseconds. Mode bit 1 adds two-digit minutes. Bit 2
	 * adds seconds, which are the remainder after minutes when bit 1 is set and total seconds
	 * otherwise. Only one of bits 4, 8 and 16 applies, in that order, adding milliseconds,
	 * hundredths or tenths after a dot. Without bit 2, such a bit replaces the whole string with
	 * the total count in that unit. Mode 0 gives the raw number.
	 */
	private static String formatTime(long l, int mode)
	{

		int minutes = (int)(l / 60000L);
		int secsExcess = (int)(l % 60000L / 1000L);
		int totalSeconds = (int)(l / 1000L);
		int totalHundredths = (int)(l) / 10;
		int totalTenths = (int)(l) / 100;
		int millis = (int)(l % 1000L);
		int hundredths = (int)(l % 1000L) / 10;
		int tenths = (int)(l % 1000L) / 100;

		String s = "";

		if (mode == 0)
		{
			s += l;
		}

		if ((mode & 0x1) != 0)
		{
			s += minutes < 10 ? "0" : "";
			s += minutes;
		}

		if ((mode & 0x2) != 0)
		{
			if ((mode & 0x1) != 0)
			{
				s += ":" + (secsExcess < 10 ? "0" : "");
				s += secsExcess;
			}
			else
			{
				s += "" + totalSeconds;
			}
		}

		if ((mode & 0x4) != 0)
		{
			if ((mode & 0x2) == 0)
			{
				s = "" + l;
			}
			else
			{
				s += "." +
				(
					millis < 10 ? "00"
					: millis < 100 ? "0"
					: ""
				);
				s += millis ;
			}
		}
		else if ((mode & 0x8) != 0)
		{
			if ((mode & 0x2) != 0)
			{
				s += "." + (hundredths < 10 ? "0" : "");
				s += hundredths ;
			}
			else
			{
				s = "" + totalHundredths;
			}
		}
		else if ((mode & 0x10) != 0)
		{
			if ((mode & 0x2) != 0)
			{
				s += "." + tenths;
			}
			else
			{
				s = "" + totalTenths;
			}
		}

		return s;
	}

	private static String formatMoney(int amount)
	{

		// Builds the sign separately and groups the absolute value.
		String sign = amount < 0 ? "-" : "";

		int absValue = Math.abs(amount);

		// digits are grouped by three, separated with spaces
		String digits = "";
		int rest = absValue;
		int groupCount = 0;
		while (rest >= 10)
		{
			int digit = rest % 10;
			// A space goes after the digit that follows each third digit from the right.
			digits = digit + (groupCount % 3 == 0 && rest != absValue ? " " : "") + digits;
			rest = rest / 10;
			groupCount++;
		}

		// For example, -1234567 gives "-1 234 567 $" and 0 gives "0 $".
		return sign
			 + rest
			 + (groupCount % 3 == 0 && rest != absValue ? " " : "")
			 + digits
			 + " $";
	}

	/**
	 * Counts the race earnings up row by row beneath a header baked into the offscreen buffer. A
	 * confirm press ends the counting early, or leaves the screen once counting is done.
	 */
	private static void drawRankings() throws Exception
	{
		if (wasExitPending)
		{
			// Setting every bit forces each label to be baked once and each amount to count.
			counterGe = -1;
			flagGd = false;
			countdownMillis = 0L;
			gridValues[0][0] = 0;
			for (int i = 1; i <= 8; i++)
			{
				gridValues[i][0] = 0;
				// Rows 1 to 8 take their targets from rewardValues through gridTable[i][2].
				gridValues[i][1] = arrayAt[gridTable[i][2]];
			}

			beginOffscreenDraw();

			drawDialog(renderer, BitReader.getString(186), 15, 11, 97, null, BitReader.getString(0), false, false);

			int titleId = 276;
			int titleY = 45;
			// The title is text 275 after a race and text 276 otherwise. Game modes 1, 4 and 5
			// show no finish-position label.
			if (flagAr)
			{
				titleId = 275;

				if (gameMode == 4 || gameMode == 5 || gameMode == 1)
				{
				}
				else
				{
					int position = counterEk;
					buttons[3].getFrameWidth(136 + position);
					buttons[3].palette =(position == 1 || position == 2) ? 0 : 1;
					drawTextAt(316 + position, 3, 120, 77, 17);
					titleY = 50;
				}
			}

			buttons[2].palette = 0;
			drawStringAt(BitReader.getString(titleId), 2, 120, titleY, 17);

			endOffscreenDraw();
		}

		drawBackBuffer();

		buttons[1].palette = 0;
		buttons[2].palette = 2;
		for (int row = 0; row < 10; row++)
		{
			// Row 9 is shown only in game mode 5 after a race.
			if (row != 9 || gameMode == 5 && flagAr)
			{
				if ((counterGe & 1 << row) != 0)
				{
					beginOffscreenDraw();
					drawTextWrapped(320 + row, 1, 20, 110 + row * 16, 20, false);
					endOffscreenDraw();
					counterGe &= ~(1 << row);
				}

				if ((counterGe & 1 << row + 16) != 0)
				{
					drawStringAt(formatMoney(gridValues[0 + row][0]), 2, 220, 110 + row * 16, 24);
				}

				// rows count up one after another; stop at the first one still counting
				if (!advanceCounter(gridValues[0 + row],
									gridValues[0 + row][1] / 20))
				{
					break;
				}

				// A finished amount is baked into the offscreen buffer and its bit cleared, so it
				// is no longer redrawn each frame.
				beginOffscreenDraw();

				drawStringAt(formatMoney(gridValues[0 + row][0]), 2, 220, 110 + row * 16, 24);

				endOffscreenDraw();
				counterGe &= ~(1 << row + 16);
			}

			// The loop reaches index 9 only when no row broke off, including when row 9 itself is
			// skipped.
			if (row == 9)
			{
				flagGd = true;
			}
		}

		if (flagGd)
		{
			buttons[2].palette = 0;
			drawStringAt(BitReader.getString(242), 2, 20, 291, 20);
			drawStringAt(formatMoney(bestScore), 2, 220, 291, 24);
			if (frameCounter % 16 < 8)
			{
				System.out.println("TOUCH THE SCREEN111111111");
				buttons[3].palette = 0;
				measureString(wrapText(BitReader.getString(333), 3, 220), 3, 120, 273, 17);
			}
		}

		// Keys 15, 18 and 6 act as confirm. Before the tally is done, every row gets
		// advanceCounter with step 0 and the tally is marked done. After that, a press saves and
		// leaves the screen.
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
		{
			if (flagGd)
			{
				saveGame();

				if (counterGx > 0)
				{
					setState(36);
				}
				else
				{
					setState(37);
					counterGu = 0;
					counterGv = 0;
				}

				return ;
			}

			for (int k1 = 0; k1 < 10; k1++)
			{
				advanceCounter(gridValues[0 + k1], 0);
			}

			flagGd = true;
		}
	}

	/**
	 * Animates the experience bar toward the player's progress within the current level, then
	 * shows the new level for up to 12288 ms before moving to state 37.
	 */
	private static void drawProgressScreen() throws Exception
	{
		// When config[4] is 2, text is shifted 35 pixels right and sprite 30 is drawn in the
		// static layer.
		int xOff = config[4] == 2 ? 35 : 0;

		if (wasExitPending || flagBm)
		{
			flagBm = false;
			beginOffscreenDraw();
			countdownMillis = 0L;
			counterGb2 = 0;
			flagGa = true;

			drawDialog(renderer, BitReader.getString(186), 15, 11, 97, null, BitReader.getString(0), false, true);

			if (config[4] != 2)
			{
				int titleY = 45;
				if (gameMode == 4 || gameMode == 5 || gameMode == 5 || gameMode == 1)
				{
				}
				else
				{
					int position = counterEk;
					buttons[3].getFrameWidth(136 + position);
					buttons[3].palette =(position == 1 || position == 2) ? 0 : 1;
					drawTextAt(316 + position, 3, 120, 77, 17);
					titleY = 50;
				}

				buttons[1].palette = 1;
				drawStringAt(BitReader.getString(275), 1, 120, titleY, 17);
			}
			else
			{

				buttons[1].palette = 1;
				measureString(wrapText(BitReader.getLongText(305), 1, 240), 1, 120, 60, 17);

				setClip(0, 0, 240, 280);
				sprites[30].palette = 0;
				sprites[30].paintFrame(renderer, 0, counterGb2, 310, 0);
				setClip(0, 0, 240, 320);
			}

			buttons[1].palette = 0;
			drawTextAt(303, 1, 120 + xOff, 130, 17);

			// Points are drawn as digit glyphs, glyph 135 plus the digit.
			int hundreds = counterGx / 100;
			int tens = counterGx % 100 / 10;
			int ones = counterGx % 10;

			int hundredsWidth = buttons[3].getFrameWidth(135 + hundreds);
			int tensWidth = buttons[3].getFrameWidth(135 + tens);
			int onesWidth = buttons[3].getFrameWidth(135 + ones);
			buttons[3].palette = 1;
			int startX;

			// digits are centred, the hundreds digit only when it is not zero
			if (hundreds > 0)
			{
				startX = (240 - (hundredsWidth + tensWidth + onesWidth + 12) >> 1) + xOff;
				buttons[3].paintFrame(renderer, 135 + hundreds, startX, 145, 0);
			}
			else
			{
				startX = (240 - (tensWidth + onesWidth + 6) >> 1) + xOff;
				// A width of -6 cancels the gap, so the tens digit starts at startX. For example,
				// 47 points are centred using only the tens and ones widths.
				hundredsWidth = -6;
			}

			int tensX = startX + hundredsWidth + 6;
			int onesX = tensX + tensWidth + 6;

			buttons[3].paintFrame(renderer, 135 + tens, tensX, 145, 0);
			buttons[3].paintFrame(renderer, 135 + ones, onesX, 145, 0);
			drawStringAt("+", 3, startX - 6, 150, 24);

			endOffscreenDraw();
		}

		drawBackBuffer();

		int level = (counterBe < 30 ? counterBe : 29);
		// The bar's pixel target within 240. For example, thresholds 1000 and 2000 with 1500
		// experience give 120.
		int barTarget = 240 * (counterGw - fixedArrayGh[(level - 1)]) / (fixedArrayGh[level] - fixedArrayGh[(level - 1)]);
		ScaledGraphics.setColor(7639706);
		ScaledGraphics.fillRect(0, 280, 240, 5);
		ScaledGraphics.setColor(0);
		ScaledGraphics.fillRect(1, 281, 238, 3);
		ScaledGraphics.setColor(6610664);
		ScaledGraphics.fillRect(1, 281, barY - 2, 3);
		if (barY < barTarget && flagGa)
		{
			int frames = sprites[33].getAnimLength(0);
			sprites[33].paintAnimFrame(renderer, 0, frameCount % frames, barY, 281, 0);
		}
		// Tick marks every 40 pixels split the bar into six parts.
		for (int mark = 1; mark < 6; mark++)
		{
			ScaledGraphics.setColor(7639706);
			ScaledGraphics.fillRect(mark * 40, 281, 1, 3);
		}

		buttons[0].palette = 0;
		int shownLevel = (counterBe < 30 ? counterBe : 29);
		int current = fixedArrayGh[(shownLevel - 1)] + counterGy;
		int next = fixedArrayGh[shownLevel];
		drawStringAt(new StringBuffer().append(BitReader.getString(303)).append(": ").append(current).append("/").append(next).toString(), 0, 120 + xOff, 260, 17);

		if (flagGa)
		{

			// Once advanceStageProgress returns true and a level-up is available, the animation
			// stops and the level display starts.
			if (advanceStageProgress() && flagBo)
			{
				flagGa = false;
				countdownMillis = 12288L;
			}

		}
		else if (countdownMillis > 0L)
		{

			ScaledGraphics.setColor(0);
			ScaledGraphics.fillRect(0, 105, 240, 70);
			buttons[1].palette = 1;
			drawTextAt(304, 1, 120, 120, 17);
			// Two-digit levels sit either side of x 120, the tens ending at 118 and the ones
			// starting at 122. A single digit is centred.
			if (counterBe >= 10)
			{
				int tensGlyph = 135 + counterBe / 10;
				int tensX = 120 - buttons[3].getFrameWidth(tensGlyph) - 2;
				buttons[3].paintFrame(renderer, tensGlyph, tensX, 135, 0);
				int onesGlyph = 135 + counterBe % 10;
				buttons[3].paintFrame(renderer, onesGlyph, 122, 135, 0);
			}
			else
			{
				int glyph = 135 + counterBe;
				int glyphX = 240 - buttons[3].getFrameWidth(glyph) >> 1;
				buttons[3].paintFrame(renderer, glyph, glyphX, 135, 0);
			}

			countdownMillis -= frameDelta;
			// An exact zero becomes -1 so that the exit check below fires. An overshoot below zero
			// fires it too.
			if (countdownMillis == 0L)
			{
				countdownMillis = -1L;
			}
		}

		// A confirm press during the animation jumps to its end state. A press after it cuts the
		// level display short.
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
		{
			updateStageTier();

			advanceStageProgress();

			if (!flagGa && (config[4] != 2 || counterGb2 >= -9))
			{
				if (countdownMillis > 0L)
				{
					countdownMillis = -1L;
				}
			}
			else
			{
				counterGb2 = -9;
				flagGa = false;

				countdownMillis = flagBo ? 12288L : -1L;
			}
		}

		// A negative countdown leaves the screen after unlocking star rewards and saving, and
		// starts the unlock list at its first page.
		if (countdownMillis < 0L)
		{
			unlockStarRewards();

			saveGame();
			setState(37);
			counterGu = 0;
			counterGv = 0;
		}
	}

	private static void openMainMenu()
	throws Exception
	{
		// Refreshes BitReader when values[0] is below 7, enters state 16, and stops there in bonus
		// mode. Otherwise it opens menu 24 when InputState reports available, or menu 0, then
		// moves to node 1.
		if (BitReader.soundState[0] < 7)
		{
			BitReader.initSound();
		}

		setState(16);

		if (bonusMode)
		{
			return ;
		}

		enterMenu(InputState.isSupported() ? 24 : 0);

		gotoNextNode(1);
	}

	/**
	 * Shows five unlock pages, 0 to 4, with up to three entries at a time. Confirm or a touch
	 * release moves to the next page, and after page 4 the main menu opens.
	 */
	private static void drawUnlockList() throws Exception
	{
		if (cachedLevelData == null)
		{
			openMainMenu();
			return ;
		}
		// An empty page is skipped, one per frame, without drawing.
		if (cachedLevelData[counterGu] == null)
		{
			if (counterGu == 4)
			{
				openMainMenu();
				return ;
			}
			counterGu++;
			counterGv = 0;
			return ;
		}

		drawDialog(renderer, BitReader.getString(259), 15, 11, 107, null, BitReader.getString(197), false, true);

		buttons[2].palette = 1;
		drawStringAt(BitReader.getString(269), 2, 120, 55, 17);
		measureString(wrapText(BitReader.getString(270 + counterGu), 2, 240), 2, 120, 70, 17);

		String s = null;
		int textX = 0;
		int textY = 0;
		int anchor = 0;
		int spriteIndex = 0;
		int frame = 0;
		int imageX = 0;
		int imageY = 0;
		int row = 0;
		int count = 0;

		// entries are packed as (group << 16) | item; at most three are shown at a time
		for (int k = 0; k < cachedLevelData[counterGu].length && cachedLevelData[counterGu][k] != -1; k++)
		{
			if (k >= counterGv && k < counterGv + 3)
			{
				// For example, 0x00020005 unpacks to group 2 and item 5.
				int group = cachedLevelData[counterGu][k] >> 16;
				int item = cachedLevelData[counterGu][k] & 0xffff;

				if (counterGu == 0)
				{
					s = BitReader.getString(eventInfo[item][1]);
					spriteIndex = item;
					frame = 0;
					textX = 120;
					textY = 145;
					anchor = 17;
					imageX = 240 - buttonLayers[spriteIndex].getModuleWidth(0) >> 1;
					imageY = 170;
				}
				else if (counterGu == 1)
				{
					System.out.println("k_unlock_type_event");
					String s1 = BitReader.getString(eventInfo[group][1]);
					s = new StringBuffer().append(s1).append("\n").append(BitReader.getString(itemData[item][0])).toString();
					textX = 80;
					// Pages 1 and 3 stack their visible entries 40 pixels apart using row. The
					// other pages draw at fixed spots.
					textY = 145 + row * 40;
					anchor = 20;
					spriteIndex = 49;
					frame = itemData[item][1];
					imageX = 50;
					imageY = textY - 6;
				}
				else if (counterGu == 2)
				{
					System.out.println("k_unlock_type_car");
					s = BitReader.getString(stageTable2[item][3]);
					textX = 120;
					textY = 145;
					anchor = 17;
					spriteIndex = stageTable2[item][2];
					frame = 0;
					imageX = 120;
					imageY = 240;
				}
				else if (counterGu == 3)
				{
					System.out.println("k_unlock_type_tuning_kit");
					String s2 = BitReader.getString(arrayAc[group]);
					s = new StringBuffer().append(s2).append("\n").append(BitReader.getString(itemNames[group][item])).append(" ").append(item).toString();
					textX = 80;
					textY = 145 + row * 40;
					anchor = 20;
					spriteIndex = 49;
					frame = arrayAd[group];
					imageX = 50;
					imageY = textY + 0;
				}
				else if (counterGu == 4)
				{
					System.out.println("k_unlock_type_girl");
					s = BitReader.getString(GameTables.stageRewards[item][0]);
					textX = 120;
					textY = 122;
					anchor = 17;
					spriteIndex = GameTables.stageRewards[item][1];
					frame = 0;
					imageX = 240 - sprites[spriteIndex].getFrameWidth(0) >> 1;
					imageY = 260;
				}

				buttons[1].palette = 1;
				buttons[1].palette = 0;
				drawStringAt(s, 1, textX, textY, anchor);
				setClip(0, 0, 240, 320);

				if (counterGu == 0)
				{
					buttonLayers[spriteIndex].palette = 0;
					buttonLayers[spriteIndex].paintModule(renderer, frame, imageX, imageY, 0);
				}
				else
				{
					setClip(0, 0, 240, 280);
					sprites[spriteIndex].paintFrame(renderer, frame, imageX, imageY, 0);
				}

				setClip(0, 0, 240, 320);

				row++;
			}
			// count totals all entries up to the -1 end marker and sets the limit for scrolling
			// down.
			count++;
		}

		if (counterGv > 0)
		{
			// Touch region 70 is added only when the list can scroll up, and region 71 below only
			// when it can scroll down. The public flags record whether the current touch index
			// matches each region.
			TouchRegions.addRegion(100, 100, 50, 40, 70);
			flagGv = TouchRegions.getCurrentIndex() == 70;
			drawMusicIcon(120, 115);
		}
		if (counterGv + 3 < count)
		{
			TouchRegions.addRegion(100, 245, 50, 40, 71);
			flagGw = TouchRegions.getCurrentIndex() == 71;
			drawSfxIcon(120, 265);
		}

		if (frameCounter % 16 < 8)
		{
			System.out.println("touch the screen congratulations..");
			buttons[3].palette = 0;
			measureString(wrapText(BitReader.getString(333), 3, 220), 3, 120, 253, 17);
		}

		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
		{
			System.out.println("next page............... ");
			if (counterGu == 4)
			{
				openMainMenu();
			}
			else
			{
				counterGu++;
				counterGv = 0;
			}
		}

		// While neither key 11 nor key 3 is pressed, key 12 or key 9 scrolls down one entry per
		// frame. Otherwise the list scrolls up.
		if (keyStates[11] >= 0 && keyStates[3] >= 0)
		{
			if ((keyStates[12] < 0 || keyStates[9] < 0) && counterGv + 3 < count)
			{
				counterGv++;
			}
		}
		else if (counterGv > 0)
		{
			counterGv--;
		}

		if (isReleasedInRect(0, 0, 240, 320))
		{
			System.out.println("next page.......pointer........ ");
			if (counterGu == 4)
			{
				openMainMenu();
				return ;
			}
			counterGu++;
			counterGv = 0;
		}
	}

/*
 * Runs a name-entry screen and the weather effects drawn over a perspective road. The name screen
 * draws a grid keyboard, moves a highlighted cursor with key presses, and builds playerName up to
 * 8 characters before saving and changing state. For weather, updateWeather chooses snow or rain
 * and an intensity, resetParticle and resetSplash seed the particle arrays, and drawWeather draws
 * snow flakes per visible segment or screen-space rain streaks plus splash frames. All of it
 * shares static state: the particle arrays, particleBlockOffset, which ties blocks of 15 snow
 * particles to visible segments, and the segment projection arrays that projectSegments fills
 * before drawing.
 */
    // On-screen keyboard for entering the player's name
    private static void updateNameEntry() throws Exception {
        int rows = keyboardLayout.length;
        int columns = keyboardLayout[0].length;
        // On the first frame of this state, an existing name skips the screen: state 16 goes to
        // state 0, any other returns to the menu.
        if (wasExitPending) {
            if (inputText != null && inputText.length() > 0) {
                if (previousState == 16) {
                    gotoNextNode(0);
                    return;
                }
                popMenuStack();
                return;
            }
            // Fresh entry: resets cursor and name, fills the special key cells in the bottom rows,
            // draws the static title art once and saves it so later frames only restore it.
            counterFj2 = 0;
            counterFk2 = 0;
            inputText = new String();
            keyboardLayout[rows - 1][0] = " ";
            keyboardLayout[rows - 2][2] = BitReader.getString(2);
            keyboardLayout[rows - 2][columns - 3] = BitReader.getString(0);
            beginOffscreenDraw();
            sprites[33].paintFrame(renderer, 11, 120, 320, 2);
            sprites[33].paintFrame(renderer, 11, 120, 0, 0);
            buttons[1].palette = 0;
            drawStringAt(BitReader.getString(184), 1, 120, 35, 17);
            sprites[33].paintFrame(renderer, 32, 120, 60, 0);
            sprites[33].paintFrame(renderer, 25, 120, 60, 0);
            endOffscreenDraw();
        }
        drawBackBuffer();
        // Keys are 20 wide with a 2 gap, centred; e.g. 10 columns gives rowWidth 218 and startX 11
        // + 198 = 209, so the leftmost column lands at 209 - 9 * 22 = 11.
        int rowWidth = 22 * columns - 2;
        int startX = (240 - rowWidth >> 1) + rowWidth - 20;
        int x = startX;
        int y = 110;
        int width = 20;
        for (int row = 0; row < rows; row++) {
            // Keys are laid out right to left; an empty cell widens the key left of it
            for (int column = columns - 1; column >= 0; column--) {
                if (keyboardLayout[row][column] != null) {
                    if (counterFj2 == row && counterFk2 == column) {
                        ScaledGraphics.setColor(1585208);
                        ScaledGraphics.fillRect(x, y, width, 24);
                        buttons[1].palette = 1;
                    } else {
                        buttons[1].palette = 0;
                    }
                    ScaledGraphics.setColor(16777215);
                    ScaledGraphics.drawRect(x, y, width - 1, 23);
                    drawStringAt(keyboardLayout[row][column], 1, x + (width >> 1), y + 12, 3);
                    // Reset to 0 so the +20 below gives the next key the default width of 20.
                    width = 0;
                } else {
                    width += 2;
                }
                x -= 22;
                width += 20;
            }
            x = startX;
            width = 20;
            y += 26;
        }
        buttons[2].palette = 1;
        drawStringAt(inputText, 2, 120, 66, 17);
        // The cursor blinks, visible in 5 of every 10 frames, and only while there is room for
        // another character.
        if (inputText.length() < 8 && frameCounter % 10 < 5) {
            buttons[2].measure(inputText, 0, inputText.length());
            int textWidth = Button.lastWidth;
            // Placed 2 pixels past the end of the centred name; with an empty name it is centred
            // at 120 instead.
            int cursorX = (240 - textWidth >> 1) + textWidth + 2;
            int anchor = 20;
            if (textWidth <= 0) {
                cursorX = 120;
                anchor = 17;
            }
            drawStringAt("_", 2, cursorX, 66, anchor);
        }
        showPrompt(BitReader.getString(2), BitReader.getString(1));
        if (keyStates[18] < 0 || keyStates[15] < 0 || keyStates[6] < 0) {
            String key = keyboardLayout[counterFj2][counterFk2];
            int length = inputText.length();
            // Finishing needs a non-empty name. Within this screen a space is only appended to a
            // non-empty name, so the first character is never a space and the trim loop cannot
            // empty the string.
            if (key.equals(BitReader.getString(0))) {
                if (length > 0) {
                    while (inputText.substring(inputText.length() - 1).equals(" ")) {
                        inputText = inputText.substring(0, inputText.length() - 1);
                    }
                    try {
                        saveGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gotoNextNode(0);
                }
            } else if (key.equals(" ")) {
                // A space is accepted only after at least one character and while under the
                // 8-character limit.
                if (length > 0 && length < 8) {
                    inputText = new StringBuffer().append(inputText).append(" ").toString();
                }
            } else if (key.equals(BitReader.getString(2))) {
                if (length > 0) {
                    inputText = inputText.substring(0, length - 1);
                }
            } else if (length < 8) {
                inputText = new StringBuffer().append(inputText).append(key).toString();
            }
        }
        // Adding rows - 1 instead of subtracting 1 keeps the modulo nonnegative, so row 0 with 4
        // rows wraps to 3.
        if (keyStates[11] < 0 || keyStates[3] < 0) {
            counterFj2 = (counterFj2 + rows - 1) % rows;
            skipEmptyKey(-1);
        } else if (keyStates[12] < 0 || keyStates[9] < 0) {
            counterFj2 = (counterFj2 + 1) % rows;
            skipEmptyKey(-1);
        } else if (keyStates[13] < 0 || keyStates[5] < 0) {
            counterFk2 = (counterFk2 + columns - 1) % columns;
            skipEmptyKey(-1);
        } else if (keyStates[14] < 0 || keyStates[7] < 0) {
            counterFk2 = (counterFk2 + 1) % columns;
            // Moving right scans rightwards past gaps; the other moves scan leftwards.
            skipEmptyKey(1);
        }
        // Backing out clears the name so the next visit starts fresh rather than being skipped.
        if (keyStates[19] < 0) {
            popMenuStack();
            inputText = null;
        }
    }

    // Moves the cursor along the row until it lands on a key
    private static void skipEmptyKey(int step) {
        if (keyboardLayout[counterFj2][counterFk2] == null) {
            int length = keyboardLayout[0].length;
            int next;
            for (int column = counterFk2; (next = (column + length + step) % length) != counterFk2; column = next) {
                if (keyboardLayout[counterFj2][next] != null) {
                    counterFk2 = next;
                    return;
                }
            }
        }
    }

    private static void resetSplash(int index) {
        shortGe[index] = (short) BitReader.random(0, 2);
        // Spread sideways across plus or minus (cameraX + 300) in world units.
        arrayGc[index] = BitReader.random(-(cameraX + 300), cameraX + 300);
        arrayGd[index] = BitReader.random(0, 1024);
        shortGf[index] = 0;
    }

    private static void resetParticle(int index) {
        int[] colors;
        if (counterFz2 == 1) {
            // Snow lives in world space relative to its segment, with a horizontal drift forced
            // nonzero and a fall speed per step.
            arrayFr[index] = BitReader.random(-800, 800);
            arrayFs[index] = BitReader.random(120, 1400);
            do {
                dataFu[index] = (byte) BitReader.random(-2, 2);
            } while (dataFu[index] == 0);
            dataFv[index] = (byte) BitReader.random(1, 4);
            colors = fixedArrayFp;
        } else {
            if (counterFz2 != 2) {
                return;
            }
            // Rain slants more at higher speed
            int slant = 1;
            if (player.speed > 341333) {
                slant = 3;
            } else if (player.speed > 227555) {
                slant = 2;
            }
            // Rain lives in screen space, starting above or near the top so drops fall into view.
            arrayFr[index] = BitReader.random(0, 240);
            arrayFs[index] = BitReader.random(-100, 54);
            int offset = arrayFr[index] - 120;
            // Drift grows with distance from screen centre so streaks fan outward; e.g. x 200 at
            // slant 3 gives 80 * 3 / 80 = 3, and x 40 gives -3.
            dataFu[index] = (byte) (offset * slant / 80);
            dataFv[index] = 15;
            colors = fixedArrayFq2;
        }
        dataFt[index] = (byte) BitReader.random(0, colors.length - 1);
    }

    private static void resetParticleBlock(int block) {
        // With particleBlockOffset 0 block 2 starts at slot 30; indices wrap within the 135 slots.
        int start = (block + counterFy2) * 15 % 135;
        for (int i = 0; i < 15; i++) {
            // Only the first intensity * 15 / 4 slots are refilled: all 15 at intensity 4, 7 at
            // intensity 2, none at 0.
            if (i < activeFraction * 15 / 4) {
                resetParticle(start + i);
            }
        }
    }

    /**
     * Syncs both segment trackers to the camera so updateWeather does not rotate blocks on the
     * next frame, then refills every snow block and splash.
     */
    private static void resetWeather() {
        counterFz2 = 0;
        counterFw2 = counterCt;
        counterFx2 = counterCt;
        counterFy2 = 0;
        for (int i = 0; i < 10; i++) {
            resetParticleBlock(i);
        }
        for (int i = 0; i < 15; i++) {
            resetSplash(i);
        }
    }

    private static void updateWeather(boolean active) {
        if (!active) {
            return;
        }
        // On a new segment the offset rotates so each visible segment takes over the block of the
        // one behind it, keeping flakes fixed to the road, and only the farthest block (9) is
        // refilled.
        counterFw2 = counterCt;
        if (counterFw2 != counterFx2) {
            counterFy2++;
            counterFy2 %= 10;
            counterFx2 = counterFw2;
            resetParticleBlock(9);
        }
        counterFz2 = 0;
        // Free play uses its chosen stage; otherwise the stage comes from progress[1].
        int stage = bonusMode ? altIndex : (int) config[1];
        // Stages whose first info value is 3 always snow at full intensity and skip the track
        // interpolation.
        if (eventInfo[stage][0] == 3) {
            counterFz2 = 1;
            activeFraction = 4;
            return;
        }
        if (player.segment > 0 && player.segment <= counterEy) {
            // Track position in the same units as the weather points, so both can be compared
            // directly.
            int position = player.segment * trackLength + player.x;
            // Interpolate the weather level between the two surrounding track points
            for (int i = 0; i < counterFn2 - 1; i++) {
                int level = arrayFm[i * 3 + 0];
                int segment = arrayFm[i * 3 + 1];
                int offset = arrayFm[i * 3 + 2];
                int start = segment * trackLength + offset;
                int nextLevel = arrayFm[(i + 1) * 3 + 0];
                int nextSegment = arrayFm[(i + 1) * 3 + 1];
                int nextOffset = arrayFm[(i + 1) * 3 + 2];
                int end = nextSegment * trackLength + nextOffset;
                if (position >= start && position <= end) {
                    // Linear interpolation; e.g. level 100 at position 0 and 200 at 1000 gives 160
                    // at position 600, which is rain at intensity 1 or 2.
                    counterFo2 = (position - start) * (nextLevel - level) / (end - start) + level;
                    if (counterFo2 >= 140) {
                        BitReader.random(0, 100);
                    }
                    if (counterFo2 >= 155) {
                        counterFz2 = 2;
                        if (counterFo2 >= 200) {
                            activeFraction = BitReader.random(3, 4);
                            break;
                        }
                        activeFraction = BitReader.random(1, 2);
                        break;
                    }
                    counterFz2 = 0;
                    break;
                }
            }
        }
        // When no point range matches, weatherType stays 0 and the previous intensity is kept for
        // these table lookups.
        counterGb = HudTables.dropCounts[activeFraction];
        counterGg = HudTables.splashCounts[activeFraction];
    }

    private static void drawWeather(ScaledGraphics graphics, boolean advance) {
        // Nothing is drawn or advanced when there is no weather or zero intensity.
        if (counterFz2 != 0 && activeFraction != 0) {
            clipGameArea();
            if (counterFz2 == 1) {
                int size = 5;
                for (int i = 0; i < 10; i++) {
                    // Flake size shrinks every second segment from near to far: 4, 4, 3, 3, 2, 2,
                    // then clamps at 1.
                    if (i % 2 == 0 && --size <= 0) {
                        size = 1;
                    }
                    int segment = arrayDl[i];
                    int baseY = arrayDo[i];
                    int scale = arrayDs[i];
                    int screenX = arrayDt[i];
                    int screenWidth = arrayEd[i];
                    // Segments with both top flag bits set get no snow.
                    if ((dataDk[segment] & 0xc0) != 192) {
                        int start = (i + counterFy2) * 15 % 135;
                        for (int j = 0; j < 15; j++) {
                            int index = start + j;
                            // segmentScale is 12-bit fixed point, so the product is shifted right
                            // by 12 to reach pixels.
                            int x = screenX + (screenWidth >> 1) + (screenX + cameraX + counterDh + arrayFr[index] * scale >> 12);
                            // Particles that fell below 0 or left the screen respawn only if they
                            // fall within the active count for the intensity; the rest are
                            // skipped.
                            if (arrayFs[index] <= 0 || x <= 0 || x >= 240) {
                                if (j >= activeFraction * 15 / 4) {
                                    continue;
                                }
                                resetParticle(index);
                                x = screenX + (screenWidth >> 1) + (screenX + cameraX + counterDh + arrayFr[index] * scale >> 12);
                            }
                            int y = horizonY - ((baseY + arrayFs[index] + cameraY) * scale >> 12);
                            if (advance) {
                                if (counterFz2 != 2 || player.speed <= 50) {
                                    arrayFr[index] += dataFu[index] * 5;
                                }
                                // Each advancing frame moves a flake five times its stored step.
                                arrayFs[index] -= dataFv[index] * 5;
                            }
                            // Skips points sitting exactly at the segment centre or the horizon,
                            // and anything outside 240 by 320.
                            if (x != screenX + (screenWidth >> 1) && y != horizonY && x >= 0 && y >= 0 && x <= 240 && y <= 320) {
                                ScaledGraphics.setColor(fixedArrayFp[dataFt[index]]);
                                ScaledGraphics.fillRect(x, y, size, size);
                            }
                        }
                    }
                }
            } else if (counterFz2 == 2) {
                int segment = arrayDl[0];
                // Rain is suppressed entirely while the nearest segment has both top flag bits
                // set.
                if ((dataDk[segment] & 0xc0) == 192) {
                    return;
                }
                for (int i = 0; i < counterGb; i++) {
                    // Drops at y 54 or above are not drawn yet, so new drops appear only after
                    // falling into view.
                    if (i < counterGb && arrayFs[i] > 54) {
                        ScaledGraphics.setColor(fixedArrayFq2[dataFt[i]]);
                        int length = BitReader.random(20, 25) - dataFu[i];
                        ScaledGraphics.drawLine(arrayFr[i], arrayFs[i], arrayFr[i] + dataFu[i], arrayFs[i] + length);
                    }
                    if (advance) {
                        arrayFr[i] += dataFu[i];
                        // The fall accelerates by 2 per frame from the starting speed of 15; a
                        // drop respawns once it leaves 0 to 240 sideways or passes y 289.
                        dataFv[i] += 2;
                        arrayFs[i] += dataFv[i];
                        if (arrayFr[i] < 0 || arrayFr[i] > 240 || arrayFs[i] > 289) {
                            resetParticle(i);
                        }
                    }
                    if (i < counterGg) {
                        short splashSeg = shortGe[i];
                        int depth;
                        // Depth is the segment's z plus its direction scaled by splashZ (12-bit
                        // fixed); splashes at or behind the camera are not drawn or advanced.
                        if ((depth = (arrayDq[splashSeg] * arrayGd[i] >> 12) + arrayDn2[splashSeg]) > 0) {
                            // Perspective divide around screen centre 120 using focalLength /
                            // depth.
                            int x = 120 + ((arrayDp[splashSeg] * arrayGd[i] >> 12) + arrayGc[i] + arrayDm2[splashSeg]) * focalLength / depth;
                            int worldY = (arrayDr[splashSeg] * arrayGd[i] >> 12) + arrayDo[splashSeg];
                            int y = horizonY - worldY * focalLength / depth;
                            Sprite.effects.paintAnimFrame(renderer, 2, shortGf[i], x, y, 0);
                            if (advance) {
                                shortGf[i]++;
                                // Each splash shows frames 0 and 1, then respawns at a new random
                                // spot.
                                if (shortGf[i] == 2) {
                                    resetSplash(i);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

/*
 * Runs a game as a per-frame state machine: updateState switches on gameState, and each branch
 * draws through ScaledGraphics and renderer, reads text, data and sounds through BitReader, and
 * moves on with enterState or enterStateAt. Almost all data lives in shared static fields: input
 * in keyStates, frame time in frameDelta, menu choices in menuSelection, and gameplay counters
 * that several states read and write. Branches that need setup run it once when needsRedraw or a
 * confirm flag is set, then clear the flag. Slow work is spread over frames with currentPage or
 * loadProgress, one step per call. Loading screens (states 12, 13, 40, 41) hand control to later
 * states through resumeState.
 */
  /**
   * Per-frame update of the current game state.
   */
  private static void updateState() throws Exception {
    int spare1 = 0;
    int spare2 = 0;
    int spare3 = 0;
    int spare4 = 0;
    int spare5 = 0;
    // frameDelta is fixed point with 4096 per 1000 units of deltaTime, so deltaTime 50 gives (50
    // << 12) / 1000 = 204; while isLeftHeld is set the step is fixed at 273 rather than measured.
    frameDelta = isLeftHeld ? 273 : (deltaTime << 12) / 1000;
    // Any state of 47 or above is suspended into state 43 by isLeftHeld or a press on key slot 18;
    // the state is kept in menuIndex so state 42 can return to it later.
    if (gameState >= 47 && (isLeftHeld || keyStates[18] < 0)) {
      BitReader.stopSound(0);
      menuIndex = gameState;
      setState(43);
      clearKeys();
    }
    int targetState;
    int targetArg;
    switch (gameState) {
      // Runs over four frames: clear the screen and reset BitReader when flags[0] is below 7,
      // save, wait until channel 0 is idle, then leave with enterState(-1) once titleLocked is
      // false.
      case 0:
        if (currentPage == 0) {
          ScaledGraphics.setColor(0);
          ScaledGraphics.fillRect(0, 0, 240, 320);
          if (BitReader.soundState[0] < 7) {
            BitReader.initSound();
          }
          currentPage++;
        } else if (currentPage == 1) {
          saveGame();
          currentPage++;
        } else if (currentPage == 2) {
          if (!BitReader.isPlaying(0)) {
            currentPage++;
          }
        } else if (!flagFf) {
          setState(-1);
        }
        break;
      // The screen is cleared on every frame, but the logo is only loaded on the second frame
      // (currentPage 1), so one blank frame is shown before the load starts.
      case 1:
        ScaledGraphics.setColor(0);
        ScaledGraphics.fillRect(0, 0, 240, 320);
        if (currentPage == 1) {
          initGame();
          BitReader.openPack("/4");
          imageZ = BitReader.loadImage(1);
          BitReader.closePack();
          counterY = 0;
          setState(2);
        }
        currentPage++;
        break;
      case 2:
        setClip(0, 0, 240, 320);
        ScaledGraphics.setColor(16777215);
        clipToView(0, 0, 240, 320);
        // The shift binds after the subtraction, so this centres the logo: a 100-pixel-wide logo
        // is drawn at x = (240 - 100) >> 1 = 70.
        renderer.drawImage(imageZ, 240 - imageZ.getWidth() >> 1,
                           320 - imageZ.getHeight() >> 1, 20);
        // Loads one resource group per frame while the logo is shown
        switch (counterCm) {
          // The steps depend on their order: each selectResource step (2, 5, 8) comes before the
          // steps that read from that resource, and release comes after them.
          case 1:
            Prompt.init(GloftASP4.instance, GloftASP4.display, 240, 320);
            TouchRegions.ensureInit();
            loadGame();
            break;
          case 2:
            BitReader.openPack("/1");
            break;
          case 3:
            BitReader.loadText(0, -1, -1);
            break;
          case 4:
            initShortTables();
            BitReader.closePack();
            break;
          case 5:
            BitReader.openPack("/3");
            break;
          case 6:
            BitReader.loadPackEntry(2);
            BitReader.closePack();
            break;
          case 7:
            backBuffer = Image.createImage(240, 320);
            backupGraphics = backBuffer.getGraphics();
            break;
          case 8:
            BitReader.openPack("/5");
            break;
          case 9:
            // Buttons 0 and 2 load their frames from resource "/5", which step 8 selected.
            loadButton(0, 0);
            buttons[0].buildCache(0, 0, -1, -1);
            buttons[0].freeSource();
            break;
          case 10:
            loadButton(2, 2);
            buttons[2].buildCache(0, 0, -1, -1);
            buttons[2].buildCache(1, 0, -1, -1);
            buttons[2].freeSource();
            break;
          case 11:
            loadCurrentSprite();
            break;
          default:
            break;
        }
        // loadProgress climbs to 14 and steps 12 to 14 do nothing, so loading takes about 14
        // frames; after that the logo stays up until logoTimer passes 16384, four whole units of
        // 4096.
        counterY += frameDelta;
        if (counterCm <= 13) {
          counterCm++;
        } else if (counterY > 16384) {
          counterX = 0;
          // languageIndex is fixed at 0, so the language data read is always id 2.
          dataAd = BitReader.getTextBytes(2 + counterX);
          setStateWithReturn(12, 14);
          imageZ = null;
        }
        break;
      case 4:
      case 7: {
        // Builds the slot-to-code table used by states 6 and 8; slots 0 and 16 are set to 0
        // explicitly and the unassigned slots are also 0, so none of them send a code.
        saveData = new byte[20];
        saveData[0] = 0;
        saveData[11] = 21;
        saveData[12] = 32;
        saveData[13] = 23;
        saveData[14] = 24;
        saveData[15] = 25;
        saveData[3] = 21;
        saveData[5] = 23;
        saveData[6] = 25;
        saveData[7] = 24;
        saveData[9] = 32;
        saveData[16] = 0;
        saveData[18] = 25;
        saveData[19] = 26;

        String text = BitReader.getString(175);
        unloadMenuData();
        int stateId;
        // Only state 4 starts InputState with text 175; state 7 moves to state 8 without calling
        // begin.
        if (gameState == 4) {
          System.out.println("entering");
          Prompt.open(text, 0);
          stateId = 6;
        } else {
          stateId = 8;
        }
        setState(stateId);
        break;
      }
      case 6:
      case 8: {
        byte code = 0;
        // Scans the first 20 key slots, so keyStates needs at least 20 entries; when several slots
        // are pressed the highest one wins, because each match overwrites code.
        for (int idx = 0; idx != saveData.length; idx++) {
          if (keyStates[idx] < 0) {
            code = saveData[idx];
            System.out.println(new StringBuffer()
                               .append("..................................")
                               .append(code).toString());
          }
        }
        Prompt.paint(backGraphics);
        boolean done;
        // Once InputState.update reports done, the table is dropped and the loader state 12 runs
        // with 16 as its target.
        if (done = Prompt.handleKey(code)) {
          saveData = null;
          targetState = 12;
          targetArg = 16;
          setStateWithReturn(targetState, targetArg);
        }
        break;
      }
      // Loading screen. isLeftHeld frees resources and restarts at page 0; page 0 goes to page 2
      // when a sprite is already loaded, otherwise to page 1, which loads it from "/5"; page 2
      // draws the bar until hasNegativeCounter() reports the load is done.
      case 12:
        if (isLeftHeld) {
          counterCn = 0;
          BitReader.closePack();
          unloadMenuData();
          cursorSprite = null;
          System.gc();
          currentPage = 0;
        }
        if (currentSprite != null) {
          drawSpriteScreen();
        }
        if (currentPage == 0) {
          if (currentSprite == null) {
            currentPage = 1;
          } else {
            drawSpriteScreen();
            currentPage = 2;
          }
        } else if (currentPage == 1) {
          if (currentSprite == null) {
            BitReader.openPack("/5");
            loadCurrentSprite();
            BitReader.closePack();
          }
          drawSpriteScreen();
          counterCn = 0;
          currentPage++;
        } else if (currentPage == 2) {
          if (needsRedraw) {
            System.gc();
            counterCm = 0;
            counterCn = 0;
            needsRedraw = false;
          }
          drawProgressBar(120, 50, counterCm, 39);
          if (loadMenuStep()) {
            // When the target is 35 the stage score is advanced and saved before the sound starts;
            // targets 14 and 18 get no sound 0, and only target 14 leaves soundOn untouched.
            if (currentLevel == 35) {
              updateVelocity();
              advanceStageScore();
              saveGame();
              BitReader.playSound(1, 0, 1);
            } else if (currentLevel != 14 && currentLevel != 18) {
              BitReader.playSound(0, 0, 1);
            }
            if (currentLevel != 14) {
              soundOn = true;
            }
            clearKeys();
            returnToSavedState();
            currentSprite = null;
          }
        }
        break;
      // The resume on page 1 is reached only after channel 0 has gone idle on page 0, so stage
      // data is never released while that channel is busy.
      case 13:
        cursorSprite = null;
        drawSpriteScreen();
        if (currentPage == 1) {
          unloadMenuData();
          returnToSavedState();
        } else if (!BitReader.isPlaying(0)) {
          currentPage++;
        }
        break;
      case 14: {
        // Two-choice screen with rows at y 145 and 185; a confirm or resume flag moves the
        // highlight back to the first row.
        if (wasExitPending || isLeftHeld) {
          menuSelection[0] = 0;
        }
        ScaledGraphics.setColor(14607345);
        clipToView(0, 0, 240, 320);
        buttons[2].palette = 1;
        measureText(wrapBytes(BitReader.getTextBytes(12), 2, 240), 2, 120, 110, 3);
        for (int idx = 0; idx < 2; idx++) {
          int posY = 145 + idx * 40;
          Button button;
          int frame;
          if (idx == menuSelection[0]) {
            button = buttons[1];
            frame = 1;
          } else {
            button = buttons[1];
            frame = 0;
          }
          button.palette = frame;
          // The id gameState * 1000 + idx is distinct for each state and row, for example 14001
          // for the second row here.
          drawSlider(posY, 40, idx == menuSelection[0],
                     gameState * 1000 + idx);
          drawTextWrapped(13 + idx, 1, 110, posY, 6, false);
        }
        showMessage(-1, 1, 0);
        if (handleOptionInput(0, 2, 11, 12, true)) {
          // soundChoice becomes true only when the second row is confirmed; the game then starts
          // sound 0 and moves to state 15.
          flagBb = menuSelection[0] == 1;
          showExtraInfo();
          BitReader.playSound(0, 0, 1);
          soundOn = true;
          setState(15);
        }
        break;
      }
      case 15:
        if (needsRedraw) {
          needsRedraw = false;
        }
        setClip(0, 0, 240, 320);
        drawBackBuffer();
        // Text 333 blinks: it is drawn while the low nine bits of clockTime are at most 255, which
        // is the first half of every 512-tick cycle.
        if ((lastTickTime2 & 0x1ffL) <= 255L) {
          buttons[0].palette = 1;
          drawTextAt(333, 0, 120, 270, 33);
        }
        drawCopyright(true);
        drawTimerIcon();
        if (hasReleasedKey()) {
          setState(16);
        }
        break;
      case 16:
        drawScrollingMenu();
        break;
      case 17:
        System.out.println("STATE_MENU_MAIN_CONFIRM");
        if (drawOptionMenu(1)) {
          gotoNextNode(menuSelection[1]);
        }
        break;
      case 18:
        // confirmHeld rebuilds the title and prompt once into the back buffer; on other frames
        // only drawBackBuffer copies it.
        if (wasExitPending) {
          menuSelection[1] = 0;
          if (BitReader.soundState[0] == 0) {
            BitReader.stopSound(0);
          }
          byteAt = (byte) idSetD.length;
          beginOffscreenDraw();
          setClip(0, 0, 240, 320);
          drawTitleScreen();
          ScaledGraphics.setColor(0);
          buttons[2].palette = 1;
          drawTextAt(167, 2, 120, 87, 3);
          showPrompt(BitReader.getString(2),
                     BitReader.getString(1));
          endOffscreenDraw();
          needsRedraw = false;
          dirty2[1] = true;
        }
        drawBackBuffer();
        redrawMessage();
        // Rows are 50 pixels apart starting at y 137, so the three entries sit at 137, 187 and
        // 237.
        for (int idx = 0; idx < byteAt; idx++) {
          drawSlider(137 + idx * 50, 50, menuSelection[1] == idx,
                     gameState * 1000 + idx);
          Button button;
          int posY;
          if (menuSelection[1] == idx) {
            buttons[0].palette = 1;
            button = buttons[1];
            posY = 1;
          } else {
            buttons[0].palette = 0;
            button = buttons[1];
            posY = 0;
          }
          button.palette = posY;
          drawTextWrapped(idSetD[idx], 1, 70,
                          137 + idx * 50, 6, false);
          arrayAs[idx] = Button.baseX + buttons[0].glyphMetrics[3];
          arrayAs[idx] = Button.baseX;
        }
        for (int idx = 0; idx < byteAt; idx++) {
          Button button;
          int posY;
          if (menuSelection[1] == idx) {
            buttons[0].palette = 1;
            button = buttons[1];
            posY = 1;
          } else {
            buttons[0].palette = 0;
            button = buttons[1];
            posY = 0;
          }
          button.palette = posY;
          int iconId = -1;
          // Row 0 shows text 16 or 17 depending on soundChoice, row 1 shows 18 or 19 depending on
          // unitChoice, and row 2 shows no value.
          if (idx == 0) {
            iconId = flagBb ? 16 : 17;
          } else if (idx == 1) {
            iconId = boardReset ? 18 : 19;
          }
          if (iconId != -1) {
            byte[] iconBytes;
            int align;
            int iconWidth;
            if (idx == 1) {
              iconBytes = BitReader.getTextBytes(iconId);
              align = 1;
              iconWidth = 180;
            } else {
              iconBytes = BitReader.getTextBytes(iconId);
              align = 1;
              iconWidth = 160;
            }
            showTextFlagged(iconBytes, align, iconWidth,
                             137 + idx * 50, 3, false);
          }
        }
        drawTimerIcon();
        dirty2[1] = toggleOnKey(menuSelection[1]);
        // Only confirming row 2 leaves for state 34 here; key slot 19 goes back one menu and plays
        // sound 8 only when channel 0 is free.
        if (handleOptionInput(1, byteAt, 11, 12, true)
                && menuSelection[1] == 2) {
          setState(34);
        }
        if (keyStates[19] < 0) {
          if (!BitReader.isPlaying(0)) {
            BitReader.playSound(8, 0, 1);
          }
          popMenuStack();
        }
        break;
      case 19: {
        // A negative selection is clamped to page 0 before it is used to index helpPageTextIds.
        if (menuSelection[0] < 0) {
          menuSelection[0] = 0;
        }
        if (needsRedraw) {
          if (wasExitPending) {
            menuSelection[0] = 0;
            if (BitReader.soundState[0] == 0) {
              BitReader.stopSound(0);
            }
          }
          dirty2[0] = true;
          needsRedraw = false;
          setClip(0, 0, 240, 320);
          menuSelectEnabled = false;
        }
        // The page is rebuilt only while needsRepaint[0] is set; the counter is one-based, so
        // index 0 prints "1/16".
        if (dirty2[0]) {
          beginOffscreenDraw();
          setClip(0, 0, 240, 320);
          ScaledGraphics.setColor(0);
          ScaledGraphics.fillRect(0, 0, 240, 320);
          drawDialog(renderer, BitReader.getString(168),
                     29, -1, 0, BitReader.getString(2),
                     null, false, false);
          buttons[1].palette = 1;
          measureText(wrapBytes(BitReader.getTextBytes(
                                  idSetF[menuSelection[0]]), 1, 110), 1, 120, 160, 3);
          String counterText;
          drawStringAt(counterText = new StringBuffer()
                                     .append("").append(
                                         menuSelection[0] + 1).append(
                                         "/").append(idSetF
                                                     .length).toString(),
                       0, 120, 280, 17);
          endOffscreenDraw();
          dirty2[0] = false;
        }
        drawBackBuffer();
        // The left arrow is hidden on the first page and the right arrow on the last.
        if (menuSelection[0] != 0) {
          drawArrowButton(false, 40, 160, true);
        }
        if (menuSelection[0] != idSetF.length - 1) {
          drawArrowButton(true, 200, 160, true);
        }
        handleOptionInput(0, idSetF.length, 13, 14, false);
        if (keyStates[19] < 0) {
          menuSelectEnabled = true;
          if (!BitReader.isPlaying(0)) {
            BitReader.playSound(8, 0, 1);
          }
          popMenuStack();
        }
        redrawMessage();
        break;
      }
      // Credits scroller that uses backBuffer as a ring 315 pixels tall, split into 21 rows of 15
      // pixels.
      case 20: {
        if (needsRedraw) {
          setClip(0, 0, 240, 320);
          ScaledGraphics.setColor(0);
          clipToView(0, 0, 240, 320);
          drawDialog(renderer, BitReader.getString(169),
                     30, -1, 0, BitReader.getString(2),
                     null, false, false);
          needsRedraw = false;
          if (wasExitPending) {
            beginOffscreenDraw();
            setClip(0, 0, 240, 320);
            ScaledGraphics.setColor(0);
            clipToView(0, 0, 240, 320);
            endOffscreenDraw();
            counterAy = -1;
            coinCount = 30;
            counterAw = 0;
            creditsText = BitReader.getString(coinCount);
            animTimer = 0;
            if (BitReader.soundState[0] == 0) {
              BitReader.stopSound(0);
            }
            currentMessage = ((MIDlet) GloftASP4.instance).getAppProperty(
                                              "MIDlet-Version");
            if (currentMessage == null || currentMessage.length() == 0) {
              currentMessage = "0.0.0";
            }
          }
        }
        int scrollY;
        // scrollY counts from 0 to 314 and wraps; a new text row is drawn only when scrollY / 15
        // differs from the row of the previous scrollPos.
        int charRow =
          (scrollY = (counterAy + 1) % 315) / 15;
        if (animTimer > 0) {
          beginOffscreenDraw();
          // The 59-frame pause set by text 151 draws sprite 48 into the buffer on its first frame
          // only; when the picture crosses the bottom of the ring, the part that overflows is also
          // drawn at the top.
          if (animTimer == 59) {
            clipToView(0, scrollY, 240, 59);
            counterAw = creditsText.length() + 1;
            ScaledGraphics.setColor(16777215);
            ScaledGraphics.fillRect(60, scrollY, 120, 40);
            sprites[48].paintFrame(renderer, 9, 120,
                             scrollY + buttons[0].glyphMetrics[1],
                             0);
            if (scrollY + animTimer > 320) {
              int overflow =
                320 - scrollY - buttons[0].glyphMetrics[1];
              ScaledGraphics.setColor(0);
              clipToView(0, 0, 240, 59 - overflow);
              ScaledGraphics.setColor(16777215);
              clipToView(60, 0, 120, 40 - overflow);
              sprites[48].paintFrame(renderer, 9, 120,
                               -overflow, 0);
            }
            ScaledGraphics.setColor(0);
          }
          endOffscreenDraw();
          animTimer--;
        } else if (counterAy / 15 != charRow) {
          // lineTextId moves on only after the current line is used up; it reads texts 31 to 163,
          // and text 31 has appVersion appended.
          if (counterAw >= creditsText.length()) {
            coinCount++;
            if (coinCount <= 163) {
              creditsText = null;
              String line = BitReader.getString(coinCount);
              if (coinCount == 31) {
                line = new StringBuffer().append(line).append(
                          currentMessage).toString();
              } else if (coinCount == 151) {
                animTimer = 59;
              }
              creditsText = line;
              counterAw = 0;
            } else if (coinCount > 184) {
              counterAy = -1;
              coinCount = 30;
              counterAw = 0;
              creditsText = BitReader.getString(coinCount);
            }
          }
          beginOffscreenDraw();
          int lineY = charRow * 15;
          clipToView(0, lineY, 240, 15);
          if (creditsText.length() != 0 && coinCount <= 163 && animTimer == 0) {
            int charIdx;
            // Leading spaces are skipped, wrapLine returns the end index that fits in 230 pixels,
            // and the lineCursor++ further down steps over the break character.
            for (charIdx = counterAw; charIdx < creditsText.length()
                    && creditsText.charAt(charIdx) == ' '; charIdx++) {}
            counterAw = wrapLine(creditsText, 1, charIdx, 230);
            Button.rangeStart = charIdx;
            Button.rangeEnd = counterAw;
            buttons[1].palette = 1;
            buttons[0].palette = 1;
            if (creditsText.charAt(0) == '\u00a5') {
              buttons[0].palette = 4;
              buttons[1].palette = 3;
              if (Button.rangeStart == 0) {
                Button.rangeStart++;
              }
            }
            drawStringWrapped(creditsText, 1, 120,
                              lineY + buttons[0].glyphMetrics[1],
                              17, false);
            Button.rangeStart = -1;
            Button.rangeEnd = -1;
            counterAw++;
          }
          endOffscreenDraw();
        }
        counterAy = scrollY;
        // Two blits show a 255-pixel window at y 36 to 291: with scrollY 100, ring rows 160 to 314
        // fill y 36 to 190 and rows 0 to 99 fill y 191 to 290.
        if (scrollY < 255) {
          setClip(0, 36, 240, 255 - scrollY);
          renderer.drawImage(backBuffer, 0,
                             36 - scrollY - 60, 0);
        }
        int min = Math.min(scrollY, 255);
        setClip(0, 291 - min, 240, min);
        renderer.drawImage(backBuffer, 0, 291 - scrollY,
                           0);
        if (keyStates[19] < 0) {
          currentMessage = null;
          if (!BitReader.isPlaying(0)) {
            BitReader.playSound(8, 0, 1);
          }
          popMenuStack();
        }
        redrawMessage();
        break;
      }
      case 21:
        updateNameEntry();
        break;
      case 22:
        drawMenuOptions();
        break;
      case 23:
        drawStatsScreen();
        redrawMessage();
        break;
      case 25:
        drawStageIntro();
        redrawMessage();
        break;
      case 26:
        drawLevelSelect();
        redrawMessage();
        break;
      case 27:
        drawUnitScreen();
        redrawMessage();
        break;
      case 29:
        updateSelection();
        redrawMessage();
        break;
      case 30:
        drawUpgradeScreen();
        redrawMessage();
        break;
      case 31:
        drawItemScreen();
        redrawMessage();
        break;
      case 33:
        drawShop();
        break;
      case 34:
        if (drawOptionMenu(2)) {
          if (menuSelection[2] == 1) {
            resetProgress();
            enableMenuToggle();
            resetGrid();
            saveGame();
            showExtraInfo();
          }
          setState(18);
        }
        break;
      case 35:
        drawRankings();
        message2 = BitReader.getString(197);
        redrawMessage();
        break;
      case 36:
        drawProgressScreen();
        redrawMessage();
        break;
      case 37:
        drawUnlockList();
        break;
      case 38: {
        bonusMode = true;
        byteAt = 0;
        for (int idx = 0; idx < stageCount; idx++) {
          // Counts every stage whose field 2 of variant 0 is at most cheatCost.
          if (eventSlots[idx][0][2] <= cheatCost) {
            dataAr[idx] = 1;
            byteAt++;
          } else {
            dataAr[idx] = 0;
          }
        }
        // Picks a random stage among the available ones
        int pick =
          BitReader.random(0, byteAt) + 1;
        int scan = 0;
        while (pick > 0) {
          if (dataAr[scan] == 1) {
            pick--;
          }
          scan++;
        }
        altIndex = (byte) (scan - 1);
        setState(39);
        break;
      }
      case 39: {
        // A bonus run uses the random stage with variant 0; otherwise config[1] and config[2]
        // choose the stage and variant.
        int slot = bonusMode ? altIndex : (int) config[1];
        byte variant = bonusMode ? (byte) 0 : config[2];
        if (BitReader.soundState[0] == 0
                || !BitReader.isPlaying(0)) {
          BitReader.stopSound(0);
          BitReader.playSound(7, 0, 1);
        }
        // config[5] cycles 0, 1, 2; states 42 and 50 later pick music 2 + config[5] from it.
        config[5] = (byte) ((config[5] + 1) % 3);
        gameMode = eventSlots[slot][variant][0];
        arrayAq[0] = eventSlots[slot][variant][6];
        arrayAq[1] = eventSlots[slot][variant][7];
        arrayAq[2] = eventSlots[slot][variant][8];
        counterEy = eventSlots[slot][variant][9];
        dataCj = BitReader.getTextBytes(itemData[gameMode][2]);
        counterDt = eventSlots[slot][variant][5];
        loadSubtitle();
        drawSpriteScreen();
        counterCn = 0;
        targetState = 13;
        targetArg = 40;
        setStateWithReturn(targetState, targetArg);
        break;
      }
      // Stage loader, run like state 12; the sprite shown is chosen by
      // GameData.stageRewards[config[4]][1], or index 31 when config[4] is negative.
      case 40:
        if (isLeftHeld) {
          currentPage = 0;
          counterCn = 0;
          BitReader.closePack();
          releaseResources();
          System.gc();
        }
        if (currentSprite != null) {
          drawSpriteScreen();
        }
        if (currentPage == 0) {
          if (currentSprite == null) {
            int tier = config[4] >= 0 ? GameTables.stageRewards[config[4]][1] : 31;
            if (sprites != null && sprites[tier] != null) {
              currentSprite = sprites[tier];
              currentSprite.buildCache(0, 0, -1, -1);
            }
          }
          // Page 0 waits for loadStep to be 0 before moving on; page 1 draws the bar until
          // updateShake reports done, then the stage intro (state 50) begins.
          if (counterCn == 0) {
            drawSpriteScreen();
            currentPage++;
            counterCn = 0;
          }
          break;
        }
        if (needsRedraw) {
          System.gc();
          counterCn = 0;
          counterCm = 0;
          needsRedraw = false;
        }
        drawProgressBar(120, 50, counterCm, 28);
        if (loadGameStep()) {
          currentSprite = null;
          System.gc();
          setState(50);
        }
        break;
      case 41:
        drawSpriteScreen();
        // Runs once channel 0 is idle: a finished run outside bonus mode loads state 35, any other
        // run loads state 16 with the list scrolled back to the top.
        if (currentPage == 1) {
          releaseResources();
          dataCj = null;
          if (finished && !bonusMode) {
            targetState = 12;
            targetArg = 35;
            setStateWithReturn(targetState, targetArg);
          } else {
            setStateWithReturn(12, 16);
            menuDepth = 0;
            currentMenu = 0;
            menuStack[0] = 0;
          }
        } else if (!BitReader.isPlaying(0)) {
          currentPage++;
        }
        break;
      case 42: {
        if (isLeftHeld) {
          setState(43);
          clearKeys();
        } else {
          int soundId;
          int soundArg;
          // Picks the music to resume: the win or lose sound while elapsedMillis is inside (0,
          // 20480), otherwise the stage music, unless the run is finished.
          if (elapsedMillis > 0L
                  && elapsedMillis < 20480L) {
            soundId = flagAr ? 5 : 6;
            soundArg = 0;
            BitReader.prepareSound(soundId, soundArg);
          } else if (!finished) {
            soundId = 2 + config[5];
            soundArg = 0;
            BitReader.prepareSound(soundId, soundArg);
          }
          boolean ok = true;
          if (!BitReader.isPlaying(0)) {
            int soundId2;
            int soundArg2;
            int soundLoop;
            if (elapsedMillis > 0L
                    && elapsedMillis < 20480L) {
              soundId2 = flagAr ? 5 : 6;
              soundArg2 = 0;
              soundLoop = 1;
              ok = BitReader.playSound(soundId2,
                                        soundArg2, soundLoop);
            } else if (!finished) {
              soundId2 = 2 + config[5];
              soundArg2 = 0;
              soundLoop = 0;
              ok = BitReader.playSound(soundId2,
                                        soundArg2, soundLoop);
            }
          }
          // If startSound fails, ok stays false and the state repeats next frame; only a
          // successful start, or a busy channel, returns to menuIndex.
          if (ok) {
            setState(menuIndex);
            clearKeys();
          }
        }
        break;
      }
      case 43:
        updateMenuState();
        break;
      case 44:
        if (needsRedraw) {
          drawScene();
          renderFrame2();
          if (wasExitPending || isLeftHeld) {
            menuSelection[1] = 0;
            dirty2[1] = true;
          }
          dirty2[1] = true;
          needsRedraw = false;
        }
        if (dirty2[1]) {
          setClip(0, 0, 240, 320);
          int y = drawMessageBox(4, 0, 2, 1);
          y -= 5;
          // The set choose flag overrides menuSelection[0] so that the matching picture is drawn;
          // any other value draws no picture.
          if (choseEasy) {
            menuSelection[0] = 1;
          }
          if (choseMedium) {
            menuSelection[0] = 6;
          }
          if (choseHard) {
            menuSelection[0] = 5;
          }
          if (menuSelection[0] == 5
                  || menuSelection[0] == 6 || menuSelection[0] == 1) {
            buttons[3].palette = 0;
            drawTextAt(choiceImageIds[menuSelection[0]], 3, 120, y, 3);
          }
          // Layout: the box y minus 5 for the picture, 57 lower for text 18, and 57 lower again
          // for two buttons spaced 38 apart; menuTop stores the button top minus 6.
          y += 57;
          buttons[0].palette = 1;
          drawTextAt(18, 0, 120, y, 3);
          y += 57;
          counterGu2 = y - 6;
          for (int idx = 0; idx < 2; idx++) {
            drawSlider(y + 38 * idx, 38, idx == menuSelection[1],
                       gameState * 1000 + idx);
            Button button;
            int posY;
            if (idx == menuSelection[1]) {
              button = buttons[0];
              posY = 1;
            } else {
              button = buttons[0];
              posY = 0;
            }
            button.palette = posY;
            drawTextAt(idx == 0 ? 19 : 20,
                       0, 120, y + 38 * idx, 3);
          }
          dirty2[1] = false;
        }
        if (keyStates[19] < 0) {
          BitReader.playSound(8, 0, 1);
          setState(43);
        } else {
          // soundOn is true unless picture 1 is shown with the second button highlighted.
          soundOn = (menuSelection[0] != 1 || menuSelection[1] == 0);
          if (handleOptionInput(1, 2, 11, 12, true)) {
            soundOn = true;
            if (menuSelection[1] == 0) {
              setState(43);
            } else {
              flagAr = false;
              finished = false;
              int nextState;
              // Confirming the second button clears success and finished, then goes to state 41, 0
              // or 50 depending on which flag is set.
              if (choseHard) {
                nextState = 41;
                setState(nextState);
              } else if (choseMedium) {
                nextState = 0;
                setState(nextState);
              } else if (choseEasy) {
                setupLevelData();
                nextState = 50;
                setState(nextState);
              }
              choseEasy = false;
              choseMedium = false;
              choseHard = false;
            }
          }
        }
        break;
      // State 47 enters this dialog after a failed non-bonus run; the first button goes to state
      // 41, the second resets the level and replays the intro in state 50.
      case 45: {
        if (needsRedraw) {
          BitReader.stopSound(0);
          drawScene();
          renderFrame2();
          if (wasExitPending || isLeftHeld) {
            menuSelection[1] = 0;
          }
          dirty2[1] = true;
          needsRedraw = false;
        }
        setClip(0, 0, 240, 320);
        int y = drawMessageBox(3, 0, -1, 1);
        y -= 5;
        measureText(wrapBytes(BitReader.getTextBytes(24),
                                3, 240), 3, 120, y, 3);
        y += 57;
        counterGu2 = y - 6;
        for (int idx = 0; idx < 2; idx++) {
          drawSlider(y + 38 * idx, 38, idx == menuSelection[1],
                     gameState * 1000 + idx);
          Button button;
          int posY;
          if (idx == menuSelection[1]) {
            button = buttons[0];
            posY = 1;
          } else {
            button = buttons[0];
            posY = 0;
          }
          button.palette = posY;
          drawTextAt(idx == 0 ? 19 : 20,
                     0, 120, y + 38 * idx, 3);
        }
        dirty2[1] = false;
        soundOn = menuSelection[1] == 0;
        if (handleOptionInput(1, 2, 11, 12, true)) {
          soundOn = true;
          if (menuSelection[1] == 0) {
            setState(41);
          } else {
            setupLevelData();
            setState(50);
          }
        }
        break;
      }
      case 46: {
        if (needsRedraw) {
          if (wasExitPending) {
            menuSelection[0] = 0;
            menuSelection[1] = 0;
          }
          drawScene();
          renderFrame2();
          dirty2[1] = true;
          needsRedraw = false;
        }
        if (dirty2[1]) {
          byte[] source;
          byte[] rendered = wrapBytes(source =
                                        menuSelection[1] == 0 ? BitReader.getTextBytes(21) : dataCj, 0, 200);
          // needsRedraw is raised only around renderFrame and lowered right after, so the one-time
          // setup at the top of this state is not rerun on the next frame.
          drawScene();
          needsRedraw = true;
          renderFrame2();
          needsRedraw = false;
          setClip(0, 0, 240, 320);
          int y = drawMessageBox(4, 0, 2, -1);
          y -= 5;
          buttons[3].palette = 0;
          drawTextAt(choiceImageIds[menuSelection[0]], 3, 120,
                     y, 3);
          int textY = y + 85;
          buttons[0].palette = 1;
          measureText(rendered, 0, 120, textY, 3);
          dirty2[1] = false;
        }
        int zero = 0;
        sprites[47].getFrameHeight(7);
        sprites[47].getFrameWidth(7);
        ScaledGraphics.setColor(0);
        ScaledGraphics.fillRect(0, 185, 240, 50);
        if (menuSelection[1] >= 1) {
          drawArrowButton(false, 40, 210, true);
        }
        if (menuSelection[1] < 1) {
          drawArrowButton(true, 200, 210, true);
        }
        // Key slots 13 or 5 turn back a page and 14 or 7 turn forward; there are only pages 0 and
        // 1.
        if ((keyStates[13] < 0 || keyStates[5] < 0)
                && menuSelection[1] >= 1) {
          menuSelection[1]--;
          dirty2[1] = true;
        }
        if ((keyStates[14] < 0 || keyStates[7] < 0)
                && menuSelection[1] < 1) {
          menuSelection[1]++;
          dirty2[1] = true;
        }
        if (keyStates[19] < 0) {
          BitReader.playSound(8, 0, 1);
          returnToPreviousState();
        }
        break;
      }
      case 47: {
        // When controlMode is set, key slot 10 and key slot 8 end the run at once by pushing the
        // lap past lapLimit and setting a result for the current mode.
        if (cheatEnabled) {
          if (keyStates[10] < 0) {
            player.lane = counterEy + 1;
            byte eventCode;
            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
              if (gameMode != 5) {
                if (gameMode == 1) {
                  counterEk = 0;
                  activeLayer = arrayAq[BitReader.random(0, 3)];
                } else if (gameMode == 4) {
                  bossActive = true;
                  eventCode = 0;
                  counterEk = eventCode;
                }
              } else {
                eventCode = 0;
                counterEk = eventCode;
              }
            } else {
              eventCode = (byte) BitReader.random(0, 3);
              counterEk = eventCode;
            }
          }
          if (keyStates[8] < 0) {
            player.lane = counterEy + 1;
            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
              if (gameMode == 5) {
                counterEk = 1;
              } else if (gameMode == 1) {
                activeLayer = 0;
              } else if (gameMode == 4) {
                Sprite.frames[0][0] = Sprite.frames[0][1];
              }
            } else {
              counterEk = 4;
            }
          }
        }
        // The run is finished when the lap passes lapLimit, when in mode 4 the boss is active and
        // brakeTimer has run out, or when in mode 1 activeSlot reaches goalValues[0].
        finished = player.lane > counterEy
                   || gameMode == 4 && activeSlot <= 0 && bossActive
                   || gameMode == 1 && activeLayer >= arrayAq[0];
        if (!finished && player.viewIndex != -1
                && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
          counterEl += deltaTime;
        }
        if (counterEu2 >= 0) {
          counterEu2 -= frameDelta;
        }
        // While brakeTimer runs, frameDelta is cut to a third for the rest of the frame (204
        // becomes 68); when it expires a redraw is flagged and braking ends.
        if (activeSlot > 0) {
          activeSlot -= frameDelta;
          boolean ok;
          if (activeSlot > 0 && !finished) {
            frameDelta /= 3;
            ok = true;
          } else {
            activeSlot = 0;
            needsRedraw = true;
            ok = false;
          }
          braking = ok;
        }
        stepAnimation();
        if (counterBz2 > 0) {
          counterBz2 -= frameDelta;
          if (counterBz2 <= 0) {
            int tier = 0;
            boolean bossFlag = cameraRig.active;
            // Chooses the first tier at or above comboBonus, stopping at the last one; with tiers
            // 100 and 200 and comboBonus 150 the tier is 1, and bestScore gains 50, plus 200 more
            // when cameraRig is active.
            for (; comboBonus > fixedArrayFm[tier]
                 && tier < fixedArrayFm.length - 1; tier++) {}
            bestScore += fixedArrayFm[tier] - comboBonus;
            arrayAt[13] += fixedArrayFm[tier] - comboBonus;
            if (bossFlag) {
              bestScore += fixedArrayFm[tier];
              arrayAt[13] += fixedArrayFm[tier];
            }
            counterBy |= 0x40;
            pushPopup(tier, bossFlag);
            bonusCount2 = 0;
            comboBonus = 0;
          }
        }
        // The cooldown is frozen while braking, and bit 0x80 of eventFlags is raised on the frame
        // it expires.
        if (!braking && cooldown > 0) {
          cooldown -= frameDelta;
          if (cooldown <= 0) {
            counterBy |= 0x80;
          }
        }
        if (cameraOffset > 0) {
          // Decays 200 per 4096 of frameDelta: at 204 that is 200 * 204 >> 12 = 9 per frame,
          // floored at 0.
          cameraOffset -= 200 * frameDelta >> 12;
          if (cameraOffset < 0) {
            cameraOffset = 0;
          }
        }
        updateGameState(frameDelta);
        // The banner captured in state 49 is turned grey once, on the first gameplay frame after
        // capture.
        if (bannerPending) {
          drawGrayscale(bannerImage, 4096);
          bannerPending = false;
        }
        updateCameraAngle(frameDelta);
        initRandomOffsets();
        int gauge;
        // A finished run snaps all gauges to the target; in normal play gaugeValue snaps and
        // gaugeLag catches up a frame later; while braking or slowed the lagging values move
        // gradually instead.
        if (finished) {
          counterBz = counterBs;
          counterBa = counterBs;
          gauge = counterBs;
          counterBb = gauge;
        } else if (!braking && Sprite.slowTimer <= 0) {
          if (counterBz != counterBs) {
            counterBz = counterBs;
          } else {
            counterBa = counterBz;
          }
          gauge = counterBz;
          counterBb = gauge;
        } else {
          counterBz = counterBs;
          if (braking) {
            int diff;
            if ((diff = counterBz - counterBa) > 0) {
              // gaugeLag covers the remaining gap in proportion to frameDelta / brakeTimer, so it
              // arrives as the brake ends: a gap of 1000 with brakeTimer 2000 and frameDelta 68
              // adds 34.
              counterBa += frameDelta * diff / activeSlot;
            }
            if (counterBa > counterBz) {
              counterBa = counterBz;
            }
          } else {
            counterBa = counterBz;
          }
          if (Sprite.slowTimer <= 0) {
            gauge = counterBz;
            counterBb = gauge;
          } else {
            int diff;
            if ((diff = counterBb - counterBz) > 0) {
              // Step rate is gap per unit of slowTimer: a gap of 2048 over slowTimer 4096 gives
              // 2048, and frameDelta 204 then moves gaugeTrail down by 102.
              int step = (diff << 12) / Sprite.slowTimer;
              counterBb -= step * frameDelta >> 12;
            }
            if (counterBb < counterBz) {
              gauge = counterBz;
              counterBb = gauge;
            }
          }
        }
        drawScene();
        renderFrame2();
        if (counterBh > 0) {
          counterBh -= frameDelta;
          drawSpeedometer();
          int offX = 0;
          int offY = 0;
          // Above 12288 the banner slides in from above (bannerTimer 14336 gives offY 55), and
          // below 4096 it slides out to the right by up to 142 pixels.
          if (counterBh < 4096) {
            offX = (4096 - counterBh) * 142 / 4096;
          } else if (counterBh > 12288) {
            offY = (counterBh - 12288) * 110 / 4096;
          }
          ScaledGraphics.setColor(16777215);
          clipToView(98 + offX, 60 - offY,
                     bannerImage.getWidth() + 4, 104);
          renderer.drawImage(bannerImage, 100 + offX, 62 - offY, 20);
          clipToView(98 + offX, 60 - offY + 100 + 4, 124, 16);
          drawNumber(fixedArrayFm[bannerIndex], 108, 0, 2,
                     160 + offX, 178 - offY, 33);
        }
        if (cameraBlend > 0) {
          cameraBlend -= frameDelta;
          if (cameraBlend < 0) {
            cameraBlend = 0;
          }
          int targetH;
          // Each camera value moves toward the target for player.viewIndex by blend / 6144 of the
          // remaining gap, using the value already blended, so the approach compounds; a blend of
          // 3072 halves the gap.
          cameraHeight = (targetH = arrayEw[player.viewIndex])
                         + (cameraHeight - targetH) * cameraBlend / 6144;
          int targetF;
          focalLength = (targetF = arrayEx[player.viewIndex])
                        + (focalLength - targetF) * cameraBlend / 6144;
          int targetR;
          cameraRadius = (targetR = arrayEy[player.viewIndex])
                         + (cameraRadius - targetR) * cameraBlend / 6144;
        }
        if (finished) {
          flagAr = false;
          // Success per mode: mode 5 needs rank 0, mode 1 activeSlot at goalValues[2], mode 0 rank
          // up to 2, modes 2 and 3 rank below 3, mode 4 the boss flag.
          if (gameMode == 5) {
            flagAr = counterEk == 0;
          } else if (gameMode == 1) {
            flagAr = activeLayer >= arrayAq[2];
          } else if (gameMode == 0) {
            flagAr = counterEk <= 2;
          } else {
            boolean flag;
            if (gameMode == 4) {
              flag = bossActive;
              flagAr = flag;
            } else if (gameMode == 3) {
              counterEl = (int) (counterEl + bonusAccum * 1000L);
              bonusAccum = 0L;
              flagAr = counterEk < 3;
            } else if (gameMode == 2) {
              flag = counterEk < 3;
              flagAr = flag;
            }
          }
          drawSpeedometer();
          if (flagAr && gameMode != 4) {
            int rank = counterEk;
            byte cfgType = config[1];
            // The first mode 5 win on a stage type sets its unlock flag, queues event 2 for it and
            // adds 2 to comboCount.
            if (gameMode == 5 && dataGq[fixedArrayGo[cfgType] + 1] == 0) {
              dataGq[fixedArrayGo[cfgType] + 1] = 1;
              queueEvent(2, fixedArrayGo[cfgType] + 1);
              comboCount += 2;
            }
            if (gameMode == 1) {
              int rankIdx;
              if (activeLayer >= arrayAq[0]) {
                rankIdx = 0;
                rank = rankIdx;
              } else if (activeLayer >= arrayAq[1]) {
                rankIdx = 1;
                rank = rankIdx;
              } else if (activeLayer >= arrayAq[2]) {
                rankIdx = 2;
                rank = rankIdx;
              }
            }
            // The drawn layer frame is 17 + (2 - rank), so rank 0 shows frame 19 and rank 2 shows
            // frame 17.
            activeButton.paintFrame(renderer, 17 + (2 - rank), 120, 163, 0);
          }
          ScaledGraphics.setColor(0);
          // Draws every second line from y 153 to 167, eight lines in all, behind the result text.
          for (int lineY = 153; lineY < 168; lineY += 2) {
            ScaledGraphics.drawLine(0, lineY, 240, lineY);
          }
          if (gameMode == 4 || !flagAr) {
            drawTextAt(flagAr ? 62 : 63, 3, 120, 160, 3);
          }
          if (player.phase == 0) {
            if (gameMode != 1 && gameMode == 4 && flagAr && frameCount % 4 < 2) {
              drawNumber(bestScore, 108, 0, 3, 120, 80, 17);
            }
            if (elapsedMillis == 0L) {
              BitReader.playSound(flagAr ? 5 : 6, 0, 1);
            }
            // Continues once channel 0 is idle after 20480 (five units of 4096) or, whatever the
            // channel does, after 40960; a failure outside bonus mode goes to the retry dialog.
            if (!BitReader.isPlaying(0) && elapsedMillis > 20480L
                    || elapsedMillis > 40960L) {
              BitReader.stopSound(0);
              if (!flagAr && !bonusMode) {
                setState(45);
                break;
              }
              if (frameCounter % 16 < 8) {
                buttons[3].palette = 0;
                measureString(wrapText(BitReader.getString(103), 3, 220),
                           3, 120, 255, 17);
              }
              // Nothing is recorded until key slot 15, key slot 6 or a touch anywhere on the
              // screen; until then the prompt keeps blinking.
              if (keyStates[15] >= 0 && keyStates[6] >= 0
                      && !isPressedInRect(0, 0, 240, 320)) {
                break;
              }
              if (!bonusMode) {
                byte cfgType = config[1];
                byte cfgLevel = config[2];
                int[] row;
                byte col;
                int score;
                // Modes 1 and 2 keep the higher result (activeSlot or missionTime); modes 0, 3, 4
                // and 5 keep the lower missionTime.
                if (gameMode != 0 && gameMode != 4
                        && gameMode != 3 && gameMode != 5) {
                  if (gameMode == 2) {
                    if (bestScores[cfgType][cfgLevel] == -1
                            || counterEl > bestScores[cfgType][cfgLevel]) {
                      row = bestScores[cfgType];
                      col = cfgLevel;
                      score = counterEl;
                      row[col] = score;
                    }
                  } else if (gameMode == 1
                             && (bestScores[cfgType][cfgLevel] == -1
                                 || activeLayer > bestScores[cfgType][cfgLevel])) {
                    row = bestScores[cfgType];
                    col = cfgLevel;
                    score = activeLayer;
                    row[col] = score;
                  }
                } else if (bestScores[cfgType][cfgLevel] == -1
                           || counterEl < bestScores[cfgType][cfgLevel]) {
                  row = bestScores[cfgType];
                  col = cfgLevel;
                  score = counterEl;
                  row[col] = score;
                }
                if (gameMode == 5) {
                  // Mode 5 earns twice GameData.scoreThresholds[config[3]], and the same amount is
                  // stored in resultTable[9][1].
                  bestScore += GameTables.scoreThresholds[config[3]] * 2;
                  gridValues[9][1] = GameTables.scoreThresholds[config[3]] * 2;
                } else if (gameMode == 1) {
                  int rank;
                  if (activeLayer >= arrayAq[0]) {
                    rank = 0;
                    counterEk = rank;
                  } else if (activeLayer >= arrayAq[1]) {
                    rank = 1;
                    counterEk = rank;
                  } else if (activeLayer >= arrayAq[2]) {
                    rank = 2;
                    counterEk = rank;
                  }
                }
                arrayAt[16] = bestScore;
                // Clearing a stage for the first time adds 2 to comboCount; after that the star
                // entry only improves toward rank 0.
                if (bestStars[cfgType][cfgLevel] == -1) {
                  comboCount += 2;
                  bestStars[cfgType][cfgLevel] = (byte) counterEk;
                } else if (bestStars[cfgType][cfgLevel] > (byte) counterEk) {
                  bestStars[cfgType][cfgLevel] = (byte) counterEk;
                }
                if (totalScore > 99999999) {
                  totalScore = 99999999;
                }
              }
              setState(41);
              break;
            }
            // elapsedMillis grows in frameDelta units, so the 20480 and 40960 limits are five and
            // ten units of 4096.
            elapsedMillis += (long) frameDelta;
          }
        }
        needsRedraw = false;
        if ((frameCounter & 7) == 0) {}
        break;
      }
      case 48: {
        resetShake();
        drawScene();
        renderFrame2();
        // When the timer expires the scene is reset and state 51 runs with 47 to follow; the
        // penalty is half of bestScore (1001 loses 500), or just 1 when config[4] is 1.
        counterEw -= frameDelta;
        if (counterEw <= 0) {
          keyStates[15] = 0;
          comboCount2 = 0;
          Sprite.resetAll();
          Sprite.clearEffects();
          cellEi.active = false;
          compactLayout = false;
          countdown = 819;
          setStateWithReturn(51, 47);
          int refund = config[4] == 1 ? 1 : bestScore / 2;
          bestScore -= refund;
          arrayAt[14] -= refund;
          arrayAt[15]++;
        }
        break;
      }
      case 49: {
        // Points ScaledGraphics at bannerImage and moves the origin so that the screen band
        // centred at x 120 and ending at y 289 lands in the image, then moves it back before
        // drawing the number.
        ScaledGraphics prevRenderer = renderer;
        ScaledGraphics.setColor(16777215);
        setClip(0, 0, 240, 320);
        clipToView(0, 0, 240, 320);
        // Render the scene into the banner image
        ScaledGraphics.graphics = bannerImage.getGraphics();
        ScaledGraphics.translate(-(120 - bannerImage.getWidth() / 2),
                                 -(289 - bannerImage.getHeight()));
        drawScene();
        ScaledGraphics.translate(120 - bannerImage.getWidth() / 2,
                                 289 - bannerImage.getHeight());
        drawNumber(scaleValue(player.phase), boardReset ? 25 : 26, 0,
                   2, 0, 0, 20);
        renderer = prevRenderer;
        bannerPending = true;
        boostActive = false;
        setState(47);
        break;
      }
      case 50: {
        // Intro sequence run by introStep: set zoom, start music, reset the timer, lower the
        // camera, fill the gauge, show layers 17, 18 and 19 for 2457 each, then start play in
        // state 47.
        if (counterEs2 >= 3) {
          counterEr2 += frameDelta;
        }
        Sprite.updateAll(frameDelta);
        int eventId = -1;
        counterEu2 = 0;
        player.speed = 200;
        // break block1 skips the trailing step code; a plain break from the switch runs the step 6
        // code (layer 18) and break block2 runs the step 7 code (layer 19).
        block1:
        {
          block2:
          {
            switch (counterEs2) {
              case 0:
                counterEu2 = 0;
                counterEs2++;
                cameraAngle = 1024;
                break block1;
              case 1:
                if (BitReader.isPlaying(0)) {
                  BitReader.stopSound(0);
                }
                BitReader.playSound(2 + config[5], 0, 0);
                counterEs2++;
                break block1;
              case 2:
                counterEs2++;
                counterEr2 = 0;
                break block1;
              case 3: {
                cameraHeight = 420;
                int progress;
                // Quadratic ease over 6144 ticks: at introTime 3072, progress is 2048, ease is
                // 2048 * 2048 >> 12 = 1024, and the height is 420 + 200 = 620.
                if ((progress = (counterEr2 << 12) / 6144) > 4096) {
                  progress = 4096;
                }
                int inv;
                int ease = (inv = 4096 - progress) * inv >> 12;
                cameraHeight += 800 * ease >> 12;
                if (cameraHeight < 420) {
                  cameraHeight = 420;
                }
                if (player.viewIndex != -1) {
                  player.viewIndex = 0;
                }
                if (counterEr2 > 6144) {
                  if (config[4] == 0) {
                    counterBa = 4096;
                    counterBs = 4096;
                  }
                  counterEr2 = 0;
                  counterEs2++;
                }
                break block1;
              }
              case 4:
                cameraHeight = 420;
                // The gauge fills at half frameDelta toward gaugeLag while ammoCount climbs to
                // 3276; modes 2 and 3 then jump straight to step 8, skipping the three layers.
                if (ammoCount < 3276) {
                  if (counterBz < counterBa) {
                    counterEr2 = 0;
                    counterBz += frameDelta >> 1;
                    if (counterBz > counterBa) {
                      counterBz = counterBa;
                    }
                    counterBb = counterBz;
                  }
                  ammoCount += frameDelta >> 1;
                } else {
                  if (counterEr2 > 2457) {
                    counterEr2 = 0;
                    if (gameMode != 2 && gameMode != 3) {
                      counterEs2++;
                    } else {
                      counterEs2 = 8;
                    }
                  }
                }
                break block1;
              case 5:
                cameraHeight = 420;
                eventId = 17;
                if (counterEr2 > 2457) {
                  counterEr2 = 0;
                  counterEs2++;
                  break;
                }
                break block1;
              case 6:
                break;
              case 7:
                break block2;
              case 8: {
                eventId = -1;
                if (gameMode == 1 || gameMode == 5 || gameMode == 0) {
                  player.phase = 0;
                }
                counterEu2 = 3000;
                int scaled;
                // scaled is (chargeLevel - 1024) * 8, so chargeLevel from 1280 to 1536 falls in
                // range and fills the gauge, raising bit 0x80000.
                if ((scaled = (baseAngle - 1024 << 12) / 512) >= 2048
                        && scaled <= 4096) {
                  counterBs = 4096;
                  counterBy |= 0x80000;
                }
                setState(47);
                counterBy |= 0x40000;
                break block1;
              }
              default:
                break block1;
            }
            cameraHeight = 420;
            eventId = 18;
            if (counterEr2 <= 2457) {
              break block1;
            }
            counterEr2 = 0;
            counterEs2++;
          }
          if (player.viewIndex != -1) {
            player.viewIndex = 1;
          }
          eventId = 19;
          if (counterEr2 > 2457) {
            counterEr2 = 0;
            counterEs2++;
            eventId = -1;
          }
        }
        if (gameMode == 2 || gameMode == 3) {
          updateGameState(frameDelta);
        }
        drawScene();
        renderFrame2();
        drawSpeedometer();
        if (eventId != -1 && player.viewIndex != -1) {
          activeButton.paintFrame(renderer, eventId, 120, 160, 0);
        }
        // With none of key slots 15, 11, 6 or 3 active, zoom eases toward 1024; otherwise the
        // player moves and zoom eases toward 1792, with each frame covering min(3 * frameDelta,
        // 4096) / 4096 of the gap (about 15% at 204).
        if (keyStates[15] <= 0
                && keyStates[11] <= 0
                && keyStates[6] <= 0
                && keyStates[3] <= 0) {
          cameraAngle += Math.min(Math.max(frameDelta * 3, 0), 4096)
                        * (1024 - cameraAngle) >> 12;
        } else {
          if (keyStates[15] == 1
                  || keyStates[11] == 1
                  || keyStates[6] == 1
                  || keyStates[3] == 1) {
            Sprite.play(18, 4096, false, 10);
          }
          player.update(frameDelta);
          cameraAngle += Math.min(Math.max(frameDelta * 3, 0), 4096)
                        * (1792 - cameraAngle) >> 12;
        }
        break;
      }
      case 51:
        ScaledGraphics.setColor(0);
        setClip(0, 0, 240, 320);
        ScaledGraphics.fillRect(0, 0, 240, 320);
        // Shows a black screen until countdown falls below 0, then places the player again and
        // steps forward by 1024 while the top nibble of the tile flag is 0x8000.
        countdown -= frameDelta;
        if (countdown < 0) {
          player.place(player.lane, player.segment, player.row, 0);
          while ((itemsB[player.segment] & 0xf000) == 32768) {
            player.moveStep(1024);
          }
          counterCr = player.speed;
          player.hidden = false;
          player.locked = false;
          player.pose = 0;
          Sprite.slowTimer = 0;
          Sprite.targetLane = -1;
          Sprite.resetTargets();
          if (gameMode != 2 && gameMode != 3 && cannon.active) {
            cannon.place(player.lane, player.segment, player.row, 9216);
            cannon.phase = 0;
            cannon.speed = 0;
            cannon.charge = 0;
            cannon.resetPath();
          }
          // In mode 5 a respawn on lane 0 or 1 adds 30 to timeLimit and triggers event 15.
          if (gameMode == 5 && player.lane < 2) {
            counterEx += 30;
            triggerEvent(15);
          }
          if (gameMode != 2 && gameMode != 3) {
            boss.active = false;
          }
          cameraLag = 16384;
          clearKeys();
          returnToSavedState();
        }
        break;
      default:
        break;
    }
    // Counted once per call in every state; state 47 uses it for the bestScore blink (frameCount %
    // 4 < 2).
    frameCount++;
  }

/*
 * Holds the shared static state for a menu screen, stage scoring, reward unlocks and touch input,
 * with methods that read and write those fields directly. updateMenuState redraws the option rows
 * through drawMenuRow when a redraw flag is set, then turns confirmed input into an enterState
 * call. Scoring runs in steps: advanceStageScore raises and caps stageScore, updateStageTier
 * derives grade, bar position and stars, and advanceStageProgress moves the bar toward its target.
 * The unlock methods compare scores against tables, flip entries from 0 to 1, and record each
 * unlock with queueEvent in cachedLevelData. The pointer callbacks store coordinates that the
 * rectangle tests later turn into synthetic keyPressed/keyReleased calls.
 */
    private static final int COLOR_TRANSPARENT = 0x00000000;

    private static void updateMenuState() throws Exception {
        // A full redraw while a side is held or an exit is pending also moves the selection back
        // to row 0.
        if (needsRedraw) {
            if (isLeftHeld || wasExitPending || exitPending) {
                menuSelection[1] = (menuSelection[0] = 0);
            }
            dirty2[0] = true;
        }
        // Layout: the message box returns a y, the title is drawn 5 px above it, and the seven
        // rows follow at 38 px steps starting 38 px below the title.
        if (needsRedraw || dirty2[0] || isLeftHeld) {
            if (isLeftHeld || wasExitPending) {
                drawScene();
                renderFrame2();
            }
            setClip(0, 0, 240, 320);
            buttons[0].palette = 1;
            int y = drawMessageBox(7, 0, 2, 1);
            y -= 5;

            buttons[3].palette = 0;
            drawTextAt(3, 3, 120, y, 3);
            y += 38;
            for (int row = 0; row < 7; row++) {
                drawMenuRow(y, row);
                y = y + 38;
            }
            needsRedraw = false;
            dirty2[0] = false;
        }
        // Rows 2 and 3 are toggles; the toggle result becomes the row-0 dirty flag so the next
        // frame redraws.
        if (menuSelection[0] == 2) {
            dirty2[0] = toggleOnKey(0);
        } else if (menuSelection[0] == 3) {
            dirty2[0] = toggleOnKey(1);
        }

        // soundOn follows whether any row other than 0 is selected, and slot 1 records this
        // frame's selection.
        soundOn = menuSelection[0] != 0;
        menuSelection[1] = menuSelection[0];

        // On a confirmed choice all three difficulty flags are cleared first, so exactly one is
        // set when state 44 is entered from rows 1, 5 or 6.
        if (handleOptionInput(0, choiceImageIds.length, 11, 12, true)) {

            choseEasy = false;
            choseMedium = false;
            choseHard = false;
            switch (menuSelection[0]) {
                case 0:
                    soundOn = true;
                    setState(42);
                    break;
                case 1:
                    choseEasy = true;
                    setState(44);
                    break;
                case 2:
                case 3:
                    // Rows 2 and 3 do not change state; they only mark dirty2[1].
                    dirty2[1] = true;
                    break;
                case 4:
                    setState(46);
                    break;
                case 5:
                    choseHard = true;
                    setState(44);
                    break;
                case 6:
                    choseMedium = true;
                    setState(44);
                    break;
                default:
                    break;
            }
        }
        // A negative value in keyStates[19] forces state 42 whatever row is selected, and runs
        // after the row handling.
        if (keyStates[19] < 0) {
            setState(42);
        }
    }

    private static void drawMenuRow(int y, int row) {
        try {
            // Sprite 33 is loaded from resource "/5" only on first use; a load failure is printed
            // and the row is still drawn.
            if (sprites[33] == null) {
                BitReader.openPack("/5");
                loadButtonSlot(33, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The slider id packs the state into the thousands and the row below, so row 3 in state 41
        // gives 41003, the same form handleCommand decodes.
        drawSlider(y, 38, menuSelection[0] == row, gameState * 1000 + row);
        buttons[0].palette = menuSelection[0] == row ? 1 : 0;
        int textId = -1;
        // Rows 2 and 3 append a state text to their label and are drawn with wrapLine; the other
        // rows draw their single text id.
        if (row == 2) {
            // Identify the text ID based on bonus mode status
            textId = flagBb ? 14 : 13;
        } else if (row == 3) {
            // Identify the text ID based on board reset status
            textId = boardReset ? 25 : 26;
        }

        if (textId == -1) {
            drawTextAt(choiceImageIds[row], 0, 120, y, 3);
        } else {
            drawStringAt(BitReader.getString(choiceImageIds[row]) + BitReader.getString(textId), 0, 120, y, 3);
        }
    }

    private static void showExtraInfo() throws Exception {
        // Volume is 100 while bonusMode is on and 0 otherwise.
        BitReader.setVolume(0, flagBb ? 100 : 0);
    }

    private static void initPlayerSprite() {
        cannon.active = true;
        // The angle is shifted left by 10, so cannonAngle 3 is passed as 3072.
        cannon.attach(player, counterEx << 10);
        cannon.state = 2;
        cannon.direction = player.direction;
        flagEc = false;
    }

    private static int findThresholdIndex(int value) {
        int index;
        // Advances while the value is strictly above the next threshold: 25000 stops at index 2,
        // and 20000 stays at index 1 because equality does not advance. The result can reach 30.
        for (index = 0; index < scoreThresholds.length - 1 && value > scoreThresholds[index + 1]; index++) {
        }
        return index;
    }

    // Reads a region of the image and spreads its rows out to the given stride, starting at offset.
    private static void shiftImagePixels(Image image, int[] pixels, int offset, int stride, int srcX, int srcY, int width, int height) {
        // getRGB packs the rows tightly with scanlength equal to width; the loop then moves each
        // row to offset plus row times stride, so pixels must hold at least offset +
        // stride*(height-1) + width entries.
        image.getRGB(pixels, 0, width, srcX, srcY, width, height);
        int rowGap = stride - width;
        int shift = rowGap * height + offset;
        // A zero total displacement means stride equals width and offset is 0, so the packed
        // layout is already final.
        if (shift == 0) {
            return;
        }
        // Rows move from last to first because each row moves further than the one above it; going
        // top-down would overwrite rows not yet read. Vacated source pixels are set to
        // transparent.
        for (int row = height - 1; row >= 0; row--) {
            shift -= rowGap;
            int rowStart = row * width;
            for (int col = 0; col < width; col++) {
                pixels[rowStart + shift + col] = pixels[rowStart + col];
                pixels[rowStart + col] = COLOR_TRANSPARENT;
            }
        }
    }

    /**
     * Restores the starting unlock state: levelFlags come from the table, and every other grid is
     * cleared before its fixed entries are set.
     */
    private static void resetLevelFlags() {
        for (int row = 0; row < dataGq.length; row++) {
            dataGq[row] = (byte) stageTable2[row][6];
        }

        for (int row = 0; row < columnFlags.length; row++) {
            columnFlags[row] = 0;
        }

        for (int row = 0; row < bankData.length; row++) {
            for (int col = 0; col < bankData[row].length; col++) {
                bankData[row][col] = 0;
            }
        }

        for (int row = 0; row < cellStates.length; row++) {
            for (int col = 0; col < cellStates[row].length; col++) {
                // Rows 0 and 1 and column 0 start at 2, which the tier scan never reaches.
                cellStates[row][col] = (byte) ((row == 0 || row == 1 || col == 0) ? 2 : 0);
            }
        }

        // Set after the clear so the first bank entry starts unlocked and unlockStageRewards never
        // queues an event for it.
        bankData[0][0] = 1;
    }

    /**
     * Marks every still-locked entry as unlocked without queuing events; levelFlags[0], cellStates
     * column 0 and any entry already at 2 keep their values.
     */
    private static void fillDefaultFlags() {
        for (int row = 1; row < dataGq.length; row++) {
            if (dataGq[row] == 0) {
                dataGq[row] = 1;
            }
        }

        for (int row = 0; row < columnFlags.length; row++) {
            if (columnFlags[row] == 0) {
                columnFlags[row] = 1;
            }
        }

        for (int row = 0; row < bankData.length; row++) {
            for (int col = 0; col < bankData[row].length; col++) {
                if (bankData[row][col] == 0) {
                    bankData[row][col] = 1;
                }
            }
        }

        for (int row = 0; row < cellStates.length; row++) {
            for (int col = 1; col < cellStates[row].length; col++) {
                if (cellStates[row][col] == 0) {
                    cellStates[row][col] = 1;
                }
            }
        }
    }

    private static void unlockStarRewards() {
        for (int row = 0; row < columnFlags.length; row++) {
            // Each locked column unlocks once grade reaches column 3 of its
            // GameTables.stageRewards row, queuing a type-4 event with the column index and adding
            // 2 to comboCount.
            if (columnFlags[row] == 0 && counterBe >= GameTables.stageRewards[row][3]) {
                columnFlags[row] = 1;
                queueEvent(4, row);
                comboCount += 2;
            }
        }
    }

    private static void unlockStageRewards() {
        for (int row = 0; row < bankData.length; row++) {
            for (int col = 0; col < bankData[row].length; col++) {
                if (counterGw >= tableGn[row][col] && bankData[row][col] == 0) {
                    bankData[row][col] = 1;
                    // The type-1 value packs the row into the high 16 bits, so row 2 with slot
                    // value 5 gives 131077; unlocking column 0 also queues a type-0 event for the
                    // row.
                    queueEvent(1, (row << 16) + eventSlots[row][col][0]);
                    if (col == 0) {
                        queueEvent(0, row);
                    }
                }
            }
        }
    }

    private static void unlockTierRewards() {
        // Summed as long before the comparison; a table byte of 12 requires a total of 120000.
        long total = totalScore + bonusCount;
        for (int row = 2; row < cellStates.length; row++) {
            for (int col = 1; col < cellStates[row].length; col++) {
                if (total >= dataAh[row][col][0] * 10000 && cellStates[row][col] == 0) {

                    cellStates[row][col] = 1;
                    // The type-3 value packs row and column, so (3, 4) gives 196612.
                    queueEvent(3, (row << 16) + col);
                    comboCount++;
                }
            }
        }
    }

    private static void advanceStageScore() {
        int previousScore = counterGw;
        counterGx = 0;
        // Once stageScore reaches the cap gradeThresholds[29], no gain is added and no stage
        // rewards are checked.
        if (previousScore < fixedArrayGh[29]) {
            // Mode 5 gains only at bulletIndex 0 and mode 4 only while bossActive, both from table
            // row config[1]; other modes use eventRewardsA for bulletIndex 0 to 2, and any other
            // case leaves the gain at 0.
            if (gameMode == 5) {
                if (counterEk == 0) {
                    counterGx = bonusDropsA[config[1]][0];
                }
            } else if (gameMode == 4) {
                if (bossActive) {
                    counterGx = bonusDropsB[config[1]][0];
                }
            } else if (counterEk < 3) {
                counterGx = eventRewardsA[gameMode][counterEk];
            }
            if (config[4] == 2) {
                // Adds a fifth using integer division, so a gain of 53 becomes 63.
                counterGx += counterGx / 5;
            }
            counterGw += counterGx;
            // Reaching the cap adds one to comboCount and clamps the score; later calls skip, so
            // this happens once.
            if (counterGw >= fixedArrayGh[29]) {
                comboCount++;
                counterGw = fixedArrayGh[29];
            }
            unlockStageRewards();
        }
    }

    private static void updateStageTier() {
        int previousGrade = counterBe;
        counterBe = findStageTier(counterGw);
        // showGrades is set only when the grade rose in this call.
        flagBo = counterBe > previousGrade;

        // Bar position is the fraction of the current tier covered, scaled to 240 px: lower 1000,
        // upper 3000 and score 2000 give 120. findStageTier never returns 0, so tierIndex - 1 is a
        // valid index.
        int tierIndex = counterBe < 30 ? counterBe : 29;
        int barPos = 240 * (counterGw - fixedArrayGh[tierIndex - 1]) / (fixedArrayGh[tierIndex] - fixedArrayGh[tierIndex - 1]);
        barY = barPos;

        if (counterBe != 30) {
            // starCount is the index of the first star threshold above the grade; at grade 30
            // every star counts.
            for (int idx = 0; idx < fixedArrayGi.length; idx++) {
                if (counterBe < fixedArrayGi[idx]) {
                    counterBl = idx;
                    break;
                }
            }
        } else {
            counterBl = fixedArrayGi.length;
        }

        unlockStarRewards();
    }

    private static int findStageTier(int value) {
        // Returns the first step from 1 to 29 whose threshold exceeds the value, or 30 once
        // gradeThresholds[29] is reached; gradeThresholds[0] is never compared, so any value below
        // gradeThresholds[1] gives 1.
        int tier = 30;
        for (int step = 1; step < 30; step++) {
            if (value < fixedArrayGh[step]) {
                tier = step;
                break;
            }
        }
        return tier;
    }

    private static boolean advanceStageProgress() {
        int tier = counterBe < 30 ? counterBe : 29;
        // Target bar position, computed from the grade at entry with the same formula
        // updateStageTier uses.
        int barLimit = 240 * (counterGw - fixedArrayGh[tier - 1]) / (fixedArrayGh[tier] - fixedArrayGh[tier - 1]);

        // The bar moves 4 px per call, and shownScore is scaled back from the bar position so the
        // displayed number rises with it.
        barY += 4;
        counterGy = barY * (fixedArrayGh[tier] - fixedArrayGh[tier - 1]) / 240;

        // Passing the end of the bar raises the grade and restarts the bar at 0, except at grade
        // 30, where the bar stays full.
        if (barY >= 240 && counterBe < 30) {
            counterBe++;
            flagBm = true;
            if (counterBe < 30) {
                barY = 0;
            }
            flagBo = true;
        }

        // Returns true once the target is reached, snapping the bar and setting shownScore to the
        // exact score within the tier.
        if (barY >= barLimit) {
            barY = barLimit;
            counterGy = counterGw - fixedArrayGh[tier - 1];
            return true;
        }

        return false;
    }

    private static void updateVelocity() {
        // Same mode and bullet choice as advanceStageScore, using column 1 or eventRewardsB; when
        // no branch matches, the previous gridValues[0][1] is added again.
        if (gameMode == 5) {
            if (counterEk == 0) {
                gridValues[0][1] = bonusDropsA[config[1]][1];
            }
        } else if (gameMode == 4) {
            if (bossActive) {
                gridValues[0][1] = bonusDropsB[config[1]][1];
            }
        } else if (counterEk < 3) {
            gridValues[0][1] = eventRewardsB[gameMode][counterEk];
        }
        // totalScore grows by the running bestScore: gains 5 then 7 make bestScore 5 then 12 and
        // add 5 then 12 to totalScore, ending at 17.
        bestScore += gridValues[0][1];
        totalScore += bestScore;

        unlockTierRewards();
    }

    /**
     * counter[0] is the current value and counter[1] the target; a non-positive step snaps to the
     * target. From {90, 100} with step 15 the value clamps to 100 and the method returns true.
     */
    private static boolean advanceCounter(int[] counter, int step) {
        if (step <= 0) {
            counter[0] = counter[1];
            return true;
        }

        counter[0] += step;
        if (counter[0] >= counter[1]) {
            counter[0] = counter[1];
            return true;
        }

        return false;
    }

    // Stores the value in the first free slot of the queue for this event type.
    private static void queueEvent(int type, int value) {
        // type must be 0 to 4; a value of -1 cannot be told apart from a free slot.
        if (cachedLevelData == null) {
            cachedLevelData = new int[5][];
        }

        if (cachedLevelData[type] == null) {
            cachedLevelData[type] = new int[10];
            for (int slot = 0; slot < cachedLevelData[type].length; slot++) {
                cachedLevelData[type][slot] = -1;
            }
        }

        // When all 10 slots are taken, the value is dropped without notice.
        for (int slot = 0; slot < cachedLevelData[type].length; slot++) {
            if (cachedLevelData[type][slot] == -1) {
                cachedLevelData[type][slot] = value;
                return;
            }
        }
    }

    private static boolean hasActivePointer() {
        // Uses non-short-circuit | ; true while touchTimer is positive or a press is held above y
        // 295.
        return counterHp > 0 | (flagGp && counterGl < 295);
    }

    protected final void pointerPressed(int x, int y) {
        // Touches in the bottom strip, where the soft buttons at y 300 sit, do not restart
        // touchTimer.
        if (y <= 295) {
            counterHp = 5;
        }
        InputState.pointerPressed(x, y);
        pointerX = x;
        counterGh = y;
        counterGk = x;
        counterGl = y;
        flagGp = true;
        flagGq = false;
        TouchRegions.updateSelection(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        // Releases are ignored in states 12 and 40; otherwise the position is cleared to -1 and
        // the release point is stored for the release rectangle tests.
        if (gameState != 12 && gameState != 40) {
            counterHp = 5;
            pointerX = -1;
            counterGh = -1;
            lastKeyIndex = x;
            lastKeyIndex2 = y;
            InputState.pointerReleased(lastKeyIndex, lastKeyIndex2);
            // The last key code is released before lastKeyCode is set to -256.
            keyReleased(lastKeyCode);
            lastKeyCode = -256;
            flagGp = false;
            flagGq = true;
            TouchRegions.forceSelectAt(x, y);
        }
    }

    /**
     * Updates both the current and down positions but leaves isPressed unchanged.
     */
    protected final void pointerDragged(int x, int y) {
        if (y <= 295) {
            counterHp = 5;
        }
        pointerX = x;
        counterGh = y;
        counterGk = x;
        counterGl = y;
        InputState.pointerDragged(pointerX, counterGh);
        TouchRegions.selectAt(x, y);
    }

    private void handleSoftKeyTouch(int leftX, int rightX, int y) {
        // Arrow hit boxes are 35x32, starting 12 px above y: one ends at leftX and one starts at
        // rightX. A press only highlights; a release sends key -3 or -4 as a press and release
        // pair.
        if (isPressedInRect(leftX - 35, y - 12, 35, 32)) {
            actionFlagX = true;
        } else if (isPressedInRect(rightX, y - 12, 35, 32)) {
            actionFlagY = true;
        }
        if (isReleasedInRect(leftX - 35, y - 12, 35, 32)) {
            keyPressed(-3);
            keyReleased(-3);
        } else if (isReleasedInRect(rightX, y - 12, 35, 32)) {
            keyPressed(-4);
            keyReleased(-4);
        }
    }

    private void handleStartButtons() {
        // Highlights are cleared on every call, so they last only while the press continues; in
        // state 50 nothing is checked.
        actionFlagZ = false;
        actionFlagA = false;
        if (gameState != 50) {
            // 60x20 boxes at the two bottom corners of a 240x320 area; press tests come first in
            // the else-if chain, so a release is handled only when no press is in either box.
            if (isPressedInRect(0, 300, 60, 20)) {
                actionFlagZ = true;
                needsRedraw = true;
            } else if (isPressedInRect(180, 300, 60, 20)) {
                actionFlagA = true;
                needsRedraw = true;
            } else if (isReleasedInRect(0, 300, 60, 20)) {
                // A release on the left button sends -6 only while leftSoftDisabled is false; the
                // right button always sends -7.
                if (!cheatEnabled) {
                    keyPressed(-6);
                    keyReleased(-6);
                }
            } else if (isReleasedInRect(180, 300, 60, 20)) {
                keyPressed(-7);
                keyReleased(-7);
            }
        }
    }

    private static void clearPointerState() {
        pointerX = -1;
        counterGh = -1;
        lastKeyIndex = -1;
        lastKeyIndex2 = -1;
    }

    private static boolean isPointerIdle() {
        // Idle only when neither the current position nor the release point is set.
        if (pointerX != -1 && counterGh != -1 || lastKeyIndex != -1 && lastKeyIndex2 != -1) {
            return false;
        }
        return true;
    }

    private static boolean isPressedInRect(int x, int y, int width, int height) {
        // Edges are inclusive, so a 60-wide box at x 0 matches x from 0 to 60; the -1 used for no
        // pointer never matches a box at x 0 or more.
        if (x <= pointerX && pointerX <= x + width && y <= counterGh && counterGh <= y + height) {
            return true;
        }
        return false;
    }

    private static boolean isReleasedInRect(int x, int y, int width, int height) {
        if (x <= lastKeyIndex && lastKeyIndex <= x + width && y <= lastKeyIndex2 && lastKeyIndex2 <= y + height) {
            return true;
        }
        return false;
    }

    public static void setDirectCommand(int command) {
        // Only values of 1000 or more are kept, reduced to the part below the thousands: 41003
        // stores 3.
        if (command >= 1000) {
            counterHd = command - command / 1000 * 1000;
            flagHc = true;
        }
    }

    public final void handleCommand(int command) {
        // Decoded commands select that row in all three selection slots, mark everything dirty,
        // and confirm with a synthetic -5 key pair.
        if (command >= 1000) {
            int i3 = command - command / 1000 * 1000;
            menuSelection[0] = i3;
            menuSelection[1] = i3;
            menuSelection[2] = i3;
            dirty2[0] = true;
            dirty2[1] = true;
            dirty2[2] = true;
            keyPressed(-5);
            keyReleased(-5);
        } else {
            if (command == 100) {
                int i3 = menuSelection[0];
                System.out.println("Key UP");
                // Moves up only while menuTopOption is above 0, moving menuSelection[0] with it.
                if (counterAu > 0) {
                    counterAu--;
                    int[] menu1 = menuSelection;
                    i3--;
                    menu1[0] = i3;
                }
            } else if (command == 101) {
                int i3 = menuSelection[0];
                int[] ids = idSetA;
                if (inputDone && InputState.isSupported()) {
                    ids = idSetB;
                } else if (InputState.isSupported()) {
                    ids = idSetC;
                }
                // Moves down while menuTopOption plus menuTopOffset is below the length of the
                // chosen id list.
                if (counterAu + counterAv < ids.length) {
                    counterAu++;
                    int[] menu1 = menuSelection;
                    i3++;
                    menu1[0] = i3;
                    System.out.println("s_menuMainTopOption ==  " + counterAu);
                    System.out.println(" #### " + menuSelection[0]);
                }
            } else if (command == 1) {

                // Command 1 sends -6 except in states 43 and 44; commands 70 and 71 send -1 and
                // -2.
                if (gameState == 43 || gameState == 44) {
                    return;
                }
                System.out.println("777777777777");
                keyPressed(-6);
                keyReleased(-6);
            } else if (command == 70) {
                keyPressed(-1);
                keyReleased(-1);
            } else if (command == 71) {
                keyPressed(-2);
                keyReleased(-2);
            }
        }
    }

/*
 * Translates touch input on a 240 by 320 canvas into synthesized key events, and draws touch
 * feedback and image effects for a game whose screens are chosen by gameState. The static fields
 * are shared state: the pointer fields feed handleInput, and handleInput writes menuSelection,
 * selectionChanged, optionIndex and needsRedraw for the drawing and key handlers to read. Each
 * call to handleInput looks at the state, hit-tests the last press or release against fixed
 * rectangles and then clears the pointer, so each touch is handled once. A release does not clear
 * highlight flags at once; it arms touchResetPending so that the next call clears them.
 * drawRipple, drawGrayscale and scaleValue are standalone helpers that work on the same shared
 * fields and buffers.
 */
    // Maps touch presses and releases to key events for the current game state.
    private void handleInput() {
        // This step comes before the idle check, so the highlights clear even if no new touch has
        // arrived.
        if (flagHb) {
            try {
                flagGv = false;
                flagGw = false;
                this.actionFlagX = false;
                this.actionFlagY = false;
                this.actionFlagZ = false;
                this.actionFlagA = false;
                flagHb = false;
                needsRedraw = true;
                clearPointerState();
            } catch (Exception ignored) {
            }
        }

        // With no pending touch nothing below runs, so no reset is armed and no selection changes.
        if (isPointerIdle()) {
            return;
        }

        // The reset is only armed here, not done, so the state handlers below still see this
        // release with its flags intact.
        if (flagGq) {
            flagHb = true;
        }

        // Runs for every state, including those that return early below.
        this.handleStartButtons();
        // Touches with a last y of 295 or more are used up here: the pointer state is cleared and
        // no state handler sees them.
        if (counterGl >= 295) {
            clearPointerState();
            return;
        }

        // Writes all three slots at once, so menuSelection needs at least three entries whenever
        // this flag can be set.
        if (flagHc) {
            menuSelection[0] = counterHd;
            menuSelection[1] = counterHd;
            menuSelection[2] = counterHd;
            flagHc = false;
            needsRedraw = true;
        }

        switch (gameState) {
            // these states take no touch input here
            case 14:
            case 16:
            case 17:
            case 18:
            case 22:
            case 34:
            case 43:
            case 44:
            case 45:
                return;
            default:
                switch (gameState) {
                    case 6:
                        System.out.println("IGP Status");
                        break;
                    case 11:
                        // Six rows 14 pixels apart starting at y 55, each 18 tall, so neighbouring
                        // boxes overlap by 4 pixels. The else-if chain gives the upper row
                        // priority: a press at y 70 lies in rows 0 (55 to 73) and 1 (69 to 87) and
                        // sets optionIndex 0.
                        if (isPressedInRect(92, 55, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            counterX = 0;
                        } else if (isPressedInRect(92, 69, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            counterX = 1;
                        } else if (isPressedInRect(92, 83, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            counterX = 2;
                        } else if (isPressedInRect(92, 97, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            counterX = 3;
                        } else if (isPressedInRect(92, 111, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            counterX = 4;
                        } else if (isPressedInRect(92, 125, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            counterX = 5;
                        }

                        needsRedraw = true;
                        break;
                    case 14:
                        dirty2[0] = true;
                        if (isPressedInRect(95, 133, 45, 20)) {
                            menuSelection[0] = 0;
                        } else if (isPressedInRect(95, 173, 45, 20)) {
                            menuSelection[0] = 1;
                        }

                        if (isReleasedInRect(95, 133, 45, 20)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            menuSelection[0] = 0;
                            dirty2[0] = true;
                        } else if (isReleasedInRect(95, 173, 45, 20)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            menuSelection[0] = 1;
                            dirty2[0] = true;
                        }
                        break;
                    case 15:
                        // The rectangle covers the whole screen, so any release anywhere confirms.
                        if (isReleasedInRect(0, 0, 240, 320)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }
                        break;
                    case 16:
                        for (int i = 0; i < 9; ++i) {
                            menuSelection[0] = i;
                            dirty2[0] = true;
                            if (isPressedInRect(75, 87 + (i + 1) * 50 - 8, 110, 18)) {
                                menuSelection[0] = i;
                                dirty2[0] = true;
                                break;
                            }

                            if (isReleasedInRect(75, 87 + (i + 1) * 50 - 8, 110, 18)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[0] = i;
                                dirty2[0] = true;
                                break;
                            }
                        }
                        break;
                    case 17:
                        System.out.println("oooooooooo");
                        menuSelection[0] = 0;
                        if (isPressedInRect(95, 135, 50, 20)) {
                            menuSelection[1] = 0;
                        } else if (isPressedInRect(95, 185, 50, 20)) {
                            menuSelection[1] = 1;
                        }

                        if (isReleasedInRect(95, 135, 50, 20)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            menuSelection[1] = 0;
                        } else if (isReleasedInRect(95, 185, 50, 20)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            menuSelection[1] = 1;
                        }

                        dirty2[1] = true;
                        break;
                    case 18:
                        menuSelection[0] = 0;
                        dirty2[0] = true;

                        for (int i = 0; i < idSetD.length; ++i) {
                            if (isPressedInRect(65, 137 + i * 50 - 8, 150, 18)) {
                                menuSelection[1] = i;
                                dirty2[1] = true;
                                break;
                            }

                            if (isReleasedInRect(65, 137 + i * 50 - 8, 150, 18)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[1] = i;
                                dirty2[1] = true;
                                break;
                            }
                        }
                        break;
                    case 19:
                        this.handleSoftKeyTouch(40, 200, 160);
                        break;
                    case 21:
                        // Pitch is 22 pixels per key: 20 wide plus a 2 pixel gap. keyRowWidth is
                        // the full row width. With 10 columns it is 218, so the
                        // row starts at (240 - 218) / 2 = 11 and the rightmost key sits at 11 +
                        // 218 - 20 = 209. The leftmost key is at 209 - 9 * 22 = 11.
                        int rows = keyboardLayout.length;
                        int cols = keyboardLayout[0].length;
                        int keyRowWidth = 22 * cols - 2;
                        int keyRowStartX = (240 - keyRowWidth >> 1) + keyRowWidth - 20;
                        int keyStartX = keyRowStartX;
                        int keyStartY = 110;
                        int keyW = 20;
                        byte keyH = 24;

                        // keys are laid out right to left; empty cells widen the next key
                        int col;
                        // keyW returns to 20 after each real key (0 + 20). Each null cell adds 22
                        // to it, so the next key to the left gets a box that also covers the gap
                        // to its right. For example, a null at column 5 gives the key at column 4
                        // a box 42 wide.
                        for (int r = 0; r < rows; ++r) {
                            for (col = cols - 1; col >= 0; --col) {
                                if (keyboardLayout[r][col] != null) {
                                    if (isPressedInRect(keyStartX, keyStartY, keyW, keyH)) {
                                        counterFj2 = r;
                                        counterFk2 = col;
                                        this.keyPressed(-5);
                                        // Only a press is sent and the method returns without
                                        // clearing the pointer, so the key stays pressed until a
                                        // later release is handled elsewhere.
                                        return;
                                    }
                                    keyW = 0;
                                } else {
                                    keyW += 2;
                                }

                                keyStartX -= 22;
                                keyW += 20;
                            }

                            // Rows are 26 apart: 24 pixels of key height plus a 2 pixel gap.
                            keyStartX = keyRowStartX;
                            keyW = 20;
                            keyStartY += 26;
                        }
                        break;
                    case 22:
                        System.out.println("99999999");
                        menuSelection[menuDepth] = -1;
                        dirty2[menuDepth] = true;

                        for (int i = 0; i < GameTables.softKeyCodes.length; ++i) {
                            if (isPressedInRect(45, 139 + i * 38 - 8, 150, 36)) {
                                menuSelection[menuDepth] = i;
                                dirty2[menuDepth] = true;
                                break;
                            }

                            if (isReleasedInRect(45, 139 + i * 38 - 8, 150, 36)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[menuDepth] = i;
                                dirty2[menuDepth] = true;
                                break;
                            }
                        }
                        break;
                    case 25:
                        this.handleSoftKeyTouch(42, 198, 147);
                        // Releases above y 127 or from y 160 down confirm; a release in the band
                        // between them only reaches handleSoftKeyTouch.
                        if (isReleasedInRect(0, 0, 240, 127)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }

                        if (isReleasedInRect(0, 160, 240, 320)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }
                        break;
                    case 26:
                        // Slot i spans x from 48i + 1 to 48i + 47 at y 45 to 93. A press only
                        // moves the highlight; a release on a slot confirms it.
                        for (int i = 0; i < eventSlots[0].length; ++i) {
                            if (isPressedInRect(0 + i * 48 + 1, 45, 46, 48)) {
                                menuSelection[menuDepth] = i;
                                dirty2[menuDepth] = true;
                                break;
                            }

                            if (isReleasedInRect(0 + i * 48 + 1, 45, 46, 48)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[menuDepth] = i;
                                dirty2[menuDepth] = true;
                                break;
                            }
                        }

                        this.handleSoftKeyTouch(42, 198, 112);
                        break;
                    case 27:
                        this.handleSoftKeyTouch(42, 198, 122);

                        // Tick boxes are 8 by 8 at x 200, one every 12 pixels from y 160. The
                        // first release on an unselected row selects it, and a second release on
                        // the already selected row confirms it.
                        for (int i = 0; i < itemLists[menuSelection[menuDepth]].length; ++i) {
                            if (isReleasedInRect(200, 160 + i * 12, 8, 8)) {
                                System.out.println("1111111111");
                                if (menuSelection[menuDepth + 1] == i) {
                                    this.keyPressed(-5);
                                    this.keyReleased(-5);
                                } else {
                                    menuSelection[menuDepth + 1] = i;
                                    dirty2[menuDepth + 1] = true;
                                }
                            }
                        }

                        // Confirms from the large lower area unless busyFlag blocks it.
                        if (isReleasedInRect(50, 186, 140, 60) && !busyFlag) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }
                        break;
                    case 29:
                        this.handleSoftKeyTouch(40, 200, 175);
                        break;
                    case 30:
                        // The offsets are all zero, so the buttons sit at fixed places: up at x
                        // 147 to 212, y 195 to 225, and down directly below at y 225 to 255.
                        int h1X = 0;
                        int h1Y = 0;
                        int h2X = 0;
                        int h2Y = 0;
                        if (isPressedInRect(h1X + 147, h1Y + 195, 65, 30)) {
                            flagGv = true;
                        }

                        if (isPressedInRect(h2X + 147, h2Y + 225, 65, 30)) {
                            flagGw = true;
                        }

                        // A release sends -1 for the upper button and -2 for the lower one. The
                        // highlight flags set above stay on until the reset step of the next call.
                        if (isReleasedInRect(h1X + 147, h1Y + 195, 65, 30)) {
                            this.keyPressed(-1);
                            this.keyReleased(-1);
                        }

                        if (isReleasedInRect(h2X + 147, h2Y + 225, 65, 30)) {
                            this.keyPressed(-2);
                            this.keyReleased(-2);
                        }
                        break;
                    case 31:
                        this.handleSoftKeyTouch(42, 198, 112);
                        break;
                    case 33:
                        // 24 + 64i - 24 simplifies to 64i, so item i spans x 64i to 64i + 48 at y
                        // 119 to 193; for i = 2 that is 128 to 176.
                        for (int i = 0; i < GameTables.selectableItems.length; ++i) {
                            if (isPressedInRect(24 + 64 * i - 24, 119, 48, 74)) {
                                menuSelection[menuDepth] = i;
                                dirty2[menuDepth] = true;
                                break;
                            }

                            if (isReleasedInRect(24 + 64 * i - 24, 119, 48, 74)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[menuDepth] = i;
                                dirty2[menuDepth] = true;
                                break;
                            }
                        }

                        this.handleSoftKeyTouch(42, 198, 232);
                        break;
                    case 34:
                        menuSelection[2] = 0;
                        dirty2[2] = true;

                        for (int i = 0; i < 2; ++i) {
                            if (isPressedInRect(110, 147 + i * 50 - 8, 50, 18)) {
                                menuSelection[2] = i;
                                dirty2[2] = true;
                                break;
                            }

                            if (isReleasedInRect(110, 147 + i * 50 - 8, 50, 18)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[2] = i;
                                dirty2[2] = true;
                                break;
                            }
                        }
                        break;
                    case 35:
                        if (isReleasedInRect(2, 2, 236, 264)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }
                        break;
                    case 43:
                        dirty2[0] = true;

                        for (int i = 0; i < 7; ++i) {
                            if (isPressedInRect(80, 35 + i * 38 - 6, 120, 38)) {
                                menuSelection[0] = i;
                                dirty2[0] = true;
                                break;
                            }

                            if (isReleasedInRect(80, 35 + i * 38 - 6, 120, 38)) {
                                menuSelection[0] = i;
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                dirty2[0] = true;
                                break;
                            }
                        }
                        break;
                    case 44:
                    case 45:
                        System.out.println("STATE_GAME_ASK_RETRY");
                        menuSelection[1] = 1;
                        dirty2[1] = true;

                        for (int i = 0; i < 2; ++i) {
                            if (isPressedInRect(90, counterGu2 + i * 38 - 19, 60, 38)) {
                                menuSelection[1] = i;
                                dirty2[1] = true;
                                break;
                            }

                            if (isReleasedInRect(90, counterGu2 + i * 38 - 19, 60, 38)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[1] = i;
                                dirty2[1] = true;
                                break;
                            }
                        }
                        break;
                    case 46:
                        this.handleSoftKeyTouch(40, 200, 210);
                        break;
                    case 47:
                        // Reads the live pointer, not a press or release, so keyPressed fires on
                        // every call while the finger stays in a zone, and no keyReleased is sent
                        // here. Left and right strips are x 0 to 90 and 150 to 240, between y 141
                        // and 289.
                        if (pointerX > 0 && counterGh > 141 && pointerX < 90 && counterGh < 289) {
                            this.keyPressed(-3);
                        }

                        if (pointerX > 150 && counterGh > 141 && pointerX < 240 && counterGh < 289) {
                            this.keyPressed(-4);
                        }

                        // The zone above the player is posX ± 25 wide, from posY - 125 to posY -
                        // 18. For a player at (120, 250) that is x 95 to 145, y 125 to 232; just
                        // below it, y 232 to 289 sends -2.
                        if (pointerX > player.posX - 25
                                && counterGh > player.posY - 125
                                && pointerX < player.posX + 25
                                && counterGh < player.posY - 18
                                || isPressedInRect(21, 305, 99, 9)) {
                            this.keyPressed(-5);
                        }

                        if (pointerX > player.posX - 25
                                && counterGh > player.posY - 18
                                && pointerX < player.posX + 25
                                && counterGh < 289) {
                            this.keyPressed(-2);
                        }

                        // Only this state draws the touch ripple.
                        drawRipple();
                        break;
                    case 50:
                        if (isReleasedInRect(5, 33, 22, 23)) {
                            System.out.println("Left Soft Key111111111111");
                            this.keyPressed(-6);
                            this.keyReleased(-6);
                        }
                        break;
                    default:
                        break;
                }

                // Clearing after every handled state makes each press or release act once, not on
                // every frame.
                clearPointerState();
                return;
        }
    }

    // Draws a growing ring while the touch is held and a shrinking one after release.
    private static void drawRipple() {
        // The ripple is drawn only for touches strictly inside x 0 to 240 and y 74 to 269.
        if (counterGk > 0 && counterGl > 74 && counterGk < 240 && counterGl < 269) {
            // Four circles whose diameters differ by one pixel form a thick ring. Growth is capped
            // by the check below: starting from 0 the diameter goes 5, 10, 15, 20 and then stops.
            if (flagGp && !flagGq) {
                ScaledGraphics.setColor(colorGo);
                ScaledGraphics.drawArc(counterGk - counterGm / 2, counterGl - counterGm / 2, counterGm, counterGm, 0, 360);
                ScaledGraphics.drawArc(counterGk - (counterGm - 1) / 2, counterGl - (counterGm - 1) / 2, counterGm - 1, counterGm - 1, 0, 360);
                ScaledGraphics.drawArc(counterGk - (counterGm - 2) / 2, counterGl - (counterGm - 2) / 2, counterGm - 2, counterGm - 2, 0, 360);
                ScaledGraphics.drawArc(counterGk - (counterGm - 3) / 2, counterGl - (counterGm - 3) / 2, counterGm - 3, counterGm - 3, 0, 360);
                if (counterGm < 20) {
                    counterGm += 5;
                }
            } else if (counterGm >= 0) {
                ScaledGraphics.setColor(colorGn);
                ScaledGraphics.drawArc(counterGk - counterGm / 2, counterGl - counterGm / 2, counterGm, counterGm, 0, 360);
                ScaledGraphics.drawArc(counterGk - (counterGm - 1) / 2, counterGl - (counterGm - 1) / 2, counterGm - 1, counterGm - 1, 0, 360);
                ScaledGraphics.drawArc(counterGk - (counterGm - 2) / 2, counterGl - (counterGm - 2) / 2, counterGm - 2, counterGm - 2, 0, 360);
                ScaledGraphics.drawArc(counterGk - (counterGm - 3) / 2, counterGl - (counterGm - 3) / 2, counterGm - 3, counterGm - 3, 0, 360);
                counterGm -= 5;
            }
        }

        // A touch in the thin band between y 220 and 230 forces a redraw.
        if (counterGk > 0 && counterGl > 220 && counterGk < 240 && counterGl < 230) {
            needsRedraw = true;
        }
    }

    /**
     * Fills the first two entries of each of the first five particle rows using BitReader.nextInt,
     * with bounds 0 to 2048 and 0 to 50.
     */
    private static void initRandomOffsets() {
        for (int i = 0; i < 5; ++i) {
            particles[i][0] = BitReader.random(0, 2048);
            particles[i][1] = BitReader.random(0, 50);
        }
    }

    // Converts the image to grayscale in strips that fit the pixel buffer; intensity is 12-bit fixed point.
    private static void drawGrayscale(Image source, int intensity) {
        // Draws back into the source image itself, so the image must be mutable; MIDP's
        // Image.getGraphics throws IllegalStateException for immutable images.
        ScaledGraphics g = new ScaledGraphics(source.getGraphics());
        // Rows per strip. For example, a 4800-entry buffer and a 240-wide image give 20 rows, so a
        // 320-high image is done in 16 strips.
        int chunk = pixelBuffer.length / source.getWidth();
        int yStart = 0;
        int yEnd = 0;
        int width = source.getWidth();
        int height = source.getHeight();

        while (yStart < height) {
            yEnd += chunk;
            // Only the last strip is clipped to the image height.
            if (yEnd > height) {
                yEnd = height;
            }

            shiftImagePixels(source, pixelBuffer, 0, width, 0, yStart, width, yEnd - yStart);

            for (int i = 0; i < (yEnd - yStart) * width; ++i) {
                // Averages the low three bytes and ignores the alpha byte. For red 200, green 100
                // and blue 0 the sum is 300 and the average is 100.
                int gray = (255 & pixelBuffer[i]) + (255 & pixelBuffer[i] >> 8) + (255 & pixelBuffer[i] >> 16);
                gray /= 3;
                // 4096 stands for 1.0: intensity 4096 keeps the gray level and 2048 halves it, so
                // 100 becomes 50, written as 0x323232.
                gray = gray * intensity >> 12;
                pixelBuffer[i] = gray + (gray << 8) + (gray << 16);
            }

            // With processAlpha false, drawRGB treats every pixel as fully opaque, so the alpha
            // byte dropped above does not matter.
            g.drawRGB(pixelBuffer, 0, width, 0, yStart, width, yEnd - yStart, false);
            // The next strip starts where this one ended, so strips neither overlap nor leave
            // gaps.
            yStart = yEnd;
        }
    }

    /**
     * Multiplies by 3.6 when boardReset is set and by 2.237 otherwise, then divides by 4096 with a
     * shift. For val 4096 this gives 14745 >> 12 = 3 or 9162 >> 12 = 2. A val above about 959,000
     * in size overflows the int product on the 2.237 path. Negative results round toward negative
     * infinity at the shift.
     */
    private static int scaleValue(int val) {
        // Returns early for zero; both formulas would also give 0.
        if (val == 0) {
            return 0;
        } else {
            int result;
            if (boardReset) {
                result = val * 36 / 10 >> 12;
            } else {
                result = val * 2237 / 1000 >> 12;
            }

            return result;
        }
    }
}
