package com.ixtetro.voice.core.security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

/**
 * Signs UDP session tokens: HMAC-SHA256 over the big-endian session fields, cut to 16 bytes.
 * A new Mac per call keeps it thread-safe.
 */
public final class TokenSigner {
    private static final String ALGORITHM = "HmacSHA256";
    private static final int TOKEN_BYTES = 16;

    private final SecretKeySpec key;

    public TokenSigner(byte[] key) {
        this.key = new SecretKeySpec(key, ALGORITHM);
    }

    /** Turns a configured secret of any length (even empty) into a 32-byte key: its SHA-256. */
    public static byte[] keyFromString(String secret) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public byte[] sign(long sessionId, UUID playerId, long clientNonce, long serverNonce, long issuedAtEpochSeconds) {
        ByteBuffer fields = ByteBuffer.allocate(6 * Long.BYTES)
            .putLong(sessionId)
            .putLong(playerId.getMostSignificantBits())
            .putLong(playerId.getLeastSignificantBits())
            .putLong(clientNonce)
            .putLong(serverNonce)
            .putLong(issuedAtEpochSeconds);
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            return Arrays.copyOf(mac.doFinal(fields.array()), TOKEN_BYTES);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " unavailable", e);
        }
    }

    /** Checks the token against the fields, in constant time, with no age check. */
    public boolean verify(byte[] token, long sessionId, UUID playerId, long clientNonce, long serverNonce, long issuedAtEpochSeconds) {
        return token != null
            && MessageDigest.isEqual(token, sign(sessionId, playerId, clientNonce, serverNonce, issuedAtEpochSeconds));
    }

    /** As the short form, and also fails once more than {@code ttlSeconds} have passed since issue. */
    public boolean verify(byte[] token, long sessionId, UUID playerId, long clientNonce, long serverNonce,
                          long issuedAtEpochSeconds, long nowSeconds, long ttlSeconds) {
        return nowSeconds - issuedAtEpochSeconds <= ttlSeconds
            && verify(token, sessionId, playerId, clientNonce, serverNonce, issuedAtEpochSeconds);
    }
}
