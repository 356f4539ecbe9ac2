/*
 * Pairs a CopyRules with a PasteRules so each add method turns on the same category on both the
 * copy and paste sides, while the selection methods delegate to the matching side.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Rules attachable to a sync operation.  They can include source, target or both as desired.
 *
 */
public class SyncRules {

    private CopyRules copyRules;
    private PasteRules pasteRules;

    /**
     * Each instance starts with addSpecialHSGuidRule on the copy side, with no paste counterpart.
     */
    public SyncRules() {
        copyRules = new CopyRules();
        pasteRules = new PasteRules();

        copyRules.addSpecialHSGuidRule();
    }

    public void addRolesRule() {
        copyRules.addRolesRule();
        pasteRules.addRule(PasteRules.ROLES);
    }

    public void addOperatorsRule() {
        copyRules.addOperatorsRule();
        pasteRules.addRule(PasteRules.OPERATORS);
    }

    public void addOperatorGroupsRule() {
        copyRules.addOperatorGroupsRule();
        pasteRules.addRule(PasteRules.OPERATOR_GROUPS);
    }

    List<CoreNode> selectGeneralObjects(CoreDataSession session) {
        return copyRules.selectGeneralObjects(session);
    }

    /**
     * Only pasteRules decide which proxies count as independent.
     */
    List<ProxyObject> selectIndependentProxies(ProxyHandle handle) {
        return pasteRules.selectIndependantProxies(handle);
    }

    protected PasteRules getPasteRules() {
        return pasteRules;
    }
}
