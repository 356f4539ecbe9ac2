package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.ConnectionLookupException;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.connection.ConnectionBuilder;
import com.callazo.green.addonsupport.bacnet.api.connection.DatalinkManager;
import com.callazo.green.addonsupport.bacnet.api.device.AbstractDeviceObject;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObject;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.object.AbstractBACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;
import com.callazo.green.addonsupport.bacnet.impl.BACnetServerImpl;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.HostServerFacadeManagerImpl;
import com.callazo.green.addonsupport.bacnet.impl.connection.ConnectionBuilderImpl;
import com.callazo.green.addonsupport.bacnet.impl.connection.DatalinkManagerImpl;
import com.callazo.green.addonsupport.bacnet.impl.device.DeviceObjectBuilderImpl;
import com.callazo.green.addonsupport.bacnet.impl.object.BACnetObjectBuilderImpl;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for creating the add-on's BACnet environment.
 */
public final class BACnetServerFactory {

    /**
     * Default vendor id used by createServer(int) when no vendor is given.
     */
    private static final int ALC_VENDOR = 24;

    private static final HostServerFacadeManager facadeManager;

    static {
        // Created once per class load and shared by every host server lookup and provider
        // registration.
        facadeManager = HostServerFacadeManagerImpl.getInstance();
    }

    /**
     * Returns the host server for the default connection of the host server provider.
     *
     * NOTE: Add-Ons should use the {@link #getHostServer(Connection)} with an API Connection.
     *
     * @return The host server for the default connection
     * @throws IllegalStateException if no host server provider is set or the default connection cannot be found
     */
    @NotNull
    public static HostBACnetServer getHostServer() {
        // The provider may be unset; the null check and the catch both end in the same
        // IllegalStateException.
        HostServerProvider hostServerProvider = Context.hostServerProviderRef.get();
        if (hostServerProvider != null) {
            try {
                // A failed default-connection lookup is swallowed and reported as the generic
                // exception below.
                return getHostServer(hostServerProvider.getDefaultConnection());
            } catch (ConnectionLookupException ignore) {}
        }
        throw new IllegalStateException("The host provider should always exist before using it.");
    }

    /**
     * Retrieve or create the HostBACnetServer interface for the specified connection and the BACnet
     * network interface it communicates through.
     *
     * You should request a different HostBACnetServer for each different connection being used
     * by the Add-On.
     *
     * @param connection Connection for which to retrieve the HostBACnetServer
     * @return HostBACnetServer for the given Connection
     */
    @NotNull
    public static HostBACnetServer getHostServer(Connection connection) {
        return getHostServerInternal(connection);
    }

    private static HostBACnetServer getHostServerInternal(Connection connection) {
        // Unlike the no-arg overload, there is no null check here: calling before
        // setHostServerProvider ends in a NullPointerException.
        HostServerUser user = Context.hostServerProviderRef.get().determineHostServerUser();

        // Return the facade from the facade manager
        return facadeManager.findOrCreateHostServer(user, connection);

    }

    /**
     * Creates a new active BACnetServer (API Connection) that doesn't use an existing connection.  This
     * creates a new port
     *
     * NOTE: Add-Ons should always use the {@link #createServer(Connection)} methods with an API Connection.
     * @return a new BACnetServer (API Connection).
     * @see BACnetServerFactory#createServer(Connection)
     */
    @NotNull
    public static BACnetServer createServer(@NotNull DeviceObject deviceObject)
    {
        return new BACnetServerImpl(deviceObject);
    }


    /**
     * Creates a new non-active BACnetServer (no API Connection), backed by a default device object.
     *
     * NOTE: Add-Ons should always use the {@link #createServer(Connection)} with an API Connection.
     *
     * @return a new BACnetServer with no API host connection
     * @see BACnetServerFactory#createServer(Connection)
     */
    @NotNull
    public static BACnetServer createNonActiveServer() {
        // Uses the builder's default instance and vendor, since no values are supplied.
        DeviceObject dc = new DeviceObjectWrapperImpl();
        return createServer(dc);
    }

    /**
     * Creates a new active BACnetServer (API Connection) that doesn't use an existing connection.  This
     * creates a new port with vendor id 24 (ALC).
     *
     * NOTE: Add-Ons should always use the {@link #createServer(Connection)}with an API Connection.
     * @return a new BACnetServer (API Connection).
     * @see BACnetServerFactory#createServer(Connection)
     */
    @NotNull
    public static BACnetServer createServer(int instanceNumber) {
    	// Shorthand for the two-argument form with vendor 24.
    	return createServer(instanceNumber, ALC_VENDOR);
    }
    
    /**
     * Creates a new BACnetServer (API Connection) that doesn't use an existing connection.  This
     * creates a new port with specified vendor id.
     *
     * NOTE: Add-Ons should always use the {@link #createServer(Connection)} methods with an API Connection.
     * @return a new BACnetServer (API Connection).
     * @see BACnetServerFactory#createServer(Connection)
     */
    @NotNull
    public static BACnetServer createServer(int instanceNumber, int vendorId) {
        // Invalid instance or vendor values are rejected by the builder, not here.
        DeviceObject dc = new DeviceObjectWrapperImpl(instanceNumber, vendorId);
        return createServer(dc);
    }

