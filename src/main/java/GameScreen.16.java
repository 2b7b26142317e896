/*
 * Turns pointer touches into menu selections and synthesized key presses for each numbered game
 * state, and holds the static menu, grid and player state those handlers read and write.
 * handlePointerInput runs preparePointerInput, switches on gameState and then runs
 * finishPointerInput. Most list states work in two taps: a touch on an unselected row only moves
 * menuChoice and marks that level in dirtyFlags, and a press on the already selected row sends a
 * press and release of key -5. Two image and number helpers also live here: one greys and dims an
 * image in place, one scales a 12-bit fixed-point value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * In state 16 these four id lists are chosen by the two Extras options, and only their lengths
	 * (7, 9, 8 and 8) set how many rows can be hit.
	 */
	static final int[] f_idsCurrentMenu1 = {
			159, 160, 161, 179, 162, 163, 164};
	static final int[] f_idsCurrentMenu2 = {
			159, 160, 165, 166, 161, 179, 162, 163, 164};
	static final int[] menuIdsNoBonus = {
			159, 160, 165, 161, 179, 162, 163, 164};
	static final int[] menuIdsNoSpecial = {
			159, 160, 166, 161, 179, 162, 163, 164};
	/**
	 * Only the length of this table (3) is read here, as the row count for state 18.
	 */
	static final int[] difficultyValues = {
			16, 24, 29};
	static final int[] DISTANCE_THRESHOLDS = {
			0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000,
			260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000,
			850000, 900000, 950000, 1000000};
	static boolean dialogOpen;
	static long elapsedMs;
	static int gameState;
	static boolean forceRedraw;
	static int selectedIndex;
	/**
	 * Indexed by menu level (0, 1, 2 or menuDepth); a hit sets the dirtyFlags entry with the same
	 * index, so both arrays must be at least as long as the deepest level used, which is menuDepth
	 * + 1 in state 27.
	 */
	static int[] menuChoice;
	static boolean[] dirtyFlags;
	static int menuDepth;
	static int lastY;
	static int frameCounter2;
	static boolean useCustomStage;
	static int chosenStage;
	static byte[] levelCounts;
	static int[][] carColors;
	static int[][][] enemyData;
	static boolean hasBonusA;
	static int[] pixelBuffer;
	static Actor player;
	static int[][] randomTable;
	static int pendingAction;
	private static int currentLevelIndex;
	static int selectedCar;
	private static String[][] gridLabels;
	static int cursorRow;
	static int cursorCol;
	static byte[] flagBytes;
	public static int pointerX;
	public static int pointerY;
	static boolean hasGrid;
	static boolean pointerPressed;
	static boolean lastTouch;
	static int listBaseY;

	/* Maps the current pointer position to menu selections and key events for the active game state */
	private void handlePointerInput() {
		preparePointerInput();
		System.out.println(new StringBuffer().append("s_game_state: ").append(gameState).toString());
		switch (gameState) {
			case 6:
				System.out.println("IGP Status");
				break;
			case 11:
				// The rows start 14 px apart but are 18 px tall, so they overlap and the first
				// matching row wins. There is no pointerPressed check, and the key events run
				// before selectedIndex is assigned, so anything they trigger still sees the
				// previous index.
				if (isPointerInRect(92, 55, 90, 18)) {
					keyPressed(-5);
					keyReleased(-5);
					selectedIndex = 0;
				} else if (isPointerInRect(92, 69, 90, 18)) {
					keyPressed(-5);
					keyReleased(-5);
					selectedIndex = 1;
				} else if (isPointerInRect(92, 83, 90, 18)) {
					keyPressed(-5);
					keyReleased(-5);
					selectedIndex = 2;
				} else if (isPointerInRect(92, 97, 90, 18)) {
					keyPressed(-5);
					keyReleased(-5);
					selectedIndex = 3;
				} else if (isPointerInRect(92, 111, 90, 18)) {
					keyPressed(-5);
					keyReleased(-5);
					selectedIndex = 4;
				} else if (isPointerInRect(92, 125, 90, 18)) {
					keyPressed(-5);
					keyReleased(-5);
					selectedIndex = 5;
				}
				forceRedraw = true;
				break;
			case 14:
				if (isPointerInRect(45, 178, 145, 25)) {
					// Two-tap rule: touching the other row only selects it; the key is sent only
					// when the row is already selected and the pointer is pressed.
					if (menuChoice[0] == 0) {
						if (pointerPressed) {
							keyPressed(-5);
							keyReleased(-5);
						}
					} else {
						menuChoice[0] = 0;
					}
				} else if (isPointerInRect(45, 203, 145, 25)) {
					if (menuChoice[0] == 1) {
						if (pointerPressed) {
							keyPressed(-5);
							keyReleased(-5);
						}
					} else {
						menuChoice[0] = 1;
					}
				}
				dirtyFlags[0] = true;
				break;
			case 15:
				if (isPointerInRect(0, 0, 240, 260) && pointerPressed) {
					keyPressed(-5);
					keyReleased(-5);
				}
				break;
			case 16: {
				// the menu length depends on which optional entries are available
				int itemCount = f_idsCurrentMenu1.length;
				if (Extras.hasSecondOption() && Extras.hasFirstOption()) {
					itemCount = f_idsCurrentMenu2.length;
				} else if (Extras.hasFirstOption()) {
					itemCount = menuIdsNoBonus.length;
				} else if (Extras.hasSecondOption()) {
					itemCount = menuIdsNoSpecial.length;
				}
				for (int item = 0; item < itemCount; item++) {
					// Row top is 68 + (item + 1) * 18 - 8, so item 0 spans y 78 to 96 and item 1
					// spans y 96 to 114.
					if (isPointerInRect(75, 68 + (item + 1) * 18 - 8, 110, 18)) {
						if (menuChoice[0] == item) {
							if (pointerPressed) {
								keyPressed(-5);
								keyReleased(-5);
							}
						} else {
							menuChoice[0] = item;
						}
						dirtyFlags[0] = true;
						break;
					}
				}
				break;
			}
			case 17:
				if (isPointerInRect(120, 107, 100, 20)) {
					if (menuChoice[1] == 0) {
						if (pointerPressed) {
							keyPressed(-5);
							keyReleased(-5);
						}
					} else {
						menuChoice[1] = 0;
					}
				} else if (isPointerInRect(120, 125, 100, 20)) {
					if (menuChoice[1] == 1) {
						if (pointerPressed) {
							keyPressed(-5);
							keyReleased(-5);
						}
					} else {
						menuChoice[1] = 1;
					}
				}
				dirtyFlags[1] = true;
				break;
			case 18:
				for (int item = 0; item < difficultyValues.length; item++) {
					// Rows are 25 px apart and 24 tall, so item 2 starts at y 106 + 50 - 8 = 148.
					if (isPointerInRect(65, 106 + item * 25 - 8, 150, 24)) {
						if (menuChoice[1] == item) {
							if (pointerPressed) {
								keyPressed(-5);
								keyReleased(-5);
							}
						} else {
							menuChoice[1] = item;
						}
						dirtyFlags[1] = true;
						break;
					}
				}
				break;
			case 19:
				handleSoftKeyTouch(40, 200, 130);
				break;
			case 21: {
				// Hit-testing the grid is skipped unless a grid is active or the pointer is
				// pressed now or was last time.
				if (!hasGrid && !pointerPressed && !lastTouch) {
					break;
				}
				int rows = gridLabels.length;
				int cols = gridLabels[0].length;
				int gridWidth = 22 * cols - 2;
				// With 5 columns, gridWidth is 108 and rowStartX is 66 + 88 = 154, so columns 4
				// down to 0 start at x 154, 132, 110, 88 and 66.
				int rowStartX = (240 - gridWidth >> 1) + gridWidth - 20;
				int cellX = rowStartX;
				int cellY = 80;
				int cellWidth = 20;
				// cells are laid out right to left; the first and last cell of a row are wider
				for (int row = 0; row < rows; row++) {
					for (int col = cols - 1; col >= 0; col--) {
						if (gridLabels[row][col] != null) {
							int extraWidth = 0;
							int offsetX = 0;
							if (col == cols - 1) {
								extraWidth = 15;
							}
							if (col == 0) {
								extraWidth = 15;
								offsetX = -15;
							}
							if (isPointerInRect(cellX + offsetX, cellY, cellWidth + extraWidth, 24)) {
								cursorRow = row;
								cursorCol = col;
								if (pointerPressed) {
									// The grid sends key -6 rather than -5, and pointerPressed is
									// cleared so the same tap is not acted on again.
									keyPressed(-6);
									keyReleased(-6);
									pointerPressed = false;
								}
								// Returning here leaves the method before finishPointerInput runs,
								// unlike every other path.
								return;
							}
							cellWidth = 0;
						} else {
							// A null cell passes its 22 px slot to the next real cell to its left:
							// the width grows to 42, and that cell's box reaches right over the
							// empty slot.
							cellWidth += 2;
						}
						cellX -= 22;
						cellWidth += 20;
					}
					cellX = rowStartX;
					cellWidth = 20;
					// Rows are 26 px apart and each box is 24 tall.
					cellY += 26;
				}
				break;
			}
			case 22:
				for (int item = 0; item < MenuData.listItems.length; item++) {
					if (isPointerInRect(45, 125 + item * 27 - 8, 150, 25)) {
						if (menuChoice[menuDepth] == item) {
							if (pointerPressed) {
								keyPressed(-5);
								keyReleased(-5);
							}
						} else {
							menuChoice[menuDepth] = item;
						}
						dirtyFlags[menuDepth] = true;
						break;
					}
				}
				break;
			case 25:
				handleSoftKeyTouch(42, 198, 127);
				break;
			case 26:
				for (int item = 0; item < enemyData[0].length; item++) {
					// One 46 px wide tile per entry of enemyData[0], placed every 48 px from x 1.
					// Soft-key touches are still checked after the loop.
					if (!isPointerInRect(0 + item * 48 + 1, 35, 46, 48)) {
						continue;
					}
					if (menuChoice[menuDepth] == item) {
						if (pointerPressed) {
							keyPressed(-5);
							keyReleased(-5);
						}
					} else {
						menuChoice[menuDepth] = item;
					}
					dirtyFlags[menuDepth] = true;
					break;
				}
				handleSoftKeyTouch(42, 198, 102);
				break;
			case 27:
				handleSoftKeyTouch(42, 198, 122);
				if (isPointerInRect(50, 168, 140, 60) && pointerPressed) {
					keyPressed(-5);
					keyReleased(-5);
				}
				// Colour options are hit-tested only when pendingAction is 0 and the chosen
				// entry's flag byte is 2. They sit every 19 px from y 145; the first touch sets
				// selectedCar, and a press on the same option stores it one menu level deeper.
				if (pendingAction == 0 && flagBytes[menuChoice[menuDepth]] == 2) {
					int optionY = 145;
					for (int option = 0; option < carColors[menuChoice[menuDepth]].length; option++) {
						if (isPointerInRect(200, optionY, 32, 16)) {
							if (option != selectedCar) {
								selectedCar = option;
							} else if (pointerPressed) {
								menuChoice[menuDepth + 1] = selectedCar;
							}
						}
						optionY += 19;
					}
				}
				break;
			case 29:
				handleSoftKeyTouch(40, 200, 159);
				break;
			case 30:
				if (!dialogOpen) {
					// The row count comes from levelCounts for the current level, and touches are
					// ignored while a dialog is open. Row item spans y 150 + 18 * item for 17 px.
					for (int item = 0; item < levelCounts[currentLevelIndex]; item++) {
						if (isPointerInRect(28, 147 + 18 * item + 3, 184, 17)) {
							if (menuChoice[menuDepth] == item) {
								if (pointerPressed) {
									keyPressed(-5);
									keyReleased(-5);
									pointerPressed = false;
								}
							} else {
								menuChoice[menuDepth] = item;
							}
							dirtyFlags[menuDepth] = true;
							break;
						}
					}
				}
				break;
			case 31:
				handleSoftKeyTouch(42, 198, 112);
				break;
			case 33:
				for (int item = 0; item < MenuData.cardItems.length; item++) {
					// Tiles are 48 wide and start at 64 * item, so item 1 covers x 64 to 112.
					if (!isPointerInRect(24 + 64 * item - 24, 119, 48, 74)) {
						continue;
					}
					if (menuChoice[menuDepth] == item) {
						if (pointerPressed) {
							keyPressed(-5);
							keyReleased(-5);
						}
					} else {
						menuChoice[menuDepth] = item;
					}
					dirtyFlags[menuDepth] = true;
					break;
				}
				handleSoftKeyTouch(42, 198, 232);
				break;
			case 34:
				for (int item = 0; item < 2; item++) {
					if (isPointerInRect(60, 119 + item * 18 - 8, 150, 18)) {
						// This two-row list keeps its choice at level 2.
						if (menuChoice[2] == item) {
							if (pointerPressed) {
								keyPressed(-5);
								keyReleased(-5);
							}
						} else {
							menuChoice[2] = item;
						}
						dirtyFlags[2] = true;
						break;
					}
				}
				break;
			case 35:
				if (isPointerInRect(2, 2, 236, 264) && pointerPressed) {
					keyPressed(-5);
					keyReleased(-5);
				}
				break;
			case 37:
				if (pointerPressed) {
					// The break keeps a single press from also being tested against the lower
					// zone.
					if (isPointerInRect(100, 100, 40, 30)) {
						keyPressed(-1);
						keyReleased(-1);
						break;
					}
					if (isPointerInRect(100, 205, 40, 30)) {
						keyPressed(-2);
						keyReleased(-2);
					}
				}
				break;
			case 43:
				for (int item = 0; item < 7; item++) {
					if (isPointerInRect(80, 64 + item * 22, 120, 20)) {
						if (menuChoice[0] == item) {
							if (pointerPressed) {
								keyPressed(-5);
								keyReleased(-5);
							}
						} else {
							menuChoice[0] = item;
						}
						dirtyFlags[0] = true;
						break;
					}
				}
				break;
			case 44:
			case 45:
				for (int item = 0; item < 2; item++) {
					// listBaseY is set outside this method; the rows are 22 px apart and start 4
					// px above it.
					if (isPointerInRect(70, listBaseY + item * 22 - 4, 100, 21)) {
						if (menuChoice[1] == item) {
							if (pointerPressed) {
								keyPressed(-5);
								keyReleased(-5);
							}
						} else {
							menuChoice[1] = item;
						}
						dirtyFlags[1] = true;
						break;
					}
				}
				break;
			case 46:
				// The left and right 30 px edge zones send -3 and -4, and only while pressed.
				if (isPointerInRect(0, 115, 30, 30)) {
					if (pointerPressed) {
						keyPressed(-3);
						keyReleased(-3);
					}
					break;
				}
				if (isPointerInRect(210, 115, 30, 30) && pointerPressed) {
					keyPressed(-4);
					keyReleased(-4);
				}
				break;
			case 47:
				// Unlike other states, most zones here check no pointerPressed, and the steer,
				// fire and down zones send keyPressed with no keyReleased in this method.
				if (isPointerInRect(5, 58, 22, 23)) {
					keyPressed(-6);
					keyReleased(-6);
				}
				// left and right halves of the screen steer
				if (pointerX > 0 && pointerY > 111 && pointerX < 90 && pointerY < 229) {
					keyPressed(-3);
				}
				if (pointerX > 150 && pointerY > 111 && pointerX < 240 && pointerY < 229) {
					keyPressed(-4);
				}
				// above the player fires, below the player moves down
				if (pointerX > player.centerX - 25 && pointerY > player.centerY - 125 && pointerX < player.centerX + 25
						&& pointerY < player.centerY - 18 || isPointerInRect(21, 245, 99, 9)) {
					keyPressed(-5);
				}
				if (pointerX > player.centerX - 25 && pointerY > player.centerY - 18 && pointerX < player.centerX + 25
						&& pointerY < 229) {
					keyPressed(-2);
				}
				break;
			case 50:
				if (isPointerInRect(5, 33, 22, 23) && pointerPressed) {
					keyPressed(-6);
					keyReleased(-6);
				}
				break;
			default:
				break;
		}
		finishPointerInput();
	}

	/**
	 * randomTable needs at least 5 rows of 2 columns; column 0 comes from Resources.random(0,
	 * 2048) and column 1 from Resources.random(0, 50).
	 */
	private static void initRandomTable() {
		for (int i = 0; i < 5; ++i) {
			randomTable[i][0] = Resources.random(0, 2048);
			randomTable[i][1] = Resources.random(0, 50);
		}
	}

	/* Turns the image grey and scales its brightness by level (4096 = unchanged), in chunks that fit pixelBuffer */
	private static void tintImage(Image image, int level) {
		Graphics gc = image.getGraphics();
		// pixelBuffer must hold at least one full row. With a 4096 entry buffer and width 128
		// there are 32 rows per chunk, so a 100-row image is done as rows 0-32, 32-64, 64-96 and
		// 96-100.
		int rowsPerChunk = pixelBuffer.length / image.getWidth();
		int width = image.getWidth();
		int height = image.getHeight();
		int chunkEnd = 0;

		for (int chunkStart = 0; chunkStart < height; chunkStart = chunkEnd) {
			chunkEnd += rowsPerChunk;
			if (chunkEnd > height) {
				chunkEnd = height;
			}
			// The same buffer, offset, scanlength and region are later passed to drawRGB, so each
			// chunk is read and written in the same layout.
			shiftImageRows(image, pixelBuffer, 0, width, 0, chunkStart, width, (chunkEnd - chunkStart));
			for (int p = 0; p < ((chunkEnd - chunkStart) * width); p++) {
				// Averages blue, green and red: 0x306090 gives (144 + 96 + 48) / 3 = 96, and level
				// 2048 then halves it to 48. Alpha bits are dropped.
				int r = ((pixelBuffer[p] & 0xFF) + ((pixelBuffer[p] >> 8) & 0xFF) + ((pixelBuffer[p] >> 16) & 0xFF)) / 3;
				// y stays within 0..255 only while level is at most 4096; a larger value carries
				// into the next colour byte.
				int y = (r * level) >> 12;
				pixelBuffer[p] = y + (y << 8) + (y << 16);
			}
			// Writing back through getGraphics needs a mutable image; in MIDP, getGraphics on an
			// immutable image throws IllegalStateException.
			gc.drawRGB(pixelBuffer, 0, width, 0, chunkStart, width, (chunkEnd - chunkStart), false);
		}
	}

	/* Scales a 12-bit fixed point value by 3.6 or 2.237 and drops the fraction */
	private static int scaleValue(int value)
	{
		if(value == 0)
		{
			return 0;
		}
		if(hasBonusA)
		{
			// With bonus A, 4096 (1.0) becomes 14745, and >> 12 gives 3; without it, 4096 * 2237 /
			// 1000 = 9162, giving 2. The multiply overflows int once |value| passes about 960000,
			// and >> 12 rounds negative results downward.
			value = (value * 36) / 10;
		}
		else
		{
			value = (value * 2237) / 1000;
		}
		return (value >> 12);
	}
}
