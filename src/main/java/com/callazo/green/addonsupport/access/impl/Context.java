package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.CommittableAspect;
import com.callazo.green.addonsupport.access.FieldAccess;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.directaccess.AccessEnvironment;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Mutable context for add-on access. Consolidates state that's related to
 * the borrowed or open data session and manages mutable state
 * that's present at the per-operation level. Once created, this state
 * is initialized by the various add-on support methods. In turn, access
 * code at a deeper level (e.g., access to an aspect) uses the access context
 * to create, transact, and read mutable state (such as field data sessions).
 */
public class Context {
    /**
     * Closed by close() only when this context opened it, i.e. no borrowed session.
     */
    private final UserSession userSession;
    private final AccessEnvironment environment;
    private final CoreDataSession borrowedSession;

    /**
     * Fallback used only when the calling thread has pushed no context of its own.
     */
    private ThreadContext defaultThreadcontext;

    /**
     * Each thread keeps its own stack so nested init/close pairs on one thread restore the outer
     * context.
     */
    private final ThreadLocal<Stack<ThreadContext>> threadContexts = new ThreadLocal<Stack<ThreadContext>>() {
        @Override
        protected Stack<ThreadContext> initialValue()
        {
            return new Stack<ThreadContext>();
        }
    };

    public Context(UserSession session, AccessEnvironment environment) {
        this.userSession = session;
        this.environment = environment;
        this.borrowedSession = null;
    }

    /**
     * Borrowing mode: the caller owns this session, so close and commit leave it alone and every
     * thread uses it.
     */
    public Context(CoreDataSession existingSession) {
        this.userSession = existingSession.getUserSession();
        this.environment = new AccessEnvironmentCoreImpl(existingSession);
        this.borrowedSession = existingSession;
    }

    public void initForTest() {
        threadContexts.get().push(new ThreadContext());
    }

    /**
     * Must be paired with closeForThread on the same thread, which pops this entry.
     */
    public void initForThread(boolean writable, FieldAccess fieldAccess) throws CoreDatabaseException {
        ThreadContext threadContext = new ThreadContext();
        threadContext.fieldAccess = fieldAccess;
        threadContext.dataSession = openSessionIfNeeded(writable, fieldAccess);
        threadContexts.get().push(threadContext);
    }

    /**
     * Determine whether or not a previously open core data session was borrowed from an open session.
     * @return true if a previously open session was borrowed; otherwise false if a new session needs to be opened
     */
    public boolean hasBorrowedSession() {
        return borrowedSession != null;
    }

    private CoreDataSession openSessionIfNeeded(boolean writable, FieldAccess fieldAccess) throws CoreDatabaseException {
        // A borrowed session is reused only if it already supports what is asked; it cannot be
        // reopened with extra capabilities.
        if (borrowedSession != null) {
            if (writable && borrowedSession.isReadonly()) {
                throw new CoreDatabaseException("borrowed session is read only");
            }
            if (fieldAccess.isEnabled() && !borrowedSession.hasFieldDataSession()) {
                throw new CoreDatabaseException("borrowed session has no field access");
            }

            return borrowedSession;
        }

        int openFlags = 0;
        if (fieldAccess.isEnabled()) {
            // field access flag
            openFlags |= 8;
        }
        if (writable) {
            // transactions flag
            openFlags |= 1;
        }

        CoreDataSession cds = CoreDataSession.open(userSession, openFlags);
        // Deferral is applied only to a newly opened session, never to a borrowed one.
        if(fieldAccess.isDeferred()) {
            cds.getFieldDataSession().deferAccess();
        }
        return cds;
    }

    public void close() {
        // Only close the user session when it belongs to this context.
        if (borrowedSession == null) {
            userSession.close();
        }
    }

    public void closeForThread() {
        // Throws EmptyStackException if no initForThread or initForTest was pushed on this thread.
        ThreadContext threadContext = threadContexts.get().pop();

        // The session is closed before registered closeables run; each closeable failure is logged
        // and the rest still close.
        if (borrowedSession == null) {
            /* This session belongs to the context */
            threadContext.dataSession.close();
        }

        if (threadContext.closeables != null) {
            for (Closeable close : threadContext.closeables) {
                try {
                    close.close();
                } catch (Throwable e) {
                    CJProduct.logFault("Error in Add-On Support when closing a context", e);
                }
            }
        }
    }

    public void registerCloseable(Closeable close) {
        ThreadContext threadContext = getActiveThreadContext();
        if (threadContext.closeables == null) {
            threadContext.closeables = new ArrayList<Closeable>();
        }

        // Duplicates are dropped by equals, so each closeable closes once per thread context.
        if (!threadContext.closeables.contains(close)) {
            threadContext.closeables.add(close);
        }
    }

