/*
 * Builds a credentials provider that signs in through AWS IAM Identity Center with a browser-based
 * authorization-code flow, then obtains credentials for a given account and role. create checks
 * the four parameters defined here and validates the start URL. It then clamps the listen timeout,
 * chooses either the shared token cache or a no-op cache, and builds the SSO OIDC and SSO clients
 * through JwtTrustedIdentityProviderUtils. The clients, flow, account, role, cache and cache key
 * are handed to BrowserSsoOidcCredentialsProvider. The start URL, account and role form the cache
 * key, so connections that match on all three share cached tokens when caching is enabled.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.oidc.SsoOidcAuthCodeFlow;
import com.amazon.athena.jdbc.authentication.utils.JwtTrustedIdentityProviderUtils;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.CacheManager;
import com.amazon.athena.jdbc.cache.NoOpCache;
import com.amazon.athena.jdbc.cache.SsoTokenCacheEntry;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;
import com.amazon.athena.jdbc.support.EndpointHelper;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sso.SsoClient;
import software.amazon.awssdk.services.ssooidc.SsoOidcClient;

public class BrowserSsoOidcCredentialsProviderFactory implements CredentialsProviderFactory {
    /**
     * Name this driver passes to the flow as its client name.
     */
    private static final String CLIENT_NAME = "AmazonAthenaJDBCDriver";
    /**
     * The only scope requested; no parameter changes it.
     */
    private static final String DEFAULT_SCOPE = "sso:account:access";
    private static final int DEFAULT_LISTEN_PORT = 7890;
    private static final int DEFAULT_TIMEOUT_SECONDS = 120;

    /**
     * Connection parameters owned by this factory, each with a name and an alias; all four must be
     * present for create to succeed.
     */
    public static final ConnectionParameter<String> SSO_START_URL_PARAMETER =
            ConnectionParameter.<String>builder().name("SsoStartUrl").alias("sso_oidc_start_url").build();

    public static final ConnectionParameter<String> SSO_OIDC_REGION_PARAMETER =
            ConnectionParameter.<String>builder().name("SsoOidcRegion").alias("sso_oidc_region").build();

    public static final ConnectionParameter<String> SSO_OIDC_ACCOUNT_ID_PARAMETER =
            ConnectionParameter.<String>builder().name("SsoOidcAccountId").alias("sso_oidc_account_id").build();

    public static final ConnectionParameter<String> SSO_OIDC_ROLE_NAME_PARAMETER =
            ConnectionParameter.<String>builder().name("SsoOidcRoleName").alias("sso_oidc_role_name").build();

    /**
     * Used only when ENABLE_TOKEN_CACHING_PARAMETER is true; otherwise create substitutes a fresh
     * no-op cache.
     */
    private final Cache<SsoTokenCacheEntry> ssoTokenCache;
    private final Desktop desktop;

    /**
     * Desktop is left null here and passed to the flow unchanged.
     */
    public BrowserSsoOidcCredentialsProviderFactory(CacheManager cacheManager) {
        this.ssoTokenCache = cacheManager.getCache(SsoTokenCacheEntry.class);
        this.desktop = null;
    }

    /**
     * Takes the cache directly instead of from a CacheManager, and likewise leaves desktop null.
     */
    BrowserSsoOidcCredentialsProviderFactory(Cache<SsoTokenCacheEntry> ssoTokenCache) {
        this.ssoTokenCache = ssoTokenCache;
        this.desktop = null;
    }

    protected BrowserSsoOidcCredentialsProviderFactory(Cache<SsoTokenCacheEntry> ssoTokenCache, Desktop desktop) {
        this.ssoTokenCache = ssoTokenCache;
        // Only this constructor swaps a null argument for the platform desktop.
        this.desktop = (desktop == null) ? Desktop.getDesktop() : desktop;
    }

    @Override
    public String name() {
        return "BrowserSSOOIDC";
    }

    @Override
    public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
        // The unconditional get() calls that follow depend on these four values being present.
        ConnectionParameters.checkIfPresentAndThrow(Arrays.asList(SSO_START_URL_PARAMETER, SSO_OIDC_REGION_PARAMETER,
                SSO_OIDC_ACCOUNT_ID_PARAMETER, SSO_OIDC_ROLE_NAME_PARAMETER), parameters);

        String ssoStartUrl = SSO_START_URL_PARAMETER.findValue(parameters).get();
        // The checked IOException is rethrown as an IllegalArgumentException that keeps the
        // original message and cause.
        try {
            EndpointHelper.validateSsoURL(ssoStartUrl);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        String ssoOidcRegion = SSO_OIDC_REGION_PARAMETER.findValue(parameters).get();
        String accountId = SSO_OIDC_ACCOUNT_ID_PARAMETER.findValue(parameters).get();
        String roleName = SSO_OIDC_ROLE_NAME_PARAMETER.findValue(parameters).get();
        List<String> scopes = Collections.singletonList(DEFAULT_SCOPE);
        // Reads LISTEN_PORT, not the IDP_PORT_NUMBER parameter that the trusted identity
        // propagation factory uses.
        int listenPort = ConnectionParameters.LISTEN_PORT.findValue(parameters).orElse(DEFAULT_LISTEN_PORT);
        int timeout = ConnectionParameters.IDP_RESPONSE_TIMEOUT.findValue(parameters).orElse(DEFAULT_TIMEOUT_SECONDS);
        // Enforces a floor of 60: a configured 30 becomes 60, while the default 120 is kept.
        timeout = Math.max(60, timeout);
        boolean enableTokenCaching = ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER.findValue(parameters).orElse(Boolean.FALSE);
        // A new NoOpCache per call keeps non-caching connections from sharing state through the
        // factory.
        final Cache<SsoTokenCacheEntry> effectiveCache;
        if (enableTokenCaching) {
            effectiveCache = ssoTokenCache;
        } else {
            effectiveCache = new NoOpCache<>();
        }
        String cacheKey = constructCacheKey(ssoStartUrl, accountId, roleName);

        // The region string is passed through as given; Region.of does not check it against known
        // regions.
        Region region = Region.of(ssoOidcRegion);
        URI ssoOidcEndpointUri = ConnectionParameters.SSO_OIDC_ENDPOINT_PARAMETER.findValue(parameters)
                .map(endpoint -> EndpointHelper.constructEndpointUri(endpoint, "SsoOidc"))
                .orElse(null);
        URI ssoEndpointUri = ConnectionParameters.SSO_ENDPOINT_PARAMETER.findValue(parameters)
                .map(endpoint -> EndpointHelper.constructEndpointUri(endpoint, "Sso"))
                .orElse(null);
        // Only the region and the two optional endpoint overrides are supplied; the remaining
        // arguments are null or empty.
        JwtTrustedIdentityProviderUtils clientUtils = new JwtTrustedIdentityProviderUtils(region, null, null,
                Optional.empty(), Optional.empty(), ssoOidcEndpointUri, ssoEndpointUri, null);
        SsoOidcClient ssoOidcClient = clientUtils.createSsoOidcClient();
        SsoClient ssoClient = clientUtils.createSsoClient();
        SsoOidcAuthCodeFlow authCodeFlow = new SsoOidcAuthCodeFlow(ssoOidcClient, ssoStartUrl, ssoOidcRegion, scopes,
                listenPort, timeout, CLIENT_NAME, desktop);

        return new BrowserSsoOidcCredentialsProvider(authCodeFlow, ssoClient, accountId, roleName, effectiveCache, cacheKey);
    }

    private String constructCacheKey(String ssoStartUrl, String accountId, String roleName) {
        // For example, start URL "u", account "123" and role "r" give "BrowserSSOOIDC_u_123_r";
        // the prefix keeps these keys apart from other providers' keys.
        return String.format("BrowserSSOOIDC_%s_%s_%s", ssoStartUrl, accountId, roleName);
    }

    @Override
    public Collection<ConnectionParameter<?>> connectionParameters() {
        // Includes the four required parameters plus the optional endpoint, port, timeout and
        // caching settings read by create.
        return Arrays.asList(
                SSO_START_URL_PARAMETER,
                SSO_OIDC_REGION_PARAMETER,
                SSO_OIDC_ACCOUNT_ID_PARAMETER,
                SSO_OIDC_ROLE_NAME_PARAMETER,
                ConnectionParameters.SSO_OIDC_ENDPOINT_PARAMETER,
                ConnectionParameters.SSO_ENDPOINT_PARAMETER,
                ConnectionParameters.LISTEN_PORT,
                ConnectionParameters.IDP_RESPONSE_TIMEOUT,
                ConnectionParameters.ENABLE_TOKEN_CACHING_PARAMETER);
    }
}
