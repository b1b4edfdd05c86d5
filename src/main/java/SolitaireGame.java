/*
 * Runs a card-solitaire table for twelve numbered game types. startGame builds the piles and the
 * deck for gameType, and buildLevel shuffles from gameSeed and deals. update runs every frame: it
 * advances the timer, reads keys and steps a phase machine, while paint draws the table.
 * moveToPile and moveStack pack each move into moveHistory and queue a flight in flightQueue, and
 * updateFlights later lands that flight on its target pile, so pile contents trail the history
 * until animations end. Byte scripts run by runScript lift cards into the drag pile and drop them,
 * and completeAnimations finishes all of this before undo, save, load or restart touch the piles.
 * Saving stores the seed and history, and loading redeals from that seed and replays the history
 * through applyMove.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SolitaireGame {

    /**
     * Selects the deal, layout, rules, scoring, navigation and win test in every switch; startGame
     * indexes ruleTexts with gameType - 1, so it must run from 1 to 12.
     */
    int gameType;

    /**
     * 0 while the opening deal animates, 1 while moves or scripts settle, 2 while an automatic
     * flip runs, 3 while waiting for a pick, 4 while cards are held in the drag pile, 8 once the
     * game has ended; update switches on it every frame.
     */
    static int phase;

    /**
     * When non-null at startGame, its seed replaces a fresh random one, and the next update
     * replays its history through loadGame and then sets it back to null.
     */
    static byte[] savedData;

    static int score;

    /**
     * Milliseconds gathered toward the next whole second; update moves every full 1000 into
     * elapsedSeconds.
     */
    static int subSecondTicks;

    static int elapsedSeconds;

    /**
     * 1 after concedeGame, 2 after finishGame, 3 after saveGame, reset to 0 by startGame.
     */
    static int resultKind;

    static boolean timerRunning;

    /**
     * Raised by every undo and restart; finishGame pays perfectBonus only while it is still 0.
     */
    static int moveCounter;

    static int timeBonus;

    static int speedBonus;

    static int perfectBonus;

    static int totalScore;

    /**
     * Game name encoded once by startGame and drawn centred in the header by paint.
     */
    static byte[] headerText;

    /**
     * Written into the save record between elapsed time and the move count; loadGame reads past it
     * without using it.
     */
    static int tally;

    static int gameSeed;

    static int pileCount;

    static int nextPileIndex;

    static int foundationCount;

    static int tableauCount;

    static int cellCount;

    /**
     * Every pile on the table, indexed in the order the create methods ran; each build method
     * allocates the drag pile last, and the count passed to createPiles must equal the piles it
     * then claims.
     */
    static CardPile[] piles;

    /**
     * First index of each group of adjacent piles, or -1 when the game has no such group;
     * createPiles resets them and each create method claims the next run from nextPileIndex.
     */
    static int foundationStart;

    static int tableauStart;

    static int cellStart;

    /**
     * Index of the stock pile; every game creates one, some only to hold the undealt deck off
     * screen.
     */
    static int stockIndex;

    /**
     * Index of the waste pile, which always comes straight after the stock, or -1 for games built
     * without one.
     */
    static int wasteIndex;

    /**
     * Pile that carries cards while the player holds them; script opcode 16 lifts cards into it
     * and opcode 17 drops them from it.
     */
    static int dragIndex;

    /**
     * Pile the held cards were lifted from, -1 when none; recordMove writes it in place of the
     * drag pile when flag 0x10 is set, and refused drops send cards back here.
     */
    static int sourceIndex;

    /**
     * Pile under the cursor, -1 for none; setCurrentPile keeps bit 1 of that pile's displayFlags
     * in step with it.
     */
    static int selectedIndex;

    /**
     * Last pile that held the cursor; moveSelection and moveSelectionTriPeaks return to it when
     * nothing is selected.
     */
    static int defaultIndex;

    /**
     * Pick-able tableau piles of the pyramid and peaks games, sorted by x; buildPyramid sizes it
     * for 8 entries and buildTriPeaks for 10.
     */
    private static int[] pileOrder;

    private static int pileOrderCount;

    private static int pileOrderIndex;

    /**
     * The selected pile when it was appended to pileOrder only because it was selected (an empty
     * or covered tableau pile); left and right steps jump over it. It is -1 once the pile is found
     * among the open piles.
     */
    private static int dragPileIndex;

    /**
     * Pointer rest position used when no pile is selected.
     */
    static int defaultX;

    static int defaultY;

    /**
     * Pile the cursor jumps to from no selection for each direction key, or -1; set by
     * setNavTargets.
     */
    static int navUp;

    static int navDown;

    static int navLeft;

    static int navRight;

    /**
     * Packed moves, undone from the end and saved in order; recordMove shows the layout and
     * pushMove adds mode entries with bit 8 set.
     */
    static IntegerList moveHistory;

    /**
     * Counts only entries without flag bit 1, so one undo step takes exactly one of these away,
     * and recordStats saves it as the move count of a win.
     */
    static int movesMade;

    /**
     * Runs already moved to foundations in the spider and scorpion games; it also names the next
     * foundation to fill, so runs fill foundations left to right.
     */
    private static int completedCount;

    /**
     * Tableau pile the cursor returns to when the up key leaves the stock in the spider and golf
     * layouts.
     */
    private static int cursorPile;

    /**
     * In game type 8, true while cards are dealt from the stock into empty slots and false while
     * the player clears pairs; its changes go into the history through pushMove.
     */
    private static boolean autoPlay;

    /**
     * Lets checkSumPairs look for piles whose top two cards sum to 13; tryPyramidFollowUp sets it
     * and clears it when a quick stock press deals.
     */
    private static boolean searchAll;

    static int cardTotal;

    /**
     * Suit layout given to initDeck, kept so restart can rebuild the same unshuffled deck before
     * reshuffling.
     */
    private static int deckLayout;

    /**
     * Code of each card index: rank 1 to 13 in the low byte and a suit group in bits 8 and 9.
     * Piles hold card indices, and shuffleDeck permutes these codes instead of the indices.
     */
    static int[] cardCodes;

    /**
     * Links between card indices inside piles: paintFlights walks nextCard to draw a carried stack
     * top to bottom, and checkSumPairs and moveCompletedRun walk prevCard down from the tail card.
     */
    static int[] nextCard;

    static int[] prevCard;

    /**
     * int[12] records of cards in motion (slot layout in queueCardMove); entries leave only from
     * the front, so cards land in the order they were queued.
     */
    static IntArrayList flightQueue;

    /**
     * Phase 3 reads picks and cursor keys only while this is 0; completeAnimations resets it.
     */
    static int dragDelay;

    /**
     * Set to 1 by a pick in phase 3 and reset to 0 by completeAnimations; while it equals 3, phase
     * 4 stops steering the drag pile.
     */
    static int dragState;

    /**
     * Time the cards were lifted; a second press on the source within 500 ms counts as a quick
     * press that sends the card to a foundation or deals.
     */
    static long moveStartTime;

    static int cardBackSprite;

    static int backgroundSprite;

    static int overlaySprite;

    static int emptyPileSprite;

    static int emptyMarkSprite;

    static Image backBuffer;

    /**
     * Card size and gap limits copied from SpriteLoader.thresholds by startGame; layout and
     * animations read these copies.
     */
    static int cardWidth;

    static int cardHeight;

    static int columnSpacing;

    static int stackSpacing;

    static int minGap;

    static int maxGap;

    /**
     * Half the distance between pile slots; row placement puts neighbouring piles two pitches
     * apart, so odd pitches fall between piles.
     */
    int columnPitch;

    /**
     * Vertical gap between card rows, a quarter card height clamped by startGame so the rows fit
     * the area.
     */
    int cardOffset;

    /**
     * Playing area between the header bars and the bottom bar, in screen pixels.
     */
    int areaTop;

    int areaBottom;

    int areaHeight;

    /**
     * Pixels the table may pan sideways, set by layoutColumns when the row would not fit the
     * screen; 0 leaves animateSlide idle.
     */
    static int shakeLimit;

    /**
     * Current horizontal pan in whole pixels, added to the x of every card, mark and pointer
     * drawn.
     */
    static int slideOffset;

    static int slideTarget;

    /**
     * slideX and slideSpeed are in 1/256 pixel units; slideOffset is slideX >> 8.
     */
    static int slideX;

    static int slideSpeed;

    /**
     * Set whenever the cursor moves or a pile is pressed; animateSlide pans only while it is set.
     */
    static boolean slideActive;

    /**
     * Frames left before a held direction repeats; one counter is shared by all four directions.
     */
    static int keyRepeatDelay;

    /**
     * Screen position of slot 0 in the row being laid out, written by layoutColumns and layoutRow
     * and read by the place methods.
     */
    int columnOrigin;

    int rowOrigin;

    /**
     * Rises once for every 8 speed units gathered in frameTicks.
     */
    static int frameCounter;

    static int frameTicks;

    static byte[] winText;

    /**
     * 0 hides the pointer, 1 aims it at the selected pile's lastX/lastY, 2 at its drawX/drawY;
     * scripts switch between 1 and 2 while lifting and dropping.
     */
    static int pointerMode;

    static int displayX;

    static int displayY;

    static int pointerSprite;

    static int pointerFrame;

    /**
     * Byte script run by runScript, null when idle; animScriptPos is the next byte to read.
     */
    static byte[] animScript;

    static int animScriptPos;

    /**
     * Gathers speed units; a script step runs each time it reaches 2.
     */
    static int scriptTimer;

    /**
     * Counts down while no script runs and is re-randomised by randomizeDelay whenever a script
     * ends or the selection changes.
     */
    static int autoMoveTimer;

    /**
     * Arguments of the running script, set by startScript; callers may change scriptTarget
     * afterwards, as drawCards and recycleWaste do.
     */
    static int scriptCount;

    static int scriptSource;

    static int scriptTarget;

    static int scriptFlags;

    /**
     * Set by script opcode 19; flights queued with flag 0x10 stay frozen until it is set.
     */
    static boolean fastAnim;

    /**
     * 0 makes paintCardStack squeeze cards vertically and any other value horizontally; opcode 18
     * turns the held cards face down when it is 2 and face up otherwise.
     */
    static int flipMode;

    static byte[] scriptFoundation;

    static byte[] scriptSelect;

    static byte[] scriptPlace;

    static byte[] scriptAutoMove;

    static byte[] scriptDraw;

    static byte[] scriptRefuse;

    /**
     * Nonzero until the rules panel has been shown and dismissed once; loadGame clears it so a
     * resumed game skips the panel.
     */
    static int helpActive;

    /**
     * 0 closed, 1 sliding in, 2 shown, 3 sliding out; paintHelp advances the slides.
     */
    static int helpPhase;

    /**
     * Word ids of the current game's rule pages; entries of 0 are skipped when paging.
     */
    static int[] helpPages;

    static int helpPage;

    /**
     * Horizontal offset of the help panel during a slide, halved or doubled each paint.
     */
    static int helpSlide;

    static TextBuffer helpText;

    static byte[] helpTitle;

    /**
     * First help line shown; linesPerPage is how many lines the panel holds.
     */
    static int scrollValue;

    static int linesPerPage;

    /**
     * Arrow and scrollbar positions recomputed by paintHelp each frame.
     */
    static int prevArrowX;

    static int nextArrowX;

    static int arrowY;

    static int barX;

    static int trackHeight;

    static int thumbLength;

    static int thumbY;

    /**
     * Word ids of each game's rule pages. Page positions 1 to 5 match the piles paint highlights
     * (foundations, tableau, stock, waste, cells), and 0 marks a page skipped for that game.
     */
    public static int[] klondikeDrawThreeRules;

    public static int[] freeCellRules;

    public static int[] spiderRules;

    public static int[] golfRules;

    public static int[] pyramidRules;

    public static int[] yukonRules;

    public static int[] triPeaksRules;

    public static int[] courtGridRules;

    public static int[] klondikeDrawOneRules;

    public static int[] bakersGameRules;

    public static int[] scorpionRules;

    public static int[] eightOffRules;

    /**
     * Rule page tables in game order, indexed by gameType - 1.
     */
    public static int[][] ruleTexts;

    /**
     * Sprite slots passed to SpriteLoader.markSlots whenever setSpriteSet runs.
     */
    static final short[] tableSlots;

    /**
     * Score weights read by computeScore: baseOffset for the first card on a foundation,
     * stepOffset for each card after it, stackedOffset per tableau run (per slot topped by rank 11
     * or more in game 8).
     */
    static int baseOffset;

    static int stepOffset;

    static int stackedOffset;

    /**
     * Size of one help panel tile; a panel row is 8 tiles plus an end tile, and the panel is 6
     * rows tall.
     */
    private static int panelTileWidth;

    private static int panelTileHeight;

    /**
     * Rank that each game-8 slot accepts from the waste when that rank is 11 or more; slots
     * holding -1 accept none of those ranks.
     */
    private static int[] layoutOrder;

    static {
        // Animation scripts for runScript: each byte is an opcode interpreted there, and a
        // negative byte ends the script.
        byte[] tapScript = {53, 0, 1, 2, 3, 4, 4, 19, 3, 3, 2, 1, 0, -1};
        scriptFoundation = new byte[]{1, 0, 19, 1, 0, -1};
        byte[] spinScript = {57, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 53, 0, -1};
        byte[] pickScript = {55, 0, 1, 16, 2, 3, -1};
        scriptSelect = new byte[]{16, 2, -1};
        byte[] dropScript = {17, 55, 0, 53, 0, -1};
        scriptPlace = new byte[]{17, 3, 0, -1};
        byte[] flipScript = {61, 0, 16, 46, 116, 1, 44, 120, 2, 38, 124, 3, 18, 35, 123, 4, 41, 119, 5, 44, 115, 6, 48, 112,
                17, 7, 8, 9, 10, 53, 0, -1};
        scriptAutoMove = new byte[]{16, 45, 1, 40, 1, 18, 40, 2, 45, 2, 48, 17, 3, 3, 0, -1};
        byte[] dealScript = {59, 0, 1, 16, 40, 2, 36, 3, 18, 35, 4, 41, 5, 48, 20, 6, 7, 53, 0, -1};
        scriptDraw = new byte[]{16, 45, 1, 40, 1, 18, 40, 2, 45, 2, 48, 20, 3, 3, 0, -1};
        scriptRefuse = new byte[]{53, 0, -1};
        klondikeDrawThreeRules = new int[]{230, 231, 232, 233, 234};
        freeCellRules = new int[]{226, 227, 228, 0, 0, 229};
        spiderRules = new int[]{222, 223, 224, 225};
        golfRules = new int[]{202, 203, 204, 205};
        pyramidRules = new int[]{217, 218, 219, 220, 221};
        yukonRules = new int[]{206, 207, 208};
        triPeaksRules = new int[]{240, 241, 242, 243};
        courtGridRules = new int[]{193, 0, 195, 196, 197};
        klondikeDrawOneRules = new int[]{235, 236, 237, 238, 239};
        bakersGameRules = new int[]{198, 199, 200, 0, 0, 201};
        scorpionRules = new int[]{213, 214, 215, 216};
        eightOffRules = new int[]{209, 210, 211, 0, 0, 212};
        ruleTexts = new int[][]{klondikeDrawThreeRules, freeCellRules, spiderRules, golfRules, pyramidRules, yukonRules,
                triPeaksRules, courtGridRules, klondikeDrawOneRules, bakersGameRules, scorpionRules, eightOffRules};
        tableSlots = new short[]{84, 92, 93, 85, 86, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 38};
        layoutOrder = new int[]{13, 11, 11, 13, 12, -1, -1, 12, 12, -1, -1, 12, 13, 11, 11, 13};
    }

    /**
     * Picks the card back, background, empty-pile and mark sprites. A negative set selects the
     * default set with an overlay; set n takes the sprite n places after each base and drops the
     * overlay. Only overlaySprite can be 0, so it alone is checked before markPending.
     */
    public static void setSpriteSet(int spriteSet) {
        SpriteLoader.markSlots(tableSlots, 0);
        if (spriteSet < 0) {
            cardBackSprite = 87;
            backgroundSprite = 39;
            overlaySprite = 40;
            emptyPileSprite = 45;
            emptyMarkSprite = 49;
        } else {
            cardBackSprite = 88 + spriteSet;
            backgroundSprite = 41 + spriteSet;
            overlaySprite = 0;
            emptyPileSprite = 45 + spriteSet;
            emptyMarkSprite = 49 + spriteSet;
        }
        SpriteLoader.markPending(cardBackSprite);
        SpriteLoader.markPending(backgroundSprite);
        if (overlaySprite > 0) {
            SpriteLoader.markPending(overlaySprite);
        }
        SpriteLoader.markPending(emptyPileSprite);
        SpriteLoader.markPending(emptyMarkSprite);
    }

    /**
     * Allocates an off-screen image the size of the screen.
     */
    public static void createBuffer() {
        backBuffer = Image.createImage(GameScreen.width, GameScreen.height);
        backBuffer.getGraphics();
    }

    /**
     * Resets timer, score and phase, picks the seed, opens the rules panel and calls the build
     * method for gameType, which creates piles and deck and lays them out; buildLevel then
     * shuffles and deals. It must run before update or paint, which read the piles it creates.
     */
    public final void startGame() {
        moveHistory = new IntegerList();
        flightQueue = new IntArrayList();
        cardWidth = SpriteLoader.thresholds[0];
        cardHeight = SpriteLoader.thresholds[1];
        columnSpacing = SpriteLoader.thresholds[2];
        stackSpacing = SpriteLoader.thresholds[3];
        minGap = SpriteLoader.thresholds[4];
        maxGap = SpriteLoader.thresholds[5];
        // cardOffset starts at a quarter card height and is capped so the area holds four rows:
        // with areaHeight 200 and cardHeight 40 the cap is 50 - 40 = 10, equal to 40 / 4, so it
        // stays 10; the cap never goes below 1.
        cardOffset = cardHeight / 4;
        shakeLimit = 0;
        slideOffset = 0;
        slideX = 0;
        slideSpeed = 0;
        slideActive = true;
        areaTop = SpriteLoader.barMetrics[8] + CalendarScreen.lineHeight + SpriteLoader.barMetrics[9];
        areaBottom = GameScreen.height - CalendarScreen.bottomBarHeight;
        areaHeight = areaBottom - areaTop;
        int offsetLimit;
        if ((offsetLimit = (areaHeight >> 2) - cardHeight) < 1) {
            offsetLimit = 1;
        }
        if (offsetLimit < cardOffset) {
            cardOffset = offsetLimit;
        }
        // Mode 0 pushes the table down two text lines and forces the default card back; other
        // modes clear the scores first.
        if (GameScreen.mode == 0) {
            areaTop += CalendarScreen.lineHeight << 1;
            cardBackSprite = 87;
        } else {
            GameScreen.clearScores();
        }
        selectedIndex = -1;
        defaultIndex = -1;
        dragDelay = 0;
        dragState = 0;
        phase = 0;
        resultKind = 0;
        timerRunning = false;
        elapsedSeconds = 0;
        subSecondTicks = 0;
        score = 0;
        moveCounter = 0;
        // The seed fixes the shuffle, so a resumed game deals exactly the cards its saved history
        // was recorded against.
        if (savedData != null) {
            gameSeed = readSavedSeed();
        } else {
            gameSeed = GameScreen.nextRandom();
        }
        GameScreen.seedRandom(gameSeed);
        resetScript();
        displayX = defaultX = GameScreen.centerX;
        displayY = defaultY = GameScreen.height * 2 / 3;
        navUp = -1;
        navDown = -1;
        navLeft = -1;
        navRight = -1;
        // Header name is word gameType + 25, one word per game type.
        headerText = SpriteLoader.layers[0].encodeText(GameUtil.getWord(gameType + 26 - 1));
        // Rules panel is prepared before building; startHelp does nothing in mode 0.
        startHelp(ruleTexts[gameType - 1]);
        switch (gameType) {
            case 1:
            case 9:
                buildKlondike();
                break;
            case 2:
            case 10:
                buildFreeCell();
                break;
            case 3:
                buildSpider();
                break;
            case 4:
                buildGolf();
                break;
            case 5:
                buildPyramid();
                break;
            case 6:
                buildYukon();
                break;
            case 7:
                buildTriPeaks();
                break;
            case 8:
                buildCourtGrid();
                break;
            case 11:
                buildScorpion();
                break;
            case 12:
                buildEightOff();
                break;
            default:
                break;
        }
        // Each build method has already run layoutTable, so the deal can queue flights toward
        // final pile positions.
        buildLevel();
    }

    /**
     * Recomputes every pile position for gameType; the build methods call it, and it must run
     * again whenever the screen geometry changes.
     */
    public final void layoutTable() {
        switch (gameType) {
            case 1:
            case 9:
                updateKlondike();
                return;
            case 2:
            case 10:
                updateFreeCell();
                return;
            case 3:
                updateSpider();
                return;
            case 4:
                updateGolf();
                return;
            case 5:
                updatePyramid();
                return;
            case 6:
                updateYukon();
                return;
            case 7:
                updateTriPeaks();
                return;
            case 8:
                updateCourtGrid();
                break;
            case 11:
                updateScorpion();
                return;
            case 12:
                updateEightOff();
                return;
            default:
                break;
        }
    }

    /**
     * Builds the unshuffled deck: starts holds the suit-group base for each of the four suits,
     * layout 1 puts all suits in one group and layout 2 alternates two groups.
     */
    private static void initDeck(int cardCount, int layout) {
        cardTotal = cardCount;
        deckLayout = layout;
        cardCodes = new int[cardCount];
        nextCard = new int[cardCount];
        prevCard = new int[cardCount];
        int[] starts = new int[4];
        if (layout == 1) {
            starts[0] = 512;
            starts[1] = 512;
            starts[2] = 512;
            starts[3] = 512;
        } else if (layout == 2) {
            starts[0] = 0;
            starts[1] = 512;
            starts[2] = 0;
            starts[3] = 512;
        } else {
            starts[0] = 768;
            starts[1] = 256;
            starts[2] = 0;
            starts[3] = 512;
        }
        int rank = 1;
        int suit = 0;
        // Rank runs 1 to 13 and the suit advances after every 13th card, wrapping after four; with
        // the default starts index 0 is 768 + 1 = 769 and index 13 is 256 + 1 = 257. A 104-card
        // deck wraps the suits twice.
        for (int index = 0; index < cardCount; index++) {
            cardCodes[index] = starts[suit] + rank;
            if (++rank > 13) {
                rank = 1;
                suit = suit + 1 & 3;
            }
        }
    }

    /**
     * Swaps each position with a random one drawn from the whole deck; after seedRandom the same
     * seed always yields the same order, which restart and loadGame rely on.
     */
    private static void shuffleDeck() {
        for (int index = 0; index < cardTotal; index++) {
            int swap = GameScreen.randomRange(cardTotal);
            int temp = cardCodes[index];
            cardCodes[index] = cardCodes[swap];
            cardCodes[swap] = temp;
        }
    }

    /**
     * Allocates count piles and resets every group start to -1, so a game that never calls
     * createCells keeps cellStart at -1 and cellCount from any earlier game.
     */
    private static void createPiles(int count) {
        pileCount = count;
        piles = new CardPile[pileCount];
        for (int index = 0; index < pileCount; index++) {
            piles[index] = new CardPile(index);
        }
        nextPileIndex = 0;
        foundationStart = -1;
        tableauStart = -1;
        cellStart = -1;
        stockIndex = -1;
        wasteIndex = -1;
    }

    /**
     * Claims the next count piles as foundations (kind 3), passing the two limits to setRules
     * unchanged.
     */
    private static void createFoundations(int count, int limitA, int limitB) {
        foundationCount = count;
        foundationStart = nextPileIndex;
        nextPileIndex += count;
        for (int index = 0; index < foundationCount; index++) {
            piles[foundationStart + index].setRules(3, limitA, limitB);
        }
    }

    /**
     * Claims the next count piles as tableau (kind 5), passing the two limits to setRules
     * unchanged.
     */
    private static void createTableau(int count, int limitA, int limitB) {
        tableauCount = count;
        tableauStart = nextPileIndex;
        nextPileIndex += count;
        for (int index = 0; index < tableauCount; index++) {
            piles[tableauStart + index].setRules(5, limitA, limitB);
        }
    }

    /**
     * Claims the next count piles as cells (kind 4), passing the two limits to setRules unchanged.
     */
    private static void createCells(int count, int limitA, int limitB) {
        cellCount = count;
        cellStart = nextPileIndex;
        nextPileIndex += count;
        for (int index = 0; index < cellCount; index++) {
            piles[cellStart + index].setRules(4, limitA, limitB);
        }
    }

    /**
     * Claims the stock (kind 1) and, when asked, the waste (kind 2) at the very next index;
     * buildKlondike's linkPiles calls depend on that adjacency.
     */
    private static void createStock(int limit, boolean withWaste) {
        stockIndex = nextPileIndex++;
        piles[stockIndex].setRules(1, limit, 9999);
        if (withWaste) {
            wasteIndex = nextPileIndex++;
            piles[wasteIndex].setRules(2, 1310720, 9999);
        }
    }

    /**
     * Claims the drag pile (kind 6); each build method calls this last.
     */
    private static void createDragPile() {
        dragIndex = nextPileIndex++;
        piles[dragIndex].setRules(6, 0, 9999);
    }

    /**
     * Lays out a row measured in half-slot pitches. With a 240-pixel screen, minGap 4, cardWidth
     * 30 and 14 columns, pitch = 236 / 14 = 16, raised to the minimum (30 + 4) / 2 = 17.
     */
    private void layoutColumns(int columns, int rowTop) {
        columnPitch = (GameScreen.width - minGap) / columns;
        int minPitch = cardWidth + minGap >> 1;
        int maxPitch = cardWidth + maxGap >> 1;
        if (columnPitch < minPitch) {
            columnPitch = minPitch;
        }
        if (columnPitch > maxPitch) {
            columnPitch = maxPitch;
        }
        // Centres the row: with the numbers above, columnOrigin = (240 - 12 * 17) / 2 = 18.
        columnOrigin = (GameScreen.width - (columns - 2) * columnPitch) / 2;
        this.rowOrigin = rowTop;
        int offset;
        // When the first slot would sit closer than one minimum pitch to the left edge, shakeLimit
        // records the overhang plus a gap so animateSlide can pan the table.
        if ((offset = columnOrigin - minPitch) < 0) {
            shakeLimit = -offset + minGap;
        }
    }

    /**
     * Plain row: the pitch is the screen width split evenly, with no clamping and no panning.
     */
    private void layoutRow(int columns, int rowTop) {
        columnPitch = GameScreen.width / columns;
        columnOrigin = (GameScreen.width - (columns - 1) * columnPitch) / 2;
        this.rowOrigin = rowTop;
    }

    /**
     * Foundations sit two pitches apart starting at startSlot, matching the card spacing of
     * layoutColumns.
     */
    private void placeFoundationRow(int startSlot, int flags) {
        for (int index = 0; index < foundationCount; index++) {
            piles[foundationStart + index].setOrigin(columnOrigin + (startSlot + (index << 1)) * columnPitch, rowOrigin, flags);
        }
    }

    /**
     * Stacks the foundations down one column, one card height plus cardOffset apart, starting at
     * rowOrigin.
     */
    private void placeFoundationColumn(int column, int flags) {
        int originX = columnOrigin + column * columnPitch;
        int rowY = this.rowOrigin;
        for (int index = 0; index < foundationCount; index++) {
            piles[foundationStart + index].setOrigin(originX, rowY, flags);
            rowY += cardHeight + cardOffset;
        }
    }

    private void placeTableauRow(int startSlot, int flags) {
        for (int index = 0; index < tableauCount; index++) {
            piles[tableauStart + index].setOrigin(columnOrigin + (startSlot + (index << 1)) * columnPitch, rowOrigin, flags);
        }
    }

    private void placeCellRow(int startSlot, int flags) {
        for (int index = 0; index < cellCount; index++) {
            piles[cellStart + index].setOrigin(columnOrigin + (startSlot + (index << 1)) * columnPitch, rowOrigin, flags);
        }
    }

    /**
     * The waste sits one full slot (two pitches) right of the stock.
     */
    private void placeStock(int slot, int flags, int wasteFlags) {
        int stockX = columnOrigin + slot * columnPitch;
        piles[stockIndex].setOrigin(stockX, rowOrigin, flags);
        if (wasteIndex >= 0) {
            piles[wasteIndex].setOrigin(stockX + (columnPitch << 1), rowOrigin, wasteFlags);
        }
    }

    /**
     * Parks the stock two card heights below the screen in games that never show it; dealing
     * flights still start from there.
     */
    private static void placeStockOffScreen() {
        piles[stockIndex].setOrigin(GameScreen.centerX, GameScreen.height + (cardHeight << 1), 2);
    }

    /**
     * Puts every card index on the stock face down; the deal is random only because cardCodes was
     * shuffled.
     */
    private static void placeAllCards() {
        CardPile pile = piles[stockIndex];
        for (int index = 0; index < cardTotal; index++) {
            pile.addCard(index, true);
        }
    }

    /**
     * Silent when the stock is already empty. Flag 4 makes undo turn the stock face down again,
     * and moveToPile queues the flight with flag 8, so only one dealt card starts moving per
     * frame.
     */
    private static void dealToTableau(int offset, boolean hidden, int flags) {
        if (!piles[stockIndex].isEmpty()) {
            moveToPile(stockIndex, tableauStart + offset, hidden, 4 | flags);
        }
    }

    /**
     * Redeals the current game: it reseeds with gameSeed, shuffles, stacks all cards on the stock
     * and deals by game type, then clears the history so the deal cannot be undone.
     */
    private void buildLevel() {
        if (gameType != 8) {
            // Game 8 keeps the selection buildCourtGrid made.
            setCurrentPile(-1);
            setSourcePile(-1);
        }
        // Pending scripts and flights must finish before the piles are refilled.
        completeAnimations();
        GameScreen.seedRandom(gameSeed);
        shuffleDeck();
        placeAllCards();
        switch (gameType) {
            case 1:
            case 9:
                // Row r deals to columns r through 6, face down except the card with row == col,
                // so column c ends with c + 1 cards and only its last one face up.
                for (int row = 0; row < 7; row++) {
                    for (int col = row; col < 7; col++) {
                        dealToTableau(col, row != col, 0);
                    }
                }
                break;
            case 2:
            case 10:
                // 52 cards go round the 8 columns (index & 7): columns 0 to 3 get 7 cards, columns
                // 4 to 7 get 6.
                for (int index = 0; index < 52; index++) {
                    dealToTableau(index & 7, false, 0);
                }
                break;
            case 3:
                completedCount = 0;
                // 54 cards over 10 columns: columns 0 to 3 get 6 and 4 to 9 get 5; cards 44 to 53
                // land one per column, so each column ends with a single face-up card.
                for (int index = 0; index < 54; index++) {
                    dealToTableau(index % 10, index < 44, 0);
                }
                // Each later stock deal lowers this by one, starting from 5.
                piles[stockIndex].overlapLimit = 5;
                break;
            case 4:
                // 35 cards in 5 face-up rows of 7; dealFromStock then moves one stock card to the
                // foundation to start it.
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 7; col++) {
                        dealToTableau(col, false, 0);
                    }
                }
                dealFromStock();
                break;
            case 5:
                // Each of the 28 pyramid piles gets one face-up card.
                for (int index = 0; index < 28; index++) {
                    dealToTableau(index, false, 0);
                }
                // Builds pileOrder and starts the cursor on its leftmost open pile.
                sortSourcePiles();
                pileOrderIndex = 0;
                defaultIndex = pileOrder[pileOrderIndex];
                break;
            case 6:
                for (int row = 0; row < 7; row++) {
                    for (int col = row; col < 7; col++) {
                        dealToTableau(col, row != col, 0);
                    }
                }
                // After the Klondike-shaped deal, 4 more face-up rows go to columns 1 to 6: 28 +
                // 24 = 52 cards.
                for (int row = 0; row < 4; row++) {
                    for (int col = 1; col < 7; col++) {
                        dealToTableau(col, false, 0);
                    }
                }
                break;
            case 7:
                for (int index = 0; index < 28; index++) {
                    dealToTableau(index, false, 0);
                }
                dealFromStock();
                sortDragPiles();
                pileOrderIndex = 0;
                defaultIndex = pileOrder[pileOrderIndex];
                break;
            case 8:
                // Game 8 starts with one card on the waste and autoPlay on, so checkCompletion
                // keeps drawing into empty slots.
                drawCards(1);
                autoPlay = true;
                break;
            case 11:
                completedCount = 0;
                // 49 cards in 7 rows of 7; the first 3 rows are face down in columns 0 to 3, and 3
                // cards stay on the stock.
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        dealToTableau(col, row < 3 && col < 4, 0);
                    }
                }
                break;
            case 12:
                // 48 cards give each of the 8 columns 6 cards; the last 4 fill the first 4 cells.
                for (int index = 0; index < 48; index++) {
                    dealToTableau(index & 7, false, 0);
                }
                for (int index = 0; index < 4; index++) {
                    moveToPile(stockIndex, cellStart + index, false, 0);
                }
                break;
            default:
                break;
        }
        // phase 0 clears the history again once the deal flights land, in case anything was
        // recorded meanwhile.
        clearMoves();
    }

    /**
     * Deals from the stock in the way gameType uses; games without a branch here do nothing.
     */
    private void dealFromStock() {
        if (stockIndex < 0) {
            return;
        }
        CardPile pile;
        if ((pile = piles[stockIndex]).isEmpty()) {
            // An empty stock recycles the waste only in game types 1 and 9; elsewhere the press
            // does nothing.
            if (gameType == 1 || gameType == 9) {
                recycleWaste();
                return;
            }
        } else {
            // Game 1 draws three, 5 and 9 draw one, 4 and 7 turn one card onto the foundation, 3
            // deals a row of ten and 11 deals three.
            switch (gameType) {
                case 1:
                    drawCards(3);
                    return;
                case 3:
                    {
                        // One fewer stock deal remains.
                        pile.overlapLimit--;
                        int flags = 0;
                        for (int col = 0; col < 10; col++) {
                            dealToTableau(col, false, flags);
                            // Cards after the first carry flag 1, so undo keeps popping until it
                            // reaches the first one and removes the whole ten-card deal in one
                            // step.
                            flags |= 1;
                        }
                        return;
                    }
                case 4:
                case 7:
                    moveToPile(stockIndex, foundationStart, false, 4);
                    return;
                case 5:
                case 9:
                    drawCards(1);
                    return;
                case 11:
                    {
                        int flags = 0;
                        for (int col = 0; col < 3; col++) {
                            dealToTableau(col, false, flags);
                            flags |= 1;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Draws up to count cards from stock to waste through scriptDraw. A negative count draws the
     * same number with flag 1 added (37 instead of 36), so the draw is neither counted nor an undo
     * stop.
     */
    private void drawCards(int count) {
        // Cards already on the waste stop overlapping the new ones; flag 0x20 makes applyMove do
        // the same on replay.
        piles[wasteIndex].overlapLimit = piles[wasteIndex].size;
        int flags = 36;
        if (count < 0) {
            count = -count;
            flags = 37;
        }
        // A three-card draw from a two-card stock moves only two.
        if (count > piles[stockIndex].size) {
            count = piles[stockIndex].size;
        }
        // Game 8 moves a single card directly, without the draw script, whatever count was asked.
        if (gameType == 8) {
            if (!piles[stockIndex].isEmpty()) {
                moveToPile(stockIndex, wasteIndex, false, flags);
            }
        } else {
            flipMode = 1;
            startScript(scriptDraw, stockIndex, count, flags);
            scriptTarget = wasteIndex;
        }
        phase = 1;
    }

    /**
     * Sends the whole waste back to the stock through scriptDraw; flag 0x40 makes replay turn the
     * stock face down and undo restore the waste overlap.
     */
    private static void recycleWaste() {
        int count = piles[wasteIndex].size;
        flipMode = 2;
        startScript(scriptDraw, wasteIndex, count, 64);
        scriptTarget = stockIndex;
        phase = 1;
    }

    /**
     * Moves the top card of from to to. The card leaves from at once but reaches to only when its
     * flight lands, and an empty from pile is ignored.
     */
    private static void moveToPile(int from, int to, boolean hidden, int flags) {
        int movedCard;
        if ((movedCard = piles[from].removeTopCard()) >= 0) {
            int queueFlags = 8;
            // Flag 0x100 must not reach the history, whose packed entry has only 8 flag bits; it
            // becomes queue flag 0x10 so the flight waits for script opcode 19.
            if ((flags & 0x100) != 0) {
                flags &= ~0x100;
                queueFlags = 24;
            }
            if (hidden) {
                queueFlags |= 2;
            }
            recordMove(from, to, 1, flags);
            queueCardMove(movedCard, from, to, queueFlags);
            // Any move after the deal puts the game back into settling so update re-checks auto
            // moves and the win.
            if (phase != 0) {
                phase = 1;
            }
        }
    }

    /**
     * Moves count cards from from to to as one flight; single cards go through moveToPile so they
     * keep its hidden and flag handling.
     */
    private static void moveStack(int from, int to, int count, int flags) {
        if (count == 1) {
            moveToPile(from, to, false, flags);
            return;
        }
        recordMove(from, to, count, flags);
        int cardCode = piles[from].removeCards(count);
        int queueFlags = 12;
        if (to == stockIndex) {
            queueFlags = 14;
        }
        // The stack travels as one flight: low 16 bits hold the first card index and the bits
        // above hold the count, for example index 5 with 3 cards is 5 + (3 << 16). Flights to the
        // stock (flag 2) land face down.
        queueCardMove(cardCode + (count << 16), from, to, queueFlags);
        phase = 1;
    }

    /**
     * Deals the same game again: piles are emptied, score and timer reset, and the undo counter
     * rises so a restarted game loses perfectBonus.
     */
    public final void restart() {
        for (int index = 0; index < pileCount; index++) {
            piles[index].reset();
        }
        score = 0;
        elapsedSeconds = 0;
        subSecondTicks = 0;
        timerRunning = false;
        moveCounter++;
        // the deck back in order: buildLevel deals it again as gameSeed (saved with the game) describes it
        initDeck(cardTotal, deckLayout);
        buildLevel();
        phase = 0;
    }

    /**
     * Undoes one counted move. Entries are popped from the end and reversed directly on the piles,
     * continuing through entries flagged 1 until the first entry without that flag, so a chained
     * deal or auto move goes back together with the move that caused it.
     */
    public final void undo() {
        if (moveHistory.size() == 0) {
            return;
        }
        moveCounter++;
        // Pending flights must land first so the piles hold every card the history describes.
        completeAnimations();
        int done = 0;
        while (done == 0) {
            int size;
            if ((size = moveHistory.size()) > 0) {
                int packed = moveHistory.get(size - 1);
                moveHistory.removeAt(size - 1);
                int flags;
                // Mode entries restore the autoPlay value that held before them; see setMode.
                if (((flags = packed & 0xff) & 8) != 0) {
                    setMode(packed >> 8);
                } else {
                    int from = packed >> 24 & 0xff;
                    int to = packed >> 16 & 0xff;
                    int count;
                    // Reverse direction: cards come off to and go back onto from.
                    if ((count = packed >> 8 & 0xff) == 1) {
                        int card = piles[to].removeTopCard();
                        piles[from].addCard(card, false);
                    } else if (count > 1) {
                        int cards = piles[to].removeCards(count);
                        piles[from].addCards(cards, count, false);
                    }
                    // Flags 2 or 4 turn the from pile's cards face down again, undoing the flip or
                    // the stock deal.
                    if ((flags & 6) != 0) {
                        piles[from].setVisibleCount(0);
                    }
                    // Flag 0x40 restores the overlap limit so only the returned top card shows
                    // apart.
                    if ((flags & 0x40) != 0) {
                        piles[from].overlapLimit = piles[from].size - 1;
                    }
                    // The first counted entry ends the step and puts the cursor back on the pile
                    // the cards came from, except in game 8.
                    if ((flags & 1) == 0) {
                        movesMade--;
                        done = 1;
                        if (gameType != 8) {
                            setCurrentPile(from);
                        }
                        pointerMode = 1;
                    }
                }
            } else {
                done = 1;
            }
        }
        setSourcePile(-1);
        resetCards();
    }

    /**
     * Records an autoPlay change as mode << 8 with bit 8 set, so undo and replay can tell it from
     * a card move.
     */
    private static void pushMove(int move) {
        moveHistory.add(move << 8 | 8);
    }

    /**
     * Undo side of a mode entry: entry 2 was pushed when autoPlay turned off, so undoing it sets
     * autoPlay back on, and undoing entry 1 turns it off.
     */
    private static void setMode(int mode) {
        autoPlay = mode == 2;
    }

    /**
     * Replays one history entry directly on the piles, without flights or history writes; loadGame
     * uses it to rebuild a saved game.
     */
    private void applyMove(int move) {
        int flags;
        if (((flags = move & 0xff) & 8) != 0) {
            setAutoMode(move >> 8);
            return;
        }
        int from = move >> 24 & 0xff;
        int to = move >> 16 & 0xff;
        int count = move >> 8 & 0xff;
        // Flag 0x20 stops the waste overlap before cards arrive, as drawCards does live.
        if ((flags & 0x20) != 0) {
            piles[wasteIndex].overlapLimit = piles[wasteIndex].size;
        }
        if (count == 1) {
            int card = piles[from].removeTopCard();
            piles[to].addCard(card, false);
        } else if (count > 1) {
            int cards = piles[from].removeCards(count);
            piles[to].addCards(cards, count, false);
        }
        // Flag 0x40 turns the receiving pile face down, as a recycled stock is.
        if ((flags & 0x40) != 0) {
            piles[to].setVisibleCount(0);
        }
        // Flag 2 turns the from pile's top card face up, as the automatic flip did live.
        if ((flags & 2) != 0) {
            piles[from].setVisibleCount(1);
        }
    }

    /**
     * Replay side of a mode entry: entry 1 turns autoPlay on and entry 2 turns it off, matching
     * checkCompletion.
     */
    private static void setAutoMode(int mode) {
        autoPlay = mode == 1;
    }

    /**
     * Empties the history and the counted-move total.
     */
    private static void clearMoves() {
        moveHistory.clear();
        movesMade = 0;
    }

    /**
     * Appends a packed move unless flag 0x80 asks not to record it. Each field gets 8 bits, so
     * pile indices and counts must stay below 256: moving one card from pile 6 to pile 2 with no
     * flags packs to 0x06020100.
     */
    private static void recordMove(int from, int to, int count, int flags) {
        if ((flags & 0x80) != 0) {
            return;
        }
        // Flag 0x10 names the pile the cards were lifted from instead of the drag pile, so undo
        // returns them where the player took them.
        if ((flags & 0x10) != 0) {
            from = sourceIndex;
        }
        // source, target, card count and flags packed into one entry
        int packed = from << 24 | to << 16 | count << 8 | flags;
        // Only entries without flag 1 count as player moves.
        if ((flags & 1) == 0) {
            movesMade++;
        }
        moveHistory.add(packed);
    }

    /**
     * Per-frame step: loads a pending save, advances the clock, turns key state into direction
     * bits with auto-repeat, runs the help panel or the phase machine, moves flights and sets the
     * soft key labels.
     */
    public final void update(int delta) {
        if (savedData != null) {
            loadGame();
            savedData = null;
        }
        if (timerRunning) {
            // A negative delta takes whole seconds off the clock and adds nothing to the
            // sub-second count.
            if (delta < 0) {
                elapsedSeconds += delta / 1000;
                delta = 0;
            }
            subSecondTicks += delta;
            while (subSecondTicks >= 1000) {
                elapsedSeconds++;
                subSecondTicks -= 1000;
                // Demo builds end the game after 120 seconds of play.
                if (AppInfo.demoEnabled && elapsedSeconds >= 120) {
                    GameScreen.setState(4);
                    return;
                }
            }
        }
        frameTicks += GameScreen.speedDivisor;
        if (frameTicks >= 8) {
            frameTicks = 0;
            frameCounter++;
        }
        // keys gets 8, 4, 1 and 2 for down, up, left and right. A fresh press fires at once and
        // waits 5 frames, and a held key then fires every 3 frames; with one shared counter,
        // holding two directions makes them share that delay.
        int keys = 0;
        if ((GameScreen.keysPressed & 0x100008) != 0) {
            keys = 8;
            keyRepeatDelay = 5;
        } else if ((GameScreen.keysSnapshot & 0x100008) != 0 && --keyRepeatDelay <= 0) {
            keys = 8;
            keyRepeatDelay = 3;
        }
        if ((GameScreen.keysPressed & 0x4004) != 0) {
            keys |= 4;
            keyRepeatDelay = 5;
        } else if ((GameScreen.keysSnapshot & 0x4004) != 0 && --keyRepeatDelay <= 0) {
            keys |= 4;
            keyRepeatDelay = 3;
        }
        if ((GameScreen.keysPressed & 0x10001) != 0) {
            keys |= 1;
            keyRepeatDelay = 5;
        } else if ((GameScreen.keysSnapshot & 0x10001) != 0 && --keyRepeatDelay <= 0) {
            keys |= 1;
            keyRepeatDelay = 3;
        }
        if ((GameScreen.keysPressed & 0x40002) != 0) {
            keys |= 2;
            keyRepeatDelay = 5;
        } else if ((GameScreen.keysSnapshot & 0x40002) != 0 && --keyRepeatDelay <= 0) {
            keys |= 2;
            keyRepeatDelay = 3;
        }
        if ((GameScreen.keysPressed & 0x400) != 0) {
            GameScreen.setState(7);
            return;
        }
        // While the panel is open, keys page and scroll it and the game phase does not run; help
        // waiting to be shown opens once the game is out of phases 0 and 1.
        if (helpPhase != 0) {
            handleKeys(keys);
        } else if (helpActive != 0 && phase != 0 && phase != 1) {
            timerRunning = false;
            showHelpPage(0);
        }
        if (helpPhase == 0) {
            switch (phase) {
                case 0:
                case 1:
                    // Nothing is decided while cards are still moving; during the deal the select
                    // mask skips straight to the end of all flights.
                    if (flightQueue.size() > 0) {
                        if (phase == 0 && (GameScreen.keysPressed & 0x20210) != 0) {
                            completeAnimations();
                        }
                        break;
                    }
                    if (animScript != null) {
                        break;
                    }
                    // The clock starts and the history clears only once the opening deal has
                    // landed.
                    if (phase == 0) {
                        timerRunning = true;
                        clearMoves();
                    }
                    if (helpActive != 0) {
                        timerRunning = false;
                        showHelpPage(0);
                        break;
                    }
                    // With everything settled, movable counts are refreshed, a hidden top card is
                    // flipped if one exists, and otherwise checkWinState picks the next phase and
                    // the score is refreshed.
                    resetCards();
                    if (!findAutoMove()) {
                        phase = checkWinState();
                        computeScore();
                    }
                    break;
                case 2:
                    if (animScript == null) {
                        resetCards();
                        if (!findAutoMove()) {
                            phase = checkWinState();
                            computeScore();
                        }
                    }
                    break;
                case 3:
                    {
                        // Phase 3: a select press tries the game-specific action first, then deals
                        // from the stock or lifts the movable cards; direction keys may first
                        // change how many cards are movable on the selected pile and otherwise
                        // move the cursor.
                        int pressedPile = -1;
                        if (dragDelay == 0) {
                            if ((GameScreen.keysPressed & 0x20210) != 0) {
                                pressedPile = selectedIndex;
                                dragState = 1;
                                slideActive = true;
                            } else if ((keys & 0x15400f) != 0) {
                                boolean handled = false;
                                if (selectedIndex >= 0) {
                                    handled = piles[selectedIndex].adjustMovable(keys);
                                }
                                if (!handled) {
                                    navigateCursor(keys);
                                }
                            }
                        }
                        // tryMoveCard returns true when it consumed the press, so nothing is
                        // lifted then.
                        if (pressedPile >= 0 && !tryMoveCard(pressedPile)) {
                            if (pressedPile == stockIndex) {
                                dealFromStock();
                                phase = 1;
                            }
                            // moveCount cards are lifted through scriptSelect and the press time
                            // is kept for quick-press checks.
                            if (piles[pressedPile].movableCount > 0) {
                                startScript(scriptSelect, pressedPile, piles[pressedPile].moveCount, 0);
                                phase = 4;
                                moveStartTime = GameUtil.now();
                            }
                        }
                        break;
                    }
                case 4:
                    {
                        // Phase 4: cards are held in the drag pile, which eases toward the pointer
                        // target each frame.
                        int pressedPile = -1;
                        if ((GameScreen.keysPressed & 0x20210) != 0) {
                            pressedPile = selectedIndex;
                            slideActive = true;
                        } else if ((keys & 0x15400f) != 0) {
                            navigateCursor(keys);
                        }
                        if (dragState != 3 && selectedIndex >= 0) {
                            int pointX = piles[dragIndex].originX;
                            int pointY = piles[dragIndex].originY;
                            int targetX = displayX;
                            int targetY = displayY;
                            // pointerMode 1 aims at lastX/lastY of the selected pile, mode 2 at
                            // its drawX and half a card below its drawY.
                            if (pointerMode == 1) {
                                targetX = piles[selectedIndex].lastX;
                                targetY = piles[selectedIndex].lastY;
                            } else if (pointerMode == 2) {
                                targetX = piles[selectedIndex].drawX;
                                targetY = piles[selectedIndex].drawY + (cardHeight >> 1);
                            }
                            if (pointX != targetX) {
                                pointX += easeStep(targetX - pointX);
                            }
                            if (pointY != targetY) {
                                pointY += easeStep(targetY - pointY);
                            }
                            piles[dragIndex].originX = pointX;
                            piles[dragIndex].originY = pointY;
                        }
                        // A press first gives game-specific follow-ups a chance; tryFollowUp
                        // returning true means it handled the press.
                        if (pressedPile >= 0 && !tryFollowUp(pressedPile)) {
                            // Pressing the source again puts the cards back, unrecorded; a second
                            // press within 500 ms of the lift also sends the top card to the first
                            // foundation that accepts it.
                            if (pressedPile == sourceIndex) {
                                if (!piles[dragIndex].isEmpty()) {
                                    int topCount = piles[dragIndex].size;
                                    int cardCode = piles[dragIndex].removeCards(topCount);
                                    piles[sourceIndex].addCards(cardCode, topCount, false);
                                    startScript(scriptRefuse, -1, 0, 0);
                                    phase = 1;
                                }
                                int matchPile;
                                if (GameUtil.now() - moveStartTime <= 500L && (matchPile = findMatchingPile(sourceIndex)) >= 0) {
                                    moveToPile(sourceIndex, matchPile, false, 0);
                                    startScript(scriptFoundation, sourceIndex, 0, 0);
                                    phase = 1;
                                }
                                setSourcePile(-1);
                                break;
                            }
                            CardPile dragPile = piles[dragIndex];
                            CardPile targetPile = piles[pressedPile];
                            int headCard = dragPile.headCard;
                            int count;
                            // If the target accepts the held head card and count, scriptPlace
                            // drops them there and records the move from the source pile.
                            if ((count = dragPile.size) > 0 && targetPile.canAccept(headCard, count)) {
                                startScript(scriptPlace, pressedPile, count, 0);
                                phase = 1;
                            }
                            // Otherwise the cards go back to the source with flag 0x80, so nothing
                            // is recorded.
                            if (phase != 1) {
                                startScript(scriptPlace, sourceIndex, count, 128);
                                phase = 1;
                            }
                        }
                        break;
                    }
                // After the game ends, the select mask leaves for screen state 4.
                case 8:
                    if ((GameScreen.keysPressed & 0x20210) != 0) {
                        GameScreen.setState(4);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        updateFlights();
        // Soft key labels follow the help panel first and the phase otherwise.
        int leftLabel = 0;
        int rightLabel = 8;
        if (helpPhase != 0) {
            rightLabel = 0;
            if (helpPhase == 2) {
                leftLabel = 4;
            }
        } else {
            switch (phase) {
                case 0:
                    leftLabel = 10;
                    break;
                case 3:
                    leftLabel = 1;
                    break;
                case 4:
                    leftLabel = 9;
                    break;
                case 8:
                    leftLabel = 4;
                    rightLabel = 0;
                    break;
                default:
                    break;
            }
        }
        GameScreen.setSoftKeyLabels(leftLabel, rightLabel);
        // The table pans only while the clock runs, so it holds still under the help panel and
        // after the game.
        if (timerRunning) {
            animateSlide();
        }
    }

    /**
     * Pans the table opposite to the pointer so the side being worked on comes into view. With
     * centerX 120, displayX 200 and shakeLimit 20: dx = 80, range = 80, target = 80 * 20 / 80 =
     * 20, and slideTarget becomes -20 << 8, a 20-pixel shift left.
     */
    private static void animateSlide() {
        if (shakeLimit == 0) {
            return;
        }
        if (slideActive) {
            int dx = displayX - GameScreen.centerX;
            int range = GameScreen.centerX * 2 / 3;
            int target;
            if ((target = dx * shakeLimit / range) > shakeLimit) {
                target = shakeLimit;
            }
            if (target < -shakeLimit) {
                target = -shakeLimit;
            }
            slideTarget = -target << 8;
            int delta;
            int half;
            if ((half = (delta = slideTarget - slideX) / 2) < 0) {
                half = -half;
            }
            // Speed doubles each frame, is capped at half the remaining distance and floors at 256
            // (one pixel), so the pan eases in, stays smooth and always arrives.
            slideSpeed *= 2;
            if (slideSpeed > half) {
                slideSpeed = half;
            }
            if (slideSpeed < 256) {
                slideSpeed = 256;
            }
            if (slideX < slideTarget) {
                slideX += slideSpeed;
                if (slideX > slideTarget) {
                    slideX = slideTarget;
                    slideSpeed = 0;
                }
            }
            if (slideX > slideTarget) {
                slideX -= slideSpeed;
                if (slideX < slideTarget) {
                    slideX = slideTarget;
                    slideSpeed = 0;
                }
            }
            slideOffset = slideX >> 8;
        }
    }

    /**
     * Ends a won game and totals the bonuses. With score 520, 250 seconds and no undo or restart,
     * totalScore = 520 + 1000 + 1000 + (1000 - 250) = 3270.
     */
    private void finishGame() {
        computeScore();
        winText = SpriteLoader.layers[0].encodeText(GameUtil.getWord(80));
        phase = 8;
        resultKind = 2;
        timeBonus = 1000;
        if (moveCounter == 0) {
            perfectBonus = 1000;
        } else {
            perfectBonus = 0;
        }
        speedBonus = 1000 - elapsedSeconds;
        if (speedBonus < 0) {
            speedBonus = 0;
        }
        totalScore = score + perfectBonus + timeBonus + speedBonus;
        // Statistics go both to the game's own slot and to slot 0, which gathers all games.
        recordStats(gameType, true);
        recordStats(0, true);
        finishRound();
    }

    /**
     * Ends the game as conceded: no bonuses, and the stats record a loss.
     */
    public final void concedeGame() {
        phase = 8;
        resultKind = 1;
        timeBonus = 0;
        speedBonus = 0;
        perfectBonus = 0;
        totalScore = score;
        recordStats(gameType, false);
        recordStats(0, false);
        finishRound();
    }

    /**
     * Stores the game in the save slot of the current mode (3, 4 or 5) and marks it in savedGames.
     * Held cards go back to their source and all animations finish first, so the history is
     * complete.
     */
    public final void saveGame() {
        if (!piles[dragIndex].isEmpty()) {
            moveStack(dragIndex, sourceIndex, piles[dragIndex].size, 128);
        }
        completeAnimations();
        resultKind = 3;
        int slot = 3;
        int flag = 1;
        if (GameScreen.mode == 2) {
            slot = 4;
            flag = 2;
        } else if (GameScreen.mode == 3) {
            slot = 5;
            flag = 4;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Record layout: game type byte, seed, elapsed seconds, tally, entry count, then each
        // packed entry; readSavedSeed and loadGame read it in this order.
        try {
            data.writeByte(gameType);
            data.writeInt(gameSeed);
            data.writeInt(elapsedSeconds);
            data.writeInt(tally);
            int size = moveHistory.size();
            data.writeInt(size);
            for (int index = 0; index < size; index++) {
                data.writeInt(moveHistory.get(index));
            }
            GameUtil.saveData(slot, bytes.toByteArray());
            // The saved flag is set only after saveData returns; any exception silently drops the
            // save.
            CalendarScreen.savedGames |= flag;
            data.close();
            return;
        } catch (Throwable error) {
            return;
        }
    }

    /**
     * Reads only the seed that follows the type byte; an unreadable record gives seed 0.
     */
    private static int readSavedSeed() {
        int seed = 0;
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(savedData);
            DataInputStream data;
            (data = new DataInputStream(bytes)).readByte();
            seed = data.readInt();
            data.close();
        } catch (Throwable error) {}
        return seed;
    }

    /**
     * Replays a saved game on top of the deal startGame already made from the saved seed, then
     * restores the clock and picks the phase.
     */
    private void loadGame() {
        // The deal flights must land before replay, since applyMove moves cards directly between
        // piles.
        completeAnimations();
        clearMoves();
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(savedData);
            DataInputStream data;
            (data = new DataInputStream(bytes)).readByte();
            data.readInt();
            int savedElapsed = data.readInt();
            data.readInt();
            int moves = data.readInt();
            moveHistory.clear();
            for (int index = 0; index < moves; index++) {
                int move = data.readInt();
                moveHistory.add(move);
                applyMove(move);
                // Only entries that are neither mode entries (bit 8) nor chained (bit 1) count as
                // player moves, as in recordMove.
                if ((move & 9) == 0) {
                    movesMade++;
                }
            }
            completeAnimations();
            elapsedSeconds = savedElapsed;
            subSecondTicks = 0;
            helpActive = 0;
            phase = checkWinState();
            computeScore();
            timerRunning = true;
            data.close();
            return;
        } catch (Throwable error) {
            return;
        }
    }

    /**
     * Stops the clock, clears the save flag of the current mode and updates that mode's totals
     * before saving settings.
     */
    private static void finishRound() {
        timerRunning = false;
        if (GameScreen.mode == 3) {
            CalendarScreen.savedGames &= ~4;
            // In mode 3 a win adds its seconds and any other result adds 600 to the total, which
            // is capped at 360, so any loss fills the cap.
            int timeScore = elapsedSeconds;
            if (resultKind != 2) {
                timeScore = 600;
            }
            CalendarScreen.totalPoints += timeScore;
            if (CalendarScreen.totalPoints > 360) {
                CalendarScreen.totalPoints = 360;
            }
        } else if (GameScreen.mode == 2) {
            CalendarScreen.savedGames &= ~2;
            // In mode 2 a day score that setDayScore accepts advances themeIndex, which stops at
            // 29.
            if (CalendarScreen.setDayScore(totalScore) && CalendarScreen.themeIndex != 29) {
                CalendarScreen.themeIndex++;
            }
        } else if (GameScreen.mode == 1) {
            CalendarScreen.savedGames &= ~1;
        }
        GameScreen.saveGrid();
        CalendarScreen.saveSettings();
        GameScreen.vibrate(300);
    }

    /**
     * Updates one stats row: [0] games, [1] wins, [2] last win seconds, [3] summed win seconds,
     * [4] last win moves, [5] summed win moves, [6] best score, [7] summed score.
     */
    private static void recordStats(int slot, boolean won) {
        int[] stats = GameScreen.stats[slot];
        stats[0]++;
        if (won) {
            stats[1]++;
            stats[3] += elapsedSeconds;
            stats[2] = elapsedSeconds;
            stats[5] += movesMade;
            stats[4] = movesMade;
        }
        stats[7] += score;
        if (score > stats[6]) {
            stats[6] = score;
        }
    }

    /**
     * Returns the next phase: 8 after finishGame, 1 when an automatic run or pair move was just
     * started so settling runs again, otherwise 3.
     */
    private int checkWinState() {
        switch (gameType) {
            case 3:
                return moveCompletedSpiderRun();
            case 4:
                return checkTableauEmpty();
            case 5:
                return checkSumPairs();
            case 7:
                return checkPeaksEmpty();
            case 8:
                return checkCompletion();
            case 11:
                return moveCompletedRun();
            default:
                {
                    // The default win test needs all cards on the first four foundations.
                    int total = 0;
                    for (int index = 0; index < 4; index++) {
                        total += piles[foundationStart + index].size;
                    }
                    if (total == cardTotal) {
                        finishGame();
                        return 8;
                    }
                    return 3;
                }
        }
    }

    /**
     * Looks for a pile with rules bit 0x1000000 that has hidden cards but none face up and starts
     * scriptAutoMove to flip one card there, with flags 3 so the flip is not counted and undo
     * flips it back.
     */
    private static boolean findAutoMove() {
        for (int index = 0; index < pileCount; index++) {
            if ((piles[index].rules & 0x1000000) != 0 && piles[index].visibleCount == 0 && piles[index].hiddenCount > 0) {
                setCurrentPile(index);
                setSourcePile(index);
                displayX = piles[index].drawX;
                displayY = piles[index].drawY;
                flipMode = 0;
                startScript(scriptAutoMove, index, 1, 3);
                phase = 2;
                return true;
            }
        }
        return false;
    }

    /**
     * Game-specific action for a phase 3 press; true means the press was consumed.
     */
    private boolean tryMoveCard(int index) {
        switch (gameType) {
            case 4:
                return tryGolfMove(index);
            case 5:
                return tryPyramidMove(index);
            case 7:
                return tryTriPeaksMove(index);
            case 8:
                return tryCourtGridMove(index);
            default:
                return false;
        }
    }

    /**
     * Game-specific action for a press while holding cards; true means the press was consumed.
     */
    private boolean tryFollowUp(int index) {
        switch (gameType) {
            case 5:
                return tryPyramidFollowUp(index);
            case 8:
                return tryCourtGridFollowUp(index);
            default:
                return false;
        }
    }

    /**
     * Returns the first foundation other than the pile itself that accepts that pile's tail card,
     * or -1 when nothing faces up or none accepts.
     */
    private static int findMatchingPile(int index) {
        if (piles[index].visibleCount > 0) {
            int tail = piles[index].tailCard;
            for (int offset = 0; offset < foundationCount; offset++) {
                if (index != foundationStart + offset && piles[foundationStart + offset].canAccept(tail, 1)) {
                    return foundationStart + offset;
                }
            }
        }
        return -1;
    }

    /**
     * In the pyramid and peaks games, spacing holds the index of the first of two covering tableau
     * piles; the card is locked while either is non-empty. Bottom-row piles hold -1 and are never
     * locked.
     */
    private boolean isLockedCard(CardPile pile) {
        if (gameType == 5 || gameType == 7) {
            int index;
            if ((index = pile.spacing) < 0) {
                return false;
            }
            if (!piles[tableauStart + index].isEmpty()) {
                return true;
            }
            if (!piles[tableauStart + index + 1].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks every pile to refresh its movable count, which phase 3 and the run checks read.
     */
    private static void resetCards() {
        for (int index = 0; index < pileCount; index++) {
            piles[index].updateMovable();
        }
    }

    /**
     * Links count pairs of piles for cursor moves; index first + i pairs with second + i, so the
     * two groups must be consecutive runs of indices, and a later call overwrites an earlier link
     * on the same side.
     */
    private static void linkPiles(int first, int second, int count, boolean vertical) {
        for (int index = 0; index < count; index++) {
            if (vertical) {
                piles[first + index].downPile = second + index;
                piles[second + index].upPile = first + index;
            } else {
                piles[first + index].rightPile = second + index;
                piles[second + index].leftPile = first + index;
            }
        }
    }

    private static void setNavTargets(int up, int down, int left, int right) {
        navUp = up;
        navDown = down;
        navLeft = left;
        navRight = right;
    }

    /**
     * Moves the cursor and its highlight bit; a valid pile also becomes defaultIndex and has its
     * movable count reset. Any call re-randomises autoMoveTimer.
     */
    private static void setCurrentPile(int pile) {
        if (selectedIndex >= 0) {
            piles[selectedIndex].displayFlags &= ~1;
        }
        selectedIndex = pile;
        if (selectedIndex >= 0) {
            defaultIndex = selectedIndex;
            piles[selectedIndex].displayFlags |= 1;
            piles[selectedIndex].resetMovable();
        }
        randomizeDelay();
    }

    /**
     * Moves the source highlight (bit 2 of displayFlags) to the given pile, or clears it with -1.
     */
    private static void setSourcePile(int pile) {
        if (sourceIndex >= 0) {
            piles[sourceIndex].displayFlags &= ~2;
        }
        sourceIndex = pile;
        if (sourceIndex >= 0) {
            piles[sourceIndex].displayFlags |= 2;
        }
    }

    /**
     * Moves the cursor for the current game. Games without their own handler follow the pile
     * links, or the nav targets when nothing is selected.
     */
    private void navigateCursor(int keys) {
        int previous = selectedIndex;
        switch (gameType) {
            case 3:
                navigateBySide(keys);
                break;
            case 4:
                navigateByRow(keys);
                break;
            case 5:
                moveSelection(keys);
                break;
            case 7:
                moveSelectionTriPeaks(keys);
                break;
            default:
                {
                    int target = -1;
                    // When several direction bits arrive together the later tests win, so down
                    // beats up, up beats right and right beats left.
                    if (selectedIndex < 0) {
                        if ((keys & 0x10001) != 0) {
                            target = navLeft;
                        }
                        if ((keys & 0x40002) != 0) {
                            target = navRight;
                        }
                        if ((keys & 0x4004) != 0) {
                            target = navUp;
                        }
                        if ((keys & 0x100008) != 0) {
                            target = navDown;
                        }
                    } else {
                        CardPile pile = piles[selectedIndex];
                        if ((keys & 0x10001) != 0) {
                            target = pile.leftPile;
                        }
                        if ((keys & 0x40002) != 0) {
                            target = pile.rightPile;
                        }
                        if ((keys & 0x4004) != 0) {
                            target = pile.upPile;
                        }
                        if ((keys & 0x100008) != 0) {
                            target = pile.downPile;
                        }
                    }
                    if (target >= 0) {
                        setCurrentPile(target);
                    }
                    break;
                }
        }
        // A real change of pile restarts the table pan toward it.
        if (selectedIndex != previous && selectedIndex >= 0) {
            slideActive = true;
        }
    }

    /**
     * Returns how many cards can move as one stack: one, plus one per empty cell, doubled for each
     * empty tableau pile other than exclude. Two empty cells and one empty column give (1 + 2) * 2
     * = 6.
     */
    public static int countFreePiles(int exclude, boolean includeTableau) {
        int count = 1;
        for (int index = 0; index < cellCount; index++) {
            if (piles[index + cellStart].isEmpty()) {
                count++;
            }
        }
        if (includeTableau) {
            for (int index = 0; index < tableauCount; index++) {
                if (index + tableauStart != exclude && piles[index + tableauStart].isEmpty()) {
                    count <<= 1;
                }
            }
        }
        return count;
    }

    /**
     * Sets the score weights; each build method calls it first.
     */
    private static void setBounds(int base, int step, int stacked) {
        baseOffset = base;
        stepOffset = step;
        stackedOffset = stacked;
    }

    /**
     * Score for most games: each non-empty foundation gives base + step * (cards - 1), plus
     * stackedOffset per tableau run, all doubled. A three-card foundation with weights 10 and 20
     * gives 10 + 40 = 50, so 100 points.
     */
    private void computeScore() {
        switch (gameType) {
            case 7:
                computeTriPeaksScore();
                return;
            case 8:
                computeCourtGridScore();
                return;
            default:
                {
                    int total = 0;
                    for (int index = 0; index < foundationCount; index++) {
                        int cardsCount;
                        if ((cardsCount = piles[foundationStart + index].size) > 0) {
                            total = total + baseOffset + stepOffset * (cardsCount - 1);
                        }
                    }
                    if (stackedOffset > 0) {
                        for (int index = 0; index < tableauCount; index++) {
                            total += piles[tableauStart + index].countRuns() * stackedOffset;
                        }
                    }
                    score = total * 2;
                    return;
                }
        }
    }

    /**
     * Prepares the rules panel for pages; in mode 0 it is never shown. The panel opens later, from
     * update, once play can begin.
     */
    private static void startHelp(int[] pages) {
        if (GameScreen.mode == 0) {
            return;
        }
        helpActive = 1;
        helpPages = pages;
        SpriteSheet sheet;
        panelTileWidth = (sheet = SpriteLoader.gfxObjects[11]).getWidth();
        panelTileHeight = sheet.getHeight();
        if (helpText == null) {
            helpText = new TextBuffer();
        }
        helpPhase = 0;
    }

    /**
     * Keys while the panel is open: select slides it out and starts the clock, left and right turn
     * pages, up and down scroll.
     */
    private void handleKeys(int keys) {
        CalendarScreen.tickTimers();
        if ((GameScreen.keysPressed & 0x20210) != 0) {
            endHelp(false);
            helpActive = 0;
            timerRunning = true;
        }
        if ((keys & 1) != 0) {
            showHelpPage(-1);
        }
        if ((keys & 2) != 0) {
            showHelpPage(1);
        }
        if ((keys & 4) != 0) {
            scrollHelp(-1);
        }
        if ((keys & 8) != 0) {
            scrollHelp(1);
        }
    }

    /**
     * Shows page 0 (delta 0) or the next or previous page, skipping pages whose word id is 0, and
     * rewraps its text. A closed or closing panel starts sliding in from the right edge.
     */
    private static void showHelpPage(int delta) {
        if (delta == 0) {
            helpPage = 0;
        } else if (delta > 0 && helpPage < helpPages.length - 1) {
            do {
                helpPage++;
            } while (helpPages[helpPage] == 0);
            CalendarScreen.onKeyPressed(4, 0);
        } else if (delta < 0 && helpPage > 0) {
            do {
                helpPage--;
            } while (helpPages[helpPage] == 0);
            CalendarScreen.onKeyPressed(3, 0);
        }
        String text = GameUtil.getWord(helpPages[helpPage]);
        helpText.clear();
        int wrapWidth = panelTileWidth * 8;
        helpTitle = SpriteLoader.layers[0].encodeText(GameUtil.getWord(187 + helpPage));
        GameFlow.wrapText(text, wrapWidth, helpText, 3);
        scrollValue = 0;
        // Lines that fit under the title in a six-tile panel: with 20-pixel tiles, a 12-pixel
        // title font and a 10-pixel small font, (120 - 13) / 10 = 10 lines.
        linesPerPage = (panelTileHeight * 6 - (GameFlow.fontHeight + 1)) / GameFlow.smallFontHeight;
        if (helpPhase == 0 || helpPhase == 3) {
            helpSlide = GameScreen.width;
            helpPhase = 1;
        }
    }

    /**
     * Clamps the first shown line to 0 .. lines - linesPerPage; when the text is shorter than a
     * page the upper bound is negative and the lower clamp gives 0.
     */
    private static void scrollHelp(int delta) {
        scrollValue += delta;
        int maxScroll = helpText.size() - linesPerPage;
        if (scrollValue > maxScroll) {
            scrollValue = maxScroll;
        }
        if (scrollValue < 0) {
            scrollValue = 0;
        }
    }

    /**
     * With closing set the panel shuts at once; otherwise a visible panel starts sliding out from
     * offset 1.
     */
    private void endHelp(boolean closing) {
        if (closing) {
            closeHelp();
            return;
        }
        if (helpPhase == 2 || helpPhase == 1) {
            helpPhase = 3;
            helpSlide = 1;
        }
    }

    private static void closeHelp() {
        helpPhase = 0;
        helpTitle = null;
        helpText.clear();
    }

    /**
     * Draws the panel and advances its slide: sliding in halves the offset each frame until 0
     * (shown), sliding out doubles it until it passes the screen width and the panel closes.
     */
    private void paintHelp(Graphics graphics) {
        if (helpPhase == 0) {
            return;
        }
        if (helpPhase == 1) {
            helpSlide /= 2;
            if (helpSlide == 0) {
                helpPhase = 2;
            }
        } else if (helpPhase == 3) {
            helpSlide *= 2;
            if (helpSlide >= GameScreen.width) {
                closeHelp();
                return;
            }
        }
        int left = -helpSlide;
        int panelHeight = panelTileHeight * 6;
        int panelTop;
        int rowY = panelTop = GameScreen.height - panelHeight - CalendarScreen.bottomBarHeight;
        paintHelpRow(graphics, left, rowY, 0);
        int nextRow = rowY + panelTileHeight;
        for (int row = 0; row < 4; row++) {
            paintHelpRow(graphics, left, nextRow, 2);
            nextRow += panelTileHeight;
        }
        paintHelpRow(graphics, left, nextRow, 4);
        int titleY = panelTop + (panelTileHeight >> 2);
        int centerPoint;
        int titleX = (centerPoint = panelTileWidth * 8 / 2) - helpSlide;
        SpriteLoader.layers[0].drawWithOffsets(graphics, helpTitle, titleX, titleY, 1, null, 0, 0);
        int arrowSpan = centerPoint * 3 / 4;
        int arrowOffset = GameFlow.fontHeight / 2;
        prevArrowX = titleX - arrowSpan;
        nextArrowX = titleX + arrowSpan;
        arrowY = titleY + arrowOffset;
        SpriteSheet arrow = SpriteLoader.gfxObjects[14];
        int leftFrame = 3;
        int rightFrame = 1;
        if (CalendarScreen.arrowDownTimer == 0) {
            rightFrame = 5;
        }
        if (CalendarScreen.arrowUpTimer == 0) {
            leftFrame = 7;
        }
        if (helpPage < helpPages.length - 1 || CalendarScreen.arrowDownTimer > 0) {
            arrow.drawFrame(graphics, nextArrowX, arrowY, rightFrame, 0);
        }
        if (helpPage > 0 || CalendarScreen.arrowUpTimer > 0) {
            arrow.drawFrame(graphics, prevArrowX, arrowY, leftFrame, 0);
        }
        int textX = left + (panelTileWidth >> 2);
        int count = helpText.size();
        int lineY;
        int textTop = lineY = titleY + (GameFlow.fontHeight + 1);
        int line = scrollValue;
        for (int row = 0; line < count && row < linesPerPage; row++, line++) {
            byte[] lineBytes = helpText.get(line);
            SpriteLoader.layers[3].drawWithOffsets(graphics, lineBytes, textX, lineY, 0, null, 0, 0);
            lineY += GameFlow.smallFontHeight;
        }
        // A scrollbar appears only when the text is longer than a page. With 20 lines, 10 per page
        // and a 10-pixel font: track 100, thumb 100 * 10 / 20 = 50, and at scroll 5 the thumb
        // starts 5 * 100 / 20 = 25 below the text top.
        if (count > linesPerPage) {
            trackHeight = GameFlow.smallFontHeight * linesPerPage;
            thumbLength = trackHeight * linesPerPage / count;
            thumbY = textTop + scrollValue * trackHeight / count;
            barX = panelTileWidth * 9 - helpSlide;
            SpriteSheet bar = SpriteLoader.gfxObjects[13];
            short barStep = SpriteLoader.barMetrics[0];
            int bottom = textTop + trackHeight - barStep;
            bar.drawFrame(graphics, barX, textTop, 0, 0);
            for (int y = textTop + barStep; y < bottom; y += barStep / 2) {
                bar.drawFrame(graphics, barX, y, 2, 0);
            }
            bar.drawFrame(graphics, barX, bottom, 4, 0);
            int thumbBottom = thumbY + thumbLength - barStep;
            bar.drawFrame(graphics, barX, thumbY, 1, 0);
            for (int y = thumbY + barStep; y < thumbBottom; y += barStep / 2) {
                bar.drawFrame(graphics, barX, y, 3, 0);
            }
            bar.drawFrame(graphics, barX, thumbBottom, 5, 0);
        }
    }

    /**
     * One panel row: 8 tiles with frame, then an end tile with frame + 1.
     */
    private static void paintHelpRow(Graphics graphics, int startX, int rowY, int frame) {
        int x = startX;
        for (int index = 0; index < 8; index++) {
            SpriteLoader.gfxObjects[11].drawFrame(graphics, x, rowY, frame, 0);
            x += panelTileWidth;
        }
        SpriteLoader.gfxObjects[11].drawFrame(graphics, x, rowY, frame + 1, 0);
    }

    /**
     * Queues a flight: [0] card index (or packed stack), [1] flags (1 done, 2 face down, 4 stack,
     * 8 waits its turn to start, 0x10 waits for fastAnim), [2]-[4] source and start, [5]-[7]
     * target and landing point, [8] elapsed, [9] length, [10]-[11] current position.
     */
    private static void queueCardMove(int card, int from, int to, int flags) {
        int[] flight;
        (flight = new int[12])[0] = card;
        flight[1] = flags;
        flight[2] = from;
        flight[3] = piles[from].drawX;
        flight[4] = piles[from].drawY;
        flight[5] = to;
        flight[6] = piles[to].drawX;
        flight[7] = piles[to].nextCursorY((flags & 2) != 0);
        flight[10] = flight[3];
        flight[11] = flight[4];
        int dx;
        if ((dx = flight[6] - flight[3]) < 0) {
            dx = -dx;
        }
        int dy;
        if ((dy = flight[7] - flight[4]) < 0) {
            dy = -dy;
        }
        // Distance is approximated as the longer axis plus half the shorter one.
        int dist;
        if (dx > dy) {
            dist = dx + dy / 2;
        } else {
            dist = dy + dx / 2;
        }
        // Length grows with distance relative to screen width: on a 240-wide screen, dx 120 and dy
        // 40 give 140, then 2240 / 240 = 9, plus 2 = 11 units.
        int duration = (dist << 4) / GameScreen.width;
        flight[8] = 0;
        flight[9] = duration + 2;
        flightQueue.add(flight);
    }

    /**
     * Runs one script step, then advances every unfinished flight. Only one flight flagged 8 may
     * start per frame, which staggers deals card by card, and flights flagged 0x10 stay frozen
     * until fastAnim is set.
     */
    private void updateFlights() {
        int delayBudget = 1;
        runScript();
        for (int index = 0; index < flightQueue.size(); index++) {
            int[] flight;
            if (((flight = flightQueue.get(index))[1] & 1) == 0) {
                if ((flight[1] & 0x10) != 0) {
                    if (!fastAnim) {
                        continue;
                    }
                    flight[1] &= ~0x10;
                }
                if ((flight[1] & 8) != 0) {
                    if (delayBudget > 0) {
                        delayBudget--;
                        flight[1] &= ~8;
                        flight[8] = 1;
                    }
                } else {
                    flight[8] += GameScreen.speedDivisor;
                }
                // A flight that reaches its length adds its cards to the target and is marked
                // done; otherwise its position is interpolated between start and landing point.
                if (flight[8] >= flight[9]) {
                    finishFlight(flight);
                    flight[1] |= 1;
                } else {
                    flight[10] = ParticleEffects.interpolate(flight[3], flight[6], flight[8], flight[9], 4);
                    flight[11] = ParticleEffects.interpolate(flight[4], flight[7], flight[8], flight[9], 4);
                }
            }
        }
        // Finished flights are removed only from the front, so a short flight behind a long one
        // stays queued until the long one lands.
        while (flightQueue.size() > 0 && (flightQueue.get(0)[1] & 1) != 0) {
            flightQueue.removeAt(0);
        }
    }

    /**
     * Adds a flight's cards to its target unless it has landed already: a single card, or a stack
     * split into first index and count.
     */
    private static void finishFlight(int[] flight) {
        if ((flight[1] & 1) != 0) {
            return;
        }
        int target = flight[5];
        int value = flight[0];
        boolean hidden = (flight[1] & 2) != 0;
        if ((flight[1] & 4) == 0) {
            piles[target].addCard(value, hidden);
            return;
        }
        piles[target].addCards(value & 0xffff, value >> 16, hidden);
    }

    /**
     * Brings the table to rest: runs any script to its end, returns held cards to their source
     * unrecorded, lands every queued flight in order and resets the script state.
     */
    public final void completeAnimations() {
        finishScript();
        if (!piles[dragIndex].isEmpty()) {
            moveStack(dragIndex, sourceIndex, piles[dragIndex].size, 128);
            dragDelay = 0;
            dragState = 0;
        }
        while (flightQueue.size() > 0) {
            finishFlight(flightQueue.get(0));
            flightQueue.removeAt(0);
        }
        resetCards();
        resetScript();
    }

    /**
     * Draws cards in flight at their current positions; face-down flights draw code 0, the card
     * back, and stacks follow nextCard one stackSpacing lower each card.
     */
    private static void paintFlights(Graphics graphics) {
        for (int index = 0; index < flightQueue.size(); index++) {
            int[] flight;
            if (((flight = flightQueue.get(index))[1] & 1) == 0) {
                int x = flight[10];
                int y = flight[11];
                int packed = flight[0];
                if ((flight[1] & 4) == 0) {
                    int cardCode = 0;
                    if ((flight[1] & 2) == 0) {
                        cardCode = cardCodes[packed];
                    }
                    paintCard(graphics, cardCode, x, y);
                } else {
                    int count = packed >> 16;
                    int cardIndex = packed & 0xffff;
                    for (int step = 0; step < count; step++) {
                        int cardCode = 0;
                        if ((flight[1] & 2) == 0) {
                            cardCode = cardCodes[cardIndex];
                        }
                        if (cardCode >= 0) {
                            paintCard(graphics, cardCode, x, y);
                            y += stackSpacing;
                            cardIndex = nextCard[cardIndex];
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears any script and restores the default pointer sprite and mode.
     */
    private static void resetScript() {
        pointerSprite = 53;
        pointerFrame = 0;
        animScript = null;
        randomizeDelay();
        pointerMode = 1;
    }

    /**
     * Starts a script with its source, count and flags; a non-negative pile also becomes the
     * cursor pile. Target defaults to the source until the caller changes it.
     */
    private static void startScript(byte[] script, int pile, int count, int flags) {
        animScript = script;
        animScriptPos = 0;
        scriptSource = pile;
        scriptTarget = pile;
        scriptCount = count;
        scriptFlags = flags;
        fastAnim = false;
        if (pile >= 0) {
            setCurrentPile(pile);
        }
    }

    /**
     * Runs the rest of the script at once: forcing the timer past 2 makes each call execute up to
     * the next frame opcode.
     */
    private static void finishScript() {
        while (animScript != null) {
            scriptTimer = 60;
            runScript();
        }
    }

    /**
     * Sets autoMoveTimer to 30 to 79 times 60 speed units.
     */
    private static void randomizeDelay() {
        autoMoveTimer = (30 + GameScreen.randomRange(50)) * 60;
    }

    /**
     * Interprets the script. Each step reads opcodes until a frame opcode or the end: below 0
     * ends, 0-15 sets the pointer frame and yields, 16-20 move cards, 32-49 set the drag pile's
     * pending value, 50-63 pick the pointer sprite, 64-95 and 96-127 offset the held cards.
     */
    private static void runScript() {
        if (animScript == null) {
            autoMoveTimer -= GameScreen.speedDivisor;
            return;
        }
        scriptTimer += GameScreen.speedDivisor;
        if (scriptTimer < 2) {
            return;
        }
        scriptTimer = 0;
        int done = 0;
        while (done == 0) {
            byte code;
            if ((code = animScript[animScriptPos++]) < 0) {
                animScript = null;
                randomizeDelay();
                done = 1;
            } else if (code < 16) {
                pointerFrame = code;
                done = 1;
            } else if (code < 32) {
                switch (code) {
                    case 16:
                        // Opcode 16 lifts scriptCount cards from the source into the drag pile at
                        // the source's position; they stay face down if nothing faced up there.
                        // Multi-card lifts keep layout bit 8 of the source.
                        if (scriptCount > 0) {
                            boolean wasEmpty = piles[scriptSource].visibleCount == 0;
                            int cards = piles[scriptSource].removeCards(scriptCount);
                            int originFlags = 0;
                            if (scriptCount > 1) {
                                originFlags = piles[scriptSource].layoutFlags & 8;
                            }
                            piles[dragIndex].addCards(cards, scriptCount, wasEmpty);
                            piles[dragIndex].setOrigin(piles[scriptSource].drawX, piles[scriptSource].drawY, originFlags);
                            pointerMode = 2;
                            setSourcePile(scriptSource);
                        }
                        break;
                    case 17:
                        // Opcode 17 drops the held cards on the target with flag 0x10, so the
                        // history names the source pile; the source is cleared only after
                        // recordMove has read it.
                        if (scriptCount > 0) {
                            moveStack(dragIndex, scriptTarget, scriptCount, scriptFlags | 0x10);
                            setSourcePile(-1);
                        }
                        pointerMode = 1;
                        break;
                    case 18:
                        if (flipMode == 2) {
                            piles[dragIndex].setVisibleCount(0);
                        } else {
                            piles[dragIndex].setVisibleCount(1);
                        }
                        break;
                    case 19:
                        fastAnim = true;
                        break;
                    // Opcode 20 sends the held cards one by one to the target as separate flights,
                    // recording each; every record after the first carries flag 1, so the whole
                    // draw undoes as one move.
                    case 20:
                        if (scriptCount > 0) {
                            int reversed = piles[dragIndex].visibleCount == 0 ? 1 : 0;
                            setSourcePile(-1);
                            int size = piles[dragIndex].size;
                            for (int index = 0; index < size; index++) {
                                int card;
                                if ((card = piles[dragIndex].removeTopCard()) >= 0) {
                                    int flags = 0;
                                    if (reversed != 0) {
                                        flags = 2;
                                    }
                                    queueCardMove(card, dragIndex, scriptTarget, flags);
                                    recordMove(scriptSource, scriptTarget, 1, scriptFlags);
                                    scriptFlags |= 1;
                                }
                            }
                        }
                        pointerMode = 1;
                        break;
                    default:
                        break;
                }
            } else if (code < 50) {
                piles[dragIndex].pending = code - 32 & 0xf;
            } else if (code < 64) {
                pointerSprite = code;
            } else if (code < 96) {
                // Card offsets in sixteenths of a card: a code of 120 gives (120 - 112) * height /
                // 16, half a card down.
                piles[dragIndex].offsetX = (code - 80) * SpriteLoader.thresholds[0] >> 4;
            } else {
                piles[dragIndex].offsetY = (code - 112) * SpriteLoader.thresholds[1] >> 4;
            }
        }
    }

    /**
     * Draws the pointer with its optional companion sprite at the next index, shifted with the
     * table pan.
     */
    private static void paintAnim(Graphics graphics) {
        if (SpriteLoader.isLoaded(pointerSprite + 1)) {
            SpriteLoader.gfxObjects[pointerSprite + 1].drawFrame(graphics, displayX + slideOffset, displayY, pointerFrame, 0);
        }
        SpriteLoader.gfxObjects[pointerSprite].drawFrame(graphics, displayX + slideOffset, displayY, pointerFrame, 0);
    }

    /**
     * Draws the background, header with name, score and time, rule highlights, piles, flights, the
     * pointer, the help panel, the win text and the bottom bar, in that order, so later layers
     * cover earlier ones.
     */
    public final void paint(Graphics graphics) {
        SpriteSheet background = SpriteLoader.gfxObjects[backgroundSprite];
        SpriteSheet tile = null;
        if (overlaySprite != 0) {
            tile = SpriteLoader.gfxObjects[overlaySprite];
        }
        if (background != null) {
            int step = background.getDisplayWidth();
            for (int x = 0; x <= GameScreen.width; x += step) {
                background.draw(graphics, x, GameScreen.centerY, 2);
            }
            if (tile != null) {
                tile.draw(graphics, GameScreen.centerX, GameScreen.height * 7 / 10, 3);
            }
        } else {
            graphics.setColor(-14639072);
            graphics.fillRect(0, 0, GameScreen.width, GameScreen.height);
        }
        short cardPad = SpriteLoader.barMetrics[7];
        short headerH = SpriteLoader.barMetrics[8];
        // Colour -1 gives a white header strip under the text line; the thin bar below it takes
        // its height from barMetrics[9].
        graphics.setColor(-1);
        graphics.fillRect(0, 0, GameScreen.width, headerH + CalendarScreen.lineHeight);
        graphics.setColor(-1506722);
        graphics.fillRect(0, headerH + CalendarScreen.lineHeight, GameScreen.width, SpriteLoader.barMetrics[9]);
        SpriteLoader.layers[0].drawBytes(graphics, headerText, GameScreen.centerX, headerH, 1, false);
        String scoreText = new Integer(score).toString();
        SpriteLoader.layers[0].drawJitteredText(graphics, scoreText, cardPad, headerH, 0, false);
        String timeText = GameScreen.formatTime(elapsedSeconds);
        SpriteLoader.layers[0].drawJitteredText(graphics, timeText, GameScreen.width - cardPad, headerH, 8, false);
        // While a rule page is shown, the piles it talks about are highlighted: 1 foundations, 2
        // tableau, 3 stock, 4 waste, 5 cells.
        if (helpPhase == 2) {
            switch (helpPage) {
                case 1:
                    for (int index = 0; index < foundationCount; index++) {
                        piles[foundationStart + index].drawHighlight(graphics);
                    }
                    break;
                case 2:
                    for (int index = 0; index < tableauCount; index++) {
                        piles[tableauStart + index].drawHighlight(graphics);
                    }
                    break;
                case 3:
                    piles[stockIndex].drawHighlight(graphics);
                    break;
                case 4:
                    piles[wasteIndex].drawHighlight(graphics);
                    break;
                case 5:
                    for (int index = 0; index < cellCount; index++) {
                        piles[cellStart + index].drawHighlight(graphics);
                    }
                    break;
                default:
                    break;
            }
        }
        paintPiles(graphics);
        paintFlights(graphics);
        // The pointer eases toward the selected pile, or the rest position, each paint, so its
        // speed follows the frame rate.
        if (pointerMode > 0) {
            int targetX;
            int targetY;
            if (selectedIndex >= 0) {
                if (pointerMode == 1) {
                    targetX = piles[selectedIndex].lastX;
                    targetY = piles[selectedIndex].lastY;
                } else {
                    targetX = piles[selectedIndex].drawX;
                    targetY = piles[selectedIndex].drawY;
                }
            } else {
                targetX = defaultX;
                targetY = defaultY;
            }
            if (displayX != targetX) {
                displayX += easeStep(targetX - displayX);
            }
            if (displayY != targetY) {
                displayY += easeStep(targetY - displayY);
            }
            paintAnim(graphics);
        }
        paintHelp(graphics);
        if (phase == 8) {
            int centerPoint = GameScreen.centerX;
            int y = GameScreen.height * 3 / 4;
            // The win text is drawn twice, two pixels offset on another layer first, as a shadow.
            SpriteLoader.layers[2].drawWithOffsets(graphics, winText, centerPoint + 2, y + 2, 1, null, 0, 0);
            SpriteLoader.layers[1].drawWithOffsets(graphics, winText, centerPoint, y, 1, null, 0, 0);
        }
        CalendarScreen.drawBottomBar(graphics);
    }

    public static void paintPiles(Graphics graphics) {
        for (int index = 0; index < pileCount; index++) {
            piles[index].draw(graphics);
        }
    }

    /**
     * Moves half the remaining distance plus speedDivisor, never past the target: with delta 10
     * and speedDivisor 1 the step is 6, then 3, then 1.
     */
    private static int easeStep(int delta) {
        int magnitude;
        int step;
        if ((step = (magnitude = delta < 0 ? -delta : delta) / 2 + GameScreen.speedDivisor) > magnitude) {
            step = magnitude;
        }
        if (delta < 0) {
            step = -step;
        }
        return step;
    }

    static void paintSourceMark(Graphics graphics, int x, int y) {
        SpriteLoader.gfxObjects[85].drawFrame(graphics, x + slideOffset, y, 0, 0);
    }

    /**
     * Code 0 draws the card back; other codes pick frame suit * 13 + rank - 1, so code 769 (group
     * 3, rank 1) is frame 39.
     */
    static void paintCard(Graphics graphics, int cardCode, int x, int y) {
        if (cardCode == 0) {
            SpriteLoader.gfxObjects[cardBackSprite].drawFrame(graphics, x + slideOffset, y, 0, 0);
            return;
        }
        int frame = (cardCode >> 8 & 3) * 13 + (cardCode & 0xff) - 1;
        SpriteLoader.gfxObjects[84].drawFrame(graphics, x + slideOffset, y, frame, 0);
    }

    /**
     * Draws one card squeezed to spread/16 of its size, one pixel line at a time through a clip,
     * to show a flip. span is a divisor, so spread must leave it at least 1; the clip is restored
     * to the full screen afterwards.
     */
    static void paintCardStack(Graphics graphics, int cardCode, int x, int y, int spread) {
        int drawX = x + slideOffset;
        SpriteSheet sheet;
        int frame;
        if (cardCode == 0) {
            sheet = SpriteLoader.gfxObjects[cardBackSprite];
            frame = 0;
        } else {
            int rank = cardCode & 0xff;
            int suit = cardCode >> 8 & 3;
            sheet = SpriteLoader.gfxObjects[84];
            frame = suit * 13 + rank - 1;
        }
        if (flipMode != 0) {
            int span = cardWidth * spread >> 4;
            int startX = drawX - (span >> 1);
            int stepSize = (cardWidth - span << 8) / span;
            int offset = cardWidth - span << 7;
            for (int index = 0; index < span; index++) {
                graphics.setClip(startX + index, 0, 1, GameScreen.height);
                sheet.drawFrame(graphics, drawX + (offset >> 8), y, frame, 0);
                offset -= stepSize;
            }
        } else {
            int span = cardHeight * spread >> 4;
            int startY = y - (span >> 1);
            int stepSize = (cardHeight - span << 8) / span;
            int offset = cardHeight - span << 7;
            for (int index = 0; index < span; index++) {
                graphics.setClip(0, startY + index, GameScreen.width, 1);
                sheet.drawFrame(graphics, drawX, y + (offset >> 8), frame, 0);
                offset -= stepSize;
            }
        }
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
    }

    /**
     * Game types 1 and 9: stock 0, waste 1, foundations 2-5, tableau 6-12, drag 13, fourteen piles
     * in all. Because stock and waste are adjacent, the two-pile vertical link below leaves the
     * waste pointing down to tableau 7 and overrides the earlier link to tableau 8.
     */
    private void buildKlondike() {
        setBounds(10, 20, 5);
        createPiles(14);
        initDeck(52, 4);
        createStock(262144, true);
        createFoundations(4, 1118466, 13);
        createTableau(7, 20980228, 9999);
        createDragPile();
        linkPiles(stockIndex, wasteIndex, 1, false);
        linkPiles(wasteIndex, foundationStart, 1, false);
        linkPiles(foundationStart, foundationStart + 1, 3, false);
        linkPiles(tableauStart, tableauStart + 1, 6, false);
        linkPiles(wasteIndex, tableauStart + 2, 1, true);
        linkPiles(stockIndex, tableauStart, 2, true);
        linkPiles(foundationStart, tableauStart + 3, 4, true);
        setNavTargets(tableauStart + 3, -1, tableauStart, tableauStart + 6);
        defaultIndex = stockIndex;
        layoutTable();
    }

    /**
     * Stock, waste and foundations share the top row; the tableau starts one card height and gap
     * lower.
     */
    private void updateKlondike() {
        layoutColumns(14, areaTop + (cardHeight >> 1) + cardOffset);
        placeStock(0, 4, 32);
        placeFoundationRow(6, 4);
        rowOrigin += cardHeight + cardOffset;
        placeTableauRow(0, 8);
    }

    /**
     * Game types 2 and 10, which differ only in tableau rules: stock 0, cells 1-4, foundations
     * 5-8, tableau 9-16, drag 17. Cells and foundations are adjacent, so the chain of 7 links runs
     * across all eight top piles, and each links down to the tableau column below.
     */
    private void buildFreeCell() {
        setBounds(10, 20, 5);
        createPiles(18);
        initDeck(52, 4);
        createStock(0, false);
        createCells(4, 1114112, 1);
        createFoundations(4, 1118466, 13);
        if (gameType == 10) {
            createTableau(8, 2626048, 9999);
        } else {
            createTableau(8, 4727296, 9999);
        }
        createDragPile();
        layoutTable();
        linkPiles(cellStart, cellStart + 1, 7, false);
        linkPiles(tableauStart, tableauStart + 1, 7, false);
        linkPiles(cellStart, tableauStart, 8, true);
        setNavTargets(tableauStart + 4, -1, tableauStart, tableauStart + 7);
        defaultIndex = tableauStart;
    }

    /**
     * The top row uses 17 pitches for cells and foundations; the tableau is laid out again with
     * 16.
     */
    private void updateFreeCell() {
        placeStockOffScreen();
        layoutColumns(17, areaTop + (cardHeight >> 1) + cardOffset);
        placeCellRow(0, 4);
        placeFoundationRow(9, 4);
        layoutColumns(16, rowOrigin + cardHeight + cardOffset);
        placeTableauRow(0, 8);
    }

    /**
     * Game type 3: two decks of 104 cards, stock 0, eight foundations 1-8, ten tableau piles 9-18,
     * drag 19. Only tableau piles are linked; navigateBySide reaches the stock with the down key.
     */
    private void buildSpider() {
        setBounds(5, 10, 5);
        createPiles(20);
        initDeck(104, 2);
        createStock(262144, false);
        createFoundations(8, 131072, 13);
        createTableau(10, 18874880, 9999);
        createDragPile();
        linkPiles(tableauStart, tableauStart + 1, 9, false);
        defaultIndex = tableauStart;
        cursorPile = tableauStart + 5;
        displayY = defaultY = GameScreen.height / 2;
        layoutTable();
    }

    /**
     * Foundations and stock sit in a compact row at the bottom, with the tableau on top.
     */
    private void updateSpider() {
        layoutRow(32, areaBottom - (cardHeight >> 1) - cardOffset);
        placeFoundationRow(0, 0);
        placeStock(20, 64, 0);
        layoutColumns(20, areaTop + (cardHeight >> 1) + cardOffset);
        placeTableauRow(0, 12);
    }

    /**
     * Left and right follow pile links and remember the column; up from the stock or from nothing
     * returns to that column, and down goes to the stock.
     */
    private static void navigateBySide(int keys) {
        int target = -1;
        if (selectedIndex >= 0) {
            CardPile pile = piles[selectedIndex];
            if ((keys & 0x10001) != 0) {
                target = pile.leftPile;
            }
            if ((keys & 0x40002) != 0) {
                target = pile.rightPile;
            }
        }
        if (target >= 0) {
            setCurrentPile(target);
            cursorPile = target;
            return;
        }
        if ((keys & 0x4004) != 0 && (selectedIndex == stockIndex || selectedIndex < 0)) {
            setCurrentPile(cursorPile);
        }
        if ((keys & 0x100008) != 0 && selectedIndex != stockIndex) {
            setCurrentPile(stockIndex);
        }
    }

    /**
     * Moves the first tableau pile with 13 movable cards to the next foundation, flagged 1 so undo
     * returns it with the move that completed it. It returns 1 so settling runs again and finds
     * any further run.
     */
    private int moveCompletedSpiderRun() {
        for (int index = 0; index < tableauCount; index++) {
            if (piles[tableauStart + index].movableCount == 13) {
                moveStack(tableauStart + index, foundationStart + completedCount, 13, 1);
                completedCount++;
                return 1;
            }
        }
        if (completedCount == foundationCount) {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Game type 4: stock 0, foundation 1, tableau 2-8, drag 9.
     */
    private void buildGolf() {
        setBounds(0, 20, 0);
        createPiles(10);
        initDeck(52, 4);
        createStock(262144, false);
        createFoundations(1, 68608, 9999);
        createTableau(7, 1310720, 9999);
        createDragPile();
        layoutTable();
        linkPiles(tableauStart, tableauStart + 1, 6, false);
        cursorPile = tableauStart + 3;
    }

    /**
     * The stock and foundation row sits below the tableau with room for four stacked cards, but no
     * lower than the bottom of the area.
     */
    private void updateGolf() {
        layoutColumns(14, areaTop + (cardHeight >> 1) + cardOffset);
        placeTableauRow(0, 8);
        rowOrigin += cardHeight + stackSpacing * 4 + (cardHeight >> 1);
        int maxY = areaBottom - (cardHeight >> 1);
        if (rowOrigin > maxY) {
            rowOrigin = maxY;
        }
        placeStock(0, 4, 0);
        placeFoundationRow(2, 16);
    }

    /**
     * Pressing a tableau pile sends its tail card to the foundation when accepted; tableau presses
     * are always consumed, so cards are never lifted here.
     */
    private static boolean tryGolfMove(int index) {
        CardPile pile;
        if ((pile = piles[index]).kind == 5) {
            if (pile.size > 0) {
                int tail = pile.tailCard;
                if (piles[foundationStart].canAccept(tail, 1)) {
                    moveToPile(index, foundationStart, false, 0);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same cursor rules as navigateBySide.
     */
    private static void navigateByRow(int keys) {
        int target = -1;
        if (selectedIndex >= 0) {
            CardPile pile = piles[selectedIndex];
            if ((keys & 0x10001) != 0) {
                target = pile.leftPile;
            }
            if ((keys & 0x40002) != 0) {
                target = pile.rightPile;
            }
        }
        if (target >= 0) {
            setCurrentPile(target);
            cursorPile = target;
            return;
        }
        if ((keys & 0x4004) != 0 && (selectedIndex == stockIndex || selectedIndex < 0)) {
            setCurrentPile(cursorPile);
        }
        if ((keys & 0x100008) != 0 && selectedIndex != stockIndex) {
            setCurrentPile(stockIndex);
        }
    }

    /**
     * Won once every tableau pile is empty.
     */
    private int checkTableauEmpty() {
        int total = 0;
        for (int index = 0; index < tableauCount; index++) {
            total += piles[tableauStart + index].size;
        }
        if (total == 0) {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Game type 5: stock 0, waste 1, foundation 2, 28 pyramid piles 3-30, drag 31; the waste rules
     * are replaced after createStock set them.
     */
    private void buildPyramid() {
        pileOrder = new int[8];
        setBounds(0, 20, 0);
        createPiles(32);
        initDeck(52, 4);
        createStock(17907712, true);
        piles[wasteIndex].rules = 1130496;
        createFoundations(1, 131072, 9999);
        createTableau(28, 1064992, 2);
        createDragPile();
        layoutTable();
    }

    /**
     * Row r of the pyramid holds r + 1 piles, starting r pitches left of centre and two pitches
     * apart. spacing names the first of the two piles below: row 0 gets 1 (piles 1 and 2), pile 1
     * gets 3 and pile 2 gets 4, since step grows by row + 2.
     */
    private void updatePyramid() {
        layoutColumns(14, areaTop + (cardHeight >> 1) + cardOffset);
        int rowY = this.rowOrigin;
        placeStock(0, 4, 4);
        placeFoundationRow(12, 0);
        int centerX = GameScreen.width >> 1;
        // Row gap is two thirds of a card height, shrunk so seven rows fit in the area.
        int gap = cardHeight * 2 / 3;
        int maxGap2 = (areaHeight - cardHeight - cardOffset) / 6;
        if (gap > maxGap2) {
            gap = maxGap2;
        }
        int pileIndex = 0;
        int step = 1;
        for (int row = 0; row < 7; row++) {
            int x = centerX;
            for (int col = 0; col <= row; col++) {
                piles[tableauStart + pileIndex].setOrigin(x, rowY, 0);
                piles[tableauStart + pileIndex].spacing = row < 6 ? step + col : -1;
                pileIndex++;
                x += columnPitch * 2;
            }
            centerX -= columnPitch;
            rowY += gap;
            step += row + 2;
        }
    }

    /**
     * When enabled, moves any two face-up cards whose ranks sum to 13 (for example a 6 on a 7) to
     * the foundation and returns 1 to settle again. Then it rebuilds pileOrder and declares the
     * win when the foundation holds the whole deck.
     */
    private int checkSumPairs() {
        if (searchAll) {
            for (int index = 0; index < pileCount; index++) {
                if (index != foundationStart && piles[index].visibleCount >= 2) {
                    int tail = piles[index].tailCard;
                    int partner = prevCard[tail];
                    if ((cardCodes[tail] & 0xff) + (cardCodes[partner] & 0xff) == 13) {
                        moveStack(index, foundationStart, 2, 1);
                        return 1;
                    }
                }
            }
        }
        sortSourcePiles();
        if (piles[foundationStart].size == cardTotal) {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Lists the non-empty, uncovered pyramid piles sorted by x for left and right navigation; a
     * selected pile missing from that list is appended and marked in dragPileIndex.
     */
    private void sortSourcePiles() {
        pileOrderCount = 0;
        dragPileIndex = selectedIndex;
        for (int index = 0; index < tableauCount; index++) {
            CardPile pile;
            if (!(pile = piles[tableauStart + index]).isEmpty() && !isLockedCard(pile)) {
                pileOrder[pileOrderCount] = tableauStart + index;
                if (tableauStart + index == dragPileIndex) {
                    dragPileIndex = -1;
                }
                pileOrderCount++;
            }
        }
        if (dragPileIndex >= 0 && piles[dragPileIndex].kind == 5) {
            pileOrder[pileOrderCount++] = dragPileIndex;
        }
        // Bubble sort by originX; with at most 8 entries in this game the cost is small.
        for (int index = pileOrderCount - 1; index > 0; index--) {
            for (int other = 0; other < index; other++) {
                if (piles[pileOrder[other]].originX > piles[pileOrder[other + 1]].originX) {
                    int swap = pileOrder[other];
                    pileOrder[other] = pileOrder[other + 1];
                    pileOrder[other + 1] = swap;
                }
            }
        }
        for (int index = 0; index < pileOrderCount; index++) {
            if (pileOrder[index] == selectedIndex) {
                pileOrderIndex = index;
            }
        }
    }

    /**
     * Pyramid cursor: left and right step through pileOrder, skipping a pile kept only because it
     * was selected; up goes from the pyramid to the waste, the waste leads left to the stock, and
     * down from either returns to the leftmost open pile.
     */
    private static void moveSelection(int keys) {
        if (selectedIndex < 0) {
            setCurrentPile(defaultIndex);
            return;
        }
        int left = (keys & 0x10001) != 0 ? 1 : 0;
        int right = (keys & 0x40002) != 0 ? 1 : 0;
        int up = (keys & 0x4004) != 0 ? 1 : 0;
        int down = (keys & 0x100008) != 0 ? 1 : 0;
        CardPile pile = piles[selectedIndex];
        int previousOrder = pileOrderIndex;
        if (pile.kind == 5) {
            if (up != 0) {
                setCurrentPile(wasteIndex);
                return;
            }
            if (left != 0) {
                if (pileOrderIndex > 0) {
                    pileOrderIndex--;
                }
                if (pileOrder[pileOrderIndex] == dragPileIndex) {
                    if (pileOrderIndex == 0) {
                        pileOrderIndex++;
                    } else {
                        pileOrderIndex--;
                    }
                }
            }
            if (right != 0) {
                if (pileOrderIndex < pileOrderCount - 1) {
                    pileOrderIndex++;
                }
                if (pileOrder[pileOrderIndex] == dragPileIndex) {
                    if (pileOrderIndex == pileOrderCount - 1) {
                        pileOrderIndex--;
                    } else {
                        pileOrderIndex++;
                    }
                }
            }
            if (pileOrderIndex != previousOrder) {
                setCurrentPile(pileOrder[pileOrderIndex]);
                return;
            }
        } else if (pile.kind == 2) {
            if (left != 0) {
                setCurrentPile(stockIndex);
            }
            if (down != 0) {
                pileOrderIndex = 0;
                setCurrentPile(pileOrder[pileOrderIndex]);
                return;
            }
        } else if (pile.kind == 1) {
            if (right != 0) {
                setCurrentPile(wasteIndex);
            }
            if (down != 0) {
                pileOrderIndex = 0;
                setCurrentPile(pileOrder[pileOrderIndex]);
            }
        }
    }

    /**
     * Covered pyramid piles swallow the press; a face-up rank 13 goes straight to the foundation;
     * anything else lets phase 3 lift it.
     */
    private boolean tryPyramidMove(int index) {
        CardPile pile;
        if ((pile = piles[index]).kind == 5 && isLockedCard(pile)) {
            return true;
        }
        if (pile.visibleCount > 0 && (cardCodes[pile.tailCard] & 0xff) == 13) {
            moveToPile(index, foundationStart, false, 0);
            return true;
        }
        return false;
    }

    /**
     * Pressing the stock while holding a card puts the card back, and a press within 500 ms of the
     * lift also deals. A covered pyramid pile consumes the press; any other target falls through
     * to the normal drop.
     */
    private boolean tryPyramidFollowUp(int index) {
        boolean moved = false;
        searchAll = true;
        CardPile pile = piles[index];
        if (index == stockIndex) {
            if (!piles[dragIndex].isEmpty()) {
                int count = piles[dragIndex].size;
                int cards = piles[dragIndex].removeCards(count);
                piles[sourceIndex].addCards(cards, count, false);
                startScript(scriptRefuse, -1, 0, 0);
                phase = 1;
                moved = true;
            }
            if (GameUtil.now() - moveStartTime <= 500L) {
                dealFromStock();
                searchAll = false;
                moved = true;
            }
        }
        if (pile.kind == 5 && isLockedCard(pile)) {
            moved = true;
        }
        return moved;
    }

    /**
     * Game type 6: stock 0 off screen, foundations 1-4 in a column on the right, tableau 5-11,
     * drag 12. The right link of the last column and the left link of every foundation join the
     * two groups.
     */
    private void buildYukon() {
        setBounds(10, 20, 5);
        createPiles(13);
        initDeck(52, 4);
        createStock(262144, false);
        createFoundations(4, 1118466, 13);
        createTableau(7, 25174532, 9999);
        createDragPile();
        linkPiles(foundationStart, foundationStart + 1, 3, true);
        linkPiles(tableauStart, tableauStart + 1, 6, false);
        linkPiles(tableauStart + 6, foundationStart, 1, false);
        for (int index = 0; index < 4; index++) {
            piles[foundationStart + index].leftPile = tableauStart + 6;
        }
        setNavTargets(tableauStart + 3, -1, tableauStart, tableauStart + 6);
        layoutTable();
    }

    private void updateYukon() {
        layoutColumns(17, areaTop + (cardHeight >> 1) + cardOffset);
        placeTableauRow(0, 8);
        placeFoundationColumn(15, 4);
        placeStockOffScreen();
    }

    /**
     * Game type 7: stock 0, foundation 1, 28 tableau piles 2-29, drag 30.
     */
    private void buildTriPeaks() {
        pileOrder = new int[10];
        setBounds(0, 20, 0);
        createPiles(31);
        initDeck(52, 4);
        createStock(262144, false);
        createFoundations(1, 68608, 9999);
        createTableau(28, 1310720, 9999);
        createDragPile();
        layoutTable();
    }

    /**
     * Three peaks: row 0 at slots 3, 9 and 15, then pairs, triples and a ten-pile base, each row a
     * third of rowSpread lower; stock and foundation go below, kept inside the area.
     */
    private void updateTriPeaks() {
        layoutColumns(20, areaTop + (cardHeight >> 1) + cardOffset);
        int rowSpread;
        if ((rowSpread = cardHeight * 2) * 5 > areaHeight * 2) {
            rowSpread = areaHeight * 2 / 5;
        }
        placeColumnGroup(0, 1, 3, 3);
        placeColumnGroup(1, 1, 9, 5);
        placeColumnGroup(2, 1, 15, 7);
        rowOrigin += rowSpread / 3;
        placeColumnGroup(3, 2, 2, 9);
        placeColumnGroup(5, 2, 8, 12);
        placeColumnGroup(7, 2, 14, 15);
        rowOrigin += rowSpread / 3;
        placeColumnGroup(9, 3, 1, 18);
        placeColumnGroup(12, 3, 7, 21);
        placeColumnGroup(15, 3, 13, 24);
        rowOrigin += rowSpread / 3;
        placeColumnGroup(18, 10, 0, -1);
        rowOrigin += rowSpread;
        if (rowOrigin > areaBottom - (cardHeight >> 1) - cardOffset) {
            rowOrigin = areaBottom - (cardHeight >> 1) - cardOffset;
        }
        layoutRow(16, rowOrigin);
        placeStock(1, 4, 0);
        placeFoundationRow(3, 16);
    }

    /**
     * Places count piles two pitches apart from slot; each pile's spacing is value + index, so
     * pile 3 covered by piles 9 and 10 and pile 4 by 10 and 11 share one cover. A negative value
     * marks an uncovered row.
     */
    private void placeColumnGroup(int first, int count, int slot, int value) {
        for (int index = 0; index < count; index++) {
            piles[tableauStart + first + index].setOrigin(columnOrigin + (slot + 2 * index) * columnPitch, rowOrigin, 0);
            piles[tableauStart + first + index].spacing = value < 0 ? value : value + index;
        }
    }

    /**
     * Uncovered tableau presses send the tail card to the foundation when accepted; every tableau
     * press is consumed, covered or not.
     */
    private boolean tryTriPeaksMove(int index) {
        CardPile pile;
        if ((pile = piles[index]).kind == 5) {
            if (isLockedCard(pile)) {
                return true;
            }
            if (pile.size > 0) {
                int tail = pile.tailCard;
                if (piles[foundationStart].canAccept(tail, 1)) {
                    moveToPile(index, foundationStart, false, 0);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same listing as sortSourcePiles for the peaks game, where pileOrder holds up to 10 entries.
     */
    private void sortDragPiles() {
        pileOrderCount = 0;
        dragPileIndex = selectedIndex;
        for (int index = 0; index < tableauCount; index++) {
            CardPile pile;
            if (!(pile = piles[tableauStart + index]).isEmpty() && !isLockedCard(pile)) {
                pileOrder[pileOrderCount] = tableauStart + index;
                if (tableauStart + index == dragPileIndex) {
                    dragPileIndex = -1;
                }
                pileOrderCount++;
            }
        }
        if (dragPileIndex >= 0 && piles[dragPileIndex].kind == 5) {
            pileOrder[pileOrderCount++] = dragPileIndex;
        }
        for (int index = pileOrderCount - 1; index > 0; index--) {
            for (int other = 0; other < index; other++) {
                if (piles[pileOrder[other]].originX > piles[pileOrder[other + 1]].originX) {
                    int swap = pileOrder[other];
                    pileOrder[other] = pileOrder[other + 1];
                    pileOrder[other + 1] = swap;
                }
            }
        }
        for (int index = 0; index < pileOrderCount; index++) {
            if (pileOrder[index] == selectedIndex) {
                pileOrderIndex = index;
            }
        }
    }

    /**
     * Peaks cursor: left and right step through open piles skipping a pile kept only for the
     * selection; down jumps to the stock and up from the stock returns to the leftmost open pile.
     */
    private static void moveSelectionTriPeaks(int keys) {
        if (selectedIndex < 0) {
            setCurrentPile(defaultIndex);
            return;
        }
        int left = (keys & 0x10001) != 0 ? 1 : 0;
        int right = (keys & 0x40002) != 0 ? 1 : 0;
        int up = (keys & 0x4004) != 0 ? 1 : 0;
        int down = (keys & 0x100008) != 0 ? 1 : 0;
        CardPile pile = piles[selectedIndex];
        int previousOrder = pileOrderIndex;
        if (pile.kind == 5) {
            if (down != 0) {
                setCurrentPile(stockIndex);
                return;
            }
            if (left != 0) {
                if (pileOrderIndex > 0) {
                    pileOrderIndex--;
                }
                if (pileOrder[pileOrderIndex] == dragPileIndex) {
                    if (pileOrderIndex == 0) {
                        pileOrderIndex++;
                    } else {
                        pileOrderIndex--;
                    }
                }
            }
            if (right != 0) {
                if (pileOrderIndex < pileOrderCount - 1) {
                    pileOrderIndex++;
                }
                if (pileOrder[pileOrderIndex] == dragPileIndex) {
                    if (pileOrderIndex == pileOrderCount - 1) {
                        pileOrderIndex--;
                    } else {
                        pileOrderIndex++;
                    }
                }
            }
            if (pileOrderIndex != previousOrder) {
                setCurrentPile(pileOrder[pileOrderIndex]);
                return;
            }
        } else if (pile.kind == 1 && up != 0) {
            pileOrderIndex = 0;
            setCurrentPile(pileOrder[pileOrderIndex]);
        }
    }

    /**
     * Refreshes pileOrder, then declares the win once every tableau pile is empty.
     */
    private int checkPeaksEmpty() {
        sortDragPiles();
        int total = 0;
        for (int index = 0; index < tableauCount; index++) {
            total += piles[tableauStart + index].size;
        }
        if (total == 0) {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Rows score by height: 60 per emptied top pile, 50 for the next six, 30 for the next nine and
     * 20 for the ten base piles, doubled; clearing everything gives (180 + 300 + 270 + 200) * 2 =
     * 1900.
     */
    private static void computeTriPeaksScore() {
        int total = 0;
        for (int index = 0; index < 3; index++) {
            if (piles[tableauStart + index].isEmpty()) {
                total += 60;
            }
        }
        for (int index = 3; index < 9; index++) {
            if (piles[tableauStart + index].isEmpty()) {
                total += 50;
            }
        }
        for (int index = 9; index < 18; index++) {
            if (piles[tableauStart + index].isEmpty()) {
                total += 30;
            }
        }
        for (int index = 18; index < 28; index++) {
            if (piles[tableauStart + index].isEmpty()) {
                total += 20;
            }
        }
        score = total * 2;
    }

    /**
     * Game type 11: stock 0, foundations 1-4, tableau 5-11, drag 12; the cursor starts on the
     * first foundation.
     */
    private void buildScorpion() {
        setBounds(10, 20, 5);
        createPiles(13);
        initDeck(52, 4);
        createStock(262144, false);
        createFoundations(4, 131330, 13);
        createTableau(7, 25170436, 9999);
        createDragPile();
        linkPiles(stockIndex, foundationStart, 1, false);
        linkPiles(foundationStart, foundationStart + 1, 3, false);
        linkPiles(tableauStart, tableauStart + 1, 6, false);
        linkPiles(stockIndex, tableauStart, 1, true);
        linkPiles(foundationStart, tableauStart + 3, 4, true);
        setNavTargets(tableauStart + 3, -1, tableauStart, tableauStart + 6);
        defaultIndex = foundationStart;
        layoutTable();
    }

    private void updateScorpion() {
        layoutColumns(14, areaTop + (cardHeight >> 1) + cardOffset);
        placeStock(0, 4, 0);
        placeFoundationRow(6, 4);
        rowOrigin += cardHeight + cardOffset;
        placeTableauRow(0, 8);
    }

    /**
     * A pile qualifies only when its last 13 cards, read downward from the tail, share one suit
     * group and rise by one rank each step, so a rank-1 card must be on top. Such a run goes to
     * the next foundation flagged 1 and settling runs again.
     */
    private int moveCompletedRun() {
        for (int index = 0; index < tableauCount; index++) {
            CardPile pile;
            if ((pile = piles[tableauStart + index]).movableCount >= 13) {
                int tail = pile.tailCard;
                int code;
                int suit = (code = cardCodes[tail]) >> 8 & 3;
                int rank = code & 0xff;
                int run = 1;
                for (int step = 0; step < 12; step++) {
                    tail = prevCard[tail];
                    int next = cardCodes[tail];
                    int prior = rank;
                    if ((rank = next & 0xff) != prior + 1 || (next >> 8 & 3) != suit) {
                        break;
                    }
                    run++;
                }
                if (run == 13) {
                    moveStack(tableauStart + index, foundationStart + completedCount, 13, 1);
                    completedCount++;
                    return 1;
                }
            }
        }
        if (completedCount == foundationCount) {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Game type 12: stock 0 off screen, cells 1-8, foundations 9-12 in a column, tableau 13-20,
     * drag 21. The first foundation links left to the last cell, the other three to the last
     * tableau column.
     */
    private void buildEightOff() {
        setBounds(10, 20, 5);
        createPiles(22);
        initDeck(52, 4);
        createStock(0, false);
        createCells(8, 1114112, 1);
        createFoundations(4, 1118466, 13);
        createTableau(8, 2626048, 9999);
        createDragPile();
        layoutTable();
        linkPiles(cellStart, cellStart + 1, 7, false);
        linkPiles(tableauStart, tableauStart + 1, 7, false);
        linkPiles(foundationStart, foundationStart + 1, 3, true);
        linkPiles(cellStart, tableauStart, 8, true);
        linkPiles(cellStart + 7, foundationStart, 1, false);
        linkPiles(tableauStart + 7, foundationStart + 1, 1, false);
        piles[foundationStart + 2].leftPile = tableauStart + 7;
        piles[foundationStart + 3].leftPile = tableauStart + 7;
        setNavTargets(tableauStart + 4, -1, tableauStart + 1, tableauStart + 7);
        defaultIndex = tableauStart;
    }

    /**
     * Cells take the top row, foundations a column on the right, tableau one row lower.
     */
    private void updateEightOff() {
        placeStockOffScreen();
        layoutColumns(18, areaTop + (cardHeight >> 1) + cardOffset);
        placeCellRow(0, 4);
        placeFoundationColumn(16, 4);
        rowOrigin += cardHeight + cardOffset;
        placeTableauRow(0, 8);
    }

    /**
     * Game type 8: stock 0, waste 1, foundation 2 off screen, 16 grid slots 3-18 linked in rows of
     * 4 and columns of 4, drag 19. The cursor starts on slot 10, which buildLevel leaves selected.
     */
    private void buildCourtGrid() {
        setBounds(10, 10, 50);
        createPiles(20);
        initDeck(52, 4);
        createStock(262144, true);
        createFoundations(1, 131072, 9999);
        createTableau(16, 1114112, 1);
        createDragPile();
        layoutTable();
        linkPiles(tableauStart, tableauStart + 1, 3, false);
        linkPiles(tableauStart + 4, tableauStart + 5, 3, false);
        linkPiles(tableauStart + 8, tableauStart + 9, 3, false);
        linkPiles(tableauStart + 12, tableauStart + 13, 3, false);
        linkPiles(tableauStart, tableauStart + 4, 12, true);
        setCurrentPile(tableauStart + 10);
    }

    /**
     * Lays out a 4 by 4 grid two pitches apart with stock and waste on the right, and stores each
     * slot's accepted rank from layoutOrder.
     */
    private void updateCourtGrid() {
        layoutColumns(12, areaTop + (cardHeight >> 1) + cardOffset);
        placeStock(8, 4, 32);
        int rowY = this.rowOrigin;
        for (int row = 0; row < 4; row++) {
            int rowX = this.columnOrigin;
            for (int col = 0; col < 4; col++) {
                int index = 4 * row + col;
                piles[tableauStart + index].setOrigin(rowX, rowY, 260);
                piles[tableauStart + index].spacing = layoutOrder[index];
                rowX += columnPitch << 1;
            }
            rowY += cardHeight + cardOffset;
        }
        piles[foundationStart].setOrigin(GameScreen.centerX, GameScreen.height + (cardHeight << 1), 2);
    }

    /**
     * Drives game 8 between its two modes. Dealing stops when stock and waste are empty or all 16
     * slots are filled, and pairing stops when no slot top is rank 10, no two tops sum to 10 and
     * at most one top is a 5. Each switch is pushed into the history, and the game is won when
     * stock and waste are empty with at least 40 cards on the foundation.
     */
    private int checkCompletion() {
        if (autoPlay) {
            if (piles[wasteIndex].isEmpty() && piles[stockIndex].isEmpty()) {
                autoPlay = false;
            } else {
                int filled = 0;
                for (int index = 0; index < 16; index++) {
                    if (!piles[tableauStart + index].isEmpty()) {
                        filled++;
                    }
                }
                if (filled == 16) {
                    autoPlay = false;
                } else if (piles[wasteIndex].isEmpty()) {
                    // The waste is refilled one card at a time, flagged so the draw is neither
                    // counted nor an undo stop.
                    drawCards(-1);
                }
            }
            if (!autoPlay) {
                pushMove(2);
            }
        } else {
            int[] counts = new int[14];
            for (int index = 0; index < 16; index++) {
                if (!piles[tableauStart + index].isEmpty()) {
                    counts[cardCodes[piles[tableauStart + index].tailCard] & 0xff]++;
                }
            }
            autoPlay = true;
            if (counts[10] > 0) {
                autoPlay = false;
            }
            if (counts[9] > 0 && counts[1] > 0) {
                autoPlay = false;
            }
            if (counts[8] > 0 && counts[2] > 0) {
                autoPlay = false;
            }
            if (counts[7] > 0 && counts[3] > 0) {
                autoPlay = false;
            }
            if (counts[6] > 0 && counts[4] > 0) {
                autoPlay = false;
            }
            if (counts[5] > 1) {
                autoPlay = false;
            }
            if (autoPlay) {
                pushMove(1);
            }
            if (autoPlay && piles[wasteIndex].isEmpty()) {
                drawCards(-1);
            }
        }
        if (piles[wasteIndex].isEmpty() && piles[stockIndex].isEmpty() && piles[foundationStart].size >= 40) {
            finishGame();
            return 8;
        }
        return 3;
    }

    /**
     * Foundation score as in computeScore, plus stackedOffset for each slot topped by rank 11 or
     * more, doubled. With a 20-card foundation and three such slots: 10 + 10 * 19 + 150 = 350, so
     * 700 points.
     */
    private static void computeCourtGridScore() {
        int total = 0;
        for (int index = 0; index < foundationCount; index++) {
            int cardsCount;
            if ((cardsCount = piles[foundationStart + index].size) > 0) {
                total = total + baseOffset + stepOffset * (cardsCount - 1);
            }
        }
        if (stackedOffset > 0) {
            for (int index = 0; index < tableauCount; index++) {
                CardPile pile;
                if (!(pile = piles[tableauStart + index]).isEmpty() && (cardCodes[pile.tailCard] & 0xff) >= 11) {
                    total += stackedOffset;
                }
            }
        }
        score = total * 2;
    }

    /**
     * Non-grid presses are consumed. While dealing, an empty slot takes the waste card unless its
     * rank is 11 or more and differs from the slot's accepted rank; while pairing, a rank 10 goes
     * straight to the foundation, below 10 the card is lifted, and higher ranks are ignored.
     */
    private static boolean tryCourtGridMove(int index) {
        CardPile pile;
        if ((pile = piles[index]).kind != 5) {
            return true;
        }
        if (autoPlay) {
            if (pile.isEmpty() && !piles[wasteIndex].isEmpty()) {
                int rank;
                if ((rank = cardCodes[piles[wasteIndex].tailCard] & 0xff) >= 11 && pile.spacing != rank) {
                    return true;
                }
                startScript(scriptFoundation, index, 0, 0);
                moveToPile(wasteIndex, index, false, 0);
                return true;
            }
        } else if (!pile.isEmpty()) {
            int rank;
            if ((rank = cardCodes[pile.tailCard] & 0xff) == 10) {
                startScript(scriptFoundation, index, 0, 0);
                // Flag 0x100 holds this flight until the foundation script reaches opcode 19.
                moveToPile(index, foundationStart, false, 256);
                return true;
            }
            if (rank < 10) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dropping a held card on a grid card sends both to the foundation when their ranks sum to 10,
     * the held one chained with flag 1 and recorded from its source; otherwise the card goes back
     * unrecorded. Every press is consumed.
     */
    private static boolean tryCourtGridFollowUp(int index) {
        CardPile pile;
        if ((pile = piles[index]).kind == 5 && !pile.isEmpty()) {
            int rank = cardCodes[pile.tailCard] & 0xff;
            if ((cardCodes[piles[dragIndex].tailCard] & 0xff) + rank == 10) {
                startScript(scriptPlace, -1, 0, 128);
                moveToPile(index, foundationStart, false, 0);
                moveToPile(dragIndex, foundationStart, false, 17);
                phase = 1;
            } else {
                startScript(scriptPlace, sourceIndex, 1, 128);
            }
            setSourcePile(-1);
        }
        return true;
    }
}
