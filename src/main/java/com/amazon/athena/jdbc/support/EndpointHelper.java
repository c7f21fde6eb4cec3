/*
 * Checks an SSO start URL and turns endpoint strings into URIs.
 */
package com.amazon.athena.jdbc.support;

import java.io.IOException;
import java.net.*;

public final class EndpointHelper {
    public static void validateSsoURL(String ssoUrl) throws IOException {
        URL url = new URL(ssoUrl);
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty()) {
            throw new MalformedURLException("The SSO start URL must be an absolute https URL: " + ssoUrl);
        }
    }

    public static URI constructEndpointUri(String endpoint, String serviceName) {
        try {
            URI uri = new URI(endpoint.contains("://") ? endpoint : "https://" + endpoint);
            if (uri.getHost() == null) {
                throw new URISyntaxException(endpoint, "no host");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid " + serviceName + " endpoint: " + endpoint, e);
        }
    }
}
