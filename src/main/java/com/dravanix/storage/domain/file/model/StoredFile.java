/*
 * Models a stored file as a sealed set of immutable lifecycle states: Unclaimed, Claimed and
 * DeletionRequested. An Upload becomes an Unclaimed file, which can become Claimed and then
 * DeletionRequested. Each factory copies every field of the state before it and adds one
 * timestamp, so the identity, owner, size and creation time never change across these factories.
 */
package com.dravanix.storage.domain.file.model;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.domain.upload.model.Upload;

import java.util.UUID;

import lombok.Value;

/**
 * The permits clause allows only these three classes, so a switch over StoredFile can cover every
 * case.
 */
public sealed interface StoredFile
        permits StoredFile.Unclaimed, StoredFile.Claimed, StoredFile.DeletionRequested {

    UUID getUuid();

    OwningContext getOwner();

    long getSizeInByte();

    UniformPreciseTime getCreatedAt();


    @Value
    class Unclaimed implements StoredFile {

        UUID uuid;
        OwningContext owner;
        long sizeInByte;
        UniformPreciseTime createdAt;

        /**
         * The size is taken from the upload's totalSizeInByte, and createdAt is set from the clock
         * at conversion time rather than copied from the upload.
         */
        public static Unclaimed of(Upload upload) {
            return new Unclaimed(upload.uuid(),
                    upload.owner(),
                    upload.totalSizeInByte(),
                    UniformPreciseTime.now());
        }

    }

    @Value
    class Claimed implements StoredFile {

        UUID uuid;
        OwningContext owner;
        long sizeInByte;
        UniformPreciseTime createdAt;
        UniformPreciseTime claimedAt;

        /**
         * The caller supplies claimedAt, unlike Unclaimed.of, which reads the clock itself.
         */
        public static Claimed of(Unclaimed unclaimed, UniformPreciseTime claimedAt) {
            return new Claimed(
                    unclaimed.uuid,
                    unclaimed.owner,
                    unclaimed.sizeInByte,
                    unclaimed.createdAt,
                    claimedAt
            );
        }

    }

    @Value
    class DeletionRequested implements StoredFile {

        UUID uuid;
        OwningContext owner;
        long sizeInByte;
        UniformPreciseTime createdAt;
        UniformPreciseTime claimedAt;
        UniformPreciseTime deletionRequestedAt;

        /**
         * This factory accepts only a Claimed file, so an Unclaimed file cannot move straight to
         * DeletionRequested.
         */
        public static DeletionRequested of(Claimed claimed, UniformPreciseTime deletionRequestedAt) {
            return new DeletionRequested(
                    claimed.uuid,
                    claimed.owner,
                    claimed.sizeInByte,
                    claimed.createdAt,
                    claimed.claimedAt,
                    deletionRequestedAt
            );
        }

    }

}
