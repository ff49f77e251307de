package cc.veltaza.foundation.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One-way password hashing: PBKDF2 with a random salt, stored as "iterations:salt:hash".
 */
public class PasswordUtil {

	private static final int ITERATIONS = 65536;

	public static String encryptPassword(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash(password, salt, ITERATIONS));
	}

	public static boolean doPasswordsMatch(String password, String encrypted) {
		if (password == null || encrypted == null) {
			return false;
		}
		String[] parts = encrypted.split(":");
		if (parts.length != 3) {
			return false;
		}
		byte[] expected = Base64.getDecoder().decode(parts[2]);
		return MessageDigest.isEqual(expected, hash(password, Base64.getDecoder().decode(parts[1]), Integer.parseInt(parts[0])));
	}

	static byte[] hash(String password, byte[] salt, int iterations) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
