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
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas implements Runnable {

    /**
     * Menu id lists; handleCommand picks one of the three by extendedMenu and
     * InputState.isActive() and uses its length to bound downward scrolling.
     */
    static final int[] NEW_MENU_STUFF = {165, 166, 167, 187, 168, 169, 170};
    static final int[] NEW_MENU_STUFF2 = {165, 166, 171, 172, 167, 187, 168, 169, 170};
    static final int[] NEW_MENU_STUFF3 = {165, 166, 171, 167, 187, 168, 169, 170};
    /**
     * Text id for each of the seven menu rows, indexed by row in drawMenuRow; its length is the
     * option count passed to handleOptionInput.
     */
    static final int[] MENU_IMAGES = {4, 8, 12, 7, 5, 9, 10};
    /**
     * Ascending thresholds that findThresholdIndex walks to bucket a value.
     */
    static final int[] MIDLET_VERSION = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};

    /**
     * Column 6 of each row seeds levelFlags in resetLevelFlags.
     */
    static final int[][] fixedArray_2;
    static final int[][] secondaryTable;

    private static final int COLOR_TRANSPARENT = 0x00000000;

    static long frameStart;
    static byte[] keyStates;

    static long elapsedTime2;
    static int deltaTime;

    static long lastTickTime;

    public static int resizeCountdown;

    static int gameState;

    static boolean needsRedraw;
    static boolean isLeftHeld;
    static boolean isRightHeld;
    static boolean exitPending;
    /**
     * Index 0 is the current row; handleCommand writes all three slots together.
     */
    static int[] menuSelection;
    static boolean soundOn;
    static boolean[] dirty2;
    static int menuCounter;
    static byte[] config;
    static int gameMode;
    static int[] progressPair;
    static boolean optionFlag;
    static boolean finished;
    static int[] bonusCoinState;
    static String creditsText;
    static String currentMessage;
    static int floorHeight;
    static int coinCount;
    static int fallenCount;
    static int animTimer;
    static boolean readyFlag;
    static int altIndex;
    static int[] prevActionTimes;
    /**
     * Entry [row][col][0] is multiplied by 10000 to form the total needed to unlock
     * cellStates[row][col].
     */
    static byte[][][] tierThresholds;
    static int menuTopOption;
    static int menuTopOffset;
    /**
     * Entry [row][col][0] becomes the low 16 bits of the type-1 event queued when
     * bankData[row][col] unlocks.
     */
    static int[][][] eventSlots;
    static boolean boardReset;
    static boolean bonusMode;
    static int grade;
    static int comboCount;
    static int totalScore;
    static int bonusCount;
    static int starCount;
    static boolean starsBlinking;
    static boolean showGrades;
    static int bestScore;
    static Button[] sprites;
    static Button[] buttons;
    static Sprite player;
    static boolean showLock;
    static Sprite cannon;
    static int bulletIndex;
    static int cannonAngle;
    static boolean bossActive;
    public static boolean leftSoftDisabled;
    public static boolean extendedMenu;

    private static boolean choseHard;
    private static boolean choseMedium;
    private static boolean choseEasy;
    static final int[] gradeThresholds;
    static final int[] starThresholds;
    static final int[][] eventRewardsA;
    static final int[][] eventRewardsB;
    static final int[][] bonusDropsA;
    static final int[][] bonusDropsB;
    static final int[][] stageUnlockScores;
    /**
     * Unlock grid: 0 means not yet unlocked, 1 unlocked; unlockStageRewards flips entries and
     * queues events.
     */
    static byte[][] bankData;
    static byte[] levelFlags;
    static byte[] columnFlags;
    /**
     * Entries set to 2 by resetLevelFlags sit outside the rows and columns unlockTierRewards
     * scans, so they never unlock or queue events.
     */
    static byte[][] cellStates;
    /**
     * Event queues: one array of 10 slots per event type 0 to 4, created on first use, with -1
     * marking a free slot.
     */
    static int[][] cachedLevelData;
    static int stageScore;
    static int scoreGain;
    static int shownScore;
    static int barY;
    /**
     * Element [0][1] holds the gain that updateVelocity adds to bestScore.
     */
    static int[][] gridValues;
    public static int lastKeyCode;
    /**
     * Current pointer position, or -1 when no pointer is down; the press rectangle tests read
     * these.
     */
    public static int pointerX;
    public static int pointerY;
    /**
     * Despite the names, these hold the x and y of the last pointer release, which the release
     * rectangle tests read.
     */
    public static int lastKeyIndex;
    public static int lastKeyIndex2;
    static int downX;
    static int downY;
    static boolean isPressed;
    static boolean isReleased;
    /**
     * Set to 5 by touches above y 295; hasActivePointer treats any positive value as activity.
     */
    public static int touchTimer;
    public static boolean leftArrowActive;
    public static boolean rightArrowActive;
    public static boolean leftSoftActive;
    public static boolean rightSoftActive;
    public static boolean commandPending;
    public static int pendingCommand;

    private static void updateMenuState() throws Exception {
        // A full redraw while a side is held or an exit is pending also moves the selection back
        // to row 0.
        if (needsRedraw) {
            if (isLeftHeld || isRightHeld || exitPending) {
                menuSelection[1] = (menuSelection[0] = 0);
            }
            dirty2[0] = true;
        }
        // Layout: the message box returns a y, the title is drawn 5 px above it, and the seven
        // rows follow at 38 px steps starting 38 px below the title.
        if (needsRedraw || dirty2[0] || isLeftHeld) {
            if (isLeftHeld || isRightHeld) {
                renderFrame();
                renderFrame2();
            }
            setClip(0, 0, 240, 320);
            buttons[0].state = 1;
            int y = drawMessageBox(7, 0, 2, 1);
            y -= 5;

            buttons[3].state = 0;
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
        if (handleOptionInput(0, MENU_IMAGES.length, 11, 12, true)) {


            choseEasy = false;
            choseMedium = false;
            choseHard = false;
            switch (menuSelection[0]) {
                case 0:
                    soundOn = true;
                    enterState(42);
                    break;
                case 1:
                    choseEasy = true;
                    enterState(44);
                    break;
                case 2:
                case 3:
                    // Rows 2 and 3 do not change state; they only mark dirty2[1].
                    dirty2[1] = true;
                    break;
                case 4:
                    enterState(46);
                    break;
                case 5:
                    choseHard = true;
                    enterState(44);
                    break;
                case 6:
                    choseMedium = true;
                    enterState(44);
                    break;
                default:
                    break;
            }
        }
        // A negative value in keyStates[19] forces state 42 whatever row is selected, and runs
        // after the row handling.
        if (keyStates[19] < 0) {
            enterState(42);
        }
    }

    private static void drawMenuRow(int y, int row) {
        try {
            // Sprite 33 is loaded from resource "/5" only on first use; a load failure is printed
            // and the row is still drawn.
            if (sprites[33] == null) {
                BitReader.loadResource("/5");
                loadSprite(33, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The slider id packs the state into the thousands and the row below, so row 3 in state 41
        // gives 41003, the same form handleCommand decodes.
        drawSlider(y, 38, menuSelection[0] == row, gameState * 1000 + row);
        buttons[0].state = menuSelection[0] == row ? 1 : 0;
        int textId = -1;
        // Rows 2 and 3 append a state text to their label and are drawn with wrapLine; the other
        // rows draw their single text id.
        if (row == 2) {
            // Identify the text ID based on bonus mode status
            textId = bonusMode ? 14 : 13;
        } else if (row == 3) {
            // Identify the text ID based on board reset status
            textId = boardReset ? 25 : 26;
        }

        if (textId == -1) {
            drawTextAt(MENU_IMAGES[row], 0, 120, y, 3);
        } else {
            wrapLine(BitReader.getText(MENU_IMAGES[row]) + BitReader.getText(textId), 0, 120, y, 3);
        }
    }

    private static void showExtraInfo() throws Exception {
        // Volume is 100 while bonusMode is on and 0 otherwise.
        BitReader.setVolume(0, bonusMode ? 100 : 0);
    }


    private static void initPlayerSprite() {
        cannon.visible = true;
        // The angle is shifted left by 10, so cannonAngle 3 is passed as 3072.
        cannon.attach(player, cannonAngle << 10);
        cannon.state = 2;
        cannon.direction = player.direction;
        showLock = false;
    }

    private static int findThresholdIndex(int value) {
        int index;
        // Advances while the value is strictly above the next threshold: 25000 stops at index 2,
        // and 20000 stays at index 1 because equality does not advance. The result can reach 30.
        for (index = 0; index < MIDLET_VERSION.length - 1 && value > MIDLET_VERSION[index + 1]; index++) {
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
        for (int row = 0; row < levelFlags.length; row++) {
            levelFlags[row] = (byte) fixedArray_2[row][6];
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
        for (int row = 1; row < levelFlags.length; row++) {
            if (levelFlags[row] == 0) {
                levelFlags[row] = 1;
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
            if (columnFlags[row] == 0 && grade >= GameTables.stageRewards[row][3]) {
                columnFlags[row] = 1;
                queueEvent(4, row);
                comboCount += 2;
            }
        }
    }

    private static void unlockStageRewards() {
        for (int row = 0; row < bankData.length; row++) {
            for (int col = 0; col < bankData[row].length; col++) {
                if (stageScore >= stageUnlockScores[row][col] && bankData[row][col] == 0) {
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
                if (total >= tierThresholds[row][col][0] * 10000 && cellStates[row][col] == 0) {

                    cellStates[row][col] = 1;
                    // The type-3 value packs row and column, so (3, 4) gives 196612.
                    queueEvent(3, (row << 16) + col);
                    comboCount++;
                }
            }
        }
    }

    private static void advanceStageScore() {
        int previousScore = stageScore;
        scoreGain = 0;
        // Once stageScore reaches the cap gradeThresholds[29], no gain is added and no stage
        // rewards are checked.
        if (previousScore < gradeThresholds[29]) {
            // Mode 5 gains only at bulletIndex 0 and mode 4 only while bossActive, both from table
            // row config[1]; other modes use eventRewardsA for bulletIndex 0 to 2, and any other
            // case leaves the gain at 0.
            if (gameMode == 5) {
                if (bulletIndex == 0) {
                    scoreGain = bonusDropsA[config[1]][0];
                }
            } else if (gameMode == 4) {
                if (bossActive) {
                    scoreGain = bonusDropsB[config[1]][0];
                }
            } else if (bulletIndex < 3) {
                scoreGain = eventRewardsA[gameMode][bulletIndex];
            }
            if (config[4] == 2) {
                // Adds a fifth using integer division, so a gain of 53 becomes 63.
                scoreGain += scoreGain / 5;
            }
            stageScore += scoreGain;
            // Reaching the cap adds one to comboCount and clamps the score; later calls skip, so
            // this happens once.
            if (stageScore >= gradeThresholds[29]) {
                comboCount++;
                stageScore = gradeThresholds[29];
            }
            unlockStageRewards();
        }
    }

    private static void updateStageTier() {
        int previousGrade = grade;
        grade = findStageTier(stageScore);
        // showGrades is set only when the grade rose in this call.
        showGrades = grade > previousGrade;

        // Bar position is the fraction of the current tier covered, scaled to 240 px: lower 1000,
        // upper 3000 and score 2000 give 120. findStageTier never returns 0, so tierIndex - 1 is a
        // valid index.
        int tierIndex = grade < 30 ? grade : 29;
        int barPos = 240 * (stageScore - gradeThresholds[tierIndex - 1]) / (gradeThresholds[tierIndex] - gradeThresholds[tierIndex - 1]);
        barY = barPos;

        if (grade != 30) {
            // starCount is the index of the first star threshold above the grade; at grade 30
            // every star counts.
            for (int idx = 0; idx < starThresholds.length; idx++) {
                if (grade < starThresholds[idx]) {
                    starCount = idx;
                    break;
                }
            }
        } else {
            starCount = starThresholds.length;
        }

        unlockStarRewards();
    }

    private static int findStageTier(int value) {
        // Returns the first step from 1 to 29 whose threshold exceeds the value, or 30 once
        // gradeThresholds[29] is reached; gradeThresholds[0] is never compared, so any value below
        // gradeThresholds[1] gives 1.
        int tier = 30;
        for (int step = 1; step < 30; step++) {
            if (value < gradeThresholds[step]) {
                tier = step;
                break;
            }
        }
        return tier;
    }

    private static boolean advanceStageProgress() {
        int tier = grade < 30 ? grade : 29;
        // Target bar position, computed from the grade at entry with the same formula
        // updateStageTier uses.
        int barLimit = 240 * (stageScore - gradeThresholds[tier - 1]) / (gradeThresholds[tier] - gradeThresholds[tier - 1]);

        // The bar moves 4 px per call, and shownScore is scaled back from the bar position so the
        // displayed number rises with it.
        barY += 4;
        shownScore = barY * (gradeThresholds[tier] - gradeThresholds[tier - 1]) / 240;

        // Passing the end of the bar raises the grade and restarts the bar at 0, except at grade
        // 30, where the bar stays full.
        if (barY >= 240 && grade < 30) {
            grade++;
            starsBlinking = true;
            if (grade < 30) {
                barY = 0;
            }
            showGrades = true;
        }

        // Returns true once the target is reached, snapping the bar and setting shownScore to the
        // exact score within the tier.
        if (barY >= barLimit) {
            barY = barLimit;
            shownScore = stageScore - gradeThresholds[tier - 1];
            return true;
        }

        return false;
    }

    private static void updateVelocity() {
        // Same mode and bullet choice as advanceStageScore, using column 1 or eventRewardsB; when
        // no branch matches, the previous gridValues[0][1] is added again.
        if (gameMode == 5) {
            if (bulletIndex == 0) {
                gridValues[0][1] = bonusDropsA[config[1]][1];
            }
        } else if (gameMode == 4) {
            if (bossActive) {
                gridValues[0][1] = bonusDropsB[config[1]][1];
            }
        } else if (bulletIndex < 3) {
            gridValues[0][1] = eventRewardsB[gameMode][bulletIndex];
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
        return touchTimer > 0 | (isPressed && downY < 295);
    }

    protected final void pointerPressed(int x, int y) {
        // Touches in the bottom strip, where the soft buttons at y 300 sit, do not restart
        // touchTimer.
        if (y <= 295) {
            touchTimer = 5;
        }
        InputState.onPress(x, y);
        pointerX = x;
        pointerY = y;
        downX = x;
        downY = y;
        isPressed = true;
        isReleased = false;
        TouchRegions.updateSelection(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        // Releases are ignored in states 12 and 40; otherwise the position is cleared to -1 and
        // the release point is stored for the release rectangle tests.
        if (gameState != 12 && gameState != 40) {
            touchTimer = 5;
            pointerX = -1;
            pointerY = -1;
            lastKeyIndex = x;
            lastKeyIndex2 = y;
            InputState.onRelease(lastKeyIndex, lastKeyIndex2);
            // The last key code is released before lastKeyCode is set to -256.
            keyReleased(lastKeyCode);
            lastKeyCode = -256;
            isPressed = false;
            isReleased = true;
            TouchRegions.forceSelectAt(x, y);
        }
    }

    /**
     * Updates both the current and down positions but leaves isPressed unchanged.
     */
    protected final void pointerDragged(int x, int y) {
        if (y <= 295) {
            touchTimer = 5;
        }
        pointerX = x;
        pointerY = y;
        downX = x;
        downY = y;
        InputState.onDrag(pointerX, pointerY);
        TouchRegions.selectAt(x, y);
    }

    private void handleSoftKeyTouch(int leftX, int rightX, int y) {
        // Arrow hit boxes are 35x32, starting 12 px above y: one ends at leftX and one starts at
        // rightX. A press only highlights; a release sends key -3 or -4 as a press and release
        // pair.
        if (isPressedInRect(leftX - 35, y - 12, 35, 32)) {
            leftArrowActive = true;
        } else if (isPressedInRect(rightX, y - 12, 35, 32)) {
            rightArrowActive = true;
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
        leftSoftActive = false;
        rightSoftActive = false;
        if (gameState != 50) {
            // 60x20 boxes at the two bottom corners of a 240x320 area; press tests come first in
            // the else-if chain, so a release is handled only when no press is in either box.
            if (isPressedInRect(0, 300, 60, 20)) {
                leftSoftActive = true;
                needsRedraw = true;
            } else if (isPressedInRect(180, 300, 60, 20)) {
                rightSoftActive = true;
                needsRedraw = true;
            } else if (isReleasedInRect(0, 300, 60, 20)) {
                // A release on the left button sends -6 only while leftSoftDisabled is false; the
                // right button always sends -7.
                if (!leftSoftDisabled) {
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
        pointerY = -1;
        lastKeyIndex = -1;
        lastKeyIndex2 = -1;
    }

    private static boolean isPointerIdle() {
        // Idle only when neither the current position nor the release point is set.
        if (pointerX != -1 && pointerY != -1 || lastKeyIndex != -1 && lastKeyIndex2 != -1) {
            return false;
        }
        return true;
    }

    private static boolean isPressedInRect(int x, int y, int width, int height) {
        // Edges are inclusive, so a 60-wide box at x 0 matches x from 0 to 60; the -1 used for no
        // pointer never matches a box at x 0 or more.
        if (x <= pointerX && pointerX <= x + width && y <= pointerY && pointerY <= y + height) {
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
            pendingCommand = command - command / 1000 * 1000;
            commandPending = true;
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
                if (menuTopOption > 0) {
                    menuTopOption--;
                    int[] menu1 = menuSelection;
                    i3--;
                    menu1[0] = i3;
                }
            } else if (command == 101) {
                int i3 = menuSelection[0];
                int[] ids = NEW_MENU_STUFF;
                if (extendedMenu && InputState.isActive()) {
                    ids = NEW_MENU_STUFF2;
                } else if (InputState.isActive()) {
                    ids = NEW_MENU_STUFF3;
                }
                // Moves down while menuTopOption plus menuTopOffset is below the length of the
                // chosen id list.
                if (menuTopOption + menuTopOffset < ids.length) {
                    menuTopOption++;
                    int[] menu1 = menuSelection;
                    i3++;
                    menu1[0] = i3;
                    System.out.println("s_menuMainTopOption ==  " + menuTopOption);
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
}
