/*
 * Pairs a token string with its expiry instant.
 */
package com.amazon.athena.jdbc.cache;

import java.time.Instant;

public class TokenCacheEntry {
    private final String token;
    private final Instant expiration;

    public TokenCacheEntry(String token, Instant expiration) {
        this.token = token;
        this.expiration = expiration;
    }

    public String getToken() {
        return token;
    }

    /**
     * Expired from the expiry instant itself, matching the providers' refresh test.
     */
    public boolean isExpired() {
        return !Instant.now().isBefore(expiration);
    }
}
