/*
 * Mutable holder for one server exchange, carrying the server password, the sending side's
 * provider hash and the host. HSUrlRequestor puts all three into the verifier query. HSVerifier
 * checks the password and hash, and uses the host in the URL it returns.
 */
package com.callazo.green.web.hierserver;

public class HSServerInfo
{
    private String serverPassword;
    private String sourceProviderHash;
    private String serverHost;

    public HSServerInfo(String serverPassword, String sourceProviderHash, String serverHost)
    {
        this.serverPassword = serverPassword;
        this.sourceProviderHash = sourceProviderHash;
        this.serverHost = serverHost;
    }

    public String getServerPassword()
    {
        return serverPassword;
    }

    public void setServerPassword(String serverPassword)
    {
        this.serverPassword = serverPassword;
    }

    public String getSourceProviderHash()
    {
        return sourceProviderHash;
    }

    public void setSourceProviderHash(String sourceProviderHash)
    {
        this.sourceProviderHash = sourceProviderHash;
    }

    public String getServerHost()
    {
        return serverHost;
    }

    public void setServerHost(String serverHost)
    {
        this.serverHost = serverHost;
    }
}
