/*
 * Holds the game's global state in static fields and provides static helpers for key-state
 * bookkeeping, screen switching, game reset, loading grouped item stats, sprite caching and
 * scaling, triangle clipping, number formatting and text wrapping. Key counters in dataBuf are
 * copied into keyBindings and advanced once per advanceFlags call. Screen changes all go through
 * applyState, which also re-arms the input flags. loadData must run before computeStats or
 * scaleByStat-based helpers, since they read mapData, levelMods and bonusPct. drawSprite fills the
 * spritePixels/tileData cache that drawScaledImage reads, and both use pixelBuffer as scratch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] keyCodes = {169, 170, 177, 171, 190, 172, 173, 174};
    /**
     * Ascending table of 31 values from 0 to 1000000, with steps of 20000 up to 300000 and 50000
     * after that.
     */
    static final int scoreThresholds[] = {
        0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000,
        350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000
    };
    static final int levelCount;
    static final int slotCount;
    static Graphics screenGraphics;
    /**
     * Per-key values seen by game logic for the current tick, 20 slots indexed by the codes
     * mapKeyToByte returns.
     */
    static byte[] keyBindings;
    /**
     * Per-key counters behind keyBindings; advanceFlags copies them and then ages them by one
     * step.
     */
    static byte[] dataBuf;
    static int screenId;
    static int prevScreenId;
    static int tickCount;
    static byte pendingState;
    static boolean redrawNeeded;
    static boolean touchActive;
    static int frameTicks;
    static boolean initialized;
    static int[] menuSelection;
    static boolean blockInput;
    static byte[] gameState;
    static boolean dirty2;
    static boolean finished2;
    static int[] statCounters;
    static int storedValue;
    static int[] groupNames;
    static int[] colorTable;
    static byte[] maxOptions;
    static int[][] groupItems;
    static byte[][] moveDurations;
    static byte[][][] mapData;
    static byte[] levelMods;
    static int[] frameCounts;
    static byte[][] boardCells;
    static byte[] rowBuffer;
    static boolean useMetric;
    static boolean hasBonusB;
    static int bonusPoints2;
    static byte[][] bestRanks;
    static int[][] bestScores;
    static int coins;
    static int bestScore;
    static int sessionScore;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static byte[][] tileData;
    static int[][] spritePixels;
    static int flashTimer;
    static int timerStart;
    static int timerRemaining;
    static Sprite[] fonts;
    static int cooldown;
    static boolean cooling;
    static int menuIndex2;
    static boolean cheatMode;
    static int[] bonusPct;
    static final byte[] letterCodes;
    static int numberStart;
    static int numberEnd;
    public static String inputText;
    static int checksum;
    static int barPosition;
    public static boolean canStartLeft;
    public static boolean canStartRight;
    public static boolean resetRequested;

    /**
     * Maps MIDP key codes to slots 1..19 and unknown keys to 0. The digits '0'..'9' (48..57) give
     * 1..10, so '5' (53) gives 6. '*' gives 16, '#' gives 17, -1..-5 give 11..15, -6 gives 18 and
     * -7 gives 19.
     */
    private static byte mapKeyToByte(int kc) {
        switch (kc) {
            case -7:
                return (byte) 19;
            case -6:
                return (byte) 18;
            case -5:
                return (byte) 15;
            case -4:
                return (byte) 14;
            case -3:
                return (byte) 13;
            case -2:
                return (byte) 12;
            case -1:
                return (byte) 11;
            case 35:
                return (byte) 17;
            case 42:
                return (byte) 16;
            case 48:
                return (byte) 1;
            case 49:
                return (byte) 2;
            case 50:
                return (byte) 3;
            case 51:
                return (byte) 4;
            case 52:
                return (byte) 5;
            case 53:
                return (byte) 6;
            case 54:
                return (byte) 7;
            case 55:
                return (byte) 8;
            case 56:
                return (byte) 9;
            case 57:
                return (byte) 10;
            default:
                return (byte) 0;
        }
    }

    /**
     * Copies every counter into keyBindings, then ages the counter. A negative counter drops to 0,
     * and a positive one grows by one until it reaches 126. Slots 18 and 19 are also negated, so
     * starting from 1 they read 1, then -2, then 0.
     */
    private static void advanceFlags() {
        for (int i = 0; i < 20; i++) {
            // Slots 18 and 19 are only passed through while canStartLeft or canStartRight,
            // respectively, is set; otherwise keyBindings keeps its earlier value for that slot.
            if ((i != 18 || canStartLeft) && (i != 19 || canStartRight)) {
                keyBindings[i] = dataBuf[i];
            }
            if (dataBuf[i] != 0) {
                if (dataBuf[i] < 0) {
                    dataBuf[i] = 0;
                } else if (dataBuf[i] < 126) {
                    dataBuf[i]++;
                    if (i < 18) {
                        continue;
                    }
                    // the two soft keys flip to negative once held
                    dataBuf[i] = (byte) (dataBuf[i] * -1);
                }
            }
        }
    }

    /**
     * Zeroes all 20 slots of both arrays, so no key reads as held or just released.
     */
    private static void clearFlags() {
        for (int i = 0; i < 20; i++) {
            keyBindings[i] = 0;
            dataBuf[i] = 0;
        }
    }

    /**
     * Starts at slot 1, so the slot for unmapped keys is never tested.
     */
    private static boolean hasNegativeFlag() {
        for (int i = 1; i < 20; i++) {
            if (keyBindings[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every screen change funnels through here. It records the outgoing screen, clears
     * pendingState and sets the redraw, touch and reset flags. It also re-enables slots 18 and 19
     * in advanceFlags.
     */
    private static void applyState(int id) {
        prevScreenId = screenId;
        screenId = id;
        pendingState = (byte) 0;
        redrawNeeded = true;
        touchActive = true;
        ButtonBar.reset();
        resetRequested = true;
        canStartRight = true;
        canStartLeft = true;
        // The empty catch means a menuSelection that is null or shorter than two entries does not
        // stop the switch, which has already completed.
        try {
            menuSelection[0] = -1;
            menuSelection[1] = -1;
        } catch (Exception exception) {
        }
    }

    /**
     * tickCount is set after applyState, and showSavedScreen later passes it back as a screen id.
     */
    static void showScreenAt(int id, int tick) {
        applyState(id);
        tickCount = tick;
    }

    private static void showSavedScreen() {
        applyState(tickCount);
    }

    /**
     * applyState first stores the current screen as prevScreenId, so two calls in a row bounce
     * between the same two screens.
     */
    private static void showPreviousScreen() {
        applyState(prevScreenId);
    }

    /**
     * Allocates the shared arrays in order; resetState must come after gameState and boardCells
     * exist because it writes into both. initialized is set last, so it stays false if any step
     * throws.
     */
    private static void initGame() throws Exception {
        Actor.sharedTable = (int[][]) null;
        cooldown = 0;
        cooling = false;
        dirty2 = false;
        finished2 = true;
        sprites = new Sprite[51];
        fonts = new Sprite[4];
        pixelBuffer = new int[15000];
        // Sprite and this class share one scratch buffer, so anything written there by one is
        // overwritten by the other's next drawing pass.
        Sprite.sharedPixels = pixelBuffer;
        gameState = new byte[6];
        boardCells = new byte[slotCount][9];
        statCounters = new int[22];
        initCounters();
        frameCounts = new int[5];
        frameTicks = -1;
        ResourceLoader.setup(9, 50);
        blockInput = false;
        hasBonusB = false;
        bestRanks = new byte[6][5];
        bestScores = new int[6][5];
        resetState();
        initialized = true;
    }

    /**
     * Zeroes scores, coins and counters, and refills gameState with fixed starting values. It also
     * clears every boardCells slot and restores the default options.
     */
    private static void resetState() {
        coins = 0;
        checksum = 0;
        barPosition = 0;
        bestScore = 0;
        bonusPoints2 = 0;
        updateRank();
        gameState[4] = (byte) -1;
        gameState[1] = (byte) 0;
        gameState[2] = (byte) 0;
        gameState[0] = (byte) 1;
        gameState[3] = (byte) 0;
        gameState[5] = (byte) 0;
        for (int i = 0; i < slotCount; i++) {
            for (int j = 0; j < 9; j++) {
                boardCells[i][j] = 0;
            }
        }
        sessionScore = 0;
        useMetric = true;
        menuIndex2 = 0;
        cheatMode = false;
        inputText = null;
    }

    /**
     * timerStart holds a text id that drawTitle looks up; timerRemaining counts down in tickTimer.
     */
    static void startTimer(int condState) {
        flashTimer = 0;
        timerRemaining = 2;
        timerStart = condState;
    }

    /**
     * With timerRemaining at 2, the first two calls only count down to 0. The third call sets
     * flashTimer to 16384 and moves to -1. Every later call returns at once until startTimer runs
     * again.
     */
    private static void tickTimer() {
        if (timerRemaining < 0) {
            return;
        }
        switch (timerRemaining) {
            case 0:
                flashTimer = 16384;
                break;
        }
        timerRemaining--;
    }

    private static void drawTitle(int cond, int progress) {
        fonts[3].drawText(screenGraphics, ResourceLoader.getText(timerStart), cond, progress, 17);
    }

    /**
     * Reads the data stream in a fixed order: four modifier bytes, then nine groups. Each group
     * holds a short name id, a color byte, an item count n and a raw short for item 0. Items
     * 1..n-1 each follow with a packed short, a duration byte, a byte for stat 0 and a short of
     * four stat nibbles.
     */
    private static void loadData(int dataId) throws Exception {
        ResourceLoader.open(dataId);
        levelMods = new byte[5];
        // levelMods[0] is never read from the stream and stays 0.
        for (int i = 1; i < 5; i++) {
            levelMods[i] = (byte) ResourceLoader.readByte();
        }
        groupNames = new int[9];
        colorTable = new int[9];
        maxOptions = new byte[9];
        groupItems = new int[9][];
        moveDurations = new byte[9][];
        mapData = new byte[9][][];
        for (int groupIdx = 0; groupIdx < 9; groupIdx++) {
            groupNames[groupIdx] = ResourceLoader.readShort();
            colorTable[groupIdx] = ResourceLoader.readByte();
            // The count must be at least 1, because item 0 is always written; the byte cast turns
            // counts above 127 into negative array sizes.
            maxOptions[groupIdx] = (byte) ResourceLoader.readByte();
            groupItems[groupIdx] = new int[maxOptions[groupIdx]];
            mapData[groupIdx] = new byte[maxOptions[groupIdx]][5];
            moveDurations[groupIdx] = new byte[maxOptions[groupIdx]];
            // Item 0 keeps its raw short unmasked, and its duration and stats stay zero, so it
            // acts as the neutral choice.
            groupItems[groupIdx][0] = ResourceLoader.readShort();
            for (int itemIdx = 1; itemIdx < maxOptions[groupIdx]; itemIdx++) {
                int itemVal = ResourceLoader.readShort();
                groupItems[groupIdx][itemIdx] = itemVal & 4095;
                moveDurations[groupIdx][itemIdx] = (byte) ResourceLoader.readByte();
                mapData[groupIdx][itemIdx][0] = (byte) ResourceLoader.readByte();
                // top four bits of the item value hold the sign of each stat
                int signBits = itemVal >> 12;
                int statVal = ResourceLoader.readShort();
                for (int statIdx = 1; statIdx < 5; statIdx++) {
                    // Each stat is one 4-bit field: stat 1 in bits 0-3 through stat 4 in bits
                    // 12-15. With statVal 0x4321 and sign bits 0101, stats 1..4 become -1, 2, -3
                    // and 4.
                    mapData[groupIdx][itemIdx][statIdx] = (byte) ((statVal >> (statIdx - 1) * 4) & 15);
                    if (((signBits >> (statIdx - 1)) & 1) != 0) {
                        mapData[groupIdx][itemIdx][statIdx] = (byte) (-mapData[groupIdx][itemIdx][statIdx]);
                    }
                }
            }
        }
        // bonusPct is allocated fresh before computeStatMaxima adds into it, so reloading does not
        // accumulate totals.
        bonusPct = new int[5];
        computeStatMaxima();
    }

    /**
     * For stats 1..4, adds each group's best item value into bonusPct. Each group starts from the
     * zero stats of item 0, so a group whose items are all negative adds 0.
     */
    private static void computeStatMaxima() {
        for (int statIdx = 1; statIdx < 5; statIdx++) {
            for (int groupIdx = 0; groupIdx < 9; groupIdx++) {
                byte maxVal = mapData[groupIdx][0][statIdx];
                for (int itemIdx = 1; itemIdx < maxOptions[groupIdx]; itemIdx++) {
                    if (maxVal < mapData[groupIdx][itemIdx][statIdx]) {
                        maxVal = mapData[groupIdx][itemIdx][statIdx];
                    }
                }
                bonusPct[statIdx] += maxVal;
            }
        }
    }

    /**
     * groupIndex must hold nine item indices, each below the matching maxOptions. The sums are
     * turned into fixed point with 12 fraction bits, scaled by levelMods as a percentage.
     */
    private static void computeStats(int[] outStats, byte[] groupIndex) {
        for (int i = 0; i < 5; i++) {
            outStats[i] = 0;
        }
        for (int groupIdx = 0; groupIdx < 9; groupIdx++) {
            for (int statIdx = 0; statIdx < 5; statIdx++) {
                outStats[statIdx] += mapData[groupIdx][groupIndex[groupIdx]][statIdx];
            }
        }
        for (int i = 0; i < 5; i++) {
            // The multiply and shift come before the divide so the fraction survives. A sum of 5
            // with a modifier of 40 gives (200<<12)/100 = 8192, which is 2.0. Slot 0 stays 0 as
            // loaded, because levelMods[0] is 0.
            outStats[i] = (outStats[i] * levelMods[i]) << 12;
            outStats[i] /= 100;
        }
    }

    /**
     * Returns baseVal*(1+scale/4096). Stat 3 is negated, so a higher value lowers the result: base
     * 1000 at scale 2048 gives 1500, or 500 for stat 3.
     */
    private static int scaleByStat(int baseVal, int statIdx, int[] scaleVals) {
        int scale = scaleVals[statIdx];
        if (statIdx == 3) {
            scale = -scale;
        }
        return baseVal + ((baseVal * scale) >> 12);
    }

    /**
     * rowBuffer needs at least nine entries.
     */
    private static void copyBoardRow(int side) {
        for (int i = 0; i < 9; i++) {
            rowBuffer[i] = boardCells[side][i];
        }
    }

    /**
     * Each call compounds on the current values, so applying the same stats twice scales twice.
     */
    private static void applyStats(Actor actor, int[] scaleVals) {
        for (int i = 0; i < 4; i++) {
            actor.levels[i] = scaleByStat(actor.levels[i], 1, scaleVals);
        }
        actor.weight = scaleByStat(actor.weight, 3, scaleVals);
    }

    // Renders one frame of a sprite into a cached ARGB buffer for later scaling.
    private static void drawSprite(int idx, int idx2, int idx3) {
        Sprite sprite = sprites[idx2];
        int[] region = new int[4];
        // The region is used as left, top, right and bottom, so the cached frame is the tight box
        // around all parts.
        sprite.getFrameBounds(region, idx3, 0, 0, 0);
        int minX = region[0];
        int minY = region[1];
        int regionWidth = region[2] - region[0];
        int regionHeight = region[3] - region[1];
        System.gc();
        int[] outBuf = new int[regionWidth * regionHeight];
        byte b = sprite.framePartCounts[idx3];
        // Each part takes four bytes in frameParts: tile index, x, y and flip flags.
        int offset = sprite.framePartOffsets[idx3] << 2;
        for (int j = 0; j < b; j++) {
            byte idxB = sprite.frameParts[offset++];
            int x = sprite.frameParts[offset++] - minX;
            int y = sprite.frameParts[offset++] - minY;
            byte b2 = sprite.frameParts[offset++];
            byte b3 = sprite.tileWidths[idxB];
            byte b4 = sprite.tileHeights[idxB];
            // Bit 0 of the part flags mirrors horizontally and bit 1 mirrors vertically.
            boolean flag = (b2 & 1) != 0;
            boolean flag2 = (b2 & 2) != 0;
            // The copy loop reads the tile from pixelBuffer row by row starting at 0, so the tile
            // must be there after whichever branch runs.
            if (sprite.rawTiles != null) {
                sprite.decodeTile(idxB, 0);
            } else if (!(sprite.tileImages == null || sprite.tileImages[sprite.paletteIndex] == null || sprite.tileImages[sprite.paletteIndex][idxB] == null)) {
                copyImageRegion(sprite.tileImages[sprite.paletteIndex][idxB], pixelBuffer, 0, b3, 0, 0, b3, b4);
            }
            int i3 = 0;
            // A vertical flip walks destination rows bottom-up while the source index still
            // advances forward.
            int i4 = flag2 ? b4 - 1 : 0;
            int i5 = flag2 ? -1 : b4;
            int i6 = flag2 ? -1 : 1;

            for (int i7 = i4; i7 != i5; i7 += i6) {
                int outIdx = ((y + i7) * regionWidth) + x;
                if (!flag) {
                    int remaining = b3;
                    while (true) {
                        int cnt = remaining;
                        remaining = cnt - 1;
                        if (cnt <= 0) {
                            break;
                        }
                        // Only pixels with nonzero alpha are copied, so later parts overlay
                        // earlier ones without erasing them.
                        if ((pixelBuffer[i3] & -16777216) != 0) {
                            outBuf[outIdx] = pixelBuffer[i3];
                        }
                        i3++;
                        outIdx++;
                    }
                } else {
                    // A horizontal flip jumps to the row's last source pixel and reads backwards.
                    // For width 3 it reads 2, 1 and 0, then the i3++ below lands on 3, the next
                    // row's start.
                    i3 += b3 - 1;
                    for (int k = 0; k < b3; k++) {
                        if ((pixelBuffer[i3 - k] & -16777216) != 0) {
                            outBuf[outIdx] = pixelBuffer[i3 - k];
                        }
                        outIdx++;
                    }
                    i3++;
                }
            }
        }
        spritePixels[idx] = outBuf;
        // The sizes and offsets are stored as signed bytes, so only values in -128..127 read back
        // unchanged.
        tileData[idx] = new byte[4];
        tileData[idx][0] = (byte) regionWidth;
        tileData[idx][1] = (byte) regionHeight;
        tileData[idx][2] = (byte) minX;
        tileData[idx][3] = (byte) minY;
    }

    /**
     * scale is in units of 1/4096 and capped at 8192 (2x). Each output pixel samples the nearest
     * source pixel measured from the image centre. Flag bits 0 and 1 mirror horizontally and
     * vertically by choosing where and in which direction rows and columns are written.
     * scaledW*scaledH must fit in pixelBuffer.
     */
    static void drawScaledImage(int idx, int scale, int posX, int posY, int flags) {
        int[] px = spritePixels[idx];
        if (scale > 8192) {
            scale = 8192;
        }
        byte w = tileData[idx][0];
        byte h = tileData[idx][1];
        byte oX = tileData[idx][2];
        byte oY = tileData[idx][3];
        int scaledW = (w * scale) >> 12;
        int scaledH = (h * scale) >> 12;
        int scaledX = (oX * scale) >> 12;
        int scaledY = (oY * scale) >> 12;

        int startI = ((flags & 1) == 0) ? 0 : (scaledW - 1);
        int dI = ((flags & 1) == 0) ? 1 : -1;
        int startJ = ((flags & 2) == 0) ? 0 : (scaledH - 1);
        int dJ = ((flags & 2) == 0) ? 1 : -1;

        int dest = startJ * scaledW;
        for (int j = 0; j < scaledH; j++) {
            int dest2 = startI + dest;
            for (int i = 0; i < scaledW; i++) {
                // For w=40 at scale 6144 (1.5x), scaledW is 60. Column 0 maps to (-30<<12)/6144+20
                // = 0 and column 59 maps to 19+20 = 39. The clamps below catch rounding past
                // either edge.
                int srcX = ((((i - (scaledW >> 1)) << 12) / scale) + (w >> 1));
                int srcY = ((((j - (scaledH >> 1)) << 12) / scale) + (h >> 1));
                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcX >= w) {
                    srcX = w - 1;
                }
                if (srcY < 0) {
                    srcY = 0;
                }
                if (srcY >= h) {
                    srcY = h - 1;
                }
                pixelBuffer[dest2] = px[srcX + (srcY * w)];
                dest2 += dI;
            }
            dest += dJ * scaledW;
        }
        // The cached offset is scaled too, so the frame keeps the same anchor around posX,posY at
        // every size.
        int destX = posX + scaledX;
        int destY = posY + scaledY;

        // drawRGB runs with alpha processing on; any exception it throws is swallowed and the
        // frame is simply skipped.
        try {
            screenGraphics.drawRGB(pixelBuffer, 0, scaledW, destX, destY, scaledW, scaledH, true);
        } catch (Exception ex) {
        }
    }

    /**
     * Takes x, y, width and height. It fills nothing if the rectangle misses the clip area and
     * otherwise trims each side to the clip. With a clip starting at x=0, x=-10 and width 50
     * become x=0 and width 40.
     */
    private static void fillClippedRect(int x1, int x2, int x3, int x4) {
        int x5 = screenGraphics.getClipX();
        int x6 = screenGraphics.getClipWidth() + x5;
        int y1 = screenGraphics.getClipY();
        int y2 = screenGraphics.getClipHeight() + y1;
        if (x1 < x6 && x1 + x3 >= x5 && x2 < y2 && x2 + x4 >= y1) {
            if (x1 < x5) {
                int diff = x5 - x1;
                x1 += diff;
                x3 -= diff;
            }
            if (x1 + x3 >= x6) {
                x3 -= (x1 + x3) - x6;
            }
            if (x2 < y1) {
                int diff3 = y1 - x2;
                x2 += diff3;
                x4 -= diff3;
            }
            if (x2 + x4 >= y2) {
                x4 -= (x2 + x4) - y2;
            }
            screenGraphics.fillRect(x1, x2, x3, x4);
        }
    }

    static void fillTriangle(int coord1, int coord2, int coord3, int coord4, int coord5, int coord6) {
        fillClippedTriangle(screenGraphics, coord1, coord2, coord3, coord4, coord5, coord6);
    }

    // Clips the triangle to the 240x320 screen and fills the resulting polygon as a fan.
    private static final void fillClippedTriangle(Graphics gg, int x1, int y1, int x2, int y2, int x3, int y3) {
        // When all three corners are on screen, the triangle is drawn directly with no clipping
        // work.
        if (isInsideScreen(x1, y1) && isInsideScreen(x2, y2) && isInsideScreen(x3, y3)) {
            gg.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        // The first vertex is repeated so edge i always runs from point i to point i+1.
        int[][] triangleCoords = {
            {x1, y1}, {x2, y2}, {x3, y3}, {x1, y1}
        };
        // For j=0..3 the border lines are x=0, y=0, x=240 and y=320; even j selects a vertical
        // line in intersectEdge.
        int[] triangleClip = {0, 0, 240, 320, 0};
        int[] triangleClip2 = {0, 0, 0, 0, 0};
        // Each edge adds at most one vertex and four border crossings, so 15 points at most fit in
        // the 24 slots.
        int[][] intercepts = new int[24][];
        int counter = 0;
        for (int i = 0; i < 3; i++) {
            if (isInsideScreen(triangleCoords[i][0], triangleCoords[i][1])) {
                intercepts[counter++] = triangleCoords[i];
                // An inside vertex is kept, and if the next vertex is inside too the whole edge is
                // visible and no crossings need testing.
                if (isInsideScreen(triangleCoords[i + 1][0], triangleCoords[i + 1][1])) {
                    continue;
                }
            }
            boolean inCorner = false;
            for (int j = 0; j < 4; j++) {
                int[] intercept = intersectEdge(triangleCoords[i][0], triangleCoords[i][1], triangleCoords[i + 1][0],
                        triangleCoords[i + 1][1], j % 2 == 0, triangleClip[j]);
                // A crossing is dropped if it equals either endpoint, lies beyond the segment's
                // extent or falls outside the screen.
                if ((intercept[0] == triangleCoords[i][0] && intercept[1] == triangleCoords[i][1]) || (intercept[0] == triangleCoords[i + 1][0] && intercept[1] == triangleCoords[i + 1][1]) || !isOnSegment(intercept, triangleCoords[i], triangleCoords[i + 1]) || !isInsideScreen(intercept[0], intercept[1])) {
                    continue;
                }
                // An edge through a screen corner crosses both a vertical and a horizontal border
                // at that same point. The toggle keeps the first of these hits and drops the
                // second.
                if (isScreenCorner(intercept[0], intercept[1])) {
                    if (inCorner) {
                        inCorner = false;
                        continue;
                    } else {
                        inCorner = true;
                    }
                }
                intercepts[counter++] = intercept;
            }
        }
        // Fewer than three points, such as a triangle that only touches the screen, enclose no
        // area, so nothing is drawn.
        if (counter < 3) {
            return;
        }
        // This draws consecutive triples and then two closing triangles that wrap back to the
        // first points. With four points it draws (0,1,2) and (1,2,3), then (2,3,0) and (3,0,1).
        int i = 0;
        while (intercepts[i] != null && intercepts[i + 1] != null && intercepts[i + 2] != null) {
            gg.fillTriangle(intercepts[i][0], intercepts[i][1], intercepts[i + 1][0], intercepts[i + 1][1], intercepts[i + 2][0], intercepts[i + 2][1]);
            i++;
        }
        gg.fillTriangle(intercepts[i][0], intercepts[i][1], intercepts[i + 1][0], intercepts[i + 1][1], intercepts[0][0], intercepts[0][1]);
        gg.fillTriangle(intercepts[i + 1][0], intercepts[i + 1][1], intercepts[0][0], intercepts[0][1], intercepts[1][0], intercepts[1][1]);
    }

    /**
     * Bounds are inclusive, so x=240 and y=320 count as on screen, matching the clip lines used
     * above.
     */
    private static final boolean isInsideScreen(int x, int y) {
        if (x < 0) {
            return false;
        }
        if (x > 240) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (y > 320) {
            return false;
        }
        return true;
    }

    /**
     * Checks only the x range, or the y range when the endpoints share an x. Identical endpoints
     * return false.
     */
    private static final boolean isOnSegment(int[] p, int[] p1, int[] p2) {
        if (p1[0] < p2[0]) {
            if (p[0] >= p1[0] && p[0] <= p2[0]) {
                return true;
            }
        } else if (p2[0] < p1[0]) {
            if (p[0] >= p2[0] && p[0] <= p1[0]) {
                return true;
            }
        } else if (p1[1] < p2[1]) {
            if (p[1] >= p1[1] && p[1] <= p2[1]) {
                return true;
            }
        } else if (p2[1] < p1[1]) {
            if (p[1] >= p2[1] && p[1] <= p1[1]) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isScreenCorner(int x, int y) {
        if ((x == 0 || x == 240) && (y == 0 || y == 320)) {
            return true;
        }
        return false;
    }

    /**
     * isXAxis intersects the segment's line with the vertical line x=coord; otherwise it uses the
     * horizontal line y=coord. A parallel segment gets Integer.MAX_VALUE in the free coordinate,
     * which isInsideScreen then rejects. The int casts truncate toward zero.
     */
    private static final int[] intersectEdge(float x1, float y1, float x2, float y2, boolean isXAxis, float coord) {
        int[] coords = new int[2];
        if (isXAxis) {
            coords[0] = (int) coord;
            if (x2 == x1) {
                coords[1] = Integer.MAX_VALUE;
            } else {
                coords[1] = (int) (y1 + (((y2 - y1) / (x2 - x1)) * (coord - x1)));
            }
        } else {
            coords[1] = (int) coord;
            if (y2 == y1) {
                coords[0] = Integer.MAX_VALUE;
            } else {
                coords[0] = (int) (x1 + (((x2 - x1) / (y2 - y1)) * (coord - y1)));
            }
        }

        return coords;
    }

    // Writes the number right-aligned into letterCodes, with an optional unit suffix.
    private static void formatNumber(int value, int unit, int decimalPlace) {
        boolean negative = false;
        int digitCount = 0;
        if (value < 0) {
            value = -value;
            negative = true;
        }
        // The text is built backwards from the end of letterCodes, so it is always right-aligned.
        int i = letterCodes.length - 1;
        if (unit >= 0) {
            byte[] unit_bytes = ResourceLoader.getTextBytes(unit);
            int unit_len = unit_bytes.length;
            // The unit text goes last, with one space (32) in front of it.
            System.arraycopy(unit_bytes, 0, letterCodes, (i - unit_len) + 1, unit_len);
            i -= unit_len;
            int i2 = i;
            i--;
            letterCodes[i2] = 32;
        }
        do {
            digitCount++;
            int i3 = i;
            i--;
            // Adding 48 turns each digit into its ASCII character.
            letterCodes[i3] = (byte) ((value % 10) + 48);
            value /= 10;
            // A '.' goes in once decimalPlace digits are written, so 1234 with decimalPlace 2
            // gives "12.34". The point only appears if the number has that many digits, so 5
            // prints as "5".
            if (decimalPlace == digitCount) {
                int i4 = i;
                i--;
                letterCodes[i4] = 46;
            }
            // For unit ids 333 and 108 a space goes in after every third digit when more digits
            // follow, so 1234567 becomes "1 234 567".
            if (value > 0 && (unit == 333 || unit == 108) && digitCount % 3 == 0) {
                int i5 = i;
                i--;
                letterCodes[i5] = 32;
            }
            // Stops when the buffer start is reached, so an overlong number keeps only its lowest
            // digits.
            if (i < 0) {
                break;
            }
        } while (value > 0);
        if (negative && i >= 0) {
            int i6 = i;
            i--;
            letterCodes[i6] = 45;
        }
        // numberStart..numberEnd marks the written slice; the bytes before it are left as they
        // were.
        numberStart = i + 1;
        numberEnd = letterCodes.length;
    }

    private static int drawFormattedNumber(int value, int unit, int decimalPlace, int col, int x, int y, int flags) {
        formatNumber(value, unit, decimalPlace);
        // The range limits drawUtf8Text to the formatted slice; it is reset to -1 afterwards. The
        // width measured during the draw is returned.
        Sprite.rangeStart = numberStart;
        Sprite.rangeEnd = numberEnd;
        drawUtf8Text(letterCodes, col, x, y, flags);
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        return Sprite.measuredWidth;
    }

    // Returns the index at which the line starting at start has to break to fit maxWidth.
    private static int wrapLength(String str, int col, int start, int maxWidth) {
        int strLen = str.length();
        int sum = 0;
        int i = start;
        int lastSpace = i;
        boolean isLetter = true;
        int wordStart = i;
        // Word widths come from measureText, which leaves its result in Sprite.measuredWidth; each
        // space adds metrics[3]. The result is the last space before the line overflows. If the
        // first word alone overflows, the break falls right after that word.
        while (sum < maxWidth) {
            if (i == strLen || str.charAt(i) == '\n') {
                if (isLetter) {
                    fonts[col].measureText(str, wordStart, i);
                    sum += Sprite.measuredWidth;
                }
                // At the end of the text or a newline, the line breaks there if everything fit, or
                // if no earlier space was found.
                if (sum < maxWidth || lastSpace == start) {
                    lastSpace = i;
                }
                return lastSpace;
            }
            if (isLetter) {
                if (str.charAt(i) == ' ') {
                    fonts[col].measureText(str, wordStart, i);
                    sum += Sprite.measuredWidth;
                    if (sum >= maxWidth) {
                        // Suppose "ab" and "cd" are 10 wide and a space is 3, with maxWidth 20.
                        // "ab" fits and position 2 is recorded. The space brings the total to 13,
                        // and "cd" reaches 23, so the break is at 2.
                        if (lastSpace == start) {
                            lastSpace = i;
                        }
                        return lastSpace;
                    }
                    lastSpace = i;
                    isLetter = false;
                } else {
                    i++;
                }
            } else if (str.charAt(i) == ' ') {
                sum += fonts[col].metrics[3];
                i++;
            } else {
                wordStart = i;
                isLetter = true;
            }
        }
        return lastSpace;
    }

    /**
     * Returns null if decoding, wrapping or re-encoding throws.
     */
    private static byte[] wrapBytes(byte[] inBytes, int col, int maxWidth) {
        try {
            String outStr = wrapText(new String(inBytes, "UTF-8"), col, maxWidth);
            return outStr.getBytes("UTF-8");
        } catch (Exception ex) {
        }
        return null;
    }

    private static String wrapText(String input, int col, int maxWidth) {
        String output = new String(input);
        int strLen = output.length();
        int i = 0;
        while (i < strLen) {
            int newLength = wrapLength(input, col, i, maxWidth);
            // If no progress was made and the position is not a newline, the rest is taken as one
            // line so the loop still ends.
            if (newLength == i && input.charAt(newLength) != '\n') {
                newLength = strLen;
            }
            if (newLength < strLen) {
                // The character at the break, a space or newline, is replaced by '\n', so lengths
                // do not change. That is why breaks found in input stay valid indices into output,
                // and "ab cd" broken at 2 becomes "ab\ncd".
                output = new StringBuffer().append(output.substring(0, newLength)).append('\n').append(output.substring(newLength + 1)).toString();
            }
            i = newLength + 1;
        }
        return output;
    }

    /**
     * The next four methods look up the font by index and draw through Sprite.drawText. The
     * localized variants fetch their text by id from ResourceLoader. Only the wrapped variants
     * pass allow_split on; the others always pass false.
     */
    private static void drawLocalizedText(int textId, int font, int x, int y, int flags) {
        fonts[font].drawText(screenGraphics, ResourceLoader.getText(textId), x, y, flags, false);
    }

    private static void drawLocalizedTextWrapped(int textId, int font, int x, int y, int flags, boolean allow_split) {
        fonts[font].drawText(screenGraphics, ResourceLoader.getText(textId), x, y, flags, allow_split);
    }

    private static void drawString(String s, int col, int x, int y, int flags) {
        fonts[col].drawText(screenGraphics, s, x, y, flags, false);
    }

    private static void drawStringWrapped(String s, int col, int x, int y, int flags, boolean allow_split) {
        fonts[col].drawText(screenGraphics, s, x, y, flags, allow_split);
    }
}
