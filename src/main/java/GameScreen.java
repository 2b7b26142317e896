/*
 * Runs the game loop on a full-screen canvas: run() repeatedly calls render, which times the
 * frame, lets updateCurrentState draw into a 240x260 off-screen image, copies that image to the
 * screen, then latches key input and calls handleStateInput. Key callbacks on the platform's event
 * thread write into dataBuffer under the class lock, and updateKeyStates copies it into keyStates
 * once per frame, so state code reads one stable snapshot per frame. hideNotify and showNotify
 * pause and resume the loop and save or load slot 0 through Resources, depending on gameState. The
 * loop lasts while gameState is non-negative; stopGame ends it and the midlet is then destroyed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * The loop in run continues while this is zero or more. resumeGame compares it with 43 and 47,
     * and the stall check in run treats 15–39 and 42–51 as in-play states.
     */
    static int gameState;
    static int previousState;

    public static boolean debugMode;

    /**
     * The four menu lists share their other ids and differ only in 165 and 166: this one has
     * neither, menuIdsFull has both, menuIdsNoBonus has only 165 and menuIdsNoSpecial has only
     * 166.
     */
    static final int[] menuIdsBasic = {
        159, 160, 161, 179, 162, 163, 164
    };
    static final int[] menuIdsFull = {
        159, 160, 165, 166, 161, 179, 162, 163, 164
    };
    static final int[] menuIdsNoBonus = {
        159, 160, 165, 161, 179, 162, 163, 164
    };
    static final int[] menuIdsNoSpecial = {
        159, 160, 166, 161, 179, 162, 163, 164
    };
    static final int[] difficultyValues = { 16, 24, 29 };
    static final int[] characterIconIds = { 4, 8, 12, 7, 5, 9, 10 };
    static final int[] levelIds = {
        273, 274, 275, 276, 278, 279, 280, 282, 283, 284, 286, 287,
        290, 291, 289, 288
    };
    static final int[][] scriptTable = {
        { 16, 10, 1, 7, 14, 9, 16, 10, 11, 13 },
        { 28, 2, 1, 12, 17, 2, 3 },
        { 31, 2, 1, -1 },
        { 25, 2, 1, 4 },
        { 26, 2, 1, 6, 19 },
        { 32, 2, 1, 6, 1, 2 },
        { 39 },
        { 38 },
        { 0 },
        { 18, 2, 1 },
        { 19, 2, 10 },
        { 20, 2, 10 },
        { 27, 2, 1, -1 },
        { 17, 10, 1, -1, 8 },
        { 21, 2, 1, 15 },
        { 22, 2, 1, 12, 17, 2, 3 },
        { 23, 2, 10 },
        { 29, 2, 10, 18, 3 },
        { 30, 2, 10, -1 },
        { 33, 2, 10, 6 },
        { 4, 10, 10, 21 },
        { 6, 10, 10, 0 },
        { 7, 10, 10, 21 },
        { 8, 10, 10, 0 },
        { 16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13 },
        { 16, 10, 1, 7, 14, 20, 22, 9, 16, 10, 11, 13 },
        { 52, 10, 10, 27 },
        { 53, 10, 10, 0 },
        { 16, 10, 1, 7, 14, 26, 9, 16, 10, 11, 13 }
    };
    /**
     * Thirty-one ascending thresholds: 0, then 8000, then steps of 20000 from 20000 to 300000,
     * then steps of 50000 up to 1000000.
     */
    static final int[] scoreThresholds = {
        0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000,
        160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000,
        350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
        750000, 800000, 850000, 900000, 950000, 1000000
    };
    static final int[][] itemInfo = {
        {
            221, 5, 286
        },
        {
            222, 3, 287
        },
        {
            225, 0, 288
        },
        {
            223, 2, 289
        },
        {
            224, 19, 290
        },
        {
            226, 6, 291
        }
    };
    static final int[][] stageData = {
        {
            0, 208, 26, 202, 1
        },
        {
            3, 211, 26, 202, 1
        },
        {
            1, 209, 26, 203, 4
        },
        {
            2, 210, 26, 204, 0
        },
        {
            4, 212, 26, 205, 3
        },
        {
            5, 213, 26, 206, 2
        }
    };
    /**
     * Taken from the table's length (six rows), so adding a row to stageData also raises this
     * count.
     */
    static final int stageCount = stageData.length;
    static final int[][] itemMatrix = {
        {
            0, 0, 35, 191, 8, 39, 2, 0
        },
        {
            1, 0, 36, 194, 4, 36, 2, 0
        },
        {
            2, 0, 37, 199, 1, 33, 1, 65000
        },
        {
            3, 0, 38, 196, 5, 37, 1, 105000
        },
        {
            4, 0, 39, 195, 2, -1, 0, 10000
        },
        {
            5, 0, 40, 198, 6, 32, 0, 350000
        },
        {
            6, 0, 41, 193, 7, 38, 0, 135000
        },
        {
            7, 0, 42, 197, 0, 35, 0, 240000
        },
        {
            8, 0, 43, 200, 3, 34, 0, 600000
        },
        {
            9, 0, 44, 192, 2, -1, 0, 25000
        }
    };
    /**
     * Ten, from the rows of itemMatrix; flagBytes is sized from it.
     */
    static final int slotCount = itemMatrix.length;
    static final int[][] columnTables = {
        { 312, -1, 0 },
        { 313, 2, 1 },
        { 314, 4, 3 },
        { 315, 6, 5 },
        { 316, 8, 7 },
        { 317, 10, 9 },
        { 318, 12, 11 },
        { 319, 15, 14 },
        { 320, -1, 13 }
    };
    static final int[] sizeTable = { 3, 2, 7, 9 };

    static boolean dialogOpen = false;
    static int actionCode = 0;
    /**
     * Set to offGraphics at the start of each rendered frame and stays null until then, which is
     * why the error handler in run checks it before drawing.
     */
    static Graphics graphics = null;
    /**
     * Created in run at 240x260; every frame is drawn here first and then copied to the screen in
     * one call.
     */
    static Image backBuffer3 = null;
    static Graphics offGraphics = null;
    /**
     * Stamped when a frame starts drawing. run spins until 66 ms have passed since this, which
     * caps the loop at about 15 frames per second; resumeGame resets it.
     */
    static long frameTime;
    /**
     * -1 means no frame has started yet, so the stall check in run skips its first pass.
     */
    static long frameStartTime = -1L;
    /**
     * Per-frame snapshot of the 20 key slots, written only by updateKeyStates; dataBuffer is the
     * live copy that the key callbacks change.
     */
    static byte[] keyStates;
    static byte[] dataBuffer;
    static byte[] softKeyMap;
    static boolean paused = false;
    static long startTime;
    static long elapsedMs;
    static boolean initialized = false;
    static int frameCounter = 0;
    /**
     * Milliseconds since the previous frame, capped at 819 in render so that a long stall does not
     * push timed logic ahead in one jump.
     */
    static int frameDuration = 0;
    private static long lastTick = 0L;
    private static long renderStart = 0L;
    static long elapsed = 0L;
    static int lastAction;
    static int exitFlag;
    static byte stateStep;
    static boolean forceRedraw;
    /**
     * Set by resumeGame and copied into layoutDone on the next render, then cleared, so layoutDone
     * is true for exactly one frame after a resume.
     */
    static boolean paused2;
    static boolean layoutDone;
    static boolean needsRedraw;
    /**
     * A request queued while a frame runs is moved into needsRedraw at the end of render and then
     * cleared, so it takes effect on the next frame.
     */
    static boolean redrawQueued;
    static int frameDelta;
    static Graphics backBuffer;
    static Image backgroundImage;
    static Graphics popupGraphics = null;
    static int selectedIndex;
    static int displayHeight;
    static Image splashImage;
    static GameSprite currentMenu;
    static GameSprite hudSprite;
    static GameSprite[] buttonSprites;
    static byte[] saveBuffer;
    static boolean arrowsVisible;
    static int arrowAX;
    static int arrowAY;
    static int arrowBX;
    static int arrowBY;
    static int[] menuChoice;
    static boolean menuActive;
    static boolean continueAvailable;
    static boolean[] dirtyFlags;
    static int[] menuHistory;
    static int menuDepth;
    static int currentMenu2;
    static byte[] configBytes;
    static int configSize;
    static int[] rankThresholds = new int[3];
    static boolean hasFinished;
    static boolean finished;
    static int[] costs;
    static String helpText;
    static String resourceName;
    static int lastKeyCode;
    static int lastX;
    static int lastY;
    static int frameCounter2;
    static boolean useCustomStage;
    static int chosenStage;
    static int[] labelIds;
    static int[] entityData;
    static byte[] levelCounts;
    static int[][] animFrames;
    static byte[][] spriteFrameFlags;
    static byte[][][] optionValues;
    static byte[] scriptBytes;
    static int[] progressCounts;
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
    static int scrollStart;
    static int visibleCount;
    static int lastKey;
    static byte[][][] frameBytes;
    static int[][][] enemyData;
    static int[] slotTimers;
    static int scrollPos;
    static boolean hasBonusA;
    static boolean audioReady;
    static int saveLevel;
    static int price;
    static int level;
    static int bestScore;
    static int[] statCounts;
    static byte[][] cellStates;
    static int[][] bestScores;
    static int elapsedTime;
    static int extraTime;
    static int rankBand;
    static boolean rankUp;
    static int lastCost;
    static boolean canContinue;
    static long timeLeft;
    static int comboCount;
    static int bonusPoints;
    static int intensity;
    static int rateScale;
    static int bonus;
    static int nextEventTick;
    static int textWidth;
    static long playTimeMs;
    static int dirtyFlags2;
    static int animFrame;
    static int animLimit;
    static int gaugeRight;
    static int bgAlpha;
    static int bgTint;
    static int hudSpeed;
    static int brightness;
    static int brightnessBase;
    static int bannerTimer;
    static boolean bannerShown;
    static int bannerIndex;
    static Image bannerImage;
    static boolean needsBannerDraw;
    static GameSprite[] sprites;
    static int[] pixelBuffer;
    static Image tempImage;
    static byte[][] frameMasks;
    static Image[][] tileImages;
    static int[][] frameData;
    static int fadeAlpha;
    static int gridRows;
    static Image backBuffer2;
    static Graphics backGraphics;
    static int lastMenu;
    static int ringIndex;
    static int[] cellX;
    static int[] cellY;
    static boolean[] cellVisible;
    static int comboSum;
    static int burstTimer;
    static int burstCount;
    static int fadeTimer;
    static GameSprite[] uiSprites;
    static GameSprite bossSprite;
    static GameSprite enemySprite;
    static int chargeLevel;
    static int bannerY;
    static boolean bannerShown2;
    static short[] keyIndex;
    static short[][] keyCodes;
    static byte[] replayData;
    static byte[] messageBytes;
    static GameSprite bossSprite2;
    static int introFrame;
    static int loadIndex;
    static int cameraX;
    static int cameraHeight2;
    static int cameraZ;
    static int cameraAngle;
    static int cameraHeading;
    static int beat;
    static int cameraLateral;
    static int anchorY;
    static int cameraBias;
    static int offsetY;
    static int mapBaseX;
    static int mapBaseY;
    static int cameraBlend;
    static int horizonY;
    static int[] hudMetrics;
    static int[] imageCache;
    static Image[] cachedImages;
    static Image logoImage;
    static Image groundImage;
    static int minimapX;
    static int panelX;
    static int rowStartA;
    static int groundOffset;
    static int panelY;
    static int groundY;
    static int originX;
    static int originY;
    static int cameraHeight;
    static int colorTop;
    static int colorMiddle;
    static int colorBottom;
    static int colorLight;
    static int colorDark;
    static int fadeStart;
    static Image[][] fontImages;
    static int colorLabel;
    static int colorText;
    static int difficulty;
    static int levelHeight;
    static int colorHealth;
    static int colorBack;
    static int bgColor;
    static int colorHighlight;
    static byte imageScale;
    static short[] collisionMap;
    static int offsetX;
    static int stepOffset;
    static int flagCount;
    static int flagBits;
    static int frameTotal;
    static int[] frameDelays;
    static int[] frameOrder;
    static byte[] frameFlags;
    static int selectedIndex2;
    static int chainCount;
    static boolean pendingFlag;
    static int comboCount2;
    static int enemyCount;
    static int spriteCount;
    static byte[] compressed;
    static short[][][] animFrames2;
    static short[][] frameBoxes;
    static int pointCount;
    static int[] decorWidths;
    static int[][] decorColors;
    static byte[] decorFlags;
    static short[][] layerA;
    static short[][] layerB;
    static int[] heightTable;
    static int[] tileHeights;
    static int hotspotCount;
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
    static int horizonBottom;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyState;
    static int spriteDepth;
    static int fadeInTime;
    static int fadeOutTime;
    static int highlightDepth;
    static int paletteSize;
    static int[] bonusTable;
    static short[] bonusMeta;
    static short[] bonusData;
    static int colorPanel;
    static int colorPanelEdge;
    static int colorButton;
    static int colorButtonEdge;
    static int colorCursor;
    static int spawnZ;
    static int spawnY;
    static int spawnX;
    static int colorFrame;
    static int colorLabelBack;
    static int[] cameraXTable;
    static int[] cameraYTable;
    static int[] cameraZTable;
    static int mainSpriteIndex;
    static Actor player;
    static Actor ballSprite;
    static boolean trackPlaying;
    static int gravity;
    static Actor bossActor;
    static int ballIndex;
    static Actor ballObject;
    static Actor alarmTrack;
    static Actor effectSprite;
    static Actor[] actorArray;
    static int actorLimit;
    static int eventCount;
    static int reportScore;
    static int bestScore2;
    static String nameText;
    static int messageTimer2;
    static long bonusScore;
    static int comboCount3;
    static int phase;
    static int chainCount2;
    static int overlayTimer;
    static boolean bossAlive;
    static int cameraLimit;
    static int bonusPoints2;
    static int maxCount;
    static boolean bonusUnlocked;
    static int[][] randomTable = new int[5][2];
    static int curveStep = 0;
    static int cheatIndex;
    static boolean cheatMode;
    static int animFrame2;
    static boolean exitRequested;
    static boolean refreshPending = false;
    static int[] maxScores;
    static final byte[] messageBytes2 = new byte[30];
    static int numberStart = 0;
    static int numberEnd = 0;
    static boolean exitRequested2 = false;
    static final int[] bonusThresholds = {
        5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000,
        10000, 15000, 20000, 30000, 50000
    };

    static int lastScore;
    static int fireTimer;
    static int boostTimer;
    static final int[] keyOrder = {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45,
        43, 61, 47, 95, 46, 58, 44, 59, 63, 33, 39, 34, 38, 60,
        62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68,
        69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82,
        83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196,
        199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210,
        211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191,
        528, 529, 530, 531, 532, 533, 513, 534, 535, 536, 537,
        538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548,
        549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559,
        304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379
    };
    static boolean[] dirtyFlags3 = null;
    static int shakeDuration;
    static int shakeRemaining;
    static int shakeX;
    static int shakeY;
    static int shakeDir;
    static int shakeStrength;
    static int cameraX2 = 0;
    static int cameraY = 0;
    static int[] carModelVerts = { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15 };
    static int[][] carModelFrames = { { 2, 5, 7, 8 }, { 3, 4 }, { 0, 6 }, { 5, 8 }, { 1, 2 }, { 0, 8 }, { 4, 5, 7, 8 }, { 0, 1, 2, 3, 6 } };
    static int pendingAction;
    /**
     * Sized from GameData.items when the class initializes, so GameData must be loadable at that
     * point.
     */
    static int[] highlightTimers = new int[GameData.items.length];

    private static int currentLevelIndex = 0;
    public static boolean refreshRequested = false;

    static int scrollOffset;
    static int selectedCar = -1;
    // character grid used for name entry
    private static String[][] charGrid = {
        { "A", "B", "C", "D", "E", "F", "G", "H", "I" },
        { "J", "K", "L", "M", "N", "O", "P", "Q", "R" },
        { "S", "T", "U", "V", "W", "X", "Y", "Z", "0" },
        { "1", "2", "3", "4", "5", "6", "7", "8", "9" },
        { "_", ".", null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null, null, null }
    };
    static int cursorRow;
    static int cursorCol;
    public static String currentMessage;
    static int[] rankIndex;
    static int trackCount;
    static int currentLevel;

    static final int[] colors = { 0xFFFFFF, 0xCCFFFF, 0x99FFFF };
    static final int[] sparkColors = { 0xCFCFCF, 0x8F8F8F, 0xBFBFBF };

    /**
     * The five particle arrays are parallel: one index picks the position, colour and velocity of
     * one of 150 particles.
     */
    static int[] particleX = new int[150];
    static int[] particleY = new int[150];
    static byte[] particleColor = new byte[150];
    static byte[] particleVy = new byte[150];
    static byte[] particleVx = new byte[150];
    static int currentBeat;
    static int prevBeat;
    static int frameCounter3;
    static int effectType = 1;
    static int effectLevel;
    static int effectCount;
    /**
     * Parallel arrays of 15 entries, indexed together per sprite.
     */
    static int[] spriteOffset = new int[15];
    static int[] spriteAngle = new int[15];
    static short[] spriteIndex = new short[15];
    static short[] spriteFrame = new short[15];
    static int maxSprites;
    /**
     * Thirty ascending limits; bonusCodes holds each of these values exactly once.
     */
    static final int[] levelLimits = {
        0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300,
        330, 360, 420, 440, 500, 530, 560, 620, 700, 730, 800,
        900, 1000, 1200, 1400, 1600, 1800, 2000
    };
    static final int[] rankBands = { 5, 10, 16, 22, 30 };
    static final int[][] stageSpeeds = {
        { 30, 20, 10 }, { 80, 60, 40 }, { 40, 30, 20 }, { 60, 40, 20 },
        { 50, 30, 20 }, { 100, 80, 60 }
    };
    static final int[][] stageSpeedsTimed = {
        { 45000, 30000, 15000 }, { 120000, 90000, 60000 }, { 60000, 45000, 30000 },
        { 90000, 60000, 30000 }, { 50000, 30000, 20000 }, { 200000, 150000, 90000 }
    };
    static final int[][] playerSpeeds = {
        { 60, 90000 }, { 60, 90000 }, { 80, 150000 }, { 80, 150000 },
        { 80, 150000 }, { 100, 200000 }
    };
    static final int[][] playerSpeedsBoost = {
        { 20, 30000 }, { 20, 30000 }, { 30, 45000 }, { 0, 0 },
        { 30, 45000 }, { 40, 60000 }
    };
    /**
     * Six rows of five, one row per stageData entry; each value is also in levelLimits, and
     * extraRecords has the same 6x5 shape.
     */
    static final int[][] bonusCodes = {
        { 0, 10, 30, 100, 240 },
        { 220, 360, 530, 800, 1000 },
        { 50, 60, 190, 330, 440 },
        { 420, 560, 730, 1200, 1600 },
        { 125, 140, 300, 500, 620 },
        { 700, 900, 1400, 1800, 2000 }
    };
    static final int[] slotLimits = { 3, 6, 4, 7, 5, 8 };
    static byte[][] extraRecords = new byte[6][5];
    /**
     * One flag byte per itemMatrix row.
     */
    static byte[] flagBytes = new byte[slotCount];
    static byte[] bonusFlags = new byte[GameData.flagSize];
    /**
     * Nine rows, as many as columnTables has.
     */
    static byte[][] rowRecords = new byte[9][4];
    static int[][] eventQueue;
    static int menuPage;
    static int menuCursor;
    static int checksum;
    static int finalScore;
    static int levelScore;
    static int barWidth;
    static boolean barBlink;
    static int countdown;
    static int[][] highScores;
    static boolean allShown;
    static int pendingRedrawMask;
    /**
     * Holds the raw code of the last key pressed, before it is mapped to a slot; -256 until a key
     * is pressed.
     */
    public static int lastKeyCode2 = -256;
    public static int pointerX = 0;
    public static int pointerY = 0;
    static boolean hasGrid = false;
    static boolean pointerPressed = false;
    static boolean lastTouch = false;
    static int listBaseX = 92;
    private static int baseRowHeight = 47;
    /**
     * Starts equal to baseRowHeight.
     */
    private static int rowHeight = baseRowHeight;
    static int listTop;

    /**
     * Passing false to GameCanvas keeps the keyPressed and keyReleased callbacks active. The key
     * buffers must exist before any callback arrives, since both index into dataBuffer. The -1
     * values for previousState, lastAction and exitFlag mark "none yet", and forceRedraw asks for
     * a full first draw.
     */
    GameScreen() {
        super(false);
        keyStates = new byte[20];
        dataBuffer = new byte[20];
        changeState(1);
        previousState = -1;
        lastAction = -1;
        exitFlag = -1;
        stateStep = 0;
        forceRedraw = true;
        setFullScreenMode(true);
    }

    /**
     * The platform calls this when the canvas is hidden; run and render also call it, paired with
     * showNotify, to force a pause and resume cycle.
     */
    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * paused is set before any save work, so the loop stops drawing even if that work throws. Keys
     * are cleared so that a key held when the canvas was hidden does not stay pressed. If slot 0
     * has a save, a count of 7 or more in saveCounts[0] saves it again, and a lower count clears
     * it. Exceptions are swallowed so the pause still completes.
     */
    private static void pauseGame() {
        paused = true;
        actionCode = 2;
        clearKeyStates();
        try {
            if (!Resources.hasSave(0)) return;
            if (Resources.saveCounts[0] >= 7) {
                Resources.saveState(0);
                return;
            }
            Resources.clearSave(0);
        } catch (Exception e) {
        }
    }

    /**
     * lastTick is reset so the time spent paused is not counted as one long frame: without it, a
     * 10 s pause would reach render as 10000 ms and be cut to 819. Slot 0 is loaded below state
     * 43, and saved from state 47 on if a save exists; states 43–46 do neither. paused is cleared
     * only after this, so the loop does not render during the restore.
     */
    private static void resumeGame() {
        forceRedraw = true;
        paused2 = true;
        clearKeyStates();
        lastTick = System.currentTimeMillis();
        frameTime = lastTick;

        try {
            if (gameState < 43) {
                Resources.loadState(0);
            } else if (gameState >= 47 && Resources.hasSave(0)) {
                Resources.saveState(0);
            }
        } catch (Exception e) {
        }
        paused = false;
    }

    /**
     * A negative state ends the loop in run, after which the midlet is destroyed.
     */
    static void stopGame() {
        gameState = -1;
    }

    /**
     * Drawing goes through getGraphics and flushGraphics here rather than through paint. When
     * paused, the loop keeps going around without drawing.
     */
    public final void run() {
        try {
            setCommandListener(null);

            backBuffer3 = Image.createImage(240, 260);
            offGraphics = backBuffer3.getGraphics();
            initialized = true;

            while (gameState >= 0) {
                // a frame gap of over two seconds during play is treated as an interruption
                if (System.currentTimeMillis() - frameStartTime > 2000L && frameStartTime != -1L &&
                    ((gameState >= 15 && gameState <= 39) || (gameState >= 42 && gameState <= 51))) {
                    hideNotify();
                    showNotify();
                }
                frameStartTime = System.currentTimeMillis();
                if (!paused) {
                    frameTime = System.currentTimeMillis();
                    renderStart = System.currentTimeMillis();
                    render(getGraphics());
                    elapsedMs = System.currentTimeMillis();
                    flushGraphics();
                    // With a 40 ms render, this yields for about 26 ms more, making 66 ms per
                    // frame.
                    while (System.currentTimeMillis() - frameTime < 66L) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
            // Shows the exception on the off-screen graphics in three lines: the first 15
            // characters, a later slice of the text, and the message.
            e.printStackTrace();
            if (graphics != null) {
                graphics.setColor(0xFF0000);
                String t = e.toString();
                String s1 = t.length() > 15 ? t.substring(0, 15) : t;
                String s2 = t.length() > 16 ? t.substring(16, t.length() - 1) : "";
                graphics.drawString(s1, 0, 40, 0);
                graphics.drawString(s2, 0, 60, 0);
                graphics.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
            }
        }
        // Reached when the loop ends or after an exception, so the app shuts down in both cases.
        GloftASP4.midlet.destroyApp(true);
    }

    /**
     * Left empty because run draws and flushes each frame itself.
     */
    public final void paint(Graphics g) {
    }

    /**
     * Only a 240-pixel-wide canvas is drawn; any other width fills the screen with a notice and
     * sets debugMode. When the width is 240 again, that flag triggers one hideNotify and
     * showNotify cycle. Each frame adds its capped duration to elapsed. For example, a normal 70
     * ms frame adds 70, and a 5 s stall adds only 819.
     */
    private void render(Graphics g) {
        if (getWidth() != 240) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.drawString("PLAY ASPHALT 4 ", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER|Graphics.TOP);
            g.drawString("SUPPORTED ONLY IN PORTRAIT MODE!!", getWidth() >> 1, (getHeight() >> 1) + 30, Graphics.HCENTER|Graphics.TOP);
            debugMode = true;
            return;
        }

        if (debugMode) {
            debugMode = false;
            hideNotify();
            showNotify();
        }

        if (!initialized) return;
        if (paused) return;

        layoutDone = paused2;
        paused2 = false;
        startTime = System.currentTimeMillis();
        frameDuration = (int)(startTime - lastTick);
        lastTick = startTime;
        if (frameDuration > 819) {
            frameDuration = 819;
        }
        elapsed += (long) frameDuration;
        frameCounter++;

        try {
            graphics = offGraphics;
            updateCurrentState();
            // Anchor 20 is Graphics.TOP|Graphics.LEFT, so the buffer is drawn from the top-left
            // corner.
            g.drawImage(backBuffer3, 0, 0, 20);
        } catch (Exception e) {
            // This error text goes into the off-screen image; because the copy above was skipped,
            // it shows only when a later frame copies the buffer.
            graphics.setColor(0xFF0000);
            String t = e.toString();
            String s1 = t.length() > 15 ? t.substring(0, 15) : t;
            String s2 = t.length() > 16 ? t.substring(16, t.length() - 1) : "";
            graphics.drawString(s1, 0, 40, 0);
            graphics.drawString(s2, 0, 60, 0);
            graphics.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
        }
        System.currentTimeMillis();
        // Collects garbage once free heap falls below 50000 bytes.
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        // Input is latched after drawing, so handleStateInput and the next frame's state code both
        // see the same snapshot.
        updateKeyStates();
        handleStateInput();
        try {
            Thread.sleep(30L);
        } catch (Exception e) {}
        // Moves any redraw requested during this frame into needsRedraw for the next frame.
        needsRedraw = redrawQueued;
        redrawQueued = false;
    }

    /**
     * Runs on the platform's event thread. It locks GameScreen.class, the same monitor that the
     * static synchronized updateKeyStates holds, so the two never interleave.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode2 = keyCode;
        byte key = keyToIndex(keyCode);
        synchronized (GameScreen.class) {
            // A key already counting up is ignored, so repeated press events do not restart its
            // count.
            if (dataBuffer[key] > 0) return;
            // only one key is held at a time: release any other pressed key
            for (int i = 0; i < 20; i++) {
                if (dataBuffer[i] > 0 && key != i) {
                    // Negating keeps the count as a release. For example, slot 3 held for 5 frames
                    // becomes -5 and is reported as released on the next frame.
                    dataBuffer[i] *= -1;
                }
            }
            dataBuffer[key] = 1;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Only a held (positive) slot is turned into a release; a zero or already-released slot is
     * left alone.
     */
    protected final void keyReleased(int keyCode) {
        byte key = keyToIndex(keyCode);
        synchronized (GameScreen.class) {
            if (dataBuffer[key] > 0) {
                dataBuffer[key] *= -1;
            }
        }
    }

    /**
     * Digit keys map to slots 1–10, codes -1 to -5 to 11–15, 42 (star) to 16, 35 (pound) to 17,
     * and -6 and -7 to 18 and 19. Any other code falls into slot 0, so all unmapped keys share
     * that slot.
     */
    private static byte keyToIndex(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0: return 1;
            case KEY_NUM1: return 2;
            case KEY_NUM2: return 3;
            case KEY_NUM3: return 4;
            case KEY_NUM4: return 5;
            case KEY_NUM5: return 6;
            case KEY_NUM6: return 7;
            case KEY_NUM7: return 8;
            case KEY_NUM8: return 9;
            case KEY_NUM9: return 10;
            case -1: return 11;
            case -2: return 12;
            case -3: return 13;
            case -4: return 14;
            case -5: return 15;
            case -6: return 18;
            case -7: return 19;
            case 42: return 16;
            case 35: return 17;
            default: return 0;
        }
    }

    // positive values count frames a key is held, negative values mark a release
    private static synchronized void updateKeyStates() {
        // A held key counts 1, 2, 3… in keyStates over successive frames. When it is released, the
        // count is negated (for example, 4 becomes -4), reported once and then reset to 0.
        for (int i = 0; i < 20; i++) {
            keyStates[i] = dataBuffer[i];
            if (dataBuffer[i] == 0) {
                continue;
            }
            if (dataBuffer[i] < 0) {
                dataBuffer[i] = 0;
            } else {
                // The count stops at 126, within the byte's limit of 127, so a long hold never
                // wraps to a negative value that would look like a release.
                if (dataBuffer[i] >= 126) {
                    continue;
                }
                dataBuffer[i]++;
                // Slots 18 and 19 are released right after their first step. A press is reported
                // as 1 on one frame and as -2 on the next, so these keys act as single taps even
                // when held.
                if (i >= 18) {
                    dataBuffer[i] *= -1;
                }
            }
        }
    }

    /**
     * Zeroes both the live buffer and the snapshot, so no key counts as held or released across a
     * pause or resume.
     */
    private static void clearKeyStates() {
        for (int i = 0; i < 20; i++) {
            keyStates[i] = 0;
            dataBuffer[i] = 0;
        }
    }
}
