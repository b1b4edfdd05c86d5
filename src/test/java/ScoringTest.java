/*
 * Checks FreeCell scoring, the three win bonuses and the type-2 statistics over two wins. The
 * table is cleared and foundations are filled by hand so the score is known in advance.
 * elapsedSeconds is set before each win to control which bonuses apply.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoringTest {
    static void win() {
        Phone.solve();
        Phone.until(() -> SolitaireGame.phase == 8);
    }

    @Test
    public void scoreBonusesAndStatistics() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.quickGame(2);
        // FreeCell counts 10 for a started foundation and 20 for each card on it, doubled
        Phone.clearTable();
        Phone.put(SolitaireGame.foundationStart, Phone.card(1, 0), Phone.card(2, 0), Phone.card(3, 0));
        Phone.put(SolitaireGame.foundationStart + 1, Phone.card(1, 1));
        Phone.frames(2);
        // Two started foundations at 10 each, plus 20 for each of the two cards above the first
        // ace: (10 + 40 + 10) × 2 = 120.
        assertEquals((10 + 20 * 2 + 10) * 2, SolitaireGame.score);

        // a clean quick win: all three bonuses
        SolitaireGame.elapsedSeconds = 100;
        SolitaireGame.subSecondTicks = 0;
        win();
        // At 100 seconds the bonuses are 1000, 900 and 1000, so the total is the score plus 2900.
        assertEquals(1000, SolitaireGame.timeBonus);
        assertEquals(900, SolitaireGame.speedBonus);
        assertEquals(1000, SolitaireGame.perfectBonus);
        int score = SolitaireGame.score;
        assertEquals(score + 2900, SolitaireGame.totalScore);
        // The same array is read again after the second win, so its values build on these: index 1
        // goes from 1 to 2, and index 7 ends at twice the first score.
        int[] stats = GameScreen.stats[2];
        assertEquals(1, stats[0]);
        assertEquals(1, stats[1]);
        assertEquals(100, stats[2]);
        assertEquals(score, stats[6]);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameFlow.currentState == 10);

        // after a restart, and slower than 1000 seconds: no perfect and no speed bonus
        Phone.quickGame(2);
        // BACK and then choose(62) restart the deal, which the checks below tie to losing the
        // perfect bonus.
        Phone.press(Phone.BACK);
        Phone.choose(62);
        Phone.until(() -> SolitaireGame.phase == 3);
        SolitaireGame.elapsedSeconds = 1200;
        SolitaireGame.subSecondTicks = 0;
        win();
        assertEquals(1000, SolitaireGame.timeBonus);
        assertEquals(0, SolitaireGame.speedBonus);
        assertEquals(0, SolitaireGame.perfectBonus);
        assertEquals(SolitaireGame.score + 1000, SolitaireGame.totalScore);
        assertEquals(2, stats[1]);
        assertEquals(1200, stats[2]);
        // 1300 is the two win times added: 100 + 1200.
        assertEquals(1300, stats[3]);
        assertEquals(2 * score, stats[7]);
    }
}
