/*
 * Response body reporting one part by its number and a SHA-256 string, both required in the
 * schema.
 */
package com.dravanix.storage.domain.upload.infrastructure.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public record PartResponse(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        int partNumber,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String sha256) {
}
