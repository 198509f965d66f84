// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of the value at a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    final String key;
    final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    public boolean exists() {
        return value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /** Reads a stored value as the asked type, as Firebase does: whole numbers as Integer or Long. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> valueType) {
        // Only the value's own class or a number type is accepted here; Firebase also maps a
        // stored object onto a plain class through its fields and getters, which throws here.
        if (value == null || valueType.isInstance(value) && !(value instanceof Number)) {
            return (T) value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (valueType == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (valueType == Long.class) return (T) Long.valueOf(number.longValue());
            if (valueType == Double.class) return (T) Double.valueOf(number.doubleValue());
            if (valueType == Object.class) return (T) value;
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueType.getName());
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
