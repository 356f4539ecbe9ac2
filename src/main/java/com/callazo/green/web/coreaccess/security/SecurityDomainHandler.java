package com.callazo.green.web.coreaccess.security;

import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.cjx.AbstractDatasourcePrePostHandler;
import com.callazo.green.web.cjx.AbstractDatasourcePrePostHandlerException;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

/**
 * After changes are applied, syncs the network tree's security domains when the
 * related features are supported and security domains are enabled.
 */
public class SecurityDomainHandler extends AbstractDatasourcePrePostHandler {
    /**
     * Prefix for the failure message; the location path is appended.
     */
    private static final String EXCEPTION_MESSAGE = "could not fix network tree's security domains for ";

    public SecurityDomainHandler(PrimitiveAssociator primBinder) {
        super(primBinder);
    }

    @Override
    public void handlePreChanges(XmlChangeSet changeSetFromClient) throws AbstractDatasourcePrePostHandlerException {
    }

    @Override
    public void handlePostChanges(XmlChangeSet changeSetFromClient) throws AbstractDatasourcePrePostHandlerException {
        // Check overall feature settings
        if (!(Feature.CCNTableInTree.isSupported() && Feature.SecurityDomains.isSupported() && Operator.securityDomainsEnabled())) {
            return; // no, we can stop right here
        }

        // Only locations in the network tree are synced
        CoreNode location = associator.getNode();
        // Only nodes that pass isInTree(1) are synced, and only these are committed.
        if (location.isInTree(1)) {
            try {
                fixLocation(location);
                // The commit runs only after fixLocation finishes, so a failure part way through
                // is wrapped and thrown rather than committed.
                location.getSession().commit();
            } catch (Exception e) {
                throw new AbstractDatasourcePrePostHandlerException(EXCEPTION_MESSAGE + location.getPath(), e);
            }
        }
    }

    private void fixLocation(CoreNode location) throws Exception {
        PrivilegeSetListManager theManager = new PrivilegeSetListManager();
        // Fix the tree only when it has items to sync and they are out of sync

        if (theManager.hasNetworkTreeItemsToSynchronize(location)) {
            // fixNetworkTree runs only when checkSync reports something other than inSync, so an
            // already synced tree is left untouched.
            if (theManager.checkSync(location).getFeedback() != PrivilegeSetListManager.Feedback.inSync) {
                theManager.fixNetworkTree(location);
            }
        }
    }
}
