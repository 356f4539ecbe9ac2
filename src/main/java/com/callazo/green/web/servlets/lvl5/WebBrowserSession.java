/*
 * Represents one browser-side user session on top of the platform user session, tied to an HTTP
 * session through its id and registered there under "usersession" plus its numeric id. Sessions
 * form a parent/child tree, and root-level state is reached by walking parent links until a
 * session returns itself as parent: the discovery cache manager, Equipment Builder ownership, and
 * the developer and support flags. Requests are checked by findSession, validateRequest and
 * ensureRequestCurrent, which compare a pageCount parameter with the count stored under
 * WBS_KEY_PAGECOUNT. Navigation contexts go on a history stack whose top gives the current
 * location, and updateBinders rebuilds the primitive binder for it. close releases consumers,
 * caches, binder, realms and the Equipment Builder before the superclass close.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.auth.WebOperatorFactory;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJForcedClosedUserSessionException;
import com.callazo.green.common.CJInvalidHttpSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderDelegate;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderManager;
import com.callazo.green.core.event.LocationDependentEventInfo;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.ccn.DiscoveryTableConsumer;
import com.callazo.green.web.commonheader.CommonHeaderManager;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.discovery.bacnet.DeviceDiscoveryCacheManager;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.CJPageContext;
import com.callazo.green.web.servlets.NavigationHistoryManager;
import com.callazo.green.web.util.CookieHelper;
import com.callazo.green.web.util.ServerFailureReconnect;
import com.callazo.green.web.wizards.WebWizard;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements HttpSessionBindingListener so that when the HTTP session drops this object,
 * valueUnbound closes the data sessions it holds and then the session itself.
 */
public class WebBrowserSession extends PlatformUserSession implements HttpSessionBindingListener {
    private static final CJTrace trace = new CJTrace(WebBrowserSession.class);
    public static final String WBS_KEY_BROWSERSESSION = "com.callazo.browserSession";
    /**
     * Holds the highest pageCount seen, as an Integer; isCountRepeated raises it and
     * ensureRequestCurrent requires an exact match with it.
     */
    public static final String WBS_KEY_PAGECOUNT =  "com.callazo.pageCount";
    public static final String WBS_KEY_SHOWFACETNAME =  "com.callazo.showFacetName";
    public static final String WBS_KEY_SHOWALLOPTIONS =  "com.callazo.showAllOptions";

    /**
     * Returned as the verification key and passed to getVerifiedSession when parent sessions are
     * resolved.
     */
    private String httpSessionId;
    /**
     * Maps an id to the request token last sent for it, with an empty string marking an
     * acknowledged entry. close sets it to null, so the cache methods expect a session that has
     * not been closed.
     */
    public Hashtable dbidCache;
    /**
     * Navigation history stack; its top entry gives the current context location.
     */
    private NavigationHistoryManager nHM = new NavigationHistoryManager();
    /**
     * Realm id to MessageRealm; every access synchronizes on the map itself, so adds and closes do
     * not interleave.
     */
    private HashMap messageRealms;
    private LocationRequest explicitLogin;
    /**
     * Millisecond timestamps per nag key; a session built by the copy constructor shares this same
     * map object with its source.
     */
    private Map<String, Long> lastNagTime;
    /**
     * Creation time in ms; deleteInvalidSessions spares a session younger than one second that has
     * no navigation history.
     */
    private long startTime;
    /**
     * May be null; getWebOperator then builds an operator from the core operator.
     */
    @Nullable WebOperator webOperator;
    boolean shutDownEbOnClose = false; // this session has started the Equipment Builder and so must shut it down
    /**
     * Built from the HTTP session id; only root sessions update the failover file through it.
     */
    ServerFailureReconnect failureReconnect;

    /**
     * Delegates to the base constructor, then sets webOperator before recalculating the navigation
     * timeout, so the timeout picks up the web operator's value through
     * getOperatorSpecificNavTimeout.
     */
    public WebBrowserSession(Operator oper, @Nullable WebOperator webOper, String httpSessionId, String ipAddress) {
        this(oper, httpSessionId, ipAddress);
        webOperator = webOper;
        recalculateNavigationTimeout();
        failureReconnect = new ServerFailureReconnect(httpSessionId);
    }

    /**
     * The "lvl5" tag is passed to the superclass. Because dbidCache starts null, clearCache here
     * always creates the table. getDiscoveryCacheManager is called for its side effect of creating
     * the manager on the root session; its result is not kept.
     */
    public WebBrowserSession(Operator oper, String httpSessionId, String ipAddress)
    {
        super(oper, "lvl5", ipAddress);
        startTime = new Date().getTime();

        this.httpSessionId = httpSessionId;
        messageRealms = new HashMap();
        lastNagTime = new HashMap<>();
        clearCache();
        if(trace.general) trace.info("new WebBrowserSession ID="+getId());
        getDiscoveryCacheManager();
        failureReconnect = new ServerFailureReconnect(httpSessionId);
        registerDriverChanged();
    }

    /**
     * Copies the HTTP session id and starts a fresh id cache and realm map, but shares the
     * nag-time map, so nag times set in either session are seen by both.
     */
    public WebBrowserSession(WebBrowserSession sourceUserSession, boolean forceNotInteractive) {
        super(sourceUserSession, forceNotInteractive);
        startTime = new Date().getTime();

        httpSessionId = sourceUserSession.httpSessionId;
        clearCache();
        messageRealms = new HashMap();
        lastNagTime = sourceUserSession.lastNagTime; // shared with the source session
        failureReconnect = new ServerFailureReconnect(httpSessionId);
        registerDriverChanged();
    }

