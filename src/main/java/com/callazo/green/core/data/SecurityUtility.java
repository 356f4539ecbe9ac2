/*
 * Manages per-node security children, the location-dependent security domains of the tree. It
 * creates and removes a node's security child, sets its ignore-above flag, and adds per-operator
 * or per-group role sets. It also gathers the sets that apply to a node by walking its ancestors
 * up to the first location that ignores security above it. examineOperators makes sure an
 * administrator operator and the engineering privilege exist. Two policy switches open their own
 * session, commit and write an audit comment: one strips all security children and turns domain
 * roles back into system roles, the other splits local privileges into domain roles.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SecurityUtility
{
    /**
     * Role classes returned by getPrivilegeSetType; splitRolesForSecurityDomains acts only on
     * MIXED and LOCAL_ONLY.
     */
    private final static int TYPE_SYSTEM_PRIVS_ONLY = 0;
    private final static int TYPE_LOCAL_PRIVS_ONLY = 1;
    private final static int TYPE_MIXED_PRIVS = 2;
    private final static int TYPE_NO_PRIVS = 3;

    private static final CJTrace trace = new CJTrace(SecurityUtility.class);

    private SecurityUtility()
    {
    }

    /**
     * Returns the existing security child. If there is none, it throws when createIfNeeded is
     * false; otherwise it clones the template under loc and sets HAS_SECURITY.
     */
    public static CoreNode getSecurityNode(final CoreNode loc, boolean createIfNeeded)
        throws CoreNotFoundException
    {
        try
        {
            return loc.getChild(RefName.SECURITY);
        }
        catch(CoreNotFoundException ex)
        {
            if(!createIfNeeded)
                throw ex;

            final CoreNode security =
                loc.getSession().getExpectedNode("/defs/core/securityclones/~security").clone(loc);
            // The flag is kept in step with the child; removeSecurityNode clears it again.
            loc.setFlag(CoreNode.HAS_SECURITY, true);
            return security;
        }
    }

    /**
     * Any failure to find or delete the child is swallowed and the flag is cleared regardless, so
     * this can be called on a node without security.
     */
    public static void removeSecurityNode(final CoreNode loc)
    {
        try
        {
            final CoreNode security = loc.getChild(RefName.SECURITY);
            security.delete();
        }
        catch(Exception ex)
        {
            // ignore
        }
        loc.setFlag(CoreNode.HAS_SECURITY, false);
    }

    /**
     * Creates the security child if it is missing; a missing ignore child surfaces as an unchecked
     * CJRuntimeException.
     */
    public static void setIgnoreSecurity(final CoreNode loc, final boolean ignoreSecurity)
    {
        try
        {
            final CoreNode security = getSecurityNode(loc, true);
            final CoreNode ignoreSecNode = security.getChild(RefName.IGNORE_ABOVE_SECURITY);
            ignoreSecNode.asBoolean().setValue(ignoreSecurity);
        }
        catch(CoreNotFoundException ex)
        {
            throw new CJRuntimeException("unexpected failure: " + ex);
        }
    }

    /**
     * Reuses the set already matched to the user by reference name, or creates one targeting the
     * user. It then always appends a new role reference, so adding the same role twice gives two
     * references.
     */
    public static void addNewSetForOperatorOrGroup(CoreNode loc,
                                                   CoreNode user,
                                                   CoreNode roleNode)
        throws CoreNotFoundException
    {
        CoreNode sec = getSecurityNode(loc, true);

        CoreNode base = sec.getChild("sets");
        CoreNode mySet = findSetFor(user.getReferenceName(), base);

        if(mySet == null)
        {
            mySet = base.createNewChild();
            CoreNode myOper = mySet.getChild("user_group");
            myOper.setCoreNodeAttribute(CoreNode.TARGET, user);
        }

        CoreNode roleList = mySet.getChild("roles");
        CoreNode roleRef = roleList.createNewChild();
        roleRef.setCoreNodeAttribute(CoreNode.TARGET, roleNode);
    }

    /**
     * A linear scan that returns the first set whose user_group target has the given reference
     * name, or null when there are no sets or no match.
     */
    public static CoreNode findSetFor(String operRefName, CoreNode sets)
        throws CoreNotFoundException
    {
        if(sets.hasChildren())
        {
            List kids = sets.getChildren();
            for(Iterator it = kids.iterator(); it.hasNext();)
            {
                CoreNode set = (CoreNode)it.next();
                CoreNode refNode = set.getChild("user_group");
                CoreNode oper = refNode.getCoreNodeAttribute(CoreNode.TARGET);
                if(oper.getReferenceName().equals(operRefName))
                    return set;
            }
        }
        return null;
    }

    /**
     * Sets are appended in the order of the ancestry list. Ancestors whose security child or
     * "sets" child is missing are skipped through the CJException catch.
     */
    public static List getApplicableDomainsFromAncestry(CoreNode node)
    {
        List list = new ArrayList();
        CoreNode firstIgnoreSecLocation = findFirstIgnoreSecLocation(node);
        List ancestorList = node.getAncestryToNode(firstIgnoreSecLocation);
        for (Iterator it = ancestorList.iterator(); it.hasNext();)
        {
            CoreNode ancestor = (CoreNode) it.next();
            try
            {
                if(ancestor.hasSecurity())
                {
                    CoreNode securityNode = ancestor.getChild(RefName.SECURITY);
                    CoreNode sets = securityNode.getChild("sets");
                    if (sets.hasChildren())
                    {
                        list.addAll(sets.getChildren());
                    }
                }
            }
            catch (CJException e)
            {
                // do nothing
            }
        }
        return list;
    }

    /**
     * Walks parent by parent until it reaches the root or a node with security whose ignore flag
     * is true. Example: C's parent B has security with ignore set, so it returns B; with no such
     * node it returns the root.
     */
    public static CoreNode findFirstIgnoreSecLocation(CoreNode node)
    {
        if(node.isRootNode())
        {
            return node;
        }


        if (node.hasSecurity())
        {
            try
            {
                CoreNode securityNode = node.getChild(RefName.SECURITY);
                CoreBooleanNode ignoreNode = (CoreBooleanNode)securityNode.getChild(RefName.IGNORE_ABOVE_SECURITY);
                if (ignoreNode.getValue())
                    return node;
                return findFirstIgnoreSecLocation(node.getParent());
            }
            catch (CJException e)
            {
                // A node flagged with security but lacking its security or ignore child is treated
                // as corrupt, not skipped.
                throw new CoreIntegrityException("Database integrity error: " + e.getMessage());
            }
        }
        else
            return findFirstIgnoreSecLocation(node.getParent());
    }

    /**
     * The root always yields false, and so does a node with no security or ignore child; unlike
     * findFirstIgnoreSecLocation, hasSecurity is not checked first.
     */
    public static boolean getIgnoreAboveValue(CoreNode loc)
    {
        boolean ignoreAbove = false;
        if (loc.isRootNode())
            return ignoreAbove;
        try
        {
            CoreNode securityNode = loc.getChild(RefName.SECURITY);
            CoreBooleanNode ignoreNode = (CoreBooleanNode) securityNode.getChild(RefName.IGNORE_ABOVE_SECURITY);
            ignoreAbove = ignoreNode.getValue();
        }
        catch (CJException e)
        {
            // do nothing
        }
        return ignoreAbove;
    }


    /**
     * Returns true only when a new administrator operator node was created. If no operator is an
     * administrator, it reuses or creates the "administrator" login and adds a reference to the
     * administrator role. If no operator holds the engineering key, that key is added to the
     * administrator role.
     */
    public static boolean examineOperators(CoreDataSession session)
        throws CoreNotFoundException
    {
        boolean foundAdmin = false;
        boolean foundEngineer = false;
        CoreNode adminNode = null;
        boolean createdNewAdministrator = false;
        List operators = Operator.getAllOperators(session);
        for(Iterator it = operators.iterator(); it.hasNext();)
        {
            Operator oper = (Operator)it.next();
            if (oper.isAdministrator())
                foundAdmin = true;
            // 214 is the engineering privilege key
            if(oper.hasFunctionalPrivilege(214))
                foundEngineer = true;
            // If several operators share this login, the last one in the list is used.
            if("administrator".equals(oper.getLoginName()))
            {
                adminNode = oper.getNode(session);
            }
        }
        if (!foundAdmin)
        {
            if (adminNode == null)
            {
                try
                {
                    adminNode = createAdminNode(session);
                    createdNewAdministrator = true;
                }
                catch (CJException e)
                {
                    String msg = "Failed to create operator with login name " +
                            "administrator: " + e.getMessage();
                    // A creation failure is reported as CoreNotFoundException, carrying the
                    // cause's message.
                    throw new CoreNotFoundException(msg);
                }
            }
            CoreNode newRef =
                    adminNode.getExpectedChild("roles").createNewChild();
            newRef.setCoreNodeAttribute(CoreNode.TARGET, session.getExpectedNode("$cfg/roles/administrator"));
        }
        if(!foundEngineer)
            fixUpAdminRole(session, true);
        return createdNewAdministrator;
    }

    /**
     * The only caller passes true. The PrivilegeSet check keeps the key from being added twice.
     */
    private static void fixUpAdminRole(CoreDataSession session, boolean addEngineer)
        throws CoreNotFoundException
    {
         CoreNode role = session.getExpectedNode("$cfg/roles/administrator");
         CoreNode privListNode = role.getExpectedChild("privilegelist");
         CoreNode setDef = session.getExpectedNode("/trees/config/privileges/privilegeList");
         PrivilegeSet privSet = new PrivilegeSet(role);

         if(addEngineer && !privSet.hasPriv(214))
             addPriv(privListNode, setDef, 214);
    }

    /**
     * Picks the reference name for the new list entry. Keys 201 and 5 use fixed names; any other
     * key takes the name of the privilegeList definition whose KEY attribute equals the key, e.g.
     * KEY "214".
     */
    private static void addPriv(CoreNode privListNode, CoreNode setDef, int privKey) throws CoreNotFoundException
    {
        String refName;
        if(privKey == 201)
            refName = "func_maintain_security";
        else if(privKey == 5)
            refName = "view_administrator_only";
        else
        {
            CoreNode setNode = setDef.getChildByAttribute(CoreNode.KEY, String.valueOf(privKey));
            refName = setNode.getReferenceName();
        }
        CoreNode newNode = privListNode.createNewChild(refName);
        newNode.setIntAttribute(CoreNode.KEY, privKey);
    }

    private static CoreNode createAdminNode(CoreDataSession session)
            throws CoreNotFoundException, CJDataValueException
    {
        CoreNode operListNode = session.getExpectedNode("$cfg/operators/operatorlist");
        // Avoids clashing with an existing child already named "administrator".
        String newRefName = operListNode.makeUniqueRefName("administrator");
        CoreNode adminNode = operListNode.createNewChild(newRefName);
        adminNode.setDisplayName("Administrator");
        adminNode.setAttribute(CoreNode.KEY, "administrator");
        return adminNode;
    }


    // walks the tree and removes the security node from every visited node
    private static class SecurityTester extends TreeWalker
    {
        /**
         * Removes each security child found and marks the session modified. It does not descend
         * below category 8192 nodes, and it walks children (filtered by category 48) only for
         * nodes in category 16 or 32.
         */
        protected void process(CoreNode node) throws TreeWalkerException
        {
            if(node.hasSecurity())
            {
                removeSecurityNode(node);
                markSessionModified();
            }

            // don't walk below nodes of category 8192
            if(node.isInCategory(8192))
                return;

            if(node.isInCategory(16) ||
               node.isInCategory(32))
                walkChildrenList(node.getChildrenByCategory(48, true));
        }
    }

    public static void deleteAllSecurityDomains() throws CJException
    {
        CoreDataSession session = null;
        try
        {
            // Walks both the $geo and $net trees in one session. Role conversion, the UI flag and
            // the commit happen only after both walks succeed, and the audit comment is written
            // after the commit.
            session = CoreDataSession.open(1);
            TreeWalker myWalker = new SecurityTester();
            try
            {
                myWalker.start(session.getExpectedNode("$geo"));
                myWalker.start(session.getExpectedNode("$net"));
                session.setAuditEnabled(false);
                convertLocalRolesToSystem(session);
                session.getExpectedNode("/trees/config/system/uisettings/enablesecuritydomains")
                        .setValueString("false");
                session.commit();
                String msg = "Security policy changed from Location-dependent " +
                        "to Location-independent";
                AuditLog.logComment(null, session.getExpectedNode("$cfg/system"), msg, "");
            }
            catch (TreeWalkerException e)
            {
                // Each failure path closes the session before rethrowing as CJException with the
                // cause's message.
                if (session != null)
                    session.close();
                String msg = "Failed to remove security domains: ";
                if (trace.general)
                    trace.error(msg, e);
                throw new CJException(msg + e.getMessage());
            }
            catch (CJDataValueException e)
            {
                if (session != null)
                    session.close();
                String msg = "Failed to convert local roles to system: ";
                if (trace.general)
                    trace.error(msg, e);
                throw new CJException(msg + e.getMessage());
            }
            if(session != null)
                session.close();
        }
        catch (CoreDatabaseException e)
        {
            if (session != null)
                session.close();
            String msg = "Failed to disable security domains: ";
            if (trace.general)
                trace.error(msg, e);
            throw new CJException(msg + e.getMessage());
        }
    }

    private static void convertLocalRolesToSystem(CoreDataSession session)
            throws CJDataValueException
    {
        List roles = session.getExpectedNode("$cfg/roles").getChildren();
        Iterator it = roles.iterator();
        while (it.hasNext())
        {
            CoreNode role = (CoreNode) it.next();
            CoreBooleanNode boolNode = (CoreBooleanNode) role.getExpectedChild("domain_role");
            // Only roles still marked as domain roles are written.
            if (boolNode.getValue())
                boolNode.setValue(false);
        }
    }

    /**
     * Classifies each role by its privilege keys. A mixed role keeps its system privileges; its
     * local ones move to a new "<name>_local" domain role, given to the same users through domain
     * sets. A local-only role is itself marked as a domain role and its user references move into
     * domain sets. System-only and empty roles are left alone.
     */
    public static void splitRolesForSecurityDomains()
            throws CJException
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(5);
            CoreNode roleList = session.getExpectedNode("$cfg/roles");
            List roles = roleList.getChildren();
            List localKeys = getListOfPrivilegeKeys(session, true);
            for (Iterator it = roles.iterator(); it.hasNext();)
            {
                CoreNode role = (CoreNode) it.next();
                List myPrivs = role.getExpectedChild("privilegelist").getChildren();
                int roleType = getPrivilegeSetType(myPrivs, localKeys);
                if (roleType == TYPE_MIXED_PRIVS)
                {
                    // The "_local" suffix is made unique, so a role already using that name is not
                    // overwritten.
                    final String name = roleList.makeUniqueRefName(role.getReferenceName() + "_local");
                    final CoreNode localRole = roleList.createNewChild(name);
                    final Locale systemLocale = LanguageManager.getSystemLocale();
                    NodeAttribute internDisplayName = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, systemLocale);
                    String displayName = role.getAttribute(internDisplayName);
                    // Copies the system-locale display name when the role has one, otherwise the
                    // display-name key.
                    if (displayName == null)
                        localRole.setAttribute(CoreNode.DISPLAY_NAME_KEY,
                                role.getAttribute(CoreNode.DISPLAY_NAME_KEY));
                    else
                        localRole.setAttribute(internDisplayName, role.getAttribute(internDisplayName));
                    CoreBooleanNode boolNode = (CoreBooleanNode) localRole.getExpectedChild("domain_role");
                    boolNode.setValue(true);
                    for(Iterator privIterator = myPrivs.iterator(); privIterator.hasNext();)
                    {
                        CoreNode priv = (CoreNode) privIterator.next();
                        Integer privKey = new Integer(priv.getIntAttribute(CoreNode.KEY));
                        if(localKeys.contains(privKey))
                        {
                            // Clone then delete moves the local privilege into the new role.
                            priv.clone(localRole.getExpectedChild("privilegelist"));
                            priv.delete();
                        }
                    }
                    // false keeps the user's original reference, since the role still holds system
                    // privileges.
                    assignLocalRole(role, session, localRole, false);
                }
                else if (roleType == TYPE_LOCAL_PRIVS_ONLY)
                {
                    CoreBooleanNode boolNode = (CoreBooleanNode) role.getExpectedChild("domain_role");
                    boolNode.setValue(true);
                    // true deletes the direct reference, so the role reaches users only through
                    // domain sets.
                    assignLocalRole(role, session, role, true);
                }
            }
            session.getExpectedNode("/trees/config/system/uisettings/enablesecuritydomains")
                    .setValueString("true");
            session.commit();
            String msg = "Security policy changed from Location-independent " +
                    "to Location-dependent";
            AuditLog.logComment(null, session.getExpectedNode("$cfg/system"), msg, "");
            if (session != null)
                session.close();
        }
        catch (CoreDatabaseException e)
        {
            // Any failure closes the session, is traced and is rethrown as CJException.
            if (session != null)
                session.close();
            String msg = "Failed to enable Security Domains: ";
            trace.error(msg + e.getMessage(), e);
            throw new CJException(msg + e.getMessage());
        }
        catch (Exception e)
        {
            if (session != null)
                session.close();
            String msg = "Failed to enable Security Domains: ";
            trace.error(msg + e.getMessage(), e);
            throw new CJException(msg + e.getMessage());
        }
    }

    /**
     * Finds every link pointing at the role's path and resolves each link source to the
     * referencing node. For references in tree 8, the owner is two levels up (reference, its
     * "roles" list, then the operator or group). The owner gets a set for localRole under both
     * $geo and $net.
     */
    private static void assignLocalRole(CoreNode role, CoreDataSession session, CoreNode localRole,
                                        boolean nixOldReference) throws CoreDatabaseException, CoreExpressionException
    {
        Collection myLinks = role.getSession().linkTable.findLinksTo(role.getFullPath(), (short) 0);
        for (Iterator linksIterator = myLinks.iterator(); linksIterator.hasNext();)
        {
            LinkTable.LinkData link = (LinkTable.LinkData) linksIterator.next();
            CoreNode myRef = role.evalToNode(link.getFrom());
            if (myRef.isInTree(8))
            {
                CoreNode user = myRef.getParent().getParent();
                addNewSetForOperatorOrGroup(session.getExpectedNode("$geo"), user, localRole);
                addNewSetForOperatorOrGroup(session.getExpectedNode("$net"), user, localRole);
                if (nixOldReference)
                    myRef.delete();
            }
        }
    }

    /**
     * Example with localKeys {7}: keys {3,7} give MIXED, {7} gives LOCAL_ONLY, {3} gives
     * SYSTEM_ONLY, and no privileges give NO_PRIVS.
     */
    private static int getPrivilegeSetType(List testPrivs, List localKeys)
    {
        if (testPrivs.isEmpty())
            return TYPE_NO_PRIVS;
        boolean hasSystemPriv = false;
        boolean hasLocalPriv = false;
        for (Iterator it = testPrivs.iterator(); it.hasNext();)
        {
            CoreNode priv = (CoreNode) it.next();
            Integer privKey = new Integer(priv.getIntAttribute(CoreNode.KEY));
            // Keys are boxed because localKeys holds Integer values and contains compares with
            // equals.
            if (localKeys.contains(privKey))
                hasLocalPriv = true;
            else
                hasSystemPriv = true;
        }
        if (hasLocalPriv && hasSystemPriv)
            return TYPE_MIXED_PRIVS;
        else if (hasLocalPriv)
            return TYPE_LOCAL_PRIVS_ONLY;
        else
            return TYPE_SYSTEM_PRIVS_ONLY;
    }

    /**
     * Returns the Integer KEY of each privilege whose DOMAIN_PRIV attribute matches "true" or
     * "false", as the flag selects.
     */
    public static List getListOfPrivilegeKeys(CoreDataSession session, boolean domainPrivValue)
    {
        List privs = session.getExpectedNode("$cfg/privileges/privilegelist").getChildren();
        String type = Boolean.toString(domainPrivValue);
        privs = CoreNodeUtility.filterByAttribute(privs, CoreNode.DOMAIN_PRIV, type, true);
        List keys = new ArrayList();
        for (Iterator it = privs.iterator(); it.hasNext();)
        {
            CoreNode privNode = (CoreNode) it.next();
            keys.add(new Integer(privNode.getIntAttribute(CoreNode.KEY)));
        }
        return keys;
    }
}
