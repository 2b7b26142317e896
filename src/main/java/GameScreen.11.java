/*
 * Runs several per-frame menu screens of a game canvas: an item picker, a vehicle browser with a
 * purchase dialog and color choice, a stage map, the main option list with scrolling and a hidden
 * key-sequence toggle, and a cost-selection screen. Each screen shares static state: menuChoice
 * and dirtyFlags indexed by menuDepth, needsRedraw for the first frame of a screen, and keyStates,
 * where a negative entry counts as a key press. Static parts are repainted between pushGraphics
 * and popGraphics only when needsRedraw or a dirty flag is set; drawBackground and the per-frame
 * overlays follow. Choices go into configBytes, and saveGame runs before enterSubmenu or
 * goBackMenu moves on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable 
{

	/**
	 * Label id lists for the option menu; showOptionsMenu picks one from the DeviceProfile flags.
	 * Id 165 appears only where hasFirstExtra holds and 166 only where hasSecondExtra holds.
	 */
	static final int[] menuIdsBasic = {159, 160, 161, 179, 162, 163, 164};
	static final int[] menuIdsFull = {159, 160, 165, 166, 161, 179, 162, 163, 164};
	static final int[] menuIdsNoBonus = {159, 160, 165, 161, 179, 162, 163, 164};
	static final int[] menuIdsNoSpecial = {159, 160, 166, 161, 179, 162, 163, 164};
	/**
	 * Ascending score thresholds, 31 entries: steps of 20,000 up to 300,000, then steps of 50,000
	 * up to 1,000,000.
	 */
	static final int[] rankThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
			240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
			800000, 850000, 900000, 950000, 1000000};
	static final int[][] dataTable;
	static final int[][] stageData;
	static final int stageCount;
	static final int[][] itemMatrix;
	static final int[][] dataGrid;
	// key indices that must be pressed in order to toggle cheat mode
	static final int[] sizeTable;
	/**
	 * While true, showVehicleScreen runs the purchase dialog instead of reading menu input, and
	 * its arrows are drawn with the last argument false.
	 */
	static boolean dialogOpen;
	static int actionCode;
	static Graphics graphics;
	static Graphics offGraphics;
	static long frameTime;
	static byte[] keyStates;
	static boolean active;
	static long startTime;
	static int frameCounter;
	static int previousState;
	static int stateValue;
	static byte stateStep;
	static boolean forceRedraw;
	static boolean paused;
	static boolean suspended;
	static boolean needsRedraw;
	static Sprite[] buttonSprites;
	static byte[] dataBytes;
	static boolean dirty;
	static int arrowAX;
	static int arrowAY;
	static int arrowBX;
	static int arrowBY;
	/**
	 * Selected index per menu depth; showVehicleScreen also uses the slot at menuDepth + 1 for the
	 * color index of the current vehicle.
	 */
	static int[] menuChoice;
	/**
	 * Per-depth flags; a set flag makes a screen repaint its static part and, in several screens,
	 * react to the changed selection.
	 */
	static boolean[] dirtyFlags;
	static int menuDepth;
	static byte[] configBytes;
	static int[] intBuffer;
	static boolean useCustomStage;
	static byte[][] saveSlots;
	static int[][] carColors;
	static short[][] carStats;
	static int scrollStart;
	static int visibleCount;
	static int lastKey;
	static int scrollPos;
	static boolean hasBonusA;
	static int price;
	/**
	 * Used as the money balance: prices are compared against it and subtracted from it when
	 * buying.
	 */
	static int elapsedTime;
	/**
	 * Grows by each vehicle price paid in the purchase dialog.
	 */
	static int extraTime;
	static int lastCost;
	static Sprite[] sprites;
	static Sprite[] uiSprites;
	static int cheatIndex;
	static boolean cheatMode;
	static int animFrame2;
	static boolean refreshPending;
	static int pendingAction;
	static int selectedCar;
	static final int[][] bonusCodes;
	static final int[] slotLimits;
	/**
	 * Per-stage rows: entry 0 being nonzero makes a stage selectable, any entry equal to 1 gives
	 * that stage an animated map marker, and the shop changes the chosen entry from 1 to 2.
	 */
	static byte[][] extraRecords;
	/**
	 * Per-vehicle state 0, 1 or 2: 0 shows the unlock stage, 1 shows the price and opens the
	 * purchase dialog on confirm, 2 allows color choice and final selection.
	 */
	static byte[] flagBytes;
	/**
	 * Per-item state: 0 shows a requirement text and ignores confirm; a nonzero item can be chosen
	 * and is set to 2 when it is.
	 */
	static byte[] bonusFlags;

	private static void showItemDialog() throws Exception {
    if ((needsRedraw) || (dirtyFlags[menuDepth])) {
      if (needsRedraw)
        menuChoice[menuDepth] = (configBytes[4] < 0 ? 0 : configBytes[4]);
      pushGraphics();
      sprites[32].getFrameWidth(0);
      graphics.setColor(0);
      graphics.fillRect(0, 120, 240, 150);
      sprites[32].drawFrame(graphics, 0, 120, 110, 0);
      int i = GameData.carInfo[menuChoice[menuDepth]][1];
      // Centers the item sprite on x = 120, e.g. a frame width of 100 gives x = 70.
      int j = 120 - (sprites[i].getFrameWidth(0) >> 1);
      sprites[i].frame = 0;
      if (bonusFlags[menuChoice[menuDepth]] == 0)
        sprites[i].frame = 1;
      // The narrower clip keeps the item sprite above y = 220; the full 260-pixel clip is restored
      // right after.
      setClip(0, 0, 240, 220);
      sprites[i].drawFrame(graphics, 0, j, 210, 0);
      setClip(0, 0, 240, 260);
      drawStatusPanel(graphics, Resources.getString(173), 12, -1, 110, Resources.getString(2), bonusFlags[menuChoice[menuDepth]] == 0 ? null : Resources.getString(1), true, true);
      uiSprites[2].frame = 1;
      drawLabel(GameData.carInfo[menuChoice[menuDepth]][0], 2, 120, 112, 17);
      uiSprites[2].frame = 2;
      if (bonusFlags[menuChoice[menuDepth]] == 0) {
        String str = Resources.getString(260) + GameData.carInfo[menuChoice[menuDepth]][3];
        measureString(wrapString(str, 2, 240), 2, 120, 70, 3);
      }
      else {
        drawText(wrapText(Resources.getText(GameData.carInfo[menuChoice[menuDepth]][2]), 2, 240), 2, 120, 70, 3);
      }
      dirtyFlags[menuDepth] = false;
      popGraphics();
    }
    drawBackground();
    drawArrow(false, 42, 112, true);
    drawArrow(true, 198, 112, true);
    // Confirm stores the item in configBytes[4] and saves only when its bonusFlags entry is
    // nonzero.
    if (updateMenuInput(menuDepth, GameData.carInfo.length, 13, 14, true)) {
      int k = menuChoice[menuDepth];
      if (bonusFlags[k] != 0) {
        configBytes[4] = (byte)k;
        bonusFlags[k] = 2;
        saveGame();
        goBackMenu();
      }
    }
    // A negative keyStates[19] leaves the screen through goBackMenu.
    if (keyStates[19] < 0)
      goBackMenu();
  }
	private static void showVehicleScreen()
			throws Exception
	{
		// Vehicle count, used for the row of indicator squares.
		int i = itemMatrix.length;
		// Index of the vehicle at the start of the frame; the sprite-release calls below use it
		// even after the selection has moved.
		int j = menuChoice[menuDepth];
		if ((needsRedraw) || (dirtyFlags[menuDepth]) || (refreshPending))
		{
			if (refreshPending)
				refreshPending = false;
			if (needsRedraw)
			{
				// On entry the saved vehicle comes from configBytes[0] and its saved color from
				// that vehicle's saveSlots entry.
				menuChoice[menuDepth] = configBytes[0];
				menuChoice[(menuDepth + 1)] = saveSlots[menuChoice[menuDepth]][0];
				pendingAction = 0;
				j = menuChoice[menuDepth];
				selectedCar = menuChoice[(menuDepth + 1)];
			}
			// For a vehicle in state 0, the frame index equals the color count, one past the last
			// color.
			int k = carColors[j].length;
			if (flagBytes[menuChoice[menuDepth]] != 0)
				k = menuChoice[(menuDepth + 1)];
			ensureSpriteLoaded(j, k);
			pushGraphics();
			graphics.setColor(0);
			graphics.fillRect(0, 120, 240, 100);
			sprites[32].drawFrame(graphics, 0, 120, 120, 0);
			graphics.setColor(7893088);
			drawStatusPanel(graphics, Resources.getString(170), 6, -1, 120, Resources.getString(2), flagBytes[j] == 0 ? null : Resources.getString(1), true, true);
			short[] arrayOfShort = carStats[menuChoice[menuDepth]];
			uiSprites[1].frame = 1;
			if (flagBytes[j] == 0)
			{
				drawText(Resources.getText(8), 1, 150, 50, 17);
				drawText(wrapText(Resources.getText(9), 1, 110), 1, 150, 80, 17);
				// Looks for the stage whose slotLimits entry plus one equals this vehicle index,
				// e.g. slotLimits[2] == 4 for vehicle 5 gives stageData[2][1]; it defaults to
				// stage 0.
				int i4 = stageData[0][1];
				for (int i5 = 0; i5 < slotLimits.length; i5++)
					if (slotLimits[i5] + 1 == j)
					{
						i4 = stageData[i5][1];
						break;
					}
				uiSprites[1].frame = 3;
				drawLabel(i4, 1, 150, 65, 17);
			}
			else
			{
				int m = 44;
				for (int n = 0; n < 4; n++)
				{
					drawStringEx(Resources.getString(StatLabels.nameIds[n]) + ":", 1, 150, m, 24, false);
					int i1 = arrayOfShort[n];
					int i2;
					String str;
					switch (n)
					{
						case 0:
							i2 = hasBonusA ? 19 : 20;
							// Without hasBonusA, the first stat is scaled by 153/250 and uses unit
							// string 20 instead of 19, e.g. 250 becomes 153.
							i1 = (hasBonusA ? i1 : i1 * 153 / 250);
							str = i1 + " ";
							break;
						case 2:
							// The third stat is stored in tenths, so 57 is printed as "5.7".
							String str1 = i1 / 10 + "." + i1 % 10;
							str = str1 + " ";
							i2 = n + 20;
							break;
						default:
							str = i1 + " ";
							i2 = n + 20;
					}
					drawStringEx(str + Resources.getString(i2), 1, 160, m, 20, false);
				
					m += 15;
				}
			}
			sprites[48].drawFrame(graphics, itemMatrix[menuChoice[menuDepth]][4], 38, 58, 0);
			// Centers the squares: each is 7 px wide plus a 3 px gap, so 8 vehicles span 77 px,
			// and the first starts at (240 - 77) >> 1 = 81.
			int i3 = 240 - (10 * i - 3) >> 1;
			for (int i4 = 0; i4 < i; i4++)
			{
				int i6 = 5211028;
				int i7 = i3;
				int i8 = 121;
				int i9 = 7;
				// The saved vehicle is yellow and the browsed one highlighted, both grown to 9 px
				// and shifted up-left by one; vehicles in state 0 are dimmed.
				if (i4 == configBytes[0])
				{
					i6 = 16776960;
					i7--;
					i8--;
					i9 += 2;
				}
				else
				{
					if (i4 == j)
					{
						i6 = 5560319;
						i7--;
						i8--;
						i9 += 2;
					}
					else
					{
						if (flagBytes[i4] == 0)
							i6 = 6448486;
					}
				}
				graphics.setColor(i6);
				graphics.fillRect(i7, i8, i9, i9);
				i3 += 10;
			}
			dirtyFlags[menuDepth] = false;
			popGraphics();
		}
		// The color row has no separate static part, so its flag is consumed every frame.
		dirtyFlags[(menuDepth + 1)] = false;
		drawBackground();
		drawArrow(false, 42, 122, !dialogOpen);
		drawArrow(true, 198, 122, !dialogOpen);
		int k = menuChoice[menuDepth];
		int i3 = itemMatrix[k][2];
		int i4 = carColors[k].length;
		if (flagBytes[k] != 0)
			i4 = menuChoice[(menuDepth + 1)];
		sprites[i3].frame = i4;
		sprites[i3].drawFrame(graphics, 0, 120, 205, 0);
		uiSprites[2].frame = 1;
		drawText(wrapText(Resources.getText(itemMatrix[menuChoice[menuDepth]][3]), 2, 240), 2, 120, 145, 17);
		if (pendingAction < 0)
		{
			pendingAction += 4;
			if (pendingAction > 0)
				pendingAction = 0;
		}
		else
		{
			if (pendingAction > 0)
			{
				pendingAction -= 4;
				if (pendingAction < 0)
					pendingAction = 0;
			}
		}
		pendingAction = 0;
		if (pendingAction == 0)
		{
			// The bottom area depends on the vehicle state: 0 shows a text, 1 shows the price and
			// a blinking label, 2 shows the color swatches.
			if (flagBytes[menuChoice[menuDepth]] == 0)
			{
				uiSprites[2].frame = 1;
				drawString(Resources.getString(230), 2, 120, 208, 17);
			}
			else
			{
				if (flagBytes[menuChoice[menuDepth]] == 1)
				{
					// The label is visible for 10 of every 15 frames.
					if (frameCounter % 15 < 10)
					{
						uiSprites[1].frame = 1;
						drawLabel(324, 1, 120, 198, 17);
					}
					uiSprites[2].frame = 2;
					drawString(itemMatrix[menuChoice[menuDepth]][7] + " $", 2, 120, 170, 17);
				}
				else
				{
					int i5 = 145;
					// Swatches are stacked 19 px apart from y = 145; the one at selectedCar gets a
					// highlight frame 2 px larger on each side.
					for (int i6 = 0; i6 < carColors[menuChoice[menuDepth]].length; i6++)
					{
						if (i6 == selectedCar)
						{
							graphics.setColor(5560319);
							graphics.fillRect(198, i5 - 2, 36, 20);
						}
						graphics.setColor(carColors[menuChoice[menuDepth]][i6]);
						graphics.fillRect(200, i5, 32, 16);
						i5 += 19;
					}
				}
			}
		}
		if (dialogOpen)
		{
			int i5 = menuChoice[menuDepth];
			int i1 = itemMatrix[i5][7];
			String str = Resources.getString(7);
			// Mode 1 and the wrapped notice replace the purchase question when the balance is
			// below the price.
			int i6 = 0;
			// not enough money: show the notice instead of the purchase question
			if (elapsedTime < i1)
			{
				str = wrapString(Resources.getString(12), 1, 180);
				i6 = 1;
			}
			int i7 = drawDialog(str, i6, 60, 180, 120);
			if (i7 == 1)
				try
				{
					// A purchase sets the state to 2, moves the price from the balance into
					// extraTime, saves, and sets refreshPending so the next frame repaints.
					flagBytes[i5] = 2;
					elapsedTime -= i1;
					extraTime += i1;
					saveGame();
					refreshPending = true;
				}
			catch (Exception localException1)
			{
			}
			// The price is drawn over the dialog only while the balance covers it.
			if (elapsedTime >= i1)
			{
				uiSprites[1].frame = 3;
				drawStringEx(formatNumber(i1), 1, 120, 85, 17, false);
				return;
			}
		}
		else
		{
			// Confirm is ignored in state 0, opens the purchase dialog in state 1, and in state 2
			// stores vehicle and color, saves and enters submenu 0.
			if (updateMenuInput(menuDepth, itemMatrix.length, 13, 14, true))
			{
				if (flagBytes[menuChoice[menuDepth]] != 0)
				{
					if (flagBytes[menuChoice[menuDepth]] == 1)
					{
						dialogOpen = true;
						actionCode = 1;
					}
					else
					{
						configBytes[0] = (byte)menuChoice[menuDepth];
						saveSlots[menuChoice[menuDepth]][0] = (byte)menuChoice[(menuDepth + 1)];
						saveGame();
						enterSubmenu(0);
					}
				}
			}
			else
			{
				if (pendingAction == 0)
					if (flagBytes[menuChoice[menuDepth]] == 2)
					{
						// Only owned vehicles read the color list on depth menuDepth + 1; a change
						// is saved at once into that vehicle's slot.
						if (updateMenuInput(menuDepth + 1, carColors[menuChoice[menuDepth]].length, 11, 12, true))
						{
							saveSlots[menuChoice[menuDepth]][0] = (byte)menuChoice[(menuDepth + 1)];
							saveGame();
						}
						if ((keyStates[11] < 0) || (keyStates[3] < 0) || (keyStates[12] < 0) || (keyStates[9] < 0))
							selectedCar = menuChoice[(menuDepth + 1)];
					}
			}
			// After a vehicle change the color index is reset to that vehicle's saved color.
			if (dirtyFlags[menuDepth])
			{
				System.out.println("4029");
				pendingAction = 116;
				menuChoice[(menuDepth + 1)] = saveSlots[menuChoice[menuDepth]][0];
			}
			// Frees the frames of the vehicle shown at frame start; only a color change reloads
			// right here, a vehicle change is loaded by the next frame's repaint.
			if ((dirtyFlags[menuDepth]) || (dirtyFlags[(menuDepth + 1)]))
			{
				releaseSpriteFrames(j);
				if (dirtyFlags[(menuDepth + 1)])
					ensureSpriteLoaded(j, menuChoice[(menuDepth + 1)]);
			}
			// Frees the shown vehicle's frames before leaving.
			if (keyStates[19] < 0)
			{
				releaseSpriteFrames(j);
				goBackMenu();
				System.out.println("cancel----");
			}
		}
	}

	private static void showStageMap()
			throws Exception
	{
		if ((needsRedraw) || (dirtyFlags[(menuDepth + 1)]))
		{
			if (needsRedraw)
			{
				// Setting this flag makes the code below reset scrollPos, so the marker animation
				// starts over.
				dirtyFlags[menuDepth] = true;
				// The stored stage is restored only when arriving from state 26; any other way in
				// starts at stage 0.
				menuChoice[menuDepth] = (previousState == 26 ? configBytes[1] : 0);
			}
			pushGraphics();
			drawStatusPanel(graphics, Resources.getString(169), 5, 11, 125, Resources.getString(2), extraRecords[menuChoice[menuDepth]][0] == 0 ? null : Resources.getString(1), true, true);
			sprites[33].drawFrame(graphics, 7, 120, 40, 0);
			uiSprites[2].frame = 1;
			drawLabel(stageData[menuChoice[menuDepth]][1], 2, 120, 129, 17);
			sprites[34].drawFrame(graphics, stageData[menuChoice[menuDepth]][4], 55, 147, 0);
			uiSprites[1].frame = 0;
			drawString(Resources.getString(201), 1, 90, 180, 24);
			uiSprites[1].frame = 2;
			drawLabel(stageData[menuChoice[menuDepth]][3], 1, 90, 192, 24);

			// Stages whose entry 0 is 0 use button frame 1 and get the requirement text below.
			if (extraRecords[menuChoice[menuDepth]][0] == 0)
				buttonSprites[menuChoice[menuDepth]].frame = 1;
			else
				buttonSprites[menuChoice[menuDepth]].frame = 0;
			buttonSprites[menuChoice[menuDepth]].drawFrameRaw(graphics, 0, 102, 146, 0);
			if (extraRecords[menuChoice[menuDepth]][0] == 0)
			{
				graphics.setColor(0);
				graphics.fillRect(169, 175, sprites[33].getFrameWidth(20) + 6, sprites[33].getFrameHeight(20) + 2);
				sprites[33].drawFrame(graphics, 20, 172, 176, 0);

				uiSprites[0].frame = 0;
				uiSprites[1].frame = 0;
				// The requirement is text 260 followed by rankForProgress of the stage's first
				// bonus code.
				String str = Resources.getString(260) + rankForProgress(bonusCodes[menuChoice[menuDepth]][0]);
				drawStringEx(str, 1, 120, 211, 17, false);
			}
			popGraphics();
			dirtyFlags[(menuDepth + 1)] = false;
		}
		if (dirtyFlags[menuDepth])
			scrollPos = 0;
		dirtyFlags[menuDepth] = false;
		drawBackground();
		drawArrow(false, 42, 127, true);
		drawArrow(true, 198, 127, true);
		// Stages other than the selected one are placed at part offsets of sprite 33 frame 7,
		// relative to (120, 40). They animate if any record is 1, show frame 33 if entry 0 is
		// nonzero, or else show nothing.
		for (int i = 0; i < stageCount; i++)
			if (i != menuChoice[menuDepth])
			{
				int i1 = 120 + sprites[33].getPartX(7, i);
				int i2 = 40 + sprites[33].getPartY(7, i);
				int i3 = 0;
				for (int i4 = 0; i4 < extraRecords[i].length; i4++)
					if (extraRecords[i][i4] == 1)
					{
						i3 = 1;
						break;
					}
				if (i3 != 0)
				{
					int i4 = sprites[33].getFrameCount(1);
					sprites[33].drawAnimFrame(graphics, 1, animFrame2 % i4, i1, i2, 0);
				}
				else
				{
					if (extraRecords[i][0] != 0)
						sprites[33].drawFrame(graphics, 33, i1, i2, 0);
				}
			}
		int i = 0;
		i += menuChoice[menuDepth];
		// The selected stage plays its sprite-45 animation once and holds the last frame, since
		// scrollPos stops at count - 1.
		int i1 = sprites[45].getFrameCount(i);
		sprites[45].frame = (extraRecords[menuChoice[menuDepth]][0] == 0 ? 1 : 0);
		sprites[45].drawAnimFrame(graphics, i, scrollPos, 120, 40, 0);
		if (scrollPos < i1 - 1)
			scrollPos += 1;
		// Input is read only from the third frame after a change, once scrollPos reaches 2.
		if (scrollPos >= 2)
		{
			// Confirm works only for a stage whose entry 0 is nonzero, and stores it in
			// configBytes[1].
			if ((updateMenuInput(menuDepth, stageData.length, 13, 14, true)) && (extraRecords[menuChoice[menuDepth]][0] != 0))
			{
				configBytes[1] = (byte)menuChoice[menuDepth];
				enterSubmenu(0);
			}
			// These keys change the selection, so the panel is flagged for repaint on the next
			// frame.
			if ((keyStates[13] < 0) || (keyStates[5] < 0) || (keyStates[14] < 0) || (keyStates[7] < 0))
			{
				dirtyFlags[(menuDepth + 1)] = true;
				System.gc();
			}
		}
		if (keyStates[19] < 0)
			goBackMenu();
	}

	private static void showOptionsMenu()
	  throws Exception
	{
	  // Each frame, the expected key of the sequence advances cheatIndex; otherwise, when
	  // hasNegativeSlot() is true, the count restarts at 0.
	  if (keyStates[sizeTable[cheatIndex]] < 0)
	    ++cheatIndex;
	  else if (hasNegativeSlot())
	    cheatIndex = 0;
	  // Finishing the whole sequence flips cheatMode and restarts the count.
	  if (cheatIndex == sizeTable.length)
	  {
	    cheatIndex = 0;
	    cheatMode = (!cheatMode);
	  }
	  if ((cheatMode) && (keyStates[4] < 0))
	  {
	    // In cheat mode keyStates[4] sets the balance to 99,999,999, derives lastCost from it, and
	    // forces a redraw.
	    elapsedTime = 99999999;
	    lastCost = levelForScore(elapsedTime);
	    forceRedraw = true;
	    fillDefaultFlags();
	  }
	  int[] arrayOfInt = null;
	  if ((DeviceProfile.hasSecondExtra()) && (DeviceProfile.hasFirstExtra()))
	    arrayOfInt = menuIdsFull;
	  else if (DeviceProfile.hasFirstExtra())
	    arrayOfInt = menuIdsNoBonus;
	  else if (DeviceProfile.hasSecondExtra())
	    arrayOfInt = menuIdsNoSpecial;
	  else
	    arrayOfInt = menuIdsBasic;
	  if (needsRedraw)
	  {
	    useCustomStage = false;
	    scrollStart = 0;
	    // At most 9 rows are visible at once.
	    visibleCount = (arrayOfInt.length > 9 ? 9 : arrayOfInt.length);
	    int i = 0;
	    if ((DeviceProfile.hasSecondExtra()) && (DeviceProfile.hasFirstExtra()))
	      i = 25;
	    else if (DeviceProfile.hasFirstExtra())
	      i = 24;
	    else if (DeviceProfile.hasSecondExtra())
	      i = 28;
	    openMenu(i);
	    // The cursor's y is 90 + 18 per row below scrollStart, e.g. choice 3 with scrollStart 0
	    // gives 144.
	    setLastKey(80, 90 + (menuChoice[0] - scrollStart) * 18);
	    stateStep = 0;
	    pushGraphics();
	    setClip(0, 0, 240, 260);
	    drawTitleScreen();
	    uiSprites[2].frame = 1;
	
	    drawLabel(158, 2, 120, 68, 3);
	
	    dirtyFlags[menuDepth] = false;
	    popGraphics();
	  }
	  setClip(0, 0, 240, 260);
	  // Clears the cursor at its old place before rows and cursor are drawn again.
	  clearLastKey(80, 90 + (menuChoice[0] - scrollStart) * 18);
	  drawBackground();
	  for (int i = scrollStart; i < scrollStart + visibleCount; i++) {
	    int k = 90 + (i - scrollStart) * 18;
	    uiSprites[1].frame = 0;
	    // Extra entries use frames 2 and 3 instead of 0 and 1.
	    if ((arrayOfInt[i] == 165) || (arrayOfInt[i] == 166))
	      uiSprites[1].frame = 2;
	    if (i == menuChoice[0]) {
	      uiSprites[1].frame = 1;
	      if ((arrayOfInt[i] == 165) || (arrayOfInt[i] == 166))
	        uiSprites[1].frame = 3;
	      int j = (sprites[33].getFrameWidth(0) >> 1) - 122;
	
	      sprites[33].drawFrame(graphics, 0, 80 + j, k - 10, 0);
	    }
	    drawLabelEx(arrayOfInt[i], 1, 80, k, 6, false);
	    // remember where the extra entries end so their marker can be drawn beside them
	    if (arrayOfInt[i] == 165) {
	      arrowAX = (80 + Sprite.lastWidth + 2);
	      arrowAY = (k - 4);
	    }
	    else if (arrayOfInt[i] == 166) {
	      arrowBX = (80 + Sprite.lastWidth + 2);
	      arrowBY = (k - 4);
	    }
	  }
	  // Markers blink, shown for 5 of every 10 frames, and only for extras not yet seen.
	  if (frameCounter % 10 < 5) {
	    if ((DeviceProfile.hasFirstExtra()) && (!DeviceProfile.firstExtraSeen()))
	      sprites[33].drawFrame(graphics, 24, arrowAX, arrowAY, 0);
	    if ((DeviceProfile.hasSecondExtra()) && (!DeviceProfile.secondExtraSeen()))
	      sprites[33].drawFrame(graphics, 24, arrowBX, arrowBY, 0);
	  }
	  drawTimer();
	  drawArrow(true, 33, lastKey - 3, true);
	
	  if (updateMenuInput(0, arrayOfInt.length, 11, 12, true))
	    enterSubmenu(menuChoice[0]);
	  // Scroll hints appear only when rows are hidden above or below.
	  if (scrollStart > 0)
	    sprites[47].drawFrame(graphics, 6, 120, 58, 2);
	  if (scrollStart + visibleCount < arrayOfInt.length)
	    sprites[47].drawFrame(graphics, 6, 120, 235, 0);
	  // Keys 12 or 9 scroll down once the selection passes the window and reset to the top when it
	  // wraps to 0; keys 11 or 3 scroll up or jump to the end when it wraps to the last row. With
	  // 9 rows and 9 visible, scrollStart stays 0.
	  if ((keyStates[11] >= 0) && (keyStates[3] >= 0)) {
	    if ((keyStates[12] < 0) || (keyStates[9] < 0)) {
	      if ((menuChoice[0] >= scrollStart + visibleCount) && 
	        (scrollStart + visibleCount < arrayOfInt.length))
	        scrollStart += 1;
	      if (menuChoice[0] == 0)
	        scrollStart = 0;
	    }
	  }
	  else {
	    if ((menuChoice[0] < scrollStart) && (scrollStart > 0))
	      scrollStart -= 1;
	    if (menuChoice[0] == arrayOfInt.length - 1)
	      scrollStart = (arrayOfInt.length - visibleCount);
	  }
	
	  drawLabels(null, Resources.getString(1));

	  if (cheatMode)
	  {
	    uiSprites[2].frame = 0;
	    drawString("CHEAT MODE", 2, 60, 10, 18);
	  }
	}

	private static void showShopScreen() throws Exception
	{
		// b1 and b2 pick the extraRecords entry that the purchase updates.
		byte b1 = configBytes[1];
		byte b2 = configBytes[2];
		if (needsRedraw)
		{
			if (needsRedraw)
			{
				menuChoice[menuDepth] = 0;
			}
		// The static part is drawn only on a screen's first frame.
		drawLevelSelect(b2);
		sprites[33].drawFrame(graphics, 3, 120, 110, 2);
		graphics.setColor(0);
		graphics.fillRect(0, 110, 240, 120);
		graphics.setColor(1585208);
		graphics.fillTriangle(0, 110, 0, 230, 240, 230);
		sprites[33].drawFrame(graphics, 3, 120, 230, 0);
		sprites[33].drawFrame(graphics, 22, 120, 120, 0);
		int i = 24;
		// Entries sit 64 px apart from x = 24; frame 1 marks those the balance cannot cover.
		for (int j = 0; j < GameData.costs.length; j++)
		{
			if (elapsedTime < GameData.costs[j])
				sprites[46].frame = 1;
			else
				sprites[46].frame = 0;
			sprites[46].drawFrame(graphics, j, i, 143, 0);
			i += 64;
		}
		sprites[33].drawFrame(graphics, 0, 25, 227, 0);
		drawLabels(Resources.getString(2), Resources.getString(1));
		popGraphics();
		dirtyFlags[menuDepth] = false;
		}
		drawBackground();
		uiSprites[1].frame = 1;
		uiSprites[0].frame = 1;
		drawString(formatNumber(GameData.costs[menuChoice[menuDepth]]), 1, 120, 232, 17);
		// The cursor follows the same 64 px spacing as the entries.
		sprites[33].drawFrame(graphics, 23, 64 * menuChoice[menuDepth] + 24, 120, 0);

		drawArrow(false, 42, 232, true);
		drawArrow(true, 198, 232, true);
		if (updateMenuInput(menuDepth, GameData.costs.length, 0, 0, true))
		{
			// Stores the choice and deducts the chosen entry's cost from the balance before moving on.
			configBytes[3] = (byte)menuChoice[menuDepth];
			elapsedTime -= GameData.costs[menuChoice[menuDepth]];
			// A record at 1 becomes 2 when a purchase is made here.
			if (extraRecords[b1][b2] == 1)
				extraRecords[b1][b2] = 2;
			enterSubmenu(0);
		}
		// moving left/right skips entries that cannot be afforded
		if (
				((keyStates[13] < 0) || (keyStates[5] < 0)) && 
				(elapsedTime > GameData.costs[menuChoice[menuDepth]])) {
		  // Searches left with wraparound, e.g. with 3 entries from index 0 it tries 2 and then 1,
		  // and stops on the first affordable entry or on returning to the start. It runs only
		  // while the balance is strictly above the current cost.
		  int i = menuChoice[menuDepth];
		  do {
		    int j = (i + GameData.costs.length - 1) % GameData.costs.length;
		    if (j == menuChoice[menuDepth]) {
		      break;
		    }
		    if (elapsedTime >= GameData.costs[j])
		    {
		      menuChoice[menuDepth] = j;
		      dirtyFlags[menuDepth] = true;
		      break;
		    }
		    i = j;
		  }
		  while (true);
		}
		else if (
				((keyStates[14] < 0) || (keyStates[7] < 0)) && 
				(elapsedTime > GameData.costs[menuChoice[menuDepth]])) {
		  // Same search to the right, stepping with (i + 1) % length.
		  int i = menuChoice[menuDepth];
		  do {
		    int j = (i + 1) % GameData.costs.length;
		    if (j == menuChoice[menuDepth]) {
		      break;
		    }
		    if (elapsedTime >= GameData.costs[j])
		    {
		      menuChoice[menuDepth] = j;
		      dirtyFlags[menuDepth] = true;
		      break;
		    }
		    i = j;
		  } while (true);
		}

		// A negative keyStates[19] returns through goBackMenu without buying.
		if (keyStates[19] < 0)
			goBackMenu();
	}
}
