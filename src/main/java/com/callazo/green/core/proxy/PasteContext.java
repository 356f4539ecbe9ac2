package com.callazo.green.core.proxy;

/**
 * The settings and input of one paste operation (see ProxyManager.createPasteContext): the proxy
 * handle to paste, the rules, and an optional new name for the top-level object.
 */
public interface PasteContext
{
    public ProxyHandle getProxyHandle();

    public PasteRules getRules();

    /**
     * Renames the first explicitly copied object when it is pasted.
     */
    public void setNewRootName(String newRootName);

    public String getNewRootName();
}
