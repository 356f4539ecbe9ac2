/*
 * Callbacks for a change of the image or of the association map.
 */
package com.callazo.green.builder.foundation.association;

public interface ImageAssociationOverlordObserver {
    void imageChanged();

    void associationMapChanged();
}