    @Override
    protected int getOperatorSpecificNavTimeout() {
        // The web operator's timeout takes precedence; without one the superclass value is used.
        if (webOperator !=null) {
            return webOperator.getNavigationTimeout();
        }
        return super.getOperatorSpecificNavTimeout();
    }

    @NotNull
    public WebOperator getWebOperator() {
        // The fallback operator is not stored, so each call without a web operator builds a new
        // one; the result is never null.
        if (null == webOperator) {
            return WebOperatorFactory.createFromCoreOperator(operator);
        }
        return webOperator;
    }

    /**
     * Static lock shared by every session; it serializes lazy creation in getDiscoveryCacheManager
     * with removal in close.
     */
    private static Object getDiscoveryCacheManagerLock = new Object();

    /**
     * Returns null when this session is inactive or the root cannot be verified. Otherwise the
     * manager is created lazily on the root session, so a child and its grandchild both get the
     * manager stored in the same root.
     */
    public DeviceDiscoveryCacheManager getDiscoveryCacheManager() {
        if (!isActive()) {
            return null;
        }
        try {
            final WebBrowserSession root = getRootWebBrowserSession(getVerificationKey());
            synchronized (getDiscoveryCacheManagerLock) {
                DeviceDiscoveryCacheManager cacheManager = (DeviceDiscoveryCacheManager) root.get("DeviceDiscoveryCacheManager");
                if (cacheManager == null) {
                    cacheManager = new DeviceDiscoveryCacheManager(root);
                    root.put("DeviceDiscoveryCacheManager", cacheManager);
                }
                return cacheManager;
            }
        } catch (CJInvalidSessionException e) {
            return null;
        }
    }

    /**
     * The HTTP session id doubles as the key that ties this session to its HTTP session.
     */
    public String getVerificationKey() {
        return httpSessionId;
    }

    /**
     * Resets to "" every entry whose token equals ack, and notInCache treats such entries as
     * cached for any token. Example: {a="7", b="8"} with ack "7" becomes {a="", b="8"}.
     */
    public void ackCache(String ack)
    {
        Enumeration en = dbidCache.keys();
        while(en.hasMoreElements())
        {
            String key = (String)en.nextElement();
            String s = (String)dbidCache.get(key);
            if(ack.equals(s))
                dbidCache.put(key, "");
        }
    }

    public void clearCache()
    {
        // An empty existing table is kept; only a null or non-empty one is replaced.
        if(dbidCache == null || !dbidCache.isEmpty())
            dbidCache = new Hashtable();
    }

    /**
     * Because && binds tighter than ||, this is true for an unknown id, or for a pending token
     * that differs from testReq. Example: stored "5" with test "5" gives false, with test "6"
     * gives true; stored "" gives false.
     */
    public boolean notInCache(String id, String testReq)
    {
        String s = (String)dbidCache.get(id);
        return s == null || s.length() > 0 && !s.equals(testReq);
    }

    public void addCache(String id, String testReq)
    {
        dbidCache.put(id, testReq);
    }

    @Override
    public void close()
    {
        // Cleanup runs only once, while the session is still active; a repeated close does
        // nothing.
        if(isActive())
        {
            try
            {
                if(trace.general)
                {
                    long idleSeconds = getNavigationIdleTime()/1000;
                    trace.info("CLOSING WebBrowserSession ID="+getId()+" after "+idleSeconds/60+":"+idleSeconds%60+" minutes of inactivity");
                }
                // Each cleanup step sits inside one try, so a Throwable from any step skips the
                // later steps but is logged rather than thrown.
                WebWizard.removeInstance(this);

                DiscoveryTableConsumer consumer = null;
                consumer = (DiscoveryTableConsumer)get("CCN_DISCOVER_TABLE_CONSUMER");
                // A discovery consumer is canceled only if it is still running; a finished one
                // stays in the map.
                if(consumer != null && consumer.isActive())
                {
                    consumer.operationHasBeenCanceled();
                    remove("CCN_DISCOVER_TABLE_CONSUMER");
                }

                // Held with the same lock as creation, so a concurrent getDiscoveryCacheManager
                // cannot hand out a manager that is being closed. Only the session that stores the
                // manager (the root) finds it here.
                synchronized(getDiscoveryCacheManagerLock) {
                    DeviceDiscoveryCacheManager cacheManager = (DeviceDiscoveryCacheManager) get("DeviceDiscoveryCacheManager");
                    if(cacheManager != null)
                    {
                        cacheManager.close();
                        remove("DeviceDiscoveryCacheManager");
                    }
                }

                // Same release order as updateBinders: close the associator, unregister its
                // timeline listener, then release its data session.
                if (primAssociator != null) {
                    primAssociator.close();
                    getTimeline().unregister(primAssociator.getTimelineListener());
                    getTimeline().releaseSession(primAssociator.getCoreDataSession());
                    primAssociator = null;
                }
                dbidCache = null;

                // true closes strong realms as well as the others, emptying the map.
                closeMessageRealms(true);

                if(Operator.securityDomainsEnabled()) {
                    LocationDependentEventInfo.getInfo().remove(this);
                }
                // Shuts the Equipment Builder down only if this session started it.
                stopMyEquipmentBuilder();
            }
            catch(Throwable e)
            {
                CJProduct.logFault("Could not close WebBrowserSession ", e);
            }
            // Called outside the try, so the superclass close runs even when cleanup failed.
            super.close();
        }
    }

