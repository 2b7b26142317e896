/*
 * Draws and drives the bet selection, round overview, results tally and level progress screens of
 * a canvas game, plus text helpers for times and money. All state lives in static fields that
 * these screens share. confirmPressed marks a screen's first frame and triggers a full redraw of
 * its static parts, while dirtyFlags and dirtyMask request smaller redraws. Keys are read from
 * flags entries, each tested with < 0. drawBetSelection draws drawRound's view as its upper half
 * and charges coins when a bet is chosen; drawResults counts statistics up and then moves to state
 * 36 or 37, and drawProgress fills the level bar and then moves to state 37.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	static final int[][] CELL_TYPES;
	static final int[][] BOARDS;
	static final int[][] POWERUPS;
	static boolean running;
	static int stateTimer;
	static Graphics graphics;
	/**
	 * Key state per key index; every handler here treats a negative entry as the key signal.
	 */
	static byte[] flags;
	static byte[] pressedFlags;
	static byte[] releasedFlags;
	static int frameCounter;
	static long tStart;
	static int state;
	static int nextState;
	static boolean fullRepaint;
	static boolean confirmPressed;
	static boolean paused;
	/** Milliseconds elapsed since the previous frame. */
	static int tickStep;
	static int selectedItem;
	/**
	 * Cursor position per scene, indexed by sceneIndex; the bet screen resets its entry to 0 on
	 * its first frame.
	 */
	static int[] menuSelection;
	static boolean curveEnabled;
	static boolean loaded;
	/**
	 * Per-scene redraw requests, cleared once the static part of that scene has been repainted.
	 */
	static boolean[] dirtyFlags;
	static int sceneIndex;
	static byte[] gameState;
	static int gameMode;
	static boolean dirty2;
	static int[] statCounters;
	static int scrollOffsetX;
	static int scrollOffsetY;
	static boolean confirmPending;
	/**
	 * Per board and per bet selection, 32 packed bytes: the low 5 bits give a radius and the bits
	 * above give a height for the rotating curve in drawRound.
	 */
	static byte[][][] roundCards;
	static int[][][] cellInfo;
	static int betCost;
	static int levelIndex2;
	static byte[][] cellMedals;
	static int[][] cellRecords;
	static int coins;
	static boolean rankClicked;
	static boolean bonusReady;
	/** Time counter in milliseconds, decreased by <code>tickStep</code> each frame. */
	static long countdown;
	static int bestScore2;
	static Sprite[] data;
	static Sprite[] fonts;
	static int medalIndex;
	static int frameTick;
	static final int[] levelThresholds;
	static final int[][] cellRequirements;
	/**
	 * Per board and cell: 0 shows the cell's unlock requirement instead of its details, 1 adds a
	 * blinking marker, and placing a bet on a cell in state 1 moves it to 2.
	 */
	static byte[][] cellStates2;
	static int scrollX;
	static int scrollIndex;
	static int checksum;
	static int lastScore;
	static int progressOffset;
	static int barPosition;
	static boolean timerRunning;
	/** Number of pixels to offset star images by, for animation. */
	static int scrollPos2;
	/**
	 * Each row is {displayed value, target value} for one results line, stepped by advanceCounter.
	 */
	static int[][] rankTable;
	static boolean listEnd;
	/**
	 * Low 16 bits request a label redraw for results row i, and bits 16 and up request a value
	 * redraw; -1 marks every row.
	 */
	static int dirtyMask;
	
	private static void drawBetSelection() throws Exception
	{
		// gameState[1] holds the board and gameState[2] the cell the bet is for; gameState[3]
		// receives the chosen bet index.
		byte board = gameState[1];
		byte cellIndex = gameState[2];

		final int CHIP_WIDTH = 64;
		final int CHIP_TOP = 24;
		
		if( confirmPressed )
		{
			// On the first frame the cursor starts on the first bet, whether or not the coins
			// cover it.
			if( confirmPressed )
				menuSelection[sceneIndex] = 0;
			
			drawRound(cellIndex);

			data[33].paint(GameCanvas.graphics, 3, 120, 110, 2);
			graphics.setColor(0);
			graphics.fillRect(0, 110, 240, 120);
			graphics.setColor(0x183038);
			graphics.fillTriangle(0, 110, 0, 230, 240, 230);
			/* Draw table */
			data[33].paint(GameCanvas.graphics, 3, 120, 230, 0);
			/* Draw strip backgrounds */
			data[33].paint(GameCanvas.graphics, 22, 120, 120, 0);
			/* Draw chips for betting options, dimmed where the coins don't cover them */
			int rx = CHIP_TOP;
			for( int i = 0; i < GameData.betCosts.length; ++i )
			{
				// Table 1 draws the dimmed chip, used when coins are below that chip's cost.
				data[46].tableIndex = coins < GameData.betCosts[i] ? 1 : 0;
				data[46].paint(GameCanvas.graphics, i, rx, 143, 0);
				rx += CHIP_WIDTH;
			}
			data[33].paint(GameCanvas.graphics, 0, 25, 227, 0);
			showHeader(ResourceLoader.getText(2), ResourceLoader.getText(1));
			endClip();

            dirtyFlags[sceneIndex] = false;
		}
		
		/* Draw selected bet */
		resetClip();
		
		fonts[1].tableIndex = 1;
		fonts[0].tableIndex = 1;
		
		drawString( formatMoney( GameData.betCosts[menuSelection[sceneIndex]] ), 1, 120, 232, Graphics.TOP | Graphics.HCENTER );

		// The highlight x follows the chip layout above: 24 + 64 × index, so index 2 lands at 152.
		data[33].paint(GameCanvas.graphics, 23, CHIP_TOP + CHIP_WIDTH * menuSelection[sceneIndex], 120, 0);

		/* Draw left right arrows */
		drawArrow(false, 42, 232, true);
		drawArrow(true, 198, 232, true);
		
		// On confirm the bet index is stored, its cost is taken from coins, the cell moves from
		// state 1 to 2 if it was in state 1, and setRoundState(0) starts the round.
		if( selectMenuItem(sceneIndex, GameData.betCosts.length, 0, 0, true ) )
		{
			System.out.println( "Bet selected..." );

			gameState[3] = (byte)menuSelection[sceneIndex];
			coins -= GameData.betCosts[menuSelection[sceneIndex]];
			if( cellStates2[board][cellIndex] == 1 )
				cellStates2[board][cellIndex] = 2;
			setRoundState(0);
		}

		/* Move the selection to the previous or next affordable bet */
		if( ( flags[13] < 0 || flags[5] < 0 ) && coins >= GameData.betCosts[menuSelection[sceneIndex]] )
		{
			// Steps backwards with wraparound until an affordable cost is found or the loop
			// returns to the start. With 3 costs and the cursor on 0 it tries 2, then 1, then
			// stops at 0. The move only happens when the current bet is affordable itself.
			for( int i = menuSelection[sceneIndex]; ( i = ( i + GameData.betCosts.length - 1 ) % GameData.betCosts.length ) != menuSelection[sceneIndex]; )
				if( coins >= GameData.betCosts[i] )
				{
                    menuSelection[sceneIndex] = i;
					dirtyFlags[sceneIndex] = true;
					break;
				}
		}
		else if( ( flags[14] < 0 || flags[7] < 0 ) && coins >= GameData.betCosts[menuSelection[sceneIndex]] )
		{
		 	// Same search forwards: with 3 costs and the cursor on 2 it tries 0, then 1.
		 	for( int i = menuSelection[ sceneIndex], j = GameData.betCosts.length;
					 ( i = ( i + 1 ) % j ) != menuSelection[ sceneIndex];)
			
				if( coins >= GameData.betCosts[ i ] )
				{
					menuSelection[ sceneIndex ] = i;
					dirtyFlags[ sceneIndex ] = true;
					break;
				}
		}

		// The cancel key leaves the screen through cancelSelection.
		if( flags[19] < 0 )
			cancelSelection();
	}
	
	/**
	 * Draws the board's cells in a row with the one at index selected highlighted, then that
	 * cell's title, details or unlock requirement, the board name and its medal. The title block
	 * and mode sprite are repainted only on the first frame or when the scene is dirty.
	 */
	private static void drawRound( int selected ) throws Exception
	{
		byte board = gameState[1];
		
		if( confirmPressed || dirtyFlags[sceneIndex] )
		{
			beginClip();
			
			drawTitleBlock( graphics, ResourceLoader.getText( 182 ), 4, 11, 110, ResourceLoader.getText( 2 ), null, true, true );
			data[33].paint( graphics, 8, 120, 45, 0 );
			
			// A negative mode in gameState[4] falls back to the entry for mode 1.
			byte mode = gameState[4] < 0 ? (byte)1 : gameState[4];
			int spriteIndex = GameData.modeInfo[mode][1];
			data[spriteIndex].tableIndex = 0;
			// The clip keeps the mode sprite above y = 340 and is then widened back to 380.
			clipTo( 0, 0, 240, 340 );
			data[spriteIndex].paint( graphics, 0, 0, 332, 0 );
			clipTo( 0, 0, 240, 380 );
			
			dirtyFlags[sceneIndex] = false;
			endClip();
		}
		
		// State 33 paints inside beginClip; other states paint after resetClip.
		if( state == 33 )
			beginClip();
		else
			resetClip();
		
		/* Cell icons */
		int x = 24;
		// Cells sit 48 pixels apart starting at x = 24. Cells in state 0 show frame 10, and other
		// cells show their type's frame, full for the selected cell and with table 1 for the rest.
		for( int i = 0; i < cellInfo[board].length; ++i )
		{
			int type = cellInfo[board][i][0];
			
			if( cellStates2[board][i] == 0 )
				data[33].paint( graphics, 10, x, 45, 0 );
			else
			{
				int frame = CELL_TYPES[type][1];
				data[49].tableIndex = selected == i ? 0 : 1;
				data[49].paint( graphics, frame, x, 45, 0 );
			}
			
			if( selected == i )
				data[33].paint( graphics, 9, x, 45, 0 );
			
			/* Blinking marker on cells in state 1 */
			if( cellStates2[board][i] == 1 && frameCounter % 10 < 5 )
				data[33].paint( graphics, 24, x + 0, 85, 0 );
			
			x += 48;
		}
		
		int selectedType = cellInfo[board][selected][0];
		// Cells in state 0 take text 241 as their title; other cells take their type's text.
		int titleText = cellStates2[board][selected] == 0 ? 241 : CELL_TYPES[selectedType][0];
		fonts[2].tableIndex = 1;
		drawLocalizedText( titleText, 2, 120, 112, Graphics.TOP | Graphics.HCENTER );
		
		if( cellStates2[board][selected] != 0 && state != 33 )
		{
			if( curveEnabled )
			{
				/* Rotating curve built from the round's card bytes, projected in 20.12 fixed point */
				int lastX = 0;
				int lastY = 0;
				byte[] points = roundCards[gameState[1]][menuSelection[sceneIndex]];
				
				// 33 points are drawn because p wraps from 32 back to 0, which closes the loop.
				// Starting at i = 1, each segment is drawn three times, offset by one pixel down
				// and one right, to thicken the line.
				for( int i = 0; i <= 32; ++i )
				{
					// Addition binds before the shift, so the angle is (tStart / 128 + i) × 64.
					// Masking with 0x7ff indexes a 2048-entry table, and 512 - angle reads a
					// quarter of that range away for the depth axis.
					int angle = (int)( tStart >> 7 ) + i << 6;
					int p = i & 0x1f;
					// The radius is the low 5 bits divided by 12 in fixed point, so 24 gives 2.0
					// (8192).
					int radius = ( ( points[p] & 0x1f ) << 12 ) / 12;
					// The signed high bits, minus 1 and divided by 8, give the height, so a raw 3
					// becomes 0.25 (1024).
					int height = ( points[p] >> 5 ) - 1 << 12 >> 3;
					int px = radius * ResourceLoader.sinTable[angle & 0x7ff] >> 12;
					int pz = radius * ResourceLoader.sinTable[512 - angle & 0x7ff] >> 12;
					int py = height + ( pz >> 2 );
					// 2^26 / (pz + 8.0) in fixed point: at pz = 0 the scale is 2048 (0.5), so an x
					// of 1.0 maps to 2048 × 4096 × 32 >> 24 = 16 pixels right of x = 155.
					int scale = 67108864 / ( pz + 32768 );
					int sx = 155 + ( scale * px * 32 >> 12 >> 12 );
					int sy = 180 - ( scale * py * 32 >> 12 >> 12 );
					
					if( i > 0 )
					{
						// The shade runs from 2048 to 4096 with the square of the scale, so nearer
						// points are brighter. At scale 2048 the shade is 2048 + 1024 = 3072,
						// which draws the base colour at 75 %.
						int shade = 2048 + ( Math.min( Math.max( scale * scale << 1 >> 12, 0 ), 4096 ) * 2048 >> 12 );
						graphics.setColor( ( 251 * shade >> 12 << 16 ) + ( 210 * shade >> 12 << 8 ) + ( 45 * shade >> 12 ) );
						graphics.drawLine( lastX, lastY, sx, sy );
						graphics.drawLine( lastX, lastY + 1, sx, sy + 1 );
						graphics.drawLine( lastX + 1, lastY, sx + 1, sy );
					}
					
					lastX = sx;
					lastY = sy;
				}
			}
			
			fonts[1].tableIndex = 0;
			drawString( cellInfo[board][selected][3] + ResourceLoader.getText( 238 ), 1, 160, 210, Graphics.TOP | Graphics.HCENTER, false );
			
			if( cellRecords[board][selected] != -1 )
			{
				fonts[1].tableIndex = 2;
				drawString( ResourceLoader.getText( 239 ), 1, 160, 225, Graphics.TOP | Graphics.HCENTER );
				fonts[1].tableIndex = 0;
				
				// Type 0 shows the medal text, types 2 to 5 a time as minutes:seconds.hundredths,
				// and type 1 a count followed by text 283; other types print no record.
				String record = null;
				if( selectedType == 0 )
					record = ResourceLoader.getText( 280 + cellMedals[board][selected] );
				else if( selectedType == 4 || selectedType == 3 || selectedType == 2 || selectedType == 5 )
					record = formatTime( (long)cellRecords[board][selected], 11 );
				else if( selectedType == 1 )
					record = "" + cellRecords[board][selected] + " " + ResourceLoader.getText( 283 );
				
				if( record != null )
					drawString( record, 1, 160, 240, Graphics.TOP | Graphics.HCENTER, false );
			}
		}
		else
		{
			// Cells in state 0, and every cell while state is 33, show text 271 followed by the
			// requirement, wrapped to width 120.
			String text = ResourceLoader.getText( 271 ) + getRequirement( cellRequirements[board][selected] );
			fonts[0].tableIndex = 0;
			fonts[1].tableIndex = 0;
			drawLocalizedText( wrapText( text, 1, 120 ), 1, 160, 160, Graphics.TOP | Graphics.HCENTER );
		}
		
		fonts[2].tableIndex = 1;
		drawLocalizedText( BOARDS[board][1], 2, 160, 140, Graphics.TOP | Graphics.HCENTER );
		
		if( cellMedals[board][selected] != -1 )
		{
			/* Animate the medal, then hold the first frame for 20 ticks */
			int length = data[50].cycleLength( 0 );
			int frame;
			if( ( frame = frameTick % ( length + 20 ) ) >= length )
				frame = 0;
			data[50].tableIndex = cellMedals[board][selected];
			data[50].paint( graphics, 0, frame, 220, 332, 0 );
		}
	}
	
    /**
     * Builds a string from bit flags in type: 1 adds two-digit minutes; 2 adds seconds, after a
     * colon if minutes were added, or else as total seconds; 4, 8 or 0x10 add milliseconds,
     * hundredths or tenths. Type 11 turns 83456 ms into "01:23.45". Type 0 returns the raw number.
     */
    private static String formatTime(long gtime, final int type)
    {
        int min = (int)((gtime / 1000) / 60);
        int sec = (int)((gtime / 1000) % 60);
        int frac = (int)(gtime % 1000);
        String r = "";

        if (type == 0)
            r += gtime;
        else
        {
            if ((type & 1) != 0)
                r += (min < 10 ? "0" : "") + min;
            if ((type & 2) != 0)
                r += ((type & 1) != 0 ? ":" + (sec < 10 ? "0" : "") + sec : "" + (int)(gtime / 1000));
            if ((type & 4) != 0)
                r = ((type & 2) != 0 ? r + "." + (frac < 10 ? "00" : (frac < 100 ? "0" : "")) + frac : "" + (gtime));
            else if ((type & 8) != 0)
                r = ((type & 2) != 0 ? r + "." + ((frac / 10) < 10 ? "0" : "") + (frac / 10) : "" + ((int)gtime / 10));
            else if ((type & 0x10) != 0)
                r = ((type & 2) != 0 ? r + "." + ((frac / 100)) : "" + ((int)gtime / 100));
        }

        return r;
    }
    
    /**
     * Groups digits from the right in threes with spaces, keeps a leading minus and adds " $". For
     * example, 1234567 gives "1 234 567 $" and 0 gives "0 $".
     */
    private static String formatMoney(int v)
	{
    	/* Negative number? */
    	
    	String m = v < 0 ? "-" : "";
    	
    	v = Math.abs(v);
    	
		String k = "";
		int v2 = v;
		
		int r = 0;
		
		/* Digits are grouped by three with spaces */
		while( v2 >= 10 )
		{
			int c = v2 % 10;
			
			// No space follows the last digit, which is checked by comparing v2 with the full
			// value.
			k = c + ( ( r % 3 == 0 && v2 != v ) ? " " : "" ) + k;
			v2 /= 10;
			
			++r;
		}
		
		k = m + v2 + ( ( r % 3 == 0 && v2 != v ) ? " " : "" ) + k + " $";
		return k;
	}
    
	private static void drawResults() throws Exception
	{
		if( confirmPressed )
		{
            dirtyMask = -1;
            listEnd = false;
            countdown = 0;
			
			// Rows 1 to 8 count up from 0 toward the counters named by POWERUPS[i][2].
			rankTable[0][0] = 0;
			for( int i = 1; i <= 8; ++i )
			{
				rankTable[i][0] = 0;
				rankTable[i][1] = statCounters[POWERUPS[i][2]];
			}
			
			beginClip();
			
			drawTitleBlock( graphics, ResourceLoader.getText( 189 ), 15, 11, 97, null, ResourceLoader.getText( 0 ), false, false );
			
			int headerText = 279;
			int headerY = 45;
			
			// A medal line is drawn only when dirty2 is set and gameMode is not 1, 4 or 5.
			if( dirty2 )
			{
				headerText = 278;
				
				if( gameMode != 4 && gameMode != 5 && gameMode != 1 )
				{
					int sha = medalIndex;
					fonts[3].getWidth( 136 + sha );
					fonts[3].tableIndex = ( sha == 1 || sha == 2 ) ? 0 : 1;
					drawLocalizedText( 319 + sha, 3, 120, 77, Graphics.TOP | Graphics.HCENTER );
					
					headerY = 50;
				}
			}

			fonts[2].tableIndex = 0;
			drawString( ResourceLoader.getText( headerText ), 2, 120, headerY, Graphics.TOP | Graphics.HCENTER );
			
			endClip();
		}
		
		resetClip();

		fonts[1].tableIndex = 0;
		
		fonts[2].tableIndex = 2;
		
		/* Low 16 bits of dirtyMask mark labels to redraw, high 16 bits mark values */
		for( int i = 0; i < 10; ++i )
		{
			// Row 9 is shown only in mode 5 with dirty2 set; otherwise it is skipped but still
			// lets listEnd be set.
			if( i != 9 || gameMode == 5 && dirty2 )
			{
				if( ( dirtyMask & 1 << i ) != 0 )
				{
					beginClip();
					
					drawLocalizedTextWrapped( 323 + i, 1, 20, 110 + i * 16, Graphics.TOP | Graphics.LEFT, false );
					
					endClip();
					
					dirtyMask &= ~( 1 << i );
				}
				
                if( ( dirtyMask & 1 << i + 16 ) != 0 )
					drawString( formatMoney( rankTable[0 + i][0] ), 2, 220, 110 + i * 16, Graphics.RIGHT | Graphics.TOP );

				// A false result from advanceCounter ends the loop for this frame, so later rows
				// wait and the rows fill one after another. The step is a twentieth of the target.
				if( !advanceCounter( rankTable[0 + i], rankTable[0 + i][1] / 20 ) )
					break;
				
				beginClip();
				
				drawString( formatMoney( rankTable[0 + i][0] ), 2, 220, 110 + i * 16, Graphics.RIGHT | Graphics.TOP );
				
				endClip();
                        
                dirtyMask &= ~( 1 << i + 16 );
			}

			// listEnd is reached only if no row stopped the loop this frame.
			if( i == 9 )
				listEnd = true;
		}

		if( listEnd )
		{
			fonts[2].tableIndex = 0;

			drawString( ResourceLoader.getText( 245 ), 2, 20, 350, Graphics.TOP | Graphics.LEFT );
			drawString( formatMoney( bestScore2 ), 2, 220, 350, Graphics.RIGHT | Graphics.TOP );
		}

		// Once the tally is finished, a confirm key saves and goes to state 36 if lastScore is
		// above 0, or else to state 37 with scrolling reset. Before that point, the key finishes
		// every counter at once.
		if( flags[15] < 0 || flags[18] < 0 || flags[6] < 0 )
		{
			if( listEnd )
			{
				saveProgress();
				
				if( lastScore > 0 )
				{
					applyState( 36 );
					return;
				}
				
				applyState( 37 );
				scrollX = 0;
				scrollIndex = 0;
				return;
				
			}
			
			/* Skip the counting animation */

			for( int i = 0; i < 10; ++i )
				advanceCounter( rankTable[0 + i], 0 );
			
			listEnd = true;
			return;
		}

	}
	
	private static void drawProgress() throws Exception
	{
		// In mode 2, the texts and score move 35 pixels right.
		int dx = gameState[4] == 2 ? 35 : 0;
		
		if( confirmPressed || rankClicked )
		{
			rankClicked = false;
			
			beginClip();
			
			countdown = 0;

			scrollPos2 = 0;
			
			timerRunning = true;

			drawTitleBlock( graphics, ResourceLoader.getText( 189 ), 15, 11, 97, null, ResourceLoader.getText( 0 ), false, true );
			
			if( gameState[4] != 2 )
			{
				int dy = 45;

				if( gameMode != 4 && gameMode != 5 && gameMode != 5 )
					if( gameMode != 1 )
					{
						int sha = medalIndex;
						fonts[3].getWidth( 136 + sha );
						fonts[3].tableIndex = ( sha == 1 || sha == 2 ) ? 0 : 1;
						drawLocalizedText( 319 + sha, 3, 120, 77, Graphics.TOP | Graphics.HCENTER );
						
						dy = 50;
					}
				
				fonts[1].tableIndex = 1;
				drawString( ResourceLoader.getText( 278 ), 1, 120, dy, Graphics.TOP | Graphics.HCENTER );
			}
			else
			{
				fonts[1].tableIndex = 1;
				
				drawLocalizedText( wrapText( ResourceLoader.getLabel( 308 ), 1, 240 ), 1, 120, 60, Graphics.TOP | Graphics.HCENTER );
				
				clipTo( 0, 0, 240, 340 );
				
				data[30].tableIndex = 0;
				data[30].paint( graphics, 0, scrollPos2, 370, 0 );
				
				clipTo( 0, 0, 240, 380 );
			}
			
			fonts[1].tableIndex = 0;

			drawLocalizedText( 306, 1, 120 + dx, 130, Graphics.TOP | Graphics.HCENTER );
			
			// Splits lastScore into hundreds, tens and units, each drawn with glyph 135 + digit of
			// fonts[3].
			int c = lastScore / 100;
			int c2 = ( lastScore % 100 ) / 10;
			int c3 = lastScore % 10;

			int w1 = fonts[3].getWidth( 135 + c );
			int w2 = fonts[3].getWidth( 135 + c2 );
			int w3 = fonts[3].getWidth( 135 + c3 );

			fonts[3].tableIndex = 1;

			/* Score has three digits? */
			
			int FONT_SPACE = 6;
			int dx2 = 0;
			
			if( c > 0 )
			{
				// Centres the digits with 6-pixel gaps: with three 20-pixel glyphs, (240 - 72) / 2
				// = 84.
				dx2 = ( 240 - ( w1 + w2 + w3 + FONT_SPACE * 2 ) >> 1 ) + dx;
				fonts[3].paint( graphics, 135 + c, dx2, 145, 0 );
			}
			else
			{
				dx2 = ( 240 - ( w2 + w3 + FONT_SPACE ) >> 1 ) + dx;
				// Setting w1 to -6 cancels the first gap, so the tens digit starts exactly at dx2.
				w1 = -FONT_SPACE;
			}

			int dx3 = dx2 + w1 + FONT_SPACE;
			int dx4 = dx3 + w2 + FONT_SPACE;
			fonts[3].paint( graphics, 135 + c2, dx3, 145, 0 );

			fonts[3].paint( graphics, 135 + c3, dx4, 145, 0 );

			drawString( "+", 3, dx2 - FONT_SPACE, 150, Graphics.TOP | Graphics.RIGHT );
			
			endClip();
		}
	
		resetClip();

		// The level is capped at 29 and must be at least 1, since the previous threshold is read.
		int sc = levelIndex2 < 30 ? levelIndex2 : 29;

		// Target bar length in pixels: with thresholds 100 and 200 and checksum 150, it is 120.
		int dx5 = 240 * ( checksum - levelThresholds[sc - 1] ) / ( levelThresholds[sc] - levelThresholds[sc - 1] );
		
		graphics.setColor( 0x74929A );
		graphics.fillRect( 0, 340, 240, 5 );

		graphics.setColor( 0);
		graphics.fillRect( 0 + 1, 340 + 1, 240 - 2, 3 );

		graphics.setColor( 0x64DEE8 );
		graphics.fillRect( 0 + 1, 340 + 1, barPosition - 2, 3 );
		
		// The sparkle animation follows the bar's front only while it is still short of its
		// target.
		if( barPosition < dx5 && timerRunning )
		{
			int d = data[33].cycleLength( 0 );
			data[33].paint( graphics, 0, frameTick % d, barPosition, 340 + 1, 0 );
		}
		
		// Five tick marks at multiples of 40 split the bar into sixths.
		for( int i = 5; i >= 1; --i )
		{
			graphics.setColor( 0x74929A );
			graphics.fillRect( 240 / 6 * i, 340 + 1, 1, 3 );
		}
		
		fonts[0].tableIndex = 0;
		
		int s2 = levelIndex2 < 30 ? levelIndex2 : 29;
		int totalPoints = levelThresholds[s2 - 1] + progressOffset;
		int targetPoints = levelThresholds[s2];
		drawString( ResourceLoader.getText( 306 ) + ": " + totalPoints + "/" + targetPoints, 0, 120 + dx, 320, Graphics.TOP | Graphics.HCENTER );

		if( timerRunning )
		{
			// When stepBar reports the bar done and a bonus is ready, the timer stops and the
			// level popup runs for 12288 ms. Without a bonus the timer keeps running until a
			// confirm key.
			if( stepBar() )
				if( bonusReady )
				{
					timerRunning = false;
					countdown = 4096 * 3;
				}
		}
		else if( countdown > 0 )
		{
			/* Level number popup */
			graphics.setColor( 0 );
			graphics.fillRect( 0, 105, 240, 70 );

			fonts[1].tableIndex = 1;
			
			drawLocalizedText( 307, 1, 120, 120, Graphics.TOP | Graphics.HCENTER );
			
			if( levelIndex2 >= 10 )
			{
				int tens = 135 + levelIndex2 / 10;
				int numX = 120 - fonts[3].getWidth( tens ) - 2;

				fonts[3].paint( graphics, tens, numX, 135, 0 );
				fonts[3].paint( graphics, 135 + levelIndex2 % 10, 122, 135, 0 );

			}
			else
			{
				int digit = 135 + levelIndex2;
				int numX = 240 - fonts[3].getWidth( digit ) >> 1;
				fonts[3].paint( graphics, digit, numX, 135, 0 );
			}

			countdown -= tickStep;

			// An exact 0 would leave the screen stuck, because it is neither positive nor
			// negative, so it becomes -1 to trigger the transition.
			if( countdown == 0 )
				countdown = -1;
		}

		// A confirm key completes the bar. A running timer then either starts the popup, if a
		// bonus is ready, or leaves at once, and a showing popup is cut short.
		if( flags[15] < 0 || flags[18] < 0 || flags[6] < 0 )
		{
			updateRank();

			stepBar();
			
			if( timerRunning || gameState[4] == 2 && scrollPos2 < -9 )
			{
				scrollPos2 = -9;
				timerRunning = false;
				countdown = bonusReady ? 4096 * 3 : -1;
			}
			else if( countdown > 0 )
				countdown = -1;
		}
		
		/* Transit to next screen */
		if( countdown < 0 )
		{
			// Unlocks are checked and progress saved before moving to state 37.
			checkProgressUnlocks();
			
			saveProgress();
			
			applyState( 37 );
			scrollX = 0;
			scrollIndex = 0;
			return;
		}
	}
	
	private static void startGame() throws Exception
	{
		// Calls checkVersion only when the first version entry is below 7.
		if( ResourceLoader.versionInfo[0] < 7 )
			ResourceLoader.checkVersion();

		applyState( 16 );

		// When confirmPending is set, the game stays in state 16 and no round is started.
		if( confirmPending )
		{
			return;
		}
		
		// Input mode 24 is chosen on touch devices and 0 otherwise, before round state 1.
		setInputMode( Device.hasTouch() ? 24 : 0 );
		
		setRoundState( 1 );
	}	
}
