// Stand-in for Firebase Realtime Database's Query: a location, optionally ordered by a child's value,
// cut at a start value and to a first number of children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderByChild;
    final Double startAt;
    final Integer limitToFirst;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, Double startAt, Integer limitToFirst) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.limitToFirst = limitToFirst;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, startAt, limitToFirst);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderByChild, value, limitToFirst);
    }

    public Query limitToFirst(int limit) {
        return new Query(database, path, orderByChild, startAt, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.once(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    /** The children in the query's order, from its start and up to its limit. */
    DataSnapshot snapshot() {
        Object value = database.read(path);
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        if (!(value instanceof Map) || (orderByChild == null && startAt == null && limitToFirst == null)) {
            return new DataSnapshot(key, value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderByChild != null) {
            children.sort((a, b) -> Double.compare(order(a.getValue()), order(b.getValue())));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            if (limitToFirst != null && result.size() >= limitToFirst) break;
            if (startAt == null || order(child.getValue()) >= startAt) {
                result.put(child.getKey(), child.getValue());
            }
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    /** A child's sort value; children without a number come first. */
    private double order(Object child) {
        // Only a direct child is read here, whereas Firebase also takes a path such as a/b. Every
        // non-number sorts first here, so startAt drops strings and maps; Firebase orders null,
        // false, true, numbers, strings, then maps, so strings and maps come after numbers.
        Object value = child instanceof Map ? ((Map<?, ?>) child).get(orderByChild) : null;
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NEGATIVE_INFINITY;
    }
}
