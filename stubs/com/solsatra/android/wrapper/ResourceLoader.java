// Stand-in for the port's resource access: files from the classpath root.
package com.solsatra.android.wrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader
{
    // the named file from the classpath root (a leading '/' is dropped), or null; read whole, so
    // skip() and available() are exact as the engine's pack reader expects
    public static InputStream getResourceAsStream(String name)
    {
        if(name.startsWith("/"))
            name = name.substring(1);
        try(InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(name))
        {
            return in == null ? null : new ByteArrayInputStream(in.readAllBytes())
            {
                // InputStream's contract: a zero-length read returns 0, even at the end
                public int read(byte[] b, int off, int len)
                {
                    return len == 0 ? 0 : super.read(b, off, len);
                }
            };
        }
        catch(IOException e)
        {
            return null;
        }
    }
}
