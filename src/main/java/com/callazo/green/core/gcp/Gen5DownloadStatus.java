package com.callazo.green.core.gcp;

import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;
import com.callazo.green.addonsupport.bacnet.api.object.AbstractBACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.object.DuplicateObjectException;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.main.WebCTRLAddOnConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This is a containing class for the Gen5 Download Status object.</p>
 *
 * <p>Note this class cannot be instantiated and must instead use the Instance due to using maps for info
 * on the download requests. </p>
 *
 * TODO: Allow for restarts and more robust implementation
 */
public class Gen5DownloadStatus extends AbstractBACnetObject {
    private static final Logger LOGGER = LoggerFactory.getLogger(Gen5DownloadStatus.class);
    private static final int DOWNLOAD_STATUS_OBJECT_INSTANCE = 1;
    private static final String DOWNLOAD_STATUS_OBJECT_NAME = "Gen5 Download Response";
    /**
     * Keyed by download device instance, so a second listener for the same instance replaces the
     * first. This is a plain HashMap with no locking, so add, remove and lookup must not run on
     * different threads at once.
     */
    private static final Map<Integer, Consumer<String>> deviceStatusConsumers = new HashMap<>();
    /**
     * This must stay below the map declaration, since static fields initialize in order and
     * newInstance runs here.
     */
    private static final Gen5DownloadStatus INSTANCE = newInstance();

    // Prevent instantiation
    private Gen5DownloadStatus() {
        // No instantiating
    }
    /**
     * Creates this object using the API methods since the
     * object utilizes static variables and no constructor should be
     * used anyway.
     * @return A completed Gen5DownloadStatus object
     */
    private static Gen5DownloadStatus newInstance() {
        // The object is built through the factory rather than returned bare, so the single static
        // instance is the one hosted on and removed from the server.
        return BACnetServerFactory.createObject(
                new Gen5DownloadStatus(),
                BACnetObjectTypes.characterstringValue,
                DOWNLOAD_STATUS_OBJECT_INSTANCE, DOWNLOAD_STATUS_OBJECT_NAME);
    }
    /**
     * <p>If this is the first listener added to the map then we add it to the host the object
     * on the BACnet server. </p>
     *
     * <p>This object currently only supports one thread at a time. </p>
     * @param downloadDeviceInstance - The device instance to associate with the support object
     * @param listener - The listener to add to the internal HashMap
     * @param connection - the connection to use for the address
     */
    static void addDownloadStatusListener(int downloadDeviceInstance, Consumer<String> listener, Connection connection) {
        // if first add to map then add as supported object
        if (deviceStatusConsumers.isEmpty()) {
            // Hosting happens only on the transition from empty to non-empty, so the object is
            // added once however many downloads share it.
            try {
                getHostBACnetServer(connection).addObject(INSTANCE);
            } catch (DuplicateObjectException e) {
                // A clash with an already hosted object is turned into an unchecked exception, and
                // the listener is then never registered.
                throw new IllegalStateException("Existing object already hosted on BACnet server with same id or name!", e);
            }
        }
        // This runs after hosting, so if hosting throws, the map stays empty and the next call
        // tries to host again.
        deviceStatusConsumers.put(downloadDeviceInstance, listener);
    }
    /**
     * <p>When a listener associated with device instance is removed we want to make sure to remove it from our list
     * of device status consumers. </p>
     *
     * <p>If the HashMap is empty after removing the listener then remove the object from the BACnet server support. </p>
     *
     * @param downloadDeviceInstance - The device instance to un-associate from the BACnet object and consumers
     * @param connection - the connection to use to get the address
     */
    static void removeDownloadStatusListener(int downloadDeviceInstance, Connection connection) {
        // Removing an instance that was never registered still reaches the emptiness check below.
        deviceStatusConsumers.remove(downloadDeviceInstance);
        // when there are no consumers remove the object from the server
        if (deviceStatusConsumers.isEmpty()) {
            // The object is unhosted once the last listener is gone. Calling this while the map is
            // already empty tries to remove it again.
            getHostBACnetServer(connection).removeObject(INSTANCE);
        }
    }

    /**
     * Shortcut to get the hosted BACnet server object.
     * @param connection - The connection to use to get the address
     * @return - The host BACnet server for this session.
     */
    private static HostBACnetServer getHostBACnetServer(Connection connection) {
        // A new wrapper is made on every call, so which server comes back depends only on the
        // connection passed in.
        WebCTRLAddOnConnection webConnection = new WebCTRLAddOnConnection(connection);
        return BACnetServerFactory.getHostServer(webConnection);
    }

    /**
     * Defines the required properties for this object. The implementation does nothing fancy but
     * more implementation could certainly be added.
     * This particular object uses a present value of string and a value for status flags.
     * @param builder - The builder for the object
     */
    @Override
    public void defineProperties(@NotNull BACnetObjectBuilder builder) {
        PropertyDefinition<BACnetString> presentValueDefinition = BACnetPropertyTypes.createDefinition(
                BACnetPropertyTypes.string, BACnetPropertyIdentifiers.presentValue);
        PropertyDefinition<BACnetStatusFlags> statusFlagsDefinition = BACnetPropertyTypes.createDefinition(
                BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);

        // Writes to the present value are routed to the listener for that device instance. Reads
        // always return an empty string, so written values are never stored.
        builder.requiredWritableProperty(presentValueDefinition, this::getPresentValue, value -> setPresentValue(value));
        builder.requiredProperty(statusFlagsDefinition, this::getStatusFlags);
    }

    /**
     * Gets and returns the present value for this object. A new getter could certainly be implemented
     * @return - An empty string
     */
    @NotNull
    private BACnetString getPresentValue() {
        return new BACnetString("");
    }

    /**
     * <p>Sets the present to the from the download status string sent from the Gen5 Driver. </p>
     * <p>The string is expected to start with the device instance being updated, followed by a semicolon,
     * and could be an empty string or error message. The device instance is used to prevent other downloads from
     * being associated with this object and confused.</p>
     * @param downloadStatus - A value set from the Gen5 GCD. Used to report status of download. Should be
     * the device instance the download status is associated with.
     */
    private void setPresentValue(BACnetString downloadStatus) {
        String response = downloadStatus.getValue();
        // A limit of 2 splits only at the first semicolon, so the message may contain semicolons.
        // For example, "1234;err;x" gives instance 1234 and message "err;x".
        String[] parts = response.split(";", 2);
        if (parts.length != 2) {
            // TODO: Throw or remove object listener?
            LOGGER.warn("Malformed message sent to Gen5 download status character-string value object: {}", response);
            return;
        }
        // A prefix that is not an integer, for example " 12" or "abc", throws
        // NumberFormatException out of the write.
        int downloadDeviceInstance = Integer.parseInt(parts[0]);
        String message = parts[1];
        Consumer<String> consumer = deviceStatusConsumers.get(downloadDeviceInstance);
        // A status for an instance with no listener is dropped without logging.
        if (consumer != null) {
            consumer.accept(message);
        }
    }

    /**
     * <p>Always returns current flags for this object. </p>
     * <p>TODO: Be sure to update this if the status changes</p>
     * @return - All variations of status flags should be set false i.e. nothing in alarm or other flags set
     */
    private BACnetStatusFlags getStatusFlags() {
        return new BACnetStatusFlags(false,false,false,false);
    }
    /**
     * A simple getter to allow other places in the code access to the current static object instance.
     * @return - 1, the static instance
     */
    public static int getDownloadStatusObjectInstance() {
        return DOWNLOAD_STATUS_OBJECT_INSTANCE;
    }
}
