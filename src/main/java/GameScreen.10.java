/*
 * Runs the garage and career menu screens: the car setup hub, a statistics page, the part category
 * carousel, the per-category option list with purchasing, and the race list of a series. All of
 * them share static state. menuOptionNum holds the cursor for each depth given by
 * menuTypeDepthLevel, and itemRecovered or the per-depth isSelectionModeInitialized flag asks for
 * the static layer to be redrawn. Negative dataBuffer entries trigger key actions, and
 * temp2CurPlayerData holds the chosen car, series and race. Each screen redraws its static layer
 * between pushGraphics and popGraphics only when one of those flags is set, calls drawBackground,
 * and then draws the blinking overlays and handles input.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Ascending list of 31 values from 0 to 1000000: steps of 8000 and 12000 first, then 20000 up
     * to 300000, then 50000.
     */
    static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000,
            200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    /**
     * Row per car model. Column 2 is the body sprite index, 3 the name text id, 4 the frame in
     * sprite 48, and 5 the frame of the extra part on sprite 9; a negative column 5 makes the
     * carousel skip category 1.
     */
    static final int[][] elementMatrix;
    static final int itemGridSize;
    static final int[][] walkCycleValues;
    static final int[] speedCycleValues;
    /**
     * While true, the option list and race list draw a dialog instead of handling their normal
     * input.
     */
    static boolean dialogOpen;
    static int actionCode;
    static Graphics g;
    static Image offScreenImage3d;
    static Graphics offScreenGraphics3d;
    static long lastRepaint;
    /**
     * Per-key input slots; a negative entry fires that slot's action (19 goes back, 11/3/12/9 and
     * 13/5/14/7 navigate).
     */
    static byte[] dataBuffer;
    /**
     * Running counter used for blinking: `bonusCounter % 10 < 5` shows an overlay for 5 out of
     * every 10 counts.
     */
    static int bonusCounter;
    static int currentState;
    static int previousState;
    static int stateCounter;
    /**
     * `itemRecovered` makes every screen below redraw its static layer and reset its cursor.
     */
    static boolean optionFlag;
    static boolean pauseFlag;
    static boolean itemRecovered;
    static Graphics clipGraphics;
    static int scrollX;
    static int scrollY;
    static Image loadingSplash;
    static Sprite sCurMenuId;
    static Sprite bar;
    /**
     * Cursor row for each menu depth, indexed by menuTypeDepthLevel.
     */
    static int[] menuOptionNum;
    /**
     * Per-depth flag asking for the static layer to be redrawn; each screen clears it after
     * drawing.
     */
    static boolean[] isSelectionModeInitialized;
    static int menuTypeDepthLevel;
    /**
     * Index 0 is the current car model, 1 the series, 2 the chosen race, and 4 an index into
     * GameObjects.specialSprites (negative means none).
     */
    static byte[] temp2CurPlayerData;
    static int[] textLabelOffset;
    static int[] xSpriteOffsetTable;
    static byte[] categoryOptionCounts;
    static int[][] optionNameIds;
    /**
     * Indexed [category][option]; element 0 is the price in thousands, so a stored 15 costs 15000.
     */
    static byte[][][] optionPrices;
    static byte[] upgradeLevels;
    static int[] installedStats;
    static int[] previewStats;
    /**
     * Indexed [model][category]: the option installed on that car. Column 0 doubles as the body
     * palette and column 1 as the extra part palette.
     */
    static byte[][] modelsBoughtMatrix;
    /**
     * Per-category options being previewed but not yet installed; the stat bars and car preview
     * use these so a choice shows before it is bought.
     */
    static byte[] previewSelection;
    static int[][] pili;
    static short[][] baseCarStats;
    static int[][][] raceTable;
    static boolean useMetricUnits;
    static int highestHighScore;
    static int[] playerStats;
    /**
     * Used as the money balance: compared against prices and reduced on purchase.
     */
    static int timeStop;
    static int moneySpent;
    static int lowestHighScore;
    static Sprite[] sprites;
    static Sprite[] temp2CurrentScoreSprite;
    static int[] upgradeBonus;
    /**
     * Per setup-menu row: -1 means no new item, 0 means a new item whose x is still to be
     * measured, and a positive value is the x of the blinking marker.
     */
    static int[] newItemMarkerX;
    /**
     * Index of the part category currently open, shared by the carousel and the option list.
     */
    private static int enemyTime;
    public static boolean repaintFlag;
    /**
     * Horizontal slide of the carousel in pixels, set to ±30 on a move and eased back to 0.
     */
    static int carouselOffset;
    public static String gameMessage;
    static final int[] raceCarIndex;
    static byte[][] raceStates;
    static byte[] carUnlockStates;
    static byte[] bonusUnlockStates;
    /**
     * Per category and option: 0 is locked, 1 is available to buy (shown as new), 2 is bought.
     */
    static byte[][] optionUnlockStates;

    /**
     * Hub menu: rows start at y=125, 27 px apart, so row 2 sits at y=179. Confirming enters the
     * submenu of the highlighted row, and slot 19 goes back.
     */
    private static void drawSetupScreen()
            throws Exception {
        byte curModelIndex = temp2CurPlayerData[0];

        if (itemRecovered) {
            menuOptionNum[menuTypeDepthLevel] = 0;
        }
        if (itemRecovered || isSelectionModeInitialized[menuTypeDepthLevel]) {
            pushGraphics();
            if (itemRecovered) {
                int i;
                // All four markers reset to -1 so only the groups found below get a marker; the
                // scans start at index 1, leaving entry 0 out.
                for (i = 0; i < 4; i++) {
                    newItemMarkerX[i] = -1;
                }

                // a marker value of 0 means "new item available", its x position is filled in below
                for (i = 1; i < carUnlockStates.length; i++) {
                    if (carUnlockStates[i] == 1) {
                        newItemMarkerX[0] = 0;
                        break;
                    }
                }

                // Any option above index 0 in any category with state 1 marks row 1; the inner
                // break only stops scanning the current category.
                for (i = 0; i < optionUnlockStates.length; i++) {
                    for (int j = 1; j < optionUnlockStates[i].length; j++) {
                        if (optionUnlockStates[i][j] == 1) {
                            newItemMarkerX[1] = 0;
                            break;
                        }
                    }
                }

                for (i = 0; i < bonusUnlockStates.length; i++) {
                    if (bonusUnlockStates[i] == 1) {
                        newItemMarkerX[2] = 0;
                        break;
                    }
                }

                drawStatusPanel(g, Resources.getString(168) + "\n", 13, 11, 110, Resources.getString(2), Resources.getString(1), false, true);
                temp2CurrentScoreSprite[2].palette = 0;
                temp2CurrentScoreSprite[2].drawText(g, gameMessage, 140, 20, 1);
                int userCar = elementMatrix[curModelIndex][4];
                int curNCar = elementMatrix[curModelIndex][2];

                // The car is drawn at (170, 98) with its installed body palette.
                sprites[curNCar].palette = modelsBoughtMatrix[curModelIndex][0];
                sprites[curNCar].drawFrame(g, 0, 170, 98, 0);

                sprites[48].drawFrame(g, userCar, 45, 60, 0);

                // The extra part is drawn only for a positive frame and is placed at the body
                // frame's offset so that it sits on the car.
                if (elementMatrix[curModelIndex][5] > 0) {
                    int s = sprites[curNCar].getOffsetY(0, 0);
                    int w = sprites[curNCar].getOffsetX(0, 0);
                    sprites[9].palette = modelsBoughtMatrix[curModelIndex][1];
                    sprites[9].drawFrame(g, elementMatrix[curModelIndex][5], 170 + w, 98 + s, 0);
                }
            }
            byte levelSelector;
            if ((levelSelector = temp2CurPlayerData[4]) >= 0) {
                int z = GameObjects.specialSprites[levelSelector][1];
                // Clipping to height 220 cuts off the sprite drawn at y=210 below y 220; the full
                // 260 height is restored right after.
                setClipArea(0, 0, 240, 220);
                sprites[z].palette = 0;
                sprites[z].drawFrame(g, 0, -30, 210, 0);
                setClipArea(0, 0, 240, 260);
            }
            int menuY = 125;

            for (int i = 0; i < GameObjects.menuLabelIds.length; i++) {
                int palette = 1;
                if (menuOptionNum[menuTypeDepthLevel] == i) {
                    palette = 0;
                }

                temp2CurrentScoreSprite[2].palette = palette;
                drawLabel(GameObjects.menuLabelIds[i], 2, 80, menuY, 6);
                if (newItemMarkerX[i] == 0) {
                    // This relies on drawLabel having just set Sprite.lastTextWidth: a label 60 px
                    // wide puts the marker at 80+60+4 = 144.
                    newItemMarkerX[i] = 80 + Sprite.lastTextWidth + 4;
                }
                sprites[33].drawFrame(g, GameObjects.menuIconFrames[i], 60, menuY + 2, 0);
                menuY += 27;
            }
            // Cleared so the static layer is not redrawn next frame; only the markers and the
            // arrow are redrawn each call.
            isSelectionModeInitialized[menuTypeDepthLevel] = false;
            popGraphics();
        }
        drawBackground();
        for (int i = 0; i < GameObjects.menuLabelIds.length; i++) {
            if (newItemMarkerX[i] > 0 && bonusCounter % 10 < 5) {
                sprites[33].drawFrame(g, 24, newItemMarkerX[i], 125 + i * 27 - 4, 0);
            }
        }
        // The arrow follows the cursor row with the same 27 px spacing as the labels.
        drawArrow(true, 10, 125 + menuOptionNum[menuTypeDepthLevel] * 27 + 2 + 0, true);

        if (updateMenuInput(menuTypeDepthLevel, GameObjects.menuLabelIds.length, 11, 12, true)) {
            enterSubmenu(menuOptionNum[menuTypeDepthLevel]);
        }

        if (dataBuffer[19] < 0) {
            goBackMenu();
        }
    }

    /**
     * Statistics page: everything is drawn once when itemRecovered is set, after countStatistics
     * has run, and later calls only redraw the background and watch for the back key.
     */
    private static void drawInfoScreen()
            throws Exception {
        if (itemRecovered) {
            countStatistics();
            pushGraphics();
            drawStatusPanel(g, Resources.getString(179), 13, 11, 0, Resources.getString(2), null, false, true);
            if (gameMessage != null) {
                temp2CurrentScoreSprite[1].palette = 0;
                drawString(gameMessage, 1, 120, 10, 17);
            }
            temp2CurrentScoreSprite[1].palette = 0;
            drawLabel(298, 1, 120, 40, 17);
            temp2CurrentScoreSprite[2].palette = 2;
            // The text id is offset by lowestHighScore, so a value of 2 shows string 301.
            drawLabel(299 + lowestHighScore, 2, 120, 60, 17);
            temp2CurrentScoreSprite[1].palette = 0;
            drawStringEx(Resources.getString(182), 1, 135, 200, 24, false);
            drawStringEx(String.valueOf(highestHighScore) + "%", 1, 140, 199, 20, false);
            temp2CurrentScoreSprite[0].palette = 0;
            temp2CurrentScoreSprite[1].palette = 0;
            int rowY = 80;

            // Five rows from y=80 to y=160, 20 px apart. Row 3 is shown against itemGridSize and
            // row 4 against 3, for example "2/3".
            for (int i = 0; i < 5; i++) {
                drawStringEx(Resources.getString(StatLabels.labelIds[i]), 1, 135, rowY, 24, false);

                String add = String.valueOf(playerStats[i]);
                if (i == 3) {
                    add = add + "/" + itemGridSize;
                } else if (i == 4) {
                    add = add + "/3";
                }

                drawStringEx(add, 1, 140, rowY + 0, 20, false);
                rowY += 20;
            }

            popGraphics();
        }
        drawBackground();

        if (dataBuffer[19] < 0) {
            goBackMenu();
        }
    }

    /**
     * Option list for category enemyTime: the carousel header comes first via drawItemList, then
     * the boxed list of options, the four stat bars comparing installed and previewed values, and
     * either the purchase dialog or list input.
     */
    private static void drawStatPanel()
            throws Exception {
        byte curModel = temp2CurPlayerData[0];
        int offY = 153;
        byte bMLN = categoryOptionCounts[enemyTime];

        drawItemList(enemyTime);

        if (isSelectionModeInitialized[menuTypeDepthLevel] || itemRecovered) {
            if (itemRecovered) {
                // On entry the cursor starts on the option already installed for this category.
                menuOptionNum[menuTypeDepthLevel] = modelsBoughtMatrix[curModel][enemyTime];
            }

            g.setColor(0x50f0f8);
            g.fillRect(28, 147, 186, 78);
            g.setColor(0);
            g.fillRect(29, 148, 184, 76);

            // Category 0 lists one bar per entry of pili for this model; the others list
            // categoryOptionCounts entries by name.
            if (enemyTime == 0) {
                // colour category: one bar per available paint colour
                for (int x = 0; x < pili[curModel].length; x++) {
                    if (x == menuOptionNum[menuTypeDepthLevel]) {
                        g.setColor(0x54d7ff);
                        g.fillRect(46, offY - 2, 104, 11);
                    }

                    g.setColor(pili[curModel][x]);
                    g.fillRect(48, offY, 100, 7);
                    offY += 18;
                }
            } else {
                for (int x = 0; x < bMLN; x++) {
                    int curCountry;
                    // Palette 1 marks the cursor row and 2 the installed option; when both apply,
                    // the cursor wins.
                    if (menuOptionNum[menuTypeDepthLevel] == x) {
                        curCountry = 1;
                    } else if (modelsBoughtMatrix[curModel][enemyTime] == x) {
                        curCountry = 2;
                    } else {
                        curCountry = 0;
                    }

                    temp2CurrentScoreSprite[0].palette = curCountry;
                    // Option 0 uses a fixed string, and the others get their index appended, for
                    // example a name followed by " 2".
                    String curLang = x == 0 ? Resources.getString(244)
                            : Resources.getString(optionNameIds[enemyTime][x]) + " " + x;

                    drawString(curLang, 0, 63, offY, 20);
                    // Only options that can be bought (state 1) show their price.
                    if (optionUnlockStates[enemyTime][x] == 1) {
                        String label = formatMoney(optionPrices[enemyTime][x][0] * 1000);
                        drawString(label, 0, 188, offY, 24);
                    }
                    offY += 18;
                }
            }

            // Pairs with the pushGraphics that drawItemList issues under the same condition when
            // currentState is 30.
            popGraphics();
            isSelectionModeInitialized[menuTypeDepthLevel] = false;
        }

        drawBackground();
        short[] carStatNumbers = baseCarStats[temp2CurPlayerData[0]];
        accumulateStats(previewStats, previewSelection);
        accumulateStats(installedStats, modelsBoughtMatrix[temp2CurPlayerData[0]]);
        offY = 105;

        for (int stat = 0; stat < 4; stat++) {
            temp2CurrentScoreSprite[1].palette = 1;
            // Both values go through applyStatScale with the same base; only the selection set
            // differs, so any difference comes from the previewed option.
            int curCarStat = applyStatScale(carStatNumbers[stat], 1 + stat, installedStats);
            int x = applyStatScale(carStatNumbers[stat], 1 + stat, previewStats);
            drawStatBar(curCarStat, x, stat, 78, offY);

            if (stat == 0) {
                // Top speed: with metric off, 200 is shown as 200*1000/1609 = 124 using string 20
                // as the unit; with metric on, 200 is shown with string 19.
                int mTemp = useMetricUnits ? 19 : 20;
                // top speed is shown in miles when metric units are off
                int mTemp2 = !useMetricUnits ? x * 1000 / 1609 : x;

                drawStringEx(mTemp2 + " " + Resources.getString(mTemp), 1, 160, offY, 20, false);
                // The number is drawn again over itself in a palette that marks a rise or a fall.
                if (curCarStat != x) {
                    temp2CurrentScoreSprite[1].palette = curCarStat < x ? 4 : 3;
                    drawStringEx(mTemp2 + "", 1, 160, offY, 20, false);
                }
            } else if (stat == 2) {
                // Stat 2 is kept in tenths: 57 is shown as "5.7".
                String temp1 = x / 10 + "." + x % 10;

                drawStringEx(temp1 + " " + Resources.getString(stat + 20), 1, 160, offY, 20, false);
                if (curCarStat != x) {
                    // For stat 2 the palettes are swapped compared with the other stats, so a
                    // lower value gets the colour the others use for a rise.
                    temp2CurrentScoreSprite[1].palette = curCarStat < x ? 3 : 4;
                    drawStringEx(temp1, 1, 160, offY, 20, false);
                }
            } else {
                drawStringEx(x + " " + Resources.getString(stat + 20), 1, 160, offY, 20, false);
                if (curCarStat != x) {
                    temp2CurrentScoreSprite[1].palette = curCarStat < x ? 4 : 3;
                    drawStringEx(x + "", 1, 160, offY, 20, false);
                }
            }

            offY += 10;
        }

        if (dialogOpen) {
            String dialogText = "";
            int fontIndex = 1;
            int mTemp = menuOptionNum[menuTypeDepthLevel];
            // Price of the highlighted option: the stored thousands times 1000.
            int su = optionPrices[enemyTime][mTemp][0] * 1000;

            // Only a buyable option gets text: string 12 when the balance is short, otherwise
            // string 7 with the price in font 0. Any other state leaves the text empty.
            if (optionUnlockStates[enemyTime][mTemp] == 1) {
                if (timeStop < su) {
                    dialogText = Resources.getString(12);
                } else {
                    dialogText = Resources.getString(7);
                    fontIndex = 0;
                }
            }

            int res = drawDialog(dialogText, fontIndex, 107, 184, 116);
            if (fontIndex == 0) {
                temp2CurrentScoreSprite[1].palette = 3;
                drawStringEx(formatMoney(su), 1, 120, 130, 17, false);
            }

            // On confirm the option becomes bought, the price moves from the balance to
            // moneySpent, and the game is saved. An exception from saveGame is caught and ends the
            // call, after the in-memory changes have already been made.
            if (res == 1) {
                try {
                    optionUnlockStates[enemyTime][mTemp] = 2;
                    timeStop -= su;
                    moneySpent += su;
                    saveGame();
                    isSelectionModeInitialized[menuTypeDepthLevel] = true;
                    repaintFlag = true;
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        } else {
            for (int i = 0; i < bMLN; i++) {
                int itemY = 153 + i * 18 + 0;
                if (menuOptionNum[menuTypeDepthLevel] == i) {
                    // The cursor sprite moves 2 px left for half of each 10-count blink cycle.
                    int offX = bonusCounter % 10 < 5 ? 0 : -2;
                    sprites[47].drawFrame(g, 7, 32 + offX, itemY, 0);
                }

                // Lock and new-item icons appear only in categories above 1 and for options above
                // 0: frame 20 for locked options and a blinking frame 24 for buyable ones.
                if (i > 0 && enemyTime > 1) {
                    if (optionUnlockStates[enemyTime][i] == 0) {
                        sprites[33].drawFrame(g, 20, 44, itemY - 3, 0);
                    } else if (optionUnlockStates[enemyTime][i] == 1 && bonusCounter % 10 < 5) {
                        sprites[33].drawFrame(g, 24, 44, itemY, 0);
                    }
                }

                // When the highlighted option is locked, a strip at the bottom of the screen is
                // filled over.
                if (optionUnlockStates[enemyTime][menuOptionNum[menuTypeDepthLevel]] == 0) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 244, 120, 16);
                }
            }

            // For the colour category the row count is the number of colours of this model, not
            // categoryOptionCounts.
            if (updateMenuInput(menuTypeDepthLevel, enemyTime == 0 ? pili[curModel].length : (int) categoryOptionCounts[enemyTime], 11, 12, true)) {
                // A buyable upgrade opens the purchase dialog. Any option that is not locked is
                // installed at once, leaves with submenu 0 and saves. A locked option does
                // nothing.
                if (enemyTime != 0 && menuOptionNum[menuTypeDepthLevel] > 0 && optionUnlockStates[enemyTime][menuOptionNum[menuTypeDepthLevel]] == 1) {
                    dialogOpen = true;
                    actionCode = 1;
                } else if (optionUnlockStates[enemyTime][menuOptionNum[menuTypeDepthLevel]] != 0) {
                    modelsBoughtMatrix[curModel][enemyTime] = (byte) menuOptionNum[menuTypeDepthLevel];
                    enterSubmenu(0);
                    saveGame();
                }
            }

            // Any navigation key copies the cursor into previewSelection, so the bars and car
            // preview show the highlighted option.
            if (dataBuffer[11] < 0 || dataBuffer[3] < 0 || dataBuffer[12] < 0 || dataBuffer[9] < 0) {
                previewSelection[enemyTime] = (byte) menuOptionNum[menuTypeDepthLevel];
            }

            if (dataBuffer[19] < 0) {
                // Going back discards the cursor and points it at the installed option again.
                menuOptionNum[menuTypeDepthLevel] = modelsBoughtMatrix[curModel][enemyTime];
                goBackMenu();
            }
        }
    }

    /**
     * Category carousel: entries 0 up to xSpriteOffsetTable.length-1 open that category in submenu
     * 0, and the extra last entry opens submenu 1 with category 0. Slot 13 or 5 slides the
     * carousel one way, slot 14 or 7 the other.
     */
    private static void handleMenuInput()
            throws Exception {
        if (itemRecovered) {
            // Arriving from state 22 starts on entry 0; otherwise the cursor returns to the
            // category last opened.
            if (previousState == 22) {
                menuOptionNum[menuTypeDepthLevel] = 0;
            } else {
                menuOptionNum[menuTypeDepthLevel] = enemyTime;
            }

            loadSaveSlot(temp2CurPlayerData[0]);
        }

        byte curModel = temp2CurPlayerData[0];
        drawItemList(menuOptionNum[menuTypeDepthLevel]);
        drawArrow(false, 40, 162, true);
        drawArrow(true, 200, 162, true);

        // The +1 counts the extra entry after the categories.
        if (updateMenuInput(menuTypeDepthLevel, xSpriteOffsetTable.length + 1, 13, 14, true)) {
            int submenu;
            if (menuOptionNum[menuTypeDepthLevel] != xSpriteOffsetTable.length) {
                enemyTime = menuOptionNum[menuTypeDepthLevel];
                submenu = 0;
            } else {
                enemyTime = 0;
                submenu = 1;
            }
            enterSubmenu(submenu);
        }

        int current;
        int neighbour;
        // Neither 13 nor 5 is pressed here, so only 14 or 7 can trigger this branch; the else
        // branch runs whenever 13 or 5 is pressed.
        if (dataBuffer[13] >= 0 && dataBuffer[5] >= 0) {
            if (dataBuffer[14] < 0 || dataBuffer[7] < 0) {
                carouselOffset = 30;
                if (menuOptionNum[menuTypeDepthLevel] != xSpriteOffsetTable.length) {
                    current = menuOptionNum[menuTypeDepthLevel];
                    // Neighbour is the previous entry modulo 9: current 0 gives 8.
                    neighbour = (current + 9 - 1) % 9;
                    // cars without the extra part skip category 1
                    if (elementMatrix[curModel][5] < 0 && current == 1) {
                        menuOptionNum[menuTypeDepthLevel] = (menuOptionNum[menuTypeDepthLevel] + 1) % 9;
                        current = menuOptionNum[menuTypeDepthLevel];
                    }

                    // The categories just entered and just left drop any unbought preview and fall
                    // back to the installed option.
                    previewSelection[current] = modelsBoughtMatrix[curModel][current];
                    previewSelection[neighbour] = modelsBoughtMatrix[curModel][neighbour];
                }
            }
        } else {
            carouselOffset = -30;
            if (menuOptionNum[menuTypeDepthLevel] != xSpriteOffsetTable.length) {
                current = menuOptionNum[menuTypeDepthLevel];
                // Neighbour is the next entry modulo 9: current 8 gives 0.
                neighbour = (current + 1) % 9;
                if (elementMatrix[curModel][5] < 0 && current == 1) {
                    menuOptionNum[menuTypeDepthLevel] = (menuOptionNum[menuTypeDepthLevel] + 9 - 1) % 9;
                    current = menuOptionNum[menuTypeDepthLevel];
                }

                previewSelection[current] = modelsBoughtMatrix[curModel][current];
                previewSelection[neighbour] = modelsBoughtMatrix[curModel][neighbour];
            }
        }

        // slide the carousel back towards its rest position
        if (carouselOffset > 0) {
            // Three px per call, so an offset of 30 settles in 10 calls; the clamp keeps it from
            // passing 0.
            carouselOffset -= 3;
            if (carouselOffset < 0) {
                carouselOffset = 0;
            }
        } else if (carouselOffset < 0) {
            carouselOffset += 3;
            if (carouselOffset > 0) {
                carouselOffset = 0;
            }
        }

        if (dataBuffer[19] < 0) {
            goBackMenu();
        }
    }

    /**
     * Draws the shared header. The car portrait and stat labels are drawn, and in state 29 also
     * the stat bars, when itemRecovered or repaintFlag is set. The car preview uses
     * previewSelection palettes, and the five-entry category carousel and the caption below it
     * follow. currentState 29 and 30 choose which parts are redrawn.
     */
    private static void drawItemList(int selectedIndex)
            throws Exception {
        byte curModel = temp2CurPlayerData[0];
        if (itemRecovered || repaintFlag) {
            pushGraphics();
            // A full redraw drops any carousel slide in progress.
            carouselOffset = 0;
            drawStatusPanel(g, Resources.getString(174), 14, 11, 140, Resources.getString(2), Resources.getString(1), false, true);
            g.setColor(0);
            g.fillRect(0, 30, 240, 110);
            sprites[32].drawFrame(g, 1, 120, 30, 0);

            int index = elementMatrix[curModel][4];
            sprites[48].drawFrame(g, index, 45, 50, 0);

            short[] carStatNumbers = baseCarStats[temp2CurPlayerData[0]];
            accumulateStats(previewStats, previewSelection);
            accumulateStats(installedStats, modelsBoughtMatrix[temp2CurPlayerData[0]]);
            int statY = 105;

            for (int stat = 0; stat < 4; stat++) {
                temp2CurrentScoreSprite[1].palette = 1;
                drawStringEx(GameObjects.statNames[stat], 1, 76, statY, 24, false);
                sprites[33].drawFrame(g, 21, 78, statY, 0);

                if (currentState == 29) {
                    int installed = applyStatScale(carStatNumbers[stat], 1 + stat, installedStats);
                    int preview = applyStatScale(carStatNumbers[stat], 1 + stat, previewStats);
                    drawStatBar(installed, preview, stat, 78, statY);

                    if (stat == 0) {
                        int mTemp3 = useMetricUnits ? 19 : 20;
                        int mTemp4 = !useMetricUnits ? preview * 1000 / 1609 : preview;

                        drawStringEx(mTemp4 + " " + Resources.getString(mTemp3), 1, 160, statY, 20, false);
                        if (installed != preview) {
                            temp2CurrentScoreSprite[1].palette = installed < preview ? 4 : 3;
                            drawStringEx(mTemp4 + "", 1, 160, statY, 20, false);
                        }
                    } else if (stat == 2) {
                        String label = preview / 10 + "." + preview % 10;
                        drawStringEx(label + " " + Resources.getString(stat + 20), 1, 160, statY, 20, false);
                        if (installed != preview) {
                            temp2CurrentScoreSprite[1].palette = installed < preview ? 3 : 4;
                            drawStringEx(label, 1, 160, statY, 20, false);
                        }
                    } else {
                        drawStringEx(preview + " " + Resources.getString(stat + 20), 1, 160, statY, 20, false);
                        if (installed != preview) {
                            temp2CurrentScoreSprite[1].palette = installed < preview ? 4 : 3;
                            drawStringEx(preview + "", 1, 160, statY, 20, false);
                        }
                    }
                }

                statY += 10;
            }

            popGraphics();
        }

        // Without the parentheses this reads as (flag && state 30) || itemRecovered, so the first
        // frame always draws the preview.
        if (isSelectionModeInitialized[menuTypeDepthLevel] && currentState == 30 || itemRecovered) {
            pushGraphics();
            int s = elementMatrix[curModel][2];
            sprites[s].palette = previewSelection[0];
            sprites[s].drawFrame(g, 0, 140, 93, 0);
            if (elementMatrix[curModel][5] > 0) {
                int height = sprites[s].getOffsetY(0, 0);
                int width = sprites[s].getOffsetX(0, 0);
                sprites[9].palette = previewSelection[1];
                sprites[9].drawFrame(g, elementMatrix[curModel][5], 140 + width, 93 + height, 0);
            }
            popGraphics();
        }

        // In state 30 a redraw leaves graphics pushed here for drawStatPanel to pop.
        if (currentState == 30 && (isSelectionModeInitialized[menuTypeDepthLevel] || itemRecovered)) {
            pushGraphics();
        } else {
            drawBackground();
        }

        if (currentState != 30 || itemRecovered || repaintFlag) {
            int itemCount = xSpriteOffsetTable.length + 1;
            // Entries start at x=60 shifted by the slide and sit 30 px apart, so the fifth is at
            // x=180 at rest.
            int xSpaceConstant = 60 + carouselOffset;
            int lastIndex = selectedIndex;

            // five carousel entries starting at the selected one, wrapping around
            for (int i = selectedIndex; i < lastIndex + 5; i++) {
                // Wraps around: with n entries and selectedIndex n-2, the loop draws entries n-2,
                // n-1, 0, 1 and 2.
                int item = (itemCount + i) % itemCount;
                if (elementMatrix[curModel][5] < 0 && item == 1) {
                    // A skipped category 1 extends the loop by one and leaves x unchanged, so five
                    // entries are still drawn with no gap.
                    lastIndex++;
                } else {
                    // The last entry is the extra choice, drawn with frame 18 instead of a
                    // category frame.
                    if (item == itemCount - 1) {
                        sprites[49].palette = 0;
                        sprites[49].drawFrame(g, 18, xSpaceConstant, 151, 0);
                    } else {
                        int frame = xSpriteOffsetTable[item];
                        // The selected entry is highlighted only once the slide has settled.
                        if (selectedIndex == item && carouselOffset == 0) {
                            sprites[49].palette = 0;
                        } else {
                            sprites[49].palette = 1;
                        }

                        sprites[49].drawFrame(g, frame, xSpaceConstant, 151, 0);
                        if (item > 1) {
                            for (int j = 1; j < optionUnlockStates[item].length; j++) {
                                // A category above 1 with any buyable option blinks a marker, but
                                // only in state 29.
                                if (optionUnlockStates[item][j] == 1 && bonusCounter % 10 < 5 && currentState == 29) {
                                    sprites[33].drawFrame(g, 24, xSpaceConstant + 2, 148, 0);
                                    break;
                                }
                            }
                        }
                    }

                    xSpaceConstant += 30;
                }
            }

            g.setClip(0, 0, 240, 220);
            sprites[29].palette = 0;
            g.setClip(0, 0, 240, 260);
            temp2CurrentScoreSprite[2].palette = 1;
            // The caption shows the category name and, for categories above 0, the installed
            // option name; when that option is above 0, its number follows at the measured text
            // width.
            if (selectedIndex != itemCount - 1) {
                drawString(Resources.getString(textLabelOffset[selectedIndex]), 2, 8, 184, 20);
                if (selectedIndex != 0) {
                    temp2CurrentScoreSprite[1].palette = 0;
                    drawStringEx(Resources.getString(optionNameIds[selectedIndex][modelsBoughtMatrix[curModel][selectedIndex]]), 1, 8, 199, 20, false);
                    if (modelsBoughtMatrix[curModel][selectedIndex] > 0) {
                        drawStringEx(" " + modelsBoughtMatrix[curModel][selectedIndex], 1, 8 + Sprite.lastTextWidth, 199, 20, false);
                    }
                }
            } else {
                drawLabel(180, 2, 8, 184, 20);
            }
        }

        // repaintFlag is consumed here. In state 29 the depth flag is cleared here, and in state
        // 30 drawStatPanel clears it.
        repaintFlag = false;
        if (currentState == 29) {
            isSelectionModeInitialized[menuTypeDepthLevel] = false;
        }
    }

    /**
     * Draws the changed part of a 64 px slanted stat bar: var0 is the installed value, var1 the
     * previewed value, var2 the stat, and (var3, var4) the position.
     */
    private static void drawStatBar(int var0, int var1, int var2, int var3, int var4) {
        short[] carStats = baseCarStats[temp2CurPlayerData[0]];
        // full bar length corresponds to the stat with every upgrade level applied
        int var8 = carStats[var2] * (100 + upgradeBonus[var2 + 1] * upgradeLevels[var2 + 1]) / 100;

        int var21;
        int var9;
        int var11;
        // Whichever value is smaller sets the start of the coloured span. The span colour depends
        // on the direction, and stat 2 swaps the two colours.
        if (var0 < var1) {
            var21 = 64 * var0 / var8;
            var9 = 64 * var1 / var8;
            var11 = var2 == 2 ? 16711680 : 51200;
        } else {
            var21 = 64 * var1 / var8;
            var9 = 64 * var0 / var8;
            var11 = var2 == 2 ? 51200 : 16711680;
        }

        int var14 = var3 + var21;
        int var15 = var3 + var9;
        int var13 = var3 + 64;

        // Five rows, each shifted right by 6 - row, which slants the bar. Past the larger value up
        // to x+64 the fixed colour is used, and between the two values the direction colour. A
        // value above full scale leaves no fixed-colour part.
        for (int var16 = 1; var16 < 6; var16++) {
            int var17 = 6 - var16;
            if (var15 < var13) {
                g.setColor(15790320);
                g.drawLine(var15 + var17, var4 + var16, var13 + var17, var4 + var16);
            }

            if (var21 < var9) {
                g.setColor(var11);
                g.drawLine(var14 + var17, var4 + var16, var15 + var17, var4 + var16);
            }
        }
    }

    /**
     * Race list of the current series. The series car is raceCarIndex[series]. A playable race is
     * entered unless it is race 4 and the player drives another car, in which case a dialog with
     * the car's name is shown.
     */
    private static void handleUnlockMenu()
            throws Exception {
        if (itemRecovered) {
            // Returning from state 33 puts the cursor on race 4; otherwise on race 0.
            if (previousState == 33) {
                menuOptionNum[menuTypeDepthLevel] = 4;
            } else {
                menuOptionNum[menuTypeDepthLevel] = 0;
            }
        }
        drawLevelSelect(menuOptionNum[menuTypeDepthLevel]);

        drawArrow(false, 42, 102, true);
        drawArrow(true, 198, 102, true);
        byte levelSelector = temp2CurPlayerData[1];
        int selection = raceCarIndex[levelSelector];

        if (dialogOpen) {
            short lineHeight = temp2CurrentScoreSprite[1].metrics[2];
            drawDialog(Resources.getString(4), 1, 70, 200, 150);
            temp2CurrentScoreSprite[1].palette = 1;
            // The second block starts three line heights below the first, and the car name goes
            // one line height below the first, between them.
            int textHeight = drawTextBlock(wrapText(Resources.getText(10), 1, 200), 1, 120, 110, 17);
            drawTextBlock(wrapText(Resources.getText(11), 1, 200), 1, 120, 110 + textHeight + lineHeight * 3, 17);
            int carNameY = 110 + textHeight + lineHeight;
            temp2CurrentScoreSprite[1].palette = 3;
            drawString(wrapText(Resources.getText(elementMatrix[selection][3]), 1, 200), 1, 120, carNameY, 17);
            // While the dialog is open, no list input or back key is handled.
            return;
        }

        // Only races with a non-zero state can be chosen.
        if (updateMenuInput(menuTypeDepthLevel, raceTable[temp2CurPlayerData[1]].length, 13, 14, true)
                && raceStates[temp2CurPlayerData[1]][menuOptionNum[menuTypeDepthLevel]] != 0) {
            // the last race of a series needs the series car
            if (temp2CurPlayerData[0] != selection && menuOptionNum[menuTypeDepthLevel] == 4) {
                dialogOpen = true;
                actionCode = 1;
            } else {
                // The race index is stored before enterSubmenu; entry [0] of 5 leads to submenu 1,
                // anything else to submenu 0, and the race is then marked with state 2.
                temp2CurPlayerData[2] = (byte) menuOptionNum[menuTypeDepthLevel];
                enterSubmenu(raceTable[temp2CurPlayerData[1]][menuOptionNum[menuTypeDepthLevel]][0] == 5 ? 1 : 0);
                raceStates[temp2CurPlayerData[1]][temp2CurPlayerData[2]] = 2;
            }
        }

        if (dataBuffer[19] < 0) {
            goBackMenu();
        }
    }
}
