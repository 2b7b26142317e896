/*
 * Static game state and helpers for a MIDP canvas, covering text drawing and measuring through
 * bitmap fonts, saving and loading progress in one fixed-layout record, turning gameplay events
 * into score and combo changes, escalating police spawns as the combo rises, and reading car and
 * level data from resource streams. Every method works on shared static fields, and dirtyFlags2
 * gathers bits that tell other code what changed. triggerEvent is the hub for rewards: reportCrime
 * maps an actor and event type to an event code, triggerEvent maps the code to parameters, and
 * applyReward applies them. loadProgress falls back to resetSlots and saveProgress when no valid
 * record exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Ascending score thresholds that rise in steps of 20000 up to 300000, then in steps of 50000
     * up to 1000000.
     */
    static final int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000,
                        220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000,500000, 550000,
                        600000, 650000,700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] levelSlots;
    static final int slotCount;
    static final int[][] extraTables;
    static final int[] extraValues;
    static boolean extraFlag;
    static Graphics screenGraphics;
    /**
     * Subtracted from each popup's remaining life on every draw, so it is in the same units as the
     * full popup life of 4096.
     */
    static int frameDelta;
    static int guaranteedBonusPoints;
    static boolean initialized;
    /**
     * Only the first 6 bytes are saved and loaded, at SaveLayout.playerConfigOffset.
     */
    static byte[] gameState;
    /**
     * Mode 4 is the only mode where penalty rewards subtract points, modes 2 and 3 suppress the
     * message banner, and law escalation runs only in modes 0, 1 and 5.
     */
    static int gameMode;
    static boolean optionEnabled;
    static int[] statCounters;
    static byte[][] boardCells;
    static int[][] slotMasks;
    static int[][] colorPalettes;
    static byte[] slotModes;
    static short[][] statTable;
    static int[] slotCounts;
    static boolean useMetric;
    static boolean hasBonusB;
    static int raceCycleLimit;
    static int bestScore2;
    /**
     * Each row is saved as 5 bytes from offset 6, and resetSlots fills every entry with -1.
     */
    static byte[][] bestRanks;
    /**
     * Each entry is saved as a 4-byte big-endian int from offset 36, and resetSlots sets every
     * entry to -1.
     */
    static int[][] bestScores;
    static int coins;
    static int bestScore;
    /**
     * triggerEvent clamps this to at most 250, and updateLawState reacts to it crossing 95, 172,
     * 210 and 250.
     */
    static int comboCount;
    static int sessionPoints;
    /**
     * Kept at or below 4096, which is 1.0 in the 12-bit fixed point used for speed gains.
     */
    static int targetScore;
    static int accelRate;
    static int bonusTimer;
    static int messageEndTime;
    static int textWidth;
    /**
     * Bit flags that mark what changed: 1 for a new message, 4 for a reward outside modes 2 to 4,
     * 16 for a wanted hit, 64 for points, 128 for a replaced message, and 524288 for any reward.
     */
    static int dirtyFlags2;
    static int bannerTimer;
    static boolean bannerShown;
    static int bannerIndex;
    /**
     * Wraps to 0 as soon as it reaches 1, so the popup buffer has a single slot that each new
     * popup overwrites.
     */
    static int popupHead;
    static int[] itemIds2;
    static int[] itemCounts;
    static boolean[] itemUnlocked;
    static int bonusCounter;
    static int bonusScale;
    static int bonusCount;
    static BitmapFont[] fonts;
    static int cursorIndex;
    static int cooldown;
    static boolean cooling;
    static int cameraBase;
    static int bonusTimer2;
    static int mapWidth;
    static Actor player;
    static Actor nitroSystem;
    static Actor hud;
    static boolean canAct;
    static int endTimer;
    static int bonusLives;
    static int maxRank;
    static boolean bonusEnabled;
    static final int[] scoreSteps;
    static int lastLawValue;
    static int policeTimer;
    static int copSpawnTimer;
    public static String inputText;
    static byte[][] cellStates2;
    static byte[] clearedFlags;
    static byte[] bonusStates;
    static byte[][] counterRows;
    /**
     * Stored and restored as a raw 4-byte big-endian value. No method in this class computes it.
     */
    static int checksum;

    /**
     * Decodes the bytes as UTF-8 and draws them with scrolling off. Any exception, including a bad
     * encoding or a bad font index, is swallowed, so nothing is drawn.
     */
    private static void drawUtf8Text(byte[] bytes, int fontId, int x, int y, int anchor) {
        try {
            fonts[fontId].drawText(screenGraphics, new String(bytes, "UTF-8"), x, y, anchor, false);
        } catch (Exception ex) {
        }
    }

    /**
     * Same as drawUtf8Text, except that the scroll flag is passed through to the font.
     */
    private static void drawUtf8TextStyled(byte[] bytes, int fontId, int x, int y, int anchor, boolean scroll) {
        try {
            fonts[fontId].drawText(screenGraphics, new String(bytes, "UTF-8"), x, y, anchor, scroll);
        } catch (Exception ex) {
        }
    }
    /**
     * Returns the font's measurement of the decoded text, or 0 if decoding or measuring throws.
     */
    private static int measureUtf8Text(byte[] bytes, int currentFontId, int textAlign, int totalWidth, int totalHeight) {
		try {
			return fonts[currentFontId].measureText(screenGraphics, new String(bytes, "UTF-8"), textAlign, totalWidth, totalHeight);
		} 
		catch (Exception e) {
			}
		return 0;
	}
    /**
     * Unlike the UTF-8 variants, this has no catch, so any exception from the font reaches the
     * caller.
     */
    private static int measureText(String text, int currentFontId, int textAlign, int totalWidth, int totalHeight) {
			return fonts[currentFontId].measureText(screenGraphics, text, textAlign, totalWidth, totalHeight);
	}
    // --- save / load ---
    private static boolean saveProgress() throws Exception {
        // Packs all persistent fields into one buffer and writes it as record 1 of store "a4".
        // Returns true when an existing record was overwritten, and false when the store was
        // empty, in which case resetSlots runs and the record is added.
        RecordStore store = null;
        // loadProgress rejects any record whose length differs from this size, so the layout
        // offsets and the size must change together.
        byte[] data = new byte[SaveLayout.recordSize];
        store = RecordStore.openRecordStore("a4", true);
        try {
        // Format version byte. loadProgress reads the body only when this byte equals 1.
        data[0] = 1;
        // Only the low 8 bits are kept, and loading sign-extends them, so values must stay within
        // -128..127 to round-trip; for example, 200 comes back as -56.
        data[1] = (byte) guaranteedBonusPoints;
        data[2] = (byte) (useMetric ? 1 : 0);
        data[4] = (byte) raceCycleLimit;
        data[3] = (byte) (hasBonusB ? 1 : 0);
        data[5] = (byte) (initialized ? 1 : 0);
        // Rank rows are packed 5 bytes apart from offset 6, so row 1 occupies bytes 11..15, and at
        // most 6 rows fit before the scores start at 36.
        for (int i = 0; i < bestRanks.length; i++) {
            System.arraycopy(bestRanks[i], 0, data, 6 + i * 5, 5);
        }
        // Scores are flattened row-major, 4 bytes each, most significant byte first. With rows of
        // 5, row 1 entry 2 lands at 36 + 7*4 = 64..67. The 120 bytes before offset 156 hold 30
        // ints.
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
                data[36 + (i * bestScores[i].length + j) * 4] = (byte) (bestScores[i][j] >>> 24);
                data[36 + (i * bestScores[i].length + j) * 4 + 1] = (byte) (bestScores[i][j] >>> 16);
                data[36 + (i * bestScores[i].length + j) * 4 + 2] = (byte) (bestScores[i][j] >>> 8);
                data[36 + (i * bestScores[i].length + j) * 4 + 3] = (byte) (bestScores[i][j] & 255);
            }

        }
        // Each slot's board uses 9 bytes from offset 156, so slot 2 starts at 174.
        for (int i = 0; i < slotCount; i++) {
            System.arraycopy(boardCells[i], 0, data, 156 + i * 9, 9);
        }
        System.arraycopy(bonusStates, 0, data, SaveLayout.bonusStatesOffset, SaveLayout.bonusStatesLength);
        for (int i = 0; i < 9; i++) {
            System.arraycopy(counterRows[i], 0, data, SaveLayout.counterRowsOffset + i * 4, 4);
        }
        // Each row's own length is used as the stride, so the offsets line up only when every row
        // has the same length.
        for (int i = 0; i < cellStates2.length; i++) {
            System.arraycopy(cellStates2[i], 0, data, SaveLayout.cellStatesOffset + i * cellStates2[i].length, cellStates2[i].length);
        }
        System.arraycopy(clearedFlags, 0, data, SaveLayout.clearedFlagsOffset, SaveLayout.clearedFlagsLength);
        // Same big-endian split used for every int field: shift right by 24, 16 and 8, then mask
        // the lowest byte.
        data[SaveLayout.checksumOffset] = (byte) (checksum >>> 24);
        data[SaveLayout.checksumOffset + 1] = (byte) (checksum >>> 16);
        data[SaveLayout.checksumOffset + 2] = (byte) (checksum >>> 8);
        data[SaveLayout.checksumOffset + 3] = (byte) (checksum & 255);
        data[SaveLayout.coinsOffset] = (byte) (coins >>> 24);
        data[SaveLayout.coinsOffset + 1] = (byte) (coins >>> 16);
        data[SaveLayout.coinsOffset + 2] = (byte) (coins >>> 8);
        data[SaveLayout.coinsOffset + 3] = (byte) (coins & 255);
        data[SaveLayout.bestScoreOffset] = (byte) (bestScore >>> 24);
        data[SaveLayout.bestScoreOffset + 1] = (byte) (bestScore >>> 16);
        data[SaveLayout.bestScoreOffset + 2] = (byte) (bestScore >>> 8);
        data[SaveLayout.bestScoreOffset + 3] = (byte) (bestScore & 255);
        data[SaveLayout.bonusPointsOffset] = (byte) (bestScore2 >>> 24);
        data[SaveLayout.bonusPointsOffset + 1] = (byte) (bestScore2 >>> 16);
        data[SaveLayout.bonusPointsOffset + 2] = (byte) (bestScore2 >>> 8);
        data[SaveLayout.bonusPointsOffset + 3] = (byte) (bestScore2 & 255);
        // The name is stored as a length byte followed by inputText.length() bytes from
        // getBytes(). A null or empty name leaves the length byte at 0, which loads back as an
        // empty string.
        if (inputText != null && inputText.length() > 0) {
            data[SaveLayout.nameOffset] = (byte) inputText.length();
            System.arraycopy(inputText.getBytes(), 0, data, SaveLayout.nameOffset + 1, inputText.length());
        }
        System.arraycopy(gameState, 0, data, SaveLayout.playerConfigOffset, 6);
        // Assumes that the store's first added record has id 1, which is the id that both save and
        // load use.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } else {
            resetSlots();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return false;
        }
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception closeEx) {
            }
            throw ex;
        }
    }

    private static boolean loadProgress() throws Exception {
        // Restores the persistent fields from record 1 of store "a4". If the record is missing or
        // has the wrong size, it resets the tables, writes a fresh record through saveProgress and
        // returns false. Otherwise it returns true, including when the version byte is not 1 and
        // no fields are changed.
        RecordStore store = null;
        byte[] data = null;
        store = RecordStore.openRecordStore("a4", true);
        try {
        if (store.getNumRecords() > 0) {
            data = store.getRecord(1);
        } else {
            data = null;
        }
        // With no records, saveProgress adds a new one and calls resetSlots again. With a
        // wrong-size record, saveProgress overwrites record 1.
        if (data == null || data.length != SaveLayout.recordSize) {
            resetSlots();
            saveProgress();
            store.closeRecordStore();
            return false;
        } else {
            // only format version 1 is read; other versions keep the current values
            if (data[0] == 1) {
                // Bytes are sign-extended here, matching the truncating casts in saveProgress.
                guaranteedBonusPoints = data[1];
                useMetric = data[2] != 0;
                hasBonusB = data[3] != 0;
                raceCycleLimit = data[4];
                initialized = data[5] != 0;
                for (int i = 0; i < bestRanks.length; i++) {
                    System.arraycopy(data, 6 + i * 5, bestRanks[i], 0, 5);
                }

                for (int i = 0; i < bestScores.length; i++) {
                    for (int j = 0; j < bestScores[i].length; j++) {
                        // Each byte is masked with 255 before shifting. Without the mask, a byte
                        // such as 0x80 would sign-extend and set all the higher bits.
                        bestScores[i][j] = (data[36 + (i * bestScores[i].length + j) * 4] & 255) << 24 | (data[36 + (i * bestScores[i].length + j) * 4 + 1] & 255) << 16 | (data[36 + (i * bestScores[i].length + j) * 4 + 2] & 255) << 8 | data[36 + (i * bestScores[i].length + j) * 4 + 3] & 255;
                    }

                }

                for (int i = 0; i < slotCount; i++) {
                    System.arraycopy(data, 156 + i * 9, boardCells[i], 0, 9);
                }
                System.arraycopy(data, SaveLayout.bonusStatesOffset, bonusStates, 0, SaveLayout.bonusStatesLength);
                for (int i = 0; i < 9; i++) {
                    System.arraycopy(data, SaveLayout.counterRowsOffset + i * 4, counterRows[i], 0, 4);
                }
                for (int i = 0; i < cellStates2.length; i++) {
                    System.arraycopy(data, SaveLayout.cellStatesOffset + i * cellStates2[i].length, cellStates2[i], 0, cellStates2[i].length);
                }
                System.arraycopy(data, SaveLayout.clearedFlagsOffset, clearedFlags, 0, SaveLayout.clearedFlagsLength);
                checksum = (data[SaveLayout.checksumOffset] & 255) << 24 | (data[SaveLayout.checksumOffset + 1] & 255) << 16 | (data[SaveLayout.checksumOffset + 2] & 255) << 8 | data[SaveLayout.checksumOffset + 3] & 255;
                coins = (data[SaveLayout.coinsOffset] & 255) << 24 | (data[SaveLayout.coinsOffset + 1] & 255) << 16 | (data[SaveLayout.coinsOffset + 2] & 255) << 8 | data[SaveLayout.coinsOffset + 3] & 255;
                bestScore = (data[SaveLayout.bestScoreOffset] & 255) << 24 | (data[SaveLayout.bestScoreOffset + 1] & 255) << 16 | (data[SaveLayout.bestScoreOffset + 2] & 255) << 8 | data[SaveLayout.bestScoreOffset + 3] & 255;
                bestScore2 = (data[SaveLayout.bonusPointsOffset] & 255) << 24 | (data[SaveLayout.bonusPointsOffset + 1] & 255) << 16 | (data[SaveLayout.bonusPointsOffset + 2] & 255) << 8 | data[SaveLayout.bonusPointsOffset + 3] & 255;
                int nameLength;
                // The length byte sizes the name array. A negative length throws, the store is
                // closed and the exception is rethrown.
                byte[] name = new byte[nameLength = data[SaveLayout.nameOffset]];
                System.arraycopy(data, SaveLayout.nameOffset + 1, name, 0, nameLength);
                // Decoded with the platform default encoding, the same one getBytes used when
                // saving.
                inputText = new String(name);
                System.arraycopy(data, SaveLayout.playerConfigOffset, gameState, 0, 6);
            }

        }
        store.closeRecordStore();
        return true;
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception closeEx) {
            }
            throw ex;
        }
    }

    /**
     * Marks every rank and score entry as empty with -1, then calls resetTables. The dimensions of
     * bestRanks drive both loops, so each bestScores row must be at least as long as the matching
     * rank row.
     */
    private static void resetSlots() throws Exception {
        int r;
        int i;
        for (r = 0; r < bestRanks.length; r++) {
            for (i = 0; i < bestRanks[r].length; i++) {
                bestRanks[r][i] = -1;
                bestScores[r][i] = -1;
            }

        }

        resetTables();
    }
    // --- event start and shared reward flow ---
    static void startGame2() {
        // Runs only while canAct is false, and setting it makes later calls do nothing until other
        // code clears it. It records the player's z position as the camera base, zeroes
        // targetScore and sets endTimer to 14 << 10 = 14336 before clearing actors and applying
        // state 48.
        if (!canAct) {
            cameraBase = player.posZ;
            canAct = true;
            targetScore = 0;
            endTimer = 14 << 10;
            Actor.clearAll();
            player.lapCount = 1;
            applyState(48);
        }
    }
    /**
     * Applies one reward. points goes to comboCount, scoreSteps[typeIndex] to sessionPoints and
     * the stat counters, and speedGain scaled by accelRate (12-bit fixed point) to targetScore.
     * For example, speedGain 512 with accelRate 4096 adds 512. countSlot below 0 skips the
     * per-event counter.
     */
    private static void applyReward(boolean penalty, int typeIndex, int points, int speedGain, int statSlot, int countSlot, boolean bonus) {
        int amount = scoreSteps[typeIndex];
        comboCount+=points;
        // The cap at 4096 is applied here and again in triggerEvent after the switch.
        targetScore += speedGain * accelRate >> 12;
        if (targetScore > 4096) {
            targetScore = 4096;
        }
        dirtyFlags2 |= 524288;
        // Bit 4 is set only when the mode is none of 2, 3 or 4.
        if (gameMode != 4) {
            if(gameMode != 3)
            {
            if(gameMode != 2)
            {
                
                dirtyFlags2 |= 4;}
            }
        }
        // penalty has an effect only in mode 4. In every other mode, a penalty reward adds points
        // like any other reward.
        if (gameMode == 4 && penalty) {

            // Clamps the deduction so that sessionPoints never goes below 0. For example, amount
            // 300 with 120 points left subtracts only 120.
            if (amount > sessionPoints) {
                amount = sessionPoints;
            }
            sessionPoints -= amount;
            dirtyFlags2 |= 64;
            statCounters[statSlot]-=amount;
            if (countSlot < 0) {
                return;
            }
        } else {
            boolean active = hud.active;
            // Bonus rewards accumulate in bonusCounter and bonusCount and reset bonusScale to
            // 8192, but do not set bit 64.
            if (bonus) {
                bonusCounter += amount;
                bonusCount++;
                bonusScale = 8192;
            } else {
                // While the HUD actor is active, a non-bonus reward is added to sessionPoints a
                // second time by the unconditional add below, and is also added to
                // statCounters[13].
                if (active) {
                    sessionPoints += amount;
                    statCounters[13] += amount;
                }
                dirtyFlags2 |= 64;
            }
            sessionPoints += amount;
            statCounters[statSlot] += amount;
            if (countSlot < 0) {
                return;
            }
        }
        statCounters[countSlot]++;
    }
    /**
     * Records an item for the popup with a full life of 4096. Because the head wraps at 1, each
     * call replaces the previous popup.
     */
    static void pushPopup(int itemId, boolean unlocked) {
    itemIds2[popupHead] = itemId;
    itemCounts[popupHead] = 4096;
    itemUnlocked[popupHead] = unlocked;
    popupHead++;
    if (popupHead == 1) {
        popupHead = 0;
    }
    }
    /**
     * Draws each live popup as "+" and its scoreSteps value, rising by offset = (4096 - life) * 30
     * / 4096 pixels. At half life (2048) it sits 15 pixels above y. Anchor 17 is HCENTER | TOP.
     * Life drops by frameDelta each draw, and the popup disappears once life reaches 0 or below.
     */
    static void drawRewardPopups(int x, int y) {
    for (int k = 0; k < 1; k++) {
        if (itemCounts[k] > 0) {
            int offset = (4096 - itemCounts[k]) * 30 / 4096;
               fonts[3].phase = 0;
            drawString(new StringBuffer().append("+").append(scoreSteps[itemIds2[k]]).toString(),3,x,y - offset,17);
            itemCounts[k]-= frameDelta;
        }
    }
    }
    /**
     * Maps an event code to fixed reward parameters for applyReward, then clamps the combo and
     * target and may refresh the message banner. Codes without a case, and case 3 below its speed
     * threshold, give no reward but still reach the banner logic.
     */
    static void triggerEvent(int event) {
            boolean penalty;
            int typeIndex;
            int points;
            int speedGain;
            int statSlot;
            int countSlot;
            boolean bonus;
            switch (event) {
                    case 0:
                    penalty = false;
                    typeIndex = 2;
                    points = 2;
                    speedGain = 10;
                    statSlot = 5;
                    countSlot = 6;
                    bonus = false;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 1:
                    penalty = false;
                    typeIndex = 3;
                    points = 3;
                    speedGain = 20;
                    statSlot = 7;
                    countSlot = 8;
                    bonus = false;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 2:
                    penalty = true;
                    typeIndex = 1;
                    points = 2;
                    speedGain = 25;
                    statSlot = 13;
                    countSlot = -1;
                    bonus = false;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 3:
                    // Rewards this event only above a speed of 227555, in the units of
                    // player.speed.
                    if (player.speed > 227555) {
                        penalty = false;
                        typeIndex = 3;
                        points = 3;
                        speedGain = 512;
                        statSlot = 11;
                        countSlot = 12;
                        bonus = false;
                        applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    }
                    break;
                case 4:
                    penalty = false;
                    typeIndex = 3;
                    points = 1;
                    speedGain = 16;
                    statSlot = 9;
                    countSlot = 10;
                    bonus = false;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 5:
                    // Scales the reward by how far speed lies between 170666 and 341333, as a
                    // 12-bit ratio. At speed 256000 the ratio is 2048, giving bannerIndex 4 + 3 =
                    // 7, points 2 + 4 = 6 and speedGain 512 + 256 = 768. At or above 341333 these
                    // become 10, 10 and 1024.
                    if (gameMode != 4 && player.speed > 170666) {
                        int ratio = player.speed >= 341333 ? 4096 : (player.speed - 170666 << 12) / 170667;
                        bannerIndex = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
                        applyReward(true, bannerIndex,2 + (Math.min(Math.max(ratio, 0), 4096) * 8 >> 12),512 + (Math.min(Math.max(ratio, 0), 4096) * 512 >> 12), 13, -1, false);
                        bannerShown = true;
                        bonusTimer2 = 0;
                        bannerTimer = 4 << 12;
                        applyState(49);
                    }
                    break;
                case 6:
                    penalty = true;
                    typeIndex = 4;
                    points = 2;
                    speedGain = 85;
                    statSlot = 3;
                    countSlot = 4;
                    bonus = false;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 7:
                case 12:
                    penalty = true;
                    typeIndex = 3;
                    points = 5;
                    speedGain = 51;
                    statSlot = 3;
                    countSlot = 4;
                    bonus = false;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 8:
                case 10:
                case 14:
                    // Codes 8 and 10 are penalties and code 14 is not, and all three are otherwise
                    // identical bonus rewards.
                    penalty = (event != 14);
                    typeIndex = 5;
                    points = 5;
                    speedGain = 256;
                    statSlot = 3;
                    countSlot = 4;
                    bonus = true;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 11:
                    penalty = true;
                    typeIndex = 5;
                    points = 5;
                    speedGain = 256;
                    statSlot = 3;
                    countSlot = 4;
                    bonus = true;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 13:
                    penalty = true;
                    typeIndex = 5;
                    points = 5;
                    speedGain = 256;
                    statSlot = 3;
                    countSlot = 4;
                    bonus = true;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 15:
                    // Only players with rank below 2 reach the textWidth update. Others return at
                    // once, which skips the clamps and banner logic below.
                    if (player.rank >= 2) {
                        return;
                    }
                    // Scales the remaining distance plus bonusLives into 10-bit fixed point,
                    // divided by 100. For example, 500 + 0 gives (500 << 10) / 100 = 5120.
                    textWidth = mapWidth - player.posX + bonusLives;
                    textWidth <<= 10;
                    textWidth /= 100;
                    break;
                // Code 20 sets bonusEnabled, then falls through to the same reward as code 16.
                case 20:
                    bonusEnabled = true;
                case 16:
                    penalty = false;
                    typeIndex = 8;
                    points = 15;
                    speedGain = 1536;
                    statSlot = 1;
                    countSlot = 2;
                    bonus = true;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 17:
                    penalty = true;
                    typeIndex = 9;
                    points = 20;
                    speedGain = 2048;
                    statSlot = 1;
                    countSlot = 2;
                    bonus = true;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 18:
                    penalty = false;
                    typeIndex = 9;
                    points = 20;
                    speedGain = 1536;
                    statSlot = 1;
                    countSlot = 2;
                    bonus = true;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                case 19:
                    penalty = true;
                    typeIndex = 8;
                    points = 15;
                    speedGain = 768;
                    statSlot = 1;
                    countSlot = 2;
                    bonus = true;
                    applyReward(penalty, typeIndex, points, speedGain, statSlot, countSlot, bonus);
                    break;
                default:
                    break;
            }
            if(comboCount > 250) {
                comboCount = 250;
            }
            if (targetScore > 4096) {
                targetScore = 4096;
            }
            // Shows a banner keyed by event + 73 when none is running or when the new key is at
            // least the current one, never in modes 2 or 3. Replacing a running banner also sets
            // bit 128, and the banner timer restarts at 4 << 12 = 16384.
            if ((bonusTimer <= 0 || event + 73>= messageEndTime) && gameMode != 3 && gameMode != 2) {
                if (bonusTimer > 0) {
                    dirtyFlags2 |= 128;
                }
                dirtyFlags2 |= 1;
                messageEndTime = event + 73;
                bonusTimer = 4 << 12;
            }
            }

    // --- police and crime events ---
    static void enableCopSpawns() {
        // Arms a cooldown of 3 << 12 = 12288 and sets the cooling flag.
        cooldown = 3 << 12;
        cooling = true;
    }
    /**
     * Counts hits only on actors of kind 1 or 3, but sets bit 16 for every actor passed in.
     */
    private static void recordWantedHit(Actor actor) {
        if (actor.kind == 3||actor.kind == 1) {
            cursorIndex++;
        }
        dirtyFlags2 |= 16;
    }
    /**
     * Turns a crime against an actor into an event code for triggerEvent. Event type 0 in mode 4
     * maps kind 3 to 17, and otherwise side 0 to 20 and any other side to 19. In other modes, kind
     * 3 maps to 17, kind 1 to 16, and other kinds are ignored.
     */
    static void reportCrime(Actor actor, int eventType) {
        int code;
        if (eventType == 0) {
            if (gameMode == 4) {
                code = (actor.kind == 3) ? 17 : (actor.side == 0) ? 20 : 19;
            } else {
                // In mode 1 the hit is recorded before the kind check, so it also runs for kinds
                // that then return without a reward.
                if (gameMode == 1) {
                    recordWantedHit(actor);
                }
                if (actor.kind == 3) {
                    code = 17;
                } else {
                    if (actor.kind != 1) {
                        return;
                    }
                    code = 16;
                }
            }
        } else if (actor.kind == 2) {
            code = (gameMode == 4) ? 12 : 7;
        } else if (actor.kind == 1) {
            // Kind 1 in mode 4 gives 14 for side 0 and 13 for any other side. In other modes,
            // event type 3 gives 9 after the first lap and 8 on lap 1, and any other type gives
            // 10.
            code = (gameMode == 4) ? (actor.side == 0) ? 14 : 13 : (eventType == 3) ? (player.lapCount > 1) ? 9 : 8 : 10;
        } else {
            if (actor.kind != 3) {
                return;
            }
            code = 11;
        }
        triggerEvent(code);
    }

    // --- law escalation ---
    private static void updateLawState(int delta) throws Exception {
        // Spawns police as comboCount rises, only in modes 0, 1 and 5. lastLawValue holds the
        // previous combo, so the spawns at 95 and 172 fire once per upward crossing. It is first
        // lowered to the current combo, so a drop followed by a rise fires them again.
        int next;
        if (gameMode == 0 || gameMode == 1 || gameMode == 5) {
            if (lastLawValue > comboCount) {
                lastLawValue = comboCount;
            }
            System.out.println("s_outLawValue:" + comboCount +"      " + "GAME_CRIMINAL_STEP_2:"+95);
            if (comboCount >= 95 && lastLawValue < 95) {
                System.out.println("BUILD_USE_COP_CAR:true");
                   Actor.spawnCop();
            }
            if (comboCount >= 172 && lastLawValue < 172) {
                Actor.spawnRoadblock();
            }
            if (comboCount >= 210) {
                // The boss timer counts up by delta until it reaches 20 << 10 = 20480. From then
                // on it stops growing, and a boss spawns on the first call where the player is
                // below maxRank or more than 20 from mapWidth, after which the timer resets to 0.
                if (copSpawnTimer >= 20 << 10) {
                    if (player.rank < maxRank || player.posX <= mapWidth - 20) {
                        Actor.spawnBoss();
                        next = 0;
                        copSpawnTimer = next;
                    }
                } else {
                    next = copSpawnTimer + delta;
                    copSpawnTimer = next;
                }
            }
            // At combo 250 a cop spawns every 40 << 10 = 40960 of accumulated delta. The timer is
            // held at 0 while the nitro system is active.
            if (comboCount >= 250 && gameMode != 2 && gameMode != 3) {
                if (nitroSystem.active) {
                    next = 0;
                } else if (policeTimer >= 40 << 10) {
                    Actor.spawnCop();
                    next = 0;
                } else {
                    next = policeTimer + delta;
                }
                policeTimer = next;
            }
            lastLawValue = comboCount;
        }
    }

    // --- level loading ---
    private static int loadCarRecord(int slot, Actor car) {
        // Fills the car from slot data in resource "/7" and returns its first byte, or -1 if
        // reading fails before that byte. Exceptions are swallowed, so a failure later in the read
        // leaves the car partly set.
        int result = -1;
        try {
            ResourceLoader.openResource("/7");
            ResourceLoader.selectSlot(slot);
            car.setup(0, 0, 0, 0);
            result = ResourceLoader.readByte();
            car.fast = ResourceLoader.readByte() != 0;
            car.mass = ResourceLoader.readShort() << 12;
            car.wheelBase = ResourceLoader.readBits(ResourceLoader.readShort(), 8);
            for (int g = 0; g < 4; g++) {
                int c = ResourceLoader.readShort();
                // Converts each stored value to 12-bit fixed point scaled by 10/36. For example,
                // 36 becomes (36 << 12) * 10 / 36 = 40960.
                car.gears[g] = (c << 12) * 10 / 36;
            }
            int b = ResourceLoader.readByte();
            // Index 0 is fixed at 0, and the stored points follow, so the array holds one more
            // entry than the count read.
            car.curve = new int[b + 1];
            car.curve[0] = 0;
            for (int g = 0; g < b; g++) {
                int c = ResourceLoader.readShort();
                car.curve[g + 1] = (c << 12) * 10 / 36;
            }
            car.params = new short[12];
            // Converts a byte into a 12-bit fraction of 100. For example, 50 becomes (500 << 12) /
            // 1000 = 2048, which is 0.5.
            car.params[0] = (short) ((ResourceLoader.readByte() * 10 << 12) / 1000);
            car.params[1] = (short) ((ResourceLoader.readByte() * 10 << 12) / 1000);
            car.params[2] = (short) (ResourceLoader.readByte() * 100);
            car.speedCap = car.params[2];
            car.params[4] = (short) ResourceLoader.readByte();
            car.params[5] = (short) ResourceLoader.readByte();
            car.params[6] = (short) ResourceLoader.readByte();
            car.params[7] = (short) ResourceLoader.readByte();
            car.params[8] = (short) ResourceLoader.readByte();
            int b4;
            car.params[9] = (short) ((b4 = ResourceLoader.readByte()) * 10);
            car.params[10] = (short) ResourceLoader.readByte();
            car.params[11] = (short) ResourceLoader.readByte();
            // Only the kind-0 car fills the shared Actor.pitFrames, as 6 lists of 3-byte entries.
            // Other kinds skip the same bytes so that flagByte is read from the right place.
            if (car.kind == 0) {
                Actor.pitFrames = new byte[6][];
                for (int k = 0; k < 6; k++) {
                    int b5 = ResourceLoader.readByte();
                    Actor.pitFrames[k] = new byte[b5 * 3];
                    if (b5 > 0) {
                        ResourceLoader.readBytes(Actor.pitFrames[k], 0, b5 * 3);
                    }
                }
            } else {
                for (int k = 0; k < 6; k++) {
                    int b5;
                    ResourceLoader.skipBytes((b5 = ResourceLoader.readByte()) * 3);
                }
            } 
            car.flagByte = (byte) ResourceLoader.readByte();
        } catch (Exception ex) {
        }
        return result;
        
    }
    /**
     * Reads a level slot's settings from the currently open resource, so a resource must already
     * be open. It skips sections it does not use, so the skip counts must match the record layout
     * exactly.
     */
    private static void loadSlotData(int slot) throws Exception {
        ResourceLoader.selectSlot(levelSlots[slot][0]);
        slotCounts[slot] = ResourceLoader.readByte();
        ResourceLoader.skipBytes(13);
        ResourceLoader.skipBytes(2 * ResourceLoader.readByte() + 11);
        // Skips 6 length-prefixed lists of 3-byte entries, the same section that loadCarRecord
        // reads into pitFrames.
        for (int k = 0; k < 6; k++) {
            int count;
            ResourceLoader.skipBytes((count = ResourceLoader.readByte()) * 3);
        }        
        int paletteSize = ResourceLoader.readByte();
        colorPalettes[slot] = new int[paletteSize];
        for (int k = 0; k < paletteSize; k++) {
            // Builds opaque ARGB colours from three bytes. For example, bytes 255, 128 and 0
            // become 0xFFFF8000.
            colorPalettes[slot][k] =0xff000000 | ResourceLoader.readByte() << 16 
                                             | (ResourceLoader.readByte() & 255) << 8
                                             | ResourceLoader.readByte() & 0xff;
        }

        slotModes[slot] = (byte)ResourceLoader.readByte();
        statTable[slot][0] = (short) ResourceLoader.readShort();
        statTable[slot][1] = (short) ResourceLoader.readShort();
        statTable[slot][2] = (short) ResourceLoader.readByte();
        statTable[slot][3] = (short) ResourceLoader.readByte();
        int b2 = ResourceLoader.readByte();
        // Sets mask entries sparsely, each by a stored index byte followed by its value.
        for (int k = 0; k < b2; k++) {
            int b3 = ResourceLoader.readByte();
            slotMasks[slot][b3] = ResourceLoader.readShort();
        }
        // Forces bit 0 on in entries 0 to 8, so each of these masks includes colour 0.
        for (int k = 0; k < 9; k++) {
            slotMasks[slot][k] |= 1;
        }
        // Entry 0 is overwritten with one bit per palette colour; for example, 5 colours give 31.
        // Java takes shift counts modulo 32, so this covers palette sizes up to 31.
        slotMasks[slot][0] = (1 << paletteSize) - 1;
    }

}
