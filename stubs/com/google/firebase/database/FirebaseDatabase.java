// Stand-in for Firebase Realtime Database (not served here): one in-memory tree shared by the whole
// process, with no rules and no persistence. Events are delivered on the main thread, as Firebase does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** The whole tree: a Map per node, Long, Double, Boolean or String per leaf. */
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastPushTime;
    private int pushCounter;

    /** A listener with the query it listens to and the value it last saw. */
    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object lastValue;
        boolean delivered;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Path.split(path));
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        synchronized (this) {
            Object stored = normalize(value);
            if (path.isEmpty()) {
                root.clear();
                if (stored instanceof Map) root.putAll((Map<String, Object>) stored);
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> node = root;
                for (String key : path.subList(0, path.size() - 1)) {
                    parents.add(node);
                    Object child = node.get(key);
                    if (!(child instanceof Map)) {
                        if (stored == null) break;
                        child = new TreeMap<String, Object>();
                        node.put(key, child);
                    }
                    node = (Map<String, Object>) child;
                }
                if (parents.size() == path.size() - 1) {
                    String last = path.get(path.size() - 1);
                    if (stored == null) node.remove(last); else node.put(last, stored);
                    // A node left with no children no longer exists.
                    for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                        parents.get(i).remove(path.get(i));
                        node = parents.get(i);
                    }
                }
            }
        }
        dispatch();
    }

    /** Keys that sort in creation order and never repeat. */
    synchronized String pushKey() {
        // Firebase's push ids are 20 characters and carry random bits; these are a dash, the time
        // in milliseconds padded to 13 digits and a count of keys made in that millisecond padded
        // to 6, so their order rests on this process's clock.
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            pushCounter++;
        } else {
            lastPushTime = now;
            pushCounter = 0;
        }
        return String.format("-%013d%06d", now, pushCounter);
    }

    void addListener(Query query, ValueEventListener listener) {
        synchronized (this) {
            registrations.add(new Registration(query, listener));
        }
        dispatch();
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(query.path));
    }

    void once(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = query.snapshot();
        mainHandler.post(() -> listener.onDataChange(snapshot));
    }

    /** Runs a transaction on the main thread: the handler's result is stored only on success. */
    void transaction(DatabaseReference reference, Transaction.Handler handler) {
        // Here doTransaction runs exactly once, with the value now stored, and onComplete always
        // gets a null error; Firebase may call doTransaction several times, and the first call may
        // get a cached or null value.
        mainHandler.post(() -> {
            MutableData data = new MutableData(reference.getKey(), read(reference.path));
            Transaction.Result result = handler.doTransaction(data);
            if (result.isSuccess()) {
                write(reference.path, data.getValue());
            }
            handler.onComplete(null, result.isSuccess(), reference.snapshot());
        });
    }

    /** Tells each listener whose value changed, once, on the main thread. */
    private void dispatch() {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            for (Registration registration : registrations) {
                DataSnapshot snapshot = registration.query.snapshot();
                if (!registration.delivered || !Objects.equals(registration.lastValue, snapshot.value)) {
                    registration.delivered = true;
                    registration.lastValue = snapshot.value;
                    calls.add(() -> {
                        boolean stillRegistered;
                        synchronized (this) {
                            stillRegistered = registrations.contains(registration);
                        }
                        if (stillRegistered) registration.listener.onDataChange(snapshot);
                    });
                }
            }
        }
        for (Runnable call : calls) mainHandler.post(call);
    }

    /** Numbers are kept as Long (or Double when not whole), maps as sorted trees, empty maps as nothing. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Map) {
            Map<String, Object> tree = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) tree.put(String.valueOf(entry.getKey()), child);
            }
            return tree.isEmpty() ? null : tree;
        }
        if (value instanceof String || value instanceof Boolean || value == null) {
            return value;
        }
        // Lists and other objects throw here, whereas Firebase stores a list under the keys 0, 1,
        // 2 and so on, and a plain object by its public fields and getters.
        throw new DatabaseException("Cannot store a " + value.getClass().getName());
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** Splits "a/b/c" into its keys. */
    static final class Path {
        static List<String> split(String path) {
            List<String> keys = new ArrayList<>();
            for (String key : path.split("/")) {
                if (!key.isEmpty()) keys.add(key);
            }
            return keys;
        }
    }
}
