/*
 * Static JPA metamodel for the upload-part entity. The string constants name each persistent
 * attribute for string-keyed queries. The persistence provider fills in the volatile typed
 * attribute fields when the persistence unit starts, so they are null before then.
 */
package com.dravanix.storage.domain.upload.infrastructure.db;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.UUID;

/**
 * JPA metamodel for {@link com.dravanix.storage.domain.upload.infrastructure.db.UploadPartDatabaseEntity}.
 */
@StaticMetamodel(UploadPartDatabaseEntity.class)
public abstract class UploadPartDatabaseEntity_ {

    /**
     * Each constant must equal the matching entity field name exactly; renaming a field without
     * updating its constant breaks string-keyed criteria.
     */
    public static final String ID = "id";
    public static final String UPLOAD_UUID = "uploadUuid";
    public static final String PART_NUMBER = "partNumber";
    public static final String SIZE_IN_BYTE = "sizeInByte";
    public static final String ETAG = "etag";
    public static final String DIGEST = "digest";

    public static volatile EntityType<UploadPartDatabaseEntity> class_;

    public static volatile SingularAttribute<UploadPartDatabaseEntity, Long> id;
    public static volatile SingularAttribute<UploadPartDatabaseEntity, UUID> uploadUuid;
    public static volatile SingularAttribute<UploadPartDatabaseEntity, Integer> partNumber;
    public static volatile SingularAttribute<UploadPartDatabaseEntity, Long> sizeInByte;
    public static volatile SingularAttribute<UploadPartDatabaseEntity, String> etag;
    public static volatile SingularAttribute<UploadPartDatabaseEntity, String> digest;
}
