package com.callazo.green.ccn.tables.scan;

import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.comm.ccn.NackException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.Comparator;
import java.util.List;

/**
 * A utility class to manage the table scan process. It keeps track of where we are going
 * and handles all of the audit messages. Most of the important work is done in members
 * of the {@link com.callazo.green.ccn.tables.scan.TableScanManager.TableScanStep} hierarchy.
 *
 */
public class TableScanManager
{
    private final CoreDataSession session;
    private final CcnTableDiscoveryObserver observer;
    private final TableScanContext context;

    public TableScanManager(CoreDataSession session, AuditLog audit, CoreNode driver, CcnDiscoveryHelper helper, CcnTableDiscoveryObserver observer) throws CJException
    {
        this.session = session;
        this.observer = observer;
        this.context = new TableScanContext(driver, audit, helper, observer);
    }

    /**
     * Order matters: standard tables run first because extended tables look up the category nodes
     * they create, and menus run last because the standard step deletes every type 617 node.
     */
    public void discoverCcnTables(boolean findTables, boolean findExtra, boolean findMenus) throws CJException
    {
        long startTime = System.currentTimeMillis();
        observer.start();
        if (findTables)
        {
            TableScanStep tablesScanStep = new StandardTableScanStep(context);
            tablesScanStep.discover();
        }
        if (findExtra)
        {
            try
            {
                TableScanStep extTablesStep = new ExtendedTableScanStep(context);
                extTablesStep.discover();

                TableScanStep langTablesStep = new LanguageTableScanStep(context);
                langTablesStep.discover();
                
            }
            catch (NackException e)
            {
                context.traceError(" Failed to get table", e);
            }
        }
        if (findMenus)
        {
            TableScanStep menuTablesStep = new MenuTableScanStep(context);
            menuTablesStep.discover();
        }
        // Only commits and flushes the audit log when the scan was not cancelled; otherwise the
        // observer is told it was cancelled.
        if (!observer.hasCancelled())
        {
            long commitTime = System.currentTimeMillis();
            context.log("Discovering tables complete for " + context.getDriverDisplayPath());
            context.flushLog();
            session.commit();

            observer.complete();
            context.printOutTimestamp(commitTime, " to commit tables and flush audit log");
        }
        else
        {
            observer.operationHasBeenCanceled();
        }
        context.printOutTimestamp(startTime, " Total time to discover tables");
    }

    /**
     * A step in the discovery process.
     * Extend this class to create a specific type of table/menu. Try to keep such extending classes in the scan package.
     * It should contain an overriden version of 
     * {@link com.callazo.green.ccn.tables.scan.TableScanManager.TableScanStep#deleteExistingTables()} and
     * {@link com.callazo.green.ccn.tables.scan.TableScanManager.TableScanStep#createTables()} that
     * work specifically on the types of tables/menu that it is discovering.
     * At runtime {@link com.callazo.green.ccn.tables.scan.TableScanManager.TableScanStep#discover()} 
     * is called for the scan.
     *
     */

    public abstract static class TableScanStep
    {
        private String name;
        protected TableScanContext context;
        protected List tables;

        TableScanStep(String name, TableScanContext context)
        {
            this.name = name;
            this.context = context;
        }

        /**
         * Step 2:
         * Delete all of the tables under the driver that belong to this particular table type.
         * Obviously, each extending class will need to search for and delete its specific tables or menus.
         *
         * @throws com.callazo.green.core.data.CoreDatabaseException - when something goes wrong deleting
         */
        abstract void deleteExistingTables() throws CoreDatabaseException;

        /**
         * Step 3:
         * Write all of the discovered tables to the DB. Generally speaking, for each one, you iterate
         * across all of the ones you found and create a node, which needs certain information
         * from the CcnTable, like its number, its type, and its name.
         * 
         * @throws CJException - when trouble uploading a table or creating one under the driver node.
         */

        abstract void createTables() throws CJException;

        /**
         * Step 1:
         * Run TableScanContext.getTables, getMenuTables, etc. to get the list of tables.
         * This is where the communication to the device takes place.
         * @throws CJException - when trouble finding the device or communicating with it.
         */

        abstract void getTablesOutOfDevice() throws CJException;

        /**
         * Run the scan process: get the tables out of the device, delete the existing
         * ones, then create the newly found ones.
         */

        final void discover() throws CJException
        {
            getTablesOutOfDevice();
            deleteExistingTables();
            createTables();
        }

        protected CoreNode makeNode(CoreNode parent, String prototypePath, String referenceName,
                                  String displayName) throws CoreExpressionException, CJDataValueException
        {
            // The prototype path is evaluated relative to the parent and then cloned under it with
            // the given reference name; a null display name keeps the prototype's own.
            CoreNode prototype = parent.evalToNode(prototypePath);
            CoreNode child = prototype.clone(parent, referenceName);
            if (displayName != null)
                child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
            return child;
        }

        static class TableNameComparator implements Comparator
        {
            /**
             * Orders tables by category id first, then by name.
             */
            public int compare(Object o1, Object o2)
            {
                CcnTable table1 = (CcnTable)o1;
                CcnTable table2 = (CcnTable)o2;
                int catid1 = getTypeId(table1.getType());
                int catid2 = getTypeId(table2.getType());
                if (catid1 != catid2)
                    return (catid1 < catid2 ? -1 : 1);
                else
                    return table1.getName().compareTo(table2.getName());
            }
        }

        /**
         * Maps a table type to its category id from 1 to 8; any other type returns 0.
         */
        public static int getTypeId(int tableType)
        {
            switch (tableType)
            {
                case 0x11:
                    return 1;
                case 0x12:
                case 0x15:
                    return 2;
                case 0x10:
                case 0x14:
                    return 3;
                case 0x16:
                case 0x13:
                    return 4;
                case 0x17:
                case 0x18:
                    return 5;
                case 0x614:
                    return 6;
                case 0x43:
                    return 7;
                case 0x99:
                    return 8;
            }

            return 0;
        }
    }
}
