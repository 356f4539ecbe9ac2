package com.callazo.viewbuilder.touchview.foundation.view.clipboard;

import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Component responsible for copying Touchview controls and their images through the clipboard.
 */
@Component
public class TouchViewClipboard {
    /**
     * Copied controls are written and read only under this custom flavor. It is static, so every
     * instance shares it.
     */
    private static ClipboardAssistant.ByteArrayDataFlavor jsonDataFlavor = new ClipboardAssistant.ByteArrayDataFlavor("view-builder-touch-view");
    Map<ImageResourceKey, ImageResource> controlImages = new HashMap<ImageResourceKey, ImageResource>();

    /**
     * Store copied touchview data.
     *
     * @param copiedControlsJson json form of controls.
     * @param images images associated with controls.
     */
    public void storeCopy(String copiedControlsJson, Map<ImageResourceKey, ImageResource> images) {
        // Images given here are serialized into the clipboard data, not kept in this map. After
        // storeCopy, retrieveImage returns null until retrieveCopy has run.
        controlImages.clear();
        TouchViewClipboardData data = new TouchViewClipboardData(copiedControlsJson, images);
        ClipboardAssistant.setClipboard(data.getBytes(), jsonDataFlavor);
    }

    /**
     * Retrieve copied touchview data and keep its images for later lookup.
     *
     * @return the json form of the copied controls, or null if the clipboard holds none.
     */
    public String retrieveCopy() {
        byte[] bytes = ClipboardAssistant.getByteArrayFromClipboard(jsonDataFlavor);
        if ( bytes != null) {
            TouchViewClipboardData data = TouchViewClipboardData.createFrom(bytes);
            // Replaces the whole image map with the clipboard's images. When the clipboard holds
            // no data, null is returned and the previous map stays as it was.
            this.controlImages = data.getControlImages();
            return data.getCopiedControlsJson();
        } else {
            return null;
        }
    }

    public ImageResource retrieveImage(ImageResourceKey imageKey) {
       ImageResource imageResource = controlImages.get(imageKey);
       // Each call builds a new ImageResource from key, type and bytes. The used flag is not
       // carried into the copy.
       return imageResource != null ? copyImageResource(imageResource) : null;
    }

    /**
     * Stores text to the clipboard.
     *
     * @param controlId text to place on the clipboard.
     */
    public void storeTextString(String controlId) {
        ClipboardAssistant.setClipboard(controlId);
    }

    /**
     * Retrieves text from the clipboard.
     *
     * @return a string stored in the clipboard.
     */
    public String retrieveTextString() {
        return ClipboardAssistant.getStringFromClipboard();
    }

    private ImageResource copyImageResource(ImageResource imageResource) {
        return new ImageResource(imageResource.getImageResourceKey().getKey(), imageResource.getImageType(), imageResource.getBytes());
    }
}
