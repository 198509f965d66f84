// Stand-in for the store that hands out TransactionTemplate's transactions.
package unnamed;

public interface TransactionManager {
    Transaction newTransaction();
}
