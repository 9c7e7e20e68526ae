/*
 * STAND-IN, not part of the storage: it plays the owning contexts (SECUROOMS, SECUMAILS), which
 * live outside this project. It claims every file that CompleteUpload offers, keeping none of those
 * contexts' own rules, and plays their part toward the Storage port over HTTP under
 * /owning-contexts, so the started service can be used with curl: start an upload, ask whether a
 * file exists, discard a file.
 */
package com.dravanix.stubs;

import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.storage.Storage;
import com.dravanix.storage.StorageApiPaths;
import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.file.ClaimFile;
import com.dravanix.storage.file.StoredFileId;
import com.dravanix.storage.upload.InitiateUploadError;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Log4j2
@RestController
@RequestMapping("/owning-contexts")
@RequiredArgsConstructor
public class OwningContextsStandIn implements ClaimFile {

    private final Storage storage;

    @Override
    public Result claim(StoredFileId fileId, OwningContext owner, long sizeInByte) {
        log.info("Stand-in {} claims file [{}] of {} byte(s)", owner, fileId.id(), sizeInByte);
        return new Result.Claimed();
    }

    /** fileId is optional; validity is an ISO-8601 duration such as PT1H. */
    public record StartUpload(UUID fileId, OwningContext owner, long sizeInByte, Duration validity) {
    }

    @PostMapping("/uploads")
    public ResponseEntity<Object> startUpload(@RequestBody StartUpload request) {
        StoredFileId fileId = StoredFileId.from(request.fileId() != null ? request.fileId() : UUID.randomUUID());
        return storage.initiateUpload(fileId, request.owner(), new FileSize(request.sizeInByte()), request.validity())
                .<ResponseEntity<Object>>map(upload -> ResponseEntity.status(HttpStatus.CREATED).body(Map.of(
                        "fileId", fileId.id(),
                        "permit", upload.permit().token(),
                        "partSizeInByte", upload.partSizeInByte(),
                        "partCount", upload.partCount(),
                        "uploadPartPath", StorageApiPaths.uploadPartPath(fileId),
                        "completeUploadPath", StorageApiPaths.completeUploadPath(fileId),
                        "abortUploadPath", StorageApiPaths.abortUploadPath(fileId))))
                .getOrElseGet(error -> ResponseEntity.status(error == InitiateUploadError.ALREADY_EXISTS
                        ? HttpStatus.CONFLICT : HttpStatus.BAD_REQUEST).body(Map.of("error", error.name())));
    }

    @GetMapping("/files/{fileId}")
    public Map<String, Boolean> fileExists(@PathVariable UUID fileId) {
        return Map.of("exists", storage.fileExists(StoredFileId.from(fileId)));
    }

    @DeleteMapping("/files/{fileId}")
    public ResponseEntity<Object> discardFile(@PathVariable UUID fileId) {
        return storage.discardFile(StoredFileId.from(fileId))
                .<ResponseEntity<Object>>map(error -> ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", error.name())))
                .orElseGet(() -> ResponseEntity.noContent().build());
    }
}
