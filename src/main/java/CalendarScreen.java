/*
 * Runs a calendar-driven daily game screen from static state. It works out today's date from the
 * clock and builds a month grid that maps each day to a seeded game. It stores per-day scores in a
 * 175-byte record and shows a dialog box that slides in and out and can page or scroll its text.
 * It also handles multi-tap text entry for a name and birth-date registration, a chat view and a
 * leaderboard, all fed by ApiClient requests. initialize must run first because it allocates the
 * buffers and sets the date. Each frame, update() animates the dialog, and the handle* method for
 * the current GameFlow state reads keys. requestServer only queues a command; handleServerReply
 * sends it on a later frame, once the dialog has fully slid in (scrollPos == 0).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CalendarScreen {
    /**
     * Number of text lines the dialog shows at once: 5, or 4 when AppInfo.defaultEnabled is false.
     */
    public static int visibleRows;
    /**
     * Sprite indexes chosen from the season: 16 + season here and 20 + season in altLogoIndex, so
     * each runs over four consecutive sprites.
     */
    public static int logoIndex;
    public static int altLogoIndex;
    /**
     * Byte 0 of the saved record, copied back unchanged by saveSettings.
     */
    static byte recordVersion;
    /**
     * 16-bit counter stored little-endian in record bytes 2 and 3.
     */
    static int savedGames;
    static int pendingAction;
    /**
     * Hours of the current day, left over after whole days are taken out of the clock value.
     */
    static int hourOfDay;
    /**
     * Zero-based day of the current month (0 is the 1st); the date fields are filled by
     * loadCurrentDate.
     */
    static int dayOfMonth;
    static int monthIndex;
    static int year;
    /**
     * Weekday column of the 1st of the current month, not of today; 0 is Monday because epoch day
     * 0, a Thursday, maps to 3.
     */
    static int weekday;
    /**
     * Consecutive-day counter kept between 1 and 4 by loadSettings.
     */
    static int streakDays;
    /**
     * 0 for March to May, 1 for June to August, 2 for September to November and 3 for December to
     * February.
     */
    static int season;
    /**
     * Zero-based day the cursor points at in the viewed month; it can be negative or past the
     * month's end when the cursor sits on a padding cell.
     */
    static int selectedIndex;
    static int viewMonth;
    static int viewYear;
    /**
     * Weekday column of the 1st of the viewed month; nextMonth and previousMonth shift it by the
     * month lengths.
     */
    static int viewWeekdayOffset;
    /**
     * Index of the grid's last row; on the calendar that row also holds the monthly total in
     * columns 3 to 6.
     */
    static int lastWeekRow;
    /**
     * Month sent to the server with the score and leaderboard requests.
     */
    static int pendingMonth;
    // high byte: game type, low 24 bits: random seed of that day's game
    static int[] dayCodes = new int[31];
    // first 31 entries: current month, next 31: previous month;
    // 0x4321 marks a day without a score, 0x4322 a day drawn with a red mark
    static int[] dayStatus = new int[62];
    /**
     * Sum of the real scores of the current month's days, that is the entries of dayStatus below
     * 0x4321.
     */
    static int totalScore = 0;
    static int selectedWeekday;
    static int selectedWeekRow;
    static int themeIndex;
    static int listTopY;
    static int gridLeft;
    static int cellSize;
    static int chatInputY;
    /**
     * Must be 0 for cancel on an empty chat line to leave the chat screen.
     */
    static int pendingCode;
    static int listHeight;
    static int headerHeight;
    static int marginX;
    static int bottomBarHeight;
    static int tabHeight;
    /**
     * Number of wrapped lines in pageBytes, as returned by the font's wrapText.
     */
    static int lineCount;
    /**
     * First visible line when the dialog pages by whole screens.
     */
    static int scrollOffset;
    static int pageTextStyle;
    static int lineHeight;
    /**
     * Dialog phase: 0 hidden, 1 shown or sliding in, 2 sliding out.
     */
    static int dialogState;
    /**
     * When it equals 88, closing the last page of a paged dialog also switches GameFlow to state
     * 44.
     */
    static int menuCode;
    static int dialogIcon;
    /**
     * Selects paging with the fire and cancel keys (handleAutoScroll) instead of pixel scrolling.
     */
    static boolean scrolling;
    /**
     * 90% of the screen width; it is both the dialog width and the distance the dialog slides.
     */
    static int scrollWidth;
    /**
     * Horizontal slide offset of the dialog in 1/1024-pixel units; drawDialog uses scrollPos >>
     * 10.
     */
    static int scrollPos;
    static int dialogLeftKey;
    static int dialogRightKey;
    /**
     * Current pixel scroll of the dialog text, and the position that the smooth scroll moves it
     * toward in scrollTarget.
     */
    static int scrollPixels;
    static int scrollTarget;
    static int listTop;
    static int bottomGap;
    static int listBottom;
    /**
     * Row of the registration panel that has focus: 0 for the name cells, 1 for the birth year.
     */
    static int entryRow;
    /**
     * Set to width << 5 by resetState; zeroed by left and right presses in onKeyPressed.
     */
    static int transitionX;
    static int transitionY;
    /**
     * Frames for which each arrow stays highlighted; onKeyPressed sets them to 5 and tickTimers
     * counts them down to 0.
     */
    static int arrowRightTimer;
    static int arrowLeftTimer;
    static int arrowUpTimer;
    static int arrowDownTimer;
    static int pressedKey;
    static byte layoutStyle;
    static byte colorIndex;
    static byte alarmFlag;
    static int frameCounter;
    /**
     * 16-bit value stored little-endian in record bytes 8 and 9.
     */
    static int totalPoints;
    /**
     * True from requestServer until a failed reply check or a handler clears it; while set, the
     * input handlers only process the server chain.
     */
    private static boolean waitingForReply;
    /**
     * Color table; the bottom bar uses entry colorIndex + 4.
     */
    private static final int[] palette;
    /**
     * Multi-tap state: lastKey is the keyMap row still being cycled (-1 when no character is
     * pending) and keyRepeat is the column inside it.
     */
    static int lastKey;
    static int keyRepeat;
    static int cursorPos;
    /**
     * Time of the last accepted key press; handleTextInput uses the pause since then to commit a
     * multi-tap character.
     */
    static long lastKeyTime;
    static int keyPressCount;
    static boolean keyBlocked;
    /**
     * Eight-character name buffer; 0 or ' ' in slot 0 counts as an empty name.
     */
    static char[] inputChars;
    /**
     * -1 until openNameEntry sets it to the current year; the year row then keeps it between 1900
     * and the current year.
     */
    static int birthYear;
    static boolean ackReceived;
    static boolean pendingResend;
    /**
     * 32-character chat message buffer; the text ends at the first 0 character.
     */
    static char[] inputBuffer;
    /**
     * Up to 10 wrapped chat messages with their line counts; index 0 is drawn lowest on screen.
     */
    static String[] chatTexts;
    static int[] chatLineCounts;
    /**
     * Server command still to be sent, or -1 when none is pending.
     */
    static short pendingRequest;
    /**
     * Chat panel geometry from computeCellSizes: entryWidth is the full panel width, innerWidth
     * the tiled text area, and gap the amount measureRow takes off a row.
     */
    static int entryWidth;
    static int leftPad;
    static int innerWidth;
    static int padding;
    static int gap;
    /**
     * State that the registration flow switches to after a successful submit; 31 also starts the
     * leaderboard request.
     */
    static int returnScreen;
    /**
     * Leaderboard slots: 0 to 4 hold the top entries and 5 to 7 the entries around the player; a
     * starred entry is the player.
     */
    static boolean[] entryStarred;
    static String[] entryTitles;
    static int[] entryNumbers;
    static int serverCount;
    /**
     * firstIndex is the rank of the first entry near the player, extraRows how many such entries
     * were parsed, and totalCount the player's own rank.
     */
    static int firstIndex;
    static int extraRows;
    static int totalCount;
    static String[] serverReply;
    private static int[][] shapePoints;
    /**
     * Multi-tap table: row k holds the characters produced by the keypad key that nextKey reports
     * as k + 1.
     */
    static char[][] keyMap;
    /**
     * Month lengths for a non-leap year; callers add one day to February when the year is
     * divisible by 4.
     */
    static final int[] daysPerMonth;
    /**
     * Dialog text encoded for font 0 by loadPage.
     */
    protected static byte[] pageBytes;
    /**
     * Line count of the last wrapText result, read right after the call.
     */
    private static int wrappedLines;

    static {
        char[] letters = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',', '!', '?', 'a', 'b', 'c', 'd', 'e', 'f',
                'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '@',
                ' '};
        int[] order = {1, 2, 4, 9, 3, 7, 6, 11, 8, 10, 12, 5};
        waitingForReply = false;
        int[] schedule = {1, 3, -1, 0, 25, 4, 3, 2010, 0, 29, 24, 3, 2011, 0, 29, 14, 6, -1, 0, 33, 25, 11, -1, 0, 35, 6, 0,
                -1, 0, 36, 17, 2, -1, 0, 37, 4, 6, -1, 1, 25, 1, 11, -1, 1, 30, 14, 1, -1, 1, 36, 23, 3, -1, 2, 26, 18,
                11, -1, 2, 27, 1, 6, -1, 2, 29, 20, 6, -1, 2, 32, 13, 11, -1, 2, 33, 6, 11, -1, 2, 34, 31, 9, -1, 2, 35,
                5, 10, -1, 2, 36, 26, 0, -1, 2, 37, 21, 5, -1, 3, 28, 16, 1, 2010, 3, 29, 13, 9, -1, 3, 32, 1, 7, 2010,
                3, 33, 1, 0, -1, 3, 34};
        // Colors are stored as ints in the form that Graphics.setColor(int) takes.
        palette = new int[]{-4859553, -7677126, -4150199, -2823186, -3085698, -11441, -1530522, -7084035, -8881295,
                -9209493, -10122620, -13157316};
        birthYear = -1;
        ackReceived = false;
        // No server command is pending at start.
        pendingRequest = -1;
        shapePoints = new int[12][];
        int[][] shapes = {{-1, 162}, {24, 136, 24, 189, -24, 189, -24, 136},
                {-1, 88, 48, 111, 66, 162, 48, 214, -1, 235, -48, 214, -66, 162, -48, 111},
                {47, 60, 100, 111, 100, 214, 47, 265, -48, 265, -100, 211, -100, 111, -48, 60}};
        // Indexed by month 0 to 11.
        daysPerMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] keyCodes = {109, 114, 116, 121, 102, 103, 104, 118, 98, 110};
    }

    /**
     * Must run before any drawing or input handling: it allocates every input, chat and
     * leaderboard buffer, sets today's date and selects it, and builds keyMap.
     */
    public static void initialize() {
        pendingAction = 0;
        // shapePoints gets 12 six-element arrays here; the static block only creates the outer
        // array.
        for (int i = 0; i < 12; i++) {
            shapePoints[i] = new int[6];
        }
        loadCurrentDate();
        selectedIndex = dayOfMonth;
        dialogState = 0;
        // Dialog line count depends on the platform flag.
        visibleRows = 5;
        if (!AppInfo.defaultEnabled) {
            visibleRows = 4;
        }
        ApiClient.init();
        inputChars = new char[8];
        inputBuffer = new char[32];
        chatTexts = new String[10];
        chatLineCounts = new int[10];
        entryStarred = new boolean[8];
        entryTitles = new String[8];
        entryNumbers = new int[8];
        keyMap = new char[9][];
        // Letters are handed out in order across rows 1 to 8, and each row ends with its key
        // digit. Row 1 is "abc2", row 2 "def3", row 6 (5 columns) "pqrs7" and row 8 "wxyz9", so
        // the rows follow a phone keypad. Row 0 is filled by hand as ".!?1".
        char nextChar = 'a';
        for (int row = 0; row < 9; row++) {
            int cols = 4;
            if (row == 6 || row == 8) {
                cols++;
            }
            keyMap[row] = new char[cols];
            if (row == 0) {
                keyMap[row][0] = '.';
                keyMap[row][1] = '!';
                keyMap[row][2] = '?';
                keyMap[row][3] = '1';
                continue;
            }
            for (int col = 0; col < cols; col++) {
                if (col == cols - 1) {
                    keyMap[row][col] = (char) ('1' + row);
                } else {
                    keyMap[row][col] = nextChar;
                    nextChar++;
                }
            }
        }
    }

    /**
     * Turns GameUtil.now() (milliseconds) into whole days since 1970 and then peels off years and
     * months. Day 0 of 1970 was a Thursday, so (days + 3) % 7 numbers weekdays with Monday as 0.
     * Leap years are counted as years divisible by 4. Example: day-of-year 59 in a leap year
     * leaves 28 after January; February then gives 28 - 28 - 1 = -1, so the loop stops at month 1,
     * day 28 (29 February).
     */
    private static void loadCurrentDate() {
        dayOfMonth = (int) (GameUtil.now() / 1000L);
        dayOfMonth /= 60;
        dayOfMonth /= 60;
        // dayOfMonth still holds total hours here; it is kept so that the hour of the day can be
        // taken out after the division by 24.
        int totalHours = dayOfMonth;
        dayOfMonth /= 24;
        hourOfDay = totalHours - dayOfMonth * 24;
        weekday = (dayOfMonth + 3) % 7;
        year = 1970;
        // Runs while the remaining days fill a whole year (366 days in a leap year, 365
        // otherwise); the leap day is taken off first.
        while (dayOfMonth > ((year & 3) == 0 ? 365 : 364)) {
            if ((year & 3) == 0) {
                dayOfMonth--;
            }
            dayOfMonth -= 365;
            year++;
        }
        monthIndex = 0;
        // Takes whole months away while the day count covers them; after it ends, dayOfMonth is
        // the zero-based day inside monthIndex.
        while (true) {
            int remaining = dayOfMonth - daysPerMonth[monthIndex];
            if (monthIndex == 1 && (year & 3) == 0) {
                remaining--;
            }
            if (remaining >= 0) {
                monthIndex++;
                dayOfMonth = remaining;
            }
            if (remaining < 0) {
                break;
            }
        }
        // Moves from today's weekday back to the weekday of the 1st of the month, kept in 0 to 6.
        weekday -= dayOfMonth % 7;
        if (weekday < 0) {
            weekday += 7;
        }
        // Shifts months so that March starts season 0; January and February become 10 and 11 and
        // fall into season 3 with December.
        season = ((monthIndex + 10) % 12) / 3;
        logoIndex = 16 + season;
        altLogoIndex = 20 + season;
    }

    /**
     * Derives the vertical layout from font and bar metrics; it must run after the sprites are
     * loaded and after loadCurrentDate, because the header height depends on the season logo.
     */
    public static void computeLayout() {
        lineHeight = SpriteLoader.layers[0].getLineHeight();
        bottomBarHeight = SpriteLoader.barMetrics[5];
        tabHeight = SpriteLoader.barMetrics[4];
        marginX = GameScreen.width >> 4;
        listHeight = GameScreen.height - bottomBarHeight;
        // With no logo sprite loaded, the header takes no space.
        if (SpriteLoader.isLoaded(logoIndex)) {
            headerHeight = SpriteLoader.gfxObjects[logoIndex].getFrameHeight(0) + 2;
        } else {
            headerHeight = 0;
        }
        listHeight -= headerHeight;
        scrollWidth = (GameScreen.width * 90) / 100;
        listTop = SpriteLoader.barMetrics[8] + lineHeight;
        listTop = listTop + (SpriteLoader.barMetrics[9] << 1);
        listBottom = bottomBarHeight;
        // Places listBottom inside the bottom bar: the line sits half the leftover bar height plus
        // 3 pixels below the bar's top edge.
        listBottom = GameScreen.height - listBottom + ((listBottom - lineHeight) >> 1) + 3;
    }

    /**
     * Sizes the chat panels to a whole number of tiles of sprite 35. Example: width 240, tile 8,
     * padding 6: (240 - 8 - 6 - 12) / 8 = 26 tiles, innerWidth 208, entryWidth 220, gap (6 - 2) <<
     * 1 = 8.
     */
    public static void computeCellSizes() {
        padding = SpriteLoader.gfxObjects[35].getCellWidth(0);
        int tileWidth = SpriteLoader.gfxObjects[35].getFrameWidth(1);
        leftPad = padding;
        entryWidth = GameScreen.width - tileWidth - leftPad;
        entryWidth -= padding << 1;
        entryWidth /= tileWidth;
        innerWidth = entryWidth * tileWidth;
        entryWidth = innerWidth + (padding << 1);
        // Subtraction binds tighter than shift, so this is (padding - 2) * 2.
        gap = padding - 2 << 1;
    }

    /**
     * Counts each arrow highlight down by one frame, stopping at 0.
     */
    public static void tickTimers() {
        if (arrowRightTimer > 0) {
            arrowRightTimer--;
        }
        if (arrowLeftTimer > 0) {
            arrowLeftTimer--;
        }
        if (arrowUpTimer > 0) {
            arrowUpTimer--;
        }
        if (arrowDownTimer > 0) {
            arrowDownTimer--;
        }
    }

    /**
     * Per-frame tick: arrow timers, dialog animation and input, then the frame counter.
     */
    public static void update() {
        tickTimers();
        updateScroll();
        frameCounter++;
    }

    /**
     * Animates the dialog and handles its keys. In phase 2 it slides out and becomes hidden; in
     * phase 1 it slides in and lets the user scroll the text by pixels or by pages.
     */
    private static void updateScroll() {
        if (dialogState == 0) {
            return;
        } else if (dialogState == 2) {
            // Moves half the remaining distance toward scrollWidth << 10 each frame. The shift
            // applies to the whole difference, so the distance shrinks by half per frame, and the
            // dialog is hidden once it is within one pixel of the end.
            scrollPos += (scrollWidth << 10) - scrollPos >> 1;
            if (scrollPos >> 10 >= scrollWidth - 1) {
                dialogState = 0;
            }
        } else {
            // Halving slides the dialog in; it reaches 0 after a number of frames that grows with
            // the log of the start value.
            scrollPos >>= 1;
            // Pixels of text below the visible window when scrolled to the top; 0 or less means
            // that all lines fit.
            int maxScroll = (lineCount - visibleRows) * lineHeight;
            // A dialog that GameFlow shows itself stays open and ignores keys once it has been
            // scrolled to the end.
            if (GameFlow.showsDialog && scrollPixels >= maxScroll) {
                return;
            } else if (scrolling) {
                handleAutoScroll();
            } else if (!waitingForReply) {
                // Smooth scroll toward the target: each step is half the gap, at most 16 pixels,
                // and the scroll snaps to the target once it is within 2 pixels.
                if (scrollTarget > scrollPixels) {
                    int step = scrollTarget - scrollPixels >> 1;
                    if (step > 16) {
                        step = 16;
                    }
                    scrollPixels += step;
                    if (scrollTarget - scrollPixels < 2) {
                        scrollPixels = scrollTarget;
                    }
                    return;
                }
                if (maxScroll > 0) {
                    // Held keys scroll 2 pixels per frame, clamped to 0 and maxScroll - 1, and
                    // scrollOffset follows the pixel position.
                    if (GameUtil.consumeKeyHeld(Canvas.DOWN)) {
                        scrollPixels += 2;
                        if (scrollPixels >= maxScroll) {
                            scrollPixels = maxScroll - 1;
                        }
                        scrollOffset = scrollPixels / lineHeight;
                    } else if (GameUtil.consumeKeyHeld(Canvas.UP)) {
                        scrollPixels -= 2;
                        if (scrollPixels < 0) {
                            scrollPixels = 0;
                        }
                        scrollTarget = scrollPixels;
                        scrollOffset = scrollPixels / lineHeight;
                    }
                }
                boolean press = isConfirmPressed();
                if (press) {
                    // Confirm pages down one window (visibleRows lines), stopping at maxScroll;
                    // confirm at the end starts the slide out.
                    if (scrollPixels < maxScroll) {
                        scrollTarget = scrollPixels + visibleRows * lineHeight;
                        if (scrollTarget > maxScroll) {
                            scrollTarget = maxScroll;
                            return;
                        }
                    } else {
                        dialogState = 2;
                        GameUtil.clearLatchedKeys();
                    }
                }
            }
        }
    }

    /**
     * Paged mode: fire shows the next visibleRows lines, or closes the dialog on the last page;
     * cancel closes it at any time. Latched keys are cleared only when the dialog closes from its
     * last page.
     */
    private static void handleAutoScroll() {
        if (GameScreen.consumeFireKey()) {
            if (scrollOffset + visibleRows >= lineCount) {
                dialogState = 2;
                switch (menuCode) {
                    case 88:
                        GameFlow.changeState(44);
                        break;
                    default:
                        break;
                }
                GameUtil.clearLatchedKeys();
                return;
            }
            scrollOffset += visibleRows;
            if (scrollOffset + visibleRows >= lineCount) {
                dialogLeftKey = 7;
                dialogLeftKey = 6;
            }
        } else if (GameScreen.consumeCancelKey()) {
            dialogState = 2;
            if (scrollOffset + visibleRows >= lineCount) {
                GameUtil.clearLatchedKeys();
            }
        }
    }

    /**
     * A latched FIRE counts without using up the fire key; otherwise the fire key is consumed
     * here.
     */
    private static boolean isConfirmPressed() {
        if (!GameUtil.isKeyLatched(Canvas.FIRE)) {
            return GameScreen.consumeFireKey();
        }
        return true;
    }

    /**
     * Clears a text buffer and the multi-tap state; lastKeyTime is set to now so that the pause
     * timer starts from this call.
     */
    public static void resetInput(char[] dst) {
        lastKey = -1;
        keyRepeat = 0;
        cursorPos = 0;
        lastKeyTime = GameUtil.now();
        keyPressCount = 0;
        keyBlocked = false;
        for (int i = 0; i < dst.length; i++) {
            dst[i] = 0;
        }
        GameScreen.clearKeyQueue();
    }

    /**
     * Sends any visible dialog into its slide out and cancels a pending server wait, so no chained
     * request resumes.
     */
    static void resetState() {
        if (dialogState != 0) {
            dialogState = 2;
        }
        waitingForReply = false;
        transitionY = GameScreen.width << 5;
        transitionX = transitionY;
        GameUtil.clearLatchedKeys();
    }

    /**
     * Draws the colored band under the title line. When the up arrow applies, the band is split
     * around arrow frame 0 at the center. That is on the calendar (state 7) while the current
     * month is shown, or in state 45 after January; those are the cases where UP can change the
     * month.
     */
    public static void drawTitleBand(Graphics g) {
        short top = SpriteLoader.barMetrics[8];
        short height = SpriteLoader.barMetrics[9];
        g.setColor(-1506722);
        // && binds tighter than ||, so each state check pairs with its own month test.
        if (viewMonth == monthIndex && GameFlow.currentState == 7 || GameFlow.currentState == 45 && viewMonth > 0) {
            SpriteSheet arrows = SpriteLoader.gfxObjects[14];
            int arrowWidth = arrows.getFrameWidth(0);
            g.fillRect(0, top + lineHeight, GameScreen.centerX - arrowWidth, height);
            g.fillRect(GameScreen.centerX + arrowWidth, top + lineHeight, GameScreen.centerX - arrowWidth, height);
            arrows.drawFrame(g, GameScreen.centerX, top + lineHeight + height, 0, 0);
        } else {
            g.fillRect(0, top + lineHeight, GameScreen.width, height);
        }
    }

    public static void drawCenteredLabel(Graphics g, int top) {
        // Centers the bar sprite horizontally; the shift halves the whole difference.
        int left = GameScreen.width - SpriteLoader.gfxObjects[SpriteLoader.barIndex].getFrameWidth(0) >> 1;
        SpriteLoader.gfxObjects[SpriteLoader.barIndex].draw(g, left, top, 0);
    }

    /**
     * Draws a one-pixel separator line at the top of the bottom bar and fills the rest with the
     * theme color from palette.
     */
    static void drawBottomBar(Graphics g) {
        short barHeight = SpriteLoader.barMetrics[5];
        int top = GameScreen.height - barHeight;
        g.setColor(-1);
        g.fillRect(0, top, GameScreen.width, 1);
        g.setColor(palette[colorIndex + 4]);
        g.fillRect(0, top + 1, GameScreen.width, barHeight - 1);
    }

    /**
     * Direction 1 is right, 2 left, 3 up and 4 down. Lighting one arrow turns off its opposite,
     * and horizontal presses also reset transitionX. The key is stored for any direction.
     */
    public static void onKeyPressed(int direction, int key) {
        switch (direction) {
            case 1:
                arrowRightTimer = 5;
                arrowLeftTimer = 0;
                transitionX = 0;
                break;
            case 2:
                arrowLeftTimer = 5;
                arrowRightTimer = 0;
                transitionX = 0;
                break;
            case 3:
                arrowUpTimer = 5;
                arrowDownTimer = 0;
                break;
            case 4:
                arrowDownTimer = 5;
                arrowUpTimer = 0;
                break;
            default:
                break;
        }
        pressedKey = key;
    }

    /**
     * Encodes the text for the given font and wraps it to maxWidth; lineCount drives the paging
     * limits of the dialog.
     */
    private static void loadPage(String text, int maxWidth, int fontIndex) {
        pageBytes = SpriteLoader.layers[fontIndex].encodeText(text);
        lineCount = SpriteLoader.layers[fontIndex].wrapText(pageBytes, maxWidth);
    }

    /**
     * Reads record 1 unless in demo mode. Layout: byte 0 version, 2 and 3 savedGames, 4 layout
     * style, 5 theme, 6 streak, 7 alarm flag, 8 and 9 points, 10 to 12 last day, month and year -
     * 2009, then 62 little-endian shorts of dayStatus from byte 13.
     */
    public static void loadSettings() {
        byte[] arr = null;
        if (!AppInfo.demoEnabled) {
            arr = GameUtil.loadData(1);
            recordVersion = arr[0];
            streakDays = arr[6];
            byte savedDay = arr[10];
            byte savedMonth = arr[11];
            // The year is stored as a signed byte offset from 2009.
            int savedYear = arr[12] + 2009;
            int savedOffset = dayOfYearOffset(savedDay, savedMonth, savedYear);
            int currentOffset = dayOfYearOffset(dayOfMonth, monthIndex, year);
            // Masking after the shift undoes sign extension, so each 16-bit value is read as
            // unsigned.
            totalPoints = arr[8] & 0xff;
            totalPoints |= arr[9] << 8 & 0xff00;
            savedGames = arr[2] & 0xff;
            savedGames |= arr[3] << 8 & 0xff00;
            // The streak grows on a play the next day within the same year, or on 1 January after
            // a save on 31 December (zero-based day 30 of month 11). It stays the same on the same
            // day, is capped at 4, and falls back to 1 after any other gap.
            if (currentOffset - savedOffset == 1 && year == savedYear || (currentOffset == 0 && savedDay == 30 && savedMonth == 11 && year - savedYear == 1)) {
                if (streakDays != 4) {
                    streakDays++;
                }
            } else if (currentOffset != savedOffset || year != savedYear) {
                streakDays = 1;
            }
            alarmFlag = arr[7];
            layoutStyle = arr[4];
            themeIndex = arr[5];
            int offset = 13;
            for (int i = 0; i < dayStatus.length; i++) {
                int low = arr[offset] & 0xff;
                offset++;
                // Stored values are unsigned 16-bit, so the markers 0x4321 and 0x4322 keep their
                // values through a save and load.
                int value = low | arr[offset] << 8 & 0xff00;
                offset++;
                dayStatus[i] = value;
            }
            updateHistory(savedMonth, savedYear);
        }
    }

    /**
     * Compares the saved month with the current one, both counted in months since January 2009.
     * For example, a save in November 2011 (34) and now December 2011 (35) differ by one, so the
     * current scores move to the previous-month half and the current half is cleared. A save in
     * the future marks all days; a gap of two or more months clears everything.
     */
    private static void updateHistory(int savedMonth, int savedYear) {
        int index = 12 * (savedYear - 2009) + savedMonth;
        int savedIndex = 12 * (year - 2009) + monthIndex;
        if (index > savedIndex) {
            fillStatus(0x4322);
        } else if (savedIndex - index > 1) {
            fillStatus(0x4321);
        } else if (savedIndex - index == 1) {
            for (int i = 0; i < 31; i++) {
                dayStatus[i + 31] = dayStatus[i];
                dayStatus[i] = 0x4321;
            }
        }
        recalcTotal();
    }

    /**
     * Only entries below 0x4321 are real scores; both markers are skipped.
     */
    private static void recalcTotal() {
        totalScore = 0;
        for (int i = 0; i < 31; i++) {
            if (dayStatus[i] < 0x4321) {
                totalScore += dayStatus[i];
            }
        }
    }

    /**
     * Fills both halves; the total is 0 because no real scores remain.
     */
    private static void fillStatus(int value) {
        for (int i = 0; i < dayStatus.length; i++) {
            dayStatus[i] = value;
        }
        totalScore = 0;
    }

    /**
     * Zero-based day of the year. Example: day 0 of month 2 in 2012 gives 31 + 28 + 1 = 60.
     */
    private static int dayOfYearOffset(int day, int month, int year) {
        for (int i = 0; i < month; i++) {
            day += daysPerMonth[i];
            if ((year & 3) == 0 && i == 1) {
                day++;
            }
        }
        return day;
    }

    /**
     * Puts the profile back to its first-run state and marks every day of both months as unscored.
     */
    public static void resetSettings() {
        savedGames = 0;
        totalPoints = 0;
        themeIndex = 0;
        streakDays = 1;
        loadCurrentDate();
        recordVersion = 0;
        ApiClient.userId = "NEW";
        for (int i = 0; i < 8; i++) {
            inputChars[i] = ' ';
        }
        colorIndex = 0;
        alarmFlag = 0;
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 8; col++) {
                GameScreen.stats[row][col] = 0;
            }
        }
        fillStatus(0x4321);
        layoutStyle = 0;
    }

    /**
     * Writes the same layout that loadSettings reads; bytes 1 and 138 to 174 stay 0, and today's
     * date is stored so that the next load can work out the streak.
     */
    public static void saveSettings() {
        if (!AppInfo.demoEnabled) {
            byte[] arr = new byte[175];
            arr[1] = 0;
            arr[0] = recordVersion;
            arr[2] = (byte) (savedGames & 255);
            arr[3] = (byte) ((savedGames >> 8) & 255);
            arr[4] = layoutStyle;
            arr[5] = (byte) themeIndex;
            arr[6] = (byte) streakDays;
            arr[7] = alarmFlag;
            arr[8] = (byte) (totalPoints & 255);
            arr[9] = (byte) (totalPoints >> 8);
            arr[10] = (byte) dayOfMonth;
            arr[11] = (byte) monthIndex;
            arr[12] = (byte) (year - 2009);
            int offset = 13;
            for (int i = 0; i < dayStatus.length; i++) {
                arr[offset] = (byte) (dayStatus[i] & 255);
                offset++;
                arr[offset] = (byte) ((dayStatus[i] >> 8) & 255);
                offset++;
            }
            GameUtil.saveData(1, arr);
        }
    }

    /**
     * Points the calendar at the current month with today selected. Example: the 1st falls in
     * column 4 and today is day 9 (the 10th): cell 13 gives column 6, row 1.
     */
    static void syncToToday() {
        loadCurrentDate();
        selectedIndex = dayOfMonth;
        viewMonth = monthIndex;
        viewYear = year;
        viewWeekdayOffset = weekday;
        int cell = selectedIndex + viewWeekdayOffset;
        selectedWeekday = cell % 7;
        selectedWeekRow = cell / 7;
        layoutDays();
    }

    /**
     * On the calendar (state 7), builds the day codes for the viewed month from a seed made of
     * month times year, so a month gets the same games on every visit. Game types 1 to 12 repeat
     * in order and are then shuffled.
     */
    private static void layoutDays() {
        if (GameFlow.currentState == 7) {
            int dayCount = daysInViewMonth();
            GameScreen.seedRandom(viewMonth * viewYear);
            int type = 1;
            for (int i = 0; i < dayCount; i++) {
                // The low 24 bits hold a random value below 2^23, which later seeds that day's
                // game.
                dayCodes[i] = (type << 24) | (GameScreen.randomRange(8388608) & 0xFFFFFF);
                if (++type > 12) {
                    type = 1;
                }
            }
            for (int i = 0; i < dayCount; i++) {
                int j = GameScreen.randomRange(dayCount);
                int temp = dayCodes[j];
                dayCodes[j] = dayCodes[i];
                dayCodes[i] = temp;
            }
            // The last row gives columns 3 to 6 to the monthly total, so only 31 day cells fit in
            // rows 0 to 4. A month whose day count plus start column is over 31 needs row 5; the
            // largest case is 31 + 6 = 37.
            lastWeekRow = 5;
            if (daysInViewMonth() + viewWeekdayOffset <= 31) {
                lastWeekRow--;
            }
            return;
        }
        // Elsewhere the last row is the row of the month's last day.
        lastWeekRow = (daysInViewMonth() + viewWeekdayOffset - 1) / 7;
    }

    /**
     * Calendar input: it runs the server chain while a reply is awaited, waits for confirm while a
     * dialog is shown, and otherwise moves the cursor and starts a game or the leaderboard.
     */
    public static void handleInput() {
        if (waitingForReply) {
            handleServerReply();
            if (pendingRequest == -1 && checkAck()) {
                return;
            }
        } else if (dialogState == 1) {
            checkPendingDialog();
        } else {
            boolean fire = false;
            if (GameUtil.isKeyLatched(Canvas.UP)) {
                // Only the current month and the one before it can be reached: UP leaves the
                // current month from the top row and DOWN returns to it from the last row.
                if (selectedWeekRow == 0) {
                    if (viewMonth == monthIndex) {
                        previousMonth();
                    }
                } else {
                    selectedWeekRow--;
                }
            } else if (GameUtil.isKeyLatched(Canvas.DOWN)) {
                if (selectedWeekRow == lastWeekRow) {
                    if (viewMonth != monthIndex) {
                        nextMonth();
                    }
                } else {
                    selectedWeekRow++;
                }
            } else if (GameUtil.isKeyLatched(Canvas.LEFT)) {
                // On the last row, columns 3 to 6 form one summary cell, treated as a single stop
                // at column 3. LEFT from it goes to 2 and from 0 wraps to 3; RIGHT from 2 enters
                // it and from it wraps to 0.
                if (selectedWeekRow == lastWeekRow) {
                    if (selectedWeekday >= 3) {
                        selectedWeekday = 2;
                    } else if (selectedWeekday > 0) {
                        selectedWeekday--;
                    } else {
                        selectedWeekday = 3;
                    }
                } else if (selectedWeekday > 0) {
                    selectedWeekday--;
                } else {
                    selectedWeekday = 6;
                }
            } else if (GameUtil.isKeyLatched(Canvas.RIGHT)) {
                if (selectedWeekRow == lastWeekRow) {
                    if (selectedWeekday <= 2) {
                        selectedWeekday++;
                    } else {
                        selectedWeekday = 0;
                    }
                } else if (selectedWeekday < 6) {
                    selectedWeekday++;
                } else {
                    selectedWeekday = 0;
                }
            }
            // Any key bit in mask 0x20210 counts as fire.
            if ((GameScreen.keysPressed & 0x20210) != 0) {
                fire = true;
            }
            selectedIndex = selectedWeekRow * 7 + selectedWeekday - viewWeekdayOffset;
            if (fire) {
                // Only days of the current month up to today can be played; the low 24 bits of the
                // code seed the game and the high byte picks the game type.
                if (viewMonth == monthIndex && selectedIndex >= 0 && selectedIndex <= dayOfMonth) {
                    int encoded = dayCodes[selectedIndex];
                    GameScreen.seedRandom(encoded & 0xFFFFFF);
                    GameScreen.startGame(encoded >> 24, 2);
                } else if (AppInfo.hiscoreEnabled && selectedWeekRow == lastWeekRow && selectedWeekday >= 3) {
                    pendingMonth = viewMonth;
                    if (ApiClient.userId.compareTo("NEW") == 0) {
                        returnScreen = 31;
                        GameFlow.changeState(30);
                        GameScreen.keysPressed = 0;
                    } else {
                        GameFlow.changeState(31);
                        requestServer((short) 0x305);
                    }
                }
            }
        }
    }

    /**
     * Draws the month grid. With showData it also shows scores, the monthly total cell, the bottom
     * tab with the selected day's info and the arrow to the next month; without it, a caption is
     * drawn above the grid. The selection outline is drawn last so that it is on top.
     */
    public static void drawCalendarGrid(Graphics g, boolean showData) {
        boolean hasData = false;
        int selectX = 0;
        int selectY = 0;
        int days = daysInViewMonth();
        cellSize = getCellSize();
        // Centers 7 cells of cellSize plus a 1-pixel gap each.
        gridLeft = GameScreen.width - 7 * (cellSize + 1) - 1 >> 1;
        int y = listTop;
        if (!showData) {
            drawText(g, GameUtil.getWord(153), GameScreen.centerX, y, 1, 0);
            y += lineHeight;
        }
        // Spare height below the grid, split in three; one third goes above the weekday headers
        // and one above the bottom tab.
        bottomGap = GameScreen.height - bottomBarHeight - y - lineHeight - (cellSize + 1) * 6;
        if (showData) {
            bottomGap -= SpriteLoader.barMetrics[4];
        }
        if (bottomGap < 0) {
            bottomGap = 0;
        } else {
            bottomGap /= 3;
        }
        y += bottomGap;
        drawText(g, new StringBuffer().append(GameUtil.getWord(96 + viewMonth).toLowerCase()).append(" ").append(viewYear).toString(),
                GameScreen.width - SpriteLoader.barMetrics[7],
                SpriteLoader.barMetrics[8],
                8, 0);
        for (int i = 0; i < 7; i++) {
            drawText(g, GameUtil.getWord(89 + i), gridLeft + i * (cellSize + 1) + (cellSize >> 1), y, 1, 0);
        }
        y += lineHeight;
        listTopY = y;
        for (int row = 0; row <= lastWeekRow; row++) {
            int x = gridLeft;
            for (int col = 0; col < 7; col++) {
                int day = row * 7 + col - viewWeekdayOffset;
                if (row == lastWeekRow && col >= 3 && showData) {
                    if (col == 3) {
                        int xx = x;
                        // The summary cell is built from the frames of sprite 33 from index 33 to
                        // the end, placed side by side.
                        for (int frame = 33; frame < SpriteLoader.gfxObjects[33].getFrameCount(); frame++) {
                            SpriteLoader.gfxObjects[33].drawFrame(g, xx, y, frame, 0);
                            xx += SpriteLoader.gfxObjects[33].getFrameWidth(frame);
                        }
                        // The selection is on the summary cell, so the outline is later drawn four
                        // cells wide.
                        if (selectedIndex + viewWeekdayOffset >= lastWeekRow * 7 + 3) {
                            selectX = x;
                            selectY = y;
                            hasData = true;
                        }
                        drawText(g, new Integer(totalScore).toString(), x + (cellSize << 1),
                                y + (cellSize >> 1), 3, 1);
                    }
                    break;
                }
                // Padding cells before the 1st and after the last day use frame 11 and get no
                // number.
                if (day < 0 || day >= days) {
                    SpriteLoader.gfxObjects[33].drawFrame(g, x, y, 11, 0);
                } else {
                    // Each 11-frame group has a background at offset 0 and the digits 0 to 9 at
                    // offsets 1 to 10. Group 0 is a normal day, 11 a future or past-month day and
                    // 22 a scored day.
                    int frameBase = 0;
                    if (showData) {
                        if (viewMonth != monthIndex || dayOfMonth < day) {
                            frameBase = 11;
                        } else if (dayStatus[day] < 0x4321) {
                            frameBase = 22;
                        }
                    }
                    SpriteLoader.gfxObjects[33].drawFrame(g, x, y, frameBase, 0);
                    frameBase++;
                    int xx = x + 1;
                    int yy = y + (cellSize - SpriteLoader.gfxObjects[33].getCellHeight(1) >> 1);
                    // Days are shown counted from 1. Day 14 draws frames base + 1 and base + 5
                    // ("15"); a one-digit day is centered on its own.
                    if (day < 9) {
                        int frame = frameBase + (day + 1);
                        xx += cellSize - SpriteLoader.gfxObjects[33].getCellWidth(frame) >> 1;
                        SpriteLoader.gfxObjects[33].drawFrame(g, xx, yy, frame, 0);
                    } else {
                        int frame1 = frameBase + (day + 1) / 10;
                        int frame2 = frameBase + (day + 1) % 10;
                        int w1 = SpriteLoader.gfxObjects[33].getCellWidth(frame1) + 1;
                        int w2 = SpriteLoader.gfxObjects[33].getCellWidth(frame2);
                        xx += cellSize - w1 - w2 >> 1;
                        SpriteLoader.gfxObjects[33].drawFrame(g, xx, yy, frame1, 0);
                        SpriteLoader.gfxObjects[33].drawFrame(g, xx + w1, yy, frame2, 0);
                    }
                    if (showData) {
                        int status = viewMonth == monthIndex ? dayStatus[day] : dayStatus[day + 31];
                        // Marked days get a small red triangle in the top-left corner, a quarter
                        // of the cell wide, with its rows narrowing downward.
                        if (status == 0x4322) {
                            g.setColor(-65536);
                            int size = cellSize / 4;
                            for (int i = 0; i < size; i++) {
                                if (i == 0) {
                                    g.fillRect(x + 3, y + 2 + i, size - i - 1, 1);
                                } else {
                                    g.fillRect(x + 2, y + 2 + i, size - i, 1);
                                }
                            }
                        }
                    }
                }
                if (day == selectedIndex) {
                    selectX = x;
                    selectY = y;
                }
                x += cellSize + 1;
            }
            y += cellSize + 1;
        }
        int barTop = GameScreen.height - bottomBarHeight - tabHeight - bottomGap;
        int arrowY = barTop + tabHeight;
        // The down arrow shows when DOWN can change the month: on the calendar while the previous
        // month is shown, or in state 45 before December.
        if (showData && viewMonth != monthIndex || GameFlow.currentState == 45 && viewMonth < 11) {
            SpriteLoader.gfxObjects[14].drawFrame(g, GameScreen.centerX, arrowY, 2, 0);
        }
        if (showData) {
            drawHeaderBand(g, barTop);
            int textY = barTop + (SpriteLoader.gfxObjects[34].getDisplayHeight() - lineHeight >> 1);
            if (AppInfo.hiscoreEnabled && selectedWeekRow == lastWeekRow && selectedWeekday >= 3) {
                drawText(g, GameUtil.getWord(152), GameScreen.centerX, textY, 1, 1);
            } else if (selectedIndex >= 0 && selectedIndex < days && showData) {
                int status = viewMonth == monthIndex ? dayStatus[selectedIndex] : dayStatus[selectedIndex + 31];
                // Future days of the current month show "?"; otherwise the game type's name, with
                // " - score" added when the day has been scored.
                String value = viewMonth == monthIndex && selectedIndex > dayOfMonth ? "?" : GameUtil.getWord(26 + (dayCodes[selectedIndex] >> 24) - 1);
                if (status < 0x4321) {
                    value = new StringBuffer().append(value).append(" - ").append(status).toString();
                }
                drawText(g, value, GameScreen.centerX, textY, 1, 1);
            }
        }
        drawFrame(g, selectX, selectY, hasData ? (cellSize + 1) * 4 - 1 : cellSize, cellSize);
    }

    /**
     * Length of the viewed month, with 29 days for February in years divisible by 4.
     */
    private static int daysInViewMonth() {
        int days = daysPerMonth[viewMonth];
        if ((viewYear & 3) == 0 && viewMonth == 1) {
            days++;
        }
        return days;
    }

    /**
     * Moves to the next month. The new start column is the old one plus the length of the month
     * being left, mod 7: a 31-day month starting in column 4 gives (4 + 31) % 7 = 0. The cursor
     * goes to the top row.
     */
    private static void nextMonth() {
        int dayCount = daysInViewMonth();
        if (viewMonth == 11) {
            viewMonth = 0;
            viewYear++;
        } else {
            viewMonth++;
        }
        viewWeekdayOffset += dayCount;
        viewWeekdayOffset %= 7;
        layoutDays();
        selectedWeekRow = 0;
    }

    /**
     * Moves to the previous month and pulls the start column back by that month's length. Java's %
     * keeps the sign, so the result is normalized: start 0, 30-day previous month gives -30 % 7 =
     * -2, then 5. The cursor goes to the last row.
     */
    private static void previousMonth() {
        if (viewMonth == 0) {
            viewMonth = 11;
            viewYear--;
        } else {
            viewMonth--;
        }
        int dayCount = daysInViewMonth();
        viewWeekdayOffset -= dayCount;
        viewWeekdayOffset %= 7;
        if (viewWeekdayOffset < 0) {
            viewWeekdayOffset += 7;
        }
        layoutDays();
        selectedWeekRow = lastWeekRow;
    }

    /**
     * Records a score only on a current-month day that has none yet and updates the total; it
     * returns false when the day already holds a score, so the first score stays.
     */
    public static boolean setDayScore(int score) {
        if (dayStatus[selectedIndex] >= 0x4321) {
            dayStatus[selectedIndex] = score;
            recalcTotal();
            return true;
        }
        return false;
    }

    public static void showMessageId(int id, int leftKey, int rightKey, int icon) {
        showDialog(GameUtil.getWord(id), leftKey, rightKey, icon);
    }

    /**
     * Wraps the text to the dialog width minus the border frame, opens the dialog with its scroll
     * reset, and clears latched keys so the key that opened it does not also confirm it. Text
     * longer than one window replaces the caller's soft keys with left key 4 and no right key.
     */
    private static void showDialog(String text, int leftKey, int rightKey, int icon) {
        loadPage(text, scrollWidth - SpriteLoader.gfxObjects[11].getFrameWidth(1), 0);
        dialogState = 1;
        scrollOffset = 0;
        scrollPixels = 0;
        scrollTarget = 0;
        scrolling = false;
        dialogIcon = icon;
        if (lineCount > visibleRows) {
            dialogLeftKey = 4;
            dialogRightKey = -1;
        } else {
            dialogLeftKey = leftKey;
            dialogRightKey = rightKey;
        }
        GameUtil.clearLatchedKeys();
    }

    /**
     * Confirm can close the dialog only after it has fully slid in.
     */
    private static void checkPendingDialog() {
        if (scrollPos == 0 && isConfirmPressed()) {
            dialogState = 2;
        }
    }

    /**
     * Builds the dialog from square tiles of sprite 11. Even frames are used for the inner columns
     * and odd frames for the last column; 0 and 1 are the top, 2 and 3 the middle and 4 and 5 the
     * bottom. It then draws the scroll arrows, the icon at the top center and the visible part of
     * pageBytes, all shifted left by the slide offset.
     */
    public static void drawDialog(Graphics g) {
        int extra = 0;
        int cellWidth = SpriteLoader.gfxObjects[11].getFrameWidth(0);
        int tilesX = scrollWidth / cellWidth;
        int rows;
        if (lineCount <= visibleRows) {
            rows = lineCount;
        } else {
            rows = visibleRows;
        }
        // One extra line of height leaves room for the icon and the border.
        int totalHeight = lineHeight * (rows + 1);
        int tilesY = totalHeight / cellWidth;
        if (totalHeight % cellWidth != 0) {
            tilesY++;
        }
        // A partial tile is drawn hanging off the left edge, so the right edge lands exactly on
        // scrollWidth. Example: width 216 and tile 20 give 11 tiles starting at x = -4.
        if (scrollWidth % cellWidth != 0) {
            extra = -(cellWidth - scrollWidth % cellWidth);
            tilesX++;
        }
        // Centered on two thirds of the screen height, then moved up if it would overlap the
        // bottom bar.
        int startY = (GameScreen.height * 2) / 3 - (totalHeight >> 1);
        if (startY + totalHeight > GameScreen.height - bottomBarHeight) {
            startY = GameScreen.height - bottomBarHeight - totalHeight;
        }
        int slide = scrollPos >> 10;
        int x = extra - slide;
        while (tilesX > 0) {
            int tile = (tilesX == 1) ? 1 : 0;
            int y = startY;
            SpriteLoader.gfxObjects[11].drawFrame(g, x, y, 0 + tile, 0);
            for (int i = 0; i < tilesY - 2; i++) {
                y += cellWidth;
                SpriteLoader.gfxObjects[11].drawFrame(g, x, y, 2 + tile, 0);
            }
            SpriteLoader.gfxObjects[11].drawFrame(g, x, y + cellWidth, 4 + tile, 0);
            x += cellWidth;
            tilesX--;
        }
        int maxScroll = (lineCount - visibleRows) * lineHeight;
        if (maxScroll > 0) {
            if (scrollPixels > 0) {
                SpriteLoader.gfxObjects[14].drawFrame(g, scrollWidth - (cellWidth >> 1) - slide, startY + totalHeight - cellWidth - 1, 0, 0);
            }
            if (scrollPixels < maxScroll - 1) {
                SpriteLoader.gfxObjects[14].drawFrame(g, scrollWidth - (cellWidth >> 1) - slide, startY + totalHeight - cellWidth + 1, 2, 0);
            }
        }
        SpriteLoader.gfxObjects[12].drawFrame(g, (scrollWidth >> 1) - slide, startY, dialogIcon, 0);
        int textTop = startY + (((cellWidth * tilesY) - rows * lineHeight) >> 1);
        int textLeft = (scrollWidth - (SpriteLoader.gfxObjects[11].getFrameWidth(1) - 6) >> 1) - slide;
        // Text is clipped to visibleRows lines and offset by scrollPixels.
        SpriteLoader.layers[0].drawBytesInner(g, pageBytes, textLeft, textTop, pageTextStyle, visibleRows * lineHeight, scrollPixels, 1);
        drawClip(g);
    }

    /**
     * Queues a server command and shows a waiting message: 150 for a chat fetch and 147 otherwise.
     * The request itself is sent on a later frame by handleServerReply.
     */
    private static void requestServer(short command) {
        waitingForReply = true;
        pendingRequest = command;
        showMessageId(command == 0x202 ? 150 : 147, -1, -1, 1);
    }

    /**
     * Sends the pending command once the waiting dialog has slid in, one request per call. Some
     * steps queue a follow-up command and return, so the caller's "pendingRequest == -1" check
     * marks the end of the chain.
     */
    private static void handleServerReply() {
        if (scrollPos == 0 && pendingRequest != -1) {
            switch (pendingRequest) {
                case 0x201:
                    // Posting a chat message is followed by a fetch of the latest messages, and
                    // the input buffer is cleared.
                    serverReply = ApiClient.fetchLinesWith(pendingRequest,
                            charsToTrimmedString(inputBuffer));
                    if (checkAck()) {
                        pendingRequest = 0x202;
                        resetInput(inputBuffer);
                        return;
                    }
                    pendingRequest = -1;
                    return;
                case 0x202:
                    serverReply = ApiClient.fetchLinesWith(pendingRequest,
                            new Integer(10).toString());
                    parseChat();
                    pendingRequest = -1;
                    return;
                case 0x305:
                    // The score and month are sent joined by "%09", a percent-encoded tab.
                    serverReply = ApiClient.fetchLinesWith(pendingRequest,
                            new StringBuffer()
                                    .append(String.valueOf(totalScore))
                                    .append("%09").append(String.valueOf(pendingMonth))
                                    .toString());
                    pendingRequest = 0x30d;
                    return;
                case 0x30d:
                    serverReply = ApiClient.fetchLinesWith((short) 0x30d,
                            new StringBuffer().append("1%091%09").append(String.valueOf(pendingMonth)).toString());
                    serverCount = 0;
                    // The first query fills the entries around the player into slots 5 to 7, and
                    // 0x30a fills the top five into slots 0 to 4. If the player's rank is within
                    // the top list, the nearby rows are hidden.
                    if (checkAck() && serverReply.length > 1) {
                        extraRows = parseEntryLines(5, 8);
                        serverReply = ApiClient.fetchLinesWith((short) 0x30a,
                                new StringBuffer().append(String.valueOf(5)).append("%09").append(String.valueOf(pendingMonth)).toString());
                        if (checkAck()) {
                            serverCount = parseEntryLines(0, 5);
                        }
                        if (totalCount <= serverCount) {
                            extraRows = 0;
                        }
                    }
                    pendingRequest = -1;
                    return;
                default:
                    serverReply = ApiClient.fetchLines(pendingRequest);
                    pendingRequest = -1;
                    break;
            }
        }
    }

    /**
     * Turns reply lines with more than three tab-separated fields into "name: text" in lower case,
     * wrapped to the panel width. The reply's last line goes to index 0, so it is drawn nearest
     * the input row.
     */
    private static void parseChat() {
        if (checkAck()) {
            int index = 0;
            for (int i = serverReply.length - 1; i > 0; i--) {
                String[] parts = ApiClient.splitTabs(serverReply[i]);
                if (parts.length > 3) {
                    chatTexts[index] = wrapText(new StringBuffer().append(parts[1].toLowerCase()).append(": ").append(parts[3].toLowerCase()).toString(), innerWidth, 2);
                    chatLineCounts[index] = wrappedLines;
                    index++;
                }
            }
        }
    }

    /**
     * Starts registration with the cursor on the name row; the birth year starts at the current
     * year the first time.
     */
    public static void openNameEntry() {
        entryRow = 0;
        resetInput(inputChars);
        if (birthYear == -1) {
            birthYear = year;
        }
    }

    /**
     * Opens the birth-date picker at day 0 of January of birthYear, stepping back one month at a
     * time from the current month. Example: March 2024 with birthYear 2024 takes two steps.
     */
    public static void resetCursor() {
        loadCurrentDate();
        selectedIndex = 0;
        viewMonth = monthIndex;
        viewYear = year;
        viewWeekdayOffset = weekday;
        while (viewYear > birthYear || viewMonth != 0) {
            previousMonth();
        }
        int cell = selectedIndex + viewWeekdayOffset;
        selectedWeekday = cell % 7;
        selectedWeekRow = cell / 7;
        layoutDays();
    }

    /**
     * Registration name screen. Cancel goes back to where registration was started, fire moves on
     * to the date picker once the name is not empty, and the other keys edit the name or the birth
     * year. The left soft-key label switches between 4 and 186 depending on whether the name is
     * empty.
     */
    public static void handleNameInput() {
        if (inputChars[0] != 0 && inputChars[0] != ' ') {
            GameFlow.leftKeyLabel = 4;
        } else {
            GameFlow.leftKeyLabel = -1;
        }
        if (GameScreen.consumeCancelKey()) {
            if (returnScreen == 43) {
                GameFlow.changeState(1);
            } else {
                GameFlow.changeState(7);
            }
        } else if (GameScreen.consumeFireKey()) {
            if (inputChars[0] != ' ' && inputChars[0] != 0) {
                GameFlow.changeState(45);
            }
        } else if (entryRow == 0) {
            // Cursor keys act only in a call where no character was typed. Bit 8 moves to the year
            // row, bits 1 and 2 move the cursor within the 8 cells, and key 0 blanks the current
            // cell.
            if (!handleTextInput(inputChars, false)) {
                if (inputChars[0] == 0) {
                    GameFlow.leftKeyLabel = 186;
                } else {
                    GameFlow.leftKeyLabel = 4;
                }
                if ((GameScreen.keysPressed & 8) != 0) {
                    entryRow++;
                    lastKey = -1;
                } else if ((GameScreen.keysPressed & 1) != 0 && cursorPos > 0) {
                    cursorPos--;
                    lastKey = -1;
                } else if ((GameScreen.keysPressed & 2) != 0 && cursorPos < 7) {
                    cursorPos++;
                    lastKey = -1;
                } else if (GameUtil.consumeKeyPressed(0)) {
                    inputChars[cursorPos] = ' ';
                    lastKey = -1;
                }
            }
            if (inputChars[0] == 0) {
                GameFlow.leftKeyLabel = 186;
            } else {
                GameFlow.leftKeyLabel = 4;
            }
        } else if (GameUtil.isKeyLatched(Canvas.UP)) {
            entryRow--;
        } else if (GameUtil.isKeyLatched(Canvas.LEFT) && birthYear > 1900) {
            arrowLeftTimer = 5;
            birthYear--;
        } else if (GameUtil.isKeyLatched(Canvas.RIGHT) && birthYear < year) {
            arrowRightTimer = 5;
            birthYear++;
        }
        if (inputChars[0] == 0 || inputChars[0] == ' ') {
            GameFlow.leftKeyLabel = 186;
        }
    }

    public static void handleConfirm() {
        if (waitingForReply) {
            handleServerReply();
            if (pendingRequest == -1 && checkAck()) {
                ApiClient.userId = serverReply[1];
                GameScreen.saveSettings();
                // day and month of birth counted from 1; the picker keeps its own cursor
                int day = selectedIndex + 1;
                int month = viewMonth + 1;
                String text = "";
                // Builds "dd/mm/yyyy": day 4 of month 2 with birth year 1990 gives "05/03/1990".
                if (day < 10) {
                    text = "0";
                }
                text = new StringBuffer().append(text).append(new Integer(day).toString()).toString();
                text = new StringBuffer().append(text).append("/").toString();
                if (month < 10) {
                    text = new StringBuffer().append(text).append("0").toString();
                }
                text = new StringBuffer().append(text).append(new Integer(month).toString()).toString();
                text = new StringBuffer().append(text).append("/").toString();
                serverReply = ApiClient.fetchLinesWith((short) 0x104, new StringBuffer().append(text).append(new Integer(birthYear).toString()).toString());
                if (checkAck()) {
                    serverReply = ApiClient.fetchLinesWith((short) 0x102, charsToTrimmedString(inputChars));
                    if (checkAck()) {
                        sendSaveRequest();
                        if (checkAck()) {
                            GameFlow.changeState(returnScreen);
                            if (returnScreen == 31) {
                                requestServer((short) 0x305);
                            }
                        }
                    }
                }
            }
        } else if (dialogState == 1) {
            checkPendingDialog();
        } else if (GameScreen.consumeCancelKey()) {
            GameFlow.changeState(44);
        } else if (isConfirmPressed()) {
            if (selectedIndex >= 0 && selectedIndex < daysInViewMonth()) {
                requestServer((short) 0x101);
            }
        } else {
            // Unlike the calendar, the picker moves only between January and December of birthYear
            // and does not wrap sideways.
            if (GameUtil.isKeyLatched(Canvas.UP)) {
                if (selectedWeekRow == 0) {
                    if (viewMonth > 0) {
                        previousMonth();
                    }
                } else {
                    selectedWeekRow--;
                }
            } else if (GameUtil.isKeyLatched(Canvas.DOWN)) {
                if (selectedWeekRow == lastWeekRow) {
                    if (viewMonth < 11) {
                        nextMonth();
                    }
                } else {
                    selectedWeekRow++;
                }
            } else if (GameUtil.isKeyLatched(Canvas.LEFT) && selectedWeekday > 0) {
                selectedWeekday--;
            } else if (GameUtil.isKeyLatched(Canvas.RIGHT) && selectedWeekday < 6) {
                selectedWeekday++;
            }
            selectedIndex = selectedWeekRow * 7 + selectedWeekday - viewWeekdayOffset;
        }
    }

    /**
     * Chat screen. Cancel deletes the last character or, on an empty line, leaves the chat. Fire
     * posts the typed text, or only refreshes when the line is empty. The other keys go to the
     * text editor, and the soft-key labels follow whether anything has been typed.
     */
    public static void handleChatInput() {
        if (waitingForReply) {
            handleServerReply();
            if (pendingRequest == -1 && checkAck()) {
                dialogState = 2;
                waitingForReply = false;
            }
        } else if (pendingResend) {
            requestServer((short) 0x202);
            pendingResend = false;
        } else if (GameScreen.consumeCancelKey()) {
            if (cursorPos > 0) {
                cursorPos--;
                inputBuffer[cursorPos] = 0;
            } else if (pendingCode == 0) {
                GameFlow.changeState(1);
            }
        } else if (GameScreen.consumeFireKey()) {
            if (inputBuffer[0] != 0) {
                requestServer((short) 0x201);
            } else {
                requestServer((short) 0x202);
            }
            pendingCode = 0;
        } else {
            handleTextInput(inputBuffer, true);
            if (cursorPos > 0) {
                GameFlow.leftKeyLabel = 148;
                GameFlow.rightKeyLabel = 185;
            } else {
                GameFlow.leftKeyLabel = 149;
                GameFlow.rightKeyLabel = 3;
            }
        }
    }

    /**
     * Draws the messages from the bottom up, above a band that sits over the input row, clipped
     * between the title band and that band. Even indexes sit on the left with tail 1 and odd ones
     * on the right with tail 2; drawing stops once a panel's top reaches the clip line.
     */
    public static void drawChat(Graphics g) {
        int height = measureRow(1);
        int top = GameScreen.height - bottomBarHeight - height;
        top -= SpriteLoader.gfxObjects[35].getCellHeight(9);
        short barHeight = SpriteLoader.barMetrics[9];
        top -= barHeight << 1;
        g.setColor(-1506722);
        g.fillRect(0, top, GameScreen.width, barHeight);
        int clipTop = SpriteLoader.barMetrics[8] + lineHeight + barHeight;
        g.setClip(0, clipTop, GameScreen.width, top - clipTop);
        for (int i = 0; i < 10; i++) {
            if (top > clipTop && chatTexts[i] != null) {
                int tail = 1;
                int x;
                if ((i & 1) == 0) {
                    x = leftPad;
                } else {
                    x = GameScreen.width - leftPad - entryWidth;
                    tail = 2;
                }
                height = measureRow(chatLineCounts[i]);
                top -= height + (gap >> 1);
                drawPanelBody(g, x, top, entryWidth, chatLineCounts[i], tail, false);
                int textY = (height - chatLineCounts[i] * lineHeight >> 1) + top + 1;
                int textX = x + padding;
                int sep = chatTexts[i].indexOf(58);
                // The whole message is drawn in style 2, then the name before ':' is drawn again
                // over it in style 0.
                drawText(g, chatTexts[i], textX, textY, 0, 2);
                drawText(g, chatTexts[i].substring(0, sep), textX, textY, 0, 0);
            }
        }
        drawClip(g);
    }

    /**
     * Draws the input panel and its text. Text wider than the panel is moved left so that its end
     * stays visible, and it is clipped to the inner area. A pending multi-tap character is
     * underlined; otherwise a cursor bar shows for 8 frames in every 16.
     */
    public static void drawChatInput(Graphics g, int x, int y, int tail) {
        int height = measureRow(1);
        drawPanelBody(g, x, y, entryWidth, 1, tail, true);
        x += padding;
        String text = charsToTrimmedString(inputBuffer);
        int width = SpriteLoader.layers[2].measureText(text) + 1;
        if (width > innerWidth - 3) {
            x -= width - (innerWidth - 3);
        }
        g.setColor(-1506722);
        if (lastKey != -1) {
            int charWidth = SpriteLoader.layers[2].measureText(new StringBuffer().append("").append(inputBuffer[cursorPos]).toString());
            g.fillRect(x + width - 2 - charWidth, y + padding + lineHeight - 2, charWidth + 2, 2);
        } else if ((GameScreen.frameCount & 8) != 0) {
            g.fillRect(x + width, y + padding, 3, lineHeight);
        }
        if (inputBuffer[0] != 0) {
            g.setClip(leftPad + padding, 0, innerWidth, GameScreen.height);
            drawText(g, text, x, y + (height - lineHeight >> 1), 0, 2);
            drawClip(g);
        }
    }

    /**
     * Draws a tiled panel from a 3x3 set of frames: 0 to 2 top, 3 to 5 middle, 6 to 8 bottom. The
     * left column comes first, then as many middle tiles as fit, then the right column. Mode 1
     * adds tail frame 9 under the left edge and mode 2 tail frame 10 at the right; the centered
     * sheet uses frame 10 for its first right-edge middle row.
     */
    private static void drawPanelBody(Graphics g, int x, int y, int width, int rows, int mode, boolean centered) {
        SpriteSheet sheet = SpriteLoader.gfxObjects[centered ? 36 : 35];
        int span = width - (padding << 1);
        int capHeight = sheet.getCellHeight(0);
        int rowHeight = sheet.getCellHeight(3);
        int tileWidth = sheet.getCellWidth(1);
        int tiles = span / tileWidth;
        int middleRows = (measureRow(rows) - (padding << 1)) / rowHeight;
        int cy = y;
        sheet.drawFrame(g, x, cy, 0, 0);
        cy += capHeight;
        for (int i = 0; i < middleRows; i++) {
            sheet.drawFrame(g, x, cy, 3, 0);
            cy += rowHeight;
        }
        sheet.drawFrame(g, x, cy, 6, 0);
        int cx = x + padding;
        while (tiles > 0) {
            cy = y;
            sheet.drawFrame(g, cx, cy, 1, 0);
            cy += capHeight;
            for (int i = 0; i < middleRows; i++) {
                sheet.drawFrame(g, cx, cy, 4, 0);
                cy += rowHeight;
            }
            sheet.drawFrame(g, cx, cy, 7, 0);
            cx += tileWidth;
            tiles--;
        }
        cy = y;
        sheet.drawFrame(g, cx, cy, 2, 0);
        cy += capHeight;
        for (int i = 0; i < middleRows; i++) {
            boolean firstRow = centered && i == 0;
            sheet.drawFrame(g, cx, cy, firstRow ? 10 : 5, 0);
            cy += rowHeight;
        }
        sheet.drawFrame(g, cx, cy, 8, 0);
        cy += capHeight - SpriteLoader.barMetrics[11];
        if (mode == 1) {
            sheet.drawFrame(g, x + padding, cy, 9, 0);
        } else if (mode == 2) {
            sheet.drawFrame(g, cx + padding, cy, 10, 8);
        }
    }

    /**
     * Height of a chat panel for a number of text lines: lines times lineHeight minus gap, rounded
     * up to whole middle tiles, plus the padding. Example: lineHeight 12, gap 8, tile 5, padding 6
     * give 1 line: 4, rounded up to 5, total 17.
     */
    public static int measureRow(int rows) {
        int rowHeight = SpriteLoader.gfxObjects[35].getCellHeight(3);
        int height = rows * lineHeight;
        height -= gap;
        rows = height / rowHeight;
        if (height % rowHeight != 0) {
            rows++;
        }
        height = rows * rowHeight;
        height += padding << 1;
        return height;
    }

    private static String charsToString(char[] arr) {
        String text = "";
        for (int i = 0; i < arr.length; i++) {
            text = new StringBuffer().append(text).append(arr[i]).toString();
        }
        return text;
    }

    /**
     * Edits dst and returns true when a character was written. When
     * BoxALMidlet.featureTwoThirtyOne is set, it takes raw key codes from GameUtil (8 deletes, 32
     * is a space when allowed, and lower-case letters, digits and ".!?" are typed in). Otherwise
     * it does keypad multi-tap with keyMap.
     */
    private static boolean handleTextInput(char[] dst, boolean allowSpace) {
        long delta = GameUtil.now() - lastKeyTime;
        keyPressCount++;
        int maxIndex = dst.length - 1;
        if (BoxALMidlet.featureTwoThirtyOne) {
            if (cursorPos > maxIndex) {
                return false;
            }
            int code = GameUtil.getKeysReleased();
            GameUtil.setKeysReleased(0);
            if (code == 8 && cursorPos >= 0) {
                // Deleting at the last cell while it holds a character clears that cell without
                // moving back.
                if (cursorPos > 0 && (cursorPos != maxIndex || dst[cursorPos] == 0)) {
                    cursorPos--;
                }
                dst[cursorPos] = 0;
                return false;
            }
            if (code == 32 && allowSpace) {
                dst[cursorPos] = ' ';
                if (cursorPos < maxIndex) {
                    cursorPos++;
                }
                return true;
            }
            if (code >= 97 && code <= 122 || code >= 48 && code <= 57 || code == 33 || code == 46 || code == 63) {
                dst[cursorPos] = (char) code;
                GameUtil.clearLatchedKeys();
                if (cursorPos < maxIndex) {
                    cursorPos++;
                }
                return true;
            }
            return false;
        }
        // multi-tap: a pause ends the current character
        if (delta > 800L && keyPressCount >= 4 && lastKey != -1) {
            lastKey = -1;
            keyRepeat = 0;
            if (cursorPos < maxIndex) {
                cursorPos++;
            }
        }
        int key = GameScreen.nextKey();
        // nextKey reports a keyMap row plus 1; 0 or less means no key.
        if (key > 0) {
            if (!keyBlocked) {
                key--;
                lastKeyTime = GameUtil.now();
                keyPressCount = 0;
                // A different key commits the pending character and starts the new row at column
                // 0. The same key again cycles through the row: row 1 pressed three times writes
                // a, then b, then c in the same cell, and a fourth press wraps back to a.
                if (key != lastKey) {
                    advanceCursor(maxIndex);
                } else if (delta < 800L || keyPressCount < 4) {
                    keyRepeat++;
                    if (keyRepeat >= keyMap[key].length) {
                        keyRepeat = 0;
                    }
                }
                dst[cursorPos] = keyMap[key][keyRepeat];
                lastKey = key;
            }
            GameUtil.clearLatchedKeys();
            return true;
        }
        // Latched key 11 clears a pending character in place, or, with none pending, steps back
        // and clears the previous cell.
        if (GameUtil.isKeyLatched(11)) {
            if (lastKey == -1) {
                if (cursorPos > 0) {
                    if (cursorPos == dst.length - 1 && !allowSpace) {
                        dst[cursorPos] = 0;
                    }
                    cursorPos--;
                }
            } else {
                lastKey = -1;
                keyRepeat = 0;
            }
            dst[cursorPos] = 0;
        } else if (GameUtil.consumeKeyPressed(0) && cursorPos < maxIndex) {
            advanceCursor(maxIndex);
            if (!keyBlocked && cursorPos < maxIndex) {
                dst[cursorPos] = '0';
                cursorPos++;
                lastKey = -1;
            }
        } else if (GameUtil.isKeyLatched(12) && cursorPos < maxIndex && dst[cursorPos] != ' ') {
            advanceCursor(maxIndex);
            if (!keyBlocked && cursorPos < maxIndex) {
                dst[cursorPos] = ' ';
                cursorPos++;
                dst[cursorPos] = 0;
                lastKey = -1;
            }
        } else {
            keyBlocked = false;
        }
        return false;
    }

    /**
     * Commits a pending character by moving the cursor on, unless it is already on the last cell.
     */
    private static void advanceCursor(int maxIndex) {
        if (lastKey != -1 && cursorPos < maxIndex) {
            cursorPos++;
        }
        keyRepeat = 0;
    }

    /**
     * Draws the registration panel: eight centered name cells, with the cursor outline while the
     * name row has focus, and below them four birth-year cells. When the year row has focus, the
     * year cells get an outline and left and right arrows that light up while their timers run.
     */
    public static void drawEntryPanel(Graphics g) {
        int frameWidth = SpriteLoader.gfxObjects[33].getFrameWidth(0);
        int cellSize = frameWidth - 5;
        int y = listTop;
        int width = GameScreen.width - 8 * (cellSize + 1) - 1;
        int x = width >> 1;
        drawText(g, GameUtil.getWord(143), GameScreen.centerX, y, 1, 0);
        y += lineHeight + (cellSize >> 1);
        for (int i = 0; i < 8; i++) {
            SpriteLoader.gfxObjects[33].drawFrame(g, x, y, 0, 0);
            drawText(g, String.valueOf(inputChars[i]), x + (cellSize >> 1), y + (cellSize >> 1), 3, 2);
            if (i == cursorPos && entryRow == 0) {
                drawFrame(g, x, y, cellSize, cellSize);
            }
            x += cellSize + 1;
        }
        width = GameScreen.width - 4 * (cellSize + 1) - 1;
        x = width >> 1;
        y += cellSize + (cellSize >> 1);
        drawText(g, GameUtil.getWord(144), GameScreen.centerX, y, 1, 0);
        y += lineHeight + (cellSize >> 1);
        if (entryRow == 1) {
            width = (cellSize * 3) + frameWidth;
            drawFrame(g, x, y, width + 3, SpriteLoader.gfxObjects[33].getFrameHeight(0));
            int arrowY = y + (cellSize >> 1);
            SpriteLoader.gfxObjects[14].drawFrame(g, x - 6, arrowY, arrowLeftTimer == 0 ? 7 : 3, 0);
            SpriteLoader.gfxObjects[14].drawFrame(g, x + width + 6, arrowY, arrowRightTimer == 0 ? 5 : 1, 0);
        }
        int step = 1000;
        for (int i = 0; i < 4; i++) {
            SpriteLoader.gfxObjects[33].drawFrame(g, x, y, 0, 0);
            // Digits come from dividing by 1000, 100 and 10; the last cell uses the year itself.
            // 1987 shows 1, 9, 8, 7.
            int digit = i == 3 ? birthYear : birthYear / step;
            step /= 10;
            drawText(g, String.valueOf(digit % 10), x + (cellSize >> 1), y + (cellSize >> 1), 3, 2);
            x += cellSize + 1;
        }
    }

    /**
     * Runs the leaderboard request chain until it finishes, then closes the waiting dialog; cancel
     * returns to the calendar.
     */
    public static void updateLeaderboard() {
        if (pendingRequest != -1) {
            handleServerReply();
            if (pendingRequest == -1 && checkAck()) {
                dialogState = 2;
                waitingForReply = false;
            }
        } else if (GameScreen.consumeCancelKey()) {
            GameFlow.changeState(7);
        }
    }

    /**
     * Lays out the leaderboard in half-line units: 2 per entry, plus 1 for the separator and 2 per
     * nearby entry when the nearby block is shown. Top entries are dropped until everything fits
     * in the height, and spare space goes between rows, at most half a line each. Example: height
     * 200, lineHeight 12, 5 entries: 10 units use 120 of 400, and 28 per unit is capped to 6.
     */
    public static void drawLeaderboard(Graphics g) {
        // The nearby block is shown only when the player's window starts at or after the last rank
        // in the top list.
        boolean showExtra = firstIndex >= serverCount && serverCount > 0;
        int visible = serverCount;
        int height = GameScreen.height - bottomBarHeight - listTop;
        int rows = serverCount * 2;
        if (showExtra) {
            rows += 1 + extraRows * 2;
        }
        while (rows * lineHeight > height * 2) {
            visible--;
            rows -= 2;
        }
        int interior = height * 2 - rows * lineHeight;
        int offset = 0;
        if (rows > 0 && (offset = interior / rows) > lineHeight >> 1) {
            offset = lineHeight >> 1;
        }
        int rowHeight = lineHeight + offset;
        int top = drawEntryRows(g, listTop + offset + (interior - offset * rows) / 4, rowHeight, 0, visible, 1);
        if (showExtra) {
            int barWidth = GameScreen.width - (GameScreen.width >> 3);
            g.setColor(-14671840);
            g.fillRect(GameScreen.width - barWidth >> 1,
                    top + (rowHeight >> 2) - 1,
                    barWidth,
                    SpriteLoader.barMetrics[9]);
            drawEntryRows(g, top + (rowHeight >> 1), rowHeight, 5, extraRows, firstIndex);
        }
    }

    /**
     * Draws count entries from srcStart as rank, name and right-aligned score, starting with rank
     * lineNum, and returns the y below the last row. The rank column is as wide as the largest
     * rank label, and starred entries use style 0 instead of 2.
     */
    private static int drawEntryRows(Graphics g, int y, int rowHeight, int srcStart, int count, int lineNum) {
        int numberWidth = SpriteLoader.layers[0].measureText(new StringBuffer().append(firstIndex + extraRows - 1).append(".").toString());
        int mirrorX = GameScreen.width >> 4;
        for (int i = srcStart; i < count + srcStart; i++) {
            int mode = entryStarred[i] ? 0 : 2;
            drawText(g, new StringBuffer().append(lineNum).append(".").toString(), mirrorX + numberWidth, y, 8, mode);
            drawText(g, entryTitles[i], mirrorX + numberWidth + SpriteLoader.barMetrics[7], y, 0, mode);
            drawText(g, String.valueOf(entryNumbers[i]), GameScreen.width - mirrorX, y, 8, mode);
            y += rowHeight;
            lineNum++;
        }
        return y;
    }

    // reply format: "<first>#[*]name:score#[*]name:score..."
    private static int parseEntryLines(int slot, int end) {
        int nameStart = serverReply[1].indexOf(35);
        boolean firstGroup = slot == 5;
        if (firstGroup) {
            firstIndex = Integer.parseInt(serverReply[1].substring(0, nameStart));
        }
        nameStart++;
        int index = 0;
        int colon;
        do {
            colon = serverReply[1].indexOf(58, nameStart);
            if (colon != -1) {
                if (serverReply[1].substring(nameStart).startsWith("*")) {
                    if (firstGroup) {
                        totalCount = firstIndex + index;
                    }
                    entryStarred[slot] = true;
                    nameStart++;
                } else {
                    entryStarred[slot] = false;
                }
                entryTitles[slot] = serverReply[1].substring(nameStart, colon).toLowerCase();
                colon++;
                int hash = serverReply[1].indexOf(35, colon);
                // The last entry has no '#' after it, so its score runs to the end of the line and
                // the loop stops.
                if (hash == -1) {
                    entryNumbers[slot] = Integer.parseInt(serverReply[1].substring(colon));
                    colon = -1;
                } else {
                    entryNumbers[slot] = Integer.parseInt(serverReply[1].substring(colon, hash));
                }
                nameStart = hash + 1;
                slot++;
                index++;
            }
        } while (colon != -1 && slot < end);
        return index;
    }

    private static boolean checkAck() {
        ackReceived = ApiClient.status == 512 && serverReply[0].compareTo("ACK") == 0;
        if (!ackReceived) {
            showMessageId(146, 4, -1, 1);
            waitingForReply = false;
        }
        return ackReceived;
    }

    /**
     * Sends only the monthly total, with no month.
     */
    private static void sendSaveRequest() {
        serverReply = ApiClient.fetchLinesWith((short) 0x305, new Integer(totalScore).toString());
    }

    /**
     * Wraps text greedily at spaces to maxWidth in the given font, keeps existing newlines and
     * hyphenates words too long for one line. It returns lines joined by '\n' with no newline
     * after the last one, and stores the line count in wrappedLines. lineEnd always marks the
     * start of the word after the last one that fit.
     */
    private static String wrapText(String text, int maxWidth, int fontIndex) {
        int len = text.length();
        int consume = 0;
        int lineEnd = 0;
        int nextNewline = text.indexOf("\n", 0);
        String result = "";
        wrappedLines = 0;
        while (consume < len) {
            if (lineEnd >= len) {
                result = new StringBuffer().append(result).append(text.substring(consume, lineEnd)).toString();
                wrappedLines++;
                consume = len;
                continue;
            }
            int nextSpace = text.indexOf(" ", lineEnd);
            if (nextSpace == -1) {
                nextSpace = len;
            }
            if (nextNewline != -1 && nextSpace > nextNewline) {
                int lineWidth = SpriteLoader.layers[fontIndex].measureText(text.substring(consume, nextNewline));
                // The text up to the newline is too wide, so the words that fit are written first
                // and the rest goes up to the newline.
                if (lineWidth > maxWidth && lineEnd > consume) {
                    result = new StringBuffer().append(result).append(text.substring(consume, lineEnd - 1)).append("\n").toString();
                    wrappedLines++;
                    consume = lineEnd;
                }
                result = new StringBuffer().append(result).append(text.substring(consume, nextNewline)).append("\n").toString();
                wrappedLines++;
                consume = nextNewline + 1;
                lineEnd = consume;
                nextNewline = text.indexOf("\n", consume);
                continue;
            }
            int lineWidth = SpriteLoader.layers[fontIndex].measureText(text.substring(consume, nextSpace));
            // Example: "hello world" fits but "hello world again" does not, so "hello world\n" is
            // written and "again" becomes the last line.
            if (lineWidth > maxWidth) {
                if (lineEnd == consume) {
                    // a single word is too wide: break it with a hyphen
                    int limit = maxWidth - SpriteLoader.layers[fontIndex].measureText("-");
                    int cut = 0;
                    do {
                        // Grows the cut until it reaches the width left after the hyphen, then
                        // backs off one character so the piece stays narrower than that.
                        cut++;
                    } while (SpriteLoader.layers[fontIndex].measureText(text.substring(consume, consume + cut)) < limit);
                    cut--;
                    result = new StringBuffer().append(result).append(text.substring(consume, consume + cut)).append("-\n").toString();
                    wrappedLines++;
                    consume = consume + cut;
                    lineEnd = consume;
                    continue;
                }
                result = new StringBuffer().append(result).append(text.substring(consume, lineEnd - 1)).append("\n").toString();
                wrappedLines++;
                consume = lineEnd;
                continue;
            }
            lineEnd = nextSpace == len ? nextSpace : nextSpace + 1;
        }
        return result;
    }

    /**
     * Collects characters up to the first 0, which marks the end of the typed text.
     */
    private static String charsToTrimmedString(char[] arr) {
        String text = "";
        for (int i = 0; i < arr.length && arr[i] != 0; i++) {
            text = new StringBuffer().append(text).append(arr[i]).toString();
        }
        return text;
    }

    /**
     * Tiles sprite 34 across the screen, or, when it is not loaded, draws a flat band with a
     * one-pixel edge line at the top and bottom.
     */
    private static void drawHeaderBand(Graphics g, int y) {
        if (SpriteLoader.isLoaded(34)) {
            int w = SpriteLoader.gfxObjects[34].getDisplayWidth();
            for (int x = 0; x < GameScreen.width; x += w) {
                SpriteLoader.gfxObjects[34].draw(g, x, y, 0);
            }
        } else {
            g.setColor(249, 219, 238);
            g.fillRect(0, y, GameScreen.width, 1);
            g.fillRect(0, y + tabHeight - 1, GameScreen.width, 1);
            g.setColor(243, 40, 130);
            g.fillRect(0, y + 1, GameScreen.width, tabHeight - 2);
        }
    }

    /**
     * Draws a 3-pixel outline around the rectangle in one color, then a 1-pixel line of a second
     * color along the middle of it.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        int w2 = w;
        int h2 = h;
        g.setColor(-490819);
        g.fillRect(x - 2, y - 1, 3, h2 + 2);
        g.fillRect(x + w2 - 1, y - 1, 3, h2 + 2);
        g.fillRect(x - 1, y - 2, w2 + 2, 3);
        g.fillRect(x - 1, y + h2 - 1, w2 + 2, 3);
        w2 += 2;
        x--;
        h2 += 2;
        y--;
        g.setColor(-849026);
        g.fillRect(x, y, 1, h2);
        g.fillRect(x + w2 - 1, y, 1, h2);
        g.fillRect(x, y, w2, 1);
        g.fillRect(x, y + h2 - 1, w2, 1);
    }

    /**
     * Puts the clip back to the full screen after a clipped drawing.
     */
    private static void drawClip(Graphics g) {
        g.setClip(0, 0, GameScreen.width, GameScreen.height);
        g.clipRect(0, 0, GameScreen.width, GameScreen.height);
    }

    private static int getCellSize() {
        return SpriteLoader.barMetrics[3];
    }

    public static void drawTextBytes(Graphics g, byte[] data, int x, int y, int anchor, int mode) {
        SpriteLoader.layers[mode].drawBytes(g, data, x, y, anchor, false);
    }

    private static void drawText(Graphics g, String text, int x, int y, int anchor, int mode) {
        SpriteLoader.layers[mode].drawJitteredText(g, text, x, y, anchor, false);
    }
}
