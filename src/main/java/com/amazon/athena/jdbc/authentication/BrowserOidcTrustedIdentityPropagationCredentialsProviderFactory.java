/*
 * Builds the credentials provider for browser-based OpenID Connect sign-in with trusted identity
 * propagation, after checking that the required connection parameters are present. create reads
 * the parameters and builds, in order, a proxy-aware HTTP client factory, a well-known
 * configuration service, a JWT validator and an authorization-code flow. It also builds the
 * identity-provider utilities and the propagation workflow, and wires them into a
 * BrowserOidcTrustedIdentityPropagationCredentialsProvider. The three caches come from the
 * CacheManager once per factory and are shared by every provider this factory creates. The
 * well-known configuration cache feeds the configuration service, the JWT cache feeds the provider
 * and the token cache feeds the workflow.
 */
package com.amazon.athena.jdbc.authentication;

import static com.amazon.athena.jdbc.configuration.ConnectionParameters.*;
import static com.amazon.athena.jdbc.support.EndpointHelper.constructEndpointUri;

import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.authentication.http.HttpClientFactory;
import com.amazon.athena.jdbc.authentication.http.ProxyAwareHttpClientFactory;
import com.amazon.athena.jdbc.authentication.oidc.AuthorizationCodeOpenIdConnectFlow;
import com.amazon.athena.jdbc.authentication.oidc.JwtTokenValidator;
import com.amazon.athena.jdbc.authentication.oidc.OpenIdConnectWellKnownConfigurationService;
import com.amazon.athena.jdbc.authentication.utils.JwtTrustedIdentityProviderUtils;
import com.amazon.athena.jdbc.cache.Cache;
import com.amazon.athena.jdbc.cache.CacheManager;
import com.amazon.athena.jdbc.cache.JwtTokenCacheEntry;
import com.amazon.athena.jdbc.cache.TokenCacheEntry;
import com.amazon.athena.jdbc.cache.WellKnownConfigurationCacheEntry;
import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.support.ProxyHelper;

import java.awt.Desktop;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;

/**
 * Factory class to create Browser Based OpenId Connect Trusted Identity Propagation CredentialProviders
 */
@SuppressWarnings("unused")
public class BrowserOidcTrustedIdentityPropagationCredentialsProviderFactory implements CredentialsProviderFactory {
    /**
     * Fallbacks used when IDP_PORT_NUMBER and IDP_RESPONSE_TIMEOUT are absent; the port is used
     * both by the flow and by the local callback server.
     */
    private static final int DEFAULT_PORT = 7890;
    private static final int DEFAULT_SERVER_TIMEOUT = 120;
    /**
     * Used when ROLE_SESSION_DURATION_PARAMETER is absent and handed to the propagation workflow.
     */
    private static final int DEFAULT_ROLE_SESSION_DURATION = 3600;
    /**
     * Space-separated scope list sent by the authorization-code flow unless SCOPE_PARAMETER
     * overrides it.
     */
    private static final String DEFAULT_SCOPE_PARAMETER_VALUE = "openid email offline_access";
    /**
     * create calls get() on each of these without a fallback, so validateParameters must confirm
     * all of them before any value is read.
     */
    private static final List<ConnectionParameter<?>> REQUIRED_PARAMETERS = Arrays.asList(
                APPLICATION_ROLE_ARN_PARAMETER,
            IDP_WELL_KNOWN_CONFIGURATION_URL_PARAMETER,
            OIDC_CLIENT_ID_PARAMETER,
            WORKGROUP_ARN_PARAMETER,
            JWT_ROLE_SESSION_NAME_PARAMETER);

    /**
     * Stays null when the public constructor is used; createAuthorizationCodeOpenIdConnectFlow
     * then falls back to Desktop.getDesktop() each time a flow is built.
     */
    private Desktop desktop;
    /**
     * Token cache handed to every propagation workflow, whether or not token caching is enabled
     * for the connection.
     */
    private final Cache<TokenCacheEntry> idcTokenCache;
    /**
     * JWT cache always given to the provider; the enableTokenCache flag passed alongside it
     * decides its use.
     */
    private final Cache<JwtTokenCacheEntry> jwtTokenCache;
    private final Cache<WellKnownConfigurationCacheEntry> wellKnownConfigCache;

    /**
     * Leaves desktop unset, so the platform desktop is looked up only when a flow is actually
     * created.
     */
    public BrowserOidcTrustedIdentityPropagationCredentialsProviderFactory(CacheManager cacheManager) {
        this.jwtTokenCache = cacheManager.getCache(JwtTokenCacheEntry.class);
        this.idcTokenCache = cacheManager.getCache(TokenCacheEntry.class);
        this.wellKnownConfigCache = cacheManager.getCache(WellKnownConfigurationCacheEntry.class);
    }

