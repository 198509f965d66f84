package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregates public, remembered facts about all visible players: owned cards,
 * captures, discards, primiera progress and related decision flags.
 */
public class DataMemoryForAllPlayers {
    /**
     * Created lazily by getInstance; reset() clears its contents for a new match without replacing
     * the object.
     */
    public static DataMemoryForAllPlayers instance;

    /**
     * Per-rank arrays are indexed by rank minus one, so index 0 is rank 1 and index 9 is rank 10.
     * Each rank exists in four suits.
     */
    public byte[] rankCount = new byte[10];
    public boolean[] denariAvailable = new boolean[10];
    public boolean[] coppeAvailable = new boolean[10];
    public boolean[] spadeAvailable = new boolean[10];
    public boolean[] bastoniAvailable = new boolean[10];
    /**
     * Per-suit state: 0 not yet seen, 1 played without being taken, 2 taken by the side counted as
     * player, 3 taken by the other side.
     */
    public byte[] denariState = new byte[10];
    public byte[] coppeState = new byte[10];
    public byte[] spadeState = new byte[10];
    public byte[] bastoniState = new byte[10];
    /**
     * 2 is the "nothing known" value that reset writes here.
     */
    public byte[] playerOwnedCards = new byte[10];
    public byte[] opponentOwnedCards = new byte[10];
    public byte capturedCount = 0;
    public byte discardedCount = 0;
    public byte denariCapturedCount = 0;
    public byte denariDiscardedCount = 0;
    /**
     * Rank following the run of denari 1, 2 and 3. Only canPlaceDenari moves it forward.
     */
    public byte denariSlot = 4;
    public byte[] playerPrimiera = new byte[4];
    public byte[] opponentPrimiera = new byte[4];
    /**
     * Per suit, the rank to watch for. It starts at 7, the first rank in primiera order, and moves
     * down that order as targets are taken.
     */
    public byte[] primieraTarget = new byte[4];
    /**
     * Two symbol slots per rank. 2 marks an empty slot, so 2 can never be stored as a symbol.
     */
    public byte[][] playerSymbols = new byte[10][2];
    public byte[][] nonPossessedSymbols = new byte[10][2];
    public List<Byte> sensitiveCards = new ArrayList<Byte>(10);

    /**
     * Returns the singleton memory object.
     */
    public synchronized static DataMemoryForAllPlayers getInstance() {
        // The method is synchronized so that two callers cannot each build an instance.
        if (instance == null) {
            instance = new DataMemoryForAllPlayers();
            instance.reset();
        }
        return instance;
    }

    // Reinitializza completamente la memoria partita, mantenendo il singleton attivo.
    /**
     * Resets the full in-memory state for a new match.
     */
    public void reset() {
        // sensitiveCards is not cleared here; updateSensitiveCards rebuilds it.
        try {
            for (byte i = 0; i < 10; i++) {
                rankCount[i] = 0;
                denariAvailable[i] = true;
                coppeAvailable[i] = true;
                spadeAvailable[i] = true;
                bastoniAvailable[i] = true;
                denariState[i] = 0;
                coppeState[i] = 0;
                spadeState[i] = 0;
                bastoniState[i] = 0;
                playerOwnedCards[i] = 2;
                opponentOwnedCards[i] = 2;
                for (byte j = 0; j < 2; j++) {
                    playerSymbols[i][j] = 2;
                    nonPossessedSymbols[i][j] = 2;
                }
            }
            capturedCount = 0;
            discardedCount = 0;
            denariCapturedCount = 0;
            denariDiscardedCount = 0;
            denariSlot = 4;
            playerPrimiera[0] = 0;
            playerPrimiera[1] = 0;
            playerPrimiera[2] = 0;
            playerPrimiera[3] = 0;
            opponentPrimiera[0] = 0;
            opponentPrimiera[1] = 0;
            opponentPrimiera[2] = 0;
            opponentPrimiera[3] = 0;
            primieraTarget[0] = 7;
            primieraTarget[1] = 7;
            primieraTarget[2] = 7;
            primieraTarget[3] = 7;
        } catch (Exception e) {
            Log.d("Scopa", "DataMemoryForAllPlayers reset");
            e.printStackTrace();
        }
    }

