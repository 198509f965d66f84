package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import unnamed.GameStateManager.Card;
import unnamed.GameStateManager.CardBoard;
import unnamed.GameStateManager.CardPile;

/**
 * An automatic card player which chooses the card to play from a hand.
 */
public class CardPlayer {
	public static CardPlayer instance;

	/**
	 * Get the singleton instance.
	 * 
	 * @return the singleton instance
	 */
	public synchronized static CardPlayer getInstance() {
		// Created lazily on first call; the method is synchronized so concurrent first calls
		// cannot build two instances.
		if (instance == null) {
			instance = new CardPlayer();
		}
		return instance;
	}

	/**
	 * Filled lazily by pickCard. Until then table and dataMemory are null, and the choose methods
	 * that read them fall into their catch blocks and return null.
	 */
	public GameStateManager game = null;
	public CardPile table = null;
	public Rules rules = null;
	public DataMemoryForAllPlayers dataMemory = null;
	public Random random = new Random();

	/**
	 * Automatic function which tries to pick a card which forms pairs.
	 * 
	 * @param cardsOfPicker
	 *            the player's cards who is picking a card
	 * @param atout
	 *            the total of the table
	 * @return the pair card candidate otherwise null
	 */
	public final Card choosePairCard(Card[] cardsOfPicker, int atout) {
		try {
			if (cardsOfPicker == null || cardsOfPicker.length != 3)
				return null; // Not a valid hand
			// Index of the first rank-1 card. It is played in place of the chosen card when that
			// card takes nothing or leaves sensitive table cards behind.
			byte firstSpecialCard = -1;
			byte specialCardsInHand = 0;
			byte totalValidCards = 0;
			for (byte nCard = 0; nCard < 3; ++nCard)
				if (cardsOfPicker[nCard] != null) {
					if (cardsOfPicker[nCard].getRank() == 1) {
						if (firstSpecialCard < 0)
							firstSpecialCard = nCard;
						++specialCardsInHand;
					}
					++totalValidCards;
				}
			if (firstSpecialCard < 0)
				return null; // No special cards means not using this algorithm
								// at all
			if (specialCardsInHand > 0 && specialCardsInHand == totalValidCards)
				return cardsOfPicker[firstSpecialCard]; // Only special cards
														// left in the hand
			if (atout == 0) { // no atout means no winner, this algorithm will
								// not work
				return null;
			}
			boolean hasSangu = false;
			byte totalSensitive = 0;
			for (byte index = 0; index < table.size(); ++index) {
				if (table.get(index).getRank() == 1)
					hasSangu = true;
				if (dataMemory.getSensitiveCards().contains(table.get(index).getRank()))
					++totalSensitive;
			}
			// Lower computation is preferred, and 4 sits above any start value, although the first
			// eligible card is taken whatever its computation.
			int oldComputation = 4;
			Card pairCard = null;
			int oldScore = 0;
			int oldSimilarity = 0;
			for (byte nCard = 0; nCard < 3; ++nCard) {
				if (cardsOfPicker[nCard] == null || cardsOfPicker[nCard].getRank() == 1)
					continue; // No such card or specials cards are not
								// considered in this algorithm
				List<List<Card>> listCards = table.findGroups(cardsOfPicker[nCard]);
				List<Card> group = listCards.size() > 0 ? listCards.get(0) : new ArrayList<Card>();
				byte dimension = (byte) group.size();
				// Target left for the opponent: atout minus the card's rank if it captures, atout
				// plus the rank if it stays on the table. With atout 7 and a rank 3 card, that
				// gives 4 or 10.
				int rank = dimension > 0 ? atout - cardsOfPicker[nCard].getRank() : atout + cardsOfPicker[nCard].getRank();
				int similarity = 0;
				// A card that takes nothing costs its own value, and a capturing card gains it.
				int score = dimension == 0 ? -cardsOfPicker[nCard].getCurrentValue() : +cardsOfPicker[nCard].getCurrentValue();
				int computation = 0;
				// Outside 1..10 the card keeps computation 0, and its group values are not added
				// to the score.
				if (rank > 0 && rank <= 10) {
					if (this.dataMemory.isSymbolWithoutPlayer((byte) rank, (byte) 1, cardsOfPicker)) { // Is the ace free?
						computation = 0;
					} else
						computation = this.dataMemory.getUnseenCardsOfRank((byte) rank, cardsOfPicker);
					for (byte nGroup = 0; nGroup < dimension; ++nGroup) {
						score += group.get(nGroup).getCurrentValue();
						if (group.get(nGroup).getOwner() == 1 &&
								group.get(nGroup).getGroup() == cardsOfPicker[nCard].getGroup()) // Archiviato
							++similarity;
					}
				}
				// Ties on computation go to the higher score, then more matching stored cards,
				// then the lower rank when scores are equal.
				if (pairCard == null || oldComputation > computation ||
						(oldComputation == computation && (score > oldScore || (dimension > 0 && similarity > oldSimilarity) ||
								(score == oldScore && cardsOfPicker[nCard].getRank() < pairCard.getRank())))) {
					pairCard = cardsOfPicker[nCard];
					oldScore = score;
					oldComputation = computation;
					oldSimilarity = similarity;
				}
			}
			// The swap to the rank-1 card happens only when no rank-1 card lies on the table.
			if (pairCard != null && !hasSangu) {
				List<List<Card>> listGroup = table.findGroups(pairCard);
				if (listGroup.size() == 0)
					return cardsOfPicker[firstSpecialCard]; // The chosen card
															// takes nothing
				else {
					int pairFound = 0;
					List<Card> cardsGroup = listGroup.get(0);
					for (byte nCard = 0; nCard < cardsGroup.size(); ++nCard) {
						if (this.dataMemory.getSensitiveCards().contains(cardsGroup.get(nCard).getRank()))
							++pairFound;
					}
					// Every sensitive table card must fall in the captured group. Otherwise the
					// rank-1 card is played instead.
					if (pairFound != totalSensitive) // Not all sensitive cards
														// of the table are taken
						return cardsOfPicker[firstSpecialCard];
				}
			}
			return pairCard;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get the lowest valued rank of the picker's hand cards.
	 * 
	 * @param specialCardPermitted
	 *            true for allowing sensitive cards, otherwise false
	 * @param cardsOfPicker
	 *            the picker's hand cards
	 * @param skipAces
	 *            true to leave out the cards of rank 1
	 * @return the lowest valued rank card otherwise null
	 */
	public final Card chooseLowestCard(boolean specialCardPermitted, Card[] cardsOfPicker, boolean skipAces) {
		Card lowerCard = null;
		// Assumes at least three slots. A shorter or null array ends in the catch and returns
		// null.
		for (byte index = 0; index < 3; ++index) {
			try {
				// isSpecialRank treats null cards and lookup failures as special, so such cards
				// are skipped when specials are not permitted.
				if (cardsOfPicker[index] == null || (skipAces && cardsOfPicker[index].getRank() == 1)
						|| (!specialCardPermitted && isSpecialRank(cardsOfPicker[index])))
					continue; // Skip
				// Equal ranks are broken by the lower current value.
				if (lowerCard == null || cardsOfPicker[index].getRank() < lowerCard.getRank()
						|| (cardsOfPicker[index].getRank() == lowerCard.getRank() && cardsOfPicker[index].getCurrentValue() < lowerCard.getCurrentValue())) {
					lowerCard = cardsOfPicker[index];
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return lowerCard;
	}

	/**
	 * Automatic function which tries to pick a card whose rank equals the
	 * table total.
	 * 
	 * @param cardsOfPicker
	 *            the player's cards who is picking a card
	 * @return the trump card candidate, or null if there is no trump card
	 */
	public final Card chooseTrumpCard(Card[] cardsOfPicker) {
		try {
			if (cardsOfPicker == null || cardsOfPicker.length != 3)
				return null; // Not a valid hand
			int rank = this.table.getTotal();
			Card trumpCard = null;
			for (byte nCard = 0; nCard < 3; ++nCard) {
				// Only cards whose rank equals the table total qualify. When none does, the result
				// is null.
				if (cardsOfPicker[nCard] == null || cardsOfPicker[nCard].getRank() != rank)
					continue; // No such card or other rank
				// Among equal ranks, the card with the higher current value is kept.
				if (trumpCard == null || trumpCard.getCurrentValue() < cardsOfPicker[nCard].getCurrentValue()) {
					trumpCard = cardsOfPicker[nCard];
				}
			}
			return trumpCard;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Choose a safest card to pick
	 * 
	 * @param specialCardPermitted
	 *            not used
	 * @param cardsOfPicker
	 *            cards of the picker
	 * @param atout
	 *            the total of the table
	 * @param skipAces
	 *            true to leave out the cards of rank 1
	 * @return the safest card
	 */
	public final Card chooseSafeCard(boolean specialCardPermitted, Card[] cardsOfPicker, int atout, boolean skipAces) {
		try {
			if (cardsOfPicker == null || cardsOfPicker.length != 3)
				return null; // Not a valid hand
			int oldComputation = 4;
			int oldComputationNotSafe = 4;
			int oldSimilarityNotSafe = 0;
			Card notSafeCard = null;
			Card safeCard = null;
			int oldScoreSafe = 0;
			int oldScoreNotSafe = 0;
			int scoreSafe = 0;
			for (byte nCard = 0; nCard < 3; ++nCard) {
				if (cardsOfPicker[nCard] == null || (skipAces && cardsOfPicker[nCard].getRank() == 1))
					continue; // No such card or aces are left out
				List<List<Card>> listCards = this.table.findGroups(cardsOfPicker[nCard]);
				List<Card> group = listCards.size() > 0 ? listCards.get(0) : new ArrayList<Card>();
				int cardNotSafe;
				byte dimension = (byte) group.size();
				// Capturing cards compete as not-safe candidates. Non-capturing sensitive cards
				// are never played here.
				if (dimension > 0)
					cardNotSafe = atout - cardsOfPicker[nCard].getRank();
				else if (!isSpecialRank(cardsOfPicker[nCard]))
					cardNotSafe = atout + cardsOfPicker[nCard].getRank();
				else
					continue; // Special rank == no group + target
				int similarity = 0;
				int score = dimension == 0 ? -cardsOfPicker[nCard].getCurrentValue() : +cardsOfPicker[nCard].getCurrentValue();
				int computation = 0;
				if (cardNotSafe > 0 && cardNotSafe <= 10) {
					if (this.dataMemory.isSymbolWithoutPlayer((byte) cardNotSafe, (byte) 1, cardsOfPicker)) { // Is the ace free?
						computation = 0;
					} else
						computation = this.dataMemory.getUnseenCardsOfRank((byte) cardNotSafe, cardsOfPicker);
					for (byte nGroup = 0; nGroup < dimension; ++nGroup) {
						score += group.get(nGroup).getCurrentValue();
						if (group.get(nGroup).getOwner() == 1 &&
								group.get(nGroup).getGroup() == cardsOfPicker[nCard].getGroup()) // Archiviato
							++similarity;
					}
				}
				if (dimension > 0) {
					if (notSafeCard == null || oldComputationNotSafe > computation ||
							(oldComputationNotSafe == computation && (score > oldScoreNotSafe || (dimension > 0 && similarity > oldSimilarityNotSafe) ||
									(score == oldScoreNotSafe && cardsOfPicker[nCard].getRank() < notSafeCard.getRank())))) {
						notSafeCard = cardsOfPicker[nCard];
						oldScoreNotSafe = score;
						oldComputationNotSafe = computation;
						oldSimilarityNotSafe = similarity;
					}
					continue;
				}
				// A card that captures nothing is kept only if computeCapturePoints sees no risk,
				// and a null prediction drops it.
				Integer prediction = computeCapturePoints(cardsOfPicker[nCard], cardsOfPicker);
				if (prediction == null)
					continue; // Playing this card is risky
				if (safeCard == null || oldComputation > computation
						|| (oldComputation == computation
								&& (prediction > scoreSafe || safeCard.getRank() > cardsOfPicker[nCard].getRank()
										|| score > oldScoreSafe || (score == oldScoreSafe && cardsOfPicker[nCard].getRank() < safeCard.getRank()))))
				{
					safeCard = cardsOfPicker[nCard];
					oldScoreSafe = score;
					oldComputation = computation;
					scoreSafe = prediction;
				}
			}
			// When both candidates exist, the capturing card is returned unless its computation is
			// greater than the safe card's: lower is better, as in the choices above.
			if (notSafeCard == null && safeCard == null)
				return null; // Nothing to pick
			if (notSafeCard != null && safeCard == null)
				return notSafeCard;
			else if (notSafeCard == null && safeCard != null)
				return safeCard;
			else if (oldComputationNotSafe <= oldComputation)
				return notSafeCard;
			else
				return safeCard;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get the card of the hand which gives the most points
	 * 
	 * @param cardsOfPicker
	 *            the picker's cards
	 * @param skipAces
	 *            true to leave out the cards of rank 1
	 * @return the most valuable card of the hand
	 */
	public final Card chooseCardWithMostPoints(Card[] cardsOfPicker, boolean skipAces) {
		try {
			if (cardsOfPicker == null || cardsOfPicker.length != 3)
				return null; // Not a valid hand
			byte dimGroupHigh = 0;
			int similarityHigh = 0;
			Card cardMostPoints = null;
			int pointsHigh = 0;
			for (byte nCard = 0; nCard < 3; ++nCard) {
				if (cardsOfPicker[nCard] == null || (skipAces && cardsOfPicker[nCard].getRank() == 1))
					continue; // No such card or aces are left out
				List<List<Card>> listCards = this.table.findGroups(cardsOfPicker[nCard]);
				// Only cards that capture something are ranked.
				if (listCards == null || listCards.size() == 0)
					continue; // Nothing to take with this card
				List<Card> group = listCards.size() > 0 ? listCards.get(0) : new ArrayList<Card>();
				byte dimension = (byte) group.size();
				int similarity = 0;
				int score = dimension == 0 ? 0 : +cardsOfPicker[nCard].getCurrentValue();
				for (byte nGroup = 0; nGroup < dimension; ++nGroup) {
					score += group.get(nGroup).getCurrentValue();
					if (group.get(nGroup).getOwner() == 1 && group.get(nGroup).getGroup() == cardsOfPicker[nCard].getGroup()) // Stored
						++similarity;
				}
				// Ties go to more matching stored cards, then to the larger captured group.
				if (cardMostPoints == null || score > pointsHigh ||
						(score == pointsHigh && similarity > similarityHigh) ||
						(score == pointsHigh && similarity == similarityHigh && dimension > dimGroupHigh)) {
					dimGroupHigh = dimension;
					cardMostPoints = cardsOfPicker[nCard];
					pointsHigh = score;
					similarityHigh = similarity;
				}
			}
			return cardMostPoints;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Return the card to pick for the active player of his cards.
	 * 
	 * @param cardsOfPicker
	 *            The board holding the hands of the players
	 * @param aceForcedPick
	 *            True to keep the cards of rank 1 for the pair strategy
	 * @return The card to pick or null if there isn't such card
	 */
	public Card pickCard(CardBoard cardsOfPicker, boolean aceForcedPick) {
		try {
			if (this.table == null)
				this.table = GameStateManager.getInstance().getCardPile();
			// Memory store
			if (this.dataMemory == null)
				this.dataMemory = DataMemoryForAllPlayers.getInstance();
			if (this.game == null)
				this.game = GameStateManager.getInstance();
			if (this.rules == null)
				this.rules = Rules.getInstance();
			if (cardsOfPicker == null || this.table == null)
				return null; // something going wrong
			// Row of the active hand: the current round, plus one while its cards remain to be dealt.
			Card[] playerCards = cardsOfPicker.getRow((byte) (this.game.getStateStore().getCurrentRound() + (this.game.getStateStore().getCardsRemainingInRound() != 0 ? 1 : 0)));
			if (playerCards == null || playerCards.length != 3)
				return null; // Not a valid hand
			Card special = null;
			{ // Only one card left
				byte totalValidPlayerCards = 0;
				for (byte nCard = 0; nCard < 3; ++nCard)
					if (playerCards[nCard] != null) {
						++totalValidPlayerCards;
						special = playerCards[nCard];
					}
				// With a single card left there is nothing to decide, and the memory refresh is
				// skipped.
				if (totalValidPlayerCards == 1 && special != null) {
					return special; // Only one card left
				}
			}
			// Refresh memory modules
			int atout = this.table.getTotal();
			// Must run before the strategies, which all read the sensitive-card set.
			this.dataMemory.updateSensitiveCards();
			// Algorithm
			Card validCard = null;
			// Strategies are tried in order, and the first that returns a card wins: trump, pair,
			// safe, most points, safe again, then lowest.
			for (int index = 0; index < 6; ++(index)) {
				switch (index) {
				case 0:
					// Select the trump
					validCard = chooseTrumpCard(playerCards);
					break;
				case 1:
					// Select pair cards
					if (aceForcedPick)
						validCard = choosePairCard(playerCards, atout);
					break;
				case 2: { // Early in the game play safe only half of the time
					// Below card counter 18 the safe choice is tried on a coin flip, and otherwise
					// it falls through to the next step.
					if (this.game.getStateStore().getInt("progressivo_carta").intValue() < 18) {
						if (this.random != null && this.random.nextBoolean())
							validCard = chooseSafeCard(false, playerCards, atout, aceForcedPick);
					} else
						validCard = chooseSafeCard(false, playerCards, atout, aceForcedPick);
					break;
				}
				case 3:
					validCard = chooseCardWithMostPoints(playerCards, aceForcedPick);
					break;
				case 4:
					validCard = chooseSafeCard(false, playerCards, atout, aceForcedPick);
					break;
				default:
					validCard = chooseLowestCard(false, playerCards, aceForcedPick);
					break;
				}
				if (validCard != null)
					break; // We got what we want
			}
			// Last resort allows sensitive and rank-1 cards, so any non-empty hand yields a card.
			if (validCard == null) // Fallback choice
				validCard = chooseLowestCard(true, playerCards, false);
			return validCard;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Return if the rank of the given card is listed as sensitive in the memory
	 * 
	 * @param card
	 *            The card
	 * @return True if the card is special otherwise false
	 */
	public final boolean isSpecialRank(Card card) {
		// Null counts as special so that callers skip it.
		if (card == null) {
			return true;
		} else
			try {
				return this.dataMemory.getSensitiveCards().contains(card.getRank());
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
	}

	/**
	 * Computes the points the opponent could get after the given card is played
	 * 
	 * @param card
	 *            The card to analyze
	 * @param cardsOfPicker
	 *            The player's hand
	 * @return The best score of a combination reaching a rank of the hand, -1 if
	 *         there is none, or null if playing the card is risky
	 */
	public final Integer computeCapturePoints(Card card, Card[] cardsOfPicker) {
		if (card == null || cardsOfPicker == null)
			return null;
		try {
			if (this.table == null || this.dataMemory == null)
				return null;
			// Each combination of table cards is summed with the played card to find what the
			// opponent could reach next.
			List<List<Card>> allTables = CaptureCalculator.getInstance(this.table).getAllCombinations();
			int score = -1;
			for (byte indexTable = 0; allTables != null && indexTable < allTables.size(); ++indexTable) {
				List<Card> tables = allTables.get(indexTable);
				byte totalRank = card.getRank();
				int totalScore = card.getCurrentValue();
				boolean foundHighCard = this.dataMemory.getSensitiveCards().contains(card.getRank());
				for (byte index = 0; tables != null && index < tables.size(); ++index) {
					Card choice = tables.get(index);
					if (choice == null)
						continue;
					if (!foundHighCard)
						foundHighCard = this.dataMemory.getSensitiveCards().contains(choice.getRank());
					// Summing stops once the total passes 10, and the card that crossed it is
					// still counted. With card 4 and combination 3, 5, the total is 4+3=7, then
					// 12.
					totalRank += choice.getRank();
					totalScore += choice.getCurrentValue();
					if (totalRank > 10)
						break;
				}
				// A combination touching a sensitive card, whose total cannot be answered by a
				// rank-1 play or matched on the table, makes the whole card risky and aborts every
				// remaining combination.
				if (foundHighCard && !this.dataMemory.isSymbolWithoutPlayer(totalRank, (byte) 1, cardsOfPicker) && !this.table.containsValue(totalRank))
					return null;
				// The sum itself is a sensitive rank
				boolean specialTarget = this.dataMemory.getSensitiveCards().contains(totalRank);
				if (specialTarget &&
						!this.dataMemory.isSymbolWithoutPlayer(totalRank, (byte) 1, cardsOfPicker) &&
						!this.table.containsValue(totalRank)) {
					// A sensitive total stays acceptable if the hand holds that rank in suit 'd',
					// or if isDenariObtainable reports false for it.
					for (byte playerCard = 0; playerCard < 3; ++playerCard)
						if (cardsOfPicker[playerCard] != null && totalRank == cardsOfPicker[playerCard].getRank()
								&& (cardsOfPicker[playerCard].getSuit() == 'd' || !this.dataMemory.isDenariObtainable(totalRank))) {
							specialTarget = false;
							break;
						}
					if (specialTarget)
						return null;
				}
				// Keeps the best total score among combinations whose sum equals a rank in the
				// hand. It stays -1 if none does.
				for (byte playerCard = 0; playerCard < 3; ++playerCard) {
					if (cardsOfPicker[playerCard] == null)
						continue;
					if (totalRank == cardsOfPicker[playerCard].getRank() && totalScore > score)
						score = totalScore;
				}
			}
			return score;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
