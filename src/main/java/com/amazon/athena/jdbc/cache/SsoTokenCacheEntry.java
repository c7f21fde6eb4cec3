/*
 * Holds an SSO access token in a cache of its own class.
 */
package com.amazon.athena.jdbc.cache;

import java.time.Instant;

public class SsoTokenCacheEntry extends TokenCacheEntry {
    public SsoTokenCacheEntry(String token, Instant expiration) {
        super(token, expiration);
    }
}
