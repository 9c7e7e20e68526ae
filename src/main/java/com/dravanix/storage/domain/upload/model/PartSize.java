/*
 * Maps a declared upload total to a part size by fixed bands. Totals up to 256 MiB get 16 MiB
 * parts, up to 1 GiB get 32 MiB, up to 64 GiB get 64 MiB, and anything larger gets 128 MiB.
 */
package com.dravanix.storage.domain.upload.model;

/**
 * Constants and helpers for picking an upload's part size
 * from its declared total size.
 */
public final class PartSize {

    /** S3's minimum non-final part size. */
    public static final long S3_MIN_NON_FINAL_PART_IN_BYTE = 5L * 1024 * 1024;
    /** S3's maximum part size. */
    public static final long S3_MAX_PART_IN_BYTE = 5L * 1024 * 1024 * 1024;
    /** S3's maximum part count. */
    public static final int S3_MAX_PARTS = 10_000;

    /** Floor of the band. */
    public static final long MIN_PART_SIZE_IN_BYTE = 16 * 1024 * 1024;
    /** Ceiling of the band. */
    public static final long MAX_PART_SIZE_IN_BYTE = 128 * 1024 * 1024;
    /** Maximum part count. */
    public static final int MAX_PARTS = 4_096;

    private static final long SMALL_UPLOAD_UP_TO_IN_BYTE = 256 * 1024 * 1024L;
    private static final long MEDIUM_UPLOAD_UP_TO_IN_BYTE = 1024 * 1024 * 1024L;
    /**
     * This product is computed in long: 64 * 1024 * 1024 fits in an int, and the final 1024L
     * widens the result, since 64 GiB would not fit in an int.
     */
    private static final long LARGE_UPLOAD_UP_TO_IN_BYTE = 64 * 1024 * 1024 * 1024L;

    private static final long MEDIUM_PART_SIZE_IN_BYTE = 32 * 1024 * 1024L;
    private static final long LARGE_PART_SIZE_IN_BYTE = 64 * 1024 * 1024L;

    private PartSize() {}

    /**
     * Suggest a part size for the given total.
     *
     * @param totalSizeInByte declared total upload size
     * @return suggested part size for the band the total falls into
     */
    public static long forTotalSize(long totalSizeInByte) {
        return band(totalSizeInByte);
    }

    /**
     * Bounds are inclusive. Exactly 256 MiB still gets 16 MiB parts (16 parts), 300 MiB gets 32
     * MiB parts (10 parts), and 64 GiB gets 64 MiB parts (1,024 parts). Zero or negative totals
     * fall into the first band.
     */
    private static long band(long totalSizeInByte) {
        if (totalSizeInByte <= SMALL_UPLOAD_UP_TO_IN_BYTE) {
            return MIN_PART_SIZE_IN_BYTE;
        }
        if (totalSizeInByte <= MEDIUM_UPLOAD_UP_TO_IN_BYTE) {
            return MEDIUM_PART_SIZE_IN_BYTE;
        }
        if (totalSizeInByte <= LARGE_UPLOAD_UP_TO_IN_BYTE) {
            return LARGE_PART_SIZE_IN_BYTE;
        }
        return MAX_PART_SIZE_IN_BYTE;
    }
}
