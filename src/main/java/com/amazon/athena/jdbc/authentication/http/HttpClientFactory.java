/*
 * Source of Apache HTTP clients; the shown caller closes each one after use.
 */
package com.amazon.athena.jdbc.authentication.http;

import org.apache.http.impl.client.CloseableHttpClient;

public interface HttpClientFactory {
    CloseableHttpClient createHttpClient();
}
