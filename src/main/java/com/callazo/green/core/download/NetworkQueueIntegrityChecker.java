/*
 * Repairs the persisted download queue and its in-memory counterpart. scanAndFixBadTasks collects
 * bad task entries under the queue write lock, then deletes and logs them and commits after the
 * lock is released. An entry is bad when it has no tasks, a missing or done wait state, a stale
 * active state or a target that is missing or no longer downloadable. A second locked pass,
 * enabled by a product property, drops finished in-memory requests that have no matching database
 * entry. parkNetworkTasksForShutdown moves pending requests to suspended.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeLockedException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkQueueIntegrityChecker {
    private static final CJTrace trace = new CJTrace(NetworkQueueIntegrityChecker.class);
    /**
     * Read once when the class loads and defaults to true.
     */
    private static final boolean optionalCleanMemQ =
            CJProduct.getBooleanProperty("download.clean.memq", true);

    public void parkNetworkTasksForShutdown() {
        // Only pending entries change; active entries keep their state.
        DownloadQueueManager.getInstance().transitionAllFromTo(NetworkWaitState.pending, NetworkWaitState.suspended);
    }

    public void scanAndFixBadTasks(boolean startup) {
        // The session is closed on every exit, and database errors are logged as a fault instead
        // of being thrown.
        try (final CoreDataSession session = CoreDataSession.open(5)) {
            List<CoreNode> badTasks;
            //get locks and scan, then release
            try {
                // The lock covers only the scan; deletion and the commit happen after it is
                // released.
                DownloadQueueManager.acquireWriteLock();
                badTasks = findBadTasks(DownloadQueueManager.getTasksBase(session), startup);
            } finally {
                DownloadQueueManager.freeWriteLock();
            }

            if (trace.detail) trace.info("Running scanAndFixBadTasks: before clearing tasks: " + badTasks.size());
            // The session is committed only when at least one entry was found and deleted.
            if (badTasks.size() > 0) {
                logBadList(badTasks);
                session.commit();
            }

            //get locks and clean, then release
            try {
                DownloadQueueManager.acquireWriteLock();

                if (optionalCleanMemQ) {
                    cleanOrphansOffMemQIfNecessary(session);
                }
            } finally {
                DownloadQueueManager.freeWriteLock();
            }
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Failed to scan download lists", e);
        }
    }

    private static List<CoreNode> findBadTasks(CoreNode listBase, boolean startup) {

        List<CoreNode> results = new ArrayList<CoreNode>();

        final List<CoreNode> tasks = listBase.getChildren();
        for (CoreNode entry : tasks) {
            String task = entry.getAttribute(CoreNode.TASK);
            String state = entry.getAttribute(CoreNode.WAIT_STATE);

            // An empty task string or one made only of dashes counts as having no tasks, e.g. ""
            // and "---" both match.
            if (task == null || task.matches("^-*$")) {
                if (DownloadQueueManager.getNetworkActionCount() > 0 && NetworkWaitState.active.name().equalsIgnoreCase(state)) {
                    // a network action is running, so an active entry without tasks is left alone
                    continue;
                }
                results.add(entry);
                continue;
            }

            // A missing state or a done state marks the entry bad regardless of its tasks.
            if (state == null || state.equalsIgnoreCase(NetworkWaitState.done.name())) {
                results.add(entry);
                continue;
            }

            // outside of startup an active entry is bad when no network action is running
            if (!startup && DownloadQueueManager.getNetworkActionCount() == 0 &&
                    state.equalsIgnoreCase(NetworkWaitState.active.name())) {
                results.add(entry);
                continue;
            }

            // Entries that pass the state checks are judged by their target: a missing target
            // attribute and a target rejected by assertDownloadableNode both mark the entry bad.
            try {
                // get 'target' attribute of this node - throws if it does not exist
                CoreNode targetNode = entry.getCoreNodeAttribute(CoreNode.TARGET);
                // can the target still be downloaded?
                try {
                    DownloadQueueManager.assertDownloadableNode(targetNode);
                } catch (IllegalNetworkTaskException e) {
                    results.add(entry);
                }
            } catch (CoreNotFoundException e) {
                results.add(entry);
            }
        }
        return results;
    }

    private static void logBadList(List<CoreNode> badTasks) throws CoreDatabaseException {
        // Details are read before delete so the log still holds the entry's attributes.
        for (CoreNode badItem : badTasks) {
            String details = "Corrupt data on download list deleted: "
                    + badItem.getReferenceName() + " TASK="
                    + badItem.getAttribute(CoreNode.TASK) + " TARGET="
                    + badItem.getAttribute(CoreNode.TARGET);

            details += "    [ " + badItem.toStringVerbose() + " ] ";

            try {
                badItem.delete();
            } catch (CoreNodeLockedException e) {
                // A locked node is reported as a fault and the loop continues with the next item.
                CJProduct.logFault("Locked node detected during delete of bad task list item. details=[" + details + "]", e);
            }

            // Error 1002 is logged for every bad item, including one whose delete failed.
            ErrorManager.logError(1002, details);
        }
    }

    private static List<ServiceWorkerFutureTask<NetworkServiceRequest>> getListOfOrphanRequests(CoreDataSession session) {
        DownloadQueueManager dlQm = DownloadQueueManager.getInstance();
        // collect the in-memory queue items that have no matching entry in the download database
        List<ServiceWorkerFutureTask<NetworkServiceRequest>> allDownloadMemTasks = Collections.emptyList();
        try {
            final List<CoreNode> allDownloadTasks = dlQm.getAllDownloadTasks(session);

            // This list is trimmed below, and what remains is returned as the orphans.
            allDownloadMemTasks = DownloadQueueManager.getMemQueueCopy();
            if (trace.detail)
                trace.info("Starting evaluation of orphan MEMQ items: " + allDownloadMemTasks.size());

            NetworkServiceRequest oReq = null;

            for (CoreNode child : allDownloadTasks) {
                String downloadPathId = child.getAttribute(CoreNode.TARGET);

                oReq = null;
                int index;
                // Linear search for the first in-memory request with the entry's path; each
                // database entry removes at most one, so two requests for one path against one
                // entry leave one as an orphan.
                for (index = 0; index < allDownloadMemTasks.size(); index++) {
                    NetworkServiceRequest request = allDownloadMemTasks.get(index).getRequest();
                    if (request.getId().getPath().equals(downloadPathId)) {
                        oReq = request;
                        break;
                    }
                }

                if (oReq != null) {
                    // index still points at the match because the loop stopped with break.
                    allDownloadMemTasks.remove(index);
                }
            }
        } catch (CoreNotFoundException e) {
        }
        // After a CoreNotFoundException the list built so far is returned, which is empty when the
        // database lookup failed before the queue copy was taken.
        if (trace.detail)
            trace.info("Finished evaluation of orphan MEMQ items.  Found: " + allDownloadMemTasks.size());

        return allDownloadMemTasks;
    }

    private static void cleanOrphansOffMemQIfNecessary(CoreDataSession session) {
        DownloadQueueManager dlQm = DownloadQueueManager.getInstance();

        final List<ServiceWorkerFutureTask<NetworkServiceRequest>> allDownloadMemTasks = getListOfOrphanRequests(session);

        for (ServiceWorkerFutureTask<NetworkServiceRequest> oReq : allDownloadMemTasks) {
            if (trace.detail)
                trace.info("Queued MEMQ item: " + oReq.getRequest().getId() + " - state:" + oReq.getRequest().getWaitState() + " pri:" + oReq.getRequest().getPriority());

            // remove only finished orphan requests from MEMQ
            if (oReq.getRequest().getWaitState().isFinished()) {
                // Orphans that are not finished stay on the queue even though no database entry
                // matches them.
                dlQm.removeRequest(oReq);
            }
        }
    }
}
