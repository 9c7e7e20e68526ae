/*
 * Domain event recording that an upload ended without completing, either aborted or expired, for a
 * given file and owning context.
 */
package com.dravanix.storage.upload;

import com.dravanix.domain.commons.model.DomainEvent;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.common.OwningContext;

import java.util.Objects;
import java.util.UUID;

public record UploadAbandoned(UUID eventId, UniformPreciseTime when, UUID fileId, OwningContext owner,
                              Reason reason) implements DomainEvent {
    public enum Reason {ABORTED, EXPIRED}

    /**
     * All five components are required; the factories below supply the event id and the time.
     */
    public UploadAbandoned {
        Objects.requireNonNull(eventId, "eventId cannot be null");
        Objects.requireNonNull(when, "when cannot be null");
        Objects.requireNonNull(fileId, "fileId cannot be null");
        Objects.requireNonNull(owner, "owner cannot be null");
        Objects.requireNonNull(reason, "reason cannot be null");
    }

    /**
     * Each factory stamps a fresh random event id and the current UniformPreciseTime, and they
     * differ only in the Reason.
     */
    public static UploadAbandoned aborted(UUID fileId, OwningContext owner) {
        return new UploadAbandoned(UUID.randomUUID(), UniformPreciseTime.now(), fileId, owner, Reason.ABORTED);
    }

    public static UploadAbandoned expired(UUID fileId, OwningContext owner) {
        return new UploadAbandoned(UUID.randomUUID(), UniformPreciseTime.now(), fileId, owner, Reason.EXPIRED);
    }

    @Override
    public UUID getEventId() {
        return eventId;
    }

    /**
     * The file id serves as the aggregate id, so all events for one file are grouped under it.
     */
    @Override
    public UUID getAggregateId() {
        return fileId;
    }

    @Override
    public UniformPreciseTime getWhen() {
        return when;
    }
}
