package com.callazo.purple.editor.platform.api.transaction;

import com.callazo.purple.editor.platform.api.EditorPlatformException;

import java.util.List;

/**
 * Builder for new collection members: set the options by chaining, then call createNewMembers to
 * produce the groups.
 */
public interface NewMemberTransaction {

    NewMemberTransaction suggestedReferenceName(String referenceName);

    NewMemberTransaction suggestedReferenceNames(List<String> referenceNames);

    NewMemberTransaction definition(String shortName);

    /**
     * The count of members to create when names are not suggested individually.
     */
    NewMemberTransaction numberToAdd(int numberAdded);

    /**
     * The type is Object, so the implementation decides what it accepts.
     */
    NewMemberTransaction parameters(Object parameters);

    /**
     * Creates the new members configured by this builder.
     *
     * @return Returns a list of {@link TransactionGroup}'s based on the supplied criteria.
     * @throws EditorPlatformException indicates an error occurred while
     * performing the action. The type of error is described by the message.
     */
    List<TransactionGroup> createNewMembers() throws EditorPlatformException;

}
