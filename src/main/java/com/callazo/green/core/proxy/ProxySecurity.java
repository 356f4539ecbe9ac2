/*
 * Carries a security domain between database locations: the ignore-above-security flag and, for
 * each operator or operator group, the names of the roles assigned to it. copy reads these from
 * the domain's sets node. paste clones a security template under the target and recreates the sets
 * against the target's own operators, groups and roles. The XML methods write and read the same
 * data as SET elements. Users and roles are carried by name, so paste resolves each again and
 * reports what it cannot find through the paste context instead of failing. Sets without roles are
 * dropped at copy, at XML read and at paste.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

// The following class represents all security allocations
// for a particular domain.
//
public class ProxySecurity extends ProxyObject
{
    private static final CJTrace trace = new CJTrace(ProxySecurity.class);
    protected static final String REF_ATTR_NAME = "reference-name";
    protected static final String DBPATH_ROLES = "/trees/config/roles";
    protected static final String DBPATH_GROUPS = "/trees/config/operator_groups";
    private boolean ignoreAbove;
    /**
     * Maps a UserInfo to its List of role reference names, and each list holds at least one name.
     * A second set for the same user replaces the first, because HashMap.put overwrites.
     */
    private Map sets = new HashMap();

    static final String[] xmlElementNames = {"SECURITY-DOMAIN"};

    /**
     * Identifies a user by anchor text and kind: an operator group by its reference name, an
     * operator by its KEY attribute.
     */
    private class UserInfo
    {
        private String m_user;
        private boolean m_isGroup;

        public UserInfo(String user, boolean isGroup)
        {
            m_user = user;
            m_isGroup = isGroup;
        }

        /**
         * Hashes the name alone while equals also compares the group flag. A group and an operator
         * sharing a name therefore fall into the same bucket but stay separate keys.
         */
        public int hashCode()
        {
            return m_user.hashCode();
        }

        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof UserInfo)) return false;
            UserInfo convert = (UserInfo)obj;

            if (convert.m_user.equals(m_user) && (convert.m_isGroup == m_isGroup))
                return true;
            else
                return false;
        }
    }

    public int getTreeType()
    {
        return 0;
    }

    protected void copy(CopyContextImpl context, CoreNode target) throws CopyException
    {
        try
        {

            ignoreAbove = ((CoreBooleanNode)target.getChild(RefName.IGNORE_ABOVE_SECURITY)).getValue();
            List mySets = target.getChild("sets").getSortedChildren();
            for (Iterator it = mySets.iterator(); it.hasNext();)
            {
                CoreNode set = (CoreNode)it.next();
                CoreNode user = set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
                boolean isGroup = false;
                String userAnchor;
                // A target whose parent is the operator_groups node is treated as a group. Any
                // other target is taken as an operator and keyed by its KEY attribute, which is
                // the attribute paste searches the operator list by.
                if (user.getParent().getReferenceName().equals("operator_groups"))
                {
                    isGroup = true;
                    userAnchor = user.getReferenceName();
                }
                else
                    userAnchor = user.getAttribute(CoreNode.KEY);
                UserInfo myKey = new UserInfo(userAnchor, isGroup);
                List roles = set.getChild("roles").getSortedChildren();
                List rolesNames = null;
                // if no roles, don't include
                if (roles.isEmpty())
                {
                    continue;
                }
                else
                {
                    CoreNode role;
                    for (Iterator rolesIt = roles.iterator(); rolesIt.hasNext();)
                    {
                        // Each role entry points at its role node through TARGET. Only the role's
                        // reference name is kept, and paste looks it up again under the roles
                        // path.
                        role = ((CoreNode)rolesIt.next()).getCoreNodeAttribute(CoreNode.TARGET);
                        String roleRefName = role.getReferenceName();
                        if (rolesNames == null)
                            rolesNames = new ArrayList();
                        rolesNames.add(roleRefName);
                    }

                    if (rolesNames != null)
                        sets.put(myKey, rolesNames);
                }
            }
        }
        catch (CJException e)
        {
            // Any CJException from a missing child or attribute aborts the whole copy, keeping the
            // caught exception as the cause.
            throw new CopyException(e.getMessage(), e);
        }
    }

    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException
    {
        CoreNode opList;
        CoreNode groupList;
        CoreNode roles;
        CoreNode user;
        try
        {
            opList = parent.evalToNode("/trees/config/operators/operatorlist");
            groupList = parent.evalToNode(DBPATH_GROUPS);
            roles = parent.evalToNode(DBPATH_ROLES);
        }
        catch (CoreExpressionException e)
        {
            throw new PasteException("Database Integrity Error.", e);
        }

        CoreNode security;
        CoreNode securitySets;
        try
        {
            // The new domain starts as a clone of the template node made under parent. It is
            // deleted again at the end if no set was added and ignore-above is off.
            security = parent.evalToNode("/defs/core/securityclones/~security").clone(parent);
            securitySets = security.getChild("sets");
            CoreBooleanNode ignoreSecNode = (CoreBooleanNode)security.getChild(RefName.IGNORE_ABOVE_SECURITY);
            ignoreSecNode.setValue(ignoreAbove);
        }
        catch (CoreExpressionException e)
        {
            throw new PasteException("Error creating security domain.", e);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Error creating security domain.", e);
        }

        Set entrySet = sets.entrySet();
        // Entries come in HashMap iteration order, so the sets are created in no particular order
        // and not in the order they were copied.
        for (Iterator it = entrySet.iterator(); it.hasNext();)
        {
            Map.Entry pair = (Map.Entry)it.next();
            UserInfo userInfo = (UserInfo)pair.getKey();

            try
            {
                // Groups are found by child name under the operator groups node, and operators by
                // a matching KEY attribute under the operator list.
                if (userInfo.m_isGroup)
                    user = groupList.getChild(userInfo.m_user);
                else
                    user = opList.getChildByAttribute(CoreNode.KEY, userInfo.m_user);
            }
            catch (CoreNotFoundException e)
            {
                String msg = "Security domain set could not be created because the "
                        + (userInfo.m_isGroup ? "operator group" : "operator") + " " + userInfo.m_user + " does not exist.";
                // A missing operator or group is reported to the context and only its set is
                // skipped; the rest of the domain still pastes.
                context.problemFound(ProxyConflictConstant.OPERATOR_OR_GROUP_NOT_FOUND, parent, msg);
                if (trace.general)
                    trace.error(msg, e);
                continue;
            }

            List myRoleNames = (List)pair.getValue();
            List myRoles = new ArrayList(myRoleNames.size());
            for (Iterator myIt = myRoleNames.iterator(); myIt.hasNext();)
            {
                String rolRefName = (String)myIt.next();
                try
                {
                    CoreNode target = roles.getChild(rolRefName);
                    myRoles.add(target);
                }
                catch (CoreNotFoundException e)
                {
                    String msg = "While creating security domain for "
                            + (userInfo.m_isGroup ? "operator group" : "operator") + " " + userInfo.m_user
                            + ", role " + rolRefName + " not assigned because it does not exist.";
                    // An unknown role is reported and dropped, and the set is still created with
                    // the roles that were found.
                    context.problemFound(ProxyConflictConstant.ROLE_NOT_FOUND, parent, msg);
                    if (trace.general)
                        trace.error(e.getMessage());
                }
            }

            // If there are no roles left, then don't add set
            if (myRoles.isEmpty())
            {
                continue;
            }

            try
            {
                CoreNode set = securitySets.createNewChild();
                // The set's user_group child and each new role entry are linked through the TARGET
                // attribute, the same links that copy follows.
                set.getChild("user_group").setCoreNodeAttribute(CoreNode.TARGET, user);
                CoreNode roleList = set.getChild("roles");
                for (Iterator roleIterator = myRoles.iterator(); roleIterator.hasNext();)
                {
                    CoreNode roleNode = (CoreNode)roleIterator.next();
                    CoreNode roleRefNode = roleList.createNewChild();
                    roleRefNode.setCoreNodeAttribute(CoreNode.TARGET, roleNode);
                }
            }
            catch (CoreNotFoundException e)
            {
                throw new PasteException("Error creating security domain.", e);
            }
        }

        // The domain is kept and the parent flagged as secured only when at least one set was
        // created or ignore-above is on. Otherwise the cloned template is removed, so an empty
        // domain is not left behind.
        if (securitySets.hasChildren() || ignoreAbove)
            parent.setFlag(CoreNode.HAS_SECURITY, true);
        else
        {
            try
            {
                security.delete();
            }
            catch (CoreDatabaseException e)
            {
                throw new PasteException("Database Integrity Error.", e);
            }
        }

    }

    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    protected void toXmlElement(Element baseElem)
    {
        super.toXmlElement(baseElem);
        JDomHelper.addChildWithText(baseElem, "IGNORE-ABOVE-SECURITY", Boolean.toString(ignoreAbove));
        Set entrySet = sets.entrySet();
        for (Iterator myIter = entrySet.iterator(); myIter.hasNext();)
        {
            Map.Entry me = (Map.Entry)myIter.next();
            UserInfo user = (UserInfo)me.getKey();
            List roles = (List)me.getValue();
            Element setElem = JDomHelper.addChild(baseElem, "SET");
            // Each SET holds one OPERATOR-REFERENCE, whose is-group attribute tells fromXmlElement
            // whether the text is a group name or an operator key, followed by one ROLE-REFERENCE
            // per role.
            Element userElem = JDomHelper.addChildWithText(setElem, "OPERATOR-REFERENCE", user.m_user);
            userElem.setAttribute("is-group", Boolean.toString(user.m_isGroup));
            for (Iterator it = roles.iterator(); it.hasNext();)
            {
                String roleRefName = (String)it.next();
                JDomHelper.addChildWithText(setElem, "ROLE-REFERENCE", roleRefName);
            }
        }
    }

    protected void fromXmlElement(Element baseElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem);
        // A missing IGNORE-ABOVE-SECURITY element gives null text, which Boolean.valueOf turns
        // into false. A missing is-group attribute likewise reads as false, so that user is
        // treated as an operator.
        ignoreAbove = Boolean.valueOf(baseElem.getChildText("IGNORE-ABOVE-SECURITY"));
        for (Iterator it = baseElem.getChildren("SET").iterator(); it.hasNext();)
        {
            Element setElem = (Element)it.next();
            Element userElem = setElem.getChild("OPERATOR-REFERENCE");
            String userAnchor = userElem.getTextTrim();
            boolean isGroup = Boolean.valueOf(userElem.getAttributeValue("is-group")).booleanValue();
            List rolesList = setElem.getChildren("ROLE-REFERENCE");
            List myRoles = new ArrayList();
            for (Iterator iter = rolesList.iterator(); iter.hasNext();)
            {
                Element rolElem = (Element)iter.next();
                String rolRefName = rolElem.getTextTrim();
                myRoles.add(rolRefName);
            }

            // If no roles were specified, then ignore this set.
            if (!myRoles.isEmpty())
            {
                UserInfo myUser = new UserInfo(userAnchor, isGroup);
                sets.put(myUser, myRoles);
            }
        }
    }

}
