/*
 * Completes an upload in two phases. assemble validates the upload and its parts, reconciles the
 * recorded parts with the backend, builds the final object, and commits the move to COMPLETED
 * together with a new unclaimed stored file. Only after that commit is the file offered to the
 * claim capability. A successful claim moves the upload to CLAIMED and claims the stored file, and
 * a rejection discards the file. Every step is keyed by the upload uuid and guarded by state
 * transitions, so repeated or concurrent calls return the settled state instead of redoing work.
 */
package com.dravanix.storage.domain.upload.application;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.domain.file.application.DiscardFile;
import com.dravanix.storage.domain.file.model.StoredFile;
import com.dravanix.storage.domain.file.model.StoredFiles;
import com.dravanix.storage.domain.upload.model.Upload;
import com.dravanix.storage.domain.upload.model.UploadPart;
import com.dravanix.storage.domain.upload.model.UploadParts;
import com.dravanix.storage.domain.upload.model.UploadState;
import com.dravanix.storage.domain.upload.model.Uploads;
import com.dravanix.storage.file.ClaimFile;
import com.dravanix.storage.file.StoredFileId;
import com.dravanix.storage.upload.MultipartUploads;
import com.dravanix.storage.upload.PartInfo;
import com.dravanix.storage.upload.UploadPermit;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/// Assembles an upload's parts into the final object, then hands the bytes to the [ClaimFile]
/// capability. This context only handles a claim or a rejection.
@Service
@RequiredArgsConstructor
@Log4j2
public class CompleteUpload {

    private final Uploads uploads;
    private final UploadParts uploadParts;
    private final StoredFiles storedFiles;
    private final MultipartUploads multipartUploads;
    private final TransactionTemplate transactionTemplate;
    private final ClaimFile claimFile;
    private final DiscardFile discardFile;

    public Result complete(UUID uploadUuid, UploadPermit permit) {
        Result result = assemble(uploadUuid, permit);
        // Only a COMPLETED outcome goes on to the claim. Errors and already CLAIMED uploads are
        // returned unchanged. A repeated call on an upload still in COMPLETED reaches the claim
        // again, so an interrupted claim can be retried.
        if (!(result instanceof Result.Completed(UUID uuid, UploadState state))
                || state != UploadState.COMPLETED) {
            return result;
        }

        // Claim only after assemble committed the COMPLETED state
        return claimWithOwningContext(uuid);
    }

    private Result claimWithOwningContext(UUID uploadUuid) {
        // The upload is re-read for its owner and total size, which the result of assemble does
        // not carry.
        Upload upload = uploads.findByUuid(uploadUuid).orElseThrow();
        // The stored file id is derived from the upload uuid, the same key that storedFiles and
        // discardFile use in this class.
        return switch (claimFile.claim(StoredFileId.from(uploadUuid), upload.owner(), upload.totalSizeInByte())) {
            case ClaimFile.Result.Claimed claimed -> markAsClaimed(uploadUuid);
            case ClaimFile.Result.Rejected(String errorCode) -> reject(uploadUuid, errorCode);
        };
    }

    private Result markAsClaimed(UUID uploadUuid) {
        return transactionTemplate.execute(status -> {
            // Another caller may have claimed or settled the upload first
            if (!uploads.transition(uploadUuid, UploadState.COMPLETED, UploadState.CLAIMED)) {
                // A loser that finds CLAIMED reports the same success as the winner, and any other
                // state becomes UploadGone.
                UploadState actual = uploads.findByUuid(uploadUuid).orElseThrow().state();
                return actual == UploadState.CLAIMED
                        ? new Result.Completed(uploadUuid, UploadState.CLAIMED)
                        : new Result.UploadGone();
            }
            // The stored file is claimed in the same transaction as the transition, so both commit
            // together.
            storedFiles.claim(uploadUuid, UniformPreciseTime.now());
            return new Result.Completed(uploadUuid, UploadState.CLAIMED);
        });
    }

    private Result reject(UUID uploadUuid, String errorCode) {
        // The stored file is discarded, which ends the still unclaimed upload as ABORTED, and the
        // error code is passed back.
        discardFile.discardFile(StoredFileId.from(uploadUuid));
        return new Result.ClaimRejected(errorCode);
    }

