/*
 * Result of finishing an upload: the UUID slot holding the object and its final size. A size of
 * zero is allowed, which lets putEmptyObject report an empty file.
 */
package com.dravanix.storage.upload;

import java.util.Objects;
import java.util.UUID;

public record CompletedObject(UUID storageSlot, long sizeInByte) {
    public CompletedObject {
        Objects.requireNonNull(storageSlot, "storageSlot must not be null");
        if (sizeInByte < 0) {
            throw new IllegalArgumentException("sizeInByte must not be negative");
        }
    }
}
