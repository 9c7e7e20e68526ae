/*
 * Upload lifecycle states, grouped into terminal states and states that accept part writes.
 */
package com.dravanix.storage.domain.upload.model;

import java.util.Set;

/**
 * Lifecycle states of an upload session.
 */
public enum UploadState {
    INITIATED,
    UPLOADING,
    /**
     * COMPLETED belongs to neither set: it takes no part writes, yet it is not terminal and can
     * still expire.
     */
    COMPLETED,
    CLAIMED,
    ABORTED,
    FAILED,
    EXPIRED;

    /** Terminal states. */
    public static final Set<UploadState> TERMINAL = Set.of(CLAIMED, ABORTED, FAILED, EXPIRED);

    /** States that accept part writes. */
    public static final Set<UploadState> WRITABLE = Set.of(INITIATED, UPLOADING);

    public boolean isTerminal() {
        return TERMINAL.contains(this);
    }

    public boolean acceptsPartWrites() {
        return WRITABLE.contains(this);
    }
}
