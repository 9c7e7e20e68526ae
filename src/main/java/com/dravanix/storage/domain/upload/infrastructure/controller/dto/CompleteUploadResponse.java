/*
 * Response body pairing a file UUID with a state string, both marked required in the generated API
 * schema.
 */
package com.dravanix.storage.domain.upload.infrastructure.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

public record CompleteUploadResponse(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        UUID fileId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String state) {
}
