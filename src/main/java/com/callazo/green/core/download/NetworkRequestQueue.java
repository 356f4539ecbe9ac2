package com.callazo.green.core.download;

import com.callazo.green.cachemanager.Cache;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;
import com.callazo.green.serviceframework.ServiceRequestQueue;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * This class implements ServiceRequestQueue for network download requests. The requests themselves are held
 * in the download cache of the DownloadQueueManager.
 * </p>
 * @see DownloadQueueManager
 */
public class NetworkRequestQueue implements ServiceRequestQueue
{
    private static final CJTrace trace = new CJTrace(NetworkRequestQueue.class);


    private boolean readyState = false;

    public NetworkRequestQueue(){    }

    @SuppressWarnings({"ReturnOfNull", "EmptyCatchBlock"})
    public ServiceWorkerFutureTask findNextExecutableRequest(SemaphoreRequestSelector semaphore)
    {
        // Until setReadyState(true) is called the queue hands out nothing, so the scheduler sees
        // an empty queue.
        if (!readyState)
            return null;

        // With no network action running, stale tasks are repaired before selection so the visit
        // below does not pick a task left in a bad state.
        if (DownloadQueueManager.getNetworkActionCount() == 0)
            new NetworkQueueIntegrityChecker().scanAndFixBadTasks(false);

        // The write lock is taken before the try would be safer to reason about, but as written
        // freeWriteLock in the finally also runs if acquireWriteLock throws.
        try
        {
            //lock the queue - we lock it with a write lock to prevent any modification of the cache.
            //but we need to write lock later, so we have to use write locks from here forward.
            DownloadQueueManager.acquireWriteLock();

            // A one-element array lets the anonymous visitor hand back its choice, since it can
            // only capture effectively final locals.
            final Object[] nextTask = {null};

            // Cancelled keys are gathered here and removed after visitAll, so the cache is not
            // changed while it is being visited.
            final List<Integer> cancelledRequests = new ArrayList<>();

            // Get a reference to the download cache
            final Cache<Integer, DownloadServiceWorkerFutureTask> downloadRequestCache =
                    DownloadQueueManager.getDownloadCache();

            // The set is always empty as built, so the child-downloading checks in
            // findRouterRequest never skip a request.
            Set<Long> routersWithChildrenActivelyDownloading = getSetOfRoutersWithChildrenActivelyDownloading(downloadRequestCache);

            //Here's where I figure out the next download to run
            if (trace.detail)
                trace.info("********* Selecting next executable from pending *********");

            // The visit stops at the first request that is chosen and passes the semaphore, so the
            // cache's visiting order decides which pending request runs first.
            downloadRequestCache.visitAll(new Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>()
            {
                public boolean visit(Integer key, DownloadServiceWorkerFutureTask value)
                {
                    NetworkServiceRequest request = value.getRequest();

                    // Requests already active or not yet queued are passed over and the visit
                    // continues.
                    if (!request.isOnRequestQueueAsPending())
                        return true;

                    if (request.getWaitState().isCancelled())
                    {
                        //collected here and removed from the cache after the visit
                        cancelledRequests.add(key);
                    }
                    else if (readyState && request.getWaitState().isQueued())
                    {
                        // This may return a pending ancestor router's task instead of this one, or
                        // null when an ancestor is already downloading.
                        DownloadServiceWorkerFutureTask nextDownload = findRouterRequest(value, downloadRequestCache, routersWithChildrenActivelyDownloading);
                        // A candidate refused by the semaphore is left pending and the visit goes
                        // on to later entries.
                        if(nextDownload != null && semaphore.isValidRequest(nextDownload.getRequest()))
                        {
                            nextDownload.getRequest().setIsOnRequestQueueAsPending(false);
                            nextDownload.getRequest().setIsOnRequestQueueAsActive(true);
                            // The pending and active flags are flipped under the write lock, so
                            // the same task cannot be selected twice.
                            nextTask[0] = nextDownload;
                            if (trace.general)
                                trace.info("Selected for download " + nextDownload.getRequest().getDbid()
                                        + " - " + nextDownload.getRequest().getPathToDownload()
                                        + " pri=" + nextDownload.getRequest().getPriority());
                            // Returning false ends visitAll once a task is chosen.
                            return false;
                        }
                        else if(nextDownload != null && trace.detail)
                        {
                            trace.info("Rejected for download, semaphore locked " + nextDownload.getRequest().getDbid()
                                    + " - " + nextDownload.getRequest().getPathToDownload());
                        }
                    }
                    return true;
                }
            });

            //Remove the cancelled requests from the cache
            for (Integer cancelledRequest : cancelledRequests)
            {
                downloadRequestCache.remove(cancelledRequest);
            }

            if (nextTask[0] == null && trace.general)
                trace.info("Nothing selected for download ");

            // Null means nothing runnable: not ready, all blocked by the semaphore or by active
            // parents, or an empty cache.
            return (ServiceWorkerFutureTask) nextTask[0];
        }
        finally
        {
            // The lock is freed on every exit, including a runtime exception thrown while
            // visiting.
            DownloadQueueManager.freeWriteLock();
        }
    }

