/*
 * Runs a browser authorization code sign-in with PKCE against the SSO OIDC service and returns the
 * access token with its expiry. Each call registers a new public client. That client's id and
 * secret serve both the authorization URL and the token exchange.
 */
package com.amazon.athena.jdbc.authentication.oidc;

import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;
import com.amazon.athena.jdbc.cache.SsoTokenCacheEntry;

import java.awt.Desktop;
import java.io.IOException;
import java.time.Instant;
import java.util.List;

import software.amazon.awssdk.services.ssooidc.SsoOidcClient;

public record SsoOidcAuthCodeFlow(SsoOidcClient ssoOidcClient, String ssoStartUrl, String ssoOidcRegion,
        List<String> scopes, int listenPort, int timeout, String clientName, Desktop desktop) {

    public SsoTokenCacheEntry getToken() throws IOException {
        String redirectUri = "http://127.0.0.1:" + listenPort + "/oauth/callback";
        var client = ssoOidcClient.registerClient(request -> request.clientName(clientName)
                .clientType("public").grantTypes("authorization_code").redirectUris(redirectUri)
                .issuerUrl(ssoStartUrl).scopes(scopes));
        String endpoint = ssoOidcClient.serviceClientConfiguration().endpointOverride().map(String::valueOf)
                .orElse("https://oidc." + ssoOidcRegion + ".amazonaws.com");
        var authorization = new AuthorizationCodeRequest();
        // Scopes go as one space-separated value, so a and b become "a b", sent URL-encoded as
        // a+b.
        String code = authorization.signIn(endpoint + "/authorize", client.clientId(), redirectUri, "scopes",
                String.join(" ", scopes), new BrowserAuthenticationServer(listenPort, "/oauth/callback"), desktop, timeout);
        var token = ssoOidcClient.createToken(request -> request.clientId(client.clientId())
                .clientSecret(client.clientSecret()).grantType("authorization_code").code(code)
                .redirectUri(redirectUri).codeVerifier(authorization.verifier));
        return new SsoTokenCacheEntry(token.accessToken(), Instant.now().plusSeconds(token.expiresIn()));
    }
}