    private ThreadContext getActiveThreadContext() {
        Stack<ThreadContext> contextStack = threadContexts.get();
        // With an empty stack and no default context, peek throws EmptyStackException.
        return contextStack.empty() && defaultThreadcontext != null ? defaultThreadcontext : contextStack.peek();
    }

    public void registerCommittable(Committable commit) {
        ThreadContext threadContext = getActiveThreadContext();
        if (threadContext.commitables == null) {
            threadContext.commitables = new ArrayList<Committable>();
        }


        if (!threadContext.commitables.contains(commit)) {
            threadContext.commitables.add(commit);
        }

    }

    public void registerCommittableAspect(CommittableAspect aspect) {
        ThreadContext threadContext = getActiveThreadContext();
        if (threadContext.commitableAspects == null) {
            threadContext.commitableAspects = new ArrayList<CommittableAspect>();
        }


        if (!threadContext.commitableAspects.contains(aspect)) {
            threadContext.commitableAspects.add(aspect);
        }

    }

    /**
     * Searches for an existing committable in the list of committables. The object in the list is existing but hasn't been committed yet.
     * If one is found, it is returned. If none is found, a new one is created and added to the committable list.
     */
     public Committable findOrRegisterCommittable(Committable.MatchOrCreate matchOrCreate) {
        ThreadContext threadContext = getActiveThreadContext();
        if (threadContext.commitables == null) {
            threadContext.commitables = new ArrayList<Committable>();
        }

        // First match wins; a new instance is added only when nothing matches, so at most one is
        // created per call.
        for (Committable committable : threadContext.commitables) {
            if (matchOrCreate.isMatch(committable)) {
                return committable;
            }
        }

        Committable instance = matchOrCreate.create();
        threadContext.commitables.add(instance);
        return instance;
     }

    public void commitForThread() throws CommitException {
        ThreadContext threadContext = getActiveThreadContext();

        // A cancelled commit skips everything, including the data session commit, and leaves
        // pending committables in place.
        if (threadContext.commitCancelled)
            return;

        // The data session is committed before committables run, so committables see committed
        // data but their failures cannot roll it back.
        if (borrowedSession == null) {
            /* This session belongs to the context */
            threadContext.dataSession.commit();
        }

        MultipleExceptionCoalescer coalescer = new MultipleExceptionCoalescer();

        if (threadContext.commitables != null) {
            for (Committable committable : threadContext.commitables) {
                try {
                    committable.commit(threadContext.dataSession);
                } catch (Throwable e) {
                    CJProduct.logFault("Error in Add-On Support when committing a context", e);
                    coalescer.addException(e);

                }
            }
            // Lists are cleared even when some commits failed, so failed items are not retried on
            // a later commit.
            threadContext.commitables.clear();
        }

        if (threadContext.commitableAspects != null) {
            for (CommittableAspect committable : threadContext.commitableAspects) {
                try {
                    committable.commit();
                } catch (Throwable e) {
                    CJProduct.logFault("Error in Add-On Support when committing a context", e);
                    coalescer.addException(e);
                }
            }
            threadContext.commitableAspects.clear();
        }

        // Every committable is attempted before anything is thrown.
        rethrowCoalescedExceptionsIfAny(coalescer);

    }

    private void rethrowCoalescedExceptionsIfAny(MultipleExceptionCoalescer coalescer) throws CommitException {
        if (coalescer.hasAnyException()) {
            Throwable throwable = coalescer.getFirstException();
            // A single CommitException is rethrown unchanged; any other single error is wrapped;
            // several are merged into one message with the first as cause.
            if (coalescer.hasOneException()) {
                if (throwable instanceof CommitException)
                    throw ((CommitException) throwable);
                throw new CommitException("Unexpected error whild committing: ", throwable);
            }
            throw new CommitException(coalescer.getCombinedMessages("Multiple exceptionMessages during commit: "), throwable);
        }
    }

    public void createDefaultThreadContext() {
        defaultThreadcontext = new ThreadContext();
    }

    private static class MultipleExceptionCoalescer {
        private List<Throwable> exceptions = new ArrayList<Throwable>();

        public void addException(Throwable t) {
            exceptions.add(t);
        }

        public boolean hasAnyException() {
            return !exceptions.isEmpty();
        }

        public boolean hasOneException() {
            return exceptions.size() == 1;
        }

        public Throwable getFirstException() {
            if (!exceptions.isEmpty())
                return exceptions.get(0);
            return null;
        }

        public String getCombinedMessages(String preamble) {
            StringBuffer exceptionMessages = new StringBuffer(preamble);
            for (Throwable exception : exceptions) {
                // Each message is followed by ", ", so the result always ends with a trailing
                // separator; null messages appear as "null".
                exceptionMessages.append(exception.getMessage()).append(", ");
            }
            return exceptionMessages.toString();
        }
    }

