package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.config.BACnetConfiguration;
import com.callazo.green.addonsupport.bacnet.discovery.DeviceDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.NetworkDiscoverer;
import com.callazo.green.addonsupport.bacnet.discovery.ObjectDeviceDiscoverer;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to a specific BACnet connection, e.g. a site profile connection, a device connection etc.
 * An instance can be retrieved with {@link BACnetConnection#getAccess}
 */
public interface BACnetAccess {

    /**
     * Retrieves a {@link BACnetDevice} with the given <code>deviceInstance</code>.
     * <p>
     * The BACnet stack might need to search for the device at this point, so this method might take a while to finish.
     * <p>
     * Following errors can occur:
     * <ul>
     *   <li>{@link ErrorClasses#object} + {@link ErrorCodes#unknownObject} The device could not be found</li>
     *   <li>{@link ErrorClasses#communication} + {@link ErrorCodes#timeout} The device could not be reached (maybe it is down or unresponsive).</li>
     * </ul>
     *
     * @param deviceInstance The BACnet device instance
     * @return The device instance.
     */
    @NotNull
    ReadResult<BACnetDevice> lookupDevice(int deviceInstance);

    /**
     * Retrieves the {@link BACnetDevice} at the given MAC address on the given network.
     *
     * @param networkNumber The BACnet network number (0 for the local network)
     * @param macAddress The Mac address
     * @return The device instance.
     */
    @NotNull
    ReadResult<BACnetDevice> lookupDevice(int networkNumber, @NotNull MACAddress macAddress);

    /**
     * Retrieves a {@link BACnetDevice} by looking up the specified lookupString.
     *
     * The lookupString must be of the form
     * {@code network[device_instance]} or
     * {@code network[device_instance::{mac_address}]}.
     * <p>
     * The BACnet stack might need to search for the device at this point, so this method might take a while to finish.
     * <p>
     * Following errors can occur:
     * <ul>
     *   <li>{@link ErrorClasses#object} + {@link ErrorCodes#unknownObject} The device could not be found</li>
     *   <li>{@link ErrorClasses#communication} + {@link ErrorCodes#timeout} The device could not be reached (maybe it is down or unresponsive).</li>
     * </ul>
     *
     * @param lookupString The lookupString of this device
     * @return The looked up device.
     * @see BACnetDevice#getDeviceIdentifier()
     */
    @NotNull
    ReadResult<BACnetDevice> lookupDevice(@NotNull String lookupString);

    /**
     * Creates a {@link NetworkDiscoverer}, which can be used to search existing connections.
     * <p>See the documentation at {@link NetworkDiscoverer} on how to use the Discoverer</p>
     *
     * @return The Network Discoverer, never <code>null</code>
     */
    @NotNull
    NetworkDiscoverer createNetworkDiscoverer();

    /**
     * Creates a {@link DeviceDiscoverer}, which can be used to search for Devices in a network.
     * <p>See the documentation at {@link DeviceDiscoverer} on how to use the Discoverer</p>
     *
     * @return The Device Discoverer, never <code>null</code>
     */
    @NotNull
    DeviceDiscoverer createDeviceDiscoverer();

    /**
     * Creates a {@link ObjectDeviceDiscoverer}, which can be used to search for Objects in a specific Device.
     * <p>See the documentation at {@link ObjectDeviceDiscoverer} on how to use the Discoverer</p>
     *
     * @return The Object Device Discoverer, never <code>null</code>
     */
    @NotNull
    ObjectDeviceDiscoverer createObjectDeviceDiscoverer();

    /**
     * Provides access to the configuration for the {@link BACnetAccess}.
     *
     * @return The configuration instance, never <code>null</code>
     */
    @NotNull
    BACnetConfiguration getConfiguration();
}
