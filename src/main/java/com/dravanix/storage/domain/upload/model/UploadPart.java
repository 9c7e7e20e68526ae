/*
 * Validated value for one stored part: its number, byte size, storage eTag and content digest.
 */
package com.dravanix.storage.domain.upload.model;

import com.dravanix.storage.common.ContentDigest;
import com.dravanix.storage.upload.PartRef;

import java.util.Objects;

/**
 * Domain part record.
 *
 * @param partNumber 1-indexed
 * @param sizeInByte byte size of the part
 * @param eTag opaque storage-supplied identifier
 * @param digest content digest of the part
 */
public record UploadPart(int partNumber, long sizeInByte, String eTag, ContentDigest digest) {

    /**
     * Number and size must both be at least 1, so a zero-byte part can never be recorded.
     */
    public UploadPart {
        Objects.requireNonNull(eTag, "eTag must not be null");
        Objects.requireNonNull(digest, "digest must not be null");
        if (partNumber < 1) {
            throw new IllegalArgumentException("partNumber must be positive");
        }
        if (sizeInByte <= 0L) {
            throw new IllegalArgumentException("sizeInByte must be positive");
        }
    }

    /**
     * PartRef takes its arguments in a different order, with the size last.
     */
    public PartRef toPartRef() {
        return new PartRef(partNumber, eTag, digest, sizeInByte);
    }
}
