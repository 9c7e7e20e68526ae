/*
 * Keeps the uploaded bytes on the local disk, under the directory that storage.local.directory
 * names. A multipart upload is a directory uploads/<file uuid>/<upload id> holding one file per
 * part, named <part number>.<sha-256 hex>, so the part's eTag is its content digest. Each part is
 * streamed into a temporary file first and takes its name only once its size and digest have been
 * checked. Completing joins the parts, in part-number order, into objects/<file uuid>. Aborting
 * drops the file's parts and its completed object.
 */
package com.dravanix.storage.domain.upload.infrastructure.disk;

import com.dravanix.storage.common.ContentDigest;
import com.dravanix.storage.upload.CompletedObject;
import com.dravanix.storage.upload.MultipartUploads;
import com.dravanix.storage.upload.PartInfo;
import com.dravanix.storage.upload.PartRef;

import io.vavr.control.Either;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Only lockedParts changes at run time, and it lives in this one instance's memory, so it keeps
 * two writers of the same part apart only within one running process.
 */
@Log4j2
@Component
public class LocalDiskMultipartUploads implements MultipartUploads {

    /**
     * A part file name is a decimal part number, a dot and exactly 64 lower-case hex digits, for
     * example part 3 gives "3." followed by its digest. The temporary "part-….tmp" files never
     * match, so partFiles and listParts skip half-written parts.
     */
    private static final Pattern PART_FILE_NAME = Pattern.compile("(\\d+)\\.([0-9a-f]{64})");

    private final Path uploadsDirectory;
    private final Path objectsDirectory;
    /** The parts being written now, as upload directory and part number; a second writer is refused. */
    private final Set<String> lockedParts = ConcurrentHashMap.newKeySet();

    /**
     * createDirectories does not fail when the directories already exist, so a restart reuses what
     * is on disk.
     */
    public LocalDiskMultipartUploads(@Value("${storage.local.directory}") Path directory) throws IOException {
        this.uploadsDirectory = Files.createDirectories(directory.resolve("uploads"));
        this.objectsDirectory = Files.createDirectories(directory.resolve("objects"));
    }

    @Override
    public Either<BeginError, String> begin(UUID fileId, long size) {
        try {
            // The whole declared size is checked once against free space; nothing is reserved,
            // which is why uploadPart checks again for each part.
            if (Files.getFileStore(uploadsDirectory).getUsableSpace() < size) {
                return Either.left(BeginError.NOT_ENOUGH_SPACE);
            }
            // The id is a fresh random UUID, so uploadDirectory can always parse it back.
            String uploadId = UUID.randomUUID().toString();
            Files.createDirectories(uploadDirectory(fileId, uploadId));
            return Either.right(uploadId);
        } catch (IOException e) {
            log.warn("Beginning an upload of file [{}] failed", fileId, e);
            return Either.left(BeginError.IO_ERROR);
        }
    }

    @Override
    public Either<PartError, PartRef> uploadPart(
            UUID fileId, String uploadId, int partNumber, long partSize, ContentDigest digest, InputStream content) {
        Path directory = uploadDirectory(fileId, uploadId);
        // The directory is absent if begin never made it or if complete or abort has already
        // removed it through deleteUpload.
        if (!Files.isDirectory(directory)) {
            return Either.left(PartError.NO_SUCH_UPLOAD);
        }
        // The key is the upload directory path plus "#" and the part number, so the same number in
        // another upload has its own lock. Set.add returns false while another thread holds the
        // key.
        String lock = directory + "#" + partNumber;
        if (!lockedParts.add(lock)) {
            return Either.left(PartError.STORAGE_LOCKED);
        }
        Path temporary = null;
        try {
            if (Files.getFileStore(directory).getUsableSpace() < partSize) {
                return Either.left(PartError.NOT_ENOUGH_SPACE);
            }
            // The temporary file sits in the upload directory itself, so the later ATOMIC_MOVE
            // stays on one file store.
            temporary = Files.createTempFile(directory, "part-", ".tmp");
            MessageDigest sha256 = sha256();
            // Reading up to one byte past the declared size tells a too-long body apart. With
            // partSize 5, a 7-byte body stops at 6 and 6 != 5 gives SIZE_MISMATCH. A 3-byte body
            // gives 3. Without the extra byte, the long body would be cut to 5 and pass the size
            // check.
            long written = copy(content, temporary, sha256, partSize + 1);
            if (written != partSize) {
                return Either.left(PartError.SIZE_MISMATCH);
            }
            ContentDigest received = ContentDigest.fromBytes(sha256.digest());
            if (!received.matches(digest)) {
                return Either.left(PartError.DIGEST_MISMATCH);
            }
            // The earlier part of this number gives way to the new one.
            for (Path earlier : partFiles(directory).getOrDefault(partNumber, List.of())) {
                Files.deleteIfExists(earlier);
            }
            Files.move(temporary, partFile(directory, partNumber, received.hex()), StandardCopyOption.ATOMIC_MOVE);
            // The eTag handed back is the hex digest, the same text that is in the file name, so
            // complete can rebuild the name from the PartRef.
            return Either.right(new PartRef(partNumber, received.hex(), received, partSize));
        } catch (IOException e) {
            log.warn("Writing part {} of file [{}] failed", partNumber, fileId, e);
            return Either.left(PartError.IO_ERROR);
        } finally {
            // This runs on every return, including the early ones inside try. After a successful
            // move there is no temporary file left to delete, and when space ran out temporary is
            // still null. The lock is released in every case.
            deleteQuietly(temporary);
            lockedParts.remove(lock);
        }
    }

