/*
 * Hands out one shared Cache per entry class; computeIfAbsent gives concurrent first requests for
 * a class the same instance.
 */
package com.amazon.athena.jdbc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final Map<Class<?>, Cache<?>> caches = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Cache<T> getCache(Class<T> entryType) {
        return (Cache<T>) caches.computeIfAbsent(entryType, type -> new Cache<>());
    }
}
