/*
 * Runs the per-frame race update and draws the road and HUD of a pseudo-3D racing screen, with all
 * state held in static fields. updateRace advances the actors, works out the displayed rank and
 * then eases the camera fields (beat, cameraLateral, anchorY, cameraHeading, horizonY) toward the
 * player. projectTrack reads those camera fields and turns the next ten track segments into screen
 * x, y, width and scale in the enemyX, enemyY, enemyState and laneTimers arrays. drawRoad reads
 * those arrays near to far and fills the road, side walls and ground, so it must run after
 * projectTrack in the same frame. The gauge, speedometer and dialog routines redraw HUD parts, and
 * some of them skip work when the cached values they compare against have not changed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Ascending table of 31 entries from 0 to 1000000: 8000 and then steps of 20000 up to 300000,
     * then steps of 50000.
     */
    static final int[] scoreThresholds = {
            0,
            8000,
            20000,
            40000,
            60000,
            80000,
            100000,
            120000,
            140000,
            160000,
            180000,
            200000,
            220000,
            240000,
            260000,
            280000,
            300000,
            350000,
            400000,
            450000,
            500000,
            550000,
            600000,
            650000,
            700000,
            750000,
            800000,
            850000,
            900000,
            950000,
            1000000
    };
    static final int stageCount;
    static final int slotCount;
    static Graphics graphics;
    static byte[] dataBuffer;
    static long startTime;
    static boolean stopFlag;
    static int cornerBase;
    static int auxCounter;
    static long frameTimestamp;
    static boolean fullRedraw;
    static byte[] configBytes;
    static int gameMode;
    static int[] rankThresholds;
    static boolean finished;
    static boolean hasBonusA;
    static int dirtyFlags2;
    static int animFrame;
    static int animLimit;
    static int gaugeRight;
    static int bgAlpha;
    static int bgTint;
    static int hudSpeed;
    static int brightness;
    static int brightnessBase;
    static boolean bannerShown;
    static Sprite[] uiSprites;
    static Sprite[] fontSprites;
    static Sprite hudSprite;
    /**
     * Numerator of the perspective scale: projectTrack divides cameraX << 12 by a point's depth.
     */
    static int cameraX;
    static int cameraHeight2;
    static int cameraZ;
    static int cameraAngle;
    static int cameraHeading;
    static int beat;
    static int cameraLateral;
    static int anchorY;
    static int cameraBias;
    static int offsetY;
    static int mapBaseX;
    static int mapBaseY;
    static int horizonY;
    static int minimapX;
    static int panelX;
    static int rowStartA;
    static int groundOffset;
    static int panelY;
    static int groundY;
    static int originX;
    static int originY;
    static int cameraHeight;
    static int colorLight;
    static int colorDark;
    static int fadeStart;
    static Image[][] fontImages;
    static int colorLabel;
    static int colorText;
    static int difficulty;
    static byte imageScale;
    /**
     * Per row image, the pixel width of one lane, used by drawRoad to trim closed lanes from each
     * road row.
     */
    static short[] collisionMap;
    static int frameTotal;
    /**
     * Per segment heading change; projectTrack adds it to the heading as it walks forward, and
     * updateRace uses its sign to detect long curves.
     */
    static int[] frameDelays;
    /**
     * Per segment pitch angle; projectTrack uses it minus cameraHeading as the climb of each
     * segment.
     */
    static int[] frameOrder;
    /**
     * Per segment bit field: bits 2 and 3 count lanes closed on the left, bits 4 and 5 lanes
     * closed on the right.
     */
    static byte[] frameFlags;
    static int[] decorWidths;
    static int[][] decorColors;
    static byte[] decorFlags;
    /**
     * Per segment attributes: the top two bits select a side wall (128) or side decoration (64),
     * bits 0 and 1 pick the sides, the low nibble is the decoration type, and bit 0x20 ends the
     * current side run.
     */
    static byte[] cellAttributes;
    static int[] laneCounts;
    /**
     * Camera-relative x of each projected segment start; laneEnds holds depth and laneWidths
     * height, and drawRoad reads laneEnds for fog.
     */
    static int[] laneStarts;
    static int[] laneEnds;
    static int[] laneWidths;
    static int[] laneHeights;
    static int[] laneOffsetsX;
    static int[] laneOffsetsY;
    static int[] laneTimers;
    /**
     * Per segment clip window recorded by drawRoad: clipLeft is the left x, clipRight the width,
     * clipBottom the lowest row; index 10 receives the final window.
     */
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipRight;
    static short[] edgeX;
    static short[] edgeY;
    static int horizonBottom;
    /**
     * Projected screen x, y and width of each segment start, filled by projectTrack; a width of 0
     * in enemyState marks a point behind the near plane, and index 10 is the far end of the last
     * segment.
     */
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyState;
    static int colorFrame;
    static int colorLabelBack;
    static Actor player;
    static Actor ballSprite;
    static Actor bossActor;
    static Actor ballObject;
    static Actor alarmTrack;
    static Actor effectSprite;
    static Actor[] actorArray;
    static int actorLimit;
    static int eventCount;
    static long bonusScore;
    static boolean bossAlive;
    static boolean longCurve;
    static int cameraX2;


    /**
     * Redraws only when gaugeRight or animLimit differ from the cached bgTint and bgAlpha. Values
     * are 12-bit fractions mapped to 0..91 pixels by * 91 >> 12, so 2048 becomes 45. The clip
     * starts at the smaller of the old and new limit so the bar is repainted only from there
     * rightward. Each of the 9 rows is shifted left by its y, giving a slanted edge; the base
     * gradient runs to x 121, then gradients 1 and 2 are drawn over it up to the animFrame
     * position. Caching the limits at the end is what lets the next call skip work.
     */
    private static void drawGauge() {
        if (bgTint != gaugeRight || bgAlpha != animLimit) {
            int offset = (Math.min(bgAlpha, animLimit) * 91) >> 12;
            setClip(21 + offset, 245, 103, 12);
            hudSprite.draw(graphics, 6, 21, 259, 0);

            int leftEdge = 21 + ((animFrame * 91) >> 12);
            int leftX = leftEdge + 9;
            int animRightX = 21 + ((animLimit * 91) >> 12) + 9;
            int gaugeRightX = 21 + ((gaugeRight * 91) >> 12) + 9;

            for (int y = 0; y < 9; y++) {
                graphics.setColor(Colors.gradients[0][y]);
                graphics.drawLine(leftX - y, 246 + y, 121 - y, 246 + y);
                if (animFrame != gaugeRight) {
                    graphics.setColor(Colors.gradients[1][y]);
                    graphics.drawLine(gaugeRightX - y, 246 + y, leftX - y, 246 + y);
                }
                if (animFrame != animLimit) {
                    graphics.setColor(Colors.gradients[2][y]);
                    graphics.drawLine(animRightX - y, 246 + y, leftX - y, 246 + y);
                }
            }

            bgTint = gaugeRight;
            bgAlpha = animLimit;
        }
    }

    /**
     * Height is 20 plus 22 per item plus one extra row, centred vertically in the 260-pixel area:
     * with 3 items the height is 108 and the top is (260 - 108) / 2 = 76, which is returned. A
     * bottom strip is also filled, 35 rows high when bossAlive is set and 31 otherwise. A negative
     * id skips that text, and any exception from Resources.getText leaves the remaining texts null
     * before they are passed to drawLabelsAt.
     */
    private static int drawDialog(int itemCount, int dialogColor, int titleId, int textId) {
        int height = 20 + 22 * (itemCount + 1);
        int originY = (260 - height) / 2;

        graphics.setColor(dialogColor);
        fillClippedRect(0, originY, 240, height);

        int pieceX;
        int pieceY;
        int pieceWidth;
        int pieceHeight;
        if (bossAlive) {
            pieceX = 0;
            pieceY = 225;
            pieceWidth = 240;
            pieceHeight = 35;
        } else {
            pieceX = 0;
            pieceY = 229;
            pieceWidth = 240;
            pieceHeight = 31;
        }
        fillClippedRect(pieceX, pieceY, pieceWidth, pieceHeight);

        String text2 = null;
        String text3 = null;
        try {
            if (textId >= 0) {
                text2 = Resources.getText(textId);
            }
            if (titleId >= 0) {
                text3 = Resources.getText(titleId);
            }
        } catch (Exception exception) {
        }

        drawLabelsAt(text3, text2, 0);
        return originY;
    }

    private static void drawHeader() {
        uiSprites[47].draw(graphics, 6, 0, 260, 0);
    }

    /**
     * Outside a full redraw the clip is limited to the speedometer panel, so only that corner is
     * repainted. Mode 4 draws a second frame over the panel.
     */
    private static void drawSpeedometer() {
        if (!fullRedraw) {
            setClip(142, 230, 95, 50);
        }

        hudSprite.draw(graphics, 7, 231, 260, 0);
        if (gameMode == 4) {
            hudSprite.draw(graphics, 8, 231, 260, 0);
        }

        // The style is set on the shared font sprite before each draw, because the label, the
        // number and the gear use different styles of the same fonts.
        fontSprites[0].style = 0;
        drawLabel(hasBonusA ? 25 : 26, 0, 190, 250, 20);

        fontSprites[3].style = 0;
        drawNumber(scaleValue(player.speed), -1, 0, 3, 182, 245, 24);

        fontSprites[3].style = 1;
        drawString(Actor.gear + "", 3, 207, 237, 24);

        // Needle end point from the sine table (2048 steps per turn, 12-bit fixed point)
        int sinValue = 201 + ((Resources.sinTable[brightness & 2047] * 11) >> 12);
        // 512 is a quarter of the 2048-step turn, so this reads the cosine. With brightness 0 the
        // sine term is 0 and the cosine term is 4096, so the needle tip is at (201, 268), 11
        // pixels from the centre.
        int kphScale = 257 + ((Resources.sinTable[512 - brightness & 2047] * 11) >> 12);
        // A black pass offset by one pixel is drawn under four coloured lines from neighbouring
        // start points, so the needle reads as a thick outlined stroke.
        graphics.setColor(0);
        graphics.drawLine(201, 259, sinValue, kphScale);
        graphics.drawLine(203, 257, sinValue, kphScale);
        graphics.setColor(9575936);
        graphics.drawLine(201, 257, sinValue, kphScale);
        graphics.drawLine(201, 258, sinValue, kphScale);
        graphics.drawLine(202, 257, sinValue, kphScale);
        graphics.drawLine(202, 258, sinValue, kphScale);

        // Caches the drawn needle angle and restores the full 240x260 clip, because later drawing
        // assumes no panel clip.
        brightnessBase = brightness;
        setClip(0, 0, 240, 260);
    }

    // Projects the next ten track segments into screen space.
    private static void projectTrack() throws Exception {
        // Walks ten segments from the camera segment beat and accumulates heading and pitch. It
        // records each start point in the lane arrays and projects it when its depth is at least
        // 500. Each step adds a unit direction divided by 4, so a segment is 1024 long when the
        // direction has length 4096. Index 10 is written after the loop, so every per-segment
        // array needs at least 11 entries.
        int nextX = 0;
        int nextDepth = 0;
        int nextHeight = 0;
        int segment = beat;
        int heading = cameraAngle;
        int pitch = frameOrder[segment] - cameraHeading;
        int posX = -anchorY;
        int posDepth = -cameraLateral;
        int baseHeight = -cameraHeight2;
        // Height gained inside the player's segment: offset times the cosine of its pitch, in
        // 12-bit fixed point. When the camera sits in the previous segment, a whole segment's rise
        // (1024 scaled by its cosine, hence << 10 >> 12) is added too.
        int rise = player.offset * Resources.sinTable[512 - (frameOrder[player.segment] - cameraHeading) & 0x7ff] >> 12;
        if (player.segment != beat) {
            rise += Resources.sinTable[512 - (frameOrder[beat] - cameraHeading) & 0x7ff] << 10 >> 12;
        }
        int posHeight = baseHeight - (rise + offsetY);
        // Full road width is twice difficulty; the points are shifted left by difficulty so x
        // marks the left road edge.
        int roadWidth = difficulty << 1;
        int dirDepth = 0;
        int index;
        for (index = 0; index < 10; index++) {
            edgeX[index] = 0;
            edgeY[index] = 0;
            int dirX = -Resources.sinTable[512 - heading & 0x7ff];
            dirDepth = Resources.sinTable[heading & 0x7ff] * Resources.sinTable[pitch & 0x7ff] >> 12;
            short dirHeight = Resources.sinTable[512 - pitch & 0x7ff];
            laneCounts[index] = segment;
            laneStarts[index] = posX;
            laneEnds[index] = posDepth;
            laneWidths[index] = posHeight;
            laneHeights[index] = dirX;
            laneOffsetsX[index] = dirDepth;
            laneOffsetsY[index] = dirHeight;
            int fromX = posX - difficulty;
            int fromDepth = posDepth;
            int fromHeight = posHeight;
            posX += dirX >> 2;
            posDepth += dirDepth >> 2;
            posHeight += dirHeight >> 2;
            nextX = posX - difficulty;
            nextDepth = posDepth;
            nextHeight = posHeight;
            // Zero marks the point as not projected until the depth test below passes; drawRoad
            // skips a segment unless both of its ends are non-zero.
            enemyState[index] = 0;
            laneTimers[index] = 0;
            if (nextDepth >= 500) {
                // Clip the segment start against the near plane
                if (fromDepth < 500) {
                    // Linear interpolation to depth 500. From depth 300 to 1300 the factor is (500
                    // - 300) / 1000, so x and height move one fifth of the way to the far end.
                    fromX = (nextX - fromX) * (500 - fromDepth) / (nextDepth - fromDepth) + fromX;
                    fromHeight = (nextHeight - fromHeight) * (500 - fromDepth) / (nextDepth - fromDepth) + fromHeight;
                    fromDepth = 500;
                }
                // Perspective scale in 12-bit fixed point; the depth divisor is at least 500 here,
                // so it is never zero.
                int scaleZ = (cameraX << 12) / fromDepth;
                int screenY = horizonY - (fromHeight * scaleZ >> 12);
                int screenX = 120 + (fromX * scaleZ >> 12);
                int screenW;
                // Narrow widths are raised to 22 while keeping the centre, because the row images
                // start at 22 pixels; widths over 518 are cut to 518 and shifted by the excess and
                // by anchorY relative to the road width.
                if ((screenW = roadWidth * scaleZ >> 12) < 22) {
                    screenX += screenW - 22 >> 1;
                    screenW = 22;
                } else if (screenW > 518) {
                    int excess = screenW - 518;
                    screenX += (excess >> 1) + excess * anchorY / (difficulty << 1);
                    screenW = 518;
                }
                enemyX[index] = screenX;
                enemyY[index] = screenY;
                enemyState[index] = screenW;
                laneTimers[index] = scaleZ;
            }
            // The heading for the next step uses the curve of the segment being entered, after the
            // index has wrapped at frameTotal.
            segment++;
            if (segment >= frameTotal) {
                segment = 0;
            }
            heading += frameDelays[segment];
            pitch = frameOrder[segment] - cameraHeading;
        }

        enemyState[index] = 0;
        laneTimers[index] = 0;

        // The far end of the last segment is projected only when it is in front of the near plane
        // and the direction still points away from the camera; here only the lower width limit is
        // applied.
        if (nextDepth >= 500 && dirDepth > 0) {
            int scaleZ = (cameraX << 12) / nextDepth;
            int screenY = horizonY - (nextHeight * scaleZ >> 12);
            int baseX = 120 + (nextX * scaleZ >> 12);
            int baseW = roadWidth * scaleZ >> 12;

            laneStarts[index] = posX;
            laneEnds[index] = posDepth;
            laneWidths[index] = posHeight;

            if (baseW < 22) {
                baseX += baseW - 22 >> 1;
                baseW = 22;
            }

            enemyX[index] = baseX;
            enemyY[index] = screenY;
            enemyState[index] = baseW;
            laneTimers[index] = scaleZ;
        }
    }

    // Draws the projected segments from near to far, clipping each against what is already drawn.
    private static void drawRoad() {
        // Keeps a horizontal window from drawLeft, drawRight pixels wide, that narrows as side
        // walls are drawn. horizonBottom is the top row already filled, so each farther segment
        // only paints above it. markingRun keeps the wall or decoration sides chosen at the start
        // of a run of segments until the lane closure changes or a cell sets bit 0x20.
        int prevLeftClosed = 0;
        int prevRightClosed = 0;
        int decorLeftX = 0;
        int decorRightX = 0;
        boolean markingRun = false;
        boolean markLeft = false;
        boolean markRight = false;

        int trackIndex = beat;
        horizonBottom = 229;
        int clipBottomY = 229;
        int drawLeft = 0 - cameraX2;
        int drawRight = 240;
        int drawRightLimit = drawLeft + 240;
        graphics.setColor(16711680);
        setFullClip();

        for (int trackOffset = 0; trackOffset < 10; trackOffset++) {
            boolean usedLeft = false;
            boolean usedRight = false;

            // A segment is drawn only when both of its ends were projected; its clip window is
            // recorded before drawing, and walls drawn in it can still narrow it.
            if (enemyState[trackOffset] != 0 && enemyState[trackOffset + 1] != 0) {
                clipBottom[trackOffset] = clipBottomY;
                clipLeft[trackOffset] = drawLeft;
                clipRight[trackOffset] = drawRight;

                int nearX = enemyX[trackOffset];
                int nearY = enemyY[trackOffset];
                int nearW = enemyState[trackOffset];
                int farX = enemyX[trackOffset + 1];
                int farY = enemyY[trackOffset + 1];
                int farW = enemyState[trackOffset + 1];

                // Lanes closed on the left and on the right of this segment
                int leftClosed = frameFlags[trackIndex] >> 2 & 3;
                int rightClosed = frameFlags[trackIndex] >> 4 & 3;
                int nearLeft;
                int farLeft;
                int nearWidth;
                int farWidth;
                // With imageScale 4, a width of 200 and one lane closed on the left, a lane is 50
                // pixels, so the left edge moves right by 50 and the width becomes 150. When the
                // closed lanes cover every lane, the road shrinks to zero width at its centre.
                if (leftClosed <= 0 && rightClosed <= 0) {
                    nearLeft = nearX;
                    farLeft = farX;
                    nearWidth = nearW;
                    farWidth = farW;
                } else if (leftClosed + rightClosed >= imageScale) {
                    nearLeft = nearX + (nearW >> 1);
                    farLeft = farX + (farW >> 1);
                    nearWidth = 0;
                    farWidth = 0;
                } else {
                    int nearLane = nearW / imageScale;
                    int farLane = farW / imageScale;
                    int nearSkip = nearLane * leftClosed;
                    int farSkip = farLane * leftClosed;
                    nearLeft = nearX + nearSkip;
                    nearWidth = nearW - (nearSkip + nearLane * rightClosed);
                    farLeft = farX + farSkip;
                    farWidth = farW - (farSkip + farLane * rightClosed);
                }

                if (leftClosed != prevLeftClosed || rightClosed != prevRightClosed) {
                    markingRun = false;
                }
                prevLeftClosed = leftClosed;
                prevRightClosed = rightClosed;

                byte cell = cellAttributes[trackIndex];

                // Segments are drawn only inside the screen band from row 54 to row 229.
                if (nearY >= 54 && farY <= 229) {
                    int depth = laneEnds[trackOffset];
                    // Fog weight from 0 to 256 between fadeStart and depth 10240: with fadeStart
                    // 4096 and depth 7168 it is (3072 << 8) / 6144 = 128.
                    int fogWeight = depth > fadeStart ? (depth - fadeStart << 8) / (10240 - fadeStart) : 0;

                    // Wall cells fill full-height rectangles from row 54 down to horizonBottom on
                    // the chosen sides and narrow the window for all farther segments.
                    if ((cell & 0xC0) == 128) {
                        if (!markingRun) {
                            markLeft = (cell & 0x01) != 0;
                            markRight = (cell & 0x02) != 0;
                        }

                        int baseColor = (trackIndex & 1) == 0 ? colorFrame : colorLabelBack;
                        int markingColor = blendColor(colorDark, baseColor, fogWeight);
                        graphics.setColor(markingColor);
                        int fillBottom = horizonBottom;
                        if (markLeft) {
                            int outerX;
                            int innerX;
                            if (nearLeft < farLeft) {
                                outerX = nearLeft;
                                innerX = farLeft;
                            } else {
                                outerX = farLeft;
                                innerX = nearLeft;
                                // When the wall's inner edge slants away from the viewer, this
                                // segment's recorded window is moved right to the inner edge while
                                // keeping its right side.
                                if (nearLeft > drawLeft) {
                                    clipRight[trackOffset] += clipLeft[trackOffset] - innerX;
                                    clipLeft[trackOffset] = innerX;
                                }
                            }

                            if (innerX > drawRightLimit) {
                                innerX = drawRightLimit;
                            }

                            if (innerX > drawLeft) {
                                // At the start of a run, or on the nearest segment, the wall
                                // reaches the screen edge instead of the previous segment's edge.
                                if (!markingRun || trackOffset == 0) {
                                    outerX = 0 - cameraX2;
                                }
                                if (outerX < drawLeft) {
                                    outerX = drawLeft;
                                }
                                graphics.fillRect(outerX, 54, innerX - outerX, fillBottom - 54);
                                drawRight += drawLeft - innerX;
                                drawLeft = innerX;
                            }
                            usedLeft = true;
                        }

                        if (markRight) {
                            int outerX = nearLeft + nearWidth;
                            int innerX;
                            if ((innerX = farLeft + farWidth) > outerX) {
                                int swap = outerX;
                                outerX = innerX;
                                innerX = swap;
                                if (swap < drawRightLimit) {
                                    clipRight[trackOffset] = innerX - clipLeft[trackOffset];
                                }
                            }

                            if (innerX < drawLeft) {
                                innerX = drawLeft;
                            }

                            if (innerX < drawRightLimit) {
                                if (!markingRun || trackOffset == 0) {
                                    outerX = 240 - cameraX2;
                                }
                                if (outerX > drawRightLimit) {
                                    outerX = drawRightLimit;
                                }
                                graphics.fillRect(innerX, 54, outerX - innerX, fillBottom - 54);
                                // drawRight is a width, so the new right edge at innerX becomes
                                // innerX minus drawLeft.
                                drawRight = innerX - drawLeft;
                            }
                            usedRight = true;
                        }

                        markingRun = true;
                    }

                    drawRightLimit = drawLeft + drawRight;
                    // A far end lower on screen than the near end means the segment faces away, as
                    // past a crest; nothing is filled, but the bottom clip rises to the near row.
                    if (nearY < farY) {
                        if (nearY < clipBottomY) {
                            clipBottomY = nearY + 1;
                        }
                        clipBottom[trackOffset] = clipBottomY;
                    } else if (nearY >= farY) {
                        // Rows are drawn from the near row upward, starting below what is already
                        // drawn and no lower than row 228, and ending at the far row, which is
                        // kept at 54 or below.
                        int rowY = nearY;
                        if (nearY >= horizonBottom) {
                            rowY = horizonBottom - 1;
                        } else if (rowY >= 229) {
                            rowY = 228;
                        }

                        if (farY < 54) {
                            farY = 54;
                        }

                        if (rowY >= farY && clipRight[trackOffset] > 0) {
                            int roadColor = (trackIndex & 1) == 0 ? colorLabel : colorText;
                            int groundColor = blendColor(colorLight, roadColor, fogWeight);

                            // Decoration cells choose their sides only at the start of a run; the
                            // outer x values are carried in decorLeftX and decorRightX, so each
                            // segment continues the slice where the nearer one ended.
                            if ((cell & 0xC0) == 64) {
                                int decorType = cell & 0x0F;
                                int decorColor = decorColors[decorType][trackIndex & 1];
                                int sideColor = blendColor(colorDark, decorColor, fogWeight);
                                int decorWidth = decorWidths[decorType];
                                int nextScaleZ = laneTimers[trackOffset + 1];

                                if (!markingRun) {
                                    markLeft = false;
                                    markRight = false;
                                    byte decor = decorFlags[decorType];
                                    int inset = decorWidth * laneTimers[trackOffset] >> 12;
                                    if ((decor & 1) != 0) {
                                        decorLeftX = nearLeft - inset;
                                        markLeft = true;
                                    }
                                    if ((decor & 2) != 0) {
                                        decorRightX = nearLeft + nearWidth + inset;
                                        markRight = true;
                                    }
                                    markingRun = true;
                                }

                                int insetFar = decorWidth * nextScaleZ >> 12;
                                int sliceLeft = 0;
                                if (markLeft) {
                                    int fromX = decorLeftX;
                                    decorLeftX = farLeft - insetFar;
                                    fillLeftSlice(fromX, decorLeftX, nearLeft + 2, farLeft + 2, nearY, farY, drawLeft, groundColor, sideColor);
                                    usedLeft = true;
                                    sliceLeft = Math.max(nearLeft, farLeft);
                                }
                                if (markRight) {
                                    int fromX = decorRightX;
                                    decorRightX = farLeft + farWidth + insetFar;
                                    fillRightSlice(fromX, decorRightX, nearLeft + nearWidth - 2, farLeft + farWidth - 2, nearY, farY, sliceLeft, drawRightLimit, groundColor, sideColor);
                                    usedRight = true;
                                }
                            }

                            // Sides not covered by a wall or decoration get plain ground between
                            // the window edge and the road edge, overlapping the road by two
                            // pixels.
                            if (!usedLeft) {
                                int drawRightBound = Math.min(Math.max(nearLeft, farLeft) + 2, drawRightLimit);
                                if (drawLeft < drawRightBound) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(drawLeft, farY, drawRightBound - drawLeft, Math.min(nearY, rowY + 1) - farY);
                                }
                            }

                            if (!usedRight) {
                                int drawLeftBound = Math.max(Math.min(nearLeft + nearWidth, farLeft + farWidth) - 2, drawLeft);
                                if (drawRightLimit > drawLeftBound) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(drawLeftBound, farY, drawRightLimit - drawLeftBound, Math.min(nearY, rowY + 1) - farY);
                                }
                            }

                            // 16.16 fixed-point steps per screen row
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            int rowX = (nearX << 16) + (rowY - nearY) * stepX;
                            int rowW = (nearW << 16) + (rowY - nearY) * stepW;
                            int lastRow;
                            if (leftClosed + rightClosed < imageScale) {
                                Image[] images = fontImages[trackIndex & 1];

                                while (rowY >= farY) {
                                    int lineWidth = rowW >> 16;
                                    // Row images come in 4-pixel width steps from 22: a 62-pixel
                                    // line uses image 10, and the 518 maximum uses image 124. The
                                    // image is centred on the line, and closed lanes are trimmed
                                    // by lane widths from collisionMap.
                                    int imageIndex = lineWidth - 22 >> 2;
                                    int width = images[imageIndex].getWidth();
                                    int lineX = (rowX >> 16) - (width - lineWidth >> 1);
                                    int srcX = collisionMap[imageIndex] * leftClosed;
                                    int destX = lineX + srcX;
                                    int imgWidth = width - (srcX + collisionMap[imageIndex] * rightClosed);

                                    int overLeft;
                                    // Each row is clipped to the window recorded for this segment,
                                    // trimming the source x on the left and the width on the
                                    // right.
                                    if ((overLeft = destX - clipLeft[trackOffset]) < 0) {
                                        imgWidth += overLeft;
                                        srcX -= overLeft;
                                        destX = clipLeft[trackOffset];
                                    }

                                    int overRight;
                                    if ((overRight = clipLeft[trackOffset] + clipRight[trackOffset] - (destX + imgWidth)) < 0) {
                                        imgWidth += overRight;
                                    }

                                    if (imgWidth > 0) {
                                        // A one-pixel-tall slice drawn with anchor 20, which is
                                        // TOP | LEFT in MIDP.
                                        graphics.drawRegion(images[imageIndex], srcX, 0, imgWidth, 1, 0, destX, rowY, 20);
                                    }

                                    rowY--;
                                    rowX -= stepX;
                                    rowW -= stepW;
                                }

                                lastRow = rowY + 1;
                            } else {
                                lastRow = farY;
                            }
                            // The next segment only paints above the last row drawn here; with
                            // every lane closed no rows are drawn and the top stops at the far
                            // row.
                            horizonBottom = lastRow;
                        }
                    }
                }

                if (++trackIndex >= frameTotal) {
                    trackIndex = 0;
                }

                if ((cell & 0x20) != 0) {
                    markingRun = false;
                }
            } else if (++trackIndex >= frameTotal) {
                trackIndex = 0;
            }
        }

        // The window left after all segments is stored at index 10.
        clipLeft[10] = drawLeft;
        clipRight[10] = drawRight;
    }

    private static void updateRace(int deltaMs) throws Exception {
        // longCurve is set only when the current segment curves and each of the next eight
        // segments curves the same way (product above zero), so the loop finishes with j equal to
        // 9.
        longCurve = false;
        int n = frameDelays[player.segment];
        if (n != 0) {
            int j = 1;
            while (j <= 8) {
                int k = frameDelays[((player.segment + j) % frameTotal)];
                if (n * k <= 0) break;
                j++;
            }
            if (j == 9) {
                longCurve = true;
            }
        }

        // The player moves first; traffic, rival and AI actors update only outside modes 2 and 3,
        // then the view actor and every actor in actorArray.
        player.updateControl(deltaMs);
        player.move(deltaMs);

        if (!(gameMode == 2 || gameMode == 3)) {
            ballSprite.updateTraffic(deltaMs);
            ballSprite.move(deltaMs);
        }

        if (!(gameMode == 2 || gameMode == 3)) {
            alarmTrack.updateRival(deltaMs);
            alarmTrack.move(deltaMs);
        }

        if (!(gameMode == 2 || gameMode == 3)) {
            bossActor.updateAi(deltaMs);
            bossActor.move(deltaMs);
        }

        ballObject.updateView(deltaMs);

        for (int i = 0; i < actorArray.length; i++) {
            actorArray[i].update(deltaMs);
        }

        player.applyBounds();

        // Collisions are tested only for nearby actors and only while the player has not crashed;
        // the player is bounded first so the tests use its clamped position.
        if (!player.crashed) {
            for (int i = 0; i < actorArray.length; i++) {
                if (actorArray[i].nearby) {
                    actorArray[i].checkCollision();
                }
            }
            if (!(gameMode == 2 || gameMode == 3) && alarmTrack.nearby) {
                alarmTrack.applyBounds();
                alarmTrack.checkCollision();
            }
            if (!(gameMode == 2 || gameMode == 3) && ballSprite.nearby) {
                ballSprite.checkCollision();
            }
        }

        if (!(gameMode == 2 || gameMode == 3)) {
            effectSprite.updateEffect(deltaMs);
        }

        if (!(gameMode == 2 || gameMode == 3) && !player.crashed && bossActor.nearby) {
            bossActor.applyBounds();
            bossActor.checkCollision();
        }

        if (!finished) {
            if (gameMode == 5) {
                if (!alarmTrack.nearby) {
                    actorLimit = alarmTrack.progress() > 0 ? 1 : 0;
                } else {
                    actorLimit = 0;
                    if (alarmTrack.distanceTo(player) > -100) {
                        actorLimit++;
                    }
                }
            } else if (gameMode == 2) {
                if (actorLimit > 0) {
                    // Mode 2 counts the displayed value down: with actorLimit 3 it compares
                    // against rankThresholds[0] and with 1 against rankThresholds[2], and it does
                    // not go below 0.
                    if (eventCount >= rankThresholds[3 - actorLimit]) {
                        actorLimit--;
                        if (hudSpeed != actorLimit) {
                            fullRedraw = true;
                        }
                        if (actorLimit < 0) {
                            actorLimit = 0;
                        }
                    }
                }
            } else if (gameMode == 3) {
                // Mode 3 adds bonusScore times 1000 to the event count in long arithmetic; at or
                // above rankThresholds[2] the value is 3, otherwise it is the first index whose
                // threshold is not exceeded.
                if (eventCount + (bonusScore * 1000) >= rankThresholds[2]) {
                    actorLimit = 3;
                } else {
                    for (int rank = 0; rank < 3; rank++) {
                        int threshold = rankThresholds[0 + rank];
                        if (eventCount + (bonusScore * 1000) <= threshold) {
                            actorLimit = rank;
                            break;
                        }
                    }
                }
                if (hudSpeed != actorLimit) {
                    fullRedraw = true;
                }
            } else {
                // Other modes start from the rival's rank and add one when the rival is nearby and
                // distanceTo returns more than -100.
                actorLimit = alarmTrack.rank;
                if (alarmTrack.nearby) {
                    if (alarmTrack.distanceTo(player) > -100) {
                        actorLimit++;
                    }
                }
            }
        }

        // hudSpeed caches the displayed value; a change sets bit 4 of dirtyFlags2, except in modes
        // 1, 2 and 3.
        if (hudSpeed != actorLimit) {
            if (!(gameMode == 1 || gameMode == 3 || gameMode == 2)) {
                dirtyFlags2 |= 1 << 4;
            }
            hudSpeed = actorLimit;
        }

        horizonY = 130 + (cameraHeight >> 1);
        cameraBias = 0;
        int j = 5;
        // Easing factor deltaMs * 5 out of 4096: a 16 ms frame moves offsetY 80/4096 of the way,
        // and frames of about 820 ms or more jump fully to the player's height.
        j = Math.min(Math.max(deltaMs * j, 0), 4096);
        offsetY += j * (player.height - offsetY) >> 12;
        beat = player.segment;
        // The camera sits 640 + cameraZ behind the player along the track. A negative result puts
        // it in the previous segment, so the 1024 segment length is added back and beat steps back
        // with wrap.
        cameraLateral = player.offset - (640 + cameraZ);

        if (cameraLateral < 0) {
            cameraLateral += 1024;
            beat--;
            if (beat < 0) {
                beat += frameTotal;
            }

            cameraAngle = -(frameDelays[player.segment] * player.offset) >> 10;
            anchorY = player.lateral;
            anchorY -= (Resources.sinTable[512 - cameraAngle & 2047] << 10) >> 12;
            anchorY -= (Resources.sinTable[512 - (cameraAngle + frameDelays[player.segment]) & 2047] * player.offset) >> 12;
        } else {
            cameraAngle = (frameDelays[player.segment] * (1024 - player.offset)) >> 10;
            anchorY = player.lateral;
            anchorY -= (Resources.sinTable[512 - cameraAngle & 2047] * player.offset) >> 12;
        }

        if (!bannerShown) {
            anchorY += cameraBias;
        }

        int cameraHeadingSpeed = 3;
        // The heading eases toward the camera segment's pitch at rate 3, clamped the same way as
        // offsetY.
        cameraHeadingSpeed = Math.min(Math.max(deltaMs * cameraHeadingSpeed, 0), 4096);
        cameraHeading += cameraHeadingSpeed * (frameOrder[beat] - cameraHeading) >> 12;
        int j1 = mapBaseX + ((frameDelays[player.segment] * player.offset) >> 10);
        // Scroll positions: the angle shifted by 7 and divided by originX or originY is wrapped to
        // 2048 steps, then mapped to 0..239 pixels by 240 * x >> 11.
        minimapX = 240 * ((j1 << 7) / originX & 2047) >> 11;
        groundOffset = 240 * ((j1 << 7) / originY & 2047) >> 11;

        int j2 = mapBaseY + ((frameOrder[player.segment] * player.offset) >> 10);
        int sinX = ((Resources.sinTable[512 - cameraHeading & 2047] << 13) / originX) >> 12;
        sinX += cameraHeight;

        int cosY = ((Resources.sinTable[512 - cameraHeading & 2047] << 13) / originY) >> 12;
        cosY += cameraHeight;

        rowStartA = panelX + ((j2 << 2) / originX) + sinX;
        groundY = panelY + ((j2 << 2) / originY) + cosY;

        updateShake(deltaMs);
        updateTimers(deltaMs);

        if (gameMode == 5) {
            // Mode 5 prepares the next track only on the frame where the player's state changes to
            // 2, and raises event 15 on every 50th segment while the rival is not nearby and has
            // progress.
            if (player.state == 2 && player.state != player.prevState) {
                prepareNextTrack();
            }
            if (!alarmTrack.nearby) {
                if (alarmTrack.progress() > 0 && player.segment % 50 == 0) {
                    triggerEvent(15);
                }
            }
        }
    }
}
