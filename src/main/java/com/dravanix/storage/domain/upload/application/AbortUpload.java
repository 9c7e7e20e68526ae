/*
 * Aborts an upload for a caller holding its permit. It looks the upload up, checks the permit,
 * rejects claimed or completed uploads, and otherwise moves the upload to ABORTED with a guarded
 * state transition. Only the caller that wins the transition deletes the stored file entry keyed
 * by the upload uuid and publishes the abandonment event. A losing caller re-reads the state to
 * choose its answer.
 */
package com.dravanix.storage.domain.upload.application;

import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.storage.domain.file.model.StoredFiles;
import com.dravanix.storage.domain.upload.model.Upload;
import com.dravanix.storage.domain.upload.model.UploadState;
import com.dravanix.storage.domain.upload.model.Uploads;
import com.dravanix.storage.upload.UploadAbandoned;
import com.dravanix.storage.upload.UploadPermit;

import io.vavr.control.Either;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AbortUpload {

    private final Uploads uploads;
    private final StoredFiles storedFiles;
    private final DomainEventPublisher domainEventPublisher;

    @Transactional
    public Either<AbortError, Aborted> abort(UUID uploadUuid, UploadPermit permit) {
        Upload upload = uploads.findByUuid(uploadUuid).orElse(null);
        if (upload == null) {
            return Either.left(AbortError.UPLOAD_NOT_FOUND);
        }
        if (!upload.permitMatches(permit)) {
            return Either.left(AbortError.WRONG_PERMIT);
        }

        // checkState returns null while the upload may still be aborted and a finished answer
        // otherwise, so a non-null result ends the call here.
        Either<AbortError, Aborted> outcome = checkState(upload);
        if (outcome != null) {
            return outcome;
        }

        // The transition only succeeds from the state read above; a concurrent change makes it fail
        if (uploads.transition(uploadUuid, upload.state(), UploadState.ABORTED)) {
            // These side effects run only after a successful transition, so a concurrent abort
            // that loses the race does not delete or publish a second time.
            storedFiles.delete(uploadUuid);
            domainEventPublisher.publish(UploadAbandoned.aborted(upload.uuid(), upload.owner()));
            return Either.right(new Aborted(upload.uuid()));
        }

        // The losing caller re-reads the upload, and orElseThrow fails the call if the row has
        // vanished meanwhile. An upload aborted by the winner gives the idempotent success, a
        // claim or completion gives its matching error, and any other still-open state gives
        // CONCURRENT_UPDATE.
        Either<AbortError, Aborted> afterRace = checkState(uploads.findByUuid(uploadUuid).orElseThrow());
        return afterRace != null ? afterRace : Either.left(AbortError.CONCURRENT_UPDATE);
    }

    /**
     * CLAIMED and COMPLETED are tested before isTerminal, so they report their own errors. Any
     * other state for which isTerminal is true reads as a repeated abort.
     */
    private static @Nullable Either<AbortError, Aborted> checkState(Upload upload) {
        if (upload.state() == UploadState.CLAIMED) {
            return Either.left(AbortError.ALREADY_CLAIMED);
        }
        if (upload.state() == UploadState.COMPLETED) {
            return Either.left(AbortError.ALREADY_COMPLETED);
        }
        if (upload.state().isTerminal()) {
            // A duplicate abort is idempotent
            return Either.right(new Aborted(upload.uuid()));
        }
        return null;
    }

    public enum AbortError {
        UPLOAD_NOT_FOUND,
        WRONG_PERMIT,
        ALREADY_CLAIMED,
        ALREADY_COMPLETED,
        CONCURRENT_UPDATE
    }

    public record Aborted(UUID uuid) {
    }
}
