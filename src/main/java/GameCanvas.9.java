/*
 * A MIDP Canvas that keeps nearly all game and menu state in static fields and draws menus,
 * dialogs, previews and result screens through the static graphics field. resetGame rebuilds the
 * race state before a run, with extra setup chosen by gameMode. The menu helpers walk SPAWN_TABLE
 * rows, keeping a stack of level indices in itemIds with menuIndex as its depth. Input is read
 * from flags, where a negative entry counts as active. beginBuffer and endBuffer must be called in
 * pairs: between them graphics points at backGfx, so a static layer can be cached in backBuffer
 * and blitted each frame by drawBackground.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Thirty-one ascending values: 0, then 8000, then steps of 20000 up to 300000, then steps of
     * 50000 up to 1000000.
     */
    static final int[] SCORE_THRESHOLDS = {
        0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000,
        180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000,
        500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000
    };

    static final int[][] ENEMY_TYPES;

    static final int[][] POWERUPS;

    static final int[] speedTable;

    static boolean paused;
    static int dialogState; // highlighted choice: 1 or 2
    static Graphics graphics;
    static long frameStart;
    static long lastRepaintTime;
    /**
     * Indexed by input code; every check in this class treats a negative byte as active, so zero
     * and positive values mean idle.
     */
    static byte[] flags;
    static byte[] packedSprites;
    static int screenId;
    static int prevScreenId;
    static int menuChoice;
    static int cursorMode;
    static byte pendingState;
    static boolean redrawPending;
    static boolean dirtyFlag;
    static boolean busy;
    static boolean confirmPressed;
    static boolean dirty;
    static int pendingIndex;
    static Graphics backGfx;
    static Image backBuffer;
    static Graphics bufferGfx;
    static int currentIndex;
    static Sprite currentSprite;
    static Sprite currentMenu;
    static byte[] saveData;
    /**
     * Selected index per menu slot; -1 means no selection, and resetMenu leaves only slot 0 at 0.
     */
    static int[] menuSelection;
    static boolean animating;
    static boolean blockInput;
    /**
     * Set whenever a slot's selection is changed by input, even when clamping leaves the value the
     * same, so the slot repaints its static layer.
     */
    static boolean[] dirtyFlags;
    /**
     * Stack of parent level indices pushed by enterSubmenu and popped by popMenu.
     */
    static int[] itemIds;
    static int menuIndex;

    static int levelIndex;

    static byte[] gameState;
    static int gameMode;

    static boolean gamePaused;
    static boolean finished2;

    static int[] statCounters;
    static byte[][] moveDurations;
    static int[] frameCounts;
    static int[][] colorPalettes;
    static short[][] statTable;
    static boolean useMetric;
    static boolean hasBonusB;

    static int levelIndex2;
    static int[] statCounts;
    static int coins;
    static int comboCount;
    static int bestScore2;
    static int targetScore;
    static int accelRate;
    static int bonusTimer;
    static int messageEndTime;
    static long idleTime;
    static int dirtyFlags2;

    static int displayScore;
    static int displayScoreShadow;
    static int displayScoreTarget;
    static int barCurX;
    static int barPrevX;
    static int lastPlace;
    static int levelBase;
    static int bannerTimer;
    static boolean bannerShown;

    static Sprite[] sprites;
    static int flashTimer;
    static int timerStart;
    static int timerRemaining;
    static int popupHead;
    static int[] itemCounts;
    static int bonusCounter;
    static int bonusScale;
    static int bonusCount;

    static Sprite[] fonts;
    static int cursorIndex;
    static int cooldown;
    static boolean cooling;

    static byte[] logoBytes;
    static Sprite overlaySprite;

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
    static int markerX;
    static int originX;
    static int nearTop;
    static int farScroll;
    static int originY;
    static int farTop;
    static int cameraHeight;
    static int mapWidth;
    static int selectIndex;
    static boolean smoothScroll;
    static int stageVariant;

    static Actor player;
    static Actor bossTrack;
    static boolean transitionPending;
    static int fadeAlpha;
    static Actor nitroSystem;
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
    static boolean canAct;

    static int bonusLives;

    static boolean bonusEnabled;

    static int frameTick;
    static boolean nearFinish;

    private static String titleText;
    private static String subtitleText2;
    private static int messageColor;

    static int[] extraInts;

    static int pathX;

    static final int[] levelThresholds;

    static int[][] eventQueue;

    static int checksum;
    static int barPosition;
    static boolean timerRunning;

    public static int pointerX, pointerY;

    static int dragX, dragY;

    static boolean pointerDown;

    public static boolean canStartLeft, canStartRight;

    private static void resetGame() throws Exception {
        pathX = extraInts[0];
        // The resource load runs only when the first extra value is 140 or more.
        if (pathX >= 140) {
            ResourceLoader.loadId(0, 100);
        }

        initParticles();

        cameraY = 128;
        cameraX = 1220;
        cameraHeight = 0;
        gamePaused = false;
        finished2 = false;

        for (int idx = 0; idx < 2; idx++) {
            particles[idx].active = false;
        }

        // Modes 2 and 3 keep these four actors as they were, while the hud actor is always
        // switched off.
        if (gameMode != 2 && gameMode != 3) {
            bossTrack.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            bonusState.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            nitroSystem.active = false;
        }
        hud.active = false;
        if (gameMode != 2 && gameMode != 3) {
            extraTrack.active = false;
        }
        // Modes 2 and 3 repeat this placement further down with -7168 in place of 1023 and an
        // added vertical speed.
        player.setSegment(0, mapWidth - 1, 1023, 0);
        player.velX = 0;
        player.velZ = 0;
        player.active = true;

        Actor.animState = 0;
        Actor.lastPos = -1;

        roadAngle = 0;

        cameraAngle = 0;

        playerSegment = player.posSegment;
        lateralOffset = player.posX - 640;
        cameraBase = player.posZ;

        bonusTimer2 = 0;
        baseX = 0;
        baseY = 0;

        // Keep the lateral offset positive by borrowing from the previous segment
        if (lateralOffset < 0) {
            // Example: posX 500 on segment 0 gives offset -140, which becomes 884 on segment
            // mapWidth - 1.
            lateralOffset += 1024;
            playerSegment--;
            if (playerSegment < 0) {
                playerSegment += mapWidth;
            }
        }

        markerX = 0;
        farScroll = 0;

        horizonY = 250;
        comboCount = 0;

        Actor.scaleX = 4096;
        Actor.scaleY = 4096;

        short baseLen;
        // frameCounts[4] acts as a 12-bit fixed-point factor. Example: base 200 and factor 2048
        // give total 200 + 100 = 300 and accelRate 200 * 4096 / 300 = 2730.
        int totalLen = (baseLen = statTable[gameState[0]][3])
                + (baseLen * frameCounts[4] >> 12);
        accelRate = baseLen * 4096 / totalLen;

        targetScore = 1024;
        bestScore2 = 0;

        stageTimer = 0;
        phase = 0;
        introTimer2 = 0;
        canAct = false;

        cameraBase = player.posZ;

        cursorIndex = 0;
        messageEndTime = -1;
        bonusTimer = 0;

        transitionPending = smoothScroll;
        fadeAlpha = 16384;
        selectIndex = 7;
        // The first three lanes get stageVariant * 30 / 128 and the other four stageVariant * 20 /
        // 128; both columns start equal. Example: stageVariant 64 gives 15 and 10.
        for (int idx = 0; idx < 7; idx++) {
            Actor.laneCosts[idx][1] =
                    idx < 3 ? (stageVariant * 30) >> 7 : (stageVariant * 20) >> 7;
            Actor.laneCosts[idx][0] = Actor.laneCosts[idx][1];
        }

        if (gameMode != 2 && gameMode != 3) Actor.resetPhysics();
        // Mode 5 gives 1, mode 3 gives 0, mode 2 gives 3, and any other mode uses selectIndex,
        // which is 7 at this point.
        medalIndex = gameMode != 5 ? (gameMode != 3 ? (gameMode != 2 ? selectIndex : 3) : 0) : 1;
        initRandomOffsets();

        idleTime = 0L;

        for (int idx = 0; idx < statCounters.length; idx++) {
            statCounters[idx] = 0;
        }
        player.posAlt = 0;
        Actor.fadeFrames = 1;

        // Mode 4 starts with 30000 credited and a target of 4096 rather than 1024. Modes 2 and 3
        // restart the player at -7168 with vertical speed and posAlt -1; mode 3 also clears
        // bonusTime, and mode 2 clears the rank and name fields.
        if (gameMode == 5) {
            bonusLives = 20;
        } else if (gameMode == 4) {
            bestScore2 = 30000;
            statCounters[13] += 30000;
            targetScore = 0x1000;
        } else if (gameMode == 3) {
            player.setSegment(0, mapWidth - 1, -7168, 0);
            player.velY = 68266;
            bonusTime = 0L;
            player.posAlt = -1;
        } else if (gameMode == 2) {
            player.setSegment(0, mapWidth - 1, -7168, 0);
            player.velY = 68266;
            lastRank = 0;
            rankCount = 0;
            nameText = "";
            nameTimer = 0;
            player.posAlt = -1;
        }

        elapsedTime = 0;
        bannerShown = false;
        bannerTimer = 0;
        flashTimer = 0;
        timerRemaining = -1;
        timerStart = -1;
        popupHead = 0;
        for (int idx = 0; idx < 1; idx++) {
            itemCounts[idx] = 0;
        }
        bonusCounter = 0;
        bonusScale = 0;
        bonusCount = 0;

        nearTop = originX;
        farTop = originY;

        markerX = 0;
        farScroll = 0;

        Actor.clearPhysics();

        cooldown = 0;
        cooling = false;

        dirtyFlags2 = 0;
        // These must follow the mode branch, because mode 4 changes targetScore: the displayed
        // values start at 4096 in that mode and at 1024 otherwise.
        displayScore = targetScore;
        displayScoreTarget = targetScore;
        displayScoreShadow = targetScore;
        barCurX = 0;
        barPrevX = 4096;
        // Seeded with the mode-derived medal index so the first place comparison starts from it.
        lastPlace = medalIndex;

        levelBase = 1024;

        baseOffset = 0;

        resetShake();

        frameTick = 0;
        zoomTimer = 0;

        cameraZ = 0;

        Actor.modeA = 0;
        Actor.modeB = 0;

        bonusEnabled = false;
        nearFinish = false;

        // Each row is dropped before the array itself is released; a null queue is left as it is.
        if (eventQueue != null) {
            for (int idx = 0; idx < eventQueue.length; idx++) {
                eventQueue[idx] = null;
            }
            eventQueue = null;
        }
    }

    /**
     * Must run before resetMenu, updateMenuInput or the submenu helpers, which all index these
     * ten-slot arrays.
     */
    private static void initArrays() {
        menuSelection = new int[10];
        dirtyFlags = new boolean[10];
        itemIds = new int[10];
        animating = true;
        statCounts = new int[5];
    }

    /**
     * Clears all ten slots, then selects entry 0 in slot 0 and makes index the root level at depth
     * 0.
     */
    private static void resetMenu(int index) {
        for (int idx = 0; idx < 10; idx++) {
            menuSelection[idx] = -1;
            dirtyFlags[idx] = false;
        }
        menuSelection[0] = 0;
        canStartLeft = false;
        menuIndex = 0;
        levelIndex = index;
        animating = true;
    }

    /**
     * Column item + 3 of the current row names the target level, and -1 there makes the item act
     * as a back action. The parent is pushed at the current depth before the depth is raised, and
     * column 0 of the target row is the state applied.
     */
    private static void enterSubmenu(int item) {
        int target;
        if ((target = SPAWN_TABLE[levelIndex][item + 3]) == -1) {
            popMenu();
            return;
        }
        int next = SPAWN_TABLE[target][0];
        itemIds[menuIndex] = levelIndex;
        applyState(next);
        levelIndex = target;
        menuIndex++;
    }

    /**
     * Does nothing at the root. Otherwise it restores the parent level, restarts the animation and
     * reapplies that row's column-0 state.
     */
    private static void popMenu() {
        if (menuIndex > 0) {
            menuIndex--;
            levelIndex = itemIds[menuIndex];
            animating = true;
            applyState(SPAWN_TABLE[levelIndex][0]);
        }
    }

    // Returns true when a confirm key is pressed on a valid selection;
    // otherwise moves the selection with the given key pairs, wrapping if asked.
    private static boolean updateMenuInput(
            int item, int count, int leftKey, int rightKey, boolean wrap) {
        // While animating, any of flags 15, 18 or 6 acts as confirm. It returns false when the
        // slot has no selection, and may start a load whose exceptions are swallowed.
        if (animating
                && (flags[15] < 0 || flags[18] < 0 || flags[6] < 0)) {
            if (menuSelection[item] < 0) return false;
            if (blockInput) {
                try {
                    if (!ResourceLoader.isReady(0)) ResourceLoader.loadId(7, 0, 1);
                } catch (Exception ignored) {
                }
            }
            return true;
        }

        // Each branch checks both codes of its pair no matter which one was passed. Codes 11/3
        // step back and clamp at 0, which also turns -1 into 0; 12/9 step forward and stop at
        // count - 1.
        if (leftKey == 11 || leftKey == 3) {
            if (flags[11] < 0 || flags[3] < 0) {
                if (menuSelection[item] <= 0) menuSelection[item] = 0;
                else if (menuSelection[item] > 0) menuSelection[item] = menuSelection[item] - 1;
                dirtyFlags[item] = true;
            }
        }

        // Codes 13/5 and 14/7 are the only pairs that honour wrap. Example with count 3: stepping
        // back from 0 goes to 2, and stepping forward from 2 goes to 0.
        if (leftKey == 13 || leftKey == 5) {
            if (flags[13] < 0 || flags[5] < 0) {
                if (menuSelection[item] == 0) {
                    if (wrap) menuSelection[item] = count - 1;
                } else menuSelection[item] = menuSelection[item] - 1;
                dirtyFlags[item] = true;
            }
        }

        if (rightKey == 12 || rightKey == 9) {
            if (flags[12] < 0 || flags[9] < 0) {
                if (menuSelection[item] != count - 1) menuSelection[item] = menuSelection[item] + 1;
                dirtyFlags[item] = true;
            }
        }

        if (rightKey == 14 || rightKey == 7) {
            if (flags[14] < 0 || flags[7] < 0) {
                if (menuSelection[item] == count - 1) {
                    if (wrap) menuSelection[item] = 0;
                } else menuSelection[item] = menuSelection[item] + 1;
                dirtyFlags[item] = true;
            }
        }

        return false;
    }

    /**
     * Clears the full 240x380 area to black, draws frames 0 and 1 of currentSprite at two fixed
     * heights, then the footer line.
     */
    private static void drawMainScreen() {
        graphics.setColor(0x000000);
        fillClippedRect(0, 0, 240, 380);
        currentSprite.frameIndex = 0;
        currentSprite.draw(graphics, 0, 120, 120, 0);
        currentSprite.draw(graphics, 1, 120, 240, 0);
        drawCopyright();
    }

    /**
     * frameTick % 60 picks the frame, and any tick past the sprite's frame count shows frame 0.
     * Example: with 10 frames, tick 45 draws frame 0.
     */
    private static void drawTicker() {
        int limit = currentMenu.frameCount(0);
        int tick = frameTick % 60;
        currentMenu.draw(graphics, 0, tick < limit ? tick : 0, 120, 0, 0);
    }

    private static void drawCopyright() {
        fonts[1].frameIndex = 1;
        drawString("\u00a9 2009 EXAMPLE STUDIO", 1, 120, 354, 17);
    }

    /**
     * Only options 0 and 1 do anything, and only when one of flags 15, 18 or 6 is active. Option 0
     * flips hasBonusB and reapplies the sound level; option 1 flips useMetric and saves. The
     * result tells the caller whether anything changed.
     */
    private static boolean toggleOption(int option) throws Exception {
        boolean changed = false;
        if (option == 0) {
            if (flags[15] < 0 || flags[18] < 0 || flags[6] < 0) {
                hasBonusB = !hasBonusB;
                applySoundLevel();
                changed = true;
            }
        } else if (option == 1) {
            if (flags[15] < 0 || flags[18] < 0 || flags[6] < 0) {
                useMetric = !useMetric;
                changed = true;
                saveProgress();
            }
        }
        return changed;
    }

    /**
     * Saves the screen context in bufferGfx; without a matching endBuffer, every later draw would
     * land in the back buffer.
     */
    private static void beginBuffer() {
        bufferGfx = graphics;
        graphics = backGfx;
    }

    private static void endBuffer() {
        graphics = bufferGfx;
        bufferGfx = null;
    }

    private static void drawBackground() {
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Each row from y1 to y2 inclusive gets a colour interpolated channel by channel, with mix
     * running from 0 to 1000. Example: rows 0 to 10 give mix 500 at row 5, the average of both
     * colours.
     */
    private static void fillGradientRect(
            int x1, int y1, int x2, int y2, int colorA, int colorB) {
        int aR = (colorA >> 16) & 255;
        int aG = (colorA >> 8) & 255;
        int aB = colorA & 255;
        int bR = (colorB >> 16) & 255;
        int bG = (colorB >> 8) & 255;
        int bB = colorB & 255;
        for (int row = y1; row <= y2; row++) {
            int mix = 1000 * (row - y1) / (y2 - y1);
            int color =
                    0xff000000
                            | ((bR * mix + aR * (1000 - mix)) / 1000) << 16
                            | ((bG * mix + aG * (1000 - mix)) / 1000) << 8
                            | (bB * mix + aB * (1000 - mix)) / 1000;
            graphics.setColor(color);
            graphics.drawLine(x1, row, x2, row);
        }
    }

    /**
     * A raised frame fades from black to the shadow colour with a black outline; a flat one fades
     * from white to grey with a grey outline. The gradient fills h rows, while drawRect spans one
     * pixel further right and down.
     */
    private static void drawFrame(int x, int y, int w, int h, boolean raised) {
        int lightColor = 0xffffff;
        int darkColor = 0x98b0b8;
        int shadow = 0x2a606a;
        if (raised) {
            fillGradientRect(x, y, x + w, y + h - 1, 0, shadow);
            graphics.setColor(0);
        } else {
            int gradientTop = lightColor;
            int gradientBottom = darkColor;
            fillGradientRect(x, y, x + w, y + h - 1, gradientTop, gradientBottom);
            graphics.setColor(gradientBottom);
        }
        graphics.drawRect(x, y, w, h);
    }

    /**
     * Column 2 of the ENEMY_TYPES row picks the sprite. The frame is loaded if the cache, the
     * frame entry or its slot 0 is missing, and the result reports whether a load was started.
     */
    private static boolean ensureSpriteFrame(int idx, int frame) {
        boolean created = false;
        Sprite sprite;
        if ((sprite = sprites[ENEMY_TYPES[idx][2]]).frameCache == null
                || sprite.frameCache[frame] == null
                || sprite.frameCache[frame][0] == null) {
            sprite.load(frame, 0, 0, -1);
            created = true;
        }
        return created;
    }

    /**
     * Only slot 0 of each frame entry is cleared and the outer arrays are kept, so
     * ensureSpriteFrame sees the gap and reloads on the next request.
     */
    private static void releaseSpriteFrames(int idx) {
        Sprite sprite;
        if ((sprite = sprites[ENEMY_TYPES[idx][2]]).frameCache == null) return;
        for (int frame = 0; frame <= colorPalettes[idx].length; frame++) {
            if (sprite.frameCache[frame] != null) {
                sprite.frameCache[frame][0] = null;
            }
        }
    }

    /**
     * The static layer is rebuilt only when the slot is dirty or busy is set. A confirm or busy
     * also resets the selection to entry 0 and clears both start flags.
     */
    private static boolean updateSelectionItem(int item) {
        if (dirtyFlags[item] || busy) {
            if (confirmPressed || busy) {
                menuSelection[item] = 0;
                canStartLeft = false;
                canStartRight = false;
            }
            redrawPending = false;
            dirtyFlags[item] = false;
            beginBuffer();
            clipTo(0, 0, 240, 380);
            drawMainScreen();
            graphics.setColor(0);
            graphics.fillRect(0, 77, 240, 180);
            // Text 242 is shown on screen 34, and text 5 on every other screen.
            String label = wrapText(ResourceLoader.readText(screenId == 34 ? 242 : 5), 3, 220);
            fonts[3].frameIndex = 0;
            measureText(label, 3, 120, 87, 17);
            endBuffer();
            clipTo(0, 0, 240, 380);
            dirtyFlags[item] = false;
        }
        // Every call blits the cached layer, then draws the two buttons at y 147 and 197. Each
        // button gets an id of screenId * 1000 + index, and the selected one uses font frame 1.
        drawBackground();
        for (int idx = 0; idx < 2; idx++) {
            drawButtonBox(147 + 50 * idx, 50, menuSelection[item] == idx, screenId * 1000 + idx);
            Sprite target;
            int frame;
            if (menuSelection[item] == idx) {
                target = fonts[0];
                frame = 1;
            } else {
                target = fonts[0];
                frame = 0;
            }
            target.frameIndex = frame;
            drawLocalizedText(idx == 1 ? 14 : 13, 0, 120, 147 + 50 * idx, 3);
        }
        drawTicker();
        // Flag 19 ends the prompt at once and leaves the slot unselected.
        if (flags[19] < 0) {
            menuSelection[item] = -1;
            return true;
        }
        // With codes 11 and 12 only the clamping branches run, so the wrap argument has no effect
        // here.
        return updateMenuInput(item, 2, 11, 12, true);
    }

    private static void loadCurrentTrack() throws Exception {
        // A negative track slot falls back to sprite 31. An already loaded sprite is reused;
        // otherwise the sprite is loaded and its frame 0 fetched.
        int id = gameState[4] >= 0 ? GameData.levelTable[gameState[4]][1] : 31;
        if (sprites != null && sprites[id] != null) {
            overlaySprite = sprites[id];
            return;
        }
        overlaySprite = loadSprite(id, false, 0, -1);
        overlaySprite.load(0, 0, -1, -1);
    }

    private static void drawTrackPreview() {
        clipTo(0, 0, 240, 380);
        graphics.setColor(0xdee3f1);
        fillClippedRect(0, 0, 240, 380);
        Sprite preview;
        if (overlaySprite != null) {
            overlaySprite.frameIndex = 0;
            preview = overlaySprite;
        } else {
            // When no overlay is loaded, a negative slot falls back to level row 1, unlike
            // loadCurrentTrack, which falls back to sprite 31.
            byte slot = gameState[4] < 0 ? (byte) 1 : gameState[4];
            int id = GameData.levelTable[slot][1];
            sprites[id].frameIndex = 0;
            preview = sprites[id];
        }
        preview.draw(graphics, 0, 0, 330, 0);
        fonts[0].frameIndex = 0;
        if (logoBytes != null) measureUtf8Text(logoBytes, 0, 120, 170, 3);
        drawHeaderBar(120, 50);
        fonts[2].frameIndex = 1;
    }

    /**
     * Shifting x left by 90 centres the 180-pixel bar on the given x, with a one-pixel outline
     * around its two-pixel fill. The saveData text is drawn just above the bar.
     */
    private static void drawHeaderBar(int x, int y) {
        x -= 90;
        y--;
        graphics.setColor(0x000000);
        graphics.drawRect(x - 1, y - 1, 181, 3);
        graphics.setColor(0x484848);
        fillClippedRect(x, y, 180, 2);
        fonts[0].frameIndex = 0;
        drawUtf8Text(saveData, 0, 120, y - 1 - 2, 33);
    }

    /**
     * Uses the same geometry as drawHeaderBar, and the filled width is value * 180 / max. Example:
     * 50 of 200 fills 45 pixels; zero or negative values draw nothing.
     */
    private static void drawProgressBar(int x, int y, int value, int max) {
        x -= 90;
        y--;
        if (value > 0) {
            graphics.setColor(0xff8a31);
            fillClippedRect(x, y, value * 180 / max, 2);
        }
    }

    private static void loadLogo() {
        // Cleared first, so drawTrackPreview skips the logo until the new bytes are assigned.
        logoBytes = null;
        fonts[1].frameIndex = 1;
        logoBytes = wrapBytes(ResourceLoader.readBytes(ResourceLoader.loadId(264, 271)), 2, 170);
    }

    private static void enableMenuA() {
        // Unlike toggleOption, this sets the option without saving it.
        useMetric = true;
    }

    private static void drawResultScreen(
            Graphics g,
            String text1,
            int text2,
            int image,
            int height,
            String text3,
            String text4,
            boolean held,
            boolean armada) throws Exception {
        // A non-negative image index is drawn twice, at the bottom and at the top of the screen.
        if (image >= 0) {
            sprites[33].draw(graphics, image, 120, 320, 2);
            sprites[33].draw(graphics, image, 120, 0, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 34, 240, height - 34);
        graphics.setColor(0x183038);
        graphics.fillTriangle(0, 34, 0, height, 240, height);
        sprites[33].draw(graphics, 3, 120, height, 0);
        sprites[33].draw(graphics, 1, 120, 0, 0);

        fonts[2].frameIndex = 0;
        drawString(text1, 2, 140, 18, 3);

        if (text2 >= 0) {
            sprites[33].draw(graphics, text2, 17, 21, 0);
        }

        if (held) {
            sprites[33].draw(graphics, 0, 25, height - 3, 0);
        }

        // Tick marks go to the g parameter, while everything else on this screen draws through the
        // static graphics field.
        if (armada) {
            sprites[33].draw(graphics, 2, 120, 364, 0);
            // tier is capped at 29 and must be at least 1 for tier - 1 to index. limit is how far
            // checksum has moved between the two thresholds, scaled to 240 pixels. Example:
            // thresholds 1000 and 2000 with checksum 1500 give 120.
            int tier = (levelIndex2 < 30 ? levelIndex2 : 29);
            int limit =
                    240 * (checksum - levelThresholds[tier - 1])
                            / (levelThresholds[tier] - levelThresholds[tier - 1]);
            graphics.setColor(7639706);
            graphics.fillRect(0, 340, 240, 5);
            graphics.setColor(0);
            graphics.fillRect(1, 341, 238, 3);
            graphics.setColor(6610664);
            graphics.fillRect(1, 341, barPosition - 2, 3);
            // The moving marker shows only while the bar is still below limit and the timer runs.
            if (barPosition < limit && timerRunning) {
                int frames = sprites[33].frameCount(0);
                sprites[33].draw(graphics, 0, frameTick % frames, barPosition, 341, 0);
            }
            for (int x = 1; x < 6; x++) {
                g.setColor(7639706);
                g.fillRect(x * 40, 341, 1, 3);
            }
            fonts[2].frameIndex = 1;
            drawString(formatMoney(coins), 2, 10, 349, 20);
            fonts[1].frameIndex = 0;
            drawString(ResourceLoader.readText(192), 1, 155, 350, 20);
            drawString(String.valueOf(levelIndex2), 2, 230, 349, 24);
        }
        drawFrame(0, 363, 240, 17, true);
        showTitles(text3, text4);
    }

    // Returns 0 while no choice is made, otherwise the chosen button (1 or 2).
    private static int drawChoiceMenu(
            String gameDirector, int pendingFlag, int top, int width, int height) {
        graphics.setColor(0xffffff);
        // The shift binds after the subtraction, so the box starts at (240 - width) / 2. Example:
        // width 200 starts at x 20.
        graphics.fillRect(240 - width >> 1, top, width, height);
        graphics.setColor(0);
        graphics.fillRect((240 - width >> 1) + 1, top + 1, width - 2, height - 2);
        fonts[1].frameIndex = 1;
        measureText(gameDirector, 1, 120, top + 10, 17);

        // Buttons are 80x19 at x 80, and each box starts 7 pixels above its text row. The second
        // row sits 19 pixels lower, and a pointer over a box selects it.
        int rowY = top + height - 38;
        int rowY2 = 0, rowY1 = 0;
        if (pointerDown) {
            pointerX = dragX;
            pointerY = dragY;
        }

        System.out.println("pointerPosY: " + pointerY);
        System.out.println("pointerPosX: " + pointerX);

        if (pendingFlag == 0) {
            rowY += 0;
            rowY1 = rowY - 2;
            if (pointerInRect(80, rowY1 - 5, 80, 19)) {
                dialogState = 1;
            }
            if (dialogState == 1) {
                fonts[1].frameIndex = 1;
                drawFrame(80, rowY1 - 5, 80, 19, true);
            } else {
                fonts[1].frameIndex = 0;
                drawFrame(80, rowY1 - 5, 80, 19, false);
            }
            drawLocalizedText(14, 1, 120, rowY, 17);
            rowY += 19;
            rowY2 = rowY - 2;
            if (pointerInRect(80, rowY2 - 5, 80, 19)) {
                dialogState = 2;
            }
            if (dialogState == 2) {
                fonts[1].frameIndex = 1;
                drawFrame(80, rowY2 - 5, 80, 19, true);
            } else {
                fonts[1].frameIndex = 0;
                drawFrame(80, rowY2 - 5, 80, 19, false);
            }
            drawLocalizedText(13, 1, 120, rowY, 17);
        } else if (pendingFlag == 1) {
            rowY += 0;
            rowY1 = rowY2 = rowY - 2;
            if (pointerInRect(80, rowY2 - 5, 80, 19)) {
                fonts[1].frameIndex = 1;
                drawFrame(80, rowY2 - 5, 80, 19, true);
            } else {
                fonts[1].frameIndex = 0;
                drawFrame(80, rowY2 - 5, 80, 19, false);
            }
            drawLocalizedText(0, 1, 120, rowY, 17);
        }
        drawFrame(0, 363, 240, 17, true);
        // Flag 19 or a tap on the second box returns 2. Without a confirm or a tap on the first
        // box, navigation flips dialogState between 1 and 2 and returns 0. In the key test, &&
        // binds before ||, so codes 12/9 flip the state in either form.
        if (flags[19] >= 0 && !tappedInRect(80, rowY2 - 5, 80, 19)) {
            if (flags[15] >= 0 && flags[18] >= 0 && flags[6] >= 0
                    && !tappedInRect(80, rowY1 - 5, 80, 19)) {
                if (pendingFlag == 0 && (flags[11] < 0 || flags[3] < 0) || flags[12] < 0 || flags[9] < 0) {
                    dialogState = 3 - dialogState;
                }
                return 0;
            }
            if (tappedInRect(80, rowY1 - 5, 80, 19)) {
                dialogState = 1;
            }
            // The pause is cleared on each non-zero return; the single-button form always answers
            // 2.
            paused = false;
            if (pendingFlag == 1) {
                return 2;
            }
            return dialogState;
        }
        paused = false;
        return 2;
    }

    private static void logSoftkeys() {
        // Redraws the saved pair of titles in the saved colour, then prints both.
        showTitles(titleText, subtitleText2, messageColor);
        System.out.println(
                "last_sk_ok=" + subtitleText2 + "   last_sk_cancel=" + titleText);
    }

    /**
     * Uses colour 0 when none is given.
     */
    private static void showTitles(String text1, String text2) {
        showTitles(text1, text2, 0);
    }
}
