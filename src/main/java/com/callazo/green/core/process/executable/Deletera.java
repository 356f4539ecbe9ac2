/*
 * Shell builtin that removes each notifications child found under the geographic and network
 * trees, printing each location before deleting. builtinMain opens a separate data session from
 * the current node's session and runs one NotificationsWalker over both tree roots in turn. The
 * work session is closed in a finally block.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Deletera extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 114;

        info.description = "Delete all alarm actions from the system.";
        info.usage       =
                "deletera";
    }

    public static CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Deletes the notifications child of each visited node and marks the session modified after
     * each deletion.
     */
    private class NotificationsWalker extends TreeWalker {

        boolean isModified = false;

        public NotificationsWalker() {
            super(false);
        }

        public boolean isModified() {
            return isModified;
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            if(node.hasChild(RefName.NOTIFICATIONS)) {
                CoreNode notifications = node.getChild(RefName.NOTIFICATIONS);
                stdout.println("Deleting alarm action(s) at " + node.getDisplayName() + " - " + node.getPath());
                notifications.delete();
                markSessionModified();
            }

            // Don't descend below equipment or control logic
            if(!(node.isInCategory(8192) || node.isInCategory(1048576))) {
                // Only children of category 48 are walked; the boolean argument is passed through
                // unchanged.
                walkChildrenList(node.getChildrenByCategory(48, true));
            }
        }
    }

    @Override
    public int builtinMain() {
        try {
            CoreDataSession workSession = CoreDataSession.open(currentNode.getSession());
            try {
                NotificationsWalker mywalker;
                mywalker = new NotificationsWalker();
                mywalker.start(workSession.getExpectedNode("/trees/geographic"));
                mywalker.start(workSession.getExpectedNode("/trees/network"));
                stdout.println("Done fixing all reporting action instances.");
            } finally {
                workSession.close();
            }
        } catch (Exception e) {
            // Any failure, including a missing tree root, prints the exception and returns 2. By
            // this point the work session has already been closed by the finally block.
            stderr.println("Exception: " + e);
            return 2;
        }

        return 0;
    }
}