    @NotNull
    private Set<Long> getSetOfRoutersWithChildrenActivelyDownloading(Cache<Integer, DownloadServiceWorkerFutureTask> downloadRequestCache)
    {
        Set<Long> routersWithChildrenActivelyDownloading = new HashSet<>();
        // Always returns an empty set.
        return routersWithChildrenActivelyDownloading;
    }

    // Returns a stack of devices, with the actual device we're interested in at top of stack.
    static Stack<CoreNode> findDeviceChain(CoreNode devNode){
        Stack<CoreNode> rVal = new Stack<CoreNode>();
        if(devNode == null){
            return rVal;
        }

        CoreNode closestAncestorRouterNode = devNode;

        // The starting device is always pushed, even when it is not in category 4096, so the
        // target device is at the bottom and the highest matching ancestor is on top.
        do {
            rVal.push(closestAncestorRouterNode);
            // Each step up goes through getParent() twice, so this assumes every pushed node has a
            // grandparent.
            closestAncestorRouterNode = closestAncestorRouterNode.getParent().getParent();

            // keep going up the ancestors while they are routers
        } while (closestAncestorRouterNode.isInCategory(4096));

        return rVal;
    }

    @SuppressWarnings({"EmptyCatchBlock"})
    @Nullable
    private DownloadServiceWorkerFutureTask findRouterRequest(DownloadServiceWorkerFutureTask task, final Cache<Integer, DownloadServiceWorkerFutureTask> downloadRequestCache,
                                                              Set<Long> routersWithChildrenActivelyDownloading)
    {
        // The fallback is the request itself, used when the chain is walked without finding its
        // own node or when the database lookup fails.
        DownloadServiceWorkerFutureTask rVal = task;
        CoreDataSession session = null;
        try
        {
           // Each call opens its own session and closes it in the finally block.
           session = CoreDataSession.open();
           CoreNode targetNode = session.getNode(task.getRequest().getDbid());
           // The node is widened to its device, so a request for a point below a device is matched
           // against that device in the chain.
           targetNode = targetNode.findMyDevice();
           if(trace.detail)
                trace.info("Asking to download " + targetNode.getDbid() + " - " + targetNode.getPath());

            Stack<CoreNode> deviceChain = findDeviceChain(targetNode);

            // Popping takes the highest ancestor first, so pending parents are preferred over
            // their children.
            while(deviceChain.size() > 0) {
                CoreNode topDevice = deviceChain.pop();
                // Reaching the requested node means no ancestor above it is active or pending, so
                // the request itself can run.
                if(topDevice.getDbid() == task.getRequest().getDbid()){
                    // first, check to see if children are actively downloading
                    if(routersWithChildrenActivelyDownloading.contains(task.getRequest().getDbid())){
                        // Kick this off until later, because one of the children is actively downloading.
                        if(trace.detail)
                            trace.info("Skip download because a child of this device is downloading " + topDevice.getDbid() + " - " + topDevice.getPath());
                        return null;
                    }
                    return task;
                }

                DownloadServiceWorkerFutureTask nextLevelTask = downloadRequestCache.getUnique(
                        downloadRequestCache.getSearchable().findSearchAttribute("dbid"), topDevice.getDbid());
                // Only ancestors that have their own task in the cache, found by dbid, can block
                // or replace the request.
                if(nextLevelTask != null){
                    NetworkServiceRequest request = nextLevelTask.getRequest();

                    // An ancestor still downloading blocks the whole chain under it, so null is
                    // returned and the visitor goes on to other requests.
                    if(request.isOnRequestQueueAsActive() && !request.getWaitState().isFinished()){
                        if(trace.detail)
                            trace.info("Skip download because this parent is downloading " + topDevice.getDbid() + " - " + topDevice.getPath());
                        return null;                        
                    }
                    else {

                        // first, check to see if children are actively downloading
                        if(routersWithChildrenActivelyDownloading.contains(task.getRequest().getDbid())){
                            // Don't download this, and don't kick off the parent, either, because a child is actively downloading.
                            if(trace.verbose)
                                trace.info("Continue looking down the stack because a child of this router is downloading " + topDevice.getDbid() + " - " + topDevice.getPath());
                            continue;
                        }

                        else if (request.isOnRequestQueueAsPending() && !request.getWaitState().isCancelled()){
                            // A pending, uncancelled parent that is queued is run in place of the
                            // child; a parent that is not queued is passed over and the walk goes
                            // on down.
                            if(readyState && request.getWaitState().isQueued()) {
                                if(trace.detail)
                                    trace.info("Parent is pending, download it instead " + topDevice.getDbid() + " - " + topDevice.getPath());
                                return nextLevelTask;
                            }
                        }
                    }
                }
            }

        }
        catch (CoreDatabaseException e)
        {
            rVal = task;
            trace.error("Can't determine top level router, defaulting to current request. " + task.getRequest().getDbid()
                    + " - " + task.getRequest().getPathToDownload(),
                    e);
        }

        finally
        {
            if(session!=null)
                session.close();
        }

        return rVal;
    }

