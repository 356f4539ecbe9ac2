package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.handler.OnCommitHandler;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.field.TrendDataSession;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.ServiceRequestCountMonitor;

import gnu.trove.TLongObjectHashMap;

import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CoreNode's cannot be retrieved from the database directly.  The recommended
 * way to access node data is through an instance of this class.  When dealing
 * with core data instances directly, please keep the following in mind:
 * <ul>
 *  <li>Newly created nodes only appear after commit is called on the session</li>
 *  <li>Deleted nodes only get their values deleted after commit is called on
 *      the session</li>
 *  <li>Changes will get persisted only after commit is called on the session</li>
 *  <li>Committed changes are propagated to the other sessions</li>
 * </ul>
 */
public abstract class CoreDataSession implements AutoCloseable {
    private static final CJTrace trace = new CJTrace(CoreDataSession.class);

    public static final int CONTEXT_NORULE = 0;// the rule enforcement is supposed to work by iterating
                                               // through all the children of the starting node - from the root.
                                               // Some of the objects are transient and represent information that
                                               // is added temporarily for the system to improve the performance. This
                                               // context is defined as Not Checking against Rules.
    public static final int CONTEXT_STANDARD= 1;

    public static final int OPEN_WRITABLE = 1;
    public static final int OPEN_NODETYPECHANGE = 2;
    public static final int OPEN_NOAUDIT = 4;
    public static final int OPEN_USEFIELD = 8;
    public static final int OPEN_USETREND = 16;
    public static final int OPEN_DONT_AUTOMARK_PARS = 32;

    private static final UserSession internalUserSession = new ServiceUserSession("Internal");
    private static final Object commitLock = new Object();
    protected static final AtomicInteger sessionCount = new AtomicInteger(0);

    public static boolean trackStacks = false;

    public interface TempSessionWorker {
        void doWork(CoreNode tempSessionNode);
    }


    protected static interface NodeMap<N extends CoreNode> {

        void put(N node);

        N get(long dbid);

        boolean remove(N node);

        int size();

        boolean isEmpty();

        Iterator<N> values();
    }

    protected static interface GlobalRefMap<N extends CoreNode> {

        void put(N node);

        void put(String refName, N node);

        N get(String refName);

        boolean remove(String refName);

        boolean remove(N node);
    }


    /**
     * Opens a new Core data session with default rights and the system operator.
     * @return the session object
     */
    public static CoreDataSession open() throws CoreDatabaseException {
        return open(internalUserSession, 0);
    }

    /**
     * Opens a new Core data session with the passed in OPEN_* flags and the system operator.
     * @return the session object
     */
    public static CoreDataSession open(int openFlags) throws CoreDatabaseException {
        return open(internalUserSession, openFlags);
    }

    public static CoreDataSession open(UserSession userSession) throws CoreDatabaseException {
        return open(userSession, 0);
    }

    /**
     * Flags are OR'd bit values. Without OPEN_WRITABLE the session is read only. If both
     * OPEN_USEFIELD and OPEN_USETREND are given, only the field data session is opened. For
     * example, OPEN_WRITABLE | OPEN_NOAUDIT (1 | 4 = 5) gives a writable session with auditing
     * off.
     */
    public static CoreDataSession open(UserSession userSession, int openFlags) throws CoreDatabaseException {
        if (userSession == null)
            throw new IllegalArgumentException("user session cannot be null");

        CoreDataSession session = new WeakDataSession(userSession);

        if ((openFlags & OPEN_WRITABLE) == 0)
            session.setReadonly();

        if ((openFlags & OPEN_NODETYPECHANGE) != 0) {
            session.isNodeTypeChangeMode = true;
        }

        if ((openFlags & OPEN_NOAUDIT) != 0) {
            session.setAuditEnabled(false);
        }

        if ((openFlags & OPEN_USEFIELD) != 0)
            session.useFieldDataSession();
        else if ((openFlags & OPEN_USETREND) != 0)
            session.useTrendDataSession(null);

        if ((openFlags & OPEN_DONT_AUTOMARK_PARS) != 0)
            session.setAutoMarkPars(false);

        return session;
    }

    /**
     * This copies the settings of protoSession into a new session: user, field and trend data
     * sessions, read-only state, node type change mode, audit state and log, context, and auto
     * par-marking. Cached nodes and uncommitted changes are not copied.
     */
    public static CoreDataSession open(CoreDataSession protoSession) throws CoreDatabaseException {
        CoreDataSession session = new WeakDataSession(protoSession.getUserSession());

        // A session made from a prototype can carry both a field and a trend data session, unlike
        // open(UserSession, int), where the two are exclusive.
        if (protoSession.hasFieldDataSession())
            session.useFieldDataSession(protoSession.getFieldDataSession());
        if (protoSession.hasTrendDataSession())
            session.useTrendDataSession(protoSession.getTrendDataSession());

        if (protoSession.isReadonly())
            session.setReadonly();

        session.isNodeTypeChangeMode = protoSession.isInNodeTypeChangeMode();

        session.setAuditEnabled(protoSession.isAuditEnabled());

		if (protoSession.getAuditLog() != null) {
            session.setAuditLog(protoSession.getAuditLog());
        }

        session.setContext(protoSession.getContext());

        session.autoMarkPars = protoSession.autoMarkPars;
        return session;
    }


