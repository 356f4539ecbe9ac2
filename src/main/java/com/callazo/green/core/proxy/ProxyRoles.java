/*
 * Carries a security role between data trees: copy captures the role's reference name, display
 * names, domain-role flag, optional hs_guid and the integer keys of its privileges, and the same
 * state can be written to or read from a ROLE XML element. Paste replaces any same-named role
 * under /trees/config/roles with a fresh clone of the role template and keeps the old sort
 * position. Sync instead finds the existing role by hs_guid or name and reconciles its privilege
 * children in place. Both paths turn each key into a privilege reference name through
 * /trees/config/privileges/privilegelist, and sync also uses the keys array as scratch state.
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

public class ProxyRoles extends ProxyObject {
    private static final CJTrace trace = new CJTrace(ProxyRoles.class);
    /**
     * Marker that resolvePrivilege writes into keys once a key matches an existing privilege node,
     * so the add phase of updateRole skips it; a real key equal to this value would also be
     * skipped.
     */
    private static final int PRIVILEGE_ALREADY_FOUND = -8;
    private String referenceName;
    private String domain_role; //xml boolean: true or false
    protected DisplayNames dispNames;
    private List<CoreNode> privilegesAllowed = new ArrayList<CoreNode>();
    /**
     * Parallel to privilegesAllowed after copy; stays null when read from XML with no
     * PRIVILEGE-KEY children, which paste, sync, resolvePrivilege and toXmlElement guard against.
     */
    private int keys[];
    /**
     * Single XML tag name, returned by getXmlElementName.
     */
    static final String[] xmlElementNames = new String[]{"ROLE"};

    /**
     * Looked up by findRole before the reference name; copy sets it only when the context has the
     * special rule, and fromXmlElement turns an empty attribute into null.
     */
    private String hs_guid;
    public int getTreeType() { return 8; }

    
    /**
     * Snapshot of the source role node: keys gets one entry per sorted privilege child, with -1
     * where a child has no KEY attribute.
     */
    protected void copy(CopyContextImpl context, CoreNode role) throws CopyException {
        this.referenceName = role.getReferenceName();
        this.dispNames = DisplayNames.copy(context, role);

        if (context.hasSpecialHSGuidRule() && role.hasAttribute(CoreNode.HS_GUID)) { //grab the guid, if there is one.
            hs_guid = role.getAttribute(CoreNode.HS_GUID);
        }

        try {
            this.domain_role = role.eval("domain_role");

            // An expression failure on domain_role or privilegelist becomes a CopyException that
            // carries the original message.
            CoreNode privilegeNode = role.evalToNode("privilegelist");
            this.privilegesAllowed = privilegeNode.getSortedChildren();
            int i = 0;
            keys = new int[privilegesAllowed.size()];
            if (trace.general)
                trace.info("Found " + privilegesAllowed.size() + " privileges for " + referenceName);
            for (CoreNode privilege : privilegesAllowed) {
                this.keys[i++] = privilege.getIntAttribute(CoreNode.KEY, -1);
            }

        } catch (CoreExpressionException e) {
            String msg = "Error getting privilegelist: ";
            if (trace.general)
                trace.error(msg, e);
            throw new CopyException(msg + e.getMessage());
        }
    }

    /**
     * The passed node is replaced by the fixed roles base, so the role lands under
     * /trees/config/roles whatever parent the caller gives.
     */
    protected void paste(PasteContextImpl contextImpl, CoreNode roles) throws PasteException {
        roles = roles.getSession().getExpectedNode("/trees/config/roles");

        // Stays -1 when no same-named role exists, which tells createRole to keep the template's
        // sort value.
        int oldSort = -1;
        if (roles.hasChild(this.referenceName)) {
            try {
                CoreNode old = roles.getChild(this.referenceName);
                oldSort = old.getSort();
                // The sort is read before the delete because the node is gone afterwards; deleting
                // before createRole clones avoids two children with the same reference name.
                old.delete();
            } catch (CoreDatabaseException e) {
                String msg = "Paste: Exception deleting existing node: ";
                if (trace.general)
                    trace.error(msg, e);
                throw new PasteException(msg + e.getMessage());
            }
        }
        createRole(roles, oldSort, contextImpl);
    }

    /**
     * Builds a new role from the /defs/core/roles/role template and fills it from the copied
     * state; a key that the privilege catalog does not know is reported through problemFound and
     * skipped, and the paste goes on.
     */
    private void createRole(CoreNode roles, int oldSort, PasteContextImpl contextImpl) throws PasteException {
        CoreNode master = roles.getSession().getExpectedNode("/defs/core/roles/role");
        CoreNode role = master.clone(roles, this.referenceName);

        if (contextImpl instanceof SyncContextImpl){
            ((SyncContextImpl)contextImpl).auditChange("Added new role " + this.referenceName, role); 
        }

        if (oldSort != -1){
            role.setSort(oldSort);
        }
        this.dispNames.paste(contextImpl, role);

        try {
            role.evalAndSet("domain_role", domain_role);
            // Catalog that maps each privilege key to the reference name used for the new child.
            CoreNode infoNode = roles.getSession().getExpectedNode("/trees/config/privileges/privilegelist");
            if (this.keys != null) {
                if (trace.general)
                    trace.info("Doing paste of " + keys.length + " privileges for " + this.referenceName);
                CoreNode privList = role.getChild("privilegelist");
                for (int i = 0; i < keys.length; i++) {
                    // Keys 5 and 201 get fixed reference names instead of a catalog lookup, so
                    // they are created even when the catalog lacks them.
                    if (this.keys[i] == 5){ //#5 is a very special case
                        createBooleanNode(privList, "view_administrator_only", 5);
                    }
                    else if (this.keys[i] == 201){ //#201
                        createBooleanNode(privList, "func_maintain_security", 201);
                    }
                    else { //normal case
                        try {
                            CoreNode node = infoNode.getChildByAttribute(CoreNode.KEY, Integer.toString(keys[i]));
                            String refName = node.getReferenceName();
                            createBooleanNode(privList, refName, keys[i]);                        
                        } catch (CoreNotFoundException e) {
                            String msg = "Did not find key " + keys[i] + " in XML, dropping this privilege for " + this.referenceName;
                            if (trace.general)
                                trace.error(msg, e);
                            contextImpl.problemFound(ProxyConflictConstant.PRIVILEGE_KEY_NOT_FOUND, privList, msg);
                        }
                    }
                }

            }

            // Only a sync stamps hs_guid here; a plain paste keeps whatever the template clone
            // carries.
            if (contextImpl instanceof SyncContextImpl){
                role.setAttribute(CoreNode.HS_GUID, this.hs_guid);
            }
        } catch (CJDataValueException e) {
            throw new PasteException("Error doing Roles paste: " + e.getMessage());
        } catch (CoreExpressionException e) {
            throw new PasteException("Error doing Roles paste: " + e.getMessage());
        } catch (CoreNotFoundException e) {
            throw new PasteException("Error doing Roles paste: " + e.getMessage());
        }

    }

    /**
     * Unlike findRole, turns a missing role into a CoreNotFoundException.
     */
    @Override
    protected CoreNode getAssociatedCoreNode(final CoreDataSession systemSession) throws CoreNotFoundException {

        CoreNode rolesBase = systemSession.getExpectedNode("/trees/config/roles");

        CoreNode role = findRole(rolesBase);

        if (role == null)
            throw new CoreNotFoundException("Failed to find privilege set with reference-name " + referenceName);

        return role;
    }

    /**
     * Every privilege child, whether made by createRole or addPrivilege, records its grant as the
     * string "true" and is matched later by its KEY attribute.
     */
    private void createBooleanNode(CoreNode parent, String referenceName, int key) {
        CoreNode newNode = parent.createChild((short) 401, referenceName);
        newNode.setIntAttribute(CoreNode.KEY, key);
        newNode.setValueString("true");
        if (trace.general)
            trace.info("Created node " + newNode.toString());
    }

    /**
     * An existing role is updated in place, so its sort and node identity are kept; otherwise it
     * is created like a paste, with the template's sort.
     */
    protected void sync(SyncContextImpl context, CoreNode roots) throws PasteException {

        roots = roots.getSession().getExpectedNode("/trees/config/roles");
        CoreNode infoNode = roots.getSession().getExpectedNode("/trees/config/privileges/privilegelist");
        CoreNode role = findRole(roots);

        if (role != null){
            this.updateRole(role, infoNode, context);
        }
        else {
            this.createRole(roots, -1, context);
        }
    }

    /**
     * resolvePrivilege must run over every existing child before the add loop, because it marks
     * matched keys and only unmarked keys are added. Example: keys {3, 7} against existing
     * children with keys 3 and 9 deletes 9, marks 3, leaves keys {-8, 7} and then adds 7. The
     * marks stay in keys afterwards.
     */
    private void updateRole(CoreNode role, final CoreNode infoNode, SyncContextImpl context) throws PasteException {

		try {
			//Set guid:
            role.setAttribute(CoreNode.HS_GUID, hs_guid);
            
            // A role cannot switch between domain and non-domain through sync; Boolean.valueOf
            // treats null or any text other than "true" as false.
            if (!this.isRoleOfType(role, Boolean.valueOf(this.domain_role))){
                throw new PasteException("Can't synchronize role " + this.referenceName + ": types don't match");                
            }

            //update reference name if needed:
            updateReferenceName(role);

            this.dispNames.paste(context, role);


            /**
             * Now also get the associated privilege node, and compare
             * explicitly for all privileges on this role.
             */

            CoreNode privListNode = role.getChild("privilegelist");
            List<CoreNode> privs = privListNode.getSortedChildren();

            Iterator<CoreNode> it = privs.iterator();
            while(it.hasNext()){
                CoreNode privNode = it.next();
                resolvePrivilege(privNode);
            }

            // keys is null when the XML had no PRIVILEGE-KEY children; then every existing
            // privilege was already deleted above and nothing is added.
            if (this.keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    int key = keys[i];
                    if (key != PRIVILEGE_ALREADY_FOUND) {//this key was not found in the prev. loop
                        this.addPrivilege(privListNode, key, infoNode);
                    }
                }
            }
            context.auditChange("Updated role " + this.referenceName, role);
        } catch (CoreDatabaseException e) {
            String msg = "Role Sync: Exception deleting existing node: ";
            trace.error(msg, e);
            throw new PasteException(msg + e.getMessage());
        } catch (CJException e) {
            String msg = "Error doing Roles Sync for role " + this.referenceName;
            trace.error(msg, e);
            throw new PasteException(msg + ": " + e.getMessage());
        }
    }

    /**
     * Renames the node when the copied name differs, but refuses any rename to or from
     * "administrator".
     */
    private void updateReferenceName(CoreNode role) throws PasteException{
        String oldRefName = role.getReferenceName();
        if (!this.referenceName.equals(oldRefName)){
            //first bail if we got a rename for special case cases

            if (this.referenceName.equals("administrator") || oldRefName.equals("administrator"))
                throw new PasteException("Error synchronizing privilege set: attempt to rename " + oldRefName + " to " + referenceName);
            //now actually rename it.
            role.setReferenceName(referenceName);
        }
    }


    /**
     * Prefers an hs_guid match; when hs_guid is null or no child carries it, the reference name is
     * tried, and a missing name yields null instead of an exception.
     */
    private CoreNode findRole(CoreNode roles) {

        CoreNode role;
        try {
            // look up role object by hs_guid
            if (hs_guid != null){ //by hs_guid
                if (roles.hasChildByAttribute(CoreNode.HS_GUID, hs_guid))
                    return roles.getChildByAttribute(CoreNode.HS_GUID, hs_guid);
            }
            //otherwise by reference_name
            role = roles.getChild(this.referenceName);
        } catch (CoreNotFoundException e) {
            // not there yet
            role = null;
        }
        return role;
    }

    /**
     * isLocal is compared with the boolean VALUE attribute of the role's domain_role child; a
     * missing child throws CoreNotFoundException.
     */
    private boolean isRoleOfType(CoreNode role, boolean isLocal) throws CoreNotFoundException{
        CoreNode domainRole = role.getChild("domain_role");
        return (domainRole.getBooleanAttribute(CoreNode.VALUE) == isLocal);
    }

    private void resolvePrivilege(CoreNode privNode) throws CoreDatabaseException{
        //this is the guts of the sync: We already have a privilege node to populate,
        //so see if it is on the privilege allowed list, deleting if otherwise, and
        //removing it from the list if found (so we don't add it in the next phase)
        boolean keyFound = false;

        // With keys null nothing can match, so every existing privilege is deleted.
        if (this.keys != null) {
            int myKey = privNode.getIntAttribute(CoreNode.KEY);
            for (int i=0; i < this.keys.length; i++){
                if (myKey == this.keys[i]){
                    keyFound = true;
                    this.keys[i] = PRIVILEGE_ALREADY_FOUND; //mark this one as found
                    // Only the first matching slot is marked, so a key listed twice keeps one
                    // unmarked copy and is added again in the add phase.
                    break; //only do once
                }
            }
        }
        if (!keyFound){ //not on the list: delete it
            privNode.delete();
        }


    }

    /**
     * Unlike createRole, keys 5 and 201 get no special case here, so every key must be in the
     * catalog or getChildByAttribute throws CoreNotFoundException out of the add loop.
     */
    private void addPrivilege(CoreNode privList, int key, final CoreNode infoNode) throws CoreNotFoundException{
        //this is a bit of the sync: we need to add a boolean privilege for this key
        CoreNode node = infoNode.getChildByAttribute(CoreNode.KEY, String.valueOf(key));
        String refName = node.getReferenceName();
        createBooleanNode(privList, refName, key);
    }


    public String getXmlElementName() {
        return xmlElementNames[0];
    }

    /**
     * Writes what fromXmlElement reads: reference-name, is-domain-role and optional hs_guid
     * attributes, display-name children, and one PRIVILEGE-KEY child per keys entry in array
     * order.
     */
    protected void toXmlElement(Element baseElem) {

        super.toXmlElement(baseElem);

        baseElem.setAttribute("reference-name", referenceName);
        dispNames.toXmlElement(baseElem); // appends children to this one
        baseElem.setAttribute("is-domain-role", domain_role);

        if (this.keys != null) {
        if (trace.general)
            trace.info("Creating XML for " + this.referenceName + ". Contains " + this.keys.length + " privilege keys.");

        for (int i = 0; i < this.keys.length; i++) {
            int value = this.keys[i];
            JDomHelper.addChildWithText(baseElem, "PRIVILEGE-KEY", Integer.toString(value));
        }
        }

        // Left out when null; fromXmlElement then reads the empty default and turns it back into
        // null.
        if (this.hs_guid != null){
        	baseElem.setAttribute("hs_guid", this.hs_guid);
        }
    }
    
    /**
     * Restores the state that copy would produce, apart from privilegesAllowed, which keeps its
     * initial empty list; keys stays null when there are no PRIVILEGE-KEY children.
     */
    protected void fromXmlElement(final Element baseElem) throws XMLInputException {
        super.fromXmlElement(baseElem);

        referenceName = baseElem.getAttributeValue("reference-name");
        dispNames = DisplayNames.fromXmlElement(baseElem);

        domain_role = baseElem.getAttributeValue( "is-domain-role");
        hs_guid = baseElem.getAttributeValue("hs_guid", ""); //but get the guid also.
        if (hs_guid.length() == 0)
            hs_guid = null;

        /**
         * The privilege allowed list
         */
        //first get how many

        List<Element> privKeys = baseElem.getChildren("PRIVILEGE-KEY");
        if (privKeys.size() > 0) {
            if (trace.general)
                trace.info("Reading XML for " + this.referenceName + ". Contains " + privKeys.size() + " privilege keys.");
            keys = new int[privKeys.size()];
            int i = 0;
            // Each key text is trimmed and parsed with Integer.parseInt, so a non-numeric
            // PRIVILEGE-KEY throws NumberFormatException rather than XMLInputException.
            for (Iterator<Element> it = privKeys.iterator(); it.hasNext();) {
                Element privilege_key = it.next();
                //therefore, get value of current key
                String keyVal = privilege_key.getTextTrim();

                //then, attach that to the next position in the array
                keys[i++] = Integer.parseInt(keyVal.toString());
            }
        } else if (trace.general)
            trace.info("Node " + this.referenceName + " contains no privilege keys.");

    }

}