    public void setReadyState(boolean in)
    {
        readyState = in;
    }

    public ServiceWorkerFutureTask addRequest(ServiceWorkerFutureTask r)
    {
        NetworkServiceRequest request = ((NetworkServiceRequest) r.getRequest());
        // Only requests still pending are marked as pending on the queue; other requests are
        // returned without their flags being changed.
        if(request.getWaitState() == NetworkWaitState.pending)
        {
            ((NetworkServiceRequest) r.getRequest()).setIsOnRequestQueueAsPending(true);
            ((NetworkServiceRequest) r.getRequest()).setIsOnRequestQueueAsActive(false);
        }
        return r;
    }

    /*
     * Returns the number of active or pending downloads.
     */
    public int size()
    {
        try
        {//since we're just reading we can use a read lock.
            DownloadQueueManager.acquireReadLock();
            return DownloadQueueManager.getInstance().activeOrPendingDownloadCount();
        }
        finally
        {
            DownloadQueueManager.freeReadLock();
        }
    }


    public void cancelAll()
    {
        // The tasks are parked for shutdown through the integrity checker rather than cancelled.
        new NetworkQueueIntegrityChecker().parkNetworkTasksForShutdown();
    }

    /*
            * Currently not used, but needed to implement the full interface
            */
    public Object atomicCull(Object object)
    {
        return null;
    }

    public boolean hasCapacity()
    {
        return true;
    }

    public int getCapacityLimit()
    {
        return Integer.MAX_VALUE;
    }

    /*
    * This is called AFTER cancelAll() so the preferred way to call it is to call clear directly, and assume cancelAll
    * has been called previously.
    */
    public void clear()
    {
        try
        {
            DownloadQueueManager.acquireWriteLock();
            DownloadQueueManager.getDownloadCache().removeAll();
        }
        catch (Exception e)
        {
        }
        finally
        {
            DownloadQueueManager.freeWriteLock();
        }
    }


    public boolean cancel(CJServiceRequest r)
    {
        return false;
    }

    /*
     * Return true if this queue contains the request
     */
    public boolean contains(CJServiceRequest request)
    {
        try
        {
            DownloadQueueManager.acquireReadLock();
            // The lookup key is the request's priority, so this is true whenever any cache entry
            // has that priority as its key.
            return DownloadQueueManager.getDownloadCache().containsKey(request.getPriority());
        } finally
        {
            DownloadQueueManager.freeReadLock();
        }
    }

    /*
     * Returns a dump of the queue
     */
    public CJServiceRequest[] getQueueDump(int size)
    {
        return new CJServiceRequest[0];
    }
}
