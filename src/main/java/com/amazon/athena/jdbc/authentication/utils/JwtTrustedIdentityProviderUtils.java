/*
 * Builds AWS SDK clients for STS, SSO OIDC, SSO and Athena. They share one region, one proxy setup
 * and per-service endpoint overrides. Each client gets the credentials provider the caller passes,
 * or anonymous credentials.
 */
package com.amazon.athena.jdbc.authentication.utils;

import com.amazon.athena.jdbc.support.EndpointHelper;

import java.net.URI;
import java.util.Optional;

import software.amazon.awssdk.auth.credentials.*;
import software.amazon.awssdk.awscore.client.builder.*;
import software.amazon.awssdk.http.apache.*;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.athena.AthenaClient;
import software.amazon.awssdk.services.sso.SsoClient;
import software.amazon.awssdk.services.ssooidc.SsoOidcClient;
import software.amazon.awssdk.services.sts.StsClient;

// No SSO Admin call exists: ssoAdminEndpoint goes unused.
public record JwtTrustedIdentityProviderUtils(Region region, URI stsEndpoint, ProxyConfiguration proxyConfiguration, Optional<String> host,
        Optional<String> athenaEndpoint, URI ssoOidcEndpoint, URI ssoEndpoint, URI ssoAdminEndpoint) {

    /**
     * Leaves ssoEndpoint null, so SSO clients from such an instance use the SDK's default
     * endpoint.
     */
    public JwtTrustedIdentityProviderUtils(Region region, URI stsEndpoint, ProxyConfiguration proxyConfiguration, Optional<String> host,
            Optional<String> athenaEndpoint, URI ssoOidcEndpoint, URI ssoAdminEndpoint) {
        this(region, stsEndpoint, proxyConfiguration, host, athenaEndpoint, ssoOidcEndpoint, null, ssoAdminEndpoint);
    }

    /**
     * Anonymous credentials leave the requests unsigned.
     */
    public SsoOidcClient createSsoOidcClient() {
        return createSsoOidcClient(AnonymousCredentialsProvider.create());
    }

    public SsoOidcClient createSsoOidcClient(AwsCredentialsProvider credentialsProvider) {
        return configure(SsoOidcClient.builder(), ssoOidcEndpoint, credentialsProvider).build();
    }

    /**
     * Also unsigned; the SSO call made with it in the shown code carries its own access token.
     */
    public SsoClient createSsoClient() {
        return configure(SsoClient.builder(), ssoEndpoint, AnonymousCredentialsProvider.create()).build();
    }

    public StsClient createStsClient(AwsCredentialsProvider credentialsProvider) {
        return configure(StsClient.builder(), stsEndpoint, credentialsProvider).build();
    }

    public AthenaClient createAthenaClient(AwsCredentialsProvider credentialsProvider) {
        URI endpoint = athenaEndpoint.or(() -> host).map(value -> EndpointHelper.constructEndpointUri(value, "Athena")).orElse(null);
        return configure(AthenaClient.builder(), endpoint, credentialsProvider).build();
    }

    /**
     * The intersection bound lets one method set credentials, region, endpoint and HTTP client on
     * all four builder types. Each null setting is skipped, leaving the SDK's own resolution in
     * place, and the Apache HTTP client is chosen only when a proxy is configured.
     */
    private <B extends AwsClientBuilder<B, ?> & AwsSyncClientBuilder<B, ?>> B configure(B builder, URI endpoint,
            AwsCredentialsProvider credentialsProvider) {
        builder.credentialsProvider(credentialsProvider);
        if (region != null) {
            builder.region(region);
        }
        if (endpoint != null) {
            builder.endpointOverride(endpoint);
        }
        if (proxyConfiguration != null) {
            builder.httpClientBuilder(ApacheHttpClient.builder().proxyConfiguration(proxyConfiguration));
        }
        return builder;
    }
}
