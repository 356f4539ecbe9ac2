/*
 * Implements a developer console command that takes a subcommand as its second argument and runs
 * one BACnet discovery or maintenance action over the currently connected connection. commandMain
 * first stores the connection and the local BACnet device in shared fields, which the router,
 * request and device helpers depend on, then dispatches on args[1]. The discovery subcommands get
 * a Discovery from DiscoveryFactory and register a ScanObserver or DeviceMismatchObserver to print
 * results. They then trigger a broadcast or scan and unregister the observer in a finally block.
 * The remaining subcommands read or delete database nodes through a CoreDataSession that is closed
 * in a finally block.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommRnetUnconfiguredException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.discovery.bacnet.DeviceAddress;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.DiscoveryException;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.discovery.bacnet.DiscoveryManager;
import com.callazo.green.discovery.bacnet.DiscoveryState;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.MismatchDetails;
import com.callazo.green.discovery.bacnet.progress.MismatchType;
import com.callazo.green.discovery.bacnet.progress.Phase;

import java.io.PrintWriter;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class Scan extends CoreCommandBase {

    /**
     * Both fields are filled at the start of commandMain before any subcommand runs, so the
     * private helpers assume commandMain has already set them and would dereference null
     * otherwise.
     */
    private Connection connection;
    private BACnetDevice device;

    /**
     * The framework reads this through getProcInfo; the usage text lists routers, devices, code,
     * delete, net and host, while commandMain also accepts request, deep, shallow, conflicts,
     * embed, myaddress and cleanup.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Scan for BACnet devices.";
        info.usage = "Available options:\r\n" +
                "scan routers .............scan for routers\r\n" +
                "scan devices  ............scan for all devices\r\n" +
                "scan code  ............scan devices using current discovery code\r\n" +
                "scan delete  ............deletes everything under top network\r\n" +
                "scan net  <#>............scan on specified network\r\n" +
                "scan host                id Rnet host and build it in database\r\n";
    }

    public static CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int commandMain()
    {
        // getDevice reads through the connection field, so the connection must be resolved first;
        // either failure ends the command with exit code 1 before the arguments are looked at.
        try {
            connection = DiscoveryUtility.findConnectedConnection();
            device = getDevice();
        } catch (CJException e) {
            stderr.println("BACnet IP or RNet Connection is not available. " + e.getMessage());
            return 1;
        }


        // args[1] holds the subcommand word, so at least two arguments are needed before
        // dispatching.
        if(args.length < 2)
            return usageError();

        // Matching is exact and case-sensitive; a word that matches no branch falls through every
        // test and the command still returns 0.
        if (args[1].equals("routers")) {
            findRouters();

        } else if (args[1].equals("devices")) {
            findDevices();
        } else if (args[1].equals("code")) {
            // The code and net subcommands run the same routine, which reads an optional network
            // number from the third argument.
            discoverAsClient();
        } else if (args[1].equals("delete")) {
            deleteTreeUnderTopNetwork();
        }  else if (args[1].equals("net")) {
            discoverAsClient();
        } else if (args[1].equals("host")) {
            buildRnetHost();
        } else if (args[1].equals("request")) {
            sendRequestRouterPortInfo();
        } else if (args[1].equals("deep")) {
            scanDeviceStructure();
        } else if (args[1].equals("shallow")) {
            scanShallow();
        } else if (args[1].equals("conflicts")) {
            // Only this branch turns a failure into a nonzero exit code, printing the exception
            // message and returning 2.
            try {
                detectNetworkConflicts();
            } catch (Exception e) {
                stderr.println(e.getMessage());
                return 2;
            }
        } else if (args[1].equals("embed")) {
            scanMSTPUnderEmbeddedRouter();
        } else if (args[1].equals("myaddress")) {
            showPhysicalAddress();
        } else if (args[1].equals("cleanup")) {
            // Asks the discovery manager to clear its map of active finders; nothing is printed.
            DiscoveryManager bacnetDiscovery = DiscoveryFactory.instance().getDiscoveryManager();
            bacnetDiscovery.cleanUpActiveFindersMap();
        }  

        return(0);
    }

    /**
     * Broadcasts for devices on the network from the third argument, or 16100 when it is absent or
     * blank. It builds the same MS_TP key shape as discoverAsClient and differs only in that
     * default. A non-numeric argument makes Integer.valueOf throw NumberFormatException, which is
     * not caught in this method.
     */
    private void scanMSTPUnderEmbeddedRouter()
    {
        int net =  16100 ;
        if (args.length == 3) {
            if (args[2].trim().length() != 0) {
                net = Integer.valueOf(args[2]);
            }
        }
        Discovery finder =null;
        // The label carries the network number, so each printed device line shows which scan found
        // it.
        DiscoveryObserver myObserver = new ScanObserver(" on net "+net, stdout);
        try {
            CoreDiscoveryKey discoveryKey = new CoreDiscoveryKey(net, MediaType.MS_TP, 0L, false);
            finder = DiscoveryFactory.instance().getDiscovery(discoveryKey);
            finder.registerObserver(myObserver);
            finder.sendBroadcast();
        }  catch (CJException e)
        {
            showException(e);
        } finally {
            // finder stays null if getDiscovery throws, hence the guard; otherwise the observer is
            // removed whether or not the broadcast succeeded.
            if(finder!=null)
                finder.unregisterObserver(myObserver);
        }
    }

    /**
     * Prints the name of each non-loopback interface and formats the hardware address of one named
     * eth0, compared without case. The 'Physical address is' line is printed once per interface,
     * so it reads NOT FOUND! until eth0 has been visited.
     */
    private void showPhysicalAddress()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            String myAddress = "NOT FOUND!";
            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();
                if (anInterface.isLoopback()) {
                } else {
                    String name = anInterface.getName();
                    stdout.println(name);
                    if (name.equalsIgnoreCase("eth0")) {
                        byte[] hwAddress = anInterface.getHardwareAddress();
                        myAddress = CJCommUtility.createEthernetAddressRawString(hwAddress);
                    }
                }
                stdout.println("Physical address is " + myAddress);
            }

        }  catch (Exception e) {
            stderr.println(e);
        }
    }

    /**
     * Uses the factory's global discovery instead of a keyed one, broadcasts, then waits 5000 ms
     * so replies can reach the observer before it is removed. The finally block also asks the
     * factory to drop the global discovery.
     */
    private void detectNetworkConflicts() throws DiscoveryException
    {
        Discovery finder = DiscoveryFactory.instance().getGlobalDiscovery();

        DiscoveryObserver myObserver = new ScanObserver(" on net -1", stdout);
        try {
            finder.registerObserver(myObserver);
            finder.sendBroadcast();
            pause(5000);
        }  finally {
            finder.unregisterObserver(myObserver);
            DiscoveryFactory.instance().removeGlobalDiscovery();
        }
    }


    /**
     * Acts only when the connection is an RNet connection; for any other connection it opens and
     * closes a session and prints nothing. The inner catch reports communication errors and the
     * outer one database errors, and either way the session is closed.
     */
    private void buildRnetHost() {
        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open();
            try {
                if (connection instanceof BACnetRnetConnection) {
                    RnetHost host = RnetUtility.rnetHost(connection);
                    // findDevice is given the open session to find or create the node for the
                    // host; a null result prints nothing.
                    CoreHWDevice device = DiscoveryUtility.findDevice(host, (BACnetRnetConnection) connection, cds);
                    if (device != null)
                        stdout.println("Found or created node " + device.getPath() + " for RNet host " + host.toString());
                }
            } catch (CJException e) {
                showException(e);
            }
        } catch (CoreDatabaseException e) {
            showException(e);
        } finally {
            if (cds != null)
                cds.close();
        }
    }
    /**
     * Broadcasts on an MS_TP discovery keyed by the network from the third argument, defaulting to
     * 52111, and prints each found device through ScanObserver.
     */
    private void discoverAsClient()
    {
        int net =  52111;
        if (args.length == 3) {
            if (args[2].trim().length() != 0) {
                net = Integer.valueOf(args[2]);
            }
        }
        Discovery finder =null;
        DiscoveryObserver myObserver = new ScanObserver(" on net "+net, stdout);
        try {
            CoreDiscoveryKey discoveryKey = new CoreDiscoveryKey(net, MediaType.MS_TP, 0L, false);
            finder = DiscoveryFactory.instance().getDiscovery(discoveryKey);
            finder.registerObserver(myObserver);
            finder.sendBroadcast();
        }  catch (CJException e)
        {
            showException(e);
        } finally {
            if(finder!=null)
                finder.unregisterObserver(myObserver);
        }
    }

    /**
     * Instead of broadcasting, runs deepScan over the fixed address list from
     * createAddressesForNet and reports through DeviceMismatchObserver. A network with no listed
     * addresses passes an empty list.
     */
    private void scanDeviceStructure()
    {
        int net =  52111;
        if (args.length == 3) {
            if (args[2].trim().length() != 0) {
                net = Integer.valueOf(args[2]);
            }
        }
        Discovery finder =null;
        DiscoveryObserver myObserver = new DeviceMismatchObserver();
        try {
            CoreDiscoveryKey discoveryKey = new CoreDiscoveryKey(net, MediaType.MS_TP, 0L, false);
            finder = DiscoveryFactory.instance().getDiscovery(discoveryKey);
            finder.registerObserver(myObserver);
            List addresses = createAddressesForNet(net);
            finder.deepScan(addresses);
        }  catch (CJException e)
        {
            showException(e);
        } finally {
            if(finder!=null)
                finder.unregisterObserver(myObserver);
        }
    }

    /**
     * Sends a broadcast first, then quick-scans each listed address one at a time with a null
     * second argument, reporting through DeviceMismatchObserver.
     */
    private void scanShallow()
    {
        int net =  52111;
        if (args.length == 3) {
            if (args[2].trim().length() != 0) {
                net = Integer.valueOf(args[2]);
            }
        }
        Discovery finder =null;
        DiscoveryObserver myObserver = new DeviceMismatchObserver();
        try {
            CoreDiscoveryKey discoveryKey = new CoreDiscoveryKey(net, MediaType.MS_TP, 0L, false);
            finder = DiscoveryFactory.instance().getDiscovery(discoveryKey);
            finder.registerObserver(myObserver);
            finder.sendBroadcast();
            List addresses = createAddressesForNet(net);
            Iterator it = addresses.iterator();
            while (it.hasNext()) {
                DeviceAddress addr = (DeviceAddress) it.next();
                finder.quickScan(addr, null);
            }
        }  catch (CJException e)
        {
            showException(e);
        } finally {
            if(finder!=null)
                finder.unregisterObserver(myObserver);
        }
    }

    /**
     * Prints each discovered device with its database path, and reports the end of each discovery
     * phase other than NORMAL, to the given writer or System.out.
     */
    public class ScanObserver implements DiscoveryObserver {
        private String userName = "";
        private PrintWriter out;

        public ScanObserver(String userName, PrintWriter out) {
            this.userName = userName;
            this.out = out;
        }

        /**
         * Looks up the node by the bean's dbid in a short-lived session. If the lookup throws,
         * devPath stays null and the line prints 'null', but the bean text is still printed after
         * it.
         */
        @Override
        public void changed(DeviceData bean) {
            CoreDataSession cds = null;
            String devPath = null;
            try {
                cds = CoreDataSession.open();
                CoreNode device = cds.getNode(bean.getDbid());
                devPath = device.getPath();
            } catch (CoreDatabaseException e) {
                showException(e);
            } finally {
                if(cds!=null)
                    cds.close();
            }
            printLine("User " + userName + " found device " + devPath + "\n");
            printLine(bean.toString());
        }

        /**
         * from is the phase just left; leaving NORMAL prints nothing, so only the completion of
         * the other phases is reported.
         */
        @Override
        public void phased(Phase from, Phase to, Discovery finder) {
            if (from != Phase.NORMAL) {
                printLine("Completed discovery phase " + from + " on network " + finder.getNet());
            }
        }

        private void printLine(String text) {
            if (out != null)
                out.println(text);
            else
                System.out.println(text);
        }
    }

    /**
     * Prints devices whose state is a mismatch other than MISMATCH_PARAMETERS, with their mismatch
     * details indented by type; any other device is printed as its plain text followed by a blank
     * line.
     */
    private class DeviceMismatchObserver implements DiscoveryObserver
    {
        private String Tab = "\t";
        /**
         * Tab2 is built from Tab when the observer is created, so changing Tab later would not
         * change Tab2. currentTab is rewritten before each detail is printed.
         */
        private String Tab2 = Tab+Tab;
        private String currentTab = Tab;

        public void changed(DeviceData bean)
        {
            DiscoveryState state = bean.getCoreState();
            if(state.isMismatch() && state!= DiscoveryState.MISMATCH_PARAMETERS){
                List<MismatchDetails> details = bean.getMismatchInfo();
                printOut("Device " + bean.getNet() +  ":" + bean.getDevInstance() + " is in "+state + " state.");
                printOut("Mismatch Details :");
                for (MismatchDetails myDetail : details) {
                    // Null entries in the mismatch list are skipped rather than passed to
                    // printDetail.
                    if(myDetail==null)
                        continue;
                    printDetail(myDetail);
                }
            }  else {
                printOut(bean.toString());
                printOut("\n");
            }
        }

        public void phased(Phase from, Phase to, Discovery finder)
        {
            if(from != Phase.NORMAL) {
                printOut("Phase "+from +" complete");
            }
        }

        private void printDetail(MismatchDetails detail){

            MismatchType type = detail.getType();
            // Must run before buildDetailInfo, which receives currentTab as the leading indent for
            // this detail.
            setCurrentTab(type);
            StringBuilder sb = detail.buildDetailInfo(currentTab, Tab, new StringBuilder());
            printOut(sb.toString());
        }

        /**
         * VIEW details get two tabs of leading indent; every other type gets one.
         */
        private void setCurrentTab(MismatchType type){
            if(type==MismatchType.VIEW) {
                currentTab = Tab2;
            }else {
                currentTab = Tab;
            }
        }
    }

    /**
     * Writes each line both to the command's output and to the process console.
     */
    private void printOut(String value) {
        stdout.println(value);
        System.out.println(value);

    }



    /**
     * Acts only when exactly one top-level network exists, and otherwise prints why it stopped.
     * With one, it deletes each child of category 4352 and commits after each deletion, so a
     * failure partway leaves the earlier deletions committed.
     */
    private void deleteTreeUnderTopNetwork() {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(5);
            List nets = CoreNetwork.findTopLevelNetworks(session);
            if(nets.isEmpty()) {
                stdout.println("There is no top level network");
            }
            else if(nets.size()>1){
                stdout.println("There is more than 1 top level networks. Can't delete.");

            } else {
                CoreNode tp = (CoreNode) nets.get(0);
                List children = tp.getChildrenByCategory(4352);
                for(int i=0;i<children.size();i++) {
                    CoreNode node = (CoreNode) children.get(i);
                    node.delete();
                    session.commit();
                }
                stdout.println("Deleted.");
            }
        } catch (CoreDatabaseException e) {
            System.out.println(e.getMessage());
            stderr.println("Exception executing scan delete command: " + e.getMessage());
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Reports only the RNet host the connection is attached to; any other connection prints
     * nothing. An unconfigured host is detected either by isUnconfigured or by
     * CommRnetUnconfiguredException, and in the first case the 'Found my local device' line still
     * follows the warning.
     */
    private void findDevices() {
        if (connection instanceof BACnetRnetConnection) {
            try {
                RnetHost myDevice = RnetUtility.rnetHost(connection);
                if(myDevice.isUnconfigured())
                {
                    stdout.println("The device you are connected to is Unconfigured.");
                    stdout.println("Take a hint - connect to another device");
                }
                stdout.println("Found my local device " + myDevice.toString());
            } catch (CommRnetUnconfiguredException ex) {
                stdout.println("The device you are connected to is Unconfigured.");
                stdout.println("Take a hint - connect to another device");
            } catch (CJException e) {
                showException(e);
            }
        }
    }

    /**
     * Sends a global Who-Is-Router (-1), waits 2000 ms, and prints the network bindings from the
     * device's address binding table, sorted by network number. A second pass sends Who-Is-Router
     * to each of those networks in turn and waits 2000 ms after each. After each wait it prints
     * that entry again.
     */
    private void findRouters()
    {
        stdout.println("Scan initiated with client "+device.getName()+" Instance "+device.getInstance());
        ((BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor()).getClientHelper().sendWhoIsRouter(-1);
        stdout.println("Searching...");
        pause(2000);
        List networkBindings = device.getAddressBindingTable().getNetworkBindings();
        // Collections.sort reorders the list returned by the binding table in place, using
        // ascending network number.
        Collections.sort(networkBindings,new NetworkBindingsComparator());
        Iterator it = networkBindings.iterator();
        BACnetAddress addr;
        while(it.hasNext()){
            addr = (BACnetAddress) it.next();
            stdout.println("Found network "+addr.getNetwork());
            stdout.println("Router to network "+addr.getNetwork()+" at address "+ CJIO.byteArrayToString(addr.getMacAddress()));
        }

        it = networkBindings.iterator();
        int target =-1;
        while(it.hasNext()){
            addr = (BACnetAddress) it.next();
            target = addr.getNetwork();
            ((BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getClientHelper().sendWhoIsRouter(target);
            pause(2000);

            stdout.println("Found network "+addr.getNetwork());
            stdout.println("Router to network "+addr.getNetwork()+" at address "+ CJIO.byteArrayToString(addr.getMacAddress()));
        }
    }

    /**
     * Sends REQUEST_ROUTER_PORT_INFO with -1, the same value findRouters uses for its global
     * Who-Is-Router.
     */
    private void sendRequestRouterPortInfo(){
        stdout.println("Sending global broadcast REQUEST_ROUTER_PORT_INFO");
        ((BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor()).getClientHelper().sendRequestRouterPortInfo(-1);
        stdout.println("Sent");
    }




    /**
     * Returns fixed net and instance pairs for a few networks. 52111 and 888 each get two entries
     * and 51361 gets one. -1 selects the 52111 and 888 entries together but not 51361, and any
     * other net gives an empty list, so the shallow loop then scans nothing.
     */
    private List createAddressesForNet(int net){

        List addresses = new ArrayList();
        if(net == 52111 || net == -1) {
            addresses.add(new DeviceAddress(52111, 521102));
            addresses.add(new DeviceAddress(52111, 521103));
        }
        if(net == 51361) {
            addresses.add(new DeviceAddress(51361, 513605));
        }
        if(net == 888 || net == -1) {
            addresses.add(new DeviceAddress(888, 521106));
            addresses.add(new DeviceAddress(888, 512821));
        }

        return addresses;
    }

    /**
     * Checks for abort first; up to 500 ms is one sleep, longer waits are ms/500 sleeps of 500 ms
     * each with an abort check before each, so pause(2000) is four steps and pause(5000) ten.
     * Interrupts are swallowed and the wait continues.
     */
    private void pause(int ms) {
        checkAbort();
        if (ms <= 500) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        } else {
            for (int i = 0; i < ms / 500; i++) {
                checkAbort();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Reads the local device through the client request processor of the connection field, so the
     * connection must be set first.
     */
    private BACnetDevice getDevice()
    {
        return ((BACnetClientRequestProcessor)connection.getClientService().getRequestProcessor()).getProtocol().getDevice();
    }

    /**
     * Orders bindings by ascending device id by subtracting the two ids.
     */
    public static class AddressBindingComparator implements Comparator {
        public int compare(Object a, Object b) {
            BACnetAddressBinding first = (BACnetAddressBinding) a;
            BACnetAddressBinding next = (BACnetAddressBinding) b;
            int instanceA =  first.getDevid();
            int instanceB =  next.getDevid();
            return instanceA - instanceB;
        }
    }

    /**
     * Orders router addresses by ascending network number by subtracting the two numbers;
     * findRouters sorts with it.
     */
    public static class NetworkBindingsComparator implements Comparator {
        public int compare(Object a, Object b) {
            BACnetRouterAddress first = (BACnetRouterAddress) a;
            BACnetRouterAddress next = (BACnetRouterAddress) b;
            int instanceA =  first.getNetwork();
            int instanceB =  next.getNetwork();
            return instanceA - instanceB;
        }
    }


}
