/*
 * Implements the "cmnet" shell builtin, which runs diagnostic and maintenance commands over a
 * CMnet connection, such as reading module files, schedules and status, binding addresses,
 * downloading parameters and syncing time. Each run fetches per-process state holding the
 * connection session and a working address of site, gateway, module and fb, then dispatches on the
 * first argument. "connect" and "here" run before any connection check, because they are what
 * create the session; every other subcommand needs a session whose connection is CONNECTED. Most
 * subcommands build a protocol container from the working address and send it through
 * requestCommand or the container's own execute, then print or hex-dump the returned buffer.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.service.CMnetColorPrimeContainer;
import com.callazo.green.comm.cmnet.service.CMnetContainer;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetGCMContainer;
import com.callazo.green.comm.cmnet.service.CMnetQueryContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetTimeContainer;
import com.callazo.green.comm.cmnet.service.CMnetTrendEventContainer;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.comm.CMnetDeviceLookUp;
import com.callazo.green.core.comm.CMnetObjectLookUp;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.connection.CMnetConnectionInterface;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;
import com.callazo.green.core.gcp.GcpWalker;
import com.callazo.green.core.gcp.NoOpProgressReporter;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.sched.CMnetSchedBlock;
import com.callazo.green.serviceframework.Service;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Builtin command object; each builtinMain call rebinds the vars field to the calling process's
 * stored state, so address and session outlive a single invocation.
 */
public class Cmnet extends CoreBuiltinBase {
    private static final CJTrace trace = new CJTrace(Cmnet.class);
    /**
     * Shared metadata returned by getProcInfo and filled once in the static block below.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
      
    /**
     * Assigned at the start of builtinMain and read by every helper, so helpers must only run
     * after that assignment.
     */
    private CMnetVars vars;

    static {
        // Registers user type, help category, the required privilege value and the help text shown
        // for this builtin.
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "Cmnet utilities and operations.";
        info.usage = "cmnet .................................................. shows working address\r\n" +
                "cmnet address <site> <gateway> <module> <fb> ............ sets current address\r\n" +
                "cmnet download ..................... downloads parameters to current equipment\r\n" +
                "cmnet enumdead ................................ shows what is on the dead list\r\n" +
                "cmnet modstat ........................................ shows the module status\r\n" +
                "cmnet readfile p|s <offset> <length> ... reads parameter or status information\r\n" +
                "cmnet readsched .......................... reads schedules for current address\r\n" +
                "cmnet register ................................. registers event notifications\r\n" +
                "cmnet unregister ............................... unregisters the event polling\r\n" +
                "cmnet undead ............................................ clears the dead list\r\n" +
                "cmnet zap .......................................... resets the current module\r\n" +
                "cmnet bind show <book|device|object> ... shows the current addressbook entries\r\n" +
                "cmnet bind book <site> <gateway> <address> [lgnetid] .... adds binding to book\r\n" +
                "cmnet bind device <instance> <site> <gateway> <module> ... adds device binding\r\n" +
                "cmnet bind object <objId> <devinstance> <fb> <refname> ... adds object binding\r\n" +
                "cmnet bind reset ............ clears the reverse lookup device and object list\r\n" +
                "cmnet bind all ...................... establishes bindings for this connection\r\n" +
                "cmnet bind process ........................ adds bindings listed in properties\r\n" +
                "cmnet here ..................................... sets the device and object id\r\n" +
                "cmnet connect ............................... establishes the cmnet connection\r\n" +
                "cmnet timesync .................................... sets time for current site\r\n" +
                "cmnet settings ..................................... displays current settings\r\n" +
                "cmnet iocodes ............................ displays IO codes for current equip\r\n" +
                "cmnet wru ................ trys the new WRU and then old WRU and shows results\r\n" +
                "cmnet pc [<all|color|prime>] ......... get all color/prime or just one from fb\r\n" +
                "cmnet queryalarms .................... shows list of gateways that have alarms\r\n" +
                "cmnet querytrends .................... shows list of gateways that have trends\r\n" +
                "cmnet ospace ................................ shows ospace for current address\r\n" +
                "cmnet diag .................................... display diagnostic information\r\n" +
                "cmnet find <devid> <fb> <object> ................... finds and displays object\r\n" +
                "cmnet rs ............................. returns report status of current module\r\n" +
                "cmnet setgcm [<system> <deadtimeout> <maxnet>] ......... sets gateway gcm info\r\n" +
                "cmnet encode [all]............................... encodes current node or tree\r\n" +
                "cmnet echooff ............. switches gateway to echo off, also detects DN mode\r\n" +
                "cmnet dn ............... detects and switches to Direct Network mode if needed\r\n" +
                "cmnet decodesched <dd..ddFF01> .... decodes the encoded schedule part 'dd..dd'\r\n" +
                "cmnet getdevid <site> <gateway> <module> ................... locates device id\r\n" +
                "cmnet threads ........................................ show muti-thread status\r\n";
        
    }

