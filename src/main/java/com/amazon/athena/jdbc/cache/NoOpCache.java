/*
 * Cache that stores nothing, so every lookup misses and callers fetch again.
 */
package com.amazon.athena.jdbc.cache;

import java.util.Optional;

public class NoOpCache<T> extends Cache<T> {
    @Override
    public Optional<T> get(String key) {
        return Optional.empty();
    }

    @Override
    public void put(String key, T value) {
    }
}
