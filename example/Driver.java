/*
 * Command-line harness: picks the credentials provider factory whose name equals the first
 * argument, builds its parameter map from the remaining Name=value arguments, resolves credentials
 * once and prints their key id, expiry and session token. Both factories share one CacheManager
 * for the whole run.
 */
package example;

import com.amazon.athena.jdbc.authentication.*;
import com.amazon.athena.jdbc.cache.CacheManager;
import com.amazon.athena.jdbc.configuration.*;

import java.lang.reflect.Field;
import java.util.*;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

// Plays the driver: FactoryName Name=value ...
public class Driver {
    public static void main(String[] args) throws Exception {
        var cacheManager = new CacheManager();
        for (var factory : List.of(new BrowserSsoOidcCredentialsProviderFactory(cacheManager),
                new BrowserOidcTrustedIdentityPropagationCredentialsProviderFactory(cacheManager))) {
            if (factory.name().equals(args[0])) {
                // The cast and expirationTime().get() require the resolved credentials to be
                // session credentials that carry an expiry.
                var credentials = (AwsSessionCredentials) factory.create(parameters(factory, Arrays.copyOfRange(args, 1, args.length))).resolveCredentials();
                System.out.println(credentials.accessKeyId() + " until " + credentials.expirationTime().get() + ", session token " + credentials.sessionToken());
            }
        }
    }

    // Reads each Name=value by a parameter's name or alias.
    public static Map<ConnectionParameter<?>, String> parameters(CredentialsProviderFactory factory, String... arguments) throws Exception {
        List<ConnectionParameter<?>> known = new ArrayList<>(factory.connectionParameters());
        for (Field field : ConnectionParameters.class.getFields()) {
            known.add((ConnectionParameter<?>) field.get(null));
        }
        Map<ConnectionParameter<?>, String> parameters = new HashMap<>();
        for (String argument : arguments) {
            // The split limit of 2 keeps any later '=' in the value, so Scope=a=b gives name Scope
            // and value a=b.
            String[] nameAndValue = argument.split("=", 2);
            // Every known parameter matching by name or alias gets the value, and a repeated name
            // overwrites the earlier value in the map.
            known.stream().filter(p -> nameAndValue[0].equals(p.name()) || nameAndValue[0].equals(p.alias())).forEach(p -> parameters.put(p, nameAndValue[1]));
        }
        return parameters;
    }
}
