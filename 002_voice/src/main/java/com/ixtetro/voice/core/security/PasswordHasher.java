/*
 * Hashes group passwords with PBKDF2 and checks them later. hash draws a fresh salt on every call,
 * so the same password gives a different string each time. verify derives again using the salt and
 * the iteration count parsed from the stored string, not the current constants.
 */
package com.ixtetro.voice.core.security;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Group password hashes. The empty password hashes to "" (an unlocked group); any other gives a
 * self-describing string {@code pbkdf2$<iterations>$<salt>$<hash>} (PBKDF2-HMAC-SHA256, Base64).
 */
public final class PasswordHasher {
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 100_000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    public static String hash(String password) {
        if (password.isEmpty()) {
            return "";
        }
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        return "pbkdf2$" + ITERATIONS + "$" + base64.encodeToString(salt) + "$"
            + base64.encodeToString(derive(password, salt, ITERATIONS));
    }

    /** @return true when {@code password} matches {@code storedHash}; false for a malformed hash. */
    public static boolean verify(String password, String storedHash) {
        // The regex escapes $. The empty unlocked-group hash splits into a single part, so it
        // never verifies, not even against an empty password.
        String[] parts = storedHash.split("\\$");
        if (parts.length != 4 || !parts[0].equals("pbkdf2")) {
            return false;
        }
        // Several inputs raise IllegalArgumentException and so end as false: a bad iteration
        // number, bad Base64 text, and an empty salt or a count that is not positive, which
        // PBEKeySpec rejects.
        try {
            Base64.Decoder base64 = Base64.getDecoder();
            byte[] expected = base64.decode(parts[3]);
            byte[] actual = derive(password, base64.decode(parts[2]), Integer.parseInt(parts[1]));
            // Compares every byte instead of stopping at the first difference. A stored hash of
            // another length simply fails.
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] derive(String password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " unavailable", e);
        } finally {
            // Wipes the spec's copy of the password characters even when derivation throws.
            spec.clearPassword();
        }
    }
}
