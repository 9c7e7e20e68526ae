/*
 * Holds a 32-byte SHA-256 digest built from hex text or raw bytes, and checks its length when it
 * is constructed. Digests are compared with MessageDigest.isEqual, so the comparison time does not
 * depend on where the bytes differ.
 */
package com.dravanix.storage.common;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

/**
 * A SHA-256 digest of content. Equality is constant-time.
 */
public final class ContentDigest {
    private static final int SHA256_LENGTH_IN_BYTE = 32;

    private final byte[] value;

    private ContentDigest(byte[] value) {
        // Only the byte count is checked: 64 hex characters give 32 bytes and pass, while 62 give
        // 31 and are rejected.
        if (value.length != SHA256_LENGTH_IN_BYTE) {
            throw new IllegalArgumentException("not a sha-256 digest");
        }

        this.value = value;
    }

    /**
     * Parses a digest from its hexadecimal representation.
     *
     * @param hex the digest as a hexadecimal string
     * @return the corresponding digest
     */
    public static ContentDigest fromHex(String hex) {
        Objects.requireNonNull(hex, "hex must not be null");
        byte[] bytes;
        try {
            // Malformed hex, such as an odd length or a non-hex character, throws here and is
            // rethrown as an IllegalArgumentException that keeps the parse failure as its cause.
            bytes = HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not a sha-256 hex digest", e);
        }
        return new ContentDigest(bytes);
    }

    /**
     * @param digest a 32-byte SHA-256 digest
     * @return the corresponding digest
     */
    public static ContentDigest fromBytes(byte[] digest) {
        // The array is cloned, so later changes to the caller's array cannot alter this digest; a
        // null array fails with a NullPointerException at clone.
        return new ContentDigest(digest.clone());
    }

    public String hex() {
        return HexFormat.of().formatHex(value);
    }

    /**
     * Compares against another digest in constant time.
     *
     * @param other the expected digest
     * @return true if the digests are equal
     */
    public boolean matches(ContentDigest other) {
        // A null argument yields false instead of throwing.
        return other != null && MessageDigest.isEqual(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentDigest digest && matches(digest);
    }

    @Override
    public int hashCode() {
        // Hashes the same bytes that equals compares, so equal digests get equal hash codes.
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return hex();
    }
}
