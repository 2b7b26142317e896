/*
 * Runs the game as a full-screen MIDP canvas driven by its own thread, not by paint(). run() loops
 * while gameState is zero or more; each pass calls updateFrame with fresh canvas graphics, flushes
 * the buffer, then yields until 66 ms have passed since the pass began. updateFrame shows a notice
 * on screens not 240 pixels wide; otherwise it measures and clamps the frame time, calls
 * updateState, then handleInput and advanceCounters. hideNotify and showNotify go through
 * saveState and restoreState: these set paused2, which makes run() skip frames, and they suspend,
 * resume or stop channel 0 of BitReader. The key callbacks record press and release in
 * counterShadow as a signed value per key slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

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
    static byte[] counterShadow;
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
    static boolean flagAi;
    static boolean soundOn;
    static boolean[] dirty2;
    static int[] arrayAl;
    static int counterAm;
    static int counterAn;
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
    static int counterFc;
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
        recordValues = new int[GameData.records.length];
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
        columnFlags = new byte[GameData.recordCount];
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
        counterShadow = new byte[20];
        
        enterState(1);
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
        
        clearCounters();
        
        try
        {
            if(!BitReader.isActive(0))
            {
                // If nothing is active on channel 0, there is nothing to suspend or stop.
                return;
            }
            if(BitReader.states[0] >= 7)
            {
                BitReader.stop(0);
                return;
            }
            BitReader.suspend(0);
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
        
        clearCounters();
        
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
                BitReader.resume(0);
            }
            else if(gameState >= 47 && BitReader.isActive(0))
            {
                BitReader.stop(0);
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
            Throwable error = ex;
            ex.printStackTrace();
            ScaledGraphics.setColor(16711680);
            String head = error.toString().substring(0, 15);
            String tail = error.toString().substring(16, error.toString().length() - 1);
            ScaledGraphics.drawString(head, 0, 40, 0);
            ScaledGraphics.drawString(tail, 0, 60, 0);
            ScaledGraphics.drawString(error.getMessage(), 0, 80, 0);
        }
        GloftASP4.instance.destroyApp(true);
    }

    /**
     * Left empty because every frame is drawn in updateFrame and pushed with flushGraphics. A
     * repaint request draws nothing.
     */
    public final void paint(Graphics screen)
    {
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
        advanceCounters();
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
        
        final byte index = mapKeyCode(keyCode);
        
        // Ignore a key that is already held
        if(counterShadow[index] > 0)
        {
            return;
        }
        else
        {
            // Any other held key is marked as released
            for(int i = 0; i < 20; ++i)
            {
                if((counterShadow[i] > 0) && (index != i))
                {
                    counterShadow[i] *= -1;
                }
            }
            
            counterShadow[index] = 1;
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
        final byte index = mapKeyCode(keyCode);
        
        if(counterShadow[index] > 0)
        {
            counterShadow[index] *= -1;
        }
    }
}
