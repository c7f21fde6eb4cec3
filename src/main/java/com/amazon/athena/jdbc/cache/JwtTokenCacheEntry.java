/*
 * Holds an ID token; its own class gives it a separate cache.
 */
package com.amazon.athena.jdbc.cache;

import java.time.Instant;

public class JwtTokenCacheEntry extends TokenCacheEntry {
    public JwtTokenCacheEntry(String token, Instant expiration) {
        super(token, expiration);
    }
}
