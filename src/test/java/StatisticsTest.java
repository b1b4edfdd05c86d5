/*
 * Wins one type-2 game, then opens the statistics screen and pages through it with RIGHT. The
 * all-games page shows 1 played and 1 won, with the win's score as both best and average. The next
 * page, for klondike draw 3, has only five lines and 0 played. The page after that shows 1 played
 * and the last win time, formatted by GameScreen.formatTime.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {
    @Test
    public void showsAllGamesOrOneType() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.quickGame(2);
        Phone.solve();
        Phone.until(() -> SolitaireGame.phase == 8);
        int score = SolitaireGame.score;
        int time = SolitaireGame.elapsedSeconds;
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameFlow.currentState == 10);
        Phone.press(Phone.BACK);
        Phone.choose(11);
        assertEquals("statistics", Phone.title());
        String[] all = {"all games", "played", "1", "won", "1", "best score", "" + score, "average score", "" + score};
        for (int i = 0; i < all.length; i++) {
            assertEquals(all[i], Phone.line(i));
        }
        Phone.press(Phone.RIGHT);
        assertEquals("klondike draw 3", Phone.line(0));
        assertEquals("0", Phone.line(2));
        assertEquals(5, GameFlow.lines.size());
        Phone.press(Phone.RIGHT);
        assertEquals("1", Phone.line(2));
        assertEquals("last win time", Phone.line(9));
        assertEquals(GameScreen.formatTime(time), Phone.line(10));
    }
}
