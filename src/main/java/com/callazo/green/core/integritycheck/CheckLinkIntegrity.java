/*
 * Checks every row of the session's link table against the nodes it names. For each link, runTool
 * resolves the FROM expression from the root. If that fails, the link is reported as a fixable
 * error. Otherwise the owning node's link attributes must name the link, or it is reported as
 * lost, and the TO expression must resolve. A BadLinkInfo travels as each problem's tool data into
 * fixProblem. In autofix mode, fixProblem deletes or clears the source node depending on its type
 * and ON_TARGET_DELETE, and removes the link row when the node was deleted or the link is lost.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CheckLinkIntegrity extends AbstractTool implements CustomTool
{
    /**
     * Errors go to this trace only when trace.general is on; problems are added either way.
     */
    private static final CJTrace trace = new CJTrace(CheckLinkIntegrity.class);

    /**
     * Doubled single quotes print literal quotes around each argument. {0} to {2} take the String
     * array in order, so the FROM message uses name, from, to, even though its text mentions {1}
     * first.
     */
    private static final String BAD_TO_LINK_ERROR_MESSAGE =  "''{0}'' is linked to non-existent node ''{1}''";
    private static final String BAD_FROM_LINK_ERROR_MESSAGE =  "Serious error encountered. Link from non-existent source ''{1}''. Target: ''{2}''. Link: ''{0}''";
    private static final String LOST_LINK_ERROR_MESSAGE =  "Duplicate/unused link ''{0}'' - was for source: ''{1}'' target: ''{2}''";

    public NumericConstant[] getPossibleModes()
    {
        return new NumericConstant[]{MODE_REPORT, MODE_AUTOFIX};
    }
     
    public void fixProblem(Problem problem, UIPrompter prompter) throws Exception
    {
        // Only problems created as fixable are repaired, and only in MODE_AUTOFIX.
        if(getCurrentMode()==MODE_AUTOFIX && problem.isFixable())
        {
            BadLinkInfo info = (BadLinkInfo)problem.getToolData();
            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open(5);
                String solution = "";
                boolean didDelete = false;
                // Bad-source and lost problems have no source node and isLost set, so node
                // handling is skipped and only the link row is removed.
                final boolean causingNodeExists = !info.isLost() && info.sourceLinkNode != null;
                if (causingNodeExists)
                {
                    CoreNode sourceNode = session.getCorrespondingCoreNode(info.sourceLinkNode);
                    // For type 19, the ON_TARGET_DELETE attribute decides. "delete" removes the
                    // node and then the link row. "clear" blanks the value but keeps the link row,
                    // because didDelete stays false. Any other value only reports.
                    if (sourceNode.getNodeType() == 19)
                    {
                        String onTargetDelete = sourceNode.getAttribute(CoreNode.ON_TARGET_DELETE);
                        if ("delete".equals(onTargetDelete))
                        {
                            solution = "Deleted node " + sourceNode.getPath() + ". ";
                            sourceNode.delete();
                            didDelete = true;
                        }
                        else if ("clear".equals(onTargetDelete))
                        {
                            solution = "Cleared value of node " + sourceNode.getPath() + ". ";
                            sourceNode.setValueString("");
                        }
                        else
                            solution = "Unexpected: Can't fix node " + sourceNode.getPath() + " ON_TARGET_DELETE=" + onTargetDelete;
                    }
                    else if (sourceNode.getNodeType() != 7)
                    {
                        solution = "Deleted node " + sourceNode.getPath() + ". ";
                        sourceNode.delete();
                        didDelete = true;
                    }
                }
                if (didDelete || info.isLost())
                {
                    session.linkTable.deleteLink(info.data);
                    // For example: "Deleted node /a/b. Deleted <link name>".
                    solution += "Deleted " + info.data.getName();
                }
                // The session is still committed when no fix applied.
                if (solution.isEmpty()) solution = "*** Error - no fix found ***";
                session.commit();
                problem.setResolution(solution);
            }
            finally
            {
                if(session!=null)
                    session.close();
            }
        }
    }

    protected boolean isDeveloperOnly()
    {
        return false;
    }

    public void runTool(IndeterminateLongOperationInteractionInterface reporter)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            Collection allLinks = session.linkTable.getAllLinks();
            // Stops early when the user cancels; progress is reported once per link.
            for (Iterator it = allLinks.iterator(); it.hasNext() && !reporter.hasCancelled();)
            {
                reporter.reportProgress();
                LinkTable.LinkData data = (LinkTable.LinkData)it.next();

                // A null result means the FROM link failed and its problem is already added, so
                // the other two checks are skipped.
                CoreNode linkOwnerNode = getLinkSource(session, data);
                if (linkOwnerNode != null)
                {
                    findLostLinks(data, linkOwnerNode);
                    findBadDestinationLinks(data, linkOwnerNode);
                }
            }
        }
        catch(CoreDatabaseException e)
        {
            CJProduct.logFault("Unexpected Exception: ", e);
        }
        finally
        {
            if(session!=null)
                session.close();
        }
    }

    private CoreNode getLinkSource(CoreDataSession session, LinkTable.LinkData data)
    {
        try
        {
            // FROM is resolved from the root, while TO is resolved relative to the owning node.
            return session.getRoot().evalToNode(data.getFrom());
        }
        catch (CoreExpressionException e)
        {
            if (trace.general)
                trace.error(data.getName() + " has bad FROM link: " + data.getFrom(), e);
            addBadSourceLink(data);
            return null;
        }
    }

    private void findBadDestinationLinks(LinkTable.LinkData data, CoreNode linkOwnerNode)
    {
        try
        {
            // data_source nodes resolve TO from the grandparent of their nearest type-35 ancestor.
            // Because the catch takes any Exception, any failure along this chain is reported as a
            // bad TO link.
            if (linkOwnerNode.getReferenceName().equals("data_source"))
                linkOwnerNode.findAncestorOfType((short) 35).getParent().getParent().evalToNode(data.getTo());
            else
                linkOwnerNode.evalToNode(data.getTo()); // Validate TO link
        }
        catch (Exception e)
        {
            if (trace.general)
                trace.error(data.getName() + " (from " + data.getFrom() + ") has bad TO link: " + data.getTo(), e);
            addBadDestinationLink(data, linkOwnerNode);
        }
    }

    private void findLostLinks(LinkTable.LinkData data, CoreNode linkOwnerNode)
    {
        // If there are no link attributes, found stays false and the link is reported as lost.
        final List<NodeAttribute> linkAttributes = LinkTable.getLinkAttributes(linkOwnerNode);
        boolean found = false;
        if (linkAttributes != null)
        {
            for (final NodeAttribute linkAttribute : linkAttributes)
            {
                String rawValue = linkOwnerNode.getDbNodeData().getString(linkAttribute, null);
                if (rawValue != null)
                {
                    // An "exp:" prefix is stripped, so a raw value of "exp:link12" matches a link
                    // named "link12".
                    if (rawValue.startsWith("exp:"))
                        rawValue = rawValue.substring("exp:".length());
                    if (data.getName().equals(rawValue))
                        found = true;
                }
            }
        }
        if (!found)
            addLostLink(data);
    }

    private class BadLinkInfo
    {
        private LinkTable.LinkData data;
        private CoreNode sourceLinkNode;
        private boolean isLost;

        BadLinkInfo(final LinkTable.LinkData data, CoreNode sourceLinkNode, boolean lost)
        {
            this.data = data;
            this.sourceLinkNode = sourceLinkNode;
            isLost = lost;
        }

        public boolean isLost()
        {
            return isLost;
        }
    }

    private void addBadDestinationLink(LinkTable.LinkData data, CoreNode sourceLink)
    {
        // The original node is stored so fixProblem acts on it, while the message and fixability
        // use the user-known ancestor's path.
        BadLinkInfo bli = new BadLinkInfo(data, sourceLink, false);
        final String userKnownSourceNodePath = getUserKnownSourceNode(sourceLink).getPath();
        final String message = MessageFormat.format(BAD_TO_LINK_ERROR_MESSAGE, new String[]{userKnownSourceNodePath, data.getTo()});
        boolean isLink = data.getTo().startsWith("link");
        // By default, a link is fixable if its TO starts with "link" and the path is under
        // /trees/config/download, or if the path contains "~reports". Type 3 and type 19 override
        // this default.
        boolean isFixable = (isLink && userKnownSourceNodePath.startsWith("/trees/config/download")) || userKnownSourceNodePath.indexOf("~reports") != -1;
        switch(sourceLink.getNodeType())
        {
            case 3:
                // A type 3 node in a source tree is always fixable; otherwise only under
                // /trees/groups/schedulegroups.
                if (TreeType.isSourceTree(sourceLink.getTreeType()))
                    isFixable = true;
                else
                    isFixable = userKnownSourceNodePath.startsWith("/trees/groups/schedulegroups");
                break;
            case 19:
                // Type 19 is fixable exactly when ON_TARGET_DELETE is set, matching the branches
                // in fixProblem.
                isFixable = (null != sourceLink.getAttribute(CoreNode.ON_TARGET_DELETE));
                break;
        }
        // Fixable problems are raised as ERROR and the rest as WARNING.
        Problem myProblem = new Problem(message, isFixable ? Problem.ERROR : Problem.WARNING, isFixable, bli);
        addProblem(myProblem);
    }

    private void addBadSourceLink(LinkTable.LinkData data)
    {
        // Marked lost with no node, so a fix only deletes the link row.
        BadLinkInfo bli = new BadLinkInfo(data, null, true);
        final String message = MessageFormat.format(BAD_FROM_LINK_ERROR_MESSAGE, new String[]{data.getName(), data.getFrom(), data.getTo()});
        Problem myProblem = new Problem(message, Problem.ERROR, true, bli);
        addProblem(myProblem);
    }

    private void addLostLink(LinkTable.LinkData data)
    {
        BadLinkInfo bli = new BadLinkInfo(data, null, true);
        final String message = MessageFormat.format(LOST_LINK_ERROR_MESSAGE, new String[]{data.getName(), data.getFrom(), data.getTo()});
        Problem myProblem = new Problem(message, Problem.ERROR, true, bli);
        addProblem(myProblem);
    }

    /**
     * Returns the node itself when it is in category 2 or 4. Otherwise it climbs, remembering the
     * last ancestor that is not in category 8192, until it reaches one that is. For a node N with
     * parent P and grandparent G in 8192, the result is P. If G's protocol is 524288 the result is
     * N, and if no such ancestor exists it is also N.
     */
    private CoreNode getUserKnownSourceNode(CoreNode node)
    {
        boolean finished = false;
        if (node.isInCategory(2)
            || node.isInCategory(4))
        {
            return node;
        }
        CoreNode parent = node.getParent();
        CoreNode returnNode = node;
        while (!finished && parent != null)
        {
            if (parent.isInCategory(8192))
            {
                if (NodeType.getProtocol(parent.getNodeType()) == 524288)
                {
                    returnNode = node;
                }
                finished = true;
            }
            else
            {
                returnNode = parent;
                parent = parent.getParent();
            }
        }
        return finished ? returnNode : node;
    }
}
