/*
 * Checks SsoTokenManager.validateToken against a JSON Web Key Set built in the test from freshly
 * generated RSA keys. A fresh token signed with the published key passes and an expired one throws
 * IllegalStateException. A token signed by an unlisted key throws SignatureVerificationException.
 * With two keys listed, a token carrying kid sig still passes even though a different key is
 * listed first.
 */
package net.dratenix.nojs.sso;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SsoTokenManagerTest {

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Prefixes Bearer as in an Authorization header; expiresIn is milliseconds from now, so a
     * negative value gives a token that has already expired.
     */
    private static String token(KeyPair keys, long expiresIn) {
        return "Bearer " + JWT.create().withSubject("jane.doe").withExpiresAt(new Date(System.currentTimeMillis() + expiresIn))
                .sign(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate()));
    }

    @Test
    void onlyAnUnexpiredTokenSignedByThePublishedKeyPasses() throws Exception {
        KeyPair published = keyPair();
        RSAPublicKey key = (RSAPublicKey) published.getPublic();
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // The JWK n and e are the modulus and exponent bytes in unpadded base64url.
        JSONObject certs = new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kty", "RSA").put("alg", "RS256")
                .put("n", url.encodeToString(key.getModulus().toByteArray())).put("e", url.encodeToString(key.getPublicExponent().toByteArray()))));

        SsoTokenManager.validateToken(token(published, 60_000), certs);
        assertThrows(IllegalStateException.class, () -> SsoTokenManager.validateToken(token(published, -60_000), certs));
        assertThrows(SignatureVerificationException.class, () -> SsoTokenManager.validateToken(token(keyPair(), 60_000), certs));

        RSAPublicKey other = (RSAPublicKey) keyPair().getPublic();
        // The second entry is the very object held in certs, so put adds kid sig to both sets; the
        // first entry is an enc-use key with another modulus.
        JSONObject twoKeys = new JSONObject().put("keys", new JSONArray()
                .put(new JSONObject().put("kid", "enc").put("kty", "RSA").put("use", "enc")
                        .put("n", url.encodeToString(other.getModulus().toByteArray())).put("e", url.encodeToString(other.getPublicExponent().toByteArray())))
                .put(certs.getJSONArray("keys").getJSONObject(0).put("kid", "sig")));
        SsoTokenManager.validateToken("Bearer " + JWT.create().withKeyId("sig").withExpiresAt(new Date(System.currentTimeMillis() + 60_000))
                .sign(Algorithm.RSA256(key, (RSAPrivateKey) published.getPrivate())), twoKeys);
    }
}
