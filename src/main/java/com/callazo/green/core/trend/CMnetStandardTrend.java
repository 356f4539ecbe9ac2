/*
 * Models one of two standard CMnet trends on a node, picked by whether the node's reference name
 * is trnd_1, and reads its settings from the node's ~parameters children: chn1 or tre2 to enable
 * it, chn1 or chn2 for the offset, txt1 or txt2 for the name, and invl for the interval.
 * getTrendSource walks the parent's legacy_fb/status subtree with MyTreeWalker to find the point
 * whose access-string offset matches, then caches it, and isDigital classifies that point.
 * processForTrends passes the digital flag and the first/second choice to a CMnetOldTrendContainer
 * request over the node's connection and hands the parsed data back to the CMnetTrend base.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetOldTrendContainer;
import com.callazo.green.comm.cmnet.service.ITrendData;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.Locale;

public class CMnetStandardTrend extends CMnetTrend {
    private static final CJTrace trace = new CJTrace(CMnetStandardTrend.class);
    /**
     * Set only after a successful search, so a failed lookup is tried again on the next call.
     */
    private CoreNode cachedTrendSource = null;

    protected CMnetStandardTrend(CoreNode node) {
        super(node);
    }

    public boolean isEnabled() {
        try {
            CoreNode enabledNode = getEnabledNode();
            // The first trend stores its enable flag as an unsigned number, and any nonzero value
            // means enabled; the second stores a boolean. Any CJException while reading gives
            // false.
            if (isFirstTrend()) {
                return ((CoreUnsignedNode) enabledNode).getValue() != 0;
            } else {  //second trend type
                return ((CoreBooleanNode) enabledNode).getValue();
            }
        } catch (CJException e) {
            if(trace.general) trace.error("Couldn't find if log enabled for trend node " + getNode(), e);
        }
        return false;
    }

    public boolean isNetworkVisible() {
        return true;
    }

    public CoreNode getEnabledNode() throws CoreNotFoundException {
        CoreNode node = getNode();
        try {
            if (isFirstTrend()) {
                return node.evalToNode("~parameters/chn1");
            } else {  //second trend type
                return node.evalToNode("~parameters/tre2");
            }
        } catch (CoreExpressionException e) {
            throw new CoreNotFoundException("Could not find the trend enable node: " + e.getMessage());
        }
    }

    public boolean isHistorical() {
        try {
            // A missing enable_historical_trends child, or a failed read of it, is logged and
            // reported as not historical.
            return ((CoreBooleanNode) getNode().getChild("enable_historical_trends")).getValue();
        } catch (CJException e) {
            if(trace.general) trace.error("Couldn't find if historical log enabled for trend node " + getNode(), e);
        }
        return false;
    }

    public CoreNode getTrendSource() throws CJException {
        if (cachedTrendSource == null) {
            // The source point is searched for under legacy_fb/status of this node's parent, not
            // under the trend node itself.
            CoreNode statusNode = getNode().getParent().getChild("legacy_fb").getChild("status");

            CoreNode resultNode = null;
            try {
                MyTreeWalker treewalker = new MyTreeWalker(getOffset());
                treewalker.start(statusNode);
                resultNode = treewalker.getFoundNode();
            } catch (TreeWalkerException tex) {
                if (trace.general) trace.error("TreeWalker failed: ", tex);
            }

            // Reached both when the walk finds no match and when it fails with
            // TreeWalkerException, so either case surfaces as CoreNotFoundException.
            if (resultNode == null)
                throw new CoreNotFoundException("Could not find the trend source by looking for its address offset: " + getOffset());

            cachedTrendSource = resultNode;
        }
        return cachedTrendSource;
    }

    protected boolean isDigital() throws CJException {
        CoreNode resultNode = getTrendSource();

        // The source counts as digital when it has node type 505 or base data type 1; it is
        // treated as analog only when neither holds.
        if (resultNode.getNodeType() != 505
                && resultNode.getBaseDataType() != 1) {

            if(trace.general) trace.info("ResultNodeType is : " + resultNode.getNodeType());
            return false;
        }

        return true;
    }


    /**
     * Depth-first search for the node whose access string ends in the target offset. It stops at
     * the first exact match or at the first node whose offset is larger, so it finds the match
     * only when nodes are visited in ascending offset order.
     */
    class MyTreeWalker extends TreeWalker {
        private CoreNode node = null;
        private int offset = -1;
        private boolean isDone = false;

        MyTreeWalker(int offset) {
            this.offset = offset;
        }

        public CoreNode getFoundNode() {
            return node;
        }

        public void process(CoreNode node) throws CJException {
            String accessStr = node.getAccessString();
            // Nodes without an access string carry no offset of their own and are only passed
            // through to their children.
            if (accessStr.length() == 0) {
                walkChildrenList(node.getSortedChildren());
                return;
            }

            // A sub-access node is skipped together with its children.
            if (node.isSubAccess()) return;

            // The offset is the text after the last comma, or the whole string if there is no
            // comma: "2,5,17" gives 17. A non-numeric tail makes parseInt throw
            // NumberFormatException.
            int start = accessStr.lastIndexOf(",") + 1;
            int end = accessStr.length();
            String offsetStr = accessStr.substring(start, end);

            int myOffset = Integer.parseInt(offsetStr);

            if (myOffset == offset) {
                isDone = true;
                this.node = node;
                return;
            }

            // A smaller offset may still hold the target below it, so the search descends into its
            // children.
            if (myOffset < offset) {
                walkChildrenList(node.getSortedChildren());
            }

            // This node is already past the target in sorted order, so no later node can match and
            // the walk ends.
            if(myOffset > offset){
                isDone = true;
                return;
            }
        }

        protected boolean done() {
            return isDone;
        }
    }


    public boolean hasLogInterval() {
        try {
            getNode().evalToNode("~parameters/invl");
            return true;
        } catch (CoreExpressionException e) {
            return false;
        }
    }

    public long getInterval() throws CJDataValueException {
        try {
            long interval = ((CoreUnsignedNode)getNode().evalToNode("~parameters/invl")).getValue();
            // invl is counted in minutes, so a value of 15 becomes 900000 ms.
            return interval * 60000L;
        } catch (CoreExpressionException e) {
            String strErr = "Could not get log interval time: ";
            if(trace.general) trace.error(strErr, e);
            throw new CJDataValueException(strErr + e);
        }
    }


    protected boolean isFirstTrend() {
        return getNode().getReferenceName().equals("trnd_1");
    }

    /**
     * For the first trend, chn1 is read here as the address offset and by getEnabledNode as the
     * enable flag. A missing VALUE attribute yields 0.
     */
    protected int getOffset() throws CJException {
        if (isFirstTrend()) {
            return getNode().evalToNode("~parameters/chn1").getIntAttribute(CoreNode.VALUE, 0);
        } else {
            return getNode().evalToNode("~parameters/chn2").getIntAttribute(CoreNode.VALUE, 0);
        }
    }

    public String getSourceProperty(ServiceUserSession notUsed) throws TrendHistorianServiceException {
        if(trace.general) trace.info("Building the CMnet source property value...");
        return "";
    }

    public int getBufferSize() {
        return 60;
    }

    protected ITrendData processForTrends(CmnetAddressInfo addr) throws CJException {

        // Both flags are computed before the try, so a failure in isDigital is not annotated by
        // the catch below.
        boolean firstTrend = isFirstTrend();
        boolean digital = isDigital();

        try {
            Connection connection = getConnection();
    		CMnetOldTrendContainer container = new CMnetOldTrendContainer( addr.site, addr.gateway, addr.module, addr.program, digital, firstTrend);
    		// Runs the request on the connection's client service with its DOSYNC tuning
    		// parameter; parse then turns the returned buffer into samples.
    		CMnetBuffer buffer = container.execute(connection.getClientService(), connection.getTuningParameter(TuningParameter.DOSYNC));
    		ITrendData  data = container.parse(buffer);
            return data;
        } catch (CJException e) {
            // Adds context and rethrows the same exception instead of wrapping it.
            e.addInfo("Error trying to collect Standard trends for: " + getNode());
            throw e;
        }
    }

    public String getReportDisplayName(Locale notUsed) {
        // The reference name is the fallback when txt1 or txt2 is missing or cannot be read.
        String name = getNode().getReferenceName();
        try {
            CoreNode source = getDisplayNameSource();
            name = source.getValueString();
        }
        catch(CJException e) {
            // not present
        }
        return name;
    }

    public CoreNode getDisplayNameSource() throws CJException {
        CoreNode parsource = getNode().getChild("~parameters");
        if(isFirstTrend()) {
            return parsource.getChild("txt1");
        }
        else {
            return parsource.getChild("txt2");
        }
    }
}
