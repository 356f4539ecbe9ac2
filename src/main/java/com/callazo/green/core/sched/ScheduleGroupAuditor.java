/*
 * Builds readable audit detail lines for schedule group and folder changes and appends them to one
 * AuditLog. Each append method formats a message from node display names, reference names or paths
 * and returns this for chaining. All except appendDetail with a node argument pass through the
 * string appendDetail, which drops any detail already present in the log. Member additions are
 * tracked in a set, so addMember must run before appendMemberAddUpdateDetail for that member to be
 * reported as "Added" rather than "Reordered".
 */
package com.callazo.green.core.sched;

import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper methods to construct a uniform audit record for schedule groups and
 * schedule group folders.
 */
public class ScheduleGroupAuditor {
	AuditLog auditLog = null;
	/**
	 * Holds nodes registered by addMember that have not been reported yet. Each node is removed
	 * once it is reported, so a later report for the same node reads as a reorder.
	 */
	private Set<CoreNode> addedMembers = new HashSet<CoreNode>();

	public ScheduleGroupAuditor(AuditLog audit) {
		auditLog = audit;
	}

	/**
	 * Node type 31 gives "Group" and 75 gives "Folder". Any other type gives an empty string, so
	 * the message reads with a double space, as in "Changed  [Name]".
	 */
	private String determineComponentType(CoreNode componentNode) {
		String componentType = "";
		if (componentNode.getNodeType() == 31) {
			componentType = "Group";
		} else if (componentNode.getNodeType() == 75) {
			componentType = "Folder";
		}
		return componentType;
	}

	public ScheduleGroupAuditor appendDetail(CoreNode groupOrFolderNode,String key, String newValue, Object oldValue) {
		StringBuffer detail = new StringBuffer();
		String fieldName;
		// Keys are matched case-insensitively. For example, key "TEXT" with old "a" and new "b" on
		// a type-31 node gives: Changed Group [Name] from "a" to "b".
		if ("text".equalsIgnoreCase(key)) {
		    fieldName = "Name";
		} else if ("refname".equalsIgnoreCase(key)) {
		    fieldName = "ReferenceName";
		} else {
			fieldName = key;
		}
		detail.append("Changed ").
				append(determineComponentType(groupOrFolderNode)).append(" [").
				append(fieldName).append("] from \"").
			    append(oldValue).append("\" to \"").
			    append(newValue).append("\"");
		// This writes straight to the log without the duplicate check, so repeated identical
		// changes are each recorded.
		auditLog.addDetail(detail.toString());	
		return this;
	 }

    public ScheduleGroupAuditor appendDeleteDetail(CoreNode groupOrFolderNode)
		{
			String componentType = determineComponentType(groupOrFolderNode);
			StringBuffer detail = new StringBuffer();
			detail.append("Deleted ").append(componentType).append(" \"").
			 append(groupOrFolderNode.getDisplayName()).append("\" (").
				   append(groupOrFolderNode.getReferenceName()).append(")");
			appendDetail(detail.toString());	
			return this;
		}

	public ScheduleGroupAuditor appendAddDetail(CoreNode groupOrFolderNode)
		{
			String componentType = determineComponentType(groupOrFolderNode);;
			StringBuffer detail = new StringBuffer();
			detail.append("Added ").append(componentType).append(" \"").
				append(groupOrFolderNode.getDisplayName()).append("\" (").
				append(groupOrFolderNode.getReferenceName()).append(")");
			appendDetail(detail.toString());	
			return this;
		}
		
    public ScheduleGroupAuditor appendMoveDetail(CoreNode moving, CoreNode fromDir, CoreNode toDir)
		{
			String componentType = determineComponentType(moving);;
			StringBuffer detail = new StringBuffer();
			detail.append("Moved ").append(componentType).append(" \"").append(moving.getDisplayName()).
					append("\" (").append(moving.getReferenceName()).append(") from \"").
					append(fromDir.getDisplayPath()).
					append("\" to \"").append(toDir.getDisplayPath()).append("\"");
			appendDetail(detail.toString());	
			return this;
		}
		
	public ScheduleGroupAuditor appendDetail (String detail)
		{
			// skip details that are already in the log
			for (Object auditDetail : auditLog.getDetails()) {
				if (auditDetail.equals(detail))
					return this;
			}	
			auditLog.addDetail(detail);	
			return this;
		}		

	public ScheduleGroupAuditor appendMemberAddUpdateDetail(CoreNode memberGroupNode, CoreNode memberNode)
		{
			String action = "Added";
			// For example, after addMember(m), the first call for m reports "Added" and removes m
			// from the set; a second call reports "Reordered".
			if (isMemberAdd(memberNode)) {
				addedMembers.remove(memberNode);
			} else {
				action = "Reordered";
			}
			appendDetail(action + " group member \"" +  memberGroupNode.getDisplayName() +
					"\" (" + memberGroupNode.getReferenceName() + ")");
			return this;
		}

	public boolean isMemberAdd(CoreNode memberNode)
		{
			return addedMembers.contains(memberNode);
		}

	public ScheduleGroupAuditor appendMemberDeleteDetail(CoreNode memberGroupNode, CoreNode memberNode)
		{
			// With no group node, the message falls back to the member node's display path, so
			// memberNode must then be non-null.
			if (memberGroupNode != null) {
				appendDetail("Deleted group member \"" +  memberGroupNode.getDisplayName() +
						"\" (" + memberGroupNode.getReferenceName() + ")");
			} else {
				appendDetail("Deleted invalid path in " + memberNode.getDisplayPath());
			}
			return this;
		}

	public ScheduleGroupAuditor addMember(CoreNode memberNode)
		{
			addedMembers.add(memberNode);
			return this;
		}

	public AuditLog getAuditLog() {
		return auditLog;
	}
}
