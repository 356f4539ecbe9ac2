/*
 * Developer command that scans CCN tables in one of two modes, chosen by the first argument. Both
 * modes first collect devices by walking the node tree down from the current node. The setpoints
 * mode prints the description and value of each row in every device's first tabletype_5 table. The
 * rangecheck mode reads every table of each device in sorted order, flags values outside their
 * limits, and prints the device's alarm table when any table fails. Failed CCN reads are retried
 * after a pause, and rangecheck totals these retries in an instance counter.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.ccn.tables.CcnTableContainer;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Ccnscan extends CoreBuiltinBase {

    /**
     * Every retry loop here makes at most this many attempts and pauses RETRY_SLEEP_TIME
     * milliseconds after each failed one, so a read that never succeeds waits 5 × 500 = 2500 ms
     * before giving up.
     */
    private static final int MAX_RETRIES = 5;
    private static final int RETRY_SLEEP_TIME = 500;    // 500 msec

    public static final CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Counts failed attempts in the retry helpers during a range check; doRangeCheck zeroes it and
     * prints the total at the end, and the setpoint check never adds to it.
     */
    private int totalRetries = 0;

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "CCN table scanning utility.  Either checks the values of the setpoint table " +
                "or checks that all values are inside their allowed range.  Note that this output is also written " +
                "to the log file.";
        info.usage = "ccnscan [setpoints | rangecheck]";
    }

    @Override
    public int builtinMain() {

        // Only the first argument is checked; any other argument, or none, runs neither mode and
        // returns 0 without output.
        if (nextStringArgIs("setpoints")) {
            return doCheckSetpoints();
        }
        if (nextStringArgIs("rangecheck")) {
            return doRangeCheck();
        }

        return 0;

    }

    private int doCheckSetpoints() {
        println("Beginning sepoint check at " + new Date().toString());
        CoreNode currNode = getCurrentNode();
        List<CoreNode> devices = findCarrierDevices(currNode);
        for (CoreNode device : devices) {
            int errorCount = 0;
            // The table is looked up again on each attempt: a missing driver or table skips the
            // device at once, a CcnException waits and retries, and a success leaves through the
            // break after the try.
            while (errorCount < MAX_RETRIES) {
                try {
                    printTable(getFirstCCNTable(device, "tabletype_5"), device.getDisplayName());
                } catch (CoreNotFoundException e) {
                    println("********************* Skipping " + device.getDisplayName() + " CoreNotFound error");
                    break;
                } catch (CcnException e) {
                    errorCount++;
                    try {
                        Thread.sleep(RETRY_SLEEP_TIME);
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                    continue;
                }
                break;
            }

            // errorCount reaches MAX_RETRIES only when every attempt failed, because a success
            // breaks out with a smaller count.
            if (errorCount >= MAX_RETRIES) {
                println("********************* " + MAX_RETRIES + " CCN comm errors reading " + device.getDisplayName() + " -- skipping");
            }
        }
        println("Ending sepoint check at " + new Date().toString());
        return 0;
    }

    private int doRangeCheck() {
        totalRetries = 0;
        CoreNode currNode = getCurrentNode();
        List<CoreNode> devices = findCarrierDevices(currNode);
        println("Beginning range check at " + new Date().toString());
        for (CoreNode device : devices) {
            boolean deviceIsOK = true;
            List<CoreNode> tables = findCCNTables(device);
            sortCCNTables(tables);
            println("Checking device:" + device.getDisplayName());
            for (CoreNode table : tables) {
                // The &= operator always evaluates the call, so every table is still checked and
                // printed after one has failed.
                deviceIsOK &= checkTableRanges(table);
            }
            // The alarm table is printed only for devices with at least one out-of-range or
            // strange-limit row.
            if (!deviceIsOK) printAlarmTable(device);
        }
        println("Total number of communications retries:" + totalRetries);
        println("Ending range check at " + new Date().toString());
        return 0;
    }

    /**
     * Returns the first child of the named table-type node under the device's driver; a
     * CoreNotFoundException from the lookup goes to the caller.
     */
    private CoreNode getFirstCCNTable(CoreNode crDevice, String tableTypeName) throws CoreNotFoundException {
        CoreNode driverNode = crDevice.findMyDriver();
        return driverNode.getChild(tableTypeName).getChildren().get(0);
    }

    /**
     * Orders table nodes by comparing their long path names with StringWithNumbersComparator in
     * the English locale; both arguments are cast to CoreNode.
     */
    @SuppressWarnings({"unchecked"})
    private static class tableNameComparator implements Comparator {

        private static StringWithNumbersComparator comparator = new StringWithNumbersComparator(Locale.ENGLISH);

        public int compare(Object o1, Object o2) {
            CoreNode node1 = (CoreNode) o1;
            CoreNode node2 = (CoreNode) o2;
            String string1 = getLongTableName(node1);
            String string2 = getLongTableName(node2);
            return comparator.compare(string1, string2);
        }
    }

    private void sortCCNTables(List<CoreNode> tableList) {
        Comparator comparator = new tableNameComparator();
        Collections.sort(tableList, comparator);
    }

    /**
     * Recursively gathers table nodes: a node of type 604 is itself a table, a node of type 602 is
     * replaced by its driver and searched from there, and any other node has its children searched
     * in order. A driver that cannot be found is reported and adds nothing.
     */
    private List<CoreNode> findCCNTables(CoreNode startNode) {
        ArrayList<CoreNode> result = new ArrayList<CoreNode>();

        if (startNode.getNodeType() == 602) {
            try {
                CoreNode driverNode = startNode.findMyDriver();
                result.addAll(findCCNTables(driverNode));
            } catch (CoreNotFoundException e) {
                println("Can't find driver for " + startNode.getDisplayPath());
            }
        }
        else if (startNode.getNodeType() == 604) {
            result.add(startNode);
        }
        else {
            List<CoreNode> children = startNode.getChildren();
            for (CoreNode child : children) {
                List<CoreNode> nextTable = findCCNTables(child);
                result.addAll(nextTable);
            }
        }

        return result;
    }

    /**
     * Recursively gathers device nodes: a type 207 node adds its control device only if that
     * device is of type 602, a node inside equipment adds its equipment and stops the descent, and
     * other nodes search their sorted children. Lookups that throw CoreNotFoundException add
     * nothing.
     */
    private List<CoreNode> findCarrierDevices(CoreNode startNode) {
        ArrayList<CoreNode> result = new ArrayList<CoreNode>();

        if (startNode.getNodeType() == 207) {
            try {
                CoreNode carrierDev = startNode.findMyControlDevice();
                if (carrierDev.getNodeType() == 602) {
                    result.add(carrierDev);
                }
            } catch (CoreNotFoundException ignore) {
            }
        }
        else if (startNode.isInEquipment()) {
            try {
                result.add(startNode.findMyEquipment());
            } catch (CoreNotFoundException ignore) {
            }
        }
        else {
            List<CoreNode> children = startNode.getSortedChildren();
            for (CoreNode child : children) {
                List<CoreNode> nextDevices = findCarrierDevices(child);
                result.addAll(nextDevices);
            }
        }
        return result;
    }

    private void printTable(CoreNode tableNode, String name) throws CcnException {
        CcnTableContainer table = CcnTableContainer.getTable(tableNode);
        // Alarm tables print nothing, not even the device name. A CcnException from reading the
        // table or a row value propagates so the caller can retry the whole table.
        if (!table.isAlarmTable()) {
            println(name);
            List<CcnRow> rows = table.getRows();
            for (CcnRow row : rows) {
                String description = row.get(CcnColumn.DESCRIPTION);
                String value = row.get(CcnColumn.VALUE);
                println("    " + description + " = " + value);
            }
        }
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignore) {
            // ignore
        }
    }

    /**
     * Returns the column value, or null when all MAX_RETRIES attempts throw CcnException; each
     * failure sleeps and adds one to totalRetries. The low- and high-limit helpers below follow
     * the same pattern.
     */
    private String getTableColumn(CcnRow row, CcnColumn column) {
        String result = null;
        int retries = MAX_RETRIES;
        while (retries-- > 0) {
            try {
                result = row.get(column);
            } catch (CcnException e) {
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }
        return result;
    }

    private String getLowLimit(CcnRow row) {
        String result = null;
        int retries = MAX_RETRIES;
        while (retries-- > 0) {
            try {
                result = row.getLowLimit();
            } catch (CcnException e) {
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }
        return result;
    }

    private String getHighLimit(CcnRow row) {
        String result = null;
        int retries = MAX_RETRIES;
        while (retries-- > 0) {
            try {
                result = row.getHighLimit();
            } catch (CcnException e) {
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }
        return result;
    }

    private void printAlarmTable(CoreNode deviceNode) {
        CoreNode tableNode = null;
        CcnTableContainer table = null;
        int retries = MAX_RETRIES;

        try {
            // If this lookup throws CoreNotFoundException, only "No alarm table found" is printed.
            tableNode = deviceNode.findMyDriver().getChild("tabletype_7").getChildren().get(0);
        } catch (CoreNotFoundException e) {
            println("No alarm table found");
            return;
        }

        println("Alarms:");

        while (retries-- > 0) {
            try {
                table = CcnTableContainer.getTable(tableNode);
            } catch (CcnException e) {
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }

        // table stays null when every read attempt failed, and then only the Alarms: header
        // appears.
        if (table != null) {
            List<CcnRow> rows = table.getRows();
            for (CcnRow row : rows) {
                println("    " + getConcatenatedColumns(row, CcnColumn.DEVICE_NAME, CcnColumn.BUS, CcnColumn.ELEMENT, CcnColumn.TYPE, CcnColumn.LEVEL, CcnColumn.TIME, CcnColumn.DATE, CcnColumn.CUSTOM_TEXT, CcnColumn.INDEXED_TEXT, CcnColumn.ALARM_VALUE, CcnColumn.ALARM_LIMIT, CcnColumn.ALARM_VARIABLE));
            }
        }

    }

    /**
     * Joins the trimmed values of the given columns, each followed by a space, and leaves out
     * columns that read as null after retries; for example, the values " A ", null and "B" give "A
     * B ".
     */
    private String getConcatenatedColumns(CcnRow row, CcnColumn... columns) {
        StringBuilder text = new StringBuilder();

        for (CcnColumn column : columns) {
            String result = getTableColumn(row, column);
            if (result != null) {
                text.append(result.trim()).append(" ");
            }
        }
        return text.toString();
    }

    /**
     * Builds a slash-separated path from the table up to, but not including, the first ancestor of
     * type 603; for example, table T under P under a type 603 node gives "P/T". The walk relies on
     * such an ancestor existing.
     */
    private static String getLongTableName(CoreNode tableNode) {
        StringBuilder text = new StringBuilder();
        CoreNode currentNode;

        text.append(tableNode.getDisplayName());

        currentNode = tableNode.getParent();

        while (currentNode.getNodeType() != 603) {
            text.insert(0, "/");
            text.insert(0, currentNode.getDisplayName());
            currentNode = currentNode.getParent();
        }

        return text.toString();
    }

    private boolean checkTableRanges(CoreNode tableNode) {
        String valueString;
        String highString, lowString;
        String reason = null;
        CcnTableContainer table = null;
        int retries = MAX_RETRIES;
        float value, high, low;
        boolean isOK = true;

        // Tables whose parent is named tabletype_1 are skipped and count as OK.
        if (tableNode.getParent().getReferenceName().equals("tabletype_1")) {
            println("Skipping status table - " + getLongTableName(tableNode));
            return true;
        }

        println(" --- " + getLongTableName(tableNode));

        // reason keeps the message of the latest failure so it can be shown if every attempt
        // fails.
        while ((table == null) && (retries-- > 0)) {
            try {
                table = CcnTableContainer.getTable(tableNode);
            } catch (CcnException e) {
                reason = e.getMessage();
                sleep(RETRY_SLEEP_TIME);
                totalRetries++;
                continue;
            }
            break;
        }

        if (table != null) {
            List<CcnRow> rows = table.getRows();

            for (CcnRow row : rows) {
                valueString = getTableColumn(row, CcnColumn.VALUE);

                if (valueString != null) {
                    lowString = getLowLimit(row);
                    highString = getHighLimit(row);

                    // Rows whose value or either limit cannot be read are passed over and do not
                    // affect the result.
                    if ((lowString != null) && (highString != null)) {
                        // A limit containing a lowercase e is not parsed; it is reported as a
                        // strange limit and marks the table as failed.
                        if ((highString.indexOf("e") < 0) && (lowString.indexOf("e") < 0)) {
                            try {
                                value = Float.parseFloat(valueString);
                                high = Float.parseFloat(highString);
                                low = Float.parseFloat(lowString);
                                // Both limits are inclusive: with low 50 and high 70, a value of
                                // 70 passes while 72.5 prints OUTSIDE LIMITS. Strings that fail to
                                // parse as floats leave the row unflagged.
                                if ((value > high) || (value < low)) {
                                    isOK = false;
                                    println("****** OUTSIDE LIMITS - " + getTableColumn(row, CcnColumn.DESCRIPTION) + " = " + valueString + " (" + lowString + " - " + highString + ")");
                                }
                            } catch (NumberFormatException ignore) {
                            }
                        } else {
                            isOK = false;
                            println("****** STRANGE LIMITS - " + getTableColumn(row, CcnColumn.DESCRIPTION) + " = " + valueString + " (" + lowString + " - " + highString + ")");
                        }
                    }
                }
            }
        } else {
            // An unreadable table is reported, but isOK stays true, so that table alone does not
            // make the device's alarm table print.
            println("CCN Comm error reading table structure (retried " + MAX_RETRIES + " times): " + reason);
        }

        return isOK;
    }

    /**
     * Writes each line both to the command's output stream and to the process's standard output.
     */
    private void println(String data) {
        stdout.println(data);
        System.out.println(data);
    }
}
