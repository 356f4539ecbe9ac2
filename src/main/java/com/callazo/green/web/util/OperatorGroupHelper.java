/*
 * Works out an operator group's privileges from the role references stored in the configuration
 * tree. With no location, only the roles listed under the group count. With a location, the code
 * first collects every group that contains this group (plus the "everybody" group), then walks up
 * from the location gathering security sets. It keeps the sets whose user_group points at one of
 * those groups and unions their roles' privileges.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OperatorGroupHelper
{
    public static final String DBPATH_OPERATOR_GROUPS = "/trees/config/operator_groups";
    private static final String DBPATH_GROUP_EVERYBODY = DBPATH_OPERATOR_GROUPS + "/everybody";

    /**
     * Uses only the roles stored directly on this group; parent groups and location security are
     * not considered.
     */
    public PrivilegeSet getGroupsPrivilegeSet(final CoreNode group)
    {
        List<CoreNode> roles = group.getExpectedChild("roles").getChildren();
        return getRoleListPrivileges(roles);
    }

    public PrivilegeSet getGroupsPrivilegeSetAt(final CoreNode group, final CoreNode location)
    {
        Set<CoreNode> groups = getAncestorGroups(group);
        // getAncestorGroups returns only the groups that contain this one, so the group itself is
        // added here.
        groups.add(group);

        return getPrivilegeSetAt(groups, location);
    }

    private PrivilegeSet getPrivilegeSetAt(final Set<CoreNode> groups, final CoreNode location)
    {
        Set<CoreNode> securitySets = findAncestralSecuritySets(location);
        List<PrivilegeSet> privSets = new ArrayList<PrivilegeSet>();

        for(CoreNode securitySet : securitySets)
        {
            try
            {
                // A security set whose user_group reference can't be resolved is skipped instead
                // of failing the whole calculation.
                CoreNode userGroup = securitySet.getExpectedChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);

                if(groups.contains(userGroup))
                {
                    PrivilegeSet secSet = getRoleListPrivileges(securitySet.getExpectedChild("roles").getChildren());
                    privSets.add(secSet);
                }
            } catch (CoreNotFoundException e)
            {
                // skip security sets without a resolvable user group
            }
        }

        // When no set matches, the union is taken over an empty list.
        return PrivilegeSet.createUnionPrivilegeSet(privSets);
    }

    private static Set<CoreNode> findAncestralSecuritySets(CoreNode loc)
    {
        Set<CoreNode> security = new HashSet<CoreNode>();

        // The root node itself is never checked for security; the walk stops at the root.
        while (!loc.isRootNode())  // get the configuration of the item itself as well as ancestors
        {
            if (loc.hasSecurity())
            {
                try
                {
                    CoreNode tildeSec = loc.getChild(RefName.SECURITY);
                    // Only the type-4 children of "sets" are taken as security sets.
                    security.addAll(tildeSec.getExpectedChild("sets").getChildrenByType((short) 4));
                    CoreNode ignNode = tildeSec.getChild(RefName.IGNORE_ABOVE_SECURITY);

                    // When ignore-above-security is "true", this level's sets are kept and higher
                    // levels are skipped. If that child is missing, the exception is caught after
                    // the sets were added, and the walk carries on upward.
                    if ("true".equals(ignNode.getValueString()))
                        break;
                } catch (CoreNotFoundException ignore)
                { // didn't have a security/ignore above security, or the security didn't have a "sets" or ...
                }
            }
            loc = loc.getParent();
        }
        return security;
    }

    private static PrivilegeSet getRoleListPrivileges(Collection<CoreNode> roles)
    {
        List<PrivilegeSet> privSet = new ArrayList<PrivilegeSet>(roles.size());
        for (CoreNode role : roles)
        {
            try
            {
                CoreNode roleDef = role.getCoreNodeAttribute(CoreNode.TARGET);
                privSet.add(new PrivilegeSet(roleDef));
            } catch (CoreNotFoundException e)
            {
                CoreProduct.logFault("Could not find target for ROLE reference", e);
            }
        }

        return PrivilegeSet.createUnionPrivilegeSet(privSet);
    }

    private static Set<CoreNode> getAncestorGroups(CoreNode group)
    {
        Set<CoreNode> groups = new HashSet<CoreNode>();
        try
        {
            // Every group counts as a member of "everybody", so it is added before the membership
            // search.
            groups.add(group.evalToNode(DBPATH_GROUP_EVERYBODY));
            List<CoreNode> list = group.evalToNode(DBPATH_OPERATOR_GROUPS).getChildren();
            Set<CoreNode> controlGroups = new HashSet<CoreNode>();
            // controlGroups is shared across every top-level scan, so each group's members are
            // examined at most once, even with cycles.
            for (CoreNode gp : list)
                findGroupsContainingGroup(gp, group, groups, controlGroups);
        } catch (CJException e)
        {
            CJProduct.logFault("Couldn't find groups for operator", e);
        }
        return groups; 
    }

    private static void findGroupsContainingGroup(CoreNode group, CoreNode groupNode, Set<CoreNode> groups, Set<CoreNode> controlGroups) throws CoreNotFoundException
    {
        // A group already visited returns at once, which stops infinite recursion on circular
        // membership.
        if (!controlGroups.add(group))
            return;  // already been in this recursion

        Set<CoreNode> members = resolveGroups(group.getChild("members").getChildren());
        for (CoreNode member : members)
        {
            // The recursion runs before the test, so nested containers are found first. For
            // example, if A contains B and B contains the target, the visit to B adds B, and A is
            // then added because B is in groups.
            findGroupsContainingGroup(member, groupNode, groups, controlGroups);
            // Compares by reference, not equals.
            if ((groupNode == member) || (groups.contains(member)))
            {
                groups.add(group);
                break;
            }
        }
    }

    private static Set<CoreNode> resolveGroups(List<CoreNode> refNodes)
    {
        Set<CoreNode> resolvedNodes = new HashSet<CoreNode>(refNodes.size());
        for (CoreNode refNode : refNodes)
        {
            try
            {
                CoreNode refTarget = refNode.getCoreNodeAttribute(CoreNode.TARGET);
                // Members whose target isn't type 4 are dropped, so only group nodes are followed.
                if (refTarget.getNodeType() == 4)
                    resolvedNodes.add(refTarget);
            } catch (CoreNotFoundException e)
            {
                // ignore This looks like a deleted group, this should probably never occur
                CJProduct.logFault("Couldn't resolve REF node " + refNode.toString(), e);
            }
        }
        return resolvedNodes;
    }
}
