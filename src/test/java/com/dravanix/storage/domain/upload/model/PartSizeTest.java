/*
 * Checks the part size chosen for a total upload size: 16 MiB up to 256 MiB, 32 MiB up to 1 GiB,
 * 64 MiB up to 64 GiB and 128 MiB above, each upper edge staying in the lower band.
 */
package com.dravanix.storage.domain.upload.model;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class PartSizeTest {

    private static final long MIB = 1024 * 1024;
    private static final long GIB = 1024 * MIB;

    @Test
    void bandsIncludeTheirUpperEdge() {
        assertThat(PartSize.forTotalSize(0)).isEqualTo(16 * MIB);
        assertThat(PartSize.forTotalSize(256 * MIB)).isEqualTo(16 * MIB);
        assertThat(PartSize.forTotalSize(256 * MIB + 1)).isEqualTo(32 * MIB);
        assertThat(PartSize.forTotalSize(GIB)).isEqualTo(32 * MIB);
        assertThat(PartSize.forTotalSize(GIB + 1)).isEqualTo(64 * MIB);
        assertThat(PartSize.forTotalSize(64 * GIB)).isEqualTo(64 * MIB);
        assertThat(PartSize.forTotalSize(64 * GIB + 1)).isEqualTo(128 * MIB);
    }
}
