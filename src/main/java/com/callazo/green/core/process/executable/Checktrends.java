/*
 * Reconciles each trend's metadata record with its stored trend data, either for one numeric trend
 * ID or for every trend when the argument is "all". builtinMain refuses to run outside design
 * mode, reads the argument, fetches the metadata records through getMetaDataForTid on a
 * short-lived pooled connection, then for each record opens a writer connection for that trend's
 * source path and asks the integrity checker to sync it. IDs whose sync state is not in sync are
 * collected and reported as fixed; any exception ends the run with status 2 and is logged.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.integrity.TrendIntegrityChecker;
import com.callazo.green.trendframework.integrity.TrendIntegrityCheckerImpl;
import com.callazo.green.trendframework.integrity.TrendSyncState;

import java.util.ArrayList;
import java.util.List;

public class Checktrends extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_COMMON;
        info.userPriv = 4|8|16|32|64|128;
        info.description = "Synchronizes data in Metadata table with Trenddata table information." +
                            "If a trendID is specified, only the data for the given Trend ID is synchronized.If \"all\" is specified, data for all Trend IDs are synchronized";
        info.usage = "checktrends trendID | \"all\"";
    }

    public static CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * The connection is closed by try-with-resources once the records are fetched; a non-numeric
     * ID makes Integer.parseInt throw NumberFormatException, which builtinMain's handler reports
     * as a failure.
     */
    private List<MetaDataObjectBean> getMetaDataForTid(String tid, TrendDB trendDb) throws Exception
    {
        List<MetaDataObjectBean> metaDataList = new ArrayList<MetaDataObjectBean>();
        try(PooledConnection connector = new PooledConnectionAdapterImpl(Core.getSystemDirectory().getPath())) {
            connector.acquireConnection();
            // Compared without case, so "ALL" and "all" both select every record; builtinMain
            // repeats the same test for its message.
            if (tid.equalsIgnoreCase("all"))
            {
                metaDataList = trendDb.getDbActionFactory().createTrendDatasourcesRetriever(connector).findAllMetaData();
            }
            else
            {
				MetaDataObjectBean mdob = trendDb.getDbActionFactory().createTrendDatasourcesRetriever(connector).findMetaData(Integer.parseInt(tid));
                metaDataList.add(mdob);
            }
        }
        return metaDataList;
    }

    @Override
    public int builtinMain()
    {
        boolean isInDesignMode = CoreApp.isInDesignMode();
        if (!isInDesignMode)
        {
            stderr.println("This command can be run only in DESIGN mode.");
            return 2;
        }
        // Defaults to an empty string when no argument is given, which triggers the usage error
        // below.
        String tid = nextStringArg("");
        if (tid.length() == 0)
        {
            usageError(); //user didnt enter anything, so notify correctly
            return 2;
        }
        try
        {
            TrendDB trendDb = CoreDatabaseServer.getTrendDB();
            TrendIntegrityChecker impl = new TrendIntegrityCheckerImpl(trendDb);
            List<Integer> corruptTIDs = new ArrayList<Integer>();
            String systemName = Core.getSystemDirectory().getPath();
			List<MetaDataObjectBean> metaDataList = getMetaDataForTid(tid, trendDb);

			if (tid.equalsIgnoreCase("all"))
			{
                stdout.println("Sychronizing Metadata table with Trenddata table for all Trend IDs. This could take a while..");
            }
            
            int progressCount = 0;

			for (MetaDataObjectBean metaDataObject : metaDataList)
			{
                // Each record gets its own writer connection for its source path, closed at the
                // end of the iteration even if the sync throws.
                try (PooledConnection connector = trendDb.getPooledConnectionSemaphoreManager().createWriterConnection(metaDataObject.getTrendLogSourcePath(), systemName))
                {

                    DatabaseConnectionAdapter writeConnector = connector.acquireConnection();
                    TrendSyncState syncState = impl.syncDatasourcesDataseries(writeConnector, metaDataObject);
                    // A record whose state is not in sync was inconsistent before this call; its
                    // TID is kept for the final report.
                    if(!syncState.isSync())
                    {
                        corruptTIDs.add(metaDataObject.getTID());
                    }

                    // The counter is pre-incremented and compared with 25, so a dot appears on the
                    // 26th record and then every 26 records after the reset.
                    if(++progressCount > 25)
                    {
                        progressCount = 0;
                        stdout.print(".");
                    }
                }
			}

            // Ends the line of progress dots before the summary.
            stdout.println();

            if(!corruptTIDs.isEmpty())
            {
                // The list prints through List.toString, e.g. "[3, 17]".
                stdout.println("The Metadata and Trenddata for Trend IDs "+ corruptTIDs + " was found to be inconsistent and the problem has been fixed");
            }
            else
            {
                stdout.println("No problem was detected and no changes were made to the database");
            }
        }

        catch (Exception e)
        {
            // Status 2 is shared by design-mode refusal, a missing argument and any failure; 0
            // means the run finished.
            stderr.println("checktrends failed: " + e.getMessage());
            CJProduct.logFault(e.getMessage(), e);
            return 2;
        }

        return 0;
    }
}
