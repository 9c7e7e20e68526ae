/*
 * Reasons an upload cannot start: the file already exists, or the requested validity duration is
 * not accepted.
 */
package com.dravanix.storage.upload;

public enum InitiateUploadError {
    ALREADY_EXISTS,
    INVALID_DURATION
}
