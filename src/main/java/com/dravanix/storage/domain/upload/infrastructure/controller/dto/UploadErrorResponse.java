/*
 * Error response body holding an error string and an optional list of part numbers.
 */
package com.dravanix.storage.domain.upload.infrastructure.controller.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * NON_NULL makes Jackson leave out missingPartNumbers when it is null, as it always is from
 * of(error).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record UploadErrorResponse(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String error,
        @Schema(description = "Only present for PARTS_MISSING and PARTS_STALE")
        List<Integer> missingPartNumbers) {

    public static UploadErrorResponse of(final String error) {
        return new UploadErrorResponse(error, null);
    }
}
