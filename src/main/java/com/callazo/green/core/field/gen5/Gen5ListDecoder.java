/*
 * Decodes a list of members from an ASN buffer and brings a list node's children into line with
 * it. Each member is an id, a name and an optional definition name. Children already present are
 * matched by id and renamed or re-created in place; members with no match are cloned from the
 * list's definition. Every kept child gets its position as its sort value, and mutable children
 * that were not kept are deleted. Node database errors are recorded on the list node, while decode
 * errors propagate to the caller.
 */
package com.callazo.green.core.field.gen5;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.FieldDataSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class Gen5ListDecoder {

    private static final CJTrace trace = new CJTrace(Gen5ListDecoder.class);

    public void decodeGen5ListStructure(CoreNode listNode, ASNBuffer buffer, int context) throws CommException {
        // A context of -1 means the list has no enclosing tags; otherwise the opening tag must be
        // consumed before the members and the closing tag after them.
        if (context != -1) {
            buffer.decodeOpen(context);
        }
        List<IdNamePair> members = getIdNamePairs(buffer, context);
        processListMembers(listNode, members);
        if (context != -1) {
            buffer.decodeClose(context);
        }
    }

    @NotNull
    private List<IdNamePair> getIdNamePairs(ASNBuffer buffer, int context) throws CommException {
        List<IdNamePair> children = new ArrayList<>();
        while (!buffer.isClose(context)) {
            IdNamePair entry = new IdNamePair();
            // Each entry is read in fixed order: an untagged unsigned id, then an untagged name
            // string, then an optional definition string.
            entry.id = buffer.decodeUnsigned(-1);
            entry.name = buffer.decodeCharacterString(-1);
            // The definition is read only when the next tag is context 0, so it stays null when
            // absent.
            if (buffer.isContext(0)) {
                entry.definition = buffer.decodeCharacterString(0);
            }
            children.add(entry);
        }
        return children;
    }

    private void processListMembers(CoreNode listNode, List<IdNamePair> members) {
        try {
            // Matched entries are removed from this map as the loop goes. If an id appears twice
            // in the decoded list, its second occurrence finds no match and gets a new child.
            Map<Integer, CoreNode> childrenByGroupId = getMapOfExistingChildren(listNode);

            List<CoreNode> keptLocations = new ArrayList<>();
            int index = 0;
            for (IdNamePair memberInfo : members) {
                CoreNode childNode = childrenByGroupId.get(memberInfo.id);
                if (childNode == null) {
                    childNode = createNewChild(listNode, memberInfo);
                } else {
                    childNode = updateExistingChild(memberInfo, childNode);
                }
                keptLocations.add(childNode);
                // The sort value is the member's position in the decoded list; for example, the
                // third member gets 2.
                childNode.setSort(index);
                childrenByGroupId.remove(memberInfo.id);
                index++;
            }
            // Deletion is driven by the kept nodes, not by what is left in the map, so children
            // missing from the map, such as those without a PGID, are also candidates.
            removeOldChildren(listNode, keptLocations);
        } catch (CJException e) {
            e.printStackTrace();
            FieldDataSession.setErrorOnNode(listNode, e);
        }
    }

    /**
     * Returns the node to keep for this member. This is a new node when the definition changed,
     * and the unchanged node when a static node cannot be updated.
     */
    private CoreNode updateExistingChild(IdNamePair memberInfo, CoreNode memberNode) throws CJException {
        // Update the name if it has changed.
        if (!memberNode.getReferenceName().equalsIgnoreCase(memberInfo.name)) {
            // Names are compared ignoring case, so a change in case alone is not applied. A static
            // node stays as it is, but it is still returned and therefore kept.
            if (!isMemberMutable(memberNode)) {
                System.err.println("************* PGID reused on existing static node. These can't be reused. This node will NOT be updated. " + memberNode.getPath());
                return memberNode;
            }
            String oldName = memberNode.getReferenceName();
            memberNode.setReferenceName(memberInfo.name);
            if (trace.detail) {
                trace.info(memberNode.getParent() + " changed name of child group " + memberInfo.id + " from '" + oldName + "' to '" + memberInfo.name + "'");
            }
        }
        // A list member may not have a definition
        if (memberInfo.definition != null) {
            // A changed definition replaces the member with a fresh clone of the new definition.
            CoreNode definitionNode = memberNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            String definitionName = definitionNode.getReferenceName();
            if (!definitionName.equalsIgnoreCase(memberInfo.definition)) {
                if (!isMemberMutable(memberNode)) {
                    System.err.println("************* PGID reused with different definition on existing static node. These can't be modified. This node will NOT be updated." + memberNode.getPath());
                    return memberNode;
                }
                // The old child is deleted and a fresh clone is made under the same parent, so any
                // values held by the old node are not carried over.
                memberNode.delete();
                memberNode = createNewChild(memberNode.getParent(), memberInfo);
                if (trace.detail) {
                    trace.info(memberNode.getParent() + " changed definition of child group " + memberInfo.id + " from '" + definitionName + "' to '" + memberInfo.definition + "'");
                }
            }
        }
        return memberNode;
    }

    /**
     * The clone source is the child of the list's definition named by the member's definition, or
     * the definition's first child when the member has none.
     */
    private CoreNode createNewChild(CoreNode parentListNode, IdNamePair memberInfo) throws CoreNotFoundException, CJDataValueException {
        CoreNode listDefinitionNode = parentListNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        CoreNode childCloneSourceNode;
        if (memberInfo.definition == null) {
            // If there is no definition for the list member, assume it is the first child
            childCloneSourceNode = listDefinitionNode.getChildren().get(0);
        }
        else {
            childCloneSourceNode = listDefinitionNode.getChild(memberInfo.definition);
        }

        CoreNode newChildNode = childCloneSourceNode.clone(parentListNode, memberInfo.name);

        // setting PGID to delta blob children causes them to be persisted as regular children
        boolean isPrimitive = !newChildNode.getAccessString().isEmpty();
        if (!isPrimitive) {
            newChildNode.setAttribute(CoreNode.PGID, String.valueOf(memberInfo.id));
        }
        return newChildNode;
    }

    @NotNull
    private Map<Integer, CoreNode> getMapOfExistingChildren(CoreNode listNode) {
        // Put children into a map for quick retrieval.
        // These may be Primitive Lists or regular Gen5Lists.
        // Primitive Lists have no PGIDs - they are ordered.
        Map<Integer, CoreNode> childrenByGroupId = new HashMap<>();
        // Primitive lists are keyed by position in sorted order, so decoded id 0 matches the first
        // sorted child and id 2 the third.
        if (isGen5PrimitiveList(listNode)) {
            int id = 0;
            for (CoreNode child : listNode.getSortedChildren()) {
                childrenByGroupId.put(id++, child);
            }
        }
        else {
            for (CoreNode child : listNode.getChildren()) {
                // Children without a PGID default to -1 and are left out, so they are never
                // matched. If two children share a PGID, the later one overwrites the earlier.
                int id = child.getIntAttribute(CoreNode.PGID, -1);
                if (id != -1) {
                    childrenByGroupId.put(id, child);
                }
            }
        }
        return childrenByGroupId;
    }

    /**
     * A list is treated as primitive only when it has the G5 list access type and its reference
     * name exactly equals one of four fixed names.
     */
    private boolean isGen5PrimitiveList(CoreNode listNode) {
        String refname = listNode.getReferenceName();
        return listNode.getAccess().getTypeAsEnum() == AccessType.ACCESS_TYPE_G5LIST
                && ("state_text".equals(refname) || "alarm_values".equals(refname) || "fault_values".equals(refname) || "avsaddress".equals(refname));
    }

    private void removeOldChildren(CoreNode parentListNode, List<CoreNode> keptLocations) throws CoreDatabaseException {
        // The loop walks a copy, so the deletions it makes do not change the list being iterated.
        List<CoreNode> children = new ArrayList<>(parentListNode.getChildren());
        for (CoreNode child : children) {
            // Static children are never deleted here, even when they are absent from the decoded
            // list.
            if (isMemberMutable(child) && keptLocations.stream().noneMatch(child::equals)) {
                child.delete();
            }
        }
    }

    /**
     * Only delta blob children and temporary nodes may be renamed, replaced or deleted by this
     * decoder.
     */
    private boolean isMemberMutable(CoreNode member) {
        return member.getIsDeltaBlobChild() || member.getIsTemporaryNode();
    }

    /**
     * Holds one decoded member; definition is null when the entry had no context-0 string.
     */
    private static class IdNamePair {
        int id;
        String name;
        String definition;

        @Override
        public String toString() {
            return "id=" + id +
                    ", name='" + name + '\'' +
                    ", definition='" + definition + '\'';
        }
    }
}
