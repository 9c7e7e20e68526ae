/*
 * Entry point for a context to claim a stored file, checked against an expected byte size. The
 * outcome is a sealed Result, so a switch over it can cover Claimed and Rejected exhaustively.
 */
package com.dravanix.storage.file;

import com.dravanix.storage.common.OwningContext;

/**
 * Driver port: claims a stored file for the calling bounded context.
 */
public interface ClaimFile {
    /**
     * Claims the given file, marking it as owned by the calling context.
     *
     * @param fileId     the file identifier
     * @param owner      the bounded context claiming the file
     * @param sizeInByte the size the caller expects the file to be
     * @return the result of the claim attempt
     */
    Result claim(StoredFileId fileId, OwningContext owner, long sizeInByte);

    sealed interface Result {
        record Claimed() implements Result {
        }

        /**
         * A rejection carries its reason as a free-form code string rather than an enum.
         */
        record Rejected(String errorCode) implements Result {
        }
    }
}
