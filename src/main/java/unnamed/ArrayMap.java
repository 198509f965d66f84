package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Esegue la gestione del Array Map.
 */
public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {

    /**
     * Created once by n() and reused by entrySet, keySet and values.
     */
    public MapCollections<K, V> h;
    
@Override
public Set<Map.Entry<K, V>> entrySet() {

 return n().l();
}

@Override
public Set<K> keySet() {

 return n().m();
}

public final MapCollections<K, V> n() {

 // Built lazily on first use. The check is not synchronized, so concurrent first calls may each
 // create an instance.
 if (h == null) {
         // Every callback delegates to this map, so the views read and write its live contents.
         h = new MapCollections<K, V>() {
			@Override public int d() {
                 return ArrayMap.this.c;
            }

			@Override public Object b(int index, int offset) {
                 // Entry index i occupies slots 2i and 2i+1. Example: index 3 with offset 1 reads
                 // slot 7.
                 return ArrayMap.this.b[(index<<1) + offset];
            }

			@Override public int e(Object key) {
                 return ArrayMap.this.f(key);
            }

			@Override public int f(Object value) {
                 return ArrayMap.this.h(value);
            }

			@Override public Map<K, V> c() {
                 return ArrayMap.this;
            }

			@Override public void g(K object, V object1) {
                 ArrayMap.this.put(object, object1);

            }

			@Override public V i(int i, V v1) {
                 return ArrayMap.this.l(i, v1);
            }

			@Override public void h(int index) {
                 ArrayMap.this.k(index);
            }

			@Override public void a() {
                 ArrayMap.this.clear();
            }
      };
 }
 return h;
}

public boolean o(Collection<?> collection) {

 return MapCollections.p(this, collection);
}

@Override
public void putAll(Map<? extends K, ? extends V> map) {

 // Called once with the combined count before any put.
 c(c + map.size());
 for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
         // Goes through put, so a key already present takes the value from the argument map.
         put(entry.getKey(), entry.getValue());
 }
}
 
@Override
public Collection<V> values() {

 return n().n();
}
 
public ArrayMap() {
 super();
}
 
public ArrayMap(final int size) {
 super(size);
}
 

}
