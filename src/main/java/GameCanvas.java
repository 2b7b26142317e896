/*
 * Drives the game's frame loop and input on a full-screen MIDP canvas, with all game state held in
 * static fields. The run thread repeatedly calls repaint and serviceRepaints, and paint hands each
 * frame to renderFrame. renderFrame measures the time since the last frame, calls updateScreen,
 * then runs the overlay and flag steps. hideNotify and showNotify pause and resume audio channel 0
 * and reset the frame clock. The thread also forces that pause and resume pair itself when one
 * loop pass stalls on certain screens. Key events fill the shared dataBuf array: a positive entry
 * marks a key as held, and a negated entry marks it as released.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * ITEMS_A, ITEMS_B, ITEMS_C and keyCodes share the same leading and trailing values; the B, C
	 * and keyCodes lists differ only at index 2, and ITEMS_A has no entry there.
	 */
	static final int[] ITEMS_A = { 169, 170, 171, 190, 172, 173, 174 };
	static final int[] ITEMS_B = { 169, 170, 175, 171, 190, 172, 173, 174 };
	static final int[] ITEMS_C = { 169, 170, 176, 171, 190, 172, 173, 174 };
	static final int[] keyCodes = { 169, 170, 177, 171, 190, 172, 173, 174 };
	static final int[] LEVELS = { 15, 23, 28 };
	static final int[] KEYS_A = { 4, 8, 12, 7, 5, 9, 10 };
	static final int[] EVENTS = { 284, 285, 286, 287, 290, 291, 293, 294, 295, 297, 298, 301, 302, 300, 299 };
	static final int[][] SPAWN_TABLE = { { 0x10, 0xa, 0x1, 0x7, 0xe, 0x9, 0x10, 0xa, 0xb, 0xd }, { 0x1c, 0x2, 0x1, 0xc, 0x11, 0x2, 0x3 }, { 0x1f, 0x2, 0x1, -1 } , { 0x19, 0x2, 0x1, 0x4 } , { 0x1a, 0x2, 0x1, 0x6, 0x13 }, { 0x20, 
		0x2, 0x1, 0x6, 0x1, 0x2 } , { 0x27 }, { 0x26 }, { 0x0 } , { 0x12, 0x2, 0x1 }, { 0x13, 0x2, 0xa }, { 0x14, 0x2, 0xa }, { 0x1b, 0x2, 0x1, -1 }, { 0x11, 0xa, 0x1, -1, 0x8 }, { 0x15, 0x2, 0x1, 0xf }, { 0x16, 0x2, 0x1, 0xc, 0x11, 0x2, 0x3 }, { 0x17, 0x2, 0xa }, { 0x1d, 0x2, 0xa, 
		0x12, 0x3 } , { 0x1e, 0x2, 0xa, -1 }, { 0x21, 0x2, 0xa, 0x6 }, { 0x4, 0xa, 0xa, 0x15 }, { 0x6, 0xa, 0xa, 0x0 }, { 0x7, 0xa, 0xa, 0x15 }, { 0x8, 0xa, 0xa, 0x0 }, { 0x10, 0xa, 0x1, 0x7, 0xe, 0x14, 0x9, 0x10, 0xa, 0xb, 0xd }, { 0x10, 0xa, 0x1, 0x7, 0xe, 0x14, 0x16, 0x9, 
		0x10, 0xa, 0xb, 0xd }};

	/**
	 * The 31 thresholds rise strictly from 0 to 0xf4240, so a search for the last entry not above
	 * a score gives an index from 0 to 30.
	 */
	static final int[] SCORE_THRESHOLDS = { 0, 0x1f40, 0x4e20, 0x9c40, 0xea60, 0x13880, 0x186a0, 0x1d4c0, 0x222e0, 0x27100, 0x2bf20, 0x30d40, 0x35b60, 0x3a980, 0x3f7a0, 0x445c0, 0x493e0, 0x55730, 0x61a80, 0x6ddd0, 0x7a120, 0x86470, 0x927c0, 0x9eb10, 0xaae60, 0xb71b0, 
		0xc3500, 0xcf850, 0xdbba0, 0xe7ef0, 0xf4240 };

	static final int[][] BUTTONS = { { 0xe8, 0x5, 0x129 }, { 0xe9, 0x3, 0x12a }, { 0xec, 0x0, 0x12b }, { 0xea, 0x2, 0x12c }, { 0xeb, 0x13, 0x12d }, { 0xed, 0x6, 0x12e } };

	static final int[][] MENU_ITEMS = { { 0, 0xdb, 0x19, 0xd5, 0x1 }, { 3, 0xde, 0x19, 0xd5, 0x1 }, { 1, 0xdc, 0x19, 0xd6, 0x4 }, { 2, 0xdd, 0x19, 0xd7, 0x0 }, { 4, 0xdf, 0x19, 0xd8, 0x3 }, { 5, 0xe0, 0x19, 0xd9, 0x2 } };

	/**
	 * Equals 6, the row count of MENU_ITEMS, which is also the row count of damageTable,
	 * costTable, bonusTableA, bonusTableB, levelRewards and shotCounts.
	 */
	static final int levelCount = MENU_ITEMS.length;
	static final int[][] ENEMY_TYPES = { { 0, 0, 0x23, 0xca, 0x8, 0x27, 0x2, 0 }, { 0x1, 0, 0x24, 0xcd, 0x4, 0x24, 0x2, 0 }, { 0x2, 0, 0x25, 0xd2, 0x1, 0x21, 0x1, 65000 }, { 0x3, 0, 0x26, 0xcf, 0x5, 0x25, 0x1,
		105000 }, { 0x4, 0, 0x27, 0xce, 0x2, -1, 0, 10000 }, { 0x5, 0, 0x28, 0xd1, 0x6, 0x20, 0, 350000 }, { 0x6, 0, 0x29, 0xcc, 0x7, 0x26, 0, 135000 }, { 0x7, 0, 0x2a, 0xd0, 0x0, 0x23, 0, 240000 }, { 0x8, 0, 0x2b,
		0xd3, 0x3, 0x22, 0, 600000 }, { 0x9, 0, 0x2c, 0xcb, 0x2, -1, 0, 25000 } };

	/**
	 * Equals 10, one per row of ENEMY_TYPES; clearedFlags is sized from it.
	 */
	static final int slotCount = ENEMY_TYPES.length;
	static final int[][] POWERUPS = { { 0x143, -1, 0x0 }, { 0x144, 0x2, 0x1 }, { 0x145, 0x4, 0x3 }, { 0x146, 0x6, 0x5 }, { 0x147, 0x8, 0x7 }, { 0x148, 0xa, 0x9 }, { 0x149, 0xc, 0xb }, { 0x14a, 0xf, 0xe }, { 0x14b, -1, 0xd } };

	static final int[] speedTable = { 2, 4, 8, 10 };
	static boolean paused;
	static int dialogState;
	static Graphics graphics = null;
	static long frameStart;
	/**
	 * Starts at -1 so the stall check in run skips the first pass, before any loop time has been
	 * recorded.
	 */
	static long lastRepaintTime = -1L;
	/**
	 * flags and dataBuf are both sized to 0x14 (20) slots in the constructor.
	 */
	static byte[] flags;
	/**
	 * One signed state per key slot: 1 when pressed, a negative value once released or overridden
	 * by another key, and 0 or negative when not held. keyPressed and keyReleased write it.
	 */
	static byte[] dataBuf;
	static byte[] packedSprites;
	/**
	 * While true, the run loop stops repainting and renderFrame returns early. pauseGame sets it
	 * and resumeGame clears it.
	 */
	static boolean paused2 = false;
	static long elapsed;
	static boolean menuActive = false;
	static int frameCounter = 0;
	/**
	 * Milliseconds since the previous rendered frame, capped at 0x333 (819) in renderFrame.
	 */
	static int frameCounter2 = 0;
	private static long lastFrameTime = 0L;
	/**
	 * Sum of the capped frame deltas, so a long stall adds at most 819 ms per frame to it.
	 */
	static long startTime = 0L;
	public static boolean finished = false;
	/**
	 * Shown in landscape. It is split at the first '.', so this text appears as two centred lines
	 * with the period kept on the first line.
	 */
	public static String message = "THIS GAME IS NOT SUPPORTED IN LANDSCAPE MODE. PLEASE SWITCH YOUR DEVICE BACK TO PORTRAIT MODE.";
	/**
	 * While zero or more, each frame decrements it and forces a redraw; from 2 that gives three
	 * forced frames (2, 1, 0) before it reaches -1.
	 */
	public static int repaintDelay = 0;
	static int screenId;
	static int prevScreenId;
	static int menuChoice;
	static int cursorMode;
	static byte subState;
	static boolean redrawPending;
	static boolean dirtyFlag;
	static boolean busy;
	static boolean confirmPressed;
	static boolean dirty;
	static int levelPhase;
	static Graphics backGfx;
	static Image backBuffer;
	static Graphics bufferGfx = null;
	static int currentIndex;
	static int animTimer;
	static Image splashImage;
	static Image carImage;
	static Image carImageFlipped;
	static Sprite currentSprite;
	static Sprite currentMenu;
	static Sprite[] menuItems;
	static byte[] saveData;
	static boolean initialized;
	static int fadeLevel;
	static int cursor;
	static int[] menuSelection;
	static boolean animating;
	static boolean blockInput;
	static boolean[] dirtyFlags;
	static int[] itemIds;
	static int menuIndex;
	static int levelIndex;
	static byte[] gameState;
	static int gameMode;
	static int[] rankValues = new int[3];
	static boolean dirty2;
	static boolean finished2;
	static int[] statCounters;
	static String statusText;
	static String infoText;
	static int groupCount;
	static int optionCount;
	static int maxOptions;
	static int selectedGroup;
	static boolean confirmPending;
	static int highScore;
	static int[] groupItems;
	static int[] colorTable;
	static byte[] mapData;
	static int[][] levelGrid;
	static byte[][] levelRows;
	static byte[][][] levelLayers;
	static byte[] levelFlags;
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
	static int listTop;
	static int listCount;
	static byte[][][] roundCards;
	static int[][][] cardGrids;
	static int[] slotCounts;
	static int animFrame;
	static boolean showMenuA;
	static boolean soundEnabled;
	static int difficulty;
	static int betAmount;
	static int levelIndex2;
	static int bonusPoints2;
	static int[] statCounts;
	static byte[][] bestRanks;
	static int[][] bestScores;
	static int coins;
	static int bestScore;
	static int bonusLevel;
	static boolean rankAdvanced;
	static int sessionScore;
	static boolean bonusReady;
	static long countdownMillis;
	static int comboCount;
	static int bestScore2;
	static int targetScore;
	static int accelRate;
	static int bonusTimer;
	static int bonusStep;
	static int bonusGoal;
	static long messageEndTime;
	static int textWidth;
	static int idleTicks;
	static int displayScore;
	static int displayScoreShadow;
	static int displayScoreTarget;
	static int barCurX;
	static int barPrevX;
	static int lastPlace;
	static int lightLevel;
	static int levelBase;
	static boolean bannerShown;
	static int bannerIndex;
	static Image backgroundImage;
	static boolean bannerPending;
	static Sprite[] sprites;
	static int[] pixelBuffer;
	static byte[][] tileData;
	static Image[][] tileImages;
	static int[][] spritePixels;
	static int flashTimer;
	static int timerStart;
	static int timerRemaining;
	static int popupHead;
	static int[] itemIds2;
	static int[] itemCounts;
	static boolean[] itemUnlocked;
	static int bonusCounter;
	static int bonusScale;
	static int bonusCount;
	static int introTimer;
	static Sprite[] fontSprites;
	static Sprite dashboard;
	static int cursorIndex;
	static int cooldown;
	static boolean cooling;
	static short[] glyphTables;
	static short[][] pendingData;
	static byte[] logoBytes;
	static byte[] textBytes;
	static Sprite overlaySprite;
	static int menuAnim;
	static int subTimer;
	static int cameraY;
	static int cameraX;
	static int baseOffset;
	static int roadAngle;
	static int cameraAngle;
	static int playerSegment;
	static int lateralOffset;
	static int cameraBase;
	static int bonusTimer2;
	static int cameraZ;
	static int baseX;
	static int baseY;
	static int zoomTimer;
	static int horizonY;
	static int[] cachedColors;
	static int[] pixelRow;
	static Image[] sceneImages;
	static Image hudImage;
	static Image farBackground;
	static int markerX;
	static int originX;
	static int nearTop;
	static int farScroll;
	static int originY;
	static int farTop;
	static int gridCols;
	static int gridRows;
	static int cameraHeight;
	static int barColor;
	static int colorB;
	static int colorC;
	static int colorD;
	static int colorE;
	static int fogStart;
	static Image[][] frameImages;
	static int colorF;
	static int colorG;
	static int cellSize;
	static int topMargin;
	static int colorH;
	static int colorI;
	static int bgColor;
	static int colorK;
	static byte laneCount;
	static short[] animTable;
	static int offsetX;
	static int stepOffset;
	static int bitCount;
	static int flagMask;
	static int mapWidth;
	static int[] columnX;
	static int[] columnY;
	static byte[] cellFlags;
	static int defaultIndex;
	static int selectIndex;
	static boolean smoothScroll;
	static int scrollPos;
	static int stageVariant;
	static int frameCount;
	static byte[] partCounts;
	static short[][][] collisionMap;
	static short[][] entityTable;
	static int markerCount;
	static int[] markerIds;
	static int[][] flagTable;
	static byte[] markerKinds;
	static short[][] layerA;
	static short[][] layerB;
	static int[] animFrames;
	static int[] animDelays;
	static int hotspotCount;
	static byte[] animBytes;
	static short[] hotspotIds;
	static short[] cellIndices;
	static byte[] cellStates;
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
	static int bottomLine;
	static int[] edgeLeft;
	static int[] edgeTop;
	static int[] edgeWidth;
	static int introDelay;
	static int fogFalloff;
	static int paletteStep;
	static int paletteEnd;
	static int paletteSize;
	static int[] paletteValues;
	static short[] paletteIdsA;
	static short[] paletteIdsB;
	static int colorL;
	static int colorM;
	static int colorN;
	static int colorO;
	static int colorP;
	static int lineGap;
	static int lineSpacing;
	static int heightOffset;
	static int colorQ;
	static int colorR;
	static int[] lineOffsets;
	static int[] lineWidths;
	static int[] lineColors;
	static int lineCount;
	static Actor player;
	static Actor bossTrack;
	static boolean transitionPending;
	static int fadeAlpha;
	static Actor nitroSystem;
	static int nitroLevel;
	static Actor hud;
	static Actor bonusState;
	static Actor extraTrack;
	static Actor[] particles;
	static int medalIndex;
	static int elapsedTime;
	static int lastRank;
	static int rankCount;
	static String nameText;
	static int nameTimer;
	static long bonusTime;
	static int stageTimer;
	static int phase;
	static int introTimer2;
	static int introStep;
	static boolean canAct;
	static int endTimer;
	static int bonusLives;
	static int maxRank;
	static boolean bonusEnabled;
	static int[][] randomOffsets = new int[5][2];
	static int horizonShift = 0;
	static int menuIndex2;
	static boolean cheatMode;
	static int frameTick;
	static boolean nearFinish;
	static boolean pendingRefresh = false;
	static int[] bonusPcts;
	/**
	 * Fixed 30-entry buffer.
	 */
	static final byte[] letterCodes = new byte[30];
	static int numberStart = 0;
	static int numberEnd = 0;
	static boolean inited = false;
	static final int[] scoreSteps = { 5, 10, 0x19, 0x32, 0x64, 0xfa, 0x1f4, 0x3e8, 0x7d0, 0xbb8, 0x1388, 0x2710, 0x3a98, 0x4e20, 0x7530, 0xc350 };
	static int lastLawValue;
	static int policeTimer;
	static int copSpawnTimer;
	static final int[] charCodes = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x28, 0x29, 0x25, 0x2d, 0x2b, 0x3d, 0x2f, 0x5f, 0x2e, 0x3a, 0x2c, 0x3b, 0x3f, 0x21, 0x27, 0x22, 0x26, 0x3c, 0x3e, 0x40, 0xa9, 0xa4, 0x23, 0x2a, 0xb0, 0xba, 0x24, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46,
		0x47, 0x48, 0x49, 0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x4f, 0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0xc0, 0xc1, 0xc2, 0xc3, 0xc4, 0xc7, 0xc8, 0xc9, 0xca, 0xcb, 0xcc, 0xcd, 0xce,
		0xcf, 0xd1, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd9, 0xda, 0xdb, 0xdc, 0xdf, 0xa1, 0xbf, 0x210, 0x211, 0x212, 0x213, 0x214, 0x215, 0x201, 0x216, 0x217, 0x218, 0x219, 0x21a, 0x21b, 0x21c, 0x21d, 0x21e, 0x21f,
		0x220, 0x221, 0x222, 0x223, 0x224, 0x225, 0x226, 0x227, 0x228, 0x229, 0x22a, 0x22b, 0x22c, 0x22d, 0x22e, 0x22f, 0x130, 0x11e, 0x15e, 0x104, 0x118, 0x106, 0x141, 0x143, 0x15a, 0x179, 0x17b };

	static boolean[] visited = null;
	static int shakeScale;
	static int shakeTimer;
	static int shakeAmpX;
	static int shakeAmpY;
	static int shakeDir;
	static int shakeLimit;
	static int cameraX2 = 0;
	static int cameraY2 = 0;
	/**
	 * Nine (x, y, z) triples, 27 values in all; every index in carPointLists lies between 0 and 8,
	 * so each names one triple.
	 */
	static int[] carPoints = { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
		14, -20, 15 };
	static int[][] carPointLists = { { 2, 5, 7, 8 }, { 3, 4 }, { 0, 6 }, { 5, 8 }, { 1, 2 }, { 0, 8 }, { 4, 5, 7, 8 }, { 0, 1, 2, 3, 6 } };
	static int scrollOffset;
	private static String inputText;
	private static String promptText;
	private static int inputLength;
	static int[] markers = new int[GameData.items.length];
	private static int focusIndex = 0;
	public static boolean refreshRequested = false;
	static int scrollOffset2;
	static int cursorRow = -1;
	private static int cursorCol;
	/**
	 * Six rows of nine cells; null cells and the empty last row hold no character.
	 */
	private static String[][] charTable = { { "A", "B", "C", "D", "E", "F", "G", "H", "I" },
		{ "J", "K", "L", "M", "N", "O", "P", "Q", "R" }, { "S", "T", "U", "V", "W", "X", "Y", "Z", "0" },
		{ "1", "2", "3", "4", "5", "6", "7", "8", "9" }, { "_", ".", null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null } };
	static int charRow;
	static int charCol;
	public static String titleText;
	static int[] extraInts;
	static int hitBoxCount;
	static int pathLength;
	static final int[] palette1 = { 16777215, 13434879, 10092543 };
	static final int[] palette2 = { 13619151, 9408399, 12566463 };
	/**
	 * particleX, particleY, particleColor, particleVx and particleVy are parallel arrays of 150
	 * slots, indexed together.
	 */
	static int[] particleX = new int[150];
	static int[] particleY = new int[150];
	static byte[] particleColor = new byte[150];
	static byte[] particleVx = new byte[150];
	static byte[] particleVy = new byte[150];
	static int currentTick;
	static int previousTick;
	static int spawnOffset;
	static int effectMode = 1;
	static int effectDensity;
	static int particleCount;
	/**
	 * particleDepth, particleAngle, fontWidths and particleFrame are parallel arrays of 15 slots.
	 */
	static int[] particleDepth = new int[15];
	static int[] particleAngle = new int[15];
	static short[] fontWidths = new short[15];
	static short[] particleFrame = new short[15];
	static int activeSpriteCount;
	private static boolean holdPending = false;
	private static boolean releasePending = false;
	private static boolean resetPending = false;
	/**
	 * Thirty ascending values; each one appears in exactly one row of levelRewards, whose six rows
	 * of five cover all 30.
	 */
	static final int[] levelThresholds = { 0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
		700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000 };
	static final int[] comboSteps = { 5, 10, 16, 22, 30 };
	static final int[][] damageTable = { { 30, 20, 10 }, { 80, 60, 40 }, { 40, 30, 20 }, { 60, 40, 20 }, { 50, 30, 20 }, { 100, 80, 60 } };
	static final int[][] costTable = { { 45000, 30000, 15000 }, { 120000, 90000, 60000 }, { 60000, 45000, 30000 }, { 90000, 60000, 30000 },
		{ 50000, 30000, 20000 }, { 200000, 150000, 90000 } };
	static final int[][] bonusTableA = { { 60, 90000 }, { 60, 90000 }, { 80, 150000 }, { 80, 150000 }, { 80, 150000 }, { 100, 200000 } };
	static final int[][] bonusTableB = { { 20, 30000 }, { 20, 30000 }, { 30, 45000 }, { 0, 0 }, { 30, 45000 }, { 40, 60000 } };
	static final int[][] levelRewards = { { 0, 10, 30, 100, 240 }, { 220, 360, 530, 800, 1000 }, { 50, 60, 190, 330, 440 },
		{ 420, 560, 730, 1200, 1600 }, { 125, 140, 300, 500, 620 }, { 700, 900, 1400, 1800, 2000 } };
	static final int[] shotCounts = { 3, 6, 4, 7, 5, 8 };
	/**
	 * Six rows of five, the same shape as levelRewards.
	 */
	static byte[][] cellStates2 = new byte[6][5];
	static byte[] clearedFlags = new byte[slotCount];
	static byte[] bonusStates = new byte[GameData.slotCount];
	static byte[][] counterRows = new byte[9][4];
	static int[][] eventQueue;
	static int scrollX;
	static int scrollIndex;
	static int checksum;
	static int lastScore;
	static int progressOffset;
	static int barPosition;
	static boolean timerRunning;
	static int scrollPos2;
	static int[][] rankTable;
	static boolean listEndReached;
	static int dirtyMask;
	/**
	 * -256 holds until the first keyPressed stores a real code.
	 */
	public static int lastKeyCode = -256;
	public static int pointerX = 0;
	public static int pointerY = 0;
	public static int releaseX = -1;
	public static int hoverIndex = -1;
	static int dragX;
	static int dragY;
	static int cursorSpeed = 5;
	static int colorA = 16378801;
	static int colorB2 = 16764416;
	static boolean pointerDown = false;
	static boolean keyHeld = false;
	static int fontSize = 92;
	private static int cooldown2 = 64;
	/**
	 * Initialised from cooldown2, which is declared above it, so it starts at 64.
	 */
	private static int lastActionTick = cooldown2;
	public static int hintTimer = 0;
	public static int hintIndex = -1;
	static boolean flipped;
	static int menuBaseY;
	public static boolean canStartLeft = true;
	public static boolean canStartRight = true;
	public static boolean button1Hover = false;
	public static boolean button2Hover = false;
	public static boolean button3Hover = false;
	public static boolean button4Hover = false;
	public static boolean button5Hover = false;
	public static boolean button6Hover = false;
	public static boolean resetRequested;
	public static boolean hasSubCode;
	public static int defaultSelection;

	/**
	 * Allocates the 20-slot key and flag arrays before applyState(1) runs. It sets the screen,
	 * menu and cursor trackers to -1 and requests an initial redraw.
	 */
	GameCanvas() {
		flags = new byte[0x14];
		dataBuf = new byte[0x14];
		applyState(1);
		prevScreenId = -1;
		menuChoice = -1;
		cursorMode = -1;
		subState = 0;
		redrawPending = true;
		setFullScreenMode(true);
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		resumeGame();
	}

	/**
	 * Sets paused2 so both the run loop and renderFrame stop work. For audio channel 0, ids of 7
	 * or more are stopped and lower ids only paused; nothing happens if the channel is inactive.
	 */
	private static void pauseGame() {
		paused2 = true;
		dialogState = 2;
		clearFlags();
		try {
			// Returning here still leaves paused2 and dialogState set, because those were written
			// before the try.
			if (!ResourceLoader.isActive(0)) {
				return;
			}

			if (ResourceLoader.currentIds[0] >= 7) {
				ResourceLoader.stop(0);
			} else {
				ResourceLoader.pause(0);
			}
		} catch (Exception localException) {
		}

	}

	/**
	 * Reached through showNotify, both from the system and from the forced pause and resume pairs
	 * in run and renderFrame.
	 */
	private void resumeGame() {
		this.redrawPending = true;
		this.dirtyFlag = true;
		clearFlags();
		clearPointer();

		// Resetting the frame clock here keeps the time spent paused out of the next frame delta;
		// without it, the first frame after resuming would count the whole pause, up to the 819 ms
		// cap.
		this.lastFrameTime = System.currentTimeMillis();
		this.frameStart = this.lastFrameTime;

		try {
			// Screens below 43 resume channel 0 and screens 47 and up stop it; screens 43 to 46
			// leave the audio as it is.
			if (this.screenId < 43) {
				ResourceLoader.resume(0);
			} else if (this.screenId >= 47) {
				if (ResourceLoader.isActive(0)) {
					ResourceLoader.stop(0);
				}
			}
		} catch (Exception localException) {
		}

		// Cleared last, so the run loop draws no frame until the state and clocks above are reset.
		paused2 = false;
	}

	/**
	 * A negative screenId ends the while loop in run, which then destroys the app.
	 */
	static void exitGame() {
		screenId = -1;
	}

	/**
	 * One iteration per frame. It repaints synchronously with serviceRepaints, then busy-waits
	 * with Thread.yield until at least 0x42 (66) ms have passed since frameStart.
	 */
	public final void run() {
		try {
			setCommandListener(null);
			menuActive = true;
			while (screenId >= 0) {
				// TESTE DE RESUME AUTOMATICO POS TRAVA
				if (System.currentTimeMillis() - lastRepaintTime > 2000L && lastRepaintTime != -1
					&& ((screenId >= 15 && screenId <= 39) || (screenId >= 42 && screenId <= 51))) {
					// If one loop pass took over 2000 ms on screens 15 to 39 or 42 to 51, the
					// pause and resume pair runs to reset audio and timing. For example, a 2500 ms
					// pass on screen 20 triggers it, while the same pass on screen 40 does not.
					hideNotify();
					showNotify();
				}
				// Written on every pass, including paused ones, so a long pause by itself never
				// trips the stall check.
				lastRepaintTime = System.currentTimeMillis();

				if (!paused2) {
					frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					// The wait starts from frameStart, which is set before repaint, so drawing
					// time counts toward the 66 ms frame.
					while (System.currentTimeMillis() - frameStart < 0x42L) {
						// freq de 15 frames
						Thread.yield();
					}
				}
			}
		} catch (Exception err) {
			// The error text is drawn through the last Graphics object captured in renderFrame;
			// the first 15 characters go on one line and characters 16 up to, but not including,
			// the last one go on the next.
			err.printStackTrace();
			graphics.setColor(0xFF0000);
			String text = err.toString();
			String s = text.substring(0, Math.min(15, text.length()));
			String s1 = text.length() > 16 ? text.substring(16, text.length() - 1) : "";
			graphics.drawString(s, 0, 40, 0);
			graphics.drawString(s1, 0, 60, 0);
			graphics.drawString(String.valueOf(err.getMessage()), 0, 80, 0);

		}
		// Reached both when screenId goes negative and after an error, so the app always shuts
		// down once the loop ends.
		GloftASP4.instance.destroyApp(true);
	}

	public final void paint(Graphics graphics) {
		renderFrame(graphics);
	}

	/**
	 * Each frame, in order: count down the hint timer, handle a landscape screen, apply forced
	 * redraws, measure the frame time, update the screen, and latch the input flags. Whatever
	 * updateScreen throws is caught, so that frame's overlay and flag steps still run.
	 */
	private void renderFrame(Graphics g) {
		// hintTimer counts down only while no pointer is held.
		if (!this.pointerDown && this.hintTimer > 0) {
			this.hintTimer--;
		}
		if (getWidth() > getHeight()) {
			// landscape: show the message split at the first period
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			// If the message had no period, indexOf would return -1, leaving the first line empty
			// and putting the whole text on the second.
			int splitIndex = message.indexOf('.');
			g.drawString(message.substring(0, splitIndex + 1), getWidth() >> 1, (getHeight() >> 1) - 15, 17);
			g.drawString(message.substring(splitIndex + 1), getWidth() >> 1, (getHeight() >> 1) + 15, 17);
			// Marks that landscape was shown, so the next portrait frame runs the resume steps
			// below.
			finished = true;

			if (soundEnabled && ResourceLoader.states != null && ResourceLoader.states[0] == 3) {
				ResourceLoader.stop(0);
			}
			return;
		} else {
			// The first portrait frame after landscape cancels any pending forced redraws and
			// restarts channel 0 if its state is 3. It then cycles hideNotify and showNotify to
			// reset the clocks and request a redraw.
			if (this.finished) {
				this.repaintDelay = -1;
				this.finished = false;

				if (soundEnabled && ResourceLoader.states[0] == 3) {
					try {
						ResourceLoader.play(ResourceLoader.currentIds[0], 0, 1);
					} catch (Exception e) {
					}
				}

				hideNotify();
				showNotify();
			}
		}

		if (this.repaintDelay >= 0) {
			this.repaintDelay--;
			this.redrawPending = true;
		}

		if (!menuActive)
			return;
		if (this.paused2)
			return;
		// busy holds this frame's copy of dirtyFlag, and the flag is cleared so a request is seen
		// for one frame only; confirmPressed and dirty at the end follow the same pattern.
		busy = this.dirtyFlag;
		this.dirtyFlag = false;
		this.elapsed = System.currentTimeMillis();
		frameCounter2 = (int) (this.elapsed - lastFrameTime);

		this.lastFrameTime = this.elapsed;

		// Caps the delta at 819 ms, so one long stall cannot make timed logic jump too far.
		if (frameCounter2 > 0x333)
			frameCounter2 = 0x333;

		this.startTime += frameCounter2;
		this.frameCounter++;
		try {
			// Kept in a static field so other code, and the error handler in run, can draw outside
			// paint.
			graphics = g;
			updateScreen();
		} catch (Exception err) {
			System.out.println("**** ERROR ****");
			err.printStackTrace();
		}
		System.currentTimeMillis();
		// Collects garbage when free heap falls below 50000 bytes.
		if (Runtime.getRuntime().freeMemory() < 50000L) {
			System.gc();
		}

		drawOverlay();
		advanceFlags();
		confirmPressed = this.dirty;
		this.dirty = false;
		return;
	}

	/**
	 * Ignores a key that is already held. Otherwise it negates every other held key, so each of
	 * those must be released and pressed again before it counts, and then marks this key as 1.
	 */
	protected final void keyPressed(int keyCode) {
		this.lastKeyCode = keyCode;
		byte keyIndex = mapKeyToByte(keyCode);

		// TECLA JA APERTADA - Previne duplo envio de tecla
		if (this.dataBuf[keyIndex] > 0) {
			return;
		}
		// TODAS AS OUTRAS TECLAS PRECISAM DE RELEASE
		for (int i = 0; i < 0x14; i++) {
			if (this.dataBuf[i] > 0 && keyIndex != i) {
				this.dataBuf[i] *= -1;
			}
		}

		this.dataBuf[keyIndex] = 1;
	}

	protected final void keyRepeated(int keyCode) {
	}

	/**
	 * Negating only positive entries keeps an already negative slot from flipping back to held.
	 */
	protected final void keyReleased(int keyCode) {
		byte keyIndex = mapKeyToByte(keyCode);
		if (this.dataBuf[keyIndex] > 0) {
			this.dataBuf[keyIndex] *= -1;
		}
	}

}
