// Stand-in for androidx.collection's MapCollections under the short member names ArrayMap
// implements and calls: live entry, key and value views over a map reached through index callbacks.
package unnamed;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

public abstract class MapCollections<K, V> {
    /** Clears the map. */
    public abstract void a();
    /** Key (offset 0) or value (offset 1) of entry index. */
    public abstract Object b(int index, int offset);
    /** The map itself. */
    public abstract Map<K, V> c();
    /** Number of entries. */
    public abstract int d();
    /** Index of a key, or -1. */
    public abstract int e(Object key);
    /** Index of a value, or -1. */
    public abstract int f(Object value);
    /** Puts an entry. */
    public abstract void g(K key, V value);
    /** Removes entry index. */
    public abstract void h(int index);
    /** Sets the value of entry index, returning the old one. */
    public abstract V i(int index, V value);

    /** Iterates entry indexes, reading each with read and removing through h. */
    private abstract class IndexIterator<T> implements Iterator<T> {
        int next;
        boolean canRemove;

        public boolean hasNext() {
            return next < d();
        }

        public T next() {
            if (!hasNext()) throw new NoSuchElementException();
            canRemove = true;
            return read(next++);
        }

        public void remove() {
            if (!canRemove) throw new IllegalStateException();
            canRemove = false;
            h(--next);
        }

        abstract T read(int index);
    }

    /** The entry set: its entries write through to the map. */
    public Set<Map.Entry<K, V>> l() {
        return new AbstractSet<Map.Entry<K, V>>() {
            public Iterator<Map.Entry<K, V>> iterator() {
                return new IndexIterator<Map.Entry<K, V>>() {
                    Map.Entry<K, V> read(final int index) {
                        return new Map.Entry<K, V>() {
                            @SuppressWarnings("unchecked") public K getKey() { return (K) b(index, 0); }
                            @SuppressWarnings("unchecked") public V getValue() { return (V) b(index, 1); }
                            public V setValue(V value) { return i(index, value); }
                            public boolean equals(Object o) {
                                return o instanceof Map.Entry && Objects.equals(getKey(), ((Map.Entry<?, ?>) o).getKey())
                                        && Objects.equals(getValue(), ((Map.Entry<?, ?>) o).getValue());
                            }
                            public int hashCode() { return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue()); }
                        };
                    }
                };
            }

            public int size() {
                return d();
            }

            public boolean add(Map.Entry<K, V> entry) {
                int before = d();
                g(entry.getKey(), entry.getValue());
                return d() != before;
            }

            public void clear() {
                a();
            }
        };
    }

    /** The key set. */
    public Set<K> m() {
        return new AbstractSet<K>() {
            public Iterator<K> iterator() {
                return new IndexIterator<K>() {
                    @SuppressWarnings("unchecked") K read(int index) { return (K) b(index, 0); }
                };
            }

            public int size() {
                return d();
            }

            public boolean contains(Object key) {
                return e(key) >= 0;
            }

            public boolean remove(Object key) {
                int index = e(key);
                if (index < 0) return false;
                h(index);
                return true;
            }

            public void clear() {
                a();
            }
        };
    }

    /** The values. */
    public Collection<V> n() {
        return new AbstractCollection<V>() {
            public Iterator<V> iterator() {
                return new IndexIterator<V>() {
                    @SuppressWarnings("unchecked") V read(int index) { return (V) b(index, 1); }
                };
            }

            public int size() {
                return d();
            }

            public boolean contains(Object value) {
                return f(value) >= 0;
            }

            public void clear() {
                a();
            }
        };
    }

    /** Keeps only the keys that the collection holds; true when anything was removed. */
    public static <K, V> boolean p(Map<K, V> map, Collection<?> collection) {
        return map.keySet().retainAll(collection);
    }
}
