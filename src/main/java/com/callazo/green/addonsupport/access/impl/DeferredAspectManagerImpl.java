/*
 * Resolves aspects into futures that are cached per location and aspect class, so repeated defer
 * calls for the same pair return the same future. Nodes handed to deferNode are collected and, in
 * getDeferred, marked for deferred access before the session fetches all deferred values in one
 * pass. Unless the context's session is borrowed, the field data session's deferred state is reset
 * at construction and after every getDeferred. doRefreshAspects refreshes every finished future,
 * and commit hands off to the context for the current thread.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;
import com.callazo.green.addonsupport.access.DeferredAspectManager;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future.AspectFutureInternal;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.access.node.impl.NodeImpl;
import com.callazo.green.addonsupport.access.value.FieldCommException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.field.FieldPriority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DeferredAspectManagerImpl implements DeferredAspectManager {

    /**
     * Nodes kept for getDeferred, which marks them again on each call because the list is never
     * cleared.
     */
    private Collection<Node> nodes;
    private Context context;
    /**
     * Cached futures by location and aspect class; a null value means the resolver for that key is
     * still running.
     */
    private Map<DefAspectKey, AspectFuture> deferredAspects;

    public DeferredAspectManagerImpl(Context context) {
        this.context = context;
        nodes = new ArrayList<>();
        deferredAspects = new HashMap<>();
        // A borrowed session's deferred state belongs to its owner, so it is left as is.
        resetIfNotBorrowed(context);
    }

    private void resetIfNotBorrowed(Context context) {
        if (!context.hasBorrowedSession()) {
            context.getSession().getFieldDataSession().resetDeferred();
        }
    }

    private <T extends Aspect> AspectFuture<T> deferHelper(@NotNull Location location, @NotNull Class<T> aspectClazz, T aspect) throws NoSuchAspectException {
        DefAspectKey key = new DefAspectKey(location, aspectClazz);
        if (deferredAspects.containsKey(key)) {
            AspectFuture<T> future = deferredAspects.get(key);
            if (future != null){
                return future;
            }else{   // a null entry means the resolver is still running, so defer was called recursively
                throw new IllegalArgumentException("recursive defer called at location '"+location+"' on aspect class " + aspectClazz.getName());
            }
        }
        // A null placeholder marks this key as resolving; a repeat defer for it during resolve is
        // reported as recursion. If no resolver is found or resolving fails the placeholder is removed.
        deferredAspects.put(key, null);
        boolean resolved = false;
        try {
            // Assumes the location is a DirectAccessLocation; any other Location fails with a
            // ClassCastException.
            AspectResolver<T> aspectResolver = ((DirectAccessLocation)location).getAspectResolver(aspectClazz);
            if (aspectResolver != null) {
                AspectFuture<T> future = getFutureAndSave(key, aspectResolver, aspect);
                resolved = true;
                return future;
            } else {
                throw new NoSuchAspectException("Cannot find aspect resolver for " + aspectClazz.getName() + " at " + location.toString());
            }
        } finally {
            if (!resolved) {
                deferredAspects.remove(key);
            }
        }
    }

    @Override
    public <T extends Aspect> AspectFuture<T> defer(@NotNull T aspect) throws NoSuchAspectException {
        Location location = aspect.getLocation();
        // Keys on the runtime class, so an aspect of a subclass is cached apart from one of its
        // superclass.
        Class<T> aspectClazz = (Class<T>) aspect.getClass();
        return deferHelper(location, aspectClazz, aspect);
    }

    private <T extends Aspect> AspectFuture<T> getFutureAndSave(DefAspectKey key, AspectResolver<T> aspectResolver, @NotNull T aspect)
            throws NoSuchAspectException {
        // The future is stored only after resolve returns; if resolve throws, deferHelper removes
        // the null placeholder.
        AspectFuture<T> aspectFuture = aspectResolver.resolve(this, aspect);
        deferredAspects.put(key,aspectFuture);
        return aspectFuture;
    }

    @Override
    public void deferNode(@NotNull Node node) {
        nodes.add(node);
        // With a borrowed session, access is deferred at once; otherwise it waits until
        // getDeferred calls deferNodes.
        if (context.hasBorrowedSession()){
            ((NodeImpl)node).deferAccess();
        }
    }

    @Override
    public void getDeferred() throws FieldCommException {
        deferNodes();
        try {
            // Node values are fetched first, then the field data session's deferred nodes; a
            // CJException from either is wrapped as FieldCommException.
            final CoreDataSession session = context.getSession();
            session.getDeferredNodes(-1, false, true, FieldPriority.DEFAULT);
            session.getFieldDataSession().getDeferredNodes(false, true, -1, false);
        } catch (CJException e) {
            throw new FieldCommException("Error getting deferred values: " + e.getMessage(), e);
        } finally {
            // Runs even when fetching fails, so the next batch starts from a reset deferred state.
            resetIfNotBorrowed(context);
        }
    }

    private void deferNodes() {
        for (Node n : nodes){
            ((NodeImpl)n).deferAccess();
        }
    }

    public void doRefreshAspects(){
        // Each stored future is cast to AspectFutureInternal to reach refresh.
        for (AspectFuture f : deferredAspects.values()){
            if (f != null){   // entries are null while resolving
                ((AspectFutureInternal)f).refresh();
            }
        }
    }

    public void commit() throws CommitException {
        context.commitForThread();
    }

    /**
     * Map key pairing a location with an aspect class, compared by equals on both.
     */
    protected static class DefAspectKey {
        public Location loc;
        @NotNull
        public Class<? extends Aspect> aspectClazz;

        protected DefAspectKey(Location loc, @NotNull Class<? extends Aspect> aspectClazz) {
            this.loc = loc;
            this.aspectClazz = aspectClazz;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DefAspectKey)) return false;

            DefAspectKey key = (DefAspectKey) o;
            // A key whose location is null equals only itself, because the identity check above
            // comes first.
            if (loc == null || key.loc == null) return false;
            return aspectClazz.equals(key.aspectClazz) && loc.equals(key.loc);
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination of the two hashes, consistent with equals.
            int result = loc.hashCode();
            result = 31 * result + aspectClazz.hashCode();
            return result;
        }
    }
}
