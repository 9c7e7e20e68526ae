/*
 * Adapts the JPA part repository to the domain UploadParts port. Writes turn the UUID into its
 * 16-byte form and the digest into hex for the native upsert. Reads map entities back into
 * UploadPart and parse the hex digest again, so the two conversions must stay inverse. Row counts
 * returned by the delete queries are discarded.
 */
package com.dravanix.storage.domain.upload.infrastructure.db;

import com.dravanix.storage.common.ContentDigest;
import com.dravanix.storage.domain.upload.model.UploadPart;
import com.dravanix.storage.domain.upload.model.UploadParts;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class UploadPartsDatabaseRepository implements UploadParts {

    private final UploadPartEntityRepository entityRepository;

    @Override
    public void put(UUID uploadUuid, UploadPart part) {
        entityRepository.upsert(
                toBytes(uploadUuid),
                part.partNumber(),
                part.sizeInByte(),
                part.eTag(),
                part.digest().hex());
    }

    @Override
    public Optional<UploadPart> find(UUID uploadUuid, int partNumber) {
        return entityRepository.findByUploadUuidAndPartNumber(uploadUuid, partNumber)
                .map(UploadPartsDatabaseRepository::toDomain);
    }

    @Override
    public List<UploadPart> findAll(UUID uploadUuid) {
        // The stream keeps the query's order, so the returned parts stay ascending by part number.
        return entityRepository.findByUploadUuidOrderByPartNumberAsc(uploadUuid).stream()
                .map(UploadPartsDatabaseRepository::toDomain)
                .toList();
    }

    @Override
    public void deleteAll(UUID uploadUuid) {
        entityRepository.deleteAllForUpload(uploadUuid);
    }

    @Override
    public void deleteIfETagMatches(UUID uploadUuid, int partNumber, String eTag) {
        entityRepository.deleteIfEtagMatches(uploadUuid, partNumber, eTag);
    }

    /** Big-endian 16-byte form of the uuid, as the native upsert binds it. */
    private static byte[] toBytes(UUID uuid) {
        // Example: uuid 00000000-0000-0001-0000-000000000002 becomes bytes 00 00 00 00 00 00 00 01
        // followed by 00 00 00 00 00 00 00 02; ByteBuffer writes big-endian by default.
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    /**
     * Drops the row id and the upload uuid, which UploadPart does not carry.
     */
    private static UploadPart toDomain(UploadPartDatabaseEntity entity) {
        return new UploadPart(
                entity.getPartNumber(),
                entity.getSizeInByte(),
                entity.getEtag(),
                ContentDigest.fromHex(entity.getDigest()));
    }
}
