/*
 * Holds the ImageSelectionListener list for ImageEditor implementations, so subclasses only raise
 * events through the two protected notify methods, which call each listener in registration order
 * with this editor as the source.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.image;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageEditorAbstract implements ImageEditor {

    private List<ImageEditor.ImageSelectionListener> imageSelectionListenerListeners = new ArrayList<ImageEditor.ImageSelectionListener>();

    @Override
    public void addImageSelectionListener(ImageEditor.ImageSelectionListener listener) {
        // An ArrayList allows duplicates, so a listener added twice is notified twice, and remove
        // drops only one occurrence.
        imageSelectionListenerListeners.add(listener);
    }

    @Override
    public void removeImageSelectionListener(ImageEditor.ImageSelectionListener listener) {
        imageSelectionListenerListeners.remove(listener);
    }

    protected void notifyScreensChangeListenersOfDoubleClick(boolean isImage) {
        for (ImageEditor.ImageSelectionListener listener : imageSelectionListenerListeners)
            listener.itemDoubleClicked(this, isImage);
    }

    protected void notifyScreensChangeListenersOfItemSelection(boolean isImage) {
        for (ImageEditor.ImageSelectionListener listener : imageSelectionListenerListeners)
            listener.itemSelected(this, isImage);
    }



}
