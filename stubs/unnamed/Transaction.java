// Stand-in for the statement that TransactionTemplate binds and commits.
package unnamed;

public interface Transaction {
    void commit();
}
