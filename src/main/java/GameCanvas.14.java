/*
 * Runs the game one frame at a time. updateScreen turns the last frame's length into a step where
 * 4096 is one second, sends interrupted race screens to the pause menu, then runs the handler
 * chosen by screenId: boot, resource loading, menus, credits, race countdown, race, crash recovery
 * and results. Handlers move to another screen with applyState or showScreenAt, and use subState,
 * redrawPending and dirtyFlags to track progress and redraws within a screen. All state is held in
 * static fields, so each handler starts from values an earlier screen left behind, such as
 * gameState, the cardGrids row of the race, menuSelection and the race timers. frameTick is
 * incremented after the switch on every call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field here is static, so each screen handler reads and writes one shared set of values,
 * and whatever one screen leaves behind, such as a selection, a level index or a timer, is what
 * the next screen starts from.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final int[] keyCodes = {169, 170, 177, 171, 190, 172, 173, 174};
    /**
     * Text ids for the rows of the level menu on screen 18. Its length, three, also sets menuCount
     * there, which bounds both drawing loops and the rows handleSelection can reach.
     */
    static final int[] LEVELS = {15, 23, 28};
    /**
     * Text ids passed to drawBar. Screen 44 picks entry 1, 5 or 6 through menuSelection[0], and
     * screen 46 always uses entry 4.
     */
    static final int[] KEYS_A = {4, 8, 12, 7, 5, 9, 10};
    /**
     * Text ids for the pages of screen 19, one per page, indexed by menuSelection[0]. The page
     * counter shows it as index + 1 over the array length, 15.
     */
    static final int[] EVENTS = {284, 285, 286, 287, 290, 291, 293, 294, 295, 297, 298, 301, 302, 300, 299};
    static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    /**
     * Indexed by gameMode. Entry 2 of each row is the text id loaded into pendingData when screen
     * 39 sets up a race.
     */
    static final int[][] BUTTONS;
    /**
     * Number of levels scanned on screen 38. cardGrids and stageFlags are indexed by level up to
     * this count.
     */
    static final int levelCount;
    static final int slotCount;
    static final int[][] tileGrid;
    static final int[] stepTable;
    /**
     * When false, screen 30 draws its title pair after updating the main menu.
     */
    static boolean paused;
    static int frameDelay;
    /**
     * Every drawing helper draws through this field. Screen 49 points it at bannerImage for one
     * render and then restores the screen's Graphics, so anything drawn in between lands in the
     * banner.
     */
    static Graphics graphics;
    static long frameStart;
    static long lastRepaintTime;
    /**
     * One state byte per key slot. Handlers act on a negative value. Screen 50 treats any positive
     * value in slots 3, 6, 11 or 15 as held, and reacts once more to the exact value 1.
     */
    static byte[] flags;
    static byte[] dataBuf;
    /**
     * Built on screen 4 or 7 and dropped when the prompt finishes. It maps a key slot to the
     * choice code handed to Prompt.handleKey, and any slot left unset maps to 0.
     */
    static byte[] keyMap;
    static boolean paused2;
    static long elapsed;
    static int frameCounter;
    /**
     * Length of the last frame in milliseconds. updateScreen turns it into stepDelta, while screen
     * 47 adds it unscaled to elapsedTime.
     */
    static int cameraMs;
    /**
     * Screen 15 blinks its prompt on bit 8 of this value: the prompt is shown while the low nine
     * bits are 0 to 255 and hidden for 256 to 511.
     */
    static long startTime;
    public static boolean game;
    public static String message;
    public static int repaintDelay;
    /**
     * Picks the handler updateScreen runs. Values 47 and up are the race screens that the pause
     * check at the top of updateScreen watches.
     */
    static int screenId;
    static int prevScreenId;
    /**
     * Result of the title menu, read on screen 12. 35 resets the credits and saves. 14 skips the
     * title music and leaves blockInput unset. 18 also skips the music.
     */
    static int menuChoice;
    /**
     * Screen to return to after a pause. It is filled with screenId when a race screen is
     * interrupted, and screen 42 passes it back to applyState once the music is ready.
     */
    static int cursorMode;
    /**
     * Step counter inside the current screen. Boot, loading and transition screens advance it so
     * that each frame runs one piece of work.
     */
    static byte subState;
    /**
     * Handlers treat this as a request to redo their one-time setup and full redraw, and each
     * clears it after acting. Screen 47 sets it when the slow-motion cooldown ends.
     */
    static boolean redrawPending;
    static boolean dirtyFlag;
    /**
     * While true, stepDelta is pinned to a fixed step and race screens drop into the pause menu.
     * Screens 12 and 40 also restart their loading, and screen 44 resets its selection.
     */
    static boolean busy;
    /**
     * When set on a screen's first frame, the handler resets that screen's selection to its first
     * entry. Several screens also silence channel 0 if soundFlags[0] is 0.
     */
    static boolean confirmPressed;
    static boolean dirty;
    /**
     * Time advanced this frame, in units where 4096 is one second. Every timer in the race and
     * countdown screens is moved by it.
     */
    static int stepDelta;
    static Graphics backGfx;
    /**
     * Off-screen image of 240 by 380. The credits screen uses its first 375 rows as a ring of
     * 15-pixel text rows.
     */
    static Image backBuffer;
    static Graphics bufferGfx;
    static int currentIndex;
    /**
     * Accumulates stepDelta on screen 2. The splash leaves only after this passes 16384, which is
     * four seconds.
     */
    static int animTimer;
    static Image splashImage;
    static Image carImage;
    static Image carImageFlipped;
    static Sprite menuSprite;
    static Sprite titleSprite;
    static Sprite[] menuItems;
    static byte[] labelBytes;
    static boolean initialized;
    static int fadeLevel;
    static int cursor;
    /**
     * Selected row for each menu slot. Slot 0 serves pages and the dialog prompt, slot 1 most list
     * menus and yes/no buttons, and slot 2 the reset confirmation on screen 34. On screen 17, -1
     * in slot 1 is confirmed as row 0.
     */
    static int[] menuSelection;
    static boolean animating;
    /**
     * Set before leaving or confirming menus. In the dialogs of screens 44 and 45 it is recomputed
     * every frame from the current selection.
     */
    static boolean blockInput;
    /**
     * Redraw markers per slot. A handler repaints its static part only while the flag is true and
     * clears it afterwards. Screen 18 instead stores isItemEnabled for the highlighted row in slot
     * 1.
     */
    static boolean[] dirtyFlags;
    static int[] itemIds;
    static int menuIndex;
    static int levelIndex;
    /**
     * Race context bytes. Entry 1 is the level and entry 2 the stage of the chosen race. Entry 3
     * indexes Tables.rewards. Entry 4 indexes Tables.vehicleSprites, and a negative value uses
     * sprite 31. Entry 5 cycles through 0, 1 and 2 to pick race music 2 to 4.
     */
    static byte[] gameState;
    /**
     * Race rule set, copied from cardGrids entry 0 on screen 39. Each value from 0 to 5 has its
     * own finish and win tests in screen 47.
     */
    static int gameMode;
    /**
     * Three thresholds for cursorIndex in mode 1. Reaching entry 0 ends the race and gives medal
     * 0, entry 1 gives medal 1, and entry 2 gives medal 2 and is also the lowest score that wins.
     */
    static int[] rankValues;
    /**
     * Outcome decided once finished2 is set. It chooses jingle 5 over 6 and whether a medal is
     * drawn.
     */
    static boolean raceWon;
    /**
     * Recomputed every race frame from the finish tests. Once true, the gauge freezes, the result
     * sequence runs, and screen 41 routes to the results screen.
     */
    static boolean finished2;
    /**
     * Counters updated here: 13 rises with bonus payouts, 14 falls with crash penalties, 15 is
     * incremented each time screen 48 finishes, and 16 receives the final race score.
     */
    static int[] statCounters;
    /**
     * Credits line being laid out. creditsPos is the index where the next row of it starts.
     */
    static String creditsText;
    static String subtitleText;
    static int creditsPos;
    /**
     * Text id of the current credits line. Ids 30 to 167 are drawn, ids past 167 produce blank
     * rows, and the sequence restarts at 30 once it passes 192.
     */
    static int creditsLine;
    /**
     * Scroll position in the 375-row ring as of the previous frame. A value of -1 starts a fresh
     * run.
     */
    static int creditsScroll;
    /**
     * Frames left in the credits picture pause. While it is positive, no text rows are added.
     */
    static int creditsPause;
    /**
     * True for a race picked at random on screen 38. Such a race uses stage 0 of the level in
     * highScore, records no bests, skips the retry dialog on a loss, and does not lead to the
     * results screen.
     */
    static boolean confirmPending;
    /**
     * Holds the level index picked at random on screen 38. Screen 39 reads it as the level when
     * confirmPending is set.
     */
    static int highScore;
    static byte[][] moveDurations;
    /**
     * Set to 1 for each level that sessionScore unlocks on screen 38, and 0 otherwise.
     */
    static byte[] stageFlags;
    static int[] itemY;
    /**
     * Number of rows in the current menu. On screen 38 it counts unlocked levels instead.
     */
    static byte menuCount;
    /**
     * Race definitions by level and stage. Entry 0 is gameMode, entry 2 the sessionScore needed
     * (read from stage 0 only), entry 5 stageVariant, entries 6 to 8 rankValues, and entry 9
     * lapCount.
     */
    static int[][][] cardGrids;
    static boolean showMenuA;
    static boolean showMenuB;
    static int bonusPoints;
    /**
     * Best medal for each level and stage, -1 when none is recorded. A lower value replaces the
     * stored one, and the first record adds 2 bonusPoints.
     */
    static byte[][] bestRanks;
    /**
     * Best result for each level and stage, -1 when unset. Modes 1 and 2 keep the larger value,
     * and the other modes keep the smaller time.
     */
    static int[][] bestScores;
    /**
     * Capped at 99999999 when race results are recorded.
     */
    static int coins;
    static int sessionScore;
    static int comboCount;
    /**
     * Race score. Bonus steps and mode 5 rewards raise it, crash penalties cut it, and its value
     * is copied to statCounters[16] when results are recorded.
     */
    static int bestScore2;
    /**
     * Value the gauge copies into displayScore. The countdown and a well-timed launch set it to
     * 4096.
     */
    static int gaugeTarget;
    /**
     * Counts down outside slow motion, and sets bit 128 of flagsBits2 when it runs out.
     */
    static int bonusTimer;
    /**
     * Time spent on the result display, in stepDelta units. At 0 the jingle starts, 20480 (five
     * seconds) is the earliest point to leave, and 40960 is the latest.
     */
    static long resultTime;
    static int flagsBits2;
    /**
     * Gauge value shown this frame. displayScoreShadow trails it while cooling, and
     * displayScoreTarget decays towards it over Actor.boostTime.
     */
    static int displayScore;
    static int displayScoreShadow;
    static int displayScoreTarget;
    /**
     * Eased on each countdown frame towards 1024 when idle, and towards 1792 while any of key
     * slots 3, 6, 11 or 15 is held.
     */
    static int engineLevel;
    /**
     * Read at launch in phase 8. Values from 1280 to 1536 give a full gauge.
     */
    static int levelBase;
    /**
     * Runs down while the banner is on screen. Above 12288 the banner slides down into place,
     * below 4096 it slides off to the right, and in between it holds still.
     */
    static int bannerTimer;
    static boolean bannerShown;
    static int bannerIndex;
    /**
     * Filled by screen 49 with a view of the track, then gray-faded once by the next race frame.
     */
    static Image bannerImage;
    static boolean bannerPending;
    static Sprite[] sprites;
    /**
     * Points collected in the current bonus run. They are rounded up to the next scoreSteps entry
     * when bonusScale expires.
     */
    static int bonusCounter;
    /**
     * Time left in the bonus run. Reaching zero pays it out.
     */
    static int bonusScale;
    static int bonusCount;
    /**
     * Set to 819 (0.2 seconds) when screen 48 ends. Screen 51 keeps the screen black until it
     * falls below zero.
     */
    static int introTimer;
    static Sprite[] fonts;
    static Sprite dashboard;
    static int cursorIndex;
    /**
     * Slow-motion time left. While it is positive and the race is still running, the race advances
     * at a third of stepDelta.
     */
    static int cooldown;
    static boolean cooling;
    /**
     * Text for the second page of screen 46. Screen 39 chooses it by gameMode, and screen 41 drops
     * it.
     */
    static byte[] pendingData;
    /**
     * Sprite held during loading screens 12 and 40. It is released through releaseOverlay or set
     * to null before those screens leave.
     */
    static Sprite overlaySprite;
    /**
     * On screen 2, the loading step: steps 1 to 11 do work, and it stops at 14. On screens 12 and
     * 40, the animation frame handed to drawSprite.
     */
    static int menuAnim;
    static int subTimer;
    static int cameraX;
    static int cameraY;
    static int baseOffset;
    static int cameraBase;
    /**
     * Time left in a camera blend towards the current lane's values. The blend divides by 6144,
     * which is 1.5 seconds.
     */
    static int zoomTimer;
    static int cameraHeight;
    static int stageVariant;
    /**
     * One word per track segment. On respawn the player advances past every segment whose top four
     * bits equal 8.
     */
    static short[] cellIndices;
    /**
     * Camera targets for each player.lane, used by the zoom blend in screen 47 together with the X
     * and height arrays.
     */
    static int[] laneCameraY;
    static int[] laneCameraX;
    static int[] laneCameraHeight;
    static Actor player;
    static Actor bossTrack;
    static int fadeAlpha;
    static Actor hud;
    static Actor bonusState;
    static Actor extraTrack;
    /**
     * Finishing rank, where 0 is best. A win needs 0 in mode 5, at most 2 in mode 0, and below 3
     * in modes 2 and 3.
     */
    static int medalIndex;
    /**
     * Race time in milliseconds. It accumulates in modes 3, 4 and 5 while the race runs and the
     * player is on a lane, and is the recorded best in every mode except 1.
     */
    static int elapsedTime;
    static long bonusTime;
    /**
     * Clock for the countdown phases. It advances from phase 3 on and resets at each phase change;
     * 2457 is about 0.6 seconds.
     */
    static int stageTimer;
    /**
     * Countdown step on screen 50, from 0 to 8. Phase 8 hands over to the race on screen 47.
     */
    static int phase;
    /**
     * Advances at half of stepDelta in phase 4 until it reaches 3276, which takes 1.6 seconds of
     * real time.
     */
    static int introTimer2;
    static int introStep;
    static boolean canAct;
    /**
     * Time left on screen 48 before the penalty is applied and the respawn starts.
     */
    static int endTimer;
    static int bonusLives;
    static int lapCount;
    static boolean bonusEnabled;
    /**
     * Enables the two forced race endings on screen 47, bound to key slots 10 and 8.
     */
    static boolean cheatMode;
    /**
     * Incremented once per updateScreen call. The mode 4 result score blinks on its low bits.
     */
    static int frameTick;
    /**
     * While true, keeps screen 0 on its last step.
     */
    static boolean holdBootScreen;
    /**
     * Point steps that a bonus run is rounded up to. The banner also shows one of them.
     */
    static final int[] scoreSteps;
    private static String titleText;
    private static String subtitleText2;
    private static int messageColor;
    static short[] fontWidths;
    /**
     * Set before screen 44 opens. The set flag picks the prompt and what the second button does,
     * and all three are cleared once that button is taken.
     */
    private static boolean choseMode;
    private static boolean choseRetry;
    private static boolean choseQuit;
    /**
     * Offset into unlocks for each level. The entry at offset + 1 is set by the first mode 5 win
     * on that level.
     */
    static final int[] unlockBase;
    static byte[] unlocks;
    /**
     * Row 9, column 1 receives the doubled mode 5 reward.
     */
    static int[][] resultTable;
    /**
     * Top of the button pair on screens 44 and 45, six pixels above the first button row.
     */
    static int menuBaseY;
    public static boolean canStartLeft;
    public static boolean canStartRight;

    /**
     * Runs one frame. It computes stepDelta, diverts interrupted race screens to the pause menu,
     * then does the work of the current screen. Screens advance through subState or timers and
     * leave through applyState or showScreenAt. Exceptions from resource and image calls propagate
     * to the caller, except where they are caught locally.
     */
    private static void updateScreen() throws Exception {
        int tmpA = 0;
        int tmpB = 0;
        int tmpC = 0;
        int tmpD = 0;
        int tmpE = 0;
        // while interrupted the game advances by a fixed 1/15 s step (4096 = one second)
        stepDelta = busy ? 273 : (cameraMs << 12) / 1000;
        // Race screens are interrupted when busy is set or key slot 18 is negative. The music
        // stops, the current screen is kept in cursorMode for screen 42 to restore, and key state
        // is cleared before the pause menu runs.
        if (screenId >= 47 && (busy || flags[18] < 0)) {
            Resources.stopSound(0);
            cursorMode = screenId;
            applyState(43);
            clearFlags();
        }
        int targetScreen;
        int nextScreen;
        switch (screenId) {
            case 0: {
                // Boot does one step per frame: a black screen and sound setup, then saveProgress,
                // then a wait for channel 0 to fall silent, then the exit unless holdBootScreen is
                // set.
                if (subState == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 380);
                    Resources.initSound();
                    ++subState;
                } else if (subState == 1) {
                    saveProgress();
                    ++subState;
                } else if (subState == 2) {
                    if (!Resources.isSoundPlaying(0)) {
                        ++subState;
                    }
                } else if (!holdBootScreen) {
                    applyState(-1);
                }
                break;
            }
            case 1: {
                // The screen is painted black on every frame. The splash loads on the frame where
                // subState is 1.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 380);
                if (subState == 1) {
                    initGame();
                    // The splash image comes from pack /4, which is closed again right after the
                    // single load.
                    Resources.openPack("/4");
                    splashImage = Resources.loadImage(1);
                    Resources.closePack();
                    // animTimer restarts here, so the four-second splash wait on screen 2 counts
                    // from this frame.
                    animTimer = 0;
                    applyState(2);
                }
                // subState is incremented after applyState(2) as well.
                ++subState;
                break;
            }
            case 2: {
                clipTo(0, 0, 240, 380);
                graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, 240, 380);
                // Java evaluates the subtraction before the shift, so a splash 200 pixels wide is
                // placed at x = (240 - 200) >> 1 = 20.
                graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 380 - splashImage.getHeight() >> 1, 20);
                // one loading step per frame
                switch (menuAnim) {
                    case 1: {
                        // If /home.png fails to load, the exception also skips /home_touch.png,
                        // and both images keep their previous values. Loading continues either
                        // way.
                        try {
                            carImage = Image.createImage("/home.png");
                            carImageFlipped = Image.createImage("/home_touch.png");
                        } catch (Exception ignored) {
                        }
                        Prompt.init(GloftASP4.midlet, GloftASP4.display, 240, 380);
                        TouchPad.init();
                        loadProgress();
                        break;
                    }
                    case 2: {
                        // Packs are opened and closed in separate steps so that each frame does at
                        // most one load. Pack /1 stays open across steps 2 to 4, and pack /3
                        // across steps 5 and 6.
                        Resources.openPack("/1");
                        break;
                    }
                    case 3: {
                        Resources.loadText(0, -1, -1);
                        break;
                    }
                    case 4: {
                        initTables();
                        Resources.closePack();
                        break;
                    }
                    case 5: {
                        Resources.openPack("/3");
                        break;
                    }
                    case 6: {
                        Resources.loadSoundBank(2);
                        Resources.closePack();
                        break;
                    }
                    case 7: {
                        // The 240 by 380 back buffer created here is the one the credits screen
                        // scrolls through.
                        backBuffer = Image.createImage(240, 380);
                        backGfx = backBuffer.getGraphics();
                        break;
                    }
                    case 8: {
                        Resources.openPack("/5");
                        break;
                    }
                    case 9: {
                        loadFont(0, 0);
                        // Each font is cached and its source data released in the same step. Font
                        // 2 caches two entries.
                        fonts[0].buildCache(0, 0, -1, -1);
                        fonts[0].releaseData();
                        break;
                    }
                    case 10: {
                        loadFont(2, 2);
                        fonts[2].buildCache(0, 0, -1, -1);
                        fonts[2].buildCache(1, 0, -1, -1);
                        fonts[2].releaseData();
                        break;
                    }
                    case 11: {
                        drawBootLogo();
                        break;
                    }
                    // menuAnim values 0, 12 and 13 do no work; they only let time pass.
                    default:
                        break;
                }
                animTimer += stepDelta;
                // Once all steps have run (menuAnim stops at 14), the screen waits for animTimer
                // to pass 16384, four seconds. It then loads label text 2, moves on with
                // showScreenAt(12, 14) and drops the splash image.
                if (menuAnim > 13) {
                    if (animTimer > 16384) {
                        currentIndex = 0;
                        labelBytes = Resources.getTextBytes(2 + currentIndex);
                        showScreenAt(12, 14);
                        splashImage = null;
                    }
                } else {
                    ++menuAnim;
                }
                break;
            }
            case 4:
            case 7: {
                // Maps key slots to prompt choice codes. Slots 3 and 11 both give 21, and slots 9
                // and 12 both give 32, so two sets of keys drive the same choices.
                keyMap = new byte[20];
                keyMap[0] = 0;
                keyMap[11] = 21;
                keyMap[12] = 32;
                keyMap[13] = 23;
                keyMap[14] = 24;
                keyMap[15] = 25;
                keyMap[3] = 21;
                keyMap[5] = 23;
                keyMap[6] = 25;
                keyMap[7] = 24;
                keyMap[9] = 32;
                keyMap[16] = 0;
                keyMap[18] = 25;
                keyMap[19] = 26;
                String text = Resources.getText(178);
                resetSession();
                // The prompt is filled with text 178 before switching to screen 6, which only
                // paints the prompt and feeds it keys.
                Prompt.setText(text, 0);
                int index = 0;
                applyState(6);
                break;
            }
            case 6:
            case 8: {
                byte choice = 0;
                // All slots are scanned, so when several are negative the highest-numbered one
                // decides the choice. A choice of 0 means no key.
                for (int key = 0; key != keyMap.length; key++) {
                    if (flags[key] < 0) {
                        choice = keyMap[key];
                    }
                }
                Prompt.paint(graphics);
                boolean done;
                // handleKey returns true when the prompt is finished. keyMap is released then, and
                // screens 4 and 7 rebuild it on their next visit.
                if (done = Prompt.handleKey(choice)) {
                    keyMap = null;
                    targetScreen = 12;
                    nextScreen = 16;
                    showScreenAt(targetScreen, nextScreen);
                }
                break;
            }
            case 12: {
                // An interruption reloads from scratch: the open pack is closed, the session is
                // reset, and subState returns to 0 to redo the logo step.
                if (busy) {
                    subTimer = 0;
                    Resources.closePack();
                    resetSession();
                    menuSprite = null;
                    System.gc();
                    subState = 0;
                }
                // Any overlay left from a previous screen is released before the subState logic
                // runs.
                if (overlaySprite != null) {
                    releaseOverlay();
                }
                // Step 0 decides whether the logo step is needed. With no overlay it goes to step
                // 1 to draw the logo; otherwise it goes straight to the menu at step 2.
                if (subState == 0) {
                    if (overlaySprite == null) {
                        subState = 1;
                    } else {
                        releaseOverlay();
                        subState = 2;
                    }
                } else if (subState == 1) {
                    // The logo is drawn from pack /5 only when no overlay was kept.
                    if (overlaySprite == null) {
                        Resources.openPack("/5");
                        drawBootLogo();
                        Resources.closePack();
                    }
                    releaseOverlay();
                    subTimer = 0;
                    ++subState;
                } else if (subState == 2) {
                    // The first menu frame after a redraw request restarts the title animation
                    // from frame 0.
                    if (redrawPending) {
                        System.gc();
                        menuAnim = 0;
                        subTimer = 0;
                        redrawPending = false;
                    }
                    GameCanvas.drawSprite(120, 50, menuAnim, 39);
                    // isChoiceMade reports that the title menu is finished. menuChoice then picks
                    // the sound and decides whether input is blocked before the game resumes.
                    if (isChoiceMade()) {
                        if (menuChoice == 35) {
                            resetCredits();
                            advanceProgress();
                            saveProgress();
                            Resources.playSound(1, 0, 1);
                        } else if (menuChoice != 14 && menuChoice != 18) {
                            System.out.println("SOUND_M_TITLE");
                            Resources.playSound(0, 0, 1);
                        }
                        if (menuChoice != 14) {
                            blockInput = true;
                        }
                        clearFlags();
                        resumeGame();
                        overlaySprite = null;
                    }
                }
                break;
            }
            case 13: {
                // Screen 13 waits for channel 0 to finish. Because subState is checked before the
                // sound, the session reset and resume happen on the frame after the sound ends.
                menuSprite = null;
                releaseOverlay();
                if (subState == 1) {
                    resetSession();
                    resumeGame();
                    break;
                }
                if (!Resources.isSoundPlaying(0)) {
                    ++subState;
                }
                break;
            }
            case 14: {
                // Sets up a new level, starts the title music and passes straight to screen 15.
                showMenuB = true;
                startLevel();
                Resources.playSound(0, 0, 1);
                blockInput = true;
                applyState(15);
                break;
            }
            case 15: {
                if (redrawPending) {
                    redrawPending = false;
                }
                clipTo(0, 0, 240, 380);
                drawHeader();
                // The blinking prompt is drawn for 256 units of startTime and hidden for the next
                // 256.
                if ((startTime & 511) <= 255) {
                    fonts[0].frame = 4;
                    drawBar(336, 0, 120, 330, 33);
                }
                drawPlayfield();
                drawCarPanel();
                // Any negative key slot leaves this press-any-key screen for screen 16.
                if (hasNegativeFlag()) {
                    applyState(16);
                }
                break;
            }
            case 16: {
                updateCredits();
                break;
            }
            case 17: {
                Resources.stopSound(0);
                // A confirmed selection of -1 is treated as row 0.
                if (menuPressed(1)) {
                    if (menuSelection[1] == -1) {
                        selectItem(0);
                    } else {
                        selectItem(menuSelection[1]);
                    }
                }
                break;
            }
            case 18: {
                Sprite font;
                int frame;
                // On a fresh entry, the static background and title are drawn once between
                // beginFrame and endFrame, and menuCount is fixed to the three levels.
                if (confirmPressed) {
                    menuSelection[menuIndex] = 0;
                    canStartLeft = false;
                    if (Resources.soundFlags[0] == 0) {
                        Resources.stopSound(0);
                    }
                    menuCount = (byte) LEVELS.length;
                    beginFrame();
                    clipTo(0, 0, 240, 380);
                    prepareFrame();
                    graphics.setColor(0);
                    fonts[2].frame = 1;
                    drawBar(171, 2, 120, 87, 3);
                    showTitlePair(Resources.getText(2), null);
                    endFrame();
                    redrawPending = false;
                    dirtyFlags[1] = true;
                }
                drawHeader();
                showTitles(titleText, null, messageColor);

                // Rows are 50 pixels apart starting at y 137 (137, 187, 237). The selected row
                // uses frame 1 of the fonts, and each button id is screenId * 1000 + row, so 18000
                // to 18002.
                for (int i = 0; i < menuCount; ++i) {
                    drawButtonBox(137 + i * 50, 50, menuSelection[1] == i, screenId * 1000 + i);
                    if (menuSelection[1] == i) {
                        fonts[0].frame = 1;
                        font = fonts[1];
                        frame = 1;
                    } else {
                        fonts[0].frame = 0;
                        font = fonts[1];
                        frame = 0;
                    }
                    font.frame = frame;
                    drawLocalizedTextWrapped(LEVELS[i], 1, 54, 137 + i * 50, 6, false);
                    // itemY ends up holding Sprite.baseY as it was left by the label just drawn.
                    itemY[i] = Sprite.baseY + fonts[0].offsets[3];
                    itemY[i] = Sprite.baseY;
                }

                // A second pass adds subtitles. Row 0 shows text 16 or 17 depending on showMenuB,
                // row 1 shows text 18 or 19 depending on showMenuA, and row 2 shows none.
                for (int i = 0; i < menuCount; ++i) {
                    if (menuSelection[1] == i) {
                        fonts[0].frame = 1;
                        font = fonts[1];
                        frame = 1;
                    } else {
                        fonts[0].frame = 0;
                        font = fonts[1];
                        frame = 0;
                    }
                    font.frame = frame;
                    int textId = -1;
                    if (i == 0) {
                        textId = showMenuB ? 16 : 17;
                    } else if (i == 1) {
                        textId = showMenuA ? 18 : 19;
                    }
                    if (textId != -1) {
                        drawBytesWrapped(Resources.getTextBytes(textId), 1, 167, 137 + i * 50, 3, false);
                    }
                }
                drawCarPanel();
                // dirtyFlags[1] holds isItemEnabled for the highlighted row, recomputed every
                // frame.
                dirtyFlags[1] = isItemEnabled(menuSelection[1]);
                // handleSelection moves slot 1 within menuCount rows using key slots 11 and 12,
                // and returns true on confirm. Only row 2 is acted on here, opening the reset
                // confirmation.
                if (handleSelection(1, menuCount, 11, 12, true)) {
                    if (menuSelection[1] == 2) {
                        applyState(34);
                    }
                }
                // A negative key slot 19 calls pressKey, the same exit used on screens 19 and 20.
                if (flags[19] < 0) {
                    pressKey();
                }
                break;
            }
            case 19: {
                // A negative page left by an earlier screen is clamped to the first page.
                if (menuSelection[0] < 0) {
                    menuSelection[0] = 0;
                }
                if (redrawPending) {
                    if (confirmPressed) {
                        menuSelection[0] = 0;
                        if (Resources.soundFlags[0] == 0) {
                            Resources.stopSound(0);
                        }
                    }
                    dirtyFlags[0] = true;
                    redrawPending = false;
                    clipTo(0, 0, 240, 380);
                    animating = false;
                }
                // The page text and its counter are redrawn only when dirtyFlags[0] is set, not on
                // every frame.
                if (dirtyFlags[0]) {
                    beginFrame();
                    clipTo(0, 0, 240, 380);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 380);
                    drawPanelText(graphics, Resources.getText(172), 29, -1, 0, Resources.getText(2), null, false, false);
                    fonts[1].frame = 1;
                    drawBytes(wrapBytes(Resources.getTextBytes(EVENTS[menuSelection[0]]), 1, 110), 1, 120, 190, 3);
                    drawString(new StringBuffer().append("").append(menuSelection[0] + 1).append("/").append(EVENTS.length).toString(), 0, 120, 340, 17);
                    endFrame();
                    dirtyFlags[0] = false;
                }
                drawHeader();
                // Arrows appear only where another page exists: no left arrow on page 0, no right
                // arrow on the last page.
                if (menuSelection[0] != 0) {
                    drawArrow(false, 40, 190, true);
                }
                if (menuSelection[0] != EVENTS.length - 1) {
                    drawArrow(true, 200, 190, true);
                }
                // Key slots 13 and 14 page through all 15 entries of EVENTS.
                handleSelection(0, EVENTS.length, 13, 14, false);
                if (flags[19] < 0) {
                    animating = true;
                    pressKey();
                }
                drawFade();
                break;
            }
            case 20: {
                // On entry the panel is drawn. A confirmed entry also clears the buffer, restarts
                // the credits at text 30, and stores the MIDlet-Version property in subtitleText,
                // or "0.0.0" when the property is absent or empty.
                if (redrawPending) {
                    clipTo(0, 0, 240, 380);
                    graphics.setColor(0);
                    fillClippedRect(0, 0, 240, 380);
                    drawPanelText(graphics, Resources.getText(173), 30, -1, 0, Resources.getText(2), null, false, false);
                    redrawPending = false;
                    if (confirmPressed) {
                        beginFrame();
                        clipTo(0, 0, 240, 380);
                        graphics.setColor(0);
                        fillClippedRect(0, 0, 240, 380);
                        endFrame();
                        creditsScroll = -1;
                        creditsLine = 30;
                        creditsPos = 0;
                        creditsText = Resources.getText(creditsLine);
                        creditsPause = 0;
                        if (Resources.soundFlags[0] == 0) {
                            Resources.stopSound(0);
                        }
                        subtitleText = ((MIDlet) GloftASP4.midlet).getAppProperty("MIDlet-Version");
                        if (subtitleText == null || subtitleText.length() == 0) {
                            subtitleText = "0.0.0";
                        }
                    }
                }
                // the credits scroll one row of 15 pixels at a time through the back buffer
                int scroll = (creditsScroll + 4) % 375;
                // Each frame moves 4 pixels regardless of stepDelta, wrapping at 375, which is 25
                // rows of 15. A row is filled when the scroll enters a new row: from creditsScroll
                // 11, scroll is 15 and row 1, while 11 / 15 is 0. The start value -1 also divides
                // to 0, so row 0 is filled only after a wrap.
                int row = scroll / 15;
                // During a pause no rows are added. On its first frame (creditsPause 14) the
                // picture box is drawn at the scroll position, and creditsPos is moved past the
                // end of the text so the next line loads once the pause is over.
                if (creditsPause > 0) {
                    beginFrame();
                    if (creditsPause == 14) {
                        fillClippedRect(0, scroll, 240, 14);
                        creditsPos = creditsText.length() + 1;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(60, scroll, 120, 60);
                        sprites[48].draw(graphics, 9, 120, scroll + fonts[0].offsets[1], 0);
                        // When the box reaches past y 380, its remainder is drawn again at the top
                        // of the ring so that it continues after the wrap.
                        if (scroll + creditsPause > 380) {
                            int overflow = 380 - scroll - fonts[0].offsets[1];
                            graphics.setColor(0);
                            fillClippedRect(0, 0, 240, 14 - overflow);
                            graphics.setColor(0xFFFFFF);
                            fillClippedRect(60, 0, 120, 40 - overflow);
                            sprites[48].draw(graphics, 9, 120, -overflow, 0);
                        }
                        graphics.setColor(0);
                    }
                    endFrame();
                    --creditsPause;
                } else if (creditsScroll / 15 != row) {
                    // A finished line loads the next id: 31 gets the version appended, and 150
                    // starts a 14-frame pause. Ids past 167 keep the old text and draw nothing, so
                    // ids 168 to 192 give 25 blank rows, one full ring of 375 pixels, before the
                    // restart at 30.
                    if (creditsPos >= creditsText.length()) {
                        ++creditsLine;
                        if (creditsLine <= 167) {
                            creditsText = null;
                            String line = Resources.getText(creditsLine);
                            if (creditsLine == 31) {
                                line = new StringBuffer().append(line).append(subtitleText).toString();
                            } else if (creditsLine == 150) {
                                creditsPause = 14;
                            }
                            creditsText = line;
                            creditsPos = 0;
                        } else if (creditsLine > 192) {
                            creditsScroll = -1;
                            creditsLine = 30;
                            creditsPos = 0;
                            creditsText = Resources.getText(creditsLine);
                        }
                    }

                    beginFrame();
                    int rowY = row * 15;
                    fillClippedRect(0, rowY, 240, 15);
                    if (creditsText.length() != 0 && creditsLine <= 167 && creditsPause == 0) {
                        int start;
                        // Leading spaces of the remaining text are skipped, so a wrapped row never
                        // starts with a blank.
                        for (start = creditsPos; start < creditsText.length() && creditsText.charAt(start) == ' '; ++start) {
                        }
                        // wrapLength gives the end index of the part that fits in 230 pixels.
                        // clipStart and clipEnd limit drawing to that range and are reset to -1
                        // afterwards, and the extra increment steps over the break character.
                        creditsPos = wrapLength(creditsText, 1, start, 230);
                        Sprite.clipStart = start;
                        Sprite.clipEnd = creditsPos;
                        fonts[1].frame = 1;
                        fonts[0].frame = 1;
                        if (creditsText.charAt(0) == '\u00a5') {
                            fonts[0].frame = 4;
                            fonts[1].frame = 3;
                            if (Sprite.clipStart == 0) {
                                ++Sprite.clipStart;
                            }
                        }
                        drawStringWrapped(creditsText, 1, 120, rowY + fonts[0].offsets[1], 17, false);
                        Sprite.clipStart = -1;
                        Sprite.clipEnd = -1;
                        ++creditsPos;
                    }
                    endFrame();
                }

                // The window from y 36 to 351 (315 pixels) shows the ring in two pieces. With
                // scroll 100, the first draw maps buffer rows 160 to 375 onto screen 36 to 251,
                // and the second maps rows 0 to 100 onto 251 to 351, so the newest row always ends
                // at the bottom.
                creditsScroll = scroll;
                if (scroll < 315) {
                    clipTo(0, 36, 240, 315 - scroll);
                    graphics.drawImage(backBuffer, 0, 36 - scroll - 60, 0);
                }
                int visible = Math.min(scroll, 315);
                clipTo(0, 351 - visible, 240, visible);
                graphics.drawImage(backBuffer, 0, 351 - scroll, 0);
                // Leaving clears subtitleText, so the version is fetched again on the next
                // confirmed entry.
                if (flags[19] < 0) {
                    subtitleText = null;
                    pressKey();
                }
                drawFade();
                break;
            }
            case 21: {
                updateKeyboard();
                break;
            }
            case 22: {
                drawMenuList();
                break;
            }
            case 23: {
                Resources.stopSound(0);
                drawStatsScreen();
                drawFade();
                break;
            }
            case 25: {
                updateDetailScreen();
                drawFade();
                break;
            }
            case 26: {
                drawTabScreen();
                showTitles(titleText, null, messageColor);
                break;
            }
            case 27: {
                updateShopScreen();
                drawFade();
                break;
            }
            case 29: {
                updateSelection();
                drawFade();
                break;
            }
            case 30: {
                updateMainMenu();
                if (!paused) {
                    showTitlePair(Resources.getText(2), Resources.getText(1));
                }
                break;
            }
            case 31: {
                updateItemInfo();
                drawFade();
                break;
            }
            case 33: {
                drawBetSelection();
                break;
            }
            case 34: {
                // Answer 1 wipes the choices, level and slots, saves, and starts a fresh level.
                // Either answer returns to screen 18.
                if (menuPressed(2)) {
                    if (menuSelection[2] == 1) {
                        clearChoices();
                        resetLevel();
                        resetSlots();
                        saveProgress();
                        startLevel();
                    }
                    applyState(18);
                }
                break;
            }
            case 35: {
                drawResults();
                subtitleText2 = Resources.getText(200);
                drawFade();
                break;
            }
            case 36: {
                drawProgress();
                drawFade();
                break;
            }
            case 37: {
                updateSelectionPage();
                break;
            }
            case 38: {
                // Marks the race as random, then counts the levels whose stage 0 unlock score in
                // cardGrids is within sessionScore.
                confirmPending = true;
                menuCount = 0;

                for (int level = 0; level < levelCount; ++level) {
                    if (cardGrids[level][0][2] <= sessionScore) {
                        stageFlags[level] = 1;
                        ++menuCount;
                    } else {
                        stageFlags[level] = 0;
                    }
                }

                // pick a random level among the unlocked ones
                int remaining = Resources.random(0, menuCount) + 1;
                // The walk stops just after the n-th unlocked level, so index - 1 is that level.
                // With stageFlags {1, 0, 1} and Resources.random returning 1, remaining is 2:
                // level 0 brings it to 1, level 1 is skipped, level 2 brings it to 0, and the
                // chosen level is 2.
                int index = 0;
                while (remaining > 0) {
                    if (stageFlags[index] == 1) {
                        --remaining;
                    }
                    ++index;
                }

                highScore = (byte) (index - 1);
                applyState(39);
                break;
            }
            case 39: {
                // A random race uses stage 0 of the picked level; otherwise gameState holds the
                // level and stage that were selected.
                int level = confirmPending ? highScore : (int) gameState[1];
                byte stage = confirmPending ? (byte) 0 : gameState[2];
                // The intro music, sound 7, restarts unless channel 0 is already playing while
                // soundFlags[0] is non-zero.
                if (Resources.soundFlags[0] == 0 || !Resources.isSoundPlaying(0)) {
                    Resources.stopSound(0);
                    Resources.playSound(7, 0, 1);
                }
                // gameState[5] cycles 0, 1, 2 with each race, so consecutive races use race music
                // 2, 3 and 4 in turn.
                gameState[5] = (byte) ((gameState[5] + 1) % 3);
                // All race rules come from the chosen cardGrids row and are set before setupRace
                // runs.
                gameMode = cardGrids[level][stage][0];
                rankValues[0] = cardGrids[level][stage][6];
                rankValues[1] = cardGrids[level][stage][7];
                rankValues[2] = cardGrids[level][stage][8];
                lapCount = cardGrids[level][stage][9];
                pendingData = Resources.getTextBytes(BUTTONS[gameMode][2]);
                stageVariant = cardGrids[level][stage][5];
                setupRace();
                releaseOverlay();
                subTimer = 0;
                targetScreen = 13;
                nextScreen = 40;
                showScreenAt(targetScreen, nextScreen);
                break;
            }
            case 40: {
                // An interruption restarts the loading screen: the pack is closed, race state is
                // reset, and subState goes back to 0.
                if (busy) {
                    subState = 0;
                    subTimer = 0;
                    Resources.closePack();
                    resetGameState();
                    System.gc();
                }

                if (overlaySprite != null) {
                    releaseOverlay();
                }

                if (subState == 0) {
                    if (overlaySprite == null) {
                        // A negative gameState[4] falls back to sprite 31. The sprite is cached
                        // only if it is already loaded.
                        int spriteIndex = gameState[4] >= 0 ? Tables.vehicleSprites[gameState[4]][1] : 31;
                        if (sprites != null && sprites[spriteIndex] != null) {
                            overlaySprite = sprites[spriteIndex];
                            overlaySprite.buildCache(0, 0, -1, -1);
                        }
                    }

                    // Step 0 ends once subTimer is 0, a value screen 39 sets before arriving here.
                    if (subTimer == 0) {
                        releaseOverlay();
                        ++subState;
                        subTimer = 0;
                    }
                } else {
                    if (redrawPending) {
                        System.gc();
                        subTimer = 0;
                        menuAnim = 0;
                        redrawPending = false;
                    }

                    // The loading animation runs on frame menuAnim until isRaceFinished reports
                    // true, then the countdown screen 50 starts.
                    GameCanvas.drawSprite(120, 50, menuAnim, 28);
                    if (isRaceFinished()) {
                        overlaySprite = null;
                        System.gc();
                        applyState(50);
                    }
                }
                break;
            }
            case 41: {
                releaseOverlay();
                // As on screen 13, the transition waits for channel 0 to go silent and acts on the
                // following frame.
                if (subState == 1) {
                    resetGameState();
                    pendingData = null;
                    // A finished race that was not random shows results on screen 35. A random
                    // race or an unfinished one goes to screen 16, with the menu indices reset to
                    // 0.
                    if (finished2 && !confirmPending) {
                        targetScreen = 12;
                        nextScreen = 35;
                        showScreenAt(targetScreen, nextScreen);
                    } else {
                        showScreenAt(12, 16);
                        menuIndex = 0;
                        levelIndex = 0;
                        itemIds[0] = 0;
                    }
                } else {
                    if (!Resources.isSoundPlaying(0)) {
                        ++subState;
                    }
                    break;
                }
                break;
            }
            case 42: {
                if (busy) {
                    applyState(43);
                    clearFlags();
                } else {
                    int sound;
                    int channel;
                    // 20480 is five seconds. Returning within the first five seconds of the result
                    // resumes the win or loss jingle; otherwise, if the race is not over, race
                    // music 2 + gameState[5] is resumed.
                    if (resultTime > 0L && resultTime < 20480L) {
                        sound = raceWon ? 5 : 6;
                        channel = 0;
                        Resources.prepareSound(sound, channel);
                    } else if (!finished2) {
                        sound = 2 + gameState[5];
                        channel = 0;
                        Resources.prepareSound(sound, channel);
                    }

                    // done stays true when channel 0 is already playing or nothing needs to play.
                    // Otherwise the result of playSound decides whether the screen returns to
                    // cursorMode this frame or tries again on the next.
                    boolean done = true;
                    if (!Resources.isSoundPlaying(0)) {
                        int soundId;
                        int soundChannel;
                        int loop;
                        if (resultTime > 0L && resultTime < 20480L) {
                            soundId = raceWon ? 5 : 6;
                            soundChannel = 0;
                            loop = 1;
                            done = Resources.playSound(soundId, soundChannel, loop);
                        } else if (!finished2) {
                            soundId = 2 + gameState[5];
                            soundChannel = 0;
                            loop = 0;
                            done = Resources.playSound(soundId, soundChannel, loop);
                        }
                    }

                    if (done) {
                        applyState(cursorMode);
                        clearFlags();
                    }
                }
                break;
            }
            case 43: {
                updateMenu();
                break;
            }
            case 44: {
                // On entry the scene is rendered once as a backdrop. On a confirmed or interrupted
                // entry, the button selection also resets to row 0.
                if (redrawPending) {
                    canStartLeft = false;
                    canStartRight = false;
                    renderFrame();
                    updatePanel();
                    if (confirmPressed || busy) {
                        menuSelection[1] = 0;
                        dirtyFlags[1] = true;
                    }
                    dirtyFlags[1] = true;
                    redrawPending = false;
                }

                if (dirtyFlags[1]) {
                    clipTo(0, 0, 240, 380);
                    // Layout runs down from the y returned by mapKeyToByte: the prompt 5 pixels
                    // above it, text 18 at 57 pixels lower, then two buttons 38 pixels apart
                    // another 57 pixels below.
                    int rowY = mapKeyToByte(4, 0, -1, -1);
                    rowY -= 5;
                    // When several choices are set, the later assignments win, so for the prompt
                    // text choseMode beats choseRetry, which beats choseQuit.
                    if (choseQuit) {
                        menuSelection[0] = 1;
                    }

                    if (choseRetry) {
                        menuSelection[0] = 6;
                    }

                    if (choseMode) {
                        menuSelection[0] = 5;
                    }

                    if (menuSelection[0] == 5 || menuSelection[0] == 6 || menuSelection[0] == 1) {
                        fonts[3].frame = 0;
                        drawBar(KEYS_A[menuSelection[0]], 3, 120, rowY, 3);
                    }

                    rowY += 57;
                    fonts[0].frame = 1;
                    drawBar(18, 0, 120, rowY, 3);
                    rowY += 57;
                    menuBaseY = rowY - 6;

                    for (int i = 0; i < 2; ++i) {
                        drawButtonBox(rowY + 38 * i, 38, i == menuSelection[1], screenId * 1000 + i);
                        Sprite font;
                        int frame;
                        if (i == menuSelection[1]) {
                            font = fonts[0];
                            frame = 1;
                        } else {
                            font = fonts[0];
                            frame = 0;
                        }

                        font.frame = frame;
                        drawBar(i == 0 ? 19 : 20, 0, 120, rowY + 38 * i, 3);
                    }

                    dirtyFlags[1] = false;
                }
                if (flags[19] < 0) {
                    Resources.playSound(8, 0, 1);
                    applyState(43);
                } else {
                    // blockInput is false only while the quit prompt has the second button
                    // highlighted.
                    blockInput = menuSelection[0] != 1 || menuSelection[1] == 0;
                    if (handleSelection(1, 2, 11, 12, true)) {
                        blockInput = true;
                        // Row 0 goes back to the pause menu. Row 1 acts on whichever choice is
                        // set, checking choseMode first (screen 41), then choseRetry (screen 0),
                        // then choseQuit (race rebuilt and restarted at screen 50).
                        if (menuSelection[1] == 0) {
                            applyState(43);
                        } else {
                            raceWon = false;
                            finished2 = false;
                            if (choseMode) {
                                applyState(41);
                            } else if (choseRetry) {
                                applyState(0);
                            } else if (choseQuit) {
                                clearChoicesAndSetup();
                                applyState(50);
                            }

                            choseQuit = false;
                            choseRetry = false;
                            choseMode = false;
                        }
                    }
                }
                break;
            }
            case 45: {
                // Entering the loss dialog stops the music, draws the scene once as a backdrop,
                // and preselects row 1.
                if (redrawPending) {
                    Resources.stopSound(0);
                    canStartLeft = false;
                    canStartRight = false;
                    renderFrame();
                    updatePanel();
                    menuSelection[1] = 1;
                    redrawPending = false;
                }
                clipTo(0, 0, 240, 380);
                int rowY = mapKeyToByte(3, 0, -1, -1);
                rowY -= 5;
                drawBytesCentered(wrapBytes(Resources.getTextBytes(24), 3, 240), 3, 120, rowY, 3);
                rowY += 57;
                menuBaseY = rowY - 6;
                for (int i = 0; i < 2; ++i) {
                    drawButtonBox(rowY + 38 * i, 38, i == menuSelection[1], screenId * 1000 + i);
                    Sprite font;
                    int frame;
                    if (i == menuSelection[1]) {
                        font = fonts[0];
                        frame = 1;
                    } else {
                        font = fonts[0];
                        frame = 0;
                    }
                    font.frame = frame;
                    drawBar(i == 0 ? 19 : 20, 0, 120, rowY + 38 * i, 3);
                }
                dirtyFlags[1] = false;
                blockInput = menuSelection[1] == 0;
                if (handleSelection(1, 2, 11, 12, true)) {
                    blockInput = true;
                    // Row 0 leaves through screen 41. Row 1 rebuilds the race and runs the
                    // countdown again.
                    if (menuSelection[1] == 0) {
                        applyState(41);
                    } else {
                        clearChoicesAndSetup();
                        applyState(50);
                    }
                }
                break;
            }
            case 46: {
                if (redrawPending) {
                    if (confirmPressed) {
                        menuSelection[0] = 0;
                        menuSelection[1] = 0;
                    }
                    renderFrame();
                    updatePanel();
                    dirtyFlags[1] = true;
                    redrawPending = false;
                }
                // Page 0 shows text 21 and page 1 the mode text in pendingData, wrapped to 200
                // pixels. The scene behind is rendered again, with redrawPending true only for the
                // updatePanel call.
                if (dirtyFlags[1]) {
                    byte[] textBytes;
                    if (menuSelection[1] == 0) {
                        textBytes = Resources.getTextBytes(21);
                    } else {
                        textBytes = pendingData;
                    }
                    byte[] wrapped = wrapBytes(textBytes, 0, 200);
                    renderFrame();
                    redrawPending = true;
                    updatePanel();
                    redrawPending = false;
                    clipTo(0, 0, 240, 380);
                    int rowY = mapKeyToByte(4, 0, 2, -1);
                    rowY -= 5;
                    fonts[3].frame = 0;
                    drawBar(KEYS_A[4], 3, 120, rowY, 3);
                    int textY = rowY + 85;
                    fonts[0].frame = 1;
                    drawBytes(wrapped, 0, 120, textY, 3);
                    dirtyFlags[1] = false;
                }
                int index = 0;
                sprites[47].setMode(7);
                sprites[47].setSpeed(7);
                graphics.setColor(0);
                // The arrow strip from y 215 to 265 is cleared every frame, because the arrows can
                // change without a full redraw.
                graphics.fillRect(0, 215, 240, 50);
                if (menuSelection[1] >= 1) {
                    drawArrow(false, 40, 240, true);
                }
                if (menuSelection[1] < 1) {
                    drawArrow(true, 200, 240, true);
                }
                // Key slots 13 or 5 go back a page and slots 14 or 7 go forward, only between
                // pages 0 and 1.
                if ((flags[13] < 0 || flags[5] < 0) && menuSelection[1] >= 1) {
                    menuSelection[1] -= 1;
                    dirtyFlags[1] = true;
                }
                if ((flags[14] < 0 || flags[7] < 0) && menuSelection[1] < 1) {
                    menuSelection[1] += 1;
                    dirtyFlags[1] = true;
                }
                if (flags[19] < 0) {
                    Resources.playSound(8, 0, 1);
                    closeDialog();
                }
                break;
            }
            case 47: {
                // With cheatMode on, key slot 10 ends the race at once by pushing progress past
                // lapCount. Modes 0, 2 and 3 take a medal from Resources.random(0, 3), and modes
                // 1, 4 and 5 take medal 0. Mode 1 also sets cursorIndex to one of the three
                // rankValues, and mode 4 sets bonusEnabled.
                if (cheatMode) {
                    if (flags[10] < 0) {
                        player.progress = lapCount + 1;
                        if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                            if (gameMode == 5) {
                                medalIndex = 0;
                            } else if (gameMode == 1) {
                                medalIndex = 0;
                                cursorIndex = rankValues[Resources.random(0, 3)];
                            } else if (gameMode == 4) {
                                bonusEnabled = true;
                                medalIndex = 0;
                            }
                        } else {
                            medalIndex = (byte) Resources.random(0, 3);
                        }
                    }

                    // Key slot 8 also ends the race, with medal 4 in modes 0, 2 and 3 and medal 1
                    // in mode 5, values the win tests below reject. Mode 1 sets cursorIndex to 0,
                    // and mode 4 copies trail entry 1 over entry 0.
                    if (flags[8] < 0) {
                        player.progress = lapCount + 1;
                        if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                            if (gameMode == 5) {
                                medalIndex = 1;
                            } else if (gameMode == 1) {
                                cursorIndex = 0;
                            } else if (gameMode == 4) {
                                Actor.trail[0][0] = Actor.trail[0][1];
                            }
                        } else {
                            medalIndex = 4;
                        }
                    }
                }
                // The race ends when the player passes lapCount laps, in mode 4 when bonusEnabled
                // is set and no cooldown is running, or in mode 1 when cursorIndex reaches the top
                // rank value.
                finished2 = player.progress > lapCount || gameMode == 4 && cooldown <= 0 && bonusEnabled || gameMode == 1 && cursorIndex >= rankValues[0];
                // Time counts only while the race runs and the player is on a lane, and it adds
                // raw milliseconds rather than stepDelta.
                if (!finished2 && player.lane != -1 && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
                    elapsedTime += cameraMs;
                }
                if (introStep >= 0) {
                    introStep -= stepDelta;
                }
                // The cooldown itself runs at full speed; only the rest of the race step is cut,
                // so a step of 204 becomes 68. When the cooldown ends or the race finishes,
                // redrawPending asks for a full redraw.
                if (cooldown > 0) {
                    cooldown -= stepDelta;
                    if (cooldown > 0 && !finished2) {
                        // slow motion while the cooldown runs
                        stepDelta /= 3;
                        cooling = true;
                    } else {
                        cooldown = 0;
                        redrawPending = true;
                        cooling = false;
                    }
                }
                tickTimer();
                // When the bonus run expires, the loop stops at the first step not below
                // bonusCounter, or at the last step. The gap up to that step is added to the score
                // and to statCounters[13], and with the hud active the step's value is added on
                // top. With steps of 100 and 200 and a counter of 150, step 1 is chosen and 50 is
                // added, or 250 with the hud active.
                if (bonusScale > 0) {
                    bonusScale -= stepDelta;
                    if (bonusScale <= 0) {
                        int step = 0;
                        boolean hudActive = hud.active;
                        for (; bonusCounter > scoreSteps[step] && step < scoreSteps.length - 1; ++step) {
                        }

                        bestScore2 += scoreSteps[step] - bonusCounter;
                        statCounters[13] += scoreSteps[step] - bonusCounter;
                        if (hudActive) {
                            bestScore2 += scoreSteps[step];
                            statCounters[13] += scoreSteps[step];
                        }

                        flagsBits2 |= 64;
                        pushPopup(step, hudActive);
                        bonusCount = 0;
                        bonusCounter = 0;
                    }
                }
                // bonusTimer is frozen during slow motion.
                if (!cooling && bonusTimer > 0) {
                    bonusTimer -= stepDelta;
                    if (bonusTimer <= 0) {
                        flagsBits2 |= 128;
                    }
                }
                // baseOffset decays at 200 units per second: a step of 204 removes (200 * 204) >>
                // 12 = 9.
                if (baseOffset > 0) {
                    baseOffset -= 200 * stepDelta >> 12;
                    if (baseOffset < 0) {
                        baseOffset = 0;
                    }
                }
                updateFrame(stepDelta);
                // The gray fade is applied once, on the first race frame after screen 49 has
                // filled the banner.
                if (bannerPending) {
                    applyGrayFade(bannerImage, 0x1000);
                    bannerPending = false;
                }
                updateLight(stepDelta);
                advanceTrack();
                // After the finish, all three gauge values jump to gaugeTarget. Outside slow
                // motion and boost, displayScore and displayScoreTarget snap to it first, and the
                // shadow follows on the next frame.
                if (finished2) {
                    displayScore = gaugeTarget;
                    displayScoreShadow = gaugeTarget;
                    displayScoreTarget = gaugeTarget;
                } else if (!cooling && Actor.boostTime <= 0) {
                    if (displayScore != gaugeTarget) {
                        displayScore = gaugeTarget;
                    } else {
                        displayScoreShadow = displayScore;
                    }
                    displayScoreTarget = displayScore;
                } else {
                    displayScore = gaugeTarget;
                    if (cooling) {
                        // While cooling, the shadow closes its gap so that it arrives as the
                        // cooldown ends. A gap of 1000 with 2048 of cooldown left and a step of 68
                        // adds 68 * 1000 / 2048 = 33.
                        int diff = displayScore - displayScoreShadow;
                        if (diff > 0) {
                            displayScoreShadow += stepDelta * diff / cooldown;
                        }
                        if (displayScoreShadow > displayScore) {
                            displayScoreShadow = displayScore;
                        }
                    } else {
                        displayScoreShadow = displayScore;
                    }
                    if (Actor.boostTime <= 0) {
                        displayScoreTarget = displayScore;
                    } else {
                        // During a boost, the target falls towards displayScore in time with
                        // Actor.boostTime. A gap of 1000 with a boostTime of 4096 gives a rate of
                        // 1000 per second, so a step of 204 removes 49.
                        int diff = displayScoreTarget - displayScore;
                        if (diff > 0) {
                            int rate = (diff << 12) / Actor.boostTime;
                            displayScoreTarget -= rate * stepDelta >> 12;
                        }
                        if (displayScoreTarget < displayScore) {
                            displayScoreTarget = displayScore;
                        }
                    }
                }
                renderFrame();
                updatePanel();
                // The banner slides down into place while bannerTimer is above 12288, holds, then
                // slides right during its last second. At 14336 it sits (14336 - 12288) * 104 /
                // 4096 = 52 pixels above its rest position; at 2048 it is 71 pixels to the right.
                if (bannerTimer > 0) {
                    bannerTimer -= stepDelta;
                    drawHud();
                    int slideX = 0;
                    int slideY = 0;
                    if (bannerTimer < 4096) {
                        slideX = (4096 - bannerTimer) * 142 / 4096;
                    } else if (bannerTimer > 12288) {
                        slideY = (bannerTimer - 12288) * 104 / 4096;
                    }
                    graphics.setColor(0xFFFFFF);
                    fillClippedRect(98 + slideX, 60 - slideY, bannerImage.getWidth() + 4, 104);
                    graphics.drawImage(bannerImage, 100 + slideX, 62 - slideY, 20);
                    fillClippedRect(98 + slideX, 60 - slideY + 100 + 4, 124, 16);
                    drawNumber(scoreSteps[bannerIndex], 108, 0, 2, 160 + slideX, 178 - slideY, 33);
                }
                if (zoomTimer > 0) {
                    zoomTimer -= stepDelta;
                    if (zoomTimer < 0) {
                        zoomTimer = 0;
                    }
                    // ease the camera towards the values of the current lane
                    int targetY = laneCameraY[player.lane];
                    // Each frame keeps zoomTimer / 6144 of the remaining distance, so the camera
                    // lands exactly on the lane values when zoomTimer reaches 0. With 3072 left, a
                    // gap of 100 becomes 50.
                    cameraY = targetY + (cameraY - targetY) * zoomTimer / 6144;
                    int targetX = laneCameraX[player.lane];
                    cameraX = targetX + (cameraX - targetX) * zoomTimer / 6144;
                    int targetHeight = laneCameraHeight[player.lane];
                    cameraHeight = targetHeight + (cameraHeight - targetHeight) * zoomTimer / 6144;
                }
                // Win tests by mode: mode 5 needs medal 0, mode 1 the third rank value, mode 0 a
                // medal up to 2, mode 4 bonusEnabled, and modes 2 and 3 a medal below 3. Mode 3
                // first folds bonusTime times 1000 into elapsedTime and clears it.
                if (finished2) {
                    raceWon = false;
                    if (gameMode == 5) {
                        raceWon = medalIndex == 0;
                    } else if (gameMode == 1) {
                        raceWon = cursorIndex >= rankValues[2];
                    } else if (gameMode == 0) {
                        raceWon = medalIndex <= 2;
                    } else if (gameMode == 4) {
                        raceWon = bonusEnabled;
                    } else if (gameMode == 3) {
                        elapsedTime = (int) (elapsedTime + bonusTime * 1000L);
                        bonusTime = 0L;
                        raceWon = medalIndex < 3;
                    } else if (gameMode == 2) {
                        raceWon = medalIndex < 3;
                    }
                    drawHud();
                    // A first win in mode 5 on a level sets that level's unlock entry at
                    // unlockBase + 1, saves it, and adds 2 bonusPoints.
                    if (raceWon && gameMode != 4) {
                        int medal = medalIndex;
                        byte level = gameState[1];
                        if (gameMode == 5 && unlocks[unlockBase[level] + 1] == 0) {
                            unlocks[unlockBase[level] + 1] = 1;
                            saveUnlock(2, unlockBase[level] + 1);
                            bonusPoints += 2;
                        }
                        // Mode 1 derives the medal from cursorIndex for drawing. Dashboard frame
                        // 17 + (2 - medal) gives 19 for medal 0, 18 for medal 1 and 17 for medal
                        // 2.
                        if (gameMode == 1) {
                            if (cursorIndex >= rankValues[0]) {
                                medal = 0;
                            } else if (cursorIndex >= rankValues[1]) {
                                medal = 1;
                            } else if (cursorIndex >= rankValues[2]) {
                                medal = 2;
                            }
                        }
                        dashboard.draw(graphics, 17 + (2 - medal), 120, 193, 0);
                    }
                    // Dark lines on every other pixel row from y 183 to 197 form a band behind the
                    // result text at y 190.
                    graphics.setColor(0);
                    for (int lineY = 183; lineY < 198; lineY += 2) {
                        graphics.drawLine(0, lineY, 240, lineY);
                    }
                    // Text 62 marks a mode 4 win and text 63 any loss; other wins show only the
                    // medal.
                    if (gameMode == 4 || !raceWon) {
                        drawBar(raceWon ? 62 : 63, 3, 120, 190, 3);
                    }
                    if (player.position == 0) {
                        // This blink test reduces to mode 4 wins: the score shows on two of every
                        // four frames.
                        if (gameMode != 1 && gameMode == 4 && raceWon && frameTick % 4 < 2) {
                            drawNumber(bestScore2, 108, 0, 3, 120, 80, 17);
                        }
                        // resultTime is 0 only on the first result frame, so the jingle starts
                        // once.
                        if (resultTime == 0L) {
                            Resources.playSound(raceWon ? 5 : 6, 0, 1);
                        }
                        // The result can be left once the jingle has ended after five seconds, or
                        // after ten seconds in any case. A loss outside a random race goes
                        // straight to the retry dialog.
                        if (!Resources.isSoundPlaying(0) && resultTime > 20480L || resultTime > 40960L) {
                            Resources.stopSound(0);
                            if (!raceWon && !confirmPending) {
                                applyState(45);
                                break;
                            }
                            // Text 103 blinks, shown for 8 of every 16 frames, while the screen
                            // waits for key slot 15 or 6 or a touch anywhere on the screen.
                            if (frameCounter % 16 < 8) {
                                fonts[3].frame = 0;
                                drawText(wrapText(Resources.getText(103), 3, 220), 3, 120, 315, 17);
                            }
                            if (flags[15] >= 0 && flags[6] >= 0 && !isTouched(0, 0, 240, 380)) {
                                break;
                            }
                            // Bests are recorded only for races that were not picked at random.
                            // Mode 2 keeps the longest elapsedTime and mode 1 the highest
                            // cursorIndex, while the other modes keep the shortest time; -1 means
                            // no record yet.
                            if (!confirmPending) {
                                byte level = gameState[1];
                                byte stage = gameState[2];
                                if (gameMode != 0 && gameMode != 4 && gameMode != 3 && gameMode != 5) {
                                    if (gameMode == 2) {
                                        if (bestScores[level][stage] == -1 || elapsedTime > bestScores[level][stage]) {
                                            bestScores[level][stage] = elapsedTime;
                                        }
                                    } else if (gameMode == 1 && (bestScores[level][stage] == -1 || cursorIndex > bestScores[level][stage])) {
                                        bestScores[level][stage] = cursorIndex;
                                    }
                                } else if (bestScores[level][stage] == -1 || elapsedTime < bestScores[level][stage]) {
                                    bestScores[level][stage] = elapsedTime;
                                }
                                // Mode 5 pays double the reward for gameState[3], added to the
                                // score and stored in resultTable[9][1]. Mode 1 turns cursorIndex
                                // into medalIndex for the rank table.
                                if (gameMode == 5) {
                                    bestScore2 += Tables.rewards[gameState[3]] * 2;
                                    resultTable[9][1] = Tables.rewards[gameState[3]] * 2;
                                } else if (gameMode == 1) {
                                    if (cursorIndex >= rankValues[0]) {
                                        medalIndex = 0;
                                    } else if (cursorIndex >= rankValues[1]) {
                                        medalIndex = 1;
                                    } else if (cursorIndex >= rankValues[2]) {
                                        medalIndex = 2;
                                    }
                                }
                                statCounters[16] = bestScore2;
                                // A stage's first rank adds 2 bonusPoints. Later ranks replace it
                                // only when they are lower.
                                if (bestRanks[level][stage] == -1) {
                                    bonusPoints += 2;
                                    bestRanks[level][stage] = (byte) medalIndex;
                                } else if (bestRanks[level][stage] > (byte) medalIndex) {
                                    bestRanks[level][stage] = (byte) medalIndex;
                                }
                                if (coins > 99999999) {
                                    coins = 99999999;
                                }
                            }
                            applyState(41);
                            break;
                        }
                        // resultTime grows only on frames that do not leave the result, so it
                        // measures the time spent waiting there.
                        resultTime += (long) stepDelta;
                    }
                }
                redrawPending = false;
                if ((frameCounter & 7) == 0) {
                }
                break;
            }
            case 48: {
                updateCrash();
                renderFrame();
                updatePanel();
                // When endTimer runs out, key slot 15 and the combo are cleared and effects and
                // particles are removed. The respawn screen 51 then shows for introTimer 819 (0.2
                // seconds) before racing resumes on screen 47.
                endTimer -= stepDelta;
                if (endTimer <= 0) {
                    flags[15] = 0;
                    comboCount = 0;
                    Actor.clearEffects();
                    Actor.clearParticles();
                    extraTrack.active = false;
                    canAct = false;
                    introTimer = 819;
                    showScreenAt(51, 47);
                    // The penalty is half the race score rounded down (901 loses 450), or 1 when
                    // gameState[4] is 1. It is taken from the score and from statCounters[14], and
                    // statCounters[15] counts the event.
                    int penalty = gameState[4] == 1 ? 1 : bestScore2 / 2;
                    bestScore2 -= penalty;
                    statCounters[14] -= penalty;
                    statCounters[15]++;
                }
                break;
            }
            case 49: {
                // render the scene into the banner image
                Graphics screen = graphics;
                graphics.setColor(0xFFFFFF);
                clipTo(0, 0, 240, 380);
                fillClippedRect(0, 0, 240, 380);
                // The shared graphics field is redirected so that renderFrame draws into the
                // banner, then restored. The translation puts the screen point (120 - width / 2,
                // 349 - height) at the image origin, so a 100 by 80 banner captures the area
                // starting at (70, 269).
                graphics = bannerImage.getGraphics();
                graphics.translate(-(120 - bannerImage.getWidth() / 2), -(349 - bannerImage.getHeight()));
                renderFrame();
                // The translation is undone before drawNumber, so the place number lands at the
                // banner's own top left.
                graphics.translate(120 - bannerImage.getWidth() / 2, 349 - bannerImage.getHeight());
                drawNumber(placeValue(player.position), showMenuA ? 25 : 26, 0, 2, 0, 0, 20);
                graphics = screen;
                // bannerPending makes the next race frame gray-fade the image once, and the screen
                // then returns to the race.
                bannerPending = true;
                bannerShown = false;
                applyState(47);
                break;
            }
            case 50: {
                // stageTimer starts counting only at phase 3, so phases 0 to 2 take one frame
                // each.
                if (phase >= 3) {
                    stageTimer += stepDelta;
                }
                Actor.updateAll(stepDelta);
                int countdownFrame = -1;
                introStep = 0;
                player.speed = 200;
                // The labelled blocks route the phases. break done skips the countdown tail,
                // falling out of the switch runs the frame-18 step, and break lastStep jumps to
                // the frame-19 step.
                done: {
                    lastStep: {
                        switch (phase) {
                            case 0:
                                introStep = 0;
                                phase++;
                                engineLevel = 1024;
                                break done;
                            case 1: {
                                if (Resources.isSoundPlaying(0)) {
                                    Resources.stopSound(0);
                                }
                                Resources.playSound(2 + gameState[5], 0, 0);
                                phase++;
                                break done;
                            }
                            case 2:
                                phase++;
                                stageTimer = 0;
                                break done;
                            case 3: {
                                // camera drops in from above
                                cameraY = 420;
                                // progress runs from 0 to 4096 over 1.5 seconds, and the drop
                                // follows the square of what remains. At stageTimer 3072, progress
                                // is 2048, eased is 1024, and cameraY is 420 + 200 = 620; the drop
                                // starts at 1220 and ends at 420.
                                int progress = (stageTimer << 12) / 6144;
                                if (progress > 4096) {
                                    progress = 4096;
                                }
                                int rest = 4096 - progress;
                                int eased = rest * rest >> 12;
                                cameraY += 800 * eased >> 12;
                                if (cameraY < 420) {
                                    cameraY = 420;
                                }
                                if (player.lane != -1) {
                                    player.lane = 0;
                                }
                                if (stageTimer > 6144) {
                                    // At the end of the drop, a gameState[4] of 0 starts the race
                                    // with a full gauge.
                                    if (gameState[4] == 0) {
                                        displayScoreShadow = 4096;
                                        gaugeTarget = 4096;
                                    }
                                    stageTimer = 0;
                                    phase++;
                                }
                                break done;
                            }
                            case 4:
                                cameraY = 420;
                                // Phase 4 first fills the shown gauge by half of stepDelta per
                                // frame, holding stageTimer at 0 while it rises; introTimer2
                                // reaches 3276 after 1.6 seconds. After a further 2457 (0.6
                                // seconds), modes 2 and 3 skip the countdown and go straight to
                                // phase 8.
                                if (introTimer2 < 3276) {
                                    if (displayScore < displayScoreShadow) {
                                        stageTimer = 0;
                                        displayScore += stepDelta >> 1;
                                        if (displayScore > displayScoreShadow) {
                                            displayScore = displayScoreShadow;
                                        }
                                        displayScoreTarget = displayScore;
                                    }
                                    introTimer2 += stepDelta >> 1;
                                    break done;
                                }
                                if (stageTimer > 2457) {
                                    stageTimer = 0;
                                    if (gameMode != 2 && gameMode != 3) {
                                        phase++;
                                    } else {
                                        phase = 8;
                                    }
                                }
                                break done;
                            case 5:
                                cameraY = 420;
                                // Phase 5 shows countdown frame 17 for 0.6 seconds. On its last
                                // frame, the plain break leaves the switch so frame 18 is set at
                                // once.
                                countdownFrame = 17;
                                if (stageTimer > 2457) {
                                    stageTimer = 0;
                                    phase++;
                                    break;
                                }
                                break done;
                            case 6:
                                break;
                            case 7:
                                break lastStep;
                            case 8: {
                                countdownFrame = -1;
                                if (gameMode == 1 || gameMode == 5 || gameMode == 0) {
                                    player.position = 0;
                                }
                                introStep = 3000;
                                // a well timed start gives a full gauge
                                int launch = ((levelBase - 1024) << 12) / 512;
                                // launch maps levelBase 1280 to 1536 onto 2048 to 4096. A
                                // levelBase of 1400 gives (376 << 12) / 512 = 3008, inside the
                                // window, so the gauge starts full and flagsBits2 gets 0x80000.
                                if (launch >= 2048 && launch <= 4096) {
                                    gaugeTarget = 4096;
                                    flagsBits2 |= 0x80000;
                                }
                                applyState(47);
                                flagsBits2 |= 0x40000;
                                break done;
                            }
                            default:
                                break done;
                        }
                        // Phases 5 and 6 arrive here with frame 18. After another 0.6 seconds,
                        // phase 7 begins and execution falls through to the frame-19 step in the
                        // same frame.
                        cameraY = 420;
                        countdownFrame = 18;
                        if (stageTimer <= 2457) {
                            break done;
                        }
                        stageTimer = 0;
                        phase++;
                    }
                    // Phase 7 moves the player to lane 1 and shows frame 19. When 0.6 seconds
                    // pass, phase 8 starts and no countdown frame is drawn.
                    if (player.lane != -1) {
                        player.lane = 1;
                    }
                    countdownFrame = 19;
                    if (stageTimer > 2457) {
                        stageTimer = 0;
                        phase++;
                        countdownFrame = -1;
                    }
                }
                // Modes 2 and 3 already run the race update during the countdown.
                if (gameMode == 2 || gameMode == 3) {
                    updateFrame(stepDelta);
                }
                renderFrame();
                updatePanel();
                drawHud();
                if (countdownFrame != -1 && player.lane != -1) {
                    dashboard.draw(graphics, countdownFrame, 120, 190, 0);
                }
                // With none of key slots 15, 11, 6 and 3 held, the engine settles towards 1024.
                // Each frame closes min(3 * stepDelta, 4096) / 4096 of the gap, about 15 percent
                // for a step of 204 (612 / 4096).
                if (flags[15] <= 0 && flags[11] <= 0 && flags[6] <= 0 && flags[3] <= 0) {
                    engineLevel += Math.min(Math.max(stepDelta * 3, 0), 4096) * (1024 - engineLevel) >> 12;
                    break;
                }
                // A slot holding exactly 1 spawns effect 18. Any held slot revs the player's
                // engine and moves engineLevel towards 1792 at the same rate.
                if (flags[15] == 1 || flags[11] == 1 || flags[6] == 1 || flags[3] == 1) {
                    Actor.spawnEffect(18, 4096, false, 10);
                }
                player.revEngine(stepDelta);
                engineLevel += Math.min(Math.max(stepDelta * 3, 0), 4096) * (1792 - engineLevel) >> 12;
                break;
            }
            case 51: {
                graphics.setColor(0);
                clipTo(0, 0, 240, 380);
                graphics.fillRect(0, 0, 240, 380);
                // The black screen lasts until introTimer falls below 0; then the player is placed
                // back on the track.
                introTimer -= stepDelta;
                if (introTimer < 0) {
                    player.placeAt(player.progress, player.segment, player.offset, 0);
                    // The player advances in steps of 1024 past segments whose cellIndices word
                    // has 8 in its top four bits, so it does not stop on one.
                    while ((cellIndices[player.segment] & 0xf000) == 32768) {
                        player.advance(1024);
                    }
                    cameraBase = player.speed;
                    player.stunned = false;
                    player.drifting = false;
                    player.driftTime = 0;
                    Actor.boostTime = 0;
                    Actor.target = -1;
                    Actor.resetAll();
                    // In modes other than 2 and 3, an active bonusState is reset and placed with
                    // 9216 as the last placeAt argument, where the player uses 0. bossTrack is
                    // also switched off in those modes.
                    if (gameMode != 2 && gameMode != 3 && bonusState.active) {
                        bonusState.placeAt(player.progress, player.segment, player.offset, 9216);
                        bonusState.position = 0;
                        bonusState.speed = 0;
                        bonusState.accel = 0;
                        bonusState.resetPath();
                    }
                    // A mode 5 respawn while progress is below 2 grants 30 bonusLives and
                    // addBonusTime(15).
                    if (gameMode == 5 && player.progress < 2) {
                        bonusLives += 30;
                        addBonusTime(15);
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        bossTrack.active = false;
                    }
                    // fadeAlpha restarts at 16384, and key state is cleared before racing resumes.
                    fadeAlpha = 16384;
                    clearFlags();
                    resumeGame();
                }
                break;
            }
            default:
                break;
        }

        // frameTick counts every call whatever the screen, and the mode 4 score blink reads it.
        ++frameTick;
    }
}
