/*
 * Runs the per-frame work of a pseudo-3D road racer. updateFrame moves the player and the other
 * actors, works out the place or medal for the current game mode, and then derives the camera from
 * the player's segment and position within it. computeRoadSegments uses that camera state to
 * project up to eleven road edges into shared static arrays. drawRoad must run after it: it reads
 * those arrays from nearest to farthest and narrows a clip window as it goes, so nearer walls and
 * road hide farther ones. drawSpeedometer, drawDialog and drawLogo paint HUD pieces through the
 * shared graphics field on a 240 by 380 screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * An ascending table of 31 values that starts at zero.
   */
  static final int[] SCORE_THRESHOLDS = {
      0x0, 0x1f40, 0x4e20, 0x9c40, 0xea60, 0x13880, 0x186a0, 0x1d4c0,
      0x222e0, 0x27100, 0x2bf20, 0x30d40, 0x35b60, 0x3a980, 0x3f7a0,
      0x445c0, 0x493e0, 0x55730, 0x61a80, 0x6ddd0, 0x7a120, 0x86470,
      0x927c0, 0x9eb10, 0xaae60, 0xb71b0, 0xc3500, 0xcf850, 0xdbba0,
      0xe7ef0, 0xf4240
  };

  /**
   * The first index is segment parity, which gives alternating stripes, and the second is a width
   * class; drawRoad copies one-pixel-tall rows from these images.
   */
  static Image[] frameImages[];
  static final int slotCount;

  static final int[] speedTable;

  static Graphics graphics;
  static boolean paused2;
  static int frameCounter2;
  static long startTime;
  static public boolean finished;
  static public String message;
  static boolean redrawPending;
  static Image carImage;
  static Image carImageFlipped;
  static int gameMode;
  /**
   * drawRoad's neighbour updateFrame compares elapsed time against entries 0 to 2 as medal limits,
   * where a lower index is a better medal.
   */
  static int[] rankValues;
  static boolean finished2;
  static boolean useMetric;
  static int dirtyFlags2;
  static int lastPlace;
  static int lightLevel;
  static int levelBase;
  static boolean bannerShown;
  static Sprite[] fonts;
  static Sprite dashboard;
  static int cameraY;
  static int cameraX;
  static int baseOffset;
  static int roadAngle;
  static int cameraAngle;
  /**
   * The segment the camera sits in; it can be one behind player.segment when the camera offset
   * reaches back past the start of the player's segment.
   */
  static int playerSegment;
  /**
   * The camera's position within playerSegment, kept between 0 and 0x3ff; computeRoadSegments
   * starts its depth from this value negated.
   */
  static int lateralOffset;
  static int cameraBase;
  static int bonusTimer2;
  static int cameraZ;
  static int baseX;
  static int baseY;
  static int horizonY;
  static int markerX;
  static int originX;
  static int nearTop;
  static int farScroll;
  static int originY;
  static int farTop;
  static int gridCols;
  static int gridRows;
  static int cameraHeight;
  static int colorD;
  static int colorE;
  static int fogStart;

  static int colorF;
  static int colorG;
  static int cellSize;
  static byte laneCount;
  static short[] animTable;
  static int mapWidth;
  /**
   * posX holds each segment's change in heading and posY holds its slope angle; both are read with
   * wrap-around at mapWidth.
   */
  static int[] posX;
  static int[] posY;
  /**
   * Bits 2 to 3 give the number of closed lanes on the left and bits 4 to 5 the number closed on
   * the right; drawRoad narrows the road by this many lanes.
   */
  static byte[] cellFlags;
  static int[] markerIds;
  static int[][] flagTable;
  static byte[] markerKinds;
  /**
   * The top two bits select how the road sides are drawn (0x80 walls, 0x40 markers). Bits 0 and 1
   * mark an open left or right side, the low nibble is the marker index in the 0x40 case, and 0x20
   * ends a run of matching segments.
   */
  static byte[] cellStates;
  /**
   * These per-slot arrays are filled by computeRoadSegments for slots 0 to 10 and read by
   * drawRoad, so each needs at least eleven entries.
   */
  static int[] drawSegmentIds;
  static int[] drawX;
  static int[] drawCurve;
  static int[] drawZ;
  static int[] drawSlope;
  static int[] drawOffset;
  static int[] drawHeight;
  static int[] drawScale;
  /**
   * The horizontal clip window and lower limit each slot was drawn with; slot 10 receives the
   * final window left after the road is drawn.
   */
  static int[] clipBottom;
  static int[] clipLeft;
  static int[] clipWidth;
  static short[] leftEdgeX;
  static short[] rightEdgeX;
  static int bottomLine;
  /**
   * The projected left x, top y and width of each slot's near edge; a width of 0 means the edge
   * lies in front of the near plane and drawRoad skips that slot.
   */
  static int[] edgeLeftX;
  static int[] edgeTop;
  static int[] edgeWidth;

  static int colorQ;
  static int colorR;

  static Actor player;
  static Actor bossTrack;
  static Actor nitroSystem;
  static Actor hud;
  static Actor bonusState;
  static Actor extraTrack;
  static Actor[] particles;
  static int medalIndex;

  static int elapsedTime;
  static long bonusTime;
  static boolean canAct;
  static boolean nearFinish;
  static int cameraX2;
  static boolean flipped;

  /**
   * Stacks messageCount + 1 rows of 38 pixels, less a 12-pixel gap, and centres the block on the
   * 380-pixel screen. For two messages, totalH = 38 * 3 - 12 = 102 and msgY = (380 - 102) / 2 =
   * 139. The returned y lets the caller place the message rows inside the panel.
   */
  private static int drawDialog(int messageCount, int bgColor, int caption1, int caption2) {
    int totalH = 38 * (messageCount + 1) - 12;
    int msgY = (380 - totalH) / 2;
    graphics.setColor(bgColor);
    // The background starts 20 pixels above msgY, so the panel is 20 pixels taller than the
    // message block.
    fillClippedRect(0, msgY - 20, 240, totalH + 20);
    // bottom soft-key bar
    if (canAct) {
      fillClippedRect(0, 345, 240, 35);
    } else {
      fillClippedRect(0, 349, 240, 31);
    }
    String caption1Text = null;
    String caption2Text = null;
    // caption2 is fetched first, and a negative id skips its lookup. If a lookup throws, the
    // exception is swallowed and any caption not yet fetched stays null before it reaches
    // showTitles.
    try {
      if (caption2 >= 0) {
        caption2Text = ResourceLoader.getString(caption2);
      }
      if (caption1 >= 0) {
        caption1Text = ResourceLoader.getString(caption1);
      }
    } catch (Exception e) {
    }
    showTitles(caption1Text, caption2Text, 0);
    return msgY;
  }

  private static void drawLogo() {
    ButtonBar.fillArea(0, 0x23, 0x28, 0x28, 1);
    // flipped chooses between two pre-built car images, so no transform is applied at draw time.
    graphics.drawImage(flipped ? carImageFlipped : carImage, 0, 0x23, 0);
  }

  private static void drawSpeedometer() {
    // On a partial redraw only the needle area is repainted: x 148, y 356, 70 wide and 24 high. A
    // full redraw keeps the clip that was already set.
    if (!redrawPending) {
      clipTo(0x94, 0x17c - 0x18, 0x46, 0x18);
    }
    dashboard.drawFrame(graphics, 7, 0xe7, 0x17c, 0);
    if (gameMode == 4) {
      // Mode 4 draws a second dashboard frame over the base frame at the same anchor.
      dashboard.drawFrame(graphics, 8, 0xe7, 0x17c, 0);
    }
    fonts[0].style = 0;
    // useMetric selects which of two localized unit labels is drawn.
    drawLocalizedText(useMetric ? 0x19 : 0x1a, 0, 0xb8, 0x175, 0x14);
    fonts[3].style = 0;
    drawFormattedNumber(toScreenUnits(player.speed), -1, 0, 3, 0xb6, 0x16f, 0x18);
    fonts[3].style = 1;
    drawString(new StringBuffer().append("").append(Actor.hudNumber).toString(), 3, 0xcf,
               0x16a, 0x18);
    // needle tip
    int speedometerX1 = 0xc9 + (ResourceLoader.sinTable[lightLevel & 0x7ff] * 0xb >> 12);
    int speedometerY1 = 0x179 + (ResourceLoader.sinTable[(0x200 - lightLevel) & 0x7ff] * 0xb >> 12);
    // Two black lines from pivots offset below and to the right form a shadow. Four coloured lines
    // from a 2x2 block of pivots then give the needle its thickness.
    graphics.setColor(0);
    graphics.drawLine(0xc9, 0x17b, speedometerX1, speedometerY1);
    graphics.drawLine(0xcb, 0x179, speedometerX1, speedometerY1);
    graphics.setColor(0x921e00);
    graphics.drawLine(0xc9, 0x179, speedometerX1, speedometerY1);
    graphics.drawLine(0xc9, 0x17a, speedometerX1, speedometerY1);
    graphics.drawLine(0xca, 0x179, speedometerX1, speedometerY1);
    graphics.drawLine(0xca, 0x17a, speedometerX1, speedometerY1);
    // Records the angle just drawn in levelBase.
    levelBase = lightLevel;
    // Restores the clip to the full 240x380 screen so later drawing is not held to the needle
    // area.
    clipTo(0, 0, 0xf0, 0x17c);
  }

  // Projects the next ten road segments into screen space.
  private static void computeRoadSegments() throws Exception {
    int dX = 0;
    int dY = 0;
    int dZ = 0;
    int segmentId = playerSegment;
    int cumulativeCurve = roadAngle;
    int relativeY = posY[segmentId] - cameraAngle;
    int worldX = -cameraBase;
    int worldY = -lateralOffset;
    int cameraOffsetZ = -cameraX;
    // Rise of the player's position within its segment: segmentPos times the sine of the segment's
    // slope relative to the camera pitch, in 12-bit fixed point.
    int playerLift = player.segmentPos * ResourceLoader.sinTable[(0x200 - (posY[player.segment] - cameraAngle)) & 0x7ff] >> 12;
    // When the camera sits in the segment behind the player, the rise of that whole segment
    // (length 1 << 10) is added.
    if (player.segment != playerSegment) {
      playerLift += ResourceLoader.sinTable[(0x200 - (posY[playerSegment] - cameraAngle)) & 0x7ff] << 10 >> 12;
    }
    int worldZ = cameraOffsetZ - (playerLift + cameraZ);
    int cellSizeBase = cellSize << 1;
    int deltaY = 0;
    int rIdx;
    // Each pass records where slot rIdx starts and then steps one segment forward along a quarter
    // of the direction vector. Heading accumulates posX, and pitch is posY less cameraAngle.
    for (rIdx = 0; rIdx < 10; rIdx++) {
      leftEdgeX[rIdx] = 0;
      rightEdgeX[rIdx] = 0;
      // worldY is depth and worldZ is height; deltaY is the depth gained per step, and it is kept
      // for the check after the loop.
      int sinCurve = -ResourceLoader.sinTable[(0x200 - cumulativeCurve) & 0x7ff];
      deltaY = ResourceLoader.sinTable[cumulativeCurve & 0x7ff] * ResourceLoader.sinTable[relativeY & 0x7ff] >> 12;
      short cosRelY = ResourceLoader.sinTable[(0x200 - relativeY) & 0x7ff];
      drawSegmentIds[rIdx] = segmentId;
      drawX[rIdx] = worldX;
      drawCurve[rIdx] = worldY;
      drawZ[rIdx] = worldZ;
      drawSlope[rIdx] = sinCurve;
      drawOffset[rIdx] = deltaY;
      drawHeight[rIdx] = cosRelY;
      int prevX = worldX - cellSize;
      int prevY = worldY;
      int prevZ = worldZ;
      worldX += sinCurve >> 2;
      worldY += deltaY >> 2;
      worldZ += cosRelY >> 2;
      dX = worldX - cellSize;
      dY = worldY;
      dZ = worldZ;
      edgeWidth[rIdx] = 0;
      drawScale[rIdx] = 0;
      // A segment is projected only when its far end is at least 500 deep. If its start lies
      // nearer than that, it is cut at depth 500: with prevY 300 and dY 700 the fraction is (500 -
      // 300) / (700 - 300) = 1/2, so x and z move halfway toward the far end.
      if (dY >= 500) {
        int clampedPrevY = prevY;
        // clip the segment start against the near plane
        if (prevY < 500) {
          prevX += ((dX - prevX) * (500 - prevY)) / (dY - prevY);
          prevZ += ((dZ - prevZ) * (500 - prevY)) / (dY - prevY);
          clampedPrevY = 500;
        }
        // The perspective scale is cameraY / depth in 12-bit fixed point. The screen centre is x
        // 120, and height is measured upward from horizonY.
        int scale = (cameraY << 12) / clampedPrevY;
        int screenY = horizonY - (prevZ * scale >> 12);
        int screenX = 0x78 + (prevX * scale >> 12);
        int halfW = cellSizeBase * scale >> 12;
        int screenEdgeW;
        // Widths are clamped to the range 22 to 518, which keeps drawRoad's row-image index in
        // range. A narrow edge is recentred: with halfW 10 the width becomes 22 and screenX moves
        // by (10 - 22) >> 1 = -6.
        if (halfW < 0x16) {
          screenEdgeW = 0x16;
          screenX += halfW - screenEdgeW >> 1;
        } else if (halfW > 0x206) {
          screenEdgeW = 0x206;
          // Half of the excess width goes back to the left edge, plus a share set by the lateral
          // camera offset cameraBase.
          int excess = halfW - 0x206;
          screenX += (excess >> 1) + excess * cameraBase / (cellSize << 1);
        } else {
          screenEdgeW = halfW;
        }
        edgeLeftX[rIdx] = screenX;
        edgeTop[rIdx] = screenY;
        edgeWidth[rIdx] = screenEdgeW;
        drawScale[rIdx] = scale;
      }
      // Segment ids wrap to 0 at mapWidth, so the track forms a closed loop.
      if (++segmentId >= mapWidth) {
        segmentId = 0;
      }
      cumulativeCurve += posX[segmentId];
      relativeY = posY[segmentId] - cameraAngle;
    }
    // Slot 10 is the far edge of the last segment. It is filled only when that segment is visible
    // and its final step moved away from the camera; otherwise its width of 0 stops drawRoad from
    // drawing slot 9.
    edgeWidth[rIdx] = 0;
    drawScale[rIdx] = 0;
    if (dY >= 500 && deltaY > 0) {
      int scale = (cameraY << 12) / dY;
      int screenY = horizonY - (dZ * scale >> 12);
      int screenX = 0x78 + (dX * scale >> 12);
      int halfW = cellSizeBase * scale >> 12;
      drawX[rIdx] = worldX;
      drawCurve[rIdx] = worldY;
      drawZ[rIdx] = worldZ;
      if (halfW < 0x16) {
        screenX += halfW - 0x16 >> 1;
        halfW = 0x16;
      }
      edgeLeftX[rIdx] = screenX;
      edgeTop[rIdx] = screenY;
      edgeWidth[rIdx] = halfW;
      drawScale[rIdx] = scale;
    }
  }

  private static void drawRoad() {
    int prevLeftClipX = 0;
    int prevRightClipX = 0;
    int prevMarkerStart = 0;
    int prevFarLeftX = 0;
    boolean cellMatchedSomething = false;
    boolean leftOpen = false;
    boolean rightOpen = false;
    int currentSegment = playerSegment;
    bottomLine = 349;
    int remainingBottom = 349;
    // The clip window starts as the full 240-pixel width shifted by cameraX2. Walls drawn near the
    // camera shrink it so that farther slots draw only into the gap left between them.
    int leftBound = 0 - cameraX2;
    int boundWidth = 240;
    int rightBound = leftBound + 240;
    graphics.setColor(0xff0000);
    setFullClip();
    for (int k = 0; k < 10; k++) {
      boolean anyEndActive = false;
      boolean allEndsActive = false;
      // Slot k is the quad between its near edge k and far edge k + 1, so both edges must have
      // been projected.
      if (edgeWidth[k] != 0 && edgeWidth[k + 1] != 0) {
        clipBottom[k] = remainingBottom;
        clipLeft[k] = leftBound;
        clipWidth[k] = boundWidth;
        int nearLeftX = edgeLeftX[k];
        int nearTopY = edgeTop[k];
        int nearWidth = edgeWidth[k];
        int farLeftX = edgeLeftX[k + 1];
        int farTopY = edgeTop[k + 1];
        int farWidth = edgeWidth[k + 1];
        int leftCount = (cellFlags[currentSegment] >> 2) & 0x3;
        int rightCount = (cellFlags[currentSegment] >> 4) & 0x3;
        int curNearLeftX;
        int curFarLeftX;
        int curNearWidth;
        int curFarWidth;
        // With laneCount 4, nearWidth 200 and one lane closed on each side, the lane step is 50
        // and the near edge moves right by 50, leaving 200 - 100 = 100. When every lane is closed
        // the road collapses to zero width at its centre.
        if (leftCount <= 0 && rightCount <= 0) {
          curNearLeftX = nearLeftX;
          curFarLeftX = farLeftX;
          curNearWidth = nearWidth;
          curFarWidth = farWidth;
        } else if (leftCount + rightCount >= laneCount) {
          curNearLeftX = nearLeftX + (nearWidth >> 1);
          curFarLeftX = farLeftX + (farWidth >> 1);
          curNearWidth = 0;
          curFarWidth = 0;
        } else {
          int nearLaneStep = nearWidth / laneCount;
          int farLaneStep = farWidth / laneCount;
          int nearLeftAdvance = nearLaneStep * leftCount;
          int farLeftAdvance = farLaneStep * leftCount;
          curNearLeftX = nearLeftX + nearLeftAdvance;
          curNearWidth = nearWidth - (nearLeftAdvance + nearLaneStep * rightCount);
          curFarLeftX = farLeftX + farLeftAdvance;
          curFarWidth = farWidth - (farLeftAdvance + farLaneStep * rightCount);
        }
        // A change in closed lanes starts a new run, so the open-side flags and marker starts are
        // read again from this segment.
        if (leftCount != prevLeftClipX || rightCount != prevRightClipX) {
          cellMatchedSomething = false;
        }
        prevLeftClipX = leftCount;
        prevRightClipX = rightCount;
        byte cellFlag = cellStates[currentSegment];
        int cellGroupType = cellFlag & 0xC0;
        // Only segments whose near edge sits at or below row 60 and whose far edge sits at or
        // above row 349 are painted; rows 60 to 349 form the road viewport.
        if (nearTopY >= 60 && farTopY <= 349) {
          int zDepth = drawCurve[k];
          // The fog weight rises from 0 at fogStart to 256 at depth 10240. With fogStart 5120 and
          // depth 7680 it is (2560 << 8) / 5120 = 128, which is passed to blendColor.
          int marginMask = zDepth > fogStart ? ((zDepth - fogStart) << 8) / (10240 - fogStart) : 0;
          // Walls: an open side is filled from row 60 down to the current bottomLine, and
          // leftBound or rightBound then moves inward to the wall's inner edge.
          if (cellGroupType == 0x80) {
            if (!cellMatchedSomething) {
              leftOpen = (cellFlag & 1) != 0;
              rightOpen = (cellFlag & 2) != 0;
            }
            int rumbleColor = (currentSegment & 1) == 0 ? colorQ : colorR;
            int leftMarginColor = blendColor(colorE, rumbleColor, marginMask);
            graphics.setColor(leftMarginColor);
            int oldBottom = bottomLine;
            if (leftOpen) {
              int startX;
              int endX;
              if (curNearLeftX < curFarLeftX) {
                startX = curNearLeftX;
                endX = curFarLeftX;
              } else {
                startX = curFarLeftX;
                endX = curNearLeftX;
                // When the far edge lies left of the near edge, this slot's clip starts at the far
                // edge so the road rows do not spill under the wall.
                if (curNearLeftX > leftBound) {
                  clipWidth[k] += clipLeft[k] - endX;
                  clipLeft[k] = endX;
                }
              }
              if (endX > rightBound) {
                endX = rightBound;
              }
              if (endX > leftBound) {
                // The first slot, or the first segment of a run, extends the wall to the screen
                // edge; later segments extend only from where the previous one stopped.
                if (!cellMatchedSomething || k == 0) {
                  startX = 0 - cameraX2;
                }
                if (startX < leftBound) {
                  startX = leftBound;
                }
                graphics.fillRect(startX, 60, endX - startX, oldBottom - 60);
                boundWidth += leftBound - endX;
                leftBound = endX;
              }
              anyEndActive = true;
            }
            if (rightOpen) {
              int endX = curNearLeftX + curNearWidth;
              int startX = curFarLeftX + curFarWidth;
              if (startX > endX) {
                int nearRight = endX;
                endX = startX;
                startX = nearRight;
                if (nearRight < rightBound) {
                  clipWidth[k] = startX - clipLeft[k];
                }
              }
              if (startX < leftBound) {
                startX = leftBound;
              }
              if (startX < rightBound) {
                if (!cellMatchedSomething || k == 0) {
                  endX = 240 - cameraX2;
                }
                if (endX > rightBound) {
                  endX = rightBound;
                }
                graphics.fillRect(startX, 60, endX - startX, oldBottom - 60);
                boundWidth = startX - leftBound;
              }
              allEndsActive = true;
            }
            cellMatchedSomething = true;
          }
          rightBound = leftBound + boundWidth;
          // A far edge lower on screen than the near edge faces away from the camera, as on the
          // back of a crest, so it is not drawn and only limits the rows beneath it.
          if (nearTopY < farTopY) {
            if (nearTopY < remainingBottom) {
              remainingBottom = nearTopY + 1;
            }
            clipBottom[k] = remainingBottom;
          } else if (nearTopY >= farTopY) {
            int drawNearTopY = nearTopY;
            // The near row is held above rows already drawn by nearer slots and inside the
            // viewport.
            if (nearTopY >= bottomLine) {
              drawNearTopY = bottomLine - 1;
            } else if (drawNearTopY >= 349) {
              drawNearTopY = 348;
            }
            if (farTopY < 60) {
              farTopY = 60;
            }
            if (drawNearTopY >= farTopY && clipWidth[k] > 0) {
              int roadColor = (currentSegment & 1) == 0 ? colorF : colorG;
              int centerLineColor = blendColor(colorD, roadColor, marginMask);
              // Markers: flagTable supplies this marker's colour pair by parity, and markerIds
              // scaled by the slot's perspective gives the marker width in pixels.
              if (cellGroupType == 0x40) {
                int markerIndex = cellFlag & 0xF;
                int actualRumbleColor = flagTable[markerIndex][currentSegment & 1];
                int rumbleStartColor = blendColor(colorE, actualRumbleColor, marginMask);
                int packedRumbleBits = markerIds[markerIndex];
                int rumbleScaleBottom = drawScale[k + 1];
                // The outer marker positions are set only at the start of a run. Later segments
                // reuse the previous far position as their near position so the strip stays
                // continuous.
                if (!cellMatchedSomething) {
                  leftOpen = false;
                  rightOpen = false;
                  byte rumbleFlag = markerKinds[markerIndex];
                  int leftMarginWidth = (packedRumbleBits * drawScale[k]) >> 12;
                  if ((rumbleFlag & 1) != 0) {
                    prevMarkerStart = curNearLeftX - leftMarginWidth;
                    leftOpen = true;
                  }
                  if ((rumbleFlag & 2) != 0) {
                    prevFarLeftX = curNearLeftX + curNearWidth + leftMarginWidth;
                    rightOpen = true;
                  }
                  cellMatchedSomething = true;
                }
                int rightMarginWidth = (packedRumbleBits * rumbleScaleBottom) >> 12;
                int newRightClipX = 0;
                if (leftOpen) {
                  int oldRightClipX = prevMarkerStart;
                  prevMarkerStart = curFarLeftX - rightMarginWidth;
                  fillTrapezoidLeft(oldRightClipX, prevMarkerStart,
                                    curNearLeftX + 2, curFarLeftX + 2,
                                    nearTopY, farTopY, leftBound,
                                    centerLineColor, rumbleStartColor);
                  anyEndActive = true;
                  newRightClipX = Math.max(curNearLeftX, curFarLeftX);
                }
                if (rightOpen) {
                  int oldLeftClipX = prevFarLeftX;
                  prevFarLeftX = curFarLeftX + curFarWidth + rightMarginWidth;
                  fillTrapezoidRight(oldLeftClipX, prevFarLeftX,
                                     curNearLeftX + curNearWidth - 2,
                                     curFarLeftX + curFarWidth - 2,
                                     nearTopY, farTopY, newRightClipX,
                                     rightBound, centerLineColor, rumbleStartColor);
                  allEndsActive = true;
                }
              }
              // When no wall or marker covered a side, the ground beside the road is filled with
              // the blended stripe colour between the road edge and the clip bound.
              if (!anyEndActive) {
                int leftFillTo = Math.min(Math.max(curNearLeftX, curFarLeftX) + 2, rightBound);
                if (leftBound < leftFillTo) {
                  graphics.setColor(centerLineColor);
                  graphics.fillRect(leftBound, farTopY, leftFillTo - leftBound, nearTopY - farTopY);
                }
              }
              if (!allEndsActive) {
                int rightFillFrom = Math.max(Math.min(curNearLeftX + curNearWidth, curFarLeftX + curFarWidth) - 2, leftBound);
                if (rightBound > rightFillFrom) {
                  graphics.setColor(centerLineColor);
                  graphics.fillRect(rightFillFrom, farTopY, rightBound - rightFillFrom, nearTopY - farTopY);
                }
              }
              // 16.16 fixed-point steps per scanline
              int leftStepInv = ((farLeftX - nearLeftX) << 16) / (farTopY - nearTopY - 1);
              int widthStepInv = ((farWidth - nearWidth) << 16) / (farTopY - nearTopY - 1);
              int leftModP = (nearLeftX << 16) + (drawNearTopY - nearTopY) * leftStepInv;
              int widthModP = (nearWidth << 16) + (drawNearTopY - nearTopY) * widthStepInv;
              int drawEndLine;
              // When every lane is closed there are no road rows to draw, and bottomLine moves
              // straight to the far top.
              if (leftCount + rightCount < laneCount) {
                Image[] rumbleImg = frameImages[currentSegment & 1];
                int y;
                for (y = drawNearTopY; y >= farTopY; --y) {
                  int rumblePartWidth = widthModP >> 16;
                  // Row images are chosen by width: a width of 22 gives image 0, and each further
                  // 4 pixels moves to the next image. Closed lanes are cut from both ends using
                  // animTable's per-image lane width.
                  int offsetImg = rumblePartWidth - 22 >> 2;
                  Image rumbleImgPart = rumbleImg[offsetImg];
                  int rumbleRightPartWidth = rumbleImgPart.getWidth();
                  int destX = (leftModP >> 16) - ((rumbleRightPartWidth - rumblePartWidth) >> 1);
                  int rumbleLeftPartWidth = animTable[offsetImg] * leftCount;
                  destX += rumbleLeftPartWidth;
                  rumbleRightPartWidth -= rumbleLeftPartWidth + animTable[offsetImg] * rightCount;
                  // The row is cropped to this slot's clip window. A cut on the left also moves
                  // the source start in the image by the same amount.
                  int overLeft = destX - clipLeft[k];
                  if (overLeft < 0) {
                    rumbleRightPartWidth += overLeft;
                    rumbleLeftPartWidth -= overLeft;
                    destX = clipLeft[k];
                  }
                  int overRight = clipLeft[k] + clipWidth[k] - (destX + rumbleRightPartWidth);
                  if (overRight < 0) {
                    rumbleRightPartWidth += overRight;
                  }
                  if (rumbleRightPartWidth > 0) {
                    // An anchor of 20 is Graphics.TOP | Graphics.LEFT, and a transform of 0 draws
                    // the image unrotated.
                    graphics.drawRegion(rumbleImgPart, rumbleLeftPartWidth, 0, rumbleRightPartWidth, 1, 0, destX, y, 20);
                  }
                  leftModP -= leftStepInv;
                  widthModP -= widthStepInv;
                }
                drawEndLine = y + 1;
              } else {
                drawEndLine = farTopY;
              }
              // The next slot may not draw below the last row painted here.
              bottomLine = drawEndLine;
            }
          }
        }
        ++currentSegment;
        if (currentSegment >= mapWidth) {
          currentSegment = 0;
        }
        // Bit 0x20 ends the run after this segment, so the next segment starts fresh.
        if ((cellFlag & 0x20) != 0) {
          cellMatchedSomething = false;
        }
      } else {
        ++currentSegment;
        if (currentSegment >= mapWidth) {
          currentSegment = 0;
        }
      }
    }
    // The final clip window is saved in slot 10 for drawing done later.
    clipLeft[10] = leftBound;
    clipWidth[10] = boundWidth;
  }

  private static void updateFrame(int dt) throws Exception {
    nearFinish = false;
    if (posX[player.segment] != 0) {
      boolean isRegular = true;
      // true when the next 8 segments keep curving the same way
      for (int seg = 1; seg <= 8; seg++) {
        int nextCurve = posX[(player.segment + seg) % mapWidth];
        if (posX[player.segment] * nextCurve <= 0) {
          isRegular = false;
          break;
        }
      }
      if (isRegular) {
        nearFinish = true;
      }
    }
    // The player is steered and moved before the other actors update. finishUpdate runs before
    // collisions are resolved, so each collision is checked against the player's new position.
    player.updateControls(dt);
    player.move(dt);
    // Modes 2 and 3 have no rival, opponent, nitro or extra actors; each of those actors is
    // updated and moved only in the other modes.
    if (gameMode != 2 && gameMode != 3) {
      bossTrack.updateRival(dt);
      bossTrack.move(dt);
    }
    if (gameMode != 2 && gameMode != 3) {
      bonusState.updateOpponent(dt);
      bonusState.move(dt);
    }
    if (gameMode != 2 && gameMode != 3) {
      nitroSystem.updateNitro(dt);
      nitroSystem.move(dt);
    }
    hud.updateHud(dt);
    for (int i = 0; i < particles.length; i++) {
      particles[i].updateParticle(dt);
    }
    player.finishUpdate();
    if (!player.collisionsOff) {
      for (int i = 0; i < particles.length; i++) {
        if (particles[i].active) {
          particles[i].resolveCollision();
        }
      }
      if (gameMode != 2 && gameMode != 3 && bonusState.active) {
        bonusState.finishUpdate();
        bonusState.resolveCollision();
      }
      if (gameMode != 2 && gameMode != 3 && bossTrack.active) {
        bossTrack.resolveCollision();
      }
    }
    if (gameMode != 2 && gameMode != 3) {
      extraTrack.updateExtra(dt);
    }
    if (gameMode != 2 && gameMode != 3 && !player.collisionsOff && nitroSystem.active) {
      nitroSystem.finishUpdate();
      nitroSystem.resolveCollision();
    }
    if (!finished2) {
      if (gameMode == 5) {
        if (!bonusState.active) {
          // Mode 5: when the opponent is no longer active, the medal depends on whether it still
          // has remaining() left. While it is active, the medal rises by one when it is within 100
          // units of the player (distanceTo > -100).
          medalIndex = bonusState.remaining() <= 0 ? 0 : 1;
        } else {
          medalIndex = 0;
          if (bonusState.distanceTo(player) > -100) {
            medalIndex++;
          }
        }
      } else if (gameMode == 2) {
        // Mode 2 counts down: medal 3 is lost when the elapsed time reaches rankValues[0], medal 2
        // at rankValues[1] and medal 1 at rankValues[2].
        if (medalIndex > 0 && elapsedTime >= rankValues[3 - medalIndex]) {
          medalIndex--;
          if (lastPlace != medalIndex) {
            redrawPending = true;
          }
          if (medalIndex < 0) {
            medalIndex = 0;
          }
        }
      } else if (gameMode == 3) {
        // Mode 3 adds bonusTime, counted in seconds, to elapsedTime and picks the first limit the
        // total does not exceed. If rankValues were {60000, 90000, 120000}, a total of 75000 would
        // give 1, and a total of 120000 or more would give 3.
        if (elapsedTime + bonusTime * 1000L < rankValues[2]) {
          for (int i = 0; i < 3; i++) {
            if (elapsedTime + bonusTime * 1000L <= rankValues[0 + i]) {
              medalIndex = i;
              break;
            }
          }
        } else {
          medalIndex = 3;
        }
        if (lastPlace != medalIndex) {
          redrawPending = true;
        }
      } else {
        // Other modes take the opponent's race position and add one while it is active and within
        // 100 units of the player.
        medalIndex = bonusState.position;
        if (bonusState.active && bonusState.distanceTo(player) > -100) {
          medalIndex++;
        }
      }
    }
    if (lastPlace != medalIndex) {
      // Modes 1, 2 and 3 do not set dirty bit 0x10 when the place changes; they set redrawPending
      // instead.
      if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
        dirtyFlags2 |= 0x10;
      }
      lastPlace = medalIndex;
    }
    horizonY = 250 + (cameraHeight >> 1);
    bonusTimer2 = 0;
    // cameraZ eases toward player.height by dt * 5 / 4096 of the remaining gap each frame: dt 100
    // closes about 12 percent, and any dt of 820 or more snaps it fully.
    cameraZ += Math.min(Math.max(dt * 5, 0), 4096) * (player.height - cameraZ) >> 12;
    playerSegment = player.segment;
    // The camera sits 0x280 + baseOffset behind the player in segment units of 0x400. With
    // segmentPos 300 and baseOffset 0 the result is -340, which wraps to 684 in the previous
    // segment.
    lateralOffset = player.segmentPos - (0x280 + baseOffset);
    if (lateralOffset < 0) {
      lateralOffset += 0x400;
      playerSegment--;
      if (playerSegment < 0) {
        playerSegment += mapWidth;
      }
      // In the previous segment, roadAngle is that part of the player segment's curve already
      // covered. The lateral camera position is moved back by one full segment and by the player's
      // progress along the rotated heading.
      roadAngle = -(posX[player.segment] * player.segmentPos) >> 10;
      cameraBase = player.lateral;
      cameraBase -= ResourceLoader.sinTable[(0x200 - roadAngle) & 0x7ff] << 10 >> 12;
      cameraBase = cameraBase -
                   (ResourceLoader.sinTable[(0x200 - (roadAngle + posX[player.segment])) & 0x7ff] * player.segmentPos >> 12);
    } else {
      // In the player's segment, roadAngle is the share of the curve still ahead of the player.
      roadAngle = posX[player.segment] * (0x400 - player.segmentPos) >> 10;
      cameraBase = player.lateral;
      cameraBase = cameraBase -
                   (ResourceLoader.sinTable[(0x200 - roadAngle) & 0x7ff] * player.segmentPos >> 12);
    }
    if (!bannerShown) {
      cameraBase += bonusTimer2;
    }
    // The camera pitch eases toward the slope of the camera's segment at dt * 3 / 4096 per frame,
    // which gives hills a delayed tilt.
    cameraAngle += Math.min(Math.max(dt * 3, 0), 4096) * (posY[playerSegment] - cameraAngle) >>
                   12;
    int xt = baseX + (posX[player.segment] * player.segmentPos >> 10);
    // Forward travel is mapped to a 0 to 0x7ff angle and then to 0 to 239 pixels of horizontal
    // scroll. Dividing by gridCols or gridRows makes the two background layers move at different
    // speeds.
    markerX = 240 * ((xt << 7) / gridCols & 0x7ff) >> 11;
    farScroll = 240 * ((xt << 7) / gridRows & 0x7ff) >> 11;
    int yt = baseY + (posY[player.segment] * player.segmentPos >> 10);
    int xs = cameraHeight +
             ((ResourceLoader.sinTable[(0x200 - cameraAngle) & 0x7ff] << 13) / gridCols >> 12);
    int ys = cameraHeight +
             ((ResourceLoader.sinTable[(0x200 - cameraAngle) & 0x7ff] << 13) / gridRows >> 12);
    // The vertical placement of the background layers follows the height climbed and the cosine of
    // the camera pitch.
    nearTop = originX + (yt << 2) / gridCols + xs;
    farTop = originY + (yt << 2) / gridRows + ys;
    updateShake(dt);
    updateLawState(dt);
    if (gameMode == 5) {
      // The transition starts only on the frame the player's state first becomes 2.
      if (player.state == 2 && player.state != player.previousState) {
        startTransition();
      }
      if (!bonusState.active &&
          bonusState.remaining() > 0) {
        // This fires on every frame the player is on a segment whose index is divisible by 50, not
        // just once per segment.
        if (player.segment % 50 == 0) {
          triggerEvent(15);
        }
      }
    }
  }

}
