/*
 * Checks that a bucket of 3 allows three consumptions at once, then refills at 5 per second, so
 * one token is back after 200 ms; the 250 ms sleep leaves room for timer jitter.
 */
package com.ixtetro.voice.core.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TokenBucketTest {
    @Test
    void startsFullThenRefillsWithTime() throws InterruptedException {
        TokenBucket bucket = new TokenBucket(3, 5);
        assertTrue(bucket.tryConsume());
        assertTrue(bucket.tryConsume());
        assertTrue(bucket.tryConsume());
        assertFalse(bucket.tryConsume(), "burst used up");
        Thread.sleep(250);
        assertTrue(bucket.tryConsume(), "one token back after 200 ms at 5 per second");
    }
}
