/*
 * Shows and toggles whether a role node holds administrator privilege. setupAssociation must run
 * first, because it creates the privilege helper and looks up the single privilege that getValue
 * and setValue rely on; it also decides writability. Reading checks only that one privilege, while
 * writing adds or removes every key in ADMIN_PRIV_KEYS.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.util.PrivilegeSetHelper;

import java.util.List;

public class IsRoleAdminValueBinder extends ValueBinder implements NoCoreNodeValueBinder{
    PrivilegeSetHelper privSetHelper;
    PrivilegeSetHelper.Privilege administratorPriv;

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        return false;
    }

    @Override
    public void setupAssociation(Association assoc){
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        CoreNode roleNode = coreAssoc.getNode();

        privSetHelper = new PrivilegeSetHelper(roleNode.getSession());
        // 5 is the administrator privilege key
        administratorPriv = privSetHelper.getPrivilegeByKey(5);

        // The role named "administrator" is made read-only before the operator is even checked.
        if (roleNode.getReferenceName().equals("administrator")) {
            assoc.setReadOnly();
            return;
        }

        try {
            Operator me = roleNode.getSession().getOperator();
            CoreNode operatorNode = me.getNode(roleNode.getSession());
            // Foreign operators, and operators who hold this role themselves, are left read-only,
            // and so is any case where finding the operator fails. Only the remaining case is made
            // writable.
            if (me.isForeign() || privSetHelper.operatorHasRole(operatorNode, roleNode, true)) {
                assoc.setReadOnly();
                return;
            }
        } catch (CJException e) {
            assoc.setReadOnly();
            return;
        }

        assoc.setWritable();
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        return String.valueOf(privSetHelper.hasPrivilege(administratorPriv, coreAssoc.getNode()));
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException {
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        // Only the exact string "true" grants the privileges; any other value, including null,
        // removes them.
        if ("true".equals(value))
            addPrivNodes(PrivilegeSetHelper.ADMIN_PRIV_KEYS, coreAssoc.getNode());
        else
            deletePrivNode(PrivilegeSetHelper.ADMIN_PRIV_KEYS, coreAssoc.getNode());
    }



    /**
     * Each key is looked up and added in list order. An exception on one key stops the loop,
     * leaving the earlier keys already added.
     */
    private void addPrivNodes(List<String> privKeys, CoreNode roleNode) throws CJException {
        for (String privKey : privKeys) {
            PrivilegeSetHelper.Privilege priv = privSetHelper.getPrivilegeByKey(privKey);
            privSetHelper.addPrivilege(priv,roleNode);
        }
    }

    private void deletePrivNode(List<String> privKeys, CoreNode roleNode) throws CJException {
            for (String privKey : privKeys) {
                PrivilegeSetHelper.Privilege priv = privSetHelper.getPrivilegeByKey(privKey);
                privSetHelper.removePrivilege(priv, roleNode);
            }
    }


}
