import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

// Test helper: starts the MIDlet in MicroEmulator's headless launcher, then runs its frames by hand
// and presses its keys the way the canvas receives them.
final class Phone {
    /**
     * Non-character keys have negative codes. Digits, '#' and '*' are passed as their chars.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    // starts stubs/CommunityServer.java on a free port of this machine and points the game at it
    static Process server() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is closed again for the server to
        // take.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CommunityServer.java", "" + port)
                .redirectErrorStream(true).start();
        // The hook stops the server even when a test fails before destroying it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // The server's first output line is its ready signal; this blocks until it appears.
        new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
        ApiClient.communityServer = "http://127.0.0.1:" + port + "/community";
        return server;
    }

    // registers a player through the game's own client, as the registration screens do
    static void register(String name) {
        ApiClient.userId = "NEW";
        ApiClient.userId = ApiClient.fetchLines((short) 0x101)[1];
        ApiClient.fetchLinesWith((short) 0x102, name);
    }

    static void boot() throws Exception {
        new Thread(() -> org.microemu.app.Headless.main(new String[]{"--usesystemclassloader",
                "--resizableDevice", "240", "320", "BoxALMidlet", "--propertiesjad", "Solitaire365.jad"})).start();
        // Waits up to 400 × 50 ms = 20 s for the MIDlet to start its loop.
        for (int i = 0; i < 400 && !FrameTimer.running; i++) {
            Thread.sleep(50);
        }
        // Stops the MIDlet's own loop, so frames run only when the test ticks them.
        FrameTimer.running = false;
        // let the MIDlet's own loop finish its frame before the test runs frames
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement call : thread.getStackTrace()) {
                if (call.getClassName().equals("FrameTimer") && call.getMethodName().equals("run")) {
                    thread.join();
                }
            }
        }
        until(() -> GameScreen.state == 4);
    }

    // started, sound popup answered "no": the main menu
    static void menu() throws Exception {
        boot();
        press(BACK);
        assertEquals(1, GameFlow.currentState);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            FrameTimer.tick();
        }
    }

    static void until(BooleanSupplier done) {
        // Gives up after 5000 frames, so a missed condition fails the assert instead of hanging.
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            FrameTimer.tick();
        }
        assertTrue(done.getAsBoolean());
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Key events are called on the test thread: one frame with the key down, then five
            // after its release.
            FrameTimer.instance.keyPressed(key);
            frames(1);
            FrameTimer.instance.keyReleased(key);
            frames(5);
        }
    }

    // a key that ends the MIDlet: its frame runs on a thread of its own, since a destroyed
    // MIDlet's canvas never serves the repaint again
    static void lastPress(int key) throws InterruptedException {
        FrameTimer.instance.keyPressed(key);
        Thread frame = new Thread(() -> frames(1));
        frame.setDaemon(true);
        frame.start();
        frame.join(3000);
    }

    // moves the menu cursor down to the line that leads to this state, and selects it
    static void choose(int target) {
        // Bounded by the line count, so a missing target fails the assert.
        for (int i = 0; i < GameFlow.lineFlags.size() && GameFlow.lineFlags.get(GameFlow.selectedLine) != target; i++) {
            press(DOWN);
        }
        assertEquals(target, GameFlow.lineFlags.get(GameFlow.selectedLine));
        press(FIRE);
    }

    // the text of menu line i, as the font encoded it; an option line shows its current value
    static String line(int i) {
        int flags = GameFlow.lineFlags.get(i);
        // Bit 0x80000 marks an option line, whose low byte picks its label. The first 4 bytes are
        // a header.
        byte[] bytes = (flags & 0x80000) != 0 ? GameFlow.optionLabels[flags & 0xff] : GameFlow.lines.get(i);
        return new String(bytes, 4, bytes.length - 4);
    }

    // from the main menu or the Play menu: deals a quick game of this type and closes the rules overlay
    static SolitaireGame quickGame(int type) {
        // State 10 is the Play menu.
        if (GameFlow.currentState != 10) {
            choose(10);
        }
        // At most 12 steps right, so each game type can be reached.
        for (int i = 0; i < 12 && GameScreen.scene.gameType != type; i++) {
            press(RIGHT);
        }
        press(SELECT);
        until(() -> GameScreen.state == 6 && SolitaireGame.helpPhase == 2);
        press(FIRE);
        until(() -> SolitaireGame.phase == 3 && SolitaireGame.helpPhase == 0);
        return GameScreen.scene;
    }

    // from the main menu: starts the calendar's day under the cursor (today); returns the day's index
    static int todaysGame() {
        choose(7);
        int day = CalendarScreen.selectedIndex;
        dayUnderCursor();
        return day;
    }

    // in the calendar: starts the day under the cursor and closes the rules overlay
    static void dayUnderCursor() {
        press(FIRE);
        until(() -> GameScreen.state == 6 && SolitaireGame.helpPhase == 2);
        press(FIRE);
        until(() -> SolitaireGame.phase == 3);
    }

    // the next start, on the same record store: from the logo to the main menu
    static void restart() {
        // Starting again from state 0 replays the start without a new record store.
        GameScreen.state = 0;
        GameScreen.subState = 0;
        until(() -> GameScreen.state == 4);
    }

    // in a game: pause menu, save and quit, yes
    static void saveAndQuit() {
        press(BACK);
        choose(26);
        press(SELECT);
        until(() -> GameFlow.currentState == 1);
    }

    // from the main menu: the calendar's cursor on the month's total
    static void totalCell() {
        choose(7);
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        // Moves right until the weekday index is at least 3.
        for (int i = 0; i < 7 && CalendarScreen.selectedWeekday < 3; i++) {
            press(RIGHT);
        }
    }

    // the deck index of a card (rank 1..13, suit 0..3)
    static int card(int rank, int suit) {
        for (int i = 0; i < SolitaireGame.cardTotal; i++) {
            int code = SolitaireGame.cardCodes[i];
            // Rank is the low byte and suit bits 8 and 9. A deck with repeats returns the first
            // match.
            if ((code & 0xff) == rank && (code >> 8 & 3) == suit) {
                return i;
            }
        }
        // -1 when the deck has no such card.
        return -1;
    }

    static int rank(int card) {
        return SolitaireGame.cardCodes[card] & 0xff;
    }

    // empties the table; the next frame lays out and checks what is put on it
    static void clearTable() {
        for (int i = 0; i < SolitaireGame.pileCount; i++) {
            SolitaireGame.piles[i].reset();
        }
        SolitaireGame.phase = 1;
    }

    static void put(int pile, int... cards) {
        for (int card : cards) {
            SolitaireGame.piles[pile].addCard(card, false);
        }
    }

    // the screen's title
    static String title() {
        return new String(GameFlow.titleText, 4, GameFlow.titleText.length - 4);
    }

    // lays the cards out as the game type's win check wants them; the next frames find the win
    static void solve() {
        int type = GameScreen.scene.gameType;
        boolean[] used = new boolean[SolitaireGame.cardTotal];
        clearTable();
        // Types 3 and 11: a run from king to ace in each tableau column. Type 3 uses only suits 0
        // and 2, so run 3 is suit 3 % 2 * 2 = 2.
        if (type == 3 || type == 11) {
            for (int run = 0; run < SolitaireGame.foundationCount; run++) {
                for (int rank = 13; rank >= 1; rank--) {
                    put(SolitaireGame.tableauStart + run, take(used, rank, type == 3 ? run % 2 * 2 : run));
                }
            }
        } else if (type == 4 || type == 5 || type == 7 || type == 8) {
            for (int i = 0; i < SolitaireGame.cardTotal; i++) {
                if (type != 8 || rank(i) <= 10) {
                    put(SolitaireGame.foundationStart, i);
                } else {
                    put(SolitaireGame.tableauStart + (rank(i) - 11) * 4 + (SolitaireGame.cardCodes[i] >> 8 & 3), i);
                }
            }
        } else {
            // Every other type builds each suit from ace to king on its own foundation.
            for (int suit = 0; suit < 4; suit++) {
                for (int rank = 1; rank <= 13; rank++) {
                    put(SolitaireGame.foundationStart + suit, take(used, rank, suit));
                }
            }
        }
    }

    static int take(boolean[] used, int rank, int suit) {
        for (int i = 0; i < SolitaireGame.cardTotal; i++) {
            // Marking cards used means a deck with repeated cards hands out a different copy each
            // time.
            if (!used[i] && rank(i) == rank && (SolitaireGame.cardCodes[i] >> 8 & 3) == suit) {
                used[i] = true;
                return i;
            }
        }
        throw new IllegalStateException("no card " + rank + "/" + suit);
    }

    // FreeCell: every card home but the king of hearts, which lies alone in the first column
    static void oneMoveFromWin() {
        solve();
        put(SolitaireGame.tableauStart, SolitaireGame.piles[SolitaireGame.foundationStart + 2].removeTopCard());
    }
}
