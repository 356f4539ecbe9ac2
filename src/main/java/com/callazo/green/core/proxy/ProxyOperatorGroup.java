/*
 * Carries one operator group between a virtual server's configuration tree and XML. copy reads a
 * group node into a reference name, display names, an optional hs_guid, member entries and role
 * names, and toXmlElement and fromXmlElement write and read the same state. paste replaces an
 * existing group of the same name with a newly created one, except the "everybody" group, which is
 * filled in where it stands. sync finds the existing group by hs_guid or by name and edits it in
 * place: it keeps member and role references that still match, deletes the rest and adds what is
 * new. Operators that cannot be found, and roles missing during a paste, are reported to the
 * context as problems instead of aborting.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Proxy object for an operator group.
 */

public class ProxyOperatorGroup extends ProxyObject {

    private static final CJTrace trace = new CJTrace(ProxyOperatorGroup.class);

    /**
     * Name of the group node under operator_groups; paste looks the group up by it, sync falls
     * back to it, and the value "everybody" switches on in-place handling.
     */
    private String referenceName;        // technical name

    protected DisplayNames dispNames;                // list of display names by language

    /**
     * MemberInfo entries in node order, filled by copy or fromXmlElement; during sync, entries
     * that match existing references are removed from this same list.
     */
    private List members;    // list of members - usually accounts, but can be other operator groups
    /**
     * Role reference names as plain strings; like members, sync removes the roles it finds already
     * assigned from this list.
     */
    private List roles;         // list of assigned roles
    /**
     * Value of the node's HS_GUID attribute, or null when there is none; when set, sync prefers it
     * over referenceName to find the existing group.
     */
    private String hs_guid;

    public ProxyOperatorGroup() {
    }

    public int getTreeType(){
        return 8;
    }

    /**
     * Copies an operator group from the virtual server to this object.
     */
    protected void copy(CopyContextImpl context, CoreNode target) throws CopyException {
        referenceName = target.getReferenceName();

        // names
        dispNames = DisplayNames.copy(context, target);

        // hs_guid
        if (context.hasSpecialHSGuidRule()) {
            // The GUID is taken over only when the copy context asks for it; otherwise hs_guid
            // keeps its prior value, null on a new object, and later lookups go by name.
            copyHSGuid(target);
        }

        // Get all the members
        try {
            // If the members or roles child is missing, the resulting CoreNotFoundException is
            // rethrown below as a CopyException.
            List memberNodes = target.getChild("members").getChildren();  // get list of all members

            // for each member in list...
            members = new ArrayList(memberNodes.size());
            for (Object memberNode1 : memberNodes) {
                CoreNode memberNode = (CoreNode) memberNode1;
                // Each member entry is a reference node whose TARGET attribute points at the real
                // account or group.
                CoreNode member = memberNode.getCoreNodeAttribute(CoreNode.TARGET);  // fetch target object

                MemberInfo info;
                // A target whose parent is named operator_groups is a nested group and is kept by
                // its reference name; anything else is an account kept by its KEY attribute, e.g.
                // an account with KEY "op17" becomes MemberInfo("op17", false).
                if (member.getParent().getReferenceName().equals("operator_groups")) {
                    info = new MemberInfo(member.getReferenceName(), true);
                } else {
                    info = new MemberInfo(member.getAttribute(CoreNode.KEY), false);
                }
                members.add(info);
            }

            // now the assigned roles list
            List roleNodes = target.getChild("roles").getChildren();
            roles = new ArrayList(roleNodes.size());
            for (Object roleNode1 : roleNodes) {
                CoreNode roleNode = (CoreNode) roleNode1;
                CoreNode role = roleNode.getCoreNodeAttribute(CoreNode.TARGET);
                // Only the role's reference name is kept; paste resolves it again under
                // /trees/config/roles.
                roles.add(role.getReferenceName());
            }
        }

        catch (CoreNotFoundException e) {
            throw new CopyException(e.getMessage());
        }
    }

