/*
 * Holds the game's shared static state, which includes scores, combo and timer counters, level
 * tables and a persisted progress record. Its routines turn hits into scoring events, drive
 * respawn timers, load entity and track data from a bit-packed resource, and save or load progress
 * through the record store. A collision enters through onHit, which maps sprite type, hit type and
 * gameMode to an event id. triggerEvent turns that id into an applyEffect call, then clamps shared
 * counters and sets cooldown bits in counterBy. updateTimers reads the comboCount2 total that
 * events raise to decide when Sprite respawns fire. saveGame and loadGame must agree on every
 * record offset.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class SelectionHandler extends GameCanvas implements Runnable {

    static final int[][] stageTable2;
    static final int nx;
    static final int[] valueTable;
    static boolean paused;
    static int stateCounter;
    static ScaledGraphics renderer;
    static int frameDelta;
    static int counterX;
    static boolean dirty;
    /**
     * Six bytes copied whole into and out of the save record; in mode 5, config[3] scales the
     * camera respawn rate.
     */
    static byte[] config;
    static int gameMode;
    static int[] slotValues;
    static int[] arrayAt;
    static byte[][] cellFlags;
    static int[][] objectGrid;
    static int[][] itemLists;
    static byte[] dataAp;
    static short[][] animationFrames;
    static int[] arrayAy;
    static boolean boardReset;
    static boolean flagBb;
    static int counterBc;
    static int comboCount;
    static byte[][] bestStars;
    static int[][] bestScores;
    static int totalScore;
    static int bonusCount;
    static int comboCount2;
    static int bestScore;
    static int counterBs;
    static int counterBt;
    /**
     * Set to 0x4000 whenever triggerEvent records an event; while it stays above zero, only an
     * event with an id at least as high as the last one replaces it.
     */
    static int cooldown;
    /**
     * The last recorded event id plus 73, compared against each new event in triggerEvent.
     */
    static int counterBv;
    static int counterBw;
    /**
     * Bit set that the event code ORs flags into; nothing here clears it.
     */
    static int counterBy;
    static int counterBh;
    static boolean boostActive;
    static int bannerIndex;
    /**
     * Write index into the popup arrays; pushPopup wraps it back to 0 after one slot.
     */
    static int counterBu2;
    static int[] arrayBv;
    static int[] arrayBw;
    static boolean[] cellFlagsSet;
    static int comboBonus;
    static int counterBz2;
    static int bonusCount2;
    static TextRenderer[] textRenderers;
    static int activeSlot;
    static int brakeTimer;
    static boolean braking;
    static int cameraAngle3;
    static int bonusTimer;
    static int trackLength;
    static boolean flagDr;
    static Sprite player;
    static boolean flagEc;
    static Sprite cellEe;
    static Sprite cameraRig;
    static Sprite cannon;
    static boolean compactLayout;
    static int counterEw;
    static int counterEx;
    static int counterEy;
    static boolean bossActive;
    /**
     * Point values indexed by stat index; applyEffect credits them and drawPopups prints them.
     */
    static final int[] fixedArrayFm;
    static int counterFn;
    static int counterFo;
    static int counterFp;
    public static String savedName;
    static byte[][] bankData;
    static byte[] dataGq;
    static byte[] columnFlags;
    static byte[][] cellStates;
    static int counterGw;

    /**
     * Decodes the bytes as UTF-8 and draws them with the renderer at index. Any exception,
     * including a bad index or a decoding failure, is swallowed, so nothing is drawn.
     */
    private static void showText(byte[] data, int index, int x, int y, int anchor) {
        try {
            String str;
            str = new String(data, "UTF-8");
            textRenderers[index].drawText(renderer, str, x, y, anchor, false);
        }
        catch (Exception e) { }
    }

    /**
     * Works like showText but passes flag to drawText as its last argument.
     */
    private static void showTextFlagged(byte[] data, int index, int x, int y, int anchor, boolean flag) {
        try {
            String str;
            str = new String(data, "UTF-8");
            textRenderers[index].drawText(renderer, str, x, y, anchor, flag);
        }
        catch (Exception e) { }
    }

    /**
     * Returns the renderer's measurement of the decoded text, or 0 when decoding or measuring
     * throws.
     */
    private static int measureText(byte[] data, int index, int x, int y, int anchor) {
        try {
            String str = new String(data, "UTF-8");
            return textRenderers[index].measureText(renderer, str, x, y, anchor);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike measureText it has no catch, so a bad index throws to the caller.
     */
    private static int measureString(String str, int index, int x, int y, int anchor) {
        return textRenderers[index].measureText(renderer, str, x, y, anchor);
    }

    /**
     * Packs all persistent state into one array of SaveLayout.recordSize bytes and writes it as
     * record 1. It returns true when an existing record was overwritten and false when the store
     * was empty and a record was added. Byte 0 is the marker 1 that loadGame checks. Flags are
     * stored as 1 or 0, and counterX and counterBc keep only their low byte.
     */
    private static boolean saveGame() throws Exception {

        RecordStore recordstore = null;
        byte[] temp = new byte[SaveLayout.recordSize];

        recordstore = RecordStore.openRecordStore("a4", true);

        temp[0] = 1;
        temp[1] = (byte)counterX;
        temp[2] = (byte)(boardReset?1:0);
        temp[4] = (byte)counterBc;
        temp[3] = (byte)(flagBb?1:0);
        temp[5] = (byte)(dirty?1:0);

        // Each bestStars row takes 5 bytes from offset 6, so row r starts at 6 + r*5; the rows
        // must end by offset 36, where the scores begin, which holds for up to six rows.
        for(int r = 0; r < bestStars.length; r++) {
            System.arraycopy(bestStars[r],0, temp, 6+r*5, 5);
        }

        // scores are stored as big-endian ints
        for(int k = 0; k < bestScores.length; k++) {
            // Entry j of row k goes to 36 + (k*rowLength + j)*4; with five entries per row, k = 1
            // and j = 2 land at 36 + 7*4 = 64.
            for(int j = 0; j < bestScores[k].length; j++) {
                temp[36+(k*bestScores[k].length+j)*4  ] = (byte) (bestScores[k][j] >>> 24);
                temp[36+(k*bestScores[k].length+j)*4+1] = (byte) (bestScores[k][j] >>> 16);
                temp[36+(k*bestScores[k].length+j)*4+2] = (byte) (bestScores[k][j] >>> 8);
                temp[36+(k*bestScores[k].length+j)*4+3] = (byte) (bestScores[k][j] & 0xFF);
            }
        }

        // nx rows of 9 cell-flag bytes each, starting at offset 156.
        for(int j = 0; j < nx; j++) {
            System.arraycopy(cellFlags[j],0, temp, 156+j*9, 9);
        }

        System.arraycopy(columnFlags, 0, temp, SaveLayout.columnFlagsOffset, SaveLayout.columnFlagsLength);

        for(int j = 0; j < 9; j++) {
            System.arraycopy(cellStates[j], 0, temp, SaveLayout.cellStatesOffset+j*4, 4);
        }

        for(int j = 0; j < bankData.length; j++) {
            System.arraycopy(bankData[j], 0, temp, SaveLayout.bankDataOffset+j*bankData[j].length, bankData[j].length);
        }

        System.arraycopy(dataGq, 0, temp, SaveLayout.dataGqOffset, SaveLayout.dataGqLength);

        // These four counters use the same big-endian four-byte packing as the scores, so negative
        // values survive the round trip.
        temp[SaveLayout.counterGwOffset]   = (byte) (counterGw >>> 24);
        temp[SaveLayout.counterGwOffset+1] = (byte) (counterGw >>> 16);
        temp[SaveLayout.counterGwOffset+2] = (byte) (counterGw >>> 8);
        temp[SaveLayout.counterGwOffset+3] = (byte) (counterGw & 0xFF);

        temp[SaveLayout.totalScoreOffset]   = (byte) (totalScore >>> 24);
        temp[SaveLayout.totalScoreOffset+1] = (byte) (totalScore >>> 16);
        temp[SaveLayout.totalScoreOffset+2] = (byte) (totalScore >>> 8);
        temp[SaveLayout.totalScoreOffset+3] = (byte) (totalScore & 0xFF);

        temp[SaveLayout.bonusCountOffset]   = (byte) (bonusCount >>> 24);
        temp[SaveLayout.bonusCountOffset+1] = (byte) (bonusCount >>> 16);
        temp[SaveLayout.bonusCountOffset+2] = (byte) (bonusCount >>> 8);
        temp[SaveLayout.bonusCountOffset+3] = (byte) (bonusCount & 0xFF);

        temp[SaveLayout.comboCountOffset]   = (byte) (comboCount >>> 24);
        temp[SaveLayout.comboCountOffset+1] = (byte) (comboCount >>> 16);
        temp[SaveLayout.comboCountOffset+2] = (byte) (comboCount >>> 8);
        temp[SaveLayout.comboCountOffset+3] = (byte) (comboCount & 0xFF);

        // A length byte comes first, then the name's bytes; with no name, the length byte keeps
        // its zero from array creation, and loadGame reads that back as an empty name.
        if(savedName != null && savedName.length() > 0) {
            temp[SaveLayout.savedNameOffset] = (byte) savedName.length();
            System.arraycopy(savedName.getBytes(), 0, temp, SaveLayout.savedNameOffset+1, savedName.length());
        }

        System.arraycopy(config, 0, temp, SaveLayout.configOffset, 6);

        // RecordStore ids start at 1, so the single saved record is always id 1.
        if(recordstore.getNumRecords() > 0)
        {
            recordstore.setRecord(1, temp, 0, temp.length);
            recordstore.closeRecordStore();
            return true;
        }
        else
        {
            // The first save clears the best-star and best-score tables and the level flags before
            // the record is added.
            resetGrid();
            recordstore.addRecord(temp, 0, temp.length);
            recordstore.closeRecordStore();
            return false;
        }

    }

    /**
     * Reads record 1 and unpacks it with the same offsets saveGame writes. A missing record, or
     * one of the wrong length, is replaced by resetting the tables and saving fresh state, and the
     * method returns false. A record whose first byte is not 1 leaves every field untouched but
     * still returns true.
     */
    private static boolean loadGame() throws Exception {
        RecordStore recordstore = null;
        byte[] temp = null;

        recordstore = RecordStore.openRecordStore("a4", true);
        if(recordstore.getNumRecords() > 0)
            temp = recordstore.getRecord(1);

        if(temp == null || temp.length != SaveLayout.recordSize) {
            resetGrid();
            saveGame();
            recordstore.closeRecordStore();
            return false;
        }

        if((temp[0] & 0xFF) == 1) {
            // Single-byte values come back sign-extended, so stored bytes above 127 read as
            // negative.
            counterX = temp[1];
            boardReset = temp[2] != 0;
            flagBb = temp[3] != 0;
            counterBc = temp[4];
            dirty = temp[5] != 0;
            for(int k = 0; k < bestStars.length; k++)
                System.arraycopy(temp,6+k*5, bestStars[k], 0, 5);
            for(int k = 0; k < bestScores.length; k++)
                for(int j = 0; j < bestScores[k].length; j++)
                    bestScores[k][j] = ((temp[36+(k*bestScores[k].length+j)*4]& 0xFF) << 24) | ((temp[36+(k*bestScores[k].length+j)*4+1]& 0xFF) << 16) | ((temp[36+(k*bestScores[k].length+j)*4+2]& 0xFF) << 8) | temp[36+(k*bestScores[k].length+j)*4+3]& 0xFF;
            for(int j = 0; j < nx; j++)
                System.arraycopy(temp,156+j*9, cellFlags[j], 0, 9);
            System.arraycopy(temp,SaveLayout.columnFlagsOffset,columnFlags, 0, SaveLayout.columnFlagsLength);
            for(int j = 0; j < 9; j++)
                System.arraycopy(temp,SaveLayout.cellStatesOffset+j*4, cellStates[j], 0, 4);

            for(int j = 0; j < bankData.length; j++)
                System.arraycopy(temp,SaveLayout.bankDataOffset+j*bankData[j].length, bankData[j], 0, bankData[j].length);

            System.arraycopy(temp,SaveLayout.dataGqOffset, dataGq, 0, SaveLayout.dataGqLength);

            counterGw    = ((temp[SaveLayout.counterGwOffset]  & 0xFF) << 24) | ((temp[SaveLayout.counterGwOffset+1] & 0xFF) << 16) | ((temp[SaveLayout.counterGwOffset+2] & 0xFF) << 8) | (temp[SaveLayout.counterGwOffset+3] & 0xFF);
            totalScore   = ((temp[SaveLayout.totalScoreOffset] & 0xFF) << 24) | ((temp[SaveLayout.totalScoreOffset+1] & 0xFF) << 16) | ((temp[SaveLayout.totalScoreOffset+2] & 0xFF) << 8) | (temp[SaveLayout.totalScoreOffset+3] & 0xFF);
            bonusCount   = ((temp[SaveLayout.bonusCountOffset] & 0xFF) << 24) | ((temp[SaveLayout.bonusCountOffset+1] & 0xFF) << 16) | ((temp[SaveLayout.bonusCountOffset+2] & 0xFF) << 8) | (temp[SaveLayout.bonusCountOffset+3] & 0xFF);
            comboCount   = ((temp[SaveLayout.comboCountOffset] & 0xFF) << 24) | ((temp[SaveLayout.comboCountOffset+1] & 0xFF) << 16) | ((temp[SaveLayout.comboCountOffset+2] & 0xFF) << 8) | (temp[SaveLayout.comboCountOffset+3] & 0xFF);
            // The length byte decides how many name bytes are copied; the bytes are decoded with
            // the platform default charset, the same one getBytes used in saveGame.
            byte nameLength = temp[SaveLayout.savedNameOffset];
            byte mf[] = new byte[nameLength];
            System.arraycopy(temp,SaveLayout.savedNameOffset+1,mf,0,nameLength);
            savedName = new String(mf);

            System.arraycopy(temp,SaveLayout.configOffset,config,0,6);

        }

        recordstore.closeRecordStore();
        return true;
    }

    /**
     * Sets every best-star and best-score entry to -1, using the bestStars row lengths for both
     * tables, then resets the level flags.
     */
    private static void resetGrid() throws Exception {
        for(int k = 0; k < bestStars.length; k++) {
            for(int j = 0; j < bestStars[k].length; j++) {
                bestStars[k][j] = -1;
                bestScores[k][j] = -1;
            }
        }

        resetLevelFlags();
    }

    /**
     * Runs only while compactLayout is false and then sets it, so repeated calls do nothing until
     * it is cleared. The player's angle is kept before Sprite.reset() runs; then the level is set
     * to 1 and state 48 is entered.
     */
    static void startLevel() {
        if(!compactLayout) {
            cameraAngle3 = player.angle;
            compactLayout = true;
            counterBs = 0;
            counterEw = 14336;
            Sprite.reset();
            player.level = 1;
            enterState(48);
        }
    }

    /**
     * Credits fixedArrayFm[statIndex] points to bestScore and arrayAt[scoreStatIndex], adds
     * comboBoost to comboCount2, and grows counterBs by bottomScale*counterBt >> 12, capped at
     * 4096. For example, bottomScale 512 with counterBt 4096 adds 512. When eventCountIndex is not
     * negative, it selects an arrayAt counter that goes up once per call.
     */
    private static void applyEffect(boolean flag, int statIndex, int comboBoost, int bottomScale, int scoreStatIndex, int eventCountIndex, boolean flag2) {
        int value = fixedArrayFm[statIndex];
        comboCount2 += comboBoost;

        counterBs += bottomScale * counterBt >> 12;
        if(counterBs > 4096)
            counterBs = 4096;
        counterBy |= 0x80000;

        if(gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2)
            counterBy |= 4;

        // In mode 4 a flagged effect removes points instead and never takes bestScore below zero:
        // with bestScore 3 and a value of 5, only 3 is removed and bestScore ends at 0.
        if(gameMode == 4 && flag) {

            if(value > bestScore)
                value = bestScore;

            bestScore -= value;
            counterBy |= 0x40;
            arrayAt[scoreStatIndex] -= value;

            if(eventCountIndex >= 0)
                arrayAt[eventCountIndex]++;

            return;
        }

        boolean bool4 = cameraRig.active;


        // flag2 effects add to comboBonus and its counter and restart counterBz2. Other effects,
        // while cameraRig is active, are credited once more here on top of the common credit
        // below, with the extra also going to arrayAt[13].
        if(flag2)
        {
            comboBonus += value;
            bonusCount2++;
            counterBz2 = 0x2000;
        }
        else
        {
            if(bool4)
            {
                bestScore += value;
                arrayAt[13] += value;
            }
            counterBy |= 0x40;
        }

        bestScore += value;

        arrayAt[scoreStatIndex] += value;

        if(eventCountIndex >= 0)
            arrayAt[eventCountIndex]++;

    }

    /**
     * Stores a popup for stat index x with a full 4096 timer; because the index wraps at 1, there
     * is a single slot, and a new popup replaces one still showing.
     */
    static void pushPopup(int x, boolean flag) {
        arrayBv[counterBu2] = x;
        arrayBw[counterBu2] = 4096;
        cellFlagsSet[counterBu2] = flag;
        counterBu2++;
        if(counterBu2 == 1)
            counterBu2 = 0;
    }

    /**
     * Draws each live popup as "+" followed by its point value, lifted above y as its timer falls.
     * A timer of 4096 gives u = 0, 2048 gives 15, and values near 0 give almost 30. The timer
     * drops by frameDelta on each call, so the popup's lifetime depends on frame times.
     */
    static void drawPopups(int x, int y) {
        for(int k = 0; k < 1; k++)
        {
            if(arrayBw[k] > 0)
            {
                // the popup rises as its timer runs down
                int u = (4096 - arrayBw[k]) * 30 / 4096;

                textRenderers[3].scrollOffset = 0;

                showString(new StringBuffer().append("+").append(fixedArrayFm[arrayBv[k]]).toString(), 3, x, y - u, 17);
                arrayBw[k] -= frameDelta;
            }
        }
    }

    /**
     * Maps an event id to one applyEffect call with fixed arguments, then caps comboCount2 at 250
     * and counterBs at 0x1000 and updates the cooldown. Ids not listed, and cases 3 and 5 when
     * their progress test fails, apply no effect but still reach the caps and the cooldown step.
     */
    static void triggerEvent(int eventId) {
        int gain = 0;

        switch(eventId)
        {

            case 0:
                applyEffect(false, 2, 2, 10, 5, 6, false);
                break;
            case 1:
                applyEffect(false, 3, 3, 20, 7, 8, false);
                break;
            case 2:
                applyEffect(true, 1, 2, 25, 13, -1, false);
                break;
            case 3:
                if(player.progress > 227555)
                    applyEffect(false, 3, 3, 512, 11, 12, false);
                break;
            case 4:
                applyEffect(false, 3, 1, 16, 9, 10, false);
                break;
            case 5:
                // Example: progress 256000 gives gain (85334 << 12)/170667 = 2048. That makes
                // bannerIndex 4 + 3 = 7, a combo boost of 2 + 4 = 6 and a bottomScale of 512 + 256
                // = 768. Progress at or above 341333 pins gain at 4096, which gives bannerIndex
                // 10.
                if(gameMode != 4 && player.progress > 170666)
                {
                    gain = player.progress >= 341333 ? 0x1000 : (player.progress - 170666 << 12) / 170667;
                    bannerIndex = 4 + (Math.min(Math.max(gain, 0), 4096) * 6 >> 12);
                    applyEffect(true, bannerIndex, 2 + (Math.min(Math.max(gain, 0), 4096) * 8 >> 12), 512 + (Math.min(Math.max(gain, 0), 4096) * 512 >> 12), 13, -1, false);
                    boostActive = true;
                    bonusTimer = 0;
                    counterBh = 0x4000;
                    enterState(49);
                }
                break;
            case 6:
                applyEffect(true, 4, 2, 0x55, 3, 4, false);
                break;
            case 7:
                applyEffect(true, 3, 5, 0x33, 3, 4, false);
                break;
            // Id 20 sets bossActive and then falls through to apply the same effect as id 16.
            case 20:
                bossActive = true;
            case 16:
                applyEffect(false, 8, 15, 0x600, 1, 2, true);
                break;
            case 10:
            case 14:
                // The flag is false for id 14 and true for id 10.
                applyEffect(eventId != 14, 5, 5, 0x100, 3, 4, true);
                break;
            case 8:
                applyEffect(eventId != 14, 5, 5, 0x100, 3, 4, true);
                break;
            case 18:
                applyEffect(false, 9, 20, 0x600, 1, 2, true);
                break;
            case 17:
                applyEffect(true, 9, 20, 0x800, 1, 2, true);
                break;
            case 13:
                applyEffect(true, 5, 5, 0x100, 3, 4, true);
                break;
            case 15:
                // With two or more lives, id 15 returns at once and skips the caps and the
                // cooldown step below.
                if(player.lives >= 2)
                    return;
                // Computes ((trackLength - position + counterEx) << 10) / 100; a remaining
                // distance of 200 gives 204800 / 100 = 2048.
                counterBw = trackLength - player.position + counterEx;
                counterBw <<= 10;
                counterBw /= 100;
                break;
            case 11:
                applyEffect(true, 5, 5, 0x100, 3, 4, true);
                break;
            case 12:
                applyEffect(true, 3, 5, 0x33, 3, 4, false);
                break;
            case 19:
                applyEffect(true, 8, 15, 0x300, 1, 2, true);
                break;
        }

        if(comboCount2 > 250)
            comboCount2 = 250;


        if(counterBs > 0x1000)
            counterBs = 0x1000;

        // An event is recorded when no cooldown is running, or when its id is at least that of the
        // running one; modes 2 and 3 never record. Cutting off a running cooldown also sets bit
        // 0x80. Example: after id 7 (counterBv 80), an id 5 during the cooldown is ignored, while
        // id 8 replaces it.
        if((cooldown <= 0
         || eventId + 73 >= counterBv) && gameMode != 3 && gameMode != 2)
        {
            if(cooldown > 0)
                counterBy |= 0x80;

            counterBy |= 1;
            counterBv = eventId + 73;
            cooldown = 0x4000;
        }
    }

    /**
     * Starts the braking state with a 12288 timer.
     */
    static void startShake() {
        brakeTimer = 12288;
        braking = true;
    }

    /**
     * Only types 1 and 3 count toward activeSlot, but every call sets bit 0x10.
     */
    private static void countHit(Sprite sprite) {
        if(sprite.type == 3 || sprite.type == 1)
            activeSlot++;
        counterBy |= 0x10;
    }

    /**
     * Maps a collision to an event id: hitType 0 uses one table, any other hitType uses another,
     * and mode 4 picks its own ids. Sprite types with no entry return before triggerEvent. In mode
     * 1, countHit runs for every hitType 0 collision, even when the type then returns with no
     * event.
     */
    static void onHit(Sprite sprite, int hitType) {
        int event = 0;

        if(hitType == 0)
        {
            if(gameMode == 4)
            {
                event = sprite.type == 3 ? 17 : sprite.variant == 0 ? 20 : 19;
            }
            else
            {
                if(gameMode == 1)
                {
                    countHit(sprite);
                }


                if(sprite.type == 3)
                    event = 17;
                else if(sprite.type == 1)
                    event = 16;
                else
                    return;
            }

        }
        else
        {
            if(sprite.type == 2)
                event = gameMode == 4 ? 12 : 7;
            else if(sprite.type == 1)
            {
                if(gameMode == 4)
                {
                    event = sprite.variant == 0 ? 14 : 13;
                }
                else
                {
                    // hitType 3 gives id 9 once the player's level is above 1, and 8 otherwise;
                    // other hit types give 10.
                    if(hitType == 3)
                        event = player.level > 1 ? 9 : 8;
                    else
                        event = 10;
                }

            }
            else if(sprite.type == 3)
                event = 11;
            else
                return;

        }

        triggerEvent(event);
    }

    /**
     * Advances respawn timers by x. In mode 5 they run on fixed intervals; in modes 0 and 1 they
     * unlock as comboCount2 rises; all other modes return at once.
     */
    private static void updateTimers(int x) throws Exception {

        if(gameMode == 5)
        {

            byte b = config[3];

            // counterFo grows only while cellEe is inactive and fires Sprite.resetCell at 20480.
            // The camera timer below grows by x*(config[3]+1), so with config[3] = 1 and x = 4096
            // it reaches 40960 after five calls.
            if(!cellEe.active)
            {
                counterFo += x;

                if(counterFo >= 20480)
                {
                    Sprite.resetCell();
                    counterFo = 0;
                }
            }

            if(!cameraRig.active)
            {
                counterFp += x * (b + 1);

                if(counterFp >= 40960)
                {
                    Sprite.resetCamera();
                    counterFp = 0;
                }
            }

            // flagEc copies flagDr only with two or more lives and the cannon inactive.
            if(player.lives >= 2)
            {
                if(!cannon.active)
                    flagEc = flagDr;
            }

            return;
        }



        if(gameMode != 0 && gameMode != 1)
            return;

        // counterFn holds comboCount2 from the previous call; lowering it after the combo drops
        // lets a threshold fire again once the combo climbs back.
        if(counterFn > comboCount2)
            counterFn = comboCount2;

        // Each threshold fires on the call where comboCount2 first reaches it. Going from
        // counterFn 90 to comboCount2 100 runs resetCell, because 95 lies between them; the next
        // call sees counterFn 100 and skips it.
        if(comboCount2 >= 95 && counterFn < 95)
            Sprite.resetCell();

        if(comboCount2 >= 172 && counterFn < 172)
            Sprite.pulse();

        if(comboCount2 >= 210)
        {
            // Once the camera timer reaches 0x5000 it stops growing, and if the lives and position
            // test fails, the reset is retried on every later call.
            if(counterFp >= 0x5000)
            {
                if(player.lives < counterEy || player.position <= trackLength - 20)
                {
                    Sprite.resetCamera();
                    counterFp = 0;
                }
            }
            else
                counterFp += x;
        }

        if(comboCount2 >= 250 && gameMode != 2 && gameMode != 3)
        {
            // While cellEe is active the cell timer is held at 0, so the 0xa000 interval counts
            // only from when it becomes inactive.
            if(cellEe.active)
                counterFo = 0;
            else if(counterFo >= 0xa000)
            {
                Sprite.resetCell();
                counterFo = 0;
            }else
                counterFo += x;
        }

        counterFn = comboCount2;
    }

    /**
     * Reads one entity record at offset idx of resource "/7" into stats and returns the record's
     * first value, or -1 if reading fails before it. Any exception ends reading silently and
     * leaves stats partly filled. Fields are read strictly in stream order, so each read must stay
     * in step with the data.
     */
    private static int loadEntity(int idx, Sprite stats) {
        int result = -1;

        try
        {
            BitReader.open("/7");

            BitReader.seek(idx);

            stats.init(0, 0, 0, 0);

            result = BitReader.readValue();
            stats.isFlying = BitReader.readValue() != 0;
            stats.speed = BitReader.readShort() << 12;
            stats.weight = BitReader.readBits(BitReader.readShort(), 8);
            for(int k = 0; k < 4; k++)
                stats.thresholds[k] = ((BitReader.readShort() << 12) * 10) / 36;
            int numSteps = BitReader.readValue();
            // steps holds a leading 0 followed by numSteps scaled values, so it has numSteps + 1
            // entries.
            stats.steps = new int[numSteps + 1];
            stats.steps[0] = 0;
            for(int k = 0; k < numSteps; k++)
                stats.steps[k + 1] = ((BitReader.readShort() << 12) * 10) / 36;


            stats.stats = new short[12];
            // Scaled as (v*10 << 12) / 1000: a stored 100 becomes 4096.
            stats.stats[0] = (short)(((BitReader.readValue() * 10) << 12) / 1000);
            stats.stats[1] = (short)(((BitReader.readValue() * 10) << 12) / 1000);
            stats.stats[2] = (short)(BitReader.readValue() * 100);
            stats.maxValue = stats.stats[2];
            for(int k = 4; k < 9; k++)
                stats.stats[k] = (short)BitReader.readValue();

            stats.stats[9] = (short)(BitReader.readValue() * 10);
            stats.stats[10] = (short)BitReader.readValue();
            stats.stats[11] = (short)BitReader.readValue();

            // Only type 0 keeps the six colour tables in Sprite.palettes; other types skip the
            // same bytes, so the tier value that follows is still read from the right place.
            if(stats.type == 0)
            {
                Sprite.palettes = new byte[6][];
                for(int i = 0; i < 6; i++)
                {
                    int colors = BitReader.readValue();
                    Sprite.palettes[i] = new byte[colors * 3];
                    if(colors > 0) BitReader.readBytes(Sprite.palettes[i], 0, colors * 3);
                }
            }
            else
            {
                for(int i = 0; i < 6; i++)
                {
                    int colors = BitReader.readValue();
                    BitReader.skip(colors * 3);
                }
            }

            stats.tier = (byte)BitReader.readValue();

        } catch(Exception ex){}

        return result;
    }


    /**
     * Reads track trackIndex from the resource BitReader already has open, so it must run after
     * BitReader.open. It skips fixed-size blocks and six counted blocks of 3-byte entries, laid
     * out like the entity palettes, before reaching the fields it keeps.
     */
    private static void loadTrack(int trackIndex) throws Exception {
        BitReader.seek(stageTable2[trackIndex][0]);
        arrayAy[trackIndex] = BitReader.readValue();
        BitReader.skip(13);
        BitReader.skip(2 * BitReader.readValue() + 11);
        for(int k = 0; k < 6; k++)
        {
            int ticks = BitReader.readValue();
            BitReader.skip(ticks * 3);
        }
        int buttons = BitReader.readValue();
        itemLists[trackIndex] = new int[buttons];
        // each entry is read as an opaque RGB colour
        for(int k = 0; k < buttons; k++)
            itemLists[trackIndex][k] = 0xff000000 | BitReader.readValue() << 16 | (BitReader.readValue() & 0xff) << 8 | BitReader.readValue() & 0xff;

        dataAp[trackIndex] = (byte)BitReader.readValue();

        animationFrames[trackIndex][0] = (short)BitReader.readShort();
        animationFrames[trackIndex][1] = (short)BitReader.readShort();
        animationFrames[trackIndex][2] = (short)BitReader.readValue();
        animationFrames[trackIndex][3] = (short)BitReader.readValue();

        // Each pair is a key followed by a short, and the key indexes the objectGrid row directly.
        int pairs = BitReader.readValue();
        for(int k = 0; k < pairs; k++)
        {
            int key = BitReader.readValue();
            objectGrid[trackIndex][key] = BitReader.readShort();
        }

        // After the pairs, the first nine entries get their low bit set. Entry 0 is then
        // overwritten with one bit per colour: three colours give (1 << 3) - 1 = 7.
        for(int j = 0; j < 9; j++)
            objectGrid[trackIndex][j] |= 1;

        objectGrid[trackIndex][0] = (1 << buttons) - 1;

    }


}
