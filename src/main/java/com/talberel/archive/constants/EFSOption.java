/*
 * Option names for concurrency, buffer size, timeout, log output and level.
 */
package com.talberel.archive.constants;

public enum EFSOption
{
    efsConcurrent,
    efsBufferSize,
    efsTimeOut,
    efsLogOutput,
    efsLogLevel
}
