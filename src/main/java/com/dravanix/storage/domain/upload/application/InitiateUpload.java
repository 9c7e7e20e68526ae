/*
 * Creates the record for a new upload in one transaction. It rejects a non-positive validity,
 * generates a capability token, and builds an INITIATED Upload from the file id and owner. That
 * Upload stores the token's hash, has no storage session id yet, and takes its part size from the
 * total size. Its expiry is now plus the validity. The insert result then decides between
 * ALREADY_EXISTS and success. Storage is not contacted here; the multipart session is opened
 * later, by the first part write.
 */
package com.dravanix.storage.domain.upload.application;

import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.storage.common.OwningContext;
import com.dravanix.storage.domain.upload.model.CapabilityToken;
import com.dravanix.storage.domain.upload.model.PartSize;
import com.dravanix.storage.domain.upload.model.Upload;
import com.dravanix.storage.domain.upload.model.UploadState;
import com.dravanix.storage.domain.upload.model.Uploads;
import com.dravanix.storage.file.StoredFileId;
import com.dravanix.storage.upload.InitiateUploadError;
import com.dravanix.storage.upload.InitiatedUpload;
import com.dravanix.storage.upload.UploadPermit;

import io.vavr.control.Either;

import java.time.Duration;
import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Opens a new in-flight {@link Upload}: registers its declared size, computes the part layout, sets
 * an expiry, mints a permit, and persists the record in {@code INITIATED} state. Only the SHA-256 of
 * the permit is stored.
 *
 * <p>The returned {@link InitiatedUpload} carries the raw permit — the only place it exists
 * un-hashed — together with the part layout.
 */
@Service
@RequiredArgsConstructor
public class InitiateUpload {

	private final Uploads uploads;

	/**
	 * Initiates an upload of {@code size} with the given {@code validity} window and returns the raw
	 * permit together with the part layout ({@link InitiatedUpload}). A zero or negative validity
	 * yields {@code INVALID_DURATION}; an upload that already exists yields {@code ALREADY_EXISTS}.
	 */
	@Transactional
	public Either<InitiateUploadError, InitiatedUpload> initiateUpload(StoredFileId fileId,
			OwningContext owner, FileSize size, Duration validity) {
		// Both cases are refused because the expiry is computed as now plus validity. A zero
		// window would produce an upload that is already expired at creation, and a negative one
		// would expire before it.
		if (validity.isNegative() || validity.isZero()) {
			return Either.left(InitiateUploadError.INVALID_DURATION);
		}
		val token = CapabilityToken.generate();
		// The null argument is the storage session id, which stays unset until a part write
		// attaches one. The expiry is counted from the current instant, so a one-hour validity
		// ends one hour after this call.
		val upload = new Upload(fileId.id(), owner, UploadState.INITIATED, CapabilityToken.sha256Hex(token), null, size.getSizeInByte(),
				PartSize.forTotalSize(size.getSizeInByte()), UniformPreciseTime.from(Instant.now().plus(validity)), UniformPreciseTime.now());
		// A false result from add is reported as ALREADY_EXISTS, and the token just generated is
		// simply dropped.
		if (!uploads.add(upload)) {
			return Either.left(InitiateUploadError.ALREADY_EXISTS);
		}
		// The permit is rebuilt from the raw token, and orElseThrow assumes a freshly generated
		// token always converts. The caller receives the only plaintext copy; the stored hash
		// cannot give the permit back.
		return Either.right(new InitiatedUpload(UploadPermit.from(token).orElseThrow(), upload.partSizeInByte(), upload.partCount()));
	}
}
