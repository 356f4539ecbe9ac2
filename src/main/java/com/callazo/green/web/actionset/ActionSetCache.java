/*
 * Keeps one ActionSet at a time and decides whether a request can reuse it, must refresh it, or
 * needs a new one. getActionSet compares a key of location path, type, UI type and link flag with
 * the cached set: a new key builds a new set, a matching key with a pending change refreshes it,
 * and otherwise the cached set is returned. ActionSet registers nodes back through register and
 * addWatcher, and each change callback only sets the changed flag, which is cleared after a
 * rebuild or refresh. The cache owns a data session and watch context, opened in the constructor
 * and released by close.
 */
package com.callazo.green.web.actionset;

import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.timemachine.Timeline;
import com.callazo.green.web.timemachine.TimelineListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ActionSetCache extends AbstractChangeWatcher implements TimelineListener, AutoCloseable {
	private static final CJTrace trace = new CJTrace(ActionSetCache.class);

    ChangeWatchContext notifier;
    private CoreDataSession session;
    private ActionSet currentActionSet;
    /**
     * Set by change callbacks and markChanged; cleared after a rebuild or refresh.
     */
    private boolean changed = false;

    /**
     * Every access synchronizes on this list itself.
     */
    List<PolledChangeWatcher> watchers = new ArrayList<PolledChangeWatcher>();

    public ActionSetCache() {
        try {
            session = CoreDataSession.open();
            notifier = ChangeWatchContext.getWatchContext(session);
        } catch (CoreDatabaseException e) {
            e.printStackTrace();
        }
    }

    public ActionSet getActionSet(CoreNode node, String actiontype) {
        String actionSetKey = getKey(node, actiontype);

        // Keys are compared ignoring case.
        if (!actionSetKey.equalsIgnoreCase(getKey(currentActionSet))) {
            if (trace.detail) trace.info("Creating new actionset for " + actionSetKey);
            
            // Old watches are dropped before construction, because the new set registers its nodes
            // during its own constructor.
            clearRegistrations();
            currentActionSet = new ActionSet(node, actiontype, this);
            changed = false;
        } else if (isChanged()) {
        	if (trace.detail) trace.info("Refreshing cached actionset for " + actionSetKey);
        	
            refreshCurrentAction(node.getSession());
        } else {
        	if (trace.detail) trace.info("Using cached actionset for " + actionSetKey);
        }
        return currentActionSet;
    }

    public void refreshCurrentAction(CoreDataSession cs) {
        if( currentActionSet != null ) {
            clearRegistrations();
            currentActionSet.refresh(cs);
        }
        // The flag is cleared even when no set is cached.
        changed = false;
    }

    public boolean isChanged() {
        boolean result = changed;
        // Watchers are polled only when no callback has set the flag; the result is not stored, so
        // a polled change keeps reporting true until a refresh closes those watchers.
        if( !result ) {
            synchronized (watchers) {
                for (PolledChangeWatcher watcher : watchers) {
                    if (watcher.hasChanged()) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    public void markChanged() {
    	changed = true;
    }

    public void close() {
        notifier.close();
        closeWatchers();
        currentActionSet = null;
        if (session != null) {
            session.close();
            session = null;
        }
    }

    public void clear() {
    	if ( trace.detail ) trace.info("Registered value cleared");
        clearRegistrations();
        currentActionSet = null;
    }


    private String getKey(ActionSet as) {
        if (as == null ) {
            return "";
        } else {
            // Example: a set at /a of type action-set with UI lvl5, built from a link, gives
            // /a.action-set_lvl5_true.
            return as.getLocationPath() + "." + as.getType() + "_" + as.getUiType() + "_" + as.fromLinkNode();
        }
    }

    private String getKey(CoreNode node, String actiontype) {
        boolean isLink = false;
        // A link is resolved to its target as in the ActionSet constructor, so this key uses the
        // same target path that the cached set records.
        if (node.isInCategory(268435456) ) {
            try {
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
                isLink = true;
                if (trace.general) {
                    trace.info("node is a LINK, creating action set using it's TARGET");
                }
            } catch (CoreNotFoundException e) {
                trace.error("Target node for link not found ", e);
            }
        }

        return  node.getPath() + "." + actiontype + "_" + node.getSession().getUserSession().getUITypeString()+ "_" + isLink;
    }

    protected void register(Long dbid, Set<NodeAttribute> attrs, boolean structural) {
        // Every watch uses the same fixed key and this cache as listener.
        notifier.addWatch( "ActionSetCache", dbid, attrs, this, structural );
    }

    public void clearRegistrations() {
        notifier.removeAllWatches();
        closeWatchers();
    }

    /**
     * Add a polled change watcher as a listener.
     *
     * The registered listeners will be unregistered (and closed) upon
     * a cache {@link #clearRegistrations() clear} or upon a cache
     * {@link #close() close}
     *
     * @param watcher the polled change watcher to add as listener
     */
    public void addWatcher(PolledChangeWatcher watcher) {
        synchronized (watchers) {
            watchers.add(watcher);
        }
    }

    private void closeWatchers() {
        synchronized (watchers) {
            for (PolledChangeWatcher watcher : watchers) {
                try {
                    watcher.close();
                } catch (Exception ignored) {
                }
            }
            watchers.clear();
        }
    }

    public void childChange(Object parentKey, Long parentDbid) {
        if ( trace.detail ) trace.info("Registered node had child changed");
        // Every callback only sets the flag; the next getActionSet call for the same key does the
        // refresh.
        changed = true;
    }

    public void nodeReload(Object parentKey, Long parentDbid, NodeAttribute attr) {
        if ( trace.detail ) trace.info("Registered node had child changed");
        changed = true;
    }

    public void nodeDelete(Object nodeKey, Long nodeDbid) {
        if ( trace.detail ) trace.info("Registered node deleted");
        changed = true;
    }

    public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes) {
        if ( trace.detail ) trace.info("Registered value changed");
        changed = true;
    }

	public void propertyChange(Object registrationKey, Long mbDbid, List<? extends Constant> changedAttributes) {
		if ( trace.detail ) trace.info("Registered property changed");
		changed = true;
	}

	/**
	 * Time and range changes are ignored; only switching the time machine on or off marks the set
	 * changed.
	 */
	public void timeChanged(Timeline timeline) {
	}

	public void rangeChanged(Timeline timeline) {
	}

	public void activeStateChanged(Timeline timeline) {
		if ( trace.detail ) trace.info("TimeMachine - activeStateChanged");
		changed = true;
	}
}
