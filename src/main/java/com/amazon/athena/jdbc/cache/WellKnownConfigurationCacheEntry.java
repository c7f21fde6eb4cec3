/*
 * Holds a parsed discovery document as a map of its top-level fields.
 */
package com.amazon.athena.jdbc.cache;

import java.util.Map;

public record WellKnownConfigurationCacheEntry(Map<String, Object> configuration) {
}
