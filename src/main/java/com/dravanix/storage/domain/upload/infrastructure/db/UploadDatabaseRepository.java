/*
 * Adapter that implements the domain Uploads port on top of the Spring Data repository, mapping
 * each Upload record to and from UploadDatabaseEntity. State changes go through conditional
 * single-row updates, and each returns true only when exactly one row changed. This lets callers
 * use those updates as compare-and-set steps instead of reading a row and then writing it back.
 */
package com.dravanix.storage.domain.upload.infrastructure.db;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.domain.upload.model.Upload;
import com.dravanix.storage.domain.upload.model.UploadState;
import com.dravanix.storage.domain.upload.model.Uploads;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class UploadDatabaseRepository implements Uploads {

    private final UploadEntityRepository entityRepository;

    /**
     * add checks for an existing row with the same UUID first. If one exists it returns false and
     * saves nothing. The check and the save run as two separate calls.
     */
    @Override
    public boolean add(final Upload upload) {
        if (this.entityRepository.findByUuid(upload.uuid()).isPresent()) {
            return false;
        }
        this.entityRepository.save(toEntity(upload));
        return true;
    }

    @Override
    public Optional<Upload> findByUuid(final UUID uuid) {
        return this.entityRepository.findByUuid(uuid).map(UploadDatabaseRepository::toDomain);
    }

    /**
     * This is true only if the upload exists and had no storage upload id yet. A second attach
     * returns false, and the first id stays in place.
     */
    @Override
    public boolean attachStorageUploadId(final UUID uuid, final String storageUploadId) {
        return this.entityRepository.attachStorageUploadId(uuid, storageUploadId) == 1;
    }

    /**
     * The state changes only when the row is currently in the from state. For example, calling
     * transition(u, A, B) when the row is already in B updates 0 rows and returns false.
     */
    @Override
    public boolean transition(final UUID uuid, final UploadState from, final UploadState to) {
        return this.entityRepository.transition(uuid, from, to) == 1;
    }

    /**
     * abort moves any non-terminal upload to ABORTED. It returns false for an unknown UUID or for
     * an upload that is already in a TERMINAL state.
     */
    @Override
    public boolean abort(final UUID uuid) {
        return this.entityRepository.abort(uuid, UploadState.ABORTED, UploadState.TERMINAL) == 1;
    }

    @Override
    public List<Upload> findExpired(final UniformPreciseTime now, final int limit) {
        // The non-terminal set is every UploadState minus TERMINAL. findExpired returns uploads in
        // that set whose expiresAt is at or before now, oldest expiry first, and at most limit of
        // them.
        final EnumSet<UploadState> nonTerminal = EnumSet.allOf(UploadState.class);
        nonTerminal.removeAll(UploadState.TERMINAL);
        return this.entityRepository
                .findByStateInAndExpiresAtLessThanEqualOrderByExpiresAtAsc(
                        nonTerminal, now.toEpochMilli(), Limit.of(limit))
                .stream()
                .map(UploadDatabaseRepository::toDomain)
                .toList();
    }

    @Override
    public List<Upload> findByState(final Collection<UploadState> states, final int limit) {
        return this.entityRepository.findByStateIn(states, Limit.of(limit)).stream()
                .map(UploadDatabaseRepository::toDomain)
                .toList();
    }

    /**
     * The count of deleted rows is discarded, so deleting an unknown UUID fails silently.
     */
    @Override
    public void delete(final UUID uuid) {
        this.entityRepository.deleteByUuid(uuid);
    }

    /**
     * The id is left unset so that the database assigns it on insert. Both times are stored as
     * epoch milliseconds.
     */
    private static UploadDatabaseEntity toEntity(final Upload upload) {
        final var entity = new UploadDatabaseEntity();
        entity.setUuid(upload.uuid());
        entity.setOwner(upload.owner());
        entity.setState(upload.state());
        entity.setPermitHash(upload.permitHash());
        entity.setStorageUploadId(upload.storageUploadId());
        entity.setTotalSizeInByte(upload.totalSizeInByte());
        entity.setPartSizeInByte(upload.partSizeInByte());
        entity.setExpiresAt(upload.expiresAt().toEpochMilli());
        entity.setCreatedAt(upload.createdAt().toEpochMilli());
        return entity;
    }

    /**
     * Epoch-millisecond columns are turned back into UniformPreciseTime values through from(long).
     */
    private static Upload toDomain(final UploadDatabaseEntity entity) {
        return new Upload(
                entity.getUuid(),
                entity.getOwner(),
                entity.getState(),
                entity.getPermitHash(),
                entity.getStorageUploadId(),
                entity.getTotalSizeInByte(),
                entity.getPartSizeInByte(),
                UniformPreciseTime.from(entity.getExpiresAt()),
                UniformPreciseTime.from(entity.getCreatedAt()));
    }
}
