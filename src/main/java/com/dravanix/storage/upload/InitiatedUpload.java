/*
 * Returned when an upload starts: the permit, plus how the content is to be split into parts.
 */
package com.dravanix.storage.upload;

import java.util.Objects;

public record InitiatedUpload(UploadPermit permit, long partSizeInByte, int partCount) {
    public InitiatedUpload {
        Objects.requireNonNull(permit, "permit must not be null");
        // The part size must be at least one byte, while a part count of zero passes the check
        // below.
        if (partSizeInByte <= 0) {
            throw new IllegalArgumentException("partSizeInByte must be positive");
        }

        if (partCount < 0) {
            throw new IllegalArgumentException("partCount must not be negative");
        }
    }
}