    @Override
    public Either<ListPartsError, List<PartInfo>> listParts(UUID fileId, String uploadId) {
        try {
            // An upload without a directory yields an empty list, not an error. getLast picks one
            // file when a number has several at once.
            return Either.right(partFiles(uploadDirectory(fileId, uploadId)).entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .map(entry -> new PartInfo(entry.getKey(), eTagOf(entry.getValue().getLast())))
                    .toList());
        } catch (IOException e) {
            log.warn("Listing the parts of file [{}] failed", fileId, e);
            return Either.left(ListPartsError.IO_ERROR);
        }
    }

    @Override
    public Either<CompleteError, CompletedObject> complete(UUID fileId, String uploadId, long size, List<PartRef> parts) {
        Path directory = uploadDirectory(fileId, uploadId);
        if (!Files.isDirectory(directory)) {
            return Either.left(CompleteError.NO_SUCH_UPLOAD);
        }
        Path temporary = null;
        try {
            // These are all part files now on disk, across every part number.
            Set<Path> stored = partFiles(directory).values().stream().flatMap(List::stream).collect(Collectors.toSet());
            // Sorting by part number fixes the join order, whatever order the caller lists the
            // parts in.
            List<PartRef> ordered = parts.stream().sorted(Comparator.comparingInt(PartRef::partNumber)).toList();
            List<Path> files = ordered.stream()
                    .map(part -> partFile(directory, part.partNumber(), part.eTag()))
                    .toList();
            // Each named file must exist under its number and eTag, and the parts' stated sizes
            // must add up to the file size. For example, 16 MiB + 16 MiB + 1 = 33,554,433 for a
            // file of 2 × 16 MiB + 1. Stored parts that the list leaves out are not joined, and
            // deleteUpload removes them.
            if (!stored.containsAll(files) || ordered.stream().mapToLong(PartRef::sizeInByte).sum() != size) {
                return Either.left(CompleteError.PART_MISMATCH);
            }
            // The temporary object sits in the objects directory so the move below stays on one
            // file store.
            temporary = Files.createTempFile(objectsDirectory, fileId + "-", ".tmp");
            long written = 0;
            try (OutputStream out = Files.newOutputStream(temporary)) {
                for (Path file : files) {
                    written += Files.copy(file, out);
                }
            }
            // This second check counts the bytes actually copied, since the sizes at 306 are the
            // ones the PartRefs state.
            if (written != size) {
                return Either.left(CompleteError.PART_MISMATCH);
            }
            // REPLACE_EXISTING lets an earlier object of the same file id be overwritten.
            Files.move(temporary, objectPath(fileId), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            deleteUpload(fileId, uploadId);
            return Either.right(new CompletedObject(fileId, size));
        } catch (IOException e) {
            log.warn("Completing file [{}] failed", fileId, e);
            return Either.left(CompleteError.IO_ERROR);
        } finally {
            deleteQuietly(temporary);
        }
    }

    @Override
    public Either<CompleteError, CompletedObject> putEmptyObject(UUID fileId) {
        try {
            // Files.write with no options creates the file or truncates an existing one. No upload
            // directory is involved.
            Files.write(objectPath(fileId), new byte[0]);
            return Either.right(new CompletedObject(fileId, 0));
        } catch (IOException e) {
            log.warn("Storing the empty file [{}] failed", fileId, e);
            return Either.left(CompleteError.IO_ERROR);
        }
    }

    @Override
    public void abort(UUID fileId, String uploadId) {
        try {
            // A 0-byte upload has an object and no upload id.
            delete(fileId);
            if (uploadId != null) {
                deleteUpload(fileId, uploadId);
            }
        } catch (IOException | UncheckedIOException e) {
            log.warn("Aborting upload [{}] of file [{}] failed", uploadId, fileId, e);
        }
    }

    @Override
    public void delete(UUID fileId) {
        try {
            // A missing object is not an error.
            Files.deleteIfExists(objectPath(fileId));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isCompleted(UUID fileId) {
        // A file counts as completed exactly when its object file exists.
        return Files.exists(objectPath(fileId));
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text that is not a UUID. toString then
     * gives the canonical form, so one id always maps to one directory name.
     */
    private Path uploadDirectory(UUID fileId, String uploadId) {
        // The upload id is one that begin made, a UUID; parsing it keeps any other text out of the path.
        return uploadsDirectory.resolve(fileId.toString()).resolve(UUID.fromString(uploadId).toString());
    }

    private Path objectPath(UUID fileId) {
        return objectsDirectory.resolve(fileId.toString());
    }

    /** A part's file is named by its number and eTag, as PART_FILE_NAME reads it back. */
    private static Path partFile(Path directory, int partNumber, String eTag) {
        // Part 2 with eTag h becomes the name "2.h" in the upload directory.
        return directory.resolve(partNumber + "." + eTag);
    }

    /** The part files of an upload by part number; an upload without a directory has none. */
    private static Map<Integer, List<Path>> partFiles(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return Map.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            // The filter runs before grouping, so partMatcher below only ever sees names that
            // match. One number can list more than one file.
            return files.filter(file -> PART_FILE_NAME.matcher(file.getFileName().toString()).matches())
                    .collect(Collectors.groupingBy(file -> Integer.valueOf(partMatcher(file).group(1))));
        }
    }

    private static String eTagOf(Path partFile) {
        return partMatcher(partFile).group(2);
    }

    private static Matcher partMatcher(Path partFile) {
        // matches() must run before group() can be read. Callers pass only names that already
        // matched.
        Matcher matcher = PART_FILE_NAME.matcher(partFile.getFileName().toString());
        matcher.matches();
        return matcher;
    }

    private void deleteUpload(UUID fileId, String uploadId) throws IOException {
        Path directory = uploadDirectory(fileId, uploadId);
        if (Files.isDirectory(directory)) {
            // Files.deleteIfExists on a directory needs it empty, so its files go first. toList
            // reads the whole listing before anything is deleted.
            try (Stream<Path> files = Files.list(directory)) {
                for (Path file : files.toList()) {
                    Files.deleteIfExists(file);
                }
            }
            Files.deleteIfExists(directory);
        }
        try {
            Files.deleteIfExists(directory.getParent());
        } catch (DirectoryNotEmptyException otherUploadsRemain) {
            // Another upload of the same file still has its directory.
        }
    }

    /** Copies at most limit bytes into the file, feeding the digest, and returns how many came. */
    private static long copy(InputStream content, Path target, MessageDigest digest, long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        try (OutputStream out = Files.newOutputStream(target)) {
            int read;
            while (total < limit && (read = content.read(buffer, 0, (int) Math.min(buffer.length, limit - total))) != -1) {
                out.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                total += read;
            }
        }
        return total;
    }

    private static MessageDigest sha256() {
        try {
            // Every Java platform must provide SHA-256, so the exception below is not expected to
            // happen.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * temporary is still null when the method returned before creating it. A failed delete is only
     * logged, so it never replaces the method's own result.
     */
    private static void deleteQuietly(Path file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("Could not remove the temporary file [{}]", file, e);
        }
    }
}