    /**
     * Closes all child sessions, then expires this session and unregisters it from the http session.
     */
    protected void closeSessions(HttpSession session)
    {
        // Without an HTTP session there is nothing to unregister from, so nothing is closed.
        if ( session == null ) return;

        // Closes depth-first: each child closes its own children, expires itself and removes its
        // own attribute before the parent does the same.
        List<Integer> childSessionIds = getChildIds();
        for (Iterator<Integer> it = childSessionIds.iterator(); it.hasNext(); )
        {
            int id = it.next();
            WebBrowserSession child;
            try {
                child =
                        (WebBrowserSession)UserSession.findSession(id);
                child.closeSessions(session);
            } catch (CJInvalidSessionException e) {
                // When the child can no longer be looked up as a user session, the copy still
                // stored in the HTTP session is closed and its attribute removed.
                child = (WebBrowserSession)session.getAttribute("usersession"+id);
                if ( child != null ) {
                    child.closeSessions(session);
                    session.removeAttribute("usersession"+child.getId());
                }
            }
            // Drops the id from both the iterated list and this session's child ids, so a child is
            // not visited twice.
            it.remove();
            removeChildId(id);
        }
        // expire unloads operator preferences and closes; the attribute is removed afterwards, so
        // the HTTP session no longer lists this session.
        expire();
        session.removeAttribute("usersession"+getId());
    }

    /**
     * Closes sessions that are inactive, and root sessions that have no current context location.
     * A session with no history that is at most 1000 ms old is skipped, since it may not have
     * pushed its first context yet. Example: one created 400 ms ago is kept, one created 1500 ms
     * ago is closed.
     */
    protected static void deleteInvalidSessions(HttpSession session)
    {
        if ( session != null ) {
            List<WebBrowserSession> myWebBrowserSessions = getActiveSessions(session);
            for (WebBrowserSession currWbs : myWebBrowserSessions)
            {
                if ( !currWbs.isActive() || (currWbs.getContextLocationObject() == null && !currWbs.isAChildSession()))
                {
                    if ( !currWbs.hasNavigationHistory() && System.currentTimeMillis() - currWbs.getStartTime() <= 1000 ) continue;
                    currWbs.closeSessions(session);
                }
            }
        }
    }

    protected long getStartTime() {
        return startTime;
    }

    /**
     * Synchronized per session; a child forwards to its root, so only a root ever owns the
     * Equipment Builder. When block is true the call waits until the builder reports ready.
     */
    public synchronized void startEquipmentBuilder(boolean block) throws CcnDiscoveryException {
        // The owner flag doubles as "already started", so a second call on the same root returns
        // at once.
        if(shutDownEbOnClose) return; // already started
        if (isAChildSession()) {
            try {
                ((WebBrowserSession)getRootUserSession()).startEquipmentBuilder(block);
            } catch (CJInvalidSessionException e) {
                // ignore
            }
        } else {
            // CCN or open discovery must be supported to run EB
            if(!(Feature.CcnProtocol.isSupported() || Feature.OpenDiscovery.isSupported())
                    || !operator.hasFunctionalPrivilege(214)) {
                if (trace.on) trace.error("This Product / Operator combination does not allow use of Equipment Builder.");
                throw new CcnDiscoveryException(CcnDiscoveryException.MSG.UPDATE_FROM_SAL_NOT_SUPPORTED_WITH_THIS_OPERATOR_OR_LICENSE,
                        "License or Operator does not support update from SAL Libraries");
            }
            // Set before startup so that stopEquipmentBuilder and close on this root will shut the
            // builder down.
            shutDownEbOnClose = true;
            EquipmentBuilderManager.instance().startUpEquipmentBuilder();
            // Polls every 500 ms; an interrupt is swallowed and polling continues until ready.
            while (block && !EquipmentBuilderDelegate.instance().isReady()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

            }
        }
    }

    /**
     * A child forwards to its root. A root stops the builder only if it started it. The flag is
     * cleared in every case.
     */
    public void stopEquipmentBuilder() {
        if (isAChildSession()) {
            try {
                ((WebBrowserSession)getRootUserSession()).stopEquipmentBuilder();
            } catch (CJInvalidSessionException e) {
                // ignore
            }
        } else if (shutDownEbOnClose) {
            // only stop it if WE started it
            stopMyEquipmentBuilder();
        }
        // if someone else started it, we shouldn't do anything here
        shutDownEbOnClose = false;
    }

    /**
     * Shared by stopEquipmentBuilder and close; shutting down only when the flag is set keeps a
     * builder started by another session running.
     */
    private void stopMyEquipmentBuilder() {
        if (shutDownEbOnClose) {
            EquipmentBuilderManager.instance().shutdownEquipmentBuilder();
        }
        shutDownEbOnClose = false;
    }

