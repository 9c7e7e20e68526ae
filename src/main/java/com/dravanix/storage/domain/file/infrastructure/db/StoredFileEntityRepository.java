/*
 * Spring Data JPA access to stored-file rows: derived lookups by UUID and by state, plus JPQL
 * updates that change a row only while it is still in the expected state and return how many rows
 * they affected.
 */
package com.dravanix.storage.domain.file.infrastructure.db;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface StoredFileEntityRepository extends JpaRepository<StoredFileDatabaseEntity, Long> {

    Optional<StoredFileDatabaseEntity> findByUuid(UUID uuid);

    /**
     * Limit caps the result size; the method name sets no ordering.
     */
    List<StoredFileDatabaseEntity> findByState(StoredFileDatabaseEntity.State state, Limit limit);

    /**
     * Sets claimedAt with the state; the result is 0 or 1 because UUID is unique, and the state
     * check in WHERE makes test and change one statement.
     */
    @Modifying
    @Transactional
    @Query("UPDATE StoredFileDatabaseEntity f SET f.state = :to, f.claimedAt = :at WHERE f.uuid = :uuid AND f.state = :from")
    int claim(@Param("uuid") UUID uuid,
              @Param("from") StoredFileDatabaseEntity.State from,
              @Param("to") StoredFileDatabaseEntity.State to,
              @Param("at") long at);

    @Modifying
    @Transactional
    @Query("UPDATE StoredFileDatabaseEntity f SET f.state = :to, f.deletionRequestedAt = :at WHERE f.uuid = :uuid AND f.state = :from")
    int requestDeletion(@Param("uuid") UUID uuid,
                        @Param("from") StoredFileDatabaseEntity.State from,
                        @Param("to") StoredFileDatabaseEntity.State to,
                        @Param("at") long at);

    /**
     * A bulk JPQL delete, so entities already loaded in the persistence context are not updated.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM StoredFileDatabaseEntity f WHERE f.uuid = :uuid")
    int deleteByUuid(@Param("uuid") UUID uuid);
}
