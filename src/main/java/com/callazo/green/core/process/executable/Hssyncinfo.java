/*
 * Reads or blanks two hierarchical-server configuration values on this system: the stored parent
 * address, and the address the parent sees for this child. The first argument picks the action,
 * case-insensitively. Each action opens its own data session, checks HSUtil.isChildHS before
 * touching any node, and closes the session in a finally block. A database error prints its
 * message and returns 2; otherwise the result is 0, including when the system is not a child.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

// Shows or clears the HS sync info; both only act if this system is an HS child
public class Hssyncinfo extends CoreBuiltinBase {
    public static final CoreProcInfo info;
    /**
     * Shown in place of a stored value that is empty or only whitespace.
     */
    private static final String NOT_SPECIFIED = "NOT SPECIFIED";

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Clears HS parent binding on a child server so that child server could bind to a new parent server when parent server starts up.";
        info.usage = "After using this command on a child server, restart parent server while child server is running";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        // A missing option becomes "", which falls through to the hint below and still returns 0.
        String option = nextStringArg("");
        if (option.equalsIgnoreCase("show")) {
            return showHSSyncInfoOnAChild();
        } else if (option.equalsIgnoreCase("clear")) {
            return clearHSSyncInfoOnAChild();
        } else {
            stdout.println("Select an option 'show' or 'clear'");
            return 0;
        }
    }

    private int clearHSSyncInfoOnAChild() {
        CoreDataSession session = null;
        try {
            // open session in a read/write mode
            session = CoreDataSession.open(1);
            if (HSUtil.isChildHS(session)) {
                // clear HS parent address here so that child server can get parent address from a later on parent server
                session.getExpectedNode("/trees/config/system/hierarchical_servers/hs_parent_addr").setValueString("");
                session.getExpectedNode("/trees/config/system/hierarchical_servers/hs_who_am_i_to_parent").setValueString("");
                session.commit();
                stdout.println("Cleared HS parent address stored on this HS child server. Navigation between Hierarchical Servers is not affected");
                stdout.println("Restart HS parent server while this HS child server is running to allow parent server to update all HS children with parent address");
                stdout.println("After HS parent restart is complete, manually synchronize all operators from the System Settings/Security page");
            } else {
                stdout.println("This is not an HS child. No point to run this command");
            }
        } catch (CoreDatabaseException e) {
            stderr.println(e.getMessage());
            stdout.println("Failed to clear HS parent address on this child server.");
            return 2;
        } finally {
            // Closing in finally runs on success, on the not-a-child path and after a database
            // error; session stays null, and is skipped, if open itself threw.
            if (session != null)
                session.close();
        }
        return 0;
    }

    private int showHSSyncInfoOnAChild() {
        CoreDataSession session = null;
        try {
            // Opened with the no-argument form, since this path only reads nodes.
            session = CoreDataSession.open();
            if (HSUtil.isChildHS(session)) {
                String parentAddress = session.getExpectedNode("/trees/config/system/hierarchical_servers/hs_parent_addr").getValueString();
                String whoAmIToParent = session.getExpectedNode("/trees/config/system/hierarchical_servers/hs_who_am_i_to_parent").getValueString();

                // For example, a stored "   " is shown as NOT SPECIFIED, while any other value is
                // printed as stored, untrimmed.
                parentAddress = ((parentAddress.trim().length() == 0) ? NOT_SPECIFIED : parentAddress);
                whoAmIToParent = ((whoAmIToParent.trim().length() == 0) ? NOT_SPECIFIED : whoAmIToParent);
                stdout.println("HS parent address used to ask for operator synchronization is " + parentAddress);
                stdout.println("HS parent sees an address of this child server as " + whoAmIToParent);
            } else {
                stdout.println("This is not an HS child. No point to run this command");
            }
        } catch (CoreDatabaseException e) {
            stderr.println(e.getMessage());
            stdout.println("Failed to read HS parent address on this child server.");
            return 2;
        } finally {
            if (session != null)
                session.close();
        }
        return 0;
    }

}
