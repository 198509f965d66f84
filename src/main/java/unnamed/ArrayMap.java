/*
 * Adds the java.util.Map interface on top of the array storage inherited from SimpleArrayMap. The
 * entry, key and value views all come from one MapCollections adapter, which is built lazily. The
 * adapter reads this map's size and flat mArray, and it passes every change back to this map's
 * put, setValueAt, removeAt and clear. As a result, edits made through a view land directly in
 * this map.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Esegue la gestione del Array Map.
 */
public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {

    /**
     * Created once by getCollection() and reused by entrySet, keySet and values.
     */
    public MapCollections<K, V> mCollections;
    
@Override
public Set<Map.Entry<K, V>> entrySet() {

 return getCollection().getEntrySet();
}

@Override
public Set<K> keySet() {

 return getCollection().getKeySet();
}

public final MapCollections<K, V> getCollection() {

 // The adapter is built only on first use, and later calls return the same instance, so every view
 // shares it.
 if (mCollections == null) {
         mCollections = new MapCollections<K, V>() {
			@Override public int colGetSize() {
                 return ArrayMap.this.mSize;
            }

			@Override public Object colGetEntry(int index, int offset) {
                 // Keys and values alternate in mArray, with offset 0 picking the key and offset 1
                 // the value. For example, index 2 with offset 1 gives (2<<1)+1 = 5.
                 return ArrayMap.this.mArray[(index<<1) + offset];
            }

			@Override public int colIndexOfKey(Object key) {
                 return ArrayMap.this.indexOfKey(key);
            }

			@Override public int colIndexOfValue(Object value) {
                 return ArrayMap.this.indexOfValue(value);
            }

			@Override public Map<K, V> colGetMap() {
                 return ArrayMap.this;
            }

			@Override public void colPut(K key, V value) {
                 ArrayMap.this.put(key, value);

            }

			@Override public V colSetValue(int index, V value) {
                 return ArrayMap.this.setValueAt(index, value);
            }

			@Override public void colRemoveAt(int index) {
                 ArrayMap.this.removeAt(index);
            }

			@Override public void colClear() {
                 ArrayMap.this.clear();
            }
      };
 }
 return mCollections;
}

public boolean retainAll(Collection<?> collection) {

 return MapCollections.retainAllHelper(this, collection);
}

@Override
public void putAll(Map<? extends K, ? extends V> map) {

 // Capacity for every incoming entry is reserved up front. Incoming keys that already exist only
 // overwrite their values, so part of that room may go unused.
 ensureCapacity(mSize + map.size());
 for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
         put(entry.getKey(), entry.getValue());
 }
}
 
@Override
public Collection<V> values() {

 return getCollection().getValues();
}
 
public ArrayMap() {
 super();
}
 
public ArrayMap(final int size) {
 super(size);
}
 

}
