/*
 * Checks the two browser sign-in credentials provider factories end to end against a
 * MockOAuth2Server identity provider and the loopback server from AwsStandIn, both started once
 * for the whole class. Each test builds its connection parameters through Driver.parameters from
 * the shared arguments plus its own. A mocked Desktop plays the browser by fetching the
 * authorization URI, so each browse call counts one interactive sign-in. The tests count those
 * calls to show when a cached token is reused, and check failures by exception type and by the
 * parameter names in the messages.
 */
package com.amazon.athena.jdbc.authentication;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import com.amazon.athena.jdbc.authentication.http.ProxyAwareHttpClientFactory;
import com.amazon.athena.jdbc.authentication.oidc.*;
import com.amazon.athena.jdbc.cache.*;

import java.awt.Desktop;
import java.net.MalformedURLException;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import com.nimbusds.jose.proc.BadJOSEException;
import example.Driver;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.*;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.core.exception.SdkClientException;
import standin.AwsStandIn;

class BrowserCredentialsProviderFactoriesTest {
    private static final MockOAuth2Server IDENTITY_PROVIDER = new MockOAuth2Server();
    private static String wellKnownUrl;
    private static String[] arguments;

    @BeforeAll
    static void startStandIns() throws Exception {
        IDENTITY_PROVIDER.start();
        wellKnownUrl = IDENTITY_PROVIDER.wellKnownUrl("default").toString().replace("localhost", "127.0.0.1");
        // Port 0 lets the system pick a free port, and the real one is read back from the started
        // server; that single endpoint serves SSO OIDC, SSO, STS and Athena.
        String endpoint = "http://127.0.0.1:" + AwsStandIn.start(0).getAddress().getPort();
        arguments = new String[] {"SsoStartUrl=https://x", "SsoOidcRegion=us-east-1", "SsoOidcAccountId=1",
            "sso_oidc_role_name=Analyst", "SsoOidcEndpoint=" + endpoint, "SsoEndpoint=" + endpoint, "StsEndpoint=" + endpoint,
            "AthenaEndpoint=" + endpoint, "IdpWellKnownConfigurationUrl=" + wellKnownUrl, "OidcClientId=athena", "Region=us-east-1", "JwtRoleSessionName=s",
            "ApplicationRoleArn=arn:aws:iam::1:role/App", "AccessRoleArn=arn:aws:iam::1:role/Access", "WorkgroupArn=arn:aws:athena:r:1:workgroup/wg"};
    }

    // A browser's GET, following redirects, of what target makes of the URI.
    private static Desktop browser(UnaryOperator<String> target) throws Exception {
        var desktop = mock(Desktop.class);
        // The answer performs a GET of the transformed URI with a default Apache client, which
        // follows the server's 302 from /authorize to the redirect URI carrying the code and
        // state.
        doAnswer(call -> HttpClients.createDefault().execute(new HttpGet(target.apply(call.getArgument(0).toString())))).when(desktop).browse(any());
        return desktop;
    }

    private static String sessionToken(CredentialsProviderFactory factory, String... more) throws Exception {
        // The extra arguments come last, so they can add EnableTokenCaching or override a shared
        // value.
        var parameters = Driver.parameters(factory, Stream.concat(Stream.of(arguments), Stream.of(more)).toArray(String[]::new));
        // The server ends every session token with '|' and what the credentials were issued for,
        // which the tests match on.
        return ((AwsSessionCredentials) factory.create(parameters).resolveCredentials()).sessionToken();
    }

    @Test
    void ssoOidcGivesRoleCredentialsReusingTheTokenOnlyWhenCaching() throws Exception {
        var desktop = browser(uri -> uri);
        var factory = new BrowserSsoOidcCredentialsProviderFactory(new Cache<>(), desktop);
        // The suffix is the account id 1 and the role name Analyst. With caching, the second call
        // reuses the SSO token, so only one browse happens; without caching, the third call signs
        // in again, making two.
        assertTrue(sessionToken(factory, "EnableTokenCaching=true").endsWith("|1/Analyst"));
        sessionToken(factory, "EnableTokenCaching=true");
        verify(desktop).browse(any());
        sessionToken(factory);
        verify(desktop, times(2)).browse(any());
    }

    @Test
    void ssoOidcRejectsForeignStateHttpStartUrlAndMissingParameter() throws Exception {
        // Overwriting the state in the authorization URI makes the redirect come back with
        // state=s, which the factory must refuse.
        var desktop = browser(uri -> uri.replaceAll("state=[^&]*", "state=s"));
        var factory = new BrowserSsoOidcCredentialsProviderFactory(new Cache<>(), desktop);
        assertTrue(assertThrows(SdkClientException.class, () -> sessionToken(factory)).getMessage().contains("state"));
        // The http start URL and the set without a role name both fail before any browser call, so
        // the verify below still counts only the browse from the state case.
        var nonHttps = assertThrows(IllegalArgumentException.class, () -> sessionToken(factory, "SsoStartUrl=http://x"));
        assertInstanceOf(MalformedURLException.class, nonHttps.getCause());
        var noRole = Driver.parameters(factory, "SsoStartUrl=https://x", "SsoOidcRegion=r", "SsoOidcAccountId=1");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> factory.create(noRole)).getMessage().contains("SsoOidcRoleName"));
        verify(desktop).browse(any());
    }

    @Test
    void oidcTipGivesCredentialsWithTheUsersIdentityReusingTheJwt() throws Exception {
        var desktop = browser(uri -> uri);
        var factory = new BrowserOidcTrustedIdentityPropagationCredentialsProviderFactory(new CacheManager(), desktop);
        IDENTITY_PROVIDER.enqueueCallback(new DefaultOAuth2TokenCallback("default", "alice"));
        // The token is expected to end with the AccessRoleArn and an identity context issued for
        // the subject alice from the enqueued callback, e.g.
        // arn:aws:iam::1:role/Access/context-<hex>-for-alice.
        assertTrue(sessionToken(factory, "EnableTokenCaching=true").matches(".*\\|arn:aws:iam::1:role/Access/context-\\w+-for-alice"));
        // With caching, this second call reuses the JWT, so the browser is opened only once.
        sessionToken(factory, "EnableTokenCaching=true");
        verify(desktop).browse(any());
    }

    @Test
    void oidcTipNamesMissingParametersAndRejectsForeignTokens() throws Exception {
        var factory = new BrowserOidcTrustedIdentityPropagationCredentialsProviderFactory(new CacheManager(), mock(Desktop.class));
        // Only three parameters are given, and the one exception message is expected to name more
        // than one missing parameter.
        var parameters = Driver.parameters(factory, "ApplicationRoleArn=a", "IdpWellKnownConfigurationUrl=u", "JwtRoleSessionName=s");
        String message = assertThrows(IllegalArgumentException.class, () -> factory.create(parameters)).getMessage();
        assertTrue(message.contains("OidcClientId") && message.contains("WorkgroupArn"));

        var validator = new JwtTokenValidator("athena",
                new OpenIdConnectWellKnownConfigurationService(wellKnownUrl, new ProxyAwareHttpClientFactory(null), new Cache<>()));
        // This token is signed by the provider but made for the audience other, not the client id
        // athena the validator expects.
        assertThrows(BadJOSEException.class, () -> validator.validate(IDENTITY_PROVIDER.issueToken("default", "alice", "other").serialize()));
        // Signed with the same key, but by the issuer of the localhost address.
        assertThrows(BadJOSEException.class, () -> validator.validate(IDENTITY_PROVIDER.issueToken("default", "alice", "athena").serialize()));
    }
}
