/*
 * Status response body describing an upload: its file UUID, state, total and per-part sizes, part
 * count, and which part numbers are committed and which are missing.
 */
package com.dravanix.storage.domain.upload.infrastructure.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

/**
 * The schema marks every field required, so both part-number lists should be sent as empty lists
 * rather than null.
 */
public record UploadStatusResponse(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        UUID fileId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String state,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        long sizeInByte,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        long partSizeInByte,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        int partCount,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        List<Integer> committedPartNumbers,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        List<Integer> missingPartNumbers) {
}