    /**
     * Exposes the static metadata built in the static initializer.
     */
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Per-process working state. The -1 values in site, gateway, module and fb mean "not set", and
     * several commands check for them before acting.
     */
    public static class CMnetVars {
        /**
         * Set by "connect"; builtinMain refuses all other commands while it is null or its
         * connection is not CONNECTED.
         */
        public ConnectionSession connectionSession;
        /**
         * Copied from the session's connection on connect; getProcessor and getDeviceObject depend
         * on it being non-null.
         */
        public Service cmnetClientService = null;
        private int site = -1;
        private int gateway = -1;
        private int module = -1;
        private int fb = -1;
        /**
         * Starts as the empty string and becomes null when "here" fails to evaluate it; modstat
         * only treats null as missing.
         */
        private String deviceId = "";
        public Connection connection;
    }

    /**
     * The current thread must be a CoreProcess, otherwise the cast throws ClassCastException. The
     * state is created lazily under the key "cmnet.vars" and stored as a local object var, so
     * later cmnet runs in the same process see the same address and session.
     */
    public static CMnetVars getCMnetVars() {
        CoreProcess process = (CoreProcess) Thread.currentThread();
        CMnetVars vars = (CMnetVars)process.getObjectVar("cmnet.vars", null);
        if (vars == null) {
            vars = new CMnetVars();
            process.setLocalObjectVar("cmnet.vars", vars);
        }
        return vars;
    }

    private Service getClientService() {
        return vars.cmnetClientService;
    }

    /**
     * Casts the client service's request processor; fails with NullPointerException if connect has
     * not set the service yet.
     */
    private CMnetClientRequestProcessor getProcessor() {
        return (CMnetClientRequestProcessor)getClientService().getRequestProcessor();
    }

    /**
     * Device object owned by the processor; used by the bind subcommands to edit the address book.
     */
    private CMnetDevice getDeviceObject() {
        return getProcessor().getDevice();
    }

    @Override
    public int builtinMain() {
        vars = getCMnetVars();
        
        // A missing first argument defaults to "show"; lowercasing makes subcommand names
        // case-insensitive.
        String subcommand = nextStringArg("show").toLowerCase();


        if (subcommand.equals("connect")) {
            doCMnetConnect();
            return 0;
        }

        // "here" sets the address from the current node and then connects. If something other than
        // a CJException escapes, the error is printed and control continues to the connection
        // check below instead of returning.
        if (subcommand.equals("here")) {
            try {
                doCMnetHere();
                doCMnetConnect();
                return 0;
            } catch (Exception e) {
                stderr.println("Error occured: " + e);
            }
        }

        // Past this point a live session is required; the working address is not checked here, so
        // individual subcommands decide whether unset -1 values are acceptable.
        if (vars.connectionSession != null && vars.connectionSession.getConnection().getState() == Connection.CONNECTED) {
            // We have an open and valid connectionSession object
            // Go ahead and execute the command
                try {

                    // Subcommand names are matched exactly after lowercasing; an unknown name
                    // prints a message rather than failing.
                    if (subcommand.equals("readfile"))
                        doCMnetReadFile();
                    else if (subcommand.equals("address"))
                        doCMnetAddress();
                    else if (subcommand.equals("modstat"))
                        doCMnetModStat();
                    else if (subcommand.equals("readsched"))
                        doCMnetReadSched();
                    else if (subcommand.equals("zap"))
                        doCMnetZap();
                    else if (subcommand.equals("show"))
                        doCMnetShow();
                    else if (subcommand.equals("enumdead"))
                        doCMnetEnumDead();
                    else if (subcommand.equals("undead"))
                        doCMnetUndead();
                    else if (subcommand.equals("download"))
                        doCMnetDownload();
                    else if (subcommand.equals("bind"))
                        doCMnetBind();
                    else if (subcommand.equals("register"))
                        doCMnetRegisterNotifications();
                    else if (subcommand.equals("unregister"))
                        doCMnetUnRegister();
                    else if (subcommand.equals("timesync"))
                        doCMnetTimeSync();
                    else if (subcommand.equals("settings"))
                        doCMnetSettings();
                    else if (subcommand.equals("iocodes"))
                        doCMnetIOCodes();
                    else if (subcommand.equals("wru"))
                        doCMnetWRU();
                    else if (subcommand.equals("pc"))
                        doCMnetPC();
                    else if (subcommand.equals("queryalarms"))
                        doCMnetQuery(true);
                    else if (subcommand.equals("querytrends"))
                        doCMnetQuery(false);
                    else if (subcommand.equals("doyouhavetrends"))
                        doCMnetDoYouHaveTrends();
                    else if (subcommand.equals("ospace"))
                        doCMnetOSpace();
                    else if (subcommand.equals("diag"))
                        doCMnetDiag();
                    else if (subcommand.equals("find"))
                        doCMnetFindObject();
                    else if (subcommand.equals("rs"))
                        doCMnetReportStatus();
                    else if (subcommand.equals("setgcm"))
                        doCMnetSetGCM();
                    else if (subcommand.equals("encode"))
                        doCMnetEncode();
                    else if (subcommand.equals("echooff"))
                        doCMnetEchoOff();
                    else if (subcommand.equals("dn"))
                        doCMnetDN();
                    else if (subcommand.equals("decodesched"))
                        doCMnetDecodeSched();
                    else if (subcommand.equals("getdevid"))
                        doCMnetGetDeviceId();
                    else
                        stdout.println("not supported command.");

                } catch (Exception e) {
                    // Any exception thrown by a subcommand is reported here and builtinMain still
                    // returns 0.
                    stdout.println("Exception occured: " + e);
                }
            // Returns 0 whenever a connected session existed, whatever the subcommand's outcome; 2
            // below means no usable connection.
            return 0;
        }
        stdout.println("No connection defined. Do \"cmnet connect\".");
        return 2;
    }

