/*
 * Log level names in a fixed order, led by a reserved entry.
 */
package com.talberel.archive.constants;

public enum EFSLogLevel
{
    reserved,
    FATALF,
    ERRORF,
    WARNF,
    INFOF,
    TRACEF,
    DEBUGF
}
