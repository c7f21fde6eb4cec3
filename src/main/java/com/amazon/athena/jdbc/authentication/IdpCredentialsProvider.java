/*
 * Shared helpers for identity-provider credentials providers: building an Apache HTTP client with
 * fixed timeouts and lax redirects, optionally routed through a proxy, and looking up a value in a
 * list of name/value pairs. The proxy, and its credentials, are applied only when the connection
 * parameters enable proxying for the identity provider and supply the needed values.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

/**
 * Abstract class used to contain common methods used by all the Credentials providers used to obtain AWS temp credentials
 * from various Identity Providers
 */
abstract class IdpCredentialsProvider {

    /**
     * Uses a fresh BasicCredentialsProvider and a default RequestConfig builder; the
     * three-argument form lets callers supply their own.
     */
    protected static CloseableHttpClient createHttpClient(Map<ConnectionParameter<?>, String> parameters) {
        return createHttpClient(parameters, BasicCredentialsProvider::new, RequestConfig::custom);
    }

    protected static CloseableHttpClient createHttpClient(
            Map<ConnectionParameter<?>, String> parameters,
            Supplier<CredentialsProvider> credentialsProviderFactory,
            Supplier<RequestConfig.Builder> requestConfigBuilderFactory) {
        // Socket and connect timeouts are in milliseconds, so each is 60 seconds.
        RequestConfig.Builder rc = requestConfigBuilderFactory.get()
                .setSocketTimeout(60000)
                .setConnectTimeout(60000)
                .setExpectContinueEnabled(false)
                .setCookieSpec(CookieSpecs.STANDARD);

        // LaxRedirectStrategy also follows redirects after POST requests, and useSystemProperties
        // lets JVM networking properties shape the client.
        HttpClientBuilder builder = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy())
                .useSystemProperties();

        Optional<Boolean> proxyEnabledForIdP = ConnectionParameters.PROXY_ENABLED_FOR_IDP_PARAMETER.findValue(parameters);
        // An absent flag counts as disabled.
        if (proxyEnabledForIdP.isPresent() && proxyEnabledForIdP.get()) {
            Optional<String> proxyHost = ConnectionParameters.PROXY_HOST_PARAMETER.findValue(parameters);
            Optional<Integer> proxyPort = ConnectionParameters.PROXY_PORT_PARAMETER.findValue(parameters);
            // Without both host and port no proxy is set, even when proxying is enabled.
            if (proxyHost.isPresent() && proxyPort.isPresent()) {
                // Index 0 is the scheme and index 1 the bare host; both are reused for the proxy
                // HttpHost and the AuthScope.
                String[] schemeAndHost = getSchemeAndHost(proxyHost.get());
                rc.setProxy(new HttpHost(schemeAndHost[1], proxyPort.get(), schemeAndHost[0]));
                Optional<String> proxyUsername = ConnectionParameters.PROXY_USERNAME_PARAMETER.findValue(parameters);
                Optional<String> proxyPassword = ConnectionParameters.PROXY_PASSWORD_PARAMETER.findValue(parameters);
                // Credentials are registered only when both username and password are present, and
                // only for the proxy's host and port.
                if (proxyUsername.isPresent() && proxyPassword.isPresent()) {
                    CredentialsProvider credentialsProvider = credentialsProviderFactory.get();
                    credentialsProvider.setCredentials(
                            new AuthScope(schemeAndHost[1], proxyPort.get()),
                            new UsernamePasswordCredentials(proxyUsername.get(), proxyPassword.get()));
                    builder.setDefaultCredentialsProvider(credentialsProvider);
                }
            }
        }


        // Built only after the proxy may have been set on rc, so the proxy takes effect.
        builder.setDefaultRequestConfig(rc.build());

        return builder.build();
    }

    /**
     * Returns the value of the first pair whose name matches exactly, case-sensitive; name must be
     * non-null since equals is called on it.
     */
    protected Optional<String> findValueInNameValuePairs(String name, List<NameValuePair> list) {
        for (NameValuePair pair: list) {
            if (name.equals(pair.getName())) {
                return Optional.of(pair.getValue());
            }
        }
        return Optional.empty();
    }

    private static String[] getSchemeAndHost(String host) {
        // if host contain scheme, then return it splitting it
        if (host.startsWith("http://") || host.startsWith("https://")) {
            return host.split("://");
        // if scheme is missing from host, then default to https
        } else {
            // A host without a scheme such as "proxy.local" yields ["https", "proxy.local"].
            return new String[]{"https", host};
        }
    }

}
