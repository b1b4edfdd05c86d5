import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// CardPile's accept and move rules, on a table laid out by hand
public class CardPileRulesTest {
    /**
     * The order matches the deck built below, where suit is index / 13.
     */
    static final int SPADES = 0, CLUBS = 1, HEARTS = 2, DIAMONDS = 3;

    @Before
    public void deck() {
        SolitaireGame.cardTotal = 52;
        SolitaireGame.cardCodes = new int[52];
        SolitaireGame.nextCard = new int[52];
        SolitaireGame.prevCard = new int[52];
        for (int i = 0; i < 52; i++) {
            // The suit goes in bits 8 and up and the rank (1 to 13) in the low byte. For example,
            // index 27 gives suit 2 and rank 2, which is 0x202.
            SolitaireGame.cardCodes[i] = (i / 13) << 8 | i % 13 + 1;
        }
    }

    static int card(int rank, int suit) {
        // The inverse of the deck layout: card(1, HEARTS) is 26.
        return suit * 13 + rank - 1;
    }

    /**
     * The first setRules argument is always 5 here. Cards are added in order, so the last one is
     * the top.
     */
    static CardPile pile(int rules, int capacity, int... cards) {
        CardPile pile = new CardPile(0);
        pile.setRules(5, rules, capacity);
        for (int card : cards) {
            pile.addCard(card, false);
        }
        return pile;
    }

    @Test
    public void emptyPilesTakeOnlyTheirStartingRank() {
        // canAccept's second argument is how many cards move. An empty pile takes only the rank
        // its rules name, and rules 0 take any card.
        assertTrue(pile(2, 13).canAccept(card(1, HEARTS), 1));
        assertFalse(pile(2, 13).canAccept(card(2, HEARTS), 1));
        assertTrue(pile(4, 99).canAccept(card(13, SPADES), 3));
        assertFalse(pile(4, 99).canAccept(card(12, SPADES), 1));
        assertTrue(pile(8, 99).canAccept(card(12, CLUBS), 1));
        assertFalse(pile(16, 99).canAccept(card(12, CLUBS), 1));
        assertFalse(pile(32, 99).canAccept(card(5, CLUBS), 1));
        assertTrue(pile(0, 99).canAccept(card(5, CLUBS), 1));
    }

    @Test
    public void buildingRules() {
        // Klondike columns: down, alternating colours
        CardPile column = pile(20980228, 9999, card(10, SPADES));
        assertTrue(column.canAccept(card(9, HEARTS), 1));
        assertTrue(column.canAccept(card(9, DIAMONDS), 2));
        assertFalse(column.canAccept(card(9, CLUBS), 1));
        assertFalse(column.canAccept(card(8, HEARTS), 1));
        // Klondike foundations: up in suit, one card at a time
        CardPile home = pile(1118466, 13, card(1, HEARTS));
        assertTrue(home.canAccept(card(2, HEARTS), 1));
        assertFalse(home.canAccept(card(2, DIAMONDS), 1));
        assertFalse(home.canAccept(card(3, HEARTS), 1));
        // The rank fits, but a foundation refuses two cards at once.
        assertFalse(pile(1118466, 13, card(1, HEARTS), card(2, HEARTS)).canAccept(card(3, HEARTS), 2));
        // Golf's foundation: one higher or lower in any suit, kings next to aces
        CardPile golf = pile(68608, 9999, card(13, CLUBS));
        assertTrue(golf.canAccept(card(1, HEARTS), 1));
        assertTrue(golf.canAccept(card(12, SPADES), 1));
        assertFalse(golf.canAccept(card(11, SPADES), 1));
        // Without the wrap rule a king does not lead to an ace.
        assertFalse(pile(1024, 9999, card(13, CLUBS)).canAccept(card(1, HEARTS), 1));
        // Pyramid: pairs that make 13
        CardPile pair = pile(1064992, 2, card(6, SPADES));
        assertTrue(pair.canAccept(card(7, HEARTS), 1));
        assertFalse(pair.canAccept(card(8, HEARTS), 1));
        // An empty pair pile takes nothing, and neither does one already holding two cards.
        assertFalse(pile(1064992, 2).canAccept(card(7, HEARTS), 1));
        assertFalse(pile(1064992, 2, card(6, SPADES), card(7, HEARTS)).canAccept(card(13, HEARTS), 1));
        // piles that take no drops
        assertFalse(pile(131072, 99, card(3, SPADES)).canAccept(card(4, SPADES), 1));
        assertFalse(pile(1310720, 99).canAccept(card(4, SPADES), 1));
    }

    @Test
    public void groupMovesNeedFreeCells() {
        // Two free cells (one already full) and two columns, one of them empty.
        SolitaireGame.piles = new CardPile[]{pile(1114112, 1), pile(1114112, 1, card(3, SPADES)), pile(4727296, 9999, card(10, SPADES)), pile(4727296, 9999)};
        SolitaireGame.cellStart = 0;
        SolitaireGame.cellCount = 2;
        SolitaireGame.tableauStart = 2;
        SolitaireGame.tableauCount = 2;
        CardPile column = SolitaireGame.piles[2];
        column.index = 2;
        // one free cell and one empty column: up to (1 + 1) * 2 cards
        assertTrue(column.canAccept(card(9, HEARTS), 4));
        assertFalse(column.canAccept(card(9, HEARTS), 5));
        SolitaireGame.piles[3].addCard(card(2, HEARTS), false);
        assertTrue(column.canAccept(card(9, HEARTS), 2));
        assertFalse(column.canAccept(card(9, HEARTS), 3));
    }

    @Test
    public void movableRuns() {
        // Klondike: an alternating run under a face-down card
        CardPile column = pile(20980228, 9999, card(4, SPADES), card(12, CLUBS), card(11, HEARTS), card(10, SPADES), card(9, DIAMONDS));
        // With 4 cards face up, the 4 of spades lies face down under the run Q, J, 10, 9.
        column.setVisibleCount(4);
        column.updateMovable();
        assertEquals(4, column.movableCount);
        assertEquals(1, column.moveCount);
        // adjustMovable(4) steps moveCount up by one, and adjustMovable(8) steps it down: 1, 2, 3,
        // then 2.
        assertTrue(column.adjustMovable(4));
        assertTrue(column.adjustMovable(4));
        assertEquals(3, column.moveCount);
        assertTrue(column.adjustMovable(8));
        assertEquals(2, column.moveCount);
        assertEquals(3, column.countRuns());
        // a break in colour ends the run
        CardPile broken = pile(20980228, 9999, card(10, SPADES), card(9, CLUBS), card(8, HEARTS));
        broken.updateMovable();
        // The 9 of clubs on the 10 of spades breaks the colours, so only the top two cards move.
        assertEquals(2, broken.movableCount);
        // Spider: only a run in one suit moves together
        CardPile spider = pile(18874880, 9999, card(9, HEARTS), card(8, SPADES), card(7, SPADES));
        spider.updateMovable();
        // The 9 of hearts breaks the suit, so only the two spades move.
        assertEquals(2, spider.movableCount);
        // Yukon and Scorpion: any face-up card moves with what lies on it
        CardPile yukon = pile(25174532, 9999, card(2, HEARTS), card(9, SPADES), card(4, SPADES));
        yukon.updateMovable();
        // All three cards move, though they form no run.
        assertEquals(3, yukon.movableCount);
        // free cells and the top of a golf column: one card
        CardPile cell = pile(1310720, 9999, card(9, HEARTS), card(8, SPADES));
        cell.updateMovable();
        assertEquals(1, cell.movableCount);
    }
}
