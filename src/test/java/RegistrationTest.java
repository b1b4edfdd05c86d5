import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegistrationTest {
    @Test
    public void totalCellRegistersThePlayerAndShowsTheBoard() throws Exception {
        Phone.menu();
        Phone.server();
        Phone.totalCell();
        Phone.press(Phone.FIRE);
        assertEquals(30, GameFlow.currentState);
        Phone.press(Phone.SELECT);
        assertEquals(44, GameFlow.currentState);

        Phone.press('2', '3', '4', '0');
        assertEquals("adg0", new String(CalendarScreen.inputChars, 0, 4));
        Phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.SELECT);
        assertEquals(45, GameFlow.currentState);
        assertEquals(CalendarScreen.year - 2, CalendarScreen.minYear);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.until(() -> GameFlow.currentState == 31 && CalendarScreen.screenState == 0);
        assertEquals(32, ApiClient.mode.length());
        assertEquals("adg0", CalendarScreen.entryTitles[0]);
        assertEquals(1, CalendarScreen.serverCount);
        assertEquals(CalendarScreen.totalScore, CalendarScreen.entryNumbers[0]);
        assertEquals(ApiClient.mode, new String(GameUtil.loadData2(0), 5, 32));
    }
}