    public void cancelCommit() {
        getActiveThreadContext().commitCancelled = true;
    }

    /**
     * Utility method to do the equivalent "ensure" provided by the reified interface. Additional
     * per-thread context validation occurs by delegating to the CoreDataSession class.
     *
     * @return CoreDataSession - session suitable for read only access
     */
    public CoreDataSession ensureRead() {
        return ensure(getSession(), false);
    }

    /**
     * Utility method to do the equivalent "ensure" provided by the reified interface. Additional
     * per-thread context validation occurs by delegating to the CoreDataSession class.
     *
     * @return CoreDataSession - session suitable for read/write access
     */
    public CoreDataSession ensureWrite() {
        return ensure(getSession(), true);
    }

    public <T extends CoreNode> T ensureReadAndConvert(T node) {
        return convert(ensureRead(), node);
    }

    public <T extends CoreNode> T ensureWriteAndConvert(T node) {
        return convert(ensureWrite(), node);
    }


    /**
     * Utility method to provide basic access checks
     *
     * @param dataSession the core data session.
     * @param write       if true then write access is required.
     * @return the checked CoreDataSession for future operations.
     */
    private CoreDataSession ensure(CoreDataSession dataSession, boolean write) {
        // A missing or unhealthy session means the caller is outside a run action; the message
        // names which action is needed.
        if (dataSession == null || !dataSession.isHealthy()) {
            throw new IllegalStateException(write ? "Must be in a runWriteAction" : "Must be in a runReadAction or runWriteAction");

        }

        // Read access accepts any healthy session; write access also needs a session that is not
        // read only.
        if (!write || !dataSession.isReadonly())
            return dataSession;

        throw new IllegalStateException("Must be in a runWriteAction");
    }

    private <T extends CoreNode> T convert(CoreDataSession dataSession, T node) {
        // Nodes from another session are swapped for the matching node in this one; null and
        // same-session nodes pass through unchanged.
        if (node != null && node.getSession() != dataSession) {
            try {
                return (T) dataSession.getCorrespondingCoreNode(node);
            } catch (CoreNotFoundException e) {

                throw new SystemRuntimeException("Unexpected Exception", e);
            }
        }

        return node;
    }


    @NotNull

    /*
     * Translate node from old equipment tree (it's not necessary to give the instance-specific stuff)
     * to new equipment tree given as second arg, and return a new node corresponding to the input node
     * at the equivalent place.
     */ public <T extends CoreNode> T translateNodeToEquipment(T node, EquipmentImpl equipment) {
        try {
            // The new dbid is computed from the node's dbid and the target equipment's dbid, then
            // looked up in the active session.
            long newDbid = CoreDbid.getComputedDbidForNewMaster(node.getDbid(), equipment.getDbid());
            CoreNode newNode = this.getSession().getNode(newDbid);
            if (newNode == null) {
                throw new SystemRuntimeException("Unexpected failure to translate node '" + node.toString() + "' to new equipment '" + equipment.getNode() + "'");
            } else {
                return (T) newNode;
            }

        } catch (CoreNotFoundException e) {
            throw new SystemRuntimeException("Unexpected Exception", e);
        }
    }

    public CoreDataSession getSession() {
        return getActiveThreadContext().dataSession;
    }

    public void getDeferredValues() {
        CoreDataSession cds = getActiveThreadContext().dataSession;
        try {
            // Errors while fetching deferred values are only printed, never thrown to the caller.
            cds.getFieldDataSession().getDeferredNodes(false, true, -1, false);
        } catch (CJException e) {
            e.printStackTrace();
        }
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public FieldAccess getFieldAccess() {
        return getActiveThreadContext().fieldAccess;
    }

    @NotNull

    public File getDataStoreLocation() {
        return new File(environment.getDataLocation(), "datastore");
    }

    public String getAddonName() {
        return environment.getAddonName();
    }

    public String getNameForDiagnostics() {
        return environment.getNameForDiagnostics();
    }

    public AccessEnvironment getEnvironment() {
        return environment;
    }

    @NotNull
    public String getAuditPrefix() {
        String addonName = getAddonName();
        // Add-on name "addon1" gives "(addon1 addon) "; a null name gives an empty prefix.
        return addonName == null ? "" : "(" + addonName + " addon) ";
    }

    /**
     * Per-thread state; the collections are created lazily and stay null until first registration.
     */
    private static class ThreadContext {
        private FieldAccess fieldAccess;
        private CoreDataSession dataSession;
        private Collection<Committable> commitables;
        private Collection<CommittableAspect> commitableAspects;
        private Collection<Closeable> closeables;
        private boolean commitCancelled;
    }

}
