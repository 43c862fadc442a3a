package com.ixtetro.voice.core.security;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.SecureRandom;

/**
 * AES-128-GCM for voice frames. A ciphertext is a random 12-byte nonce followed by the encrypted
 * bytes and the 16-byte tag, so it is always 28 bytes longer than the plaintext. Any failure gives
 * an empty array, never an exception. Stateless and thread-safe.
 */
public final class VoiceCrypto {
    private static final int KEY_BYTES = 16;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private VoiceCrypto() {
    }

    /** @return a new random 16-byte key. */
    public static byte[] generateKey() {
        byte[] key = new byte[KEY_BYTES];
        RANDOM.nextBytes(key);
        return key;
    }

    /** @return nonce + ciphertext + tag, or an empty array on failure. */
    public static byte[] encrypt(byte[] plain, byte[] key) {
        try {
            byte[] nonce = new byte[NONCE_BYTES];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] out = new byte[NONCE_BYTES + cipher.getOutputSize(plain.length)];
            System.arraycopy(nonce, 0, out, 0, NONCE_BYTES);
            cipher.doFinal(plain, 0, plain.length, out, NONCE_BYTES);
            return out;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** @return the plaintext, or an empty array when the input is short, altered or under another key. */
    public static byte[] decrypt(byte[] cipherText, byte[] key) {
        try {
            if (cipherText.length < NONCE_BYTES + TAG_BITS / 8) {
                return new byte[0];
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, cipherText, 0, NONCE_BYTES));
            return cipher.doFinal(cipherText, NONCE_BYTES, cipherText.length - NONCE_BYTES);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
