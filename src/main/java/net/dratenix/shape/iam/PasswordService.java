/*
 * Hashes passwords with salted PBKDF2 over HMAC-SHA256 and checks a password against a stored
 * hash. Hashing draws a fresh 16-byte salt, derives a 256-bit key with 65536 iterations and joins
 * the count, the salt and the key with colons. Checking splits that string, takes the iteration
 * count from the string rather than from the constant, and derives again with the stored salt.
 * Both paths use the same private derive step, and the one shared instance owns the random source.
 */
package net.dratenix.shape.iam;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;

/**
 * Salted PBKDF2 password hashes, stored as one string: iterations:salt:hash (Base64).
 */
public class PasswordService {

	public static final PasswordService INSTANCE = new PasswordService();

	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int ITERATIONS = 65536;
	private static final int KEY_LENGTH = 256;
	private static final int SALT_LENGTH = 16;

	private static Logger log = Logger.getLogger("PasswordService");
	private final SecureRandom random = new SecureRandom();

	private PasswordService() {}

	public String passwordBasedKeyDerivationFunction(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] salt = new byte[SALT_LENGTH];
		random.nextBytes(salt);
		byte[] hash = derive(password, salt, ITERATIONS);
		return ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
	}

	/**
	 * A stored value with fewer than three parts, bad Base64 or a non-numeric count is logged and
	 * gives false instead of an exception.
	 */
	public boolean check(String password, String stored) {
		try {
			String[] parts = stored.split(":");
			byte[] salt = Base64.getDecoder().decode(parts[1]);
			byte[] expected = Base64.getDecoder().decode(parts[2]);
			return MessageDigest.isEqual(expected, derive(password, salt, Integer.parseInt(parts[0])));
		} catch (Exception e) {
			log.debug("password check failed: " + e);
			return false;
		}
	}

	private static byte[] derive(String password, byte[] salt, int iterations) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_LENGTH);
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
	}
}
