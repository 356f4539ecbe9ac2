/*
 * Paints an image list control as the image of its currently selected entry. The selected entry's
 * resource key is looked up among the view's theme image resources, and the image is produced at
 * the control's size. When the validator reports the resource too large for the view type, that
 * image is replaced by a size-exceeded rendering built with the language info captured at
 * construction. Controls that are not image lists give null.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.serialization.verify.TouchViewSizeValidator;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ImageListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;

import java.awt.image.BufferedImage;

public class ImageListControlPainter extends AbstractTouchViewPainter
{
    /**
     * Fetched once in the constructor; the painter keeps this same object for every paint call.
     */
    private LanguageInfo languageInfo;

    public ImageListControlPainter(InternationalizationLord internationalizationLord)
    {
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        if (controlAdapter.getTouchViewControl() instanceof ImageListControlBase)
        {
            final ImageListControlBase imageListControl = (ImageListControlBase) controlAdapter.getTouchViewControl();
            final ImageResourceUser imageResourceUser = imageListControl.retrieveSelectedImageResourceUser();
            final ImageResource imageResource = touchView.findThemeImageResource(imageResourceUser.getImageResourceKey());
            final Size size = imageListControl.getSize();
            // The image is produced at the control's size, not the resource's own size.
            BufferedImage bufferedImage = imageResource.getImage(size);

            if (TouchViewSizeValidator.exceedsMaximumImageSize(imageResourceUser, imageResource, touchView.getType()))
            {
                // The size-exceeded rendering receives the control's size and the already produced
                // image.
                bufferedImage = paintImageSizeExceeded(size, bufferedImage, languageInfo);
            }

            return bufferedImage;
        }

        return null;
    }
}
