/*
 * Drives the storage service end to end, through MockMvc for HTTP calls and through the Storage
 * bean directly, with all files written under a fresh temporary directory that
 * storage.local.directory points to. Helpers start an upload with Storage.initiateUpload, send
 * parts with the X-Upload-Permit and Content-Digest headers, and complete the upload. Tests then
 * check status codes and error fields, the stored upload state, the files on disk and the recorded
 * UploadAbandoned events. ClaimFile and MultipartUploads are spies, so one test can change a
 * single call for its own file while the rest run the real code.
 */
package com.dravanix;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.Storage;
import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.domain.file.model.StoredFiles;
import com.dravanix.storage.domain.upload.model.UploadState;
import com.dravanix.storage.domain.upload.model.Uploads;
import com.dravanix.storage.file.ClaimFile;
import com.dravanix.storage.file.DiscardFileError;
import com.dravanix.storage.file.StoredFileId;
import com.dravanix.storage.upload.InitiateUploadError;
import com.dravanix.storage.upload.InitiatedUpload;
import com.dravanix.storage.upload.MultipartUploads;
import com.dravanix.storage.upload.UploadAbandoned;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/** Each use of the storage through the started program, against the local MariaDB. */
@SpringBootTest
@AutoConfigureMockMvc
@RecordApplicationEvents
class StorageApplicationTest {

    private static final String UPLOADS = "/api/storage/v1/uploads/";
    /**
     * 16 MiB, or 16,777,216 bytes, the part size the service is expected to report.
     */
    private static final long PART = 16 * 1024 * 1024;
    /**
     * The directory is created once, when the class loads, and is shared by every test in the
     * class.
     */
    private static final Path DIRECTORY = temporaryDirectory();

    @Autowired MockMvc mvc;
    @Autowired Storage storage;
    @Autowired Uploads uploads;
    @Autowired StoredFiles storedFiles;
    @Autowired ApplicationEvents events;
    @Autowired ScheduledTaskHolder scheduledTasks;
    /**
     * This is the bounded executor from StorageApplication. Its completed-task count shows that
     * the async listener ran there.
     */
    @Autowired ThreadPoolTaskExecutor boundedEventTaskExecutor;
    /**
     * On a spy, unstubbed calls go to the real bean, and each stub below matches only its own
     * test's file id.
     */
    @MockitoSpyBean ClaimFile claimFile;
    @MockitoSpyBean MultipartUploads multipartUploads;

    /**
     * This runs before the context starts, so LocalDiskMultipartUploads is built over DIRECTORY.
     */
    @DynamicPropertySource
    static void storageDirectory(DynamicPropertyRegistry registry) {
        registry.add("storage.local.directory", DIRECTORY::toString);
    }

    private static Path temporaryDirectory() {
        try {
            return Files.createTempDirectory("storage-data");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private record Started(UUID id, String permit) {}

    /**
     * get() on the Either throws if initiation failed, so the test stops at once.
     */
    private Started start(long sizeInByte) {
        UUID id = UUID.randomUUID();
        InitiatedUpload upload = storage.initiateUpload(StoredFileId.from(id), OwningContext.SECUROOMS,
                new FileSize(sizeInByte), Duration.ofHours(1)).get();
        return new Started(id, upload.permit().token());
    }

    private static String digestOf(byte[] content) throws Exception {
        // The header value has the form "sha-256=:<standard Base64 of the SHA-256>:".
        return "sha-256=:" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content)) + ":";
    }

    private ResultActions putPart(Started upload, int partNumber, byte[] content, String digest) throws Exception {
        return mvc.perform(put(UPLOADS + upload.id() + "/parts/" + partNumber).content(content)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header("X-Upload-Permit", upload.permit()).header("Content-Digest", digest));
    }

    private ResultActions putPart(Started upload, int partNumber, byte[] content) throws Exception {
        // The digest is computed from the content that is sent, so only size or permit can fail.
        return putPart(upload, partNumber, content, digestOf(content));
    }

