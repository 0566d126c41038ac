/*
 * JNA structure wrapping one native long for a writer; ByValue copies it into calls, and
 * getFieldOrder fixes the single-field layout JNA maps.
 */
package com.talberel.archive.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ArchiveWriterHandle extends Structure {
    public long handle;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList( "handle");
    }

    public static class ByReference extends ArchiveWriterHandle implements Structure.ByReference {
    }

    public static class ByValue extends ArchiveWriterHandle implements Structure.ByValue {
    }
}
