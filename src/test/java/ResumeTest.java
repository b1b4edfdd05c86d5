import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResumeTest {
    // from the main menu: the calendar's resume prompt, yes, then give up
    static void resumeDailyAndGiveUp() {
        Phone.choose(7);
        assertEquals(28, GameFlow.currentState);
        Phone.press(Phone.SELECT);
        // Waits until savedData is cleared and play has reached phase 3 before giving up.
        Phone.until(() -> GameScreen.state == 6 && SolitaireGame.savedData == null && SolitaireGame.phase == 3);
        CalendarTest.giveUp();
    }

    @Test
    public void savedGameResumesOrIsDiscarded() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.quickGame(2);
        // restarted first: the saved seed must still give the deal that is played
        Phone.press(Phone.BACK);
        // Choice 62 restarts the deal; the saved seed must still reproduce it.
        Phone.choose(62);
        Phone.until(() -> SolitaireGame.phase == 3);
        int cell = SolitaireGame.cellStart;
        // The same keys as in QuickGameTest: the first column's top card goes to the first cell.
        Phone.press(Phone.LEFT, Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 3);
        int card = SolitaireGame.piles[cell].tailCard;
        // 16383 keeps the low 14 bits of the card code, which must match after the resume.
        int face = SolitaireGame.cardCodes[card] & 16383;
        int seed = SolitaireGame.gameSeed;
        Phone.saveAndQuit();

        Phone.choose(10);
        assertEquals(27, GameFlow.currentState);
        Phone.press(Phone.SELECT);
        Phone.until(() -> GameScreen.state == 6 && SolitaireGame.savedData == null && SolitaireGame.phase == 3);
        assertEquals(2, GameScreen.scene.gameType);
        assertEquals(seed, SolitaireGame.gameSeed);
        assertEquals(card, SolitaireGame.piles[cell].tailCard);
        assertEquals(face, SolitaireGame.cardCodes[card] & 16383);
        // The restart set the move count back, so only the cell move is counted.
        assertEquals(1, SolitaireGame.movesMade);

        Phone.saveAndQuit();
        Phone.choose(10);
        assertEquals(27, GameFlow.currentState);
        Phone.press(Phone.BACK);
        assertEquals(10, GameFlow.currentState);
        // Bit 0 of savedGames is clear once the resume prompt is left with BACK.
        assertEquals(0, CalendarScreen.savedGames & 1);

        // today's daily game, saved, resumed after the next start and given up: scored on today
        Phone.press(Phone.BACK);
        int day = Phone.todaysGame();
        Phone.saveAndQuit();
        // The cursor is moved off today, so the result must go on the saved game's day, not the
        // cursor's.
        CalendarScreen.selectedIndex = 0;
        Phone.restart();
        resumeDailyAndGiveUp();
        assertEquals(SolitaireGame.totalScore, CalendarScreen.dayStatus[day]);
        assertEquals(SolitaireGame.totalScore, CalendarScreen.totalScore);

        // a past day's game (day 1; there is none on the 1st), saved and resumed in the same run: scored on its day
        if (day > 0) {
            // Day 0 is the 1st of the month, so this runs only from the 2nd on.
            int today = CalendarScreen.dayStatus[day];
            CalendarTest.toFirstDay();
            Phone.dayUnderCursor();
            Phone.saveAndQuit();
            resumeDailyAndGiveUp();
            assertEquals(SolitaireGame.totalScore, CalendarScreen.dayStatus[0]);
            // Today's stored result is left alone.
            assertEquals(today, CalendarScreen.dayStatus[day]);
        }
    }
}
