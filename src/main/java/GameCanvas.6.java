/*
 * Holds the game's global state in static fields and performs level teardown, screen shake and the
 * per-frame painting of the HUD, the intro sky and the progress bar. resetGameState releases every
 * level-scoped array, actor and sprite slot so a new level can be loaded. The shake methods move
 * the Graphics origin, and every clip helper subtracts that offset so callers can keep using
 * screen coordinates. paintScreen picks one of three paths: the sky intro, a message screen or the
 * race HUD. The HUD path repaints only the groups whose bits are set in dirtyFlags2 and ends with
 * paintProgress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static final int[] keyCodes = { 169, 170, 177, 171, 190, 172, 173, 174 };
	static final int levelCount;
	static final int slotCount;
	static final int[][] constTable;
	static final int[] constValues;
	static Graphics graphics;
	static byte[] dataBuf;
	static byte[] packedSprites;
	static boolean paused2;
	static long elapsed;
	static boolean menuActive;
	static int frameCounter;
	static int frameCounter2;
	static long startTime;
	public static String message;
	public static int repaintDelay;
	static int screenId;
	static boolean redrawPending;
	static int flashStep;
	static byte[] playerConfig;
	static int gameMode;
	static int[] rankValues;
	static boolean showMenuA;
	static int comboCount;
	static int bestScore2;
	static int bonusTimer;
	static int messageEndTime;
	static int textWidth;
	static int dirtyFlags2;
	static int displayScore;
	static int displayScoreShadow;
	static int displayScoreTarget;
	static int barCurX;
	static int barPrevX;
	static int lightLevel;
	static int levelBase;
	static Image backgroundImage;
	static Sprite[] sprites;
	static byte[][] tileData;
	static Image[][] tileImages;
	static int[][] spritePixels;
	static int flashTimer;
	static int[] itemIds2;
	static int[] itemCounts;
	static boolean[] itemUnlocked;
	static int bonusCount;
	static Sprite[] uiSprites;
	static Sprite dashboard;
	static int cursorIndex;
	static boolean cooling;
	static int[] cachedColors;
	static Image hudImage;
	static Image farBackground;
	static int barColor;
	static Image[][] frameImages;
	static int bgColor;
	static short[] animTable;
	static int[] posX;
	static int[] posY;
	static byte[] cellFlags;
	static int selectIndex;
	static byte[] partCounts;
	static short[][][] collisionMap;
	static short[][] entityTable;
	static int[] markerIds;
	static int[][] flagTable;
	static byte[] markerKinds;
	static short[][] layerA;
	static short[][] layerB;
	static int[] animFrames;
	static int[] animDelays;
	static byte[] animBytes;
	static short[] hotspotIds;
	static short[] cellIndices;
	static byte[] cellStates;
	static int[] drawSegmentIds;
	static int[] drawX;
	static int[] drawCurve;
	static int[] drawZ;
	static int[] drawSlope;
	static int[] drawOffset;
	static int[] drawHeight;
	static int[] drawScale;
	static int[] clipBottom;
	static int[] clipLeft;
	static int[] clipWidth;
	static short[] leftEdgeX;
	static Actor[][] blockGrid;
	static short[] rightEdgeX;
	static Actor[][] blockGridB;
	static int[] edgeLeftX;
	static int[] edgeTop;
	static int[] edgeWidth;
	static int[] intD;
	static short[] paletteIdsA;
	static short[] paletteIdsB;
	static int[] intE;
	static int[] intF;
	static int[] intG;
	static Actor player;
	static Actor bossTrack;
	static Actor nitroSystem;
	static Actor hud;
	static Actor bonusState;
	static Actor extraTrack;
	static Actor[] particles;
	static int medalIndex;
	static int elapsedTime;
	static int lastRank;
	static int rankCount;
	static String nameText;
	static int nameTimer;
	static long bonusTime;
	static int introTimer2;
	static int introStep;
	static boolean canAct;
	static int endTimer;
	static int maxRank;
	static int frameTick;
	static final byte[] letterCodes;
	static int numberStart;
	static int numberEnd;
	static int shakeScale;
	static int shakeTimer;
	static int shakeAmpX;
	static int shakeAmpY;
	static int shakeDir;
	static int shakeLimit;
	static int cameraX2;
	static int cameraYOffset;
	static int[] extraInts;

	/**
	 * Clears inner rows before dropping outer arrays, and calls release() on each actor before
	 * nulling it, so the next level starts from empty tables. A negative playerConfig[4] is
	 * treated as mode 1 when choosing the sprite slot to keep. Slots 0 to 50 are freed, except the
	 * one named by GameData.levels[mode][1]. The method ends with System.gc() so the freed memory
	 * can be reclaimed before the next load.
	 */
	private static void resetGameState() throws Exception {
		cachedColors = null;
		backgroundImage = null;
		ResourceLoader.selectBank(0);
		ResourceLoader.setMode(0);
		ResourceLoader.loadSprite((2 + (playerConfig[5])));
		ResourceLoader.loadSprite(0x05);
		ResourceLoader.loadSprite(0x06);
		ResourceLoader.loadSprite(0x07);
		ResourceLoader.loadSprite(0x08);
		drawSegmentIds = (null);
		drawX = (null);
		drawCurve = (null);
		drawZ = (null);
		drawSlope = (null);
		drawOffset = (null);
		drawHeight = (null);
		drawScale = (null);
		clipBottom = (null);
		clipLeft = (null);
		clipWidth = (null);
		leftEdgeX = (null);
		rightEdgeX = (null);
		extraInts = (null);
		if (blockGrid != null) {
			for (int idx = 0; idx < blockGrid.length; idx++) {
				blockGrid[idx] = (null);
			}
			blockGrid = (Actor[][]) (null);
		}
		if (blockGridB != null) {
			for (int idx = 0; idx < blockGridB.length; idx++) {
				blockGridB[idx] = (null);
			}
			blockGridB = (Actor[][]) (null);
		}
		edgeLeftX = (null);
		edgeTop = (null);
		edgeWidth = (null);
		hudImage = null;
		farBackground = null;
		posX = (null);
		posY = (null);
		cellFlags = (null);
		intD = (null);
		paletteIdsA = (null);
		paletteIdsB = (null);
		animFrames = (null);
		animDelays = (null);
		animTable = (null);
		if (layerA != null) {
			for (int idx = 0; idx < layerA.length; idx++) {
				layerA[idx] = (null);
			}
			layerA = (short[][]) (null);
		}
		if (layerB != null) {
			for (int idx = 0; idx < layerB.length; idx++) {
				layerB[idx] = (null);
			}
			layerB = (short[][]) (null);
		}
		animBytes = (null);
		hotspotIds = (null);
		cellIndices = (null);
		cellStates = (null);
		if (frameImages != null) {
			for (int idx = 0; idx < frameImages.length; idx++) {
				if (frameImages[idx] != null) {
					for (int sub = 0; sub < frameImages[idx].length; sub++) {
						frameImages[idx][sub] = (null);
					}
				}
				frameImages[idx] = (null);
			}
			frameImages = (Image[][]) (null);
		}
		partCounts = null;
		entityTable = (null);
		if (collisionMap != null) {
			for (int idx = 0; idx < collisionMap.length; idx++) {
				if (collisionMap[idx] != null) {
					for (int sub = 0; sub < collisionMap[idx].length; sub++) {
						collisionMap[idx][sub] = null;
					}
					collisionMap[idx] = (null);
				}
			}
			collisionMap = null;
		}
		intE = null;
		intF = null;
		intG = null;
		Actor.lapSplits = null;
		Actor.lapTimes = null;
		Actor.rankPositions = null;
		Actor.lapRecords = null;
		Actor.lapTrail = null;
		Actor.lapFlags = null;
		Actor.lapCache = null;
		dashboard = null;
		if (player != null) {
			(player).release();
			player = null;
		}
		if (extraTrack != null) {
			(extraTrack).release();
			extraTrack = null;
		}
		if (hud != null) {
			(hud).release();
			hud = null;
		}
		if (nitroSystem != null) {
			(nitroSystem).release();
			nitroSystem = null;
		}
		if (bossTrack != null) {
			(bossTrack).release();
			bossTrack = null;
		}
		if (bonusState != null) {
			(bonusState).release();
			bonusState = null;
		}
		if (particles != null) {
			for (int idx = 0; idx < particles.length; idx++) {
				if (particles[idx] != null) {
					(particles[idx]).release();
					particles[idx] = null;
				}
			}
			particles = (null);
		}
		if (Actor.actorGrid != null) {
			for (int idx = 0; idx < Actor.actorGrid.length; idx++) {
				Actor.actorGrid[idx] = (null);
			}
			Actor.actorGrid = (null);
		}
		itemIds2 = (null);
		itemCounts = (null);
		itemUnlocked = (null);
		if (tileData != null) {
			for (int idx = 0; idx < tileData.length; idx++) {
				tileData[idx] = (null);
			}
			tileData = (null);
		}
		if (tileImages != null) {
			for (int idx = 0; idx < tileImages.length; idx++) {
				tileImages[idx] = (null);
			}
			tileImages = (Image[][]) (null);
		}
		if (spritePixels != null) {
			for (int idx = 0; idx < spritePixels.length; idx++) {
				spritePixels[idx] = (null);
			}
			spritePixels = (null);
		}
		Actor.actorOrder = (null);
		Actor.actorCount = null;
		ResourceLoader.clearAll();
		final byte mode = (playerConfig[4] < 0 ? ((byte) 1) : playerConfig[4]);
		final int keepIndex = GameData.levels[mode][1];
		// free every sprite slot except the one for the current level
		for (int i = 0; i < 51; i++) {
			if (i != keepIndex) {
				clearSpriteSlot(i);
			}
		}
		markerIds = (null);
		markerKinds = (null);
		flagTable = (null);
		Actor.actorMap = (null);
		releaseLayers();
		System.gc();
	}

	/**
	 * A new shake replaces the current one only when no shake is running or its limit is at least
	 * the current one. A weaker request therefore cannot cut short a stronger shake. Each call
	 * restarts the countdown at the full scale with a positive direction.
	 */
	static void startShake(final int scale, final int ampX, final int ampY, final int limit) {
		if (shakeTimer <= 0 || shakeLimit <= limit) {
			shakeScale = (scale);
			shakeAmpX = (ampX);
			shakeAmpY = (ampY);
			shakeLimit = (limit);
			shakeDir = (1);
			shakeTimer = (shakeScale);
		}
	}

	/**
	 * Stops any shake at once and puts the drawing origin back at screen zero.
	 */
	private static void resetShake() {
		shakeTimer = (0);
		moveOrigin(0, 0);
	}

	/**
	 * Does nothing while cooling or canAct is set, which are the message and sky screens. amount
	 * is a 12-bit fixed-point factor that fades linearly with the timer. For example, scale 10,
	 * limit 4 and timer 10 give (40<<12)/10 = 16384, so ampX 3 moves the origin 12 px. At timer 5
	 * the same shake moves only 6 px. The sign flips on every call, which makes the origin jitter
	 * from side to side.
	 */
	private static void updateShake(int steps) throws Exception {
		if (cooling) {
			return;
		}
		if (canAct) {
			return;
		}
		if (shakeTimer > 0) {
			final int amount = ((shakeTimer * shakeLimit) << 12) / shakeScale;
			moveOrigin((shakeAmpX * amount >> 12) * shakeDir, (shakeAmpY * amount >> 12) * shakeDir);
			shakeDir = -(shakeDir);
			// steps can exceed the time left, so the timer may go negative. The test below uses <=
			// for that reason.
			shakeTimer -= (steps);
			if (shakeTimer <= 0) {
				moveOrigin(0, 0);
				return;
			}
		}
	}

	/**
	 * Graphics.translate adds to the current translation, so only the difference from the stored
	 * offset is applied. cameraX2 and cameraYOffset always hold the absolute offset now in effect.
	 */
	private static void moveOrigin(final int nx, final int ny) {
		graphics.translate(nx - cameraX2, ny - cameraYOffset);
		cameraX2 = (nx);
		cameraYOffset = (ny);
	}

	/**
	 * Covers rows 60 to 348, the play area between the top bar (rows 0 to 59) and the bottom bar
	 * (from row 349), which paintMessage and the HUD fill.
	 */
	private static void setFullClip() {
		clipTo(0, 60, 240, 289);
	}

	/**
	 * Subtracts the shake offset so that x and y stay in untranslated screen coordinates, even
	 * while the origin is moved.
	 */
	private static void clipTo(final int x, final int y, final int width, final int height) {
		graphics.setClip((x - cameraX2), y - cameraYOffset, width, height);
	}

	/**
	 * Works like clipTo, but intersects with the current clip instead of replacing it.
	 */
	private static void clipRectTo(final int x, final int y, final int width, final int height) {
		graphics.clipRect((x - cameraX2), y - cameraYOffset, width, height);
	}

	/**
	 * Resets the origin first, so the HUD is always drawn without shake.
	 */
	private static void paintScreen() throws Exception {
		int x, y, width, flags;
		moveOrigin(0, 0);
		// During the mode-0 intro the level sprite slides down as introTimer2 rises. For example,
		// introTimer2 1638 gives y = 140 + 100*1638/3276 = 190, and the end of the range gives
		// about 240.
		if (introTimer2 < 3276 && playerConfig[4] == 0) {
			if (displayScore < displayScoreShadow) {
				uiSprites[3].frame = 0;
				drawTextBlock(wrapText(ResourceLoader.getLabel(94), 3, 160), 3, 120, 150, 17);
			}
			y = 140 + 100 * introTimer2 / 3276;
			sprites[GameData.levels[0][1]].draw(graphics, 0, y, 0 + 380, 0);
		}
		if (introStep > 0) {
			dashboard.draw(graphics, 20, 120, 0 + 190, 0);
		}
		if (canAct) {
			paintSky();
			drawLogo();
		} else if (cooling) {
			clipTo(0, 0, 0 + 240, 380);
			paintMessage(ResourceLoader.getBytes(messageEndTime), 352, 17);
			barPrevX = 4096;
			barCurX = 0;
		} else {
			// one HUD group per frame is refreshed, cycling through six groups
			flags = (1 << frameCounter % 6);
			clipTo(0, 0, 0 + 240, 380);
			if (redrawPending) {
				// Setting barPrevX to 4096 and barCurX to 0 makes them differ from the displayed
				// values, which forces paintProgress to repaint the whole bar.
				barPrevX = 4096;
				barCurX = 0;
				flags |= 0x40;
				graphics.setColor(barColor);
				fillClippedRect(0, 0, 240, 60);
				graphics.setColor(bgColor);
				fillClippedRect(0, 349, 240, 31);
				if (gameMode == 0 || gameMode == 1 || gameMode == 5) {
					uiSprites[3].frame = 0;
					uiSprites[3].draw(graphics, 0 + 134, 132, 3 + 12, 0);
				}
				drawLogo();
				if (gameMode == 3 || gameMode == 2) {
					// Modes 2 and 3 mark bits 8, 64, 128, 2048, 4096, 8192 and 65536 dirty. The
					// other modes get 8, 16, 32, 64, 128 and 65536 instead.
					dirtyFlags2 |= 80072;
				} else {
					dirtyFlags2 |= 65784;
				}
				if (gameMode != 4 && gameMode != 3 && gameMode != 2) {
					dirtyFlags2 |= 4;
				}
				if (bonusTimer > 0 && gameMode != 3 && gameMode != 2) {
					dirtyFlags2 |= 1;
				}
				if ((dirtyFlags2 & 0x10) != 0) {
					uiSprites[3].frame = 0;
					drawString("/", 3, 34, 3, 17);
				}
				x = 60;
				y = 69;
				if (gameMode == 2 || gameMode == 3) {
					x = 3;
					y = 9;
				}
				uiSprites[3].frame = 0;
				drawLocalizedText(23, 3, x, 5, 20);
				drawString("/" + maxRank, 3, y + 2, 20, 20);
			}
			drawLogo();
			if (dirtyFlags2 != 0) {
				graphics.setColor(barColor);
				System.out.println("wanted1");
				// Bit 2 redraws the gauge background and bit 4 its filled part. Each bit is
				// cleared once it has been painted.
				if ((flags & 0x42) != 0) {
					System.out.println("wanted2");
					if ((dirtyFlags2 & 2) != 0) {
						System.out.println("wanted3");
						uiSprites[3].frame = 0;
						uiSprites[3].draw(graphics, 0 + 134, 132, 3 + 12, 0);
						dirtyFlags2 &= 0xfffffffd;
					}
					if ((dirtyFlags2 & 4) != 0) {
						System.out.println("wanted4");
						// The filled width scales comboCount from 0–250 to 0–104 px. For example,
						// 125 gives 52 px. A clip of that width shows only part of frame 1 over
						// frame 0.
						width = (comboCount * 104 / 250);
						if (width > 0) {
							System.out.println("wanted5");
							clipTo((0 + 134 - 2), 0, width, 60);
							uiSprites[3].frame = 1;
							uiSprites[3].draw(graphics, 0 + 134, 132, 3 + 12, 0);
							clipTo(0, 0, 0 + 240, 380);
							uiSprites[3].frame = 0;
						}
						dirtyFlags2 &= 0xfffffffb;
					}
				}
				if ((dirtyFlags2 & 8) != 0 && (flags & 0x44) != 0) {
					// The shown lap is clamped to the range 1 to maxRank, so the count cannot go
					// below 1 or above the total.
					final int laps = Math.min(Math.max((player).laps, 1), maxRank);
					uiSprites[3].frame = 0;
					x = 69;
					if (gameMode == 3 || gameMode == 2) {
						x = 9;
					}
					fillClippedRect(x - 7, 20, 7, 3 + 6);
					drawString("" + laps, 3, x + 2, 0 + 20, 20 + 4);
					dirtyFlags2 &= 0xfffffff7;
				}
				if (gameMode != 3 && gameMode != 2 && (dirtyFlags2 & 16) != 0
					&& (flags & 0x48) != 0) {
					fillClippedRect(1, 3, 30, 29);
					if (gameMode == 1) {
						x = cursorIndex;
						uiSprites[3].frame = 0;
					} else {
						x = medalIndex + 1;
						// Frame 1 is used for medal positions 0 to 2 and frame 0 for all others.
						uiSprites[3].frame = (medalIndex < 3 ? 1 : 0);
					}
					uiSprites[3].draw(graphics, 135 + x, 1, 3, 0);
					dirtyFlags2 &= 0xffffffef;
				}
				if (gameMode != 3 && gameMode != 2 && (dirtyFlags2 & 32) != 0
					&& (flags & 0x48) != 0) {
					// Mode 1 shows rankValues[0] and the other modes show selectIndex. Both are
					// drawn one-based: the code subtracts 1 for mode 1 and adds 1 when drawing.
					x = (gameMode == 1 ? (rankValues[0] - 1) : selectIndex);
					fillClippedRect(39, 3, 8 + 4, 3 + 6);
					uiSprites[3].frame = 0;
					drawString("" + (x + 1), 3, 39, 3, 20);
					dirtyFlags2 &= 0xffffffdf;
				}
				if ((dirtyFlags2 & 64) != 0 && (flags & 0x50) != 0) {
					fillClippedRect(168, 0, 70, 8 + 4);
					uiSprites[3].frame = 1;
					drawFormattedNumber(bestScore2, 108, 0, 3, 190 + 48, 0, 20 + 4);
					dirtyFlags2 &= 0xffffffbf;
					uiSprites[3].frame = 0;
				}
				if ((dirtyFlags2 & 512) != 0) {
					dirtyFlags2 &= 0xfffffdff;
				}
				if ((dirtyFlags2 & 1024) != 0) {
					fillClippedRect(0, 41, 30, 16 + 3);
					dirtyFlags2 &= 0xfffffbff;
				}
				// The message line is part of the group tested with 0x41, and bit 128 first clears
				// its band. Modes 4 and 5 clear a wider band than the others.
				if ((flags & 0x41) != 0) {
					if ((dirtyFlags2 & 128) != 0) {
						if (gameMode == 4 || gameMode == 5) {
							x = 30;
							y = 41;
							width = 240;
						} else {
							x = 30;
							y = 41;
							width = 180 + 30;
						}
						fillClippedRect(x, y, width, 16 + 3);
						dirtyFlags2 &= 0xffffff7f;
					}
					if ((dirtyFlags2 & 1) != 0) {
						if (messageEndTime != -1) {
							final String line = ResourceLoader.getLabel(messageEndTime);
							uiSprites[3].drawText(line, 0, (line).length());
							final int lineH = Sprite.lineHeight;
							// The text is centred on x = 120 using half of Sprite.lineHeight.
							// Outside modes 4 and 5 it is kept clear of the left 30 px.
							x = (120 - ((lineH >> 1)));
							if (gameMode != 4 && gameMode != 5 && x < 30) {
								x = (30);
							}
							// Label 88 carries a number. textWidth is scaled by 1000/914 when
							// showMenuA is false, so 914 becomes 1000. formatNumber writes it into
							// letterCodes, and clipStart and clipEnd limit drawing to that span
							// before being reset to -1.
							if (messageEndTime == 88) {
								width = (textWidth);
								if (!showMenuA) {
									width = width * 1000 / 914;
								}
								formatNumber(width, (showMenuA ? 106 : 107), 0);
								uiSprites[3].drawText(new String(letterCodes, "UTF-8"), numberStart, numberEnd);
								x -= ((Sprite.lineHeight >> 1));
								Sprite.clipStart = (numberStart);
								Sprite.clipEnd = (numberEnd);
								drawUtf8Text(letterCodes, 3, x + lineH, 3 + 43, 20);
								Sprite.clipStart = (-1);
								Sprite.clipEnd = (-1);
							}
							drawLocalizedText(messageEndTime, 3, x, 43 + 3, 20);
							if (messageEndTime != 88) {
								Math.min(bonusCount, 3);
							}
						}
						dirtyFlags2 &= 0xfffffffe;
					}
				}
				if ((player).lives != -1) {
					if ((dirtyFlags2 & 2048) != 0) {
						if (gameMode == 3) {
							// Mode 3 indexes rankValues by the medal position, capped at 2. Mode 2
							// first moves one place down, unless the medal position is already 0,
							// and then reads the table in reverse with 2 - rank.
							int rank = (medalIndex);
							if (rank > 2) {
								rank = (2);
							}
							uiSprites[3].frame = 2;
							drawLocalizedText(66 + rank, 3, 120, 5, 17);
							drawString(formatTime(rankValues[0 + rank], 11), 3, 120, 3 + 19, 17);
						} else if (gameMode == 2) {
							int rank = (medalIndex);
							if (medalIndex > 0) {
								rank--;
							}
							if (rank > 2) {
								rank = (2);
							}
							uiSprites[3].frame = 2;
							drawLocalizedText(66 + rank, 3, 120, 5, 17);
							drawString(formatTime(rankValues[2 - rank], 11), 3, 120, 3 + 19, 17);
						}
						dirtyFlags2 &= 0xfffff7ff;
					}
					if ((dirtyFlags2 & 4096) != 0) {
						uiSprites[3].frame = 3;
						if (gameMode == 3) {
							drawLocalizedText(47, 3, 120, 40, 17);
							uiSprites[3].frame = 2;
							drawLocalizedText(69, 3, 235, 3 + 37, 20 + 4);
						} else if (gameMode == 2) {
							drawLocalizedText(48, 3, 120, 40, 17);
						}
						uiSprites[3].frame = 3;
						drawString(formatTime(elapsedTime, 11), 3, 120, 22 + 40, 17);
					}
					if ((dirtyFlags2 & 8192) != 0) {
						if (gameMode == 3) {
							if (bonusTime > 0L) {
								drawString("+" + bonusTime + ".0 S", 3, 235, 22 + 40, 20 + 4);
							} else {
								drawString("0.0 S", 3, 235, 22 + 40, 20 + 4);
							}
						} else if (gameMode == 2) {
							if (rankCount > 0) {
								uiSprites[3].frame = 0;
								drawString("" + lastRank, 3, 120, 20 + 60, 17);
							}
							// nameText shows only while nameTimer is positive, and it counts down
							// one step per painted frame.
							if (nameText != null && nameTimer > 0) {
								uiSprites[3].frame = 1;
								drawString(nameText, 3, 120, 60 + 60, 17);
								nameTimer--;
							}
						}
					}
				}
				redrawPending = (true);
				if ((dirtyFlags2 & 65536) != 0 && (flags & 0x60) != 0) {
					drawSpeedometer();
					dirtyFlags2 &= 0xfffeffff;
				}
			}
			paintProgress();
			clipTo(0, 0, 0 + 240, 380);
			// A full gauge (comboCount 250) is redrawn every frame. On screens 47, 48, 49 and 51
			// it blinks, switching frames every 8 ticks of frameTick.
			if ((gameMode == 0 || gameMode == 1 || gameMode == 5) && comboCount == 250) {
				if (screenId == 47 || screenId == 48 || screenId == 49 || screenId == 51) {
					uiSprites[3].frame = (((frameTick >> 3) & 1) == 0 ? 0 : 1);
				}
				uiSprites[3].draw(graphics, 0 + 134, 132, 3 + 12, 0);
			}
			uiSprites[3].frame = 0;
			// The title stays up while flashTimer is positive. It falls by flashStep on each frame
			// that paints it.
			if (flashTimer > 0) {
				flashTimer -= flashStep;
				drawTitle(240 / 2, 141);
			}
		}
		// lives == -1 shows the results table: three rows 15 px apart, starting at y 70. Mode 4
		// shows only the heading. Modes 1 and 2 list rankValues from index 2 down to 0, and mode 3
		// lists it from 0 up to 2.
		if ((player).lives == -1) {
			uiSprites[3].frame = 0;
			drawLocalizedText(49, 3, 120, 40, 17);
			y = 60 + 10;
			int i = 0;
			String label = "";
			if (gameMode == 4) {
				uiSprites[3].frame = 1;
				return;
			}
			for (; i < 3; i++, y += 15) {
				uiSprites[3].frame = 1;
				drawLocalizedText(66 + i, 3, 110, y, 20 + 4);
				if (gameMode == 1) {
					label = "" + rankValues[3 - 1 - i] + " ";
				} else if (gameMode == 2) {
					label = formatTime(rankValues[3 - 1 - i], 11);
				} else if (gameMode == 3) {
					label = formatTime(rankValues[0 + i], 11);
				}
				drawString(label, 3, 130, y, 20);
			}
		}
	}

	/**
	 * The base level is 1024, plus the player's progress through the current segment scaled to
	 * 0–512. For example, checkpoints 100 and 300 with progress 200 give ratio 256 and a level of
	 * 1280. The method needs segmentIndex of at least 1 and two distinct checkpoints.
	 */
	private static void computeLight(final int step) {
		lightLevel = (1024);
		final int cpPrev = (player).checkpoints[Actor.segmentIndex - 1];
		final int cpNext = (player).checkpoints[Actor.segmentIndex];
		int ratio = ((player).progress - cpPrev) * 512 / (cpNext - cpPrev);
		if (ratio > 768) {
			ratio = (768);
		} else if (ratio < 0) {
			ratio = (0);
		}
		lightLevel += (ratio);
		// While the player moves, the level is blended from levelBase towards the segment value by
		// min(max(step*5, 0), 4096)/4096. For example, step 410 gives about half. frameTick & 16
		// then adds 0 or 16, switching every 16 ticks.
		if ((player).progress != (player).prevProgress) {
			lightLevel = levelBase
				+ (Math.min(Math.max(step * 5, 0), 4096) * ((lightLevel & 2047) - levelBase) >> 12);
			lightLevel += (frameTick & 16);
		}
	}

	private static void paintSky() {
		final int topBg = 40;
		final int bottomBg = 35;
		int topH = 0;
		int bottomH = 0;
		int slant = 0;
		// remain counts up as endTimer falls. For the first 2048 units the black bars grow; for
		// the next 1638 the line extends. After that the animated strip loops.
		final int remain = (14336 - endTimer);
		clipTo(0, 0, 240, 380);
		if (remain < 2048) {
			// For example, remain 1024 gives a top bar of 20 px and a bottom bar of 17 px. The
			// header sprite is pushed up by the part of the top bar not yet shown.
			topH = ((topBg * remain) / 2048);
			bottomH = ((bottomBg * remain) / 2048);
		} else {
			topH = (topBg);
			bottomH = (bottomBg);
			if (remain < 2048 + 1638) {
				// For example, remain 2867 gives 169*819/1638 = 84 px of line, growing from the
				// right edge.
				slant = ((169 * (remain - 2048)) / 1638);
			} else {
				slant = (169);
			}
		}
		byte mode;
		if ((mode = playerConfig[4]) == 1) {
			uiSprites[3].frame = 0;
			drawTextBlock(wrapText(ResourceLoader.getLabel(95), 3, 160), 3, 120, 60, 17);
			sprites[GameData.levels[mode][1]].draw(graphics, 0, -20, 0 + 380, 0);
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, topH);
		graphics.fillRect(0, 380 - bottomH, 240, 380);
		sprites[0x1c].draw(graphics, 0, 0, topH - topBg, 0);
		graphics.setColor(7704471);
		graphics.drawLine(240, 20, 240 - slant, 20);
		uiSprites[0].frame = 0;
		drawLocalizedText(70, 0, 120, 25 - (topBg - topH), 17);
		if (screenId != 43) {
			uiSprites[3].frame = 0;
			drawLocalizedText(72, 3, 120, 363 + (bottomBg - bottomH), 3);
		}
		if (remain > 2048) {
			if (remain < 2048 + 1638) {
				// While the line is still growing, the strip is revealed through Actor.clipDraw in
				// step with it. Once that is done, frame columns cycle with frameTick.
				Actor.clipDraw(sprites[0x1c], 0, 0, 0 + 345, remain - 2048, 3686);
			} else {
				final int frames = (sprites[0x1c].frameWidth(1));
				sprites[0x1c].draw(graphics, 1, frameTick % frames, 0, 0 + 345, 0);
			}
		}
	}

	/**
	 * Fills both bars with black. A null message or screen 43 leaves only the bars and the logo.
	 */
	private static void paintMessage(final byte[] msg, final int y, final int anchor) {
		graphics.setColor(0);
		fillClippedRect(0, 0, 240, 60);
		fillClippedRect(0, 349, 240, 31);
		if (msg != null && screenId != 43) {
			drawString(wrapBytes(msg, 3, 230), 3, 120, y, anchor);
		}
		drawLogo();
	}

	/**
	 * Repaints only when the target or the shadow value has changed since the last paint. The clip
	 * starts at the left end of the old or new shadow position, whichever is smaller.
	 */
	private static void paintProgress() {
		if (barPrevX != displayScoreTarget || barCurX != displayScoreShadow) {
			int clipX;
			clipTo(clipX = (21 + ((Math.min(barCurX, displayScoreShadow) * 91) >> 12)), 365, 103, 2 + 10);
			final int y = 379;
			dashboard.draw(graphics, 6, 21, y, 0);
			// Values in the range 0–4096 map to 0–91 px, offset by 30. For example, 2048 lands at
			// x 75. Each of the nine rows is shifted one pixel left per row, which gives a slanted
			// bar. A row drawn later covers one drawn earlier.
			final int startX = ((displayScore * 91) >> 12) + 21 + 9;
			final int shadowX = ((displayScoreShadow * 91) >> 12) + 21 + 9;
			final int targetX = ((displayScoreTarget * 91) >> 12) + 21 + 9;
			int h = -1;
			while (++h < 9) {
				graphics.setColor(EffectTables.table[0][h]);
				graphics.drawLine(startX - h, 366 + h, 121 - h, 366 + h);
				if (displayScore != displayScoreTarget) {
					graphics.setColor(EffectTables.table[1][h]);
					graphics.drawLine(targetX - h, 366 + h, startX - h, 366 + h);
				}
				if (displayScore != displayScoreShadow) {
					graphics.setColor(EffectTables.table[2][h]);
					graphics.drawLine(shadowX - h, 366 + h, startX - h, 366 + h);
				}
			}
			// Stores the values just drawn, so the next frame skips the repaint unless one of them
			// changes.
			barPrevX = (displayScoreTarget);
			barCurX = (displayScoreShadow);
		}
	}
}
