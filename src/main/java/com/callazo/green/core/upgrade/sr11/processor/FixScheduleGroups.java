/*
 * Checks the member entries of each schedule group below the given root. Members whose target
 * still resolves get an on-target-delete setting and their tools-locked state fixed in the
 * session's link table. Members whose target lookup fails are deleted. A group without a members
 * child, or any write or delete failure, stops the upgrade, and the session is committed once
 * after all groups.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;
import java.util.List;

public class FixScheduleGroups implements Processor {
    private static final CJTrace trace = new CJTrace(FixScheduleGroups.class);

    @Override
    public void execute(CoreNode schGroupsRoot) {
        // Go through group objects to get a list of members (if any)
        List scheduleGroups = schGroupsRoot.getChildrenByType((short) 31);
        for (Iterator it = scheduleGroups.iterator(); it.hasNext();) {
            CoreNode aSchGroup = (CoreNode) it.next();
            List members;
            try {
                // Only children of type 3 under members are checked; other child types are left as
                // they are.
                members = aSchGroup.getChild("members").getChildrenByType((short) 3);
            } catch (CoreNotFoundException e) {
                throw new UpgradeFailedException(e.getMessage(), e); // something is corrupt
            }

            for (Iterator it1 = members.iterator(); it1.hasNext();) {
                CoreNode member = (CoreNode) it1.next();
                try{
                    // This call only tests that the target exists: CoreNotFoundException means the
                    // target is gone and sends the member to the catch block that deletes it.
                    member.getCoreNodeAttribute(CoreNode.TARGET);
                    // The target is valid.... update the flags.
                    try {
                        // An existing on-target-delete value is kept; only members that have none
                        // get delete.
                        if (!member.hasAttribute(CoreNode.ON_TARGET_DELETE))
                            member.setAttribute(CoreNode.ON_TARGET_DELETE, "delete");
                        member.getSession().linkTable.fixUpToolsLockedDuringUpgrade(member, true);
                    } catch (CJDataValueException e) {
                        throw new UpgradeFailedException(e.getMessage(), e); // something is corrupt
                    }
                }catch(CoreNotFoundException e)
                {
                    // The target is no longer valid.... remove this member
                    try {
                        member.delete();
                        if (trace.on)
                            trace.info("Deleting non-existent member (" + member.getAttribute(CoreNode.TARGET) + ") of " + aSchGroup.getDisplayName());
                    } catch (CoreDatabaseException e1) {
                        throw new UpgradeFailedException(e1.getMessage(), e1); // something is corrupt
                    }
                }
            }  // for
        }  // for

        // Edits and deletions from all groups are committed together here, after both loops
        // finish.
        schGroupsRoot.getSession().commit();
    }
}