    private void copyHSGuid(CoreNode target) {
        if (target.hasAttribute(CoreNode.HS_GUID)) {
            hs_guid = target.getAttribute(CoreNode.HS_GUID);
        }
    }

    /**
     * Pastes this operator group into the virtual server.
     */
    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException {

        // Stays -1 when no earlier node gives a position, which createOperatorGroup reads as "keep
        // the default sort".
        int oldSort = -1;                 // used to place new node in same spot as old node

        // The passed parent is replaced; operator groups always go under the fixed operator_groups
        // node of the same session.
        parent = parent.getSession().getExpectedNode("/trees/config/operator_groups");

        // special check to see if we are updating the "everybody" default group
        boolean updateGroupInPlace = false;
        // The exact name "everybody" is never deleted and recreated: its node is reused, its
        // members are left alone and only roles it lacks are added.
        if (referenceName.equals("everybody")) {
            updateGroupInPlace = true;
        }

        // look for preexisting node. If it exists and is not updated in place, delete it.
        if (parent.hasChild(referenceName)) {
            try {
                CoreNode old = parent.getChild(referenceName);
                if (!updateGroupInPlace)       // clear away old, replace with new
                {
                    // The old position is read before the delete so the replacement can take the
                    // same place in the list.
                    oldSort = old.getSort();
                    old.delete();              // delete old object
                }
            }

            catch (CoreDatabaseException e) {
                throw new PasteException("Exception clearing old operator group: " + e.getMessage());
            }
        }

        createOperatorGroup(updateGroupInPlace, parent, oldSort, context);
    }

    /**
     * Gets the target node (the existing child when updating in place, otherwise a new child named
     * referenceName), then applies hs_guid, sort, display names, members and roles in that order;
     * failures getting the members or roles children become a PasteException.
     */
    private void createOperatorGroup(boolean updateGroupInPlace, CoreNode parent, int oldSort, PasteContextImpl context) throws PasteException {
        CoreNode targetNode = null;

        try {
            if (updateGroupInPlace) {
                targetNode = parent.getExpectedChild(referenceName);
            } else {
                targetNode = parent.createNewChild(referenceName);
            }

            if (hs_guid != null) {
                targetNode.setAttribute(CoreNode.HS_GUID, hs_guid);
            }
        }

        catch (CJException e) {
            throw new PasteException("Cannot create new operator group: " + e.getMessage());
        }


        // Only a replaced node passes a sort, e.g. an old group at sort 3 is deleted and the new
        // child is moved back to 3.
        if (oldSort != -1) {                             // in this case, we want to move node up to where old node was.
            targetNode.setSort(oldSort);
        }

        dispNames.paste(context, targetNode);

        //  now set up members

        CoreNode operatorBase = null;
        CoreNode membersBase = null;
        CoreNode configRolesBase = null;
        CoreNode rolesBase = null;
        List assignedRoles = new ArrayList();

        try {
            operatorBase = targetNode.evalToNode("/trees/config/operators/operatorlist");     // virtual server base of all operators
            membersBase = targetNode.getChild("members");               // base of member list in current op group
            configRolesBase = targetNode.evalToNode("/trees/config/roles");     // virtual server base of all roles
            rolesBase = targetNode.getChild("roles");               // base of roles list in current op group
            // In the in-place case, the role names already referenced are collected so they are
            // not assigned twice.
            if (updateGroupInPlace) {
                for (Object roleRef1 : rolesBase.getChildren()) {
                    assignedRoles.add(((CoreNode) roleRef1).getCoreNodeAttribute(CoreNode.TARGET).getReferenceName());
                }
            }
        }

        catch (CoreExpressionException e) {
            throw new PasteException(e.getMessage());
        }
        catch (CoreNotFoundException e) {
            throw new PasteException(e.getMessage());
        }

        // Add members to new list
        if (!updateGroupInPlace)            // if not "everybody" group, add members
        {
            // Members are added only to a newly created group, so the "everybody" group keeps its
            // current members.
            addMembers(members, operatorBase, membersBase, context, targetNode);
        }

        for (Object role1 : roles) {                          // for all roles of this operator group
            String roleName = (String) role1;
            // remove both tests and consumes the match, e.g. with role R already assigned and
            // listed twice in roles, the first R is skipped and the second is assigned again.
            if (assignedRoles.remove(roleName)) {
                continue;
            }
            try {
                assignRole(roleName, rolesBase, configRolesBase);
            } catch (CoreNotFoundException e) {
                String msg = "Role " + roleName + " not assigned to operator group because it does not exist.";
                // A role missing from the configuration is reported as a conflict and the loop
                // moves on to the next role.
                context.problemFound(ProxyConflictConstant.ROLE_NOT_FOUND, targetNode, msg);
            }
        }

        // audit it

        if (context instanceof SyncContextImpl) {
            ((SyncContextImpl) context).auditChange("Added new operator group " + referenceName, targetNode);
        }
    }

