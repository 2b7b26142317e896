/*
 * Holds the game's shared state in static fields and provides race setup, menu navigation and
 * screen-drawing helpers that read and write that state. Input arrives through keyStates, where a
 * negative entry counts as pressed, and through the pointer flags; the menu helpers turn those
 * into changes of menuSelection, menuDirty and the menuStack/menuDepth pair. Drawing always goes
 * to the static graphics target, which beginBufferDraw and endBufferDraw swap with an off-screen
 * buffer that drawBuffer later copies to the screen. initMenu must run before openMenu or any menu
 * input handling, because it allocates the per-menu arrays those methods index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Thirty-one ascending score steps from 0 to 1000000, rising by 20000 up to 300000 and by
     * 50000 after that.
     */
    static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000,
            200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] lookupTable;
    static final int[][] rangeTable;
    static final int tableCount;
    static final int[][] spriteSets;
    static final int[][] paramTable;
    static final int[] valueList;
    /**
     * Cleared by runDialog whenever it returns a non-zero result.
     */
    static boolean dialogActive;
    /**
     * Kept at 1 or 2 while a two-option dialog is open; runDialog flips it with 3 - dialogChoice.
     */
    static int dialogChoice;
    /**
     * Current draw target for every helper here; it is temporarily replaced by bufferGraphics
     * between beginBufferDraw and endBufferDraw.
     */
    static Graphics graphics;
    static long lastFrameTime;
    /**
     * Indexed by key code; indices 15, 18 and 6 act as confirm everywhere in this class, and index
     * 19 ends runDialog with 2 and makes runConfirmMenu return true.
     */
    static byte[] keyStates;
    static int blinkCounter;
    static int currentState;
    static int previousState;
    static int stateTimer;
    static int stateArg;
    static byte inputMode;
    static boolean forceRedraw;
    static boolean paused;
    static boolean interrupted;
    static boolean exitRequested;
    static boolean repaintPending;
    static int screenMode;
    static Graphics bufferGraphics;
    static Image bufferImage;
    /**
     * Holds the screen target only while buffer drawing is in progress; endBufferDraw restores it
     * and nulls it.
     */
    static Graphics savedGraphics;
    static Sprite splashSprite;
    static Sprite loadingSprite;
    static byte[] loadingText;
    /**
     * One cursor position per menu slot; initMenu allocates ten slots, and menu ids index them
     * directly.
     */
    static int[] menuSelection;
    static boolean menuSelectEnabled;
    static boolean menuSoundEnabled;
    /**
     * Set when a menu's cursor moves so the next frame redraws its buffered background.
     */
    static boolean[] menuDirty;
    /**
     * Stack of parent menu ids, pushed by enterSubmenu and popped by menuBack; its ten entries
     * limit nesting depth.
     */
    static int[] menuStack;
    static int menuDepth;
    static int currentMenu;
    static byte[] playerSetup;
    static int gameMode;
    static boolean raceStarted;
    static boolean raceFinished;
    static int[] raceStats;
    static int scrollOffset;
    static int[] upgradeValues;
    static int[][] spriteFrames;
    static short[][] carStats;
    static int selectedIndex;
    static boolean vibrationEnabled;
    static boolean soundEnabled;
    static int playerLevel;
    static int[] collectionCounts;
    static byte[][] trackResults;
    static int playerMoney;
    static int distance;
    static int score;
    static int multiplier;
    static int speedRatio;
    static int comboCount;
    static int lastComboType;
    static long raceTime;
    static int displayScore;
    static int displayMultiplier;
    static int targetMultiplier;
    static int previousMultiplier;
    static int multiplierTimer;
    static int speedScale;
    static int displayLives;
    static int hudScale;
    static int boostTimer;
    static boolean boostActive;
    static Sprite[] sprites;
    static int messageTimer;
    static int messageId;
    static int pendingMessage;
    static int messageCount;
    static int[] bonusCounters;
    static int crashCount;
    static int takedownCount;
    static int nearMissCount;
    static Sprite[] fonts;
    static int lapCount;
    static int checkpoint;
    static boolean checkpointReached;
    static byte[] tipText;
    static Sprite loadingCarSprite;
    static int cameraX;
    static int cameraY;
    static int cameraShake;
    static int cameraSegmentOffset;
    static int cameraLateral;
    static int cameraSegment;
    static int cameraOffset;
    static int cameraLane;
    static int cameraTilt;
    static int cameraRoll;
    static int cameraYaw;
    static int cameraPitch;
    static int cameraZoom;
    static int horizonY;
    static int fadeLevel;
    static int defaultBrightness;
    static int brightness;
    static int flashTimer;
    static int defaultContrast;
    static int contrast;
    static int turnInput;
    static int segmentCount;
    static int maxLives;
    static boolean defaultNitro;
    static int difficulty;
    static Car player;
    static Car rivalCar;
    static boolean nitroEnabled;
    static int nitroAmount;
    static Car policeCar;
    static Car bonusCar;
    static Car kingCar;
    static Car escortCar;
    static Car[] trafficCars;
    static int livesLeft;
    static int lapIndex;
    static int duelScore;
    static int duelTimer;
    static String duelMessage;
    static int duelState;
    static long trialTime;
    static int driftScore;
    static int driftTime;
    static int driftAngle;
    static boolean driftActive;
    static int timeLimit;
    static boolean gameOver;
    static int tick;
    static boolean levelComplete;
    static int[] profileData;
    static int profileValue;
    static final int[] levelXp;
    static byte[] unlockedCars;
    static byte[] unlockedTracks;
    static int[][] pathCache;
    static int playerXp;
    static int xpBarWidth;
    static boolean xpBarAnimating;
    static boolean pointerMoved;
    static boolean pointerReleased;
    static boolean pointerPressed;

    /**
     * Puts every race variable back to its starting value for the current gameMode. The player
     * must be placed before the camera is derived from its segment and offset, and raceStats must
     * be zeroed before mode 4 adds its starting bonus, so the order of steps matters.
     */
    private static void resetRace() throws Exception {
        profileValue = profileData[0];
        if (profileValue >= 140) {
            Resources.randomInt(0, 100);
        }
        resetLevelState();
        cameraX = 128;
        cameraY = 1220;
        turnInput = 0;
        raceStarted = false;
        raceFinished = false;
        for (int index = 0; index < 2; index++) {
            trafficCars[index].active = false;
        }
        // Modes 2 and 3 leave the rival, king, police and escort cars as they are and skip
        // Car.resetTraffic below.
        if (gameMode != 2 && gameMode != 3) {
            rivalCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            kingCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            policeCar.active = false;
        }
        bonusCar.active = false;
        if (gameMode != 2 && gameMode != 3) {
            escortCar.active = false;
        }
        // Places the player at offset 1023 in the last segment; the camera below is computed from
        // this position.
        player.setPosition(0, segmentCount - 1, 1023, 0);
        player.velocity = 0;
        player.lateralVelocity = 0;
        player.active = true;
        Car.activeCount = 0;
        Car.targetIndex = -1;
        cameraSegmentOffset = 0;
        cameraLateral = 0;
        cameraSegment = player.segment;
        // The camera starts 640 units behind the player within 1024-unit segments; from offset
        // 1023 it lands at 383, so no wrap is needed.
        cameraOffset = player.offset - 640;
        cameraLane = player.lane;
        cameraTilt = 0;
        cameraYaw = 0;
        cameraPitch = 0;
        // the camera trails the player; step back one segment when the offset underflows
        if (cameraOffset < 0) {
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        fadeLevel = 0;
        flashTimer = 0;
        horizonY = 130;
        distance = 0;
        Car.scaleX = 4096;
        Car.scaleY = 4096;
        // speedRatio compares the car's base stat with its upgraded value, using upgradeValues[4]
        // as a 12-bit fixed-point fraction. For example, a base of 100 with an upgrade of 2048
        // gives 100 + 50 = 150 and a ratio of 100 * 4096 / 150 = 2730.
        short baseStat = carStats[playerSetup[0]][3];
        int upgradedStat = baseStat + (baseStat * upgradeValues[4] >> 12);
        speedRatio = baseStat * 4096 / upgradedStat;
        // 1024 is the base multiplier; mode 4 below raises it to 4096.
        multiplier = 1024;
        score = 0;
        driftScore = 0;
        driftTime = 0;
        driftAngle = 0;
        driftActive = false;
        cameraLane = player.lane;
        lapCount = 0;
        lastComboType = -1;
        comboCount = 0;
        nitroEnabled = defaultNitro;
        nitroAmount = 16384;
        maxLives = 7;
        for (int index = 0; index < 7; index++) {
            // The first three AI entries get 30 and the rest 20, scaled by difficulty / 128;
            // difficulty 64 gives 15 and 10.
            Car.aiParams[index][1] = (index < 3 ? 30 : 20) * difficulty >> 7;
            Car.aiParams[index][0] = Car.aiParams[index][1];
        }
        if (gameMode != 2 && gameMode != 3) {
            Car.resetTraffic();
        }
        // Lives by mode: 1 in mode 5, 0 in mode 3, 3 in mode 2, otherwise maxLives (7).
        livesLeft = gameMode == 5 ? 1 : gameMode == 3 ? 0 : gameMode == 2 ? 3 : maxLives;
        initHud();
        raceTime = 0L;
        // Must come before the mode block, because mode 4 adds its 30000 starting score into
        // raceStats[13].
        for (int index = 0; index < raceStats.length; index++) {
            raceStats[index] = 0;
        }
        player.mode = 0;
        Car.spawnPhase = 1;
        if (gameMode == 5) {
            timeLimit = 20;
        } else if (gameMode == 4) {
            score = 30000;
            raceStats[13] += 30000;
            multiplier = 4096;
        } else if (gameMode == 3) {
            // Modes 3 and 2 move the player back to offset -7168 after the camera has already been
            // placed from offset 1023, and they set mode -1 instead of 0.
            player.setPosition(0, segmentCount - 1, -7168, 0);
            player.maxSpeed = 68266;
            trialTime = 0L;
            player.mode = -1;
        } else if (gameMode == 2) {
            player.setPosition(0, segmentCount - 1, -7168, 0);
            player.maxSpeed = 68266;
            duelScore = 0;
            duelTimer = 0;
            duelMessage = "";
            duelState = 0;
            player.mode = -1;
        }
        lapIndex = 0;
        boostActive = false;
        boostTimer = 0;
        messageTimer = 0;
        pendingMessage = -1;
        messageId = -1;
        messageCount = 0;
        for (int index = 0; index < 1; index++) {
            bonusCounters[index] = 0;
        }
        crashCount = 0;
        takedownCount = 0;
        nearMissCount = 0;
        brightness = defaultBrightness;
        contrast = defaultContrast;
        fadeLevel = 0;
        flashTimer = 0;
        Car.resetSpawns();
        checkpoint = 0;
        checkpointReached = false;
        // The HUD display values are taken after the mode block so that they start from the mode's
        // multiplier rather than animating toward it.
        displayScore = 0;
        displayMultiplier = multiplier;
        previousMultiplier = multiplier;
        targetMultiplier = multiplier;
        multiplierTimer = 0;
        speedScale = 4096;
        displayLives = livesLeft;
        hudScale = 1024;
        cameraShake = 0;
        Car.resetParticles();
        resetEffects();
        tick = 0;
        cameraZoom = 0;
        cameraRoll = 0;
        Car.hitCount = 0;
        Car.hitTimer = 0;
        gameOver = false;
        levelComplete = false;
        // Drops the cached paths so that they are built again for the new race.
        if (pathCache != null) {
            for (int index = 0; index < pathCache.length; index++) {
                pathCache[index] = null;
            }
            pathCache = (int[][]) null;
        }
    }

    /**
     * Allocates the ten-slot menu arrays and the five collection counters; this must run before
     * any other menu method.
     */
    private static void initMenu() {
        menuSelection = new int[10];
        menuDirty = new boolean[10];
        menuStack = new int[10];
        menuSelectEnabled = true;
        collectionCounts = new int[5];
    }

    /**
     * Resets the cursor and dirty flag of all ten slots and empties the menu stack, so the given
     * menu becomes the root.
     */
    private static void openMenu(int menu) {
        for (int index = 0; index < 10; index++) {
            menuSelection[index] = 0;
            menuDirty[index] = false;
        }
        menuDepth = 0;
        currentMenu = menu;
        menuSelectEnabled = true;
    }

    /**
     * Column 0 of a menuDefinitions row holds the layout id, and the target menus of the items
     * start at column 3. A target of -1 behaves like a back action. The current menu is pushed
     * before the new layout loads, so menuBack can restore it.
     */
    private static void enterSubmenu(int item) {
        int target = menuDefinitions[currentMenu][item + 3];
        if (target == -1) {
            menuBack();
            return;
        }
        int layout = menuDefinitions[target][0];
        menuStack[menuDepth] = currentMenu;
        loadMenuLayout(layout);
        currentMenu = target;
        menuDepth++;
    }

    /**
     * At the root (depth 0) this does nothing; otherwise it pops the parent and reloads that
     * parent's layout.
     */
    private static void menuBack() {
        if (menuDepth > 0) {
            menuDepth--;
            currentMenu = menuStack[menuDepth];
            menuSelectEnabled = true;
            loadMenuLayout(menuDefinitions[currentMenu][0]);
        }
    }

    // Returns true when the selection was confirmed; otherwise moves the cursor on up/down keys.
    private static boolean handleMenuInput(int menu, int itemCount, int prevKey, int nextKey, boolean wrap) {
        // Confirm is checked first, so a confirm key pressed together with a direction key
        // confirms without moving the cursor.
        if (menuSelectEnabled && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            if (menuSoundEnabled) {
                // The click plays only when sound channel 0 is idle, and audio exceptions are
                // dropped so they cannot stop the confirm.
                try {
                    if (!Resources.isSoundPlaying(0)) {
                        Resources.playSound(7, 0, 1);
                    }
                } catch (Exception e) {}
            }
            return true;
        }
        // prevKey and nextKey select which key pairs this menu accepts: 11 or 3 enables keys 11/3,
        // 13 or 5 enables 13/5, 12 or 9 enables 12/9, and 14 or 7 enables 14/7.
        if ((prevKey == 11 || prevKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
            if (menuSelection[menu] == 0) {
                if (wrap) {
                    menuSelection[menu] = itemCount - 1;
                }
            } else {
                menuSelection[menu] = menuSelection[menu] - 1;
            }
            menuDirty[menu] = true;
        }
        if ((prevKey == 13 || prevKey == 5) && (keyStates[13] < 0 || keyStates[5] < 0)) {
            if (menuSelection[menu] == 0) {
                if (wrap) {
                    menuSelection[menu] = itemCount - 1;
                }
            } else {
                menuSelection[menu] = menuSelection[menu] - 1;
            }
            menuDirty[menu] = true;
        }
        if ((nextKey == 12 || nextKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
            // With two items and the cursor on 1, the next key wraps to 0 when wrap is set and
            // otherwise leaves it on 1.
            if (menuSelection[menu] == itemCount - 1) {
                if (wrap) {
                    menuSelection[menu] = 0;
                }
            } else {
                menuSelection[menu] = menuSelection[menu] + 1;
            }
            menuDirty[menu] = true;
        }
        if ((nextKey == 14 || nextKey == 7) && (keyStates[14] < 0 || keyStates[7] < 0)) {
            if (menuSelection[menu] == itemCount - 1) {
                if (wrap) {
                    menuSelection[menu] = 0;
                }
            } else {
                menuSelection[menu] = menuSelection[menu] + 1;
            }
            menuDirty[menu] = true;
        }
        return false;
    }

    private static void drawSplashBackground() {
        graphics.setColor(0);
        fillRect(0, 0, 240, 260);
        splashSprite.palette = 1;
        splashSprite.paintFrame(graphics, 0, 120, 120, 0);
        drawCopyright(false);
    }

    private static void drawLoadingAnimation() {
        int frameCount = loadingSprite.getAnimFrameCount(0);
        // Uses a 60-tick cycle: with 12 animation frames, ticks 0 to 11 animate and ticks 12 to 59
        // hold frame 0.
        int frame = tick % 60;
        loadingSprite.paintAnimFrame(graphics, 0, frame < frameCount ? frame : 0, 120, 0, 0);
    }

    private static void drawCopyright(boolean highlighted) {
        fonts[1].palette = highlighted ? 1 : 0;
        drawString("\u00a9 2008 ACME GAMES", 1, 120, 245, 17);
    }

    private static void onMenuItemFocused(int item, int index) {
        selectedIndex = index;
    }

    private static void onMenuItemSelected(int item, int index) {
        selectedIndex = index;
    }

    /**
     * Option 0 flips sound and option 1 flips vibration, and only while a confirm key is down; the
     * return value tells whether a flag changed.
     */
    private static boolean toggleOption(int option) throws Exception {
        boolean toggled = false;
        if (option == 0) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                soundEnabled = !soundEnabled;
                applySoundSetting();
                toggled = true;
            }
        } else if (option == 1 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            vibrationEnabled = !vibrationEnabled;
            toggled = true;
            applyVibrationSetting();
        }
        return toggled;
    }

    /**
     * Must be paired with endBufferDraw; a second call before that would overwrite savedGraphics
     * with the buffer target.
     */
    private static void beginBufferDraw() {
        savedGraphics = graphics;
        graphics = bufferGraphics;
    }

    private static void endBufferDraw() {
        graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBuffer() {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    /**
     * spriteSets[set][2] picks the sprite slot. The cache is built for frame index when the cache,
     * its row or its first image is missing, and true is returned only when a build happened.
     */
    private static boolean ensureSpriteCache(int set, int index) {
        boolean built = false;
        Sprite sprite = sprites[spriteSets[set][2]];
        if (sprite.imageCache == null || sprite.imageCache[index] == null || sprite.imageCache[index][0] == null) {
            sprite.buildCache(index, 0, 0, -1);
            built = true;
        }
        return built;
    }

    private static void releaseSpriteCache(int set) {
        Sprite sprite = sprites[spriteSets[set][2]];
        if (sprite.imageCache == null) {
            return;
        }
        // Clears the first cached image of each row from 0 through spriteFrames[set].length
        // inclusive, keeping the row arrays themselves.
        for (int index = 0; index <= spriteFrames[set].length; index++) {
            if (sprite.imageCache[index] != null) {
                sprite.imageCache[index][0] = null;
            }
        }
    }

    /**
     * The static background and message are redrawn into the buffer only when the menu is dirty or
     * forceRedraw is set, and forceRedraw also puts the cursor back on item 0. Every frame, the
     * buffer is then copied and the two options, the animation and the cursor are drawn over it.
     */
    private static boolean runConfirmMenu(int menu) {
        if (menuDirty[menu] || forceRedraw) {
            if (forceRedraw) {
                menuSelection[menu] = 0;
            }
            forceRedraw = false;
            menuDirty[menu] = false;
            beginBufferDraw();
            setClip(0, 0, 240, 260);
            drawSplashBackground();
            graphics.setColor(0);
            graphics.fillRect(0, 58, 240, 120);
            // String 231 is shown while currentState is 34, and string 6 otherwise; the text is
            // wrapped to 220 pixels in font 3.
            String message = wrapText(Resources.getString(currentState == 34 ? 231 : 6), 3, 220);
            fonts[3].palette = 0;
            drawTextLines(message, 3, 120, 68, 17);
            drawSoftKeysById(2, 1, 0);
            endBufferDraw();
            setClip(0, 0, 240, 260);
            menuDirty[menu] = false;
        }
        drawBuffer();
        // The two options sit 18 pixels apart at y 119 and 137, and the highlighted one uses
        // palette 1.
        for (int item = 0; item < 2; item++) {
            fonts[0].palette = menuSelection[menu] == item ? 1 : 0;
            drawStringById(item == 1 ? 15 : 14, 0, 120, 119 + 18 * item, 6);
        }
        drawLoadingAnimation();
        drawCursor(true, 45, 119 + menuSelection[menu] * 18 - 3, true);
        // Key 19 returns true with the selection forced to 0, so callers see option 0 as the
        // choice.
        if (keyStates[19] < 0) {
            menuSelection[menu] = 0;
            return true;
        }
        return handleMenuInput(menu, 2, 11, 12, true);
    }

    /**
     * A negative playerSetup[4] falls back to sprite 31. An already loaded sprite is reused;
     * otherwise the sprite is loaded and frame 0 is cached.
     */
    private static void loadCarPreview() throws Exception {
        int spriteId = playerSetup[4] >= 0 ? GameData.carInfo[playerSetup[4]][1] : 31;
        if (sprites != null && sprites[spriteId] != null) {
            loadingCarSprite = sprites[spriteId];
            return;
        }
        loadingCarSprite = loadSprite(spriteId, false, 0, -1);
        loadingCarSprite.buildCache(0, 0, -1, -1);
    }

    private static void drawLoadingScreen() {
        setClip(0, 0, 240, 260);
        graphics.setColor(14607345);
        fillRect(0, 0, 240, 260);
        Sprite carSprite;
        if (loadingCarSprite != null) {
            loadingCarSprite.palette = 0;
            carSprite = loadingCarSprite;
        } else {
            // Without a preview sprite, this uses car 1 when none is chosen and relies on sprites
            // already holding that car's sprite.
            byte car = playerSetup[4] < 0 ? (byte) 1 : playerSetup[4];
            int spriteId = GameData.carInfo[car][1];
            sprites[spriteId].palette = 0;
            carSprite = sprites[spriteId];
        }
        carSprite.paintFrame(graphics, 0, 0, 210, 0);
        fonts[0].palette = 0;
        if (tipText != null) {
            drawTextLines(tipText, 0, 120, 110, 3);
        }
        drawProgressFrame(120, 50);
        fonts[2].palette = 1;
    }

    /**
     * Draws a 180-pixel track centred on x, with a one-pixel outline of 181x3 around it; the
     * loading text is placed just above it at x 120.
     */
    private static void drawProgressFrame(int x, int y) {
        x -= 90;
        y--;
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 181, 3);
        graphics.setColor(4737096);
        fillRect(x, y, 180, 2);
        fonts[0].palette = 0;
        drawString(loadingText, 0, 120, y - 1 - 2, 33);
    }

    /**
     * The filled width is progress * 180 / total, so 3 of 4 fills 135 pixels; total must be
     * non-zero whenever progress is positive.
     */
    private static void drawProgressBar(int x, int y, int progress, int total) {
        x -= 90;
        y--;
        if (progress > 0) {
            graphics.setColor(16747057);
            fillRect(x, y, progress * 180 / total, 2);
        }
    }

    private static void pickLoadingTip() {
        tipText = null;
        fonts[1].palette = 1;
        // Picks a tip string id from Resources.randomInt(253, 260) and wraps it to 170 pixels in
        // font 2.
        tipText = wrapText(Resources.getTextBytes(Resources.randomInt(253, 260)), 2, 170);
    }

    private static void enableVibration() {
        vibrationEnabled = true;
    }

    /**
     * Some parts draw through the static graphics and others through canvas, so both are expected
     * to point at the same target.
     */
    private static void drawMenuFrame(Graphics canvas, String title, int icon, int headerFrame, int bottom,
            String rightLabel, String leftLabel, boolean showArrow, boolean showXpBar) throws Exception {
        if (headerFrame >= 0) {
            sprites[33].paintFrame(graphics, headerFrame, 120, 320, 2);
            sprites[33].paintFrame(graphics, headerFrame, 120, 0, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 34, 240, bottom - 34);
        graphics.setColor(1585208);
        graphics.fillTriangle(0, 34, 0, bottom, 240, bottom);
        sprites[33].paintFrame(graphics, 3, 120, bottom, 0);
        sprites[33].paintFrame(graphics, 1, 120, 0, 0);
        fonts[2].palette = 0;
        drawString(title, 2, 140, 18, 3);
        if (icon >= 0) {
            sprites[33].paintFrame(graphics, icon, 17, 15, 0);
        }
        if (showArrow) {
            sprites[33].paintFrame(graphics, 0, 25, bottom - 3, 0);
        }
        if (showXpBar) {
            sprites[33].paintFrame(graphics, 2, 120, 244, 0);
            // The level is capped at 29 and must be at least 1, because levelXp[level - 1] is
            // read.
            int level = playerLevel < 30 ? playerLevel : 29;
            // Fraction of the current level's XP span, scaled to 240 pixels: with a span from 1000
            // to 3000 and 2000 XP, the target width is 120.
            int targetWidth = 240 * (playerXp - levelXp[level - 1]) / (levelXp[level] - levelXp[level - 1]);
            graphics.setColor(7639706);
            graphics.fillRect(0, 220, 240, 5);
            graphics.setColor(0);
            graphics.fillRect(1, 221, 238, 3);
            graphics.setColor(6610664);
            graphics.fillRect(1, 221, xpBarWidth - 2, 3);
            // While the drawn width lags the target and animation is on, an animated marker is
            // drawn at the bar's leading edge.
            if (xpBarWidth < targetWidth && xpBarAnimating) {
                int frameCount = sprites[33].getAnimFrameCount(0);
                sprites[33].paintAnimFrame(graphics, 0, tick % frameCount, xpBarWidth, 221, 0);
            }
            // Tick marks at x 40, 80, 120, 160 and 200 split the bar into sixths.
            for (int mark = 1; mark < 6; mark++) {
                canvas.setColor(7639706);
                canvas.fillRect(mark * 40, 221, 1, 3);
            }
            fonts[2].palette = 1;
            drawString(formatMoney(playerMoney), 2, 10, 229, 20);
            fonts[1].palette = 0;
            drawString(Resources.getString(181), 1, 155, 230, 20);
            drawString(String.valueOf(playerLevel), 2, 230, 229, 24);
        }
        canvas.setColor(16777215);
        canvas.fillRect(0, 244, 240, 16);
        drawSoftKeys(rightLabel, leftLabel);
    }

    // Returns 0 while the dialog is open, otherwise the chosen option (2 also means cancel).
    private static int runDialog(String message, int type, int top, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(240 - width >> 1, top, width, height);
        graphics.setColor(0);
        graphics.fillRect((240 - width >> 1) + 1, top + 1, width - 2, height - 2);
        fonts[1].palette = 1;
        drawTextLines(message, 1, 120, top + 10, 17);
        int textY = top + height - 46;
        int cursorY = textY;
        int secondY = 0;
        int firstY = 0;
        fonts[1].palette = 1;
        // Type 0 shows string 15 as choice 1 and string 14 twenty pixels lower as choice 2; type 1
        // shows one string, and both of its hit areas share the same y.
        if (type == 0) {
            firstY = textY - 2;
            drawStringById(15, 1, 120, textY, 17);
            textY += 20;
            secondY = textY - 2;
            drawStringById(14, 1, 120, textY, 17);
            // The cursor moves down 20 pixels for choice 2.
            cursorY += (dialogChoice - 1) * 20;
        } else if (type == 1) {
            firstY = secondY = textY - 2;
            drawStringById(0, 1, 120, textY, 17);
        }
        sprites[47].paintFrame(graphics, 7, 55, cursorY, 0);
        // Hovering or pressing over an option selects it; only type 0 reacts to the pointer this
        // way.
        if (type == 0 && (pointerMoved || pointerPressed)) {
            if (isPointerInside(70, firstY - 4, 100, 20)) {
                if (dialogChoice != 1) {
                    dialogChoice = 1;
                }
            } else if (isPointerInside(70, secondY - 4, 100, 20) && dialogChoice != 2) {
                dialogChoice = 2;
            }
        }
        // Key 19, or a pointer release over the second option, closes with 2; in type 1 the single
        // option lies in that area, so releasing on it also returns 2.
        if (keyStates[19] >= 0 && (!isPointerInside(70, secondY - 4, 100, 20) || !pointerReleased)) {
            if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0
                    && (!isPointerInside(70, firstY - 4, 100, 20) || !pointerReleased)) {
                // The && binds tighter than ||, so up keys flip the choice only in type 0, while
                // down keys 12 and 9 flip it for any type.
                if (type == 0 && (keyStates[11] < 0 || keyStates[3] < 0) || keyStates[12] < 0 || keyStates[9] < 0) {
                    dialogChoice = 3 - dialogChoice;
                }
                return 0;
            }
            // Reached on a confirm key or a pointer release over the first option: type 1 returns
            // 2, and type 0 returns the highlighted choice.
            dialogActive = false;
            if (type == 1) {
                return 2;
            }
            return dialogChoice;
        }
        dialogActive = false;
        return 2;
    }

    /**
     * A negative id leaves that side blank; if a string lookup throws, nothing is drawn at all.
     */
    private static void drawSoftKeysById(int rightId, int leftId, int palette) {
        try {
            drawSoftKeys(rightId < 0 ? null : Resources.getString(rightId), leftId < 0 ? null : Resources.getString(leftId), palette);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawSoftKeys(String rightLabel, String leftLabel) {
        drawSoftKeys(rightLabel, leftLabel, 0);
    }

    /**
     * The right label is anchored to the bottom-right corner and the left label to the
     * bottom-left, each over its own background frame.
     */
    private static void drawSoftKeys(String rightLabel, String leftLabel, int palette) {
        fonts[0].palette = palette;
        if (rightLabel != null) {
            sprites[47].paintFrame(graphics, 4, 240, 260, 0);
            drawString(rightLabel, 0, 222, 257, 40);
        }
        if (leftLabel != null) {
            sprites[47].paintFrame(graphics, 5, 0, 260, 0);
            drawString(leftLabel, 0, 18, 257, 36);
        }
    }

    /**
     * The primary cursor uses frames 0 and 1 and the other cursor frames 2 and 3; when blinking,
     * blinkCounter values 0-3 of every 8 show the first frame and 4-7 the second.
     */
    private static void drawCursor(boolean primary, int x, int y, boolean blinking) {
        int frame = primary ? 0 : 2;
        if (blinking) {
            frame = blinkCounter % 8 < 4 ? 2 : 3;
            if (primary) {
                frame = blinkCounter % 8 < 4 ? 0 : 1;
            }
        }
        sprites[47].paintFrame(graphics, frame, x, y, 0);
    }

    /**
     * The counters are zeroed first so that repeated calls do not add up. Track results 0, 1 and 2
     * go into slots 0 to 2, and other values are ignored; cars whose entry is 2 are counted in
     * slot 3, and every non-zero track entry is counted in slot 4.
     */
    private static void countCollectibles() {
        for (int index = 0; index < collectionCounts.length; index++) {
            collectionCounts[index] = 0;
        }
        for (int row = 0; row < trackResults.length; row++) {
            for (int col = 0; col < trackResults[row].length; col++) {
                if (trackResults[row][col] == 0) {
                    collectionCounts[0]++;
                } else if (trackResults[row][col] == 1) {
                    collectionCounts[1]++;
                } else if (trackResults[row][col] == 2) {
                    collectionCounts[2]++;
                }
            }
        }
        for (int index = 0; index < unlockedCars.length; index++) {
            if (unlockedCars[index] == 2) {
                collectionCounts[3]++;
            }
        }
        for (int index = 0; index < unlockedTracks.length; index++) {
            if (unlockedTracks[index] != 0) {
                collectionCounts[4]++;
            }
        }
    }
}
