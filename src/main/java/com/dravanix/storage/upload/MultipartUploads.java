/*
 * Port over the chunked upload lifecycle: begin returns an upload id, uploadPart streams each
 * numbered part and returns a PartRef, and complete joins the collected PartRefs into a
 * CompletedObject. abort discards an unfinished upload and delete removes a completed one. Every
 * call after begin needs both the file UUID and that upload id. Because PartRef rejects a size of
 * zero, an empty file cannot go through parts and is stored with putEmptyObject instead. Each
 * operation returns its errors as its own enum on the left of an Either.
 */
package com.dravanix.storage.upload;

import com.dravanix.storage.common.ContentDigest;

import io.vavr.control.Either;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * Internal port managing multipart uploads.
 * <p>
 * A part is rejected unless its size and SHA-256 match the declaration.
 */
public interface MultipartUploads {
    /**
     * @param fileId the file identifier
     * @param size   the declared size
     * @return the multipart upload id used to address all subsequent operations
     */
    Either<BeginError, String> begin(UUID fileId, long size);

    /**
     * Streams a part of the upload.
     *
     * @param partSize the declared byte count; the stream must yield exactly this many
     *                 bytes (otherwise {@link PartError#SIZE_MISMATCH})
     * @param digest   the declared SHA-256; the streamed bytes must match it
     *                 (otherwise {@link PartError#DIGEST_MISMATCH})
     */
    Either<PartError, PartRef> uploadPart(
        UUID fileId, String uploadId, int partNumber, long partSize, ContentDigest digest, InputStream content
    );

    /**
     * @param size  the total declared size
     * @param parts the references of the uploaded parts
     */
    Either<CompleteError, CompletedObject> complete(UUID fileId, String uploadId, long size, List<PartRef> parts);

    /**
     * Stores an empty object in one step.
     */
    Either<CompleteError, CompletedObject> putEmptyObject(UUID fileId);

    /**
     * Aborts the given upload.
     */
    void abort(UUID fileId, String uploadId);

    /**
     * Deletes a completed object.
     */
    void delete(UUID fileId);

    /**
     * Lists the uploaded parts of the upload.
     */
    Either<ListPartsError, List<PartInfo>> listParts(UUID fileId, String uploadId);

    /**
     * Reports whether the object has been completed.
     */
    boolean isCompleted(UUID fileId);

    /**
     * Beginning an upload fails only for lack of space or on I/O.
     */
    enum BeginError {NOT_ENOUGH_SPACE, IO_ERROR}

    enum PartError {STORAGE_LOCKED, NOT_ENOUGH_SPACE, SIZE_MISMATCH, DIGEST_MISMATCH, NO_SUCH_UPLOAD, IO_ERROR}

    /**
     * PART_MISMATCH is kept apart from a missing upload, so callers can tell a bad part list from
     * an unknown upload id.
     */
    enum CompleteError {NO_SUCH_UPLOAD, PART_MISMATCH, IO_ERROR}

    enum ListPartsError {IO_ERROR}
}
