/*
 * Connects a client to the shared download queue. Queue work goes through the DownloadQueueManager
 * singleton or NetworkActionCommander, carrying this controller's user session and, for pending
 * adds, its optional CoreDataSession. Every constructor funnels through init, which supplies a
 * no-op listener, a synthesized id and a shared synthetic user session wherever the caller passes
 * null. getTask finds the queued request and returns the task view built for this controller,
 * creating and populating one with the factory on first use. Pause, resume and cancel write an
 * audit record before changing queue state, and these errors, like reprioritization errors, are
 * logged rather than rethrown.
 */
package com.callazo.green.core.download.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.NetworkActionCommander;
import com.callazo.green.core.download.NetworkAuditor;
import com.callazo.green.core.download.NetworkServiceRequest;
import com.callazo.green.core.download.api.DuplicateNetworkTaskException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskFactory;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskListener;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.util.List;

/**
 * Base implementation of the NetworkTaskController. This class can be used as is or it can be extended.
 */
public class NetworkTaskControllerImpl implements NetworkTaskController{

    /*
     * user session setup when none has been established for this controller.
     */
    private static final UserSession SYNTHETIC_USER_SESSION = new ServiceUserSession("ParDownloadServiceSyn");

    /**
     * Its detail flag gates the info-level logging of adds and state changes below.
     */
    private static final CJTrace trace = new CJTrace(NetworkTaskControllerImpl.class);

    /**
     * Uses the stock factory and no-op listener; with no sessions given, init falls back to the
     * shared synthetic user session and leaves the CoreDataSession null.
     */
    public NetworkTaskControllerImpl(){
        init(new NetworkTaskImplFactory(), new NetworkTaskListenerImpl(), synthesizedId(), null, null);
    }

    /**
     * Use this constructor when you just want to control the associated {@link com.callazo.green.core.download.api.NetworkTaskFactory} and
     * {@link com.callazo.green.core.download.api.NetworkTaskListener}.
     *
     * @param factory the factory used to produce tasks.
     * @param listener the listener that this controller will receive asynchronous updates.
     * @param us user session to be used when making related requests.
     */
    public NetworkTaskControllerImpl(NetworkTaskFactory factory, NetworkTaskListener listener, UserSession us){
        // A null id here makes init synthesize one, and a null user session falls back to the
        // synthetic one.
        init(factory, listener, null, us, null);
    }

    /**
     * Use this constructor when you just want to control the associated {@link com.callazo.green.core.download.api.NetworkTaskFactory} and
     * {@link com.callazo.green.core.download.api.NetworkTaskListener}.
     *
     * @param factory the factory used to produce tasks.
     * @param listener the listener that this controller will receive asynchronous updates.
     * @param session session to be used when making related requests.
     */
    public NetworkTaskControllerImpl(NetworkTaskFactory factory, NetworkTaskListener listener, CoreDataSession session) {
        // The session must be non-null because its user session is read before init runs. This is
        // the only constructor that stores a CoreDataSession, which addPending passes on.
        init(factory, listener, null, session.getUserSession(), session);
    }

    public NetworkTaskControllerImpl(NetworkTaskFactory factory, NetworkTaskListener listener, String id, UserSession us){
        init(factory, listener, id, us, null);
    }

    /**
     * The factory is stored exactly as given, with no default; only the listener, id and user
     * session receive fallbacks.
     */
    private void init(NetworkTaskFactory factory, NetworkTaskListener listener, String id, UserSession us, CoreDataSession session){
        this.factory = factory;
        this.listener = (listener==null)?new NetworkTaskListenerImpl():listener;
        this.id = (id==null)?synthesizedId():id;
        this.userSession = (us==null)?synthesizedUserSession():us;
        this.session = session;
    }