    /**
     * Protected Constructor
     *
     * @param desktop {@link Desktop} instance to launch the default web browser. If Null, use the Desktop.getDesktop()
     */
    protected BrowserOidcTrustedIdentityPropagationCredentialsProviderFactory(CacheManager cacheManager, Desktop desktop) {
        this.jwtTokenCache = cacheManager.getCache(JwtTokenCacheEntry.class);
        this.idcTokenCache = cacheManager.getCache(TokenCacheEntry.class);
        this.wellKnownConfigCache = cacheManager.getCache(WellKnownConfigurationCacheEntry.class);

        // A null argument is replaced by the platform desktop at once, so this path never leaves
        // the field null.
        this.desktop = (desktop == null) ? Desktop.getDesktop() : desktop;
    }

    @Override
    public String name() {
        // Also appears in the validation error messages built by validateParameters.
        return "BrowserOidcTip";
    }

    @Override
    public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
        // Must run before the get() calls below, which would otherwise fail on a missing value
        // without naming the parameter.
        validateParameters(parameters);

        String clientId = OIDC_CLIENT_ID_PARAMETER.findValue(parameters).get();
        // Caching is off unless the parameter is given explicitly.
        Boolean enableTokenCache = ENABLE_TOKEN_CACHING_PARAMETER.findValue(parameters).orElse(Boolean.FALSE);
        String applicationRoleArn = APPLICATION_ROLE_ARN_PARAMETER.findValue(parameters).get();
        String workgroupArn = WORKGROUP_ARN_PARAMETER.findValue(parameters).get();
        String roleSessionName = JWT_ROLE_SESSION_NAME_PARAMETER.findValue(parameters).get();
        // With no proxy settings this is null, and both the HTTP client factory and the
        // identity-provider utilities receive null.
        ProxyConfiguration proxyConfiguration = ProxyHelper.getSyncProxyConfiguration(parameters).orElse(null);

        // Key depends only on the application role, workgroup and session name, so connections
        // that share all three share cached tokens.
        String cacheKeyForTokenCache = constructCacheKeyForWebIdentityToken(applicationRoleArn, workgroupArn, roleSessionName);
        // One factory serves both the well-known configuration service and the authorization-code
        // flow, so both use the same proxy settings.
        HttpClientFactory httpClientFactory = new ProxyAwareHttpClientFactory(proxyConfiguration);
        String openIdConnectWellKnownConfigurationUrl = IDP_WELL_KNOWN_CONFIGURATION_URL_PARAMETER.findValue(parameters).get();

        // The configuration service is built first because the validator and the flow both depend
        // on it.
        OpenIdConnectWellKnownConfigurationService openIdConnectWellKnownConfigurationService = createOpenIdConnectWellKnownConfigurationService(openIdConnectWellKnownConfigurationUrl, httpClientFactory);
        JwtTokenValidator jwtTokenValidator = new JwtTokenValidator(clientId, openIdConnectWellKnownConfigurationService);
        AuthorizationCodeOpenIdConnectFlow authorizationCodeFlow = createAuthorizationCodeOpenIdConnectFlow(parameters, httpClientFactory, jwtTokenValidator, openIdConnectWellKnownConfigurationService);
        JwtTrustedIdentityProviderUtils jwtTrustedIdentityProviderUtils = createJwtTrustedIdentityProviderUtils(parameters, proxyConfiguration);
        TrustedIdentityPropagationAuthenticationWorkflow trustedIdentityPropagationAuthenticationWorkflow = createTrustedIdentityPropagationAuthenticationWorkflow(parameters, applicationRoleArn, workgroupArn, roleSessionName, jwtTrustedIdentityProviderUtils);

