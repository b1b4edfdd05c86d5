/*
 * Models one solitaire pile as a doubly linked list of card indices threaded through the shared
 * SolitaireGame.nextCard and prevCard arrays, with headCard at the bottom and tailCard on top. The
 * first hiddenCount cards from the head are face down and the other visibleCount are face up. A
 * rules bit mask decides in canAccept which cards may be dropped here and in updateMovable how
 * many top cards may be lifted, while moveCount picks how many of those are being moved. Mutators
 * set dirty so updateMovable recomputes lazily, and draw calls layoutCards to write per-card
 * offsets into cardCodes before painting from them.
 */
import javax.microedition.lcdui.Graphics;

public final class CardPile {
    public int kind;
    public int index;
    /**
     * Neighbour links default to -1 in the constructor.
     */
    public int leftPile;
    public int rightPile;
    public int upPile;
    public int downPile;
    public int spacing;
    /**
     * Invariant kept by every mutator: hiddenCount + visibleCount == size.
     */
    public int hiddenCount;
    public int visibleCount;
    public int size;
    /**
     * Bottom and top of the linked list; both are -1 exactly when size is 0.
     */
    public int headCard;
    public int tailCard;
    /**
     * Bit mask read by canAccept, updateMovable and isValidPair; each tested bit adds one
     * restriction.
     */
    public int rules;
    public int capacity;
    public int originX;
    public int originY;
    public int layoutFlags;
    public int drawX;
    public int drawY;
    public int lastX;
    public int lastY;
    /**
     * Cards before this index are stacked rather than fanned in the 32 layout, and it is the drawn
     * count in the 64 layout.
     */
    public int overlapLimit;
    /**
     * How many top cards updateMovable allows to move; moveCount stays within 1..movableCount, or
     * 0 when nothing can move.
     */
    public int movableCount;
    public int moveCount;
    public int displayFlags;
    public int pending;
    public int offsetX;
    public int offsetY;
    public int cursorY;
    /**
     * Set by every change so updateMovable does its work only once per change.
     */
    public boolean dirty;

    public CardPile(int i) {
        kind = 0;
        index = i;
        hiddenCount = 0;
        visibleCount = 0;
        size = 0;
        pending = 0;
        offsetX = 0;
        offsetY = 0;
        leftPile = -1;
        rightPile = -1;
        upPile = -1;
        downPile = -1;
        headCard = -1;
        tailCard = -1;
        dirty = true;
    }

    public final void setRules(int k, int r, int cap) {
        kind = k;
        rules = r;
        capacity = cap;
    }

    /**
     * Leaves the card links of former members untouched; the caller reuses those cards by adding
     * them elsewhere, which rewrites their links.
     */
    public final void reset() {
        hiddenCount = 0;
        visibleCount = 0;
        size = 0;
        headCard = -1;
        tailCard = -1;
        movableCount = 0;
        moveCount = 0;
        pending = 0;
        offsetX = 0;
        offsetY = 0;
        drawX = originX;
        drawY = originY;
        cursorY = drawY;
        dirty = true;
    }

    /**
     * Clamps to size, so for example size 5 with count 8 gives 5 visible and 0 hidden.
     */
    public final void setVisibleCount(int count) {
        visibleCount = count;
        if (visibleCount > size) {
            visibleCount = size;
        }
        hiddenCount = size - visibleCount;
        dirty = true;
    }