    /**
     * Connects to the current node and replaces the stored session. The old session is
     * disconnected only after the new one is obtained and only if it is a different object, so a
     * reconnect that gets back the same session leaves it open. If connectTo throws, the stored
     * session and service stay unchanged.
     */
    private void doCMnetConnect() {
        try {
            ConnectionSession saveSession = vars.connectionSession;
            vars.connectionSession = ConnectionManager.connectTo(currentNode);
            vars.cmnetClientService = vars.connectionSession.getConnection().getClientService();
            if(saveSession != null && saveSession != vars.connectionSession) {
                saveSession.disconnect();
            }
        } catch (CJException ex) {
            stdout.println("Connection failed: "  + ex);
        }
    }

    /**
     * This is a diagnostic tool
     * <p/>
     * Sends the echo off command to the gateway.
     */
    private void doCMnetEchoOff() {
        // Address fields are -1 except the gateway slot, which is 0, so the request is not aimed
        // at the working address.
        CMnetContainer cc = new CMnetContainer(-1, 0, -1, -1, -1, -1);
        try {
            // Sent as request type 127; the label only appears in the failure message built by
            // requestCommand.
            requestCommand(127, cc, "Echo Off");
        } catch (CommException e) {
            stdout.println("Command Failed: " + e);
        }
    }

    private void doCMnetDN() {
        CMnetContainer cc = new CMnetContainer(-1, 0, -1, -1, -1, -1);
        try {
            // Failures are ignored on purpose so the mode line below is always printed from the
            // processor's current state.
            requestCommand(128, cc, "Direct Network Update");
        } catch (CommException e) {
        }
        // The reported mode comes from accessPortEnabled on the processor, not from the request's
        // reply.
        stdout.println("Connection is in " + (getProcessor().accessPortEnabled() ? "Direct Network":"Direct Connect") + " mode.");
    }

    private void doCMnetEncode() {
        AccessSpecifier access = currentNode.getAccess();
        // Only nodes whose access method is CMNET are encoded; for any other node nothing is
        // printed.
        if(access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_CMNET) {
            FileCoder coder = FileCoder.getCoder();
            // Buffer created with 200 as its constructor argument; the encoded bytes are dumped
            // from offset 0.
            CMnetBuffer buffer = new CMnetBuffer(200);
            try {
                // Cast assumes the access specifier is an AccessSpecifierImpl, the only type shown
                // exposing the encoding as an enum.
                Encoding encoding = ((AccessSpecifierImpl)access).getEncodingAsEnum();
                coder.writeFile(currentNode, buffer, access.getSize(), encoding,"");
                hexDump(buffer.getData(), 0);
            } catch(CJException e) {
                stderr.println("Could not encode " + currentNode + " Error: " + e);
            }
        }
    }

    private void doCMnetGetDeviceId() {
        // Each of site, gateway and module defaults to 1 when its argument is missing.
        int site = nextIntArg(1);
        int gateway = nextIntArg(1);
        int module = nextIntArg(1);

        stdout.println("Looking for deviceId for (" + site + "," + gateway + "," + module + ")");
        try {
        String devid = CMnetDeviceLookUp.getDeviceIdAndLookup(site, gateway, module);
        stdout.println("Device Id=" + devid); 
        } catch(CMnetException e) {
            stderr.println("Error locating device id" + e);
        }
    }

    private void doCMnetRegisterNotifications() {
        // Registration needs both site and gateway set, via "address" or "here".
        if (vars.site == -1 || vars.gateway == -1) {
            stderr.println("Address is invalid.  Use cmnet address or use cmnet here to set the address.");
            return;
        }
        ((CMnetConnectionInterface)vars.connectionSession.getConnection()).registerForEventsAndTrends();
    }

    private void doCMnetUnRegister() {
        if (vars.site == -1 || vars.gateway == -1) {
            stderr.println("Address is invalid.  Use cmnet address or use cmnet here to set the address.");
            return;
        }
        ((CMnetConnectionInterface)vars.connectionSession.getConnection()).unregisterForEventsAndTrends();
    }

