/*
 * Draws and drives a set of static menu screens on a 240-pixel-wide MIDP canvas: a main list with
 * blinking markers, a statistics summary, a carousel of customization categories and a
 * per-category option picker that can buy options with coins. Every screen shares static state:
 * menuSelection and dirtyFlags indexed by menuIndex, forceRedraw for the first frame of a screen,
 * and key flags read as negative values. The static parts are drawn once between beginCache and
 * endCache, when forceRedraw or a dirty flag is set. Each later frame replays them with drawCache
 * and then draws the animated overlays. drawTabScreen and updateSelection both call
 * drawCustomizeScreen for the shared header, preview and carousel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
    extends Canvas
    implements Runnable
{
	/**
	 * Rows are indexed by gameState[0]. Column 2 gives the sprites index of the main preview
	 * sprite, column 4 a frame in sprites[48], and column 5 an overlay frame in sprites[9]. The
	 * overlay is drawn only when column 5 is positive, and the carousel skips category 1 when it
	 * is negative.
	 */
	static final int[][] ENEMY_TYPES; static final int[][] powerups;
	/**
	 * paused is true while the purchase confirmation of drawTabScreen is showing, which also
	 * disables both start arrows.
	 */
	static boolean           paused; static Graphics graphics;
	static int           dialogState;
    /**
     * Chooses the display of stat 0: true shows the raw value with text 18, false converts it to
     * miles with text 19.
     */
    static boolean               showMenuA;
	/**
	 * Denominator shown after statCounts[3] on the statistics screen.
	 */
	static final int              slotCount;
    /**
     * Spent by purchases in drawTabScreen; an option is offered for purchase only while coins is
     * at least its price.
     */
    static int                 coins;
    static final int levelCount;
    /**
     * A value of 22 here makes updateSelection start at category 0 instead of returning to
     * currentTab.
     */
    static int prevScreenId;
    static int screenId;
    static int nextScreenId;
    /**
     * Set on the first frame of a screen: it rebuilds the cache and resets selections and markers.
     */
    static boolean forceRedraw;
    static boolean redrawAll;
    static boolean cacheDirty;
    /**
     * Preview choice per category, indexed by category. It supplies the preview palettes (entries
     * 0 and 1) and the right-hand stats; it is reset to the committed boardCells values when the
     * carousel moves.
     */
    static byte[] rowBuffer;
    /**
     * An entry of 2 counts toward statCounts[3]; an entry of 1 at index 1 or above raises the
     * marker on menu item 0.
     */
    static byte[]       clearedFlags;
    /**
     * A nonzero entry counts toward statCounts[4]; an entry of 1 raises the marker on menu item 2.
     */
    static byte[]       bonusStates;
    static boolean       confirmPending;
    static int        frameCounter;
    static int bestScore;
    static int bonusLevel;
    static int bonusPoints2;
    static int[] statCounts;
    /**
     * RGB colours offered on tab 0 for each type, drawn as swatches.
     */
    static int[][] colorPalettes;
    /**
     * Committed choice per type and category; entries 0 and 1 are also the palettes of the main
     * and overlay sprites.
     */
    static byte[][] boardCells;
    /**
     * Entry [category][option][0] is a price in thousands, multiplied by 1000 before use.
     */
    static byte[][][] mapData;
    /**
     * Four base stats per type, fed to statValue together with the loaded choices.
     */
    static short[][] statTable;
    /**
     * Filled by loadStats from rowBuffer (the preview), while frameCounts is filled from the
     * committed choices, so the two can be compared.
     */
    static int[] rightStats;
    static int[] frameCounts;
    /**
     * Carousel icon frame per category; the carousel has colorTable.length + 1 entries, the last
     * being the exit entry.
     */
    static int[] colorTable;
    static int[] groupNames;
    static Sprite activeSprite;
    static byte[] prevFlags;
    /**
     * Cleared on entry to the main list and set to the opposite of paused by the option picker.
     */
    public static boolean canStartLeft;
    public static boolean canStartRight;
    
    /**
     * Chooses a frame of sprites[47] and draws it 5 pixels above y. Without animation it uses
     * frame 0 for the right arrow and 2 for the left. With animation, the left arrow alternates 2
     * and 3 every four frames (frameCounter % 8 < 4 gives 2) and shows 14 while button3Hover is
     * set. The right arrow alternates 0 and 1 and shows 13 while button4Hover is set.
     */
    private static void drawScrollArrow(boolean right, int x, int y, boolean animate)
    {
        int i = right ? 0 : 2;
        if (animate)
        {
            i = (!right ? (!button3Hover ? (frameCounter % 8 < 4 ? 2 : 3) : 14) : !button4Hover ? (frameCounter % 8 < 4 ? 0 : 1) : 13);
        }
        sprites[47].draw(graphics, i, x, y - 5, 0);
    }

    /**
     * Frame 10 normally, 12 while button1Hover is set.
     */
    private static void drawLeftArrow(int i, int j)
    {
        sprites[47].draw(graphics, button1Hover ? 12 : 10, i, j, 0);
    }

    /**
     * Frame 9 normally, 11 while button2Hover is set.
     */
    private static void drawRightArrow(int i, int j)
    {
        sprites[47].draw(graphics, button2Hover ? 11 : 9, i, j, 0);
    }
    /**
     * Drawn at the top of the main list, and on the statistics screen when it is not null.
     */
    public static String inputText;
    /**
     * Horizontal slide offset of the carousel. It is set to -30 or +30 on a scroll key and eased
     * back to 0 by 3 per frame, so a slide lasts ten frames.
     */
    static int   scrollOffset2;

    static Image      splashImage;
    static Image      backgroundImage;
    static Image      bufferImage;
    /**
     * The last soft-key arguments are kept; drawTabScreen blanks lastSkOk when the selected option
     * is locked.
     */
    private static String lastSkCancel;
    private static String lastSkOk;
    private static int lastSkIndex;

    // Draws the soft-key labels; the left one is hidden when nothing can be selected.
    private static void showTitles(String ski, String skq, int k)
    {
        lastSkCancel = ski;
        lastSkOk = skq;
        lastSkIndex = k;
        // Hides the left label when neither menu level 0 nor 1 has a selection, when menu 2 has
        // none on screen 22, or when input is locked. The listed screens are exempt and always
        // keep it.
        if (((menuSelection[0] == -1 && menuSelection[1] == -1 && screenId != 22) || (screenId == 22 && menuSelection[2] == -1) || isInputLocked()) && screenId != 26 && screenId != 25 && screenId != 27 && screenId != 29 && screenId != 30 && screenId != 31 && screenId != 36 && screenId != 37 && screenId != 35)
        {
            skq = null;
        }
        // Both labels share fonts[0], so the palette is set once before either is drawn.
        fonts[0].palette = k;
        // The right label gets the box at x 175 with button6Hover; the left one below uses
        // button5Hover.
        if (ski != null && ski != "")
        {
            drawHighlight(175, 363, 65, 17, button6Hover);
            sprites[47].draw(graphics, 4, 240, 380, 0);
            drawText(ski, 0, 222, 377, 40);
        }
        if (skq != null && skq != "")
        {
            drawHighlight(0, 363, 65, 17, button5Hover);
            sprites[47].draw(graphics, 5, 0, 380, 0);
            drawText(skq, 0, 18, 377, 36);
        }
    }
    /**
     * An entry of -1 means nothing is selected at that menu level; showTitles tests levels 0 to 2.
     */
    static int [] menuSelection;// Menu state.
    static int        menuIndex;
    
    /**
     * i is the vertical centre and j the height. For example i = 139 and j = 38 give a box from y
     * 120, always at x 30 and 180 wide. The same rectangle is registered as a touch area with id
     * k.
     */
    private static void drawButtonBox(int i, int j, boolean flag, int k)
    {
        int l = i - j / 2;
        drawHighlight(30, l, 180, j, flag);
        TouchAreas.add(30, l, 180, j, k);
    }
    
    public static boolean button1Hover;
    /**
     * Set when a menu's cached picture is stale and cleared by the screen that redraws it.
     */
    static boolean [] dirtyFlags;
    /**
     * The fonts are shared, so every caller sets palette right before drawing.
     */
    static Sprite  []      fonts;
    
    /**
     * Rebuilds the five summary counts: statCounts 0 to 2 count the bestRanks entries equal to 0,
     * 1 and 2, statCounts 3 counts clearedFlags entries equal to 2, and statCounts 4 counts
     * nonzero bonusStates.
     */
    private static void countStats()
    {
        // Zeroed first because the counts are accumulated and the method runs on every entry to
        // the statistics screen.
        for (int i = 0; i < statCounts.length; i++)
        {
            statCounts[i] = 0;
        }
        for (int i = 0; i < bestRanks.length; i++)
        {
            for (int j = 0; j < bestRanks[i].length; j++)
            {
                if (bestRanks[i][j] == 0)
                {
                    statCounts[0]++;
                }
                else if (bestRanks[i][j] == 1)
                {
                    statCounts[1]++;
                }
                else if (bestRanks[i][j] == 2)
                {
                    statCounts[2]++;
                }
            }
        }
        for (int i = 0; i < clearedFlags.length; i++)
        {
            if (clearedFlags[i] == 2)
            {
                statCounts[3]++;
            }
        }
        for (int i = 0; i < bonusStates.length; i++)
        {
            if (bonusStates[i] != 0)
            {
                statCounts[4]++;
            }
        }
    }
    static Sprite   []  sprites;
    /**
     * Entry 0 is the current type index used to pick rows of ENEMY_TYPES, boardCells, statTable
     * and colorPalettes.
     */
    static byte [] gameState;
    /**
     * Per-item marker state: -1 is hidden, 0 waits for the item text to be measured, and a
     * positive value is the x where the blinking icon is drawn.
     */
    static int[] markers;
    /**
     * Main list screen. On entry it caches the window, the title text and the current preview
     * sprite, then draws one button per MenuData item every frame, blinks a marker beside items
     * with new content, and forwards a confirm to selectOption or a back key to goBack.
     */
    private static void drawMenuList()
      throws Exception
    {
        byte type = gameState[0];
        if (forceRedraw)
        {
            menuSelection[menuIndex] = 0;
            canStartLeft = false;
        }
        if (forceRedraw || dirtyFlags[menuIndex])
        {
            beginCache();
            if (forceRedraw)
            {
                // Marker state is rebuilt only on entry, so markers found later in the session
                // appear only after the screen is re-entered.
                for (int i = 0; i < 4; i++) 
                {
                    markers[i] = -1;
                }
                // Index 0 is not checked; one entry equal to 1 is enough, hence the break.
                for (int i = 1; i < clearedFlags.length; i++)
                {
                    if (clearedFlags[i] == 1)
                    {
                        markers[0] = 0;
                        break;
                    }
                }
                // The break leaves only the inner loop, but markers[1] is already set, so the
                // remaining rows cannot change the result.
                for (int j = 0; j < counterRows.length; j++)
                {
                    for (int i = 1; i < counterRows[j].length; i++)
                    {
                        if (counterRows[j][i] == 1)
                        {
                            markers[1] = 0;
                            break;
                        }
                    }
                }
                for (int j = 0; j < bonusStates.length; j++)
                {
                    if (bonusStates[j] == 1)
                    {
                        markers[2] = 0;
                        break;
                    }
                }
                drawWindow(graphics, new StringBuffer().append(TextTable.get(179)).append("\n").toString(), 13, 11, 110, TextTable.get(2), null, false, true);
                fonts[2].palette = 0;
                fonts[2].drawString(graphics, inputText, 140, 20, 1);
                int j = ENEMY_TYPES[type][4];
                int k = ENEMY_TYPES[type][2];
                sprites[k].palette = boardCells[type][0];
                sprites[k].draw(graphics, 0, 170, 98, 0);
                sprites[48].draw(graphics, j, 45, 60, 0);
                // The overlay is placed at the main sprite's frame offset, added to the main
                // sprite's position (170, 98).
                if (ENEMY_TYPES[type][5] > 0)
                {
                    int l = sprites[k].getOffsetY(0, 0);
                    int i1 = sprites[k].getOffsetX(0, 0);
                    sprites[9].palette = boardCells[type][1];
                    sprites[9].draw(graphics, ENEMY_TYPES[type][5], i1 + 170, l + 98, 0);
                }
            }
            endCache();
        }
        drawCache();
        drawSoftKeys(TextTable.get(2), null);
        // Item rows start with their centre at y 139 and are 38 pixels apart.
        int j = 139;
        for (int i = 0; i < MenuData.itemTextIds.length; i++)
        {
            int k = 1;
            if (menuSelection[menuIndex] == i)
            {
                k = 0;
            }
            // Touch ids combine screen and item, for example screen 22 and item 2 give 22002.
            drawButtonBox(j, 38, menuSelection[menuIndex] == i, screenId * 1000 + i);
            fonts[2].palette = k;
            drawTextById(MenuData.itemTextIds[i], 2, 80, j, 6);
            // Turns a pending marker into an x position just past the item text. For example, text
            // drawn at x 80 with a last width of 50 gives 134. It then stays positive, so it is
            // measured only once.
            if (markers[i] == 0)
            {
                markers[i] = 80 + Sprite.lastTextWidth + 4;
            }
            sprites[33].draw(graphics, MenuData.itemIcons[i], 60, j + 2, 0);
            j += 38;
        }
        // Clears the dirty flag; the expression always yields false.
        dirtyFlags[menuIndex] = dirtyFlags[menuIndex] & false;
        for (int i = 0; i < MenuData.itemTextIds.length; i++)
        {
            // Markers blink: they are drawn only while frameCounter % 10 is 0 to 4, and never
            // while they are -1 or 0.
            if ((markers[i] <= 0) || (frameCounter % 10 >= 5))
            {
                continue;
            }
            sprites[33].draw(graphics, 24, markers[i], 139 + i * 38 - 4, 0);
        }
        // handleMenuInput moves menuSelection[menuIndex] with keys 11 and 12 and returns true on
        // confirm.
        if (handleMenuInput(menuIndex, MenuData.itemTextIds.length, 11, 12, true))
        {
            selectOption(menuSelection[menuIndex]);
        }
        // A negative flags[19] is the back trigger on every screen here.
        if (flags[19] < 0)
        {
            goBack();
        }
    }

    /**
     * Draws the whole summary into the cache on entry, after countStats, and only replays it on
     * later frames.
     */
    private static void drawStatsScreen()
      throws Exception
    {
        if (forceRedraw)
        {
            countStats();
            beginCache();
            drawWindow(graphics, TextTable.get(190), 13, 11, 0, TextTable.get(2), null, false, true);
            if (inputText != null)
            {
                fonts[1].palette = 0;
                drawText(inputText, 1, 120, 45, 17);
            }
            fonts[1].palette = 0;
            drawTextById(309, 1, 120, 75, 17);
            fonts[2].palette = 2;
            // The rank text id is offset by bonusLevel from 310.
            drawTextById(310 + bonusLevel, 2, 120, 95, 17);
            fonts[1].palette = 0;
            drawTextLine(TextTable.get(193), 1, 135, 320, 24, false);
            drawTextLine(new StringBuffer().append(String.valueOf(bonusPoints2)).append("%").toString(), 1, 140, 319, 20, false);
            fonts[0].palette = 0;
            fonts[1].palette = 0;
            int i = 130;
            // Five label/value rows starting at y 130, 20 pixels apart. Row 3 shows its count over
            // slotCount and row 4 over 3, for example "2/3".
            for (int j = 0; j < 5; j++)
            {
                drawTextLine(TextTable.get(StatsData.labelTextIds[j]), 1, 135, i, 24, false);
                String s = String.valueOf(statCounts[j]);
                if (j == 3)
                {
                    s = new StringBuffer().append(s).append("/").append(slotCount).toString();
                }
                else if (j == 4)
                {
                    s = new StringBuffer().append(s).append("/3").toString();
                }
                drawTextLine(s, 1, 140, i + 0, 20, false);
                i += 20;
            }
            endCache();
        }
        drawCache();
        if (flags[19] < 0)
        {
            goBack();
        }
    }
    static byte [] []          bestRanks;

    static int    [] [] groupItems;
    static byte[] maxOptions;
    private static int   currentTab;
    /**
     * Option picker for the category in currentTab. It lists colours (tab 0) or numbered options
     * with prices, compares the preview stats against the committed ones, and either commits a
     * choice or opens a purchase confirmation. counterRows[currentTab][option] rules each option:
     * 0 is locked and cannot be chosen, 1 can be bought, and 2 is the state set after a purchase.
     */
    private static void drawTabScreen()
      throws Exception
    {
        byte type = gameState[0];
        int i = 201;
        byte optionCount = maxOptions[currentTab];
        canStartRight = canStartLeft = paused ? false : true;
        // Draws the shared header and preview first; when the screen is 30 and the list is dirty
        // or new, that call leaves a cache open, which the endCache below closes.
        drawCustomizeScreen(currentTab);
        if ((dirtyFlags[menuIndex]) || (forceRedraw))
        {
            if (forceRedraw)
            {
                // On entry the cursor starts on the committed choice.
                menuSelection[menuIndex] = boardCells[type][currentTab];
            }
            // A one-pixel border (28,195, 186x62) around a black panel for the list.
            graphics.setColor(5304568);
            graphics.fillRect(28, 195, 186, 62);
            graphics.setColor(0);
            graphics.fillRect(29, 196, 184, 60);
            // Colour swatches are 13 pixels apart from y 201; the selected one gets a lighter bar
            // 2 pixels larger on each side.
            if (currentTab == 0)
            {
                for (int i2 = 0; i2 < colorPalettes[type].length; i2++)
                {
                    if (i2 == menuSelection[menuIndex])
                    {
                        graphics.setColor(5560319);
                        graphics.fillRect(46, i - 2, 104, 11);
                    }
                    graphics.setColor(colorPalettes[type][i2]);
                    graphics.fillRect(48, i, 100, 7);
                    i += 13;
                }
            }
            else
            {
                for (int j = 0; j < optionCount; j++)
                {
                    // The cursor takes palette 1 and the committed option palette 2, checked in
                    // that order, so the cursor wins when both match.
                    if (menuSelection[menuIndex] == j)
                    {
                        fonts[0].palette = 1;
                    }
                    else if (boardCells[type][currentTab] == j)
                    {
                        fonts[0].palette = 2;
                    }
                    else
                    {
                        fonts[0].palette = 0;
                    }
                    // Option 0 uses text 255; others join their group text with the option number,
                    // for example a name followed by " 3".
                    String s = j == 0 ? TextTable.get(255) : new StringBuffer().append(TextTable.get(groupItems[currentTab][j])).append(" ").append(j).toString();
                    drawText(s, 0, 63, i, 20);
                    // Only purchasable options show a price, formatted from the stored thousands.
                    if (counterRows[currentTab][j] == 1)
                    {
                        s = formatMoney(mapData[currentTab][j][0] * 1000);
                        drawText(s, 0, 188, i, 24);
                    }
                    i += 13;
                }
            }
            endCache();
            dirtyFlags[menuIndex] = false;
        }
        drawCache();
        // Each stat is computed twice: from the committed choices (l) and from the preview (i1).
        // The bar compares the two; the text shows the preview value and, if it differs, is drawn
        // again in palette 4 when higher or 3 when lower.
        short[] baseStats = statTable[gameState[0]];
        loadStats(rightStats, rowBuffer);
        loadStats(frameCounts, boardCells[gameState[0]]);
        int k = 105;
        for (int j = 0; j < 4; j++)
        {
            fonts[1].palette = 1;
            int l = statValue(baseStats[j], 1 + j, frameCounts);
            int i1 = statValue(baseStats[j], 1 + j, rightStats);
            drawStatBar(l, i1, j, 102, k);
            if (j == 0)
            {
                int value = i1;
                int i3 = showMenuA ? 18 : 19;
                if (!showMenuA)
                {
                    // kilometres to miles
                    value = value * 1000 / 1609;
                }
                drawTextLine(new StringBuffer().append(value).append(" ").append(TextTable.get(i3)).toString(), 1, 180, k, 20, false);
                if (l != i1)
                {
                    fonts[1].palette = l < i1 ? 4 : 3;
                    drawTextLine(new StringBuffer().append(value).append("").toString(), 1, 180, k, 20, false);
                }
            }
            else if (j == 2)
            {
                // Stat 2 is kept in tenths, so 57 reads "5.7"; its colour rule is reversed,
                // showing a lower preview in palette 4.
                String text = new StringBuffer().append(i1 / 10).append(".").append(i1 % 10).toString();
                drawTextLine(new StringBuffer().append(text).append(" ").append(TextTable.get(j + 19)).toString(), 1, 180, k, 20, false);
                if (l != i1)
                {
                    fonts[1].palette = l < i1 ? 3 : 4;
                    drawTextLine(text, 1, 180, k, 20, false);
                }
            }
            else 
            {
            	// Stats 1 and 3 use unit texts 20 and 22.
            	drawTextLine(new StringBuffer().append(i1).append(" ").append(TextTable.get(j + 19)).toString(), 1, 180, k, 20, false);
                if (l != i1)
                {
                    fonts[1].palette = l < i1 ? 4 : 3;
                    drawTextLine(new StringBuffer().append(i1).append("").toString(), 1, 180, k, 20, false);
                }
            }
            k += 14; 
        }
        // Confirmation branch: the message and style depend on whether the option can be bought
        // and on whether coins covers the price.
        if (paused)
        {
            String message = "";
            int style = 1;
            int j = menuSelection[menuIndex];
            // Price of the option under the cursor, in whole units.
            int i2 = mapData[currentTab][j][0] * 1000;
            if (counterRows[currentTab][j] == 1)
            {
                // Not enough coins shows text 11 in style 1; otherwise text 6 in style 0 with the
                // price drawn above the button. For an option not in state 1 the message stays
                // empty.
                if (coins < i2)
                {
                    message = TextTable.get(11);
                }
                else
                {
                    message = TextTable.get(6);
                    style = 0;
                }
            }
            int i3 = drawConfirmButton(message, style, 155, 184, 110);
            if (style == 0)
            {
                fonts[1].palette = 3;
                drawTextLine(formatMoney(i2), 1, 120, 178, 17, false);
            }
            // drawConfirmButton returns 1 when the button is pressed.
            if (i3 == 1)
            {
                try
                {
                    // Marks the option bought, moves its price from coins to bestScore, saves, and
                    // asks for the list and header to be redrawn. If saving throws, the method
                    // returns and keeps the in-memory changes.
                    counterRows[currentTab][j] = 2;
                    coins -= i2;
                    bestScore += i2;
                    saveGame();
                    dirtyFlags[menuIndex] = true;
                    refreshRequested = true;
                    return;
                }
                catch (Exception e)
                {
                    return;
                }
            }
        }
        else
        {
            // Browsing branch. It draws the up and down arrows, a cursor that shifts 2 pixels left
            // every other half-cycle, and status icons for options above 0 on tabs above 1: icon
            // 20 for locked and a blinking icon 24 for purchasable.
            for (int j = 0; j < optionCount; j++)
            {
                int i2 = 201 + j * 13 + 0;
                drawLeftArrow(192, 204);
                drawRightArrow(192, 234);
                if (menuSelection[menuIndex] == j)
                {
                    int i3 = 0;
                    if (frameCounter % 10 >= 5)
                    {
                        i3 = -2;
                    }
                    sprites[47].draw(graphics, 7, 32 + i3, i2, 0);
                }
                if ((j > 0) && (currentTab > 1))
                {
                    if (counterRows[currentTab][j] == 0)
                    {
                        sprites[33].draw(graphics, 20, 44, i2 - 3, 0);
                    }
                    else if ((counterRows[currentTab][j] == 1) && (frameCounter % 10 < 5))
                    {
                        sprites[33].draw(graphics, 24, 44, i2, 0);
                    }
                }
                // When the option under the cursor is locked, the soft-key bar is covered and the
                // remembered left label is blanked.
                if (counterRows[currentTab][menuSelection[menuIndex]] == 0)
                {
                    drawHighlight(0, 363, 240, 17, true);
                    lastSkOk = "";
                }
            }
            // Tab 0 counts colours; other tabs use maxOptions for the category.
            if (handleMenuInput(menuIndex, currentTab == 0 ? colorPalettes[type].length : maxOptions[currentTab], 11, 12, true))
            {
                // A purchasable option above 0 opens the confirmation instead of being chosen; any
                // option not locked is committed, saved and the screen closed through
                // selectOption(0).
                if ((currentTab != 0) && (menuSelection[menuIndex] > 0) && (counterRows[currentTab][menuSelection[menuIndex]] == 1))
                {
                    paused = true;
                    dialogState = 2;
                }
                else if (counterRows[currentTab][menuSelection[menuIndex]] != 0)
                {
                    boardCells[type][currentTab] = (byte)menuSelection[menuIndex];
                    selectOption(0);
                    saveGame();
                }
            }
            // Any navigation key copies the cursor into the preview, so the preview sprite and
            // stats follow the cursor.
            if ((flags[11] < 0) || (flags[3] < 0) || (flags[12] < 0) || (flags[9] < 0))
            {
                rowBuffer[currentTab] = (byte)menuSelection[menuIndex];
            }
            // Going back resets the cursor to the committed choice.
            if (flags[19] < 0)
            {
                menuSelection[menuIndex] = boardCells[type][currentTab];
                goBack();
            }
        }
    }
    static byte   [][] counterRows;
    public static boolean button2Hover;
    public static boolean button3Hover;

    /**
     * Category carousel screen. Its entries are the categories plus a final exit entry; a confirm
     * opens the chosen category's picker through selectOption(0), or selectOption(1) for the exit
     * entry.
     */
    private static void updateSelection()
      throws Exception
    {
        if (forceRedraw)
        {
        	// Coming from screen 22 starts at category 0; otherwise the carousel returns to the
        	// last opened tab.
        	menuSelection[menuIndex] = prevScreenId == 22 ? 0 : currentTab;
            prepareSelection(gameState[0]);
        }
        byte type = gameState[0];
        drawCustomizeScreen(menuSelection[menuIndex]);
        drawScrollArrow(false, 40, 178, true);
        drawScrollArrow(true, 200, 178, true);
        if (handleMenuInput(menuIndex, colorTable.length + 1, 13, 14, true))
        {
            boolean lastEntry;
            if (menuSelection[menuIndex] != colorTable.length)
            {
                currentTab = menuSelection[menuIndex];
                lastEntry = false;
            }
            else
            {
                currentTab = 0;
                lastEntry = true;
            }
            selectOption(lastEntry ? 1 : 0);
        }
        int   i;
        int   j;
        // The left scroll keys (13 or 5) start the slide from -30 and pair the cursor with the
        // next slot. When the type has no overlay, slot 1 is stepped back over, for example 1
        // becomes (1 + 8) % 9 = 0. Both slots' preview choices are reset to the committed ones, so
        // leaving a category drops any uncommitted preview.
        if ((flags[13] < 0) || (flags[5] < 0))
        {
            scrollOffset2 = -30;
            if (menuSelection[menuIndex] != colorTable.length)
            {
                i = menuSelection[menuIndex];
                j = (i + 1) % 9;
                if ((ENEMY_TYPES[type][5] < 0) && (i == 1))
                {
                    menuSelection[menuIndex] = ((menuSelection[menuIndex] + 9 - 1) % 9);
                    i = menuSelection[menuIndex];
                }
                rowBuffer[i] = boardCells[type][i];
                rowBuffer[j] = boardCells[type][j];
            }
        }
        else if ((flags[14] < 0) || (flags[7] < 0))
        {
            scrollOffset2 = 30;
            if (menuSelection[menuIndex] != colorTable.length)
            {
                i = menuSelection[menuIndex];
                j = (i + 9 - 1) % 9;
                if ((ENEMY_TYPES[type][5] < 0) && (i == 1))
                {
                    menuSelection[menuIndex] = ((menuSelection[menuIndex] + 1) % 9);
                    i = menuSelection[menuIndex];
                }
                rowBuffer[i] = boardCells[type][i];
                rowBuffer[j] = boardCells[type][j];
            }
        }
        // Eases the slide back to 0 by 3 per frame, clamping so it never crosses zero.
        if (scrollOffset2 > 0)
        {
            scrollOffset2 -= 3;
            if (scrollOffset2 < 0)
            {
                scrollOffset2 = 0;
            }
        }
        else if (scrollOffset2 < 0)
        {
            scrollOffset2 += 3;
            if (scrollOffset2 > 0)
            {
                scrollOffset2 = 0;
            }
        }
        if (flags[19] < 0)
        {
            goBack();
        }
    }

    /**
     * Shared renderer for the picker and the carousel; menuIdx is the highlighted category. Its
     * first block caches the header and stat labels, adding bars and values on screen 29. Its
     * second block draws the preview sprite with the rowBuffer palettes. It then either opens the
     * cache for screen 30 or replays it, and draws the carousel on top.
     */
    private static void drawCustomizeScreen(int menuIdx)
      throws Exception
    {
        int j = 167;
        byte type = gameState[0];
        if ((forceRedraw) || (refreshRequested))
        {
            beginCache();
            scrollOffset2 = 0;
            drawWindow(graphics, TextTable.get(185), 14, 11, 160, TextTable.get(2), TextTable.get(1), false, true);
            graphics.setColor(0);
            graphics.fillRect(0, 35, 240, 125);
            sprites[32].draw(graphics, 1, 120, 35, 0);
            int i3 = ENEMY_TYPES[type][4];
            sprites[48].draw(graphics, i3, 45, 50, 0);
            short[] baseStats = statTable[gameState[0]];
            loadStats(rightStats, rowBuffer);
            loadStats(frameCounts, boardCells[gameState[0]]);
            int k3 = 105;
            for (int i4 = 0; i4 < 4; i4++)
            {
                fonts[1].palette = 1;
                drawTextLine(MenuData.statNames[i4], 1, 100, k3, 24, false);
                sprites[33].draw(graphics, 21, 102, k3, 0);
                if (screenId == 29)
                {
                    int j4 = statValue(baseStats[i4], 1 + i4, frameCounts);
                    int l2 = statValue(baseStats[i4], 1 + i4, rightStats);
                    drawStatBar(j4, l2, i4, 102, k3);
                    if (i4 == 0)
                    {
                        int value = l2;
                        int k2 = showMenuA ? 18 : 19;
                        if (!showMenuA)
                        {
                            // kilometres to miles
                            value = value * 1000 / 1609;
                        }
                        drawTextLine(new StringBuffer().append(value).append(" ").append(TextTable.get(k2)).toString(), 1, 180, k3, 20, false);
                        if (j4 != l2)
                        {
                            fonts[1].palette = j4 < l2 ? 4 : 3;
                            drawTextLine(new StringBuffer().append(value).append("").toString(), 1, 180, k3, 20, false);
                        }
                    }
                    else if (i4 == 2)
                    {
                        String text = new StringBuffer().append(l2 / 10).append(".").append(l2 % 10).toString();
                        drawTextLine(new StringBuffer().append(text).append(" ").append(TextTable.get(2 + 19)).toString(), 1, 180, k3, 20, false);
                        if (j4 != l2)
                        {
                            fonts[1].palette = j4 < l2 ? 3 : 4;
                            drawTextLine(text, 1, 180, k3, 20, false);
                        }
                    }
                    else
                    {
                        drawTextLine(new StringBuffer().append(l2).append(" ").append(TextTable.get(i4 + 19)).toString(), 1, 180, k3, 20, false);
                        if (j4 != l2)
                        {
                            fonts[1].palette = j4 < l2 ? 4 : 3;
                            drawTextLine(new StringBuffer().append(l2).append("").toString(), 1, 180, k3, 20, false);
                        }
                    }
                }
                k3 += 14;
            }
            endCache();
        }
        // The preview is redrawn only on entry or, on screen 30, when its list is dirty.
        if (((dirtyFlags[menuIndex]) && (screenId == 30)) || (forceRedraw))
        {
            beginCache();
            int j3 = ENEMY_TYPES[type][2];
            sprites[j3].palette = rowBuffer[0];
            sprites[j3].draw(graphics, 0, 140, 93, 0);
            if (ENEMY_TYPES[type][5] > 0)
            {
                int i2 = sprites[j3].getOffsetY(0, 0);
                int l = sprites[j3].getOffsetX(0, 0);
                sprites[9].palette = rowBuffer[1];
                sprites[9].draw(graphics, ENEMY_TYPES[type][5], l + 140, i2 + 93, 0);
            }
            endCache();
        }
        // On screen 30 with a pending redraw, the cache is left open for drawTabScreen to fill and
        // close; otherwise the cached picture is drawn.
        if ((screenId == 30) && ((dirtyFlags[menuIndex]) || (forceRedraw)))
        {
            beginCache();
        }
        else
        {
            drawCache();
        }
        // Draws five carousel icons 30 pixels apart, starting at x 60 plus the slide offset and at
        // index menuIdx, wrapping modulo the entry count.
        if ((screenId != 30) || (forceRedraw) || (refreshRequested))
        {
            int m = colorTable.length + 1;
            int i1 = 60 + scrollOffset2;
            int i2 = menuIdx;
            for (int i3 = menuIdx; i3 < i2 + 5; i3++)
            {
                // For example with 10 entries and menuIdx 8 the slots are 8, 9, 0, 1, 2. When slot
                // 1 is skipped, raising the bound keeps five icons on screen.
                int j1 = (m + i3) % m;
                if ((ENEMY_TYPES[type][5] < 0) && (j1 == 1))
                {
                    i2++;
                }
                else
                {
                    // The last entry is the exit icon, frame 18.
                    if (j1 == m - 1)
                    {
                        sprites[49].palette = 0;
                        sprites[49].draw(graphics, 18, i1, j, 0);
                    }
                    else
                    {
                        int i4 = colorTable[j1];
                        // Only the highlighted category is bright, and only once the slide has
                        // settled.
                        sprites[49].palette = ((menuIdx == j1) && (scrollOffset2 == 0) ? 0 : 1);
                        sprites[49].draw(graphics, i4, i1, j, 0);
                        // Categories above 1 blink an icon on screen 29 when any of their options
                        // can be bought.
                        if (j1 > 1)
                        {
                            for (int j4 = 1; j4 < counterRows[j1].length; j4++)
                            {
                                if ((counterRows[j1][j4] == 1) && (frameCounter % 10 < 5) && (screenId == 29))
                                {
                                    sprites[33].draw(graphics, 24, i1 + 2, j - 3, 0);
                                    break;
                                }
                            }
                        }
                    }
                    i1 += 30;
                }
            }
            // The clip cuts sprites[29] off at y 340, then the wider clip is restored.
            graphics.setClip(0, 0, 240, 340);
            sprites[29].palette = 0;
            sprites[29].draw(graphics, 0, 153, 340, 0);
            graphics.setClip(0, 0, 240, 380);
            fonts[2].palette = 1;
            // Shows the category name and, for categories above 0, the committed option's name,
            // followed by its number when it is above 0. The exit entry shows text 191.
            if (menuIdx != m - 1)
            {
                drawText(TextTable.get(groupNames[menuIdx]), 2, 8, 210, 20);
                if (menuIdx != 0)
                {
                    fonts[1].palette = 0;
                    drawTextLine(TextTable.get(groupItems[menuIdx][boardCells[type][menuIdx]]), 1, 8, 245, 20, false);
                    if (boardCells[type][menuIdx] > 0)
                    {
                        drawTextLine(new StringBuffer().append(" ").append(boardCells[type][menuIdx]).toString(), 1, 8 + Sprite.lastTextWidth, 245, 20, false);
                    }
                }
            }
            else
            {
                drawTextById(191, 2, 8, 210, 20);
            }
        }
        // A refresh request is used up after one pass.
        refreshRequested = false;
        if (screenId == 29)
        {
            dirtyFlags[menuIndex] = false;
        }
    }


    public static boolean button4Hover;
    /**
     * Per-key states; a negative value is read as a trigger. Index 19 goes back, 13/5 and 14/7
     * scroll the carousel, and 11, 12, 3 and 9 move the picker cursor.
     */
    static byte[]      flags;
    static int           animTimer;
    /**
     * Highlight the left and right soft-key boxes in showTitles.
     */
    public static boolean button5Hover;  public static boolean button6Hover;
    /**
     * Forces the header and carousel to be redrawn on the next drawCustomizeScreen, which then
     * clears it.
     */
    public static boolean refreshRequested;

}