    /**
     * With closeStrong false only non-strong realms are closed and removed, and strong ones stay
     * registered. With true every realm is closed and the map emptied.
     */
    private void closeMessageRealms(boolean closeStrong) {
        synchronized (messageRealms) {
            if (messageRealms.size()>0) {
                // Keys are collected first and removed after the loop, because removing from the
                // map while iterating its key set would throw ConcurrentModificationException.
                List keysToRemove = new ArrayList();
                Iterator keys = messageRealms.keySet().iterator();
                while (keys.hasNext()) {
                    Object key = keys.next();
                    MessageRealm realm = (MessageRealm)messageRealms.get(key);
                    if (closeStrong || realm.isStrong()==false) {
                        realm.close();
                        keysToRemove.add(key);
                    }
                }
                for (Object key : keysToRemove) {
                    messageRealms.remove(key);
                }
                if (closeStrong) messageRealms.clear();
            }
        }
    }


    /**
     * Unloads the operator's preferences through a data session opened with flag 1, then closes
     * the session. A database error is ignored and the data session is always closed, so close
     * still runs.
     */
    public void expire()
    {
        if(getOperator()!=null)
        {
            CoreDataSession cs = null;
            try
            {
                 cs = CoreDataSession.open(this, 1);
                 getOperator().getPreferences(cs).unloadPreferences(cs);
            }
            catch(CoreDatabaseException e){}
            finally
            {
                if (cs != null) cs.close();
            }
        }
        close();
    }

    public void valueBound(HttpSessionBindingEvent event) {
        if(trace.general) trace.info( "WebBrowserSession ["+getId()+"] BOUND" );
    }

    /**
     * Closes every CoreDataSession held among this session's stored values before closing the
     * session, if it is still active.
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        if(trace.general) trace.info( "WebBrowserSession ["+getId()+"]  UNBOUND" );

        for (Enumeration en = elements(); en.hasMoreElements();)
        {
            Object o = en.nextElement();
            if ( o instanceof CoreDataSession ) {
                if(trace.general) trace.info( "Closing CoreDataSession" );
                ((CoreDataSession)o).close();
            }
        }

        if(isActive())
            close();
    }

    /**
     * Starts at 1 for a missing key and adds 1 otherwise, storing an Integer and returning its
     * text. Example: first call "1", next call "2".
     */
    public String incrementSequence(String key) {
        Integer seq = (Integer)(get(key));
        if(seq==null)
            seq=new Integer(1);
        else
            seq=new Integer(seq.intValue() + 1);
        put(key, seq);
        return(seq.toString());
    }
    /**
     * Resets the counter so the next incrementSequence returns "2".
     */
    public void initSequence(String key)
    {
        Integer seq = new Integer(1);
        put(key, seq);
    }
    /**
     * The key must hold a String or nothing. The new test value replaces the stored one when
     * non-null, and the result is true only when both are non-null and equal. Example: stored "x",
     * test "x" gives true and keeps "x".
     */
    public boolean isRepeatedSequence(String key, String test)
    {
        String seq = (String)(get(key));
        if(test != null)
            put(key, test);
        return(seq!=null && test != null && seq.equals(test));
    }

    public boolean isCountRepeated(String countString) throws NumberFormatException {
        // A missing or non-numeric count is never treated as repeated.
        if(countString == null)
            return(false);

        Integer newCount;
        try
        {
            newCount = new Integer(countString);
        }
        catch(NumberFormatException e)
        {
            return(false);
        }
        Integer oldCount = (Integer)(get(WBS_KEY_PAGECOUNT));
        // The stored count only rises, so an older page cannot lower the mark.
        if(oldCount == null || newCount.intValue() > oldCount.intValue())
            put(WBS_KEY_PAGECOUNT, newCount);
        if(oldCount == null)
            return(false); // first request

        int diff = newCount.intValue() - oldCount.intValue();
        // Only a count 1 to 1000 below the stored one counts as repeated. Example: stored 10, new
        // 9 gives true; new 10 gives false; new 11 raises the mark and gives false; stored 2000,
        // new 500 gives false.
        return(diff < 0 && diff >= -1000);
    }

    @Override
    public void ensureRequestCurrent(HttpServletRequest req) {
        String ignorePageCount = req.getParameter("ignorePageCount");
        if (ignorePageCount==null || !"true".equalsIgnoreCase(ignorePageCount)) {
            String countString = req.getParameter("pageCount");

            Integer storedCount;
            Integer newCount;
            try
            {
                storedCount = (Integer)(get(WBS_KEY_PAGECOUNT));
                // A request without pageCount is accepted as current; the stored count is read
                // before this check.
                if (countString==null) return;
                newCount = new Integer(req.getParameter("pageCount"));
            }
            catch(NumberFormatException e)
            {
                if(trace.general) trace.error("Couldn't get valid pageCount parameter from request - got \""+req.getParameter("pageCount")+"\"");
                throw new CJSequenceException("Page Count format error");
            }

            // A session that never stored a count rejects every request that carries one.
            if (storedCount==null || storedCount.intValue() != newCount.intValue()) {
                throw new CJSequenceException("Page Count Mismatch - request is no longer current");
            }
        }
    }

    /**
     * Returns wbs or null if the 'wbs' parameter cannot be found or if the wbs object no longer exists.
     * No exceptions are thrown.
     * @param req the request
     * @return Web Browser Object or null in any failure
     */
    @Nullable
    public static WebBrowserSession findSessionUnchecked(HttpServletRequest req) {
        WebBrowserSession result = null;
        String wbsParam = req.getParameter("wbs");
        if (wbsParam != null) {
            // A session of any other type yields null, as does an unknown id.
            UserSession anyTypeOfSession = UserSession.findSessionUnchecked(wbsParam);
            if (anyTypeOfSession instanceof WebBrowserSession) {
                result = (WebBrowserSession)anyTypeOfSession;
            }
        }
        return result;
    }

