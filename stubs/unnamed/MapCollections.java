// Stand-in for androidx.collection's MapCollections, which is package-private there: live entry, key
// and value views over a map reached through the index callbacks that ArrayMap implements.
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
    public abstract void colClear();
    /** Key (offset 0) or value (offset 1) of entry index. */
    public abstract Object colGetEntry(int index, int offset);
    /** The map itself. */
    public abstract Map<K, V> colGetMap();
    /** Number of entries. */
    public abstract int colGetSize();
    /** Index of a key, or -1. */
    public abstract int colIndexOfKey(Object key);
    /** Index of a value, or -1. */
    public abstract int colIndexOfValue(Object value);
    /** Puts an entry. */
    public abstract void colPut(K key, V value);
    /** Removes entry index. */
    public abstract void colRemoveAt(int index);
    /** Sets the value of entry index, returning the old one. */
    public abstract V colSetValue(int index, V value);

    /** Iterates entry indexes, reading each with read and removing through colRemoveAt. */
    private abstract class IndexIterator<T> implements Iterator<T> {
        int next;
        boolean canRemove;

        public boolean hasNext() {
            return next < colGetSize();
        }

        public T next() {
            if (!hasNext()) throw new NoSuchElementException();
            canRemove = true;
            return read(next++);
        }

        public void remove() {
            if (!canRemove) throw new IllegalStateException();
            canRemove = false;
            colRemoveAt(--next);
        }

        abstract T read(int index);
    }

    /** The entry set: its entries write through to the map. */
    public Set<Map.Entry<K, V>> getEntrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            public Iterator<Map.Entry<K, V>> iterator() {
                return new IndexIterator<Map.Entry<K, V>>() {
                    // Each call makes a new entry bound to the index, where androidx's
                    // MapCollections hands back the iterator itself as the entry.
                    Map.Entry<K, V> read(final int index) {
                        return new Map.Entry<K, V>() {
                            @SuppressWarnings("unchecked") public K getKey() { return (K) colGetEntry(index, 0); }
                            @SuppressWarnings("unchecked") public V getValue() { return (V) colGetEntry(index, 1); }
                            public V setValue(V value) { return colSetValue(index, value); }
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
                return colGetSize();
            }

            // Puts the entry and returns true only when the size grew, so a new value for a key
            // already present gives false; androidx's entry set throws
            // UnsupportedOperationException from add and puts entries only through addAll.
            public boolean add(Map.Entry<K, V> entry) {
                int before = colGetSize();
                colPut(entry.getKey(), entry.getValue());
                return colGetSize() != before;
            }

            public void clear() {
                colClear();
            }
        };
    }

    /** The key set. */
    public Set<K> getKeySet() {
        return new AbstractSet<K>() {
            public Iterator<K> iterator() {
                return new IndexIterator<K>() {
                    @SuppressWarnings("unchecked") K read(int index) { return (K) colGetEntry(index, 0); }
                };
            }

            public int size() {
                return colGetSize();
            }

            public boolean contains(Object key) {
                return colIndexOfKey(key) >= 0;
            }

            public boolean remove(Object key) {
                int index = colIndexOfKey(key);
                if (index < 0) return false;
                colRemoveAt(index);
                return true;
            }

            public void clear() {
                colClear();
            }
        };
    }

    /** The values. */
    public Collection<V> getValues() {
        return new AbstractCollection<V>() {
            public Iterator<V> iterator() {
                return new IndexIterator<V>() {
                    @SuppressWarnings("unchecked") V read(int index) { return (V) colGetEntry(index, 1); }
                };
            }

            public int size() {
                return colGetSize();
            }

            public boolean contains(Object value) {
                return colIndexOfValue(value) >= 0;
            }

            public void clear() {
                colClear();
            }
        };
    }

    /** Keeps only the keys that the collection holds; true when anything was removed. */
    public static <K, V> boolean retainAllHelper(Map<K, V> map, Collection<?> collection) {
        return map.keySet().retainAll(collection);
    }
}
