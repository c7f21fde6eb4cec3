/*
 * Builds Apache HTTP clients that honour the JVM's system properties and, when a proxy
 * configuration is given, route through that proxy.
 */
package com.amazon.athena.jdbc.authentication.http;

import org.apache.http.HttpHost;
import org.apache.http.auth.*;
import org.apache.http.impl.client.*;
import software.amazon.awssdk.http.apache.ProxyConfiguration;

public record ProxyAwareHttpClientFactory(ProxyConfiguration proxyConfiguration) implements HttpClientFactory {
    @Override
    public CloseableHttpClient createHttpClient() {
        var builder = HttpClients.custom().useSystemProperties();
        // A null configuration leaves only the system-property settings in effect.
        if (proxyConfiguration != null) {
            builder.setProxy(new HttpHost(proxyConfiguration.host(), proxyConfiguration.port(), proxyConfiguration.scheme()));
            // The credentials are registered only for the proxy's host and port, so they answer
            // challenges from that address alone.
            if (proxyConfiguration.username() != null) {
                var credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxyConfiguration.host(), proxyConfiguration.port()),
                        new UsernamePasswordCredentials(proxyConfiguration.username(), proxyConfiguration.password()));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
        return builder.build();
    }
}
