/*
 * JPA entity mapped to the STORAGE_UPLOAD table that holds one row per upload, keyed externally by
 * a unique UUID. UploadDatabaseRepository converts it to and from the domain Upload, and
 * UploadEntityRepository changes its state and storage upload id through conditional bulk updates.
 */
package com.dravanix.storage.domain.upload.infrastructure.db;

import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.domain.upload.model.UploadState;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "STORAGE_UPLOAD")
@Data
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class UploadDatabaseEntity {

    /**
     * This is a database-assigned surrogate key. It stays 0 on a new instance until save inserts
     * the row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /**
     * The uuid is the key that every lookup, update and delete uses. The numeric id is never used
     * for that.
     */
    @Column(name = "UUID", nullable = false, unique = true)
    private UUID uuid;

    @Column(name = "OWNER", nullable = false)
    @Enumerated(EnumType.STRING)
    private OwningContext owner;

    @Column(name = "STATE", nullable = false)
    @Enumerated(EnumType.STRING)
    private UploadState state;

    /**
     * This is the only required column with no conditional update in UploadEntityRepository, so it
     * keeps the value it had when the row was first saved.
     */
    @Column(name = "PERMIT_HASH", nullable = false)
    private String permitHash;

    /**
     * This column may be null. attachStorageUploadId fills it only while it is still null, so it
     * can be set at most once.
     */
    @Column(name = "STORAGE_UPLOAD_ID")
    private String storageUploadId;

    @Column(name = "TOTAL_SIZE_IN_BYTE", nullable = false)
    private long totalSizeInByte;

    @Column(name = "PART_SIZE_IN_BYTE", nullable = false)
    private long partSizeInByte;

    /**
     * This holds epoch milliseconds, taken from UniformPreciseTime.toEpochMilli. findExpired
     * compares it with the current time in the same unit.
     */
    @Column(name = "EXPIRES_AT", nullable = false)
    private long expiresAt;

    @Column(name = "CREATED_AT", nullable = false)
    private long createdAt;
}
