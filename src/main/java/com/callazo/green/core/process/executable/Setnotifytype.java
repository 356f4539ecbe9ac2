/*
 * Sets, or with -1 only prints, the notify_type value of every trend log reachable below the
 * current node in the GEO or NET tree. builtinMain checks the argument and the location, then runs
 * MyWalker over the session's copy of the current node. The walker follows reference nodes to
 * their targets, changes each trend log whose value differs, and marks that log's equipment for
 * parameter download. All changes are made inside one data session, which is committed only when a
 * new value was given, after an audit comment is logged in that same session.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

public class Setnotifytype extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "Set the BACnet 'notity type' property for trend logs to alarm (0) or event (1)";
        info.usage = "setnotifytype [#]    - where # is 0 for 'alarm' or '1' for event\n" +
            "    will change the property for all trend logs at the current GEO location and below\n" +
            "    and mark the affected equipment for parameter download.\n" +
            "    enter a value of '-1' to show the current values.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    private final static int SHOW_VALUE = -1;

    @Override
    public int builtinMain()
    {
        // args must hold exactly two entries; any other count is rejected before the node or the
        // session is touched.
        if (args.length != 2)
        {
            stderr.println("You must supply exactly one argument of '0' or '1' or '-1'");
            return 1;
        }

        CoreNode loc = getCurrentNode();
        // trees 1 and 2 are the GEO and NET trees
        if (!loc.isInTree(1) && !loc.isInTree(2))
        {
            stderr.println("you must be in GEO or NET tree");
            return 1;
        }

        final int newValue = nextIntArg(1);
        // -1 is SHOW_VALUE. Anything outside 0, 1 and -1 is refused here, so the walker only ever
        // sees one of these three values.
        if (newValue != 0 && newValue != 1 && newValue != -1)
        {
            stderr.println("Notify type argument must be '0' (alarm) or '1' (event) or '-1' (show)");
            return 1;
        }

        final MyWalker myWalker = new MyWalker(newValue);
        try (CoreDataSession session = CoreDataSession.open(5))
        {
            // The walk runs on the session's version of the node, so the setValue and
            // markForDownload calls belong to this session and become permanent through its
            // commit.
            CoreNode sessionLoc = session.getCorrespondingCoreNode(loc);
            myWalker.start(sessionLoc);

            // In show mode nothing is logged or committed. try-with-resources closes the session
            // in both cases.
            if (newValue != SHOW_VALUE)
            {
                AuditLog.logComment(session.getOperator(), sessionLoc, "Changing trend log 'notify_type' to " + newValue + " for all trend logs below");
                session.commit();
            }
        }
        catch (CJException e)
        {
            stderr.println("unexpected error: " + e.getMessage());
            return 2;
        }

        return 0;
    }

    private class MyWalker extends TreeWalker
    {
        int newValue;
        /**
         * The equipment node most recently marked for download, so consecutive trend logs on the
         * same equipment mark it only once. With logs visited under X, X, Y, X, markForDownload
         * runs for X, Y and then X again.
         */
        CoreEquipmentNode lastMarkedEq = null;

        public MyWalker(int newValue)
        {
            super(true);
            this.newValue = newValue;
        }

        protected void process(CoreNode node) throws CJException
        {
            // follow reference nodes to their target
            if (node.getNodeType() == 2)
                node = node.getCoreNodeAttribute(CoreNode.TARGET);

            // trend log node: show or change its notify_type child
            if (node.getNodeType() == 230)
            {
                try
                {
                    CoreEnumeratedNode notifyTypeNode = (CoreEnumeratedNode) node.getChild("notify_type");
                    // In show mode the node and its current value are printed and nothing is
                    // changed.
                    if (newValue == SHOW_VALUE)
                        stdout.println(notifyTypeNode + "=" + notifyTypeNode.getValue());
                    else if (notifyTypeNode.getValue() != newValue) {
                        notifyTypeNode.setValue(newValue);
                        CoreEquipmentNode eqNode = (CoreEquipmentNode) notifyTypeNode.findMyEquipment();
                        // This compares by reference against the previous equipment only, not
                        // against every equipment seen so far.
                        if (lastMarkedEq != eqNode) {
                            lastMarkedEq = eqNode;
                            lastMarkedEq.markForDownload(TaskSet.PARAM_DOWN);
                        }
                    }
                }
                catch (CJException e)
                {
                    // Read and write errors on the node are wrapped, so they leave the walk as a
                    // TreeWalkerException.
                    throw new TreeWalkerException(e);
                }
            }
            else if (node.getNodeType() != 252)
            {
                List<CoreNode> nodes = node.getChildrenByCategory(48, true);
                walkChildrenList(nodes);
            }
        }
    }
}
