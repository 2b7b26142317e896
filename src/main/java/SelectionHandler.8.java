/*
 * Renders a pseudo-3D track view into a 240-pixel-wide game area that runs from y 54 to 289, using
 * static state that other code fills in. drawScene prepares and projects slices 0 to 10, paints
 * the scrolling background layers, files visible actors into per-slice lists through
 * registerSprite and then calls drawTrack2. drawTrack2 paints slices from the farthest (9) to the
 * nearest (0), so nearer geometry covers farther geometry. Projection is screen x = 120 + (world x
 * * scale >> 12) and screen y = horizonY - (height * scale >> 12), where a scale of 4096 means
 * one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas implements Runnable {

    // graphics
    static ScaledGraphics renderer;
    static long startTime;

    // back graphics
    public static Graphics graphics;
    public static Graphics backGraphics;

    public static boolean loading;
    // resize countdown
    public static int resizeCountdown;

    static int gameMode;
    /**
     * Added to 640 to set the decor scale numerator, so a larger value makes decor sprites reach
     * full size at a greater depth.
     */
    static int cameraOffset;
    /** Sprites in the farthest slice are only drawn below this depth. */
    static int depthLimit;
    /**
     * Screen y that height zero projects to; scaled heights are subtracted from it, so higher
     * objects move up the screen.
     */
    static int horizonY;

    static Image bgImageA;
    static Image bgImageB;
    /** Horizontal scroll offsets and top edges of the two background images. */
    static int bgScrollA;
    static int bgTopA;
    static int bgScrollB;
    static int bgTopB;
    /**
     * Moves the speed-ray centre down and shortens every ray by a tenth of its value.
     */
    static int cameraRadius;
    /** Colors used above, between and below the background images. */
    static int skyColor;
    static int bandColor;
    static int groundColor;
    static int fogColor;
    /**
     * Depth where fog starts; the fog factor rises linearly to 256 at depth 10240.
     */
    static int fogStart;
    static int cameraX;
    /**
     * The front color is used for ray angles 624 to 1416 (2048 steps per turn), the back color for
     * all others.
     */
    static int rayColorFront;
    static int rayColorBack;
    static int underColor;
    /** The track length in segments. */
    static int trackLength;

    /** Number of drawing commands of each scenery shape. */
    static byte[] shapeLengths;
    /**
     * Indexed [shape][command]; element 0 of a command picks its kind: 0 sets a color, 1 fills a
     * rectangle, 2 fills a triangle and 3 draws a line.
     */
    static short[][][] pixelLayers;
    static int[] decorHeights;
    static byte[] decorTypes;
    static short[] decorOffsetX;
    /**
     * Per segment: the top four bits pick the scenery kind (0x3000 shape, 0x2000 barrier, 0x1000
     * decor), bit 2048 mirrors it and the low 11 bits index its table; zero means no scenery.
     */
    static short[] sliceScenery;
    /**
     * A segment with both top bits (0xC0) set is drawn as a tunnel; bit 16 also marks it as a
     * tunnel entrance face.
     */
    static byte[] segmentFlags;
    /** Per visible slice: track segment, world position, scale and clip area. */
    static int[] sliceSegment;
    static int[] sliceX;
    static int[] sliceZ;
    static int[] sliceY;
    /**
     * Shape triangles and lines are skipped when any slice they use has a scale of 0.
     */
    static int[] sliceScale;
    static int[] sliceClipBottom;
    static int[] sliceClipX;
    static int[] sliceClipWidth;
    /** Sprites sorted into slices, with their counts. */
    static short[] sliceSpriteCount;
    static Sprite[][] sliceSprites;
    static short[] sliceShadowCount;
    static Sprite[][] sliceShadows;
    /** The Y position of the bottom of the visible track area. */
    static int trackBottom;
    static int[] sliceLeft;
    static int[] sliceBottom;
    static int[] sliceWidth;
    /**
     * A barrier's left edge in world x is cameraX + sideOffset, mirrored to the other side of the
     * track when the scenery flip bit is set.
     */
    static int sideOffset;
    /**
     * Blend weights for barrier faces: the front and far side mix with color 0, the near-side face
     * mixes with 16777215.
     */
    static int frontShade;
    static int sideShade;
    static int sideLight;
    /**
     * These three tables are indexed by the low 11 bits of a barrier scenery value.
     */
    static int[] barrierColors;
    static short[] barrierWidths;
    static short[] barrierHeights;
    /**
     * Tunnel segments alternate between the even and odd color pairs by the parity of their
     * segment number.
     */
    static int evenWallColor;
    static int evenFillColor;
    static int oddWallColor;
    static int oddFillColor;
    static int tunnelColor;
    /**
     * Entrance pillar width in 1024ths of the slice width; tunnelRise sets the lintel height
     * relative to tunnelHeight.
     */
    static int tunnelInset;
    static int tunnelRise;
    static int tunnelHeight;

    /** The player actor. */
    static Sprite player;
    static Sprite boss;
    static Sprite target;
    static Sprite cameraRig;
    static Sprite cannon;
    static Sprite cruiser;
    static Sprite[] actors;
    /**
     * When set, drawScene neither registers the actors nor draws the speed rays and stars.
     */
    static boolean compactLayout;

    /** Angle and length of each speed line. */
    static int[][] speedRays;
    /**
     * Set by drawTrack2 and read afterwards by drawScene, which offsets the outer end of each
     * speed ray by it.
     */
    static int rayShift;
    /** The current frame number. */
    static int frameCount;

    /** Horizontal and vertical shift of the view. */
    static int viewShiftX;
    /**
     * A positive value exposes a strip above the game area that is filled with skyColor, a
     * negative one a strip below it filled with underColor.
     */
    static int viewShiftY;
    /**
     * Flat list of triples: x offset, y offset and an end-y inset from 289.
     */
    static int[] starPoints;
    /**
     * Each pattern lists which starPoints triples are drawn; drawScene cycles through eight of
     * them.
     */
    static int[][] starPatterns;

    /*
     * Private operations.
     */

    /**
     * Draws the track.
     */
    private static void drawTrack2() throws Exception {
        int prevX1 = 0;
        int prevX2 = 0;
        int prevScreenY = 0;
        boolean spriteLayerHit = false;
        // A tenth of the x drift between slice 3 and slice 0.
        rayShift = (sliceX[3] - sliceX[0]) / 10;
        // Far to near, so each slice paints over the ones behind it.
        for (int i = 9;
                 i >= 0; --i) {
            // Clip is reset first because the previous slice narrowed it; then it is intersected
            // with this slice's clip box.
            clipGameArea();
            ScaledGraphics.clipRect(sliceClipX[i], 54, sliceClipWidth[i], sliceClipBottom[i] - 54);
            int blockId = sliceSegment[i];
            int wx = sliceX[i];
            int wz = sliceZ[i];
            int wy = sliceY[i];
            int sx = sliceScale[i];
            // fog grows from fogStart up to the far plane
            int fogFactor = (wz > fogStart) ? (wz - fogStart << 8) / (10240 - fogStart) : 0;
            // Segment 0 gets a checkered banner from height 500 to 800 above the slice, plus two
            // posts down to the slice bottom.
            if (blockId == 0 && wz > 500) {
                int z0 = wy + 800;
                int z1 = wy + 500;
                int x0;
                int x1 = (x0 = sliceLeft[i]) + sliceWidth[i];
                // Example: wy 0 and sx 2048 put the banner top at horizonY - 400 and its bottom at
                // horizonY - 250.
                int y0 = horizonY - (z0 * sx >> 12);
                int y1 = horizonY - (z1 * sx >> 12);
                for (int row = 0; row < 2; ++row) {
                    int colorSelect = row & 1;
                    for (int col = 0; col < 8; ++col) {
                        // colorSelect starts at the row parity and flips every column, so the two
                        // rows of eight cells form a checkerboard of color 0 and 16777215.
                        ScaledGraphics.setColor((colorSelect == 0) ? 0 : 16777215);
                        int colStart = ((x1 - x0) * col >> 3) + x0;
                        int rowStart = ((y1 - y0) * row >> 1) + y0;
                        // The +1 covers the gap that the shift rounding would leave between
                        // neighbouring cells.
                        fillRectClipped(colStart, rowStart, (x1 - x0 >> 3) + 1, (y1 - y0 >> 1) + 1);
                        colorSelect = colorSelect + 1 & 1;
                    }
                }
                ScaledGraphics.setColor(0);
                ScaledGraphics.drawLine(x0, y0, x0, sliceBottom[i]);
                ScaledGraphics.drawLine(x1, y0, x1, sliceBottom[i]);
            }
            // Drawn before slice 2's own scenery and sprites, so those cover it.
            if (cameraRig.visible && i == 2) {
                cameraRig.render();
            }
            byte trackFlags;
            if ((trackFlags = segmentFlags[blockId]) != 0 && (trackFlags & 0xC0) == 192) {
                int x0;
                int x1;
                int screenY;
                // The nearest slice spans the whole area width, with the ceiling at the area's top
                // edge.
                if (i == 0) {
                    x0 = 0 - viewShiftX;
                    x1 = 240 - viewShiftX;
                    screenY = 54;
                } else {
                    x1 = (x0 = sliceLeft[i]) + sliceWidth[i];
                    screenY = horizonY - ((wy + tunnelHeight) * sx >> 12);
                }
                int screenY2 = screenY;
                // spriteLayerHit is true only when the farther slice drawn just before was also a
                // tunnel, so i + 1 is valid here and the walls join this slice's edges to that
                // slice's edges.
                if (spriteLayerHit) {
                    int midColor;
                    int edgeColor;
                    if ((blockId & 1) == 0) {
                        midColor = evenWallColor;
                        edgeColor = evenFillColor;
                    } else {
                        midColor = oddWallColor;
                        edgeColor = oddFillColor;
                    }
                    if (fogFactor > 0) {
                        midColor = blendColor(fogColor, midColor, fogFactor);
                        edgeColor = blendColor(fogColor, edgeColor, fogFactor);
                    }
                    // Bottom y of the farther slice, the lower end of its wall edges.
                    int nextZ = sliceBottom[i + 1];
                    ScaledGraphics.setColor(edgeColor);
                    // The ceiling band between this slice's ceiling line and the farther one's.
                    fillRectClipped(x0, screenY2, x1 - x0, prevScreenY - screenY2);
                    ScaledGraphics.setColor(midColor);
                    int bottomY = sliceBottom[i];
                    // Each wall is a quad between this slice's edge and the farther edge, filled
                    // as two triangles.
                    drawTriangle(x0, screenY2, x0, bottomY, prevX1, prevScreenY);
                    drawTriangle(prevX1, prevScreenY, x0, bottomY, prevX1, nextZ);
                    drawTriangle(x1, screenY2, x1, bottomY, prevX2, prevScreenY);
                    drawTriangle(prevX2, prevScreenY, x1, bottomY, prevX2, nextZ);
                }
                prevX1 = x0;
                prevX2 = x1;
                prevScreenY = screenY2;
                spriteLayerHit = true;
                if ((trackFlags & 16) != 0) {
                    // Example: a slice 200 wide with tunnelInset 256 gives pillars 50 wide.
                    int indent = (x1 - x0) * tunnelInset >> 10;
                    int targetY = sliceBottom[i];
                    // Despite its name this is a y value: the lintel top, raised above the ceiling
                    // by the wall height scaled by tunnelRise / tunnelHeight.
                    int targetX2 = screenY2 - (targetY - screenY2) * tunnelRise / tunnelHeight;
                    int targetColor = tunnelColor;
                    if (fogFactor > 0) {
                        targetColor = blendColor(fogColor, targetColor, fogFactor);
                    }
                    ScaledGraphics.setColor(targetColor);
                    int leftClipX = x0;
                    int leftClipY = targetX2;
                    int leftClipW = indent;
                    int leftClipH = targetY - targetX2;
                    // Left pillar, outside the left edge; the next two fills are the right pillar
                    // and the lintel above the opening.
                    fillRectClipped(leftClipX - leftClipW, leftClipY, leftClipW, leftClipH);
                    fillRectClipped(x1, targetX2, indent, targetY - targetX2);
                    fillRectClipped(x0, targetX2, x1 - x0, screenY2 - targetX2);
                    // Slices nearer than the entrance lie outside, so they must not join wall
                    // quads to it.
                    spriteLayerHit = false;
                }
            }
            short sliceTimer;
            // The wz > 500 test also keeps the decor scale division away from tiny depths.
            if ((sliceTimer = sliceScenery[blockId]) != 0 && wz > 500) {
                // Shapes are never drawn on the nearest slice; the i < 15 test always holds within
                // this loop.
                if ((sliceTimer & '\uf000') == '\u3000' && i != 0 && i < 15) {
                    boolean flipX = (sliceTimer & 2048) != 0;
                    int pixelOff = sliceTimer & 2047;
                    int col = 0;
                    for (int pi = 0; pi < shapeLengths[pixelOff]; ++pi) {
                        short[] pixCmd = pixelLayers[pixelOff][pi];
                        if (pixCmd[0] == 0) {
                            // Assembles the color from components in elements 3, 2 and 1, low byte
                            // to high.
                            col = pixCmd[3] + (pixCmd[2] << 8) + (pixCmd[1] << 16);
                            if (fogFactor != 0) {
                                col = blendColor(fogColor, col, fogFactor);
                            }
                        } else if (pixCmd[0] == 1) {
                            int xRight;
                            int xLeft;
                            // Mirroring negates the x offset, so the rectangle's extent is taken
                            // to the left.
                            if (flipX) {
                                xLeft = (xRight = -pixCmd[1] + wx) - pixCmd[3];
                            } else {
                                xRight = (xLeft = pixCmd[1] + wx) + pixCmd[3];
                            }
                            int yBot;
                            int yTop = (yBot = pixCmd[2] + wy) + pixCmd[4];
                            int destX = 120 + (xLeft * sx >> 12);
                            int destX2 = 120 + (xRight * sx >> 12);
                            int destTop = horizonY - (yTop * sx >> 12);
                            int destBottom = horizonY - (yBot * sx >> 12);
                            ScaledGraphics.setColor(col);
                            fillRectClipped(destX, destTop, destX2 - destX, destBottom - destTop);
                        } else if (pixCmd[0] == 2) {
                            // Each vertex may sit on a neighbouring slice: the top two bits of its
                            // height word, shifted on the sign-extended short, give an offset of
                            // -2 to 1, and the low 13 bits give its height. Example: 0x4064 puts
                            // the vertex on slice i + 1 at height 100.
                            int orig1 = i + (pixCmd[2] >> 14);
                            int orig2 = i + (pixCmd[4] >> 14);
                            int orig3 = i + (pixCmd[6] >> 14);
                            // Vertices past slice 9 are dropped; lines below also accept slice 10.
                            if (orig1 < 10 && orig2 < 10 && orig3 < 10) {
                                int sx1s = sliceScale[orig1];
                                int sx2s = sliceScale[orig2];
                                int sx3s = sliceScale[orig3];
                                if (sx1s != 0 && sx2s != 0 && sx3s != 0) {
                                    int wy1 = (pixCmd[2] & 0x1fff) + sliceY[orig1];
                                    int wy2 = (pixCmd[4] & 0x1fff) + sliceY[orig2];
                                    int wy3 = (pixCmd[6] & 0x1fff) + sliceY[orig3];
                                    int x0;
                                    int x1;
                                    int x2;
                                    if (flipX) {
                                        x0 = -pixCmd[1] + sliceX[orig1];
                                        x1 = -pixCmd[3] + sliceX[orig2];
                                        x2 = -pixCmd[5];
                                    } else {
                                        x0 = pixCmd[1] + sliceX[orig1];
                                        x1 = pixCmd[3] + sliceX[orig2];
                                        x2 = pixCmd[5];
                                    }
                                    x2 += sliceX[orig3];
                                    int sx1Screen = 120 + (x0 * sx1s >> 12);
                                    int sx2Screen = 120 + (x1 * sx2s >> 12);
                                    int sx3Screen = 120 + (x2 * sx3s >> 12);
                                    int y1 = horizonY - (wy1 * sx1s >> 12);
                                    int y2 = horizonY - (wy2 * sx2s >> 12);
                                    int y3 = horizonY - (wy3 * sx3s >> 12);
                                    ScaledGraphics.setColor(col);
                                    drawTriangle(sx1Screen, y1, sx2Screen, y2, sx3Screen, y3);
                                }
                            }
                        } else if (pixCmd[0] == 3) {
                            int orig1 = i + (pixCmd[2] >> 14);
                            int orig2 = i + (pixCmd[4] >> 14);
                            if (orig1 <= 10 && orig2 <= 10) {
                                int sx1s = sliceScale[orig1];
                                int sx2s = sliceScale[orig2];
                                if (sx1s != 0 && sx2s != 0) {
                                    int wy1 = (pixCmd[2] & 0x1fff) + sliceY[orig1];
                                    int wy2 = (pixCmd[4] & 0x1fff) + sliceY[orig2];
                                    int x0;
                                    int x1;
                                    if (flipX) {
                                        x0 = -pixCmd[1] + sliceX[orig1];
                                        x1 = -pixCmd[3];
                                    } else {
                                        x0 = pixCmd[1] + sliceX[orig1];
                                        x1 = pixCmd[3];
                                    }
                                    x1 += sliceX[orig2];
                                    int sx1Screen = 120 + (x0 * sx1s >> 12);
                                    int sx2Screen = 120 + (x1 * sx2s >> 12);
                                    int sy1Screen = horizonY - (wy1 * sx1s >> 12);
                                    int sy2Screen = horizonY - (wy2 * sx2s >> 12);
                                    ScaledGraphics.setColor(col);
                                    ScaledGraphics.drawLine(sx1Screen, sy1Screen, sx2Screen, sy2Screen);
                                }
                            }
                        }
                    }
                }
                if ((sliceTimer & '\uf000') == 8192) {
                    // Barriers need the next farther slice; this continue also skips decor,
                    // shadows and sprites of slice 9.
                    if (i >= 9) continue;
                    boolean flipSide = (sliceTimer & 2048) != 0;
                    int barrierIndex = sliceTimer & 2047;
                    int leftX = cameraX + sideOffset;
                    short width = barrierWidths[barrierIndex];
                    if (flipSide) {
                        // Mirrors the span around x 0 while keeping width as its extent.
                        leftX = -leftX - width;
                    }
                    int rightX = leftX + width;
                    int nearLeftX = 120 + ((wx + leftX) * sx >> 12);
                    int nearRightX = 120 + ((wx + rightX) * sx >> 12);
                    int nearTopY = horizonY - ((wy + barrierHeights[barrierIndex]) * sx >> 12);
                    int nearBottomY = horizonY - (wy * sx >> 12);
                    int nextScale = sliceScale[i + 1];
                    int nextY = sliceY[i + 1];
                    int farTopY = horizonY - ((nextY + barrierHeights[barrierIndex]) * nextScale >> 12);
                    int farBottomY = horizonY - (nextY * nextScale >> 12);
                    // Front face darkened by frontShade, then fogged like the rest of the slice.
                    int faceColor = blendColor(barrierColors[barrierIndex], 0, frontShade);
                    if (fogFactor != 0) faceColor = blendColor(fogColor, faceColor, fogFactor);
                    ScaledGraphics.setColor(faceColor);
                    fillRectClipped(nearLeftX, nearTopY, nearRightX - nearLeftX, nearBottomY - nearTopY);
                    int farRightX = 120 + ((sliceX[i + 1] + rightX) * nextScale >> 12);
                    int farLeftX = 120 + ((sliceX[i + 1] + leftX) * nextScale >> 12);
                    int fillX1, fillY1, fillX2, fillY2, fillX3, fillY3;
                    // If the far right edge lies right of the near one, the right side face is
                    // visible and lit; otherwise the left side face is visible and shaded.
                    if (farRightX > nearRightX) {
                        int sideColor = blendColor(barrierColors[barrierIndex], 16777215, sideLight);
                        if (fogFactor != 0)
                            sideColor = blendColor(fogColor, sideColor, fogFactor);
                        ScaledGraphics.setColor(sideColor);
                        drawTriangle(nearRightX, nearTopY, farRightX, farTopY, nearRightX, nearBottomY);
                        fillX1 = farRightX;
                        fillY1 = farTopY;
                        fillX3 = nearRightX;
                        fillY3 = nearBottomY;
                        fillX2 = farRightX;
                        fillY2 = farBottomY;
                    } else {
                        int sideColor = blendColor(barrierColors[barrierIndex], 0, sideShade);
                        if (fogFactor != 0)
                            sideColor = blendColor(fogColor, sideColor, fogFactor);
                        ScaledGraphics.setColor(sideColor);
                        drawTriangle(farLeftX, farTopY, nearLeftX, nearTopY, farLeftX, farBottomY);
                        fillX1 = nearLeftX;
                        fillY1 = nearTopY;
                        fillX3 = farLeftX;
                        fillY3 = farBottomY;
                        fillX2 = nearLeftX;
                        fillY2 = nearBottomY;
                    }
                    // Second triangle completing the side face quad.
                    drawTriangle(fillX1, fillY1, fillX3, fillY3, fillX2, fillY2);
                }
                if ((sliceTimer & '\uf000') == 4096) {
                    boolean flipX = (sliceTimer & 2048) != 0;
                    int blockType = sliceTimer & 2047;
                    short itemX = decorOffsetX[blockType];
                    int itemShapeSlot = decorTypes[blockType] & 255;
                    int offX = itemX + wx;
                    int offY = decorHeights[itemShapeSlot] + wy;
                    // Example: cameraOffset 0 and wz 1280 give (640 << 12) / 1280 = 2048, half
                    // size; depths up to 640 clamp at 4096, full size.
                    int drawScale = Math.min(4096, (640 + cameraOffset << 12) / wz);
                    int screenX = 120 + (offX * sx >> 12);
                    int screenY = horizonY - (offY * sx >> 12);
                    // Decor sprite images start at index 10; flag 1 mirrors the sprite.
                    drawScaledSprite(10 + itemShapeSlot, drawScale, screenX, screenY, flipX ? 1 : 0);
                }
            }
            // Always true for slices 0 to 9; shadows are drawn first so sprites lie over them.
            if (i <= 12) {
                Sprite[] packedB = sliceShadows[i];
                short numB = sliceShadowCount[i];
                for (int bi = 0; bi < numB; ++bi) {
                    packedB[bi].drawShadow();
                }
                Sprite[] packedA = sliceSprites[i];
                short numA = sliceSpriteCount[i];
                for (int ai = 0; ai < numA; ++ai) {
                    packedA[ai].draw();
                }
            }
        }
        // Leaves the clip at the full game area for the HUD and effects drawn next.
        clipGameArea();
    }

    /**
     * Fills a span that is clipped on the left: a rectangle out to the farther extent,
     * a sloped edge and the part left of the edge.
     *
     * @param clipX       the left clip boundary.
     * @param color1      the color for the rectangle out to the farther extent.
     * @param color2      the color for the sloped edge and the part left of it.
     */
    private static void drawClippedSpanLeft(int x1, int x2, int d1, int d2, int yEnd, int yStart, int clipX, int color1, int color2) {
        // (x1, yEnd) and (x2, yStart) are the ends of the sloped edge. A part left of clipX is cut
        // at the edge's crossing. Example: x1 10, x2 30, clipX 20, yStart 100, yEnd 140 give yOut
        // = 100 + 40 * (-10) / (-20) + 1 = 121 and x1 becomes 20.
        int yOut = yEnd;
        int xFill, yFill, xOther;
        if (x2 > x1) {
            if (x1 < clipX) {
                yOut = yStart + (yEnd - yStart) * (clipX - x2) / (x1 - x2) + 1;
                x1 = clipX;
            }
            // The third triangle vertex takes the smaller x at the edge's other y, making a right
            // triangle against the slope.
            xFill = x1;
            yFill = yStart;
            xOther = x2;
        } else {
            if (x2 < clipX) {
                x2 = clipX;
            }
            xFill = x2;
            yFill = yEnd;
            xOther = x1;
        }
        int xOut = xOther;
        int maxDepth;
        // Nothing is drawn when both extents lie at or left of the clip boundary.
        if ((maxDepth = Math.max(d1, d2)) > clipX) {
            if (maxDepth > xOut) {
                ScaledGraphics.setColor(color1);
                ScaledGraphics.fillRect(xFill, yStart, maxDepth - xFill, yEnd - yStart);
            }
            ScaledGraphics.setColor(color2);
            if (xOut > clipX) ScaledGraphics.fillTriangle(x1, yOut, x2, yStart, xFill, yFill);
            // Solid part between the clip boundary and the sloped edge.
            if (xFill > clipX) ScaledGraphics.fillRect(clipX, yStart, xFill - clipX, yEnd - yStart);
        }
    }

    /**
     * Fills a span that is clipped on the right: a rectangle in from the nearer extent,
     * a sloped edge and the part right of the edge.
     *
     * @param clipLeft    the left clip boundary.
     * @param clipX       the right clip boundary.
     * @param color1      the color for the rectangle in from the nearer extent.
     * @param color2      the color for the sloped edge and the part right of it.
     */
    private static void drawClippedSpanRight(int x1, int x2, int d1, int d2, int yEnd, int yStart, int clipLeft, int clipX, int color1, int color2) {
        // Mirror of drawClippedSpanLeft: the part right of clipX is cut at the edge's crossing,
        // and the rectangle is kept right of clipLeft.
        int yOut = yEnd;
        int xFill, xOther, yFill;
        if (x2 < x1) {
            if (x1 > clipX) {
                yOut = yStart + (yEnd - yStart) * (clipX - x2) / (x1 - x2) + 1;
                x1 = clipX;
            }
            xFill = x1;
            xOther = x2;
            yFill = yStart;
        } else {
            if (x2 > clipX) {
                x2 = clipX;
            }
            xFill = x2;
            xOther = x1;
            yFill = yEnd;
        }
        // Holds yFill, the y of the triangle's third vertex.
        int xOut = yFill;
        int minDepth;
        // Nothing is drawn when both extents lie at or right of clipX.
        if ((minDepth = Math.min(d1, d2)) < clipX) {
            if (minDepth < xOther) {
                ScaledGraphics.setColor(color1);
                ScaledGraphics.fillRect(minDepth < clipLeft ? clipLeft : minDepth, yStart, xFill - (minDepth < clipLeft ? clipLeft : minDepth), yEnd - yStart);
            }
            ScaledGraphics.setColor(color2);
            if (xOther < clipX) ScaledGraphics.fillTriangle(x1, yOut, x2, yStart, xFill, xOut);
            if (xFill < clipX) ScaledGraphics.fillRect(xFill, yStart, clipX - xFill, yEnd - yStart);
        }
    }

    /**
     * Draws the background, the track with its sprites and the player's effects.
     */
    private static void drawScene() throws Exception {
        // Scene preparation and slice projection must run before the slice arrays are read below.
        prepareScene();
        clipGameArea();
        projectSlices();
        clipGameArea();
        // Background B is cut off at trackBottom so the track area below is left free.
        int heightB = bgImageB.getHeight();
        int bottomB;
        if ((bottomB = bgTopB + heightB) > trackBottom) {
            heightB = trackBottom - bgTopB;
            bottomB = trackBottom;
        }
        setFullClip(true);
        // Background layers are only painted when the farthest slice has a visible clip width.
        if (sliceClipWidth[10] > 0) {
            clipGameArea();
            if (viewShiftY > 0) {
                ScaledGraphics.setColor(skyColor);
                ScaledGraphics.fillRect(0 - viewShiftX, 54 - viewShiftY, 240, viewShiftY);
            } else if (viewShiftY < 0) {
                ScaledGraphics.setColor(underColor);
                ScaledGraphics.fillRect(0 - viewShiftX, 289, 240, -viewShiftY);
            }
            // Height 235 covers the game area from 54 to 289.
            ScaledGraphics.clipRect(sliceClipX[10], 54, sliceClipWidth[10], 235);
            int heightA = bgImageA.getHeight();
            int bottomA;
            if ((bottomA = bgTopA + heightA) > trackBottom) {
                heightA = trackBottom - bgTopA;
                bottomA = trackBottom;
            }
            if (bgTopA > 54) {
                ScaledGraphics.setColor(skyColor);
                ScaledGraphics.fillRect(0 - viewShiftX, 54, 240, Math.min(bgTopA, trackBottom) - 54);
            }
            // A gap between the two layers is filled with bandColor; otherwise layer A is
            // shortened to end where B ends.
            if (bottomA < bottomB) {
                ScaledGraphics.setColor(bandColor);
                fillRectClipped(0 - viewShiftX, bottomA, 240, bottomB - bottomA);
            } else {
                heightA = bottomB - bgTopA;
            }
            if (heightA > 0) {
                // Each layer wraps horizontally in two pieces. Example: scroll 40 draws image
                // columns 0 to 199 at screen x 40 and columns 200 to 239 at screen x 0.
                renderer.drawRegion(bgImageA, 0, 0, 240 - bgScrollA, heightA, 0, bgScrollA - viewShiftX, bgTopA, 0);
                renderer.drawRegion(bgImageA, 240 - bgScrollA, 0, bgScrollA, heightA, 0, -viewShiftX, bgTopA, 0);
            }
            if (heightB > 0) {
                renderer.drawRegion(bgImageB, 0, 0, 240 - bgScrollB, heightB, 0, bgScrollB - viewShiftX, bgTopB, 0);
                renderer.drawRegion(bgImageB, 240 - bgScrollB, 0, bgScrollB, heightB, 0, -viewShiftX, bgTopB, 0);
            }
            if (bottomB < trackBottom) {
                ScaledGraphics.setColor(groundColor);
                ScaledGraphics.fillRect(0 - viewShiftX, bottomB, 240, trackBottom - bottomB);
            }
        }
        if (!compactLayout) {
            for (int n = 0; n < actors.length; n++) {
                registerSprite(actors[n]);
            }
        }
        // Modes 2 and 3 leave out these four sprites.
        if (gameMode != 2 && gameMode != 3) {
            registerSprite(cruiser);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerSprite(boss);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerSprite(cannon);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerSprite(target);
        }
        // Registered last, so at equal depth the player sorts after the others and is drawn on
        // top.
        registerSprite(player);
        // Must run before the rays below, which read the rayShift it sets.
        drawTrack2();
        drawHud(renderer, true);
        if (!compactLayout && player.effectLevel > 1) {
            clipGameArea();
            clipGameRect(1, 55, 238, 233);
            for (int n = 0; n < 5; n++) {
                // The table index wraps at 2048 steps per turn, and a quarter-turn shift turns the
                // sine lookup into a cosine.
                int cos = Trig.sin[512 - speedRays[n][0] & 0x7ff] << 4;
                int sin = Trig.sin[speedRays[n][0] & 0x7ff] << 4;
                // Rays start 20 units from the centre and end at this length, which shrinks as
                // cameraRadius grows.
                int length = (60 - cameraRadius + speedRays[n][1]) / 10;
                ScaledGraphics.setColor(speedRays[n][0] >= 624 && speedRays[n][0] <= 1416 ? rayColorFront : rayColorBack);
                ScaledGraphics.drawLine(120 + (cos * 20 >> 12), 170 + cameraRadius + (sin * 20 >> 12), 120 + rayShift + (cos * length >> 12),
                        170 + cameraRadius + (sin * length >> 12));
            }
            if (player.effectLevel > 2) {
                // Advances every second frame and cycles through eight patterns.
                int patternIndex = frameCount >> 1 & 7;
                int[] pattern = starPatterns[patternIndex];
                for (int n = 0; n < pattern.length; n++) {
                    int base = pattern[n] * 3;
                    // Stars are placed relative to the player's screen position, moved 15 pixels
                    // against the facing direction.
                    int startX = starPoints[base] + player.screenX - player.facing * 15;
                    int startY = starPoints[base + 1] + player.screenY;
                    int endY = 289 - starPoints[base + 2];
                    // project the end point towards the vanishing point (120, 125)
                    int endX = startY == 125 ? startX : 120 - ((120 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
                    ScaledGraphics.setColor(14600869);
                    ScaledGraphics.drawLine(startX, startY, endX, endY);
                }
            }
        }
    }

    /**
     * Adds a sprite to the render lists of its slice if it lies within the visible slices.
     *
     * @param sprite the sprite to add.
     */
    private static void registerSprite(Sprite sprite) {
        if (!sprite.visible) {
            return;
        }
        int offset;
        // Wraps around the track end. Example: trackLength 200, first slice segment 198 and sprite
        // segment 3 give -195 + 200 = 5.
        if ((offset = sprite.segment - sliceSegment[0]) < 0) {
            offset += trackLength;
        }
        // Slice 9 only takes sprites below depthLimit, and only sprites whose project call
        // succeeds are listed.
        if ((offset < 9 || (offset == 9 && sprite.depth < depthLimit)) && sprite.project(offset)) {
            short count = sliceSpriteCount[offset];
            Sprite[] list = sliceSprites[offset];
            int insertAt = 0;
            // When the slice list is full the sprite is not listed, but its shadow below is still
            // added.
            if (count < list.length) {
                // keep the list sorted by descending depth
                while (insertAt < count && list[insertAt].depth >= sprite.depth) {
                    ++insertAt;
                }
                // Shifts the shallower sprites up one place to open the insert position; equal
                // depths keep their registration order.
                for (int localOffset = count; localOffset > insertAt; --localOffset) {
                    list[localOffset] = list[localOffset - 1];
                }
                list[insertAt] = sprite;
                sliceSpriteCount[offset]++;
            }
            // Only sprite types 0 and 4 cast shadows.
            if (sprite.type == 0 || sprite.type == 4) {
                sliceShadows[offset][sliceShadowCount[offset]] = sprite;
                sliceShadowCount[offset]++;
            }
        }
    }
}
