/*
 * Abstract base for actuators whose controls reference an image resource by key.
 * setImageResourceUser looks up the image currently bound to the user and compares it with the new
 * one. On a change it records a before snapshot, swaps the key, and optionally resizes the user to
 * the image's pixel size. It then renders the preview and records the after snapshot with a
 * BoundaryChanged hint.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;

public abstract class ImageResourceUserActuator extends AbstractTouchViewControlEditActuator {

    public ImageResourceUserActuator(ModificationObservable modificationObservable,
                                     TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * This is a convenience overload that always resizes the user to the new image, by passing
     * sizeOnImage as true.
     */
    public void setImageResourceUser(ImageResource newImageResource,
                                     ImageResourceUser imageResourceUser,
                                     TouchViewControlAdapter touchViewControlAdapter,
                                     Object modifiedBy,
                                     TouchViewAdapter view) {
        setImageResourceUser(newImageResource, imageResourceUser, true, touchViewControlAdapter, modifiedBy, view);
    }

    public void setImageResourceUser(ImageResource newImageResource,
                                     ImageResourceUser imageResourceUser,
                                     boolean sizeOnImage,
                                     TouchViewControlAdapter touchViewControlAdapter,
                                     Object modifiedBy,
                                     TouchViewAdapter view) {
        TouchView touchView = view.getTouchView();
        ImageResourceKey currentImageResourceKey = imageResourceUser.getImageResourceKey();
        // The current image is resolved through the view by the user's key. The comparison below
        // is by reference against that resolved object.
        ImageResource currentImageResource = touchView.findImage(currentImageResourceKey);
        // When the images differ, newImageResource must be non-null, because its key and image are
        // read unconditionally below.
        if (newImageResource != currentImageResource) {
            takeBeforeSnapshot(view);
            imageResourceUser.setImageResourceKey(newImageResource.getImageResourceKey());
            if (sizeOnImage) {
                // For example, choosing a 120 by 40 image sets the user's size to 120 by 40,
                // replacing whatever size it had.
                imageResourceUser.setSize(new Size(newImageResource.getImage().getWidth(),
                                                   newImageResource.getImage().getHeight()));
            }
            touchViewControlAdapter.renderPreview(view);
            EntityModificationHint modificationHint = new EntityModificationHint();
            // BoundaryChanged is used because the key swap and the optional resize can change what
            // the control covers.
            modificationHint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(touchViewControlAdapter, view, modificationHint,
                    "image-resource-user.set-image-resource-user.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
