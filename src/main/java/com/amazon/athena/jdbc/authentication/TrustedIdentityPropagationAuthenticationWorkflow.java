/*
 * Exchanges an identity provider JWT for AWS session credentials in three calls. An unsigned STS
 * AssumeRoleWithWebIdentity yields application role credentials. Those credentials sign an SSO
 * OIDC CreateTokenWithIAM call, whose ID token carries an identity context that is cached per JWT.
 * A final STS AssumeRole passes that context along to obtain the access credentials.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.authentication.utils.JwtTrustedIdentityProviderUtils;
import com.amazon.athena.jdbc.cache.*;

import java.text.ParseException;
import java.time.Instant;

import com.nimbusds.jwt.JWTParser;
import software.amazon.awssdk.auth.credentials.*;
import software.amazon.awssdk.services.sts.model.*;

public record TrustedIdentityPropagationAuthenticationWorkflow(String applicationRoleArn, String workgroupArn,
        String customerIdcApplicationArn, String accessRoleArn, String roleSessionName, int roleSessionDuration,
        JwtTrustedIdentityProviderUtils utils, Cache<TokenCacheEntry> idcTokenCache) {

    public AwsSessionCredentials getCredentials(String jwt) throws ParseException {
        // The application role's credentials sign the calls below.
        var application = utils.createStsClient(AnonymousCredentialsProvider.create())
                .assumeRoleWithWebIdentity(request -> request.roleArn(applicationRoleArn).roleSessionName(roleSessionName)
                        .webIdentityToken(jwt).durationSeconds(roleSessionDuration)).credentials();
        var applicationCredentials = StaticCredentialsProvider.create(sessionCredentials(application));
        // The context cache is keyed by the JWT string itself, so the same token reuses its
        // context until the entry expires, while the web identity call above still runs on every
        // call.
        var identityContext = idcTokenCache.get(jwt).filter(entry -> !entry.isExpired()).orElse(null);
        if (identityContext == null) {
            // Without a configured application ARN it is read from the workgroup; the greedy
            // pattern strips everything through the last workgroup/, so an ARN ending in
            // workgroup/primary gives primary, and a bare name passes unchanged.
            String applicationArn = customerIdcApplicationArn != null ? customerIdcApplicationArn
                    : utils.createAthenaClient(applicationCredentials).getWorkGroup(request -> request.workGroup(workgroupArn.replaceAll(".*workgroup/", "")))
                            .workGroup().identityCenterApplicationArn();
            var token = utils.createSsoOidcClient(applicationCredentials).createTokenWithIAM(
                    request -> request.clientId(applicationArn).grantType("urn:ietf:params:oauth:grant-type:jwt-bearer").assertion(jwt));
            // The entry stores the sts:identity_context claim as its token and expires expiresIn
            // seconds from now, so 3600 gives one hour.
            identityContext = new TokenCacheEntry(JWTParser.parse(token.idToken()).getJWTClaimsSet()
                    .getStringClaim("sts:identity_context"), Instant.now().plusSeconds(token.expiresIn()));
            idcTokenCache.put(jwt, identityContext);
        }
        String context = identityContext.getToken();
        // With no access role ARN the application role is assumed again, this time carrying the
        // Identity Center context.
        var access = utils.createStsClient(applicationCredentials).assumeRole(request -> request
                .roleArn(accessRoleArn != null ? accessRoleArn : applicationRoleArn).roleSessionName(roleSessionName)
                .durationSeconds(roleSessionDuration).providedContexts(ProvidedContext.builder()
                        .providerArn("arn:aws:iam::aws:contextProvider/IdentityCenter").contextAssertion(context).build()))
                .credentials();
        return sessionCredentials(access);
    }

    /**
     * Copies the expiration too, which the providers read when deciding whether to refresh.
     */
    private static AwsSessionCredentials sessionCredentials(Credentials credentials) {
        return AwsSessionCredentials.builder().accessKeyId(credentials.accessKeyId()).secretAccessKey(credentials.secretAccessKey())
                .sessionToken(credentials.sessionToken()).expirationTime(credentials.expiration()).build();
    }
}