    /**
     * Creates one reference under membersBase per MemberInfo. An account is looked up by KEY
     * before the reference is created, so an unknown account raises CoreNotFoundException, is
     * reported as a problem and leaves no reference. A group is pointed at by a path string.
     */
    private void addMembers(List membersList, CoreNode operatorBase, CoreNode membersBase, PasteContextImpl context, CoreNode targetNode) throws PasteException {
        for (Object aMemberList : membersList) {                          // for all members in this operator group
            MemberInfo info = (MemberInfo) aMemberList;
            try {
                CoreNode operator = null;

                if (!info.isGroup)
                    operator = operatorBase.getChildByAttribute(CoreNode.KEY, info.user);      // see if member exists

                CoreNode memberRef = membersBase.createNewChild();            // create member to be added to list

                if (info.isGroup) {
                    try {
                        // e.g. member "sales" becomes /trees/config/operator_groups/sales; a value
                        // the attribute rejects ends the whole call with a PasteException.
                        memberRef.setAttribute(CoreNode.TARGET, "/trees/config/operator_groups/" + info.user);  // assign it to point to operator group
                    } catch (CJDataValueException e) {
                        throw new PasteException(e.getMessage());
                    }
                } else
                    memberRef.setCoreNodeAttribute(CoreNode.TARGET, operator);  // assign it to point to operator

            }

            catch (CoreNotFoundException e) {
                String msg = "Operator " + info.user + " not added to group because it doesn't exist.";
                context.problemFound(ProxyConflictConstant.OPERATOR_OR_GROUP_NOT_FOUND, targetNode, msg);
            }
        }
    }

    /**
     * Uses the same hs_guid-then-name lookup as sync and turns a miss into CoreNotFoundException.
     */
    protected CoreNode getAssociatedCoreNode(CoreDataSession session) throws CoreNotFoundException {
        CoreNode operGroupBase = session.getExpectedNode("/trees/config/operator_groups");
        CoreNode operGroup = findOperatorGroup(operGroupBase);
        if (operGroup == null) {
            throw new CoreNotFoundException("Failed to find operator group with reference-name " + referenceName);
        }
        return operGroup;
    }

    /**
     * Unlike paste, sync does not delete an existing group: a match is edited in place, and only
     * when nothing matches by GUID or name is a new group created, with no sort to restore.
     */
    protected void sync(SyncContextImpl context, CoreNode parent) throws PasteException {

        parent = parent.getSession().getExpectedNode("/trees/config/operator_groups");
        CoreNode operatorBase = parent.getSession().getExpectedNode("/trees/config/operators/operatorlist");     // virtual server base of all operators

        CoreNode operGroup = findOperatorGroup(parent);

        if (operGroup != null) {
            updateOperatorGroup(operGroup, operatorBase, context);
        } else {
            createOperatorGroup(false, parent, -1, context);
        }
    }

    private CoreNode findOperatorGroup(CoreNode parent) {
        try {
            // A GUID match wins, so a group whose name differs is still found; without a GUID, or
            // with no node carrying it, the reference name is used.
            if (hs_guid != null && parent.hasChildByAttribute(CoreNode.HS_GUID, hs_guid)) {
                return parent.getChildByAttribute(CoreNode.HS_GUID, hs_guid);
            } else {
                return parent.getChild(referenceName);
            }
        } catch (CoreNotFoundException e) {
            // Not finding the node is a normal outcome here and is returned as null.
            return null;
        }
    }

