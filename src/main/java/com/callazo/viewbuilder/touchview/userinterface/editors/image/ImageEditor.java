/*
 * Contract for the image editors: getEditor supplies the Swing component to embed, getImage reads
 * back the chosen image, and registered ImageSelectionListeners learn of selections and double
 * clicks together with whether the item is an image.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.image;

import java.awt.Component;
import java.awt.image.BufferedImage;

public interface ImageEditor {

    public Component getEditor();

    public BufferedImage getImage();

    /**
     * Notification of interesting events regarding the selected file.
     */
    public interface ImageSelectionListener {

        public void itemSelected(ImageEditor source, boolean isImage);

        public void itemDoubleClicked(ImageEditor source, boolean isImage);

    }

    public void addImageSelectionListener(ImageSelectionListener listener);

    public void removeImageSelectionListener(ImageSelectionListener listener);

}
