/*
 * Handles schedule edits posted from a browser page. It verifies the browser session, loads the
 * core data session, checks privileges on the location and on each schedule it targets, then
 * dispatches on the "req" command to add, resort, update or delete a schedule, and can also switch
 * off schedules inherited from above. Each action writes its own audit entries and queues
 * JavaScript calls into a JscriptMsgList, which stdContent sends back. A session-held list,
 * "applicableSchedulePaths", is kept in step with adds, deletes and sorts so the page can place
 * rows. After the commit, affected schedules are downloaded and a HAS_SCHEDULE change is
 * broadcast.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Change;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleCalendar;
import com.callazo.green.core.sched.ScheduleContinuous;
import com.callazo.green.core.sched.ScheduleDate;
import com.callazo.green.core.sched.ScheduleDateList;
import com.callazo.green.core.sched.ScheduleDateRange;
import com.callazo.green.core.sched.ScheduleDatedWeekly;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.sched.ScheduleWeekly;
import com.callazo.green.core.sched.ScheduleWildcard;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.JspExpressionHelper;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptPrintWriter;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is the main schedule submit servlet. It handles add, sort, update and delete requests.
 */
public class ScheduleSubmitServlet extends ServletBase {
    private static final CJTrace trace = new CJTrace(ScheduleSubmitServlet.class);

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        //check session
        if(trace.general)
            trace.info("path:" + req.getServletPath() + "  query:" + req.getQueryString());

        WebBrowserSession wbs = null;
        try {
            wbs = WebBrowserSession.verifySession(req);
        } catch (CJInvalidSessionException e) {
            // An unverifiable session is only logged before returning, so nothing is written to
            // the response.
            trace.error("no user session found",e);
            return;
        }
        wbs.navigated();

        resp.setContentType("text/html; charset=UTF-8");

        //get the binder and core data session
        CoreDataSession cs = null;
        try {
            PrimitiveBinder pb = wbs.getBinder();
            // This ServletException is caught by the catch below and wrapped in a second
            // ServletException.
            if(pb == null) {
                trace.error("Primitive Binder not found in web browser session in schedule submit servlet");
                throw new ServletException("Primitive Binder not found in web browser session in schedule submit servlet");
            }

            // A non-empty auditlog parameter creates an audit log through the binder before any
            // command runs; an empty or missing one is ignored.
            String auditString = req.getParameter("auditlog");
            if(auditString != null && !auditString.equals("")){
                pb.createAuditLog(wbs, auditString);
            }

            cs = pb.getCoreDataSession();
        } catch (Exception ex) {
            throw new ServletException(ex);
        }

        //make a message list
        JscriptMsgList msgList = new JscriptMsgList();

        //audit entries are written explicitly by each action below
        cs.setAuditEnabled(false);

