/*
 * Draws a seven-entry options menu with two toggle entries, keeps experience, rank, score totals
 * and the unlock state of rank rewards, gear and upgrades, and turns pointer presses, drags and
 * releases into synthetic key presses. Progress flows through advanceProgress, which adds an
 * experience reward and then runs checkCellUnlocks, updateRank, which recomputes rank and the
 * progress bar and then runs checkProgressUnlocks, and updateBonusStep, which adds score and then
 * runs checkTileUnlocks. Every unlock stores a value in one of the screenEventContext lists
 * through recordEvent. Pointer callbacks write coordinates into static fields that pointerInRect
 * and releaseInRect read later, and handleCommand maps command ids to menuSelection changes or key
 * presses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu drawing, progress and unlock bookkeeping, pointer input and command dispatch.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Four id lists from which handleCommand command 101 picks one by Device layout to bound
     * scrolling; KEYS_A has seven entries, and the other three insert one extra id as their third
     * entry, giving eight.
     */
    static final int[] KEYS_A = {169, 170, 171, 190, 172, 173, 174};
    static final int[] ITEMS_B = {169, 170, 175, 171, 190, 172, 173, 174};
    static final int[] ITEMS_C = {169, 170, 176, 171, 190, 172, 173, 174};
    static final int[] ITEM_IDS = {169, 170, 177, 171, 190, 172, 173, 174};
    /**
     * Text ids for the seven menu entries, indexed by entry number in drawMenuItem; the length
     * also tells updateMenuInput how many entries exist.
     */
    static final int[] OPTION_TEXTS = {4, 8, 12, 7, 5, 9, 10};
    /**
     * Ascending score thresholds read by findScoreIndex, 31 entries, so the index it returns runs
     * from 0 to 30.
     */
    static final int[] SCORE_STEPS = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    static final int[][] ITEM_TABLE;
    static final int CONFIG_VALUE;
    static Graphics graphics;
    static byte[] flags;
    static long timestamp;
    static int frameCounter;
    static int tickCount;
    static long lastTickTime;
    public static boolean finished;
    static int screenId;
    static boolean redrawPending;
    static boolean busy;
    static boolean confirmPressed;
    static boolean dirty;
    /**
     * Index 0 holds the highlighted entry, index 1 the entry from the previous frame, and
     * handleCommand also writes index 2.
     */
    static int[] menuSelection;
    static boolean selectionMade;
    static boolean[] dirtyFlags;
    static byte[] gameSettings;
    static int levelTimer;
    static int[] valueTable;
    static boolean loaded;
    static boolean paused;
    static int[] counters;
    static String message;
    static String title;
    static int offsetX;
    static int offsetY;
    static int cursorX;
    static int cursorY;
    static boolean scrolling;
    static int scrollPos;
    static int[] positionsX;
    static int[] positionsY;
    static byte[][][] upgradeInfo;
    static int listTop;
    static int listCount;
    static int[][][] gearInfo;
    static boolean effectsOn;
    static boolean soundOn;
    static int rank;
    static int unlockPoints;
    static int totalScore;
    static int bonusScore;
    static int rankTier;
    static boolean rankUp;
    static boolean rankIncreased;
    static int runScore;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static Actor leader;
    static boolean followPending;
    static Actor follower;
    static int levelPick;
    static int followDistance;
    static boolean bonusActive;
    private static boolean choseMode;
    private static boolean choseRetry;
    private static boolean choseQuit;
    static final int[] RANK_XP;
    static final int[] TIER_RANKS;
    static final int[][] XP_REWARDS;
    static final int[][] SCORE_REWARDS;
    static final int[][] CHALLENGE_REWARDS;
    static final int[][] BONUS_REWARDS;
    static final int[][] GEAR_XP;
    /**
     * For gearStates, itemStates, rankRewardStates and upgradeStates, 0 means still locked and an
     * unlock writes 1; resetTables presets some upgrade entries to 2, which the unlock checks then
     * skip.
     */
    static byte[][] gearStates;
    static byte[] itemStates;
    static byte[] rankRewardStates;
    static byte[][] upgradeStates;
    /**
     * Five lists, created on first use by recordEvent, in which -1 marks a free slot.
     */
    static int[][] screenEventContext;
    static int experience;
    static int xpGain;
    static int barXp;
    static int barWidth;
    static int[][] roundRewards;
    public static int lastKeyCode;
    public static int pointerX;
    public static int pointerY;
    public static int releaseX;
    public static int hoverIndex;
    static int dragX;
    static int dragY;
    static boolean pointerDown;
    static boolean keyHeld;
    public static int cooldown2;
    public static int lastActionTick;
    static boolean flipped;
    public static boolean canStartLeft;
    public static boolean canStartRight;
    public static boolean button3Hover;
    public static boolean button4Hover;
    public static boolean button5Hover;
    public static boolean button6Hover;
    public static boolean hasSubCode;
    public static int defaultSelection;

    /**
     * Runs the options menu once per frame: it redraws when asked, lets the two toggle entries
     * decide on the next redraw, then reads input and switches screen for the confirmed entry.
     */
    private static void updateMenu() throws Exception {
        if (redrawPending) {
            // A redraw request that comes while busy, confirmPressed or dirty is set also resets
            // the highlight to entry 0.
            if (busy || confirmPressed || dirty) {
                menuSelection[1] = 0;
                menuSelection[0] = 0;
            }

            dirtyFlags[0] = true;
            canStartLeft = false;
            canStartRight = false;
        }

        // A redraw happens on an explicit request, on a dirty menu, or every frame while busy is
        // set.
        if (redrawPending || dirtyFlags[0] || busy) {
            if (busy || confirmPressed) {
                renderFrame();
                paintScreen();
            }

            clipTo(0, 0, 240, 380);

            fonts[0].frame = 1;

            // The dialog's returned y is the layout anchor: if it is 100, the title sits at 95 and
            // the seven entries at 133, 171 and so on in 38-pixel steps.
            int k = drawDialog(7, 0, -1, -1);

            k -= 5;

            fonts[3].frame = 0;

            drawLocalizedText(3, 3, 120, k, 3);

            k += 38;

            for (int item = 0; item < 7; item++) {
                drawMenuItem(k, item);

                k += 38;
            }

            redrawPending = false;
            dirtyFlags[0] = false;
        }

        // While entry 2 or 3 is highlighted, the result of toggleSetting for setting 0 or 1
        // decides whether the menu is drawn again on the next frame.
        if (menuSelection[0] == 2) {
            dirtyFlags[0] = toggleSetting(0);
        } else if (menuSelection[0] == 3) {
            dirtyFlags[0] = toggleSetting(1);
        }

        // Any highlight other than entry 0 counts as a selection.
        selectionMade = menuSelection[0] != 0;

        menuSelection[1] = menuSelection[0];

        // The three choice flags are cleared first so that only the flag set below stays true;
        // entries 1, 5 and 6 all open screen 44 and differ only by that flag.
        if (updateMenuInput(0, OPTION_TEXTS.length, 11, 12, true)) {
            choseQuit = false;

            choseRetry = false;

            choseMode = false;

            switch (menuSelection[0]) {
                case 0:
                    selectionMade = true;
                    switchScreen(42);
                    break;
                case 1:
                    choseQuit = true;
                    switchScreen(44);
                    break;
                case 2:
                case 3:
                    // The two toggle entries change no screen, they only mark dirtyFlags[1].
                    dirtyFlags[1] = true;
                    break;
                case 4:
                    switchScreen(46);
                    break;
                case 5:
                    choseMode = true;
                    switchScreen(44);
                    break;
                case 6:
                    choseRetry = true;
                    switchScreen(44);
                    break;
                default:
                    break;
            }
        }

        // A negative flags[19] forces screen 42 no matter what input arrived.
        if (flags[19] < 0) {
            switchScreen(42);
        }
    }

    /**
     * n is the y position and selected the entry index; sprite slot 33 is loaded from pack "/5" on
     * first use, and a failure is printed while drawing goes on.
     */
    private static void drawMenuItem(int n, int selected) {
        try {
            if (sprites[33] == null) {
                ResourceLoader.loadPack("/" + 5);
                loadSpriteSlot(33, true);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        // The button id packs screen and entry, for example screen 7 and entry 3 give 7003, which
        // handleCommand reduces with modulo 1000 back to entry 3.
        drawButtonBox(n, 38, menuSelection[0] == selected, screenId * 1000 + selected);

        if (menuSelection[0] == selected) {
            fonts[0].frame = 1;
        } else {
            fonts[0].frame = 0;
        }

        // Toggle items append their current state text
        int a = -1;
        if (selected == 2) {
            a = soundOn ? 14 : 13;
        } else if (selected == 3) {
            a = effectsOn ? 25 : 26;
        }

        // Entries other than the two toggles draw only their label.
        if (a == -1) {
            drawLocalizedText(OPTION_TEXTS[selected], 0, 120, n, 3);
            return;
        }

        drawString(new StringBuffer().append(ResourceLoader.getText(OPTION_TEXTS[selected])).append(ResourceLoader.getText(a)).toString(), 0, 120, n, 3);
    }

    private static void applySoundLevel() throws Exception {
        // Sound is either full volume or silent; no level in between is used.
        ResourceLoader.setVolume(0, soundOn ? 100 : 0);
    }

    /**
     * Starts the follower trailing the leader at followDistance shifted left by 10, that is times
     * 1024, in state 2 and facing the leader's direction, and clears the pending flag so this runs
     * once per request.
     */
    private static void activatePane() {
        follower.active = true;
        follower.follow(leader, followDistance << 10);
        follower.state = 2;
        follower.direction = leader.direction;
        followPending = false;
    }

    /**
     * Returns the first index whose next threshold is at least i: 8000 gives 0, 8001 gives 1, and
     * anything above 1000000 stops at 30; zero or negative input gives 0.
     */
    private static int findScoreIndex(int i) {
        int i2 = 0;
        while (true) {
            if (i2 >= SCORE_STEPS.length - 1 || i <= SCORE_STEPS[i2 + 1]) {
                break;
            } else {
                i2++;
            }
        }
        return i2;
    }

    // Reads a region of width2 x height, then spreads its rows to the given stride, starting at offset.
    private static void renderMap(Image image, int[] pixels, int offset, int width, int x, int y, int width2, int height) {
        // getRGB packs the rows tightly with scan width2 from index 0; the loop then moves row r
        // to r*width + offset.
        image.getRGB(pixels, 0, width2, x, y, width2, height);
        int gap = width - width2;
        int p = gap * height + offset;
        // p is zero only when there is no gap and no offset, so the rows already sit where they
        // belong.
        if (p == 0) {
            return;
        }
        // Rows and columns run from last to first because each destination lies at or after its
        // source, so no value is overwritten before it is read; with width 4, width2 2, height 2
        // and offset 0, row 1 moves from 2..3 to 4..5 while row 0 stays.
        for (int r = height - 1; r >= 0; r--) {
            p -= gap;
            int q = r * width2;
            for (int c = width2 - 1; c >= 0; c--) {
                pixels[q + p + c] = pixels[q + c];
                // The source slot is cleared after its value is copied, unless it lies in the destination.
                if (c < p) {
                    pixels[q + c] = 0;
                }
            }
        }
    }

    /**
     * Restores fresh-game unlock state: items take column 6 of ITEM_TABLE, rank rewards and gear
     * start locked, upgrade rows 0 and 1 and column 0 of every row are preset to 2, and the rest
     * start locked.
     */
    private static void resetTables() {
        for (int i = 0; i < itemStates.length; ++i) {
            itemStates[i] = (byte) ITEM_TABLE[i][6];
        }

        for (int j = 0; j < rankRewardStates.length; ++j) {
            rankRewardStates[j] = 0;
        }

        for (int k = 0; k < gearStates.length; ++k) {
            for (int l = 0; l < gearStates[k].length; ++l) {
                gearStates[k][l] = 0;
            }
        }

        for (int n = 0; n < upgradeStates.length; ++n) {
            for (int n2 = 0; n2 < upgradeStates[n].length; ++n2) {
                if (n == 0 || n == 1 || n2 == 0) {
                    upgradeStates[n][n2] = 2;
                } else {
                    upgradeStates[n][n2] = 0;
                }
            }
        }

        // Without this step the first gear entry would stay locked until experience reached its
        // GEAR_XP threshold.
        gearStates[0][0] = 1;
    }

    /**
     * Unlocks everything still at 0 without recording events or granting points; itemStates[0] and
     * upgrade column 0 are skipped.
     */
    private static void fillDefaultStates() {
        for (int i = 1; i < itemStates.length; ++i) {
            if (itemStates[i] == 0) {
                itemStates[i] = 1;
            }
        }

        for (int j = 0; j < rankRewardStates.length; ++j) {
            if (rankRewardStates[j] == 0) {
                rankRewardStates[j] = 1;
            }
        }

        for (int k = 0; k < gearStates.length; ++k) {
            for (int l = 0; l < gearStates[k].length; ++l) {
                if (gearStates[k][l] == 0) {
                    gearStates[k][l] = 1;
                }
            }
        }

        for (int n = 0; n < upgradeStates.length; ++n) {
            for (int n2 = 1; n2 < upgradeStates[n].length; ++n2) {
                if (upgradeStates[n][n2] == 0) {
                    upgradeStates[n][n2] = 1;
                }
            }
        }
    }

    /**
     * Each rank reward unlocks once, when rank reaches column 3 of its GameData.rankRewards row;
     * it is recorded in list 4 and gives 2 points, and the check for 0 stops a repeat call from
     * paying again.
     */
    private static void checkProgressUnlocks() {
        for (int i = 0; i < rankRewardStates.length; ++i) {
            if (rankRewardStates[i] == 0 && rank >= GameData.rankRewards[i][3]) {
                rankRewardStates[i] = 1;

                recordEvent(4, i);

                unlockPoints += 2;
            }
        }
    }

    private static void checkCellUnlocks() {
        for (int i = 0; i < gearStates.length; ++i) {
            for (int j = 0; j < gearStates[i].length; ++j) {
                // A gear entry unlocks when experience reaches its GEAR_XP value; list 1 receives
                // the row in the high 16 bits and gearInfo[i][j][0] in the low ones, so row 2 with
                // id 5 gives 131077.
                if (experience >= GEAR_XP[i][j] && gearStates[i][j] == 0) {
                    gearStates[i][j] = 1;

                    recordEvent(1, (i << 16) + gearInfo[i][j][0]);

                    // Unlocking the first column of a row also records the row index in list 0.
                    if (j == 0) {
                        recordEvent(0, i);
                    }
                }
            }
        }
    }

    private static void checkTileUnlocks() {
        // Rows 0 and 1 and column 0 are skipped because resetTables presets them to 2.
        final long n2 = totalScore + bonusScore;

        for (int n3 = 2; n3 < upgradeStates.length; ++n3) {
            for (int j = 1; j < upgradeStates[n3].length; ++j) {
                // The stored threshold is in units of 10000, so a value of 25 needs a combined
                // score of 250000; list 3 receives (row << 16) + column and one point is added.
                if (n2 >= upgradeInfo[n3][j][0] * 10000 && upgradeStates[n3][j] == 0) {
                    upgradeStates[n3][j] = 1;

                    recordEvent(3, (n3 << 16) + j);

                    ++unlockPoints;
                }
            }
        }
    }

    /**
     * Chooses the experience reward: levelTimer 5 pays the challenge reward only for levelPick 0,
     * levelTimer 4 pays the bonus reward only while bonusActive is set, and other timers read
     * XP_REWARDS when levelPick is below 3.
     */
    private static void advanceProgress() {
        xpGain = 0;

        // Experience at the cap of RANK_XP[29] earns nothing more and starts no unlock checks.
        if (experience < RANK_XP[29]) {
            if (levelTimer == 5) {
                if (levelPick == 0) {
                    xpGain = CHALLENGE_REWARDS[gameSettings[1]][0];
                }
            } else if (levelTimer == 4) {
                if (bonusActive) {
                    xpGain = BONUS_REWARDS[gameSettings[1]][0];
                }
            } else if (levelPick < 3) {
                xpGain = XP_REWARDS[levelTimer][levelPick];
            }

            // Setting 4 equal to 2 adds a fifth with integer division, so 120 becomes 144.
            if (gameSettings[4] == 2) {
                xpGain += xpGain / 5;
            }

            experience += xpGain;

            // Reaching the cap grants one unlock point; the guard above keeps it from being paid
            // twice.
            if (experience >= RANK_XP[29]) {
                unlockPoints++;

                experience = RANK_XP[29];
            }

            checkCellUnlocks();
        }
    }

    /**
     * findRankIndex gives a rank from 1 to 30, so level-1 never goes below 0, and rank 30 reuses
     * the span of level 29.
     */
    private static void updateRank() {
        final int n2 = rank;

        rank = findRankIndex(experience);

        rankIncreased = rank > n2;

        final int level = (rank < 30) ? rank : 29;

        // The bar is the share of 240 pixels gained within the current span: if the span is 1000
        // to 2000 and experience is 1500, the width is 120.
        barWidth = 240 * (experience - RANK_XP[level - 1]) /
                (RANK_XP[level] - RANK_XP[level - 1]);

        if (rank != 30) {
            // The tier is the first one whose rank limit is still above the current rank; rank 30
            // gets one past the last tier.
            for (int i = 0; i < TIER_RANKS.length; ++i) {
                if (rank < TIER_RANKS[i]) {
                    rankTier = i;

                    break;
                }
            }
        } else {
            rankTier = TIER_RANKS.length;
        }

        checkProgressUnlocks();
    }

    /**
     * Returns the first i from 1 to 29 whose threshold is above n, or 30 if n reaches RANK_XP[29];
     * n below RANK_XP[1] gives rank 1.
     */
    private static int findRankIndex(final int n) {
        int n2 = 30;
        for (int i = 1; i < 30; ++i) {
            if (n < RANK_XP[i]) {
                n2 = i;

                break;
            }
        }
        return n2;
    }

    /**
     * Animates the bar by 4 pixels per call toward the width that experience gives, with barXp
     * following the width; going from 0 to 120 takes 30 calls and the call that reaches the target
     * returns true.
     */
    private static boolean stepBar() {
        final int level = (rank < 30) ? rank : 29;

        final int n = 240 * (experience - RANK_XP[level - 1]) / (RANK_XP[level] - RANK_XP[level - 1]);

        barWidth += 4;
        barXp = barWidth * (RANK_XP[level] - RANK_XP[level - 1]) / 240;

        // A full bar below rank 30 raises the rank, and it starts again from zero unless the top
        // rank has been reached.
        if (barWidth >= 240 && rank < 30) {
            ++rank;

            rankUp = true;

            if (rank < 30) {
                barWidth = 0;
            }

            rankIncreased = true;
        }

        if (barWidth >= n) {
            barWidth = n;

            barXp = experience - RANK_XP[level - 1];

            return true;
        }

        return false;
    }

    /**
     * Uses the same reward choice as advanceProgress, but takes column 1 of the challenge and
     * bonus tables and reads SCORE_REWARDS for the other timers.
     */
    private static void updateBonusStep() {
        roundRewards[0][1] = 0;
        if (levelTimer == 5) {
            if (levelPick == 0) {
                roundRewards[0][1] = CHALLENGE_REWARDS[gameSettings[1]][1];
            }
        } else if (levelTimer == 4) {
            if (bonusActive) {
                roundRewards[0][1] = BONUS_REWARDS[gameSettings[1]][1];
            }
        } else if (levelPick < 3) {
            roundRewards[0][1] = SCORE_REWARDS[levelTimer][levelPick];
        }

        // If no branch above matches, no reward is added for this round.
        runScore += roundRewards[0][1];

        // totalScore receives the whole accumulated runScore, not just this round's reward.
        totalScore += runScore;

        checkTileUnlocks();
    }

    /**
     * array[0] is the current value and array[1] the target; a step of zero or less jumps straight
     * to the target, and a step that overshoots is clamped, so [90, 100] with step 15 ends at 100
     * and returns true.
     */
    private static boolean advanceCounter(final int[] array, final int n) {
        if (n <= 0) {
            array[0] = array[1];

            return true;
        }

        array[0] += n;

        if (array[0] >= array[1]) {
            array[0] = array[1];

            return true;
        }
        return false;
    }

    // Stores a value in the first free slot of the given category's list
    private static void recordEvent(final int n, final int n2) {
        if (screenEventContext == null) {
            screenEventContext = new int[5][];
        }

        if (screenEventContext[n] == null) {
            screenEventContext[n] = new int[10];

            for (int i = 0; i < screenEventContext[n].length; ++i) {
                screenEventContext[n][i] = -1;
            }
        }

        for (int j = 0; j < screenEventContext[n].length; ++j) {
            if (screenEventContext[n][j] == -1) {
                screenEventContext[n][j] = n2;

                break;
            }
        }
    }

    private static boolean hasPendingInput() {
        // The non-short-circuit | evaluates both sides; the result is true while the cooldown runs
        // or while the pointer is held above y 295.
        return cooldown2 > 0 | (pointerDown && dragY < 295);
    }

    /**
     * Touches at y 295 or above start a cooldown of 5, and the box from 0 to 50 across and 35 to
     * 75 down sets flipped; screen 6 also forwards the touch to Device.
     */
    protected final void pointerPressed(int x, int y) {
        if (finished) {
            return;
        }
        lastActionTick = frameCounter;

        if (y <= 295) {
            cooldown2 = 5;
        }
        pointerX = x;
        pointerY = y;

        dragX = x;
        dragY = y;

        pointerDown = true;
        keyHeld = false;

        if (x > 0 && y > 35 && x < 50 && y < 75) {
            flipped = true;
        }

        if (screenId == 6) {
            Device.pointerPressed(x, y);
        }
        ButtonBar.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        if (finished) {
            return;
        }
        // Screens 12 and 40 ignore releases entirely, so the pointer fields keep their pressed
        // values there.
        if (screenId != 12 && screenId != 40) {
            cooldown2 = 5;

            // The press position is reset to -1 and the release position is stored, which is what
            // releaseInRect tests later.
            pointerX = -1;
            pointerY = -1;

            releaseX = x;
            hoverIndex = y;

            if (screenId == 6) {
                Device.pointerReleased(releaseX, hoverIndex);
            }

            keyReleased(lastKeyCode);

            // After the held key is released, -256 marks that no key remains held.
            lastKeyCode = -256;

            pointerDown = false;

            keyHeld = true;

            flipped = false;

            ButtonBar.pointerReleased(x, y);
        }
    }

    protected final void pointerDragged(int x, int y) {

        // flipped is updated before the finished check, so it also changes after the game has
        // ended.
        flipped = (x > 0 && y > 35 && x < 50 && y < 75);

        if (finished) {
            return;
        }

        if (y <= 295) {
            cooldown2 = 5;
        }

        pointerX = x;
        pointerY = y;

        dragX = x;
        dragY = y;

        if (screenId == 6) {
            Device.pointerDragged(pointerX, pointerY);
        }
        ButtonBar.pointerDragged(x, y);
    }

    /**
     * Two 35 by 32 boxes, one ending at i and one starting at i2, both 12 pixels above i3;
     * hovering only lights a button, while a release inside sends key -3 or -4 as a press followed
     * by a release.
     */
    private void handleTouchZone(int i, int i2, int i3) {
        button3Hover = pointerInRect(i - 35, i3 - 12, 35, 32);
        button4Hover = pointerInRect(i2, i3 - 12, 35, 32);
        if (releaseInRect(i - 35, i3 - 12, 35, 32)) {
            keyPressed(-3);
            keyReleased(-3);
        } else if (releaseInRect(i2, i3 - 12, 35, 32)) {
            keyPressed(-4);
            keyReleased(-4);
        }
    }

    private void updateButtonHover() {
        button5Hover = false;
        button6Hover = false;

        // Screens 50, 12 and 40 get no corner buttons.
        if (screenId == 50 || screenId == 12 || screenId == 40) {
            return;
        }

        // Hover is tested before release, so while the pointer sits over an enabled corner the
        // release branch is not reached on that frame.
        if (pointerInRect(0, 360, 60, 20) && canStartLeft) {
            button5Hover = true;
            redrawPending = true;
        } else if (pointerInRect(180, 360, 60, 20) && canStartRight) {
            button6Hover = true;
            redrawPending = true;
        } else if (releaseInRect(0, 360, 60, 20)) {
            if (canStartLeft) {
                keyPressed(-6);
                keyReleased(-6);
            }
        } else if (releaseInRect(180, 360, 60, 20) && canStartRight) {
            keyPressed(-7);
            keyReleased(-7);
        }
    }

    /**
     * -1 in all four fields is the idle marker that isPointerIdle looks for.
     */
    private static void clearPointer() {
        pointerX = -1;
        pointerY = -1;
        releaseX = -1;
        hoverIndex = -1;
    }

    private static boolean isPointerIdle() {
        if ((pointerX != -1 && pointerY != -1) || (releaseX != -1 && hoverIndex != -1)) {
            return false;
        }
        return true;
    }

    private static boolean pointerInRect(int x, int y, int width, int height) {
        // Bounds are inclusive on both sides, and the -1 reset fails every rectangle that starts
        // at 0 or beyond.
        if (x <= pointerX && pointerX <= x + width && y <= pointerY && pointerY <= y + height) {
            return true;
        }
        return false;
    }

    private static boolean releaseInRect(final int n, final int n7, final int n2, final int n3) {
        if (n <= releaseX && releaseX <= n + n2 && n7 <= hoverIndex && hoverIndex <= n7 + n3) {
            return true;
        }
        return false;
    }

    public static void setSubCode(int i) {
        if (i >= 1000) {
            // Keeps the entry part of a button id, so 7003 gives 3; ids below 1000 are ignored.
            defaultSelection = i - ((i / 1000) * 1000);
            hasSubCode = true;
        }
    }

    public final void handleCommand(int i) {
        // Button ids from drawMenuItem, or -1, select an entry and simulate key -5; in Java -1 %
        // 1000 is -1, so the selection becomes -1.
        if (i >= 1000 || i == -1) {
            i %= 1000;
            menuSelection[0] = i;
            menuSelection[1] = i;
            menuSelection[2] = i;
            dirtyFlags[0] = true;
            dirtyFlags[1] = true;
            dirtyFlags[2] = true;
            keyPressed(-5);
            keyReleased(-5);
            return;
        } else if (i == 100) {
            if (listTop > 0) {
                listTop--;
                if (menuSelection[0] > 0) {
                    menuSelection[0] = menuSelection[0] - 1;
                }
            }
            menuSelection[1] = -1;
            menuSelection[2] = -1;
            dirtyFlags[0] = true;
            dirtyFlags[1] = true;
            dirtyFlags[2] = true;
            return;
        } else if (i == 101) {
            int[] items = KEYS_A;
            if (Device.isEnabled()) {
                if (Device.getLayout() == 2) {
                    items = ITEMS_C;
                } else if (Device.getLayout() == 0) {
                    items = ITEMS_B;
                } else if (Device.getLayout() == 1) {
                    items = ITEM_IDS;
                }
            }
            // Command 101 scrolls down only while rows remain below: with listTop 3, listCount 5
            // and eight ids, 3 + 5 is not below 8, so nothing moves.
            if (listTop + listCount < items.length) {
                listTop++;
                if (menuSelection[0] < items.length) {
                    menuSelection[0] = menuSelection[0] + 1;
                }
            }
            menuSelection[1] = -1;
            menuSelection[2] = -1;
            dirtyFlags[0] = true;
            dirtyFlags[1] = true;
            dirtyFlags[2] = true;
            return;
        } else if (i == 1) {
            // On screens 43 to 45 command 1 does nothing; elsewhere it simulates key -6.
            if (screenId == 43 || screenId == 44 || screenId == 45) {
                return;
            }
            keyPressed(-6);
            keyReleased(-6);
        } else if (i == 70) {
            keyPressed(-1);
            keyReleased(-1);
        } else if (i == 71) {
            keyPressed(-2);
            keyReleased(-2);
        }
    }
}
