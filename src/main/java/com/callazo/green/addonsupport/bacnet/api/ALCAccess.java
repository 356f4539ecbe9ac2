package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.BACnetAccess;
import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetNetwork;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.PrivateTransferHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to BACnet and all ALC specific BACnet stack functionality.
 */
public interface ALCAccess
        extends BACnetAccess
{

    /**
     * Creates a device, e.g. a router,  the can be used for communication.  This
     * is commonly used to initiate communications with a router.
     *
     * This method does not have attempt to resolve the device with the network.
     * @param localNetwork - BACnet/IP network number of the devices's local network
     * @param instance - BACnet Device Instance
     * @param address - Device's Address
     *
     * @return Device object
     * @throws IllegalArgumentException - If instance is not a valid BACnet instance
     */
    @NotNull
    BACnetDevice createDevice(int instance, int localNetwork, MACAddress address);

    /**
     * Decorates a device so service calls are invoked with a specified priority and thus are
     * throttled.
     *
     * This method can be called repeatedly, e.g. to promote a polling task if a failure occurs
     *
     * @param priority - Throttling priority to be applied
     * @param device - Device to be wrapped for the specified priority.
     * @return A decorator for the specified device that issues requests based on the specified priority.
     * @throws IllegalArgumentException - Thrown is the priority is not supported.
     */
    @NotNull
    BACnetDevice createPriorityDevice(ServiceFrameworkPriority priority, BACnetDevice device);

    /**
     * Look up and returns the specified device or null if the specified device
     * cannot be resolved by the BACnet network.  This is also the best way to
     * get a device that represents a router.   Once the device is successfully resolved
     * and cached by this class, devices can be more easily retrieved with
     * this method.
     *
     * @param deviceInstance - Device ID of the device that shall be resolved.
     *
     * @return resolved Device or null if it cannot be resolved.
     * @throws IllegalArgumentException - If instance is not a valid BACnet instance
     */
    @Nullable
    BACnetDevice findKnownDevice(int deviceInstance);

    /**
     * Look up and returns the specified device or null if the specified device
     * cannot be resolved by the BACnet network.  This is also the best way to
     * get a device that represents a router.   Once the device is successfully resolved
     * and cached by this class, devices can be more easily retrieved with
     * this method.
     *
     * @param deviceInstance - Device ID of the device that shall be resolved.
     * @param address - Device's Address
     *
     * @return Device object or null if it cannot be resolved.
     * @throws IllegalArgumentException - If instance is not a valid BACnet instance
     */
    @Nullable
    BACnetDevice findKnownDevice(int deviceInstance, MACAddress address);

    /**
     * Returns the Private Transfer Handler
     * @return the Private Transfer Handler
     */
    @NotNull PrivateTransferHandler getPrivateTransferHandler();

    /**
     * Returns the representation of the specified BACnet network.
     *
     * @param networkNumber - BACnet network number
     *
     * @return BACnet Network
     */
    @NotNull BACnetNetwork getNetwork(int networkNumber);
}
