/*
 * Turns a browser OpenID Connect sign-in into AWS session credentials through the trusted identity
 * propagation workflow. resolveCredentials keeps the last credentials until their expiry. After
 * that it reuses a stored ID token when caching is on and the token has not expired. Otherwise it
 * runs the browser flow, then hands the token to the workflow for exchange.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.oidc.AuthorizationCodeOpenIdConnectFlow;
import com.amazon.athena.jdbc.cache.*;

import java.time.Instant;

import software.amazon.awssdk.auth.credentials.*;
import software.amazon.awssdk.core.exception.SdkClientException;

public class BrowserOidcTrustedIdentityPropagationCredentialsProvider implements AwsCredentialsProvider {
    private final boolean enableTokenCache;
    private final String cacheKey;
    private final AuthorizationCodeOpenIdConnectFlow authorizationCodeFlow;
    private final Cache<JwtTokenCacheEntry> jwtTokenCache;
    private final TrustedIdentityPropagationAuthenticationWorkflow workflow;
    private AwsSessionCredentials credentials;

    public BrowserOidcTrustedIdentityPropagationCredentialsProvider(boolean enableTokenCache, String cacheKey,
            AuthorizationCodeOpenIdConnectFlow authorizationCodeFlow, Cache<JwtTokenCacheEntry> jwtTokenCache,
            TrustedIdentityPropagationAuthenticationWorkflow workflow) {
        this.enableTokenCache = enableTokenCache;
        this.cacheKey = cacheKey;
        this.authorizationCodeFlow = authorizationCodeFlow;
        this.jwtTokenCache = jwtTokenCache;
        this.workflow = workflow;
    }

    @Override
    public synchronized AwsCredentials resolveCredentials() {
        // A refresh is due from the exact expiry instant on; synchronized stops concurrent callers
        // from starting two browser sign-ins.
        if (credentials == null || !Instant.now().isBefore(credentials.expirationTime().get())) {
            try {
                // With caching off, the filter discards any stored entry, so a fresh sign-in runs
                // even when the cache holds a valid token.
                var jwt = jwtTokenCache.get(cacheKey).filter(entry -> enableTokenCache && !entry.isExpired()).orElse(null);
                if (jwt == null) {
                    jwt = authorizationCodeFlow.getToken();
                    if (enableTokenCache) {
                        jwtTokenCache.put(cacheKey, jwt);
                    }
                }
                credentials = workflow.getCredentials(jwt.getToken());
            } catch (Exception e) {
                throw SdkClientException.create(e.getMessage(), e);
            }
        }
        return credentials;
    }
}
