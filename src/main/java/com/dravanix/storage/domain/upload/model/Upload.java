/*
 * Immutable snapshot of one upload session plus the arithmetic that splits its declared total into
 * fixed-size parts. The compact constructor rejects nulls and impossible sizes. partCount,
 * offsetOf and sizeOf derive the part layout from the two sizes, and isExpired and permitMatches
 * answer the lifetime and access checks.
 */
package com.dravanix.storage.domain.upload.model;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.upload.UploadPermit;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A single upload session.
 *
 * @param uuid public identifier shared with the caller
 * @param owner owning context the upload belongs to
 * @param state current state
 * @param permitHash hash of the upload capability token; a bearer's {@code permit} is checked
 *     against this
 * @param storageUploadId storage-owned handle (S3 multipart upload id, etc.); null until one has
 *     been attached
 * @param totalSizeInByte declared total size
 * @param partSizeInByte part size determined when the upload was created
 * @param expiresAt instant the upload expires
 * @param createdAt instant the upload was opened
 */
public record Upload(
        UUID uuid,
        OwningContext owner,
        UploadState state,
        String permitHash,
        @Nullable String storageUploadId,
        long totalSizeInByte,
        long partSizeInByte,
        UniformPreciseTime expiresAt,
        UniformPreciseTime createdAt) {

    public Upload {
        Objects.requireNonNull(uuid, "uuid must not be null");
        Objects.requireNonNull(owner, "owner must not be null");
        Objects.requireNonNull(state, "state must not be null");
        Objects.requireNonNull(permitHash, "permitHash must not be null");
        Objects.requireNonNull(expiresAt, "expiresAt must not be null");
        Objects.requireNonNull(createdAt, "createdAt must not be null");
        // Zero is allowed and gives an upload with no parts, for which isValidPartNumber is always
        // false.
        if (totalSizeInByte < 0L) {
            throw new IllegalArgumentException("totalSizeInByte must not be negative");
        }
        // A positive part size keeps the division in partCount away from division by zero.
        if (partSizeInByte <= 0L) {
            throw new IllegalArgumentException("partSizeInByte must be positive");
        }
    }

    /** True iff the upload is non-terminal and its expiry has been reached. */
    public boolean isExpired(UniformPreciseTime now) {
        // Expiry is inclusive, and only non-terminal states expire. So a COMPLETED upload past its
        // expiry counts as expired, while a CLAIMED one never does.
        return !state.isTerminal() && now.toEpochMilli() >= expiresAt.toEpochMilli();
    }

    /** Checks that {@code permit} matches this upload's permit hash. */
    public boolean permitMatches(UploadPermit permit) {
        return CapabilityToken.matches(permit.token(), permitHash);
    }

    /** The slot key to use in storage; the upload's uuid. */
    public UUID storageSlot() {
        return uuid;
    }

    /** Number of parts the upload's total and part size produce. */
    public int partCount() {
        // Ceiling division: a 100 MiB total with 32 MiB parts gives (100 + 31) / 32 = 4 parts, and
        // a total of 0 gives 0. toIntExact throws ArithmeticException if the count does not fit in
        // an int.
        return Math.toIntExact((totalSizeInByte + partSizeInByte - 1) / partSizeInByte);
    }

    /** Whether {@code partNumber} is a valid part number for this upload. */
    public boolean isValidPartNumber(int partNumber) {
        return partNumber >= 1 && partNumber <= partCount();
    }

    /** Byte offset of {@code partNumber}; caller is responsible for range-checking. */
    public long offsetOf(int partNumber) {
        // partSizeInByte is a long, so the product is one too: part 100 with 64 MiB parts yields
        // 6,336 MiB without int overflow.
        return (partNumber - 1) * partSizeInByte;
    }

    /** Expected byte size of {@code partNumber}; caller range-checks. */
    public long sizeOf(int partNumber) {
        // For the last part this yields the remainder: a 100 MiB total with 32 MiB parts gives
        // part 4 min(32, 100 - 96) = 4 MiB. An out-of-range part 5 would give -28 MiB.
        return Math.min(partSizeInByte, totalSizeInByte - offsetOf(partNumber));
    }
}
