/*
 * Spreads the loading of menu and in-game assets over many calls, so each call does one bounded
 * piece of work. loadMenuStep and loadGameStep both switch on the shared step counter counterCm,
 * run one step, then increment it and return false. A step that walks a list decrements counterCm
 * and advances counterCn, which cancels the increment so the same case runs again on the next
 * call. ResourceLoader files are opened in one step and closed in a later one, so the steps must
 * run in order. unloadMenuData drops the tables and clips the menu steps built, except the sprite
 * of the current selection, which game step 16 still uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// MIDP game canvas. This part holds the staged loaders for the menu and the
// in-game data: each call runs the step selected by counterCm and returns
// true once every step is done.
public final class SelectionHandler extends GameCanvas implements Runnable
{
    /**
     * Ascending score boundaries, 31 entries from 0 to 1000000.
     */
    static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000,
            200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    /**
     * One row per stage. Column 0 is the seek offset that menu step 32 uses in "/2", and it is
     * also what game step 3 passes to loadStageEntry.
     */
    static final int[][] eventInfo;
    /**
     * Sizes dataAw and eventSlots, and is one of the lower bounds for the length of dataAr and
     * arrayAs.
     */
    static final int stageCount;
    /**
     * Per-entry rows. Column 2 is the sprite that menu step 21 loads for each entry, and column 0
     * of row config[0] is what game step 13 passes to loadEntity for the player.
     */
    static final int[][] stageTable2;
    /**
     * Number of entries: it sizes objectGrid, itemLists, dataAp, animationFrames and arrayAy, and
     * sets how many times menu steps 4, 16 and 21 repeat.
     */
    static final int entryCount;
    static final int[][] gridTable;
    static final int[] keyCodes;
    static boolean paused;
    /**
     * Drawn into by the cursor in menu step 6, between beginOffscreenDraw and endOffscreenDraw.
     */
    static ScaledGraphics renderer;
    static long frameStart;
    static long elapsedTime;
    static byte[] keyStates;
    static byte[] counterShadow;
    static int deltaTime;
    public static Graphics backGraphics;
    public static boolean loading;
    public static ScaledGraphics mainRenderer;
    static int currentLevel;
    static byte stateByte;
    static boolean needsRedraw;
    static Graphics backBufferGraphics;
    /**
     * A 240x320 image created only when absent in menu step 3, so returning to the menu reuses it;
     * unloadMenuData drops it.
     */
    static Image backBuffer;
    static int counterX;
    static Button cursorSprite;
    static Button menuForeground;
    static Button[] menuSprites;
    /**
     * config[0] selects the row of stageTable2 and cellFlags, config[1] and config[2] pick the
     * stage entry, config[4] is the selection (negative counts as 1), and config[5] is added to 2
     * to pick the music clip.
     */
    static byte[] config;
    /**
     * Modes 2 and 3 skip the boss, cannon, cellEe and cellEi objects and the sprites 5, 11 and 23
     * that go with them.
     */
    static int gameMode;
    static int[] arrayAq;
    static boolean flagAs;
    static int[] arrayAt;
    static String creditsText;
    static String currentMessage;
    static int counterAw;
    static boolean bonusMode;
    static int altIndex;
    static int[] arrayAc;
    static int[] arrayAd;
    static byte[] dataAe;
    static int[][] itemNames;
    static byte[][] dataAg;
    static byte[][][] dataAh;
    static byte[] bonusRates;
    static int[] arrayAj;
    static int[] arrayAk;
    /**
     * One row per config[0] value: column 0 is the body palette, and column 1 is the palette used
     * for the overlay parts in game step 19.
     */
    static byte[][] cellFlags;
    static byte[] cellRow;
    static int[][] objectGrid;
    static int[][] itemLists;
    static byte[] dataAp;
    static short[][] animationFrames;
    static byte[] dataAr;
    static int[] arrayAs;
    static byte byteAt;
    /**
     * Per stage, 32 raw bytes for each event record read in menu step 32.
     */
    static byte[][][] dataAw;
    /**
     * Per stage, ten ints for each event record, filled in menu step 32 in a slot order that
     * differs from the file order.
     */
    static int[][][] eventSlots;
    static int[] arrayAy;
    static int totalScore;
    static int cheatCost;
    static Image bannerImage;
    static Button[] sprites;
    /**
     * Per render slot, a four-byte header read as width, height, x offset and y offset, matching
     * the pixel array in spritePixels at the same index.
     */
    static byte[][] dataBo;
    /**
     * Per render slot, ARGB pixels stored row by row, with a row length equal to the header width
     * in dataBo.
     */
    static int[][] spritePixels;
    static int[] arrayBv;
    static int[] arrayBw;
    static boolean[] cellFlagsSet;
    static Button[] buttons;
    static Button activeLayer;
    static short[] shortCh;
    static short[][] shortTableCi;
    /**
     * Step number shared by both loaders. The last case of each loader returns true without
     * incrementing, so further calls keep returning true until something else resets the counter.
     */
    static int counterCm;
    /**
     * Inner index for steps that repeat; each looping step resets it to 0 when it finishes, or the
     * step before it does.
     */
    static int counterCn;
    /**
     * Image indices for "/4": entries 0 and 1 are the backgrounds and entries 2 and 3 go to
     * imageArrayCe. Game step 8 drops it, so steps 5 and 6 cannot run again without it being
     * rebuilt.
     */
    static int[] arrayCc;
    static int[] arrayCd;
    static Image[] imageArrayCe;
    static Image bgImageA;
    static Image bgImageB;
    static Image[][] frameImages;
    static byte byteDf;
    /**
     * Width of each frame in frameImages[0] divided by byteDf. Frames that are not loaded keep 0.
     */
    static short[] cellWidths;
    static int[] arrayDl;
    static int[] arrayDm2;
    static int[] arrayDn2;
    static int[] arrayDo;
    static int[] arrayDp;
    static int[] arrayDq;
    static int[] arrayDr;
    static int[] arrayDs;
    static int[] arrayDt;
    static int[] arrayDu;
    static int[] arrayDv;
    static short[] actorCountPerRow;
    static Sprite[][] actorsByRow;
    static short[] entityTypes;
    static Sprite[][] buttonGridB;
    static int[] arrayEb;
    static int[] arrayEc;
    static int[] arrayEd;
    /**
     * Sprite index returned by loadEntity for the player in game step 13. Steps 17 to 20 use it to
     * reach the player's graphics.
     */
    static int counterEz;
    static Sprite player;
    static Sprite boss;
    static Sprite cellEe;
    static Sprite cameraRig;
    static Sprite cannon;
    static Sprite cellEi;
    static Sprite[] cellArrayEj;
    /**
     * One flag per sprite index 0 to 50. Game step 14 loads exactly the indices whose flag is
     * true; the array exists only from step 1 to step 27.
     */
    static boolean[] flagArrayFr;
    static int[] arrayGc;
    static int[][] gridValues;

    /**
     * Runs one menu-loading step per call. Cases with no label (2, 15, 26 to 30, 36, 38) fall to
     * default and only advance the counter. If a step throws, counterCm is left unchanged, so the
     * next call retries the same step.
     */
    private static boolean loadMenuStep() throws Exception
    {
        // Collects garbage before every step so memory released by the previous step can be
        // reclaimed before new allocations.
        System.gc();
        switch (counterCm)
        {
        case 1:
            ResourceLoader.open("/3");
            ResourceLoader.loadBlock(0, counterX);
            ResourceLoader.close();
            break;

        // Allocates the per-entry tables that step 4 fills, and leaves "/7" open for step 4 to
        // read.
        case 3:
            saveGame();
            if (backBuffer == null)
            {
                backBuffer = Image.createImage(240, 320);
                backBufferGraphics = backBuffer.getGraphics();
            }
            objectGrid = new int[entryCount][9];
            itemLists = new int[entryCount][];
            dataAp = new byte[entryCount];
            animationFrames = new short[entryCount][6];
            cellRow = new byte[9];
            arrayAk = new int[5];
            arrayAy = new int[entryCount];
            ResourceLoader.open("/7");
            counterCn = 0;
            break;

        case 4:
            // Loop pattern: the decrement cancels the increment at the end, so step 4 repeats.
            // With entryCount 3, calls load tracks 0, 1 and 2, the fourth call closes "/7", and
            // the loader then moves on to step 5. With entryCount 0 the first call closes the file
            // at once.
            if (counterCn < entryCount)
            {
                loadTrack(counterCn);
                counterCm--;
                counterCn++;
            } else
            {
                ResourceLoader.close();
            }
            break;

        case 5:
            // "/4" stays open through steps 6 to 8 and is closed at the end of step 8.
            ResourceLoader.open("/4");
            break;

        case 6:
            cursorSprite = new Button();
            // The cursor is drawn once with palette 0 at (120, 120) between the off-screen begin
            // and end calls, and its source data is then freed.
            cursorSprite = createButton(27, false, 0, -1);
            cursorSprite.loadPalette(1, 0, -1, -1);
            cursorSprite.palette = 0;
            beginOffscreenDraw();
            cursorSprite.draw(renderer, 0, 120, 120, 0);
            endOffscreenDraw();
            cursorSprite.freeSource();
            System.gc();
            break;

        case 7:
            menuForeground = createButton(28, false, 0, -1);
            menuForeground.loadPalette(0, 0, -1, -1);
            menuForeground.freeSource();
            break;

        case 8:
            menuSprites = new Button[6];
            // Six menu sprites taken from ids 29 to 34 in order.
            for (int counterAw = 0; counterAw < 6; counterAw++)
            {
                menuSprites[counterAw] = createButton(29+counterAw, false, 0, -1);
            }
            ResourceLoader.close();
            break;

        case 9:
            // "/5" stays open through steps 10 to 25 and is closed in step 25.
            ResourceLoader.open("/5");
            break;
			
        case 10:
            // The slot is cleared and collected before reloading, so the old and new layers never
            // hold memory at the same time. All needed palettes are expanded before freeSource,
            // because no palette is loaded for these layers after their source is freed.
            buttons[0] = null;
            System.gc();
            loadButtonLayer(0, 0);
            buttons[0].loadPalette(1, 0, -1, -1);
            buttons[0].loadPalette(0, 0, -1, -1);
            buttons[0].loadPalette(2, 0, -1, -1);
            buttons[0].loadPalette(3, 0, -1, -1);
            buttons[0].loadPalette(4, 0, -1, -1);
            buttons[0].freeSource();
            break;

        case 11:
            buttons[1] = null;
            System.gc();
            loadButtonLayer(1, 1);
            buttons[1].loadPalette(1, 0, -1, -1);
            buttons[1].loadPalette(0, 0, -1, -1);
            buttons[1].loadPalette(2, 0, -1, -1);
            buttons[1].loadPalette(3, 0, -1, -1);
            buttons[1].loadPalette(4, 0, -1, -1);
            buttons[1].freeSource();
            break;
        // Unlike layers 0 and 1, this layer expands only palettes 1, 0 and 2.
        case 12:
            buttons[2] = null;
            System.gc();
            loadButtonLayer(2, 2);
            buttons[2].loadPalette(1, 0, -1, -1);
            buttons[2].loadPalette(0, 0, -1, -1);
            buttons[2].loadPalette(2, 0, -1, -1);
            buttons[2].freeSource();
            break;
        case 13:
            // This layer is reloaded without first clearing its slot, and it expands only palettes
            // 0 and 1.
            loadButtonLayer(3, 3);
            buttons[3].loadPalette(0, 0, -1, -1);
            buttons[3].loadPalette(1, 0, -1, -1);
            buttons[3].freeSource();
            break;

        case 14:
            // Resets counterCn for step 16; step 15 has no case and only advances.
            counterCn = 0;
            sprites[9] = createButton(9, false, 8, 21);
            break;

        case 16:
            if (counterCn < entryCount)
            {
                // Entries whose dataAp value is -1 have no sprite and are skipped, but they still
                // use up one call.
                if (dataAp[counterCn] != -1)
                {
                    loadSprite(dataAp[counterCn], false);
                }
                counterCm--;
                counterCn++;
                break;
            }
            counterCn = 0;
            break;

        case 17:
            // Loads GameData.menuSpriteCount sprites, one per call, starting at id 29.
            if (counterCn < GameData.menuSpriteCount)
            {
                loadSprite(29+counterCn, false);
                counterCn++;
                counterCm--;
                break;
            }
            counterCn = 0;
            break;

        case 18:
            loadSprite(32, true);
            break;

        case 19:
            loadSprite(33, true);
            break;

        case 20:
            loadSprite(34, true);
            loadSprite(49, true);
            break;

        case 21:
            if (counterCn < entryCount)
            {
                loadSprite(stageTable2[counterCn][2], false);
                counterCn++;
                counterCm--;
                break;
            }
            // After the per-entry sprites, makes sure the sprite of the current selection
            // config[0] is present with its body palette from cellFlags.
            ensureSpriteLoaded(config[0], cellFlags[config[0]][0]);
            counterCn = 0;
            break;

        case 22:
            loadSprite(45, true);
            break;
        case 23:
            loadSprite(46, false);
            loadSprite(47, true);
            break;
        case 24:
            loadSprite(48, false);
            break;
        case 25:
            loadSprite(50, true);
            ResourceLoader.close();
            break;

        case 31:
        	{
	            ResourceLoader.open("/1");
	            loadSpriteData(5);
	            byte byte0 = 0;
	            // byte0 starts at 0, so negative bytes never raise it. The size is the largest of
	            // the first nine dataAe bytes, entryCount, stageCount and 9. For example, a
	            // largest byte of 12, entryCount 8 and stageCount 20 give arrays of length 20.
	            for (int counterAw = 0; counterAw < 9; counterAw++)
	            {
	                if (byte0 < dataAe[counterAw])
	                {
	                    byte0 = dataAe[counterAw];
	                }
	            }
	            int i = Math.max(byte0, entryCount);
	            i = Math.max(i, stageCount);
	            i = Math.max(i, 9);
	            dataAr = new byte[i];
	            byteAt = 0;
	            arrayAs = new int[i];
	            ResourceLoader.close();
	            break;
        	}
        case 32:
        	{
	            dataAw = new byte[stageCount][][];
	            eventSlots = new int[stageCount][][];
	            ResourceLoader.open("/2");
	            for (int j = 0; j < stageCount; j++)
	            {
	                // Each stage's block starts at its offset with a count byte k. Each record
	                // holds a byte, three shorts, four bytes, a short and a byte, followed by 32
	                // raw bytes, then a count byte with 5 skipped bytes per item, and a short
	                // count with 2 skipped bytes per item.
	                ResourceLoader.seek(eventInfo[j][0]);
	                int k = ResourceLoader.readByte();
	                dataAw[j] = new byte[k][32];
	                eventSlots[j] = new int[k][10];
	                for (int i1 = 0; i1 < k; i1++)
	                {
	                    eventSlots[j][i1][0] = ResourceLoader.readByte();
	                    eventSlots[j][i1][6] = ResourceLoader.readShort();
	                    eventSlots[j][i1][7] = ResourceLoader.readShort();
	                    eventSlots[j][i1][8] = ResourceLoader.readShort();
	                    eventSlots[j][i1][1] = ResourceLoader.readByte();
	                    eventSlots[j][i1][9] = ResourceLoader.readByte();
	                    eventSlots[j][i1][2] = ResourceLoader.readByte();
	                    eventSlots[j][i1][3] = ResourceLoader.readShort();
	                    eventSlots[j][i1][4] = ResourceLoader.readByte();
	                    eventSlots[j][i1][5] = ResourceLoader.readByte();
	                    ResourceLoader.read(dataAw[j][i1], 0, 32);
	                    ResourceLoader.skip(5 * ResourceLoader.readByte());
	                    int l = ResourceLoader.readShort();
	                    ResourceLoader.skip(l * 2);
	                    // For records of type 2 or 3, the three values in slots 6 to 8 are scaled
	                    // by 1000; a stored 7 becomes 7000.
	                    if (eventSlots[j][i1][0] == 3 || eventSlots[j][i1][0] == 2)
	                    {
	                        eventSlots[j][i1][6] = eventSlots[j][i1][6] * 1000;
	                        eventSlots[j][i1][7] = eventSlots[j][i1][7] * 1000;
	                        eventSlots[j][i1][8] = eventSlots[j][i1][8] * 1000;
	                    }
	                }
	            }
	            ResourceLoader.close();
	            break;
        	}
        case 33:
        	{
	            // Loads clips 0, 1, 7 and 8, the same four that unloadMenuData stops and frees.
	            ResourceLoader.open("/6");
	            ResourceLoader.loadClip(0);
	            ResourceLoader.loadClip(1);
	            ResourceLoader.loadClip(7);
	            ResourceLoader.loadClip(8);
	            ResourceLoader.close();
	            break;
        	}
        case 34:
            // Plays clip 1 when currentLevel is 35, and clip 0 otherwise.
            ResourceLoader.playClip((currentLevel == 35) ? 1 : 0, 0);
        	showExtraInfo();
            break;
        case 35:
        	cheatCost = findThresholdIndex(totalScore);
            break;
		case 37:
            updateStageTier();
            break;
        case 39:
            return true;
        default:
            break;
        }
        counterCm++;
        return false;
    }

    /**
     * Releases what the menu steps built. It unloads every sprite slot 0 to 50 except the
     * selection sprite, frees the menu clips, nulls the menu tables, and frees menuSprites.
     */
    private static void unloadMenuData() throws Exception
    {
    	backBuffer = null;
    	backBufferGraphics = null;
    	
        // keep only the sprite of the current selection
        final int i = (config[4]<0)?1:config[4];
        // Uses the same config[4] mapping as game step 16, which expands this sprite's palette;
        // unloading it here would leave that step without it.
        int j = GameData.selectionSprites[i][1];
        for(int k=0; k < 51; ++k)
        	if(k!=j)
	        	unloadSprite(k);
        // Clip 0 is stopped and reset before it is freed, since menu step 34 may have left it
        // playing.
        ResourceLoader.stopClip(0);
        ResourceLoader.resetClip(0);
	    ResourceLoader.freeClip(0);
	    ResourceLoader.freeClip(1);
	    ResourceLoader.freeClip(7);
	    ResourceLoader.freeClip(8);
	    
	    // clean up
        bonusRates = null;
        arrayAc = null;
        arrayAd = null;
        dataAe = null;
        itemNames = (int[][]) null;
        dataAg = (byte[][]) null;
        dataAh = (byte[][][]) null;
        arrayAk = null;
        objectGrid = (int[][]) null;
        cellRow = null;
        dataAr = null;
        dataAw = (byte[][][]) null;
        eventSlots = (int[][][]) null;
        arrayAy = null;
        
        resetStage();
        ResourceLoader.releaseCache();
        
        // If menuSprites is already null, this block is skipped entirely.
        if(menuSprites != null)
        {
	        for(int counterAw = 0; counterAw < menuSprites.length; counterAw++)
	        {
	            menuSprites[counterAw].freeSource();
	            menuSprites[counterAw] = null;
	        }

	        menuSprites = null;
        }
        currentMessage = null;
        menuForeground = null;
    }

    /**
     * Runs one game-loading step per call using the same counterCm protocol, and returns true at
     * step 28. Steps 4 and 21 have no case and only advance.
     */
    private static boolean loadGameStep() throws Exception
    {
    	System.gc();
        switch (counterCm)
        {
        case 1:
        	saveGame();
        	flagArrayFr = new boolean[51];
            ResourceLoader.open("/3");
            ResourceLoader.loadBlock(1, counterX);
            gridValues = new int[10][3];
            break;
    
        case 2:
            ResourceLoader.open("/6");
            // The music clip is 2 plus config[5]; with config[5] equal to 1, clip 3 is loaded and
            // starts playing at once.
            ResourceLoader.loadClip(2+config[5]);
            ResourceLoader.loadClip(5);
            ResourceLoader.loadClip(6);
	        ResourceLoader.loadClip(7);
	        ResourceLoader.loadClip(8);
            ResourceLoader.playClip(2+config[5], 0);
            
            arrayDl = new int[10];
            arrayDm2 = new int[11];
            arrayDn2 = new int[11];
            arrayDo = new int[11];
            arrayDp = new int[10];
            arrayDq = new int[10];
            arrayDr = new int[10];
            arrayDs = new int[11];
            arrayDt = new int[10];
            arrayDu = new int[11];
            arrayDv = new int[11];
            actorCountPerRow = new short[10];
            actorsByRow = new Sprite[10][10];
            entityTypes = new short[10];
            buttonGridB = new Sprite[10][10];
            arrayEb = new int[11];
            arrayEc = new int[11];
            arrayEd = new int[11];
            
	        bannerImage = Image.createImage(120, 100);
	        
            break;

        case 3:
            // In bonus mode the stage row comes from altIndex and the second argument is 0.
            // Otherwise the row comes from config[1] and the second argument is config[2].
            if(bonusMode)
            	loadStageEntry(eventInfo[altIndex][0], 0);
            else
            	loadStageEntry(eventInfo[config[1]][0], config[2]);
            break;
            
        case 5:
            ResourceLoader.open("/4");
            bgImageA = ResourceLoader.loadImage(arrayCc[0]);
            bgImageB = ResourceLoader.loadImage(arrayCc[1]);
            arrayCd = new int[1024];
            imageArrayCe = new Image[2];
            // Two sets of 125 frames, filled by loadTextures in step 7.
            frameImages = new Image[2][125];
            counterCn = 0;
            break;

        case 6:
            // Runs twice, loading arrayCc[2] and then arrayCc[3], and resets counterCn once both
            // are loaded.
            imageArrayCe[counterCn] = ResourceLoader.loadImage(arrayCc[2+counterCn]);
            counterCn++;
            if (counterCn < 2)
            	counterCm--;
            else
            	counterCn = 0;
            break;

        case 7:
        	// Post-increment: loads set 0 and then set 1. counterCn is left at 2 here; step 13
        	// resets it before step 14 uses it.
        	loadTextures(counterCn++);
        	if(counterCn < 2)
                counterCm--;
            break;

        case 8:
        	cellWidths = new short[125];
        	// Only set 0 is measured. For example, a 48-pixel-wide frame with byteDf 4 gives a
        	// width of 12.
        	for(int i=0; i < frameImages[0].length; ++i)
        		if(frameImages[0][i]!=null)
        			cellWidths[i] = (short) (frameImages[0][i].getWidth() / byteDf);
        	arrayCc = null;
        	arrayCd = null;
                System.gc();
        	break;
        	
        case 9:
            // Closes "/4", which was opened in step 5.
            ResourceLoader.close();
            break;

        case 10:
            prepareAssets(false);
            break;

        case 11:
        	loadSpriteGroup(6);
            loadSpriteGroup(8);
            loadSpriteGroup(7);
            break;

        case 12:
        	try
        	{
	        	// The first group that throws ends the try, so any groups after it in this step
	        	// are not loaded.
	        	loadSpriteGroup(26);
	            loadSpriteGroup(47);
	            loadSpriteGroup(28);
	            loadSpriteGroup(27);
            }
            catch(Exception e)
            {
                // groups that fail to load are skipped
            }
            break;

        case 13:
            player = new Sprite(0);
            // The player's entity comes from the stageTable2 row for config[0]. Group 9 holds the
            // overlay graphics and is loaded only when the player has an overlay.
            counterEz = loadEntity(stageTable2[config[0]][0], player);
            loadSpriteGroup(counterEz);
            
            if(!player.noOverlay)
            	loadSpriteGroup(9);
                       
            cellArrayEj = new Sprite[2];
            for(int i=0; i < cellArrayEj.length; ++i)
            	cellArrayEj[i] = new Sprite(4);
           
            if(gameMode!=2 && gameMode!=3)
            {
                loadSpriteGroup(5);
                boss = new Sprite(2);
                boss.params = new short[12];
	            // The boss gets 12 params, with 120 in slot 6 and 200 in slot 9.
	            boss.params[6] = 120;
	            boss.params[9] = 200;
            }
            
            if(gameMode!=2 && gameMode!=3)
            {
            	cannon = new Sprite(1);
            	cannon.copyFrom(player);
            	// The cannon copies the player and halves params[9] with integer division, so 7
            	// becomes 3.
            	cannon.params[9]/=2;
            }
            if(gameMode!=2 && gameMode!=3)
            {
            	cellEe = new Sprite(3);
            	loadEntity(10, cellEe);
            	cellEe.params[9]/=2;
            	loadSpriteGroup(11);
            }
            cameraRig = new Sprite(5);
            
            loadSpriteGroup(4);
            
            if(gameMode!=2 && gameMode!=3)
	        {
	            cellEi = new Sprite(6);
	            cellEi.params = new short[12];
	            cellEi.params[6] = 200;
	            cellEi.params[9] = 200;
	            loadSpriteGroup(23);
            }

            System.gc();
            
            if(gameMode!=2 && gameMode!=3)
            	loadSpriteGroup(23);
            loadSpriteGroup(3);
            
            counterCn = 0;  	
            // "/5" stays open for step 14, which closes it after the last flagged sprite.
            ResourceLoader.open("/5");
            break;
                    
        case 14:
            // Skips unflagged indices and loads one flagged sprite per call. With flags set at 3
            // and 10, the first call loads 3, the second loads 10, and the third finds none and
            // closes the file.
            for (; counterCn < 51 && !flagArrayFr[counterCn]; counterCn++);
            
            if (counterCn < 51)
            {
                loadSprite(counterCn, false);
                counterCn++;
                counterCm--;
                break;
            }
            counterCn = 0;
            ResourceLoader.close();
            break;

        case 15:
        	// every visible colour of sprite 7's first palette becomes translucent black
        	for(int i=0; i < sprites[7].palettes[0].length; ++i)
        		if((sprites[7].palettes[0][i] & 0xff000000) != 0)
        			sprites[7].palettes[0][i] = 0x66000000;
        	
    		// Sprite 11 is expanded only in the modes where step 13 loaded it.
    		if(gameMode!=2 && gameMode!=3)
    		{
    			sprites[11].loadPalette(0, 0, -1, -1);
    			sprites[11].freeSource();
    		}
	        sprites[6].loadPalette(0, 0, -1, -1);
	        sprites[6].freeSource();
	        sprites[8].loadPalette(0, 0, -1, -1);
	        sprites[8].freeSource();
	        sprites[7].loadPalette(0, 0, -1, -1);
	        sprites[7].freeSource();
            break;

        case 16:
        	{
	            sprites[4].loadPalette(0, 0, -1, -1);
	            sprites[4].freeSource();
	            sprites[26].loadPalette(0, 0, -1, -1);
	            sprites[26].freeSource();
	            sprites[47].loadPalette(0, 0, -1, -1);
	            sprites[47].freeSource();
	            sprites[28].loadPalette(0, 0, -1, -1);
	            sprites[28].freeSource();
	            sprites[27].loadPalette(0, 0, -1, -1);
	            sprites[27].freeSource();
	            
	            // Same selection mapping as unloadMenuData, which kept exactly this sprite loaded.
	            int stageEntry0 = (config[4]<0)?1:config[4];
	            int n = GameData.selectionSprites[stageEntry0][1];
	            sprites[n].loadPalette(0, 0, -1, -1);
	            sprites[n].freeSource();
	            break;
        	}

        case 17:
        	// Layer 3 is replaced by game sprite 3, with its colour keys and colour map set before
        	// its palettes are expanded.
        	buttons[3] = sprites[3];
        	buttons[3].colorKeys = shortCh;
           	buttons[3].colorMap = shortTableCi[3];
            buttons[3].loadPalette(0, 0, -1, -1);
            buttons[3].loadPalette(1, 0, -1, -1);
            activeLayer = sprites[26];
            
            // Static graphics hooks on Sprite point at the loaded buttons. Slot 11 is set even in
            // modes 2 and 3, where it was not loaded here.
            Sprite.playerGraphics = sprites[counterEz];
            Sprite.cannonGraphics = sprites[11];
            Sprite.effectGraphics = sprites[6];
            Sprite.impactGraphics = sprites[8];
            Sprite.shadowGraphics = sprites[7];
            Sprite.pickupGraphics = sprites[4];
            break;
        	
        case 18:
	        if(gameMode!=2 && gameMode!=3)
	        {
	            int k;
	            // Picks a random palette other than the selection's body palette; when the draw
	            // matches it, the next palette is taken, wrapping around. For example, with 4
	            // variants, an excluded palette of 3 and a draw of 3, palette 0 is used.
	            if ((k = ResourceLoader.random(0, player.variantCount)) == cellFlags[config[0]][0])
	            {
	                k = (k + 1) % player.variantCount;
	            }
	            sprites[counterEz].palette = k;
	            
	            int i1 = sprites[counterEz].animationFrame(2, 0);
	            renderSprite(0, counterEz, i1);
	            
	            int j1 = sprites[counterEz].animationFrame(1, 0);
	            if (player.noOverlay)
	            {
	                renderSprite(1, counterEz, j1);
	            } else
	            {
	                // The overlay frame is rendered first into slot 1, and its pixels and header
	                // are saved before the body is rendered into the same slot.
	                renderSprite(1, 9, sprites[9].animationFrame(player.params[10], 0));
	                // *******JUNTAR LOS 2 DIBUJOS*******
	                int[] ai = spritePixels[1];
	                byte byte0 = dataBo[1][0];
	                byte byte1 = dataBo[1][1];
	                byte byte3 = dataBo[1][2];
	                byte byte6 = dataBo[1][3];
	                spritePixels[1] = (int[]) null;
	                dataBo[1] = (byte[]) null;
                    System.gc();
	                renderSprite(1, counterEz, j1);
	                int[] ai1 = spritePixels[1];
	                byte byte2 = dataBo[1][0];
	                byte byte4 = dataBo[1][1];
	                byte byte9 = dataBo[1][2];
	                byte byte12 = dataBo[1][3];
	                spritePixels[1] = (int[]) null;
	                dataBo[1] = (byte[]) null;
                    System.gc();
	                // The overlay is placed at the body's offset plus its own offset, and the
	                // result is the union box. For example, a body 20x30 at (-10,-20) with an
	                // overlay 8x6 at offset (2,-5) gives baseX -8 and baseY -25, a box of 20x35 at
	                // (-10,-25), and the overlay at column 2, row 0.
	                int baseX = byte3 + byte9;
	                int baseY = byte6 + byte12;
	                int minX = Math.min(byte9, baseX);
	                int minY = Math.min(byte12, baseY);
	                int width = Math.max(byte9 + byte2, baseX + byte0) - minX;
	                int height = Math.max(byte12 + byte4, baseY + byte1) - minY;
	                int ai2[] = new int[width * height];
	                // Overlay rows are copied whole; body pixels are copied only where the alpha
	                // is nonzero, so the body ends up drawn over the overlay.
	                for (int byte18 = 0; byte18 < byte1; byte18++)
	                     System.arraycopy(ai, byte18 * byte0, ai2, (baseY - minY + byte18) * width + (baseX - minX), byte0);
	                for (int i2 = 0; i2 < byte4; i2++)
	                {
	                    for (int j2 = 0; j2 < byte2; j2++)
	                        if ((ai1[i2 * byte2 + j2] & 0xff000000) != 0)
	                        	ai2[(byte12 - minY + i2) * width + (byte9 - minX + j2)] = ai1[i2 * byte2 + j2];

	                }

	                spritePixels[1] = ai2;
	                dataBo[1] = new byte[4];
	                dataBo[1][0] = (byte) width;
	                dataBo[1][1] = (byte) height;
	                dataBo[1][2] = (byte) minX;
	                dataBo[1][3] = (byte) minY;
	            }
            }
            // With no overlay there is nothing for step 19 to do, so the extra increment skips it.
            // Otherwise counterCn selects its two passes.
            if (player.noOverlay)
            {
                counterCm++;
                break;
            }
            counterCn = 0;
            break;

        case 19:
        	{
	            Button button = sprites[9];
	            byte byte8 = cellFlags[config[0]][1];
	            // The first pass uses animation params[10] and the second params[11]. For every
	            // frame, palette cellFlags[...][1] is expanded for each part index only.
	            short word0 = (counterCn == 0) ? player.params[10] : player.params[11];
	            for (int byte18 = 0; byte18 < button.animationLength(word0); byte18++)
	            {
	                int word1 = button.animationFrame(word0, byte18);
	                for (int l1 = 0; l1 < button.partCount(word1); l1++)
	                {
	                    int k2 = button.partIndex(word1, l1);
	                    button.loadPalette(byte8, k2, k2, -1);
	                }

	            }

	            counterCn++;
	            if (counterCn < 2)
	            {
	                counterCm--;
	                break;
	            }
	            // After the second pass the source is freed, the overlay palette is selected, and
	            // the button is published as overlayGraphics before slot 9 is unloaded.
	            button.freeSource();
	            button.palette = byte8;
	            Sprite.overlayGraphics = button;
	            unloadSprite(9);
	            break;
        	}

        case 20:
        	{
	            Button button = sprites[counterEz];
	            // Restores the body palette, replacing the random palette that step 18 used for
	            // the renders in slots 0 and 1.
	            byte byte8 = cellFlags[config[0]][0];
	            button.palette = byte8;
	            button.loadPalette(byte8, 0, -1, -1);
	            button.freeSource();
	            break;
        	}

        case 22:
        	// Renders frames 2 and 1 of sprite 5 into slots 3 and 2, then unloads sprite 5; this
        	// happens only in the modes where step 13 loaded it.
        	if(gameMode!=2 && gameMode!=3)
            {
	            renderSprite(3, 5, 2);
	            renderSprite(2, 5, 1);
	            unloadSprite(5);
            }
            System.gc();
            break;
            
        case 23:
            renderSprite(5, 7, 1);
            prepareAssets(true);
            break;
            
        case 24:
        	if(gameMode!=2 && gameMode!=3)
            {
	            // After frame 0 is rendered into slot 4, only frames 3 and 4 of the current
	            // palette are kept; every other frame image is nulled.
	            Button p = sprites[23];
	            p.loadPalette(0, 0, -1, -1);
	            p.freeSource();
	            renderSprite(4, 23, 0);
	            for(int i1=0; i1 < p.frameCount; ++i1)
	            	if(i1<3 || i1>4)
	            		p.frames[p.palette][i1] = null;
            }
        	break;

        case 25:
            applyStatsToUnit(player, arrayAj);
            break;

        case 26:
            arrayBv = new int[1];
            arrayBw = new int[1];
            cellFlagsSet = new boolean[1];
	        initRandomOffsets();
            break;

        case 27:
        	// The flags are needed only by step 14, so they are dropped here.
        	flagArrayFr = (boolean[])null;
            break;

        case 28:
            return true;

        default:
            break;
        }
        counterCm++;
        return false;
    }

}