        // Every action runs in one core data session and is committed only after all of them
        // succeed; any exception skips the commit. A refused value (e.g. a transition's time) is
        // answered with the main page's error display; any other exception surfaces as a
        // ServletException.
        try {
            //get command and location
            String cmd = getInternationalParameter(req,"req");
            // The loc parameter must parse as a Long; a missing or non-numeric value throws
            // NumberFormatException, which the outer catch turns into a ServletException.
            CoreNode loc = cs.getNode(new Long(req.getParameter("loc")));
            if(!isAllowed(loc)) {
                // Returning here, as in the later 401 cases, skips cs.commit() below.
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            String catId = getInternationalParameter(req,"cat");
            String ignoreTree = req.getParameter("ignoretree");

            boolean download = false;
            boolean downloadAll = false;

            String autoDownload = req.getParameter("autodownload");

            // The preference is written before the command runs, so isAutodownload reads the new
            // value when schedules are downloaded after the commit.
            updateAutodownload(autoDownload, wbs, cs);

            if(cmd != null && !cmd.equalsIgnoreCase("")) {
                // Any non-empty command, even one that is not recognized, requests a download of
                // the cat category's schedules after the commit.
                download = true;

                if (cmd.equalsIgnoreCase("c")) {
                    doAddSchedule(wbs, cs, loc, catId, req, msgList);
                }
                else if (cmd.equalsIgnoreCase("s")) {
                    // Every sN path is checked before any sort value is set, so a single
                    // disallowed schedule refuses the whole sort.
                    if(!areSortPathsAllowed(req, cs)) {
                        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                    doSortSchedules(wbs, cs, loc, req, msgList);
                }
                else if (cmd.equalsIgnoreCase("u")) {
                    CoreScheduleNode snode = getScheduleNode(req, cs);
                    // Update and delete check privileges on the targeted schedule node as well as
                    // on loc.
                    if(!isAllowed((CoreNode)(Object)snode)) {
                        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                    doUpdateSchedule(wbs, loc, snode, req, msgList);
                }
                else if (cmd.equalsIgnoreCase("d")) {
                    CoreScheduleNode snode = getScheduleNode(req, cs);
                    if(!isAllowed((CoreNode)(Object)snode)) {
                        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                    doDeleteSchedule(wbs, loc, snode, msgList);
                }
                else {
                    if(trace.general)
                        trace.error("cmd \"" + cmd + "\" not implemented");
                }
            }
            /* apply the flag to ignore schedules above this point; if it changed and
               there are schedules above, all categories must be downloaded
            */
            if(ignoreTree != null) {
				// This is computed from loc's parent before doIgnoreSchedule applies the flag.
				// downloadAll is set only when the flag actually changed and the parent has
				// applicable schedules.
				boolean hasSchedulesAbove = hasSchedulesAbove(loc);
                downloadAll = doIgnoreSchedule(wbs, loc, req, msgList) && hasSchedulesAbove;
            }

            //commit and refresh
            cs.commit();
            // This call is queued after the action's own messages, so the page runs it last.
            msgList.addItem(new JscriptSimple("parent.main.postComplete();"));
            if (download || downloadAll) {
                // Clearing catId is how downloadAll widens the download beyond the single cat
                // category.
                if(downloadAll)
                    catId = null;
                downloadSchedules(wbs, loc, catId);
            }

            // HAS_SCHEDULE is announced for add and delete, and whenever ignoretree was sent even
            // if the flag did not change. Sort and update do not announce it.
            if((cmd != null && (cmd.equalsIgnoreCase("c") || cmd.equalsIgnoreCase("d"))) || ignoreTree != null) {
                Change change = new Change(loc.getDbidObject(), ChangeProperty.HAS_SCHEDULE);
                ChangeWatchContext.propertyChanged(Arrays.asList(change));
            }

            stdContent(req, resp, wbs, msgList, null);
        } catch (CJDataValueException ex) {
            // Nothing was committed. The page shows the text of error number 3045 with the refused
            // value's message, and the response is still rendered normally.
            msgList.addItem(new JscriptSimple("parent.main.DisplayError.coreError('" + CJIO.js(ErrorNumber.numberToText(3045)) + "', '" + CJIO.js(ex.getMessage()) + "', false);"));
            stdContent(req, resp, wbs, msgList, null);
        } catch (Exception ex) {
            trace.error(ex.toString());
            throw new ServletException(ex);
        }
    }

    /**
     * Evaluates the path parameter from the root node. A failed expression is logged to trace and
     * to the core session's error log, then rethrown as a ServletException. A node that is not a
     * CoreScheduleNode fails the cast with ClassCastException.
     */
    private CoreScheduleNode getScheduleNode(HttpServletRequest req, CoreDataSession cs)
            throws CJException, ServletException
    {
        String path = getInternationalParameter(req, "path");
        CoreScheduleNode snode = null;
        try {
            snode = (CoreScheduleNode)(Object)cs.getRoot().evalToNode(path);
        } catch (CoreExpressionException ex) {
            String msg = "Cannot find schedule, path=" + path;
            if(trace.general) {
                trace.error(msg);
            }
            cs.logError(0, msg);
            throw new ServletException(ex);
        }
        return snode;
    }

    /**
     * Returns true only when loc may ignore schedules above it and a ScheduleResolutionManager
     * finds a non-empty applicableSchedules list at loc's parent. A null list counts as empty.
     */
    private boolean hasSchedulesAbove(final CoreNode loc) {
        if(canIgnoreAbove(loc)) {
            ScheduleResolutionManager sm = new ScheduleResolutionManager(loc.getSession(), null,null);
            List parentSchedules = sm.getResolutionPoint(loc.getParent()).applicableSchedules;
            if(parentSchedules == null || parentSchedules.size() == 0){
                if(trace.general)
                    trace.info("not marking for download parent of " + loc + " has not effective schedules");
                return false;
            } else
                return true;
        } else
            return false;
    }

    /**
     * Ignoring is possible only below the tree root, for nodes whose node type is not 31, and only
     * when the HierSchedules feature is supported.
     */
    private boolean canIgnoreAbove(CoreNode loc) {
        return !TreeType.isTreeRoot(loc) && loc.getNodeType() != 31 && Feature.HierSchedules.isSupported();
    }

    /**
     * Stores the request's value in the operator's autodownload preference only when it differs
     * from the stored one. A null parameter leaves the preference untouched, while any other
     * string, even an empty one, is written.
     */
    private boolean updateAutodownload(String autodownload, WebBrowserSession wbs, CoreDataSession cs) throws CJException {
        boolean changed = false;
        if(autodownload != null) {
            CoreNode opNode = wbs.getOperator().getNode(cs);
            CoreNode pref = opNode.evalToNode("preferences/" + JspExpressionHelper.AUTODOWNLOADSCHEDULES);
            String currentValue = pref.getValueString();
            if(currentValue == null || !currentValue.equals(autodownload)){
                pref.setValueString(autodownload);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Only the exact stored string "true" enables autodownload. Any other value, a null value, or
     * a CJException while reading yields false.
     */
    private boolean isAutodownload(WebBrowserSession wbs, CoreDataSession cs) {
        try {
            CoreNode opNode = wbs.getOperator().getNode(cs);
            CoreNode pref = opNode.evalToNode("preferences/" + JspExpressionHelper.AUTODOWNLOADSCHEDULES);
            String currentValue = pref.getValueString();
            return "true".equals(currentValue);
        } catch (CJException e) {
            return false;
        }
    }

    /**
     * The preference is read through loc's own core session, so it sees the value
     * updateAutodownload set in the same session.
     */
    private void downloadSchedules(WebBrowserSession wb, CoreNode loc, String catId) throws IllegalNetworkTaskException {
        ScheduleUtility.downloadAffectedSchedules(loc.getPath(), catId, isAutodownload(wb, loc.getSession()), wb);
    }

    /**
     * Builds a template from the type, cat and level parameters, fills it from the request and
     * adds it under loc. The audit transaction opens after the node exists so its display name can
     * be used. The three queued items form one call, window.parent.recordAdd(node, pos), where pos
     * is the insert index or null.
     */
    private void doAddSchedule(WebBrowserSession wbs, CoreDataSession cs, CoreNode loc, String catId, HttpServletRequest req, JscriptMsgList msgList)
            throws CJException
    {
        // A missing or non-numeric type or level throws NumberFormatException, which reaches
        // doGet's generic catch.
        int type = Integer.parseInt( req.getParameter("type") );
        int level = Integer.parseInt( req.getParameter("level") );

        Schedule sd = Schedule.getScheduleTemplate((short)type,catId,level);
        extractScheduleDetails(req,sd);

        CoreScheduleNode snode = ScheduleUtility.addSchedule(loc, sd);

        // write the audit log entries ourselves
        AuditLog auditLog = AuditLog.beginTransaction(wbs.getOperator(), loc,
                "Add schedule \"" + snode.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale()) + "\"", "");
        snode.describeForAudit(auditLog);

        String pos = updateApplicableSchedulePaths(wbs,snode,false);
        msgList.addItem( new JscriptSimple("window.parent.recordAdd(") );
        msgList.addItem( new JscriptPrintWriter(snode) );
        msgList.addItem( new JscriptSimple( "  , " + pos + " );") );

        auditLog.close();
    }

    /**
     * Reads s0, s1, ... as schedule paths until the first missing key. Each gets its list index as
     * its sort value, and its path is written into the session list starting at index pos. For
     * example, pos 2 with s0=X and s1=Y gives X sort 0 at index 2 and Y sort 1 at index 3.
     */
    private void doSortSchedules(WebBrowserSession wbs, CoreDataSession cs, CoreNode loc, HttpServletRequest req, JscriptMsgList msgList)
            throws CJException
    {
        // write the audit log entries ourselves
        AuditLog auditLog = AuditLog.beginTransaction(wbs.getOperator(), loc, "Resorting schedules", "");

        ArrayList paths = (ArrayList)wbs.get("applicableSchedulePaths");
        int arrayPos = Integer.parseInt(req.getParameter("pos"));
        int sort = 0;
        while (true) {
            String key = "s" + Integer.toString(sort);
            String path = getInternationalParameter(req, key);
            if (path == null) {
                // the ignore tree entry always goes at the bottom of the list
                CoreNode schedules = loc.getChild("~schedules");
                if(schedules.hasChild(RefName.IGNORE_TREE))
                    schedules.getChild(RefName.IGNORE_TREE).setSort(999);
                msgList.addItem( new JscriptSimple("window.parent.recordSort();") );
                // The list was changed in place; here it is stored back under the same key.
                wbs.put("applicableSchedulePaths",paths);
                auditLog.close();
                return;
            }
            CoreNode snode = cs.getRoot().evalToNode(path);
            snode.setSort(sort);
            paths.set(arrayPos++, snode.getPath());
            sort++;
            // Details are numbered from 1 because sort was already incremented.
            auditLog.addDetail( (sort) + ": \"" + snode.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale()) + "\"" );
        }
    }


    /**
     * Reads the desired flag from the parameter named by RefName.IGNORE_TREE, not from ignoretree,
     * which only triggers this call. Boolean.valueOf accepts only "true" in any case, so a missing
     * or other value means false. The tree and the audit change, and true is returned, only when
     * the desired flag differs from the current mark.
     */
    private boolean doIgnoreSchedule(WebBrowserSession wbs, CoreNode loc, HttpServletRequest req, JscriptMsgList msgList) {
        if(canIgnoreAbove(loc)) {
            String ignoreTreeStr = req.getParameter(RefName.IGNORE_TREE.toString());
            boolean isIgnoring = ScheduleUtility.isMarkedForIgnore(loc);
            boolean doIgnore = ignoreTreeStr == null ? false : Boolean.valueOf(ignoreTreeStr).booleanValue();

            if(doIgnore != isIgnoring) {
                ScheduleUtility.setIgnoreTree(loc, doIgnore);
                AuditLog auditLog = AuditLog.beginTransaction(wbs.getOperator(), loc, "Ignore schedules above this level modified", "");
                auditLog.addDetail("Changed to \"" + doIgnore + "\"");
                msgList.addItem(new JscriptSimple("window.parent.recordIgnore();"));
                auditLog.close();
                return true;
            }
        }
        return false;
    }

    /**
     * Type, category and priority come from the existing node rather than the request, so an
     * update cannot change them; only the request's details are applied onto the node. Priority is
     * passed where an add passes level. The audit records the node's description before and after
     * applyScheduleDetails.
     */
    private void doUpdateSchedule(WebBrowserSession wbs,
                                  CoreNode loc, CoreScheduleNode snode, HttpServletRequest req,
                                  JscriptMsgList msgList
                                  )
            throws CJException
    {
        // write the audit log entries ourselves
        AuditLog auditLog = AuditLog.beginTransaction(wbs.getOperator(), loc,
                "Update schedule \"" + snode.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale()) + "\"", "");
        auditLog.addDetail("Old values:");
        snode.describeForAudit(auditLog);

        String category = snode.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();

        short type = snode.getNodeType();
        int priority = snode.getIntAttribute(CoreNode.PRIORITY);

        Schedule sd = Schedule.getScheduleTemplate(type,category,priority);
        extractScheduleDetails(req,sd);
        sd.applyScheduleDetails(snode);

        auditLog.addDetail("New values:");
        snode.describeForAudit(auditLog);

        msgList.addItem( new JscriptSimple("window.parent.recordUpdate();") );
        auditLog.close();
    }

    /**
     * The session path list and the audit description are both updated before deleteSchedule,
     * while the node's path and details can still be read.
     */
    private void doDeleteSchedule(WebBrowserSession wbs, CoreNode loc, CoreScheduleNode snode,
                                  JscriptMsgList msgList)
            throws CJException
    {
        // write the audit log entries ourselves
        AuditLog auditLog = AuditLog.beginTransaction(wbs.getOperator(), loc,
                "Delete schedule \"" + snode.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale()) + "\"", "");
        updateApplicableSchedulePaths(wbs, snode, true);
        snode.describeForAudit(auditLog);
        ScheduleUtility.deleteSchedule(snode);
        msgList.addItem( new JscriptSimple("window.parent.recordDelete();") );

        auditLog.close();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        doGet(req, resp);
    }

    /**
     * Keeps the session's applicableSchedulePaths list in step with one schedule. A delete removes
     * the first entry equal to the node's path and returns "0". An add inserts the path before the
     * first entry whose node compares greater than snode, or appends it, and returns the index as
     * text. A missing list returns the text null, which recordAdd receives as a JavaScript null.
     */
    private String updateApplicableSchedulePaths( WebBrowserSession wbs,
                                                  CoreScheduleNode snode, boolean isDelete )
            throws CoreExpressionException
    {
        CoreDataSession cs = snode.getSession();

        ArrayList paths = (ArrayList)wbs.get("applicableSchedulePaths");
        if(paths == null)
            return "null";

        int addPos = 0;
        int pos = 0;
        boolean added = false;
        int sort = 0;

        ListIterator iter = paths.listIterator();
        while(iter.hasNext()){
            String currentPath = (String)iter.next();
            if(isDelete){
                if(currentPath.equals(snode.getPath())){
                    iter.remove();
                    break;
                }
            }
            else{
                // Each stored path is evaluated to a node again so that compareTo can order it; a
                // path that no longer resolves throws CoreExpressionException.
                CoreScheduleNode test = (CoreScheduleNode)(Object)cs.getRoot().evalToNode(currentPath);
                // ListIterator.add inserts at the cursor, so the cursor is first moved back before
                // the element just returned by next(). For
                // example, with list [A, C], adding B before C gives addPos 1.
                if(!added && snode.compareTo(test) < 0) {
                    iter.previous();
                    iter.add(snode.getPath());
                    added = true;
                    addPos = pos;
                }
            }
            // After an insertion the cursor sits before test, so the next call to next() returns
            // test again. From then on pos no longer matches list indexes, which does no harm
            // because addPos is already recorded.
            pos++;
        }

        if(!added && !isDelete) {
            // For an append, [A, C] with a node ordering after C leaves pos at 2, which is the new
            // last index.
            addPos = pos;
            paths.add(snode.getPath());
        }

        wbs.put("applicableSchedulePaths",paths);

        return Integer.toString(addPos);
    }

    /**
     * Reads the common fields first, then the type-specific fields chosen by the template's
     * numeric type, each from its own request parameters. A type not listed here gets only the
     * common fields.
     */
    private void extractScheduleDetails(HttpServletRequest req, Schedule sd) throws CJException {
        extractCommonScheduleDetails( req, sd );

        int nodeType = sd.getType();
        if( nodeType == 20) {
            ((ScheduleWeekly)(Object)sd).setBits( req.getParameter("bits") );
        } else if ( nodeType == 21 ) {
            ((ScheduleDate)(Object)sd).setDate( req.getParameter("date") );
        } else if ( nodeType == 23 ) {
            ((ScheduleCalendar)(Object)sd).setCalendar(req.getParameter("calendar"));
        } else if ( nodeType == 22 ) {
            ScheduleDateRange sdRange = (ScheduleDateRange)(Object)sd;
            sdRange.setStartDate(req.getParameter("start") );
            sdRange.setEndDate(req.getParameter("end"));
        } else if ( nodeType == 50) {
            ScheduleContinuous sdCont = (ScheduleContinuous)(Object)sd;
            sdCont.setStartDate(req.getParameter("start"));
            sdCont.setEndDate(req.getParameter("end"));
            sdCont.setStartTime(req.getParameter("starttime"));
            sdCont.setEndTime(req.getParameter("endtime"));
        } else if ( nodeType == 51 ) {
            ScheduleDatedWeekly sdDatedWeekly = (ScheduleDatedWeekly)(Object)sd;
            sdDatedWeekly.setStartDate(req.getParameter("start"));
            sdDatedWeekly.setEndDate(req.getParameter("end"));
            sdDatedWeekly.setBits(req.getParameter("bits"));
        } else if ( nodeType == 25) {
            ScheduleWildcard sdWild = (ScheduleWildcard)(Object)sd;
            sdWild.setWildCardDate(req.getParameter("wildcard"));
            sdWild.setWeek(req.getParameter("week"));
        } else if ( nodeType == 24) {
            ScheduleDateList sdList = (ScheduleDateList)(Object)sd;
            // Dates d0, d1, ... are read only when d0 exists and stop at the first missing key.
            // Unlike transitions, an empty date is still passed to addDate.
            if( req.getParameter("d0") != null ) {
                int dIndex = 0;
                while( true ) {
                    String key = "d" + Integer.toString(dIndex++);
                    String date = getInternationalParameter( req, key );
                    if(date == null)
                        return;
                    sdList.addDate(date);
                }
            }
        }
    }

    private void extractCommonScheduleDetails(HttpServletRequest req, Schedule sd) throws CJException {
        // The description is set only when desc is sent; otherwise the template's own value stays.
        // Here the sN keys carry transitions, while a sort reads the same keys as schedule paths.
        String desc = getInternationalParameter(req, "desc");
        if( desc != null )
            sd.setDescription(desc);

        // Each "sN" item is "value,time", split at the first comma; a blank item (a transition left
        // empty in the form) is skipped. An item without a comma throws StringIndexOutOfBoundsException.
        if( getInternationalParameter(req, "s0") != null) {
            int sIndex = 0;
            while(true) {
                String key = "s" + Integer.toString(sIndex++);
                String item = getInternationalParameter( req, key );
                if( item == null )
                    return;
                if( item.equals("") )
                    continue;

                int commaPos = item.indexOf(',');
                // For example, the item "X,Y,Z" gives the value "X" and the time "Y,Z".
                String val = item.substring(0,commaPos);
                String time = item.substring(commaPos+1);
                CJTimeContent tc = new CJTimeContent();
                tc.parse(time);
                sd.addTransition(new Schedule.Transition(tc,val));
            }
        }
    }

    private boolean areSortPathsAllowed(HttpServletRequest req, CoreDataSession cs) throws CJException {
        // Checks s0, s1, ... up to the first missing key; a request with no sN keys returns true.
        for (int i = 0; ; i++) {
            String path = getInternationalParameter(req, "s" + Integer.toString(i));
            if (path == null)
                return true;
            if (!isAllowed(cs.getRoot().evalToNode(path)))
                return false;
        }
    }

    // tree type 4 needs privilege 203; other trees need privilege 202 and view rights
    private boolean isAllowed(CoreNode loc) {
        // A GRP node without privilege 203 falls through the empty else to false, and its view
        // privilege is never checked.
        if(loc.getTreeType() == TreeType.GRP)
            if(loc.hasFuncPriv(203))
                return true;
            else
                ;
        else if (loc.hasFuncPriv(202) && loc.hasViewPriv())
            return true;

        return false;
    }
}