    /**
     * Renames the group if needed, rewrites its display names and hs_guid, then reconciles roles
     * and, except for "everybody", members; any CJException is traced and rethrown as a
     * PasteException.
     */
    private void updateOperatorGroup(CoreNode group, CoreNode operatorBase, SyncContextImpl context) throws PasteException {
        try {
            CoreNode rolesAssignmentPoint = group.getExpectedChild("roles");
            CoreNode configRolesBase = group.getSession().getExpectedNode("/trees/config/roles");

            updateReferenceName(group);
            dispNames.paste(context, group);
            group.setAttribute(CoreNode.HS_GUID, hs_guid);

            // process roles
            List newRoles = roles;
            List oldRoles = rolesAssignmentPoint.getChildren();

            // newRoles is the roles field itself, so each still-wanted role is removed from this
            // object's list here; what remains afterwards are the roles to add.
            for (Object oldRole1 : oldRoles) {
                CoreNode oldRef = (CoreNode) oldRole1;
                CoreNode oldRole = oldRef.getCoreNodeAttribute(CoreNode.TARGET);
                resolveExistingRole(oldRef, oldRole, newRoles);
            }

            assignNewRoles(newRoles, rolesAssignmentPoint, configRolesBase);
            // Members of "everybody" are never synced; this name check ignores case.
            if (!referenceName.equalsIgnoreCase("everybody")) {

                CoreNode membersBase = group.getExpectedChild("members");
                // process members
                List oldMembers = membersBase.getChildren();
                List newMembers = members;

                // Same reconcile as roles: matching references stay, the rest are deleted, and
                // only new entries are left in members for addMembers.
                for (Object oldMember1 : oldMembers) {
                    CoreNode refNode = (CoreNode) oldMember1;
                    resolveExistingMember(refNode, newMembers);
                }

                addMembers(newMembers, operatorBase, membersBase, context, group);
            }

            context.auditChange("Updated operator group " + referenceName, group);

        } catch (CJException e) {
            String msg = "Error synchronizing operator group: ";
            trace.error(msg, e);
            throw new PasteException(msg + e.getMessage(), e);
        }
    }

    /**
     * Renames the node to referenceName, but rejects any rename to or from "everybody", since
     * paste and sync treat that name specially.
     */
    private void updateReferenceName(CoreNode group) throws PasteException {
        String oldRefName = group.getReferenceName();
        if (!referenceName.equals(oldRefName)) {
            if (referenceName.equals("everybody") || oldRefName.equals("everybody"))
                throw new PasteException("Error synchronizing operator group: attempt to rename " + oldRefName + " to " + referenceName);
            group.setReferenceName(referenceName);
        }
    }

    private void resolveExistingMember(CoreNode oldRef, List newMembers) throws CoreNotFoundException, CoreDatabaseException {
        CoreNode member = oldRef.getCoreNodeAttribute(CoreNode.TARGET);
        // A referenced node of any type other than 16 counts as a group and is compared by
        // reference name; a type 16 node is compared by its KEY.
        boolean isGroup = member.getNodeType() != 16;

        String idString = member.getReferenceName();
        if (!isGroup)
            idString = member.getAttribute(CoreNode.KEY);

        for (Iterator it = newMembers.iterator(); it.hasNext();) {
            MemberInfo info = (MemberInfo) it.next();
            // Matching ignores case but needs the same kind, e.g. an account "Op1" matches
            // MemberInfo("op1", false) but not ("op1", true); only the first match is consumed.
            if (isGroup == info.isGroup && info.user.equalsIgnoreCase(idString)) {
                it.remove();
                return;
            }
        }
        // No wanted member matched, so the reference is removed.
        oldRef.delete();
    }