    @Override
    public PlatformUserSession findSession(HttpServletRequest req) throws ServletException, CJInvalidSessionException {
        HttpSession session = getHttpSession(req);

        WebBrowserSession wbs = null;
        try {
            String wbsParam = AbstractServletBase.getInternationalParameter(req, "wbs");
            if(wbsParam == null)
                throw new CJInvalidSessionException("missing wbs id");

            int wbsid = Integer.parseInt(wbsParam);
            if(trace.detail) trace.info("findSession: wbs=["+wbsid+"] uri="+req.getRequestURI()+", query="+req.getQueryString());

            wbs = (WebBrowserSession)getVerifiedSession(wbsid, session.getId());
        } catch (NumberFormatException e) {
            throw new ServletException("Error parsing 'wbs' parameter \""+e.getMessage()+"\"");
        } catch (CJExpiredUserSessionException e) {
            throw e;  // quiet
        } catch (CJInvalidHttpSessionException e) {
            throw e;  // quiet
        } catch (CJInvalidSessionException excp) {
            // The cookie-borne HTTP session id separates the cases: a still-valid HTTP session
            // means this browser session was force-closed, while an invalid one means the HTTP
            // session itself was lost. Without a cookie the original exception is rethrown.
            if (req.isRequestedSessionIdFromCookie()) {
                if (req.isRequestedSessionIdValid()) {
                    // we have a httpsession but the wbs is gone
                    // this wbs is definitely closed and should no longer be used by the caller
                    throw new CJForcedClosedUserSessionException("WebBrowserSession has been forced closed", excp);
                } else {
                    // the requested http session is no longer valid
                    throw new ReconnectedSessionException("Invalid HTTPSessionID", excp);
                }
            } else {
                throw excp;
            }
        } catch (CJException excp) {
            throw new ServletException(excp);
        }

        wbs.updateFailoverFile();
        return wbs;
    }

    public static WebBrowserSession verifySession(HttpServletRequest req)
        throws javax.servlet.ServletException, CJInvalidSessionException
    {
        // The cast assumes the current session is a WebBrowserSession.
        return (WebBrowserSession)PlatformUserSession.findCurrentSession(req);
    }

    /**
     * Collects the WebBrowserSession objects registered with the http session and returns them as a list
     */
    public static List<WebBrowserSession> getActiveSessions(HttpSession session)
    {
        List<WebBrowserSession> activeSessions = new ArrayList<WebBrowserSession>();
        Enumeration<String> allSessions = session.getAttributeNames();

        while (allSessions.hasMoreElements())
        {
           String us = allSessions.nextElement();
           // Every attribute whose name starts with "usersession" is cast and returned, with no
           // activity check; deleteInvalidSessions tests isActive itself.
           if ( us.startsWith("usersession") )
           activeSessions.add((WebBrowserSession)session.getAttribute(us));
        }
         return activeSessions;
    }

    @Override
    public void validateRequest(HttpServletRequest request)
    {
        // The cookie check applies only to direct client requests, not to forwarded or included
        // dispatches.
        if (request.getDispatcherType().name().equalsIgnoreCase("REQUEST")) {
            //If the SSO cookie gets erased, the core might reuse an existing JSESSIONID for a new SSO cookie
            //and reload the old session data associated with it. So this code makes sure the JSESSIONIDSSO cookie is present.
            Cookie ssoCookie = CookieHelper.getCookie("JSESSIONIDSSO", request);
            if (ssoCookie == null) {
                if (trace.general)
                    trace.info("JSESSIONSSO cookie is missing! Invalidating HttpServletRequest.");
                // After invalidating, the page count check is skipped.
                request.getSession().invalidate();
                return;
            }
        }

        String ignorePageCount = request.getParameter("ignorePageCount");
        if (ignorePageCount==null || !"true".equalsIgnoreCase(ignorePageCount)) {
            try
            {
                // Updates the stored page count as a side effect; a count 1 to 1000 below the
                // highest seen rejects the request.
                if(isCountRepeated(request.getParameter("pageCount")))
                {
                    if(trace.general) trace.info("Page count sequence error - ignoring this request!");
                    throw new CJSequenceException("Page Count sequence error - page is repeated or no longer valid");
                }
                if (trace.verbose) {
                    trace.info("PageCount = " + request.getParameter("pageCount"));
                }
            }
            catch(NumberFormatException e)
            {
                if(trace.general) trace.error("Couldn't get valid pageCount parameter from request - got \""+request.getParameter("pageCount")+"\"");
                throw new CJSequenceException("Page Count format error");
            }
        }
    }

    /**
     * Always sets bit 1, adds 0x10 while the time machine is started and 8 otherwise. Example:
     * started gives 0x11, not started gives 9.
     */
    public void updateBinders() {
        int flags = 1;
        if(isTimeMachineStarted()) {
            flags |= 0x10;
        } else {
            flags |= 8;
        }
        updateBinders(flags);
    }

