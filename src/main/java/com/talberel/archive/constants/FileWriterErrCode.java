/*
 * Negative integer codes named for size-limit, read-only and parameter errors.
 */
package com.talberel.archive.constants;

public interface FileWriterErrCode
{
    int fileWriterSizeLimited = -1;
    int fileWriterReadonly = -2;
    int fileWriterParamError = -3;
}
