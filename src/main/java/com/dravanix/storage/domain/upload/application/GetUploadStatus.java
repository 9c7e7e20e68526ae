/*
 * Answers a resume query for one upload. It looks the upload up, checks the bearer permit against
 * it, and only then reads its recorded parts. The missing part numbers are every number from 1 to
 * partCount that no recorded part carries. Both failures come back as a Left enum value rather
 * than an exception. The whole read runs in one read-only transaction, so the upload and its parts
 * are read together.
 */
package com.dravanix.storage.domain.upload.application;

import com.dravanix.storage.domain.upload.model.Upload;
import com.dravanix.storage.domain.upload.model.UploadPart;
import com.dravanix.storage.domain.upload.model.UploadParts;
import com.dravanix.storage.domain.upload.model.UploadState;
import com.dravanix.storage.domain.upload.model.Uploads;
import com.dravanix.storage.upload.UploadPermit;

import io.vavr.control.Either;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reports where an in-flight {@link Upload} stands: its declared size and part layout, and which
 * parts are already committed (to be skipped on a resume) versus still missing. Read-only.
 *
 * <p>Each found part is <em>done</em> and need not be re-sent; every missing part number must still
 * be written before the upload can complete. The view carries only metadata — never any bytes.
 *
 * <p>The bearer permit authorizes the lookup (must match, else {@code WRONG_PERMIT}).
 */
@Service
@RequiredArgsConstructor
public class GetUploadStatus {

	private final Uploads uploads;
	private final UploadParts uploadParts;

	@Transactional(readOnly = true)
	public Either<StatusError, UploadStatusView> status(UUID uploadUuid, UploadPermit permit) {
		// An absent upload becomes null so the not-found case returns before the permit check.
		// Part rows are read only after both checks pass.
		val upload = uploads.findByUuid(uploadUuid).orElse(null);
		if (upload == null) {
			return Either.left(StatusError.UPLOAD_NOT_FOUND);
		}
		if (!upload.permitMatches(permit)) {
			return Either.left(StatusError.WRONG_PERMIT);
		}
		val committedPartNumbers = uploadParts.findAll(uploadUuid).stream()
				.map(UploadPart::partNumber)
				.toList();
		// The set turns each membership test below into a lookup instead of a list scan. The view
		// still receives the list itself, in the order the repository returned it.
		val committedSet = Set.copyOf(committedPartNumbers);
		// Example: partCount 4 with parts 1 and 3 recorded gives missing [2, 4]. A recorded number
		// outside 1..partCount shows up in the committed list but never changes the missing list.
		val missingPartNumbers = IntStream.rangeClosed(1, upload.partCount())
				.boxed()
				.filter(partNumber -> !committedSet.contains(partNumber))
				.toList();
		return Either.right(new UploadStatusView(upload.uuid(), upload.state(), upload.totalSizeInByte(),
				upload.partSizeInByte(), upload.partCount(), committedPartNumbers, missingPartNumbers));
	}

	/** Why the upload status could not be read. */
	public enum StatusError {
		UPLOAD_NOT_FOUND,
		WRONG_PERMIT
	}

	/**
	 * A read-only snapshot of an upload's layout and progress. {@code committedPartNumbers} are the
	 * parts already done; {@code missingPartNumbers} are the parts still to write. {@code state} lets a
	 * client see an already-terminal upload at a glance.
	 */
	public record UploadStatusView(
			UUID uuid,
			UploadState state,
			long sizeInByte,
			long partSizeInByte,
			int partCount,
			List<Integer> committedPartNumbers,
			List<Integer> missingPartNumbers
	) {}
}
