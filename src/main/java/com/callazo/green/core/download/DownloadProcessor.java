package com.callazo.green.core.download;

import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;

/**
 * Carries out the DOWNLOAD task for one item over an open connection, one implementation per
 * device kind.
 */
public interface DownloadProcessor
{
    /**
     * downloadItem processes the DOWNLOAD task for the itemNode, using the connection conn.
     * It is able to record Exceptions (errors) in the NetworkResults
     * @param conn connection to the this device, to use for communication
     * @param itemNode the item node to use for finding the parts to download.
     * @param networkResults What to use for recording results of the DOWNLOADing action
     * @param tasksToDo shows which tasks need doing (names of tasks)
     */
    public void downloadItem(Connection conn, CoreNode itemNode, NetworkResults networkResults, DownloadTaskMasker tasksToDo) throws IllegalNetworkTaskException, DownloadTaskException;
}
