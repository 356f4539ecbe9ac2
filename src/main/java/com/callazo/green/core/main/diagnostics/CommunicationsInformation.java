/*
 * Writes plain-text diagnostic reports about communications to a PrintWriter supplied by the
 * caller: fixed-width tables of modems and connections, tuning timeouts, and binding dumps for
 * each protocol. appendStatus drives the full report by walking every connection, then the modems,
 * then the timeouts. For each connection that is not stopped, showDetailedConnectionsStatus picks
 * a BACnet, CMnet or CCN section by connection type and reuses the public append methods for that
 * protocol. All members are static and keep no state of their own, so every call reads the current
 * state of ConnectionManager, ModemManager and the request processors at the moment it runs.
 */
package com.callazo.green.core.main.diagnostics;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.IStatAccumulator;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.CMnetDeviceLookUp;
import com.callazo.green.core.comm.CMnetObjectLookUp;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.connection.Modem;
import com.callazo.green.core.comm.connection.ModemManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.serviceframework.Service;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides the summary of communication activity.
 * Modems, Connections
 * All of the methods have a PrintWriter parmeter
 * to indicate the destination of the individual lines 
 */
public class CommunicationsInformation
{
    /**
     * provide status on all communications activity
     * @param out - print destination
     */
    public static void appendStatusWithStatistics(PrintWriter out) {
        // Produces the same report as appendStatus, except that each connection that is not
        // stopped is followed by its statistics tables.
        appendStatus(out, true);
    }        

    public static void appendStatus(PrintWriter out) {
        appendStatus(out, false);
    }

    /**
     * The order of the report is fixed: detailed connection sections first, then the modem table,
     * then the timeout list. The flag only decides whether statistics are printed inside the
     * connection sections.
     */
    private static void appendStatus(PrintWriter out, boolean includeStatistics) {
        showDetailedConnectionsStatus(out, includeStatistics);
        appendModemStatus(out);
        appendCommTimeouts(out);
    }

    public static void appendModemStatus(PrintWriter out) {
        // The heading and column rules are printed only when at least one modem exists; with no
        // modems the method prints just the final blank line.
        Iterator it = ModemManager.getAllModems();

        if (it.hasNext()) {
            out.println("Status of all modems connected to "+CoreProduct.getDistProductNameWithVer() + " computer.");
            out.println("Modem           Port   Status         DialInOnly  Connection");
            out.println("==============  =====  =============  ==========  ============================");
        }

        while (it.hasNext()) {
            Modem aModem = (Modem) it.next();

            // The row cells use widths 14, 5, 13, 10 and 28, which match the lengths of the =====
            // rules under each heading, so rows stay aligned with the heading.
            out.print(CJIO.formatToLength(aModem.getDescription(), 14, true));
            out.print("  ");

            out.print(CJIO.formatToLength(aModem.getPortName(), 5, true));
            out.print("  ");

            out.print(CJIO.formatToLength(aModem.getState().toString(), 13, true));
            out.print("  ");

            out.print(CJIO.formatToLength(aModem.isDialInOnly() ? "true" : "false", 10, true));
            out.print("  ");

            // The Connection column is filled only for a modem in the CONNECTED state whose
            // connection is not null; otherwise the row ends after the DialInOnly cell.
            if (aModem.getState() == Modem.CONNECTED) {
                Connection conn = aModem.getConnection();
                if (conn != null) {
                    out.print(CJIO.formatToLength(conn.getName(), 28, true));
                }
            }
            // Two println calls end the row and then leave a blank line, so modems are listed
            // double-spaced.
            out.println();
            out.println();
        }
        out.println();
    }


    public static void appendCommTimeouts(PrintWriter out) {
        // Each entry from TuningProperty.showTimeouts is cast to String and printed on its own
        // line, followed by one blank line; an entry that is not a String would throw
        // ClassCastException.
        List myList = TuningProperty.showTimeouts();
        Iterator iter = myList.iterator();
        while (iter.hasNext()) {
            String item = (String) iter.next();
            out.println(item);
        }
        out.println();
    }

    /**
     * Prints one header block and then a one-line row per connection; unlike the verbose variant,
     * it adds no session tables.
     */
    public static void appendConnectionStatus(PrintWriter out) {
        showConnectionHeaders(out);

        Iterator it = ConnectionManager.getConnectionsIterator();
        while (it.hasNext()) {
            Connection conn = (Connection) it.next();
            showConnectionStatus(conn, out, false);
        }
    }

