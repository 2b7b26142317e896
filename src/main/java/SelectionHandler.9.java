/*
 * Runs the menus, dialogs and per-race setup of a canvas-based game, with all state held in shared
 * static fields. A menu node table drives navigation, and a history stack lets the player step
 * back. Option screens read polled key states into per-slot selections and repaint only slots
 * marked dirty. Static screen parts are painted once into a back buffer between beginOffscreenDraw
 * and endOffscreenDraw, then blitted every frame under the live widgets. setupLevelData resets the
 * camera, player, opponents and mode-specific values before a race, and the remaining helpers draw
 * panels, soft-key prompts, bars and icons through ScaledGraphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas implements Runnable {

    /**
     * Indexed by type; column 2 holds the index into sprites used by ensureSpriteLoaded and
     * clearSpriteFrames.
     */
    static final int[][] spriteInfo;
    static final int[] keyCodes;
    static boolean paused;
    /**
     * Current choice of drawTextBox: 1 selects the upper option and 2 the lower, and 3 - value
     * flips between them.
     */
    static int frameCounter2;
    static ScaledGraphics renderer;
    static long frameStart;
    static long elapsedTime;
    /**
     * Polled key table: a negative entry means the key is down. 15, 18 and 6 act as confirm, 19 as
     * back, 11/3/13/5 as up and 12/9/14/7 as down.
     */
    static byte[] keyStates;
    static boolean paused2;
    static int frameCounter;
    public static ScaledGraphics mainRenderer;
    static int gameState;
    static int previousState;
    static int currentLevel;
    static int menuIndex;
    static byte currentPage;
    static boolean needsRedraw;
    static boolean active;
    static boolean isLeftHeld;
    static boolean isRightHeld;
    static boolean exitPending;
    static int frameDelta;
    /**
     * Graphics of the back buffer; beginOffscreenDraw points ScaledGraphics at it.
     */
    static Graphics backupGraphics;
    static Image backBuffer;
    /**
     * Holds the on-screen Graphics while drawing goes to the back buffer. It is non-null only
     * between beginOffscreenDraw and endOffscreenDraw.
     */
    static Graphics gfx;
    static Button cursorSprite;
    static Button menuForeground;
    static byte[] barLabel;
    /**
     * Selected row per menu slot, ten slots. -1 in slots 0 and 1 (or slot 2 in state 22) makes
     * showPromptStyled hide the second soft-key label.
     */
    static int[] menuSelection;
    static boolean selectEnabled;
    static boolean soundOn;
    /**
     * Per-slot repaint flag; drawOptionMenu rebuilds its back buffer only while the flag or
     * needsRedraw is set.
     */
    static boolean[] dirty2;
    /**
     * Stack of menu nodes left by gotoNextNode; menuDepth is the count in use, capped by the
     * ten-entry array.
     */
    static int[] menuHistory;
    static int menuDepth;
    static int currentMenu; // Current node in the menu table
    static byte[] config;
    static int gameMode;
    static boolean raceStarted;
    static boolean finished;
    static int[] raceStats;
    static int animTimer;
    static int[][] itemNames;
    static int[] upgradeLevels;
    static int[][] itemLists;
    static short[][] animationFrames;
    static boolean boardReset;
    static boolean settingToggle;
    static int rankLevel;
    static int[] slotValues;
    static int totalScore;
    static int comboCount2;
    static int bestScore;
    static int boostScale;
    static int speedRatio;
    static int cooldown;
    static int effectId;
    static long elapsedMillis;
    static int accelStep;
    static int targetScale;
    static int minScale;
    static int maxScale;
    static int scaleVelocity;
    static int gripFactor;
    static int opponentCount;
    static int baseAngle;
    static int boostTimer;
    static boolean boostActive;
    static Button[] sprites;
    static int animStep;
    static int animSprite;
    static int animFrames;
    static int animDelay;
    static int[] splitTimes;
    static int comboBonus;
    static int comboTimer;
    static int bonusCount2;
    static Button[] buttons;
    static int activeSlot;
    static int brakeTimer;
    static boolean braking;
    static byte[] tipText;
    static Button currentSprite;
    static int focalLength;
    static int cameraHeight;
    static int cameraOffset;
    static int cameraShift;
    static int cameraAngle2;
    static int cameraSegment;
    static int cameraTrackPos;
    static int cameraAngle3;
    static int bonusTimer;
    static int cameraY;
    static int cameraSwayX;
    static int cameraSwayY;
    static int cameraBlend;
    static int horizonY;
    static int scrollX;
    static int baseX;
    static int currentX;
    static int scrollY;
    static int baseY;
    static int currentY;
    static int cameraRadius;
    static int trackLength;
    static int activeCount;
    static boolean trafficEnabled;
    static int difficulty;
    static Sprite player;
    static Sprite boss;
    static boolean trafficActive;
    static int cameraLag;
    static Sprite bonusSprite;
    static Sprite cameraRig;
    static Sprite cannon;
    static Sprite platformSprite;
    static Sprite[] rivals;
    static int rivalCount;
    static int modeTimer;
    static int challengeTimer;
    static int bombCount;
    static String message;
    static int messageTimer;
    static long bonusAccum;
    static int goalProgress;
    static int secondaryProgress;
    static int ammoCount;
    static boolean compactLayout;
    static int timeLimit;
    static boolean bossActive;
    static int frameCount;
    static boolean finishFlag;
    public static boolean hideSecondPrompt;
    private static String primaryMessage;
    private static String message2;
    private static int messageStyle;
    static int[] nextStages;
    static int selectedStage;
    static final int[] rankThresholds;
    static int[][] cachedLevelData;
    static int experience;
    /**
     * Width in pixels of the drawn experience fill in drawDialog, compared against the target fill
     * each frame.
     */
    static int barY;
    static boolean barAnimating;
    public static boolean musicOn;
    public static boolean sfxOn;
    public static boolean secondArrowHeld;
    public static boolean firstArrowHeld;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;

    /**
     * Every field a race reads is reset here, so a second race starts clean. Modes 2 and 3 keep
     * the boss, cannon, bonus and platform sprites as they are, skip spawnOpponents and start the
     * player at a different place with a fixed top speed.
     */
    private static void setupLevelData() throws Exception {
        selectedStage = nextStages[0];
        if (selectedStage >= 140) {
            BitReader.randomInt(0, 100);
        }
        resetEffects();
        focalLength = 128;
        cameraHeight = 1220;
        cameraRadius = 0;
        raceStarted = false;
        finished = false;
        for (int i = 0; i < 2; i++) {
            rivals[i].active = false;
        }

        if (gameMode != 2 && gameMode != 3) {
            boss.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            cannon.active = false;
        }
        if (gameMode != 2 && gameMode != 3) {
            bonusSprite.active = false;
        }

        cameraRig.active = false;

        if (gameMode != 2 && gameMode != 3) {
            platformSprite.active = false;
        }

        player.place(0, trackLength - 1, 1023, 0);
        player.speed = 0;
        player.steer = 0;
        player.active = true;
        Sprite.eventCount = 0;
        Sprite.eventTarget = -1;
        cameraShift = 0;
        cameraAngle2 = 0;
        cameraSegment = player.trackIndex;
        cameraTrackPos = player.trackOffset - 640;
        cameraAngle3 = player.lateralPos;
        bonusTimer = 0;
        cameraSwayX = 0;
        cameraSwayY = 0;

        // The camera starts behind the player, wrapping to the previous segment
        if (cameraTrackPos < 0) {
            cameraTrackPos += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += trackLength;
            }
        }

        scrollX = 0;
        scrollY = 0;
        horizonY = 190;
        comboCount2 = 0;
        Sprite.scaleFactor = 4096;
        Sprite.depthFactor = 4096;
        // Speed upgrade in 4096 fixed point: base 100 with upgradeLevels[4] = 2048 gives 100 + 50
        // = 150, so speedRatio = 100 * 4096 / 150 = 2730.
        short baseSpeed = animationFrames[config[0]][3];
        int boostedSpeed = baseSpeed + (baseSpeed * upgradeLevels[4] >> 12);
        speedRatio = baseSpeed * 4096 / boostedSpeed;
        boostScale = 1024;
        bestScore = 0;
        goalProgress = 0;
        secondaryProgress = 0;
        ammoCount = 0;
        compactLayout = false;
        cameraAngle3 = player.lateralPos;
        activeSlot = 0;
        effectId = -1;
        cooldown = 0;

        trafficActive = trafficEnabled;
        cameraLag = 16384;
        activeCount = 7;

        // The first three opponents are faster than the rest
        for (int i = 0; i < 7; i++) {
            // The multiply runs before the shift, so a difficulty of 128 gives 30 for the first
            // three and 20 for the rest; both columns start equal.
            Sprite.opponentSpeeds[i][1] = (i < 3 ? 30 : 20) * difficulty >> 7;
            Sprite.opponentSpeeds[i][0] = Sprite.opponentSpeeds[i][1];
        }

        if (gameMode != 2 && gameMode != 3) {
            Sprite.spawnOpponents();
        }
        // Mode 5 races one rival, mode 3 none, mode 2 three, and every other mode uses all seven
        // opponents.
        rivalCount = gameMode == 5 ? 1 : (gameMode == 3 ? 0 : gameMode == 2 ? 3 : activeCount);
        initRandomOffsets();
        elapsedMillis = 0;
        for (int i = 0; i < raceStats.length; i++) {
            raceStats[i] = 0;
        }
        player.lapIndex = 0;
        Sprite.phase = 1;

        if (gameMode == 5) {
            timeLimit = 20;
        } else if (gameMode == 4) {

            // The 30000 start value is also credited to raceStats[13], which was just zeroed.
            // boostScale is raised here, before targetScale, maxScale and minScale copy it further
            // down.
            bestScore = 30000;
            raceStats[13] += bestScore;
            boostScale = 4096;

        } else if (gameMode == 3) {

            player.place(0, trackLength - 1, -7168, 0);
            player.topSpeed = 68266;
            bonusAccum = 0;
            player.lapIndex = -1;

        } else if (gameMode == 2) {

            player.place(0, trackLength - 1, -7168, 0);
            player.topSpeed = 68266;
            challengeTimer = 0;
            bombCount = 0;
            message = "";
            messageTimer = 0;
            player.lapIndex = -1;

        }

        modeTimer = 0;
        boostActive = false;
        boostTimer = 0;
        animStep = 0;
        animFrames = -1;
        animSprite = -1;
        animDelay = 0;

        for (int i = 0; i < 1; i++) {
            splitTimes[i] = 0;
        }

        comboBonus = 0;
        comboTimer = 0;
        bonusCount2 = 0;
        currentX = baseX;
        currentY = baseY;
        scrollX = 0;
        scrollY = 0;
        Sprite.resetTraffic();
        brakeTimer = 0;
        braking = false;
        accelStep = 0;
        targetScale = boostScale;
        maxScale = boostScale;
        minScale = boostScale;
        scaleVelocity = 0;
        gripFactor = 4096;
        opponentCount = rivalCount;
        baseAngle = 1024;
        cameraOffset = 0;
        resetShake();
        frameCount = 0;
        cameraBlend = 0;
        cameraY = 0;
        Sprite.effectTimer = 0;
        Sprite.effectCount = 0;
        bossActive = false;
        finishFlag = false;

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
        menuHistory = new int[10];
        selectEnabled = true;
        slotValues = new int[5];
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
        selectEnabled = true;
    }

    /**
     * Column 3 + option of the current node's row names the next node, and -1 there means go back.
     * Column 0 of the next node's row is the state to enter. The current node is pushed before the
     * switch so popMenuStack can return to it.
     */
    private static void gotoNextNode(int option) {
        int next;
        if ((next = stageTable2[currentMenu][3 + option]) != -1) {
            int target = stageTable2[next][0];
            menuHistory[menuDepth] = currentMenu;
            enterState(target);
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
            currentMenu = menuHistory[menuDepth];
            selectEnabled = true;
            enterState(stageTable2[currentMenu][0]);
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
        if (selectEnabled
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
        cursorSprite.drawFrame(renderer, 0, 120, 120, 0);
        drawCopyright(false);
    }

    private static void drawTimerIcon() {
        int frameTotal = menuForeground.getFrameCount(0);
        // Cycles over 60 ticks; ticks past the animation length show frame 0. Example: a 10-frame
        // animation plays once, then holds frame 0 for 50 ticks.
        int frame = frameCount % 60;
        menuForeground.drawAnimFrame(renderer, 0, (frame < frameTotal ? frame : 0), 120, 0, 0);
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
                settingToggle = !settingToggle;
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
        gfx = ScaledGraphics.graphics;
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
        ScaledGraphics.graphics = gfx;
        gfx = null;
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

        sprite = sprites[spriteInfo[type][2]];
        if (sprite.frameCache == null
                || sprite.frameCache[index] == null
                || sprite.frameCache[index][0] == null) {
            sprite.loadFrames(index, 0, 0, -1);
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

        sprite = sprites[spriteInfo[type][2]];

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
            if (isRightHeld || isLeftHeld) {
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
            currentSprite = createSprite(type, false, 0, -1);
            currentSprite.loadFrames(0, 0, -1, -1);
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
            currentSprite.drawFrame(renderer, 0, 0, 270, 0);
        } else {
            byte type = config[4] < 0 ? (byte) 1 : config[4];
            int index;
            index = GameTables.stageRewards[type][1];
            sprites[index].palette = 0;
            sprites[index].drawFrame(renderer, 0, 0, 270, 0);
        }
        buttons[0].palette = 0;

        // Draw the subtitle if exists
        if (tipText != null) {
            measureText(tipText, 0, 120, 140, 3);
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
        showText(barLabel, 0, 120, y - 1 - 2, 33);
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
        tipText = null;
        buttons[1].palette = 1;
        // Picks a random text id from randomInt(261, 268) and wraps it to 170 pixels in font 2.
        tipText = wrapBytes(BitReader.loadText(BitReader.randomInt(261, 268)), 2, 170);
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
            sprites[33].drawFrame(renderer, background, 120, 320, 2);
            sprites[33].drawFrame(renderer, background, 120, 0, 0);
        }

        ScaledGraphics.setColor(0);
        ScaledGraphics.fillRect(0, 34, 240, bottomY - 34);
        ScaledGraphics.setColor(1585208);
        ScaledGraphics.fillTriangle(0, 34, 0, bottomY, 240, bottomY);
        sprites[33].drawFrame(renderer, 3, 120, bottomY, 0);
        sprites[33].drawFrame(renderer, 1, 120, 0, 0);

        // Draw the title
        buttons[2].palette = 0;
        drawStringAt(title, 2, 140, 18, 3);

        if (icon >= 0) {
            sprites[33].drawFrame(renderer, icon, 17, 21, 0);
        }
        if (p1) {
            sprites[33].drawFrame(renderer, 0, 25, bottomY - 3, 0);
        }
        // Experience bar towards the next rank
        if (n1) {
            sprites[33].drawFrame(renderer, 2, 120, 304, 0);
            // The rank is clamped to 29 so that rankThresholds[rank] stays a next threshold;
            // rankLevel must be at least 1 for the rank - 1 index.
            int rank = rankLevel < 30 ? rankLevel : 29;
            // Target fill width across 240 pixels: thresholds 100 and 300 with experience 200 give
            // 120.
            int n = 240 * (experience - rankThresholds[rank - 1])
                    / (rankThresholds[rank] - rankThresholds[rank - 1]);

            ScaledGraphics.setColor(7639706);
            ScaledGraphics.fillRect(0, 280, 240, 5);
            ScaledGraphics.setColor(0);
            ScaledGraphics.fillRect(1, 281, 238, 3);
            ScaledGraphics.setColor(6610664);
            ScaledGraphics.fillRect(1, 281, barY - 2, 3);
            // The moving sparkle shows only while the drawn fill barY is still short of the target
            // and animation is on.
            if (barY < n && barAnimating) {
                int frame = sprites[33].getFrameCount(0);
                sprites[33].drawAnimFrame(renderer, 0, frameCount % frame, barY, 281, 0);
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

            drawStringAt(String.valueOf(rankLevel), 2, 230, 289, 24);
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
        sprites[47].drawFrame(renderer, 7, 55, cursorY, 0);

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
        showPromptStyled(primaryMessage, message2, messageStyle);
    }

    /**
     * Negative ids mean no label. A second id of exactly 1 sets hideSecondPrompt, so that label is
     * never drawn. Errors while fetching strings are ignored and nothing is drawn.
     */
    private static void showMessage(int firstId, int secondId, int style) {
        try {
            hideSecondPrompt = secondId == 1;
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
        messageStyle = style;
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
            drawPanel(178, 303, 62, 17, rightSoftPressed);
            sprites[47].drawFrame(renderer, 4, 240, 320, 0);
            // Draw the message
            drawStringAt(first, 0, 222, 317, 40);
        }
        if (second != null && second.length() != 0 && !hideSecondPrompt) {
            // Draw the message background
            drawPanel(0, 303, 62, 17, leftSoftPressed);
            sprites[47].drawFrame(renderer, 5, 0, 320, 0);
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
                frame = !firstArrowHeld ? (frameCounter % 8 < 4 ? 0 : 1) : 13;
            } else {
                frame = !secondArrowHeld ? (frameCounter % 8 < 4 ? 2
                        : 3) : 14;
            }
        }
        sprites[47].drawFrame(renderer, frame, aX, aY - 5, 0);
    }

    /**
     * Frame 12 when music is on, frame 10 when off, from the shared icon sheet sprites[47].
     */
    private static void drawMusicIcon(int iX, int iY) {
        if (musicOn) {
            sprites[47].drawFrame(renderer, 12, iX, iY, 0);
        } else {
            sprites[47].drawFrame(renderer, 10, iX, iY, 0);
        }
    }

    /**
     * Frame 11 when effects are on, frame 9 when off, from the same icon sheet.
     */
    private static void drawSfxIcon(int iX, int iY) {
        if (sfxOn) {
            sprites[47].drawFrame(renderer, 11, iX, iY, 0);
        } else {
            sprites[47].drawFrame(renderer, 9, iX, iY, 0);
        }
    }

}
