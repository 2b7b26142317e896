/*
 * Runs a per-frame on-screen keyboard for typing a name of up to eight characters. It also runs a
 * particle and sprite overlay whose kind and density follow the stage and the player's progress
 * along the track. All state is static and shared: handleNameEntry reads keyStates and gridLabels
 * each frame, uses needsRedraw to build the grid once, and hands control to saveGame, enterSubmenu
 * or goBackMenu when the name is confirmed or cancelled. For the overlay, resetEffects seeds
 * particles and sprites, updateEffects picks effectType and effectLevel each frame, and
 * drawEffects draws them and, when asked, moves them. Both overlay kinds index the same particle
 * arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Ascending table with 31 entries: steps of 8000 then 20000 up to 300000, then steps of 50000
     * up to 1000000.
     */
    static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000 };
    static final int[][] stageData;
    static final int[][] columnTables;
    static final int[] sizeTable;
    static Graphics graphics;
    static long frameStartTime;
    /**
     * Indexed by key code; this code treats a negative entry as a press in the current frame.
     */
    static byte[] keyStates;
    static byte[] dataBuffer;
    static byte[] softKeyMap;
    static int frameCounter;
    static int previousState;
    static int exitFlag;
    static boolean paused2;
    static boolean layoutDone;
    static boolean needsRedraw;
    static boolean continueAvailable;
    static boolean[] dirtyFlags;
    static byte[] configBytes;
    static boolean useCustomStage;
    static int chosenStage;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static int cameraX;
    static int beat;
    static int offsetY;
    static int horizonY;
    static int difficulty;
    static int offsetX;
    static int frameTotal;
    static byte[] cellAttributes;
    static int[] laneCounts;
    static int[] laneStarts;
    static int[] laneEnds;
    static int[] laneWidths;
    static int[] laneHeights;
    static int[] laneOffsetsX;
    static int[] laneOffsetsY;
    static int[] laneTimers;
    static int[] enemyX;
    static int[] enemyState;
    static Actor player;
    static int maxCount;
    /**
     * Keyboard cells by row and column; a null cell is blank and widens the key to its left
     * instead of being drawn.
     */
    private static String[][] gridLabels;
    static int cursorRow;
    static int cursorCol;
    public static String currentMessage;
    /**
     * Flat triples (level, a, b) of track points; updateEffects turns each a and b into a position
     * a * frameTotal + b and interpolates the level between neighbouring points.
     */
    static int[] rankIndex;
    static int trackCount;
    static int currentLevel;
    static final int[] colors;
    static final int[] sparkColors;
    /**
     * Particle slots shared by both effect kinds: type 1 uses nine blocks of 15 (indices 0 to
     * 134), and type 2 uses the first effectCount slots.
     */
    static int[] particleX;
    static int[] particleY;
    static byte[] particleColor;
    static byte[] particleVx;
    static byte[] particleVy;
    static int currentBeat;
    static int prevBeat;
    static int frameCounter3;
    static int effectType;
    static int effectLevel;
    static int effectCount;
    static int[] spriteOffset;
    static int[] spriteAngle;
    static short[] spriteIndex;
    static short[] spriteFrame;
    static int maxSprites;

    /**
     * Called once per frame while the name screen is active. The needsRedraw branch either leaves
     * at once if a name already exists, or clears the name and places the space, delete and
     * confirm cells in the last two rows before the grid is drawn.
     */
    private static void handleNameEntry() throws Exception {
        int rows = gridLabels.length;
        int cols = gridLabels[0].length;
        if (needsRedraw) {
            // a name was already entered: leave the entry screen
            if (currentMessage != null && currentMessage.length() > 0) {
                if (previousState == 16) {
                    enterSubmenu(0);
                    return;
                }
                goBackMenu();
                return;
            }
            cursorRow = 0;
            cursorCol = 0;
            currentMessage = new String();
            gridLabels[rows - 1][0] = " ";
            gridLabels[rows - 2][2] = Util.getText(3);
            gridLabels[rows - 2][cols - 3] = Util.getText(0);
            pushGraphics();
            sprites[33].draw(graphics, 11, 120, 320, 2);
            sprites[33].draw(graphics, 11, 120, 0, 0);
            uiSprites[1].palette = 0;
            drawString(Util.getText(176), 1, 120, 15, 17);
            sprites[33].draw(graphics, 32, 120, 40, 0);
            sprites[33].draw(graphics, 25, 120, 40, 0);
            popGraphics();
        }
        drawBackground();
        // Keys are 20 px wide with a 2 px gap. With 10 columns, gridW = 218 and x0 = 11 + 198 =
        // 209, the left edge of the rightmost key, so the row is centred on the 240 px screen.
        int s = 20;
        int y = 80;
        int gridW = cols * (s + 2) - 2;
        int x0 = (240 - gridW >> 1) + (gridW - s);
        int x = x0;
        int w = s;
        // the grid is laid out right to left; empty cells widen the next key
        for (int row = 0; row < rows; row++) {
            for (int col = cols - 1; col >= 0; col--) {
                if (gridLabels[row][col] != null) {
                    if (cursorRow == row && cursorCol == col) {
                        graphics.setColor(1585208);
                        graphics.fillRect(x, y, w, 24);
                        uiSprites[1].palette = 1;
                    } else {
                        uiSprites[1].palette = 0;
                    }
                    graphics.setColor(16777215);
                    graphics.drawRect(x, y, w - 1, 23);
                    drawString(gridLabels[row][col], 1, x + (w >> 1), y + 12, 3);
                    // Each blank cell met so far adds 22 px, so a key with k blank cells to its
                    // right is drawn k * 22 px wider and covers them.
                    w = 0;
                } else {
                    w += 2;
                }
                x -= s + 2;
                w += s;
            }
            x = x0;
            w = s;
            y += 26;
        }
        uiSprites[2].palette = 1;
        drawString(currentMessage, 2, 120, 46, 17);
        // The caret blinks, shown in 5 of every 10 frames, and only while the name can still grow.
        // It sits 2 px right of the centred name with anchor 20 (TOP|LEFT in Graphics terms), or
        // is centred at x 120 with anchor 17 when the name is empty.
        if (currentMessage.length() < 8 && frameCounter % 10 < 5) {
            uiSprites[2].measureText(currentMessage, 0, currentMessage.length());
            int nameW = Sprite.textWidth;
            int cursorX = (240 - nameW >> 1) + nameW + 2;
            int cursorAnchor = 20;
            if (nameW <= 0) {
                cursorX = 120;
                cursorAnchor = 17;
            }
            drawString("_", 2, cursorX, 46, cursorAnchor);
        }
        drawLabels(Util.getText(2), Util.getText(1));
        // A confirm cell or key 15 saves only a non-empty name. A space is added only after at
        // least one character, so the first character is never a space and the trim loop stops
        // before emptying the name.
        if (keyStates[18] < 0 || keyStates[15] < 0 || keyStates[6] < 0) {
            String cell = gridLabels[cursorRow][cursorCol];
            int len = currentMessage.length();
            if (cell.equals(Util.getText(0)) || keyStates[15] < 0) {
                if (len > 0) {
                    while (currentMessage.substring(currentMessage.length() - 1).equals(" ")) {
                        currentMessage = currentMessage.substring(0, currentMessage.length() - 1);
                    }
                    try {
                        saveGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    enterSubmenu(0);
                }
            } else if (cell.equals(" ")) {
                if (len > 0 && len < 8) {
                    currentMessage = currentMessage + " ";
                }
            } else if (cell.equals(Util.getText(3))) {
                if (len > 0) {
                    currentMessage = currentMessage.substring(0, len - 1);
                }
            } else if (len < 8) {
                currentMessage = currentMessage + cell;
            }
        }
        // Up and down wrap through rows; with 4 rows, row 0 going up becomes (0 + 3) % 4 = 3. Each
        // move then calls moveCursor so the cursor never rests on a blank cell.
        if (keyStates[11] < 0 || keyStates[3] < 0) {
            cursorRow = (cursorRow + rows - 1) % rows;
            moveCursor(-1);
        } else if (keyStates[12] < 0 || keyStates[9] < 0) {
            cursorRow = (cursorRow + 1) % rows;
            moveCursor(-1);
        } else if (keyStates[13] < 0 || keyStates[5] < 0) {
            cursorCol = (cursorCol + cols - 1) % cols;
            moveCursor(-1);
        } else if (keyStates[14] < 0 || keyStates[7] < 0) {
            cursorCol = (cursorCol + 1) % cols;
            moveCursor(1);
        }
        // Clearing the name makes the next needsRedraw pass reset the grid instead of leaving the
        // screen.
        if (keyStates[19] < 0) {
            goBackMenu();
            currentMessage = null;
        }
    }

    /**
     * Acts only when the cursor is on a blank cell. It steps across the row in direction delta
     * with wraparound; with 10 columns, column 0 and delta -1 go to 9 first. It stops at the first
     * non-blank cell, or leaves the cursor unchanged after a full loop. Delta -1 lands on the wide
     * key that visually covers the blank.
     */
    private static void moveCursor(int delta) {
        if (gridLabels[cursorRow][cursorCol] == null) {
            int cols = gridLabels[0].length;
            for (int x = cursorCol; (x = (x + cols + delta) % cols) != cursorCol; ) {
                if (gridLabels[cursorRow][x] != null) {
                    cursorCol = x;
                    return;
                }
            }
        }
    }

    /**
     * Gives a sprite a new lane profile 0 to 2, used as an index into the lane arrays in
     * drawEffects. Its lateral offset range grows with difficulty, it gets a new angle 0 to 1024,
     * and it restarts at frame 0.
     */
    private static void resetSprite(int idx) {
        spriteIndex[idx] = (short)Util.random(0, 2);
        spriteOffset[idx] = Util.random(-(difficulty + 300), 300 + difficulty);
        spriteAngle[idx] = Util.random(0, 1024);
        spriteFrame[idx] = 0;
    }

    /**
     * Type 1 places a particle in world space with a non-zero sideways drift and a positive fall
     * rate. Type 2 places a streak in screen space above y 54, spreading outward from centre x
     * 120. With the top speed scale, x = 200 gives vx = 80 * 3 / 80 = 3, and x = 0 at scale 1
     * gives -120 / 80 = -1, since integer division truncates. Other types change nothing.
     */
    private static void initParticle(int idx) {
        if (effectType == 1) {
            particleX[idx] = Util.random(-800, 800);
            particleY[idx] = Util.random(120, 1400);
            particleVx[idx] = 0;
            while (particleVx[idx] == 0) {
                particleVx[idx] = (byte)Util.random(-2, 2);
            }
            particleVy[idx] = (byte)Util.random(1, 4);
            particleColor[idx] = (byte)Util.random(0, colors.length - 1);
        } else {
            if (effectType != 2) {
                return;
            }
            int scale = 1;
            if (player.speed > 341333) {
                scale = 3;
            } else if (player.speed > 227555) {
                scale = 2;
            }
            particleX[idx] = Util.random(0, 240);
            particleY[idx] = Util.random(-100, 54);
            int dx = particleX[idx] - 120;
            particleVx[idx] = (byte)(dx * scale / 80);
            particleVy[idx] = 15;
            particleColor[idx] = (byte)Util.random(0, sparkColors.length - 1);
        }
    }

    /**
     * Example: lane 9 with frameCounter3 = 3 gives (12 * 15) % 135 = 45, so slots 45 to 59. Only
     * the first 15 * effectLevel / 4 slots are refilled: 15 at level 4, 3 at level 1, none at
     * level 0.
     */
    private static void spawnParticles(int x) {
        // each lane owns a block of 15 particles in a ring of 135
        int p = (x + frameCounter3) * 15 % 135;
        for (int i = 0; i < 15; i++) {
            if (i < 15 * effectLevel / 4) {
                initParticle(p + i);
            }
        }
    }

    /**
     * Setting prevBeat equal to beat stops the next updateEffects from treating this frame as a
     * beat change. effectLevel is left as is, so the refill size follows the last chosen level.
     */
    private static void resetEffects() {
        effectType = 0;
        prevBeat = beat;
        currentBeat = beat;
        frameCounter3 = 0;
        for (int i = 0; i < 10; i++) {
            spawnParticles(i);
        }
        for (int i = 0; i < 15; i++) {
            resetSprite(i);
        }
    }

    /**
     * On each beat change the ring shifts by one block (mod 10), and only the block now owned by
     * lane 9 is refilled.
     */
    private static void updateEffects(boolean check) {
        if (!check) {
            return;
        }
        currentBeat = beat;
        if (currentBeat != prevBeat) {
            frameCounter3++;
            frameCounter3 %= 10;
            prevBeat = currentBeat;
            spawnParticles(9);
        }
        effectType = 0;
        // Stage kind 3 forces type 1 at level 4 and returns before effectCount and maxSprites are
        // refreshed.
        int stage = useCustomStage ? chosenStage : configBytes[1];
        if (stageData[stage][0] == 3) {
            effectType = 1;
            effectLevel = 4;
            return;
        }
        // If no pair of track points brackets the position, effectType stays 0 and effectLevel
        // keeps its previous value.
        if (player.segment > 0 && player.segment <= maxCount) {
            int prevZ = player.segment * frameTotal + player.x;
            for (int i = 0; i < trackCount - 1; i++) {
                int startLevel = rankIndex[i * 3 + 0];
                int startX = rankIndex[i * 3 + 1];
                int startY = rankIndex[i * 3 + 2];
                int startZ = startX * frameTotal + startY;
                int endLevel = rankIndex[(i + 1) * 3 + 0];
                int endX = rankIndex[(i + 1) * 3 + 1];
                int endY = rankIndex[(i + 1) * 3 + 2];
                int endZ = endX * frameTotal + endY;
                if (prevZ >= startZ && prevZ <= endZ) {
                    // interpolate the level between the two track points
                    currentLevel = startLevel + (endLevel - startLevel) * (prevZ - startZ) / (endZ - startZ);
                    if (currentLevel >= 140) {
                        Util.random(0, 100);
                    }
                    if (currentLevel >= 155) {
                        effectType = 2;
                        if (currentLevel >= 200) {
                            effectLevel = Util.random(3, 4);
                            break;
                        }
                        effectLevel = Util.random(1, 2);
                        break;
                    }
                    effectType = 0;
                    break;
                }
            }
        }
        effectCount = Tables.particleCounts[effectLevel];
        maxSprites = Tables.spriteCounts[effectLevel];
    }

    /**
     * Does nothing while effectType or effectLevel is 0. Moves particles and sprites only when
     * update is true, so a redraw with update false shows the same state.
     */
    private static void drawEffects(Graphics g, boolean update) {
        if (effectType == 0 || effectLevel == 0) {
            return;
        }
        setFullClip();
        if (effectType == 1) {
            int size = 5;
            for (int i = 0; i < 10; i++) {
                // Particle size shrinks by one every two lanes, giving sizes 4, 4, 3, 3, 2, 2, 1,
                // 1, 1, 1 for lanes 0 to 9.
                if (i % 2 == 0 && --size <= 0) {
                    size = 1;
                }
                int idx = laneCounts[i];
                int w = laneWidths[i];
                int s = laneTimers[i];
                int x = enemyX[i];
                int z = enemyState[i];
                // Lanes whose cell has both of the top two attribute bits set get no particles.
                if ((cellAttributes[idx] & 0xc0) == 192) {
                    continue;
                }
                int p = (frameCounter3 + i) * 15 % 135;
                for (int j = 0; j < 15; j++) {
                    int pi = p + j;
                    // Projection uses 12-bit fixed point: world x is scaled by the lane factor s,
                    // then shifted right by 12.
                    int sx = x + (z >> 1) + (difficulty + offsetX + x + particleX[pi] * s >> 12);
                    // A particle that has landed or left the screen is respawned only if its slot
                    // is within the active count; otherwise it is skipped for this frame.
                    if (particleY[pi] <= 0 || sx <= 0 || sx >= 240) {
                        if (j < 15 * effectLevel / 4) {
                            initParticle(pi);
                            sx = x + (z >> 1) + (difficulty + offsetX + x + particleX[pi] * s >> 12);
                        } else {
                            continue;
                        }
                    }
                    // Height is measured upward from the horizon, so lowering particleY moves the
                    // dot down the screen.
                    int sy = horizonY - ((w + particleY[pi] + offsetY) * s >> 12);
                    if (update) {
                        if (effectType != 2 || player.speed <= 50) {
                            particleX[pi] += particleVx[pi] * 5;
                        }
                        particleY[pi] -= particleVy[pi] * 5;
                    }
                    // A dot landing exactly on the lane's projection origin or on the horizon line
                    // is not drawn.
                    if (sx != x + (z >> 1) && sy != horizonY && sx >= 0 && sy >= 0 && sx <= 240 && sy <= 260) {
                        g.setColor(colors[particleColor[pi]]);
                        g.fillRect(sx, sy, size, size);
                    }
                }
            }
        } else if (effectType == 2) {
            int idx = laneCounts[0];
            // If lane 0 carries both top attribute bits, no streaks or sprites are drawn for the
            // frame.
            if ((cellAttributes[idx] & 0xc0) == 192) {
                return;
            }
            for (int k = 0; k < effectCount; k++) {
                // New streaks start at y -100 to 54, so each one stays hidden until it has fallen
                // below y 54.
                if (k < effectCount && particleY[k] > 54) {
                    g.setColor(sparkColors[particleColor[k]]);
                    int dy = Util.random(20, 25) - particleVx[k];
                    g.drawLine(particleX[k], particleY[k], particleX[k] + particleVx[k], particleY[k] + dy);
                }
                if (update) {
                    particleX[k] += particleVx[k];
                    // Gravity adds 2 to the fall speed on each update. A streak is respawned once
                    // it leaves x 0 to 240 or passes y 229.
                    particleVy[k] += 2;
                    particleY[k] += particleVy[k];
                    if (particleX[k] < 0 || particleX[k] > 240 || particleY[k] > 229) {
                        initParticle(k);
                    }
                }
                if (k >= maxSprites) {
                    continue;
                }
                int si = spriteIndex[k];
                // perspective projection of the sprite
                int sz = (laneOffsetsX[si] * spriteAngle[k] >> 12) + laneEnds[si];
                if (sz <= 0) {
                    continue;
                }
                // Screen position is the lateral offset times cameraX divided by depth, measured
                // from centre x 120 and upward from horizonY.
                int sx = 120 + ((laneHeights[si] * spriteAngle[k] >> 12) + spriteOffset[k] + laneStarts[si]) * cameraX / sz;
                int sh = (laneOffsetsY[si] * spriteAngle[k] >> 12) + laneWidths[si];
                int sy = horizonY - sh * cameraX / sz;
                Actor.effectSprite.drawFrame(graphics, 2, spriteFrame[k], sx, sy, 0);
                if (update) {
                    spriteFrame[k]++;
                    // Each sprite shows frames 0 and 1, then is respawned, so it lives two
                    // updates.
                    if (spriteFrame[k] == 2) {
                        resetSprite(k);
                    }
                }
            }
        }
    }

}