        // Only the flow, the workflow, the cache key and the JWT cache reach the provider; the
        // other objects live inside those two.
        return new BrowserOidcTrustedIdentityPropagationCredentialsProvider(enableTokenCache,
                cacheKeyForTokenCache,
                authorizationCodeFlow,
                jwtTokenCache,
                trustedIdentityPropagationAuthenticationWorkflow);
    }

    private String constructCacheKeyForWebIdentityToken(String applicationRoleArn, String workgroupArn, String roleSessionName) {
        // For example, "roleA", "wgB" and "sess" give "roleA_wgB_sess".
        return String.format("%s_%s_%s", applicationRoleArn, workgroupArn, roleSessionName);
    }

    private OpenIdConnectWellKnownConfigurationService createOpenIdConnectWellKnownConfigurationService(String openIdConnectWellKnownConfigurationUrl, HttpClientFactory httpClientFactory) {
        return new OpenIdConnectWellKnownConfigurationService(openIdConnectWellKnownConfigurationUrl, httpClientFactory, wellKnownConfigCache);
    }

    private JwtTrustedIdentityProviderUtils createJwtTrustedIdentityProviderUtils(Map<ConnectionParameter<?>, String> parameters, ProxyConfiguration proxyConfiguration) {
        // Region and each endpoint override stay null when not set; a set endpoint is turned into
        // a URI, with the label passed to constructEndpointUri.
        Region region = REGION_PARAMETER.findValue(parameters).orElse(null);
        URI stsEndpoint = STS_ENDPOINT_PARAMETER.findValue(parameters)
                .map(endpoint -> constructEndpointUri(endpoint, "STS"))
                .orElse(null);
        URI ssoOidcEndpoint = SSO_OIDC_ENDPOINT_PARAMETER.findValue(parameters)
                .map(endpoint -> constructEndpointUri(endpoint, "SSO OIDC"))
                .orElse(null);
        URI ssoAdminEndpoint = SSO_ADMIN_ENDPOINT_PARAMETER.findValue(parameters)
                .map(endpoint -> constructEndpointUri(endpoint, "SSO Admin"))
                .orElse(null);
        // Host and Athena endpoint are passed as Optionals rather than resolved here.
        Optional<String> host = HOST.findValue(parameters);
        Optional<String> athenaEndpoint = ATHENA_ENDPOINT_PARAMETER.findValue(parameters);
        return new JwtTrustedIdentityProviderUtils(region, stsEndpoint, proxyConfiguration, host, athenaEndpoint, ssoOidcEndpoint, ssoAdminEndpoint);
    }

    private AuthorizationCodeOpenIdConnectFlow createAuthorizationCodeOpenIdConnectFlow(Map<ConnectionParameter<?>,
            String> parameters,
            HttpClientFactory httpClientFactory, JwtTokenValidator jwtTokenValidator,
            OpenIdConnectWellKnownConfigurationService openIdConnectWellKnownConfigurationService) {
        String clientId = OIDC_CLIENT_ID_PARAMETER.findValue(parameters).get();
        String clientSecret = OIDC_CLIENT_SECRET_PARAMETER.findValue(parameters).orElse(null);
        String scope = SCOPE_PARAMETER.findValue(parameters).orElse(DEFAULT_SCOPE_PARAMETER_VALUE);
        // The same port goes to the flow and to the BrowserAuthenticationServer below, so the two
        // always agree on where the browser redirect lands.
        int localServerPort = IDP_PORT_NUMBER.findValue(parameters).orElse(DEFAULT_PORT);
        Integer localServerTimeout = IDP_RESPONSE_TIMEOUT.findValue(parameters).orElse(DEFAULT_SERVER_TIMEOUT);

        // Each call creates a new callback server bound to the port under the "/athena" path.
        return new AuthorizationCodeOpenIdConnectFlow(clientId,
                clientSecret,
                scope,
                localServerPort,
                localServerTimeout,
                desktop == null ? Desktop.getDesktop() : desktop,
                new BrowserAuthenticationServer(localServerPort, "/athena"),
                openIdConnectWellKnownConfigurationService,
                jwtTokenValidator,
                httpClientFactory);
    }

    private TrustedIdentityPropagationAuthenticationWorkflow createTrustedIdentityPropagationAuthenticationWorkflow(Map<ConnectionParameter<?>,
            String> parameters,
            String applicationRoleArn,
            String workgroupArn,
            String roleSessionName,
            JwtTrustedIdentityProviderUtils jwtTrustedIdentityProviderUtils) {
        // Both ARNs are optional and are passed as null when absent.
        String customerIdcApplicationArn = CUSTOMER_IDC_APPLICATION_ARN.findValue(parameters).orElse(null);
        String accessRoleArn = ACCESS_ROLE_ARN_PARAMETER.findValue(parameters).orElse(null);
        Integer roleSessionDuration = ROLE_SESSION_DURATION_PARAMETER.findValue(parameters).orElse(DEFAULT_ROLE_SESSION_DURATION);

        return new TrustedIdentityPropagationAuthenticationWorkflow(
                applicationRoleArn,
                workgroupArn,
                customerIdcApplicationArn,
                accessRoleArn,
                roleSessionName,
                roleSessionDuration,
                jwtTrustedIdentityProviderUtils,
                this.idcTokenCache);
    }

    private void validateParameters(Map<ConnectionParameter<?>, String> parameters) {
        // Collects every missing parameter rather than stopping at the first; with two missing,
        // the message holds two sentences joined by "; ".
        String errorMessage = REQUIRED_PARAMETERS.stream()
                .filter(parameter -> parameter.findValue(parameters).isPresent() == false)
                .map(missingParameter -> String.format(
                        "The %s parameter must be specified when using the %s credentials provider",
                        missingParameter.name(), name())).collect(Collectors.joining("; "));

        // An empty string means nothing was missing.
        if (!errorMessage.isEmpty()) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    @Override
    public Collection<ConnectionParameter<?>> connectionParameters() {
        // Lists every required parameter plus the optional ones this factory reads, apart from the
        // endpoint, host and proxy settings.
        return Arrays.asList(
                REGION_PARAMETER,
                IDP_WELL_KNOWN_CONFIGURATION_URL_PARAMETER,
                OIDC_CLIENT_ID_PARAMETER,
                OIDC_CLIENT_SECRET_PARAMETER,
                SCOPE_PARAMETER,
                ENABLE_TOKEN_CACHING_PARAMETER,
                IDP_PORT_NUMBER,
                IDP_RESPONSE_TIMEOUT,
                JWT_ROLE_SESSION_NAME_PARAMETER,
                ROLE_SESSION_DURATION_PARAMETER,
                ACCESS_ROLE_ARN_PARAMETER,
                CUSTOMER_IDC_APPLICATION_ARN,
                APPLICATION_ROLE_ARN_PARAMETER,
                WORKGROUP_ARN_PARAMETER);
    }
}
