/*
 * URLConnection for jarjar URLs. The constructor reads the URL's file part as a URL of its own and
 * opens a connection to it, and connect and getInputStream delegate to that inner connection,
 * connecting it at most once.
 */
package com.callazo.green.extensionsupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class JarJarURLConnection extends URLConnection
{

    public static final char SEPARATOR_CHAR = '^';
    public static final String SEPARATOR = "" + SEPARATOR_CHAR + '/';
    private URLConnection connection;

    public static void register()
    {
        // Replaces any value already set for this property rather than appending to it.
        System.setProperty("java.protocol.handler.pkgs","com.callazo.green.extensionsupport");
    }

    public JarJarURLConnection(URL url) throws IOException
    {
        super(url);
        String file = url.getFile();
        URL inner;
        inner = new URL(file);
        connection = inner.openConnection();

    }

    @Override
    public void connect() throws IOException
    {
        if (!connected)
        {
            connection.connect();
            connected = true;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();
        return connection.getInputStream();
    }
}
