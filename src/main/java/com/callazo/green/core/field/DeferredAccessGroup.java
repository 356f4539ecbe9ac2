/*
 * Wraps one non-empty run of deferred accesses as a read-only list and decides whether the run
 * should still be uploaded. That decision looks only at the first member's access type and at its
 * owner node's uploaded flag, together with a retry flag set from outside.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.data.AccessSpecifier;

import java.util.Collections;
import java.util.List;

public class DeferredAccessGroup {
    private final List<AccessSpecifier> accessSpecifierList;
    private boolean alreadyTriedToUpload;

    public DeferredAccessGroup(List<AccessSpecifier> accessSpecifierList) {
        if (accessSpecifierList.size()==0)
            throw new IllegalArgumentException("list cannot be empty");
        // The list is wrapped, not copied, so it still reads through to whatever list was passed
        // in.
        this.accessSpecifierList = Collections.unmodifiableList(accessSpecifierList);
    }

    public List<AccessSpecifier> getAccessSpecifierList() {
        return accessSpecifierList;
    }

    public AccessSpecifier first(){
        return accessSpecifierList.get(0);
    }

    public void setAlreadyTriedToUpload(boolean alreadyTriedToUpload) {
        this.alreadyTriedToUpload = alreadyTriedToUpload;
    }

    public boolean shouldUpload(){
        // False only when an upload was already tried, the first access is a parameter access, and
        // its owner is not yet uploaded; every other combination allows the upload.
        return !(alreadyTriedToUpload && containsParameters() && !isUploaded());
    }

    private boolean containsParameters(){
            return first().getTypeAsEnum() == AccessType.ACCESS_TYPE_PAR;
    }

    private boolean isUploaded(){
        return first().getOwner().getIsUploaded();
    }
}
