/*
 * A GameCanvas that keeps all game and rendering state in static fields: a looping track of
 * segments with per-segment curve, slope and flag bytes, camera values, scrolling background
 * layers and the player, boss, chaser, cannon and obstacle sprites. Each frame, updateGameState
 * advances the sprites by a time step, resolves collisions, recomputes rank and places the camera
 * behind the player. computeTrackSlices then projects ten segments ahead of the camera into the
 * slice arrays, and drawTrack reads them near to far, drawing walls, side areas and road rows
 * while shrinking a clip window so farther slices never overdraw nearer ones. drawLoadingSpinner
 * paints the bottom status bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas
        implements Runnable {
    /**
     * Never assigned in the code shown; no static initializer for it appears here.
     */
    static final int[][] gridTable;
    static boolean paused;
    /**
     * Drawing target passed to the sprites and to drawRegion2; the other drawing calls go through
     * ScaledGraphics statically.
     */
    static ScaledGraphics renderer;
    static long startTime;
    static int deltaTime;
    static long lastTickTime;
    public static Graphics graphics;
    public static Graphics backGraphics;
    /**
     * When false, drawLoadingSpinner clips itself to its 70x24 status patch so only that area is
     * repainted.
     */
    static boolean needsRedraw;
    static int gameMode;
    /**
     * Indexed 0 to 2; modes 2 and 3 treat them as ascending elapsed-time limits for ranks.
     */
    static int[] timeThresholds;
    static boolean finished;
    static boolean boardReset;
    /**
     * Bit 0x10 is set when the rank changes in modes other than 1, 2 and 3.
     */
    static int dirtyFlags;
    static int shownRank;
    /**
     * Angle in sine-table units (2048 per turn, masked with 0x7ff); drawn as the needle and then
     * copied to baseAngle.
     */
    static int cameraAngle;
    static int baseAngle;
    static boolean boostActive;
    static Button[] sprites;
    static Button[] buttons;
    static Button activeLayer;
    static int focalLength;
    static int cameraHeight;
    static int cameraOffset;
    static int curveAngle;
    static int cameraAngle2;
    static int cameraSegment;
    static int cameraSegmentOffset;
    static int cameraAngle3;
    static int bonusTimer;
    static int cameraY;
    static int backgroundScrollX;
    static int backgroundScrollY;
    static int horizonY;
    static int farLayerX;
    static int baseX;
    static int farLayerY;
    static int nearLayerX;
    static int baseY;
    static int nearLayerY;
    static int farLayerScale;
    static int nearLayerScale;
    static int cameraRadius;
    static int bottomColor;
    static int fogColor;
    static int fogStart;
    static Image[][] frameImages;
    static int groundColorEven;
    static int groundColorOdd;
    /**
     * Half the road width in track units: slice x positions are shifted left by it and roadWidth
     * is twice it.
     */
    static int cameraX;
    static byte laneCount;
    /**
     * Per road image frame, the pixel width of one lane, used to cut trimmed lanes out of each
     * road row.
     */
    static short[] cellWidths;
    static int trackLength;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    /**
     * Per segment, bits 2-3 hold how many lanes are trimmed from the left and bits 4-5 from the
     * right.
     */
    static byte[] dataBuffer;
    static int[] sideOffsets;
    static int[][] cellIndex;
    static byte[] cellBytes;
    /**
     * Per segment: the top two bits select wall (0x80) or side-area (0x40) drawing, bits 0 and 1
     * choose the left and right side, the low nibble indexes the side type, and bit 0x20 ends the
     * current side run.
     */
    static byte[] segmentFlags;
    /**
     * All slice arrays need eleven entries: ten slices plus the far end of the last one at index
     * 10.
     */
    static int[] sliceSegments;
    static int[] sliceX;
    static int[] sliceDepth;
    static int[] sliceY;
    static int[] sliceDirX;
    static int[] sliceDirDepth;
    static int[] sliceDirY;
    static int[] sliceScales;
    /**
     * Per slice, the clip window drawTrack had when it reached that slice, narrowed further by
     * that slice's walls.
     */
    static int[] sliceClipBottom;
    static int[] sliceClipLeft;
    static int[] sliceClipWidth;
    static short[] actorCountPerRow;
    static short[] entityTypes;
    static int clipTop;
    static int[] sliceScreenX;
    static int[] sliceScreenY;
    static int[] sliceScreenWidth;
    static int colorEven;
    static int colorOdd;
    static Sprite player;
    static Sprite boss;
    static Sprite chaser;
    static Sprite cameraRig;
    static Sprite cannon;
    static Sprite effectSprite;
    static Sprite[] obstacles;
    static int rank;
    static int elapsedTime;
    static long bonusAccum;
    static boolean compactLayout;
    static boolean longCurve;
    /**
     * Horizontal shift applied to drawTrack's starting clip window and to the screen-edge extent
     * of walls.
     */
    static int cameraX2;

    /**
     * Returns boxTop so the caller can place its text; a failed string lookup leaves that text
     * null.
     */
    private static int drawMessageBox(
            int lineCount,
            int color,
            int firstTextId,
            int secondTextId) {
        // Each line adds 38 pixels: one line gives 38*2-12 = 64, centred on the 320-pixel screen
        // at (320-64)/2 = 128.
        int boxHeight = 38 * (lineCount + 1) - 12;
        int boxTop = (320 - boxHeight) / 2;
        ScaledGraphics.setColor(color);
        clipToView(0, boxTop - 20, 240, boxHeight + 20);
        int barX;
        int barHeight;
        int barWidth;
        int barY;
        // The compact layout uses a 35-pixel bottom bar starting at row 285 instead of 31 pixels
        // at row 289.
        if (compactLayout) {
            barX = 0;
            barY = 285;
            barWidth = 240;
            barHeight = 35;
        } else {
            barX = 0;
            barY = 289;
            barWidth = 240;
            barHeight = 31;
        }
        clipToView(barX, barY, barWidth, barHeight);
        String firstText = null;
        String secondText = null;
        try {
            if (secondTextId >= 0)
                secondText = BitReader.getString(secondTextId);
            if (firstTextId >= 0)
                firstText = BitReader.getString(firstTextId);
        } catch (Exception ignored) {
        }
        showPromptStyled(firstText, secondText, 0);
        return boxTop;
    }

    private static void drawTopButton() {
        // Registers a 19x16 touch area with id 1 in the bottom-left corner before drawing it.
        TouchRegions.addRegion(0, 304, 19, 16, 1);
        // Frame 15 is drawn while no touch region is current, frame 16 otherwise.
        if (TouchRegions.getCurrentIndex() == -1)
            sprites[47].draw(renderer, 15, 2, 321, 0);
        else
            sprites[47].draw(renderer, 16, 2, 321, 0);
    }

    private static void drawLoadingSpinner() {
        if (!needsRedraw)
            setClip(148, 294, 70, 24);
        activeLayer.draw(renderer, 7, 231, 320, 0);
        if (gameMode == 4)
            activeLayer.draw(renderer, 8, 231, 320, 0);
        buttons[0].state = 0;
        // Text id 25 or 26 is chosen by boardReset.
        drawTextAt(boardReset ? 25 : 26, 0, 184, 313, 20);
        buttons[3].state = 0;
        // Coins are shown through state 0 of button 3 and the score through state 1, so the state
        // is switched between the two draws.
        drawNumber(scaleValue(player.coins), -1, 0, 3, 182, 307, 24);
        buttons[3].state = 1;
        drawStringAt((new StringBuffer()).append("").append(Sprite.score).toString(), 3, 207, 302, 24);
        // needle end point on a circle of radius 11 around (201, 317)
        int needleX = 201 + (BitReader.sineTable[cameraAngle & 0x7ff] * 11 >> 12);
        int needleY = 317 + (BitReader.sineTable[512 - cameraAngle & 0x7ff] * 11 >> 12);
        // A black pass from two offset start points, then four red lines from the 2x2 pixel block
        // at the hub, make the needle thicker than one pixel.
        ScaledGraphics.setColor(0);
        ScaledGraphics.drawLine(201, 319, needleX, needleY);
        ScaledGraphics.drawLine(203, 317, needleX, needleY);
        ScaledGraphics.setColor(0x921E00);
        ScaledGraphics.drawLine(201, 317, needleX, needleY);
        ScaledGraphics.drawLine(201, 318, needleX, needleY);
        ScaledGraphics.drawLine(202, 317, needleX, needleY);
        ScaledGraphics.drawLine(202, 318, needleX, needleY);
        baseAngle = cameraAngle;
        // Restores the full-screen clip so later drawing is not confined to the status patch.
        setClip(0, 0, 240, 320);
    }

    /**
     * Fills the slice arrays consumed by drawTrack, so it must run after the camera fields are
     * updated and before drawTrack. Positions are relative to the camera: x across, depth forward,
     * y up.
     */
    private static void computeTrackSlices()
            throws Exception {
        int nextX = 0;
        int nextDepth = 0;
        int nextY = 0;
        int segment = cameraSegment;
        int curve = curveAngle;
        // Slopes are absolute per segment, so the camera pitch cameraAngle2 is subtracted to get
        // the slope as seen from the camera.
        int slope = segmentSlopes[segment] - cameraAngle2;
        int x = -cameraAngle3;
        int depth = -cameraSegmentOffset;
        int startY = -cameraHeight;
        // Height gained by the player within its own segment: segmentOffset times the
        // quarter-turn-shifted entry of the relative slope, scaled down by 4096.
        int climb = (player.segmentOffset * BitReader.sineTable[512 - (segmentSlopes[player.segment] - cameraAngle2) & 0x7ff]) >> 12;
        // The camera can sit one segment behind the player; then the camera segment's full
        // 1024-unit length of climb is added too.
        if (player.segment != cameraSegment)
            climb += (BitReader.sineTable[512 - (segmentSlopes[cameraSegment] - cameraAngle2) & 0x7ff] << 10) >> 12;
        int y = startY - (climb + cameraY);
        int roadWidth = cameraX << 1;
        int dirDepth = 0;
        int slice;
        for (slice = 0; slice < 10; slice++) {
            actorCountPerRow[slice] = 0;
            entityTypes[slice] = 0;
            // A 4096 entry advances 4096>>2 = 1024 units per slice, the same segment length that
            // cameraSegmentOffset wraps at.
            int dirX = -BitReader.sineTable[512 - curve & 0x7ff];
            dirDepth = (BitReader.sineTable[curve & 0x7ff] * BitReader.sineTable[slope & 0x7ff]) >> 12;
            int dirY = BitReader.sineTable[512 - slope & 0x7ff];
            sliceSegments[slice] = segment;
            sliceX[slice] = x;
            sliceDepth[slice] = depth;
            sliceY[slice] = y;
            sliceDirX[slice] = dirX;
            sliceDirDepth[slice] = dirDepth;
            sliceDirY[slice] = dirY;
            // Subtracting the half-width turns the centre-line position into the road's left edge,
            // which is what screenX ends up holding.
            int prevX = x - cameraX;
            int prevDepth = depth;
            int prevY = y;
            x += dirX >> 2;
            depth += dirDepth >> 2;
            y += dirY >> 2;
            nextX = x - cameraX;
            nextDepth = depth;
            nextY = y;
            sliceScreenWidth[slice] = 0;
            sliceScales[slice] = 0;
            // only slices reaching past the near plane are projected; their near end is clipped to it
            if (nextDepth >= 500) {
                // The near end is moved onto depth 500 by linear interpolation: with prevDepth 300
                // and nextDepth 1300 it moves (500-300)/1000 = 20% of the way toward the far end.
                if (prevDepth < 500) {
                    prevX = prevX + ((nextX - prevX) * (500 - prevDepth)) / (nextDepth - prevDepth);
                    prevY = prevY + ((nextY - prevY) * (500 - prevDepth)) / (nextDepth - prevDepth);
                    prevDepth = 500;
                }
                // Perspective scale in 12-bit fixed point; screen x is centred on column 120 and y
                // is measured up from horizonY.
                int scale = (focalLength << 12) / prevDepth;
                int screenY = horizonY - ((prevY * scale) >> 12);
                int screenX = 120 + ((prevX * scale) >> 12);
                int screenWidth;
                // Widths are clamped to 22..518 because drawTrack picks road image frame
                // (width-22)>>2, so frames run 0 to 124; a 10-pixel road grows to 22 and shifts
                // left by 6 to stay centred.
                if ((screenWidth = (roadWidth * scale) >> 12) < 22) {
                    screenX = screenX + ((screenWidth - 22) >> 1);
                    screenWidth = 22;
                } else if (screenWidth > 518) {
                    int excess = screenWidth - 518;
                    // The cut excess is split by the camera's lateral position across the road
                    // width, so the visible part follows the camera instead of staying centred.
                    screenX += (excess >> 1) + ((excess * cameraAngle3) / (cameraX << 1));
                    screenWidth = 518;
                }
                sliceScreenX[slice] = screenX;
                sliceScreenY[slice] = screenY;
                sliceScreenWidth[slice] = screenWidth;
                sliceScales[slice] = scale;
            }
            if (++segment >= trackLength)
                segment = 0;
            // The curve accumulates from segment to segment, so each slice turns relative to the
            // previous one.
            curve += segmentCurves[segment];
            slope = segmentSlopes[segment] - cameraAngle2;
        }
        // The loop leaves slice at 10; that entry is cleared first so drawTrack skips slice 9
        // unless the far end below is projected.
        sliceScreenWidth[slice] = 0;
        sliceScales[slice] = 0;
        // The far end of the last slice is projected only if it lies past the near plane and the
        // road still heads away from the camera.
        if (nextDepth >= 500 && dirDepth > 0) {
            int scale = (focalLength << 12) / nextDepth;
            int screenY = horizonY - ((nextY * scale) >> 12);
            int screenX = 120 + ((nextX * scale) >> 12);
            int screenWidth = (roadWidth * scale) >> 12;
            sliceX[slice] = x;
            sliceDepth[slice] = depth;
            sliceY[slice] = y;
            if (screenWidth < 22) {
                screenX = screenX + ((screenWidth - 22) >> 1);
                screenWidth = 22;
            }
            sliceScreenX[slice] = screenX;
            sliceScreenY[slice] = screenY;
            sliceScreenWidth[slice] = screenWidth;
            sliceScales[slice] = scale;
        }
    }

    /**
     * Draws the slices near to far. clipTop is the highest screen row already covered, starting at
     * row 289, and clipLeft..clipRight is the horizontal window still open, so farther slices only
     * fill what nearer ones left. The playfield spans rows 54 to 288.
     */
    private static void drawTrack() {
        int prevTrimLeft = 0;
        int prevTrimRight = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int sideRun = 0;
        int leftSide = 0;
        int rightSide = 0;
        int segment = cameraSegment;
        clipTop = 289;
        int clipBottom = 289;
        int clipLeft = 0 - cameraX2;
        int clipWidth = 240;
        int clipRight = clipLeft + 240;
        ScaledGraphics.setColor(0xff0000);
        // Called before the slice loop, with the colour set to 0xff0000 and clipTop at 289.
        drawTrack2Helper();
        for (int slice = 0; slice < 10; slice++) {
            int leftDrawn = 0;
            int rightDrawn = 0;
            // A slice is drawn only when both its ends were projected; otherwise only the segment
            // counter advances.
            if (sliceScreenWidth[slice] != 0 && sliceScreenWidth[slice + 1] != 0) {
                sliceClipBottom[slice] = clipBottom;
                sliceClipLeft[slice] = clipLeft;
                sliceClipWidth[slice] = clipWidth;
                int nearX = sliceScreenX[slice];
                int nearY = sliceScreenY[slice];
                int nearWidth = sliceScreenWidth[slice];
                int farX = sliceScreenX[slice + 1];
                int farY = sliceScreenY[slice + 1];
                int farWidth = sliceScreenWidth[slice + 1];
                int trimLeft = (dataBuffer[segment] >> 2) & 3;
                int trimRight = (dataBuffer[segment] >> 4) & 3;
                int nearLeft;
                int farLeft;
                int nearSpan;
                int farSpan;
                if (trimLeft > 0 || trimRight > 0) {
                    // When the trimmed lanes cover the whole road, it collapses to a zero-width
                    // line at its centre.
                    if (trimLeft + trimRight >= laneCount) {
                        nearLeft = nearX + (nearWidth >> 1);
                        farLeft = farX + (farWidth >> 1);
                        nearSpan = farSpan = 0;
                    } else {
                        // Example: laneCount 4, trimLeft 1, nearWidth 200 gives 50-pixel lanes, a
                        // left edge 50 pixels in and a 150-pixel span.
                        int nearLane = nearWidth / laneCount;
                        int farLane = farWidth / laneCount;
                        int nearCut = nearLane * trimLeft;
                        int farCut = farLane * trimLeft;
                        nearLeft = nearX + nearCut;
                        nearSpan = nearWidth - (nearCut + nearLane * trimRight);
                        farLeft = farX + farCut;
                        farSpan = farWidth - (farCut + farLane * trimRight);
                    }
                } else {
                    nearLeft = nearX;
                    nearSpan = nearWidth;
                    farLeft = farX;
                    farSpan = farWidth;
                }
                // A change in lane trimming restarts the side run, so wall and side edges are
                // rebuilt from this slice.
                if (trimLeft != prevTrimLeft || trimRight != prevTrimRight)
                    sideRun = 0;
                prevTrimLeft = trimLeft;
                prevTrimRight = trimRight;
                byte flags = segmentFlags[segment];
                // Slices entirely above row 54 or below row 289 skip drawing but still advance the
                // segment and its flags.
                if (nearY >= 54 && farY <= 289) {
                    int depth;
                    // The fog weight runs 0..256 from fogStart to depth 10240: with fogStart 5120,
                    // depth 7680 gives (2560<<8)/5120 = 128.
                    int fog = (depth = sliceDepth[slice]) > fogStart ? ((depth - fogStart) << 8) / (10240 - fogStart) : 0;
                    if ((flags & 0xc0) == 128) {
                        // Which sides have walls is read only at the start of a run and kept for
                        // its remaining slices.
                        if (sideRun == 0) {
                            leftSide = (flags & 1) != 0 ? 1 : 0;
                            rightSide = (flags & 2) != 0 ? 1 : 0;
                        }
                        int wallTone = (segment & 1) == 0 ? colorEven : colorOdd;
                        ScaledGraphics.setColor(blendColor(fogColor, wallTone, fog));
                        // Walls fill from row 54 down to the highest row covered so far.
                        int top = clipTop;
                        if (leftSide != 0) {
                            int spanStart;
                            int spanEnd;
                            if (nearLeft < farLeft) {
                                spanStart = nearLeft;
                                spanEnd = farLeft;
                            } else {
                                spanStart = farLeft;
                                spanEnd = nearLeft;
                                if (nearLeft > clipLeft) {
                                    // When the road edge moves left with distance, this slice's
                                    // clip starts at the wall's outer end, hiding what lies behind
                                    // it.
                                    sliceClipWidth[slice] += sliceClipLeft[slice] - spanEnd;
                                    sliceClipLeft[slice] = spanEnd;
                                }
                            }
                            if (spanEnd > clipRight)
                                spanEnd = clipRight;
                            if (spanEnd > clipLeft) {
                                // The first wall slice of a run is extended to the left screen
                                // edge so nothing shows beside it.
                                if (sideRun == 0 || slice == 0)
                                    spanStart = 0 - cameraX2;
                                if (spanStart < clipLeft)
                                    spanStart = clipLeft;
                                ScaledGraphics.fillRect(spanStart, 54, spanEnd - (spanStart), top - 54);
                                // Assigns the new clipLeft first and then shrinks the width by how
                                // far the left edge moved, keeping clipRight fixed.
                                clipWidth += clipLeft - (clipLeft = spanEnd);
                            }
                            leftDrawn = 1;
                        }
                        if (rightSide != 0) {
                            int spanEnd = nearLeft + nearSpan;
                            int spanStart;
                            if ((spanStart = farLeft + farSpan) > spanEnd) {
                                int swap = spanEnd;
                                spanEnd = spanStart;
                                spanStart = swap;
                                if (swap < clipRight)
                                    sliceClipWidth[slice] = spanStart - sliceClipLeft[slice];
                            }
                            if (spanStart < clipLeft)
                                spanStart = clipLeft;
                            if (spanStart < clipRight) {
                                if (sideRun == 0 || slice == 0)
                                    spanEnd = 240 - cameraX2;
                                if (spanEnd > clipRight)
                                    spanEnd = clipRight;
                                ScaledGraphics.fillRect(spanStart, 54, spanEnd - (spanStart), top - 54);
                                // Everything right of the wall's inner edge is closed off for
                                // farther slices.
                                clipWidth = spanStart - (clipLeft);
                            }
                            rightDrawn = 1;
                        }
                        sideRun = 1;
                    }
                    clipRight = clipLeft + clipWidth;
                    // A far end projected below the near end means the slice faces away, as behind
                    // a crest; only clipBottom is recorded and no ground or road is drawn.
                    if (nearY < farY) {
                        if (nearY < clipBottom)
                            clipBottom = nearY + 1;
                        sliceClipBottom[slice] = clipBottom;
                    } else if (nearY >= farY) {
                        int row = nearY;
                        // Drawing starts at the near row but never at or below rows already
                        // covered, and never below row 288.
                        if (nearY >= clipTop) {
                            row = clipTop - 1;
                        } else if (row >= 289) {
                            row = 288;
                        }
                        if (farY < 54)
                            farY = 54;
                        if (row >= farY && sliceClipWidth[slice] > 0) {
                            int groundTone = (segment & 1) == 0 ? groundColorEven : groundColorOdd;
                            int groundColor = blendColor(bottomColor, groundTone, fog);
                            if ((flags & 0xc0) == 64) {
                                // The low nibble picks the side colours, the side width and,
                                // through cellBytes bits 0 and 1, which sides are drawn.
                                int sideType = flags & 0xf;
                                int sideTone = cellIndex[sideType][segment & 1];
                                int sideColor = blendColor(fogColor, sideTone, fog);
                                int sideOffset = sideOffsets[sideType];
                                int farScale = sliceScales[slice + 1];
                                if (sideRun == 0) {
                                    leftSide = 0;
                                    rightSide = 0;
                                    byte sideFlags = cellBytes[sideType];
                                    // Side widths scale with the slice like the road: offset times
                                    // the 12-bit scale, shifted down by 12.
                                    int nearOffset = (sideOffset * sliceScales[slice]) >> 12;
                                    if ((sideFlags & 1) != 0) {
                                        leftEdge = nearLeft - nearOffset;
                                        leftSide = 1;
                                    }
                                    if ((sideFlags & 2) != 0) {
                                        rightEdge = nearLeft + nearSpan + nearOffset;
                                        rightSide = 1;
                                    }
                                    sideRun = 1;
                                }
                                int farOffset = (sideOffset * farScale) >> 12;
                                int leftLimit = 0;
                                int newEdge;
                                if (leftSide != 0) {
                                    // Each slice's side edge starts where the previous slice's far
                                    // edge ended, so the side strip stays continuous.
                                    int prevEdge = leftEdge;
                                    newEdge = leftEdge = farLeft - farOffset;
                                    drawClippedSpanLeft(prevEdge, newEdge, nearLeft + 2, farLeft + 2, nearY, farY, clipLeft, groundColor, sideColor);
                                    // The right span receives the left road edge as its limit so
                                    // the two sides do not overlap.
                                    leftLimit = Math.max(nearLeft, farLeft);
                                    leftDrawn = 1;
                                }
                                if (rightSide != 0) {
                                    int prevEdge = rightEdge;
                                    newEdge = rightEdge = farLeft + farSpan + farOffset;
                                    drawClippedSpanRight(prevEdge, newEdge, nearLeft + nearSpan - 2, farLeft + farSpan - 2, nearY, farY, leftLimit, clipRight, groundColor, sideColor);
                                    rightDrawn = 1;
                                }
                            }
                            // Sides without a side area get plain ground from the clip edge to 2
                            // pixels past the road edge.
                            if (leftDrawn == 0) {
                                int fillRight;
                                if ((fillRight = Math.max(nearLeft, farLeft) + 2) > clipRight)
                                    fillRight = clipRight;
                                if (clipLeft < fillRight) {
                                    ScaledGraphics.setColor(groundColor);
                                    ScaledGraphics.fillRect(clipLeft, farY, fillRight - (clipLeft), nearY - (farY));
                                }
                            }
                            if (rightDrawn == 0) {
                                int fillLeft;
                                if ((fillLeft = Math.min(nearLeft + nearSpan, farLeft + farSpan) - 2) < clipLeft)
                                    fillLeft = clipLeft;
                                if (clipRight > fillLeft) {
                                    ScaledGraphics.setColor(groundColor);
                                    ScaledGraphics.fillRect(fillLeft, farY, clipRight - (fillLeft), nearY - (farY));
                                }
                            }
                            // 16.16 fixed-point steps of road x and width per screen row
                            int xStep = ((farX - nearX) << 16) / ((farY - nearY) - 1);
                            int widthStep = ((farWidth - nearWidth) << 16) / ((farY - nearY) - 1);
                            // Starts the interpolation at the first row actually drawn, which may
                            // be above nearY after clamping.
                            int xFixed = (nearX << 16) + ((row - nearY) * xStep);
                            int widthFixed = (nearWidth << 16) + ((row - nearY) * widthStep);
                            int newTop;
                            if (trimLeft + trimRight < laneCount) {
                                // Even and odd segments use different image sets, striping the
                                // road.
                                Image images[] = frameImages[segment & 1];
                                for (; row >= farY; widthFixed -= widthStep) {
                                    int rowWidth;
                                    // One prebuilt row image per 4 pixels of width: a 62-pixel row
                                    // uses frame (62-22)>>2 = 10.
                                    int frame = (rowWidth = widthFixed >> 16) - 22 >> 2;
                                    int imageWidth = images[frame].getWidth();
                                    // The image is centred on the row, then trimmed lanes are cut
                                    // from both ends of the source.
                                    int imageX = (xFixed >> 16) - (imageWidth - rowWidth >> 1);
                                    int srcX = cellWidths[frame] * trimLeft;
                                    int dstX = imageX + srcX;
                                    int srcWidth = imageWidth - (srcX + cellWidths[frame] * trimRight);
                                    int overLeft;
                                    // The source rectangle is cut to this slice's clip window on
                                    // both sides; rows left with no width are skipped.
                                    if ((overLeft = dstX - sliceClipLeft[slice]) < 0) {
                                        srcWidth += overLeft;
                                        srcX -= overLeft;
                                        dstX = sliceClipLeft[slice];
                                    }
                                    int overRight;
                                    if ((overRight = sliceClipLeft[slice] + sliceClipWidth[slice] - (dstX + srcWidth)) < 0)
                                        srcWidth += overRight;
                                    if (srcWidth > 0)
                                        renderer.drawRegion2(images[frame], srcX, 0, srcWidth, 1, 0, dstX, row, 20);
                                    row--;
                                    xFixed -= xStep;
                                }

                                // The row above the last one drawn becomes the new clipTop, so
                                // farther slices stay above this road.
                                newTop = row + 1;
                            } else {
                                newTop = farY;
                            }
                            clipTop = newTop;
                        }
                    }
                }
                if (++segment >= trackLength)
                    segment = 0;
                // Flag 0x20 ends the current side run after this segment, so the next slice starts
                // new edges.
                if ((flags & 0x20) != 0)
                    sideRun = 0;
            } else if (++segment >= trackLength) {
                segment = 0;
            }
        }
        // Index 10 records the window left open past the last slice.
        sliceClipLeft[10] = clipLeft;
        sliceClipWidth[10] = clipWidth;
    }

    /**
     * Steps the game by time step t, then sets rank, camera and background layers for
     * computeTrackSlices and drawing. Modes 2 and 3 run without boss, cannon or chaser.
     */
    private static void updateGameState(int t)
            throws Exception {
        // set when the curve under the player keeps its direction for the next 8 segments
        longCurve = false;
        // Example: with a curve of 5 under the player and a 0 or a negative curve three segments
        // ahead, the product is at most zero and longCurve stays false.
        if (segmentCurves[player.segment] != 0) {
            boolean flag = false;
            for (int ahead = 1; ahead <= 8; ahead++) {
                int curve = segmentCurves[(player.segment + ahead) % trackLength];
                if (segmentCurves[player.segment] * curve <= 0) {
                    flag = true;
                    break;
                }
            }

            if (!flag)
                longCurve = true;
        }
        player.steer(t);
        player.move(t);
        if (gameMode != 2 && gameMode != 3) {
            boss.driveAi(t);
            boss.move(t);
        }
        if (gameMode != 2 && gameMode != 3) {
            cannon.driveRival(t);
            cannon.move(t);
        }
        if (gameMode != 2 && gameMode != 3) {
            chaser.driveChaser(t);
            chaser.move(t);
        }
        cameraRig.follow(t);
        for (int j = 0; j < obstacles.length; j++)
            obstacles[j].animate(t);

        player.collideTrack();
        // Obstacle, cannon and boss collisions are checked only while the player is not crashed.
        if (!player.crashed) {
            for (int k = 0; k < obstacles.length; k++)
                if (obstacles[k].active)
                    obstacles[k].collide();

            if (gameMode != 2 && gameMode != 3 && cannon.active) {
                cannon.collideTrack();
                cannon.collide();
            }
            if (gameMode != 2 && gameMode != 3 && boss.active)
                boss.collide();
        }
        if (gameMode != 2 && gameMode != 3)
            effectSprite.updateEffect(t);
        if (gameMode != 2 && gameMode != 3 && !player.crashed && chaser.active) {
            chaser.collideTrack();
            chaser.collide();
        }
        if (!finished)
            if (gameMode == 5) {
                if (!cannon.active) {
                    if (cannon.getRemaining() > 0)
                        rank = 1;
                    else
                        rank = 0;
                } else {
                    rank = 0;
                    if (cannon.gapTo(player) > -100)
                        rank++;
                }
            } else if (gameMode == 2) {
                // Mode 2 counts down: rank 3 is lost at timeThresholds[0], rank 2 at [1] and rank
                // 1 at [2].
                if (rank > 0)
                    if (elapsedTime >= timeThresholds[3 - rank]) {
                        rank--;
                        if (shownRank != rank)
                            needsRedraw = true;
                        if (rank < 0)
                            rank = 0;
                    }
            } else if (gameMode == 3) {
                label0:
                {
                    // Mode 3 adds bonusAccum seconds as milliseconds; at or past timeThresholds[2]
                    // the rank is 3, otherwise it is the first index whose threshold is not
                    // exceeded, which the loop always finds because index 2 qualifies.
                    if (elapsedTime + bonusAccum * 1000L >= timeThresholds[2])
                        rank = 3;
                    else
                        for (int l = 0; l < 3; l++) {
                            int threshold = timeThresholds[0 + l];
                            if (elapsedTime + bonusAccum * 1000L > threshold)
                                continue;
                            rank = l;
                            break label0;
                        }

                }
                if (shownRank != rank)
                    needsRedraw = true;
            } else {
                // Other modes take the cannon's position, plus 1 while it is active and its gap to
                // the player exceeds -100.
                rank = cannon.position;
                if (cannon.active && cannon.gapTo(player) > -100)
                    rank++;
            }
        // shownRank keeps the last rank seen so the dirty bit is only set on a change.
        if (shownRank != rank) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2)
                dirtyFlags |= 0x10;
            shownRank = rank;
        }
        horizonY = 190 + (cameraRadius >> 1);
        bonusTimer = 0;
        // Eases cameraY toward the player's height by min(t*5, 4096)/4096 of the gap: t = 100
        // closes 500/4096, about 12%.
        cameraY += (Math.min(Math.max(t * 5, 0), 4096) * (player.height - cameraY)) >> 12;
        cameraSegment = player.segment;
        // The camera sits 640 + cameraOffset units behind the player; a negative result moves it
        // into the previous segment, so offset 300 with cameraOffset 0 gives -340 and then 684.
        cameraSegmentOffset = player.segmentOffset - (640 + cameraOffset);
        if (cameraSegmentOffset < 0) {
            cameraSegmentOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0)
                cameraSegment += trackLength;
            // Part of the player's segment curve that lies between the camera and the player,
            // which gives the camera's heading.
            curveAngle = -(segmentCurves[player.segment] * player.segmentOffset) >> 10;
            cameraAngle3 = player.lateral;
            // The camera's lateral offset is the player's minus the road centre's sideways drift
            // along that part, a full 1024-unit segment plus the player's offset when the camera
            // is one segment back.
            cameraAngle3 -= (BitReader.sineTable[512 - curveAngle & 0x7ff] << 10) >> 12;
            cameraAngle3 -= (BitReader.sineTable[512 - (curveAngle + segmentCurves[player.segment]) & 0x7ff] * player.segmentOffset) >> 12;
        } else {
            curveAngle = ((1024 - player.segmentOffset) * segmentCurves[player.segment]) >> 10;
            cameraAngle3 = player.lateral - ((BitReader.sineTable[512 - curveAngle & 0x7ff] * player.segmentOffset) >> 12);
        }
        if (!boostActive)
            cameraAngle3 += bonusTimer;
        // Camera pitch eases toward the camera segment's slope at three fifths of the height
        // easing rate.
        cameraAngle2 += (Math.min(Math.max(t * 3, 0), 4096) * (segmentSlopes[cameraSegment] - cameraAngle2)) >> 12;
        int scroll = backgroundScrollX + ((segmentCurves[player.segment] * player.segmentOffset) >> 10);
        // The scroll is scaled by the layer, wrapped to 0..2047 and mapped onto 240 columns: a
        // wrapped value of 1024 gives column 120.
        farLayerX = (240 * ((scroll << 7) / farLayerScale & 0x7ff)) >> 11;
        nearLayerX = (240 * ((scroll << 7) / nearLayerScale & 0x7ff)) >> 11;
        int rise = backgroundScrollY + ((segmentSlopes[player.segment] * player.segmentOffset) >> 10);
        // Vertical layer offsets combine pitch, divided by the layer scale, with cameraRadius, the
        // same value that lowers horizonY.
        int farPitch = (((BitReader.sineTable[512 - cameraAngle2 & 0x7ff] << 13) / farLayerScale) >> 12) + cameraRadius;
        int nearPitch = (((BitReader.sineTable[512 - cameraAngle2 & 0x7ff] << 13) / nearLayerScale) >> 12) + cameraRadius;
        farLayerY = baseX + ((rise << 2) / farLayerScale) + farPitch;
        nearLayerY = baseY + ((rise << 2) / nearLayerScale) + nearPitch;
        updateShake(t);
        updateTimers(t);
        if (gameMode == 5) {
            // Mode 5 reinitialises the player sprite once, on the step its state first becomes 2.
            if (player.state == 2 && player.state != player.previousState)
                initPlayerSprite();
            // Event 15 fires while the cannon is inactive with some remaining and the player is in
            // a segment whose index is a multiple of 50.
            if (!cannon.active && cannon.getRemaining() > 0 && player.segment % 50 == 0)
                triggerEvent(15);
        }
    }

}
