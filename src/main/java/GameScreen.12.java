/*
 * Draws four MIDP game-canvas screens from shared static state: the stage picker with a rotating
 * track preview, a scoreboard whose rows count up one after another, a results screen with a rank
 * progress bar and level-up banner, and a paged list of unlocked content. Each screen draws its
 * static layer once between pushGraphics and popGraphics when needsRedraw or a dirty flag is set,
 * then calls drawBackground and paints the per-frame parts on top. Input comes from negative
 * entries in keyStates, and screens move on through setState, saveGame and openMainMenu. timeLeft,
 * barBlink, countdown and pendingRedrawMask carry each screen's progress between frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Thirty-one ascending thresholds from 0 to 1,000,000: 8,000, then steps of 20,000 up to
     * 300,000, then steps of 50,000.
     */
    static final int[] scoreSteps = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    static final int[][] itemInfo;
    static final int[][] categoryInfo;
    static final int[][] itemMatrix;
    static final int[][] columnTables;
    static final int[] dataTable;
    static Graphics graphics;
    static Graphics screenGraphics;
    static long timeMark;
    static byte[] keyStates;
    static long storedTime;
    static int frameCounter;
    static long currentTime;
    static int gameState;
    static boolean stateFlag;
    static boolean modeFlag;
    /**
     * When set, each draw method first repaints its static layer and resets its per-screen
     * counters before drawing the frame.
     */
    static boolean needsRedraw;
    static int frameDelta;
    static Sprite[] buttonSprites;
    static int storedIndex;
    static int storedCount;
    static int[] menuChoice;
    static boolean menuActive;
    /**
     * Indexed by menuDepth; drawStageMenu repaints its static panel when the entry is true and
     * clears it afterwards.
     */
    static boolean[] dirtyFlags;
    static int menuDepth;
    static byte[] configBytes;
    static int gameMode;
    static boolean hasFinished;
    static int[] costs;
    static String statusText;
    static int statusValue;
    static boolean useCustomStage;
    static int[] labelIds;
    static int[] entityData;
    static int[][] animFrames;
    static byte[][][] frameBytes;
    static int[][][] enemyData;
    static int level;
    static byte[][] cellStates;
    static int[][] bestScores;
    static boolean rankUp;
    static boolean canContinue;
    /**
     * In drawResults, a positive value counts the level-up banner down by frameDelta each frame,
     * and any negative value makes the screen save and leave. drawHighScores only resets it.
     */
    static long timeLeft;
    static int bonusPoints;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static int actorLimit;
    static int animFrame2;
    static final int[] levelLimits;
    static final int[][] bonusCodes;
    static byte[][] extraRecords;
    /**
     * One array per info page, five pages in all. Each entry packs a group index in the high 16
     * bits and a value in the low 16 bits, and -1 ends the list early.
     */
    static int[][] eventQueue;
    /**
     * Current info page, 0 to 4. Page 4 is the last, and going past it returns to the main menu.
     */
    static int menuPage;
    /**
     * Index of the first of the three visible entries on the current info page.
     */
    static int menuCursor;
    static int checksum;
    static int finalScore;
    static int levelScore;
    static int barWidth;
    /**
     * True while the results progress bar is still filling. After that, timeLeft drives the
     * level-up banner.
     */
    static boolean barBlink;
    static int countdown;
    /**
     * Ten rows, each holding [amount shown, amount whose twentieth is passed to advanceCounter as
     * the step].
     */
    static int[][] highScores;
    static boolean allShown;
    /**
     * Bits 0 to 9 mean a scoreboard row label is still waiting to be drawn. Bits 16 to 25 mean
     * that row's amount is still counting and is repainted every frame.
     */
    static int pendingRedrawMask;

    /**
     * Draws the stage list for category configBytes[1]. Rows are 48 px apart from y = 24. The
     * selected row gets a title, a track preview, its goal and its best result, or an unlock hint
     * when the row is locked.
     */
    private static void drawStageMenu(int selection) throws Exception
    {
        byte cfg = configBytes[1];
        if (needsRedraw || dirtyFlags[menuDepth])
        {
            pushGraphics();
            drawStatusPanel(graphics, Resources.getString(171), 4, 11, 100, Resources.getString(2), extraRecords[cfg][selection] == 0 ? null : Resources.getString(1), true, true);
            sprites[33].paint(graphics, 8, 120, 35, 0);

            // A negative theme byte falls back to theme 1, so the GameData.entries lookup never
            // gets a negative index.
            byte theme = configBytes[4];
            if (configBytes[4] < 0)
                theme = 1;
            int backgroundSprite = GameData.entries[theme][1];
            sprites[backgroundSprite].frame = 0;

            // The background is clipped to the top 220 rows, and the full 240x260 clip is restored
            // straight afterwards for the rest of the frame.
            setClip(0, 0, 240, 220);
            sprites[backgroundSprite].paint(graphics, 0, 0, 212, 0);
            setClip(0, 0, 240, 260);

            dirtyFlags[menuDepth] = false;
            popGraphics();
        }

        // In state 33 the preview and best-score block are skipped, and the rows are drawn through
        // pushGraphics instead of over a fresh background.
        if (gameState == 33)
            pushGraphics();
        else
            drawBackground();
        int rowY = 24;
        for (int row = 0; row < enemyData[cfg].length; row++)
        {
            int type = enemyData[cfg][row][0];

            // extraRecords is 0 for a locked row, which shows a placeholder frame. Any other value
            // shows the row type's icon, using frame 0 when selected and 1 otherwise.
            if (extraRecords[cfg][row] == 0)
            {
                sprites[33].paint(graphics, 10, rowY, 35, 0);
            }
            else
            {
                int iconFrame = itemInfo[type][1];
                sprites[49].frame = selection == row ? 0 : 1;
                sprites[49].paint(graphics, iconFrame, rowY, 35, 0);
            }

            if (selection == row)
                sprites[33].paint(graphics, 9, rowY, 35, 0);

            // A value of 1 adds a badge that blinks with frameCounter, visible for 5 frames out of
            // every 10.
            if (extraRecords[cfg][row] == 1 && frameCounter % 10 < 5)
                 sprites[33].paint(graphics, 24, rowY + 0, 75, 0);

            rowY += 48;
        }

        int selectedType = enemyData[cfg][selection][0];
        // Locked rows show string 230 in place of the item title.
        int titleId = extraRecords[cfg][selection] != 0 ? itemInfo[selectedType][0] : 230;
        uiSprites[2].frame = 1;
        drawLabel(titleId, 2, 120, 102, Graphics.TOP | Graphics.HCENTER);
        if (extraRecords[cfg][selection] != 0 && gameState != 33)
        {
            if(menuActive)
            {
            // track preview: each sample is rotated and projected, then joined by lines
            int centerX = 155, centerY = 164;
            int lastX = 0, lastY = 0;
            // The track is read from the entry chosen at the current menuDepth, not from
            // selection. Each byte holds a radius in its low 5 bits and a signed height in its
            // upper bits.
            byte[] track = frameBytes[configBytes[1]][menuChoice[menuDepth]];
            // Thirty-three steps over 32 samples: step 32 wraps to sample 0 (step & 31), which
            // closes the loop. 32 steps of 64 units make 2048, one full turn.
            for (int step = 0; step <= 32; step++)
            {
                // Angles use 2048 units per turn. The currentTime >> 7 term turns the whole loop
                // one sample further for every 128 units of currentTime.
                int angle = 64 * (step + (int)(currentTime >> 7));
                angle &= 2048 - 1;
                int sample = step & 31;

                // Radius in 12-bit fixed point, where 12 means 1.0. For example, byte 0x45 gives 5
                // << 12 / 12 = 1706.
                int radius = ((track[sample] & 31) << 12) / 12;

                // The signed shift yields -4..3. After subtracting 1 and scaling by 4096/8, height
                // spans -2560..1024. Byte 0x45 gives 2 - 1 = 1, so height 512.
                int height = track[sample] >> 5;
                height--;
                height <<= 12;
                height >>= 3;

                int sideOffset = radius * Resources.sinTable[angle] >> 12;
                // With 2048 units per turn, (512 - angle) indexes the sine table as a cosine,
                // giving depth. Adding depth/4 to height tilts the ring toward the viewer.
                int depth = radius * Resources.sinTable[(512 - angle) & (2048 - 1)] >> 12;
                height += depth >> 2;

                // Perspective factor 2^26 / (depth + 32768), which is 2048 at depth 0. Radius tops
                // out near 10581, so the denominator stays between about 22187 and 43349 and never
                // reaches zero.
                int scale = 67108864 / (depth + 32768);

                // The multiply and two 12-bit shifts come to sideOffset * scale / 2^19. At scale
                // 2048 one radius unit (4096) becomes 16 px. Peak products stay near 1.0e9, inside
                // int range.
                sideOffset = sideOffset * scale * 32;
                sideOffset >>= 12;
                sideOffset >>= 12;

                height = height * scale * 32;
                height >>= 12;
                height >>= 12;

                int pointX = centerX + sideOffset;
                int pointY = centerY - height;

                if (step > 0)
                {
                    // Brightness is scale²·2 / 4096, clamped to 0..4096, so shade runs from 2048
                    // to 4096: half to full strength of the base colour. At depth 0, brightness
                    // 2048 gives shade 3072, and the colour becomes (188, 157, 33).
                    int brightness = (scale * scale) << 1;
                    brightness >>= 12;
                    brightness = Math.min(Math.max(brightness, 0), 4096);
                    int shade = 2048 + ((2048 * brightness) >> 12);

                    int r = 251 * shade;
                    r >>= 12;
                    int g = 210 * shade;
                    g >>= 12;
                    int b = 45 * shade;
                    b >>= 12;

                    int color = (r << 16) + (g << 8) + b;
                    graphics.setColor(color);
                    graphics.drawLine(lastX, lastY, pointX, pointY);
                    // The second and third lines, one pixel lower and one pixel right, thicken the
                    // stroke.
                    graphics.drawLine(lastX, lastY + 1, pointX, pointY + 1);
                    graphics.drawLine(lastX + 1, lastY, pointX + 1, pointY);
                }
                lastX = pointX;
                lastY = pointY;
            }
            }
            uiSprites[1].frame = 0;
            drawString(enemyData[cfg][selection][3] + Resources.getString(227), 1, 160, 190, Graphics.TOP | Graphics.HCENTER, false);
            // -1 means no best result is stored. Type 0 shows a rank string picked by cellStates,
            // types 2 to 5 show time in format 11 (mm:ss.hh), and type 1 shows a count with a unit
            // string. Other types show nothing.
            if (bestScores[cfg][selection] != -1)
            {
                uiSprites[1].frame = 2;
                drawString(Resources.getString(228), 1, 160, 200, Graphics.TOP | Graphics.HCENTER);
                uiSprites[1].frame = 0;
                String bestText = null;
                if (enemyData[cfg][selection][0] == 0)
                    bestText = Resources.getString(269 + cellStates[cfg][selection]);
                else if (enemyData[cfg][selection][0] == 4 || enemyData[cfg][selection][0] == 3 || enemyData[cfg][selection][0] == 2 || enemyData[cfg][selection][0] == 5)
                    bestText = formatTime(bestScores[cfg][selection], 11);
                else if (enemyData[cfg][selection][0] == 1)
                    bestText = "" + bestScores[cfg][selection] + " " + Resources.getString(272);

                if (bestText != null)
                    drawString(bestText, 1, 160, 210, Graphics.TOP | Graphics.HCENTER, false);
            }
        }
        else if (extraRecords[cfg][selection] == 0)
        {
            // The locked hint joins string 260 with the rank that bonusCodes requires, wrapped to
            // 120 px.
            String lockedText = Resources.getString(260) + rankForProgress(bonusCodes[cfg][selection]);
            uiSprites[0].frame = 0;
            uiSprites[1].frame = 0;
            lockedText = wrapText(lockedText, 1, 120);
            drawLabel(lockedText, 1, 160, 160, Graphics.TOP | Graphics.HCENTER);
        }

        uiSprites[2].frame = 1;
        drawLabel(categoryInfo[cfg][1], 2, 160, 124, Graphics.TOP | Graphics.HCENTER);
        byte selectedState = cellStates[cfg][selection];
        // A cell state of -1 hides the medal strip. Otherwise the offset cycles through frameSize
        // + 20 values, and the last 20 are held at 0, so the strip pauses between passes.
        if (selectedState != -1)
        {
            int frameHeight = sprites[50].frameSize(0), offset = 0;
            offset = animFrame2 % (frameHeight + 20);
            if (offset >= frameHeight)
                offset = 0;
            sprites[50].frame = selectedState;
            sprites[50].paint(graphics, 0, offset, 220, 212, 0);
        }
    }
    /**
     * Builds a time string from milliseconds using bit flags: 1 adds two-digit minutes, 2 adds
     * seconds, 4 adds milliseconds, 8 adds hundredths and 16 adds tenths. Only the first of 4, 8
     * and 16 takes effect. Format 0 returns the raw number.
     */
    private static String formatTime(long longValue, int format)
    {
        String text = "";

        int minutes = (int) (longValue / 60000);
        int seconds = (int) ((longValue % 60000) / 1000);
        int totalSeconds = (int) (longValue / 1000);
        int totalHundredths = (int) longValue / 10;
        int totalTenths = (int) longValue / 100;

        int millis = (int) (longValue % 1000);
        int hundredths = (int) (longValue % 1000) / 10;
        int tenths = (int) (longValue % 1000) / 100;

        // Format 0 returns the plain value, e.g. 83456 gives "83456".
        if (format == 0)
        {
            text += longValue;
            return text;
        }

        if ((format & 1) != 0)
        {
            text += (minutes < 10 ? "0" : "") + minutes;
        }

        // With minutes, seconds are padded to two digits after a colon. Without them, total
        // seconds are used, so 83456 gives "83".
        if ((format & 2) != 0)
        {
            text += ((format & 1) != 0) ? ":" + (seconds < 10 ? "0" : "") + seconds : "" + totalSeconds;
        }

        if ((format & 4) != 0)
        {
            // Without flag 2, the built text is replaced by the whole millisecond value. With it,
            // three padded digits follow, e.g. 83456 with flags 1|2|4 gives "01:23.456".
            text = ((format & 2) == 0) ? "" + longValue : text + "." + (millis < 10 ? "00" : millis < 100 ? "0" : "") + millis;
            return text;
        }
        else if ((format & 8) != 0)
        {
            // Format 11 (1|2|8) turns 83456 into "01" + ":23" + ".45" = "01:23.45". Without flag 2
            // the result is the total in hundredths, here "8345".
            text = ((format & 2) != 0) ? text + "." + (hundredths < 10 ? "0" : "") + hundredths : "" + totalHundredths;
            return text;
        }
        else if ((format & 0x10) != 0)
        {
            text = ((format & 2) != 0) ? text + "." + tenths : "" + totalTenths;
            return text;
        }
        return text;
    }
    /**
     * Formats an amount with a space between each group of three digits and a trailing " $". For
     * example, 1234567 gives "1 234 567 $", 999 gives "999 $" and 0 gives "0 $".
     */
    private static String formatNumber(int value)
    {
        String result = "";
        String sign = value < 0 ? "-" : "";
        int absolute = Math.abs(value);
        int rest = absolute;
        String digits = "";
        int count = 0;
        while(rest >= 10)
        {
            int digit = (rest % 10);
            // Digits are peeled from the right. A space is placed before every third one, except
            // the very first digit taken (rest == absolute), so a group never has a trailing
            // space.
            digits = digit + ((count % 3) == 0 && rest != absolute ? " " : "") + digits;
            rest /= 10;
            count++;
        }

        // The leading digit left in rest gets a space only when it starts a new group. For
        // 1234567, count ends at 6, so the 1 is followed by a space.
        result = sign + rest + ((count % 3) == 0 && rest != absolute ? " " : "") + digits + " $";
        return result;
    }

    /**
     * Scoreboard that counts rows up one after another. Each frame, rows are processed in order
     * until advanceCounter returns false. A confirm press either fills every row at once or, when
     * all rows are shown, saves and moves on.
     */
    private static void drawHighScores() throws Exception
    {
            if (needsRedraw)
            {
                // -1 sets every bit, so all row labels get drawn and all amounts are marked as
                // counting. Row 0 starts at zero, and rows 1 to 8 take their target from costs via
                // columnTables.
                pendingRedrawMask = -1;
                allShown = false;
                timeLeft = 0;
                highScores[0][0] = 0;
                for (int row = 1; row <= 8; row++)
                {
                    highScores[row][0] = 0;
                    highScores[row][1] = costs[columnTables[row][2]];
                }

                int titleId = 268, titleY = 45;

                pushGraphics();
                drawStatusPanel(graphics, Resources.getString(178), 15, 11, 107, null, Resources.getString(0), false, false);
                // After a finished run the title becomes string 267. The actor-limit badge shows
                // only outside modes 1, 4 and 5, and it pushes the title down to y = 50.
                if (hasFinished)
                {
                    titleId = 267;
                    if (!(gameMode == 4 || gameMode == 5 || gameMode == 1))
                    {
                        int limit = actorLimit;
                        boolean lowLimit = limit == 1 || limit == 2;
                        uiSprites[3].measure(136 + limit);
                        uiSprites[3].frame = lowLimit ? 0 : 1;
                        drawLabel(308 + limit, 3, 120, 77, Graphics.TOP | Graphics.HCENTER);
                        titleY = 50;
                    }
                }
                uiSprites[2].frame = 0;
                drawString(Resources.getString(titleId), 2, 120, titleY, Graphics.TOP | Graphics.HCENTER);
                popGraphics();
            }
            drawBackground();
            uiSprites[1].frame = 0;
            uiSprites[2].frame = 2;

            for (int row = 0; row < 10; row++)
            {
                // Row 9 appears only after a finished run in mode 5. Otherwise it is skipped, and
                // reaching it marks the board as complete.
                if (row == 9 && (gameMode != 5 || !hasFinished))
                {
                    allShown = true;
                    continue;
                }

                // A label is drawn once into the pushed layer, and then its bit is cleared.
                if ((pendingRedrawMask & (1 << row)) != 0)
                {
                    pushGraphics();
                    drawLabelEx(312 + row, 1, 20, 115 + row * 12, 20, false);
                    popGraphics();
                    pendingRedrawMask &= ~(1 << row);
                }

                // While a row's amount is still changing, it is painted over the background every
                // frame. It is not pushed until advanceCounter reports the row as done.
                if ((pendingRedrawMask & (1 << (row + 16))) != 0)
                {
                    String scoreText = formatNumber(highScores[row][0]);
                    drawString(scoreText, 2, 220, 115 + row * 12, Graphics.TOP | Graphics.RIGHT);
                }

                // The step passed is one twentieth of the row's second entry, e.g. 250 for 5000. A
                // false result breaks the loop, so later rows wait and are not drawn this frame.
                if (advanceCounter(highScores[row], highScores[row][1] / 20))
                {
                    pushGraphics();
                    String scoreText = formatNumber(highScores[row][0]);
                    drawString(scoreText, 2, 220, 115 + row * 12, Graphics.TOP | Graphics.RIGHT);
                    popGraphics();

                    pendingRedrawMask &= ~(1 << (row + 16));
                }
                else
                    break;

                if (row == 9)
                {
                    allShown = true;
                }
            }
            if (allShown)
            {
                uiSprites[2].frame = 0;
                String totalLabel = Resources.getString(234);
                drawString(totalLabel, 2, 20, 232, Graphics.TOP | Graphics.LEFT);
                String totalText = formatNumber(bonusPoints);
                drawString(totalText, 2, 220, 232, Graphics.TOP | Graphics.RIGHT);
            }

            // Entries 15, 18 and 6 of keyStates act as confirm. Before all rows are shown, confirm
            // calls advanceCounter with step 0 on every row and marks the board complete. After
            // that, it saves and picks state 36 when finalScore is positive, or state 37
            // otherwise.
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
            {
                if (allShown)
                {
                     saveGame();
                     if (finalScore > 0)
                     {
                         setState(36);
                     }
                     else
                     {
                         setState(37);
                         menuPage = 0;
                         menuCursor = 0;
                     }
                }
                else
                {
                     for (int row = 0; row < 10; row++)
                     {
                        advanceCounter(highScores[row], 0);
                     }
                     allShown = true;
                }
            }
    }
    /**
     * Results screen in three phases: the rank bar fills while barBlink is true; then, if
     * canContinue, a level-up banner shows for 12288 time units; when timeLeft turns negative,
     * unlocks are checked, the game is saved and state 37 begins.
     */
    private static void drawResults() throws Exception
    {
        // Layout 2 shifts the score block 35 px to the right and swaps the title for wrapped text
        // and a sprite.
        int shift = configBytes[4] == 2 ? 35 : 0;

        if (needsRedraw || rankUp)
        {
            rankUp = false;
            pushGraphics();
            timeLeft = 0;
            countdown = 0;
            barBlink = true;
            drawStatusPanel(graphics, Resources.getString(178), 15, 11, 107, null, Resources.getString(0), false, true);
            if (configBytes[4] != 2)
            {
                int titleY = 45;
                if (!(gameMode == 4 || gameMode == 5 || gameMode == 5 || gameMode == 1))
                {
                    int limit = actorLimit;
                    boolean lowLimit = limit == 1 || limit == 2;
                    uiSprites[3].measure(136 + limit);
                    uiSprites[3].frame = lowLimit ? 0 : 1;
                    drawLabel(308 + limit, 3, 120, 77, Graphics.TOP | Graphics.HCENTER);
                    titleY = 50;
                }

                uiSprites[1].frame = 1;
                drawString(Resources.getString(267), 1, 120, titleY, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                uiSprites[1].frame = 1;
                String intro = Resources.getLabel(297);
                intro = wrapText(intro, 1, 240);
                drawLabel(intro, 1, 120, 60, Graphics.TOP | Graphics.HCENTER);
                setClip(0, 0, 240, 220);
                sprites[30].frame = 0;
                sprites[30].paint(graphics, 0, countdown, 250, 0);
                setClip(0, 0, 240, 260);
            }
            uiSprites[1].frame = 0;
            int labelId = 295;
            drawLabel(labelId, 1, 120 + shift, 130, Graphics.TOP | Graphics.HCENTER);
            // finalScore is split into three digits drawn from sprite frames 135 to 144, with 6 px
            // gaps between digits.
            int hundreds = (finalScore / 100), tens = ((finalScore % 100) / 10), ones = finalScore % 10;
            int hundredsWidth = uiSprites[3].measure(135 + hundreds), tensWidth = uiSprites[3].measure(135 + tens),
                    onesWidth = uiSprites[3].measure(135 + ones);
            uiSprites[3].frame = 1;
            int x, startX = 0, totalWidth = 0;
            // The digit block is centred on 240 px. When there is no hundreds digit, hundredsWidth
            // is set to -6, so the x += hundredsWidth + 6 step below adds nothing and tens starts
            // at startX. For 47, x = (240 - (w4 + w7 + 6)) / 2.
            if (hundreds > 0)
            {
                totalWidth = hundredsWidth + tensWidth + onesWidth + 12;
                x = totalWidth;
                x = (240 - x) >> 1;
                x += shift;
                startX = x;
                uiSprites[3].paint(graphics, 135 + hundreds, x, 145, 0);
            }
            else
            {
                totalWidth = tensWidth + onesWidth + 6;
                x = totalWidth;
                x = (240 - x) >> 1;
                x += shift;
                startX = x;
                hundredsWidth = -6;
            }
            x += hundredsWidth + 6;
            uiSprites[3].paint(graphics, 135 + tens, x, 145, 0);
            x += tensWidth + 6;
            uiSprites[3].paint(graphics, 135 + ones, x, 145, 0);
            // The "+" is right-aligned 6 px left of the first digit.
            drawString("+", 3, startX - 6, 150, Graphics.TOP | Graphics.RIGHT);
            popGraphics();
        }
        drawBackground();
        // levelIndex is capped at 29 and must be at least 1, because the previous limit is read at
        // levelIndex - 1.
        int levelIndex = level < 30 ? level : 29;
        // Full bar width is 240 px, scaled by progress between the two level limits. With limits
        // of 8000 and 20000 and a checksum of 14000, the width is 240 * 6000 / 12000 = 120.
        int progressWidth = 240 * (checksum - levelLimits[levelIndex - 1]) / (levelLimits[levelIndex] - levelLimits[levelIndex - 1]);
        graphics.setColor(7639706);
        graphics.fillRect(0, 220, 240, 5);
        graphics.setColor(0);
        graphics.fillRect(1, 221, 238, 3);
        graphics.setColor(6610664);
        // The fill uses barWidth, and the shimmer sprite is painted at its edge only while the
        // fill is behind the target width and the bar phase is still active.
        graphics.fillRect(1, 221, barWidth - 2, 3);
        if(barWidth < progressWidth && barBlink)
        {
            int frameWidth = sprites[33].frameSize(0), animOffset = animFrame2 % frameWidth;
            sprites[33].paint(graphics, 0, animOffset, barWidth, 221, 0);
        }

        // Five tick marks at x = 40, 80, ..., 200 divide the bar into six equal parts.
        for(int tick = 1; tick < 6; tick++)
        {
            graphics.setColor(7639706);
            graphics.fillRect(tick * 40, 221, 1, 3);
        }
        uiSprites[0].frame = 0;
        levelIndex = level < 30 ? level : 29;
        int reached = levelLimits[levelIndex - 1] + levelScore, needed = levelLimits[levelIndex];
        drawString(Resources.getString(295) + ": " + reached + "/" + needed, 0, 120 + shift, 200, Graphics.TOP | Graphics.HCENTER);

        // The bar phase ends only when stepRankProgress returns true and canContinue is set. The
        // banner timer then starts at 12288.
        if (barBlink)
        {
            if (stepRankProgress() && canContinue)
            {
                barBlink = false;
                timeLeft = 12000 + 288;
            }
        }
        else if (timeLeft > 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 105, 240, 70);

            uiSprites[1].frame = 1;
            drawLabel(296, 1, 120, 120, Graphics.TOP | Graphics.HCENTER);

            // Two-digit levels put the tens digit right-aligned 2 px left of centre and the ones
            // digit at x = 122. Single digits are centred.
            if (level >= 10)
            {
                int tensFrame = 135 + (level / 10);
                int tensX = 120 - uiSprites[3].measure(tensFrame) - 2;
                uiSprites[3].paint(graphics, tensFrame, tensX, 135, 0);
                int onesFrame = 135 + (level % 10);
                uiSprites[3].paint(graphics, onesFrame, 122, 135, 0);
            }
            else
            {
                int digitFrame = 135 + level;
                int digitX = 240 - uiSprites[3].measure(digitFrame);
                digitX >>= 1;
                uiSprites[3].paint(graphics, digitFrame, digitX, 135, 0);
            }
            // Landing exactly on 0 is changed to -1, so the exit check below also fires then. An
            // overshoot below 0 exits without this step.
            timeLeft -= frameDelta;

            if (timeLeft == 0)
                timeLeft = -1;
        }

        // Confirm first advances the rank state. During the bar phase, or in layout 2 with
        // countdown below -9, it jumps straight to the banner, or exits when canContinue is false.
        // During the banner it exits at once.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
        {
            updateRank();
            stepRankProgress();
            if (barBlink || (configBytes[4] == 2 && countdown < -9))
            {
                countdown = -9;
                barBlink = false;
                timeLeft = canContinue ? 12000 + 288 : -1;
            }
            else if (timeLeft > 0)
            {
                timeLeft = -1;
            }
        }
        if (timeLeft < 0)
        {
            checkBonusUnlocks();
            saveGame();
            setState(37);
            menuPage = 0;
            menuCursor = 0;
        }
    }
    /**
     * Returns to the main menu. Resources are re-initialised when counts[0] is below 7, state 16
     * is set, and unless a custom stage is active, a menu is opened that depends on device
     * features.
     */
    private static void openMainMenu() throws Exception
    {
        if (Resources.counts[0] < 7)
            Resources.initialize();
        setState(16);
        if (useCustomStage)
            return;
        // Menu 25 is used with both touch and vibration, 24 with touch only, 28 with vibration
        // only and 0 with neither.
        int menuId = DeviceProfile.hasTouch() && DeviceProfile.hasVibration() ? 25 : DeviceProfile.hasTouch() ? 24 : DeviceProfile.hasVibration() ? 28 : 0;
        openMenu(menuId);
        enterSubmenu(1);
    }
    /**
     * Shows one of five info pages, three entries at a time from menuCursor. Null pages are
     * skipped, confirm moves to the next page (or to the main menu after page 4), and up and down
     * scroll through the entries.
     */
    private static void drawMenuPage() throws Exception
    {
        int textX = 0, textY = 0, anchor = 0, spriteIndex = 0, frame = 0, spriteX = 0, spriteY = 0;

        // With no queue at all, or an empty last page, the screen goes straight back to the main
        // menu. An empty earlier page just moves to the next page on the following frame.
        if (eventQueue == null)
        {
            openMainMenu();
            return;
        }

        if (eventQueue[menuPage] == null)
        {
            if (menuPage == 4)
            {
                openMainMenu();
                return;
            }
            menuPage++;
            menuCursor = 0;
            return;
        }

        String text = null;
        drawStatusPanel(graphics, Resources.getString(251), 15, 11, 117, null, Resources.getString(189), false, true);
        uiSprites[2].frame = 1;
        drawString(Resources.getString(261), 2, 120, 55, Graphics.TOP | Graphics.HCENTER);
        drawLabel(wrapText(Resources.getString(262 + menuPage), 2, 240), 2, 120, 70, Graphics.TOP | Graphics.HCENTER);

        int index = menuPage, shown = 0, count = 0;
        // Every entry before the -1 terminator is counted in count. Only the three from menuCursor
        // onward are drawn, with shown used to stack them 35 px apart on pages 1 and 3.
        for (int x = 0; x < eventQueue[index].length; x++)
        {
            if (eventQueue[index][x] == -1)
                break;
            if (x < menuCursor || x >= 3 + menuCursor)
            {
                count++;
                continue;
            }

            // Low 16 bits select the item, and the high 16 bits (arithmetic shift) select its
            // category or group on pages 1 and 3.
            int value = eventQueue[index][x] & 0xFFFF;
            int group = eventQueue[index][x] >> 16;

            if (index == 0)
            {
                text = Resources.getString(categoryInfo[value][1]);
                spriteIndex = value;
                frame = 0;
                textX = 120;
                textY = 125;
                // Anchor 17 is Graphics.TOP | Graphics.HCENTER.
                anchor = 17;
                spriteX = (240 - buttonSprites[spriteIndex].width(0)) >> 1;
                spriteY = 135;
            }
            else if (index == 1)
            {
                String categoryName = Resources.getString(categoryInfo[group][1]);
                text = "" + categoryName + "\n" + Resources.getString(itemInfo[value][0]);
                textY = 125 + shown * 35;
                textX = 80;
                anchor = Graphics.TOP | Graphics.LEFT;
                spriteIndex = 49;
                frame = itemInfo[value][1];
                spriteX = 50;
                spriteY = textY - 6;
            }
            else if (index == 2)
            {
                text = Resources.getString(itemMatrix[value][3]);
                textX = 120;
                textY = 125;
                anchor = 17;
                spriteIndex = itemMatrix[value][2];
                frame = 0;
                spriteX = 120;
                spriteY = 240 - 60;
            }
            else if (index == 3)
            {
                String groupName = Resources.getString(labelIds[group]);
                text = "" + groupName + "\n" + Resources.getString(animFrames[group][value]) + " " + value;
                textY = 125 + shown * 35;
                textX = 80;
                anchor = Graphics.TOP | Graphics.LEFT;
                spriteIndex = 49;
                frame = entityData[group];
                spriteX = 50;
                spriteY = textY + 0;
            }
            else if (index == 4)
            {
                text = Resources.getString(GameData.entries[value][0]);
                textX = 120;
                textY = 132;
                anchor = Graphics.TOP | Graphics.HCENTER;
                spriteIndex = GameData.entries[value][1];
                frame = 0;
                // Subtraction binds tighter than the shift, so this is (240 - width) >> 1, which
                // centres the sprite.
                spriteX = 240 - sprites[spriteIndex].measure(0) >> 1;
                spriteY = 240;
            }

            uiSprites[1].frame = 1;

            uiSprites[1].frame = 0;
            drawString(text, 1, textX, textY, anchor);

            setClip(0, 0, 240, 260);

            if (index == 0)
            {
                buttonSprites[spriteIndex].frame = 0;
                buttonSprites[spriteIndex].paintAt(graphics, frame, spriteX, spriteY, 0);
            }
            else
            {
                // Entry sprites, except the page 0 buttons, are clipped to the top 220 rows, and
                // the full clip is restored for the next entry.
                setClip(0, 0, 240, 220);
                sprites[spriteIndex].paint(graphics, frame, spriteX, spriteY, 0);
            }

            setClip(0, 0, 240, 260);
            shown++;
            count++;
        }
        // Arrow frames mark entries hidden above the window (menuCursor > 0) or below it (more
        // than three entries left).
        if(menuCursor > 0)
            sprites[47].paint(graphics, 6, 120, 115, 2);
        if(menuCursor + 3 < count)
            sprites[47].paint(graphics, 6, 120, 220, 0);

        if(keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
        {
            if(menuPage == 4)
            {
                openMainMenu();
            }
            else
            {
                menuPage++;
                menuCursor = 0;
            }
        }
        // Entries 11 or 3 move up, stopping at 0. Entries 12 or 9 move down while another entry
        // lies beyond the three-entry window, so the window never scrolls past the end.
        if(keyStates[11] < 0 || keyStates[3] < 0)
        {
            if(menuCursor > 0)
                menuCursor--;
        }
        else if((keyStates[12] < 0 || keyStates[9] < 0) && menuCursor + 3 < count)
        {
            menuCursor++;
        }
    }
}
