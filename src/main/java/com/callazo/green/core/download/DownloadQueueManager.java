/*
 * Keeps network download requests in two linked stores: an in-memory searchable cache keyed by
 * request priority, and persistent task nodes that are children of the tasks base node in the core
 * database. Registration validates the target node and merges the request with any existing or
 * consolidated request. It then writes a task node and queues the request. State transitions,
 * completion and failure update both stores. All queue state is static, shared by every instance
 * and guarded by one static read/write lock. Request and controller notifications are sent after
 * that lock is released, and sessions come from getWorkingDataSession, so an instance built on an
 * external session never commits or closes it.
 */
package com.callazo.green.core.download;

import com.callazo.green.cachemanager.Cache;
import com.callazo.green.cachemanager.CacheManager;
import com.callazo.green.cachemanager.Caching;
import com.callazo.green.cachemanager.SearchAttribute;
import com.callazo.green.cachemanager.Searchable;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskListener;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkTaskPriorityStrategy;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.download.impl.NetworkTaskPriorityStrategyImpl;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Instances hold only a priority strategy and an optional external session. The cache, controller
 * list, lock and counters are static, so every instance returned by getInstance works on the same
 * queue.
 */
public class DownloadQueueManager extends CoreDatabaseListener {
    private static final CJTrace trace = new CJTrace(DownloadQueueManager.class);
    /**
     * The tasks base is looked up at this path from the root session; its children are the task
     * nodes, each of which points at its download target through the TARGET attribute.
     */
    public static final String tasksBase = "/trees/config/download/tasks";

    /**
     * The tasks base node is held here as resolved in the root session. getTasksBase re-resolves
     * it when it is null or its session is no longer healthy, and maps it into each caller's
     * session by dbid.
     */
    private static CoreNode rootSessionTasksBase = null;

    /**
     * The controllers listed here receive add, update and replaced notifications. It is emptied on
     * database open and close, and registerController and unregisterController synchronize on it.
     */
    private static final List<NetworkTaskController> networkTaskControllerList = new ArrayList<>();
    /**
     * The queue of download requests, keyed by each request's priority. It is searchable by
     * request dbid, canonical path, path to download and task-node dbid through the four search
     * attributes below.
     */
    private static Cache<Integer, DownloadServiceWorkerFutureTask> downloadCache;
    /**
     * Created lazily by logFailure on its first use and then reused for every later failure
     * record.
     */
    private static FileLogger fileLogger;


    /**
     * Computes new priorities for integratePriority; reprioritized entries report both their
     * previous and their new priority.
     */
    NetworkTaskPriorityStrategy<DownloadServiceWorkerFutureTask> prioritizer = new NetworkTaskPriorityStrategyImpl<>();

    /**
     * When set, this session replaces freshly opened ones, and close and commit skip it, so the
     * caller keeps ownership and must commit it.
     */
    CoreDataSession externalDataSession = null;

    /**
     * A reentrant lock, so a thread holding the write lock can call other methods here that take
     * the write or read lock again. A read-lock holder cannot take the write lock.
     */
    private static final ReentrantReadWriteLock rwMonitor = new ReentrantReadWriteLock();


    /**
     * Raised and lowered by signalNetworkActionStart and signalNetworkActionEnd under the write
     * lock, and reset to 0 by initialize.
     */
    private static Integer activeDownloadCount = 0;

    /**
     * These are built in initialize and used by the findRequest variants through the cache's
     * getUnique lookups.
     */
    private static SearchAttribute dbidSearchAttr;
    private static SearchAttribute canonPathSearchAttr;
    private static SearchAttribute pathSearchAttr;
    private static SearchAttribute dbidOfTaskSearchAttr;

    static {
        // The queue is built once at class load and again on every databaseOpen, so a reopened
        // database starts with an empty cache and no controllers.
        initialize();
        CoreDatabaseServer.addListener(new CoreDatabaseListener() {
            @Override
            public void databaseOpen() {
                initialize();
            }

            @Override
            public void databaseClose() {
                // On close, controllers are dropped first, then the queue is emptied under the
                // write lock, then the manager's named cache is removed when the manager exists.
                networkTaskControllerList.clear();
                getInstance().clearMemQueue();
                if (Caching.only().getCacheManager("DownloadCacheManager") != null) {
                    Caching.only().getCacheManager("DownloadCacheManager").removeCache("DownloadCacheManager");
                }
            }
        });

    }

    /**
     * Resets controllers and the action counter, then rebuilds the searchable download cache from
     * scratch. Any cache already named "DownloadCache" is removed first, so queued requests from
     * before are discarded.
     */
    private static void initialize() {
        networkTaskControllerList.clear();
        activeDownloadCount = 0;

        CacheManager cacheManager = Caching.only().getCacheManager("DownloadCacheManager");
        Searchable searchable = cacheManager.createSearchable();
        // Each attribute names an expression on the cached value's request: dbid, canonicalPath,
        // pathToDownload and dbidOfTaskItem. These back the keyed lookups in findRequest and
        // findRequestByTask.
        dbidSearchAttr = cacheManager.createSearchAttribute().name("dbid").expression("request.dbid").searchType(SearchAttribute.SearchType.Keyed).orderType(SearchAttribute.OrderType.None);
        canonPathSearchAttr = cacheManager.createSearchAttribute().name("canonicalPath").expression("request.canonicalPath").searchType(SearchAttribute.SearchType.Keyed);
        pathSearchAttr = cacheManager.createSearchAttribute().name("path").expression("request.pathToDownload").searchType(SearchAttribute.SearchType.Keyed);
        dbidOfTaskSearchAttr = cacheManager.createSearchAttribute().name("taskdbid").expression("request.dbidOfTaskItem").searchType(SearchAttribute.SearchType.Keyed).orderType(SearchAttribute.OrderType.None);

        searchable.addSearchAttribute(dbidSearchAttr).addSearchAttribute(canonPathSearchAttr).addSearchAttribute(pathSearchAttr).addSearchAttribute(dbidOfTaskSearchAttr);

        // The old cache is removed before the builder is called, so build always starts from an
        // empty cache under the same name.
        cacheManager.removeCache("DownloadCache");
        downloadCache = cacheManager.<Integer, DownloadServiceWorkerFutureTask>createCacheBuilder("DownloadCache").build(searchable);
    }

    /**
     * Each call returns a new instance with no external session, so it opens and commits its own
     * sessions.
     */
    public static synchronized DownloadQueueManager getInstance() {
        return new DownloadQueueManager();
    }

    /**
     * Work done through the returned instance uses the caller's session. commit and close ignore
     * that session, so nothing is committed until the caller commits it.
     */
    public static synchronized DownloadQueueManager getInstance(CoreDataSession session) {
        return new DownloadQueueManager(session);
    }

    private DownloadQueueManager() {
    }

    private DownloadQueueManager(CoreDataSession session) {
        externalDataSession = session;
    }

    /**
     * These four helpers wrap the static lock. Each acquire is paired with its free in a finally
     * block throughout this class.
     */
    public static void acquireReadLock() {
        rwMonitor.readLock().lock();
    }

    public static void freeReadLock() {
        rwMonitor.readLock().unlock();
    }

    public static void acquireWriteLock() {
        rwMonitor.writeLock().lock();
    }

    public static void freeWriteLock() {
        rwMonitor.writeLock().unlock();
    }