    private ResultActions complete(Started upload) throws Exception {
        return mvc.perform(post(UPLOADS + upload.id() + "/complete").header("X-Upload-Permit", upload.permit()));
    }

    private Started completed(byte[] content) throws Exception {
        // The declared size is the content length, and the whole file goes as part 1.
        Started upload = start(content.length);
        putPart(upload, 1, content).andExpect(status().isCreated());
        complete(upload).andExpect(status().isOk()).andExpect(jsonPath("$.state").value("CLAIMED"));
        return upload;
    }

    private UploadState stateOf(Started upload) {
        // orElseThrow fails the test when the upload's record is gone.
        return uploads.findByUuid(upload.id()).orElseThrow().state();
    }

    private long abandoned(UUID fileId, UploadAbandoned.Reason reason) {
        // Events are recorded per test, so this counts only events raised in the current test.
        return events.stream(UploadAbandoned.class)
                .filter(event -> event.fileId().equals(fileId) && event.reason() == reason).count();
    }

    @Test
    void initiateUploadGivesThePermitAndPartLayout() {
        UUID id = UUID.randomUUID();
        var upload = storage.initiateUpload(StoredFileId.from(id), OwningContext.SECUMAILS,
                new FileSize(2 * PART + 1), Duration.ofMinutes(5)).get();

        assertThat(upload.permit().token()).isNotBlank();
        assertThat(upload.partSizeInByte()).isEqualTo(PART);
        assertThat(upload.partCount()).isEqualTo(3);
        assertThat(storage.initiateUpload(StoredFileId.from(id), OwningContext.SECUMAILS, new FileSize(1),
                Duration.ofMinutes(5)).getLeft()).isEqualTo(InitiateUploadError.ALREADY_EXISTS);
        assertThat(storage.initiateUpload(StoredFileId.from(UUID.randomUUID()), OwningContext.SECUMAILS,
                new FileSize(1), Duration.ZERO).getLeft()).isEqualTo(InitiateUploadError.INVALID_DURATION);
    }

