/*
 * Reads values from an OpenID Connect discovery document, fetched from url and cached under that
 * url, and downloads the signing key set it points to.
 */
package com.amazon.athena.jdbc.authentication.oidc;

import com.amazon.athena.jdbc.authentication.http.HttpClientFactory;
import com.amazon.athena.jdbc.cache.*;

import java.io.IOException;
import java.text.ParseException;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.JSONObjectUtils;
import org.apache.http.client.methods.*;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public record OpenIdConnectWellKnownConfigurationService(String url, HttpClientFactory httpClientFactory,
        Cache<WellKnownConfigurationCacheEntry> cache) {

    public String get(String name) throws IOException, ParseException {
        // With a NoOpCache, every get repeats the HTTP GET.
        var configuration = cache.get(url).orElse(null);
        if (configuration == null) {
            configuration = new WellKnownConfigurationCacheEntry(JSONObjectUtils.parse(send(httpClientFactory, new HttpGet(url))));
            cache.put(url, configuration);
        }
        // A missing name gives null, and a value that is not a JSON string fails the cast.
        return (String) configuration.configuration().get(name);
    }

    public JWKSet getJwkSet() throws IOException, ParseException {
        // The key set itself is not cached and is downloaded on every call.
        return JWKSet.parse(send(httpClientFactory, new HttpGet(get("jwks_uri"))));
    }

    static String send(HttpClientFactory httpClientFactory, HttpUriRequest request) throws IOException {
        // Each request gets a new client, which closes once the body has been read into a string.
        try (CloseableHttpClient client = httpClientFactory.createHttpClient()) {
            return EntityUtils.toString(client.execute(request).getEntity());
        }
    }
}
