/*
 * A GameCanvas whose static fields hold one session's game state: track segments, sprites, HUD
 * counters, camera shake and end-screen timers. Per-frame code calls updateShake to offset the
 * drawing origin through moveCamera. renderFrame2 then puts the camera back at the origin and
 * draws the HUD. HUD groups are redrawn only when their dirtyFlags bit is set and their slot in a
 * six-frame rotation comes up, unless needsRedraw forces every group at once. releaseResources
 * drops nearly everything loaded for a stage, so that the garbage collector can reclaim it before
 * the next load.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler
extends GameCanvas
implements Runnable {
    /**
     * Ascending list of 31 values, from 0 up to 1,000,000; the steps are 20000 apart in the middle
     * range and 50000 apart above 300000.
     */
    static final int[] scoreThresholds = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] stageTable;
    static final int[] stageValues;
    static ScaledGraphics renderer;
    static long frameStart;
    static byte[] saveBuffer;
    static boolean initialized;
    static long lastTick;
    static long nextTick;
    static boolean running;
    static int frameCounter;
    static int tickCount;
    static long startTime;
    static int gameState;
    static boolean needsRedraw;
    static int frameDelta;
    static byte[] config;
    static int gameMode;
    static int[] results;
    static boolean boardReset;
    static int bombCount;
    static int bestScore;
    static int cooldown;
    static int messageId;
    static int displayValue;
    static int dirtyFlags;
    static int barLevel;
    static int barLimit;
    static int barPeak;
    static int drawnLimit;
    static int drawnPeak;
    static int cameraAngle;
    static int baseAngle;
    static Image splashImage;
    static Button[] sprites;
    static byte[][] spriteBytes;
    static Image[][] spriteFrames;
    static int[][] spritePixels;
    static int animStep;
    static int[] spriteIndices;
    static int[] spriteCounts;
    static boolean[] cellFlagsSet;
    static int bonusCount;
    static Button[] buttons;
    static Button activeLayer;
    static int activeSlot;
    static boolean braking;
    static int[] colorTable;
    static Image bannerImage;
    static Image bgImageB;
    static int clipTop;
    static Image[][] frameImages;
    static int bandColorNeg;
    static short[] cellWidths;
    static int[] edgeLeft;
    static int[] edgeRight;
    static byte[] edgeTypes;
    static int activeCount;
    static byte[] mapBytes;
    static short[][][] pixelLayers;
    static short[][] mapCells;
    static int[] waypointIndex;
    static int[][] waypoints;
    static byte[] waypointFlags;
    static short[][] rowCells;
    static short[][] rowCellsB;
    static int[] rowStart;
    static int[] rowEnd;
    static byte[] cellTypes;
    static short[] itemPositions;
    static short[] itemsB;
    static byte[] itemFlags;
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentZ;
    static int[] segmentWidth;
    static int[] segmentCurve;
    static int[] segmentHeight;
    static int[] segmentColor;
    static int[] segmentFlags;
    static int[] segmentSprite;
    static int[] segmentOffset;
    static int[] segmentLength;
    static short[] actorCountPerRow;
    static Sprite[][] actorsByRow;
    static short[] entityTypes;
    static Sprite[][] buttonGridB;
    static int[] objectX;
    static int[] objectY;
    static int[] objectTypes;
    static int[] pathPoints;
    static short[] pathX;
    static short[] pathY;
    static int[] trailX;
    static int[] trailY;
    static int[] trailZ;
    static Sprite player;
    static Sprite boss;
    static Sprite leader;
    static Sprite cameraRig;
    static Sprite cannon;
    static Sprite rival;
    static Sprite[] opponents;
    static int position;
    static int currentTime;
    static int bonusValue;
    static int bonusTimer;
    static String message;
    static int messageTimer;
    static long bonusAccum;
    static int ammoCount;
    static int overlayTimer;
    static boolean compactLayout;
    static int endTimer;
    static int totalLaps;
    static int frameCount;
    static final byte[] numberText;
    static int highlightFrom;
    static int highlightTo;
    static int shakeDuration;
    static int shakeTime;
    static int shakeAmpX;
    static int shakeAmpY;
    static int shakeSign;
    static int shakeStrength;
    static int cameraX;
    static int cameraShift;
    static int[] lookupTable;

    /**
     * Nulls every stage-level reference so the objects become unreachable, then asks for
     * collection. Inner arrays are nulled before their outer array, and sprites are released one
     * by one, so nothing stays reachable through a leftover alias. config must be non-null,
     * because config[4] and config[5] are read here. The sprite slots, caches and waypoints are
     * released, except one sprite kept for the stage chosen from config[4].
     */
    private static void releaseResources() throws Exception {
        colorTable = null;
        splashImage = null;
        BitReader.releaseBank(0);
        BitReader.releaseChannel(0);
        // The image set to drop depends on config[5]: a value of 0 frees set 2 and a value of 1
        // frees set 3.
        BitReader.releaseImageSet(2 + config[5]);
        BitReader.releaseImageSet(5);
        BitReader.releaseImageSet(6);
        BitReader.releaseImageSet(7);
        BitReader.releaseImageSet(8);
        segmentX = null;
        segmentY = null;
        segmentZ = null;
        segmentWidth = null;
        segmentCurve = null;
        segmentHeight = null;
        segmentColor = null;
        segmentFlags = null;
        segmentSprite = null;
        segmentOffset = null;
        segmentLength = null;
        actorCountPerRow = null;
        entityTypes = null;
        lookupTable = null;
        if (actorsByRow != null) {
            for (int idx = 0; idx < actorsByRow.length; ++idx) {
                SelectionHandler.actorsByRow[idx] = null;
            }
            actorsByRow = null;
        }
        if (buttonGridB != null) {
            for (int idx = 0; idx < buttonGridB.length; ++idx) {
                SelectionHandler.buttonGridB[idx] = null;
            }
            buttonGridB = null;
        }
        objectX = null;
        objectY = null;
        objectTypes = null;
        bannerImage = null;
        bgImageB = null;
        edgeLeft = null;
        edgeRight = null;
        edgeTypes = null;
        pathPoints = null;
        pathX = null;
        pathY = null;
        rowStart = null;
        rowEnd = null;
        cellWidths = null;
        if (rowCells != null) {
            for (int idx = 0; idx < rowCells.length; ++idx) {
                SelectionHandler.rowCells[idx] = null;
            }
            rowCells = null;
        }
        if (rowCellsB != null) {
            for (int idx = 0; idx < rowCellsB.length; ++idx) {
                SelectionHandler.rowCellsB[idx] = null;
            }
            rowCellsB = null;
        }
        cellTypes = null;
        itemPositions = null;
        itemsB = null;
        itemFlags = null;
        if (frameImages != null) {
            for (int idx = 0; idx < frameImages.length; ++idx) {
                if (frameImages[idx] != null) {
                    for (int sub = 0; sub < frameImages[idx].length; ++sub) {
                        SelectionHandler.frameImages[idx][sub] = null;
                    }
                }
                SelectionHandler.frameImages[idx] = null;
            }
            frameImages = null;
        }
        mapBytes = null;
        mapCells = null;
        if (pixelLayers != null) {
            for (int idx = 0; idx < pixelLayers.length; ++idx) {
                if (pixelLayers[idx] != null) {
                    for (int sub = 0; sub < pixelLayers[idx].length; ++sub) {
                        SelectionHandler.pixelLayers[idx][sub] = null;
                    }
                    SelectionHandler.pixelLayers[idx] = null;
                }
            }
            pixelLayers = null;
        }
        trailX = null;
        trailY = null;
        trailZ = null;
        Sprite.frameCache = null;
        Sprite.moduleCache = null;
        Sprite.offsetCache = null;
        Sprite.widthCache = null;
        Sprite.heightCache = null;
        Sprite.flagCache = null;
        Sprite.paletteCache = null;
        activeLayer = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (rival != null) {
            rival.release();
            rival = null;
        }
        if (cameraRig != null) {
            cameraRig.release();
            cameraRig = null;
        }
        if (leader != null) {
            leader.release();
            leader = null;
        }
        if (boss != null) {
            boss.release();
            boss = null;
        }
        if (cannon != null) {
            cannon.release();
            cannon = null;
        }
        if (opponents != null) {
            for (int idx = 0; idx < opponents.length; ++idx) {
                if (opponents[idx] == null) continue;
                opponents[idx].release();
                opponents[idx] = null;
            }
            opponents = null;
        }
        if (Sprite.tableCache != null) {
            for (int idx = 0; idx < Sprite.tableCache.length; ++idx) {
                Sprite.tableCache[idx] = null;
            }
            Sprite.tableCache = null;
        }
        spriteIndices = null;
        spriteCounts = null;
        cellFlagsSet = null;
        if (spriteBytes != null) {
            for (int idx = 0; idx < spriteBytes.length; ++idx) {
                SelectionHandler.spriteBytes[idx] = null;
            }
            spriteBytes = null;
        }
        if (spriteFrames != null) {
            for (int idx = 0; idx < spriteFrames.length; ++idx) {
                SelectionHandler.spriteFrames[idx] = null;
            }
            spriteFrames = null;
        }
        if (spritePixels != null) {
            for (int idx = 0; idx < spritePixels.length; ++idx) {
                SelectionHandler.spritePixels[idx] = null;
            }
            spritePixels = null;
        }
        Sprite.animCache = null;
        Sprite.timingCache = null;
        BitReader.releaseCaches();
        // A negative config[4] is read as row 1 of stageRewards; column 1 of that row names the
        // single sprite slot the loop below keeps. For example, config[4] = -1 reads
        // stageRewards[1][1], and config[4] = 2 reads stageRewards[2][1].
        int skipIndex = config[4] < 0 ? 1 : (int)config[4];
        skipIndex = GameTables.stageRewards[skipIndex][1];
        // keep only the sprite of the current stage loaded
        for (int stage = 0; stage < 51; ++stage) {
            if (stage == skipIndex) continue;
            SelectionHandler.releaseSprite(stage);
        }
        waypointIndex = null;
        waypointFlags = null;
        waypoints = null;
        Sprite.byteTables = null;
        // Called last, once all the fields above are already null, so System.gc can then reclaim
        // the whole stage in one pass.
        releaseRemaining();
        System.gc();
    }

    /**
     * A new shake replaces a running one only when none is active (shakeTime ≤ 0) or the request's
     * limit is at least the current strength. For example, with strength 3 active, a call with
     * limit 2 is ignored, while limit 3 or 5 restarts the shake. shakeSign is reset so the first
     * offset is positive.
     */
    static void startShake(int duration, int ampX, int ampY, int limit) {
        if (shakeTime <= 0 || shakeStrength <= limit) {
            shakeDuration = duration;
            shakeAmpX = ampX;
            shakeAmpY = ampY;
            shakeStrength = limit;
            shakeSign = 1;
            shakeTime = duration;
        }
    }

    /**
     * Ends any shake at once and puts the drawing origin back to (0,0).
     */
    private static void resetShake() {
        shakeTime = 0;
        moveCamera(0, 0);
    }

    /**
     * Does nothing while braking or in the compact end layout, so the camera stays wherever it was
     * left. elapsed is subtracted from shakeTime, so duration and time must share the same unit.
     */
    private static void updateShake(int elapsed) throws Exception {
        if (braking) {
            return;
        }
        if (compactLayout) {
            return;
        }
        if (shakeTime > 0) {
            // Builds the fade factor in 12-bit fixed point, shrinking linearly as shakeTime runs
            // down. For example, time 200, strength 2 and duration 400 give (400 << 12) / 400 =
            // 4096, which is a factor of 1.0. With an amplitude of 6, that yields an offset of 6.
            // The product shakeTime * shakeStrength must stay below 524288, or the shift overflows
            // int.
            int scaled = shakeTime * shakeStrength << 12;
            scaled /= shakeDuration;
            moveCamera((shakeAmpX * scaled >> 12) * shakeSign, (shakeAmpY * scaled >> 12) * shakeSign);
            // The sign flips on every call, so the view jitters back and forth around the origin
            // instead of drifting one way.
            shakeSign = -shakeSign;
            shakeTime -= elapsed;
            if (shakeTime <= 0) {
                // Once the time runs out, the camera snaps straight back to (0,0), so no residual
                // offset is left behind.
                moveCamera(0, 0);
                return;
            }
        }
    }

    /**
     * Translates only by the difference from the previous offset, because ScaledGraphics.translate
     * accumulates. For example, going from (3,0) to (-3,0) translates by -6. cameraX and
     * cameraShift hold the total offset, which setClip and fillRect subtract so their rectangles
     * stay in screen coordinates.
     */
    private static void moveCamera(int newX, int newY) {
        ScaledGraphics.translate(newX - cameraX, newY - cameraShift);
        cameraX = newX;
        cameraShift = newY;
    }

    /**
     * The play area is 240 wide, from y 54 down to y 289. It lies between the top band (0–54) and
     * the bottom band (289–320) that the HUD fills.
     */
    private static void clipGameArea() {
        SelectionHandler.setClip(0, 54, 240, 235);
    }

    private static void setClip(int x, int y, int w, int h) {
        ScaledGraphics.setClip(x - cameraX, y - cameraShift, w, h);
    }

    /**
     * Passes the rectangle, shifted back by the camera offset, on to ScaledGraphics.clipRect.
     */
    private static void fillRect(int x, int y, int w, int h) {
        ScaledGraphics.clipRect(x - cameraX, y - cameraShift, w, h);
    }

    /**
     * Puts the camera back at (0,0) first, so the HUD never shakes. It then takes one of three
     * branches: the end screen, a message band while braking, or the normal HUD. After any of them
     * it appends the results list when player.finishState is -1.
     */
    private static void renderFrame2() throws Exception {
        SelectionHandler.moveCamera(0, 0);
        // This bar appears only while ammoCount is below 3276 and config[4] is 0. j runs from 0 to
        // 99 as ammoCount approaches 3276; for example, ammoCount 1638 gives j = 50, which shifts
        // where the stage sprite is drawn.
        if (ammoCount < 3276 && config[4] == 0) {
            if (barLevel < barLimit) {
                SelectionHandler.buttons[3].palette = 0;
                SelectionHandler.drawWrappedText(SelectionHandler.measureString(BitReader.getText(94), 3, 160), 3, 120, 150, 17);
            }
            int j = 100 * ammoCount / 3276;
            SelectionHandler.sprites[GameTables.stageRewards[0][1]].draw(renderer, 0, 140 + j, 320, 0);
        }
        if (overlayTimer > 0) {
            activeLayer.draw(SelectionHandler.renderer, 20, 120, 160, 0);
        }
        if (compactLayout) {
            SelectionHandler.renderEndScreen();
            SelectionHandler.drawTopButton();
        } else if (braking) {
            SelectionHandler.setClip(0, 0, 240, 320);
            SelectionHandler.renderMessage(BitReader.getTextBytes(messageId), 292, 17);
            // Setting drawnPeak to 4096 and drawnLimit to 0 makes renderScrollBar's cache check
            // fail, so the gauge is redrawn the next time it runs, unless the bar sits at exactly
            // those values.
            drawnPeak = 4096;
            drawnLimit = 0;
        } else {
            // one HUD group is refreshed per frame, cycling through six groups
            int i = 1 << frameCounter % 6;
            SelectionHandler.setClip(0, 0, 240, 320);
            if (needsRedraw) {
                drawnPeak = 4096;
                drawnLimit = 0;
                // Every group mask includes 0x40, so a full redraw lets all groups draw in this
                // single frame.
                i |= 0x40;
                ScaledGraphics.setColor(clipTop);
                SelectionHandler.clipToView(0, 0, 240, 54);
                ScaledGraphics.setColor(bandColorNeg);
                SelectionHandler.clipToView(0, 289, 240, 31);
                if (gameMode == 0 || gameMode == 1) {
                    SelectionHandler.buttons[3].palette = 0;
                    SelectionHandler.buttons[3].draw(renderer, 134, 132, 15, 0);
                }
                SelectionHandler.drawTopButton();
                // Marks groups as dirty. In modes 2 and 3 the mask is 0x138C8: lap, best score,
                // the clear at bit 0x80, the result panels 0x800–0x2000 and the spinner. Other
                // modes get 0x100F8, which swaps the result panels for position (0x10) and count
                // (0x20).
                dirtyFlags |= gameMode == 3 || gameMode == 2 ? 80072 : 65784;
                if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                    // The bomb gauge (bit 4) is refreshed only in modes 0 and 1.
                    dirtyFlags |= 4;
                }
                // The message line (bit 1) is queued only while cooldown is positive, and never in
                // modes 2 or 3.
                if (cooldown > 0 && gameMode != 3 && gameMode != 2) {
                    dirtyFlags |= 1;
                }
                if ((dirtyFlags & 0x10) != 0) {
                    SelectionHandler.buttons[3].palette = 0;
                    SelectionHandler.drawStringAt("/", 3, 34, 3, 17);
                }
                SelectionHandler.buttons[3].palette = 0;
                // The lap counter's x depends on the mode: 3 and 9 in modes 2 and 3, 60 and 69
                // otherwise. The lap digits drawn later use the same 9 or 69.
                int n = gameMode == 2 || gameMode == 3 ? 3 : 60;
                int n2 = gameMode == 2 || gameMode == 3 ? 9 : 69;
                SelectionHandler.drawTextAt(23, 3, n, 5, 20);
                SelectionHandler.drawStringAt(new StringBuffer().append("/").append(totalLaps).toString(), 3, n2, 20, 20);
            }
            SelectionHandler.drawTopButton();
            // Each group clears its own bit only after drawing. A bit whose frame slot has not
            // come up stays set and is drawn on a later frame.
            if (dirtyFlags != 0) {
                ScaledGraphics.setColor(clipTop);
                int j;
                if ((i & 0x42) != 0) {
                    if ((dirtyFlags & 2) != 0) {
                        SelectionHandler.buttons[3].palette = 0;
                        SelectionHandler.buttons[3].draw(renderer, 134, 132, 15, 0);
                        dirtyFlags &= 0xFFFFFFFD;
                    }
                    if ((dirtyFlags & 4) != 0) {
                        // The gauge fill is scaled so a bombCount of 250 gives the full 104
                        // pixels; for example, 125 gives 52. The clip limits the palette-1 copy of
                        // the sprite to that width, and the clip and palette are restored
                        // afterwards.
                        j = 104 * bombCount / 250;
                        if (j > 0) {
                            SelectionHandler.setClip(132, 0, j, 54);
                            SelectionHandler.buttons[3].palette = 1;
                            SelectionHandler.buttons[3].draw(renderer, 134, 132, 15, 0);
                            SelectionHandler.setClip(0, 0, 240, 320);
                            SelectionHandler.buttons[3].palette = 0;
                        }
                        dirtyFlags &= 0xFFFFFFFB;
                    }
                }
                if ((dirtyFlags & 8) != 0 && (i & 0x44) != 0) {
                    // The lap number is clamped to the range 1 to totalLaps, so lap 0 shows as 1
                    // and a lap past the end shows as totalLaps.
                    j = Math.min(Math.max(player.lap, 1), totalLaps);
                    SelectionHandler.buttons[3].palette = 0;
                    int n = gameMode == 3 || gameMode == 2 ? 9 : 69;
                    SelectionHandler.clipToView(n - 7, 20, 7, 9);
                    SelectionHandler.drawStringAt(new StringBuffer().append("").append(j).toString(), 3, n, 20, 24);
                    dirtyFlags &= 0xFFFFFFF7;
                }
                if (gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x10) != 0 && (i & 0x48) != 0) {
                    SelectionHandler.clipToView(1, 3, 30, 29);
                    // Mode 1 shows activeSlot; the other modes show position + 1, since position
                    // counts from 0.
                    int j2 = gameMode == 1 ? activeSlot : position + 1;
                    Button k = gameMode == 1 ? SelectionHandler.buttons[3] : (position < 3 ? SelectionHandler.buttons[3] : SelectionHandler.buttons[3]);
                    int j3 = gameMode == 1 ? 0 : (position < 3 ? 1 : 0);
                    k.palette = j3;
                    SelectionHandler.buttons[3].draw(renderer, 135 + j2, 1, 3, 0);
                    dirtyFlags &= 0xFFFFFFEF;
                }
                if (gameMode != 3 && gameMode != 2 && (dirtyFlags & 0x20) != 0 && (i & 0x48) != 0) {
                    // Mode 1 ends up printing results[0], since 1 is subtracted here and added
                    // back when drawing; the other modes print activeCount + 1.
                    j = gameMode == 1 ? results[0] - 1 : activeCount;
                    SelectionHandler.clipToView(39, 3, 12, 9);
                    SelectionHandler.buttons[3].palette = 0;
                    SelectionHandler.drawStringAt(new StringBuffer().append("").append(j + 1).toString(), 3, 39, 3, 20);
                    dirtyFlags &= 0xFFFFFFDF;
                }
                if ((dirtyFlags & 0x40) != 0 && (i & 0x50) != 0) {
                    SelectionHandler.clipToView(168, 0, 70, 12);
                    SelectionHandler.buttons[3].palette = 1;
                    // The best score uses palette 1, and palette 0 is set again right after, so
                    // later text keeps the default colours.
                    SelectionHandler.drawNumber(bestScore, 108, 0, 3, 238, 0, 24);
                    dirtyFlags &= 0xFFFFFFBF;
                    SelectionHandler.buttons[3].palette = 0;
                }
                if ((dirtyFlags & 0x200) != 0) {
                    dirtyFlags &= 0xFFFFFDFF;
                }
                if ((dirtyFlags & 0x400) != 0) {
                    int n = 0;
                    int n3 = 33;
                    SelectionHandler.clipToView(n, n3, 30, 21);
                    dirtyFlags &= 0xFFFFFBFF;
                }
                if ((i & 0x41) != 0) {
                    if ((dirtyFlags & 0x80) != 0) {
                        j = gameMode == 4 || gameMode == 5 ? 0 : 30;
                        int n = gameMode == 4 || gameMode == 5 ? 240 : 210;
                        int n4 = 33;
                        SelectionHandler.clipToView(j, n4, n, 21);
                        dirtyFlags &= 0xFFFFFF7F;
                    }
                    if ((dirtyFlags & 1) != 0) {
                        int n;
                        // Centres the text on x 120 using its measured width. Outside modes 4 and
                        // 5 it is kept at x 30 or more; for example, a 200-pixel string would
                        // start at 20 and is moved to 30.
                        if (messageId != -1) {
                            String string = BitReader.getText(messageId);
                            SelectionHandler.buttons[3].measure(string, 0, string.length());
                            int n5 = Button.measuredWidth;
                            n = 120 - (n5 >> 1);
                            if (gameMode != 4 && gameMode != 5 && n < 30) {
                                n = 30;
                            }
                            // Message 88 is followed by a number. Unless boardReset is set,
                            // displayValue is scaled by 1000/914, so 914 shows as 1000. The text
                            // start moves left by half the number's width so the pair stays
                            // centred, and the number is drawn at n + n5, right after the text.
                            if (messageId == 88) {
                                int n6 = displayValue;
                                if (!SelectionHandler.boardReset) {
                                    n6 = n6 * 1000 / 914;
                                }
                                SelectionHandler.formatNumber(n6, SelectionHandler.boardReset ? 106 : 107, 0);
                                SelectionHandler.buttons[3].measure(new String(numberText, "UTF-8"), highlightFrom, highlightTo);
                                int n7 = Button.measuredWidth;
                                n -= n7 >> 1;
                                // The highlight range applies only while numberText is drawn and
                                // is set back to -1 at once, so other text is not highlighted.
                                Button.highlightStart = highlightFrom;
                                Button.highlightEnd = highlightTo;
                                SelectionHandler.showText(numberText, 3, n + n5, 38, 20);
                                Button.highlightStart = -1;
                                Button.highlightEnd = -1;
                            }
                            SelectionHandler.drawTextAt(messageId, 3, n, 38, 20);
                            if (messageId != 88) {
                                int n8 = Math.min(bonusCount, 3);
                            }
                        }
                        dirtyFlags &= 0xFFFFFFFE;
                    }
                }
                // Result panels are drawn only while player.finishState is not -1.
                if (player.finishState != -1) {
                    int n;
                    if ((dirtyFlags & 0x800) != 0) {
                        if (gameMode == 3) {
                            // Mode 3 caps position at 2 and reads results in forward order. Mode 2
                            // first steps position down by one, so positions 0 and 1 both map to
                            // 0, and 2 maps to 1. It then reads results in reverse (2 - n), the
                            // same order as the list at the end of this method.
                            n = position > 2 ? 2 : position;
                            SelectionHandler.buttons[3].palette = 2;
                            SelectionHandler.drawTextAt(66 + n, 3, 120, 5, 17);
                            SelectionHandler.drawStringAt(SelectionHandler.formatTime(results[0 + n], 11), 3, 120, 22, 17);
                        } else if (gameMode == 2) {
                            n = position > 0 ? position - 1 : position;
                            n = n > 2 ? 2 : n;
                            SelectionHandler.buttons[3].palette = 2;
                            SelectionHandler.drawTextAt(66 + n, 3, 120, 5, 17);
                            SelectionHandler.drawStringAt(SelectionHandler.formatTime(results[2 - n], 11), 3, 120, 22, 17);
                        }
                        dirtyFlags &= 0xFFFFF7FF;
                    }
                    // Bits 0x1000 and 0x2000 are not cleared in this method, so these panels are
                    // redrawn every frame while the bits stay set. That is also why messageTimer
                    // counts down once per frame below.
                    if ((dirtyFlags & 0x1000) != 0) {
                        SelectionHandler.buttons[3].palette = 3;
                        if (gameMode == 3) {
                            SelectionHandler.drawTextAt(47, 3, 120, 40, 17);
                            SelectionHandler.buttons[3].palette = 2;
                            SelectionHandler.drawTextAt(69, 3, 235, 40, 24);
                        } else if (gameMode == 2) {
                            SelectionHandler.drawTextAt(48, 3, 120, 40, 17);
                        }
                        SelectionHandler.buttons[3].palette = 3;
                        SelectionHandler.drawStringAt(SelectionHandler.formatTime(currentTime, 11), 3, 120, 58, 17);
                    }
                    if ((dirtyFlags & 0x2000) != 0) {
                        if (gameMode == 3) {
                            if (bonusAccum > 0L) {
                                SelectionHandler.drawStringAt(new StringBuffer().append("+").append(bonusAccum).append(".0 S").toString(), 3, 235, 58, 24);
                            } else {
                                SelectionHandler.drawStringAt("0.0 S", 3, 235, 58, 24);
                            }
                        } else if (gameMode == 2) {
                            if (bonusTimer > 0) {
                                SelectionHandler.buttons[3].palette = 0;
                                SelectionHandler.drawStringAt(new StringBuffer().append("").append(bonusValue).toString(), 3, 120, 80, 17);
                            }
                            if (SelectionHandler.message != null && messageTimer > 0) {
                                SelectionHandler.buttons[3].palette = 1;
                                SelectionHandler.drawStringAt(SelectionHandler.message, 3, 120, 120, 17);
                                --messageTimer;
                            }
                        }
                    }
                }
                // Bit 0x60 means the spinner draws on frames where frameCounter % 6 is 5, or on a
                // full redraw.
                if ((dirtyFlags & 0x10000) != 0 && (i & 0x60) != 0) {
                    SelectionHandler.drawLoadingSpinner();
                    dirtyFlags &= 0xFFFEFFFF;
                }
            }
            // Called on every HUD frame; renderScrollBar's own cached values decide whether
            // anything is actually drawn.
            SelectionHandler.renderScrollBar();
            SelectionHandler.setClip(0, 0, 240, 320);
            // A full gauge (bombCount 250) is redrawn every frame. In game states 47, 48, 49 and
            // 51 it blinks, with palette 0 and 1 swapping every 8 frames through bit 3 of
            // frameCount.
            if ((gameMode == 0 || gameMode == 1) && bombCount == 250) {
                if (gameState == 47 || gameState == 48 || gameState == 49 || gameState == 51) {
                    SelectionHandler.buttons[3].palette = (frameCount >> 3 & 1) == 0 ? 0 : 1;
                }
                SelectionHandler.buttons[3].draw(renderer, 134, 132, 15, 0);
            }
            SelectionHandler.buttons[3].palette = 0;
            // animStep counts down by frameDelta, and the panel is shown for as long as the value
            // stays positive.
            if (animStep > 0) {
                animStep -= frameDelta;
                SelectionHandler.drawPanel(120, 114);
            }
        }
        // Lists three results in rows at y 70, 85 and 100. Mode 1 shows raw numbers, and mode 2
        // shows times, both in reverse order. Mode 3 shows times in forward order, and other modes
        // show blank values. Mode 4 returns after the header and leaves palette 1 set.
        if (player.finishState == -1) {
            SelectionHandler.buttons[3].palette = 0;
            SelectionHandler.drawTextAt(49, 3, 120, 40, 17);
            int n = 70;
            String string = "";
            if (gameMode == 4) {
                SelectionHandler.buttons[3].palette = 1;
                return;
            }
            for (int j = 0; j < 3; ++j) {
                SelectionHandler.buttons[3].palette = 1;
                SelectionHandler.drawTextAt(66 + j, 3, 110, n, 24);
                if (gameMode == 1) {
                    string = new StringBuffer().append("").append(results[2 - j]).append(" ").toString();
                } else if (gameMode == 2) {
                    string = SelectionHandler.formatTime(results[2 - j], 11);
                } else if (gameMode == 3) {
                    string = SelectionHandler.formatTime(results[0 + j], 11);
                }
                SelectionHandler.drawStringAt(string, 3, 130, n, 20);
                n += 15;
            }
        }
    }

    /**
     * Needs Sprite.checkpoint to be at least 1 and the two checkpoint distances to differ, since
     * their gap is the divisor. The progress between checkpoints maps to 0–512, clamped to 768, on
     * top of 1024. For example, min 1000, max 2000 and distance 1500 give ratio 256, so the angle
     * is 1280.
     */
    private static void updateCameraAngle(int speed) {
        cameraAngle = 1024;
        int minA = SelectionHandler.player.checkpointDistances[Sprite.checkpoint - 1];
        int maxA = SelectionHandler.player.checkpointDistances[Sprite.checkpoint];
        int ratio = 512 * (SelectionHandler.player.distance - minA) / (maxA - minA);
        if (ratio > 768) {
            ratio = 768;
        } else if (ratio < 0) {
            ratio = 0;
        }
        cameraAngle += ratio;
        // Applies only while the player's distance is changing. speed × 5, clamped to 0–4096, acts
        // as a 12-bit blend weight between baseAngle and the computed angle; for example, speed
        // 410 gives 2050, roughly halfway. The angle stays below 2048 here, so the 0x7FF mask
        // leaves it unchanged. frameCount & 0x10 then adds 0 or 16, switching every 16 frames.
        if (SelectionHandler.player.distance != SelectionHandler.player.lastDistance) {
            speed = 5 * speed;
            speed = Math.min(Math.max(speed, 0), 4096);
            cameraAngle = baseAngle + (speed * ((cameraAngle & 0x7FF) - baseAngle) >> 12);
            cameraAngle += frameCount & 0x10;
        }
    }

    /**
     * n3 is the time elapsed since endTimer started counting down from 14336. Up to 2048, black
     * bars grow at the top (up to 40) and bottom (up to 35); for example, n3 = 1024 gives 20 and
     * 17. From 2048 to 3686 a line extends up to 169 pixels and sprite 28 is revealed. After that
     * its frame-1 animation loops.
     */
    private static void renderEndScreen() {
        int n4 = 0;
        int n5 = 0;
        int n = 0;
        int n3 = 14336 - endTimer;
        SelectionHandler.setClip(0, 0, 240, 320);
        int n2;
        int n6;
        if (n3 < 2048) {
            n2 = 40 * n3 / 2048;
            n6 = 35 * n3 / 2048;
        } else {
            n2 = 40;
            n6 = 35;
            if (n3 < 3686) {
                n = 169 * (n3 - 2048) / 1638;
            } else {
                n = 169;
            }
        }
        byte by;
        // The stage reward sprite and text 95 are shown only when config[4] is 1.
        if ((by = config[4]) == 1) {
            SelectionHandler.buttons[3].palette = 0;
            SelectionHandler.drawWrappedText(SelectionHandler.measureString(BitReader.getText(95), 3, 160), 3, 120, 60, 17);
            SelectionHandler.sprites[GameTables.stageRewards[by][1]].draw(renderer, 0, -20, 320, 0);
        }
        ScaledGraphics.setColor(0);
        ScaledGraphics.fillRect(0, 0, 240, n2);
        int bottomY = 320 - n6;
        ScaledGraphics.fillRect(0, bottomY, 240, 320);
        SelectionHandler.sprites[28].draw(renderer, 0, 0, n2 - 40, 0);
        ScaledGraphics.setColor(7704471);
        ScaledGraphics.drawLine(240, 20, 240 - n, 20);
        SelectionHandler.buttons[0].palette = 0;
        // The title follows the top bar, moving from y -15 to 25 as n2 grows from 0 to 40. The
        // hint rises from y 338 to 303 as the bottom bar grows.
        int titleY = 25 - (40 - n2);
        SelectionHandler.drawTextAt(70, 0, 120, titleY, 17);
        // Game state 43 hides the hint, just as it hides the message text in renderMessage.
        if (gameState != 43) {
            SelectionHandler.buttons[3].palette = 0;
            int hintY = 303 + (35 - n6);
            SelectionHandler.drawTextAt(72, 3, 120, hintY, 3);
        }
        if (n3 > 2048) {
            if (n3 < 3686) {
                Sprite.drawReveal(sprites[28], 0, 0, 285, n3 - 2048, 3686);
            } else {
                int n9 = SelectionHandler.sprites[28].getFrameCount(1);
                SelectionHandler.sprites[28].drawFrame(renderer, 1, frameCount % n9, 0, 285, 0);
            }
        }
    }

    /**
     * Fills the top and bottom bands with black, then draws the message wrapped to 230 pixels and
     * centred at x 120. Nothing is drawn when the message is null or the state is 43.
     */
    private static void renderMessage(byte[] message, int y, int anchor) {
        ScaledGraphics.setColor(0);
        SelectionHandler.clipToView(0, 0, 240, 54);
        SelectionHandler.clipToView(0, 289, 240, 31);
        if (message != null && gameState != 43) {
            SelectionHandler.showText(SelectionHandler.wrapBytes(message, 3, 230), 3, 120, y, anchor);
        }
        SelectionHandler.drawTopButton();
    }

    /**
     * Redraws only when barPeak or barLimit differ from the values last drawn, and then records
     * them. Values on the 0–4096 scale map to 0–91 pixels through *91 >> 12, plus 21, plus 9 for
     * the slant; for example, barLevel 2048 gives 45 + 30 = 75. The background layer is first
     * restored from the lower of the old and new limits.
     */
    private static void renderScrollBar() {
        int k;
        if (drawnPeak != barPeak || drawnLimit != barLimit) {
            int m = Math.min(drawnLimit, barLimit) * 91 >> 12;
            m += 21;
            SelectionHandler.setClip(m, 305, 103, 12);
            SelectionHandler.activeLayer.draw(SelectionHandler.renderer, 6, 21, 319, 0);
            m = barLevel * 91 >> 12;
            m += 21;
            m += 9;
            int k2 = barLimit * 91 >> 12;
            k2 += 21;
            k2 += 9;
            k = barPeak * 91 >> 12;
            k += 21;
            k += 9;
            // slanted bar drawn line by line with a vertical gradient
            for (int j = 0; j < 9; ++j) {
                ScaledGraphics.setColor(GradientColors.colors[0][j]);
                ScaledGraphics.drawLine(m - j, 306 + j, 121 - j, 306 + j);
                if (barLevel != barPeak) {
                    ScaledGraphics.setColor(GradientColors.colors[1][j]);
                    ScaledGraphics.drawLine(k - j, 306 + j, m - j, 306 + j);
                }
                if (barLevel == barLimit) continue;
                ScaledGraphics.setColor(GradientColors.colors[2][j]);
                ScaledGraphics.drawLine(k2 - j, 306 + j, m - j, 306 + j);
            }
            drawnPeak = barPeak;
            drawnLimit = barLimit;
        }
    }
}
