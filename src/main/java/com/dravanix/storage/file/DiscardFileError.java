/*
 * Reason a file could not be discarded; the only case is that it was not found.
 */
package com.dravanix.storage.file;

public enum DiscardFileError {
    NOT_FOUND
}
