/*
 * Runs a name-entry screen and the weather effects drawn over a perspective road. The name screen
 * draws a grid keyboard, moves a highlighted cursor with key presses, and builds playerName up to
 * 8 characters before saving and changing state. For weather, updateWeather chooses snow or rain
 * and an intensity, resetParticle and resetSplash seed the particle arrays, and drawWeather draws
 * snow flakes per visible segment or screen-space rain streaks plus splash frames. All of it
 * shares static state: the particle arrays, particleBlockOffset, which ties blocks of 15 snow
 * particles to visible segments, and the segment projection arrays that projectSegments fills
 * before drawing.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionHandler extends GameCanvas implements Runnable {
    static final int[][] stageInfo;
    static final int[] constantTable;
    static ScaledGraphics renderer;
    /**
     * An entry below zero is treated as a pressed key throughout this code.
     */
    static byte[] keyStates;
    static long timeStamp;
    static long lastTimeStamp;
    static boolean running;
    static int frameCount;
    static int state;
    static byte subState;
    static boolean screenDirty;
    static boolean inputLocked;
    static boolean stateEntered;
    static boolean[] unlockedStages;
    static int[] bestTimes;
    static byte[] progress;
    static boolean freePlay;
    static int freePlayStage;
    static Button[] sprites;
    static Button[] buttons;
    static int focalLength;
    static int currentSegment;
    static int cameraHeight;
    static int horizonY;
    static int cameraX;
    static int cameraShift;
    static int segmentLength;
    static byte[] segmentFlags;
    static int[] visibleSegments;
    static int[] segmentX;
    static int[] segmentZ;
    static int[] segmentY;
    static int[] segmentDirX;
    static int[] segmentDirZ;
    static int[] segmentDirY;
    static int[] segmentScale;
    static int[] segmentScreenX;
    static int[] segmentScreenWidth;
    static Sprite player;
    static int lastSegment;
    /**
     * Grid of key labels; null cells are gaps that widen the key drawn to their left and are
     * skipped by cursor movement.
     */
    private static String[][] keyboard;
    static int keyRow;
    static int keyColumn;
    public static String playerName;
    /**
     * Flat triples of (level, segment, offset) marking the weather level at points along the
     * track.
     */
    static int[] weatherPoints;
    static int weatherPointCount;
    static int weatherLevel;
    static final int[] snowColors;
    static final int[] rainColors;
    /**
     * Snow indexes these in blocks of 15 at (block + particleBlockOffset) * 15 % 135, while rain
     * uses only indices below dropCount.
     */
    static int[] particleX;
    static int[] particleY;
    static byte[] particleColor;
    static byte[] particleDx;
    static byte[] particleDy;
    static int weatherSegment;
    static int lastWeatherSegment;
    static int particleBlockOffset;
    static int weatherType;
    static int weatherIntensity;
    static int dropCount;
    /**
     * Each splash is placed relative to one of the first three projected segments, at depth
     * splashZ along that segment's direction.
     */
    static int[] splashX;
    static int[] splashZ;
    static short[] splashSegment;
    static short[] splashFrame;
    static int splashCount;

    // On-screen keyboard for entering the player's name
    private static void updateNameEntry() throws Exception {
        int rows = keyboard.length;
        int columns = keyboard[0].length;
        // On the first frame of this state, an existing name skips the screen: state 16 goes to
        // state 0, any other returns to the menu.
        if (stateEntered) {
            if (playerName != null && playerName.length() > 0) {
                if (state == 16) {
                    setState(0);
                    return;
                }
                returnToMenu();
                return;
            }
            // Fresh entry: resets cursor and name, fills the special key cells in the bottom rows,
            // draws the static title art once and saves it so later frames only restore it.
            keyRow = 0;
            keyColumn = 0;
            playerName = new String();
            keyboard[rows - 1][0] = " ";
            keyboard[rows - 2][2] = BitReader.text(2);
            keyboard[rows - 2][columns - 3] = BitReader.text(0);
            clearScreen();
            sprites[33].renderTile(renderer, 11, 120, 320, 2);
            sprites[33].renderTile(renderer, 11, 120, 0, 0);
            buttons[1].paletteIndex = 0;
            drawStringAt(BitReader.text(184), 1, 120, 35, 17);
            sprites[33].renderTile(renderer, 32, 120, 60, 0);
            sprites[33].renderTile(renderer, 25, 120, 60, 0);
            saveBackground();
        }
        restoreBackground();
        // Keys are 20 wide with a 2 gap, centred; e.g. 10 columns gives rowWidth 218 and startX 11
        // + 198 = 209, so the leftmost column lands at 209 - 9 * 22 = 11.
        int rowWidth = 22 * columns - 2;
        int startX = (240 - rowWidth >> 1) + rowWidth - 20;
        int x = startX;
        int y = 110;
        int width = 20;
        for (int row = 0; row < rows; row++) {
            // Keys are laid out right to left; an empty cell widens the key left of it
            for (int column = columns - 1; column >= 0; column--) {
                if (keyboard[row][column] != null) {
                    if (keyRow == row && keyColumn == column) {
                        ScaledGraphics.setColor(1585208);
                        ScaledGraphics.fillRect(x, y, width, 24);
                        buttons[1].paletteIndex = 1;
                    } else {
                        buttons[1].paletteIndex = 0;
                    }
                    ScaledGraphics.setColor(16777215);
                    ScaledGraphics.drawRect(x, y, width - 1, 23);
                    drawStringAt(keyboard[row][column], 1, x + (width >> 1), y + 12, 3);
                    // Reset to 0 so the +20 below gives the next key the default width of 20.
                    width = 0;
                } else {
                    width += 2;
                }
                x -= 22;
                width += 20;
            }
            x = startX;
            width = 20;
            y += 26;
        }
        buttons[2].paletteIndex = 1;
        drawStringAt(playerName, 2, 120, 66, 17);
        // The cursor blinks, visible in 5 of every 10 frames, and only while there is room for
        // another character.
        if (playerName.length() < 8 && frameCount % 10 < 5) {
            buttons[2].measureText(playerName, 0, playerName.length());
            int textWidth = Button.textWidth;
            // Placed 2 pixels past the end of the centred name; with an empty name it is centred
            // at 120 instead.
            int cursorX = (240 - textWidth >> 1) + textWidth + 2;
            int anchor = 20;
            if (textWidth <= 0) {
                cursorX = 120;
                anchor = 17;
            }
            drawStringAt("_", 2, cursorX, 66, anchor);
        }
        showPrompt(BitReader.text(2), BitReader.text(1));
        if (keyStates[18] < 0 || keyStates[15] < 0 || keyStates[6] < 0) {
            String key = keyboard[keyRow][keyColumn];
            int length = playerName.length();
            // Finishing needs a non-empty name. Within this screen a space is only appended to a
            // non-empty name, so the first character is never a space and the trim loop cannot
            // empty the string.
            if (key.equals(BitReader.text(0))) {
                if (length > 0) {
                    while (playerName.substring(playerName.length() - 1).equals(" ")) {
                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                    try {
                        saveRecord();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setState(0);
                }
            } else if (key.equals(" ")) {
                // A space is accepted only after at least one character and while under the
                // 8-character limit.
                if (length > 0 && length < 8) {
                    playerName = new StringBuffer().append(playerName).append(" ").toString();
                }
            } else if (key.equals(BitReader.text(2))) {
                if (length > 0) {
                    playerName = playerName.substring(0, length - 1);
                }
            } else if (length < 8) {
                playerName = new StringBuffer().append(playerName).append(key).toString();
            }
        }
        // Adding rows - 1 instead of subtracting 1 keeps the modulo nonnegative, so row 0 with 4
        // rows wraps to 3.
        if (keyStates[11] < 0 || keyStates[3] < 0) {
            keyRow = (keyRow + rows - 1) % rows;
            skipEmptyKey(-1);
        } else if (keyStates[12] < 0 || keyStates[9] < 0) {
            keyRow = (keyRow + 1) % rows;
            skipEmptyKey(-1);
        } else if (keyStates[13] < 0 || keyStates[5] < 0) {
            keyColumn = (keyColumn + columns - 1) % columns;
            skipEmptyKey(-1);
        } else if (keyStates[14] < 0 || keyStates[7] < 0) {
            keyColumn = (keyColumn + 1) % columns;
            // Moving right scans rightwards past gaps; the other moves scan leftwards.
            skipEmptyKey(1);
        }
        // Backing out clears the name so the next visit starts fresh rather than being skipped.
        if (keyStates[19] < 0) {
            returnToMenu();
            playerName = null;
        }
    }

    // Moves the cursor along the row until it lands on a key
    private static void skipEmptyKey(int step) {
        if (keyboard[keyRow][keyColumn] == null) {
            int length = keyboard[0].length;
            int next;
            for (int column = keyColumn; (next = (column + length + step) % length) != keyColumn; column = next) {
                if (keyboard[keyRow][next] != null) {
                    keyColumn = next;
                    return;
                }
            }
        }
    }

    private static void resetSplash(int index) {
        splashSegment[index] = (short) BitReader.random(0, 2);
        // Spread sideways across plus or minus (cameraX + 300) in world units.
        splashX[index] = BitReader.random(-(cameraX + 300), cameraX + 300);
        splashZ[index] = BitReader.random(0, 1024);
        splashFrame[index] = 0;
    }

    private static void resetParticle(int index) {
        int[] colors;
        if (weatherType == 1) {
            // Snow lives in world space relative to its segment, with a horizontal drift forced
            // nonzero and a fall speed per step.
            particleX[index] = BitReader.random(-800, 800);
            particleY[index] = BitReader.random(120, 1400);
            do {
                particleDx[index] = (byte) BitReader.random(-2, 2);
            } while (particleDx[index] == 0);
            particleDy[index] = (byte) BitReader.random(1, 4);
            colors = snowColors;
        } else {
            if (weatherType != 2) {
                return;
            }
            // Rain slants more at higher speed
            int slant = 1;
            if (player.speed > 341333) {
                slant = 3;
            } else if (player.speed > 227555) {
                slant = 2;
            }
            // Rain lives in screen space, starting above or near the top so drops fall into view.
            particleX[index] = BitReader.random(0, 240);
            particleY[index] = BitReader.random(-100, 54);
            int offset = particleX[index] - 120;
            // Drift grows with distance from screen centre so streaks fan outward; e.g. x 200 at
            // slant 3 gives 80 * 3 / 80 = 3, and x 40 gives -3.
            particleDx[index] = (byte) (offset * slant / 80);
            particleDy[index] = 15;
            colors = rainColors;
        }
        particleColor[index] = (byte) BitReader.random(0, colors.length - 1);
    }

    private static void resetParticleBlock(int block) {
        // With particleBlockOffset 0 block 2 starts at slot 30; indices wrap within the 135 slots.
        int start = (block + particleBlockOffset) * 15 % 135;
        for (int i = 0; i < 15; i++) {
            // Only the first intensity * 15 / 4 slots are refilled: all 15 at intensity 4, 7 at
            // intensity 2, none at 0.
            if (i < weatherIntensity * 15 / 4) {
                resetParticle(start + i);
            }
        }
    }

    /**
     * Syncs both segment trackers to the camera so updateWeather does not rotate blocks on the
     * next frame, then refills every snow block and splash.
     */
    private static void resetWeather() {
        weatherType = 0;
        weatherSegment = currentSegment;
        lastWeatherSegment = currentSegment;
        particleBlockOffset = 0;
        for (int i = 0; i < 10; i++) {
            resetParticleBlock(i);
        }
        for (int i = 0; i < 15; i++) {
            resetSplash(i);
        }
    }

    private static void updateWeather(boolean active) {
        if (!active) {
            return;
        }
        // On a new segment the offset rotates so each visible segment takes over the block of the
        // one behind it, keeping flakes fixed to the road, and only the farthest block (9) is
        // refilled.
        weatherSegment = currentSegment;
        if (weatherSegment != lastWeatherSegment) {
            particleBlockOffset++;
            particleBlockOffset %= 10;
            lastWeatherSegment = weatherSegment;
            resetParticleBlock(9);
        }
        weatherType = 0;
        // Free play uses its chosen stage; otherwise the stage comes from progress[1].
        int stage = freePlay ? freePlayStage : (int) progress[1];
        // Stages whose first info value is 3 always snow at full intensity and skip the track
        // interpolation.
        if (stageInfo[stage][0] == 3) {
            weatherType = 1;
            weatherIntensity = 4;
            return;
        }
        if (player.segment > 0 && player.segment <= lastSegment) {
            // Track position in the same units as the weather points, so both can be compared
            // directly.
            int position = player.segment * segmentLength + player.x;
            // Interpolate the weather level between the two surrounding track points
            for (int i = 0; i < weatherPointCount - 1; i++) {
                int level = weatherPoints[i * 3 + 0];
                int segment = weatherPoints[i * 3 + 1];
                int offset = weatherPoints[i * 3 + 2];
                int start = segment * segmentLength + offset;
                int nextLevel = weatherPoints[(i + 1) * 3 + 0];
                int nextSegment = weatherPoints[(i + 1) * 3 + 1];
                int nextOffset = weatherPoints[(i + 1) * 3 + 2];
                int end = nextSegment * segmentLength + nextOffset;
                if (position >= start && position <= end) {
                    // Linear interpolation; e.g. level 100 at position 0 and 200 at 1000 gives 160
                    // at position 600, which is rain at intensity 1 or 2.
                    weatherLevel = (position - start) * (nextLevel - level) / (end - start) + level;
                    if (weatherLevel >= 140) {
                        BitReader.random(0, 100);
                    }
                    if (weatherLevel >= 155) {
                        weatherType = 2;
                        if (weatherLevel >= 200) {
                            weatherIntensity = BitReader.random(3, 4);
                            break;
                        }
                        weatherIntensity = BitReader.random(1, 2);
                        break;
                    }
                    weatherType = 0;
                    break;
                }
            }
        }
        // When no point range matches, weatherType stays 0 and the previous intensity is kept for
        // these table lookups.
        dropCount = WeatherTables.dropCounts[weatherIntensity];
        splashCount = WeatherTables.splashCounts[weatherIntensity];
    }

    private static void drawWeather(ScaledGraphics graphics, boolean advance) {
        // Nothing is drawn or advanced when there is no weather or zero intensity.
        if (weatherType != 0 && weatherIntensity != 0) {
            projectSegments();
            if (weatherType == 1) {
                int size = 5;
                for (int i = 0; i < 10; i++) {
                    // Flake size shrinks every second segment from near to far: 4, 4, 3, 3, 2, 2,
                    // then clamps at 1.
                    if (i % 2 == 0 && --size <= 0) {
                        size = 1;
                    }
                    int segment = visibleSegments[i];
                    int baseY = segmentY[i];
                    int scale = segmentScale[i];
                    int screenX = segmentScreenX[i];
                    int screenWidth = segmentScreenWidth[i];
                    // Segments with both top flag bits set get no snow.
                    if ((segmentFlags[segment] & 0xc0) != 192) {
                        int start = (i + particleBlockOffset) * 15 % 135;
                        for (int j = 0; j < 15; j++) {
                            int index = start + j;
                            // segmentScale is 12-bit fixed point, so the product is shifted right
                            // by 12 to reach pixels.
                            int x = screenX + (screenWidth >> 1) + (screenX + cameraX + cameraShift + particleX[index] * scale >> 12);
                            // Particles that fell below 0 or left the screen respawn only if they
                            // fall within the active count for the intensity; the rest are
                            // skipped.
                            if (particleY[index] <= 0 || x <= 0 || x >= 240) {
                                if (j >= weatherIntensity * 15 / 4) {
                                    continue;
                                }
                                resetParticle(index);
                                x = screenX + (screenWidth >> 1) + (screenX + cameraX + cameraShift + particleX[index] * scale >> 12);
                            }
                            int y = horizonY - ((baseY + particleY[index] + cameraHeight) * scale >> 12);
                            if (advance) {
                                if (weatherType != 2 || player.speed <= 50) {
                                    particleX[index] += particleDx[index] * 5;
                                }
                                // Each advancing frame moves a flake five times its stored step.
                                particleY[index] -= particleDy[index] * 5;
                            }
                            // Skips points sitting exactly at the segment centre or the horizon,
                            // and anything outside 240 by 320.
                            if (x != screenX + (screenWidth >> 1) && y != horizonY && x >= 0 && y >= 0 && x <= 240 && y <= 320) {
                                ScaledGraphics.setColor(snowColors[particleColor[index]]);
                                ScaledGraphics.fillRect(x, y, size, size);
                            }
                        }
                    }
                }
            } else if (weatherType == 2) {
                int segment = visibleSegments[0];
                // Rain is suppressed entirely while the nearest segment has both top flag bits
                // set.
                if ((segmentFlags[segment] & 0xc0) == 192) {
                    return;
                }
                for (int i = 0; i < dropCount; i++) {
                    // Drops at y 54 or above are not drawn yet, so new drops appear only after
                    // falling into view.
                    if (i < dropCount && particleY[i] > 54) {
                        ScaledGraphics.setColor(rainColors[particleColor[i]]);
                        int length = BitReader.random(20, 25) - particleDx[i];
                        ScaledGraphics.drawLine(particleX[i], particleY[i], particleX[i] + particleDx[i], particleY[i] + length);
                    }
                    if (advance) {
                        particleX[i] += particleDx[i];
                        // The fall accelerates by 2 per frame from the starting speed of 15; a
                        // drop respawns once it leaves 0 to 240 sideways or passes y 289.
                        particleDy[i] += 2;
                        particleY[i] += particleDy[i];
                        if (particleX[i] < 0 || particleX[i] > 240 || particleY[i] > 289) {
                            resetParticle(i);
                        }
                    }
                    if (i < splashCount) {
                        short splashSeg = splashSegment[i];
                        int depth;
                        // Depth is the segment's z plus its direction scaled by splashZ (12-bit
                        // fixed); splashes at or behind the camera are not drawn or advanced.
                        if ((depth = (segmentDirZ[splashSeg] * splashZ[i] >> 12) + segmentZ[splashSeg]) > 0) {
                            // Perspective divide around screen centre 120 using focalLength /
                            // depth.
                            int x = 120 + ((segmentDirX[splashSeg] * splashZ[i] >> 12) + splashX[i] + segmentX[splashSeg]) * focalLength / depth;
                            int worldY = (segmentDirY[splashSeg] * splashZ[i] >> 12) + segmentY[splashSeg];
                            int y = horizonY - worldY * focalLength / depth;
                            Sprite.effects.drawFrame(renderer, 2, splashFrame[i], x, y, 0);
                            if (advance) {
                                splashFrame[i]++;
                                // Each splash shows frames 0 and 1, then respawns at a new random
                                // spot.
                                if (splashFrame[i] == 2) {
                                    resetSplash(i);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
