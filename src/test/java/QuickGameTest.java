/*
 * Drives one quick game from the choice screen to its end through the Phone helper, reading the
 * game's static fields after each step. It switches the game type from 1 to 2, pages the rules
 * overlay and checks each page's lines against the screen width, and moves a column's top card
 * into a cell. It then lets the clock run and jumps to a position one move from the end to finish
 * the game. All steps share one running game, so their order matters: each check depends on where
 * the previous presses left the cursor and phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickGameTest {
    @Test
    public void choosesDealsMovesAndWins() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.choose(10);
        assertEquals(1, GameScreen.scene.gameType);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameScreen.scene.gameType);
        Phone.press(Phone.SELECT);
        // Both values are waited on because the RIGHT press below is meant to turn a page of the
        // overlay, which needs helpPhase at 2 and not just state 6.
        Phone.until(() -> GameScreen.state == 6 && SolitaireGame.helpPhase == 2);
        assertEquals(1, GameScreen.mode);
        Phone.press(Phone.RIGHT);
        assertEquals(1, SolitaireGame.helpPage);
        // every page of the rules overlay keeps its lines inside the screen
        for (int page = 1; page < 6; page++) {
            for (int i = 0; i < SolitaireGame.helpText.size(); i++) {
                // A line ends at a quarter of the width of gfxObjects[11] plus its width measured
                // by layers[3]; for example, a 40-pixel image and a 190-pixel line end at 10 + 190
                // = 200, which fits a width of 240.
                int right = SpriteLoader.gfxObjects[11].getWidth() / 4 + SpriteLoader.layers[3].measureWidth(SolitaireGame.helpText.get(i));
                assertTrue(right <= GameScreen.width);
            }
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 3);

        // a column's top card goes into a free cell
        Phone.press(Phone.LEFT);
        // LEFT from the starting cursor lands on the first tableau column, which the next assert
        // checks.
        int column = SolitaireGame.tableauStart;
        assertEquals(column, SolitaireGame.selectedIndex);
        int card = SolitaireGame.piles[column].tailCard;
        // the card under the cursor stands off the column
        int below = SolitaireGame.prevCard[card];
        // The bits from 16 up of two cardCodes are compared: the cursor card must lie more than
        // stackSpacing beyond the card under it.
        assertTrue((SolitaireGame.cardCodes[card] >> 16) - (SolitaireGame.cardCodes[below] >> 16) > SolitaireGame.stackSpacing);
        Phone.press(Phone.FIRE);
        assertEquals(4, SolitaireGame.phase);
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 3);
        assertEquals(card, SolitaireGame.piles[SolitaireGame.cellStart].tailCard);
        // Type 2 deals 7 cards to its first column, so moving one card leaves 6.
        assertEquals(6, SolitaireGame.piles[column].size);

        // Frames are run for 1.1 seconds of wall-clock time rather than a fixed count, so that
        // elapsedSeconds has passed at least one whole second.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 1100) {
            Phone.frames(1);
        }
        assertTrue(SolitaireGame.elapsedSeconds >= 1);

        // the last king: picked up and selected again at once, it goes home and wins
        Phone.oneMoveFromWin();
        Phone.frames(2);
        Phone.press(Phone.DOWN);
        assertEquals(column, SolitaireGame.selectedIndex);
        // The first FIRE picks up the king and the second selects it again, which sends it home.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.until(() -> SolitaireGame.phase == 8);
        assertEquals(2, SolitaireGame.resultKind);
        assertEquals(13, SolitaireGame.piles[SolitaireGame.foundationStart + 2].size);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameFlow.currentState == 48);
        assertEquals("freecell", Phone.title());
    }
}
