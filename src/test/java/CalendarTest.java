import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;

public class CalendarTest {
    /**
     * From a game: pause, give up, confirm, then leave the result screen for the calendar.
     */
    static void giveUp() {
        Phone.press(Phone.BACK);
        Phone.choose(25);
        Phone.press(Phone.SELECT);
        Phone.until(() -> GameFlow.currentState == 48);
        Phone.press(Phone.SELECT);
        assertEquals(7, GameFlow.currentState);
    }

    /**
     * The loops are bounded, so a stuck cursor fails the assert instead of hanging.
     */
    static void toFirstDay() {
        for (int i = 0; i < 6 && CalendarScreen.selectedWeekRow > 0; i++) {
            Phone.press(Phone.UP);
        }
        for (int i = 0; i < 7 && CalendarScreen.selectedIndex != 0; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, CalendarScreen.selectedIndex);
    }

    @Test
    public void daysPlayTheirFixedGameAndKeepTheFirstScore() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.choose(7);
        // The calendar must open on today's date in UTC.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        assertEquals(today.get(Calendar.MONTH), CalendarScreen.viewMonth);
        assertEquals(today.get(Calendar.YEAR), CalendarScreen.viewYear);
        assertEquals(today.get(Calendar.DAY_OF_MONTH) - 1, CalendarScreen.selectedIndex);
        assertEquals("calendar", Phone.title());

        int month = CalendarScreen.viewMonth;
        for (int i = 0; i < 7 && CalendarScreen.viewMonth == month; i++) {
            Phone.press(Phone.UP);
        }
        // Stepping back from January gives 11: (0 + 11) % 12.
        assertEquals((month + 11) % 12, CalendarScreen.viewMonth);
        for (int i = 0; i < 7 && CalendarScreen.viewMonth != month; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(month, CalendarScreen.viewMonth);
        toFirstDay();

        int code = CalendarScreen.dayCodes[0];
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameScreen.state == 6 && SolitaireGame.helpPhase == 2);
        assertEquals(2, GameScreen.mode);
        assertEquals(code >> 24, GameScreen.scene.gameType);
        // The deal's first tableau card is kept to show that replaying the day deals the same
        // cards.
        int deal = SolitaireGame.piles[SolitaireGame.tableauStart].tailCard;
        Phone.press(Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 3);
        int first = SolitaireGame.score;
        giveUp();
        // The score of the first play is stored for the day.
        assertEquals(first, CalendarScreen.dayStatus[0]);

        toFirstDay();
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameScreen.state == 6 && SolitaireGame.helpPhase == 2);
        assertEquals(deal, SolitaireGame.piles[SolitaireGame.tableauStart].tailCard);
        Phone.press(Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 3);
        Phone.solve();
        Phone.until(() -> SolitaireGame.phase == 8);
        // A later win with a higher score leaves the stored day score and the total unchanged.
        assertTrue(SolitaireGame.totalScore > first);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameFlow.currentState == 48);
        Phone.press(Phone.SELECT);
        assertEquals(first, CalendarScreen.dayStatus[0]);
        assertEquals(first, CalendarScreen.totalScore);
    }
}
