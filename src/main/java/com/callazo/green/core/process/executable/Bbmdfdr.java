/*
 * Implements the bbmdfdr shell command, which reports which BBMD each BACnet/IP connection is
 * registered with as a foreign device and, for developer users, forces that registration to fail
 * over. builtinMain reads the subcommand and dispatches it. doActive and doManualFailover both
 * call getConnections to consume the next argument and pick connections, then read the address
 * held by each connection's FDR strategy. getValidBBMD turns that address into a BBMD-capable
 * device from the session's valid foreign-device hosts, using areEqualAddresses to match. Every
 * error is printed to stderr, and builtinMain always returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.bbmd.BBMDSetup;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.BACnetIPConnectionBase;
import com.callazo.green.core.comm.connection.BroadcastStrategy;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.FDRFailoverStrategy;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.List;

public class Bbmdfdr extends CoreBuiltinBase
{
    /**
     * Static command description read by the builtin framework through getProcInfo; the usage text
     * lists only the commands every user may run.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 251;
        info.description = "BBMD FDR related commands.";
        info.usage =
            "bbmdfdr [active] [<connection>] ................... Returns information on which BBMD is active for FDR (no connection parameter gives information on all active connections)\r\n" +
            "bbmdfdr help ...................................... Returns help for bbmdfdr.\r\n";
    }
    public static CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        // Defaults to "active" when no argument is given and is lowercased, so "ACTIVE" also
        // works. Because this first argument is always the subcommand, getConnections reads a
        // connection name only after it.
        String subcommand = nextStringArg("active").toLowerCase();
        try
        {
            switch (subcommand)
            {
            case "help" -> {
                String helpMsg = info.usage;
                if (CoreProduct.isDeveloper(getUser()))
                    helpMsg += "bbmdfdr failover <connection> ..................... Manually executes FDR failover.\r\n";
                stdout.println(helpMsg);
            }
            case "active" -> doActive();
            case "failover" -> doManualFailover();
            default -> stdout.println("Sorry, unsupported command.");
            }
        } catch (CommException e)
        {
            // CommException is reported by its message alone. Any other exception, including the
            // CJExceptions thrown by the helpers, is printed whole, so its class name appears in
            // the output.
            stderr.println("Could not perform operation " + subcommand + ": " + e.getMessage());
        } catch (Exception e)
        {
            stderr.println("Could not perform operation " + subcommand + ": " + e);
        }

        return 0;
    }

    /**
     * Builds a BACnet address with network 0 from text MAC address notation. An empty string is
     * rejected, and any parse failure is rewrapped into a CJException that quotes the input.
     */
    private BACnetAddress convertIPAddress(String ipAddress) throws CJException
    {
        if (ipAddress.length() > 0)
        {
            try
            {
                return new BACnetAddress(0, CJCommUtility.parseMacAddressString(ipAddress, MediaType.BACNET_IP, 0xbac0), null);
            } catch (Exception e)
            {
                throw new CJException("Can not parse entered string (" + ipAddress + ") as IP address. " + e);
            }
        }
        throw new CJException("Must have an IP address");
    }

    /**
     * Prints one block per selected connection. With no connection name and no FDR-capable
     * connections the list is empty, so nothing is printed.
     */
    private void doActive() throws CJException
    {
        List<BACnetIPConnection> connections = getConnections();
        for (BACnetIPConnection connection : connections)
        {
            StringBuilder b = new StringBuilder("Connection " + connection.getName() + "\r\n     ");
            if (connection.getState() != com.callazo.green.core.comm.connection.Connection.CONNECTED)
            {
                b.append("Connection " + connection.getName() + " must be connected.");
            } else
            {
                // The strategy's current address is the BBMD the connection is registered with
                // now; null means it holds none, which gets its own message.
                Address currentAddress = connection.getFDRStrategy().getCurrentAddress();

                if (currentAddress == null)
                    b.append("No FDR address found found for connection " + connection.getName());
                else
                {
                    b.append(getValidBBMD(currentAddress).getPath());
                    b.append(" (");
                    b.append(currentAddress.toString(MediaType.BACNET_IP));
                    b.append(")\r\n");
                }
            }

            stdout.println(b.toString());
        }
    }

    /**
     * Get the first argument as the expected string and try locating the connection. Or
     * empty string will return all connections.
     *
     * @return a list of valid BACnetIP connections.  Will never return null
     * @throws CJException if the returned connection is not a BACnetIP connection.
     */
    private List<BACnetIPConnection> getConnections() throws CJException
    {
        List<BACnetIPConnection> connectionsList = new ArrayList<>();

        String connectionName = nextStringArg("");

        for(Connection connection : ConnectionManager.getConnections())
        {
            // Names compare case-insensitively, and an empty name matches every connection.
            if (connectionName.equalsIgnoreCase(connection.getName()) || "".equalsIgnoreCase(connectionName))
            {
                // When listing all connections, those that cannot do FDR are skipped silently, but
                // naming one is an error. The cast assumes that a type supporting FDR is a
                // BACnetIPConnection.
                if (connection.getType().supportsFDR())
                    connectionsList.add((BACnetIPConnection) connection);
                else if (!"".equalsIgnoreCase(connectionName))
                    throw new CJException("connection named " + connectionName + " not a BACnet/IP connection; cannot do FDR");
            }
        }

        // Applies only when a name was given and no FDR-capable connection matched it, so a named
        // lookup never returns an empty list.
        if (!"".equalsIgnoreCase(connectionName) && connectionsList.size() <= 0)
            throw new CJException("could not find connection named " + connectionName);

        return connectionsList;
    }

    private void doManualFailover() throws CJException
    {
        // Checked before any argument is read, so non-developers get this error whatever follows.
        if (!CoreProduct.isDeveloper(getUser())) throw new CJException("bbmdfdr failover is developer-only.");

        List<BACnetIPConnection> connections = getConnections();
        // A missing name selects all FDR-capable connections, so the command still proceeds when
        // exactly one exists; zero or several give this error.
        if (connections.size() != 1)
            throw new CJException("Must provide name of connection to failover");

        BACnetIPConnectionBase myConnection = (BACnetIPConnectionBase)connections.get(0);

        if (myConnection.getState() != Connection.CONNECTED)
            stdout.println("Connection " + myConnection.getName() + " must be connected.");
        else
        {
            // Only an FDRFailoverStrategy can be told to register again; other strategies get a
            // message instead of an exception.
            BroadcastStrategy currentStrategy = myConnection.getFDRStrategy();
            if (!(currentStrategy instanceof FDRFailoverStrategy))
                stdout.println("Connection " + myConnection.getName() + " not set up to do FDR failover.");
            else
            {
                ((FDRFailoverStrategy) currentStrategy).register(myConnection, currentStrategy.getCurrentAddress());

                // ***** The following are copied from above

                StringBuilder b = new StringBuilder("Connection " + myConnection.getName() + " now doing FDR on ");
                // The address is read again after register, so the output shows the address the
                // strategy holds after the call.
                b.append(getValidBBMD(currentStrategy.getCurrentAddress()).getPath());
                b.append(" (");
                b.append(currentStrategy.getCurrentAddress().toString(MediaType.BACNET_IP));
                b.append(").");

                stdout.println(b.toString());
            }
        }
    }

    /**
     * Returns the first BBMD-capable BACnet hardware device among the session's valid
     * foreign-device hosts whose address matches checkAddr, or null when none does.
     */
    private CoreBACnetHWDevice getValidBBMD(Address checkAddr) throws CJException
    {
        List<CoreNode> fdhosts = BBMDSetup.getValidFDHosts(currentNode.getSession());
        for (CoreNode fdHost : fdhosts)
            if (fdHost instanceof CoreBACnetHWDevice device)
                if (device.isCapableOfBBMD())
                {
                    BACnetAddress deviceAddress = device.getBACnetAddress();

                    if (areEqualAddresses(checkAddr, deviceAddress))
                        return device;
                }

        return null;
    }

    /**
     * Returns the current node's own device. If that lookup throws CoreNotFoundException, it
     * returns the first BACnet hardware device in the session with node type 233, or null when
     * there is none.
     */
    private CoreNode getConnectionLocation()
    {
        CoreNode result;
        try
        {
            result = currentNode.findMyDevice();
        }
        catch (CoreNotFoundException e)
        {
            for (CoreNode node : CoreHWDevice.getAllDevices(currentNode.getSession()))
            {
                if (node instanceof CoreBACnetHWDevice)
                    if (node.getNodeType() == 233)
                        return node;

            }
            result = null;
        }

        return result;
    }

    /**
     * Tries equals first and then compares raw MAC bytes, so addresses that equals rejects still
     * match when their MAC bytes agree. A null MAC on either side or a length difference gives
     * false.
     */
    private boolean areEqualAddresses(Address address, Address deviceAddress)
    {
        if (address.equals(deviceAddress))
            return true;

        byte[] bytes = address.getMacAddress();
        byte[] deviceAddrBytes = deviceAddress.getMacAddress();

        if (bytes == null || deviceAddrBytes == null)
            return false;

        if (bytes.length != deviceAddrBytes.length)
            return false;

        // For example, two six-byte MACs that differ only in their last byte return false at index
        // 5.
        for (int i=0;i<bytes.length;i++)
            if (bytes[i] != deviceAddrBytes[i])
                return false;

        return true;
    }
}
