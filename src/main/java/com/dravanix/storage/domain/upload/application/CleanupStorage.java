/*
 * Runs storage cleanup in three fixed steps, each handling at most one batch per call. The first
 * step marks uploads returned by findExpired as EXPIRED and announces them. The second removes
 * uploads from the terminal lookup together with their parts and backend data. The third deletes
 * stored files whose deletion was requested. Each batch is read in its own short transaction and
 * rows are then handled one at a time in separate transactions, so work committed for earlier rows
 * stays committed if a later row fails.
 */
package com.dravanix.storage.domain.upload.application;

import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.domain.file.application.DeleteFile;
import com.dravanix.storage.domain.file.model.StoredFile;
import com.dravanix.storage.domain.file.model.StoredFiles;
import com.dravanix.storage.domain.upload.model.Upload;
import com.dravanix.storage.domain.upload.model.UploadParts;
import com.dravanix.storage.domain.upload.model.UploadState;
import com.dravanix.storage.domain.upload.model.Uploads;
import com.dravanix.storage.upload.MultipartUploads;
import com.dravanix.storage.upload.UploadAbandoned;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@RequiredArgsConstructor
@Log4j2
public class CleanupStorage {

    /**
     * Caps each step at this many rows per cleanupStorage call, and rows beyond it wait for a
     * later call.
     */
    private static final int BATCH_SIZE = 100;

    private final Uploads uploads;
    private final UploadParts uploadParts;
    private final MultipartUploads multipartUploads;
    private final StoredFiles storedFiles;
    private final DeleteFile deleteFile;
    private final TransactionTemplate transactionTemplate;
    private final DomainEventPublisher domainEventPublisher;

    public void cleanupStorage() {
        markExpired();
        deleteTerminal();
        deleteStoredFiles();
    }

    private void markExpired() {
        StopWatch watch = StopWatch.createStarted();
        int count = 0;
        // One timestamp is taken before the query, so the whole batch is judged against the same
        // moment.
        UniformPreciseTime time = UniformPreciseTime.now();
        for (Upload upload : transactionTemplate.execute(status -> uploads.findExpired(time, BATCH_SIZE))) {
            // The transition is guarded on the state read by the query. If the upload moved
            // meanwhile, moved is false and no expiry event is published.
            // TransactionTemplate.execute may return null, hence the Boolean.TRUE comparison.
            Boolean moved = transactionTemplate.execute(status ->
                    uploads.transition(upload.uuid(), upload.state(), UploadState.EXPIRED));
            if (!Boolean.TRUE.equals(moved)) {
                continue;
            }
            domainEventPublisher.publish(UploadAbandoned.expired(upload.uuid(), upload.owner()));
            count++;
        }
        if (count > 0) {
            log.info("Marked {} upload(s) as expired in {}", count, watch);
        }
    }

    private void deleteTerminal() {
        StopWatch watch = StopWatch.createStarted();
        int count = 0;

        for (Upload upload : transactionTemplate.execute(status -> uploads.findByState(UploadState.TERMINAL, BATCH_SIZE))) {
            // Claimed uploads keep their backend data
            if (upload.state() != UploadState.CLAIMED) {
                // The backend multipart upload is aborted first and then checked. If an object or
                // parts remain, the rows are kept so a later run retries, rather than losing track
                // of the backend data.
                multipartUploads.abort(upload.storageSlot(), upload.storageUploadId());
                if (isStorageDataRemaining(upload)) {
                    log.warn("Keeping upload [{}]: its backend data still exists after the release", upload.uuid());
                    continue;
                }
            }
            // The stored file, part and upload rows are removed in one transaction, so either all
            // of them go or none do.
            transactionTemplate.executeWithoutResult(status -> {
                // Removes the stored file row if it was never claimed
                deleteUnclaimedStoredFile(upload.uuid());
                uploadParts.deleteAll(upload.uuid());
                uploads.delete(upload.uuid());
            });
            count++;
        }

        if (count > 0) {
            log.info("Deleted {} terminal upload(s) in {}", count, watch);
        }
    }

    private void deleteStoredFiles() {
        StopWatch watch = StopWatch.createStarted();
        int count = 0;
        for (StoredFile file : transactionTemplate.execute(status -> storedFiles.findDeletionRequested(BATCH_SIZE))) {
            // Only deletions that DeleteFile reports as successful are counted.
            if (deleteFile.delete(file.getUuid())) {
                count++;
            }
        }
        if (count > 0) {
            log.info("Deleted {} stored file(s) in {}", count, watch);
        }
    }

    /// Checks whether backend data is left after an abort: a finalized object in the slot, or
    /// parts still listed under the upload id. A failed listing counts as no remaining data.
    private boolean isStorageDataRemaining(Upload upload) {
        // A finalized object in the slot counts as remaining data even when the upload has no
        // storage upload id.
        if (multipartUploads.isCompleted(upload.storageSlot())) {
            return true;
        }
        if (upload.storageUploadId() == null) {
            return false;
        }
        return multipartUploads.listParts(upload.storageSlot(), upload.storageUploadId())
                .map(parts -> !parts.isEmpty())
                .getOrElse(false);
    }

    private void deleteUnclaimedStoredFile(UUID uuid) {
        // Only the Unclaimed variant is deleted, so a claimed stored file outlives its upload row.
        storedFiles.findByUuid(uuid)
                .filter(StoredFile.Unclaimed.class::isInstance)
                .ifPresent(file -> storedFiles.delete(uuid));
    }
}
