package com.callazo.green.core.process.util;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportRetrieverImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper to display buffered and legacy trend metadata to the process output.
 */
public class TrendMetaDataDisplayHelper {

    private final CoreProcess process;

    public TrendMetaDataDisplayHelper(CoreProcess process) {
        this.process = process;
    }

    /**
     * Displays all legacy MetaData objects at current location.
     *
     * @param showOnlyOrphans true if only orphan data must be returned.
     * @return 2 for errors, otherwise 0
     */
    public int doShowLegacyMetaData(boolean showOnlyOrphans) {
        // -1 means no tid filter.
        return doShowMetadata(false, showOnlyOrphans, -1);
    }

    /**
     * Displays MetaData objects from the buffer at current location with the given Tid.
     *
     * @param showOnlyOrphans If true will be list MetaData of orphan only otherwise will list MetaData objects
     *                        whose equipment exists.
     * @param tidArgValue     the numeric TID arg value for buffered metadata.
     * @return 1 if the tid is invalid, 2 on other errors, otherwise 0.
     */
    public int doShowBufferedMetaData(boolean showOnlyOrphans, String tidArgValue) {
        // -1 stands for all tids; an empty argument or "all" in any letter case keeps it.
        int tid = -1; // All.
        try {
            if (!"all".equalsIgnoreCase(tidArgValue) && !"".equals(tidArgValue)) {
                tid = Integer.parseInt(tidArgValue); // NumberFormatException is thrown if it isn't a number
            }
        } catch (NumberFormatException e) {
            process.stderr.println("Tid must be \"all\" or numeric.");
            // Returns 1 for a bad tid, which is distinct from the 2 returned for other errors.
            return 1;
        }
        return doShowMetadata(true, showOnlyOrphans, tid);
    }

