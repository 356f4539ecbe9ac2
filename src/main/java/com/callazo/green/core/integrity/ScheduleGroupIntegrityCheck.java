/*
 * Checks that each member reference of each schedule group resolves to an existing node. An
 * unresolved member is reported with its raw TARGET value and code 1002, and makes the check fail,
 * but the scan goes on. A database error stops the scan and reports code 0.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.sched.ScheduleGroupBase;

import java.util.Iterator;
import java.util.List;

public class ScheduleGroupIntegrityCheck implements IntegrityCheck {

    public boolean doCheck(IntegrityProgressReporter reporter) {
        boolean success = true;
        CoreDataSession session = null;

        try {
            session = CoreDataSession.open();
            List groups = new ScheduleGroupBase(session).getAllGroups();

            Iterator it = groups.iterator();
            while (it.hasNext()) {
                CoreNode group = (CoreNode) it.next();
                // Every group is read through its members child, so a group without one lands in
                // the database error catch.
                List members = group.getChild(RefName.SCHED_GROUP_MEMBERS).getChildren();
                Iterator iter = members.iterator();
                while (iter.hasNext()) {
                    CoreNode refNode = (CoreNode) iter.next();
                    try {
                        // Called only to test whether the target resolves; the returned node is
                        // not used.
                        refNode.getCoreNodeAttribute(CoreNode.TARGET);
                    } catch (CoreNotFoundException e) {
                        reporter.reportError(1002, "Schedule group member " +
                                refNode.getAttribute(CoreNode.TARGET) + " doesn't exist in database.", true);
                        success = false;
                    }
                }
            }
        } catch (CoreDatabaseException ex) {
            reporter.reportError(0, "Unexpected error: " + ex, true);
            success = false;
        } finally {
            if (session != null) session.close();
        }

        return success;
    }

    public String toString() {
        return "Schedule Groups Integrity Check";
    }
}
