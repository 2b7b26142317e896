/*
 * Loads font and level resources into static tables shared across the canvas, and builds per-row
 * gradient images from a scene strip. initTables fills the character index and glyph tables, and
 * loadLayer attaches them to each font, so initTables has to run first. loadLevelData reads one
 * record stream in a fixed field order and sets most of the remaining fields. applyLinks and the
 * image builders then read those fields. releaseLayers and applyLinks drop references and call the
 * collector so memory can be reclaimed between scenes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    static final int SCREEN_MODE;

    static int dialogState;

    static Graphics graphics;

    static int sceneType;

    static Sprite[] sprites;

    /**
     * Scratch row for buildGradientImages: each generated image of width y is written here first,
     * so it must hold at least as many ints as the widest row (518 for buildSceneImages).
     */
    static int[] pixelBuffer;

    /**
     * Sized 10 + layerCount by loadLevelData; the slots from 10 upward line up with the 10 + i
     * slot numbers that applyLinks passes for layer i.
     */
    static byte[][] tileData;

    /**
     * Allocated with the same 10 + layerCount length as tileData, so both share one slot
     * numbering.
     */
    static int[][] spritePixels;

    static Sprite[] fonts;

    /**
     * Maps a character code (below 560) to its position in charCodes; codes not in charCodes map
     * to 0.
     */
    static short[] charIndex;

    /**
     * Four tables of four shorts, one per font slot; loadLayer hands table j to font j.
     */
    static short[][] glyphTables;

    /**
     * Seven mixed byte and short values from the level record; entries 4, 5 and 6 feed
     * buildSceneImages as variant, topStart and bottomEnd.
     */
    static int[] cachedColors;

    /**
     * Read by fillGradientRow as 16 rows of 64 pixels, so it needs at least 1024 entries.
     */
    static int[] pixelRow;

    static Image[] sceneImages;

    /**
     * Set to 148 plus an unsigned byte, so it ranges 148 to 403; originY works the same way.
     */
    static int originX;

    static int originY;

    static int gridCols;

    static int gridRows;

    static int barColor;

    static int colorB;

    static int colorC;

    static int colorD;

    static int colorE;

    static int fogStart;

    static Image[][] frameImages;

    static int colorF;

    static int colorG;

    static int cellSize;

    static int topMargin;

    static int colorH;

    static int colorI;

    static int bgColor;

    static int colorK;

    /**
     * Bits 4 to 6 of the flags byte, so 0 to 7.
     */
    static byte laneCount;

    /**
     * Spacing between lanes: cellSize * 2 / laneCount.
     */
    static int offsetX;

    /**
     * Offset of the first lane, which centres all lanes around zero.
     */
    static int stepOffset;

    /**
     * Number of set bits in flagMask among the lowest laneCount bits.
     */
    static int bitCount;

    /**
     * Low four bits of the flags byte, one bit per lane.
     */
    static int flagMask;

    /**
     * Entry count of the selected map, which gives the length of posX, posY, cellFlags and
     * cellStates.
     */
    static int mapWidth;

    /**
     * Signed 5-bit field scaled by 2048 / 360; posY is filled the same way from the next field.
     */
    static int[] posX;

    static int[] posY;

    /**
     * Low six bits of each packed map entry.
     */
    static byte[] cellFlags;

    /**
     * 255 in the data is stored as -1.
     */
    static int defaultIndex;

    /**
     * False for scene types 2, 3 and 5, true for all others.
     */
    static boolean smoothScroll;

    static int scrollPos;

    static int frameCount;

    static byte[] partCounts;

    /**
     * Per frame, a list of shapes; element 0 of each shape is its kind (0, 1, 2 or 3), which sets
     * the array length to 4, 5, 7 or 5.
     */
    static short[][][] collisionMap;

    /**
     * Per frame, partCount pairs of shorts; stays null for a frame whose count is 0.
     */
    static short[][] entityTable;

    static int markerCount;

    static int[] markerIds;

    /**
     * Two opaque colours per marker.
     */
    static int[][] flagTable;

    static byte[] markerKinds;

    /**
     * Per layer, a pair [sprite index, type], or null when either byte was 255.
     */
    static short[][] layerA;

    /**
     * Per layer, [sprite index, second value, 0], or null when either byte was 255.
     */
    static short[][] layerB;

    static int[] animFrames;

    static int[] animDelays;

    static int hotspotCount;

    /**
     * Per hotspot, a byte that the map pass in loadLevelData uses as a layer id.
     */
    static byte[] animBytes;

    static short[] hotspotIds;

    /**
     * Cell values for the selected record; zero entries are replaced from the map data in
     * loadLevelData.
     */
    static short[] cellIndices;

    static byte[] cellStates;

    static int introDelay;

    static int fogFalloff;

    static int paletteStep;

    static int paletteEnd;

    static int paletteSize;

    static int[] paletteColors;

    static short[] paletteIdsA;

    static short[] paletteIdsB;

    static int colorL;

    static int colorM;

    static int colorN;

    static int colorO;

    static int colorP;

    static int lineGap;

    static int lineSpacing;

    static int heightOffset;

    static int colorQ;

    static int colorR;

    static int[] depthTable;

    static int[] scaleTable;

    static int[] offsetTable;

    static final int[] charCodes;

    /**
     * Flags set by markVisited; it must already be allocated and large enough for every index
     * passed in.
     */
    static boolean[] visited;

    /**
     * Holds hitBoxCount triples in the order short, byte, short.
     */
    static int[] extraInts;

    static int hitBoxCount;

    private static void initTables()
    {
        int i;
        int j;
        try
        {
            int n;
            // A code of 560 or more in charCodes would fall outside this table.
            charIndex = new short[560];
            glyphTables = new short[4][4];
            n = charCodes.length;
            // Resets every entry so codes not listed in charCodes resolve to 0.
            for (i = 0; i < charIndex.length; i++)
            {
                charIndex[i] = 0;
            }
            for (i = 0; i < n; i++)
            {
                // The byte cast wraps positions above 127 to negatives: position 200 would be
                // stored as -56. If charCodes[3] held 65, charIndex[65] would become 3.
                charIndex[charCodes[i]] = (short)((byte)i);
            }
            // Font table i comes from resource section 1 + i, read as four shorts.
            for (i = 0; i < 4; i++)
            {
                ResourceLoader.select(1 + i);
                for (j = 0; j < 4; j++)
                {
                    glyphTables[i][j] = (short)ResourceLoader.readShort();
                }
            }
            return;
        }
        catch (Exception exception1)
        {
              return;
        }
    }

    /**
     * Builds font slot j from resource block i and gives it the shared charIndex and glyph table
     * j; initTables must have run first, or both references are null.
     */
    private static void loadLayer(int i, int j)
        throws Exception
    {
        fonts[j] = new Sprite();
        fonts[j].init(ResourceLoader.readBlock(i), 0, 0, -1);
        fonts[j].charMap = charIndex;
        fonts[j].glyphs = glyphTables[j];
    }

    /**
     * Fonts 2 and 1 lose every part array and its entries. Font 0 keeps parts 0 and 1; its other
     * parts have their entries nulled, but the arrays stay in place. Each font is then cleared.
     * partCount must not exceed the length of parts.
     */
    private static void releaseLayers()
    {
        int i;
        Sprite f;
        if ((f = fonts[2]) != null)
        {
            if (f.parts != null)
            {
                for (i = 0; i < f.partCount; i++)
                {
                    if (f.parts[i] != null)
                    {
                        for (int j = 0; j < f.parts[i].length; j++)
                        {
                            f.parts[i][j] = null;
                        }
                        f.parts[i] = null;
                    }
                }
            }
            f.clear();
        }
        if ((f = fonts[1]) != null)
        {
            if (f.parts != null)
            {
                for (i = 0; i < f.partCount; i++)
                {
                    if (f.parts[i] != null)
                    {
                        for (int j = 0; j < f.parts[i].length; j++)
                        {
                            f.parts[i][j] = null;
                        }
                        f.parts[i] = null;
                    }
                }
            }
            f.clear();
        }
        if ((f = fonts[0]) != null)
        {
            if (f.parts != null)
            {
                for (i = 0; i < f.partCount; i++)
                {
                    // the first two parts of the base font are kept
                    if (i == 1 || i == 0)
                    {
                        continue;
                    }
                    if (f.parts[i] != null)
                    {
                        for (int j = 0; j < f.parts[i].length; j++)
                        {
                            f.parts[i][j] = null;
                        }
                    }
                }

            }
            f.clear();
        }
    }

    /**
     * Opens resource "/2", selects entry dataIndex and walks its count records. It keeps only
     * record number offset: its map number, hitbox triples and cell indices. Then it reads the
     * level-wide fields in a fixed byte order, which must match the data exactly. offset must be
     * below count, or the per-record fields keep their earlier values.
     */
    private static void loadLevelData(int dataIndex, int offset)
    {
        try
        {
            ResourceLoader.open("/2");
            ResourceLoader.select(dataIndex);
            int count = ResourceLoader.readByte();
            int fc = 0;
            for (int i = 0; i < count; i++)
            {
                // Each record starts with 7 ignored bytes, then a byte giving how many maps to
                // skip later.
                ResourceLoader.skip(7);
                if (i == offset)
                {
                    fc = ResourceLoader.readByte();
                }
                else
                {
                    ResourceLoader.readByte();
                }
                // 38 more ignored bytes, then a byte with the hitbox count.
                ResourceLoader.skip(38);
                int mc = ResourceLoader.readByte();
                if (i == offset)
                {
                    hitBoxCount = mc;
                    extraInts = new int[hitBoxCount * 3];
                    for (int idx = 0; idx < hitBoxCount; idx++)
                    {
                        extraInts[idx * 3 + 0] = ResourceLoader.readShort();
                        extraInts[idx * 3 + 1] = ResourceLoader.readByte();
                        extraInts[idx * 3 + 2] = ResourceLoader.readShort();
                    }
                }
                else
                {
                    // Each hitbox is a short, a byte and a short, 5 bytes in all, which matches
                    // the three reads in the kept branch.
                    ResourceLoader.skip(5 * mc);
                }
                // A short count of cell indices follows, each 2 bytes.
                int cic = ResourceLoader.readShort();
                if (i == offset)
                {
                    cellIndices = new short[cic];
                    for (int idx = 0; idx < cic; idx++)
                    {
                        short cellIdx = (short)ResourceLoader.readShort();
                        cellIndices[idx] = cellIdx;
                    }
                }
                else
                {
                    ResourceLoader.skip(cic * 2);
                }
            }
            cachedColors = new int[7];
            cachedColors[0] = ResourceLoader.readByte();
            cachedColors[1] = ResourceLoader.readByte();
            originX = 148 + ResourceLoader.readByte();
            originY = 148 + ResourceLoader.readByte();
            gridCols = ResourceLoader.readByte();
            gridRows = ResourceLoader.readByte();
            // Three bytes packed as opaque 0xffRRGGBB: the bytes 0x12, 0x34, 0x56 give 0xff123456.
            // Every colour below uses the same packing.
            barColor = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorB = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorC = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorD = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorE = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            fogStart = ResourceLoader.readShort();
            cachedColors[2] = ResourceLoader.readByte();
            cachedColors[3] = ResourceLoader.readByte();
            cachedColors[4] = ResourceLoader.readShort();
            cachedColors[5] = ResourceLoader.readShort();
            cachedColors[6] = ResourceLoader.readShort();
            colorF = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorG = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            // three unused bytes
            ResourceLoader.readByte();
            ResourceLoader.readByte();
            ResourceLoader.readByte();
            cellSize = ResourceLoader.readShort();
            topMargin = ResourceLoader.readShort();
            colorH = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorI = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            byte flagsByte;
            // With a flags byte of 0x35, laneCount is 3 and flagMask is 5.
            laneCount = (byte)(((flagsByte = (byte)ResourceLoader.readByte()) & 112) >> 4);
            flagMask = (byte)(flagsByte & 15);
            // With cellSize 60 and 3 lanes: offsetX = 120 / 3 = 40 and stepOffset = -60 + 20 =
            // -40, so lanes sit at -40, 0 and 40. A laneCount of 0 throws on the division, and the
            // catch below ends the load.
            offsetX = cellSize * 2 / laneCount;
            stepOffset = -(offsetX * laneCount) / 2 + offsetX / 2;
            bitCount = 0;
            // For flagMask 5 and 3 lanes, bits 0 and 2 are set, giving bitCount 2.
            for (int i = 0; i < laneCount; i++)
            {
                if ((flagMask >> i & 1) == 1)
                {
                    bitCount++;
                }
            }

            bgColor = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorK = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            defaultIndex = ResourceLoader.readByte();
            if (defaultIndex == 255)
            {
                defaultIndex = -1;
            }
            colorL = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorM = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorN = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorO = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorP = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            heightOffset = ResourceLoader.readShort();
            lineSpacing = ResourceLoader.readShort();
            lineGap = ResourceLoader.readShort();
            colorQ = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            colorR = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
            introDelay = ResourceLoader.readShort();
            fogFalloff = ResourceLoader.readByte();
            paletteStep = ResourceLoader.readByte();
            paletteEnd = ResourceLoader.readByte();
            paletteSize = ResourceLoader.readByte();
            // Each palette entry is 7 bytes: a colour and two shorts.
            if (paletteSize != 0)
            {
                paletteColors = new int[paletteSize];
                paletteIdsA = new short[paletteSize];
                paletteIdsB = new short[paletteSize];
                for (int i = 0; i < paletteSize; i++)
                {
                    paletteColors[i] = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
                    paletteIdsA[i] = (short)ResourceLoader.readShort();
                    paletteIdsB[i] = (short)ResourceLoader.readShort();
                }

            }
            else
            {
                paletteColors = null;
                paletteIdsA = null;
                paletteIdsB = null;
            }

            int layerCount;
            // If the count is 0, no layer arrays are allocated, but spritePixels and tileData
            // below still get 10 slots.
            if ((layerCount = ResourceLoader.readShort()) > 0)
            {
                animFrames = new int[layerCount];
                animDelays = new int[layerCount];
                layerA = new short[layerCount][];
                layerB = new short[layerCount][];
                for (int i = 0; i < layerCount; i++)
                {
                    // 255 marks an absent entry
                    int rawFirstA;
                    int firstA = (rawFirstA = (int)ResourceLoader.readByte()) == 255 ? -1 : rawFirstA;
                    int rawSecondA;
                    int secondA = (rawSecondA = (int)ResourceLoader.readByte()) == 255 ? -1 : rawSecondA;
                    int rawFirstB;
                    int firstB = (rawFirstB = (int)ResourceLoader.readByte()) == 255 ? -1 : rawFirstB;
                    int rawSecondB;
                    int secondB = (rawSecondB = (int)ResourceLoader.readByte()) == 255 ? -1 : rawSecondB;
                    // A layer entry exists only when both of its bytes are present.
                    if (firstA >= 0 && secondA >= 0)
                    {
                        layerA[i] = new short[2];
                        layerA[i][0] = (short)firstA;
                        layerA[i][1] = (short)secondA;
                    }
                    if (firstB >= 0 && secondB >= 0)
                    {
                        layerB[i] = new short[3];
                        layerB[i][0] = (short)firstB;
                        layerB[i][1] = (short)secondB;
                        layerB[i][2] = 0;
                    }
                    animFrames[i] = ResourceLoader.readShort();
                    animDelays[i] = ResourceLoader.readShort();
                }
            }
            frameCount = ResourceLoader.readShort();
            if (frameCount > 0)
            {
                partCounts = new byte[frameCount];
                collisionMap = new short[frameCount][][];
                entityTable = new short[frameCount][];
                for (int i = 0; i < frameCount; i++)
                {
                    // Each frame holds a part-count byte and that many short pairs, then a
                    // shape-count byte and that many shapes.
                    byte pc;
                    int partCount;
                    if ((partCount = (int)ResourceLoader.readByte()) > 0)
                    {
                        entityTable[i] = new short[partCount * 2];
                        for (int j = 0; j < entityTable[i].length; j++)
                        {
                            entityTable[i][j] = (short)ResourceLoader.readShort();
                        }
                    }
                    partCounts[i] = (byte)ResourceLoader.readByte();
                    collisionMap[i] = new short[partCounts[i]][];
                    for (int j = 0; j < partCounts[i]; j++)
                    {
                        // Kind 0 carries three bytes, kind 2 six shorts, and kinds 1 and 3 four
                        // shorts. Any other kind leaves the entry null and reads no payload.
                        switch ((pc = (byte)ResourceLoader.readByte()))
                        {
                            case 0:
                                collisionMap[i][j] = new short[4];
                                collisionMap[i][j][0] = (short)pc;
                                collisionMap[i][j][1] = (short)ResourceLoader.readByte();
                                collisionMap[i][j][2] = (short)ResourceLoader.readByte();
                                collisionMap[i][j][3] = (short)ResourceLoader.readByte();
                                break;
                            case 2:
                                collisionMap[i][j] = new short[7];
                                collisionMap[i][j][0] = (short)pc;
                                collisionMap[i][j][1] = (short)ResourceLoader.readShort();
                                collisionMap[i][j][2] = (short)ResourceLoader.readShort();
                                collisionMap[i][j][3] = (short)ResourceLoader.readShort();
                                collisionMap[i][j][4] = (short)ResourceLoader.readShort();
                                collisionMap[i][j][5] = (short)ResourceLoader.readShort();
                                collisionMap[i][j][6] = (short)ResourceLoader.readShort();
                                break;
                            case 1:
                            case 3:
                                collisionMap[i][j] = new short[5];
                                collisionMap[i][j][0] = (short)pc;
                                collisionMap[i][j][1] = (short)ResourceLoader.readShort();
                                collisionMap[i][j][2] = (short)ResourceLoader.readShort();
                                collisionMap[i][j][3] = (short)ResourceLoader.readShort();
                                collisionMap[i][j][4] = (short)ResourceLoader.readShort();
                                break;
                        }
                    }

                }

            }
            markerCount = ResourceLoader.readShort();
            if (markerCount > 0)
            {
                markerIds = new int[markerCount];
                markerKinds = new byte[markerCount];
                flagTable = new int[markerCount][2];
                // Each marker is a short id, a kind byte and two colours.
                for (int i = 0; i < markerCount; i++)
                {
                    markerIds[i] = ResourceLoader.readShort();
                    markerKinds[i] = (byte)ResourceLoader.readByte();
                    for (int j = 0; j < 2; j++)
                    {
                        flagTable[i][j] = 0xff000000 | ResourceLoader.readByte() << 16 | (ResourceLoader.readByte() & 0xff) << 8 | ResourceLoader.readByte() & 0xff;
                    }

                }

            }
            hotspotCount = ResourceLoader.readShort();
            if (hotspotCount > 0)
            {
                animBytes = new byte[hotspotCount];
                hotspotIds = new short[hotspotCount];
                for (int i = 0; i < hotspotCount; i++)
                {
                    animBytes[i] = (byte)ResourceLoader.readByte();
                    hotspotIds[i] = (short)ResourceLoader.readShort();
                }

            }
            // Gives the actor slots eight fresh two-int entries on every level load.
            Actor.slots = new int[8][];
            for (int i = 0; i < 8; i++)
            {
                Actor.slots[i] = new int[2];
            }

            // One byte is read and discarded before the maps.
            ResourceLoader.readByte();
            // skip the maps that come before the selected one
            for (int i = 0; i < fc; i++)
            {
                mapWidth = ResourceLoader.readShort();
                // Each map entry is 5 bytes: a packed short in the first pass, a short in the
                // second and a state byte in the third.
                ResourceLoader.skip(mapWidth * 5);
            }

            mapWidth = ResourceLoader.readShort();
            posX = new int[mapWidth];
            posY = new int[mapWidth];
            cellFlags = new byte[mapWidth];
            for (int i = 0; i < mapWidth; i++)
            {
                // two signed 5-bit values and a 6-bit flag field
                int m;
                // Bits 11 to 15 are a signed 5-bit value. A raw 20 becomes 20 - 32 = -12, and (-12
                // << 11) / 360 = -24576 / 360 truncates to -68. A raw 5 gives 10240 / 360 = 28.
                // Bits 6 to 10 are decoded the same way for posY.
                int x = ((m = ResourceLoader.readShort()) >> 11 & 31) > 15 ? (m >> 11 & 31) - 32 : m >> 11 & 31;
                posX[i] = (x << 11) / 360;
                x = (m >> 6 & 31) > 15 ? (m >> 6 & 31) - 32 : m >> 6 & 31;
                posY[i] = (x << 11) / 360;
                cellFlags[i] = (byte)(m & 63);
            }

            // Indexes cellIndices up to mapWidth, so the record's cell count must be at least the
            // map length.
            for (int i = 0; i < mapWidth; i++)
            {
                short m = (short)ResourceLoader.readShort();
                if (cellIndices[i] == 0)
                {
                    cellIndices[i] = m;
                }
                // Checks the top four bits for 0x4: the low 11 bits then index animBytes, which
                // gives a layer id. In scene types 4 and 5, a cell whose layer type is not 1 is
                // cleared. For example, 0x4003 looks up animBytes[3], and layerA for that id must
                // be non-null.
                if ((cellIndices[i] & 61440) == 16384)
                {
                    int lid = animBytes[cellIndices[i] & 2047] & 255;
                    short type = layerA[lid][1];
                    if ((sceneType == 5 || sceneType == 4) && type != 1)
                    {
                        cellIndices[i] = 0;
                    }
                }
            }

            cellStates = new byte[mapWidth];
            for (int i = 0; i < mapWidth; i++)
            {
                cellStates[i] = (byte)ResourceLoader.readByte();
            }

            // Slots 0 to 9 are fixed; layer i uses slot 10 + i.
            spritePixels = new int[10 + layerCount][];
            tileData = new byte[10 + layerCount][];
            smoothScroll = sceneType != 5 && sceneType != 2 && sceneType != 3;
            scrollPos = 0;
            // Fixed four-entry tables that are rebuilt on every load, with the same values each
            // time.
            depthTable = new int[4];
            depthTable[0] = 420;
            depthTable[1] = 420;
            depthTable[2] = 400;
            depthTable[3] = 390;
            scaleTable = new int[4];
            scaleTable[0] = 128;
            scaleTable[1] = 128;
            scaleTable[2] = 120;
            scaleTable[3] = 115;
            offsetTable = new int[4];
            offsetTable[0] = 0;
            offsetTable[1] = 0;
            offsetTable[2] = 10;
            offsetTable[3] = 20;
            ResourceLoader.close();
            return;
        }
        catch (Exception exception2)
        {
            return;
        }
    }

    /**
     * In immediate mode, it draws every linked layer first and only then clears the sprite slots.
     * A sprite shared by several layers is therefore still present for each draw. Otherwise it
     * only marks the sprite indices of layerA and layerB as visited.
     */
    private static void applyLinks(boolean immediate)
    {
        int j;
        for (int i = 0; i < layerA.length; i++)
        {
            if (layerA[i] != null)
            {
                short idx = layerA[i][0];
                j = (int)layerA[i][1];
                if (immediate)
                {
                    drawSprite(10 + i, idx, j);
                }
                else
                {
                    markVisited((int)idx);
                }
                // layerB is only checked here when layerA for the same layer exists.
                if (layerB[i] != null && (j = (int)layerB[i][0]) >= 0 && !immediate)
                {
                    markVisited(j);
                }
            }
        }

        if (immediate)
        {
            for (int i = 0; i < layerA.length; i++)
            {
                if (layerA[i] != null)
                {
                    short idx = layerA[i][0];
                    clearSpriteSlot((int)idx);
                }
                Sprite sprite;
                // layerB[i][0] must point at a loaded sprite; its layer is reset by placing it at
                // the origin with -1 bounds and then clearing it.
                if (layerB[i] != null && (sprite = sprites[(int)layerB[i][0]]).layer != null)
                {
                    sprite.place(0, 0, -1, -1);
                    sprite.clear();
                }
            }
        }

        // Asks for a collection so the slots cleared above can be reclaimed.
        System.gc();
    }

    /**
     * Copies the scene image into pixelRow as a 64-by-16 strip and drops the image before
     * building. This lets its memory be freed before the new images are allocated. It then makes
     * 125 gradient rows for y = 22, 26, ..., 518, so frameImages[which] needs at least 125 slots.
     */
    private static void buildSceneImages(int which)
        throws Exception
    {
        copyImageRegion(sceneImages[which], pixelRow, 0, 64, 0, 0, 64, 16);
        sceneImages[which] = null;
        System.gc();
        buildGradientImages(pixelRow, frameImages[which], 22, 518, colorC, colorD, cachedColors[5], cachedColors[6], cachedColors[4]);
    }

    /**
     * Makes one image for every fourth y from yStart to yEnd; each image is y pixels wide and 1
     * high. At or below topStart, rows blend toward bottomColor, with the weight falling from 256
     * at yStart to 0 at topStart. At or beyond bottomEnd, rows blend toward topColor, with the
     * weight rising from 0 to 256 at yEnd. Rows between are unblended.
     */
    private static void buildGradientImages(int[] src, Image[] dst, int yStart, int yEnd, int topColor, int bottomColor, int topStart, int bottomEnd, int variant)
    {
        int idx = 0;
        for (int y = yStart; y <= yEnd; y += 4)
        {
            int alpha = 0;
            int midColor = 0;
            if (y >= bottomEnd)
            {
                // The shift binds after the subtraction: with bottomEnd 400 and yEnd 518, y = 459
                // gives (59 << 8) / 118 = 128, a half blend.
                alpha = (y - bottomEnd << 8) / (yEnd - bottomEnd);
                midColor = topColor;
            }
            else
            {
                if (y <= topStart)
                {
                    alpha = (y - topStart << 8) / (yStart - topStart);
                    midColor = bottomColor;
                }
            }
            int tile;
            // Picks the source row from 256000 / y. With variant 30, y = 100 gives 2560 * 15 / 30
            // = 1280, which is row 0; y = 128 gives 1000, which is row 8. A variant of 0 throws.
            int row = ((tile = 256000 / y) * 15 / variant) % 16;
            fillGradientRow(src, pixelBuffer, y, row, 1, midColor, alpha);
            dst[idx++] = Image.createRGBImage(pixelBuffer, y, 1, false);
        }

    }

    /**
     * Writes rows of len pixels by stretching one 64-pixel source row across half the width and
     * mirroring it onto the other half. The even widths from buildGradientImages therefore get
     * every pixel written.
     */
    private static void fillGradientRow(int[] src, int[] dst, int len, int row, int rows, int midColor, int alpha)
    {
        // An 8.8 fixed-point step that crosses 64 source pixels in len / 2 steps: len 128 gives
        // 256, exactly one source pixel per output pixel.
        int step = 32768 / len;
        for (int i = 0; i < rows; i++)
        {
            int rr = row + i;
            while (rr >= 16)
            {
                rr -= 16;
            }
            // source index in 8.8 fixed point
            int src_idx = 64 * rr << 8;
            int dst_idx = i * len;
            for (int j = 0; j < len >> 1; j++)
            {
                int c1 = src[src_idx >> 8];
                // Blends a pixel with its right neighbour by the fractional part of the index. The
                // last pixel of a 64-wide row has no neighbour and is used as is.
                int c2 = ((src_idx >> 8) + 1) % 64 == 0 ? c1 : blendColor(src[(src_idx >> 8) + 1], c1, src_idx & 255);
                int c = blendColor(midColor, c2, (int)alpha);
                dst[dst_idx + j] = c;
                dst[dst_idx + (len - j - 1)] = c;
                src_idx += step;
            }

        }

    }

    /**
     * Mixes srcPixel over dstPixel by alpha out of 256, one channel at a time for red, green and
     * blue; the result is always opaque. Blending 0xffff0000 over 0xff0000ff at 128 gives
     * 0xff7f007f.
     */
    private static int blendColor(int srcPixel, int dstPixel, int alpha)
    {
        int c = -16777216;
        int stream = 16711680;
        if (alpha <= 0)
        {
            return dstPixel;
        }
        if (alpha >= 256)
        {
            return srcPixel;
        }
        while (stream > 0)
        {
            // For red, the sum can reach the sign bit, but the arithmetic shift followed by the
            // channel mask still leaves the right byte.
            c |= (srcPixel & stream) * alpha + (dstPixel & stream) * (256 - alpha) >> 8 & stream;
            stream >>= 8;
        }
        return c;
    }

    private static void markVisited(int idx)
    {
        visited[idx] = true;
    }

    /**
     * Builds a sprite from resource block blockIndex, passing clipW and clipH to its init.
     */
    private static Sprite loadSprite(int blockIndex, boolean flag, int clipW, int clipH)
        throws Exception
    {
        Sprite spr;
        (spr = new Sprite()).init(ResourceLoader.readBlock(blockIndex), 0, clipW, clipH);
        return spr;
    }

    /**
     * Loads resource block idx into sprite slot idx, so the block number and slot number are the
     * same.
     */
    private static void loadSpriteSlot(int idx, boolean flag)
        throws Exception
    {
        sprites[idx] = loadSprite(idx, flag, 0, -1);
    }

    private static void clearSpriteSlot(int idx)
    {
        sprites[idx] = null;
    }

}
