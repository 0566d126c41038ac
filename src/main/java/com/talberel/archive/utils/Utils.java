/*
 * Helpers that locate the native library and decode zero-terminated byte buffers filled by native
 * calls.
 */
package com.talberel.archive.utils;

public class Utils
{
    public static int strlen(byte[] chars)
    {
        int len;
        // Counts bytes before the first zero, or returns chars.length if none; {'a','b',0,'c'}
        // gives 2.
        for (len = 0; len < chars.length; len++)
        {
            if (chars[len] == '\0')
            {
                break;
            }
        }
        return len;
    }
    public static String getArchiveLibSuffix(){
        String arch = System.getProperty("sun.arch.data.model", "32");
        String ret = "";
        if (arch.equalsIgnoreCase("32")){
            ret = "";
        }else{
            ret = "64";
        }
        return ret;
    }
    public static String byteToStr(byte[] buf){
        // Decodes with the platform default charset.
        return new String(buf, 0, strlen(buf));
    }
    public static void setArchiveLibPath(String path)
    {
        libraryPath = path;
    }
    public static String getArchiveLibPath()
    {
        if (libraryPath == null)
        {
            return "";
        }
        else
        {
            return libraryPath;
        }
    }

    /**
     * Empty leaves the library name to JNA's normal search.
     */
    private static String libraryPath = "";

}
