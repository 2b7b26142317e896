/*
 * Draws and runs the input for several menu screens of a game canvas: a scrolling main menu, a
 * stage picker, a slot picker within a stage, a tier shop, a unit picker with purchase and colour
 * variants, and a reward item picker. Every screen reads and writes the same static state:
 * menuSelection and dirty2 indexed by menuIndex, the config bytes, the ownership tables bankData,
 * unitStates and columnFlags, and totalScore. Most screens redraw their static part into an
 * offscreen buffer only when initPending or a dirty2 flag is set, between endOffscreenDraw and
 * beginOffscreenDraw, and call drawBackBuffer every frame before drawing the live parts.
 * Confirming a choice writes it into config and calls gotoNextNode. Key state 19 being negative
 * plays sound 8 and calls popMenuStack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas implements Runnable {
	/**
	 * Menu string ids for the main menu; drawScrollingMenu picks one of these three sets from
	 * extendedMenu and InputState.isEnabled().
	 */
	static final int[] idSetA = new int[] { 165, 166, 167, 187, 168, 169, 170 };
	static final int[] idSetB = new int[] { 165, 166, 171, 172, 167, 187, 168, 169, 170 };
	static final int[] idSetC = new int[] { 165, 166, 171, 167, 187, 168, 169, 170 };
	static final int[] scoreThresholds = new int[] { 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000,
			260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000,
			1000000 };
	
	static final int[][] eventInfo;
	static final int eventCount;
	static final int[][] unitTable;
	/**
	 * Key sequence checked one entry per frame by drawScrollingMenu, with cheatKeyIndex holding
	 * how far it has got.
	 */
	final static int[] keyCodes;
	static boolean paused;
	static int frameCounter2;
	static ScaledGraphics renderer;
	static long elapsedTime;
	static byte[] keyStates;
	static byte[] saveData;
	static boolean paused2;
	static int frameCounter;
	static int deltaTime;
	static long lastTickTime;
	static public Graphics graphics;
	static int gameState;
	static int previousState;
	static int currentLevel;
	static int menuCursor;
	static byte currentPage;
	static boolean needsRedraw;
	static boolean active;
	static boolean initPending;
	static Sprite cursorSprite;
	static Sprite menuForeground;
	static Sprite[] buttonLayers;
	static byte[] auxData;
	static boolean dirty;
	static int markerX;
	static int markerY;
	/**
	 * Selection index per menu level, indexed by menuIndex; the unit screen also uses menuIndex +
	 * 1 for the colour variant.
	 */
	static int[] menuSelection;
	/**
	 * Redraw flags parallel to menuSelection; a set flag makes a screen rebuild its offscreen part
	 * on the next frame.
	 */
	static boolean[] dirty2;
	static int menuIndex;
	/**
	 * Shared choice bytes: 0 is the chosen unit, 1 the chosen stage, 2 the slot within it, 3 the
	 * shop tier and 4 the reward item, as written by the screens below.
	 */
	static byte[] config;
	static boolean featureFlag;
	static boolean bonusMode;
	static byte[][] cellFlags;
	static int[][] itemLists;
	static short[][] animationFrames;
	static int scrollOffset;
	static int visibleCount;
	static int[][][] eventSlots;
	static int animationStep;
	static boolean boardReset;
	static int pendingCost;
	static int totalScore;
	static int bonusCount;
	static int cheatCost;
	static Sprite[] sprites;
	static Sprite[] buttons;
	static int cheatKeyIndex;
	static boolean cheatEnabled;
	static int frameCount;
	static boolean forceRedraw;
	static public javax.microedition.lcdui.Image cheatImage;
	static int slideOffset;
	private static int lastScrollOffset;
	public static boolean extendedMenu;
	final static int[][] stageRequirements;
	final static int[] eventUnits;
	/**
	 * Per-stage slot states: 0 makes a stage or slot unselectable, 1 makes a stage marker animate,
	 * and confirming a slot writes 2.
	 */
	static byte[][] bankData;
	/**
	 * Per-unit state: 0 is shown locked with stats hidden, 1 can be bought for unitTable[unit][7],
	 * and 2 is owned, with a selectable colour variant.
	 */
	static byte[] unitStates;
	static byte[] columnFlags;
	public static boolean busyFlag;
	public static boolean actionFlag;
	
	/**
	 * Slot picker for the stage in config[1]. On entry the selection is 4 when arriving from state
	 * 33 and 0 otherwise. While paused, a text box is drawn in place of input handling.
	 */
	private static void drawLevelSelect() throws Exception
	{
		if(initPending)
		{
			if(previousState == 33)
				menuSelection[menuIndex] = 4;
			else
			{
				menuSelection[menuIndex] = 0;
			}
		}
		drawEventDetail(menuSelection[menuIndex]);
		drawArrowButton(false, 42, 112, true);
		drawArrowButton(true, 198, 112, true);
		int unit = eventUnits[config[1]];
		
		
		short width;
		int selectedUnit;
		if(paused)
		{
			// metrics[2] of buttons[1] sets the spacing. For example, with textHeight 30 and
			// spacing 10, the second description is drawn at y 170 and the unit description at y
			// 150.
			width = (short)buttons[1].metrics[2];
			int y = 110;
			drawTextBox(BitReader.getString(3), 1, 70, 200, 150);
			buttons[1].palette = 1;
			String text = wrapText(BitReader.getDescription(9), 1, 200); 
			int textHeight = measureString(text, 1, 120, y, 17);
			text = wrapText(BitReader.getDescription(10), 1, 200);
			measureString(text, 1, 120, (y + textHeight) + (width * 3), 17);
			y = (y + textHeight) + width;
			text = wrapText(BitReader.getDescription(unitTable[ unit ][ 3 ]), 1, 200);
			buttons[1].palette = 3;
			drawStringAt(text, 1, 120, y, 17);
		}else
		{
			// A confirm only counts when the slot's bankData entry is nonzero.
			if(handleOptionInput(menuIndex, eventSlots[config[1]].length, 13, 14, true) && bankData[config[1]][menuSelection[menuIndex]] != 0)
			{
				selectedUnit = config[0];
				
				// Slot 4 opens the paused dialog when the chosen unit (config[0]) differs from the
				// stage's unit; every other confirm records the slot in config[2].
				if(selectedUnit != unit && menuSelection[menuIndex] == 4)
				{
					paused = true;
					frameCounter2 = 1;
				}else
				{
					config[2] = (byte)menuSelection[menuIndex];
					// Slots whose first eventSlots value is 5 go to node 1, all others to node 0;
					// the slot is then marked 2 in bankData.
					gotoNextNode((eventSlots[config[1]][menuSelection[menuIndex]][0] == 5 ? 1 : 0));
					bankData[config[1]][config[2]] = 2;
				}
			}
			if(keyStates[19] < 0)
			{
				if(!BitReader.isPlaying(0))
					BitReader.play(8, 0, 1);
				popMenuStack();
			}
		}
	}

	/**
	 * Reward item picker. The offscreen part is rebuilt only on entry or when dirty2 is set. On
	 * entry the selection is restored from config[4], or set to 0 when config[4] is negative.
	 */
	private static void drawItemScreen() throws Exception
	{
		if(initPending || dirty2[menuIndex])
		{
			if(initPending)
			{
				if(config[4] < 0)
				{
					menuSelection[menuIndex] = 0;
				} else
				{
					menuSelection[menuIndex] = config[4];
				}
			}

			endOffscreenDraw();
			sprites[32].frameWidth(0);
			ScaledGraphics.setColor(0);
			ScaledGraphics.fillRect(0, 120, 240, 210);
			sprites[32].drawFrame(renderer, 0, 120, 110, 0);
			
			int x = 120;

			x -= sprites[ GameTables.stageRewards[ menuSelection[menuIndex] ][1] ].frameWidth(0) >> 1;
			sprites[ GameTables.stageRewards[ menuSelection[menuIndex] ][1] ].palette = 0;
			// Items with columnFlags 0 are drawn with palette 1, get no confirm label and show the
			// requirement text (string 268 plus stageRewards[item][3]) instead of the description.
			if(columnFlags[menuSelection[menuIndex]] == 0)
			{
				sprites[ GameTables.stageRewards[ menuSelection[menuIndex] ][1] ].palette = 1;
			}
			setClip(0, 0, 240, 280);
			sprites[ GameTables.stageRewards[ menuSelection[menuIndex] ][1] ].drawFrame(renderer, 0, x, 270, 0);
			setClip(0, 0, 240, 320);
			drawDialog(renderer, BitReader.getString(181), 12, -1, 110, BitReader.getString(2),
					columnFlags[menuSelection[menuIndex]] == 0 ? null : BitReader.getString(1),
					true, true);

			
			buttons[2].palette = 1;
			drawTextAt(GameTables.stageRewards[menuSelection[menuIndex]][0], 2, 120, 112, 17);
			String s;
			buttons[2].palette = 2;
			if(columnFlags[menuSelection[menuIndex]] == 0)
			{
				s = wrapText(BitReader.getString(268) + GameTables.stageRewards[menuSelection[menuIndex]][3], 2, 240);
				measureString(s, 2, 120, 70, 3);
			}else
			{
				s = wrapText(BitReader.getDescription(GameTables.stageRewards[menuSelection[menuIndex]][2]), 2, 240);
				measureString(s, 2, 120, 70, 3);
			}
			dirty2[menuIndex] = false;
			beginOffscreenDraw();
		}
		drawBackBuffer();
	
		drawArrowButton(false, 42, 112, true);
		drawArrowButton(true, 198, 112, true);
		
		// The item is read before input is handled this frame, so the confirm check and config[4]
		// use the selection that was on screen.
		int item = menuSelection[menuIndex];
		if(columnFlags[item] != 0)
		{
			// The panel drawn here is the same rectangle that isReleasedInRect tests below, so a
			// touch release works as a confirm.
			drawPanel(0, 303, 62, 17, actionFlag);
			sprites[47].drawFrame(renderer, 5, 0, 320, 0);
			drawTextAt(1, 0, 18, 317, 36);
		}
		
		// Confirming writes config[4], sets the item's flag to 2 and saves before leaving; locked
		// items (flag 0) can't be confirmed.
		if(((handleOptionInput(menuIndex, GameTables.stageRewards.length, 13, 14, true)) || isReleasedInRect(0, 303, 62, 17)) && columnFlags[item] != 0)
		{
			config[4] = (byte)item;
			columnFlags[item] = 2;
			saveGame();
			if(!BitReader.isPlaying(0)) {
				BitReader.play(8, 0, 1);
			}
			popMenuStack();
		}

		if(keyStates[19] < 0)
		{
			if(!BitReader.isPlaying(0))
			{
				BitReader.play(8, 0, 1);
			}
			popMenuStack();
		}
	}
	
	
	/**
	 * Unit picker. It shows stats or lock info, a row of dots with one per unit, the unit sprite
	 * in its colour variant, and either a price, a lock message or colour swatches depending on
	 * unitStates.
	 */
	private static void drawUnitScreen() throws Exception
	{
		int unitCount = unitTable.length;
		int unit = menuSelection[menuIndex];
		if(initPending || dirty2[menuIndex] || forceRedraw)
		{
			if(forceRedraw)
				forceRedraw = false;
			if(initPending)
			{
				// On entry the selection is the current unit (config[0]), and the variant comes
				// from the unit's saved cellFlags value.
				menuSelection[menuIndex] = config[0];
				menuSelection[menuIndex + 1] = cellFlags[menuSelection[menuIndex]][0];
				slideOffset = 0;
				unit = menuSelection[menuIndex];
			}
			

			// Locked units use itemLists[unit].length, one past the last variant index, as their
			// variant; others use the selected variant.
			int variant = itemLists[unit].length;
			
			if(unitStates[menuSelection[menuIndex]] != 0)
				{variant = menuSelection[menuIndex + 1];}
		
			
			ensureSpriteLoaded(unit, variant);
			endOffscreenDraw();
	
			ScaledGraphics.setColor(0);
			ScaledGraphics.fillRect(0, 120, 240, 160);
			
			sprites[32].drawFrame(renderer, 0, 120, 120, 0);
			ScaledGraphics.setColor(0x787060);
			drawDialog(renderer, (BitReader.getString(178)), 6, -1, 120, BitReader.getString(2),
					unitStates[unit] == 0 ? null : BitReader.getString(1),
					true, true);
	
			short[] stats = animationFrames[menuSelection[menuIndex]];
			buttons[1].palette = 1;
			if(unitStates[unit] == 0)
			{
				measureString(BitReader.getDescription(7), 1, 150, 50, 17);
				String s = wrapText(BitReader.getDescription(8), 1, 110);
				measureString(s, 1, 150, 80, 17);
				// Locked units show the text id from the stage whose eventUnits entry plus one
				// equals this unit. If no stage matches, stage 0's id is used.
				int speedText = eventInfo[0][1];
				for(int idx = 0; idx < eventUnits.length; idx++)
				{
					if(eventUnits[idx] + 1 == unit)
					{
						speedText = eventInfo[idx][1];
	
						break;
					}
				}
				buttons[1].palette = 3;
				drawTextAt(speedText, 1, 150, 65, 17);
			} else
			{
				int y = 44;
				for(int stat = 0; stat < 4; stat++)
				{
					drawStringWrapped((new StringBuffer()).append(BitReader.getString(HudTables.badgeColors[stat])).append(":").toString(), 1, 150, y, 24, false);
					int value = stats[stat];
	
					if(stat == 0)
					{
						int labelId = boardReset ? 18 : 19;
						// When boardReset is false, stat 0 is scaled by 153/250: a value of 250
						// shows as 153 with label 19; when it is true the raw value is shown with
						// label 18.
						int showMPH = boardReset ? value : (value * 153) / 250;
						drawStringWrapped((new StringBuffer()).append(showMPH).append(" ").append(BitReader.getString(labelId)).toString(), 1, 160, y, 20, false);
					} else if(stat == 2)
					{
						// Stat 2 is stored in tenths: 37 is shown as "3.7".
						int whole = value / 10;
						int decimal = value % 10;
						drawStringWrapped((new StringBuffer()).append(whole).append(".").append(decimal).append(" ").append(BitReader.getString(stat + 19)).toString(), 1, 160, y, 20, false);
					} else
					{
						drawStringWrapped((new StringBuffer()).append(value).append(" ").append(BitReader.getString(stat + 19)).toString(), 1, 160, y, 20, false);
					}
	
					y += 15;
				}
	
			}
			sprites[48].drawFrame(renderer, unitTable[menuSelection[menuIndex]][4], 38, 58, 0);
			// Centres a row of 7-pixel dots on a 10-pixel pitch: with 8 units the row is 77 wide
			// and starts at x 81.
			int x = ((240 - (1 * unitCount * 10 - 3)) >> 1);
			for(int idx = 0; idx < unitCount; idx++)
			{
				int colorHex = 0x4f8394;
				int dotX = x;
				int dotY = 121;
				int dotSize = 7;
				// The current unit (config[0]) is checked first, so it stays yellow even when it
				// is also the one being browsed.
				if(idx == config[0])
				{
					colorHex = 0xffff00;
					dotX--;
					dotY--;
					dotSize += 2;
				} else if(idx == unit)
				{
					colorHex = 0x54d7ff;
					dotX--;
					dotY--;
					dotSize += 2;
				} else if(unitStates[idx] == 0)
				{
					colorHex = 0x626566;
				}
				ScaledGraphics.setColor(colorHex);
				ScaledGraphics.fillRect(dotX, dotY, dotSize, dotSize);
				x += 10;
			}
	
			dirty2[menuIndex] = false;
			beginOffscreenDraw();
		}
		dirty2[menuIndex + 1] = false;
		drawBackBuffer();
		drawArrowButton(false, 42, 122, !paused);
		drawArrowButton(true, 198, 122, !paused);
		unit = menuSelection[menuIndex];
		int spriteIdx = unitTable[unit][2];
		int variant = itemLists[unit].length;
		if(unitStates[unit] != 0)
		{variant = menuSelection[menuIndex + 1];}

		sprites[spriteIdx].palette = variant;
		sprites[spriteIdx].drawFrame(renderer, 0, 120, 245, 0);

		buttons[2].palette = 1;
		String description = wrapText(BitReader.getDescription(unitTable[menuSelection[menuIndex]][3]), 2, 240);
		measureString(description, 2, 120, 145, 17);
		if(slideOffset < 0)
		{
			slideOffset += 4;
			if(slideOffset > 0)
				slideOffset = 0;
		} else
		if(slideOffset > 0)
		{
			slideOffset -= 4;
			if(slideOffset < 0)
				slideOffset = 0;
		}
		slideOffset = 0;
		if(slideOffset == 0)
		{
			if(unitStates[menuSelection[menuIndex]] == 0)
			{
				buttons[2].palette = 1;
				String s2 = BitReader.getString(238);
				drawStringAt(s2, 2, 120, 226, 17);
			} else
			if(unitStates[menuSelection[menuIndex]] == 1)
			{
				// The purchase prompt blinks, visible for 10 of every 15 frames.
				if(frameCounter % 15 < 10)
				{
					buttons[1].palette = 1;
					drawTextAt(0x14c, 1, 120, 226, 17);
				}
				buttons[2].palette = 2;
				drawStringAt((new StringBuffer()).append(unitTable[menuSelection[menuIndex]][7]).append(" $").toString(), 2, 120, 170, 17);
			} else
			{
				int y = 160;
	
				for(int idx = 0; idx < itemLists[menuSelection[menuIndex]].length; idx++)
				{
					if(idx == menuSelection[menuIndex + 1]) {
						ScaledGraphics.setColor(0x54d7ff);
						ScaledGraphics.fillRect(198, y - 2, 12, 12);
					}
					ScaledGraphics.setColor(itemLists[menuSelection[menuIndex]][idx]);
					ScaledGraphics.fillRect(200, y, 8, 8);
					y += 12;
				}
	
			}
		}
		
		// Purchase dialog. With too little score the message switches to string 11 in font 1.
		// Choice 1 marks the unit owned, moves cost from totalScore into bonusCount, saves and
		// forces a redraw; any exception in that block is ignored.
		if(paused) {
			busyFlag = true;
			int selected = menuSelection[menuIndex];
			int cost = unitTable[selected][7];
			String msg = BitReader.getString(6);
			int font = 0;
			if(totalScore < cost) {
				msg = wrapText(BitReader.getString(11), 1, 180);
				font = 1;
			}
			int choice = drawTextBox(msg, font, 80, 180, 80);
			if(choice == 1)
				try {
					unitStates[selected] = 2;
					totalScore -= cost;
					bonusCount += cost;
					saveGame();
					forceRedraw = true;
				} catch(Exception exception) { }
			if(totalScore >= cost) {
				buttons[1].palette = 3;
				drawStringWrapped(formatMoney(cost), 1, 120, 105, 17, false);
			}
		} else {
			busyFlag = false;
			
			// Confirming a unit that can be bought opens the dialog; confirming an owned unit
			// makes it current, stores its variant and saves before moving on. Locked units ignore
			// a confirm.
			if(handleOptionInput(menuIndex, unitTable.length, 13, 14, true) && unitStates[menuSelection[menuIndex]] != 0)
			{
				if(unitStates[menuSelection[menuIndex]] == 1)
				{
					paused = true;
					frameCounter2 = 1;
				} else
				{
					config[ 0 ] = (byte)menuSelection[ menuIndex ];
					cellFlags[menuSelection[ menuIndex ]][0] = (byte) menuSelection[ menuIndex + 1 ];
					saveGame();
					
					gotoNextNode(0);
				}
			} else 
			if(slideOffset == 0 && unitStates[menuSelection[menuIndex]] == 2 && handleOptionInput(menuIndex + 1, itemLists[menuSelection[menuIndex]].length, 11, 12, true)) 
			{
				cellFlags[menuSelection[menuIndex]][0] = (byte) menuSelection[menuIndex + 1];
				saveGame();
			}
			// A new unit selection resets the variant to that unit's saved one.
			if(dirty2[menuIndex])
			{
				slideOffset = 116;
				menuSelection[menuIndex + 1] = cellFlags[menuSelection[menuIndex]][0];
			}
			// unit still holds the selection from before this frame's input, so its frames are
			// freed; the new unit's sprite is loaded by the redraw on the next frame, and a
			// variant change reloads it here.
			if(dirty2[menuIndex] || dirty2[menuIndex + 1])
			{
				clearSpriteFrames(unit);
				if(dirty2[menuIndex + 1])
					ensureSpriteLoaded(unit, menuSelection[menuIndex + 1]);
			}
			if(keyStates[19] < 0)
			{
				clearSpriteFrames(unit);
				if(!BitReader.isPlaying(0))
					BitReader.play(8, 0, 1);
				popMenuStack();
			}
		}
	}
	
	/**
	 * Stage picker. On entry the selection is config[1] when arriving from state 26 and 0
	 * otherwise, and dirty2[menuIndex] is set so the stage animation restarts.
	 */
	private static void drawStageIntro() throws Exception
	{
		if(initPending || dirty2[menuIndex + 1])
		{
			if(initPending)
			{
				dirty2[menuIndex] = true;
				if(previousState == 26)
				{
					menuSelection[menuIndex] = config[1];
				} else
				{
					menuSelection[menuIndex] = 0;
				}
			}

			endOffscreenDraw();
			drawDialog(renderer, (BitReader.getString(177)), 5, 11, 145, BitReader.getString(2), bankData[menuSelection[menuIndex]][0] == 0 ? null : BitReader.getString(1),
					true, true);
			sprites[33].drawFrame(renderer, 7, 120, 40, 0);
			
			buttons[2].palette = 1;
			drawTextAt(eventInfo[menuSelection[menuIndex]][1], 2, 120, 147, 17);
			sprites[34].drawFrame(renderer, eventInfo[menuSelection[menuIndex]][4], 55, 176, 0);
	
			buttons[1].palette = 0;
			drawStringAt((BitReader.getString(209)), 1, 90, 205, 24);
			buttons[1].palette = 2;
			drawTextAt(eventInfo[menuSelection[menuIndex]][3], 1, 90, 221, 24);
	
			// Locked stages (slot 0 state 0) are greyed, and the requirement text comes from
			// findStageTier of the stage's first requirement.
			buttonLayers[menuSelection[menuIndex]].palette = (bankData[menuSelection[menuIndex]][0] == 0 ? 1 : 0);
			buttonLayers[menuSelection[menuIndex]].drawIcon(renderer, 0, 102, 175, 0);
			if(bankData[menuSelection[menuIndex]][0] == 0)
			{
				ScaledGraphics.setColor(0);
				ScaledGraphics.fillRect(209, 224, sprites[33].frameWidth(20) + 6, sprites[33].frameHeight(20) + 2);
				sprites[33].drawFrame(renderer, 20, 212, 225, 0);
	
				buttons[0].palette = buttons[1].palette = 0;
				drawStringWrapped(BitReader.getString(268) + findStageTier(stageRequirements[menuSelection[menuIndex]][0]), 1, 120, 245, 17, false);
			}
			beginOffscreenDraw();
			dirty2[menuIndex + 1] = false;
		}
		if(dirty2[menuIndex])
			animationStep = 0;
		dirty2[menuIndex] = false;
		drawBackBuffer();
	
		drawArrowButton(false, 42, 147, true);
		drawArrowButton(true, 198, 147, true);
		// Map markers for the other stages: an animated marker if any slot is 1, a static frame if
		// only slot 0 is nonzero, otherwise nothing.
		for(int stage = 0; stage < eventCount; stage++)
		{
			if(stage == menuSelection[menuIndex])
				continue;
			int x = 120 + sprites[33].partX(7, stage);
			int y = 40 + sprites[33].partY(7, stage);
			boolean hasOpenSlot = false;
			for(int slot = 0; slot < bankData[stage].length; slot++)
				if(bankData[stage][slot] == 1)
				{
					hasOpenSlot = true;
					break;
				}
	
			if(hasOpenSlot)
			{
				int frames = sprites[33].animationLength(1);
	
				sprites[33].drawAnimationFrame(renderer, 1, frameCount % frames, x, y, 0);
			} else
			{
				if(bankData[stage][0] != 0)
					sprites[33].drawFrame(renderer, 33, x, y, 0);
			}
		}
		
		int anim = 0 + menuSelection[menuIndex];
		int frames = sprites[45].animationLength(anim);
		int palette = bankData[menuSelection[menuIndex]][0] == 0 ? 1 : 0;
		sprites[45].palette = palette;
		sprites[ 45 ].drawAnimationFrame(renderer, anim, animationStep, 120, 40, 0);
		// The selected stage's animation plays once and holds on its last frame. Input waits until
		// step 2, so a new selection can't be confirmed during its first frames.
		if(animationStep < frames - 1)
			animationStep++;
		if(animationStep >= 2)
		{
			if(handleOptionInput(menuIndex, eventInfo.length, 13, 14, true) && bankData[menuSelection[menuIndex]][0] != 0)
			{
				config[1] = (byte)menuSelection[menuIndex];
				gotoNextNode(0);
			}
			// Navigation keys mark the offscreen part dirty so the next frame redraws it for the
			// new stage, and ask for a garbage collection.
			if(keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0)
			{
				dirty2[menuIndex + 1] = true;
				java.lang.System.gc();
			}
		}
		// The prompt blinks, shown for 8 of every 16 frames.
		if(frameCounter % 16 < 8)
		{
			System.out.println("TOUCH THE SCREEN2222222");
			buttons[3].palette = 0;
			measureString(wrapText(BitReader.getString(333), 3, 220), 3, 120, 257, 17);
		}
		
		if(keyStates[19] < 0)
		{
			if(!BitReader.isPlaying(0))
				BitReader.play(8, 0, 1);
			popMenuStack();
		}
	}
		
	/**
	 * Main menu. Shows up to three rows of the chosen id set at a time, keeps the window scrolled
	 * to the selection, draws a blinking marker beside the input-mode row, and goes to the node
	 * matching the confirmed row.
	 */
	private static void drawScrollingMenu() throws Exception
	{
		// entering the whole key sequence toggles cheat mode
		if(keyStates[keyCodes[cheatKeyIndex]] < 0)
			cheatKeyIndex++;
		else
		if(hasNegativeCounter())
			cheatKeyIndex = 0;
		// A press that isn't the expected next key resets progress when hasNegativeCounter() is
		// true. Completing the sequence resets the index, so entering it again toggles the mode
		// back.
		if(cheatKeyIndex == keyCodes.length)
		{
			cheatKeyIndex = 0;
			cheatEnabled = !cheatEnabled;
		}
		if(cheatEnabled && keyStates[4] < 0)
		{
			// Key 4 in cheat mode sets the score and derives cheatCost from it through
			// findThresholdIndex.
			totalScore = 99999999;
			cheatCost = findThresholdIndex(totalScore);
			needsRedraw = true;
			fillDefaultFlags();
		}

		int aids2[] = null;
		if(extendedMenu && InputState.isEnabled())
			aids2 = idSetB;
		else
		if(InputState.isEnabled())
			aids2 = idSetC;
		else
			aids2 = idSetA;
		if(initPending)
		{
			bonusMode = false;
			scrollOffset = 0;
			// At most three rows are visible: the seven-entry set shows rows 0 to 2 first.
			visibleCount = aids2.length > 3 ? 3 : aids2.length;
			int menuId = 0;
			if(extendedMenu && InputState.isEnabled())
				menuId = 25;
			else
			if(InputState.isEnabled())
				menuId = 24;
			enterMenu(menuId);

			currentPage = 0;
			endOffscreenDraw();
			setClip(0, 0, 240, 320);
			drawTitleScreen();
			beginOffscreenDraw();
			buttons[2].palette = 1;
			drawTextAt(0xa4, 2, 120, 87, 3);

			dirty2[menuIndex] = false;
		}
		
		setClip(0, 0, 240, 320);
		drawBackBuffer();
		if(lastScrollOffset != scrollOffset)
		{
			// On a scroll change, the ten touch ids gameState*1000+n used by drawSlider are
			// registered again with zero size before the visible rows register their own.
			for(int n = 0; n < 10; n++)
				TouchRegions.addRegion(0, 0, 0, 0, gameState * 1000 + n);
	
		}
		lastScrollOffset = scrollOffset;
		for(int idx = scrollOffset; idx < scrollOffset + visibleCount; idx++)
		{
			// Rows are 50 pixels apart from y 123, numbered relative to scrollOffset.
			int selectionY = 123 + (idx - scrollOffset) * 50;
			buttons[2].palette = 1;
			if(aids2[idx] == 0xab || aids2[idx] == 0xad || aids2[idx] == 0xae || aids2[idx] == 0xac)
				buttons[2].palette = 0;
			if(idx == menuSelection[0])
				buttons[2].palette = 1;
			drawSlider(selectionY, 50, idx == menuSelection[0], gameState * 1000 + idx);
			// These ids are rewritten to match InputState.getMode(); aids2 refers to the shared
			// static array, so the change lasts across frames and screens.
			if(aids2[idx] == 0xab || aids2[idx] == 0xad || aids2[idx] == 0xae)
			{
				if(InputState.getMode() == 2)
					aids2[idx] = 0xad;
				if(InputState.getMode() == 0)
					aids2[idx] = 0xab;
				if(InputState.getMode() == 1)
					aids2[idx] = 0xae;
			}
			drawTextWrapped(aids2[idx], 2, 120, selectionY, 3, false);
			if(aids2[idx] == 0xab || aids2[idx] == 0xad || aids2[idx] == 0xae)
			{
				markerX = 215;
				markerY = selectionY - 4;
			}
		}

		

		try {
		// If loading fails, the exception is ignored and cheatImage keeps its previous value.
		cheatImage = Image.createImage("/neA.png");
		}catch(Exception e) {}
		if(frameCounter % 10 < 5 && InputState.isEnabled())
		{
			int menuIdx;
			
			for(menuIdx = 0; menuIdx < aids2.length; menuIdx++)
				if(0xab == aids2[menuIdx] || 0xad == aids2[menuIdx] || 0xae == aids2[menuIdx])
					break;
			// The marker is drawn only when the input-mode row is in the visible window and a
			// marker position has been set.
			if(scrollOffset <= menuIdx && menuIdx < scrollOffset + visibleCount && markerX != 0)
				InputState.drawImage(graphics, cheatImage, markerX, markerY, 0);
		}

		drawTimerIcon();
	
		if(handleOptionInput(0, aids2.length, 11, 12, true))
			gotoNextNode(menuSelection[0]);
		int arrowTexts = 0;
		if(scrollOffset > 0)
		{
			TouchRegions.addRegion(106, 63, 28, 28, 100);
			sprites[ 47 ].drawFrame(renderer, 6, 114, 72, 2);
		}
		if(scrollOffset + visibleCount < aids2.length)
		{
			TouchRegions.addRegion(106, 256, 28, 28, 101);
			sprites[ 47 ].drawFrame(renderer, 6, 114, 275, 0);
		}
		// The window moves at most one row per frame: down when keys 12 or 9 leave the selection
		// below it, up when the selection sits above it.
		if(keyStates[11] >= 0 && keyStates[3] >= 0)
		{
			if((keyStates[12] < 0 || keyStates[9] < 0) && menuSelection[0] >= scrollOffset + visibleCount && scrollOffset + visibleCount < aids2.length)
				scrollOffset++;
		} else
		{
			if((menuSelection[0] < scrollOffset) && scrollOffset > 0)
				scrollOffset--;
			if(menuSelection[0] == aids2.length - 1)
				;
		}
		showPrompt(null, BitReader.getString(1));
		if(cheatEnabled)
		{
			buttons[2].palette = 0;
			drawStringAt("CHEAT MODE", 2, 60, 10, 18);
		}
	}
	
	/**
	 * Tier shop for the slot given by config[1] and config[2]. Tiers are drawn 64 pixels apart
	 * from x 24, and tiers above totalScore use palette 1.
	 */
	private static void drawShop() throws Exception
	{
		int page = config[1];
		int charIdx = config[2];
		if(initPending)
		{
			menuSelection[menuIndex] = 0;
			drawEventDetail(charIdx);
			sprites[33].drawFrame(renderer, 3, 120, 110, 2);
			ScaledGraphics.setColor(0);
			ScaledGraphics.fillRect(0, 110, 240, 120);
			ScaledGraphics.setColor(0x183038);
			ScaledGraphics.fillTriangle(0, 110, 0, 230, 240, 230);
			sprites[33].drawFrame(renderer, 3, 120, 230, 0);
			sprites[33].drawFrame(renderer, 22, 120, 120, 0);
			int i = 24;
			for(int idx = 0; idx < GameTables.scoreThresholds.length; idx++)
			{
				sprites[46].palette = (totalScore < GameTables.scoreThresholds[idx] ? 1 : 0);
				sprites[46].drawFrame(renderer, idx, i, 143, 0);
				i += 64;
			}
			sprites[33].drawFrame(renderer, 0, 25, 227, 0);
			showPrompt(BitReader.getString(2), BitReader.getString(1));
			beginOffscreenDraw();
			dirty2[menuIndex] = false;
		}
		drawBackBuffer();
		buttons[1].palette = 1;
		buttons[0].palette = 1;
		drawStringAt(formatMoney(GameTables.scoreThresholds[menuSelection[menuIndex]]), 1, 120, 232, 17);
		sprites[33].drawFrame(renderer, 23, 64 * menuSelection[menuIndex] + 24, 120, 0);
		drawArrowButton(false, 42, 232, true);
		drawArrowButton(true, 198, 232, true);
		// Confirming records the tier in config[3], deducts pendingCost (not the tier's
		// threshold), and turns a slot state of 1 into 2.
		if(handleOptionInput(0, GameTables.scoreThresholds.length, 13, 14, true))
		{
			config[3] = (byte)menuSelection[menuIndex];
			totalScore -= pendingCost;
			if(bankData[page][charIdx] == 1)
				bankData[page][charIdx] = 2;
			gotoNextNode(0);
		}
		// Stepping left or right only happens when the score exceeds the current tier's threshold.
		// It then searches, with wrap, for the next tier the score covers. With four tiers and
		// selection 0, left tries 3, 2 and 1, right tries 1, 2 and 3, and the search stops back at
		// 0 if none fits.
		if((keyStates[13] < 0 || keyStates[5] < 0) && totalScore > GameTables.scoreThresholds[menuSelection[menuIndex]])
		{
			int next;
			int current;
			for(current = menuSelection[menuIndex]; (next = (current + GameTables.scoreThresholds.length) - 1) % GameTables.scoreThresholds.length != menuSelection[menuIndex]; current = next)
				if(totalScore >= GameTables.scoreThresholds[next % GameTables.scoreThresholds.length])
				{
					menuSelection[menuIndex] = next % GameTables.scoreThresholds.length;
					dirty2[menuIndex] = true;
					break;
				}
		} else
		if((keyStates[14] < 0 || keyStates[7] < 0) && totalScore > GameTables.scoreThresholds[menuSelection[menuIndex]])
		{
			int next;
			int current;
			for(current = menuSelection[menuIndex]; (next = (current + 1) % GameTables.scoreThresholds.length) != menuSelection[menuIndex]; current = next)
				if(totalScore >= GameTables.scoreThresholds[next])
				{
					menuSelection[menuIndex] = next;
					dirty2[menuIndex] = true;
					break;
				}
		}
		if(keyStates[19] < 0)
		{
			if(!BitReader.isPlaying(0))
				BitReader.play(8, 0, 1);
			popMenuStack();
		}
	}
}
