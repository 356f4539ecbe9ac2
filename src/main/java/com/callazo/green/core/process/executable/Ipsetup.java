/*
 * Reads and writes the IP settings (address, subnet mask, gateway and UDP port) of a device
 * reached over a connection from the current node. builtinMain first fetches per-process state
 * through getSetupVars, connects to the current node, reads the node's BACnet device identifier,
 * builds an IpConfig for the node's address, and prints the connection and device. Only after that
 * does it run the requested subcommand on the prepared IpConfig. IpSetupVars holds the session,
 * connection, IpConfig and device identifier that these steps share. Each subcommand prints its
 * own result or error, and the command always returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.IpConfig;
import com.callazo.green.comm.bacnet.IpConfigOverIp;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.serviceframework.Service;

import java.util.Arrays;

/**
 * Devices Using IP communication.
 */
@SuppressWarnings("unused")
public class Ipsetup extends CoreBuiltinBase {
    /**
     * Command metadata read through getProcInfo; it marks the command as developer-only in both
     * user type and help listing.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Performs the initial setup of devices using a ip connection.";
        info.usage = "ipsetup setall...<ip address:port> <subnet mask> <default gateway>.......... Set IPv4 parameters on device\r\n" +
                "ipsetup reset.....................................................................Sends a reset command to the module\r\n" +
                "ipsetup getip....................................................................Returns the IP Address of the module\r\n" +
                "ipsetup getsm..................................................................Returns the subnet mask for the module\r\n" +
                "ipsetup getudp.....................................................................Returns the UDP Port for the modul\r\n" +
                "ipsetup getgw..............................................................Returns the default gateway for the module\r\n" +
                "ipsetup getall...............................Returns the IP, Subnet Mask, UDP Port and Default Gateway for the module\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * The class <code>IpsetupVars</code> are variables to support an
     * com.callazo.green.comm.bacnet.IpConfig instance variable.
     */
    public static class IpSetupVars {
        public IpConfig ipsetup;
        public String bacnetDevice;
        private ConnectionSession connectionSession;
        private Connection connection;
        /**
         * Filled from the connection's DOSYNC tuning parameter each time a session is set.
         */
        public TuningParameter waitTime;

        public IpSetupVars() {
            // Starts empty; doBACnetHere replaces it with the node's identifier, or null when the
            // expression fails.
            bacnetDevice = "";
        }

        public void setConnection(Connection conn) {
            connection = conn;
        }

        /**
         * Swaps in a new session, takes its connection and wait time, then disconnects the
         * previous session only when it is a different object, so setting the same session twice
         * keeps it connected.
         */
        public void setConnectionSession(ConnectionSession cs) {
            ConnectionSession saveSession = connectionSession;
            connectionSession = cs;
            connection = cs.getConnection();
            waitTime = connection.getTuningParameter(TuningParameter.DOSYNC);

            if (saveSession != null && saveSession != connectionSession)
                saveSession.disconnect();
        }

        public Connection getConnection() {
            return connection;
        }

        public ConnectionSession getConnectionSession() {
            return connectionSession;
        }

        /**
         * Needs a connection set first; it calls straight through to the connection with no null
         * check.
         */
        public Service getClientService() {
            return connection.getClientService();
        }

        public BACnetClientRequestProcessor getClientProcessor() {
            // The cast goes through Object so that the request processor can be cast to
            // BACnetClientRequestProcessor whatever type getRequestProcessor is declared to
            // return.
            return (BACnetClientRequestProcessor) (Object) getClientService().getRequestProcessor();
        }
    }

