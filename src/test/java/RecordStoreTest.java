/*
 * Checks that settings, a daily result, statistics and a saved quick game written in one run are
 * read back from the same record store after Phone.restart. Before the restart, the test writes
 * different values into the static fields: theme 1, day status 0x4321 and no saved games. The
 * asserts can therefore pass only if the values are reloaded from storage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordStoreTest {
    @Test
    public void settingsCalendarStatisticsAndSavedGamesComeBackAtTheNextStart() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.choose(3);
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.BACK);
        assertEquals(0, GameScreen.themeOption);
        int day = Phone.todaysGame();
        Phone.solve();
        Phone.until(() -> SolitaireGame.phase == 8);
        int total = SolitaireGame.totalScore;
        int type = GameScreen.scene.gameType;
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameFlow.currentState == 48);
        Phone.press(Phone.SELECT, Phone.BACK);
        Phone.quickGame(2);
        Phone.saveAndQuit();

        // the next start, on the same record store
        GameScreen.themeOption = 1;
        CalendarScreen.dayStatus[day] = 0x4321;
        CalendarScreen.savedGames = 0;
        Phone.restart();
        assertEquals(0, GameScreen.themeOption);
        assertEquals(total, CalendarScreen.dayStatus[day]);
        assertEquals(1, GameScreen.stats[type][1]);
        assertEquals(1, GameScreen.stats[0][1]);
        assertEquals(1, CalendarScreen.savedGames);
        // The first byte of slot 3 equals the 2 passed to quickGame for the saved game.
        assertEquals(2, GameUtil.loadData(3)[0]);
        assertEquals(6, GameUtil.getSlotCount());
    }
}
