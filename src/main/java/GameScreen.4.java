/*
 * Holds a game canvas's shared state in static fields and fills most of it from a packed resource.
 * loadLevel reads the record chosen by slot and keeps only the sub-entry at the given index. It
 * then decodes colors, HUD metrics, tile, sprite, decor, hotspot and per-frame tables into those
 * fields. prepareSprites either rasterizes the tile entries into frame slots from 10 upward, or
 * only marks their sprite ids dirty. buildImageSet turns one cached 64x16 image into a series of
 * one-pixel-tall rows that grow in width, tinted toward two level colors near each end.
 * clearTileMaps and the slot helpers empty or fill the sprite arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * Ascending list of 31 score steps, from 0 to 1000000.
   */
  static final int[] scoreThresholds = new int[] {
      0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
      240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
      700000, 750000, 800000, 850000, 900000, 950000, 1000000,
  };
  static final int[][] itemInfo;
  static final int[][] stageData;
  static Graphics graphics;
  static int gameMode;
  static Sprite[] sprites;
  /**
   * Row buffer for fillGradientRow, which writes up to 518 pixels into it, the widest row
   * buildGradientImages asks for.
   */
  static int[] pixelBuffer;
  /**
   * Sized by loadLevel as 10 + the tile count, so slots 0..9 come first and then one slot per
   * tile, matching the 10 + sec index used in prepareSprites.
   */
  static byte[][] frameMasks;
  static int[][] frameData;
  static Sprite[] uiSprites;
  /**
   * Seven values read by loadLevel. Indices 4, 5 and 6 become cacheCount, y1 and y2 in
   * buildImageSet.
   */
  static int[] hudMetrics;
  /**
   * Source pixels for fillGradientRow, read as 16 rows of 64, so it needs at least 1024 entries.
   */
  static int[] imageCache;
  static Image[] cachedImages;
  /**
   * loadLevel sets panelX and panelY to 66 plus a stored byte, so each lies in 66..321.
   */
  static int panelX;
  static int panelY;
  static int originX;
  static int originY;
  /**
   * Each color field is built by loadLevel from three bytes (red, green, blue) with alpha forced
   * to 0xFF, so it is always opaque.
   */
  static int colorTop;
  static int colorMiddle;
  static int colorBottom;
  static int colorLight;
  static int colorDark;
  static int fadeStart;
  static Image[][] fontImages;
  static int colorLabel;
  static int colorText;

  static int difficulty;

  static int levelHeight;

  static int colorHealth;

  static int colorBack;

  static int bgColor;

  static int colorHighlight;

  /**
   * Bits 4-6 of one level byte (0..7). loadLevel divides by it.
   */
  static byte imageScale;
  static int offsetX;
  static int stepOffset;
  static int flagCount;
  /**
   * Low four bits of the same byte. flagCount counts how many of its lowest imageScale bits are
   * set.
   */
  static int flagBits;

  static int frameTotal;

  /**
   * Angles unpacked per frame, scaled so that 360 maps to 2048.
   */
  static int[] frameDelays;

  static int[] frameOrder;

  static byte[] frameFlags;
  /**
   * -1 when the stored byte is 255, otherwise 0..254.
   */
  static int selectedIndex2;
  static boolean pendingFlag;

  static int comboCount2;
  static int spriteCount;
  static byte[] compressed;
  /**
   * Per sprite, a list of entries whose first value is the entry kind (0..3) and whose length
   * depends on that kind.
   */
  static short[][][] animFrames2;
  static short[][] frameBoxes;
  static int pointCount;
  static int[] decorWidths;
  static int[][] decorColors;
  static byte[] decorFlags;

  /**
   * Per tile, two values when both stored bytes are present; null otherwise. layerB entries carry
   * a third value that starts at 0.
   */
  static short[][] layerA;
  static short[][] layerB;
  static int[] heightTable;
  static int[] tileHeights;
  static int hotspotCount;
  static byte[] hotspotKinds;
  static short[] hotspotIds;

  static short[] cellFlags;
  static byte[] cellAttributes;
  static int spriteDepth;
  static int fadeInTime;
  static int fadeOutTime;
  static int highlightDepth;

  static int paletteSize;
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
  static int colorFrame;
  static int colorLabelBack;
  static int[] cameraXTable;
  static int[] cameraYTable;
  static int[] cameraZTable;
  /**
   * Indexed by sprite id; prepareSprites sets entries when called without texture loading.
   */
  static boolean[] dirtyFlags3;
  /**
   * Triples per track: short, byte, short.
   */
  static int[] rankIndex;
  static int trackCount;

  static int frameCounter3;

  /**
   * Releases the three UI sprites from index 2 down to 0, nulling their frame rows first. Sprite 0
   * keeps frames 0 and 1 intact, and its outer frame slots are not nulled, only their contents.
   */
  private static void clearTileMaps() {
    Sprite sprite;
    if ((sprite = uiSprites[2]) != null) {
      if (sprite.frames != null) {
        for (int m = 0; m < sprite.frameCount; m++) {
          if (sprite.frames[m] != null) {
            for (int n = 0; n < sprite.frames[m].length; n++) {
              sprite.frames[m][n] = null;
            }
            sprite.frames[m] = null;
          }
        }
      }
      sprite.release();
    }
    Sprite sprite1;
    if ((sprite1 = uiSprites[1]) != null) {
      if (sprite1.frames != null) {
        for (int m = 0; m < sprite1.frameCount; m++) {
          if (sprite1.frames[m] != null) {
            for (int n = 0; n < sprite1.frames[m].length; n++) {
              sprite1.frames[m][n] = null;
            }
            sprite1.frames[m] = null;
          }
        }
      }
      sprite1.release();
    }
    Sprite sprite2;
    if ((sprite2 = uiSprites[0]) != null) {
      if (sprite2.frames != null) {
        for (int m = 0; m < sprite2.frameCount; m++) {
          if (m != 1 && m != 0 && sprite2.frames[m] != null) {
            for (int n = 0; n < sprite2.frames[m].length; n++) {
              sprite2.frames[m][n] = null;
            }
          }
        }
      }
      sprite2.release();
    }
  }

  /**
   * Reads the record at slot and walks its sub-entries, keeping rank, cell and count data only
   * from entry skip1. It then reads the shared level fields in a fixed byte order. Every read
   * depends on the previous ones, so the order here must match the resource layout exactly. Any
   * exception stops the decode where it happened.
   */
  private static void loadLevel(int slot, int skip1) {
    try {
      Resources.open("/2");
      Resources.select(slot);
      int na = Resources.readUnsignedByte();
      int nb = 0;
      // only the entry at index skip1 is kept, the others are skipped
      for (int i = 0; i < na; i++) {
        // Each sub-entry starts with 7 ignored bytes, then its count nb, then 38 more ignored
        // bytes.
        Resources.skip(7);
        if (i == skip1) {
          nb = Resources.readUnsignedByte();
        } else {
          Resources.readUnsignedByte();
        }
        Resources.skip(38);
        int rc = Resources.readUnsignedByte();
        if (i == skip1) {
          trackCount = rc;
          rankIndex = new int[trackCount * 3];
          for (int r = 0; r < trackCount; r++) {
            rankIndex[r * 3 + 0] = Resources.readShort();
            rankIndex[r * 3 + 1] = Resources.readUnsignedByte();
            rankIndex[r * 3 + 2] = Resources.readShort();
          }
        } else {
          // Each rank triple takes 5 bytes (short + byte + short), so skipping 5 * rc bytes keeps
          // the stream aligned for entries that are not kept.
          Resources.skip(5 * rc);
        }
        int nc = Resources.readShort();
        if (i == skip1) {
          cellFlags = new short[nc];
          for (int c = 0; c < nc; c++) {
            short v = (short) Resources.readShort();
            cellFlags[c] = v;
          }
        } else {
          Resources.skip(nc * 2);
        }
      }
      hudMetrics = new int[7];
      hudMetrics[0] = Resources.readUnsignedByte();
      hudMetrics[1] = Resources.readUnsignedByte();
      // hudMetrics is allocated here, after the entry loop, so a failure inside the loop leaves
      // the previous array in place.
      panelX = 66 + Resources.readUnsignedByte();
      panelY = 66 + Resources.readUnsignedByte();
      originX = Resources.readUnsignedByte();
      originY = Resources.readUnsignedByte();
      colorTop =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorMiddle =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorBottom =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorLight =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorDark =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      fadeStart = Resources.readShort();
      hudMetrics[2] = Resources.readUnsignedByte();
      hudMetrics[3] = Resources.readUnsignedByte();
      hudMetrics[4] = Resources.readShort();
      hudMetrics[5] = Resources.readShort();
      hudMetrics[6] = Resources.readShort();
      colorLabel =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorText =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      // Three bytes that are read only to advance the stream.
      Resources.readUnsignedByte();
      Resources.readUnsignedByte();
      Resources.readUnsignedByte();
      difficulty = Resources.readShort();
      levelHeight = Resources.readShort();
      colorHealth =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorBack =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      byte th = (byte) Resources.readUnsignedByte();
      imageScale = (byte) ((th & 0x70) >> 4);
      flagBits = (byte) (th & 0x0F);
      // Example: difficulty 100 and imageScale 4 give offsetX = 200 / 4 = 50 and stepOffset = -200
      // / 2 + 25 = -75. If imageScale is 0, this division throws and the catch ends the load.
      offsetX = (difficulty * 2) / imageScale;
      stepOffset = -(offsetX * imageScale) / 2 + offsetX / 2;
      flagCount = 0;
      // Example: flagBits 0b1011 with imageScale 3 checks bits 0..2 (1, 1, 0), so flagCount is 2.
      for (int i = 0; i < imageScale; i++) {
        if ((((flagBits >> i) & 0x1)) == 1) {
          flagCount++;
        }
      }
      bgColor =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorHighlight =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      selectedIndex2 = Resources.readUnsignedByte();
      if (selectedIndex2 == 255) {
        selectedIndex2 = -1;
      }
      colorPanel =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorPanelEdge =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorButton =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorButtonEdge =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorCursor =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      spawnX = Resources.readShort();
      spawnY = Resources.readShort();
      spawnZ = Resources.readShort();
      colorFrame =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      colorLabelBack =
          0xFF000000
              | (Resources.readUnsignedByte() << 16)
              | ((Resources.readUnsignedByte() & 0xFF) << 8)
              | (Resources.readUnsignedByte() & 0xFF);
      spriteDepth = Resources.readShort();
      fadeInTime = Resources.readUnsignedByte();
      fadeOutTime = Resources.readUnsignedByte();
      highlightDepth = Resources.readUnsignedByte();
      paletteSize = Resources.readUnsignedByte();
      // With a zero count, all three bonus arrays become null rather than empty, so readers must
      // check for null.
      if (paletteSize != 0) {
        bonusTable = new int[paletteSize];
        bonusMeta = new short[paletteSize];
        bonusData = new short[paletteSize];
        for (int p = 0; p < paletteSize; p++) {
          bonusTable[p] =
              0xFF000000
                  | (Resources.readUnsignedByte() << 16)
                  | ((Resources.readUnsignedByte() & 0xFF) << 8)
                  | (Resources.readUnsignedByte() & 0xFF);
          bonusMeta[p] = (short) Resources.readShort();
          bonusData[p] = (short) Resources.readShort();
        }
      } else {
        bonusTable = null;
        bonusMeta = null;
        bonusData = null;
      }
      int nt = Resources.readShort();
      if (nt > 0) {
        heightTable = new int[nt];
        tileHeights = new int[nt];
        layerA = new short[nt][];
        layerB = new short[nt][];
        for (int t = 0; t < nt; t++) {
          // 255 marks an unused entry
          int ga_l = Resources.readUnsignedByte();
          if (ga_l == 255) {
            ga_l = -1;
          }
          int ga_d = Resources.readUnsignedByte();
          if (ga_d == 255) {
            ga_d = -1;
          }
          int gb_l = Resources.readUnsignedByte();
          if (gb_l == 255) {
            gb_l = -1;
          }
          int gb_d = Resources.readUnsignedByte();
          if (gb_d == 255) {
            gb_d = -1;
          }
          // An entry is created only when both of its bytes are present. One missing half leaves
          // the whole entry null.
          if (ga_l >= 0 && ga_d >= 0) {
            layerA[t] = new short[2];
            layerA[t][0] = (short) ga_l;
            layerA[t][1] = (short) ga_d;
          }
          if (gb_l >= 0 && gb_d >= 0) {
            layerB[t] = new short[3];
            layerB[t][0] = (short) gb_l;
            layerB[t][1] = (short) gb_d;
            layerB[t][2] = 0;
          }
          heightTable[t] = Resources.readShort();
          tileHeights[t] = Resources.readShort();
        }
      }
      spriteCount = Resources.readShort();
      if (spriteCount > 0) {
        compressed = new byte[spriteCount];
        animFrames2 = new short[spriteCount][][];
        frameBoxes = new short[spriteCount][];
        for (int s = 0; s < spriteCount; s++) {
          int na2 = Resources.readUnsignedByte();
          if (na2 > 0) {
            frameBoxes[s] = new short[na2 * 2];
            for (int q = 0; q < frameBoxes[s].length; q++) {
              frameBoxes[s][q] = (short) Resources.readShort();
            }
          }
          compressed[s] = (byte) Resources.readUnsignedByte();
          animFrames2[s] = new short[compressed[s]][];
          for (int f = 0; f < compressed[s]; f++) {
            // the entry kind decides how many values follow
            byte fe = (byte) Resources.readUnsignedByte();
            // Kind 0 reads three bytes, kinds 1 and 3 read four shorts, and kind 2 reads six
            // shorts. Any other kind leaves the slot null and reads nothing more for that entry.
            switch (fe) {
              case 0:
                animFrames2[s][f] = new short[4];
                animFrames2[s][f][0] = fe;
                animFrames2[s][f][1] = (short) Resources.readUnsignedByte();
                animFrames2[s][f][2] = (short) Resources.readUnsignedByte();
                animFrames2[s][f][3] = (short) Resources.readUnsignedByte();
                break;
              case 1:
              case 3:
                animFrames2[s][f] = new short[5];
                animFrames2[s][f][0] = fe;
                animFrames2[s][f][1] = (short) Resources.readShort();
                animFrames2[s][f][2] = (short) Resources.readShort();
                animFrames2[s][f][3] = (short) Resources.readShort();
                animFrames2[s][f][4] = (short) Resources.readShort();
                break;
              case 2:
                animFrames2[s][f] = new short[7];
                animFrames2[s][f][0] = fe;
                animFrames2[s][f][1] = (short) Resources.readShort();
                animFrames2[s][f][2] = (short) Resources.readShort();
                animFrames2[s][f][3] = (short) Resources.readShort();
                animFrames2[s][f][4] = (short) Resources.readShort();
                animFrames2[s][f][5] = (short) Resources.readShort();
                animFrames2[s][f][6] = (short) Resources.readShort();
                break;
            }
          }
        }
      }
      pointCount = Resources.readShort();
      if (pointCount > 0) {
        decorWidths = new int[pointCount];
        decorFlags = new byte[pointCount];
        decorColors = new int[pointCount][2];
        // Each point is a short, a flag byte and two opaque colors, 10 bytes in total.
        for (int d = 0; d < pointCount; d++) {
          decorWidths[d] = Resources.readShort();
          decorFlags[d] = (byte) Resources.readUnsignedByte();
          for (int dd = 0; dd < 2; dd++) {
            decorColors[d][dd] =
                0xFF000000
                    | (Resources.readUnsignedByte() << 16)
                    | ((Resources.readUnsignedByte() & 0xFF) << 8)
                    | (Resources.readUnsignedByte() & 0xFF);
          }
        }
      }
      hotspotCount = Resources.readShort();
      if (hotspotCount > 0) {
        hotspotKinds = new byte[hotspotCount];
        hotspotIds = new short[hotspotCount];
        for (int h2 = 0; h2 < hotspotCount; h2++) {
          hotspotKinds[h2] = (byte) Resources.readUnsignedByte();
          hotspotIds[h2] = (short) Resources.readShort();
        }
      }
      // Gives Actor eight fresh two-value slots for each load.
      Actor.slotPairs = new int[8][];
      for (int i = 0; i < 8; i++) {
        Actor.slotPairs[i] = new int[2];
      }
      Resources.readUnsignedByte();
      // The nb value kept from entry skip1 sets how many earlier frame blocks are skipped.
      // frameTotal is reused here as a scratch count before the real block is read.
      for (int i = 0; i < nb; i++) {
        frameTotal = Resources.readShort();
        Resources.skip(frameTotal * 5);
      }
      frameTotal = Resources.readShort();
      frameDelays = new int[frameTotal];
      frameOrder = new int[frameTotal];
      frameFlags = new byte[frameTotal];
      for (int f = 0; f < frameTotal; f++) {
        // two signed 5-bit angles and a 6-bit flag field packed into one value
        int rgb = Resources.readShort();
        // Example: field value 30 is over 15, so it becomes -2. (-2 << 11) / 360 = -4096 / 360,
        // which truncates to -11.
        int unpacked_angle = (rgb >> 11) & 0x1F;
        if (unpacked_angle > 15) {
          unpacked_angle -= 32;
        }
        frameDelays[f] = (unpacked_angle << 11) / 360;
        unpacked_angle = (rgb >> 6) & 0x1F;
        if (unpacked_angle > 15) {
          unpacked_angle -= 32;
        }
        frameOrder[f] = (unpacked_angle << 11) / 360;
        frameFlags[f] = (byte) (rgb & 0x3F);
      }
      // Cells stored as 0 take their value from this block. cellFlags comes from entry skip1, so
      // it must have at least frameTotal entries.
      for (int c = 0; c < frameTotal; c++) {
        short Hf = (short) Resources.readShort();
        if (cellFlags[c] == 0) {
          cellFlags[c] = Hf;
        }
        // For cells whose top nibble is 4, the low 11 bits index hotspotKinds. That value picks a
        // layerA entry, and in modes 4 and 5 the cell is cleared unless that entry's second value
        // is 1.
        if ((cellFlags[c] & 0xF000) == 0x4000) {
          int vi = hotspotKinds[cellFlags[c] & 0x7FF] & 0xFF;
          short partLib = layerA[vi][1];
          if (gameMode == 5 || gameMode == 4) {
            if (partLib != 1) {
              cellFlags[c] = 0;
            }
          }
        }
      }
      cellAttributes = new byte[frameTotal];
      for (int c = 0; c < frameTotal; c++) {
        cellAttributes[c] = (byte) Resources.readUnsignedByte();
      }
      frameData = new int[10 + nt][];
      frameMasks = new byte[10 + nt][];
      // True in every mode except 2, 3 and 5.
      pendingFlag = gameMode != 5
          && gameMode != 2
          && gameMode != 3;
      comboCount2 = 0;
      // Four fixed entries for each axis, with index 0 and 1 equal in each table.
      cameraXTable = new int[4];
      cameraXTable[0] = 420;
      cameraXTable[1] = 420;
      cameraXTable[2] = 400;
      cameraXTable[3] = 390;
      cameraYTable = new int[4];
      cameraYTable[0] = 128;
      cameraYTable[1] = 128;
      cameraYTable[2] = 120;
      cameraYTable[3] = 115;
      cameraZTable = new int[4];
      cameraZTable[0] = 0;
      cameraZTable[1] = 0;
      cameraZTable[2] = 10;
      cameraZTable[3] = 20;
      Resources.close();
    } catch (Exception e) {
      // a read error leaves the rest of the level data as it was
    }
  }

  /**
   * With loadTex, each tile entry is rasterized into frame slot 10 + index. The tile sprites are
   * then dropped, and textured layerB sprites are reset and released. Without loadTex, only the
   * dirty flags for the layerA and layerB sprite ids are set. Expects loadLevel to have filled
   * layerA and layerB, which have the same length.
   */
  private static void prepareSprites(boolean loadTex) {

    for (int sec = 0; sec < layerA.length; sec++) {
      if (layerA[sec] != null) {
        short tgid = layerA[sec][0];
        short tex = layerA[sec][1];
        if (loadTex) {
          rasterizeSprite(10 + sec, tgid, tex);
        } else {
          markDirty(tgid);
        }
        if (layerB[sec] != null) {
          short pgid = layerB[sec][0];
          if (pgid >= 0 && !loadTex) {
            markDirty(pgid);
          }
        }
      }
    }
    if (loadTex) {

      for (int i = 0; i < layerA.length; i++) {
        if (layerA[i] != null) {
          short tgid = layerA[i][0];
          clearSpriteSlot(tgid);
        }
        if (layerB[i] != null) {
          short pgid = layerB[i][0];
          Sprite s = sprites[pgid];
          if (s.texture != null) {
            // Bounds are reset before release so the slot does not keep the old extent.
            s.setBounds(0, 0, -1, -1);
            s.release();
          }
        }
      }
    }
    // Requests collection so the dropped sprite and texture data can be reclaimed before more is
    // allocated.
    System.gc();
  }

  /**
   * Moves the cached image's pixels into imageCache as 64x16 and drops the Image before allocating
   * the gradient rows. buildGradientImages then writes 125 rows (widths 22 to 518 in steps of 4)
   * into fontImages[imgid], which must have that many slots.
   */
  private static void buildImageSet(int imgid) throws Exception {

    shiftImageRows(cachedImages[imgid], imageCache, 0, 64, 0, 0, 64, 16);
    cachedImages[imgid] = null;
    System.gc();
    buildGradientImages(
        imageCache,
        fontImages[imgid],
        22,
        518,
        colorBottom,
        colorLight,
        hudMetrics[5],
        hudMetrics[6],
        hudMetrics[4]);
  }

  /**
   * Makes one RGB image per width x, from height1 to height2 in steps of 4, storing them in order
   * in cache. Widths at or above y2 are tinted toward baseColor and reach full weight 256 at
   * height2. Widths at or below y1 are tinted toward modColor and reach full weight at height1.
   * Widths in between stay untinted.
   */
  private static void buildGradientImages(
      int[] imageData,
      Image[] cache,
      int height1,
      int height2,
      int baseColor,
      int modColor,
      int y1,
      int y2,
      int cacheCount) {
    int ci = 0;
    for (int w = 0, h = 0, x = height1, c = 0, layer = 0, pi = 0; x <= height2; x += 4) {
      layer = 0;
      c = 0;
      if (x >= y2) {
        layer = ((x - y2) << 8) / (height2 - y2);
        c = baseColor;
      } else if (x <= y1) {
        layer = ((x - y1) << 8) / (height1 - y1);
        c = modColor;
      }
      // Picks the source row from the width. Example: x = 22 gives w = 11636; with cacheCount 16,
      // h = (11636 * 15 / 16) % 16 = 10908 % 16 = 12.
      w = 256000 / x;
      h = (w * 15 / cacheCount) % 16;
      fillGradientRow(imageData, pixelBuffer, x, h, 1, c, layer);
      cache[pi++] = Image.createRGBImage(pixelBuffer, x, 1, false);
    }
  }

  /**
   * Stretches row firstRow (wrapped to 0..15) of the 64-wide source across width pixels. Only the
   * left half is computed and then mirrored, so the left half alone covers all 64 source pixels.
   * Each pixel is finally blended toward hc by progress, out of 256.
   */
  private static void fillGradientRow(
      int[] src, int[] dest, int width, int firstRow, int rows, int hc, int progress) {
    // 8.8 fixed-point step across the 64-pixel source row
    int dxStep = (64 * 512) / width;
    for (int i = 0, dxFrac, dxs, c1, y = 0; i < rows; i++) {
      y = firstRow + i;
      while (y >= 16) {
        y -= 16;
      }
      // Starts at the first pixel of source row y in 8.8 form. Example: width 22 gives dxStep
      // 1489, and 11 steps reach source column (10 * 1489) >> 8 = 58.
      dxFrac = 64 * y << 8;
      dxs = i * width;
      for (int xi = 0; xi < width >> 1; xi++) {
        c1 = src[dxFrac >> 8];
        // Blends with the next pixel unless it is the last in the row, so reads never cross into
        // the following row.
        if (((dxFrac >> 8) + 1) % 64 != 0) {
          c1 = src[(dxFrac >> 8) + 1];
          c1 = blendColor(c1, src[dxFrac >> 8], dxFrac & 255);
        }
        c1 = blendColor(hc, c1, progress);
        dest[dxs + xi] = c1;
        dest[dxs + (width - xi - 1)] = c1;
        dxFrac += dxStep;
      }
    }
  }

  /**
   * Mixes each of the red, green and blue channels as rgb1 * prog + rgb2 * (256 - prog), divided
   * by 256, and sets alpha to 0xFF. Example: red 0xFF against 0x00 at prog 128 gives 0x7F. prog 0
   * or below returns rgb2 and 256 or above returns rgb1, unchanged.
   */
  private static int blendColor(int rgb1, int rgb2, int prog) {
    int result = 0;
    int mask = 0x00FF0000;
    int alpha = 0xFF000000;
    if (prog <= 0) {
      return rgb2;
    }
    if (prog >= 256) {
      return rgb1;
    }
    while (mask > 0) {
      result |= ((((rgb1 & mask) * prog + (rgb2 & mask) * (256 - prog)) >> 8) & mask);
      mask >>= 8;
    }
    result |= alpha;
    return result;
  }

  private static void markDirty(int slot) {
    dirtyFlags3[slot] = true;
  }

  /**
   * Builds a sprite from the resource numbered frameRes. The animated flag is not used.
   */
  private static Sprite addHitMarker(int frameRes, boolean animated, int nFrames, int nFrameSt)
      throws Exception {
    Sprite s = new Sprite();
    s.init(Resources.load(frameRes), 0, nFrames, nFrameSt);
    return s;
  }

  /**
   * Loads the resource with the same number as the slot, passing 0 frames and -1 as the start.
   */
  private static void loadSpriteSlot(int fSet, boolean animated) throws Exception {
    sprites[fSet] = addHitMarker(fSet, animated, 0, -1);
  }

  /**
   * Only drops the reference. The sprite is not released here.
   */
  private static void clearSpriteSlot(int fSet) {
    sprites[fSet] = null;
  }
}
