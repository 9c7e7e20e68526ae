/*
 * Port for storing upload sessions: inserting them, attaching the storage handle, moving them
 * between states, listing expired or state-filtered batches, and deleting rows. transition takes
 * the expected current state as well as the target. Callers read the boolean results to learn
 * whether a change took effect.
 */
package com.dravanix.storage.domain.upload.model;

import com.dravanix.domain.commons.model.UniformPreciseTime;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface Uploads {

    /** Insert a fresh upload row. Returns true when the row was inserted. */
    boolean add(Upload upload);

    /**
     * Empty when no stored upload has this uuid.
     */
    Optional<Upload> findByUuid(UUID uuid);

    /** Attach the storage handle (S3 multipart upload id, etc.). Returns true on success. */
    boolean attachStorageUploadId(UUID uuid, String storageUploadId);

    /** Move the upload from {@code from} to {@code to}. Returns true on success. */
    boolean transition(UUID uuid, UploadState from, UploadState to);

    /** Move the upload into ABORTED. Returns true on success. */
    boolean abort(UUID uuid);

    /** Expired uploads as of {@code now}, capped at {@code limit}. */
    List<Upload> findExpired(UniformPreciseTime now, int limit);

    /** Uploads in one of {@code states}, capped at {@code limit}. */
    List<Upload> findByState(Collection<UploadState> states, int limit);

    /** Drops the row entirely. */
    void delete(UUID uuid);
}