    private void doCMnetDiag() {
        stdout.println(getProcessor().getDiagnosticInfo());
    }
    private void doCMnetTimeSync() {
        try {
            // Time sync targets a gateway, so module and fb are not required.
            if (vars.site == -1 || vars.gateway == -1) {
                stderr.println("Address is invalid.  Use cmnet address or use cmnet here to set the address.");
                return;
            }

            // Defaults used when the site lookup fails: no time zone and daylight saving on.
            String timezone = null;
            boolean useDST = true;

            // If the site exists but lacks the DST node, timezone is already assigned while useDST
            // keeps its default of true.
            try {
                // The time zone and useDST both come from the site.
                CoreSiteNode site = (CoreSiteNode)currentNode.findMySite();
                timezone = site.getTimeZone();
                useDST = site.evalToNode("timezone/usesdaylightsavings").getBooleanAttribute(CoreNode.VALUE);
            } catch (CoreNotFoundException e) {
                // we did the best we can using defaults.
            }

            // A null TimeZone is passed on when the site gave no time zone name; how the container
            // treats it is up to CMnetTimeContainer.
            TimeZone tz = null;
            if(timezone != null) {
                tz = TimeZone.getTimeZone(timezone);
            }
            CMnetTimeContainer tc = new CMnetTimeContainer(vars.site, vars.gateway, tz, useDST);
            Connection myConnection = vars.connectionSession.getConnection();
            // Sent synchronously, waiting according to the connection's DOSYNC tuning parameter.
            tc.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
        }  catch (CJException ex) {
            stderr.println( "TimeSync failed: "  + ex  + " " + ex.getMessage());
        }
    }

    private void doCMnetSettings() {
        CommunicationsInformation.appendCMnetSettings(getProcessor(), stdout);
    }

    /**
     * Reads the device id and the module address from the current node, then prints the result.
     */
    private void doCMnetHere() {
        // get the device id and the module address of the current node
        try {
            vars.deviceId = currentNode.eval("~device/driver/device/object_identifier");
            CmnetAddressInfo addr = new CmnetAddressInfo();
            // getSGMP fills the address object; program becomes the fb number. The short-to-int
            // casts keep each value unchanged.
            currentNode.getSGMP(addr);
            vars.site    = (int)addr.site;
            vars.gateway = (int)addr.gateway;
            vars.module  = (int)addr.module;
            vars.fb      = (int)addr.program;
        } catch (CJException e) {
            // If the device id lookup fails, the address fields keep their previous values; if
            // only getSGMP fails, deviceId has already been updated.
            vars.deviceId = null;
        }
        doCMnetShow();
    }

    /**
     * Arguments are read in order site, gateway, module, fb; any missing one becomes -1, i.e.
     * unset.
     */
    private void doCMnetAddress() {
        vars.site    = nextIntArg(-1);
        vars.gateway = nextIntArg(-1);
        vars.module  = nextIntArg(-1);
        vars.fb      = nextIntArg(-1);
        doCMnetShow();
    }

    private void doCMnetShow() {
        stdout.println("CMnet address: (" + vars.site + "," + vars.gateway + "," + vars.module + "," + vars.fb + ") " + "deviceId=" + vars.deviceId);
    }

    private void doCMnetFindObject() {
        // With no arguments, the lookup is made with an empty device id, fb 0 and an empty name.
        String devid = nextStringArg("");
        int fb = nextIntArg(0);
        String objectName = nextStringArg("");
        String result = CMnetObjectLookUp.getObjectIdAndLookup(devid, fb, objectName);
        stdout.println("ObjectLookup found for: " + result);
    }

    private void doCMnetBind() {
        // Second-level dispatch; a missing bind action defaults to "show".
        String subcommand = nextStringArg("show").toLowerCase();

        if (subcommand.equals("show")) {
            doCMnetBindShow();
        } else if (subcommand.equals("reset")) {
            // Clears both reverse lookup tables, device and object, in one step.
            CMnetDeviceLookUp.reset();
            CMnetObjectLookUp.reset();
        } else if (subcommand.equals("book")) {
            try {
                int site = nextIntArg(0);
                int gateway = nextIntArg(0);
                String addressStr = nextStringArg("");
                // Parses the address text as a BACnet/IP media address, with 47806 given as the
                // default port argument.
                byte[] macaddress = CJCommUtility.parseMacAddressString(addressStr, MediaType.BACNET_IP, 47806);
                String lgnetid = nextStringArg("");
                // The optional lgnetid defaults to the empty string when omitted.
                getDeviceObject().addBinding(site, gateway, lgnetid, macaddress);
            } catch (CJException e) {
                stdout.println("Exception occurred while adding binding: " + e);
                return;
            }
        } else if (subcommand.equals("device")) {
            int instance = nextIntArg(0);
            int site = nextIntArg(0);
            int gateway = nextIntArg(0);
            int module = nextIntArg(0);
            // Device ids are formed as "65:" plus the instance, e.g. instance 12 gives "65:12";
            // the object binding below builds the same form.
            String deviceId = "65:" + instance;
            CMnetDeviceLookUp.addDeviceId(deviceId,site,gateway,module);
        } else if (subcommand.equals("object")) {
            String objectId = nextStringArg("");
            int instance = nextIntArg(0);
            int fb = nextIntArg(0);
            String refName = nextStringArg("");
            String deviceId = "65:" + instance;
            CMnetObjectLookUp.addObjectId(objectId, deviceId, fb, refName);
        } else if (subcommand.equals("process")) {
            Properties p = Core.getProperties();
            // Reads the binding entries from the core properties and applies them to the
            // processor's device.
            CMnetProtocol.establishBindings(p, getDeviceObject());
        } else if (subcommand.equals("clear")) {
            getDeviceObject().clearAddressBook();
            stdout.println("Address book has been cleared");
        } else if (subcommand.equals("all")) {
            try {
                // Derives bindings from the session's connection, then shows them; doCMnetBindShow
                // reads one more argument, so "bind all device" shows the device list.
                CMnetBindingUtility.establishBindings(vars.connectionSession.getConnection());
                doCMnetBindShow();
            } catch (CJException e) {
                stderr.println("Exception while trying to establish bindings for " + vars.connectionSession.getConnection() + " Error: " + e.toString());
            }

        } else {
            stdout.println("What?");
        }
    }

