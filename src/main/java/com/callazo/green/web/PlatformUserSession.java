package com.callazo.green.web;

import com.callazo.green.addonsupport.web.ActionSetInvalidator;
import com.callazo.green.common.BroadcastManager;
import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJInvalidHttpSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJMissingUserSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.ActionSetCache;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.timemachine.TimeMachine;
import com.callazo.green.web.timemachine.Timeline;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;

/**
 * This class assumes that every WebBrowserSession is a Location store
 */
public abstract class PlatformUserSession extends UserSession implements BroadcastNotificationHandler,
        ActionSetInvalidator {
    private final static CJTrace trace = new CJTrace(PlatformUserSession.class);
    //--- BEGIN Child UserSession attributes
    protected boolean isAChildSession = false;
    /**
     * This is only meaningful when isAChildSession is true. It holds the id of the session this
     * one was copied from.
     */
    protected int parentId;
    //--- END Child UserSession attributes

    public static final String KEY_MBREFNAME = "com.callazo.mbrefname";

    private BroadcastManager broadcastManager;

    /**
     * The mapper is passed in rather than read from the session, so the thread keeps working on
     * the instance it was given even if the session field later changes.
     */
    private static class AccessibilityThread extends Thread {
        AccessibilityMapper mapper = null;

        public AccessibilityThread(AccessibilityMapper mapper) {
            this.mapper = mapper;
        }

        @Override
        public void run() {
            try {
                if (mapper != null) {
                    // 1 = geographic tree, 2 = network tree
                    mapper.loadMapWithTree(mapper.getRoot().evalToNode("/trees/geographic"), 1);
                    mapper.loadMapWithTree(mapper.getRoot().evalToNode("/trees/network"), 2);
                }
            } catch (CoreExpressionException e) {
                trace.error("mapper could not map tree ", e);
                // The failure is reported as fatal and then rethrown unchecked, which ends the
                // background thread. Callers joining the thread still return normally.
                Core.fatalError("mapper could not map tree", e);
                throw new CJRuntimeException("mapper could not map tree: " + e.getMessage());
            }
        }
    }

    ;

    protected EventRangeContext evtRngCxt = null;
    protected PrimitiveAssociator primAssociator = null;
    protected AccessibilityMapper mapper;
    protected AccessibilityThread accessThread;
    protected ActionSetCache actionSetCache = null;
    private Location location = null;
    private LocationRequest lastUserRequest;
    /**
     * The key is the action name and the value is the LocationRequest last made for that action.
     * Each new request for an action replaces the old one.
     */
    private Map userRequestsForAnyAction = new HashMap();
    protected boolean isNew;
    protected String ipAddressOfRequest;

    /**
     * Return the location object for this WBS.
     * <p/>
     *
     * @return Location object
     */
    public Location getLocationObject() {
        if (location == null)
            trace.error("getLocationObject had no location");
        return location;
    }

    /**
     * Get the location for this user session, but only when the count is correct.
     * Is used to be sure that a stale location isn't returned by this method
     * which would cause auto timeout problems if the navTree is
     * built from the wrong location.
     *
     * @param count           The count of client level location requests on the server
     * @param millisToTimeout Only wait this long to get a location
     * @return The location
     * @throws CJSyncTimeoutException if the location with this count is not available in time
     */
    public Location getLocationWithCount(int count, long millisToTimeout) throws CJSyncTimeoutException {
        // Both the wait and the count check use the location's own monitor. Whoever updates the
        // location must notify on this same object, or the wait only ends at the timeout.
        synchronized (location) {
            try {
                // The wait repeats until the count matches or the deadline passes. After that the
                // count is checked once more and throws if it still differs. Example: count 5 is
                // asked for while the location holds 4; if the update to 5 arrives within
                // millisToTimeout the location is returned, otherwise CJSyncTimeoutException is
                // thrown.
                if (location.getCount() != count) {
                    if (trace.detail) trace.info("initial location not available, starting wait for wbs=" + getId());
                    // wait releases the monitor while blocked, which lets the updater take the
                    // lock to change the count and notify.
                    long deadline = System.currentTimeMillis() + millisToTimeout;
                    long remaining = millisToTimeout;
                    while (location.getCount() != count && (millisToTimeout == 0 || remaining > 0)) {
                        location.wait(millisToTimeout == 0 ? 0 : remaining);
                        remaining = deadline - System.currentTimeMillis();
                    }
                }
            } catch (InterruptedException e) {
                trace.error("Unexpected exception in getLocationWithCount", e);
                throw new CJRuntimeException("Unexpected exception", e);
            }

            if (location.getCount() == count) {
                if (trace.detail) trace.info("location #" + count + " found for wbs=" + getId());
                return location;
            } else {
                trace.error("Location with count of " + count + " not found " +
                        "in " + millisToTimeout + " milliseconds for wbs=" + getId() + ", " + this.toString());
                throw new CJSyncTimeoutException("Location with count of " + count + " not found " +
                        "in " + millisToTimeout + " milliseconds for wbs=" + getId());
            }
        }
    }

    protected PlatformUserSession(Operator oper, String uiType, String ipAddress) {
        super(oper, uiType, true, true, false);
        this.isNew = true;
        this.ipAddressOfRequest = ipAddress;
        this.evtRngCxt = null; // always use the global EvtRngCxt
        this.broadcastManager = new BroadcastManager();
        location = new Location();
        initializeActionSetCache();
        // initializeMapper() only creates a mapper when none is set, so calling it again keeps the
        // existing one.
        initializeMapper();
        // Mapping runs on a background thread so the constructor does not wait for both trees to
        // load. Readers must go through getAccessibilityMapper() or waitForMappingToStop() to see
        // a complete map.
        loadAccessibilityMapper();
        fireSessionActivated();
    }

    /**
     * I DO NOT HAVE MY OWN MAPPER !!!!!
     *
     * @param sourceUserSession The source we will take some attributes from other than what is passed
     * @param makeNonInteractive if set to true normal interactive will be overridden
     */
    protected PlatformUserSession(PlatformUserSession sourceUserSession, boolean makeNonInteractive) {
        super(sourceUserSession.getOperator(), sourceUserSession.getUIType(),
                (makeNonInteractive ? false : sourceUserSession.isInteractive()), true, false);
        this.isNew = true;
        // A child shares its parent's BroadcastManager instance rather than getting its own.
        this.broadcastManager = sourceUserSession.broadcastManager;
        // A child starts from a new Location built from the parent's current one, so it begins
        // where the parent is.
        this.location = new Location(sourceUserSession.getLocationObject());

        this.parentId = sourceUserSession.getId();
        this.isAChildSession = true;
        this.ipAddressOfRequest = sourceUserSession.ipAddressOfRequest;
        initializeActionSetCache();
        // The parent's last request is seeded into this child's per-action map, so facet defaults
        // in the child follow the parent's most recent choice.
        this.lastUserRequest = sourceUserSession.lastUserRequest;
        if (lastUserRequest != null) {
            if (lastUserRequest.getUrlBean().getAction() != null)
                userRequestsForAnyAction.put(lastUserRequest.getUrlBean().getAction(), lastUserRequest);
        }
        // The child uses the parent's mapper and never starts a mapping thread.
        // getAccessibilityMapper() blocks until the parent's background mapping has finished.
        mapper = sourceUserSession.getAccessibilityMapper();
        fireSessionActivated();
    }

    public EventRangeContext getEventRangeContext() {
        return evtRngCxt;
    }

    protected void initializeActionSetCache() {
        actionSetCache = new ActionSetCache();
        timeLine.register(actionSetCache);
    }

    public void initializeMapper() {
        try {
            if (mapper == null) mapper = new AccessibilityMapper(this);
        } catch (CJException e) {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    public void loadAccessibilityMapper() {
        if (mapper != null && Operator.securityDomainsEnabled()) {
            accessThread = new AccessibilityThread(mapper);
            accessThread.start(); // do the accessibility mapping in background
        }
    }

    public AccessibilityMapper getAccessibilityMapper() {
        waitForMappingToStop();
        return mapper;
    }

    public void waitForMappingToStop() {
        // Nothing waits unless security domains are enabled and a mapping thread was started, for
        // example in a child session.
        if (Operator.securityDomainsEnabled() &&
                accessThread != null) {
            try {
                // Once the thread has ended, join() returns at once, so repeated calls are cheap.
                accessThread.join(); // don't return until the mapper thread is finished;
            } catch (InterruptedException e) {
                // On interrupt this returns without waiting, so the caller may get a mapper whose
                // loading is still running.
                return;
            }
        }
    }


    public void setEventRangeContext(EventRangeContext evtRngCxt) {
        this.evtRngCxt = evtRngCxt;
    }

    public String toString() {
        return getDisplayName() + "[" + getUITypeString() + "]";
    }

    public PrimitiveAssociator getAssociator() {
        return primAssociator;
    }

    public ActionSetCache getActionSetCache() {
        return actionSetCache;
    }

    protected void setActionSetCashe(ActionSetCache cache) {
        this.actionSetCache = cache;
    }

    public String getIPAddress() {
        return ipAddressOfRequest;
    }

    public void setAssociator(PrimitiveAssociator primAssociator) {
        this.primAssociator = primAssociator;
        // The associator's node becomes the current location in UserSession, so the associator
        // passed in must not be null.
        super.setCurrentLocation(this.primAssociator.getNode());
    }

    // each servlet must implement its own logic for allowing some servlets but not others
    protected abstract boolean isSessionValid(HttpSession session);

    public abstract void validateRequest(HttpServletRequest request);

    public static PlatformUserSession findCurrentSession(HttpServletRequest request)
            throws CJInvalidSessionException, ServletException {
        // findAnySession takes the first HttpSession attribute whose name starts with
        // "usersession". The subclass's findSession then picks the session that actually belongs
        // to this request.
        PlatformUserSession sess = findAnySession(request);
        getHttpSession(request);
        PlatformUserSession currentSess = sess.findSession(request);

        // A session that is found but is inactive or expired is treated the same as a missing one.
        // The user sees the expired-login message.
        if ((currentSess.isActive()) && (currentSess.isExpired() == false))
            // found this user's current session
            return currentSess;

        trace.error("Could not find current user session.  It has expired or doesn't exist.");
        throw new CJExpiredUserSessionException("Your login has expired (probably due to lack of activity). Please login again.");
    }

    public static PlatformUserSession findAnySession(HttpServletRequest request) throws CJInvalidSessionException {
        HttpSession session = PlatformUserSession.getHttpSession(request);
        PlatformUserSession sess = null;
        // The order of attribute names from the servlet container is not specified. With several
        // matching attributes, any one of them may be the starting session.
        for (Enumeration attributes = session.getAttributeNames(); attributes.hasMoreElements(); ) {
            String nextAttribute = (String) attributes.nextElement();
            if (nextAttribute.startsWith("usersession")) {
                sess = (PlatformUserSession) session.getAttribute(nextAttribute);
                break;
            }
        }

        if (sess == null) {
            trace.error("Could not find current user session.  It doesn't exist.");
            throw new CJMissingUserSessionException("Your login has become invalid for some reason. Please login again.");
        }

        return sess;
    }

    public static HttpSession getHttpSession(HttpServletRequest request) throws CJInvalidSessionException {
        // getSession(false) never creates a session, so a request without a login is rejected here
        // instead of starting an empty session.
        HttpSession session = request.getSession(false);
        if (session == null) {
            final CJInvalidHttpSessionException e = new CJInvalidHttpSessionException("Unable to verify that you are logged in.  Please login again.");
            trace.error("HttpSession is null - Unable to verify that user is logged in", e);
            throw e;
        }
        return session;
    }

    public BroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    public abstract PlatformUserSession findSession(HttpServletRequest request) throws ServletException, CJInvalidSessionException;

    public CoreNode getCurrentTreeLocation() {
        try {
            // An invalid location is logged and null is returned, so callers must handle null.
            return getLocationObject().getTreeLocationNode(getCoreDataSession());
        } catch (InvalidLocationException ex) {
            trace.error("Problem getting current tree location", ex);
            return null;
        }
    }

    public CoreNode getCurrentLocation() {
        try {
            return getLocationObject().getInstanceLocationNode(getCoreDataSession());
        } catch (InvalidLocationException ex) {
            trace.error("Problem getting current location", ex);
            return null;
        }
    }

    public CoreDataSession getCoreDataSession() {
        CoreDataSession cs = null;

        if (hasAssociator()) {
            // This is null when there is no associator or it is not healthy. The location getters
            // pass the null on to Location.
            cs = getAssociator().getCoreDataSession();
        }
        return cs;
    }

    public boolean hasAssociator() {
        return (primAssociator != null && primAssociator.isHealthy());
    }

    public Location updateLocation(HttpServletRequest request) throws InvalidLocationException, InvalidActionSetException {
        return updateLocation(new LocationRequest(request));
    }

    public Location updateLocation(LocationRequest locationRequest) throws InvalidLocationException, InvalidActionSetException {
        final Location location = getLocationObject();
        if (trace.detail) trace.info("Parsed locationRequest=" + locationRequest.toString() + " for wbs=" + getId());
        // The location is updated before the request is recorded, so the merge in
        // updateUserRequestCashe sees the request as the location changed it.
        location.update(locationRequest, this, true);
        //Remember last request for any action
        updateUserRequestCashe(locationRequest);
        return location;
    }

    public void refreshLocationWithNewActionSet()
            throws InvalidLocationException, InvalidActionSetException {
        final Location location = getLocationObject();
        final LocationRequest locRequest = location.updateCurrentFacet(this);
        updateUserRequestCashe(locRequest);
    }

    /**
     * This runs only when the request names an action. Requests without an action do not change
     * the map or lastUserRequest.
     */
    private void updateUserRequestCashe(LocationRequest locRequest) {
        final UrlBean urlBean = locRequest.getUrlBean();
        if (urlBean.getAction() != null) {
            // We could speed up the remember action for locations by putting
            // a new cache in here based on location.
            LocationRequest lastRequestForThisAction = (LocationRequest) userRequestsForAnyAction.get(urlBean.getAction());
            if (lastRequestForThisAction != null) { // if we recorded a previous request, we can use it
                UrlBean lastUrlBean = lastRequestForThisAction.getUrlBean();
                // The stored category is copied into the new request only when the request gave
                // none or the same one. The stored instance is kept only under the same rule, so
                // an explicit new category or instance always wins.
                if (urlBean.getActionCategory() == null || urlBean.getActionCategory().equals(lastUrlBean.getActionCategory())) {
                    urlBean.setActionCategory(lastUrlBean.getActionCategory());
                    if (urlBean.getActionInstance() == null || urlBean.getActionInstance().equals(lastUrlBean.getActionInstance()))
                        urlBean.setActionInstance(lastUrlBean.getActionInstance());
                }
                // A missing facet is filled from the last request for this action, even when the
                // category was changed.
                if (urlBean.getFacet() == null) urlBean.setFacet(lastUrlBean.getFacet());
            }
            // The request is stored after the merge, so the map holds the filled-in values that
            // later defaults will use.
            userRequestsForAnyAction.put(urlBean.getAction(), locRequest);
            lastUserRequest = locRequest;
            if (trace.verbose) trace.info("userRequestsForAnyAction: Adding " + locRequest);
        }
    }

    public boolean isNew() {
        return isNew;
    }

    public void setOld() {
        this.isNew = false;
    }

    /**
     * Closing does nothing unless the session is active, so a second close is a no-op.
     */
    public void close() {
        if (isActive()) {
            // WebBrowserSession does not close child sessions here. Every other subclass closes
            // each session whose parentId is this session's id.
            if (!(this instanceof WebBrowserSession)) closeChildUserSessions();
            try {
                if (actionSetCache != null) {
                    actionSetCache.close();
                    // The cache is unregistered from the timeline and then cleared, so the
                    // timeline keeps no closed cache. Later actionSetChanged() calls then do
                    // nothing.
                    timeLine.unregister(actionSetCache);
                    actionSetCache = null;
                }
                // Children skip this block because the mapper is the parent's and evtRngCxt is not
                // created here. Closing either from a child would affect the parent.
                if (!isAChildSession) {
                    if (mapper != null) {
                        mapper.close();
                        mapper = null;
                    }
                    if (evtRngCxt != null) {
                        if (trace.general) trace.info("Closing EventRangeContext");
                        evtRngCxt.close();
                        evtRngCxt = null;
                    }
                }

            } catch (Throwable e) {
                CJProduct.logFault("Could not close PlatformUserSession ", e);
            }
            super.close();
        }
    }

    private void closeChildUserSessions() {
        List childSessions = getAllUserSessions();
        Iterator it = childSessions.iterator();
        while (it.hasNext()) {
            UserSession us = (UserSession) it.next();
            // Children are found by scanning all user sessions for a matching parentId. Only
            // direct children are closed here; each child's own close handles its children.
            if (us instanceof PlatformUserSession &&
                    (getId() == ((PlatformUserSession) us).getParentId()))
                us.close();
        }
    }

    //TODO Refactor Break this into super classes based on actions
    /**
     * Find the best default first facet to start out the user when changeing locations.
     * The goal is to remember a user's wishes on the last node and action third and facet. When those can't
     * be found or factors have changed on the node, and newAction the closes previous action possible. The terminology
     * "last" below refers to the lastUserRequest or the last location/action/facet/ user requested
     */
    public Facet getDefaultFacet(ActionSet newActionSet, ActionLocation location) {
        // The lookup goes from the top down: action, then category, then instance, then facet,
        // each taken from the last request for that action. At every level, when nothing matches,
        // the level's fallback facet is used.
        Facet facet = null;
        if (lastUserRequest != null && lastUserRequest.getUrlBean().getAction() != null) { // if we recorded a previous request, we can use it
            final UrlBean urlBean = lastUserRequest.getUrlBean();
            final Action action = newActionSet.getActionByName(urlBean.getAction(), location);
            if (action != null) {
                facet = getDefaultFacet(action, location);
                // I hate to special case this here but this is the case where the node must be initialized with the tags facet first.
                if (location.getNode().getNodeType() == 9 && "properties".equals(action.getName())) {
                    String lastUserFacet = urlBean.getFacet();

                    if (facet != null && "tags".equals(facet.getName()) && !"tags".equals(lastUserFacet))
                        facet = null;
                }
            }
        }
        // No matches lets try fall back
        if (facet == null) {
            facet = newActionSet.getFallbackFacet(location);
        }
        // The last facet requested for the action is applied once more on top of whatever was
        // chosen, including the fallback.
        facet = getLastRequestedFacet(facet, lastUserRequest, location); // covers the props facets across instances
        return facet;
    }

    /**
     * TODO Refactor Break this into super classes based on actions
     * If it is possible to stay in the current action we determine that this call with Action.action value
     */
    public Facet getDefaultFacet(Action newAction, ActionLocation location) {
        Facet facet = null;
        final LocationRequest lastRequestForThisAction = (LocationRequest) userRequestsForAnyAction.get(newAction.getName());
        // A stored request without a category gives no match at this level and goes straight to
        // the fallback.
        if (lastRequestForThisAction != null && lastRequestForThisAction.getUrlBean().getActionCategory() != null) {
            ActionCategory actionCategory = newAction.getActionCategoryByName(lastRequestForThisAction.getUrlBean().getActionCategory(), location);
            if (actionCategory != null)
                facet = getDefaultFacet(actionCategory, location);
        }
        // No matches lets try fall back
        if (facet == null) {
            facet = newAction.getFallbackFacet(location);

        }
        facet = getLastRequestedFacet(facet, lastRequestForThisAction, location); // covers the props facets across instances
        return facet;
    }

    /**
     * TODO Refactor Break this into super classes based on actions
     * If it is possible to stay in the current action we determine that this call with category Value
     */
    public Facet getDefaultFacet(ActionCategory newActionCategory, ActionLocation location) {
        Facet facet = null;
        final String actionKey = newActionCategory.getParentAction().getName();
        final LocationRequest lastRequestForThisAction = (LocationRequest) userRequestsForAnyAction.get(actionKey);
        if (lastRequestForThisAction != null && lastRequestForThisAction.getUrlBean().getActionCategory() != null) {
            // The instance name is looked up among the new category's instances, so an instance
            // name that does not exist there falls back.
            ActionInstance actionInstance = newActionCategory.getActionInstanceByName(lastRequestForThisAction.getUrlBean().getActionInstance());
            if (actionInstance != null) {
                facet = getDefaultFacet(actionInstance, location);
            }
        }
        // No matches lets try fall back
        if (facet == null) {
            facet = newActionCategory.getFallbackFacet(location);
        }
        facet = getLastRequestedFacet(facet, lastRequestForThisAction, location); // covers the props facets across instances
        return facet;
    }

    /**
     * TODO Refactor Break this into super classes based on actions
     * If it is possible to stay in the current action we determine that this call with category Value
     */
    public Facet getDefaultFacet(ActionInstance newActionInstance, ActionLocation location) {
        Facet facet = null;
        final String actionKey = newActionInstance.getParentActionCategory().getParentAction().getName();
        final LocationRequest lastRequestForThisAction = (LocationRequest) userRequestsForAnyAction.get(actionKey);
        if (lastRequestForThisAction != null && lastRequestForThisAction.getUrlBean().getActionCategory() != null) {
            facet = newActionInstance.getFacetByName(lastRequestForThisAction.getUrlBean().getFacet(), location);
        }
        // No matches lets try fall back
        if (facet == null) {
            facet = newActionInstance.getFallbackFacet(location);
        }
        facet = getLastRequestedFacet(facet, lastRequestForThisAction, location); // covers the props facets across instances
        return facet;
    }


    /**
     * Get the facet that was requested on the last correct actionCategory as
     * long as the user is not asking to change actionCategory.
     * Intended as a method to return you to the same place for many comparable ActionCategorys such as properties.
     *
     * @param facet           The starting lastRequestedFacet that has been determined so far
     * @param requestedAction This is LocationRequest of the last requested action which has the facet that was requested
     * @param location        The current location
     * @return The new Facet ... Same if no better was found.
     */
    protected Facet getLastRequestedFacet(Facet facet, LocationRequest requestedAction, ActionLocation location) {
        // A replacement happens only when the chosen facet belongs to the requested action and has
        // a different name. A facet with the same name is looked up in the same action instance,
        // which lets properties pages return to the same tab across similar nodes.
        if (facet != null && requestedAction != null
                && facet.getParentActionInstance().getParentActionCategory().getParentAction().getName().equals(requestedAction.getUrlBean().getAction())
                && !facet.getName().equals(requestedAction.getUrlBean().getFacet())) {

            final Facet lastFacetRequesedForThisAction =
                    facet.getParentActionInstance().getFacetByName(requestedAction.getUrlBean().getFacet(), location);

            // When the last facet does not exist on this instance, the facet chosen earlier is
            // kept.
            if (lastFacetRequesedForThisAction != null) {
                facet = lastFacetRequesedForThisAction;
            }
        }
        return facet;
    }

    public void ensureRequestCurrent(HttpServletRequest req) {
    }

    // every logging, error message and nofications of a child session is passed on to its parent session
    public void logCriticalError(int errornum, String detailText, boolean notifyUser) {
        // The child/parent forwarding here is the same in every log and notify method below. When
        // the parent can no longer be found, the message only goes to the trace and does not reach
        // the user.
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.logCriticalError(errornum, detailText, notifyUser);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.logCriticalError(errornum, detailText, notifyUser);
        }
    }

    public void logCriticalError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.logCriticalError(errornum, detailText, notifyUser, errorArguments);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.logCriticalError(errornum, detailText, notifyUser, errorArguments);
        }
    }

    public void logError(int errornum, boolean notifyUser, Throwable th) {
        // th must not be null, since its message is read directly.
        logError(errornum, th.getMessage(), notifyUser);
    }

    public void logError(int errornum, String detailText, boolean notifyUser) {
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.logError(errornum, detailText, notifyUser);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.logError(errornum, detailText, notifyUser);
        }
    }

    public void logError(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.logError(errornum, detailText, notifyUser, errorArguments);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.logError(errornum, detailText, notifyUser, errorArguments);
        }
    }

    public void logInfo(int errornum, String detailText, boolean notifyUser) {
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.logInfo(errornum, detailText, notifyUser);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.logInfo(errornum, detailText, notifyUser);
        }
    }

    public void logInfo(int errornum, String detailText, boolean notifyUser, Object[] errorArguments) {
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.logInfo(errornum, detailText, notifyUser, errorArguments);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.logInfo(errornum, detailText, notifyUser, errorArguments);
        }
    }

    public void notifyUserOfError(int errornum, Throwable th) {
        notifyUserOfError(errornum, th.getMessage());
    }

    public void notifyUserOfError(int errornum, String detailText) {
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.notifyUserOfError(errornum, detailText);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.notifyUserOfError(errornum, detailText);
        }
    }

    public void notifyUserOfError(int errornum, String detailText, Object[] errorArguments) {
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.notifyUserOfError(errornum, detailText, errorArguments);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.notifyUserOfError(errornum, detailText, errorArguments);
        }
    }

    public void notifyUser(int errornum, String detailText) {
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.notifyUser(errornum, detailText);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.notifyUser(errornum, detailText);
        }
    }

    public void notifyUser(int errornum, String detailText, Object[] errorArguments) {
        if (isAChildSession) {
            try {
                UserSession parent = UserSession.findSession(parentId);
                parent.notifyUser(errornum, detailText, errorArguments);
            } catch (CJInvalidSessionException e) {
                trace.error("cannot find parent session to log error");
            }
        } else {
            super.notifyUser(errornum, detailText, errorArguments);
        }
    }

    public boolean requiresChangeReason(List list, String reason) {
        boolean retVal = false; // false implies that these nodes do not require a reason
        // A change reason is needed only when none was given and security domains are on. One node
        // that needs a reason is enough, and an empty list never needs one.
        if ((reason == null) && CoreProduct.doesSecurityDomains()) {
            for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                CoreNode item = (CoreNode) iter.next();
                if (item.getRequiresChangeReason()) {
                    // a change reason is required
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    public static boolean doesAllowSessionFailover() {
        CoreDataSession cds = null;
        try {
            // A data session is opened for each call and always closed in finally, also when
            // reading the value fails.
            cds = CoreDataSession.open();
            // The node is expected to exist and hold a boolean; anything else is raised as a
            // CoreIntegrityException.
            return ((CoreBooleanNode) cds.getExpectedNode("/trees/config/system/uisettings/enablesessionfailover")).getValue();
        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException("Error creating coredatasession", e);
        } catch (CJDataValueException e) {
            throw new CoreIntegrityException("Error getting boolean value", e);
        } finally {
            if (cds != null)
                cds.close();
        }
    }

    public boolean isAChildSession() {
        return isAChildSession;
    }

    public int getParentId() {
        return parentId;
    }

    public PlatformUserSession getRootUserSession() throws CJInvalidSessionException {
        // This follows parentId up the chain, so a child of a child reaches the top session. It
        // throws if any ancestor has gone.
        return (isAChildSession) ? ((PlatformUserSession) UserSession.findSession(parentId)).getRootUserSession() : this;
    }

    public boolean isShowLogic() {  // show logic is shared by root and its childern
        PlatformUserSession rootSession = null;
        try {
            rootSession = getRootUserSession();

            // Only the root stores the flag. Children read and write the root's value, so toggling
            // it in one place changes it for the whole tree.
            if (this == rootSession) {
                return super.isShowLogic();
            } else {
                return rootSession.isShowLogic();
            }
        } catch (CJInvalidSessionException e) {
            trace.error("Error getting session in isShowLogic()", e);
            // When the root cannot be found, logic is treated as hidden.
            return false;
        }
    }

    public void setShowLogic(boolean showLogic) { // show logic is shared by root and its childern

        PlatformUserSession rootSession = null;
        try {
            rootSession = getRootUserSession();

            if (this == rootSession) {
                super.setShowLogic(showLogic);
            } else {
                rootSession.setShowLogic(showLogic);
            }
        } catch (CJInvalidSessionException e) {
            trace.error("Error getting session in setShowLogic()", e);
        }
    }

    /**
     * Field initializers run after super() and before any constructor body, so timeLine already
     * exists when both constructors call initializeActionSetCache(), which registers with it.
     */
    Timeline timeLine = new TimeMachine();

    /**
     * This reads the shared timeline, so for a child it reports the root's time-machine state.
     */
    public boolean isTimeMachineStarted() {
        return getTimeline().isActivate();
    }

    public Timeline getTimeline() {
        // Children use the root's timeline, so time-machine state is shared with the root. If the
        // root is gone, the child's own timeline is returned without logging.
        if (isAChildSession()) {
            try {
                return getRootUserSession().getTimeline();
            } catch (CJInvalidSessionException e) {
            }
        }
        return timeLine;
    }

    /**
     * An ActionSetInvalidator callback, don't call directly.
     *
     * @param changeLocation the changed location
     */
    public void actionSetChanged(@NotNull CoreNode changeLocation) {
        // Only a change at the node currently shown in the tree marks the cache. Nodes are
        // compared by dbid, not by identity.
        CoreNode loc = getCurrentTreeLocation();
        if (loc != null && loc.getDbid() == changeLocation.getDbid()) {
            actionSetChanged();
        }
    }

    public void actionSetChanged() {
        // After close the cache is null and this call does nothing.
        if (actionSetCache != null)
            actionSetCache.markChanged();
    }
}
