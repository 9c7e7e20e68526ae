/*
 * Spring Data repository over STORAGE_UPLOAD_PART rows, one per (upload, part number). Writes go
 * through a native MySQL-style upsert that binds the upload uuid as raw bytes. Lookups and deletes
 * use derived or JPQL queries keyed on the mapped UUID attribute. Each modifying method joins an
 * active transaction or opens its own.
 */
package com.dravanix.storage.domain.upload.infrastructure.db;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.NativeQuery;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface UploadPartEntityRepository extends JpaRepository<UploadPartDatabaseEntity, Long> {

    /**
     * Insert-or-replace semantics keyed on {@code (UPLOAD_UUID, PART_NUMBER)}.
     * Re-recording a part overwrites size / etag / digest.
     */
    @Modifying
    @Transactional
    @NativeQuery(
            """
            INSERT INTO STORAGE_UPLOAD_PART
                (UPLOAD_UUID, PART_NUMBER, SIZE_IN_BYTE, ETAG, DIGEST)
            VALUES (:uploadUuid, :partNumber, :sizeInByte, :etag, :digest)
            ON DUPLICATE KEY UPDATE
                SIZE_IN_BYTE = VALUES(SIZE_IN_BYTE),
                ETAG = VALUES(ETAG),
                DIGEST = VALUES(DIGEST)
            """)
    void upsert(
            @Param("uploadUuid") byte[] uploadUuid,
            @Param("partNumber") int partNumber,
            @Param("sizeInByte") long sizeInByte,
            @Param("etag") String etag,
            @Param("digest") String digest);

    /**
     * Derived query; empty when that part number has not been recorded for the upload.
     */
    Optional<UploadPartDatabaseEntity> findByUploadUuidAndPartNumber(UUID uploadUuid, int partNumber);

    /**
     * Rows come back sorted by part number, part 1 first; an unknown upload gives an empty list.
     */
    List<UploadPartDatabaseEntity> findByUploadUuidOrderByPartNumberAsc(UUID uploadUuid);

    /**
     * Bulk JPQL delete that runs straight against the table, skipping entity lifecycle handling.
     * It returns the deleted row count, which is 0 for an upload with no parts.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM UploadPartDatabaseEntity p WHERE p.uploadUuid = :uploadUuid")
    int deleteAllForUpload(@Param("uploadUuid") UUID uploadUuid);

    /**
     * Conditional delete returning 1 when the row still carries the given etag. It returns 0 when
     * the part is missing or was re-recorded with another etag, so a caller holding a stale etag
     * cannot remove a newer part.
     */
    @Modifying
    @Transactional
    @Query(
            "DELETE FROM UploadPartDatabaseEntity p "
                    + "WHERE p.uploadUuid = :uploadUuid AND p.partNumber = :partNumber AND p.etag = :etag")
    int deleteIfEtagMatches(
            @Param("uploadUuid") UUID uploadUuid,
            @Param("partNumber") int partNumber,
            @Param("etag") String etag);
}
