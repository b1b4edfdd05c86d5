import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeaderboardTest {
    @Test
    public void totalCellSubmitsTheMonthAndShowsTheBoard() throws Exception {
        Phone.menu();
        Phone.server();
        Phone.register("zed");
        // "%09" is an escaped tab: the other player's score of 500, then the month.
        ApiClient.fetchLinesWith((short) 0x305, "500%09" + CalendarScreen.monthIndex);
        Phone.register("me");
        // The player's month total is set directly, without playing.
        CalendarScreen.dayStatus[0] = 40;
        CalendarScreen.totalScore = 40;

        Phone.totalCell();
        Phone.press(Phone.FIRE);
        assertEquals(31, GameFlow.currentState);
        Phone.until(() -> CalendarScreen.dialogState == 0);
        assertTrue(CalendarScreen.ackReceived);
        assertEquals(2, CalendarScreen.serverCount);
        assertEquals("zed", CalendarScreen.entryTitles[0]);
        assertEquals(500, CalendarScreen.entryNumbers[0]);
        assertEquals("me", CalendarScreen.entryTitles[1]);
        assertEquals(40, CalendarScreen.entryNumbers[1]);
        assertTrue(CalendarScreen.entryStarred[1] && !CalendarScreen.entryStarred[0]);
        // The player's own row, 1, is the first index, and it is shown again at entry 6.
        assertEquals(1, CalendarScreen.firstIndex);
        assertEquals("me", CalendarScreen.entryTitles[6]);
        assertEquals(2, CalendarScreen.totalCount);
        assertEquals("high scores", Phone.title());
        Phone.press(Phone.BACK);
        // BACK returns to the calendar.
        assertEquals(7, GameFlow.currentState);
    }
}
