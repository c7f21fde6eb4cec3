/*
 * Unbounded thread-safe string-keyed store with no expiry of its own, so readers check isExpired;
 * null keys or values throw.
 */
package com.amazon.athena.jdbc.cache;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<T> {
    private final Map<String, T> entries = new ConcurrentHashMap<>();

    public Optional<T> get(String key) {
        return Optional.ofNullable(entries.get(key));
    }

    public void put(String key, T value) {
        entries.put(key, value);
    }
}