    /**
     * Replaces the current associator with a binder for the current location. The old associator's
     * realms (non-strong only) and the header collector are closed first. Any exception is logged
     * and the method returns normally.
     */
    private void updateBinders( int dataSessionFlags)
    {
       try
       {
           PrimitiveAssociator associator = getAssociator();
           if (associator != null)
           {
               if (trace.verbose) {
                   trace.info("closing assoc - "+associator.toString());
               }
               associator.close();
               getTimeline().unregister(associator.getTimelineListener());
               getTimeline().releaseSession(associator.getCoreDataSession());
               closeMessageRealms(false);
           }

           CommonHeaderManager headerMgr = (CommonHeaderManager)get("COMMON_HEADER_MANAGER");
           if (headerMgr != null) {
               if (trace.verbose) trace.info("In updateBinders - closing the collector");
               headerMgr.closeCollector();
           }

           // Opened before the binder is built; if building fails, the session is closed and the
           // exception rethrown to the outer catch.
           CoreDataSession session = CoreDataSession.open(this, dataSessionFlags);
           PrimitiveBinder binder;
           try {
               binder = new PrimitiveBinder(getLocationObject().getInstanceLocationNode(session));
           } catch (Exception ex) {
               session.close();
               throw ex;
           }
           // Makes the binder read-only whenever the time machine is started.
           binder.setForceReadOnly(isTimeMachineStarted()); //This is a time machine aware location (may have been entered at the instance node)
           // The listener is registered and the data session set up on the timeline before the
           // binder becomes the associator.
           getTimeline().register(binder.getTimelineListener());
           getTimeline().setupSession(session);
           setAssociator(binder);
       }
       catch (Exception e)
       {
         if(trace.general) trace.error( "Failure constructing Location object:"+e.toString(), e);
       }
    }

    // can return null
    public PrimitiveBinder getBinder()
    {
        // Null when no binder has been built or after close.
        return (PrimitiveBinder)primAssociator;
    }

    private void registerDriverChanged() {
        // Stored under "DriverChangeHandler"; whoever invokes it marks the binder changed, and the
        // boolean it receives is ignored.
        Consumer<Boolean> driverChanged = changed -> markDriverChanged();
        put("DriverChangeHandler", driverChanged);
    }

    public boolean isDriverChanged() {
        // Without a binder this reports no change.
        PrimitiveBinder binder = getBinder();
        if (binder != null) {
            return binder.isMarkedChanged();
        }
        return false;
    }

    /**
     * Does nothing when there is no binder.
     */
    public void markDriverChanged() {
        PrimitiveBinder binder = getBinder();
        if (binder != null) {
            getBinder().markChanged(true);
        }
    }

    /**
     * Does nothing when there is no binder.
     */
    public void clearDriverChanged() {
        PrimitiveBinder binder = getBinder();
        if (binder != null) {
            getBinder().markChanged(false);
        }
    }

    /**
     * Asks the current location's instance node first. Only when there is no valid location does
     * it fall back to the operator's privilege. A database failure becomes a CJRuntimeException,
     * and the data session is closed in every case.
     */
    public boolean hasFunctionalPrivilege(int priv) {
        // check location first
        try {
            CoreDataSession cs = null;
            try {
                cs = CoreDataSession.open(this);
                return getLocationObject().getInstanceLocationNode(cs).hasFuncPriv(priv);
            } catch (CoreDatabaseException e) {
                throw new CJRuntimeException("Exception creating coredatasession:"+e.getMessage());
            } finally {
                if (cs!=null) cs.close();
            }
        } catch (InvalidLocationException e) {
            return getOperator().hasFunctionalPrivilege(priv);
        }
    }

    /**
     * Closes every interactive WebBrowserSession whose request came from the given IP address.
     */
    static void killAllSessionsAtAddr(String myAddr) {
            Iterator it = UserSession.getAllInteractiveUserSessions().iterator();
            while (it.hasNext()) {
                UserSession session = (UserSession)it.next();
                if ((session instanceof WebBrowserSession) && (((WebBrowserSession)session).ipAddressOfRequest.equals(myAddr))) {
                    ((WebBrowserSession)session).close();
                }
            }
    }

    private void registerWithHttpSession(HttpSession session) {
        // The "usersession" prefix is what getActiveSessions and closeSessions look for.
        session.setAttribute("usersession" + getId(), this);
    }

    public static WebBrowserSession createNew(Operator operator, WebOperator webOperator, HttpSession session, HttpServletRequest req )
    {
        if(trace.detail) {
            trace.info("About to create wbs for address=" + req.getRemoteAddr() + " with uri=" + req.getRequestURI());
        }

        // The HTTP session id becomes the verification key, and the request's remote address is
        // recorded.
        WebBrowserSession wbs = new WebBrowserSession(operator, webOperator, session.getId(), req.getRemoteAddr());
        wbs.registerWithHttpSession(session);

        return wbs;
    }

    /**
     * Copies original and registers the copy with the current HTTP session, which must already
     * exist. When shouldOriginalBeParent is false the copy becomes its own root: the child flag is
     * cleared, the mapper rebuilt and parentId set to 0. Otherwise its id is added to the
     * original's child ids.
     */
    public static WebBrowserSession createNew(WebBrowserSession original, boolean shouldOriginalBeParent, HttpServletRequest request, boolean forceNotInteractive) {

        WebBrowserSession wbs = null;
        wbs = new WebBrowserSession(original, forceNotInteractive);

        HttpSession session = request.getSession(false);
        if (null == session) throw new CJRuntimeException("No session found.");
        wbs.registerWithHttpSession(session);

        if ( !shouldOriginalBeParent )
        {
            wbs.isAChildSession=false;
            wbs.mapper = null;
            wbs.initializeMapper();
            wbs.loadAccessibilityMapper();
            wbs.parentId = 0;
        } else {
            original.childIds.add(Integer.valueOf(wbs.getId()));
        }
        return wbs;
    }

