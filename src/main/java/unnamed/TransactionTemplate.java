/*
 * Runs executeInTransaction inside a transaction from beginTransaction and commits on a normal
 * return; endTransaction runs in every case, and any exception still propagates.
 */
package unnamed;

public abstract class TransactionTemplate<T> extends TransactionSupport {
    public TransactionTemplate(TransactionManager txManager) {
        super(txManager);
    }

    public final void execute(T input) {
        Transaction tx = beginTransaction();
        try {
            executeInTransaction(tx, input);
            tx.commit();
        } finally {
            endTransaction(tx);
        }
    }

    public abstract void executeInTransaction(Transaction tx, T input);
}