    private void resolveExistingRole(CoreNode oldRef, CoreNode oldRole, List newRoles) throws CoreDatabaseException {
        String oldRoleName = oldRole.getReferenceName();
        // Role names compare exactly, and remove drops only the first occurrence.
        if (newRoles.contains(oldRoleName)) {
            newRoles.remove(oldRoleName);
        } else {
            oldRef.delete();
        }
    }

    private void assignNewRoles(List newRoles,
                                CoreNode rolesAssignmentPoint,
                                CoreNode configRolesBase) throws CoreNotFoundException {
        for (Object newRole : newRoles) {
            String refName = (String) newRole;
            assignRole(refName, rolesAssignmentPoint, configRolesBase);
        }
    }

    /**
     * getChild runs before createNewChild, so an unknown role throws CoreNotFoundException without
     * leaving an empty reference behind.
     */
    private void assignRole(String roleName,
                            CoreNode rolesNode,
                            CoreNode configRolesBase) throws CoreNotFoundException {
        CoreNode role = configRolesBase.getChild(roleName);
        CoreNode roleRef = rolesNode.createNewChild();
        roleRef.setCoreNodeAttribute(CoreNode.TARGET, role);
    }

    static final String[] xmlElementNames = new String[]{"OPERATOR-GROUP"};

    public String getXmlElementName() {
        return xmlElementNames[0];
    }

    /**
     * Writes reference-name, the display names, one OPERATOR child per member with its is-group
     * flag, one ROLE child per role, and hs_guid only when set; fromXmlElement reads the same
     * layout back.
     */
    protected void toXmlElement(Element elem) {
        super.toXmlElement(elem);
        elem.setAttribute("reference-name", referenceName);

        dispNames.toXmlElement(elem);

        // Handle members
        for (Object member1 : members) {
            MemberInfo info = (MemberInfo) member1;
            Element memberElem = JDomHelper.addChildWithText(elem, "OPERATOR", info.user);
            memberElem.setAttribute("is-group", Boolean.toString(info.isGroup));

        }

        // roles
        for (Object role1 : roles) {
            String roleName = (String) role1;
            JDomHelper.addChildWithText(elem, "ROLE", roleName);
        }

        if (hs_guid != null) {
            elem.setAttribute("hs_guid", hs_guid);
        }
    }

    protected void fromXmlElement(Element elem) throws XMLInputException {
        super.fromXmlElement(elem);
        referenceName = elem.getAttributeValue("reference-name");

        dispNames = DisplayNames.fromXmlElement(elem);

        // do members
        List operatorElems = elem.getChildren("OPERATOR");
        members = new ArrayList(operatorElems.size());
        for (Object operatorElem : operatorElems) {
            Element memberElem = (Element) operatorElem;
            String userName = memberElem.getTextTrim();
            // Boolean.valueOf gives false for a missing or non-"true" is-group value, so such
            // members are read as accounts.
            boolean isGroup = Boolean.valueOf(memberElem.getAttributeValue("is-group"));
            members.add(new MemberInfo(userName, isGroup));
        }

        // do roles
        List roleElems = elem.getChildren("ROLE");
        roles = new ArrayList(roleElems.size());
        for (Object roleElem : roleElems) {
            Element roleElem1 = (Element) roleElem;
            String roleName = roleElem1.getTextTrim();
            roles.add(roleName);
        }

        // An absent or empty hs_guid attribute becomes null, the same state copy leaves when no
        // GUID is taken over.
        hs_guid = elem.getAttributeValue("hs_guid", "");
        if (hs_guid.length() == 0) hs_guid = null;
    }

    /**
     * Names a member by account key or group reference name, plus a flag saying which of the two
     * it is.
     */
    private class MemberInfo {
        private String user;
        private boolean isGroup;

        private MemberInfo(String user, boolean isGroup) {
            this.user = user;
            this.isGroup = isGroup;
        }

        /**
         * Hashes only user, which stays consistent with equals because equal entries share the
         * same user.
         */
        public int hashCode() {
            return user.hashCode();
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof MemberInfo))
                return false;
            MemberInfo convert = (MemberInfo) obj;
            return convert.user.equals(user) && (convert.isGroup == isGroup);
        }
    }

}
