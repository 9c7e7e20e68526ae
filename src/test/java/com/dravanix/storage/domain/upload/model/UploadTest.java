/*
 * Checks how an upload is cut into parts of a fixed size, numbered from 1, with a shorter last
 * part for any remainder.
 */
package com.dravanix.storage.domain.upload.model;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.common.OwningContext;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class UploadTest {

    private static final long MIB = 1024 * 1024;

    private static Upload upload(long totalSizeInByte, long partSizeInByte) {
        return new Upload(UUID.randomUUID(), OwningContext.SECUROOMS, UploadState.INITIATED, "hash", null,
                totalSizeInByte, partSizeInByte, UniformPreciseTime.now(), UniformPreciseTime.now());
    }

    @Test
    void partLayoutEndsWithTheRemainder() {
        Upload upload = upload(100 * MIB, 32 * MIB);

        // 100 MiB in 32 MiB parts needs 4 parts; part 4 starts at 3 × 32 = 96 MiB and holds the
        // remaining 100 − 96 = 4 MiB.
        assertThat(upload.partCount()).isEqualTo(4);
        assertThat(upload.offsetOf(4)).isEqualTo(96 * MIB);
        assertThat(upload.sizeOf(3)).isEqualTo(32 * MIB);
        assertThat(upload.sizeOf(4)).isEqualTo(4 * MIB);
        // An exact multiple adds no empty last part, and a zero size has no parts at all.
        assertThat(upload(64 * MIB, 32 * MIB).partCount()).isEqualTo(2);
        assertThat(upload(0, 32 * MIB).partCount()).isZero();
    }

    @Test
    void partNumbersOutsideTheLayoutAreInvalid() {
        Upload upload = upload(100 * MIB, 32 * MIB);

        // Only 1 through partCount are valid part numbers, so a zero-size upload accepts none.
        assertThat(upload.isValidPartNumber(0)).isFalse();
        assertThat(upload.isValidPartNumber(1)).isTrue();
        assertThat(upload.isValidPartNumber(4)).isTrue();
        assertThat(upload.isValidPartNumber(5)).isFalse();
        assertThat(upload(0, 32 * MIB).isValidPartNumber(1)).isFalse();
    }
}