    /**
     * Returns true when the target lies in any location of the list. For a location in tree type
     * 2, targets of node type 68 are skipped, and the target is mapped into tree 2 before
     * comparison. Otherwise, targets in category 4096 are tested as CoreHWDevice by
     * ScheduleUtility, and any other target must be the location itself or one of its descendants.
     */
    private boolean isTargetUnderLocation(List confineToList, CoreNode targetNode) throws CoreNotFoundException {
        for (Object confineToObject : confineToList) {
            CoreNode confineToLocation = (CoreNode) confineToObject;
            // For this branch the comparison is done on the target's counterpart found in tree 2,
            // not on the node passed in.
            if (confineToLocation.getTreeType() == 2) {

                if (targetNode.getNodeType() == 68) {
                    continue;
                }

                targetNode = targetNode.findInTree(2);
                if (confineToLocation == targetNode || confineToLocation.isAncestorOf(targetNode)) {
                    return true;
                }
                continue;
            }

            // The cast is made only for nodes in category 4096, which this branch treats as
            // CoreHWDevice.
            if (targetNode.isInCategory(4096)) {
                if (ScheduleUtility.isDeviceUnderLocation((CoreHWDevice) targetNode, confineToLocation)) {
                    return true;
                }
            } else if (confineToLocation == targetNode || confineToLocation.isAncestorOf(targetNode)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Resolves the path from the session root and checks it against the task flags. An
     * unresolvable path becomes IllegalNetworkTaskException, and a node that fails the checks
     * throws from assertDownloadNodeMatchesTaskFlags.
     */
    public CoreNode findNodeToDownload(String downloadTargetPath, DownloadTaskMasker dlFlags, CoreDataSession session) throws IllegalNetworkTaskException {
        try {
            CoreNode nodeToDownload = session.getRoot().evalToNode(downloadTargetPath);
            assertDownloadNodeMatchesTaskFlags(nodeToDownload, dlFlags);
            return nodeToDownload;

        } catch (CoreExpressionException e) {
            throw new IllegalNetworkTaskException("Cannot mark path [" + downloadTargetPath + "] for download.  It cannot be found in the system.", e);
        }
    }

    /**
     * Opens a working session with flags 4 only to resolve and validate the node, then returns its
     * long path. A database open failure is reported as IllegalNetworkTaskException.
     */
    public String findPathToDownload(String downloadTargetPath, DownloadTaskMasker dlFlags) throws IllegalNetworkTaskException {
        CoreDataSession session = null;
        try {
            session = getWorkingDataSession(4);
            return findNodeToDownload(downloadTargetPath, dlFlags, session).getLongPath();
        } catch (CoreDatabaseException e) {
            throw new IllegalNetworkTaskException("Cannot mark path [" + downloadTargetPath + "] for download.  Can't open database", e);
        } finally {
            close(session);
        }
    }

    /**
     * The request's task mask is edited in place before the node is written: flags the target
     * cannot support are removed first. If that leaves nothing, createTaskListNode rejects the
     * request through assertTaskFlagNotEmpty.
     */
    public CoreNode updateTaskList(NetworkServiceRequest request,
                                   CoreNode targetNode, boolean augment, NetworkWaitState waitState,
                                   @Nullable CoreNode taskListNode) throws IllegalNetworkTaskException {

        clearInvalidDownloadFlags(targetNode, request.getRequestedTaskToDO());
        return createTaskListNode(targetNode, augment, request, waitState, taskListNode);

    }

    /**
     * Returns one more than the priority of the entry from getLast, or 1 when it returns null. For
     * example, a last entry at priority 7 gives 8. It takes only the read lock;
     * registerDownloadTask calls it while holding the write lock, which the reentrant lock
     * permits.
     */
    private int findNextPriority() {
        int nextPriority = 1;
        try {
            acquireReadLock();
            ServiceWorkerFutureTask<NetworkServiceRequest> request = downloadCache.getLast();
            if (request != null) {
                nextPriority = request.getRequest().getPriority() + 1;
            }
            return nextPriority;
        } finally {
            freeReadLock();
        }
    }

    /**
     * Assigns priority and operator, then writes the task node. After that it links the request to
     * the node by dbid and queues it under its new priority. The priority must be set before
     * addRequestToMemQ, because the cache is keyed by it.
     */
    private void addNewDownloadRequest(boolean startNewDuplicate, DownloadServiceWorkerFutureTask requestTask, Operator operator, CoreNode nodeToDownload, boolean augment, NetworkWaitState waitState) throws IllegalNetworkTaskException {
        NetworkServiceRequest newRequest = requestTask.getRequest();
        newRequest.setPriority(findNextPriority());
        newRequest.setOperator(operator);
        CoreNode taskListNode = updateTaskList(newRequest, nodeToDownload, augment, waitState, null);
        // In duplicate mode, a task node that already existed means getTaskForDevice found one for
        // the target that is not being downloaded. The request is then left out of the queue and
        // nothing is committed here.
        if (startNewDuplicate && !taskListNode.getNewlyCreated()) {
            if (trace.detail)
                trace.info("addNewDownloadRequest aborting - existing not at IS_BEING_DOWNLOADED: path=[" + newRequest.getId().getPath() + "] task=[" + newRequest.getRequestedTaskToDO() + "]");

            return;
        }
        // This dbid lets findRequestByTask and removeOrphanedDuplicate find the task node from the
        // request.
        newRequest.setDbidOfTaskItem(taskListNode.getDbid());

        if (CJProduct.getIntProperty("diagnose.mark.download.issue", 0) == 1)
            CJProduct.logFault("Adding " + nodeToDownload + " for " + newRequest.getTaskSet() + " download", new Throwable());
        // Queued first, then committed on the target node's session. With an external session the
        // commit is skipped and the caller must commit.
        addRequestToMemQ(requestTask);
        commit(nodeToDownload.getSession());
    }

    /**
     * Returns true only when the request's own task ended up in the queue. All cache and database
     * work happens under the write lock with one working session. Notifications to the requests
     * and the controllers follow after the lock is released, in a fixed order: priority,
     * existing-request changes, logical pending requeue, removed request, added request, replaced
     * requests.
     */
    public boolean registerDownloadTask(DownloadServiceWorkerFutureTask requestTask, boolean augment, Operator operator, NetworkWaitState waitState) throws IllegalNetworkTaskException {

        NetworkServiceRequest existingRequest = null;
        NetworkServiceRequest newRequest = requestTask.getRequest();
        NetworkServiceRequest removedRequest = null;
        CoreDataSession session = null;
        NetworkConsolidator.ConsolidationsContainer consolidations = null;

        boolean updatePriority = false;
        boolean updateRemainingTaskToDo = false;
        boolean updateWaitState = false;
        boolean updateExistingRequest = false;
        boolean addedNewRequest = false;

        try {
            // The lock is taken before the session is opened, so the session lookups below run
            // under the write lock.
            acquireWriteLock();
            session = getWorkingDataSession(5);
            if (trace.detail)
                trace.info("Attempting to register a new download task for: path=[" + newRequest.getId().getPath() + "] task=[" + newRequest.getRequestedTaskToDO() + "] pri:" + newRequest.getPriority() + " wait: " + newRequest.getWaitState());

            //throws exception if target node is not found nor eligible for tasking
            CoreNode nodeToDownload = findNodeToDownload(newRequest.getId().getPath(), newRequest.getRequestedTaskToDO(), session);

            // The lookup is by path first, then by canonical path, so a request registered under
            // either form counts as existing.
            ServiceWorkerFutureTask<NetworkServiceRequest> existingTask = findRequest(newRequest.getId());

            if (existingTask == null) {
                // No request matches the path, but a queued request for the same dbid exists under
                // another path. Its tasks are merged into the new request's mask, it is marked
                // cancelled, and its cache entry and task node are cleared. Its notification is
                // sent after the lock is released.
                removedRequest = findRequest(newRequest.getDbid());
                if (removedRequest != null) {
                    augmentDownloadTasks(newRequest.getRequestedTaskToDO(), removedRequest.getRequestedTaskToDO());
                    removedRequest.setWaitState(NetworkWaitState.cancelled);
                    clearTaskByRequest(removedRequest);
                }
            }

            if (existingTask == null) {

                //there is no existing request for this path - proceed with consolidation if appropriate and add new task
                if (trace.detail)
                    trace.info("Existing request not found for path=[" + newRequest.getId().getPath() + "] task=[" + newRequest.getRequestedTaskToDO() + "]");

                NetworkConsolidator consolidator = new NetworkConsolidator(this);
                consolidations = consolidator.consolidateRequests(newRequest);

                // The consolidator returns the new request as null when it folds it into another
                // request. In that case nothing is queued and addedNewRequest stays false.
                if (consolidations.getNewRequest() != null) {
                    if (trace.detail)
                        trace.info("Consolidator allowing new request for: path=[" + newRequest.getId().getPath() + "] task=[" + newRequest.getRequestedTaskToDO() + "]");

                    addNewDownloadRequest(false, requestTask, operator, nodeToDownload, augment, waitState);

                    updatePriority = true;
                    addedNewRequest = true;
                }

            } else {

                // There is an existing request for the same path: a paused or pending one absorbs
                // the new tasks and state, while an active or done one lets a second request be
                // queued.
                existingRequest = existingTask.getRequest();

                if (trace.detail)
                    trace.info("Existing request found for: path=[" + newRequest.getId().getPath() + "] task=[" + newRequest.getRequestedTaskToDO() + "] pri:" + newRequest.getPriority() + " wait: " + newRequest.getWaitState());

                //there is an existing request for this path - is it active or pending?  if not, we need to augment the task list
                CoreNode taskListNode = getTaskNode(nodeToDownload, false, existingRequest.getDbidOfTaskItem());

                // The task node is recreated from the existing request's own state when its stored
                // dbid and the path scan both find nothing. The request is relinked to the new
                // node.
                if (taskListNode == null) {
                    if (trace.detail)
                        trace.info("Creating the missing taskListNode for existing request: path=[" + newRequest.getId().getPath() + "] task=[" + newRequest.getRequestedTaskToDO() + "]");
                    taskListNode = updateTaskList(existingRequest, nodeToDownload, false, existingRequest.getWaitState(), null);
                    existingRequest.setDbidOfTaskItem(taskListNode.getDbid());
                }


                // Here consolidation is only used for the replaced-request notification at the
                // end; its new-request result is not consulted on this path.
                NetworkConsolidator consolidator = new NetworkConsolidator(this);
                consolidations = consolidator.consolidateRequests(newRequest);

                //If the existing task is paused, pending, or we're going to start a new task
                if (existingRequest.getWaitState() != NetworkWaitState.active && existingRequest.getWaitState() != NetworkWaitState.done) {

                    if (trace.verbose)
                        trace.info("Task is not active and not done.");
                    //If the existing task differs from the new task, then we need too mingle with the existing task
                    if (!newRequest.getTaskSet().equals(existingRequest.getTaskSet())) {
                        if (trace.verbose)
                            trace.info("Tasks don't match - augment existing task.");

                        // Passing the existing task node writes the new tasks into it, merged with
                        // its current TASK attribute when augment is true. The new tasks are then
                        // assigned to the existing request.
                        updateTaskList(newRequest, nodeToDownload, augment, waitState, taskListNode);

                        existingRequest.assignTaskToDo(newRequest.getRequestedTaskToDO());
                        updateRemainingTaskToDo = true;
                        existingRequest.setOperator(operator);
                    }

                    //If the wait state of the existing and new request don't match...then something is changing.
                    if (!existingRequest.getWaitState().equals(newRequest.getWaitState())) {
                        if (trace.verbose)
                            trace.info("Wait state of existing and new request are not equal.");

                        // Neither commit nor notification happens here; the commit follows below
                        // and the wait-state notification is sent after the lock is released.
                        transitionWaitStateOptionalNotify(existingRequest, newRequest.getWaitState(), session, false, false);

                        updateWaitState = true;
                        // Moving to pending also resubmits the existing request to the download
                        // service after the lock is released, through addLogicalPendingRequest.
                        updateExistingRequest = (newRequest.getWaitState() == NetworkWaitState.pending);
                    }

                    //If either the wait state or task changed then we need to commit in order to ensure it is saved and notify listeners.
                    if (updateWaitState || updateRemainingTaskToDo) {
                        commit(session);
                    }



                } else {
                    //The existing task is active or done so we allow the consolidation
                    if (trace.detail)
                        trace.info("Existing request was active or done so adding new for path=[" + newRequest.getId().getPath() + "] task=[" + newRequest.getRequestedTaskToDO() + "]");
                    // For an active or done request, a second request for the same path is queued,
                    // unless a task node for the target already exists that is not being
                    // downloaded.
                    addNewDownloadRequest(true, requestTask, operator, nodeToDownload, augment, waitState);

                    // addNewDownloadRequest can return early without queueing, so whether the
                    // request was added is read back from the cache.
                    addedNewRequest = downloadCache.values().contains(requestTask);
                    updatePriority = addedNewRequest;

                }
            }

        } catch (CoreDatabaseException e) {
            throw new IllegalNetworkTaskException("Can't acquire a CoreDataSession", e);
        } catch (CoreExpressionException e) {
            throw new IllegalNetworkTaskException("Invalid core expression encountered", e);
        } catch (CJDataValueException e) {
            throw new IllegalNetworkTaskException("Invalid core value encountered", e);
        } finally {
            close(session);
            freeWriteLock();
        }

        // These notifications fire outside the lock so listeners can call back into this class
        // without waiting on it.
        if (updatePriority) {
            newRequest.updatePriority();
            newRequest.update();
        }

        if (updateRemainingTaskToDo || updateWaitState) {
            if (updateRemainingTaskToDo)
                existingRequest.updateRemainingTaskToDo();

            if (updateWaitState)
                existingRequest.updateWaitState();

            existingRequest.update();
        }

        if (updateExistingRequest) {
            if (trace.verbose)
                trace.info("Add logical pending request.");

            addLogicalPendingRequest(existingRequest);
        }

        // The removed request was cancelled under the lock; its listeners and the controllers hear
        // about it only now.
        if (removedRequest != null) {
            removedRequest.updateWaitState();
            new NetworkTaskControllerNotifier(networkTaskControllerList) {
                protected void notifyChange(NetworkTaskListener changeListener, NetworkTask removedTask) {
                    changeListener.update(removedTask);
                }

            }.notifyControllers(removedRequest);
        }

        if (addedNewRequest) {
            new NetworkTaskControllerNotifier(networkTaskControllerList) {
                protected void notifyChange(NetworkTaskListener changeListener, NetworkTask changedTask) {
                    changeListener.add(changedTask);
                }

            }.notifyControllers(newRequest.getId());
        }

        //If there was more than one request identified, notify the listeners that they have been replaced
        if (consolidations != null && consolidations.getReplacedByRequest() != null) {
            // Controllers are told which requests the consolidator replaced and by which request.
            // This runs on both branches, whenever a replacement was reported.
            new NetworkTaskControllerNotifier(networkTaskControllerList) {
                protected void notifyChange(NetworkTaskListener changeListener, NetworkTask replacedTask, NetworkTask replacedByTask) {
                    changeListener.replaced(replacedTask, replacedByTask);
                }

            }.notifyControllers(consolidations.getReplacedByRequest(), consolidations.getReplacedRequests());
        }

        return addedNewRequest;
    }

    /**
     * Cancels every queued request under one write lock. With obliterate, it also deletes every
     * task node and empties the queue, including requests that could not be cancelled.
     */
    public void cancelAllTasks(boolean obliterate) throws CJException {
        try {
            acquireWriteLock();
            cancelTasks(createTaskIdListFrom(downloadCache));

            //If we are trying to kill all the tasks and queues...this means some hardcore reset.
            if (obliterate) {
                clearAllTasksAndQueues();
            }
        } finally {
            freeWriteLock();
        }
    }

    /**
     * Collects the ids of all cached requests. The visitor returns true for every entry.
     */
    public List<NetworkTaskId> createTaskIdListFrom(Cache<Integer, DownloadServiceWorkerFutureTask> requestCache) {
        final List<NetworkTaskId> taskIdList = new ArrayList<>();
        requestCache.visitAll(new Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>() {
            @Override
            public boolean visit(Integer key, DownloadServiceWorkerFutureTask value) {
                taskIdList.add(value.getRequest().getId());
                return true;
            }
        });
        return taskIdList;
    }

    /**
     * Only the ids that actually changed state are notified and cleared. Requests whose future
     * task is rejectable, or that are not found, stay queued.
     */
    public void cancelTasks(List<NetworkTaskId> taskIdList) throws CJDataValueException, CoreExpressionException, CoreDatabaseException {
        List<NetworkTaskId> cancelledTaskIds = transitionWaitState(taskIdList, NetworkWaitState.cancelled);

        new NetworkTaskControllerNotifier(networkTaskControllerList) {
            protected void notifyChange(NetworkTaskListener changeListener, NetworkTask changedTask) {
                changeListener.update(changedTask);
            }

        }.notifyControllers(cancelledTaskIds);

        clearTasksByIds(cancelledTaskIds);
    }

    /**
     * Removes each request from the queue and deletes its task node, found by the request's path,
     * then commits all deletions once. A failure on one task node is logged and the loop moves on
     * to the next.
     */
    protected void clearTasksByRequests(List<NetworkServiceRequest> requestList) throws CoreDatabaseException {

        CoreDataSession session = null;

        try {
            acquireWriteLock();
            session = getWorkingDataSession(5);

            for (NetworkServiceRequest request : requestList) {
                // The queued task is found through the task-node dbid stored on the request, not
                // through its path.
                ServiceWorkerFutureTask<NetworkServiceRequest> requestTask = findRequestByTask(request.dbidOfTaskItem);


                if (trace.detail)
                    trace.info("Remove request: " + requestTask.getRequest().getId().getPath() + " pri:" + requestTask.getRequest().getPriority() + " state:" + requestTask.getRequest().getWaitState());
                removeRequest(requestTask);
                try {
                    CoreNode taskNode = findTaskNode(session, request.getId().getPath());
                    if (trace.detail)
                        trace.info("Remove corresponding task: " + taskNode.getFullPath());
                    taskNode.delete();
                } catch (CJException e) {
                    trace.error("Error cancelling task [" + request.getId().getPath() + "]. Trying the next one...", e);
                }
            }
            commit(session);
        } finally {
            close(session);
            freeWriteLock();
        }
    }


    private void clearTaskByRequest(NetworkServiceRequest request) throws CoreDatabaseException {
        List<NetworkServiceRequest> requestList = new ArrayList<>();
        requestList.add(request);
        clearTasksByRequests(requestList);
    }

    /**
     * Clears the request only when it is done, and checks that under the write lock so a
     * concurrent transition cannot change the state between the check and the clearing.
     */
    protected void safeClearTaskByRequest(NetworkServiceRequest request) throws CoreDatabaseException {
        try {
            acquireWriteLock();
            if (trace.verbose)
                trace.info("safeClearTaskByRequest - " + request.getId().getPath() + " pri:" + request.getPriority() + " state:" + request.getWaitState());
            if (request.getWaitState() == NetworkWaitState.done) {
                clearTaskByRequest(request);
            }
        } finally {
            freeWriteLock();
        }
    }

    /**
     * Does the same as clearTasksByRequests, but finds each request by path or canonical path from
     * its id, and deletes the task node found by the id's path.
     */
    private void clearTasksByIds(List<NetworkTaskId> cancelledTaskIds) throws CoreDatabaseException {

        CoreDataSession session = null;

        try {
            acquireWriteLock();
            session = getWorkingDataSession(5);

            for (NetworkTaskId cancelledTaskId : cancelledTaskIds) {
                ServiceWorkerFutureTask<NetworkServiceRequest> requestTask = findRequest(cancelledTaskId);
                if (trace.detail)
                    trace.info("ClearTasksByIds: " + requestTask.getRequest().getId().getPath() + " pri:" + requestTask.getRequest().getPriority() + " state:" + requestTask.getRequest().getWaitState());
                removeRequest(requestTask);
                try {
                    CoreNode taskNode = findTaskNode(session, cancelledTaskId.getPath());
                    taskNode.delete();
                } catch (CJException e) {
                    trace.error("Error cancelling task [" + cancelledTaskId.getPath() + "]. Trying the next one...", e);
                }
            }
            commit(session);
        } finally {
            close(session);
            freeWriteLock();
        }
    }

    /**
     * Adding the same controller twice has no effect, so each controller is notified once per
     * change.
     */
    public void registerController(NetworkTaskController controller) {
        synchronized (networkTaskControllerList) {
            if (!networkTaskControllerList.contains(controller))
                networkTaskControllerList.add(controller);
        }
    }

    private void unregisterController(NetworkTaskController controller) {
        synchronized (networkTaskControllerList) {
            if (networkTaskControllerList.contains(controller))
                networkTaskControllerList.remove(controller);
        }
    }

    /**
     * Validates the target and the task mask, then finds or creates the target's task node. It
     * writes the merged task flags, priority and initial wait state to that node and returns it.
     * Validation failures and attribute write errors become IllegalNetworkTaskException.
     */
    private CoreNode createTaskListNode(CoreNode targetNode,
                                        boolean augment,
                                        NetworkServiceRequest request,
                                        NetworkWaitState initialWaitState,
                                        @Nullable CoreNode taskListNode) throws IllegalNetworkTaskException {

        DownloadTaskMasker requestedTask = request.getRequestedTaskToDO();

        // The checks run in this order: the task mask is not empty, memory download goes only to
        // nodes in category 4096, the node is downloadable, and node type 68 carries only schedule
        // flags.
        assertTaskFlagNotEmpty(targetNode, requestedTask);
        assertOnlyDeviceForMemoryDownload(targetNode, requestedTask);
        assertDownloadableNode(targetNode);
        assertValidTaskFlags(targetNode, requestedTask);


        // When no node is given, a node is looked up by the request's stored task-node dbid, then
        // by scanning for the target. A new node is created when both find nothing.
        if (taskListNode == null) {
            taskListNode = getTaskNode(targetNode, true, request.getDbidOfTaskItem());
            assert taskListNode != null;
        }

        if (trace.verbose)
            trace.info("Creating Task Node: " + taskListNode.getFullPath());


        // The node's current TASK attribute is merged into the requested mask, so the written
        // flags cover both. For example, stored "P" plus requested "M" writes both.
        if (augment) {
            augmentDownloadTasks(requestedTask, new DownloadTaskMasker(taskListNode.getAttribute(CoreNode.TASK, "")));
        }


        setTaskFlags(taskListNode, requestedTask);
        try {
            taskListNode.setAttribute(CoreNode.PRIORITY, "" + request.getPriority());
            taskListNode.setAttribute(CoreNode.WAIT_STATE, initialWaitState.name());

            return taskListNode;
        } catch (CJDataValueException e) {
            throw new IllegalNetworkTaskException("Error initializing task node.", e);
        }

    }

    /**
     * Folds sourceTask into targetTask by cases, checked in order. Upload-only against
     * parameters-only, in either direction, keeps the target unchanged. An upload-only target
     * against memory or schedules throws. A version flag in the source is dropped before merging,
     * and parameters are dropped too when the target has upload. For example, target {PARAMETERS}
     * and source {VERSION, MEMORY} leaves the source as {MEMORY} and the target as {PARAMETERS,
     * MEMORY}.
     */
    private void augmentDownloadTasks(DownloadTaskMasker targetTask, DownloadTaskMasker sourceTask) throws IllegalNetworkTaskException {
        // if an upload task is already on the list and a download parameters is attempted - then log we are converting the upload to download
        if (targetTask.onlyTaskSet(Task.DO_UPLOAD) && sourceTask.onlyTaskSet(Task.DO_PARAMETERS)) {
            if (trace.general) trace.info("Converting parameter download (P) to upload (U).");
        }
        // if an download task is already on the list and a upload parameters is attempted - then log we are converting the upload to download
        else if (targetTask.onlyTaskSet(Task.DO_PARAMETERS) && sourceTask.onlyTaskSet(Task.DO_UPLOAD)) {
            if (trace.general) trace.info("Converting parameter upload (U) to download (P)");
        }

        // if any upload task is attempted and memory or schedules download is already on the list throw exception
        else if (targetTask.onlyTaskSet(Task.DO_UPLOAD) && sourceTask.anyTaskSet(Task.DO_MEMORY, Task.DO_SCHEDULES)) {
            throw new IllegalNetworkTaskException("Requested parameter upload operation (U) cannot override the current download settings (" + sourceTask + ")");
        }

        // V = no need to download - if an V Only task is in the list then remove V from the list to know it needs the download
        else if (targetTask.hasTaskFlag(Task.DO_UPLOAD) && sourceTask.hasTaskFlag(Task.DO_VERSION)) {
            // These cases change sourceTask itself, so a caller passing a request's own mask sees
            // it lose those flags.
            sourceTask.clearTaskFlags(Task.DO_VERSION);
            sourceTask.clearTaskFlags(Task.DO_PARAMETERS);
            targetTask.augmentWith(sourceTask);
            if (trace.general) trace.info("Converting parameter mismatch (V) to parameter download (U)");
        } else if (targetTask.hasTaskFlag(Task.DO_PARAMETERS) && sourceTask.hasTaskFlag(Task.DO_VERSION)) {
            sourceTask.clearTaskFlags(Task.DO_VERSION);
            targetTask.augmentWith(sourceTask);
            if (trace.general) trace.info("Converting parameter mismatch (V) to parameter download (P)");
        } else targetTask.augmentWith(sourceTask);
    }


    /**
     * A failed write is only logged to the node's session and is not rethrown, so callers continue
     * as if the flags were written.
     */
    private static void setTaskFlags(CoreNode refNode, DownloadTaskMasker task) {
        try {
            refNode.setAttribute(CoreNode.TASK, task.toString());
        } catch (CJDataValueException ex) {
            refNode.getSession().logError(0,
                    "DownloadQueueManager: Cannot set TASK attribute for " + refNode.getPath());
        }
    }


    /**
     * The remaining tasks are set from the given tasks through setRemainingTaskToDo, and the mask
     * it returns is what gets written to the task node.
     */
    public void updateRemainingTaskToDo(final NetworkTaskId id, final boolean deleteIfDone, Task... tasksDone) {
        updateRemainingTaskToDo(id, deleteIfDone, request -> request.setRemainingTaskToDo(tasksDone));
    }


    /**
     * Adds the given tasks to the request's remaining tasks, then writes the resulting mask to the
     * task node.
     */
    public void addToRemainingTaskToDo(final NetworkTaskId id, final boolean deleteIfDone, Task... addedTasks) {
        updateRemainingTaskToDo(id, deleteIfDone, request -> request.addRemainingTaskToDo(addedTasks));
    }

    /**
     * Finds the task node by path and the queued request by that node's dbid. It applies the
     * change, writes the resulting flags and commits. When deleteIfDone is set, no tasks remain
     * and the request is suspended, it clears the request and marks it done. Notifications come
     * after the lock is released. A missing node or database error is logged to the session, and
     * nothing is updated.
     */
    private void updateRemainingTaskToDo(final NetworkTaskId id, final boolean deleteIfDone, Function<NetworkServiceRequest, DownloadTaskMasker> applyTask) {

        CoreDataSession session = null;
        //Flag for updating the request outside of the write lock
        boolean doUpdate = false;
        NetworkServiceRequest request = null;
        try {

            ServiceWorkerFutureTask<NetworkServiceRequest> requestTask = null;
            DownloadTaskMasker remainingTasks = new DownloadTaskMasker();

            try {

                // The session is opened before the write lock is taken, and the lock is released
                // in the outer finally.
                session = getWorkingDataSession(5);
                acquireWriteLock();
                // find taskListNode and event's object
                CoreNode taskNode = findTaskNode(session, id.getPath());

                //find the node in cache
                requestTask = findRequestByTask(taskNode.getDbid());

                //If found, update the node and the list
                if (requestTask != null) {
                    request = requestTask.getRequest();


                    if (trace.detail) {
                        trace.info("UpdateRemainingTaskToDo(): Request Info: pri:" + request.getPriority() + " state:" + request.getWaitState() + " tasks:" + request.getTaskSet());
                    }
                    // The returned mask is what decides the clean-up below: an empty mask is what
                    // allows the request to be deleted.
                    remainingTasks = applyTask.apply(request);

                    setTaskFlags(taskNode, remainingTasks);

                    commit(session);
                    doUpdate = true;
                }
            } catch (CJException ex) {
                if (session != null) {
                    session.logError(0, "DownloadServiceUtility: Cannot set TASK attribute for " + id.getPath());
                }
            } finally {
                close(session);
            }

            //If we are allowed to clean up and all of our tasks have completed and we are suspended (awaiting completion update)
            if (deleteIfDone && requestTask != null && !remainingTasks.anyTaskToDo() && request.getWaitState() == NetworkWaitState.suspended) {
                try {
                    if (trace.detail) {
                        trace.info("Clean up request: pri:" + request.getPriority() + " state:" + request.getWaitState() + " tasks:" + request.getTaskSet());
                    }
                    // The request is cleared from the queue and the database first, then marked
                    // done. This runs while the write lock from above is still held.
                    clearTaskByRequest(requestTask.getRequest());
                    request.setWaitState(NetworkWaitState.done);
                } catch (CoreDatabaseException e) {
                    trace.error("Catastrophic error handling a download completion cleanup:", e);
                }
            }
        } finally {
            // The write lock covers both the update and the clean-up, so no other thread sees the
            // request without its tasks but still queued.
            freeWriteLock();
        }

        //If modifications were made inside the write lock...update them outside of it
        if (doUpdate) {

            // These three update calls run outside the lock, because they notify the request's
            // listeners.
            request.updateRemainingTaskToDo();
            request.updateWaitState();
            request.update();
            if (trace.detail) {
                trace.info("End of doUpdate: pri:" + request.getPriority() + " state:" + request.getWaitState() + " tasks:" + request.getTaskSet());
            }
        }

    }

    /**
     * Transitions each found, non-rejectable request and calls update on it. It returns the ids
     * handled this way; missing ids are skipped silently. Moving to pending also resubmits the
     * transitioned requests to the download service, ordered by depth.
     */
    public List<NetworkTaskId> transitionWaitState(List<NetworkTaskId> idList, NetworkWaitState waitState) throws CJDataValueException, CoreExpressionException, CoreNotFoundException {
        List<NetworkTaskId> transitionedTaskIds = new ArrayList<>();
        for (NetworkTaskId networkTaskId : idList) {
            ServiceWorkerFutureTask<NetworkServiceRequest> requestTask = findRequest(networkTaskId);
            NetworkServiceRequest request;
            if (requestTask != null) {
                request = requestTask.getRequest();
                if (trace.general)
                    trace.info("Transitioning download state on [" + request.getId() + "] from [" + request.getWaitState() + "] to [" + waitState + "]");


                //Only transition the task if its future task is not rejectable.
                if (!requestTask.isRejectable()) {
                    // Each transition opens, commits and closes its own working session and takes
                    // the write lock on its own.
                    transitionWaitState(request, waitState);
                    transitionedTaskIds.add(networkTaskId);
                    request.update();
                } else {
                    CJProduct.logFault("Rejected task submission due to invalid state of future task. " + requestTask.getRequest());
                }
            }
        }
        if (waitState == NetworkWaitState.pending) {
            addLogicalRequestsByDepth(transitionedTaskIds);
        }

        return transitionedTaskIds;
    }

    /**
     * Resubmits requests shallowest first. Depth is the level from the tree root, with 100 added
     * for nodes in tree 1, and 999 when the path cannot be resolved. For example, depths 3
     * (outside tree 1), 2 (in tree 1) and an unresolved path give 3, 102 and 999, submitted in
     * that order. A fresh session is always opened here, even when an external session is set.
     */
    private void addLogicalRequestsByDepth(List<NetworkTaskId> transitionedTaskIds) {
        try (CoreDataSession session = CoreDataSession.open()) {
            Map<NetworkServiceRequest, Integer> requestMap = new HashMap<>();
            for (NetworkTaskId networkTaskId : transitionedTaskIds) {
                ServiceWorkerFutureTask<NetworkServiceRequest> requestTask = findRequest(networkTaskId);
                if (requestTask != null) {
                    NetworkServiceRequest request = requestTask.getRequest();
                    String pathToDownload = request.getPathToDownload();
                    int depth;
                    try {
                        CoreNode coreNode = session.getRoot().evalToNode(pathToDownload);
                        depth = CoreNodeUtility.getLevelFromTreeRoot(coreNode);
                        if (coreNode.isInTree(1)) {
                            depth += 100;
                        }
                    } catch (CoreExpressionException e) {
                        CJProduct.logFault("Cannot find pathToDownload=" + pathToDownload, e);
                        depth = 999;
                    }
                    requestMap.put(request, depth);
                }
            }
            // The sort is stable only by depth; requests of equal depth come from a HashMap and
            // have no fixed relative order.
            requestMap.entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByValue())
                    .forEachOrdered(entry -> addLogicalPendingRequest(entry.getKey()));
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Cannot open session", e);
        }
    }

    /**
     * Puts the request's task onto the "ParDownloadService" queue asynchronously. A missing
     * service or a request without a task is logged, and nothing is submitted.
     */
    private void addLogicalPendingRequest(NetworkServiceRequest request) {
        Service service = ServiceManager.lookup("ParDownloadService");
        if (service != null && request.getRequestTask() != null) {
            try {
                service.putAsyncRequest(request.getRequestTask());
            } catch (CJServiceException e) {
                trace.error("Exception during addLogicalPendingRequest [" + request.getId() + "]", e);
            }
        } else {
            trace.error("Unable to addLogicalPendingRequest [" + request.getId() + "] : ParDownloadService was not found.");
        }
    }

    /**
     * Null entries are skipped. Each request is transitioned with its own committed session, and
     * then update is called on it.
     */
    public void transitionWaitStateByRequest(List<NetworkServiceRequest> requestList, NetworkWaitState waitState) throws CJDataValueException, CoreExpressionException, CoreNotFoundException {

        for (NetworkServiceRequest networkServiceRequest : requestList) {
            if (networkServiceRequest != null) {
                transitionWaitState(networkServiceRequest, waitState);
                networkServiceRequest.update();
            }
        }
    }

    /**
     * Returns the path of the task node that was touched, or null when none could be found or
     * created. Database errors while opening the session are wrapped in CJRuntimeException.
     */
    public String transitionWaitState(NetworkServiceRequest request, NetworkWaitState newWaitState) {
        CoreDataSession session = null;
        String taskNodePath = null;
        try {
            session = getWorkingDataSession(5);
            CoreNode taskNode = transitionWaitStateWithCommit(request, newWaitState, session);
            if (taskNode != null)
                taskNodePath = taskNode.getPath();
        } catch (CoreDatabaseException e) {
            throw new CJRuntimeException("Task State Transition error", e);
        } finally {
            close(session);
        }
        return taskNodePath;
    }

    /**
     * Returns the dbid of the node at the id's path, or -1 when the path cannot be resolved or the
     * database cannot be opened.
     */
    public long getDbidForId(NetworkTaskId id) {
        CoreDataSession session = null;
        long dbid = -1;
        try {
            session = getWorkingDataSession(4);
            dbid = session.getRoot().evalToNode(id.getPath()).getDbid();
        } catch (CoreExpressionException e) {
            if (trace.detail) trace.info("Failed to get dbid for [" + id.getPath() + "]", e);
            return dbid;
        } catch (CoreDatabaseException e) {
            if (trace.detail) trace.info("Failed to get dbid for [" + id.getPath() + "]", e);
            return dbid;
        }  finally {
            close(session);
        }
        return dbid;

    }

    /**
     * Under the write lock, finds or recreates the request's task node. It applies the transition
     * only if the current state allows it, writing the new state and the IS_BEING_DOWNLOADED flag
     * to the node and to the request. When notifyAndCommit is set, it commits and then notifies
     * the request's listeners. Returns the task node, which can be null when it could not be found
     * or recreated.
     */
    private CoreNode transitionWaitStateOptionalNotify(NetworkServiceRequest request, NetworkWaitState newWaitState, CoreDataSession session, boolean notifyAndCommit, boolean augment) {
        CoreNode taskNode = null;
        if (request == null) {
            if (trace.detail) trace.info("Request not provided (is null) during state transition.");
            return null;
        }
        try {
            acquireWriteLock();
            try {
                taskNode = findTaskNode(session, request.getId().getPath());
            } catch (CoreNotFoundException e) {
                //the node is missing, we can just log and recreate
                if (trace.general)
                    trace.info("TaskNode not found during state transition of [" + request.getId().getPath() + "]", e);
            } catch (CJException e) {
                throw new CJRuntimeException("Task State Transition error", e);
            }

            // The node is rebuilt from the request's current state, not the new one; the new state
            // is written just below, only if the transition is legal.
            if (taskNode == null) {
                try {

                    CoreNode targetNode = findNodeToDownload(request.getId().getPath(), request.getRequestedTaskToDO(), session);
                    taskNode = updateTaskList(request, targetNode, augment, request.getWaitState(), null);

                } catch (IllegalNetworkTaskException ex) {
                    //the node is invalid, we can log and move along
                    if (trace.general)
                        trace.info("TaskNode can not be created during state transition of [" + request.getId().getPath() + "]", ex);
                }
            }

            NetworkWaitState currentWaitState = request.getWaitState();
            // On an illegal transition the request and node keep their state. A commit still
            // happens when notifyAndCommit is set, so a recreated node is saved.
            if (currentWaitState.canTransitionTo(newWaitState)) {
                try {
                    setTaskNodeWaitState(taskNode, newWaitState);
                } catch (CJException e) {
                    throw new CJRuntimeException("Task State Transition error", e);
                }

                // Only the active state marks the node as being downloaded, which makes
                // getTaskForDevice skip it. Every other state clears the mark.
                if (newWaitState == NetworkWaitState.active)
                    setIsBeingDownloaded(taskNode);
                else
                    clearIsBeingDownloaded(taskNode);

                request.setWaitState(newWaitState);
            } else {
                if (trace.general) trace.info("Illegal state transition from [" + currentWaitState + "] to [" + newWaitState + "] for [" + request.getId() + "]");
            }

            if (notifyAndCommit) {
                commit(session);
            }

        } finally {
            freeWriteLock();
            // This runs after the lock is released and even when the transition was illegal or an
            // exception was thrown, so listeners hear about the request's current state either
            // way.
            if (request != null && notifyAndCommit) {
                request.updateWaitState();
            }
        }
        return taskNode;
    }

    /**
     * Commits and notifies; the node is recreated without merging tasks when missing.
     */
    private CoreNode transitionWaitStateWithCommit(NetworkServiceRequest request, NetworkWaitState newWaitState, CoreDataSession session) {
        return transitionWaitStateOptionalNotify(request, newWaitState, session, true, false);
    }

    /**
     * Moves every queued request in fromState to toState under one write lock and one commit. Each
     * request's wait-state and update notifications are sent afterwards, outside the lock. A
     * database error is logged and nothing is notified.
     */
    public void transitionAllFromTo(final NetworkWaitState fromState, final NetworkWaitState toState) {

        // A one-element array gives the anonymous visitor access to a session assigned after its
        // declaration.
        final CoreDataSession[] session = {null};
        final List<NetworkServiceRequest> matchingRequests = new ArrayList<>();
        try {
            session[0] = getWorkingDataSession(5);

            acquireWriteLock();
            getDownloadCache().visitAll(new Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>() {
                @Override
                public boolean visit(Integer key, DownloadServiceWorkerFutureTask value) {
                    NetworkServiceRequest nextRequest = value.getRequest();
                    if (nextRequest.getWaitState() == fromState) {
                        transitionWaitStateOptionalNotify(nextRequest, toState, session[0], false, false);
                        matchingRequests.add(nextRequest);
                    }
                    return true;
                }
            });

            commit(session[0]);

        } catch (CoreDatabaseException e) {
            trace.error("CoreDataSession error when transitioning wait state from [" + fromState + "] to [" + toState + "]", e);
        } finally {
            close(session[0]);
            freeWriteLock();
        }

        // All wait-state notifications are sent first, then all general updates, so listeners see
        // every state change before any update.
        if (matchingRequests.size() > 0) {
            for (NetworkServiceRequest nextRequest : matchingRequests) {
                nextRequest.updateWaitState();
            }
            for (NetworkServiceRequest nextRequest : matchingRequests) {
                nextRequest.update();
            }
        }
    }

    /**
     * A stored task-node dbid above -1 is tried first with a direct lookup. If it is not found, or
     * no dbid was stored, the tasks base is scanned for a node whose TARGET is this node and that
     * is not being downloaded. A new node is created only when makeIfNeeded is true; otherwise it
     * returns null.
     */
    private static CoreNode getTaskNode(CoreNode target, boolean makeIfNeeded, long dbidOfTaskItem) throws IllegalNetworkTaskException {
        if (dbidOfTaskItem > -1) {
            try {
                return target.getSession().getNode(dbidOfTaskItem);
            } catch (CoreNotFoundException e) {
                if (trace.verbose)
                    trace.info("The taskListNode dbid on the request was not found, performing an iterative lookup.");
            }
        }
        return getNodeForTree(getTasksBase(target.getSession()), target, makeIfNeeded);
    }

    /**
     * The cached root-session node gives the dbid, and the node returned belongs to the caller's
     * session. This way later edits and commits go through that session.
     */
    public static CoreNode getTasksBase(CoreDataSession session) {
        if(rootSessionTasksBase==null || !rootSessionTasksBase.getSession().isHealthy())
            rootSessionTasksBase = CoreDataSession.getRootSession().getExpectedNode(tasksBase);
        return session.getExpectedNode(rootSessionTasksBase.getDbidObject());
    }

    /**
     * Unlike getTaskForDevice, this lookup returns a node even while it is being downloaded.
     */
    private static CoreNode findTaskNode(CoreNode target) throws CoreNotFoundException {
        CoreNode treeBase = getTasksBase(target.getSession());
        return findTaskNodeForDevice(treeBase, target.getPath());
    }

    /**
     * Resolves the target from the session root and returns its task node. A bad path or a missing
     * task node surfaces as a CJException subclass.
     */
    private static CoreNode findTaskNode(CoreDataSession session, String pathOfTaskTarget) throws CJException {
        CoreNode nodeToDownload = session.getRoot().evalToNode(pathOfTaskTarget);
        return findTaskNode(nodeToDownload);
    }

    /**
     * A null node is returned unchanged, with no write, so callers can pass the result of a failed
     * lookup.
     */
    private static CoreNode setTaskNodeWaitState(CoreNode taskNode, NetworkWaitState waitState) throws CJDataValueException, CoreNotFoundException {
        if (taskNode != null) {
            taskNode.setAttribute(CoreNode.WAIT_STATE, waitState.name());
        }

        return taskNode;
    }


    /**
     * Returns the target's task node that is not being downloaded, or creates one when
     * makeIfNeeded is true; otherwise it returns null. The target is first checked with
     * assertDownloadableNode.
     */
    private static CoreNode getNodeForTree(CoreNode treeBase, CoreNode target, boolean makeIfNeeded) throws IllegalNetworkTaskException {
        String fullPath = target.getPath();
        assertDownloadableNode(target);

        CoreNode child = null;
        try {
            child = getTaskForDevice(treeBase, fullPath);
            if (trace.detail) trace.info("Found existing task item for " + fullPath);
        } catch (CoreNotFoundException ex) {
            if (makeIfNeeded) {
                if (trace.detail)
                    trace.info("Did not find existing task item for " + fullPath + ", making new one");
                // The new child has type 3 and a unique ref name built from "task".
                child = treeBase.createChild((short) 3, treeBase.makeUniqueRefName("task"));
                try {
                    child.setAttribute(CoreNode.ON_TARGET_DELETE, "delete");
                } catch (CJDataValueException e) {
                    if (trace.general) trace.error("Error setting ON_TARGET_DELETE attribute on :" + child.getLongPath(), e);
                }
                // The TARGET link is what every task lookup here compares against the target's
                // path.
                child.setCoreNodeAttribute(CoreNode.TARGET, target);
            } else {
                if (trace.detail)
                    trace.info("Did not find existing task item for " + fullPath);
            }
        }

        return child;
    }

    /**
     * Returns the first child whose TARGET equals the path and that is not being downloaded. For
     * example, if one task node for a device is active and marked being downloaded while another
     * is pending, the pending one is returned.
     */
    private static CoreNode getTaskForDevice(CoreNode treeBase, String fullPathToTarget) throws CoreNotFoundException {
        List<CoreNode> children = treeBase.getChildren();
        for (CoreNode child : children) {
            if (child.getAttribute(CoreNode.TARGET).equals(fullPathToTarget) && !child.getBooleanAttribute(CoreNode.IS_BEING_DOWNLOADED, false)) {
                return child;
            }
        }

        throw new CoreNotFoundException("Download task for device " + fullPathToTarget + " does not exist");
    }

    /**
     * Returns the first child whose TARGET equals the path, whatever its download state, in the
     * order getChildren gives. Throws CoreNotFoundException when none matches.
     */
    protected static CoreNode findTaskNodeForDevice(CoreNode treeBase, String fullPathToTarget) throws CoreNotFoundException {
        List<CoreNode> children = treeBase.getChildren();
        for (CoreNode child : children) {
            if (child.getAttribute(CoreNode.TARGET).equals(fullPathToTarget)) {
                return child;
            }
        }

        throw new CoreNotFoundException("Download task for device " + fullPathToTarget + " does not exist");
    }

    /**
     * Counts the task nodes. A database open failure returns 0 instead of throwing.
     */
    public int getTaskListSize() {
        CoreDataSession session = null;
        try {
            acquireReadLock();
            session = getWorkingDataSession(5);
            return getTasksBase(session).getChildren().size();
        } catch (CoreDatabaseException e) {
            return 0;
        } finally {
            freeReadLock();
            close(session);
        }
    }

    /**
     * Asks the controller for the task of every queued request. Ids the controller does not know
     * are logged and left out.
     */
    public List<NetworkTask> getNetworkTaskList(final NetworkTaskController controller) {
        final List<NetworkTask> tasks = new ArrayList<>();
        try {
            acquireReadLock();
            getDownloadCache().visitAll(new Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>() {
                @Override
                public boolean visit(Integer key, DownloadServiceWorkerFutureTask value) {
                    try {
                        tasks.add(controller.getTask(value.getRequest().getId()));
                    } catch (NetworkTaskNotFoundException e) {
                        trace.info("Did not find task with id [" + value.getRequest().getId() + "] in the cache. Continuing...", e);
                    }
                    return true;
                }
            });
        } finally {
            freeReadLock();
        }
        return tasks;
    }

    /**
     * Empties only the in-memory queue; the task nodes in the database stay.
     */
    public void clearMemQueue() {
        try {
            acquireWriteLock();
            downloadCache.removeAll();
        } finally {
            freeWriteLock();
        }

    }

    /**
     * Both stores are cleared under one write lock, so no registration can land between the two
     * steps.
     */
    public void clearAllTasksAndQueues() throws CoreDatabaseException {
        try {
            acquireWriteLock();
            clearTaskList();
            clearMemQueue();
        } finally {
            freeWriteLock();
        }
    }

    /**
     * Deletes every task node and commits. Cached requests are left as they are.
     */
    public void clearTaskList() throws CoreDatabaseException {
        CoreDataSession session = null;
        try {
            acquireWriteLock();
            session = getWorkingDataSession(5);
            for (CoreNode child : getTasksBase(session).getChildren()) {
                child.delete();
            }
            commit(session);
        } finally {
            close(session);
            freeWriteLock();
        }
    }

    /**
     * Deletes the task nodes through the given session without committing, so the caller decides
     * when to commit. Errors are logged, and the method returns.
     */
    public void clearDownloadTasks(CoreDataSession session) {

        try {
            CoreNode tasksParent = getTasksBase(session);
            acquireWriteLock();
            for (Object childObject : tasksParent.getChildren()) {
                CoreNode child = (CoreNode) childObject;
                child.delete();
            }

        } catch (CJException e) {
            if (trace.general) trace.error("Invalid operator.", e);
            return;
        } finally {
            freeWriteLock();
        }

    }

    /**
     * The read lock covers only fetching the list; callers then use the list without the lock.
     */
    public List getAllDownloadTasks(CoreDataSession session) throws CoreNotFoundException {
        try {
            acquireReadLock();
            return getTasksBase(session).getChildren();
        } finally {
            freeReadLock();
        }
    }

    /**
     * Returns a new list holding the queued tasks, so callers can iterate it without holding the
     * lock. The tasks themselves are the same objects as in the queue.
     */
    public static List<ServiceWorkerFutureTask<NetworkServiceRequest>> getMemQueueCopy() {
        try {
            acquireReadLock();
            List<ServiceWorkerFutureTask<NetworkServiceRequest>> downloadCacheCopy = new ArrayList<>();
            downloadCacheCopy.addAll(downloadCache.values());
            return downloadCacheCopy;

        } finally {
            freeReadLock();
        }
    }

    /**
     * Returns the shared cache itself; callers must take the lock around any use of it.
     */
    protected static Cache<Integer, DownloadServiceWorkerFutureTask> getDownloadCache() {
        return downloadCache;
    }

    /**
     * Memory, schedule and BBMD flags move the node to its device. Other flags move it to its
     * equipment unless it is already in category 4096.
     */
    private static CoreNode mapToDevOrEquToDownload(CoreNode requestedNodeToDownload, DownloadTaskMasker dlFlags) throws CoreNotFoundException {
        if (dlFlags.anyTaskSet(Task.DO_MEMORY, Task.DO_SCHEDULES, Task.DO_BBMD))
            requestedNodeToDownload = requestedNodeToDownload.findMyDevice();
        else if (!requestedNodeToDownload.isInCategory(4096)) {
            requestedNodeToDownload = requestedNodeToDownload.findMyEquipment();
        }
        return requestedNodeToDownload;
    }

    /**
     * Edits dlFlags in place and returns the same object. A hardware device in category 134217728
     * loses every flag. A node without download support loses memory, parameters, upload and
     * version, but keeps schedules and BBMD. A BACnet node with memory download disabled loses
     * only memory. For example, such a BACnet device asked for {MEMORY, PARAMETERS} keeps
     * {PARAMETERS}.
     */
    private static DownloadTaskMasker clearInvalidDownloadFlags(CoreNode nodeToDownload, DownloadTaskMasker dlFlags) {
        boolean isBACnet = nodeToDownload instanceof CoreBACnetEquipmentNode || nodeToDownload instanceof CoreBACnetHWDevice;
        if (nodeToDownload instanceof CoreHWDevice) {
            // Handle composition of hardware device
            if (nodeToDownload.isInCategory(134217728))
                dlFlags.clearAllTaskFlags();
            // Handle capability of hardware device to download
            else if (!((CoreHWDevice) nodeToDownload).supportsDownloads())
                dlFlags.clearTaskFlags(Task.DO_MEMORY, Task.DO_PARAMETERS, Task.DO_UPLOAD, Task.DO_VERSION);
            else if (isBACnet)
                if (((CoreBACnetHWDevice) nodeToDownload).isMemoryDownloadDisabled())
                    dlFlags.clearTaskFlags(Task.DO_MEMORY);
        } else if (nodeToDownload instanceof CoreEquipmentNode) {
            if (!((CoreEquipmentNode) nodeToDownload).supportsDownloads())
                dlFlags.clearTaskFlags(Task.DO_MEMORY, Task.DO_PARAMETERS, Task.DO_UPLOAD, Task.DO_VERSION);
            else if (isBACnet)
                if (((CoreBACnetEquipmentNode)nodeToDownload).isMemoryDownloadDisabled())
                    dlFlags.clearTaskFlags(Task.DO_MEMORY);
        }
        return dlFlags;
    }

    /**
     * Climbs from the path to its equipment and clears that equipment's pending task. If there is
     * none, or it is being downloaded, it moves up to the device and clears the device's pending
     * task instead. Lookup and database errors are reported as IllegalNetworkTaskException.
     */
    public void clearDownloadTaskForPath(String downloadTargetPath) throws IllegalNetworkTaskException {
        CoreDataSession session = null;
        try {
            session = getWorkingDataSession(5);
            CoreNode nodeToDownload = session.getRoot().evalToNode(downloadTargetPath);

            if (!(nodeToDownload instanceof CoreHWDevice) && !(nodeToDownload instanceof CoreEquipmentNode))
                nodeToDownload = nodeToDownload.findMyEquipment();
            if (nodeToDownload instanceof CoreEquipmentNode) {
                //Try to clear pending taskListNode first, if fails, then try parent
                if (!clearPendingDownloadTask(nodeToDownload)) {
                    nodeToDownload = nodeToDownload.findMyDevice();
                }
            }
            if (nodeToDownload instanceof CoreHWDevice) {
                clearPendingDownloadTask(nodeToDownload);
            }

        } catch (CoreNotFoundException e) {
            throw new IllegalNetworkTaskException("Device or equipment not found for [" + downloadTargetPath + "].", e);
        } catch (CoreDatabaseException ex) {
            throw new IllegalNetworkTaskException("Could not delete [" + downloadTargetPath + "] for download: ", ex);
        } catch (CoreExpressionException e) {
            throw new IllegalNetworkTaskException("Could not delete [" + downloadTargetPath + "] for download.  It cannot be found in the system.", e);
        } finally {
            close( session);
        }
    }

    /**
     * Checks only the first task node that targets this node. The node is deleted and committed
     * when it is not being downloaded, and true is returned. When it is being downloaded, or when
     * no node targets this one, false is returned.
     */
    private boolean clearPendingDownloadTask(CoreNode taskNodeTarget) throws CoreDatabaseException {
        CoreNode tasksParent = getTasksBase(taskNodeTarget.getSession());
        for (Object childObject : tasksParent.getChildren()) {
            CoreNode child = (CoreNode) childObject;
            CoreNode targetNode = child.getCoreNodeAttribute(CoreNode.TARGET);
            if (targetNode.equals(taskNodeTarget)) {
                if (!child.getBooleanAttribute(CoreNode.IS_BEING_DOWNLOADED, false)) {
                    if (trace.verbose) {
                        trace.info("Clear pending download task: " + child.getFullPath());
                    }
                    child.delete();
                    commit(taskNodeTarget.getSession());
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Looks the key up as a download path, then as a canonical path. Returns the request, or null
     * when neither matches.
     */
    public NetworkServiceRequest findRequest(String gqlPathKey) {

        try {
            acquireReadLock();

            ServiceWorkerFutureTask<NetworkServiceRequest> requestTask = downloadCache.getUnique(pathSearchAttr, gqlPathKey);
            if (requestTask == null)
                requestTask = downloadCache.getUnique(canonPathSearchAttr, gqlPathKey);

            if (requestTask == null) {
                if (trace.detail)
                    trace.info("Did not find download request. Key=[" + gqlPathKey + "]");
                return null;
            } else {
                if (trace.detail)
                    trace.info("Found download request. Key=[" + gqlPathKey + "] Value=[" + requestTask.getRequest().getId().getPath() + "].");
                return requestTask.getRequest();
            }
        } finally {
            freeReadLock();
        }
    }

    /**
     * Uses the same path then canonical-path lookup as the string variant, but returns the queued
     * task rather than its request.
     */
    public ServiceWorkerFutureTask<NetworkServiceRequest> findRequest(NetworkTaskId id) {
        try {
            acquireReadLock();
            ServiceWorkerFutureTask<NetworkServiceRequest> serviceRequest = downloadCache.getUnique(pathSearchAttr, id.getPath());
            if (serviceRequest == null)
                serviceRequest = downloadCache.getUnique(canonPathSearchAttr, id.getPath());

            return serviceRequest;
        } finally {
            freeReadLock();
        }
    }


    /**
     * Matches on the request's target dbid, not on its task-node dbid.
     */
    public NetworkServiceRequest findRequest(long dbid) {
        try {
            acquireReadLock();
            ServiceWorkerFutureTask<NetworkServiceRequest> requestTask = downloadCache.getUnique(dbidSearchAttr, dbid);
            return (requestTask != null) ? requestTask.getRequest() : null;
        } finally {
            freeReadLock();
        }
    }

    /**
     * Matches on the task-node dbid stored on the request; returns null when no queued request is
     * linked to that node.
     */
    public ServiceWorkerFutureTask<NetworkServiceRequest> findRequestByTask(long dbid) {
        try {
            acquireReadLock();
            return downloadCache.getUnique(dbidOfTaskSearchAttr, dbid);
        } finally {
            freeReadLock();
        }
    }

    /**
     * The entry is keyed by the current priority, so removeRequest and integratePriority must use
     * that same priority to find it again.
     */
    private void addRequestToMemQ(final DownloadServiceWorkerFutureTask requestTask) {

        try {
            acquireWriteLock();
            if (trace.general) {
                trace.info("Registered new download request: (" + requestTask.getRequest().getId() + "," + requestTask.getRequest().getTaskSet() + "," + requestTask.getRequest().getWaitState() + ")");
            }
            downloadCache.put(requestTask.getRequest().getPriority(), requestTask);
        } finally {
            freeWriteLock();
        }
    }

    /**
     * Removal is by the request's current priority. A priority changed outside integratePriority
     * would leave the entry under its old key.
     */
    public void removeRequest(ServiceWorkerFutureTask<NetworkServiceRequest> requestTask) {
        if (requestTask != null) {
            try {
                acquireWriteLock();
                downloadCache.remove(requestTask.getRequest().getPriority());
            } finally {
                freeWriteLock();
            }
        }
    }

    /**
     * Detaches the controller from every queued request, then from the controller list, all under
     * the write lock.
     */
    public void unregisterNetworkTasks(final NetworkTaskController controller) {
        try {
            acquireWriteLock();
            downloadCache.visitAll(new Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>() {
                @Override
                public boolean visit(Integer key, DownloadServiceWorkerFutureTask value) {
                    value.getRequest().unregisterListener(controller);
                    return true;
                }
            });

            unregisterController(controller);
        } finally {
            freeWriteLock();
        }
    }

    /**
     * Lets the prioritizer move the given tasks before or after the task with the given id. It
     * re-keys every changed entry in the cache. Then it sends priority and update notifications
     * outside the lock. Errors become IllegalNetworkTaskException.
     */
    public void integratePriority(final List<NetworkTaskId> taskIdList, NetworkTaskId id, boolean before) throws IllegalNetworkTaskException {

        Collection<DownloadServiceWorkerFutureTask> changedList = null;
        try {
            try {
                acquireWriteLock();
                List<DownloadServiceWorkerFutureTask> workingList = new ArrayList<>(downloadCache.values());

                if (before) {
                    changedList = prioritizer.reprioritizeBefore(taskIdList, id, workingList);
                } else {
                    changedList = prioritizer.reprioritizeAfter(taskIdList, id, workingList);
                }

                // All old keys are removed before any new key is put. Example: A at 1 and B at 2
                // swap. Done one at a time, putting A at 2 would overwrite B, and removing B's old
                // key 2 would then drop A. In two passes, 1 and 2 are removed first, then A goes
                // to 2 and B to 1.
                for (DownloadServiceWorkerFutureTask requestTask : changedList) {
                    downloadCache.remove(requestTask.getRequest().getPreviousPriority());
                }

                for (DownloadServiceWorkerFutureTask requestTask : changedList) {
                    downloadCache.put(requestTask.getRequest().getPriority(), requestTask);
                }

            } finally {
                freeWriteLock();
            }

            // changedList is non-null here because the reprioritize call either returned or threw
            // out of this try.
            List<NetworkTaskId> idsOfReprioritizedTasks = new ArrayList<>();
            for (ServiceWorkerFutureTask<NetworkServiceRequest> nextEntry : changedList) {
                NetworkServiceRequest request = nextEntry.getRequest();
                request.updatePriority();
                idsOfReprioritizedTasks.add(request.getId());
            }

            new NetworkTaskControllerNotifier(networkTaskControllerList) {
                protected void notifyChange(NetworkTaskListener changeListener, NetworkTask changedTask) {
                    changeListener.update(changedTask);
                }

            }.notifyControllers(idsOfReprioritizedTasks);

        } catch (CJException e) {
            throw new IllegalNetworkTaskException("Error while reprioritizing download task list.", e);
        }
    }

    /**
     * Counts requests whose wait state reports isActivelyQueued; a one-element array lets the
     * visitor increment the count.
     */
    public int activeOrPendingDownloadCount() {
        final int[] activeCount = {0};
        try {
            acquireReadLock();
            downloadCache.visitAll(new Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>() {
                @Override
                public boolean visit(Integer key, DownloadServiceWorkerFutureTask value) {
                    if (value.getRequest().getWaitState().isActivelyQueued()) {
                        activeCount[0]++;
                    }
                    return true;
                }
            });
        } finally {
            freeReadLock();
        }
        return activeCount[0];
    }

    /**
     * Under the write lock it drops a finished duplicate, moves the request to done and frees its
     * task node. The node is rewritten as suspended when tasks remain. After the lock is released
     * it notifies listeners. When no task remains, the request is also removed from the queue and
     * the database.
     */
    public void downloadSuccess(NetworkServiceRequest request, NetworkResults results) throws CoreDatabaseException {

        CoreDataSession session = null;
        // The remaining tasks are read before any change, so the decision at the end uses the
        // state at completion.
        TaskSet tasksRemainingAfterComplete = request.getRemainingTaskToDo();

        try {
            acquireWriteLock();
            session = getWorkingDataSession(5);

            // The request's own cache entry is not re-put here, unlike in downloadFailure.
            removeOrphanedDuplicate(session, request, false);
            CoreNode taskNode = transitionWaitStateOptionalNotify(request, NetworkWaitState.done, session, false, false);

            // With tasks left, the request is set back to suspended with only those tasks, and the
            // existing node is rewritten with them. If that rewrite fails, taskNode becomes null,
            // and the flag is not cleared.
            if (tasksRemainingAfterComplete.isAny())
                taskNode = updateWithRemainingTasks(request, tasksRemainingAfterComplete, taskNode);

            if (taskNode != null) {
                clearIsBeingDownloaded(taskNode);
            } else {
                if (trace.on) trace.info("Task Node not found for [" + request.getId() + "] during downloadSuccess.");
            }
            commit(session);
            request.setNetworkResults(results);

        } finally {
            close(session);
            freeWriteLock();
        }

        // Send out modification update notifications outside of write lock
        request.updateRemainingTaskToDo();
        request.updateWaitState();
        request.updateNetworkResults();
        request.update();


        // safeClearTaskByRequest clears only done requests, so a request whose move to done was
        // refused stays queued.
        if (!tasksRemainingAfterComplete.isAny())
            safeClearTaskByRequest(request);

    }

    /**
     * Sets the request to suspended directly, without canTransitionTo. It replaces the request's
     * task set and mask with the remaining tasks and writes them into the given node, merged with
     * the node's stored tasks. Returns null when the node is null or any step fails.
     */
    @Nullable
    private CoreNode updateWithRemainingTasks(NetworkServiceRequest request, TaskSet tasksRemainingAfterComplete, CoreNode taskNode) {
        try {
            if (taskNode != null) {
                request.setWaitState(NetworkWaitState.suspended);
                request.setTaskSet(tasksRemainingAfterComplete);
                request.assignTaskToDo(new DownloadTaskMasker(tasksRemainingAfterComplete));
                CoreNode targetNode = findNodeToDownload(request.getId().getPath(), request.getRequestedTaskToDO(), taskNode.getSession());
                taskNode = updateTaskList(request, targetNode, true, request.getWaitState(), taskNode);
            }

        } catch (CJException e) {
            if (trace.general)
                trace.info("TaskNode can not be updated with remaining tasks [" + request.getId().getPath() + "]", e);
            return null;
        }
        return taskNode;
    }

    /**
     * Under the write lock it drops a finished duplicate, moves the request to failure, clears the
     * node's download mark and stores the failure text and type on the node. It records the
     * failure on the request and commits. Notifications and the failure log entry with stack
     * follow after the lock is released.
     */
    public void downloadFailure(NetworkServiceRequest request, NetworkResults results, DownloadTaskException taskException) throws CoreDatabaseException {
        CoreDataSession session = null;

        try {
            session = getWorkingDataSession(5);
            acquireWriteLock();

            // Passing true also re-puts this request's task at its own priority in the cache.
            removeOrphanedDuplicate(session, request, true);
            CoreNode taskNode = transitionWaitStateOptionalNotify(request, NetworkWaitState.failure, session, false, false);

            if (taskNode != null) {
                clearIsBeingDownloaded(taskNode);
                try {
                    taskNode.setAttribute(CoreNode.TEXT, taskException.getStorageMessage());
                    taskNode.setAttribute(CoreNode.DESCRIPTION, taskException.getFailureType().name());
                } catch (CJDataValueException ex) {
                    trace.error("Error setting error text on download failure: ignored.", ex);
                }
            } else {
                if (trace.on) trace.info("Task Node not found for [" + request.getId() + "] during downloadFailure.");
            }

            commit(session);

            // The requested tasks are kept, so a retry asks for the same work again.
            request.setNetworkTaskFailureValues(taskException, results);
            request.setResultFailure(new CJException("Download failed", taskException));
            request.retainRequestedTaskToDo();

        } finally {
            close(session);
            freeWriteLock();
        }

        // Send out modification update notifications outside of write lock
        request.updateWaitState();
        request.updateFailure();
        request.updateNetworkResults();
        request.update();
        logFailure(request, true, taskException);
    }

    /**
     * Removes at most one other cached request that is finished and has the same dbid and
     * requested task set. Its task node is deleted, and a database error on delete is ignored. The
     * caller must hold the write lock.
     */
    private void removeOrphanedDuplicate(CoreDataSession session, NetworkServiceRequest request, boolean refreshCache) {
        DownloadServiceWorkerFutureTask requestTask = (DownloadServiceWorkerFutureTask) request.getRequestTask();
        DownloadServiceWorkerFutureTask item;
        NetworkServiceRequest itemRequest;
        // Remove a finished duplicate of this request with the same target and tasks
        Iterator<DownloadServiceWorkerFutureTask> it = downloadCache.values().iterator();
        while (it.hasNext()) {
            item = it.next();
            itemRequest = item.getRequest();
            if (requestTask != item && itemRequest != null && itemRequest.getWaitState().isFinished() && request.getDbid() == itemRequest.getDbid() && request.getRequestedTaskToDO().toTaskSet().equals(itemRequest.getRequestedTaskToDO().toTaskSet())) {
                downloadCache.remove(itemRequest.getPriority());
                try {
                    session.getNode(itemRequest.getDbidOfTaskItem()).delete();
                } catch (CoreDatabaseException e) {
                    // Ignore
                }
                // The loop stops right after changing the cache, so the iterator over its values
                // is not used again after the removal.
                break;
            }
        }
        // Replace the cached entry at this request's priority with its request task
        if (refreshCache) {
            // The entry at this priority is replaced with the request's own task.
            downloadCache.remove(request.getPriority());
            downloadCache.put(request.getPriority(), requestTask);
        }
    }

    /**
     * Always includes the exception's stack.
     */
    protected static void logFailureWithStack(NetworkTask task, DownloadTaskException t) {
        logFailure(task, true, t);
    }

    /**
     * Appends one entry to the download log: the task set, the path, then the message, and the
     * stack when asked. With no exception, the message comes from NetworkStatus in English and the
     * stack is taken at the point of the call. If the log cannot be written, the entry goes to
     * standard error.
     */
    protected static void logFailure(NetworkTask task, boolean includeStack, DownloadTaskException t) {
        String stack = "";
        String msg;
        if (t == null) {
            msg = new NetworkStatus().getFailureMessage(task, Locale.ENGLISH);
            if (includeStack) stack = CJIO.traceToString(new Throwable());
        } else {
            msg = t.getLogMessage();
            if (includeStack) stack = CJIO.traceToString(t);
        }
        try {
            // The logger is created on first use and kept in the static field for later calls.
            if (fileLogger == null)
                fileLogger = FileLogger.getLogger(FileLogger.DOWNLOAD);
            if (includeStack) {
                fileLogger.print("(" + task.getTaskSet() + ") " + task.getId().getPath() + "\n" + msg + "\n" + stack + "\n\n");
            } else {
                fileLogger.print("(" + task.getTaskSet() + ") " + task.getId().getPath() + "\n" + msg + "\n\n");
            }
        } catch (IOException e) {
            System.err.println("\nSYSTEM WARNING - Cannot log download failure:" + e.getMessage() + "\n");
            System.err.println("FAULT: " + new Date() + " " + msg);
            System.err.println(stack);
        }
    }

    /**
     * Rejects a mask with nothing to do, for example one emptied by clearInvalidDownloadFlags.
     */
    private static void assertTaskFlagNotEmpty(CoreNode node, DownloadTaskMasker requestedTask) throws IllegalNetworkTaskException {
        if (!requestedTask.anyTaskToDo()) {
            throw new IllegalNetworkTaskException("No task is specified for download of node: " + node);
        }
    }

    /**
     * A mask with the memory flag is accepted only for nodes in category 4096.
     */
    private static void assertOnlyDeviceForMemoryDownload(CoreNode node, DownloadTaskMasker requestedTask) throws IllegalNetworkTaskException {
        if (requestedTask.hasTaskFlag(Task.DO_MEMORY) && !node.isInCategory(4096)) {
            throw new IllegalNetworkTaskException("Cannot mark equipment, driver, or HSSERV nodes for memory download. Node: " + node);
        }
    }

    /**
     * Throws when the node is not downloadable. It also throws when the node is in category 8192,
     * outside category 4096, and carries a memory, schedule or BBMD flag.
     */
    private static void assertDownloadNodeMatchesTaskFlags(CoreNode requestedNodeToDownload, DownloadTaskMasker dlFlags) throws IllegalNetworkTaskException{

        assertDownloadableNode(requestedNodeToDownload);

        if ((requestedNodeToDownload.isInCategory(4096) || requestedNodeToDownload.isInCategory(8192)) &&
                dlFlags.anyTaskSet(Task.DO_MEMORY, Task.DO_SCHEDULES, Task.DO_BBMD) &&
                !requestedNodeToDownload.isInCategory(4096))
            throw new IllegalNetworkTaskException("Requested download target must be an device based on task flags: [\" + dlFlags + \"]\"");
    }

    // Only hardware devices, equipment, drivers and HSSERV nodes can be downloaded
    public static void assertDownloadableNode(CoreNode requestedNodeToDownload) throws IllegalNetworkTaskException {
        // A node passes when it is in category 4096, 8192 or 1048576, or has node type 68.
        if (!(requestedNodeToDownload.isInCategory(4096) ||
                requestedNodeToDownload.isInCategory(8192) ||
                requestedNodeToDownload.isInCategory(1048576) ||
                requestedNodeToDownload.getNodeType() == 68)) {
            throw new IllegalNetworkTaskException(requestedNodeToDownload.getPath() + " is not a hardware device or equipment or driver or HSSERV- cannot use in download");
        }
    }

    /**
     * A node of type 68 must carry the schedule flag and nothing else; any other mask is rejected.
     */
    private static void assertValidTaskFlags(CoreNode requestedNodeToDownload, DownloadTaskMasker dlFlags) throws IllegalNetworkTaskException {
        if (requestedNodeToDownload.getNodeType() == 68 &&
                !dlFlags.onlyTaskSet(Task.DO_SCHEDULES)) {
            throw new IllegalNetworkTaskException("Requested download HSSERV target node must only be marked for schedule download: [\"" + dlFlags + "\"]");
        }
    }

    /**
     * Null-safe; the attribute is cleared only when it is present and true.
     */
    private static CoreNode clearIsBeingDownloaded(CoreNode taskNode) {
        if (taskNode != null && taskNode.getBooleanAttribute(CoreNode.IS_BEING_DOWNLOADED, false))
            taskNode.clearAttribute(CoreNode.IS_BEING_DOWNLOADED);
        return taskNode;
    }

    /**
     * Null-safe; marks the node so getTaskForDevice no longer treats it as the target's reusable
     * task node.
     */
    private static CoreNode setIsBeingDownloaded(CoreNode taskNode) {
        if (taskNode != null)
            taskNode.setBooleanAttribute(CoreNode.IS_BEING_DOWNLOADED, true);
        return taskNode;
    }

    /**
     * Clears every task node's download mark and moves pending or active nodes to suspended, then
     * commits once. Failures become CoreIntegrityException.
     */
    protected void clearIsBeingDownloadedAttributes() {
        CoreDataSession tmpSession = null;
        try {
            tmpSession = getWorkingDataSession(1);

            CoreNode tasksBase = getTasksBase(tmpSession);
            List<CoreNode> tasks = tasksBase.getChildren();

            for (CoreNode aTask : tasks) {
                clearIsBeingDownloaded(aTask);
                // A node with no stored state is read as active, so it also ends up suspended.
                String strWaitState = aTask.getAttribute(CoreNode.WAIT_STATE, NetworkWaitState.active.name());
                NetworkWaitState nodeWaitState;
                try {
                    nodeWaitState = NetworkWaitState.valueOf(strWaitState);
                } catch (IllegalArgumentException e) {
                    // An unrecognised stored state is left as it is; requeueing skips and reports it.
                    continue;
                }
                if ((nodeWaitState == NetworkWaitState.pending) || (nodeWaitState == NetworkWaitState.active))
                    aTask.setAttribute(CoreNode.WAIT_STATE, NetworkWaitState.suspended.name());
            }

            commit(tmpSession);
        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException("Cannot create work session", e);
        } catch (CJDataValueException e) {
            throw new CoreIntegrityException("Cannot create work session", e);
        } finally {
            close(tmpSession);
        }
    }

    /**
     * Increments the shared counter under the write lock; initialize resets it to 0 when the
     * database opens.
     */
    public static void signalNetworkActionStart() {
        try {
            acquireWriteLock();
            activeDownloadCount++;
        } finally {
            freeWriteLock();
        }
    }

    public static void signalNetworkActionEnd() {
        try {
            acquireWriteLock();
            activeDownloadCount--;
        } finally {
            freeWriteLock();
        }


    }

    /**
     * Returns the counter as currently set by signalNetworkActionStart and signalNetworkActionEnd.
     */
    public static int getNetworkActionCount() {
        return activeDownloadCount;
    }

    /**
     * Returns the external session when one was given, otherwise opens a new session with the
     * given flags that the caller must close.
     */
    protected CoreDataSession getWorkingDataSession(int openFlags) throws CoreDatabaseException {
        if (externalDataSession != null) return externalDataSession;
        return CoreDataSession.open(openFlags);
    }

    /**
     * Only sessions opened here are closed; the external session and null are ignored.
     */
    public void close(CoreDataSession session) {
        if (session != null && session != externalDataSession)
            session.close();
    }

    /**
     * The external session and null are skipped. These commits do not notify the session's change
     * listeners, so changes are announced through the request update methods and controller
     * notifiers instead.
     */
    private void commit(CoreDataSession session) {
        if (session != null && session != externalDataSession)
            session.commitWithNoSessionChangeListenerNotification();
    }

}
