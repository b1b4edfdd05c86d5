import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoLimitTest {
    @Test
    public void demoGameStopsAfterTwoMinutes() throws Exception {
        Phone.menu();
        // The demo limit is on unless a test turns it off.
        assertTrue(AppInfo.demoEnabled);
        Phone.quickGame(9);
        // Starting at 119 seconds, about one second of frames reaches the 120-second limit. The
        // wait is bounded at 3 s of wall time.
        SolitaireGame.elapsedSeconds = 119;
        long start = System.currentTimeMillis();
        while (GameScreen.state == 6 && System.currentTimeMillis() - start < 3000) {
            Phone.frames(1);
        }
        assertEquals(120, SolitaireGame.elapsedSeconds);
        Phone.until(() -> GameFlow.currentState == 23);
        assertEquals("the demo is over. buy the full game to play without a time limit, keep your calendar and statistics and join the monthly high scores.",
                GameUtil.getWord(64).toLowerCase());
        // These soft keys belong to the demo-over screen.
        assertEquals(5, GameScreen.leftSoftKey);
        assertEquals(2, GameScreen.rightSoftKey);
    }
}