    @Override
    public String toString(){
         Location location = getLocationObject();
         return super.toString() + " - " + (location == null ? "No current location" : location.toString());
    }

	public void broadcastMessage(String messageText)
	{
		this.getBroadcastManager().setBroadcastMessage(messageText);
	}

    @Override
    protected boolean isSessionValid(HttpSession session)
    {
        // An HTTP session the client has not yet joined is not accepted.
        if(session.isNew()) { return false; }
        return true;
    }

    public long getLastNagTime(String key) {
        Long value = lastNagTime.get(key);
        // 0 means never set.
        return value != null ? value : 0;
    }

    /**
     * Records now, then repeats the call on the parent, which recurses up to the root. A missing
     * parent is logged and stops the propagation.
     */
    public void setLastNagTime(String key) {
        lastNagTime.put(key, Long.valueOf(System.currentTimeMillis()));
        if(this.isAChildSession)
        {
            try
            {
                WebBrowserSession parentWbs = this.getParentWebBrowserSession(httpSessionId);
                parentWbs.setLastNagTime(key);
            }
            catch(CJInvalidSessionException e)
            {
                trace.error("Could not reset nag time for parent WebBrowserSession");
            }
        }
        return;
    }

    public void addContextToStack(Location location, HttpServletRequest request)
    {
        // The override page comes from the location and the tree name from the "treeName"
        // parameter.
        pushContext(new CJPageContext(location, location.getOverridePage(request), request.getParameter("treeName")));
    }

    public void addContextToStack(Location location, String treeName, String overridePage)
    {
        pushContext(new CJPageContext(location, overridePage, treeName));
    }

    /**
     * Pushes only when the stack is empty, or when the tree location or current facet differs from
     * the top. Example: the same node with another facet is pushed, an identical one is not. An
     * InvalidLocationException counts as the same place, so nothing is pushed.
     */
    private void pushContext(CJPageContext newContext)
    {
        CJPageContext oldContext = nHM.peek();
        boolean differentLocations = false;

        if(oldContext != null)
        {
            Location oldLocation = oldContext.getLocationObject();
            Location newLocation = newContext.getLocationObject();

            try
            {
                differentLocations =  !(oldLocation.isTreeLocationEqualTo(newLocation)) || !oldLocation.getCurrentFacet().equals( newLocation.getCurrentFacet());
            }
            catch(InvalidLocationException e)
            {
                differentLocations = false;
            }
        }
        else
        {
            differentLocations = true;
        }

        if( differentLocations)
        {
            if(trace.verbose) trace.info("Size of nhm before push: " + nHM.size());
            if(trace.verbose) trace.info("Pushing Context: " + newContext.toString());
            nHM.push(newContext);
            if(trace.verbose) trace.info("Size of nhm after push: " + nHM.size());
        }

        return;
    }

    public void popContext()
    {
        if(trace.verbose) trace.info("Size of nhm before pop: " + nHM.size());
        if(trace.verbose) trace.info("Popping Context: " + nHM.peek().toString());
        // The bottom entry is never popped, so a one-entry stack keeps its only context.
        if(nHM.size() > 1) nHM.pop();
        if(trace.verbose) trace.info("New Context is: " + nHM.peek());
        if(trace.verbose) trace.info("Size of nhm after pop: " + nHM.size());
        return;
    }

    public CJPageContext peekContext()
    {
        return nHM.peek();
    }

    /**
     * Does not throw InvalidLocationException
     * @return the location object or null if null
     */
    public Location getContextLocationObject()
    {
        CJPageContext ctxt = nHM.peek();
        if (ctxt!=null) {
            return ctxt.getLocationObject();
        }
        return null;
    }

    /**
     * True exactly when popContext would change the top context.
     */
    public boolean hasOtherContexts()
    {
        if(nHM.size() > 1)
            return true;
        else
            return false;
    }

