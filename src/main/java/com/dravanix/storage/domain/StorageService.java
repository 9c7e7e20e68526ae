/*
 * Implements the Storage port by handing each call to one collaborator. Upload initiation, discard
 * and cleanup go to their use-case services, and their results are returned unchanged. The
 * existence check reads the stored-file repository directly. The class holds no state beyond these
 * injected collaborators.
 */
package com.dravanix.storage.domain;

import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.storage.Storage;
import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.domain.file.application.DiscardFile;
import com.dravanix.storage.domain.file.model.StoredFiles;
import com.dravanix.storage.domain.upload.application.CleanupStorage;
import com.dravanix.storage.domain.upload.application.InitiateUpload;
import com.dravanix.storage.file.DiscardFileError;
import com.dravanix.storage.file.StoredFileId;
import com.dravanix.storage.upload.InitiateUploadError;
import com.dravanix.storage.upload.InitiatedUpload;

import io.vavr.control.Either;

import java.time.Duration;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Wires the storage use cases behind the {@link Storage} port.
 */
@Service
@RequiredArgsConstructor
public class StorageService implements Storage {

    private final InitiateUpload initiateUpload;
    private final DiscardFile discardFile;
    private final StoredFiles storedFiles;
    private final CleanupStorage cleanupStorage;

    @Override
    public Either<InitiateUploadError, InitiatedUpload> initiateUpload(
            StoredFileId fileId, OwningContext owner, FileSize size, Duration validity) {
        return initiateUpload.initiateUpload(fileId, owner, size, validity);
    }

    @Override
    public Optional<DiscardFileError> discardFile(StoredFileId fileId) {
        return discardFile.discardFile(fileId);
    }

    @Override
    public boolean fileExists(StoredFileId fileId) {
        // A file counts as existing whenever a row is found for its id, whatever its state. A file
        // already queued for deletion therefore still reports true until DeleteFile removes its
        // row.
        return storedFiles.findByUuid(fileId.id()).isPresent();
    }

    @Override
    public void cleanupStorage() {
        cleanupStorage.cleanupStorage();
    }
}
