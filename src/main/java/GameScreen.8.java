/*
 * Renders one frame of a pseudo-3D track view on a 240-pixel-wide canvas, with the play area
 * between screen rows 54 and 229. drawRoadFrame calls projectTrack and drawRoad first, then paints
 * the background bands and two horizontally wrapping images. It then files each visible actor into
 * per-lane lists through registerObject, and calls drawTrack to paint scenery and actors lane by
 * lane from far to near. Every helper shares the static fields, so registerObject must fill edgeX,
 * edgeY, effectSprites and drawQueue before drawTrack reads them. Points are projected as 120 + (x
 * * laneTimers[lane] >> 12) horizontally and horizonY - (h * laneTimers[lane] >> 12) vertically.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Ascending table of 31 values. It rises in steps of 20000 from 20000 to 300000, then in steps
     * of 50000 up to 1000000, and starts with 0 and 8000.
     */
    static final int[] scoreThresholds = {
        0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
        240000, 260000, 280000, 300000, 350000, 400000, 450000,
        500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000
    };

    static Graphics graphics;
    static byte[] dataBuffer;
    static int dataOffset;
    static long elapsed;
    public static boolean debugMode;
    static int gameState;
    static int gameMode;
    static int cameraZ;
    static int cameraLateral;
    /** Horizon Y. */
    static int horizonY;
    /** Background top line sprite. */
    static Image logoImage;
    /** Background bottom line sprite. */
    static Image groundImage;
    /** Background top X offset. */
    static int minimapX;
    /** Background top line Y. */
    static int rowStartA;
    /** Background bottom X offset. */
    static int groundOffset;
    /** Background bottom line Y. */
    static int groundY;
    static int cameraHeight;
    /** Background color. */
    static int colorTop;
    /** Background color. */
    static int colorMiddle;
    /** Background color. */
    static int colorLight;
    /**
     * Colour that distant geometry is passed to blendColor with, together with the per-lane fog
     * amount.
     */
    static int colorDark;
    /**
     * Distance at which fog starts. At distance 10240 the fog amount reaches 256.
     */
    static int fadeStart;
    static int difficulty;
    static int colorHealth;
    static int colorBack;
    static int bgColor;

    static int frameTotal;
    static byte[] compressed;
    static short[][][] animFrames2;
    static int[] heightTable;
    static byte[] hotspotKinds;
    static short[] hotspotIds;
    static short[] cellFlags;
    static byte[] cellAttributes;
    static int[] laneCounts;
    static int[] laneStarts;
    static int[] laneEnds;
    static int[] laneWidths;
    static int[] laneTimers;
    /**
     * Per-lane clip values, used as clipRect(clipLeft[lane], 54, clipRight[lane], clipBottom[lane]
     * - 54), so clipRight acts as a width. Slot 10 clips the background.
     */
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipRight;
    /**
     * edgeX[lane] counts the actors in effectSprites[lane], and edgeY[lane] counts those in
     * drawQueue[lane]. registerObject increments both and drawTrack reads both.
     */
    static short[] edgeX;
    /**
     * Per-lane actor lists kept in descending depth order, so drawTrack draws the deepest body
     * first.
     */
    static Actor[][] effectSprites;
    static short[] edgeY;
    static Actor[][] drawQueue;
    static int horizonBottom;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyState;

    static int spriteDepth;
    static int fadeInTime;
    static int fadeOutTime;
    static int highlightDepth;
    static int[] bonusTable;
    static short[] bonusMeta;
    static short[] bonusData;
    static int colorPanel;
    static int colorPanelEdge;
    static int colorButton;
    static int colorButtonEdge;
    static int colorCursor;
    static int spawnZ;
    static int spawnY;
    static int spawnX;

    static Actor player;
    static Actor ballSprite;
    static Actor bossActor;
    static Actor ballObject;
    static Actor alarmTrack;
    static Actor effectSprite;

    static Actor[] actorArray;

    static boolean bossAlive;

    static int[][] randomTable;
    static int curveStep;
    static int animFrame2;
    static int cameraX2;
    static int cameraY;

    /** Flat xyz triples. */
    static int[] carModelVerts;
    /** Vertex indices per animation frame. */
    static int[][] carModelFrames;

    private static void drawTrack() throws Exception
    {
        int leftX = 0;
        int rightX = 0;
        int topY = 0;
        int hasPrev = 0;
        // Horizontal shift applied to the far end of the overlay lines drawn by drawRoadFrame,
        // taken as a tenth of the offset between lane 3 and lane 0.
        curveStep = (laneStarts[3] - laneStarts[0]) / 10;

        // Lanes are drawn from the farthest to the nearest.
        for (int lane = 9; lane >= 0; lane--)
        {
            // clipRect intersects with the current clip, so the clip is reset first. Without this,
            // each lane would inherit the narrower clip of the lane drawn before it.
            setFullClip();
            graphics.clipRect(clipLeft[lane], 54, clipRight[lane], clipBottom[lane] - 54);
            int count = laneCounts[lane];
            int start = laneStarts[lane];
            int end = laneEnds[lane];
            int width = laneWidths[lane];
            int timer = laneTimers[lane];
            // Fog amount grows with the distance beyond fadeStart.
            int fog = end > fadeStart ? (end - fadeStart << 8) / (10240 - fadeStart) : 0;
            // Only a cell index of 0 that is more than 500 units away draws the board: two rows of
            // eight squares between two posts.
            if (count == 0 && end > 500)
            {
                // Checkered board on two posts.
                int farW = width + 800;
                int nearW = width + 500;
                int xLeft;
                int xRight = (xLeft = enemyX[lane]) + enemyState[lane];
                // The board's top and bottom edges sit 800 and 500 units above the lane's width
                // offset, projected with the lane's scale.
                int yFar = horizonY - (farW * timer >> 12);
                int yNear = horizonY - (nearW * timer >> 12);
                for (int row = 0; row < 2; row++)
                {
                    // Row 0 starts with a black square and row 1 with a white one, and toggle
                    // flips after each column, giving a checker pattern.
                    int toggle = row & 1;
                    for (int col = 0; col < 8; col++)
                    {
                        Graphics graphics;
                        int shade;
                        if (toggle == 0)
                        {
                            graphics = GameScreen.graphics;
                            shade = 0;
                        }
                        else
                        {
                            graphics = GameScreen.graphics;
                            shade = 0x00FFFFFF;
                        }
                        graphics.setColor(shade);
                        // Each square is one pixel wider and taller than an eighth or a half of
                        // the board. This covers the gaps left by the truncating shifts.
                        fillClippedRect(((xRight - xLeft) * col >> 3) + xLeft, ((yNear - yFar) * row >> 1) + yFar, (xRight - xLeft >> 3) + 1, (yNear - yFar >> 1) + 1);
                        toggle = toggle + 1 & 1;
                    }
                }
                graphics.setColor(0);
                // The posts run from the board's top edge down to the lane's enemyY value.
                graphics.drawLine(xLeft, yFar, xLeft, enemyY[lane]);
                graphics.drawLine(xRight, yFar, xRight, enemyY[lane]);
            }

            // The ball overlay is drawn inside lane 2's clip, after any board and before the side
            // segments.
            if (ballObject.visible && lane == 2)
                ballObject.drawOverlay();
            byte attr;
            // A cell whose attribute byte has both top bits set (0xC0) draws a side segment.
            // Segments in consecutive lanes are joined using the edges remembered in leftX, rightX
            // and topY.
            if ((attr = cellAttributes[count]) != 0 && (attr & 0xC0) == 192)
            {
                int segLeft;
                int segRight;
                int segBottom;
                // Lane 0 spans the whole 240-pixel width at the top of the play area. Other lanes
                // use their projected edge span.
                if (lane == 0)
                {
                    segLeft = 0 - cameraX2;
                    segRight = 240 - cameraX2;
                    segBottom = 54;
                }
                else
                {
                    segRight = (segLeft = enemyX[lane]) + enemyState[lane];
                    segBottom = horizonY - ((width + spawnX) * timer >> 12);
                }
                int baseBottom = segBottom;
                // Joining needs a segment from an earlier lane. The fill runs vertically between
                // this lane's bottom and the remembered one. Triangles close the left and right
                // sides, and they read enemyY[lane + 1], so that array needs an eleventh entry.
                if (hasPrev != 0)
                {
                    int edgeColorA;
                    int edgeColorB;
                    // Even and odd cell indices alternate between the panel and the button colour
                    // pairs.
                    if ((count & 1) == 0)
                    {
                        edgeColorA = colorPanel;
                        edgeColorB = colorPanelEdge;
                    }
                    else
                    {
                        edgeColorA = colorButton;
                        edgeColorB = colorButtonEdge;
                    }
                    int fillB = edgeColorB;
                    if (fog > 0)
                    {
                        edgeColorA = blendColor(colorDark, edgeColorA, fog);
                        fillB = blendColor(colorDark, fillB, fog);
                    }

                    int nextY = enemyY[lane + 1];
                    graphics.setColor(fillB);
                    fillClippedRect(segLeft, baseBottom, segRight - segLeft, topY - baseBottom);
                    graphics.setColor(edgeColorA);
                    int prevY = enemyY[lane];
                    fillTriangleAt(segLeft, baseBottom, segLeft, prevY, leftX, topY);
                    fillTriangleAt(leftX, topY, segLeft, prevY, leftX, nextY);
                    fillTriangleAt(segRight, baseBottom, segRight, prevY, rightX, topY);
                    fillTriangleAt(rightX, topY, segRight, prevY, rightX, nextY);
                }

                // This lane's edges become the anchors for the next, nearer lane.
                leftX = segLeft;
                rightX = segRight;
                topY = baseBottom;
                hasPrev = 1;
                // Attribute bit 16 adds a cap: two side blocks capW wide plus a top slab. For
                // example, a span of 100 with spawnZ 256 gives capW 25. capTop divides by spawnX,
                // so that field must not be zero.
                if ((attr & 16) != 0)
                {
                    int capW = (segRight - segLeft) * spawnZ >> 10;
                    int capBase = enemyY[lane];
                    int capTop = baseBottom - (capBase - baseBottom) * spawnY / spawnX;
                    int capColor = colorCursor;
                    if (fog > 0)
                    {
                        capColor = blendColor(colorDark, capColor, fog);
                    }
                    graphics.setColor(capColor);
                    fillClippedRect(segLeft - capW, capTop, capW, capBase - capTop);
                    fillClippedRect(segRight, capTop, capW, capBase - capTop);
                    fillClippedRect(segLeft, capTop, segRight - segLeft, baseBottom - capTop);
                    // The cap ends the chain, so the next segment starts fresh instead of joining
                    // to this one.
                    hasPrev = 0;
                }
            }

            short flags;
            // The top nibble of a cell's flags selects what it draws: 0x3000 a command list,
            // 0x2000 a box, 0x1000 a sprite. Bit 0x800 mirrors it, and the low 11 bits are the
            // index. Only cells more than 500 units away are drawn.
            if ((flags = cellFlags[count]) != 0 && end > 500)
            {
                if ((flags & 0xF000) == 12288 && lane != 0 && lane < 15)
                {
                    int flip = (flags & 0x800) != 0 ? 1 : 0;
                    int index = flags & 0x7FF;
                    int color = 0;
                    // compressed[index] holds the number of commands in animFrames2[index]. Each
                    // command's first value selects its type: 0 sets a colour, 1 a rectangle, 2 a
                    // triangle, 3 a line.
                    for (int k = 0; k < compressed[index]; k++)
                    {
                        short[] cmd;
                        if ((cmd = animFrames2[index][k])[0] == 0)
                        {
                            // A colour command packs its three values as value1 << 16, value2 << 8
                            // and value3, then fogs the result.
                            color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                            if (fog != 0)
                            {
                                color = blendColor(colorDark, color, fog);
                            }
                        }
                        else
                        {
                            int yTopC;
                            int sx2;
                            int sy2;
                            int sx1;
                            int sy1;
                            if (cmd[0] == 1)
                            {
                                int xa;
                                int xb;
                                if (flip != 0)
                                {
                                    // A rectangle has x offset cmd[1], width cmd[3], height offset
                                    // cmd[2] and height cmd[4]. Mirroring negates the x offset and
                                    // extends the rectangle leftward. For example, x = 100 with
                                    // timer 2048 projects to 120 + 50 = 170.
                                    xb = (xa = -cmd[1] + start) - cmd[3];
                                }
                                else
                                {
                                    xa = (xb = cmd[1] + start) + cmd[3];
                                }

                                int yBotC = (yTopC = cmd[2] + width) + cmd[4];
                                sx1 = 120 + (xb * timer >> 12);
                                sx2 = 120 + (xa * timer >> 12);
                                sy1 = horizonY - (yBotC * timer >> 12);
                                sy2 = horizonY - (yTopC * timer >> 12);
                                graphics.setColor(color);
                                fillClippedRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
                            }
                            else if (cmd[0] == 2)
                            {
                                // Each vertex's height word carries a lane offset in its top bits
                                // (value >> 14) and a height in its low 13 bits. For example,
                                // 0x4064 means one lane further on, at height 100. A shape can
                                // therefore reach into later lanes.
                                int la = lane + (cmd[2] >> 14);
                                int lb = lane + (cmd[4] >> 14);
                                int lc = lane + (cmd[6] >> 14);
                                // The triangle is skipped if any vertex falls outside the 10 lanes
                                // or in a lane whose scale is zero.
                                if (la < 10 && lb < 10 && lc < 10)
                                {
                                    int ta = laneTimers[la];
                                    int tb = laneTimers[lb];
                                    int tc = laneTimers[lc];
                                    if (ta != 0 && tb != 0 && tc != 0)
                                    {
                                        int wa = (cmd[2] & 0x1FFF) + laneWidths[la];
                                        int wb = (cmd[4] & 0x1FFF) + laneWidths[lb];
                                        int wc = (cmd[6] & 0x1FFF) + laneWidths[lc];
                                        int xA;
                                        int xB;
                                        int xC;
                                        if (flip != 0)
                                        {
                                            xA = -cmd[1] + laneStarts[la];
                                            xB = -cmd[3] + laneStarts[lb];
                                            xC = -cmd[5];
                                        }
                                        else
                                        {
                                            xA = cmd[1] + laneStarts[la];
                                            xB = cmd[3] + laneStarts[lb];
                                            xC = cmd[5];
                                        }

                                        int xCc = xC + laneStarts[lc];
                                        sx1 = 120 + (xA * ta >> 12);
                                        sx2 = 120 + (xB * tb >> 12);
                                        int sx3 = 120 + (xCc * tc >> 12);
                                        sy1 = horizonY - (wa * ta >> 12);
                                        sy2 = horizonY - (wb * tb >> 12);
                                        int sy3 = horizonY - (wc * tc >> 12);
                                        graphics.setColor(color);
                                        fillTriangleAt(sx1, sy1, sx2, sy2, sx3, sy3);
                                    }
                                }
                            }
                            else if (cmd[0] == 3)
                            {
                                int la = lane + (cmd[2] >> 14);
                                int lb = lane + (cmd[4] >> 14);
                                // Lines use the same vertex encoding, with two vertices. Here the
                                // lane index may reach 10.
                                if (la <= 10 && lb <= 10)
                                {
                                    int ta = laneTimers[la];
                                    int tb = laneTimers[lb];
                                    if (ta != 0 && tb != 0)
                                    {
                                        int wa = (cmd[2] & 0x1FFF) + laneWidths[la];
                                        int wb = (cmd[4] & 0x1FFF) + laneWidths[lb];
                                        int xA;
                                        int xB;
                                        if (flip != 0)
                                        {
                                            xA = -cmd[1] + laneStarts[la];
                                            xB = -cmd[3];
                                        }
                                        else
                                        {
                                            xA = cmd[1] + laneStarts[la];
                                            xB = cmd[3];
                                        }

                                        int xBb = xB + laneStarts[lb];
                                        int lx1 = 120 + (xA * ta >> 12);
                                        int lx2 = 120 + (xBb * tb >> 12);
                                        int ly1 = horizonY - (wa * ta >> 12);
                                        int ly2 = horizonY - (wb * tb >> 12);
                                        graphics.setColor(color);
                                        graphics.drawLine(lx1, ly1, lx2, ly2);
                                    }
                                }
                            }
                        }
                    }
                }

                if ((flags & 0xF000) == 8192)
                {
                    // Boxes read lane + 1 for their far face, so they are not drawn in lane 9. The
                    // continue moves straight to the next lane, which also skips any sprite and
                    // the actor lists for that lane.
                    if (lane >= 9)
                    {
                        continue;
                    }
                    int flip = (flags & 0x800) != 0 ? 1 : 0;
                    int index = flags & 0x7FF;
                    // The box spans offA to offA + extent across the lane. Mirroring moves it to
                    // the other side. For example, offA 200 and extent 50 become -250 to -200.
                    int offA = difficulty + spriteDepth;
                    short extent = bonusMeta[index];
                    if (flip != 0)
                    {
                        offA = -offA - extent;
                    }

                    int offB = offA + extent;
                    // ax and bx give the front face's x range. ay and by give its top and bottom
                    // in this lane. cx and cy hold the same two heights, in y, projected with the
                    // next lane's scale.
                    int ax = 120 + ((start + offA) * timer >> 12);
                    int bx = 120 + ((start + offB) * timer >> 12);
                    int ay = horizonY - ((width + bonusData[index]) * timer >> 12);
                    int by = horizonY - (width * timer >> 12);
                    int nextTimer = laneTimers[lane + 1];
                    int nextWidth = laneWidths[lane + 1];
                    int cx = horizonY - ((nextWidth + bonusData[index]) * nextTimer >> 12);
                    int cy = horizonY - (nextWidth * nextTimer >> 12);
                    int tint = blendColor(bonusTable[index], 0, fadeInTime);
                    if (fog != 0)
                    {
                        tint = blendColor(colorDark, tint, fog);
                    }

                    graphics.setColor(tint);
                    fillClippedRect(ax, ay, bx - ax, by - ay);
                    int dxA = 120 + ((laneStarts[lane + 1] + offB) * nextTimer >> 12);
                    int dxB = 120 + ((laneStarts[lane + 1] + offA) * nextTimer >> 12);
                    int p1x;
                    int p1y;
                    int p2x;
                    int p2y;
                    int p3x;
                    int p3y;
                    // If the far right corner lies right of the front face, the right side is
                    // visible and drawn in a lighter shade. Otherwise the left side is drawn,
                    // blended toward 0 by fadeOutTime.
                    if (dxA > bx)
                    {
                        int shade2 = blendColor(bonusTable[index], 0x00FFFFFF, highlightDepth);
                        if (fog != 0)
                        {
                            shade2 = blendColor(colorDark, shade2, fog);
                        }
                        graphics.setColor(shade2);
                        fillTriangleAt(bx, ay, dxA, cx, bx, by);
                        p1x = dxA;
                        p1y = cx;
                        p2x = bx;
                        p2y = by;
                        p3x = dxA;
                        p3y = cy;
                    }
                    else
                    {
                        int shade2 = blendColor(bonusTable[index], 0, fadeOutTime);
                        if (fog != 0)
                        {
                            shade2 = blendColor(colorDark, shade2, fog);
                        }
                        graphics.setColor(shade2);
                        fillTriangleAt(dxB, cx, ax, ay, dxB, cy);
                        p1x = ax;
                        p1y = ay;
                        p2x = dxB;
                        p2y = cy;
                        p3x = ax;
                        p3y = by;
                    }

                    // This second triangle, together with the one drawn in the chosen branch,
                    // fills the side face as a quadrilateral.
                    fillTriangleAt(p1x, p1y, p2x, p2y, p3x, p3y);
                }

                if ((flags & 0xF000) == 4096)
                {
                    int flip = (flags & 0x800) != 0 ? 1 : 0;
                    int index = flags & 0x7FF;
                    short offX = hotspotIds[index];
                    int kind = hotspotKinds[index] & 0xFF;
                    int hx = offX + start;
                    int hy = heightTable[kind] + width;
                    // Sprite scale is ((640 + cameraZ) << 12) / end, capped at 4096. For example,
                    // cameraZ 0 and end 1280 gives 2048, half size. end is above 500 here, so the
                    // division is never by zero.
                    drawScaledSprite(10 + kind, Math.min(4096, (640 + cameraZ << 12) / end), 120 + (hx * timer >> 12), horizonY - (hy * timer >> 12), flip != 0 ? 1 : 0);
                }
            }

            if (lane <= 12)
            {
                // For each lane, every base in drawQueue is drawn before any body in
                // effectSprites. The bodies follow in descending depth order.
                Actor[] rowA = drawQueue[lane];
                short countA = edgeY[lane];
                for (int k = 0; k < countA; k++)
                {
                    rowA[k].drawBase();
                }
                Actor[] rowB = effectSprites[lane];
                short countB = edgeX[lane];
                for (int k = 0; k < countB; k++)
                {
                    rowB[k].drawBody();
                }
            }
        }

        // The full clip is restored so callers do not inherit the last lane's clip.
        setFullClip();
    }

    /**
     * Fills the band between rows yt and yb, left of an edge that runs from xa at the bottom to xb
     * at the top and is clipped at clipLeftX. It paints a fillColor rectangle out to max(ra, rb),
     * a triColor triangle along the edge, and a triColor rectangle from clipLeftX.
     */
    private static void fillLeftSlice(int xa, int xb, int ra, int rb, int yb, int yt, int clipLeftX, int fillColor, int triColor)
    {
        int xc = yb;
        int xStart;
        int yStart;
        int xEnd;
        if (xb > xa)
        {
            if (xa < clipLeftX)
            {
                // Clipping moves the edge's bottom point to the row where it crosses clipLeftX.
                // For example, an edge from (10,140) to (50,100) clipped at 20 gives 100 + 40 *
                // -30 / -40 + 1 = 131, one row below the true crossing at 130.
                xc = yt + (yb - yt) * (clipLeftX - xb) / (xa - xb) + 1;
                xa = clipLeftX;
            }

            xStart = xa;
            yStart = yt;
            xEnd = xb;
        }
        else
        {
            if (xb < clipLeftX)
            {
                xb = clipLeftX;
            }

            xStart = xb;
            yStart = yb;
            xEnd = xa;
        }

        int endClamp = xEnd;
        int maxX;
        // Nothing is drawn unless the right limit reaches past the clip line.
        if ((maxX = Math.max(ra, rb)) > clipLeftX)
        {
            if (maxX > endClamp)
            {
                graphics.setColor(fillColor);
                graphics.fillRect(xStart, yt, maxX - xStart, yb - yt);
            }

            graphics.setColor(triColor);
            if (endClamp > clipLeftX)
            {
                graphics.fillTriangle(xa, xc, xb, yt, xStart, yStart);
            }

            if (xStart > clipLeftX)
            {
                graphics.fillRect(clipLeftX, yt, xStart - clipLeftX, yb - yt);
            }
        }
    }

    /**
     * The same band fill as fillLeftSlice, mirrored for a clip on the right at clipRightX. It also
     * keeps the fill rectangle from starting left of minClamp.
     */
    private static void fillRightSlice(int xa, int xb, int ra, int rb, int yb, int yt, int minClamp, int clipRightX, int fillColor, int triColor)
    {
        int xc = yb;
        int xStart;
        int xEnd;
        int yStart;
        if (xb < xa)
        {
            if (xa > clipRightX)
            {
                // The crossing row is found as in fillLeftSlice, using clipRightX in place of
                // clipLeftX.
                xc = yt + (yb - yt) * (clipRightX - xb) / (xa - xb) + 1;
                xa = clipRightX;
            }

            xStart = xa;
            xEnd = xb;
            yStart = yt;
        }
        else
        {
            if (xb > clipRightX)
            {
                xb = clipRightX;
            }

            xStart = xb;
            xEnd = xa;
            yStart = yb;
        }

        int yEnd = yStart;
        int minX;
        // Nothing is drawn unless the left limit lies before the right clip line.
        if ((minX = Math.min(ra, rb)) < clipRightX)
        {
            if (minX < xEnd)
            {
                graphics.setColor(fillColor);
                if (minX < minClamp)
                {
                    minX = minClamp;
                }

                graphics.fillRect(minX, yt, xStart - minX, yb - yt);
            }

            graphics.setColor(triColor);
            if (xEnd < clipRightX)
            {
                graphics.fillTriangle(xa, xc, xb, yt, xStart, yEnd);
            }

            if (xStart < clipRightX)
            {
                graphics.fillRect(xStart, yt, clipRightX - xStart, yb - yt);
            }
        }
    }

    private static void drawRoadFrame() throws Exception
    {
        projectTrack();
        setFullClip();
        drawRoad();
        setFullClip();
        int logoH = groundImage.getHeight();
        int groundEnd;
        // The lower image is cut so it never extends past horizonBottom.
        if ((groundEnd = groundY + logoH) > horizonBottom)
        {
            logoH = horizonBottom - groundY;
            groundEnd = horizonBottom;
        }

        // updateEffects runs before the background, actor registration and lane drawing.
        updateEffects(true);
        // Clip slot 10 holds the background area. The background is painted only if that area has
        // a positive width.
        if (clipRight[10] > 0)
        {
            setFullClip();
            Graphics g2;
            int fx;
            int fy;
            int fw;
            int fh2;
            // A positive cameraY fills the rows above the play area with colorTop. A negative
            // cameraY fills the rows below row 229 with bgColor.
            if (cameraY > 0)
            {
                graphics.setColor(colorTop);
                g2 = graphics;
                fx = 0 - cameraX2;
                fy = 54 - cameraY;
                fw = 240;
                fh2 = cameraY;
                g2.fillRect(fx, fy, fw, fh2);
            }
            else if (cameraY < 0)
            {
                graphics.setColor(bgColor);
                g2 = graphics;
                fx = 0 - cameraX2;
                fy = 229;
                fw = 240;
                fh2 = -cameraY;
                g2.fillRect(fx, fy, fw, fh2);
            }
            graphics.clipRect(clipLeft[10], 54, clipRight[10], 175);
            int rowH = logoImage.getHeight();
            int rowEnd;
            if ((rowEnd = rowStartA + rowH) > horizonBottom)
            {
                rowH = horizonBottom - rowStartA;
                rowEnd = horizonBottom;
            }

            if (rowStartA > 54)
            {
                graphics.setColor(colorTop);
                graphics.fillRect(0 - cameraX2, 54, 240, Math.min(rowStartA, horizonBottom) - 54);
            }

            // If the top image would run into the lower image's area, rowH is shortened so the top
            // image ends at groundEnd. Otherwise the gap between the two is filled with
            // colorMiddle.
            if (rowEnd < groundEnd)
            {
                graphics.setColor(colorMiddle);
                fillClippedRect(0 - cameraX2, rowEnd, 240, groundEnd - rowEnd);
            }
            else
            {
                rowH = groundEnd - rowStartA;
            }

            if (rowH > 0)
            {
                // The image is split at column 240 - minimapX so that it wraps. For example, with
                // minimapX 40, columns 0..199 are drawn at x 40 and columns 200..239 at x 0.
                graphics.drawRegion(logoImage, 0, 0, 240 - minimapX, rowH, 0, minimapX - cameraX2, rowStartA, 0);
                graphics.drawRegion(logoImage, 240 - minimapX, 0, minimapX, rowH, 0, -cameraX2, rowStartA, 0);
            }

            if (logoH > 0)
            {
                // The lower image wraps the same way, using groundOffset.
                graphics.drawRegion(groundImage, 0, 0, 240 - groundOffset, logoH, 0, groundOffset - cameraX2, groundY, 0);
                graphics.drawRegion(groundImage, 240 - groundOffset, 0, groundOffset, logoH, 0, -cameraX2, groundY, 0);
            }

            if (groundEnd < horizonBottom)
            {
                graphics.setColor(colorLight);
                graphics.fillRect(0 - cameraX2, groundEnd, 240, horizonBottom - groundEnd);
            }
        }

        // Actors from actorArray are filed only while bossAlive is false. The next four actors are
        // skipped in game modes 2 and 3, and the player is always filed. Each is ignored if not
        // visible.
        if (!bossAlive)
        {
            for (int k = 0; k < actorArray.length; k++)
            {
                registerObject(actorArray[k]);
            }
        }

        if (gameMode != 2 && gameMode != 3)
        {
            registerObject(effectSprite);
        }

        if (gameMode != 2 && gameMode != 3)
        {
            registerObject(ballSprite);
        }

        if (gameMode != 2 && gameMode != 3)
        {
            registerObject(alarmTrack);
        }

        if (gameMode != 2 && gameMode != 3)
        {
            registerObject(bossActor);
        }

        registerObject(player);
        // drawTrack must run after every registerObject call, because it draws the lists those
        // calls build.
        drawTrack();
        drawEffects(graphics, true);
        // The overlay appears only while bossAlive is false and the player's level is above 1.
        if (!bossAlive && player.level > 1)
        {
            setFullClip();
            clipRect(1, 55, 238, 173);
            for (int k = 0; k < 5; k++)
            {
                // The first randomTable value is an angle on a 2048-step circle. The index 512 - a
                // reads the table a quarter turn away from a.
                int cosV = Resources.sinTable[512 - randomTable[k][0] & 0x7FF] << 4;
                int sinV = Resources.sinTable[randomTable[k][0] & 0x7FF] << 4;
                // Each line runs from radius 20 around (120, 140 + cameraHeight) out to radius
                // stepN. Its far end is shifted by curveStep.
                int stepN = (60 - cameraHeight + randomTable[k][1]) / 10;
                Graphics g3;
                int lineColor;
                // Angles from 624 to 1416 are drawn in colorHealth, all others in colorBack.
                if (randomTable[k][0] >= 624 && randomTable[k][0] <= 1416)
                {
                    g3 = graphics;
                    lineColor = colorHealth;
                }
                else
                {
                    g3 = graphics;
                    lineColor = colorBack;
                }
                g3.setColor(lineColor);
                graphics.drawLine(120 + (cosV * 20 >> 12), 140 + cameraHeight + (sinV * 20 >> 12), 120 + curveStep + (cosV * stepN >> 12), 140 + cameraHeight + (sinV * stepN >> 12));
            }
            // From level 3, a line is drawn for each vertex of one of eight model frames. The
            // frame advances once every two steps of animFrame2.
            if (player.level > 2)
            {
                int frameIdx = animFrame2 >> 1 & 7;
                int[] frame = carModelFrames[frameIdx];
                for (int k = 0; k < frame.length; k++)
                {
                    int vi = frame[k] * 3;
                    int vx = carModelVerts[vi] + player.screenX - player.lean * 15;
                    int vy = carModelVerts[vi + 1] + player.screenY;
                    int vz = 229 - carModelVerts[vi + 2];
                    // The far end's x is moved away from column 120 by the ratio (125 - vz) / (125
                    // - vy). For example, vx 100, vy 115 and vz 135 give tx 140. When vy is 125
                    // the point is used unchanged, which avoids dividing by zero.
                    int tx = vy == 125 ? vx : 120 - ((120 - vx << 12) / (125 - vy) * (125 - vz) >> 12);
                    graphics.setColor(0x00DECAA5);
                    graphics.drawLine(vx, vy, tx, vz);
                }
            }
        }
    }

    /**
     * Files a visible actor into its lane's depth-sorted body list and, for types 0 and 4, its
     * base list, so that drawTrack can draw it among that lane's scenery.
     */
    private static void registerObject(Actor obj)
    {
        if (!obj.visible)
        {
            return;
        }
        int lane;
        // Lanes are counted from laneCounts[0] and wrap around frameTotal. For example, with
        // frameTotal 200 and laneCounts[0] 195, segment 3 gives -192 + 200 = lane 8.
        if ((lane = obj.segment - laneCounts[0]) < 0)
        {
            lane += frameTotal;
        }

        // Lanes 0 to 8 are accepted. Lane 9 is accepted only for actors with depth below
        // cameraLateral. The actor's project call must also succeed.
        if ((lane < 9 || lane == 9 && obj.depth < cameraLateral) && obj.project(lane))
        {
            // Keep the lane's list sorted by descending depth.
            short size = edgeX[lane];
            Actor[] list = effectSprites[lane];
            int pos = 0;
            // A full list drops the new body. The scan places the actor after existing entries of
            // equal depth, so equal depths stay in registration order.
            if (size < list.length)
            {
                while (pos < size && list[pos].depth >= obj.depth)
                {
                    pos++;
                }

                for (int k = size; k > pos; k--)
                {
                    list[k] = list[k - 1];
                }

                list[pos] = obj;
                edgeX[lane]++;
            }

            // Types 0 and 4 are also appended to the lane's base list in registration order, even
            // if the body list was full.
            if (obj.type == 0 || obj.type == 4)
            {
                drawQueue[lane][edgeY[lane]] = obj;
                edgeY[lane]++;
            }
        }
    }
}
