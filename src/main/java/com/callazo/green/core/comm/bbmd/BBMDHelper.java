/*
 * Reads and writes BACnet BBMD broadcast distribution tables and foreign device tables in three
 * ways: over BACnet/IP through the protocol's BBMD and foreign-device suppliers, through a tunnel
 * supplier that goes by way of a router device, or as object properties on a device's connection.
 * The property path turns entries into context-tagged ASN.1 with
 * encodeBroadcastDistributeTableToProperty and turns them back with the two decode methods. Both
 * decode methods stop on the same rule. Every tunnel call sets the router on the shared tunnel
 * supplier before its read or write. The remaining methods find a parent device that supports
 * tunneling, look up the NPO object for a network number, and convert between BdtEntry and
 * BroadcastDistributionEntry.
 */
package com.callazo.green.core.comm.bbmd;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BBMDClientSupplier;
import com.callazo.green.comm.bacnet.protocol.BBMDTunnelSupplier;
import com.callazo.green.comm.bacnet.protocol.BroadcastDistributionEntry;
import com.callazo.green.comm.bacnet.protocol.FDClientSupplier;
import com.callazo.green.comm.bacnet.protocol.ForeignDeviceRegistrationEntry;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.WPMUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DriverInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BBMDHelper
{
    /**
     * Shared by all instances; its verbose flag decides whether the write path logs.
     */
    private static final CJTrace trace = new CJTrace(BBMDHelper.class);
    /**
     * The three suppliers are fetched once from the protocol in the constructor and are the
     * helper's only instance state.
     */
    private BBMDClientSupplier bbmdSupplier;
    private FDClientSupplier fdSupplier;
    private BBMDTunnelSupplier tunnelSupplier;

    /**
     * Each element is -1 as a signed byte, which is 0xFF, so all 32 bits of the four-byte value
     * are set.
     */
    public static byte[] bbmdMask = {-1, -1, -1, -1};

    public BBMDHelper(BACnetProtocol protocol)
    {
        this.bbmdSupplier = protocol.getBBMDSupplier();
        this.fdSupplier = protocol.getFDSupplier();
        this.tunnelSupplier = protocol.getTunnelSupplier();
    }

    public void writeBBMDTableToAddress(BACnetAddress toAddress, List<BroadcastDistributionEntry> entries) throws CommException
    {
        // The message is built only when verbose, so the string concatenation is skipped
        // otherwise.
        if (trace.verbose)
        {
            trace.info("Writing table to " + toAddress.toString(MediaType.BACNET_IP));
        }
        bbmdSupplier.writeBBMDTableToAddress(toAddress, entries);
    }

    /**
     * Tunnel variant: same table write, but sent by way of tunnelAddress instead of directly.
     */
    public void writeBBMDTableToAddress(BACnetAddress toAddress, BACnetAddress tunnelAddress, List<BroadcastDistributionEntry> entries) throws CommException
    {
        // The router must be set before the write; it stays set on the supplier after the call, so
        // every tunnel method sets it again instead of relying on an earlier call.
        tunnelSupplier.setTunnelRouter(tunnelAddress);
        tunnelSupplier.writeBBMDTableToAddress(toAddress,entries);
    }

    public List <BroadcastDistributionEntry> readBBMDTable(Address toAddress) throws CommException
    {
        // The cast throws ClassCastException when toAddress is an Address that is not a
        // BACnetAddress; the same holds for the other Address-typed methods here.
        List<BroadcastDistributionEntry> entries = bbmdSupplier.readBBMDTable (((BACnetAddress)toAddress));
        return entries;
    }
    public List <BroadcastDistributionEntry> readBBMDTable(BACnetAddress toAddress, BACnetAddress tunnelAddress) throws CommException
    {
        tunnelSupplier.setTunnelRouter(tunnelAddress);
        return tunnelSupplier.readBBMDTable(toAddress);
    }

    public void registerAsForeignDevice(Address bbmdAddress, int timeout) throws CommException
    {
        fdSupplier.registerAsForeignDevice((BACnetAddress) bbmdAddress, timeout);
    }

    public void deleteForeignDevice(Address bbmdAddress) throws CommException
    {
        fdSupplier.deleteForeignDevice((BACnetAddress) bbmdAddress);
    }

    public List<Address> readForeignDeviceTable(Address fromAddress) throws CommException
    {
        List<ForeignDeviceRegistrationEntry> entries = fdSupplier.readForeignDeviceTable ((BACnetAddress) fromAddress);
        // Only each entry's combined address-and-port bytes survive, wrapped in an Address with a
        // null second argument; the time-to-live values are dropped.
        List<Address> myList = entries.stream().map(s -> new Address(s.getAddressAndPort(), null)).collect(Collectors.toList());
        return myList;
    }

    public List<Address> readForeignDeviceTable(BACnetAddress fromAddress, BACnetAddress tunnelAddress) throws CommException
    {
        tunnelSupplier.setTunnelRouter(tunnelAddress);
        List<ForeignDeviceRegistrationEntry> entries = tunnelSupplier.readForeignDeviceTable(fromAddress);
        return entries.stream().map(s -> new Address(s.getAddressAndPort(), null)).collect(Collectors.toList());
    }

    /**
     * Property path: writes the whole table as the BDT property of the NPO object npo_id on the
     * device.
     */
    public void writeBBMDTable(CoreBACnetHWDevice device, String npo_id, List<BroadcastDistributionEntry> table) throws CJException
    {
            // Encoding runs before the connection lookup, so an entry that fails to encode throws
            // before any connection is fetched.
            ASNBuffer buffer = encodeBroadcastDistributeTableToProperty (table);
            Connection connection = ConnectionManager.getConnection (device.findMyConnectionPoint ());
            // property 414 holds the broadcast distribution table
            new WPMUtility (connection).writeProperty (device.getDeviceId (), npo_id, 
                    BACnet.PROPID_BBMD_BROADCAST_DISTRIBUTION_TABLE, -1, buffer, -1);
    }
    
    /**
     * Reads the BDT property of npo_id and decodes it; a null reply gives an empty list.
     */
    public List<BroadcastDistributionEntry> readBBMDTable(CoreBACnetHWDevice device, String npo_id) throws CJException
    {
            Connection connection = ConnectionManager.getConnection (device.findMyConnectionPoint ());
            ASNBuffer buffer = RPUtility.readProperty (connection, device.getDeviceId (), npo_id, 
                    BACnet.PROPID_BBMD_BROADCAST_DISTRIBUTION_TABLE, -1, false);
            if (buffer != null)
            {
                return decodeBroadcastDistributeTableToProperty (buffer);
            }
        // Collections.emptyList is immutable, unlike the ArrayList returned by decoding, so
        // callers must not add to this result.
        return Collections.emptyList();
    }
    
    /**
     * Same read as readBBMDTable but for the foreign device table property, decoded with
     * decodeFDTableToProperty.
     */
    public List<ForeignDeviceRegistrationEntry> readFDTable(CoreBACnetHWDevice device, String npo_id) throws CJException
    {
        Connection connection = ConnectionManager.getConnection (device.findMyConnectionPoint ());
        // property 415 holds the foreign device table
        ASNBuffer buffer = RPUtility.readProperty (connection, device.getDeviceId (), npo_id,
                BACnet.PROPID_BBMD_FOREIGN_DEVICE_TABLE, -1, false);
        if (buffer != null)
        {
            return decodeFDTableToProperty (buffer);
        }
        return Collections.emptyList();
    }

    /**
     * Writes each entry as open 0, open 0, host, close 0, port as context 1 unsigned, close 0,
     * then an optional context 1 mask. For example, an entry with an empty name, a 4-byte address
     * and no mask yields open0 open0 octet-string(1, 4 bytes) close0 unsigned(1, port) close0 and
     * no mask tag.
     */
    private ASNBuffer encodeBroadcastDistributeTableToProperty(List<BroadcastDistributionEntry> table)
        throws CommException
    {
        ASNBuffer buffer = new ASNBuffer(10);

        for (BroadcastDistributionEntry bde : table)
        {
            // BACnetBDT ::= SEQUENCE
            buffer.encodeOpen(0);
            // BACnetHostNPort ::= SEQUENCE
            buffer.encodeOpen(0);
            // An empty name selects the numeric address; a non-empty name is written instead of
            // the address, so that entry's address bytes are not sent.
            if (bde.getName ().isEmpty ())
            {
                // need to encode as ASNOctetString in host
                buffer.encodeOctetString (1, bde.getAddress (), bde.getAddress ().length);
            } else
            {
                // encode as ASNCharacterString in host
                buffer.encodeCharacterString (2, bde.getName (), (byte) 0);
            }
            // Closes the tag-0 host choice; the port then follows inside the outer host-and-port
            // sequence.
            buffer.encodeClose (0);
            // encode port
            buffer.encodeUnsigned (1, bde.getPort ());

            buffer.encodeClose (0); //BACnetHostNPort

            // encode broadcastMask octet string
            if (bde.getMask () != null && bde.getMask ().length > 0)
            {
                // The mask is written only when it is non-null and non-empty; the decoder reads
                // any context 1 that follows the port's close tag as this mask.
                buffer.encodeOctetString (1, bde.getMask (), bde.getMask ().length);
            }
        }
        // Entries are written back to back with no wrapper around the list.
        return buffer;
    }
    
    /**
     * Mirrors the encoder entry by entry and builds one BroadcastDistributionEntry for each
     * encoded entry.
     */
    private List<BroadcastDistributionEntry> decodeBroadcastDistributeTableToProperty(ASNBuffer buffer)
        throws CommException
    {
        List<BroadcastDistributionEntry> table = new ArrayList <> ();

        // Decoding stops when the buffer runs out or at a closing tag 3 or 4, which is tested but
        // not consumed, so trailing closing tags are never read as entries.
        while (buffer.hasMore()  && !(buffer.isClose(3) || buffer.isClose(4)))
        {
            // Reset for each entry so that a missing host or mask in one entry cannot carry a
            // value over from the previous one.
            byte[] address =null;
            String name = "";
            byte[] mask = null;
            // BACnetBDT ::= SEQUENCE
            buffer.decodeOpen(0);
            // BACnetHostNPort ::= SEQUENCE
            buffer.decodeOpen(0);
            // Context 1 means a numeric host; any other tag is decoded as the context 2 name.
            if (buffer.isContext (1))
            {
                // host is an ASNOctetString
                address = buffer.decodeOctetString(1);
            } else
            {
                // host is an ASNCharacterString
                name = buffer.decodeCharacterString (2);
            }
            buffer.decodeClose (0);
            // decode port
           int  port = buffer.decodeUnsigned (1);

            buffer.decodeClose (0); //BACnetHostNPort

            // decode broadcastMask octet string
            if (buffer.isContext (1))
            {
                mask = buffer.decodeOctetString(1);
            }
            // A named host leaves address null, so it becomes an empty array and no decoded entry
            // has a null address; a numeric host keeps name "".
            if (address == null)
            {
                address = new byte[0];
            }
            BroadcastDistributionEntry bde = new BroadcastDistributionEntry (port,name,address,mask);
            table.add (bde);
        }
        return table;
    }

    /**
     * Unlike the BDT, each foreign device entry is three flat context-tagged values (0
     * address-and-port, 1 time to live, 2 remaining time), with no open or close tags.
     */
    private List<ForeignDeviceRegistrationEntry> decodeFDTableToProperty(ASNBuffer buffer)
            throws CommException
    {
        List<ForeignDeviceRegistrationEntry> table = new ArrayList <> ();

        // Same stop rule as the BDT decoder.
        while (buffer.hasMore()  && !(buffer.isClose(3) || buffer.isClose(4)))
        {
            byte[] addressAndPort = null;

            addressAndPort = buffer.decodeOctetString (0);
            int timeToLive = buffer.decodeUnsigned (1);
            int remainingTimeToLive = buffer.decodeUnsigned (2);

            ForeignDeviceRegistrationEntry bde = new ForeignDeviceRegistrationEntry(addressAndPort, timeToLive,remainingTimeToLive);
            table.add (bde);
        }
        return table;
    }
    /**
     * Returns true unless the node type of the router's network's parent is 105.
     */
    public boolean isTunnelingRequired(CoreHWDevice router)
    {
        try
        {
            CoreNode network = router.findMyNetwork();
            CoreNode parent = network.getParent();
            // tunneling is required unless the network's parent is of node type 105
            return (parent.getNodeType() != 105);
        }
        catch (CoreNotFoundException e)
        {
            // When the network or its parent is not found, the answer is false, so no tunnel is
            // used.
            return false;
        }
    }

    //walk up the parents of the specified device looking for a BACnet device
    //whose driver supports bbmd tunneling
    public CoreBACnetHWDevice findTunnelDevice(CoreHWDevice router) throws CoreNotFoundException
    {
        // The search starts at the router's parent, so the router itself is never chosen.
        CoreNode parent = router.getParent();
        while(parent != null)
        {
            if (parent instanceof CoreBACnetHWDevice)
            {
                try
                {
                    CoreBACnetHWDevice bacnetDevice = (CoreBACnetHWDevice) parent;
                    // A CoreNotFoundException from DriverInfo.create only skips this ancestor; the
                    // walk continues upward.
                    DriverInfo driverInfo = DriverInfo.create (bacnetDevice);
                    if (driverInfo.supportsBbmdTunneling())
                    {
                        return bacnetDevice;
                    }
                }
                catch (CoreNotFoundException e)
                {
                    //do nothing.  keep traversing
                }
            }
            parent = parent.getParent();
        }

        // Reached after the root's null parent ends the walk with no match.
        throw new CoreNotFoundException("No parent device supports bbmd tunneling");
    }

    //finds the NPO object in the driver that has the network number of the specified address
    //returns empty string if not found
    public String getNPOForAddress(CoreBACnetHWDevice device, BACnetAddress address)
    {
        // Returns the object identifier string of the first accessible NPO child whose
        // network_number equals the address's network, or "" in every other case.
        CoreNode driver = device.getDriver();
        // A driver without an npo child gets "" at once, before the address is read.
        if (!hasNPOs(driver))
             return "";

        int toNetwork = address.getNetwork();

        try
        {
            // The npo node itself being absent is caught below and also yields "".
            CoreNode npo = driver.getChild("npo");
            List<CoreNode> npoChildren = CoreNode.accessibleNodes(npo.getChildren());

            for (CoreNode child : npoChildren)
            {
                try
                {
                    CoreNode networkNode = child.getChild ("network_number");
                    // A child missing network_number or object-identifier, or with a non-integer
                    // value, is skipped by the catch, and the search moves on.
                    int npoNetwork = networkNode.asInteger ().getValue ();
                    if (toNetwork==npoNetwork)
                    {
                        // Equal network numbers return immediately, so the first match in child
                        // order wins over later duplicates.
                        String objectIdentifier = child.getChild("object-identifier").getValueString();
                        return objectIdentifier;
                    }
                }
                catch (CoreNotFoundException | CJDataValueException e)
                {
                    //keep going
                }
            }
        }
        catch (CoreNotFoundException e)
        {
            //no npo table. return empty string.
        }

        return "";
    }

    /**
     * Presence of an "npo" child is the only test.
     */
    private boolean hasNPOs(CoreNode driver)
    {
        return driver.hasChild("npo");
    }

    /**
     * this::convertEntry resolves to the BdtEntry overload from the stream's element type.
     */
    public List<BroadcastDistributionEntry> convertBdtEntries(List<BdtEntry> entries)
    {
        return entries.stream().map(this::convertEntry).collect(Collectors.toList());
    }

    public BroadcastDistributionEntry convertEntry(BdtEntry entry)
    {
        byte[] address = entry.getAddress ();
        // A null address becomes an empty array, matching what the decoder produces for named
        // hosts; the host name needs no null check because BdtEntry already holds "" for null.
        if (address == null)
        {
            address = new byte[0];
        }
        return new BroadcastDistributionEntry (entry.getPort(), entry.getHostName(), address, entry.getMask());
    }

    /**
     * Reverse direction, resolving to the BroadcastDistributionEntry overload.
     */
    public List<BdtEntry> convertBroadcastDistributionEntries(List<BroadcastDistributionEntry> entries)
    {
        return entries.stream().map(this::convertEntry).collect(Collectors.toList());
    }

    /**
     * The address and mask arrays are passed through as they are; a null name would become "" in
     * BdtEntry's constructor.
     */
    public BdtEntry convertEntry(BroadcastDistributionEntry entry)
    {
        return new BdtEntry(entry.getPort(), entry.getName(), entry.getAddress(), entry.getMask());
    }

}
