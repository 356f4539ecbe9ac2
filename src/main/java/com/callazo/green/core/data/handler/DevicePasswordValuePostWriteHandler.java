/*
 * Encodes a device password after it is written and records the change. The written value is
 * replaced with its site encoding, the sibling password_changed_date gets the current time in
 * seconds, and an audit line is logged. The parent node then joins a single per-session commit
 * task that, on commit, adds each collected site's password to its used passwords list in a
 * separate session.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.SitePasswordValidator;
import com.callazo.green.core.data.gen5.PasswordEncoder;

import java.util.HashSet;
import java.util.Set;

public class DevicePasswordValuePostWriteHandler implements PostWriteHandler {

    public void postWrite(String aHandlerKey, CoreNode node, NodeAttribute na, String oldValue, String action) {

        // encode the newly written password for the site
        String currentValue = node.getValueString();
        String newValue = PasswordEncoder.encodeForSite(currentValue);
        node.setRawValueString(newValue);

        updatePasswordChangedDate(node);
        node.getSession().logAuditDetail(node.getRelativePath(node.getSession().getAuditLocation()) + " changed");

        // At most one UpdatePasswordOnCommitHandler is kept per session: the first write creates
        // and registers it, later writes only add their parent node to its set.
        OnCommitHandler myTask = node.getSession().getOnCommitTask(UpdatePasswordOnCommitHandler.class);
        if (myTask == null) {
            UpdatePasswordOnCommitHandler myHandler = new UpdatePasswordOnCommitHandler();
            myHandler.addToSites(node.getParent());

            node.getSession().addNewOnCommitTask(myHandler);
        } else {
            // add additional site to handler's list
            ((UpdatePasswordOnCommitHandler)myTask).addToSites(node.getParent()); // device node is children of site
        }
    }

    private void updatePasswordChangedDate(CoreNode node) {
        CoreNode changedDate = node.getParent().getExpectedChild("password_changed_date");
        // Seconds since the epoch, truncated to int; for example 5,432 ms becomes 5.
        changedDate.setIntAttribute(CoreNodeConstants.VALUE, (int)(System.currentTimeMillis()/1000));
    }

    static class UpdatePasswordOnCommitHandler implements OnCommitHandler
    {
        /**
         * A HashSet, so a site written twice is processed once.
         */
        private Set<CoreNode> sites = new HashSet<CoreNode>();

        public void doWork() {

            // The work runs in a newly opened session committed once after all sites; failure to
            // open it is logged and skips every site.
            try(CoreDataSession session = CoreDataSession.open(5)) {
                for (CoreNode siteNode : sites)	{
                    CoreNode site = session.getCorrespondingCoreNode(siteNode);
                    // A missing device_password child is logged for that site only, and the loop
                    // moves on.
                    try {
                        CoreNode pwNode = siteNode.getChild("device_password");
                        SitePasswordValidator.addToUsedPasswordsList(site, pwNode.getValueString());
                    }
                    catch (CoreNotFoundException e) {
                        CJProduct.logFault("handler failed", e);
                    }
                }
                session.commit();
            }
            catch (CoreDatabaseException cde) {
                CJProduct.logFault("Failed to open new session", cde);
            }
        }

        public void addToSites(CoreNode site) {
            sites.add(site);
        }
    }
}