    // Ripristina solo le informazioni turno-specifiche, preservando lo storico partita.
    /**
     * Clears transient per-turn information while keeping match-wide counters.
     */
    public void resetNewTurn() {
        // Only the symbol tables are cleared. Seen counts, suit states and primiera data carry
        // over between turns.
        for (byte i = 0; i < 10; i++) {
            for (byte j = 0; j < 2; j++) {
                try {
                    playerSymbols[i][j] = 2;
                    nonPossessedSymbols[i][j] = 2;
                } catch (Exception e) {
                    Log.d("Scopa", "DataMemoryForAllPlayers resetNuovoTurno");
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Updates the symbols known not to belong to any player.
     *
     * @param rank target rank
     * @param symbol symbol not present in that player's hand
     */
    public void updateSymbolWithoutPlayer(byte rank, byte symbol) {
        if (!(rank < 1 || rank > 10)
                && symbol != 2) {
            // At most two distinct symbols are kept per rank. A repeat stops at its own slot, and
            // a third distinct symbol finds no empty slot and is dropped.
            for (byte i = 0; i < 2; i++) {
                try {
                    if (playerSymbols[rank - 1][i] == symbol) {
                        break;
                    } else if (playerSymbols[rank - 1][i] == 2) {
                        playerSymbols[rank - 1][i] = symbol;
                        break;
                    }
                } catch (Exception e) {
                    Log.d("Scopa", "DataMemoryForAllPlayers updateSymbolThanNotHasPlayer(byte, byte)");
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Checks whether the given symbol is known not to be held for the rank,
     * either because no card of that rank is left unseen or because it was recorded.
     *
     * @param rank target rank
     * @param symbol symbol to check
     * @param cards cards known to the caller
     */
    public boolean isSymbolWithoutPlayer(byte rank, byte symbol, GameStateManager.Card[] cards) {
        if (rank >= 1 && rank <= 10 && symbol != 2) {
            try {
                // When every card of the rank is accounted for, no one can hold that symbol for
                // it, whatever was recorded.
                if (getUnseenCardsOfRank(rank, cards) == 0) {
                    return true;
                }
                for (byte i = 0; i < 2; i++) {
                    if (playerSymbols[rank - 1][i] == symbol) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.d("Scopa", "DataMemoryForAllPlayers isSymbolThanNotHasPlayer(byte, byte)");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns how many cards of the given rank are neither played nor among the given cards.
     *
     * @param rank target rank
     * @param cards cards known to the caller
     */
    public int getUnseenCardsOfRank(byte rank, GameStateManager.Card[] cards) {
        int count = 0;
        // A null cards array throws here. Only isSymbolWithoutPlayer wraps this call in a catch.
        for (byte i = 0; i < cards.length; i++) {
            if (cards[i] != null && cards[i].getRank() == rank) {
                count++;
            }
        }
        // Each rank has four cards. Example: two sevens seen and one among the given cards leave 4
        // - 2 - 1 = 1 unseen.
        return 4 - getRankCount(rank) - count;
    }

    /**
     * Applica il significato informativo di una presa completa o di uno scarto sulla memoria.
     *
     * @param cardGame carta appena catturata o scartata
     */
    public final void updateTakeCard(GameStateManager.Card cardGame) {
        if (cardGame == null) {
            return;
        }

        try {
            // The card is marked unavailable before the side check. A card with any side other
            // than 0 or 1 is marked but not counted.
            markSymbolTaken(cardGame.getRank(), cardGame.getSuit());
            // Side 1 counts as the player's take and side 0 as the other side's; the same split is
            // passed to updatePrimiera.
            if (cardGame.getSide() == 1) {
                capturedCount++;
                if (cardGame.getSuit() == 'd') {
                    denariCapturedCount++;
                    denariState[cardGame.getRank() - 1] = 2;
                }

                updatePrimiera(cardGame.getRank(), cardGame.getSuit(), true);
            } else if (cardGame.getSide() == 0) {
                discardedCount++;
                if (cardGame.getSuit() == 'd') {
                    denariDiscardedCount++;
                    denariState[cardGame.getRank() - 1] = 3;
                }

                updatePrimiera(cardGame.getRank(), cardGame.getSuit(), false);
            }
        } catch (Exception e) {
            Log.d("Scopa", "DataMemoryForAllPlayers updateTakeCard(CardGame)");
            e.printStackTrace();
        }
    }

    /**
     * Updates the memory fields responsible for keeping sensitive cards up to date.
     */
    public void updateSensitiveCards() {
        try {
            // The list is rebuilt from scratch on every call, so it never holds duplicates.
            sensitiveCards.clear();
            // the seven is sensitive while the seven of denari is not taken or primiera is still open
            if (!hasSevenOfDenari() || isPrimieraWinning()) {
                sensitiveCards.add((byte) 7);
            }
        } catch (Exception e) {
            Log.d("Scopa", "DataMemoryForAllPlayers popolaCartaSensibiliArray");
            e.printStackTrace();
        }
    }

    /**
     * Returns the ranks currently considered sensitive.
     */
    public List<Byte> getSensitiveCards() {
        // This is the live list; the next updateSensitiveCards call clears it in place.
        return sensitiveCards;
    }

    /**
     * Returns how many cards of the given rank have been seen so far.
     *
     * @param rank card rank
     * @return seen cards of that rank, 0 for an invalid rank
     */
    public byte getRankCount(byte rank) {
        if (rank < 1 || rank > 10) {
            return 0;
        }

        return rankCount[rank - 1];
    }

    /**
     * Records a symbol that a player does not hold for the given rank.
     *
     * @param rank target rank
     * @param symbol symbol not held
     */
    public void updateNonPossessedSymbol(byte rank, byte symbol) {
        // Same two-slot rule as updateSymbolWithoutPlayer, applied to the non-possessed table.
        if (rank < 1 || rank > 10 || symbol == 2) {
            return;
        }

        for (byte i = 0; i < 2; i++) {
            try {
                if (nonPossessedSymbols[rank - 1][i] == symbol) {
                    break;
                } else if (nonPossessedSymbols[rank - 1][i] == 2) {
                    nonPossessedSymbols[rank - 1][i] = symbol;
                    break;
                }
            } catch (Exception e) {
                Log.d("Scopa", "DataMemoryForAllPlayers updateChiNonPossiedeCarteDiDenaro(byte, byte)");
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Aggiorna la conoscenza interna delle carte giocate.
     *
     * @param cardToPlay mossa appena resa nota
     */
    public void updateHistoricalCards(GameStateManager.CardGameTurn cardToPlay) {
        try {
            if (cardToPlay != null) {
                // A take counts only when capture options exist and the selected index points into
                // them. Otherwise the card is treated as left on the table.
                boolean validCardToTake = cardToPlay.getCaptures() != null
                        && cardToPlay.getCaptures().size() > 0
                        && cardToPlay.getSelectedIndex() >= 0
                        && cardToPlay.getSelectedIndex() < cardToPlay.getCaptures().size();

                if (cardToPlay.getCard() != null) {
                    // Capped at four, the number of cards per rank, so getRankCount never exceeds
                    // 4 through this path.
                    if (rankCount[cardToPlay.getCard().getRank() - 1] < 4) {
                        rankCount[cardToPlay.getCard().getRank() - 1]++;
                    }
                    if (validCardToTake) {
                        // For a non-denari take, the owner is recorded as non-possessed. Denari
                        // takes skip this step.
                        if (cardToPlay.getCard().getSuit() != 'd') {
                            updateNonPossessedSymbol(cardToPlay.getCard().getRank(), cardToPlay.getCard().getOwner());
                        }

                        // The played card goes through updateTakeCard together with the captured
                        // cards below, so it also counts as taken.
                        updateTakeCard(cardToPlay.getCard());
                    } else {
                        // A card left on the table gets state 1. isDenariObtainable and
                        // getBestFreePrimieraValue still treat it as free.
                        if (cardToPlay.getCard().getSuit() == 'd') {
                            denariState[cardToPlay.getCard().getRank() - 1] = 1;
                            updateSymbolWithoutPlayer(cardToPlay.getCard().getRank(), cardToPlay.getCard().getOwner());
                        } else if (cardToPlay.getCard().getSuit() == 'c') {
                            coppeState[cardToPlay.getCard().getRank() - 1] = 1;
                        } else if (cardToPlay.getCard().getSuit() == 's') {
                            spadeState[cardToPlay.getCard().getRank() - 1] = 1;
                        } else if (cardToPlay.getCard().getSuit() == 'b') {
                            bastoniState[cardToPlay.getCard().getRank() - 1] = 1;
                        }
                    }
                }

                // Each card in the selected capture set is recorded according to its own side
                // value.
                if (validCardToTake) {
                    for (byte j = 0; j < cardToPlay.getCaptures().get(cardToPlay.getSelectedIndex()).size(); j++) {
                        updateTakeCard(cardToPlay.getCaptures().get(cardToPlay.getSelectedIndex()).get(j));
                    }
                }
            }
        } catch (Exception e) {
            Log.d("Scopa", "DataMemoryForAllPlayers updateHistoricalCards(CardToPlay cardToPlay)");
            e.printStackTrace();
        }
    }

    /**
     * Counts the given cards as seen.
     *
     * @param cardList cards to register
     */
    public void updateHistoricalCardsList(List<GameStateManager.Card> cardList) {
        try {
            if (cardList != null
                    && cardList.size() != 0) {
                // A null element or a rank outside 1..10 throws and stops the loop, with the
                // earlier cards already counted.
                for (byte i = 0; i < cardList.size(); i++) {
                    GameStateManager.Card cardGame = cardList.get(i);

                    if (rankCount[cardGame.getRank() - 1] < 4) {
                        rankCount[cardGame.getRank() - 1]++;
                    }
                }

            }
        } catch (Exception e) {
            Log.d("Scopa", "DataMemoryForAllPlayers updateHistoricalCards(List<CardGame>)");
            e.printStackTrace();
        }
    }

    /**
     * Returns the next tracked slot relevant to denari completion logic.
     *
     * @return tracked denari slot index
     */
    public byte getDenariSlot() {
        return denariSlot;
    }

    /**
     * Returns true when the denari card of the given rank has not been taken yet.
     *
     * @param rank card rank
     */
    public boolean isDenariObtainable(byte rank) {
        // States 0 and 1 mean neither side has taken the card.
        return rank >= 1
                && rank <= 10
                && (denariState[rank - 1] == 0
                || denariState[rank - 1] == 1);
    }

    /**
     * Returns true when one side has more than five denari or both have five.
     */
    public boolean isDenariMajorityDecided() {
        // Decided once a side has more than five of the ten denari, or both have exactly five.
        // Example: 6-2 gives true, 5-5 true, 5-4 false.
        if (denariCapturedCount <= 5) {
            if (denariDiscardedCount <= 5 && (denariCapturedCount != 5 || denariDiscardedCount != 5)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the denari of rank 1, 2 and 3 were all taken by the same side.
     */
    public boolean hasTripleOfSuit() {
        // All three ranks must share state 2 or all share state 3. Mixed or untaken ranks give
        // false.
        return denariState[0] == 2 && denariState[1] == 2 && denariState[2] == 2
                || denariState[0] == 3 && denariState[1] == 3 && denariState[2] == 3;
    }

    /**
     * When the lowest denari were all taken by one side, stores the rank following
     * that run as denari slot if its card is still obtainable.
     *
     * @return {@code true} when such a rank was found
     */
    public boolean canPlaceDenari() {
        if (hasTripleOfSuit()) {
            // Starts at rank 4 and skips ranks taken by the same side. Example: denari 1 to 5 all
            // at state 2 and rank 6 at state 0 set the slot to 6.
            for (byte i = 3; i < 10; i++) {
                if (denariState[i] == denariState[0]) {
                    continue;
                } else if (denariState[i] == 0
                        || denariState[i] == 1) {
                    denariSlot = (byte) (i + 1);
                    return true;
                }

                // A rank taken by the other side ends the run without a slot. denariSlot keeps its
                // old value whenever this method returns false.
                break;
            }
        }

        return false;
    }

    /**
     * Returns true when the denari of rank 1, 2 and 3 that were taken went to the same side.
     */
    public boolean areFirstDenariNotSplit() {
        // States 0 and 1 count as untaken and never conflict. Only two taken cards belonging to
        // different sides make this false.
        return (denariState[0] == denariState[1] || denariState[0] <= 1 || denariState[1] <= 1)
                && (denariState[0] == denariState[2] || denariState[0] <= 1 || denariState[2] <= 1)
                && (denariState[1] == denariState[2] || denariState[1] <= 1 || denariState[2] <= 1);
    }

    /**
     * Checks whether the side behind in primiera can still reach the other side
     * with the primiera cards not yet taken.
     */
    public boolean isPrimieraWinning() {
        byte playerTotal;
        byte opponentTotal;
        boolean hasFreeCards;
        byte recoverable;
        try {
            playerTotal = 0;
            opponentTotal = 0;
            // Each total sums the primiera value of that side's best rank in every suit.
            for (byte i = 0; i < 4; i++) {
                playerTotal += primieraValue(playerPrimiera[i]);
                opponentTotal += primieraValue(opponentPrimiera[i]);
            }
            byte[] lowerPrimiera = null;
            // With equal totals, lowerPrimiera stays null and recoverable stays 0; the tie branch
            // below uses only hasFreeCards.
            if (playerTotal < opponentTotal) {
                lowerPrimiera = playerPrimiera;
            } else if (playerTotal > opponentTotal) {
                lowerPrimiera = opponentPrimiera;
            }
            hasFreeCards = false;
            byte symbol = 'd';
            recoverable = 0;
            // Iteration order does not matter, because symbolIndex maps each symbol to its own
            // slot.
            for (byte i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        symbol = 'd';
                        break;
                    case 1:
                        symbol = 's';
                        break;
                    case 2:
                        symbol = 'c';
                        break;
                    case 3:
                        symbol = 'b';
                        break;
                    default:
                        break;
                }
                byte bestFree = getBestFreePrimieraValue(symbol);
                if (bestFree != 0) {
                    if (lowerPrimiera != null && primieraValue(lowerPrimiera[symbolIndex(symbol)]) < bestFree) {
                        // Adds the gain the lower side could still make in this suit. Example with
                        // made-up values: totals 200 and 230 with gaps of 20 and 15 in two suits
                        // give 200 + 35 >= 230, so primiera is still open.
                        recoverable += (byte) (bestFree - primieraValue(lowerPrimiera[symbolIndex(symbol)]));
                    }
                    hasFreeCards = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // A tie stays contestable while any suit still has a free card worth taking.
        if (playerTotal == opponentTotal) {
            return hasFreeCards;
        }
        if (playerTotal < opponentTotal) {
            return playerTotal + recoverable >= opponentTotal;
        }
        return opponentTotal + recoverable >= playerTotal;
    }

    /**
     * Returns the best primiera value among the cards of a suit not yet taken,
     * or 0 when both sides already hold a better one.
     *
     * @param symbol suit symbol
     */
    public byte getBestFreePrimieraValue(byte symbol) {
        byte freeMax;
        byte opponentMax;
        byte playerMax;
        try {
            byte[] states = null;
            if (symbol != 's') {
                switch (symbol) {
                    case 'b':
                        states = bastoniState;
                        break;
                    case 'c':
                        states = coppeState;
                        break;
                    case 'd':
                        states = denariState;
                        break;
                    default:
                        break;
                }
            } else {
                states = spadeState;
            }
            if (states == null) {
                // An unrecognised symbol returns the value of a seven, as if it were free.
                return CardValues.getPrimieraValue((byte) 7);
            }
            freeMax = 0;
            opponentMax = 0;
            playerMax = 0;
            for (byte i = 0; i < states.length; i++) {
                byte value = CardValues.getPrimieraValue((byte) (i + 1));
                // States 0 and 1 fall through to the last branch and count as free.
                if (states[i] == 3) {
                    if (opponentMax < value) {
                        opponentMax = value;
                    }
                } else if (states[i] == 2) {
                    if (playerMax < value) {
                        playerMax = value;
                    }
                } else if (freeMax < value) {
                    freeMax = value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        // Returns 0 only when both sides' best cards beat the best free card. Beating one side is
        // enough to keep the free value.
        if (freeMax < opponentMax && freeMax < playerMax) {
            return 0;
        }
        return freeMax;
    }

    /**
     * Returns true when the seven of denari has already been taken.
     */
    public boolean hasSevenOfDenari() {
        // Index 6 is rank 7; states 2 and 3 mean either side has taken it.
        return denariState[6] > 1;
    }

    /**
     * Returns true when the ten of denari has already been taken.
     */
    public boolean isTenOfDenariTaken() {
        // Index 9 is rank 10.
        return denariState[9] > 1;
    }

    /**
     * Marks the card of the given rank and suit as no longer available.
     *
     * @param rank card rank
     * @param symbol suit symbol
     */
    public final void markSymbolTaken(byte rank, byte symbol) {
        if (rank < 1 || rank > 10) {
            return;
        }

        // Unknown symbols change nothing. The spade case falls into the empty default, which has
        // no further effect.
        switch (symbol) {
            case 'd':
                denariAvailable[rank - 1] = false;
                return;
            case 'c':
                coppeAvailable[rank - 1] = false;
                return;
            case 'b':
                bastoniAvailable[rank - 1] = false;
                return;
            case 's':
                spadeAvailable[rank - 1] = false;
            default:
        }
    }

    public final byte symbolIndex(byte symbol) {
        // Any symbol other than 'd', 'c' and 'b', including spade's 's', maps to slot 3.
        switch (symbol) {
            case 'd':
                return 0;
            case 'c':
                return 1;
            case 'b':
                return 2;
            default:
                return 3;
        }
    }

    public final byte primieraValue(byte rank) {
        return CardValues.getPrimieraValue(rank);
    }

    // Next rank down in primiera order (7, 6, 1, 5, 4, 3, 2, 8, 9, 10), 0 after the last.
    public final byte nextPrimieraCard(byte rank) {
        // Rank 10 and any unlisted rank return 0, which ends the walk in updatePrimiera.
        switch (rank) {
            case 1:
                return (byte) 5;
            case 2:
                return (byte) 8;
            case 3:
                return (byte) 2;
            case 4:
                return (byte) 3;
            case 5:
                return (byte) 4;
            case 6:
                return (byte) 1;
            case 7:
                return (byte) 6;
            case 8:
                return (byte) 9;
            case 9:
                return (byte) 10;
            default:
                return (byte) 0;
        }
    }

    public final boolean isSymbolAvailable(byte rank, byte symbol) {
        if (rank < 1 || rank > 10) {
            return false;
        }

        switch (symbol) {
            case 'd':
                return denariAvailable[rank - 1];
            case 'c':
                return coppeAvailable[rank - 1];
            case 's':
                return spadeAvailable[rank - 1];
            case 'b':
                return bastoniAvailable[rank - 1];
            default:
                return false;
        }
    }

    /**
     * Records who took the card, updates the best primiera card per side and,
     * when the target card was taken, moves the target to the next available card.
     *
     * @param rank card rank
     * @param symbol suit symbol
     * @param player true when taken by the player side
     */
    public final void updatePrimiera(byte rank, byte symbol, boolean player) {
        try {
            // Rank is not range-checked here. For a known suit, a rank outside 1..10 throws at
            // this switch and is logged.
            switch (symbol) {
                case 'c':
                    coppeState[rank - 1] = player ? (byte) 2 : (byte) 3;
                    break;
                case 'b':
                    bastoniState[rank - 1] = player ? (byte) 2 : (byte) 3;
                    break;
                case 'd':
                    denariState[rank - 1] = player ? (byte) 2 : (byte) 3;
                    break;
                case 's':
                    spadeState[rank - 1] = player ? (byte) 2 : (byte) 3;
                    break;
            }

            byte symbolIndex = symbolIndex(symbol);
            if (symbolIndex < 4) {
                if (player) {
                    // Only a strictly higher primiera value replaces a side's best rank, so an
                    // equal card leaves it unchanged.
                    if (primieraValue(playerPrimiera[symbolIndex]) < primieraValue(rank)) {
                        playerPrimiera[symbolIndex] = rank;
                    }
                } else if (primieraValue(opponentPrimiera[symbolIndex]) < primieraValue(rank)) {
                    opponentPrimiera[symbolIndex] = rank;
                }

                // The target moves on only when this card is the current target, whichever side
                // took it.
                if (primieraTarget[symbolIndex] != rank) {
                    return;
                }

                rank = nextPrimieraCard(rank);
                // Skips ranks already marked taken. Ends at 0 when no card of the suit is left
                // further down the primiera order.
                while (rank >= 1 && rank <= 10 && !isSymbolAvailable(rank, symbol)) {
                    rank = nextPrimieraCard(rank);
                }

                primieraTarget[symbolIndex] = rank;
            }
        } catch (Exception e) {
            Log.d("Scopa", "DataMemoryForAllPlayers updatePrimiera(...)");
            e.printStackTrace();
        }
    }
}
