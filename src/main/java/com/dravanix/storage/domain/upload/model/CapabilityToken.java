/*
 * Mints the random bearer token behind an upload permit and checks a presented token against the
 * SHA-256 that is stored in its place; the token itself is never stored.
 */
package com.dravanix.storage.domain.upload.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

public final class CapabilityToken {

    private static final int TOKEN_LENGTH_IN_BYTE = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private CapabilityToken() {}

    /** A new URL-safe token of 32 random bytes. */
    public static String generate() {
        byte[] bytes = new byte[TOKEN_LENGTH_IN_BYTE];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The SHA-256 of the token's UTF-8 bytes, in lower-case hex. */
    public static String sha256Hex(String token) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the token hashes to the stored hash, compared in constant time. */
    public static boolean matches(String token, String hash) {
        return MessageDigest.isEqual(sha256Hex(token).getBytes(StandardCharsets.US_ASCII),
                hash.getBytes(StandardCharsets.US_ASCII));
    }
}
