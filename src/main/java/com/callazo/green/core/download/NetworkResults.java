package com.callazo.green.core.download;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.api.NetworkTaskResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The per-node list is created lazily and stays null until the first node is added.
 */
public class NetworkResults implements NetworkTaskResults
{

    private List taskNodes;


    /*
     * This is an individual node result, add these nodes to the list
     */
    public static class NodeResults
    {
        private String nodePath;                // fullPath of node - this will uniquely specify the node.
        private String displayPath;             // displayPath of node - readable path of node
        private int taskRequestFlags;           // requested flags of this node
        DownloadTaskException resultFailure = null; // Resulting failure state of this download
        private String oldVersion = "";             // Old version of this processor
        private String newVersion = "";             // New version of this processor
        private boolean forceFirmware = false;      // Flag, means the user wanted the firmware forced.
        private Operator requestingOperator = null;  // The thing that asked for this download


        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Download ");
            if (resultFailure == null)
                sb.append("successful ");
            else
                sb.append("failed ");
            sb.append("for ");      // Message 1 : Download failed or successful

            DownloadTaskMasker downloadTaskMasker = new DownloadTaskMasker(taskRequestFlags); // Message 2 : List of actions for this node : Memory, Parameters, Schedule
            String downloadAction = NetworkAuditor.getUserAction(downloadTaskMasker);
            sb.append(downloadAction);

            sb.append(" to "); // Message 3 : Target device node
            sb.append("\"" + displayPath+"\"");
            sb.append(" ("+nodePath+").");

            if (resultFailure != null) // Optional Message 4 : Failure reason
            {
                sb.append("\n");
                sb.append("\tFailure reason: " + resultFailure.getMessage());
            }

            // An empty newVersion means no firmware step; the firmware section is printed only
            // after a new version has been set.
            if (!newVersion.equals("")) // Optional Message 5: Firmware displayed
            {

                sb.append("\n");        // Message : Display version of firmware.
                // A forced download is reported as replaced even when the old and new versions are
                // equal.
                if (!oldVersion.equals(newVersion) || forceFirmware == true) // if Firmware was replaced
                {
                    sb.append("\tFirmware was replaced. \n");
                    sb.append("\t\tOld version=" + oldVersion + "\n");
                    sb.append("\t\tNew version=" + newVersion + "\n");
                }
                else                            // If no firmware was replaced
                {
                    sb.append("\tFirmware was not replaced. Version=" + oldVersion + "\n");

                }

            }


            return sb.toString();
        }

        public void setNode(CoreNode node)
        {
            this.nodePath=node.getFullPath();
            this.displayPath=node.getDisplayPath();
        }

        public void setOldVersion(String version)
        {
            this.oldVersion=version;
        }

        public void setNewVersion(String version)
        {
            this.newVersion=version;
        }

        public void setForceFirmware(boolean force)
        {
            this.forceFirmware=force;
        }

        public String getOldVersion()
        {
            return oldVersion;
        }

        public String getNewVersion()
        {
            return newVersion;
        }

        public String getDisplayPath()
        {
            return displayPath;
        }

        public Operator getRequestingOperator()
        {
            return requestingOperator;
        }


    }
    /*
     * Creates the results entry for a node with the requested flags and the requesting operator.
     */
    public static NodeResults createNodeResults(CoreNode node, int flags, Operator requestingOperator)
    {
        NodeResults nr = new NodeResults();
        nr.setNode(node);
        nr.taskRequestFlags = flags;
        nr.requestingOperator = requestingOperator;
        return nr;
    }

    /**
     * Counters start at zero; nothing shown here increments them, so they are updated by the
     * download code in this package.
     */
    int requestFlags = 0;           // Flags of this download request
    int numberOfTasksInList = 0;    // number of tasks in this list

    int numberOfMemoryAttempts = 0;        // number of memory download attempts
    int numberOfMemoryDownloads = 0;       // number of memory download sucessful
    int numberOfScheduleAttempts = 0;      // number of schedule download attempts
    int numberOfScheduleDownloads = 0;     // number of schedule download sucessful
    int numberOfParameterAttempts = 0;     // number of set parameter attempts
    int numberOfParameterDownloads = 0;    // number of set parameter sucessful
    int numberOfBBMDAttempts = 0;          // number of BBMD download attempts
    int numberOfBBMDDownloads = 0;         // number of BBMD download sucessful
    Operator requestingOperator = null;     // Operator object representing user that requested this download.


    public NetworkResults(int requestFlags)
    {
        this.requestFlags = requestFlags;
    }

    // Gets the number of tasks in this class of Results
    public int getTasksOnList()
    {
        return numberOfTasksInList;
    }

    /**
     * Sums attempts only, without the completion counts, for example 2 memory + 1 schedule + 0 + 0
     * = 3.
     */
    public int getTotalAttempts()
    {
        // returns the sum of the attempts for memory, schedule, parameter and BBMD download
        return numberOfMemoryAttempts + numberOfScheduleAttempts + numberOfParameterAttempts + numberOfBBMDAttempts;
    }

    // This will add a node results object (node tasks) to the taskNodes list
    public void addTaskResultNode(NodeResults nr)
    {
        // Create the list if it doesn't exist yet
        if (taskNodes == null)
            taskNodes = new ArrayList();

        taskNodes.add(nr);
    }

    public NodeResults getLastTaskResultNode()
    {
        // Returns null both before any node is added and when the list is empty.
        if (taskNodes == null || taskNodes.isEmpty())
            return null;

        return (NodeResults) taskNodes.get(taskNodes.size() - 1);
    }

    public String displaySummaryResults()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\nDownloadRequest Summary NetworkResults: \n");      //local message

        sb.append("Requested tasks\t\t\t: " + new DownloadTaskMasker(requestFlags) + "\n");
        sb.append("Number of Tasks in list\t\t: " + numberOfTasksInList + "\n");
        sb.append("Number of Memory Downloads\t: attempted=" + numberOfMemoryAttempts + " completed=" + numberOfMemoryDownloads + "\n");
        sb.append("Number of Parameter Downloads\t: attempted=" + numberOfParameterAttempts + " completed=" + numberOfParameterDownloads + "\n");
        sb.append("Number of Schedule Downloads\t: attempted=" + numberOfScheduleAttempts + " completed=" + numberOfScheduleDownloads + "\n");
        sb.append("Number of BBMD Downloads\t: attempted=" + numberOfBBMDAttempts + " completed=" + numberOfBBMDDownloads + "\n");

        return sb.toString();
    }

    public String displayDetailResults()
    {
        int i;
        StringBuffer sb = new StringBuffer();
        sb.append("DownloadRequest Detail NetworkResults: \n");       //local message

        // With no nodes added, only the header line is returned.
        if (taskNodes != null)
        {
            i = 0;
            for (Iterator iter = taskNodes.iterator(); iter.hasNext();)
            {
                NodeResults nr = (NodeResults) iter.next();
                // Items are numbered from 0 in the order they were added.
                sb.append("item#" + i++ + "\n" + nr.toString() + "\n");
            }

        }

        return sb.toString();
    }

    public Operator getRequestingOperator(){
        return requestingOperator;
    }

    public void setRequestingOperator(Operator requestingOperator)
    {
        this.requestingOperator = requestingOperator;
    }

}
