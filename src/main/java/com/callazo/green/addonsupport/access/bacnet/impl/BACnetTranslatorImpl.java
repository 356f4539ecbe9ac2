/*
 * Translates between the system's own locations and devices and the connection and device objects
 * of the BACnet access layer. A location is resolved to its CoreNode through the SystemAccessImpl
 * session. The node's connection point then gives a Connection from the ConnectionManager, which
 * is wrapped for BACnet only when its type supports direct access. In the other direction, a
 * BACnet device is matched to a system device node by its instance number and returned as that
 * node's Device aspect. Lookup failures are reported as UnresolvableException.
 */
package com.callazo.green.addonsupport.access.bacnet.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.Device;
import com.callazo.green.addonsupport.access.bacnet.BACnetTranslator;
import com.callazo.green.addonsupport.access.impl.SystemAccessImpl;
import com.callazo.green.addonsupport.bacnet.BACnetConnection;
import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.impl.BACnetAccessImpl;
import com.callazo.green.addonsupport.bacnet.impl.BACnetConnectionImpl;
import com.callazo.green.addonsupport.bacnet.impl.BACnetDeviceImpl;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.directaccess.CoreNodeLocationInternal;

import org.jetbrains.annotations.NotNull;

public class BACnetTranslatorImpl implements BACnetTranslator
{
    /**
     * Supplies the session used to resolve locations and find device nodes, and resolves GQL paths
     * back into locations.
     */
    SystemAccessImpl access;

    public BACnetTranslatorImpl(SystemAccessImpl access)
    {
        this.access = access;
    }

    @Override
    public BACnetConnection getBACnetConnection(Location location) throws UnresolvableException
    {
        try
        {
            // Only a location that implements CoreNodeLocationInternal can be resolved here,
            // because the cast fails for any other kind.
            CoreNode node = ((CoreNodeLocationInternal)location).getNode(access.getSession());

            Connection connection = getConnection(node);
            // A connection whose type lacks direct access falls through to the
            // UnresolvableException below.
            if (connection.getType().supportsDirectAccess())
                return new BACnetConnectionImpl(connection);

            throw new UnresolvableException("Failed to find a BACnet Connection for " + location);
        }
        catch (CoreNotFoundException ex)
        {
            throw new UnresolvableException("Failed to find a network for " + location, ex);
        }
        catch (ConnectionException ex)
        {
            throw new UnresolvableException("Failed to find a connection for " + location, ex);
        }
    }

    @Override
    public @NotNull BACnetDevice toBACnetDevice(Device device) throws UnresolvableException
    {
        try
        {
            CoreNodeLocationInternal location = (CoreNodeLocationInternal)device.getLocation();
            CoreNode node = location.getNode(access.getSession());

            // Only BACnet hardware device nodes can be translated; any other node type is
            // rejected.
            if (!(node instanceof CoreBACnetHWDevice))
                throw new UnresolvableException(device.getLocation() + " is not a BACnet device");

            CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) node;

            // The device is rebuilt from its stored device number, the network number in its
            // BACnet address, and its MAC address. It uses the context of the BACnet access behind
            // the location's connection.
            BACnetAddress bacnetAddress = deviceNode.getBACnetAddress();
            MACAddressImpl macAddress = MACAddressImpl.create(bacnetAddress.getMacAddress());

            BACnetConnection connection = getBACnetConnection(location);
            BACnetAccessImpl bacnetAccess = (BACnetAccessImpl) connection.getAccess();
            // The cast to BACnetAccessImpl is what exposes the context that the new
            // BACnetDeviceImpl needs.
            Context bacnetContext = bacnetAccess.getContext();
            return new BACnetDeviceImpl(bacnetContext, deviceNode.getDeviceNumber(), bacnetAddress.getNetwork(), macAddress);
        }
        catch (IllegalStateException ex)
        {
            // An IllegalStateException is reported as no active BACnet connection, while other
            // CJException failures get a more general message.
            throw new UnresolvableException("Failed to find active BACnet Connection for " + device.getLocation(), ex);
        }
        catch (CJException ex)
        {
            throw new UnresolvableException("Failed to find BACnetDevice for " + device.getLocation(), ex);
        }
    }

    @Override
    public @NotNull Device toSystemDevice(BACnetDevice device) throws UnresolvableException
    {
        try
        {
            // Matching uses only the device instance; the network number appears only in the error
            // messages.
            CoreBACnetHWDevice deviceNode = findDeviceCoreNode(device.getDeviceIdentifier().getInstance());
            if (deviceNode==null)
                throw new UnresolvableException("Failed to find device node in system for " + device.getNetworkNumber() + ":" + device.getDeviceIdentifier());

            // The node's path is resolved as a GQL path into a Location, and that Location's
            // Device aspect is returned.
            Location location = access.resolveGQLPath(getCoreNodePath(deviceNode));
            return location.getAspect(Device.class);
        }
        catch (NoSuchAspectException ex)
        {
            throw new UnresolvableException("Failed to find device aspect in system for " + device.getNetworkNumber() + ":" + device.getDeviceIdentifier(), ex);
        }
    }

    protected Connection getConnection(CoreNode node) throws ConnectionException, CoreNotFoundException, UnresolvableException
    {
        // Fails early when the connection service has not been initialized, before any node
        // lookup.
        if (!ConnectionManager.isInitialized())
            throw new UnresolvableException("The connection service is not available");

        CoreNode network = node.findMyConnectionPoint();
        return ConnectionManager.getConnection(network);
    }

    protected String getCoreNodePath(CoreBACnetHWDevice deviceNode)
    {
        return deviceNode.getPath();
    }

    /**
     * The lookup key is built from the device object type and the instance, for example type 8
     * with instance 1200. toSystemDevice treats a null result as a device that was not found.
     */
    protected CoreBACnetHWDevice findDeviceCoreNode(int instance)
    {
        // 8 is the BACnet device object type
        return (CoreBACnetHWDevice) CoreBACnetHWDevice.findDevice(access.getSession(), CommUtility.intRawToString(8, instance));
    }
}