    private void doCMnetBindShow() {
        // Which table to show comes from the next argument, defaulting to "book".
        final String subcommand = nextStringArg("book").toLowerCase();

        CommunicationsInformation.appendCMnetBindShow(getProcessor(), stdout, subcommand);
    }

    private void doCMnetDownload() {
        // "p" (the default) downloads equipment parameters, "d" driver parameters.
        String subcommand = nextStringArg("p").toLowerCase();

        if (subcommand.equals("p")) {
            doCMnetParameterDownload();
        } else if (subcommand.equals("d")) {
            doCMnetDriverParDownload();
        } else {
            stdout.println("Don't know that command. " + subcommand);
        }

    }

    /**
     * Opens its own data session and resolves the current node within it, so the download works on
     * that session's view. downloadEnd runs only if the parameter download did not throw, and the
     * session is closed in every case.
     */
    private void doCMnetParameterDownload() {
        CoreDataSession session = null;
        try {

            session = CoreDataSession.open();
            CoreNode equipment = session.getCorrespondingCoreNode(currentNode);
            stdout.println("Starting parameter download...");
            Exec6DeviceUtilities util = new Exec6DeviceUtilities(vars.connectionSession.getConnection(), new NoOpProgressReporter());
            util.downloadEquipmentParameters(equipment);
            util.downloadEnd(equipment);
        } catch (Exception e) {
            stderr.println("Exception while downloading parameters: " + e);
        } finally {
            if (null != session) {
                session.close();
            }
        }
    }

