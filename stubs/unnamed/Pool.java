// Stand-in for the object-pool interface that BoundedPool implements (a constraint solver's Pools.Pool).
package unnamed;

public interface Pool<T> {
    T acquire();

    boolean release(T item);

    void releaseAll(T[] items, int count);
}
