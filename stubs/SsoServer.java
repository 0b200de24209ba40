/*
 * Serves the token, certs, userinfo and logout paths over HTTPS on the loopback address only, all
 * using the one key pair read at start, so a token from the token path verifies against the certs
 * path and the userinfo path.
 */
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain stand-in for the outside sign-in service that SsoTokenManager calls at https://sso.example.
 * It is no identity provider: the token endpoint signs an RS256 access token for whatever user
 * asks with a password grant, and the certs endpoint publishes the key that verifies it. The key
 * pair and the TLS certificate are the one entry of a PKCS12 key store made with keytool (README).
 * Userinfo names the subject of a token that its key verifies; logout keeps no sessions to end.
 * Run: java -cp "target/nojs.jar:target/lib/*" stubs/SsoServer.java <keystore> <password> [port]
 */
public class SsoServer {

    private static final String REALM = "/realms/ktab-realm/protocol/openid-connect";
    private static final String KEY_ID = "nojs-sso";

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        String alias = keyStore.aliases().nextElement();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyStore.getKey(alias, password);
        RSAPublicKey publicKey = (RSAPublicKey) keyStore.getCertificate(alias).getPublicKey();

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(REALM + "/token", exchange -> {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // No client id or secret is checked, and the password is never compared with anything;
            // a real OpenID Connect provider rejects unknown clients and wrong credentials.
            if (!"password".equals(form.get("grant_type")) || form.getOrDefault("username", "").isEmpty()
                    || form.getOrDefault("password", "").isEmpty()) {
                answer(exchange, 401, new JSONObject().put("error", "invalid_grant"));
                return;
            }
            Date expires = new Date(System.currentTimeMillis() + 300_000);
            String token = JWT.create().withKeyId(KEY_ID).withIssuer("https://sso.example/realms/ktab-realm")
                    .withSubject(form.get("username")).withClaim("azp", form.get("client_id")).withExpiresAt(expires)
                    .sign(Algorithm.RSA256(publicKey, privateKey));
            answer(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 300));
        });
        server.createContext(REALM + "/certs", exchange -> {
            Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
            JSONObject key = new JSONObject().put("kid", KEY_ID).put("kty", "RSA").put("alg", "RS256").put("use", "sig")
                    .put("n", url.encodeToString(unsigned(publicKey.getModulus().toByteArray())))
                    .put("e", url.encodeToString(unsigned(publicKey.getPublicExponent().toByteArray())));
            answer(exchange, 200, new JSONObject().put("keys", new JSONArray().put(key)));
        });
        server.createContext(REALM + "/userinfo", exchange -> {
            try {
                String token = exchange.getRequestHeaders().getFirst("Authorization").replace("Bearer", "").trim();
                // JWT.require with nothing added checks only the signature and the time claims, so
                // the issuer and azp are never compared.
                DecodedJWT jwt = JWT.require(Algorithm.RSA256(publicKey, null)).build().verify(token);
                answer(exchange, 200, new JSONObject().put("sub", jwt.getSubject()).put("preferred_username", jwt.getSubject()));
            } catch (RuntimeException e) {
                // A missing Authorization header also ends here, as a NullPointerException. Unlike
                // RFC 6750, which asks a bearer-protected resource to send a WWW-Authenticate
                // header with a 401, this answer carries only a JSON body.
                answer(exchange, 401, new JSONObject().put("error", "invalid_token"));
            }
        });
        server.createContext(REALM + "/logout", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Sign-in stand-in on https://127.0.0.1:" + server.getAddress().getPort() + REALM);
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes.length > 1 && bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws java.io.IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
