/*
 * Keeps the race state and saved progress in static fields and updates them from collisions, item
 * spawns and resource loading. onCollision maps a hit to an event id; scoreEvent maps the event id
 * to point, meter and boost amounts; awardTrick applies those amounts to the shared score fields.
 * updateSpawns reads the combo meter that this scoring raises. saveRecord and loadRecord write and
 * read one fixed-size byte record through the same StoreLayout offsets, so any field added to one
 * must be added to the other at the same position. loadCarInfo skips the same field widths that
 * loadVehicle reads, so a change to that resource format must be made in both.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen
    extends GameCanvas
    implements Runnable
{

    /**
     * Thirty-one ascending score values, starting at 0.
     */
    static final int[] scoreThresholds = {
        0, 8000, 20000, 40000, 60000, 80000, 0x186a0, 120000, 140000, 0x27100, 
        180000, 0x30d40, 220000, 240000, 260000, 280000, 300000, 350000, 0x61a80, 450000, 
        500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 
        0xf4240
    };
    static final int[][] itemMatrix;
    static final int slotCount;
    static final int[][] columnTables;
    static final int[] columnValues;
    static boolean gameFlag;
    static int frameCounter;
    static int frameDelta;
    static int optionLevel;
    static boolean optionFlag;
    static byte[] upgradeLevels;
    static int gameMode;
    static int[] statistics;
    static byte[][] unlockTable;
    static int[][] carPartMasks;
    static int[][] carPalettes;
    static byte[] carTypes;
    static short[][] carStats;
    static int[] carClasses;
    static boolean optionSound;
    static boolean optionVibration;
    static int optionMode;
    static int playCount;
    static byte[][] rankingEntries;
    static int[][] rankingScores;
    static int bestScore;
    static int totalPoints;
    /**
     * Raised by scoreEvent through awardTrick and clamped to 250 after each event; updateSpawns
     * compares it against the thresholds 95, 172, 210 and 250.
     */
    static int comboMeter;
    static int stylePoints;
    /**
     * Capped at 4096 in both awardTrick and scoreEvent; each gain is scaled by boostRate / 4096
     * before it is added.
     */
    static int boostLevel;
    static int boostRate;
    static int messageTimer;
    /**
     * Holds the event id plus 73 of the message being shown; a new event replaces it only when its
     * own id plus 73 is at least this value.
     */
    static int messageId;
    static int gapValue;
    static int eventFlags;
    static int bigBonusTimer;
    static boolean bigBonusActive;
    /**
     * Index into pointValues chosen by event 5. It runs from 4 at the lowest qualifying speed to
     * 10 at full speed.
     */
    static int bigBonusIndex;
    static int popupIndex;
    static int[] popupValues;
    static int[] popupTimers;
    static boolean[] popupFlags;
    static int chainPoints;
    static int chainTimer;
    static int chainCount;
    static BitmapFont[] fonts;
    static int hitCount;
    static int flashTimer;
    static boolean flashActive;
    static short[] fontCharMap;
    static short[][] fontMetrics;
    static int savedTrackPosition;
    static int bigBonusFrame;
    static int leaderX;
    static boolean finishPending;
    static Vehicle player;
    static boolean finishFlag;
    static Vehicle shieldItem;
    static Vehicle multiplierItem;
    static Vehicle goalItem;
    static boolean raceOver;
    static int raceOverTimer;
    static int leaderOffset;
    static int leaderLap;
    static boolean specialLanding;
    static final int[] pointValues;
    static int lastComboMeter;
    static int shieldSpawnTimer;
    static int multiplierSpawnTimer;
    static final int[] fontChars;
    public static String playerName;
    static byte[][] trackMedals;
    static byte[] achievements;
    static byte[] unlockedCars;
    static byte[][] carUpgrades;
    static int cash;

    /**
     * Writes the settings and progress into the record store.
     * Returns true when an existing record was overwritten.
     */
    private static boolean saveRecord() throws Exception {
        Object placeholder = null;
        // Every field is written at a fixed offset into one buffer of StoreLayout.recordSize
        // bytes. loadRecord reads the same offsets back, so both methods must change together.
        byte[] data = new byte[StoreLayout.recordSize];
        // The second argument creates the store if it does not exist yet, so the open itself does
        // not fail for a first save.
        RecordStore store = RecordStore.openRecordStore("a4", true);
        data[0] = 1;
        data[1] = (byte) optionLevel;
        data[2] = (byte) (optionSound ? 1 : 0);
        data[4] = (byte) optionMode;
        data[3] = (byte) (optionVibration ? 1 : 0);
        data[5] = (byte) (optionFlag ? 1 : 0);
        for (int row = 0; row < rankingEntries.length; row++) {
            // Each ranking row takes 5 bytes starting at offset 6, so the rows must fit before the
            // score block at offset 36.
            System.arraycopy(rankingEntries[row], 0, data, 6 + row * 5, 5);
        }
        for (int row = 0; row < rankingScores.length; row++) {
            for (int col = 0; col < rankingScores[row].length; col++) {
                // Each score is written big-endian in 4 bytes starting at offset 36. For example,
                // 300 is stored as 0, 0, 1, 44.
                data[36 + (row * rankingScores[row].length + col) * 4] = (byte) (rankingScores[row][col] >>> 24);
                data[36 + (row * rankingScores[row].length + col) * 4 + 1] = (byte) (rankingScores[row][col] >>> 16);
                data[36 + (row * rankingScores[row].length + col) * 4 + 2] = (byte) (rankingScores[row][col] >>> 8);
                data[36 + (row * rankingScores[row].length + col) * 4 + 3] = (byte) (rankingScores[row][col] & 0xff);
            }
        }
        // Unlock rows take 9 bytes each from offset 156. slotCount rows are copied, not
        // unlockTable.length.
        for (int row = 0; row < slotCount; row++) {
            System.arraycopy(unlockTable[row], 0, data, 156 + row * 9, 9);
        }
        System.arraycopy(unlockedCars, 0, data, StoreLayout.carFlagsOffset, StoreLayout.carFlagsLength);
        for (int row = 0; row < 9; row++) {
            System.arraycopy(carUpgrades[row], 0, data, StoreLayout.carUpgradesOffset + row * 4, 4);
        }
        for (int row = 0; row < trackMedals.length; row++) {
            System.arraycopy(trackMedals[row], 0, data, StoreLayout.trackMedalsOffset + row * trackMedals[row].length, trackMedals[row].length);
        }
        System.arraycopy(achievements, 0, data, StoreLayout.achievementsOffset, StoreLayout.achievementsLength);
        // cash, bestScore, totalPoints and playCount use the same big-endian 4-byte layout as the
        // ranking scores.
        data[StoreLayout.cashOffset] = (byte) (cash >>> 24);
        data[StoreLayout.cashOffset + 1] = (byte) (cash >>> 16);
        data[StoreLayout.cashOffset + 2] = (byte) (cash >>> 8);
        data[StoreLayout.cashOffset + 3] = (byte) (cash & 0xff);
        data[StoreLayout.bestScoreOffset] = (byte) (bestScore >>> 24);
        data[StoreLayout.bestScoreOffset + 1] = (byte) (bestScore >>> 16);
        data[StoreLayout.bestScoreOffset + 2] = (byte) (bestScore >>> 8);
        data[StoreLayout.bestScoreOffset + 3] = (byte) (bestScore & 0xff);
        data[StoreLayout.totalPointsOffset] = (byte) (totalPoints >>> 24);
        data[StoreLayout.totalPointsOffset + 1] = (byte) (totalPoints >>> 16);
        data[StoreLayout.totalPointsOffset + 2] = (byte) (totalPoints >>> 8);
        data[StoreLayout.totalPointsOffset + 3] = (byte) (totalPoints & 0xff);
        data[StoreLayout.playCountOffset] = (byte) (playCount >>> 24);
        data[StoreLayout.playCountOffset + 1] = (byte) (playCount >>> 16);
        data[StoreLayout.playCountOffset + 2] = (byte) (playCount >>> 8);
        data[StoreLayout.playCountOffset + 3] = (byte) (playCount & 0xff);
        if (playerName != null && playerName.length() > 0) {
            // The length byte counts the bytes of the default encoding, and the copy takes that
            // many bytes. A length above 127 reads back as a negative size.
            data[StoreLayout.nameOffset] = (byte) playerName.getBytes().length;
            System.arraycopy(playerName.getBytes(), 0, data, StoreLayout.nameOffset + 1, playerName.getBytes().length);
        }
        System.arraycopy(upgradeLevels, 0, data, StoreLayout.upgradeLevelsOffset, 6);
        // Only record 1 is used. It is overwritten when the store already has a record and added
        // otherwise.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        // resetRecords runs after the buffer has been filled, so the record added here holds the
        // values gathered above, while the in-memory ranking tables are set to -1.
        resetRecords();
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        return false;
    }

    /**
     * Reads the settings and progress from the record store; a missing or
     * malformed record is replaced by a fresh one.
     */
    private static boolean loadRecord() throws Exception {
        Object placeholder = null;
        // Opening with create set to true means a first run finds an empty store, and the
        // fresh-record path below handles it.
        RecordStore store = RecordStore.openRecordStore("a4", true);
        byte[] data = null;
        if (store.getNumRecords() > 0) {
            data = store.getRecord(1);
        }
        // A record of any other length is treated the same as a missing one and is replaced.
        if (data != null && data.length == StoreLayout.recordSize) {
            byte version;
            // A record of the right length but with a version byte other than 1 is left unread,
            // and the method still returns true.
            if ((version = data[0]) == 1) {
                optionLevel = data[1];
                optionSound = data[2] != 0;
                optionVibration = data[3] != 0;
                optionMode = data[4];
                optionFlag = data[5] != 0;
                for (int row = 0; row < rankingEntries.length; row++) {
                    System.arraycopy(data, 6 + row * 5, rankingEntries[row], 0, 5);
                }
                for (int row = 0; row < rankingScores.length; row++) {
                    for (int col = 0; col < rankingScores[row].length; col++) {
                        // Each byte is masked with 0xff before shifting so that a negative byte
                        // does not spread sign bits into the upper bytes. For example, a stored
                        // 0xC8 stays 200 instead of -56.
                        rankingScores[row][col] = (data[36 + (row * rankingScores[row].length + col) * 4] & 0xff) << 24
                                | (data[36 + (row * rankingScores[row].length + col) * 4 + 1] & 0xff) << 16
                                | (data[36 + (row * rankingScores[row].length + col) * 4 + 2] & 0xff) << 8
                                | data[36 + (row * rankingScores[row].length + col) * 4 + 3] & 0xff;
                    }
                }
                for (int row = 0; row < slotCount; row++) {
                    System.arraycopy(data, 156 + row * 9, unlockTable[row], 0, 9);
                }
                System.arraycopy(data, StoreLayout.carFlagsOffset, unlockedCars, 0, StoreLayout.carFlagsLength);
                for (int row = 0; row < 9; row++) {
                    System.arraycopy(data, StoreLayout.carUpgradesOffset + row * 4, carUpgrades[row], 0, 4);
                }
                for (int row = 0; row < trackMedals.length; row++) {
                    System.arraycopy(data, StoreLayout.trackMedalsOffset + row * trackMedals[row].length, trackMedals[row], 0, trackMedals[row].length);
                }
                System.arraycopy(data, StoreLayout.achievementsOffset, achievements, 0, StoreLayout.achievementsLength);
                cash = (data[StoreLayout.cashOffset] & 0xff) << 24 | (data[StoreLayout.cashOffset + 1] & 0xff) << 16
                        | (data[StoreLayout.cashOffset + 2] & 0xff) << 8 | data[StoreLayout.cashOffset + 3] & 0xff;
                bestScore = (data[StoreLayout.bestScoreOffset] & 0xff) << 24 | (data[StoreLayout.bestScoreOffset + 1] & 0xff) << 16
                        | (data[StoreLayout.bestScoreOffset + 2] & 0xff) << 8 | data[StoreLayout.bestScoreOffset + 3] & 0xff;
                totalPoints = (data[StoreLayout.totalPointsOffset] & 0xff) << 24 | (data[StoreLayout.totalPointsOffset + 1] & 0xff) << 16
                        | (data[StoreLayout.totalPointsOffset + 2] & 0xff) << 8 | data[StoreLayout.totalPointsOffset + 3] & 0xff;
                playCount = (data[StoreLayout.playCountOffset] & 0xff) << 24 | (data[StoreLayout.playCountOffset + 1] & 0xff) << 16
                        | (data[StoreLayout.playCountOffset + 2] & 0xff) << 8 | data[StoreLayout.playCountOffset + 3] & 0xff;
                byte nameLength;
                // The length comes from the single byte written by saveRecord, and exactly that
                // many bytes are decoded with the default encoding.
                byte[] nameBytes = new byte[nameLength = data[StoreLayout.nameOffset]];
                System.arraycopy(data, StoreLayout.nameOffset + 1, nameBytes, 0, nameLength);
                playerName = new String(nameBytes);
                System.arraycopy(data, StoreLayout.upgradeLevelsOffset, upgradeLevels, 0, 6);
            }
            store.closeRecordStore();
            return true;
        }
        // The fresh record is written by saveRecord, which opens the store again on its own. This
        // handle is closed only after that call returns.
        resetRecords();
        saveRecord();
        store.closeRecordStore();
        return false;
    }

    /**
     * Sets every ranking entry and score to -1 and then restores the remaining defaults. The score
     * rows must be at least as long as the entry rows, because both are indexed with the same
     * column.
     */
    private static void resetRecords() throws Exception {
        for (int row = 0; row < rankingEntries.length; row++) {
            for (int col = 0; col < rankingEntries[row].length; col++) {
                rankingEntries[row][col] = -1;
                rankingScores[row][col] = -1;
            }
        }
        resetDefaults();
    }

    /**
     * Only the first call after raceOver is cleared has any effect. Later calls leave the saved
     * position, timer and sound untouched.
     */
    static void endRace() {
        if (!raceOver) {
            savedTrackPosition = player.trackPosition;
            raceOver = true;
            boostLevel = 0;
            raceOverTimer = 14336;
            Vehicle.haltAll();
            player.state = 1;
            playSound(48);
        }
    }

    /**
     * The deduct branch is taken only in game mode 4. There, points are capped at the current
     * stylePoints, so a 50-point penalty against 30 style points removes 30 and leaves 0. In every
     * other case points are added. A chained award goes into chainPoints and restarts chainTimer
     * at 8192 without setting flag 0x40. An unchained award is counted twice while multiplierItem
     * is active, with the extra copy recorded in statistics[13].
     */
    private static void awardTrick(boolean deduct, int pointIndex, int meterGain, int boostGain, int statIndex, int countIndex, boolean chained) {
        int points = pointValues[pointIndex];
        comboMeter += meterGain;
        // The product is shifted after multiplying. With boostGain 512 and boostRate 2048, the
        // boost rises by 256.
        boostLevel += boostGain * boostRate >> 12;
        if (boostLevel > 4096) {
            boostLevel = 4096;
        }
        eventFlags |= 0x80000;
        if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
            eventFlags |= 4;
        }
        if (gameMode == 4 && deduct) {
            if (points > stylePoints) {
                points = stylePoints;
            }
            stylePoints -= points;
            eventFlags |= 0x40;
            statistics[statIndex] -= points;
            // A negative countIndex means the event has no counter, so the method returns before
            // statistics is indexed with it.
            if (countIndex < 0) {
                return;
            }
        } else {
            boolean doubled = multiplierItem.active;
            if (chained) {
                chainPoints += points;
                chainCount++;
                chainTimer = 8192;
            } else {
                if (doubled) {
                    stylePoints += points;
                    statistics[13] += points;
                }
                eventFlags |= 0x40;
            }
            stylePoints += points;
            statistics[statIndex] += points;
            if (countIndex < 0) {
                return;
            }
        }
        statistics[countIndex]++;
    }

    /**
     * The slot stores an index into pointValues, not the points themselves. Because popupIndex
     * wraps back to 0 as soon as it reaches 1, each call overwrites the single slot.
     */
    static void showPopup(int pointIndex, boolean flag) {
        popupValues[popupIndex] = pointIndex;
        popupTimers[popupIndex] = 4096;
        popupFlags[popupIndex] = flag;
        popupIndex++;
        if (popupIndex == 1) {
            popupIndex = 0;
        }
    }

    static void drawPopups(int x, int y) {
        for (int slot = 0; slot < 1; slot++) {
            if (popupTimers[slot] > 0) {
                // the text rises as its timer runs out
                int rise = (4096 - popupTimers[slot]) * 30 / 4096;
                fonts[3].spacing = 0;
                drawText(new StringBuffer().append("+").append(pointValues[popupValues[slot]]).toString(), 3, x, y - rise, 17);
                // The timer counts down by the frame time each draw, so the popup stops being
                // drawn once it reaches 0 or below.
                popupTimers[slot] -= frameDelta;
            }
        }
    }

    /**
     * Each case picks the arguments for awardTrick. The deduct flag only matters in game mode 4.
     * Event ids with no case, such as 9, award nothing but still go through the clamping and
     * message update below.
     */
    static void scoreEvent(int eventId) {
        boolean deduct;
        int pointIndex;
        int meterGain;
        int boostGain;
        int statIndex;
        int countIndex;
        boolean chained;
        switch (eventId) {
            case 0:
                deduct = false;
                pointIndex = 2;
                meterGain = 2;
                boostGain = 10;
                statIndex = 5;
                countIndex = 6;
                chained = false;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 1:
                deduct = false;
                pointIndex = 3;
                meterGain = 3;
                boostGain = 20;
                statIndex = 7;
                countIndex = 8;
                chained = false;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 2:
                deduct = true;
                pointIndex = 1;
                meterGain = 2;
                boostGain = 25;
                statIndex = 13;
                countIndex = -1;
                chained = false;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 3:
                // Event 3 awards points only above this speed. Below it, the event still reaches
                // the message update.
                if (player.speed > 227555) {
                    deduct = false;
                    pointIndex = 3;
                    meterGain = 3;
                    boostGain = 512;
                    statIndex = 11;
                    countIndex = 12;
                    chained = false;
                    awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                }
                break;
            case 4:
                deduct = false;
                pointIndex = 3;
                meterGain = 1;
                boostGain = 16;
                statIndex = 9;
                countIndex = 10;
                chained = false;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 5:
                if (gameMode != 4 && player.speed > 170666) {
                    // the award grows with the speed above the threshold
                    int progress = player.speed >= 341333 ? 4096 : (player.speed - 170666 << 12) / 170667;
                    bigBonusIndex = 4 + (Math.min(Math.max(progress, 0), 4096) * 6 >> 12);
                    // Passing true as deduct has no effect here, because this branch runs only
                    // outside game mode 4.
                    awardTrick(true, bigBonusIndex, 2 + (Math.min(Math.max(progress, 0), 4096) * 8 >> 12),
                            512 + (Math.min(Math.max(progress, 0), 4096) * 512 >> 12), 13, -1, false);
                    bigBonusActive = true;
                    bigBonusFrame = 0;
                    bigBonusTimer = 16384;
                    playSound(49);
                }
                break;
            case 6:
                deduct = true;
                pointIndex = 4;
                meterGain = 2;
                boostGain = 85;
                statIndex = 3;
                countIndex = 4;
                chained = false;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 7:
            case 12:
                deduct = true;
                pointIndex = 3;
                meterGain = 5;
                boostGain = 51;
                statIndex = 3;
                countIndex = 4;
                chained = false;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 8:
            case 10:
            case 14:
                // Events 8 and 10 deduct in mode 4; event 14 adds.
                deduct = eventId != 14;
                pointIndex = 5;
                meterGain = 5;
                boostGain = 256;
                statIndex = 3;
                countIndex = 4;
                chained = true;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 11:
                deduct = true;
                pointIndex = 5;
                meterGain = 5;
                boostGain = 256;
                statIndex = 3;
                countIndex = 4;
                chained = true;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 13:
                deduct = true;
                pointIndex = 5;
                meterGain = 5;
                boostGain = 256;
                statIndex = 3;
                countIndex = 4;
                chained = true;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 15:
                // From lap 2 on, event 15 returns early and skips the message update below.
                if (player.lap >= 2) {
                    return;
                }
                // The gap is scaled by 1024 / 100. For example, a difference of 50 gives 50 * 1024
                // / 100 = 512.
                gapValue = leaderX - player.x + leaderOffset;
                gapValue <<= 10;
                gapValue /= 100;
                break;
            case 20:
                specialLanding = true;
                // falls through to case 16
            case 16:
                deduct = false;
                pointIndex = 8;
                meterGain = 15;
                boostGain = 1536;
                statIndex = 1;
                countIndex = 2;
                chained = true;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 17:
                deduct = true;
                pointIndex = 9;
                meterGain = 20;
                boostGain = 2048;
                statIndex = 1;
                countIndex = 2;
                chained = true;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 18:
                deduct = false;
                pointIndex = 9;
                meterGain = 20;
                boostGain = 1536;
                statIndex = 1;
                countIndex = 2;
                chained = true;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            case 19:
                deduct = true;
                pointIndex = 8;
                meterGain = 15;
                boostGain = 768;
                statIndex = 1;
                countIndex = 2;
                chained = true;
                awardTrick(deduct, pointIndex, meterGain, boostGain, statIndex, countIndex, chained);
                break;
            default:
                break;
        }
        if (comboMeter > 250) {
            comboMeter = 250;
        }
        if (boostLevel > 4096) {
            boostLevel = 4096;
        }
        // A message is shown when none is active or the new id is at least the current one; games
        // in modes 2 and 3 never show one. Replacing a live message also sets flag 0x80. For
        // example, event 5 (id 78) does not replace a running message from event 7 (id 80).
        if ((messageTimer <= 0 || eventId + 73 >= messageId) && gameMode != 3 && gameMode != 2) {
            if (messageTimer > 0) {
                eventFlags |= 0x80;
            }
            eventFlags |= 1;
            messageId = eventId + 73;
            messageTimer = 16384;
        }
    }

    /**
     * Restarts the flash at 12288 even if one is already running.
     */
    static void startFlash() {
        flashTimer = 12288;
        flashActive = true;
    }

    private static void countHit(Vehicle other) {
        // Only types 1 and 3 raise hitCount, but flag 0x10 is set for every hit passed in.
        if (other.type == 3 || other.type == 1) {
            hitCount++;
        }
        eventFlags |= 0x10;
    }

    /**
     * hitKind 0 maps type 3 to 17 and type 1 to 16 outside mode 4. In mode 4 it maps type 3 to 17,
     * variant 0 to 20 and anything else to 19. Any other hitKind maps type 2 to 7 or 12, and type
     * 3 to 11. Type 1 with that hitKind gives 13 or 14 in mode 4; otherwise it gives 8, 9 or 10
     * depending on hitKind and player.state. Types that match no rule return without scoring.
     */
    static void onCollision(Vehicle other, int hitKind) {
        int eventId;
        if (hitKind == 0) {
            if (gameMode == 4) {
                eventId = other.type == 3 ? 17 : other.variant == 0 ? 20 : 19;
            } else {
                // In mode 1, hits with hitKind 0 are counted before the type check, so they are
                // counted even when the type then returns early.
                if (gameMode == 1) {
                    countHit(other);
                }
                if (other.type == 3) {
                    eventId = 17;
                } else {
                    if (other.type != 1) {
                        return;
                    }
                    eventId = 16;
                }
            }
        } else if (other.type == 2) {
            eventId = gameMode == 4 ? 12 : 7;
        } else if (other.type == 1) {
            // Outside mode 4, hitKind 3 gives 9 when player.state is above 1, and 8 otherwise. Any
            // other hitKind gives 10.
            eventId = gameMode == 4 ? other.variant == 0 ? 14 : 13 : hitKind == 3 ? player.state > 1 ? 9 : 8 : 10;
        } else {
            if (other.type != 3) {
                return;
            }
            eventId = 11;
        }
        scoreEvent(eventId);
    }

    private static void updateSpawns(int delta) throws Exception {
        if (gameMode == 5) {
            // The fourth upgrade level speeds up the multiplier timer. At level 1 each frame
            // counts double, so 40960 is reached in half the frames needed at level 0.
            byte upgradeLevel = upgradeLevels[3];
            if (!shieldItem.active) {
                shieldSpawnTimer += delta;
                if (shieldSpawnTimer >= 20480) {
                    Vehicle.spawnShield();
                    shieldSpawnTimer = 0;
                }
            }
            if (!multiplierItem.active) {
                multiplierSpawnTimer += delta * (upgradeLevel + 1);
                if (multiplierSpawnTimer >= 40960) {
                    Vehicle.spawnMultiplier();
                    multiplierSpawnTimer = 0;
                }
            }
            // Once the player is on lap 2 or later and the goal item is inactive, finishFlag takes
            // the pending value and the method returns.
            if (player.lap >= 2 && !goalItem.active) {
                finishFlag = finishPending;
                return;
            }
        } else if (gameMode == 0 || gameMode == 1) {
            // If the meter has dropped, the last value is lowered with it so that climbing back
            // past 95 or 172 triggers those spawns again.
            if (lastComboMeter > comboMeter) {
                lastComboMeter = comboMeter;
            }
            int pending = 0;
            // spawns are triggered when the combo meter passes each threshold
            if (comboMeter >= 95 && lastComboMeter < 95) {
                Vehicle.spawnShield();
            }
            if (comboMeter >= 172 && lastComboMeter < 172) {
                Vehicle.spawnBonus();
            }
            if (comboMeter >= 210) {
                int timer;
                // Once the timer has reached 20480 it stops counting. The multiplier then waits
                // until the player is a lap behind the leader or at least 20 units left of
                // leaderX.
                if (multiplierSpawnTimer >= 20480) {
                    if (player.lap < leaderLap || player.x <= leaderX - 20) {
                        Vehicle.spawnMultiplier();
                        timer = 0;
                        multiplierSpawnTimer = timer;
                    }
                } else {
                    timer = multiplierSpawnTimer + delta;
                    multiplierSpawnTimer = timer;
                }
            }
            if (comboMeter >= 250 && gameMode != 2 && gameMode != 3) {
                int timer;
                // While a shield is active the timer is held at 0, so the 40960 countdown starts
                // only after the shield is gone.
                if (shieldItem.active) {
                    timer = 0;
                } else if (shieldSpawnTimer >= 40960) {
                    Vehicle.spawnShield();
                    timer = 0;
                } else {
                    timer = shieldSpawnTimer + delta;
                }
                shieldSpawnTimer = timer;
            }
            lastComboMeter = comboMeter;
        }
    }

    /**
     * Returns the id byte from the record at index in resource "/7", or -1 if reading fails before
     * that byte. Any exception is swallowed, so a failure later in the record leaves the vehicle
     * partly filled but still returns the id.
     */
    private static int loadVehicle(int index, Vehicle vehicle) {
        int id = -1;
        try {
            ResourceReader.open("/7");
            ResourceReader.seek(index);
            vehicle.reset(0, 0, 0, 0);
            id = ResourceReader.readByte();
            vehicle.mirrored = ResourceReader.readByte() != 0;
            vehicle.size = ResourceReader.readShort() << 12;
            vehicle.grip = ResourceReader.scale(ResourceReader.readShort(), 8);
            // speeds are stored in km/h and converted to m/s
            for (int gear = 0; gear < 4; gear++) {
                int value = ResourceReader.readShort();
                // For example, a stored 36 becomes (36 << 12) * 10 / 36 = 40960, which is 10 in
                // the 12-bit fixed-point scale.
                vehicle.gearSpeeds[gear] = (value << 12) * 10 / 36;
            }
            int stepCount = ResourceReader.readByte();
            // Slot 0 is fixed at 0, so the table has one more entry than the stored step count.
            vehicle.speedSteps = new int[stepCount + 1];
            vehicle.speedSteps[0] = 0;
            for (int step = 0; step < stepCount; step++) {
                int value = ResourceReader.readShort();
                vehicle.speedSteps[step + 1] = (value << 12) * 10 / 36;
            }
            vehicle.stats = new short[12];
            int rawFirst;
            // Turns a byte into hundredths in 12-bit fixed point. For example, a stored 50 becomes
            // (500 << 12) / 1000 = 2048, which is half of 4096.
            int first = ((rawFirst = ResourceReader.readByte()) * 10 << 12) / 1000;
            vehicle.stats[0] = (short) first;
            int rawSecond;
            int second = ((rawSecond = ResourceReader.readByte()) * 10 << 12) / 1000;
            vehicle.stats[1] = (short) second;
            vehicle.stats[2] = (short) (ResourceReader.readByte() * 100);
            // Durability starts at the stat value, which is the stored byte times 100. stats[3] is
            // never read, so it stays 0.
            vehicle.durability = vehicle.stats[2];
            vehicle.stats[4] = (short) ResourceReader.readByte();
            vehicle.stats[5] = (short) ResourceReader.readByte();
            vehicle.stats[6] = (short) ResourceReader.readByte();
            vehicle.stats[7] = (short) ResourceReader.readByte();
            vehicle.stats[8] = (short) ResourceReader.readByte();
            int rawNinth = ResourceReader.readByte();
            vehicle.stats[9] = (short) (rawNinth * 10);
            vehicle.stats[10] = (short) ResourceReader.readByte();
            vehicle.stats[11] = (short) ResourceReader.readByte();
            // Only a type-0 vehicle keeps the color sets. For other types, the sets are skipped so
            // that the category byte after them is still read from the right position.
            if (vehicle.type == 0) {
                Vehicle.colorSets = new byte[6][];
                for (int set = 0; set < 6; set++) {
                    int colorCount = ResourceReader.readByte();
                    Vehicle.colorSets[set] = new byte[colorCount * 3];
                    if (colorCount > 0) {
                        ResourceReader.read(Vehicle.colorSets[set], 0, colorCount * 3);
                    }
                }
            } else {
                for (int set = 0; set < 6; set++) {
                    int colorCount;
                    ResourceReader.skip((colorCount = ResourceReader.readByte()) * 3);
                }
            }
            vehicle.category = (byte) ResourceReader.readByte();
        } catch (Exception ignored) {}
        return id;
    }

    /**
     * The skips match the widths that loadVehicle reads. The 13 bytes cover the mirrored flag,
     * size, grip and four gear shorts; the 2 * n + 11 bytes cover the n speed steps and the eleven
     * single-byte stats.
     */
    private static void loadCarInfo(int car) throws Exception {
        ResourceReader.seek(itemMatrix[car][0]);
        carClasses[car] = ResourceReader.readByte();
        ResourceReader.skip(13);
        ResourceReader.skip(2 * ResourceReader.readByte() + 11);
        for (int set = 0; set < 6; set++) {
            int colorCount;
            ResourceReader.skip((colorCount = ResourceReader.readByte()) * 3);
        }
        int paletteSize = ResourceReader.readByte();
        carPalettes[car] = new int[paletteSize];
        for (int color = 0; color < paletteSize; color++) {
            // Each color is made fully opaque by the 0xff000000 alpha; the next three bytes give
            // red, green and blue.
            carPalettes[car][color] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
        }
        carTypes[car] = (byte) ResourceReader.readByte();
        carStats[car][0] = (short) ResourceReader.readShort();
        carStats[car][1] = (short) ResourceReader.readShort();
        carStats[car][2] = (short) ResourceReader.readByte();
        carStats[car][3] = (short) ResourceReader.readByte();
        // Only the listed parts get a mask from the resource. Every part then gets bit 0 set, and
        // part 0 is overwritten below.
        int maskCount = ResourceReader.readByte();
        for (int entry = 0; entry < maskCount; entry++) {
            int maskIndex = ResourceReader.readByte();
            carPartMasks[car][maskIndex] = ResourceReader.readShort();
        }
        for (int part = 0; part < 9; part++) {
            carPartMasks[car][part] |= 1;
        }
        // Part 0 gets one bit for each palette color. For example, a palette of 5 colors gives 31.
        carPartMasks[car][0] = (1 << paletteSize) - 1;
    }

    /**
     * Any exception is swallowed, leaving the map and metrics at whatever was filled before the
     * failure.
     */
    private static void loadFontData() {
        fontCharMap = new short[560];
        fontMetrics = new short[4][4];
        try {
            int length = fontChars.length;
            for (int index = 0; index < fontCharMap.length; index++) {
                // Characters not in fontChars map to 0, the same index as the first listed
                // character.
                fontCharMap[index] = 0;
            }
            for (int index = 0; index < length; index++) {
                // The index goes through a byte cast, so an index above 127 is stored as a
                // negative value.
                fontCharMap[fontChars[index]] = (short) (byte) index;
            }
            for (int font = 0; font < 4; font++) {
                // The metrics for font n come from record 1 + n, four shorts each.
                ResourceReader.seek(1 + font);
                for (int metric = 0; metric < 4; metric++) {
                    fontMetrics[font][metric] = (short) ResourceReader.readShort();
                }
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * All fonts share the same character map array, and each takes its own metrics row, so slot
     * must be between 0 and 3.
     */
    private static void createFont(int resource, int slot) throws Exception {
        fonts[slot] = new BitmapFont();
        fonts[slot].init(ResourceReader.loadImage(resource), 0, 0, -1);
        fonts[slot].charMap = fontCharMap;
        fonts[slot].metrics = fontMetrics[slot];
    }
}
