/*
 * Removes a stored file in two steps: first its object through MultipartUploads, then its database
 * row. The row is removed only after a completion check shows the object is gone. The listener
 * runs asynchronously after the discard transaction commits. The public delete method can also be
 * called directly and reports whether the row was removed.
 */
package com.dravanix.storage.domain.file.application;

import com.dravanix.storage.domain.file.model.StoredFiles;
import com.dravanix.storage.upload.MultipartUploads;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Acts on a stored file queued for deletion, reacting to the {@link
 * DiscardFile.StoredFileDeletionRequested} event published at commit. Deletes the object, then
 * removes its row only once that object is verifiably gone. Every failure is logged and left for
 * the cleanup cron to retry.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class DeleteFile {

    private final StoredFiles storedFiles;
    private final MultipartUploads multipartUploads;
    private final TransactionTemplate transactionTemplate;

    /** Deletes the queued object after commit, off the transaction's calling thread. */
    @Async("boundedEventTaskExecutor")
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onDeletionRequested(DiscardFile.StoredFileDeletionRequested deletionRequested) {
        delete(deletionRequested.uuid());
    }

    /**
     * Deletes the object, then the row only if the object no longer exists. Returns whether the row
     * was deleted; failures are logged and reported as {@code false}.
     */
    public boolean delete(UUID uuid) {
        try {
            // The object is deleted first. If this throws, the row is kept and the catch below
            // logs the failure.
            multipartUploads.delete(uuid);
            // The check after the delete catches a call that returned but left the object in
            // place. Keeping the row leaves the file findable for a later attempt.
            if (multipartUploads.isCompleted(uuid)) {
                log.warn("Keeping stored file [{}]: its object still exists after the delete", uuid);
                return false;
            }

            // The listener runs on an async thread outside any transaction, so the row delete
            // opens its own transaction through the template.
            transactionTemplate.executeWithoutResult(status -> storedFiles.delete(uuid));
            return true;
        } catch (RuntimeException e) {
            log.warn("Deleting stored file [{}] failed; the cleanup cron retries", uuid, e);
            return false;
        }
    }
}
