/*
 * JNA structure laying out connection settings for efsCreate in getFieldOrder's order; String
 * fields map to native char pointers, and reserved adds 120 trailing bytes.
 */
package com.talberel.archive.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EFSConfig extends Structure
{
    public String address;
    public int port;
    public String userName;
    public String password;
    public byte[] reserved = new byte[120];

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("address", "port", "userName", "password", "reserved");
    }

    public static class ByValue extends EFSConfig implements Structure.ByValue
    {
    }

    public static class ByReference extends EFSConfig implements Structure.ByReference
    {
    }

}
