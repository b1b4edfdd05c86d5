import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The MIDlet's one Canvas: runs the frame loop and hands paint and keys to the screen.
public final class FrameTimer extends Canvas implements Runnable {
    /**
     * The single canvas; createInstance makes it once and later calls keep it.
     */
    static FrameTimer instance;
    static GameScreen engine;
    static GameUtil screen;
    static boolean needsApplication;
    static boolean running;
    static int frameDuration;
    static String pendingUrl;
    static int keyMode;
    // one bit per game action (1 << GameUtil.getGameAction)
    static int pressedKeys;
    static int heldKeys;
    static int repeatKeys;
    static int latchedKeys;
    static int releasedKeys;

    static void createInstance() {
        if (instance == null) {
            instance = new FrameTimer();
            instance.setFullScreenMode(true);
        }
    }

    static void prepare() {
        frameDuration = GameUtil.getFrameDelay();
        // True only while no engine has been set.
        needsApplication = engine == null;
    }

    static void reset() {
        screen = engine;
    }

    static void start() {
        getDisplay().setCurrent(instance);
        // Set before the thread starts, or run would see false and end at once.
        running = true;
        new Thread(instance).start();
    }

    static Display getDisplay() {
        return Display.getDisplay(BoxALMidlet.instance);
    }

    public final void run() {
        while (running) {
            long frameStart = GameUtil.now();
            tick();
            // A frame longer than frameDuration still sleeps 1 ms, so other threads get a turn.
            // For example, with frameDuration 50 and a 30 ms tick it sleeps 20.
            long wait = frameDuration - (GameUtil.now() - frameStart);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // one frame: update, then paint
    static void tick() {
        screen.onUpdate();
        // Cleared after onUpdate, so each update sees one frame's presses and repeats. Held and
        // latched bits are not touched here.
        pressedKeys = 0;
        repeatKeys = 0;
        instance.repaint();
        instance.serviceRepaints();
    }

    protected final void paint(Graphics g) {
        screen.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        int key = GameUtil.mapKey(keyCode);
        int action = GameUtil.getGameAction(key);
        // Java uses only the low five bits of a shift count, so actions of 32 and above share bits
        // with lower ones.
        pressedKeys |= 1 << action;
        heldKeys |= 1 << action;
        latchedKeys |= 1 << action;
        if (action == 3) {
            screen.setActive(false);
        } else if (action == 4) {
            screen.setActive(true);
        }
        screen.onKey(key);
    }

    protected final void keyRepeated(int keyCode) {
        int action = GameUtil.getGameAction(GameUtil.mapKey(keyCode));
        repeatKeys |= 1 << action;
        latchedKeys |= 1 << action;
    }

    protected final void keyReleased(int keyCode) {
        int key = GameUtil.mapKey(keyCode);
        // Only the held bit is cleared on release.
        heldKeys &= ~(1 << GameUtil.getGameAction(key));
        screen.onKeyReleased(key);
    }

    protected final void hideNotify() {
        screen.pause();
    }

    protected final void showNotify() {
        screen.resume();
    }
}
