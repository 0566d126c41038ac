/*
 * JNA structure wrapping the native long that efsCreate returns; ByValue copies it into every EFS,
 * writer and reader call.
 */
package com.talberel.archive.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSHandle extends Structure {
    public long handle;
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("handle");
    }

    public static class ByReference extends EFSHandle implements Structure.ByReference {
    }

    public static class ByValue extends EFSHandle implements Structure.ByValue {
    }
}
