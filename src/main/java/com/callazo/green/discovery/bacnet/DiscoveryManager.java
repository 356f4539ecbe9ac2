/*
 * Lifecycle and registry for per-network discovery workers: started and shut down as a whole, it
 * hands out, lists and removes the worker for each DiscoveryKey and reports whether any is busy.
 * It also locates a device reached through an Rnet host or a service port, returning a boxed Long,
 * and holds global observers.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.protocol.ALCServicePortRoutingInfo;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.common.CJException;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;

import java.util.List;

public interface DiscoveryManager
{
    boolean isAnyDeviceFinderBusy();

    void start();

    void shutdown();

    void cleanUpActiveFindersMap();

    List<Discovery> getAllDeviceFinders();

    Discovery getDeviceFinder(DiscoveryKey network) throws DiscoveryException;

    void removeDeviceFinder(DiscoveryKey network);

    Long findDeviceOnRnetHost(RnetHost rnetHost, String s) throws CJException;

    Long findDeviceOnServicePort(ALCServicePortRoutingInfo servicePortRoutingInfo, String s) throws CJException;

    void registerGlobalListener(DiscoveryObserver discoveryObserver);

    void unregisterGlobalListener(DiscoveryObserver discoveryObserver);
}
