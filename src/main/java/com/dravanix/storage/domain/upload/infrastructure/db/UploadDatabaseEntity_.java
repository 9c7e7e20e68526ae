/*
 * JPA static metamodel for UploadDatabaseEntity, used to build type-safe criteria queries and
 * specifications. The string constants name each entity attribute, so they must match the Java
 * field names in UploadDatabaseEntity, not the column names. The volatile static attribute fields
 * start out null. The JPA provider fills them while it initialises the persistence unit, so
 * reading them any earlier gives null. The time and size attributes are typed Long because each
 * maps a primitive long field.
 */
package com.dravanix.storage.domain.upload.infrastructure.db;

import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.domain.upload.model.UploadState;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.UUID;

@StaticMetamodel(UploadDatabaseEntity.class)
public abstract class UploadDatabaseEntity_ {

    public static final String ID = "id";
    public static final String UUID = "uuid";
    public static final String OWNER = "owner";
    public static final String STATE = "state";
    public static final String PERMIT_HASH = "permitHash";
    public static final String STORAGE_UPLOAD_ID = "storageUploadId";
    public static final String TOTAL_SIZE_IN_BYTE = "totalSizeInByte";
    public static final String PART_SIZE_IN_BYTE = "partSizeInByte";
    public static final String EXPIRES_AT = "expiresAt";
    public static final String CREATED_AT = "createdAt";

    /**
     * This holds the entity type descriptor for UploadDatabaseEntity. The provider sets it along
     * with the attribute fields.
     */
    public static volatile EntityType<UploadDatabaseEntity> class_;

    public static volatile SingularAttribute<UploadDatabaseEntity, Long> id;
    public static volatile SingularAttribute<UploadDatabaseEntity, UUID> uuid;
    public static volatile SingularAttribute<UploadDatabaseEntity, OwningContext> owner;
    public static volatile SingularAttribute<UploadDatabaseEntity, UploadState> state;
    public static volatile SingularAttribute<UploadDatabaseEntity, String> permitHash;
    public static volatile SingularAttribute<UploadDatabaseEntity, String> storageUploadId;
    public static volatile SingularAttribute<UploadDatabaseEntity, Long> totalSizeInByte;
    public static volatile SingularAttribute<UploadDatabaseEntity, Long> partSizeInByte;
    public static volatile SingularAttribute<UploadDatabaseEntity, Long> expiresAt;
    public static volatile SingularAttribute<UploadDatabaseEntity, Long> createdAt;
}
