/*
 * Checks that parsing a digest header picks out the SHA-256 entry, whatever the case of its key,
 * and gives nothing when that entry is absent, not wrapped in colons, not Base64, empty or not 32
 * bytes long.
 */
package com.dravanix.storage.domain.upload.infrastructure.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ContentDigestHeaderTest {

    @Test
    void parsesTheSha256EntryAmongOthers() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("part".getBytes(StandardCharsets.UTF_8));
        String value = Base64.getEncoder().encodeToString(digest);

        // The sha-512 entry comes first and is skipped; the parsed hex must equal the hex of the
        // SHA-256 of "part" computed above.
        assertThat(ContentDigestHeader.parse("sha-512=:AAAA:, SHA-256=:" + value + ":"))
                .hasValueSatisfying(parsed -> assertThat(parsed.hex()).isEqualTo(HexFormat.of().formatHex(digest)));
    }

    @Test
    void anotherKeyOnlyGivesNothing() {
        assertThat(ContentDigestHeader.parse("sha-512=:AAAA:")).isEmpty();
    }

    @Test
    void malformedOrWronglySizedValuesGiveNothing() {
        String twentyBytes = Base64.getEncoder().encodeToString(new byte[20]);
        String thirtyTwoBytes = Base64.getEncoder().encodeToString(new byte[32]);

        // Without the surrounding colons even a 32-byte value is refused; 20 bytes is refused as
        // the wrong length for SHA-256.
        assertThat(ContentDigestHeader.parse("sha-256=" + thirtyTwoBytes)).isEmpty();
        assertThat(ContentDigestHeader.parse("sha-256=:not base64!:")).isEmpty();
        assertThat(ContentDigestHeader.parse("sha-256=:" + twentyBytes + ":")).isEmpty();
        assertThat(ContentDigestHeader.parse("sha-256=::")).isEmpty();
    }
}
