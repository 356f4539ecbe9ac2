/*
 * Resolves and parses device addresses that may hold the marker "dynamic" in place of a fixed MAC
 * address. A dynamic BACnet device's address comes from the address binding table of its
 * connection's BACnet device; when no binding exists, a WHO-IS is sent and the table is waited on
 * for up to the confirmed-request timeout. extractMacAddress uses this path to turn a stored
 * address into bytes, and getDynamicAddressForDisplay uses it to turn one into text.
 * validateAddressForMediaType accepts the marker only for BACnet/IP.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * Dynamic binding utilities that are used by the application.
 *
 */
public class DynamicBindingUtility
{
    private static final CJTrace trace = new CJTrace(DynamicBindingUtility.class);
    public static final String DYNAMIC_ADDRESS_MARKER = "dynamic";

    public static boolean isDynamicAddressMarker(String address)
    {
        // The comparison is exact and case-sensitive, so "Dynamic" is not a marker, and a null
        // address throws NullPointerException.
        return address.equals(DYNAMIC_ADDRESS_MARKER);
    }

    public static String getDynamicAddressForDisplay(CoreHWDevice device)
    {
        String addAddress = null;
        try
        {
            addAddress = resolveBinding(device);
            return DynamicBindingUtility.DYNAMIC_ADDRESS_MARKER + " : " + addAddress;
        }
        catch (Exception e)
        {
            return DynamicBindingUtility.DYNAMIC_ADDRESS_MARKER;
        }
    }

    /**
     * This util routine will determine the BACnet IP address for the given devid and connection
     * it reads the binding table in memory... if not there it sends a WHO-IS and waits for the binding
     */
    public static String resolveBinding(int devid, BACnetClientHelper helper, int timeout, MediaType mediaType)
            throws CommDeadException, CommNoResponseException
    {
        helper.checkForDeadDeviceObject(devid, devid);

        BACnetDevice myDevice = helper.getDevice();

        // see if there is a binding
        BACnetAddressBinding binding;
        // A wait of 0 seconds makes this a plain lookup, so a known binding returns at once with
        // no network traffic.
        binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);

        if (binding != null)        // if a binding then return it as string
            return convertBindingToString(binding, mediaType);

        // if no WHO-IS is already pending for this device then send one
        if (myDevice.registerPendingWhoIs(devid))
            helper.sendWhoIs(-1, devid, devid);

        // The finally unregisters the pending WHO-IS on every exit. Integer division means a 3000
        // ms timeout waits 3 s, while anything under 1000 ms becomes 0, a plain lookup like the
        // one above.
        try
        {
            // wait for the binding, timeout converted from milliseconds to seconds
            binding = myDevice.getAddressBindingTable().getAddressBinding(devid, timeout/1000);

            if (trace.verbose)
                trace.info(myDevice.getAddressBindingTable().getAddressBindings().toString());

            if (binding == null)     // no binding arrived in time
            {
                CommNoResponseException ex = new CommNoResponseException("No response to WHO-IS for "+ BACnet.intToDisplayString(devid) + ". ");
                throw ex;
            }

            return convertBindingToString(binding, mediaType);
        }
        finally
        {
            myDevice.unregisterPendingWhoIs(devid);
        }
    }

    private static String convertBindingToString(BACnetAddressBinding binding, MediaType mediaType)
    {
        byte [] mac = binding.getAddress().getMacAddress();
        String resultMac = null;
        try
        {
            resultMac = CJCommUtility.createSimpleMacAddressString(mac, mediaType);
        }
        catch (CJException e)
        {
            resultMac = CommUtility.createMacAddressString(mac);
        }
        int index = resultMac.indexOf(":47808");
        if (index > 0)
        {
            resultMac = resultMac.substring(0, index);
        }
        return resultMac;
    }

    public static String resolveBinding(CoreNode device) throws CommDeadException,
                                                                CommNoResponseException,
                                                                ConnectionException,
                                                                CoreNotFoundException
    {
        if (device instanceof CoreBACnetHWDevice)
        {
            CoreBACnetHWDevice bacnetDeviceCoreNode = (CoreBACnetHWDevice) device;
            // The device's network supplies the media type for formatting, and its connection
            // point selects the connection whose BACnet client does the lookup.
            MediaType mediaType = ((CoreNetwork)device.findMyNetwork()).getMediaType();
            Connection connection = ConnectionManager.getConnection(bacnetDeviceCoreNode.findMyConnectionPoint());

            int devid = BACnet.stringToInt(bacnetDeviceCoreNode.getDeviceId());
            BACnetClientRequestProcessor requestProcessor = (BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor();

            // This timeout is in milliseconds, which the overload above divides by 1000.
            int timeout = requestProcessor.getProtocol().getConfirmedRequestTimeout();
            BACnetClientHelper helper = requestProcessor.getClientHelper();
            return resolveBinding(devid, helper, timeout, mediaType);
        }
        // Devices that are not BACnet hardware devices get an empty string.
        return "";
    }

    /**
     * A non-dynamic address is parsed directly with the media type and default port. A dynamic one
     * needs a connected connection that is not a NoConnectConnection, else CJException 4903 is
     * thrown; an existing binding's MAC bytes are then returned, otherwise the address is resolved
     * through WHO-IS and the result parsed.
     */
    public static byte [] extractMacAddress(CoreHWDevice devNode, MediaType mediaType, int defaultPort)
            throws CJException
    {
        // A missing attribute defaults to "", which is not the marker and goes straight to
        // parsing.
        String macAddress = devNode.getAttribute(CoreNodeConstants.MAC_ADDRESS, "");
        BACnetAddressBinding existingAddressBinding = null;

        if (isDynamicAddressMarker(macAddress))
        {
            Connection connection = ConnectionManager.getConnection(devNode.findMyConnectionPoint());
            if (connection.getState() != Connection.CONNECTED || connection instanceof NoConnectConnection)
                throw new CJException(4903, "Connection is not connected.");

            existingAddressBinding = StaticBindingUtility.getExistingAddressBinding(connection, devNode);
            if (existingAddressBinding == null)
            {
                macAddress = resolveBinding(devNode);
            }
        }
        if (existingAddressBinding != null)
            return existingAddressBinding.getAddress().getMacAddress();
        else
            return CJCommUtility.parseMacAddressString(macAddress, mediaType, defaultPort);
    }

    public static void validateAddressForMediaType(MediaType mediaType, String strAddress, boolean allowsPort) throws CJDataValueFormatException
    {
        if (DynamicBindingUtility.isDynamicAddressMarker(strAddress))
        {
            // Only BACnet/IP accepts the marker; every other address goes to the general
            // per-media-type check.
            if (mediaType != MediaType.BACNET_IP)
                throw new CJDataValueFormatException("Media type ("+mediaType+") does not support '" +DYNAMIC_ADDRESS_MARKER +"' as an address");
        }
        else
            CJCommUtility.validateAddressForMediaType(mediaType, strAddress, allowsPort);
    }
}
