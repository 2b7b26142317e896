/*
 * Runs the per-frame screen logic of a racing game canvas. One static method switches on `state`
 * and advances a single screen per call: startup loading and splash, popups, menus, race loading,
 * the start countdown, the race loop, photo, wreck, respawn, pause and result dialogs. All data
 * lives in static fields shared with the helpers it calls, so cursors, timers, flags and race
 * tables persist from call to call. Timing is fixed point at 4096 per second, derived from
 * frameTime at the top of each call. Work that spans several frames is cut into subStep or
 * loadStep stages, and a screen moves on through setState or through loadThenEnter with a loading
 * state and a target such as (12, 14).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all screens share one set of cursors, timers and race data whichever
 * instance runs the update.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] menuIdsFull = {159, 160, 165, 166, 161, 179, 162, 163, 164};
    /**
     * The options screen (state 18) uses these as the text ids of its three rows, and the array
     * length sets its row count.
     */
    static final int[] difficultyValues = {16, 24, 29};
    /**
     * Indexed by the pause-menu choice in menuIndex[0]; the dialogs of states 44 and 46 draw the
     * chosen entry with font 3 as their icon.
     */
    static final int[] characterIconIds = {4, 8, 12, 7, 5, 9, 10};
    /**
     * Text ids of the help pages shown in state 19, one page per entry; the page counter prints
     * index + 1 over the length, 16.
     */
    static final int[] levelIds = {273, 274, 275, 276, 278, 279, 280, 282, 283, 284, 286, 287, 290, 291, 289, 288};
    /**
     * 31 ascending thresholds from 0 to 1,000,000: 0 and 8,000, then steps of 20,000 from 20,000
     * to 300,000, then steps of 50,000.
     */
    static final int[] scoreThresholds = {
        0,          8000,       20000,      40000,
        60000,      80000,      100000,     120000,
        140000,     160000,     180000,     200000,
        220000,     240000,     260000,     280000,
        300000,     350000,     400000,     450000,
        500000,     550000,     600000,     650000,
        700000,     750000,     800000,     850000,
        900000,     950000,     1000000
    };
    /**
     * Rows indexed by race type; state 39 reads column 2 as the text id of the race description.
     */
    static final int[][] itemInfo;
    static final int[][] stageData;
    /**
     * Number of races that the quick-race pick in state 38 walks through.
     */
    static final int stageCount;
    static final int[][] itemMatrix;
    static final int slotCount;
    static final int[][] columnTables;
    static final int[] sizeTable;
    static boolean started;
    static int screenMode;
    static Graphics gfx;
    static Image backImage;
    static Graphics backGraphics;
    static long lastTick;
    static long frameStart;
    /**
     * Per-key input for this frame. The code treats a negative entry as a press, and state 50
     * treats a positive entry as held and exactly 1 as the moment to restart the launch timer.
     */
    static byte[] keys;
    static byte[] prevKeys;
    /**
     * Built in states 4, 7 and 52 to translate key indices into the codes that Popup.handleKey
     * receives, and set back to null when the popup closes.
     */
    static byte[] keyMap;
    static boolean keyHeld;
    static long pauseStart;
    static long sessionStart;
    static int frameCount;
    static int frameTime;
    static long clock;
    public static boolean quitRequested;
    static int state;
    /**
     * State 18 checks this to put its cursor back on the reset row after returning from state 34.
     */
    static int prevState;
    /**
     * The screen a loading state is heading to; state 12 uses it to choose sounds and whether to
     * update the career.
     */
    static int nextState;
    /**
     * Where state 42 returns after a pause; it is set whenever a state of 47 or above is paused.
     */
    static int resumeState;
    /**
     * Stage counter for screens that spread their work over several frames.
     */
    static byte subStep;
    static boolean fullRedraw;
    static boolean backgroundDrawn;
    static boolean interrupted;
    static boolean stateEntered;
    static boolean softkeysShown;
    /**
     * Frame step in fixed point, 4096 per second. State 47 divides it by 3 during slow motion, so
     * every later step in that frame runs slowed.
     */
    static int deltaTime;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static int textBank;
    static int splashTime;
    static Image splashImage;
    static Sprite splashSprite;
    static Sprite hudSprite;
    static Sprite[] carSprites;
    static byte[] menuText;
    static boolean menuWrap;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int[] menuIndex;
    static boolean helpClosed;
    static boolean confirmSound;
    static boolean[] menuDirty;
    static int[] listOffsets;
    static int listTop;
    static int listCursor;
    static byte[] raceInfo;
    static int raceType;
    static int[] raceTargets;
    static boolean raceWon;
    static boolean raceOver;
    static int[] stats;
    static String creditsLine;
    static String versionText;
    static int creditsPos;
    static int creditsId;
    static int creditsScroll;
    static int logoRows;
    static boolean quickRace;
    static int quickRaceIndex;
    static byte[] raceUnlocked;
    static int[] itemY;
    static byte itemCount;
    /**
     * Race table indexed [race][event][column]. Column 0 is the race type, 2 is compared with
     * playerLevel, 5 is the traffic level, 6 to 8 are targets and 9 is the lap count.
     */
    static int[][][] races;
    static boolean metricUnits;
    static boolean soundEnabled;
    static int progressPoints;
    /**
     * Best placing per race and event, -1 when there is none; a lower value is a better placing.
     */
    static byte[][] bestMedals;
    /**
     * Best result per race and event, -1 when there is none. It holds a time in milliseconds or,
     * for race type 1, a target count.
     */
    static int[][] bestResults;
    static int totalCash;
    static int playerLevel;
    static int impactForce;
    static int raceCash;
    static int nitro;
    static int messageTimer;
    /**
     * Fixed-point time since the player came to rest after the finish; 20480 is five seconds and
     * 40960 is ten.
     */
    static long finishTimer;
    static int hudFlags;
    /**
     * Displayed nitro: nitroShown follows nitro, nitroTarget lags behind it during slow motion,
     * and nitroTrail drains down to it while a boost runs.
     */
    static int nitroShown;
    static int nitroTarget;
    static int nitroTrail;
    static int revs;
    static int launchRevs;
    static int photoTimer;
    static boolean photoPending;
    static int photoRank;
    static Image photoImage;
    static boolean photoReady;
    static Sprite[] uiSprites;
    static int comboScore;
    static int comboTimer;
    static int comboCount;
    static int respawnTimer;
    static Sprite[] fonts;
    static Sprite medalSprite;
    static int targetCount;
    static int slowMotionTimer;
    static boolean slowMotion;
    static byte[] raceDescription;
    static Sprite loadingSprite;
    static int loadStep;
    static int loadCounter;
    static int cameraHeight;
    static int cameraDistance;
    static int shake;
    static int respawnSpeed;
    /**
     * Time left in a camera transition, blended over 6144 (1.5 seconds) toward the presets for
     * player.view.
     */
    static int cameraBlend;
    static int cameraPitch;
    static int trafficLevel;
    static short[] trackSegments;
    /**
     * Camera presets indexed by player.view, used as the goals of the cameraBlend transition in
     * state 47.
     */
    static int[] cameraDistances;
    static int[] cameraHeights;
    static int[] cameraPitches;
    static Actor player;
    static Actor opponent;
    static int respawnShield;
    static Actor bonusCar;
    static Actor chaser;
    static Actor wreck;
    static int rank;
    static int raceTime;
    static long penaltySeconds;
    static int introTimer;
    static int introStep;
    static int gaugeFill;
    static int goTimer;
    static boolean wrecked;
    static int wreckTimer;
    static int timeBonus;
    static int lapCount;
    static boolean objectiveMet;
    static boolean cheatsEnabled;
    static int tick;
    static boolean holdSplash;
    static final int[] bonusValues;
    static int garageSlot;
    /**
     * Per-race offsets into saveData. The byte after an offset flags the first win of that race at
     * type 5.
     */
    static final int[] raceSaveOffsets;
    static byte[] saveData;
    static int[][] resultLines;
    static int dialogItemsY;

    /**
     * Advances one frame of the active screen. Each case draws and handles input for its state,
     * then moves on through setState or loadThenEnter. Only the state-50 and state-47 paths use
     * deltaTime as a game clock.
     */
    private static void updateState() throws Exception {
        // frame delta in fixed point, 4096 per second
        deltaTime = interrupted ? 273 : (frameTime << 12) / 1000;
        // States from 47 up are in-race screens. An interrupt or key 18 stops channel 0 and pauses
        // into state 43, remembering the screen so that state 42 can return to it.
        if (state >= 47 && (interrupted || keys[18] < 0)) {
            Resources.stopSound(0);
            resumeState = state;
            setState(43);
            clearKeys();
        }
        switch (state) {
            case 0:
                // Startup does one subStep per frame: clear the screen and start sound setup, sync
                // save data, wait until channel 0 is silent, then leave for state -1 unless
                // holdSplash keeps it here.
                if (subStep == 0) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 260);
                    // initSound runs only while the first sound state is below 7.
                    if (Resources.soundStates[0] < 7) {
                        Resources.initSound();
                    }
                    subStep++;
                    break;
                }
                if (subStep == 1) {
                    syncSaveData();
                    subStep++;
                    break;
                }
                if (subStep == 2) {
                    if (!Resources.isPlaying(0)) {
                        subStep++;
                    }
                    break;
                }
                if (!holdSplash) {
                    setState(-1);
                }
                break;
            case 1:
                // The screen is cleared every frame. The splash image from pack "/4" is loaded
                // only when subStep is 1, so one black frame shows first.
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 260);
                if (subStep == 1) {
                    freeResources();
                    Resources.openPack("/4");
                    splashImage = Resources.loadImage(1);
                    Resources.closePack();
                    splashTime = 0;
                    setState(2);
                }
                subStep++;
                break;
            case 2:
                setClip(0, 0, 240, 260);
                gfx.setColor(16777215);
                fillArea(0, 0, 240, 260);
                // (240 - width) >> 1 centres the image, because shift binds weaker than minus; a
                // 200-pixel-wide image lands at x 20. Anchor 20 is TOP | LEFT.
                gfx.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 260 - splashImage.getHeight() >> 1, 20);
                // one loading step per frame while the splash is shown
                switch (loadStep) {
                    // Steps 1 to 11 do the startup loading. Pack "/1" is opened in step 2 and
                    // closed in step 4, "/3" is used in steps 5 and 6, and steps 8 to 11 read from
                    // "/5". Steps 0, 12 and 13 only spend a frame.
                    case 1:
                        Popup.init(GloftASP4.instance, GloftASP4.display, 240, 260);
                        initDisplay();
                        break;
                    case 2:
                        Resources.openPack("/1");
                        break;
                    case 3:
                        Resources.loadPackData(0, -1, -1);
                        break;
                    case 4:
                        loadGameData();
                        Resources.closePack();
                        break;
                    case 5:
                        Resources.openPack("/3");
                        break;
                    case 6:
                        Resources.loadSoundBank(2);
                        Resources.closePack();
                        break;
                    case 7:
                        bufferImage = Image.createImage(240, 260);
                        bufferGraphics = bufferImage.getGraphics();
                        break;
                    case 8:
                        Resources.openPack("/5");
                        break;
                    case 9:
                        loadFonts(0, 0);
                        // Glyphs are cached and then the raw font data is dropped, so buildCache
                        // must run before releaseData.
                        fonts[0].buildCache(0, 0, -1, -1);
                        fonts[0].releaseData();
                        break;
                    case 10:
                        loadFonts(2, 2);
                        fonts[2].buildCache(0, 0, -1, -1);
                        fonts[2].buildCache(1, 0, -1, -1);
                        fonts[2].releaseData();
                        break;
                    case 11:
                        loadInterfaceSprites();
                        break;
                    default:
                        break;
                }
                splashTime += deltaTime;
                // loadStep climbs one per frame up to 14. After that the splash stays until
                // splashTime passes 16384 (four seconds), so it shows that long even when loading
                // is quick.
                if (loadStep <= 13) {
                    loadStep++;
                    break;
                }
                if (splashTime > 16384) {
                    textBank = 0;
                    menuText = Resources.loadText(2 + textBank);
                    // Menu text for bank 0 is loaded here, then loading state 12 heads for state
                    // 14, the sound prompt.
                    loadThenEnter(12, 14);
                    splashImage = null;
                }
                break;
            case 4:
            case 7:
            case 52:
                {
                    // Maps key indices to popup key codes; unmapped indices stay 0, which stands
                    // for no key.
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
                    String title = Resources.getString(167);
                    releaseMenu();
                    int next;
                    // State 4 opens the primary popup and continues in state 6. States 7 and 52
                    // open the secondary popup and both continue in state 8.
                    if (state == 4) {
                        Popup.open(title, 0);
                        next = 6;
                    } else {
                        Popup.openSecondary(title, 0);
                        next = 8;
                    }
                    setState(next);
                    break;
                }
            case 6:
            case 8:
            case 53:
                {
                    // When several keys are down, the highest mapped index wins because later
                    // matches overwrite key. With none down, 0 is passed.
                    byte key = 0;
                    for (int index = 0; index != keyMap.length; index++) {
                        if (keys[index] < 0) {
                            key = keyMap[index];
                        }
                    }
                    Popup.paint(gfx);
                    // A true result closes the popup: the map is dropped and the menu loads
                    // through state 12 toward state 16.
                    if (Popup.handleKey(key)) {
                        keyMap = null;
                        loadThenEnter(12, 16);
                    }
                    break;
                }
            case 12:
                // An interrupt discards the partial load and restarts from subStep 0, so every
                // target reached through here must be able to load again from scratch.
                if (interrupted) {
                    loadCounter = 0;
                    Resources.closePack();
                    releaseMenu();
                    splashSprite = null;
                    System.gc();
                    subStep = 0;
                }
                // subStep 0 draws the loading screen at once if its sprite is resident; otherwise
                // it goes to subStep 1, which first loads the sprite from pack "/5".
                if (subStep == 0) {
                    if (loadingSprite == null) {
                        subStep = 1;
                        break;
                    }
                    drawLoading();
                    subStep = 2;
                    break;
                }
                if (subStep == 1) {
                    if (loadingSprite == null) {
                        Resources.openPack("/5");
                        loadInterfaceSprites();
                        Resources.closePack();
                    }
                    drawLoading();
                    loadCounter = 0;
                    subStep++;
                    break;
                }
                if (subStep == 2) {
                    // On the frame fullRedraw is set, the loading sprite is dropped and the
                    // counters are cleared. drawProgress then shows loadStep out of 39.
                    if (fullRedraw) {
                        loadingSprite = null;
                        System.gc();
                        loadStep = 0;
                        loadCounter = 0;
                        fullRedraw = false;
                    }
                    drawProgress(120, 50, loadStep, 39);
                    // A true result marks the end of loading. For the summary (35), career,
                    // unlocks and save data are updated and sound 1 plays. Targets other than 14
                    // and 18 play sound 0, and confirmSound is set for every target except 14.
                    if (loadMenuStep()) {
                        if (nextState == 35) {
                            updateCareer();
                            checkUnlocks();
                            syncSaveData();
                            Resources.playSound(1, 0, 1);
                        } else if (nextState != 14 && nextState != 18) {
                            Resources.playSound(0, 0, 1);
                        }
                        if (nextState != 14) {
                            confirmSound = true;
                        }
                        clearKeys();
                        resetTimer();
                    }
                }
                break;
            case 13:
                // Keeps the loading screen up and steps subStep once channel 0 is silent. On the
                // frame subStep is 1, the menu is released and the timer reset.
                splashSprite = null;
                drawLoading();
                if (subStep == 1) {
                    releaseMenu();
                    resetTimer();
                    break;
                }
                if (!Resources.isPlaying(0)) {
                    subStep++;
                }
                break;
            case 14:
                {
                    // The cursor restarts on the first row on entry and after an interrupt.
                    if (stateEntered || interrupted) {
                        menuIndex[0] = 0;
                    }
                    gfx.setColor(14607345);
                    fillArea(0, 0, 240, 260);
                    fonts[2].palette = 1;
                    drawText(wrapText(Resources.loadText(13), 2, 240), 2, 120, 160, 3);
                    // Two rows 25 pixels apart from y 190; the selected row gets highlight frame 0
                    // and palette 1.
                    for (int item = 0; item < 2; item++) {
                        int y = 190 + item * 25;
                        if (item == menuIndex[0]) {
                            uiSprites[33].paintFrame(gfx, 0, 25, y - 10, 0);
                            fonts[1].palette = 1;
                        } else {
                            fonts[1].palette = 0;
                        }
                        drawLabel(14 + item, 1, 110, y, 6, false);
                    }
                    drawSoftkeys(-1, 1, 0);
                    drawArrow(true, 10, 190 + menuIndex[0] * 25 - 3, false);
                    // Confirming turns sound on only when the second row is chosen, saves the
                    // options and moves on to the press-key screen.
                    if (navigateMenu(0, 2, 11, 12, true)) {
                        soundEnabled = menuIndex[0] == 1;
                        saveOptions();
                        Resources.playSound(0, 0, 1);
                        confirmSound = true;
                        setState(15);
                    }
                    break;
                }
            case 15:
                if (fullRedraw) {
                    fullRedraw = false;
                }
                setClip(0, 0, 240, 260);
                beginMenu();
                // Blinks the prompt: it is drawn while the low nine bits of clock are 255 or less,
                // which is half of every 512-unit cycle.
                if ((clock & 0x1ffL) <= 255L) {
                    fonts[0].palette = 4;
                    drawText(325, 0, 120, 210, 33);
                }
                drawPressKey(true);
                endMenu();
                if (anyKeyPressed()) {
                    setState(16);
                }
                break;
            case 16:
                updateMainMenu();
                break;
            case 17:
                // updateListMenu returns true on confirm; applyOption then acts on the chosen row
                // of list 1.
                if (updateListMenu(1)) {
                    applyOption(menuIndex[1]);
                }
                break;
            case 18:
                // On entry the cursor goes to row 2 when coming back from the reset prompt and to
                // row 0 otherwise. The static title and softkeys are drawn into the buffer once.
                if (stateEntered) {
                    if (prevState == 34) {
                        menuIndex[1] = 2;
                    } else {
                        menuIndex[1] = 0;
                    }
                    if (Resources.soundStates[0] == 0) {
                        Resources.stopSound(0);
                    }
                    itemCount = (byte) difficultyValues.length;
                    beginBuffer();
                    setClip(0, 0, 240, 260);
                    drawBackground();
                    gfx.setColor(0);
                    fonts[2].palette = 1;
                    drawText(161, 2, 120, 86, 3);
                    setSoftkeys(Resources.getString(2), Resources.getString(1));
                    endBuffer();
                    fullRedraw = false;
                    menuDirty[1] = true;
                }
                beginMenu();
                // Row labels, each 25 pixels below the last starting at y 111; the selected row
                // switches fonts 0 and 1 to palettes 1 and 2.
                for (int item = 0; item < itemCount; item++) {
                    if (menuIndex[1] == item) {
                        fonts[0].palette = 1;
                        fonts[1].palette = 2;
                    } else {
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                    }
                    drawLabel(difficultyValues[item], 1, 70, 111 + item * 25, 6, false);
                    itemY[item] = Sprite.lastY + fonts[0].metrics[3];
                    // itemY keeps, for each row, the y that drawLabel leaves in Sprite.lastY.
                    itemY[item] = Sprite.lastY;
                }
                for (int item = 0; item < itemCount; item++) {
                    if (menuIndex[1] == item) {
                        fonts[0].palette = 1;
                        fonts[1].palette = 2;
                    } else {
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                    }
                    // Row 0 shows the sound setting (text 17 on, 18 off) and row 1 the unit choice
                    // (19 metric, 20 otherwise). Row 2 has no value.
                    int valueText = -1;
                    if (item == 0) {
                        valueText = soundEnabled ? 17 : 18;
                    } else if (item == 1) {
                        valueText = metricUnits ? 19 : 20;
                    }
                    if (valueText != -1) {
                        drawLabel(Resources.loadText(valueText), 1, 210, 111 + item * 25, 3, false);
                    }
                }
                endMenu();
                drawArrow(true, 18, 111 + menuIndex[1] * 25 - 3, true);
                menuDirty[1] = isAnimatedOption(menuIndex[1]);
                // Confirming row 2 opens the reset prompt in state 34.
                if (navigateMenu(1, itemCount, 11, 12, true) && menuIndex[1] == 2) {
                    setState(34);
                }
                if (keys[19] < 0) {
                    goBack();
                }
                break;
            case 19:
                {
                    // Help pages come from levelIds. A page is drawn into the buffer only when
                    // menuDirty[0] is set, so paging redraws one page and other frames only
                    // repaint the arrows.
                    if (fullRedraw) {
                        if (stateEntered) {
                            menuIndex[0] = 0;
                            if (Resources.soundStates[0] == 0) {
                                Resources.stopSound(0);
                            }
                        }
                        menuDirty[0] = true;
                        fullRedraw = false;
                        setClip(0, 0, 240, 260);
                        helpClosed = false;
                    }
                    if (menuDirty[0]) {
                        beginBuffer();
                        setClip(0, 0, 240, 260);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 240, 260);
                        drawWindow(gfx, Resources.getString(162), 29, -1, 0, Resources.getString(2), null, false, false);
                        fonts[1].palette = 1;
                        drawText(wrapText(Resources.loadText(levelIds[menuIndex[0]]), 1, 110), 1, 120, 130, 3);
                        drawPlainText("" + (menuIndex[0] + 1) + "/" + levelIds.length, 0, 120, 220, 17);
                        endBuffer();
                        menuDirty[0] = false;
                    }
                    beginMenu();
                    // Arrows are hidden on the first and last page.
                    if (menuIndex[0] != 0) {
                        drawArrow(false, 40, 130, true);
                    }
                    if (menuIndex[0] != levelIds.length - 1) {
                        drawArrow(true, 200, 130, true);
                    }
                    navigateMenu(0, levelIds.length, 13, 14, false);
                    if (keys[19] < 0) {
                        helpClosed = true;
                        goBack();
                    }
                    break;
                }
            case 20:
                {
                    // On entering the credits, the buffer is cleared to black, text starts at
                    // string 31, and the version is read from the MIDlet-Version property, falling
                    // back to "0.0.0".
                    if (fullRedraw) {
                        setClip(0, 0, 240, 260);
                        gfx.setColor(0);
                        fillArea(0, 0, 240, 260);
                        drawWindow(gfx, Resources.getString(163), 30, -1, 0, Resources.getString(2), null, false, false);
                        fullRedraw = false;
                        if (stateEntered) {
                            beginBuffer();
                            setClip(0, 0, 240, 260);
                            gfx.setColor(0);
                            fillArea(0, 0, 240, 260);
                            endBuffer();
                            creditsScroll = -1;
                            creditsId = 31;
                            creditsPos = 0;
                            creditsLine = Resources.getString(creditsId);
                            logoRows = 0;
                            if (Resources.soundStates[0] == 0) {
                                Resources.stopSound(0);
                            }
                            versionText = ((MIDlet) GloftASP4.instance).getAppProperty("MIDlet-Version");
                            if (versionText == null || versionText.length() == 0) {
                                versionText = "0.0.0";
                            }
                        }
                    }
                    // scroll runs from 0 to 254 and wraps. The buffer's first 255 rows form a ring
                    // of 17 text rows, each 15 pixels high, and row is the one that scroll falls
                    // in; for scroll 100, row is 6.
                    int scroll = (creditsScroll + 1) % 255;
                    int row = scroll / 15;
                    // While logoRows is positive, no text is drawn. It counts down one per frame,
                    // giving the logo 59 pixels of scroll to itself.
                    if (logoRows > 0) {
                        beginBuffer();
                        // On the first logo frame, the white box and logo frame 9 are drawn at
                        // scroll. creditsPos is pushed past the end so that string 145 is not also
                        // drawn as text.
                        if (logoRows == 59) {
                            fillArea(0, scroll, 240, 59);
                            creditsPos = creditsLine.length() + 1;
                            gfx.setColor(16777215);
                            gfx.fillRect(60, scroll, 120, 40);
                            uiSprites[48].paintFrame(gfx, 9, 120, scroll + fonts[0].metrics[1], 0);
                            // If the logo runs below 260, the part that overflows is drawn again
                            // at the top of the buffer, continuing the ring.
                            if (scroll + logoRows > 260) {
                                int overflow = 260 - scroll - fonts[0].metrics[1];
                                gfx.setColor(0);
                                fillArea(0, 0, 240, 59 - overflow);
                                gfx.setColor(16777215);
                                fillArea(60, 0, 120, 40 - overflow);
                                uiSprites[48].paintFrame(gfx, 9, 120, -overflow, 0);
                            }
                            gfx.setColor(0);
                        }
                        endBuffer();
                        logoRows--;
                    } else if (creditsScroll / 15 != row) {
                        // When a line is used up, the next string id is taken. Id 32 gets the
                        // version appended and id 145 starts the logo. Ids 158 to 174 leave
                        // creditsLine unchanged, so their rows stay blank; past 174 the list
                        // restarts at 31.
                        if (creditsPos >= creditsLine.length()) {
                            creditsId++;
                            if (creditsId <= 157) {
                                creditsLine = null;
                                String line = Resources.getString(creditsId);
                                if (creditsId == 32) {
                                    line = line + versionText;
                                } else if (creditsId == 145) {
                                    logoRows = 59;
                                }
                                creditsLine = line;
                                creditsPos = 0;
                            } else if (creditsId > 174) {
                                creditsScroll = -1;
                                creditsId = 31;
                                creditsPos = 0;
                                creditsLine = Resources.getString(creditsId);
                            }
                        }
                        beginBuffer();
                        int lineY = row * 15;
                        fillArea(0, lineY, 240, 15);
                        if (creditsLine.length() != 0 && creditsId <= 157 && logoRows == 0) {
                            int start;
                            // Leading spaces of the remaining text are skipped, then nextLineBreak
                            // finds how much fits in 230 pixels. Sprite.rangeStart and rangeEnd
                            // limit drawLabel to that slice.
                            for (start = creditsPos; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {}
                            creditsPos = nextLineBreak(creditsLine, 1, start, 230);
                            Sprite.rangeStart = start;
                            Sprite.rangeEnd = creditsPos;
                            fonts[1].palette = 1;
                            fonts[0].palette = 1;
                            if (creditsLine.charAt(0) == '\u00a5') {
                                fonts[0].palette = 4;
                                fonts[1].palette = 3;
                                if (Sprite.rangeStart == 0) {
                                    Sprite.rangeStart++;
                                }
                            }
                            drawLabel(creditsLine, 1, 120, lineY + fonts[0].metrics[1], 17, false);
                            Sprite.rangeStart = -1;
                            Sprite.rangeEnd = -1;
                            // Steps past the character where the row broke, so the next row starts
                            // after it.
                            creditsPos++;
                        }
                        endBuffer();
                    }
                    creditsScroll = scroll;
                    // The window runs from y 36 to 231, 195 pixels. The first blit shows buffer
                    // rows scroll+60 to 254 at the top and the second shows the rows ending at
                    // scroll at the bottom, so the newest row sits just above 231. For scroll 100,
                    // rows 160 to 254 fill y 36 to 131 and rows 0 to 100 fill y 131 to 231.
                    if (scroll < 195) {
                        setClip(0, 36, 240, 195 - scroll);
                        gfx.drawImage(bufferImage, 0, 36 - scroll - 60, 0);
                    }
                    // From scroll 195 on, only this blit is drawn, showing the 195 rows that end
                    // at scroll.
                    int visible = Math.min(scroll, 195);
                    setClip(0, 231 - visible, 240, visible);
                    gfx.drawImage(bufferImage, 0, 231 - scroll, 0);
                    // Back drops the version text and leaves the credits.
                    if (keys[19] < 0) {
                        versionText = null;
                        goBack();
                    }
                    break;
                }
            case 21:
                updateGameModeMenu();
                break;
            case 22:
                updateCareerMenu();
                break;
            case 23:
                updateEventSelect();
                break;
            case 25:
                updateCarSelect();
                break;
            case 26:
                updateCarDetails();
                break;
            case 27:
                updateRaceSelect();
                break;
            case 29:
                updateStatsScreen();
                break;
            case 30:
                updateRecordsScreen();
                break;
            case 31:
                updateGarage();
                break;
            case 33:
                updateLevelUp();
                break;
            case 34:
                // Reset prompt: row 1 wipes progress, records and stats and saves them. Either
                // answer returns to the options screen.
                if (updateListMenu(2)) {
                    if (menuIndex[2] == 1) {
                        resetProgress();
                        resetRecords();
                        resetStats();
                        syncSaveData();
                        saveOptions();
                    }
                    setState(18);
                }
                break;
            case 35:
                updateRaceSummary();
                break;
            case 36:
                updateRewards();
                break;
            case 37:
                updateUnlocks();
                break;
            case 38:
                {
                    // pick a random unlocked race
                    quickRace = true;
                    // A race is marked unlocked and counted when column 2 of its first event is no
                    // more than playerLevel.
                    itemCount = 0;
                    for (int index = 0; index < stageCount; index++) {
                        if (races[index][0][2] <= playerLevel) {
                            raceUnlocked[index] = 1;
                            itemCount++;
                        } else {
                            raceUnlocked[index] = 0;
                        }
                    }
                    // pick is 1-based, and the loop walks to the pick-th unlocked race. With flags
                    // 1,0,1,1 and pick 2: race 0 brings pick to 1, race 1 is skipped, race 2
                    // brings it to 0, which leaves race = 3 and an index of 2.
                    int pick = Resources.random(0, itemCount) + 1;
                    int race = 0;
                    while (pick > 0) {
                        if (raceUnlocked[race] == 1) {
                            pick--;
                        }
                        race++;
                    }
                    quickRaceIndex = (byte) (race - 1);
                    setState(39);
                    break;
                }
            case 39:
                {
                    // A quick race always uses event 0 of its race; a career race takes race and
                    // event from raceInfo[1] and raceInfo[2].
                    int race = quickRace ? quickRaceIndex : (int) raceInfo[1];
                    byte event = quickRace ? (byte) 0 : raceInfo[2];
                    // Sound 7 is started only when channel 0 is silent or the first sound state is
                    // 0.
                    if (Resources.soundStates[0] == 0 || !Resources.isPlaying(0)) {
                        Resources.stopSound(0);
                        Resources.playSound(7, 0, 1);
                    }
                    // raceInfo[5] cycles 0, 1, 2 from race to race and selects race music 2, 3 or
                    // 4.
                    raceInfo[5] = (byte) ((raceInfo[5] + 1) % 3);
                    // Copies type, targets, laps and traffic from the race table; the description
                    // text is chosen by race type.
                    raceType = races[race][event][0];
                    raceTargets[0] = races[race][event][6];
                    raceTargets[1] = races[race][event][7];
                    raceTargets[2] = races[race][event][8];
                    lapCount = races[race][event][9];
                    raceDescription = Resources.loadText(itemInfo[raceType][2]);
                    trafficLevel = races[race][event][5];
                    prepareRace();
                    drawLoading();
                    loadCounter = 0;
                    // Race assets load through state 13, which waits for silence, and then state
                    // 40.
                    loadThenEnter(13, 40);
                    break;
                }
            case 40:
                // As in state 12, an interrupt releases everything and restarts the load.
                if (interrupted) {
                    subStep = 0;
                    loadCounter = 0;
                    Resources.closePack();
                    releaseRace();
                    System.gc();
                }
                // subStep 0 only draws the loading screen, moving on when loadCounter is 0, so
                // loading begins on the next frame.
                if (subStep == 0) {
                    if (loadCounter == 0) {
                        drawLoading();
                        subStep++;
                        loadCounter = 0;
                    }
                    break;
                }
                if (fullRedraw) {
                    System.gc();
                    loadCounter = 0;
                    loadStep = 0;
                    fullRedraw = false;
                }
                // Progress is loadStep out of 28. When loadRaceStep reports done, the start
                // sequence in state 50 begins.
                drawProgress(120, 50, loadStep, 28);
                if (loadRaceStep()) {
                    setState(50);
                }
                break;
            case 41:
                drawLoading();
                // Leaving a race waits for silence, then releases race data. A finished career
                // race goes to the summary (35); a quit, or any quick race, returns to the main
                // menu with its list scrolled to the top.
                if (subStep == 1) {
                    releaseRace();
                    raceDescription = null;
                    if (raceOver && !quickRace) {
                        loadThenEnter(12, 35);
                        break;
                    }
                    loadThenEnter(12, 16);
                    listTop = 0;
                    listCursor = 0;
                    listOffsets[0] = 0;
                    break;
                }
                if (!Resources.isPlaying(0)) {
                    subStep++;
                }
                break;
            case 42:
                {
                    // An interrupt while resuming sends play straight back to the pause menu.
                    if (interrupted) {
                        setState(43);
                        clearKeys();
                        break;
                    }
                    // Within five seconds after the finish (finishTimer strictly between 0 and
                    // 20480), the win or lose jingle is prepared; during a race, track 2 +
                    // raceInfo[5] is.
                    if (finishTimer > 0L && finishTimer < 20480L) {
                        Resources.prepareSound(raceWon ? 5 : 6, 0);
                    } else if (!raceOver) {
                        Resources.prepareSound(2 + raceInfo[5], 0);
                    }
                    // resumed stays true when nothing needs restarting. Otherwise playSound must
                    // succeed before the race screen returns, and the next frame tries again.
                    boolean resumed = true;
                    if (!Resources.isPlaying(0)) {
                        if (finishTimer > 0L && finishTimer < 20480L) {
                            resumed = Resources.playSound(raceWon ? 5 : 6, 0, 1);
                        } else if (!raceOver) {
                            resumed = Resources.playSound(2 + raceInfo[5], 0, 0);
                        }
                    }
                    if (resumed) {
                        setState(resumeState);
                        clearKeys();
                    }
                    break;
                }
            case 43:
                updatePauseMenu();
                break;
            case 44:
                if (fullRedraw) {
                    // Confirm dialog for the pause choice in menuIndex[0]: 1 restarts, 5 quits to
                    // the menu, 6 goes to state 0. The scene is drawn once behind it and the
                    // cursor starts on row 0.
                    renderScene();
                    renderHud();
                    menuIndex[1] = 0;
                    menuDirty[1] = true;
                    fullRedraw = false;
                }
                if (menuDirty[1]) {
                    setClip(0, 0, 240, 260);
                    // From the y that drawDialog returns, the icon sits 21 pixels below, the
                    // question 33 further down, and the answers 33 below that, 22 apart.
                    int y = drawDialog(4, 0, 2, 1);
                    y += 21;
                    if (menuIndex[0] == 5 || menuIndex[0] == 6 || menuIndex[0] == 1) {
                        fonts[3].palette = 0;
                        drawText(characterIconIds[menuIndex[0]], 3, 120, y, 3);
                    }
                    y += 33;
                    fonts[0].palette = 1;
                    drawText(18, 0, 120, y, 3);
                    y += 33;
                    dialogItemsY = y - 6;
                    for (int item = 0; item < 2; item++) {
                        if (item == menuIndex[1]) {
                            uiSprites[47].paintFrame(gfx, 0, 50, y - 3 + 22 * item, 0);
                            fonts[0].palette = 1;
                        } else {
                            fonts[0].palette = 0;
                        }
                        drawText(item == 0 ? 19 : 20, 0, 120, y + 22 * item, 3);
                    }
                    menuDirty[1] = false;
                }
                // Back returns to the pause menu and plays sound 8.
                if (keys[19] < 0) {
                    Resources.playSound(8, 0, 1);
                    setState(43);
                    break;
                }
                // confirmSound is false only while the restart choice has its cursor on row 1.
                confirmSound = menuIndex[0] != 1 || menuIndex[1] == 0;
                if (navigateMenu(1, 2, 11, 12, true)) {
                    confirmSound = true;
                    // Row 0 cancels. Row 1 first clears raceWon and raceOver, so state 41 goes to
                    // the main menu rather than the summary.
                    if (menuIndex[1] == 0) {
                        setState(43);
                    } else {
                        raceWon = false;
                        raceOver = false;
                        if (menuIndex[0] == 5) {
                            setState(41);
                        } else if (menuIndex[0] == 6) {
                            setState(0);
                        } else if (menuIndex[0] == 1) {
                            restartRace();
                            setState(50);
                        }
                    }
                }
                break;
            case 45:
                // Lost-race dialog: the music stops, the scene is drawn once, and the cursor
                // starts on row 1. Row 0 leaves through state 41; row 1 restarts and reruns the
                // start sequence.
                if (fullRedraw) {
                    Resources.stopSound(0);
                    renderScene();
                    renderHud();
                    menuIndex[1] = 1;
                    menuDirty[1] = true;
                    fullRedraw = false;
                }
                if (menuDirty[1]) {
                    setClip(0, 0, 240, 260);
                    int y = drawDialog(3, 0, -1, 1);
                    y += 21;
                    drawPlainText(wrapText(Resources.loadText(24), 3, 240), 3, 120, y, 3);
                    y += 33;
                    dialogItemsY = y - 6;
                    for (int item = 0; item < 2; item++) {
                        if (item == menuIndex[1]) {
                            uiSprites[47].paintFrame(gfx, 0, 50, y - 3 + 22 * item, 0);
                            fonts[0].palette = 1;
                        } else {
                            fonts[0].palette = 0;
                        }
                        drawText(item == 0 ? 19 : 20, 0, 120, y + 22 * item, 3);
                    }
                    menuDirty[1] = false;
                }
                confirmSound = menuIndex[1] == 0;
                if (navigateMenu(1, 2, 11, 12, true)) {
                    confirmSound = true;
                    if (menuIndex[1] == 0) {
                        setState(41);
                    } else {
                        restartRace();
                        setState(50);
                    }
                }
                break;
            case 46:
                {
                    // Race info has two pages: page 0 is text 21 and page 1 the race description.
                    // Each redraw counts the line feeds (byte 10) in the wrapped text so the
                    // dialog is one row taller than the text.
                    if (fullRedraw) {
                        if (stateEntered) {
                            menuIndex[1] = 0;
                        }
                        renderScene();
                        renderHud();
                        menuDirty[1] = true;
                        fullRedraw = false;
                    }
                    if (menuDirty[1]) {
                        byte[] lines = wrapText(menuIndex[1] == 0 ? Resources.loadText(21) : raceDescription, 0, 200);
                        int lineCount = 1;
                        for (int index = 0; index < lines.length; index++) {
                            if (lines[index] == 10) {
                                lineCount++;
                            }
                        }
                        // fullRedraw is raised only around renderHud so that the whole HUD is
                        // drawn behind the dialog, then it is lowered again.
                        renderScene();
                        fullRedraw = true;
                        renderHud();
                        fullRedraw = false;
                        setClip(0, 0, 240, 260);
                        int y = drawDialog(lineCount + 1, 0, 2, -1);
                        y += 21;
                        fonts[3].palette = 0;
                        drawText(characterIconIds[menuIndex[0]], 3, 120, y, 3);
                        // The text block is centred on y plus half its height plus 22; for 3 lines
                        // that is 22 * 3 / 2 + 22 = 55.
                        int textY = y + (22 * lineCount / 2 + 22);
                        fonts[0].palette = 1;
                        drawText(lines, 0, 120, textY, 3);
                        menuDirty[1] = false;
                    }
                    // wobble runs from -3 to 2 over six frames, and its absolute value, 0 to 3,
                    // nudges the page arrows. The area under each arrow is cleared before it is
                    // drawn.
                    int wobble = frameCount % 6 - 3;
                    int arrowHeight = uiSprites[47].frameHeight(7);
                    int arrowWidth = uiSprites[47].frameWidth(7);
                    int offset = wobble > 0 ? wobble : -wobble;
                    gfx.setColor(0);
                    if (menuIndex[1] >= 1) {
                        gfx.fillRect(0, 130 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        uiSprites[47].paintFrame(gfx, 7, 14 - offset, 130, 1);
                    }
                    if (menuIndex[1] < 1) {
                        gfx.fillRect(240 - 2 * arrowWidth, 130 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        uiSprites[47].paintFrame(gfx, 7, 226 + offset, 130, 0);
                    }
                    // Keys 13 or 5 go to page 0, and keys 14 or 7 go to page 1.
                    if ((keys[13] < 0 || keys[5] < 0) && menuIndex[1] >= 1) {
                        menuIndex[1]--;
                        menuDirty[1] = true;
                    }
                    if ((keys[14] < 0 || keys[7] < 0) && menuIndex[1] < 1) {
                        menuIndex[1]++;
                        menuDirty[1] = true;
                    }
                    if (keys[19] < 0) {
                        Resources.playSound(8, 0, 1);
                        leaveInfo();
                    }
                    break;
                }
            case 47:
                {
                    // Debug shortcuts while cheatsEnabled: key 10 ends the race as a win and key 8
                    // as a loss, by pushing the lap past lapCount and setting rank, targets or the
                    // objective per race type. For types 0, 2 and 3, a win takes rank random(0, 3)
                    // and a loss rank 4.
                    if (cheatsEnabled) {
                        if (keys[10] < 0) {
                            player.lap = lapCount + 1;
                            if (raceType != 0 && raceType != 3 && raceType != 2) {
                                if (raceType != 5) {
                                    if (raceType == 1) {
                                        rank = 0;
                                        targetCount = raceTargets[Resources.random(0, 3)];
                                    } else if (raceType == 4) {
                                        objectiveMet = true;
                                        rank = 0;
                                    }
                                } else {
                                    rank = 0;
                                }
                            } else {
                                rank = (byte) Resources.random(0, 3);
                            }
                        }
                        if (keys[8] < 0) {
                            player.lap = lapCount + 1;
                            if (raceType != 0 && raceType != 3 && raceType != 2) {
                                if (raceType == 5) {
                                    rank = 1;
                                } else if (raceType == 1) {
                                    targetCount = 0;
                                } else if (raceType == 4) {
                                    Actor.objectiveCounts[0][0] = Actor.objectiveCounts[0][1];
                                }
                            } else {
                                rank = 4;
                            }
                        }
                    }
                    // The race ends once the player passes lapCount, when type 4 has met its
                    // objective and slow motion is over, or when type 1 reaches raceTargets[0].
                    raceOver = player.lap > lapCount || raceType == 4 && slowMotionTimer <= 0 && objectiveMet || raceType == 1 && targetCount >= raceTargets[0];
                    // Types 3, 4 and 5 add the frame's milliseconds to raceTime while the race
                    // runs and player.view is not -1.
                    if (!raceOver && player.view != -1 && (raceType == 3 || raceType == 4 || raceType == 5)) {
                        raceTime += frameTime;
                    }
                    if (goTimer >= 0) {
                        goTimer -= deltaTime;
                    }
                    // Slow motion divides deltaTime by 3 for everything below in this frame. When
                    // it runs out, the timer is zeroed and a full redraw is requested.
                    if (slowMotionTimer > 0) {
                        slowMotionTimer -= deltaTime;
                        if (slowMotionTimer > 0 && !raceOver) {
                            deltaTime /= 3;
                            slowMotion = true;
                        } else {
                            slowMotionTimer = 0;
                            fullRedraw = true;
                            slowMotion = false;
                        }
                    }
                    updateObjective();
                    // When the combo window closes, the score is raised to the first bonusValues
                    // tier not below it, capped at the last tier, and the difference is paid; with
                    // tiers of 100 and 200, a score of 150 pays 50. An active bonus car pays the
                    // tier once more.
                    if (comboTimer > 0) {
                        comboTimer -= deltaTime;
                        if (comboTimer <= 0) {
                            int level = 0;
                            boolean doubled = bonusCar.active;
                            for (; comboScore > bonusValues[level] && level < bonusValues.length - 1; level++) {}
                            raceCash += bonusValues[level] - comboScore;
                            stats[13] += bonusValues[level] - comboScore;
                            if (doubled) {
                                raceCash += bonusValues[level];
                                stats[13] += bonusValues[level];
                            }
                            hudFlags |= 0x40;
                            awardCombo(level, doubled);
                            comboCount = 0;
                            comboScore = 0;
                        }
                    }
                    // The message timer does not run during slow motion; when it expires, HUD flag
                    // 0x80 is set.
                    if (!slowMotion && messageTimer > 0) {
                        messageTimer -= deltaTime;
                        if (messageTimer <= 0) {
                            hudFlags |= 0x80;
                        }
                    }
                    // Shake decays by 200 per second: with deltaTime 204, 200 * 204 >> 12 = 9 per
                    // frame, clamped at 0.
                    if (shake > 0) {
                        shake -= 200 * deltaTime >> 12;
                        if (shake < 0) {
                            shake = 0;
                        }
                    }
                    updateTraffic(deltaTime);
                    if (photoReady) {
                        startPhoto(photoImage, 4096);
                        photoReady = false;
                    }
                    updateEffects(deltaTime);
                    updateEngineSound();
                    // Once the race ends, all three nitro values snap to nitro. Outside slow
                    // motion and boosts, nitroTarget follows the shown value one frame later.
                    if (raceOver) {
                        nitroShown = nitro;
                        nitroTarget = nitro;
                        nitroTrail = nitro;
                    } else if (!slowMotion && Actor.boostTimer <= 0) {
                        if (nitroShown != nitro) {
                            nitroShown = nitro;
                        } else {
                            nitroTarget = nitroShown;
                        }
                        nitroTrail = nitroShown;
                    } else {
                        nitroShown = nitro;
                        // In slow motion, nitroTarget closes the gap by deltaTime over the slow
                        // motion that remains, so it arrives as slow motion ends.
                        if (slowMotion) {
                            int gap;
                            if ((gap = nitroShown - nitroTarget) > 0) {
                                nitroTarget += deltaTime * gap / slowMotionTimer;
                            }
                            if (nitroTarget > nitroShown) {
                                nitroTarget = nitroShown;
                            }
                        } else {
                            nitroTarget = nitroShown;
                        }
                        if (Actor.boostTimer <= 0) {
                            nitroTrail = nitroShown;
                        } else {
                            // During a boost, nitroTrail drains its gap over Actor.boostTimer. A
                            // gap of 2048 with boostTimer 4096 gives a rate of 2048, and with
                            // deltaTime 204 the trail drops 102.
                            int gap;
                            if ((gap = nitroTrail - nitroShown) > 0) {
                                int rate = (gap << 12) / Actor.boostTimer;
                                nitroTrail -= rate * deltaTime >> 12;
                            }
                            if (nitroTrail < nitroShown) {
                                nitroTrail = nitroShown;
                            }
                        }
                    }
                    renderScene();
                    renderHud();
                    // The photo card drops in from above while photoTimer is over 12288 and slides
                    // right while it is under 4096. At photoTimer 14336, rise is 2048 * 110 / 4096
                    // = 55; at 2048, slide is 71.
                    if (photoTimer > 0) {
                        photoTimer -= deltaTime;
                        drawRaceHud();
                        int slide = 0;
                        int rise = 0;
                        if (photoTimer < 4096) {
                            slide = (4096 - photoTimer) * 142 / 4096;
                        } else if (photoTimer > 12288) {
                            rise = (photoTimer - 12288) * 110 / 4096;
                        }
                        gfx.setColor(16777215);
                        fillArea(98 + slide, 60 - rise, photoImage.getWidth() + 4, 104);
                        gfx.drawImage(photoImage, 100 + slide, 62 - rise, 20);
                        fillArea(98 + slide, 60 - rise + 100 + 4, 124, 16);
                        // The bonus for photoRank is printed under the picture.
                        drawNumber(bonusValues[photoRank], 108, 0, 2, 160 + slide, 178 - rise, 33);
                    }
                    // The camera moves toward the preset for player.view, keeping the fraction
                    // cameraBlend / 6144 of its gap from it, and settles when cameraBlend reaches
                    // 0. With cameraBlend 3072, distance 600 and preset 420, the distance becomes
                    // 420 + 180 / 2 = 510.
                    if (cameraBlend > 0) {
                        cameraBlend -= deltaTime;
                        if (cameraBlend < 0) {
                            cameraBlend = 0;
                        }
                        int distance = cameraDistances[player.view];
                        cameraDistance = distance + (cameraDistance - distance) * cameraBlend / 6144;
                        int height = cameraHeights[player.view];
                        cameraHeight = height + (cameraHeight - height) * cameraBlend / 6144;
                        int pitch = cameraPitches[player.view];
                        cameraPitch = pitch + (cameraPitch - pitch) * cameraBlend / 6144;
                    }
                    // Win rules by type: 5 needs rank 0, 1 needs raceTargets[2], 0 needs rank 2 or
                    // better, 4 needs its objective, and 3 and 2 need a rank under 3. Type 3 first
                    // adds its penalty seconds to raceTime as milliseconds.
                    if (raceOver) {
                        raceWon = false;
                        if (raceType == 5) {
                            raceWon = rank == 0;
                        } else if (raceType == 1) {
                            raceWon = targetCount >= raceTargets[2];
                        } else if (raceType == 0) {
                            raceWon = rank <= 2;
                        } else if (raceType == 4) {
                            raceWon = objectiveMet;
                        } else if (raceType == 3) {
                            raceTime = (int) (raceTime + penaltySeconds * 1000L);
                            penaltySeconds = 0L;
                            raceWon = rank < 3;
                        } else if (raceType == 2) {
                            raceWon = rank < 3;
                        }
                        drawRaceHud();
                        // A win outside type 4 shows medal frame 17 + (2 - medal), so rank 0 gives
                        // 19; type 1 takes its medal from the highest target reached. A first
                        // type-5 win sets the race's save flag, calls unlockReward and adds 2
                        // progress points.
                        if (raceWon && raceType != 4) {
                            int medal = rank;
                            byte race = raceInfo[1];
                            if (raceType == 5 && saveData[raceSaveOffsets[race] + 1] == 0) {
                                saveData[raceSaveOffsets[race] + 1] = 1;
                                unlockReward(2, raceSaveOffsets[race] + 1);
                                progressPoints += 2;
                            }
                            if (raceType == 1) {
                                if (targetCount >= raceTargets[0]) {
                                    medal = 0;
                                } else if (targetCount >= raceTargets[1]) {
                                    medal = 1;
                                } else if (targetCount >= raceTargets[2]) {
                                    medal = 2;
                                }
                            }
                            medalSprite.paintFrame(gfx, 17 + (2 - medal), 120, 133, 0);
                        }
                        // Black lines on every second row from 123 to 137 band the result area.
                        gfx.setColor(0);
                        for (int y = 123; y < 138; y += 2) {
                            gfx.drawLine(0, y, 240, y);
                        }
                        if (raceType == 4 || !raceWon) {
                            drawText(raceWon ? 62 : 63, 3, 120, 130, 3);
                        }
                        // The finish sequence runs only once the player has stopped. finishTimer
                        // then counts up from 0, and the jingle plays on its first frame.
                        if (player.speed == 0) {
                            if (raceType != 1 && raceType == 4 && raceWon && tick % 4 < 2) {
                                drawNumber(raceCash, 108, 0, 3, 120, 80, 17);
                            }
                            if (finishTimer == 0L) {
                                Resources.playSound(raceWon ? 5 : 6, 0, 1);
                            }
                            // The screen leaves once the jingle has ended after five seconds, or
                            // after ten seconds regardless. A career loss opens the lost-race
                            // dialog; otherwise a blinking prompt waits for key 15, key 6, or a
                            // touch in the 140 x 40 box at (50, 185).
                            if (!Resources.isPlaying(0) && finishTimer > 20480L || finishTimer > 40960L) {
                                Resources.stopSound(0);
                                if (!raceWon && !quickRace) {
                                    setState(45);
                                    break;
                                }
                                if (frameCount % 16 < 8) {
                                    fonts[3].palette = 0;
                                    drawText(wrapText(Resources.getString(103), 3, 220), 3, 120, 195, 17);
                                }
                                if (keys[15] >= 0 && keys[6] >= 0 && !isTouched(50, 185, 140, 40)) {
                                    break;
                                }
                                // Career records: types 0, 3, 4 and 5 keep the lowest time, type 2
                                // the highest time, and type 1 the most targets; a stored -1 is
                                // always replaced.
                                if (!quickRace) {
                                    byte race = raceInfo[1];
                                    byte event = raceInfo[2];
                                    if (raceType != 0 && raceType != 4 && raceType != 3 && raceType != 5) {
                                        if (raceType == 2) {
                                            if (bestResults[race][event] == -1 || raceTime > bestResults[race][event]) {
                                                bestResults[race][event] = raceTime;
                                            }
                                        } else if (raceType == 1 && (bestResults[race][event] == -1 || targetCount > bestResults[race][event])) {
                                            bestResults[race][event] = targetCount;
                                        }
                                    } else if (bestResults[race][event] == -1 || raceTime < bestResults[race][event]) {
                                        bestResults[race][event] = raceTime;
                                    }
                                    if (raceType == 5) {
                                        raceCash += Career.trackRewards[raceInfo[3]] * 2;
                                        resultLines[9][1] = Career.trackRewards[raceInfo[3]] * 2;
                                    } else if (raceType == 1) {
                                        if (targetCount >= raceTargets[0]) {
                                            rank = 0;
                                        } else if (targetCount >= raceTargets[1]) {
                                            rank = 1;
                                        } else if (targetCount >= raceTargets[2]) {
                                            rank = 2;
                                        }
                                    }
                                    stats[16] = raceCash;
                                    // A first placing adds 2 progress points; after that, only a
                                    // lower rank replaces the stored one.
                                    if (bestMedals[race][event] == -1) {
                                        progressPoints += 2;
                                        bestMedals[race][event] = (byte) rank;
                                    } else if (bestMedals[race][event] > (byte) rank) {
                                        bestMedals[race][event] = (byte) rank;
                                    }
                                    // totalCash is capped at eight digits, 99999999.
                                    if (totalCash > 99999999) {
                                        totalCash = 99999999;
                                    }
                                }
                                setState(41);
                                break;
                            }
                            // Advances only while the finish screen is still waiting.
                            finishTimer += deltaTime;
                        }
                    }
                    fullRedraw = false;
                    if ((frameCount & 7) == 0) {}
                    break;
                }
            case 48:
                updateWreck();
                renderScene();
                renderHud();
                // After wreckTimer runs out, traffic and particles are cleared, and the player
                // respawns through state 51 after 819 (about 0.2 seconds).
                wreckTimer -= deltaTime;
                if (wreckTimer <= 0) {
                    keys[15] = 0;
                    impactForce = 0;
                    Actor.clearTraffic();
                    Actor.clearParticles();
                    wreck.active = false;
                    wrecked = false;
                    respawnTimer = 819;
                    loadThenEnter(51, 47);
                    // The penalty is 1 when raceInfo[4] is 1, otherwise half the race cash rounded
                    // down (1001 gives 500). stats[15] is incremented once per wreck.
                    int penalty = raceInfo[4] == 1 ? 1 : raceCash / 2;
                    raceCash -= penalty;
                    stats[14] -= penalty;
                    stats[15]++;
                }
                break;
            case 49:
                {
                    // render the scene into the photo image
                    Graphics screen = gfx;
                    // The screen is cleared to white behind the photo.
                    gfx.setColor(16777215);
                    setClip(0, 0, 240, 260);
                    fillArea(0, 0, 240, 260);
                    // gfx is swapped to the photo image so renderScene draws into it. The
                    // translation picks a window centred on x 120 whose bottom edge is y 229; for
                    // a 120 x 100 image, that is x 60 to 180 and y 129 to 229.
                    gfx = photoImage.getGraphics();
                    gfx.translate(-(120 - photoImage.getWidth() / 2), -(229 - photoImage.getHeight()));
                    renderScene();
                    gfx.translate(120 - photoImage.getWidth() / 2, 229 - photoImage.getHeight());
                    // The speed is stamped at the image's top-left corner, in the units chosen by
                    // metricUnits, after the translation is undone. gfx must be restored before
                    // leaving, or later drawing would go into the photo.
                    drawNumber(toSpeedUnits(player.speed), metricUnits ? 25 : 26, 0, 2, 0, 0, 20);
                    gfx = screen;
                    // State 47 picks the photo up through photoReady on its next frame.
                    photoReady = true;
                    photoPending = false;
                    setState(47);
                    break;
                }
            case 50:
                {
                    // race start sequence
                    if (introStep >= 3) {
                        // introTimer only runs from step 3 on.
                        introTimer += deltaTime;
                    }
                    boolean launching = true;
                    int launch;
                    // Actor.launchTimer counts down, and launching is true only while the timer
                    // was positive.
                    if (Actor.launchTimer > 0) {
                        launch = Actor.launchTimer - deltaTime;
                    } else {
                        launching = false;
                        launch = 0;
                    }
                    Actor.launchTimer = launch;
                    player.updateLaunch(deltaTime, 10240, 6, launching);
                    int message = -1;
                    // goTimer is held at 0 and throttle at 200 throughout the countdown.
                    goTimer = 0;
                    player.throttle = 200;
                    // Labelled blocks route the steps: break done skips all message code, a plain
                    // break leaves the switch into the message 8 code, and break lastMessage jumps
                    // to the message 7 code.
                    done: {
                        lastMessage: {
                            switch (introStep) {
                                // Steps 0 to 2 take one frame each: set idle revs, start race
                                // music, then zero the timer.
                                case 0:
                                    goTimer = 0;
                                    introStep++;
                                    revs = 1024;
                                    break done;
                                case 1:
                                    {
                                        if (Resources.isPlaying(0)) {
                                            Resources.stopSound(0);
                                        }
                                        Resources.playSound(2 + raceInfo[5], 0, 0);
                                        introStep++;
                                        break done;
                                    }
                                case 2:
                                    introStep++;
                                    introTimer = 0;
                                    break done;
                                case 3:
                                    {
                                        // The fly-in lasts 6144 (1.5 s) with quadratic easing,
                                        // giving a distance of 420 + 800 * (1 - p)^2. At
                                        // introTimer 3072, progress is 2048, remaining 2048 and
                                        // ease 1024, so the distance is 620.
                                        cameraDistance = 420;
                                        int progress;
                                        if ((progress = (introTimer << 12) / 6144) > 4096) {
                                            progress = 4096;
                                        }
                                        int remaining = 4096 - progress;
                                        int ease = remaining * remaining >> 12;
                                        cameraDistance += 800 * ease >> 12;
                                        if (cameraDistance < 420) {
                                            cameraDistance = 420;
                                        }
                                        if (player.view != -1) {
                                            player.view = 0;
                                        }
                                        if (introTimer > 6144) {
                                            // When raceInfo[4] is 0, nitro starts full.
                                            if (raceInfo[4] == 0) {
                                                nitroTarget = 4096;
                                                nitro = 4096;
                                            }
                                            introTimer = 0;
                                            introStep++;
                                        }
                                        break done;
                                    }
                                case 4:
                                    cameraDistance = 420;
                                    // The gauge fills at half of deltaTime up to 3276, with
                                    // nitroShown rising alongside. introTimer is held at 0 while
                                    // nitroShown climbs, so the 2457 (0.6 s) pause starts
                                    // afterwards.
                                    if (gaugeFill < 3276) {
                                        if (nitroShown < nitroTarget) {
                                            introTimer = 0;
                                            nitroShown += deltaTime >> 1;
                                            if (nitroShown > nitroTarget) {
                                                nitroShown = nitroTarget;
                                            }
                                            nitroTrail = nitroShown;
                                        }
                                        gaugeFill += deltaTime >> 1;
                                        break done;
                                    }
                                    if (introTimer > 2457) {
                                        introTimer = 0;
                                        // Types 2 and 3 skip the countdown messages and go
                                        // straight to the start at step 8.
                                        if (raceType != 2 && raceType != 3) {
                                            introStep++;
                                        } else {
                                            introStep = 8;
                                        }
                                    }
                                    break done;
                                case 5:
                                    // Step 5 shows message 9 for 2457. When it ends, control falls
                                    // into the message 8 code in the same frame with the timer at
                                    // zero.
                                    cameraDistance = 420;
                                    message = 9;
                                    if (introTimer > 2457) {
                                        introTimer = 0;
                                        introStep++;
                                        break;
                                    }
                                    break done;
                                case 6:
                                    break;
                                case 7:
                                    break lastMessage;
                                case 8:
                                    {
                                        message = -1;
                                        // Step 8 starts the race: types 0, 1 and 5 start from
                                        // standstill, and goTimer is set to 3000.
                                        if (raceType == 1 || raceType == 5 || raceType == 0) {
                                            player.speed = 0;
                                        }
                                        goTimer = 3000;
                                        int launchQuality;
                                        // Launch bonus: ((launchRevs - 1024) << 12) / 512 must lie
                                        // between 2048 and 4096, which means launchRevs from 1280
                                        // to 1536. For 1400, 376 << 12 / 512 = 3008, so nitro is
                                        // filled and flag 0x80000 set.
                                        if ((launchQuality = (launchRevs - 1024 << 12) / 512) >= 2048 && launchQuality <= 4096) {
                                            nitro = 4096;
                                            hudFlags |= 0x80000;
                                        }
                                        Actor.beginRace();
                                        setState(47);
                                        hudFlags |= 0x40000;
                                        break done;
                                    }
                                default:
                                    break done;
                            }
                            // Message 8 covers steps 5 and 6. After 2457 the step advances and the
                            // message 7 code runs at once.
                            cameraDistance = 420;
                            message = 8;
                            if (introTimer <= 2457) {
                                break done;
                            }
                            introTimer = 0;
                            introStep++;
                        }
                        // The message 7 code switches to view 1 unless the view is -1. After 2457
                        // the step moves to 8 and the message is cleared.
                        if (player.view != -1) {
                            player.view = 1;
                        }
                        message = 7;
                        if (introTimer > 2457) {
                            introTimer = 0;
                            introStep++;
                            message = -1;
                        }
                    }
                    // Types 2 and 3 move traffic during the countdown.
                    if (raceType == 2 || raceType == 3) {
                        updateTraffic(deltaTime);
                    }
                    renderScene();
                    renderHud();
                    drawRaceHud();
                    if (message != -1) {
                        // The message fades over its last 819: alpha is ((2457 - t) << 8) / 819,
                        // clamped to 1..255, so t 2048 gives 127. Its scale grows from 341 to 4096
                        // over the first 1638; at t 819 it is 341 + 1877 = 2218.
                        setMessageAlpha(message, Math.min(Math.max(introTimer > 1638 ? ((2457 - introTimer) << 8) / 819 : 255, 1), 255));
                        drawBigMessage(message, introTimer < 1638 ? 341 + introTimer * 3755 / 1638 : 4096, 120, 130, 0);
                    }
                    // With none of keys 15, 11, 6 or 3 held, revs ease toward 1024; otherwise
                    // toward 1792. Each step covers min(deltaTime * 3, 4096) / 4096 of the gap:
                    // from 1024 with deltaTime 204, 612 * 768 >> 12 = 114.
                    if (keys[15] <= 0 && keys[11] <= 0 && keys[6] <= 0 && keys[3] <= 0) {
                        revs += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1024 - revs) >> 12;
                        break;
                    }
                    // A key value of exactly 1 restarts the launch timer at 3276 (0.8 s).
                    if (keys[15] == 1 || keys[11] == 1 || keys[6] == 1 || keys[3] == 1) {
                        Actor.launchTimer = 3276;
                    }
                    player.accelerate(deltaTime);
                    revs += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1792 - revs) >> 12;
                    break;
                }
            case 51:
                // The screen stays black until respawnTimer drops below 0.
                gfx.setColor(0);
                setClip(0, 0, 240, 260);
                gfx.fillRect(0, 0, 240, 260);
                respawnTimer -= deltaTime;
                if (respawnTimer < 0) {
                    player.placeAt(player.lap, player.segment, player.lateral, 0);
                    // The player moves forward in steps of 1024 while the segment's top four bits
                    // are 8; masking the sign-extended short with 0xf000 gives exactly 32768 in
                    // that case.
                    while ((trackSegments[player.segment] & 0xf000) == 32768) {
                        player.moveForward(1024);
                    }
                    // The player's throttle is kept as respawnSpeed, and crash, flip, spin and
                    // boost state are cleared.
                    respawnSpeed = player.throttle;
                    player.crashing = false;
                    player.flipping = false;
                    player.spin = 0;
                    Actor.boostTimer = 0;
                    Actor.lastContact = -1;
                    Actor.resetRespawn();
                    // Outside types 2 and 3, an active chaser is placed 9216 from the player with
                    // its speed and AI reset, and the opponent is switched off.
                    if (raceType != 2 && raceType != 3 && chaser.active) {
                        chaser.placeAt(player.lap, player.segment, player.lateral, 9216);
                        chaser.speed = 0;
                        chaser.throttle = 0;
                        chaser.aiState = 0;
                        chaser.resetAi();
                    }
                    // In type 5, a respawn before lap 2 grants 30 seconds of time bonus and shows
                    // notice 15.
                    if (raceType == 5 && player.lap < 2) {
                        timeBonus += 30;
                        showNotice(15);
                    }
                    if (raceType != 2 && raceType != 3) {
                        opponent.active = false;
                    }
                    // Respawn shield of 16384, four seconds.
                    respawnShield = 16384;
                    clearKeys();
                    resetTimer();
                }
                break;
            default:
                break;
        }
        // Counts every update call that ends normally.
        tick++;
    }
}
