// Stand-in for AWS (Identity Center OIDC and portal, STS, Athena GetWorkGroup) on one loopback port: it signs the user
// in at once and checks each call against what it issued. main also starts mock-oauth2-server on the next port.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.*;
import com.sun.net.httpserver.*;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.utils.URLEncodedUtils;

public class AwsStandIn {
    private final Map<Object, Map<String, Object>> issued = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port);
        new MockOAuth2Server().start(InetAddress.getLoopbackAddress(), port + 1);
        System.out.println("AWS on port " + port + ", identity provider on " + (port + 1));
    }

    public static HttpServer start(int port) throws IOException {
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new AwsStandIn()::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object response;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            var query = form(exchange.getRequestURI().getRawQuery());
            var request = body.startsWith("{") ? JSONObjectUtils.parse(body) : form(body);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization") + "";
            // A request counts as signed when its Authorization header only names an issued key id
            // after Credential=; the signature itself is never checked, unlike AWS, which verifies
            // the SigV4 signature and rejects a bad one.
            boolean signed = issued.keySet().stream().anyMatch(key -> authorization.contains("Credential=" + key + "/"));
            Object action = request.get("Action");
            Object context = request.get("ProvidedContexts.member.1.ContextAssertion");
            response = switch (exchange.getRequestURI().getPath() + (query.containsKey("aws_iam") ? "?iam" : "")) {
                case "/client/register" -> {
                    yield Map.of("clientId", issue(random(), request), "clientSecret", random());
                }
                case "/authorize" -> {
                    check(((List<?>) issued.get(query.get("client_id")).get("redirectUris")).contains(query.get("redirect_uri")));
                    // Signed in at once: back with a code.
                    exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + issue(random(), query) + "&state=" + query.get("state"));
                    exchange.sendResponseHeaders(302, -1);
                    yield null;
                }
                case "/token" -> {
                    var code = issued.remove(request.get("code"));
                    check(code.get("client_id").equals(request.get("clientId"))
                            && Base64.encodeBase64URLSafeString(DigestUtils.sha256(request.get("codeVerifier") + "")).equals(code.get("code_challenge")));
                    // Tokens and codes here never expire, whatever expiresIn says, while the real
                    // services refuse expired ones.
                    yield Map.of("accessToken", issue(random(), Map.of()), "expiresIn", 3600);
                }
                case "/federation/credentials" -> {
                    check(issued.containsKey(exchange.getRequestHeaders().getFirst("x-amz-sso_bearer_token") + ""));
                    String[] credentials = credentials(query.get("account_id") + "/" + query.get("role_name"));
                    yield Map.of("roleCredentials", Map.of("accessKeyId", credentials[0], "secretAccessKey", credentials[1],
                            "sessionToken", credentials[2], "expiration", Instant.now().plusSeconds(3600).toEpochMilli()));
                }
                case "/token?iam" -> {
                    check(signed && "urn:ietf:params:oauth:grant-type:jwt-bearer".equals(request.get("grantType"))
                            && (request.get("clientId") + "").startsWith("arn:aws:sso::"));
                    Object identityContext = issue("context-" + random() + "-for-" + subject(request.get("assertion")), Map.of());
                    yield Map.of("accessToken", random(), "expiresIn", 3600, "idToken",
                            new PlainJWT(new JWTClaimsSet.Builder().claim("sts:identity_context", identityContext).build()).serialize());
                }
                case "/" -> {
                    if (request.containsKey("WorkGroup")) {
                        check(signed);
                        Object name = request.get("WorkGroup");
                        yield Map.of("WorkGroup", Map.of("Name", name, "IdentityCenterApplicationArn", "arn:aws:sso::1:application/apl-" + name));
                    } else if ("AssumeRole".equals(action)) {
                        check(signed && issued.containsKey(context));
                    } else {
                        // The subject is read from the web identity token without checking its
                        // signature or issuer, unlike STS AssumeRoleWithWebIdentity, which
                        // validates the token against its identity provider.
                        context = subject(request.get("WebIdentityToken"));
                    }
                    String[] credentials = credentials(request.get("RoleArn") + "/" + context);
                    yield String.format("<%1$sResponse><%1$sResult><Credentials><AccessKeyId>%2$s</AccessKeyId><SecretAccessKey>%3$s</SecretAccessKey>"
                            + "<SessionToken>%4$s</SessionToken><Expiration>%5$s</Expiration></Credentials></%1$sResult></%1$sResponse>",
                            action, credentials[0], credentials[1], credentials[2], Instant.now().plusSeconds(3600));
                }
                default -> throw new IllegalArgumentException();
            };
        } catch (Exception e) {
            response = Map.of("message", "Refused: " + e);
            exchange.sendResponseHeaders(400, 0);
        }
        if (response != null) {
            if (exchange.getResponseCode() < 0) {
                exchange.sendResponseHeaders(200, 0);
            }
            exchange.getResponseBody().write((response instanceof Map ? JSONObjectUtils.toJSONString((Map<String, ?>) response) : response + "").getBytes(UTF_8));
        }
        exchange.close();
    }

    private String[] credentials(String issuedFor) {
        return new String[] {issue("ASIA" + random().substring(16), Map.of()) + "", random(), random() + "|" + issuedFor};
    }

    private Object issue(Object value, Map<String, Object> details) {
        issued.put(value, details);
        return value;
    }

    private static String subject(Object jwt) throws Exception {
        return JWTParser.parse(jwt + "").getJWTClaimsSet().getSubject();
    }

    private static void check(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("not issued or expected");
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, Object> form(String raw) {
        Map<String, Object> values = new HashMap<>();
        URLEncodedUtils.parse(raw, UTF_8).forEach(pair -> values.put(pair.getName(), pair.getValue()));
        return values;
    }
}
