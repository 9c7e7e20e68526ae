/*
 * Checks two small value types: a content digest read from hex text, compared by its bytes and
 * refusing bad text, and an upload permit that exists only for a non-blank token.
 */
package com.dravanix.storage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import com.dravanix.storage.common.ContentDigest;
import com.dravanix.storage.upload.UploadPermit;

import org.junit.jupiter.api.Test;

class StorageValuesTest {

    private static final String HEX = "666b05205cfc6a15e11522f37f848035a65aa807df297a5fa95b7989b20e00ea";

    @Test
    void aDigestReadBackFromHexMatchesOnlyTheSameBytes() {
        ContentDigest digest = ContentDigest.fromHex(HEX);

        assertThat(digest.hex()).isEqualTo(HEX);
        // Upper-case hex is accepted and gives the same bytes, while changing each 6 to 7 gives
        // different bytes.
        assertThat(digest.matches(ContentDigest.fromHex(HEX.toUpperCase()))).isTrue();
        assertThat(digest.matches(ContentDigest.fromHex(HEX.replace('6', '7')))).isFalse();
        // Dropping two characters leaves a shorter hex string, and x is not a hex digit, so both
        // are refused.
        assertThatIllegalArgumentException().isThrownBy(() -> ContentDigest.fromHex(HEX.substring(2)));
        assertThatIllegalArgumentException().isThrownBy(() -> ContentDigest.fromHex(HEX.replace('6', 'x')));
    }

    @Test
    void aBlankPermitIsNoPermit() {
        assertThat(UploadPermit.from("  ")).isEmpty();
        assertThat(UploadPermit.from(null)).isEmpty();
        assertThat(UploadPermit.from("token")).hasValueSatisfying(permit -> assertThat(permit.token()).isEqualTo("token"));
    }
}
