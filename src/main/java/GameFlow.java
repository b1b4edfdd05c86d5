/*
 * Runs the menu and info screens as a state machine keyed by small state numbers. enterState picks
 * the first state, and changeState rebuilds the screen for a state: it clears the line lists, then
 * either interprets a byte script from scriptTable or builds lines in code. It then loads any
 * needed sprites, restores the saved selection and lays the lines out. Each frame, updateFrame
 * reads keys through handleInput, which moves the cursor, cycles option values or schedules a
 * delayed changeState. paint draws the shared lines, lineFlags and lineBounds lists that
 * layoutLines filled. All state is held in static fields shared by these methods.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow {
    /**
     * Number of values each option can take, indexed like optionValues; cycleOption wraps within
     * these counts, so option 2 can take 3 values until enterState lowers its count to 2 on the
     * first run.
     */
    private static byte[] optionCounts = { 12, 13, 3, 2, 2 };
    static boolean firstRun = true;
    static boolean introPending = true;
    static int screenHeight;
    static int screenWidth;
    static int halfWidth;
    static int fontHeight;
    static int smallFontHeight;
    static int contentTop;
    static int alternateTop;
    static int viewHeight;
    static int listTop;
    static int listExtent;
    static int scrollThumbSize;
    static int threeQuarterWidth;
    static boolean showsLogo;
    static boolean showsTitle;
    static boolean wrapAround;
    static boolean reducedMode;
    static boolean fastScroll;
    static boolean pendingStepOne;
    static boolean pendingStepTwo;
    static boolean pendingStepThree;
    static boolean pendingStepFour;
    static boolean pendingStepFive;
    static boolean showsDialog;
    static int dialogTextId;
    static int dialogIcon;
    /**
     * State number that select moves to once the delay runs out; 0 means select falls back to the
     * highlighted line's own flags.
     */
    static int leftKeyTarget;
    /**
     * State number that the key tested with 0x400 moves to; 0 leaves that key inert.
     */
    static int rightKeyTarget;
    static int leftKeyLabel;
    static int rightKeyLabel;
    static int keyRepeatCounter;
    /**
     * Title encoded with font 0, drawn by paint only while showsTitle is set.
     */
    static byte[] titleText;
    /**
     * Encoded text of every line on the current screen; regular rows come first and wrapped
     * small-font text follows them, each entry matched by index in lineFlags and lineBounds.
     */
    static TextBuffer lines;
    /**
     * Per-line flags: 0x10000 marks small-font text, 0x20000 left-aligned, 0x40000 right-aligned,
     * 0x80000 an option row whose low byte is the option index; otherwise the value is the state
     * that selecting the line leads to.
     */
    static IntegerList lineFlags;
    /**
     * Per-line box {left, top, right, bottom}; top is relative to the list's base y, which
     * paintLines adds when drawing.
     */
    static IntArrayList lineBounds;
    /**
     * Current value of each of the five options, always kept within 0 and optionCounts minus one
     * by cycleOption.
     */
    static int[] optionValues;
    static int[] optionBaseIds;
    static byte[][] optionLabels;
    static int selectedIndex;
    /**
     * Cursor row remembered for each state below 14; handleInput stores it before leaving a state
     * and changeState reads it back on return.
     */
    static int[] savedPositions;
    static int currentState;
    static int selectedLine;
    static int regularLineCount;
    static int specialLineCount;
    static int scrollBaseY;
    static int specialBaseY;
    static int listContentHeight;
    static int specialContentHeight;
    static boolean isScrollingList;
    static boolean isScrollingSpecial;
    static int pendingSubState;
    /**
     * Index of the first regular row drawn; kept so that selectedLine lies within scrollOffset to
     * scrollOffset + visibleCount - 1.
     */
    static int scrollOffset;
    /**
     * Index of the first small-font line drawn; changeState starts it at regularLineCount, and
     * handleInput moves it while that text scrolls.
     */
    static int specialScrollOffset;
    static int visibleCount;
    static int specialVisibleCount;
    static int lineStride;
    /**
     * Frames left before delayedAction is passed to changeState; while it is above zero,
     * handleInput ignores all keys.
     */
    static int delayCounter;
    static int delayedAction;
    /**
     * Runs from 1 to 7 in updateFrame after a delayed state change, then rests at 0.
     */
    static int animFrame;
    static int itemHeight;
    static short[] menuSlots;
    static short[] calendarSlots;
    static short[] chatSlots;
    static short[] playSlots;
    private static byte[] mainMenuScript;
    private static byte[] playScript;
    private static byte[] pauseMenuScript;
    private static byte[] optionsScript;
    private static byte[] pauseOptionsScript;
    private static byte[] helpScript;
    private static byte[] aboutScript;
    private static byte[] resetDataScript;
    private static byte[] rulesScript;
    private static byte[] fullGameScript;
    private static byte[] exitScript;
    private static byte[] soundScript;
    private static byte[] demoOverScript;
    private static byte[] visitSiteScript;
    private static byte[] giveUpScript;
    private static byte[] saveAndQuitScript;
    private static byte[] resumeQuickGameScript;
    private static byte[] resumeDailyGameScript;
    private static byte[] discardDailyGameScript;
    private static byte[] registerScript;
    /**
     * Indexed by state number; changeState runs the script for the state it lands on, and null
     * entries belong to states whose content is built in code or that have none.
     */
    private static byte[][] scriptTable;
    static int frameCounter;
    static TextBuffer textSink;
    static int fontIndex;
    static int wrappedLineCount;
    static boolean introEnabled;
    static boolean fromGame;

    static {
        menuSlots = new short[] { 1, 14, 10, 11, 12, 13, 15, 87, 84, 92, 93 };
        // Sprite slot sets that changeState passes to SpriteLoader.markSlots when pendingSubState
        // is 1, 4 or 5.
        calendarSlots = new short[] { 33, 34 };
        chatSlots = new short[] { 35, 36 };
        playSlots = new short[] { 87, 84, 92, 93 };

        // Each script is a run of opcodes with their arguments in the layout runScript reads,
        // ending with opcode 2.
        mainMenuScript = new byte[] {
             1, 21, 17, 10, 12, 4, 21, 15,  7, 12,  5, 21, 16,  8, 12,  6,
            21, 19, 41, 21, 20, 11, 21, 38,  3, 21, 39,  5, 21, 45,  6, 25,
            46, 24, 26, 47, 24, 12,  7, 21, 48, 20, 15,  1,  0,  2
        };
        playScript = new byte[] {
             9, 18,  7,  4, 22, 26,  0, 15,  1, 100, 16,  3,  1,  2
        };
        pauseMenuScript = new byte[] {
             9,  8, 12,  8, 21,  4, 60, 21, 41, 62, 12,  9, 21, 42, 61, 21,
            40, 69, 21, 39,  5, 21, 38,  4, 12,  1, 21, 43, 43, 21, 83, 26,
            21, 84, 25, 15,  1,  0, 13,  8, 16,  4, 60,  2
        };
        optionsScript = new byte[] {
             9, 38, 12,  2, 22, 53,  2, 13,  2, 22, 50,  2, 22, 57,  4, 21,
            69, 14, 15,  1,  0, 16,  3,  1,  2
        };
        pauseOptionsScript = new byte[] {
             9, 38, 12,  2, 22, 53,  2, 13,  2, 22, 50,  2, 16,  3,  1,  2
        };
        helpScript = new byte[] {
             1, 21, 40, 12, 21, 70, 17, 21, 71, 18, 26, 72, 19, 15,  1,  0,
            16,  3,  1,  2
        };
        aboutScript = new byte[] {
             9, 45,  5, 10, 66, 10, 67, 10, 68, 16,  3,  1,  2
        };
        resetDataScript = new byte[] {
             9, 69, 10, 59, 15,  7, 56, 16,  6,  3,  4,  2
        };
        rulesScript = new byte[] {
             9, 40, 21, 26,  0, 21, 27,  1, 21, 28,  2, 21, 29,  3, 21, 30,
             4, 21, 31,  5, 21, 32,  6, 21, 33,  7, 21, 34,  8, 21, 35,  9,
            21, 36, 10, 21, 37, 11, 15,  1, 49, 16,  3,  5,  2
        };
        fullGameScript = new byte[] {
             9, 72, 10, 79, 16,  3,  5,  2
        };
        exitScript = new byte[] {
             1, 20, 60,  2, 15,  7, 57, 16,  6,  1,  4,  2
        };
        soundScript = new byte[] {
             1, 20, 49,  2, 15,  7, 65, 16,  6, 66,  4,  2
        };
        demoOverScript = new byte[] {
             9, 47, 12,  3, 10, 64, 13,  3, 10, 65, 12,  3, 15,  5, 58, 16,
             2, 57,  4,  2
        };
        visitSiteScript = new byte[] {
             1, 20, 63,  2, 15,  7, 58, 16,  6,  1,  4,  2
        };
        giveUpScript = new byte[] {
             1, 20, 62,  2, 15,  7, 63, 16,  6,  1,  4,  2
        };
        saveAndQuitScript = new byte[] {
             1, 20, 82,  2, 15,  7, 64, 16,  6,  1,  4,  2
        };
        resumeQuickGameScript = new byte[] {
             1, 20, 85,  2, 15,  7, 70, 16,  6, 71,  4,  2
        };
        resumeDailyGameScript = new byte[] {
             1, 20, 85,  2, 15,  7, 72, 16,  6, 29,  4,  2
        };
        discardDailyGameScript = new byte[] {
             1, 20, 86,  2, 15,  7, 73, 16,  6,  1,  4,  2
        };
        registerScript = new byte[] {
             1, 20, 88,  2, 15,  7, 44, 16,  6,  1,  4,  2
        };
        scriptTable = new byte[][] {
            null,                   mainMenuScript,         pauseMenuScript,
            optionsScript,          pauseOptionsScript,     helpScript,
            aboutScript,            null,                   null,
            null,                   playScript,             null,
            rulesScript,            null,                   resetDataScript,
            null,                   null,                   null,
            null,                   fullGameScript,         exitScript,
            soundScript,            null,                   demoOverScript,
            visitSiteScript,        giveUpScript,           saveAndQuitScript,
            resumeQuickGameScript,  resumeDailyGameScript,  discardDailyGameScript,
            registerScript
        };
        frameCounter = 0;
    }

    GameFlow() {
    }

    /**
     * Derives every screen metric from the current screen size and font heights; enterState and
     * update call it before any layout of lines.
     */
    private static void layoutScreen() {
        screenWidth = GameScreen.width;
        screenHeight = GameScreen.height;
        halfWidth = screenWidth >> 1;
        threeQuarterWidth = screenWidth * 3 / 4;
        CalendarScreen.computeLayout();
        fontHeight = SpriteLoader.layers[0].getLineHeight();
        smallFontHeight = SpriteLoader.layers[3].getLineHeight();
        int halfFont = fontHeight / 2;
        // Top of the list when no logo is shown: the title bar's metrics plus half a font line of
        // gap.
        contentTop = SpriteLoader.barMetrics[8] + CalendarScreen.lineHeight + SpriteLoader.barMetrics[9] + halfFont;

        // With a logo, the list starts below it: paint draws the logo at y 4, then a gap of 2 rows
        // and half a font line follows. The height comes from the main logo sprite if it exists,
        // otherwise from the alternate one.
        int rows = 2;
        if (CalendarScreen.logoIndex != 0) {
            if (SpriteLoader.gfxObjects[CalendarScreen.logoIndex] != null) {
                rows += SpriteLoader.gfxObjects[CalendarScreen.logoIndex].getHeight();
            } else if (SpriteLoader.gfxObjects[CalendarScreen.altLogoIndex] != null) {
                rows += SpriteLoader.gfxObjects[CalendarScreen.altLogoIndex].getHeight();
            }
        }
        alternateTop = 4 + rows + halfFont;
        // Lowest y the list may reach, leaving one and a half font lines at the bottom of the
        // screen.
        viewHeight = screenHeight - fontHeight - halfFont;
        // Regular rows are as tall as sprite 10, the cursor sprite that paintLines draws on the
        // selected row.
        itemHeight = SpriteLoader.gfxObjects[10].getHeight();
    }

    /**
     * Entry point into the menus; state chooses the first screen. It allocates fresh line buffers,
     * because release sets them to null.
     */
    public static void enterState(int state) {
        lines = new TextBuffer();
        lineFlags = new IntegerList();
        lineBounds = new IntArrayList();
        reducedMode = false;
        showsLogo = false;

        // Sets up the option arrays and saved positions once, seeding the sound, vibration and
        // theme values from GameScreen; soundOption is stored doubled, so it is halved here.
        if (firstRun) {
            optionCounts[2] = 2;
            if (!BoxALMidlet.restricted || BoxALMidlet.skipIntro) {
                optionCounts[2] = 2;
            }
            savedPositions = new int[14];
            optionValues = new int[5];
            optionBaseIds = new int[5];
            optionLabels = new byte[5][];
            optionValues[2] = GameScreen.soundOption >> 1;
            optionValues[3] = GameScreen.vibrationOption;
            optionValues[4] = GameScreen.themeOption;
            firstRun = false;
        }

        int next;
        // State 4 leads to the language list (40) and state 2 to the paused menu in reducedMode.
        // State 3 is the return from a game, and a first launch starts at 21; anything else opens
        // state 1 with music.
        if (state == 4) {
            if (BoxALMidlet.skipIntro) {
                introEnabled = false;
            }
            next = 40;
        } else if (state == 2) {
            reducedMode = true;
            next = 2;
        } else if (state == 3) {
            SpriteLoader.releaseUnused();
            SpriteLoader.refreshSlots();
            SpriteLoader.unloadUnused();
            fromGame = true;
            while (SpriteLoader.loadNextPending()) {
            }
            if (AppInfo.demoEnabled) {
                next = 23;
            } else {
                SoundControl.play(0, true);
                // Picks the follow-up screen: resultKind 3 returns to state 1, and a mode 1 game
                // with no score or no moves goes to state 10. Any other result shows the summary
                // in state 48.
                if (SolitaireGame.resultKind == 3) {
                    next = 1;
                } else if (GameScreen.mode == 1 && (SolitaireGame.score == 0 || SolitaireGame.movesMade == 0)) {
                    next = 10;
                } else {
                    next = 48;
                }
            }
        } else if (introPending) {
            introEnabled = false;
            next = 21;
            introPending = false;
        } else {
            next = 1;
            SoundControl.play(0, true);
        }

        // Clears pressed keys so that the key which opened the menu does not also act on the first
        // screen.
        GameScreen.keysPressed = 0;
        layoutScreen();
        changeState(next);
    }

    /**
     * resetState clears lines and lineFlags, so it has to run before those references are set to
     * null.
     */
    public static void release() {
        resetState();
        lines = null;
        lineFlags = null;
        lineBounds = null;
    }

    /**
     * Recomputes metrics for a new screen size; when relayout is set it also recomputes the line
     * boxes and scrolls just far enough to keep the selected line visible.
     */
    public static void update(boolean relayout) {
        if (GameScreen.state != 0) {
            layoutScreen();
        }
        if (relayout) {
            layoutLines();
            scrollOffset = 0;
            // Raises scrollOffset until the selection falls inside the window; for example,
            // selectedLine 6 with visibleCount 4 stops at offset 3, showing rows 3 to 6.
            while (selectedLine >= scrollOffset + visibleCount) {
                scrollOffset++;
            }
            // Each request method only sets its own flag, which is already set here; resetState
            // clears all five.
            if (pendingStepOne) {
                requestStepOne();
            }
            if (pendingStepTwo) {
                requestStepTwo();
            }
            if (pendingStepThree) {
                requestStepThree();
            }
            if (pendingStepFour) {
                requestStepFour();
            }
            if (pendingStepFive) {
                requestStepFive();
            }
        }
    }

    /**
     * Rebuilds the screen for a state: it clears the old content, fills lines from a script or
     * from code, loads sprites, restores the cursor, lays out and sets the soft keys. Cases that
     * hand control to GameScreen return early and skip all of the later steps.
     */
    static void changeState(int state) {
        // The flags of the highlighted line are read before resetState clears them; states 49 and
        // 50 use this value as the index of what was chosen.
        int selectedValue = 0;
        if (selectedLine >= 0 && selectedLine < lineFlags.size()) {
            selectedValue = lineFlags.get(selectedLine);
        }

        resetState();
        CalendarScreen.resetState();
        currentState = state;

        // While CalendarScreen has an action pending in GameScreen state 4, the requested state is
        // replaced by 42, which draws nothing here.
        if (CalendarScreen.pendingAction != 0 && GameScreen.state == 4) {
            currentState = 42;
        }

        switch (currentState) {
            // In reducedMode, states 1 and 3 switch to the next entries in the table, states 2 and
            // 4, and run those scripts instead.
            case 1:
                if (reducedMode) {
                    currentState = 2;
                }
                runScript(scriptTable[currentState]);
                break;
            default:
                runScript(scriptTable[currentState]);
                break;
            case 3:
                if (reducedMode) {
                    currentState = 4;
                }
                runScript(scriptTable[currentState]);
                break;
            // Bit 2 of savedGames sends state 7 to the prompt script of state 28; without it, the
            // calendar is shown, with a shorter title word on screens narrower than 144 pixels.
            case 7:
                if ((CalendarScreen.savedGames & 2) != 0) {
                    currentState = 28;
                    runScript(scriptTable[currentState]);
                } else {
                    if (GameScreen.width < 144) {
                        setTitle(186);
                    } else {
                        setTitle(15);
                    }
                    setLeftKey(1, 0);
                    setRightKey(3, 1);
                    pendingSubState = 1;
                    CalendarScreen.syncToToday();
                }
                break;
            case 8:
            case 41:
            case 42:
            case 53:
            case 55:
                break;
            // Returns before layout, so lines stay empty and the soft key labels are left as they
            // were.
            case 9: {
                return;
            }
            case 10: {
                if ((CalendarScreen.savedGames & 1) != 0) {
                    currentState = 27;
                }
                runScript(scriptTable[currentState]);
                break;
            }
            case 11:
                setTitle(20);
                setRightKey(3, 1);
                showStatsPage();
                break;
            case 17:
                setTitle(70);
                showMessageById(73);
                setRightKey(3, 5);
                break;
            case 18:
                setTitle(71);
                showMessageById(78);
                if (AppInfo.menuOn && !AppInfo.demoEnabled) {
                    addParagraph(new StringBuffer().
                            append("\n- ").
                            append(AppInfo.label).
                            append(GameUtil.getWord(75)).
                            toString());
                }
                if (AppInfo.demoEnabled) {
                    addParagraph(new StringBuffer().
                            append("\n- ").
                            append(AppInfo.label).
                            append(GameUtil.getWord(76)).
                            toString());
                }
                showMessageById(77);
                setRightKey(3, 5);
                break;
            case 31:
                setTitle(151);
                setRightKey(3, 7);
                break;
            // Adds one line for each enabled entry in GameUtil.flags. languageIndex is set to that
            // entry first, so each line reads word 0 while its own index is current, and its flags
            // keep the index; the first line's index is then made current.
            case 40: {
                boolean[] flagArray = GameUtil.flags;
                for (int idx = 0; idx < flagArray.length; idx++) {
                    if (flagArray[idx]) {
                        GameUtil.languageIndex = (byte) idx;
                        addTextLine(0, idx);
                    }
                }
                selectedLine = 0;
                GameUtil.languageIndex = (byte) lineFlags.get(selectedLine);
                setLeftKey(1, 50);
                break;
            }
            // A userId of "NEW" diverts to state 30 and records 43 in returnScreen; the nested
            // changeState has already built that screen, so this call must return at once.
            case 43:
                if (ApiClient.userId.compareTo("NEW") == 0) {
                    CalendarScreen.returnScreen = 43;
                    changeState(30);
                    return;
                }
                setTitle(43);
                setLeftKey(149, 0);
                setRightKey(3, 4);
                CalendarScreen.resetInput(CalendarScreen.inputBuffer);
                CalendarScreen.pendingResend = true;
                pendingSubState = 5;
                break;
            // Shows the rules for the chosen game type: one heading and message for each positive
            // text id, with a blank paragraph before every entry after index 0.
            case 49:
                setTitle(26 + selectedValue);
                int[] texts = SolitaireGame.ruleTexts[selectedValue];
                for (int idx = 0; idx < texts.length; idx++) {
                    int text;
                    if ((text = texts[idx]) > 0) {
                        if (idx > 0) {
                            addParagraph("\n");
                        }
                        addParagraph(new StringBuffer().
                                append("- ").
                                append(GameUtil.getWord(187 + idx)).
                                append(" -").
                                toString());
                        showMessageById(text);
                    }
                }
                setRightKey(3, 12);
                break;
            case 52:
                return;
            case 54:
                return;
            // Restores default settings, saves all stored data and shows a message whose left key
            // leads to state 3.
            case 56:
                CalendarScreen.resetSettings();
                GameScreen.saveSettings();
                CalendarScreen.saveSettings();
                GameScreen.saveGrid();
                showMessagePair(69, 61);
                break;
            // States 60 to 63 act on the running scene (undo, restart, concede) or just resume it,
            // and hand control back to GameScreen.
            case 60:
                GameScreen.setState(6);
                return;
            case 61:
                GameScreen.scene.undo();
                GameScreen.setState(6);
                return;
            case 62:
                GameScreen.scene.restart();
                GameScreen.setState(6);
                return;
            case 63:
                GameScreen.scene.concedeGame();
                GameScreen.setState(4);
                return;
            // Turns sound off, keeps optionValues[2] in step and rebuilds the state 1 menu in
            // place, without a nested changeState.
            case 66:
                GameScreen.soundOption = 0;
                optionValues[2] = 0;
                SoundControl.setEnabled(false);
                currentState = 1;
                runScript(scriptTable[1]);
                break;
            // Loads saved slot 3; its first byte is passed as the game type, and the whole array
            // is kept in SolitaireGame.savedData. Slot 4 is used the same way for mode 2 in state
            // 72.
            case 70: {
                byte[] bytes;
                GameScreen.startGame((bytes = GameUtil.loadData(3))[0], 1);
                SolitaireGame.savedData = bytes;
                return;
            }
            // Clears bit 1 of savedGames and then builds state 10 directly, so the prompt for
            // state 27 is not shown again.
            case 71:
                CalendarScreen.savedGames &= ~1;
                currentState = 10;
                runScript(scriptTable[currentState]);
                break;
            case 72: {
                byte[] bytes;
                GameScreen.startGame((bytes = GameUtil.loadData(4))[0], 2);
                SolitaireGame.savedData = bytes;
                return;
            }
            // Clears bit 2 and rebuilds through state 7, which now takes the calendar branch.
            case 73:
                CalendarScreen.savedGames &= ~2;
                changeState(7);
                return;
            // Seeds the random generator from the clock and starts a mode 1 game of type 1 +
            // optionValues[0].
            case 100:
                GameScreen.seedRandom((int) GameUtil.now());
                GameScreen.startGame(1 + optionValues[0], 1);
                return;
            case 58:
                GameScreen.setState(8);
                SoundControl.stop();
                return;
            case 57:
                GameScreen.setState(1);
                SoundControl.stop();
                return;
            case 69:
                SolitaireGame.helpActive = 2;
                GameScreen.setState(6);
                return;
            case 45:
                setLeftKey(4, 45);
                setRightKey(3, 1);
                CalendarScreen.resetCursor();
                break;
            case 44:
                setTitle(145);
                setLeftKey(4, 45);
                setRightKey(3, 1);
                // Wraps the text at the full screen width with font 0 and marks each wrapped line
                // as small-font text.
                wrapText(GameUtil.getWord(143), GameScreen.width, lines, 0);
                for (int idx = 0; idx < wrappedLineCount; idx++) {
                    lineFlags.add(0x10000);
                }
                pendingSubState = 1;
                CalendarScreen.openNameEntry();
                break;
            // Passes the highlighted line's flags, read before the reset, to GameScreen as its
            // selection.
            case 50:
                GameScreen.selection = selectedValue;
                GameScreen.setState(3);
                return;
            case 64:
                GameScreen.scene.saveGame();
                CalendarScreen.saveSettings();
                GameScreen.setState(4);
                return;
            // Turns sound on, setting soundOption to 2 only if it was 0 so that a stored non-zero
            // value stays, then starts music and rebuilds state 1 in place.
            case 65:
                if (GameScreen.soundOption == 0) {
                    GameScreen.soundOption = 2;
                    optionValues[2] = GameScreen.soundOption >> 1;
                }
                SoundControl.setEnabled(true);
                SoundControl.play(0, true);
                currentState = 1;
                runScript(scriptTable[1]);
                break;
            // Results screen. A won mode 2 game lists time, score, each bonus and the total; other
            // games list only score and time.
            case 48: {
                setTitle(26 + GameScreen.gameType - 1);
                if (SolitaireGame.resultKind == 2 && GameScreen.mode == 2) {
                    showMessageById(172);
                    addParagraph("\n");
                    addLabeledLine(173, GameScreen.formatTime(SolitaireGame.elapsedSeconds));
                    addParagraph("\n");
                    addLabeledLine(174, new Integer(SolitaireGame.score).toString());
                    addLabeledLine(175, new Integer(SolitaireGame.timeBonus).toString());
                    addLabeledLine(176, new Integer(SolitaireGame.speedBonus).toString());
                    addLabeledLine(177, new Integer(SolitaireGame.perfectBonus).toString());
                    addParagraph("\n");
                    addLabeledLine(178, new Integer(SolitaireGame.totalScore).toString());
                } else {
                    addLabeledLine(174, new Integer(SolitaireGame.score).toString());
                    addParagraph("\n");
                    addLabeledLine(173, GameScreen.formatTime(SolitaireGame.elapsedSeconds));
                }
                // The left key goes back to the screen of the mode just played: 7 for mode 2, 52
                // for mode 3, otherwise 10.
                int returnState = 10;
                if (GameScreen.mode == 2) {
                    returnState = 7;
                } else if (GameScreen.mode == 3) {
                    returnState = 52;
                }
                setLeftKey(4, returnState);
                break;
            }
        }

        // pendingSubState chooses a sprite slot set to mark and load; in reducedMode the release
        // and unload steps are skipped, so only loading runs.
        if (pendingSubState != 0) {
            if (!reducedMode) {
                SpriteLoader.releaseUnused();
                SpriteLoader.refreshSlots();
            }
            switch (pendingSubState) {
                default:
                    break;
                case 1:
                    SpriteLoader.markSlots(calendarSlots, 0);
                    break;
                case 4:
                    SpriteLoader.markSlots(playSlots, 0);
                    break;
                case 5:
                    SpriteLoader.markSlots(chatSlots, 0);
                    break;
            }
            if (!reducedMode) {
                SpriteLoader.unloadUnused();
            }
            // Loads everything pending before layout, because layoutLines and paint read sprite
            // sizes.
            while (SpriteLoader.loadNextPending()) {
            }
        }

        selectedLine = 0;
        if (currentState < 14) {
            selectedLine = savedPositions[currentState];
        }

        layoutLines();
        // A dialog state hands its text and key labels to CalendarScreen; otherwise the list is
        // scrolled to the selection and the soft keys are set from the labels.
        if (showsDialog) {
            CalendarScreen.showMessageId(dialogTextId, leftKeyLabel, rightKeyLabel, dialogIcon);
        } else {
            scrollOffset = 0;
            while (selectedLine >= scrollOffset + visibleCount) {
                scrollOffset++;
            }
            // Small-font lines follow the regular rows in lines, so their first index equals
            // regularLineCount.
            specialScrollOffset = regularLineCount;
            GameScreen.keysPressed = 0;
            GameScreen.setSoftKeyLabels(leftKeyLabel, rightKeyLabel);
        }
    }

    /**
     * Pushes option's current value into the game. flag is true only when the user changed the
     * value, and false when addOptionLine builds the row.
     */
    private static void applyOption(int option, boolean flag) {
        int value;
        // Whether the option's new value is non-zero, which means on for sound and vibration.
        boolean changed = (value = optionValues[option]) != 0;
        int dirty = 0;
        switch (option) {
            // Option 0 starts a preview of game type 1 + value in mode 0 and finishes its
            // animations at once.
            case 0:
                GameScreen.startGame(1 + value, 0);
                GameScreen.scene.startGame();
                GameScreen.scene.completeAnimations();
                break;
            // Option 1 rebuilds the stats page for the chosen slot. The flag check stops
            // recursion, since showStatsPage adds this row again through addOptionLine with flag
            // false.
            case 1:
                if (flag) {
                    changeState(11);
                }
                break;
            case 2: {
                // soundOption keeps the value doubled: value 1 gives 2 and turns music on, with
                // track 1 when paused and track 0 otherwise, while value 0 stops sound.
                int mode = value << 1;
                if (GameScreen.soundOption != (byte) mode) {
                    GameScreen.soundOption = (byte) mode;
                    SoundControl.setEnabled(changed);
                    if (mode == 2) {
                        if (reducedMode) {
                            SoundControl.play(1, true);
                        } else {
                            SoundControl.play(0, true);
                        }
                    } else {
                        SoundControl.stop();
                    }
                    dirty = 1;
                }
                break;
            }
            // Enabling vibration gives a short vibration as feedback.
            case 3:
                if (GameScreen.vibrationOption != (byte) value) {
                    GameScreen.vibrationOption = (byte) value;
                    if (changed) {
                        GameScreen.vibrate(100);
                    }
                    dirty = 1;
                }
                break;
            case 4:
                if (GameScreen.themeOption != (byte) value) {
                    GameScreen.themeOption = (byte) value;
                    dirty = 1;
                }
                break;
            default:
                break;
        }
        // Settings are saved only when an option actually changed.
        if (dirty != 0) {
            GameScreen.saveSettings();
        }
    }

    private static void requestStepFour() {
        pendingStepFour = true;
    }

    private static void requestStepFive() {
        pendingStepFive = true;
    }

    private static void requestStepThree() {
        pendingStepThree = true;
    }

    private static void requestStepOne() {
        pendingStepOne = true;
    }

    private static void requestStepTwo() {
        pendingStepTwo = true;
    }

    /**
     * Builds the stats page for the slot chosen by option 1: the option row, then label and value
     * pairs read from GameScreen.stats[slot].
     */
    private static void showStatsPage() {
        int slot = optionValues[1];
        int[] stats;
        // Element 0 of the stats row is a count, element 1 a total, and elements 6 and 7 are a
        // value and a sum that is divided by the count.
        int count = (stats = GameScreen.stats[slot])[0];
        int total = stats[1];
        addOptionLine(25, 1);
        addLabeledLine(179, new StringBuffer().append("").append(count).toString());
        addLabeledLine(180, new StringBuffer().append("").append(total).toString());
        // The averages are skipped when the divisor is 0, which also avoids division by zero; the
        // time lines are shown only for slots above 0.
        if (count > 0) {
            addLabeledLine(181, new StringBuffer().append("").append(stats[6]).toString());
            addLabeledLine(182, new StringBuffer().append("").append(stats[7] / count).toString());
        }
        if (total > 0 && slot > 0) {
            addLabeledLine(183, GameScreen.formatTime(stats[2]));
            addLabeledLine(184, GameScreen.formatTime(stats[3] / total));
        }
    }

    /**
     * Computes a box for every line and decides how many rows fit and whether the regular or the
     * small-font list needs a scroll bar. Its results are read by paintLines and handleInput.
     */
    private static void layoutLines() {
        // The vertical step between regular rows; paintLines multiplies it by scrollOffset to
        // scroll the list.
        lineStride = itemHeight + SpriteLoader.barMetrics[6];
        int total = lines.size();
        short spacing = SpriteLoader.barMetrics[6];
        lineBounds.clear();
        regularLineCount = 0;
        specialLineCount = 0;
        int yCursor = 0;
        int prevFlags = 0;
        int spare = 0;
        int specialCursor = 0;
        if (currentState != 43) {
            for (int index = 0; index < total; index++) {
                byte[] bytes = lines.get(index);
                int prev = prevFlags;
                prevFlags = lineFlags.get(index);
                int fontIdx = 0;
                int rowHeight = itemHeight;
                int rowSpacing = spacing;
                // Small-font lines use font 3 and stack with no spacing; each regular row is one
                // cursor sprite high plus the bar spacing.
                if ((prevFlags & 0x10000) != 0) {
                    fontIdx = 3;
                    rowHeight = smallFontHeight;
                    rowSpacing = 0;
                    specialLineCount++;
                } else {
                    regularLineCount++;
                }
                int[] bounds;
                int width = SpriteLoader.layers[fontIdx].measureWidth(bytes);
                int x;
                // Left-aligned text starts at one eighth of the width, and right-aligned text ends
                // one sixteenth from the right edge. Other text is centred: on a 176 pixel screen,
                // text 40 wide starts at 88 - 20 = 68.
                if ((prevFlags & 0x20000) != 0) {
                    x = screenWidth >> 3;
                } else if ((prevFlags & 0x40000) != 0) {
                    // a right-aligned value shares the row of the label before it
                    if ((prev & 0x20000) != 0) {
                        specialCursor -= rowHeight;
                        specialLineCount--;
                    }
                    x = screenWidth - (screenWidth >> 4) - width;
                } else {
                    x = halfWidth - (width >> 1);
                }
                (bounds = new int[4])[0] = x;
                bounds[2] = x + width;
                // Small-font lines and regular rows use separate y cursors, both starting at 0 and
                // relative to their own base y.
                if ((prevFlags & 0x10000) != 0) {
                    bounds[1] = specialCursor;
                    bounds[3] = specialCursor + rowHeight;
                    specialCursor += rowHeight;
                } else {
                    bounds[1] = yCursor;
                    bounds[3] = yCursor + rowHeight;
                    yCursor += rowHeight + rowSpacing;
                }
                lineBounds.add(bounds);
            }
            isScrollingList = false;
            isScrollingSpecial = false;
            // The room left for the list is from its top, below the title or the logo, down to
            // viewHeight.
            int top = showsLogo ? alternateTop : contentTop;
            int avail = viewHeight - top;
            if (specialLineCount == 0) {
                if (regularLineCount > 0) {
                    // n rows need n*itemHeight + (n-1)*spacing, so the largest fitting n is (avail
                    // + spacing) / (itemHeight + spacing); with avail 100, height 20 and spacing 4
                    // that is 104 / 24 = 4 rows, 92 pixels.
                    int maxVisible = (avail + spacing) / (itemHeight + spacing);
                    if (regularLineCount > maxVisible) {
                        isScrollingList = true;
                        visibleCount = maxVisible;
                    } else {
                        visibleCount = regularLineCount;
                    }
                    listContentHeight = visibleCount * itemHeight + (visibleCount - 1) * spacing;
                    scrollBaseY = top;
                    int slack;
                    // Centres a list that does not fill the space, except in state 10, which stays
                    // at the top.
                    if ((slack = avail - listContentHeight) > 0 &&
                            currentState != 10) {
                        scrollBaseY += slack >> 1;
                    }
                }
            } else {
                // When both kinds are present, the regular rows come first and the small text
                // starts one empty row below them.
                if (regularLineCount > 0) {
                    scrollBaseY = top;
                    top += (regularLineCount + 1) * (itemHeight + spacing);
                }
                // As many small-font lines as fit below top; beyond that count the text scrolls.
                int maxSpecial = (viewHeight - top) / smallFontHeight;
                if (specialLineCount > maxSpecial) {
                    isScrollingSpecial = true;
                    specialVisibleCount = maxSpecial;
                } else {
                    specialVisibleCount = specialLineCount;
                }
                specialContentHeight = specialVisibleCount * smallFontHeight;
                if (regularLineCount > 0) {
                    specialBaseY = top;
                } else {
                    specialBaseY = top;
                    int slack;
                    if ((slack = avail - specialContentHeight) > 0) {
                        specialBaseY += slack >> 1;
                    }
                }
            }
            // The scroll bar follows whichever list scrolls, the small text first. The thumb is
            // the visible share of the track: with 20 lines, 8 visible and a 160 pixel track it is
            // 64 pixels.
            if (isScrollingSpecial) {
                listTop = specialBaseY;
                listExtent = specialContentHeight;
                scrollThumbSize = listExtent * specialVisibleCount / specialLineCount;
                return;
            }
            if (isScrollingList) {
                listTop = scrollBaseY;
                listExtent = listContentHeight;
                scrollThumbSize = listExtent * visibleCount / regularLineCount;
            }
        } else {
            // State 43 has no lines of its own; CalendarScreen sizes its cells instead, and the
            // line counts stay 0.
            CalendarScreen.computeCellSizes();
        }
    }

    // Opcodes above 6 carry one argument, above 14 a second one; opcode 2 ends the script.
    private static void runScript(byte[] script) {
        // The arguments of each opcode are read before the skip check, so a skipped instruction
        // still uses up its operands and the next one starts at the right byte.
        int pos = 0;
        byte arg1 = 0;
        byte arg2 = 0;
        boolean skipNext = false;
        byte op;
        do {
            if ((op = script[pos++]) > 6) {
                arg1 = script[pos++];
            }
            if (op > 14) {
                arg2 = script[pos++];
            }
            // An opcode skipped after a failed test does nothing, but opcode 2 still ends the
            // loop, because the while condition checks it.
            if (skipNext) {
                skipNext = false;
            } else {
                switch (op) {
                    case 1:
                        showsLogo = true;
                        break;
                    case 3:
                        wrapAround = true;
                        break;
                    case 4:
                        fastScroll = true;
                        break;
                    case 5:
                        // Opcode 5 adds the application name and a version line, with "Demo "
                        // before the version in the demo build.
                        addParagraph(AppInfo.appName);
                        if (AppInfo.demoEnabled) {
                            addParagraph(new StringBuffer().
                                    append("Demo ").
                                    append(AppInfo.appVersion).
                                    append("\n\n").
                                    toString());
                        } else {
                            addParagraph(new StringBuffer().
                                    append(AppInfo.appVersion).
                                    append("\n\n").
                                    toString());
                        }
                        break;
                    // Opcode 7 sets pendingSubState, which chooses the sprite set loaded after the
                    // screen is built.
                    case 7:
                        pendingSubState = arg1;
                        break;
                    case 9:
                        setTitle(arg1);
                        break;
                    case 10:
                        showMessageById(arg1);
                        break;
                    // Opcode 12 skips the next instruction when the condition is false, and opcode
                    // 13 when it is true.
                    case 12:
                        skipNext = !checkCondition(arg1);
                        break;
                    case 13:
                        skipNext = checkCondition(arg1);
                        break;
                    case 15:
                        setLeftKey(arg1, arg2);
                        break;
                    case 16:
                        setRightKey(arg1, arg2);
                        break;
                    case 20:
                        setDialog(arg1, arg2);
                        break;
                    case 21:
                        addTextLine(arg1, arg2);
                        break;
                    case 22:
                        addOptionLine(arg1, arg2);
                        break;
                    // Opcodes 25 and 26 add a line showing AppInfo.label, only in the full or only
                    // in the demo build; arg2 holds the line's flags and arg1 is not used.
                    case 25:
                        if (!AppInfo.demoEnabled && AppInfo.menuOn) {
                            addLine(AppInfo.label, arg2);
                        }
                        break;
                    case 26:
                        if (AppInfo.demoEnabled && AppInfo.menuEnabled) {
                            addLine(AppInfo.label, arg2);
                        }
                        break;
                    default:
                        break;
                }
            }
        } while (op != 2);
    }

    /**
     * Maps a script's condition id to a boolean; ids that match no case give false.
     */
    private static boolean checkCondition(int id) {
        boolean result = false;
        switch (id) {
            case 1:
                result = AppInfo.chatEnabled;
                break;
            case 2:
                // Both paths of this case give true.
                result = true;
                if (BoxALMidlet.restricted && !BoxALMidlet.skipIntro) {
                    break;
                }
                result = true;
                break;
            case 3:
                result = AppInfo.exitOn;
                break;
            case 4:
                result = true;
                break;
            case 5:
                result = false;
                break;
            case 6:
                result = false;
                break;
            case 7:
                result = true;
                break;
            case 8:
                result = false;
                break;
            case 9:
                result = GameScreen.mode == 1;
                break;
        }
        return result;
    }

    /**
     * A message screen with a title whose left key leads to state 3.
     */
    private static void showMessagePair(int id, int arg) {
        setTitle(id);
        showMessageById(arg);
        setLeftKey(4, 3);
    }

    /**
     * Sets every per-screen field to its default so that content from the previous state does not
     * remain; wrapAround defaults to on.
     */
    private static void resetState() {
        showsLogo = false;
        showsTitle = false;
        wrapAround = true;
        fastScroll = false;
        showsDialog = false;
        pendingSubState = 0;
        leftKeyLabel = 0;
        rightKeyLabel = 0;
        leftKeyTarget = 0;
        rightKeyTarget = 0;
        titleText = null;
        lines.clear();
        lineFlags.clear();
        regularLineCount = 0;
        specialLineCount = 0;
        selectedLine = 0;
        delayCounter = 0;
        delayedAction = 0;
        pendingStepOne = false;
        pendingStepTwo = false;
        pendingStepThree = false;
        pendingStepFour = false;
        pendingStepFive = false;
        ParticleEffects.clear();
    }

    /**
     * Ids 46 and 47 show AppInfo.label instead of a word; the text is lowercased and encoded with
     * font 0.
     */
    private static void setTitle(int id) {
        showsTitle = true;
        String text;
        if (id != 47 && id != 46) {
            text = GameUtil.getWord(id);
        } else {
            text = AppInfo.label;
        }
        titleText = SpriteLoader.layers[0].encodeText(text.toLowerCase());
    }

    /**
     * label is the soft key text id and target the state it leads to; handleInput acts only on
     * targets above 0.
     */
    private static void setLeftKey(int label, int target) {
        leftKeyLabel = label;
        leftKeyTarget = target;
    }

    private static void setRightKey(int label, int target) {
        rightKeyLabel = label;
        rightKeyTarget = target;
    }

    /**
     * cycleOption with step 0 only builds the current label. applyOption with flag false pushes
     * the value into the game without the stats rebuild, and the flags keep the option index.
     */
    private static void addOptionLine(int baseId, int option) {
        optionBaseIds[option] = baseId;
        cycleOption(option, 0);
        applyOption(option, false);
        // paintLines draws optionLabels[option] for this row, so a later change of value shows up
        // without replacing this entry.
        lines.add(optionLabels[option]);
        lineFlags.add(0x80000 | option);
    }

    /**
     * Steps the value with wrap-around: with 3 values, 2 + 1 becomes 0 and 0 - 1 becomes 2. The
     * label is then rebuilt from word optionBaseIds[option] + value.
     */
    private static void cycleOption(int option, int step) {
        int next = optionValues[option] + step;
        byte count = optionCounts[option];
        if (next < 0) {
            next = count - 1;
        }
        if (next >= count) {
            next = 0;
        }
        optionValues[option] = next;
        String text = GameUtil.getWord(optionBaseIds[option] + next);
        optionLabels[option] = SpriteLoader.layers[0].encodeText(text.toLowerCase());
    }

    /**
     * Marks the state as a dialog, so changeState hands the text and icon to CalendarScreen
     * instead of setting the soft keys.
     */
    private static void setDialog(int textId, int icon) {
        showsLogo = true;
        showsDialog = true;
        dialogTextId = textId;
        dialogIcon = icon;
    }

    private static void addTextLine(int id, int flags) {
        addLine(GameUtil.getWord(id), flags);
    }

    /**
     * Lines are lowercased before encoding; flags is stored as the line's lineFlags entry.
     */
    private static void addLine(String text, int flags) {
        lines.add(SpriteLoader.layers[0].encodeText(text.toLowerCase()));
        lineFlags.add(flags);
    }

    private static void showMessageById(int id) {
        addParagraph(GameUtil.getWord(id));
    }

    /**
     * Wraps the text to three quarters of the screen width in font 3 and marks every wrapped line
     * as small-font text.
     */
    private static void addParagraph(String text) {
        wrapText(text, threeQuarterWidth, lines, 3);
        for (int idx = 0; idx < wrappedLineCount; idx++) {
            lineFlags.add(0x10000);
        }
    }

    /**
     * A label line and a value line; layoutLines draws the value on the label's row,
     * right-aligned.
     */
    private static void addLabeledLine(int labelId, String value) {
        lines.add(SpriteLoader.layers[3].encodeText(GameUtil.getWord(labelId).trim().toLowerCase()));
        lineFlags.add(65536 | 0x30000);
        lines.add(SpriteLoader.layers[3].encodeText(value.trim().toLowerCase()));
        lineFlags.add(65536 | 0x50000);
        wrappedLineCount++;
    }

    /**
     * Runs once per frame: it advances CalendarScreen and the transition counter, gives input to
     * the handler of the current state and refreshes the soft key labels.
     */
    static void updateFrame() {
        CalendarScreen.update();
        // Counts 1 to 7 after a state change and then returns to 0.
        if (animFrame != 0) {
            animFrame++;
            if (animFrame == 8) {
                animFrame = 0;
            }
        }
        switch (currentState) {
            // State 7 falls through, so the calendar reads keys and the generic list handler also
            // runs.
            case 7:
                CalendarScreen.handleInput();
            default:
                handleInput();
                break;
            case 9:
                break;
            case 31:
                CalendarScreen.updateLeaderboard();
                break;
            case 41:
            case 42:
                break;
            case 43:
                CalendarScreen.handleChatInput();
                break;
            case 44:
                CalendarScreen.handleNameInput();
                break;
            case 45:
                CalendarScreen.handleConfirm();
                break;
        }

        // In GameScreen states 2, 4 and 7 the soft keys show an open CalendarScreen dialog's
        // labels, otherwise this screen's labels.
        if (GameScreen.state == 4 || GameScreen.state == 7 || GameScreen.state == 2) {
            if (CalendarScreen.dialogState == 1) {
                GameScreen.setSoftKeyLabels(CalendarScreen.dialogLeftKey, CalendarScreen.dialogRightKey);
                return;
            }
            GameScreen.setSoftKeyLabels(leftKeyLabel, rightKeyLabel);
        }
    }

    /**
     * Turns key presses into cursor moves, option changes and delayed state changes. Held up or
     * down keys repeat, and the list scrolls to keep the cursor in view.
     */
    private static void handleInput() {
        int pressed = GameScreen.keysPressed;
        int held = GameScreen.keysHeld;

        // a chosen action runs only after its delay has counted down
        if (delayCounter > 0) {
            // When the countdown ends, the cursor row is saved for the state being left, and the
            // animation starts before changeState builds the new screen.
            delayCounter--;
            if (delayCounter == 0) {
                GameScreen.keysPressed = 0;
                if (selectedLine >= 0 && currentState < 14) {
                    savedPositions[currentState] = selectedLine;
                }
                animFrame = 1;
                changeState(delayedAction);
            }
            return;
        }

        // -1 means no extra row is highlighted besides selectedLine.
        selectedIndex = -1;

        // The key tested with 0x400 has priority: with a target it starts a one-frame delay, and
        // it is consumed even without one.
        if ((GameScreen.keysPressed & 0x400) != 0) {
            if (rightKeyTarget > 0) {
                delayedAction = rightKeyTarget;
                delayCounter = 1;
            }
            return;
        }

        // In fastScroll screens only bit 512 selects; otherwise a wider set of key bits counts as
        // select.
        int selectMask;
        if (fastScroll) {
            selectMask = 512;
        } else {
            selectMask = 131600;
        }

        // A left key target wins over the row. A row is used only if it is neither small-font text
        // nor an option row, and its flags become the next state after a three-frame delay.
        if ((GameScreen.keysPressed & selectMask) != 0) {
            if (leftKeyTarget > 0) {
                delayCounter = 1;
                delayedAction = leftKeyTarget;
            } else if (selectedLine >= 0
                    && lineFlags != null
                    && selectedLine < lineFlags.size()
                    && ((pressed = lineFlags.get(selectedLine))
                    & 0x90000) == 0) {
                delayCounter = 3;
                delayedAction = pressed;
            }
            return;
        }

        // Pressed and held states are tested against the same masks, so a held key can repeat a
        // step.
        boolean down = (pressed & 1048584) != 0;
        boolean up = (pressed & 16388) != 0;
        int downWas = (held & 1048584) != 0 ? 1 : 0;
        int upWas = (held & 16388) != 0 ? 1 : 0;

        // A new press sets the shared repeat counter to 5. While the key is held, the step repeats
        // on the fifth frame and then every second frame.
        if (down) {
            keyRepeatCounter = 5;
        } else if (downWas != 0) {
            if (--keyRepeatCounter <= 0) {
                down = true;
                keyRepeatCounter = 2;
            }
        }

        if (up) {
            keyRepeatCounter = 5;
        } else if (upWas != 0) {
            if (--keyRepeatCounter <= 0) {
                up = true;
                keyRepeatCounter = 2;
            }
        }

        // With a single regular row the cursor is treated as row 0, so its option can be changed
        // whatever selectedLine holds.
        int cursor = selectedLine;
        if (regularLineCount == 1) {
            cursor = 0;
        }

        int cellFlags;
        // On an option row, the two key masks change the value by +1 or -1, tell CalendarScreen
        // which marker to animate and apply the value at once.
        if (lineFlags != null
                && cursor >= 0
                && cursor < lineFlags.size()
                && ((cellFlags = lineFlags.get(cursor)) & 0x80000) != 0) {
            int delta = 0;
            if ((pressed & 0x40002) != 0) {
                delta++;
                CalendarScreen.onKeyPressed(4, cursor);
            }
            if ((pressed & 0x10001) != 0) {
                delta--;
                CalendarScreen.onKeyPressed(3, cursor);
            }
            if (delta != 0) {
                cycleOption(cellFlags & 0xff, delta);
                applyOption(cellFlags & 0xff, true);
            }
        }

        // While small text scrolls, up and down move the text within 0 to specialLineCount -
        // specialVisibleCount, and the cursor does not move.
        if (isScrollingSpecial) {
            if (down
                    && specialScrollOffset
                    < specialLineCount - specialVisibleCount) {
                specialScrollOffset++;
            }
            if (up && specialScrollOffset > 0) {
                specialScrollOffset--;
            }
            return;
        }

        int dir;
        // Moves the cursor through the regular rows and keeps scrollOffset so the cursor row stays
        // visible; dir tells CalendarScreen the direction, 2 for down and 1 for up.
        if (regularLineCount > 0) {
            int oldCursor = selectedLine;
            dir = 0;
            if (down) {
                dir = 2;
                if (selectedLine < regularLineCount - 1) {
                    selectedLine++;
                    if (selectedLine > scrollOffset + visibleCount - 1) {
                        scrollOffset = selectedLine - visibleCount + 1;
                    }
                } else if (wrapAround) {
                    // Wrapping down from the last row goes back to the top and resets scrolling.
                    selectedLine = 0;
                    scrollOffset = 0;
                }
            }
            if (up) {
                dir = 1;
                if (selectedLine > 0) {
                    selectedLine--;
                    if (selectedLine < scrollOffset) {
                        scrollOffset = selectedLine;
                    }
                } else if (wrapAround) {
                    // Wrapping up goes to the last row and scrolls so that the last visibleCount
                    // rows show.
                    selectedLine = regularLineCount - 1;
                    if (scrollOffset < regularLineCount - visibleCount) {
                        scrollOffset = regularLineCount - visibleCount;
                    }
                }
            }
            if (selectedLine != oldCursor) {
                CalendarScreen.onKeyPressed(dir, selectedLine);
                // On the language list, moving the cursor makes that row's language current and
                // clears the soft key labels.
                if (currentState == 40) {
                    GameUtil.languageIndex = (byte) lineFlags.get(selectedLine);
                    GameScreen.setSoftKeyLabels(0, 0);
                }
            }
        }
    }

    /**
     * Draws the background and bottom bar, the logo, a blinking demo mark and the title, then the
     * body of the current state, with any CalendarScreen dialog last so that it is on top.
     */
    public static void paint(Graphics graphics) {
        frameCounter++;
        SpriteLoader.drawBackground(graphics);
        CalendarScreen.drawBottomBar(graphics);

        // Prefers the main logo when loaded, otherwise the alternate one, centred at y 4, which
        // matches the space alternateTop leaves.
        if (showsLogo && CalendarScreen.logoIndex != 0) {
            boolean leftOk = SpriteLoader.isLoaded(CalendarScreen.logoIndex);
            boolean rightOk = SpriteLoader.isLoaded(CalendarScreen.altLogoIndex);
            int x = 0;
            if (leftOk) {
                x = GameScreen.width - SpriteLoader.gfxObjects[CalendarScreen.logoIndex].getFrameWidth(0) >> 1;
            }
            if (leftOk) {
                SpriteLoader.gfxObjects[CalendarScreen.logoIndex].draw(graphics, x, 4, 0);
            } else if (rightOk) {
                int xAlt = GameScreen.width - SpriteLoader.gfxObjects[CalendarScreen.altLogoIndex].getFrameWidth(0)
                        >> 1;
                SpriteLoader.gfxObjects[CalendarScreen.altLogoIndex].draw(graphics, xAlt, 4, 0);
            }
        }

        // The demo mark on state 1 is drawn during four frames out of every eight, following bit 4
        // of GameScreen.frameCount.
        if (AppInfo.demoEnabled
                && currentState == 1
                && (GameScreen.frameCount & 4) == 0) {
            SpriteLoader.layers[0].drawJitteredText(graphics,
                    GameUtil.getWord(13).
                    toLowerCase(),
                    GameScreen.width - SpriteLoader.barMetrics[7],
                    SpriteLoader.barMetrics[8],
                    8,
                    false);
        }

        if (showsTitle) {
            CalendarScreen.drawTitleBand(graphics);
            CalendarScreen.drawTextBytes(graphics,
                    titleText,
                    SpriteLoader.barMetrics[7],
                    SpriteLoader.barMetrics[8],
                    0,
                    0);
        }

        switch (currentState) {
            case 7:
                CalendarScreen.drawCalendarGrid(graphics, true);
                break;
            case 9:
            case 41:
            case 42:
                break;
            case 31:
                CalendarScreen.drawLeaderboard(graphics);
                break;
            case 43:
                // While a CalendarScreen dialog is open, the chat and name entry panels are not
                // drawn, and the dialog is drawn after the switch.
                if (CalendarScreen.dialogState != 0) {
                    break;
                }
                CalendarScreen.drawChat(graphics);
                // The chat input sits just above the bottom bar, one row height and the height of
                // a sprite 35 frame above it.
                CalendarScreen.chatInputY =
                GameScreen.height -
                CalendarScreen.bottomBarHeight -
                CalendarScreen.measureRow(1) -
                SpriteLoader.gfxObjects[35].getFrameHeight(9);
                CalendarScreen.drawChatInput(graphics,
                        CalendarScreen.leftPad,
                        CalendarScreen.chatInputY,
                        1);
                break;
            case 44:
                if (CalendarScreen.dialogState != 0) {
                    break;
                }
                CalendarScreen.drawEntryPanel(graphics);
                break;
            case 45:
                CalendarScreen.drawTitleBand(graphics);
                CalendarScreen.drawCalendarGrid(graphics, false);
                break;
            // State 10 draws the card piles behind the menu and then falls through to draw the
            // list as well.
            case 10:
                if (GameScreen.scene != null) {
                    SolitaireGame.paintPiles(graphics);
                    CalendarScreen.drawBottomBar(graphics);
                }

            default:
                paintLines(graphics);
                break;
        }
        CalendarScreen.frameCounter++;

        if (CalendarScreen.dialogState != 0) {
            CalendarScreen.drawDialog(graphics);
        }

    }

    /**
     * Draws the visible regular rows with the cursor and option markers, then the small-font
     * lines, then a scroll bar when either list scrolls.
     */
    private static void paintLines(Graphics graphics) {
        // Shifting the base by scrollOffset rows places row scrollOffset at scrollBaseY, because
        // regular row tops are multiples of lineStride.
        int baseY = scrollBaseY - scrollOffset * lineStride;
        int lineCount = lines.size();
        int halfItem = itemHeight >> 1;
        int arrowW = SpriteLoader.gfxObjects[10].getFrameWidth(0);
        int markerW = SpriteLoader.gfxObjects[14].getFrameWidth(0);

        for (int row = scrollOffset;
                row < scrollOffset + visibleCount
                && row < regularLineCount;
                row++) {
            byte[] bytes = lines.get(row);
            int[] bounds = lineBounds.get(row);
            int rowFlags = lineFlags.get(row);
            boolean isMenu = false;
            // Option rows draw the current label from optionLabels and not the bytes stored when
            // the row was added.
            if ((rowFlags & 0x80000) != 0) {
                isMenu = true;
                bytes = optionLabels[rowFlags & 0xff];
            }
            boolean isCursor = false;
            if (row == selectedLine || row == selectedIndex) {
                isCursor = true;
            }
            int arrowSlot = arrowW * 4 / 5;
            int rowY = bounds[1] + baseY;
            int markerX = markerW;
            int shift = 0;
            // The selected row slides by transitionX in fixed point with 10 fraction bits; each
            // paint moves transitionX a quarter of the way toward transitionY, so 0 toward 4096
            // goes to 1024, then 1792.
            if (isCursor) {
                shift = CalendarScreen.transitionX >> 10;
                CalendarScreen.transitionX += CalendarScreen.transitionY - CalendarScreen.transitionX >> 2;
            }
            // The cursor sprite sits left of the text, offset by the target transition minus the
            // current one.
            if (isCursor) {
                SpriteLoader.gfxObjects[10].draw(graphics,
                        -(CalendarScreen.transitionY >> 10) + shift,
                        rowY,
                        0);
            }
            // Option rows get two markers; a marker uses its pressed frame only while its timer
            // runs and pressedKey is this row.
            if (isMenu) {
                SpriteSheet marker = SpriteLoader.gfxObjects[14];
                int rightFrame = 3;
                int leftFrame = 1;
                if (CalendarScreen.arrowDownTimer == 0 || CalendarScreen.pressedKey != row) {
                    leftFrame = 5;
                }
                if (CalendarScreen.arrowUpTimer == 0 || CalendarScreen.pressedKey != row) {
                    rightFrame = 7;
                }
                marker.drawFrame(graphics,
                        arrowSlot + markerX
                        + markerX
                        + shift,
                        rowY
                        + halfItem
                        - 1,
                        leftFrame,
                        0);
                marker.drawFrame(graphics,
                        markerX + shift,
                        rowY
                        + halfItem
                        - 1,
                        rightFrame,
                        0);
            }
            // Up and down markers are shown only when there is more than one row to move to.
            if (isCursor && regularLineCount > 1) {
                SpriteLoader.gfxObjects[14].drawFrame(graphics,
                        arrowSlot + markerX + shift,
                        rowY
                        + halfItem
                        - 3,
                        CalendarScreen.arrowRightTimer == 0 ? 4 : 0,
                        0);
                SpriteLoader.gfxObjects[14].drawFrame(graphics,
                        arrowSlot + markerX + shift,
                        rowY + halfItem,
                        CalendarScreen.arrowLeftTimer == 0 ? 6 : 2,
                        0);
            }
            // Text starts at four fifths of the cursor sprite's width; with a sprite 30 wide that
            // is x 24, plus the slide.
            SpriteLoader.layers[0].drawWithOffsets(graphics,
                    bytes,
                    arrowSlot + shift,
                    rowY
                    + halfItem,
                    10,
                    null,
                    0,
                    0);
        }

        // Small-font lines are drawn from their boxes, moved up by specialScrollOffset lines of
        // the small font.
        int specialBase = specialBaseY - specialScrollOffset * smallFontHeight;
        // While the small text scrolls, it moves left by one sixteenth of the width, away from the
        // scroll bar at seven eighths.
        int specialShift = isScrollingSpecial
                ? -(screenWidth >> 4) : 0;
        int visibleSpecial = 0;
        for (int sIdx = specialScrollOffset;
                visibleSpecial < specialVisibleCount
                && sIdx < lineCount;
                sIdx++) {
            byte[] bytes = lines.get(sIdx);
            int[] bounds = lineBounds.get(sIdx);
            int sFlags = lineFlags.get(sIdx);
            SpriteLoader.layers[3].drawWithOffsets(graphics,
                    bytes,
                    bounds[0]
                    + specialShift,
                    bounds[1]
                    + specialBase,
                    0,
                    null,
                    0,
                    0);
            // Label lines share a row with the value after them, so only non-label lines count
            // toward the visible row limit.
            if ((sFlags & 0x20000) == 0) {
                visibleSpecial++;
            }
        }

        // The track is a top frame, middle frames every half barStep and an end frame; the thumb
        // is drawn over it the same way.
        if (isScrollingSpecial || isScrollingList) {
            int scrollPos;
            if (isScrollingSpecial) {
                // Thumb offset is the scrolled share of the track: offset 3 of 20 lines on a 160
                // pixel track gives 24.
                scrollPos = specialScrollOffset * listExtent / specialLineCount;
            } else {
                scrollPos = scrollOffset * listExtent / regularLineCount;
            }
            int barX = screenWidth - (screenWidth >> 3);
            SpriteSheet bar = SpriteLoader.gfxObjects[13];
            short barStep = SpriteLoader.barMetrics[0];
            int barEnd = listTop + listExtent - barStep;
            bar.drawFrame(graphics, barX, listTop, 0, 0);
            for (int barY = listTop + barStep;
                    barY < barEnd;
                    barY += barStep / 2) {
                bar.drawFrame(graphics, barX, barY, 2, 0);
            }
            bar.drawFrame(graphics, barX, barEnd, 4, 0);
            int thumbEnd = listTop + scrollPos + scrollThumbSize - barStep;
            bar.drawFrame(graphics, barX, listTop + scrollPos, 1, 0);
            for (int thumbPos = listTop + scrollPos + barStep;
                    thumbPos < thumbEnd;
                    thumbPos += barStep / 2) {
                bar.drawFrame(graphics, barX, thumbPos, 3, 0);
            }
            bar.drawFrame(graphics, barX, thumbEnd, 5, 0);
        }
    }

    // Breaks text into lines no wider than width; control characters and '|' force a break.
    public static void wrapText(String text, int width, TextBuffer target, int font) {
        // Target and font are stored in static fields for appendWrapped, and wrappedLineCount
        // counts the lines added by this call.
        textSink = target;
        fontIndex = font;
        wrappedLineCount = 0;
        int lineStart = 0;
        int lastBreak = 0;
        int pos = 0;
        boolean hasControl = false;
        while (pos < text.length()) {
            char ch;
            // Wrapping is checked only at spaces, control characters and '|'; a space at the start
            // of a line is skipped.
            if ((ch = text.charAt(pos)) <= ' ' || ch == '|') {
                if (ch < ' ' || ch == '|') {
                    hasControl = true;
                } else if (pos == lineStart) {
                    pos++;
                    lastBreak = pos;
                    lineStart = pos;
                    continue;
                }
                int savedPos = pos;
                int w = measureWrapped(font, text, lineStart, pos);
                // While the text up to this break is too wide, the line is cut at the previous
                // break. For "aaa bbb ccc" where only "aaa bbb" fits, the space after ccc emits
                // "aaa bbb" and keeps "ccc".
                while (w > width) {
                    // With no earlier break in the line, a single word wider than width is emitted
                    // whole instead of being split.
                    if (lineStart == lastBreak) {
                        lastBreak = pos;
                    }
                    appendWrapped(text, lineStart, lastBreak);
                    lineStart = lastBreak;
                    if (text.charAt(lineStart) == ' ') {
                        lineStart++;
                    }
                    lastBreak = pos;
                    if (pos > lineStart) {
                        w = measureWrapped(font, text, lineStart, pos);
                    } else {
                        w = 0;
                    }
                    if (w == 0) {
                        hasControl = false;
                    }
                }
                // This whitespace becomes the break point for the next check.
                lastBreak = savedPos;
                // A control character or '|' ends the line here, and the next line starts after
                // it.
                if (hasControl) {
                    appendWrapped(text, lineStart, pos);
                    lineStart = lastBreak = pos + 1;
                    hasControl = false;
                }
            }
            pos++;
        }
        // The remaining text is emitted at the end, cut once at the last break if it is too wide.
        if (pos > lineStart) {
            int w;
            if ((w = measureWrapped(font, text, lineStart, pos)) > width && lineStart < lastBreak) {
                appendWrapped(text, lineStart, lastBreak);
                lineStart = lastBreak + 1;
            }
            if (lineStart < pos) {
                appendWrapped(text, lineStart, pos);
            }
        }
    }

    /**
     * Measures the text from start to end in the given font's width units, for comparison with the
     * wrap width.
     */
    private static int measureWrapped(int font, String text, int start, int end) {
        return SpriteLoader.layers[font].measureText(BitmapFont.slice(text, start, end));
    }

    /**
     * Trims the piece, encodes it with the font stored by wrapText and adds it to that call's
     * target.
     */
    private static void appendWrapped(String text, int start, int end) {
        String piece = BitmapFont.slice(text, start, end);
        textSink.add(SpriteLoader.layers[fontIndex].encodeText(piece.trim()));
        wrappedLineCount++;
    }
}