    /**
     * Works like appendConnectionStatus, except that a connected connection with sessions also
     * gets an indented table of user names and activity time.
     */
    public static void appendConnectionStatusVerbose(PrintWriter out) {
        showConnectionHeaders(out);

        Iterator it = ConnectionManager.getConnectionsIterator();
        while (it.hasNext()) {
            Connection conn = (Connection) it.next();
            showConnectionStatus(conn, out, true);
        }
    }


    public static void appendBACnetSettings(BACnetClientRequestProcessor processor, PrintWriter out, CoreDataSession cds) {
        out.println("client processor: " + processor.toString());
        // The event recipient is read from the configuration node
        // /trees/config/system/event_recipient_instance through the supplied data session. This
        // method neither opens nor closes that session, so the caller owns its lifetime.
        out.println("Event Recipient: " + cds.getExpectedNode("/trees/config/system/event_recipient_instance").getIntAttribute(CoreNode.VALUE, 0));
    }

    public static void appendBACnetBindShowDevices(BACnetClientRequestProcessor processor, PrintWriter out) { // Bind Show Devices
        appendBACnetBindShowDevices(processor, out, false);
    }

    public static void appendBACnetBindShowDevices(BACnetClientRequestProcessor processor, PrintWriter out, boolean details) { // Bind Show Devices

        List<BACnetAddressBinding> list = processor.queryAddressBindings();
        out.println("devices:");
        for (int i = 0; i < list.size(); i++) {
            BACnetAddressBinding binding = list.get(i);
            // Temporary bindings get a TEMP: prefix in front of the device instance number. For
            // example, a temporary binding for instance 1234 on network 5 prints as "device
            // TEMP:1234 is on network 5 mac" followed by the MAC string.
            String deviceIdentifier = (binding.isTemporaryBinding() ? "TEMP:" : "");
            deviceIdentifier += BACnet.getObjidInstance(binding.getDevid());
            // The short form prints only the network and MAC. The details form adds max APDU,
            // segmentation support, vendor id, max segments accepted and the data-valid value, all
            // on one line.
            if (!details) {
                out.println("device " + deviceIdentifier + " is on network " + binding.getAddress().getNetwork() + " mac " + CommUtility.createMacAddressString(binding.getAddress().getMacAddress()));
            } else {
                out.println(deviceIdentifier +
                        " net=" + binding.getAddress().getNetwork() +
                        " mac=" + CommUtility.createMacAddressString(binding.getAddress().getMacAddress()) +
                        " APDU=" + binding.getMaxApdu() +
                        " SEG=" + binding.getSegSupport() +
                        " Vendor=" + binding.getVendorId() +
                        " Segs=" + binding.getMaxSegsAccepted() +
                        " " + binding.getDataValid());

            }
        }
    }

    public static void appendBACnetBindShowNetworks(BACnetClientRequestProcessor processor, PrintWriter out) { // Bind Show Networks

        // Routers from queryNetworkBindings and from the address binding table are combined into
        // one list with no de-duplication, so a router known to both sources is printed twice.
        List<BACnetRouterAddress> list = processor.queryNetworkBindings();

        List<BACnetRouterAddress> bindings = processor.getAddressBindingTable().getNetworkBindings();
        // addAll adds to the list object that queryNetworkBindings returned, not to a new list.
        list.addAll(bindings);
        out.println("routers:");
        for (int i = 0; i < list.size(); i++) {
            BACnetRouterAddress binding = list.get(i);
            out.println("router to network " + binding.getNetwork() + " is at mac " + CommUtility.createMacAddressString(binding.getMacAddress()));
        }
    }

