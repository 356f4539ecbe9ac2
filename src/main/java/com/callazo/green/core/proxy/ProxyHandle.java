package com.callazo.green.core.proxy;

import java.util.List;

/**
 * A <code>ProxyHandle</code> represents all of the data extracted from a set of nodes in the tree.
 *
 */
public interface ProxyHandle {

    /**
     * Returns a list of "top-level" proxy objects in the ProxyHandle, those that were directly extracted
     * from the tree rather than those that were brought in as dependents of others.
     */
    public List<ProxyObject> findExplictTopLevelProxies();

    /**
     * Returns the proxy object with the given id if it exists in the ProxyHandle
     * @param proxyId the id of the requested proxy object
     * @return the proxy object or null if no proxy with the specified id exists
     */

    public ProxyObject findProxyWithId(String proxyId);

    /**
     * Returns a list of event templates contained within this ProxyHandle.
     * @return a list of event templates contained within this ProxyHandle.
     */
    public List getEventTemplates();
}
