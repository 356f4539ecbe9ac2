/*
 * Counts the progress operations for a CMnet memory download, which CMnetDownloadProcessor adds to
 * its progress total before starting. The total is one memory operation, one time-sync operation,
 * and a parameter count that depends on the node's category.
 */
package com.callazo.green.core.download;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

public class CMnetProgressOperationCollector
{
 CoreNode nodeBeingDownloaded;

    public CMnetProgressOperationCollector(CoreNode nodeBeingDownloaded)
    {
        this.nodeBeingDownloaded = nodeBeingDownloaded;
    }

    public int collectMemoryDownloadOperations()
    {
        return 1;
    }

    /**
     * A device counts 1 + its equipment + 1, so 4 equipment give 6. An equipment node or a node in
     * category 1048576 counts 2, and any other node counts 0.
     */
    public int collectParameterDownloadOperations()
    {
        int operations = 0;

        if(nodeBeingDownloaded.isInCategory(4096))
        {
            operations += 1;

	        // put count here to adjust progress bar to fit number of equipment
            operations += ((CoreHWDevice)nodeBeingDownloaded).getEquipment(false).size();

	        operations += 1;
        }
        else if(nodeBeingDownloaded.isInCategory(8192))
        {
            operations += 2;
        }
        else if(nodeBeingDownloaded.isInCategory(1048576))
        {
            operations += 2;
        }

        return operations;
    }

    public int collectTimeSyncOperations()
    {
        return 1;
    }

    public int collectTotalOperationCount()
    {
        return collectMemoryDownloadOperations() + collectParameterDownloadOperations() + collectTimeSyncOperations();
    }

}
