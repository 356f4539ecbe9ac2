/*
 * Runs one queued download request from start to finish. It marks the request active, finds the
 * target node from the task node or the request ID, and checks the node type. Unless the node type
 * is 68, it also checks device service status and opens a connection. It then hands the work to a
 * processor from the context's factory. Whatever happens, the finally block records the outcome
 * with the auditor and reports it to the DownloadQueueManager, then runs any pending cleanup task
 * and closes the context. The fields taskNode, targetNode and dlContext are set during execute and
 * read by the helpers, so each worker is built for one request.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.field.ParameterUploadException;
import com.callazo.green.core.gcp.DownloadProgressReporter;

public class DownloadTaskServiceWorker {

    /**
     * The trace is used to print debug statements for this class.
     **/
    private static final CJTrace trace = new CJTrace(DownloadTaskServiceWorker.class);

    /**
     * Path returned when the request is made active; null means there is no task node, so the
     * request ID's path becomes the download target.
     */
    String taskNodeGqlPath;

    /**
     * Set only by assertResolvableDownloadTarget; if that step is not reached or fails, it is
     * still null when setError records the failure.
     */
    CoreNode targetNode;

    /**
     * Null when the target came from the request ID; execute only logs a bad reference node when
     * this is set.
     */
    CoreNode taskNode;

    /**
     * Created in execute after the wait-state change; if an earlier step throws it stays null,
     * which is why the finally block checks it before closing.
     */
    DownloadContext dlContext;

    ServiceUserSession serviceUserSession;

    NetworkServiceRequest downloadRequest;

    DownloadProgressReporter progress;

    /**
     * The progress reporter is taken from the request itself, so stage changes made here and by
     * the processor go to the same observer.
     */
    public DownloadTaskServiceWorker(ServiceUserSession serviceUserSession, NetworkServiceRequest request) {
        this.serviceUserSession = serviceUserSession;
        this.downloadRequest = request;
        this.progress = downloadRequest.progressObservable;
    }

    /**
     * A node qualifies if it is in category 4096, 8192 or 1048576, or has node type 68;
     * Gen5DownloadProcessor.downloadParameters branches on the same three categories.
     */
    private boolean isValidNodeType(CoreNode node) {

        return node.isInCategory(4096) || node.isInCategory(8192) || node.isInCategory(1048576)
                || node.getNodeType() == 68;
    }

    /**
     * Runs the requested download task against its target node and reports the outcome to the
     * download queue.
     */
    public void execute() {

        DownloadTaskMasker requestedTaskToDo = null;
        Connection conn = null;
        // Stays null only when the whole try block completes; the finally block uses it to choose
        // between success and failure reporting.
        DownloadTaskException taskException = null;

        // Set only when a ParameterUploadException supplies a cleanup task; it runs after the
        // failure has been reported.
        Runnable exceptionCleanupDownloadTask = null;

        // get the task parameters for the download.
        DownloadTaskContainer taskParameters = (DownloadTaskContainer) downloadRequest.getArgs();

        // Created outside the try so that the finally block can always close it with the last
        // result node and any exception.
        NetworkAuditor activeDownloadAuditor = new NetworkAuditor(taskParameters.getUserSession().getOperator(), "Download Devices");

        try {
            requestedTaskToDo = taskParameters.getRequestedTaskToDo();
            downloadRequest.networkResults = new NetworkResults(requestedTaskToDo.getTaskBitMask());
            downloadRequest.networkResults.setRequestingOperator(downloadRequest.getOperator());

            // Checked before the wait-state change, so if connections are not initialized the
            // request is never moved to active.
            assertConnectionManagerIsInitialized();

            taskNodeGqlPath = DownloadQueueManager.getInstance().transitionWaitState(downloadRequest, NetworkWaitState.active);

            progress.downloadStart(downloadRequest.getId().toString());

            progress.setStage(NetworkStage.InitializeDownload);
            // Must exist before target resolution, which reads dlContext.session to look up nodes.
            dlContext = new DownloadContext(serviceUserSession, downloadRequest);

            assertResolvableDownloadTarget(taskNodeGqlPath, downloadRequest.getId());
            assertValidNodeType(targetNode);

            // Nodes of type 68 skip the service check and connection, so the processor is called
            // with a null connection.
            if (targetNode.getNodeType() != 68)
            {
                progress.setStage(NetworkStage.VerifyDeviceServiceStatus);
                assertDeviceInService(targetNode);

                progress.setStage(NetworkStage.AcquireConnection);
                conn = assertNewConnection(targetNode);
            }

            DownloadProcessor processor = dlContext.downloadProcessorFactory.getDownloadProcessor(targetNode, progress);
            processor.downloadItem(conn, targetNode, downloadRequest.networkResults, requestedTaskToDo);

            if (trace.detail)
                trace.info("Finished download of " + targetNode);

        } catch (IllegalNetworkTaskException dioe) {
            // Target lookup and type errors become DatabaseCritical at the ValidateDownload stage.
            // When a task node was found, error 4914 is logged against it and a result entry is
            // added for it.
            taskException = new DownloadTaskException(NetworkFailureType.DatabaseCritical, NetworkStage.ValidateDownload, dioe);
            if (taskNode != null)
                logBadReferenceNode(4914, taskNode, requestedTaskToDo, downloadRequest.networkResults, taskException);
        } catch (DownloadTaskException downloadTaskEx) {
            taskException = downloadTaskEx;
            Throwable cause = taskException.getCause();
            // Only a ParameterUploadException cause provides a cleanup task; any other cause
            // leaves none.
            if (cause != null && cause instanceof ParameterUploadException) {
                exceptionCleanupDownloadTask = ((ParameterUploadException) cause).
                        getExceptionCleanupDownloadTask();
            }
        } catch (Exception error) {
            // Any other error is tagged with the stage in progress when it was thrown, so the
            // report shows how far the download got.
            taskException = new DownloadTaskException(progress.getStage(), NetworkFailureDetail.UnexpectedError, error);

        } finally {
            // networkResults is created before any check in the try can fail, so it is set here.
            activeDownloadAuditor.appendDetail(downloadRequest.networkResults.getLastTaskResultNode(), taskException).close();

            try {
                DownloadQueueManager dlQm = DownloadQueueManager.getInstance();
                // The stage is set to EndDownload before reporting, so an error raised while
                // reporting is tagged with that stage.
                progress.setStage(NetworkStage.EndDownload);
                if (taskException != null)
                    setError(requestedTaskToDo, targetNode, downloadRequest.networkResults, taskException);
                else
                    dlQm.downloadSuccess(downloadRequest, downloadRequest.networkResults);

                /**
                 * Only run the cleanup task after failure and reporting the error from the main download task
                 * exception.
                 */
                if (exceptionCleanupDownloadTask != null) {
                    exceptionCleanupDownloadTask.run();
                }
            } catch (CoreDatabaseException cde) {
                // The queue write itself failed, so there is no second report; the failure is only
                // logged with its full stack.
                trace.error("Catastrophic error handling a download completion cleanup:", cde);
                /** log the failure together with the complete stack. **/
                DownloadQueueManager.logFailureWithStack(downloadRequest, new DownloadTaskException(progress.getStage(), NetworkFailureDetail.UnexpectedError, cde));
            } catch (Exception cleanupError) {
                trace.error("Catastrophic error handling a download completion cleanup:", cleanupError);
                try {
                    // For other reporting errors, a Critical failure with null results is sent to
                    // the queue. If that write also fails, the error is logged with its stack.
                    DownloadQueueManager.getInstance().downloadFailure(
                            downloadRequest, null,
                            new DownloadTaskException(NetworkFailureType.Critical, NetworkStage.ValidateDownload, cleanupError));
                } catch (CoreDatabaseException cde) {
                    /** log the failure together with the complete stack. **/
                    DownloadQueueManager.logFailureWithStack(downloadRequest, new DownloadTaskException(progress.getStage(), NetworkFailureDetail.UnexpectedError, cde));
                }
            }

            // Only a user session whose toString is exactly "ParDownloadService" is closed here;
            // any other session is left open for its owner.
            if (taskParameters.getUserSession() != null &&
                    taskParameters.getUserSession().toString().equals("ParDownloadService"))
                taskParameters.getUserSession().close();

            if (dlContext != null)
                dlContext.close();
        }
    }

    /**
     * Finds the node's device and casts it to CoreHWDevice. An out-of-service device gives
     * OutOfService. When no device is found, the error is ControlProgramNotAttached and carries
     * the node's display path in the system locale. It returns true or throws.
     */
    private boolean assertDeviceInService(CoreNode node) throws DownloadTaskException {

        try {
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            if (device.isOutOfService())
                throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.OutOfService);
            return true;
        }
        catch (CoreNotFoundException e) {
            String displayPath = node.getDisplayPath(LanguageManager.getSystemLocale());

            throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ControlProgramNotAttached, displayPath, e);
        }
    }

    /**
     * Throws the checked task exception that execute maps to DatabaseCritical, not a
     * DownloadTaskException.
     */
    private boolean assertValidNodeType(CoreNode targetNode) throws IllegalNetworkTaskException {
        // Check to see if the node is a valid type
        if (!isValidNodeType(targetNode))
            throw new IllegalNetworkTaskException("Node is not correct type for download " + targetNode);
        return true;
    }

    /**
     * The NoConnectConnection test comes before the state test, so that kind of connection reports
     * ConnectionNoConnect whatever its state. Any other connection must be CONNECTED, and a
     * ConnectionException becomes ConnectionInvalid.
     */
    private Connection assertNewConnection(CoreNode node) throws DownloadTaskException {

        try {
            ConnectionSession connSession = ConnectionManager.connectTo(node);

            Connection conn = connSession.getConnection();

            if (conn instanceof NoConnectConnection)
                throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ConnectionNoConnect);

            if (conn.getState() != Connection.CONNECTED)
                throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ConnectionNotConnected);

            return conn;
        } catch (ConnectionException ce) {
            throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ConnectionInvalid, ce);
        }
    }

    /**
     * Sets both taskNode and targetNode as a side effect. With a task node path, the target is
     * that node's TARGET attribute. Without one, the request ID's path is looked up directly. A
     * failed lookup becomes an IllegalNetworkTaskException naming the request ID.
     */
    private boolean assertResolvableDownloadTarget(String taskNodeGqlPath, NetworkTaskId taskId) throws IllegalNetworkTaskException {

        try {
            // Check to see if the task node exists
            if (taskNodeGqlPath == null) {
                // Without a task node, the request ID determines the download target.
                if (trace.on) {
                    String msg = "Task node could not be found for [" + taskId + "]. Using request ID for determing download target.";
                    trace.error(msg);
                }
                taskNode = null;
                targetNode = dlContext.session.getExpectedNode(taskId.getPath());

            } else {
                taskNode = dlContext.session.getExpectedNode(taskNodeGqlPath);
                targetNode =
                        taskNode.getCoreNodeAttribute(CoreNodeConstants.TARGET);
            }

            if (trace.detail)
                trace.info("Beginning download of " + targetNode);
            return true;
        } catch (CoreNotFoundException e) {
            throw new IllegalNetworkTaskException("Reference node could not be found for " + taskId, e);
        }
    }

    private boolean assertConnectionManagerIsInitialized() throws DownloadTaskException {

        // Check if ConnectionManager is initialized and connections can be attempted.
        if (!ConnectionManager.isInitialized())
            throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ConnectionsNotInitialized);
        return true;
    }


    /**
     * Adds a failure entry for the node, built with the requested task bitmask and the requesting
     * operator, then reports the failure to the queue. Its CoreDatabaseException is handled in
     * execute's finally block.
     */
    private void setError(DownloadTaskMasker taskRequestFlags, CoreNode node, NetworkResults networkResults, DownloadTaskException taskException) throws CoreDatabaseException {

        if (trace.on)
            trace.error("Download failure to " + node + ". ", taskException);

        NetworkResults.NodeResults nodeResults = NetworkResults.createNodeResults(node, taskRequestFlags.getTaskBitMask(),
                networkResults.getRequestingOperator());

        nodeResults.resultFailure = taskException;
        networkResults.addTaskResultNode(nodeResults);

        DownloadQueueManager.getInstance().downloadFailure(downloadRequest, networkResults, taskException);

    }

    /**
     * Records a failed result entry for the reference node and logs errorNumber with the exception
     * message in that node's session; for example, execute passes 4914.
     */
    public static void logBadReferenceNode(int errorNumber, CoreNode refNode, DownloadTaskMasker taskToDo, NetworkResults networkResults, DownloadTaskException illegalException) {

        if (trace.general)
            trace.error(illegalException.getMessage());

        NetworkResults.NodeResults nodeResults = NetworkResults.createNodeResults(refNode, taskToDo.getTaskBitMask(),
                networkResults.getRequestingOperator());
        nodeResults.resultFailure = illegalException;
        networkResults.addTaskResultNode(nodeResults);
        refNode.getSession().logError(errorNumber, illegalException.getMessage());

    }

    /**
     * Not-found and database errors are logged, when tracing allows, and then swallowed, so the
     * caller cannot tell whether the node was deleted.
     */
    public static void deleteNode(CoreNode node) {

        try {
            node.delete();
        } catch (CoreNotFoundException e) {
            if (trace.general)
                trace.error("deleteNodeFromReference: CoreNotFoundException caught and ignored.", e);
        } catch (CoreDatabaseException e) {
            if (trace.general)
                trace.error("deleteNodeFromReference: CoreDatabaseException caught and ignored.", e);
        }
    }
}
