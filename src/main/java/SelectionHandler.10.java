/*
 * Runs several menu screens on a game canvas: an options list, a statistics summary, a category
 * carousel and an item screen where items can be previewed, equipped or bought. Each screen method
 * is meant to run once per frame. On the frame when resetRequested is set, or when the dirty2 flag
 * for the current menuDepth is set, it paints the static part into the offscreen buffer between
 * beginOffscreenDraw and endOffscreenDraw. Every frame it then blits that buffer with
 * drawBackBuffer and draws blinking or moving overlays on top. Stats compare the equipped choices
 * in cellFlags[config[0]] against the previewed choices in cellRow, and key 19 always leaves a
 * screen through popMenuStack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas implements Runnable {
    /**
     * 31 ascending values: 0 and 8000, then steps of 20000 up to 300000, then steps of 50000 up to
     * 1000000.
     */
    static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000,
            200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    /**
     * Rows are indexed by the mode in config[0]. Column 2 is the sprite index of the main picture
     * and column 4 is a frame of sprites[48]. When column 5 is positive it is the frame of a part
     * drawn on top; when it is negative, category 1 is skipped in the carousel.
     */
    static final int[][] stageTable;
    /**
     * Used as the denominator when the stats screen shows the count of stageStates entries equal
     * to 2.
     */
    static final int entryCount;
    static final int[] valueTable;
    /**
     * On the item screen this is true while the purchase confirmation box replaces the normal list
     * input.
     */
    static boolean paused;
    static int frameCounter2;
    static ScaledGraphics renderer;
    /**
     * A negative entry is treated as a press this frame. Index 19 backs out of every screen here,
     * and 11/12 or 13/14 are the key pairs passed to handleOptionInput.
     */
    static byte[] keyStates;
    static byte[] counterShadow;
    static boolean paused2;
    static int frameCounter;
    static int gameState;
    static int previousState;
    static byte currentPage;
    static boolean needsRedraw;
    static boolean active;
    static boolean resetRequested;
    static Image backBuffer;
    static Graphics gfx;
    static int counterX;
    static int counterY;
    static Image imageZ;
    /**
     * Cursor position for each menu level, indexed by menuDepth.
     */
    static int[] menuSelection;
    /**
     * Per-menuDepth flag asking for the offscreen part to be repainted; each screen clears it
     * after painting.
     */
    static boolean[] dirty2;
    static int menuDepth;
    /**
     * config[0] is the current mode and selects the row of stageTable, cellFlags, itemLists and
     * animationFrames.
     */
    static byte[] config;
    static int[] categoryTextIds;
    static int[] categoryIcons;
    static byte[] itemCounts;
    /**
     * Text ids indexed by [category][item], resolved through BitReader.getText.
     */
    static int[][] itemNames;
    /**
     * [category][item][0] is a price in thousands, so it is multiplied by 1000 before being shown
     * or charged.
     */
    static byte[][][] itemPrices;
    static byte[] bonusRates;
    static int[] equippedStats;
    static int[] previewStats;
    /**
     * [mode][category] holds the index of the item currently equipped in that category.
     */
    static byte[][] cellFlags;
    /**
     * Previewed item per category; stats computed from it are compared with those of the equipped
     * items.
     */
    static byte[] cellRow;
    /**
     * Per mode, the RGB colours listed as swatches when category 0 is open.
     */
    static int[][] itemLists;
    /**
     * Per mode, the base value of each of the four stats; drawStatBar uses it to scale the bar.
     */
    static short[][] animationFrames;
    static boolean boardReset;
    static int completionPercent;
    /**
     * Five tallies filled by countItems and printed in order on the stats screen.
     */
    static int[] itemTotals;
    static byte[][] bestStars;
    /**
     * Price is subtracted from totalScore when a purchase is confirmed, and the same amount is
     * added to bonusCount.
     */
    static int totalScore;
    static int bonusCount;
    static int rankIndex;
    static Button[] sprites;
    static Button[] buttons;
    static int[] statBonusLevels;
    private static String message2;
    /**
     * -1 means no marker. 0 means a marker is pending. A positive value is the x position of the
     * blinking marker, fixed once the label width is known.
     */
    static int[] newItemMarkers;
    private static int selectedCategory;
    public static boolean forceRedraw;
    /**
     * Horizontal pixel offset of the carousel. It is set to ±30 on a step and eased back to 0.
     */
    static int scrollOffset;
    public static String playerName;
    /**
     * Value 1 at any index from 1 up marks options entry 0 as new; value 2 is counted as done on
     * the stats screen.
     */
    static byte[] stageStates;
    static byte[] columnFlags;
    /**
     * [category][item]: 0 cannot be equipped, 1 can be bought, and 2 is set once a purchase is
     * confirmed.
     */
    static byte[][] cellStates;
    public static boolean backHighlighted;

    /**
     * Centres a 180-pixel-wide panel at x 30 vertically on centerY and registers the same
     * rectangle as a touch region. For example, centerY 139 with height 38 gives a panel from y
     * 120 to 158.
     */
    private static void drawSlider(int centerY, int height, boolean selected, int regionId) {
        int y = centerY - height / 2;
        drawPanel(30, y, 180, height, selected);
        TouchRegions.addRegion(30, y, 180, height, regionId);
    }

    /**
     * Zeroes every tally first, so repeated calls never accumulate. Values of bestStars outside
     * 0..2 are ignored.
     */
    private static void countItems() {
        for (int i = 0; i < itemTotals.length; i++) {
            itemTotals[i] = 0;
        }
        for (int i = 0; i < bestStars.length; i++) {
            for (int x = 0; x < bestStars[i].length; x++) {
                if (bestStars[i][x] == 0) {
                    itemTotals[0]++;
                } else if (bestStars[i][x] == 1) {
                    itemTotals[1]++;
                } else if (bestStars[i][x] == 2) {
                    itemTotals[2]++;
                }
            }
        }
        for (int i = 0; i < stageStates.length; i++) {
            if (stageStates[i] == 2) {
                itemTotals[3]++;
            }
        }
        for (int i = 0; i < columnFlags.length; i++) {
            if (columnFlags[i] != 0) {
                itemTotals[4]++;
            }
        }
    }

    /**
     * Options list. Entry frames paint the header into the offscreen buffer; every frame draws the
     * sliders, labels and blinking "new" markers, then handles selection and back.
     */
    private static void drawMenuOptions() throws Exception {
        int mode = config[0];
        if (resetRequested) {
            // Entering the screen always puts the cursor on the first option.
            menuSelection[menuDepth] = 0;
        }
        if (resetRequested || dirty2[menuDepth]) {
            beginOffscreenDraw();
            if (resetRequested) {
                // markers for options that hold something new; -1 means none
                for (int x = 0; x < 4; x++) {
                    newItemMarkers[x] = -1;
                }
                // Starts at index 1, so the state of entry 0 never raises the marker.
                for (int x = 1; x < stageStates.length; x++) {
                    if (stageStates[x] == 1) {
                        newItemMarkers[0] = 0;
                        break;
                    }
                }
                for (int x = 0; x < cellStates.length; x++) {
                    for (int i2 = 1; i2 < cellStates[x].length; i2++) {
                        // The break only leaves the inner loop; the outer loop keeps scanning, but
                        // the marker is already set.
                        if (cellStates[x][i2] == 1) {
                            newItemMarkers[1] = 0;
                            break;
                        }
                    }
                }
                for (int x = 0; x < columnFlags.length; x++) {
                    if (columnFlags[x] == 1) {
                        newItemMarkers[2] = 0;
                        break;
                    }
                }
                drawDialog(renderer, BitReader.getText(176) + "\n", 13, 11, 110, BitReader.getText(2), BitReader.getText(1), false, true);
                buttons[2].state = 0;
                buttons[2].draw(renderer, playerName, 140, 20, 1);
                // j is the frame of sprites[48], and i is the sprite used for the main picture.
                int j = stageTable[mode][4];
                int i = stageTable[mode][2];
                sprites[i].state = cellFlags[mode][0];
                sprites[i].draw(renderer, 0, 170, 98, 0);
                sprites[48].draw(renderer, j, 45, 60, 0);
                // The attached part is drawn at the main sprite's own offset, so both stay
                // aligned.
                if (stageTable[mode][5] > 0) {
                    int y = sprites[i].getOffsetY(0, 0);
                    int x = sprites[i].getOffsetX(0, 0);
                    sprites[9].state = cellFlags[mode][1];
                    sprites[9].draw(renderer, stageTable[mode][5], 170 + x, 98 + y, 0);
                }
            }
            endOffscreenDraw();
        }
        drawBackBuffer();
        drawSoftKeys(BitReader.getText(2), BitReader.getText(1));
        // Rows start at y 139 and are 38 pixels apart; the marker loop below relies on the same
        // 139 + j*38 layout.
        int y = 139;
        for (int j = 0; j < MenuTables.optionLabels.length; j++) {
            int tempOp = 1;
            if (menuSelection[menuDepth] == j) {
                tempOp = 0;
            }
            // Touch ids encode screen and row; for example, gameState 12 and option 2 give 12002.
            drawSlider(y, 38, menuSelection[menuDepth] == j, gameState * 1000 + j);
            buttons[2].state = tempOp;
            drawTextAt(MenuTables.optionLabels[j], 2, 80, y, 6);
            // Button.lastWidth holds the width of the label just drawn, so a pending marker gets
            // placed 4 pixels past its end. Because the value is then positive, this runs once per
            // entry.
            if (newItemMarkers[j] == 0) {
                newItemMarkers[j] = 80 + Button.lastWidth + 4;
            }
            sprites[33].draw(renderer, MenuTables.optionIcons[j], 60, y + 2, 0);
            y += 38;
        }
        dirty2[menuDepth] = false;
        for (int j = 0; j < MenuTables.optionLabels.length; j++) {
            // Markers are visible on frames 0–4 of every 10, which makes them blink.
            if ((newItemMarkers[j] > 0) && (((frameCounter % 10) < 5))) {
                sprites[33].draw(renderer, 24, newItemMarkers[j], 139 + (j * 38) - 4, 0);
            }
        }
        // A true result means the current option was confirmed, and its index picks the next node.
        if (handleOptionInput(menuDepth, MenuTables.optionLabels.length, 11, 12, true)) {
            gotoNextNode(menuSelection[menuDepth]);
        }
        // Before leaving, flag 0 is set through setBits when it is not already set.
        if (keyStates[19] < 0) {
            if (!(BitReader.isFlagSet(0))) {
                BitReader.setBits(8, 0, 1);
            }
            popMenuStack();
        }
    }

    /**
     * Summary screen. All drawing happens on the entry frame after countItems refreshes the
     * tallies; later frames only blit and watch for back.
     */
    private static void drawStatsScreen() throws Exception {
        if (resetRequested) {
            countItems();
            beginOffscreenDraw();
            drawDialog(renderer, BitReader.getText(187), 13, 11, 0, BitReader.getText(2), null, false, true);
            if (playerName != null) {
                buttons[1].state = 0;
                drawStringAt(playerName, 1, 120, 15 + 30, 17);
            }
            buttons[1].state = 0;
            drawTextAt(306, 1, 120, 15 + 30 + 30, 17);
            buttons[2].state = 2;
            // The rank text id is 307 offset by rankIndex.
            drawTextAt(307 + rankIndex, 2, 120, 15 + 30 + 30 + 20, 17);
            buttons[1].state = 0;
            drawStringWrapped(BitReader.getText(190), 1, 135, 260, 20 + 4, false);
            drawStringWrapped(String.valueOf(completionPercent) + "%", 1, 135 + 5, 260 + 19 - 20, 20, false);
            int j;
            buttons[0].state = 0;
            buttons[1].state = 0;
            int y = 130;
            // Five rows from y 130, each 20 pixels apart. Tally 3 is shown as a count over
            // entryCount and tally 4 as a count over 3, for example "2/3".
            for (j = 0; j < 5; j++) {
                drawStringWrapped(BitReader.getText(StatTables.statTextIds[j]), 1, 135, y, 20 + 4, false);
                String temp = String.valueOf(itemTotals[j]);
                if (j == 3) {
                    temp = temp + "/" + entryCount;
                } else if (j == 4) {
                    temp = temp + "/3";
                }
                drawStringWrapped(temp, 1, 135 + 5, y + 0, 20, false);
                y += 20;
            }
            endOffscreenDraw();
        }

        drawBackBuffer();
        if (keyStates[19] < 0) {
            if (!(BitReader.isFlagSet(0))) {
                BitReader.setBits(8, 0, 1);
            }
            popMenuStack();
        }
    }

    /**
     * Item list for selectedCategory with live stat comparison. The cursor moves the preview,
     * confirming equips an owned item or opens a purchase prompt, and back restores the equipped
     * choice.
     */
    private static void drawUpgradeScreen() throws Exception {
        int saveY;
        int y;
        int i;
        int mode = config[0];
        // The list starts at y 201, and each row advances 13 pixels.
        int y77 = 83 + 100 + 18;
        int nm = itemCounts[selectedCategory];
        // In the dirty-or-reset case with gameState 30, drawMap leaves an offscreen draw open; the
        // endOffscreenDraw below closes it under the same condition.
        drawMap(selectedCategory);
        if (dirty2[menuDepth] || resetRequested) {
            if (resetRequested) {
                // The cursor starts on the item equipped in this category.
                menuSelection[menuDepth] = cellFlags[mode][selectedCategory];
            }
            ScaledGraphics.setColor(0x50F0F8);
            ScaledGraphics.fillRect(28, 195, 186, 62);
            ScaledGraphics.setColor(0);
            ScaledGraphics.fillRect(29, 196, 184, 60);
            // Category 0 lists colour swatches from itemLists, with a light frame behind the
            // cursor row.
            if (selectedCategory == 0) {
                for (int j = 0; j < itemLists[mode].length; j++) {
                    if (j == menuSelection[menuDepth]) {
                        ScaledGraphics.setColor(0x54D7FF);
                        ScaledGraphics.fillRect(46, y77 - 2, 104, 11);
                    }
                    ScaledGraphics.setColor(itemLists[mode][j]);
                    ScaledGraphics.fillRect(48, y77, 100, 7);
                    y77 += 13;
                }
            } else {
                for (int j = 0; j < nm; j++) {
                    // Text state 1 marks the cursor row, 2 the equipped item and 0 any other item.
                    buttons[0].state = (menuSelection[menuDepth] == j ? 1 : (cellFlags[mode][selectedCategory] == j ? 2 : 0));
                    // Item 0 uses text 252; other items show their name plus index, for example
                    // "Name 3".
                    String temp = j == 0 ? BitReader.getText(252) : BitReader.getText(itemNames[selectedCategory][j]) + " " + j;
                    drawStringAt(temp, 0, 63, y77, 20);
                    // Prices appear only for buyable items. A stored 12 is shown as
                    // formatMoney(12000).
                    if (cellStates[selectedCategory][j] == 1) {
                        temp = formatMoney(itemPrices[selectedCategory][j][0] * 1000);
                        drawStringAt(temp, 0, 188, y77, 20 + 4);
                    }
                    y77 += 13;
                }
            }
            endOffscreenDraw();
            dirty2[menuDepth] = false;
        }
        drawBackBuffer();
        short[] row = animationFrames[config[0]];
        // Unlike drawMap's entry-only pass, both stat sets are recomputed every frame here, so the
        // numbers follow the cursor immediately.
        computeStats(previewStats, cellRow);
        computeStats(equippedStats, cellFlags[config[0]]);
        y = 100 + 5;
        for (int j = 0; j < 4; j++) {
            buttons[1].state = 1;
            saveY = applyStat(row[j], 1 + j, equippedStats);
            y77 = applyStat(row[j], 1 + j, previewStats);
            drawStatBar(saveY, y77, j, 100 + 2, y);
            if (j == 0) {
                int temp2;
                String type;
                if (boardReset) {
                    temp2 = y77;
                    type = BitReader.getText(18);
                } else {
                    // With boardReset false the first stat is rescaled. For example, 160 gives
                    // 160*1000/1609 = 99 in integer division; otherwise the raw value is shown
                    // with text 18.
                    temp2 = y77 * 1000 / 1609;
                    type = BitReader.getText(19);
                }
                drawStringWrapped(temp2 + " " + type, 1, 135 + 45, y, 20, false);
                if (saveY != y77) {
                    // The changed number is redrawn in state 4 when the preview is higher and in
                    // state 3 when it is lower; stat 2 below uses the opposite mapping.
                    buttons[1].state = saveY < y77 ? 4 : 3;
                    drawStringWrapped(temp2 + "", 1, 135 + 45, y, 20, false);
                }
            } else if (j == 2) {
                // Stat 2 is stored in tenths, so 57 is printed as "5.7".
                String temp2 = (y77 / 10) + "." + (y77 % 10);
                String type = BitReader.getText(j + 19);
                drawStringWrapped(temp2 + " " + type, 1, 135 + 45, y, 20, false);
                if (saveY != y77) {
                    buttons[1].state = saveY < y77 ? 3 : 4;
                    drawStringWrapped(temp2, 1, 135 + 45, y, 20, false);
                }
            } else {
                drawStringWrapped(y77 + " " + BitReader.getText(j + 19), 1, 135 + 45, y, 20, false);
                if (saveY != y77) {
                    buttons[1].state = saveY < y77 ? 4 : 3;
                    drawStringWrapped(y77 + "", 1, 135 + 45, y, 20, false);
                }
            }
            y += 14;
        }
        if (paused) {
            // purchase confirmation for the selected item
            String temp2 = "";
            int textStyle = 1;
            int index = menuSelection[menuDepth];
            // The price is read from the cursor row, which here is never a locked item because the
            // prompt is opened only for buyable items.
            int price = itemPrices[selectedCategory][index][0] * 1000;
            if (cellStates[selectedCategory][index] == 1) {
                // Text 11 with style 1 is used when the score is too low, and text 6 with style 0
                // plus the price when it is enough.
                if (totalScore < price) {
                    temp2 = BitReader.getText(11);
                } else {
                    temp2 = BitReader.getText(6);
                    textStyle = 0;
                }
            }
            int choice = drawTextBox(temp2, textStyle, 155, 184, 100);
            if (textStyle == 0) {
                buttons[1].state = 3;
                drawStringWrapped(formatMoney(price), 1, 120, 178, 17, false);
            }
            // A choice of 1 confirms: the item is marked owned, the price moves from totalScore to
            // bonusCount, the game is saved and a full repaint is requested.
            if (choice == 1) {
                try {
                    cellStates[selectedCategory][index] = 2;
                    totalScore -= price;
                    bonusCount += price;
                    saveGame();
                    dirty2[menuDepth] = true;
                    forceRedraw = true;
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        } else {
            // Back panel in the bottom-left corner, 62 by 17 pixels. Releasing a touch inside it
            // counts as a selection in the check below.
            drawPanel(0, 303, 62, 17, backHighlighted);
            sprites[47].draw(renderer, 5, 0, 320, 0);
            drawTextAt(1, 0, 18, 317, 20 + 16);

            for (i = 0; i < nm; i++) {
                y = 201 + (i * 13) + 0;
                drawMusicIcon(192, 204);
                drawSfxIcon(192, 234);
                if (menuSelection[menuDepth] == i) {
                    y77 = 0;
                    // The cursor arrow bobs 2 pixels left on frames 5–9 of every 10.
                    if ((frameCounter % 10) >= 5) {
                        y77 = -2;
                    }
                    sprites[47].draw(renderer, 7, 0 + 32 + y77, y, 0);
                }
                // Lock and "new" icons are drawn only for categories above 1 and items above 0.
                if ((i > 0) && (selectedCategory > 1)) {
                    if (cellStates[selectedCategory][i] == 0) {
                        sprites[33].draw(renderer, 20, 44, y - 3, 0);
                    } else if (cellStates[selectedCategory][i] == 1) {
                        if ((frameCounter % 10) < 5) {
                            sprites[33].draw(renderer, 24, 44, y, 0);
                        }
                    }
                }
                // When the cursor rests on an item that cannot be equipped, the bottom bar is
                // drawn highlighted across the full width and message2 is cleared.
                if (cellStates[selectedCategory][menuSelection[menuDepth]] == 0) {
                    drawPanel(0, 303, 240, 17, true);
                    message2 = "";
                }
            }
            // Category 0 counts its swatches from itemLists[mode]; the other categories use
            // itemCounts.
            if (handleOptionInput(menuDepth, selectedCategory == 0 ? itemLists[mode].length : itemCounts[selectedCategory], 11, 12, true)
                    || isReleasedInRect(0, 303, 62, 17)) {
                saveY = menuSelection[menuDepth];
                // Confirming a buyable item outside category 0 opens the prompt. Confirming any
                // item whose state is not 0 equips it, moves to node 0 and saves.
                if ((selectedCategory != 0) && (saveY > 0) && (cellStates[selectedCategory][saveY] == 1)) {
                    paused = true;
                    frameCounter2 = 1;
                } else if (cellStates[selectedCategory][saveY] != 0) {
                    cellFlags[mode][selectedCategory] = (byte) saveY;
                    gotoNextNode(0);
                    saveGame();
                }
            }
            // Any navigation key copies the cursor into cellRow, so the preview stats follow it.
            if (keyStates[11] < 0 || keyStates[3] < 0 || keyStates[12] < 0 || keyStates[9] < 0) {
                cellRow[selectedCategory] = (byte) menuSelection[menuDepth];
            }
            if (keyStates[19] < 0) {
                // Backing out discards the preview position by resetting the cursor to the
                // equipped item.
                menuSelection[menuDepth] = cellFlags[mode][selectedCategory];
                if (!(BitReader.isFlagSet(0))) {
                    BitReader.setBits(8, 0, 1);
                }
                popMenuStack();
            }
        }
    }

    /**
     * Category carousel. Its positions run from 0 to categoryIcons.length, where the last position
     * is an extra entry leading to node 1 instead of a category.
     */
    private static void updateSelection() throws Exception {
        if (resetRequested) {
            // Coming from state 22 starts at the first category; otherwise the cursor returns to
            // the last category opened.
            menuSelection[menuDepth] = previousState == 22 ? 0 : selectedCategory;
            copyFrameMask(config[0]);
        }
        int mode = config[0];
        drawMap(menuSelection[menuDepth]);
        drawArrowButton(false, 15 + 15 + 10, 165 + 13, true);
        drawArrowButton(true, 200, 165 + 13, true);
        drawPanel(0, 303, 62, 17, backHighlighted);
        sprites[47].draw(renderer, 5, 0, 320, 0);
        drawTextAt(1, 0, 18, 317, 36);
        if (handleOptionInput(menuDepth, categoryIcons.length + 1, 13, 14, true) || isReleasedInRect(0, 303, 62, 17)) {
            if (menuSelection[menuDepth] != categoryIcons.length) {
                selectedCategory = menuSelection[menuDepth];
                gotoNextNode(0);
            } else {
                selectedCategory = 0;
                gotoNextNode(1);
            }
        }
        // Stepping one way starts the slide from -30. The preview of the category under the cursor
        // and of its neighbour are reset to the equipped choices, wrapping over 9 positions.
        if (keyStates[13] < 0 || keyStates[5] < 0) {
            scrollOffset = -30;
            if (menuSelection[menuDepth] != categoryIcons.length) {
                int m1 = menuSelection[menuDepth];
                int m0 = (m1 + 1) % 9;
                // When the mode's stageTable column 5 is negative, category 1 is stepped over. For
                // example, landing on 1 moves the cursor on to 0.
                if ((stageTable[mode][5] < 0) && (m1 == 1)) {
                    menuSelection[menuDepth] = (menuSelection[menuDepth] + 9 - 1) % 9;
                    m1 = menuSelection[menuDepth];
                }
                cellRow[m1] = cellFlags[mode][m1];
                cellRow[m0] = cellFlags[mode][m0];
            }
        } else if (keyStates[14] < 0 || keyStates[7] < 0) {
            // Mirror of the branch above: the slide starts from +30 and the neighbour is the
            // previous position.
            scrollOffset = 30;
            if (menuSelection[menuDepth] != categoryIcons.length) {
                int m1 = menuSelection[menuDepth];
                int m0 = (m1 + 9 - 1) % 9;
                if ((stageTable[mode][5] < 0) && (m1 == 1)) {
                    menuSelection[menuDepth] = (menuSelection[menuDepth] + 1) % 9;
                    m1 = menuSelection[menuDepth];
                }
                cellRow[m1] = cellFlags[mode][m1];
                cellRow[m0] = cellFlags[mode][m0];
            }
        }
        // let the scroll animation settle back to rest
        if (scrollOffset > 0) {
            // The slide shrinks by 3 pixels a frame and is clamped at 0, so ±30 settles in 10
            // frames.
            scrollOffset = scrollOffset - 3;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (scrollOffset < 0) {
            scrollOffset = scrollOffset + 3;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        if (keyStates[19] < 0) {
            if (!(BitReader.isFlagSet(0))) {
                BitReader.setBits(8, 0, 1);
            }
            popMenuStack();
        }
    }

    /**
     * Draws the upper panel, the previewed picture and the carousel strip that starts at
     * centerIndex. In gameState 29 it also fills in the stat numbers and clears the dirty flag.
     */
    private static void drawMap(int centerIndex) throws Exception {
        int mode = config[0];
        int saveY;
        int y77;
        int i;
        int j;
        int m0;
        int m1;
        int x;
        int y;
        // The header, picture and stat labels are repainted only on entry or after forceRedraw;
        // scrollOffset is reset at the same time.
        if (resetRequested || forceRedraw) {
            beginOffscreenDraw();
            scrollOffset = 0;
            drawDialog(renderer, BitReader.getText(182), 14, 11, 160, BitReader.getText(2), BitReader.getText(1), false, true);
            ScaledGraphics.setColor(0);
            ScaledGraphics.fillRect(0, 35, 240, 125);
            sprites[32].draw(renderer, 1, 120, 35, 0);
            j = stageTable[mode][4];
            sprites[48].draw(renderer, j, 45, 50, 0);
            short[] row = animationFrames[config[0]];
            computeStats(previewStats, cellRow);
            computeStats(equippedStats, cellFlags[config[0]]);
            y = 100 + 5;
            for (j = 0; j < 4; j++) {
                buttons[1].state = 1;
                drawStringWrapped(MenuTables.statLabels[j], 1, 100, y, 20 + 4, false);
                sprites[33].draw(renderer, 21, 102, y, 0);
                // Stat values are drawn here only in gameState 29; the other screen draws them
                // itself each frame.
                if (gameState == 29) {
                    saveY = applyStat(row[j], 1 + j, equippedStats);
                    y77 = applyStat(row[j], 1 + j, previewStats);
                    drawStatBar(saveY, y77, j, 100 + 2, y);
                    if (j == 0) {
                        int temp2;
                        String type;
                        if (boardReset) {
                            temp2 = y77;
                            type = BitReader.getText(18);
                        } else {
                            temp2 = y77 * 1000 / 1609;
                            type = BitReader.getText(19);
                        }
                        drawStringWrapped(temp2 + " " + type, 1, 135 + 45, y, 20, false);
                        if (saveY != y77) {
                            buttons[1].state = saveY < y77 ? 4 : 3;
                            drawStringWrapped(temp2 + "", 1, 135 + 45, y, 20, false);
                        }
                    } else if (j == 2) {
                        String temp2 = (y77 / 10) + "." + (y77 % 10);
                        String type = BitReader.getText(j + 19);
                        drawStringWrapped(temp2 + " " + type, 1, 135 + 45, y, 20, false);
                        if (saveY != y77) {
                            buttons[1].state = saveY < y77 ? 3 : 4;
                            drawStringWrapped(temp2, 1, 135 + 45, y, 20, false);
                        }
                    } else {
                        drawStringWrapped(y77 + " " + BitReader.getText(j + 19), 1, 135 + 45, y, 20, false);
                        if (saveY != y77) {
                            buttons[1].state = saveY < y77 ? 4 : 3;
                            drawStringWrapped(y77 + "", 1, 135 + 45, y, 20, false);
                        }
                    }
                }
                y += 14;
            }
            endOffscreenDraw();
        }

        // The previewed picture uses cellRow, not cellFlags, so it shows the item under the cursor
        // rather than the equipped one.
        if (((dirty2[menuDepth] && (gameState == 30)) || resetRequested)) {
            beginOffscreenDraw();
            j = stageTable[mode][2];
            sprites[j].state = cellRow[0];
            sprites[j].draw(renderer, 0, 140, 93, 0);
            if (stageTable[mode][5] > 0) {
                y = sprites[j].getOffsetY(0, 0);
                x = sprites[j].getOffsetX(0, 0);
                sprites[9].state = cellRow[1];
                sprites[9].draw(renderer, stageTable[mode][5], 140 + x, 93 + y, 0);
            }
            endOffscreenDraw();
        }
        // This begin is deliberately left open for the caller to close after adding its list.
        if ((gameState == 30) && (dirty2[menuDepth] || resetRequested)) {
            beginOffscreenDraw();
        } else {
            drawBackBuffer();
        }
        if ((gameState != 30) || resetRequested || forceRedraw) {
            // m1 counts all carousel positions, including the extra last entry.
            m1 = categoryIcons.length + 1;
            x = 60 + scrollOffset;
            m0 = centerIndex;
            // five category icons starting at the selected one, wrapping around
            for (j = centerIndex; j < m0 + 5; j++) {
                // Wraps j into 0..m1-1. When category 1 is skipped, m0 grows so that five icons
                // are still drawn; for example, centerIndex 0 then draws positions 0, 2, 3, 4 and
                // 5.
                i = (m1 + j) % m1;
                if ((stageTable[mode][5] < 0) && (i == 1)) {
                    m0++;
                } else {
                    if (i == m1 - 1) {
                        sprites[49].state = 0;
                        sprites[49].draw(renderer, 18, x, 167, 0);
                    } else {
                        int temp = categoryIcons[i];
                        // Only the icon at centerIndex, and only once the slide has settled, gets
                        // the highlighted state 0.
                        if (centerIndex == i && scrollOffset == 0) {
                            saveY = 0;
                        } else {
                            saveY = 1;
                        }
                        sprites[49].state = saveY;
                        sprites[49].draw(renderer, temp, x, 167, 0);
                        // A blinking "new" mark appears on categories above 1 that have any
                        // buyable item, and only in gameState 29.
                        if (i > 1) {
                            for (int k = 1; k < cellStates[i].length; k++) {
                                if (cellStates[i][k] == 1 && (frameCounter % 10) < 5 && gameState == 29) {
                                    sprites[33].draw(renderer, 24, x + 2, 164, 0);
                                    break;
                                }
                            }
                        }
                    }
                    x += 30;
                }
            }
            // The clip ends at y 280, so sprite 29 drawn at y 280 is cut at that line; the full
            // 320-pixel clip is restored right after.
            ScaledGraphics.setClip(0, 0, 240, 280);
            sprites[29].state = 0;
            sprites[29].draw(renderer, 0, 153, 280, 0);
            ScaledGraphics.setClip(0, 0, 240, 320);
            buttons[2].state = 1;

            // The extra entry shows text 188. A category shows its name, and for categories other
            // than 0 also the equipped item's name, followed by its index when that index is above
            // 0.
            if (centerIndex != m1 - 1) {
                drawStringAt(BitReader.getText(categoryTextIds[centerIndex]), 2, 8, 210, 20);
                if (centerIndex != 0) {
                    buttons[1].state = 0;
                    drawStringWrapped(BitReader.getText(itemNames[centerIndex][cellFlags[mode][centerIndex]]), 1, 8, 245, 20, false);
                    if (cellFlags[mode][centerIndex] > 0) {
                        drawStringWrapped(" " + cellFlags[mode][centerIndex], 1, 8 + Button.lastWidth, 245, 20, false);
                    }
                }
            } else {
                drawTextAt(188, 2, 8, 210, 20);
            }
        }
        // forceRedraw is consumed on every call, so one request triggers at most one repaint.
        forceRedraw = false;
        if (gameState == 29) {
            dirty2[menuDepth] = false;
        }
    }

    // bar comparing the current and the previewed value of one stat
    private static void drawStatBar(int current, int preview, int stat, int x, int y) {
        short[] row = animationFrames[config[0]];
        // The full bar length stands for the base stat raised by the bonus percentage. For
        // example, base 200 with level 2 and rate 10 gives 200*120/100 = 240, so a value of 120
        // fills 32 of the 64 pixels.
        int temp = row[stat] * (100 + statBonusLevels[stat + 1] * bonusRates[stat + 1]) / 100;
        int m1 = 64;
        int color;
        int x0, x1;

        if (current < preview) {
            // The segment between the two values is green (0xC800) for a rise and red for a fall,
            // reversed for stat 2.
            color = stat == 2 ? 0xff0000 : 0xC800;
            x0 = m1 * current / temp;
            x1 = m1 * preview / temp;
        } else {
            color = stat == 2 ? 0xC800 : 0xff0000;
            x0 = m1 * preview / temp;
            x1 = m1 * current / temp;
        }
        x0 += x;
        x1 += x;
        m1 += x;
        // Five rows, each shifted one pixel left of the row above (offset 5 down to 1), give the
        // bar a slanted edge. The part beyond the larger value is filled light grey.
        for (int k = 1; k < 6; k++) {
            if (x1 < m1) {
                ScaledGraphics.setColor(0xf0f0f0);
                ScaledGraphics.drawLine(x1 + (6 - k) - 0, y + k - 0, m1 + (6 - k) - 0, y + k - 0);
            }
            if (x0 < x1) {
                ScaledGraphics.setColor(color);
                ScaledGraphics.drawLine(x0 + (6 - k) - 0, y + k - 0, x1 + (6 - k) - 0, y + k - 0);
            }
        }
    }
}