    /**
     * Method <code>getSetupVars()</code> maintains an instance of IpSetupVars
     * to support an instance of IpConfig.
     *
     * @return The instance of IpSetupVars
     */
    public static IpSetupVars getSetupVars() {
        // The command runs on its own CoreProcess thread, so the current thread is cast to reach
        // that process's variables.
        CoreProcess process = (CoreProcess) Thread.currentThread();
        IpSetupVars vars = (IpSetupVars) process.getObjectVar("ipsetup.vars", null);
        // The first call in a process creates and stores the holder under "ipsetup.vars"; later
        // calls that find it there reuse it, along with its session and IpConfig.
        if (vars == null) {
            vars = new IpSetupVars();
            process.setLocalObjectVar("ipsetup.vars", vars);
        }
        return vars;
    }


    private IpSetupVars vars;

    public int builtinMain() {
        vars = getSetupVars();

        // Connection and setup run before the subcommand is read, so even an unknown subcommand
        // first connects, builds an IpConfig and prints the connection and device line.
        doConnect();
        doBACnetHere();

        try {
            // An empty argument becomes "" and falls through to the unknown-command message.
            String subcommand = nextStringArg("").toLowerCase();
            if (subcommand.equalsIgnoreCase("setall"))
                doSetAll();
            else if (subcommand.equalsIgnoreCase("reset"))
                doReset();
            else if (subcommand.equalsIgnoreCase("getip"))
                doGetIP();
            else if (subcommand.equalsIgnoreCase("getsm"))
                doGetSubnet();
            else if (subcommand.equalsIgnoreCase("getgw"))
                doGetGateway();
            else if (subcommand.equalsIgnoreCase("getudp"))
                doGetUDP();
            else if (subcommand.equalsIgnoreCase("getall"))
                doGetAll();
            else {
                stdout.println("Unknown command: " + subcommand);
            }
        } catch (Exception e) {
            // Catches exceptions the subcommands let through, such as runtime ones from doSetAll;
            // they are printed on stdout and the command still returns 0.
            stdout.println("Exception occured:" + e.toString());
        }
        return 0;
    }

    /**
     * Method <code>doConnect</code> connects to the current node.
     */
    private void doConnect() {
        try {
            // A failed connection is only reported; the steps that follow still run with whatever
            // session the holder had before.
            vars.setConnectionSession(ConnectionManager.connectTo(currentNode));
        } catch (CJException ex) {
            stdout.println("Connection failed. Make sure you are on a node that can be connected to. For example drill down to an LGE. " + ex);
        }
    }

    private void doSetup() {
        try {
            // An IpConfig left from an earlier run in this process is shut down before a new one
            // replaces it.
            if (vars.ipsetup != null) vars.ipsetup.cleanUpAndShutdown();

            // Default port, used when the node's address carries no ":port" part.
            int port = 47808;
            String ipaddress = currentNode.getAttribute(CoreNode.MAC_ADDRESS, "");
            // A dynamic-address marker in the MAC_ADDRESS attribute is replaced by the binding
            // resolved for the node.
            if (DynamicBindingUtility.isDynamicAddressMarker(ipaddress))
                ipaddress = DynamicBindingUtility.resolveBinding(currentNode);
            if (ipaddress.contains(":")) {
                port = CJCommUtility.getPortFromIPAddress(ipaddress, port);
                ipaddress = ipaddress.substring(0, ipaddress.indexOf(":"));
            }

            // The IpConfig is built on the connection's client service and is tied to the device
            // identifier read in doBACnetHere.
            vars.ipsetup = IpConfigOverIp.getIpConfig(vars.getClientService(), ipaddress, port, vars.bacnetDevice);
        } catch (CJException e) {
            showException(e);
        }
    }

    /**
     * Method <code>doGetIP()</code> returns the IP Address of the module.
     */
    private void doGetIP() {
        try {
            // Uses the IpConfig from doSetup; any exception, including one from a missing
            // IpConfig, is printed on stdout here.
            String reply = vars.ipsetup.getDeviceIpAddress();
            stdout.println(reply.toString());
        } catch (Exception e) {
            stdout.println("Exception occured: " + e);
        }
    }

