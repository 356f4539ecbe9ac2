/*
 * Contract for one discovery worker. It sends a broadcast or runs a deep scan, upload or quick
 * scan over given device addresses, can be cancelled, and exposes its progress as a phase, step
 * counts, a fraction and a message. Registered observers and a problem reporter receive its
 * changes and problems.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.discovery.bacnet.progress.ProblemReporter;

import java.util.List;
import java.util.Set;

public interface Discovery
{
    void sendBroadcast() throws DiscoveryException;

    void deepScan(List<DeviceAddress> devices) throws InvalidDeviceAddressException;

    void upload(List<DeviceAddress> devices) throws InvalidDeviceAddressException;

    void quickScan(DeviceAddress deviceAddress, Long repDbid) throws InvalidDeviceAddressException;

    void cancel();

    boolean isBusy();

    Set<String> getPendingTasks();

    Long getCurrentDeviceDbid();

    Phase getCurrentPhase();

    int getTotalSteps();

    int getCompletedSteps();

    double getFractionCompleted();

    String getMessage();

    void setReporter(ProblemReporter problemReporter);

    void registerObserver(DiscoveryObserver observer);

    void unregisterObserver(DiscoveryObserver observer);

    int getNet();

    boolean isOnSameNetwork(Discovery other);

    void registerIPAddress(String s);

    void unregisterIPAddress();
}
