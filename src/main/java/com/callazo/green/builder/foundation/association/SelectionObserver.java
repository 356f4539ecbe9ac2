/*
 * Callback for a selection change, given the affected association and a source object.
 */
package com.callazo.green.builder.foundation.association;

public interface SelectionObserver
{
    public void selectionChanged(ImageAssociation association, Object source);
}