    public Operator getOperator() {
        return userSession.getOperator();
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public int getContext() { return context; }

    public void setContext(int newContext) {context = newContext;}

	/**
	 * This constructor is for the root session. It resets the global session counter and the dbid
	 * generator, so child sessions get ids starting again at 1.
	 */
	protected CoreDataSession() {
		userSession = internalUserSession;
		sessionId = 0;
        sessionCount.set(0);
        CoreDbid.resetDbid();
	}

	protected CoreDataSession(UserSession _userSession) {
        // The ids come from a shared atomic counter, so each session opened after the root gets a
        // distinct id. Locks in the root session are released by this id.
        sessionId = sessionCount.incrementAndGet();
        userSession = _userSession;
        dirtyDataList = new DirtyDataList();
        temporaryDirtyDataList = new DirtyDataList();
        // The creation stack is kept only when tracing or stack tracking is on. close() chains the
        // close stack onto it, so a later ZombieException can show where the session was opened
        // and where it was closed.
        if (trackStacks || trace.on)
            lifecycleStackTrace = new Throwable(toString() + " Creation Stack Tracer (created on " + new Date() + ")");

        if (trace.verbose)
            trace.info(toString() + " constructed by: ", lifecycleStackTrace);
    }

    public int countNodesInCache() {
        return all.size();
    }

    public void visitAllNodesInCache(CoreNodeUtility.INodeTester tester) {
        synchronized(sessionLock) {
            checkHealth();
            for (Iterator it = all.values(); it.hasNext();)
                tester.processThisNode((CoreNode) it.next());
        }
    }

	/**
	 * The list is copied and cleared under the lock, and the listeners are called outside it. A
	 * listener that changes temporary nodes again adds to a fresh list instead of the one being
	 * walked.
	 */
	public void doTemporaryDirtyDataNotification() {
        List<DirtyData> ddList; // the list to process
        synchronized(sessionLock) {
            checkHealth();
            if (temporaryDirtyDataList.isEmpty())
                return;

            ddList = new ArrayList<DirtyData>(temporaryDirtyDataList.getList());
            temporaryDirtyDataList.clear();
        }  // synchronized

        notifyListenersOfChangedDbids(myListeners, ddList);
	}
	
    /**
     * Each session is told in turn. A closed session is skipped silently, and a failure in one
     * session is logged, so the remaining sessions are still updated.
     */
    private void notifySessions(List<CoreDataSession> allSessions, List<DirtyData> dirtyData) {
        for(CoreDataSession childSession : allSessions) {
            try {
                if (trace.detail)
                    trace.info("Notifying changes to " + childSession);
                childSession.changedDbids(dirtyData, this);
            }
            catch(ZombieException e) {
                // Child session has been closed out from under us.  Nothing we can
                // do to propagate changes.
            }
            catch(Exception e) {
                CJProduct.logFault("Exception while notifying " + childSession + " of changes.",e);
                // don't let one bad notification mess this one up
            }
        }
    }

    private void notifyFieldDataSession(FieldDataSession fds, List<DirtyData> dirtyData) {
        try {
            if (fds != null) {
                if (trace.detail)
                    trace.info("Notifying FieldDataSession for " + toString());
                fds.changedDbids(dirtyData);
            }
        } catch (Exception e) {
            CJProduct.logFault("Exception while notifying FieldDataSession for " + toString() + " of changes.", e);
        }
    }
    private void notifySessionChangeListeners(List<CoreDataSession> allSessions, List<DirtyData> dirtyData) {
        for (CoreDataSession childSession : allSessions) {
            ListenerList<SessionChangeListener> childListeners = childSession.myListeners;
            if (childListeners != null) {
                notifyListenersOfChangedDbids(childListeners, dirtyData);
            }
        }

    }
    /**
     * Null entries in the listener list are skipped. A ZombieException means the listener belongs
     * to a closed session, so it is ignored rather than logged.
     */
    private void notifyListenersOfChangedDbids(ListenerList<SessionChangeListener> listeners, List<DirtyData> dirtyDbids) {
        for (SessionChangeListener aListener : listeners) {
            if ( aListener != null ) {
                try {
                    aListener.changedDbids(dirtyDbids);
                } catch (ZombieException e) {
                    // Listener is attached to a dead session.  This is a valid scenario.
                } catch (Exception e) {
                    CJProduct.logFault("Exception while notifying listener " + aListener + " of changes to " + toString() + ".", e);
                }
            }
        }

    }
    /**
     * This is the same as commit(), except that the SessionChangeListeners of all sessions are not
     * called. Other sessions still get their caches updated through changedDbids, and the field
     * data session is still told.
     */
    public void commitWithNoSessionChangeListenerNotification() {
        try {
            commit(null,false);
        } catch (CJException e) {
            CJProduct.logFault("Exception occurred during commit and was not expected or handled. ",e);
        }
    }

    public void commit() {
        commit(null);
    }

    /**
     * Nodes in dontReleaseLocks keep their locks after the commit; null releases all locks. A
     * CJException is logged, not rethrown, so callers cannot tell a failed commit from a
     * successful one.
     */
    public void commit(List<CoreNode> dontReleaseLocks) {
        try {
            commit(dontReleaseLocks, true);
        } catch (CJException e) {
            CJProduct.logFault("Exception occurred during commit and was not expected or handled. ",e);
        }
    }

    /**
     * Commit order: flush audit, hand delta overrides to the root session, merge new, changed and
     * deleted nodes into the root cache, notify the other sessions, release locks, then clear
     * local tracking. The field data session and change listeners are told outside the locks, and
     * on-commit handlers always run in the finally block, even when the commit returns early or
     * throws.
     */
    private void commit(List<CoreNode> dontReleaseLocks, boolean notifySessionChangeListeners) throws CJException {
        checkNotRootSession("commit");

        try
        {
            List<CoreDataSession> allSessions;
            List<DirtyData> dirtyDataListCopy;

            // Acquire commit lock to prevent root commit messing up our tree
            synchronized (commitLock) {
                synchronized (sessionLock) {
                    checkHealth();
                    checkNotReadOnly();

                    // If no changes made, return
                    if (!hasChanges()) {
                        // With nothing to commit, locks are still released, except those in
                        // dontReleaseLocks, so a no-op commit does not leave nodes locked.
                        getRootSession().releaseLocks(sessionId, dontReleaseLocks);
                        return;
                    }

                    if (trace.verbose)
                        trace.info("Entering commit for " + toString());

                    // Flush audit details
                    flushAuditDetails();
                    // The session list is taken here, before the root cache is changed, so every
                    // session that existed when this commit began gets the change notice,
                    // including this one.
                    allSessions = Collections.unmodifiableList(getRootSession().getAllSessions()); // This must be done while cache is still in its pre-commit state
                    // This is a copy because dirtyDataList is cleared further down in this block,
                    // while the sessions, the field data session and the listeners are only told
                    // about the changes after that.
                    dirtyDataListCopy = Collections.unmodifiableList(new ArrayList<DirtyData>(dirtyDataList.getList())); // Needed since it is reset before all changedData processed

                    try {

                        // Compute delta overrides
                        computeDeltaOverrides(newNodes);
                        computeDeltaOverrides(cows);     // Could have modified master, so do rest

                        // Merge changes with root session
                        // Sync on root session's session lock to prevent other threads from trying
                        // to merge our new and changed nodes into the cache at the same time
                        synchronized (getRootSession().sessionLock) {
                            getRootSession().copyNewNodes(newNodes);
                            getRootSession().copyCows(cows);
                            getRootSession().copyDeletedNodes(deletedNodes);
                            RootSessionEquipmentAndDeviceCache.copyChanges(eqAndDeviceCache);
                            eqAndDeviceCache.clear();
                        }

                        // The delta info was handed to the root session in computeDeltaOverrides.
                        // Dropping it here keeps this session from holding a second reference
                        // after commit.
                        removeDeltaOverrides(newNodes);
                        removeDeltaOverrides(cows);

                        // Make sure other sessions find out about this
                        notifySessions(allSessions, dirtyDataListCopy);

                        // Release locks before clearing state.
                        getRootSession().releaseLocks(sessionId, dontReleaseLocks);

                        // Reset tracking lists for next session usage
                        cows.clear();
                        deletedNodes.clear();
                        newNodes.clear();
                        dirtyDataList.clear();

                    } catch (Throwable t) {  // catch Throwable to have a last ditch effort to keep the cache in a good state

                        // Should only come here if there is a software bug or if there is
                        // a problem with the JDBC driver.  In either case we are potentially
                        // compromising the integrity of the database, so we shut down the system.

                        String msg = "Catastrophic exception during commit. Halting server to protect integrity of the database.";
                        if (trace.general)
                            trace.error(msg, t);
                        getRootSession().logCriticalError(1004, msg + CJIO.traceToString(t));

                        getRootSession().close();
                        Core.fatalError(msg, t, CoreApp.ExitCode.SHUTDOWN_AND_RESTART);
                    }  // end try

                    // The link table changes are committed while both locks are still held. This
                    // happens after the merge, so it also runs on the no-op path only through the
                    // early return above, which skips it.
                    linkTable.commitChanges();

                }  // synchronized
            }  // synchronized

            // Listeners run outside both locks, so a listener that calls back into a session
            // cannot deadlock against a commit in progress.
            notifyFieldDataSession(fieldDataSession, dirtyDataListCopy);
            if (notifySessionChangeListeners) {
                notifySessionChangeListeners(allSessions, dirtyDataListCopy);
            }

        } finally {
            // It is important to make sure that on commit tasks are run before returning
            processOnCommitList();
        }

        // Implicit commit to database
        if (CoreDatabaseServer.implicitlyCommitRootToDB())
            getRootSession().commitRootToDB();

        if (trace.verbose)
            trace.info("Exiting commit for " + toString());
    }

    /**
     * Both fields are nulled by close(), so this reports false on a closed session instead of
     * throwing.
     */
    public boolean hasChanges() {
		final boolean dirty = dirtyDataList != null && !dirtyDataList.isEmpty();
		final boolean linked = linkTable != null && linkTable.hasChanges();
        return dirty || linked;
    }

    /**
     * The handlers run under the list's own monitor, not sessionLock. Any failure is logged, the
     * remaining handlers still run, and the list is emptied afterwards, so each handler runs at
     * most once.
     */
    private void processOnCommitList() {
        if (onCommitList != null) {
            synchronized(onCommitList) {
            	for(Iterator<OnCommitHandler> it = onCommitList.iterator(); it.hasNext();) {
                    OnCommitHandler task = it.next();
                    try {
                        task.doWork();
                    } catch (Exception e) {
                        String msg = "Error executing \"on commit\" handler for " + toString() + ".  Reason: ";
                        CJProduct.logFault(msg,e);
                        logError(0, msg, e);
                    }
                }
                onCommitList.clear();
            }
        }
    }

	/**
	 * A session that was never closed is closed here, so its locks in the root session are
	 * released. When a creation stack was recorded, or in developer builds, the missed close is
	 * logged.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// If session hasn't been closed, do it for them so that its locks are released.
        if (isHealthy()) {
			close();
			if (CJProduct.isDeveloper() || lifecycleStackTrace != null) {
                CJProduct.logFault("Finalizer has closed data session.", lifecycleStackTrace);
            }
		}
	}

	@Override
	public void close() {
        // A second close returns at once. dead is set under sessionLock, so checkHealth in other
        // threads sees it before the fields are nulled below.
        synchronized(sessionLock) {
            // If the session is closed twice, return.
            if(dead) {
                return;
            }

            // Free all locks
            getRootSession().releaseLocks(sessionId, null);
            if (trackStacks || trace.on || lifecycleStackTrace != null)
                lifecycleStackTrace = new Throwable(toString() + " Close Stack Tracer (closed on " + new Date() + ")",
                                                    lifecycleStackTrace);

            dead = true;
        }

        // root session removes us from his list - outside of sync above because we're sync'ing on the root session
        // and we don't want to risk deadlock
        getRootSession().removeChildSession(this);

        // Track cached CoreNodes so that leaks can be found
        if (trackStacks) {
            for (Iterator it = all.values(); it.hasNext();) {
                addUndeadNode((CoreNode) it.next());
            }
        }

        if (fieldDataSession != null)
            fieldDataSession.close();
        if (trendDataSession != null)
            trendDataSession.close();

        if (changeDbidSignal != null)
            changeDbidSignal.close();

		// These fields are nulled to let the nodes be collected. After this, any method that does
		// not call checkHealth first may fail on a null field.
		root = null;
		all = null;
		cows = null;
		newNodes = null;
		deletedNodes = null;
		dirtyDataList = null;
		temporaryDirtyDataList = null;
		myListeners = null;
		fieldDataSession = null;
        globalRefNodes = null;
		onCommitList = null;
		auditLog = null;
		altLocationAuditListMap = null;
        linkTable = null;
	}

	/**
	 * This throws a NullPointerException when no field data session is open. abortFieldDataSession
	 * is the form that tolerates that.
	 */
	public void closeFieldDataSession() {
		synchronized(sessionLock) {
			checkHealth();
			fieldDataSession.close();
			fieldDataSession =  null;
		}
	}

    /**
     * The field and trend data sessions are exclusive here: opening one closes the other.
     */
    public void useTrendDataSession() {
        if (fieldDataSession != null)
            fieldDataSession.close();
        fieldDataSession = null;
        useTrendDataSession(null);
    }

    /**
     * Calling this when a trend data session already exists keeps the existing one and ignores
     * protoFDS.
     */
    private void useTrendDataSession(TrendDataSession protoFDS) {
        synchronized(sessionLock) {
            checkHealth();
            if (trendDataSession != null)
                return;
            if (protoFDS != null)
                trendDataSession = new TrendDataSession(this, protoFDS);
            else
                trendDataSession = new TrendDataSession(this);
        }
    }

	public void useFieldDataSession() {
        if (trendDataSession != null)
            trendDataSession.close();
        trendDataSession = null;
		useFieldDataSession(null);
	}

	/**
	 * Calling this when a field data session already exists keeps the existing one and ignores
	 * protoFDS.
	 */
	private void useFieldDataSession(FieldDataSession protoFDS) {
		synchronized(sessionLock) {
			checkHealth();
			if(fieldDataSession != null)
                return;
            if (protoFDS != null)
                fieldDataSession = new FieldDataSession(this, protoFDS);
            else
			    fieldDataSession = new FieldDataSession(this);
		}
	}

	public void abortFieldDataSession() {
		synchronized(sessionLock) {
			checkHealth();
            if (fieldDataSession != null)
                fieldDataSession.close();
			fieldDataSession = null;
		}
	}

	public boolean hasFieldDataSession() {
		return fieldDataSession != null;
	}

    public boolean hasTrendDataSession() {
        return trendDataSession != null;
    }

	public void setFreshnessLimits(int expiration, int threshold) {
		synchronized(sessionLock) {
			checkHealth();
			if(fieldDataSession != null) {
				fieldDataSession.setFreshnessLimits(expiration, threshold);
			}
		}
	}

    // returns true if all nodes were successfully made fresh
	boolean makeFresh(CoreNode node, int bitmask, long timeout) throws CJException {
		checkHealth();
		if (fieldDataSession == null && trendDataSession == null)
			return false;
		
		boolean fWait = ((bitmask & 1) == 1);
		boolean fTree = ((bitmask & 8) == 8);
        boolean fIgnoreBusy = ((bitmask & 2) == 2);
        int nPriority = -1;
        if (((bitmask & 0x10) == 16))   // par-marked
            nPriority = FieldPriority.PARSTAMP.intValue();

		if(fWait && timeout > -1) {
            boolean fProcessedAll;
			ServiceRequestCountMonitor monitor = null;
			// If both a field and a trend data session exist, they share one monitor, so the wait
			// below covers the requests of both.
			synchronized (sessionLock) {
				if(fieldDataSession != null || trendDataSession != null)
					monitor = new ServiceRequestCountMonitor();
				if(fieldDataSession != null) {
					fieldDataSession.setRequestMonitor(monitor);
				}
                if(trendDataSession != null) {
                    trendDataSession.setRequestMonitor(monitor);
                }
			}

			long startTime = System.currentTimeMillis();
			try {
                if (fTree) {
                    if(fieldDataSession != null)
				        fieldDataSession.makeTreeFresh(node, false, fIgnoreBusy, nPriority);
                    if(trendDataSession != null)
                        trendDataSession.makeTreeFresh(node);
                } else {
                    if(fieldDataSession != null)
				        fieldDataSession.makeFresh(node, false, fIgnoreBusy, nPriority);
                    if(trendDataSession != null)
                        trendDataSession.makeFresh(node);
                }
			} catch(CJException e) {
				if (trace.detail) {
                    trace.info("Failed to make node " + node + " fresh ");
                }
                throw e;
            }
			long stopTime = System.currentTimeMillis();
			long duration = stopTime - startTime;
			// The time spent issuing the requests is taken off the wait. For example, a timeout of
			// 3000 with a 1200 ms issue time leaves 1800; an issue time longer than the timeout
			// leaves 0.
			timeout = (duration < timeout) ? timeout - duration : 0;
			if (trace.detail)
				trace.info("makeFresh - makeTreeFresh Duration: " + duration + " Timeout: " + timeout);
			if(monitor != null) {
				try {
					fProcessedAll = monitor.waitForAllDone(timeout);
				} catch(CJException e) {
					if (trace.detail) {
                        trace.info("Failed to make node " + node + " fresh ");
                    }
                    throw e;
                }
				synchronized (sessionLock) {
                    if(fieldDataSession != null)
					    fieldDataSession.setRequestMonitor(null);
                    if(trendDataSession != null)
                        trendDataSession.setRequestMonitor(null);

				}
				return fProcessedAll;
			}
		}
		else {
			try {
				// A tree refresh reports true as soon as the requests are issued. A single-node
				// refresh returns the result from the field data session if there is one,
				// otherwise from the trend data session.
				if (fTree) {
                    if(fieldDataSession != null)
					    fieldDataSession.makeTreeFresh(node, fWait, fIgnoreBusy, nPriority);
                    if(trendDataSession != null)
                        trendDataSession.makeTreeFresh(node);
					return true;
				}
				else {
                    if(fieldDataSession != null)
                        return fieldDataSession.makeFresh(node, fWait, fIgnoreBusy, nPriority);
                    else if(trendDataSession != null)
                        return trendDataSession.makeFresh(node);
                    else return false;
				}
			} catch(CJException e) {
				if (trace.detail)
					trace.info("Failed to make node "+node+" fresh ", e);
				throw e;
			}
		}
		return false;
	}

    //returns true if all nodes were successfully got
	public boolean getDeferredNodes(long timeout, boolean forceUpload, boolean waitForReturn, FieldPriority priority) throws CJException {
		return getDeferredNodes(timeout, forceUpload, waitForReturn, priority, false);
	}

    // returns true if all nodes were successfully got
	public boolean getDeferredNodesIgnoreBusy(long timeout, boolean forceUpload, boolean waitForReturn, FieldPriority priority) throws CJException {
		return getDeferredNodes(timeout, forceUpload, waitForReturn, priority, true);
	}

    /**
     * A timeout of -1 or less is passed on unchanged as the wait limit. Otherwise the time spent
     * issuing requests is subtracted, with 0 as the floor. Without waitForReturn, the method
     * returns false.
     */
    private boolean getDeferredNodes(long timeout, boolean forceUpload, boolean waitForReturn, FieldPriority priority, boolean ignoreBusy) throws CJException {
		checkHealth();
		if (fieldDataSession == null && trendDataSession == null)
            return false;

		if (trace.detail) {
            trace.info("CDS::GetDeferredNodes timeout=" + timeout + " forceUpload=" + forceUpload + " wait=" + waitForReturn + " priority=" + priority);
        }
        ServiceRequestCountMonitor monitor = null;
        if (waitForReturn) {
            monitor = startMonitoring();
        }

		long startTime = System.currentTimeMillis();

        // The exception is held, not thrown at once, so the monitor is still waited on and
        // detached from the data sessions before the failure is reported.
        CJException getDeferredException = callGetDeferred(forceUpload, priority, ignoreBusy);

        long stopTime = System.currentTimeMillis();
		long duration = stopTime - startTime;
        if (timeout > -1) {
            timeout = (duration < timeout) ? timeout - duration : 0L;
        }
        if (trace.detail) {
            trace.info("getDeferredNodes - after FDS  Duration: " + duration + " Timeout: " + timeout);
        }
        boolean fProcessedAll = false;

        if (monitor != null) {
            fProcessedAll = finishMonitoring(timeout, monitor);
        }
        if (getDeferredException != null) {
            throw getDeferredException;
        } else {
            if (trace.detail) {
                trace.info("CDS::GetDeferredNodes returns false");
            }
            return fProcessedAll;
        }
	}

    @Nullable
    private CJException callGetDeferred(boolean forceUpload, FieldPriority priority, boolean ignoreBusy) {
        try {
            if (fieldDataSession != null) {
                fieldDataSession.getDeferredNodes(forceUpload, false, priority.intValue(), ignoreBusy);
            }
            if (trendDataSession != null) {
                trendDataSession.getDeferredNodes(true);
            }
            return null;
        } catch (CJException e) {
            return e;
        }
    }

    @NotNull
    private ServiceRequestCountMonitor startMonitoring() {
        ServiceRequestCountMonitor monitor;
        synchronized (sessionLock) {
            monitor = new ServiceRequestCountMonitor();
            if (fieldDataSession != null) {
                fieldDataSession.setRequestMonitor(monitor);
            }
            if (trendDataSession != null) {
                trendDataSession.setRequestMonitor(monitor);
            }
        }
        return monitor;
    }

    /**
     * The monitor is detached in the finally block, so a failed wait does not leave it attached to
     * the data sessions for later requests.
     */
    private boolean finishMonitoring(long timeout, @NotNull ServiceRequestCountMonitor monitor) throws CJException {
        boolean fProcessedAll;
        try {
            fProcessedAll = monitor.waitForAllDone(timeout);
        } finally {
            synchronized (sessionLock) {
                if (fieldDataSession != null) {
                    fieldDataSession.setRequestMonitor(null); // stop monitoring
                }
                if (trendDataSession != null) {
                    trendDataSession.setRequestMonitor(null);
                }
            }
        }
        return fProcessedAll;
    }


    /*****************************************************************************
     ** Downloads the node now through the field data session, if there is one.
     *****************************************************************************/
    void downloadNow(CoreNode node) {
        checkHealth();
        if (fieldDataSession != null)
            fieldDataSession.downloadNow(node);
    }

    public FieldDataSession getFieldDataSession() {
        return fieldDataSession;
    }

    public TrendDataSession getTrendDataSession() {
        return trendDataSession;
    }

    public boolean hasModifiedNode() {
    	checkNotRootSession("hasModifiedNode");
    	synchronized(sessionLock) {
    		checkHealth();
    		return !cows.isEmpty() || !newNodes.isEmpty() || !deletedNodes.isEmpty();
    	}
    }

    // Register and unregister listeners for notifications for data changed
    public void registerListener(SessionChangeListener aListener) {
        synchronized(sessionLock) {
            checkHealth();
            myListeners.add(aListener);
        }
    }

    public void removeListener(SessionChangeListener aListener) {
        synchronized(sessionLock) {
            if (!isHealthy())
                return;
            myListeners.remove(aListener);
        }
    }

    /**
     * Only new transient nodes can be removed this way: the node needs a parent, must be newly
     * created, and its dbid must not be positive. Nothing is written to the database; the nodes
     * just leave the cache, and the parent gets a CHILD change.
     */
    private void deleteTemporaryNode(BaseNode node, boolean isTempNotification) throws CoreDatabaseException {
        BaseNode parent = (BaseNode) node.getParent();
        if (parent == null) {
            throw new CoreDatabaseException(" Parent not found for :" + node);
        }

        if (!node.getNewlyCreated()) {
            throw new CoreDatabaseException(" Only newly created nodes can be deleted ");
        }

        if (node.getDbid() > 0) {
            throw new CoreDatabaseException(" Only transient nodes (with dbid < 0) can be deleted ");
        }

        if (trace.verbose)
            trace.info("Cache size :" + all.size() + ", Number of TMP children for " + parent + ":" + parent.children.size());

        // remove node from children of parent
        parent.removeFromListOfChildren(node);
        addToDirtyDataList(parent, CoreNode.CHILD, isTempNotification);
        removeTempNodeTreeFromCache(node, isTempNotification);

        if (trace.verbose)
            trace.info("Cache size :" + all.size() + ", Number of TMP children for " + parent + ":" + parent.children.size());

    }

    /**
     * Each node is removed from the cache after its children. The parent link is cut so the node
     * can be collected, and only nodes that had a child list get a DELETE change.
     */
    private void removeTempNodeTreeFromCache(BaseNode node, boolean isTempNotification) {
        if (node.children != null) {
            for (Iterator<? extends BaseNode> it = node.children.iterator(); it.hasNext();) {
                BaseNode aChild = it.next();
                removeTempNodeTreeFromCache(aChild, isTempNotification);
            }
            node.children = null;
           addToDirtyDataList(node, CoreNode.DELETE, isTempNotification);            
        }
        node.setRawParent(null);  // needed so that this memory can be freed
        if (trackStacks) addUndeadNode(node);
        all.remove(node);

    }

    /**
     * Unlike pruneTreeFromCache, this marks each removed node as deleted and flags parents as
     * having deleted children, so stale references held elsewhere report the node as gone.
     */
    protected void removeTreeFromCache(BaseNode node) {
        if (node.children != null) {
            for (Iterator<? extends BaseNode> it = node.children.iterator(); it.hasNext();) {
                BaseNode aChild = it.next();
                removeTreeFromCache(aChild);
            }
            node.setChildDeleted(true);
            node.children = null;
        }
        removeNodeFromCache(node);
    }

    protected void removeNodeFromCache(BaseNode node) {
        node.setMarkedForDelete(true);
        pruneNodeFromCache(node);
    }

    protected void pruneTreeFromCache(BaseNode node) {
        if (node.children != null) {
            for (Iterator<? extends BaseNode> it = node.children.iterator(); it.hasNext();) {
                BaseNode aChild = it.next();
                pruneTreeFromCache(aChild);
            }
            node.children = null;
        }
        pruneNodeFromCache(node);
    }

    /**
     * The global ref-name entry is dropped together with the cache entry. Without that,
     * getNode(refName) could still return the pruned node.
     */
    protected void pruneNodeFromCache(BaseNode node) {
        node.setRawParent(null);  // needed so that this memory can be freed
        if (trackStacks) addUndeadNode(node);
        all.remove(node);
        refreshGlobalRefNodesCache(node.getReferenceName(), null, node);
    }

    public void deleteWithTempNotification(CoreNode node) throws CoreDatabaseException {
        synchronized(sessionLock) {
            checkHealth();
            deleteNodeTreeHelper( (BaseNode) node, true);
        }
    }


    /**
     * Deleting an already deleted node returns quietly. Temporary nodes leave only the cache.
     * XML-only nodes and delta children throw. Nodes inside a master are deleted by changing the
     * master's serialized data. All other nodes take locks on the parent and the whole subtree,
     * run pre-delete handlers, and only then change the cache.
     */
    void deleteNodeTreeHelper(BaseNode node, boolean isTempNotification) throws CoreDatabaseException {

        // Check session and node
        checkNotRootSession("deleteNodeTree");

        // Cannot delete node twice
        synchronized(sessionLock) {
            checkHealth();
            if (node.getMarkedForDelete()) {
                return;
            }

            node.setHasUserChangedValue(true);

            // Handle temporary nodes
            // These purely exist in the cache, so just remove from cache
            if (node.getIsTemporaryNode()) {
                deleteTemporaryNode(node, isTempNotification);
                return;
            }

            if (node.getIsXMLOnlyNode()) {
                throw new CoreNodeDeletedException("XML Only nodes cannot be deleted");
            }

            // Check to see if node is only represented in master node instead
            // If it is, update master's definition and add to a COWs as this will keep
            // deleted nodes from showing in tree
            BaseNode master = node.getMaster();
            // A node inside a master has no row of its own. Marking the master as changed, and
            // setting it for precommit, makes the commit rewrite the serialized data without this
            // node.
            if (master != null) {
                if (node.getIsDeltaChild()) {
                    throw new CoreDatabaseException("Delta children cannot be deleted");
                }
                String nodeFullPath = null;
                // The path has to be read before the node is marked deleted, because afterwards it
                // may no longer resolve. The link table is cleaned only for nodes that are in a
                // tree.
                if (node.getTreeType() != 0)
                    nodeFullPath = node.getPath();
                modifyCoreNode(master, CoreNode.CHILD);
                node.setMarkedForDelete(true);
                markDescendantModified( (BaseNode) node.getParent());
                // The master has been modified, so we need to execute precommit on it
                master.setMasterNeedsPrecommit(true);
                if (nodeFullPath != null)
                	linkTable.cleanupAllLinks(this, nodeFullPath);  // Only cleanup if the node was in the tree - path is in the tree
            } else {
                // Re-acquire locks in this session if needed, block, etc. Do this before any modifications made
                if (!node.isRootNode())
                    ((BaseNode) node.getParent()).acquireLock();
                acquireDeleteLocksHelper(node);

                // Handle delete event
                preDeleteHelper(node);

                // Fix up cached data.  Do this top down to keep integrity of invariants
                fixupDeleteTree(node, false,isTempNotification);
            }
        node.doTreeChangeHandler();        
        	addToDirtyDataList(node, CoreNode.DELETE, isTempNotification); 
            if (!node.isRootNode()) {
                BaseNode parentNode = (BaseNode)node.getParent();
                addToDirtyDataList(parentNode, CoreNode.CHILD, isTempNotification);
                // Mark parent for calling getUnfilteredChildren where
                // we need to remove the node from parent's list
                if (!parentNode.getMarkedForDelete()) {
                    parentNode.setChildDeleted(true);
                    if (parentNode.getChildren().isEmpty())
                        parentNode.setFlag(CoreNode.HAS_CHILDREN, false);
                    parentNode.refreshChildrenCats();
                }//otherwise, no point in updating a node that has already been deleted
            }
        }
	}
	
	/**
	 * In some cases, delete the entire tree: both local and database
	 * @param node root of the tree to delete
	 * @param onlyCleanLinkTableForGlobalRefs used when the local tree is deleted, but database tree is not
	 * @param isTempNotification mark all deleted nodes as temporary
	 */
    protected void fixupDeleteTree(BaseNode node, boolean onlyCleanLinkTableForGlobalRefs, boolean isTempNotification) {

        List<CoreNode> children = null;
        List<CoreNode> deleteChildrenLast = new ArrayList<CoreNode>(0);

        // Children of blob and delta masters are stored in the serialized data, so remove that data
        // instead of walking their children.
        if (node.getIsBlobMaster() || node.getIsDeltaMaster()) {
            serializeManager.removeSerializedData(node);
        } else if (!node.getIsMountPoint()) {
            children = node.getChildren();
        }

        // Modify cache data internal to node
        // The global and linkTable caches will update as fixupDeleteTree
        // recursively handles all children
        if (node.getNewlyCreated())
            newNodes.remove(node);
        else
            deletedNodes.add(node);

        // Add persisted children to delete lists
        if (children != null) {
			// Children in the delete-last category are held back and deleted after all their
			// siblings, but still before the parent is marked.
			for (CoreNode child : children) {
				// move delete last children to end
				if (isDeleteLastNode(child)) {
					deleteChildrenLast.add(child);
					continue;
				}

				// note that (child instanceof BaseNode) will always be true.
				fixupDeleteTree((BaseNode) child, true, isTempNotification);
			}

			// delete last nodes need to be deleted after all other children
			for (CoreNode child : deleteChildrenLast) {
				fixupDeleteTree((BaseNode)child, true, isTempNotification);
			}

		}

		// delete node from cached links
        try {
            // A failure to remove the node from cached links is logged and the delete goes on, so
            // one bad link does not stop the rest of the tree.
            node.deleteNode();
        } catch (CoreDatabaseException ex) {
            // this isn't bad enough that we want to fail the message -- just log it
            CJProduct.logFault("deleteNode failed for "+node, ex);
        }

        // delete node from global cache
        refreshGlobalRefNodesCache(node.getReferenceName(), null, node);

        // Mark containing master node as modified
        // This is needed to trigger commit on master so that blob will be updated
        if (node.hasMaster())
            markDescendantModified((BaseNode)node.getParent());

        // If this node was in the tree, clean up any links
        if (((node.getTreeType() != 0) && (!onlyCleanLinkTableForGlobalRefs || RefName.isGlobal(node.getReferenceName())))) {
        	linkTable.cleanupAllLinks(this, node.getPath());
		}

        // Mark node as deleted and add to DD list
        node.setMarkedForDelete(true);
        addToDirtyDataList(node, CoreNode.DELETE, isTempNotification);  // mark this node as deleted
    }

	private boolean isDeleteLastNode(CoreNode node) {
		return node.isInCategory(1048576);   // delete-last folder category
	}

	/**
	 * Pre-delete handlers run over the same set of nodes that acquireDeleteLocksHelper locks: they
	 * stop at blob masters, delta masters and mount points.
	 */
	private void preDeleteHelper(BaseNode node) {
        node.doPreDeleteHandler();
        if (node.getIsBlobMaster() || node.getIsDeltaMaster() || node.getIsMountPoint())
            return;
        for (CoreNode child : node.getChildren()) {
            preDeleteHelper((BaseNode) child);
        }
    }
    private void acquireDeleteLocksHelper(BaseNode node) {
        node.acquireLock();
        if (node.getIsBlobMaster() || node.getIsDeltaMaster() || node.getIsMountPoint())
            return;
        for (CoreNode child : node.getChildren()) {
            acquireDeleteLocksHelper((BaseNode) child);
        }
    }

    /**
     * This is called on every session after a commit, with the committing session passed as
     * initiatingSession. Most cache resets are skipped for the committing session, whose cache
     * already holds the new state. A closed session, or one with an empty cache, ignores the call.
     */
    public void changedDbids(List<DirtyData> dirtyDbids, CoreDataSession initiatingSession) {
        synchronized(sessionLock) {
            if (dead || all.isEmpty())
                return;

            if (trace.detail)
                trace.info("Doing changed dbids for " + toString());

            // Update cache for the changed dbids
            for (DirtyData dDbid : dirtyDbids) {
                // Skip to next object if nothing cached for dbid
                BaseNode node = (BaseNode) all.get(dDbid.getDbidObject());

                // If another session deleted a delta master, its transient children
                // must be removed from cache
                if (this != initiatingSession && dDbid.getIsDeltaMaster() && dDbid.hasAttrChanged(CoreNode.DELETE)) {
                    if (trace.verbose)
                        trace.info("changedDbids, removing blob/delta children from cache:" + node);
                    resetDeltaMasterChildren(dDbid.getDbidObject());
                }

                if (node != null) {
                    if (dDbid.hasAttrChanged(CoreNode.DELETE)) {
                        // This node has been deleted
                        if (trace.verbose)
                            trace.info("changedDbids, removeTreeFromCache :" + node);
                        if (this != initiatingSession) {
                            // The parent may no longer be loadable. Any failure is ignored, since
                            // the node is removed either way.
                            try {
                                ((BaseNode) node.getParent()).setChildDeleted(true);
                            } catch (Exception e) {  // FNF exception
                                // ignore it
                            }
                            removeNodeFromCache(node);
                        }
                    } else {
                        // the initiating session should update each node based on the
                        // values that were just committed - which is the backing nodeData
                        // All other sessions should use the propagated values
                        if (node.hasMaster()) {
                            if (this == initiatingSession) {
                                if (node.getIsDeltaChild()) {
                                    node.real = node.getDbNodeData();

                                }
                            } else
                                node.real = dDbid.getData();
                            node.setDbNodeData(node.real);
                        }

                        // Refresh global node cache for ref-name change
                        if (dDbid.hasAttrChanged(CoreNode.REFERENCE_NAME) && this != initiatingSession) {
                            if (trace.verbose)
                                trace.info("changedDbids, ref-name change :" + node);
                            refreshGlobalRefNodesCache(node);
                        }

                        // In the case of a children change, we need to clear out children of
                        // persisted nodes for retrieval.  But we cannot do this to
                        // transient nodes because they won't get their children back.
                        if (dDbid.hasAttrChanged(CoreNode.CHILD) && !node.getIsMountPoint() &&
                                !node.getHasTempChildrenOnly() && this != initiatingSession) {
                            if (trace.verbose)
                                trace.info("changedDbids, setting children to null for :" + node);

                            node.children = null;
                            node.setHasAllChildren(false);

                            // if a definition change causes delta children to change,
                            // remove any cached delta children
                            if (node.getIsDeltaMaster() && dDbid.hasAttrChanged(CoreNode.DEFINITION)) {
                                resetDeltaMasterChildren(dDbid.getDbidObject());
                            }
                        }
                        // in the case of parent dbid change, clear the parent
                        // so that the connection can be redone later
                        if (dDbid.hasAttrChanged(CoreNode.PARENT_DBID) && this != initiatingSession) {
                            if (trace.verbose)
                                trace.info("changedDbids, clearing parent for :" + node);
                            node.setRawParent(null);
                        }
                        node.handleChange(dDbid);
                    }
                }
            }
        }
    }

    /**
     * The whole cache is scanned, and every node whose computed dbid has this master part is
     * marked deleted and removed. A later getNode then builds the node again from the current
     * definition.
     */
    void resetDeltaMasterChildren(long masterDbid) {
        Iterator<BaseNode> it = all.values();
        while (it.hasNext()) {
            BaseNode baseNode = it.next();
            long dbid = CoreDbid.getMasterPartOfComputedDbid(baseNode.getDbid());
            if (masterDbid == dbid) {
                baseNode.setMarkedForDelete(true);
                it.remove();
            }
        }
    }

    /**
     * The entry under the old name must be removed through the node, because the old name is no
     * longer known here.
     */
    private void refreshGlobalRefNodesCache(CoreNode node) {
        // Remove the node's old entry from the global ref name cache and
        // add it again under its current ref name.
        globalRefNodes.remove(node);
        refreshGlobalRefNodesCache(null, node.getReferenceName(), node);
    }

    /**
     * Only global ref names are kept in this cache. Non-global names are ignored on both the
     * remove and the add side.
     */
    void refreshGlobalRefNodesCache(String oldRefName, String newRefName, CoreNode node) {
        if (oldRefName != null && RefName.isGlobal(oldRefName))
            globalRefNodes.remove(oldRefName);
        if (newRefName != null && RefName.isGlobal(newRefName))
            globalRefNodes.put(newRefName, node);
    }

    public CoreNode getRoot() {
		synchronized(sessionLock) {
			checkHealth();
			if (root == null)
				return loadRoot();
			else
				return root;
		}
    }

    /**
     * The session root is always a copy of the root session's root data, and it is cached like any
     * other node.
     */
    protected BaseNode loadRoot() {
        root = getNodeFactory().createNode(getRootSession().getRoot().getDbNodeData());
        all.put(root);
        return root;
    }

    public CoreNode getSystemLocation() {
        return HSUtil.getRealRoot(this);
    }

    /**
     * A delta child is made from its definition node. The definition tree is loaded first, and the
     * overrides come from the master or, failing that, from the root session. Its parent is the
     * delta master itself when the definition parent is a blob master; otherwise it is the
     * computed counterpart of the definition parent.
     */
    private BaseNode createDeltaChild(long dbid, BaseNode masterNode) throws CoreNotFoundException {
        // Get definition node for masterNode
        CoreNode defMaster = findDefNodeForDeltaMaster(masterNode);

        // Load all serialized data for definition tree to get delta child data
        defMaster.getSession().loadSerializedChildren((BaseNode)defMaster);

        DeltaInfo deltaInfo = masterNode.getDeltaInfo();
        if (deltaInfo == null) {
            deltaInfo = getRootSessionDeltaInfo(masterNode);
        }

        // Load the corresponding definition node
        long defDbid = CoreDbid.getComputedDbidForNewMaster(dbid, defMaster.getDbid());
        BaseNode defNode = (BaseNode) findInCache(defDbid);

        if (defNode == null)
            defNode = (BaseNode) getRootSession().getNode(defDbid);

        // Create new node contained by same delta master parent as definition node and return
        BaseNode defNodeParent = (BaseNode) defNode.getParent();
        long deltaParentDbid;
        if (defNodeParent.getIsBlobMaster()) {
            deltaParentDbid = masterNode.getDbid();
        }
        else {
            deltaParentDbid = CoreDbid.getComputedDbidForNewMaster(defNode.getParent(), masterNode);
        }

        return createDeltaChild(dbid, deltaParentDbid, defNode, deltaInfo);
    }

    /**
     * The root session holds the delta overrides. When they are not loaded yet, loading the
     * master's children there makes them available; if they are still missing, null is returned.
     */
    static DeltaInfo getRootSessionDeltaInfo(BaseNode masterNode) throws CoreNotFoundException {
        // Force load up the corresponding root session node
        // This is needed since we need to get the delta overrides
        // for this node which are stored there.
        RootDataSession rootSession = getRootSession();
        BaseNode rootSessionMasterNode = (BaseNode)rootSession.getCorrespondingCoreNode(masterNode);
        DeltaInfo deltaInfo = rootSessionMasterNode.getDeltaInfo();
        if (deltaInfo == null) {
            // when the delta info isn't loaded yet, loading the children makes it available.
            rootSession.loadChildren(rootSessionMasterNode);
            deltaInfo = rootSessionMasterNode.getDeltaInfo();
        }
        return deltaInfo;
    }

    public CoreNode getNode(long dbid) throws CoreNotFoundException{
        return getNode(dbid, false);
    }

    /**
     * Delta children are not cached automatically, so a missing or deleted delta child is built
     * again from its master. A computed dbid whose master cannot be found fails through the nested
     * getNode. With ignoreDeleted, nodes marked deleted in this session are returned instead of
     * throwing.
     */
    CoreNode getNode(long dbid, boolean ignoreDeleted) throws CoreNotFoundException {

		synchronized(sessionLock) {
			checkHealth();
			// Get from cache if possible
			CoreNode node = all.get(dbid);

            // Special check because we don't automatically cache delta-children
            if (node == null || node.getIsDeltaChild() && node.getMarkedForDelete()) {
		        if (CoreDbid.isComputedDbid(dbid)) {
					// Special check for delta and blob nodes

					// Get master
					long masterDbid = CoreDbid.getMasterPartOfComputedDbid(dbid);
					CoreNode master = getNode(masterDbid, ignoreDeleted);

					node = loadDescendantOfMaster((BaseNode)master, dbid);
				}

				// Load node for normal persisted nodes
				if (node == null)
					node = loadNode(dbid);
			}

			if (node == null)
				throw new CoreNotFoundException("Node with dbid " + CoreDbid.toString(dbid) + " not found in database");

			if (!ignoreDeleted && node.getMarkedForDelete())
				throw new CoreNotFoundException("Node with dbid " + CoreDbid.toString(dbid) + " has been deleted in this session");

			return node;
		}
    }

	/**
	 * Special check for delta and blob descendants
	 * @param master will be either a delta or a blob master.
	 * @param dbid may be either a delta or a blob dbid, depending on what type of master was provided.
	 * @return the node on the master, or null if it does not exist
	 * @throws com.callazo.green.core.data.CoreNotFoundException if there is a problem creating the return node
	 */
    protected CoreNode loadDescendantOfMaster(BaseNode master, long dbid) throws CoreNotFoundException {
        CoreNode node = null;

		// if passed a delta BLOB dbid, the master must be a delta OR blob master
		if (CoreDbid.isDeltaBlobDbid(dbid))
			return null;

		if (master.getIsDeltaMaster()) {
			// Delta children need to be brought over from the definition
			node = createDeltaChild(dbid, master);
		}
		else {
			// Must have been a blob descendant, load up serialized data
			loadSerializedChildren(master);
            node = all.get(dbid);
		}

		return node;
	}

	/**
	 * The node is fetched through the root session and a copy of its real data is cached in this
	 * session. Changes made in this session therefore never touch the root copy until commit.
	 */
	protected CoreNode loadNode(long dbid) throws CoreNotFoundException {
		return createCoreNodeFromData(((BaseNode) getRootSession().getNode(dbid)).getRealNodeData());
	}

    public CoreNode getNode(String refName) throws CoreNotFoundException {
        synchronized(sessionLock) {
			checkHealth();
			CoreNode node = getNodeHelper(refName);
			if (node.getMarkedForDelete())
				throw new CoreNotFoundException("Node with refName " + refName + " has been marked for delete");

			// If node as been named in this session but isn't persisted yet, do not allow
			// original name to find it.  Cannot use it if it wouldn't be available later.
			// Otherwise, if a property in db referenced refname, it could be unresolvable.
			if (!refName.equalsIgnoreCase(node.getReferenceName()))
				throw new CoreNotFoundException("Node with refName " + refName + " has been renamed to " + node.getReferenceName() + " but not written to database");

			return node;
		}

    }
	
	/**
	 * The global cache is keyed in lower case. A miss goes through the root session to find the
	 * dbid and caches the result, so later lookups skip the root session.
	 */
	protected CoreNode getNodeHelper(String refName) throws CoreNotFoundException {
            // Check global cache for system nodes with global refnames
        CoreNode node = globalRefNodes.get(refName.toLowerCase());
        if (node == null) {
            // Not in cache.  Ask root session to find its dbid, then get it from us
            CoreNode rootNode = getRootSession().getNode(refName);
            node = getNode(rootNode.getDbidObject().longValue());
            globalRefNodes.put(node);
        }
		return node;
	}
    //
    // Private methods used for dirty data areas
    //
    void modifyCoreNode(CoreNode cn, NodeAttribute paramName) throws CoreNodeModifyException {
        checkHealth();

        BaseNode node = (BaseNode) cn;

        boolean nodeIsTemporary = node.getIsTemporaryNode();
        // Only check read-only for non-temporary nodes,
        // in this way temporary nodes can be modified in a read-only session

        if (!nodeIsTemporary)
        	checkNotReadOnly();

        if (node.getMarkedForDelete())
            throw new CoreNodeDeletedException("Node \"" + node + "\" already deleted in this session. It cannot be modified");

         // Mark for COW
        CoreNode nodeAddToCows = null;
        if (!nodeIsTemporary) {
            BaseNode master = node.getMaster();
            if (master != null) {
                // When the master is modified, we need to execute precommit on it.
                master.setMasterNeedsPrecommit(true);
            }

            if (node.getNewlyCreated()) {
            	// Changes to newly created nodes (transient nodes)
                return;  //TODO: should we do more here?, special case of only one session with node?
            }
            
            if (node.getIsXMLOnlyNode()) {
                throw new CoreNodeModifyException("Node \"" + node + "\" is a XML Only node. It cannot be modified");
            }

            if (master != null) {

                // Acquire the lock on the master
                master.acquireLock();

                // If the master's nodeData hasn't been used for a cow yet, clone it and add to cows
                if (master.getDbNodeData() == master.real) {
                    master.setDbNodeData((DbNodeData)master.real.clone());
                    // A newly created master is already committed through newNodes, so adding it
                    // to cows as well would commit it twice.
                    if (!newNodes.contains(master))
                        nodeAddToCows = master;
                }

                // Although we won't add the node to cows, we need to set a marker to its containing
                // master node that its parent is dirty
                if (node.getDbNodeData() == node.real) {
                    node.setDbNodeData((DbNodeData)node.real.clone());
                    // update the recursive modification of delta or blob descendants.
                    markDescendantModified((BaseNode)node.getParent());
                }

            } else {

                // Updating non-blob or non-delta node
                node.acquireLock();

                // If the node's nodeData hasn't been used for a cow yet, clone it and add to cows
                if (node.getDbNodeData() == node.real) {
                    node.setDbNodeData((DbNodeData)node.real.clone());
                    nodeAddToCows = node;
                }

            }
            
            node.doTreeChangeHandler();
		}
        // The cow list and the dirty-data list change under sessionLock, which is taken again
        // here. The lock and clone work above may already run inside it when a caller holds the
        // lock.
        synchronized(sessionLock) {
            checkHealth();
            if (nodeAddToCows != null)
                cows.add(nodeAddToCows);

            // Add to dirty datalist so that the change is propagated
            if (!isRootSession())
                addToDirtyDataList(node, paramName, nodeIsTemporary);
        }

    }

    /**
     * Mark the ancestors of the parameter as having a modified descendant
     * @param parent of the node that has just been modified
     */
    private void markDescendantModified(BaseNode parent) {

        // loop the chain of ancestors of parent up to the top of the containing master
        while (!parent.hasDescendantModified() && parent.hasMaster()){

            parent.setDescendantModified(true);

            parent = (BaseNode)parent.getParent();
        }
    }

    /**
     * New nodes are always cached. XML-only nodes stop there. Nodes inside a master change the
     * master instead of joining newNodes. The parent always gets a CHILD change, including for
     * temporary nodes.
     */
    protected void registerNewCoreNode(BaseNode node, boolean isTempNotification) {
        synchronized(sessionLock) {
            checkHealth();

            if (isReadonly && !node.getIsXMLOnlyNode() && !node.getIsTemporaryNode()) {
                checkNotReadOnly();
            }

            node.setNewlyCreated(true);
            addToCache(node);

            // If its a new master set to require precommit
            if (node.getIsDeltaMaster()) {
                node.setMasterNeedsPrecommit(true);
            }

            if (node.getIsXMLOnlyNode())
                return;
            // No cache operations on non-persisted objects
            // TODO: if new node is a blob master, this does not mark dDlist on serialize node parent
            if (!node.getIsTemporaryNode()) {
                // Add node to list of changed/added nodes
                BaseNode master = node.getMaster();
                if (master != null) {
                    modifyCoreNode(master, CoreNode.CHILD);
                    markDescendantModified((BaseNode)node.getParent());
                    master.setMasterNeedsPrecommit(true);
                } else {
                    newNodes.add(node);
                }
                node.doTreeChangeHandler();
            }
            CoreNode parentNode = node.getParent();
		    addToDirtyDataList(parentNode, CoreNode.CHILD, isTempNotification);
        }
    }

    void addToDirtyDataList(CoreNode node, NodeAttribute attr, boolean isTempNotification) {
        synchronized (sessionLock) {
            checkHealth();

            if(isTempNotification) {
                temporaryDirtyDataList.addChangedData(
                        node.getDbidObject(),
                        node.getIsDeltaChild(),
                        node.getIsDeltaMaster(),
                        node.getIsBlobMaster(),
                        attr);
            }
            else {
                dirtyDataList.addChangedData(
                        node.getDbidObject(),
                        node.getIsDeltaChild(),
                        node.getIsDeltaMaster(),
                        node.getIsBlobMaster(),
                        attr);
            }
            // A node that passes its changes up makes its parent record a CHILD change too, all
            // the way up the chain. During a delete the parent may already be deleted; that is
            // ignored only for DELETE changes.
            if(node.getBubbleUpChange()) {
                    //bubbles the change up to the parent
                try {
                    addToDirtyDataList(node.getParent(), CoreNode.CHILD, isTempNotification);
                }
                catch(CoreNodeDeletedException e) {
                    if(attr != CoreNode.DELETE) {
                        throw e;
                    }//else ignore
                }
            }
        }
    }

    //
    // Misc private functions
    //
    public int getSessionId() {
        return sessionId;
    }

	@Override
	public String toString() {
        return isRootSession() ? "Root Session" : "Session " + sessionId;
    }

    /**
     * The root session is a singleton. When it is missing, the database is treated as closed and
     * every caller gets a CoreIntegrityException.
     */
    public static RootDataSession getRootSession() {
        // Be sure to get the singleton and check that it exists
        RootDataSession rootSession = RootDataSession.getSingleton();
        if (rootSession == null)
            throw new CoreIntegrityException("Database is closed");
        return rootSession;
    }

    public boolean isRootSession() {
        return false;
    }

    
    //
    // Convenience methods for testing and debugging
    //

    public void printChangeStats(PrintWriter writer) {
        synchronized(sessionLock) {
            writer.println("New Nodes:");
            writer.println("----------");
            for(CoreNode node : newNodes) {
                writer.println(node);
            }
            writer.println("");
            writer.println("Modified Nodes:");
            writer.println("---------------");
            for(Iterator<CoreNode> it = cows.iterator(); it.hasNext(); ) {
                BaseNode node = (BaseNode) it.next();
                writer.println(node);
                List<NodeAttribute> oldAttrsCopy = new ArrayList<NodeAttribute>(node.real.getNodeAttributes());
                List<NodeAttribute> newAttrsCopy = new ArrayList<NodeAttribute>(node.getDbNodeData().getNodeAttributes());
                for(Iterator<NodeAttribute> it2 = newAttrsCopy.iterator(); it2.hasNext(); ) {
                    NodeAttribute nodeAttr = it2.next();
                    if(oldAttrsCopy.contains(nodeAttr)) {
                        String newVal = node.getDbNodeData().getString(nodeAttr, "");
                        String oldVal = node.real.getString(nodeAttr, "");
                        if(!newVal.equals(oldVal)) {
                            writer.println("  (modified) " + nodeAttr + ": Old Value: " + oldVal + ", New Value: " + newVal);
                        }
                        it2.remove();
                        oldAttrsCopy.remove(nodeAttr);
                    }
                }
                for(NodeAttribute newAttr : newAttrsCopy) {
                    String val = node.getDbNodeData().getString(newAttr, "");
                    writer.println("  (new) " + newAttr + ": Value: " + val);
                }
                for(NodeAttribute deletedAttr : oldAttrsCopy) {
                    String val = node.real.getString(deletedAttr, "");
                    writer.println("  (deleted) " + deletedAttr + ": Value: " + val);
                }
            }
            writer.println("");
            writer.println("Deleted Nodes: ");
            writer.println("--------------");
            for(BaseNode node : deletedNodes) {
                StringBuffer buff = new StringBuffer();
                buff.append(node.getReferenceName());
                // The path is rebuilt from the deleted node up to the session root using only
                // cached parents. If a parent is missing from the cache, a placeholder is written
                // and the walk stops.
                long parentDbid = node.getParentDbid();
                while(parentDbid != root.getDbid()) {
                    buff.insert(0, '/');
                    CoreNode parent = all.get(parentDbid);
                    if(parent == null) {
                        buff.insert(0, "[Deleted Node, Dbid=" + CoreDbid.toString(parentDbid) + " not available.]");
                        break;
                    }
                    buff.insert(0, parent.getReferenceName());
                    parentDbid = parent.getParentDbid();
                }
                buff.insert(0, '/');
                writer.println(buff.toString());
            }
            writer.println("");
        }
    }


	//
	// Helper functions used by subclasses
	//

    void setNewRoot(BaseNode newRoot) {
        synchronized(sessionLock) {
            checkHealth();
            root = newRoot;
        }
    }

    void registerNewRoot(BaseNode newRoot) {
        addToCache(newRoot);
        newNodes.add(newRoot);
        setNewRoot(newRoot);
    }

    List<CoreNode> loadChildren(CoreNode node) {
        return loadChildren(node, false);
    }
	/**
	 * Returns null when the node has no children, unless couldIncludeDeleted is set and a child
	 * was deleted, in which case the raw child list is returned. A node whose children are all
	 * loaded is answered without the lock, unless some of its children still have to be collected.
	 */
	List<CoreNode> loadChildren(CoreNode node, boolean couldIncludeDeleted) {
		BaseNode baseNode = (BaseNode)node;

		// For efficiency: don't do anything if the node doesn't have children
		if (!baseNode.hasChildren()) 
			return couldIncludeDeleted && node.getChildDeleted()? BaseNode.toArrayList(baseNode.children) : null;
		
		if (baseNode.getHasAllChildren()) {
			// we've already loaded all the children, so just return what we've got.
			// no need to synchronize.
			// Exception: unless this is a root-session node and some of those children have not been collected
			if (baseNode.children == null || ! baseNode.children.foundNodesCollected()) {
				List<CoreNode> childrenList = BaseNode.toArrayList(baseNode.children);
				if (childrenList == null || ! baseNode.children.foundNodesCollected())
					return childrenList;
			}
		}
		
		// if we arrive here, then we need to do the work in a synchronized call
		synchronized(sessionLock) {
			checkHealth();
			List<CoreNode> childrenList = loadChildrenHelper(baseNode);
			baseNode.setHasAllChildren(true);
			return childrenList;
		}
    }

	protected List<CoreNode> loadChildrenHelper(BaseNode node) {
        if (trace.verbose)
            trace.info("loading children of " + node + " in " + toString());

        if (node.getIsBlobMaster()) {
            loadSerializedChildren(node);
        } else if (node.getIsBlobChild()) {
            loadSerializedChildren(node.getMaster());
        }

		// The children of a new node exist only in this session, so they come from its own list
		// or, for delta nodes, from the definition. A new mount point throws, because its children
		// are not available before commit.
		if (node.getNewlyCreated()) {
			// Children of mount points newly created in this session cannot be fetched
			// until the session has committed
			if(node.getDbNodeData().getFlag(CoreNode.IS_MOUNT_POINT)) {
				throw new CoreIntegrityException("Cannot fetch children of mount point newly created in child CoreDataSession - must commit first");
			} else if (node.getIsDeltaMaster() || node.getIsDeltaChild()) {
				return node.mergeChildren(getDeltaChildren(node));
            }
            return BaseNode.toArrayList(node.children);
		}

		// Synchronize on the root session so that we can prevent other sessions from merging
		// temporary changes into the cache while we are reconciling locking data with our cache.
		synchronized(getRootSession().sessionLock) {
			CoreNode rootSessionNode = null;
			List<CoreNode> rootSessionChildrenList = null;
			try {
				if (!node.getIsDeltaChild()) {
					rootSessionNode = getRootSession().getCorrespondingCoreNode(node);
					rootSessionChildrenList = getRootSession().loadChildren(rootSessionNode);
				}
				try {
					// Get children
					if (node.getIsDeltaMaster() || node.getIsDeltaChild())
                        return node.mergeChildren(getDeltaChildren(node), true);
                    return node.mergeChildren(replicateCoreNodes(rootSessionNode, rootSessionChildrenList), true);
				} catch(Exception e) {
					CJProduct.logFault("Error while merging children of " + node + ".  Error: ", e);
					return null;
				}
			} catch (CoreDatabaseException e) {
				return null;
			}
		}
	}
	
	/**
	 * Retrieve the object from the blob storage operation, parse the blob and
	 * load the list of children to the passed in master node.
	 * @param master node to load children for
	 */
	protected void loadSerializedChildren(BaseNode master) {
		List<CoreNode> result = deserialize(master);
		if (result != null) {
			master.mergeChildren(result);
			// Update the coreNode state if this is the root session to fully reflect
			// the cache of this object
			if (isRootSession())
				master.setHasAllChildren(true);
			// set the notification flag to precommit derived content
			master.setMasterNeedsPrecommit(true);
		}
	}
		
	//
	// Get methods
	//
	List<CoreNode> getChildren(CoreNode node) {
		checkHealth();
		
        if (trace.verbose)
            trace.info("Getting children for " + node + " in " + toString());
            
        List<CoreNode> childrenList = loadChildren(node);
        if(childrenList == null || node.getMarkedForDelete())
            return new ArrayList<CoreNode>(0);
        return node.getChildDeleted() ? filterDeletedNodes(childrenList) : childrenList;
	}

	/**
	 * Returns an empty list rather than null. Nodes marked deleted are left in the list, and
	 * deleted nodes whose parent flags deleted children are included as well.
	 */
	List<CoreNode> getUnfilteredChildren(CoreNode node) {
		checkHealth();
		
        if (trace.verbose)
            trace.info("Getting unfiltered children for " + node + " in " + toString());
            
		List<CoreNode> childrenList = loadChildren(node, true);
		return childrenList == null ? new ArrayList<CoreNode>(0) : childrenList;
	}

    /**
     * Builds the data for a delta child from its definition child and the delta overrides.
     */
    public static DbNodeData createDeltaChildData(Long deltaChildDbid, long parentDbid, BaseNode defChild, DeltaInfo deltaInfo) {
        DbNodeData deltaChildData = (DbNodeData)defChild.getDbNodeData().clone();
        if(deltaInfo != null) {
            long uniquePart = CoreDbid.getUniquePartOfComputedDbid(defChild.getDbid());
            deltaChildData.applyOverrides(deltaInfo.getValueSetOverride(uniquePart)); // order is important -- value set overrides regular overrides
            deltaChildData.applyOverrides(deltaInfo.getOverride(uniquePart));
        }
        deltaChildData.setDbidObject(deltaChildDbid);
        deltaChildData.setLong(CoreNode.PARENT_DBID, parentDbid);

        // Now make this a delta child
        deltaChildData.setFlag(CoreNode.IS_BLOB_CHILD, false);
        deltaChildData.setFlag(CoreNode.IS_DELTA_CHILD, true);
        return deltaChildData;
    }
    /**
     * Create a new transient child of the delta master whose underlying object
     * comes from node
     * @param deltaChildDbid the dbid to use for the transiet object
     * @param parentDbid the dbid of the parent object
     * @param def the definition object to retrieve values for the delta child
     * @param deltaInfo the DeltaInfo object for overriding values set on the delta master
     * @return the new child.
     */

	private BaseNode createDeltaChild(Long deltaChildDbid, long parentDbid, BaseNode def, DeltaInfo deltaInfo) {
        return createCoreNodeFromData(createDeltaChildData(deltaChildDbid, parentDbid, def, deltaInfo));
    }

    /**
     * Compute the list of transient children for the delta master parent
     * Does not fetch children of master parent, only the delta children in blob
     *
     *  @param parent the DeltaMaster
     *  @return List containing Core objects that act as children
     */
	private List<CoreNode> getDeltaChildren(BaseNode parent) {
        // Get fully loaded definition node for this instance node
        CoreNode defParent;
        BaseNode deltaMaster;
        try {
            if (parent.getIsDeltaMaster()) {
                deltaMaster = parent;
                defParent = findDefNodeForDeltaMaster(deltaMaster);

            } else {
                deltaMaster = parent.getDeltaMaster();
                defParent = findDefNodeForDeltaNode(parent, findDefNodeForDeltaMaster(deltaMaster));
            }
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Cannot find corresponding definition node for equipment instance node " + parent, e);
            return null;
        }

        DeltaInfo deltaInfo = deltaMaster.getDeltaInfo();
        if(deltaInfo == null) {
            // delta info hasn't been loaded in this session
            BaseNode rootSessionDeltaMaster = (BaseNode)getRootSession().findInCache(deltaMaster.getDbidObject());
            // deltaInfo defaults to null, overwrite if deltaMaster available in root session
            if (rootSessionDeltaMaster != null) {
                deltaInfo = rootSessionDeltaMaster.getDeltaInfo();
            }
        }

        ArrayList<CoreNode> deltaChildren = null;
        boolean isParentNewlyCreated = parent.getNewlyCreated();
        List<CoreNode> defParentChildrenList = defParent.getSession().loadChildren(defParent);
        boolean defParentHasDeletedChildren = defParent.getChildDeleted();
        if (defParentChildrenList != null && defParentChildrenList.size() != 0){
            // delta children has same rank and size as definition children - if not deleted in the master
            deltaChildren = new ArrayList<CoreNode>(defParentChildrenList.size());
            for (Iterator<CoreNode> it = defParentChildrenList.iterator(); it.hasNext();) {
                BaseNode defChild = (BaseNode)it.next();
                if( (! defParentHasDeletedChildren || ! defChild.getMarkedForDelete()) && ! defChild.getIsAbsent() ) {
                    // The dbid comes from the delta master, not the direct parent, so a delta
                    // child keeps the same dbid at any depth below the master.
                    long deltaChildDbid = CoreDbid.getComputedDbidForNewMaster(defChild, deltaMaster); // not parent

                    // Check and see if the cache already has the delta child
                    CoreNode deltaChild = findInCache(deltaChildDbid);
                    if (deltaChild == null || deltaChild.getMarkedForDelete()) {
                        // Construct the corresponding delta child and add to array
                        deltaChild = createDeltaChild(deltaChildDbid, parent.getDbid(), defChild, deltaInfo);
                        // Children of a new parent are marked new and get a direct parent link,
                        // since the parent cannot be found by dbid before commit.
                        if(isParentNewlyCreated) {
                            ((BaseNode)deltaChild).setNewlyCreated(true);
                            ((BaseNode)deltaChild).setRawParent(parent);
                        }
                    }

                    deltaChildren.add(deltaChild);
                }
            }
        }

        // Take the saved trees from the delta info for that uniquePart key
        // Create a new node for each saved structure, making connections to parentDbid
        long uniquePart = 0;
        if(!defParent.getIsBlobMaster())
            uniquePart = CoreDbid.getUniquePartOfComputedDbid(defParent.getDbid());
        if (deltaInfo != null) {
            List<BaseNode> subtrees = deltaInfo.getSubtrees(uniquePart);
            if (subtrees != null && subtrees.size() != 0) {
                if (deltaChildren == null) {
                    deltaChildren = new ArrayList<CoreNode>(subtrees.size());
                } else if (deltaChildren.size() + subtrees.size() > deltaChildren.size()){ // make enough space
                    deltaChildren.ensureCapacity(deltaChildren.size() + subtrees.size());
                }
                for (BaseNode node : subtrees) {
                    BaseNode aSubtreeChild = getCoreNodeFromData(node.getRealNodeData());
                    deltaChildren.add(aSubtreeChild);
                }
            }
        }

        return deltaChildren;
    }


    /**
     * Find the def node by mapping the def path to a def node in root session and
     * then finding it and returning it from the cache.
     *
     * @param defPath the path specified in the delta master definition object
     * @return a NON-STUB form fully loaded CoreNode of the corresponding defMaster
     * @throws com.callazo.green.core.data.CoreNotFoundException when corresponding defNode is not found
     */
    CoreNode getDefNodeFromDefinitionPath(String defPath) throws CoreNotFoundException {
        synchronized(sessionLock) {
            // Find the definition node for this master
            checkHealth();

            // Check to see if def was renamed in our session, finding it
            // in the root session and substituting with the
            // corresponding core node in our session.
            // Because def path retrieves by path, retrieve it out of root and
            // check if its value matches out in our session.
            // If they do, return the out instance otherwise return the corresponding node
            // for the def node in root session.
            CoreNode rootSessionDef = null;
            CoreNode defNode = null;
            try {
                rootSessionDef = getRootSession().getRoot().evalToNode(defPath);
                defNode = findInCache(rootSessionDef.getDbidObject());
            } catch (CoreExpressionException e) {
                // Don't care
            }
            if (defNode != null && !defNode.getMarkedForDelete() && defNode.getReferenceName().equals(rootSessionDef.getReferenceName()))
                return defNode;
            if (defNode == null && rootSessionDef != null)
                return rootSessionDef;

            try {
                return getRoot().evalToNode(defPath);
            } catch (CoreExpressionException e) {
                throw new CoreNotFoundException(e.getMessage());
            }
        }
    }
    /**
     * @param deltaNode the node whose definitionNode is required
     * @param defMaster the corresponding definition node for the delta's master
     * @return the definition node for deltaNode.
     * @throws com.callazo.green.core.data.CoreNotFoundException if the definition node is not found
     */
    public CoreNode findDefNodeForDeltaNode(CoreNode deltaNode, CoreNode defMaster)
            throws CoreNotFoundException {
        if (deltaNode.getIsDeltaMaster())
            return findDefNodeForDeltaMaster(deltaNode);
         else
            return findDefNodeForDeltaChild(deltaNode.getDbid(), defMaster);
    }

    public CoreNode findDefNodeForDeltaChild(long deltaChildDbid, CoreNode defMaster)
            throws CoreNotFoundException {
        synchronized(sessionLock) {
            checkHealth();
	        // Complete definition master if necessary

            defMaster.getSession().loadSerializedChildren((BaseNode)defMaster);

            // determine its Dbid
	        long defDbid = CoreDbid.getComputedDbidForNewMaster(deltaChildDbid, defMaster.getDbid());
	        CoreNode defNode = findInCache(defDbid);
	        return defNode != null? defNode :
	                getRootSession().getNode(defDbid);
        }
    }
    public CoreNode findDefNodeForDeltaMaster(CoreNode deltaMaster)
            throws CoreNotFoundException {
        return getDefNodeFromDefinitionPath(deltaMaster.getAttribute(CoreNode.DEFINITION));
    }

    boolean hasChild(CoreNode parent, String name) {
    	checkHealth();
        return ((BaseNode)parent).hasInListOfChildren(loadChildren(parent), name);
    }

    /**
     * Names starting with a digit are read as sort numbers, so "3" finds the child whose SORT is
     * 3, while "3a" fails the number parse and throws CoreNotFoundException instead of being
     * matched by name.
     */
    CoreNode getChild(CoreNode node, String name) throws CoreNotFoundException {
    	checkHealth();

        if(name == null || name.length() == 0) {
            throw new CoreNotFoundException("getChild: child identifier is empty or null");
        }

        // identifiers that start with a digit are interpreted as sort numbers,
        // all others are matched against node reference names
        if(Character.isDigit(name.charAt(0))) {
            try
            {
                return getChildBySort(node, Integer.parseInt(name));
            }
            catch (NumberFormatException ex)
            {
                throw new CoreNotFoundException("getChild: child identifier "+ name +
                                                " is invalid.  Parent is " + node);
            }
        }
        else
        {
           return getChildByName(node, name);
        }
    }

    CoreNode getChildBySort(CoreNode parent, int i) throws CoreNotFoundException {
        return getChildByIntAttribute(parent, CoreNode.SORT, i);
    }

    private CoreNode getChildByName(CoreNode parent, String name) throws CoreNotFoundException {
        synchronized(sessionLock) {
            checkHealth();
			List<CoreNode> childrenList = loadChildren(parent);
			boolean foundDeleted = false;
            boolean childMightBeDeleted = parent.getChildDeleted();
			if (childrenList != null) {
				Iterator<CoreNode> it = childrenList.iterator();
				while(it.hasNext()) {
					CoreNode child = it.next();
					String refName = child.getReferenceName();
					// Ref names match without regard to case. A match that was deleted in this
					// session is skipped, so the search goes on for a live child of the same name,
					// and only the error message records the deleted one.
					if (refName != null && refName.equalsIgnoreCase(name)) {
						if(childMightBeDeleted && child.getMarkedForDelete()) {
							foundDeleted = true;
						}
						else {
							return child;
						}
					}
				}
			}
			String postfix = foundDeleted ? "has been deleted in this session" : "does not exist";
			throw new CoreNotFoundException("child of \"" + parent + "\" with name \"" + name + "\" " + postfix);
        }
    }
    public CoreNode getChildByAttribute(CoreNode parent, NodeAttribute na, String attrvalue, boolean caseInsensitive) throws CoreNotFoundException {
        synchronized(sessionLock) {
            checkHealth();
			List<CoreNode> childrenList = loadChildren(parent);
			boolean foundDeleted = false;
            boolean childMightBeDeleted = parent.getChildDeleted();
			if (childrenList != null) {
				Iterator<CoreNode> it = childrenList.iterator();
				while(it.hasNext()) {
					CoreNode child = it.next();
					String foundAttr = child.getAttribute(na);
					if(foundAttr != null &&  
							(caseInsensitive && foundAttr.equalsIgnoreCase(attrvalue) ||
							!caseInsensitive && foundAttr.equals(attrvalue))) {
						if(childMightBeDeleted && child.getMarkedForDelete()) {
							foundDeleted = true;
						}						
						else {
							return child;
						}
					}
				}
			}
			if(foundDeleted)
				throw new CoreNotFoundException("child of \"" + parent + "\" with attribute " + na + "=\"" + attrvalue + "\" has been deleted in this session");
			else
				throw new CoreNotFoundException("child of \"" + parent + "\" with attribute " + na + "=\"" + attrvalue + "\" does not exist");
        }
    }

    private CoreNode getChildByIntAttribute(CoreNode parent, NodeAttribute na, int attrvalue) throws CoreNotFoundException {
    	synchronized(sessionLock) {
            checkHealth();
			List<CoreNode> childrenList = loadChildren(parent);
			boolean foundDeleted = false;
            boolean childMightBeDeleted = parent.getChildDeleted();
			if (childrenList != null) {
				Iterator<CoreNode> it = childrenList.iterator();
				while(it.hasNext()) {
					CoreNode child = it.next();
					// The default is attrvalue - 1, so a child without the attribute can never
					// match. For example, when looking for sort 5, a missing SORT reads as 4.
					int foundAttr = child.getDbNodeData().getInt(na, (attrvalue - 1));
					if (foundAttr == attrvalue){ 
						if(childMightBeDeleted && child.getMarkedForDelete()) {
							foundDeleted = true;
						}						
						else {
							return child;
						}
					}
				}
			}
			if(foundDeleted)
				throw new CoreNotFoundException("getChildByIntAttribute: child of " + parent + " with attribute " + na + "=\"" + attrvalue + "\" has been deleted in this session");
			else
				throw new CoreNotFoundException("getChildByIntAttribute: child of " + parent + " with attribute " + na + "=\"" + attrvalue + "\" does not exist in database");
        }
    }
    public CoreNode getChildByType(CoreNode parent, short typeid) throws CoreNotFoundException {
    	return getChildByIntAttribute(parent, CoreNode.NODE_TYPE, (int)typeid);
    }
    
    public CoreNode getChildByCategory(CoreNode parent, int category) throws CoreNotFoundException {
		synchronized(sessionLock) {
			checkHealth();
			List<CoreNode> childrenList = loadChildren(parent);
			boolean foundDeleted = false;
            boolean childMightBeDeleted = parent.getChildDeleted();
			if (childrenList != null) {
				Iterator<CoreNode> it = childrenList.iterator();
				while(it.hasNext()) {
					CoreNode child = it.next();
					// All requested category bits must be set. For example, category 0x6 matches a
					// child with 0x7 but not one with 0x2.
					if ((child.getCategories() & category) == category){
						if(childMightBeDeleted && child.getMarkedForDelete()) {
							foundDeleted = true;
						}						
						else {
							return child;
						}
					}
				}
			}
			if(foundDeleted)
				throw new CoreNotFoundException("getChildByCategory: child of " + parent + " with category=" + Integer.toString(category, 16) + " has been deleted in this session");
			else
				throw new CoreNotFoundException("getChildByCategory: child of " + parent + " with category=" + Integer.toString(category, 16) + " does not exist in database");
		}
    }
    
    /**
     * Deleted children are ignored. Both zero live children and more than one live child throw.
     */
    public CoreNode getOnlyChild(CoreNode parent) throws CoreNotFoundException {
        synchronized(sessionLock) {
            checkHealth();
			List<CoreNode> childrenList = loadChildren(parent);
			CoreNode returnChild = null;
			if (childrenList != null) {
				for(CoreNode child : childrenList) {
					if(!child.getMarkedForDelete()) {
						if(returnChild == null)
							returnChild = child;
						else
							throw new CoreNotFoundException("getOnlyChild: multiple children exist for " + parent + " in database");
					}
				}
			}
			if(returnChild == null)
				throw new CoreNotFoundException("getOnlyChild: no children exist for " + parent + " in database");
			return returnChild;
        }
    }

    /**
     * Besides the node itself, only nodes linking to it are checked, and the first one in the
     * requested tree is returned. Links that no longer evaluate are skipped.
     */
    public CoreNode findInTree(CoreNode node, int treetype) throws CoreNotFoundException {
        if (node.getTreeType() == treetype)
            return node;
        // check the nodes linking to this one
        // to see if any of them has the requested tree type.
        String testPath = node.getPath();
        if (node.isInTree(treetype)) {
            // return any linking node that works.
            Collection<LinkTable.LinkData> myLinks = linkTable.findLinksTo(testPath, (short) 0);
            for (LinkTable.LinkData linkData:myLinks) {
                try {
                    CoreNode linkedFromNode = node.evalToNode(linkData.getFrom());
                    if (linkedFromNode.getTreeType() == treetype)
                        return linkedFromNode;
                } catch (CoreExpressionException ex) {
                    // do nothing
                }
            }
        }
        throw new CoreNotFoundException("Node " + testPath + " does not have links in tree " + treetype);
    }

    /**
     * Select all nodes with the passed in type.  Nodes that have been created by
     * this session will be included too.
     * @param nodeType type to search for
     * @return a list of CoreNode whose type is nodeType
     */
    public List<CoreNode> selectNodesByType(short nodeType) {
        synchronized(sessionLock) {
            checkHealth();
            //get overall tree and merge
            List sessionNodes = null;
            for (CoreNode aNode : newNodes) {
                if (aNode.getNodeType() == nodeType) {
                    if (sessionNodes == null) {
                        sessionNodes = new ArrayList<CoreNode>();
                    }
                    sessionNodes.add(aNode);
                }
            }
            List<CoreNode> mergedNodes = mergeCoreNodes(sessionNodes, selectNodesByTypeHelper(nodeType));
            return filterDeletedNodes(mergedNodes);
        }
    }

    /**
     * Calls root session could be overridden to change the order of the returned list.
     * WARNING: calls thru to root session which may have stale data.
     * @param nodeType type to search for
     * @return a list of CoreNodes whose type is nodeType
     */
    protected List<? extends BaseNode> selectNodesByTypeHelper(short nodeType) {
        return replicateCoreNodes(null, getRootSession().selectNodesByType(nodeType));
    }

    /**
     * Select all nodes that have an id from the array typeid.  Nodes that have
     * been created by this session will be included too.
     * @param nodeType from which to search for
     * @return a List of all nodes whose type is in nodeType
     */
    public List<CoreNode> selectNodesByType(short[] nodeType) {
        synchronized(sessionLock) {
            checkHealth();
            //based on overall tree merge
            List sessionNodes = null;
            for (CoreNode aNode : newNodes) {
                for (int i = 0, size = nodeType.length; i < size; i++) {
                    if (aNode.getNodeType() == nodeType[i]) {
                        if (sessionNodes == null) {
                            sessionNodes = new ArrayList<CoreNode>();
                        }
                        sessionNodes.add(aNode);
                        // The break stops a node from being added once for each type in the array
                        // that it matches.
                        break;  // the node is added only once
                    }
                }
            }
            List<? extends BaseNode> mergedNodes = mergeCoreNodes(sessionNodes, selectNodesByTypeHelper(nodeType));
            return filterDeletedNodes(mergedNodes);
        }
    }

    /**
     * Calls root session could be overridden to change the order of the returned list.
     * WARNING: calls thru to root session which may have stale data.
     * @param nodeType from which to search for
     * @return a List of all nodes whose type is in nodeType
     */
     protected List<? extends BaseNode> selectNodesByTypeHelper(short[] nodeType) {
         return replicateCoreNodes(null, getRootSession().selectNodesByType(nodeType));
     }
    
    /**
     * Select all nodes from the routing tree that have a category that is listed
     * in the passed in int category. Nodes that have been created by
     * this session will be included too.
     * 
     * @param category from which to select
     * @return  a list of all nodes whose category in the NodeType class in In
     * the passed in category.  Note that if a node has more than
     * one category, it is only returned once
     */
    public List<CoreNode> selectNodesByCategory(int category) {
        short[] typesInCat = NodeType.getNodeTypes(category);
        return selectNodesByType(typesInCat);
    }

    /**
     * Select all nodes from the routing tree that have a category that is listed
     * in the passed in int category.
     * 
     * @param category from which to select
     * @return  a list of all nodes whose category in the NodeType class in In
     * the passed in category.  Note that if a node has more than
     * one category, it is only returned once
     */
    public List<CoreNode> selectNodesByCategory(int[] category) {
        short[] typesInCat = NodeType.getNodeTypes(category);
        return selectNodesByType(typesInCat);
    }

    //
    // Checks for debugging and development
    //

    public void checkNotReadOnly() throws CoreNodeModifyException {
        if (isReadonly) {
            String msg = "Attempt to modify readonly session (" + toString() + ")";
            if (trace.general)
                trace.error(msg, new Throwable("Stack Tracer"));
            throw new CoreNodeModifyException(msg);
        }
    }

    protected void checkNotRootSession(String methodName) {
        // Not allowed in root session
        // Override in subclasses to allow
    }

    private void setReadonly() {
		isReadonly = true;
        if (trace.verbose)
            trace.info(toString() + " is set READ ONLY");
	}

	public boolean isReadonly() {
        return isReadonly;
	}

	public void checkHealth() {
        if (dead) {
            String msg = toString() + " has been closed.";
            if (trace.on)
                trace.error(msg, new Throwable(lifecycleStackTrace));
            throw new ZombieException(msg, this, lifecycleStackTrace);
        }
    }

    public boolean isHealthy() {
        return !dead;
    }


    //
    // Thrown when a closed session is used
    //
    public static class ZombieException extends CJRuntimeException {
        private CoreDataSession deadSession;
        ZombieException(String reason, CoreDataSession deadSession, Throwable cause) {
            super(reason, cause);
            this.deadSession = deadSession;
        }
        public CoreDataSession getDeadSession() {
            return deadSession;
        }
    }


    //
    // Private list helpers
    //
    private static List<CoreNode> filterDeletedNodes(List<? extends CoreNode> v) {
        // Works on an array copy, so the loop is not affected if a callback changes the source
        // list. A null input gives null.
        if (v == null) return null;
        final int size = v.size();
        CoreNode[] vobj = v.toArray(new CoreNode[size]);
        final List<CoreNode> results = new ArrayList<CoreNode>(size);
        for (CoreNode node : vobj) {
            if (!node.getMarkedForDelete())
                results.add(node);
        }
        return results;
    }

    /**
     * Each root-session node is mapped to this session's node with the same dbid, and a copy is
     * created when none is cached yet. With no parent node, or a parent that flags deleted
     * children, nodes marked deleted are dropped.
     */
    private List<? extends BaseNode> replicateCoreNodes(CoreNode node, List<CoreNode> v) {
        List<BaseNode> results = null;
		if (v != null) {
            boolean mightHaveDeleted = node == null || node.getChildDeleted();
			results = new ArrayList<BaseNode>(v.size());
			for(CoreNode coreNode : v){
                if(mightHaveDeleted) {
                    if(coreNode.getMarkedForDelete())  // filter deleted nodes, slightly optimized
                        continue;
                }
                results.add( getCoreNodeFromData(((BaseNode)coreNode).getRealNodeData()) );
			}
		}
        return results;
    }


    /**
     * Merges two lists into one.  This could be used to apply changes to a persisted list from our
     * session or apply our session's temporary changes to the persisted changes.
     * The list that is is being operated over must contain either the delta children or
     * the persisted (regular) ones and not a mix.
     * @param v1 first list to merge
     * @param v2 second list to merge
     * @return Merged list of CoreNodes
     */
    protected static<T extends CoreNode> List<T> mergeCoreNodes(List<T> v1, List<T> v2) {
        if (v1 == null) return v2;
        if (v2 == null) return v1;

        List<T> iterateList = v1.size() < v2.size()? v1: v2;
        List<T> addList = iterateList == v1 ? v2 : v1;

        Set<T> addListCopy = new HashSet<T>(addList);

        for (Iterator<T> it = iterateList.iterator(); it.hasNext(); ) {
            T node = it.next();
            if (!addListCopy.contains(node))
                // only add node if it isn't already in addList
                addList.add(node);
        }

        return addList;
    }

    /**
     * The cached node wins, so a node changed in this session is never replaced by the incoming
     * data.
     */
    protected BaseNode getCoreNodeFromData(DbNodeData data) {
        BaseNode aNode = (BaseNode) all.get(data.getDbidObject());
        if (aNode == null)
            aNode = createCoreNodeFromData(data);
        return aNode;
    }

    protected BaseNode createCoreNodeFromData(DbNodeData data) {
        synchronized(sessionLock) {
            checkHealth();
            BaseNode aNode = getNodeFactory().createNode(data);
            addToCache(aNode);
            return aNode;
        }
    }


    //
    // Protected methods used by subclses
    //

    public CoreNode getCorrespondingCoreNode(CoreNode otherSessionCoreNode) throws CoreNotFoundException {
        if (otherSessionCoreNode.getSession() == this)
            return otherSessionCoreNode;
        try {
            return getNode(otherSessionCoreNode.getDbidObject().longValue());
        } catch (CoreNotFoundException e) {
            try {
                throw new CoreNotFoundException("Cannot find " + otherSessionCoreNode + " in " + toString(), e);
            } catch (Exception e1) {
                throw e;
            }
        }
    }

    public CoreNode findInCache(long dbid) {
    	synchronized(sessionLock) {
    		checkHealth();
    		return all.get(dbid);
    	}
    }
    /**
     * Only the root session interns strings in the node data, which saves memory in the long-lived
     * shared cache. A global ref name also puts the node into the global ref cache.
     */
    public void addToCache(CoreNode node) {
        synchronized(sessionLock) {
            checkHealth();
            if (isRootSession())
                node.getDbNodeData().internStrings();
            all.put(node);
            if(RefName.isGlobal(node.getReferenceName())) {
                globalRefNodes.put(node);
            }
        }
    }



    public void logInfoAtLocation(int id, String longText, long locaDbid) {
        EventRequestProcessor.logInfoAtLocation(id, longText, locaDbid);
    }

    /**
     * When the user session has no error manager, the message goes through the root session.
     */
    public void logInfo(int id, String longText) {
		if (userSession.getErrorManager() == null)
			getRootSession().logInfo(id, longText);
		else
			userSession.logInfo(id, longText, true);
				
   }

    public void logError(int id, String longText, Throwable e) {
        logError(id, longText, e, null);
    }

    public void logError(int id, String longText) {
        logError(id, longText, (Object[])null);
    }

    /**
     * e must not be null, because its message is appended to the text. For example, "Save failed"
     * with "timeout" gives "Save failed. timeout".
     */
    public void logError(int id, String longText, Throwable e, Object[] arguments) {
		String errorMsg = longText+". "+e.getMessage();
		logError(id, errorMsg, arguments);
    }

    public void logError(int id, String longText, Object[] arguments) {
		if (userSession.getErrorManager() == null)
			getRootSession().logError(id, longText, arguments);
		else
			userSession.logError(id, longText, true, arguments);
    }

    public void logCriticalError(int id, String longText) {
		if (userSession.getErrorManager() == null)
			getRootSession().logCriticalError(id, longText);
		else
			userSession.logCriticalError(id, longText, true);
    }

    public CoreNode getExpectedNode(String absPath) throws CoreIntegrityException {
        synchronized(sessionLock) {
            checkHealth();
            try {
                return getRoot().evalToNode(absPath);
            } catch (CoreExpressionException ex) {
                String msg = "Cannot find \"" + absPath + "\" : " + ex.getMessage();
                Core.criticalMessage(1002,
                        msg, CJIO.traceToString(ex), false);
				throw new CoreIntegrityException(msg, ex);
            }
        }
    }

    public CoreNode getExpectedNode(Constant absPath) throws CoreIntegrityException {
       return getExpectedNode(absPath.toString());
    }

    /**
     * Helper function that returns the node with the passed in dbid.  If the
     * node does not exist in the database we assume that integrity has been
     * broken and report a CoreIntegrityException
     *
     * @param dbid of the node to retrieve
     * @return CoreNode at passed in dbid
     * @throws com.callazo.green.core.data.CoreIntegrityException if no node at dbid
     */
    public CoreNode getExpectedNode(long dbid) throws CoreIntegrityException {
        try {
            return getNode(dbid);
        } catch (CoreNotFoundException e) {
            String msg = "Cannot find expected node with dbid: " + CoreDbid.toString(dbid);

            // Log fault here to pick up context
            CJProduct.logFault(msg, e);
            throw new CoreIntegrityException(msg, e);
        }
    }


    /**
     * A short-lived, read-only session is opened and closed around the lookup. A bad path is
     * turned into a CoreDatabaseException.
     */
    public static String getAttribute(String path, NodeAttribute attr) throws CoreDatabaseException {
    	try {
	        try ( CoreDataSession tmpSession = CoreDataSession.open() ) {
	            CoreNode node = tmpSession.getRoot().evalToNode(path);
	        	return node.getAttribute(attr);
	        }
    	}
    	catch(CoreExpressionException e) {
    		throw new CoreDatabaseException(e.getMessage());
    	}
    }

    public static int getIntAttribute(String path, NodeAttribute attr, int defVal) throws CoreDatabaseException {
    	try {
	        try ( CoreDataSession tmpSession = CoreDataSession.open() ) {
	            CoreNode node = tmpSession.getRoot().evalToNode(path);
	        	return node.getIntAttribute(attr, defVal);
	        }
    	}
    	catch(CoreExpressionException e) {
    		throw new CoreDatabaseException(e.getMessage());
    	}
    }

    public static boolean getBooleanAttribute(String path, NodeAttribute attr, boolean defVal) throws CoreDatabaseException {
    	try {
	        try ( CoreDataSession tmpSession = CoreDataSession.open() ) {
	            CoreNode node = tmpSession.getRoot().evalToNode(path);
	        	return node.getBooleanAttribute(attr, defVal);
	        }
    	}
    	catch(CoreExpressionException e) {
    		throw new CoreDatabaseException(e.getMessage());
    	}
    }
    
    public String getSessionDescription() {
        synchronized(sessionLock) {
            String sessionDesc;
            if (isHealthy()) {
                sessionDesc = CJIO.formatToLength(Integer.toString(all.size()), 7, false);
                if (!isRootSession() && hasModifiedNode()) {
                    sessionDesc += " (modified)";
                } else {
                    sessionDesc += "           ";
                }
            } else
                sessionDesc = " closed           ";
            int undeads = getUndeadSize();
            if (undeads > 0)   // for bug finding
                sessionDesc += " (" + CJIO.formatToLength(Integer.toString(undeads), 7, false) + " undead nodes)";
			
            return sessionDesc;
        }
    }

    public String getSessionSizeDescription() {
        Map<Long, byte[]> blobData = serializeManager.inMemoryBlobData;
        long size = 0;
        for(byte[] bytes : blobData.values()) {
            size += bytes.length;
        }
        // The division is whole thousands. For example, 999 gives "999 bytes" and 2500 gives "2
        // KB".
        String s = size < 1000 ? size + " bytes" : size / 1000 + " KB";
        return new StringBuilder().append("Serialized BLOBs: ").append(blobData.size()).append(" (").append(s).append(")\n").toString();
    }

	public Throwable getLifecycleStackTrace() {
		return lifecycleStackTrace;
	}

    /**
     * Every cached node that cannot be reached from the root through loadChildren is returned. The
     * walk loads children as it goes, so it can grow the cache.
     */
    public List<CoreNode> findUnreachableCoreNodes() {
        // Cache data must be reachable.  If it isn't, stale nodes
        // are hanging around in memory
        TLongObjectHashMap<CoreNode> cacheCopy =
                new TLongObjectHashMap<CoreNode>(all.size(), CoreDbid.hashStrategy);
        for (Iterator it = all.values(); it.hasNext();) {
            CoreNode node = (CoreNode) it.next();
            cacheCopy.put(node.getDbidObject(), node);
        }

        // create the node list for the walking
        Stack<CoreNode> nodeStack = new Stack<CoreNode>();

        // Start with root node
        nodeStack.push(root);

        // Loop through sub-tree, removing items from copy as they are found on tree
        while (!nodeStack.isEmpty()) {
            CoreNode aNode = nodeStack.pop();
            cacheCopy.remove(aNode.getDbidObject());
            List<CoreNode> children = loadChildren(aNode);  // we do intend to load children
            if (children != null)
                nodeStack.addAll(children);
        }

        return Arrays.asList(cacheCopy.getValues(new CoreNode[0]));
    }

    /**
     * Overrides are computed for delta masters that are not deleted and then moved to the matching
     * root session node. A new master gets a fresh root node, marked fully loaded.
     */
    private void computeDeltaOverrides(List<CoreNode> nodeList) throws CoreNotFoundException {
        if (nodeList == null)
            return;
        CoreDataSession rootSession = getRootSession();
        for (Iterator it = nodeList.iterator(); it.hasNext();) {
            BaseNode aNode = (BaseNode)it.next();
            if (aNode.getIsDeltaMaster() && !aNode.getMarkedForDelete()) {
                // Get corresponding coreNode from root session
                BaseNode rootSessionInstNode;
                if (aNode.getNewlyCreated()) {
                    // Cannot call getCorrespondingCoreNode since it is newly created and doesn't exist in root session cache
                    rootSessionInstNode = rootSession.createCoreNodeFromData(aNode.getRealNodeData());
                    // Since this is new, set it to be fully populated so we don't waste time re-reading it
                    rootSessionInstNode.setHasAllChildren(true);
                } else {
                    rootSessionInstNode = (BaseNode)rootSession.getCorrespondingCoreNode(aNode);
                }

                // Compute the overrides.  Fine if they already exist
                aNode.computeOverrides();
                // Hand the override information over to the root session node
                if (aNode.getDeltaInfo() != null) {
                    processDeltaInfoDuringCommit(aNode);
                    rootSessionInstNode.setDeltaInfo(aNode.getDeltaInfo(), null);
                    aNode.setDeltaInfo(null, null);
                }
            }
        }
    }

    /**
     * Saved subtrees marked deleted are removed from the delta info, and the root session reloads
     * their blob tree unless they are new. Entries that remain are pointed at the current root
     * node, and empty lists are dropped. Afterwards, every cached node under this master is no
     * longer treated as new or as having a modified descendant.
     */
    private void processDeltaInfoDuringCommit(BaseNode master) {
        try {
            RootDataSession rootSession = getRootSession();

            // We need to check the delta info data for each of the saved nodes in the subtree
            // If the node is marked for delete, it must be removed and purged out of any root session cache.
            TLongObjectHashMap subtrees = master.getDeltaInfo().getSubtreesMap();
            long[] keys = subtrees.keys();
            for (int i = 0; i < keys.length; i++) {
                long dbid = keys[i];
                Object val = subtrees.get(dbid);
                if (val instanceof CoreNode) {
                    // This is a subtree root
                    BaseNode node = (BaseNode) getNode(((BaseNode) val).getDbidObject().longValue(), true);

                    // If the node is marked for delete, this master has removed this delta override,
                    // so remove it and refresh the root session's cache of it.
                    if (node.getMarkedForDelete()) {
                        subtrees.remove(dbid);
                        if (!node.getNewlyCreated())
                            rootSession.refreshBlobTree(node);
                    } else {
                        // Insure that the subtree override is computed
                        RootNode rootNode = rootSession.refreshBlobTree(node);
                        // Point the override to the most current node
                        if (node != rootNode) {
                            subtrees.put(dbid, rootNode);
                        }
                    }
                } else {
                    // This is a list of subtree roots
                    for (ListIterator it2 = ((List) val).listIterator(); it2.hasNext();) {
                        BaseNode listNode = (BaseNode) it2.next();
                        BaseNode node = (BaseNode) getNode(listNode.getDbidObject().longValue(), true);
                        if (node.getMarkedForDelete()) {
                            it2.remove();
                            if (!node.getNewlyCreated())
                                rootSession.refreshBlobTree(node);
                        } else {
                            // Insure that the subtree override is computed
                            RootNode rootNode = rootSession.refreshBlobTree(node);
                            // Point the override to the most current node
                            if (listNode != rootNode) {
                                it2.set(rootNode);
                            }
                        }
                    }
                    if (((List) val).isEmpty()) {
                        subtrees.remove(dbid);
                    }
                }
            }
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException(e.getMessage(), e);
        }

        // Now, we must also deal with transient nodes whose contents are being pulled in via serialization and
        // update these objects so that their newly-created and descendentModified flags are set to false
        long masterDbid = master.getDbid();
        for (Iterator it = all.values(); it.hasNext();) {
            BaseNode baseNode = (BaseNode) it.next();
            long dbid = CoreDbid.getMasterPartOfComputedDbid(baseNode.getDbid());
            if (masterDbid == dbid) {
                baseNode.setNewlyCreated(false);
                baseNode.setDescendantModified(false);
            }
        }

    }
     // Clear the delta info of delta masters after it has been handed to the root session
    private static void removeDeltaOverrides(List<CoreNode> nodeList) {
        if (nodeList == null)
            return;
        for (CoreNode aNode : nodeList) {
            if (aNode.getIsDeltaMaster()) {
                ((BaseNode)aNode).setDeltaInfo(null, null);
            }
        }
    }

    // On commit task management utilities
    public boolean doesTaskListContain(Class task) {
        return getOnCommitTask(task) != null;
    }

    public OnCommitHandler getOnCommitTask(Class task){
        if(onCommitList != null){
            synchronized(onCommitList){
                for(Iterator it = onCommitList.iterator(); it.hasNext();){
                    OnCommitHandler handler = (OnCommitHandler) it.next();
                    if(task.isInstance(handler)){
                        return handler;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The list is created under sessionLock, so two threads cannot each create a list; adding then
     * uses the list's own monitor. Tasks run once at the end of the next commit.
     */
    public void addNewOnCommitTask(OnCommitHandler task){
		synchronized(sessionLock) {
			if(onCommitList == null)
				onCommitList = new ArrayList<OnCommitHandler>();
		}
        synchronized(onCommitList){
            onCommitList.add(task);
        }
    }
		
	/**
	 * open(1) is OPEN_WRITABLE. The worker receives this session's copy of the node, and its
	 * changes are committed before the session closes.
	 */
	public static void workInTempSession(CoreNode tempSessionNode, TempSessionWorker worker) throws CoreDatabaseException {
		try (CoreDataSession workingSession = open(1)) {
			worker.doWork(workingSession.getCorrespondingCoreNode(tempSessionNode));
			workingSession.commit();
		}
	}
	
	public List<CoreNode> deserialize(BaseNode master) throws SerializationException {
		return serializeManager.deserialize(master);
	}

    public List<CoreNode> deserialize(BaseNode master, byte[] data) throws SerializationException {
        throw new UnsupportedOperationException();
    }

    public byte[] serialize(BaseNode master) throws SerializationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the serialization precommit for the passed in master node.
     * @param master BaseNode to check for serialized data
     * @throws com.callazo.green.core.data.SerializationException if the node data could not be
     * gotten
     */
	protected void serializePrecommit(BaseNode master) throws SerializationException {
		serializeManager.serializeDataPrecommit(master);
	}

    /**
     *  Turn auditing on/off for this dataSession.  Only values changed / nodes
     *  added / deleted after this call are affected.
     *
     * @param enabled if true (default) audit record will  be created
     */
    public void setAuditEnabled(boolean enabled){
        auditEnabled = enabled;
    }

    /**
     * Sets whether only the real value updated to the server should be logged
     * for momentary values.
     * @param enabled true to log only the real value
     */
    void setRealValueForMomentary(boolean enabled){
        setRealValueForMomentaryFlag = enabled;
    }

    /**
     * Tell if audit is enabled for this data session
     *
     * @return true if changes audited
     */
    public boolean isAuditEnabled(){
        return auditEnabled;
    }

    public void setAutoMarkPars(boolean enabled) {
        autoMarkPars = enabled;
    }

    /**
     * Turn on/off auditing for node additions for this session
     */
    public void setAuditNodeAdditions(boolean auditNodeAdditions) {
        this.auditNodeAdditions = auditNodeAdditions;
    }

    /**
     * Turn on/off auditing for node deletions for this session
     */
    public void setAuditNodeDeletions(boolean auditNodeDeletions) {
        this.auditNodeDeletions = auditNodeDeletions;
    }

    /**
     * Turn on/off auditing for node changes for this session
     */
    public void setAuditNodeChanges(boolean auditNodeChanges) {
        this.auditNodeChanges = auditNodeChanges;
    }

    /**
     * The previous log is kept in the map of other logs, so its pending details are still flushed
     * at commit.
     */
    public void setAuditLog(AuditLog auditLog) {
        // Keep the old audit log so that its details still get flushed
        if (this.auditLog != null)
            altLocationAuditListMap.put(this.auditLog, this.auditLog);
        this.auditLog = auditLog;
    }

    public AuditLog getAuditLog() {
        return auditLog;
    }

    public CoreNode getAuditLocation() {
        return auditLog == null ? null : auditLog.getLocation();
    }

    /**
     * Log a detail message into the transaction journal.  This is normally called
     * during methods that modify the database, for example methods that create, delete, or
     * alter data.  The change is tracked for the current audit log.
     * @param msg message to be logged.  Message should be short and include the location of the change
     */
   public void logAuditDetail(String msg) {
        if (AuditLog.isStarted() && auditEnabled) {
            if (trace.verbose)
                trace.info("Logging: " + msg);
            AuditLog myAuditLog = getAuditLogForLocation(null);
            myAuditLog.addDetail(msg);

        }
    }

    /**
     * Log a detail message into the transaction journal for the node, attribute modification.
     * The change is tracked in the audit log for the equipment containing the node.
     * @param node node that was modified
     * @param attr attribute to be logged
     * @param newAuditValue value to log as the new value, or null to take it from the node
     */
    void logAuditDetail(CoreNode node, NodeAttribute attr, String newAuditValue)  {
        // A change is logged only when auditing is started and enabled for this session and for
        // node changes, and when neither the attribute nor the node is excluded. Temporary and
        // XML-only nodes are never logged. The entry goes to the log of the node's equipment, or
        // to the audit location when there is none.
        if (AuditLog.isStarted() && auditEnabled && auditNodeChanges && !(attr.isNotAudited()) &&
            !node.getFlag(CoreNode.IS_NOT_AUDITED) && !node.getIsTemporaryNode() && !node.getIsXMLOnlyNode() ) {
            // Get the location of the node being modified
            // if it has no equipment, use the audit location
            CoreNode location;
            try {
                location = node.findMyEquipment();
            } catch (CoreNotFoundException e) {
                location = getAuditLocation();
            }
            String relativeNodePath;
            if (location != null && node.getDbid() == location.getDbid())
                relativeNodePath = node.getReferenceName();
            else
                relativeNodePath = node.getRelativePath(location);

            // Build message and send it on to appropriate audit for node
            String msg = getAuditDetailMsg(node, relativeNodePath, attr, newAuditValue);
            if (msg != null) {
                if (trace.verbose)
                    trace.info("Logging: " + msg + (location == null? "": " for location: " + location) );
                AuditLog myAuditLog = getAuditLogForLocation(location);
                myAuditLog.addDetail(msg);
            }  // endif msg exists
        }  // endif enabled
    }

    
    /**
     * Returns null when the old and new values are equal, so no entry is written. Where the value
     * is set right after the node's "added" entry, the two are merged into one entry.
     */
    String getAuditDetailMsg(CoreNode node, String nodePath, NodeAttribute attr, String newAuditValue)  {
        StringBuilder buffer = new StringBuilder(256);
        buffer.append(nodePath);

        // For regular values print name only, for overridden prop, also print prop name
        boolean isValueAttr = attr == CoreNode.VALUE;
        if (!isValueAttr) {
            buffer.append(".");
            buffer.append(attr);
        }

        // Handle the case where this is called from linkTables for path change
        // Direct use of link tables bypasses the session API methods where old values
        // can be cached for audit.
        LinkTable.LinkData data = null;
        if (LinkTable.hasLinkAttribute(node, attr))
            data = linkTable.getLinkFor(node, attr);

        // Log value for node with old value logic
        DbNodeData active = null;
        DbNodeData real = null;
        String newValue;
        String oldValue;
        if (data != null) {
            newValue = data.getTo();
            oldValue = data.getOldData().getTo();  // for this nodeData, TO is linked to
        } else if (newAuditValue != null) {
            newValue = newAuditValue;
            oldValue = null;
        } else {
            active = node.getDbNodeData();
            real = ((BaseNode)node).getRealNodeData();
            newValue = active.getString(attr, null);
            // Uploaded nodes log only the new value.
            if (node.getIsUploaded()) {
                oldValue = null;
            } else {
                oldValue = (real == active) ? null : real.getString(attr, null);
            }
        }

        // Format values with the system locale
        if (isValueAttr) {
            Locale systemLocale = LanguageManager.getSystemLocale();
            oldValue = ((BaseNode)node).getDisplayValueStringHelper(oldValue, systemLocale);
            newValue = ((BaseNode)node).getDisplayValueStringHelper(newValue, systemLocale);
        }
        if (oldValue == null) {
            buffer.append(" changed to \"");
            buffer.append(newValue);
            buffer.append("\"");
        } else {
            buffer.append(" changed from \"");
            buffer.append(oldValue);
            buffer.append("\" to \"");
            buffer.append(newValue);
            buffer.append("\"");
        }
        List<String> auditList = auditLog == null? null : auditLog.getDetails();
        // If the node was just added, merge the value into the "added" message
        if (real == active && isValueAttr && auditList != null  && !auditList.isEmpty()) {
            String lastMsg = auditList.get(auditList.size() - 1);
            String addedMsg = nodePath + " added";
            if (addedMsg.equals(lastMsg)) {
                auditList.remove(auditList.size() - 1);
                buffer.setLength(0);
                buffer.append(addedMsg);
                buffer.append(", value is \"");
                buffer.append(newValue);
                buffer.append("\"");
                oldValue = null;  // no need to check for old value below
            }
        }

        // return null if log entry not required
        return (oldValue == null || ! oldValue.equals(newValue))? buffer.toString() : null;
    }
    /**
     * @param path location node to get the audit log for, or null for the regular log
     * @return an existing or newly created audit log for audit tracking
     */
    public AuditLog getAuditLogForLocation(CoreNode path) {
        // Create an auditLog if one doesn't already exists
        if (auditLog == null) {
            if (trace.detail)
                trace.error("Creating \"Internal Change\" transaction", new Throwable());
            auditLog = AuditLog.beginTransaction(userSession.getOperator(), null, "***** Internal Change *****", "");
        }

        // Most of the time, return the regular log
        if (path == null || path == auditLog.getLocation())
            return auditLog;

        // Now, get the other audit log for the path
        AuditLog myAuditLog = altLocationAuditListMap.get(path);
        if (myAuditLog == null) {
            myAuditLog = AuditLog.cloneAuditLog(path, auditLog);
            altLocationAuditListMap.put(path, myAuditLog);
        }
        return myAuditLog;
    }


    void logAuditNodeDeletion(CoreNode node)  {
        if (AuditLog.isStarted() && auditEnabled && auditNodeDeletions && !node.getFlag(CoreNode.IS_NOT_AUDITED)) {
            String value = node.getAttribute(CoreNode.VALUE);
            String detail = value == null? " deleted" : " deleted, value was \"" + value + "\"";
            logAuditDetail(node.getRelativePath(getAuditLocation()) + detail);
        }
    }

    void logAuditNodeAddition(CoreNode node)  {
        if (AuditLog.isStarted() && auditEnabled && auditNodeAdditions  && !node.getFlag(CoreNode.IS_NOT_AUDITED)
                && !node.getIsTemporaryNode() && !node.getIsXMLOnlyNode()) {
            logAuditDetail(node.getRelativePath(getAuditLocation()) + " added");
        }
    }

    private void flushAuditDetails() {
        // If audit details have not been listened to, then return
        if (!AuditLog.isStarted())
            return;

        // Flush all the details for each of the audit logs
        if (auditLog != null)
            flushAuditDetails(auditLog);
        Collection<AuditLog> values = altLocationAuditListMap.values();
        for (AuditLog aList : values) {
            flushAuditDetails(aList);
        }
    }
    private void flushAuditDetails(AuditLog altLog) {
        try {
            altLog.flush();
        } catch (Exception e) {
            CJProduct.logFault("Exception while flushing audit log", e);
        }
    }

    public boolean getRequiresChangeReason(){
        if(auditLog != null){
            CoreNode auditLocation = auditLog.getLocation();
            if((auditLocation != null) && auditLocation.getRequiresChangeReason())
                return true;
        }
        Iterator it = altLocationAuditListMap.keySet().iterator();
        while(it.hasNext()){
            Object o = it.next();
            if(o instanceof CoreNode){
                CoreNode auditLocation = (CoreNode) o;
                if((auditLocation != null) && auditLocation.getRequiresChangeReason())
                    return true;
            }
        }
        return false;
    }

    public boolean isInNodeTypeChangeMode() {
        return isNodeTypeChangeMode;
    }

    protected void addUndeadNode(CoreNode node) {
        synchronized(sessionLock) {
            if (undeadNodes == null) {
                undeadNodes = new ArrayList<WeakReference<CoreNode>>();
                undeadRQ = new ReferenceQueue<CoreNode>();
            }
            undeadNodes.add(new WeakReference<CoreNode>(node, undeadRQ));
        }
    }

    /**
     * Returns -1 when stack tracking was never on. Entries that were collected are dropped only
     * when the reference queue reports something.
     */
    public int getUndeadSize() {
        synchronized(sessionLock) {
            if (undeadNodes == null)
                return -1;

            if (undeadRQ.poll() != null) {
                // Clear out the ref queue and drop collected references
                while (undeadRQ.poll() != null) {};
                for (Iterator<WeakReference<CoreNode>> it = undeadNodes.iterator(); it.hasNext();) {
                    Reference<CoreNode> ref = it.next();
                    if (ref.get() == null)
                        it.remove();
                }
            }

            return undeadNodes.size();
        }
    }


    //
    // Abstract definitions
    //

    public abstract CoreNodeFactory getNodeFactory();


	/*
	 ** The following are hooks to allow unit tests to access private data.
	 ** They should not be used otherwise.
	 */
	public DirtyDataList ztest_getDirtyData() {
		return dirtyDataList;
	}

    public int getDisplayDepth() {
        CoreNode displayPathDepth = getExpectedNode("/trees/config/system/uisettings/nodedisplaydepth");
        return displayPathDepth.getIntAttribute(BaseNode.VALUE);
    }

    public boolean currentThreadHoldsSessionLock() {
        return Thread.holdsLock(sessionLock);
    }



    public Object ztest_getSessionLock() {
		return sessionLock;
	}

    //
    // Data
    //

    protected ListenerList<SessionChangeListener> myListeners =
           new ListenerList<SessionChangeListener>();

    ChangedDbidSignal changeDbidSignal = null ;

    /**
     * The signal is created on first use and registered as a listener, so it receives changes from
     * commits that come after the call.
     */
    public ChangedDbidSignal getChangeDbidSignal(){
    	synchronized (sessionLock) {
    		if ( changeDbidSignal == null ) {
				changeDbidSignal = new ChangedDbidSignal() ;
				registerListener(changeDbidSignal) ;
    		}
    		return changeDbidSignal ;
		}	
    }
	
	protected UserSession userSession;
    private int sessionId;
    private boolean isReadonly = false;
    protected BaseNode root;
    protected List<CoreNode> cows = new ArrayList<CoreNode>();
    protected NodeMap all;
    private List<WeakReference<CoreNode>> undeadNodes;
    private ReferenceQueue<CoreNode> undeadRQ;
    protected GlobalRefMap globalRefNodes;
    protected boolean dead;    // used to determine if session has been closed
    protected List<BaseNode> deletedNodes = new ArrayList<BaseNode>();
    protected List<CoreNode> newNodes = new ArrayList<CoreNode>();
    protected DirtyDataList dirtyDataList;
    protected DirtyDataList temporaryDirtyDataList;
    protected FieldDataSession fieldDataSession;
    protected TrendDataSession trendDataSession;
	protected final Object sessionLock = new Object();
    private int context= CONTEXT_STANDARD;
    protected List<OnCommitHandler> onCommitList = null;
	private Throwable lifecycleStackTrace = null;
    protected Map<Object,AuditLog> altLocationAuditListMap = new LinkedHashMap<Object, AuditLog>();
    protected AuditLog auditLog = null;
    protected boolean auditEnabled = true;
    protected boolean auditNodeAdditions = true;
    protected boolean auditNodeDeletions = true;
    protected boolean auditNodeChanges = true;
    protected boolean autoMarkPars = true;
    protected boolean setRealValueForMomentaryFlag = false;
    protected boolean isNodeTypeChangeMode = false;
    protected SerializeManager serializeManager = new SerializeManager();
    public LinkTable linkTable = new LinkTable(); // Data link table which may/may not be loaded

    Map<String,CoreNode> colorPrimeNodeMap = new HashMap<String, CoreNode>();
    EquipmentAndDeviceCache eqAndDeviceCache;

}
