/*
 * Implements the "bbmd" command, which views, generates, reads, writes, clears and dumps BACnet
 * broadcast distribution tables and manages foreign device registration. builtinMain takes the
 * first argument as a subcommand and dispatches to one handler. Handlers that talk to hardware
 * first get the object identifier of the current node. A device identifier sends BVLC messages to
 * an IP address, while a Network Port object identifier goes through that port on the device.
 * Arguments are read one at a time, so each handler must consume them in the order the usage text
 * lists them.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BroadcastDistributionEntry;
import com.callazo.green.comm.bacnet.protocol.ForeignDeviceRegistrationEntry;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.bbmd.BBMDHelper;
import com.callazo.green.core.comm.bbmd.BBMDSetup;
import com.callazo.green.core.comm.bbmd.BBMDTables;
import com.callazo.green.core.comm.bbmd.BdtEntry;
import com.callazo.green.core.comm.bbmd.BdtReaderWriter;
import com.callazo.green.core.comm.bbmd.Subnet;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.gcp.FirmwareDownloadFactory;
import com.callazo.green.core.gcp.IFirmwareDownload;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

public class Bbmd extends CoreBuiltinBase
{
    /**
     * Descriptor shared by every instance. The static block fills it once, getProcInfo returns it,
     * and builtinMain prints its usage text for "help" and for unknown subcommands.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 251;
        info.description = "BBMD related commands.";

        // The usage text is printed unchanged to the console, so its CRLF line breaks and dotted
        // alignment are what the user sees. The ipaddress formats listed at the end match the
        // token-count cases that stringToBACnetIPAddress handles.
        info.usage =
                "Auto manage BBMD is only supported on IPv4 networks. \r\n" +
                "   File extensions allowed are: .text, .bbmd, or .bdt. \r\n" +
                "bbmd view <network> ......................................... displays bbmds for network\r\n" +
                "bbmd viewall <network> ........ displays all devices with auto-managed bbmds for network\r\n" +
                "bbmd set .............................sets the device for the current location as a bbmd\r\n" +
                "bbmd update [<network>] ............................. generate and view only bbmd tables\r\n" +
                "\r\n" +
                "To read/write via network port object, you must be on the NPO or the sub network associated with that NPO.  \r\n" +
                "To read/write via BVLC messages you must be on the Device.  This is only valid for Ipv4.\r\n" +
                "bbmd read [<ipaddress>] ................................. reads bbmd table out of device\r\n" +
                "bbmd clear [<ipaddress>] .................................... clears bbmdtable for device\r\n" +
                "\r\n" +
                "To add/remove Foreign Device, you must be on the Device.  \r\n" +
                "bbmd fd add [<ipaddress>] .................................... adds me as foreign device\r\n" +
                "bbmd fd remove [<ipaddress>] .............................. removes me as foreign device\r\n" +
                "\r\n" +
                "To read the Foreign Device, you can be on the Device or on the specific NPO.  \r\n" +
                "bbmd fd read [<ipaddress>] .............................. reads the foreign device table\r\n" +
                "\r\n" +
                "bbmd dump [<network>] <bbmdfile.text> ..... read table for specified network to the file\r\n" +
                "******** write only supports ipv4 addresses (no DNS and no ipv6) ********\r\n" +
                "bbmd write <bbmdfile.text> [<ipaddress>] .................... writes bbmdtable to device\r\n" +
                "bbmd writeaddresses \"<addr1;addr2;addr3>\" [<destaddress>] ....... write new bbmd table\r\n" +
                " NOTE: <ipaddress> can be one of the following formats: \r\n" +
                "            1.1.1.1 or 888:1.1.1.1 or 888:1.1.1.1:47809 \r\n";   
    }

    // the info is externally available via a getter
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    /**
     * Positions in the two-element width array from determineColumnWidths. doBBMDViewAll uses the
     * same positions to build its format string, so the two must stay in step.
     */
    private static int NAME_COLUMN_INDEX = 0;
    private static int ADDRESS_COLUMN_INDEX = 1;

    /**
     * A missing first argument defaults to "help", so a bare "bbmd" prints the usage text.
     * Lowercasing makes subcommand matching case-insensitive, for example "READ" runs doBBMDRead.
     * The method returns 0 whatever the subcommand did, because handlers report their own failures
     * on the console.
     */
    public int builtinMain()
    {
        // figure out what subcommand we need to fire off to
        String subcommand = nextStringArg("help").toLowerCase();

        if (subcommand.equals("read"))
        {
            doBBMDRead();
        }
        else if (subcommand.equals("set"))
        {
            doBBMDSet();
        }
        else if (subcommand.equals("write"))
        {
            doBBMDWrite();
        }
        else if (subcommand.equals("clear"))
        {
            doBBMDClear();
        }
        else if (subcommand.equals("view"))
        {
            doBBMDView();
        }
        else if (subcommand.equals("viewall"))
        {
            doBBMDViewAll();
        }
        else if (subcommand.equals("update"))
        {
            doBBMDUpdate();
        }
        else if (subcommand.equals("fd"))
        {
            doBBMDfd();
        }
        else if (subcommand.equals("dump"))
        {
            doBBMDDump();
        }
        else if (subcommand.equals("writeaddresses"))
        {
            doBBMDWriteAddresses();
        }
        else if (subcommand.equals("help"))
        {
            stdout.println(info.usage);
        }
        else
        {
            stdout.println("Argument '" + subcommand + "' unsupported. Usage:\n");
            stdout.println(info.usage);
        }

        return 0;
    }

    /**
     * Each call opens a connection session to the current node through getClientService. The
     * BBMDHelper is built on that connection's BACnet protocol, so the helper always targets
     * whatever the current node connects through.
     */
    private BBMDHelper getBBMDHelper() throws ConnectionException
    {
        return new BBMDHelper(((BACnetClientRequestProcessor)getClientService().getRequestProcessor()).getProtocol());
    }

    /**
     * A relative name is resolved under the system directory, for example "site.bdt" becomes that
     * file inside Core.getSystemDirectory(). An absolute path is kept as given, but it still has
     * to pass the same directory and extension check before it is returned.
     */
    private File getFileWithCheckPath(String fileName)
    {
        File file = new File(fileName);

        // If not an absolute path, use local path.
        if ( !file.isAbsolute() )
            file = new File(Core.getSystemDirectory(), fileName);

        // Ensure file is in allowed directory and has an allowed extension.
        assertDescendencyAndExtensions(Core.getSystemDirectory(), Arrays.asList(".text", ".bbmd", ".bdt"), file);

        return file;
    }
    
    /**
     * Each address becomes one entry with an empty name, the address's MAC bytes and its subnet
     * expressed as a mask, in list order. The destination is passed separately, so the table can
     * be written to a device other than the ones it lists.
     */
    private void writeBBMDTable(List<BACnetAddress> addressList, BACnetAddress destination) throws CJException
    {
        BBMDHelper helper = getBBMDHelper();
        List<BroadcastDistributionEntry> bdtTable =
                addressList.stream().map(s -> new BroadcastDistributionEntry("", s.getMacAddress(), s.getSubnetAsMask())).collect(Collectors.toList());
        helper.writeBBMDTableToAddress(destination, bdtTable);
    }

    private byte[] createMaskFromString(String strMask)
    {
        byte[] mac = new byte[4];
        StringTokenizer macTok = new StringTokenizer(strMask, ".:");
        for (int macbyte = 0; macbyte < 4; macbyte++)
        {
            mac[macbyte] = (byte)Integer.parseInt(macTok.nextToken());
        }
        return mac;
    }

    /**
     * Everything before the first colon is the network number and the rest is the native IPv6
     * address. For example "888:fe80::1" gives network 888 and the address text "fe80::1". An
     * empty part on either side is rejected with a CJException. 0xBAC0 (47808), the standard
     * BACnet/IP port, is passed to the parser as the port value.
     */
    private BACnetAddress stringToBACnetIPv6Address (String address) throws CJException
    {
        String networkStr = address.substring(0, address.indexOf(':'));
        if (networkStr.isEmpty())
            throw new CJException("Entered address should contain <net>:<ipv6 native address>");
        String macStr = address.substring(address.indexOf(":") + 1);
        if (macStr.isEmpty())
            throw new CJException("Entered address should contain <net>:<ipv6 native address>");
        int network = Integer.parseInt(networkStr);
        byte[] mac = CJCommUtility.parseMacAddressString(macStr, MediaType.BACNET_IPV6, 0xBAC0);
        return new BACnetAddress(network, mac);
    }

    private BACnetAddress stringToBACnetIPAddress(String address, String strmask) throws CJException
    {
        StringTokenizer toks = new StringTokenizer(address, ":");
        int network = 0;
        byte[] mac;

        if (toks.countTokens() == 3)
        {
            // must be network#:n.n.n.n:xxxx
            network = Integer.parseInt(toks.nextToken());
            mac = CJCommUtility.parseMacAddressString(toks.nextToken() + ":" + toks.nextToken(),
                                                              MediaType.BACNET_IP, 0xBAC0);
        }
        else if (toks.countTokens() == 2)
        {
            // could be network#:n.n.n.n or n.n.n.n:xxxx
            String addressStr = "";
            String testTok1 = toks.nextToken();
            String testTok2 = toks.nextToken();
            if (testTok1.contains("."))
            {
                // must be n.n.n.n:xxxx
                addressStr = testTok1 + ":" + testTok2;
            }
            else
            {
                // must be network#:n.n.n.n
                network = Integer.parseInt(testTok1);
                addressStr = testTok2;
            }
            mac = CJCommUtility.parseMacAddressString(addressStr, MediaType.BACNET_IP, 0xBAC0);
        }
        else    // must just be n.n.n.n
            mac = CJCommUtility.parseMacAddressString(address, MediaType.BACNET_IP, 0xBAC0);

        byte[] mask = null;
        if (strmask != null)
            mask = createMaskFromString(strmask);
        else
            mask = BBMDHelper.bbmdMask;

        return new BACnetAddress(network, mac, mask);
    }

    /**
     * All addresses arrive as one argument separated by ';', which is why the usage text quotes
     * them. The destination is read before the list is parsed, so omitting it makes nextIPAddress
     * use the current device, with tunneling allowed. An empty string gives no tokens, so an empty
     * list is written and "0 addresses written" is reported.
     */
    private void doBBMDWriteAddresses()
    {
        String addresses = nextStringArg("");

        StringTokenizer toks = new StringTokenizer(addresses, ";");
        List addressList = new ArrayList<BACnetAddress>();
        try
        {
            BACnetAddress destaddr = nextIPAddress("", false, true);
            while (toks.hasMoreElements())
            {
                String addr = toks.nextToken();
                BACnetAddress baddr = stringToBACnetIPAddress(addr, null);
                addressList.add(baddr);
            }

            writeBBMDTable(addressList, destaddr);

            stdout.println(addressList.size() + " addresses written to a BBMD table in device " + destaddr);
        }
        catch (CJException e)
        {
            stderr.println("Could not parse entered addresses or write to the BBMD Table. " + e.getMessage());
        }
    }

    private void doBBMDWrite()
    {
        String filename = nextStringArg("");

        if (filename.length() == 0)
        {
            stderr.println("You must enter a valid filename that includes the extension.");
            return;
        }

        try
        {
            File file = getFileWithCheckPath(filename);

            BdtReaderWriter readerWriter = new BdtReaderWriter();
            StringBuilder errors = new StringBuilder();
            // The callback collects one indented line per rejected entry. It stops appending once
            // the text reaches 5000 characters, so the last message accepted can push the total
            // slightly past that limit.
            List<BdtEntry> bdtTable = readerWriter.read(file, e -> {
                if (errors.length() < 5000)
                    errors.append("  ").append(e.getError()).append("\n");
            });

            if (bdtTable.size() > 0 )
            {
                BBMDHelper helper = getBBMDHelper();
                List<BroadcastDistributionEntry> entries = helper.convertBdtEntries(bdtTable);
                String addressString = writeBbmd(helper, entries);

                stdout.println("File " + filename + " was written as a bbmd table to " + addressString);

                if (errors.length() > 0)
                {
                    stdout.println();
                    stdout.println("Some addresses were rejected:");
                    stdout.println(errors);
                }
            }
            else
            {
                stdout.println("File " + filename + " did not contain any IP addresses.");
            }
        }
        catch (Exception e)
        {
            stderr.println("Exception occurred while trying to write bbmd table from file " + filename + " :\n" + e.getMessage());
        }
    }

    /**
     * Shared by write and clear. The current node's object identifier decides the transport. On
     * the device (BVLC) path, the address argument is consumed here, and when the router needs
     * tunneling the table is sent by way of the tunnel device's bound address. The returned text
     * names the target so callers can report where the table went.
     */
    private String writeBbmd(BBMDHelper helper, List<BroadcastDistributionEntry> entries) throws CJException
    {
        String objectid = getObjectIdForCurrentNode();

        if (useBVLCMechanism(objectid))
        {
            BACnetAddress addr = nextIPAddress("", false, true);
            CoreHWDevice router = (CoreHWDevice) currentNode.findMyDevice();
            if (helper.isTunnelingRequired(router))
            {
                CoreBACnetHWDevice tunnelDevice = helper.findTunnelDevice(router);
                BACnetAddress tunnelAddress = getBacnetAddressForDevice(tunnelDevice);
                helper.writeBBMDTableToAddress(addr, tunnelAddress, entries);
            }
            else
            {
                helper.writeBBMDTableToAddress(addr, entries);
            }

            return addr.toString(MediaType.BACNET_IP);
        }
        else
        {
            // On the Network Port path the table is written through the port object on the device
            // that owns the current node. Changes are then activated so the device picks up the
            // new table.
            String npoObjectId = objectid;
            CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) currentNode.findMyDevice();
            CoreNetwork network = (CoreNetwork) deviceNode.getParent();

            helper.writeBBMDTable(deviceNode, npoObjectId, entries);
            resetCommsForGen5Router(deviceNode);

            return readableObjectId(npoObjectId) + " for device " + deviceNode.getDeviceId(true);
        }
    }

    /**
     * Builds a firmware-download handle for the device and activates pending changes. Both
     * exception types are swallowed so that devices that do not support activation do not turn an
     * already completed table write into an error.
     */
    private void resetCommsForGen5Router(CoreBACnetHWDevice deviceNode)
    {
        try
        {
            IFirmwareDownload fwDownload = FirmwareDownloadFactory.create(deviceNode);
            fwDownload.activateChanges();
        }
        catch (CJException | MpxException e)
        {
            //ignore not-gen5 or errors
        }
    }

    /**
     * The network number must come before the file name. Without a network only a message is
     * printed and no table is produced. With a file name, the addresses go to that file; without
     * one, they go to stdout. Devices whose MAC attribute is a dynamic address marker are skipped,
     * because they have no fixed IP to list.
     */
    private void doBBMDDump()
    {
        FileOutputStream logFile = null;
        try
        {
            List<CoreHWDevice> myList = null;
            int network = nextIntArg(-1);
            if (network != -1)
            {
                myList = BBMDSetup.getBBMDList(currentNode.getSession(), network);
            }
            else
                stdout.println("You must enter a network to view");
            
            String filename = nextStringArg("");
            File bbmdDump = null;
            if (myList != null)
            {
                String input = "";
                
                if (filename.length() != 0)
                {
                    bbmdDump = getFileWithCheckPath(filename);
                    // FileOutputStream opened this way truncates an existing file, so each dump
                    // replaces the previous contents of that file.
                    logFile = new FileOutputStream(bbmdDump);
                }
                
                for (CoreHWDevice coreHWDevice : myList) {
                    CoreBACnetHWDevice node = (CoreBACnetHWDevice) coreHWDevice;
                    String ipAddress = node.getAttribute(CoreNodeConstants.MAC_ADDRESS, "");
                    if (DynamicBindingUtility.isDynamicAddressMarker(ipAddress))
                        continue;
                    
                    try
                    {
                        // Each stored address is parsed and then reformatted through
                        // createMacAddressString, so the output uses one consistent form. A parse
                        // failure is rethrown as a CJException, which ends the loop. Lines already
                        // written stay in the file, which the finally block closes.
                        BACnetAddress addr = stringToBACnetIPAddress(ipAddress, null);
                        input = CJCommUtility.createMacAddressString(addr.getMacAddress(), MediaType.BACNET_IP, 0xBAC0);
                    }
                    catch (Exception e)
                    {
                        throw new CJException("Can not parse entered string (" + ipAddress + ") as IP address. " + e);
                    }
                    
                    if (logFile != null)
                    {
                        logFile.write(input.getBytes());
                        logFile.write(" \n".getBytes());
                        // This confirmation is printed once for every address written, not once
                        // per dump.
                        stdout.println("BBMD table for network " + network + " was written to "  + filename + " file.");
                    }
                    else
                        stdout.println(input);
                }
            }
        }
        catch (Exception e)
        {
            stderr.println("Exception occurred while trying to write bbmd table to file : " + e);
        }
        finally
        {
            try
            {
                if (logFile != null)
                    logFile.close();
            }
            catch (IOException e)
            {}
        }        
    }   

    /**
     * Clearing writes an empty entry list through writeBbmd. The same device-or-port choice and
     * optional address argument therefore apply as for "write".
     */
    private void doBBMDClear()
    {        
        try
        {
            BBMDHelper helper = getBBMDHelper();
            String addressString = writeBbmd(helper, Collections.emptyList());

            stdout.println("bbmd table cleared for device with address " + addressString);
        }
        catch (Exception e)
        {
            stderr.println("Error: " + e); // NON-NLS
        }
    }

    /**
     * The device's PORT_IDENTIFIER attribute, defaulting to 1, selects the instance-override
     * parameter of its home network. The override node found on the device has a parent whose
     * object_identifier child is the Network Port object's identifier. A lookup failure and a
     * missing override node throw different messages, and getObjectIdForCurrentNode catches both.
     */
    private String getNpoObjectId(CoreBACnetHWDevice device) throws CJException
    {
        CoreNetwork homeNetwork = (CoreNetwork) device.findMyNetwork();

        try {
            int homePortIdentifier = device.getIntAttribute(CoreNode.PORT_IDENTIFIER, 1);
            InstanceOverrideParameter npoNetworkNumberParameter = InstanceOverrideParameter.getParameter(homeNetwork, homePortIdentifier);
            CoreNode npoNetworkNumberNode = InstanceOverride.getInstanceOverrideNode(device, npoNetworkNumberParameter);
            if (npoNetworkNumberNode != null) {
                return npoNetworkNumberNode.getParent().getChild("object_identifier").getValueString();
            }
        } catch (CJException e) {
            throw new CJException("Unsupported network port for network "+ homeNetwork, e);
        }

        throw new CJException("Network Port object cannot be determined for: "+ device.getDisplayName()+ ".");
    }

    /**
     * Checks are made in order. A BACnet hardware device yields its Network Port identifier,
     * falling back to its own device identifier when none can be found. A network node yields the
     * port identifier through getNpoObjectIdFromSubNetwork, which may be empty. Any other node
     * must have an object_identifier child. For the last two failure cases a message is printed
     * and the exception is thrown.
     */
    private String getObjectIdForCurrentNode() throws CJException
    {
        String objectid = "";

        if (currentNode instanceof CoreBACnetHWDevice)
        {
            CoreBACnetHWDevice bacnetDevice = (CoreBACnetHWDevice)currentNode;
            try
            {
                objectid = getNpoObjectId(bacnetDevice);
            }
            catch (CJException e)
            {
                objectid = bacnetDevice.getDeviceId();
            }
        }
        else if (currentNode instanceof CoreNetwork)
        {
            return getNpoObjectIdFromSubNetwork((CoreNetwork)currentNode);
        }
        else if (!currentNode.hasChild("object_identifier"))
        {
            stderr.println("Must be on either BACnet HW device or network port object");
            throw new CJException("Must be on either BACnet HW device or network port object.");
        }
        else
        {
            try
            {
                objectid = currentNode.getChild("object_identifier").getValueString();
            }
            catch (CoreNotFoundException e)
            {
                stderr.println("Could not get object identifier for : " + currentNode);
                throw new CJException("Could not get object identifier for : " + currentNode);
            }
        }

        return objectid;
    }

    /**
     * Unlike getNpoObjectId, this variant never throws. Both a missing override node and a lookup
     * failure return an empty string, and only the lookup failure also prints a message.
     */
    private String getNpoObjectIdFromSubNetwork(CoreNetwork networkNode)
    {
        try
        {
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)networkNode.findMyDevice();
            InstanceOverrideParameter npoNetworkNumberParameter = InstanceOverrideParameter.getParameter(networkNode);
            CoreNode npoNetworkNumberNode = InstanceOverride.getInstanceOverrideNode(device, npoNetworkNumberParameter);
            if (npoNetworkNumberNode == null)
            {
                return "";
            }
            return npoNetworkNumberNode.getParent().getChild("object_identifier").getValueString();
        }
        catch (CJException e)
        {
            stderr.println("Could not get object identifier for : " + networkNode);
            return "";
        }
    }

    /**
     * Failing to find an object identifier ends the read with one message. A CJException from
     * useBVLCMechanism, raised when the identifier is neither a device nor a Network Port, reaches
     * the outer catch. Failures during the actual read are handled by the inner catches.
     */
    private void doBBMDRead()
    {
        String objectid = null;

        try
        {
            objectid = getObjectIdForCurrentNode();
        }
        catch (CJException e)
        {
            stderr.println("Failed to read BBMD.");
            return;
        }

        try
        {
            if (useBVLCMechanism(objectid))
            {
                try
                {
                    // The address argument is consumed only on this path. Without an address
                    // argument, nextIPAddress uses the current device's binding, and tunneling is
                    // allowed for devices away from the top-level IPv4 connection.
                    BACnetAddress addr = nextIPAddress("", false, true);
                    BBMDHelper helper = getBBMDHelper();
                    CoreHWDevice router = (CoreHWDevice) currentNode.findMyDevice();
                    if (helper.isTunnelingRequired(router))
                    {
                        CoreBACnetHWDevice tunnelDevice = helper.findTunnelDevice(router);
                        BACnetAddress tunnelAddress = getBacnetAddressForDevice(tunnelDevice);
                        List<BroadcastDistributionEntry> bbmdTable = helper.readBBMDTable(addr, tunnelAddress);
                        showBBMDTable(addr.toString(), bbmdTable);
                    }
                    else
                    {
                        List<BroadcastDistributionEntry> bbmdTable = helper.readBBMDTable(addr);
                        showBBMDTable(addr.toString(), bbmdTable);
                    }
                }
                catch (Exception e)
                {
                    stderr.println("Error: " + e); // NON-NLS
                }
            }
            else
            {
                try
                {
                    CoreBACnetHWDevice device = (CoreBACnetHWDevice)currentNode.findMyDevice();
                    // The node's reference name is used only as the label in the "No table"
                    // message.
                    String node = currentNode.getReferenceName();
                    String npo_id = objectid;

                    BBMDHelper helper = getBBMDHelper();
                    List<BroadcastDistributionEntry> bbmdTable = helper.readBBMDTable(device, npo_id);
                    stdout.println("Read from " + readableObjectId(objectid) + " for device " +
                                                    device.getDeviceId(true));
                    showBBMDTable(node, bbmdTable);
                }
                catch (BACnetErrorException be)
                {
                    // An unknown-property error from the port object is reported as the port
                    // lacking BBMD tables. Any other BACnet error is printed as received.
                    if (be.getErrorCode() == BACnetErrorException.ERROR_UNKNOWN_PROPERTY.getValue())
                    {
                        stderr.println("Error: Network Port object " + objectid + " does not support BBMD tables.");
                    }
                    else
                    {
                        stderr.println("Error: " + be); // NON-NLS
                    }
                }
                catch (Exception e)
                {
                    stderr.println("Error: " + e); // NON-NLS
                }
            }
        }
        catch (CJException e)
        {
            stderr.println("Must be on either a Device or Network Port object.");
        }
    }

    /**
     * A null table and an empty table print the same "No table" line. Unnamed entries of 4 or 6
     * bytes go through createIPAddressString. Other lengths are formatted as BACnet IPv6 MAC text,
     * and if that conversion fails the raw bytes are printed. Every printed line ends with the
     * entry's port.
     */
    private void showBBMDTable(String node, List<BroadcastDistributionEntry> bbmdTable)
    {
        if (bbmdTable == null || bbmdTable.isEmpty())
        {
            stdout.println("No table at this node " + node);
        }
        else
        {
            for (BroadcastDistributionEntry bde : bbmdTable)
            {
                // If there IS a name, then the name takes precedence over raw byte display since this is a name
                // AND the name is independent of ipv4 or ipv6. If no name, fall back to ipv4 or ipv6 using raw
                // bytes in the address.
                if(bde.getName().isEmpty())
                {
                    if (bde.getAddress().length == 4 || bde.getAddress().length == 6)
                        stdout.println(CJCommUtility.createIPAddressString(bde.getAddress()) + " " + bde.getPort());
                    else
                        try
                        {
                            stdout.println(CJCommUtility.createSimpleMacAddressString(bde.getAddress(), MediaType.BACNET_IPV6) + " " + bde.getPort());
                        }
                        catch (CJException e)
                        {
                            stderr.println("Could not convert address to display string.");
                            stderr.println(CJIO.byteArrayToString(bde.getAddress()));
                        }

                }
                else
                {
                    stdout.println(bde.getName() + " " + bde.getPort());
                }
            }
        }
    }

    /**
     * Without a network argument, the status is updated for all networks; with one, only that
     * network is updated. The session is committed before anything is printed, so the updated
     * status is saved even if printing a table fails. Each element of the result is cast to
     * BBMDTables and printed with toString.
     */
    private void doBBMDUpdate()
    {
        try
        {
            List bbmdTableList;
            int network = nextIntArg(-1);
            if (network == -1)
            {
                // go through all the networks
                bbmdTableList = BBMDSetup.updateBBMDStatusAll(currentNode.getSession());
            }
            else
            {
                bbmdTableList = new ArrayList();
                bbmdTableList.add(BBMDSetup.updateBBMDStatus(currentNode.getSession(), network));
            }

            currentNode.getSession().commit();

            Iterator iter = bbmdTableList.iterator();
            while (iter.hasNext())
            {
                BBMDTables table = (BBMDTables) iter.next();
                stdout.println(table.toString());
            }
        }
        catch (Exception e)
        {
            stderr.println("Error: " + e); // NON-NLS
        }
    }

    /**
     * determineNetwork supplies the first top-level network when none is given. For each selected
     * BBMD, the display name, the node's own text and the MAC_ADDRESS attribute are printed.
     */
    private void doBBMDView()
    {
        try
        {
            int network = determineNetwork();
            if (network < 0)
            {
                stdout.println("You must enter a network to view");
            }
            else
            {
                List<CoreHWDevice> myList = BBMDSetup.getBBMDList(currentNode.getSession(), network);
                stdout.println("List of selected BBMDs for network " + network);
                for (CoreHWDevice node : myList)
                {
                    String mac = node.getAttribute(CoreNode.MAC_ADDRESS);
                    stdout.println("\"" + node.getDisplayName() + "\" (" + node + ")  address=" + mac);
                }
            }
        }
        catch (Exception e)
        {
            stderr.println("Error: " + e);
        }
    }

    /**
     * Devices come grouped by subnet. Column widths are measured over every subnet before anything
     * is printed, so the columns line up across the whole listing. Subnets are printed in their
     * natural sort order.
     */
    private void doBBMDViewAll()
    {
        try
        {
            int network = determineNetwork();
            if (network < 0)
            {
                stdout.println("You must enter a network to view");
                return;
            }

            Map<Subnet, List<CoreHWDevice>> subnetMaskToDevicesMap = BBMDSetup.findConfigurableBbmdsBySubnet(currentNode.getSession(), network);

            int[] columnWidths = determineColumnWidths(subnetMaskToDevicesMap);
            stdout.println("BBMD-Managed devices for network " + network);

            List<Subnet> subnets = new ArrayList<>(subnetMaskToDevicesMap.keySet());
            Collections.sort(subnets);
            for (Subnet subnet : subnets)
            {
                stdout.println("Subnet " + subnet.toString());
                List<CoreHWDevice> devices = subnetMaskToDevicesMap.get(subnet);
                for (CoreHWDevice device : devices)
                {
                    String address = device.getAttribute(CoreNode.MAC_ADDRESS);
                    String name = getDeviceName(device);
                    boolean isBbmd = device.getBooleanAttribute(CoreNode.BBMD_ROUTER);
                    boolean isOutOfService = device.getBooleanAttribute(CoreNode.DISABLED, false);
                    // The widths are spliced into the format, for example name width 22 and
                    // address width 15 produce "%-22s  Address=%-15s". Each name and address is
                    // then left-justified and padded to its column.
                    String row = String.format("   %-" + columnWidths[NAME_COLUMN_INDEX] + "s  Address=%-" + columnWidths[ADDRESS_COLUMN_INDEX] + "s   Out-of-service: %-5b   Is BBMD: %-5b",
                                               name, address, isOutOfService, isBbmd);
                    stdout.println(row);
                }
                // println of "\n" ends the line twice, leaving a blank line between subnet groups.
                stdout.println("\n");
            }
        }
        catch (Exception e)
        {
            stderr.println("Error: " + e); // NON-NLS
        }
    }

    /**
     * A missing or negative argument falls back to the NETWORK_NUMBER attribute of the first
     * top-level network. With no top-level networks the value stays negative, which callers report
     * as a missing network.
     */
    private int determineNetwork()
    {
        int network = nextIntArg(-1);
        if (network < 0)
        {
            List<CoreNode> networks = CoreNetwork.findTopLevelNetworks(currentNode.getSession());
            if (networks.size() > 0)
            {
                CoreNode firstNet = networks.get(0);
                network = firstNet.getIntAttribute(CoreNode.NETWORK_NUMBER);
            }
        }
        return network;
    }

    /**
     * Each width is the longest name or address across all subnets. For example, names of 10 and
     * 22 characters give a name column of 22. With no devices both widths stay 0.
     */
    private int[] determineColumnWidths(Map<Subnet, List<CoreHWDevice>> subnetMaskToDevicesMap)
    {
        int[] columnWidths = {0,0};

        for (Map.Entry<Subnet, List<CoreHWDevice>> entry : subnetMaskToDevicesMap.entrySet())
        {
            for (CoreHWDevice device : entry.getValue())
            {
                String address = device.getAttribute(CoreNode.MAC_ADDRESS);
                String name = getDeviceName(device);
                columnWidths[NAME_COLUMN_INDEX] = Math.max(columnWidths[NAME_COLUMN_INDEX], name.length());
                columnWidths[ADDRESS_COLUMN_INDEX] = Math.max(columnWidths[ADDRESS_COLUMN_INDEX], address.length());
            }
        }

        return columnWidths;
    }

    /**
     * Builds the quoted display name followed by the node's own text in parentheses. Both the
     * width measurement and the printed rows use this method, so padding matches the text actually
     * shown.
     */
    private String getDeviceName(CoreHWDevice device)
    {
        return "\"" + device.getDisplayName() + "\" (" + device + ")";
    }

    /**
     * Opens a separate data session and maps the current node into it. The change is committed
     * there, and the session is closed in finally whatever the outcome. A device already marked as
     * a BBMD is left unchanged. Otherwise the device is made a BBMD only if isCapableOfBBMD allows
     * it, and the audit comment is logged after the commit succeeds.
     */
    private void doBBMDSet()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(currentNode.getSession().getUserSession(), 5);
            CoreNode node = session.getCorrespondingCoreNode(currentNode);
            CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
            if (device.getBooleanAttribute(CoreNode.BBMD_ROUTER))
                stdout.println("\"" + device.getDisplayName() + "\" is already a BBMD");
            else if (device.isCapableOfBBMD())
            {
                BBMDSetup.makeDeviceBbmd(device);
                session.commit();
                stdout.println("\"" + device.getDisplayName() + "\" is set as a BBMD");
                AuditLog.logComment(session.getOperator(), device, "Manually set as a BBMD");
            }
            else
                stdout.println("\"" + device.getDisplayName() + "\" is not capable of being a BBMD");
        }
        catch (CoreNotFoundException e)
        {
            stdout.println("There is no device for this location");
        }
        catch (CJException e)
        {
            stdout.println("Cannot make current device BBMD : " + e.getMessage());
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * The object type is taken from the packed identifier parsed from objectid. True means the
     * caller addresses the device directly with BVLC messages, false means it goes through the
     * Network Port object. Any other type throws, which aborts the calling command.
     */
    private boolean useBVLCMechanism(String objectid) throws CJException
    {
        int objectType = BACnet.getObjidType(BACnet.stringToInt(objectid));
        // BACnet object type 8 is a device object
        if (objectType == BACnet.OBJTYPE_DEVICE)
        {
            return true;
        }
        // BACnet object type 56 is a network port object
        else if (objectType == BACnet.OBJTYPE_NETWORK_PORT)
        {
            return false;
        }
        else
        {
            throw new CJException("Invalid starting node to run bbmd commands on.");
        }
    }

    /**
     * Converts the identifier text to its packed integer form and back to BACnet's display form
     * for messages.
     */
    private String readableObjectId(String objectid)
    {
        int id = BACnet.stringToInt(objectid);
        return BACnet.intToDisplayString(id);
    }


    /**
     * The mode defaults to "add". Add and remove accept an IPv6 address on IPv6 connections.
     * "read" makes the same device-or-port choice as doBBMDRead. "hosts" lists the valid
     * foreign-device hosts and does not appear in the usage text. CommException is caught first,
     * so its message is printed without the exception type.
     */
    private void doBBMDfd()
    {
        try
        {
            String mode = nextStringArg("add");
            if (mode.equals("add"))
            {
                // get BACnet address
                Address addr = nextIPAddress("", true);
                // connect to the device
                ConnectionSession session = ConnectionManager.connectTo(currentNode);
                Connection conn = session.getConnection();
                BBMDHelper helper = new BBMDHelper(((BACnetClientRequestProcessor) conn.getClientService().getRequestProcessor()).getProtocol());
                // The registration uses the interval configured as the connection's
                // BACNET_REGISTERFD_INTERVAL tuning parameter.
                helper.registerAsForeignDevice(addr, conn.getTuningParameter(TuningParameter.BACNET_REGISTERFD_INTERVAL).getValue());
            }
            else if (mode.equals("remove"))
            {
                // get BACnet address
                Address addr = nextIPAddress("", true);
                // connect to the device
                BBMDHelper helper = getBBMDHelper();
                helper.deleteForeignDevice(addr);
            }
            else if (mode.equals("read"))     //read FD table
            {
                String objectid = getObjectIdForCurrentNode();

                if (useBVLCMechanism(objectid))
                {
                    BACnetAddress addr = nextIPAddress("", false, true);
                    BBMDHelper helper = getBBMDHelper();

                    List myList = null;
                    CoreHWDevice router = (CoreHWDevice) currentNode.findMyDevice();
                    if (helper.isTunnelingRequired(router))
                    {
                        CoreBACnetHWDevice tunnelDevice = helper.findTunnelDevice(router);
                        BACnetAddress tunnelAddress = getBacnetAddressForDevice(tunnelDevice);
                        myList = helper.readForeignDeviceTable(addr, tunnelAddress);
                    }
                    else
                    {
                        myList = helper.readForeignDeviceTable(addr);
                    }

                    // Only a null list prints "No items in list."; an empty list prints nothing.
                    // Each element is printed as a BACnet/IP address.
                    if (myList == null)
                        stdout.println("No items in list.");
                    else
                        for (Iterator iter = myList.iterator(); iter.hasNext(); )
                        {
                            Address addr1 = (Address) iter.next();
                            stdout.println("" + addr1.toString(MediaType.BACNET_IP));
                        }
                }
                else
                {
                    try
                    {
                        CoreBACnetHWDevice device = (CoreBACnetHWDevice) currentNode.findMyDevice();
                        String npo_id = objectid;

                        BBMDHelper helper = getBBMDHelper();
                        List fdTable = helper.readFDTable(device, npo_id);

                        stdout.println("Read FD from " + readableObjectId(objectid));
                        showFDTable(fdTable);
                    }
                    catch (Exception e)
                    {
                        stderr.println("Error: " + e); // NON-NLS
                    }
                }
            }
            else if (mode.equals("hosts"))
            {
                List fdhosts = BBMDSetup.getValidFDHosts(currentNode.getSession());
                for (Iterator iter = fdhosts.iterator(); iter.hasNext(); )
                {
                    CoreNode node = (CoreNode) iter.next();
                    stdout.println("" + node);
                }
            }
            else
                stdout.println("Only supported modes are 'add | remove | read | hosts'.");
        }
        catch (CommException e)
        {
            stderr.println("Could not perform operation: " + e.getMessage());
        }
        catch (Exception e)
        {
            stderr.println("Could not perform operation: " + e);
        }
    }

    /**
     * Entries whose address-and-port array is shorter than 18 bytes are formatted by
     * createIPAddressString. Longer arrays are printed through plain string concatenation.
     */
    private void showFDTable(List<ForeignDeviceRegistrationEntry> fdTable)
    {
        for (ForeignDeviceRegistrationEntry fd : fdTable)
        {
            if (fd.getAddressAndPort().length < 18)
                stdout.println(CJCommUtility.createIPAddressString(fd.getAddressAndPort()));
            else
                stdout.println("" + fd.getAddressAndPort());
        }
    }

    /**
     * Opens a connection session to the current node on every call and returns that connection's
     * client service. getBBMDHelper builds its helper on this service.
     */
    private Service getClientService() throws ConnectionException
    {
        // connect to the device
        ConnectionSession session = ConnectionManager.connectTo(currentNode);
        Connection connection = session.getConnection();

        // get the client service
        return connection.getClientService();
    }

    /**
     * Same as the three-argument form with tunneling disallowed. Without an address argument, a
     * device away from the top-level IPv4 connection is therefore rejected here.
     */
    private BACnetAddress nextIPAddress(String defaultToUse, boolean allowIPv6) throws CJException
    {
        return nextIPAddress(defaultToUse, allowIPv6, false);
    }

    /**
     * A connection is always opened first, because its type decides how an explicit address is
     * parsed. IPv6 parsing happens only when allowIPv6 is set and the connection is IPv6; every
     * other case parses as IPv4 with the default mask. Without an argument, allowIPv6 always ends
     * in an exception. For IPv4, the address comes from the current device's binding.
     */
    private BACnetAddress nextIPAddress(String defaultToUse, boolean allowIPv6, boolean allowTunneling) throws CJException
    {
        ConnectionSession session = ConnectionManager.connectTo(currentNode);
        Connection connection = session.getConnection();

        boolean isIPV6Connection = connection.getType() == ConnectionType.BACNET_IPV6;
        String ipAddress = nextStringArg(defaultToUse);
        if (!ipAddress.isEmpty())
        {
            if (allowIPv6 && isIPV6Connection)
            {
                // parse into BACnet address object
                return stringToBACnetIPv6Address(ipAddress);
            }
            else
                // parse into BACnet address object
                return stringToBACnetIPAddress(ipAddress, null);
        }
        else
        {
            // without an explicit address, the current node must be the device to use
            if (!(currentNode instanceof CoreHWDevice))
                throw new CJException("Current Node must be a B/IP router or other IP device unless you specify an IP address");

            // away from the top-level IPv4 connection, only tunneled IPv4 devices are allowed
            if (!(connection instanceof BACnetIPConnection) && !allowIPv6)
            {
                CoreNetwork myNetwork = (CoreNetwork)currentNode.findMyNetwork();
                if (myNetwork.getMediaType() != MediaType.BACNET_IP)
                    throw new RuntimeException("This command only works for Ipv4 connections.");
                if (!allowTunneling)
                    throw new RuntimeException("This command only works for top level Ipv4 connections.");
            }

            if (allowIPv6)
                throw new RuntimeException("You must provide the native ipv6 address as a parameter.");

            CoreHWDevice device = (CoreHWDevice)currentNode;
            return getBacnetAddressForDevice(connection, device);
        }
    }

    /**
     * Connects through the device's own connection rather than the current node's. Tunneling
     * callers rely on this to get the tunnel device's address.
     */
    private BACnetAddress getBacnetAddressForDevice(CoreHWDevice device) throws CJException
    {
        // get the address binding from the device
        ConnectionSession session = ConnectionManager.connectTo(device);
        Connection connection = session.getConnection();
        return getBacnetAddressForDevice(connection, device);
    }

    /**
     * When the device has no binding yet, one is added, read and then removed, so the lookup
     * leaves the binding set as it found it. The address is taken from the binding object read
     * before the removal.
     */
    private BACnetAddress getBacnetAddressForDevice(Connection connection, CoreHWDevice device) throws CJException
    {
        BACnetAddressBinding addrBind = StaticBindingUtility.getExistingAddressBinding(connection, device);
        if (addrBind == null)
        {
            // create a temporary binding
            StaticBindingUtility.addBindingIfNecessary(connection, device);
            addrBind = StaticBindingUtility.getExistingAddressBinding(connection, device);
            StaticBindingUtility.removeBinding(device);
        }

        return addrBind.getAddress();
    }
}
