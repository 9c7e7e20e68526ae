/*
 * Maps one stored file to a row of STORAGE_STORED_FILE, holding its UUID, owner, size, lifecycle
 * state and the epoch-millisecond time of each state change; StoredFileDatabaseRepository converts
 * it to and from the domain StoredFile.
 */
package com.dravanix.storage.domain.file.infrastructure.db;

import com.dravanix.storage.common.OwningContext;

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
import lombok.experimental.FieldDefaults;

@Data
@Entity
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = false)
@Table(name = "STORAGE_STORED_FILE")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class StoredFileDatabaseEntity {

    /**
     * Filled by the database on insert; an entity built with the no-arg constructor holds 0 until
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    long id;

    @Column(name = "UUID", nullable = false, unique = true)
    UUID uuid;

    @Column(name = "OWNER", nullable = false)
    @Enumerated(EnumType.STRING)
    OwningContext owner;

    @Column(name = "STATE", nullable = false)
    @Enumerated(EnumType.STRING)
    State state;

    @Column(name = "SIZE_IN_BYTE", nullable = false)
    long sizeInByte;

    @Column(name = "CREATED_AT", nullable = false)
    long createdAt;

    /**
     * Null until the file leaves UNCLAIMED.
     */
    @Column(name = "CLAIMED_AT")
    Long claimedAt;

    @Column(name = "DELETION_REQUESTED_AT")
    Long deletionRequestedAt;

    /**
     * Stored by constant name, so renaming a constant breaks reading rows written under the old
     * name.
     */
    public enum State { UNCLAIMED, CLAIMED, DELETION_REQUESTED }
}
