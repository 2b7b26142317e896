/*
 * Turns touch-pointer input into this canvas's key events and menu-selection state, one layout per
 * screen, and adds a few drawing and number helpers. drawOverlay runs in a fixed order. First it
 * performs any reset asked for by the previous call, then leaves if the pointer is idle. Next it
 * refreshes button hover, drops drags in the bottom band, and dispatches on screenId. A press
 * inside a hit box usually only moves the highlight, while a release there also sends a synthetic
 * key press and release. Everything works through static fields shared with the rest of the
 * canvas, so the order of writes matters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // Constants
    static final int[] LOOKUP_VALUES = new int[]{169, 170, 177, 171, 190, 172, 173, 174};
    static final int[] LEVELS = new int[]{15, 23, 28};
    
    /**
     * While set, screen 30 ignores the pointer, so its two buttons neither light up nor fire.
     */
    static boolean paused;
    public static boolean globalFlag;
    
    // Graphics
    static Graphics graphics;
    /**
     * Compared with lastActionTick to pace the auto-repeat of the scroll keys.
     */
    static int frameCounter;
    
    // Screen management
    static int screenId, prevScreenId;
    /**
     * Set whenever pointer handling changes something visible, so that the next paint redraws.
     */
    static boolean redrawPending;
    
    // Menu and input handling
    static int currentIndex;
    /**
     * Highlighted row for each menu level, with -1 meaning none. Slots 0 to 2, menuIndex and
     * menuIndex + 1 are all written, so the array must be longer than menuIndex + 1.
     */
    static int[] menuSelection;
    /**
     * Parallel to menuSelection: a true entry marks that level's highlight as changed.
     */
    static boolean[] dirtyFlags;
    static int menuIndex;
    
    // Game state
    static int highScore;
    static int[] groupNames;
    /**
     * Screen 47 places its action zones relative to this actor's x and y, so it must be set while
     * that screen is active.
     */
    static Actor player;
    
    // Touch handling
    static int scrollOffset;
    /**
     * Palette row last pressed on screen 27; a release there copies it into the next menu level.
     */
    static int focusIndex;
    /**
     * Point where the touch-feedback ring is drawn. A dragY of 295 or more drops the pointer on
     * most screens.
     */
    static int dragX, dragY;
    /**
     * Diameter of the touch-feedback ring. It grows by 5 up to 20 while pressed and shrinks by 5
     * after release.
     */
    static int cursorSpeed;
    /**
     * Colour of the shrinking ring drawn after release; colorB2 is used while the pointer is held.
     */
    static int colorA;
    static int colorB2;
    static boolean pointerDown;
    static boolean keyHeld;
    static public int lastActionTick;
    static int menuBaseY;
    /**
     * The six hover flags are all cleared together in the reset step of drawOverlay. Screen 30
     * drives the first two.
     */
    public static boolean button1Hover;
    public static boolean button2Hover;
    public static boolean button3Hover;
    public static boolean button4Hover;
    public static boolean button5Hover;
    public static boolean button6Hover;
    /**
     * Set while a key is held on an active button bar entry, so that the next drawOverlay call
     * clears selections and hover.
     */
    public static boolean resetRequested;
    /**
     * One-shot request: the next drawOverlay call writes defaultSelection into menu slots 0 to 2
     * and then clears this flag.
     */
    public static boolean hasSubCode;
    public static int defaultSelection;
    
    // Additional game state fields
    static int[] colorTable;
    static byte[] maxOptions;
    static int[][] groupItems;
    static byte[][] moveDurations;
    static int[][] colorPalettes;
    /**
     * Only the length of the first row is read here, as the number of cards across screen 26.
     */
    static int[][][] cardGrids;
    static boolean useMetric;
    /**
     * Screen 33 lets an entry be picked only when this is at least that entry's cost.
     */
    static int coins;
    /**
     * Scratch row buffer for applyGrayFade. Its length divided by the image width sets how many
     * rows are processed per strip.
     */
    static int[] pixelBuffer;
    /**
     * Needs at least five rows of two ints; initRandomOffsets fills exactly those.
     */
    static int[][] randomOffsets;
    
    // Grid of selectable text entries
    private static String[][] charTable;
    
    // Cursor position
    static int cursorRow, cursorCol;
    
    /**
     * Indexed by the current selection on screen 27. A value of 2 enables the palette list there.
     */
    static byte[] clearedFlags;
    
    // Touch coordinates
    static public int pointerX, pointerY;

    
    /**
     * Per-frame pointer dispatcher. Despite its name it draws only on screen 47, through
     * drawTouchFeedback. Most paths end in clearPointer so that a press or release is acted on
     * once. Screens handled before the default branch return or break without clearing it.
     */
    private void drawOverlay() {
        // This reset runs before the idle check, so a reset scheduled by the previous call happens
        // even when the pointer is now idle. Any exception thrown inside it is swallowed.
        if (resetRequested)
            try {
                // Screens 19, 46, 26 and 33 keep their selections through a reset; only the hover
                // flags and the pointer are cleared for them.
                if (this.screenId == 19 || this.screenId == 46 || this.screenId == 26 || this.screenId == 33) {
                } else {
                    // Slot 0 keeps its highlight on screen 16 and while scroll button 100 or 101
                    // is active, so that repeated scrolling does not lose the row.
                    if (this.screenId != 16 && ButtonBar.getActiveButton() != 100 && ButtonBar.getActiveButton() != 101) {
                        this.menuSelection[0] = -1;
                    }
                    this.dirtyFlags[0] = true;
                    this.menuSelection[1] = -1;
                    this.dirtyFlags[1] = true;
                }
                button1Hover = false;
                button2Hover = false;
                button3Hover = false;
                button4Hover = false;
                button5Hover = false;
                button6Hover = false;
                resetRequested = false;
                this.redrawPending = true;
                clearPointer();
            } catch (Exception exception) {
            }
        // Nothing below runs without pointer activity, so hover and per-screen handling only
        // update while the pointer is in use.
        if (isPointerIdle()) return;
        // Schedules the reset step for the next call instead of doing it now, so this frame's
        // hover and selection still take effect.
        if (keyHeld && ButtonBar.getActiveButton() != -1)
            resetRequested = true;
        if (this.screenId != 47) {
            updateButtonHover();
        }
        // The band from y 295 down is ignored on every screen except 15, 43 and 47. The pointer is
        // cleared here so that it cannot fire later.
        if (dragY >= 295 && this.screenId != 15 && this.screenId != 43 && this.screenId != 47) {
            clearPointer();
            return;
        }
        // Handle pointer interactions
        if (this.screenId == 45) {
            // Screen 45 is handled here and returns early, so it never reaches the clearPointer at
            // the end of the default branch. The two 180 by 38 rows start at y 162 and sit 38
            // pixels apart.
            this.dirtyFlags[1] = true;
            for (int i = 0; i < 2; i++) {
                if (pointerInRect(30, 162 + i * 38, 180, 38)) {
                    this.menuSelection[1] = i;
                    this.dirtyFlags[1] = true;
                    System.out.println("s_menuRefresh[1]=" + this.dirtyFlags[1]);
                    return;
                }
                // A press inside row i only highlights it. A release inside it also sends key -5
                // and then re-stores the row, because the key handler may have changed the
                // selection.
                if (releaseInRect(30, 162 + i * 38, 180, 38)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    this.menuSelection[1] = i;
                    this.dirtyFlags[1] = true;
                    System.out.println("Selected sel=" + this.menuSelection[1]);
                    return;
                }
            }
            return;
        }
        // Runs after the idle check, so the default is applied only on a frame with pointer
        // activity.
        if (hasSubCode) {
            menuSelection[0] = defaultSelection;
            menuSelection[1] = defaultSelection;
            menuSelection[2] = defaultSelection;
            hasSubCode = false;
            if (ButtonBar.getActiveButton() != 100 && ButtonBar.getActiveButton() != 101) {
                redrawPending = true;
            }
        }
        // The screens listed first are handled only by this outer switch. The default branch
        // dispatches every other screen to its own layout and then consumes the pointer.
        switch (this.screenId) {
            case 14:
            case 16:
            case 22:
                // Repeat the scroll key while a scroll button is held
                if (this.frameCounter - this.lastActionTick > 3 && this.frameCounter % 5 == 0) {
                    // Example: with lastActionTick at 10, frame 14 passes the gap test but not the
                    // modulo test. Frame 15 passes both, so the scroll key repeats on frames 15,
                    // 20, 25 and so on for as long as the button stays active.
                    if (ButtonBar.getActiveButton() == 100) {
                        keyPressed(-1);
                        keyReleased(-1);
                    } else if (ButtonBar.getActiveButton() == 101) {
                        keyPressed(-2);
                        keyReleased(-2);
                    }
                }
                break;
            // These screens do nothing on this path and fall through to the trailing print,
            // without clearing the pointer.
            case 17:
            case 18:
            case 34:
            case 43:
            case 44:
            case 45:
                break;
            default:
                // Screen-specific pointer handling logic
                switch (this.screenId) {
                    default:
                        break;
                    case 6:
                        System.out.println("IGP Status");
                        break;
                    case 22:
                        menuSelection[menuIndex] = 0;
                        dirtyFlags[menuIndex] = true;
                        for (int i = 0; i < GameData.menuItems.length; i++) {
                            if (pointerInRect(45, 139 + i * 38 - 8, 150, 36)) {
                                menuSelection[menuIndex] = i;
                                dirtyFlags[menuIndex] = true;
                                break;
                            } else if (releaseInRect(45, 139 + i * 38 - 8, 150, 36)) {
                                keyPressed(-5);
                                keyReleased(-5);
                                menuSelection[menuIndex] = i;
                                dirtyFlags[menuIndex] = true;
                                break;
                            }
                        }
                        break;
                        
                    // Six 90 by 18 boxes start at y 55 and are spaced 14 apart, so neighbours
                    // overlap by 4 pixels. The first match in the chain wins. The key events go
                    // out before currentIndex is set, so the key handler still sees the old index.
                    case 11:
                        if (pointerInRect(92, 55, 90, 18)) {
                            keyPressed(-5);
                            keyReleased(-5);
                            currentIndex = 0;
                        } else if (pointerInRect(92, 69, 90, 18)) {
                            keyPressed(-5);
                            keyReleased(-5);
                            currentIndex = 1;
                        } else if (pointerInRect(92, 83, 90, 18)) {
                            keyPressed(-5);
                            keyReleased(-5);
                            currentIndex = 2;
                        } else if (pointerInRect(92, 97, 90, 18)) {
                            keyPressed(-5);
                            keyReleased(-5);
                            currentIndex = 3;
                        } else if (pointerInRect(92, 111, 90, 18)) {
                            keyPressed(-5);
                            keyReleased(-5);
                            currentIndex = 4;
                        } else if (pointerInRect(92, 125, 90, 18)) {
                            keyPressed(-5);
                            keyReleased(-5);
                            currentIndex = 5;
                        }
                        // A redraw is requested even when no box was hit.
                        redrawPending = true;
                        break;
                        
                    case 34:
                        menuSelection[2] = -1;
                        dirtyFlags[2] = true;
                        for (int i = 0; i < 2; i++) {
                            if (pointerInRect(110, 147 + i * 50 - 8, 50, 18)) {
                                menuSelection[2] = i;
                                dirtyFlags[2] = true;
                                break;
                            } else if (releaseInRect(110, 147 + i * 50 - 8, 50, 18)) {
                                keyPressed(-5);
                                keyReleased(-5);
                                menuSelection[2] = i;
                                dirtyFlags[2] = true;
                                break;
                            }
                        }
                        break;
                        
                    case 17:
                        menuSelection[1] = -1;
                        
                        if (pointerInRect(95, 135, 50, 20)) {
                            menuSelection[1] = 0;
                        } else if (pointerInRect(95, 185, 50, 20)) {
                            menuSelection[1] = 1;
                        }
                        
                        if (releaseInRect(95, 135, 50, 20)) {
                            keyPressed(-5);
                            keyReleased(-5);
                            menuSelection[1] = 0;
                        } else if (releaseInRect(95, 185, 50, 20)) {
                            keyPressed(-5);
                            keyReleased(-5);
                            menuSelection[1] = 1;
                        }
                        
                        dirtyFlags[1] = true;
                        break;
                        
                    case 18:
                        menuSelection[1] = -1;
                        dirtyFlags[1] = true;
                        for (int i = 0; i < LEVELS.length; i++) {
                            if (pointerInRect(49, 137 + i * 50 - 8, 150, 18)) {
                                menuSelection[1] = i;
                                dirtyFlags[1] = true;
                                break;
                            } else if (releaseInRect(49, 137 + i * 50 - 8, 150, 18)) {
                                keyPressed(-5);
                                keyReleased(-5);
                                menuSelection[1] = i;
                                dirtyFlags[1] = true;
                                break;
                            }
                        }
                        break;
                        
                    // handleTouchZone takes two x values and one y value here, and the same shape
                    // is used for screens 25 to 46.
                    case 19:
                        handleTouchZone(40, 200, 190);
                        break;
                        
                    case 25:
                        handleTouchZone(42, 198, 147);
                        // Six icon hit boxes each select one index, 0 to 5. The dirty flag written
                        // is the one one slot above menuIndex, and only when the selection
                        // actually changes, so resting on an icon does not keep forcing redraws.
                        if (pointerInRect(26, 53, 30, 30)) {
                            if (this.menuSelection[this.menuIndex] != 0) {
                                this.menuSelection[this.menuIndex] = 0;
                                this.dirtyFlags[this.menuIndex + 1] = true;
                            }
                        } else if (pointerInRect(59, 65, 30, 30)) {
                            if (this.menuSelection[this.menuIndex] != 1) {
                                this.menuSelection[this.menuIndex] = 1;
                                this.dirtyFlags[this.menuIndex + 1] = true;
                            }
                        } else if (pointerInRect(108, 50, 30, 25)) {
                            if (this.menuSelection[this.menuIndex] != 2) {
                                this.menuSelection[this.menuIndex] = 2;
                                this.dirtyFlags[this.menuIndex + 1] = true;
                            }
                        } else if (pointerInRect(100, 77, 30, 25)) {
                            if (this.menuSelection[this.menuIndex] != 3) {
                                this.menuSelection[this.menuIndex] = 3;
                                this.dirtyFlags[this.menuIndex + 1] = true;
                            }
                        } else if (pointerInRect(133, 82, 30, 30)) {
                            if (this.menuSelection[this.menuIndex] != 4) {
                                this.menuSelection[this.menuIndex] = 4;
                                this.dirtyFlags[this.menuIndex + 1] = true;
                            }
                        } else if (pointerInRect(166, 72, 30, 30))
                            if (this.menuSelection[this.menuIndex] != 5) {
                                this.menuSelection[this.menuIndex] = 5;
                                this.dirtyFlags[this.menuIndex + 1] = true;
                            }
                        // A release over an icon confirms only while keyHeld is set. The selection
                        // itself was already moved by the press checks above.
                        if (this.keyHeld)
                            if (releaseInRect(26, 53, 30, 30)) {
                                keyPressed(-5);
                                keyReleased(-5);
                            } else if (releaseInRect(59, 65, 30, 30)) {
                                keyPressed(-5);
                                keyReleased(-5);
                            } else if (releaseInRect(108, 50, 30, 25)) {
                                keyPressed(-5);
                                keyReleased(-5);
                            } else if (releaseInRect(100, 77, 30, 25)) {
                                keyPressed(-5);
                                keyReleased(-5);
                            } else if (releaseInRect(133, 82, 30, 30)) {
                                keyPressed(-5);
                                keyReleased(-5);
                            } else if (releaseInRect(166, 72, 30, 30)) {
                                keyPressed(-5);
                                keyReleased(-5);
                            }
                        break;
                        
                    case 21: // Text grid, scanned right to left per row
                        // n rows by n2 columns. Cells are 20 wide with a 2-pixel gap, so n3 is the
                        // total row width and n4 is the left edge of the rightmost cell when the
                        // row is centred in 240 pixels.
                        int n = this.charTable.length;
                        int n2 = this.charTable[0].length;
                        int n3 = 22 * n2 - 2;
                        // Example: with 5 columns, n3 = 108, (240 - 108) >> 1 = 66 and n4 = 66 +
                        // 108 - 20 = 154. The rightmost cell spans 154 to 174 and the next one
                        // starts at 132.
                        int n4 = (240 - n3 >> 1) + n3 - 20;
                        int n5 = n4;
                        int n6 = 110;
                        int xDelta = 20; // width offset
                        for (int i = 0; i < n; i++) {
                            // Scanning from the right lets the widths of null cells accumulate
                            // into the next non-null cell to the left. Its hit box starts at its
                            // own x and stretches right over the empty cells.
                            for (int j = n2 - 1; j >= 0; j--) {
                                if (this.charTable[i][j] != null) {
                                    if (pointerInRect(n5, n6, xDelta, 24)) {
                                        this.cursorRow = i;
                                        this.cursorCol = j;
                                        keyPressed(-5);
                                        return;
                                    }
                                    // After a real cell the width is reset, so that with the += 20
                                    // below the next box is exactly 20 wide.
                                    xDelta = 0;
                                } else {
                                    // Example: if column 4 is null, xDelta becomes 22 and then 42.
                                    // The cell in column 3 at x 132 then hits from 132 to 174,
                                    // which also covers the empty slot.
                                    xDelta += 2;
                                }
                                n5 -= 22;
                                xDelta += 20;
                            }
                            n5 = n4;
                            xDelta = 20;
                            n6 += 26;
                        }
                        break;
                        
                    // Screen 27 has a large confirm area, a 140 by 60 box at (50, 186), plus an
                    // optional palette list.
                    case 27:
                        handleTouchZone(42, 198, 122);
                        if (releaseInRect(50, 186, 140, 60)) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        // The palette list at x 200 is active only when the view is scrolled to
                        // the top and the selected entry's cleared flag is 2. Its rows are 36 by
                        // 18, start at y 160 and sit 24 apart.
                        if (this.scrollOffset == 0 && this.clearedFlags[this.menuSelection[this.menuIndex]] == 2) {
                            n4 = 160;
                            for (int i = 0; i < this.colorPalettes[this.menuSelection[this.menuIndex]].length; i++) {
                                if (pointerInRect(200, n4, 36, 18)) {
                                    if (i != this.focusIndex) {
                                        this.focusIndex = i;
                                    }
                                    
                                }
                                // A release stores focusIndex rather than i. Because the press
                                // check runs first in the same iteration, a release over a row
                                // normally picks that row as well.
                                if (releaseInRect(200, n4, 36, 18)) {
                                    this.menuSelection[this.menuIndex + 1] = this.focusIndex;
                                }
                                n4 += 24;
                            }
                        }
                        break;
                    case 26:
                        // Card i spans x from 48i + 1 to 48i + 47, with a 2-pixel gutter between
                        // cards. For example, card 2 covers 97 to 143, between y 45 and 93.
                        for (int i = 0; i < this.cardGrids[0].length; i++) {
                            if (pointerInRect(0 + i * 48 + 1, 45, 46, 48)) {
                                this.menuSelection[this.menuIndex] = i;
                                this.dirtyFlags[this.menuIndex] = true;
                                break;
                            } else if (releaseInRect(0 + i * 48 + 1, 45, 46, 48)) {
                                keyPressed(-5);
                                keyReleased(-5);
                                this.menuSelection[this.menuIndex] = i;
                                this.dirtyFlags[this.menuIndex] = true;
                                break;
                            }
                        }
                        handleTouchZone(42, 198, 112);
                        break;
                        
                    case 29:
                        handleTouchZone(40, 200, 175);
                        break;
                    
                    case 31:
                        handleTouchZone(42, 198, 112);
                        break;
                        
                    case 33: // Only entries the coins can pay for are selectable
                        // Column i spans x from 64i to 64i + 48 and y from 119 to 193. For
                        // example, i = 2 covers 128 to 176. An entry that costs more than coins is
                        // skipped, so the loop moves on to the next column.
                        for (int i = 0; i < GameData.coinCosts.length; i++) {
                            if (
                                pointerInRect(24 + 64 * i - 24, 119, 48, 74)) {
                                if (coins >= GameData.coinCosts[i]) {
                                    menuSelection[menuIndex] = i;
                                    dirtyFlags[menuIndex] = true;
                                    break;
                                }
                            }
                            if (
                                releaseInRect(24 + 64 * i - 24, 119, 48, 74)) {
                                if (coins >= GameData.coinCosts[i]) {
                                    keyPressed(-5);
                                    keyReleased(-5);
                                    menuSelection[menuIndex] = i;
                                    dirtyFlags[menuIndex] = true;
                                    break;
                                }
                            }
                        }
                        handleTouchZone(42, 198, 232);
                        break;
                    // Two 65 by 30 buttons sit at x 147, one at y 195 and one at y 225. Hover
                    // flags 1 and 2 follow the pointer, and a release sends key -1 for the upper
                    // button and key -2 for the lower one.
                    case 30:
                    	if(!paused){
                    		boolean butText1= false;
                    		boolean butText2=false;
                    		boolean butText3=false;
                    		boolean butText4=false;
                    		int n7 = 147;
    	                         int n8 = 195;
    	                         int n9 = 225;
    	                         int n10 = 65;
    	                         int n11 = 30;
                    	
                			button1Hover = pointerInRect(n7, n8, n10, n11); butText1=button1Hover;
                		
    	             

    	            		button2Hover = pointerInRect(n7, n9, n10, n11); butText2=button2Hover;
    	            		if(releaseInRect(n7, n8, n10, n11)){
    	            			this.keyPressed(-1);
    	            			this.keyReleased(-1);
    	            			
    	            		}
    	            		if(releaseInRect(n7, n9, n10, n11)){
    	            			this.keyPressed(-2);
    	            			this.keyReleased(-2);
    	            		}
                    	}
                        break;
                        case 43:
                            this.menuSelection[0] = -1;
                            this.dirtyFlags[0] = true;
                            for (n4 = 0; n4 < 7; n4++) {
                                if (pointerInRect(80, 35 + n4 * 38 - 6, 120, 38)) {
                                    this.menuSelection[0] = n4;
                                    this.dirtyFlags[0] = true;
                                    break;
                                }
                                if (releaseInRect(80, 35 + n4 * 38 - 6, 120, 38)) {
                                    this.menuSelection[0] = n4;
                                    keyPressed(-5);
                                    keyReleased(-5);
                                    this.dirtyFlags[0] = true;
                                    break;
                                }
                            }
                            break;
                        case 44:
                    case 45:
                    	System.out.println("********************************************");
                        this.menuSelection[1] = -1;
                        this.dirtyFlags[1] = true;
                        for (int i = 0; i < 2; i++) {
                            if (pointerInRect(90, (menuBaseY + i * 38 - 19), 60, 38) ) {
                                this.menuSelection[1] = i;
                                this.dirtyFlags[1] = true;
                                System.out.println("s_menuRefresh[1]=" + this.dirtyFlags[1]);
                                break;
                            }
                            if (releaseInRect(90, (menuBaseY + i * 38 - 19), 60, 38)) {
                                keyPressed(-5);
                                keyReleased(-5);
                                this.menuSelection[1] = i;
                                this.dirtyFlags[1] = true;
                                System.out.println("Selected sel=" + this.menuSelection[1]);
                                break;
                            }
                        }
                        break;
                    case 46:
                        handleTouchZone(40, 200, 240);
                        break;
                        
                    case 47: // Player controls
                        // The zones below are checked independently, so one pointer position can
                        // send more than one key in the same frame. None of them sends a key
                        // release here. The left strip from x 0 to 90 and y 171 to 349 sends -3,
                        // and the right strip from 150 to 240 sends -4.
                        if (pointerX > 0 && pointerY > 171 && pointerX < 90 && pointerY < 349) {
                            keyPressed(-3);
                        }
                        if (pointerX > 150 && pointerY > 171 && pointerX < 240 && pointerY < 349) {
                            keyPressed(-4);
                        }
                        // A 50-pixel-wide column above the player, from y - 125 to y - 18, or a
                        // thin bar at (21, 365), sends key -5.
                        if ((pointerX > player.x - 25 && pointerY > player.y - 125 && pointerX < player.x + 25 && pointerY < player.y - 18) || pointerInRect(21, 365, 99, 9)) {
                            keyPressed(-5);
                        }
                        // The same column from the player's y - 18 down to y 380 sends key -2.
                        if (pointerX > player.x - 25 && pointerY > player.y - 18 && pointerX < player.x + 25 && pointerY < 380) {
                            keyPressed(-2);
                        }
                        // Only screen 47 draws the feedback ring, after its zones have been
                        // tested.
                        drawTouchFeedback();
                        break;
                        
                    case 35:
                        // Only a release in the 70 by 25 area at the bottom left confirms. Presses
                        // are ignored.
                        if (releaseInRect(0, 375, 70, 25)) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        break;
                    case 50:
                        // A release on the small box near the top left sends key -6 instead of -5.
                        if (releaseInRect(5, 33, 22, 23)) {
                            keyPressed(-6);
                            keyReleased(-6);
                        }
                        break;
                    case 16:
                        menuSelection[0] = -1;
                        dirtyFlags[0] = true;
                        for (int i = 0; i < 9; i++) {
                            if (pointerInRect(75, 87 + ((i + 1) * 50) - 8, 110, 18)) {
                                menuSelection[0] = i;
                                dirtyFlags[0] = true;
                                break;
                            } else if (releaseInRect(75, 87 + ((i + 1) * 50) - 8, 110, 18)) {
                                keyPressed(-5);
                                keyReleased(-5);
                                menuSelection[0] = i;
                                dirtyFlags[0] = true;
                                break;
                            }
                        }
                        break;
                     case 14:
                    	 menuSelection[0] = -1;
                    	 dirtyFlags[0] = true;
                    	if(pointerInRect(95, 163, 45, 20)){
                    		menuSelection[0] = 0;
                    		 
                    	} else if(pointerInRect(95, 203, 45, 20)) {
                    		menuSelection[0] = 1;
                    		 
                    	}
                    	if(releaseInRect(95, 163, 45, 20)){
                			 keyPressed(-5);
                			 keyReleased(-5); 
                			menuSelection[0] = 0;
                    		dirtyFlags[0] = true;
                    	} else if(releaseInRect(95, 203, 45, 20)) {
                    		 keyPressed(-5);
                			 keyReleased(-5); 
                			menuSelection[0] = 1;
                    		dirtyFlags[0] = true;
                    		
                    	}
                    	break;
                    	 
                    case 15:
                        
                        // A release anywhere in the 240 by 380 area confirms, so screen 15 acts as
                        // a tap-to-continue screen.
                        if (!releaseInRect(0, 0, 240, 380)) break;
                        keyPressed(-5);
                        keyReleased(-5);
                      
                        
                        break;
                   
                }
                // Consumes the pointer for every screen dispatched through this branch, so a
                // release fires its key only once.
                clearPointer();
                return;
        }
        System.out.println("-----------------------------------------");
    }
    
    /**
     * Draws a ring four pixels thick around the drag point, made of four concentric circles with
     * diameters from cursorSpeed down to cursorSpeed - 3, each centred by offsetting half its
     * size. The ring grows while the pointer is pressed and no key is held. Otherwise it shrinks
     * until cursorSpeed drops below zero.
     */
    private static void drawTouchFeedback() {
        // Drawn only inside the play area: x strictly between 0 and 240, y strictly between 80 and
        // 329.
        if (dragX > 0 && dragY > 80 && dragX < 240 && dragY < 329) {
            if (pointerDown && !keyHeld) {
                graphics.setColor(colorB2);
                graphics.drawArc(dragX - cursorSpeed / 2, dragY - cursorSpeed / 2, cursorSpeed, cursorSpeed, 0, 360);
                graphics.drawArc(dragX - (cursorSpeed - 1) / 2, dragY - (cursorSpeed - 1) / 2, cursorSpeed - 1, cursorSpeed - 1, 0, 360);
                graphics.drawArc(dragX - (cursorSpeed - 2) / 2, dragY - (cursorSpeed - 2) / 2, cursorSpeed - 2, cursorSpeed - 2, 0, 360);
                graphics.drawArc(dragX - (cursorSpeed - 3) / 2, dragY - (cursorSpeed - 3) / 2, cursorSpeed - 3, cursorSpeed - 3, 0, 360);
                // Growth goes 0, 5, 10, 15, 20 and then stops, because 20 fails the test.
                if (cursorSpeed < 20) cursorSpeed += 5;
            } else if (cursorSpeed >= 0) {
                graphics.setColor(colorA);
                graphics.drawArc(dragX - cursorSpeed / 2, dragY - cursorSpeed / 2, cursorSpeed, cursorSpeed, 0, 360);
                graphics.drawArc(dragX - (cursorSpeed - 1) / 2, dragY - (cursorSpeed - 1) / 2, cursorSpeed - 1, cursorSpeed - 1, 0, 360);
                graphics.drawArc(dragX - (cursorSpeed - 2) / 2, dragY - (cursorSpeed - 2) / 2, cursorSpeed - 2, cursorSpeed - 2, 0, 360);
                graphics.drawArc(dragX - (cursorSpeed - 3) / 2, dragY - (cursorSpeed - 3) / 2, cursorSpeed - 3, cursorSpeed - 3, 0, 360);
                // Shrinking from 20 draws at 20, 15, 10, 5 and 0 and ends at -5, after which the
                // ring is no longer drawn.
                cursorSpeed -= 5;
            }
        }
        // A drag in the narrow band from y 220 to 230 forces a redraw of the screen.
        if (dragX > 0 && dragY > 220 && dragX < 240 && dragY < 230)
            redrawPending = true;
    }
    
    /**
     * Fills the first five rows, with column 0 drawn between 0 and 2048 and column 1 between 0 and
     * 50, as bounds passed to ResourceLoader.randomInt.
     */
    private static void initRandomOffsets() {
        for (int i = 0; i < 5; i++) {
            randomOffsets[i][0] = ResourceLoader.randomInt(0, 2048);
            randomOffsets[i][1] = ResourceLoader.randomInt(0, 50);
        }
    }
    
    /**
     * Rewrites the image in place as gray scaled by fade / 4096, so 4096 keeps the full brightness
     * and 2048 halves it. getGraphics requires a mutable image. The image is handled in horizontal
     * strips so that only pixelBuffer is needed as scratch space.
     */
    private static void applyGrayFade(Image image, int fade) {
        Graphics g = image.getGraphics();
        // The strip height is the number of whole rows pixelBuffer holds. Example: a 4800-int
        // buffer and a 240-pixel-wide image give 20 rows, so a 50-row image is done as rows 0 to
        // 20, 20 to 40 and 40 to 50.
        int size = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int y0, y1 = 0;
        for (y0 = 0; y0 < height; y0 = y1) {
            // The last strip is clipped to the image height.
            if ((y1 = y0 + size) > height) y1 = height;
            copyImageRegion(image, pixelBuffer, 0, width, 0, y0, width, y1 - y0);
            for (int p = 0; p < width * (y1 - y0); p++) {
                // The three low bytes are averaged with equal weight, so their order does not
                // change the gray value.
                int r = pixelBuffer[p] & 255;
                int g_val = pixelBuffer[p] >> 8 & 255;
                int b = pixelBuffer[p] >> 16 & 255;
                int gray = (r + g_val + b) / 3;
                // fade is treated as a fixed-point factor with 12 fractional bits. Example: gray
                // 200 with fade 2048 gives 200 * 2048 >> 12 = 100.
                gray = gray * fade >> 12;
                // The same gray goes into all three colour bytes, and the alpha byte is left zero.
                pixelBuffer[p] = gray + (gray << 8) + (gray << 16);
            }
            // processAlpha is false, so the zero alpha is ignored and the strip is drawn opaque.
            g.drawRGB(pixelBuffer, 0, width, 0, y0, width, y1 - y0, false);
        }
    }
    
    /**
     * Converts a value with 12 fractional bits into a whole number, scaling by 3.6 when useMetric
     * is set and by 2.237 otherwise. The multiply happens before the shift, so v must stay below
     * roughly 959,000 in magnitude to avoid int overflow in the 2237 branch.
     */
    private static int toScreenUnits(int v) {
        if (v == 0) return 0;
        // Example: v = 40960, which is 10 in this fixed-point form. Metric gives 40960 * 36 / 10 =
        // 147456, and >> 12 gives 36. Otherwise it gives 40960 * 2237 / 1000 = 91627, and >> 12
        // gives 22.
        return (useMetric ? ((v * 36) / 10) : ((v * 2237) / 1000)) >> 12;
    }
    
}
