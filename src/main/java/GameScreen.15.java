/*
 * Runs an options menu, tracks level progress and unlocks, and turns touch input into key presses,
 * all through static fields shared by every method. updateMenu redraws either the whole menu or
 * only the changed rows, then reads input and picks the next state. advanceProgress adds points to
 * checksum and then checks rewards; updateRank or stepRankProgress turn checksum into a level and
 * bar width, and updateRank then checks level unlocks. Each unlock is marked once and added as a
 * code to eventQueue. The pointer callbacks store the touch position and flags, which inRegion,
 * handleSideButtons and handleBottomButtons read later.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Holds the string ids for the seven menu labels; its length is also the item count passed to
     * updateMenuInput.
     */
    static final int[] characterIconIds = new int[]{4, 8, 12, 7, 5, 9, 10};
    /**
     * Rises in order; levelForScore counts how many entries after the first a score strictly
     * exceeds.
     */
    static final int[] scoreThresholds = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};

    static final int[][] itemMatrix;
    static final int slotCount;
    static final int[][] columnTables;
    static boolean dialogOpen;
    static Graphics graphics;
    static byte[] keyStates;
    static boolean optionEnabled;
    static long timestamp;
    static int gameState;
    static boolean forceRedraw;
    static boolean layoutDone;
    static boolean needsRedraw;
    static boolean forceReset;
    /**
     * Index 0 is the selected menu row and index 1 is the row selected on the previous frame.
     */
    static int[] menuChoice;
    static boolean continueAvailable;
    /**
     * Index 0 asks for a partial menu repaint and index 1 asks for the value strip of the selected
     * row to be cleared as well.
     */
    static boolean[] dirtyFlags;
    static int menuDepth;
    static int currentMenu2;
    static byte[] configBytes;
    static int gameMode;
    static int[] rankThresholds;
    static boolean hasFinished;
    static boolean finished;
    static int[] costs;
    static String helpText;
    static String resourceName;
    static int lastKeyCode;
    static int lastX;
    static int lastY;
    static int frameCounter2;
    static byte[][][] optionValues;
    static int[][][] enemyData;
    static boolean hasBonusA;
    static boolean audioReady;

    static int level;
    static int bestScore;
    static int elapsedTime;
    static int extraTime;
    static int rankBand;
    static boolean rankUp;
    static boolean canContinue;
    static int bonusPoints;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static Actor player;
    static boolean trackPlaying;
    static Actor alarmTrack;
    static int actorLimit;
    static int bonusPoints2;
    static boolean bonusUnlocked;
    static final int[] levelLimits;
    static final int[] rankBands;
    static final int[][] stageSpeeds;
    static final int[][] stageSpeedsTimed;
    static final int[][] playerSpeeds;
    static final int[][] playerSpeedsBoost;
    static final int[][] bonusCodes;
    static byte[][] extraRecords;
    static byte[] flagBytes;
    static byte[] bonusFlags;
    static byte[][] rowRecords;
    static int[][] eventQueue;
    static int checksum;
    static int finalScore;
    static int levelScore;
    static int barWidth;
    static int[][] highScores;
    public static int lastKeyCode2;
    public static int pointerX;
    public static int pointerY;
    static boolean hasGrid;
    static boolean pointerPressed;
    static boolean lastTouch;

    private static void updateMenu() throws Exception {
        if (forceRedraw) {
            // A fresh layout or reset puts both the current and previous selection back on the
            // first item.
            if (layoutDone || needsRedraw || forceReset) {
                int[] menuPositions = menuChoice;
                menuChoice[1] = 0;
                menuPositions[0] = 0;
            }

            dirtyFlags[0] = true;
        }

        int drawX = 0, drawY = 0;

        if (forceRedraw) {
            if (layoutDone || needsRedraw) {
                renderFrame2();
                renderFrame();
            }

            // On a full redraw the first item lands at drawDialog's result plus 43, and the
            // partial path below places it at y 75, so the two agree only when drawDialog returns
            // 32.
            setClip(0, 0, 240, 260);
            uiSprites[0].style = 1;
            int lineY = drawDialog(7, 0, 2, 1);
            lineY += 21;
            uiSprites[3].style = 0;
            drawLabel(3, 3, 120, lineY, 3);
            lineY += 22;
            for (int item = 0; item < 7; ++item) {
                drawMenuItem(lineY, item);
                lineY += 22;
            }

            forceRedraw = false;
            dirtyFlags[0] = false;
        } else if (dirtyFlags[0]) {
            // A partial repaint clears the highlight column and, if asked, the value strip, then
            // redraws only the current and previous rows.
            graphics.setColor(0);
            graphics.fillRect(0, 32, 70, 196);
            if (dirtyFlags[1]) {
                graphics.fillRect(90, 64 + menuChoice[0] * 22, 150, 22);
            }

            drawMenuItem(75 + menuChoice[0] * 22, menuChoice[0]);
            if (menuChoice[0] != menuChoice[1]) {
                drawMenuItem(75 + menuChoice[1] * 22, menuChoice[1]);
            }

            dirtyFlags[0] = false;
        }

        if (menuChoice[0] == 2) {
            // For the two toggle rows, the result of handleSoftKeys decides whether the menu
            // repaints on the next frame.
            dirtyFlags[0] = handleSoftKeys(0);
        } else if (menuChoice[0] == 3) {
            dirtyFlags[0] = handleSoftKeys(1);
        }

        continueAvailable = menuChoice[0] != 0;
        // The selection is saved before input is read, so a move leaves the two indices different
        // and both rows repaint next frame.
        menuChoice[1] = menuChoice[0];
        if (updateMenuInput(0, characterIconIds.length, 11, 12, true)) {
            switch (menuChoice[0]) {
                case 0:
                    continueAvailable = true;
                    setState(42);
                    break;
                case 1:
                    setState(44);
                    break;
                case 2:
                case 3:
                    // The toggle rows change no state here; they only ask for their value area to
                    // be cleared on the next frame.
                    dirtyFlags[1] = true;
                    break;
                case 4:
                    setState(46);
                    break;
                case 5:
                    setState(44);
                    break;
                case 6:
                    setState(44);
            }
        }

        // A negative entry at index 19 of keyStates leaves the menu the same way as the first item
        // does.
        if (GameScreen.keyStates[19] < 0) {
            setState(42);
        }

    }

    private static void drawMenuItem(int menuY, int menuIndex) {
        Sprite sp;
        // The selected row gets the marker sprite 3 pixels above it at x 25 and label style 1.
        if (menuChoice[0] == menuIndex) {
            sprites[47].draw(graphics, 0, 25, menuY - 3, 0);
            sp = uiSprites[0];
            sp.style = 1;
        } else {
            sp = uiSprites[0];
            sp.style = 0;
        }

        // Items 2 and 3 show an on/off suffix after their label
        int stringID = -1;
        if (menuIndex == 2) {
            stringID = audioReady ? 14 : 13;
        } else if (menuIndex == 3) {
            stringID = hasBonusA ? 25 : 26;
        }

        if (stringID == -1) {
            drawLabel(characterIconIds[menuIndex], 0, 90, menuY, 6);
            return;
        }

        // The label and the suffix are joined into one string, so the suffix follows the label
        // with no gap.
        drawString(new StringBuffer().append(Resources.getString(characterIconIds[menuIndex])).append(Resources.getString(stringID)).toString(), 0, 90, menuY, 6);
        return;
    }

    private static void applyVolume() throws Exception {
        // Sound channel 0 is set to full volume or silenced to match audioReady.
        Resources.setVolume(0, audioReady ? 100 : 0);
    }

    private static void prepareNextTrack() {
        alarmTrack.visible = true;
        // Shifting bonusPoints2 left by 10 scales it by 1024 before it is passed as the follow
        // offset.
        alarmTrack.follow(player, bonusPoints2 << 10);
        alarmTrack.state = 2;
        alarmTrack.direction = player.direction;
        trackPlaying = false;
    }

    private static int levelForScore(int scoreValue) {
        int levelIndex;
        // Example: 8000 gives 0 because it does not exceed 8000, 8001 gives 1, and any score above
        // 1000000 stops at 30.
        for (levelIndex = 0; levelIndex < scoreThresholds.length - 1 && scoreValue > scoreThresholds[levelIndex + 1]; ++levelIndex) {
            ;
        }

        return levelIndex;
    }

    // Reads a block of pixels and moves each row to its place in a buffer of the given stride
    static void shiftImageRows(Image image, int[] pixelBuffer, int destOffset, int stride, int startX, int startY, int rowLength, int rowCount) {
        // The pixels are first read packed, with a row length as the scan stride, from index 0.
        image.getRGB(pixelBuffer, 0, rowLength, startX, startY, rowLength, rowCount);
        int offset;
        // Row r must move by destOffset plus r times the stride gap; the loop starts one gap past
        // the last row, and a total of zero means no row moves.
        if ((offset = (stride - rowLength) * rowCount + destOffset) == 0) {
            return;
        }

        // Rows and columns are copied from the end because each target index is at or past its
        // source, so copying forward would overwrite pixels not yet moved.
        for (int row = rowCount - 1; row >= 0; --row) {
            offset -= stride - rowLength;
            int sourceIndex = row * rowLength;

            for (int col = rowLength - 1; col >= 0; --col) {
                pixelBuffer[sourceIndex + offset + col] = pixelBuffer[sourceIndex + col];
                // Example: rowLength 2, stride 4, two rows and destOffset 0 end as p0, p1, 0, 0,
                // p2, p3, with the vacated cells zeroed.
                if (col < offset) {
                    pixelBuffer[sourceIndex + col] = 0;
                }
            }
        }

    }

    private static void resetGameState() {
        int index;
        for (index = 0; index < flagBytes.length; ++index) {
            // Each flag starts from column 6 of its itemMatrix row.
            flagBytes[index] = (byte) itemMatrix[index][6];
        }

        for (index = 0; index < bonusFlags.length; ++index) {
            bonusFlags[index] = 0;
        }

        for (index = 0; index < extraRecords.length; ++index) {
            for (int idx = 0; idx < extraRecords[index].length; ++idx) {
                extraRecords[index][idx] = 0;
            }
        }

        for (index = 0; index < rowRecords.length; ++index) {
            for (int col = 0; col < rowRecords[index].length; ++col) {
                // Rows 0 and 1 and column 0 of every row start at 2 and the rest at 0; the unlock
                // checks act only on entries that are 0.
                rowRecords[index][col] = (byte) (index != 0 && index != 1 && col != 0 ? 0 : 2);
            }
        }

        // After the clear, the first reward entry starts already granted.
        extraRecords[0][0] = 1;
    }

    private static void fillDefaultFlags() {
        int index;
        // Index 0 is skipped, and entries already set to 2 are kept; only zeros become 1.
        for (index = 1; index < flagBytes.length; ++index) {
            if (flagBytes[index] == 0) {
                flagBytes[index] = 1;
            }
        }

        for (index = 0; index < bonusFlags.length; ++index) {
            if (bonusFlags[index] == 0) {
                bonusFlags[index] = 1;
            }
        }

        for (index = 0; index < extraRecords.length; ++index) {
            for (int idx = 0; idx < extraRecords[index].length; ++idx) {
                if (extraRecords[index][idx] == 0) {
                    extraRecords[index][idx] = 1;
                }
            }
        }

        for (index = 0; index < rowRecords.length; ++index) {
            // Column 0 is skipped, so it keeps whatever value reset gave it.
            for (int col = 1; col < rowRecords[index].length; ++col) {
                if (rowRecords[index][col] == 0) {
                    rowRecords[index][col] = 1;
                }
            }
        }

    }

    private static void checkBonusUnlocks() {
        for (int index = 0; index < bonusFlags.length; ++index) {
            // Checking for 0 first makes each unlock fire once; each one queues a category 4 event
            // and adds 2 to bestScore.
            if (bonusFlags[index] == 0 && level >= GameData.unlockTable[index][3]) {
                bonusFlags[index] = 1;
                recordEvent(4, index);
                bestScore += 2;
            }
        }

    }

    private static void checkRewards() {
        for (int index = 0; index < extraRecords.length; ++index) {
            for (int idx = 0; idx < extraRecords[index].length; ++idx) {
                if (checksum >= bonusCodes[index][idx] && extraRecords[index][idx] == 0) {
                    extraRecords[index][idx] = 1;
                    // The code packs the row in the high 16 bits and the enemy id in the low bits,
                    // so row 2 with id 5 gives 131077; the first column of a row also queues a
                    // category 0 event.
                    recordEvent(1, (index << 16) + enemyData[index][idx][0]);
                    if (idx == 0) {
                        recordEvent(0, index);
                    }
                }
            }
        }

    }

    private static void checkScoreUnlocks() {
        // The two times are added as ints before the widening to long.
        long total = (long) (elapsedTime + extraTime);

        // Rows 0 and 1 and column 0 start at 2 after reset, so the loops skip them.
        for (int idx = 2; idx < rowRecords.length; ++idx) {
            for (int col = 1; col < rowRecords[idx].length; ++col) {
                // A threshold value of 3 means a total of 30000 or more; each unlock queues a
                // category 3 event and adds 1 to bestScore.
                if (total >= (long) (optionValues[idx][col][0] * 10000) && rowRecords[idx][col] == 0) {
                    rowRecords[idx][col] = 1;
                    recordEvent(3, (idx << 16) + col);
                    bestScore += 1;
                }
            }
        }

    }

    private static void advanceProgress() {
        int lastValue = checksum;
        finalScore = 0;
        // Once checksum reaches the top limit, nothing more is awarded and rewards are not checked
        // again.
        if (lastValue < levelLimits[29]) {
            // The award comes from the player table in mode 5 only for actor limit 0, from the
            // boost table in mode 4 only when bonusUnlocked is set, and otherwise from the stage
            // table for actor limits 0 to 2; any other case awards 0.
            if (gameMode == 5) {
                if (actorLimit == 0) {
                    finalScore = playerSpeeds[configBytes[1]][0];
                }
            } else if (gameMode == 4) {
                if (bonusUnlocked) {
                    finalScore = playerSpeedsBoost[configBytes[1]][0];
                }
            } else if (actorLimit < 3) {
                finalScore = stageSpeeds[gameMode][actorLimit];
            }

            if (configBytes[4] == 2) {
                // Integer division adds a fifth: 100 becomes 120, but 7 becomes 8.
                finalScore += finalScore / 5;
            }

            checksum += finalScore;
            // Clamping at the cap means the extra bestScore point is given only on the call that
            // crosses it.
            if (checksum >= levelLimits[29]) {
                ++bestScore;
                checksum = levelLimits[29];
            }

            checkRewards();
        }

    }

    private static void updateRank() {
        int oldLevel = level;
        // rankForProgress never returns less than 1, so idx - 1 below is never negative.
        level = rankForProgress(checksum);
        canContinue = level > oldLevel;
        int idx = level < 30 ? level : 29;
        // Example: limits 1000 and 3000 with checksum 2000 give a bar of 240 * 1000 / 2000 = 120.
        barWidth = 240 * (checksum - levelLimits[idx - 1]) / (levelLimits[idx] - levelLimits[idx - 1]);
        if (level != 30) {
            for (int x = 0; x < rankBands.length; ++x) {
                // rankBand becomes the first band whose bound is above the level; if no band
                // qualifies below level 30, the old value stays.
                if (level < rankBands[x]) {
                    rankBand = x;
                    break;
                }
            }
        } else {
            rankBand = rankBands.length;
        }

        checkBonusUnlocks();
    }

    private static int rankForProgress(int progress) {
        int result = 30;

        // Gives the first level from 1 to 29 whose limit is still above the progress, or 30 past
        // them all; progress below levelLimits[1] gives 1.
        for (int lvl = 1; lvl < 30; ++lvl) {
            if (progress < levelLimits[lvl]) {
                result = lvl;
                break;
            }
        }

        return result;
    }

    // Animates the progress bar by one step; returns true once it reaches the current value
    private static boolean stepRankProgress() {
        int lvl = level < 30 ? level : 29;
        // maxW is the bar width for the level held on entry, so after a level-up the new span is
        // used only from the next call.
        int maxW = 240 * (checksum - levelLimits[lvl - 1]) / (levelLimits[lvl] - levelLimits[lvl - 1]);
        barWidth += 4;
        // levelScore converts the shown bar width back into points within the current span.
        levelScore = barWidth * (levelLimits[lvl] - levelLimits[lvl - 1]) / 240;
        if (barWidth >= 240 && level < 30) {
            ++level;
            rankUp = true;
            if (level < 30) {
                // At level 30 the bar stays full instead of restarting.
                barWidth = 0;
            }

            canContinue = true;
        }

        if (barWidth >= maxW) {
            barWidth = maxW;
            levelScore = checksum - levelLimits[lvl - 1];
            return true;
        } else {
            return false;
        }
    }

    private static void advanceTiming() {
        // Picks the time award by the same mode rules as advanceProgress; when no case applies,
        // highScores[0][1] keeps its previous value.
        if (gameMode == 5) {
            if (actorLimit == 0) {
                highScores[0][1] = playerSpeeds[configBytes[1]][1];
            }
        } else if (gameMode == 4) {
            if (bonusUnlocked) {
                highScores[0][1] = playerSpeedsBoost[configBytes[1]][1];
            }
        } else if (actorLimit < 3) {
            highScores[0][1] = stageSpeedsTimed[gameMode][actorLimit];
        }

        bonusPoints += highScores[0][1];
        // elapsedTime grows by the running total rather than the single award: two awards of 10
        // add 10 and then 20.
        elapsedTime += bonusPoints;
        checkScoreUnlocks();
    }

    /**
     * Moves values[0] toward values[1] by delta and returns true once it gets there; a delta of
     * zero or less jumps straight to the target.
     */
    private static boolean advanceCounter(int[] values, int delta) {
        if (delta <= 0) {
            values[0] = values[1];
            return true;
        } else {
            // Example: from 0 toward 10 with delta 4 the value goes 4, 8, then 12 clamped to 10,
            // returning true only on the third call.
            values[0] += delta;
            if (values[0] >= values[1]) {
                values[0] = values[1];
                return true;
            } else {
                return false;
            }
        }
    }

    // Stores the code in the first free slot of the category's queue; free slots hold -1
    private static void recordEvent(int category, int code) {
        if (eventQueue == null) {
            // Five categories are allocated lazily, each with ten slots; category must be from 0
            // to 4.
            eventQueue = new int[5][];
        }

        if (eventQueue[category] == null) {
            eventQueue[category] = new int[10];

            for (int slot = 0; slot < eventQueue[category].length; ++slot) {
                eventQueue[category][slot] = -1;
            }
        }

        // When all ten slots are used, the code is dropped without notice.
        for (int index = 0; index < eventQueue[category].length; ++index) {
            if (eventQueue[category][index] == -1) {
                eventQueue[category][index] = code;
                return;
            }
        }

    }

    protected final void pointerPressed(int x, int y) {
        // In states 6, 8 and 53 the touch goes to DeviceProfile unless it lies in the side strips:
        // x below 32 or above 208 with y from 104 to 156.
        if ((gameState == 6 || gameState == 8 || gameState == 53) && (x >= 32 || y >= 157 || y <= 103)
                && (x <= 208 || y >= 157 || y <= 103) && DeviceProfile.enabled) {
            DeviceProfile.handleTouch(x, y);
        }
        pointerX = x;
        pointerY = y;
        hasGrid = true;
        // pointerPressed is cleared on press and set on release, so the tap handlers fire only for
        // a finished tap.
        pointerPressed = false;
    }

    protected final void pointerReleased(int x, int y) {

        if (gameState == 47) {
            // In state 47 the position is reset to -1, so regions that start at zero or more do
            // not match this release.
            pointerX = -1;
            pointerY = -1;
        } else {
            pointerX = x;
            pointerY = y;
        }
        DeviceProfile.dragging = false;
        // Releases go to DeviceProfile in the game states without the side strip test used for
        // presses and drags.
        if (gameState == 6 || gameState == 8 || gameState == 53) {
            DeviceProfile.handleTouch(x, y);
        }

        // Any key held by the touch is released, then -256 is stored to mean no key.
        keyReleased(GameScreen.lastKeyCode2);
        GameScreen.lastKeyCode2 = -256;
        GameScreen.hasGrid = false;
        pointerPressed = true;
        lastTouch = false;
    }

    protected final void pointerDragged(int x, int y) {
        lastTouch = true;
        pointerX = x;
        pointerY = y;
        DeviceProfile.dragging = true;
        if ((gameState == 6 || gameState == 8 || gameState == 53) && (x >= 32 || y >= 157 || y <= 103)
                && (x <= 208 || y >= 157 || y <= 103) && DeviceProfile.enabled) {
            DeviceProfile.handleTouch(x, y);
        }
    }

    // Turns a tap on the left or right arrow area into a key press
    private void handleSideButtons(int keyCode, int keyCode2, int offsetY) {
        // The left box spans 35 pixels left of keyCode and the right box starts at keyCode2; both
        // start 12 pixels above offsetY and are 32 pixels high.
        if (inRegion(keyCode - 35, offsetY - 12, 35, 32)) {
            if (!pointerPressed) {
                return;
            }

            // Press and release are sent together, so one tap gives one full key stroke.
            this.keyPressed(-3);
            this.keyReleased(-3);
        } else if (inRegion(keyCode2, offsetY - 12, 35, 32) && pointerPressed) {
            this.keyPressed(-4);
            this.keyReleased(-4);
        }

    }

    // Turns a tap on the soft key areas at the bottom into soft key presses
    private void handleBottomButtons() {
        // States 47 and 50 ignore the soft key areas.
        if (gameState != 47 && gameState != 50) {
            // The left soft key area covers x 0 to 60 and the right one x 180 to 240, both for y
            // 240 to 260.
            if (inRegion(0, 240, 60, 20)) {
                if (pointerPressed) {
                    this.keyPressed(-6);
                    this.keyReleased(-6);
                }

            } else if (inRegion(180, 240, 60, 20)) {
                if (pointerPressed) {
                    this.keyPressed(-7);
                    this.keyReleased(-7);
                }

            }
        }
    }

    private static void resetInput() {
        pointerX = -1;
        pointerY = -1;
        pointerPressed = false;
        hasGrid = false;
        lastTouch = false;
    }

    private static boolean inRegion(int x1, int y1, int width, int height) {
        // Bounds are inclusive, so a width of 35 covers 36 pixels; a position of -1 fails any
        // region that starts at zero or more.
        return pointerX >= x1 && pointerX <= x1 + width && pointerY >= y1 && pointerY <= y1 + height;
    }

}
