/*
 * Spring Data JPA repository for upload rows. Lookups are derived from method names, and the state
 * and id changes are JPQL bulk updates that are each guarded by a WHERE condition. The guarded
 * updates return the number of affected rows. Callers treat a count of 1 as success, which makes
 * each update an atomic check-and-set inside its own transaction. Bulk updates skip the
 * persistence context, so an entity that is already loaded will not show their changes.
 */
package com.dravanix.storage.domain.upload.infrastructure.db;

import com.dravanix.storage.domain.upload.model.UploadState;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface UploadEntityRepository extends JpaRepository<UploadDatabaseEntity, Long> {

    Optional<UploadDatabaseEntity> findByUuid(UUID uuid);

    @Modifying
    @Transactional
    @Query("UPDATE UploadDatabaseEntity u SET u.storageUploadId = :storageUploadId"
            + " WHERE u.uuid = :uuid AND u.storageUploadId IS NULL")
    int attachStorageUploadId(@Param("uuid") UUID uuid, @Param("storageUploadId") String storageUploadId);

    /**
     * Only a row still in the from state is updated. Concurrent callers racing on the same
     * transition get 1 for one caller and 0 for the rest.
     */
    @Modifying
    @Transactional
    @Query("UPDATE UploadDatabaseEntity u SET u.state = :to"
            + " WHERE u.uuid = :uuid AND u.state = :from")
    int transition(@Param("uuid") UUID uuid, @Param("from") UploadState from, @Param("to") UploadState to);

    /**
     * The terminal collection is bound into NOT IN, so rows already in any terminal state are left
     * unchanged.
     */
    @Modifying
    @Transactional
    @Query("UPDATE UploadDatabaseEntity u SET u.state = :aborted"
            + " WHERE u.uuid = :uuid AND u.state NOT IN :terminal")
    int abort(
            @Param("uuid") UUID uuid,
            @Param("aborted") UploadState aborted,
            @Param("terminal") Collection<UploadState> terminal);

    /**
     * This selects rows in the given states with expiresAt at or before the given epoch
     * milliseconds, sorted ascending and capped by limit.
     */
    List<UploadDatabaseEntity> findByStateInAndExpiresAtLessThanEqualOrderByExpiresAtAsc(
            Collection<UploadState> states, long expiresAt, Limit limit);

    List<UploadDatabaseEntity> findByStateIn(Collection<UploadState> states, Limit limit);

    @Modifying
    @Transactional
    @Query("DELETE FROM UploadDatabaseEntity u WHERE u.uuid = :uuid")
    int deleteByUuid(@Param("uuid") UUID uuid);
}
