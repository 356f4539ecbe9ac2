package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Membership of operator groups (/trees/config/operator_groups/&lt;group&gt;/members, each member
 * pointing through TARGET at an operator or another group). Results are cached until reset(),
 * which the operator tree change handler calls after a commit.
 */
public final class OperatorGroup
{
    private static final CJTrace trace = new CJTrace(OperatorGroup.class);

    /**
     * Keyed by group reference name and kept until reset(). A group looked up before it exists
     * stays empty until reset() is called.
     */
    private static final Map<String, Set<String>> operatorMembers = new HashMap<String, Set<String>>();
    private static final Map<String, Set<String>> groupMembers = new HashMap<String, Set<String>>();

    private OperatorGroup()
    {
    }

    /**
     * @return the login names (KEY) of the operators of a group, including those of the groups in
     *         it; empty for an unknown group
     */
    public static synchronized Set<String> getMembersOfTypeOperator(String groupRefName)
    {
        // All methods lock on the class, so collect, including the sessions it opens, runs under
        // that lock.
        Set<String> result = operatorMembers.get(groupRefName);
        if (result == null)
        {
            result = new LinkedHashSet<String>();
            // A fresh visited set for each lookup ends cycles: a group that contains itself
            // through another group is read once.
            collect(groupRefName, result, null, new HashSet<String>(), true);
            result = Collections.unmodifiableSet(result);
            operatorMembers.put(groupRefName, result);
        }
        return result;
    }

    /**
     * @return the reference names of the groups that are direct members of a group
     */
    public static synchronized Set<String> getMembersOfTypeGroup(String groupRefName)
    {
        Set<String> result = groupMembers.get(groupRefName);
        if (result == null)
        {
            result = new LinkedHashSet<String>();
            // recurse is false, so only the group's direct members that are groups are collected.
            collect(groupRefName, null, result, new HashSet<String>(), false);
            result = Collections.unmodifiableSet(result);
            groupMembers.put(groupRefName, result);
        }
        return result;
    }

    /**
     * Forgets the cached memberships.
     */
    public static synchronized void reset()
    {
        operatorMembers.clear();
        groupMembers.clear();
    }

    private static void collect(String groupRefName, Set<String> operators, Set<String> groups, Set<String> visited, boolean recurse)
    {
        if (!visited.add(groupRefName))
            return;
        // Each nested group opens its own session while the outer group's session is still open.
        try (CoreDataSession session = CoreDataSession.open())
        {
            CoreNode group = session.getExpectedNode(Operator.DBPATH_OPERATOR_GROUPS).getChild(groupRefName);
            for (CoreNode memberNode : group.getChild(Operator.MEMBERS).getChildren())
            {
                CoreNode member;
                try
                {
                    member = memberNode.getCoreNodeAttribute(CoreNode.TARGET);
                }
                catch (CoreNotFoundException e)
                {
                    continue;   // member no longer exists
                }
                // A member is a group only when its parent's reference name is "operator_groups";
                // any other member counts as an operator.
                boolean isGroup = "operator_groups".equals(member.getParent().getReferenceName());
                if (isGroup)
                {
                    if (groups != null)
                        groups.add(member.getReferenceName());
                    if (recurse)
                        collect(member.getReferenceName(), operators, groups, visited, true);
                }
                else if (operators != null)
                {
                    String login = member.getAttribute(CoreNode.KEY);
                    // An operator with no KEY is left out.
                    if (login != null)
                        operators.add(login);
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            // The caller still caches what was collected before the error, so a partial set stays
            // until reset().
            if (trace.general)
                trace.error("Cannot read members of operator group " + groupRefName, e);
        }
    }
}
