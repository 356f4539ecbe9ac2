/*
 * Command whose execute casts the shared context to the manual form and returns 0; fixLocation
 * repairs a location's network tree through a privilege-set manager when the location has items to
 * synchronize and the manager's check does not report them in sync.
 */
package com.callazo.green.web.command;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.security.PrivilegeSetListManager;

public class FixSecurity extends AbstractCommand {
    private PrivilegeSetListManager theManager = new PrivilegeSetListManager();

    public int execute() throws Exception {

        ManualCommandContext thisContext = (ManualCommandContext)commandContext;

        return 0;
    }

    private void fixLocation(CoreNode location) throws Exception {
        // The && short-circuits, so checkSync runs only for locations that report network tree
        // items to synchronize.
        if(theManager.hasNetworkTreeItemsToSynchronize(location) && theManager.checkSync(location).getFeedback() != PrivilegeSetListManager.Feedback.inSync) {
            theManager.fixNetworkTree(location);
        }
    }
}
