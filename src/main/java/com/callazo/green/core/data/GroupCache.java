package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Cache of VISION group and role bindings information.
 *  <p/>
 *  Every operator is treated as a member of the "everybody" group and of any group
 *  that contains the "everybody" group.
 *
 */
public class GroupCache
{
	private Map<Long, PrivilegeSet> privilegeCache = new HashMap<Long, PrivilegeSet>();
	private Map<Long, Set<Long>> memberCache = new HashMap<Long, Set<Long>>();
	private Map<Long, Set<Long>> memberGroupCache = new HashMap<Long, Set<Long>>();

	private Long everybodyDbid;

    private static final CJTrace trace = new CJTrace(GroupCache.class);

	public void init()
    {
        // Acquire a CoreDataSession and use it to acquire the group cache data.
        try (CoreDataSession session = CoreDataSession.open())
        {
            // Fails through to the logged fault if the everybody group is missing, which leaves
            // the cache empty.
            everybodyDbid = session.getExpectedNode("/trees/config/operator_groups/everybody").getDbid();
            CoreNode node = session.getExpectedNode("/trees/config/operator_groups");
            for (CoreNode groupNode : node.getChildren()) {
                populateMemberCache(groupNode);
                populatePrivCache(groupNode);
            }
            // Must run after every group has been loaded, since nested lookups read other groups'
            // entries.
            resolveNestedGroups();
        }
        catch (CoreDatabaseException e)
        {
            CJProduct.logFault("GroupCache cannot create session", e);
        }
	}

	// This is a brute-force way to deal with the possibility of nested groups. It requires
	// that once we've set up the cache, we go through and fill in all the group members.

	private void resolveNestedGroups()
    {
		for (Long groupDbid : memberGroupCache.keySet())
        {
			HashSet<Long> processedGroups = new HashSet<Long>();
			Set<Long> memberGroups = memberGroupCache.get(groupDbid);
			Set<Long> members = memberCache.get(groupDbid);
			processedGroups.add(groupDbid);
			while (!memberGroups.isEmpty())
            {
				Long currentGroup = memberGroups.iterator().next();
				memberGroups.remove(currentGroup);

				if (processedGroups.add(currentGroup))
                {
					// Relies on every nested group being a child of operator_groups; a member
					// group outside it would make these lookups return null.
					members.addAll(memberCache.get(currentGroup));
					memberGroups.addAll(memberGroupCache.get(currentGroup));
				}
			}
		}
	}

	private void populatePrivCache(CoreNode groupNode)
    {
		PrivilegeSet groupPrivileges =getPrivilegeSet(groupNode);
		privilegeCache.put(groupNode.getDbid(), groupPrivileges);
	}

    /**
     * This method uses a CoreNode to derive the users privilege set.
     *
     * @param node The CoreNode containing group and privilege data
     * @return The privilege set
     */
    public PrivilegeSet getPrivilegeSet(CoreNode node) {

        PrivilegeSet groupPrivileges = new PrivilegeSet();
        
        List<CoreNode> roles = node.getExpectedChild("roles").getChildren();
        for (CoreNode role : roles)
        {
            try
            {
                CoreNode privSetNode = role.getCoreNodeAttribute(CoreNode.TARGET);
                PrivilegeSet privilegeSet = new PrivilegeSet(privSetNode);
                groupPrivileges.augmentPrivilegeSet(privilegeSet);
            }
            catch (CoreNotFoundException e)
            {
                if (trace.on) {
					trace.error("Error finding role.", e);
				}
            }
        }
        
		return groupPrivileges;
    }

    private void populateMemberCache(CoreNode groupNode)
    {
		HashSet<Long> memberSet = new HashSet<Long>();
		HashSet<Long> memberGroupSet = new HashSet<Long>();

		memberCache.put(groupNode.getDbid(), memberSet);
		memberGroupCache.put(groupNode.getDbid(), memberGroupSet);

		List<CoreNode> groupMembers = groupNode.getExpectedChild("members").getChildren();

		for (CoreNode groupRef : groupMembers)
        {
			try
            {
				CoreNode targetMemberNode = groupRef.getCoreNodeAttribute(CoreNode.TARGET);

				// Type 16 nodes and the everybody group are direct members; type 4 nodes are
				// expanded later as nested groups. Any other type is ignored.
				if (targetMemberNode.getNodeType() == 16
                        ||  targetMemberNode.getDbid() == everybodyDbid.longValue())
                {
					memberSet.add(targetMemberNode.getDbid());
				}
				else if (targetMemberNode.getNodeType() == 4)
                {
					memberGroupSet.add(targetMemberNode.getDbid());
				}
			}
			catch (CoreNotFoundException e)
            {
				if (trace.on) {
					trace.error("Error finding group member.", e);
				}
			}
		}
	}

	/**
	 * this method takes an operator node and a PrivilegeSet that is to be
	 * augmented. It is assumed that we will build up results set using
	 * privlegeSet.augmentPrivilegeSet(someOtherSet);
	 *
	 * @param opNode
	 * @param privSet
	 */
	public void augmentPrivSet(CoreNode opNode, PrivilegeSet privSet)
    {
		Long dbid = opNode.getDbid();
		for (Map.Entry<Long, Set<Long>> entry: memberCache.entrySet())
        {
			if (isOperatorInGroup(dbid, entry))
            {
				PrivilegeSet groupPrivilegeSet = privilegeCache.get(entry.getKey());
				privSet.augmentPrivilegeSet(groupPrivilegeSet);
			}
		}
	}

	public Set<Long> getGroups(CoreNode opNode)
    {
		HashSet<Long> dbidSet = new HashSet<Long>();

		Long dbid = opNode.getDbid();
		for (Map.Entry<Long, Set<Long>> entry : memberCache.entrySet())
        {
			if (isOperatorInGroup(dbid, entry))
				dbidSet.add(entry.getKey());
		}
		return dbidSet;
	}

	private boolean isOperatorInGroup(Long dbid, Map.Entry<Long, Set<Long>> entry)
    {
		return isOperatorInMemberSet(dbid, entry)
            || isTheEverybodyGroup(entry)
            || isEverybodyGroupInMemberSet(entry);
	}

	private boolean isEverybodyGroupInMemberSet(Map.Entry<Long, Set<Long>> entry) {
		// After nesting is resolved this also catches groups that contain everybody only
		// indirectly.
		return entry.getValue().contains(everybodyDbid);
	}

	private boolean isTheEverybodyGroup(Map.Entry<Long, Set<Long>> entry) {
		return entry.getKey().equals(everybodyDbid);
	}

	private boolean isOperatorInMemberSet(Long dbid, Map.Entry<Long, Set<Long>> entry)
    {
		return entry.getValue().contains(dbid);
	}
}
