/*
 * Carries out a global copy from a source node to destinations picked by index in the request's
 * destnodestring parameter. process builds the destination lists, then either flags that a change
 * reason is needed or opens an audit transaction, applies parameter categories to equipment
 * destinations, copies chosen trend graphs, custom reports and embedded trends through the proxy
 * copy and paste calls, and flushes the audit log. Results stay in fields that callers read
 * afterwards through the getters. Each destination is merged in its own data session, which is
 * opened, committed and closed per node.
 */
package com.callazo.green.web.global;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.GlobalFind;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * copyErrors is only appended to, so calling process twice on one instance piles up messages.
 */
public class GlobalCopyProcessor {
    private GlobalCopyRequest request;
    private boolean hasReason = false;
    private boolean showErrors = false;
    private boolean requiresReason = false;
    private String auditFromString;
    private String auditString;
    private String errorMessage = "";
    private StringBuffer copyErrors = new StringBuffer();
    /**
     * Set by process and read by applyParameters and merge, so those run only after generateLists.
     */
    ListContainer lists;
    /**
     * Created by setupAuditLog; process flushes it whether or not copying succeeds.
     */
    AuditLog auditlog;

    public GlobalCopyProcessor(GlobalCopyRequest request) {
        this.request = request;
    }

    public void process(List<CoreNode> destinations) {
        if (request.isConstructed()){
            lists = generateLists(destinations);

            // With no auditreason and a reason-requiring equipment node, processing stops here
            // with nothing applied; an empty reason counts as present.
            if(requiresChangeReason(lists.equipList, request.getParameter("auditreason"))) {
                requiresReason = true;
            } else {
                hasReason = true;
                setupAuditLog();
                try {
                    try {
                        applyParameters();
                        copyTrendsAndReports();
                    } finally {
                        // Runs even when nothing was copied or a step fails, so changes logged
                        // earlier are still written.
                        auditlog.flush();
                    }
                } catch (Throwable t){
                    t.printStackTrace();
                    if (t.getMessage() == null){
                        errorMessage = "Unexpected error: " + t.toString();
                    } else {
                        errorMessage = t.getMessage();
                    }
                }
            }
        } else {
            errorMessage = "Unexpected error: could not extract global copy information from request";
        }
    }

    public GlobalCopyRequest getInstance(){
        return request;
    }

    public boolean isHasReason() {
        return hasReason;
    }

    public boolean isShowErrors() {
        return showErrors;
    }

