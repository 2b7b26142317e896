/*
 * Loads and prepares per-level state for a canvas-based game and keeps all of it in static fields
 * that other code reads. loadLevelData walks a packed resource stream through BitReader. It keeps
 * one record's point list and per-segment values and skips the other records, then fills colors,
 * lane geometry, sky settings, row sprite links, object part layers and the per-segment curve,
 * slope and type arrays. buildFrame and its helpers turn a texture of 16 rows of 64 pixels into a
 * run of one-pixel-tall images of growing width, faded toward fixed colors at both ends. Smaller
 * helpers create, mark, release and clear Button slots in the sprites and buttons arrays.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas implements Runnable {

    static final int[][] lookupTable;
    static ScaledGraphics renderer;
    static long frameStart;
    static int tickCount;
    static int gameMode;
    static Button[] sprites;
    /**
     * Scratch row reused by buildImages for every strip, so it must hold at least the widest
     * strip, 518 pixels.
     */
    static int[] pixelBuffer;
    static byte[][] spriteData;
    /**
     * Sized to 10 plus the row count by loadLevelData; the first ten slots come before the per-row
     * slots, which start at index 10.
     */
    static int[][] spritePixels;
    static Button[] buttons;
    /**
     * Inverse of charCodes: indexed by a code, it holds that code's position, and 0 for codes not
     * in charCodes.
     */
    static short[] charMap;
    static short[][] cellMaps;
    /**
     * Seven level values read by loadLevelData; entries 4, 5 and 6 set the row pick and fade
     * bounds used by buildFrame.
     */
    static int[] levelParams;
    /**
     * Read by fillGradientRows as 16 rows of 64 pixels.
     */
    static int[] texturePixels;
    static Image[] textureImages;
    static int baseX;
    static int baseY;
    static int offsetX;
    static int offsetY;
    static int clipTop;
    static int fillColor;
    static int farColor;
    static int bottomColor;
    static int edgeColor;
    static int fogStart;
    static Image[][] frameImages;
    static int stripeColor;
    static int stripeAltColor;
    static int cameraX;
    static int cameraY;
    static int laneColor;
    static int laneAltColor;
    static int bandColorNeg;
    static int bandColorPos;
    /**
     * Lane geometry from loadLevelData: laneWidth splits 2 * cameraX evenly, laneStart is the
     * first lane's center, and laneMask bits mark the lanes that count as active.
     */
    static byte laneCount;
    static int laneWidth;
    static int laneStart;
    static int activeLaneCount;
    static int laneMask;
    static int trackLength;
    /**
     * Per-segment track arrays of length trackLength, filled from packed shorts in loadLevelData.
     */
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static byte[] dataBuffer;
    /**
     * Holds -1 when the stored byte is 255.
     */
    static int markerIndex;
    static boolean extrasEnabled;
    static int eventCount;
    static int objectTypeCount;
    static byte[] objectPartCounts;
    static short[][][] pixelLayers;
    static short[][] mapCells;
    static int colorSetCount;
    static int[] colorSetKeys;
    static int[][] cellIndex;
    static byte[] cellBytes;
    static short[][] rowCells;
    static short[][] rowCellsB;
    static int[] rowOffsets;
    static int[] rowExtents;
    static int decorCount;
    static byte[] cellFlags2;
    static short[] decorOffsetX;
    /**
     * Per-segment values; entries left at zero by the level record take the track's own value.
     */
    static short[] itemsB;
    static byte[] segmentTypes;
    static int skyHeight;
    static int horizonStyle;
    static int horizonOffset;
    static int horizonSpeed;
    static int spotCount;
    static int[] spotColors;
    static short[] spotStarts;
    static short[] spotEnds;
    static int skyTopColor;
    static int skyBottomColor;
    static int horizonColor;
    static int groundTopColor;
    static int groundBottomColor;
    static int horizonBase;
    static int horizonMid;
    static int horizonTop;
    static int colorEven;
    static int colorOdd;
    static int[] tierSpeeds;
    static int[] tierLimits;
    static int[] tierOffsets;
    static final int[] charCodes;
    static boolean[] loadFlags;
    /**
     * Holds fixedPointCount triples, each read as a short, a byte and a short.
     */
    static int[] pointData;
    static int fixedPointCount;

    /**
     * Rebuilds charMap and cellMaps; any exception ends the method quietly and leaves whatever was
     * filled so far.
     */
    private static void initShortTables() {
        charMap = new short[560];
        cellMaps = new short[4][4];
        try {
            int length = charCodes.length;
            for (int i = 0; i < charMap.length; i++) {
                charMap[i] = 0;
            }
            // inverse mapping: code -> index
            for (int i = 0; i < length; i++) {
                int value = charCodes[i];
                // The cast through byte turns positions above 127 into negative values, and every
                // charCodes entry must be below 560 to index charMap.
                charMap[value] = (short) (byte) i;
            }
            int offset = 1;
            for (int i = 0; i < 4; i++) {
                // Each of the four rows seeks to its own position, 1 through 4, then reads four
                // shorts.
                BitReader.seek(offset + i);
                for (int j = 0; j < 4; j++) {
                    cellMaps[i][j] = (short) BitReader.readShort();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Creates the Button at slot offset from BitReader entry index. All slots share the one
     * charMap, and each takes row offset of cellMaps, so offset must be 0 to 3 and initShortTables
     * must run first.
     */
    private static void loadButton(int index, int offset) throws Exception {
        buttons[offset] = new Button();
        buttons[offset].setRegion(BitReader.readEntry(index), 0, 0, -1);
        buttons[offset].charMap = charMap;
        buttons[offset].cellMap = cellMaps[offset];
    }

    /**
     * Releases buttons 2, 1 and 0 in that order, emptying each frame array before release.
     */
    private static void clearButtons() {
        Button button;
        if ((button = buttons[2]) != null) {
            if (button.frames != null) {
                for (int i = 0; i < button.frameCount; i++) {
                    if (button.frames[i] != null) {
                        for (int j = 0; j < button.frames[i].length; j++) {
                            button.frames[i][j] = null;
                        }
                        button.frames[i] = null;
                    }
                }
            }
            button.release();
        }
        if ((button = buttons[1]) != null) {
            if (button.frames != null) {
                for (int i = 0; i < button.frameCount; i++) {
                    if (button.frames[i] != null) {
                        for (int j = 0; j < button.frames[i].length; j++) {
                            button.frames[i][j] = null;
                        }
                        button.frames[i] = null;
                    }
                }
            }
            button.release();
        }
        if ((button = buttons[0]) != null) {
            if (button.frames != null) {
                for (int i = 0; i < button.frameCount; i++) {
                    // Frames 0 and 1 of button 0 are left intact; the other frame rows are emptied
                    // but stay in place.
                    if (i != 1 && i != 0) {
                        if (button.frames[i] != null) {
                            for (int j = 0; j < button.frames[i].length; j++) {
                                button.frames[i][j] = null;
                            }
                        }
                    }
                }
            }
            button.release();
        }
    }

    /**
     * Reads level data from resource "/2" at regionToLoad. Any exception returns at once, so
     * fields read before the failure keep their new values and later fields keep the old ones.
     */
    private static void loadLevelData(int regionToLoad, int levelIndex) {
        try {
            BitReader.open("/2");
            BitReader.seek(regionToLoad);
            int modelCount = BitReader.readByte();
            int modelDataIndex = 0;
            // Every record is read in full so the stream stays aligned, but only the record at
            // levelIndex is kept. A record is 7 skipped bytes, a model index byte, 38 skipped
            // bytes, a point list and a short-counted value list.
            for (int i = 0; i < modelCount; i++) {
                BitReader.skip(7);
                if (i == levelIndex) {
                    modelDataIndex = BitReader.readByte();
                } else {
                    BitReader.readByte();
                }

                BitReader.skip(38);
                int esfCount = BitReader.readByte();
                if (i == levelIndex) {
                    fixedPointCount = esfCount;
                    pointData = new int[fixedPointCount * 3];
                    for (int j = 0; j < fixedPointCount; j++) {
                        pointData[j * 3 + 0] = BitReader.readShort();
                        pointData[j * 3 + 1] = BitReader.readByte();
                        pointData[j * 3 + 2] = BitReader.readShort();
                    }
                } else {
                    // Each point takes 5 bytes: a short, a byte and a short.
                    BitReader.skip(5 * esfCount);
                }

                int valueCount = BitReader.readShort();
                if (i == levelIndex) {
                    itemsB = new short[valueCount];
                    for (int j = 0; j < valueCount; j++) {
                        short value = (short) BitReader.readShort();
                        itemsB[j] = value;
                    }
                } else {
                    BitReader.skip(valueCount * 2);
                }
            }

            levelParams = new int[7];
            levelParams[0] = BitReader.readByte();
            levelParams[1] = BitReader.readByte();
            baseX = 66 + BitReader.readByte();
            baseY = 66 + BitReader.readByte();
            offsetX = BitReader.readByte();
            offsetY = BitReader.readByte();
            // Each color is built as opaque ARGB from three bytes in red, green, blue order; only
            // the green and blue bytes are masked to 8 bits.
            clipTop = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            fillColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            farColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            bottomColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            edgeColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            fogStart = BitReader.readShort();
            levelParams[2] = BitReader.readByte();
            levelParams[3] = BitReader.readByte();
            levelParams[4] = BitReader.readShort();
            levelParams[5] = BitReader.readShort();
            levelParams[6] = BitReader.readShort();
            stripeColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            stripeAltColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            // Three bytes are read and dropped to keep the stream aligned.
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            cameraX = BitReader.readShort();
            cameraY = BitReader.readShort();
            laneColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            laneAltColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;

            // bits 4-6: lane count, bits 0-3: lane mask
            byte laneBits = (byte) BitReader.readByte();
            laneCount = (byte) ((laneBits & 0x70) >> 4);
            laneMask = (byte) (laneBits & 0xf);

            // Example: cameraX 300 and 3 lanes give laneWidth 200 and laneStart -300 + 100 = -200,
            // so the lane centers are -200, 0 and 200. A lane count of 0 throws
            // ArithmeticException here, and the outer catch absorbs it.
            laneWidth = (cameraX * 2) / laneCount;
            laneStart = -(laneWidth * laneCount) / 2 + laneWidth / 2;
            activeLaneCount = 0;
            // Counts the set mask bits among the first laneCount lanes; mask 0101 with 3 lanes
            // gives 2.
            for (int i = 0; i < laneCount; i++) {
                if ((laneMask >> i & 1) == 1) {
                    activeLaneCount++;
                }
            }

            bandColorNeg = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            bandColorPos = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;

            markerIndex = BitReader.readByte();
            if (markerIndex == 255) {
                markerIndex = -1;
            }

            skyTopColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            skyBottomColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            horizonColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            groundTopColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            groundBottomColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            horizonBase = BitReader.readShort();
            horizonMid = BitReader.readShort();
            horizonTop = BitReader.readShort();
            colorEven = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            colorOdd = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            skyHeight = BitReader.readShort();
            horizonStyle = BitReader.readByte();
            horizonOffset = BitReader.readByte();
            horizonSpeed = BitReader.readByte();

            spotCount = BitReader.readByte();
            // With no spots, all three spot arrays are set to null, so readers must check
            // spotCount or null first.
            if (spotCount != 0) {
                spotColors = new int[spotCount];
                spotStarts = new short[spotCount];
                spotEnds = new short[spotCount];
                for (int i = 0; i < spotCount; i++) {
                    spotColors[i] = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
                    spotStarts[i] = (short) BitReader.readShort();
                    spotEnds[i] = (short) BitReader.readShort();
                }
            } else {
                spotColors = null;
                spotStarts = null;
                spotEnds = null;
            }

            int rowCount;
            // A zero or negative row count allocates nothing and leaves the row arrays from an
            // earlier level in place.
            if ((rowCount = BitReader.readShort()) > 0) {
                rowOffsets = new int[rowCount];
                rowExtents = new int[rowCount];
                rowCells = new short[rowCount][];
                rowCellsB = new short[rowCount][];

                for (int i = 0; i < rowCount; i++) {
                    int spriteRaw;
                    // A value of 255 in any of these four bytes means absent and becomes -1.
                    int spriteIndex = (spriteRaw = BitReader.readByte()) == 255 ? -1 : spriteRaw;
                    int dataRaw;
                    int dataIndex = (dataRaw = BitReader.readByte()) == 255 ? -1 : dataRaw;
                    int linkRaw;
                    int linkIndex = (linkRaw = BitReader.readByte()) == 255 ? -1 : linkRaw;
                    int linkDataRaw;
                    int linkData = (linkDataRaw = BitReader.readByte()) == 255 ? -1 : linkDataRaw;
                    // rowCells[i] exists only when both the sprite and data indices are present.
                    // rowCellsB[i] likewise needs both link bytes, and its third slot starts at 0.
                    if (spriteIndex >= 0 && dataIndex >= 0) {
                        rowCells[i] = new short[2];
                        rowCells[i][0] = (short) spriteIndex;
                        rowCells[i][1] = (short) dataIndex;
                    }
                    if (linkIndex >= 0 && linkData >= 0) {
                        rowCellsB[i] = new short[3];
                        rowCellsB[i][0] = (short) linkIndex;
                        rowCellsB[i][1] = (short) linkData;
                        rowCellsB[i][2] = 0;
                    }
                    rowOffsets[i] = BitReader.readShort();
                    rowExtents[i] = BitReader.readShort();
                }
            }

            objectTypeCount = BitReader.readShort();
            if (objectTypeCount > 0) {
                objectPartCounts = new byte[objectTypeCount];
                pixelLayers = new short[objectTypeCount][][];
                mapCells = new short[objectTypeCount][];
                for (int i = 0; i < objectTypeCount; i++) {
                    int mapCellCount;
                    if ((mapCellCount = BitReader.readByte()) > 0) {
                        mapCells[i] = new short[mapCellCount * 2];
                        for (int j = 0; j < mapCells[i].length; j++) {
                            mapCells[i][j] = (short) BitReader.readShort();
                        }
                    }
                    objectPartCounts[i] = (byte) BitReader.readByte();
                    pixelLayers[i] = new short[objectPartCounts[i]][];
                    for (int j = 0; j < objectPartCounts[i]; j++) {
                        byte partType;
                        // The first short of each layer holds its type. Type 0 carries three byte
                        // values, types 1 and 3 carry four shorts, and type 2 carries six shorts.
                        // Any other type reads nothing and leaves the layer null.
                        switch (partType = (byte) BitReader.readByte()) {
                            case 0: {
                                pixelLayers[i][j] = new short[4];
                                pixelLayers[i][j][0] = (short) partType;
                                pixelLayers[i][j][1] = (short) BitReader.readByte();
                                pixelLayers[i][j][2] = (short) BitReader.readByte();
                                pixelLayers[i][j][3] = (short) BitReader.readByte();
                                continue;
                            }
                            case 1:
                            case 3: {
                                pixelLayers[i][j] = new short[5];
                                pixelLayers[i][j][0] = (short) partType;
                                pixelLayers[i][j][1] = (short) BitReader.readShort();
                                pixelLayers[i][j][2] = (short) BitReader.readShort();
                                pixelLayers[i][j][3] = (short) BitReader.readShort();
                                pixelLayers[i][j][4] = (short) BitReader.readShort();
                                continue;
                            }
                            case 2: {
                                pixelLayers[i][j] = new short[7];
                                pixelLayers[i][j][0] = (short) partType;
                                pixelLayers[i][j][1] = (short) BitReader.readShort();
                                pixelLayers[i][j][2] = (short) BitReader.readShort();
                                pixelLayers[i][j][3] = (short) BitReader.readShort();
                                pixelLayers[i][j][4] = (short) BitReader.readShort();
                                pixelLayers[i][j][5] = (short) BitReader.readShort();
                                pixelLayers[i][j][6] = (short) BitReader.readShort();
                                continue;
                            }
                        }
                    }
                }
            }

            // Each color set is a short key, one byte and two opaque colors.
            colorSetCount = BitReader.readShort();
            if (colorSetCount > 0) {
                colorSetKeys = new int[colorSetCount];
                cellBytes = new byte[colorSetCount];
                cellIndex = new int[colorSetCount][2];
                for (int i = 0; i < colorSetCount; i++) {
                    colorSetKeys[i] = BitReader.readShort();
                    cellBytes[i] = (byte) BitReader.readByte();
                    for (int j = 0; j < 2; j++) {
                        cellIndex[i][j] = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
                    }
                }
            }

            // Each decor entry is a flag byte followed by a short offset.
            decorCount = BitReader.readShort();
            if (decorCount > 0) {
                cellFlags2 = new byte[decorCount];
                decorOffsetX = new short[decorCount];

                for (int i = 0; i < decorCount; i++) {
                    cellFlags2[i] = (byte) BitReader.readByte();
                    decorOffsetX[i] = (short) BitReader.readShort();
                }
            }

            // Gives Sprite eight fresh two-int animation slots for the new level.
            Sprite.animTable = new int[8][];
            for (int i = 0; i < 8; i++) {
                Sprite.animTable[i] = new int[2];
            }
            BitReader.readByte();

            // Skips the earlier tracks. Each segment takes 5 bytes, a packed short, a value short
            // and a type byte, stored as three separate runs.
            for (int i = 0; i < modelDataIndex; i++) {
                trackLength = BitReader.readShort();
                BitReader.skip(trackLength * 5);
            }
            trackLength = BitReader.readShort();

            segmentCurves = new int[trackLength];
            segmentSlopes = new int[trackLength];
            dataBuffer = new byte[trackLength];

            // each segment packs two signed 5-bit angles and a 6-bit value
            for (int i = 0; i < trackLength; i++) {
                int packed;
                int x = (packed = BitReader.readShort()) >> 11 & 31;
                if (x > 15) {
                    x -= 32;
                }
                // Bits 11-15 and bits 6-10 are signed 5-bit values, and bits 0-5 go to dataBuffer.
                // The angle is scaled by 2048/360 with truncation toward zero: 15 gives 30720/360
                // = 85, and a raw 20 wraps to -12, which gives -24576/360 = -68.
                segmentCurves[i] = (x << 11) / 360;
                int y = packed >> 6 & 31;
                if (y > 15) {
                    y -= 32;
                }
                segmentSlopes[i] = (y << 11) / 360;
                dataBuffer[i] = (byte) (packed & 63);
            }

            for (int i = 0; i < trackLength; i++) {
                final int value = BitReader.readShort();
                // itemsB must have at least trackLength entries. A zero from the level record is
                // replaced by the track value.
                if (itemsB[i] == 0) {
                    itemsB[i] = (short) value;
                }
                // For values whose top four bits are 0x4, the low 11 bits pick a decor entry, and
                // that entry's flag byte names a row. In modes 4 and 5 the value is cleared unless
                // that row's data index is 1. The named row must have rowCells set.
                if ((itemsB[i] & 61440) == 16384) {
                    int rowIndex = cellFlags2[itemsB[i] & 2047] & 255;
                    int rowData = rowCells[rowIndex][1];
                    if ((gameMode == 5 || gameMode == 4) && rowData != 1) {
                        itemsB[i] = 0;
                    }
                }
            }

            segmentTypes = new byte[trackLength];
            for (int i = 0; i < trackLength; i++) {
                segmentTypes[i] = (byte) BitReader.readByte();
            }

            // Ten fixed slots come first, then one slot per row, matching the 10 + i index used by
            // releaseTiles.
            spritePixels = new int[10 + rowCount][];
            spriteData = new byte[10 + rowCount][];
            // Extras are turned off in modes 2, 3 and 5.
            extrasEnabled = (gameMode != 5 && gameMode != 2 && gameMode != 3);

            eventCount = 0;

            tierSpeeds = new int[]{420, 420, 400, 390};
            tierLimits = new int[]{128, 128, 120, 115};
            tierOffsets = new int[]{0, 0, 10, 20};

            BitReader.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * With unload false, marks every row sprite and linked sprite in loadFlags. With unload true,
     * passes each row's sprite and data indices to renderSprite at slot 10 + i, then clears the
     * row sprite slots and releases linked sprites that still hold an image.
     */
    private static void releaseTiles(boolean unload) {

        for (int i = 0; i < rowCells.length; i++) {
            if (rowCells[i] != null) {
                int spriteIndex = rowCells[i][0];
                int dataIndex = rowCells[i][1];
                if (unload) {
                    renderSprite(10 + i, spriteIndex, dataIndex);
                } else {
                    markFlag(spriteIndex);
                }
                short linkedIndex;
                if (rowCellsB[i] != null && (linkedIndex = rowCellsB[i][0]) >= 0 && !unload) {
                    markFlag(linkedIndex);
                }
            }
        }

        if (unload) {

            for (int i = 0; i < rowCells.length; i++) {
                if (rowCells[i] != null) {
                    clearSprite(rowCells[i][0]);
                }
                Button sprite;
                if (rowCellsB[i] != null && (sprite = sprites[rowCellsB[i][0]]).image != null) {
                    sprite.setRegion(0, 0, -1, -1);
                    sprite.release();
                }
            }
        }

        // Requests a collection once the references above are dropped.
        System.gc();
    }

    /**
     * Copies texture frameIndex into texturePixels, then drops the source image and requests a
     * collection before the strip images are allocated. It then fills frameImages[frameIndex] with
     * strips from width 22 to 518 in steps of 4, which is 125 images, using levelParams 5, 6 and
     * 4.
     */
    private static void buildFrame(int frameIndex) throws Exception {
        shiftImagePixels(textureImages[frameIndex], texturePixels, 0, 64, 0, 0, 64, 16);
        textureImages[frameIndex] = null;
        System.gc();
        buildImages(texturePixels, frameImages[frameIndex], 22, 518, farColor, bottomColor, levelParams[5], levelParams[6], levelParams[4]);
    }

    /**
     * Builds one opaque image, one pixel tall, per width. Widths at or above aboveOffset fade
     * toward defaultColor and reach it fully at maxWidth. Widths at or below offset fade toward
     * belowColor and reach it fully at minWidth. Widths in between get alpha 0 and keep the
     * texture colors.
     */
    private static void buildImages(int[] pixelData, Image[] targetImages, int minWidth, int maxWidth, int defaultColor, int belowColor, int offset, int aboveOffset, int centerOffset) {
        int index = 0;
        int colorIndex = 0;

        for (int width = minWidth; width <= maxWidth; width += 4) {
            int alpha = 0;
            int blendColor = 0;
            if (width >= aboveOffset) {
                // Example: aboveOffset 418 and maxWidth 518 at width 468 give (50 << 8) / 100 =
                // 128, a half blend.
                alpha = (width - aboveOffset << 8) / (maxWidth - aboveOffset);
                blendColor = defaultColor;
            } else if (width <= offset) {
                alpha = (width - offset << 8) / (minWidth - offset);
                blendColor = belowColor;
            }

            // The texture row follows 1/width: width 150 and centerOffset 100 give 1706, then
            // 25590 / 100 = 255, and row 255 % 16 = 15.
            int sampling = 256000 / width;
            int position = sampling * 15 / centerOffset;
            int startRow = position % 16;
            fillGradientRows(pixelData, pixelBuffer, width, startRow, 1, blendColor, alpha);
            // pixelBuffer is overwritten for every width, and targetImages needs one slot per
            // width.
            targetImages[colorIndex++] = Image.createRGBImage(pixelBuffer, width, 1, false);
        }
    }

    /**
     * Writes colorCount rows of width pixels into dst. Each row is taken from the 64-pixel texture
     * row starting at rows and wraps back to 0 past row 15.
     */
    private static void fillGradientRows(int[] src, int[] dst, int width, int rows, int colorCount, int blendColor, int alpha) {
        // Position is fixed point with 8 fraction bits, and a step of 32768 / width makes half the
        // strip cross all 64 texels. Width 128 gives step 256, one texel per pixel.
        int step = 32768 / width;
        for (int m = 0; m < colorCount; m++) {
            int row = rows + m;
            while (row >= 16) {
                row -= 16;
            }
            int position = 64 * row << 8;
            int rowOffset = m * width;
            // rows are mirrored around the center
            for (int n = 0; n < width >> 1; n++) {
                int color = src[position >> 8];
                // Blends with the next texel by the fraction bits, except at a row's last texel,
                // so it never reads into the next row.
                if (((position >> 8) + 1) % 64 != 0) {
                    color = blendColor(src[(position >> 8) + 1], color, position & 0xFF);
                }
                // Then fades the sampled color toward blendColor by alpha.
                color = blendColor(blendColor, color, alpha);
                dst[rowOffset + n] = color;
                // An odd width would leave the center pixel unwritten; every width buildImages
                // passes is even.
                dst[rowOffset + (width - n - 1)] = color;
                position += step;
            }
        }
    }

    /**
     * Per-channel linear blend in which blendFactor out of 256 weights colorA, and the result is
     * always opaque. At the bounds, an input is returned unchanged. Example: 0xFFFF0000 and
     * 0xFF0000FF at 128 give 0xFF7F007F.
     */
    private static int blendColor(int colorA, int colorB, int blendFactor) {
        int mask = 0xFF0000;
        int result = 0xFF000000;
        if (blendFactor <= 0) {
            return colorB;
        }
        if (blendFactor >= 256) {
            return colorA;
        }

        while (mask > 0) {
            // For the red channel the sum can reach 0xFF000000 and turn negative, but the bits the
            // mask keeps after the shift are still correct.
            int blended = ((colorA & mask) * blendFactor + (colorB & mask) * (256 - blendFactor)) >> 8;
            result |= blended & mask;
            mask >>= 8;
        }
        return result;
    }

    /**
     * releaseTiles calls this for each row sprite and linked sprite when it is not unloading.
     */
    private static void markFlag(int index) {
        loadFlags[index] = true;
    }

    /**
     * flag is not used; param and regionIndex go to setRegion together with the entry read at
     * index.
     */
    private static Button loadButtonAt(int index, boolean flag, int param, int regionIndex) throws Exception {
        Button sprite = new Button();
        sprite.setRegion(BitReader.readEntry(index), 0, param, regionIndex);
        return sprite;
    }

    private static void loadButtonSlot(int index, boolean flag) throws Exception {
        // The sprite slot and the BitReader entry share the same index.
        sprites[index] = loadButtonAt(index, flag, 0, -1);
    }

    private static void clearSprite(int index) {
        sprites[index] = null;
    }

}
