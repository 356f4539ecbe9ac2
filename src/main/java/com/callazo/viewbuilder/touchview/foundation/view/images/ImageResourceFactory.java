/*
 * Builds ImageResources from image bytes, shrinking images first for IMPRESS and SYSTEM_TOUCH
 * views. For those view types the bytes are decoded, a viewport container may be grown first
 * according to the injected handler's answer, and then the image is scaled down to the container's
 * bounds and re-encoded in the type taken from the file name. Other view types keep the bytes
 * untouched, and create skips all of this.
 */
package com.callazo.viewbuilder.touchview.foundation.view.images;

import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortScreen;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class ImageResourceFactory
{
    private ViewPortImageHandler viewPortImageHandler;

    @Autowired
    public ImageResourceFactory(@Qualifier("viewPortImageDialog") ViewPortImageHandler viewPortImageHandler) {
        this.viewPortImageHandler = viewPortImageHandler;
    }

    public ImageResource createForView(String imageFileName, byte[] imageBytes, TouchView touchView, ControlContainer forContainer) {
        try
        {
            final boolean isTypeIMPRESS = touchView.getType() == TouchViewType.IMPRESS;
            final boolean isTypeSYSTEM_TOUCH = touchView.getType() == TouchViewType.SYSTEM_TOUCH;
            final boolean hasStrictMemoryLimitationsSoReduceImageImpact = isTypeIMPRESS || isTypeSYSTEM_TOUCH;

            if (hasStrictMemoryLimitationsSoReduceImageImpact) {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));

                // Runs before determineBounds, so a viewport grown here yields larger bounds and
                // less shrinking below.
                if (forContainer.isType(ControlContainerType.viewPort)) {
                    checkViewPortResize(image, (ViewPortScreen)forContainer, touchView);
                }

                // An image that already fits comes back unchanged, but its bytes are still
                // re-encoded below.
                image = ImageManipulationUtility.scaleImageToFit(image, determineBounds(forContainer, touchView));
                imageBytes = ImageManipulationUtility.createByteArrayFromImage(image, ImageType.getType(imageFileName));
            }
            return new ImageResource(imageFileName, ImageType.getType(imageFileName), imageBytes);

        } catch (IOException e) {
            throw new RuntimeException("Error creating image from byte array. "+e.getMessage());
        }
    }

    private void checkViewPortResize(BufferedImage initImage, ViewPortScreen viewPortScreen, TouchView view) {
        Size viewPortScreenSize = viewPortScreen.getSize();
        Size viewPortScreenMaxSize = viewPortScreen.getMaxSize(view.getSize());
        // Only an image exceeding the current viewport in either dimension triggers the prompt;
        // any answer other than GROW_VIEW_PORT_TO_FIT leaves the viewport as is, and the later
        // scaling shrinks the image.
        if (initImage.getHeight() > viewPortScreenSize.getHeight() || initImage.getWidth() > viewPortScreenSize.getWidth()) {
            if (viewPortImageHandler.handleImageTooLarge() == ViewPortImageHandler.GROW_VIEW_PORT_TO_FIT) {
                // Example: image 300x200, viewport 200x150, max 400x300 grows to 300x200. Image
                // 500x200 keeps width 200 (500 is not below 400), still overflows, and is refit to
                // max: ratio 400/500 = 0.80 gives 400x160.
                Dimension newSize = ImageManipulationUtility.determineScaleUpDimension(new Dimension(initImage.getWidth(), initImage.getHeight()),
                        new Dimension(viewPortScreenSize.getWidth(), viewPortScreenSize.getHeight()),
                        new Dimension(viewPortScreenMaxSize.getWidth(), viewPortScreenMaxSize.getHeight()));
                // Clamps the result to the maximum size so the viewport never grows past it.
                viewPortScreen.setSize(growWithinBounds(new Size(newSize), viewPortScreenMaxSize));
            }
        }
    }

    /**
     * Caps each dimension independently: desired 450x160 with max 400x300 gives 400x160.
     */
    private Size growWithinBounds(Size desiredSize, Size maxSize) {
        int desiredWidth = desiredSize.getWidth();
        if (desiredWidth > maxSize.getWidth())
            desiredWidth = maxSize.getWidth();
        int desiredHeight = desiredSize.getHeight();
        if (desiredHeight > maxSize.getHeight())
            desiredHeight = maxSize.getHeight();

        return new Size(desiredWidth, desiredHeight);
    }

    private Dimension determineBounds(ControlContainer forContainer, TouchViewAttributes touchViewAttributes) {
        if (forContainer.isType(ControlContainerType.viewPort))
            return viewPortInnerDimension((ViewPortScreen)forContainer); //return bounds minus 1 pixel border
        // Non-viewport containers take the whole authoring area as bounds.
        return touchViewAttributes.getAuthoringAreaSize().dimension();
    }
    private Dimension viewPortInnerDimension(ViewPortScreen viewPortScreen) {
        Dimension viewPortDimension = viewPortScreen.getSize().dimension();
        // Two pixels are subtracted per dimension, one on each side: a 200x150 viewport gives
        // 198x148.
        viewPortDimension = new Dimension(viewPortDimension.width -2, viewPortDimension.height -2); //return bounds minus 1 pixel border
        return viewPortDimension;
    }

    /*
     * Create an image resource.
     */
    public ImageResource create(String imageName, byte[] imageBytes) {
        // No scaling or re-encoding happens here; the type comes from the name's extension.
        ImageType imageType = ImageType.getType(imageName);
        ImageResource imageResource = new ImageResource(imageName, imageType, imageBytes);
        return imageResource;
    }
}
