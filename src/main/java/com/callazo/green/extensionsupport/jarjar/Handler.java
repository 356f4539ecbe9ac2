package com.callazo.green.extensionsupport.jarjar;

import com.callazo.green.extensionsupport.JarJarURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of the "jarjar:" protocol, found by the JDK through the java.protocol.handler.pkgs
 * property that JarJarURLConnection.register() sets.
 */
public class Handler extends URLStreamHandler
{
    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        // The JDK finds this class by the name Handler in a package named after the protocol. Each
        // jarjar: URL opened gets a new JarJarURLConnection.
        return new JarJarURLConnection(url);
    }
}
