/*
 * The declared size of a file in bytes.
 */
package com.dravanix.domain.commons.model;

import lombok.Value;

@Value
public class FileSize {
    long sizeInByte;
}
