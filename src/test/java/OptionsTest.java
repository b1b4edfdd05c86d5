import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundThemesAndReset() throws Exception {
        Phone.boot();
        // SELECT answers the sound popup yes; menu() answers no with BACK.
        Phone.press(Phone.SELECT);
        assertEquals(2, GameScreen.soundOption);
        Phone.choose(3);
        assertEquals("sound: on", Phone.line(0));
        assertEquals(2, GameScreen.soundOption);
        // LEFT sets the option to 0 and turns sound off; RIGHT turns it back on.
        Phone.press(Phone.LEFT);
        assertEquals("sound: off", Phone.line(0));
        assertEquals(0, GameScreen.soundOption);
        assertFalse(GameUtil.soundEnabled);
        Phone.press(Phone.RIGHT);
        assertTrue(GameUtil.soundEnabled);

        Phone.press(Phone.DOWN);
        assertEquals("themes: on", Phone.line(1));
        Phone.press(Phone.RIGHT);
        assertEquals("themes: off", Phone.line(1));
        assertEquals(0, GameScreen.themeOption);

        // Seeds a statistic and a day score, so the reset has something to clear.
        GameScreen.stats[3][0] = 5;
        CalendarScreen.dayStatus[0] = 100;
        Phone.choose(14);
        assertEquals("reset data", Phone.title());
        Phone.press(Phone.SELECT);
        assertEquals(56, GameFlow.currentState);
        assertEquals(0, GameScreen.stats[3][0]);
        // The day keeps the same value a new month leaves.
        assertEquals(0x4321, CalendarScreen.dayStatus[0]);
        assertEquals("All data has been reset.", Phone.line(0));
        Phone.press(Phone.SELECT);
        assertEquals(3, GameFlow.currentState);
    }
}
