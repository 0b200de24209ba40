/*
 * Static helpers that talk to an OpenID Connect server over HTTP: token requests a token with the
 * password grant, certificates fetches the JSON Web Key Set, logout ends a session with a refresh
 * token, and userinfo reads the user profile. validateToken ties them together by checking an
 * access token against the fetched key set, as main shows: token, then certificates, then
 * validateToken with a "Bearer " header. The endpoint constants are the only shared state, and
 * each call builds its own HttpClient and returns the raw response body.
 */
package net.dratenix.nojs.sso;

import com.auth0.jwk.InvalidPublicKeyException;
import com.auth0.jwk.Jwk;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SsoTokenManager {
  /**
   * Every endpoint sits under the same realm path. Only the last path segment differs.
   */
  private static final String TOKEN_URL =
      "https://sso.example/realms/ktab-realm/protocol/openid-connect/token";
  private static final String JWKS_URL =
      "https://sso.example/realms/ktab-realm/protocol/openid-connect/certs";
  private static final String LOGOUT_URL =
      "https://sso.example/realms/ktab-realm/protocol/openid-connect/logout";

  private static final String USERINFO_URL =
      "https://sso.example/realms/ktab-realm/protocol/openid-connect/userinfo";

  /**
   * Private, so the class is used only through its static methods.
   */
  private SsoTokenManager() {

  }

  // manual test entry point
  public static void main(String[] args) throws Exception {
    String tokenString = token("CLIENT_ID", "CLIENT_SECRET", "jane.doe",
        "PASSWORD");
    JSONObject token = new JSONObject(tokenString);
    String certsString = certificates();
    JSONObject certs = new JSONObject(certsString);

    System.out.print(certsString);
    // validateToken removes the "Bearer" word itself, so the header form is rebuilt here from the
    // parsed access_token field.
    String access = "Bearer " + token.getString("access_token");
    validateToken(access, certs);
  }

  /**
   * Resource-owner password grant with scope openid. The JSON body comes back unparsed, so callers
   * read access_token or refresh_token themselves.
   */
  public static String token(String clientId, String clientSecret, String username, String password)
      throws IOException, InterruptedException {
    // HashMap iteration order decides the field order in the body. Form-encoded servers read the
    // fields by name, not by position.
    Map<String, String> formData = new HashMap<>();
    formData.put("client_id", clientId);
    formData.put("client_secret", clientSecret);
    formData.put("scope", "openid");
    formData.put("username", username);
    formData.put("grant_type", "password");
    formData.put("password", password);

    HttpRequest request = HttpRequest.newBuilder().header("Content-Type",
        "application/x-www-form-urlencoded").uri(URI.create(TOKEN_URL))
        .POST(HttpRequest.BodyPublishers.ofString(getFormDataAsString(formData))).build();

    // send blocks until the whole body is read. An error status is not thrown; its body is
    // returned like any other.
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  /**
   * Returns the key-set JSON text, whose "keys" array is what validateToken searches.
   */
  public static String certificates() throws Exception {
    HttpRequest request =
        HttpRequest.newBuilder().uri(URI.create(JWKS_URL)).GET().build();

    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }


  /**
   * URL-encodes each key and value as UTF-8 and joins the pairs with '&'. For example, {username:
   * "a b"} becomes "username=a+b", because URLEncoder turns a space into '+'. An empty map gives
   * "".
   */
  private static String getFormDataAsString(Map<String, String> formData) {
    StringBuilder formBodyBuilder = new StringBuilder();
    for (Map.Entry<String, String> singleEntry : formData.entrySet()) {
      // Adds the separator only before the second and later pairs.
      if (formBodyBuilder.length() > 0) {
        formBodyBuilder.append("&");
      }
      formBodyBuilder.append(URLEncoder.encode(singleEntry.getKey(), StandardCharsets.UTF_8));
      formBodyBuilder.append("=");
      formBodyBuilder.append(URLEncoder.encode(singleEntry.getValue(), StandardCharsets.UTF_8));
    }
    return formBodyBuilder.toString();
  }

  /**
   * Sends the client credentials with the refresh token so the server ends that session. The raw
   * body is returned.
   */
  public static String logout(String clientId, String clientSecret, String refreshToken)
      throws Exception {
    Map<String, String> formData = new HashMap<>();
    formData.put("client_id", clientId);
    formData.put("client_secret", clientSecret);
    formData.put("refresh_token", refreshToken);

    HttpRequest request = HttpRequest.newBuilder().header("Content-Type",
        "application/x-www-form-urlencoded").uri(URI.create(LOGOUT_URL))
        .POST(HttpRequest.BodyPublishers.ofString(getFormDataAsString(formData))).build();

    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  /**
   * token is used as the whole Authorization header value, so it must already carry its "Bearer "
   * prefix.
   */
  public static String userinfo(String token) throws Exception {
    HttpRequest request = HttpRequest.newBuilder().uri(URI.create(USERINFO_URL))
        .header("Authorization", token).GET().build();

    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  // verifies the token signature against the JWKS key of the token's key id (else the first key)
  // and checks expiry
  public static void validateToken(String authHeader, JSONObject certs)
      throws IllegalArgumentException, InvalidPublicKeyException {
    // Removes every "Bearer" occurrence, then trims. JWT.decode only parses the token and checks
    // no signature; a malformed token throws here.
    DecodedJWT jwt = JWT.decode(authHeader.replace("Bearer", "").trim());
    System.out.print("->" + certs.toString());
    JSONArray keys = certs.getJSONArray("keys");
    // Starts with the first key. The loop keeps the last key whose kid equals the token's key id,
    // and optString gives "" for a key without a kid.
    JSONObject jsonObject = keys.getJSONObject(0);
    for (int i = 0; i < keys.length(); i++) {
      if (keys.getJSONObject(i).optString("kid").equals(jwt.getKeyId())) {
        jsonObject = keys.getJSONObject(i);
      }
    }
    // getPublicKey throws InvalidPublicKeyException when the JWK values cannot form a key. The key
    // must be RSA to pass the cast below.
    Jwk jwk = Jwk.fromValues(jsonObject.toMap());

    // A null private key is enough here, because this algorithm only verifies. verify throws when
    // the signature does not match the key.
    Algorithm algorithm = Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
    algorithm.verify(jwt);

    // Runs only after the signature has passed. A token whose exp lies before the current time
    // ends in IllegalStateException.
    Date expiryDate = jwt.getExpiresAt();
    if (expiryDate.before(new Date())) {
      throw new IllegalStateException("token is expired");
    }
  }
}
