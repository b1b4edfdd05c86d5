/*
 * Plays the calendar's selected day to the end and checks the result. The total must equal the
 * score plus the time, speed and perfect bonuses, and the day's dayStatus entry must hold that
 * total. The state-48 screen must list the result labels in order, with the total as its last
 * line.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultsTest {
    @Test
    public void wonDailyGameShowsBonusesAndTotal() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.choose(7);
        Phone.frames(5);
        int day = CalendarScreen.selectedIndex;
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameScreen.state == 6 && SolitaireGame.helpPhase == 2);
        assertEquals(2, GameScreen.mode);
        Phone.press(Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 3 && SolitaireGame.helpPhase == 0);
        Phone.solve();
        Phone.until(() -> SolitaireGame.phase == 8);
        assertEquals(SolitaireGame.score + SolitaireGame.timeBonus + SolitaireGame.speedBonus + SolitaireGame.perfectBonus,
                SolitaireGame.totalScore);
        assertEquals(SolitaireGame.totalScore, CalendarScreen.dayStatus[day]);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameFlow.currentState == 48);
        // The labels are matched in order but need not be next to each other, since value lines
        // sit between them; found counts how far along the sequence the scan got.
        String[] labels = {"time", "score", "win bonus", "speed bonus", "no undo bonus", "total"};
        int found = 0;
        for (int i = 0; i < GameFlow.lines.size(); i++) {
            if (found < labels.length && Phone.line(i).equals(labels[found])) {
                found++;
            }
        }
        assertEquals(labels.length, found);
        assertEquals(String.valueOf(SolitaireGame.totalScore), Phone.line(GameFlow.lines.size() - 1));
        Phone.press(Phone.SELECT);
        assertEquals(7, GameFlow.currentState);
    }
}
