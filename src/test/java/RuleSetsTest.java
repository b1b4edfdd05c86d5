/*
 * Deals each of the twelve game types in turn and checks the layout: cards per column, face-down
 * cards among them, stock size, and cards already placed in homes and cells. Each deal is then
 * solved. The game is brought back to state 10 before the next quickGame, so that every type
 * starts from the same place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RuleSetsTest {
    static int[] sizes(int start, int count) {
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = SolitaireGame.piles[start + i].size;
        }
        return sizes;
    }

    static int hidden(int start, int count) {
        int hidden = 0;
        for (int i = 0; i < count; i++) {
            hidden += SolitaireGame.piles[start + i].hiddenCount;
        }
        return hidden;
    }

    // columns (the tableau), face-down cards among them, stock, and the cards in cells/homes
    static void deal(int type, int[] columns, int down, int stock, int homes, int cells) {
        Phone.quickGame(type);
        assertArrayEquals("type " + type, columns, sizes(SolitaireGame.tableauStart, SolitaireGame.tableauCount));
        assertEquals("type " + type, down, hidden(SolitaireGame.tableauStart, SolitaireGame.tableauCount));
        assertEquals("type " + type, stock, SolitaireGame.piles[SolitaireGame.stockIndex].size);
        int home = 0;
        for (int size : sizes(SolitaireGame.foundationStart, SolitaireGame.foundationCount)) {
            home += size;
        }
        assertEquals("type " + type, homes, home);
        int cell = 0;
        // A type with no cells has cellStart below 0; the start is clamped to 0 and the count set
        // to 0, so no pile is read.
        for (int size : sizes(Math.max(SolitaireGame.cellStart, 0), SolitaireGame.cellStart < 0 ? 0 : SolitaireGame.cellCount)) {
            cell += size;
        }
        assertEquals("type " + type, cells, cell);

        Phone.solve();
        Phone.until(() -> SolitaireGame.phase == 8);
        assertEquals(2, SolitaireGame.resultKind);
        Phone.press(Phone.FIRE);
        // After the win the flow reaches state 10 or state 48; from 48 a SELECT is pressed so the
        // next deal starts from state 10 as well.
        Phone.until(() -> GameFlow.currentState == 10 || GameFlow.currentState == 48);
        if (GameFlow.currentState == 48) {
            Phone.press(Phone.SELECT);
        }
    }

    /**
     * Builds the layout for types that deal one card to each of 28 columns.
     */
    static int[] ones(int count) {
        int[] ones = new int[count];
        java.util.Arrays.fill(ones, 1);
        return ones;
    }

    @Test
    public void eachTypeDealsItsLayoutAndFindsItsWin() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        deal(1, new int[]{1, 2, 3, 4, 5, 6, 7}, 21, 24, 0, 0);
        // All 52 cards lie face up in the columns: 4 × 7 + 4 × 6 = 52.
        deal(2, new int[]{7, 7, 7, 7, 6, 6, 6, 6}, 0, 0, 0, 0);
        // The columns hold 4 × 6 + 6 × 5 = 54 cards, 44 of them face down, so 10 are face up, one
        // per column; with the stock of 50, that makes 104 cards.
        deal(3, new int[]{6, 6, 6, 6, 5, 5, 5, 5, 5, 5}, 44, 50, 0, 0);
        deal(4, new int[]{5, 5, 5, 5, 5, 5, 5}, 0, 16, 1, 0);
        deal(5, ones(28), 0, 24, 0, 0);
        deal(6, new int[]{1, 6, 7, 8, 9, 10, 11}, 21, 0, 0, 0);
        deal(7, ones(28), 0, 23, 1, 0);
        deal(8, new int[16], 0, 51, 0, 0);
        deal(9, new int[]{1, 2, 3, 4, 5, 6, 7}, 21, 24, 0, 0);
        deal(10, new int[]{7, 7, 7, 7, 6, 6, 6, 6}, 0, 0, 0, 0);
        // 7 × 7 = 49 cards in the columns plus 3 in the stock make 52.
        deal(11, new int[]{7, 7, 7, 7, 7, 7, 7}, 12, 3, 0, 0);
        // 8 × 6 = 48 cards in the columns plus 4 in the cells make 52.
        deal(12, new int[]{6, 6, 6, 6, 6, 6, 6, 6}, 0, 0, 0, 4);
    }
}
