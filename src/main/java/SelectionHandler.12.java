/*
 * Draws and steps the career screens of a MIDP GameCanvas game: an event detail page with a
 * spinning track outline, a money tally after a race, an experience bar with a level-up display,
 * and a paged list of unlocked content. All state is static and shared across these screens.
 * forceRedraw or a dirty flag makes a screen paint its static layer between beginOffscreenDraw and
 * endOffscreenDraw, and each frame drawBackBuffer copies that layer before the animated parts are
 * drawn on top. A negative keyStates entry is treated as a press. The tally leads to state 36 when
 * points were gained, otherwise to state 37. The progress screen also leads to state 37, and the
 * unlock list ends in openMainMenu.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas
implements Runnable
{
	/**
	 * Ascending thresholds, 31 entries: steps of 20000 up to 300000, then steps of 50000 up to
	 * 1000000.
	 */
	static final int[] scoreThresholds =
	{
		0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000
		, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000
		, 800000, 850000, 900000, 950000, 1000000
	};
	static final int[][] itemData;
	static final int[][] eventInfo;
	static final int[][] stageTable2;
	static final int[][] gridTable;
	static final int[] valueTable;
	static int auxValue;
	static ScaledGraphics renderer;
	static byte[] keyStates;
	static byte[] dataBuffer;
	static boolean optionFlag;
	static int frameCounter;
	static long lastTickTime;
	static int gameState;
	static byte stateByte;
	static boolean pendingFlag;
	static boolean readyFlag;
	static boolean forceRedraw;
	static int frameDelta;
	static Button[] buttonLayers;
	static int auxCounter;
	static int[] menuSelection;
	static boolean showTrackPreview;
	static boolean secondaryFlag;
	static boolean[] pageDirty;
	static int screenIndex;
	static byte[] config;
	static int gameMode;
	static boolean showRaceResult;
	static boolean menuFlag;
	static int[] rewardValues;
	static int auxIndex;
	static int auxOffset;
	static boolean bonusMode;
	static int[] kitNameIds;
	static int[] kitIconFrames;
	static int[][] itemNames;
	static byte[][][] trackShapes;
	static int[][][] eventSlots;
	static int playerLevel;
	static byte[][] bestStars;
	static int[][] bestScores;
	static boolean progressDirty;
	static boolean levelUpAvailable;
	static long countdownMillis;
	static int bestScore;
	static Button[] sprites;
	static Button[] buttons;
	static int finishPosition;
	static int frameCount;
	/**
	 * Indexed with level - 1 and level, with level capped at 29, so it needs at least 30 entries
	 * and playerLevel must be at least 1.
	 */
	static final int[] levelThresholds;
	static final int[][] eventRequirements;
	/**
	 * A value of 0 marks a locked slot, which shows the lock frame, text 238 and its requirement.
	 * A value of 1 adds a blinking marker.
	 */
	static byte[][] eventStatus;
	static int[][] unlockLists;
	static int unlockPage;
	static int unlockScroll;
	static int experience;
	static int pointsGained;
	static int levelProgress;
	static int progressBarWidth;
	static boolean barAnimating;
	static int scrollOffset;
	/**
	 * Each row holds the amount shown so far in [0] and its target in [1], and advanceCounter
	 * moves [0] toward [1].
	 */
	static int[][] moneyRows;
	static boolean tallyDone;
	/**
	 * Bit r (0 to 9) means row r's label still has to be baked into the offscreen buffer. Bit r +
	 * 16 means row r's amount is still counting and is drawn directly every frame.
	 */
	static int rowDirtyMask;
	public static boolean scrollUpPressed;
	public static boolean scrollDownPressed;

	/**
	 * The static frame and portrait are repainted only when forced or when pageDirty[screenIndex]
	 * is set. Slot icons, title, track preview and best result are drawn every frame.
	 */
	private static void drawEventDetail(int selected) throws Exception
	{
		byte currentPage = config[1];

		if (forceRedraw || pageDirty[screenIndex])
		{
			beginOffscreenDraw();

			drawDialog(renderer, BitReader.getText(179), 4, 11, 110, BitReader.getText(2), eventStatus[currentPage][selected] == 0 ? null : BitReader.getText(1), true, true);

			sprites[33].drawFrame(renderer, 8, 120, 45, 0);

			// A negative config[4] falls back to entry 1 so stageRewards is never indexed with a
			// negative value.
			int level = config[4]  < 0 ? 1 : config[4] ;
			int portrait = GameTables.stageRewards[level][1];

			sprites[portrait].palette = 0;

			// The clip height of 280 keeps the portrait, drawn at y 272, out of the bottom 40
			// pixels. The full 320-pixel clip is restored afterwards.
			setClip(0, 0, 240, 280);
			sprites[portrait].drawFrame(renderer, 0, 0, 272, 0);
			setClip(0, 0, 240, 320);

			pageDirty[screenIndex] = false;

			endOffscreenDraw();
		}

		// In state 33 the per-frame layer also goes into the offscreen buffer, and the branch
		// below skips the preview and best result.
		if (gameState == 33)
		{
			beginOffscreenDraw();
		}
		else
		{
			drawBackBuffer();
		}

		// Slots are stacked 48 pixels apart from y 24.
		int y = 24;
		for (int k = 0; k < eventSlots[currentPage].length; k++)
		{
			int eventType = eventSlots[currentPage][k][0];
			if (eventStatus[currentPage][k] == 0)
			{
				sprites[33].drawFrame(renderer, 10, y, 45, 0);
			}
			else
			{

				int iconFrame = itemData[eventType][1];

				sprites[49].palette = selected == k ? 0 : 1;
				sprites[49].drawFrame(renderer, iconFrame, y, 45, 0);
			}

			if (selected == k)
			{
				sprites[33].drawFrame(renderer, 9, y, 45, 0);
			}

			// Shows the marker on 5 of every 10 frames.
			if (eventStatus[currentPage][k] == 1 && frameCounter % 10 < 5)
			{

				sprites[33].drawFrame(renderer, 24, y + 0, 85, 0);
			}

			y += 48;
		}

		int selectedType = eventSlots[currentPage][selected][0];
		// A locked slot shows text 238 instead of the event name.
		int titleId = eventStatus[currentPage][selected] == 0 ? 238 : itemData[selectedType][0];

		buttons[2].palette = 1;
		drawTextAt(titleId, 2, 120, 112, 17);
		if (eventStatus[currentPage][selected] != 0 && gameState != 33)
		{

			if (showTrackPreview)
			{
				// spinning outline of the track, projected with a simple perspective
				int prevX = 0;
				int prevY = 0;
				byte[] shape = trackShapes[config[1]][menuSelection[screenIndex]];
				for (int step = 0; step <= 32; step++)
				{
					// Addition binds before the shift, so each step adds 64 units of the
					// 2048-entry sine table. Thirty-two steps make a full turn, and the outline
					// turns by 64 units every 128 ms of lastTickTime.
					int angle = (int)(lastTickTime >> 7) + step << 6;
					// Step 32 wraps to point 0, which closes the loop.
					int point = step & 0x1f;
					// The low five bits give a radius of 0 to 31 in 12-bit fixed point, divided by
					// 12. For example, 12 becomes 4096, or 1.0.
					int radius = ((shape[point] & 0x1f) << 12) / 12;
					// The signed high bits, minus one, are scaled to fixed point and divided by 8.
					int height = (shape[point] >> 5) - 1 << 12 >> 3;
					int px = radius * BitReader.sineTable[angle & 0x7ff] >> 12;
					// Indexing at 512 minus the angle gives the cosine, a quarter turn being 512
					// entries.
					int pz = radius * BitReader.sineTable[512 - angle & 0x7ff] >> 12;
					int py = height + (pz >> 2);
					// Perspective factor is 2^26 / (pz + 32768), which is 2048 at pz 0. pz stays
					// within about ±10581, so the divisor stays positive.
					int scale = 67108864 / (pz + 32768);
					// Centred on (155, 180). At pz 0, px 4096 gives 2048 * 4096 * 32 >> 24 = 16
					// pixels.
					int screenX = 155 + (scale * px * 32 >> 12 >> 12);
					int screenY = 180 - (scale * py * 32 >> 12 >> 12);
					if (step > 0)
					{
						// Brightness runs from 2048 to 4096 of 4096 and grows with scale. At pz 0,
						// scale 2048 gives 2048 + 1024 = 3072, which is 75 %.
						int brightness = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) * 2048 >> 12);
						ScaledGraphics.setColor((251 * brightness >> 12 << 16) + (210 * brightness >> 12 << 8) + (45 * brightness >> 12));
						// Three lines offset by one pixel make the outline thicker.
						ScaledGraphics.drawLine(prevX, prevY, screenX, screenY);
						ScaledGraphics.drawLine(prevX, prevY + 1, screenX, screenY + 1);
						ScaledGraphics.drawLine(prevX + 1, prevY, screenX + 1, screenY);
					}
					prevX = screenX;
					prevY = screenY;
				}

			}

			buttons[1].palette = 0;
			drawStringWrapped(new StringBuffer().append(eventSlots[currentPage][selected][3]).append(BitReader.getText(235)).toString(), 1, 160, 210, 17, false);
			if (bestScores[currentPage][selected] != -1)
			{
				buttons[1].palette = 2;
				drawStringAt(BitReader.getText(236), 1, 160, 225, 17);
				buttons[1].palette = 0;

				String s = null;
				// The best result is formatted by event type. Type 0 shows a star text, 277 plus
				// the stars. Types 2 to 5 show a time with mode 11, so 83450 ms reads "01:23.45".
				// Type 1 shows the raw score followed by text 280.
				if (eventSlots[currentPage][selected][0] == 0)
				{
					s = BitReader.getText(277 + bestStars[currentPage][selected]);
				}
				else if (eventSlots[currentPage][selected][0] == 4 || eventSlots[currentPage][selected][0] == 3 || eventSlots[currentPage][selected][0] == 2 || eventSlots[currentPage][selected][0] == 5)
				{

					s = formatTime(bestScores[currentPage][selected], 11);
				}
				else if (eventSlots[currentPage][selected][0] == 1)
				{
					s = new StringBuffer().append("").append(bestScores[currentPage][selected]).append(" ").append(BitReader.getText(280)).toString();
				}

				if (s != null)
				{
					drawStringWrapped(s, 1, 160, 240, 17, false);
				}
			}
		}
		else
		{

			// For a locked slot, text 268 is followed by the tier returned by findStageTier for
			// the slot's requirement.
			String s1 = new StringBuffer().append(BitReader.getText(268)).append(findStageTier(eventRequirements[currentPage][selected])).toString();
			buttons[0].palette = 0;
			buttons[1].palette = 0;

			drawTextBlock(wrapText(s1, 1, 120), 1, 160, 160, 17);
		}

		buttons[2].palette = 1;
		drawTextAt(eventInfo[currentPage][1], 2, 160, 140, 17);

		if (bestStars[currentPage][selected] != -1)
		{
			int frames = sprites[50].getFrameCount(0);
			// The cycle adds 20 idle frames held on frame 0. For example, 10 frames give a
			// 30-frame loop.
			int animFrame = frameCount % (frames + 20);
			if (animFrame >= frames)
			{
				animFrame = 0;
			}

			sprites[50].palette = bestStars[currentPage][selected];
			sprites[50].drawAnimFrame(renderer, 0, animFrame, 220, 272, 0);
		}
	}

	/**
	 * Builds a time string from l, given in milliseconds. Mode bit 1 adds two-digit minutes. Bit 2
	 * adds seconds, which are the remainder after minutes when bit 1 is set and total seconds
	 * otherwise. Only one of bits 4, 8 and 16 applies, in that order, adding milliseconds,
	 * hundredths or tenths after a dot. Without bit 2, such a bit replaces the whole string with
	 * the total count in that unit. Mode 0 gives the raw number.
	 */
	private static String formatTime(long l, int mode)
	{

		int minutes = (int)(l / 60000L);
		int secsExcess = (int)(l % 60000L / 1000L);
		int totalSeconds = (int)(l / 1000L);
		int totalHundredths = (int)(l) / 10;
		int totalTenths = (int)(l) / 100;
		int millis = (int)(l % 1000L);
		int hundredths = (int)(l % 1000L) / 10;
		int tenths = (int)(l % 1000L) / 100;

		String s = "";

		if (mode == 0)
		{
			s += l;
		}

		if ((mode & 0x1) != 0)
		{
			s += minutes < 10 ? "0" : "";
			s += minutes;
		}

		if ((mode & 0x2) != 0)
		{
			if ((mode & 0x1) != 0)
			{
				s += ":" + (secsExcess < 10 ? "0" : "");
				s += secsExcess;
			}
			else
			{
				s += "" + totalSeconds;
			}
		}

		if ((mode & 0x4) != 0)
		{
			if ((mode & 0x2) == 0)
			{
				s = "" + l;
			}
			else
			{
				s += "." +
				(
					millis < 10 ? "00"
					: millis < 100 ? "0"
					: ""
				);
				s += millis ;
			}
		}
		else if ((mode & 0x8) != 0)
		{
			if ((mode & 0x2) != 0)
			{
				s += "." + (hundredths < 10 ? "0" : "");
				s += hundredths ;
			}
			else
			{
				s = "" + totalHundredths;
			}
		}
		else if ((mode & 0x10) != 0)
		{
			if ((mode & 0x2) != 0)
			{
				s += "." + tenths;
			}
			else
			{
				s = "" + totalTenths;
			}
		}

		return s;
	}

	private static String formatMoney(int amount)
	{

		// Builds the sign separately and groups the absolute value.
		String sign = amount < 0 ? "-" : "";

		int absValue = Math.abs(amount);

		// digits are grouped by three, separated with spaces
		String digits = "";
		int rest = absValue;
		int groupCount = 0;
		while (rest >= 10)
		{
			int digit = rest % 10;
			// A space goes after the digit that follows each third digit from the right.
			digits = digit + (groupCount % 3 == 0 && rest != absValue ? " " : "") + digits;
			rest = rest / 10;
			groupCount++;
		}

		// For example, -1234567 gives "-1 234 567 $" and 0 gives "0 $".
		return sign
			 + rest
			 + (groupCount % 3 == 0 && rest != absValue ? " " : "")
			 + digits
			 + " $";
	}

	/**
	 * Counts the race earnings up row by row beneath a header baked into the offscreen buffer. A
	 * confirm press ends the counting early, or leaves the screen once counting is done.
	 */
	private static void drawRankings() throws Exception
	{
		if (forceRedraw)
		{
			// Setting every bit forces each label to be baked once and each amount to count.
			rowDirtyMask = -1;
			tallyDone = false;
			countdownMillis = 0L;
			moneyRows[0][0] = 0;
			for (int i = 1; i <= 8; i++)
			{
				moneyRows[i][0] = 0;
				// Rows 1 to 8 take their targets from rewardValues through gridTable[i][2].
				moneyRows[i][1] = rewardValues[gridTable[i][2]];
			}

			beginOffscreenDraw();

			drawDialog(renderer, BitReader.getText(186), 15, 11, 97, null, BitReader.getText(0), false, false);

			int titleId = 276;
			int titleY = 45;
			// The title is text 275 after a race and text 276 otherwise. Game modes 1, 4 and 5
			// show no finish-position label.
			if (showRaceResult)
			{
				titleId = 275;

				if (gameMode == 4 || gameMode == 5 || gameMode == 1)
				{
				}
				else
				{
					int position = finishPosition;
					buttons[3].getFrameWidth(136 + position);
					buttons[3].palette =(position == 1 || position == 2) ? 0 : 1;
					drawTextAt(316 + position, 3, 120, 77, 17);
					titleY = 50;
				}
			}

			buttons[2].palette = 0;
			drawStringAt(BitReader.getText(titleId), 2, 120, titleY, 17);

			endOffscreenDraw();
		}

		drawBackBuffer();

		buttons[1].palette = 0;
		buttons[2].palette = 2;
		for (int row = 0; row < 10; row++)
		{
			// Row 9 is shown only in game mode 5 after a race.
			if (row != 9 || gameMode == 5 && showRaceResult)
			{
				if ((rowDirtyMask & 1 << row) != 0)
				{
					beginOffscreenDraw();
					drawTextWrapped(320 + row, 1, 20, 110 + row * 16, 20, false);
					endOffscreenDraw();
					rowDirtyMask &= ~(1 << row);
				}

				if ((rowDirtyMask & 1 << row + 16) != 0)
				{
					drawStringAt(formatMoney(moneyRows[0 + row][0]), 2, 220, 110 + row * 16, 24);
				}

				// rows count up one after another; stop at the first one still counting
				if (!advanceCounter(moneyRows[0 + row],
									moneyRows[0 + row][1] / 20))
				{
					break;
				}

				// A finished amount is baked into the offscreen buffer and its bit cleared, so it
				// is no longer redrawn each frame.
				beginOffscreenDraw();

				drawStringAt(formatMoney(moneyRows[0 + row][0]), 2, 220, 110 + row * 16, 24);

				endOffscreenDraw();
				rowDirtyMask &= ~(1 << row + 16);
			}

			// The loop reaches index 9 only when no row broke off, including when row 9 itself is
			// skipped.
			if (row == 9)
			{
				tallyDone = true;
			}
		}

		if (tallyDone)
		{
			buttons[2].palette = 0;
			drawStringAt(BitReader.getText(242), 2, 20, 291, 20);
			drawStringAt(formatMoney(bestScore), 2, 220, 291, 24);
			if (frameCounter % 16 < 8)
			{
				System.out.println("TOUCH THE SCREEN111111111");
				buttons[3].palette = 0;
				drawTextBlock(wrapText(BitReader.getText(333), 3, 220), 3, 120, 273, 17);
			}
		}

		// Keys 15, 18 and 6 act as confirm. Before the tally is done, every row gets
		// advanceCounter with step 0 and the tally is marked done. After that, a press saves and
		// leaves the screen.
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
		{
			if (tallyDone)
			{
				saveGame();

				if (pointsGained > 0)
				{
					enterState(36);
				}
				else
				{
					enterState(37);
					unlockPage = 0;
					unlockScroll = 0;
				}

				return ;
			}

			for (int k1 = 0; k1 < 10; k1++)
			{
				advanceCounter(moneyRows[0 + k1], 0);
			}

			tallyDone = true;
		}
	}

	/**
	 * Animates the experience bar toward the player's progress within the current level, then
	 * shows the new level for up to 12288 ms before moving to state 37.
	 */
	private static void drawProgressScreen() throws Exception
	{
		// When config[4] is 2, text is shifted 35 pixels right and sprite 30 is drawn in the
		// static layer.
		int xOff = config[4] == 2 ? 35 : 0;

		if (forceRedraw || progressDirty)
		{
			progressDirty = false;
			beginOffscreenDraw();
			countdownMillis = 0L;
			scrollOffset = 0;
			barAnimating = true;

			drawDialog(renderer, BitReader.getText(186), 15, 11, 97, null, BitReader.getText(0), false, true);

			if (config[4] != 2)
			{
				int titleY = 45;
				if (gameMode == 4 || gameMode == 5 || gameMode == 5 || gameMode == 1)
				{
				}
				else
				{
					int position = finishPosition;
					buttons[3].getFrameWidth(136 + position);
					buttons[3].palette =(position == 1 || position == 2) ? 0 : 1;
					drawTextAt(316 + position, 3, 120, 77, 17);
					titleY = 50;
				}

				buttons[1].palette = 1;
				drawStringAt(BitReader.getText(275), 1, 120, titleY, 17);
			}
			else
			{

				buttons[1].palette = 1;
				drawTextBlock(wrapText(BitReader.getString(305), 1, 240), 1, 120, 60, 17);

				setClip(0, 0, 240, 280);
				sprites[30].palette = 0;
				sprites[30].drawFrame(renderer, 0, scrollOffset, 310, 0);
				setClip(0, 0, 240, 320);
			}

			buttons[1].palette = 0;
			drawTextAt(303, 1, 120 + xOff, 130, 17);

			// Points are drawn as digit glyphs, glyph 135 plus the digit.
			int hundreds = pointsGained / 100;
			int tens = pointsGained % 100 / 10;
			int ones = pointsGained % 10;

			int hundredsWidth = buttons[3].getFrameWidth(135 + hundreds);
			int tensWidth = buttons[3].getFrameWidth(135 + tens);
			int onesWidth = buttons[3].getFrameWidth(135 + ones);
			buttons[3].palette = 1;
			int startX;

			// digits are centred, the hundreds digit only when it is not zero
			if (hundreds > 0)
			{
				startX = (240 - (hundredsWidth + tensWidth + onesWidth + 12) >> 1) + xOff;
				buttons[3].drawFrame(renderer, 135 + hundreds, startX, 145, 0);
			}
			else
			{
				startX = (240 - (tensWidth + onesWidth + 6) >> 1) + xOff;
				// A width of -6 cancels the gap, so the tens digit starts at startX. For example,
				// 47 points are centred using only the tens and ones widths.
				hundredsWidth = -6;
			}

			int tensX = startX + hundredsWidth + 6;
			int onesX = tensX + tensWidth + 6;

			buttons[3].drawFrame(renderer, 135 + tens, tensX, 145, 0);
			buttons[3].drawFrame(renderer, 135 + ones, onesX, 145, 0);
			drawStringAt("+", 3, startX - 6, 150, 24);

			endOffscreenDraw();
		}

		drawBackBuffer();

		int level = (playerLevel < 30 ? playerLevel : 29);
		// The bar's pixel target within 240. For example, thresholds 1000 and 2000 with 1500
		// experience give 120.
		int barTarget = 240 * (experience - levelThresholds[(level - 1)]) / (levelThresholds[level] - levelThresholds[(level - 1)]);
		ScaledGraphics.setColor(7639706);
		ScaledGraphics.fillRect(0, 280, 240, 5);
		ScaledGraphics.setColor(0);
		ScaledGraphics.fillRect(1, 281, 238, 3);
		ScaledGraphics.setColor(6610664);
		ScaledGraphics.fillRect(1, 281, progressBarWidth - 2, 3);
		if (progressBarWidth < barTarget && barAnimating)
		{
			int frames = sprites[33].getFrameCount(0);
			sprites[33].drawAnimFrame(renderer, 0, frameCount % frames, progressBarWidth, 281, 0);
		}
		// Tick marks every 40 pixels split the bar into six parts.
		for (int mark = 1; mark < 6; mark++)
		{
			ScaledGraphics.setColor(7639706);
			ScaledGraphics.fillRect(mark * 40, 281, 1, 3);
		}

		buttons[0].palette = 0;
		int shownLevel = (playerLevel < 30 ? playerLevel : 29);
		int current = levelThresholds[(shownLevel - 1)] + levelProgress;
		int next = levelThresholds[shownLevel];
		drawStringAt(new StringBuffer().append(BitReader.getText(303)).append(": ").append(current).append("/").append(next).toString(), 0, 120 + xOff, 260, 17);

		if (barAnimating)
		{

			// Once advanceStageProgress returns true and a level-up is available, the animation
			// stops and the level display starts.
			if (advanceStageProgress() && levelUpAvailable)
			{
				barAnimating = false;
				countdownMillis = 12288L;
			}

		}
		else if (countdownMillis > 0L)
		{

			ScaledGraphics.setColor(0);
			ScaledGraphics.fillRect(0, 105, 240, 70);
			buttons[1].palette = 1;
			drawTextAt(304, 1, 120, 120, 17);
			// Two-digit levels sit either side of x 120, the tens ending at 118 and the ones
			// starting at 122. A single digit is centred.
			if (playerLevel >= 10)
			{
				int tensGlyph = 135 + playerLevel / 10;
				int tensX = 120 - buttons[3].getFrameWidth(tensGlyph) - 2;
				buttons[3].drawFrame(renderer, tensGlyph, tensX, 135, 0);
				int onesGlyph = 135 + playerLevel % 10;
				buttons[3].drawFrame(renderer, onesGlyph, 122, 135, 0);
			}
			else
			{
				int glyph = 135 + playerLevel;
				int glyphX = 240 - buttons[3].getFrameWidth(glyph) >> 1;
				buttons[3].drawFrame(renderer, glyph, glyphX, 135, 0);
			}

			countdownMillis -= frameDelta;
			// An exact zero becomes -1 so that the exit check below fires. An overshoot below zero
			// fires it too.
			if (countdownMillis == 0L)
			{
				countdownMillis = -1L;
			}
		}

		// A confirm press during the animation jumps to its end state. A press after it cuts the
		// level display short.
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
		{
			updateStageTier();

			advanceStageProgress();

			if (!barAnimating && (config[4] != 2 || scrollOffset >= -9))
			{
				if (countdownMillis > 0L)
				{
					countdownMillis = -1L;
				}
			}
			else
			{
				scrollOffset = -9;
				barAnimating = false;

				countdownMillis = levelUpAvailable ? 12288L : -1L;
			}
		}

		// A negative countdown leaves the screen after unlocking star rewards and saving, and
		// starts the unlock list at its first page.
		if (countdownMillis < 0L)
		{
			unlockStarRewards();

			saveGame();
			enterState(37);
			unlockPage = 0;
			unlockScroll = 0;
		}
	}

	private static void openMainMenu()
	throws Exception
	{
		// Refreshes BitReader when values[0] is below 7, enters state 16, and stops there in bonus
		// mode. Otherwise it opens menu 24 when InputState reports available, or menu 0, then
		// moves to node 1.
		if (BitReader.values[0] < 7)
		{
			BitReader.refresh();
		}

		enterState(16);

		if (bonusMode)
		{
			return ;
		}

		enterMenu(InputState.isAvailable() ? 24 : 0);

		gotoNextNode(1);
	}

	/**
	 * Shows five unlock pages, 0 to 4, with up to three entries at a time. Confirm or a touch
	 * release moves to the next page, and after page 4 the main menu opens.
	 */
	private static void drawUnlockList() throws Exception
	{
		if (unlockLists == null)
		{
			openMainMenu();
			return ;
		}
		// An empty page is skipped, one per frame, without drawing.
		if (unlockLists[unlockPage] == null)
		{
			if (unlockPage == 4)
			{
				openMainMenu();
				return ;
			}
			unlockPage++;
			unlockScroll = 0;
			return ;
		}

		drawDialog(renderer, BitReader.getText(259), 15, 11, 107, null, BitReader.getText(197), false, true);

		buttons[2].palette = 1;
		drawStringAt(BitReader.getText(269), 2, 120, 55, 17);
		drawTextBlock(wrapText(BitReader.getText(270 + unlockPage), 2, 240), 2, 120, 70, 17);

		String s = null;
		int textX = 0;
		int textY = 0;
		int anchor = 0;
		int spriteIndex = 0;
		int frame = 0;
		int imageX = 0;
		int imageY = 0;
		int row = 0;
		int count = 0;

		// entries are packed as (group << 16) | item; at most three are shown at a time
		for (int k = 0; k < unlockLists[unlockPage].length && unlockLists[unlockPage][k] != -1; k++)
		{
			if (k >= unlockScroll && k < unlockScroll + 3)
			{
				// For example, 0x00020005 unpacks to group 2 and item 5.
				int group = unlockLists[unlockPage][k] >> 16;
				int item = unlockLists[unlockPage][k] & 0xffff;

				if (unlockPage == 0)
				{
					s = BitReader.getText(eventInfo[item][1]);
					spriteIndex = item;
					frame = 0;
					textX = 120;
					textY = 145;
					anchor = 17;
					imageX = 240 - buttonLayers[spriteIndex].getModuleWidth(0) >> 1;
					imageY = 170;
				}
				else if (unlockPage == 1)
				{
					System.out.println("k_unlock_type_event");
					String s1 = BitReader.getText(eventInfo[group][1]);
					s = new StringBuffer().append(s1).append("\n").append(BitReader.getText(itemData[item][0])).toString();
					textX = 80;
					// Pages 1 and 3 stack their visible entries 40 pixels apart using row. The
					// other pages draw at fixed spots.
					textY = 145 + row * 40;
					anchor = 20;
					spriteIndex = 49;
					frame = itemData[item][1];
					imageX = 50;
					imageY = textY - 6;
				}
				else if (unlockPage == 2)
				{
					System.out.println("k_unlock_type_car");
					s = BitReader.getText(stageTable2[item][3]);
					textX = 120;
					textY = 145;
					anchor = 17;
					spriteIndex = stageTable2[item][2];
					frame = 0;
					imageX = 120;
					imageY = 240;
				}
				else if (unlockPage == 3)
				{
					System.out.println("k_unlock_type_tuning_kit");
					String s2 = BitReader.getText(kitNameIds[group]);
					s = new StringBuffer().append(s2).append("\n").append(BitReader.getText(itemNames[group][item])).append(" ").append(item).toString();
					textX = 80;
					textY = 145 + row * 40;
					anchor = 20;
					spriteIndex = 49;
					frame = kitIconFrames[group];
					imageX = 50;
					imageY = textY + 0;
				}
				else if (unlockPage == 4)
				{
					System.out.println("k_unlock_type_girl");
					s = BitReader.getText(GameTables.stageRewards[item][0]);
					textX = 120;
					textY = 122;
					anchor = 17;
					spriteIndex = GameTables.stageRewards[item][1];
					frame = 0;
					imageX = 240 - sprites[spriteIndex].getFrameWidth(0) >> 1;
					imageY = 260;
				}

				buttons[1].palette = 1;
				buttons[1].palette = 0;
				drawStringAt(s, 1, textX, textY, anchor);
				setClip(0, 0, 240, 320);

				if (unlockPage == 0)
				{
					buttonLayers[spriteIndex].palette = 0;
					buttonLayers[spriteIndex].drawModule(renderer, frame, imageX, imageY, 0);
				}
				else
				{
					setClip(0, 0, 240, 280);
					sprites[spriteIndex].drawFrame(renderer, frame, imageX, imageY, 0);
				}

				setClip(0, 0, 240, 320);

				row++;
			}
			// count totals all entries up to the -1 end marker and sets the limit for scrolling
			// down.
			count++;
		}

		if (unlockScroll > 0)
		{
			// Touch region 70 is added only when the list can scroll up, and region 71 below only
			// when it can scroll down. The public flags record whether the current touch index
			// matches each region.
			TouchRegions.addRegion(100, 100, 50, 40, 70);
			scrollUpPressed = TouchRegions.getCurrentIndex() == 70;
			drawMusicIcon(120, 115);
		}
		if (unlockScroll + 3 < count)
		{
			TouchRegions.addRegion(100, 245, 50, 40, 71);
			scrollDownPressed = TouchRegions.getCurrentIndex() == 71;
			drawSfxIcon(120, 265);
		}

		if (frameCounter % 16 < 8)
		{
			System.out.println("touch the screen congratulations..");
			buttons[3].palette = 0;
			drawTextBlock(wrapText(BitReader.getText(333), 3, 220), 3, 120, 253, 17);
		}

		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
		{
			System.out.println("next page............... ");
			if (unlockPage == 4)
			{
				openMainMenu();
			}
			else
			{
				unlockPage++;
				unlockScroll = 0;
			}
		}

		// While neither key 11 nor key 3 is pressed, key 12 or key 9 scrolls down one entry per
		// frame. Otherwise the list scrolls up.
		if (keyStates[11] >= 0 && keyStates[3] >= 0)
		{
			if ((keyStates[12] < 0 || keyStates[9] < 0) && unlockScroll + 3 < count)
			{
				unlockScroll++;
			}
		}
		else if (unlockScroll > 0)
		{
			unlockScroll--;
		}

		if (isReleasedInRect(0, 0, 240, 320))
		{
			System.out.println("next page.......pointer........ ");
			if (unlockPage == 4)
			{
				openMainMenu();
				return ;
			}
			unlockPage++;
			unlockScroll = 0;
		}
	}
}
