package com.callazo.green.addonsupport.bacnet.discovery;

/**
 * Interface implemented by clients of
 * {@link NetworkDiscoverer#start(NetworkDiscoveryHandler)}
 * to handle discoveries as they occur.
 */
public interface NetworkDiscoveryHandler {

    /**
     * Called by the network discoverer when a network is discovered
     *
     * @param networkNumber the discovered network number
     */
    void discoveredNetwork(int networkNumber);
}