    /*
     * Check if one of the usersessions other than this instance have the the
     * same http session associated with it.
     */
    public boolean isHttpSessionUsedByOtherSessions()
    {
        List activeList = UserSession.getAllUserSessions();
        boolean retVal = false;
        for(Iterator iter = activeList.iterator();iter.hasNext();)
        {
            UserSession sess = (UserSession)iter.next();
            if (sess.getClass().equals(this.getClass())) {
                WebBrowserSession instance = (WebBrowserSession) sess;
                if(!instance.equals(this))
                {
                    if(instance.getVerificationKey() != null)
                    {
                        if(instance.getVerificationKey().equalsIgnoreCase(httpSessionId)){
                            retVal = true;
                            break;
                        }
                    }
                    else
                    {
                        trace.error("While checking if the httpsession used by wbs with ID - "
                                + this.getId()
                                + " is also being used by any other web browser session, found that the httpsession id for wbs instance with ID - "
                                + instance.getId() + " was null.");
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Walks up until a session returns itself as parent. Example: C under B under A goes C to B to
     * A, and stops because A is its own parent. A failed parent lookup throws.
     */
    public WebBrowserSession getRootWebBrowserSession(String locHttpSession) throws CJInvalidSessionException
    {
        WebBrowserSession rootWbs = this;
        WebBrowserSession parentWbs = this.getParentWebBrowserSession(locHttpSession); // walk up the parents until a session is its own parent

        while(parentWbs != rootWbs)
        {
            rootWbs = parentWbs;
            parentWbs = rootWbs.getParentWebBrowserSession(locHttpSession);
        }

        return rootWbs;
    }

    public WebBrowserSession getParentWebBrowserSession(String locHttpSessionId) throws CJInvalidSessionException
    {
        // A root session returns itself, which is what ends the loop in getRootWebBrowserSession.
        if(this.isAChildSession)
        {
            return (WebBrowserSession)UserSession.getVerifiedSession(parentId,locHttpSessionId);
        }
        else return this;
    }

    /**
     * Besides its own activity time, marks each ancestor active, so parents do not time out while
     * a child is in use; the walk stops at the root or when a parent cannot be found.
     */
    @Override
    public void navigated() {
        super.navigated();
        // also tickle my parents
        boolean isChild = isAChildSession;
        WebBrowserSession parent = this;
        while (isChild)
        {
            if(trace.verbose) trace.info("tickling parent");
            try {
                parent=parent.getParentWebBrowserSession(httpSessionId);
                isChild = parent.isAChildSession();
                parent.setTimeInMillisUserWasLastActive();
            } catch (CJInvalidSessionException e) {
                // no parent
                isChild = false;
            }
        }
    }

    private void updateFailoverFile() {
        // Only root sessions update the failover file.
        if (!isAChildSession()) failureReconnect.updateFailoverFileIfNeeded();
    }

    /**
     * Refuses new realms once the session is inactive; uses the same lock as closeMessageRealms.
     */
    public void addMessageRealm(String realmId, MessageRealm msgRealm) throws CJInvalidSessionException {
        synchronized(messageRealms) {
            if (isActive()) {
                messageRealms.put(realmId, msgRealm);
            } else {
                throw new CJInvalidSessionException("Can't add message realm. Session is not active");
            }
        }
    }

    /**
     * Also refused once the session is inactive; returns null for an unknown id.
     */
    public MessageRealm getMessageRealm(String realmId) throws CJInvalidSessionException {
        synchronized (messageRealms) {
            if (isActive()) {
                return (MessageRealm)messageRealms.get(realmId);
            } else {
                throw new CJInvalidSessionException("Can't get message realm. Session is not active");
            }
        }
    }

    public void setExplicitLogin(LocationRequest startLoc) {
        this.explicitLogin = startLoc;
    }

    public LocationRequest getExplicitLogin() {
        return explicitLogin;
    }

    /**
     * Has this WBS ever seen and pushed a navigation history, even if it has exceeded the stack depth.
     * @return true if it has ever had a history push.
     */
    public boolean hasNavigationHistory() {
        return nHM.everHadHistory();
    }

    /**
     * The developer flag lives on the root; children read it there and report false when the root
     * cannot be found.
     */
    @Override
    public boolean isDeveloper()
    {
        try {
            if(this == this.getRootUserSession())
            {
                return super.isDeveloper();
            }
            else
            {
                return this.getRootUserSession().isDeveloper();
            }
        } catch (CJInvalidSessionException e) {
            return false;
        }
    }

    /**
     * Writes go to the root, so every session in the tree sees the same flag.
     */
    @Override
    public void setIsDeveloper(boolean enabled) throws CJInvalidSessionException
    {
        if(this == this.getRootUserSession())
        {
            super.setIsDeveloper(enabled);
        }
        else
        {
            this.getRootUserSession().setIsDeveloper(enabled);
        }
    }

    /**
     * Like the developer flag, the support flag is stored only on the root.
     */
    @Override
    public void setIsSupportEnabledFlag(boolean enabled) throws CJInvalidSessionException
    {
        if(this == this.getRootUserSession())
        {
            super.setIsSupportEnabledFlag(enabled);
        }
        else
        {
            this.getRootUserSession().setIsSupportEnabledFlag(enabled);
        }
    }

    /**
     * Reports false when the root cannot be found.
     */
    @Override
    public boolean getIsSupportEnabledFlag()
    {
        try {
            if(this == this.getRootUserSession())
            {
                return super.getIsSupportEnabledFlag();
            }
            else
            {
                return this.getRootUserSession().getIsSupportEnabledFlag();
            }
        } catch (CJInvalidSessionException e) {
            return false;
        }
    }

    /**
     * Timeouts are scheduled on the root; a lookup failure is printed, not thrown.
     */
    @Override
    public void scheduleSupportTimeout()
    {
        try {
            if(this == this.getRootUserSession())
            {
                super.scheduleSupportTimeout();
            }
            else
            {
                this.getRootUserSession().scheduleSupportTimeout();
            }
        } catch (CJInvalidSessionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors scheduleSupportTimeout, acting on the root session.
     */
    @Override
    public void unscheduleSupportTimeout()
    {
        try {
            if(this == this.getRootUserSession())
            {
                super.unscheduleSupportTimeout();
            }
            else
            {
                this.getRootUserSession().unscheduleSupportTimeout();
            }
        } catch (CJInvalidSessionException e) {
            e.printStackTrace();
        }
    }
}
