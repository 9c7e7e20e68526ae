/*
 * Translates HTTP requests for a resumable, part-by-part upload into calls on four application
 * services, and maps each service outcome back to a status code and a small JSON body. Every
 * endpoint first turns the permit header into an UploadPermit. A malformed permit stops the
 * request with the same 404 that an unknown upload gets, before any service is called. The part
 * upload also checks the digest header and the declared body length before it hands the raw
 * request stream to WritePart, so no byte of the body is read here. The controller keeps no state
 * of its own: whether a part may be written, or an upload completed or aborted, is decided by the
 * services and arrives here as a result variant.
 */
package com.dravanix.storage.domain.upload.infrastructure.controller;

import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.CONFLICT;
import static org.springframework.http.HttpStatus.CREATED;
import static org.springframework.http.HttpStatus.GONE;
import static org.springframework.http.HttpStatus.INSUFFICIENT_STORAGE;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;
import static org.springframework.http.HttpStatus.UNPROCESSABLE_ENTITY;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

import com.dravanix.storage.StorageApiPaths;
import com.dravanix.storage.common.ContentDigest;
import com.dravanix.storage.domain.upload.application.AbortUpload;
import com.dravanix.storage.domain.upload.application.CompleteUpload;
import com.dravanix.storage.domain.upload.application.GetUploadStatus;
import com.dravanix.storage.domain.upload.application.WritePart;
import com.dravanix.storage.domain.upload.infrastructure.controller.dto.CompleteUploadResponse;
import com.dravanix.storage.domain.upload.infrastructure.controller.dto.PartResponse;
import com.dravanix.storage.domain.upload.infrastructure.controller.dto.UploadErrorResponse;
import com.dravanix.storage.domain.upload.infrastructure.controller.dto.UploadStatusResponse;
import com.dravanix.storage.upload.UploadPermit;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.Min;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP surface of the storage domain's resumable multipart upload.
 *
 * <p>The upload identity is the route parameter; the {@link
 * com.dravanix.storage.upload.UploadPermit} travels in a header, not in the URL.
 */
@RestController
@RequestMapping(path = UploadController.UPLOADS_PATH)
@Tag(name = "Storage Uploads", description = "Resumable multipart upload API of the storage domain")
@SecurityRequirements
@RequiredArgsConstructor
public class UploadController {

  public static final String UPLOADS_PATH = StorageApiPaths.UPLOADS_PATH;

  /** The write/abort capability of an upload. */
  public static final String UPLOAD_PERMIT_HEADER = "X-Upload-Permit";

  private final WritePart          writePart;
  private final GetUploadStatus    getUploadStatus;
  private final CompleteUpload     completeUpload;
  private final AbortUpload        abortUpload;