    /**
     * Creates a new active BACnetServer (API Connection) that will use an existing (from API state) connection
     * (for operations).
     *
     * @return BACnetServer of the specified server for the given API Connection
     */
    @NotNull
    public static BACnetServer createServer(Connection connection) {
        return new BACnetServerImpl(connection);
    }


    /**
     * Creates a ConnectionBuilder to manage and assist in the creation of the connection configuration.
     * @return ConnectionBuilder
     */
    @NotNull
    public static ConnectionBuilder buildConnection() {
        return new ConnectionBuilderImpl();
    }

    /**
     * Creates a BACnetObjectBuilder in which to add bacnet object properties.
     * @return the builder to use for additional configuration.
     * @throws IllegalArgumentException If the object is a device or object is invalid.
     */
    @NotNull
    public static BACnetObjectBuilder buildObject(@NotNull ObjectType objectType, int instance, @NotNull String name)
            throws IllegalArgumentException
    {
        return new BACnetObjectBuilderImpl(objectType, instance, name);
    }

    /**
     * Initializes (i.e. calls the {@link AbstractBACnetObject#defineProperties(BACnetObjectBuilder)} method
     * and sets the BACnet object properties on the object and its instance.
     * @param obj the object to initialize.
     * @return the same object.
     * @throws IllegalArgumentException If the object is a device or object is invalid.
     */
    @NotNull
    public static <T extends AbstractBACnetObject> T createObject(
            @NotNull T obj, @NotNull ObjectType objType, int instance, @NotNull String name)
            throws IllegalArgumentException
    {
        // Order matters: properties must be defined on the builder before create() is called,
        // otherwise the object gets an empty property set.
        BACnetObjectBuilder builder = buildObject(objType, instance, name);
        obj.defineProperties(builder);
        obj.setBACnetObjectProperties(builder.create());
        return obj;
    }

    /**
     * Creates a DeviceObjectBuilder in which to add bacnet object properties.
     *
     * @return the builder to use for additional configuration.
     * @throws IllegalArgumentException if the vendor id or the object instance is not valid.
     */
    @NotNull
    public static DeviceObjectBuilder buildDevice(int instance, int vendorId)
            throws IllegalArgumentException
    {
        return new DeviceObjectBuilderImpl(instance, vendorId);
    }

    /**
     * Initializes (i.e. calls the {@link AbstractDeviceObject#defineProperties(DeviceObjectBuilder)} method
     * and sets the BACnet object properties on the device and its instance.
     * @param dev the device object to initialize.
     * @return the same device object.
     * @throws IllegalArgumentException if the vendor id or the object instance is not valid
     */
    @NotNull
    public static <T extends AbstractDeviceObject> T createDevice(@NotNull T dev, int instance, int vendorId)
            throws IllegalArgumentException
    {
        DeviceObjectBuilder builder = buildDevice(instance, vendorId);
        // Same order as createObject: define, then build, then assign to the device.
        dev.defineProperties(builder);
        dev.setDeviceObjectProperties(builder.create());
        return dev;
    }

    /**
     * @throws ConnectionLookupException if no host server provider is set or it cannot find the connection
     */
    public static Connection getDefaultConnection() throws ConnectionLookupException {
        HostServerProvider hostServerProvider = Context.hostServerProviderRef.get();
        // Without a provider this always throws rather than returning null.
        if (hostServerProvider != null)
            return hostServerProvider.getDefaultConnection();
        throw new ConnectionLookupException("Cannot find a BACnet/IP connection");
    }

    public static List<Connection> getConnections() {
        HostServerProvider hostServerProvider = Context.hostServerProviderRef.get();
        if (hostServerProvider != null)
            return hostServerProvider.getConnections();
        // A fresh empty list when no provider is set, so callers never see null.
        return new ArrayList<>();
    }

    /**
     * Sets/overrides the services used to retrieve/create {@link BACnetServer} interfaces for communication.
     *
     * @param hostServerProvider The Provider {@link HostServerProvider} service class for this communication interface
     */
    public static void setHostServerProvider(HostServerProvider hostServerProvider) {
        // Replaces any earlier provider, but the old provider stays subscribed to the facade
        // manager; a null argument is stored and then fails on the listener call.
        Context.hostServerProviderRef.set(hostServerProvider);
        hostServerProvider.addServerListener(facadeManager);
    }

    @NotNull
    public static DatalinkManager createDatalinkManager() {
        return new DatalinkManagerImpl();
    }


   /****************************************************************************************************
   ** DeviceObjectWrapperImpl class wraps properties built by a DeviceObjectBuilderImpl
   ** as a connectionless device object.
   *****************************************************************************************************/
  private static class DeviceObjectWrapperImpl implements DeviceObject {
        /**
         * Fixed once built; the wrapper never changes its properties.
         */
        private final DeviceObjectProperties properties;
        
        public DeviceObjectWrapperImpl() {
        	DeviceObjectBuilder builder = new DeviceObjectBuilderImpl();
        	properties = builder.create();
        }
        
        public DeviceObjectWrapperImpl(int instance, int vendorId) {
        	DeviceObjectBuilder builder = new DeviceObjectBuilderImpl(instance, vendorId);
        	properties = builder.create();
        }

        @NotNull
        @Override
        public DeviceObjectProperties getProperties() {
            return properties;
        }
    }
}
