/*
 * Boots the game and checks that the canvas is 240 by 320 and that state 21 comes first. After
 * SELECT it checks soundOption 2 and the main menu's eight items in order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsFullScreenAsksForSoundThenShowsTheMainMenu() throws Exception {
        Phone.boot();
        assertEquals(240, FrameTimer.instance.getWidth());
        assertEquals(320, FrameTimer.instance.getHeight());
        assertEquals(21, GameFlow.currentState);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameFlow.currentState);
        assertEquals(2, GameScreen.soundOption);
        String[] items = {"play", "calendar", "statistics", "options", "help", "about", "get full game", "exit"};
        assertEquals(items.length, GameFlow.lines.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], Phone.line(i));
        }
    }
}
