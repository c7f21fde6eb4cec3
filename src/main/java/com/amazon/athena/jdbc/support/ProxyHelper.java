/*
 * Builds the AWS SDK Apache client's optional proxy settings from the connection parameters. It
 * yields empty unless both a proxy host and a port are set; the username and password pass through
 * as null when absent.
 */
package com.amazon.athena.jdbc.support;

import static com.amazon.athena.jdbc.configuration.ConnectionParameters.*;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;

import java.net.URI;
import java.util.*;

import software.amazon.awssdk.http.apache.ProxyConfiguration;

public final class ProxyHelper {
    public static Optional<ProxyConfiguration> getSyncProxyConfiguration(Map<ConnectionParameter<?>, String> parameters) {
        var host = PROXY_HOST_PARAMETER.findValue(parameters);
        var port = PROXY_PORT_PARAMETER.findValue(parameters);
        if (host.isEmpty() || port.isEmpty()) {
            return Optional.empty();
        }
        // As in IdpCredentialsProvider, a host without a scheme is https.
        boolean hasScheme = host.get().startsWith("http://") || host.get().startsWith("https://");
        return Optional.of(ProxyConfiguration.builder().endpoint(URI.create((hasScheme ? "" : "https://") + host.get() + ":" + port.get()))
                .username(PROXY_USERNAME_PARAMETER.findValue(parameters).orElse(null))
                .password(PROXY_PASSWORD_PARAMETER.findValue(parameters).orElse(null)).build());
    }
}
