/*
 * Declares storage operations for stored files: creating one, finding one by UUID, moving a file
 * to the claimed or deletion-requested state, listing deletion-requested files up to a limit, and
 * deleting one.
 */
package com.dravanix.storage.domain.file.model;

import com.dravanix.domain.commons.model.UniformPreciseTime;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface StoredFiles {

    void create(StoredFile storedFile);

    Optional<StoredFile> findByUuid(UUID uuid);

    boolean claim(UUID uuid, UniformPreciseTime claimedAt);

    boolean requestDeletion(UUID uuid, UniformPreciseTime deletionRequestedAt);

    List<StoredFile> findDeletionRequested(int limit);

    void delete(UUID uuid);

}
