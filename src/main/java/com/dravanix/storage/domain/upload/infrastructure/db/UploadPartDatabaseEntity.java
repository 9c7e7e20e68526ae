/*
 * JPA entity mapped to STORAGE_UPLOAD_PART that records one uploaded part per row: its part
 * number, byte size, ETag and digest. The row links to its upload through the upload's UUID value,
 * with no JPA relationship, so deleting an upload row does not remove its part rows through this
 * mapping.
 */
package com.dravanix.storage.domain.upload.infrastructure.db;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "STORAGE_UPLOAD_PART")
@Data
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class UploadPartDatabaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "UPLOAD_UUID", nullable = false)
    private UUID uploadUuid;

    /**
     * No uniqueness is declared here for the pair of upload UUID and part number.
     */
    @Column(name = "PART_NUMBER", nullable = false)
    private int partNumber;

    @Column(name = "SIZE_IN_BYTE", nullable = false)
    private long sizeInByte;

    @Column(name = "ETAG", nullable = false)
    private String etag;

    @Column(name = "DIGEST", nullable = false)
    private String digest;
}
