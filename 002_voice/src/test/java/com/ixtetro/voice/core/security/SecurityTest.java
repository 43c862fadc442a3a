/*
 * Unit tests for the three security helpers, each building its own key or signer so nothing is
 * shared between tests. The voice cipher must round-trip and report every failure as an empty
 * array. Password hashes must be salted and must check back. Session tokens must verify only with
 * the same fields, secret and time window they were signed with.
 */
package com.ixtetro.voice.core.security;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Voice frame encryption, group password hashes and UDP session tokens. */
class SecurityTest {
    /**
     * A fixed player id keeps the signed and the verified fields equal; the negative cases swap in
     * a random id instead.
     */
    private static final UUID PLAYER = UUID.fromString("11111111-2222-3333-4444-555555555555");

    @Test
    void voiceCryptoRoundTripsWithinTheFrameLimit() {
        byte[] key = VoiceCrypto.generateKey();
        assertEquals(16, key.length);
        byte[] plain = new byte[4068];
        plain[0] = 7;
        byte[] first = VoiceCrypto.encrypt(plain, key);
        assertEquals(4096, first.length, "a fixed 28-byte overhead keeps a 4068-byte frame within 4096");
        // Two encryptions of the same plaintext under one key must differ, so a fresh nonce is
        // drawn on every call.
        assertFalse(Arrays.equals(first, VoiceCrypto.encrypt(plain, key)), "each ciphertext has its own nonce");
        assertArrayEquals(plain, VoiceCrypto.decrypt(first, key));
    }

    @Test
    void voiceCryptoFailsAsAnEmptyArray() {
        byte[] key = VoiceCrypto.generateKey();
        byte[] cipher = VoiceCrypto.encrypt("hello".getBytes(StandardCharsets.UTF_8), key);
        assertEquals(0, VoiceCrypto.decrypt(cipher, VoiceCrypto.generateKey()).length, "wrong key");
        // Bits are flipped at the first, the thirteenth and the last byte, and each change must
        // fail with an empty array rather than an exception.
        for (int i : new int[] {0, 12, cipher.length - 1}) {
            byte[] changed = cipher.clone();
            changed[i] ^= 1;
            assertEquals(0, VoiceCrypto.decrypt(changed, key).length, "byte " + i + " changed");
        }
        assertEquals(0, VoiceCrypto.decrypt(new byte[27], key).length, "shorter than nonce and tag");
        // A key of the wrong length also yields an empty array, so callers check the length on
        // both the encrypt and the decrypt side.
        assertEquals(0, VoiceCrypto.encrypt(new byte[1], new byte[5]).length, "bad key");
    }

    @Test
    void passwordHashes() {
        assertEquals("", PasswordHasher.hash(""), "no password leaves the group unlocked");
        String hash = PasswordHasher.hash("s3cret");
        assertNotEquals(hash, PasswordHasher.hash("s3cret"), "salted");
        assertTrue(PasswordHasher.verify("s3cret", hash));
        assertFalse(PasswordHasher.verify("s3creT", hash));
        // A stored value that is not in hash form makes verify return false rather than throw.
        assertFalse(PasswordHasher.verify("s3cret", "not-a-hash"));
    }

    @Test
    void tokensVerifyOnlyUntampered() {
        TokenSigner signer = new TokenSigner(TokenSigner.keyFromString("relay secret"));
        // Only the player and the fourth value (7L) are varied below, and each change alone is
        // enough to fail verification.
        byte[] token = signer.sign(5L, PLAYER, 6L, 7L, 1000L);
        assertEquals(16, token.length);
        assertTrue(signer.verify(token, 5L, PLAYER, 6L, 7L, 1000L));
        byte[] tampered = token.clone();
        tampered[3] ^= 0x40;
        assertFalse(signer.verify(tampered, 5L, PLAYER, 6L, 7L, 1000L));
        assertFalse(signer.verify(token, 5L, PLAYER, 6L, 8L, 1000L), "other server nonce");
        assertFalse(signer.verify(token, 5L, UUID.randomUUID(), 6L, 7L, 1000L), "other player");
        assertFalse(new TokenSigner(TokenSigner.keyFromString("other secret")).verify(token, 5L, PLAYER, 6L, 7L, 1000L));
    }

    @Test
    void tokensExpireAfterTheirTtl() {
        // Even a key made from an empty secret gives a signer that signs and verifies.
        TokenSigner signer = new TokenSigner(TokenSigner.keyFromString(""));
        byte[] token = signer.sign(5L, PLAYER, 6L, 7L, 1000L);
        // The longer verify adds a current time and a TTL: with 1000, now 1060 and TTL 60 the age
        // is 60 and passes, while 1061 gives 61 and fails, so the bound is inclusive.
        assertTrue(signer.verify(token, 5L, PLAYER, 6L, 7L, 1000L, 1060L, 60L));
        assertFalse(signer.verify(token, 5L, PLAYER, 6L, 7L, 1000L, 1061L, 60L));
        byte[] tampered = token.clone();
        tampered[0] ^= 1;
        // A tampered token fails even one second into its TTL, so the time check never stands in
        // for the signature check.
        assertFalse(signer.verify(tampered, 5L, PLAYER, 6L, 7L, 1000L, 1001L, 60L));
    }
}
