package com.callazo.purple.editor.platform.api.transaction;

import com.callazo.purple.editor.platform.api.EditorPlatformException;

import java.util.List;

/**
 * A transaction collection contains values for a repeating collection of field metadata / values.
 */
public interface TransactionCollection {
    /**
     * Get the id of this collection
     *
     * @return id of the collection
     */
    String getId();

    /**
     * @return a list of transaction groups that represent all the logical repeats of this collection
     */
    List<TransactionGroup> getMembers();


    /**
     * Return a new member transaction builder.
     *
     * @param request the request for all fields to populate
     * @return the new member transaction builder
     */
    NewMemberTransaction newMemberTransaction(TransactionGroupRequest request);

    /**
     * Create a new member
     *
     * @deprecated use {@link #newMemberTransaction(TransactionGroupRequest)}
     * @param name a reference unique name of this member
     * @param shortName the shortName for the driver type or group
     * @param groupRequests the request for the fields of the member
     */
    @Deprecated
    TransactionGroup newMember(String name, String shortName, TransactionGroupRequest groupRequests) throws EditorPlatformException;

    /**
     * Create a collection of new members with suggested names.
     *
     * @param names list of reference names to members
     * @param name  the textual reference
     * @param referenceRequest the request for the fields of the members
     * @return the created member groups
     */
    @Deprecated
    List<TransactionGroup> newMembers(List<String> names, String name, TransactionGroupRequest referenceRequest) throws EditorPlatformException;

    /**
     * Create a number of new members.
     *
     * @param units the total number to create
     * @param name  the textual reference
     * @param referenceRequest the request for the fields of the members
     * @return the created member groups
     */
    @Deprecated
    List<TransactionGroup> newMembers(int units, String name, TransactionGroupRequest referenceRequest) throws EditorPlatformException;

    /**
     * Deep delete members in a transaction collection
     *
     * @param parameters the request used when applying the deletes
     * @param members the members to delete
     *
     */
    void deleteMembers(TransactionGroupRequest parameters, List<TransactionGroup> members) throws EditorPlatformException;
}