  /**
   * Uploads one part; the raw body is streamed to the part writer. Idempotent: a re-PUT of a
   * committed part with the same digest is answered {@code 200}.
   *
   * <p>The body size is known from {@code Content-Length} <b>before</b> a byte of it is read.
   */
  @PutMapping(path = "/{uuid}/parts/{partNumber}", consumes = APPLICATION_OCTET_STREAM_VALUE,
      produces = APPLICATION_JSON_VALUE)
  @Operation(
      operationId = "uploadPart",
      summary = "Upload one part",
      description = """
          Streams the raw part body. Idempotent: a re-PUT of a committed part with a matching Content-Digest \
          is a no-op answered with 200. Parts stay mutable until the upload completes. A re-PUT with a \
          differing digest overwrites the part (last verified write wins).""")
  @RequestBody(required = true, content = @Content(mediaType = APPLICATION_OCTET_STREAM_VALUE))
  @ApiResponses({
      // These entries only describe responses for the generated API document; the codes actually
      // sent come from the switch in the method body, so a change to one must be mirrored in the
      // other.
      @ApiResponse(responseCode = "201", description = "Part committed",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = PartResponse.class))),
      @ApiResponse(responseCode = "200", description = "Part was already committed with the same digest",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = PartResponse.class))),
      @ApiResponse(responseCode = "400", description = "Invalid Content-Digest or Content-Length, part number out of range, or part size mismatch",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Unknown upload or wrong permit",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "409", description = "Upload already completed",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "410", description = "Upload expired or aborted",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Writing the part to storage failed",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "503", description = "Storage is temporarily locked",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "507", description = "Not enough storage space",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class)))
  })
  public ResponseEntity<Object> uploadPart(@PathVariable final UUID uuid,
                                           @PathVariable
                                           @Min(1)
                                           @Parameter(description = "Starts at 1") final int partNumber,
                                           @RequestHeader(UPLOAD_PERMIT_HEADER) final String permit,
                                           @RequestHeader(ContentDigestHeader.HEADER_NAME)
                                           @Parameter(description = "RFC 9530 digest of the part body, e.g. sha-256=:<base64>:")
                                           final String contentDigest,
                                           final HttpServletRequest request) {
    // Cheap input validation first — none of it touches the body.
    final ContentDigest claimed = ContentDigestHeader.parse(contentDigest).orElse(null);
    // An empty parse result covers any value the parser rejects; a request without the header
    // never gets here, because the required @RequestHeader makes the framework refuse it first, so
    // this 400 body is seen only for a present but unusable digest.
    if (null == claimed) {
      return status(BAD_REQUEST, "CONTENT_DIGEST_REQUIRED");
    }
    // Read from the request headers, not the body; zero passes this check, so whether an empty
    // part is acceptable is left to WritePart.
    final long contentLength = request.getContentLengthLong();
    // A negative length is the servlet API's way of saying "not known": a chunked or otherwise
    // streamed request is rejected.
    if (0 > contentLength) {
      return status(BAD_REQUEST, "CONTENT_LENGTH_REQUIRED");
    }

    // Malformed permit and unknown upload converge on the same 404.
    final UploadPermit writerPermit = UploadPermit.from(permit).orElse(null);
    // Runs after the digest and length checks, so a request that is wrong on both counts gets the
    // 400, not the 404.
    if (null == writerPermit) {
      return uploadNotFound();
    }

    // Declared before the try so it is definitely assigned afterwards: the catch always throws, so
    // the switch below only runs with a result.
    final WritePart.Result result;
    try {
      // The length from the header travels with the unread stream, so the writer has the size
      // before it consumes any of the body; the stream is passed on as is, not buffered here.
      result = writePart.write(uuid, partNumber, writerPermit, contentLength, claimed, request.getInputStream());
    } catch (final IOException cause) {
      // An IOException from getInputStream leaves the handler as an exception rather than becoming
      // the IO_ERROR response, which comes only from the IoError result.
      throw new UncheckedIOException(cause);
    }

    // A switch expression with no default compiles only while every Result variant has a case, so
    // adding a variant to WritePart.Result forces a decision about its status here; most pattern
    // variables below are unused, since the type alone selects the case.
    return switch (result) {
      // A fresh write answers 201 and an idempotent repeat answers 200; both bodies carry the part
      // number and the digest in hex, so a client tells them apart only by the status.
      case WritePart.Result.Committed       committed        -> ResponseEntity.status(CREATED)
          .body(new PartResponse(partNumber, committed.digest().hex()));
      case WritePart.Result.AlreadyCommitted alreadyCommitted -> ResponseEntity.ok(
          new PartResponse(partNumber, alreadyCommitted.digest().hex()));
      // Wrong permit and unknown upload share one case and one body, so the answer does not reveal
      // whether an upload with this UUID exists.
      case WritePart.Result.UploadNotFound _,
           WritePart.Result.WrongPermit _     -> uploadNotFound();
      case WritePart.Result.UploadGone               uploadGone        -> status(GONE, "UPLOAD_GONE");
      case WritePart.Result.UploadNotWritable        notWritable       -> status(CONFLICT, "UPLOAD_NOT_WRITABLE");
      case WritePart.Result.PartNumberOutOfRange     outOfRange        -> status(BAD_REQUEST,
          "PART_NUMBER_OUT_OF_RANGE");
      // Size and digest mismatches both answer 400 but with distinct codes, so a client can tell
      // which check the part failed.
      case WritePart.Result.SizeMismatch             sizeMismatch      -> status(BAD_REQUEST, "SIZE_MISMATCH");
      case WritePart.Result.DigestMismatch           digestMismatch    -> status(BAD_REQUEST, "DIGEST_MISMATCH");
      // StorageLocked maps to 503, which marks the failure as temporary, unlike the 500 for
      // IoError below.
      case WritePart.Result.StorageLocked            storageLocked     -> status(SERVICE_UNAVAILABLE,
          "STORAGE_LOCKED");
      case WritePart.Result.NotEnoughSpace           notEnoughSpace    -> status(INSUFFICIENT_STORAGE,
          "NOT_ENOUGH_SPACE");
      case WritePart.Result.IoError                  ioError           -> status(INTERNAL_SERVER_ERROR, "IO_ERROR");
    };
  }

  /**
   * Reports what the upload holds and what it still needs — the resume primitive.
   */
  @GetMapping(path = "/{uuid}", produces = APPLICATION_JSON_VALUE)
  @Operation(
      operationId = "getUploadStatus",
      summary = "Get upload status",
      description = "Returns committed and missing part numbers — the resume primitive.")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Status retrieved",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadStatusResponse.class))),
      @ApiResponse(responseCode = "404", description = "Unknown upload or wrong permit",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class)))
  })
  public ResponseEntity<Object> status(@PathVariable final UUID uuid,
                                       @RequestHeader(UPLOAD_PERMIT_HEADER) final String permit) {
    // Same permit gate as the other endpoints: a malformed permit answers 404 without calling the
    // service.
    final UploadPermit writerPermit = UploadPermit.from(permit).orElse(null);
    if (null == writerPermit) {
      return uploadNotFound();
    }
    // The explicit type argument on map makes the success branch a ResponseEntity<Object>; without
    // it ResponseEntity.ok would infer ResponseEntity<UploadStatusResponse>, which does not match
    // the error branch because generic types are invariant. The state enum is sent by its name().
    return getUploadStatus.status(uuid, writerPermit)
        .<ResponseEntity<Object>>map(view -> ResponseEntity.ok(new UploadStatusResponse(view.uuid(),
            view.state().name(), view.sizeInByte(), view.partSizeInByte(), view.partCount(),
            view.committedPartNumbers(), view.missingPartNumbers())))
        .getOrElseGet(problem -> switch (problem) {
          // This exhaustive switch proves the status problem has just these two constants; both
          // become the shared 404, and a new constant would stop compilation until it gets a case.
          case UPLOAD_NOT_FOUND, WRONG_PERMIT -> uploadNotFound();
        });
  }

  /**
   * Completes the upload and hands the stored file to its owning context. Idempotent.
   */
  @PostMapping(path = "/{uuid}/complete", produces = APPLICATION_JSON_VALUE)
  @Operation(
      operationId = "completeUpload",
      summary = "Complete the upload",
      description = """
          Verifies all parts are committed and the accumulated size matches the declared size, produces \
          the stored file, and hands it to the owning context to claim. Idempotent.""")
  @ApiResponses({
      @ApiResponse(responseCode = "200", description = "Upload completed and claimed (or already claimed)",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = CompleteUploadResponse.class))),
      @ApiResponse(responseCode = "404", description = "Unknown upload or wrong permit",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "409", description = "Parts missing or stale (re-upload the listed part numbers, then retry), or accumulated size mismatch",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "410", description = "Upload expired or aborted",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "422", description = "The owning context refused to claim the file and it was discarded — do not retry; the error code is the context's vocabulary, e.g. USER_IS_NOT_AUTHORIZED_TO_REGISTER_FILE",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Assembling the stored file failed — retry the complete",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class)))
  })
  public ResponseEntity<Object> complete(@PathVariable final UUID uuid,
                                         @RequestHeader(UPLOAD_PERMIT_HEADER) final String permit) {
    // A malformed permit ends here with 404, so CompleteUpload is only ever called with a parsed
    // permit.
    final UploadPermit writerPermit = UploadPermit.from(permit).orElse(null);
    if (null == writerPermit) {
      return uploadNotFound();
    }
    // Repeated calls go straight to the service; this method keeps no record of earlier calls, so
    // any idempotency comes from the result it returns.
    return switch (completeUpload.complete(uuid, writerPermit)) {
      case CompleteUpload.Result.Completed completed -> ResponseEntity.ok(
          new CompleteUploadResponse(completed.uuid(), completed.state().name()));
      case CompleteUpload.Result.UploadNotFound _,
           CompleteUpload.Result.WrongPermit _   -> uploadNotFound();
      case CompleteUpload.Result.UploadGone          uploadGone       -> status(GONE, "UPLOAD_GONE");
      // PartsMissing and PartsStale both answer 409 but, unlike the other errors, carry the
      // affected part numbers. For example, a three-part upload lacking part 2 answers
      // PARTS_MISSING with [2], telling the client which part to PUT again before retrying.
      case CompleteUpload.Result.PartsMissing        partsMissing     -> ResponseEntity.status(CONFLICT)
          .body(new UploadErrorResponse("PARTS_MISSING", partsMissing.partNumbers()));
      case CompleteUpload.Result.PartsStale          partsStale       -> ResponseEntity.status(CONFLICT)
          .body(new UploadErrorResponse("PARTS_STALE", partsStale.partNumbers()));
      // A 409 here at completion, unlike the 400 that the same-named WritePart result gets on a
      // part PUT.
      case CompleteUpload.Result.SizeMismatch        sizeMismatch     -> status(CONFLICT, "SIZE_MISMATCH");
      case CompleteUpload.Result.AssemblyFailed      assemblyFailed   -> status(INTERNAL_SERVER_ERROR, "ASSEMBLY_FAILED");
      // Terminal: the owning context refused the file; its error code is passed through as 422.
      case CompleteUpload.Result.ClaimRejected       claimRejected    -> status(UNPROCESSABLE_ENTITY,
          claimRejected.errorCode());
    };
  }

  /**
   * Aborts the upload and releases its storage. Idempotent where the upload already reached a
   * terminal state.
   */
  @DeleteMapping("/{uuid}")
  @Operation(
      operationId = "abortUpload",
      summary = "Abort the upload",
      description = """
          Aborts the upload and releases its storage. Idempotent for uploads already in a terminal state. \
          Completion is the point of no return: a completed upload is settled by the claim flow only and can \
          no longer be aborted.""")
  @ApiResponses({
      @ApiResponse(responseCode = "204", description = "Upload aborted"),
      @ApiResponse(responseCode = "404", description = "Unknown upload or wrong permit",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class))),
      @ApiResponse(responseCode = "409", description = "Upload already completed or its stored file already claimed by its context, or the upload changed concurrently (retry the abort)",
          content = @Content(mediaType = APPLICATION_JSON_VALUE, schema = @Schema(implementation = UploadErrorResponse.class)))
  })
  public ResponseEntity<Object> abort(@PathVariable final UUID uuid,
                                      @RequestHeader(UPLOAD_PERMIT_HEADER) final String permit) {
    // Same permit gate: a malformed permit answers 404 before AbortUpload is called.
    final UploadPermit writerPermit = UploadPermit.from(permit).orElse(null);
    if (null == writerPermit) {
      return uploadNotFound();
    }
    // The aborted value is ignored; success always answers 204 with no body, which is why the 204
    // entry above lists no content.
    return abortUpload.abort(uuid, writerPermit)
        .<ResponseEntity<Object>>map(aborted -> ResponseEntity.noContent().build())
        .getOrElseGet(problem -> switch (problem) {
          // Wrong permit is again folded into the unknown-upload 404. For the three conflict cases
          // below, the constant's name() itself becomes the error code, so renaming a constant
          // changes what clients receive.
          case UPLOAD_NOT_FOUND, WRONG_PERMIT -> uploadNotFound();
          // The upload exists but is no longer in a state an abort applies to.
          case ALREADY_CLAIMED, ALREADY_COMPLETED, CONCURRENT_UPDATE -> status(CONFLICT, problem.name());
        });
  }

  /** One body for every 404. */
  private static ResponseEntity<Object> uploadNotFound() {
    // Every not-found path funnels through here, so all 404s share the status and the
    // UPLOAD_NOT_FOUND code.
    return status(NOT_FOUND, "UPLOAD_NOT_FOUND");
  }

  /**
   * Shares its name with the GET handler above; Java tells them apart by parameter types
   * (HttpStatus versus UUID). It wraps a single code via UploadErrorResponse.of, while the
   * part-number conflicts build their body directly.
   */
  private static ResponseEntity<Object> status(final HttpStatus status, final String errorCode) {
    return ResponseEntity.status(status).body(UploadErrorResponse.of(errorCode));
  }
}
