import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitBuyTest {
    @Test
    public void buyLinkIsOfferedAndTheExitScreenBuysAndEnds() throws Exception {
        Phone.menu();
        assertEquals("get full game", Phone.line(6));
        Phone.choose(24);
        assertEquals(24, GameFlow.currentState);
        Phone.press(Phone.BACK);
        assertEquals(1, GameFlow.currentState);

        Phone.choose(20);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameScreen.state);
        assertEquals(5, GameScreen.leftSoftKey);
        assertEquals("http://127.0.0.1/solitaire365", AppInfo.url);
        // This key ends the MIDlet, so it goes through lastPress.
        Phone.lastPress(Phone.SELECT);
        assertTrue(BoxALMidlet.started);
    }
}
