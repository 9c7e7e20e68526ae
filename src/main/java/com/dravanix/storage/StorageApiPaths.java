/*
 * Builds the Storage API's URL paths from one chain of prefixes, so every per-upload path hangs
 * off the same uploads collection.
 */
package com.dravanix.storage;

import com.dravanix.storage.file.StoredFileId;

/**
 * Canonical URL paths for the Storage API, kept in one place so all callers build the same paths.
 */
public final class StorageApiPaths {
    public static final String STORAGE_API_PATH_PREFIX = "/api/storage";
    public static final String STORAGE_API_V1_PATH_PREFIX = STORAGE_API_PATH_PREFIX + "/v1";
    public static final String UPLOADS_PATH = STORAGE_API_V1_PATH_PREFIX + "/uploads";

    private StorageApiPaths() {
    }

    /**
     * For a file whose id is the UUID u, this yields /api/storage/v1/uploads/u/parts, with the id
     * rendered by UUID.toString.
     */
    public static String uploadPartPath(StoredFileId fileId) {
        return UPLOADS_PATH + "/" + fileId.id() + "/parts";
    }

    public static String completeUploadPath(StoredFileId fileId) {
        return UPLOADS_PATH + "/" + fileId.id() + "/complete";
    }

    /**
     * Aborting addresses the upload resource itself, with no trailing segment.
     */
    public static String abortUploadPath(StoredFileId fileId) {
        return UPLOADS_PATH + "/" + fileId.id();
    }
}
