/*
 * Exercises the disk-backed multipart store in a fresh temporary directory, where each test begins
 * one upload, sends parts with a declared size and SHA-256 digest, then completes or aborts it.
 * Results are Either-style values, read with get() on success and getLeft() for the error. A
 * refused part must leave nothing stored. Completion must match the stored part list and total
 * exactly, and it writes the parts joined by part number.
 */
package com.dravanix.storage.domain.upload.infrastructure.disk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.dravanix.storage.common.ContentDigest;
import com.dravanix.storage.upload.MultipartUploads.CompleteError;
import com.dravanix.storage.upload.MultipartUploads.PartError;
import com.dravanix.storage.upload.PartRef;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDiskMultipartUploadsTest {

    /**
     * JUnit gives each test a new empty directory, so no parts or objects carry over between
     * tests.
     */
    @TempDir
    Path directory;

    private LocalDiskMultipartUploads store;
    private final UUID fileId = UUID.randomUUID();
    private String uploadId;

    @BeforeEach
    void begin() throws Exception {
        store = new LocalDiskMultipartUploads(directory);
        // The upload id from begin is used by every test and by the put helper.
        uploadId = store.begin(fileId, 10).get();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static ContentDigest sha256(byte[] content) throws Exception {
        return ContentDigest.fromBytes(MessageDigest.getInstance("SHA-256").digest(content));
    }

    /**
     * Declares the true length and digest, so the part is accepted and its PartRef can be
     * unwrapped.
     */
    private PartRef put(int partNumber, byte[] content) throws Exception {
        return store.uploadPart(fileId, uploadId, partNumber, content.length, sha256(content),
                new ByteArrayInputStream(content)).get();
    }

    @Test
    void aPartOfTheWrongSizeOrDigestIsRefusedAndLeavesNoPart() throws Exception {
        byte[] content = bytes("abcd");

        // Four bytes are sent, and a declared size of 5 or of 3 is refused either way; a digest of
        // other bytes gives a digest error instead.
        assertThat(store.uploadPart(fileId, uploadId, 1, 5, sha256(content), new ByteArrayInputStream(content))
                .getLeft()).isEqualTo(PartError.SIZE_MISMATCH);
        assertThat(store.uploadPart(fileId, uploadId, 1, 3, sha256(content), new ByteArrayInputStream(content))
                .getLeft()).isEqualTo(PartError.SIZE_MISMATCH);
        assertThat(store.uploadPart(fileId, uploadId, 1, 4, sha256(bytes("abce")), new ByteArrayInputStream(content))
                .getLeft()).isEqualTo(PartError.DIGEST_MISMATCH);
        assertThat(store.uploadPart(fileId, UUID.randomUUID().toString(), 1, 4, sha256(content),
                new ByteArrayInputStream(content)).getLeft()).isEqualTo(PartError.NO_SUCH_UPLOAD);
        // None of the refused attempts, including the one against an unknown upload id, left a
        // part behind.
        assertThat(store.listParts(fileId, uploadId).get()).isEmpty();
    }

    @Test
    void completeRefusesAPartListThatDoesNotMatchWhatIsStored() throws Exception {
        PartRef first = put(1, bytes("abcde"));
        PartRef second = put(2, bytes("fgh"));
        // Same part number and size as the stored second part, but the digest of other bytes, so
        // it does not match what is stored.
        PartRef replaced = new PartRef(2, sha256(bytes("xyz")).hex(), sha256(bytes("xyz")), 3);

        assertThat(store.complete(fileId, uploadId, 8, List.of(first)).getLeft()).isEqualTo(CompleteError.PART_MISMATCH);
        assertThat(store.complete(fileId, uploadId, 8, List.of(first, replaced)).getLeft())
                .isEqualTo(CompleteError.PART_MISMATCH);
        // The stored parts total 5 + 3 = 8 bytes, so a declared total of 9 is refused.
        assertThat(store.complete(fileId, uploadId, 9, List.of(first, second)).getLeft())
                .isEqualTo(CompleteError.PART_MISMATCH);
        assertThat(store.complete(fileId, UUID.randomUUID().toString(), 8, List.of(first, second)).getLeft())
                .isEqualTo(CompleteError.NO_SUCH_UPLOAD);
        assertThat(store.isCompleted(fileId)).isFalse();
    }

    @Test
    void completeJoinsThePartsInOrder() throws Exception {
        PartRef second = put(2, bytes("fgh"));
        // Part 1 is sent twice; the later "abcde" replaces "zzzzz", as the eTag listed below
        // shows.
        put(1, bytes("zzzzz"));
        PartRef first = put(1, bytes("abcde"));

        assertThat(store.listParts(fileId, uploadId).get()).extracting("partNumber", "eTag")
                .containsExactly(tuple(1, first.eTag()),
                        tuple(2, second.eTag()));
        // The list is given out of order, yet the object joins part 1 then part 2: "abcde" + "fgh"
        // = "abcdefgh", 8 bytes.
        assertThat(store.complete(fileId, uploadId, 8, List.of(second, first)).get().sizeInByte()).isEqualTo(8);
        assertThat(Files.readAllBytes(directory.resolve("objects").resolve(fileId.toString())))
                .isEqualTo(bytes("abcdefgh"));
        assertThat(store.isCompleted(fileId)).isTrue();
        // Completion also removes the stored parts.
        assertThat(store.listParts(fileId, uploadId).get()).isEmpty();
    }

    @Test
    void abortLeavesNoParts() throws Exception {
        put(1, bytes("abcde"));

        store.abort(fileId, uploadId);
        // Aborting again, and with a null upload id, must return normally for the test to pass.
        store.abort(fileId, null);

        assertThat(store.listParts(fileId, uploadId).get()).isEmpty();
    }
}
