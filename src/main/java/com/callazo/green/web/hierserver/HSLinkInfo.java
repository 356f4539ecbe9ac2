package com.callazo.green.web.hierserver;

/**
 * Where a hierarchical-server link points: the host name (or IP) of the peer server and the
 * location path to open there.
 */
public class HSLinkInfo
{
    private String path;
    private String hostname;

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }
}
