/*
 * Port for persisting the parts recorded against an upload, keyed by upload uuid and part number.
 */
package com.dravanix.storage.domain.upload.model;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface UploadParts {

    /** Keyed on (uploadUuid, partNumber); re-recording a part overwrites. */
    void put(UUID uploadUuid, UploadPart part);

    Optional<UploadPart> find(UUID uploadUuid, int partNumber);

    /**
     * All recorded parts of one upload; the database implementation returns them ascending by part
     * number.
     */
    List<UploadPart> findAll(UUID uploadUuid);

    /** Drops every part row for the upload. */
    void deleteAll(UUID uploadUuid);

    /** Deletes the part only if its eTag still matches {@code eTag}. */
    void deleteIfETagMatches(UUID uploadUuid, int partNumber, String eTag);
}
