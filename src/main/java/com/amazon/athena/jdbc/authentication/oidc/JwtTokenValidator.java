/*
 * Verifies an ID token's RS256 signature against the provider's published keys and checks its
 * claims, returning them only if every check passes.
 */
package com.amazon.athena.jdbc.authentication.oidc;

import java.io.IOException;
import java.text.ParseException;
import java.util.Set;

import com.nimbusds.jose.*;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.proc.*;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.*;

public record JwtTokenValidator(String clientId, OpenIdConnectWellKnownConfigurationService configuration) {
    public JWTClaimsSet validate(String token) throws IOException, ParseException, BadJOSEException, JOSEException {
        DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
        processor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.RS256, new ImmutableJWKSet<>(configuration.getJwkSet())));
        // The token must name clientId as audience, carry exactly the discovery document's issuer
        // and have an exp claim; an expired token is rejected.
        processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(clientId,
                new JWTClaimsSet.Builder().issuer(configuration.get("issuer")).build(), Set.of("exp")));
        return processor.process(token, null);
    }
}
