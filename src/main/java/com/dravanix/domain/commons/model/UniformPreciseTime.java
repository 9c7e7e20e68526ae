/*
 * A point in time held at one uniform precision, epoch milliseconds, so a value read back from an
 * epoch-millisecond column equals the one that was written.
 */
package com.dravanix.domain.commons.model;

import java.time.Instant;

import lombok.Value;

@Value
public class UniformPreciseTime {
    long epochMilli;

    public static UniformPreciseTime now() {
        return from(Instant.now());
    }

    public static UniformPreciseTime from(long epochMilli) {
        return new UniformPreciseTime(epochMilli);
    }

    public static UniformPreciseTime from(Instant instant) {
        return new UniformPreciseTime(instant.toEpochMilli());
    }

    public long toEpochMilli() {
        return epochMilli;
    }
}