    public boolean isRequiresReason() {
        return requiresReason;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getCopyErrorsString() {
        return copyErrors.toString();
    }

    private ListContainer generateLists(List<CoreNode> destinationNodes){
        ListContainer listContainer = new ListContainer();

        // Tokens are indexes into destinationNodes, e.g. "0:2" picks the first and third; a bad or
        // out-of-range token throws out of process, which runs this outside its try block.
        StringTokenizer strTok = new StringTokenizer(request.getParameter("destnodestring"), ":");

        listContainer.applyList = new ArrayList<CoreNode>();
        listContainer.equipList = new ArrayList<CoreEquipmentNode>();

        while(strTok.hasMoreTokens()){
            CoreNode destNode = destinationNodes.get(Integer.parseInt(strTok.nextToken()));
            listContainer.applyList.add(destNode);
            // equipment nodes
            if (destNode.isInCategory(8192)){
                // Only these equipment nodes receive parameters and are checked for change
                // reasons.
                listContainer.equipList.add((CoreEquipmentNode)destNode);
            }
        }

        return listContainer;
    }

    private void setupAuditLog() {
        CoreNode srcNode = request.getSrcNode();
        CoreDataSession cds = srcNode.getSession();
        UserSession userSession = cds.getUserSession();
        // auditFromString is reused in every per-destination log comment written by merge.
        auditFromString = "from \"" + srcNode.getDisplayPath() + "\" (" + srcNode.getPath() + ")";
        auditString = "Global Copy" + " " + auditFromString;

        String auditReason = request.getParameter("auditreason");
        auditlog = AuditLog.beginTransaction
                (
                        userSession.getOperator(),
                        srcNode,
                        auditString,
                        auditReason != null ? auditReason : ""
                );
        // The same log object is flushed by process after the copy steps.
        cds.setAuditLog(auditlog);
    }

    private void applyParameters() throws CJException {
        if(request.getCats() != null) {
            // A missing skipBadValues parameter parses as false.
            Boolean skipBadValues = Boolean.parseBoolean(request.getParameter("skipBadValues"));
            List<String> errorsList = GlobalFind.applyParametersToEquipmentList(request.getSrcEq(), lists.equipList, request.getCats(), skipBadValues);
            // A null or empty list means no parameter errors; errors are reported through the
            // fields, not thrown.
            if (errorsList != null && errorsList.size() != 0) {
                showErrors = true;
                Locale locale = request.getSrcEq().getSession().getOperator().getUserLocale();
                PropertyResource langResource = new PropertyResource(locale, "StaticText");
                if(skipBadValues) {
                    errorMessage = langResource.lookup("some_values_not_copied");
                } else {
                    errorMessage = langResource.lookup("failed_to_copy_parameters");
                }
                copyErrors.append(langResource.lookup("following_parameters_not_copied"));
                copyErrors.append("\n");
                // Each error goes on its own line, after a blank line under the heading.
                for(String error : errorsList) {
                    copyErrors.append("\n").append(error);
                }
            }
        }
    }

    private void copyTrendsAndReports() throws CJException {
        boolean doTrends = request.areTrendGraphsCopied();
        boolean doReports = request.areReportsCopied();
        // A missing hasDefaultTrend parameter throws here; process catches it and reports it in
        // errorMessage.
        boolean hasDefaultTrend = request.getParameter("hasDefaultTrend").equals("true");

        // With none of the three options set, nothing is copied and hasDefaultTrend has no effect.
        if(doTrends || doReports || request.isCopyEmbeddedTrends()){

            WebBrowserSession wbs = (WebBrowserSession)request.getSrcNode().getSession().getUserSession();

            String baseLogMessage = generateBaseLogMessage(doTrends, doReports);

            CopyRules filter = generateFilter(wbs);
            addTrends(doTrends, filter);
            addReports(doReports, filter);


            merge(hasDefaultTrend, wbs, baseLogMessage, filter);
        }
    }

    private CopyRules generateFilter(WebBrowserSession wbs) throws CoreNotFoundException {
        CopyRules filter = new CopyRules();
        filter.addSpecialMergeRule();
        if(request.isCopyEmbeddedTrends()){
            filter.addSpecialTrendsRule();
            // Copy-all takes the whole source node as a copy root; otherwise only the ~trend child
            // of the current tree location, or of its trend_log child when there is one, is
            // copied.
            if(request.isCopyAllEmbeddedTrends()) {
                filter.addTopLevelNode(request.getSrcNode(), null);
            } else {
                CoreNode currNode = wbs.getCurrentTreeLocation();
                if(currNode.hasChild("trend_log"))
                    currNode = currNode.getChild("trend_log");
                filter.addTopLevelNode(currNode.getChild("~trend"), null);
            }
        }
        return filter;
    }

    /**
     * Example: trends plus embedded trends gives "Copying Trend Graphs; Copying Embedded Trends ";
     * the trailing space separates the text from auditFromString in merge.
     */
    private String generateBaseLogMessage(boolean doTrends, boolean doReports) {
        String baseLogMessage = null;
        if(doTrends && doReports)
            baseLogMessage = "Copying Trend Graphs and Custom Reports";
        else if(doTrends)
            baseLogMessage = "Copying Trend Graphs";
        else
              baseLogMessage = "Copying Custom Reports";

            if(request.isCopyEmbeddedTrends())
                baseLogMessage = baseLogMessage + "; Copying Embedded Trends ";
            else
                baseLogMessage = baseLogMessage + " ";
        return baseLogMessage;
    }

    /**
     * Each selected trend graph node becomes a top-level copy root; nothing is added when doTrends
     * is false or the request returns null.
     */
    private void addTrends(boolean doTrends, CopyRules filter) {
        List<CoreNode> trendNodes = null;

        if(doTrends){
            trendNodes = request.getTrendGraphNodes();
        }

        if(trendNodes != null){
            for(CoreNode node : trendNodes){
                filter.addTopLevelNode(node, null);
            }
        }
    }

    /**
     * Same as addTrends, for the selected report nodes.
     */
    private void addReports(boolean doReports, CopyRules filter) {
        List<CoreNode> reportNodes = null;

        if(doReports){
            reportNodes = request.getReportNodes();
        }

        if(reportNodes != null){
            for(CoreNode node : reportNodes){
                filter.addTopLevelNode(node, null);
            }
        }
    }

    private void merge(boolean hasDefaultTrend, WebBrowserSession wbs, String baseLogMessage, CopyRules filter) throws CJException {
        // The copy is taken once from the filter, and the same paste context is merged into every
        // destination.
        CopyContext copyContext = ProxyManager.createCopyContext(filter, null, null);
        ProxyHandle handle = ProxyManager.copy(copyContext);
        PasteContext pasteContext = ProxyManager.createPasteContext(handle, new PasteRules(), null, null);

        Iterator iter = lists.applyList.iterator();
        while (iter.hasNext()){
            CoreDataSession cds = null;
            try {
                // A failure closes this session in the finally block and then stops the remaining
                // destinations; earlier ones stay committed.
                cds = CoreDataSession.open(wbs, 5);
                // Both nodes are resolved again inside the new session before they are used.
                CoreNode useNode =  cds.getCorrespondingCoreNode((CoreNode) iter.next());
                CoreNode useSrc = cds.getCorrespondingCoreNode(request.getSrcNode());

                String logMessage = baseLogMessage + auditFromString;

                AuditLog.logComment(wbs.getOperator(), useNode, logMessage, request.getParameter("auditreason") != null ? request.getParameter("auditreason") : "");

                // The default trend is written before the merge, and both are committed together.
                if(hasDefaultTrend)
                    copyTrendDefault(useSrc, useNode, wbs);
                ProxyManager.merge(pasteContext, useNode);
                cds.commit();
            } finally {
                if (cds != null) cds.close();
            }
        }
    }

    private class ListContainer {
        private List<CoreNode> applyList;
        private List<CoreEquipmentNode> equipList;

        public ListContainer() {
        }
    }

    /**
     * Marks the source's default lvl5 trends action as the default on the destination, saving only
     * when the source has one, then repeats for every category 16 child of the source.
     */
    private void copyAllTrendDefaults(CoreNode srcNode, CoreNode destNode) throws CJException {
        ActionSetFileManager srcFM = new ActionSetFileManager(srcNode);
        ActionInfo defaultTrendInfo = srcFM.getDefaultActionInfo("trends", "lvl5");

        if (defaultTrendInfo != null){
            ActionSetFileManager targetFM = new ActionSetFileManager(destNode);
            targetFM.changeValue("true", ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, defaultTrendInfo);
            targetFM.save();
        }

        // tree-viewable children
        List treeViewableChildren = srcNode.getChildrenByCategory(16);

        for (Object treeViewableChild : treeViewableChildren) {
            CoreNode node = (CoreNode) treeViewableChild;
            // The child's path relative to srcNode is appended to the destination's path to find
            // its counterpart.
            copyAllTrendDefaults(node, destNode.evalToNode(destNode.getPath() + "/" + node.getRelativePath(srcNode)));
        }
    }


    private void copyTrendDefault(CoreNode srcNode, CoreNode destNode, WebBrowserSession us) throws CJException {

        // Equipment sources copy all defaults recursively and require an equipment target; other
        // sources copy only the default at the user's current tree location.
        if(srcNode.isInCategory(8192)){

            if (!destNode.isInCategory(8192)){
                throw new CJException("Target Node is not valid for copying defaults");
            }

            copyAllTrendDefaults(srcNode, destNode);
        } else {


            CoreNode treeLocationNode = us.getCurrentTreeLocation();
            ActionSetFileManager currentFM = new ActionSetFileManager(treeLocationNode);
            ActionInfo defaultTrendInfo = currentFM.getDefaultActionInfo("trends", "lvl5");

            ActionInfo currentFacetInfo = us.getLocationObject().getCurrentFacet().getActionInfo();

            if (defaultTrendInfo == null) {
                throw new CJException("Couldn't find the current default trend.");
            }

            // The default trend must be the facet now shown, matched by action category and
            // instance, or the copy stops with an exception.
            if ( !(defaultTrendInfo.getActionCategory().equals(currentFacetInfo.getActionCategory())
                    && defaultTrendInfo.getActionInstance().equals(currentFacetInfo.getActionInstance()))) {
                throw new CJException("The current default trend does not match current facet info.");
            }

            CoreNode currentEquipNode = srcNode.findMyEquipment();

            CoreNode targetNode = destNode.findMyEquipment();

            // When the tree location lies below the source equipment, the same relative path is
            // followed from the destination's equipment.
            if(!treeLocationNode.equals(currentEquipNode))
                targetNode = targetNode.evalToNode(targetNode.getPath() + "/" + treeLocationNode.getRelativePath(currentEquipNode));

            ActionSetFileManager targetFM = new ActionSetFileManager(targetNode);
            targetFM.changeValue("true", ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, defaultTrendInfo);
            targetFM.save();
        }
    }

    private boolean requiresChangeReason(List<CoreEquipmentNode> list, String reason) {
        boolean retVal = false;
        // A reason is required only when none was sent and security domains are on; one
        // reason-requiring equipment node is enough.
        if(reason == null && CoreProduct.doesSecurityDomains()){
            for(CoreEquipmentNode item: list) {
                if(item.getRequiresChangeReason()) {
                    return true;
                }
            }
        }
        return retVal;
    }
}
