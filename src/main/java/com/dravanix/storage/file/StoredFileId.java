/*
 * Wraps a non-null UUID that identifies a stored file.
 */
package com.dravanix.storage.file;

import java.util.Objects;
import java.util.UUID;

public record StoredFileId(UUID id) {
    public StoredFileId {
        Objects.requireNonNull(id, "id must not be null");
    }

    public static StoredFileId from(UUID id) {
        return new StoredFileId(id);
    }

    /**
     * A malformed string makes UUID.fromString throw an IllegalArgumentException, and null input
     * fails before the record is built.
     */
    public static StoredFileId from(String id) {
        return new StoredFileId(UUID.fromString(id));
    }
}
