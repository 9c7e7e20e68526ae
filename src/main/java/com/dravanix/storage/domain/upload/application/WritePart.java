/*
 * Handles one part upload so that the byte stream never runs inside a database transaction. A
 * first transaction validates and returns an Upload snapshot, a storage session id is reused or
 * opened, the bytes go to storage, and a second transaction records the part. Every outcome,
 * including storage failures, maps to one Result variant rather than an exception. The snapshot
 * from the first transaction is reused by the later steps, so its state and session id may be
 * stale by then. That is why session attachment is conditional and the state transition names its
 * expected source state.
 */
package com.dravanix.storage.domain.upload.application;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.common.ContentDigest;
import com.dravanix.storage.domain.upload.model.Upload;
import com.dravanix.storage.domain.upload.model.UploadPart;
import com.dravanix.storage.domain.upload.model.UploadParts;
import com.dravanix.storage.domain.upload.model.UploadState;
import com.dravanix.storage.domain.upload.model.Uploads;
import com.dravanix.storage.upload.MultipartUploads;
import com.dravanix.storage.upload.PartRef;
import com.dravanix.storage.upload.UploadPermit;

import io.vavr.control.Either;

import java.io.InputStream;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Writes one part of an in-flight {@link Upload} to the storage layer and records it. The first part
 * written into an upload also opens the multipart session beneath it (see {@link MultipartUploads}).
 *
 * <p>Three phases with the storage call <em>outside</em> any transaction:
 *
 * <ol>
 *   <li><b>Read phase</b> (transaction #1): validate upload + permit, liveness, part-number range,
 *       re-PUT idempotency, and the declared size. Fails fast before touching storage.</li>
 *   <li><b>Write phase</b> (outside any tx): {@link #ensureSessionBegun lazily opens the storage
 *       session}, then streams the part to storage, which reports size and digest mismatches.</li>
 *   <li><b>Record phase</b> (transaction #2): persist the part to {@link UploadParts} and
 *       transition {@code INITIATED → UPLOADING}.</li>
 * </ol>
 *
 * <p>The bytes are written to storage <b>before</b> the part is recorded, so a recorded part always
 * has its bytes in storage; a part written but not recorded stays missing in {@link GetUploadStatus}
 * and is sent again by the client.
 *
 * <p>Re-PUTting the <b>same</b> digest to a committed part is a no-op returning the recorded digest.
 * A declared size that differs from the part's size is rejected.
 */
@Service
@RequiredArgsConstructor
public class WritePart {

	private final Uploads uploads;
	private final UploadParts uploadParts;
	private final MultipartUploads multipartUploads;
	/**
	 * Used instead of a method-level annotation so that each phase gets its own short transaction
	 * and the storage calls run between them.
	 */
	private final TransactionTemplate transactionTemplate;

	public Result write(UUID uploadUuid, int partNumber, UploadPermit permit,
	                    long contentLength, ContentDigest contentDigest, InputStream content) {
		// 1) read phase — fail fast before touching storage.
		val readOutcome = transactionTemplate.execute(
				status -> validate(uploadUuid, partNumber, permit, contentLength, contentDigest));
		// The template returns whatever the callback returns, and validate always returns an
		// Either, so the outcome is never null here.
		if (readOutcome.isLeft()) {
			return readOutcome.getLeft();
		}
		val upload = readOutcome.get();

		// 2a) multipart session lifecycle — open lazily on the first part, otherwise reuse the id.
		val sessionOutcome = ensureSessionBegun(upload);
		if (sessionOutcome.isLeft()) {
			return sessionOutcome.getLeft();
		}
		val storageUploadId = sessionOutcome.get();

		// 2b) write phase — outside any transaction; storage checks size and digest.
		val uploadOutcome = multipartUploads.uploadPart(upload.storageSlot(), storageUploadId,
				partNumber, upload.sizeOf(partNumber), contentDigest, content);
		if (uploadOutcome.isLeft()) {
			// NO_SUCH_UPLOAD means the storage session vanished beneath an upload that passed
			// validation. It is reported like an expired upload because no further writes can
			// succeed.
			return switch (uploadOutcome.getLeft()) {
				case STORAGE_LOCKED -> new Result.StorageLocked();
				case NOT_ENOUGH_SPACE -> new Result.NotEnoughSpace();
				case SIZE_MISMATCH -> new Result.SizeMismatch();
				case DIGEST_MISMATCH -> new Result.DigestMismatch();
				case NO_SUCH_UPLOAD -> new Result.UploadGone();
				case IO_ERROR -> new Result.IoError();
			};
		}
		val partRef = uploadOutcome.get();

		// 3) record phase — persist the verified part + advance state, atomically.
		return transactionTemplate.execute(status -> commit(upload, partNumber, partRef));
	}

	// --- session lifecycle (outside any transaction) ---------------------------------------

	/**
	 * Returns the upload's storage multipart session id, opening one (and attaching it via its own
	 * transaction) on the first part. The attachment is conditional: if a concurrent writer attached
	 * a session first, the just-opened duplicate is aborted and the attached id is re-fetched.
	 */
	private Either<Result, String> ensureSessionBegun(Upload upload) {
		// A session attached by an earlier part is reused as is. Only writers that saw no id in
		// their snapshot try to open one.
		if (upload.storageUploadId() != null) {
			return Either.right(upload.storageUploadId());
		}
		// The whole upload's declared size is passed here, not this part's size.
		val beginOutcome = multipartUploads.begin(upload.storageSlot(), upload.totalSizeInByte());
		if (beginOutcome.isLeft()) {
			return Either.left(switch (beginOutcome.getLeft()) {
				case NOT_ENOUGH_SPACE -> new Result.NotEnoughSpace();
				case IO_ERROR -> new Result.IoError();
			});
		}
		val opened = beginOutcome.get();
		// Attaching runs in its own transaction. Only a TRUE result means this call's id was
		// stored; FALSE or null are both treated as losing to a concurrent writer.
		val won = transactionTemplate.execute(
				status -> uploads.attachStorageUploadId(upload.uuid(), opened));
		if (Boolean.TRUE.equals(won)) {
			return Either.right(opened);
		}
		// A concurrent writer already holds the session — discard the duplicate, adopt theirs.
		multipartUploads.abort(upload.storageSlot(), opened);
		// The winning id is re-read outside any transaction. If the upload is missing or still has
		// a null id, Optional yields empty and the caller gets IoError.
		return uploads.findByUuid(upload.uuid()).map(Upload::storageUploadId)
				.map(Either::<Result, String>right)
				.orElse(Either.left(new Result.IoError()));
	}

	// --- phase 1: validation (transaction #1) ----------------------------------------------

	/**
	 * Validates the guards we can decide <em>without</em> touching storage. Re-PUT idempotency, size
	 * sanity, and non-terminal state are enforced here; the SHA-256 of the bytes is checked later by
	 * storage.
	 */
	private Either<Result, Upload> validate(UUID uploadUuid, int partNumber, UploadPermit permit,
	                                       long declaredSizeInByte, ContentDigest declaredDigest) {
		val upload = uploads.findByUuid(uploadUuid).orElse(null);
		if (upload == null) {
			return Either.left(new Result.UploadNotFound());
		}
		if (!upload.permitMatches(permit)) {
			return Either.left(new Result.WrongPermit());
		}
		// Terminal/past-expiry all collapse to UploadGone — the upload allows no more writes.
		if (upload.isExpired(UniformPreciseTime.now()) || upload.state() == UploadState.ABORTED
				|| upload.state() == UploadState.EXPIRED || upload.state() == UploadState.FAILED) {
			return Either.left(new Result.UploadGone());
		}
		// Reached only for unexpired, non-terminal uploads. The order keeps terminal and expired
		// uploads reporting UploadGone rather than UploadNotWritable.
		if (!upload.state().acceptsPartWrites()) {
			return Either.left(new Result.UploadNotWritable());
		}
		if (!upload.isValidPartNumber(partNumber)) {
			return Either.left(new Result.PartNumberOutOfRange());
		}

		// This runs before the size check, so a re-PUT with the matching digest returns
		// AlreadyCommitted even if its declared length is wrong. A different digest for an already
		// recorded part falls through and goes to storage again.
		val existingPart = uploadParts.find(uploadUuid, partNumber).orElse(null);
		if (existingPart != null && existingPart.digest().matches(declaredDigest)) {
			return Either.left(new Result.AlreadyCommitted(existingPart.digest()));
		}

		// The declared size must always match; the digest is verified against the real bytes during the
		// storage streaming call.
		if (declaredSizeInByte != upload.sizeOf(partNumber)) {
			return Either.left(new Result.SizeMismatch());
		}

		return Either.right(upload);
	}

	// --- phase 3: commit (transaction #2) --------------------------------------------------

	private Result commit(Upload upload, int partNumber, PartRef partRef) {
		// The recorded size is the layout size, not the client's length, and the digest is the one
		// storage returned in partRef, not the client's declaration.
		val part = new UploadPart(partNumber, upload.sizeOf(partNumber), partRef.eTag(), partRef.sha256());
		uploadParts.put(upload.uuid(), part);
		// Only a commit whose snapshot still read INITIATED requests the transition, and it names
		// INITIATED as the expected source state. Later parts leave the state unchanged.
		if (upload.state() == UploadState.INITIATED) {
			uploads.transition(upload.uuid(), UploadState.INITIATED, UploadState.UPLOADING);
		}
		return new Result.Committed(part.digest());
	}

	/** Finite outcome ADT for {@link #write}. */
	public sealed interface Result {

		/** First write of this part — recorded in storage and {@code upload_parts}; state now UPLOADING. */
		record Committed(ContentDigest digest) implements Result {}

		/** Same digest re-PUT to a committed part — no-op returning the recorded digest. */
		record AlreadyCommitted(ContentDigest digest) implements Result {}

		/** No upload with that uuid. */
		record UploadNotFound() implements Result {}

		/** Permit does not match. */
		record WrongPermit() implements Result {}

		/** Upload is expired, in a terminal state (ABORTED/EXPIRED/FAILED), or its storage session is gone. */
		record UploadGone() implements Result {}

		/** Upload is in a non-terminal but non-writable state. */
		record UploadNotWritable() implements Result {}

		/** Part number outside the upload's part range. */
		record PartNumberOutOfRange() implements Result {}

		/** Body length doesn't match the size this part is declared to be. */
		record SizeMismatch() implements Result {}

		/** Body SHA-256 doesn't match the declared digest. */
		record DigestMismatch() implements Result {}

		/** The storage reported the slot as locked. */
		record StorageLocked() implements Result {}

		/** The store has not enough space. */
		record NotEnoughSpace() implements Result {}

		/** Store I/O failure. */
		record IoError() implements Result {}
	}
}
