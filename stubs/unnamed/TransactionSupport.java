// Stand-in for TransactionTemplate's base: begins a transaction from the manager and ends it.
package unnamed;

public abstract class TransactionSupport {
    public final TransactionManager txManager;

    public TransactionSupport(TransactionManager txManager) {
        this.txManager = txManager;
    }

    public Transaction beginTransaction() {
        return txManager.newTransaction();
    }

    /** Nothing is kept open between transactions, so ending one has nothing to release. */
    public void endTransaction(Transaction tx) {
    }
}
