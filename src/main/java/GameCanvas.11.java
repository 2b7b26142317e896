/*
 * Runs the menu screens of a car game on a MIDP Canvas: the main menu with its cheat key sequence,
 * a location map, a location's event list, a garage for buying cars and picking paints, and a list
 * of unlockable items. Each update method handles one frame of its screen, reading the shared
 * static key state and keeping its cursor in listCurrentMenuItem[menuLevel] and its redraw request
 * in needsRedraw[menuLevel]. Static parts are drawn into an off-screen buffer between beginBuffer
 * and endBuffer only on entry or when a redraw flag is set; drawBuffer copies them every frame
 * before animated parts go on top. Choices go into selection and the state arrays and are
 * persisted with saveGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Text ids of the main menu entries; each device-specific variant below is this list with one
     * extra id (175, 176 or 177) inserted at index 2, which updateMainMenu picks out for the
     * blinking marker.
     */
    static final int[] MAIN_MENU = {169, 170, 171, 190, 172, 173, 174};
    static final int[] MAIN_MENU_MODE0 = {169, 170, 175, 171, 190, 172, 173, 174};
    static final int[] MAIN_MENU_MODE2 = {169, 170, 176, 171, 190, 172, 173, 174};
    static final int[] MAIN_MENU_MODE1 = {169, 170, 177, 171, 190, 172, 173, 174};
    /**
     * Ascending score limits, 31 entries from 0 to 1000000, with steps of 20000 up to 300000 and
     * 50000 after that.
     */
    static final int[] SCORE_THRESHOLDS = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000,
            200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] LOCATIONS;
    static final int LOCATION_COUNT;
    static final int[][] CARS;
    static final int[][] DATA_TABLE;
    static final int[] CHEAT_CODE;
    static boolean confirmShown;
    static int confirmChoice;
    static Graphics graphics;
    static long lastFrameTime;
    /**
     * Per-key state indexed by key code; in the code shown a negative entry is read as a press
     * this frame (19 backs out, 13/14 and 11/12 move list cursors).
     */
    static byte[] keys;
    static byte[] keyBuffer;
    static byte[] keyEvents;
    static int frameCounter;
    static int counter;
    static long startTime;
    static int screen;
    static int previousScreen;
    static int nextScreen;
    static byte fadeStep;
    static boolean moneyChanged;
    static boolean bufferFlag;
    static boolean screenEntered;
    static boolean drawFlag;
    static Sprite activeSprite;
    static Sprite[] locationSprites;
    static byte[] saveBuffer;
    static boolean loadFlag;
    static int markerX;
    static int markerY;
    /**
     * Cursor of each menu level; the garage also keeps its paint cursor at menuLevel + 1.
     */
    static int[] listCurrentMenuItem;
    static boolean[] needsRedraw;
    static int menuLevel;
    /**
     * Current choices: [0] active car, [1] location, [2] event, [4] chosen item, where a negative
     * item means none chosen yet.
     */
    static byte[] selection;
    static boolean saveFlag;
    static boolean scrolling;
    static byte[] upgradeLevels;
    static byte[][] carPaintChoice;
    static int[][] carPaints;
    static short[][] carStats;
    static int listFirstVisibleItem;
    static int listVisibleItemsCount;
    static int[][][] events;
    static int mapAnimFrame;
    static boolean metricUnits;
    static int money;
    static int moneySpent;
    static int moneyChecksum;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static int cheatIndex;
    static boolean isCheat;
    static int blinkFrame;
    static boolean refreshGarage;
    static int[] upgradeBonus;
    static int slideOffset;
    static int paintCursor;
    private static int lastListFirstVisibleItem;
    static final int[][] LOCATION_REQUIREMENTS;
    static final int[] LOCATION_CARS;
    /**
     * Per location and event: 0 locked, 1 marks something new (blinks on the map), 2 once the
     * event has been picked; event 0 being non-zero unlocks the location.
     */
    static byte[][] eventStates;
    /**
     * Per car: 0 locked, 1 available to buy, 2 owned.
     */
    static byte[] carStates;
    static byte[] itemStates;
    public static boolean headerVisible;

    /**
     * Draws a slanted bar comparing two values of a stat against the upgraded maximum
     * of the selected car; stat 2 swaps the gain and loss colours.
     */
    private static void drawStatBar(int value, int otherValue, int stat, int x, int y) {
        // Bar lengths are scaled to 64 px against the stat raised by its upgrade bonus; e.g. base
        // 200, bonus 10 and level 2 give 200 * 120 / 100 = 240 as the full length.
        short[] stats = carStats[selection[0]];
        int maxValue = stats[stat] * (100 + upgradeBonus[stat + 1] * upgradeLevels[stat + 1]) / 100;
        int shortLength;
        int longLength;
        int color;
        // The shorter value ends the plain part of the bar and the longer one ends the coloured
        // difference; e.g. value 120 and other 180 against 240 give 32 and 48 px, so the coloured
        // segment spans x+32 to x+48.
        if (value < otherValue) {
            shortLength = 64 * value / maxValue;
            longLength = 64 * otherValue / maxValue;
            color = stat == 2 ? 16711680 : 51200;
        } else {
            shortLength = 64 * otherValue / maxValue;
            longLength = 64 * value / maxValue;
            color = stat == 2 ? 51200 : 16711680;
        }
        int startX = x + shortLength;
        int middleX = x + longLength;
        int endX = x + 64;
        // Five rows each shifted right by 6 - row pixels (5 on the top row, 1 on the bottom) give
        // the bar its slant; the rest up to 64 px is filled in a fixed colour.
        for (int row = 1; row < 6; row++) {
            int slant = 6 - row;
            if (middleX < endX) {
                graphics.setColor(15790320);
                graphics.drawLine(middleX + slant, y + row, endX + slant, y + row);
            }
            if (shortLength < longLength) {
                graphics.setColor(color);
                graphics.drawLine(startX + slant, y + row, middleX + slant, y + row);
            }
        }
    }

    /** Event list of the selected location. */
    private static void updateEventMenu() throws Exception {
        if (screenEntered) {
            headerVisible = false;
            // Coming back from screen 33 puts the cursor on event 4, the event that needs the
            // location's own car; any other entry starts at event 0.
            listCurrentMenuItem[menuLevel] = previousScreen == 33 ? 4 : 0;
        }
        prepareEventScreen(listCurrentMenuItem[menuLevel]);
        drawArrow(false, 42, 112, true);
        drawArrow(true, 198, 112, true);
        byte location = selection[1];
        int requiredCar = LOCATION_CARS[location];
        // While the car requirement notice is up, the dialog text and the required car's name are
        // drawn and the method returns before any list or back input is read.
        if (confirmShown) {
            short lineHeight = fonts[1].fontInfo[2];
            showDialog(Texts.getString(3), 1, 70, 200, 150);
            fonts[1].currentBlock = 1;
            int textHeight = drawParagraph(wrapText(Texts.getText(9), 1, 200), 1, 120, 110, 17);
            drawParagraph(wrapText(Texts.getText(10), 1, 200), 1, 120, 110 + textHeight + lineHeight * 3, 17);
            int carNameY = 110 + textHeight + lineHeight;
            fonts[1].currentBlock = 3;
            drawString(wrapText(Texts.getText(CARS[requiredCar][3]), 1, 200), 1, 120, carNameY, 17);
            return;
        }
        // A pick only counts for an unlocked event (state not 0); locked events are ignored.
        if (handleListInput(menuLevel, events[selection[1]].length, 13, 14, true)
                && eventStates[selection[1]][listCurrentMenuItem[menuLevel]] != 0) {
            // the last event needs the location's own car
            if (selection[0] != requiredCar && listCurrentMenuItem[menuLevel] == 4) {
                confirmShown = true;
                confirmChoice = 1;
            } else {
                selection[2] = (byte) listCurrentMenuItem[menuLevel];
                // Events whose type field is 5 open menu entry 1, all others entry 0; the event is
                // then marked as visited with state 2.
                selectMenuItem(events[selection[1]][listCurrentMenuItem[menuLevel]][0] == 5 ? 1 : 0);
                eventStates[selection[1]][selection[2]] = 2;
            }
        }
        if (keys[19] < 0) {
            goBack();
        }
    }

    /** List of unlockable items. */
    private static void updateItemMenu() throws Exception {
        // The whole item card is rebuilt into the buffer only on entry or after the cursor moved;
        // other frames just redraw the buffer and arrows.
        if (screenEntered || needsRedraw[menuLevel]) {
            if (screenEntered) {
                // Re-entering restores the cursor to the last chosen item; a negative selection[4]
                // falls back to item 0.
                listCurrentMenuItem[menuLevel] = selection[4] < 0 ? 0 : selection[4];
            }
            beginBuffer();
            sprites[32].getFrameWidth(0);
            graphics.setColor(0);
            graphics.fillRect(0, 120, 240, 270);
            sprites[32].drawFrame(graphics, 0, 120, 178, 0);
            int item = listCurrentMenuItem[menuLevel];
            int spriteIndex = ItemData.ITEMS[item][1];
            int itemX = 120 - (sprites[spriteIndex].getFrameWidth(0) >> 1);
            sprites[spriteIndex].currentBlock = 0;
            // Locked items (state 0) use sprite block 1, get no confirm soft key and show the
            // unlock requirement (text 271 plus the item's requirement value) instead of their
            // description.
            if (itemStates[item] == 0) {
                sprites[spriteIndex].currentBlock = 1;
            }
            // The item picture is drawn under a clip 340 px high so it cannot spill past that
            // line; the full 380 px clip is restored for the frame.
            setClipArea(0, 0, 240, 340);
            sprites[spriteIndex].drawFrame(graphics, 0, itemX, 330, 0);
            setClipArea(0, 0, 240, 380);
            drawScreenFrame(graphics, Texts.getString(184), 12, -1, 110, Texts.getString(2),
                    itemStates[item] == 0 ? null : Texts.getString(1), true, true);
            fonts[2].currentBlock = 1;
            drawTextById(ItemData.ITEMS[item][0], 2, 120, 112, 17);
            fonts[2].currentBlock = 2;
            if (itemStates[item] == 0) {
                drawParagraph(wrapText(Texts.getString(271) + ItemData.ITEMS[item][3], 2, 240), 2, 120, 70, 3);
            } else {
                drawParagraph(wrapText(Texts.getText(ItemData.ITEMS[item][2]), 2, 240), 2, 120, 70, 3);
            }
            needsRedraw[menuLevel] = false;
            endBuffer();
        }
        drawBuffer();
        drawArrow(false, 42, 112, true);
        drawArrow(true, 198, 112, true);
        if (handleListInput(menuLevel, ItemData.ITEMS.length, 13, 14, true)) {
            int item = listCurrentMenuItem[menuLevel];
            // Only an unlocked item can be chosen; it becomes selection[4], is marked with state 2
            // and saved before leaving the screen.
            if (itemStates[item] != 0) {
                selection[4] = (byte) item;
                itemStates[item] = 2;
                saveGame();
                goBack();
            }
        }
        if (keys[19] < 0) {
            goBack();
        }
    }

    /** Garage: car selection, purchase and paint choice. */
    private static void updateGarageMenu() throws Exception {
        int carCount = CARS.length;
        int car = listCurrentMenuItem[menuLevel];
        // The card is rebuilt on entry, after a car change, or after a purchase set refreshGarage.
        if (screenEntered || needsRedraw[menuLevel] || refreshGarage) {
            if (refreshGarage) {
                refreshGarage = false;
            }
            if (screenEntered) {
                // Entry places the car cursor on the active car and the paint cursor on that car's
                // saved paint choice.
                listCurrentMenuItem[menuLevel] = selection[0];
                listCurrentMenuItem[menuLevel + 1] = carPaintChoice[listCurrentMenuItem[menuLevel]][0];
                slideOffset = 0;
                car = listCurrentMenuItem[menuLevel];
                paintCursor = listCurrentMenuItem[menuLevel + 1];
                headerVisible = true;
            }
            // Locked cars use the sprite block one past their last paint, e.g. block 3 for a car
            // with three paints; unlocked cars use the chosen paint.
            int paint = carPaints[car].length;
            if (carStates[listCurrentMenuItem[menuLevel]] != 0) {
                paint = listCurrentMenuItem[menuLevel + 1];
            }
            loadCarPaint(car, paint);
            beginBuffer();
            graphics.setColor(0);
            graphics.fillRect(0, 120, 240, 220);
            sprites[32].drawFrame(graphics, 0, 120, 178, 0);
            graphics.setColor(7893088);
            drawScreenFrame(graphics, Texts.getString(181), 6, -1, 120, Texts.getString(2),
                    carStates[listCurrentMenuItem[menuLevel]] == 0 ? null : Texts.getString(1), true, true);
            short[] stats = carStats[listCurrentMenuItem[menuLevel]];
            fonts[1].currentBlock = 1;
            // A locked car shows where it is unlocked instead of its stats.
            if (slideOffset == 0 && carStates[car] == 0) {
                drawParagraph(Texts.getText(7), 1, 150, 50, 17);
                drawParagraph(wrapText(Texts.getText(8), 1, 110), 1, 150, 80, 17);
                // name of the location that unlocks this car
                int unlockText = LOCATIONS[0][1];
                // The unlocking location is the first one whose own car index is one below this
                // car; if none matches, the first location's name is shown.
                for (int location = 0; location < LOCATION_CARS.length; location++) {
                    if (LOCATION_CARS[location] + 1 == car) {
                        unlockText = LOCATIONS[location][1];
                        break;
                    }
                }
                fonts[1].currentBlock = 3;
                drawTextById(unlockText, 1, 150, 65, 17);
            } else {
                int y = 44;
                // Four stats are listed 15 px apart; stat 0 is speed, stat 2 is stored in tenths,
                // and the other units use text ids 20 to 22 (stat + 19).
                for (int stat = 0; stat < 4; stat++) {
                    drawLabel(Texts.getString(CarData.STAT_NAMES[stat]) + ":", 1, 150, y, 24, false);
                    short value = stats[stat];
                    StringBuffer buffer;
                    int unit;
                    if (stat == 0) {
                        unit = metricUnits ? 18 : 19;
                        // Imperial display scales speed by 153/250, e.g. 200 becomes 122.
                        int speed = !metricUnits ? value * 153 / 250 : (int) value;
                        buffer = new StringBuffer().append(speed).append(" ");
                    } else {
                        if (stat == 2) {
                            // Tenths are split into whole and decimal digits, e.g. 45 is shown as
                            // 4.5.
                            buffer = new StringBuffer().append(value / 10 + "." + value % 10);
                        } else {
                            buffer = new StringBuffer().append(value);
                        }
                        buffer.append(" ");
                        unit = stat + 19;
                    }
                    drawLabel(buffer.append(Texts.getString(unit)).toString(), 1, 160, y, 20, false);
                    y += 15;
                }
            }
            sprites[48].drawFrame(graphics, CARS[listCurrentMenuItem[menuLevel]][4], 38, 58, 0);
            // Shift binds after subtraction, so the row of 7 px dots with 10 px pitch is centred:
            // six cars give (240 - 57) >> 1 = 91 as the first x.
            int dotX = 240 - (10 * carCount - 3) >> 1;
            for (int index = 0; index < carCount; index++) {
                int color = 5211028;
                int left = dotX;
                int top = 121;
                int size = 7;
                // The active car's dot and then the cursor's dot are drawn 2 px larger (one pixel
                // out on each side); locked cars get a dim colour.
                if (index == selection[0]) {
                    color = 16776960;
                    left--;
                    top--;
                    size += 2;
                } else if (index == car) {
                    color = 5560319;
                    left--;
                    top--;
                    size += 2;
                } else if (carStates[index] == 0) {
                    color = 6448486;
                }
                graphics.setColor(color);
                graphics.fillRect(left, top, size, size);
                dotX += 10;
            }
            needsRedraw[menuLevel] = false;
            endBuffer();
        }
        // The paint-level flag is cleared before input so that only this frame's paint change
        // triggers the reload below.
        needsRedraw[menuLevel + 1] = false;
        drawBuffer();
        drawArrow(false, 42, 122, !confirmShown);
        drawArrow(true, 198, 122, !confirmShown);
        int current = listCurrentMenuItem[menuLevel];
        int carSprite = CARS[current][2];
        int paint = carPaints[current].length;
        if (carStates[current] != 0) {
            paint = listCurrentMenuItem[menuLevel + 1];
        }
        // The car picture is drawn every frame outside the buffer, using the same locked-or-chosen
        // block rule as the buffered card.
        sprites[carSprite].currentBlock = paint;
        sprites[carSprite].drawFrame(graphics, 0, 120, 245, 0);
        fonts[2].currentBlock = 1;
        drawParagraph(wrapText(Texts.getText(CARS[listCurrentMenuItem[menuLevel]][3]), 2, 240), 2, 120, 145, 17);
        if (slideOffset < 0) {
            slideOffset += 4;
            if (slideOffset > 0) {
                slideOffset = 0;
            }
        } else if (slideOffset > 0) {
            slideOffset -= 4;
            if (slideOffset < 0) {
                slideOffset = 0;
            }
        }
        slideOffset = 0;
        if (slideOffset == 0) {
            // Below the car: locked cars show a notice, cars for sale show their price with a
            // prompt visible 10 of every 15 frames, and owned cars show a swatch per paint 24 px
            // apart with the cursor's swatch outlined.
            if (carStates[listCurrentMenuItem[menuLevel]] == 0) {
                fonts[2].currentBlock = 1;
                drawString(Texts.getString(241), 2, 120, 226, 17);
            } else if (carStates[listCurrentMenuItem[menuLevel]] == 1) {
                if (frameCounter % 15 < 10 && !confirmShown) {
                    fonts[0].currentBlock = 1;
                    drawTextById(316, 0, 120, 226, 17);
                }
                fonts[2].currentBlock = 2;
                drawString(CARS[listCurrentMenuItem[menuLevel]][7] + " $", 2, 120, 170, 17);
            } else {
                int y = 160;
                for (int index = 0; index < carPaints[listCurrentMenuItem[menuLevel]].length; index++) {
                    if (index == paintCursor) {
                        graphics.setColor(5560319);
                        graphics.fillRect(198, y - 2, 40, 22);
                    }
                    graphics.setColor(carPaints[listCurrentMenuItem[menuLevel]][index]);
                    graphics.fillRect(200, y, 36, 18);
                    y += 24;
                }
            }
        }
        // Purchase dialog: if money is below the price the message becomes the not-enough-money
        // text and the dialog type 1.
        if (confirmShown) {
            int selected = listCurrentMenuItem[menuLevel];
            int price = CARS[selected][7];
            String message = Texts.getString(6);
            int dialogType = 0;
            if (money < price) {
                message = wrapText(Texts.getString(11), 1, 180);
                dialogType = 1;
            }
            // A dialog result of 1 marks the car owned, moves the price from money to moneySpent
            // and saves; refreshGarage then rebuilds the card, and an exception from saving is
            // caught and ignored, leaving the in-memory changes in place.
            if (showDialog(message, dialogType, 80, 180, 120) == 1) {
                try {
                    carStates[selected] = 2;
                    money -= price;
                    moneySpent += price;
                    saveGame();
                    refreshGarage = true;
                } catch (Exception e) {}
            }
            // When the car is affordable, the price is drawn over the dialog and the frame ends
            // here.
            if (money >= price) {
                fonts[1].currentBlock = 3;
                drawLabel(formatMoney(price), 1, 120, 105, 17, false);
                return;
            }
        } else {
            // Picking a locked car does nothing, a car for sale opens the purchase dialog, and an
            // owned car becomes the active car with the current paint, is saved and leaves through
            // menu entry 0.
            if (handleListInput(menuLevel, CARS.length, 13, 14, true) && carStates[listCurrentMenuItem[menuLevel]] != 0) {
                if (carStates[listCurrentMenuItem[menuLevel]] == 1) {
                    confirmShown = true;
                    confirmChoice = 1;
                } else {
                    selection[0] = (byte) listCurrentMenuItem[menuLevel];
                    carPaintChoice[listCurrentMenuItem[menuLevel]][0] = (byte) listCurrentMenuItem[menuLevel + 1];
                    saveGame();
                    selectMenuItem(0);
                }
            } else if (slideOffset == 0 && carStates[listCurrentMenuItem[menuLevel]] == 2) {
                if (handleListInput(menuLevel + 1, carPaints[listCurrentMenuItem[menuLevel]].length, 11, 12, true)) {
                    carPaintChoice[listCurrentMenuItem[menuLevel]][0] = (byte) listCurrentMenuItem[menuLevel + 1];
                    saveGame();
                }
                if (keys[11] < 0 || keys[3] < 0 || keys[12] < 0 || keys[9] < 0) {
                    paintCursor = listCurrentMenuItem[menuLevel + 1];
                }
            }
            // A car change resets the paint cursors to that car's saved paint and sets slideOffset
            // to 116.
            if (needsRedraw[menuLevel]) {
                slideOffset = 116;
                listCurrentMenuItem[menuLevel + 1] = carPaintChoice[listCurrentMenuItem[menuLevel]][0];
                paintCursor = carPaintChoice[listCurrentMenuItem[menuLevel]][0];
            }
            // The previous car's graphics are released on any car or paint change, and the new
            // paint is loaded only after a paint change.
            if (needsRedraw[menuLevel] || needsRedraw[menuLevel + 1]) {
                releaseCar(car);
                if (needsRedraw[menuLevel + 1]) {
                    loadCarPaint(car, listCurrentMenuItem[menuLevel + 1]);
                }
            }
            if (keys[19] < 0) {
                // Leaving releases the car graphics held by this screen.
                releaseCar(car);
                goBack();
            }
        }
    }

    /** Map of locations. */
    private static void updateMapMenu() throws Exception {
        if (screenEntered || needsRedraw[menuLevel + 1]) {
            if (screenEntered) {
                headerVisible = true;
                needsRedraw[menuLevel] = true;
                // Returning from screen 26 keeps the last location under the cursor; otherwise the
                // map starts at location 0, and the redraw flag restarts the marker animation.
                listCurrentMenuItem[menuLevel] = previousScreen == 26 ? selection[1] : 0;
            }
            beginBuffer();
            int location = listCurrentMenuItem[menuLevel];
            drawScreenFrame(graphics, Texts.getString(180), 5, 11, 145, Texts.getString(2),
                    eventStates[location][0] == 0 ? null : Texts.getString(1), true, true);
            sprites[33].drawFrame(graphics, 7, 120, 40, 0);
            fonts[2].currentBlock = 1;
            drawTextById(LOCATIONS[location][1], 2, 120, 147, 17);
            sprites[34].drawFrame(graphics, LOCATIONS[location][4], 55, 211, 0);
            fonts[1].currentBlock = 0;
            drawString(Texts.getString(212), 1, 90, 240, 24);
            fonts[1].currentBlock = 2;
            drawTextById(LOCATIONS[location][3], 1, 90, 256, 24);
            locationSprites[location].currentBlock = eventStates[location][0] == 0 ? 1 : 0;
            locationSprites[location].drawFrameBlock(graphics, 0, 102, 210, 0);
            // A locked location (event 0 in state 0) gets a lock icon on a black patch and the
            // requirement text built from requirementValue.
            if (eventStates[location][0] == 0) {
                // locked: show the lock and what unlocks it
                graphics.setColor(0);
                graphics.fillRect(209, 259, sprites[33].getFrameWidth(20) + 6, sprites[33].getFrameHeight(20) + 2);
                sprites[33].drawFrame(graphics, 20, 212, 260, 0);
                fonts[0].currentBlock = 0;
                fonts[1].currentBlock = 0;
                drawLabel(Texts.getString(271) + requirementValue(LOCATION_REQUIREMENTS[location][0]), 1, 120, 295, 17, false);
            }
            endBuffer();
            needsRedraw[menuLevel + 1] = false;
        }
        // A flag set on entry or by cursor movement restarts the selected location's animation
        // from frame 0.
        if (needsRedraw[menuLevel]) {
            mapAnimFrame = 0;
        }
        needsRedraw[menuLevel] = false;
        drawBuffer();
        drawArrow(false, 42, 147, true);
        drawArrow(true, 198, 147, true);
        // Every location except the selected one gets a marker: a blinking animation if any of its
        // events is in state 1, a static frame if it is unlocked, nothing if locked.
        for (int location = 0; location < LOCATION_COUNT; location++) {
            if (location != listCurrentMenuItem[menuLevel]) {
                int x = 120 + sprites[33].getPointX(7, location);
                int y = 40 + sprites[33].getPointY(7, location);
                boolean hasNewEvent = false;
                for (int event = 0; event < eventStates[location].length; event++) {
                    if (eventStates[location][event] == 1) {
                        hasNewEvent = true;
                        break;
                    }
                }
                if (hasNewEvent) {
                    int animLength = sprites[33].getAnimLength(1);
                    sprites[33].drawAnimFrame(graphics, 1, blinkFrame % animLength, x, y, 0);
                } else if (eventStates[location][0] != 0) {
                    sprites[33].drawFrame(graphics, 33, x, y, 0);
                }
            }
        }
        int anim = listCurrentMenuItem[menuLevel];
        int animLength = sprites[45].getAnimLength(anim);
        sprites[45].currentBlock = eventStates[listCurrentMenuItem[menuLevel]][0] == 0 ? 1 : 0;
        sprites[45].drawAnimFrame(graphics, anim, mapAnimFrame, 120, 40, 0);
        // The selection animation plays once and stays on its last frame.
        if (mapAnimFrame < animLength - 1) {
            mapAnimFrame++;
        }
        // Input is read only from animation frame 2 onward, so a move needs at least two frames of
        // the new animation; only unlocked locations can be chosen.
        if (mapAnimFrame >= 2) {
            if (handleListInput(menuLevel, LOCATIONS.length, 13, 14, true) && eventStates[listCurrentMenuItem[menuLevel]][0] != 0) {
                selection[1] = (byte) listCurrentMenuItem[menuLevel];
                selectMenuItem(0);
            }
            // Any of the four direction keys requests a rebuild of the buffered card next frame.
            if (keys[13] < 0 || keys[5] < 0 || keys[14] < 0 || keys[7] < 0) {
                needsRedraw[menuLevel + 1] = true;
                System.gc();
            }
        }
        if (keys[19] < 0) {
            goBack();
        }
    }

    /** Main menu, including the cheat code check. */
    private static void updateMainMenu() throws Exception {
        // The cheat advances one step when the next expected key is pressed and resets on any
        // other key, so the whole sequence must be entered without a wrong key in between.
        if (keys[CHEAT_CODE[cheatIndex]] < 0) {
            cheatIndex++;
        } else if (anyKeyPressed()) {
            cheatIndex = 0;
        }
        // On completion money is set to 99999999, its checksum is recomputed and it is stored;
        // afterwards key 4 repeats the refill for as long as cheat mode stays on.
        if (cheatIndex == CHEAT_CODE.length) {
            cheatIndex = 0;
            isCheat = true;
            money = 99999999;
            moneyChecksum = computeChecksum(money);
            moneyChanged = true;
            storeMoney();
        }
        if (isCheat && keys[4] < 0) {
            money = 99999999;
            moneyChecksum = computeChecksum(money);
            moneyChanged = true;
            storeMoney();
        }
        // Device type 0, 1 or 2 from CanvasAdaptor selects the matching menu variant; unsupported
        // devices or other types keep the base list.
        int[] items = MAIN_MENU;
        if (CanvasAdaptor.isSupported()) {
            if (CanvasAdaptor.getDeviceType() == 2) {
                items = MAIN_MENU_MODE2;
            } else if (CanvasAdaptor.getDeviceType() == 0) {
                items = MAIN_MENU_MODE0;
            } else if (CanvasAdaptor.getDeviceType() == 1) {
                items = MAIN_MENU_MODE1;
            }
        }
        if (screenEntered) {
            scrolling = false;
            listFirstVisibleItem = 0;
            // At most three entries are visible at once, drawn 50 px apart from y 123.
            listVisibleItemsCount = items.length > 3 ? 3 : items.length;
            // On entry the background is buffered once and the window, scroll state and fade
            // reset.
            setAnObject(CanvasAdaptor.isSupported() ? 24 : 0);
            fadeStep = 0;
            beginBuffer();
            setClipArea(0, 0, 240, 380);
            drawMenuBackground();
            endBuffer();
            fonts[2].currentBlock = 1;
            drawTextById(168, 2, 120, 87, 3);
            needsRedraw[menuLevel] = false;
        }
        setClipArea(0, 0, 240, 380);
        drawBuffer();
        // the list scrolled: reset the touch areas of the item buttons
        if (lastListFirstVisibleItem != listFirstVisibleItem) {
            // After the window scrolls, button ids screen * 1000 + 0..9 are shrunk to zero size so
            // stale touch areas cannot fire before the visible entries add theirs again.
            for (int index = 0; index < 10; index++) {
                ButtonBar.addButton(0, 0, 0, 0, screen * 1000 + index);
            }
        }
        lastListFirstVisibleItem = listFirstVisibleItem;
        for (int item = listFirstVisibleItem; item < listFirstVisibleItem + listVisibleItemsCount; item++) {
            int y = 123 + (item - listFirstVisibleItem) * 50;
            fonts[2].currentBlock = 1;
            // The device-specific entry uses font block 0 unless it is under the cursor; its
            // drawing position is kept for the blinking marker.
            if (items[item] == 175 || items[item] == 176 || items[item] == 177) {
                fonts[2].currentBlock = 0;
            }
            if (item == listCurrentMenuItem[0]) {
                fonts[2].currentBlock = 1;
            }
            drawInteractiveButton(y, 50, item == listCurrentMenuItem[0], screen * 1000 + item);
            drawStringById(items[item], 2, 120, y, 3, false);
            if (items[item] == 175 || items[item] == 176 || items[item] == 177) {
                markerX = 210;
                markerY = y - 4;
            }
        }
        // The marker blinks on 5 of every 10 frames and is drawn only if the device-specific entry
        // is inside the visible window; if no such entry exists the search ends at items.length,
        // outside the window.
        if (frameCounter % 10 < 5 && CanvasAdaptor.isSupported()) {
            Image image = Image.createImage(1, 1);
            if (CanvasAdaptor.drawImage(graphics, image, 0, 0, 0)) {
                int index;
                for (index = 0; index < items.length && 175 != items[index] && 177 != items[index] && 176 != items[index]; index++) {}
                if (listFirstVisibleItem <= index && index < listFirstVisibleItem + listVisibleItemsCount && markerX != 0) {
                    sprites[33].drawFrame(graphics, 41, markerX, markerY, 0);
                }
            }
        }
        drawSoftKeys();
        // Choosing an entry drops the scroll buttons and passes the entry index to selectMenuItem.
        if (handleListInput(0, items.length, 11, 12, true)) {
            ButtonBar.removeButton(100);
            ButtonBar.removeButton(101);
            selectMenuItem(listCurrentMenuItem[0]);
        }
        // Scroll-up button 100 exists only while entries are hidden above, scroll-down button 101
        // only while entries are hidden below.
        if (listFirstVisibleItem > 0) {
            ButtonBar.addButton(106, 63, 28, 28, 100);
            drawButtonFrame(106, 63, 28, 28, ButtonBar.getPressedButton() == 100);
            sprites[47].drawFrame(graphics, 6, 114, 72, 2);
        } else {
            ButtonBar.removeButton(100);
        }
        if (listFirstVisibleItem + listVisibleItemsCount < items.length) {
            ButtonBar.addButton(106, 256, 28, 28, 101);
            drawButtonFrame(106, 256, 28, 28, ButtonBar.getPressedButton() == 101);
            sprites[47].drawFrame(graphics, 6, 114, 275, 0);
        } else {
            ButtonBar.removeButton(101);
        }
        // With neither up key (11, 3) pressed, a down key scrolls the window by one when the
        // cursor has moved past its bottom; otherwise, with an up key, it scrolls back when the
        // cursor is above the top.
        if (keys[11] >= 0 && keys[3] >= 0) {
            if ((keys[12] < 0 || keys[9] < 0) && listCurrentMenuItem[0] >= listFirstVisibleItem + listVisibleItemsCount
                    && listFirstVisibleItem + listVisibleItemsCount < items.length) {
                listFirstVisibleItem++;
            }
        } else {
            if (listCurrentMenuItem[0] < listFirstVisibleItem && listFirstVisibleItem > 0) {
                listFirstVisibleItem--;
            }
        }
        if (isCheat) {
            fonts[2].currentBlock = 0;
            drawString("CHEAT MODE", 2, 60, 10, 18);
        }
    }
}