    /**
     * Method <code>doGetSubnet()</code> returns the subnet address of the module.
     */
    private void doGetSubnet() {
        try {
            String reply = vars.ipsetup.getIpSubnetMask();
            stdout.println(reply.toString());
        } catch (Exception e) {
            stdout.println("Exception occurred: " + e);
        }
    }

    /**
     * Method <code>doGetGateway()</code> returns the default gateway address of the module.
     */
    private void doGetGateway() {
        try {
            String reply = vars.ipsetup.getGatewayIpAddress();
            stdout.println(reply.toString());
        } catch (Exception e) {
            stdout.println("Exception occurred: " + e);
        }
    }

    /**
     * Method <code>doGetUDP()</code> returns the UDP port of the module.
     */
    private void doGetUDP() {
        try {
            // The port is an int, so it is turned into text by joining it to an empty string.
            int reply = vars.ipsetup.getBacnetPortNumber();
            stdout.println("" + reply);
        } catch (Exception e) {
            stdout.println("Exception occurred: " + e);
        }
    }

    /**
     * Method <code>doGetAll()</code> returns all the config info for the module.
     */
    private void doGetAll() {
        try {
            // Only CJException is caught here; other exceptions reach the catch in builtinMain.
            String[] results = vars.ipsetup.getIpConfiguration();
            stdout.println("" + Arrays.toString(results));

        } catch (CJException e) {
            stderr.println("Error: " + e);
        }
    }

    /**
     * Method <code>doSetAll()</code> sets all the config info for the module.
     */
    private void doSetAll() {
        // Arguments are read in the order address[:port], subnet mask, gateway, the same order as
        // the usage text.
        String addressAndPort = nextStringArg("");
        String subnet = nextStringArg("");
        String gatewayAddress = nextStringArg("");

        // Any missing argument comes back as the empty string, so fewer than three arguments stops
        // the command before the device is touched.
        if (addressAndPort.isEmpty() || gatewayAddress.isEmpty() || subnet.isEmpty()) {
            stderr.println("Invalid usage.  You must specify all 3 parameters.");
            return;
        }

        int port = CJCommUtility.getPortFromIPAddress(addressAndPort, 47808);
        String ipaddress = addressAndPort;
        if (addressAndPort.contains(":"))
            ipaddress = addressAndPort.substring(0, addressAndPort.indexOf(":"));

        try {
            // The call takes the gateway before the subnet, the reverse of the order the arguments
            // were read in.
            vars.ipsetup.setIpConfiguration(ipaddress, gatewayAddress, subnet, port);
        } catch (CJException e) {
            stderr.println("IPConfig failed: "+  e.getMessage());
        }

    }

    /**
     * Method <code>doReset()</code> sends a reset command to the module.
     */
    private void doReset() {

        try {
            // Any exception is reported on stderr with its message only.
            vars.ipsetup.resetDevice();
        } catch (Exception e) {
            stderr.println("Device Reset failed: "+  e.getMessage());
        }

    }

    /**
     * Method<code>doBACnetHere()</code> reads the BACnet device of the current node,
     * sets up the IpConfig and shows the result.
     */
    private void doBACnetHere() {
        try {
            // Reads the object identifier of the device driver bound to the node; if the
            // expression fails, the identifier becomes null and setup still goes ahead.
            vars.bacnetDevice = currentNode.eval("~device/driver/device/object_identifier");
        } catch (CoreExpressionException e) {
            vars.bacnetDevice = null;
        }
        doSetup();
        doBACnetShow();
    }

    /**
     * Method <code>doBACnetShow()</code> shows the name of the connection first,
     * and then the ipsetup data.
     */
    private void doBACnetShow() {
        // The connection name is printed only when a connection exists; the device line is always
        // printed, showing "null" when the identifier could not be read.
        Connection conn = vars.getConnection();
        if (conn != null) {
            stdout.print("connection=\"" + conn.getName() + "\" ");
        }
        stdout.println("device=" + vars.bacnetDevice);
    }
}