    private Result assemble(UUID uploadUuid, UploadPermit permit) {
        Either<Result, ValidatedUpload> validated = validate(uploadUuid, permit);
        if (validated.isLeft()) {
            return validated.getLeft();
        }
        ValidatedUpload validatedUpload = validated.get();
        Upload upload = validatedUpload.upload();

        // The backend object may already exist from an earlier attempt; only the state transition is left
        if (multipartUploads.isCompleted(upload.storageSlot())) {
            return markAsCompleted(upload);
        }

        if (upload.partCount() == 0) {
            // An upload without parts is stored as an empty object
            if (multipartUploads.putEmptyObject(upload.storageSlot()).isLeft()) {
                return new Result.AssemblyFailed();
            }
            return markAsCompleted(upload);
        }

        // reconcile returns null when every recorded part matches the backend, and assembly then
        // goes on. Otherwise its PartsStale or AssemblyFailed result is returned as is.
        Result reconciled = reconcile(validatedUpload);
        if (reconciled != null) {
            return reconciled;
        }

        var partRefs = validatedUpload.parts().stream()
                .map(UploadPart::toPartRef)
                .toList();
        // A backend completion error gives AssemblyFailed without touching the upload state, so
        // the same complete call can be made again.
        return multipartUploads.complete(upload.storageSlot(), upload.storageUploadId(),
                        upload.totalSizeInByte(), partRefs)
                .fold(error -> new Result.AssemblyFailed(),
                        assembled -> markAsCompleted(upload));
    }

    private Either<Result, ValidatedUpload> validate(UUID uploadUuid, UploadPermit permit) {
        Upload upload = uploads.findByUuid(uploadUuid).orElse(null);
        if (upload == null) {
            return Either.left(new Result.UploadNotFound());
        }
        if (!upload.permitMatches(permit)) {
            return Either.left(new Result.WrongPermit());
        }
        // Settled states are checked before expiry, so a completed upload still answers Completed
        // after its expiry time has passed.
        if (upload.state() == UploadState.COMPLETED || upload.state() == UploadState.CLAIMED) {
            // A duplicate complete() of an upload that was already settled is idempotent
            return Either.left(new Result.Completed(upload.uuid(), upload.state()));
        }
        if (upload.isExpired(UniformPreciseTime.now()) || upload.state().isTerminal()) {
            return Either.left(new Result.UploadGone());
        }

        List<UploadPart> parts = uploadParts.findAll(uploadUuid);
        Set<Integer> presentNumbers = parts.stream().map(UploadPart::partNumber).collect(Collectors.toSet());
        // Part numbers are expected to run from 1 to partCount. For example, with partCount 3 and
        // stored parts 1 and 3, the result is PartsMissing([2]).
        List<Integer> missingNumbers = IntStream.rangeClosed(1, upload.partCount())
                .boxed()
                .filter(number -> !presentNumbers.contains(number))
                .toList();
        if (!missingNumbers.isEmpty()) {
            return Either.left(new Result.PartsMissing(missingNumbers));
        }

        // Sizes are summed as long. For example, parts of 5 and 3 bytes against a total of 10 give
        // SizeMismatch.
        long summedPartSize = parts.stream().mapToLong(UploadPart::sizeInByte).sum();
        if (summedPartSize != upload.totalSizeInByte()) {
            return Either.left(new Result.SizeMismatch());
        }

        return Either.right(new ValidatedUpload(upload, parts));
    }

