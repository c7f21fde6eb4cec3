/*
 * Builds the authorization URL for one browser sign-in, waits for the redirect and returns the
 * authorization code once the echoed state matches. A fresh verifier and state are drawn per
 * instance, so each sign-in needs its own instance.
 */
package com.amazon.athena.jdbc.authentication.oidc;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.amazon.athena.jdbc.authentication.http.BrowserAuthenticationServer;

import java.awt.Desktop;
import java.io.IOException;
import java.net.*;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

// One browser sign-in of either flow, with its PKCE verifier and its state.
final class AuthorizationCodeRequest {
    private static final SecureRandom RANDOM = new SecureRandom();

    final String verifier = randomString();
    private final String state = randomString();

    String signIn(String endpoint, String clientId, String redirectUri, String scopeParameter, String scope,
            BrowserAuthenticationServer server, Desktop desktop, int timeout) throws IOException {
        // The state and the challenge are URL-safe Base64 and need no encoding; the endpoint must
        // carry no query of its own, since ? is appended.
        var uri = URI.create(endpoint + "?response_type=code&client_id=" + URLEncoder.encode(clientId, UTF_8)
                + "&redirect_uri=" + URLEncoder.encode(redirectUri, UTF_8) + "&" + scopeParameter + "=" + URLEncoder.encode(scope, UTF_8)
                + "&state=" + state + "&code_challenge=" + Base64.encodeBase64URLSafeString(DigestUtils.sha256(verifier))
                + "&code_challenge_method=S256");
        var answer = server.authenticate(desktop == null ? Desktop.getDesktop() : desktop, uri, timeout);
        // A missing state also fails, because equals(null) is false.
        if (!state.equals(answer.get("state"))) {
            throw new IOException("The sign-in answered with an unknown state");
        }
        return answer.get("code");
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters once padding is dropped.
     */
    private static String randomString() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeBase64URLSafeString(bytes);
    }
}