    private String synthesizedId(){
        // Example: an instance whose hashCode() is 255 gets the id
        // "com.callazo.green.core.download.impl.NetworkTaskControllerImpl@ff".
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    /**
     * Returns one static instance, so every controller built without a user session shares the
     * same session and operator.
     */
    private UserSession synthesizedUserSession(){
        return SYNTHETIC_USER_SESSION;
    }

    @Override
    public String getId() {
        return id;
    }


    @Override
    public List<NetworkTask> getTasks() {
        // The queue manager keeps the per-controller task list; this object holds no list of its
        // own.
        return DownloadQueueManager.getInstance().getNetworkTaskList(this);
    }

    @Override
    public NetworkTask getTask(NetworkTaskId id) throws NetworkTaskNotFoundException {
        DownloadQueueManager dlQm = DownloadQueueManager.getInstance();
        // A null result means no queued request has this id, and it is reported as
        // NetworkTaskNotFoundException.
        ServiceWorkerFutureTask<NetworkServiceRequest> queueTaskItem = dlQm.findRequest(id);
        if ( queueTaskItem == null ){
            throw new NetworkTaskNotFoundException("Network task " + id + " not found.");
        }
        return getOrCreateNetworkTask(queueTaskItem.getRequest());
    }

    /**
     * Each request holds at most one task view per controller. The first lookup builds the view
     * with the factory and copies the request's current state into it. Later lookups return the
     * stored view.
     */
    private NetworkTask getOrCreateNetworkTask(NetworkServiceRequest queueTaskItem){
        NetworkTask nTask = queueTaskItem.getNetworkTask(this);
        if ( nTask == null ) {
            nTask = factory.getNetworkTask(queueTaskItem.getId(), queueTaskItem);
            NetworkWaitState waitState = queueTaskItem.getWaitState();
            // A request that has no wait state yet is shown as pending, because
            // NetworkTaskImpl.setWaitState throws on null.
            if ( waitState == null ) {
                waitState = NetworkWaitState.pending;
            }
            nTask.setWaitState(waitState);
            nTask.setTaskSet(queueTaskItem.getTaskSet());
            nTask.setPercent(queueTaskItem.getPercent());
            // With NetworkTaskImpl this also moves the old priority into previousPriority; a
            // freshly built task stores 0 there.
            nTask.setPriority(queueTaskItem.getPriority());
            nTask.setFailure(queueTaskItem.getFailureType(), queueTaskItem.getFailureDetails());
            nTask.setNetworkResults(queueTaskItem.getNetworkResults());
            NetworkStage stage = queueTaskItem.getStage();
            // A missing stage becomes NetworkStage.None because setStage rejects null, just as the
            // wait state does.
            if ( stage == null ) {
                stage = NetworkStage.None;
            }
            nTask.setStage(stage);
            nTask.setStageDetails(queueTaskItem.getStageDetails());
            // The view is registered with the request under this controller only after every field
            // has been copied.
            queueTaskItem.addListener(this, nTask);
        }
        return nTask;
    }

    @Override
    public void setPriorityBefore(List<NetworkTaskId> tasks, NetworkTaskId id) {
        try {
            // Passing true places the tasks before id, and setPriorityAfter passes false. A
            // rejected reorder is only logged, so callers get no signal that it failed.
            DownloadQueueManager.getInstance().integratePriority(tasks, id, true);
        } catch (IllegalNetworkTaskException e) {
            trace.error("Error during network task reprioritization", e);
        }
    }

    @Override
    public void setPriorityAfter(List<NetworkTaskId> tasks, NetworkTaskId id) {
        try {
            DownloadQueueManager.getInstance().integratePriority(tasks, id, false);
        } catch (IllegalNetworkTaskException e) {
            trace.error("Error during network task reprioritization", e);
        }
    }

    @Override
    public void addPending(NetworkTaskId id, TaskSet tasks) throws IllegalNetworkTaskException {
        try {
            // Unlike addSuspended, this passes the CoreDataSession, which is null unless the
            // CoreDataSession constructor was used. A duplicate id is logged at detail level and
            // does not throw, but IllegalNetworkTaskException still reaches the caller.
            NetworkActionCommander.requestPendingDownload(id, new DownloadTaskMasker(tasks), userSession, session, false, false);
            if ( trace.detail ) {
                trace.info("Added pending task (" + tasks + ")" + id);
            }
        } catch (DuplicateNetworkTaskException e) {
            if ( trace.detail ) {
                trace.info("Did not add duplicate pending task (" + tasks + ")" + id);
            }
        }
    }

    @Override
    public void addSuspended(NetworkTaskId id, TaskSet tasks) throws IllegalNetworkTaskException {
        try {
            // Duplicate handling is the same as in addPending, but no CoreDataSession is passed.
            NetworkActionCommander.requestSuspendedDownload(id, new DownloadTaskMasker(tasks), userSession, false, false);
            if ( trace.detail ) {
                trace.info("Added suspended task (" + tasks + ")" + id);
            }
        } catch (DuplicateNetworkTaskException e) {
            if ( trace.detail ) {
                trace.info("Did not add duplicate suspended task (" + tasks + ")" + id);
            }
        }
    }

    @Override
    public void pause(List<NetworkTaskId> tasks) {
        try {
            // The audit record is written and closed before the queue changes, so if that step
            // throws a CJException the transition is skipped. The exception is logged and not
            // rethrown.
            NetworkAuditor auditor = new NetworkAuditor(userSession.getOperator(), "Download Pause Request", true);
            auditor.appendDetail(tasks, NetworkWaitState.suspended).close();
            DownloadQueueManager.getInstance().transitionWaitState(tasks, NetworkWaitState.suspended);
            if ( trace.detail ) {
                trace.info("paused " + tasks.size() + " tasks");
            }
        } catch (CJException e) {
            trace.error("Exception while transitioning state to paused/suspended.", e);
        }
    }

    @Override
    public void resume(List<NetworkTaskId> tasks) {
        try {
            NetworkAuditor auditor = new NetworkAuditor(userSession.getOperator(), "Download Resume Request", true);
            auditor.appendDetail(tasks, NetworkWaitState.pending).close();
            // Each request still in the queue is stamped with the resuming user's operator before
            // it goes back to pending. Ids with no request are skipped here but are still passed
            // to transitionWaitState.
            for (NetworkTaskId networkTaskId : tasks) {
                ServiceWorkerFutureTask<NetworkServiceRequest> requestTask = DownloadQueueManager.getInstance().findRequest(networkTaskId);
                if (requestTask != null) {
                    requestTask.getRequest().setOperator(userSession.getOperator());
                }
            }
            DownloadQueueManager.getInstance().transitionWaitState(tasks, NetworkWaitState.pending);
            if ( trace.detail ) {
                trace.info("resumed " + tasks.size() + " tasks");
            }
        } catch (CJException e) {
            trace.error("Exception while transitioning state to resumed/pending.", e);
        }
    }

    @Override
    public void cancel(List<NetworkTaskId> tasks) {
        try {
            NetworkAuditor auditor = new NetworkAuditor(userSession.getOperator(), "Download Cancel Request", true);
            auditor.appendDetail(tasks, NetworkWaitState.cancelled).close();
            // Cancellation is handed to NetworkActionCommander rather than done as a wait-state
            // transition on the queue manager.
            NetworkActionCommander.requestDownloadCancelation(tasks);
            if ( trace.detail ) {
                trace.info("canceled " + tasks.size() + " tasks");
            }
        } catch (CJException e) {
            trace.error("Exception while transitioning state.", e);
        }
    }

    @Override
    public NetworkTaskController registerForAdds() {
        try {
            // Failures are logged and this is returned anyway, so chained calls go on even when
            // registration failed.
            DownloadQueueManager.getInstance().registerController(this);
        } catch (CJRuntimeException e) {
            trace.error("Unable to register NetworkTaskController Context.", e);
        }
        return this;
    }

    @Override
    public NetworkTaskController unregister() {
        try {
            DownloadQueueManager.getInstance().unregisterNetworkTasks(this);
        } catch (CJRuntimeException e) {
            trace.error("Unable to unregister NetworkTaskController Context.", e);
        }
        return this;
    }

    @Override
    public NetworkTaskFactory getFactory() {
        return factory;
    }

    @Override
    public NetworkTaskListener getListener() {
        return listener;
    }

    /**
     * These fields are package-private and are assigned only in init; session may stay null.
     */
    NetworkTaskFactory factory;

    NetworkTaskListener listener;

    UserSession userSession;

    CoreDataSession session;

    String id;

}
