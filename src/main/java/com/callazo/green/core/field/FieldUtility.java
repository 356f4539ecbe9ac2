/*
 * Marks equipment for download tasks through a private CoreDataSession, or queues a suspended
 * parameter download through the Downloader. markForDownload opens its session lazily on first
 * use, resolves the node's equipment there, applies the mark and commits. close releases that
 * session, and markAndAddToDownload wraps one call in try-with-resources so each static call uses
 * a fresh instance. Database errors are traced or logged rather than thrown, while an unsupported
 * task set throws CJRuntimeException.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.List;

public class FieldUtility implements AutoCloseable
{
    private static final CJTrace trace = new CJTrace(FieldUtility.class);

    CoreDataSession mySession;
    /**
     * Dbids of equipment already given PARAM_DOWN by this instance; the list is created on the
     * first such mark.
     */
    List<Long> markedEquipList;

    public FieldUtility()
    {
    }


    void markForDownload(CoreNode node, TaskSet tasks, boolean markForAllPars)
    {
        try
        {
            // The session stays open across calls on this instance until close, so repeated marks
            // share it.
            if(mySession == null) mySession = CoreDataSession.open(5);
            //first thing is get the core data session version of this node
            CoreNode myNode = mySession.getCorrespondingCoreNode(node);
            //now get the related equipment
            CoreEquipmentNode equipment = (CoreEquipmentNode) myNode.findMyEquipment();
            // This flag is set before the task set is validated; if validation throws, the commit
            // below is never reached.
            if (markForAllPars)
            {
                equipment.setParNeedsWriting(true);
            }

            //only some download marks are supported... validate
            if(!(tasks.isMemory() || tasks.isParameterDown() || tasks.isSchedules() || tasks.isParameterUp() || tasks.isParameterMismatch()))
            {
                throw new CJRuntimeException("The requested download mark is not supported.");
            }

            //a parameter download mark is applied only once per equipment in this session
            if(tasks.equals(TaskSet.PARAM_DOWN))
            {
                if(markedEquipList == null) markedEquipList = new ArrayList<>();
                //the dbid is already on the list... dont do anything
                if(!markedEquipList.contains(equipment.getDbid()))
                {
                    equipment.markForDownloadInPrivateSession(tasks);
                    markedEquipList.add(equipment.getDbid());
                }
            }
            else
            {
                equipment.markForDownloadInPrivateSession(tasks);
            }

            // Commits only when the session reports a modified node.
            if(mySession.hasModifiedNode()) mySession.commit();

        }
        catch (CoreDatabaseException e)
        {
            final String msg = "Error in markAndAddToDownload(): ";

            if (trace.general)
                trace.error(msg, e);

            if (mySession != null)
                mySession.logError(1004, msg + e);

        }
    }

    public void close()
    {
        if (mySession != null) mySession.close();
        // Clearing the reference lets a later markForDownload open a new session.
        mySession = null;
    }

    public static void markAndAddToDownload(CoreEquipmentNode node, TaskSet tasks)
    {
        try(FieldUtility fieldUtility = new FieldUtility())
        {
            //if we're doing a param mark the flag should always be true
            boolean markAllPars = tasks == TaskSet.PARAM_DOWN;
            fieldUtility.markForDownload(node,tasks,markAllPars);
        }
    }

    /**
     *
     * @param node is a node that should have some downloadable component
     */
    public static void markForParamDownload(CoreNode node)
    {
        UserSession userSession = node.getSession().getUserSession();
        // Try-with-resources closes this session, and the node is re-resolved in it before the
        // code walks to the equipment and its device.
        try(CoreDataSession session = CoreDataSession.open(userSession))
        {
            CoreNode myNode = session.getCorrespondingCoreNode(node);
            CoreNode myEquipment = myNode.findMyEquipment();
            CoreHWDevice myDevice = (CoreHWDevice) myEquipment.findMyDevice();
            // Devices that do not support downloads are skipped, with no mark and no log entry.
            if (myDevice.supportsDownloads())
            {
                Downloader downloader = new Downloader(userSession);
                // The category test decides whether the suspended action targets drivers or
                // equipment.
                if (myEquipment.isInCategory(1048576))
                {
                    downloader.getAddSuspendedAction(TaskSet.PARAM_DOWN).performActionSingly(myEquipment, Downloader.DRIVERS);
                }
                else
                {
                    downloader.getAddSuspendedAction(TaskSet.PARAM_DOWN).performActionSingly(myEquipment, Downloader.EQUIPMENT);
                }
            }
        }
        catch (CoreNotFoundException e)
        {
            trace.error("Cannot get equipment", e);
        }
        catch (IllegalNetworkTaskException e)
        {
            trace.error("Failed to mark for download", e);
        }
        catch (CoreDatabaseException e)
        {
            trace.error("Failed to mark for parameter download", e);
        }
    }

}
