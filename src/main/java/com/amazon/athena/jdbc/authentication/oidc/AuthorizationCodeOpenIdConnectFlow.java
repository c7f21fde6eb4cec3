/*
 * Runs an OpenID Connect authorization code sign-in with PKCE in the browser, then redeems the
 * code at the provider's token endpoint. Both endpoints come from the discovery document. The
 * returned ID token is validated before its exp claim becomes the cache entry's expiry.
 */
package com.amazon.athena.jdbc.authentication.oidc;

import com.amazon.athena.jdbc.authentication.http.*;
import com.amazon.athena.jdbc.cache.JwtTokenCacheEntry;

import java.awt.Desktop;
import java.io.IOException;
import java.text.ParseException;
import java.util.stream.Stream;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.util.JSONObjectUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public record AuthorizationCodeOpenIdConnectFlow(String clientId, String clientSecret, String scope, int port, int timeout, Desktop desktop,
        BrowserAuthenticationServer server, OpenIdConnectWellKnownConfigurationService configuration, JwtTokenValidator validator,
        HttpClientFactory httpClientFactory) {

    public JwtTokenCacheEntry getToken() throws IOException, ParseException, BadJOSEException, JOSEException {
        // The redirect targets port and the fixed path /athena, so the server component must
        // listen on that same port and path, or authenticate times out.
        String redirectUri = "http://localhost:" + port + "/athena";
        var authorization = new AuthorizationCodeRequest();
        // The same AuthorizationCodeRequest must supply the verifier below, because the provider
        // checks it against the challenge sent in this URL.
        String code = authorization.signIn(configuration.get("authorization_endpoint"), clientId, redirectUri, "scope", scope, server, desktop, timeout);
        HttpPost request = new HttpPost(configuration.get("token_endpoint"));
        // The client secret goes only when it is set.
        request.setEntity(new UrlEncodedFormEntity(Stream.of(new BasicNameValuePair("grant_type", "authorization_code"),
                new BasicNameValuePair("code", code), new BasicNameValuePair("redirect_uri", redirectUri), new BasicNameValuePair("client_id", clientId),
                new BasicNameValuePair("code_verifier", authorization.verifier), new BasicNameValuePair("client_secret", clientSecret))
                .filter(field -> field.getValue() != null).toList()));
        var response = JSONObjectUtils.parse(OpenIdConnectWellKnownConfigurationService.send(httpClientFactory, request));
        String idToken = JSONObjectUtils.getString(response, "id_token");
        // A response without id_token, such as an error object, fails here rather than in
        // validation.
        if (idToken == null) {
            throw new IOException("The identity provider gave no ID token: " + response);
        }
        return new JwtTokenCacheEntry(idToken, validator.validate(idToken).getExpirationTime().toInstant());
    }
}
