/*
 * Implements the domain StoredFiles port over StoredFileEntityRepository, translating between the
 * StoredFile variants (Unclaimed, Claimed, DeletionRequested) and the flat entity row with times
 * as epoch milliseconds. A file moves UNCLAIMED to CLAIMED to DELETION_REQUESTED through
 * conditional updates reported as booleans, while findDeletionRequested and delete let callers
 * collect marked files and remove their rows.
 */
package com.dravanix.storage.domain.file.infrastructure.db;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.domain.file.infrastructure.db.StoredFileDatabaseEntity.State;
import com.dravanix.storage.domain.file.model.StoredFile;
import com.dravanix.storage.domain.file.model.StoredFiles;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class StoredFileDatabaseRepository implements StoredFiles {

    StoredFileEntityRepository entityRepository;

    @Override
    public void create(final StoredFile storedFile) { entityRepository.save(toEntity(storedFile)); }

    @Override
    public Optional<StoredFile> findByUuid(final UUID uuid) { return entityRepository.findByUuid(uuid).map(StoredFileDatabaseRepository::toDomain); }

    @Override
    public boolean claim(final UUID uuid, final UniformPreciseTime at) {
        // True only when exactly one row moved from UNCLAIMED to CLAIMED; an unknown UUID or a
        // file already claimed or further along gives false, so a repeated claim never moves
        // claimedAt.
        return entityRepository.claim(uuid, State.UNCLAIMED, State.CLAIMED, at.toEpochMilli()) == 1;
    }

    @Override
    public boolean requestDeletion(final UUID uuid, final UniformPreciseTime at) {
        // Only a CLAIMED file can be marked; an UNCLAIMED or already marked one yields false, and
        // claimedAt keeps its value.
        return entityRepository.requestDeletion(uuid, State.CLAIMED, State.DELETION_REQUESTED, at.toEpochMilli()) == 1;
    }

    @Override
    public List<StoredFile> findDeletionRequested(final int limit) {
        // Returns at most limit files in DELETION_REQUESTED, in no defined order.
        return entityRepository.findByState(State.DELETION_REQUESTED, Limit.of(limit)).stream()
                .map(StoredFileDatabaseRepository::toDomain)
                .toList();
    }

    /**
     * Deleting an unknown UUID changes nothing and is not reported, since the deleted row count is
     * ignored.
     */
    @Override
    public void delete(final UUID uuid) { entityRepository.deleteByUuid(uuid); }

    private static StoredFileDatabaseEntity toEntity(final StoredFile storedFile) {
        // The id is left unset so the database assigns it when create saves the entity.
        final var entity = new StoredFileDatabaseEntity();
        entity.setUuid(storedFile.getUuid());
        entity.setOwner(storedFile.getOwner());
        entity.setSizeInByte(storedFile.getSizeInByte());
        entity.setCreatedAt(storedFile.getCreatedAt().toEpochMilli());
        // Each variant adds the timestamps it carries: a DeletionRequested created at 1000,
        // claimed at 2000 and marked at 3000 ms becomes DELETION_REQUESTED with createdAt 1000,
        // claimedAt 2000 and deletionRequestedAt 3000.
        switch (storedFile) {
            case final StoredFile.Unclaimed ignored -> entity.setState(State.UNCLAIMED);
            case final StoredFile.Claimed claimed -> {
                entity.setState(State.CLAIMED);
                entity.setClaimedAt(claimed.getClaimedAt().toEpochMilli());
            }
            case final StoredFile.DeletionRequested deletionRequested -> {
                entity.setState(State.DELETION_REQUESTED);
                entity.setClaimedAt(deletionRequested.getClaimedAt().toEpochMilli());
                entity.setDeletionRequestedAt(deletionRequested.getDeletionRequestedAt().toEpochMilli());
            }
        }
        return entity;
    }

    private static StoredFile toDomain(final StoredFileDatabaseEntity entity) {
        // The stored state picks the variant and so which nullable timestamps are read; a CLAIMED
        // row reads claimedAt but ignores deletionRequestedAt.
        return switch (entity.getState()) {
            case UNCLAIMED -> new StoredFile.Unclaimed(
                    entity.getUuid(), entity.getOwner(), entity.getSizeInByte(),
                    UniformPreciseTime.from(entity.getCreatedAt()));
            case CLAIMED -> new StoredFile.Claimed(
                    entity.getUuid(), entity.getOwner(), entity.getSizeInByte(),
                    UniformPreciseTime.from(entity.getCreatedAt()),
                    UniformPreciseTime.from(entity.getClaimedAt()));
            case DELETION_REQUESTED -> new StoredFile.DeletionRequested(
                    entity.getUuid(), entity.getOwner(), entity.getSizeInByte(),
                    UniformPreciseTime.from(entity.getCreatedAt()),
                    UniformPreciseTime.from(entity.getClaimedAt()),
                    UniformPreciseTime.from(entity.getDeletionRequestedAt()));
        };
    }
}
