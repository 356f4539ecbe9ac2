/*
 * Callback contract for association events; each method receives the object that caused the event,
 * and a modification also receives a hint describing what changed.
 */
package com.callazo.green.builder.foundation.association;

public interface ImageAssociationObserver {

    public void associationCreated(ImageAssociation association, Object createdBy);
    public void associationRemoved(ImageAssociation association, Object removedBy);
    public void associationModified(ImageAssociation association, Object changedBy, ImageAssociationModificationHint hint);
    public void allAssociationsRemoved(Object removedBy);

}
