/*
 * Draws each frame of a segment-based perspective scene on a 240-pixel-wide canvas through the
 * shared static Graphics. renderFrame runs computeRoadSegments and drawRoad, paints two
 * horizontally wrapping backdrop layers, registers active actors with addActor, then calls
 * drawRoad2 and drawEffects and overlays streak lines and point lines. Per-segment arrays with
 * indices 0 to 10 carry the projection, segment 0 being the camera's own, and drawRoad2 walks
 * segments 9 down to 0 so nearer geometry covers farther geometry. Points project as 120 + x *
 * scale >> 12 and horizonY - z * scale >> 12, with scale in 12-bit fixed point.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] keyCodes = { 169, 170, 177, 171, 190, 172, 173, 174 };

    public static boolean finished;

    public static String message;

    public static int repaintDelay;

    static int screenId;

    static int gameMode;

    static int stepCount;

    static int roadX;

    static int horizonY;

    static Image hudImage;

    static Image farBackground;

    static int markerX;

    static int nearTop;

    static int farScroll;

    static int farTop;

    static int cameraHeight;

    static int barColor;

    static int layerGapColor;

    static int groundColor;

    static int fogColor;

    static int fogStart;

    static int cellSize;

    static int leftLineColor;

    static int rightLineColor;

    static int bgColor;

    static int mapWidth;

    /**
     * Number of parts in each shape of collisionMap; drawRoad2 reads exactly partCounts[shape]
     * parts.
     */
    static byte[] partCounts;

    /**
     * Shape parts as [shape][part][field]. Field 0 picks the part kind: 0 sets an RGB color from
     * fields 1 to 3, 1 is a rectangle, 2 a triangle and 3 a line. Any other kind is skipped.
     */
    static short[][][] collisionMap;

    /**
     * Height added to the segment height for each sprite number when placing a sprite.
     */
    static int[] animFrames;

    /**
     * Sprite number per object index, read unsigned so values run 0 to 255.
     */
    static byte[] animBytes;

    /**
     * Lateral offset per object index, added to the segment's x for sprites.
     */
    static short[] hotspotIds;

    /**
     * Object code per cell. The top nibble picks the kind (0x1000 sprite, 0x2000 box, 0x3000
     * shape), bit 0x800 mirrors it to the other side, the low 11 bits index the kind's tables, and
     * 0 means no object.
     */
    static short[] cellIndices;

    /**
     * Flags per cell. A cell gets the filled band between its edges only when both 0xC0 bits are
     * set, and bit 0x10 adds a frame around it.
     */
    static byte[] cellStates;

    /**
     * Cell number shown at each screen segment; entry 0 is the base from which addActor measures
     * an actor's segment.
     */
    static int[] drawSegmentIds;

    static int[] drawX;

    /**
     * Depth per segment; it drives the fog weight, hides objects at 500 or less and divides the
     * sprite size.
     */
    static int[] drawCurve;

    /**
     * Height per segment, added to object heights before projection.
     */
    static int[] drawZ;

    /**
     * Projection factor per segment in 12-bit fixed point, 4096 being 1.0. A 0 entry makes any
     * shape triangle or line touching that segment be skipped.
     */
    static int[] drawScale;

    /**
     * Lower edge of each segment's clip; drawRoad2 clips every segment from y 60 down to it.
     */
    static int[] clipBottom;

    static int[] clipLeft;

    static int[] clipWidth;

    /**
     * Count of actors held in blockGrid per segment; addActor increments it.
     */
    static short[] leftEdgeX;

    /**
     * Per-segment actors kept in descending distance order by addActor and drawn by drawRoad2 with
     * drawBefore.
     */
    static Actor[][] blockGrid;

    /**
     * Count of actors held in blockGridB per segment.
     */
    static short[] rightEdgeX;

    /**
     * Per-segment actors of kind 0 or 4, in the order addActor received them. drawRoad2 draws them
     * with drawAfter before it draws the segment's blockGrid list.
     */
    static Actor[][] blockGridB;

    /**
     * Lowest y that the backdrop layers and the ground fill reach in renderFrame.
     */
    static int bottomLine;

    /**
     * Screen left edge per segment. With edgeWidth it gives the right edge, and edgeTop gives the
     * y that side triangles and banner poles reach.
     */
    static int[] edgeLeftX;

    static int[] edgeTop;

    static int[] edgeWidth;

    static int introDelay;

    /**
     * Weight with which box front faces are blended toward black before fog.
     */
    static int fogFalloff;

    /**
     * Weight for the darker left side face of boxes.
     */
    static int paletteStep;

    /**
     * Weight for the lighter right side face of boxes.
     */
    static int paletteEnd;

    /**
     * Base color per box index; paletteIdsA holds the box width and paletteIdsB its height.
     */
    static int[] boxColors;

    static short[] paletteIdsA;

    static short[] paletteIdsB;

    static int evenEdgeColor;

    static int evenRoadColor;

    static int oddEdgeColor;

    static int oddRoadColor;

    static int frameColor;

    /**
     * Frame side width as a fraction of the band width, in 1/1024 units.
     */
    static int lineGap;

    /**
     * Frame height above the band, as a ratio to heightOffset.
     */
    static int lineSpacing;

    /**
     * Height above the segment at which the band's top edge is projected. It also divides the
     * frame height, so it must be non-zero whenever a cell has bit 0x10.
     */
    static int heightOffset;

    static Actor player;

    static Actor bossTrack;

    static Actor nitroSystem;

    static Actor hud;

    static Actor bonusState;

    static Actor extraTrack;

    static Actor[] particles;

    static boolean canAct;

    /**
     * renderFrame reads five rows: [j][0] is an angle into sineTable masked to 11 bits, and [j][1]
     * lengthens the streak.
     */
    static int[][] randomOffsets;

    /**
     * Set by drawRoad2 from the sideways drift between segments 0 and 3. renderFrame uses it
     * afterwards to shift the far end of each streak.
     */
    static int horizonShift;

    static int frameTick;

    static Graphics graphics;

    static int cameraX2;

    /**
     * Vertical camera shift. Positive values leave a barColor strip above y 60 and negative ones a
     * bgColor strip below y 349.
     */
    static int cameraYOffset;

    static boolean paused2;

    /**
     * Triplets of x, y and height. Each point line runs from the offset x, y toward a bottom row
     * derived from the height.
     */
    static int[] carPoints;

    /**
     * Lists of point indices into carPoints, one per frame number 0 to 7.
     */
    static int[][] carPointLists;

    /**
     * Paints segments 9 down to 0, each under its own clip. For each segment it draws a checkered
     * banner over cell 0, then the filled band and side triangles between flagged cells, then the
     * cell's object (shape, box or sprite), then the segment's actor lists.
     */
    private static void drawRoad2() throws Exception {
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrev = 0;
        // One tenth of the x drift from segment 0 to segment 3; for example, drawX[0] 0 and
        // drawX[3] 300 give 30.
        horizonShift = (drawX[3] - drawX[0]) / 10;
        // far segments first, so nearer ones are drawn over them
        for (int seg = 9; seg >= 0; seg--) {
            // Resetting first matters because clipRect intersects with the current clip; without
            // it, each segment's clip would shrink the next one's.
            setFullClip();
            graphics.clipRect(clipLeft[seg], 60, clipWidth[seg], clipBottom[seg] - 60);
            int cell = drawSegmentIds[seg];
            int segX = drawX[seg];
            int depth = drawCurve[seg];
            int segZ = drawZ[seg];
            int scale = drawScale[seg];
            // Fog weight grows linearly from 0 at fogStart to 256 at depth 10240. With fogStart
            // 5120 and depth 7680 it is (2560 << 8) / 5120 = 128.
            int fog = depth > fogStart ? (depth - fogStart << 8) / (10240 - fogStart) : 0;
            if (cell == 0 && depth > 500) {
                // checkered banner over the road on two poles
                int bannerTop = segZ + 800;
                int bannerBottom = segZ + 500;
                int left = edgeLeftX[seg];
                int right = left + edgeWidth[seg];
                int topY = horizonY - (bannerTop * scale >> 12);
                int bottomY = horizonY - (bannerBottom * scale >> 12);
                // Rows start on opposite shades and each column flips the shade, so the 2 by 8
                // cells alternate. The +1 on width and height closes gaps left by rounding in >> 3
                // and >> 1.
                for (int row = 0; row < 2; row++) {
                    int shade = row & 0x1;
                    for (int col = 0; col < 8; col++) {
                        graphics.setColor((shade == 0) ? 0 : 16777215);
                        fillClippedRect(left + ((right - left) * col >> 3), topY + ((bottomY - topY) * row >> 1), (right - left >> 3) + 1, (
                                bottomY - topY >> 1) + 1);
                        shade = shade + 1 & 0x1;
                    }
                }
                graphics.setColor(0);
                // Poles run from the banner top down to the segment's edgeTop y on each side.
                graphics.drawLine(left, topY, left, edgeTop[seg]);
                graphics.drawLine(right, topY, right, edgeTop[seg]);
            }
            // hud.update is called mid-pass: after segments 9 to 3 and segment 2's banner, and
            // before segment 2's band, objects and actors.
            if (hud.active && seg == 2)
                hud.update();
            byte state;
            if ((state = cellStates[cell]) != 0 && (state & 0xC0) == 192) {
                int left, right, top;
                // Segment 0 spans the whole 240-pixel width, shifted by cameraX2, with its top at
                // y 60. Farther segments use their projected edges and the height heightOffset
                // above the segment.
                if (seg == 0) {
                    left = 0 - cameraX2;
                    right = 240 - cameraX2;
                    top = 60;
                } else {
                    left = edgeLeftX[seg];
                    right = left + edgeWidth[seg];
                    top = horizonY - ((segZ + heightOffset) * scale >> 12);
                }
                // The band links this cell to the last flagged cell drawn, which lies farther
                // away. Unflagged segments do not clear hasPrev, so the link can span them. The
                // rect fills between the two top lines, and the four triangles fill each side
                // between the two edge lines.
                if (hasPrev != 0) {
                    int edgeColor, roadColor;
                    // Cell parity alternates the two color pairs, so consecutive cells form
                    // stripes.
                    if ((cell & 0x1) == 0) {
                        edgeColor = evenEdgeColor;
                        roadColor = evenRoadColor;
                    } else {
                        edgeColor = oddEdgeColor;
                        roadColor = oddRoadColor;
                    }
                    if (fog > 0) {
                        edgeColor = blendColor(fogColor, edgeColor, fog);
                        roadColor = blendColor(fogColor, roadColor, fog);
                    }
                    int nextEdgeTop = edgeTop[seg + 1];
                    graphics.setColor(roadColor);
                    fillClippedRect(left, top, right - left, prevTop - top);
                    graphics.setColor(edgeColor);
                    int edgeY = edgeTop[seg];
                    fillTriangle(left, top, left, edgeY, prevLeft, prevTop);
                    fillTriangle(prevLeft, prevTop, left, edgeY, prevLeft, nextEdgeTop);
                    fillTriangle(right, top, right, edgeY, prevRight, prevTop);
                    fillTriangle(prevRight, prevTop, right, edgeY, prevRight, nextEdgeTop);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrev = 1;
                // Flag 0x10 draws side posts and a top bar around the band. It then clears hasPrev
                // so the next nearer cell starts a new band instead of joining this one.
                if ((state & 0x10) != 0) {
                    // frame around the road at this cell
                    int sideWidth = (right - left) * lineGap >> 10;
                    int frameBottom = edgeTop[seg];
                    // The frame rises above the band top by lineSpacing / heightOffset times the
                    // band's own height from top to edgeTop.
                    int frameTop = top - (frameBottom - top) * lineSpacing / heightOffset;
                    int color = frameColor;
                    if (fog > 0)
                        color = blendColor(fogColor, color, fog);
                    graphics.setColor(color);
                    fillClippedRect(left - sideWidth, frameTop, sideWidth, frameBottom - frameTop);
                    fillClippedRect(right, frameTop, sideWidth, frameBottom - frameTop);
                    fillClippedRect(left, frameTop, right - left, top - frameTop);
                    hasPrev = 0;
                }
            }
            short object;
            // Objects are skipped on segments at depth 500 or less, which also keeps the
            // sprite-size division below away from zero.
            if ((object = cellIndices[cell]) != 0 && depth > 500) {
                // Shape parts can reference other segments' projections; segment 0 never draws
                // shapes.
                if ((object & 0xF000) == 12288 && seg != 0 && seg < 15) {
                    // shape made of colors, rectangles, triangles and lines
                    boolean mirrored = ((object & 0x800) != 0);
                    int shape = object & 0x7FF;
                    int color = 0;
                    for (int part = 0; part < partCounts[shape]; part++) {
                        short[] data = collisionMap[shape][part];
                        if (data[0] == 0) {
                            // Fields 1, 2 and 3 become the red, green and blue bytes. The color
                            // stays in force for the following parts until the next color part.
                            color = data[3] + (data[2] << 8) + (data[1] << 16);
                            if (fog != 0)
                                color = blendColor(fogColor, color, fog);
                            continue;
                        }
                        if (data[0] == 1) {
                            int leftX, rightX;
                            // Mirroring negates the offset about the segment's x and extends the
                            // width leftward, so the rectangle keeps its width on the opposite
                            // side.
                            if (mirrored) {
                                rightX = -data[1] + segX;
                                leftX = rightX - data[3];
                            } else {
                                leftX = data[1] + segX;
                                rightX = leftX + data[3];
                            }
                            // Field 2 is the rectangle's bottom height above the segment and field
                            // 4 its height.
                            int bottomZ = segZ + data[2];
                            int topZ = bottomZ + data[4];
                            int screenLeft = 120 + (leftX * scale >> 12);
                            int screenRight = 120 + (rightX * scale >> 12);
                            int screenTop = horizonY - (topZ * scale >> 12);
                            int screenBottom = horizonY - (bottomZ * scale >> 12);
                            graphics.setColor(color);
                            fillClippedRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                            continue;
                        }
                        if (data[0] == 2) {
                            // Each vertex's height field packs a segment offset in its top two
                            // bits, read signed by the arithmetic shift, and the height in its low
                            // 13 bits. A vertex can thus sit on a nearby segment's projection.
                            int segA = seg + (data[2] >> 14);
                            int segB = seg + (data[4] >> 14);
                            int segC = seg + (data[6] >> 14);
                            // A triangle is dropped when any vertex falls at segment 10 or beyond,
                            // or on a segment whose scale is 0.
                            if (segA >= 10 || segB >= 10 || segC >= 10)
                                continue;
                            int scaleA = drawScale[segA];
                            int scaleB = drawScale[segB];
                            int scaleC = drawScale[segC];
                            if (scaleA == 0 || scaleB == 0 || scaleC == 0)
                                continue;
                            int zA = (data[2] & 0x1FFF) + drawZ[segA];
                            int zB = (data[4] & 0x1FFF) + drawZ[segB];
                            int zC = (data[6] & 0x1FFF) + drawZ[segC];
                            int xA, xB, xC;
                            if (mirrored) {
                                xA = -data[1] + drawX[segA];
                                xB = -data[3] + drawX[segB];
                                xC = -data[5] + drawX[segC];
                            } else {
                                xA = data[1] + drawX[segA];
                                xB = data[3] + drawX[segB];
                                xC = data[5] + drawX[segC];
                            }
                            int screenXA = 120 + (xA * scaleA >> 12);
                            int screenXB = 120 + (xB * scaleB >> 12);
                            int screenXC = 120 + (xC * scaleC >> 12);
                            int screenYA = horizonY - (zA * scaleA >> 12);
                            int screenYB = horizonY - (zB * scaleB >> 12);
                            int screenYC = horizonY - (zC * scaleC >> 12);
                            graphics.setColor(color);
                            fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                            continue;
                        }
                        if (data[0] != 3)
                            continue;
                        int segA = seg + (data[2] >> 14);
                        int segB = seg + (data[4] >> 14);
                        // Lines test > 10, so unlike triangles they accept vertices on segment 10.
                        if (segA > 10 || segB > 10)
                            continue;
                        int scaleA = drawScale[segA];
                        int scaleB = drawScale[segB];
                        if (scaleA == 0 || scaleB == 0)
                            continue;
                        int zA = (data[2] & 0x1FFF) + drawZ[segA];
                        int zB = (data[4] & 0x1FFF) + drawZ[segB];
                        int xA, xB;
                        if (mirrored) {
                            xA = -data[1] + drawX[segA];
                            xB = -data[3] + drawX[segB];
                        } else {
                            xA = data[1] + drawX[segA];
                            xB = data[3] + drawX[segB];
                        }
                        int screenXA = 120 + (xA * scaleA >> 12);
                        int screenXB = 120 + (xB * scaleB >> 12);
                        int screenYA = horizonY - (zA * scaleA >> 12);
                        int screenYB = horizonY - (zB * scaleB >> 12);
                        graphics.setColor(color);
                        graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                    }
                }
                // Boxes need segment seg + 1 for their far face, so they are drawn only on
                // segments 0 to 8.
                if ((object & 0xF000) == 8192 && seg < 9) {
                    // box beside the road with one shaded side face
                    boolean mirrored = ((object & 0x800) != 0);
                    int index = object & 0x7FF;
                    // The box starts cellSize + introDelay to the side of the segment's x.
                    // Mirroring moves it to the other side with the same width; for example, start
                    // 300 and width 100 become -400 to -300.
                    int startX = cellSize + introDelay;
                    short width = paletteIdsA[index];
                    if (mirrored) {
                        startX = -startX;
                        startX -= width;
                    }
                    int endX = startX + width;
                    int screenEnd = 120 + ((segX + endX) * scale >> 12);
                    int screenStart = 120 + ((segX + startX) * scale >> 12);
                    int screenTop = horizonY - ((segZ + paletteIdsB[index]) * scale >> 12);
                    int screenBottom = horizonY - (segZ * scale >> 12);
                    // Projecting the same box edges with the next farther segment's x, height and
                    // scale gives the far face.
                    int nextScale = drawScale[seg + 1], nextZ = drawZ[seg + 1];
                    int nextTop = horizonY - ((nextZ + paletteIdsB[index]) * nextScale >> 12);
                    int nextBottom = horizonY - (nextZ * nextScale >> 12);
                    // Front face: the base color blended with black by fogFalloff, then with
                    // fogColor.
                    int boxColor = blendColor(boxColors[index], 0, fogFalloff);
                    if (fog != 0)
                        boxColor = blendColor(fogColor, boxColor, fog);
                    graphics.setColor(boxColor);
                    fillClippedRect(screenStart, screenTop, screenEnd - screenStart, screenBottom - screenTop);
                    int nextEnd = 120 + ((drawX[seg + 1] + endX) * nextScale >> 12);
                    int nextStart = 120 + ((drawX[seg + 1] + startX) * nextScale >> 12);
                    // If the far right edge lands right of the near one, the right side face is
                    // visible and drawn lighter. Otherwise the left side face is drawn darker.
                    // Each face is two triangles joining the near and far edges.
                    if (nextEnd > screenEnd) {
                        boxColor = blendColor(boxColors[index], 16777215, paletteEnd);
                        if (fog != 0)
                            boxColor = blendColor(fogColor, boxColor, fog);
                        graphics.setColor(boxColor);
                        fillTriangle(screenEnd, screenTop, nextEnd, nextTop, screenEnd, screenBottom);
                        fillTriangle(nextEnd, nextTop, screenEnd, screenBottom, nextEnd, nextBottom);
                    } else {
                        boxColor = blendColor(boxColors[index], 0, paletteStep);
                        if (fog != 0)
                            boxColor = blendColor(fogColor, boxColor, fog);
                        graphics.setColor(boxColor);
                        fillTriangle(nextStart, nextTop, screenStart, screenTop, nextStart, nextBottom);
                        fillTriangle(screenStart, screenTop, nextStart, nextBottom, screenStart, screenBottom);
                    }
                }
                if ((object & 0xF000) == 4096) {
                    boolean mirrored = ((object & 0x800) != 0);
                    int index = object & 0x7FF;
                    short offsetX = hotspotIds[index];
                    int sprite = animBytes[index] & 0xFF;
                    int spriteX = offsetX + segX;
                    int spriteZ = animFrames[sprite] + segZ;
                    // Sprite size is ((640 + stepCount) << 12) / depth, capped at 4096 for full
                    // size. With stepCount 0 and depth 1280 it is 2621440 / 1280 = 2048, half
                    // size.
                    int zoom = 640 + stepCount << 12;
                    int spriteScale = zoom / depth;
                    spriteScale = Math.min(4096, spriteScale);
                    int screenX = 120 + (spriteX * scale >> 12);
                    int screenY = horizonY - (spriteZ * scale >> 12);
                    // The image number is 10 plus the sprite number, and the last argument is 1
                    // when mirrored.
                    drawScaledImage(10 + sprite, spriteScale, screenX, screenY, mirrored ? 1 : 0);
                }
            }
            if (seg > 12)
                continue;
            // Within a segment, blockGridB actors draw before blockGrid actors. Both draw after
            // the segment's band and object, so they sit over them.
            Actor[] actors = blockGridB[seg];
            short count = rightEdgeX[seg];
            for (int i = 0; i < count; i++)
                actors[i].drawAfter();
            actors = blockGrid[seg];
            count = leftEdgeX[seg];
            for (int i = 0; i < count; i++)
                actors[i].drawBefore();
        }
        // Leaves the full clip in place for whatever draws next.
        setFullClip();
    }

    // fills the band split by the edge (bottomX, bottomY)-(topX, topY), clipped on the left at limitX
    private static void fillTrapezoidLeft(int bottomX, int topX, int extentA, int extentB, int bottomY, int topY, int limitX, int outerColor, int innerColor) {
        // cornerX, cornerY is the corner that closes a triangle with the edge, and farX is the
        // right end of the edge.
        int cutY = bottomY;
        int cornerX;
        int cornerY;
        int farX;
        if (topX > bottomX) {
            if (bottomX < limitX) {
                // Where the edge crosses x = limitX, cutY becomes the crossing y and the lower end
                // moves to limitX. For example, topY 100, bottomY 200, topX 50, bottomX 10 and
                // limitX 30 give 100 + 100 * -20 / -40 + 1 = 151.
                cutY = topY + (bottomY - topY) * (limitX - topX) / (bottomX - topX) + 1;
                bottomX = limitX;
            }
            cornerX = bottomX;
            cornerY = topY;
            farX = topX;
        } else {
            if (topX < limitX)
                topX = limitX;
            cornerX = topX;
            cornerY = bottomY;
            farX = bottomX;
        }
        int max;
        // Nothing is drawn unless the larger extent lies right of limitX. If it also lies past
        // farX, the outer color fills from cornerX to it. The inner color then fills the triangle
        // and the rect from limitX to cornerX.
        if ((max = Math.max(extentA, extentB)) > limitX) {
            if (max > farX) {
                graphics.setColor(outerColor);
                graphics.fillRect(cornerX, topY, max - cornerX, bottomY - topY);
            }
            graphics.setColor(innerColor);
            if (farX > limitX)
                graphics.fillTriangle(bottomX, cutY, topX, topY, cornerX, cornerY);
            if (cornerX > limitX)
                graphics.fillRect(limitX, topY, cornerX - limitX, bottomY - topY);
        }
    }

    // fills the band split by the edge (bottomX, bottomY)-(topX, topY), clipped on the right at limitX
    private static void fillTrapezoidRight(int bottomX, int topX, int extentA, int extentB, int bottomY, int topY, int minX, int limitX, int outerColor, int innerColor) {
        // Mirrors fillTrapezoidLeft: farX is the left end of the edge, the clamp is at the right
        // limit, and the outer rect runs to cornerX from the smaller extent, held at minX or more.
        int cutY = bottomY;
        int cornerX;
        int farX;
        int cornerY;
        if (topX < bottomX) {
            if (bottomX > limitX) {
                cutY = topY + (bottomY - topY) * (limitX - topX) / (bottomX - topX) + 1;
                bottomX = limitX;
            }
            cornerX = bottomX;
            farX = topX;
            cornerY = topY;
        } else {
            if (topX > limitX)
                topX = limitX;
            cornerX = topX;
            farX = bottomX;
            cornerY = bottomY;
        }
        int min;
        if ((min = Math.min(extentA, extentB)) < limitX) {
            if (min < farX) {
                graphics.setColor(outerColor);
                if (min < minX)
                    min = minX;
                graphics.fillRect(min, topY, cornerX - min, bottomY - topY);
            }
            graphics.setColor(innerColor);
            if (farX < limitX)
                graphics.fillTriangle(bottomX, cutY, topX, topY, cornerX, cornerY);
            if (cornerX < limitX)
                graphics.fillRect(cornerX, topY, limitX - cornerX, bottomY - topY);
        }
    }

    private static void renderFrame() throws Exception {
        computeRoadSegments();
        setFullClip();
        drawRoad();
        setFullClip();
        // The far layer height is cut so that the layer ends at bottomLine.
        int farHeight = farBackground.getHeight();
        int farBottom;
        if ((farBottom = farTop + farHeight) > bottomLine) {
            farHeight = bottomLine - farTop;
            farBottom = bottomLine;
        }
        updateEffects(true);
        // The backdrop is drawn only when segment 10's clip has width.
        if (clipWidth[10] > 0) {
            setFullClip();
            if (cameraYOffset > 0) {
                graphics.setColor(barColor);
                graphics.fillRect(0 - cameraX2, 60 - cameraYOffset, 240, cameraYOffset);
            } else if (cameraYOffset < 0) {
                graphics.setColor(bgColor);
                graphics.fillRect(0 - cameraX2, 349, 240, -cameraYOffset);
            }
            // 289 rows from y 60 end at y 349, the same bottom used for the negative-offset strip.
            graphics.clipRect(clipLeft[10], 60, clipWidth[10], 289);
            int nearHeight = hudImage.getHeight();
            int nearBottom;
            if ((nearBottom = nearTop + nearHeight) > bottomLine) {
                nearHeight = bottomLine - nearTop;
                nearBottom = bottomLine;
            }
            if (nearTop > 60) {
                graphics.setColor(barColor);
                graphics.fillRect(0 - cameraX2, 60, 240, Math.min(nearTop, bottomLine) - 60);
            }
            // A gap between the near layer's bottom and the far layer's bottom is filled with
            // layerGapColor; otherwise the near layer is cut to end at the far bottom.
            if (nearBottom < farBottom) {
                graphics.setColor(layerGapColor);
                fillClippedRect(0 - cameraX2, nearBottom, 240, farBottom - nearBottom);
            } else {
                nearHeight = farBottom - nearTop;
            }
            // each layer is drawn in two pieces so it wraps around at its scroll offset
            if (nearHeight > 0) {
                // With markerX 40, source columns 0 to 199 land at x 40 to 239 and columns 200 to
                // 239 at x 0 to 39, both shifted left by cameraX2. farScroll works the same way
                // for the far layer.
                graphics.drawRegion(hudImage, 0, 0, 240 - markerX, nearHeight, 0, markerX - cameraX2, nearTop, 0);
                graphics.drawRegion(hudImage, 240 - markerX, 0, markerX, nearHeight, 0, 0 - cameraX2, nearTop, 0);
            }
            if (farHeight > 0) {
                graphics.drawRegion(farBackground, 0, 0, 240 - farScroll, farHeight, 0, farScroll - cameraX2, farTop, 0);
                graphics.drawRegion(farBackground, 240 - farScroll, 0, farScroll, farHeight, 0, 0 - cameraX2, farTop, 0);
            }
            // Any rows left between the far layer and bottomLine get the ground color.
            if (farBottom < bottomLine) {
                graphics.setColor(groundColor);
                graphics.fillRect(0 - cameraX2, farBottom, 240, bottomLine - farBottom);
            }
        }

        // Particles register only when canAct is false, and the four other actors are skipped in
        // game modes 2 and 3. The player always registers last, so it goes after any
        // equal-distance actors already in its segment's list.
        if (!canAct)
            for (int i = 0; i < particles.length; i++)
                addActor(particles[i]);
        if (gameMode != 2 && gameMode != 3)
            addActor(extraTrack);
        if (gameMode != 2 && gameMode != 3)
            addActor(bossTrack);
        if (gameMode != 2 && gameMode != 3)
            addActor(bonusState);
        if (gameMode != 2 && gameMode != 3)
            addActor(nitroSystem);
        addActor(player);
        drawRoad2();
        drawEffects(graphics, true);
        // With canAct false and lap above 1, five streaks radiate from (120, 200 + cameraHeight).
        // Each starts 20 units out along its angle and ends length units out, with its far end
        // shifted by horizonShift.
        if (!canAct && player.lap > 1) {
            setFullClip();
            clipRectTo(1, 61, 238, 287);
            for (int j = 0; j < 5; j++) {
                // Index 512 - a reads the cosine from a table whose 2048 steps make a full turn,
                // so dx and dy are the angle's x and y parts. The << 4 scales them up before the
                // radius products are shifted right by 12.
                int dx = ResourceLoader.sineTable[512 - randomOffsets[j][0] & 0x7FF] << 4;
                int dy = ResourceLoader.sineTable[randomOffsets[j][0] & 0x7FF] << 4;
                // Streak length shrinks as cameraHeight grows; cameraHeight 0 with offset 240
                // gives (60 + 240) / 10 = 30.
                int length = (60 - cameraHeight + randomOffsets[j][1]) / 10;
                // Angles 624 to 1416 lie where the cosine part is negative, so those streaks point
                // left of center and take leftLineColor.
                graphics.setColor((randomOffsets[j][0] >= 624 && randomOffsets[j][0] <= 1416) ? leftLineColor : rightLineColor);
                graphics.drawLine(120 + (dx * 20 >> 12), 200 + cameraHeight + (dy * 20 >> 12), 120 + horizonShift + (dx * length >> 12), 200 + cameraHeight + (dy * length >> 12));
            }

            if (player.lap > 2) {
                // Eight frames, each held for two frameTick values.
                int frame = frameTick >> 1 & 0x7;
                int[] points = carPointLists[frame];
                for (int i = 0; i < points.length; i++) {
                    int point = points[i] * 3;
                    // Points follow the player's world position and move 15 pixels per lean unit
                    // against the lean.
                    int startX = carPoints[point] + player.worldX - player.lean * 15;
                    int startY = carPoints[point + 1] + player.worldY;
                    int endY = 349 - carPoints[point + 2];
                    // The end x is projected toward (120, 125): the start's offset from column 120
                    // is scaled by (125 - endY) / (125 - startY) in 12-bit fixed point. startX 80,
                    // startY 175 and endY 225 give 120 - 79 = 41. A start on row 125 would divide
                    // by zero, so it gets a vertical line.
                    int endX = (startY == 125) ? startX : 120 - ((120 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
                    graphics.setColor(14600869);
                    graphics.drawLine(startX, startY, endX, endY);
                }
            }
        }

    }

    /**
     * Registers an actor in the lists of the screen segment it occupies, counted from
     * drawSegmentIds[0] and wrapped by mapWidth. Inactive actors, those at segment 10 or beyond,
     * those at segment 9 with distance roadX or more, and those refused by canEnterSegment are
     * left out.
     */
    private static void addActor(Actor actor) {
        if (!actor.active)
            return;
        int seg;
        // Wrap example: mapWidth 200, drawSegmentIds[0] 198 and actor.segment 3 give 3 - 198 + 200
        // = 5.
        if ((seg = actor.segment - drawSegmentIds[0]) < 0)
            seg += mapWidth;
        if (seg >= 9 && (seg != 9 || actor.distance >= roadX))
            return;
        if (!actor.canEnterSegment(seg))
            return;
        short count = leftEdgeX[seg];
        Actor[] actors = blockGrid[seg];
        // When the blockGrid list is full, the actor is left out of it but can still enter
        // blockGridB below.
        if (count < actors.length) {
            // keep the list ordered by descending distance
            int pos;
            // The scan stops at the first actor strictly nearer, so actors with equal distances
            // keep their arrival order.
            for (pos = 0; pos < count && actors[pos].distance >= actor.distance; pos++);
            for (int i = count; i > pos; i--)
                actors[i] = actors[i - 1];
            actors[pos] = actor;
            leftEdgeX[seg] = (short)(leftEdgeX[seg] + 1);
        }
        if (actor.kind == 0 || actor.kind == 4) {
            blockGridB[seg][rightEdgeX[seg]] = actor;
            rightEdgeX[seg] = (short)(rightEdgeX[seg] + 1);
        }
    }


}
