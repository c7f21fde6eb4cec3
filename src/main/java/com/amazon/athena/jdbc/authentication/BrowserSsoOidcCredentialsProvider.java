/*
 * Gets an SSO access token from a cache or a browser sign-in and trades it for role credentials of
 * the configured account and role. The resulting credentials are held until their expiry. This
 * token cache is consulted with no on/off switch, and a freshly fetched token is always stored
 * under cacheKey.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.oidc.SsoOidcAuthCodeFlow;
import com.amazon.athena.jdbc.cache.*;

import java.io.IOException;
import java.time.Instant;

import software.amazon.awssdk.auth.credentials.*;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.sso.SsoClient;

public class BrowserSsoOidcCredentialsProvider implements AwsCredentialsProvider {
    private final SsoOidcAuthCodeFlow authCodeFlow;
    private final SsoClient ssoClient;
    private final String accountId;
    private final String roleName;
    private final Cache<SsoTokenCacheEntry> ssoTokenCache;
    private final String cacheKey;
    private AwsSessionCredentials credentials;

    public BrowserSsoOidcCredentialsProvider(SsoOidcAuthCodeFlow authCodeFlow, SsoClient ssoClient, String accountId,
            String roleName, Cache<SsoTokenCacheEntry> ssoTokenCache, String cacheKey) {
        this.authCodeFlow = authCodeFlow;
        this.ssoClient = ssoClient;
        this.accountId = accountId;
        this.roleName = roleName;
        this.ssoTokenCache = ssoTokenCache;
        this.cacheKey = cacheKey;
    }

    @Override
    public synchronized AwsCredentials resolveCredentials() {
        // Nothing held yet, or now at or past the expiry, triggers a new exchange; synchronized
        // keeps parallel callers from running two sign-ins.
        if (credentials == null || !Instant.now().isBefore(credentials.expirationTime().get())) {
            var token = ssoTokenCache.get(cacheKey).filter(entry -> !entry.isExpired()).orElse(null);
            if (token == null) {
                try {
                    token = authCodeFlow.getToken();
                } catch (IOException e) {
                    throw SdkClientException.create(e.getMessage(), e);
                }
                ssoTokenCache.put(cacheKey, token);
            }
            String accessToken = token.getToken();
            var role = ssoClient.getRoleCredentials(request -> request.accountId(accountId)
                    .roleName(roleName).accessToken(accessToken)).roleCredentials();
            // role.expiration() counts milliseconds since the epoch, hence ofEpochMilli rather
            // than ofEpochSecond.
            credentials = AwsSessionCredentials.builder().accessKeyId(role.accessKeyId())
                    .secretAccessKey(role.secretAccessKey()).sessionToken(role.sessionToken())
                    .expirationTime(Instant.ofEpochMilli(role.expiration())).build();
        }
        return credentials;
    }
}
