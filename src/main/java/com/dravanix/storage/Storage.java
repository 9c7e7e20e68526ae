/*
 * Outward storage port: it starts uploads under a time-limited permit, reports whether a file is
 * present, deletes stored files and cleans up storage. Failures come back as values rather than
 * exceptions. initiateUpload yields an Either whose left side is an InitiateUploadError, and
 * discardFile yields an Optional that is empty on success.
 */
package com.dravanix.storage;

import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.file.DiscardFileError;
import com.dravanix.storage.file.StoredFileId;
import com.dravanix.storage.upload.InitiateUploadError;
import com.dravanix.storage.upload.InitiatedUpload;

import io.vavr.control.Either;

import java.time.Duration;
import java.util.Optional;

public interface Storage {
    /**
     * Initiates a new upload and obtains a permit to upload its content.
     *
     * @param fileId   the file identifier
     * @param owner    the bounded context owning the file
     * @param size     the declared size of the file
     * @param validity how long the permit stays valid
     * @return the initiated upload, or the reason it could not be initiated
     */
    Either<InitiateUploadError, InitiatedUpload> initiateUpload(StoredFileId fileId, OwningContext owner, FileSize size, Duration validity);

    /**
     * Deletes a stored file from the underlying storage.
     *
     * @param fileId the file identifier
     * @return empty on success, or the error reason if the file could not be deleted
     */
    Optional<DiscardFileError> discardFile(StoredFileId fileId);

    /**
     * Checks whether a file is present in the underlying storage.
     *
     * @param fileId the file identifier
     * @return true if the file exists
     */
    boolean fileExists(StoredFileId fileId);

    /**
     * Takes no argument and returns nothing, so its signature gives the caller no result or error
     * value from the cleanup.
     */
    void cleanupStorage();
}
