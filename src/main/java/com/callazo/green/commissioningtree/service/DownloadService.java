/*
 * Queues downloads for network nodes and reports their progress as DomainResponse values. download
 * and status each resolve the network location inside connection.runReadAction. They act only when
 * the location is node-backed and of type Device, Equipment or Driver; other types and
 * unresolvable ids come back as invalid-location responses rather than exceptions. download turns
 * an optional task-set string into a TaskSet and hands the node to a short-lived Downloader. The
 * status calls and both task listings read from a new NetworkStatus and map each NetworkTask
 * through makeDownloadStatusRecord.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.commissioningtree.record.DownloadStatusRecord;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.directaccess.BaseRestService;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DownloadService extends BaseRestService
{

    /**
     * Returns an empty DomainResponse once the task has been added. The startTask flag only
     * chooses whether the task is added as pending or as suspended.
     */
    public DomainResponse<Void> download(@NotNull SystemConnection connection, @NotNull String networkLocation,
                                         @Nullable String taskSet, boolean startTask) throws SystemException, ActionExecutionException {

        return connection.runReadAction(systemAccess ->
        {
            try
            {
                Location loc = getNetLocation(networkLocation, systemAccess);
                LocationType type = loc.getType();
                // The instanceof check guards the cast below. A location of an accepted type that
                // is not node-backed falls to the else branch, as do other types.
                if ((loc instanceof CoreNodeLocationInternal) && ((type == LocationType.Device) ||
                        (type == LocationType.Equipment) || (type == LocationType.Driver)))
                {
                    CoreNode netNode = ((CoreNodeLocationInternal) loc).getNode();

                    // Runs only after the location check passes, so a bad location is reported
                    // before the task string is parsed.
                    TaskSet taskFromString = getTaskFromString(taskSet);

                    // IllegalNetworkTaskException from here is not caught in this lambda; only
                    // UnresolvableException is turned into a response.
                    handleDownloadNode(netNode, taskFromString, startTask);
                    return new DomainResponse<>();
                }
                else
                {
                    // The wrapped Exception carries the text built by makeInvalidTypeMsg, so the
                    // caller sees the rejected type as well as the id.
                    return returnInvalidLocIdResponse("networkLocation", networkLocation,
                            new Exception(makeInvalidTypeMsg(type, networkLocation)));
                }
            }
            catch (UnresolvableException ex)
            {
                return returnInvalidLocIdResponse("networkLocation", networkLocation, ex);
            }
        });
    }

    public DomainResponse<DownloadStatusRecord> status(@NotNull SystemConnection connection, @NotNull String networkLocation)
            throws SystemException, ActionExecutionException
    {

        return connection.runReadAction(systemAccess ->
        {
            try
            {
                Location loc = getNetLocation(networkLocation, systemAccess);
                LocationType type = loc.getType();
                // As in download, the cast below is guarded by an instanceof check, so a location
                // of an accepted type that is not node-backed gets the invalid-type response.
                if ((loc instanceof CoreNodeLocationInternal) && ((type == LocationType.Device) ||
                        (type == LocationType.Equipment) || (type == LocationType.Driver)))
                {
                    CoreNode netNode = ((CoreNodeLocationInternal) loc).getNode();

                    // Asks a fresh NetworkStatus for the tasks that belong to this node.
                    List<NetworkTask> idlist = new NetworkStatus().findMyRelativeTasks(netNode);

                    if (idlist.isEmpty())
                        return returnGenericError("No tasks", "No download tasks for " + networkLocation);

                    // Only the first task in the list is reported. When several tasks match, the
                    // rest are ignored.
                    NetworkTask networkTask = idlist.get(0);
                    return new DomainResponse<>(makeDownloadStatusRecord(networkTask));
                }
                else
                {
                    return returnInvalidLocIdResponse("networkLocation", networkLocation,
                            new Exception(makeInvalidTypeMsg(type, networkLocation)));
                }
            }
            catch (UnresolvableException ex)
            {
                return returnInvalidLocIdResponse("networkLocation", networkLocation, ex);
            }
        });
    }

    /**
     * Not wrapped in a read action and takes no connection. It reports every task NetworkStatus
     * knows of, and an empty task list gives a response holding an empty list.
     */
    public DomainResponse<List<DownloadStatusRecord>> getAllTasks()
    {
        List<NetworkTask> allTasks = new NetworkStatus().getAllTasks();

        List<DownloadStatusRecord> list = allTasks.stream().map(DownloadService::makeDownloadStatusRecord).collect(Collectors.toList());
        return new DomainResponse<>(list);
    }

    /**
     * Same mapping as getAllTasks, limited to the tasks NetworkStatus reports as active.
     */
    public DomainResponse<List<DownloadStatusRecord>> getActiveTasks()
    {
        List<NetworkTask> allTasks = new NetworkStatus().getActiveTasks();

        List<DownloadStatusRecord> list = allTasks.stream().map(DownloadService::makeDownloadStatusRecord).collect(Collectors.toList());
        return new DomainResponse<>(list);
    }

    /**
     * Copies one task into a flat record: the id's path, the task set and stage as text, details,
     * percent and failure info.
     */
    private static DownloadStatusRecord makeDownloadStatusRecord(NetworkTask networkTask)
    {
        DownloadStatusRecord rec = new DownloadStatusRecord();

        rec.location = networkTask.getId().getPath();
        rec.taskSet = networkTask.getTaskSet().toString();
        NetworkStage stage = networkTask.getStage();
        rec.stage = stage.name();
        // At EndDownload the percent from the task is replaced: the record always shows
        // 100 percent with the task's own stage details.
        if (stage == NetworkStage.EndDownload)
        {
            rec.stageDetails = networkTask.getStageDetails();
            rec.percent = 100;
        }
        else
        {
            rec.stageDetails = networkTask.getStageDetails();
            rec.percent = networkTask.getPercent();
        }
        // A null failure type becomes NetworkFailureType.None and a null failure detail becomes an
        // empty string, so the record never holds null in these two fields.
        rec.failureType = Objects.requireNonNullElse(networkTask.getFailureType(), NetworkFailureType.None);
        rec.failureDetails = Objects.requireNonNullElse(networkTask.getFailureDetails(), "");

        return rec;
    }

    @NotNull
    private String makeInvalidTypeMsg(LocationType type, @NotNull String locId)
    {
        // Plain concatenation, so a null type prints as 'null' inside the quotes.
        return "Invalid location type '" + type + "' for " + locId;
    }


    /**
     * A null or empty string selects TaskSet.MEMORY. Any other value is upper-cased first, so
     * "memory" and "MEMORY" reach DownloadTaskMasker as the same text.
     */
    private TaskSet getTaskFromString(String flags)
    {
        if (flags == null || flags.isEmpty())
            return TaskSet.MEMORY;

        return new DownloadTaskMasker(flags.toUpperCase()).toTaskSet();
    }

    private void handleDownloadNode(CoreNode node, TaskSet taskSet, boolean startTask) throws IllegalNetworkTaskException
    {
        // The Downloader is built from the node's user session and is created fresh for each call.
        Downloader downloader = new Downloader(node.getSession().getUserSession());
        try
        {
            // The task set is validated against this node before any action runs. An invalid pair
            // throws, with the task set and node in the message.
            if (!downloader.isValidTaskForNode(node, taskSet))
            {
                throw new IllegalNetworkTaskException(taskSet.toString() + " is not valid for " + node);
            }
            // true picks the add-pending action and false the add-suspended action, both for the
            // same task set.
            DownloadAction action = startTask ? downloader.getAddPendingAction(taskSet) : downloader.getAddSuspendedAction(taskSet);
            action.performAction(node);
        }
        finally
        {
            // The finally block closes the Downloader whether validation throws, the action fails
            // or the action succeeds.
            downloader.close();
        }

    }
}
