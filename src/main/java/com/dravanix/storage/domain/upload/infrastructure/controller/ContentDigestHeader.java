/*
 * Turns a raw header string into an optional SHA-256 digest. It scans comma-separated entries for
 * a case-insensitive sha-256 key and decodes that entry's colon-wrapped base64 value. Every
 * failure becomes an empty result, never an exception.
 */
package com.dravanix.storage.domain.upload.infrastructure.controller;

import com.dravanix.storage.common.ContentDigest;

import java.util.Base64;
import java.util.Locale;
import java.util.Optional;

import lombok.val;

/**
 * Parses the standard RFC 9530 {@code Content-Digest} request header. Only the {@code sha-256}
 * dictionary key is recognized. The value is a structured-field byte sequence:
 * {@code sha-256=:<base64>:} — the digest is base64-encoded between colons (RFC 8941).
 */
public final class ContentDigestHeader {

	public static final String HEADER_NAME = "Content-Digest";

	private static final String SHA_256_KEY = "sha-256";

	private static final int SHA_256_LENGTH = 32;

	private ContentDigestHeader() {}

	/**
	 * Extracts the {@code sha-256} digest from a {@code Content-Digest} header value.
	 *
	 * @return the {@link ContentDigest} if a well-formed {@code sha-256} entry is present, empty
	 * otherwise (missing header, no {@code sha-256} entry, malformed value or base64, or wrong length)
	 */
	public static Optional<ContentDigest> parse(String headerValue) {
		if (headerValue == null || headerValue.isBlank()) {
			return Optional.empty();
		}
		// Base64 contains no commas, so splitting here cannot cut a digest value in two. Entries
		// without '=' are skipped, and the first sha-256 entry decides the result; later entries
		// are never examined.
		for (val dictEntry : headerValue.split(",")) {
			val eq = dictEntry.indexOf('=');
			if (eq < 0) {
				continue;
			}
			val key = dictEntry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
			if (!SHA_256_KEY.equals(key)) {
				continue;
			}
			// Our digest value is RFC 8941 byte-sequence encoded as :base64:
			val value = dictEntry.substring(eq + 1).trim();
			// A malformed sha-256 entry ends the scan with empty rather than moving on to another
			// entry. A bare "::" passes this check and decodes to zero bytes, which the length
			// check then rejects.
			if (value.length() < 2 || value.charAt(0) != ':' || value.charAt(value.length() - 1) != ':') {
				return Optional.empty();
			}
			try {
				// The basic decoder rejects characters outside the base64 alphabet, including
				// embedded whitespace, with IllegalArgumentException, caught below.
				val decoded = Base64.getDecoder().decode(value.substring(1, value.length() - 1));
				// Well-formed base64 of any other length, for example a 20-byte value, is refused
				// here, since only a 32-byte value can be a SHA-256 digest.
				if (decoded.length != SHA_256_LENGTH) {
					return Optional.empty();
				}
				return Optional.of(ContentDigest.fromBytes(decoded));
			} catch (IllegalArgumentException e) {
				return Optional.empty();
			}
		}
		return Optional.empty();
	}
}
