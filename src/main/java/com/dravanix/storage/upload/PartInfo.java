/*
 * Part number and eTag of an uploaded part as reported by listing; only the eTag is null-checked.
 */
package com.dravanix.storage.upload;

import java.util.Objects;

public record PartInfo(int partNumber, String eTag) {
    public PartInfo {
        Objects.requireNonNull(eTag, "eTag must not be null");
    }
}
