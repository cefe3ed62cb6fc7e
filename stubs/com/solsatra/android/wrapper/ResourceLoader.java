// Stand-in for the port's resource access: files from the classpath root.
package com.solsatra.android.wrapper;

import java.io.InputStream;

public class ResourceLoader
{
    // the named file from the classpath root (a leading '/' is dropped), or null
    public static InputStream getResourceAsStream(String name)
    {
        if(name.startsWith("/"))
            name = name.substring(1);
        return ResourceLoader.class.getClassLoader().getResourceAsStream(name);
    }
}
