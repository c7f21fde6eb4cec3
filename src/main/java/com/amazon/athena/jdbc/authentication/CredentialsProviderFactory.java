/*
 * Named maker of credentials providers: create builds one from a parameter map, and
 * connectionParameters lists the parameters it reads.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;

import java.util.*;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public interface CredentialsProviderFactory {
    String name();

    AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters);

    Collection<ConnectionParameter<?>> connectionParameters();
}
