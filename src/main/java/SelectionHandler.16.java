/*
 * Translates touch input on a 240 by 320 canvas into synthesized key events, and draws touch
 * feedback and image effects for a game whose screens are chosen by gameState. The static fields
 * are shared state: the pointer fields feed handleInput, and handleInput writes menuSelection,
 * selectionChanged, optionIndex and needsRedraw for the drawing and key handlers to read. Each
 * call to handleInput looks at the state, hit-tests the last press or release against fixed
 * rectangles and then clears the pointer, so each touch is handled once. A release does not clear
 * highlight flags at once; it arms touchResetPending so that the next call clears them.
 * drawRipple, drawGrayscale and scaleValue are standalone helpers that work on the same shared
 * fields and buffers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas implements Runnable {

    static final int[] idSetD = {15, 23, 28};
    public static Graphics graphics;
    /**
     * Ascending values from 0 to 1000000: steps of 20000 up to 300000, then steps of 50000.
     */
    static final int[] scoreThresholds = {
            0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000,
            160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000,
            350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
            750000, 800000, 850000, 900000, 950000, 1000000
    };
    public static ScaledGraphics mainRenderer;
    public static int resizeCountdown;
    /**
     * Picks which branch of handleInput reads the touch; the states in the first case list return
     * before any hit test runs.
     */
    static int gameState;
    /**
     * Set whenever a touch may have changed something on screen, including when the touch missed
     * every row in state 11.
     */
    static boolean needsRedraw;
    static int optionIndex;
    /**
     * Indexed by menu depth. handleInput writes slots 0 to 2 directly and slot menuLevel + 1 in
     * state 27, so the array must be long enough for both.
     */
    static int[] menuSelection;
    /**
     * Runs parallel to menuSelection; a slot is set to true whenever the matching selection slot
     * is written.
     */
    static boolean[] selectionChanged;
    /**
     * Chooses the menuSelection and selectionChanged slot used by states 26, 27 and 33.
     */
    static int menuLevel;
    static boolean bonusMode;
    static int altIndex;
    static int[] valueTable;
    static int[] offsetTable;
    static byte[] byteTable;
    static int[][] itemNames;
    /**
     * State 27 reads the row picked by menuSelection[menuLevel], so that selection must be a valid
     * row index there; the row length gives the number of tick boxes.
     */
    static int[][] itemLists;
    /**
     * Only eventSlots[0].length is read here; it gives the number of slot columns that can be
     * tapped in state 26.
     */
    static int[][][] eventSlots;
    static boolean boardReset;
    /**
     * Scratch space for drawGrayscale. It must hold at least one full row of any image passed in,
     * because a strip height of zero would never move the loop forward.
     */
    static int[] pixelBuffer;
    /**
     * The hit zones in state 47 are placed relative to posX and posY, so they move with this
     * sprite.
     */
    static Sprite player;
    /**
     * initRandomOffsets fills the first two entries of the first five rows, so at least that many
     * must exist.
     */
    static int[][] particles;
    /**
     * Key labels by row and column; a null cell is a gap. Every row is scanned to the width of row
     * 0.
     */
    private static String[][] keyboardLayout;
    static int selectedKeyRow;
    static int selectedKeyCol;
    public static int pointerX;
    public static int pointerY;
    /**
     * The ripple is centred on this point, and a y of 295 or more makes handleInput skip all state
     * handlers.
     */
    static int lastTouchX;
    static int lastTouchY;
    /**
     * Ripple diameter in pixels; it grows by 5 per frame while held and shrinks by 5 per frame
     * after release until it goes negative.
     */
    static int rippleSize;
    static int rippleReleaseColor;
    static int ripplePressColor;
    /**
     * With touchUp, tells drawRipple whether the touch is still held; only the pair down and not
     * up counts as held.
     */
    static boolean touchDown;
    static boolean touchUp;
    /**
     * When true, the large confirm area in state 27 ignores releases.
     */
    public static boolean busyFlag;
    /**
     * Vertical centre of the first retry option; the second option sits 38 pixels below it.
     */
    static int retryMenuY;
    /**
     * Highlight flags for the two buttons in state 30. They are set on press and cleared by the
     * reset step on the call after a release.
     */
    public static boolean upKeyTouched;
    public static boolean downKeyTouched;
    public static boolean actionFlagX;
    public static boolean actionFlagY;
    public static boolean actionFlagZ;
    public static boolean actionFlagA;
    /**
     * Set when a release is seen. The flags are cleared on the next call, so pressed highlights
     * still show for the frame of the release.
     */
    public static boolean touchResetPending;
    /**
     * When set, the next touch copies selectionResetValue into selection slots 0, 1 and 2 before
     * the state handler runs.
     */
    public static boolean selectionResetPending;
    public static int selectionResetValue;

    // Maps touch presses and releases to key events for the current game state.
    private void handleInput() {
        // This step comes before the idle check, so the highlights clear even if no new touch has
        // arrived.
        if (touchResetPending) {
            try {
                upKeyTouched = false;
                downKeyTouched = false;
                this.actionFlagX = false;
                this.actionFlagY = false;
                this.actionFlagZ = false;
                this.actionFlagA = false;
                touchResetPending = false;
                needsRedraw = true;
                clearPointerState();
            } catch (Exception ignored) {
            }
        }

        // With no pending touch nothing below runs, so no reset is armed and no selection changes.
        if (isPointerIdle()) {
            return;
        }

        // The reset is only armed here, not done, so the state handlers below still see this
        // release with its flags intact.
        if (touchUp) {
            touchResetPending = true;
        }

        // Runs for every state, including those that return early below.
        this.handleStartButtons();
        // Touches with a last y of 295 or more are used up here: the pointer state is cleared and
        // no state handler sees them.
        if (lastTouchY >= 295) {
            clearPointerState();
            return;
        }

        // Writes all three slots at once, so menuSelection needs at least three entries whenever
        // this flag can be set.
        if (selectionResetPending) {
            menuSelection[0] = selectionResetValue;
            menuSelection[1] = selectionResetValue;
            menuSelection[2] = selectionResetValue;
            selectionResetPending = false;
            needsRedraw = true;
        }

        switch (gameState) {
            // these states take no touch input here
            case 14:
            case 16:
            case 17:
            case 18:
            case 22:
            case 34:
            case 43:
            case 44:
            case 45:
                return;
            default:
                switch (gameState) {
                    case 6:
                        System.out.println("IGP Status");
                        break;
                    case 11:
                        // Six rows 14 pixels apart starting at y 55, each 18 tall, so neighbouring
                        // boxes overlap by 4 pixels. The else-if chain gives the upper row
                        // priority: a press at y 70 lies in rows 0 (55 to 73) and 1 (69 to 87) and
                        // sets optionIndex 0.
                        if (isPressedInRect(92, 55, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            optionIndex = 0;
                        } else if (isPressedInRect(92, 69, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            optionIndex = 1;
                        } else if (isPressedInRect(92, 83, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            optionIndex = 2;
                        } else if (isPressedInRect(92, 97, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            optionIndex = 3;
                        } else if (isPressedInRect(92, 111, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            optionIndex = 4;
                        } else if (isPressedInRect(92, 125, 90, 18)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            optionIndex = 5;
                        }

                        needsRedraw = true;
                        break;
                    case 14:
                        selectionChanged[0] = true;
                        if (isPressedInRect(95, 133, 45, 20)) {
                            menuSelection[0] = 0;
                        } else if (isPressedInRect(95, 173, 45, 20)) {
                            menuSelection[0] = 1;
                        }

                        if (isReleasedInRect(95, 133, 45, 20)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            menuSelection[0] = 0;
                            selectionChanged[0] = true;
                        } else if (isReleasedInRect(95, 173, 45, 20)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            menuSelection[0] = 1;
                            selectionChanged[0] = true;
                        }
                        break;
                    case 15:
                        // The rectangle covers the whole screen, so any release anywhere confirms.
                        if (isReleasedInRect(0, 0, 240, 320)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }
                        break;
                    case 16:
                        for (int i = 0; i < 9; ++i) {
                            menuSelection[0] = i;
                            selectionChanged[0] = true;
                            if (isPressedInRect(75, 87 + (i + 1) * 50 - 8, 110, 18)) {
                                menuSelection[0] = i;
                                selectionChanged[0] = true;
                                break;
                            }

                            if (isReleasedInRect(75, 87 + (i + 1) * 50 - 8, 110, 18)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[0] = i;
                                selectionChanged[0] = true;
                                break;
                            }
                        }
                        break;
                    case 17:
                        System.out.println("oooooooooo");
                        menuSelection[0] = 0;
                        if (isPressedInRect(95, 135, 50, 20)) {
                            menuSelection[1] = 0;
                        } else if (isPressedInRect(95, 185, 50, 20)) {
                            menuSelection[1] = 1;
                        }

                        if (isReleasedInRect(95, 135, 50, 20)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            menuSelection[1] = 0;
                        } else if (isReleasedInRect(95, 185, 50, 20)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                            menuSelection[1] = 1;
                        }

                        selectionChanged[1] = true;
                        break;
                    case 18:
                        menuSelection[0] = 0;
                        selectionChanged[0] = true;

                        for (int i = 0; i < idSetD.length; ++i) {
                            if (isPressedInRect(65, 137 + i * 50 - 8, 150, 18)) {
                                menuSelection[1] = i;
                                selectionChanged[1] = true;
                                break;
                            }

                            if (isReleasedInRect(65, 137 + i * 50 - 8, 150, 18)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[1] = i;
                                selectionChanged[1] = true;
                                break;
                            }
                        }
                        break;
                    case 19:
                        this.handleSoftKeyTouch(40, 200, 160);
                        break;
                    case 21:
                        // Pitch is 22 pixels per key: 20 wide plus a 2 pixel gap. The value named
                        // wordBlockHeight is the full row width. With 10 columns it is 218, so the
                        // row starts at (240 - 218) / 2 = 11 and the rightmost key sits at 11 +
                        // 218 - 20 = 209. The leftmost key is at 209 - 9 * 22 = 11.
                        int rows = keyboardLayout.length;
                        int cols = keyboardLayout[0].length;
                        int wordBlockHeight = 22 * cols - 2;
                        int keyRowStartX = (240 - wordBlockHeight >> 1) + wordBlockHeight - 20;
                        int keyStartX = keyRowStartX;
                        int keyStartY = 110;
                        int keyW = 20;
                        byte keyH = 24;

                        // keys are laid out right to left; empty cells widen the next key
                        int col;
                        // keyW returns to 20 after each real key (0 + 20). Each null cell adds 22
                        // to it, so the next key to the left gets a box that also covers the gap
                        // to its right. For example, a null at column 5 gives the key at column 4
                        // a box 42 wide.
                        for (int r = 0; r < rows; ++r) {
                            for (col = cols - 1; col >= 0; --col) {
                                if (keyboardLayout[r][col] != null) {
                                    if (isPressedInRect(keyStartX, keyStartY, keyW, keyH)) {
                                        selectedKeyRow = r;
                                        selectedKeyCol = col;
                                        this.keyPressed(-5);
                                        // Only a press is sent and the method returns without
                                        // clearing the pointer, so the key stays pressed until a
                                        // later release is handled elsewhere.
                                        return;
                                    }
                                    keyW = 0;
                                } else {
                                    keyW += 2;
                                }

                                keyStartX -= 22;
                                keyW += 20;
                            }

                            // Rows are 26 apart: 24 pixels of key height plus a 2 pixel gap.
                            keyStartX = keyRowStartX;
                            keyW = 20;
                            keyStartY += 26;
                        }
                        break;
                    case 22:
                        System.out.println("99999999");
                        menuSelection[menuLevel] = -1;
                        selectionChanged[menuLevel] = true;

                        for (int i = 0; i < GameTables.softKeyCodes.length; ++i) {
                            if (isPressedInRect(45, 139 + i * 38 - 8, 150, 36)) {
                                menuSelection[menuLevel] = i;
                                selectionChanged[menuLevel] = true;
                                break;
                            }

                            if (isReleasedInRect(45, 139 + i * 38 - 8, 150, 36)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[menuLevel] = i;
                                selectionChanged[menuLevel] = true;
                                break;
                            }
                        }
                        break;
                    case 25:
                        this.handleSoftKeyTouch(42, 198, 147);
                        // Releases above y 127 or from y 160 down confirm; a release in the band
                        // between them only reaches handleSoftKeyTouch.
                        if (isReleasedInRect(0, 0, 240, 127)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }

                        if (isReleasedInRect(0, 160, 240, 320)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }
                        break;
                    case 26:
                        // Slot i spans x from 48i + 1 to 48i + 47 at y 45 to 93. A press only
                        // moves the highlight; a release on a slot confirms it.
                        for (int i = 0; i < eventSlots[0].length; ++i) {
                            if (isPressedInRect(0 + i * 48 + 1, 45, 46, 48)) {
                                menuSelection[menuLevel] = i;
                                selectionChanged[menuLevel] = true;
                                break;
                            }

                            if (isReleasedInRect(0 + i * 48 + 1, 45, 46, 48)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[menuLevel] = i;
                                selectionChanged[menuLevel] = true;
                                break;
                            }
                        }

                        this.handleSoftKeyTouch(42, 198, 112);
                        break;
                    case 27:
                        this.handleSoftKeyTouch(42, 198, 122);

                        // Tick boxes are 8 by 8 at x 200, one every 12 pixels from y 160. The
                        // first release on an unselected row selects it, and a second release on
                        // the already selected row confirms it.
                        for (int i = 0; i < itemLists[menuSelection[menuLevel]].length; ++i) {
                            if (isReleasedInRect(200, 160 + i * 12, 8, 8)) {
                                System.out.println("1111111111");
                                if (menuSelection[menuLevel + 1] == i) {
                                    this.keyPressed(-5);
                                    this.keyReleased(-5);
                                } else {
                                    menuSelection[menuLevel + 1] = i;
                                    selectionChanged[menuLevel + 1] = true;
                                }
                            }
                        }

                        // Confirms from the large lower area unless busyFlag blocks it.
                        if (isReleasedInRect(50, 186, 140, 60) && !busyFlag) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }
                        break;
                    case 29:
                        this.handleSoftKeyTouch(40, 200, 175);
                        break;
                    case 30:
                        // The offsets are all zero, so the buttons sit at fixed places: up at x
                        // 147 to 212, y 195 to 225, and down directly below at y 225 to 255.
                        int h1X = 0;
                        int h1Y = 0;
                        int h2X = 0;
                        int h2Y = 0;
                        if (isPressedInRect(h1X + 147, h1Y + 195, 65, 30)) {
                            upKeyTouched = true;
                        }

                        if (isPressedInRect(h2X + 147, h2Y + 225, 65, 30)) {
                            downKeyTouched = true;
                        }

                        // A release sends -1 for the upper button and -2 for the lower one. The
                        // highlight flags set above stay on until the reset step of the next call.
                        if (isReleasedInRect(h1X + 147, h1Y + 195, 65, 30)) {
                            this.keyPressed(-1);
                            this.keyReleased(-1);
                        }

                        if (isReleasedInRect(h2X + 147, h2Y + 225, 65, 30)) {
                            this.keyPressed(-2);
                            this.keyReleased(-2);
                        }
                        break;
                    case 31:
                        this.handleSoftKeyTouch(42, 198, 112);
                        break;
                    case 33:
                        // 24 + 64i - 24 simplifies to 64i, so item i spans x 64i to 64i + 48 at y
                        // 119 to 193; for i = 2 that is 128 to 176.
                        for (int i = 0; i < GameTables.selectableItems.length; ++i) {
                            if (isPressedInRect(24 + 64 * i - 24, 119, 48, 74)) {
                                menuSelection[menuLevel] = i;
                                selectionChanged[menuLevel] = true;
                                break;
                            }

                            if (isReleasedInRect(24 + 64 * i - 24, 119, 48, 74)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[menuLevel] = i;
                                selectionChanged[menuLevel] = true;
                                break;
                            }
                        }

                        this.handleSoftKeyTouch(42, 198, 232);
                        break;
                    case 34:
                        menuSelection[2] = 0;
                        selectionChanged[2] = true;

                        for (int i = 0; i < 2; ++i) {
                            if (isPressedInRect(110, 147 + i * 50 - 8, 50, 18)) {
                                menuSelection[2] = i;
                                selectionChanged[2] = true;
                                break;
                            }

                            if (isReleasedInRect(110, 147 + i * 50 - 8, 50, 18)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[2] = i;
                                selectionChanged[2] = true;
                                break;
                            }
                        }
                        break;
                    case 35:
                        if (isReleasedInRect(2, 2, 236, 264)) {
                            this.keyPressed(-5);
                            this.keyReleased(-5);
                        }
                        break;
                    case 43:
                        selectionChanged[0] = true;

                        for (int i = 0; i < 7; ++i) {
                            if (isPressedInRect(80, 35 + i * 38 - 6, 120, 38)) {
                                menuSelection[0] = i;
                                selectionChanged[0] = true;
                                break;
                            }

                            if (isReleasedInRect(80, 35 + i * 38 - 6, 120, 38)) {
                                menuSelection[0] = i;
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                selectionChanged[0] = true;
                                break;
                            }
                        }
                        break;
                    case 44:
                    case 45:
                        System.out.println("STATE_GAME_ASK_RETRY");
                        menuSelection[1] = 1;
                        selectionChanged[1] = true;

                        for (int i = 0; i < 2; ++i) {
                            if (isPressedInRect(90, retryMenuY + i * 38 - 19, 60, 38)) {
                                menuSelection[1] = i;
                                selectionChanged[1] = true;
                                break;
                            }

                            if (isReleasedInRect(90, retryMenuY + i * 38 - 19, 60, 38)) {
                                this.keyPressed(-5);
                                this.keyReleased(-5);
                                menuSelection[1] = i;
                                selectionChanged[1] = true;
                                break;
                            }
                        }
                        break;
                    case 46:
                        this.handleSoftKeyTouch(40, 200, 210);
                        break;
                    case 47:
                        // Reads the live pointer, not a press or release, so keyPressed fires on
                        // every call while the finger stays in a zone, and no keyReleased is sent
                        // here. Left and right strips are x 0 to 90 and 150 to 240, between y 141
                        // and 289.
                        if (pointerX > 0 && pointerY > 141 && pointerX < 90 && pointerY < 289) {
                            this.keyPressed(-3);
                        }

                        if (pointerX > 150 && pointerY > 141 && pointerX < 240 && pointerY < 289) {
                            this.keyPressed(-4);
                        }

                        // The zone above the player is posX ± 25 wide, from posY - 125 to posY -
                        // 18. For a player at (120, 250) that is x 95 to 145, y 125 to 232; just
                        // below it, y 232 to 289 sends -2.
                        if (pointerX > player.posX - 25
                                && pointerY > player.posY - 125
                                && pointerX < player.posX + 25
                                && pointerY < player.posY - 18
                                || isPressedInRect(21, 305, 99, 9)) {
                            this.keyPressed(-5);
                        }

                        if (pointerX > player.posX - 25
                                && pointerY > player.posY - 18
                                && pointerX < player.posX + 25
                                && pointerY < 289) {
                            this.keyPressed(-2);
                        }

                        // Only this state draws the touch ripple.
                        drawRipple();
                        break;
                    case 50:
                        if (isReleasedInRect(5, 33, 22, 23)) {
                            System.out.println("Left Soft Key111111111111");
                            this.keyPressed(-6);
                            this.keyReleased(-6);
                        }
                        break;
                    default:
                        break;
                }

                // Clearing after every handled state makes each press or release act once, not on
                // every frame.
                clearPointerState();
                return;
        }
    }

    // Draws a growing ring while the touch is held and a shrinking one after release.
    private static void drawRipple() {
        // The ripple is drawn only for touches strictly inside x 0 to 240 and y 74 to 269.
        if (lastTouchX > 0 && lastTouchY > 74 && lastTouchX < 240 && lastTouchY < 269) {
            // Four circles whose diameters differ by one pixel form a thick ring. Growth is capped
            // by the check below: starting from 0 the diameter goes 5, 10, 15, 20 and then stops.
            if (touchDown && !touchUp) {
                ScaledGraphics.setColor(ripplePressColor);
                ScaledGraphics.drawArc(lastTouchX - rippleSize / 2, lastTouchY - rippleSize / 2, rippleSize, rippleSize, 0, 360);
                ScaledGraphics.drawArc(lastTouchX - (rippleSize - 1) / 2, lastTouchY - (rippleSize - 1) / 2, rippleSize - 1, rippleSize - 1, 0, 360);
                ScaledGraphics.drawArc(lastTouchX - (rippleSize - 2) / 2, lastTouchY - (rippleSize - 2) / 2, rippleSize - 2, rippleSize - 2, 0, 360);
                ScaledGraphics.drawArc(lastTouchX - (rippleSize - 3) / 2, lastTouchY - (rippleSize - 3) / 2, rippleSize - 3, rippleSize - 3, 0, 360);
                if (rippleSize < 20) {
                    rippleSize += 5;
                }
            } else if (rippleSize >= 0) {
                ScaledGraphics.setColor(rippleReleaseColor);
                ScaledGraphics.drawArc(lastTouchX - rippleSize / 2, lastTouchY - rippleSize / 2, rippleSize, rippleSize, 0, 360);
                ScaledGraphics.drawArc(lastTouchX - (rippleSize - 1) / 2, lastTouchY - (rippleSize - 1) / 2, rippleSize - 1, rippleSize - 1, 0, 360);
                ScaledGraphics.drawArc(lastTouchX - (rippleSize - 2) / 2, lastTouchY - (rippleSize - 2) / 2, rippleSize - 2, rippleSize - 2, 0, 360);
                ScaledGraphics.drawArc(lastTouchX - (rippleSize - 3) / 2, lastTouchY - (rippleSize - 3) / 2, rippleSize - 3, rippleSize - 3, 0, 360);
                rippleSize -= 5;
            }
        }

        // A touch in the thin band between y 220 and 230 forces a redraw.
        if (lastTouchX > 0 && lastTouchY > 220 && lastTouchX < 240 && lastTouchY < 230) {
            needsRedraw = true;
        }
    }

    /**
     * Fills the first two entries of each of the first five particle rows using BitReader.nextInt,
     * with bounds 0 to 2048 and 0 to 50.
     */
    private static void initRandomOffsets() {
        for (int i = 0; i < 5; ++i) {
            particles[i][0] = BitReader.nextInt(0, 2048);
            particles[i][1] = BitReader.nextInt(0, 50);
        }
    }

    // Converts the image to grayscale in strips that fit the pixel buffer; intensity is 12-bit fixed point.
    private static void drawGrayscale(Image source, int intensity) {
        // Draws back into the source image itself, so the image must be mutable; MIDP's
        // Image.getGraphics throws IllegalStateException for immutable images.
        ScaledGraphics g = new ScaledGraphics(source.getGraphics());
        // Rows per strip. For example, a 4800-entry buffer and a 240-wide image give 20 rows, so a
        // 320-high image is done in 16 strips.
        int chunk = pixelBuffer.length / source.getWidth();
        int yStart = 0;
        int yEnd = 0;
        int width = source.getWidth();
        int height = source.getHeight();

        while (yStart < height) {
            yEnd += chunk;
            // Only the last strip is clipped to the image height.
            if (yEnd > height) {
                yEnd = height;
            }

            shiftImagePixels(source, pixelBuffer, 0, width, 0, yStart, width, yEnd - yStart);

            for (int i = 0; i < (yEnd - yStart) * width; ++i) {
                // Averages the low three bytes and ignores the alpha byte. For red 200, green 100
                // and blue 0 the sum is 300 and the average is 100.
                int gray = (255 & pixelBuffer[i]) + (255 & pixelBuffer[i] >> 8) + (255 & pixelBuffer[i] >> 16);
                gray /= 3;
                // 4096 stands for 1.0: intensity 4096 keeps the gray level and 2048 halves it, so
                // 100 becomes 50, written as 0x323232.
                gray = gray * intensity >> 12;
                pixelBuffer[i] = gray + (gray << 8) + (gray << 16);
            }

            // With processAlpha false, drawRGB treats every pixel as fully opaque, so the alpha
            // byte dropped above does not matter.
            g.drawRGB(pixelBuffer, 0, width, 0, yStart, width, yEnd - yStart, false);
            // The next strip starts where this one ended, so strips neither overlap nor leave
            // gaps.
            yStart = yEnd;
        }
    }

    /**
     * Multiplies by 3.6 when boardReset is set and by 2.237 otherwise, then divides by 4096 with a
     * shift. For val 4096 this gives 14745 >> 12 = 3 or 9162 >> 12 = 2. A val above about 959,000
     * in size overflows the int product on the 2.237 path. Negative results round toward negative
     * infinity at the shift.
     */
    private static int scaleValue(int val) {
        // Returns early for zero; both formulas would also give 0.
        if (val == 0) {
            return 0;
        } else {
            int result;
            if (boardReset) {
                result = val * 36 / 10 >> 12;
            } else {
                result = val * 2237 / 1000 >> 12;
            }

            return result;
        }
    }

}
