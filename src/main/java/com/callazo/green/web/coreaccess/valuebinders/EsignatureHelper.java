/*
 * Holds static checks shared by the e-signature binders. One checks whether a signature file
 * exists for the login name held by the node. The other checks whether the session operator holds
 * either of the privileges with keys 501 and 502 on that node.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.CoreDigitalSignatureUtility;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.util.PrivilegeSetHelper;

public class EsignatureHelper {
    private static final CJTrace trace = new CJTrace(EsignatureHelper.class);
    public static boolean getFileUploaded(Association assoc){
        CoreAssociation coreAssoc = (CoreAssociation) assoc;

        // The node's KEY attribute is the operator login name used to locate the signature file.
        String operatorLoginName = coreAssoc.getNode().getAttribute(CoreNode.KEY);

        // With no key there is nothing to look up, so false is returned without calling the
        // utility.
        if(operatorLoginName == null) {
            return false;
        }
        return CoreDigitalSignatureUtility.doesFileExists(operatorLoginName);
    }

    public static boolean getPrivilegesGranted(Association assoc){
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        PrivilegeSetHelper privilegeSetHelper = new PrivilegeSetHelper(coreAssoc.getNode().getSession());
        // Both privileges are looked up by numeric key from the privilege set of the node's
        // session.
        PrivilegeSetHelper.Privilege checkedByPriv = privilegeSetHelper.getPrivilegeByKey(501);
        PrivilegeSetHelper.Privilege approvedByPriv = privilegeSetHelper.getPrivilegeByKey(502);

        boolean checkedBy = privilegeSetHelper.operatorHasPrivilege(coreAssoc.getNode(), checkedByPriv, false);

        boolean approvedBy =privilegeSetHelper.operatorHasPrivilege(coreAssoc.getNode(), approvedByPriv, false);
        // Holding either privilege on the node is enough for a true result.
        return checkedBy || approvedBy;
    }
}
