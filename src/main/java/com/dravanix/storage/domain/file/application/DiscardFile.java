/*
 * Discards a file by looking up its stored-file row and switching on its state, all inside one
 * transaction. Unclaimed files and bare uploads are ended through their upload. Claimed files are
 * marked for deletion, and an event is published so that DeleteFile removes the object and the row
 * after commit.
 */
package com.dravanix.storage.domain.file.application;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.domain.file.model.StoredFile;
import com.dravanix.storage.domain.file.model.StoredFiles;
import com.dravanix.storage.domain.upload.model.Uploads;
import com.dravanix.storage.file.DiscardFileError;
import com.dravanix.storage.file.StoredFileId;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Destroys a file the caller no longer accepts, whether claimed, unclaimed, or mid-upload. */
@Service
@RequiredArgsConstructor
public class DiscardFile {

    private final StoredFiles storedFiles;
    private final Uploads uploads;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Discards a file in whatever state it is. Returns NOT_FOUND only when neither a stored file nor
     * an upload exists for the id.
     */
    @Transactional
    public Optional<DiscardFileError> discardFile(StoredFileId fileId) {
        UUID fileUuid = fileId.id();
        // orElse(null) turns a missing row into null, which the switch below handles with case
        // null instead of throwing.
        StoredFile storedFile = storedFiles.findByUuid(fileUuid).orElse(null);

        switch (storedFile) {
            // No stored file: only an upload may still exist.
            case null -> {
                if (uploads.findByUuid(fileUuid).isEmpty()) {
                    return Optional.of(DiscardFileError.NOT_FOUND);
                }

                // An upload that has no stored-file row is ended the same way as an unclaimed
                // file.
                endUpload(fileUuid);
            }

            // Already queued for removal; dropping it again is a no-op, so the call is idempotent.
            case StoredFile.DeletionRequested deletionRequested -> {}

            // A claimed file is queued for deletion, which runs once the transaction commits.
            case StoredFile.Claimed claimed -> requestDeletion(fileUuid);

            // An unclaimed file is ended through its upload.
            case StoredFile.Unclaimed unclaimed -> endUpload(fileUuid);
        }

        // Every case that found a row or an upload reports success, including the already-queued
        // no-op.
        return Optional.empty();
    }

    /**
     * When abort returns true, the row is deleted directly in the current transaction. Otherwise
     * the file is queued for deletion so that DeleteFile takes over after commit.
     */
    private void endUpload(UUID uuid) {
        // When the upload is aborted the row is removed directly; otherwise deletion is requested.
        if (uploads.abort(uuid)) {
            storedFiles.delete(uuid);
        } else {
            requestDeletion(uuid);
        }
    }

    /**
     * The current time is recorded with the request as the moment deletion was asked for.
     */
    private void requestDeletion(UUID uuid) {
        // The event is published only when the deletion request was recorded.
        if (storedFiles.requestDeletion(uuid, UniformPreciseTime.now())) {
            // The event is published inside the transaction, but DeleteFile's listener fires only
            // after commit. A rollback therefore leaves the object and the row in place.
            eventPublisher.publishEvent(new StoredFileDeletionRequested(uuid));
        }
    }

    /** Published when a stored file is queued for delete. */
    public record StoredFileDeletionRequested(UUID uuid) {}
}