    /**
     * If a given currentNode that is Equipment, then return Tids for that equipment
     * otherwise
     * if a given currentNode is above Equipment such as Location, then return Tids for that location.
     * Tids of orphaned metadata are included as well.
     *
     * @param location a Core Node of either Equipment or Location above equipment this command has access to it.
     * @return a list of Tids.
     */
    public List<String> getTidsForLocation(CoreNode location) {

        final List<String> tidList = new ArrayList<>();

        final short nodeType = location.getNodeType();
        // Only areas, roots and equipment or driver nodes are allowed; any other node gives an
        // empty list.
        final boolean isEquOrDriver = NodeType.isInCategory(nodeType, 2105344)
                || NodeType.isInCategory(nodeType, 3145728);
        if (!(location.isRootNode() || TreeType.isTreeRoot(location) || nodeType == 9 || isEquOrDriver)) {
            process.stdout.println("This command can be used only at an area or an equipment");
            return tidList;
        }

        final TrendDB trendDB = CoreDatabaseServer.getTrendDB();
        try {
            final List allMetadata;
            try (final PooledConnection connection = new PooledConnectionAdapterImpl(Core.getSystemDirectory().getPath())) {
                connection.acquireConnection();
                allMetadata = trendDB.getDbActionFactory().createTrendDatasourcesRetriever(connection).
                        findAllMetaData();
            }
            // The -1 passes all tids through; grouping is by equipment dbid.
            Map metadataGroups = groupMetadata(allMetadata, -1);
            for (Object o : metadataGroups.keySet()) {
                Long dbidObj = (Long) o;
                final List eqMetadata = (List) metadataGroups.get(dbidObj);
                // A new session is opened for each equipment group so that lookups see the current
                // tree.
                try (CoreDataSession tempSession = CoreDataSession.open(process.getUser())) {
                    CoreNode eqNode;
                    try {
                        eqNode = tempSession.getNode(dbidObj);
                    } catch (CoreNotFoundException e) {
                        // equipment node was deleted, this is orphaned metadata
                        eqNode = null;
                    }
                    // this is the current location of metadata.
                    final CoreNode tmpCurrNode = tempSession.getCorrespondingCoreNode(location);
                    // get buffered tids only for this LOCATION, plus orphans
                    if (eqNode == null || tmpCurrNode == eqNode || tmpCurrNode.isAncestorOf(eqNode)) {
                        for (final Object anEqMetadata : eqMetadata) {
                            final MetaDataObject mdo = (MetaDataObject) anEqMetadata;
                            tidList.add(String.valueOf(mdo.getTID()));
                        }
                    }
                } catch (CoreDatabaseException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            process.stderr.println(e.getMessage());
        }
        return tidList;
    }

    /**
     * this method will display all MetaData
     * objects (buffered or legacy) at current location, optionally filtered by tid. If showOnlyOrphans is true
     * only MetaData objects whose equipment no longer exists are displayed.
     *
     * @param showBuffered    flag to show if metadata is buffered otherwise legacy.
     * @param showOnlyOrphans flag set to true to show only metadata of deleted equipment
     * @param tid             a specific numeric Tid value or -1 for tid is equal to all
     * @return 0 if everything went OK, 2 on error
     */
    private int doShowMetadata(boolean showBuffered, boolean showOnlyOrphans, int tid) {

        final CoreNode currentNode = process.getCurrentNode();

        final short nodeType = currentNode.getNodeType();
        final boolean isEquOrDriver = NodeType.isInCategory(nodeType, 2105344)
                || NodeType.isInCategory(nodeType, 3145728);
        // Same location rule as getTidsForLocation; a wrong location prints a message but still
        // returns 0.
        if (!(currentNode.isRootNode() || TreeType.isTreeRoot(currentNode) || nodeType == 9 || isEquOrDriver)) {
            process.stdout.println("This command can be used only at an area or an equipment");
            return 0;
        }

        final TrendDB trendDB = CoreDatabaseServer.getTrendDB();
        final Locale locale = currentNode.getSession().getUserSession().getOperator().getUserLocale();
        // The date pattern is fixed and only the month and day names follow the operator's locale;
        // this format object is used by one thread only.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS", locale);

        try {
            final List metadata;
            if (showBuffered) {
                try (final PooledConnection connection = new PooledConnectionAdapterImpl(Core.getSystemDirectory().getPath())) {
                    connection.acquireConnection();
                    metadata = trendDB.getDbActionFactory().createTrendDatasourcesRetriever(connection).
                            findAllMetaData();
                }
            } else {
                metadata = new TrendLegacySupportRetrieverImpl(trendDB).getAllMetaData();
            }

            final Map metadataGroups = groupMetadata(metadata, tid);
            process.stdout.println(" ************** " + (showBuffered ? "Buffered" : "Legacy") + " ***************");
            process.stdout.println("[Tid/TblId]:Trend source    Num.Samples    Last SeqId    First sample date      Last sample date      BacSeq# Last BACNET Time      Path");
            process.stdout.println("========================    ===========    ==========    =====================  ===================== ======= ===================== =========================");
            for (final Object o : metadataGroups.keySet()) {
                Long dbidObj = (Long) o;
                final List eqMetadata = (List) metadataGroups.get(dbidObj);
                try (CoreDataSession tempSession = CoreDataSession.open(process.getUser())) {
                    CoreNode eqNode;
                    try {
                        eqNode = tempSession.getNode(dbidObj);
                    } catch (CoreNotFoundException e) {
                        // ignore this exception for when equipment node was deleted
                        // this is orphaned metadata entry
                        eqNode = null;
                    }

                    // this is the current location of metadata.
                    final CoreNode tmpCurrNode = tempSession.getCorrespondingCoreNode(currentNode);

                    if (eqNode == null || tmpCurrNode == eqNode || tmpCurrNode.isAncestorOf(eqNode)) {
                        if (eqNode == null) {
                            // At an equipment or driver node, orphans are hidden unless only
                            // orphans were asked for.
                            if (isEquOrDriver && !showOnlyOrphans) {
                                continue;
                            }
                            process.stdout.println("Equipment: Orphaned (Dbid=" + dbidObj + ")");
                        } else {
                            if (showOnlyOrphans) {
                                continue;
                            }
                            process.stdout.println("Equipment: " + eqNode.getDisplayPath() + " (" + eqNode.getPath() + ")");
                        }
                        for (final Object anEqMetadata : eqMetadata) {
                            final MetaDataObject mdo = (MetaDataObject) anEqMetadata;
                            CoreNode trendLog;
                            try {
                                trendLog = mdo.getTrendLogObject(tempSession);
                            } catch (CoreExpressionException e) {
                                trendLog = null;
                            }
                            String trendLogName;
                            if (trendLog == null) {
                                trendLogName = "orphaned";
                            } else if (trendLog.getReferenceName().equalsIgnoreCase("trend_log")) {
                                // source is a trendlog, use its parents displayName
                                trendLogName = trendLog.getParent().getDisplayName();
                            } else {
                                // source is something else
                                trendLogName = trendLog.getDisplayName();
                            }
                            // This name is taken from the parent or the node itself, so it is
                            // reached only when trendLog is non-null.
                            if (trendLogName == null) {
                                // if we don't have a name, use referenceName instead
                                trendLogName = trendLog.getReferenceName();
                            }

                            process.stdout.print(" "); //$NON-NLS-1$
                            // A null data series table is shown as "td"; the widths 31, 7, 10 and
                            // 21 keep the rows in line with the header columns.
                            process.stdout.print(CJIO.formatToLength("[" + mdo.getTID() + "/" + (mdo.getDataSeriesTable() == null ? "td" : mdo.getDataSeriesTable()) + "]:" + trendLogName, 31, true));
                            process.stdout.print(CJIO.formatToLength(String.valueOf(mdo.getRecordCount()), 7, false));
                            process.stdout.print("    ");//$NON-NLS-1$
                            process.stdout.print(CJIO.formatToLength(String.valueOf(mdo.getLastSequenceNumber()), 10, false));
                            process.stdout.print("    ");//$NON-NLS-1$
                            process.stdout.print(CJIO.formatToLength(sdf.format(mdo.getOldestSampleTime()), 21, false));
                            process.stdout.print("  ");//$NON-NLS-1$
                            process.stdout.print(CJIO.formatToLength(sdf.format(mdo.getNewestSampleTime()), 21, false));
                            process.stdout.print(" ");//$NON-NLS-1$
                            process.stdout.print(CJIO.formatToLength(String.valueOf(mdo.getLastControllerSequenceNumber()), 7, false));
                            process.stdout.print(" ");//$NON-NLS-1$
                            final Date lastControllerSampleTime = mdo.getLastControllerSampleTime();
                            // A missing controller sample time prints as blanks rather than
                            // failing.
                            process.stdout.print(CJIO.formatToLength(lastControllerSampleTime == null ? ""
                                    : sdf.format(lastControllerSampleTime), 21, false));//$NON-NLS-1$
                            process.stdout.print(" ");//$NON-NLS-1$
                            process.stdout.println(mdo.getRelativePath());
                        }
                        process.stdout.println(""); //$NON-NLS-1$
                    }
                } catch (CoreDatabaseException e) {
                    process.stderr.println(e.getMessage());
                }
            }
        } catch (Exception e) {
            process.stderr.println(e.getMessage());
            return 2;
        }
        return 0;
    }

    /**
     * Sorting first makes entries with the same equipment dbid adjacent, so one pass builds one
     * list for each dbid; LinkedHashMap keeps them in ascending dbid order.
     */
    Map groupMetadata(List allMetadata, int tid) {
        // first sort metadata
        sortMetadata(allMetadata);

        // and group together
        final Map metadataGroups = new LinkedHashMap();
        List eqMetadata = new ArrayList();
        long prevEqDbid = 0;
        final Iterator it = allMetadata.iterator();
        while (it.hasNext()) {
            final MetaDataObject metadata = (MetaDataObject) it.next();
            // With a tid given, only matching entries are grouped; an empty result gives an empty
            // map.
            if (tid != -1 && metadata.getTID() != tid) {
                continue;
            }
            // The full dbid is used, so each distinct equipment dbid forms its own group.
            final long currEqDbid = metadata.getEquipmentDbid();
            if (prevEqDbid != currEqDbid) {
                // A dbid of 0 marks "no group yet", so entries whose equipment dbid is 0 are never
                // put into the map.
                if (prevEqDbid != 0) {
                    // if previous equipment node found put it to metadataGroups
                    metadataGroups.put(prevEqDbid, eqMetadata);
                }
                eqMetadata = new ArrayList();
                prevEqDbid = currEqDbid;
            }
            eqMetadata.add(metadata);
        }
        if (prevEqDbid != 0) {
            // add last equipment node
            metadataGroups.put(prevEqDbid, eqMetadata);
        }
        return metadataGroups;
    }

    /**
     * Sorts the caller's list in place, ordered by equipment dbid; Collections.sort is
     * stable, so entries with equal dbids keep their order.
     */
    private List sortMetadata(List metadata) {
        final Comparator metadataCompartor = new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                final long equipmentDbid1 = ((MetaDataObject) object1).getEquipmentDbid();
                final long equipmentDbid2 = ((MetaDataObject) object2).getEquipmentDbid();
                if (equipmentDbid1 < equipmentDbid2) {
                    return -1;
                } else if (equipmentDbid1 > equipmentDbid2) {
                    return 1;
                }
                return 0;
            }
        };
        Collections.sort(metadata, metadataCompartor);
        return metadata;
    }
}
