/*
 * Runs device maintenance jobs and prints all progress through Apploader.outputText. It resolves
 * target devices from an optional device file or the whole database, confirms or assigns the
 * device number, then queues memory downloads and waits for them. It can also cold-format a
 * device, write and preserve parameter values, read status values and collect module status.
 * Shared state ties the calls together: device names read from a file are cached for later calls,
 * every failing step sets one sticky failure flag, and download failures are kept by device id so
 * a later modstat reports them instead of querying those devices.
 */
package com.callazo.green.apploader;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.BACnetIPServicePortConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskProgress;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.serviceframework.ServiceRequestCountMonitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DownloadHelper {
    /**
     * Only ever set to true, by any failing step in any method, so didDownloadSucceed reports
     * failure if anything failed since construction.
     */
    private boolean downloadFailed;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Names read from the device file on first use; null means no file has been read, so
     * getDeviceList falls back to every device in the database.
     */
    private java.util.List<String> deviceNameList;
    /**
     * Filled by downloadDevices and read by modstat, which skips querying a device found here and
     * prints its failure details.
     */
    private Map<String, NetworkTask> failedTasks = new HashMap<>();

    /**
     * A cancelled device-ID dialog returns without downloading and without marking failure; a
     * CJException marks failure and is rethrown after the session closes.
     */
    public void downloadAll(JFrame thisPanel, File deviceFile) throws CJException {
        try (
                CoreDataSession session = CoreDataSession.open(5)
        ) {
            // Reading the file first caches the names, so the null-file call inside setupDeviceIds
            // sees the same devices.
            List<CoreNode> deviceList = getDeviceList(session, deviceFile);

            if (setupDeviceIds(thisPanel, session)) {
                downloadDevices(session, deviceList);
            }
        } catch (CJException e) {
            downloadFailed = true;
            throw e;
        }
    }

    private void downloadDevices(CoreDataSession session, List<CoreNode> deviceList)
            throws IllegalNetworkTaskException, CJSyncTimeoutException {
        final PropertyResource resource = new PropertyResource(session.getOperator().getUserLocale(), "network-messages");

        // The BBMD variant of the memory task set is used unless the connection is Rnet.
        boolean doBbmd = !Apploader.isRnetConnection();

        TaskSet rule = doBbmd ? TaskSet.MEMORY_BBMD : TaskSet.MEMORY;

        // Prints a line only when the progress text changes, so repeated callbacks at the same
        // stage and percent stay silent.
        final NetworkTaskProgress updatedProgress = new NetworkTaskProgress() {
            String lastText = "";
            NetworkTaskId curDevice;

            public void updateTaskProgress(NetworkTask task, int percentComplete) {
                String progressText = getProgressText(task, resource);

                if (!lastText.equals(progressText)) {
                    // The id is compared by reference; a different id object prints a new Starting
                    // Device header before the progress line.
                    if (curDevice == null || curDevice != task.getId()) {
                        curDevice = task.getId();
                        try {
                            write("\nStarting Device: " + ((CoreHWDevice) session.getRoot().evalToNode(task.getId().getPath())).getDeviceNumber() + " (" + task.getId() + ")");
                        } catch (CoreExpressionException e) {
                            // A failed device lookup only prints a stack trace; progress output
                            // carries on.
                            e.printStackTrace();
                        }
                    }

                    write(progressText);
                    lastText = progressText;
                }
            }
        };

        Downloader downloader = new Downloader(updatedProgress, session.getUserSession());
        try {
			/* Add the actions to the downloader */
            downloader.getAddPendingAction(rule).performActionIteratively(deviceList, Downloader.DEVICES);

            /* Wait for actions to finish or timeout */
            int timeout = CJProduct.getIntProperty("download.timeout", 30);  // timeout in minutes
            // The property is in minutes, e.g. the default 30 gives 30 * 1000 * 60 = 1,800,000 ms.
            downloader.waitForComplete(timeout * 1000 * 60);

			/* Any failed downloads? */
            List<NetworkTask> failures = downloader.getMonitoredFailures();
            for (NetworkTask failure : failures) {
                String msg = "Download failed: - " + new NetworkStatus().getFailureMessage(failure, session.getOperator().getUserLocale());
                write(msg);
                // Keyed by device id so modstat can match failures against its own device list.
                failedTasks.put(((CoreHWDevice) session.getRoot().evalToNode(failure.getId().getPath())).getDeviceId(), failure);
            }
            if (!failures.isEmpty()) {
                downloadFailed = true;
            }
        } catch (CoreExpressionException e) {
            CJProduct.logFault(e.getMessage(), e);
            downloadFailed = true;
        } finally {
            // Closed in finally so the downloader is released even when a failed device lookup
            // ends the loop early.
            downloader.close();
        }
        // Reflects the shared flag, so an earlier unresolvable device name also yields Failed
        // here.
        write("**** Download " + (downloadFailed ? "Failed" : "Successful") + "****");
    }

    /**
     * Needs exactly one resolved device; the connection is closed in finally whether the cold
     * start succeeds or not.
     */
    public void formatDevice(File deviceFile) throws CJException {
        ConnectionSession connSession = null;
        Connection conn = null;
        try (CoreDataSession session = CoreDataSession.open(5)) {
            List<CoreNode> devices = getDeviceList(session, deviceFile);
            if (devices.size() != 1) {
                throw new CJException("Formatting only supported for a single device.");
            }
            CoreHWDevice device = (CoreHWDevice) devices.get(0);

            if (Apploader.isRnetConnection()) {
                doRnetHere(device);
            }

            try {
                write("Attempting to format device: " + device);
                connSession = ConnectionManager.connectTo(device);
                conn = connSession.getConnection();
                BACnetDeviceUtilities deviceUtilities = BACnetDeviceUtilities.createUtility(conn, device);

                // Non-BACnet devices are cold-started with an empty password.
                String password = "";
                if (device instanceof CoreBACnetHWDevice) {
                    password = ((CoreBACnetHWDevice) device).getColdStartPassword();
                }

                deviceUtilities.coldStartModule(device, password);

            } catch (MpxException e) {
                // MpxException is wrapped, while a CJException keeps its type and gets the device
                // added to its info.
                throw new CJException(" Failure doing cold format on device: " + device, e);
            } catch (CJException e) {
                e.addInfo(" Failure doing cold format on device: " + device);
                throw e;
            }
        } finally {
            close(connSession, conn);
        }

    }

    /**
     * With no cached names and no file, all devices are returned and nothing is cached, so a later
     * call with a file still reads it.
     */
    private List<CoreNode> getDeviceList(CoreDataSession session, File deviceFile) {
        if (deviceNameList == null) {
            if (deviceFile == null) {
                return CoreHWDevice.getAllDevices(session);
            }

            DeviceFileHelper deviceHelper = new DeviceFileHelper(deviceFile);
            deviceNameList = deviceHelper.readDeviceFile();
        }

        List<CoreNode> deviceList = new ArrayList<>();
        for (Iterator<String> it = deviceNameList.iterator(); it.hasNext(); ) {
            String deviceName = it.next();
            try {
                deviceList.add(CommServiceUtility.resolveDeviceIdToCoreNode(session, deviceName));
            } catch (CoreNotFoundException e) {
                downloadFailed = true;
                // Removing through the iterator drops the bad name from the cached list too, so
                // later calls neither retry it nor report it again.
                it.remove();
                write("Error parsing devices file: " + e.getMessage());
            }
        }
        return deviceList;
    }

    private String getProgressText(NetworkTask task, PropertyResource resource) {
        // A finished task shows 100% whatever percent it last reported; the stage label comes from
        // the resource key NetworkStage_ plus the stage enum name.
        int percent = task.getWaitState().isDone() ? 100 : task.getPercent();
        String stage = resource.lookup("NetworkStage_" + task.getStage().name());
        return "(" + task.getTaskSet() + ") " + stage + " - " + percent + "%";
    }

    /**
     * Returns false only when the user cancels a dialog. With several devices it only checks the
     * connection type; with one it reads the current number and auto-ID settings from the module,
     * picks a default, asks the user if a frame is given, updates the database and commits.
     */
    private boolean setupDeviceIds(JFrame thisPanel, CoreDataSession session) throws CJException {
        List<CoreNode> devices = getDeviceList(session, null);
        ConnectionSession connSession = null;
        Connection conn = null;
        try {
            // The first device is used for the connection even when several are listed; an empty
            // list makes get(0) throw IndexOutOfBoundsException.
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) devices.get(0);

            if (Apploader.isRnetConnection()) {
                doRnetHere(device);
            }

            connSession = ConnectionManager.connectTo(device);
            conn = connSession.getConnection();
            if (devices.size() > 1) {
                // Several devices over the service port are rejected before any device number is
                // touched.
                if (conn instanceof BACnetIPServicePortConnection) {
                    throw new CJException("Multiple device downloads over the service port are not supported");
                }
                return true;
            }

            String deviceId = device.getDeviceId();
            String currentDevId = readBacnetProperty(conn, deviceId, "8:-1", 75, -1);
            boolean autoDeviceIdInEffect = false;

            CoreNode schemeNode = null;
            CoreNode schemeBaseNode = null;
            String dbaseSchemeBaseStr = null;
            String moduleSchemeBaseStr = null;
            boolean showBothAutoOptions = false;
            // schemeNode is assigned before the first read, so if a read fails it stays non-null
            // and the dialog path below still runs, with the base strings possibly null.
            try {
                schemeNode = device.getAutoDeviceIdSchemeNode();
                String schemeStr = readBacnetProperty(conn, deviceId, "8:-1", 4149, -1);
                // The module's scheme is copied into the database node before it is parsed, so a
                // non-numeric value is still stored.
                schemeNode.setValueString(schemeStr);
                int scheme = Integer.parseInt(schemeStr);
                if (scheme > 0) {
                    autoDeviceIdInEffect = true;
                }

                schemeBaseNode = device.getAutoDeviceIdBaseNode();
                moduleSchemeBaseStr = readBacnetProperty(conn, deviceId, "8:-1", 4150, -1);
                dbaseSchemeBaseStr = schemeBaseNode.getValueString();
                schemeBaseNode.setValueString(moduleSchemeBaseStr);
                // True only when the module reports a base that differs from the database's, e.g.
                // module 1000 and database 2000; equal values give false.
                showBothAutoOptions = moduleSchemeBaseStr != null && !moduleSchemeBaseStr.equals(dbaseSchemeBaseStr);
            } catch (NumberFormatException ignored) {
                ignored.printStackTrace();
            } catch (CJException ignored) {
                // auto assign settings are left unread
            }

            // Remove "DEV:" prefix from both.
            deviceId = deviceId.replace("DEV:", "");
            // Both ids lose the prefix, e.g. DEV:123 becomes 123; text that is still not numeric
            // makes parseInt below throw.
            currentDevId = currentDevId.replace("DEV:", "");

            int currentDevIdVal = Integer.parseInt(currentDevId);

            if (schemeNode != null) {
                // Auto-assign is the default when the module scheme is above zero or the current
                // number is -1; e.g. scheme 0 and number 500 give USE_CURRENT.
                DeviceIDDialog.Choice choice = autoDeviceIdInEffect || currentDevIdVal == -1 ? DeviceIDDialog.Choice.FACTORY_AUTO_ASSIGN : DeviceIDDialog.Choice.USE_CURRENT;
                DeviceIDDialog.Choice newChoice = choice;
                int newDevId = 0;
                // With no frame the default choice is applied unchanged and newDevId stays 0,
                // which only USE_SPECIFIC would use.
                if (thisPanel != null) {
                    DeviceIDDialog dialog = new DeviceIDDialog(thisPanel);

                    if(!dialog.show(currentDevIdVal, choice, showBothAutoOptions, dbaseSchemeBaseStr, moduleSchemeBaseStr)) {  // cancelled
                        return false;
                    }

                    newChoice = dialog.getSelectedChoice();
                    newDevId = dialog.getDeviceID();
                }

                // Factory restores the database base overwritten above, while module auto-assign
                // keeps the module base copied there; both set scheme 1 and leave the device
                // number unchanged.
                if (newChoice == DeviceIDDialog.Choice.FACTORY_AUTO_ASSIGN) {  // use factory settings
                    if(schemeBaseNode != null) {
                        schemeBaseNode.setValueString(dbaseSchemeBaseStr);
                    }
                    updateDeviceInstance(device, null, schemeNode, "1");
                } else if (newChoice == DeviceIDDialog.Choice.MODULE_AUTO_ASSIGN) {  // use module settings
                    updateDeviceInstance(device, null, schemeNode, "1");
                } else if (newChoice == DeviceIDDialog.Choice.USE_CURRENT) { // use current device id
                    // Fixing a number turns the scheme off with 0.
                    updateDeviceInstance(device, currentDevId, schemeNode, "0");
                } else if (newChoice == DeviceIDDialog.Choice.USE_SPECIFIC) { // use specified device id
                    updateDeviceInstance(device, Integer.toString(newDevId), schemeNode, "0");
                }
            } else {
                // Without a scheme node a plain input box is used; updateDeviceInstance parses the
                // entry, so a non-numeric entry throws NumberFormatException.
                if (thisPanel != null) {
                    String input = JOptionPane.showInputDialog(thisPanel, "Device ID=" + currentDevId + ", Build Data ID=" + deviceId + "\r\nPlease enter device ID to use.", currentDevId);

                    if (input == null) {  // cancelled
                        // Returning here skips the commit, so values copied into nodes above stay
                        // uncommitted in this session.
                        return false;
                    }

                    updateDeviceInstance(device, input, null, null);
                }
            }

            StaticBindingUtility.addBindingIfNecessary(conn, device, true);

            // Commits the device number and scheme changes together with the static binding.
            session.commit();

            return true;
        } finally {
            close(connSession, conn);
        }
    }

    /**
     * A null id leaves the device number unchanged and a null scheme node skips the scheme value.
     */
    private void updateDeviceInstance(CoreBACnetHWDevice devNode, String devIdStr, CoreNode schemeNode, String schemeValue){
        if(devIdStr != null) {
            devNode.setDeviceNumber(Integer.parseInt(devIdStr));
        }

        if(schemeNode != null) {
            schemeNode.setValueString(schemeValue);
        }
    }

    private void doRnetHere(CoreNode device) throws CJException {
        try {
            RnetUtility.rnetHere(device, true);
        } catch (Exception e) {
            // Any exception from the Rnet call becomes a CJException carrying only its message,
            // without the cause.
            throw new CJException("Rnet connection not functioning: " + e.getMessage());
        }
    }

    /**
     * Row i of csvEditData pairs with values[i]: column 2 is the expression set under the
     * geographic tree and column 3 the label printed in verbose mode.
     */
    void writeParams(List<String[]> csvEditData, List<String> values, boolean verbose, boolean fieldDataSession) throws CJException {
        if (verbose) {
            write("\nWriting parameter values....");
        }
        try (CoreDataSession session = CoreDataSession.open(5)) {
            if(fieldDataSession) {
                session.useFieldDataSession();
            }

            CoreNode geo = session.getExpectedNode("/trees/geographic");
            for (int i = 0; i < csvEditData.size(); i++) {
                String[] parts = csvEditData.get(i);
                String fullExpr = parts[2];
                String value = values.get(i);

                geo.evalAndSet(fullExpr, value);
                if (verbose) {
                    write(parts[3] + " set to " + value);
                }
            }


            if(fieldDataSession) {
                // wait for field_data writes to finish
                commitAndWait(session);
            } else {
                session.commit();
            }

            if(verbose) {
                write("Writing complete.");
            }
        }
    }

    /**
     * The monitor is installed before commit so it counts the requests this commit issues; the
     * wait is 60000 ms, one minute, and expiry throws.
     */
    public static void commitAndWait(CoreDataSession session) throws CJException {
        ServiceRequestCountMonitor monitor = new ServiceRequestCountMonitor();
        session.getFieldDataSession().setRequestMonitor(monitor);
        session.commit();

        if (!monitor.waitForAllDone(60000)) {
            throw new CJException("writeParams timed out");
        }
    }

    /**
     * Each object's current device values are read into its database node and committed once at
     * the end. Unknown objects are reported and error 4003 is skipped, neither counted; any other
     * error stops the loop and leaves the session uncommitted.
     */
    void preserveParameters(List<String> objectIds, File deviceFile) throws CJException {
        write("Preserving existing parameters...");

        int numFound = 0;
        ConnectionSession connSession = null;
        Connection conn = null;

        try (CoreDataSession session = CoreDataSession.open(13)) {
            List<CoreNode> devices = getDeviceList(session, deviceFile);
            if (devices.size() != 1) {
                throw new CJException("Can only preserve parameters for one device - found + " + devices.size());
            }

            CoreHWDevice device = (CoreHWDevice) devices.get(0);

            if(objectIds.isEmpty()) {
                // An empty list means every parameter object on the device; the caller's list is
                // not modified.
                objectIds = getAllObjectIds(device);
            }

            connSession = ConnectionManager.connectTo(device);
            conn = connSession.getConnection();
            // The binding is added before the loop so every property read can reach the device.
            StaticBindingUtility.addBindingIfNecessary(conn, device, true);

            for (String objId : objectIds) {
                try {
                    preserveParameter(session, conn, device, objId);
                    numFound++;
                } catch (CoreNotFoundException e) {
                    write("Cannot preserve value for unknown object: " + objId);
                } catch (CommException e) {
                    // error 4003 is skipped, all others are rethrown
                    if(e.getErrorNumber() != 4003) {
                        throw e;
                    }
                }
            }
            session.commit();
        } finally {
            close(connSession, conn);
        }
        write("Finished Preserving " + numFound + " parameter(s).");
    }

    /**
     * Collects ids of microblocks, including those in hidden equipment if the false argument means
     * that, that are BACnet points, parameters and network visible all at once.
     */
    private List<String> getAllObjectIds(CoreHWDevice device) {
        List<String> objectIds = new ArrayList<>();
        List<CoreEquipmentNode> equipment = device.getEquipment(false);

        for(CoreEquipmentNode eqNode: equipment) {
            List<MicroblockAdapter> mbs = eqNode.getAllMicroblocks();
            for(MicroblockAdapter mb: mbs) {
                if(mb.isBacnetPoint() && mb.isParameter() && mb.isNetworkVisible()) {
                    objectIds.add(mb.getObjectId());
                }
            }
        }
        return objectIds;
    }

    private void preserveParameter(CoreDataSession session, Connection conn, CoreHWDevice device, String objId) throws CJException {
        CoreNode objNode;
        String val;
        CoreNode geo = session.getExpectedNode("/trees/geographic");
        String devId = device.getDeviceId(false);

        // objId is first tried as a path expression; if that fails it is parsed as an object id
        // string and rewritten in its normalized form before the cache lookup.
        try {
            objNode = geo.evalToNode(objId);
            objId = ((CoreObjectNode)objNode).getObjectId();
        } catch (CoreExpressionException e) {
            int intId = BACnet.stringToInt(objId);
            objId = BACnet.intToString(intId);
            objNode = DeviceAndObjectCache.findObjectNode(session, devId, objId);
        }

        // The value of property 104 is stored in relinquish_default after validation.
        val = readBacnetProperty(conn, devId, objId, 104, -1);
        objNode.getChild("relinquish_default").setValueStringAfterValidation(val);

        // Element 16 of property 87 is stored in priority16 unless the device returns the text
        // null; the literal-first equalsIgnoreCase also tolerates a null string.
        val = readBacnetProperty(conn, devId, objId, 87, 16);
        if(!"null".equalsIgnoreCase(val)) {
            objNode.getChild("priority_array").getChild("priority16").setValueStringAfterValidation(val);
        }
    }

    /**
     * On a service-port connection the device id argument is ignored and a fixed target string is
     * used instead.
     */
    private String readBacnetProperty(Connection conn, String devId, String objId, int propId, int arrayIndex) throws CJException {
        if (conn instanceof BACnetIPServicePortConnection) {
            devId = "mac:0,bacnet/ip:169.254.1.1:47808";
        }

        return RPUtility.readPropertyAsString(conn, devId, objId, propId, arrayIndex);
    }

    public void status(List<String[]> csvStat) throws CJException {
        write("");
        write("Retrieving status values....");
        try (CoreDataSession session = CoreDataSession.open(8)) {
            // Access is deferred before statusHelper runs, and the deferred nodes are then fetched
            // at graphics priority.
            session.getFieldDataSession().deferAccess();
            Map<String, String> statMap = statusHelper(session, csvStat);
            session.getDeferredNodes(-1, false, true, FieldPriority.GRAPHICS);

            // The map comes from a HashMap, so lines print in no set order.
            for (Map.Entry<String, String> entry : statMap.entrySet()) {
                String display = entry.getValue();
                String value = entry.getKey();

                write(display + " : " + value);
            }
        }
    }

    /**
     * An expression with an attribute part is split at /., e.g. a/b/.x gives node path a/b and
     * attribute .x. The map key is the value read and the map value is column 1, so two rows
     * reading the same value leave one entry.
     */
    Map<String, String> statusHelper(CoreDataSession session, List<String[]> csvStat) {
        Map<String, String> statMap = new HashMap<>();
        CoreNode geo = session.getExpectedNode("/trees/geographic");

        for (String[] parts : csvStat) {
            String expr = parts[2];
            String attr = null;

            int attrIndex = expr.indexOf("/.");
            if (attrIndex != -1) {
                attr = expr.substring(attrIndex + 1);
                expr = expr.substring(0, attrIndex);
            }

            try {
                CoreNode node = geo.evalToNode(expr);
                node.makeFresh(0);
                String value = attr == null ? node.getValueString() : node.eval(attr);
                statMap.put(value, parts[1]);
            } catch (CJException e) {
                write(e.getMessage());
            }
        }
        return statMap;
    }


    /**
     * Output also goes to the modstat file when one is configured. Devices recorded as failed by
     * downloadDevices get their failure details; others are queried one by one, and a CJException
     * on one device marks failure and moves on.
     */
    public void modstat() throws CJException {
        String deviceSeparator = LINE_SEPARATOR + "================================================================================" + LINE_SEPARATOR;
        Writer writer = null;

        try{
            File modstatFile = Apploader.getModstatFile();
            if (modstatFile != null) {
                // The file is overwritten, not appended; if opening fails the writer stays null
                // and output goes only to the console.
                writer = new BufferedWriter(new FileWriter(modstatFile, false));
            }
        } catch (IOException ignored){}

        write("", writer);
        write("Retrieving module status" + LINE_SEPARATOR, writer);

        ConnectionSession connSession = null;
        Connection conn = null;

        try (CoreDataSession session = CoreDataSession.open(5)) {
            List<CoreNode> devices = getDeviceList(session, null);
            for (CoreNode device : devices) {
                String deviceId = ((CoreHWDevice) device).getDeviceId();
                if (failedTasks.containsKey(deviceId)) {
                    write(deviceSeparator + "Device " + deviceId + " failed - " + failedTasks.get(deviceId).getFailureDetails(), writer);
                    continue;
                }

                connSession = ConnectionManager.connectTo(device);
                conn = connSession.getConnection();

                ((BACnetClientRequestProcessor)conn.getClientService().getRequestProcessor()).clearAllDead();  // for not getting dead devices

                // Only devices in category 4352 not reached over the service port get a static
                // binding first.
                if (device.isInCategory(4352) && !(conn instanceof BACnetIPServicePortConnection)) {
                    StaticBindingUtility.bindDevice(device);
                }

                try {
                    if (Apploader.isRnetConnection()) {
                        doRnetHere(device);
                    }

                    String result = "";
                    if (conn instanceof BACnetIPServicePortConnection) {
                        result = deviceSeparator + CommServiceUtility.getModuleStatus(conn, "mac:0,bacnet/ip:169.254.1.1:47808");
                    } else {
                        result = deviceSeparator + CommServiceUtility.getModuleStatus(conn, device);
                    }
                    write(result, writer);

                } catch (CJException e) {
                    write("Cannot modstat " + device + " : " + e.getMessage(), writer);
                    downloadFailed = true;
                }
            }
        } finally {
            close(connSession, conn);
            CJFileUtils.closeQuiet(writer);
        }
    }

    /**
     * The message goes to the writer first and then the console; if the writer fails, only the
     * error line reaches the console and the message itself is not printed.
     */
    private void write(String message, Writer writer){
        try {
            if (writer != null) {
                writer.write(message);
            }
        } catch (IOException e) {
            write("Error writing message to writer: " + e.getMessage());
            return;
        }

        write(message);
    }

    private void write(String message) {
        Apploader.outputText(message);
    }

    public boolean didDownloadSucceed() {
        return !downloadFailed;
    }

    /**
     * The connection is disconnected before its session; either argument may be null.
     */
    private void close(ConnectionSession connSession, Connection conn) {
        if (conn != null) {
            conn.disconnectAll();
        }
        if (connSession != null) {
            connSession.disconnect();
        }
    }
}
