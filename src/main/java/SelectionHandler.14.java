/*
 * Runs a game as a per-frame state machine: updateState switches on gameState, and each branch
 * draws through ScaledGraphics and renderer, reads text, data and sounds through BitReader, and
 * moves on with enterState or enterStateAt. Almost all data lives in shared static fields: input
 * in keyStates, frame time in frameDelta, menu choices in menuSelection, and gameplay counters
 * that several states read and write. Branches that need setup run it once when needsRedraw or a
 * confirm flag is set, then clear the flag. Slow work is spread over frames with currentPage or
 * loadProgress, one step per call. Loading screens (states 12, 13, 40, 41) hand control to later
 * states through resumeState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class SelectionHandler extends GameCanvas implements Runnable {
  /**
   * Text ids for the main menu rows drawn in state 18; the array length becomes menuItemCount, and
   * confirming the row at index 2 opens state 34.
   */
  static final int[] mainMenuTextIds = {15, 23, 28};
  /**
   * Indexed by menuSelection[0] and passed to drawTextAt in states 44 and 46; state 44 only draws
   * indices 1, 5 and 6.
   */
  static final int[] choiceImageIds = {4, 8, 12, 7, 5, 9, 10};
  /**
   * One text id per help page in state 19; menuSelection[0] indexes it, and the length (16) bounds
   * the paging, hides the arrows at either end and is printed as the total in the "n/16" counter.
   */
  static final int[] helpPageTextIds = {281, 282, 283, 284, 286, 287, 288, 290, 291, 292, 294, 295, 298, 299,
      297, 296};
  /**
   * Thirty-one ascending score thresholds, starting at 0 and ending at 1000000.
   */
  static final int[] rankScoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000,
      180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000,
      650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
  /**
   * Per-mode rows indexed by gameMode; column 2 is the data id that state 39 loads into
   * missionText.
   */
  static final int[][] gameModeInfo;
  /**
   * Number of stages that state 38 scans when it builds stageAvailable.
   */
  static final int stageCount;
  static final int[][] levelTable;
  static final int[][] routeTable;
  static final int[] valueTable;
  static boolean optionFlag;
  static int optionValue;
  static ScaledGraphics renderer;
  static long startTime;
  static long pauseTime;
  /**
   * Per-slot key state; every branch treats a negative entry as a press that triggers its action
   * now, and state 50 also treats a positive entry as held and the value 1 as the first frame of a
   * hold.
   */
  static byte[] keyStates;
  static byte[] lastKeyStates;
  /**
   * In states 4, 6, 7 and 8 a 20-entry table from key slot to the code given to InputState.update;
   * slots that are never assigned stay 0, which means no code, and the table is dropped once entry
   * finishes.
   */
  static byte[] saveData;
  static boolean started;
  static long lastFrameTime;
  static long frameStartTime;
  static int frameCounter;
  /**
   * Raw frame time; it is turned into the fixed-point frameDelta, and in states 47 and 50
   * missionTime adds it unscaled.
   */
  static int deltaTime;
  static long clockTime;
  public static Graphics graphics;
  public static Graphics backGraphics;
  public static boolean loading;
  public static int resizeCountdown;
  public static ScaledGraphics mainRenderer;
  /**
   * Current state id; the branch in updateState is chosen by it, and any value of 47 or above can
   * be suspended into state 43.
   */
  static int gameState;
  static int previousState;
  /**
   * State 12 compares this with 35, 14 and 18 to choose the sound and save work it does when
   * loading ends.
   */
  static int pendingState;
  /**
   * Holds the suspended gameState while the game is paused; state 42 returns to it after
   * restarting music.
   */
  static int menuIndex;
  /**
   * Sub-step counter inside a state; loaders advance it one step per frame so each step gets a
   * frame of its own.
   */
  static byte currentPage;
  /**
   * First-frame flag: branches run one-time setup while it is set and then clear it.
   */
  static boolean needsRedraw;
  static boolean active;
  static boolean isLeftHeld;
  static boolean confirmHeld;
  static boolean exitPending;
  static int frameDelta;
  static Graphics backupGraphics;
  static Image backBuffer;
  static Graphics overlayGraphics;
  static int languageIndex;
  static int logoTimer;
  static Image logoImage;
  static Button overlaySprite;
  static Button cursorSprite;
  static Button[] buttonLayers;
  static byte[] languageData;
  static boolean dirty;
  static int cursorX;
  static int cursorY;
  /**
   * Selected index per menu level: slot 0 for help pages and the first choice screen, slot 1 for
   * the main menu and two-button dialogs, slot 2 for the option menu in state 34.
   */
  static int[] menuSelection;
  static boolean leftHelp;
  static boolean soundOn;
  /**
   * Per-slot request to rebuild an offscreen panel; a branch redraws only while its slot is set
   * and clears it afterwards.
   */
  static boolean[] needsRepaint;
  /**
   * List scroll offsets; state 41 resets entry 0 together with listTop and listCursor before
   * showing the list again.
   */
  static int[] listOffsets;
  static int listTop;
  static int listCursor;
  static byte[] config;
  static int gameMode;
  static int[] goalValues;
  static boolean success;
  static boolean finished;
  static int[] stats;
  static String creditsLine;
  static String appVersion;
  static int lineCursor;
  static int lineTextId;
  static int scrollPos;
  static int pauseLines;
  static boolean bonusMode;
  static int randomStage;
  static int[][] pathPoints;
  static byte[] stageAvailable;
  static int[] menuItemX;
  static byte menuItemCount;
  /**
   * Stage table indexed [stage][variant][field]: field 0 is the game mode, 2 is compared with
   * cheatCost in state 38, 5 is the track, 6 to 8 are the three goal values and 9 the lap limit.
   */
  static int[][][] eventSlots;
  static boolean unitChoice;
  static boolean soundChoice;
  static int comboCount;
  /**
   * Best resultRank per stage and variant, -1 while never cleared; a smaller rank replaces a
   * larger one.
   */
  static byte[][] bestStars;
  /**
   * Best result per stage and variant, -1 while unset; modes 1 and 2 keep the larger value, the
   * other modes keep the smaller missionTime.
   */
  static int[][] bestScores;
  static int totalScore;
  static int cheatCost;
  static int boostLevel;
  static int bestScore;
  static int gaugeTarget;
  static int cooldown;
  static long elapsedMillis;
  static int eventFlags;
  /**
   * gaugeValue follows gaugeTarget; gaugeLag and gaugeTrail approach it over the brake and slow
   * timers, and state 47 keeps all four in step.
   */
  static int gaugeValue;
  static int gaugeLag;
  static int gaugeTrail;
  static int cameraZoom;
  static int chargeLevel;
  static int bannerTimer;
  static boolean bannerActive;
  static int bannerIndex;
  static Image bannerImage;
  static boolean bannerPending;
  static Button[] sprites;
  static int comboBonus;
  static int comboTimer;
  static int bonusCounter;
  static int countdown;
  static Button[] buttons;
  static Button activeLayer;
  static int activeSlot;
  static int brakeTimer;
  static boolean braking;
  static byte[] missionText;
  static Button currentSprite;
  static int loadProgress;
  static int loadStep;
  static int focalLength;
  static int cameraHeight;
  static int cameraOffset;
  static int savedSpeed;
  static int cameraBlend;
  static int cameraRadius;
  static int stageTrack;
  static short[] tileFlags;
  static int[] camHeights;
  static int[] camFocals;
  static int[] camRadii;
  static Sprite player;
  static Sprite boss;
  static int cameraLag;
  static Sprite cameraRig;
  static Sprite cannon;
  static Sprite shadowSprite;
  static int resultRank;
  static int missionTime;
  static long bonusAccum;
  static int introTime;
  static int introStep;
  static int ammoCount;
  static int introTimer;
  static boolean compactLayout;
  static int respawnTimer;
  static int timeLimit;
  static int lapLimit;
  static boolean bossActive;
  static boolean controlMode;
  static int frameCount;
  static boolean titleLocked;
  /**
   * Ascending combo tier values; when a combo ends, state 47 picks the first tier at or above
   * comboBonus, and the banner prints the tier at bannerIndex.
   */
  static final int[] comboThresholds;
  private static String rankingMessage;
  static int[] paletteValues;
  /**
   * Only one of these three is meant to be set; it picks both the picture state 44 shows and the
   * state it enters on confirm, and all three are cleared after that confirm.
   */
  private static boolean choseHard;
  private static boolean choseMedium;
  private static boolean choseEasy;
  /**
   * Offset of each stage type, taken from config[1], into unlockFlags; the entry at offset plus 1
   * is set on the first win in mode 5.
   */
  static final int[] unlockBase;
  static byte[] unlockFlags;
  static int[][] resultTable;
  static int menuTop;

  /**
   * Per-frame update of the current game state.
   */
  private static void updateState() throws Exception {
    int spare1 = 0;
    int spare2 = 0;
    int spare3 = 0;
    int spare4 = 0;
    int spare5 = 0;
    // frameDelta is fixed point with 4096 per 1000 units of deltaTime, so deltaTime 50 gives (50
    // << 12) / 1000 = 204; while isLeftHeld is set the step is fixed at 273 rather than measured.
    frameDelta = isLeftHeld ? 273 : (deltaTime << 12) / 1000;
    // Any state of 47 or above is suspended into state 43 by isLeftHeld or a press on key slot 18;
    // the state is kept in menuIndex so state 42 can return to it later.
    if (gameState >= 47 && (isLeftHeld || keyStates[18] < 0)) {
      BitReader.open(0);
      menuIndex = gameState;
      enterState(43);
      clearCounters();
    }
    int targetState;
    int targetArg;
    switch (gameState) {
      // Runs over four frames: clear the screen and reset BitReader when flags[0] is below 7,
      // save, wait until channel 0 is idle, then leave with enterState(-1) once titleLocked is
      // false.
      case 0:
        if (currentPage == 0) {
          ScaledGraphics.setColor(0);
          ScaledGraphics.fillRect(0, 0, 240, 320);
          if (BitReader.flags[0] < 7) {
            BitReader.reset();
          }
          currentPage++;
        } else if (currentPage == 1) {
          saveGame();
          currentPage++;
        } else if (currentPage == 2) {
          if (!BitReader.isBusy(0)) {
            currentPage++;
          }
        } else if (!titleLocked) {
          enterState(-1);
        }
        break;
      // The screen is cleared on every frame, but the logo is only loaded on the second frame
      // (currentPage 1), so one blank frame is shown before the load starts.
      case 1:
        ScaledGraphics.setColor(0);
        ScaledGraphics.fillRect(0, 0, 240, 320);
        if (currentPage == 1) {
          initArrays();
          BitReader.selectResource("/4");
          logoImage = BitReader.loadImage(1);
          BitReader.release();
          logoTimer = 0;
          enterState(2);
        }
        currentPage++;
        break;
      case 2:
        setClip(0, 0, 240, 320);
        ScaledGraphics.setColor(16777215);
        clipToView(0, 0, 240, 320);
        // The shift binds after the subtraction, so this centres the logo: a 100-pixel-wide logo
        // is drawn at x = (240 - 100) >> 1 = 70.
        renderer.drawImage(logoImage, 240 - logoImage.getWidth() >> 1,
                           320 - logoImage.getHeight() >> 1, 20);
        // Loads one resource group per frame while the logo is shown
        switch (loadProgress) {
          // The steps depend on their order: each selectResource step (2, 5, 8) comes before the
          // steps that read from that resource, and release comes after them.
          case 1:
            InputState.init(GloftASP4.instance, GloftASP4.display, 240, 320);
            TouchRegions.ensureInit();
            loadGame();
            break;
          case 2:
            BitReader.selectResource("/1");
            break;
          case 3:
            BitReader.playSound(0, -1, -1);
            break;
          case 4:
            startLoad();
            BitReader.release();
            break;
          case 5:
            BitReader.selectResource("/3");
            break;
          case 6:
            BitReader.setBank(2);
            BitReader.release();
            break;
          case 7:
            backBuffer = Image.createImage(240, 320);
            backupGraphics = backBuffer.getGraphics();
            break;
          case 8:
            BitReader.selectResource("/5");
            break;
          case 9:
            // Buttons 0 and 2 load their frames from resource "/5", which step 8 selected.
            playIntroFrame(0, 0);
            buttons[0].loadFrames(0, 0, -1, -1);
            buttons[0].reset();
            break;
          case 10:
            playIntroFrame(2, 2);
            buttons[2].loadFrames(0, 0, -1, -1);
            buttons[2].loadFrames(1, 0, -1, -1);
            buttons[2].reset();
            break;
          case 11:
            loadCurrentSprite();
            break;
          default:
            break;
        }
        // loadProgress climbs to 14 and steps 12 to 14 do nothing, so loading takes about 14
        // frames; after that the logo stays up until logoTimer passes 16384, four whole units of
        // 4096.
        logoTimer += frameDelta;
        if (loadProgress <= 13) {
          loadProgress++;
        } else if (logoTimer > 16384) {
          languageIndex = 0;
          // languageIndex is fixed at 0, so the language data read is always id 2.
          languageData = BitReader.readData(2 + languageIndex);
          enterStateAt(12, 14);
          logoImage = null;
        }
        break;
      case 4:
      case 7: {
        // Builds the slot-to-code table used by states 6 and 8; slots 0 and 16 are set to 0
        // explicitly and the unassigned slots are also 0, so none of them send a code.
        saveData = new byte[20];
        saveData[0] = 0;
        saveData[11] = 21;
        saveData[12] = 32;
        saveData[13] = 23;
        saveData[14] = 24;
        saveData[15] = 25;
        saveData[3] = 21;
        saveData[5] = 23;
        saveData[6] = 25;
        saveData[7] = 24;
        saveData[9] = 32;
        saveData[16] = 0;
        saveData[18] = 25;
        saveData[19] = 26;

        String text = BitReader.readString(175);
        releaseStageData();
        int stateId;
        // Only state 4 starts InputState with text 175; state 7 moves to state 8 without calling
        // begin.
        if (gameState == 4) {
          System.out.println("entering");
          InputState.begin(text, 0);
          stateId = 6;
        } else {
          stateId = 8;
        }
        enterState(stateId);
        break;
      }
      case 6:
      case 8: {
        byte code = 0;
        // Scans the first 20 key slots, so keyStates needs at least 20 entries; when several slots
        // are pressed the highest one wins, because each match overwrites code.
        for (int idx = 0; idx != saveData.length; idx++) {
          if (keyStates[idx] < 0) {
            code = saveData[idx];
            System.out.println(new StringBuffer()
                               .append("..................................")
                               .append(code).toString());
          }
        }
        InputState.draw(backGraphics);
        boolean done;
        // Once InputState.update reports done, the table is dropped and the loader state 12 runs
        // with 16 as its target.
        if (done = InputState.update(code)) {
          saveData = null;
          targetState = 12;
          targetArg = 16;
          enterStateAt(targetState, targetArg);
        }
        break;
      }
      // Loading screen. isLeftHeld frees resources and restarts at page 0; page 0 goes to page 2
      // when a sprite is already loaded, otherwise to page 1, which loads it from "/5"; page 2
      // draws the bar until hasNegativeCounter() reports the load is done.
      case 12:
        if (isLeftHeld) {
          loadStep = 0;
          BitReader.release();
          releaseStageData();
          overlaySprite = null;
          System.gc();
          currentPage = 0;
        }
        if (currentSprite != null) {
          clearTransition();
        }
        if (currentPage == 0) {
          if (currentSprite == null) {
            currentPage = 1;
          } else {
            clearTransition();
            currentPage = 2;
          }
        } else if (currentPage == 1) {
          if (currentSprite == null) {
            BitReader.selectResource("/5");
            loadCurrentSprite();
            BitReader.release();
          }
          clearTransition();
          loadStep = 0;
          currentPage++;
        } else if (currentPage == 2) {
          if (needsRedraw) {
            System.gc();
            loadProgress = 0;
            loadStep = 0;
            needsRedraw = false;
          }
          drawProgressBar(120, 50, loadProgress, 39);
          if (hasNegativeCounter()) {
            // When the target is 35 the stage score is advanced and saved before the sound starts;
            // targets 14 and 18 get no sound 0, and only target 14 leaves soundOn untouched.
            if (pendingState == 35) {
              clipGameArea();
              advanceStageScore();
              saveGame();
              BitReader.startSound(1, 0, 1);
            } else if (pendingState != 14 && pendingState != 18) {
              BitReader.startSound(0, 0, 1);
            }
            if (pendingState != 14) {
              soundOn = true;
            }
            clearCounters();
            resumeState();
            currentSprite = null;
          }
        }
        break;
      // The resume on page 1 is reached only after channel 0 has gone idle on page 0, so stage
      // data is never released while that channel is busy.
      case 13:
        overlaySprite = null;
        clearTransition();
        if (currentPage == 1) {
          releaseStageData();
          resumeState();
        } else if (!BitReader.isBusy(0)) {
          currentPage++;
        }
        break;
      case 14: {
        // Two-choice screen with rows at y 145 and 185; a confirm or resume flag moves the
        // highlight back to the first row.
        if (confirmHeld || isLeftHeld) {
          menuSelection[0] = 0;
        }
        ScaledGraphics.setColor(14607345);
        clipToView(0, 0, 240, 320);
        buttons[2].frame = 1;
        measureText(wrapBytes(BitReader.readData(12), 2, 240), 2, 120, 110, 3);
        for (int idx = 0; idx < 2; idx++) {
          int posY = 145 + idx * 40;
          Button button;
          int frame;
          if (idx == menuSelection[0]) {
            button = buttons[1];
            frame = 1;
          } else {
            button = buttons[1];
            frame = 0;
          }
          button.frame = frame;
          // The id gameState * 1000 + idx is distinct for each state and row, for example 14001
          // for the second row here.
          drawSlider(posY, 40, idx == menuSelection[0],
                     gameState * 1000 + idx);
          drawTextWrapped(13 + idx, 1, 110, posY, 6, false);
        }
        showMessage(-1, 1, 0);
        if (handleOptionInput(0, 2, 11, 12, true)) {
          // soundChoice becomes true only when the second row is confirmed; the game then starts
          // sound 0 and moves to state 15.
          soundChoice = menuSelection[0] == 1;
          showExtraInfo();
          BitReader.startSound(0, 0, 1);
          soundOn = true;
          enterState(15);
        }
        break;
      }
      case 15:
        if (needsRedraw) {
          needsRedraw = false;
        }
        setClip(0, 0, 240, 320);
        drawBackBuffer();
        // Text 333 blinks: it is drawn while the low nine bits of clockTime are at most 255, which
        // is the first half of every 512-tick cycle.
        if ((clockTime & 0x1ffL) <= 255L) {
          buttons[0].frame = 1;
          drawTextAt(333, 0, 120, 270, 33);
        }
        drawCopyright(true);
        drawTimerIcon();
        if (isContinuePressed()) {
          enterState(16);
        }
        break;
      case 16:
        updateNameEntry();
        break;
      case 17:
        System.out.println("STATE_MENU_MAIN_CONFIRM");
        if (drawOptionMenu(1)) {
          gotoNextNode(menuSelection[1]);
        }
        break;
      case 18:
        // confirmHeld rebuilds the title and prompt once into the back buffer; on other frames
        // only drawBackBuffer copies it.
        if (confirmHeld) {
          menuSelection[1] = 0;
          if (BitReader.flags[0] == 0) {
            BitReader.open(0);
          }
          menuItemCount = (byte) mainMenuTextIds.length;
          beginOffscreenDraw();
          setClip(0, 0, 240, 320);
          drawTitleScreen();
          ScaledGraphics.setColor(0);
          buttons[2].frame = 1;
          drawTextAt(167, 2, 120, 87, 3);
          showPrompt(BitReader.readString(2),
                     BitReader.readString(1));
          endOffscreenDraw();
          needsRedraw = false;
          needsRepaint[1] = true;
        }
        drawBackBuffer();
        redrawMessage();
        // Rows are 50 pixels apart starting at y 137, so the three entries sit at 137, 187 and
        // 237.
        for (int idx = 0; idx < menuItemCount; idx++) {
          drawSlider(137 + idx * 50, 50, menuSelection[1] == idx,
                     gameState * 1000 + idx);
          Button button;
          int posY;
          if (menuSelection[1] == idx) {
            buttons[0].frame = 1;
            button = buttons[1];
            posY = 1;
          } else {
            buttons[0].frame = 0;
            button = buttons[1];
            posY = 0;
          }
          button.frame = posY;
          drawTextWrapped(mainMenuTextIds[idx], 1, 70,
                          137 + idx * 50, 6, false);
          menuItemX[idx] = Button.baseX + buttons[0].offsets[3];
          menuItemX[idx] = Button.baseX;
        }
        for (int idx = 0; idx < menuItemCount; idx++) {
          Button button;
          int posY;
          if (menuSelection[1] == idx) {
            buttons[0].frame = 1;
            button = buttons[1];
            posY = 1;
          } else {
            buttons[0].frame = 0;
            button = buttons[1];
            posY = 0;
          }
          button.frame = posY;
          int iconId = -1;
          // Row 0 shows text 16 or 17 depending on soundChoice, row 1 shows 18 or 19 depending on
          // unitChoice, and row 2 shows no value.
          if (idx == 0) {
            iconId = soundChoice ? 16 : 17;
          } else if (idx == 1) {
            iconId = unitChoice ? 18 : 19;
          }
          if (iconId != -1) {
            byte[] iconBytes;
            int align;
            int iconWidth;
            if (idx == 1) {
              iconBytes = BitReader.readData(iconId);
              align = 1;
              iconWidth = 180;
            } else {
              iconBytes = BitReader.readData(iconId);
              align = 1;
              iconWidth = 160;
            }
            drawBytesWrapped(iconBytes, align, iconWidth,
                             137 + idx * 50, 3, false);
          }
        }
        drawTimerIcon();
        needsRepaint[1] = updateSelection(menuSelection[1]);
        // Only confirming row 2 leaves for state 34 here; key slot 19 goes back one menu and plays
        // sound 8 only when channel 0 is free.
        if (handleOptionInput(1, menuItemCount, 11, 12, true)
                && menuSelection[1] == 2) {
          enterState(34);
        }
        if (keyStates[19] < 0) {
          if (!BitReader.isBusy(0)) {
            BitReader.startSound(8, 0, 1);
          }
          popMenuStack();
        }
        break;
      case 19: {
        // A negative selection is clamped to page 0 before it is used to index helpPageTextIds.
        if (menuSelection[0] < 0) {
          menuSelection[0] = 0;
        }
        if (needsRedraw) {
          if (confirmHeld) {
            menuSelection[0] = 0;
            if (BitReader.flags[0] == 0) {
              BitReader.open(0);
            }
          }
          needsRepaint[0] = true;
          needsRedraw = false;
          setClip(0, 0, 240, 320);
          leftHelp = false;
        }
        // The page is rebuilt only while needsRepaint[0] is set; the counter is one-based, so
        // index 0 prints "1/16".
        if (needsRepaint[0]) {
          beginOffscreenDraw();
          setClip(0, 0, 240, 320);
          ScaledGraphics.setColor(0);
          ScaledGraphics.fillRect(0, 0, 240, 320);
          drawDialog(renderer, BitReader.readString(168),
                     29, -1, 0, BitReader.readString(2),
                     null, false, false);
          buttons[1].frame = 1;
          measureText(wrapBytes(BitReader.readData(
                                  helpPageTextIds[menuSelection[0]]), 1, 110), 1, 120, 160, 3);
          String counterText;
          drawStringAt(counterText = new StringBuffer()
                                     .append("").append(
                                         menuSelection[0] + 1).append(
                                         "/").append(helpPageTextIds
                                                     .length).toString(),
                       0, 120, 280, 17);
          endOffscreenDraw();
          needsRepaint[0] = false;
        }
        drawBackBuffer();
        // The left arrow is hidden on the first page and the right arrow on the last.
        if (menuSelection[0] != 0) {
          drawArrowButton(false, 40, 160, true);
        }
        if (menuSelection[0] != helpPageTextIds.length - 1) {
          drawArrowButton(true, 200, 160, true);
        }
        handleOptionInput(0, helpPageTextIds.length, 13, 14, false);
        if (keyStates[19] < 0) {
          leftHelp = true;
          if (!BitReader.isBusy(0)) {
            BitReader.startSound(8, 0, 1);
          }
          popMenuStack();
        }
        redrawMessage();
        break;
      }
      // Credits scroller that uses backBuffer as a ring 315 pixels tall, split into 21 rows of 15
      // pixels.
      case 20: {
        if (needsRedraw) {
          setClip(0, 0, 240, 320);
          ScaledGraphics.setColor(0);
          clipToView(0, 0, 240, 320);
          drawDialog(renderer, BitReader.readString(169),
                     30, -1, 0, BitReader.readString(2),
                     null, false, false);
          needsRedraw = false;
          if (confirmHeld) {
            beginOffscreenDraw();
            setClip(0, 0, 240, 320);
            ScaledGraphics.setColor(0);
            clipToView(0, 0, 240, 320);
            endOffscreenDraw();
            scrollPos = -1;
            lineTextId = 30;
            lineCursor = 0;
            creditsLine = BitReader.readString(lineTextId);
            pauseLines = 0;
            if (BitReader.flags[0] == 0) {
              BitReader.open(0);
            }
            appVersion = ((MIDlet) GloftASP4.instance).getAppProperty(
                                              "MIDlet-Version");
            if (appVersion == null || appVersion.length() == 0) {
              appVersion = "0.0.0";
            }
          }
        }
        int scrollY;
        // scrollY counts from 0 to 314 and wraps; a new text row is drawn only when scrollY / 15
        // differs from the row of the previous scrollPos.
        int charRow =
          (scrollY = (scrollPos + 1) % 315) / 15;
        if (pauseLines > 0) {
          beginOffscreenDraw();
          // The 59-frame pause set by text 151 draws sprite 48 into the buffer on its first frame
          // only; when the picture crosses the bottom of the ring, the part that overflows is also
          // drawn at the top.
          if (pauseLines == 59) {
            clipToView(0, scrollY, 240, 59);
            lineCursor = creditsLine.length() + 1;
            ScaledGraphics.setColor(16777215);
            ScaledGraphics.fillRect(60, scrollY, 120, 40);
            sprites[48].draw(renderer, 9, 120,
                             scrollY + buttons[0].offsets[1],
                             0);
            if (scrollY + pauseLines > 320) {
              int overflow =
                320 - scrollY - buttons[0].offsets[1];
              ScaledGraphics.setColor(0);
              clipToView(0, 0, 240, 59 - overflow);
              ScaledGraphics.setColor(16777215);
              clipToView(60, 0, 120, 40 - overflow);
              sprites[48].draw(renderer, 9, 120,
                               -overflow, 0);
            }
            ScaledGraphics.setColor(0);
          }
          endOffscreenDraw();
          pauseLines--;
        } else if (scrollPos / 15 != charRow) {
          // lineTextId moves on only after the current line is used up; it reads texts 31 to 163,
          // and text 31 has appVersion appended.
          if (lineCursor >= creditsLine.length()) {
            lineTextId++;
            if (lineTextId <= 163) {
              creditsLine = null;
              String line = BitReader.readString(lineTextId);
              if (lineTextId == 31) {
                line = new StringBuffer().append(line).append(
                          appVersion).toString();
              } else if (lineTextId == 151) {
                pauseLines = 59;
              }
              creditsLine = line;
              lineCursor = 0;
            } else if (lineTextId > 184) {
              scrollPos = -1;
              lineTextId = 30;
              lineCursor = 0;
              creditsLine = BitReader.readString(lineTextId);
            }
          }
          beginOffscreenDraw();
          int lineY = charRow * 15;
          clipToView(0, lineY, 240, 15);
          if (creditsLine.length() != 0 && lineTextId <= 163 && pauseLines == 0) {
            int charIdx;
            // Leading spaces are skipped, wrapLine returns the end index that fits in 230 pixels,
            // and the lineCursor++ further down steps over the break character.
            for (charIdx = lineCursor; charIdx < creditsLine.length()
                    && creditsLine.charAt(charIdx) == ' '; charIdx++) {}
            lineCursor = wrapLine(creditsLine, 1, charIdx, 230);
            Button.hitStart = charIdx;
            Button.hitEnd = lineCursor;
            buttons[1].frame = 1;
            buttons[0].frame = 1;
            if (creditsLine.charAt(0) == '\u00a5') {
              buttons[0].frame = 4;
              buttons[1].frame = 3;
              if (Button.hitStart == 0) {
                Button.hitStart++;
              }
            }
            drawStringWrapped(creditsLine, 1, 120,
                              lineY + buttons[0].offsets[1],
                              17, false);
            Button.hitStart = -1;
            Button.hitEnd = -1;
            lineCursor++;
          }
          endOffscreenDraw();
        }
        scrollPos = scrollY;
        // Two blits show a 255-pixel window at y 36 to 291: with scrollY 100, ring rows 160 to 314
        // fill y 36 to 190 and rows 0 to 99 fill y 191 to 290.
        if (scrollY < 255) {
          setClip(0, 36, 240, 255 - scrollY);
          renderer.drawImage(backBuffer, 0,
                             36 - scrollY - 60, 0);
        }
        int min = Math.min(scrollY, 255);
        setClip(0, 291 - min, 240, min);
        renderer.drawImage(backBuffer, 0, 291 - scrollY,
                           0);
        if (keyStates[19] < 0) {
          appVersion = null;
          if (!BitReader.isBusy(0)) {
            BitReader.startSound(8, 0, 1);
          }
          popMenuStack();
        }
        redrawMessage();
        break;
      }
      case 21:
        updateNameEntry2();
        break;
      case 22:
        drawMenuOptions();
        break;
      case 23:
        drawStatsScreen();
        redrawMessage();
        break;
      case 25:
        drawStageIntro();
        redrawMessage();
        break;
      case 26:
        drawLevelSelect();
        redrawMessage();
        break;
      case 27:
        drawUnitScreen();
        redrawMessage();
        break;
      case 29:
        updateSelection2();
        redrawMessage();
        break;
      case 30:
        drawUpgradeScreen();
        redrawMessage();
        break;
      case 31:
        drawItemScreen();
        redrawMessage();
        break;
      case 33:
        drawShop();
        break;
      case 34:
        if (drawOptionMenu(2)) {
          if (menuSelection[2] == 1) {
            resetGame();
            enableMenuToggle();
            resetGrid();
            saveGame();
            showExtraInfo();
          }
          enterState(18);
        }
        break;
      case 35:
        drawRankings();
        rankingMessage = BitReader.readString(197);
        redrawMessage();
        break;
      case 36:
        drawProgressScreen();
        redrawMessage();
        break;
      case 37:
        drawUnlockList();
        break;
      case 38: {
        bonusMode = true;
        menuItemCount = 0;
        for (int idx = 0; idx < stageCount; idx++) {
          // Counts every stage whose field 2 of variant 0 is at most cheatCost.
          if (eventSlots[idx][0][2] <= cheatCost) {
            stageAvailable[idx] = 1;
            menuItemCount++;
          } else {
            stageAvailable[idx] = 0;
          }
        }
        // Picks a random stage among the available ones
        int pick =
          BitReader.randomInt(0, menuItemCount) + 1;
        int scan = 0;
        while (pick > 0) {
          if (stageAvailable[scan] == 1) {
            pick--;
          }
          scan++;
        }
        randomStage = (byte) (scan - 1);
        enterState(39);
        break;
      }
      case 39: {
        // A bonus run uses the random stage with variant 0; otherwise config[1] and config[2]
        // choose the stage and variant.
        int slot = bonusMode ? randomStage : (int) config[1];
        byte variant = bonusMode ? (byte) 0 : config[2];
        if (BitReader.flags[0] == 0
                || !BitReader.isBusy(0)) {
          BitReader.open(0);
          BitReader.startSound(7, 0, 1);
        }
        // config[5] cycles 0, 1, 2; states 42 and 50 later pick music 2 + config[5] from it.
        config[5] = (byte) ((config[5] + 1) % 3);
        gameMode = eventSlots[slot][variant][0];
        goalValues[0] = eventSlots[slot][variant][6];
        goalValues[1] = eventSlots[slot][variant][7];
        goalValues[2] = eventSlots[slot][variant][8];
        lapLimit = eventSlots[slot][variant][9];
        missionText = BitReader.readData(gameModeInfo[gameMode][2]);
        stageTrack = eventSlots[slot][variant][5];
        loadSubtitle();
        clearTransition();
        loadStep = 0;
        targetState = 13;
        targetArg = 40;
        enterStateAt(targetState, targetArg);
        break;
      }
      // Stage loader, run like state 12; the sprite shown is chosen by
      // GameData.stageRewards[config[4]][1], or index 31 when config[4] is negative.
      case 40:
        if (isLeftHeld) {
          currentPage = 0;
          loadStep = 0;
          BitReader.release();
          resetLevelFlags();
          System.gc();
        }
        if (currentSprite != null) {
          clearTransition();
        }
        if (currentPage == 0) {
          if (currentSprite == null) {
            int tier = config[4] >= 0 ? GameData.stageRewards[config[4]][1] : 31;
            if (sprites != null && sprites[tier] != null) {
              currentSprite = sprites[tier];
              currentSprite.loadFrames(0, 0, -1, -1);
            }
          }
          // Page 0 waits for loadStep to be 0 before moving on; page 1 draws the bar until
          // updateShake reports done, then the stage intro (state 50) begins.
          if (loadStep == 0) {
            clearTransition();
            currentPage++;
            loadStep = 0;
          }
          break;
        }
        if (needsRedraw) {
          System.gc();
          loadStep = 0;
          loadProgress = 0;
          needsRedraw = false;
        }
        drawProgressBar(120, 50, loadProgress, 28);
        if (updateShake()) {
          currentSprite = null;
          System.gc();
          enterState(50);
        }
        break;
      case 41:
        clearTransition();
        // Runs once channel 0 is idle: a finished run outside bonus mode loads state 35, any other
        // run loads state 16 with the list scrolled back to the top.
        if (currentPage == 1) {
          resetLevelFlags();
          missionText = null;
          if (finished && !bonusMode) {
            targetState = 12;
            targetArg = 35;
            enterStateAt(targetState, targetArg);
          } else {
            enterStateAt(12, 16);
            listTop = 0;
            listCursor = 0;
            listOffsets[0] = 0;
          }
        } else if (!BitReader.isBusy(0)) {
          currentPage++;
        }
        break;
      case 42: {
        if (isLeftHeld) {
          enterState(43);
          clearCounters();
        } else {
          int soundId;
          int soundArg;
          // Picks the music to resume: the win or lose sound while elapsedMillis is inside (0,
          // 20480), otherwise the stage music, unless the run is finished.
          if (elapsedMillis > 0L
                  && elapsedMillis < 20480L) {
            soundId = success ? 5 : 6;
            soundArg = 0;
            BitReader.setMode(soundId, soundArg);
          } else if (!finished) {
            soundId = 2 + config[5];
            soundArg = 0;
            BitReader.setMode(soundId, soundArg);
          }
          boolean ok = true;
          if (!BitReader.isBusy(0)) {
            int soundId2;
            int soundArg2;
            int soundLoop;
            if (elapsedMillis > 0L
                    && elapsedMillis < 20480L) {
              soundId2 = success ? 5 : 6;
              soundArg2 = 0;
              soundLoop = 1;
              ok = BitReader.startSound(soundId2,
                                        soundArg2, soundLoop);
            } else if (!finished) {
              soundId2 = 2 + config[5];
              soundArg2 = 0;
              soundLoop = 0;
              ok = BitReader.startSound(soundId2,
                                        soundArg2, soundLoop);
            }
          }
          // If startSound fails, ok stays false and the state repeats next frame; only a
          // successful start, or a busy channel, returns to menuIndex.
          if (ok) {
            enterState(menuIndex);
            clearCounters();
          }
        }
        break;
      }
      case 43:
        updateMenuState();
        break;
      case 44:
        if (needsRedraw) {
          renderScene();
          renderFrame();
          if (confirmHeld || isLeftHeld) {
            menuSelection[1] = 0;
            needsRepaint[1] = true;
          }
          needsRepaint[1] = true;
          needsRedraw = false;
        }
        if (needsRepaint[1]) {
          setClip(0, 0, 240, 320);
          int y = drawMessageBox(4, 0, 2, 1);
          y -= 5;
          // The set choose flag overrides menuSelection[0] so that the matching picture is drawn;
          // any other value draws no picture.
          if (choseEasy) {
            menuSelection[0] = 1;
          }
          if (choseMedium) {
            menuSelection[0] = 6;
          }
          if (choseHard) {
            menuSelection[0] = 5;
          }
          if (menuSelection[0] == 5
                  || menuSelection[0] == 6 || menuSelection[0] == 1) {
            buttons[3].frame = 0;
            drawTextAt(choiceImageIds[menuSelection[0]], 3, 120, y, 3);
          }
          // Layout: the box y minus 5 for the picture, 57 lower for text 18, and 57 lower again
          // for two buttons spaced 38 apart; menuTop stores the button top minus 6.
          y += 57;
          buttons[0].frame = 1;
          drawTextAt(18, 0, 120, y, 3);
          y += 57;
          menuTop = y - 6;
          for (int idx = 0; idx < 2; idx++) {
            drawSlider(y + 38 * idx, 38, idx == menuSelection[1],
                       gameState * 1000 + idx);
            Button button;
            int posY;
            if (idx == menuSelection[1]) {
              button = buttons[0];
              posY = 1;
            } else {
              button = buttons[0];
              posY = 0;
            }
            button.frame = posY;
            drawTextAt(idx == 0 ? 19 : 20,
                       0, 120, y + 38 * idx, 3);
          }
          needsRepaint[1] = false;
        }
        if (keyStates[19] < 0) {
          BitReader.startSound(8, 0, 1);
          enterState(43);
        } else {
          // soundOn is true unless picture 1 is shown with the second button highlighted.
          soundOn = (menuSelection[0] != 1 || menuSelection[1] == 0);
          if (handleOptionInput(1, 2, 11, 12, true)) {
            soundOn = true;
            if (menuSelection[1] == 0) {
              enterState(43);
            } else {
              success = false;
              finished = false;
              int nextState;
              // Confirming the second button clears success and finished, then goes to state 41, 0
              // or 50 depending on which flag is set.
              if (choseHard) {
                nextState = 41;
                enterState(nextState);
              } else if (choseMedium) {
                nextState = 0;
                enterState(nextState);
              } else if (choseEasy) {
                resetLevelState();
                nextState = 50;
                enterState(nextState);
              }
              choseEasy = false;
              choseMedium = false;
              choseHard = false;
            }
          }
        }
        break;
      // State 47 enters this dialog after a failed non-bonus run; the first button goes to state
      // 41, the second resets the level and replays the intro in state 50.
      case 45: {
        if (needsRedraw) {
          BitReader.open(0);
          renderScene();
          renderFrame();
          if (confirmHeld || isLeftHeld) {
            menuSelection[1] = 0;
          }
          needsRepaint[1] = true;
          needsRedraw = false;
        }
        setClip(0, 0, 240, 320);
        int y = drawMessageBox(3, 0, -1, 1);
        y -= 5;
        drawTextBlock(wrapBytes(BitReader.readData(24),
                                3, 240), 3, 120, y, 3);
        y += 57;
        menuTop = y - 6;
        for (int idx = 0; idx < 2; idx++) {
          drawSlider(y + 38 * idx, 38, idx == menuSelection[1],
                     gameState * 1000 + idx);
          Button button;
          int posY;
          if (idx == menuSelection[1]) {
            button = buttons[0];
            posY = 1;
          } else {
            button = buttons[0];
            posY = 0;
          }
          button.frame = posY;
          drawTextAt(idx == 0 ? 19 : 20,
                     0, 120, y + 38 * idx, 3);
        }
        needsRepaint[1] = false;
        soundOn = menuSelection[1] == 0;
        if (handleOptionInput(1, 2, 11, 12, true)) {
          soundOn = true;
          if (menuSelection[1] == 0) {
            enterState(41);
          } else {
            resetLevelState();
            enterState(50);
          }
        }
        break;
      }
      case 46: {
        if (needsRedraw) {
          if (confirmHeld) {
            menuSelection[0] = 0;
            menuSelection[1] = 0;
          }
          renderScene();
          renderFrame();
          needsRepaint[1] = true;
          needsRedraw = false;
        }
        if (needsRepaint[1]) {
          byte[] source;
          byte[] rendered = wrapBytes(source =
                                        menuSelection[1] == 0 ? BitReader.readData(21) : missionText, 0, 200);
          // needsRedraw is raised only around renderFrame and lowered right after, so the one-time
          // setup at the top of this state is not rerun on the next frame.
          renderScene();
          needsRedraw = true;
          renderFrame();
          needsRedraw = false;
          setClip(0, 0, 240, 320);
          int y = drawMessageBox(4, 0, 2, -1);
          y -= 5;
          buttons[3].frame = 0;
          drawTextAt(choiceImageIds[menuSelection[0]], 3, 120,
                     y, 3);
          int textY = y + 85;
          buttons[0].frame = 1;
          measureText(rendered, 0, 120, textY, 3);
          needsRepaint[1] = false;
        }
        int zero = 0;
        sprites[47].setFrame(7);
        sprites[47].setSpeed(7);
        ScaledGraphics.setColor(0);
        ScaledGraphics.fillRect(0, 185, 240, 50);
        if (menuSelection[1] >= 1) {
          drawArrowButton(false, 40, 210, true);
        }
        if (menuSelection[1] < 1) {
          drawArrowButton(true, 200, 210, true);
        }
        // Key slots 13 or 5 turn back a page and 14 or 7 turn forward; there are only pages 0 and
        // 1.
        if ((keyStates[13] < 0 || keyStates[5] < 0)
                && menuSelection[1] >= 1) {
          menuSelection[1]--;
          needsRepaint[1] = true;
        }
        if ((keyStates[14] < 0 || keyStates[7] < 0)
                && menuSelection[1] < 1) {
          menuSelection[1]++;
          needsRepaint[1] = true;
        }
        if (keyStates[19] < 0) {
          BitReader.startSound(8, 0, 1);
          leaveDialog();
        }
        break;
      }
      case 47: {
        // When controlMode is set, key slot 10 and key slot 8 end the run at once by pushing the
        // lap past lapLimit and setting a result for the current mode.
        if (controlMode) {
          if (keyStates[10] < 0) {
            player.lane = lapLimit + 1;
            byte eventCode;
            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
              if (gameMode != 5) {
                if (gameMode == 1) {
                  resultRank = 0;
                  activeSlot = goalValues[BitReader.randomInt(0, 3)];
                } else if (gameMode == 4) {
                  bossActive = true;
                  eventCode = 0;
                  resultRank = eventCode;
                }
              } else {
                eventCode = 0;
                resultRank = eventCode;
              }
            } else {
              eventCode = (byte) BitReader.randomInt(0, 3);
              resultRank = eventCode;
            }
          }
          if (keyStates[8] < 0) {
            player.lane = lapLimit + 1;
            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
              if (gameMode == 5) {
                resultRank = 1;
              } else if (gameMode == 1) {
                activeSlot = 0;
              } else if (gameMode == 4) {
                Sprite.frames[0][0] = Sprite.frames[0][1];
              }
            } else {
              resultRank = 4;
            }
          }
        }
        // The run is finished when the lap passes lapLimit, when in mode 4 the boss is active and
        // brakeTimer has run out, or when in mode 1 activeSlot reaches goalValues[0].
        finished = player.lane > lapLimit
                   || gameMode == 4 && brakeTimer <= 0 && bossActive
                   || gameMode == 1 && activeSlot >= goalValues[0];
        if (!finished && player.viewIndex != -1
                && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
          missionTime += deltaTime;
        }
        if (introTimer >= 0) {
          introTimer -= frameDelta;
        }
        // While brakeTimer runs, frameDelta is cut to a third for the rest of the frame (204
        // becomes 68); when it expires a redraw is flagged and braking ends.
        if (brakeTimer > 0) {
          brakeTimer -= frameDelta;
          boolean ok;
          if (brakeTimer > 0 && !finished) {
            frameDelta /= 3;
            ok = true;
          } else {
            brakeTimer = 0;
            needsRedraw = true;
            ok = false;
          }
          braking = ok;
        }
        tickAnimation();
        if (comboTimer > 0) {
          comboTimer -= frameDelta;
          if (comboTimer <= 0) {
            int tier = 0;
            boolean bossFlag = cameraRig.active;
            // Chooses the first tier at or above comboBonus, stopping at the last one; with tiers
            // 100 and 200 and comboBonus 150 the tier is 1, and bestScore gains 50, plus 200 more
            // when cameraRig is active.
            for (; comboBonus > comboThresholds[tier]
                 && tier < comboThresholds.length - 1; tier++) {}
            bestScore += comboThresholds[tier] - comboBonus;
            stats[13] += comboThresholds[tier] - comboBonus;
            if (bossFlag) {
              bestScore += comboThresholds[tier];
              stats[13] += comboThresholds[tier];
            }
            eventFlags |= 0x40;
            pushPopup(tier, bossFlag);
            bonusCounter = 0;
            comboBonus = 0;
          }
        }
        // The cooldown is frozen while braking, and bit 0x80 of eventFlags is raised on the frame
        // it expires.
        if (!braking && cooldown > 0) {
          cooldown -= frameDelta;
          if (cooldown <= 0) {
            eventFlags |= 0x80;
          }
        }
        if (cameraOffset > 0) {
          // Decays 200 per 4096 of frameDelta: at 204 that is 200 * 204 >> 12 = 9 per frame,
          // floored at 0.
          cameraOffset -= 200 * frameDelta >> 12;
          if (cameraOffset < 0) {
            cameraOffset = 0;
          }
        }
        updateGameState(frameDelta);
        // The banner captured in state 49 is turned grey once, on the first gameplay frame after
        // capture.
        if (bannerPending) {
          drawGrayscale(bannerImage, 4096);
          bannerPending = false;
        }
        updateCameraAngle(frameDelta);
        initRandomOffsets();
        int gauge;
        // A finished run snaps all gauges to the target; in normal play gaugeValue snaps and
        // gaugeLag catches up a frame later; while braking or slowed the lagging values move
        // gradually instead.
        if (finished) {
          gaugeValue = gaugeTarget;
          gaugeLag = gaugeTarget;
          gauge = gaugeTarget;
          gaugeTrail = gauge;
        } else if (!braking && Sprite.slowTimer <= 0) {
          if (gaugeValue != gaugeTarget) {
            gaugeValue = gaugeTarget;
          } else {
            gaugeLag = gaugeValue;
          }
          gauge = gaugeValue;
          gaugeTrail = gauge;
        } else {
          gaugeValue = gaugeTarget;
          if (braking) {
            int diff;
            if ((diff = gaugeValue - gaugeLag) > 0) {
              // gaugeLag covers the remaining gap in proportion to frameDelta / brakeTimer, so it
              // arrives as the brake ends: a gap of 1000 with brakeTimer 2000 and frameDelta 68
              // adds 34.
              gaugeLag += frameDelta * diff / brakeTimer;
            }
            if (gaugeLag > gaugeValue) {
              gaugeLag = gaugeValue;
            }
          } else {
            gaugeLag = gaugeValue;
          }
          if (Sprite.slowTimer <= 0) {
            gauge = gaugeValue;
            gaugeTrail = gauge;
          } else {
            int diff;
            if ((diff = gaugeTrail - gaugeValue) > 0) {
              // Step rate is gap per unit of slowTimer: a gap of 2048 over slowTimer 4096 gives
              // 2048, and frameDelta 204 then moves gaugeTrail down by 102.
              int step = (diff << 12) / Sprite.slowTimer;
              gaugeTrail -= step * frameDelta >> 12;
            }
            if (gaugeTrail < gaugeValue) {
              gauge = gaugeValue;
              gaugeTrail = gauge;
            }
          }
        }
        renderScene();
        renderFrame();
        if (bannerTimer > 0) {
          bannerTimer -= frameDelta;
          updateVelocity();
          int offX = 0;
          int offY = 0;
          // Above 12288 the banner slides in from above (bannerTimer 14336 gives offY 55), and
          // below 4096 it slides out to the right by up to 142 pixels.
          if (bannerTimer < 4096) {
            offX = (4096 - bannerTimer) * 142 / 4096;
          } else if (bannerTimer > 12288) {
            offY = (bannerTimer - 12288) * 110 / 4096;
          }
          ScaledGraphics.setColor(16777215);
          clipToView(98 + offX, 60 - offY,
                     bannerImage.getWidth() + 4, 104);
          renderer.drawImage(bannerImage, 100 + offX, 62 - offY, 20);
          clipToView(98 + offX, 60 - offY + 100 + 4, 124, 16);
          drawNumber(comboThresholds[bannerIndex], 108, 0, 2,
                     160 + offX, 178 - offY, 33);
        }
        if (cameraBlend > 0) {
          cameraBlend -= frameDelta;
          if (cameraBlend < 0) {
            cameraBlend = 0;
          }
          int targetH;
          // Each camera value moves toward the target for player.viewIndex by blend / 6144 of the
          // remaining gap, using the value already blended, so the approach compounds; a blend of
          // 3072 halves the gap.
          cameraHeight = (targetH = camHeights[player.viewIndex])
                         + (cameraHeight - targetH) * cameraBlend / 6144;
          int targetF;
          focalLength = (targetF = camFocals[player.viewIndex])
                        + (focalLength - targetF) * cameraBlend / 6144;
          int targetR;
          cameraRadius = (targetR = camRadii[player.viewIndex])
                         + (cameraRadius - targetR) * cameraBlend / 6144;
        }
        if (finished) {
          success = false;
          // Success per mode: mode 5 needs rank 0, mode 1 activeSlot at goalValues[2], mode 0 rank
          // up to 2, modes 2 and 3 rank below 3, mode 4 the boss flag.
          if (gameMode == 5) {
            success = resultRank == 0;
          } else if (gameMode == 1) {
            success = activeSlot >= goalValues[2];
          } else if (gameMode == 0) {
            success = resultRank <= 2;
          } else {
            boolean flag;
            if (gameMode == 4) {
              flag = bossActive;
              success = flag;
            } else if (gameMode == 3) {
              missionTime = (int) (missionTime + bonusAccum * 1000L);
              bonusAccum = 0L;
              success = resultRank < 3;
            } else if (gameMode == 2) {
              flag = resultRank < 3;
              success = flag;
            }
          }
          updateVelocity();
          if (success && gameMode != 4) {
            int rank = resultRank;
            byte cfgType = config[1];
            // The first mode 5 win on a stage type sets its unlock flag, queues event 2 for it and
            // adds 2 to comboCount.
            if (gameMode == 5 && unlockFlags[unlockBase[cfgType] + 1] == 0) {
              unlockFlags[unlockBase[cfgType] + 1] = 1;
              queueEvent(2, unlockBase[cfgType] + 1);
              comboCount += 2;
            }
            if (gameMode == 1) {
              int rankIdx;
              if (activeSlot >= goalValues[0]) {
                rankIdx = 0;
                rank = rankIdx;
              } else if (activeSlot >= goalValues[1]) {
                rankIdx = 1;
                rank = rankIdx;
              } else if (activeSlot >= goalValues[2]) {
                rankIdx = 2;
                rank = rankIdx;
              }
            }
            // The drawn layer frame is 17 + (2 - rank), so rank 0 shows frame 19 and rank 2 shows
            // frame 17.
            activeLayer.draw(renderer, 17 + (2 - rank), 120, 163, 0);
          }
          ScaledGraphics.setColor(0);
          // Draws every second line from y 153 to 167, eight lines in all, behind the result text.
          for (int lineY = 153; lineY < 168; lineY += 2) {
            ScaledGraphics.drawLine(0, lineY, 240, lineY);
          }
          if (gameMode == 4 || !success) {
            drawTextAt(success ? 62 : 63, 3, 120, 160, 3);
          }
          if (player.phase == 0) {
            if (gameMode != 1 && gameMode == 4 && success && frameCount % 4 < 2) {
              drawNumber(bestScore, 108, 0, 3, 120, 80, 17);
            }
            if (elapsedMillis == 0L) {
              BitReader.startSound(success ? 5 : 6, 0, 1);
            }
            // Continues once channel 0 is idle after 20480 (five units of 4096) or, whatever the
            // channel does, after 40960; a failure outside bonus mode goes to the retry dialog.
            if (!BitReader.isBusy(0) && elapsedMillis > 20480L
                    || elapsedMillis > 40960L) {
              BitReader.open(0);
              if (!success && !bonusMode) {
                enterState(45);
                break;
              }
              if (frameCounter % 16 < 8) {
                buttons[3].frame = 0;
                drawTextAt(wrapText(BitReader.readString(103), 3, 220),
                           3, 120, 255, 17);
              }
              // Nothing is recorded until key slot 15, key slot 6 or a touch anywhere on the
              // screen; until then the prompt keeps blinking.
              if (keyStates[15] >= 0 && keyStates[6] >= 0
                      && !isPressedInRect(0, 0, 240, 320)) {
                break;
              }
              if (!bonusMode) {
                byte cfgType = config[1];
                byte cfgLevel = config[2];
                int[] row;
                byte col;
                int score;
                // Modes 1 and 2 keep the higher result (activeSlot or missionTime); modes 0, 3, 4
                // and 5 keep the lower missionTime.
                if (gameMode != 0 && gameMode != 4
                        && gameMode != 3 && gameMode != 5) {
                  if (gameMode == 2) {
                    if (bestScores[cfgType][cfgLevel] == -1
                            || missionTime > bestScores[cfgType][cfgLevel]) {
                      row = bestScores[cfgType];
                      col = cfgLevel;
                      score = missionTime;
                      row[col] = score;
                    }
                  } else if (gameMode == 1
                             && (bestScores[cfgType][cfgLevel] == -1
                                 || activeSlot > bestScores[cfgType][cfgLevel])) {
                    row = bestScores[cfgType];
                    col = cfgLevel;
                    score = activeSlot;
                    row[col] = score;
                  }
                } else if (bestScores[cfgType][cfgLevel] == -1
                           || missionTime < bestScores[cfgType][cfgLevel]) {
                  row = bestScores[cfgType];
                  col = cfgLevel;
                  score = missionTime;
                  row[col] = score;
                }
                if (gameMode == 5) {
                  // Mode 5 earns twice GameData.scoreThresholds[config[3]], and the same amount is
                  // stored in resultTable[9][1].
                  bestScore += GameData.scoreThresholds[config[3]] * 2;
                  resultTable[9][1] = GameData.scoreThresholds[config[3]] * 2;
                } else if (gameMode == 1) {
                  int rank;
                  if (activeSlot >= goalValues[0]) {
                    rank = 0;
                    resultRank = rank;
                  } else if (activeSlot >= goalValues[1]) {
                    rank = 1;
                    resultRank = rank;
                  } else if (activeSlot >= goalValues[2]) {
                    rank = 2;
                    resultRank = rank;
                  }
                }
                stats[16] = bestScore;
                // Clearing a stage for the first time adds 2 to comboCount; after that the star
                // entry only improves toward rank 0.
                if (bestStars[cfgType][cfgLevel] == -1) {
                  comboCount += 2;
                  bestStars[cfgType][cfgLevel] = (byte) resultRank;
                } else if (bestStars[cfgType][cfgLevel] > (byte) resultRank) {
                  bestStars[cfgType][cfgLevel] = (byte) resultRank;
                }
                if (totalScore > 99999999) {
                  totalScore = 99999999;
                }
              }
              enterState(41);
              break;
            }
            // elapsedMillis grows in frameDelta units, so the 20480 and 40960 limits are five and
            // ten units of 4096.
            elapsedMillis += (long) frameDelta;
          }
        }
        needsRedraw = false;
        if ((frameCounter & 7) == 0) {}
        break;
      }
      case 48: {
        resetShake();
        renderScene();
        renderFrame();
        // When the timer expires the scene is reset and state 51 runs with 47 to follow; the
        // penalty is half of bestScore (1001 loses 500), or just 1 when config[4] is 1.
        respawnTimer -= frameDelta;
        if (respawnTimer <= 0) {
          keyStates[15] = 0;
          boostLevel = 0;
          Sprite.resetAll();
          Sprite.clearEffects();
          shadowSprite.active = false;
          compactLayout = false;
          countdown = 819;
          enterStateAt(51, 47);
          int refund = config[4] == 1 ? 1 : bestScore / 2;
          bestScore -= refund;
          stats[14] -= refund;
          stats[15]++;
        }
        break;
      }
      case 49: {
        // Points ScaledGraphics at bannerImage and moves the origin so that the screen band
        // centred at x 120 and ending at y 289 lands in the image, then moves it back before
        // drawing the number.
        ScaledGraphics prevRenderer = renderer;
        ScaledGraphics.setColor(16777215);
        setClip(0, 0, 240, 320);
        clipToView(0, 0, 240, 320);
        // Render the scene into the banner image
        ScaledGraphics.graphics = bannerImage.getGraphics();
        ScaledGraphics.translate(-(120 - bannerImage.getWidth() / 2),
                                 -(289 - bannerImage.getHeight()));
        renderScene();
        ScaledGraphics.translate(120 - bannerImage.getWidth() / 2,
                                 289 - bannerImage.getHeight());
        drawNumber(scaleValue(player.phase), unitChoice ? 25 : 26, 0,
                   2, 0, 0, 20);
        renderer = prevRenderer;
        bannerPending = true;
        bannerActive = false;
        enterState(47);
        break;
      }
      case 50: {
        // Intro sequence run by introStep: set zoom, start music, reset the timer, lower the
        // camera, fill the gauge, show layers 17, 18 and 19 for 2457 each, then start play in
        // state 47.
        if (introStep >= 3) {
          introTime += frameDelta;
        }
        Sprite.updateAll(frameDelta);
        int eventId = -1;
        introTimer = 0;
        player.speed = 200;
        // break block1 skips the trailing step code; a plain break from the switch runs the step 6
        // code (layer 18) and break block2 runs the step 7 code (layer 19).
        block1:
        {
          block2:
          {
            switch (introStep) {
              case 0:
                introTimer = 0;
                introStep++;
                cameraZoom = 1024;
                break block1;
              case 1:
                if (BitReader.isBusy(0)) {
                  BitReader.open(0);
                }
                BitReader.startSound(2 + config[5], 0, 0);
                introStep++;
                break block1;
              case 2:
                introStep++;
                introTime = 0;
                break block1;
              case 3: {
                cameraHeight = 420;
                int progress;
                // Quadratic ease over 6144 ticks: at introTime 3072, progress is 2048, ease is
                // 2048 * 2048 >> 12 = 1024, and the height is 420 + 200 = 620.
                if ((progress = (introTime << 12) / 6144) > 4096) {
                  progress = 4096;
                }
                int inv;
                int ease = (inv = 4096 - progress) * inv >> 12;
                cameraHeight += 800 * ease >> 12;
                if (cameraHeight < 420) {
                  cameraHeight = 420;
                }
                if (player.viewIndex != -1) {
                  player.viewIndex = 0;
                }
                if (introTime > 6144) {
                  if (config[4] == 0) {
                    gaugeLag = 4096;
                    gaugeTarget = 4096;
                  }
                  introTime = 0;
                  introStep++;
                }
                break block1;
              }
              case 4:
                cameraHeight = 420;
                // The gauge fills at half frameDelta toward gaugeLag while ammoCount climbs to
                // 3276; modes 2 and 3 then jump straight to step 8, skipping the three layers.
                if (ammoCount < 3276) {
                  if (gaugeValue < gaugeLag) {
                    introTime = 0;
                    gaugeValue += frameDelta >> 1;
                    if (gaugeValue > gaugeLag) {
                      gaugeValue = gaugeLag;
                    }
                    gaugeTrail = gaugeValue;
                  }
                  ammoCount += frameDelta >> 1;
                } else {
                  if (introTime > 2457) {
                    introTime = 0;
                    if (gameMode != 2 && gameMode != 3) {
                      introStep++;
                    } else {
                      introStep = 8;
                    }
                  }
                }
                break block1;
              case 5:
                cameraHeight = 420;
                eventId = 17;
                if (introTime > 2457) {
                  introTime = 0;
                  introStep++;
                  break;
                }
                break block1;
              case 6:
                break;
              case 7:
                break block2;
              case 8: {
                eventId = -1;
                if (gameMode == 1 || gameMode == 5 || gameMode == 0) {
                  player.phase = 0;
                }
                introTimer = 3000;
                int scaled;
                // scaled is (chargeLevel - 1024) * 8, so chargeLevel from 1280 to 1536 falls in
                // range and fills the gauge, raising bit 0x80000.
                if ((scaled = (chargeLevel - 1024 << 12) / 512) >= 2048
                        && scaled <= 4096) {
                  gaugeTarget = 4096;
                  eventFlags |= 0x80000;
                }
                enterState(47);
                eventFlags |= 0x40000;
                break block1;
              }
              default:
                break block1;
            }
            cameraHeight = 420;
            eventId = 18;
            if (introTime <= 2457) {
              break block1;
            }
            introTime = 0;
            introStep++;
          }
          if (player.viewIndex != -1) {
            player.viewIndex = 1;
          }
          eventId = 19;
          if (introTime > 2457) {
            introTime = 0;
            introStep++;
            eventId = -1;
          }
        }
        if (gameMode == 2 || gameMode == 3) {
          updateGameState(frameDelta);
        }
        renderScene();
        renderFrame();
        updateVelocity();
        if (eventId != -1 && player.viewIndex != -1) {
          activeLayer.draw(renderer, eventId, 120, 160, 0);
        }
        // With none of key slots 15, 11, 6 or 3 active, zoom eases toward 1024; otherwise the
        // player moves and zoom eases toward 1792, with each frame covering min(3 * frameDelta,
        // 4096) / 4096 of the gap (about 15% at 204).
        if (keyStates[15] <= 0
                && keyStates[11] <= 0
                && keyStates[6] <= 0
                && keyStates[3] <= 0) {
          cameraZoom += Math.min(Math.max(frameDelta * 3, 0), 4096)
                        * (1024 - cameraZoom) >> 12;
        } else {
          if (keyStates[15] == 1
                  || keyStates[11] == 1
                  || keyStates[6] == 1
                  || keyStates[3] == 1) {
            Sprite.play(18, 4096, false, 10);
          }
          player.update(frameDelta);
          cameraZoom += Math.min(Math.max(frameDelta * 3, 0), 4096)
                        * (1792 - cameraZoom) >> 12;
        }
        break;
      }
      case 51:
        ScaledGraphics.setColor(0);
        setClip(0, 0, 240, 320);
        ScaledGraphics.fillRect(0, 0, 240, 320);
        // Shows a black screen until countdown falls below 0, then places the player again and
        // steps forward by 1024 while the top nibble of the tile flag is 0x8000.
        countdown -= frameDelta;
        if (countdown < 0) {
          player.place(player.lane, player.col, player.row, 0);
          while ((tileFlags[player.col] & 0xf000) == 32768) {
            player.moveStep(1024);
          }
          savedSpeed = player.speed;
          player.hidden = false;
          player.locked = false;
          player.pose = 0;
          Sprite.slowTimer = 0;
          Sprite.targetLane = -1;
          Sprite.resetTargets();
          if (gameMode != 2 && gameMode != 3 && cannon.active) {
            cannon.place(player.lane, player.col, player.row, 9216);
            cannon.phase = 0;
            cannon.speed = 0;
            cannon.charge = 0;
            cannon.reset();
          }
          // In mode 5 a respawn on lane 0 or 1 adds 30 to timeLimit and triggers event 15.
          if (gameMode == 5 && player.lane < 2) {
            timeLimit += 30;
            triggerEvent(15);
          }
          if (gameMode != 2 && gameMode != 3) {
            boss.active = false;
          }
          cameraLag = 16384;
          clearCounters();
          resumeState();
        }
        break;
      default:
        break;
    }
    // Counted once per call in every state; state 47 uses it for the bestScore blink (frameCount %
    // 4 < 2).
    frameCount++;
  }
}