    /**
     * Resetting drawX, drawY and cursorY keeps drawHighlight and nextCursorY consistent until the
     * next draw.
     */
    public final void setOrigin(int x, int y, int flags) {
        originX = x;
        drawX = x;
        originY = y;
        drawY = y;
        cursorY = drawY;
        layoutFlags = flags;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    private boolean isFull() {
        return size >= capacity;
    }

    /**
     * A single card is unlinked on both sides before being attached, so any stale links it carried
     * are overwritten.
     */
    public final void addCard(int card, boolean hidden) {
        if (size == 0) {
            headCard = card;
            tailCard = card;
            SolitaireGame.nextCard[card] = -1;
            SolitaireGame.prevCard[card] = -1;
        } else {
            SolitaireGame.nextCard[tailCard] = card;
            SolitaireGame.prevCard[card] = tailCard;
            SolitaireGame.nextCard[card] = -1;
            tailCard = card;
        }
        if (hidden) {
            hiddenCount++;
        } else {
            visibleCount++;
        }
        size++;
        dirty = true;
    }

    /**
     * Takes the tail and counts it against the face-up cards first; only a pile with no face-up
     * cards loses a hidden card. Returns -1 on an empty pile.
     */
    public final int removeTopCard() {
        if (size > 0) {
            int card = tailCard;
            if (size == 1) {
                headCard = -1;
                tailCard = -1;
            } else {
                tailCard = SolitaireGame.prevCard[card];
                SolitaireGame.nextCard[tailCard] = -1;
            }
            size--;
            if (visibleCount > 0) {
                visibleCount--;
            } else {
                hiddenCount--;
            }
            // Clearing both links leaves the returned card free to be added anywhere.
            SolitaireGame.prevCard[card] = -1;
            SolitaireGame.nextCard[card] = -1;
            dirty = true;
            return card;
        }
        return -1;
    }

    /**
     * Splices in a run that is still chained through nextCard, such as one returned by
     * removeCards; the first card is passed and count-1 forward steps locate the run's last card.
     */
    public final void addCards(int card, int count, boolean hidden) {
        if (size == 0) {
            headCard = card;
            SolitaireGame.prevCard[card] = -1;
        } else {
            SolitaireGame.nextCard[tailCard] = card;
            SolitaireGame.prevCard[card] = tailCard;
        }

        int last = card;
        for (int i = 1; i < count; i++) {
            last = SolitaireGame.nextCard[last];
        }
        tailCard = last;
        // Cuts any link that ran past the run, so the new tail ends the list.
        SolitaireGame.nextCard[last] = -1;

        if (hidden) {
            hiddenCount += count;
        } else {
            visibleCount += count;
        }
        size += count;
        dirty = true;
    }

    /**
     * Expects 1 <= count <= size. Walks count-1 steps back from the tail to the run's first card
     * and returns it, leaving the run's inner links intact for addCards. With size 6, visible 2
     * and count 3, visibleCount would become -1, so it is clamped to 0 and hiddenCount becomes the
     * remaining 3.
     */
    public final int removeCards(int count) {
        int card = tailCard;
        for (int i = 1; i < count; i++) {
            card = SolitaireGame.prevCard[card];
        }
        tailCard = SolitaireGame.prevCard[card];
        if (tailCard >= 0) {
            SolitaireGame.nextCard[tailCard] = -1;
        }
        visibleCount -= count;
        size -= count;
        if (visibleCount < 0) {
            hiddenCount = size;
            visibleCount = 0;
        }
        if (size == 0) {
            headCard = -1;
            tailCard = -1;
        }
        dirty = true;
        return card;
    }

    /**
     * Checks pile-wide bans first, then the empty-pile rank rules, then how the incoming card
     * relates to the current top card.
     */
    public final boolean canAccept(int card, int count) {
        if ((rules & 393216) != 0) {
            return false;
        }
        if ((rules & 65536) != 0 && count > 1) {
            return false;
        }
        // Limits a multi-card drop to the count returned by SolitaireGame.countFreePiles, whose
        // second argument is true unless rule bit 4 is set.
        if ((rules & 524288) != 0 && count > SolitaireGame.countFreePiles(index, (rules & 4) == 0)) {
            return false;
        }
        if (isFull()) {
            return false;
        }

        // Rank is the low 8 bits and suit bits 8-9 of the card code; the layout offsets kept from
        // bit 16 up do not disturb either.
        int value = SolitaireGame.cardCodes[card];
        int rank = value & 255;
        int suit = (value >> 8) & 3;

        // On an empty pile each set rank bit demands one exact rank, and bit 32 refuses any card.
        if (isEmpty()) {
            if ((rules & 2) != 0 && rank != 1) {
                return false;
            }
            if ((rules & 4) != 0 && rank != 13) {
                return false;
            }
            if ((rules & 8) != 0 && rank != 12) {
                return false;
            }
            if ((rules & 16) != 0 && rank != 11) {
                return false;
            }
            if ((rules & 32) != 0) {
                return false;
            }
            return true;
        }

        value = SolitaireGame.cardCodes[tailCard];
        int topRank = value & 255;
        int topSuit = (value >> 8) & 3;

        if ((rules & 256) != 0 && rank != topRank + 1) {
            return false;
        }
        if ((rules & 512) != 0 && rank != topRank - 1) {
            return false;
        }
        if ((rules & 1024) != 0) {
            int diff = rank - topRank;
            if (diff < 0) {
                diff = -diff;
            }
            // Bit 2048 also accepts a difference of 12, so a rank-13 card and a rank-1 card count
            // as adjacent.
            if ((rules & 2048) != 0) {
                if (diff != 1 && diff != 12) {
                    return false;
                }
            } else if (diff != 1) {
                return false;
            }
        }
        if ((rules & 4096) != 0 && suit != topSuit) {
            return false;
        }
        // Compares only bit 1 of the suit, so suits 0-1 form one group and 2-3 the other; the new
        // card must come from the other group.
        if ((rules & 8192) != 0 && (suit & 2) == (topSuit & 2)) {
            return false;
        }
        // Pairs ranks summing to 13, for example a 6 on a 7 or a 1 on a 12.
        if ((rules & 16384) != 0 && rank + topRank != 13) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing unless dirty, so movableCount and moveCount survive repeated calls until the
     * pile changes.
     */
    public final void updateMovable() {
        if (!dirty) {
            return;
        }
        movableCount = 0;
        if (visibleCount > 0) {
            if ((rules & 1048576) != 0) {
                movableCount = 1;
            } else if ((rules & 8388608) != 0) {
                movableCount = visibleCount;
            } else if ((rules & 6291456) != 0) {
                int card = tailCard;
                int value = SolitaireGame.cardCodes[card];

                movableCount = 1;
                for (int i = 1; i < visibleCount; i++) {
                    int prevValue = value;
                    card = SolitaireGame.prevCard[card];
                    value = SolitaireGame.cardCodes[card];

                    int prevRank = prevValue & 255;
                    int prevSuit = (prevValue >> 8) & 3;
                    int rank = value & 255;
                    int suit = (value >> 8) & 3;
                    boolean ok = true;

                    // Here prevRank belongs to the card above, so bit 256 means each card up the
                    // run is one rank higher than the one beneath it.
                    if ((rules & 256) != 0 && prevRank != rank + 1) {
                        ok = false;
                    }
                    if ((rules & 512) != 0 && prevRank != rank - 1) {
                        ok = false;
                    }
                    if ((rules & 1024) != 0) {
                        int diff = prevRank - rank;
                        if (diff < 0) {
                            diff = -diff;
                        }
                        if (diff != 1) {
                            ok = false;
                        }
                    }
                    // Suit checks in this walk use bits 2097152 and 4194304, not the 4096 and 8192
                    // bits tested by canAccept.
                    if ((rules & 2097152) != 0 && prevSuit != suit) {
                        ok = false;
                    }
                    if ((rules & 4194304) != 0 && (prevSuit & 2) == (suit & 2)) {
                        ok = false;
                    }

                    if (!ok) {
                        break;
                    }
                    movableCount++;
                }
            }
        }

        // cursorY starts one step below drawY, a stack step over face-up cards or a column step
        // over hidden ones, and nextCursorY continues from there.
        cursorY = drawY;
        if (visibleCount > 0) {
            cursorY += SolitaireGame.stackSpacing;
        } else if (hiddenCount > 0) {
            cursorY += SolitaireGame.columnSpacing;
        }

        // A fresh computation selects just the top card; adjustMovable can widen the group later.
        moveCount = 0;
        if (movableCount > 0) {
            moveCount = 1;
        }

        // For kind 2, keeps overlapLimit below size, so a 4-card pile caps it at 3.
        if (kind == 2 && overlapLimit >= size) {
            overlapLimit = size - 1;
        }
        dirty = false;
    }

    /**
     * Counts adjacent face-up pairs that satisfy isValidPair, walking from the top down; fewer
     * than two face-up cards yields 0.
     */
    public final int countRuns() {
        if (visibleCount < 2) {
            return 0;
        }
        int count = 0;
        int card = tailCard;
        int value = SolitaireGame.cardCodes[card];
        for (int i = 1; i < visibleCount; i++) {
            int prevValue = value;
            card = SolitaireGame.prevCard[card];
            value = SolitaireGame.cardCodes[card];
            if (isValidPair(prevValue, value)) {
                count++;
            }
        }
        return count;
    }

    /**
     * a is the upper card and b the one below it, so bit 256 means a is one rank above b.
     */
    private boolean isValidPair(int a, int b) {
        int rankA = a & 255;
        int suitA = (a >> 8) & 3;
        int rankB = b & 255;
        int suitB = (b >> 8) & 3;

        if ((rules & 256) != 0 && rankA != rankB + 1) {
            return false;
        }
        if ((rules & 512) != 0 && rankA != rankB - 1) {
            return false;
        }
        if ((rules & 1024) != 0) {
            int diff = rankA - rankB;
            if (diff < 0) {
                diff = -diff;
            }
            if (diff != 1) {
                return false;
            }
        }
        if ((rules & 4096) != 0 && suitA != suitB) {
            return false;
        }
        if ((rules & 8192) != 0 && (suitA & 2) == (suitB & 2)) {
            return false;
        }
        return true;
    }

    /**
     * Drops any widened group back to just the top card, or to 0 when nothing can move.
     */
    public final void resetMovable() {
        if (movableCount > 0) {
            moveCount = 1;
        } else {
            moveCount = 0;
        }
    }

    /**
     * One set of action bits grows the group by one card, the other shrinks it but never below 1;
     * returns true only if moveCount changed.
     */
    public final boolean adjustMovable(int action) {
        if ((action & 16388) != 0 && moveCount < movableCount) {
            moveCount++;
            return true;
        }
        if ((action & 1048584) != 0 && moveCount > 1) {
            moveCount--;
            return true;
        }
        return false;
    }

    /**
     * Stores each card's offset from the pile origin through setCardPosition; draw reads them back
     * with cardOffsetX and cardOffsetY.
     */
    private void layoutCards() {
        int y = 0;
        int x = 0;

        if ((layoutFlags & 2) != 0 || isEmpty()) {
            return;
        }

        // Horizontal fan of face-up cards: the first overlapLimit+1 share x 0 and each later card
        // moves one stack step right.
        if ((layoutFlags & 32) != 0) {
            int card = headCard;
            for (int i = 0; i < visibleCount; i++) {
                setCardPosition(card, x, 0);
                if (i >= overlapLimit) {
                    x += SolitaireGame.stackSpacing;
                }
                card = SolitaireGame.nextCard[card];
            }
            return;
        }

        // Horizontal row of every card, each one pixel narrower than a column step apart.
        if ((layoutFlags & 16) != 0) {
            int card = headCard;
            for (int i = 0; i < size; i++) {
                setCardPosition(card, x, 0);
                card = SolitaireGame.nextCard[card];
                x += SolitaireGame.columnSpacing - 1;
            }
            return;
        }

        // Vertical column: hidden cards first at column steps, then face-up cards at a spacing
        // fitted to the space left.
        if ((layoutFlags & 8) != 0) {
            int card = headCard;
            for (int i = 0; i < hiddenCount; i++) {
                setCardPosition(card, 0, y);
                y += SolitaireGame.columnSpacing;
                card = SolitaireGame.nextCard[card];
            }

            // Squeeze the face-up cards so the column fits on screen
            int spacing = SolitaireGame.stackSpacing;
            // Space from the face-up start down to the bottom bar. Say height 300, bar 20, originY
            // 40 and three hidden cards at step 6 (y 18): 222 pixels; 20 face-up cards give 11,
            // inside the 6..16 clamp.
            int maxHeight = GameScreen.height - SpriteLoader.barMetrics[5] - originY - y;
            if (visibleCount > 0) {
                spacing = maxHeight / visibleCount;
                if (spacing > SolitaireGame.stackSpacing) {
                    spacing = SolitaireGame.stackSpacing;
                }
                if (spacing < SolitaireGame.columnSpacing) {
                    spacing = SolitaireGame.columnSpacing;
                }
            }

            for (int i = 0; i < visibleCount; i++) {
                // With display bit 1, opens an extra stack step above the group being moved so it
                // stands apart.
                if (i == visibleCount - moveCount && (displayFlags & 1) != 0) {
                    y += SolitaireGame.stackSpacing;
                }
                setCardPosition(card, 0, y);
                card = SolitaireGame.nextCard[card];
                y += spacing;
            }
        }
    }

    // Keeps the card code in the low 14 bits and stores the offset from bit 16 up;
    // bit 15 marks the offset as horizontal.
    private static void setCardPosition(int card, int x, int y) {
        int value = SolitaireGame.cardCodes[card];
        int flags = value & 16383;
        // y 0 is treated as horizontal, so a card at both offsets 0 is stored as horizontal with x
        // 0; both readers then return 0 either way.
        if (y > 0) {
            value = flags | (y << 16);
        } else {
            value = flags | 32768 | (x << 16);
        }
        SolitaireGame.cardCodes[card] = value;
    }

    private static int cardOffsetX(int value) {
        return (value & 32768) != 0 ? (value >> 16) : 0;
    }

    private static int cardOffsetY(int value) {
        return (value & 32768) == 0 ? (value >> 16) : 0;
    }

    /**
     * Returns the current cursor and, for vertical column layouts only, advances it by a column or
     * stack step so the next call yields the next slot.
     */
    public final int nextCursorY(boolean useColumnSpacing) {
        int y = cursorY;
        if ((layoutFlags & 8) != 0) {
            if (useColumnSpacing) {
                cursorY += SolitaireGame.columnSpacing;
            } else {
                cursorY += SolitaireGame.stackSpacing;
            }
        }
        return y;
    }

    /**
     * Recomputes positions, then records in drawX/drawY the top card's position and in lastX/lastY
     * the first card of the moving group, which drawHighlight and callers use.
     */
    public final void draw(Graphics g) {
        layoutCards();
        int w = SolitaireGame.cardWidth;
        int h = SolitaireGame.cardHeight;
        int x = originX + offsetX;
        int y = originY + offsetY;
        drawX = x;
        drawY = y;
        lastX = x;
        lastY = y;

        boolean selected = (displayFlags & 2) != 0;
        if ((layoutFlags & 2) != 0) {
            return;
        }

        if (isEmpty()) {
            if ((layoutFlags & 4) != 0) {
                // Positions are centres, so half the card size is subtracted to get the top-left
                // corner.
                int drawLeft = x - (w >> 1) + SolitaireGame.slideOffset;
                int drawTop = y - (h >> 1);

                if (SpriteLoader.isLoaded(SolitaireGame.emptyPileSprite)) {
                    SpriteLoader.gfxObjects[SolitaireGame.emptyPileSprite].draw(g, drawLeft, drawTop, 0);
                    if (kind == 3) {
                        SpriteLoader.gfxObjects[SolitaireGame.emptyMarkSprite].drawFrame(g, x + SolitaireGame.slideOffset, y, 0, 0);
                    } else if (kind == 1) {
                        int frame = 2;
                        if (GameScreen.gameType == 9 || GameScreen.gameType == 1) {
                            frame = 1;
                        }
                        SpriteLoader.gfxObjects[SolitaireGame.emptyMarkSprite].drawFrame(g, x + SolitaireGame.slideOffset, y, frame, 0);
                    }
                } else {
                    g.setColor(-14122968);
                    g.fillRect(drawLeft + 1, drawTop, w - 2, 1);
                    g.fillRect(drawLeft, drawTop + 1, 1, h - 2);
                    g.fillRect(drawLeft + 1, drawTop + h - 1, w - 2, 1);
                    g.fillRect(drawLeft + w - 1, drawTop + 1, 1, h - 2);
                }
            }

            if ((layoutFlags & 256) != 0) {
                // Picks one character of word 171 by spacing minus 11, drawing a label only when
                // spacing is at least 11.
                int i = spacing - 11;
                if (i >= 0) {
                    String label = GameUtil.getWord(171).substring(i, i + 1);
                    SpriteLoader.layers[2].drawText(g, label, x + SolitaireGame.slideOffset, y, 3);
                }
            }
            return;
        }

        if ((layoutFlags & 32) != 0) {
            int card = headCard;
            for (int i = 0; i < size; i++) {
                // Stacked cards below overlapLimit are skipped except the top card, which is
                // always painted.
                if (i >= overlapLimit || i == size - 1) {
                    int value = SolitaireGame.cardCodes[card];
                    int drawX0 = originX + cardOffsetX(value);
                    int drawY0 = originY + cardOffsetY(value);
                    SolitaireGame.paintCard(g, value, drawX0, drawY0);
                    if (i == size - 1) {
                        if (selected) {
                            SolitaireGame.paintSourceMark(g, drawX0, drawY0);
                        }
                        drawX = drawX0;
                        lastX = drawX0;
                    }
                }
                card = SolitaireGame.nextCard[card];
            }
            return;
        }

        if ((layoutFlags & 64) != 0) {
            // Paints overlapLimit cards with value 0, stepping left by a column step, and records
            // the last one drawn.
            for (int i = 0; i < overlapLimit; i++) {
                SolitaireGame.paintCard(g, 0, x, y);
                if (i == overlapLimit - 1) {
                    drawX = x;
                    lastX = x;
                }
                x -= SolitaireGame.columnSpacing;
            }
            return;
        }

        // Covers both the horizontal row (16) and vertical column (8) layouts; cards before
        // hiddenCount are painted with value 0, face down.
        if ((layoutFlags & 24) != 0) {
            int card = headCard;
            for (int i = 0; i < size; i++) {
                int value = SolitaireGame.cardCodes[card];
                x = this.originX + cardOffsetX(value);
                y = this.originY + cardOffsetY(value);
                if (i < hiddenCount) {
                    value = 0;
                }
                SolitaireGame.paintCard(g, value, x, y);
                // Index size-moveCount is the lowest card of the group being moved.
                if (i == size - moveCount) {
                    lastX = x;
                    lastY = y;
                }
                card = SolitaireGame.nextCard[card];
            }
            drawX = x;
            drawY = y;
            if (visibleCount > 0 && selected) {
                SolitaireGame.paintSourceMark(g, x, y);
            }
            return;
        }

        // Any other layout shows only the top face-up card, or value 0 when none is face up;
        // pending switches to a stacked painting.
        int value = 0;
        if (visibleCount > 0) {
            value = SolitaireGame.cardCodes[tailCard];
        }
        if (pending != 0) {
            SolitaireGame.paintCardStack(g, value, x, y, pending);
        } else {
            SolitaireGame.paintCard(g, value, x, y);
        }
        if (selected && visibleCount > 0) {
            SolitaireGame.paintSourceMark(g, x, y);
        }
    }

    /**
     * Draws a 3-pixel frame round the origin card, stretched right by dx and down by dy to cover a
     * fanned pile; the +1 and -2 terms leave the corners open.
     */
    public final void drawHighlight(Graphics g) {
        int w = SolitaireGame.cardWidth;
        int h = SolitaireGame.cardHeight;
        int x = originX;
        int y = originY;
        int dx = drawX - x;
        int dy = drawY - y;
        int border = 3;

        g.setColor(-987008);
        int left = x - (w >> 1) + SolitaireGame.slideOffset;
        int top = y - (h >> 1);
        g.fillRect(left - border + 1, top - border, w + border + border + dx - 2, border);
        g.fillRect(left - border, top - border + 1, border, h + border + border + dy - 2);
        g.fillRect(left - border + 1, top + h + dy, w + border + border + dx - 2, border);
        g.fillRect(left + w + dx, top - border + 1, border, h + border + border + dy - 2);
    }
}