    @Test
    void uploadPartStoresVerifiedParts() throws Exception {
        byte[] content = "part content".getBytes(StandardCharsets.UTF_8);
        Started upload = start(content.length);
        String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));

        // "part_content" has the same 12 bytes as "part content", so the size check passes and the
        // digest check fails.
        putPart(upload, 1, "part_content".getBytes(StandardCharsets.UTF_8), digestOf(content))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("DIGEST_MISMATCH"));
        // "short" is 5 bytes against a declared 12.
        putPart(upload, 1, "short".getBytes(StandardCharsets.UTF_8), digestOf(content))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("SIZE_MISMATCH"));
        putPart(upload, 1, content).andExpect(status().isCreated()).andExpect(jsonPath("$.sha256").value(hex));
        // Sending the same part again is accepted with 200 instead of 201.
        putPart(upload, 1, content).andExpect(status().isOk()).andExpect(jsonPath("$.sha256").value(hex));
        // A wrong permit gets the same 404 as an unknown upload.
        putPart(new Started(upload.id(), "wrong permit"), 1, content)
                .andExpect(status().isNotFound()).andExpect(jsonPath("$.error").value("UPLOAD_NOT_FOUND"));
    }

    @Test
    void uploadStatusListsCommittedAndMissingParts() throws Exception {
        Started upload = start(2 * PART + 1);
        // Part 3 is the 1-byte tail of a 2 × PART + 1 file.
        putPart(upload, 3, new byte[] {7}).andExpect(status().isCreated());

        mvc.perform(get(UPLOADS + upload.id()).header("X-Upload-Permit", upload.permit()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.state").value("UPLOADING"))
                .andExpect(jsonPath("$.committedPartNumbers", containsInAnyOrder(3)))
                .andExpect(jsonPath("$.missingPartNumbers", containsInAnyOrder(1, 2)));
    }

    @Test
    void completeJoinsThePartsAndHandsTheFileToItsContext() throws Exception {
        Started upload = completed("whole file".getBytes(StandardCharsets.UTF_8));
        assertThat(Files.readString(DIRECTORY.resolve("objects").resolve(upload.id().toString()))).isEqualTo("whole file");
        assertThat(stateOf(upload)).isEqualTo(UploadState.CLAIMED);

        Started empty = start(0);
        // A zero-byte upload completes with no part at all.
        complete(empty).andExpect(status().isOk()).andExpect(jsonPath("$.state").value("CLAIMED"));

        Started incomplete = start(2 * PART + 1);
        putPart(incomplete, 3, new byte[] {7});
        complete(incomplete).andExpect(status().isConflict())
                .andExpect(jsonPath("$.error").value("PARTS_MISSING"))
                .andExpect(jsonPath("$.missingPartNumbers", containsInAnyOrder(1, 2)));

        Started abortedMeanwhile = start(1);
        putPart(abortedMeanwhile, 1, new byte[] {1});
        // The real complete runs first, and then the file is discarded before the service goes on,
        // so the service finds the upload gone and answers 410.
        doAnswer(invocation -> {
            Object assembled = invocation.callRealMethod();
            storage.discardFile(StoredFileId.from(abortedMeanwhile.id()));
            return assembled;
        }).when(multipartUploads).complete(eq(abortedMeanwhile.id()), any(), anyLong(), any());
        complete(abortedMeanwhile).andExpect(status().isGone()).andExpect(jsonPath("$.error").value("UPLOAD_GONE"));
    }

    @Test
    void aRejectedClaimAnswersItsCodeAndDiscardsTheFile() throws Exception {
        Started upload = start(3);
        // The stub matches only this upload's id. The claim call for other files runs the real
        // code.
        doReturn(new ClaimFile.Result.Rejected("USER_IS_NOT_AUTHORIZED_TO_REGISTER_FILE"))
                .when(claimFile).claim(eq(StoredFileId.from(upload.id())), any(), anyLong());
        putPart(upload, 1, new byte[] {1, 2, 3});

        complete(upload).andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.error").value("USER_IS_NOT_AUTHORIZED_TO_REGISTER_FILE"));
        assertThat(storage.fileExists(StoredFileId.from(upload.id()))).isFalse();
        assertThat(stateOf(upload)).isEqualTo(UploadState.ABORTED);

        // Cleanup then removes both the object file and the upload record.
        storage.cleanupStorage();
        assertThat(DIRECTORY.resolve("objects").resolve(upload.id().toString())).doesNotExist();
        assertThat(uploads.findByUuid(upload.id())).isEmpty();
    }

    @Test
    void abortEndsTheUploadAndAnnouncesIt() throws Exception {
        Started upload = start(3);
        putPart(upload, 1, new byte[] {1, 2, 3});

        mvc.perform(delete(UPLOADS + upload.id()).header("X-Upload-Permit", upload.permit()))
                .andExpect(status().isNoContent());
        // Once aborted, the upload takes no more parts and answers 410.
        putPart(upload, 1, new byte[] {1, 2, 3}).andExpect(status().isGone());
        assertThat(abandoned(upload.id(), UploadAbandoned.Reason.ABORTED)).isEqualTo(1);

        Started claimed = completed(new byte[] {4});
        // A claimed file cannot be aborted.
        mvc.perform(delete(UPLOADS + claimed.id()).header("X-Upload-Permit", claimed.permit()))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.error").value("ALREADY_CLAIMED"));
    }

    @Test
    void fileExistsOnceCompleted() throws Exception {
        assertThat(storage.fileExists(StoredFileId.from(start(1).id()))).isFalse();
        assertThat(storage.fileExists(StoredFileId.from(completed(new byte[] {1}).id()))).isTrue();
    }

    @Test
    void discardFileRemovesAClaimedFileAfterCommitAndEndsAnUnclaimedUpload() throws Exception {
        Started upload = completed(new byte[] {1, 2});
        long tasksBefore = boundedEventTaskExecutor.getThreadPoolExecutor().getCompletedTaskCount();

        assertThat(storage.discardFile(StoredFileId.from(upload.id()))).isEmpty();
        // The file is removed after commit on the async executor, so this polls for at most 100 ×
        // 50 ms = 5 s.
        for (int i = 0; i < 100 && storage.fileExists(StoredFileId.from(upload.id())); i++) {
            Thread.sleep(50);
        }
        assertThat(storage.fileExists(StoredFileId.from(upload.id()))).isFalse();
        assertThat(DIRECTORY.resolve("objects").resolve(upload.id().toString())).doesNotExist();
        assertThat(boundedEventTaskExecutor.getThreadPoolExecutor().getCompletedTaskCount()).isGreaterThan(tasksBefore);

        Started unclaimed = start(5);
        // Discarding an upload that was never claimed ends it as ABORTED.
        assertThat(storage.discardFile(StoredFileId.from(unclaimed.id()))).isEmpty();
        assertThat(stateOf(unclaimed)).isEqualTo(UploadState.ABORTED);
        assertThat(storage.discardFile(StoredFileId.from(UUID.randomUUID()))).contains(DiscardFileError.NOT_FOUND);
    }

    @Test
    void cleanupRunsOnItsScheduleAndClearsWhatIsOver() throws Exception {
        // The configured storage.cleanup-cron is expected to be second 0 of every fifth minute.
        assertThat(scheduledTasks.getScheduledTasks()).anyMatch(task ->
                task.getTask() instanceof CronTask cron && cron.getExpression().equals("0 */5 * * * *"));
        UUID overdue = UUID.randomUUID();
        // A 1 ms lifetime and the 5 ms sleep below leave this upload expired when cleanup runs.
        storage.initiateUpload(StoredFileId.from(overdue), OwningContext.SECUROOMS, new FileSize(1), Duration.ofMillis(1));
        Started aborted = start(3);
        putPart(aborted, 1, new byte[] {1, 2, 3});
        storage.discardFile(StoredFileId.from(aborted.id()));
        Started claimed = completed(new byte[] {9});
        storedFiles.requestDeletion(claimed.id(), UniformPreciseTime.now());
        Thread.sleep(5);

        // A single cleanup run is expected to clear the expired upload, the discarded one with its
        // part directory, and the claimed file whose deletion was requested.
        storage.cleanupStorage();

        assertThat(abandoned(overdue, UploadAbandoned.Reason.EXPIRED)).isEqualTo(1);
        assertThat(uploads.findByUuid(overdue)).isEmpty();
        assertThat(uploads.findByUuid(aborted.id())).isEmpty();
        assertThat(DIRECTORY.resolve("uploads").resolve(aborted.id().toString())).doesNotExist();
        assertThat(storage.fileExists(StoredFileId.from(claimed.id()))).isFalse();
        assertThat(DIRECTORY.resolve("objects").resolve(claimed.id().toString())).doesNotExist();
    }

    @Test
    void theStorageApiPassesWithoutLoginAndCarriesTheSecurityHeaders() throws Exception {
        // The upload id is unknown and no one is logged in, so the 404 shows that the API is
        // reached and still carries the shared headers.
        mvc.perform(get(UPLOADS + UUID.randomUUID()).header("X-Upload-Permit", "permit"))
                .andExpect(status().isNotFound())
                .andExpect(header().string("Content-Security-Policy", not(containsString("unsafe-inline"))))
                .andExpect(header().string("X-Frame-Options", "DENY"))
                .andExpect(header().string("X-Content-Type-Options", "nosniff"));
    }

    @Test
    void theApiDocumentListsTheUploadOperations() throws Exception {
        // containsInAnyOrder requires exactly these four operation ids, with no others.
        mvc.perform(get("/v3/api-docs")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths.*.*.operationId",
                        containsInAnyOrder("uploadPart", "getUploadStatus", "completeUpload", "abortUpload")));
    }
}
