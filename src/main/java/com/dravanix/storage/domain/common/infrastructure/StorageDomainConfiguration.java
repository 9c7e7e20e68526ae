/*
 * Exposes the storage context's upload, upload-part and stored-file entity classes as one Set
 * bean.
 */
package com.dravanix.storage.domain.common.infrastructure;

import com.dravanix.storage.domain.file.infrastructure.db.StoredFileDatabaseEntity;
import com.dravanix.storage.domain.upload.infrastructure.db.UploadDatabaseEntity;
import com.dravanix.storage.domain.upload.infrastructure.db.UploadPartDatabaseEntity;

import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the storage bounded context's JPA entity classes.
 */
@Configuration(proxyBeanMethods = false)
public class StorageDomainConfiguration {

    /** The storage context's entity classes. */
    @Bean
    Set<Class<?>> storageDomainEntityClasses() {
        // Set.of returns an unmodifiable set and rejects duplicate elements, so each class may be
        // listed only once.
        return Set.of(
                UploadDatabaseEntity.class,
                UploadPartDatabaseEntity.class,
                StoredFileDatabaseEntity.class);
    }
}
