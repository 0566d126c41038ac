/*
 * Shared integer limits named for bucket-name and bucket-file-name lengths.
 */
package com.talberel.archive.constants;

public interface EFSConstants
{
    int MAX_BUCKET_NAME_LEN = 63;
    int MAX_BUCKET_FILE_NAME_LEN = 1024;
}
