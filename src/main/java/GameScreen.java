/*
 * Runs the whole application as a per-frame state machine: onUpdate advances the top-level state
 * and its subState one step per frame, while paint draws whatever renderState selects, so logic
 * and drawing are switched separately. Key events from onKey and onKeyReleased set bits in
 * keysHeld, and updateKeys turns them once per frame into the newly-pressed mask that the rest of
 * the frame reads. State changes go through setState, which runs leaveState for the old state
 * before enterState for the new one. Pausing freezes the game clock by adding the paused span to
 * timeOffset. Settings and a 13 by 8 statistics grid are saved to and restored from two data
 * records.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameUtil {
    /**
     * Statistics grid of 13 rows by 8 ints, allocated zeroed in initState and stored as 416 bytes
     * by saveGrid.
     */
    public static int[][] stats;
    static SolitaireGame scene;
    static int mode;
    static int gameType;
    static int frameCount;
    /**
     * Top-level phase; onUpdate and enterState switch on it, and states 4 and up count as running
     * for pause.
     */
    static int state;
    /**
     * Step counter inside the current state; enterState resets it to 0 so each state starts its
     * sequence from the beginning.
     */
    static int subState;
    /**
     * Chooses what drawFrame paints; it is set by enterState and by loading steps, independently
     * of state.
     */
    static int renderState;

    static int speedDivisor = 2;
    static int height;
    static int width;
    static int centerX;
    static int centerY;

    /**
     * In state 0 this holds the splash start time; in state 1 it is the moment at which the
     * application exits.
     */
    static long deadlineTime;

    /**
     * Keys held this frame, with bit 0x1000000 added while a double press is still being held.
     */
    static int keysSnapshot;
    /**
     * Keys that went down since the previous frame, plus 0x200 for fire and 0x400 for cancel from
     * setActive.
     */
    static int keysPressed;
    static int keysPrevious;
    /**
     * Held-key bits: 1 left, 2 right, 4 up, 8 down, 0x10 fire, 4096 shifted by the digit for keys
     * 0 to 9, and 0x400000 and 0x800000 for game actions 12 and 11.
     */
    static int keysHeld = 0;
    /**
     * Set by setActive and folded into keysPressed only once, by the next updateKeys.
     */
    static boolean fireFlag;
    static boolean cancelFlag;
    static long lastKeyTime;
    static int lastKey;
    static boolean repeatFlag = false;

    static byte[] leftLabel = null;
    static byte[] rightLabel = null;
    /**
     * Word ids of the shown soft-key labels; -1 means none set yet, so the first setSoftKeyLabels
     * call always rebuilds both labels.
     */
    static int leftSoftKey = -1;
    static int rightSoftKey = -1;
    static int labelY = 0;
    static int rightLabelWidth;

    static int selection = 0;
    static int frameDelta;

    static long frameTime = 1L;

    /**
     * Clock value taken when pausing; on resume the span since then is added to timeOffset.
     */
    static long pauseStart;
    /**
     * Total paused time, subtracted from the clock so frameTime and frameDelta do not jump after a
     * pause.
     */
    static long timeOffset;
    /**
     * 0 while running; 1 while paused, which makes drawFrame show only the pause panel and
     * onUpdate wait for a key.
     */
    static int pauseState = 0;

    static byte soundOption;
    static byte vibrationOption;
    static byte themeOption;

    /**
     * Loading progress scaled 0 to 256, where 256 means finished.
     */
    static int progress = 0;
    static int loadedCount;
    static int loadTotal;
    /**
     * Soft-key ids saved by pause and restored when the pause ends.
     */
    static int pausedSelLeft;
    static int pausedSelRight;
    private static Random random;
    static boolean hasBackBuffer;
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * The first paint call sizes the screen and creates the offscreen image.
     */
    private static boolean firstFrame = true;
    static Image logoImage;
    static int logoWidth;
    static int logoHeight;
    private static int spinFrame;


    /**
     * FIFO of digit keys 0 to 9 filled by onKey; holds at most 16, and further digits are dropped.
     */
    public static int[] keyQueue = new int[16];
    public static int keyQueueSize;

    static long lastTime;

    static int[] scores;

    static {
        int[] initialIds = {71, 72, 73, 74, 75, 76, 77, 78};
        // Eight score slots that clearScores sets back to zero.
        scores = new int[8];
    }

    public GameScreen() {
        state = 0;
        subState = 0;
        renderState = 0;
    }


    /**
     * Resets key and sound tracking and the pause offset, seeds the random generator from the
     * current clock, and allocates a fresh zeroed statistics grid.
     */
    private static void initState() {
        keysPressed = 0;
        GameUtil.lastSoundB = -1;
        GameUtil.lastSoundA = -1;
        timeOffset = 0L;
        random = new Random(GameUtil.now());

        stats = new int[13][];
        for (int i = 0; i < 13; i++)
            GameScreen.stats[i] = new int[8];
    }

    private static void resize(int w, int h) {
        width = w;
        height = h;
        // Centre points use integer division, so an odd width of 241 gives 120.
        centerX = width / 2;
        centerY = height / 2;
        // True when the screen is at least 9:8 tall; 240 by 320 gives 2560 >= 2160 and is true,
        // 320 by 240 gives 1920 >= 2880 and is false.
        AppInfo.defaultEnabled = height * 8 >= width * 9;
        SpriteSheet.setClipSize(width, height);
        SpriteSheet.resetClip();
        // Passes whether the current state is 4, then lets an existing game relayout its table for
        // the new size.
        GameFlow.update(GameScreen.state == 4);
        if (GameScreen.scene != null)
            GameScreen.scene.layoutTable();
    }


    /**
     * Called once per frame; in state 0 keys are not read and sound is not updated, because the
     * start-up steps are still loading.
     */
    public final void onUpdate() {
        GameScreen.frameCount++;
        long now;
        if (GameScreen.state != 0) {
            updateKeys();
            // While paused, the first newly pressed key ends the pause; returning early skips game
            // logic, particles and the clearing of latched keys for that frame.
            if (pauseState > 0) {
                boolean select = false;
                if (keysPressed != 0)
                    select = true;
                if (select) {
                    GameScreen.timeOffset += GameUtil.now() - GameScreen.pauseStart;
                    GameScreen.pauseState = 0;
                    setSoftKeyLabels(pausedSelLeft, pausedSelRight);
                    resume();
                }
                return;
            }
            SoundControl.update();
        }
        // now briefly holds the previous frameTime, so frameDelta is the time elapsed since the
        // last frame, minus any paused time.
        now = GameScreen.frameTime;
        GameScreen.frameTime = GameUtil.now() - GameScreen.timeOffset;
        GameScreen.frameDelta = (int) (GameScreen.frameTime - now);

        switch (GameScreen.state) {
            case 0:
                // Start-up runs one step per frame so the splash screen can be painted between the
                // heavy steps.
                switch(subState){
                    case 0:
                        loadLogo();
                        GameScreen.deadlineTime = GameUtil.now();
                        // renderState 1 shows the title; drawFrame moves it on to the loading
                        // screen after 2000 clock units once resource 0 is loaded.
                        renderState = 1;
                        subState++;
                        break;
                    case 1:
                        GameScreen.pauseState = 0;
                        initState();
                        AppInfo.readAppDescriptor();
                        SpriteSheet.load("/res.dat");
                        subState++;
                        break;
                    case 2:
                        CalendarScreen.initialize();
                        ParticleEffects.init();
                        initSettings();
                        loadProgress();
                        SpriteLoader.selectTables(0);
                        SpriteLoader.loadLayers(0);
                        subState++;
                        break;
                    case 3:
                        SpriteLoader.loadResource(0);
                        // A negative selection loads resources 10 and 14 and goes to state 2; any
                        // other value continues with state 3.
                        if (GameScreen.selection < 0) {
                            SpriteLoader.loadResource(10);
                            SpriteLoader.loadResource(14);
                            setState(2);
                        } else {
                            setState(3);
                        }
                        break;
                }
                break;
            case 1:
                // Exits when the deadline set by enterState passes; with exitOn, fire opens
                // AppInfo.url before exiting and cancel exits at once.
                if (GameUtil.now() >= GameScreen.deadlineTime) {
                    exitGame();
                }
                else if (AppInfo.exitOn) {
                    if ((GameScreen.keysPressed & 0x200) != 0) {
                        GameUtil.openUrl(AppInfo.url);
                        exitGame();
                    }
                    if ((GameScreen.keysPressed & 0x400) != 0)
                        exitGame();
                }
                break;
            case 2:
            case 4:
            case 7:
                GameFlow.updateFrame();
                break;
            case 3:
                // Every branch falls through to the subState increment below, so each case runs
                // once per frame in order.
                switch(subState){
                    case 0:
                        SpriteLoader.initSlots();
                        break;
                    case 1:
                        // While loadNextPending reports more work, the decrement cancels the
                        // following increment, keeping this step until it reports done.
                        if(SpriteLoader.loadNextPending())
                            subState--;
                        else
                            renderState = 2;
                        break;
                    case 2:
                        // Loads the language chosen by selection.
                        setLanguage(GameScreen.selection);
                        break;
                    case 3:
                        SoundControl.initSounds();
                        setupLoading();
                        break;
                    default:
                        SpriteLoader.loadNextPending();
                        loadedCount++;
                        // Loads one resource per frame and scales progress to 256; for example 3
                        // of 12 loaded gives 768 / 12 = 64, a quarter of the bar.
                        GameScreen.progress = (GameScreen.loadedCount << 8) / GameScreen.loadTotal;
                        if (GameScreen.loadedCount >= GameScreen.loadTotal) {
                            GameUtil.closeDataStream();
                            setState(4);
                        }
                        break;
                }
                subState++;
                break;
            case 5:
                switch (subState) {
                    case 0:
                        GameUtil.dataLoadDisabled = true;
                        SpriteLoader.releaseUnused();
                        // Theme -1 is used when themeOption is 0; otherwise mode 3 uses the
                        // calendar colour index and other modes use the season.
                        int theme = -1;
                        if (GameScreen.themeOption > 0) {
                            if (GameScreen.mode == 3)
                                theme = CalendarScreen.colorIndex;
                            else
                                theme = CalendarScreen.season;
                        }
                        SolitaireGame.setSpriteSet(theme);
                        subState++;
                        break;
                    case 1:
                        SoundControl.stop();
                        SpriteLoader.unloadUnused();
                        SolitaireGame.createBuffer();
                        // subState is 1 here, so loadTotal counts this finished step plus every
                        // pending resource; with 5 pending it is 6 and loading ends when subState
                        // reaches 6.
                        loadTotal = subState + SpriteLoader.countPending();
                        subState++;
                        break;
                    default:
                        long stime = GameUtil.now();
                        boolean running = true;
                        // Loads several resources in one frame but stops once more than two frame
                        // durations have passed, so the progress bar keeps being redrawn.
                        while (running) {
                            SpriteLoader.loadNextPending();
                            progress = (subState << 8) / loadTotal;
                            // The last step turns data loading back on, starts the game, switches
                            // to state 6 and starts sound 1.
                            if (subState >= loadTotal) {
                                GameUtil.dataLoadDisabled = false;
                                GameUtil.closeDataStream();
                                scene.startGame();
                                setState(6);
                                SpriteLoader.applyFrames();
                                SoundControl.play(1, true);
                                running = false;
                            }
                            subState++;
                            now = GameUtil.now();
                            if (now - stime > FrameTimer.frameDuration << 1)
                                running = false;
                        }
                        break;
                }
                break;
            case 6:
                scene.update(GameScreen.frameDelta);
                break;
            case 8:
                GameUtil.openUrl(AppInfo.url);
                exitGame();
                break;
        }

        // Runs each frame for every state, unless the pause branch above returned first.
        ParticleEffects.update();
        GameUtil.clearLatchedKeys();
    }


    final void paint(Graphics g) {
        // The first paint takes the screen size from GameUtil, then tries to create an offscreen
        // image of that size.
        if (firstFrame) {
            resize(GameUtil.statusWidth, GameUtil.statusY);
            firstFrame = false;
            backBuffer = Image.createImage(width, height);
            if (backBuffer != null) {
                backGraphics = backBuffer.getGraphics();
                hasBackBuffer = true;
            }
        }
        // With a back buffer the frame is drawn offscreen and copied in one draw; otherwise it is
        // drawn straight to the screen.
        if (hasBackBuffer) {
            backGraphics.setClip(0, 0, width, height);
            drawFrame(backGraphics);
            g.drawImage(backBuffer, 0, 0, 0);
        } else {
            drawFrame(g);
        }
    }

    private static void drawFrame(Graphics g) {
        g.setClip(0, 0, width, height);
        // Pause state 1 draws only the pause panel; any other nonzero pause state draws nothing.
        if (GameScreen.pauseState > 0) {
            if (GameScreen.pauseState == 1)
                drawPanel(g);
            return;
        }
        switch (GameScreen.renderState) {
            case 1:
                drawTitle(g, false);
                if ((GameUtil.now() - GameScreen.deadlineTime) >= 2000L && SpriteLoader.isLoaded(0))
                    GameScreen.renderState = 2;
                break;
            case 2:
                drawLoading(g);
                break;
            case 6:
                SpriteLoader.drawScene(g, GameScreen.progress);
                break;
            case 7:
                GameFlow.paint(g);
                break;
            case 9:
                scene.paint(g);
                break;
            case 10:
                GameFlow.paint(g);
                break;
            case 11:
                drawTitle(g, true);
                break;
        }
        // Start-up frames skip particles and soft-key labels, because the fonts they need may not
        // be loaded yet.
        if (GameScreen.state == 0)
            return;
        ParticleEffects.render(g, 0, 0);
        int bank = getBankIndex();
        BitmapFont lo = SpriteLoader.layers[bank];
        int textHeight = lo.getLineHeight();
        // Labels sit on one baseline above the bottom bar; the right label is right-aligned with a
        // 2 pixel margin using the width measured in setSoftKeyLabels.
        GameScreen.labelY = GameScreen.height - textHeight - SpriteLoader.barMetrics[10];
        int rightX = GameScreen.width - 2 - GameScreen.rightLabelWidth;
        if (GameScreen.leftSoftKey != -1)
            drawLabel(g, GameScreen.leftLabel, 2, GameScreen.labelY, bank, 0);
        if (GameScreen.rightSoftKey != -1)
            drawLabel(g, GameScreen.rightLabel, rightX, GameScreen.labelY, bank, 0);
    }

    /**
     * Index of the font layer used for soft-key labels; always 0.
     */
    private static int getBankIndex() {
        return 0;
    }

    /**
     * Any failure while loading leaves logoImage null, and drawTitle then shows only the white
     * background.
     */
    private static void loadLogo() {
        String path = "/c2m_logo.png";
        try {
            logoImage = Image.createImage(path);
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
        } catch (Throwable ex) {
            logoImage = null;
        }
    }

    private static void unloadLogo() {
        logoImage = null;
    }

    private static void drawTitle(Graphics g, boolean withLogo) {
        fillScreen(g, 16777215);
        if (logoImage != null)
            g.drawImage(logoImage, width - logoWidth >> 1, height - logoHeight >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the label above the bottom bar and a spinner in the lower right corner whose phase
     * steps 0 to 3 on each paint.
     */
    private static void drawLoading(Graphics g) {
        fillScreen(g, 16777215);
        int barHeight = SpriteLoader.gfxObjects[SpriteLoader.barIndex].getFrameHeight(0);
        CalendarScreen.drawCenteredLabel(g, height - barHeight);
        spinFrame++;
        if (spinFrame == 4)
            spinFrame = 0;
        int centerX = width - 24;
        int centerY = height - 24;
        drawSpinner(g, centerX, centerY, spinFrame);
    }

    /**
     * Draws a 22 pixel outer disc and a 20 pixel inner disc, then an 18 pixel quarter wedge; the
     * start angle of -phase * 90 degrees moves the wedge a quarter turn clockwise per phase.
     */
    private static void drawSpinner(Graphics g, int x, int y, int phase) {
        g.setColor(14078063);
        g.fillArc(x - 1, y - 1, 22, 22, 0, 360);
        g.setColor(3868452);
        g.fillArc(x, y, 20, 20, 0, 360);
        g.setColor(14078063);
        g.fillArc(x + 1, y + 1, 18, 18, -phase * 90, 90);
    }

    /**
     * Pause panel: a white screen with word 12 wrapped to three quarters of the width and centred.
     */
    private static void drawPanel(Graphics g) {
        fillScreen(g, 16777215);
        SpriteLoader.layers[3].drawWrappedText(g, GameUtil.getWord(12), centerX, centerY, width * 3 / 4, 1);
    }

    /**
     * Replaces any current game with a new one and clears its saved data; mode 0 stays in the
     * current state, while other modes go to loading state 5.
     */
    static void startGame(int type, int mode) {
        GameScreen.scene = new SolitaireGame();
        GameScreen.mode = mode;
        GameScreen.gameType = type;
        GameScreen.scene.gameType = type;
        SolitaireGame.savedData = null;
        if (mode != 0)
            setState(5);
    }


    /**
     * The old state is passed as the previous value because enterState has not changed state yet.
     */
    static void setState(int newState) {
        leaveState(state);
        enterState(newState, GameScreen.state);
    }

    private static void leaveState(int oldState) {
        switch (oldState) {
            case 0:
                unloadLogo();
                break;
            case 4:
                GameFlow.release();
                break;
            case 5:
            case 6:
            default:
                break;
        }
    }

    /**
     * Sets state and resets subState before the switch, then sets the soft keys and renderState
     * for the new state.
     */
    private static void enterState(int newState, int previous) {
        GameScreen.state = newState;
        GameScreen.subState = 0;
        switch (GameScreen.state) {
            case 1:
                loadLogo();
                // With exitOn the screen waits 4000 clock units, with word 5 on the left in demo
                // mode or word 46 otherwise and word 2 on the right; without it the screen waits
                // 2000 with no labels.
                if (AppInfo.exitOn) {
                    if (AppInfo.demoEnabled) {
                        setSoftKeyLabels(5, 2);
                    } else {
                        setSoftKeyLabels(46, 2);
                    }
                    GameScreen.deadlineTime = GameUtil.now() + 4000L;

                } else {
                    setSoftKeyLabels(0, 0);
                    GameScreen.deadlineTime = GameUtil.now() + 2000L;
                }
                GameScreen.renderState = 11;
                break;
            case 2:
                GameFlow.enterState(4);
                GameScreen.renderState = 7;
                break;
            case 3:
                setSoftKeyLabels(0, 0);
                break;
            case 4:
                // Coming back from the game (6) or from state 7 enters GameFlow at 3; any other
                // route enters at 0.
                GameFlow.enterState(previous == 6 || previous == 7 ? 3 : 0);
                GameScreen.renderState = 7;
                break;
            case 5:
                setSoftKeyLabels(0, 0);
                GameScreen.progress = 0;
                GameScreen.renderState = 6;
                break;
            case 6:
                // Entering play clears saved position 2, shows word 8 on the right soft key and
                // resumes sound.
                GameFlow.savedPositions[2] = 0;
                setSoftKeyLabels(0, 8);
                SoundControl.resume();
                GameScreen.renderState = 9;
                break;
            case 7:
                SoundControl.pause();
                GameFlow.enterState(2);
                GameScreen.renderState = 10;
                break;
            case 8:
                setSoftKeyLabels(0, 0);
                GameScreen.renderState = 11;
                break;

        }
    }

    private static void exitGame() {
        // state is set to 1 before the MIDlet is destroyed.
        GameScreen.state = 1;
        BoxALMidlet.instance.destroyApp(false);
        GameUtil.exitApp();
    }


    private static void updateKeys() {
        GameScreen.keysSnapshot = GameScreen.keysHeld;
        int keysPressed;
        // Edge detection: held 0x12 with previous 0x10 gives pressed 0x02, so a held key counts
        // only on its first frame.
        GameScreen.keysPressed = keysPressed = GameScreen.keysHeld & ~GameScreen.keysPrevious;
        GameScreen.keysPrevious = GameScreen.keysHeld;

        // The local keysPressed was taken before these flags, so fire and cancel from setActive
        // never count toward a double press.
        if (GameScreen.fireFlag)
            GameScreen.keysPressed |= 0x200;
        if (GameScreen.cancelFlag)
            GameScreen.keysPressed |= 0x400;
        GameScreen.fireFlag = false;
        GameScreen.cancelFlag = false;

        // the same key pressed again within the threshold counts as a double press
        if (keysPressed != 0) {
            // -999 from the MIDlet means no value was set, and the window falls back to 400 clock
            // units.
            int threshold = BoxALMidlet.featureOneOhOneLevel != -999 ?
                    BoxALMidlet.featureOneOhOneLevel : 400;

            if (keysPressed == GameScreen.lastKey &&
                    GameUtil.now() - GameScreen.lastKeyTime < threshold) {
                GameScreen.keysPressed |= 0x1000000;
                GameScreen.repeatFlag = true;
            } else {
                GameScreen.lastKey = keysPressed;
            }
            GameScreen.lastKeyTime = GameUtil.now();
        }

        // The double-press bit stays on keysSnapshot while exactly the same key mask is held, and
        // clears once it changes.
        if (GameScreen.repeatFlag && GameScreen.keysSnapshot == GameScreen.lastKey) {
            GameScreen.keysSnapshot |= 0x1000000;
            return;
        }
        GameScreen.repeatFlag = false;
    }

    protected final void onKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digit n sets bit 4096 << n, so KEY_NUM3 sets 0x8000, and the digit is also queued
            // for nextKey.
            keysHeld |= (4096 << (keyCode - Canvas.KEY_NUM0));
            pushKey(keyCode - Canvas.KEY_NUM0);
            return;
        }

        switch (GameUtil.getGameAction(keyCode)) {
            // Pressing a direction clears its opposite, so left and right, or up and down, are
            // never held together.
            case Canvas.RIGHT -> {
                keysHeld &= ~1;
                keysHeld |= 2;
            }
            case Canvas.LEFT -> {
                keysHeld &= ~2;
                keysHeld |= 1;
            }
            case Canvas.DOWN -> {
                keysHeld &= ~4;
                keysHeld |= 8;
            }
            case Canvas.UP -> {
                keysHeld &= ~8;
                keysHeld |= 4;
            }
            case Canvas.FIRE -> keysHeld |= 0x10;
            case 12 -> keysHeld |= 0x400000;
            case 11 -> keysHeld |= 0x800000;
        }
    }

    /**
     * Release clears only the key's own bit; the opposite direction stays clear from the press.
     */
    protected final void onKeyReleased(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            keysHeld &= ~(4096 << (keyCode - Canvas.KEY_NUM0));
            return;
        }

        switch (GameUtil.getGameAction(keyCode)) {
            case Canvas.RIGHT -> keysHeld &= ~2;
            case Canvas.LEFT -> keysHeld &= ~1;
            case Canvas.DOWN -> keysHeld &= ~8;
            case Canvas.UP -> keysHeld &= ~4;
            case Canvas.FIRE -> keysHeld &= ~0x10;
            case 12 -> keysHeld &= ~0x400000;
            case 11 -> keysHeld &= ~0x800000;
        }
    }

    /**
     * true raises the cancel flag and false raises the fire flag; updateKeys turns them into 0x400
     * or 0x200 on the next frame.
     */
    final void setActive(boolean active) {
        if (active)
            GameScreen.cancelFlag = true;
        else
            GameScreen.fireFlag = true;
    }

    /**
     * Labels are rebuilt only when an id changes; an id above 0 becomes the lower-cased word
     * encoded for the font, and 0 or below clears the label.
     */
    static void setSoftKeyLabels(int leftKey, int rightKey) {
        int bank = getBankIndex();
        BitmapFont lo = SpriteLoader.layers[bank];
        if (leftKey != GameScreen.leftSoftKey) {
            GameScreen.leftSoftKey = leftKey;
            if (leftKey > 0) {
                String text = GameUtil.getWord(leftKey).toLowerCase();
                GameScreen.leftLabel = lo.encodeText(text);
            } else {
                GameScreen.leftLabel = null;
            }
        }
        if (rightKey != GameScreen.rightSoftKey) {
            GameScreen.rightSoftKey = rightKey;
            if (rightKey > 0) {
                String text = GameUtil.getWord(rightKey).toLowerCase();
                GameScreen.rightLabel = lo.encodeText(text);
                // Only the right label's width is needed, for right alignment in drawFrame.
                GameScreen.rightLabelWidth = lo.measureWidth(GameScreen.rightLabel);
            } else {
                GameScreen.rightLabel = null;
            }
        }
    }

    public static void clearKeyQueue() {
        GameScreen.keyQueueSize = 0;
    }

    private static void pushKey(int key) {
        if (keyQueueSize < 16)
            GameScreen.keyQueue[GameScreen.keyQueueSize++] = key;
    }

    /**
     * Removes and returns the oldest queued digit by shifting the rest down, or returns -1 when
     * the queue is empty.
     */
    private static int popKey() {
        int key = -1;
        if (GameScreen.keyQueueSize > 0) {
            key = GameScreen.keyQueue[0];
            keyQueueSize--;
            for (int i = 0; i < GameScreen.keyQueueSize; i++)
                GameScreen.keyQueue[i] = GameScreen.keyQueue[i + 1];
        }
        return key;
    }

    public static int nextKey() {
        return popKey();
    }

    /**
     * Clears the fire bit when it reports it, so only the first caller in a frame sees the press.
     */
    public static boolean consumeFireKey() {
        if ((GameScreen.keysPressed & 0x200) != 0) {
            GameScreen.keysPressed &= ~0x200;
            return true;
        }
        return false;
    }

    public static boolean consumeCancelKey() {
        if ((GameScreen.keysPressed & 0x400) != 0) {
            GameScreen.keysPressed &= ~0x400;
            return true;
        }
        return false;
    }


    final void onShow() {
        GameScreen.lastTime = GameUtil.now();
    }

    final void onHide() {
    }

    static void clearScores() {
        for (int i = 0; i < 8; i++)
            GameScreen.scores[i] = 0;
    }

    /**
     * Only acts while running and in state 4 or above; it saves the soft keys and clears all key
     * state so a key held at pause time is not read as a new press.
     */
    protected final void pause() {
        if (GameScreen.pauseState == 0 && GameScreen.state >= 4) {
            GameUtil.closeDataStream();
            SoundControl.pause();
            GameScreen.pauseState = 1;
            // pauseStart is the clock minus GameUtil.frameCounter.
            GameScreen.pauseStart = GameUtil.now() - GameUtil.frameCounter;
            GameScreen.pausedSelLeft = leftSoftKey;
            GameScreen.pausedSelRight = rightSoftKey;
            setSoftKeyLabels(0, 0);
            GameScreen.keysHeld = 0;
            GameScreen.keysPressed = 0;
            GameScreen.keysSnapshot = 0;
        }
    }

    /**
     * While still paused it does nothing; onUpdate calls it after pauseState is back to 0, which
     * resumes sound.
     */
    protected final void resume() {
        if (GameScreen.pauseState == 0) {
            SoundControl.resume();
        }
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, GameScreen.width, GameScreen.height);
        g.fillRect(0, 0, GameScreen.width, GameScreen.height);
    }

    /**
     * Marks four menu slots and both calendar logos for loading, then sets loadTotal from the
     * pending count that the per-frame loading loop in state 3 counts up to.
     */
    private static void setupLoading() {
        SpriteLoader.markSlots(GameFlow.menuSlots, 4);
        SpriteLoader.markLocked(CalendarScreen.logoIndex);
        SpriteLoader.markLocked(CalendarScreen.altLogoIndex);
        GameScreen.progress = 0;
        GameScreen.loadedCount = 0;
        GameScreen.loadTotal = SpriteLoader.countPending();
    }

    private static void drawLabel(Graphics g, byte[] label, int x, int y, int bank, int opts) {
        SpriteLoader.layers[bank].drawBytes(g, label, x, y, opts, false);
    }

    /**
     * Default settings: sound option 2 with sound on, vibration off, theme on.
     */
    private static void initSettings() {
        GameUtil.allocateSlots(6);
        GameScreen.soundOption = 2;
        SoundControl.setEnabled(true);
        GameScreen.vibrationOption = 0;
        GameScreen.themeOption = 1;
    }

    /**
     * A valid settings record outside demo mode restores the grid and calendar; otherwise defaults
     * are written to every record.
     */
    private static void loadProgress() {
        if (loadSettings() && !AppInfo.demoEnabled) {
            loadGrid();
            CalendarScreen.loadSettings();
        } else {
            saveSettings();
            CalendarScreen.resetSettings();
            CalendarScreen.saveSettings();
            saveGrid();
        }
    }

    /**
     * Record 0 layout: byte 0 is the marker 53, bytes 1 to 3 are sound, vibration and theme, and
     * bytes 5 to 36 hold a 32-character user id; a zero at byte 5 means no id is stored.
     */
    private static boolean loadSettings() {
        byte[] data;
        if ((data = GameUtil.loadData(0)) == null)
            return false;
        if (data[0] != 53) {
            return false;
        }
        GameScreen.soundOption = data[1];
        SoundControl.setEnabled(GameScreen.soundOption > 0);
        GameScreen.vibrationOption = data[2];
        GameScreen.themeOption = data[3];
        if (data[5] != 0) {
            ApiClient.userId = "";
            for (int i = 0; i < 32; i++)
                ApiClient.userId = ApiClient.userId + (char) data[5 + i];
        }
        return true;
    }

    static void saveSettings() {
        byte[] data = new byte[37];
        data[0] = 53;
        data[1] = GameScreen.soundOption;
        data[2] = GameScreen.vibrationOption;
        data[3] = GameScreen.themeOption;
        // The id "NEW" is stored as a zero byte; any other id must have at least 32 characters,
        // and only the low 8 bits of each of the first 32 are kept.
        if (ApiClient.userId.compareTo("NEW") != 0) {
            char[] s = ApiClient.userId.toCharArray();
            for (int i = 0; i < 32; i++)
                data[5 + i] = (byte) s[i];
        } else {
            data[5] = 0;
        }
        GameUtil.saveData(0, data);
    }

    /**
     * Reads each entry as 4 little-endian bytes, row by row; the top byte is masked with 0x7F, so
     * the bytes 0x10, 0x27, 0, 0 give 10000 and every value read is non-negative.
     */
    private static void loadGrid() {
        byte[] data;
        if ((data = GameUtil.loadData(2)) != null) {
            int idx = 0;
            for (int r = 0; r < 13; r++)
                for (int c = 0; c < 8; c++) {
                    int v0 = data[idx++] & 0xFF;
                    int v1 = data[idx++] << 8 & 0xFF00;
                    int v2 = data[idx++] << 16 & 0xFF0000;
                    int v3 = data[idx++] << 24 & 0x7F000000;
                    GameScreen.stats[r][c] = v0 | v1 | v2 | v3;
                }
        }
    }

    static void saveGrid() {
        // Nothing is saved in demo mode.
        if (AppInfo.demoEnabled)
            return;
        byte[] data = new byte[416];
        int pos = 0;
        for (int r = 0; r < 13; r++)
            for (int c = 0; c < 8; c++) {
                int v = GameScreen.stats[r][c];
                data[pos++] = (byte) v;
                data[pos++] = (byte) (v >> 8);
                data[pos++] = (byte) (v >> 16);
                // The sign bit is dropped, so a negative statistic does not come back unchanged.
                data[pos++] = (byte) (v >> 24 & 0x7F);
            }
        GameUtil.saveData(2, data);
    }

    static void vibrate(int duration) {
        // Vibrates only when the vibration option is 1.
        if (GameScreen.vibrationOption == 1)
            GameUtil.vibrate(duration);
    }

    public static int randomRange(int range) {
        // Scales the low 16 bits (0 to 65535) by range and drops 16 bits, giving 0 to range - 1;
        // range 52 with 32768 gives 26, and range must stay below 32769 so the product fits in an
        // int.
        return range * (GameScreen.random.nextInt() & 0xFFFF) >> 16;
    }

    public static void seedRandom(int seed) {
        GameScreen.random.setSeed(seed);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /**
     * Minutes do not wrap at 60, so 125 gives "2:05" and 3700 gives "61:40"; any negative value
     * gives "--:--".
     */
    public static String formatTime(int seconds) {
        if (seconds < 0)
            return "--:--";
        int mins = seconds / 60;
        int secs;
        if ((secs = seconds - mins * 60) < 10)
            return new StringBuffer().append(mins).append(":0").append(secs).toString();
        else
            return new StringBuffer().append(mins).append(":").append(secs).toString();
    }

    private static void setLanguage(int index) {
        // Loads the "/language" resource at the given index, then passes the same index to
        // AppInfo.mimeType.
        GameUtil.loadLanguage("/language", index);
        AppInfo.mimeType(index);
    }

}
