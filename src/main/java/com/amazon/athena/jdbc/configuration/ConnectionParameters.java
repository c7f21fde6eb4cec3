/*
 * Shared catalogue of connection parameters, each a public static constant of the interface, plus
 * a check that required ones have values. None of them sets an alias, so they match by name only.
 * Parameters typed as Boolean, Integer or Region convert their strings on lookup.
 */
package com.amazon.athena.jdbc.configuration;

import java.util.*;

import software.amazon.awssdk.regions.Region;

public interface ConnectionParameters {
    /**
     * Boolean.valueOf yields true only for "true" in any letter case; "yes", "1" or an empty value
     * give false.
     */
    ConnectionParameter<Boolean> PROXY_ENABLED_FOR_IDP_PARAMETER = ConnectionParameter.<Boolean>builder().name("ProxyEnabledForIdp").converter(Boolean::valueOf).build();
    ConnectionParameter<String> PROXY_HOST_PARAMETER = ConnectionParameter.<String>builder().name("ProxyHost").build();
    /**
     * Integer.valueOf reads "8080" as 8080 but throws NumberFormatException on "80a" or an empty
     * value when the parameter is looked up.
     */
    ConnectionParameter<Integer> PROXY_PORT_PARAMETER = ConnectionParameter.<Integer>builder().name("ProxyPort").converter(Integer::valueOf).build();
    ConnectionParameter<String> PROXY_USERNAME_PARAMETER = ConnectionParameter.<String>builder().name("ProxyUsername").build();
    ConnectionParameter<String> PROXY_PASSWORD_PARAMETER = ConnectionParameter.<String>builder().name("ProxyPassword").build();
    /**
     * Region.of wraps the given id, such as "us-east-1", as a Region.
     */
    ConnectionParameter<Region> REGION_PARAMETER = ConnectionParameter.<Region>builder().name("Region").converter(Region::of).build();
    ConnectionParameter<Integer> LISTEN_PORT = ConnectionParameter.<Integer>builder().name("ListenPort").converter(Integer::valueOf).build();
    ConnectionParameter<Integer> IDP_PORT_NUMBER = ConnectionParameter.<Integer>builder().name("IdpPortNumber").converter(Integer::valueOf).build();
    ConnectionParameter<Integer> IDP_RESPONSE_TIMEOUT = ConnectionParameter.<Integer>builder().name("IdpResponseTimeout").converter(Integer::valueOf).build();
    /**
     * Parsed like ProxyEnabledForIdp, so anything but "true", ignoring case, gives false.
     */
    ConnectionParameter<Boolean> ENABLE_TOKEN_CACHING_PARAMETER = ConnectionParameter.<Boolean>builder().name("EnableTokenCaching").converter(Boolean::valueOf).build();
    ConnectionParameter<String> SSO_OIDC_ENDPOINT_PARAMETER = ConnectionParameter.<String>builder().name("SsoOidcEndpoint").build();
    ConnectionParameter<String> SSO_ENDPOINT_PARAMETER = ConnectionParameter.<String>builder().name("SsoEndpoint").build();
    ConnectionParameter<String> SSO_ADMIN_ENDPOINT_PARAMETER = ConnectionParameter.<String>builder().name("SsoAdminEndpoint").build();
    ConnectionParameter<String> STS_ENDPOINT_PARAMETER = ConnectionParameter.<String>builder().name("StsEndpoint").build();
    ConnectionParameter<String> HOST = ConnectionParameter.<String>builder().name("Host").build();
    ConnectionParameter<String> ATHENA_ENDPOINT_PARAMETER = ConnectionParameter.<String>builder().name("AthenaEndpoint").build();
    ConnectionParameter<String> IDP_WELL_KNOWN_CONFIGURATION_URL_PARAMETER = ConnectionParameter.<String>builder().name("IdpWellKnownConfigurationUrl").build();
    ConnectionParameter<String> OIDC_CLIENT_ID_PARAMETER = ConnectionParameter.<String>builder().name("OidcClientId").build();
    ConnectionParameter<String> OIDC_CLIENT_SECRET_PARAMETER = ConnectionParameter.<String>builder().name("OidcClientSecret").build();
    ConnectionParameter<String> SCOPE_PARAMETER = ConnectionParameter.<String>builder().name("Scope").build();
    ConnectionParameter<String> APPLICATION_ROLE_ARN_PARAMETER = ConnectionParameter.<String>builder().name("ApplicationRoleArn").build();
    ConnectionParameter<String> ACCESS_ROLE_ARN_PARAMETER = ConnectionParameter.<String>builder().name("AccessRoleArn").build();
    ConnectionParameter<String> CUSTOMER_IDC_APPLICATION_ARN = ConnectionParameter.<String>builder().name("CustomerIdcApplicationArn").build();
    ConnectionParameter<String> WORKGROUP_ARN_PARAMETER = ConnectionParameter.<String>builder().name("WorkgroupArn").build();
    ConnectionParameter<String> JWT_ROLE_SESSION_NAME_PARAMETER = ConnectionParameter.<String>builder().name("JwtRoleSessionName").build();
    ConnectionParameter<Integer> ROLE_SESSION_DURATION_PARAMETER = ConnectionParameter.<Integer>builder().name("RoleSessionDuration").converter(Integer::valueOf).build();

    /**
     * Reports every missing parameter in one exception, in the collection's iteration order;
     * required Region and ListenPort with only Region set gives "Missing required connection
     * parameters: ListenPort".
     */
    static void checkIfPresentAndThrow(Collection<? extends ConnectionParameter<?>> required, Map<ConnectionParameter<?>, String> parameters) {
        // Any present value counts, even an empty string for a String parameter, but findValue's
        // conversion runs here, so an unparseable integer throws NumberFormatException instead of
        // being listed.
        String missing = String.join(", ", required.stream().filter(parameter -> parameter.findValue(parameters).isEmpty())
                .map(ConnectionParameter::name).toList());
        // An empty required collection joins to an empty string and throws nothing.
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Missing required connection parameters: " + missing);
        }
    }
}
