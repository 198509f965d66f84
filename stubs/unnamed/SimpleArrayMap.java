// Stand-in for the base class of ArrayMap (androidx.collection's SimpleArrayMap under the short
// member names ArrayMap calls): keys and values side by side in one array, found by linear search.
package unnamed;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class SimpleArrayMap<K, V> {
    /** Key of entry i at 2i, its value at 2i+1. */
    public Object[] b;
    /** Number of entries. */
    public int c;

    public SimpleArrayMap() {
        this(0);
    }

    public SimpleArrayMap(int capacity) {
        b = new Object[capacity << 1];
    }

    /** Makes room for at least the given number of entries. */
    public void c(int minimumCapacity) {
        if (b.length < minimumCapacity << 1) {
            b = Arrays.copyOf(b, minimumCapacity << 1);
        }
    }

    /** Index of the entry with this key, or -1. */
    public int f(Object key) {
        for (int i = 0; i < c; i++) {
            if (Objects.equals(b[i << 1], key)) return i;
        }
        return -1;
    }

    /** Index of the first entry with this value, or -1. */
    public int h(Object value) {
        for (int i = 0; i < c; i++) {
            if (Objects.equals(b[(i << 1) + 1], value)) return i;
        }
        return -1;
    }

    /** Sets the value of entry index and returns the old one. */
    @SuppressWarnings("unchecked")
    public V l(int index, V value) {
        V old = (V) b[(index << 1) + 1];
        b[(index << 1) + 1] = value;
        return old;
    }

    /** Removes entry index and returns its value. */
    @SuppressWarnings("unchecked")
    public V k(int index) {
        V old = (V) b[(index << 1) + 1];
        System.arraycopy(b, (index + 1) << 1, b, index << 1, (c - index - 1) << 1);
        c--;
        b[c << 1] = null;
        b[(c << 1) + 1] = null;
        return old;
    }

    public V put(K key, V value) {
        int index = f(key);
        if (index >= 0) return l(index, value);
        if (b.length < (c + 1) << 1) c(Math.max(4, c * 2));
        b[c << 1] = key;
        b[(c << 1) + 1] = value;
        c++;
        return null;
    }

    public void clear() {
        Arrays.fill(b, null);
        c = 0;
    }

    public int size() {
        return c;
    }

    public boolean isEmpty() {
        return c == 0;
    }

    public boolean containsKey(Object key) {
        return f(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return h(value) >= 0;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = f(key);
        return index >= 0 ? (V) b[(index << 1) + 1] : null;
    }

    public V remove(Object key) {
        int index = f(key);
        return index >= 0 ? k(index) : null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Map) && !(other instanceof SimpleArrayMap)) return false;
        int otherSize = other instanceof Map ? ((Map<?, ?>) other).size() : ((SimpleArrayMap<?, ?>) other).c;
        if (otherSize != c) return false;
        for (int i = 0; i < c; i++) {
            Object key = b[i << 1];
            Object value = other instanceof Map ? ((Map<?, ?>) other).get(key) : ((SimpleArrayMap<?, ?>) other).get(key);
            boolean present = other instanceof Map ? ((Map<?, ?>) other).containsKey(key) : ((SimpleArrayMap<?, ?>) other).containsKey(key);
            if (!present || !Objects.equals(value, b[(i << 1) + 1])) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < c; i++) {
            hash += Objects.hashCode(b[i << 1]) ^ Objects.hashCode(b[(i << 1) + 1]);
        }
        return hash;
    }
}
