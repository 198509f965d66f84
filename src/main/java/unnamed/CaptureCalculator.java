/*
 * Works out which table cards a played card can capture, from one CardPile held by a lazily
 * created singleton. getCaptureOptions tries three tiers in order and stops at the first that
 * yields anything: the whole table when the played rank equals the pile total, then each table
 * card of equal rank, then every group of two or more lower cards whose ranks add up to the played
 * rank. The static createPairs and createCombinations build the subsets that the last tier and
 * getAllCombinations filter. Each method catches its own exceptions, prints them and returns
 * whatever it had built so far.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.GameStateManager.Card;
import unnamed.GameStateManager.CardPile;

public class CaptureCalculator {

    public static CaptureCalculator instance;

    public CardPile table;

    /**
     * Used only to sort each rank-sum combination in getCombinationCaptures before it is stored.
     */
    public CardComparator comparator;

    public CaptureCalculator(CardPile table){
        this.table = table;
        this.comparator = new CardComparator();
    }

    /**
     * Returns every unordered pair (i < j) in index order, so [A, B, C] gives [A,B], [A,C], [B,C].
     * A list of fewer than two cards gives an empty result, because the outer bound size-1 is then
     * at most 0.
     */
    public static List<List<Card>> createPairs(List<Card> availableCombination){
        List<List<Card>> result = new ArrayList<>();
        try {
            byte availableCombinationSize = (byte) availableCombination.size();
            for(byte i=0; i < availableCombinationSize-1; i++){
                for(int j=i+1; j < availableCombinationSize; j++){
                    List<Card> singleCouple = new ArrayList<>();
                    singleCouple.add(availableCombination.get(i));
                    singleCouple.add(availableCombination.get(j));
                    result.add(singleCouple);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds every num-card subset of the list. For each start index i-1 it takes the (num-1)-card
     * subsets of the cards after that index and appends the start card last; num 2 ends the
     * recursion through createPairs, and callers here pass num from 2 upward. For num 3 and
     * [A,B,C,D], i=1 gives [B,C,A], [B,D,A], [C,D,A] and i=2 gives [C,D,B].
     */
    public static List<List<Card>> createCombinations(int num, List<Card> availableCombination){
        List<List<Card>> preresult;
        List<List<Card>> result = new ArrayList<>();
        try {
            if(num == 2)
                return createPairs(availableCombination);
            else {
                int i = 1;
                List<Card> residue;
                // The test uses the residue just processed: while it still held num cards, the
                // next residue, one card shorter, can still supply num-1 of them.
                do {
                    residue = new ArrayList<>();
                    byte availableCombinationSize = (byte) availableCombination.size();
                    for(int j=i; j < availableCombinationSize; j++)
                        residue.add(availableCombination.get(j));
                    preresult = createCombinations(num - 1, residue);
                    byte preresultSize = (byte) preresult.size();
                    for(int j = 0; j < preresultSize; j++){
                        List<Card> element = preresult.get(j);
                        // The recursive lists are newly built, so adding the start card to them
                        // does not alter availableCombination.
                        element.add(availableCombination.get(i-1));
                        result.add(element);
                    }
                    i++;
                } while(residue.size() >= num);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
        Pattern Singleton
     */
    public static synchronized CaptureCalculator getInstance(CardPile table){
        // The table argument only matters on the first call; synchronization keeps two concurrent
        // first callers from creating two instances.
        if (instance == null) {
            instance = new CaptureCalculator(table);
        }
        return instance;
    }

    /**
     * Returns every table card, in pile order, when the played rank equals table.getTotal();
     * otherwise it returns an empty list.
     */
    public final List<Card> collectAllCaptures(Card playedCard) {
        List<Card> captureCards = new ArrayList<>();
        try {
            if (playedCard.getRank() == table.getTotal()) {
                byte tableCardsSize = (byte) table.getCards().size();
                for (byte i = 0; i < tableCardsSize; i++)
                    captureCards.add(table.getCards().get(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return captureCards;
    }

    /**
     * Collects the table cards whose rank equals the played card's. A card whose current value is
     * at least the highest seen so far goes to the front and raises that mark; any other card goes
     * to the back. rif starts at 0, so the first match always leads. Values 3, 5, 2 give [5, 3,
     * 2].
     */
    public final List<Card> getSameValueCaptures(Card playedCard) {
        List<Card> result = new ArrayList<>();
        try {
            int rif = 0;
            byte tableSizeCards = table.size();
            for(byte i=0; i < tableSizeCards; i++) {
                Card tableCard = table.get(i);
                if(playedCard.getRank() == tableCard.getRank()) {
                    if(rif > tableCard.getCurrentValue())
                        result.add(tableCard);
                    else {
                        rif = tableCard.getCurrentValue();
                        result.add(0, tableCard);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns capture options, each a list of table cards taken together. An empty table yields an
     * empty list without trying any tier.
     */
    public List<List<Card>> getCaptureOptions(Card playedCard){
        List<List<Card>> result = new ArrayList<>();
        try {
            if(table.size() > 0) {
                //  Raccolgo in un'unica opzione tutte le carte ammesse
                List<Card> resultCombinationAll = collectAllCaptures(playedCard);
                if(resultCombinationAll.size() > 0)
                    result.add(resultCombinationAll);
                //  se vuoto, riporto TUTTI gli accoppiamenti con il valore alla pari
                if(result.size() == 0) {
                    // Each equal-rank card becomes its own single-card option, in the order
                    // getSameValueCaptures returned.
                    List<Card> resultCombinationSame = getSameValueCaptures(playedCard);
                    byte resultCombinationSameSize = (byte) resultCombinationSame.size();
                    for(byte i=0; i < resultCombinationSameSize; i++){
                        List<Card> opt = new ArrayList<>();
                        opt.add(resultCombinationSame.get(i));
                        result.add(opt);
                    }
                }
                //  se ancora vuoto, riporto TUTTE le combinazioni possibili ordinate a partire da quella con la somma più alta
                if(result.size() == 0)
                    result = getCombinationCaptures(playedCard);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps the table cards ranked below the played card, builds every subset of two or more of
     * them and keeps those whose ranks sum to the played rank, each sorted by comparator. For a
     * played 7 and table ranks 2, 3, 4, 5, 8, the kept sets are {2,5} and {3,4}.
     */
    public List<List<Card>> getCombinationCaptures(Card playedCard) {
        List<List<Card>> result = new ArrayList<>();
        try {
            List<List<Card>> temp = new ArrayList<>();
            List<Card> validCombination = new ArrayList<>();
            //  Raccolgo TUTTE le carte da tavolo a valore più basso della carta calata
            byte tableSizeCards = table.size();
            for(byte i=0; i < tableSizeCards; i++) {
                Card tableCard = table.get(i);
                if(tableCard.getRank() < playedCard.getRank())
                    validCombination.add(tableCard);
            }
            //  Genero TUTTE le combinazioni possibili a partire da quell'insieme di possibili carte
            byte validCombinationSize = (byte) validCombination.size();
            for(int num=2; num <= validCombinationSize; num++) {
                List<List<Card>> resultCombination = createCombinations(num, validCombination);
                byte resultCombinationSize = (byte) resultCombination.size();
                for(int j = 0; j < resultCombinationSize; j++) {
                    List<Card> resultCombination_j = resultCombination.get(j);
                    //  scarto quelle che hanno somma <> valore carta calata
                    byte resultCombination_jSize = (byte) resultCombination_j.size();
                    int resultCombination_jSum = 0;
                    for(byte k=0; k < resultCombination_jSize; k++) {
                        Card card = resultCombination_j.get(k);
                        resultCombination_jSum = resultCombination_jSum + card.getRank();
                    }
                    if(resultCombination_jSum == playedCard.getRank()){
                        //  tengo quelle con somma pari al valore della carta calata
                        Collections.sort(resultCombination_j, comparator);
                        temp.add(resultCombination_j);
                    }
                }
            }
            //  Ordino tutte le combinazioni a somma con valore carta calata in modo da favorire per la presa le carte di maggior valore
            byte tempSize = (byte) temp.size();
            // A set whose current-value sum is strictly higher than every earlier one moves to the
            // front, and any other set is appended, so the first entry always has the highest sum.
            int rif = 0;
            for(byte i = 0; i < tempSize; i++) {
                List<Card> temp_i = temp.get(i);
                byte temp_iSize = (byte) temp_i.size();
                int temp_iSum = 0;
                for(byte j=0; j < temp_iSize; j++) {
                    Card card = temp_i.get(j);
                    temp_iSum = temp_iSum + card.getCurrentValue();
                }
                if(temp_iSum > rif){
                    result.add(0, temp_i);
                    rif = temp_iSum;
                }
                else
                    result.add(temp_i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lists every single table card plus every subset of two or more cards whose rank sum is at
     * most 10; no played card is involved. For ranks 4, 5, 7 the result is [4], [5], [7] and
     * {4,5}, since every other subset sums above 10.
     */
    public List<List<Card>> getAllCombinations(){
        List<List<Card>> result = new ArrayList<>();
        try {
            List<Card> cards = new ArrayList<>();
            //  Per ogni carta  a  indice "i"
            byte tableSize = table.size();
            for(byte i=0; i < tableSize; i++) {
                Card card = table.get(i);
                //  aggiungi alla lista delle "singole"  "i"
                cards.add(card);
                List<Card> single = new ArrayList<>();
                single.add(card);
                result.add(single);
            }
            //  Crea tutte le combinazioni possibili con i numeri della lista anzidetta ed esclusivamente questa
            byte cardsSize = (byte) cards.size();
            for(int i=2; i <= cardsSize; i++){
                List<List<Card>> list_list_cards = createCombinations(i, cards);
                byte list_list_cardsSize = (byte) list_list_cards.size();
                for(int j=0; j < list_list_cardsSize; j++){
                    List<Card> list_cards = list_list_cards.get(j);
                    byte list_cardsSize = (byte) list_cards.size();
                    int list_cardsSum = 0;
                    for(byte k=0; k < list_cardsSize; k++)
                        list_cardsSum = list_cardsSum + list_cards.get(k).getRank();
                    if(list_cardsSum <= 10)
                        result.add(list_cards);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
