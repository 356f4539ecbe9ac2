/*
 * Builds browser-side JavaScript that brings a page's action set, facet bar, action tooltips and
 * nag dialogs in line with the session's current location. doGet wraps that script in a small HTML
 * page, and updateChangedActionSet lets other callers append the same script to their own message
 * list when the session's action set cache reports a change. Both paths meet in updateActionSetJS,
 * which compares version ids kept in the WebBrowserSession under ACTION_SET_ID and
 * ACTION_INSTANCE_ID with the current ones, so the full action set and facet buttons are resent
 * only when they differ. Nag dialogs are throttled per session through its last-nag timestamps.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.util.JscriptActionSet;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.JSONOutputter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionSetServlet extends HttpServlet
{
	private static final CJTrace trace = new CJTrace(ActionSetServlet.class);
    private static final String LICENSE_NAG_NAME = "licenseMessage";
    /**
     * 10 * 60 * 1000 = 600000 ms, the elapsed time needNewNag requires before the license dialog
     * is queued again for the same session.
     */
    private static final long   LICENSE_NAG_DELAY = 10 * 60 * 1000;  // nag every 10 minutes
    private static final String CERT_NAG_NAME = "scCertificateMessage";
    /**
     * 60 * 60 * 1000 = 3600000 ms, so a session sees the certificate dialog at most once per hour
     * of page updates.
     */
    private static final long   CERT_NAG_DELAY = 60 * 60 * 1000;  // nag every hour

    /**
     * Cache key for the last update this WBS had
     */
    private static final String ACTION_SET_ID = "ACTION_SET_ID";

    /**
     * Session cache key for the version id of the last action instance whose facet buttons were
     * sent; updateFacetBar compares the current instance id against it.
     */
    private static final String ACTION_INSTANCE_ID = "ACTION_INSTANCE_ID";

	/**
	 * @noinspection ProhibitedExceptionCaught
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        response.setContentType("text/html; charset=UTF-8");
        // The script depends on the session's live state, so the browser is told not to reuse a
        // cached copy.
        response.setHeader("Cache-Control", "no-cache");
        
        try
        {
            // asid is the action set version the browser says it holds; if it equals the current
            // version, the full action set is not sent again.
            String                          jsActionSetId = request.getParameter("asid");
            WebBrowserSession               wbs           = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
            // A missing or non-numeric lcount throws NumberFormatException, which none of the
            // catch blocks below handle, so it reaches the container.
            int                             expectedCount = Integer.parseInt(request.getParameter("lcount"));
            // The location is fetched by the expected count with the value 60000; a
            // CJSyncTimeoutException from this call becomes a ServletException below.
            Location                        location      = wbs.getLocationWithCount(expectedCount,60000);

            // we need to do this before getting the location URI
            wbs.addContextToStack(new Location(location),request);
            // path is used only to build the bookmark frame link further down.
            String                          path          = LocationRequest.encodeLocationUri(location);     // needed for calling context
            JscriptMsgList                  msgList       = new JscriptMsgList();

            msgList.addItem(new JscriptSimple("<HTML>\n<HEAD><meta name=\"cjpage\" content=\"ActionSetServlet\"/>"));
            msgList.addItem(new JscriptSimple("</HEAD>\n\t<BODY>\n\t\t<SCRIPT>\n"));

            // Every statement that follows runs in the browser only while the top window is still
            // open; the closing brace is appended after the bookmark step.
            msgList.addItem(new JscriptSimple("if (!top.closed) \n { \n"));

            // Here the comparison id comes from the request, not from the session cache, and
            // oldPageGone is false, so no reload notice is sent.
            updateActionSetJS(wbs,msgList,jsActionSetId,false);

            // Logic popups leave the bookmark frame alone; other action sets point it at the
            // bookmark page for the current location URI.
            if (!location.getCurrentActionSet().isLogicPopup())
                msgList.addItem(new JscriptSimple("if (top.bookmarkWindow) top.bookmarkWindow.location=\"/_common/lvl5/bookmark.jsp?path="+CJIO.urlQuery(path)+"\";"));

            msgList.addItem(new JscriptSimple("} \n"));

            msgList.addItem(new JscriptSimple("\r\n</SCRIPT>\r\n</BODY>\r\n</HTML>"));

            // Output is written only after every step has succeeded, so an exception leaves the
            // body empty.
            msgList.write(response.getWriter());
        }
        catch (CJInvalidSessionException e)
        {
            // An invalid session is only logged, which leaves a response that has headers set but
            // no body.
            trace.error("no user session found", e);
        }
        catch (InvalidLocationException e)
        {
            throw new ServletException("Could not create Location Object", e);
        }
        catch (CJSyncTimeoutException e)
        {
            throw new ServletException("Could not find Location Object", e);
        }
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}

    /**
     * The class-level lock serialises this across all sessions, and updateActionSetJS also locks
     * on the wbs. The method returns true only when the cache exists, reports a change, and the
     * whole update finishes. Any exception returns false, and script items appended before the
     * failure stay in the list.
     */
    public static synchronized boolean updateChangedActionSet(WebBrowserSession wbs, JscriptMsgList list)
    {
        if (wbs.getActionSetCache() != null && wbs.getActionSetCache().isChanged())
        {
            try
            {
                // The facet is captured before the refresh so that a change of facet, for example
                // A to B, passes oldPageGone = true and appends top.locationReloaded().
                Facet oldFacet = wbs.getLocationObject().getCurrentFacet();

                wbs.refreshLocationWithNewActionSet();

                Facet newFacet = wbs.getLocationObject().getCurrentFacet();

                updateActionSetJS(wbs, list, !newFacet.equals(oldFacet));
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }

    private static void updateActionSetJS(WebBrowserSession wbs, JscriptMsgList msgList, boolean oldPageGone) throws ServletException
    {
        // Uses the id this session last sent, not one supplied by the browser.
        String oldActionSetId = (String)wbs.get(ACTION_SET_ID);

        updateActionSetJS(wbs, msgList, oldActionSetId, oldPageGone);
    }

    /** 
     * Insert the actionset into the browser.
     * 
     * @param wbs WebBrowserSession
     * @param msgList Message List to append to
     * @param lastActionSetId previous id of actionSet
     * @throws ServletException
     */
    public static void updateActionSetJS(WebBrowserSession wbs, JscriptMsgList msgList, String lastActionSetId, boolean oldPageGone) throws ServletException
    {
        CoreDataSession session = null;
        // Prevent concurrent actionset updates for the same wbs.
        synchronized (wbs)
        {
            try
            {
                // Make sure to close this session.
                session = CoreDataSession.open(wbs);
                Location location      = wbs.getLocationObject();
                ActionSet actionSet    = location.getCurrentActionSet();

                // enable back button if there are other contexts
                if (wbs.hasOtherContexts())
                {
                   msgList.addItem(new JscriptSimple("if (top.backButtonCtrl != null) top.backButtonCtrl.setDisabled(false);"));
                   msgList.addItem(new JscriptSimple("top.disablebackButton = false;"));
                }


                String currentActionSetId = actionSet.getVersionId();
                boolean forceFacetBarUpdate = false;
                
                // A null last id always counts as a change. Example: last "v3", current "v4" sends
                // the full action set, and last "v4", current "v4" skips it.
                if (lastActionSetId == null || !lastActionSetId.equals(currentActionSetId))
                {
                    if (trace.general)
                        trace.info("Updating javascript actionset since old id: "+lastActionSetId+ " does not match new id: "+currentActionSetId);
                    
                    // The new id is stored so that a later call through the session-cache overload
                    // sees no change and skips the full action set.
                    wbs.put(ACTION_SET_ID,currentActionSetId);
                    
                    final CoreNode locationNode = location.getInstanceLocationNode(session);
                    
                    // Child sessions with at most one action get no actionset
                    if (!wbs.isAChildSession() || actionSet.getActions(new ActionLocation(locationNode)).size() > 1)
                    {
                        msgList.addItem(new JscriptSimple("   var actionSet = "));
                        msgList.addItem(new JscriptActionSet(actionSet,wbs,session));
                    }
                    else
                        msgList.addItem(new JscriptSimple("   var actionSet = null;"));
                    
                    // This follows either branch, so the browser always receives an actionSet
                    // variable, which may be null.
                    msgList.addItem(new JscriptSimple("top.setActionButtons(true, actionSet);"));
                    // A new action set makes updateFacetBar resend the facet buttons even when the
                    // action instance version is unchanged.
                    forceFacetBarUpdate = true;
                }
                // The current action name is passed through CJIO.js before it is placed inside the
                // single-quoted script string.
                msgList.addItem(new JscriptSimple(
                        "top.setCurrentAction('" +
                        CJIO.js(location.getCurrentAction().getName()) + "');\n"
                ));
                // The rest of the script is appended in a fixed order: nag dialogs, facet bar,
                // tooltips, then the reload notice.
                ActionSetServlet.doNagMessage(wbs, session, msgList);
                updateFacetBar(wbs, msgList, forceFacetBarUpdate);
                updateToolTips(wbs,session,msgList);
                if (oldPageGone)
                    msgList.addItem(new JscriptSimple("top.locationReloaded();\n"));
            }
            catch(CoreDatabaseException ex)
            {
                throw new ServletException("Could not create CoreDataSession",ex);
            }
            catch (InvalidLocationException ex)
            {
                throw new ServletException("Error retrieving location information",ex);
            }
            finally
            {
                // The data session is closed even when an exception is thrown, and this happens
                // while the wbs lock is still held.
                if (session != null)
                    session.close();
            }
        }
    }

    /**
     * Updates the FacetBar with correct Facets and FacetLabel
     * @param wbs
     * @param msgList
     * @param forceUpdate
     * @throws InvalidLocationException
     */
    private static void updateFacetBar(WebBrowserSession wbs, JscriptMsgList msgList, boolean forceUpdate) throws InvalidLocationException
    {
        Location location = wbs.getLocationObject();
        ActionInstance currentInstance = location.getCurrentActionInstance();
        String oldInstId = (String)wbs.get(ACTION_INSTANCE_ID);
        String currentId = currentInstance.getVersionId();
        
        // Example: stored "i1" and current "i2" resend all facet buttons and store "i2"; equal ids
        // with no force only mark the current facet by name.
        if (forceUpdate || oldInstId == null || !oldInstId.equals(currentId))
        {
            wbs.put(ACTION_INSTANCE_ID, currentId);
            msgList.addItem(new JscriptSimple("top.setFacetButtons();\n"));
            if (trace.general)
                trace.info("Updating facetbar");
        }
        else // Just set the current facet attribute
            msgList.addItem(new JscriptSimple("top.setFacet('" +
                    CJIO.js(location.getCurrentFacet().getName()) + "');\n"
            ));
        
        // Always show the facetbar
        msgList.addItem(new JscriptSimple("top.showFacetBar(true,'" + location.getCurrentActionSet().getVersionId()+ "');\n"));
    }

    /**
     * Emits one setToolTip call per action at the action set's own location node, not the instance
     * location node used for the action count. Each call is guarded in the browser so that actions
     * without a button are skipped. A CoreNotFoundException becomes an InvalidLocationException,
     * which updateActionSetJS turns into a ServletException.
     */
    private static void updateToolTips(WebBrowserSession wbs, CoreDataSession session, JscriptMsgList msgList) throws InvalidLocationException
    {
        ActionSet as = wbs.getLocationObject().getCurrentActionSet();
        CoreNode currentLocation = null;
        try
        {
            currentLocation = as.getLocationNode(session);
        }
        catch (CoreNotFoundException e)
        {
            throw new InvalidLocationException("Could not find tree location for actionset");
        }
        // The raw iterator's elements are cast to Action one at a time.
        Iterator iterator = as.getActions(new ActionLocation(currentLocation)).iterator();
        Action action;
        while(iterator.hasNext())
        {
            action = (Action) iterator.next();
            // Only update the tooltip if there is an object for this button
            msgList.addItem(new JscriptSimple("if (top.actButtons['"+action.getName()+
                    "']) top.actButtons['" + action.getName() + "'].setToolTip('" +
                    CJIO.js(action.getHoverText()) + "');\n"
            ));
        }
        
        if (trace.general)
            trace.info("Updating tool tips for: "+currentLocation);
    }

    /** Tack on error messages as needed. */
    private static void doNagMessage(WebBrowserSession wbs, CoreDataSession session, JscriptMsgList msgList) {

        // When both are due, the license dialog is appended before the certificate dialog.
        if (!CoreApp.isInDesignMode()) {
            // no nag in development
            doLicenseNagMessage(wbs,msgList);
            doScCertificateNagMessage(wbs,session,msgList);
        }

    }

    /**
     * Gathers every due license condition into one code list so that a single dialog shows them
     * all. Every needNewNag check uses the same key, and the timestamp is set only at the end, so
     * all checks in one call see the same last nag time. Example: unregistered, excessiveSp and
     * isSameFile true, last nag 11 minutes ago gives ["1","3","5"].
     */
    private static void doLicenseNagMessage(WebBrowserSession wbs, JscriptMsgList msgList){
        boolean hasMessage = false;
        List msg = new ArrayList(0);

        if (!CJProduct.isRegistered()){
            if (needNewNag(wbs, LICENSE_NAG_NAME, LICENSE_NAG_DELAY)){
                hasMessage = true;
                msg.add("1");
            }
        }
        boolean didNag = false;
        // The two excess conditions add a code only while Core.isSameFile() is true.
        if (Core.excessiveSp()){
            if (Core.isSameFile()) {
                if (needNewNag(wbs, LICENSE_NAG_NAME, LICENSE_NAG_DELAY)){
                    didNag = true;
                    hasMessage = true;
                    msg.add("3");
                }
            }
        }
        if (Core.excessiveDevices()){
            if (Core.isSameFile()) {
                if (needNewNag(wbs, LICENSE_NAG_NAME, LICENSE_NAG_DELAY)){
                    didNag = true;
                    hasMessage = true;
                    msg.add("4");
                }
            }
        }

        // "5" is appended at most once, and only after "3" or "4"; "1" alone never adds it.
        if (didNag){
            msg.add("5");
        }


        if (hasMessage) {
            addNagMessage(wbs, msgList, LICENSE_NAG_NAME, msg, "license_registration_problem");
            // The timestamp is set only after a dialog has been queued, which restarts the
            // 10-minute window.
            wbs.setLastNagTime(LICENSE_NAG_NAME);
        }
    }

    private static void doScCertificateNagMessage(WebBrowserSession wbs, CoreDataSession session, JscriptMsgList msgList){
        boolean hasMessage = false;
        List msg = new ArrayList(0);

        boolean certificateExpiring = false;
        try {
            // The flag is read from the data tree on every call; an expression or data-value
            // failure leaves it false.
            certificateExpiring = session.getRoot().evalToNode("/trees/config/system/sccertificates/expirationcheck").asBoolean().getValue();
        } catch (CoreExpressionException e) {/*nothing, just don't do the nag message */} catch (CJDataValueException e) {/*nothing, just don't do the nag message */}

        if (certificateExpiring)
        {
            if (needNewNag(wbs, CERT_NAG_NAME, CERT_NAG_DELAY))
            {
                hasMessage = true;
                msg.add("1");
            }
        }

        if (hasMessage)
        {
            addNagMessage(wbs, msgList, CERT_NAG_NAME, msg, "sc_certificate_problem");
            wbs.setLastNagTime(CERT_NAG_NAME);
        }
    }

	/**
	 * Keys the codes by their position and hands them to the dialog as JSON, for example
	 * ["1","3","5"] becomes {"0":"1","1":"3","2":"5"}. name is the dialog id, and jsp selects
	 * /_common/lvl5/util/<jsp>.jsp, opened as a 500x300 modal.
	 */
	private static void addNagMessage(WebBrowserSession wbs, JscriptMsgList msgList, String name, List msg, String jsp)
	{
        HashMap<String, String> map = new HashMap<String, String>();

        StringBuffer values = new StringBuffer();
        for (int i=0; i < msg.size(); i++)
        {
            map.put(Integer.toString(i), (String)msg.get(i));
            values.append((String)msg.get(i)); values.append(",");
        }

        String dlgParameters = JSONOutputter.createJSONFormatForMap(map);
        msgList.addItem(new JscriptSimple(
                "window.Dialogs.open(\""+name + "\",\"/_common/lvl5/util/"+jsp+".jsp\",{\"wbs\":top.wBrowserSession},{\"width\":\"500\", \"height\":\"300\", \"center\":\"yes\", \"help\":\"no\", \"resizable\":\"no\", \"status\":\"no\", \"modal\":\"true\"}, "+ dlgParameters+ ", null);"));
	}

    private static boolean needNewNag(WebBrowserSession wbs, String key, long threshold) {
        // A stored time of 0 means the session has never been nagged. Otherwise the elapsed time
        // must strictly exceed the threshold: with the license delay, last nag at T and now
        // T+600000 gives false, while T+600001 gives true.
        return wbs.getLastNagTime(key) == 0 || System.currentTimeMillis() - wbs.getLastNagTime(key) > threshold;
    }
}
