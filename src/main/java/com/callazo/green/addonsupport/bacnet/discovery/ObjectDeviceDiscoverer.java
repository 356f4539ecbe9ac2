/*
 * Declares discovery of device object identifiers, with each operation offered both for a network
 * number and for an address binding tag string. start reports finds to an
 * ObjectDeviceDiscoveryHandler, stop ends that run, search takes a timeout and returns a list of
 * identifiers, and getNearestDevice returns an Optional device.
 */
package com.callazo.green.addonsupport.bacnet.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public interface ObjectDeviceDiscoverer {
    public void start(int networkNumber, ObjectDeviceDiscoveryHandler handler);

    public void start(String addressBindingTag, ObjectDeviceDiscoveryHandler handler);

    public void stop();
    public List<BACnetObjectIdentifier> search(int networkNumber, long timeout, TimeUnit units) throws InterruptedException;
    public List<BACnetObjectIdentifier> search(String addressBindingTag, long timeout, TimeUnit units) throws InterruptedException;

    public Optional<BACnetDevice> getNearestDevice(int networkNumber, long timeout, TimeUnit units);
    public Optional<BACnetDevice> getNearestDevice(String addressBindingTag, long timeout, TimeUnit units);
}
