package com.callazo.green.addonsupport.bacnet.discovery;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * This interface is used to find BACnet devices on the network.<p>
 * Instances of this interface are obtained from a calls into one of the following methods: <ul>
 *   <li>{@link com.callazo.green.addonsupport.bacnet.BACnetAccess#createDeviceDiscoverer()}</li>
 *   <li>{@link com.callazo.green.addonsupport.bacnet.BACnetNetwork#createDeviceDiscoverer()}</li>
 * </ul>
 * If the discoverer is obtained from {@link com.callazo.green.addonsupport.bacnet.BACnetNetwork#createDeviceDiscoverer()},
 * then the network number is retrieved using {@link com.callazo.green.addonsupport.bacnet.BACnetNetwork#getNetworkNumber()}
 * and the <code>networkNumber</code> argument in the start and search methods will be ignored.<p>
 *
 * The type of discovery performed by any of the search methods varies based on the context of the discoverer.<br>
 * Broadcasts to all hosted networks may be performed through the {@link com.callazo.green.addonsupport.bacnet.BACnetAccess}
 * instance, and will always be a broadcast.<br>
 * Broadcasts to a specific hosted network may be performed through the {@link com.callazo.green.addonsupport.bacnet.BACnetNetwork}
 * instance.
 * <p>
 * Discover devices by calling {@link #start(int, DeviceDiscoveryHandler)} or
 * {@link #start(int, int, int, DeviceDiscoveryHandler)}.
 * <p>
 * The <code>start()</code> methods are non-blocking.  The set of discovered devices is updated as time goes by.
 * <p>
 * The <code>stop()</code> method halts any current discovery operation.
 * <p>
 * The <code>search()</code> methods are single blocking operations that collect and return data
 * that arrives within the specified timeout period.
 *
 * @see com.callazo.green.addonsupport.bacnet.BACnetAccess#createDeviceDiscoverer()
 * @see com.callazo.green.addonsupport.bacnet.BACnetNetwork#createDeviceDiscoverer()
 * @see com.callazo.green.addonsupport.bacnet.api.ALCAccess
 */
public interface DeviceDiscoverer {
    /**
     * Sentinel for a device ID bound meaning "no limit"; it lies outside the valid instance range,
     * so passing it for only one bound counts as a half-valid range and is rejected with
     * IllegalArgumentException.
     */
    int NO_LIMIT = -1;

    /**
     * Starts a discovery process, filling the discoverer's internal set of found devices.
     * This behaves the same as {@link #start(int, int, int, DeviceDiscoveryHandler)} using {@link #NO_LIMIT} for device ID range.
     * @param networkNumber The network to broadcast on, ignored if attempting to discover a host context discovered by a BACnetAccess.
     * @param handler Class that will receive new discoveries. If this method is
     * called a second time while a discovery is in progress, {@code handler} will replace
     * the current handler.
     */
    void start(int networkNumber, @NotNull DeviceDiscoveryHandler handler);
    
    /**
     * Discovers all devices within the specified device ID range of any network.
     * This begins by broadcasting a <i>WhoIs</i> message on the given network.
     * The method returns before the devices are discovered.
     * <p>
     * Whenever a new device is discovered, it is passed to
     * {@link DeviceDiscoveryHandler#discoveredDevice(BACnetDevice)} of the {@code handler}.
     *
     * @param networkNumber The network to broadcast on, ignored if attempting to discover a host context discovered by a BACnetAccess.
     * @param handler Class that will receive new discoveries. If this method is
     * called a second time while a discovery is in progress, {@code handler} will replace
     * the current handler.
     * @param deviceIdLowLimit The low limit of the device ID range to include. Specify {@link #NO_LIMIT} for no limit.
     * @param deviceIdHighLimit The high limit of the device ID range to include. Specify {@link #NO_LIMIT} for no limit.
     * @throws IllegalArgumentException if one of the supplied ranges is valid but not both
     */
    void start(int networkNumber, int deviceIdLowLimit, int deviceIdHighLimit, @NotNull DeviceDiscoveryHandler handler) throws IllegalArgumentException;

    /**
     * Stops an active search that was initiated by the {@link #start(int, DeviceDiscoveryHandler)}
     * method. Does nothing if there is no search in progress.
     */
    void stop();

    /**
     * Broadcasts a <i>WhoIs</i> and collects and returns the <i>IAMs</i>
     * received within the specified timeout.  The timeout starts after the <i>WhoIs</i> has been sent.
     *
     * @param networkNumber The network to broadcast on, ignored if attempting to discover a host context discovered by a BACnetAccess.
     * @param timeout Maximum length of time to collect responses.
     * @param timeUnit Time unit to use for {@code timeout}.
     * @return Devices whose <i>IAMs</i> were received within the timeout period.
     * @throws java.util.concurrent.ExecutionException if there is a problem. The cause of the exception
     *  can be obtained through {@link Exception#getCause()}.  The cause will be one of
     *  these exceptions: <ul>
     *    <li>{@link java.io.IOException} if an I/O error occurs while attempting to create or
     *    send one of the discovery messages.</li>
     *    <li>{@link java.security.AccessControlException} if permission is not granted by the
     *    security manager to perform the operation.</li>
     *  </ul>
     */
    @NotNull
    List<BACnetDevice> search(int networkNumber, long timeout, @NotNull TimeUnit timeUnit) throws ExecutionException, InterruptedException;

    /**
     * Broadcasts a <i>WhoIs</i> and collects the <i>IAMs</i> received
     * within the specified timeout and within the given device ID range.
     *
     * @param networkNumber The network to broadcast on, ignored if attempting to discover a host context discovered by a BACnetAccess.
     * @param timeout Maximum length of time to collect responses.
     * @param deviceIdLowLimit The low limit of the device ID range to include. Specify {@link #NO_LIMIT} for no limit.
     * @param deviceIdHighLimit The high limit of the device ID range to include. Specify {@link #NO_LIMIT} for no limit.
     * @param timeUnit Time unit to use for {@code timeout}.
     * @return Devices whose <i>IAMs</i> were received within the timeout period.
     * @throws java.util.concurrent.ExecutionException if there is a problem. The cause of the exception
     *  can be obtained through {@link Exception#getCause()}.  The cause will be one of
     *  these exceptions: <ul>
     *    <li>{@link java.io.IOException} if an I/O error occurs while attempting to create or
     *    send one of the discovery messages.</li>
     *    <li>{@link java.security.AccessControlException} if permission is not granted by the
     *    security manager to perform the operation.</li>
     *    <li>{@link IllegalArgumentException} if one of the supplied ranges is valid but not both.</li>
     *  </ul>
     */
    @NotNull
    List<BACnetDevice> search(int networkNumber, int deviceIdLowLimit, int deviceIdHighLimit, long timeout, @NotNull TimeUnit timeUnit) throws  ExecutionException, InterruptedException;
}
