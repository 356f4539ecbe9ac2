/*
 * Exposes a CoreNode collection as a TransactionCollection. The injected function lists the
 * current members, and a builder transaction (DriverCollectionNewMemberTransaction) routes back
 * into the newMember/newMembers methods. A new member is cloned from a named child of the
 * collection's DEFINITION attribute, given a unique reference name and PGID, and wrapped in a
 * DriverGroup that holds only the requested fields it could find. Creations and deletions both
 * report through the shared DriverChanged callback.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.Gen5Node;
import com.callazo.green.core.field.Gen5NodeLocator;
import com.callazo.purple.editor.platform.api.EditorPlatformException;
import com.callazo.purple.editor.platform.api.transaction.NewMemberTransaction;
import com.callazo.purple.editor.platform.api.transaction.TransactionCollection;
import com.callazo.purple.editor.platform.api.transaction.TransactionGroup;
import com.callazo.purple.editor.platform.api.transaction.TransactionGroupRequest;
import com.callazo.purple.editor.platform.api.transaction.TransactionValueRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class DriverCollection implements TransactionCollection {

    private final static Gen5NodeLocator nodeLocator = new Gen5NodeLocator();

    private final CoreNode collectionNode;
    /**
     * Builds the member groups from the collection node; it is evaluated again on every getMembers
     * call rather than cached.
     */
    private final Function<CoreNode,List<TransactionGroup>> membersFunction;
    /**
     * Receives markChanged after each member creation or deletion, and is passed to every
     * DriverValue created for a new member.
     */
    private DriverChanged changed;

    public DriverCollection(CoreNode collectionNode, Function<CoreNode,List<TransactionGroup>> membersFunction, DriverChanged changed) {
        this.collectionNode = collectionNode;
        this.membersFunction = membersFunction;
        this.changed = changed;
        getMembers(); // read all of our children
    }

    @Override
    public String getId() {
        return collectionNode.getReferenceName();
    }

    @Override
    public List<TransactionGroup> getMembers() {
        return membersFunction.apply(collectionNode);
    }

    @Override
    public NewMemberTransaction newMemberTransaction(TransactionGroupRequest transactionGroupRequest) {
        return new DriverCollectionNewMemberTransaction(this, transactionGroupRequest);
    }

    /**
     * Creates one member per name, in list order, and returns the groups in the same order; an
     * empty list creates nothing.
     */
    public List<TransactionGroup> newMembers(List<String> names, String memberDef, TransactionGroupRequest transactionGroupRequest) throws EditorPlatformException {
        List<TransactionGroup> groups = new ArrayList<>();
        for (String name : names)
            groups.add(newMember(name, memberDef, transactionGroupRequest));
        return groups;
    }

    /**
     * Each member is created with a null name, so newMember falls back to the collection's own
     * reference name; a count of zero or less returns an empty list.
     */
    public List<TransactionGroup> newMembers(int count, String memberDef, TransactionGroupRequest transactionGroupRequest) throws EditorPlatformException {
        List<TransactionGroup> groups = new ArrayList<>();
        for (int i = 0; i < count; i++)
            groups.add(newMember(null, memberDef, transactionGroupRequest));
        return groups;
    }

    /**
     * Throws EditorPlatformException wrapping any CJException raised while cloning or updating the
     * node tree; a requested field that cannot be found is skipped instead.
     */
    public TransactionGroup newMember(String referenceName, String memberDef, TransactionGroupRequest collectionRequest) throws EditorPlatformException {
        try {
            CoreNode definitionsNode = collectionNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            CoreNode definitionNode = definitionsNode.getChild(memberDef);

            // A null name falls back to the collection's reference name, and makeUniqueRefName
            // below turns that base into a name that is unique within the collection.
            String refName = referenceName == null ? collectionNode.getReferenceName() : referenceName;
            // The "recipient_list" base is replaced by "member" and NEXT_CHILD_NUMBER is reset to
            // 1; this happens before makeUniqueRefName is called on the next step.
            if (refName.equals("recipient_list")) {
                refName = "member";
                collectionNode.setIntAttribute(CoreNode.NEXT_CHILD_NUMBER, 1);
            }

            CoreNode newChild;
            newChild = CoreNode.cloneCoreNode(definitionNode, collectionNode, collectionNode.makeUniqueRefName(refName));

            // The node is flagged for writing and the callback is notified as soon as the clone
            // exists, before the PGID and field lookups below can fail.
            collectionNode.setParNeedsWriting(true);
            changed.markChanged();

            // first find the maximum child PGID
            int nextId = 0;
            // A child without a PGID counts as 0, so with children holding 3 and 7 the new member
            // gets 8, and with none set it gets 1.
            for (CoreNode child : collectionNode.getChildren())
                nextId = Math.max(nextId, child.getIntAttribute(CoreNode.PGID, 0));

            // give the new member a unique, non-zero PGID
            newChild.setIntAttribute(CoreNode.PGID, nextId+1);

            // collect the requested field values of the new member
            DriverGroup group = new DriverGroup(newChild);
            // A request with an empty path looks its field up directly on the new child; otherwise
            // the path is resolved first. Each value is keyed in the group by path and field.
            for (TransactionValueRequest request : collectionRequest.getFieldRequests()) {
                try {
                    CoreNode baseNode = newChild;
                    if (!request.getPath().isEmpty())
                        baseNode = nodeLocator.findForGen5StringPath(baseNode, request.getPath());
                    Gen5Node fieldNode = nodeLocator.findPropertyNodeByName(baseNode, request.getField());
                    group.addValue(DriverValue.createDriverValue(fieldNode, changed), request);
                }
                catch (CoreNotFoundException e) {
                    // Wasn't found, OK to continue
                }
            }

            return group;
        } catch (CJException e) {
            throw new EditorPlatformException("Failed to newCollectionMember '" + collectionRequest + "'", e);
        }
    }

    /**
     * Each member must be a DriverGroup or the cast fails. Members are deleted in list order, with
     * one markChanged per deletion, and the first database failure stops the loop, leaving members
     * already deleted removed.
     */
    public void deleteMembers(TransactionGroupRequest collectionRequest, List<TransactionGroup> members) throws EditorPlatformException {
        for (TransactionGroup member : members) {
            try {
                ((DriverGroup) member).delete();
                changed.markChanged();
            } catch (CoreDatabaseException e) {
                throw new EditorPlatformException("Failed to deleteCollectionMember '" + collectionRequest + "'", e);
            }
        }
    }
}
