// Stand-in for the base class of ArrayMap, androidx.collection's SimpleArrayMap, whose members ArrayMap
// calls are package-private there: keys and values side by side in one array, found by linear search.
package unnamed;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class SimpleArrayMap<K, V> {
    /** Key of entry i at 2i, its value at 2i+1. */
    public Object[] mArray;
    /** Number of entries. */
    public int mSize;

    public SimpleArrayMap() {
        this(0);
    }

    public SimpleArrayMap(int capacity) {
        mArray = new Object[capacity << 1];
    }

    /** Makes room for at least the given number of entries. */
    public void ensureCapacity(int minimumCapacity) {
        if (mArray.length < minimumCapacity << 1) {
            mArray = Arrays.copyOf(mArray, minimumCapacity << 1);
        }
    }

    /** Index of the entry with this key, or -1. */
    public int indexOfKey(Object key) {
        for (int i = 0; i < mSize; i++) {
            if (Objects.equals(mArray[i << 1], key)) return i;
        }
        return -1;
    }

    /** Index of the first entry with this value, or -1. */
    public int indexOfValue(Object value) {
        for (int i = 0; i < mSize; i++) {
            if (Objects.equals(mArray[(i << 1) + 1], value)) return i;
        }
        return -1;
    }

    /** Sets the value of entry index and returns the old one. */
    @SuppressWarnings("unchecked")
    public V setValueAt(int index, V value) {
        V old = (V) mArray[(index << 1) + 1];
        mArray[(index << 1) + 1] = value;
        return old;
    }

    /** Removes entry index and returns its value. */
    @SuppressWarnings("unchecked")
    public V removeAt(int index) {
        // Never shrinks mArray, where SimpleArrayMap reallocates smaller arrays once the size
        // falls well below the capacity.
        V old = (V) mArray[(index << 1) + 1];
        System.arraycopy(mArray, (index + 1) << 1, mArray, index << 1, (mSize - index - 1) << 1);
        mSize--;
        mArray[mSize << 1] = null;
        mArray[(mSize << 1) + 1] = null;
        return old;
    }

    public V put(K key, V value) {
        int index = indexOfKey(key);
        if (index >= 0) return setValueAt(index, value);
        // Doubles the room, with at least 4 entries (4, then 8, then 16), where SimpleArrayMap
        // grows to 4, then 8, then by half again each time.
        if (mArray.length < (mSize + 1) << 1) ensureCapacity(Math.max(4, mSize * 2));
        mArray[mSize << 1] = key;
        mArray[(mSize << 1) + 1] = value;
        mSize++;
        return null;
    }

    public void clear() {
        // Keeps the array and its capacity, where SimpleArrayMap swaps its arrays for empty ones.
        Arrays.fill(mArray, null);
        mSize = 0;
    }

    public int size() {
        return mSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? (V) mArray[(index << 1) + 1] : null;
    }

    public V remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Map) && !(other instanceof SimpleArrayMap)) return false;
        int otherSize = other instanceof Map ? ((Map<?, ?>) other).size() : ((SimpleArrayMap<?, ?>) other).mSize;
        if (otherSize != mSize) return false;
        for (int i = 0; i < mSize; i++) {
            Object key = mArray[i << 1];
            Object value = other instanceof Map ? ((Map<?, ?>) other).get(key) : ((SimpleArrayMap<?, ?>) other).get(key);
            boolean present = other instanceof Map ? ((Map<?, ?>) other).containsKey(key) : ((SimpleArrayMap<?, ?>) other).containsKey(key);
            if (!present || !Objects.equals(value, mArray[(i << 1) + 1])) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < mSize; i++) {
            hash += Objects.hashCode(mArray[i << 1]) ^ Objects.hashCode(mArray[(i << 1) + 1]);
        }
        return hash;
    }
}