    /// Checks the stored part metadata against what the backend actually holds. Parts missing
    /// from the listing or listed with another ETag count as stale.
    private @Nullable Result reconcile(ValidatedUpload validatedUpload) {
        Upload upload = validatedUpload.upload();
        return multipartUploads.listParts(upload.storageSlot(), upload.storageUploadId())
                .fold(error -> new Result.AssemblyFailed(),
                        uploadedParts -> {
                            // Maps each part number listed by the backend to its listed ETag.
                            Map<Integer, String> eTagByPart = uploadedParts.stream()
                                    .collect(Collectors.toMap(PartInfo::partNumber, PartInfo::eTag));
                            List<UploadPart> stale = validatedUpload.parts().stream()
                                    .filter(part -> {
                                        String listed = eTagByPart.get(part.partNumber());
                                        // A recorded part is stale when the backend does not list
                                        // its number, or lists an ETag that differs after
                                        // normalization.
                                        return listed == null || !sameETag(listed, part.eTag());
                                    })
                                    .toList();
                            if (stale.isEmpty()) {
                                return null;
                            }
                            log.warn("Upload [{}] (slot {}) has {} stale part(s) after reconciling against storage: {}",
                                    upload.uuid(), upload.storageSlot(), stale.size(),
                                    stale.stream()
                                            .map(stalePart -> describeStalePart(stalePart, eTagByPart))
                                            .collect(Collectors.joining(", ")));
                            // Drop the stale entries unless their ETag changed meanwhile
                            transactionTemplate.executeWithoutResult(status -> {
                                for (UploadPart staleEntry : stale) {
                                    uploadParts.deleteIfETagMatches(upload.uuid(), staleEntry.partNumber(), staleEntry.eTag());
                                }
                            });
                            // The stale part numbers are returned and the upload state is left as
                            // it was, so those parts can be uploaded again before another complete
                            // call.
                            return new Result.PartsStale(stale.stream().map(UploadPart::partNumber).toList());
                        });
    }

    private static boolean sameETag(String listed, String stored) {
        // The comparison ignores case after normalization, so "ABC" and abc match.
        return normalizeETag(listed).equalsIgnoreCase(normalizeETag(stored));
    }

    // Unescapes &quot; and strips surrounding quotes so listed and stored ETags compare equal
    private static String normalizeETag(String eTag) {
        String normalized = eTag.replace("&quot;", "\"").strip();
        // For example, &quot;abc&quot; becomes "abc" and then abc. The length check leaves a lone
        // quote character as it is.
        if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    private static String describeStalePart(UploadPart stored, Map<Integer, String> listedETagByPartNumber) {
        String listed = listedETagByPartNumber.get(stored.partNumber());
        // Builds a log fragment such as #2 stored="a" listed=missing.
        return "#" + stored.partNumber()
                + " stored=\"" + stored.eTag() + "\""
                + " listed=" + (listed == null ? "missing" : "\"" + listed + "\"");
    }

    private Result markAsCompleted(Upload upload) {
        return transactionTemplate.execute(status -> {
            // The guarded transition is what serializes concurrent complete() calls: only the
            // winner may create the StoredFile row, a concurrent duplicate finds the state moved
            if (!uploads.transition(upload.uuid(), upload.state(), UploadState.COMPLETED)) {
                // The loser reports COMPLETED or CLAIMED as it finds it, and any other state
                // becomes UploadGone. complete() goes on to claim only when that state is COMPLETED.
                Upload current = uploads.findByUuid(upload.uuid()).orElseThrow();
                return current.state() == UploadState.COMPLETED || current.state() == UploadState.CLAIMED
                        ? new Result.Completed(current.uuid(), current.state())
                        : new Result.UploadGone();
            }
            storedFiles.create(StoredFile.Unclaimed.of(upload));
            return new Result.Completed(upload.uuid(), UploadState.COMPLETED);
        });
    }

    /**
     * Carries the upload and the parts read during validation, so assemble and reconcile work from
     * the same snapshot.
     */
    private record ValidatedUpload(Upload upload, List<UploadPart> parts) {
    }

    /**
     * Completed carries the state, so callers can tell an assembled but unclaimed upload from a
     * claimed one. The other variants are outcomes without a settled upload, and PartsMissing and
     * PartsStale name the part numbers involved.
     */
    public sealed interface Result {
        record Completed(UUID uuid, UploadState state) implements Result {
        }
        record UploadNotFound() implements Result {
        }
        record WrongPermit() implements Result {
        }
        record UploadGone() implements Result {
        }
        record PartsMissing(List<Integer> partNumbers) implements Result {
        }
        record SizeMismatch() implements Result {
        }
        record PartsStale(List<Integer> partNumbers) implements Result {
        }
        record AssemblyFailed() implements Result {
        }
        record ClaimRejected(String errorCode) implements Result {
        }
    }
}