    private void doCMnetDriverParDownload() {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            // Unlike the parameter download, this resolves the enclosing device node rather than
            // the current node.
            CoreNode device = session.getCorrespondingCoreNode(currentNode.findMyDevice());
            stdout.println("Starting driver parameter download...");
            Exec6DeviceUtilities util = new Exec6DeviceUtilities(vars.connectionSession.getConnection(), new NoOpProgressReporter());
            util.downloadDriverParameters(device);
            util.downloadEnd(device);
        } catch (Exception e) {
            stderr.println("Exception while downloading driver parameters: " + e);
        } finally {
            if (null != session) {
                session.close();
            }
        }
    }

    private void doCMnetEnumDead() {

        List<String>list = getProcessor().enumDeadList();
        for (String item:list) {
            stdout.println(item);
        }
    }

    /**
     * Reads the OSpace of the current address and prints it as a list of
     * floating point values.
     */
    private void doCMnetOSpace() {
        try {
            // Uses offset 0 and length 500 in the same argument positions that readfile uses for
            // offset and size.
            CMnetFileContainer container = new CMnetFileContainer(vars.site, vars.gateway, vars.module, vars.fb, 0, 500);
            // Sent as request type 121; the returned buffer is read sequentially until empty.
            Buffer buffer = requestCommand(121, container, "OSpace");
            stdout.println("OSpace for (" + vars.site + "," + vars.gateway + "," + vars.module + "," + vars.fb + ")");
            int i = 0;
            while (buffer.hasMore()) {
                i++;
                // Each value is four bytes in big-endian order; trailing bytes beyond a multiple
                // of four depend on how the Buffer handles a short read.
                long longValue = buffer.readUnsBytesIntoLong(4, Buffer.Endian.Big);
                // The cast to int keeps the low 32 bits, which are reinterpreted as an IEEE float,
                // e.g. bytes 3F 80 00 00 print as 1.0.
                float value = Float.intBitsToFloat((int)(longValue & 0xFFFFFFFF));
                stdout.println(" Value(" + i + ")=" + value);
            }
        } catch (CJException e) {
            stdout.println("Error: " + e);
        }
    }

    private void doCMnetDoYouHaveTrends() {
        // Gateway-level request; only site and gateway from the working address are used.
        CMnetTrendEventContainer cc = new CMnetTrendEventContainer(vars.site, vars.gateway);
        try {
            Buffer buffer = requestCommand(114, cc, "Do You Have Trends");
            stdout.println("DoYouHaveTrend Response for (" + vars.site + "," + vars.gateway + ",,)");
            // Prints the raw reply bytes converted to text by CJIO, between angle brackets.
            String vv = CJIO.byteArrayToString(buffer.getData());
            stdout.println(" <" + vv + "> ");
        } catch (Exception e) {
            stdout.println("Exception occurred while checking for trends: " + e);
        }

    }

    private void doCMnetQuery(boolean alarms) {
        try {
            // The boolean selects alarm or trend queries; 20 is passed as the container's last
            // constructor argument.
            CMnetQueryContainer qa = new CMnetQueryContainer(vars.site, vars.gateway, alarms, 20);
            Connection myConnection = vars.connectionSession.getConnection();
            CMnetBuffer buffer = qa.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
            // parse turns the reply into a list whose entries are printed one per line using their
            // toString.
            List gateways = qa.parse(buffer);

            for (int i = 0; i < gateways.size(); i++){
                stdout.println("Gateway " + gateways.get(i));
            }
            stdout.println("Done");
        } catch (CJException e) {
            stdout.println("Error: " + e);
        }

    }

    private void doCMnetPC() {
        // Matched on the first letter and case-sensitively, so "a" or "all" selects every
        // color/prime, "c" color and "p" prime; the default is "all".
        String choice = nextStringArg("all");
        CMnetColorPrimeContainer container = null;
        if (choice.startsWith("a")) {
            // The "all" form is addressed to site and gateway only; the other two also use module
            // and fb.
            container = new CMnetColorPrimeContainer(vars.site, vars.gateway);
        } else if (choice.startsWith("c")) {
            container = new CMnetColorPrimeContainer(vars.site, vars.gateway, vars.module, vars.fb, true);
        } else if (choice.startsWith("p")) {
            container = new CMnetColorPrimeContainer(vars.site, vars.gateway, vars.module, vars.fb, false);
        } else {
            stderr.println("Choice for this command is invalid. " + choice);
            return;
        }

        try {
            Connection myConnection = vars.connectionSession.getConnection();
            CMnetBuffer buffer = container.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
            // Each parsed entry is expected to be a ColorPrime; any other type fails the cast.
            List pcList = container.parse(buffer);
            Iterator iter = pcList.iterator();
            while(iter.hasNext()) {
                CMnetColorPrimeContainer.ColorPrime data = (CMnetColorPrimeContainer.ColorPrime)iter.next();
                stdout.println(data.toString());
            }
        } catch (CommException ex) {
            stderr.println("Can't get color/prime " + ex);
        }
    }

    private void doCMnetWRU() {
        CMnetWRUContainer container = new CMnetWRUContainer(vars.site, vars.gateway);
        try {
            Connection myConnection = vars.connectionSession.getConnection();
            // The reply is kept in the container, so it is parsed from container.getBuffer()
            // rather than from execute's return value.
            container.execute(myConnection.getClientService(), myConnection.getTuningParameter(TuningParameter.DOSYNC));
            container.parse((CMnetBuffer)container.getBuffer());
            stdout.println("WRU: " + container.toString());
        } catch (CommException e) {
            stderr.println("Error while trying to get WRU. " + e);
        }
    }
    private void doCMnetUndead()
    {
        // Clears the processor's dead list; "enumdead" shows its contents.
        getProcessor().clearDeadList();
    }

    /**
     * Resets the module at the current address, or at the current node's
     * address when no address has been set.
     */
    private void doCMnetZap() {
        try {
            CmnetAddressInfo addrInfo = new CmnetAddressInfo();
            CoreNode node = getCurrentNode();
            // Falls back to the current node's own address when any of site, gateway or module is
            // unset; fb is never used.
            if (vars.site == -1 || vars.gateway == -1 || vars.module == -1) {
                node.getSGMP(addrInfo);
            } else {
                // Narrowing to short keeps values in the short range unchanged, e.g. site 5 stays
                // 5.
                addrInfo.site = (short)vars.site;
                addrInfo.gateway = (short)vars.gateway;
                addrInfo.module = (short)vars.module;
            }
            Exec6DeviceUtilities util = new Exec6DeviceUtilities(vars.connectionSession.getConnection(), new NoOpProgressReporter());
            util.zapModule(addrInfo);

        } catch (Exception e) {
            stdout.println("Exception occured while reading schedules: " + e);
        }
    }

    private void doCMnetModStat() {
        // An explicit argument takes priority over the stored device id.
        String parameter = nextStringArg(null);
        // Only null counts as missing here; the initial empty device id is passed on as the
        // parameter.
        if (parameter == null && vars.deviceId == null) {
            stderr.println("Parameter or address is invalid.  Use cmnet here or use the parameters as specified in the help.");
            return;
        }
        if (parameter == null) {
            parameter = vars.deviceId;
        }
        try {
            String result = CommServiceUtility.getModuleStatus(vars.connectionSession.getConnection(), parameter);
            stdout.println(result);
        } catch (Exception e) {
            stderr.println("Module Status Exception: " + e);
        }
    }

    private void doCMnetDecodeSched() {
        String decode = nextStringArg("");

        try {
            // The argument text is converted to bytes by CJIO and decoded exactly as a schedule
            // upload reply would be.
            Buffer buffer = new CMnetBuffer(CJIO.stringToByteArray(decode));
            String text = CMnetSchedBlock.decodeSchedules(buffer);
            stdout.println("Legacy Schedules are: ");
            stdout.println(text);
        } catch (Exception e) {
            stdout.println("Exception occured while reading schedules: " + e);
        }

    }

    private void doCMnetReadSched() {
        // An optional argument starting with "d" also hex-dumps the raw reply before decoding.
        String dump = nextStringArg("");

        try {
            // Offset and size are both 0 here; the request type decides what comes back.
            CMnetFileContainer container = new CMnetFileContainer(vars.site, vars.gateway, vars.module, vars.fb, 0, 0);
            Buffer buffer = requestCommand(107, container, "Sched upload");
            if(dump.startsWith("d")) {
                hexDump(buffer.getData(), 0);
            }
            String text = CMnetSchedBlock.decodeSchedules(buffer);
            stdout.println("Legacy Schedules for (" + vars.site + "," + vars.gateway + "," + vars.module + "," + vars.fb + ") are: ");
            stdout.println(text);
        } catch (Exception e) {
            stdout.println("Exception occured while reading schedules: " + e);
        }
    }


    private void doCMnetReadFile() {
        // Any type not starting with "p", including a missing one, reads the status file.
        String type = nextStringArg("");
        boolean doParameter = false;
        if (type.startsWith("p")) {
            doParameter = true;
        }
        int offset = nextIntArg(0);
        // A missing size (-1) means "use the whole file as sized by the fb definition".
        int size = nextIntArg(-1);
        try {
            if (size < 0) {
                // Needs the fb's definition node to find the file size; without one the command
                // stops after printing the address it tried.
                CoreNode fb = CMnetBindingUtility.getFbDefinition(currentNode.getSession(), vars.site, vars.gateway, vars.module, vars.fb);
                if (fb == null) {
                    stdout.println("Could not locate fb for: (" + vars.site + "," + vars.gateway + "," + vars.module + "," + vars.fb + ")");
                    return;
                }
                // A missing size attribute yields 0.
                if (doParameter)
                    size = fb.getIntAttribute(CoreNodeConstants.PARFILESIZE, 0);
                else
                    size = fb.getIntAttribute(CoreNodeConstants.STATFILESIZE, 0);
            }

            Buffer buffer = null;
            // Parameter reads use request type 106 and status reads 101; both use the same
            // container layout.
            if (doParameter) {
                CMnetFileContainer container = new CMnetFileContainer(vars.site, vars.gateway, vars.module, vars.fb, offset, size);
                buffer = requestCommand(106, container, "upload pars"); 
            } else {
                CMnetFileContainer container = new CMnetFileContainer(vars.site, vars.gateway, vars.module, vars.fb, offset, size);
                buffer = requestCommand(101, container, "upload stat");
            }
            // The dump is labelled from the requested offset, so with offset 32 the first row is
            // labelled 32.
            hexDump(buffer.getData(), offset);
        } catch (Exception e) {
            stdout.println("Exception occured while reading file: " + e);
        }
    }

    private void doCMnetSetGCM() {
        // "XXX" marks the argument as absent; any other value switches to the explicit form.
        String system = nextStringArg("XXX");

        if (!system.equals("XXX")) {
            alternateDoCMnetSetGCM(system);
            return;
        }

        CoreNode device = currentNode;
        
        try {
            // Without arguments, GCM settings are derived from the current node by
            // CommServiceUtility and the result is printed.
            String result = CommServiceUtility.setGCM(device);
            stdout.println("Gateway " + device + " initialized with " +  result);
        } catch(CJException e) {
            stderr.println("Exception occured on SETGCM: " + e);
        }
    }

    private void alternateDoCMnetSetGCM(String system) {
        // Read in the order dead timeout then maxnet, each defaulting to 20, and passed to the
        // container as maxnet first, then dead timeout.
        int deadTimeout = nextIntArg(20);
        int maxnet = nextIntArg(20);
        try {
            CMnetGCMContainer container = new CMnetGCMContainer(vars.site, vars.gateway, maxnet, deadTimeout, system);
            requestCommand(122, container, "Set GCM"); 
         } catch (Exception e) {
            stdout.println("Exception occured while reading file: " + e);
        }
    }

    private void doCMnetReportStatus() {
        try {
            // Uses the full working address with both trailing values 0; the reply is dumped from
            // offset 0.
            CMnetContainer container = new CMnetContainer(vars.site, vars.gateway, vars.module, vars.fb, 0, 0);
            Buffer buffer = requestCommand(123, container, "Upload Report Status");
            hexDump(buffer.getData(), 0);
        } catch (Exception e) {
            stdout.println("Exception occured while reading file: " + e);
        }
    }

    private void doCMnetIOCodes()
    {
        try {
            // Walks the equipment containing the current node, not the node itself.
            CoreNode node = getCurrentNode().findMyEquipment();
            stdout.println("IO Code Report for " + node);
            // Execution order entries are references whose TARGET attribute names the declaration;
            // the equipment's child with that reference name is what gets displayed.
            List executionOrder = GcpWalker.getExecutionOrder(node);
            for (int i = 0; i < executionOrder.size(); i++) {
                CoreNode ref = (CoreNode) executionOrder.get(i);
                CoreNode cbDecl = ref.getCoreNodeAttribute(CoreNode.TARGET);
                String cbName = cbDecl.getReferenceName();
                displayNodeTypeAndOffset(node.getChild(cbName));
            }
        } catch (Exception ex) {
            stderr.println(ex.getMessage());
        }
    }
    /**
     * Prints type and offset for one child of the equipment.
     */
    private void displayNodeTypeAndOffset(final CoreNode node)
    {
        // Nodes without a ~parameters/chan entry are skipped silently.
        try {
            node.evalToNode("~parameters/chan");
        } catch(CoreExpressionException ex) {
            return;
        }
        final StringBuffer evalString = new StringBuffer();

        evalString.append("~status/val");

        // Analog is chosen when ~status/val exists; otherwise ~status/onof makes it digital and
        // its parent node supplies the access offset.
        String type;
        CoreNode myNode = null;
        try {
            myNode = node.evalToNode(evalString.toString());
            type = "analog";
        }
        catch(CoreExpressionException ex)
        {
            try {
               myNode=node.evalToNode("~status/onof");
               myNode = myNode.getParent();
               type = "digital";
            }
            catch(CoreExpressionException ex1)
            {
                stdout.println("Couldn't determine offset or type for this node: " + node);
                return;
            }
        }
        // The offset printed is whatever the chosen node's access specifier holds.
        AccessSpecifier access = myNode.getAccess();

        stdout.println("mbCode=" +node.getReferenceName() + " type=" + type + " offset=" + access.getOffset());

    }

    /**
     * Prints 16 bytes per row: a row address from offset plus row times 16, passed to toHex with
     * width 4, then the hex bytes, then their text. Example: 20 bytes at offset 0 give two rows,
     * labelled 0 and 16; the second has four bytes and twelve blank hex columns.
     */
    private void hexDump(byte[] data, int offset) {
        StringBuffer line = new StringBuffer(80);

        for (int row = 0; row * 16 < data.length; row++) {
            line.setLength(0);
            line.append(toHex(offset + row * 16, 4) + ": ");
            for (int i = 0; i < 16; i++) {
                // Missing bytes on the last row are padded with three spaces so the text column
                // starts at the same position.
                if (row * 16 + i < data.length)
                    line.append(toHex(data[row * 16 + i], 2) + " ");
                else
                    line.append("   ");
            }

            for (int i = 0; i < 16; i++) {
                if (row * 16 + i < data.length) {
                    byte b = data[row * 16 + i];
                    // Java bytes are signed, so bytes with value 128 or more are negative here and
                    // show as '.' along with control characters.
                    if (b >= 32 && b <= 126) {
                        line.append((char) b);
                    } else
                        line.append('.');
                }
            }
            stdout.println(line.toString());
        }
    }

    /**
     * Sends one synchronous request using the DOSYNC wait time and returns the reply buffer the
     * container holds. Returns null without sending when the connection has no client service. A
     * CJException from the service is logged when general tracing is on and rethrown as a
     * CMnetException (code 110) naming the request label, site and gateway.
     */
    private Buffer requestCommand(int type, CMnetContainer container, String msg) throws CommException {
        Service service = vars.connectionSession.getConnection().getClientService();
        final TuningParameter waitTime = vars.connectionSession.getConnection().getTuningParameter(TuningParameter.DOSYNC);
        if(service == null) {
            return null;
        }
        // The request carries the type, 20 as its second argument, and the container, which also
        // receives the reply.
        CMnetServiceRequest request = new CMnetServiceRequest(type, 20, container, null);
        try {
            service.doSyncRequest(request, waitTime);
        } catch (CJException e) {
            String msg1 = "Request for " + msg + " (" +container.getSite() + "," + container.getGateway() + ",) failed. ";
            if (trace.general) {
                trace.error(msg1, e);
            }
            throw new CMnetException(msg1 + e.getMessage(), (short) 110);
        }
        // The reply is read back from the request's args, which are expected to be the container
        // passed in.
        return ((CMnetContainer)request.getArgs()).getBuffer();
    }
}
