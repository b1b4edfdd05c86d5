/*
 * Checks that draws from the stock survive a save and a resume, and that a draw can be taken back.
 * Two draws of three take the stock from 24 to 18 and the waste to 6. The resumed game must have
 * the same counts, the same top card and all six waste cards visible.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveReplayTest {
    static int stock() {
        return SolitaireGame.piles[SolitaireGame.stockIndex].size;
    }

    static CardPile waste() {
        return SolitaireGame.piles[SolitaireGame.wasteIndex];
    }

    @Test
    public void drawsAreSavedReplayedAndUndone() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.quickGame(1);
        Phone.press(Phone.LEFT, Phone.UP);
        assertEquals(SolitaireGame.stockIndex, SolitaireGame.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 3);
        Phone.press(Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 3);
        assertEquals(18, stock());
        assertEquals(6, waste().size);
        int top = waste().tailCard;
        Phone.saveAndQuit();

        Phone.choose(10);
        Phone.press(Phone.SELECT);
        Phone.until(() -> GameScreen.state == 6 && SolitaireGame.savedData == null && SolitaireGame.phase == 3);
        assertEquals(18, stock());
        assertEquals(6, waste().size);
        assertEquals(top, waste().tailCard);
        assertEquals(6, waste().visibleCount);

        Phone.press(Phone.BACK);
        Phone.choose(61);
        // choose(61) takes back one draw: the stock goes from 18 to 21, the waste keeps 3, and all
        // 21 stock cards are face down again.
        Phone.until(() -> SolitaireGame.phase == 3);
        assertEquals(21, stock());
        assertEquals(3, waste().size);
        assertEquals(21, SolitaireGame.piles[SolitaireGame.stockIndex].hiddenCount);
    }
}
