package com.dravanix.storage.upload;

import com.dravanix.storage.common.ContentDigest;

import java.util.Objects;

/**
 * Reference to an uploaded part, needed to complete the multipart upload.
 */
public record PartRef(int partNumber, String eTag, ContentDigest sha256, long sizeInByte) {
    /**
     * Part numbers start at 1 and each part holds at least one byte, so a part of zero bytes
     * cannot be recorded. The eTag and the digest are both required, and complete receives these
     * references.
     */
    public PartRef {
        Objects.requireNonNull(eTag, "eTag must not be null");
        Objects.requireNonNull(sha256, "sha256 must not be null");
        if (partNumber < 1) {
            throw new IllegalArgumentException("partNumber must be >= 1");
        }
        if (sizeInByte <= 0) {
            throw new IllegalArgumentException("sizeInByte must be positive");
        }
    }
}
