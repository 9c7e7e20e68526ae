/*
 * JPA static metamodel for StoredFileDatabaseEntity: the String constants name each persistent
 * attribute for string-based criteria or queries, and the typed attributes let criteria code refer
 * to them with compile-time types.
 */
package com.dravanix.storage.domain.file.infrastructure.db;

import com.dravanix.storage.common.OwningContext;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.UUID;

@StaticMetamodel(StoredFileDatabaseEntity.class)
public abstract class StoredFileDatabaseEntity_ {

    /**
     * Each value must equal the entity's field name exactly, because attributes are resolved by
     * that name.
     */
    public static final String ID = "id";
    public static final String UUID = "uuid";
    public static final String OWNER = "owner";
    public static final String STATE = "state";
    public static final String SIZE_IN_BYTE = "sizeInByte";
    public static final String CREATED_AT = "createdAt";
    public static final String CLAIMED_AT = "claimedAt";
    public static final String DELETION_REQUESTED_AT = "deletionRequestedAt";

    /**
     * Static and volatile because the persistence provider assigns these when the persistence unit
     * starts; until then they hold null.
     */
    public static volatile EntityType<StoredFileDatabaseEntity> class_;

    public static volatile SingularAttribute<StoredFileDatabaseEntity, Long> id;
    public static volatile SingularAttribute<StoredFileDatabaseEntity, UUID> uuid;
    public static volatile SingularAttribute<StoredFileDatabaseEntity, OwningContext> owner;
    public static volatile SingularAttribute<StoredFileDatabaseEntity, StoredFileDatabaseEntity.State> state;
    public static volatile SingularAttribute<StoredFileDatabaseEntity, Long> sizeInByte;
    public static volatile SingularAttribute<StoredFileDatabaseEntity, Long> createdAt;
    public static volatile SingularAttribute<StoredFileDatabaseEntity, Long> claimedAt;
    public static volatile SingularAttribute<StoredFileDatabaseEntity, Long> deletionRequestedAt;
}
