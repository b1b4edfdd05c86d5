import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    static void pause() {
        Phone.press(Phone.BACK);
        assertEquals(7, GameScreen.state);
        assertEquals(2, GameFlow.currentState);
    }

    @Test
    public void everyPauseItemDoesItsJob() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.quickGame(2);
        int column = SolitaireGame.tableauStart;
        int cell = SolitaireGame.cellStart;
        // Moves a card into a free cell, which the next assert checks.
        Phone.press(Phone.LEFT, Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 3);
        assertEquals(1, SolitaireGame.piles[cell].size);

        pause();
        String[] items = {"restart", "undo", "rules", "help", "options", "chat", "save and quit", "give up"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], Phone.line(i));
        }
        Phone.press(Phone.BACK);
        assertEquals(6, GameScreen.state);

        pause();
        // After this choice the cell is empty and the first column has 7 cards again.
        Phone.choose(61);
        Phone.until(() -> SolitaireGame.phase == 3);
        assertEquals(0, SolitaireGame.piles[cell].size);
        assertEquals(7, SolitaireGame.piles[column].size);

        pause();
        // This choice returns straight to the game with the clock at 0 and the move counter at 2.
        Phone.choose(62);
        assertEquals(6, GameScreen.state);
        assertEquals(0, SolitaireGame.elapsedSeconds);
        assertEquals(2, SolitaireGame.moveCounter);
        Phone.until(() -> SolitaireGame.phase == 3);

        pause();
        Phone.choose(69);
        Phone.until(() -> SolitaireGame.helpPhase == 2);
        Phone.press(Phone.FIRE);
        Phone.until(() -> SolitaireGame.helpPhase == 0 && SolitaireGame.phase == 3);

        pause();
        Phone.choose(5);
        assertEquals(5, GameFlow.currentState);
        Phone.press(Phone.BACK);
        assertEquals(2, GameFlow.currentState);
        Phone.choose(4);
        assertEquals(4, GameFlow.currentState);
        // Sound reads off because menu() answered the popup no.
        assertEquals("sound: off", Phone.line(0));
        Phone.press(Phone.BACK);
        // With no registered player, chat leads to state 30 instead of 43.
        Phone.choose(43);
        assertEquals(30, GameFlow.currentState);
        Phone.press(Phone.BACK);
        assertEquals(2, GameFlow.currentState);

        Phone.choose(26);
        Phone.press(Phone.SELECT);
        Phone.until(() -> GameFlow.currentState == 1);
        assertEquals(3, SolitaireGame.resultKind);
        // Save and quit sets bit 0 of savedGames and writes record 3.
        assertEquals(1, CalendarScreen.savedGames & 1);
        assertTrue(GameUtil.loadData(3) != null);

        Phone.choose(10);
        Phone.press(Phone.BACK);
        assertEquals(10, GameFlow.currentState);
        Phone.quickGame(1);
        pause();
        Phone.choose(25);
        Phone.press(Phone.SELECT);
        // given up with no score: back to the Play menu
        Phone.until(() -> GameFlow.currentState == 10);
        // Giving up counts in stats[1][0] and leaves stats[1][1] at 0.
        assertEquals(1, GameScreen.stats[1][0]);
        assertEquals(0, GameScreen.stats[1][1]);
    }
}
