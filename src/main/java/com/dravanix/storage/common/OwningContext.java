/*
 * Names the two contexts a stored file can belong to; it is passed when starting uploads and when
 * claiming files.
 */
package com.dravanix.storage.common;

/**
 * The bounded context that owns a stored file.
 */
public enum OwningContext {
    SECUROOMS,
    SECUMAILS
}
