/*
 * Imports and exports the broadcast distribution table of one network port on a BACnet device as
 * text. The constructor finds the device that encloses the given driver node and opens a
 * connection to it. Both are kept for every later call. readBbmd turns the port key into the
 * port's object identifier, reads the table over BACnet and renders it in the user format through
 * BdtReaderWriter. writeBbmd parses that format, converts the entries and writes the table back.
 * Each failure is turned into an editor exception, and most of them carry localized text looked up
 * from the supplied resource.
 */
package com.callazo.green.driversupport.data.impl;

import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BroadcastDistributionEntry;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.bbmd.BBMDHelper;
import com.callazo.green.core.comm.bbmd.BdtEntry;
import com.callazo.green.core.comm.bbmd.BdtReaderWriter;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.purple.editor.platform.api.EditorPlatformException;
import com.callazo.purple.editor.platform.api.EditorPlatformLocalizedException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class BbmdFileConverter
{
    /**
     * The device and the connection are fixed at construction, and every helper built later uses
     * this same connection's protocol.
     */
    private final CoreBACnetHWDevice device;
    private final Connection connection;
    /**
     * The bundle that localized messages are looked up from by key, some with arguments filled in.
     */
    private PropertyResource errorResource;

    public BbmdFileConverter(CoreNode driver, PropertyResource errorResource) throws EditorPlatformException
    {
        this.errorResource = errorResource;
        // A failure to find the enclosing device, to cast it to a BACnet device or to connect is
        // reported the same way, as no communication.
        try
        {
            this.device = (CoreBACnetHWDevice) driver.findMyDevice();
            ConnectionSession session = ConnectionManager.connectTo(device);
            this.connection = session.getConnection();
        } catch (Exception e)
        {
            String message = errorResource.lookup("bbmd_import_failed_no_comm");
            throw new EditorPlatformLocalizedException(message, e);
        }
    }

    /**
     * parameters[0] is an instance override key string, parameters[1] an extension and
     * parameters[2] the text content, so the array needs at least three elements.
     */
    public void writeBbmd(String[] parameters) throws EditorPlatformException
    {
        String npoId = getNpoObjectId(parameters[0]);
        // The IPv4 decision rests on the media type of the override parameter, not on the content
        // being imported.
        boolean isIpv4 = isNpoIpv4(parameters[0]);

        writeBbmd(npoId, isIpv4, parameters[1], parameters[2]);
    }

    /**
     * Only the port key in parameters[0] is read here.
     */
    public String readBbmd(String[] parameters) throws EditorPlatformException
    {
        String npoId = getNpoObjectId(parameters[0]);
        return readBbmd(npoId);
    }

    /**
     * Resolves the key to its instance override node and then reads the "object_identifier" child
     * of that node's parent. A CJException on this path is reported as an unsupported port type
     * and names the key.
     */
    private String getNpoObjectId(String instanceOverrideKeyString) throws EditorPlatformLocalizedException
    {
        try
        {
            InstanceOverrideParameter npoNetworkNumberParameter
                    = InstanceOverrideParameter.findParameterFromKeyString(instanceOverrideKeyString);

            CoreNode npoNetworkNumberNode = InstanceOverride.getInstanceOverrideNode(device, npoNetworkNumberParameter);

            return npoNetworkNumberNode.getParent().getChild("object_identifier").getValueString();

        } catch (CJException e)
        {
            String message = errorResource.lookup("bbmd_import_failed_unsupported_port_type", instanceOverrideKeyString);
            throw new EditorPlatformLocalizedException(message, e);
        }
    }

    private boolean isNpoIpv4(String instanceOverrideKeyString)
    {
        InstanceOverrideParameter npoNetworkNumberParameter
                = InstanceOverrideParameter.findParameterFromKeyString(instanceOverrideKeyString);

        // Only BACNET_IP counts as IPv4, so any other media type makes the parser expect 16-byte
        // addresses.
        return npoNetworkNumberParameter.getMediaType() == MediaType.BACNET_IP;
    }

    private String readBbmd(String npoObjectId) throws EditorPlatformException
    {
        BBMDHelper helper = getBBMDHelper(connection);

        List<BroadcastDistributionEntry> bdtTable = null;
        // A failed device read is reported as no communication, separately from the formatting
        // errors handled below.
        try
        {
            bdtTable = helper.readBBMDTable(device, npoObjectId);
        } catch (CJException e)
        {
            String message = errorResource.lookup("bbmd_export_failed_no_comm");
            throw new EditorPlatformLocalizedException(message, e);
        }

        // A failure while converting or writing the text is wrapped with its raw message and is
        // not localized.
        try
        {
            BdtReaderWriter writer = new BdtReaderWriter();
            List<BdtEntry> entries = helper.convertBroadcastDistributionEntries(bdtTable);

            StringWriter csvWriter = new StringWriter();
            writer.writeUserFormat(csvWriter, entries);

            return csvWriter.toString();

        } catch (Exception e)
        {
            throw new EditorPlatformException(e.getMessage(), e);
        }
    }

    private void writeBbmd(String npoObjectId, boolean isIpv4, String extension, String content) throws EditorPlatformException
    {
        BBMDHelper helper = getBBMDHelper(connection);
        // The parser reports rejected lines through the callback and keeps going, so this list
        // collects the line numbers and the import goes on with the lines that parsed.
        List<Integer> lineErrors = new ArrayList<>();
        List<BroadcastDistributionEntry> bdtTable;

        try
        {
            BdtReaderWriter writer = new BdtReaderWriter();

            // This is the address length each parsed entry must have: 4 for a BACnet/IP port and
            // 16 for any other port.
            int expectedAddressLength = isIpv4 ? 4 : 16;
            List<BdtEntry> entries = writer.read(
                    new StringReader(content),
                    expectedAddressLength,
                    error -> lineErrors.add(error.getLineNumber()));

            bdtTable = helper.convertBdtEntries(entries);

        } catch (BdtReaderWriter.ParsingException e)
        {
            String errorMessage = errorResource.lookup("bbmd_import_failed", e.getMessage());
            throw new EditorPlatformLocalizedException(errorMessage);
        }

        try
        {
            helper.writeBBMDTable(device, npoObjectId, bdtTable);

            if (!lineErrors.isEmpty())
            {
                String errorMessage = errorResource.lookup("bbmd_import_failed_parse_errors", lineErrors.toString());
                throw new EditorPlatformLocalizedException(errorMessage);
            }
        } catch (CJException e)
        {
            String message = errorResource.lookup("bbmd_import_failed_no_comm");

            // For a BACnet error the no-communication text is replaced. A value-too-long code
            // becomes the too-many-entries message with the table size, and any other code becomes
            // rejected by device. Other CJExceptions keep the no-communication message.
            if (e instanceof BACnetErrorException)
            {
                BACnetErrorException bException = (BACnetErrorException) e;
                if (bException.getErrorCode() == BACnetErrorException.ERROR_VALUE_TOO_LONG.getValue())
                {
                    message = errorResource.lookup("bbmd_import_failed_too_many_entries", new String[]{String.valueOf(bdtTable.size())});
                } else
                {
                    message = errorResource.lookup("bbmd_import_failed_rejected_by_device");
                }
            }
            throw new EditorPlatformLocalizedException(message, e);
        }
    }

    /**
     * A new helper is built on each call over the protocol of the connection's client request
     * processor, which is cast to the BACnet processor type.
     */
    private BBMDHelper getBBMDHelper(Connection connection)
    {
        return new BBMDHelper(((BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor()).getProtocol());
    }
}