    public static void appendMaxConveyanceMap(BACnetClientRequestProcessor processor, PrintWriter out) {
        // The map is read from the binding table of the client helper's device, not from
        // processor.getAddressBindingTable(). Networks print in the map's own key iteration order,
        // and each value is looked up again by its key.
        Map<Integer, Integer> maxConveyanceMap = processor.getClientHelper().getDevice().getAddressBindingTable().getMaxConveyanceMapCopy();
        out.println("Max APDU Path Sizes:");
        for (int network : maxConveyanceMap.keySet())
            out.println("Net: " + network + " Max Path APDU: " + maxConveyanceMap.get(network));
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static void appendCMnetSettings(CMnetClientRequestProcessor processor, PrintWriter out) {
        out.println("client processor: " + processor.toString());
    }

    @SuppressWarnings({"UnusedDeclaration"})
        public static void appendCMnetBindShow(CMnetClientRequestProcessor client, PrintWriter out, String command) { // Bind Show Devices
        List<String> myList = null;
        // Only the commands book, device and object produce a list. Any other string prints
        // "What?" and nothing else, and a null command throws NullPointerException at equals.
        if (command.equals("book")) {
            // The book list comes from this client's device, while the device and object lists
            // come from static lookups that do not use the client passed in.
            myList = client.getDevice().enumAddressBook();
        } else if (command.equals("device")) {
            myList = CMnetDeviceLookUp.enumDeviceMap();
        } else if (command.equals("object")) {
            myList = CMnetObjectLookUp.enumObjectTable();
        } else {
            out.println("What?");
        }
        if (myList != null) {
            for (String item : myList) {
                out.println(item);
            }
        }
    }

    private static void showConnectionHeaders(PrintWriter out) {
        // The header block always starts with a blank line, so in the detailed report, which
        // prints its own blank line first, each connection is preceded by two blank lines.
        out.println();

        out.print(CJIO.formatToLength("Connection Type", 37, true));
        out.print("  ");

        out.print(CJIO.formatToLength("Status", 13, true));
        out.print("  ");

        out.print(CJIO.formatToLength("User Count", 10, true));
        out.print("  ");

        out.print(CJIO.formatToLength("Lock Cnt/Time", 13, true));
        out.println();

        out.print(CJIO.formatToLength("========================================", 37, true));
        out.print("  ");

        out.print(CJIO.formatToLength("=============", 13, true));
        out.print("  ");

        out.print(CJIO.formatToLength("==========", 10, true));
        out.print("  ");

        out.print(CJIO.formatToLength("=============", 13, true));
        out.println();
    }

    private static void showConnectionStatus(Connection conn, PrintWriter out, boolean verbose) {
        out.print(CJIO.formatToLength(conn.getName(), 37, true));
        out.print("  ");
        out.print(CJIO.formatToLength(conn.getState().toString(), 13, true));
        out.print("  ");
        out.print(CJIO.formatToLength(Integer.toString(conn.getUserCount()), 10, false));
        out.print("  ");
        // Under the Lock Cnt/Time heading, the lock count and the remaining lock time each get
        // their own fixed-width cell, joined by a slash.
        out.print(CJIO.formatToLength(Integer.toString(conn.getLockCount()), 5, false));
        out.print("/");
        out.print(CJIO.formatToLength(Integer.toString(conn.getLockTimeRemaining()), 6, false));
        out.println();

        if (verbose) {
            // Sessions are listed only in verbose mode and only for a CONNECTED connection with at
            // least one session, so a connection in any other state, or without sessions, never
            // prints an empty session table.
            if (conn.getState() == Connection.CONNECTED && !conn.getSessions().isEmpty()) {
                out.println();
                out.print("     ");
                out.print(CJIO.formatToLength("User Name", 54, true));
                out.print("  ");
                out.print(CJIO.formatToLength("Activity Time", 13, true));
                out.println();

                out.print("     ");
                out.print(CJIO.formatToLength("======================================================", 54, true));
                out.print("  ");
                out.print(CJIO.formatToLength("=============", 13, true));
                out.println();

                Iterator it2 = conn.getSessions().iterator();
                while (it2.hasNext()) {
                    ConnectionSession session = (ConnectionSession) it2.next();
                    out.print("     ");
                    // Each session row is indented five spaces to sit under the connection row. It
                    // shows the operator display name, reached through the session's user, and the
                    // session's remaining activity time.
                    out.print(CJIO.formatToLength(session.getUser().getOperator().getDisplayName(), 54, true));
                    out.print("  ");
                    out.print(CJIO.formatToLength(Integer.toString(session.getActivityTimeRemaining()), 13, false));
                    out.println();
                }
                out.println();
            }
        }
    }

    private static void showDetailedConnectionsStatus(PrintWriter out, boolean includeStatistics) {
        Iterator<Connection> it = ConnectionManager.getConnectionsIterator();
        while (it.hasNext()) {
            Connection conn = it.next();
            out.println();
            showConnectionHeaders(out);
            showConnectionStatus(conn, out, true);
            // A stopped connection ends after its status row: no protocol section and no
            // statistics are printed for it, even when includeStatistics is true.
            if (conn.getState() == Connection.STOPPED) {
                // Nothing to do.
            } else {
                out.println();
                // Exactly one protocol branch runs per connection, tested in the order BACnet,
                // CMnet, CCN; any other type gets a one-line notice.
                if (conn.getType().isBACnet()) {
                    out.println("***** BACnet Settings **************");
                    BACnetClientRequestProcessor processor = (BACnetClientRequestProcessor) conn.getClientService().getRequestProcessor();

                    CoreDataSession session = null;
                    try {
                        // A new data session is opened just to read the event recipient. If
                        // opening or reading throws CoreDatabaseException, the exception is
                        // swallowed, the settings lines may be partly or wholly missing, and the
                        // report continues with the rest of the BACnet section.
                        session = CoreDataSession.open();

                        appendBACnetSettings(processor, out, session);

                    } catch (CoreDatabaseException e) {
                        //ok
                    } finally {
                        // The session is closed only if the open call succeeded; this also covers
                        // the case where appendBACnetSettings threw after the session was opened.
                        if (session != null)
                            session.close();
                    }
                    // The connection's summary line is whatever its toString returns.
                    out.println(conn);
                    out.println();

                    out.println("***** BACnet Bind Show Device ******");
                    appendBACnetBindShowDevices(processor, out, false);
                    out.println();

                    out.println("***** BACnet Bind Show Network *****");
                    appendBACnetBindShowNetworks(processor, out);


                    out.println("***** BACnet Max Conveyance Map *****");
                    appendMaxConveyanceMap(processor, out);
                    out.println();
                    out.println();
                } else if (conn.getType().isCMnet()) {
                    CMnetClientRequestProcessor processor = (CMnetClientRequestProcessor) conn.getClientService().getRequestProcessor();
                    out.println("***** CMnet Settings *************");
                    appendCMnetSettings(processor, out);
                    out.println(conn);
                    out.println();

                    out.println("***** CMnet Bind Show Book *******");
                    // The three CMnet sections call appendCMnetBindShow with fixed command
                    // strings, so they never reach its "What?" branch.
                    appendCMnetBindShow(processor, out, "book");
                    out.println();

                    out.println("***** CMnet Bind Show Device *****");
                    appendCMnetBindShow(processor, out, "device");
                    out.println();

                    out.println("***** CMnet Bind Show Object *****");
                    appendCMnetBindShow(processor, out, "object");
                    out.println();
                    out.println();
                } else if (conn.getType().isCCN()) {
                    Service service = conn.getClientService();
                    CcnClientRequestProcessor processor = null;
                    // The CCN branch prints its bindings only when the connection has a client
                    // service and that service has a request processor; otherwise only the
                    // trailing blank line appears.
                    if (service != null) {
                        processor = (CcnClientRequestProcessor) service.getRequestProcessor();
                        if (processor != null) {
                            out.println("***** CCN Show Bindings *****");
                            List<CcnAddressBinding> bindings = processor.queryAddressBindings();
                            for (CcnAddressBinding binding : bindings) {
                                out.println(binding);
                            }
                            out.println();
                        }
                    }
                    out.println();
                } else {
                    out.println("No connection information for " + conn.getName());
                }
                // Statistics follow the protocol section and are reached only inside the branch
                // for connections that are not stopped.
                if (includeStatistics) {
                    printConnectionStatistics(conn, out);
                }
            }
        }
        out.println();
    }

    private static void printConnectionStatistics(Connection conn, PrintWriter writer) {
        // Each statistics group gets a heading, a fixed column rule and one row per accumulator
        // showing the hour, minute and raw values. A null value prints as "--", so a missing
        // reading still fills its column.
        List<IStatGroup> stats = conn.getStatistics();
        for (IStatGroup group : stats) {
            writer.print("   Stat group: ");
            writer.println(group.getName());
            writer.println("       |  Accumulator Name  |   Last Hour  |   Last Min   |   Totals     | ");
            writer.println("       | ================== | ============ | ============ | ============ | ");
            List<IStatAccumulator> accs = group.getAccumulators(true);
            for (IStatAccumulator acc : accs) {
                final Object hour = acc.getHourValue().getValue();
                final Object min = acc.getMinuteValue().getValue();
                final Object raw = acc.getRawValue().getValue();
                writer.print(CJIO.formatToLength(" ", 6, true));
                writer.print(" | ");
                writer.print(CJIO.formatToLength(acc.getLabel(), 18, false));
                writer.print(" | ");
                // Concatenating with the empty string turns the Object value, or the "--" marker,
                // into a String before it is formatted to width 12.
                writer.print(CJIO.formatToLength("" + (hour == null ? "--" : hour), 12, false));
                writer.print(" | ");
                writer.print(CJIO.formatToLength("" + (min == null ? "--" : min), 12, false));
                writer.print(" | ");
                writer.print(CJIO.formatToLength("" + (raw == null ? "--" : raw), 12, false));
                writer.print(" | ");
                writer.println();
            }
            writer.println();
        }
    }
}
