/*
 * Holds an upload token that must be non-null and not blank. from returns an empty Optional
 * otherwise, so a permit always carries a non-blank token.
 */
package com.dravanix.storage.upload;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;

@Getter
@EqualsAndHashCode
public final class UploadPermit {
    private final String token;

    private UploadPermit(String token) {
        this.token = token;
    }

    /**
     * Blank includes whitespace only, so a token of two spaces gives an empty Optional.
     */
    public static Optional<UploadPermit> from(String token) {
        if (token != null && !token.isBlank()) {
            return Optional.of(new UploadPermit(token));
        }
        return Optional.empty();
    }

    /**
     * Lombok's Getter also generates getToken, so both accessors return the same value.
     */
    public String token() {
        return token;
    }

    @Override
    public @NotNull String toString() {
        return "UploadPermit[***]"; // Don't leak the token in logs
    }
}
