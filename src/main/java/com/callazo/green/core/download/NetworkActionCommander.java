package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.util.List;

/**
 *         This object is used to create and forward download requests to the
 *         ParDownloadService interface
 */

public class NetworkActionCommander {
    @SuppressWarnings({"UnusedDeclaration"})
    private final static CJTrace trace = new CJTrace(NetworkActionCommander.class);

    /**
     * @param id             The id of the download to unsuspend.
     * @param task           The task to request for the suspended download.
     * @param userSession    The user requesting the action.
     * @param waitForReturn  true to wait for the service to return final disposition of the download.
     * @param checkDevice    true to make sure that the database object for the <code>id</code> exists.
     * @throws IllegalNetworkTaskException thrown if there was a CJService error, or a problem with the network task request.
     */
    public static void requestSuspendedDownload(NetworkTaskId id, DownloadTaskMasker task, UserSession userSession, boolean waitForReturn, boolean checkDevice)
            throws IllegalNetworkTaskException {

        // todo handle the waitForReturn, and checkDevice functions.
        requestDownload(id, task, NetworkWaitState.suspended, userSession, null, true);
    }

    /**
     * @param id          The id of the download to unsuspend.
     * @param task        The task to request for the suspended download.
     * @throws IllegalNetworkTaskException thrown if there was a CJService error, or a problem with the network task request.
     */
    public static void requestSuspendedDownloadNoAudit(NetworkTaskId id, DownloadTaskMasker task, CoreDataSession externalCds)
            throws IllegalNetworkTaskException {

        // Uses the synthesized service session and skips the audit record.
        requestDownload(id, task, NetworkWaitState.suspended, synthesizedUserSession(), externalCds, false);
    }

    /**
     * @param id             The id of the download to request.
     * @param task           The task to request for the pending download.
     * @param waitForReturn  true to wait for the service to return final disposition of the download.
     * @param checkDevice    true to make sure that the database object for the <code>id</code> exists.
     * @throws IllegalNetworkTaskException thrown if there was a CJService error, or a problem with the network task request.
     */
    public static void requestPendingDownload(NetworkTaskId id, DownloadTaskMasker task, boolean waitForReturn, boolean checkDevice)
            throws IllegalNetworkTaskException {
        // todo handle the waitForReturn, and checkDevice functions.
        requestDownload(id, task, NetworkWaitState.pending, synthesizedUserSession(), null, true);
    }

    public static void requestPendingDownload(NetworkTaskId id, DownloadTaskMasker task, UserSession us, CoreDataSession session, boolean waitForReturn, boolean checkDevice)
            throws IllegalNetworkTaskException {
        // todo handle the waitForReturn, and checkDevice functions.
        requestDownload(id, task, NetworkWaitState.pending, us, session, true);
    }

    /**
     * The request is queued only when registration returned a task and the ParDownloadService is
     * registered. Otherwise it is dropped without error.
     */
    private static void requestDownload(NetworkTaskId id, DownloadTaskMasker requestedTask, NetworkWaitState waitState, UserSession userSession, CoreDataSession externalCds, boolean performAudit)
            throws IllegalNetworkTaskException {

        ServiceWorkerFutureTask<NetworkServiceRequest> requestTask = registerRequest(id, requestedTask, waitState, userSession, externalCds, performAudit);

        try {
            if (requestTask != null && ServiceManager.lookup("ParDownloadService") != null)
                ServiceManager.lookup("ParDownloadService").putAsyncRequest(requestTask);
        } catch (CJServiceException e) {
            throw new IllegalNetworkTaskException("CJService level system error.", e);
        }
    }

    public static ServiceWorkerFutureTask<NetworkServiceRequest> registerRequest(NetworkTaskId id, DownloadTaskMasker requestedTask, NetworkWaitState waitState, UserSession userSession)
            throws IllegalNetworkTaskException {
        return registerRequest(id, requestedTask, waitState, userSession, null, false);
    }

    /**
     * A null user session is replaced by the synthesized ParDownloadService session.
     */
    private static ServiceWorkerFutureTask<NetworkServiceRequest> registerRequest(NetworkTaskId id, DownloadTaskMasker requestedTask, NetworkWaitState waitState, UserSession userSession, CoreDataSession externalCds, boolean performAudit)
            throws IllegalNetworkTaskException {

        if (userSession == null)
            userSession = synthesizedUserSession();

        DownloadQueueManager dlQm;

        // If an external core session was passed in, then use it instead. Otherwise use the normal one
        if (externalCds == null)
            dlQm = DownloadQueueManager.getInstance();
        else
            dlQm = DownloadQueueManager.getInstance(externalCds);

        // The download path is resolved before the request is built, so the request carries the
        // canonical path rather than the raw id path.
        String canonicalPath = dlQm.findPathToDownload(id.getPath(), requestedTask);

        NetworkServiceRequest newRequest = new NetworkServiceRequest(id, new DownloadTaskContainer(id.getPath(), requestedTask, userSession), waitState, canonicalPath, dlQm.getDbidForId(id));
        DownloadServiceWorkerFutureTask newRequestTask = new DownloadServiceWorkerFutureTask(newRequest, "ParDownloadService");
        // The request and its task refer to each other. The link must exist before
        // registerDownloadTask sees the task.
        newRequest.setRequestTask(newRequestTask);
        // Returns false when no new request was created. No task is returned to the caller
        // in that case.
        boolean newRequestCreated = dlQm.registerDownloadTask(newRequestTask, true, userSession.getOperator(), waitState);

        if (newRequestCreated) {
            if (performAudit) {
                NetworkAuditor auditor = new NetworkAuditor(userSession.getOperator(), "Download Request", true);
                auditor.appendDetail(requestedTask, newRequestTask.getRequest().getPathToDownload(), waitState)
                        .close();
            }
        } else {
            // Only the synthesized session, which is recognised by its name, is closed when no
            // request was created. Sessions supplied by callers are left open.
            if (userSession.toString().equals("ParDownloadService")) {
                userSession.close();
            }
        }

        return newRequestCreated ? newRequestTask : null;
    }


    public static void requestDownloadCancelation(List<NetworkTaskId> taskIds) throws CJException {
        requestDownloadCancelation(taskIds, null);
    }

    public static void requestDownloadCancelation(List<NetworkTaskId> taskIds, CoreDataSession externalCds) throws CJException {
        DownloadQueueManager dlQm;

        // If an external core session was passed in, then use it instead. Otherwise use the normal one
        if (externalCds == null)
            dlQm = DownloadQueueManager.getInstance();
        else
            dlQm = DownloadQueueManager.getInstance(externalCds);

        dlQm.cancelTasks(taskIds);

    }

    public static void clearDownloadTasks() throws IllegalNetworkTaskException {
        try {
            DownloadQueueManager dlQm = DownloadQueueManager.getInstance();
            dlQm.clearAllTasksAndQueues();
        } catch (CoreDatabaseException e) {
            throw new IllegalNetworkTaskException("Failed to clear download list, could not access database", e);
        }
    }

    private static UserSession synthesizedUserSession() {

        // Each call creates a new session named ParDownloadService, which registerRequest later
        // uses to recognise it.
        return new ServiceUserSession("ParDownloadService");
    }
}
