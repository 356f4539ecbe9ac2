/*
 * Collects the settings for adding members through chained setters, then passes them to the owning
 * DriverCollection when createNewMembers is called. The setters only store values, so they can be
 * called in any order before that call.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.purple.editor.platform.api.EditorPlatformException;
import com.callazo.purple.editor.platform.api.transaction.NewMemberTransaction;
import com.callazo.purple.editor.platform.api.transaction.TransactionGroup;
import com.callazo.purple.editor.platform.api.transaction.TransactionGroupRequest;

import java.util.List;

public class DriverCollectionNewMemberTransaction implements NewMemberTransaction {

    private final TransactionGroupRequest groupRequest;
    private String suggestedReferenceName;
    private DriverCollection driverCollection;
    /**
     * Setting this list also sets numberToAdd to its size; a later numberToAdd call overrides the
     * count, but createNewMembers still uses the names.
     */
    private List<String> suggestedReferenceNames;
    private String definition;
    private int numberToAdd;

    public DriverCollectionNewMemberTransaction(DriverCollection driverCollection, TransactionGroupRequest groupRequest) {
        this.driverCollection = driverCollection;
        this.groupRequest = groupRequest;
    }

    @Override
    public NewMemberTransaction suggestedReferenceName(String name) {
        suggestedReferenceName = name;
        return this;
    }

    @Override
    public NewMemberTransaction suggestedReferenceNames(List<String> suggestedReferenceNames) {
        this.suggestedReferenceNames = suggestedReferenceNames;
        numberToAdd = suggestedReferenceNames.size();
        return this;
    }

    @Override
    public NewMemberTransaction definition(String definition) {
        this.definition = definition;
        return this;
    }

    @Override
    public NewMemberTransaction numberToAdd(int count) {
        numberToAdd = count;
        return this;
    }

    /**
     * The parameters object is ignored and nothing is stored.
     */
    @Override
    public NewMemberTransaction parameters(Object parameters) {
        return this;
    }

    /**
     * A name list takes precedence over a count, and a count only applies when above zero;
     * otherwise a single member is created with the suggested name, or the collection's name when
     * none was set.
     */
    @Override
    public List<TransactionGroup> createNewMembers() throws EditorPlatformException {
        if (suggestedReferenceNames != null)
            return driverCollection.newMembers(suggestedReferenceNames, definition, groupRequest);
        else if (numberToAdd > 0)
            return driverCollection.newMembers(numberToAdd, definition, groupRequest);
        else
            return List.of(driverCollection.newMember(suggestedReferenceName, definition, groupRequest));
    }
}
